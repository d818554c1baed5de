import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rules the races rest on: practice levels from their setup, and time easing. */
public class RaceRulesTest {
    @Test
    public void practiceLevelIsDerivedFromItsSetup() {
        Game.saveSlot = 1;
        RaceGame.showStatic(2, 20, 3, 1);
        assertEquals(2, RaceGame.getLevelData(-2, 0));
        // Equal setups give equal tracks: the seed comes from the parameters.
        assertEquals(777 + 20000 + 300 + 10 + 2, RaceGame.getLevelData(-2, 1));
        assertEquals(20, RaceGame.getLevelData(-2, 2));
        // Field 7 is the race music, one of the five tracks.
        int track = RaceGame.getLevelData(-2, 7);
        assertTrue(track >= 0 && track < 5);
    }

    @Test
    public void easingHoldsItsEndsOutsideTheSpan() {
        assertEquals(100, RaceGame.lerpByTime(100, 200, 5, 10, 20, false));
        assertEquals(200, RaceGame.lerpByTime(100, 200, 25, 10, 20, false));
        assertEquals(150, RaceGame.lerpByTime(100, 200, 15, 10, 20, false));
    }
}
