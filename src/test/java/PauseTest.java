import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hidden by the phone, the race stands still; the right soft key resumes into the pause menu. */
public class PauseTest {
    @Test
    public void hiddenRaceWaitsForThePlayer() {
        Phone.toMainMenu();
        Phone.startPracticeRace();
        GameScreen.instance.hideNotify();
        int z = RaceGame.player.worldZ;
        Phone.sleep(1000);
        assertEquals(z, RaceGame.player.worldZ);

        GameScreen.instance.showNotify();
        Phone.sleep(1000);
        assertEquals(z, RaceGame.player.worldZ);
        Phone.press(Phone.RSK);
        Phone.waitFor("the pause menu", () -> Phone.showing(77), 10000);
        Phone.choose(77);
        Phone.waitFor("the race to go on", () -> RaceGame.player.worldZ > z, 10000);
        assertTrue(Phone.inGame());
    }
}
