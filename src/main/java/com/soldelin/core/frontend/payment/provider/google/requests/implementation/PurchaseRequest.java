/*
 * Drives one Google Play purchase: execute checks that a purchase and its ProductDetails were set,
 * then either launches the billing flow directly or, when a subscription to replace was given,
 * validates the swap, reads the subscription purchase history and starts a subscription update
 * with the old purchase's token. The synchronous launch result only reports cancellation or
 * failure; success, pending and late failures arrive through onPurchaseUpdated, which the owner of
 * the billing client's purchase updates must call. currentPurchase is the state these steps share:
 * raiseFailed and raiseCancelled clear it, and once it is null neither handleDirectBillingResult
 * nor onPurchaseUpdated sends further callbacks. setMainActivity, setupPurchase and
 * setupProductDetails must run before execute.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.implementation;

import static com.soldelin.core.frontend.payment.enums.ErrorCodes.PaymentConfigurationInvalidError;
import static com.soldelin.core.frontend.payment.enums.ErrorCodes.PaymentProductInvalidError;
import static com.soldelin.core.frontend.payment.enums.ErrorCodes.PaymentProductNotCachedError;
import static com.soldelin.core.frontend.payment.enums.ErrorCodes.PaymentProviderFeatureNotSupportedError;
import static com.soldelin.core.frontend.payment.enums.ErrorCodes.PaymentProviderItemNotOwnedError;
import static com.soldelin.core.frontend.payment.enums.ErrorCodes.PaymentProviderPendingPurchaseError;
import static com.soldelin.core.frontend.payment.enums.ErrorCodes.PaymentPurchaseAlreadyInProgressError;
import static com.soldelin.core.frontend.payment.log.LoggerTag.Provider;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.ProviderReceipt;
import com.soldelin.core.frontend.payment.enums.PaymentProductType;
import com.soldelin.core.frontend.payment.log.Logger;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.AbstractGoogleRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.IBillingClientProxy;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.IPurchaseRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.utils.ProviderGoogleUtils;

import java.util.List;

/**
 * The async task which is responsible for one purchase request.
 */
public class PurchaseRequest extends AbstractGoogleRequest implements PurchaseHistoryResponseListener {

    private final String REQUEST_NAME = "PurchaseRequest";
    private final IPurchaseRequestCallbacks callbacks;
    /**
     * Passed to launchBillingFlow and startUpdateSubscription without a null check, so it must be
     * set before execute.
     */
    private Activity mainActivity;

    /**
     * The purchase in progress; null means none was set up or it was already resolved by a failure
     * or cancellation, which the result handlers check before reporting.
     */
    private PaymentPurchase currentPurchase;
    /**
     * When non-null, execute takes the subscription-replacement path instead of a direct purchase.
     */
    private PaymentProduct activeSubscription;
    private ProductDetails productDetails;


    public PurchaseRequest(IBillingClientProxy billingClientProxy, IPurchaseRequestCallbacks callbacks) {
        super(billingClientProxy);
        this.callbacks = callbacks;
    }

    /**
     * Main activity which is the basis for the payment events.
     *
     * @param activity The activity to be used.
     */
    public void setMainActivity(Activity activity) {
        mainActivity = activity;
    }

    /**
     * Setup the purchase request.
     *
     * @param purchase            The product to be purchased.
     * @param subscriptionReplace The subscription product to be replaced.
     */
    public void setupPurchase(PaymentPurchase purchase, PaymentProduct subscriptionReplace) {
        currentPurchase = purchase;
        activeSubscription = subscriptionReplace;
    }

    /**
     * Setup the purchase request.
     *
     * @param productDetails The product to be purchased.
     */
    public void setupProductDetails(ProductDetails productDetails) {
        this.productDetails = productDetails;
    }

    @Override
    public void execute() {
        // A second execute on the same instance is rejected through abort instead of starting
        // another billing flow.
        if (isExecuted()) {
            abort(PaymentPurchaseAlreadyInProgressError, "Purchase request is already in progress");
            return;
        }

        // Both are required; this failure is raised before setExecuted, so the request is not
        // marked as executed.
        if(currentPurchase == null || productDetails == null) {
            raiseFailed(new PaymentError(PaymentConfigurationInvalidError, "Purchase:"
                    + currentPurchase + " or productDetails" + productDetails + "missing."));
            return;
        }

        // The executed flag is set only after validation passes, so only a request that reaches
        // the billing client counts as running.
        setExecuted();

        if (activeSubscription == null) {
            purchaseInternal(currentPurchase, productDetails);
            return;
        }

        replaceSubscription(currentPurchase, activeSubscription);
    }

    private void replaceSubscription(PaymentPurchase productToBuy, PaymentProduct productToReplace) {
        Logger.verbose(Provider, "PurchaseHandler - searching replacing product: " + productToReplace.toString());
        // All swap rules are checked before the history query, so an invalid replacement fails
        // without any history request.
        PaymentError error = getReplaceSubscriptionError(productToBuy, productToReplace);
        if (error != null) {
            raiseFailed(error);
            return;
        }

        // This object is the listener, so the flow continues in onPurchaseHistoryResponse.
        billingClientProxy.requestPurchaseHistory(BillingClient.ProductType.SUBS, this);
    }

    private void purchaseInternal(PaymentPurchase purchase, ProductDetails productDetail) {
        currentPurchase = purchase;

        // Direct billing launch
        Logger.verbose(Provider, "PurchaseHandler - launching billing flow...");
        BillingResult billingResult = billingClientProxy.launchBillingFlow(mainActivity, productDetail);
        // Only cancellation and errors are handled here; an OK launch waits for onPurchaseUpdated.
        handleDirectBillingResult(billingResult, purchase);
    }

    @Override
    public void onPurchaseHistoryResponse(final BillingResult result, final List<PurchaseHistoryRecord> purchaseHistoryRecords) {
        // A null record list is treated the same as a failed response, since the token of the old
        // subscription cannot be found without it.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchaseHistoryRecords == null) {
            raiseFailed(new PaymentError(PaymentProductNotCachedError,
                    "Cannot find replacement products for the subscription (id: "
                            + activeSubscription.ProductIdentifier + ") to be replaced is not a subscription product!"));
            return;
        }

        Logger.verbose(Provider, "purchase history request succeeded and found: " + purchaseHistoryRecords.size());
        replaceSubscriptionInternal(currentPurchase, activeSubscription, purchaseHistoryRecords, productDetails);
    }

    /**
     * Returns the first failing rule in order, or null when all pass; for example buying
     * "sub.monthly" to replace "sub.monthly" stops at the first check, before product types or
     * feature support are looked at.
     */
    private PaymentError getReplaceSubscriptionError(PaymentPurchase productToBuy, PaymentProduct productToReplace) {
        if (productToBuy.Product.ProductIdentifier.equals(productToReplace.ProductIdentifier)) {
            return new PaymentError(PaymentProductInvalidError, "The replacement product cannot have the same product id as from the product being purchased!");
        }

        if (productToBuy.Product.ProductType != PaymentProductType.Subscription) {
            return new PaymentError(PaymentProductInvalidError, "The replacement product from the purchase is not a subscription product!");
        }

        if (productToReplace.ProductType != PaymentProductType.Subscription) {
            return new PaymentError(PaymentProductInvalidError, "The product (id: "
                    + productToReplace.ProductIdentifier + ") to be replaced is not a subscription product!");
        }

        // The billing client's capability is checked last, after the cheaper local checks on
        // product ids and types.
        if (billingClientProxy.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE).getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return new PaymentError(PaymentProviderFeatureNotSupportedError, "The feature subscriptions update is not available.");
        }
        return null;
    }

    private void replaceSubscriptionInternal(final PaymentPurchase productToBuy,
                                             final PaymentProduct productToReplace,
                                             final List<PurchaseHistoryRecord> purchaseHistoryRecords,
                                             final ProductDetails itemToBuy) {
        PurchaseHistoryRecord purchaseToReplace = null;
        // The first record whose product list contains the identifier is used; later matching
        // records are ignored.
        for (PurchaseHistoryRecord record : purchaseHistoryRecords) {
            if (record.getProducts().contains(productToReplace.ProductIdentifier)) {
                purchaseToReplace = record;
                break;
            }
        }

        if (purchaseToReplace == null) {
            raiseFailed(new PaymentError(PaymentProductNotCachedError, "Subscription to be replaced not found in history. Wanted: " + productToReplace.ProductIdentifier));
            return;
        }

        // The old purchase's token tells the billing client which subscription the new product
        // replaces.
        BillingResult billingResult = billingClientProxy.startUpdateSubscription(mainActivity, itemToBuy, purchaseToReplace.getPurchaseToken());
        handleDirectBillingResult(billingResult, productToBuy);
    }

    private void handleDirectBillingResult(BillingResult billingResult, PaymentPurchase purchase) {
        int responseCode = billingResult.getResponseCode();
        Logger.verbose(Provider, "PurchaseHandler - direct billing result: " + responseCode);

        // Check for failure
        if (currentPurchase == null) {
            // If an earlier raiseFailed or raiseCancelled already cleared currentPurchase, no
            // second callback is sent.
            return;
        }

        if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            raiseCancelled(purchase);
        } else if (responseCode != BillingClient.BillingResponseCode.OK) {
            // The billing response code is mapped to the library's own error code, with the
            // client's debug message attached.
            raiseFailed(new PaymentError(ProviderGoogleUtils.getErrorCode(responseCode), "Failed to purchase: " + billingResult.getDebugMessage()));
        }
        // Check for success --> handled in the purchased update listener
    }

    /**
     * Resolves the purchase from a billing update: a non-OK code becomes a cancel or failure, an
     * OK update is matched against currentPurchase by product identifier, and an OK update without
     * purchases is a failure.
     */
    public void onPurchaseUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();

        if (responseCode != BillingClient.BillingResponseCode.OK) {
            if (currentPurchase != null) {
                if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    raiseCancelled(currentPurchase);
                } else if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                    raiseFailed(new PaymentError(PaymentProviderPendingPurchaseError, "Failed to purchase: " + billingResult.getDebugMessage() + "; Response code: " + responseCode));
                } else {
                    raiseFailed(new PaymentError(ProviderGoogleUtils.getErrorCode(responseCode), "Failed to purchase: " + billingResult.getDebugMessage() + "; Response code: " + responseCode));
                }
            } else {
                // With a null error raiseFailed sends no callback and only clears currentPurchase.
                raiseFailed(null);
                Logger.warning(Provider, "PurchaseHandler.onPurchasesUpdated - not ok but no current purchase " + responseCode);
            }
            return;
        }

        if (purchases != null && purchases.size() != 0) {
            Logger.verbose(Provider, "PurchaseHandler.onPurchasesUpdated - purchase found amount: " + purchases.size());

            StringBuilder purchasesFound = new StringBuilder();

            for (Purchase purchase : purchases) {
                Logger.verbose(Provider, "PurchaseHandler.onPurchasesUpdated - resolving purchase for: " + purchase.toString());
                // The first purchase containing the current product identifier decides the outcome
                // and returns; for purchases [A, B] with current B, A is logged as a mismatch and
                // B is resolved.
                boolean matched = currentPurchase != null && purchase.getProducts().contains(currentPurchase.getProductIdentifier());
                if (matched) {
                    Logger.verbose(Provider, "PurchaseHandler.onPurchasesUpdated - resolving the current purchase");
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        Logger.verbose(Provider, "PurchaseHandler.onPurchasesUpdated - current purchase state: PURCHASED");
                        // Receipt and raw JSON are stored on the purchase before the success
                        // callback so the receiver gets them with it.
                        currentPurchase.ProviderReceipt = new ProviderReceipt(purchase.getOrderId(), purchase.getPurchaseToken(), purchase.getSignature());
                        currentPurchase.ProviderPurchaseData = purchase.getOriginalJson();
                        raiseSuccess(currentPurchase);
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        Logger.verbose(Provider, "PurchaseHandler.onPurchasesUpdated - purchase is still pending");
                        // Pending does not clear currentPurchase, so a later update for the same
                        // product can still resolve it.
                        raisePending(currentPurchase, purchase);
                    } else {
                        Logger.verbose(Provider, "PurchaseHandler.onPurchasesUpdated - purchase failed");
                        raiseFailed(new PaymentError(PaymentProviderItemNotOwnedError, "Purchase found but in wrong state: " + purchase.getPurchaseState()));
                    }
                    return;
                }

                Logger.verbose(Provider, "PurchaseHandler.onPurchasesUpdated - mismatched purchase found");
                for (String productName : purchase.getProducts()) {
                    // Collects product ids of unmatched purchases for the error text, each
                    // followed by a comma, e.g. "A,C,".
                    purchasesFound.append(productName).append(",");
                }
            }

            // Reached only when no purchase matched; with no current purchase the update is
            // ignored.
            if (currentPurchase != null) {
                raiseFailed(new PaymentError(PaymentProductInvalidError, "The purchases being finalised (" + purchasesFound + ") don't match with the one started."));
            }

        } else {
            if (currentPurchase != null) {
                raiseFailed(new PaymentError(PaymentProductInvalidError, "Purchase call succeeded but no purchase found for purchase"));
            } else {
                raiseFailed(null);
                Logger.warning(Provider, "PurchaseHandler.onPurchasesUpdated - ok but no purchases or current purchases available");
            }
        }
    }

    private void raiseSuccess(PaymentPurchase purchase) {
        callbacks.purchaseRequestSuccess(purchase);
    }

    @Override
    protected void raiseFailed(PaymentError error) {
        // A null error sends no callback, but currentPurchase is cleared either way, ending the
        // request's reporting.
        if (error != null) {
            callbacks.purchaseRequestFailed(error, currentPurchase);
        }
        currentPurchase = null;
    }

    private void raiseCancelled(PaymentPurchase purchase) {
        callbacks.purchaseRequestCancelled(purchase);
        // Clearing here keeps handleDirectBillingResult and onPurchaseUpdated from reporting the
        // same purchase again.
        currentPurchase = null;
    }

    private void raisePending(PaymentPurchase purchase, Purchase transaction) {
        // Leaves currentPurchase set so the purchase can still complete later.
        callbacks.purchaseRequestPending(purchase, transaction);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PurchaseRequest that = (PurchaseRequest) o;

        //shortcut if there is a subscription that needs to be replaced
        if ((activeSubscription == null && that.activeSubscription != null)
                || (activeSubscription != null && that.activeSubscription == null)) {
            return false;
        }

        if (that.activeSubscription == null) {
            return currentPurchase.equals(that.currentPurchase);
        }

        return currentPurchase.equals(that.currentPurchase) && activeSubscription.equals(that.activeSubscription);
    }

    @Override
    public String getName() {
        return REQUEST_NAME;
    }
}
