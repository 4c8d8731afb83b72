package com.soldelin.core.frontend.payment.enums;

import com.soldelin.core.frontend.payment.json.IEnumGsonTypeAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Available error codes
 */
public enum ErrorCodes implements IEnumGsonTypeAdapter {
    /**
     * Codes are grouped in tens by area and need not be contiguous, since lookup goes through the
     * map rather than by ordinal.
     */
    PaymentUnknownError(0),

    PaymentConfigurationInvalidError(10),

    PaymentStoreNotReachableError(20),
    PaymentStoreAlreadyConnectedError(21),
    PaymentStoreNotConnectedError(22),
    PaymentStoreUnavailableError(23),
    PaymentStoreConnectionRequestInProgressError(24),
    PaymentStoreAccountNotFoundError(25),

    PaymentProductNotCachedError(30),
    PaymentProductUnavailableError(31),
    PaymentProductInvalidError(32),
    PaymentPurchaseAlreadyInProgressError(33),

    PaymentWalletCreateSessionError(40),
    PaymentWalletReceiptValidationError(41),
    PaymentWalletUpdateSessionError(42),
    PaymentWalletGetSessionError(43),

    PaymentProductRequestError(50),
    PaymentProductRequestInProgressError(51),

    PaymentJsonSerializationError(60),

    PaymentPendingPurchaseRequestInProgressError(70),

    PaymentConsumeAlreadyInProgressError(80),

    PaymentProviderActivityError(100),
    PaymentProviderDeveloperError(110),
    PaymentProviderApiNotSupportedError(111),
    PaymentProviderFeatureNotSupportedError(112),
    PaymentProviderUserCancelledError(113),
    PaymentProviderRequestInProgressError(114),
    PaymentProviderItemAlreadyOwnedError(120),
    PaymentProviderItemNotOwnedError(121),
    PaymentProviderPendingPurchaseError(122),

    // Amazon
    PaymentAmazonPurchaseFailedOrUserCancelledError(131),

    //Huawei
    PaymentHuaweiInvalidFingerprint(140),

    // Samsung
    PaymentSamsungPurchaseResponseError(150)
    ;

    /**
     * A mapping between the integer code and its corresponding Error code to the static object.
     */
    private static final Map<Integer, ErrorCodes> map = new HashMap<>();

    static {
        // Enum constants are built before this block runs, so every code is in the map. Codes must
        // stay unique: a duplicate would make the later constant replace the earlier one here.
        for (ErrorCodes errorCode : ErrorCodes.values()) {
            map.put(errorCode.value, errorCode);
        }
    }

    private int value;

    ErrorCodes(int value) {
        setValue(value);
    }

    /**
     * Returns the int value of the error code.
     */
    @Override
    public int getValue() {
        return value;
    }

    /**
     * Sets the value of the enum.
     *
     * @param value inner value of the enum.
     */
    @Override
    public void setValue(int value) {
        // Changing the value after class load does not update the lookup map.
        this.value = value;
    }

    /**
     * Finds the ErrorCode enum value based on the given integer value.
     */
    @Override
    public ErrorCodes valueOf(int val) {
        // Returns null for a code with no constant. The result does not depend on which constant
        // this is called on.
        return ErrorCodes.map.get(val);
    }
}
