/*
 * Exercises SessionStorage persistence. Each started() call builds a new instance initialized from
 * the activity, so anything it returns must come from the stored file, not memory. Pending
 * purchases are looked up by receipt id first and by product id when no receipt entry matches.
 * Removal and a session file that exists but is empty are checked too.
 */
package com.soldelin.core.frontend.payment.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;

import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.data.ProviderReceipt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import air.com.soldelin.grepolis.AIRAppEntry;

@RunWith(RobolectricTestRunner.class)
public class SessionStorageTest {

    private final Activity activity = Robolectric.buildActivity(AIRAppEntry.class).setup().get();

    private SessionStorage started() {
        SessionStorage storage = new SessionStorage();
        storage.initialize(activity);
        return storage;
    }

    private static PendingPurchase purchase(String receiptId, PaymentSession session) {
        // A null receiptId gives a purchase without a receipt, which can only match by product;
        // every purchase here is gold_100.
        PendingPurchase purchase = new PendingPurchase("gold_100", receiptId == null ? null : new ProviderReceipt(receiptId));
        purchase.Session = session;
        return purchase;
    }

    @Test
    public void sessionsAreKeptByReceiptIdBeforeProductIdAcrossRestarts() {
        PendingPurchase byProduct = purchase(null, new PaymentSession(1, "token-1", "open"));
        PendingPurchase byReceipt = purchase("GPA.1", new PaymentSession(2, "token-2", "open"));
        SessionStorage storage = started();
        storage.add(byProduct);
        storage.add(byReceipt);

        SessionStorage restarted = started();
        assertEquals(byReceipt.Session, restarted.get(purchase("GPA.1", null)));
        // GPA.1 matches byReceipt's receipt entry and yields session 2. GPA.2 has no receipt
        // entry, so the lookup falls back to the gold_100 product entry and yields session 1.
        assertEquals(byProduct.Session, restarted.get(purchase("GPA.2", null)));

        restarted.remove(byReceipt);
        // Read through newly started storages, so the removal must already be in the file; after
        // it even a receipt-less gold_100 lookup finds nothing.
        assertNull(started().get(purchase("GPA.1", null)));
        assertNull(started().get(purchase(null, null)));
    }

    @Test
    public void anEmptySessionFileStartsAnEmptyStorage() throws Exception {
        // Creates the file with zero bytes; initialize has to start empty from it, and a later add
        // must still be written and read back.
        activity.openFileOutput("ig_payment_sessions.json", Context.MODE_PRIVATE).close();
        PendingPurchase byReceipt = purchase("GPA.1", new PaymentSession(2, "token-2", "open"));

        SessionStorage storage = started();
        assertNull(storage.get(byReceipt));
        storage.add(byReceipt);
        assertEquals(byReceipt.Session, started().get(byReceipt));
    }
}
