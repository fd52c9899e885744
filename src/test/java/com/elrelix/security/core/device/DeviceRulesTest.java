/*
 * Robolectric checks of DeviceId, AuthToken and TrialGate, each driven by writing the inputs the
 * rule reads (secure settings, Build.SERIAL, the MMKV first-open time, the SIM operator) and
 * asserting the result. The trialGate steps must run in order, since the country answer is cached
 * between calls.
 */
package com.elrelix.security.core.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.elrelix.security.core2.MmkvStore;
import com.elrelix.security.trial.TrialGate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceId() {
        // An 18-character hex ANDROID_ID is expected back lowercased and cut to its first 16
        // characters.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ABCDEF0123456789AB");
        assertEquals("abcdef0123456789", DeviceId.getId(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        assertEquals("0000000000000abc", DeviceId.getId(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "not-hex");
        // A non-hex ANDROID_ID must fall back to Build.SERIAL, padded on the left with zeros to 16
        // characters like the short id above.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "12ab");
        assertEquals("00000000000012ab", DeviceId.getId(app));
        // With this serial an id is generated instead, and the repeated call checks that it stays
        // the same.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "unknown");
        String generated = DeviceId.getId(app);
        assertTrue(generated.matches("[0-9a-f]{16}"));
        assertEquals(generated, DeviceId.getId(app));
        assertEquals("0000000000000000", DeviceId.getId(null));
    }

    @Test
    public void authToken() {
        // "gp" is not three digits.
        assertEquals("000", AuthToken.getChannelCode(app));
        // 1695711190 / 2592000 = 654, % 10 = 4, plus revision 150.
        assertEquals(154, AuthToken.getPeriodOffset());
    }

    @Test
    public void trialGate() {
        MmkvStore store = MmkvStore.getInstance(app);
        String key = "key_main_process_flutter_first_open_app_time";
        long day = 24 * 3600 * 1000L;
        // With no first-open time stored, the trial counts as running.
        assertTrue(TrialGate.isWithinTrialPeriod());
        // Two days after first open is inside the trial, three days and a minute is past it, and a
        // first-open time a minute in the future fails too.
        store.putLong(true, key, System.currentTimeMillis() - 2 * day);
        assertTrue(TrialGate.isWithinTrialPeriod());
        store.putLong(true, key, System.currentTimeMillis() - 3 * day - 60000);
        assertFalse(TrialGate.isWithinTrialPeriod());
        store.putLong(true, key, System.currentTimeMillis() + 60000);
        assertFalse(TrialGate.isWithinTrialPeriod());

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator("60201");
        // Clearing cachedResult makes the next call read the SIM operator again; after the switch
        // to 31026 the earlier answer holds until the second reset.
        TrialGate.cachedResult = null;
        assertTrue(TrialGate.isInListedCountry(app));
        shadowOf(tm).setSimOperator("31026");
        assertTrue(TrialGate.isInListedCountry(app));
        TrialGate.cachedResult = null;
        assertFalse(TrialGate.isInListedCountry(app));
    }
}
