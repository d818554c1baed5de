/*
 * Drives the running game through Phone to turn sound off, then reads the stored settings straight
 * from the record store. It then resets all data from the menu. A save slot is written first, so
 * the test can see that the reset deletes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A changed setting is kept in the record store "o"; resetting all data restores the defaults. */
public class OptionsTest {
    /**
     * Opens the existing store without creating it and reads its first record, which must hold 32
     * bytes at four per option. It returns option which from offset which*4.
     */
    private static int storedOption(int which) throws Exception {
        RecordStore store = RecordStore.openRecordStore("o", false);
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        assertEquals(32, record.length);
        return ResourceLoader.readInt(record, which * 4);
    }

    @Test
    public void soundSettingIsKeptAndResetRestoresIt() throws Exception {
        Phone.toMainMenu();
        ResourceLoader.saveData(0, new byte[6], 6);
        ResourceLoader.prepare(0);
        Phone.choose(3);
        Phone.choose(0);
        Phone.press(Phone.RIGHT);
        // Sound off turns the music off as well.
        assertEquals(1, storedOption(0));
        assertEquals(1, storedOption(1));
        assertFalse(ResourceLoader.isOptionOn(0));

        Phone.choose(6);
        Phone.waitFor("the reset question", () -> Phone.showing(65552), 10000);
        Phone.choose(20);
        Phone.waitFor("the defaults", () -> ResourceLoader.getOption(0) == 0, 10000);
        assertEquals(0, storedOption(0));
        assertNull(ResourceLoader.loadData(0));
    }
}
