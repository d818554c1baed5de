/*
 * Builds a /txt package under target/test-paks with a locale index and two copies of the shipped
 * text table, starts the game, picks the second language, and checks that two locales are known
 * and the second is current and stored as option 5. The file is deleted after the class.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** With two locales in /txt and none chosen yet, the game asks for the language first. */
public class LocaleTest {
    private static final File TXT = new File("target/test-paks/txt");

    /** /txt with a locale index (id 0) and the shipped text table under ids 1 and 2. */
    @BeforeClass
    public static void writeTwoLocales() throws IOException {
        // Entry id 1 of the shipped /txt, loaded in full.
        byte[] texts = ResourceLoader.open("/txt", null, false, 0).getData(1);
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(index);
        // Index: a count byte, then per locale an id short, five name characters each as its low
        // byte and a zero byte, a short 1 and a byte.
        out.writeByte(2);
        String[] names = {"en-gb", "xx-yy"};
        for (int n = 0; n < 2; n++) {
            out.writeShort(n + 1);
            for (int c = 0; c < 5; c++) {
                out.writeByte(names[n].charAt(c));
                out.writeByte(0);
            }
            out.writeShort(1);
            out.writeByte(18 + n);
        }
        byte[] table = index.toByteArray();
        TXT.getParentFile().mkdirs();
        DataOutputStream pak = new DataOutputStream(new FileOutputStream(TXT));
        // Header length 18 covers three 6-byte entries.
        pak.writeShort(18);
        int[][] entries = {{table.length, 0, 0}, {texts.length, 9, 1}, {texts.length, 9, 2}};
        for (int i = 0; i < entries.length; i++) {
            // Size as 24 bits: the top byte, then the low 16 bits, as readInt24 expects; then the
            // type byte and the id short.
            pak.writeByte(entries[i][0] >> 16);
            pak.writeShort(entries[i][0]);
            pak.writeByte(entries[i][1]);
            pak.writeShort(entries[i][2]);
        }
        pak.write(table);
        pak.write(texts);
        pak.write(texts);
        pak.close();
    }

    @AfterClass
    public static void removeThem() {
        TXT.delete();
    }

    @Test
    public void chosenLanguageIsLoadedAndKept() {
        Phone.start();
        Phone.waitFor("the language list", () -> Phone.menu() != null && Phone.menu().items.length == 2
                && Phone.menu().items[0].getKind() == 34, 30000);
        // DOWN then FIRE picks the second of the two listed locales, index 1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.answer(19, Phone.FIRE);
        Phone.waitFor("the main menu", Phone::atMainMenu, 30000);
        assertEquals(2, TextObject.localeCount);
        assertEquals(1, TextObject.currentLocale);
        assertEquals(1, ResourceLoader.getOption(5));
    }
}
