/*
 * Writes and reads diagnostic results as files under the app's external files directory, falling
 * back to internal storage when there is none. During a test, appendSnapshot adds one single-line
 * JSON object per call to logs/<testId>.jsonl. At the end, saveFinalReport writes the same kind of
 * object to reports/<testId>.json, plus a plain-text report whose file it returns. listReports
 * later scans the reports folder, reads back the first line of each .json file with small
 * string-scanning helpers, and formats a history text. The JSON is built by hand, so the writer
 * and the readers must agree on one-line output, key spelling and number format.
 */
package com.brasavio.diagnostic;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class ReportStore {
    private final Context context;
    /**
     * Both formats use Locale.US so that the digits in IDs and timestamps stay ASCII whatever the
     * device locale is.
     */
    private final SimpleDateFormat fileStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    private final SimpleDateFormat displayStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    ReportStore(Context context) {
        // Only the application context is kept, so the store does not hold on to the context
        // object the caller passed in.
        this.context = context.getApplicationContext();
    }

    /**
     * IDs have one-second resolution. Two calls in the same second give the same ID, so their log
     * lines share one file and the later final report replaces the earlier one.
     */
    String newTestId() {
        return "YSK-" + fileStamp.format(new Date());
    }

    /**
     * Each call appends one line, so repeated calls for a test build a JSON Lines log in call
     * order. Failures are not thrown; the exception's class name goes into stats.lastError, and
     * the next snapshot carries it in its last_error field.
     */
    void appendSnapshot(String testId, String profile, DiagStats stats, ActivityManager.MemoryInfo mem, long elapsedMs, String result) {
        try {
            File dir = logsDir();
            File file = new File(dir, testId + ".jsonl");
            // The true flag opens the file in append mode, and the file is created on first use.
            FileWriter writer = new FileWriter(file, true);
            try {
                writer.write(snapshotJson(testId, profile, stats, mem, elapsedMs, result));
                writer.write('\n');
            } finally {
                writer.close();
            }
        } catch (Throwable t) {
            stats.lastError = "Log yazma hatasi: " + t.getClass().getSimpleName();
        }
    }

    /**
     * Unlike appendSnapshot, this method passes failures to the caller. The .json file is
     * replaced, not appended, and it is written first, so if that write fails no text file is
     * produced. listReports reads only the .json file.
     */
    File saveFinalReport(String testId, String profile, DiagStats stats, ActivityManager.MemoryInfo mem, long elapsedMs, String result, String summary) throws Exception {
        File dir = reportsDir();
        File json = new File(dir, testId + ".json");
        FileWriter jw = new FileWriter(json);
        try {
            jw.write(snapshotJson(testId, profile, stats, mem, elapsedMs, result));
            jw.write('\n');
        } finally {
            jw.close();
        }

        File txt = new File(dir, testId + ".txt");
        FileWriter tw = new FileWriter(txt);
        try {
            tw.write("YSKBackup Diagnostic Report\n");
            tw.write("===========================\n");
            tw.write("Test ID: " + testId + "\n");
            tw.write("Profil: " + profile + "\n");
            tw.write("Sonuc: " + result + "\n\n");
            // The summary is written as given, with no escaping and no trailing newline added.
            tw.write(summary);
        } finally {
            tw.close();
        }
        return txt;
    }

    /**
     * Only the encoded file name goes into the path and the directory is not part of the URI, so
     * turning it back into a file depends on the provider registered under
     * ReportFileProvider.AUTHORITY.
     */
    Uri reportUri(File file) {
        return Uri.parse("content://" + ReportFileProvider.AUTHORITY + "/" + Uri.encode(file.getName()));
    }

    /**
     * Returns a listing of up to limit reports, most recently modified first. It returns a fixed
     * no-reports message when the folder is unreadable, empty, or holds no .json files. The limit
     * is checked after each entry is added, so a limit of zero or less still lists one report.
     */
    String listReports(int limit) {
        File dir = reportsDir();
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) return "Kayitli rapor yok.";
        // The sort includes the .txt files too; they are skipped below and do not count toward the
        // limit.
        sortNewestFirst(files);
        StringBuilder out = new StringBuilder();
        out.append("RAPOR GECMISI\n====================\n");
        int count = 0;
        for (File file : files) {
            if (!file.getName().endsWith(".json")) continue;
            out.append(readReportSummary(file)).append('\n');
            count++;
            // For example, with 12 .json files and a limit of 5, the loop stops after the five
            // most recently modified.
            if (count >= limit) break;
        }
        if (count == 0) return "Kayitli rapor yok.";
        out.append("Klasor: ").append(dir.getAbsolutePath()).append('\n');
        return out.toString();
    }

    /**
     * Package-visible so other code can reach the folder. The result of mkdirs is not checked, so
     * if creation fails the directory is returned anyway and writing into it throws instead.
     */
    File reportsDir() {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and reports then go
        // to internal app storage.
        if (dir == null) dir = context.getFilesDir();
        File out = new File(dir, "reports");
        out.mkdirs();
        return out;
    }

    private File logsDir() {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        File out = new File(dir, "logs");
        out.mkdirs();
        return out;
    }

    /**
     * Builds one JSON object with no line breaks, because escape() writes newlines inside strings
     * as backslash-n. This keeps each snapshot on one line of the .jsonl log and lets
     * readReportSummary read a report with a single readLine. The timestamp records when the
     * snapshot is written, not when the test started.
     */
    private String snapshotJson(String testId, String profile, DiagStats stats, ActivityManager.MemoryInfo mem, long elapsedMs, String result) {
        // MemoryInfo reports bytes, and the two integer divisions give whole MiB. For example,
        // 8,000,000,000 bytes becomes 7,812,500 KiB and then 7629 MB, with the fraction truncated.
        long total = mem.totalMem / 1024 / 1024;
        long free = mem.availMem / 1024 / 1024;
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        s(sb, "test_id", testId).append(',');
        s(sb, "profile", profile).append(',');
        s(sb, "visual_profile", visualProfileName(stats.visualProfile)).append(',');
        s(sb, "timestamp", displayStamp.format(new Date())).append(',');
        s(sb, "result", result).append(',');
        // The verdict fields are computed at write time from the same stats and elapsedMs, so each
        // snapshot records the verdict as it stood at that moment.
        n(sb, "service_score", DiagnosticVerdict.serviceScore(stats, elapsedMs)).append(',');
        s(sb, "result_reason", DiagnosticVerdict.resultReason(stats, elapsedMs)).append(',');
        s(sb, "service_summary", DiagnosticVerdict.serviceSummary(stats, elapsedMs)).append(',');
        s(sb, "cpu_result", DiagnosticVerdict.cpuStatus(stats)).append(',');
        s(sb, "ram_result", DiagnosticVerdict.ramStatus(stats)).append(',');
        s(sb, "ufs_result", DiagnosticVerdict.ufsStatus(stats)).append(',');
        s(sb, "gpu_result", DiagnosticVerdict.gpuStatus(stats)).append(',');
        s(sb, "thermal_result", DiagnosticVerdict.thermalStatus(stats, elapsedMs)).append(',');
        s(sb, "thermal_detail", DiagnosticVerdict.thermalDetail(stats, elapsedMs)).append(',');
        s(sb, "screen_result", DiagnosticVerdict.screenStatus(stats)).append(',');
        s(sb, "manufacturer", Build.MANUFACTURER).append(',');
        s(sb, "model", Build.MODEL).append(',');
        s(sb, "android", Build.VERSION.RELEASE).append(',');
        n(sb, "sdk", Build.VERSION.SDK_INT).append(',');
        n(sb, "elapsed_ms", elapsedMs).append(',');
        n(sb, "duration_ms", stats.durationMs).append(',');
        n(sb, "cpu_workers", stats.cpuWorkers).append(',');
        n(sb, "cpu_ops", stats.cpuOps).append(',');
        d(sb, "cpu_ops_per_sec", stats.cpuOpsPerSec).append(',');
        d(sb, "cpu_ops_per_sec_min", stats.cpuOpsPerSecMin).append(',');
        d(sb, "cpu_ops_per_sec_avg", stats.cpuOpsPerSecAvg).append(',');
        d(sb, "cpu_ops_per_sec_max", stats.cpuOpsPerSecMax).append(',');
        d(sb, "cpu_drop_pct", stats.cpuDropPct).append(',');
        d(sb, "cpu_temp_c", stats.cpuTempC).append(',');
        d(sb, "cpu_temp_min_c", stats.cpuTempMinC).append(',');
        d(sb, "cpu_temp_avg_c", stats.cpuTempAvgC).append(',');
        d(sb, "cpu_temp_max_c", stats.cpuTempMaxC).append(',');
        s(sb, "cpu_temp_source", stats.cpuTempSource).append(',');
        d(sb, "estimated_cpu_temp_c", stats.estimatedCpuTempC).append(',');
        s(sb, "estimated_cpu_temp_source", stats.estimatedCpuTempSource).append(',');
        d(sb, "gpu_temp_c", stats.gpuTempC).append(',');
        s(sb, "gpu_temp_source", stats.gpuTempSource).append(',');
        d(sb, "estimated_gpu_temp_c", stats.estimatedGpuTempC).append(',');
        s(sb, "estimated_gpu_temp_source", stats.estimatedGpuTempSource).append(',');
        d(sb, "memory_temp_c", stats.memoryTempC).append(',');
        s(sb, "memory_temp_source", stats.memoryTempSource).append(',');
        d(sb, "estimated_memory_temp_c", stats.estimatedMemoryTempC).append(',');
        s(sb, "estimated_memory_temp_source", stats.estimatedMemoryTempSource).append(',');
        d(sb, "storage_temp_c", stats.storageTempC).append(',');
        s(sb, "storage_temp_source", stats.storageTempSource).append(',');
        d(sb, "estimated_storage_temp_c", stats.estimatedStorageTempC).append(',');
        s(sb, "estimated_storage_temp_source", stats.estimatedStorageTempSource).append(',');
        d(sb, "device_temp_c", stats.deviceTempC).append(',');
        s(sb, "device_temp_source", stats.deviceTempSource).append(',');
        d(sb, "thermal_hotspot_c", stats.thermalHotspotC).append(',');
        s(sb, "thermal_hotspot_source", stats.thermalHotspotSource).append(',');
        n(sb, "thermal_zone_count", stats.thermalZoneCount).append(',');
        s(sb, "thermal_zone_summary", stats.thermalZoneSummary).append(',');
        s(sb, "thermal_probe_summary", stats.thermalProbeSummary).append(',');
        d(sb, "thermal_headroom", stats.thermalHeadroom).append(',');
        d(sb, "thermal_headroom_max", stats.thermalHeadroomMax).append(',');
        n(sb, "thermal_headroom_samples", stats.thermalHeadroomSamples).append(',');
        s(sb, "thermal_headroom_source", stats.thermalHeadroomSource).append(',');
        n(sb, "ram_total_mb", total).append(',');
        n(sb, "ram_free_mb", free).append(',');
        n(sb, "ram_verified_mb", stats.ramMegabytesVerified).append(',');
        n(sb, "ram_passes", stats.ramPasses).append(',');
        s(sb, "ram_pattern", stats.ramPatternName).append(',');
        n(sb, "ram_pattern_cycles", stats.ramPatternCycles).append(',');
        d(sb, "ufs_write_mbps", stats.writeMbps).append(',');
        d(sb, "ufs_write_min_mbps", stats.writeMinMbps).append(',');
        d(sb, "ufs_write_avg_mbps", stats.writeAvgMbps).append(',');
        d(sb, "ufs_write_max_mbps", stats.writeMaxMbps).append(',');
        d(sb, "ufs_read_mbps", stats.readMbps).append(',');
        d(sb, "ufs_read_min_mbps", stats.readMinMbps).append(',');
        d(sb, "ufs_read_avg_mbps", stats.readAvgMbps).append(',');
        d(sb, "ufs_read_max_mbps", stats.readMaxMbps).append(',');
        d(sb, "ufs_fsync_avg_ms", stats.ufsFsyncAvgMs).append(',');
        d(sb, "ufs_fsync_max_ms", stats.ufsFsyncMaxMs).append(',');
        d(sb, "ufs_random_write_avg_ms", stats.ufsRandomWriteAvgMs).append(',');
        d(sb, "ufs_random_write_max_ms", stats.ufsRandomWriteMaxMs).append(',');
        d(sb, "ufs_random_read_avg_ms", stats.ufsRandomReadAvgMs).append(',');
        d(sb, "ufs_random_read_max_ms", stats.ufsRandomReadMaxMs).append(',');
        n(sb, "ufs_passes", stats.storagePasses).append(',');
        d(sb, "fps", stats.fps).append(',');
        d(sb, "fps_min", stats.fpsMin).append(',');
        d(sb, "fps_avg", stats.fpsAvg).append(',');
        d(sb, "fps_max", stats.fpsMax).append(',');
        d(sb, "fps_p90", stats.fpsP90).append(',');
        d(sb, "fps_p99", stats.fpsP99).append(',');
        d(sb, "fps_10pct_low", stats.fpsP90).append(',');
        d(sb, "fps_1pct_low", stats.fpsP99).append(',');
        d(sb, "frame_ms", stats.frameMs).append(',');
        d(sb, "frame_ms_max", stats.frameMsMax).append(',');
        n(sb, "frame_samples", stats.frameSamples).append(',');
        d(sb, "jank_pct", stats.jankPct).append(',');
        d(sb, "display_hz", stats.displayRefreshHz).append(',');
        d(sb, "max_hz", stats.maxRefreshHz).append(',');
        n(sb, "jank_frames", stats.jankFrames).append(',');
        n(sb, "screen_interruptions", stats.screenInterruptions).append(',');
        s(sb, "stage_evidence", stats.stageEvidence).append(',');
        d(sb, "battery_temp_c", stats.batteryTempC).append(',');
        d(sb, "battery_temp_start_c", stats.batteryTempStartC).append(',');
        d(sb, "battery_temp_min_c", stats.batteryTempMinC).append(',');
        d(sb, "battery_temp_avg_c", stats.batteryTempAvgC).append(',');
        d(sb, "battery_temp_max_c", stats.batteryTempMaxC).append(',');
        d(sb, "battery_temp_rise_c", DiagnosticVerdict.thermalRiseC(stats)).append(',');
        d(sb, "thermal_expected_max_c", DiagnosticVerdict.expectedThermalMaxC(stats, elapsedMs)).append(',');
        n(sb, "battery_health", stats.batteryHealth).append(',');
        n(sb, "thermal_status", stats.thermalStatus).append(',');
        n(sb, "verify_errors", stats.verifyErrors).append(',');
        n(sb, "crashes", stats.crashes).append(',');
        s(sb, "visual_stage", stats.visualStage).append(',');
        s(sb, "phase", stats.phase).append(',');
        // The last field has no trailing comma, so the object stays valid JSON.
        s(sb, "last_error", stats.lastError);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Parses only the first line, which holds the whole object written by snapshotJson. A read
     * error leaves the text empty, and each missing key falls back to an empty string or 0, so a
     * damaged file still yields a summary entry instead of an exception.
     */
    private String readReportSummary(File file) {
        String json = "";
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                json = reader.readLine();
            } finally {
                reader.close();
            }
        } catch (Throwable ignored) {}
        // An empty report file yields no line
        if (json == null) json = "";
        String result = findJsonString(json, "result");
        String profile = findJsonString(json, "profile");
        String model = findJsonString(json, "model");
        String timestamp = findJsonString(json, "timestamp");
        long elapsed = findJsonLong(json, "elapsed_ms");
        double uw = findJsonDouble(json, "ufs_write_mbps");
        double ur = findJsonDouble(json, "ufs_read_mbps");
        double fps = findJsonDouble(json, "fps");
        double onePct = findJsonDouble(json, "fps_p99");
        double jank = findJsonDouble(json, "jank_pct");
        long score = findJsonLong(json, "service_score");
        String reason = findJsonString(json, "result_reason");
        // The heading is the file name without its .json suffix, which is the test ID.
        return file.getName().replace(".json", "") + "\n" +
                timestamp + " | " + profile + " | " + result + " | Skor " + score + "/100\n" +
                model + " | Sure " + time(elapsed) + " | FPS " + String.format(Locale.US, "%.1f", fps) +
                " | 1% Low " + String.format(Locale.US, "%.1f", onePct) +
                " | Jank " + String.format(Locale.US, "%.1f%%", jank) +
                " | UFS W/R " + String.format(Locale.US, "%.1f/%.1f", uw, ur) + "\n" +
                "Neden: " + reason + "\n";
    }

    /**
     * Each pass i swaps any newer file from a later position into slot i, so afterwards files[i]
     * is the most recently modified of the remaining files. For example, modification times 5, 9,
     * 7 become 9, 5, 7 after the first pass and 9, 7, 5 after the second.
     */
    private static void sortNewestFirst(File[] files) {
        for (int i = 0; i < files.length; i++) {
            for (int j = i + 1; j < files.length; j++) {
                if (files[j].lastModified() > files[i].lastModified()) {
                    File tmp = files[i];
                    files[i] = files[j];
                    files[j] = tmp;
                }
            }
        }
    }

    /**
     * Writes a "key":"value" pair with the value escaped. Keys are written raw, so they must not
     * contain quotes or backslashes.
     */
    private static StringBuilder s(StringBuilder sb, String key, String value) {
        sb.append('"').append(key).append("\":\"").append(escape(value)).append('"');
        return sb;
    }

    /**
     * Any value not matched here, VISUAL_STANDARD included, gets the last label.
     */
    private static String visualProfileName(int profile) {
        if (profile == TestProfile.VISUAL_FAST) return "Hizli servis";
        if (profile == TestProfile.VISUAL_HARDWARE) return "Donanim/Yazilim";
        if (profile == TestProfile.VISUAL_BURN_IN) return "45 dk burn-in";
        return "Standart detayli";
    }

    /**
     * Writes a bare JSON number; int arguments widen to long.
     */
    private static StringBuilder n(StringBuilder sb, String key, long value) {
        sb.append('"').append(key).append("\":").append(value);
        return sb;
    }

    /**
     * Finite doubles get three decimals with a dot separator, so 12.34567 becomes 12.346. NaN and
     * infinities, which JSON cannot hold, become null, and findJsonDouble reads such a null back
     * as 0.
     */
    private static StringBuilder d(StringBuilder sb, String key, double value) {
        sb.append('"').append(key).append("\":");
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            sb.append("null");
        } else {
            sb.append(String.format(Locale.US, "%.3f", value));
        }
        return sb;
    }

    /**
     * The backslash is escaped first so that the backslashes added for quotes and newlines are not
     * doubled again. Carriage returns are dropped, and null becomes an empty string, which the
     * reader cannot tell apart from an empty value.
     */
    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
    }

    /**
     * Finds the first occurrence of the key together with its quotes and colon. The leading quote
     * keeps profile from matching inside visual_profile, and result from matching inside
     * cpu_result. Returns an empty string when the key is absent or the closing quote is missing.
     */
    private static String findJsonString(String json, String key) {
        String needle = "\"" + key + "\":\"";
        int start = json.indexOf(needle);
        if (start < 0) return "";
        start += needle.length();
        // The value ends at the first quote that escape() did not put a backslash before.
        int end = start;
        while (end < json.length() && json.charAt(end) != '"') end += json.charAt(end) == '\\' ? 2 : 1;
        if (end >= json.length()) return "";
        // Undoes escape() in one pass: \n gives a newline, and \", \\ give the character after the
        // backslash.
        StringBuilder value = new StringBuilder();
        // For the stored characters a, backslash, quote, b, the scan above steps over the escaped
        // quote as a pair, and this loop returns a, quote, b.
        for (int i = start; i < end; i++) {
            char c = json.charAt(i);
            if (c == '\\') c = json.charAt(++i) == 'n' ? '\n' : json.charAt(i);
            value.append(c);
        }
        return value.toString();
    }

    /**
     * Truncates toward zero, so 1234.9 becomes 1234; an absent key gives 0.
     */
    private static long findJsonLong(String json, String key) {
        try {
            return (long) findJsonDouble(json, key);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Reads the longest run of digits, dots and minus signs after the key and parses it. An absent
     * key returns 0 at once. A null, empty or malformed value makes parseDouble throw, which also
     * gives 0. Exponent forms are cut off at the e, but d() never writes them.
     */
    private static double findJsonDouble(String json, String key) {
        String needle = "\"" + key + "\":";
        int start = json.indexOf(needle);
        if (start < 0) return 0;
        start += needle.length();
        int end = start;
        while (end < json.length()) {
            char c = json.charAt(end);
            if ((c < '0' || c > '9') && c != '.' && c != '-') break;
            end++;
        }
        try {
            return Double.parseDouble(json.substring(start, end));
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Formats minutes:seconds with no hour field. For example, 125000 ms is 125 s, shown as 02:05,
     * and 3,700,000 ms shows as 61:40. Negative input shows 00:00.
     */
    static String time(long elapsedMs) {
        long sec = Math.max(0, elapsedMs / 1000);
        return String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
    }
}
