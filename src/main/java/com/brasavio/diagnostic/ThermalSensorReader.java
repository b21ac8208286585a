/*
 * Gathers device temperatures from sysfs thermal zones, hwmon inputs, fixed vendor-specific sysfs
 * paths, HardwarePropertiesManager (only when a Context is supplied) and a shell dump of the
 * thermal service, and reduces them to one Snapshot. Readings in a plausible Celsius range are
 * sorted into CPU/SoC, GPU, memory, storage, battery or device-body groups by substring matches on
 * their names. Each accepted reading is also appended to a text summary and folded into a running
 * hottest reading. readSnapshot passes its group lists, hotspot and StringBuilders through helpers
 * that change them in place, then picks one CPU value and the hottest value of each other group. A
 * separate probe string counts what each source found.
 */
package com.brasavio.diagnostic;

import android.content.Context;
import android.os.Build;
import android.os.HardwarePropertiesManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Stateless: every call to readSnapshot starts from fresh local lists and builders, so nothing is
 * shared between calls.
 */
final class ThermalSensorReader {

    private static final String THERMAL_ROOT = "/sys/class/thermal";
    private static final String HWMON_ROOT = "/sys/class/hwmon";

    /**
     * One temperature sample. The valid flag, not the float, decides whether a sample counts,
     * because invalid readings carry NaN.
     */
    static final class Reading {
        final boolean valid;
        final float tempC;
        /**
         * Text label for the sample, for example a zone key such as thermal_zone3:cpu-0-0, a
         * hwmon:chip:label name or a fixed label for a direct path; preferredCpuReading matches on
         * it.
         */
        final String source;

        Reading(boolean valid, float tempC, String source) {
            this.valid = valid;
            this.tempC = tempC;
            this.source = source;
        }
    }

    /**
     * Result of one readSnapshot call. Each group reading is invalid when no source produced a
     * value in range.
     */
    static final class Snapshot {
        /**
         * Chosen by preferredCpuReading rather than as the maximum, so it can be lower than other
         * CPU samples.
         */
        final Reading cpu;
        final Reading gpu;
        final Reading memory;
        final Reading storage;
        final Reading battery;
        final Reading device;
        /**
         * Hottest accepted reading across every source and group, including thermal zones whose
         * type matched no group.
         */
        final Reading hotspot;
        /**
         * Counts only thermal_zone entries under /sys/class/thermal whose temp was in range;
         * hwmon, direct-path, hardware-property and thermal-service samples are not included.
         */
        final int readableZones;
        /**
         * Pipe-separated source=value pairs, or N/A when nothing was read; appendSummary stops
         * growing it near 4000 characters.
         */
        final String summary;
        /**
         * Pipe-separated diagnostic counters such as directory and line counts, capped near 3000
         * characters, or N/A when empty.
         */
        final String probeSummary;

        Snapshot(Reading cpu, Reading gpu, Reading memory, Reading storage, Reading battery, Reading device, Reading hotspot, int readableZones, String summary, String probeSummary) {
            this.cpu = cpu;
            this.gpu = gpu;
            this.memory = memory;
            this.storage = storage;
            this.battery = battery;
            this.device = device;
            this.hotspot = hotspot;
            this.readableZones = readableZones;
            this.summary = summary;
            this.probeSummary = probeSummary;
        }
    }

    /**
     * Counters filled by scanHwmon: chip directories seen, temp*_input files seen, and how many of
     * those gave an in-range value.
     */
    private static final class HwmonProbe {
        int dirs;
        int inputs;
        int readable;
    }

    /**
     * Thermal-service samples grouped the same way as the sysfs lists. Battery keeps only its
     * hottest sample, and lines counts every output line, parsed or not.
     */
    private static final class ThermalServiceRead {
        final List<Reading> cpu = new ArrayList<>();
        final List<Reading> gpu = new ArrayList<>();
        final List<Reading> memory = new ArrayList<>();
        final List<Reading> storage = new ArrayList<>();
        final List<Reading> device = new ArrayList<>();
        Reading battery = invalid();
        int lines;
    }

    /**
     * Name and Celsius value taken from one thermal-service output line; the value is used as-is
     * without the scaling that readTempC applies.
     */
    private static final class ParsedThermalTemperature {
        final String name;
        final float tempC;

        ParsedThermalTemperature(String name, float tempC) {
            this.name = name;
            this.tempC = tempC;
        }
    }

    private ThermalSensorReader() {}

    /**
     * Runs a whole snapshot with no Context, so hardware-property readings are skipped. The shell
     * probing still runs, so one call can wait up to about 1.3 s when both 650 ms commands time
     * out.
     */
    static Reading readCpuSocTemperature() {
        return readSnapshot().cpu;
    }

    static Snapshot readSnapshot() {
        return readSnapshot(null);
    }

    /**
     * Sources are read in a fixed order: thermal zones, hwmon, direct paths, hardware properties,
     * then the thermal service. On a tie, hotter keeps the earlier sample, so this order decides
     * which source label survives for hotspot and battery.
     */
    static Snapshot readSnapshot(Context context) {
        File root = new File(THERMAL_ROOT);
        File[] nodes = root.listFiles();
        Reading hotspot = invalid();
        Reading battery = invalid();
        List<Reading> cpuReadings = new ArrayList<>();
        List<Reading> gpuReadings = new ArrayList<>();
        List<Reading> memoryReadings = new ArrayList<>();
        List<Reading> storageReadings = new ArrayList<>();
        List<Reading> deviceReadings = new ArrayList<>();
        int readableZones = 0;
        StringBuilder summary = new StringBuilder();
        StringBuilder probe = new StringBuilder();
        // listFiles returns null when the directory is missing or unreadable, which shows up here
        // as -1 rather than 0.
        appendProbe(probe, "thermal_zone_dirs=" + (nodes == null ? -1 : nodes.length));
        if (nodes != null) {
            for (File node : nodes) {
                // Other entries in this directory, such as cooling devices, have no temperature
                // and are skipped.
                if (!node.getName().startsWith("thermal_zone")) continue;
                String type = readFirstLine(new File(node, "type"));
                Float tempC = readTempC(new File(node, "temp"));
                // Accepts -20 to 125 inclusive after scaling; a missing or unparsable temp file
                // gives null and is skipped without counting.
                if (tempC == null || tempC < -20f || tempC > 125f) continue;
                readableZones++;
                // The zone directory name keeps keys unique. A zone with no type file, or an empty
                // one, becomes for example thermal_zone5:unknown.
                String key = node.getName() + ":" + (type == null || type.length() == 0 ? "unknown" : type);
                Reading reading = new Reading(true, tempC, key);
                // Folded in before classification, so unclassified zones still count toward
                // hotspot and the summary.
                hotspot = hotter(hotspot, reading);
                // Order matters: isCpuSocType runs first and carries its own exclusion list, so a
                // type such as ddr_cpu goes to memory rather than CPU.
                if (isCpuSocType(type)) {
                    cpuReadings.add(reading);
                } else if (isGpuType(type)) {
                    gpuReadings.add(reading);
                } else if (isMemoryType(type)) {
                    memoryReadings.add(reading);
                } else if (isStorageType(type)) {
                    storageReadings.add(reading);
                } else if (isBatteryType(type)) {
                    // Battery zones are not kept in a list; only the hottest one survives.
                    battery = hotter(battery, reading);
                } else if (isDeviceBodyType(type)) {
                    deviceReadings.add(reading);
                }
                // Runs for every readable zone, whether or not it was classified.
                appendSummary(summary, key, tempC);
            }
        }
        appendProbe(probe, "thermal_zone_readable=" + readableZones);
        HwmonProbe hwmonProbe = new HwmonProbe();
        // scanHwmon adds to the five lists in place and returns the new hotspot seeded with the
        // zone maximum.
        Reading hwmon = scanHwmon(new File(HWMON_ROOT), hotspot, summary, hwmonProbe, cpuReadings, gpuReadings, memoryReadings, storageReadings, deviceReadings);
        appendProbe(probe, "hwmon_dirs=" + hwmonProbe.dirs);
        appendProbe(probe, "hwmon_temp_inputs=" + hwmonProbe.inputs);
        appendProbe(probe, "hwmon_readable=" + hwmonProbe.readable);
        // Overwriting hotspot loses nothing, because scanHwmon was seeded with it and its result
        // already holds the hottest thermal-zone reading.
        hotspot = hwmon;
        // Each fixed path is tried in turn; a path that does not exist on this device gives null
        // from readTempC and leaves lists, summary and hotspot unchanged.
        hotspot = addDirectReading(cpuReadings, hotspot, summary, "/sys/class/thermal/thermal_message/cpu_temp", "xiaomi:thermal_message:cpu_temp");
        hotspot = addDirectReading(cpuReadings, hotspot, summary, "/sys/class/thermal/thermal_message/ap_temp", "xiaomi:thermal_message:ap_temp");
        hotspot = addDirectReading(cpuReadings, hotspot, summary, "/sys/class/thermal/thermal_message/soc_temp", "xiaomi:thermal_message:soc_temp");
        hotspot = addDirectReading(gpuReadings, hotspot, summary, "/sys/class/thermal/thermal_message/gpu_temp", "xiaomi:thermal_message:gpu_temp");
        hotspot = addDirectReading(gpuReadings, hotspot, summary, "/sys/class/kgsl/kgsl-3d0/temp", "qualcomm:kgsl-3d0");
        hotspot = addDirectReading(gpuReadings, hotspot, summary, "/sys/devices/soc/5000000.qcom,kgsl-3d0/kgsl/kgsl-3d0/temp", "qualcomm:adreno/kgsl");
        hotspot = addDirectReading(memoryReadings, hotspot, summary, "/sys/class/thermal/thermal_message/ddr_temp", "xiaomi:thermal_message:ddr_temp");
        hotspot = addDirectReading(memoryReadings, hotspot, summary, "/sys/class/thermal/thermal_message/ram_temp", "xiaomi:thermal_message:ram_temp");
        hotspot = addDirectReading(storageReadings, hotspot, summary, "/sys/class/thermal/thermal_message/ufs_temp", "xiaomi:thermal_message:ufs_temp");
        hotspot = addDirectReading(deviceReadings, hotspot, summary, "/sys/class/thermal/thermal_message/board_sensor_temp", "xiaomi:thermal_message:board_sensor_temp");
        hotspot = addDirectReading(deviceReadings, hotspot, summary, "/sys/class/thermal/thermal_message/skin_temp", "xiaomi:thermal_message:skin_temp");
        hotspot = addDirectReading(deviceReadings, hotspot, summary, "/sys/class/thermal/thermal_message/pa_temp", "xiaomi:thermal_message:pa_temp");
        hotspot = addDirectReading(cpuReadings, hotspot, summary, "/sys/devices/virtual/sec/sec-ap-thermistor/temperature", "samsung:AP");
        hotspot = addDirectReading(cpuReadings, hotspot, summary, "/sys/devices/virtual/sec/exynos_tmu/curr_temp", "samsung:exynos_tmu");
        hotspot = addDirectReading(cpuReadings, hotspot, summary, "/sys/devices/platform/10080000.LITTLE/temp", "exynos:LITTLE");
        hotspot = addDirectReading(cpuReadings, hotspot, summary, "/sys/devices/platform/10080000.BIG/temp", "exynos:BIG");
        hotspot = addDirectReading(gpuReadings, hotspot, summary, "/sys/devices/platform/10080000.G3D/temp", "exynos:G3D");
        hotspot = addDirectReading(memoryReadings, hotspot, summary, "/sys/devices/platform/10080000.MIF/temp", "exynos:MIF/DRAM");
        hotspot = addDirectReading(storageReadings, hotspot, summary, "/sys/class/ufs/ufshcd0/device/temperature", "ufs:ufshcd0");
        hotspot = addDirectReading(storageReadings, hotspot, summary, "/sys/class/mmc_host/mmc0/mmc0:0001/temperature", "emmc:mmc0");
        hotspot = addDirectReading(deviceReadings, hotspot, summary, "/sys/devices/virtual/sec/sec-lp-thermistor/temperature", "samsung:LP/SKIN");
        hotspot = addDirectReading(deviceReadings, hotspot, summary, "/sys/devices/virtual/sec/sec-pa-thermistor/temperature", "samsung:PA");
        hotspot = addDirectReading(deviceReadings, hotspot, summary, "/sys/devices/platform/11540000.hsi2c/i2c-4/4-0034/surface_temp", "samsung:surface");

        // HardwarePropertiesManager needs a Context, so the no-argument overloads skip this whole
        // block.
        if (context != null) {
            // The probe queries the service again for each of the four types, separate from the
            // readings taken below.
            appendProbe(probe, hardwarePropertyProbe(context));
            hotspot = addHardwarePropertyReadings(context, cpuReadings, hotspot, summary, HardwarePropertiesManager.DEVICE_TEMPERATURE_CPU, "hardware:CPU");
            hotspot = addHardwarePropertyReadings(context, gpuReadings, hotspot, summary, HardwarePropertiesManager.DEVICE_TEMPERATURE_GPU, "hardware:GPU");
            hotspot = addHardwarePropertyReadings(context, deviceReadings, hotspot, summary, HardwarePropertiesManager.DEVICE_TEMPERATURE_SKIN, "hardware:SKIN");
            // Hardware battery values feed only the battery reading and hotspot; no list holds
            // them.
            Reading batteryHardware = hottestHardwareProperty(context, summary, HardwarePropertiesManager.DEVICE_TEMPERATURE_BATTERY, "hardware:BAT");
            battery = hotter(battery, batteryHardware);
            hotspot = hotter(hotspot, batteryHardware);
        }
        // Service samples are merged last, after all sysfs and hardware sources, and each one is
        // added to its list, hotspot and summary.
        ThermalServiceRead serviceRead = readThermalService();
        appendProbe(probe, "thermalservice_lines=" + serviceRead.lines);
        appendProbe(probe, "thermalservice_cpu/gpu/mem/storage/device/bat=" + serviceRead.cpu.size() + "/" + serviceRead.gpu.size() + "/" + serviceRead.memory.size() + "/" + serviceRead.storage.size() + "/" + serviceRead.device.size() + "/" + (serviceRead.battery.valid ? "1" : "0"));
        for (Reading r : serviceRead.cpu) {
            cpuReadings.add(r);
            hotspot = hotter(hotspot, r);
            appendSummary(summary, r.source, r.tempC);
        }
        for (Reading r : serviceRead.gpu) {
            gpuReadings.add(r);
            hotspot = hotter(hotspot, r);
            appendSummary(summary, r.source, r.tempC);
        }
        for (Reading r : serviceRead.memory) {
            memoryReadings.add(r);
            hotspot = hotter(hotspot, r);
            appendSummary(summary, r.source, r.tempC);
        }
        for (Reading r : serviceRead.storage) {
            storageReadings.add(r);
            hotspot = hotter(hotspot, r);
            appendSummary(summary, r.source, r.tempC);
        }
        for (Reading r : serviceRead.device) {
            deviceReadings.add(r);
            hotspot = hotter(hotspot, r);
            appendSummary(summary, r.source, r.tempC);
        }
        // hotter ignores an invalid candidate, so this is a no-op when the service reported no
        // battery sample.
        battery = hotter(battery, serviceRead.battery);
        // Guarded separately because appendSummary would otherwise write N/A=NaNC for the
        // placeholder.
        if (serviceRead.battery.valid) {
            hotspot = hotter(hotspot, serviceRead.battery);
            appendSummary(summary, serviceRead.battery.source, serviceRead.battery.tempC);
        }
        // CPU uses a preference order (HAL AP, then AP sensor, then median), while every other
        // group reports its maximum.
        Reading cpuStable = preferredCpuReading(cpuReadings);
        Reading gpuMax = hottest(gpuReadings);
        Reading memoryMax = hottest(memoryReadings);
        Reading storageMax = hottest(storageReadings);
        Reading deviceMax = hottest(deviceReadings);
        return new Snapshot(cpuStable, gpuMax, memoryMax, storageMax, battery, deviceMax, hotspot, readableZones, summary.length() == 0 ? "N/A" : summary.toString(), probe.length() == 0 ? "N/A" : probe.toString());
    }

    private static Snapshot emptySnapshot() {
        return new Snapshot(invalid(), invalid(), invalid(), invalid(), invalid(), invalid(), invalid(), 0, "N/A", "N/A");
    }

    /**
     * Placeholder for no data. A fresh instance is returned on each call, and callers test the
     * valid flag rather than the NaN value.
     */
    private static Reading invalid() {
        return new Reading(false, Float.NaN, "N/A");
    }

    /**
     * Null or invalid candidates never replace current. An invalid current is always replaced by a
     * valid candidate, and ties keep current, so 40.0 against 40.0 returns the first sample.
     */
    private static Reading hotter(Reading current, Reading candidate) {
        if (candidate == null || !candidate.valid) return current;
        if (current == null || !current.valid || candidate.tempC > current.tempC) return candidate;
        return current;
    }

    /**
     * Returns an invalid reading for a null or empty list. For example, samples 41.2, 47.8 and
     * 45.0 yield 47.8.
     */
    private static Reading hottest(List<Reading> readings) {
        Reading max = invalid();
        if (readings == null) return max;
        for (Reading r : readings) max = hotter(max, r);
        return max;
    }

    /**
     * Sorts the caller's list in place, so the list's order changes. For an even count it takes
     * the upper middle: temperatures 40, 45, 50, 55 give index 2, which is 50.
     */
    private static Reading median(List<Reading> readings) {
        if (readings == null || readings.size() == 0) return invalid();
        Collections.sort(readings, new Comparator<Reading>() {
            @Override public int compare(Reading a, Reading b) {
                return Float.compare(a.tempC, b.tempC);
            }
        });
        Reading mid = readings.get(readings.size() / 2);
        // The label records the sample count and the source of the chosen middle sample, for
        // example CPU/SoC median 4 zone | thermal_zone2:cpu-1-0.
        return new Reading(true, mid.tempC, "CPU/SoC median " + readings.size() + " zone | " + mid.source);
    }

    /**
     * Priority: the hottest thermal-service AP sample, then the hottest other AP-labelled sample,
     * then the median of all CPU samples. The median keeps one hot core from dominating when no AP
     * sensor exists.
     */
    private static Reading preferredCpuReading(List<Reading> readings) {
        if (readings == null || readings.size() == 0) return invalid();
        Reading hal = invalid();
        Reading sysfsAp = invalid();
        for (Reading reading : readings) {
            // Checked first because isApCpuSource also matches thermalservice:ap; without this
            // order HAL samples would fall into the sysfs bucket.
            if (isHalApCpuSource(reading.source)) {
                hal = hotter(hal, reading);
            } else if (isApCpuSource(reading.source)) {
                sysfsAp = hotter(sysfsAp, reading);
            }
        }
        if (hal.valid) return new Reading(true, hal.tempC, "CPU/AP HAL | " + hal.source);
        if (sysfsAp.valid) return new Reading(true, sysfsAp.tempC, "CPU/AP | " + sysfsAp.source);
        return median(readings);
    }

    /**
     * Matches only a thermal-service sample whose name was exactly AP, ignoring case.
     */
    private static boolean isHalApCpuSource(String source) {
        if (source == null) return false;
        String value = source.toLowerCase(Locale.US);
        return value.equals("thermalservice:ap");
    }

    private static boolean isApCpuSource(String source) {
        if (source == null) return false;
        String value = source.toLowerCase(Locale.US);
        // The endsWith test also accepts any label whose last segment is ap, for example a
        // thermal_zone key whose type was ap, or the direct-path AP thermistor label.
        return value.equals("samsung:ap") || value.equals("thermalservice:ap") || value.endsWith(":ap") || value.contains("sec-ap-thermistor");
    }

    /**
     * Reads one fixed sysfs file, scaled by readTempC. An accepted value is appended to the given
     * list and the summary, and the updated hottest reading is returned; otherwise current comes
     * back unchanged.
     */
    private static Reading addDirectReading(List<Reading> readings, Reading current, StringBuilder summary, String path, String name) {
        Float tempC = readTempC(new File(path));
        if (tempC == null || tempC < -20f || tempC > 125f) return current;
        Reading reading = new Reading(true, tempC, name);
        readings.add(reading);
        appendSummary(summary, name, tempC);
        return hotter(current, reading);
    }

    /**
     * Walks each hwmon chip directory and reads every tempN_input file. Each in-range sample is
     * classified by its chip:label name and added to a list, the summary and the running hottest
     * reading, while the probe counters are updated along the way.
     */
    private static Reading scanHwmon(File root, Reading current, StringBuilder summary, HwmonProbe probe, List<Reading> cpuReadings, List<Reading> gpuReadings, List<Reading> memoryReadings, List<Reading> storageReadings, List<Reading> deviceReadings) {
        Reading hotspot = current;
        File[] chips = root.listFiles();
        // A missing or unreadable hwmon root leaves every probe counter at zero.
        if (chips == null) return current;
        for (File chip : chips) {
            if (!chip.isDirectory()) continue;
            probe.dirs++;
            // The chip name file is optional; readFirstLine returns null for it and joinSensorName
            // then substitutes unknown.
            String name = readFirstLine(new File(chip, "name"));
            File[] files = chip.listFiles();
            if (files == null) continue;
            for (File file : files) {
                String fileName = file.getName();
                if (!fileName.startsWith("temp") || !fileName.endsWith("_input")) continue;
                probe.inputs++;
                // Strips the _input suffix so the matching label file can be found, for example
                // temp2_input becomes temp2 and then temp2_label.
                String prefix = fileName.substring(0, fileName.length() - "_input".length());
                String label = readFirstLine(new File(chip, prefix + "_label"));
                String sensorName = joinSensorName(name, label, fileName);
                Float tempC = readTempC(file);
                // The range check happens after probe.inputs is counted, so inputs minus readable
                // gives the number of unreadable or out-of-range files.
                if (tempC == null || tempC < -20f || tempC > 125f) continue;
                probe.readable++;
                Reading reading = new Reading(true, tempC, "hwmon:" + sensorName);
                // There is no battery branch here, so a battery-named hwmon input falls through to
                // the device list.
                if (isCpuSocType(sensorName)) {
                    cpuReadings.add(reading);
                } else if (isGpuType(sensorName)) {
                    gpuReadings.add(reading);
                } else if (isMemoryType(sensorName)) {
                    memoryReadings.add(reading);
                } else if (isStorageType(sensorName)) {
                    storageReadings.add(reading);
                } else if (isDeviceBodyType(sensorName)) {
                    deviceReadings.add(reading);
                } else {
                    // Inputs that match no category are still kept as device readings, unlike
                    // thermal-service names, which are dropped.
                    deviceReadings.add(reading);
                }
                appendSummary(summary, reading.source, reading.tempC);
                hotspot = hotter(hotspot, reading);
            }
        }
        return hotspot;
    }

    /**
     * An empty or missing label falls back to the file name, for example chip abc with no label
     * gives abc:temp1_input.
     */
    private static String joinSensorName(String chipName, String label, String fallback) {
        String chip = chipName == null || chipName.length() == 0 ? "unknown" : chipName;
        String item = label == null || label.length() == 0 ? fallback : label;
        return chip + ":" + item;
    }

    /**
     * The service returns one value per sensor of the requested type. Each finite value in range
     * becomes prefix[i], for example hardware:CPU[2] for the third entry, and is added to the list
     * and summary.
     */
    private static Reading addHardwarePropertyReadings(Context context, List<Reading> readings, Reading current, StringBuilder summary, int deviceType, String prefix) {
        float[] values = readHardwarePropertyTemperatures(context, deviceType);
        if (values == null) return current;
        Reading result = current;
        for (int i = 0; i < values.length; i++) {
            float tempC = values[i];
            if (Float.isNaN(tempC) || Float.isInfinite(tempC) || tempC < -20f || tempC > 125f) continue;
            Reading reading = new Reading(true, tempC, prefix + "[" + i + "]");
            readings.add(reading);
            appendSummary(summary, reading.source, tempC);
            result = hotter(result, reading);
        }
        return result;
    }

    /**
     * Works like addHardwarePropertyReadings but adds to no list and returns only the hottest
     * entry, or an invalid reading when none pass the range check.
     */
    private static Reading hottestHardwareProperty(Context context, StringBuilder summary, int deviceType, String prefix) {
        float[] values = readHardwarePropertyTemperatures(context, deviceType);
        Reading max = invalid();
        if (values == null) return max;
        for (int i = 0; i < values.length; i++) {
            float tempC = values[i];
            if (Float.isNaN(tempC) || Float.isInfinite(tempC) || tempC < -20f || tempC > 125f) continue;
            Reading reading = new Reading(true, tempC, prefix + "[" + i + "]");
            appendSummary(summary, reading.source, tempC);
            max = hotter(max, reading);
        }
        return max;
    }

    /**
     * Calls HardwarePropertiesManager.getDeviceTemperatures through reflection for the current
     * temperatures. The manager exists from API 24. Any failure, including an exception thrown by
     * the call itself, yields null.
     */
    private static float[] readHardwarePropertyTemperatures(Context context, int deviceType) {
        try {
            if (Build.VERSION.SDK_INT < 24 || context == null) return null;
            Object service = context.getSystemService(Context.HARDWARE_PROPERTIES_SERVICE);
            if (service == null) return null;
            Method method = service.getClass().getMethod("getDeviceTemperatures", int.class, int.class);
            Object result = method.invoke(service, deviceType, HardwarePropertiesManager.TEMPERATURE_CURRENT);
            return result instanceof float[] ? (float[]) result : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Produces text such as hpm_cpu=8 | hpm_gpu=null, where null means the reflective call
     * returned nothing usable.
     */
    private static String hardwarePropertyProbe(Context context) {
        StringBuilder sb = new StringBuilder();
        appendProbe(sb, "hpm_cpu=" + hardwarePropertyLength(context, HardwarePropertiesManager.DEVICE_TEMPERATURE_CPU));
        appendProbe(sb, "hpm_gpu=" + hardwarePropertyLength(context, HardwarePropertiesManager.DEVICE_TEMPERATURE_GPU));
        appendProbe(sb, "hpm_bat=" + hardwarePropertyLength(context, HardwarePropertiesManager.DEVICE_TEMPERATURE_BATTERY));
        appendProbe(sb, "hpm_skin=" + hardwarePropertyLength(context, HardwarePropertiesManager.DEVICE_TEMPERATURE_SKIN));
        return sb.toString();
    }

    /**
     * Reports an array length, or null when readHardwarePropertyTemperatures gave no array.
     */
    private static String hardwarePropertyLength(Context context, int deviceType) {
        try {
            float[] values = readHardwarePropertyTemperatures(context, deviceType);
            return values == null ? "null" : String.valueOf(values.length);
        } catch (SecurityException ignored) {
            return "security";
        } catch (Throwable ignored) {
            return "error";
        }
    }

    /**
     * Prefers dumpsys output and falls back to cmd thermalservice. Names that fit no category are
     * dropped and do not reach hotspot.
     */
    private static ThermalServiceRead readThermalService() {
        ThermalServiceRead out = new ThermalServiceRead();
        String output = runShortCommand("dumpsys thermalservice");
        // runShortCommand returns an empty string rather than null on timeout or failure, so the
        // empty check is what triggers the fallback in practice.
        if (output == null || output.length() == 0 || output.toLowerCase(Locale.US).contains("permission denial")) {
            output = runShortCommand("cmd thermalservice");
        }
        if (output == null || output.length() == 0) return out;
        // readProcessStream keeps at most 120 lines, so temperature entries further down a long
        // dump are never parsed.
        String[] lines = output.split("\\r?\\n");
        out.lines = lines.length;
        for (String line : lines) {
            ParsedThermalTemperature parsed = parseThermalServiceLine(line);
            if (parsed == null) continue;
            Reading reading = new Reading(true, parsed.tempC, "thermalservice:" + parsed.name);
            // The order decides overlaps: a name containing both cpu and batt counts as CPU,
            // because the CPU test runs first.
            if (isCpuServiceName(parsed.name)) {
                out.cpu.add(reading);
            } else if (isGpuServiceName(parsed.name)) {
                out.gpu.add(reading);
            } else if (isMemoryServiceName(parsed.name)) {
                out.memory.add(reading);
            } else if (isStorageServiceName(parsed.name)) {
                out.storage.add(reading);
            } else if (isBatteryServiceName(parsed.name)) {
                out.battery = hotter(out.battery, reading);
            } else if (isDeviceServiceName(parsed.name)) {
                out.device.add(reading);
            }
        }
        return out;
    }

    /**
     * Expects a line such as Temperature{mValue=38.5, mType=0, mName=AP, mStatus=0}, which yields
     * name AP and value 38.5. Lines without all three markers return null.
     */
    private static ParsedThermalTemperature parseThermalServiceLine(String line) {
        if (line == null || line.indexOf("Temperature{") < 0) return null;
        int valuePos = line.indexOf("mValue=");
        int namePos = line.indexOf("mName=");
        if (valuePos < 0 || namePos < 0) return null;
        // The constant 7 is the length of mValue= and 6 is the length of mName=; the value must be
        // followed by a comma.
        int valueEnd = line.indexOf(',', valuePos + 7);
        if (valueEnd < 0) return null;
        String valueText = line.substring(valuePos + 7, valueEnd).trim();
        int nameStart = namePos + 6;
        int nameEnd = line.indexOf(',', nameStart);
        // When mName is the last field, the name ends at the closing brace instead of a comma.
        if (nameEnd < 0) nameEnd = line.indexOf('}', nameStart);
        if (nameEnd < 0) return null;
        String name = line.substring(nameStart, nameEnd).trim();
        if (name.length() == 0) return null;
        try {
            float tempC = Float.parseFloat(valueText);
            // Bounds here are exclusive, unlike the inclusive sysfs check, so exactly 125.0 is
            // dropped. An exact 0 for a name containing sub is also dropped.
            if (tempC <= -20f || tempC >= 125f || (tempC == 0f && name.toLowerCase(Locale.US).contains("sub"))) return null;
            return new ParsedThermalTemperature(name, tempC);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Runs the command through sh -c and returns stdout, or stderr when stdout is empty. A timeout
     * or any exception gives an empty string, never null.
     */
    private static String runShortCommand(String command) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[] {"sh", "-c", command});
            // Output is read only after the process has exited within 650 ms; a process still
            // running at that point is killed and its output discarded.
            boolean completed = process.waitFor(650L, TimeUnit.MILLISECONDS);
            if (!completed) {
                try {
                    process.destroyForcibly();
                } catch (Throwable ignored) {
                }
                return "";
            }
            String out = readProcessStream(process.getInputStream());
            if (out.length() == 0) out = readProcessStream(process.getErrorStream());
            return out;
        } catch (Throwable ignored) {
            return "";
        } finally {
            // Runs on every path, including after destroyForcibly, so the process is always
            // released.
            if (process != null) {
                try {
                    process.destroy();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Joins lines with newline and no trailing separator. Any read error gives an empty string,
     * even if some lines were already collected.
     */
    private static String readProcessStream(InputStream stream) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder sb = new StringBuilder();
            String line;
            int count = 0;
            // readLine runs before the count test, so once 120 lines are stored, one more line is
            // read and discarded before the loop ends.
            while ((line = reader.readLine()) != null && count < 120) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(line);
                count++;
            }
            reader.close();
            return sb.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static boolean isCpuServiceName(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(Locale.US);
        // Matching is by substring except for ap, which must match exactly, so a name like cap is
        // not counted as CPU.
        return n.equals("ap") || n.contains("cpu") || n.contains("soc") || n.contains("apc") || n.contains("big") || n.contains("little") || n.contains("prime") || n.contains("cluster");
    }

    private static boolean isGpuServiceName(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(Locale.US);
        return n.contains("gpu") || n.contains("g3d") || n.contains("mali") || n.contains("adreno") || n.contains("kgsl") || n.contains("gfx");
    }

    /**
     * Only an exact bat matches that short form; longer names need batt or battery somewhere in
     * them.
     */
    private static boolean isBatteryServiceName(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(Locale.US);
        return n.equals("bat") || n.contains("battery") || n.contains("batt") || n.contains("mainbat");
    }

    /**
     * Reuses the sysfs memory substring rules so both sources classify the same way.
     */
    private static boolean isMemoryServiceName(String name) {
        return isMemoryType(name);
    }

    private static boolean isStorageServiceName(String name) {
        return isStorageType(name);
    }

    /**
     * pa must match the whole name, while the other tokens match anywhere in it.
     */
    private static boolean isDeviceServiceName(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(Locale.US);
        return n.contains("skin") || n.equals("pa") || n.contains("usb") || n.contains("case") || n.contains("board") || n.contains("pmic");
    }

    /**
     * The cap is checked before appending, so the text can pass 4000 characters by one entry. Each
     * entry looks like thermal_zone3:cpu=45.2C.
     */
    private static void appendSummary(StringBuilder sb, String source, float tempC) {
        if (sb.length() >= 4000) return;
        if (sb.length() > 0) sb.append(" | ");
        sb.append(source).append('=').append(format(tempC)).append('C');
    }

    /**
     * The hardware-property probe is appended as one item even though it contains its own pipe
     * separators.
     */
    private static void appendProbe(StringBuilder sb, String text) {
        if (text == null || text.length() == 0) return;
        if (sb.length() >= 3000) return;
        if (sb.length() > 0) sb.append(" | ");
        sb.append(text);
    }

    /**
     * A type that hits any excluded word is rejected before the CPU tokens are tested. For
     * example, wifi_soc contains soc but is rejected by wifi, and the bare type ap fails because
     * only ap_ with an underscore counts.
     */
    private static boolean isCpuSocType(String type) {
        if (type == null) return false;
        String t = type.toLowerCase(Locale.US);
        if (t.contains("battery") || t.contains("batt") || t.contains("charger") || t.contains("usb") || t.contains("skin") || t.contains("display") || t.contains("modem") || t.contains("wifi") || t.contains("camera") || t.contains("pa_") || t.contains("xo_") || t.contains("ddr") || t.contains("dram") || t.contains("memory") || t.equals("mem") || t.contains(" ram") || t.contains("_ram") || t.contains("ufs") || t.contains("emmc") || t.contains("storage") || t.contains("flash") || t.contains("nand")) return false;
        return t.contains("cpu") || t.contains("soc") || t.contains("ap_") || t.contains("apc") || t.contains("msm_therm") || t.contains("tsens") || t.contains("mtktscpu") || t.contains("mtktsap") || t.contains("cluster") || t.contains("little") || t.contains("big") || t.contains("prime") || t.contains("gold") || t.contains("silver") || t.contains("cpuss");
    }

    /**
     * Tested after isCpuSocType in the callers, so a name matching both is counted as CPU.
     */
    private static boolean isGpuType(String type) {
        if (type == null) return false;
        String t = type.toLowerCase(Locale.US);
        return t.contains("gpu") || t.contains("gpuss") || t.contains("mali") || t.contains("adreno") || t.contains("kgsl") || t.contains("gfx") || t.contains("g3d");
    }

    /**
     * mif and the bare mem form match memory-interface names. mem must be the whole type unless it
     * is preceded by an underscore or a space.
     */
    private static boolean isMemoryType(String type) {
        if (type == null) return false;
        String t = type.toLowerCase(Locale.US);
        return t.contains("ddr") || t.contains("dram") || t.contains("lpddr") || t.contains("memory") || t.equals("mem") || t.contains("_mem") || t.contains(" mem") || t.contains("mif") || t.contains("ram_therm") || t.contains("mtktsabb") || t.contains("tsram");
    }

    /**
     * mmc also matches any name containing emmc, so the emmc token is covered twice.
     */
    private static boolean isStorageType(String type) {
        if (type == null) return false;
        String t = type.toLowerCase(Locale.US);
        return t.contains("ufs") || t.contains("ufshc") || t.contains("emmc") || t.contains("mmc") || t.contains("storage") || t.contains("flash") || t.contains("nand");
    }

    /**
     * batt also covers battery; any name containing either goes to the battery slot in
     * readSnapshot.
     */
    private static boolean isBatteryType(String type) {
        if (type == null) return false;
        String t = type.toLowerCase(Locale.US);
        return t.contains("battery") || t.contains("batt");
    }

    /**
     * Reached only after CPU, GPU, memory, storage and battery tests fail, so xo_therm and
     * pa_therm types, which isCpuSocType excludes, land here.
     */
    private static boolean isDeviceBodyType(String type) {
        if (type == null) return false;
        String t = type.toLowerCase(Locale.US);
        return t.contains("skin") || t.contains("case") || t.contains("board") || t.contains("board_sensor") || t.contains("pmic") || t.contains("pm_") || t.contains("xo_therm") || t.contains("xo") || t.contains("quiet_therm") || t.contains("shell") || t.contains("pa_therm") || t.contains("pa_sensor") || t.contains("ambient");
    }

    // Sensors report in milli-, centi- or deci-degrees; scale large raw values down to Celsius.
    private static Float readTempC(File file) {
        // Worked cases: 45000 gives 45.0, 4500 gives 45.0, 450 gives 45.0 and 45 stays 45. Exactly
        // 10000 is not above the first bound and gives 100.0. Negative values are never scaled, so
        // -5000 stays -5000 and the callers' range check drops it.
        String text = readFirstLine(file);
        if (text == null || text.length() == 0) return null;
        try {
            float value = Float.parseFloat(text.trim());
            if (value > 10000f) return value / 1000f;
            if (value > 1000f) return value / 100f;
            if (value > 150f) return value / 10f;
            return value;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the trimmed first line, an empty string for an empty file, or null when the file is
     * missing, unreadable or any error occurs.
     */
    private static String readFirstLine(File file) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line = reader.readLine();
                return line == null ? "" : line.trim();
            } finally {
                reader.close();
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale is, so summaries
     * look the same on every device.
     */
    private static String format(float value) {
        return String.format(Locale.US, "%.1f", value);
    }
}
