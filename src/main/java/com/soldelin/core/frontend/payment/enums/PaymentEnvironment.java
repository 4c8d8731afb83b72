/*
 * Enumerates payment environments, each carrying an explicit integer code that the Gson enum
 * adapter writes instead of the ordinal.
 */
package com.soldelin.core.frontend.payment.enums;

import com.soldelin.core.frontend.payment.json.IEnumGsonTypeAdapter;

import java.util.HashMap;
import java.util.Map;

public enum PaymentEnvironment implements IEnumGsonTypeAdapter {

    NONE(0),
    STAGING(1),
    PRODUCTION(2);

    private int value;

    private static final Map<Integer, PaymentEnvironment> map;

    static {
        map = new HashMap<>();
        for (PaymentEnvironment t : PaymentEnvironment.values()) map.put(t.value, t);
    }

    private PaymentEnvironment(int value) {
        setValue(value);
    }

    @Override
    public final int getValue() {
        return value;
    }

    @Override
    public final void setValue(int value) {
        this.value = value;
    }

    @Override
    public final PaymentEnvironment valueOf(int value) {
        return map.get(value);
    }
}
