/*
 * Writes and reads back reports through ReportStore on the Robolectric application. It covers the
 * final report as a .txt plus a single-line .json beside it, the newest-first listing, the .jsonl
 * snapshot log that gains a line per append, and the share URI. finished() builds a completed run
 * that fails on a verify error, with fps and write speed set so the listing's rounding can be
 * checked.
 */
package com.brasavio.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportStoreTest {
    private final ReportStore store = new ReportStore(RuntimeEnvironment.getApplication());
    private final ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();

    private static DiagStats finished(String reasonError) {
        DiagStats s = new DiagStats();
        s.reset(1_000L, 300_000L, 2, new TestProfile("Hizli servis", 5, true, true, true), "YSK-A");
        s.running = false;
        s.finishedAtMs = 301_000L;
        s.verifyErrors = 1;
        s.lastError = reasonError;
        s.fps = 58.25f;
        s.writeMbps = 120.5;
        return s;
    }

    @Test
    public void finalReportIsWrittenAndReadBackNewestFirst() throws Exception {
        assertEquals("Kayitli rapor yok.", store.listReports(10));
        // 8,000,000,000 bytes over 1,048,576 is about 7629.4, recorded as 7629 MB.
        mem.totalMem = 8_000_000_000L;
        // The quotes and newline in the name and error check escaping: the JSON stays on one line,
        // while the listing prints them as written.
        File txt = store.saveFinalReport("YSK-A", "Hizli \"servis\"", finished("UFS \"checksum\"\nmismatch"), mem, 300_000L, "FAIL", "Ozet");
        assertTrue(new String(Files.readAllBytes(txt.toPath())).startsWith("YSKBackup Diagnostic Report\n"));
        String json = new String(Files.readAllBytes(new File(txt.getParentFile(), "YSK-A.json").toPath()));
        assertEquals(1, json.split("\n").length);
        assertTrue(json.contains("\"ram_total_mb\":7629,"));
        // A CPU temperature that was never set is written as JSON null.
        assertTrue(json.contains("\"cpu_temp_c\":null,"));
        assertTrue(json.contains("\"visual_profile\":\"Hizli servis\","));

        File older = store.saveFinalReport("YSK-B", "Standart detayli", finished("RAM"), mem, 60_000L, "FAIL", "Ozet");
        // YSK-B is saved second, but backdating its JSON by a minute makes YSK-A come first, so
        // the order follows that file time.
        new File(older.getParentFile(), "YSK-B.json").setLastModified(System.currentTimeMillis() - 60_000L);
        String list = store.listReports(10);
        assertTrue(list, list.startsWith("RAPOR GECMISI\n====================\nYSK-A\n"));
        assertTrue(list, list.contains(" | Hizli \"servis\" | FAIL | Skor 0/100\n"));
        // 58.25 fps shows as 58.3, one decimal; the read speed, never set, shows 0.0.
        assertTrue(list, list.contains("| Sure 05:00 | FPS 58.3 | 1% Low 0.0 | Jank 0.0% | UFS W/R 120.5/0.0\n"));
        assertTrue(list, list.contains("Neden: Verify hatasi: UFS \"checksum\"\nmismatch\n"));
        assertTrue(list.indexOf("YSK-B") > list.indexOf("YSK-A"));
        // A limit of zero still lists one report.
        assertTrue(store.listReports(0).contains("YSK-A\n") && !store.listReports(0).contains("YSK-B"));
    }

    @Test
    public void snapshotsAppendOneLineEach() throws Exception {
        DiagStats s = finished("");
        // Two appends give two lines, and the second carries its own elapsed_ms.
        store.appendSnapshot("YSK-C", "Hizli servis", s, mem, 1_000L, "TEST CALISIYOR");
        store.appendSnapshot("YSK-C", "Hizli servis", s, mem, 2_000L, "TEST CALISIYOR");
        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "logs/YSK-C.jsonl");
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).contains("\"elapsed_ms\":2000,"));
    }

    @Test
    public void reportUriCarriesOnlyTheEncodedName() {
        // Only the file name survives, with the space encoded as %20, under the provider's
        // authority.
        assertEquals("content://com.brasavio.service.diagnostic.reports/YSK%20A.txt",
                store.reportUri(new File("/any/dir/YSK A.txt")).toString());
    }
}
