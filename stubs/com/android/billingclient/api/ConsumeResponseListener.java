// Stand-in for Google Play Billing (not served by Maven Central); see README. Called members only.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
