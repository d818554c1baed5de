import org.junit.BeforeClass;
import org.junit.Test;

/** Every level loads through the program's own loader: a level that fails to load throws. */
public class ResourcesTest {
    @BeforeClass
    public static void start() {
        Phone.toMainMenu();
    }

    @Test
    public void engineTablesAndEveryWorldLoad() throws Exception {
        Game.playerSlots[0] = 0;
        for (int level = 0; level < 8; level++) {
            RaceGame.loadLevel(level, 0);
            RaceGame.resetLevel();
        }
    }
}
