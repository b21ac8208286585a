package com.brasavio.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DiagStatsTest {
    private static DiagStats started() {
        DiagStats s = new DiagStats();
        s.reset(1_000L, 300_000L, 2, new TestProfile("Hizli servis", 5, true, true, true), "YSK-1");
        return s;
    }

    @Test
    public void fpsSamplesKeepMinMaxAndRunningMean() {
        DiagStats s = started();
        s.fps = 0f;
        s.recordFpsSample();
        assertEquals(0L, s.fpsSamples);
        for (float fps : new float[]{60f, 60f, 60f, 40f}) {
            s.fps = fps;
            s.recordFpsSample();
        }
        assertEquals(55f, s.fpsAvg, 0.001f);
        assertEquals(40f, s.fpsMin, 0.001f);
        assertEquals(60f, s.fpsMax, 0.001f);
    }

    @Test
    public void framePercentilesJankAndWorstStage() {
        DiagStats s = started();
        // Frames of 1..100 ms: nearest-rank p90 is 90 ms, p99 is 99 ms.
        for (int ms = 1; ms <= 100; ms++) s.recordFrameTiming(ms, 20f, "A");
        s.recordFrameTiming(Float.NaN, 20f, "A");
        assertEquals(100L, s.frameSamples);
        assertEquals(70L, s.jankFrames);
        s.fps = 30f;
        s.recordFpsSample();
        assertEquals(1000f / 90f, s.fpsP90, 0.001f);
        assertEquals(1000f / 99f, s.fpsP99, 0.001f);

        s.recordFrameTiming(10f, 20f, "B");
        assertTrue(s.stageEvidence, s.stageEvidence.startsWith("Aktif B avg 10.0 ms jank 0.0% | En riskli A avg 50.5 ms jank 70.0%"));
    }

    @Test
    public void cpuRateNeedsABaselineAndNineHundredMilliseconds() {
        DiagStats s = started();
        s.recordCpuPerfSample(10_000L);
        s.addCpuOps(1_000_000L);
        s.recordCpuPerfSample(10_000L);
        assertEquals(0L, s.cpuPerfSamples);
        s.addCpuOps(4_500_000L);
        s.recordCpuPerfSample(10_800L);
        assertEquals(0L, s.cpuPerfSamples);
        s.recordCpuPerfSample(10_900L);
        assertEquals(5_000_000.0, s.cpuOpsPerSec, 0.001);
        s.addCpuOps(-5L);
        s.addCpuOps(4_000_000L);
        s.recordCpuPerfSample(11_900L);
        assertEquals(4_000_000.0, s.cpuOpsPerSecMin, 0.001);
        assertEquals(4_500_000.0, s.cpuOpsPerSecAvg, 0.001);
        assertEquals(20.0, s.cpuDropPct, 0.001);
    }

    @Test
    public void temperatureAndHeadroomAggregates() {
        DiagStats s = started();
        s.recordTemperatureSample();
        assertEquals(0L, s.batteryTempSamples);
        for (float t : new float[]{36f, 34f, 41f}) {
            s.batteryTempC = t;
            s.recordTemperatureSample();
        }
        assertEquals(36f, s.batteryTempStartC, 0.001f);
        assertEquals(34f, s.batteryTempMinC, 0.001f);
        assertEquals(41f, s.batteryTempMaxC, 0.001f);
        assertEquals(37f, s.batteryTempAvgC, 0.001f);

        s.recordThermalHeadroom(0.4f);
        s.recordThermalHeadroom(-1f);
        assertTrue(Float.isNaN(s.thermalHeadroom));
        assertEquals("N/A", s.thermalHeadroomSource);
        assertEquals(0.4f, s.thermalHeadroomMax, 0.001f);
        assertEquals(1L, s.thermalHeadroomSamples);
    }

    @Test
    public void storageMetricsSkipUnmeasuredValues() {
        DiagStats s = started();
        s.recordStorageMetrics(100.0, 0.0, 2.0, 1.0, 0.5);
        s.recordStorageMetrics(50.0, 200.0, 0.0, 3.0, 0.5);
        assertEquals(50.0, s.writeMinMbps, 0.001);
        assertEquals(75.0, s.writeAvgMbps, 0.001);
        assertEquals(200.0, s.readMaxMbps, 0.001);
        assertEquals(200.0, s.readMinMbps, 0.001);
        assertEquals(200.0, s.readAvgMbps, 0.001);
        assertEquals(2.0, s.ufsFsyncMaxMs, 0.001);
        assertEquals(2.0, s.ufsRandomWriteAvgMs, 0.001);
    }

    @Test
    public void resetStartsAFreshRun() {
        DiagStats s = started();
        s.fps = 60f;
        s.recordFpsSample();
        s.batteryTempC = 40f;
        s.screenInterruptions = 2;
        s.reset(5_000L, 900_000L, 4, new TestProfile("Standart detayli", 15, true, false, true), "YSK-2");
        assertTrue(s.running);
        assertTrue(Float.isNaN(s.fpsMin) && Float.isNaN(s.batteryTempC));
        assertEquals(0, s.screenInterruptions);
        assertEquals("Kapali", s.ramPatternName);
        assertEquals(TestProfile.VISUAL_STANDARD, s.visualProfile);
    }
}
