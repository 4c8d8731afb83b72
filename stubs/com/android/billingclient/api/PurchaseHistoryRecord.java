// Stand-in for Google Play Billing (not served by Maven Central); see README. Called members only.
package com.android.billingclient.api;

import java.util.List;

/** The stand-in's store holds no purchases, so it never hands out a record. */
public abstract class PurchaseHistoryRecord {

    public abstract List<String> getProducts();

    public abstract String getPurchaseToken();
}
