/*
 * Checks DiagnosticVerdict's pure functions against hand-built DiagStats. These cover the overall
 * result, its reason text, the 0–100 service score, each component status, and the thermal status,
 * ceiling and detail line. Each test starts from passingRun, a finished run whose readings all
 * pass, and changes one field at a time, so each assertion shows which rule wins over which. The
 * long argument passed to most calls is the elapsed time in milliseconds. Elapsed time below the
 * planned length set by reset counts as an early stop.
 */
package com.brasavio.diagnostic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DiagnosticVerdictTest {
    /**
     * 300,000 ms, used both as the planned length and as the elapsed time of a complete run.
     */
    private static final long FIVE_MIN = 300_000L;

    /** A finished 5-minute run in which every component passes. */
    private static DiagStats passingRun() {
        DiagStats s = new DiagStats();
        // Starting at 1,000 ms with a FIVE_MIN plan means finishedAtMs below is exactly start plus
        // plan.
        s.reset(1_000L, FIVE_MIN, 2, new TestProfile("Hizli servis", 5, true, true, true), "YSK-1");
        // A stopped run; with running true, overallResult reports TEST CALISIYOR before any
        // failure is considered (see the running check further down).
        s.running = false;
        s.finishedAtMs = 1_000L + FIVE_MIN;
        // Each reading is set just high enough to clear its component's checks: nonzero CPU ops,
        // one RAM and storage pass, 60 fps over six samples, and a battery at 35 C.
        s.cpuOps = 1_000L;
        s.ramMegabytesVerified = 64L;
        s.ramPasses = 1L;
        s.storagePasses = 1L;
        s.writeMbps = 100.0;
        s.readMbps = 200.0;
        s.fps = 60f;
        s.fpsAvg = 60f;
        s.fpsSamples = 6L;
        s.batteryTempC = 35f;
        return s;
    }

    @Test
    public void verdictFollowsItsOrder() {
        DiagStats s = passingRun();
        // With nothing wrong, the result is PASS, the score is the full 100 and the reason is the
        // no-critical-error sentence.
        assertEquals("PASS", DiagnosticVerdict.overallResult(s, FIVE_MIN));
        assertEquals(100, DiagnosticVerdict.serviceScore(s, FIVE_MIN));
        assertEquals("Reball sonrasi yuk altinda kritik hata gorulmedi", DiagnosticVerdict.resultReason(s, FIVE_MIN));

        // One screen interruption turns the result into a warning and costs 10 points, 100 to 90.
        s.screenInterruptions = 1;
        assertEquals("WARNING - EKRAN KESILDI", DiagnosticVerdict.overallResult(s, FIVE_MIN));
        assertEquals(90, DiagnosticVerdict.serviceScore(s, FIVE_MIN));
        // An early stop comes before the interruption, and the two caps add up: min(100, 60) - 10.
        assertEquals("WARNING - TAMAMLANMADI", DiagnosticVerdict.overallResult(s, 60_000L));
        assertEquals("Test manuel/erken durduruldu", DiagnosticVerdict.resultReason(s, 60_000L));
        assertEquals(50, DiagnosticVerdict.serviceScore(s, 60_000L));

        // A single verify error outranks both warnings: the result is FAIL and the reason is
        // lastError prefixed with "Verify hatasi: ". The score is 0 even at the full elapsed time,
        // and the RAM status fails too.
        s.verifyErrors = 1;
        s.lastError = "RAM verify mismatch 0xAA";
        assertEquals("FAIL", DiagnosticVerdict.overallResult(s, 60_000L));
        assertEquals("Verify hatasi: RAM verify mismatch 0xAA", DiagnosticVerdict.resultReason(s, 60_000L));
        assertEquals(0, DiagnosticVerdict.serviceScore(s, FIVE_MIN));
        assertEquals("FAIL", DiagnosticVerdict.ramStatus(s));

        // Running is checked first, so a live run shows TEST CALISIYOR despite the verify error;
        // an untouched DiagStats gives HAZIR and a score of 0.
        s.running = true;
        assertEquals("TEST CALISIYOR", DiagnosticVerdict.overallResult(s, 60_000L));
        assertEquals("HAZIR", DiagnosticVerdict.overallResult(new DiagStats(), 0L));
        assertEquals(0, DiagnosticVerdict.serviceScore(new DiagStats(), 0L));
    }

    @Test
    public void thermalComesBeforeComponentWarnings() {
        DiagStats s = passingRun();
        // Zero CPU ops is only a component warning, so once thermalStatus reaches 3 the thermal
        // warning replaces it, and at 4 the result becomes FAIL with the critical-temperature
        // reason.
        s.cpuOps = 0L;
        assertEquals("WARNING - CPU VERI YOK", DiagnosticVerdict.overallResult(s, FIVE_MIN));
        s.thermalStatus = 3;
        assertEquals("WARNING - SICAKLIK", DiagnosticVerdict.overallResult(s, FIVE_MIN));
        assertEquals("Android thermal seviyesi yuksek", DiagnosticVerdict.resultReason(s, FIVE_MIN));
        s.thermalStatus = 4;
        assertEquals("FAIL", DiagnosticVerdict.overallResult(s, FIVE_MIN));
        assertEquals("Sicaklik kritik seviyede", DiagnosticVerdict.resultReason(s, FIVE_MIN));
    }

    @Test
    public void scoreWeighsComponentsAndDropsDisabledOnes() {
        DiagStats s = passingRun();
        s.cpuOps = 0L;
        // CPU WARNING: 20*60 + 80*100 over 100.
        assertEquals(92, DiagnosticVerdict.serviceScore(s, FIVE_MIN));
        s.cpuOps = 1L;
        // Disabling RAM shows KAPALI and takes its weight out of the divisor; 10 MB/s writing is
        // low enough to mark UFS weak.
        s.ramEnabled = false;
        s.writeMbps = 10.0;
        // RAM off, UFS weak: 20*100 + 25*60 + 20*100 + 10*100 over 75 = 86.67.
        assertEquals("KAPALI", DiagnosticVerdict.ramStatus(s));
        assertEquals("WARNING - UFS ZAYIF", DiagnosticVerdict.ufsStatus(s));
        // 86.67 becomes 87, so the score is rounded to nearest rather than truncated.
        assertEquals(87, DiagnosticVerdict.serviceScore(s, FIVE_MIN));
    }

    @Test
    public void componentThresholds() {
        DiagStats s = passingRun();
        // A 45% CPU drop warns with four performance samples but passes with three, so the drop
        // check needs more than three samples.
        s.cpuPerfSamples = 4L;
        s.cpuDropPct = 45.0;
        assertEquals("WARNING - CPU DROP", DiagnosticVerdict.cpuStatus(s));
        s.cpuPerfSamples = 3L;
        assertEquals("PASS", DiagnosticVerdict.cpuStatus(s));

        // An fsync average of 81 ms warns on latency; once fsync is back at 1 ms, a random-read
        // average of 21 ms warns separately.
        s.ufsFsyncAvgMs = 81.0;
        assertEquals("WARNING - UFS GECIKME", DiagnosticVerdict.ufsStatus(s));
        s.ufsFsyncAvgMs = 1.0;
        s.ufsRandomReadAvgMs = 21.0;
        assertEquals("WARNING - UFS RANDOM", DiagnosticVerdict.ufsStatus(s));

        // Against a 120 Hz display, the GPU checks are peeled off one by one: p99 of 50 fps, then
        // 8% jank, then the 60 fps average itself counts as a drop.
        s.displayRefreshHz = 120f;
        s.fpsP99 = 50f;
        assertEquals("WARNING - P99 FPS", DiagnosticVerdict.gpuStatus(s));
        s.fpsP99 = 60f;
        s.jankPct = 8f;
        assertEquals("WARNING - JANK", DiagnosticVerdict.gpuStatus(s));
        s.jankPct = 0f;
        assertEquals("WARNING - FPS DUSUS", DiagnosticVerdict.gpuStatus(s));
        // At 20 fps the average is too low; with five samples instead of six, the too-few-samples
        // warning wins even though fps is still 20.
        s.fps = 20f;
        assertEquals("WARNING - FPS DUSUK", DiagnosticVerdict.gpuStatus(s));
        s.fpsSamples = 5L;
        assertEquals("WARNING - FPS VERI AZ", DiagnosticVerdict.gpuStatus(s));
    }

    @Test
    public void thermalStatusBranches() {
        DiagStats s = passingRun();
        // With no battery reading and no CPU or GPU temperature, thermal status reports missing
        // data.
        s.batteryTempC = Float.NaN;
        assertEquals("WARNING - SICAKLIK VERI YOK", DiagnosticVerdict.thermalStatus(s, FIVE_MIN));
        // An estimated CPU temperature of 70 C yields an estimate-labelled pass; a measured
        // cpuTempC then overrides it, warning at 80 C and failing at 92 C.
        s.estimatedCpuTempC = 70f;
        assertEquals("PASS - CPU TAHMINI NORMAL", DiagnosticVerdict.thermalStatus(s, FIVE_MIN));
        s.cpuTempC = 80f;
        assertEquals("WARNING - CPU SICAK", DiagnosticVerdict.thermalStatus(s, FIVE_MIN));
        s.cpuTempC = 92f;
        assertEquals("FAIL - CPU KRITIK", DiagnosticVerdict.thermalStatus(s, FIVE_MIN));

        // Starting again from a passing run, an estimated GPU at 86 C warns and the reason names
        // the GPU estimate. A headroom of 1.0 takes precedence over that, and a 52 C battery
        // overrides both as FAIL.
        s = passingRun();
        s.estimatedGpuTempC = 86f;
        assertEquals("WARNING - GPU SICAK", DiagnosticVerdict.thermalStatus(s, FIVE_MIN));
        assertEquals("GPU tahmini sicaklik yuksek", DiagnosticVerdict.resultReason(s, FIVE_MIN));
        s.thermalHeadroom = 1.0f;
        assertEquals("WARNING - HEADROOM RISK", DiagnosticVerdict.thermalStatus(s, FIVE_MIN));
        s.batteryTempC = 52f;
        assertEquals("FAIL - BATARYA KRITIK", DiagnosticVerdict.thermalStatus(s, FIVE_MIN));
    }

    @Test
    public void batteryTrendChecksRunWithoutCpuOrGpuTemperature() {
        DiagStats s = passingRun();
        s.durationMs = 180_000L;
        s.batteryTempStartC = 36f;
        s.batteryTempC = 42f;
        // +6 C in 3 minutes is 2 C/min, above 1.6.
        assertEquals("WARNING - HIZLI ISINMA", DiagnosticVerdict.thermalStatus(s, 180_000L));
        assertEquals("Sicaklik normalden hizli yukseliyor", DiagnosticVerdict.resultReason(s, 180_000L));
        // At 119,999 ms the same 6 C rise would still be over 1.6 C/min, yet the result is normal,
        // so the rate check does not fire that early.
        assertEquals("PASS - NORMAL", DiagnosticVerdict.thermalStatus(s, 119_999L));
        // A rise of 3.1 C over the run is below the rate limit, yet ending at 44.1 C still warns
        // as risky; at 43 C, a 43.6 C average warns on its own.
        s.batteryTempStartC = 41f;
        s.batteryTempC = 44.1f;
        assertEquals("WARNING - SICAKLIK RISKLI", DiagnosticVerdict.thermalStatus(s, FIVE_MIN));
        s.batteryTempC = 43f;
        s.batteryTempAvgC = 43.6f;
        assertEquals("WARNING - SICAKLIK ORT YUKSEK", DiagnosticVerdict.thermalStatus(s, FIVE_MIN));
        // Once an estimated CPU temperature exists, it decides the status and the battery trend
        // warnings no longer show.
        s.estimatedCpuTempC = 60f;
        assertEquals("PASS - CPU TAHMINI NORMAL", DiagnosticVerdict.thermalStatus(s, FIVE_MIN));
    }

    @Test
    public void expectedThermalCeilingGrowsWithTimeAndPlannedLength() {
        DiagStats s = new DiagStats();
        // The ceiling rises with both inputs: a 30-minute plan at 10 minutes allows 44 C, a
        // 14.9-minute plan at 1 minute allows 42 C, and a 45-minute plan at 60 minutes allows 49
        // C.
        s.durationMs = 30 * 60_000L;
        assertEquals(44.0f, DiagnosticVerdict.expectedThermalMaxC(s, 10 * 60_000L), 0.001f);
        s.durationMs = (long) (14.9 * 60_000L);
        assertEquals(42.0f, DiagnosticVerdict.expectedThermalMaxC(s, 60_000L), 0.001f);
        s.durationMs = 45 * 60_000L;
        assertEquals(49.0f, DiagnosticVerdict.expectedThermalMaxC(s, 60 * 60_000L), 0.001f);
    }

    @Test
    public void thermalDetailNamesRawEstimatedAndLockedSources() {
        DiagStats s = passingRun();
        s.batteryTempC = Float.NaN;
        // 51.25 prints as 51.3, one decimal. Every part with no reading, including the NaN battery
        // and the unset headroom, prints OS-Kilitli, and the line ends with the thermal status.
        s.estimatedCpuTempC = 51.25f;
        s.estimatedCpuTempSource = "hotspot tahmini | thermal_zone1:skin";
        s.gpuTempC = 48f;
        s.gpuTempSource = "thermal_zone2:gpu";
        assertEquals("CPU/SoC tahmini 51.3 C | kaynak hotspot tahmini | thermal_zone1:skin | GPU 48.0 C | kaynak thermal_zone2:gpu"
                        + " | RAM/DDR OS-Kilitli/Yok | UFS/eMMC OS-Kilitli/Yok | Headroom OS-Kilitli | Batarya OS-Kilitli"
                        + " | durum PASS - CPU TAHMINI NORMAL",
                DiagnosticVerdict.thermalDetail(s, FIVE_MIN));
    }
}
