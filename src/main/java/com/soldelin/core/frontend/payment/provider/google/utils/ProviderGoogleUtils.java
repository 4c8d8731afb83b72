/*
 * Maps Play Billing response codes onto the payment layer's ErrorCodes. The class holds no state,
 * and its single static method is a plain lookup with a fallback for codes it does not list.
 */
package com.soldelin.core.frontend.payment.provider.google.utils;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;

public final class ProviderGoogleUtils {

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private ProviderGoogleUtils() {
    }

    /**
     * The payment error code for a Play Billing response code; OK and codes without a counterpart
     * give PaymentUnknownError.
     */
    public static ErrorCodes getErrorCode(int billingResponseCode) {
        // Several codes can share one result; for example, both SERVICE_TIMEOUT and NETWORK_ERROR
        // give PaymentStoreNotReachableError, so callers cannot tell those two apart afterwards.
        switch (billingResponseCode) {
            case BillingResponseCode.SERVICE_TIMEOUT:
            case BillingResponseCode.NETWORK_ERROR:
                return ErrorCodes.PaymentStoreNotReachableError;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return ErrorCodes.PaymentProviderFeatureNotSupportedError;
            // SERVICE_DISCONNECTED means the connection to the store was lost, which is kept apart
            // from SERVICE_UNAVAILABLE (store unavailable) below.
            case BillingResponseCode.SERVICE_DISCONNECTED:
                return ErrorCodes.PaymentStoreNotConnectedError;
            case BillingResponseCode.USER_CANCELED:
                return ErrorCodes.PaymentProviderUserCancelledError;
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                return ErrorCodes.PaymentStoreUnavailableError;
            case BillingResponseCode.BILLING_UNAVAILABLE:
                return ErrorCodes.PaymentProviderApiNotSupportedError;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                return ErrorCodes.PaymentProductUnavailableError;
            case BillingResponseCode.DEVELOPER_ERROR:
                return ErrorCodes.PaymentProviderDeveloperError;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                return ErrorCodes.PaymentProviderItemAlreadyOwnedError;
            case BillingResponseCode.ITEM_NOT_OWNED:
                return ErrorCodes.PaymentProviderItemNotOwnedError;
            // Any code not listed above, OK among them, ends here, so a successful code passed in
            // by mistake becomes PaymentUnknownError.
            default:
                return ErrorCodes.PaymentUnknownError;
        }
    }
}
