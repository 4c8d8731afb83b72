/*
 * Immutable receipt from a payment provider: an id, token and signature, compared and hashed on
 * all three.
 */
package com.soldelin.core.frontend.payment.data;

import java.util.Objects;

public class ProviderReceipt {

    public final String Id;
    public final String Token;
    public final String Signature;

    /**
     * Package-private all-empty receipt; its empty id makes PendingPurchase.isReceiptValid return
     * false.
     */
    ProviderReceipt() {
       this("", "", "");
    }

    /**
     * Token and signature become empty strings, so this receipt fails any check that makes either
     * mandatory.
     */
    public ProviderReceipt(String id) {
        this(id, "", "");
    }

    public ProviderReceipt(String id, String token, String signature) {
        this.Id = id;
        this.Token = token;
        this.Signature = signature;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        ProviderReceipt that = (ProviderReceipt) other;

        return  equals(Token, that.Token) &&
                equals(Id, that.Id) &&
                equals(Signature, that.Signature);
    }

    /**
     * Null-tolerant comparison in which two nulls count as equal.
     */
    private boolean equals(Object firstObj, Object secondObj) {
        return (firstObj == secondObj || (firstObj != null && firstObj.equals(secondObj)));
    }

    @Override
    public int hashCode() {
        return Objects.hash(Id, Token, Signature);
    }

    @Override
    public String toString() {
        return "ProviderReceipt{" +
                " Id='" + Id + '\'' +
                ", Token='" + Token + '\'' +
                ", Signature='" + Signature + '\'' +
                '}';
    }
}
