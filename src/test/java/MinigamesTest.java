import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each practice minigame is played from the main menu through a match to its result. */
public class MinigamesTest {
    private static final int[] KEYS = {Phone.FIRE, Phone.UP, Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.LEFT};
    /** Sabotage: each move is taken back, so the computer soon solves the player's board. */
    private static final int[] SLIDES = {Phone.UP, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE};

    @BeforeClass
    public static void start() {
        Phone.toMainMenu();
    }

    /** Starts minigame k in practice, plays it with keys and returns whether a result was shown. */
    private static boolean play(int minigame, int[] keys) {
        Phone.waitFor("the main menu", Phone::atMainMenu, 20000);
        Phone.choose(42);
        Phone.choose(61);
        Phone.choose(Game.miniGameTexts[minigame]);
        Phone.choose(66);
        Phone.waitFor("the minigame", Phone::inGame, 20000);
        boolean result = false;
        long deadline = System.currentTimeMillis() + 240000;
        for (int i = 0; !Phone.atMainMenu(); i++) {
            assertTrue("the match ends", System.currentTimeMillis() < deadline);
            if (Phone.menu() != null) {
                result |= Phone.showing(254) || Phone.showing(255);
                Phone.press(Phone.FIRE);
            } else {
                Phone.press(keys[i % keys.length]);
            }
        }
        return result;
    }

    @Test
    public void drinking() {
        assertTrue(play(0, KEYS));
    }

    @Test
    public void hustle() {
        assertTrue(play(1, KEYS));
    }

    @Test
    public void navigation() {
        assertTrue(play(2, KEYS));
    }

    @Test
    public void sabotage() {
        assertTrue(play(3, SLIDES));
    }

    /** A new Sabotage match waits its full time in the result before it ends, as the first one did. */
    @Test
    public void aSecondSabotageResultWaitsAsLongAsTheFirst() throws Exception {
        Method newMatch = SabotageGame.class.getDeclaredMethod("setupLayout", int.class, int.class);
        newMatch.setAccessible(true);
        Field state = SabotageGame.class.getDeclaredField("state");
        state.setAccessible(true);
        Field winner = Game.class.getDeclaredField("winner");
        winner.setAccessible(true);
        for (int match = 0; match < 2; match++) {
            newMatch.invoke(null, 0, 0);
            state.setInt(null, 3);
            winner.setInt(null, -1);
            for (int i = 0; i <= 20; i++) {
                SabotageGame.updateGame();
            }
            assertEquals(-1, winner.getInt(null));
            SabotageGame.updateGame();
            assertTrue(winner.getInt(null) >= 0);
        }
    }
}
