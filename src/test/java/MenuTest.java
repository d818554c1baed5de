/*
 * Opens the main menu once for the class; each test then chooses menu texts by id to open a
 * dialog, waits for a text it must show and returns to the main menu, so the next test starts
 * there.
 */
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's dialogs open from it and lead back to it. */
public class MenuTest {
    @BeforeClass
    public static void start() {
        Phone.toMainMenu();
    }

    /**
     * The right soft key leaves the current dialog.
     */
    private static void back() {
        Phone.press(Phone.RSK);
    }

    private static void backToMainMenu() {
        back();
        Phone.waitFor("the main menu", Phone::atMainMenu, 10000);
    }

    @Test
    public void helpShowsTheRulesOfEveryMode() {
        Phone.choose(22);
        Phone.choose(23);
        // Passes once the first and ninth rule texts are both showing.
        Phone.waitFor("the rules", () -> Phone.showing(Game.ruleTexts[0]) && Phone.showing(Game.ruleTexts[8]), 10000);
        back();
        Phone.waitFor("the help menu", () -> Phone.showing(24), 10000);
        backToMainMenu();
    }

    @Test
    public void aboutNamesTheMidlet() {
        Phone.choose(38);
        Phone.waitFor("about", () -> Phone.showing(65575), 10000);
        backToMainMenu();
    }

    @Test
    public void highScoresStartEmpty() {
        Phone.choose(68);
        Phone.choose(65);
        // Text 70 stands in for a table without entries.
        Phone.waitFor("the empty table", () -> Phone.showing(70), 10000);
        backToMainMenu();
    }

    @Test
    public void exitAsksFirst() {
        Phone.choose(2);
        Phone.waitFor("the exit question", () -> Phone.showing(18), 10000);
        // Text 21 answers the exit question so the game stays and the main menu returns.
        Phone.choose(21);
        Phone.waitFor("the main menu", Phone::atMainMenu, 10000);
    }
}
