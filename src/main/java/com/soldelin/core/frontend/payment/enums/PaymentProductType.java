/*
 * Enumerates product types as Consumable (code 0) and Subscription (code 1); the Gson enum adapter
 * reads and writes these codes, not ordinals.
 */
package com.soldelin.core.frontend.payment.enums;

import com.soldelin.core.frontend.payment.json.IEnumGsonTypeAdapter;

import java.util.HashMap;
import java.util.Map;

public enum PaymentProductType implements IEnumGsonTypeAdapter {
    Consumable(0),
    Subscription(1);

    private int value;

    private static final Map<Integer, PaymentProductType> map;

    static {
        map = new HashMap<>();
        for (PaymentProductType t : PaymentProductType.values()) map.put(t.value, t);
    }

    private PaymentProductType(int value) {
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

    /**
     * Looks up the code in the map filled once at class load; an unknown code such as 2 returns
     * null rather than throwing.
     */
    @Override
    public final PaymentProductType valueOf(int value) {
        return map.get(value);
    }
}
