/*
 * Checks that ConsumeRequest.equals does not throw when a request's current consume is unset. Such
 * a request is unequal to one with a purchase set and equal to another unset request.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.implementation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldelin.core.frontend.payment.data.PaymentPurchase;

import org.junit.Test;

public class ConsumeRequestTest {

    @Test
    public void aConsumeRequestWithoutItsPurchaseYetComparesWithoutThrowing() {
        ConsumeRequest other = new ConsumeRequest(null, null);
        other.setCurrentConsume(new PaymentPurchase("gold_100", "cc-track-1", "premium", "gold", 100));

        assertFalse(new ConsumeRequest(null, null).equals(other));
        assertTrue(new ConsumeRequest(null, null).equals(new ConsumeRequest(null, null)));
    }
}
