/*
 * Checks the dream against its settings through LineClockDreamHost. With defaults, the dream shows
 * 24 hour, 60 minute and 60 second rows with the current ones enlarged, and the screen is not
 * bright. With a 12-hour clock, no seconds and no night mode, it shows 12 hour rows and no second
 * rows and stays bright. Stopping the dream drops its battery receiver and cancels its timer.
 */
package com.velratra.daydreamverticalclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class LineClockDreamServiceTest {

    /** Checks the rows' texts and sizes; returns the text of the one enlarged row. */
    private static String enlarged(LinearLayout column, int rows, float enlargedSp, float normalSp) {
        assertEquals(rows, column.getChildCount());
        String found = null;
        for (int i = 0; i < rows; i++) {
            TextView row = (TextView) column.getChildAt(i);
            // Rows must read "00" up to rows-1 in order, so 24 rows end at "23".
            assertEquals(String.format("%02d", i), row.getText().toString());
            float sp = row.getTextSize() / column.getResources().getDisplayMetrics().scaledDensity;
            if (Math.abs(sp - enlargedSp) < 0.01f) {
                // A second row at the enlarged size fails here, so at most one row is enlarged;
                // with none, null is returned.
                assertNull(found);
                found = row.getText().toString();
            } else {
                assertEquals(normalSp, sp, 0.01f);
            }
        }
        return found;
    }

    /** Asserts that the tick just run showed the time now, or a second or two before. */
    private static void assertShowsNow(String pattern, String shown) {
        long now = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Two earlier seconds are accepted because the tick may have drawn before now was taken:
        // "10:15:03" passes at 10:15:05 but not at 10:15:06.
        assertTrue(shown, Arrays.asList(format.format(now), format.format(now - 1000), format.format(now - 2000))
                .contains(shown));
    }

    @Test
    public void dreamShowsTheClock() throws Exception {
        LineClockDreamService dream = LineClockDreamHost.startDream();
        LineClockDreamHost.tick();
        // The three enlarged rows joined with colons must form the current HH:mm:ss time, and each
        // column has its own enlarged size.
        assertShowsNow("HH:mm:ss", enlarged(dream.flHour, 24, 48, dream.hourHeight * 0.88f) + ":"
                + enlarged(dream.flMinute, 60, 41, dream.minuteHeight * 0.75f) + ":"
                + enlarged(dream.flSecond, 60, 35, dream.minuteHeight * 0.5f));
        assertFalse(dream.isScreenBright());
    }

    @Test
    public void dreamFollowsTheSettings() throws Exception {
        // commit stores the settings synchronously, so they are in place before the dream starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("clockType", "12").putBoolean("showSecond", false).putBoolean("nightMode", false).commit();
        LineClockDreamService dream = LineClockDreamHost.startDream();
        LineClockDreamHost.tick();
        // KK gives hours 00 to 11, matching the twelve rows.
        assertShowsNow("KK", enlarged(dream.flHour, 12, 55, dream.hourHeight * 0.88f));
        assertEquals(0, dream.flSecond.getChildCount());
        assertTrue(dream.isScreenBright());
    }

    @Test
    public void dreamStops() throws Exception {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        LineClockDreamService dream = LineClockDreamHost.startDream();
        // Starting registers exactly one battery-changed receiver, and stopping must remove it.
        assertEquals(1, application.getReceiversForIntent(battery).size());
        LineClockDreamHost.stopDream(dream);
        assertEquals(0, application.getReceiversForIntent(battery).size());
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so this shows
        // that stopping cancelled it.
        assertThrows(IllegalStateException.class, () -> dream.timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }
}
