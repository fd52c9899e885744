/*
 * Boots the app through AppHost, checks the manifest's application class is ElreLixApp, then
 * stores theme through kv_store and reads it back: encodeString answers true, decodeString the
 * quoted "dark".
 */
package com.elrelix.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsAndStores() throws Exception {
        AppHost host = new AppHost();
        host.boot();
        assertTrue(host.app instanceof ElreLixApp);
        assertEquals("true", host.call("kv_store", "encodeString", "{\"key\":\"theme\",\"value\":\"dark\"}"));
        assertEquals("\"dark\"", host.call("kv_store", "decodeString", "{\"key\":\"theme\",\"defaultValue\":\"\"}"));
    }
}
