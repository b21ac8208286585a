/*
 * Runs a timed device stress test on a thread pool. CPU workers spin an integer mixing loop and
 * count operations. A RAM worker fills byte blocks with rotating patterns and checks them. A
 * storage worker writes a probe file, syncs it, reads it back, compares SHA-256 hashes and then
 * measures small random write and read latency. Every task writes into the shared DiagStats and
 * increments error and crash counters under its monitor. start() ends any earlier run, resets the
 * stats and hands one fresh stop flag to that run's tasks, which stop() or the timer raises; the
 * timer then posts onFinished to the main thread.
 */
package com.brasavio.diagnostic;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

final class DiagnosticEngine {
    private static final int RAM_BLOCK_BYTES = 8 * 1024 * 1024;
    /**
     * The storage pass writes 64 MiB in 4 MiB blocks, while the latency probe does 64 passes of
     * single 4 KiB blocks.
     */
    private static final int STORAGE_FILE_BYTES = 64 * 1024 * 1024;
    private static final int STORAGE_BLOCK_BYTES = 4 * 1024 * 1024;
    private static final int STORAGE_LATENCY_BLOCK_BYTES = 4096;
    private static final int STORAGE_LATENCY_PASSES = 64;
    /**
     * These fixed bytes serve pattern indexes 0 to 3 only; the names array has six entries, and
     * ramValue computes indexes 4 and 5.
     */
    private static final int[] RAM_PATTERNS = new int[]{0x00, 0xff, 0xaa, 0x55};
    private static final String[] RAM_PATTERN_NAMES = new String[]{"0x00", "0xFF", "0xAA", "0x55", "Walking bit", "Pseudo-random"};

    private final Context context;
    private final Handler mainHandler;
    private final DiagStats stats;
    /**
     * The flag starts raised, so stop() before any start() sees no live run; start() replaces it.
     */
    private AtomicBoolean stop = new AtomicBoolean(true);
    private final List<Future<?>> futures = new ArrayList<>();
    private ExecutorService executor;
    /** Set by the activity: the end of a run, handed to the main thread by the timer. */
    Runnable onFinished;

    DiagnosticEngine(Context context, Handler mainHandler, DiagStats stats) {
        // The application context is kept, which outlives any activity, and is only used for the
        // files directory.
        this.context = context.getApplicationContext();
        this.mainHandler = mainHandler;
        this.stats = stats;
    }

    boolean isRunning() {
        return stats.running;
    }

    void start(final TestProfile profile, final String testId) {
        // Any earlier pool is shut down and its run stamped as stopped before the stats are reset.
        stop();
        // At least two CPU threads run even on a single-core device, e.g. 1 core gives 2 and 8
        // cores give 8; none run when CPU is off.
        final int cpuThreads = profile.cpu ? Math.max(2, Runtime.getRuntime().availableProcessors()) : 0;
        stats.reset(SystemClock.elapsedRealtime(), profile.durationMs, cpuThreads, profile, testId);
        // Each run gets its own stop flag, so a worker of an earlier run that is still winding down
        // keeps seeing its own flag raised.
        stop = new AtomicBoolean(false);
        // Tasks capture this local rather than the field, so a later start() swapping the field
        // cannot lower their flag.
        final AtomicBoolean runStop = stop;

        // One thread per CPU worker, one each for RAM and storage, and one for the timer; e.g. 8
        // CPU threads with RAM and storage gives 8+1+1+1 = 11.
        executor = Executors.newFixedThreadPool(Math.max(1, cpuThreads + (profile.ram ? 1 : 0) + (profile.storage ? 1 : 0) + 1));

        if (profile.cpu) {
            for (int i = 0; i < cpuThreads; i++) {
                final int id = i;
                futures.add(executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        runCpuWorker(id, runStop);
                    }
                }));
            }
        }
        if (profile.ram) {
            futures.add(executor.submit(new Runnable() {
                @Override
                public void run() {
                    runRamWorker(runStop);
                }
            }));
        }
        if (profile.storage) {
            futures.add(executor.submit(new Runnable() {
                @Override
                public void run() {
                    runStorageWorker(runStop);
                }
            }));
        }
        // The timer is always submitted, so a run with no test selected still ends after
        // durationMs.
        futures.add(executor.submit(new Runnable() {
            @Override
            public void run() {
                runTimer(runStop);
            }
        }));
    }

    void stop() {
        stop.set(true);
        // The finish time and phase are stamped only once, so they are not overwritten if the
        // timer already ended the run.
        if (stats.running && stats.finishedAtMs == 0L) {
            stats.finishedAtMs = SystemClock.elapsedRealtime();
            stats.phase = "Test durduruldu";
        }
        stats.running = false;
        if (executor != null) {
            // shutdownNow interrupts the pool threads, but the loops here exit through the raised
            // flag.
            executor.shutdownNow();
            executor = null;
        }
        futures.clear();
    }

    private boolean timeExpired() {
        // Uses the same elapsedRealtime clock that start() passed to stats.reset, so sleep time of
        // the device counts toward the duration.
        return SystemClock.elapsedRealtime() - stats.startedAtMs >= stats.durationMs;
    }

    private void runTimer(AtomicBoolean stop) {
        while (!stop.get() && !timeExpired()) {
            // Polling every 250 ms means a stop or the deadline is noticed within about a quarter
            // second.
            SystemClock.sleep(250L);
        }
        // The timer raises the shared stop flag, which makes every worker leave its loop, even one
        // that has not yet seen the time run out. A run that stop() ended is already stamped.
        if (!stop.getAndSet(true)) {
            stats.finishedAtMs = SystemClock.elapsedRealtime();
            stats.running = false;
            stats.phase = stats.verifyErrors == 0 ? "Test tamamlandi" : "Hata ile tamamlandi";
        }
        // Posted whether the deadline or stop() raised the flag, so onFinished also runs after a
        // manual stop.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onFinished != null) onFinished.run();
            }
        });
    }

    private void runCpuWorker(int workerIndex, AtomicBoolean stop) {
        // XOR with the worker index gives each CPU thread a different starting state.
        long x = 0x9e3779b97f4a7c15L ^ workerIndex;
        try {
            while (!stop.get() && !timeExpired()) {
                long localOps = 0;
                // Counters are published once per 250,000 steps, keeping shared stat updates rare.
                for (int i = 0; i < 250_000; i++) {
                    x ^= (x << 13);
                    x ^= (x >>> 7);
                    x ^= (x << 17);
                    x += 0xd1b54a32d192ed03L;
                    localOps++;
                }
                stats.addCpuOps(localOps);
                if (x == 0L) {
                    // verifyErrors is incremented under the stats monitor because several workers
                    // may raise it at once.
                    synchronized (stats) { stats.verifyErrors++; }
                    stats.lastError = "CPU checksum anomalisi";
                }
            }
        } catch (Throwable t) {
            synchronized (stats) { stats.crashes++; }
            stats.lastError = "CPU worker: " + t.getClass().getSimpleName();
        }
    }

    private void runRamWorker(AtomicBoolean stop) {
        try {
            final int blockCount = chooseRamBlocks();
            byte[][] blocks = new byte[blockCount][];
            // If stop is raised mid-allocation, the remaining entries stay null, but the verify
            // loop below then never runs.
            for (int i = 0; i < blockCount && !stop.get(); i++) {
                blocks[i] = new byte[RAM_BLOCK_BYTES];
            }

            int pattern = 0;
            while (!stop.get() && !timeExpired()) {
                stats.phase = "RAM verify";
                stats.ramPatternName = RAM_PATTERN_NAMES[pattern % RAM_PATTERN_NAMES.length];

                for (int i = 0; i < blockCount && !stop.get(); i++) {
                    final byte[] b = blocks[i];
                    // Each block is filled with the pattern and then read back byte by byte
                    // against the same ramValue.
                    fillRamPattern(b, pattern, i);
                    for (int j = 0; j < b.length && !stop.get(); j++) {
                        final byte expected = ramValue(pattern, i, j);
                        if (b[j] != expected) {
                            synchronized (stats) { stats.verifyErrors++; }
                            stats.lastError = "RAM verify mismatch " + stats.ramPatternName;
                            // Only the first mismatch in a block is counted; the scan moves on to
                            // the next block.
                            break;
                        }
                    }
                    // Each checked block adds 8 MiB to the verified total.
                    stats.ramMegabytesVerified += RAM_BLOCK_BYTES / (1024L * 1024L);
                }
                stats.ramPasses++;
                stats.ramPatternCycles++;
                pattern = (pattern + 1) % RAM_PATTERN_NAMES.length;
            }
        } catch (OutOfMemoryError oom) {
            // Running out of memory is reported but not counted as a crash.
            stats.lastError = "RAM limiti dusuk, test azaltildi";
        } catch (Throwable t) {
            synchronized (stats) { stats.crashes++; }
            stats.lastError = "RAM worker: " + t.getClass().getSimpleName();
        }
    }

    /**
     * Picks a third of the heap limit, clamped to 32..256 MiB, in 8 MiB blocks; e.g. a 512 MiB
     * limit gives about 170.7 MiB, so 21 blocks (168 MiB); at least 4 and at most 32 blocks.
     */
    private int chooseRamBlocks() {
        long max = Runtime.getRuntime().maxMemory();
        long safe = Math.max(32L * 1024L * 1024L, max / 3L);
        safe = Math.min(safe, 256L * 1024L * 1024L);
        return Math.max(4, (int) (safe / RAM_BLOCK_BYTES));
    }

    private void runStorageWorker(AtomicBoolean stop) {
        File file = new File(context.getFilesDir(), "sna_ufs_probe.bin");
        byte[] block = new byte[STORAGE_BLOCK_BYTES];
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            // The block is seeded once; later passes only mutate it further.
            fillDeterministic(block, 0x31);
            while (!stop.get() && !timeExpired()) {
                stats.phase = "UFS write/read";
                MessageDigest writeDigest = MessageDigest.getInstance("SHA-256");
                long writeStart = SystemClock.elapsedRealtimeNanos();
                fos = new FileOutputStream(file, false);
                int written;
                // 64 MiB in 4 MiB blocks means 16 writes. The block is mutated before each write,
                // with the block number as its phase, so chunks differ within a pass. Mutations carry
                // over between passes, so each pass writes other data than the one before.
                for (written = 0; written < STORAGE_FILE_BYTES && !stop.get(); written += block.length) {
                    mutate(block, written / block.length);
                    fos.write(block);
                    writeDigest.update(block);
                }
                // Syncing forces the data to the device, so the measured write time includes the
                // flush.
                fos.getFD().sync();
                fos.close();
                // A pass cut short by stop leaves without recording speeds or counting the pass.
                if (written < STORAGE_FILE_BYTES || stop.get()) break;
                long writeNs = SystemClock.elapsedRealtimeNanos() - writeStart;

                MessageDigest readDigest = MessageDigest.getInstance("SHA-256");
                long readStart = SystemClock.elapsedRealtimeNanos();
                fis = new FileInputStream(file);
                int read = 0;
                int n;
                // Read-back reuses the write buffer
                while ((n = fis.read(block)) > 0 && !stop.get()) {
                    readDigest.update(block, 0, n);
                    read += n;
                }
                fis.close();
                // Fewer bytes than written, or a stop, ends the worker without comparing hashes.
                if (read < STORAGE_FILE_BYTES || stop.get()) break;
                long readNs = SystemClock.elapsedRealtimeNanos() - readStart;

                stats.writeMbps = mbps(STORAGE_FILE_BYTES, writeNs);
                stats.readMbps = mbps(STORAGE_FILE_BYTES, readNs);
                // Both hashes cover the same 64 MiB, so a difference means the read-back data did
                // not match what was written.
                if (!same(writeDigest.digest(), readDigest.digest())) {
                    synchronized (stats) { stats.verifyErrors++; }
                    stats.lastError = "UFS checksum mismatch";
                }
                // Runs after each completed pass and records its averages together with the
                // speeds.
                LatencyProbeResult latencyProbe = runLatencyProbe(stop);
                stats.recordStorageMetrics(stats.writeMbps, stats.readMbps, latencyProbe.fsyncAvgMs,
                        latencyProbe.randomWriteAvgMs, latencyProbe.randomReadAvgMs);
                stats.storagePasses++;
            }
        } catch (Throwable t) {
            synchronized (stats) { stats.crashes++; }
            stats.lastError = "UFS worker: " + t.getClass().getSimpleName();
        } finally {
            // The streams are closed and the probe file is removed even after an error or a stop.
            try {
                if (fos != null) fos.close();
                if (fis != null) fis.close();
            } catch (Throwable ignored) {
            }
            if (file.exists()) file.delete();
        }
    }

    private static void fillDeterministic(byte[] b, int seed) {
        int x = seed;
        for (int i = 0; i < b.length; i++) {
            // A linear congruential step in int arithmetic that wraps on overflow; each byte is
            // taken from bits 16 to 23 of the state.
            x = x * 1103515245 + 12345;
            b[i] = (byte) (x >>> 16);
        }
    }

    private static void mutate(byte[] b, int phase) {
        // One byte per 4 KiB is flipped by the phase plus that 4 KiB slot's index: 1024 bytes for
        // a 4 MiB block.
        for (int i = 0; i < b.length; i += 4096) {
            b[i] ^= (byte) (phase + i / 4096);
        }
    }

    private static void fillRamPattern(byte[] block, int pattern, int blockIndex) {
        for (int i = 0; i < block.length; i++) {
            block[i] = ramValue(pattern, blockIndex, i);
        }
    }

    private static byte ramValue(int pattern, int blockIndex, int offset) {
        // E.g. walking bit at offset 10 of block 3 gives shift (10+3)&7 = 5, so 0x20.
        int normalized = pattern % RAM_PATTERN_NAMES.length;
        if (normalized < RAM_PATTERNS.length) {
            return (byte) RAM_PATTERNS[normalized];
        }
        if (normalized == 4) {
            int shift = (offset + blockIndex) & 7;
            return (byte) (1 << shift);
        }
        // The pseudo-random byte depends only on block index and offset, so fill and verify
        // compute the same value.
        int x = 0x6d2b79f5 ^ (blockIndex * 0x45d9f3b) ^ offset;
        x ^= (x << 13);
        x ^= (x >>> 17);
        x ^= (x << 5);
        return (byte) x;
    }

    private LatencyProbeResult runLatencyProbe(AtomicBoolean stop) {
        File latencyFile = new File(context.getFilesDir(), "sna_ufs_latency.bin");
        byte[] block = new byte[STORAGE_LATENCY_BLOCK_BYTES];
        fillDeterministic(block, 0x71);
        RandomAccessFile raf = null;
        long fsyncNs = 0L;
        long randomWriteNs = 0L;
        long randomReadNs = 0L;
        int fsyncCount = 0;
        int randomWriteCount = 0;
        int randomReadCount = 0;
        try {
            raf = new RandomAccessFile(latencyFile, "rw");
            for (int i = 0; i < STORAGE_LATENCY_PASSES && !stop.get(); i++) {
                mutate(block, i * 0x1003);
                // Picks one of 256 4 KiB slots in the first 1 MiB; e.g. i = 1 gives 7919 % 256 =
                // 239, offset 239 × 4096 = 978944.
                long offset = ((i * 7919) % 256) * STORAGE_LATENCY_BLOCK_BYTES;
                long start = SystemClock.elapsedRealtimeNanos();
                raf.seek(offset);
                raf.write(block);
                raf.getFD().sync();
                long elapsed = SystemClock.elapsedRealtimeNanos() - start;
                fsyncNs += elapsed;
                // The same write-plus-sync time feeds both totals, so the fsync and random-write
                // averages come out equal.
                randomWriteNs += elapsed;
                randomWriteCount++;

                start = SystemClock.elapsedRealtimeNanos();
                raf.seek(offset);
                // The slot just written is read back into the same buffer; the data is not
                // compared.
                raf.readFully(block);
                randomReadNs += SystemClock.elapsedRealtimeNanos() - start;
                randomReadCount++;
                fsyncCount++;
            }
        } catch (Throwable t) {
            stats.lastError = "UFS latency: " + t.getClass().getSimpleName();
        } finally {
            try {
                if (raf != null) raf.close();
            } catch (Throwable ignored) {
            }
            latencyFile.delete();
        }
        // Totals are turned into millisecond averages, with 0.0 when no pass finished.
        return new LatencyProbeResult(
                fsyncCount == 0 ? 0.0 : (fsyncNs / 1_000_000.0) / fsyncCount,
                randomWriteCount == 0 ? 0.0 : (randomWriteNs / 1_000_000.0) / randomWriteCount,
                randomReadCount == 0 ? 0.0 : (randomReadNs / 1_000_000.0) / randomReadCount
        );
    }

    private static boolean same(byte[] a, byte[] b) {
        if (a.length != b.length) return false;
        int diff = 0;
        // Every byte pair is folded in without stopping early; any differing bit leaves diff
        // non-zero.
        for (int i = 0; i < a.length; i++) diff |= a[i] ^ b[i];
        return diff == 0;
    }

    private static double mbps(long bytes, long nanos) {
        if (nanos <= 0L) return 0.0;
        // Speed is in MiB per second; e.g. 64 MiB in 500,000,000 ns gives 64 / 0.5 = 128.
        double mib = bytes / (1024.0 * 1024.0);
        double seconds = nanos / 1_000_000_000.0;
        return mib / seconds;
    }

    /**
     * Holds the three average latencies, in milliseconds, from one latency probe.
     */
    private static final class LatencyProbeResult {
        final double fsyncAvgMs;
        final double randomWriteAvgMs;
        final double randomReadAvgMs;

        LatencyProbeResult(double fsyncAvgMs, double randomWriteAvgMs, double randomReadAvgMs) {
            this.fsyncAvgMs = fsyncAvgMs;
            this.randomWriteAvgMs = randomWriteAvgMs;
            this.randomReadAvgMs = randomReadAvgMs;
        }
    }
}
