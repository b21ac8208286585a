/*
 * Immutable description of a diagnostic run: its name and length, which of the CPU, RAM and
 * storage loads to include, and a visual mode taken from the four constants.
 */
package com.brasavio.diagnostic;

final class TestProfile {
    static final int VISUAL_FAST = 1;
    static final int VISUAL_STANDARD = 2;
    static final int VISUAL_BURN_IN = 3;
    static final int VISUAL_HARDWARE = 4;

    final String name;
    final long durationMs;
    final boolean cpu;
    final boolean ram;
    final boolean storage;
    final int visualMode;

    TestProfile(String name, long durationMin, boolean cpu, boolean ram, boolean storage) {
        this(name, durationMin, cpu, ram, storage, defaultVisualMode(durationMin));
    }

    TestProfile(String name, long durationMin, boolean cpu, boolean ram, boolean storage, int visualMode) {
        this.name = name;
        // Minutes become milliseconds, so 30 becomes 1,800,000.
        this.durationMs = durationMin * 60_000L;
        this.cpu = cpu;
        this.ram = ram;
        this.storage = storage;
        this.visualMode = visualMode;
    }

    /**
     * Derives the mode from length alone: 5 minutes or less is fast, 45 or more is burn-in, and
     * anything between is standard. VISUAL_HARDWARE is reachable only through the six-argument
     * constructor.
     */
    private static int defaultVisualMode(long durationMin) {
        if (durationMin <= 5) return VISUAL_FAST;
        if (durationMin >= 45) return VISUAL_BURN_IN;
        return VISUAL_STANDARD;
    }
}
