/*
 * Checks getLocalizedPrice: an amount in minor units is shifted by the currency's fraction digits
 * and formatted for the locale, and otherwise stays a plain number.
 */
package com.soldelin.core.frontend.payment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentServiceTest {

    @Test
    public void localizedPriceMovesTheCurrencysFractionDigitsAndFormatsForTheLocale() {
        PaymentService service = new PaymentService(null, null, null, null, null);

        // USD has two fraction digits, so 499 becomes 4.99, formatted for en_US as $4.99.
        assertEquals("$4.99", service.getLocalizedPrice(499, "en_US", "USD"));
        // JPY has no fraction digits, so 500 stays 500, with the fullwidth yen sign that the ja_JP
        // format uses.
        assertEquals("\uFFE5500", service.getLocalizedPrice(500, "ja_JP", "JPY"));
        // A locale with no country, or an empty currency code, falls back to the bare amount 499.
        assertEquals("499", service.getLocalizedPrice(499, "en", "USD"));
        assertEquals("499", service.getLocalizedPrice(499, "en_US", ""));
    }
}
