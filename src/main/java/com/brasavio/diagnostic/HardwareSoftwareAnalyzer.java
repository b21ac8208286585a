/*
 * Builds a plain-text hardware and software report for an Android device from a Context and a
 * DiagStats snapshot. build fills one ActivityManager.MemoryInfo, then appends sections in a fixed
 * order: a service checklist, CPU frequencies, GPU and RAM devfreq, UFS/eMMC identity and health,
 * system software facts, and a live stability verdict over the test metrics. Probes read sysfs or
 * procfs files, run getprop, or query platform APIs, and turn failures or empty values into an
 * empty string or zero, which the report prints as "OS-Kilitli/Yok". The checklist re-runs the
 * same probes as the detail sections, so both agree on what is readable. No state is kept between
 * calls, and each build reads everything afresh.
 */
package com.brasavio.diagnostic;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Closed-OS friendly hardware/software inspector.
 *
 * Uses public sysfs/devfreq/UFS/software signals when available and labels
 * everything that cannot be read as OS-Kilitli/Yok.
 */
final class HardwareSoftwareAnalyzer {

    /**
     * Static helpers only; no instances are made.
     */
    private HardwareSoftwareAnalyzer() {}

    /**
     * Returns the whole report as one string. The MemoryInfo is created before the lookup so that,
     * if the ActivityManager call throws, later sections still get a non-null object with default
     * fields (lowMemory false, availMem 0).
     */
    static String build(Context ctx, DiagStats stats) {
        StringBuilder sb = new StringBuilder();
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        try {
            ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE))
                    .getMemoryInfo(mi);
        } catch (Throwable ignored) {}

        sb.append("DONANIM / YAZILIM ANALIZI\n");
        sb.append("=========================\n");
        sb.append("Bu test reball/servis sonrasi frekans, veri haberlesmesi ve yazilim sinyallerini kontrol eder.\n\n");

        // Section order here is the output order. Each helper ends with its own blank line, except
        // appendLiveStability, which ends the report.
        appendServiceChecklist(sb, stats, mi);
        appendCpu(sb);
        appendGpuAndMemoryDevfreq(sb);
        appendUfs(sb);
        appendSoftware(sb, ctx, mi);
        appendLiveStability(sb, stats, mi);
        return sb.toString();
    }

    /**
     * Frequency and UFS lines say PASS only when a probe found a positive number or non-empty
     * text. The data line shows TEST BEKLENIYOR when no storage pass, verified RAM or CPU op is
     * recorded, and otherwise shows the dataStatus verdict.
     */
    private static void appendServiceChecklist(StringBuilder sb, DiagStats s,
                                               ActivityManager.MemoryInfo mi) {
        boolean cpuFreq = hasCpuFreq();
        boolean gpuFreq = hasGpuFreq();
        boolean memFreq = hasMemoryFreq();
        boolean ufs = hasUfsInfo();
        boolean hasAnyTest = s.storagePasses > 0 || s.ramMegabytesVerified > 0 || s.cpuOps > 0;
        String dataStatus = dataStatus(s, mi);
        String softwareStatus = softwareStatus();
        String overall = generalChecklistStatus(s, mi, cpuFreq, ufs, dataStatus, softwareStatus);

        sb.append("SERVIS KONTROL SONUCU\n");
        sb.append("- Genel: ").append(overall).append('\n');
        sb.append("- CPU frekans kontrolu: ").append(cpuFreq ? "PASS" : "OS-Kilitli/Yok").append('\n');
        sb.append("- GPU frekans kontrolu: ").append(gpuFreq ? "PASS" : "OS-Kilitli/Yok").append('\n');
        sb.append("- RAM/DDR frekans kontrolu: ").append(memFreq ? "PASS" : "OS-Kilitli/Yok").append('\n');
        sb.append("- UFS/eMMC bilgi-health: ").append(ufs ? "PASS" : "OS-Kilitli/Yok").append('\n');
        sb.append("- CPU/RAM/UFS veri testi: ").append(!hasAnyTest ? "TEST BEKLENIYOR" : dataStatus).append('\n');
        sb.append("- Yazilim durumu: ").append(softwareStatus).append('\n');
        sb.append("- Not: OS-Kilitli/Yok sonucu hata degildir; Android o sensörü APK'ya kapatmis olabilir.\n\n");
    }

    /**
     * Picks one overall verdict by priority: errors or crashes, then any TAKIP from data or
     * software, then both cpufreq and UFS unreadable, then no test data, then NORMAL. Example:
     * with no tests run and neither cpufreq nor UFS readable, the result is the frekans/UFS TAKIP
     * line, not TEST BEKLENIYOR, because that check comes first.
     */
    private static String generalChecklistStatus(DiagStats s,
                                                 ActivityManager.MemoryInfo mi,
                                                 boolean cpuFreq,
                                                 boolean ufs,
                                                 String dataStatus,
                                                 String softwareStatus) {
        if (s.verifyErrors > 0 || s.crashes > 0 || dataStatus.startsWith("RISKLI")) {
            return "RISKLI - veri/stabilite hatasi var";
        }
        if (dataStatus.startsWith("TAKIP") || softwareStatus.startsWith("TAKIP")) {
            return "TAKIP - servis kontrolu gerekli";
        }
        if (!cpuFreq && !ufs) {
            return "TAKIP - frekans/UFS bilgisi OS tarafindan kapali";
        }
        // Reached only when dataStatus was PASS or TEST BEKLENIYOR. This check tells those two
        // apart.
        if (s.storagePasses <= 0 && s.ramMegabytesVerified <= 0 && s.cpuOps <= 0) {
            return "TEST BEKLENIYOR";
        }
        return "NORMAL - test verisinde belirgin hata yok";
    }

    /**
     * Returns the first matching verdict in a fixed order, so only one problem is reported even
     * when several apply: errors, screen interruptions, UFS latency, CPU or jank fluctuation, low
     * memory, then no data. Example: a 40 ms fsync average with 20% jank yields only the UFS
     * latency message.
     */
    private static String dataStatus(DiagStats s, ActivityManager.MemoryInfo mi) {
        if (s.verifyErrors > 0 || s.crashes > 0) return "RISKLI - veri dogrulama veya worker hatasi";
        if (s.screenInterruptions > 0) return "TAKIP - test sirasinda ekran/uyku olayi";
        // Thresholds are average fsync above 35 ms or average random write above 15 ms. Exactly
        // 35.0 or 15.0 still passes.
        if (s.ufsFsyncAvgMs > 35.0 || s.ufsRandomWriteAvgMs > 15.0) return "TAKIP - UFS latency yuksek";
        // CPU drop and jank are percentages. Values above 35 and above 18 respectively trigger
        // follow-up.
        if (s.cpuDropPct > 35.0 || s.jankPct > 18.0) return "TAKIP - performans dalgalanmasi var";
        if (mi != null && mi.lowMemory) return "TAKIP - sistem low memory";
        if (s.storagePasses <= 0 && s.ramMegabytesVerified <= 0 && s.cpuOps <= 0) return "TEST BEKLENIYOR";
        return "PASS";
    }

    /**
     * Flags possible modification when any of four signals matches: test-keys in Build.TAGS, an
     * unlocked vbmeta state, an orange verified-boot state, or permissive SELinux. Values are
     * lower-cased first, so the substring checks ignore case. A missing property becomes "n/a",
     * which matches none of them.
     */
    private static String softwareStatus() {
        String verifiedboot = getProp("ro.boot.verifiedbootstate", "N/A").toLowerCase(Locale.US);
        String vbmeta = getProp("ro.boot.vbmeta.device_state", "N/A").toLowerCase(Locale.US);
        String tags = Build.TAGS == null ? "" : Build.TAGS.toLowerCase(Locale.US);
        String selinux = selinuxStatus().toLowerCase(Locale.US);
        boolean risky = tags.contains("test-keys")
                || vbmeta.contains("unlocked")
                || verifiedboot.contains("orange")
                || selinux.contains("permissive");
        if (risky) return "TAKIP - modifiye/yazilim riski olabilir";
        return "PASS";
    }

    /**
     * Returns true as soon as any cpuN directory reports a positive current frequency, reading
     * scaling_cur_freq first and cpuinfo_cur_freq as fallback. An unlistable cpu directory yields
     * false.
     */
    private static boolean hasCpuFreq() {
        File cpuRoot = new File("/sys/devices/system/cpu");
        File[] cpus = cpuRoot.listFiles();
        if (cpus == null) return false;
        for (File cpu : cpus) {
            String name = cpu.getName();
            // Keeps only names made of "cpu" followed by digits, so sibling entries such as
            // cpufreq or cpuidle are skipped.
            if (!name.startsWith("cpu") || name.length() <= 3 || !isDigits(name.substring(3))) continue;
            File freq = new File(cpu, "cpufreq");
            long cur = firstLong(new File(freq, "scaling_cur_freq"), new File(freq, "cpuinfo_cur_freq"));
            if (cur > 0L) return true;
        }
        return false;
    }

    /**
     * Scans devfreq and the KGSL node into throwaway lists and uses only the size of the GPU list.
     * appendGpuAndMemoryDevfreq runs the same scans again.
     */
    private static boolean hasGpuFreq() {
        List<DevfreqInfo> gpu = new ArrayList<>();
        List<DevfreqInfo> mem = new ArrayList<>();
        scanDevfreq(new File("/sys/class/devfreq"), gpu, mem);
        scanGpuKgsl(gpu);
        return gpu.size() > 0;
    }

    /**
     * Only the devfreq scan is needed here, because scanGpuKgsl adds to the GPU list alone.
     */
    private static boolean hasMemoryFreq() {
        List<DevfreqInfo> gpu = new ArrayList<>();
        List<DevfreqInfo> mem = new ArrayList<>();
        scanDevfreq(new File("/sys/class/devfreq"), gpu, mem);
        return mem.size() > 0;
    }

    /**
     * Checks the ufshcd0 model and pre-EOL files under both the device/ layout and the direct
     * layout. It then falls back to any sd* or mmcblk* block device with a readable device/model.
     * Only non-empty text counts; its value is not checked.
     */
    private static boolean hasUfsInfo() {
        String[] ufsValues = new String[]{
                firstText(new File("/sys/class/ufs/ufshcd0/device/model")),
                firstText(new File("/sys/class/ufs/ufshcd0/model")),
                firstText(new File("/sys/class/ufs/ufshcd0/device/health_descriptor/pre_eol_info")),
                firstText(new File("/sys/class/ufs/ufshcd0/health_descriptor/pre_eol_info"))
        };
        for (String s : ufsValues) if (s.length() > 0) return true;

        File blk = new File("/sys/block");
        File[] blocks = blk.listFiles();
        if (blocks == null) return false;
        for (File b : blocks) {
            String name = b.getName();
            if (name.startsWith("sd") || name.startsWith("mmcblk")) {
                if (firstText(new File(b, "device/model")).length() > 0) return true;
            }
        }
        return false;
    }


    /**
     * Adds a row for every cpuN directory, even one whose frequency files are all unreadable. The
     * core count therefore reflects directories seen, while "aktif okunan" counts only rows with a
     * positive current frequency.
     */
    private static void appendCpu(StringBuilder sb) {
        File cpuRoot = new File("/sys/devices/system/cpu");
        File[] cpus = cpuRoot.listFiles();
        List<CpuFreq> rows = new ArrayList<>();
        if (cpus != null) {
            for (File cpu : cpus) {
                String name = cpu.getName();
                if (!name.startsWith("cpu") || name.length() <= 3 || !isDigits(name.substring(3))) continue;
                File freq = new File(cpu, "cpufreq");
                long cur = firstLong(new File(freq, "scaling_cur_freq"), new File(freq, "cpuinfo_cur_freq"));
                // Each value prefers the scaling_* file and falls back to the cpuinfo_* one. Zero
                // means neither gave a positive number.
                long max = firstLong(new File(freq, "scaling_max_freq"), new File(freq, "cpuinfo_max_freq"));
                long min = firstLong(new File(freq, "scaling_min_freq"), new File(freq, "cpuinfo_min_freq"));
                String gov = firstText(new File(freq, "scaling_governor"));
                rows.add(new CpuFreq(parseInt(name.substring(3), 0), cur, min, max, gov));
            }
        }
        // listFiles gives no defined order, so rows are sorted by numeric core index. cpu10
        // therefore comes after cpu9, not after cpu1.
        Collections.sort(rows, new Comparator<CpuFreq>() {
            @Override public int compare(CpuFreq a, CpuFreq b) { return a.index - b.index; }
        });

        sb.append("CPU FREKANS\n");
        if (rows.size() == 0) {
            sb.append("- OS-Kilitli/Yok: cpufreq okunamadi.\n\n");
            return;
        }
        // Takes the highest current and highest max across cores. Zeros from unreadable cores
        // never beat real values.
        long maxCur = 0L, maxMax = 0L;
        int ok = 0;
        for (CpuFreq r : rows) {
            if (r.curKhz > 0L) ok++;
            maxCur = Math.max(maxCur, r.curKhz);
            maxMax = Math.max(maxMax, r.maxKhz);
        }
        sb.append("- Cekirdek: ").append(rows.size()).append(" | aktif okunan: ").append(ok).append('\n');
        sb.append("- En yuksek anlik: ").append(freqText(maxCur)).append(" | max: ").append(freqText(maxMax)).append('\n');
        int shown = 0;
        for (CpuFreq r : rows) {
            // At most eight cores are listed. With ten cores, eight rows print, followed by "... 2
            // cekirdek daha var".
            if (shown >= 8) {
                sb.append("- ... ").append(rows.size() - shown).append(" cekirdek daha var\n");
                break;
            }
            sb.append("- cpu").append(r.index).append(" cur ").append(freqText(r.curKhz))
                    .append(" min ").append(freqText(r.minKhz))
                    .append(" max ").append(freqText(r.maxKhz));
            if (r.governor.length() > 0) sb.append(" | ").append(r.governor);
            sb.append('\n');
            shown++;
        }
        sb.append('\n');
    }

    /**
     * GPU entries come from devfreq plus the KGSL node, and memory entries from devfreq only. GPU
     * output is capped at four rows and memory output at five.
     */
    private static void appendGpuAndMemoryDevfreq(StringBuilder sb) {
        List<DevfreqInfo> gpu = new ArrayList<>();
        List<DevfreqInfo> mem = new ArrayList<>();
        scanDevfreq(new File("/sys/class/devfreq"), gpu, mem);
        scanGpuKgsl(gpu);

        sb.append("GPU FREKANS\n");
        if (gpu.size() == 0) sb.append("- OS-Kilitli/Yok: GPU frekans yolu okunamadi.\n");
        else appendDevfreqList(sb, gpu, 4);
        sb.append('\n');

        sb.append("RAM / DDR FREKANS\n");
        if (mem.size() == 0) sb.append("- OS-Kilitli/Yok: DDR/MIF/devfreq yolu okunamadi.\n");
        else appendDevfreqList(sb, mem, 5);
        sb.append('\n');
    }

    /**
     * Gathers ufshcd0 identity and health fields, each trying the device/ path first and then the
     * direct path. It also adds one row per sd* or mmcblk* block device that exposes a model,
     * vendor or revision. Rows keep insertion order, and an empty result prints a single
     * OS-Kilitli/Yok line.
     */
    private static void appendUfs(StringBuilder sb) {
        sb.append("UFS / eMMC BILGI\n");
        List<String> rows = new ArrayList<>();
        addIfPresent(rows, "UFS model", firstText(new File("/sys/class/ufs/ufshcd0/device/model"), new File("/sys/class/ufs/ufshcd0/model")));
        addIfPresent(rows, "UFS vendor", firstText(new File("/sys/class/ufs/ufshcd0/device/manufacturer"), new File("/sys/class/ufs/ufshcd0/manufacturer")));
        addIfPresent(rows, "UFS rev", firstText(new File("/sys/class/ufs/ufshcd0/device/rev"), new File("/sys/class/ufs/ufshcd0/rev")));
        addIfPresent(rows, "Pre-EOL", firstText(new File("/sys/class/ufs/ufshcd0/device/health_descriptor/pre_eol_info"), new File("/sys/class/ufs/ufshcd0/health_descriptor/pre_eol_info")));
        addIfPresent(rows, "Lifetime A", firstText(new File("/sys/class/ufs/ufshcd0/device/health_descriptor/life_time_estimation_a"), new File("/sys/class/ufs/ufshcd0/health_descriptor/life_time_estimation_a")));
        addIfPresent(rows, "Lifetime B", firstText(new File("/sys/class/ufs/ufshcd0/device/health_descriptor/life_time_estimation_b"), new File("/sys/class/ufs/ufshcd0/health_descriptor/life_time_estimation_b")));

        File blk = new File("/sys/block");
        File[] blocks = blk.listFiles();
        if (blocks != null) {
            for (File b : blocks) {
                String name = b.getName();
                if (!(name.startsWith("sd") || name.startsWith("mmcblk"))) continue;
                String model = firstText(new File(b, "device/model"));
                String vendor = firstText(new File(b, "device/vendor"));
                String rev = firstText(new File(b, "device/rev"));
                // A block device is listed only when at least one of the three files has text. The
                // row joins vendor, model and rev in that order, skipping blanks.
                if (model.length() > 0 || vendor.length() > 0 || rev.length() > 0)
                    rows.add(name + ": " + joinNonEmpty(vendor, model, rev));
            }
        }
        if (rows.size() == 0) sb.append("- OS-Kilitli/Yok: UFS health/model sysfs acik degil.\n");
        else for (String r : rows) sb.append("- ").append(r).append('\n');
        sb.append('\n');
    }

    /**
     * Build fields are printed as the platform reports them. Kernel, SELinux and boot state go
     * through the file and getprop probes, each with its own fallback text.
     */
    private static void appendSoftware(StringBuilder sb, Context ctx, ActivityManager.MemoryInfo mi) {
        sb.append("YAZILIM / SISTEM KONTROL\n");
        sb.append("- Model: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        sb.append("- Android: ").append(Build.VERSION.RELEASE).append(" / SDK ").append(Build.VERSION.SDK_INT).append('\n');
        sb.append("- Patch: ").append(Build.VERSION.SECURITY_PATCH).append('\n');
        sb.append("- Build: ").append(Build.DISPLAY).append('\n');
        sb.append("- Fingerprint: ").append(Build.FINGERPRINT).append('\n');
        sb.append("- ABI: ").append(joinArray(Build.SUPPORTED_ABIS)).append('\n');
        sb.append("- Kernel: ").append(firstLine("/proc/version", "OS-Kilitli/Yok")).append('\n');
        sb.append("- SELinux: ").append(selinuxStatus()).append('\n');
        sb.append("- Verified boot: ").append(getProp("ro.boot.verifiedbootstate", "N/A"))
                .append(" | vbmeta: ").append(getProp("ro.boot.vbmeta.device_state", "N/A"))
                .append(" | tags: ").append(Build.TAGS != null ? Build.TAGS : "N/A").append('\n');
        // elapsedRealtime counts from boot and includes deep sleep, so this line shows time since
        // the last boot.
        sb.append("- Uptime: ").append(formatDuration(SystemClock.elapsedRealtime())).append('\n');

        if (mi != null) {
            // availMem is in bytes, and dividing by 1 MiB floors the result. For example,
            // 1,572,863,999 bytes prints as 1499 MB.
            sb.append("- RAM bos: ").append(mi.availMem / (1024L * 1024L)).append(" MB")
                    .append(" | low memory: ").append(mi.lowMemory ? "EVET" : "HAYIR").append('\n');
        }
        appendStorageSpace(sb, ctx);
        sb.append('\n');
    }

    /**
     * Prints live metrics and a verdict only after a test has started. A startedAtMs of zero or
     * less means no test has started, and the section stops after one line.
     */
    private static void appendLiveStability(StringBuilder sb, DiagStats s, ActivityManager.MemoryInfo mi) {
        sb.append("CANLI HABERLESME / STABILITE YORUMU\n");
        if (s.startedAtMs <= 0L) {
            sb.append("- Test baslatilmadi. CPU/RAM/UFS haberlesme yorumu icin 5/15/45 dk test calistirin.\n");
            return;
        }
        // While the test runs, elapsed time is measured up to now; afterwards it is measured up to
        // finishedAtMs. Both subtract startedAtMs, so all three must use the elapsedRealtime
        // clock. The max with zero keeps the printed duration from going negative.
        long elapsed = Math.max(0L, (s.running ? SystemClock.elapsedRealtime() : s.finishedAtMs) - s.startedAtMs);
        sb.append("- Test: ").append(s.profileName).append(" | sure: ").append(formatDuration(elapsed)).append('\n');
        // cpuOpsPerSec is shown in millions: 2,500,000 prints as 2.5M/s.
        sb.append("- CPU: ").append(String.format(Locale.US, "%.1fM/s", s.cpuOpsPerSec / 1e6))
                .append(" | drop ").append(String.format(Locale.US, "%.1f%%", s.cpuDropPct)).append('\n');
        sb.append("- RAM verify: ").append(s.ramMegabytesVerified).append(" MB")
                .append(" | pattern ").append(s.ramPatternName).append('\n');
        sb.append("- UFS: W ").append(String.format(Locale.US, "%.1f", s.writeMbps))
                .append(" / R ").append(String.format(Locale.US, "%.1f", s.readMbps)).append(" MB/s")
                .append(" | fsync ").append(String.format(Locale.US, "%.2f", s.ufsFsyncAvgMs)).append(" ms")
                .append(" | rnd ").append(String.format(Locale.US, "%.2f/%.2f", s.ufsRandomWriteAvgMs, s.ufsRandomReadAvgMs)).append(" ms\n");
        sb.append("- Ekran/GPU: FPS ").append(String.format(Locale.US, "%.1f", s.fps))
                .append(" | 1% Low ").append(String.format(Locale.US, "%.1f", s.fpsP99))
                .append(" | jank ").append(String.format(Locale.US, "%.1f%%", s.jankPct)).append('\n');
        sb.append("- Hata: ").append(s.verifyErrors).append(" | ekran olay: ").append(s.screenInterruptions).append('\n');
        sb.append("- Yorum: ").append(stabilityVerdict(s, mi)).append('\n');
    }

    /**
     * Uses the same thresholds and order as dataStatus. Change both together so the checklist and
     * this verdict agree.
     */
    private static String stabilityVerdict(DiagStats s, ActivityManager.MemoryInfo mi) {
        if (s.verifyErrors > 0 || s.crashes > 0) return "RISKLI - veri dogrulama hatasi var.";
        if (s.screenInterruptions > 0) return "TAKIP - test sirasinda ekran/uyku kesintisi kaydi var.";
        if (s.ufsFsyncAvgMs > 35.0 || s.ufsRandomWriteAvgMs > 15.0) return "TAKIP - UFS latency yuksek; reball/termal/yazilim etkisi incelenmeli.";
        if (s.cpuDropPct > 35.0 || s.jankPct > 18.0) return "TAKIP - yuk altinda performans dalgalanmasi var.";
        if (mi != null && mi.lowMemory) return "TAKIP - sistem low-memory durumunda.";
        // The wording differs from dataStatus, and the no-data case here reads VERI AZ instead of
        // TEST BEKLENIYOR.
        if (s.storagePasses <= 0 && s.ramMegabytesVerified <= 0 && s.cpuOps <= 0) return "VERI AZ - test henuz yeterli metrik uretmedi.";
        return "NORMAL - mevcut test verisinde belirgin haberlesme/veri hatasi yok.";
    }

    /**
     * Sorts each devfreq directory into the GPU list or the memory list by keywords in its
     * lower-cased id plus name. Entries matching neither list are dropped. GPU keywords are tested
     * first, so an entry matching both lands in GPU only.
     */
    private static void scanDevfreq(File root, List<DevfreqInfo> gpu, List<DevfreqInfo> mem) {
        File[] children = root.listFiles();
        if (children == null) return;
        for (File dir : children) {
            if (!dir.isDirectory()) continue;
            String id = dir.getName();
            String name = firstText(new File(dir, "name"));
            String all = (id + " " + name).toLowerCase(Locale.US);
            long cur = firstLong(new File(dir, "cur_freq"));
            // When max_freq is missing, available_frequencies is tried, and firstNumber takes its
            // first listed value. For example, "100000000 200000000" gives 100000000.
            long max = firstLong(new File(dir, "max_freq"), new File(dir, "available_frequencies"));
            String gov = firstText(new File(dir, "governor"));
            DevfreqInfo info = new DevfreqInfo(id, name, cur, max, gov);
            if (containsAny(all, "gpu", "kgsl", "mali", "g3d", "gfx", "adreno")) gpu.add(info);
            else if (containsAny(all, "ddr", "dram", "mif", "llcc", "mem", "bw_hwmon", "cpubw", "bus", "memory")) mem.add(info);
        }
    }

    /**
     * Adds one GPU entry from the KGSL node when the node exists and gives a positive current or
     * max clock. It tries gpuclk and max_gpuclk before the node's devfreq files.
     */
    private static void scanGpuKgsl(List<DevfreqInfo> gpu) {
        File kgsl = new File("/sys/class/kgsl/kgsl-3d0");
        if (!kgsl.exists()) return;
        long cur = firstLong(new File(kgsl, "gpuclk"), new File(kgsl, "devfreq/cur_freq"));
        long max = firstLong(new File(kgsl, "max_gpuclk"), new File(kgsl, "devfreq/max_freq"));
        if (cur > 0L || max > 0L) gpu.add(new DevfreqInfo("kgsl-3d0", "Adreno/KGSL", cur, max, firstText(new File(kgsl, "devfreq/governor"))));
    }

    /**
     * Prints up to limit rows, then a count of the rest. With limit 4 and six sources, four rows
     * print, followed by "... 2 kaynak daha var".
     */
    private static void appendDevfreqList(StringBuilder sb, List<DevfreqInfo> rows, int limit) {
        int shown = 0;
        for (DevfreqInfo r : rows) {
            if (shown >= limit) {
                sb.append("- ... ").append(rows.size() - shown).append(" kaynak daha var\n");
                break;
            }
            sb.append("- ").append(r.label()).append(": cur ").append(freqText(r.curHzLike))
                    .append(" | max ").append(freqText(r.maxHzLike));
            if (r.governor.length() > 0) sb.append(" | ").append(r.governor);
            sb.append('\n');
            shown++;
        }
    }

    /**
     * Reports free and total space of the data partition in whole GiB, floored. Any StatFs failure
     * prints OS-Kilitli/Yok instead.
     */
    private static void appendStorageSpace(StringBuilder sb, Context ctx) {
        try {
            StatFs st = new StatFs(Environment.getDataDirectory().getAbsolutePath());
            long block = st.getBlockSizeLong();
            long total = block * st.getBlockCountLong();
            // getAvailableBlocksLong counts blocks usable by apps, which can be fewer than the
            // free blocks.
            long avail = block * st.getAvailableBlocksLong();
            sb.append("- Depolama: bos ").append(avail / (1024L * 1024L * 1024L)).append(" GB / toplam ")
                    .append(total / (1024L * 1024L * 1024L)).append(" GB\n");
        } catch (Throwable t) {
            sb.append("- Depolama: OS-Kilitli/Yok\n");
        }
    }

    /**
     * Skips null or empty values, so absent sysfs fields add no row.
     */
    private static void addIfPresent(List<String> rows, String label, String value) {
        if (value != null && value.length() > 0) rows.add(label + ": " + value);
    }

    /**
     * Returns the first positive number found, trying files in order. Zero, negative values and
     * unreadable files fall through to the next file, and 0 means none worked.
     */
    private static long firstLong(File... files) {
        for (File f : files) {
            long v = firstNumber(firstText(f));
            if (v > 0L) return v;
        }
        return 0L;
    }

    /**
     * Returns the first non-empty trimmed first line among the files, or an empty string when none
     * has one.
     */
    private static String firstText(File... files) {
        for (File f : files) {
            String v = firstText(f);
            if (v.length() > 0) return v;
        }
        return "";
    }

    /**
     * Reads only the first line, trimmed. It returns an empty string when the file is null,
     * missing, not a regular file or empty, or when any read throws, such as on permission denial.
     * Callers treat empty as unavailable.
     */
    private static String firstText(File f) {
        try {
            if (f == null || !f.isFile()) return "";
            BufferedReader br = new BufferedReader(new FileReader(f));
            try {
                String s = br.readLine();
                return s == null ? "" : s.trim();
            } finally {
                br.close();
            }
        } catch (Throwable t) {
            return "";
        }
    }

    private static String firstLine(String path, String fallback) {
        String s = firstText(new File(path));
        return s.length() == 0 ? fallback : s;
    }

    /**
     * Parses the first whitespace-separated token that is a valid long and skips non-numeric
     * tokens. Example: "foo 1200 300" gives 1200. A decimal such as "1.5" or a token too large for
     * long is skipped.
     */
    private static long firstNumber(String s) {
        if (s == null) return 0L;
        s = s.trim();
        if (s.length() == 0) return 0L;
        String[] parts = s.split("\\s+");
        for (String p : parts) {
            try {
                return Long.parseLong(p);
            } catch (Throwable ignored) {}
        }
        return 0L;
    }

    /**
     * Runs getprop for one key and returns its trimmed first output line. A blank line, a start
     * failure or any exception returns fallback. So does a process still running after 400 ms,
     * which is killed first.
     */
    private static String getProp(String key, String fallback) {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(new String[]{"getprop", key});
            if (!p.waitFor(400L, TimeUnit.MILLISECONDS)) {
                p.destroyForcibly();
                return fallback;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            try {
                String s = br.readLine();
                return s == null || s.trim().length() == 0 ? fallback : s.trim();
            } finally {
                br.close();
            }
        } catch (Throwable t) {
            return fallback;
        } finally {
            // destroy in finally also runs on the normal path; it has no effect on a process that
            // has already exited.
            if (p != null) {
                p.destroy();
            }
        }
    }

    /**
     * Prefers the enforce file, where 1 means Enforcing and 0 means Permissive. When that file is
     * unreadable, the ro.boot.selinux property is reported as it stands, or N/A.
     */
    private static String selinuxStatus() {
        String enforce = firstText(new File("/sys/fs/selinux/enforce"));
        if ("1".equals(enforce)) return "Enforcing";
        if ("0".equals(enforce)) return "Permissive";
        return getProp("ro.boot.selinux", "N/A");
    }

    /**
     * Guesses the unit from magnitude, since sources mix Hz and kHz. Above 10,000,000 it divides
     * by a million, above 10,000 by a thousand, and otherwise prints the value as MHz. Examples:
     * 1804800 gives 1805 MHz, 585000000 gives 585 MHz, and 300 stays 300 MHz. Zero or less prints
     * OS-Kilitli/Yok.
     */
    private static String freqText(long khz) {
        if (khz <= 0L) return "OS-Kilitli/Yok";
        double v = khz;
        if (khz > 10_000_000L) v = khz / 1_000_000.0;
        else if (khz > 10_000L) v = khz / 1_000.0;
        return String.format(Locale.US, "%.0f MHz", v);
    }

    /**
     * Formats milliseconds as mm:ss, or as hh:mm:ss once a full hour is reached. 3725000 ms gives
     * 01:02:05, and 125000 ms gives 02:05.
     */
    private static String formatDuration(long ms) {
        long s = Math.max(0L, ms / 1000L);
        long h = s / 3600L;
        long m = (s % 3600L) / 60L;
        long ss = s % 60L;
        if (h > 0L) return String.format(Locale.US, "%02d:%02d:%02d", h, m, ss);
        return String.format(Locale.US, "%02d:%02d", m, ss);
    }

    /**
     * Joins the array with commas; null or empty gives N/A.
     */
    private static String joinArray(String[] arr) {
        if (arr == null || arr.length == 0) return "N/A";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(arr[i]);
        }
        return sb.toString();
    }

    /**
     * Joins the non-blank parts, trimmed, with single spaces. When all parts are blank, the result
     * is N/A.
     */
    private static String joinNonEmpty(String a, String b, String c) {
        StringBuilder sb = new StringBuilder();
        appendPart(sb, a);
        appendPart(sb, b);
        appendPart(sb, c);
        return sb.length() == 0 ? "N/A" : sb.toString();
    }

    private static void appendPart(StringBuilder sb, String p) {
        if (p == null || p.trim().length() == 0) return;
        if (sb.length() > 0) sb.append(' ');
        sb.append(p.trim());
    }

    /**
     * Uses a plain substring test, so short keywords also match inside longer words.
     */
    private static boolean containsAny(String s, String... words) {
        if (s == null) return false;
        for (String w : words) if (s.contains(w)) return true;
        return false;
    }

    /**
     * Returns true only for a non-empty string of digits; an empty string returns false.
     */
    private static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) if (!Character.isDigit(s.charAt(i))) return false;
        return s.length() > 0;
    }

    /**
     * Returns fallback on any parse failure, including a digit string too large for int.
     */
    private static int parseInt(String s, int fallback) {
        try { return Integer.parseInt(s); } catch (Throwable t) { return fallback; }
    }

    /**
     * Holds one core's cpufreq readings in kHz, where zero marks an unreadable value.
     */
    private static final class CpuFreq {
        final int index;
        final long curKhz;
        final long minKhz;
        final long maxKhz;
        final String governor;
        CpuFreq(int index, long curKhz, long minKhz, long maxKhz, String governor) {
            this.index = index;
            this.curKhz = curKhz;
            this.minKhz = minKhz;
            this.maxKhz = maxKhz;
            this.governor = governor == null ? "" : governor;
        }
    }

    /**
     * Holds one devfreq or KGSL source. The two frequency fields keep whatever unit the source
     * used, and freqText scales them by magnitude. Null strings become empty, so printing and
     * label need no null checks.
     */
    private static final class DevfreqInfo {
        final String id;
        final String name;
        final long curHzLike;
        final long maxHzLike;
        final String governor;
        DevfreqInfo(String id, String name, long curHzLike, long maxHzLike, String governor) {
            this.id = id == null ? "" : id;
            this.name = name == null ? "" : name;
            this.curHzLike = curHzLike;
            this.maxHzLike = maxHzLike;
            this.governor = governor == null ? "" : governor;
        }
        /**
         * Shows id and name together only when the name is non-empty and differs from the id. For
         * example, id devfreq0 with name gpu gives "devfreq0 / gpu".
         */
        String label() {
            if (name.length() > 0 && !id.equals(name)) return id + " / " + name;
            return id;
        }
    }
}
