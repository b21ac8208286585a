/*
 * Renders HardwareSoftwareAnalyzer's text for the Robolectric application and checks that its
 * checklist lines and closing comment move together. The cases are a run not yet started, a normal
 * finished run, a follow-up after a screen interruption, and a risky verdict after a crash.
 */
package com.brasavio.diagnostic;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HardwareSoftwareAnalyzerTest {
    private static String analyse(DiagStats s) {
        return HardwareSoftwareAnalyzer.build(RuntimeEnvironment.getApplication(), s);
    }

    /**
     * A finished five-minute run with only CPU ops set, which the analyzer reads as normal.
     */
    private static DiagStats run() {
        DiagStats s = new DiagStats();
        s.reset(1_000L, 300_000L, 2, new TestProfile("Hizli servis", 5, true, true, true), "YSK-1");
        s.running = false;
        s.finishedAtMs = 301_000L;
        s.cpuOps = 1_000L;
        return s;
    }

    @Test
    public void checklistAndVerdictAgreeInOrder() {
        assertTrue(analyse(new DiagStats()).contains("- Test baslatilmadi."));
        DiagStats s = run();
        assertTrue(analyse(s).contains("- Yorum: NORMAL"));
        // Alongside a 36 ms fsync, the interruption produces a follow-up line in the checklist and
        // in the comment, plus the profile name with the run length shown as 05:00.
        s.ufsFsyncAvgMs = 36.0;
        s.screenInterruptions = 1;
        String text = analyse(s);
        assertTrue(text, text.contains("- CPU/RAM/UFS veri testi: TAKIP - test sirasinda ekran/uyku olayi"));
        assertTrue(text, text.contains("- Yorum: TAKIP - test sirasinda ekran/uyku kesintisi kaydi var."));
        assertTrue(text, text.contains("- Test: Hizli servis | sure: 05:00"));
        // One crash lifts both the general line and the comment to RISKLI.
        s.crashes = 1;
        text = analyse(s);
        assertTrue(text, text.contains("- Genel: RISKLI - veri/stabilite hatasi var"));
        assertTrue(text, text.contains("- Yorum: RISKLI"));
    }
}
