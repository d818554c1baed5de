/*
 * Writes a two-entry pak once before the tests and reads it back through open, openPak,
 * openStream, loadBytes and the table and number readers. It covers found, filtered, absent and
 * missing cases.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pak format: a table of {u24 size, u8 type, u16 id}, then the entries in table order. */
public class ResourceLoaderTest {
    private static final byte[] WAV = {1, 2, 3};
    private static final byte[] TEXT = {4, 5, 6, 7, 8};

    /** Writes /testpak into target/test-paks, which the pom puts on the resource path. */
    @BeforeClass
    public static void writePak() throws IOException {
        File dir = new File("target/test-paks");
        dir.mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "testpak")));
        // The u16 table length: 12 bytes for two 6-byte entries, the same 12 bytes loadBytes
        // returns.
        out.writeShort(12);
        // High byte of the u24 size; the short after it holds the low 16 bits, 3 here.
        out.writeByte(0);
        out.writeShort(WAV.length);
        out.writeByte(8);
        out.writeShort(50);
        out.writeByte(0);
        out.writeShort(TEXT.length);
        out.writeByte(9);
        // 40000 fits in a u16 but not in a signed short.
        out.writeShort(40000);
        // The data follows the table in entry order, WAV first, so entry 40000 starts 3 bytes in.
        out.write(WAV);
        out.write(TEXT);
        out.close();
    }

    @Test
    public void readsEveryEntryWithItsType() {
        ResourceLoader pak = ResourceLoader.open("/testpak", null, false, 0);
        assertArrayEquals(WAV, pak.getData(50));
        assertEquals(8, pak.getType(50));
        // Ids are compared unsigned.
        assertArrayEquals(TEXT, pak.getData(40000));
        assertEquals(9, pak.getType(40000));
        assertNull(pak.getData(51));
        assertEquals(-1, pak.getType(51));
    }

    @Test
    public void idFilterLoadsOnlyTheRequestedEntries() {
        // The cast keeps the 16 bits of 40000, so the filter still names that entry.
        ResourceLoader pak = ResourceLoader.open("/testpak", new short[]{(short) 40000}, false, 0);
        assertNull(pak.getData(50));
        assertArrayEquals(TEXT, pak.getData(40000));
    }

    @Test
    public void unknownIdAndMissingFileAreErrors() {
        try {
            // 7 is not an id in the table, so opening with it fails instead of skipping it.
            ResourceLoader.open("/testpak", new short[]{7}, false, 0);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof IOException && e.getMessage().startsWith("Invalid id"));
        }
        try {
            ResourceLoader.openPak("/nopak", null, false, 0);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("not found"));
        }
    }

    @Test
    public void streamStartsAtTheEntryAndTableListsThem() throws IOException {
        InputStream in = ResourceLoader.openStream("/testpak", 40000, false);
        assertEquals(TEXT[0], in.read());
        in.close();
        // 9 is a type, not an id, so openStream returns null where open would throw.
        assertNull(ResourceLoader.openStream("/testpak", 9, false));
        byte[] table = ResourceLoader.loadBytes("/testpak");
        assertEquals(12, table.length);
        // Index 1 is the second entry, at table offset 6.
        assertEquals(9, ResourceLoader.getEntryType(table, 1));
        assertEquals(40000, ResourceLoader.getEntryId(table, 1));
    }

    @Test
    public void numberReadersHaveTheirWidths() throws IOException {
        InputStream in = new ByteArrayInputStream(new byte[]{(byte) 0xfe, (byte) 0xfe, 1, (byte) 0x80, 0, 0, 1});
        // Traced on fe fe 01 80 00 00 01: readShort takes one byte (254), readWide the next two
        // big-endian (0xfe01), and readInt the last four (0x80000001), seven bytes in all.
        assertEquals(254, ResourceLoader.readShort(in));
        assertEquals(0xfe01, ResourceLoader.readWide(in));
        assertEquals(0x80000001, ResourceLoader.readInt(in));
    }
}
