package com.brasavio.diagnostic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

/**
 * The Android host of the README's run command, not a test: Robolectric starts MainActivity, the
 * launcher taps the buttons named in -Dtap, lets -Dwait seconds of device time pass after each
 * tap and prints the screen. Stand-ins for what Robolectric has no device for: the device clock
 * follows real time (RealTimeClock), every MediaPlayer data source gets media info, the video
 * stage gets a SurfaceTexture and, while its player plays, one frame callback per display frame.
 * A PAUSE step in -Dtap pauses and resumes the activity instead of tapping a button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.RealTimeClock.class)
public class AppLauncher {
    /** Device time follows real time: a sleep really sleeps, then the clock catches up. */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealTimeClock extends ShadowPausedSystemClock {
        private static long realStartNs;
        private static long deviceStartMs;

        @Implementation
        protected static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            catchUp();
        }

        static synchronized void start() {
            realStartNs = System.nanoTime();
            deviceStartMs = SystemClock.elapsedRealtime();
        }

        static synchronized void catchUp() {
            long target = deviceStartMs + (System.nanoTime() - realStartNs) / 1_000_000L;
            long now = SystemClock.elapsedRealtime();
            if (target > now) ShadowSystemClock.advanceBy(Duration.ofMillis(target - now));
        }
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String battery = System.getProperty("battery", "");
        if (battery.length() > 0) {
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_TEMPERATURE, Math.round(Float.parseFloat(battery) * 10f))
                    .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD));
        }
        String thermal = System.getProperty("thermal", "");
        if (thermal.length() > 0) {
            shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setCurrentThermalStatus(Integer.parseInt(thermal));
        }
        String modes = System.getProperty("modes", "");
        if (modes.length() > 0) {
            String[] rates = modes.split(",");
            Display.Mode[] list = new Display.Mode[rates.length];
            for (int i = 0; i < rates.length; i++) list[i] = new Display.Mode(i + 1, 1080, 2400, Float.parseFloat(rates[i].trim()));
            ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, list);
        }
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Longer than 45 DK BURN-IN: each loop of the shadow player doubles its pending events.
                return new ShadowMediaPlayer.MediaInfo(60 * 60 * 1000, 0);
            }
        });
        RealTimeClock.start();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        VideoStageView stage = find(activity.getWindow().getDecorView(), VideoStageView.class, null);
        SurfaceTexture texture = new SurfaceTexture(false);
        stage.onSurfaceTextureAvailable(texture, 1080, 600);
        print(activity, "Acilis");

        long waitMs = (long) (Float.parseFloat(System.getProperty("wait", "3")) * 1000f);
        String taps = System.getProperty("tap", "");
        for (String label : taps.split(",")) {
            label = label.trim();
            if (label.length() == 0) continue;
            Button button = findButton(activity.getWindow().getDecorView(), label);
            if (button == null && !label.equals("PAUSE")) throw new IllegalArgumentException("No button labelled " + label);
            RealTimeClock.catchUp();
            // PAUSE: the screen goes off or another app comes to the front, then the app returns.
            if (button == null) controller.pause().resume();
            else button.performClick();
            long end = System.nanoTime() + waitMs * 1_000_000L;
            while (System.nanoTime() < end) {
                Thread.sleep(16);
                RealTimeClock.catchUp();
                shadowOf(Looper.getMainLooper()).idle();
                MediaPlayer player = ReflectionHelpers.getField(stage, "player");
                if (player != null && player.isPlaying()) stage.onSurfaceTextureUpdated(texture);
            }
            print(activity, label);
        }
        activity.finish();
    }

    private static void print(MainActivity activity, String step) throws Exception {
        StringBuilder out = new StringBuilder("\n===== " + step + " =====\n");
        appendTexts(activity.getWindow().getDecorView(), out);
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            out.append("-- started activity: ").append(started.getAction()).append('\n');
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            if (inner == null) inner = started;
            out.append("   action ").append(inner.getAction()).append(" | type ").append(inner.getType())
                    .append(" | flags 0x").append(Integer.toHexString(inner.getFlags())).append('\n');
            Bundle extras = inner.getExtras();
            if (extras != null) for (String key : extras.keySet()) out.append("   ").append(key).append(" = ").append(extras.get(key)).append('\n');
            Uri uri = inner.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null && "content".equals(uri.getScheme())) {
                out.append("   read back through the ContentResolver:\n");
                BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getContentResolver().openInputStream(uri)));
                String line;
                for (int i = 0; i < 8 && (line = reader.readLine()) != null; i++) out.append("   | ").append(line).append('\n');
                reader.close();
            }
        }
        System.out.println(out);
    }

    static void appendTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ServiceScoreView) {
            out.append("[gauge] ").append((Object) ReflectionHelpers.getField(view, "score")).append(' ')
                    .append((Object) ReflectionHelpers.getField(view, "state")).append('\n');
        } else if (view instanceof Button) {
            out.append("[button] ").append(((Button) view).getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) appendTexts(group.getChildAt(i), out);
        }
    }

    static Button findButton(View view, String label) {
        return find(view, Button.class, label);
    }

    /** The first view of the type in screen order; with a label, the first whose text is the label. */
    static <T extends View> T find(View view, Class<T> type, String label) {
        if (type.isInstance(view) && (label == null || label.contentEquals(((TextView) view).getText()))) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
