import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every resource the program opens loads through its own loader with what its readers need. */
public class ResourcesTest {
    /** Pak, then the sprite-sheet ids in it with the least number of frames each must have. */
    private static final Object[][] PAKS = {
            {"/all", new int[]{0, 2, 1, 1}},
            {"/menu", new int[]{0, 2, 1, 1, 2, 1}},
            {"/font", new int[]{0, 17}},
            {"/title", new int[]{0, 1, 1, 1}},
            {"/effects", new int[]{0, 4}},
            {"/racegui", new int[]{0, 1, 1, 1, 2, 2, 3, 12, 4, 2, 5, 5, 6, 1, 7, 2}},
            {"/world1", new int[]{0, 5, 1, 1, 20, 1, 21, 1}},
            {"/world2", new int[]{0, 5, 1, 1, 20, 1, 21, 1}},
            {"/world3", new int[]{0, 5, 1, 1, 20, 1, 21, 1}},
            {"/world4", new int[]{0, 5, 1, 1, 20, 1, 21, 1}},
            {"/obstacles", new int[]{0, 1, 1, 1, 2, 1, 3, 1}},
            {"/cars_generic", new int[]{0, 1, 5, 1, 9, 1}},
            {"/cars_player", new int[]{5, 1, 6, 1, 7, 1, 8, 1, 9, 1}},
            {"/drinking", new int[]{0, 1}},
            {"/hustle", new int[]{0, 5, 1, 4, 2, 1}},
            {"/navigation", new int[]{0, 4, 1, 4, 2, 4, 3, 3, 4, 2, 5, 4, 6, 1, 7, 1}},
            {"/sabotage", new int[]{0, 9, 1, 9}},
    };

    @BeforeClass
    public static void start() {
        Phone.toMainMenu();
    }

    @Test
    public void everyPakHoldsItsSheets() {
        for (int p = 0; p < PAKS.length; p++) {
            ResourceLoader pak = ResourceLoader.open((String) PAKS[p][0], null, false, 0);
            int[] sheets = (int[]) PAKS[p][1];
            for (int i = 0; i < sheets.length; i += 2) {
                SpriteSheet sheet = pak.getSheet(sheets[i]);
                assertNotNull(PAKS[p][0] + " " + sheets[i], sheet);
                assertTrue(PAKS[p][0] + " " + sheets[i], sheet.frameCount >= sheets[i + 1] && sheet.defaultRect[2] > 0);
            }
        }
    }

    @Test
    public void splashTextsAndSoundsLoad() throws Exception {
        assertTrue(SpriteSheet.readResource("/splash.s3", null, 0).frameCount > 0);
        // A single locale: its text table holds an entry for every id the code shows.
        assertTrue(TextObject.localeCount == 1 && TextObject.isLocaleLoaded());
        assertTrue(TextObject.getWidth(261) > 0);
        ResourceLoader menu = ResourceLoader.open("/menu", null, false, 0);
        for (int id = 50; id < 68; id++) {
            assertNotNull(menu.getData(id));
        }
    }

    @Test
    public void engineTablesAndEveryWorldLoad() throws Exception {
        Game.playerSlots[0] = 0;
        for (int level = 0; level < 8; level++) {
            RaceGame.loadLevel(level, 0);
            assertTrue(RaceGame.state == 1);
            RaceGame.resetLevel();
        }
    }
}
