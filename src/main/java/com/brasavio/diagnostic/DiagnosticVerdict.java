/*
 * Turns a DiagStats snapshot into verdict strings, a weighted 0-100 score and a text summary. Each
 * subsystem status starts with "KAPALI", "PASS", "WARNING" or "FAIL", and the scoring and verdict
 * methods branch on those prefixes with startsWith, so the prefixes must stay stable.
 * overallResult and resultReason walk the same checks in the same order, so the first hit supplies
 * both the verdict and its reason. Nothing is stored, and callers pass elapsedMs, except for the
 * one-argument thermalStatus, which derives it.
 */
package com.brasavio.diagnostic;

import android.os.PowerManager;

import java.util.Locale;

final class DiagnosticVerdict {
    private DiagnosticVerdict() {
    }

    /**
     * The first matching check wins, in this order: running or unstarted (start time 0), crash or
     * verify errors, a run shorter than its duration, screen interruptions, thermal, CPU, RAM, GPU
     * and UFS. CPU, RAM and UFS warnings return the subsystem's own status string as the verdict.
     */
    static String overallResult(DiagStats stats, long elapsedMs) {
        if (stats.running) return "TEST CALISIYOR";
        if (stats.startedAtMs == 0L) return "HAZIR";
        if (stats.crashes > 0 || stats.verifyErrors > 0) return "FAIL";
        if (elapsedMs < stats.durationMs) return "WARNING - TAMAMLANMADI";
        if (stats.screenInterruptions > 0) return "WARNING - EKRAN KESILDI";
        if (thermalStatus(stats, elapsedMs).startsWith("FAIL")) return "FAIL";
        if (thermalStatus(stats, elapsedMs).startsWith("WARNING")) return "WARNING - SICAKLIK";
        if (cpuStatus(stats).startsWith("WARNING")) return cpuStatus(stats);
        if (ramStatus(stats).startsWith("WARNING")) return ramStatus(stats);
        if (gpuStatus(stats).startsWith("WARNING")) return "WARNING - GPU/FPS DUSUK";
        if (ufsStatus(stats).startsWith("WARNING")) return ufsStatus(stats);
        return "PASS";
    }

    /**
     * Keep this in step with overallResult so the reason matches the verdict. Crashes and verify
     * errors, merged there, get separate reasons here, and the verify reason appends lastError.
     */
    static String resultReason(DiagStats stats, long elapsedMs) {
        if (stats.running) return "Test devam ediyor";
        if (stats.startedAtMs == 0L) return "Test baslatilmadi";
        if (stats.crashes > 0) return "Crash kaydi var";
        if (stats.verifyErrors > 0) return "Verify hatasi: " + stats.lastError;
        if (elapsedMs < stats.durationMs) return "Test manuel/erken durduruldu";
        if (stats.screenInterruptions > 0) return "Test sirasinda ekran/arka plan kesintisi oldu";
        if (thermalStatus(stats, elapsedMs).startsWith("FAIL")) return "Sicaklik kritik seviyede";
        if (thermalStatus(stats, elapsedMs).startsWith("WARNING")) return thermalReason(stats, elapsedMs);
        if (cpuStatus(stats).startsWith("WARNING")) return "CPU performansi test icinde dustu";
        if (ramStatus(stats).startsWith("WARNING")) return "RAM verify verisi eksik";
        if (gpuStatus(stats).startsWith("WARNING")) return "FPS ortalamasi hedefin altinda";
        if (ufsStatus(stats).startsWith("WARNING")) return "UFS performans/gecikme esigi zayif";
        return "Reball sonrasi yuk altinda kritik hata gorulmedi";
    }

    /**
     * PASS earns 100 points per weight unit, WARNING 60 and FAIL 0. Disabled subsystems drop out
     * of both the sum and the weight, which keeps the result on a 0-100 scale. Example with all
     * enabled and only GPU warning: 2000+2500+2500+1200+1000 = 9200 over a weight of 100 gives 92.
     */
    static int serviceScore(DiagStats stats, long elapsedMs) {
        if (stats.startedAtMs == 0L) return 0;
        if (stats.crashes > 0 || stats.verifyErrors > 0) return 0;
        int score = 0;
        int weight = 0;
        score += weightedScore(cpuStatus(stats), 20); weight += activeWeight(cpuStatus(stats), 20);
        score += weightedScore(ramStatus(stats), 25); weight += activeWeight(ramStatus(stats), 25);
        score += weightedScore(ufsStatus(stats), 25); weight += activeWeight(ufsStatus(stats), 25);
        score += weightedScore(gpuStatus(stats), 20); weight += activeWeight(gpuStatus(stats), 20);
        score += weightedScore(thermalStatus(stats, elapsedMs), 10); weight += activeWeight(thermalStatus(stats, elapsedMs), 10);
        if (weight == 0) return 0;
        // Float division is done before rounding. With RAM disabled and only thermal warning,
        // 7100/75 = 94.67 gives 95, where integer division would give 94.
        int normalized = Math.round((float) score / weight);
        // The 60 cap for an early stop is applied before the 10-point interruption penalty, so an
        // early, interrupted run scores at most 50.
        if (elapsedMs < stats.durationMs) normalized = Math.min(normalized, 60);
        if (stats.screenInterruptions > 0) normalized = Math.max(0, normalized - 10);
        return Math.max(0, Math.min(100, normalized));
    }

    static String serviceSummary(DiagStats stats, long elapsedMs) {
        return "Genel: " + overallResult(stats, elapsedMs)
                + " | Skor: " + serviceScore(stats, elapsedMs) + "/100"
                + "\nCPU: " + cpuStatus(stats)
                + " | RAM: " + ramStatus(stats)
                + " | UFS: " + ufsStatus(stats)
                + "\nGPU/FPS: " + gpuStatus(stats)
                + " | Sicaklik: " + thermalStatus(stats, elapsedMs)
                + " | Ekran: " + screenStatus(stats);
    }

    /**
     * A crash fails CPU only when lastError mentions CPU, case-insensitively. With fewer than 4
     * performance samples no drop warning is raised, however large cpuDropPct is.
     */
    static String cpuStatus(DiagStats stats) {
        if (!stats.cpuEnabled) return "KAPALI";
        if (stats.crashes > 0 && contains(stats.lastError, "CPU")) return "FAIL";
        if (stats.cpuOps <= 0) return "WARNING - CPU VERI YOK";
        if (stats.cpuPerfSamples >= 4 && stats.cpuDropPct >= 45.0) return "WARNING - CPU DROP";
        return "PASS";
    }

    /**
     * Fails only on a verify error whose lastError names RAM, and warns when either the verified
     * megabytes or the pass count is zero or less.
     */
    static String ramStatus(DiagStats stats) {
        if (!stats.ramEnabled) return "KAPALI";
        if (stats.verifyErrors > 0 && contains(stats.lastError, "RAM")) return "FAIL";
        if (stats.ramMegabytesVerified <= 0 || stats.ramPasses <= 0) return "WARNING - RAM EKSIK";
        return "PASS";
    }

    /**
     * Only the first crossed threshold is named: write below 20 or read below 40, then average
     * fsync over 80 ms, then random write over 30 ms or random read over 20 ms. A verify error
     * naming UFS or checksum fails it.
     */
    static String ufsStatus(DiagStats stats) {
        if (!stats.storageEnabled) return "KAPALI";
        if (stats.verifyErrors > 0 && (contains(stats.lastError, "UFS") || contains(stats.lastError, "checksum"))) return "FAIL";
        if (stats.storagePasses <= 0) return "WARNING - UFS VERI YOK";
        if (stats.writeMbps < 20.0 || stats.readMbps < 40.0) return "WARNING - UFS ZAYIF";
        if (stats.ufsFsyncAvgMs > 80.0) return "WARNING - UFS GECIKME";
        if (stats.ufsRandomWriteAvgMs > 30.0 || stats.ufsRandomReadAvgMs > 20.0) return "WARNING - UFS RANDOM";
        return "PASS";
    }

    /**
     * Never returns KAPALI, so it always counts in the score. The P99 target is 45% of the refresh
     * rate, floored at 20, with 60 Hz assumed when the rate is 1 or less: 120 Hz gives 54 and 60
     * Hz gives 27. A zero P99 skips that check.
     */
    static String gpuStatus(DiagStats stats) {
        if (stats.fpsSamples < 6 || stats.fpsAvg <= 0f) return "WARNING - FPS VERI AZ";
        if (stats.fps > 0f && stats.fps < 24f) return "WARNING - FPS DUSUK";
        if (stats.fpsP99 > 0f) {
            float refresh = stats.displayRefreshHz > 1f ? stats.displayRefreshHz : 60f;
            float p99Target = Math.max(20f, refresh * 0.45f);
            if (stats.fpsP99 < p99Target) return "WARNING - P99 FPS";
        }
        if (stats.jankPct >= 8f) return "WARNING - JANK";
        if (isSustainedFpsLow(stats)) return "WARNING - FPS DUSUS";
        return "PASS";
    }

    /**
     * An unfinished run, where finish is not after start, gets 0 elapsed. That turns off the
     * fast-rise check and keeps the expected maximum at its starting value.
     */
    static String thermalStatus(DiagStats stats) {
        long elapsedMs = stats.finishedAtMs > stats.startedAtMs
                ? (stats.finishedAtMs - stats.startedAtMs)
                : 0L;
        return thermalStatus(stats, elapsedMs);
    }

    /**
     * Hard limits come first: Android CRITICAL status, CPU at 92 C or above, and battery at 52 C
     * or above. After that, a CPU temperature, raw or estimated, settles the result on its own;
     * failing that, a GPU temperature does. Battery trends are judged only when neither exists.
     */
    static String thermalStatus(DiagStats stats, long elapsedMs) {
        if (stats.thermalStatus >= PowerManager.THERMAL_STATUS_CRITICAL) return "FAIL - THERMAL KRITIK";
        float cpuTemp = effectiveCpuTempC(stats);
        if (!Float.isNaN(cpuTemp) && cpuTemp >= 92f) return "FAIL - CPU KRITIK";
        if (!Float.isNaN(stats.batteryTempC) && stats.batteryTempC >= 52f) return "FAIL - BATARYA KRITIK";
        if (stats.thermalStatus >= PowerManager.THERMAL_STATUS_SEVERE) return "WARNING - THROTTLE RISKI";
        if (!Float.isNaN(stats.thermalHeadroom) && stats.thermalHeadroom >= 1.0f) return "WARNING - HEADROOM RISK";
        if (!Float.isNaN(cpuTemp)) {
            if (cpuTemp >= 80f) return "WARNING - CPU SICAK";
            return Float.isNaN(stats.cpuTempC) ? "PASS - CPU TAHMINI NORMAL" : "PASS - CPU NORMAL";
        }
        float gpuTemp = effectiveGpuTempC(stats);
        if (!Float.isNaN(gpuTemp)) {
            if (gpuTemp >= 86f) return "WARNING - GPU SICAK";
            return Float.isNaN(stats.gpuTempC) ? "PASS - GPU TAHMINI NORMAL" : "PASS - GPU NORMAL";
        }
        if (Float.isNaN(stats.batteryTempC)) return "WARNING - SICAKLIK VERI YOK";
        if (isFastThermalRise(stats, elapsedMs)) return "WARNING - HIZLI ISINMA";
        float expectedMax = expectedThermalMaxC(stats, elapsedMs);
        // The current reading gets 2 C of slack over the time-based limit, and the running average
        // gets 1.5 C.
        if (stats.batteryTempC > expectedMax + 2.0f) return "WARNING - SICAKLIK RISKLI";
        if (!Float.isNaN(stats.batteryTempAvgC) && stats.batteryTempAvgC > expectedMax + 1.5f) return "WARNING - SICAKLIK ORT YUKSEK";
        return "PASS - NORMAL";
    }

    /**
     * Each sensor shows its raw reading with its source, else its estimate with its source, else a
     * locked label. Without a battery temperature, the start, rise and expected-limit fields are
     * dropped.
     */
    static String thermalDetail(DiagStats stats, long elapsedMs) {
        String cpuLabel;
        if (Float.isNaN(stats.cpuTempC)) {
            cpuLabel = Float.isNaN(stats.estimatedCpuTempC)
                    ? "CPU/SoC OS-Kilitli"
                    : "CPU/SoC tahmini " + format(stats.estimatedCpuTempC) + " C | kaynak " + stats.estimatedCpuTempSource;
        } else {
            cpuLabel = "CPU/SoC RAW " + format(stats.cpuTempC) + " C | kaynak " + stats.cpuTempSource;
        }
        String gpuLabel;
        if (Float.isNaN(stats.gpuTempC)) {
            gpuLabel = Float.isNaN(stats.estimatedGpuTempC)
                    ? "GPU OS-Kilitli"
                    : "GPU tahmini " + format(stats.estimatedGpuTempC) + " C | kaynak " + stats.estimatedGpuTempSource;
        } else {
            gpuLabel = "GPU " + format(stats.gpuTempC) + " C | kaynak " + stats.gpuTempSource;
        }
        String memoryLabel;
        if (Float.isNaN(stats.memoryTempC)) {
            memoryLabel = Float.isNaN(stats.estimatedMemoryTempC)
                    ? "RAM/DDR OS-Kilitli/Yok"
                    : "RAM/DDR tahmini " + format(stats.estimatedMemoryTempC) + " C | kaynak " + stats.estimatedMemoryTempSource;
        } else {
            memoryLabel = "RAM/DDR " + format(stats.memoryTempC) + " C | kaynak " + stats.memoryTempSource;
        }
        String storageLabel;
        if (Float.isNaN(stats.storageTempC)) {
            storageLabel = Float.isNaN(stats.estimatedStorageTempC)
                    ? "UFS/eMMC OS-Kilitli/Yok"
                    : "UFS/eMMC tahmini " + format(stats.estimatedStorageTempC) + " C | kaynak " + stats.estimatedStorageTempSource;
        } else {
            storageLabel = "UFS/eMMC " + format(stats.storageTempC) + " C | kaynak " + stats.storageTempSource;
        }
        String headroom = Float.isNaN(stats.thermalHeadroom)
                ? "Headroom OS-Kilitli"
                : "Headroom " + format(stats.thermalHeadroom) + " | kaynak " + stats.thermalHeadroomSource;
        if (Float.isNaN(stats.batteryTempC)) {
            return cpuLabel + " | " + gpuLabel + " | " + memoryLabel + " | " + storageLabel + " | " + headroom
                    + " | Batarya OS-Kilitli | durum " + thermalStatus(stats, elapsedMs);
        }
        return cpuLabel
                + " | " + gpuLabel
                + " | " + memoryLabel
                + " | " + storageLabel
                + " | " + headroom
                + " | Batarya " + format(stats.batteryTempC) + " C"
                + " | baslangic " + format(stats.batteryTempStartC) + " C"
                + " | artis " + format(thermalRiseC(stats)) + " C"
                + " | beklenen ust " + format(expectedThermalMaxC(stats, elapsedMs)) + " C"
                + " | durum " + thermalStatus(stats, elapsedMs);
    }

    /**
     * The limit is 42 C up to 5 minutes, rises 0.30 C per minute to 45 at 15, then 0.067 per
     * minute to about 47 at 45, then stays flat at 48. Configured runs of 15 or 45 minutes add 0.5
     * or 1 C, capped at 49. Example: 10 minutes into a 30-minute run gives 42 + 1.5 + 0.5 = 44.0
     * C.
     */
    static float expectedThermalMaxC(DiagStats stats, long elapsedMs) {
        float minutes = Math.max(0f, elapsedMs / 60_000f);
        float expected = minutes <= 5f ? 42f : (minutes <= 15f ? 42f + ((minutes - 5f) * 0.30f) :
                (minutes <= 45f ? 45f + ((minutes - 15f) * 0.067f) : 48f));
        long durationMinutes = stats.durationMs / 60_000L;
        if (durationMinutes >= 45L) expected += 1.0f;
        else if (durationMinutes >= 15L) expected += 0.5f;
        return Math.min(49.0f, expected);
    }

    /**
     * Never negative, and 0 when either reading is missing.
     */
    static float thermalRiseC(DiagStats stats) {
        return !Float.isNaN(stats.batteryTempC) && !Float.isNaN(stats.batteryTempStartC)
                ? Math.max(0f, stats.batteryTempC - stats.batteryTempStartC)
                : 0f;
    }

    /**
     * Off for the first two minutes. The allowed rate is 1.6 C per minute up to 10 minutes and 0.8
     * after that. Example: 35 to 42 C in 4 minutes is a 7 C rise at 1.75 per minute, ending at 40
     * C or more, so it counts.
     */
    private static boolean isFastThermalRise(DiagStats stats, long elapsedMs) {
        if (elapsedMs < 120_000L || Float.isNaN(stats.batteryTempStartC) || Float.isNaN(stats.batteryTempC)) return false;
        float minutes = Math.max(1f, elapsedMs / 60_000f);
        float rise = thermalRiseC(stats);
        float riseLimitPerMinute = minutes <= 10f ? 1.6f : 0.8f;
        return rise >= 5.0f
                && (rise / minutes) > riseLimitPerMinute
                && stats.batteryTempC >= 40.0f;
    }

    /**
     * Follows the warning branches of thermalStatus in the same order and is reached only on a
     * WARNING thermal status, so the last line covers both time-based limit warnings.
     */
    private static String thermalReason(DiagStats stats, long elapsedMs) {
        if (stats.thermalStatus >= PowerManager.THERMAL_STATUS_SEVERE) return "Android thermal seviyesi yuksek";
        if (!Float.isNaN(stats.thermalHeadroom) && stats.thermalHeadroom >= 1.0f) return "Thermal headroom sinira yakin";
        if (!Float.isNaN(effectiveCpuTempC(stats)) && effectiveCpuTempC(stats) >= 80f) {
            return Float.isNaN(stats.cpuTempC) ? "CPU/SoC tahmini sicaklik yuksek" : "CPU/SoC sicakligi yuksek";
        }
        if (!Float.isNaN(effectiveGpuTempC(stats)) && effectiveGpuTempC(stats) >= 86f) {
            return Float.isNaN(stats.gpuTempC) ? "GPU tahmini sicaklik yuksek" : "GPU sicakligi yuksek";
        }
        if (Float.isNaN(stats.batteryTempC)) return "Sicaklik verisi yok";
        if (isFastThermalRise(stats, elapsedMs)) return "Sicaklik normalden hizli yukseliyor";
        return "Sicaklik sureye gore beklenen sinirin ustunde";
    }

    static String screenStatus(DiagStats stats) {
        return stats.screenInterruptions > 0 ? "WARNING - KESINTI " + stats.screenInterruptions : "PASS";
    }

    /**
     * The target is 70% of the refresh rate, floored at 24, with 60 Hz assumed when the rate is
     * unknown: 60 Hz gives 42 and 120 Hz gives 84. Too few samples returns false.
     */
    static boolean isSustainedFpsLow(DiagStats stats) {
        if (stats.fpsSamples < 6 || stats.fpsAvg <= 0f) return false;
        float refresh = stats.displayRefreshHz > 1f ? stats.displayRefreshHz : 60f;
        float target = Math.max(24f, refresh * 0.70f);
        return stats.fpsAvg < target;
    }

    /**
     * Anything else, meaning a FAIL, earns 0 while activeWeight still counts its weight.
     */
    private static int weightedScore(String status, int weight) {
        if (status.startsWith("KAPALI")) return 0;
        if (status.startsWith("PASS")) return weight * 100;
        if (status.startsWith("WARNING")) return weight * 60;
        return 0;
    }

    private static int activeWeight(String status, int weight) {
        return status.startsWith("KAPALI") ? 0 : weight;
    }

    /**
     * Case-insensitive, and a null value never matches.
     */
    private static boolean contains(String value, String token) {
        return value != null && value.toUpperCase().contains(token.toUpperCase());
    }

    /**
     * Falls back to the estimate, which may itself be NaN.
     */
    private static float effectiveCpuTempC(DiagStats stats) {
        return !Float.isNaN(stats.cpuTempC) ? stats.cpuTempC : stats.estimatedCpuTempC;
    }

    private static float effectiveGpuTempC(DiagStats stats) {
        return !Float.isNaN(stats.gpuTempC) ? stats.gpuTempC : stats.estimatedGpuTempC;
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale.
     */
    private static String format(float value) {
        return Float.isNaN(value) ? "N/A" : String.format(Locale.US, "%.1f", value);
    }
}
