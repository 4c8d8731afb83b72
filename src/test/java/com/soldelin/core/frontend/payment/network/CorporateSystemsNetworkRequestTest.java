/*
 * Checks that reading the body of an error answer whose error stream is null gives an empty
 * string. An HttpURLConnection subclass stands in for the answer, so no network is used.
 */
package com.soldelin.core.frontend.payment.network;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class CorporateSystemsNetworkRequestTest {

    @Test
    public void anErrorStatusWithoutABodyReadsAsAnEmptyBody() throws Exception {
        // what HttpURLConnection gives for an error status that the server sent with no body
        HttpURLConnection answer = new HttpURLConnection(new URL("https://localhost/api/sessions")) {
            @Override
            public InputStream getErrorStream() {
                // HttpURLConnection returns null here when the server sent an error status with no
                // body.
                return null;
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };

        // The expected result is an empty string rather than null, which keeps string operations
        // on the body, such as trim, from failing.
        assertEquals("", new CorporateSystemsNetworkRequest("https://localhost").GetBody(answer, true));
    }
}
