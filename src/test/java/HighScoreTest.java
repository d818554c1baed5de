import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** A career at its end: the credits drive, the name entry, then the high-score table. */
public class HighScoreTest {
    @Test
    public void finishedCareerEntersTheTable() throws Exception {
        Phone.toMainMenu();
        // A saved career after its last step: difficulty 0, 1200 points.
        byte[] saved = ResourceLoader.writeInt(1200, new byte[6], 2);
        saved[1] = 12;
        ResourceLoader.saveData(0, saved, saved.length);
        Phone.choose(41);
        Phone.choose(63);
        Phone.waitFor("the credits", () -> RaceGame.state == 6, 30000);
        GameScreen.instance.keyPressed(Phone.FIRE);
        Phone.waitFor("the name entry", () -> Phone.showing(73), 120000);
        GameScreen.instance.keyReleased(Phone.FIRE);
        Phone.sleep(500);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.choose(73);
        Phone.waitFor("the table", () -> Phone.menu() != null && Phone.menu().items.length == 1
                && Phone.menu().items[0].getKind() == 34, 10000);

        byte[] table = ResourceLoader.loadData(1);
        assertEquals(1, table[0]);
        assertEquals(1200, ResourceLoader.readInt(table, 1));
        // The name is stored as its length and glyphs: two presses on the first key.
        assertEquals(2, table[6]);
        assertNull(ResourceLoader.loadData(0));
        Phone.press(Phone.RSK);
        Phone.waitFor("the main menu", Phone::atMainMenu, 20000);
    }
}
