/*
 * Drives MainActivity under Robolectric: it taps buttons found by their label, reads every
 * on-screen text through AppLauncher helpers, and inspects the files written under the external
 * files directory's reports and logs folders. awaitFinish polls until TEST BITTI appears, and
 * finalJson expects exactly one JSON report. A test that starts a run therefore waits for it to
 * end, and the run's files come only from that test. close tears the activity down and clears the
 * media player property after each test.
 */
package com.brasavio.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's features through MainActivity, as a person uses them. Robolectric's paused clock lets
 * a run's timer reach its end at once. Where a test must act while a run is on, it holds the
 * paused clock's lock: the engine's threads wait on it to read or sleep the clock, so the run
 * cannot end before the lock is let go.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The monitor named in the class comment; holding it keeps a started run from reaching its
     * end.
     */
    private static final Object CLOCK = ShadowPausedSystemClock.class;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void open() {
        // setup takes the activity through create, start and resume, so its window views can be
        // searched at once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        // The controller is null when a test never opened the activity, as in the engine-only
        // restart test; the property is cleared so EMULATE mode stays within the one test that
        // sets it.
        if (controller != null) controller.pause().stop().destroy();
        System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
    }

    private void tap(String label) {
        AppLauncher.findButton(activity.getWindow().getDecorView(), label).performClick();
    }

    private String screen() {
        StringBuilder out = new StringBuilder();
        // Produces one line per view, such as "[gauge] 0 HAZIR" or "[button] DURDUR", which the
        // assertions search.
        AppLauncher.appendTexts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private String awaitFinish() throws InterruptedException {
        // Up to 1,500 rounds of 10 ms, about 15 seconds, idling the main looper each round so the
        // UI updates posted by the run are applied.
        for (int i = 0; i < 1500 && !screen().contains("TEST BITTI"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String screen = screen();
        assertTrue(screen, screen.contains("TEST BITTI"));
        return screen;
    }

    private File dir(String name) {
        return new File(activity.getExternalFilesDir(null), name);
    }

    private String finalJson() throws Exception {
        File[] json = dir("reports").listFiles((d, n) -> n.endsWith(".json"));
        // Exactly one JSON file is expected, so each test may save only one finished run.
        assertEquals(1, json.length);
        return new String(Files.readAllBytes(json[0].toPath()));
    }

    private static int shownScore(String screen) {
        // Pulls N out of "TEST BITTI: <result> | Skor N/100".
        Matcher m = Pattern.compile("TEST BITTI: .* \\| Skor (\\d+)/100").matcher(screen);
        assertTrue(screen, m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void opensTheScreenWithGaugeButtonsAndStage() {
        open();
        assertEquals("Servis Diagnostik", activity.getString(R.string.app_name));
        assertEquals("Servis Diagnostik", activity.getTitle().toString());
        String screen = screen();
        // Before any run, the gauge reads 0 and HAZIR as the first line on screen.
        assertTrue(screen, screen.startsWith("[gauge] 0 HAZIR\n"));
        for (String label : new String[]{"5 DK HIZLI SERVIS", "15 DK STANDART", "45 DK BURN-IN", "DONANIM / YAZILIM",
                "DURDUR", "RAPORLAR", "PAYLAS", "HOPARLOR TESTI"}) {
            assertTrue(label, screen.contains("[button] " + label + "\n"));
        }
        assertTrue(AppLauncher.find(activity.getWindow().getDecorView(), VideoStageView.class, null) != null);
    }

    @Test
    public void profileStartsOneRunThatKeepsTheScreenOn() throws Exception {
        // A device's player refuses start() while it is still preparing.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        // Each media source reports a 60,000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        open();
        VideoStageView stage = AppLauncher.find(activity.getWindow().getDecorView(), VideoStageView.class, null);
        // Hands the stage a 1080x600 surface before the run starts, as the view system would.
        stage.onSurfaceTextureAvailable(new SurfaceTexture(false), 1080, 600);
        // Inside the lock, the run stays live while idle() runs its posted start-up work; the
        // player is read through its private field.
        synchronized (CLOCK) {
            tap("5 DK HIZLI SERVIS");
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ReflectionHelpers.<MediaPlayer>getField(stage, "player").isPlaying());
            assertTrue(screen().contains("Test basladi: Hizli servis | YSK-"));
            assertTrue(screen().contains("[gauge] 60 TEST CALISIYOR"));
            // The window keeps the screen on while a run is live, and the flag is cleared again
            // after the run ends.
            assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            // A second profile tap during a run is refused with a message naming the run already
            // going.
            tap("15 DK STANDART");
            assertTrue(screen().contains("Test zaten calisiyor: Hizli servis"));
        }
        awaitFinish();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void liveViewTicksEverySecondAndLogsSnapshots() throws Exception {
        open();
        synchronized (CLOCK) {
            tap("5 DK HIZLI SERVIS");
            // Five one-second steps of the paused clock move the live line to 00:05 elapsed with
            // 04:5x remaining. By then the log holds one snapshot line, written with the running
            // result.
            for (int i = 0; i < 5; i++) {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(screen(), screen().contains("Gecen 00:05 | Kalan 04:5"));
            File[] logs = dir("logs").listFiles();
            assertEquals(1, logs.length);
            assertEquals(1, Files.readAllLines(logs[0].toPath()).size());
            assertTrue(Files.readAllLines(logs[0].toPath()).get(0).contains("\"result\":\"TEST CALISIYOR\""));
        }
        awaitFinish();
    }

    @Test
    public void timedRunEndsByItselfAndSavesTheFinalReport() throws Exception {
        open();
        // Without the lock, the paused clock lets the run reach its planned end, so it is not
        // marked incomplete.
        tap("5 DK HIZLI SERVIS");
        String screen = awaitFinish();
        assertFalse(screen, screen.contains("TAMAMLANMADI"));
        String json = finalJson();
        // The id is the 19 characters starting at the first "YSK-" in the JSON. It names the .txt
        // report shown on screen and the .jsonl log.
        String id = json.substring(json.indexOf("YSK-"), json.indexOf("YSK-") + 19);
        assertTrue(screen.contains("Rapor: " + new File(dir("reports"), id + ".txt").getAbsolutePath()));
        assertTrue(new File(dir("logs"), id + ".jsonl").isFile());
        Matcher elapsed = Pattern.compile("\"elapsed_ms\":(\\d+)").matcher(json);
        // elapsed_ms of at least 300,000 confirms the run covered its whole five-minute plan, and
        // the saved score matches the one on screen.
        assertTrue(elapsed.find() && Long.parseLong(elapsed.group(1)) >= 300_000L);
        assertTrue(json.contains("\"service_score\":" + shownScore(screen) + ","));
        String txt = new String(Files.readAllBytes(new File(dir("reports"), id + ".txt").toPath()));
        assertTrue(txt.contains("Genel: ") && txt.contains("Neden: ") && txt.contains("DONANIM / YAZILIM ANALIZI"));
    }

    @Test
    public void stopEndsTheRunOnceAsIncomplete() throws Exception {
        open();
        // With no run, DURDUR only prints a message.
        tap("DURDUR");
        assertTrue(screen().contains("Calisan test yok."));
        synchronized (CLOCK) {
            // Stopping inside the lock makes the stop land before the timer ends, so the run is
            // incomplete with a score of at most 60.
            tap("15 DK STANDART");
            tap("DURDUR");
        }
        String screen = awaitFinish();
        assertTrue(screen, screen.contains("TEST BITTI: WARNING - TAMAMLANMADI"));
        assertTrue(shownScore(screen) <= 60);
        assertTrue(finalJson().contains("\"result_reason\":\"Test manuel/erken durduruldu\""));
        // A second stop after the run has ended finds nothing to stop.
        tap("DURDUR");
        assertTrue(screen().contains("Calisan test yok."));
    }

    @Test
    public void restartLeavesNoWorkerOfTheEarlierRunRunning() throws Exception {
        DiagStats stats = new DiagStats();
        // Uses the engine directly with a main-looper handler and no activity, starting a second,
        // very long profile while the first is live.
        DiagnosticEngine engine = new DiagnosticEngine(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), stats);
        engine.start(new TestProfile("Hizli servis", 5, true, false, false), "YSK-A");
        engine.start(new TestProfile("Uzun", 100_000, false, false, false), "YSK-B");
        Thread.sleep(100);
        long ops = stats.cpuOps;
        Thread.sleep(300);
        engine.stop();
        // cpuOps must read the same after a further 300 ms, so nothing left by either start keeps
        // adding to it.
        assertEquals(ops, stats.cpuOps);
    }

    @Test
    public void pauseDuringRunCountsAnInterruption() throws Exception {
        open();
        synchronized (CLOCK) {
            tap("5 DK HIZLI SERVIS");
            // Pausing and resuming during the run records one screen interruption, which caps the
            // score at 90.
            controller.pause().resume();
        }
        String screen = awaitFinish();
        assertTrue(screen, screen.contains("TEST BITTI: WARNING - EKRAN KESILDI"));
        assertTrue(finalJson().contains("\"screen_interruptions\":1,"));
        assertTrue(shownScore(screen) <= 90);
    }

    @Test
    public void batteryThermalAndDisplayReadingsReachTheVerdict() throws Exception {
        // Offers 60 and 120 Hz modes; the activity picks mode id 2, the 120 Hz one, as its
        // preferred mode.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, 1080, 2400, 60f), new Display.Mode(2, 1080, 2400, 120f));
        open();
        assertEquals(2, activity.getWindow().getAttributes().preferredDisplayModeId);
        Context app = RuntimeEnvironment.getApplication();
        // EXTRA_TEMPERATURE is in tenths of a degree, so 415 is 41.5 C. Health GOOD is reported as
        // 2, and a thermal status of 4 is the platform's critical level.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 415)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setCurrentThermalStatus(4);
        shadowOf(Looper.getMainLooper()).idle();
        tap("5 DK HIZLI SERVIS");
        String screen = awaitFinish();
        // The critical thermal status alone makes the run fail with the critical-temperature
        // reason. The battery, health, thermal status and 120 Hz maximum all reach both the screen
        // and the JSON.
        assertTrue(screen, screen.contains("TEST BITTI: FAIL | Skor"));
        assertTrue(screen.contains("Neden: Sicaklik kritik seviyede"));
        assertTrue(screen.contains("Batarya: 41.5 C | saglik 2 | thermal durum 4"));
        assertTrue(screen.contains("(60/120)"));
        String json = finalJson();
        assertTrue(json.contains("\"battery_temp_c\":41.500,"));
        assertTrue(json.contains("\"thermal_status\":4,"));
        assertTrue(json.contains("\"max_hz\":120.000,"));
    }

    @Test
    public void missingThermalReadingsAreEstimatedFromTheHotspotButNeverFromTheBattery() {
        open();
        ThermalSensorReader.Reading none = new ThermalSensorReader.Reading(false, Float.NaN, "N/A");
        ThermalSensorReader.Reading gpu = new ThermalSensorReader.Reading(true, 47f, "thermal_zone2:gpu");
        ThermalSensorReader.Reading skin = new ThermalSensorReader.Reading(true, 49f, "thermal_zone7:skin");
        ThermalSensorReader.Reading battery = new ThermalSensorReader.Reading(true, 49f, "thermal_zone9:battery");
        // Reads the activity's private stats so thermalDetail sees exactly what applyThermal
        // wrote.
        DiagStats stats = ReflectionHelpers.getField(activity, "stats");
        activity.applyThermal(new ThermalSensorReader.Snapshot(none, gpu, none, none, battery, skin, skin, 3, "z", "p"));
        String detail = DiagnosticVerdict.thermalDetail(stats, 0L);
        // With no CPU reading, the skin hotspot stands in as the CPU/SoC and RAM estimates, while
        // the GPU keeps its own raw reading.
        assertTrue(detail, detail.startsWith("CPU/SoC tahmini 49.0 C | kaynak hotspot tahmini | thermal_zone7:skin | GPU 47.0 C | kaynak thermal_zone2:gpu"));
        assertTrue(detail, detail.contains("RAM/DDR tahmini 49.0 C"));
        // With only a battery reading, CPU and GPU stay OS-Kilitli, so the battery is never used
        // as an estimate.
        activity.applyThermal(new ThermalSensorReader.Snapshot(none, none, none, none, battery, none, battery, 1, "z", "p"));
        detail = DiagnosticVerdict.thermalDetail(stats, 0L);
        assertTrue(detail, detail.startsWith("CPU/SoC OS-Kilitli | GPU OS-Kilitli | RAM/DDR OS-Kilitli/Yok | UFS/eMMC OS-Kilitli/Yok"));
    }

    @Test
    public void hardwareProfileShowsTheAnalysisAtStartAndEnd() throws Exception {
        open();
        synchronized (CLOCK) {
            // The hardware profile shows the analysis text while held at its start and again after
            // it ends, and the JSON records its profile name.
            tap("DONANIM / YAZILIM");
            assertTrue(screen().contains("Test basladi: Donanim/Yazilim"));
            assertTrue(screen().contains("DONANIM / YAZILIM ANALIZI"));
        }
        String screen = awaitFinish();
        assertTrue(screen.contains("DONANIM / YAZILIM ANALIZI"));
        assertTrue(finalJson().contains("\"visual_profile\":\"Donanim/Yazilim\""));
    }

    @Test
    public void reportsListsSavedRuns() throws Exception {
        open();
        // With nothing saved, the list prints a message; after one run, it shows the history
        // header and the profile name.
        tap("RAPORLAR");
        assertTrue(screen().contains("Kayitli rapor yok."));
        tap("5 DK HIZLI SERVIS");
        awaitFinish();
        tap("RAPORLAR");
        assertTrue(screen(), screen().contains("RAPOR GECMISI") && screen().contains("| Hizli servis | "));
    }

    @Test
    public void shareSendsTheNewestReportThroughTheProvider() throws Exception {
        open();
        // With no report, sharing only prints a message and starts nothing.
        tap("PAYLAS");
        assertTrue(screen().contains("Paylasilacak rapor yok."));
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap("5 DK HIZLI SERVIS");
        awaitFinish();
        tap("PAYLAS");
        // The chooser wraps a text/plain ACTION_SEND that grants read access. Its stream URI opens
        // through the content resolver, and the report's first line is the header.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getContentResolver().openInputStream(uri)));
        assertEquals("YSKBackup Diagnostic Report", reader.readLine());
        reader.close();
    }

    @Test
    public void speakerButtonTogglesTheTones() {
        open();
        // The speaker button swaps its label between start and stop.
        tap("HOPARLOR TESTI");
        assertTrue(screen().contains("[button] HOPARLOR DURDUR"));
        tap("HOPARLOR DURDUR");
        assertTrue(screen().contains("[button] HOPARLOR TESTI"));
    }
}
