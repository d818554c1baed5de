/*
 * Starts the game to the main menu and checks that sound is on. It then quits through menu items 2
 * and 20 and waits for the MIDlet thread to finish.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    /**
     * True while any live thread has a Main.run frame on its stack.
     */
    private static boolean mainRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("Main") && stack[i].getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void startsToTheMainMenuAndExits() {
        Phone.toMainMenu();
        // The sound question was answered with its first choice, 20: sound on.
        assertTrue(ResourceLoader.isOptionOn(0));

        Phone.choose(2);
        Phone.choose(20);
        Phone.waitFor("the MIDlet to end", () -> !mainRuns(), 20000);
    }
}
