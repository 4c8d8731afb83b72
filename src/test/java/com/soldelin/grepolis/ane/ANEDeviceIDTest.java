/*
 * Calls GetID twice and checks that each result is a UUID in canonical form, since parsing and
 * printing it gives the same text, and that the two results differ, so a new id is made on every
 * call.
 */
package com.soldelin.grepolis.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import testsupport.AirHost;

@RunWith(RobolectricTestRunner.class)
public class ANEDeviceIDTest {

    @Test
    public void getIdReturnsANewUuidOnEachCall() throws Exception {
        AirHost host = new AirHost(new ANEDeviceID());

        String first = host.call("GetID").getAsString();
        String second = host.call("GetID").getAsString();

        assertEquals(first, UUID.fromString(first).toString());
        assertEquals(second, UUID.fromString(second).toString());
        assertNotEquals(first, second);
    }
}
