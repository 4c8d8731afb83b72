/*
 * Checks that the dummy extension's context is the function-less context class, and that both the
 * context and the extension dispose without error.
 */
package com.soldelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.FREContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayServicesDummyExtensionTest {

    @Test
    public void createsAContextWithoutFunctionsAndDisposes() {
        GooglePlayServicesDummyExtension extension = new GooglePlayServicesDummyExtension();
        extension.initialize();

        // An arbitrary context type is passed, so the assertion below holds for a type string with
        // no special meaning.
        FREContext context = extension.createContext("any");

        assertEquals(GooglePlayServicesDummyExtensionContext.class, context.getClass());
        assertTrue(context.getFunctions().isEmpty());
        context.dispose();
        extension.dispose();
    }
}
