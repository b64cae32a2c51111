/*
 * Drives the app in Robolectric on a 360x640dp xxhdpi screen with native graphics, so views really
 * draw. run applies any clockType, showSecond and nightMode system properties on the settings
 * screen, then starts the dream and lets it update once. It prints the dream's rows and
 * brightness, saves both screens as PNGs under target, and stops the dream. The other tests reuse
 * choose, startDream, tick and stopDream in that order.
 */
package com.velratra.daydreamverticalclock;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Calendar;

/**
 * Starts the app in Robolectric as Android does (the README's run command):
 * mvn test -Dtest=LineClockDreamHost [-DclockType=12 -DshowSecond=false -DnightMode=false]
 * It stands in for the system's daydream settings and dream manager; the tests start and stop the
 * dream through it too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LineClockDreamHost {

    /**
     * Runs every task posted to the main looper so far; the lifecycle steps below take effect only
     * after it.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets a preference as a tap on the settings screen would. */
    static void choose(PreferenceActivity settings, String key, String value) {
        Preference preference = settings.findPreference(key);
        if (preference instanceof ListPreference) {
            ((ListPreference) preference).setValue(value);
        } else if (((CheckBoxPreference) preference).isChecked() != Boolean.parseBoolean(value)) {
            preference.performClick(settings.getPreferenceScreen());
        }
    }

    private static IDreamService binder(DreamService dream) {
        return IDreamService.Stub.asInterface(dream.onBind(new Intent(DreamService.SERVICE_INTERFACE)));
    }

    /** Attaches the dream as the dream manager does: the dream asks it for a DreamActivity. */
    static LineClockDreamService startDream() throws Exception {
        LineClockDreamService dream = Robolectric.setupService(LineClockDreamService.class);
        final Intent[] started = new Intent[1];
        // The private dream manager becomes a proxy that answers every call with null and keeps
        // the intent given to startDreamActivity.
        Field manager = DreamService.class.getDeclaredField("mDreamManager");
        manager.setAccessible(true);
        manager.set(dream, Proxy.newProxyInstance(IDreamManager.class.getClassLoader(),
                new Class<?>[] {IDreamManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("startDreamActivity")) {
                        started[0] = (Intent) args[0];
                    }
                    return null;
                }));
        binder(dream).attach(new Binder(), false, false, new IRemoteCallback.Stub() {
            @Override
            public void sendResult(Bundle data) {
            }
        });
        // Runs the attach work, which asks the proxy to start the DreamActivity and so fills
        // started[0]; without it the activity below would get a null intent.
        idle();
        // Setting up the activity from that intent gives the dream its window.
        Robolectric.buildActivity(DreamActivity.class, started[0]).setup();
        idle();
        return dream;
    }

    /** Lets the dream's timer tick, then runs what it posted. */
    static void tick() throws InterruptedException {
        // Waits over a second so the timer has had time to fire on its own thread; idle then
        // applies what it posted.
        Thread.sleep(1100);
        idle();
    }

    static void stopDream(DreamService dream) throws Exception {
        // Detaching ends the dream, and idle runs the teardown it posts, which dreamStops then
        // checks.
        binder(dream).detach();
        idle();
    }

    private static void png(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the module root under mvn test;
        // PNG ignores the quality of 100.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(String name, LinearLayout column, float scaledDensity) {
        TextView enlarged = null;
        for (int i = 0; i < column.getChildCount(); i++) {
            TextView row = (TextView) column.getChildAt(i);
            // Only a strictly larger size replaces the pick, so equal sizes keep the earliest row.
            if (enlarged == null || row.getTextSize() > enlarged.getTextSize()) {
                enlarged = row;
            }
        }
        // Pixels divided by scaledDensity give sp: at xxhdpi with font scale 1 the divisor is 3,
        // so 144px prints as 48sp.
        System.out.println(name + ": " + column.getChildCount() + " rows" + (enlarged == null ? ""
                : ", enlarged " + enlarged.getText() + " at " + enlarged.getTextSize() / scaledDensity + "sp"));
    }

    @Test
    public void run() throws Exception {
        LineClockDreamSettingsActivity settings =
                Robolectric.buildActivity(LineClockDreamSettingsActivity.class).setup().get();
        // A property overrides the stored setting before it is printed; otherwise the stored value
        // is printed, or null if none was ever stored.
        for (String key : new String[] {"clockType", "showSecond", "nightMode"}) {
            if (System.getProperty(key) != null) {
                choose(settings, key, System.getProperty(key));
            }
            Preference preference = settings.findPreference(key);
            System.out.println(preference.getTitle() + " (" + key + "): "
                    + preference.getSharedPreferences().getAll().get(key));
        }
        png(settings.getWindow().getDecorView(), "settings");

        LineClockDreamService dream = startDream();
        tick();
        System.out.printf("Now %tT%n", Calendar.getInstance());
        print("Hours", dream.flHour, dream.dm.scaledDensity);
        print("Minutes", dream.flMinute, dream.dm.scaledDensity);
        print("Seconds", dream.flSecond, dream.dm.scaledDensity);
        System.out.println("Screen " + (dream.isScreenBright() ? "bright" : "dimmed"));
        png(dream.getWindow().getDecorView(), "dream");

        stopDream(dream);
        System.out.println("Dream stopped");
    }
}
