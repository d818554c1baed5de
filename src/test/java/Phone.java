import java.util.function.BooleanSupplier;

/**
 * Plays the game as a person would: starts the MIDlet Main in MicroEmulator, headless, and
 * presses keys on its canvas. Each test class runs in its own JVM (see the pom), so each gets a
 * fresh phone.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    private Phone() {
    }

    /** Starts the MIDlet the way the README's headless command does. */
    static void start() {
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "Main", "--propertiesjad", "Main.jad"});
        waitFor("the canvas", () -> GameScreen.instance != null, 20000);
    }

    /** Starts the game and answers every start-up question with fire, up to the main menu. */
    static void toMainMenu() {
        start();
        answer(19, FIRE);
        waitFor("the main menu", Phone::atMainMenu, 30000);
    }

    /** Waits for the question with this title and answers it with the key. */
    static void answer(int title, int key) {
        waitFor("question " + title, () -> showing(title), 30000);
        press(key);
        waitFor("question " + title + " to close", () -> !showing(title), 10000);
    }

    static ListMenu menu() {
        Widget scene = GameScreen.currentScene;
        return scene instanceof ListMenu ? (ListMenu) scene : null;
    }

    /** True while the menu on the screen has an item that shows this text. */
    static boolean showing(int text) {
        ListMenu menu = menu();
        if (menu == null || menu.items == null) {
            return false;
        }
        for (int i = 0; i < menu.items.length; i++) {
            if (menu.items[i] != null && (menu.items[i].getSlot() == text || menu.items[i].handle == text)) {
                return true;
            }
        }
        return false;
    }

    /** True while a race or minigame runs, or a message or menu stands over it. */
    static boolean inGame() {
        return Widget.hud != null && (GameScreen.currentScene == Widget.hud || menu() != null && menu().parent == Widget.hud);
    }

    static boolean atMainMenu() {
        ListMenu menu = menu();
        return menu != null && menu.items != null && menu.items.length == ListMenu.mainKeys.length
                && menu.items[0].handle == ListMenu.mainKeys[0];
    }

    /** Picks the item with this handle in the menu on the screen, moving with down, then fire. */
    static void choose(int handle) {
        select(handle);
        press(FIRE);
    }

    static void select(int handle) {
        waitFor("item " + handle, () -> showing(handle), 20000);
        for (int i = 0; i < 20 && menu().getSelectedItem().handle != handle; i++) {
            press(menu().hasFlags(1 << 15) ? RIGHT : DOWN);
        }
    }

    /** From the main menu to a practice race with the setup's current values. */
    static void startPracticeRace() {
        choose(42);
        choose(43);
        choose(60);
        waitFor("the race", () -> RaceGame.state == 2, 30000);
    }

    static void press(int key) {
        GameScreen.instance.keyPressed(key);
        sleep(120);
        GameScreen.instance.keyReleased(key);
        sleep(200);
    }

    static void hold(int key, long ms) {
        GameScreen.instance.keyPressed(key);
        sleep(ms);
        GameScreen.instance.keyReleased(key);
    }

    static void waitFor(String what, BooleanSupplier condition, long ms) {
        long deadline = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                ListMenu m = menu();
                StringBuffer b = new StringBuffer(" scene " + GameScreen.currentScene);
                for (int i = 0; m != null && m.items != null && i < m.items.length; i++) b.append(" " + m.items[i].handle + "/" + m.items[i].getSlot());
                throw new AssertionError("timed out waiting for " + what + b);
            }
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
