/*
 * Checks that the settings screen stores what is chosen on it, and that the dream's manifest
 * metadata names this screen as its settings activity, which is the screen the system's daydream
 * settings open.
 */
package com.velratra.daydreamverticalclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.service.dreams.DreamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LineClockDreamSettingsActivityTest {

    @Test
    public void settingsStoreWhatIsChosen() throws Exception {
        LineClockDreamSettingsActivity settings =
                Robolectric.buildActivity(LineClockDreamSettingsActivity.class).setup().get();
        LineClockDreamHost.choose(settings, "clockType", "12");
        LineClockDreamHost.choose(settings, "showSecond", "false");
        LineClockDreamHost.choose(settings, "nightMode", "false");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals("12", preferences.getString("clockType", null));
        // The defaults of true mean these pass only if false was actually stored.
        assertFalse(preferences.getBoolean("showSecond", true));
        assertFalse(preferences.getBoolean("nightMode", true));

        PackageManager packageManager = settings.getPackageManager();
        ComponentName dream = new ComponentName(settings, LineClockDreamService.class);
        // getServiceInfo throws if the service is not declared, and getDreamMetadata reads the
        // service's dream meta-data resource.
        assertEquals(new ComponentName(settings, LineClockDreamSettingsActivity.class), DreamService.getDreamMetadata(
                packageManager, packageManager.getServiceInfo(dream, PackageManager.GET_META_DATA)).settingsActivity);
    }
}
