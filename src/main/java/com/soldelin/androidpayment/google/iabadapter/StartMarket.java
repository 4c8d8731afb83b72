/*
 * Activity that hosts the current purchase of the shared PurchaseManager singleton. On creation it
 * stores that manager and starts the purchase only if one exists and is not already running. It
 * finishes itself whenever there is nothing to start or starting fails. Activity results go to the
 * payment provider, which decides whether the flow is done. Destroying the activity cancels any
 * purchase still in progress.
 */
package com.soldelin.androidpayment.google.iabadapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.soldelin.androidpayment.PurchaseFlow;
import com.soldelin.androidpayment.Logger;
import com.soldelin.androidpayment.PurchaseManager;

/**
 * Activity that starts the pending purchase flow and finishes once it is handled.
 */
public class StartMarket extends Activity {

    /**
     * Set in onCreate before any purchase handling, and getPurchase treats null as no purchase.
     */
    private PurchaseManager manager;

    /**
     * Try to process pending purchase.
     */
    public void handlePendingPurchase() {
        try {
            PurchaseFlow purchase = getPurchase();
            if (purchase != null) {
                if (!purchase.isInProgress()) {
                    // A false return leaves nothing to wait for, so the activity closes, while on
                    // true it stays open for the result.
                    if (!purchase.start(this)) {
                        finish();
                    }
                } else {
                    Logger.warn("StartMarket.activity", "Start market activity even if a purchase is already in progress");
                    finish();
                }
            } else {
                Logger.warn("StartMarket.activity", "Start market activity is being started without a purchase to process");
                finish();
            }
        } catch (Exception e) {
            Logger.warn("StartMarket.activity", "Start market activity exited due to a unknown reason");
            finish();
        }
    }

    /**
     * Pass the activity result to the payment provider; finish if it was handled,
     * otherwise fall back to the default handling.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A true return means the provider consumed the result and the activity closes, and
        // otherwise the result goes to the Activity default and the activity stays open.
        if (manager.getPaymentProvider().handleActivityResult(requestCode, resultCode, data)) {
            Logger.info("StartMarket.activity", "Purchase successfully handled.");
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Cancel purchase if any in progress.
     */
    public void cancelPurchase() {
        try {
            // getPurchase is called again at each step, so the manager and provider are looked up
            // anew each time.
            if (getPurchase() != null && getPurchase().isInProgress()) {
                getPurchase().cancel();
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get current purchase item.
     */
    public PurchaseFlow getPurchase() {
        if (this.manager != null && this.manager.getPaymentProvider() != null && this.manager.getPaymentProvider().getCurrentPurchase() != null) {
            return this.manager.getPaymentProvider().getCurrentPurchase();
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        handleActivityResult(requestCode, resultCode, data);
    }

    public void setManager(PurchaseManager manager) {
        this.manager = manager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PurchaseManager manager = PurchaseManager.getInstance();
        setManager(manager);
        handlePendingPurchase();
    }

    @Override
    protected void onDestroy() {
        cancelPurchase();

        super.onDestroy();
    }
}
