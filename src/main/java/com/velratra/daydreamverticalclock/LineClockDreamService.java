/*
 * Shows a full-screen dream with one column listing every hour, one for every minute and,
 * optionally, one for every second, then enlarges the current value in each column once per second
 * and shrinks all others back. Preferences are read when the window attaches: clock type "12" or
 * "24", whether seconds show, and night mode for dimming. Rendering depends on the display
 * metrics, preferences and column layouts being set first. The ticking timer and battery receiver
 * start on attach and stop when dreaming ends.
 */
package com.velratra.daydreamverticalclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.dreams.DreamService;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class LineClockDreamService extends DreamService {

    ImageView[] images = new ImageView[20];
    /**
     * Height in dp given to each minute and second row; set by renderClock and reused to shrink
     * non-current entries.
     */
    float minuteHeight = 0f;
    /**
     * Highlight sizes for the current hour, minute and second; hourFontSize is replaced on attach
     * with 55 for 12-hour mode, otherwise 48.
     */
    float hourFontSize = 52;
    float minFontSize = 41;
    float secFontSize = 35;
    LinearLayout flHour;
    LinearLayout flMinute;
    LinearLayout flSecond;
    DisplayMetrics dm;
    float hourHeight;
    /**
     * Holds "12" or "24"; parsed in renderClock as the number of hour rows.
     */
    String clockType;
    boolean showSecond;
    Timer timer;
    TimerTask timerTask;
    /**
     * Created with the service, so posted runnables run on that thread's looper, where views may
     * be touched.
     */
    private Handler handler = new Handler();
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra("level", 0);

            int scale = intent.getIntExtra("scale", 100);

            // Whole-number percentage, e.g. level 45 with scale 50 gives 90; scale defaults to 100
            // when missing.
            int percent = level * 100 / scale;
            String percentStr = String.valueOf(percent) + "%";
            handler.post(new Runnable() {
                @Override
                public void run() {

                }
            });


        }
    };

    @Override
    public void onDreamingStopped() {
        // Assumes onAttachedToWindow already created the timer.
        timer.cancel();
        unregisterReceiver(mBatInfoReceiver);
        super.onDreamingStopped();
    }


    private void renderClock() {

        // Columns span 67% of the screen height converted to dp, e.g. 1920 px at density 3 gives
        // 428.8 dp; with 24 slots each hour row gets 17.87 and each minute row 7.15.
        float height = (dm.heightPixels * 0.67f);
        float fontDp = height / dm.density;
        int slot = Integer.parseInt(clockType);
        int color = Color.parseColor("#ffffff");
        hourHeight = fontDp / slot;
        minuteHeight = fontDp / 60;

        for (int i = 0; i < slot; i++) {
            TextView text = new TextView(getApplicationContext());
            text.setTextColor(color);
            // Zero-pads single digits so 7 shows as "07".
            text.setText(i < 10 ? "0" + Integer.toString(i) : Integer.toString(i));
            // The numeric tag lets the tick find a row by value via findViewWithTag with a boxed
            // Integer.
            text.setTag(i);
            // Text sizes are in sp; with the example above an idle hour is about 15.7 and an idle
            // minute 5.36.
            text.setTextSize(hourHeight * 0.88f);
            flHour.addView(text);

        }
        for (int i = 0; i < 60; i++) {
            TextView text = new TextView(getApplicationContext());
            text.setTextColor(color);
            text.setText(i < 10 ? "0" + Integer.toString(i) : Integer.toString(i));
            text.setTag(i);
            text.setGravity(Gravity.RIGHT);
            text.setTextSize(minuteHeight * 0.75f);
            flMinute.addView(text);

        }
        if (showSecond) {
            for (int i = 0; i < 60; i++) {
                TextView text = new TextView(getApplicationContext());
                text.setTextColor(color);
                text.setText(i < 10 ? "0" + Integer.toString(i) : Integer.toString(i));
                text.setTag(i);
                text.setGravity(Gravity.CENTER);
                text.setTextSize(minuteHeight * 0.5f);
                flSecond.addView(text);
            }
        }

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Interactive mode keeps touches from ending the dream.
        setInteractive(true);
        setFullscreen(true);

        setContentView(R.layout.line_clock);
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        clockType = preferences.getString("clockType", "24");
        hourFontSize = clockType.equals("12") ? 55 : 48;
        showSecond = preferences.getBoolean("showSecond", true);
        flHour = this.findViewById(R.id.flHour);
        flMinute = this.findViewById(R.id.flMinute);
        flSecond = this.findViewById(R.id.flSecond);
        boolean isScreenDimmingEnable = preferences.getBoolean("nightMode", true);
        // Night mode on (default) passes false, dimming the screen.
        setScreenBright(!isScreenDimmingEnable);

        // Needs dm, clockType, showSecond and the three layouts set above.
        renderClock();

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                Calendar c = Calendar.getInstance();
                // HOUR gives 0–11 and HOUR_OF_DAY 0–23, matching the tags 0..slot-1 created for
                // "12" and "24".
                final int hour = clockType.equals("24") ? c.get(Calendar.HOUR_OF_DAY) : c.get(Calendar.HOUR);
                final int minute = c.get(Calendar.MINUTE);
                final int second = c.get(Calendar.SECOND);

                // TimerTask runs on the Timer's own thread, so view updates are posted to the
                // handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TextView hourCurrent = flHour.findViewWithTag(hour);
                        hourCurrent.setTextSize(hourFontSize);
                        hourCurrent.setText(hour < 10 ? "0" + Integer.toString(hour) : Integer.toString(hour));

                        // Every other hour row is reset, which also shrinks the previous hour once
                        // it changes.
                        int count = flHour.getChildCount();
                        TextView tmp;
                        for (int i = 0; i < count; i++) {
                            tmp = (TextView) flHour.getChildAt(i);
                            if (!tmp.equals(hourCurrent)) {
                                tmp.setTextSize(hourHeight * 0.88f);
                            }
                        }
                        TextView minCurrent = flMinute.findViewWithTag(minute);
                        minCurrent.setTextSize(minFontSize);
                        minCurrent.setText(minute < 10 ? "0" + Integer.toString(minute) : Integer.toString(minute));
                        count = flMinute.getChildCount();
                        for (int i = 0; i < count; i++) {
                            tmp = (TextView) flMinute.getChildAt(i);
                            if (!tmp.equals(minCurrent)) {
                                tmp.setTextSize(minuteHeight * 0.75f);
                            }
                        }
                        if (showSecond) {
                            TextView secCurrent = flSecond.findViewWithTag(second);
                            secCurrent.setTextSize(secFontSize);
                            secCurrent.setText(second < 10 ? "0" + Integer.toString(second) : Integer.toString(second));
                            count = flSecond.getChildCount();
                            for (int i = 0; i < count; i++) {
                                tmp = (TextView) flSecond.getChildAt(i);
                                if (!tmp.equals(secCurrent)) {
                                    tmp.setTextSize(minuteHeight * 0.5f);
                                }
                            }


                        }
                    }
                });
            }
        };
        // First tick runs immediately, then every 1000 ms.
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
        // Battery-changed is a sticky broadcast, so the receiver also gets the current state when
        // registered.
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
