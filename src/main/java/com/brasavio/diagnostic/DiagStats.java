/*
 * Accumulates the live and summary statistics of one diagnostic stress run: CPU throughput,
 * temperatures from several sources, storage speeds and latencies, frame timing, FPS, and
 * per-stage jank evidence. Call reset at the start of each run to clear every accumulator and copy
 * the profile's switches; the record methods then fold each new sample into running current, min,
 * avg and max values. Fields are volatile so other threads can read the latest value, and the
 * record methods are synchronized so each multi-field update happens as one unit. recordFpsSample,
 * recordTemperatureSample and recordCpuTemperatureSample take no argument: they fold in the value
 * already held in fps, batteryTempC or cpuTempC, so that field must be written first.
 */
package com.brasavio.diagnostic;

import java.util.Arrays;
import java.util.Locale;

final class DiagStats {
    /**
     * Size of the frame-time ring buffer, so percentiles cover at most the last 4096 frames.
     */
    private static final int FRAME_SAMPLE_CAP = 4096;

    volatile boolean running;
    volatile long startedAtMs;
    volatile long finishedAtMs;
    volatile long durationMs;
    volatile String testId = "";
    volatile String profileName = "";
    volatile int visualProfile = TestProfile.VISUAL_STANDARD;
    volatile boolean cpuEnabled = true;
    volatile boolean ramEnabled = true;
    volatile boolean storageEnabled = true;

    volatile long cpuOps;
    volatile int cpuWorkers;
    /**
     * cpuOps at the previous throughput sample; paired with lastCpuPerfSampleMs to measure the ops
     * delta per interval.
     */
    private long lastCpuOpsSample;
    volatile double cpuOpsPerSec;
    volatile double cpuOpsPerSecMin;
    volatile double cpuOpsPerSecAvg;
    volatile double cpuOpsPerSecMax;
    volatile double cpuDropPct;
    volatile long cpuPerfSamples;
    /**
     * NaN means no reading; the start, min, avg and max values stay NaN until the first non-NaN
     * sample is recorded.
     */
    volatile float cpuTempC = Float.NaN;
    volatile float cpuTempStartC = Float.NaN;
    volatile float cpuTempMinC = Float.NaN;
    volatile float cpuTempAvgC = Float.NaN;
    volatile float cpuTempMaxC = Float.NaN;
    volatile long cpuTempSamples;
    volatile String cpuTempSource = "N/A";
    volatile float estimatedCpuTempC = Float.NaN;
    volatile String estimatedCpuTempSource = "N/A";
    volatile float gpuTempC = Float.NaN;
    volatile String gpuTempSource = "N/A";
    volatile float estimatedGpuTempC = Float.NaN;
    volatile String estimatedGpuTempSource = "N/A";
    volatile float memoryTempC = Float.NaN;
    volatile String memoryTempSource = "N/A";
    volatile float estimatedMemoryTempC = Float.NaN;
    volatile String estimatedMemoryTempSource = "N/A";
    volatile float storageTempC = Float.NaN;
    volatile String storageTempSource = "N/A";
    volatile float estimatedStorageTempC = Float.NaN;
    volatile String estimatedStorageTempSource = "N/A";
    volatile float deviceTempC = Float.NaN;
    volatile String deviceTempSource = "N/A";
    volatile float thermalHotspotC = Float.NaN;
    volatile String thermalHotspotSource = "N/A";
    volatile int thermalZoneCount;
    volatile String thermalZoneSummary = "N/A";
    volatile String thermalProbeSummary = "N/A";
    volatile long ramPasses;
    volatile long ramMegabytesVerified;
    volatile String ramPatternName = "N/A";
    volatile long ramPatternCycles;
    volatile long storagePasses;
    volatile double writeMbps;
    volatile double readMbps;
    volatile double writeMinMbps;
    volatile double writeAvgMbps;
    volatile double writeMaxMbps;
    volatile double readMinMbps;
    volatile double readAvgMbps;
    volatile double readMaxMbps;
    volatile double ufsFsyncAvgMs;
    volatile double ufsFsyncMaxMs;
    volatile double ufsRandomWriteAvgMs;
    volatile double ufsRandomWriteMaxMs;
    volatile double ufsRandomReadAvgMs;
    volatile double ufsRandomReadMaxMs;
    volatile long ufsMetricSamples;
    volatile long writeSamples;
    volatile long readSamples;
    volatile long fsyncSamples;
    volatile long randomWriteSamples;
    volatile long randomReadSamples;
    volatile int verifyErrors;
    volatile int crashes;

    volatile float batteryTempC = Float.NaN;
    volatile float batteryTempStartC = Float.NaN;
    volatile float batteryTempMinC = Float.NaN;
    volatile float batteryTempAvgC = Float.NaN;
    volatile float batteryTempMaxC = Float.NaN;
    volatile long batteryTempSamples;
    /**
     * -1 means no value has been recorded yet.
     */
    volatile int batteryHealth = -1;
    volatile int thermalStatus = -1;
    volatile float thermalHeadroom = Float.NaN;
    volatile float thermalHeadroomMax = Float.NaN;
    volatile long thermalHeadroomSamples;
    volatile String thermalHeadroomSource = "N/A";
    volatile int screenInterruptions;

    volatile float fps;
    /**
     * fpsMin starts as NaN rather than 0 so the first positive sample always becomes the minimum.
     */
    volatile float fpsMin = Float.NaN;
    volatile float fpsAvg;
    volatile float fpsMax;
    volatile float fpsP90;
    volatile float fpsP99;
    volatile long fpsSamples;
    volatile float frameMs;
    volatile float frameMsMax;
    volatile long frameSamples;
    volatile float jankPct;
    volatile long jankFrames;
    /**
     * Next slot to write in frameMsSamples.
     */
    private int frameWriteIndex;
    /**
     * Number of valid slots in frameMsSamples, which grows up to FRAME_SAMPLE_CAP and then stays
     * there.
     */
    private int frameWindowCount;
    private final float[] frameMsSamples = new float[FRAME_SAMPLE_CAP];
    private long lastCpuPerfSampleMs;
    /**
     * Totals for the stage that is currently receiving frames; they are folded into the
     * worst-stage fields when the stage changes.
     */
    private String activeStageName = "";
    private long activeStageFrames;
    private long activeStageJankFrames;
    private double activeStageFrameMsTotal;
    private String worstStageName = "N/A";
    private float worstStageAvgFrameMs;
    private float worstStageJankPct;
    volatile float maxRefreshHz;
    volatile float displayRefreshHz;
    volatile String supportedRefreshRates = "N/A";
    volatile String visualStage = "Hazir";
    volatile String stageEvidence = "N/A";
    volatile String phase = "Hazir";
    volatile String lastError = "";

    /**
     * Starts a new run; profile must be non-null. The frame buffer contents are not zeroed, but
     * setting frameWindowCount to 0 means old values are never read, because percentiles copy only
     * the first frameWindowCount slots and those are overwritten from index 0 before they are
     * counted.
     */
    void reset(long startedAt, long testDurationMs, int workerCount, TestProfile profile, String currentTestId) {
        running = true;
        startedAtMs = startedAt;
        finishedAtMs = 0L;
        durationMs = testDurationMs;
        testId = currentTestId;
        profileName = profile.name;
        visualProfile = profile.visualMode;
        cpuEnabled = profile.cpu;
        ramEnabled = profile.ram;
        storageEnabled = profile.storage;

        cpuOps = 0L;
        cpuWorkers = workerCount;
        cpuOpsPerSec = 0.0;
        cpuOpsPerSecMin = 0.0;
        cpuOpsPerSecAvg = 0.0;
        cpuOpsPerSecMax = 0.0;
        cpuDropPct = 0.0;
        cpuPerfSamples = 0L;
        lastCpuOpsSample = 0L;
        lastCpuPerfSampleMs = 0L;
        ramPasses = 0L;
        ramMegabytesVerified = 0L;
        storagePasses = 0L;
        cpuTempC = Float.NaN;
        cpuTempStartC = Float.NaN;
        cpuTempMinC = Float.NaN;
        cpuTempAvgC = Float.NaN;
        cpuTempMaxC = Float.NaN;
        cpuTempSamples = 0L;
        cpuTempSource = "N/A";
        estimatedCpuTempC = Float.NaN;
        estimatedCpuTempSource = "N/A";
        gpuTempC = Float.NaN;
        gpuTempSource = "N/A";
        estimatedGpuTempC = Float.NaN;
        estimatedGpuTempSource = "N/A";
        memoryTempC = Float.NaN;
        memoryTempSource = "N/A";
        estimatedMemoryTempC = Float.NaN;
        estimatedMemoryTempSource = "N/A";
        storageTempC = Float.NaN;
        storageTempSource = "N/A";
        estimatedStorageTempC = Float.NaN;
        estimatedStorageTempSource = "N/A";
        deviceTempC = Float.NaN;
        deviceTempSource = "N/A";
        thermalHotspotC = Float.NaN;
        thermalHotspotSource = "N/A";
        thermalZoneCount = 0;
        thermalZoneSummary = "N/A";
        thermalProbeSummary = "N/A";
        writeMbps = 0.0;
        readMbps = 0.0;
        writeMinMbps = 0.0;
        writeAvgMbps = 0.0;
        writeMaxMbps = 0.0;
        readMinMbps = 0.0;
        readAvgMbps = 0.0;
        readMaxMbps = 0.0;
        ufsFsyncAvgMs = 0.0;
        ufsFsyncMaxMs = 0.0;
        ufsRandomWriteAvgMs = 0.0;
        ufsRandomWriteMaxMs = 0.0;
        ufsRandomReadAvgMs = 0.0;
        ufsRandomReadMaxMs = 0.0;
        ufsMetricSamples = 0L;
        writeSamples = 0L;
        readSamples = 0L;
        fsyncSamples = 0L;
        randomWriteSamples = 0L;
        randomReadSamples = 0L;
        verifyErrors = 0;
        crashes = 0;

        fps = 0.0f;
        fpsMin = Float.NaN;
        fpsAvg = 0.0f;
        fpsMax = 0.0f;
        fpsP90 = 0.0f;
        fpsP99 = 0.0f;
        fpsSamples = 0L;
        frameMs = 0.0f;
        frameMsMax = 0.0f;
        frameSamples = 0L;
        jankPct = 0.0f;
        jankFrames = 0L;
        frameWriteIndex = 0;
        frameWindowCount = 0;
        activeStageName = "";
        activeStageFrames = 0L;
        activeStageJankFrames = 0L;
        activeStageFrameMsTotal = 0.0;
        worstStageName = "N/A";
        worstStageAvgFrameMs = 0.0f;
        worstStageJankPct = 0.0f;
        stageEvidence = "N/A";
        batteryTempC = Float.NaN;
        batteryTempStartC = Float.NaN;
        batteryTempMinC = Float.NaN;
        batteryTempAvgC = Float.NaN;
        batteryTempMaxC = Float.NaN;
        batteryTempSamples = 0L;
        batteryHealth = -1;
        thermalStatus = -1;
        thermalHeadroom = Float.NaN;
        thermalHeadroomMax = Float.NaN;
        thermalHeadroomSamples = 0L;
        thermalHeadroomSource = "N/A";
        screenInterruptions = 0;
        visualStage = "Pixel/3D Stress";
        phase = "Test basladi";
        lastError = "";
        // The RAM pattern label depends on whether the profile enables RAM testing.
        ramPatternName = profile.ram ? "Hazirlaniyor" : "Kapali";
        ramPatternCycles = 0L;
    }

    /**
     * Positive fps values only; zero or negative readings leave min, max, avg and the sample count
     * untouched.
     */
    synchronized void recordFpsSample() {
        if (fps <= 0.0f) return;
        if (Float.isNaN(fpsMin) || fps < fpsMin) fpsMin = fps;
        if (fps > fpsMax) fpsMax = fps;
        // Running mean without storing samples. Example: avg 50 over 2 samples, new fps 60, gives
        // (100 + 60) / 3 = 53.3.
        fpsAvg = ((fpsAvg * fpsSamples) + fps) / (fpsSamples + 1);
        fpsSamples++;
        // The percentiles come from the frame-time ring buffer, not from the fps values. They are
        // refreshed only here, so fpsP90 and fpsP99 change when an FPS sample arrives, not on
        // every frame.
        updateFramePercentiles();
    }

    synchronized void addCpuOps(long delta) {
        // Non-positive deltas are ignored, so the counter never decreases.
        if (delta > 0L) cpuOps += delta;
    }

    /**
     * The NaN check is needed because NaN fails the <= 0 test and would otherwise pass through.
     */
    synchronized void recordFrameTiming(float renderFrameMs, float targetFrameMs, String stageName) {
        if (renderFrameMs <= 0.0f || Float.isNaN(renderFrameMs) || Float.isInfinite(renderFrameMs)) return;
        frameMs = renderFrameMs;
        frameMsMax = Math.max(frameMsMax, renderFrameMs);
        // A frame counts as jank when it takes more than 1.5x the target frame time.
        boolean jank = targetFrameMs > 0.0f && renderFrameMs > (targetFrameMs * 1.5f);
        if (jank) {
            jankFrames++;
        }
        frameSamples++;
        // jankPct is cumulative over the whole run, not over the ring buffer window; frameSamples
        // was just incremented, so the divisor is at least 1 here.
        jankPct = (frameSamples == 0L) ? 0.0f : (jankFrames * 100.0f) / frameSamples;
        // Ring buffer of the most recent frame times, used for percentiles.
        frameMsSamples[frameWriteIndex] = renderFrameMs;
        // Wraps from 4095 back to 0, so once the buffer is full each new frame overwrites the
        // oldest one.
        frameWriteIndex = (frameWriteIndex + 1) % FRAME_SAMPLE_CAP;
        if (frameWindowCount < FRAME_SAMPLE_CAP) {
            frameWindowCount++;
        }
        // The stage is tracked on every accepted frame, so stage evidence stays current with the
        // render loop.
        recordStageFrame(stageName, renderFrameMs, jank);
    }

    /**
     * The first accepted call only records a baseline. Later calls need at least 900 ms elapsed
     * and a positive ops delta; otherwise they return without moving the baseline, so the next
     * call measures over a longer interval.
     */
    synchronized void recordCpuPerfSample(long now) {
        // With CPU disabled, or before any ops are counted, no baseline is taken, so measuring
        // starts once work has begun.
        if (!cpuEnabled || cpuOps <= 0L) return;
        if (lastCpuPerfSampleMs == 0L) {
            lastCpuPerfSampleMs = now;
            lastCpuOpsSample = cpuOps;
            return;
        }
        long elapsedMs = now - lastCpuPerfSampleMs;
        if (elapsedMs < 900L) return;
        long deltaOps = cpuOps - lastCpuOpsSample;
        if (deltaOps <= 0L) return;

        // Example: 45,000 ops over 1,500 ms gives 45,000 * 1000 / 1500 = 30,000 ops/s.
        double currentOpsPerSec = (deltaOps * 1000.0) / elapsedMs;
        cpuOpsPerSec = currentOpsPerSec;
        // The minimum is seeded from the first sample because its initial 0 would otherwise always
        // win.
        cpuOpsPerSecMin = cpuPerfSamples == 0L ? currentOpsPerSec : Math.min(cpuOpsPerSecMin, currentOpsPerSec);
        cpuOpsPerSecMax = Math.max(cpuOpsPerSecMax, currentOpsPerSec);
        cpuOpsPerSecAvg = ((cpuOpsPerSecAvg * cpuPerfSamples) + currentOpsPerSec) / (cpuPerfSamples + 1);
        if (cpuOpsPerSecMax > 0.0) {
            // The drop is measured against the best rate seen so far. Example: max 40,000, current
            // 30,000 gives 25%.
            cpuDropPct = Math.max(0.0, ((cpuOpsPerSecMax - currentOpsPerSec) * 100.0) / cpuOpsPerSecMax);
        }
        cpuPerfSamples++;
        lastCpuPerfSampleMs = now;
        lastCpuOpsSample = cpuOps;
    }

    /**
     * An invalid or negative reading clears only the current value and its source; the max and
     * sample count from earlier valid readings are kept.
     */
    synchronized void recordThermalHeadroom(float headroom) {
        if (Float.isNaN(headroom) || Float.isInfinite(headroom) || headroom < 0.0f) {
            thermalHeadroom = Float.NaN;
            thermalHeadroomSource = "N/A";
            return;
        }
        thermalHeadroom = headroom;
        thermalHeadroomSource = "PowerManager";
        // The first valid reading seeds the maximum; after that only a higher reading replaces it.
        thermalHeadroomMax = thermalHeadroomSamples == 0L || Float.isNaN(thermalHeadroomMax)
                ? headroom
                : Math.max(thermalHeadroomMax, headroom);
        thermalHeadroomSamples++;
    }

    /**
     * Skips when no battery reading is held. The start value is captured once, at the first valid
     * sample of the run.
     */
    synchronized void recordTemperatureSample() {
        if (Float.isNaN(batteryTempC)) return;
        if (Float.isNaN(batteryTempStartC)) batteryTempStartC = batteryTempC;
        if (Float.isNaN(batteryTempMinC) || batteryTempC < batteryTempMinC) batteryTempMinC = batteryTempC;
        if (Float.isNaN(batteryTempMaxC) || batteryTempC > batteryTempMaxC) batteryTempMaxC = batteryTempC;
        batteryTempAvgC = (batteryTempSamples == 0L)
                ? batteryTempC
                : ((batteryTempAvgC * batteryTempSamples) + batteryTempC) / (batteryTempSamples + 1L);
        batteryTempSamples++;
    }

    /**
     * Same scheme as the battery sample, applied to cpuTempC and its own counters.
     */
    synchronized void recordCpuTemperatureSample() {
        if (Float.isNaN(cpuTempC)) return;
        if (Float.isNaN(cpuTempStartC)) cpuTempStartC = cpuTempC;
        if (Float.isNaN(cpuTempMinC) || cpuTempC < cpuTempMinC) cpuTempMinC = cpuTempC;
        if (Float.isNaN(cpuTempMaxC) || cpuTempC > cpuTempMaxC) cpuTempMaxC = cpuTempC;
        cpuTempAvgC = (cpuTempSamples == 0L)
                ? cpuTempC
                : ((cpuTempAvgC * cpuTempSamples) + cpuTempC) / (cpuTempSamples + 1L);
        cpuTempSamples++;
    }

    /**
     * Each metric is folded in on its own; a non-positive value means it was not measured this
     * pass and is skipped without touching its count. ufsMetricSamples counts every call whatever
     * was measured.
     */
    synchronized void recordStorageMetrics(double writeSpeedMbps, double readSpeedMbps, double fsyncLatencyMs,
                                           double randomWriteMs, double randomReadMs) {
        if (writeSpeedMbps > 0.0) {
            // The minimum is seeded by the first positive sample, since the reset value of 0 would
            // otherwise always stay the minimum.
            writeMinMbps = writeSamples == 0L ? writeSpeedMbps : Math.min(writeMinMbps, writeSpeedMbps);
            writeMaxMbps = Math.max(writeMaxMbps, writeSpeedMbps);
            writeAvgMbps = ((writeAvgMbps * writeSamples) + writeSpeedMbps) / (writeSamples + 1L);
            writeSamples++;
        }
        if (readSpeedMbps > 0.0) {
            readMinMbps = readSamples == 0L ? readSpeedMbps : Math.min(readMinMbps, readSpeedMbps);
            readMaxMbps = Math.max(readMaxMbps, readSpeedMbps);
            readAvgMbps = ((readAvgMbps * readSamples) + readSpeedMbps) / (readSamples + 1L);
            readSamples++;
        }
        if (fsyncLatencyMs > 0.0) {
            ufsFsyncMaxMs = Math.max(ufsFsyncMaxMs, fsyncLatencyMs);
            ufsFsyncAvgMs = ((ufsFsyncAvgMs * fsyncSamples) + fsyncLatencyMs) / (fsyncSamples + 1L);
            fsyncSamples++;
        }
        if (randomWriteMs > 0.0) {
            ufsRandomWriteMaxMs = Math.max(ufsRandomWriteMaxMs, randomWriteMs);
            ufsRandomWriteAvgMs = ((ufsRandomWriteAvgMs * randomWriteSamples) + randomWriteMs) / (randomWriteSamples + 1L);
            randomWriteSamples++;
        }
        if (randomReadMs > 0.0) {
            ufsRandomReadMaxMs = Math.max(ufsRandomReadMaxMs, randomReadMs);
            ufsRandomReadAvgMs = ((ufsRandomReadAvgMs * randomReadSamples) + randomReadMs) / (randomReadSamples + 1L);
            randomReadSamples++;
        }
        ufsMetricSamples++;
    }

    private void recordStageFrame(String stageName, float renderFrameMs, boolean jank) {
        // A null or empty stage name is grouped under "N/A".
        String safe = stageName == null || stageName.length() == 0 ? "N/A" : stageName;
        // After reset activeStageName is "", which never matches safe, so the first frame always
        // opens a stage.
        if (!safe.equals(activeStageName)) {
            finishActiveStage();
            activeStageName = safe;
        }
        activeStageFrames++;
        activeStageFrameMsTotal += renderFrameMs;
        if (jank) activeStageJankFrames++;
        // Evidence is rebuilt on every frame so it shows the live stage's current numbers.
        updateStageEvidence(false);
    }

    private void finishActiveStage() {
        // Only a stage that received frames is scored; the counters are cleared in every case so
        // the next stage starts from zero.
        if (activeStageFrames > 0L) {
            updateStageEvidence(true);
        }
        activeStageFrames = 0L;
        activeStageJankFrames = 0L;
        activeStageFrameMsTotal = 0.0;
    }

    /**
     * Only a finished stage can become the worst stage. Higher jank % wins, and a tie goes to the
     * higher average frame time. Example: A at 5% and 18 ms, then B at 5% and 20 ms, makes B the
     * worst stage.
     */
    private void updateStageEvidence(boolean finishedStage) {
        if (activeStageFrames <= 0L) return;
        float avgFrame = (float) (activeStageFrameMsTotal / activeStageFrames);
        float jank = (activeStageJankFrames * 100.0f) / activeStageFrames;
        if (finishedStage) {
            // While worstStageName is still "N/A", the first finished stage is always taken.
            if (worstStageName.equals("N/A") || jank > worstStageJankPct
                    || (jank == worstStageJankPct && avgFrame > worstStageAvgFrameMs)) {
                worstStageName = activeStageName;
                worstStageAvgFrameMs = avgFrame;
                worstStageJankPct = jank;
            }
        }
        // Shows the live stage's stats followed by the worst finished stage, with one decimal
        // place each.
        stageEvidence = "Aktif " + activeStageName + " avg " + format(avgFrame)
                + " ms jank " + format(jank) + "% | En riskli "
                + worstStageName + " avg " + format(worstStageAvgFrameMs)
                + " ms jank " + format(worstStageJankPct) + "%";
    }

    private void updateFramePercentiles() {
        // With no frames yet the previous percentile values are left as they are.
        if (frameWindowCount <= 0) return;
        // Sorting a copy keeps the ring buffer in write order, which the write index relies on.
        float[] copy = new float[frameWindowCount];
        System.arraycopy(frameMsSamples, 0, copy, 0, frameWindowCount);
        Arrays.sort(copy);
        float p90 = percentile(copy, 0.90);
        float p99 = percentile(copy, 0.99);
        // A high frame-time percentile becomes a low-FPS figure. Example: p90 frame time of 20 ms
        // gives 1000 / 20 = 50 fps.
        fpsP90 = p90 > 0.0f ? 1000.0f / p90 : 0.0f;
        fpsP99 = p99 > 0.0f ? 1000.0f / p99 : 0.0f;
    }

    private static float percentile(float[] sorted, double fraction) {
        // Nearest-rank index ceil(n * fraction) - 1, clamped to the array. Example: n = 10 gives
        // index 8 at 0.90 and index 9 at 0.99; n = 1 gives index 0.
        int index = Math.min(sorted.length - 1, Math.max(0, (int) Math.ceil(sorted.length * fraction) - 1));
        return sorted[index];
    }

    private static String format(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) return "N/A";
        // Locale.US keeps the decimal separator a point regardless of the device locale.
        return String.format(Locale.US, "%.1f", value);
    }
}
