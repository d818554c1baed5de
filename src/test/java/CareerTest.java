import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A new career: its first race is driven to the finish, and the result is kept in "d". */
public class CareerTest {
    @Test
    public void firstRaceIsSavedAndReadBack() throws Exception {
        Phone.toMainMenu();
        Phone.choose(41);
        Phone.choose(67);
        Phone.waitFor("the first race", () -> RaceGame.state == 2, 30000);
        assertEquals(2, Game.saveSlot);
        int opponents = 0;
        for (int i = 0; i < RaceGame.cars.length; i++) {
            opponents += RaceGame.cars[i] != null && RaceGame.cars[i] != RaceGame.player && RaceGame.cars[i].ready ? 1 : 0;
        }
        assertTrue("opponents and traffic are on the road", opponents > 0);
        int start = RaceGame.player.worldZ;
        // Accelerates to the goal; messages on the way are closed with the left soft key.
        GameScreen.instance.keyPressed(Phone.UP);
        long deadline = System.currentTimeMillis() + 400000;
        while (!Phone.showing(256) && !Phone.showing(257) && !Phone.showing(258) && !Phone.showing(259) && !Phone.showing(260)) {
            assertTrue("the race ends", System.currentTimeMillis() < deadline);
            if (Phone.menu() != null) {
                Phone.press(Phone.LSK);
                GameScreen.instance.keyPressed(Phone.UP);
            }
            Phone.sleep(300);
        }
        GameScreen.instance.keyReleased(Phone.UP);
        assertTrue("the player drove", RaceGame.player.worldZ > start);
        Phone.press(Phone.FIRE);

        // The second step, a race, starts; the career is kept in data slot 0.
        Phone.waitFor("the second race", () -> RaceGame.state == 2, 30000);
        RecordStore store = RecordStore.openRecordStore("d", false);
        // Throws if nothing was written.
        store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        assertEquals(1, ResourceLoader.loadData(0)[1]);
        Game.loadSaveData();
        assertEquals(2, Game.saveSlot);
    }
}
