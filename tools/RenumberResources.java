/*
 * Rewrites an APK in place. main reads every zip entry into memory, passes resources.arsc to
 * renumberTable and each .xml entry to renumberXml, then writes all entries to a new in-memory
 * archive that replaces the file. Both paths patch their buffers in place through remapValue and
 * remap. The static typeCount is set while the table is renumbered and read by every later remap
 * call, so the table must be handled before any XML.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Build step run after aapt: renumbers the packaged resource table to the ids of the app's R.java.
 * Debian's aapt1 always gives type id 1 to the (empty) attr type, so mipmap, string and style come
 * out one higher than R.java has them. This moves attr last and shifts the other types down by
 * one, in resources.arsc (type names, type chunk ids, references) and in the references of the
 * compiled XML files, the manifest included. Usage: java tools/RenumberResources.java APK
 */
public final class RenumberResources {
    /**
     * Count of type names in the 0x7f package's type string pool, set by renumberPackage; remap
     * gives it to attr as the new type id.
     */
    private static int typeCount;

    public static void main(String[] args) throws Exception {
        String apk = args[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(apk));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            byte[] arsc = null;
            List<Object[]> entries = new ArrayList<>();
            // Every entry is buffered first because resources.arsc may come after XML files in zip
            // order, and typeCount must be known before any XML is patched.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (e.getName().equals("resources.arsc")) arsc = data;
                entries.add(new Object[]{e, data});
            }
            if (arsc == null) throw new IllegalStateException("no resources.arsc in " + apk);
            renumberTable(ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN));
            for (Object[] pair : entries) {
                ZipEntry old = (ZipEntry) pair[0];
                byte[] data = (byte[]) pair[1];
                if (old.getName().endsWith(".xml")) renumberXml(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
                ZipEntry e = new ZipEntry(old.getName());
                e.setMethod(old.getMethod());
                // ZipOutputStream needs size, compressed size and CRC up front for STORED entries,
                // so they are computed from the patched bytes; deflated entries get them filled in
                // while writing.
                if (old.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    e.setSize(data.length);
                    e.setCompressedSize(data.length);
                    e.setCrc(crc.getValue());
                }
                zip.putNextEntry(e);
                zip.write(data);
                zip.closeEntry();
            }
        }
        // The archive is complete here because the try block closed the ZipOutputStream, so the
        // original file is only truncated after the new content exists.
        try (FileOutputStream f = new FileOutputStream(apk)) {
            out.writeTo(f);
        }
    }

    /** A reference into this package (0x7f) gets its type moved: attr (1) goes last, the rest down by one. */
    private static int remap(int ref) {
        // With typeCount 4 (attr, mipmap, string, style): 0x7f030002 has type 3 and becomes
        // 0x7f020002, while 0x7f010000 becomes 0x7f040000; the mask clears only the type byte.
        if ((ref >>> 24) != 0x7f) return ref;
        int type = (ref >> 16) & 0xff;
        int moved = type == 1 ? typeCount : type - 1;
        return (ref & 0xff00ffff) | (moved << 16);
    }

    private static void remapValue(ByteBuffer b, int at) {
        // Each value is 8 bytes: size (2), a reserved byte, dataType at offset 3, then data at
        // offset 4.
        int dataType = b.get(at + 3) & 0xff;
        // TYPE_REFERENCE, TYPE_ATTRIBUTE and their dynamic forms carry a resource id.
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08) {
            b.putInt(at + 4, remap(b.getInt(at + 4)));
        }
    }

    private static void renumberTable(ByteBuffer b) {
        // Chunks start after the table header, whose size is at offset 2; each chunk has its type
        // at 0 and its total size at 4, and a package chunk (0x0200) has its id at 8.
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff;
            int size = b.getInt(pos + 4);
            if (type == 0x0200 && b.getInt(pos + 8) == 0x7f) renumberPackage(b, pos);
            pos += size;
        }
    }

    private static void renumberPackage(ByteBuffer b, int pkg) {
        int headerSize = b.getShort(pkg + 2) & 0xffff;
        // The type string pool offset follows the 8-byte chunk header, the 4-byte id and the
        // 256-byte package name; its string count is at offset 8.
        int typeStrings = pkg + b.getInt(pkg + 268);
        typeCount = b.getInt(typeStrings + 8);
        int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
        if (typeCount < 2 || !"attr".equals(poolString(b, typeStrings, 0))) {
            throw new IllegalStateException("type 1 is not attr; nothing to renumber");
        }
        // Rotate the type-name offsets so that "attr" stands last.
        int attrOffset = b.getInt(offsets);
        // Shifts offsets [attr, mipmap, string, style] to [mipmap, string, style, attr], so type
        // id i+1 names pool index i in the same way remap moves ids.
        for (int i = 0; i < typeCount - 1; i++) b.putInt(offsets + 4 * i, b.getInt(offsets + 4 * (i + 1)));
        b.putInt(offsets + 4 * (typeCount - 1), attrOffset);
        int end = pkg + b.getInt(pkg + 4);
        for (int pos = pkg + headerSize; pos < end; pos += b.getInt(pos + 4)) {
            int chunk = b.getShort(pos) & 0xffff;
            // Type chunks (0x0201) and type spec chunks (0x0202) both hold the type id at byte 8
            // and an entry count at 12, but only type chunks carry values.
            if (chunk != 0x0201 && chunk != 0x0202) continue;
            int id = b.get(pos + 8) & 0xff;
            int entryCount = b.getInt(pos + 12);
            // Entries of a moved attr type would change ids that R.java already fixed, so the run
            // stops instead.
            if (id == 1 && entryCount > 0) throw new IllegalStateException("attr has entries; ids would move");
            b.put(pos + 8, (byte) (id == 1 ? typeCount : id - 1));
            if (chunk == 0x0201) remapEntries(b, pos, entryCount);
        }
    }

    private static void remapEntries(ByteBuffer b, int chunk, int entryCount) {
        int offsets = chunk + (b.getShort(chunk + 2) & 0xffff);
        int entries = chunk + b.getInt(chunk + 16);
        for (int i = 0; i < entryCount; i++) {
            int offset = b.getInt(offsets + 4 * i);
            // An offset of -1 marks an id with no entry in this configuration.
            if (offset == -1) continue;
            int entry = entries + offset;
            int entrySize = b.getShort(entry) & 0xffff;
            // Flag 0x0001 marks a bag; a plain entry is followed directly by its value at entry +
            // entrySize.
            if ((b.getShort(entry + 2) & 0x0001) == 0) {
                remapValue(b, entry + entrySize);
                continue;
            }
            // A bag: parent, count, then (name, value) pairs.
            b.putInt(entry + 8, remap(b.getInt(entry + 8)));
            int count = b.getInt(entry + 12);
            // Each map item is 12 bytes: a 4-byte name id, then an 8-byte value.
            for (int m = 0, map = entry + entrySize; m < count; m++, map += 12) {
                b.putInt(map, remap(b.getInt(map)));
                remapValue(b, map + 4);
            }
        }
    }

    private static void renumberXml(ByteBuffer b) {
        // Only binary XML (chunk type 0x0003) is parsed; other .xml entries stay as they are.
        if ((b.getShort(0) & 0xffff) != 0x0003) return;
        for (int pos = b.getShort(2) & 0xffff; pos < b.limit(); pos += b.getInt(pos + 4)) {
            if ((b.getShort(pos) & 0xffff) != 0x0102) continue;
            int ext = pos + (b.getShort(pos + 2) & 0xffff);
            // The start-element extension gives the first attribute's offset at 8, the attribute
            // size at 10 and the count at 12; each attribute's typed value sits 12 bytes in, after
            // its namespace, name and raw value.
            int attrStart = ext + (b.getShort(ext + 8) & 0xffff);
            int attrSize = b.getShort(ext + 10) & 0xffff;
            int attrCount = b.getShort(ext + 12) & 0xffff;
            for (int i = 0; i < attrCount; i++) remapValue(b, attrStart + i * attrSize + 12);
        }
    }

    private static String poolString(ByteBuffer b, int pool, int index) {
        int stringsStart = pool + b.getInt(pool + 20);
        int at = stringsStart + b.getInt(pool + (b.getShort(pool + 2) & 0xffff) + 4 * index);
        // Flag 0x100 marks a UTF-8 pool. There each string starts with its UTF-16 length and then
        // its byte length, each one byte, or two when the high bit is set.
        boolean utf8 = (b.getInt(pool + 16) & 0x100) != 0;
        if (utf8) {
            at += (b.get(at) & 0x80) != 0 ? 2 : 1;
            int len = b.get(at) & 0xff;
            if ((len & 0x80) != 0) len = ((len & 0x7f) << 8) | (b.get(at + 1) & 0xff);
            at += (b.get(at) & 0x80) != 0 ? 2 : 1;
            byte[] s = new byte[len];
            for (int i = 0; i < len; i++) s[i] = b.get(at + i);
            return new String(s, StandardCharsets.UTF_8);
        }
        // A UTF-16 string is a 16-bit length in chars followed by the chars themselves.
        int len = b.getShort(at) & 0xffff;
        char[] s = new char[len];
        for (int i = 0; i < len; i++) s[i] = b.getChar(at + 2 + 2 * i);
        return new String(s);
    }
}
