/*
 * Holds an immutable pair of error code and message describing a payment failure, with value-based
 * equality, hashing and a readable string form.
 */
package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.payment.enums.ErrorCodes;

import java.util.Objects;

public class PaymentError {
    public final ErrorCodes ErrorCode;
    public final String Message;

    /**
     * Defaults to PaymentUnknownError with an empty message; being package-private, only code in
     * this package can create that placeholder.
     */
    PaymentError() {
        this(ErrorCodes.PaymentUnknownError,"");
    }

    public PaymentError(ErrorCodes errorCode, String message) {
        this.ErrorCode = errorCode;
        this.Message = message;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        PaymentError that = (PaymentError) other;

        return ErrorCode == that.ErrorCode && equals(Message, that.Message);

    }

    /**
     * Null-tolerant comparison: two nulls match, and a null never equals a non-null.
     */
    private boolean equals(Object firstObj, Object secondObj) {
        return (firstObj == secondObj || (firstObj != null && firstObj.equals(secondObj)));
    }

    @Override
    public int hashCode() {
        return Objects.hash(ErrorCode, Message);
    }

    @Override
    public String toString() {
        return "PaymentError{" +
                "ErrorCode=" + ErrorCode +
                ", Message='" + Message + '\'' +
                '}';
    }
}
