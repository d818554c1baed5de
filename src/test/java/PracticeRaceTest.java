import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The practice race setup builds level -2 from its rows, and the race can be left from pause. */
public class PracticeRaceTest {
    @Test
    public void setupChoicesMakeTheRace() {
        Phone.toMainMenu();
        Phone.choose(42);
        Phone.choose(43);
        Phone.select(45);
        Phone.press(Phone.LEFT);
        Phone.select(59);
        Phone.press(Phone.RIGHT);
        Phone.choose(60);
        Phone.waitFor("the race", () -> RaceGame.state == 2, 30000);
        // The shortest length, 12 strips, on world 0 at the hardest difficulty.
        assertEquals(12, RaceGame.getLevelData(-2, 2));
        assertEquals(RaceGame.worldIds[0], RaceGame.getLevelData(-2, 0));
        assertEquals(2, Game.saveSlot);

        int start = RaceGame.player.worldZ;
        Phone.hold(Phone.UP, 3000);
        assertTrue(RaceGame.player.worldZ > start);

        Phone.press(Phone.RSK);
        Phone.choose(14);
        Phone.choose(20);
        Phone.waitFor("the main menu", Phone::atMainMenu, 20000);
        assertNull(RaceGame.player);
    }
}
