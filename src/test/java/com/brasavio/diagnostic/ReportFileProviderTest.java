package com.brasavio.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ReportFileProviderTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * The name goes into the URI already encoded, so %2F and %5C reach the provider as escaped
     * separators.
     */
    private static Uri uri(String encodedName) {
        return Uri.parse("content://" + ReportFileProvider.AUTHORITY + "/" + encodedName);
    }

    private static void write(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        FileWriter w = new FileWriter(new File(dir, name));
        w.write(text);
        w.close();
    }

    @Test
    public void servesReportsReadOnlyWithNameAndSize() throws Exception {
        write(new File(app.getExternalFilesDir(null), "reports"), "YSK-1.txt", "rapor");
        Cursor c = resolver.query(uri("YSK-1.txt"), null, null, null, null);
        assertTrue(c.moveToFirst());
        // Column 0 is the display name and column 1 the size in bytes: 5 for "rapor".
        assertEquals("YSK-1.txt", c.getString(0));
        assertEquals(5L, c.getLong(1));
        c.close();
        InputStream in = resolver.openInputStream(uri("YSK-1.txt"));
        assertEquals("rapor", new String(in.readAllBytes()));
        in.close();
        // The type is text/plain even for a file that does not exist.
        assertEquals("text/plain", resolver.getType(uri("missing.txt")));
        // Every mode that could write throws FileNotFoundException.
        for (String mode : new String[]{"w", "rw", "wa"}) {
            try {
                resolver.openFileDescriptor(uri("YSK-1.txt"), mode);
                fail(mode);
            } catch (FileNotFoundException expected) {
            }
        }
    }

    @Test
    public void fallsBackToInternalStorage() throws Exception {
        // Only the internal-storage copy exists, and it is still served.
        write(new File(app.getFilesDir(), "reports"), "YSK-2.txt", "ic");
        InputStream in = resolver.openInputStream(uri("YSK-2.txt"));
        assertEquals("ic", new String(in.readAllBytes()));
        in.close();
    }

    @Test
    public void refusesChangesMissingFilesAndNamesWithSeparators() throws Exception {
        // secret.txt sits in the parent of reports, the file that a ../ name points at. Both
        // encoded separators are refused the same way as a missing file: a null query and
        // FileNotFoundException.
        write(app.getExternalFilesDir(null), "secret.txt", "gizli");
        assertNull(resolver.query(uri("missing.txt"), null, null, null, null));
        for (String name : new String[]{"..%2Fsecret.txt", "..%5Csecret.txt", "missing.txt"}) {
            assertNull(name, resolver.query(uri(name), null, null, null, null));
            try {
                resolver.openInputStream(uri(name));
                fail(name);
            } catch (FileNotFoundException expected) {
            }
        }
        // All three modifying calls throw UnsupportedOperationException.
        try {
            resolver.insert(uri("x.txt"), new ContentValues());
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.update(uri("x.txt"), new ContentValues(), null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.delete(uri("x.txt"), null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
