package com.soldelin.core.frontend.payment.json;

/**
 * An enum that Gson writes and reads as its int value instead of its name
 * (see {@link GsonEnumToIntTypeAdapter}).
 */
public interface IEnumGsonTypeAdapter {

    int getValue();

    void setValue(int value);

    /**
     * The constant with the given value, or null when there is none.
     */
    IEnumGsonTypeAdapter valueOf(int value);
}
