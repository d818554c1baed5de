/*
 * Shows frame 1 of the title sheet centred on the screen, shifted left by titleOffsetX; loadTitle
 * must fill titleImage before render runs, and releaseTitle drops it.
 */
import javax.microedition.lcdui.Graphics;

class TitleScreen
        extends Widget {

    private static int titleOffsetX;
    private static SpriteSheet logoImage = null;
    private static SpriteSheet titleImage = null;


    static void loadTitle(int slot) {
        titleImage = ResourceLoader.open("/title", null, false, slot)
                .getSheet(1);
    }


    static void releaseTitle() {
        titleImage = null;
    }


    void enter() {
        setFlag(1 << 5, true);
    }


    @Override
    void updateChildren() {
    }


    void render(Graphics graphics) {
        short[] rect = titleImage.getFrameRect(1);

        // Subtracting the rect's first two values and half of its last two puts the middle of the
        // frame's rect on the screen centre.
        int x = GameScreen.centerX - rect[0] - (rect[2] >> 1) - titleOffsetX;
        int y = GameScreen.centerY - rect[1] - (rect[3] >> 1);

        titleImage.drawFrame(graphics, x, y, 1, (byte) 0);
    }

}
