import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startsToTheMainMenu() {
        Phone.toMainMenu();
        assertTrue(ListMenu.isLoaded());
        assertTrue(TextObject.isLocaleLoaded());
        // The sound question was answered with its first choice, 20: sound on.
        assertTrue(ResourceLoader.isOptionOn(0));
    }
}
