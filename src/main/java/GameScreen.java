/*
 * Runs a full-screen game canvas as a single instance held in static state. start() sets up that
 * state and shows the canvas, and runSceneFor() drives a scene frame by frame: each update tick
 * latches the key bits recorded by the key callbacks and then advances the scene, camera, soft key
 * animations and pause state. refreshFrame() then requests a repaint and waits until paint()
 * clears the repainting flag. The viewport is kept in scene units, where toScreenX() treats 256
 * units as one pixel, and can follow a widget within the bounds of the attached scene. Painting
 * uses a stack of clip regions and draws one of several screens: the narrow-screen notice, the
 * pause screen, the scene, or a loading bar.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import com.nokia.mid.ui.DeviceControl;

final class GameScreen extends GameCanvas implements CommandListener {

    /** Key and action pairs. */

    private static final int[] keyActionPairs = new int[] {
        0, 1, 0, 6, 0, 2, 0, 5, 0, 8, 0, 9, 0, 10, 0, 11, 0, 12
    };

    /** Key action names. */

    private static final String[] keyActionNames = new String[] {
        " UP",
        " DOWN",
        " LEFT",
        " RIGHT",
        " FIRE",
        " GAME_A",
        " GAME_B",
        " GAME_C",
        " GAME_D"
    };

    /**
     * Four values in the layout hitTestRect() reads: x offset, y offset, width and height.
     */
    static final short[] hitboxOffsets = new short[] { 0, 0, 0, 0 };


    /** Latched key flags. */

    private static final int KEY_UP = 1 << 1;

    /**
     * Each key flag is a separate bit, so any set of keys fits in one int mask such as keysDown or
     * keysEdge.
     */
    private static final int KEY_LEFT = 1 << 2;

    private static final int KEY_RIGHT = 1 << 5;

    private static final int KEY_DOWN = 1 << 6;

    private static final int KEY_FIRE = 1 << 8;

    /** Left soft key. */

    private static final int KEY_LSK = 1 << 9;

    /** Right soft key. */

    private static final int KEY_RSK = 1 << 10;

    /**
     * Bits 16 to 29 hold the extra keypad keys and the digits. KEY_0 to KEY_9 are consecutive
     * bits, so digit n is KEY_0 << n; for example, KEY_7 is 1 << 27.
     */
    private static final int KEY_HASH = 1 << 16;

    private static final int KEY_STAR = 1 << 17;

    private static final int KEY_CLEAR = 1 << 18;

    private static final int KEY_BACKSPACE = 1 << 19;

    private static final int KEY_0 = 1 << 20;

    private static final int KEY_1 = 1 << 21;

    private static final int KEY_2 = 1 << 22;

    private static final int KEY_3 = 1 << 23;

    private static final int KEY_4 = 1 << 24;

    private static final int KEY_5 = 1 << 25;

    private static final int KEY_6 = 1 << 26;

    private static final int KEY_7 = 1 << 27;

    private static final int KEY_8 = 1 << 28;

    private static final int KEY_9 = 1 << 29;

    /**
     * Created once by start(). latchKeyState() and the key callbacks synchronize on it, so start()
     * must run before the first tick.
     */
    static GameScreen instance = null;

    static MIDlet midlet;

    /** Center of view in screen coordinates. */

    static int centerX;

    /**
     * centerX and centerY are the midpoint of the view in screen pixels. Painting centres text and
     * bars on them.
     */
    static int centerY;

    /** Top left corner of view. */

    static int viewLeft;

    static int viewTop;

    static int viewRight;

    static int viewBottom;

    /** View width in pixels. */

    static int viewWidth;

    /** View height in pixels. */

    static int viewHeight;

    /**
     * Number of ints in use in clipStack. pushClip() and popClip() change it by four, one saved
     * region each time.
     */
    private static int clipDepth;

    /**
     * Holds saved clip regions as x, y, width, height. It starts with room for five regions and
     * grows four ints at a time.
     */
    private static int[] clipStack;

    /** Clipping region. */

    static int clipX;

    static int clipY;

    static int clipRight;

    static int clipBottom;

    /**
     * Kept equal to clipRight - clipX by setClipRect() and clipIntersect(), and the same holds for
     * clipHeight.
     */
    static int clipWidth;

    static int clipHeight;

    /** Size of screen in pixels. */

    static int screenWidth;

    static int screenHeight;

    /**
     * Canvas size read by the last setScreenMode(). paint() compares the live size against it to
     * detect a resize.
     */
    static int lastWidth;

    static int lastHeight;

    /** Alignment flags of the viewport within the scene bounds. */

    static int alignFlags;

    /** Viewport position and size in scene units. */

    static int sceneX;

    static int sceneY;

    static int sceneW;

    static int sceneH;

    /**
     * setViewport() and moveViewport() keep sceneRight equal to sceneX + sceneW, and sceneBottom
     * equal to sceneY + sceneH.
     */
    static int sceneRight;

    static int sceneBottom;

    /** Viewport center position in scene units. */

    static int sceneCenterX;

    static int sceneCenterY;

    /** Viewport bounds converted to pixels. */

    static int mapX0;

    static int mapY0;

    static int mapX1;

    static int mapY1;

    /** Widget the camera follows. */

    static Widget followTarget;

    /** Whether the camera is clamped to the scene bounds. */

    static boolean smoothCamera;

    /**
     * True when the last follow step left the viewport centre where it was, or when no target is
     * set.
     */
    static boolean cameraAtTarget;

    /** Camera tracking speed (0-256). */

    static int cameraSpeed;

    /** The bounds of the current scene. */

    static int boundsX;

    /**
     * Set by attachScene() from the scene widget, and all zero when no scene is attached.
     * moveViewport() clamps against these bounds.
     */
    static int boundsY;

    static int boundsRight;

    static int boundsBottom;

    static int boundsW;

    static int boundsH;

    /**
     * -1 means no progress bar is shown and 0 means loading has just begun. Otherwise it is the
     * filled width in pixels, capped at progressMax.
     */
    private static int progressValue;

    /**
     * Full bar width in pixels, set by beginProgress() to two thirds of the view width.
     */
    private static int progressMax;

    /**
     * paint() draws the scene only while this and progressValue are both negative.
     */
    private static int menuIndex;

    /**
     * Half height of the loading panel, set by startLoad(). While it is -1, paint() draws a plain
     * bar without the panel.
     */
    private static int menuY;

    /**
     * Half of the panel's content height. The bar is placed menuHalfHeight - 6 pixels above the
     * panel centre.
     */
    private static int menuHalfHeight;

    /**
     * When true, text 1 is painted above the loading bar, and the panel grows to make room for it.
     */
    private static boolean menuHasIcon;

    /**
     * Passed to startLoad() when progress first moves. When true, it switches the music.
     */
    private static boolean progressAnimate;

    /** Scene currently updated and painted. */

    static Widget currentScene;

    /**
     * Keys held as reported by the callbacks. A released key's bit stays here until the next
     * latch, so a press and release within one tick still counts as held for that tick.
     */
    private static int keysDown;

    /** Keys released since the last latch. */

    private static int keysReleasedMask;

    /**
     * Presses since the last latch, or the whole held set when auto-repeat fires. At the latch it
     * becomes keysEdge.
     */
    private static int keysPressedPending;

    /**
     * keysDown as it was at the last latch. This is the held set that getHeldKeys() returns for
     * the whole tick.
     */
    private static int keysPrev;

    /**
     * Keys newly pressed (or repeated) in the current tick. updateFrame() tests it for the default
     * action, resume and star.
     */
    private static int keysEdge;

    /**
     * keysPrev from the tick before, kept one latch longer.
     */
    private static int keysOlder;

    /** Time of the previous key latch. */

    private static long lastInputTime;

    /** Frame after which a held key repeats. */

    private static long repeatDeadline;

    /**
     * When it is 1, the next keyPressed() stores its raw code in capturedKey and turns capture off
     * again.
     */
    private static int inputCapture;

    /**
     * Enables auto-repeat in latchKeyState(). A key held unchanged produces a new edge every 10
     * ticks.
     */
    static boolean keyRepeat;

    /**
     * Stays 0 from beginKeyCapture() until a key is captured.
     */
    static int capturedKey;

    private static int inputIndex = 0;

    /**
     * Non-null while text entry is active. keyPressed() sends positive key codes to
     * updateInputBuffer(), and the buffer is released when '#' finishes entry.
     */
    private static char[] inputBuffer;

    private static int inputLength;

    /**
     * Text typed before '#' was pressed, or null while entry is still running.
     */
    static String inputText;

    /**
     * Raw code of the most recent press. The input-mode overlay prints it together with its key
     * name.
     */
    static int lastKey;

    /**
     * Shown in the input-mode overlay while the 0 key is held.
     */
    static Exception lastError = null;

    /**
     * Set by refreshFrame() and cleared at the end of paint(). refreshFrame() keeps yielding until
     * it is cleared, and scene drawing in paint() happens only while it is true.
     */
    private static boolean repainting;

    /**
     * Counts down by one per unpaused tick, and -1 means idle. When it drops below 0, vibration is
     * stopped with vibrate(0). While it is positive, drawScene() shakes the scene by up to this
     * many pixels.
     */
    private static int vibrateTimer;

    /**
     * Set by a deferred requestPause(), for example from hideNotify(). refreshFrame() then runs
     * the pause on the game thread.
     */
    private static boolean pausePending;

    /**
     * While true, updateFrame() holds the scene still and shows the resume label in slot 1. A
     * right soft key press clears it through resumeGame().
     */
    private static boolean paused;

    /**
     * True only for the paint in which narrowScreen has just become true. updateFrame() consumes
     * it once to pause.
     */
    private static boolean narrowScreenEntered;

    /**
     * While orientationCheck is on, this holds when the view is wider than it is high. paint()
     * then shows text 81 in place of the game.
     */
    private static boolean narrowScreen;

    /**
     * True between hideNotify() and showNotify(). updateFrame() does nothing while it is set.
     */
    private static boolean hidden;

    /**
     * When set, paint() redraws the border and the background box, and then resets it to
     * redrawOnNext.
     */
    static boolean redrawAll;

    /**
     * loadTilesets() sets this to false, so from then on each redrawAll request causes a single
     * full redraw.
     */
    static boolean redrawOnNext;

    /** RGB color of single screen clear, or -1 if consumed. */

    static int clearColor;

    /**
     * Time at the start of the current frame. All ticks of one frame share it, and the key stall
     * check uses it.
     */
    static long frameTime;

    /**
     * Counts unpaused ticks. Key repeat deadlines are measured in these ticks.
     */
    static int frameCounter;

    private static int lastCommandKey;

    private static int commandIndex;

    private static Image backBuffer;

    private static Graphics backGraphics;

    /**
     * -1 until the first setScreenMode(). Modes 1 and 3 would swap width and height.
     */
    private static byte screenMode;

    /**
     * Incremented on every setScreenMode(), resizes included.
     */
    static int screenChanges;

    /**
     * Sheet 0 of the "/all" bundle. startAnimation() and drawAnimations() use it for negative
     * labels, and layoutMenuButtons() uses its frame height.
     */
    static SpriteSheet keyIcons = null;

    static SpriteSheet arrowSprites = null;

    static SpriteSheet tilesetC = null;

    /**
     * Goes down by 2 on each paint and is reset to 0 by sendSceneEvent().
     */
    static int scrollClock;

    /**
     * Alternates between 0 and -1 every four paints, following bit 2 of bounceClock.
     */
    static int arrowShift;

    static int bounceClock;

    /**
     * While true, getHeldKeys() and getEdgeKeys() report no keys, and paint() draws the
     * information overlay.
     */
    static boolean inputMode;

    /**
     * The star key can turn inputMode on only while this is true. activateInputMode() copies it
     * into inputMode.
     */
    static boolean inputModeWanted;

    /** Pauses the game while the screen is wider than high. */

    static boolean orientationCheck;

    /**
     * Reset to 0 by runSceneFor() when a scene starts and when it ends.
     */
    static long animStart = 0L;

    /**
     * Label leaving each soft key slot, shown while animBlend is above 256.
     */
    private static int[] animPrevIndex = new int[] { -1, -1 };

    /**
     * Counts down by 64 per tick. From 512 to 256 the old label slides out, and from 256 to 0 the
     * new one slides in.
     */
    private static int[] animBlend = new int[] { 0, 0 };

    /**
     * animFromY is where the leaving label started. animHiddenY and animShownY are the off-screen
     * and on-screen y values from layoutSoftKeys().
     */
    private static int[] animFromY = new int[] { 0, 0 };

    private static int[] animHiddenY = new int[] { 0, 0 };

    private static int[] animShownY = new int[] { 0, 0 };

    /**
     * Current label position per slot. animPrevX keeps the old label's x while it leaves.
     */
    private static int[] animCurY = new int[] { 0, 0 };

    private static int[] animCurX = new int[] { 0, 0 };

    private static int[] animPrevX = new int[] { 0, 0 };

    private static boolean barShown = false;

    /**
     * Bar move weight out of 256, counting down by 64 per tick. The bar moves from barFrom to
     * barTo and its current top is barPos.
     */
    private static int barBlend = 0;

    private static int barFrom = 0;

    private static int barPos = 0;

    private static int barTo = 0;

    /** Result of layoutSoftKeys(). */

    static int softKeyX;

    static int softKeyY;

    /**
     * y at which a label of the given height is just outside the view edge next to its corner.
     */
    static int softKeyHiddenY;

    /**
     * Heights reserved for soft key rows at the top and bottom, set by layoutMenuButtons().
     */
    static int topBarHeight;

    static int bottomBarHeight;

    /**
     * Label per soft key slot (0 left, 1 right), where -1 means none. Values of 0 or more are
     * TextObject ids, and negatives from -24 on are keyIcons frames.
     */
    static int[] animIndex = new int[] { -1, -1 };

    /** Tilt steering is in use. */
    static boolean sensorActive = false;

    /** The tilt sensor, or null on a phone without one. */
    static SensorDevice sensor = null;

    /** Calibration: [0] the raw X reading, [1] the heading at calibration. */
    static int[] sensorData = new int[3];

    /** Horizontal tilt past the dead zone; above 0 steers left. */
    static int axisValue = 0;

    /** Vertical tilt past the dead zone, within -300..300; above 50 brakes. */
    static int holdTime = 0;

    /** Heading from 0 to 4000, taken from readings 1 and 2. */
    static int sensorOffset = 0;

    /** Left and right are swapped (the sign of reading 2 at calibration). */
    static boolean tiltInverted = false;

    /** Application property keys holding link addresses. */

    private static final String[] linkAddressKeys = new String[] {
        "GMG-Link-Address",
        "DEMO-Link-Address"
    };

    /** Application property keys holding link texts. */

    private static final String[] textDisplayKeys = new String[] {
        "GMG-Text-Display",
        "DEMO-Text-Display"
    };

    static String[] linkAddresses = new String[2];

    static TextObject[] menuEntries = new TextObject[2];

    static boolean gameLinkActive = false;

    static boolean demoLinkActive = false;

    /**
     * GameCanvas(false) keeps key events flowing to keyPressed() and keyReleased(), which all
     * input here relies on.
     */
    private GameScreen() {
        super(false);
    }

    /** Setup and show the Canvas, or bring it back to front. */

    static void start(MIDlet app) {
        // The first call sets up every static field. Later calls, made from showNotify(), only
        // reset keys and sound and bring the canvas back.
        if (instance == null) {
            midlet = app;
            viewWidth = 0;
            viewHeight = 0;
            instance = new GameScreen();
            inputMode = false;
            inputModeWanted = false;
            keyIcons = null;
            frameTime = System.currentTimeMillis();
            followTarget = null;
            smoothCamera = true;
            cameraAtTarget = true;
            cameraSpeed = 42;
            progressValue = -1;
            progressMax = 0;
            menuIndex = -1;
            menuY = -1;
            menuHalfHeight = -1;
            menuHasIcon = false;
            currentScene = null;
            alignFlags = 0;
            inputBuffer = null;
            inputLength = 0;
            inputText = null;
            lastKey = 0;
            inputCapture = 0;
            capturedKey = 0;
            keyRepeat = false;
            repainting = false;
            vibrateTimer = -1;
            pausePending = false;
            paused = false;
            narrowScreenEntered = false;
            narrowScreen = false;
            hidden = false;
            orientationCheck = false;
            redrawAll = true;
            redrawOnNext = true;
            clearColor = 15262410;
            lastCommandKey = -1;
            commandIndex = 0;
            scrollClock = 0;
            arrowShift = 0;
            bounceClock = 0;
            backBuffer = null;
            backGraphics = null;
            screenMode = -1;
            screenChanges = 0;
            clipDepth = 0;
            clipStack = new int[20];
            // Full-screen mode is set before the canvas is shown. The loop then waits until the
            // display really shows it, so that setScreenMode() reads the canvas size as shown.
            Display d = Display.getDisplay(midlet);
            Trace.log("Setting fullscreen mode");
            instance.setFullScreenMode(true);
            d.setCurrent(instance);
            while (d.getCurrent() != instance) {
                Thread.yield();
            }
            ResourceLoader.kinds[7] = 0;
            setScreenMode(0);
            ResourceLoader.kinds[1] = 0;
            // kinds[3] is cleared when Display.vibrate reports that vibration is not supported.
            if (!d.vibrate(0)) {
                ResourceLoader.kinds[3] = 0;
            }
            // Sizes the viewport to the view, then detaches any scene. That leaves empty bounds
            // and a viewport at the origin of the same size.
            resetView();
            attachScene(null, 17);
        } else {
            // Dropping keys keeps presses made while the canvas was hidden from reaching the
            // scene.
            clearKeyState();
            redrawAll = true;
            Sound.stopAll();
            Display d2 = Display.getDisplay(midlet);
            // Shows the canvas again only if it was hidden and something else is now current.
            if (hidden && d2.getCurrent() != instance) {
                d2.setCurrent(instance);
            }
        }
    }

    /**
     * Opens the "/all" bundle with the caller's progress value and takes sheets 0 to 2 from it.
     * After this, redrawAll lasts one paint.
     */
    static void loadTilesets(int progress) {
        ResourceLoader loader = ResourceLoader.open("/all", null, false, progress);
        keyIcons = loader.getSheet(0);
        arrowSprites = loader.getSheet(1);
        tilesetC = loader.getSheet(2);
        redrawOnNext = false;
    }

    /** The requested mode is ignored, mode 0 is always used. */

    static void setScreenMode(int mode) {
        int newMode = 0;
        Trace.log("setScreenMode(" + newMode + ")");
        screenMode = (byte) newMode;
        // Records the live size so that paint() can detect a later resize and call this again.
        lastWidth = screenWidth = instance.getWidth();
        lastHeight = screenHeight = instance.getHeight();
        if (screenMode == 1 || screenMode == 3) {
            int swap = screenWidth;
            screenWidth = screenHeight;
            screenHeight = swap;
        }
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        // Centres the view on the screen. Since the view fills the screen here, viewLeft and
        // viewTop come out as 0. For a 176-pixel width, centerX is 88.
        viewLeft = screenWidth - viewWidth >> 1;
        viewTop = screenHeight - viewHeight >> 1;
        viewRight = viewLeft + viewWidth;
        viewBottom = viewTop + viewHeight;
        centerX = viewLeft + viewRight >> 1;
        centerY = viewTop + viewBottom >> 1;
        // Order matters: resetView() sizes the viewport for the new view, resetAnimations() lays
        // out the soft keys at the new edges, and alignViewport() then places the viewport in the
        // scene bounds.
        backGraphics = null;
        resetView();
        resetAnimations();
        alignViewport(alignFlags);
        screenChanges++;
    }

    static void resetView() {
        // Besides resizing the viewport, it forces a full redraw, a single clear with the default
        // colour, and a key reset.
        redrawAll = true;
        clearColor = 15262410;
        setViewport(Widget.fromPixels(viewLeft), Widget.fromPixels(viewTop),
                Widget.fromPixels(viewWidth), Widget.fromPixels(viewHeight));
        clearKeyState();
    }

    /**
     * Sets the viewport in scene units and derives every other edge from it. The centre uses
     * integer halving, so a width of 45 puts the centre at x + 22.
     */
    static void setViewport(int x, int y, int width, int height) {
        sceneX = x;
        sceneY = y;
        sceneW = width;
        sceneH = height;
        sceneRight = x + width;
        sceneBottom = y + height;
        sceneCenterX = x + width / 2;
        sceneCenterY = y + height / 2;
        mapX0 = Widget.toPixels(sceneX);
        mapY0 = Widget.toPixels(sceneY);
        mapX1 = Widget.toPixels(sceneRight);
        mapY1 = Widget.toPixels(sceneBottom);
    }

    /** Moves the viewport, optionally keeping it inside the scene bounds. */

    static void moveViewport(int dx, int dy, boolean clamp) {
        // With clamping, each axis moves only as far as the scene bounds allow, and an axis where
        // the bounds are no larger than the viewport does not move. For example, with boundsX 0,
        // sceneX 100 and dx -300, dx becomes -100 and sceneX ends at 0.
        if (clamp) {
            if (boundsW <= sceneW) {
                dx = 0;
            } else if (dx < boundsX - sceneX) {
                dx = boundsX - sceneX;
            } else if (dx > boundsRight - sceneRight) {
                dx = boundsRight - sceneRight;
            }
            if (boundsH <= sceneH) {
                dy = 0;
            } else if (dy < boundsY - sceneY) {
                dy = boundsY - sceneY;
            } else if (dy > boundsBottom - sceneBottom) {
                dy = boundsBottom - sceneBottom;
            }
        }
        // Only the changed axis is updated, so an unchanged axis keeps its pixel edges.
        if (dx != 0) {
            sceneX += dx;
            sceneRight += dx;
            sceneCenterX += dx;
            mapX0 = Widget.toPixels(sceneX);
            mapX1 = Widget.toPixels(sceneRight);
        }
        if (dy != 0) {
            sceneY += dy;
            sceneBottom += dy;
            sceneCenterY += dy;
            mapY0 = Widget.toPixels(sceneY);
            mapY1 = Widget.toPixels(sceneBottom);
        }
    }

    static void requestPause(boolean deferred) {
        // Does nothing unless orientationCheck is on. The deferred form only sets a flag for
        // refreshFrame(). The immediate form pauses the scene without setting paused.
        if (orientationCheck) {
            if (deferred) {
                pausePending = true;
            } else {
                pauseGame(deferred);
            }
        }
    }

    /**
     * Runs on the game thread, from refreshFrame() or updateFrame(). It stops sound, calls the
     * scene's onHide(), and sets flag 512 on Widget.hud unless the hud has flag 1024.
     */
    private static void pauseGame(boolean markPaused) {
        pausePending = false;
        if (markPaused) {
            paused = true;
        }
        Sound.reset();
        if (currentScene != null) {
            currentScene.onHide();
        }
        if (Widget.hud != null && !Widget.hud.hasFlags(1024)) {
            Widget.hud.setFlag(512, true);
        }
    }

    static void resumeGame() {
        // Clearing keys here drops the resume key's edge, so the same press does not also act in
        // the scene.
        clearKeyState();
        paused = false;
        if (currentScene != null) {
            currentScene.onShow();
        }
    }

    /**
     * Called by the platform when the canvas leaves the screen. The pause is deferred to the game
     * thread.
     */
    protected void hideNotify() {
        hidden = true;
        requestPause(true);
    }

    /**
     * Called by the platform when the canvas returns. start() takes its branch for an existing
     * instance.
     */
    protected void showNotify() {
        hidden = false;
        start(midlet);
    }

    static void attachScene(Widget scene, int align) {
        // Bounds come from the widget in scene units, and the align flags are kept so
        // setScreenMode() can re-align after a resize. The default 17 sets bit 1, which centres
        // the viewport horizontally.
        if (scene != null) {
            boundsX = scene.getLeft();
            boundsY = scene.getTop();
            boundsW = scene.getWidthFixed();
            boundsH = scene.getHeightFixed();
            boundsRight = boundsX + boundsW;
            boundsBottom = boundsY + boundsH;
            alignFlags = align;
            alignViewport(align);
        } else {
            boundsX = 0;
            boundsY = 0;
            boundsW = 0;
            boundsH = 0;
            boundsRight = 0;
            boundsBottom = 0;
            // With no scene, the bounds are zero and the viewport is moved to the origin at its
            // current size.
            setViewport(0, 0, sceneW, sceneH);
        }
    }

    static void alignViewport(int flags) {
        // Bit 1 centres the viewport horizontally and bit 8 aligns it right, otherwise it is
        // aligned left. For boundsX 0, boundsW 1000 and sceneW 400, bit 1 gives x = 0 + 500 - 200
        // = 300. Bits 2 and 0x20 do the same for y.
        int x = boundsX;
        if ((flags & 1) != 0) {
            x = boundsX + (boundsW >> 1) - (sceneW >> 1);
        } else if ((flags & 8) != 0) {
            x = boundsX + boundsW - sceneW;
        }
        int y = boundsY;
        if ((flags & 2) != 0) {
            y = boundsY + (boundsH >> 1) - (sceneH >> 1);
        } else if ((flags & 0x20) != 0) {
            y = boundsY + boundsH - sceneH;
        }
        setViewport(x, y, sceneW, sceneH);
        // A follow target overrides the alignment. The viewport centre jumps straight to the
        // target, clamped to the bounds when smoothCamera is on.
        if (followTarget != null) {
            moveViewport(followTarget.getCenterX() - sceneCenterX,
                    followTarget.getCenterY() - sceneCenterY, smoothCamera);
        }
    }

    /** Runs the given scene until it finishes or the timeout (msec) passes. */

    static void runSceneFor(Widget scene, int frameDelay, int ticksPerFrame, int timeout) {
        // A timeout of 0 or less means no time limit. Otherwise the loop ends at the first frame
        // that starts after the deadline.
        animStart = 0L;
        Widget previous = currentScene;
        long deadline = timeout;
        if (deadline > 0L) {
            deadline += System.currentTimeMillis();
        }
        currentScene = scene;
        // Clears flags 1 and 2, so the scene is painted and runs even if it ended before.
        scene.setFlag(3, false);
        while (!scene.hasFlags(1)) {
            frameTime = System.currentTimeMillis();
            if (deadline > 0L && frameTime > deadline) {
                break;
            }
            // Each frame runs ticksPerFrame update ticks. Every tick latches the keys first, so
            // each one sees a consistent key set.
            for (int tick = 0; tick < ticksPerFrame; tick++) {
                latchKeyState();
                updateFrame();
            }
            // Sleeps for what is left of frameDelay. If frameDelay is 50 and the ticks took 20 ms,
            // the sleep is 30 ms, and refreshFrame() never sleeps less than 5 ms.
            refreshFrame(true, frameDelay - (System.currentTimeMillis() - frameTime));
        }
        scene.setFlag(2, true);
        // Restoring the previous scene lets a scene run nested inside another and hand control
        // back afterwards.
        currentScene = previous;
        animStart = 0L;
    }

    static int advanceProgress(int step) {
        // The first non-zero step after beginProgress() opens the loading panel through
        // startLoad(). Each step repaints at once. With a maximum of 117, value 100 and step 30,
        // the value stops at 117.
        if (step < 0) {
            throw new IllegalArgumentException("progress bogus");
        }
        if (step != 0) {
            if (progressValue == 0) {
                startLoad(progressAnimate);
            }
            progressValue += step;
            if (progressValue > progressMax) {
                progressValue = progressMax;
            }
            refreshFrame(true, 0L);
        }
        return step;
    }

    static int beginProgress(boolean animate) {
        // For a 176-pixel view, progressMax is 176 * 2 / 3 = 117.
        progressValue = 0;
        progressMax = viewWidth * 2 / 3;
        progressAnimate = animate;
        return progressMax;
    }

    static void endProgress(boolean fill, boolean notify) {
        // Fills the bar only if loading began, and holds it full for 100 ms. Setting the value to
        // -1 afterwards hides the bar.
        if (fill && progressValue > 0) {
            advanceProgress(progressMax - progressValue);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
        progressValue = -1;
        if (notify) {
            onProgressFinished();
        }
    }

    /** Intersects the current clip region with the given rectangle. */

    static void clipIntersect(Graphics g, int x, int y, int width, int height) {
        // Shrinks the clip to its overlap with the rectangle. For a clip from 0 to 176 and a
        // rectangle at 150 that is 50 wide, the clip becomes 150 to 176, which is 26 wide. An
        // empty overlap becomes an all-zero region.
        int right = x + width;
        int bottom = y + height;
        if (x > clipX) {
            clipX = x;
        }
        if (right < clipRight) {
            clipRight = right;
        }
        clipWidth = clipRight - clipX;
        if (y > clipY) {
            clipY = y;
        }
        if (bottom < clipBottom) {
            clipBottom = bottom;
        }
        clipHeight = clipBottom - clipY;
        if (clipWidth <= 0 || clipHeight <= 0) {
            clipX = 0;
            clipY = 0;
            clipRight = 0;
            clipBottom = 0;
            clipWidth = 0;
            clipHeight = 0;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    static void setClipRect(Graphics g, int x, int y, int width, int height) {
        // Replaces the clip outright and derives its right and bottom edges from it.
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        clipRight = clipX + clipWidth;
        clipBottom = clipY + clipHeight;
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    static void pushClipRect(Graphics g, int x, int y, int width, int height) {
        // Must be matched by popClip(g, true) so that clipDepth returns to where it was.
        pushClip();
        clipIntersect(g, x, y, width, height);
    }

    static void pushClip() {
        // When the stack is full it grows by four ints, one region, keeping the saved regions.
        if (clipDepth == clipStack.length) {
            int[] grown = new int[clipStack.length + 4];
            System.arraycopy(clipStack, 0, grown, 0, clipStack.length);
            clipStack = grown;
            Trace.log("pushClip() stack reallocated, new size: " + clipStack.length);
        }
        clipStack[clipDepth++] = clipX;
        clipStack[clipDepth++] = clipY;
        clipStack[clipDepth++] = clipWidth;
        clipStack[clipDepth++] = clipHeight;
    }

    /** Restores the top clip region to g (if given) and optionally pops it. */

    static void popClip(Graphics g, boolean pop) {
        // Needs at least one saved region. Passing pop as false restores the top region but keeps
        // it for a later restore.
        if (g != null) {
            int height = clipStack[clipDepth - 1];
            int width = clipStack[clipDepth - 2];
            int y = clipStack[clipDepth - 3];
            setClipRect(g, clipStack[clipDepth - 4], y, width, height);
        }
        if (pop) {
            clipDepth -= 4;
        }
    }

    protected synchronized void keyReleased(int key) {
        int flag = 0;
        // Soft keys use codes ±21 and ±22 here. After them come digits, then game actions, then
        // the raw codes from mapKeyToFlag().
        if (Math.abs(key) == 21) {
            flag = KEY_LSK;
        } else if (Math.abs(key) == 22) {
            flag = KEY_RSK;
        }
        if (flag != 0) {
            // A release only sets a mask bit. latchKeyState() clears the key from keysDown after
            // copying the held set, so a short tap still counts as held for one tick.
            keysReleasedMask |= flag;
            return;
        }
        switch (key) {
        case '0':
            flag = KEY_0;
            break;
        case '1':
            flag = KEY_1;
            break;
        case '2':
            flag = KEY_2;
            break;
        case '3':
            flag = KEY_3;
            break;
        case '4':
            flag = KEY_4;
            break;
        case '5':
            flag = KEY_5;
            break;
        case '6':
            flag = KEY_6;
            break;
        case '7':
            flag = KEY_7;
            break;
        case '8':
            flag = KEY_8;
            break;
        case '9':
            flag = KEY_9;
            break;
        default:
            break;
        }
        if (flag == 0) {
            switch (getGameAction(key)) {
            case Canvas.UP:
                flag = KEY_UP;
                break;
            case Canvas.LEFT:
                flag = KEY_LEFT;
                break;
            case Canvas.RIGHT:
                flag = KEY_RIGHT;
                break;
            case Canvas.DOWN:
                flag = KEY_DOWN;
                break;
            case Canvas.FIRE:
                flag = KEY_FIRE;
                break;
            default:
                break;
            }
        }
        // Other codes, such as the -6 and -7 soft keys, release what mapKeyToFlag() pressed.
        if (flag == 0) {
            flag = mapKeyToFlag(key);
        }
        keysReleasedMask |= flag;
    }

    /** Taps on the bottom eighth of the screen act as soft keys. */

    public void pointerPressed(int x, int y) {
        // Taps below seven eighths of the height count as soft keys. For a height of 208, that
        // means y > 182. The left half acts as left soft key (-6), and the right half as right
        // soft key (-7).
        if (y > getHeight() * 7 >> 3) {
            if (x < getWidth() >> 1) {
                keyPressed(-6);
            } else {
                keyPressed(-7);
            }
        }
    }

    public void pointerReleased(int x, int y) {
        if (y > getHeight() * 7 >> 3) {
            if (x < getWidth() >> 1) {
                keyReleased(-6);
            } else {
                keyReleased(-7);
            }
        }
    }

    protected synchronized void keyPressed(int key) {
        int flag = 0;
        if (Math.abs(key) == 21) {
            flag = KEY_LSK;
        } else if (Math.abs(key) == 22) {
            flag = KEY_RSK;
        }
        if (flag != 0) {
            // A press cancels a release of the same key still waiting for the latch. It also marks
            // an edge and allows auto-repeat after 10 ticks.
            keysDown |= flag;
            keysReleasedMask &= ~flag;
            keysPressedPending |= flag;
            repeatDeadline = frameCounter + 10;
            lastKey = key;
            return;
        }
        switch (key) {
        case '0':
            flag = KEY_0;
            break;
        case '1':
            flag = KEY_1;
            break;
        case '2':
            flag = KEY_2;
            break;
        case '3':
            flag = KEY_3;
            break;
        case '4':
            flag = KEY_4;
            break;
        case '5':
            flag = KEY_5;
            break;
        case '6':
            flag = KEY_6;
            break;
        case '7':
            flag = KEY_7;
            break;
        case '8':
            flag = KEY_8;
            break;
        case '9':
            flag = KEY_9;
            break;
        default:
            break;
        }
        if (flag == 0) {
            switch (getGameAction(key)) {
            case Canvas.UP:
                flag = KEY_UP;
                break;
            case Canvas.LEFT:
                flag = KEY_LEFT;
                break;
            case Canvas.RIGHT:
                flag = KEY_RIGHT;
                break;
            case Canvas.DOWN:
                flag = KEY_DOWN;
                break;
            case Canvas.FIRE:
                flag = KEY_FIRE;
                break;
            default:
                break;
            }
        }
        // Soft keys return before this point, and so do digits and game-action keys unless key
        // capture or the text buffer is waiting for them.
        if (flag != 0 && inputCapture != 1 && inputBuffer == null) {
            keysDown |= flag;
            keysReleasedMask &= ~flag;
            keysPressedPending |= flag;
            repeatDeadline = frameCounter + 10;
            lastKey = key;
            return;
        }
        // A captured key only fills capturedKey and sets no key flag.
        if (inputCapture == 1) {
            capturedKey = key;
            inputCapture = 0;
        } else {
            // Text entry still passes each key on as a mapped flag. Unknown codes map to 0 and add
            // nothing.
            if (inputBuffer != null) {
                updateInputBuffer(key);
            }
            int mapped = mapKeyToFlag(key);
            keysDown |= mapped;
            keysReleasedMask &= ~mapped;
            keysPressedPending |= mapped;
            repeatDeadline = frameCounter + 10;
        }
        lastKey = key;
    }

    public void commandAction(Command command, Displayable displayable) {
    }

    /** Maps a raw key code to its key flag, 0 if unknown. */

    static int mapKeyToFlag(int key) {
        // Covers the raw negative codes for directions, fire, soft keys, backspace and clear, plus
        // digits, '*' and '#'. keyPressed() uses it for codes not resolved earlier, and
        // keyReleased() uses it as a fallback.
        int flag = 0;
        if (key == -3) {
            flag = KEY_LEFT;
        } else if (key == -4) {
            flag = KEY_RIGHT;
        } else if (key == -1) {
            flag = KEY_UP;
        } else if (key == -2) {
            flag = KEY_DOWN;
        } else if (key == -5) {
            flag = KEY_FIRE;
        } else if (key == -6) {
            flag = KEY_LSK;
        } else if (key == -7) {
            flag = KEY_RSK;
        } else if (key == '0') {
            flag = KEY_0;
        } else if (key == '1') {
            flag = KEY_1;
        } else if (key == '2') {
            flag = KEY_2;
        } else if (key == '3') {
            flag = KEY_3;
        } else if (key == '4') {
            flag = KEY_4;
        } else if (key == '5') {
            flag = KEY_5;
        } else if (key == '6') {
            flag = KEY_6;
        } else if (key == '7') {
            flag = KEY_7;
        } else if (key == '8') {
            flag = KEY_8;
        } else if (key == '9') {
            flag = KEY_9;
        } else if (key == '*') {
            flag = KEY_STAR;
        } else if (key == '#') {
            flag = KEY_HASH;
        } else if (key == -8) {
            flag = KEY_BACKSPACE;
        } else if (key == -11) {
            flag = KEY_CLEAR;
        }
        return flag;
    }

    static void activateInputMode() {
        // Does nothing while entry is already running. A new entry starts empty, with room for 12
        // characters.
        if (inputBuffer == null) {
            Trace.log("Device.activateInputMode()");
            inputMode = inputModeWanted;
            inputLength = 0;
            inputText = null;
            inputBuffer = new char[12];
        }
    }

    /** The next key press is stored in capturedKey instead of being handled. */

    static void beginKeyCapture() {
        capturedKey = 0;
        inputCapture = 1;
    }

    private static void updateInputBuffer(int key) {
        // Only positive codes are text. '#' ends entry and turns the buffer into inputText.
        // Characters after the twelfth are dropped.
        if (key > 0) {
            if (key == '#') {
                Trace.log("Device.updateInputBuffer() deactivate input mode");
                inputMode = false;
                inputText = new String(inputBuffer, 0, inputLength);
                inputBuffer = null;
            } else if (inputLength < inputBuffer.length) {
                inputBuffer[inputLength] = (char) key;
                inputLength++;
            }
        }
    }

    static int getHeldKeys() {
        // Scenes see no keys while inputMode is on.
        return inputMode ? 0 : keysPrev;
    }

    static int getEdgeKeys() {
        return inputMode ? 0 : keysEdge;
    }

    static void clearKeyState() {
        // Forgets every key, including held ones. The key's release callback then finds nothing to
        // clear.
        keysDown = 0;
        keysReleasedMask = 0;
        keysPressedPending = 0;
        keysPrev = 0;
        keysEdge = 0;
        keysOlder = 0;
        repeatDeadline = 0L;
    }

    static void clearKeyEdges() {
        // Keeps held keys but drops this tick's edges and any pending repeat.
        keysPressedPending = 0;
        keysEdge = 0;
        repeatDeadline = 0L;
    }

    /**
     * Called once per update tick, before updateFrame(). Key callbacks only record bits; this
     * copies them into the values getHeldKeys() and getEdgeKeys() return, so a scene sees a
     * consistent key set for a whole tick.
     */
    private static void latchKeyState() {
        synchronized (instance) {
            // Repeats only while exactly the same keys have been held since the last latch and the
            // 10-tick deadline has passed. The whole held set then becomes a new edge.
            if (keyRepeat && keysDown != 0 && keysDown == keysPrev && repeatDeadline != 0L
                    && frameCounter > repeatDeadline) {
                Trace.log("Device.latchKeyState() key repeated!");
                keysPressedPending = keysDown;
                repeatDeadline = frameCounter + 10;
            }
            // Shifts the history along: keysPrev takes keysDown before the releases are applied,
            // so released keys still count as held for this tick.
            keysOlder = keysPrev;
            keysPrev = keysDown;
            keysEdge = keysPressedPending;
            keysDown &= ~keysReleasedMask;
            keysReleasedMask = 0;
            keysPressedPending = 0;
            // drop held keys after a long stall
            if (keysDown != 0 && frameTime - lastInputTime > 1000L) {
                clearKeyState();
            }
            lastInputTime = frameTime;
        }
    }

    static int toScreenX(int x) {
        // Converts scene units to a screen x. For example, x = 25600 is 100 pixels, and with mapX0
        // 40 and viewLeft 0 it lands at 60.
        return (x >> 8) - mapX0 + viewLeft;
    }

    static int toScreenY(int y) {
        return (y >> 8) - mapY0 + viewTop;
    }

    /** Tests whether the rectangle offset by (x, y) overlaps the clip region. */

    static boolean hitTestRect(int x, int y, short[] objectRect) {
        // The rectangle's right and bottom edges are its offset plus its width and height.
        int left = x + objectRect[0];
        int top = y + objectRect[1];
        return Widget.intersects(left, top, left + objectRect[2], top + objectRect[3],
                clipX, clipY, clipRight, clipBottom);
    }

    private static void updateFrame() {
        // The states are checked in order: narrow screen, paused, normal play. The star toggle at
        // the end runs in every state except hidden.
        if (hidden) {
            return;
        }
        tickAnimations();
        if (narrowScreen) {
            // On entering narrow mode, both labels are cleared and the game pauses at once, with
            // paused left false. It resumes by itself when the view is no longer wider than high.
            if (narrowScreenEntered) {
                narrowScreenEntered = false;
                lastCommandKey = -1;
                startAnimation(0, -1);
                startAnimation(1, -1);
                requestPause(false);
            }
        } else if (paused) {
            lastCommandKey = -1;
            startAnimation(0, -1);
            // Slot 1 shows label -23, which is keyIcons frame 1 drawn with tileset frame 2.
            startAnimation(1, -23);
            if ((keysEdge & KEY_RSK) != 0) {
                resumeGame();
            }
        } else {
            frameCounter++;
            Sound.update();
            if (currentScene != null) {
                currentScene.updateChildren();
                // Default action: a scene for which hasFlagsNot(16, 1) holds is finished by fire,
                // left soft key or 5. Finishing sets flag 1, which ends runSceneFor().
                if (currentScene.hasFlagsNot(16, 1)
                        && (keysEdge & (KEY_FIRE | KEY_LSK | KEY_5)) != 0) {
                    currentScene.setFlag(1, true); // default action
                }
            }
            if (vibrateTimer >= 0) {
                vibrateTimer--;
                if (vibrateTimer < 0) {
                    Display.getDisplay(midlet).vibrate(0);
                }
            }
            if (followTarget != null) {
                int oldX = sceneCenterX;
                int oldY = sceneCenterY;
                int dx = followTarget.getCenterX() - sceneCenterX;
                // Gaps of one unit or less are closed fully. Larger gaps shrink by cameraSpeed/256
                // per tick; for example, a gap of 1000 gives a step of 164.
                if (dx > 1 || dx < -1) {
                    dx = dx * cameraSpeed >> 8;
                }
                int dy = followTarget.getCenterY() - sceneCenterY;
                if (dy > 1 || dy < -1) {
                    dy = dy * cameraSpeed >> 8;
                }
                moveViewport(dx, dy, smoothCamera);
                // Compares centres before and after, so a clamped camera that cannot move also
                // counts as at its target.
                cameraAtTarget = oldX == sceneCenterX && oldY == sceneCenterY;
            } else {
                cameraAtTarget = true;
            }
        }
        // Star toggles input mode only while inputModeWanted is set, and otherwise forces it off.
        // The hud scene ignores star unless input mode is already on.
        if ((currentScene == null || currentScene != Widget.hud || inputMode)
                && (keysEdge & KEY_STAR) != 0) {
            inputMode = inputModeWanted ? !inputMode : false;
        }
    }

    /**
     * Requests a repaint and waits until it is done.
     *
     * @param minimum
     *            delay in msec
     */

    static void refreshFrame(boolean onlyViewport, long minimum) {
        // Passing onlyViewport as false starts a repaint without waiting, and paint() then skips
        // the scene because isRepainting() is false.
        repainting = onlyViewport;
        instance.repaint();
        try {
            // Always sleeps at least 5 ms, giving the paint thread time to run.
            Thread.sleep(minimum > 5L ? minimum : 5L);
        } catch (InterruptedException e) {
        }
        do {
            // A pause that hideNotify() deferred runs here, on the calling thread, while it waits
            // for paint().
            if (pausePending) {
                pauseGame(true);
            }
            if (repainting) {
                Thread.yield();
            }
        } while (repainting);
    }

    static boolean isRepainting() {
        return repainting;
    }

    public void paint(Graphics g) {
        // Tilt is sampled once for each painted frame, before any drawing.
        if (sensor != null && sensorActive) {
            // Tilt updates whenever the canvas paints, even when the view is not yet sized.
            updateTilt();
        }
        try {
            // Before setScreenMode() has sized the view, the flag is cleared so that
            // refreshFrame() does not wait forever.
            if (viewWidth == 0 || viewHeight == 0 || g == null) {
                repainting = false;
                return;
            }

            // handle screen resizes

            if (instance.getWidth() != lastWidth || instance.getHeight() != lastHeight) {
                setScreenMode(screenMode);
            }
            if (orientationCheck) {
                boolean wasNarrow = narrowScreen;
                narrowScreen = viewHeight < viewWidth;
                // Marks only the paint in which the narrow state starts.
                narrowScreenEntered = !wasNarrow && narrowScreen;
            } else {
                narrowScreen = false;
            }
            TextObject.setClipLimit(-1);
            scrollClock -= 2;
            // bounceClock >> 2 & 1 gives 0 for four paints and then 1 for four, so arrowShift runs
            // 0,0,0,0,-1,-1,-1,-1.
            arrowShift = -(bounceClock++ >> 2 & 1);
            // The margins are 0 while the view fills the screen, so the background fill is
            // skipped.
            int marginY = (screenHeight - viewHeight) / 2;
            int marginX = (screenWidth - viewWidth) / 2;
            if (redrawAll) {
                if (marginY > 0 || marginX > 0) { // fill background
                    g.setColor(currentScene != null ? currentScene.getDefaultColor() : 0);
                    setClipRect(g, 0, 0, screenWidth, screenHeight);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                setClipRect(g, viewLeft, viewTop, viewWidth, viewHeight);
                ListMenu.drawBox(g, viewTop, viewHeight, false);
                redrawAll = redrawOnNext;
            } else {
                setClipRect(g, viewLeft, viewTop, viewWidth, viewHeight);
            }

            // clear the scene once

            if (clearColor != -1) {
                g.setColor(clearColor);
                g.fillRect(viewLeft, viewTop, viewWidth, viewHeight);
                clearColor = -1;
            }

            // Only one screen is drawn, chosen in this order: narrow notice, pause screen, scene,
            // loading panel, plain bar.
            if (narrowScreen) { // take over the entire screen
                ListMenu.drawBox(g, viewTop, viewHeight, false);
                if (TextObject.currentLocale >= 0) {
                    TextObject.paint(g, 81, centerX, centerY, true, viewWidth);
                }
                if (progressValue >= 0) {
                    drawProgressBar(g, centerY + viewBottom >> 1, progressValue);
                }
            } else if (paused) {
                ListMenu.drawBox(g, viewTop, viewHeight, false);
                TextObject.paint(g, 0, centerX, centerY, true, viewWidth);
                if (progressValue >= 0) {
                    drawProgressBar(g, centerY + viewBottom >> 1, progressValue);
                } else {
                    drawAnimations(g);
                }
            } else if (menuIndex < 0 && progressValue < 0) {
                // A scene with flag 1 or 2 (hasAnyFlag(3)) is not painted. runSceneFor() sets flag 2
                // when the scene ends.
                if (isRepainting() && currentScene != null && !currentScene.hasAnyFlag(3)) {
                    if (currentScene.hasFlags(32)) {
                        ListMenu.drawBox(g, viewTop, viewHeight, false);
                    }
                    drawScene(g, viewLeft, viewTop, false);
                    currentScene.renderChildren(g);
                    drawAnimations(g);
                }
            } else if (menuY >= 0) {
                // The panel is menuY * 2 high and centred on ListMenu's centre. With
                // menuHalfHeight 10 and no text, the bar sits 4 pixels above the centre.
                int boxCenter = ListMenu.getCenterY(false);
                pushClip();
                ListMenu.drawPanel(g, boxCenter - menuY, menuY << 1, true);
                int barY = boxCenter - (menuHalfHeight - 6);
                if (menuHasIcon) {
                    TextObject.paint(g, 1, centerX, barY, true, viewWidth);
                    barY += 6 + TextObject.getPixelHeight(1);
                }
                drawProgressBar(g, barY, progressValue);
                popClip(g, true);
            } else {
                drawProgressBar(g, centerY - 4, progressValue);
            }

            // debug overlay

            if (inputMode) {
                // The box has six lines, or eight when the error is shown, and is centred
                // vertically on the view.
                boolean showError = lastError != null && (keysDown & KEY_0) != 0;
                int lineHeight = g.getFont().getHeight();
                int lines = 6;
                if (showError) {
                    lines += 2;
                }
                int boxHeight = lines * lineHeight;
                int y = centerY - (boxHeight >> 1);
                g.setColor(0);
                g.fillRect(viewLeft, y, viewWidth, boxHeight);
                g.setColor(16777215);
                g.drawString("mot_V190_en_fr_de_es_it", 0, y, 20);
                y += lineHeight;
                g.drawString("Rev: ?", 0, y, 20);
                y += lineHeight;
                String keyInfo = "Key: " + lastKey;
                try {
                    keyInfo = keyInfo + " \"" + getKeyName(lastKey) + "\"";
                } catch (Exception e) {
                }
                g.drawString(keyInfo, 0, y, 20);
                y += lineHeight;
                // Runs garbage collection before reading memory, so "Used" reflects live data.
                System.gc();
                long freeMemory = Runtime.getRuntime().freeMemory();
                long usedMemory = Runtime.getRuntime().totalMemory() - freeMemory;
                g.drawString("Used: " + usedMemory, 0, y, 20);
                y += lineHeight;
                g.drawString("Free: " + freeMemory, 0, y, 20);
                if (inputBuffer != null && inputLength > 0) {
                    y += lineHeight;
                    g.drawChars(inputBuffer, 0, inputLength, 0, y, 20);
                }
                if (showError) {
                    int errorY = y + lineHeight;
                    g.drawString(lastError.getClass().getName(), 0, errorY, 20);
                    g.drawString(lastError.getMessage(), 0, errorY + lineHeight, 20);
                }
            }
            drawOverlay(g);
        } catch (Exception e) {
            e.printStackTrace();
            showError(e.toString());
        }
        // Reached after a normal paint and after a caught Exception. Either way it lets
        // refreshFrame() stop waiting.
        repainting = false;
    }

    /** Paints the current scene, jittered while vibrating. */

    static void drawScene(Graphics g, int x, int y, boolean fill) {
        // Draws only during a viewport repaint. It clips to the viewport's pixel size at (x, y),
        // and every path pops the clip it pushed.
        if (currentScene != null && isRepainting()) {
            int width = mapX1 - mapX0;
            int height = mapY1 - mapY0;
            pushClipRect(g, x, y, width, height);
            if (fill) {
                g.setColor(currentScene.getDefaultColor());
                g.fillRect(x, y, width, height);
            }
            // The shake shifts viewLeft and viewTop by a random amount within ±vibrateTimer and
            // restores them after rendering, so it shrinks as the timer counts down.
            if (vibrateTimer > 0) {
                int savedLeft = viewLeft;
                int savedTop = viewTop;
                int jitterX = Widget.randomRange(-vibrateTimer, vibrateTimer);
                int jitterY = Widget.randomRange(-vibrateTimer, vibrateTimer);
                viewLeft += jitterX;
                viewTop += jitterY;
                currentScene.render(g);
                viewLeft = savedLeft;
                viewTop = savedTop;
            } else {
                currentScene.render(g);
            }
            popClip(g, true);
        }
    }

    static void drawProgressBar(Graphics g, int y, int value) {
        // The frame is progressMax + 2 wide and 8 high. Inside, value pixels are filled and the
        // rest starts one pixel later. For progressMax 117 and value 50, the frame is 119 wide and
        // the dark rest is 66 wide.
        int width = progressMax + 2;
        int x = centerX - (width >> 1);
        int height = 8;
        g.setColor(4144959);
        g.fillRect(x, y, width, height);
        x++;
        y++;
        width -= 2;
        height -= 2;
        g.setColor(5592405);
        g.fillRect(x, y, value, height);
        int restX = x + (value + 1);
        int restWidth = width - (value + 1);
        g.setColor(0);
        g.fillRect(restX, y, restWidth, height);
    }

    static void showBottomBar(boolean shown, boolean gradual) {
        // A repeated call with the same state does nothing. A gradual move takes four ticks, since
        // barBlend drops by 64 each tick.
        if (barShown != shown) {
            barShown = shown;
            // When shown, the bar's top is ListMenu.getSpriteHeight() above the view bottom. When
            // hidden, the top is at the view bottom, so nothing of it is visible.
            int yPos = shown ? viewBottom - ListMenu.getSpriteHeight() : viewBottom;
            if (gradual) {
                barFrom = barPos;
                barTo = yPos;
                barBlend = 256;
            } else {
                barPos = yPos;
                barBlend = 0;
            }
        }
    }

    /** Computes softKeyX, softKeyY and softKeyHiddenY for a soft key slot. */

    static void layoutSoftKeys(int slot, int width, int height, int marginX, int marginY) {
        boolean landscape = lastWidth > lastHeight;
        int corner;
        // Slot 0 maps to corner 0 (bottom left), 1 to corner 1 (bottom right), 2 to corner 3 (top
        // left), and any other slot to corner 2 (top right).
        if (slot == 0) {
            corner = landscape ? 0 : 0;
        } else if (slot == 1) {
            corner = landscape ? 1 : 1;
        } else if (slot == 2) {
            corner = landscape ? 3 : 3;
        } else {
            corner = landscape ? 2 : 2;
        }
        // For a bottom corner with viewBottom 208, height 16 and margin 0, the label sits at y 192
        // and hides at 208.
        if (corner < 2) {
            softKeyX = corner == 1 ? viewRight - marginX - width : viewLeft + marginX;
            softKeyY = viewBottom - marginY - height;
            softKeyHiddenY = viewBottom;
        } else {
            softKeyX = corner == 2 ? viewRight - marginX - width : viewLeft + marginX;
            softKeyY = viewTop + marginY;
            softKeyHiddenY = viewTop - height;
        }
    }

    static void layoutMenuButtons() {
        int leftCorner;
        int rightCorner;
        if (lastWidth > lastHeight) {
            leftCorner = 0;
            rightCorner = 1;
        } else {
            leftCorner = 0;
            rightCorner = 1;
        }
        // With both soft key corners at the bottom, topBarHeight is 0 and bottomBarHeight is the
        // tile height. Requires keyIcons.
        topBarHeight = leftCorner < 2 && rightCorner < 2 ? 0 : keyIcons.defaultRect[3];
        bottomBarHeight = leftCorner >= 2 && rightCorner >= 2 ? 0 : keyIcons.defaultRect[3];
    }

    static void resetAnimations() {
        for (int slot = 0; slot < 2; slot++) {
            // Re-lays out each current label at the new view edges. Setting the index to -1 first
            // makes startAnimation() accept the same label again, so it slides in from hidden.
            int label = animIndex[slot];
            animIndex[slot] = -1;
            animCurY[slot] = 0;
            animCurX[slot] = 0;
            startAnimation(slot, label);
        }
        // Puts the bar's top at the view bottom, its hidden position.
        barPos = viewBottom;
    }

    static void startAnimation(int slot, int label) {
        // Does nothing when the label is unchanged.
        if (animIndex[slot] != label) {
            animPrevIndex[slot] = animIndex[slot];
            animPrevX[slot] = animCurX[slot];
            animIndex[slot] = label;
            int corner = slot == 0 ? 0 : 1;
            // Negative labels are laid out with the default frame size of keyIcons, so keyIcons must be
            // loaded before one is shown.
            if (animIndex[slot] >= 0) {
                layoutSoftKeys(corner, TextObject.getPixelWidth(animIndex[slot]),
                        TextObject.getPixelHeight(animIndex[slot]), 0, 0);
            } else {
                layoutSoftKeys(corner, keyIcons.defaultRect[2], keyIcons.defaultRect[3], 0, 0);
            }
            animCurX[slot] = softKeyX;
            animShownY[slot] = softKeyY;
            animHiddenY[slot] = softKeyHiddenY;
            // With no previous label, only the arrival phase runs (from 256). Otherwise the old
            // label first slides out (from 512).
            if (animPrevIndex[slot] == -1) {
                animCurY[slot] = softKeyHiddenY;
                animFromY[slot] = softKeyHiddenY;
                animBlend[slot] = 256;
            } else {
                animFromY[slot] = animCurY[slot];
                animBlend[slot] = 512;
            }
        }
    }

    static void tickAnimations() {
        // move the bar

        if (barBlend > 0) {
            barBlend -= 64;
            if (barBlend < 0) {
                barBlend = 0;
            }
            // easeIn weights the start position out of 256: 256 is the start and 0 the target. 256
            // itself skips easeTwice. A weight of 0 ends the move.
            int easeIn = barBlend == 256 ? 256 : Widget.easeTwice(barBlend);
            if (easeIn == 0) {
                barBlend = 0;
            }
            if (barPos != barTo) {
                barPos = barFrom * easeIn + barTo * (256 - easeIn) >> 8;
            }
        }

        // animate soft keys: above 256 the old label leaves, below it the new one arrives

        for (int slot = 0; slot < animIndex.length; slot++) {
            // Each phase lasts four ticks of 64.
            if (animBlend[slot] > 0) {
                animBlend[slot] -= 64;
                if (animBlend[slot] < 0) {
                    animBlend[slot] = 0;
                }
                if (animBlend[slot] > 256) {
                    int phase = animBlend[slot] - 256;
                    int easeIn = phase == 256 ? 256 : Widget.easeTwice(phase);
                    if (easeIn == 0) {
                        // A weight of 0 ends the leaving phase exactly at the hidden position and
                        // starts the arrival phase.
                        animCurY[slot] = animHiddenY[slot];
                        animBlend[slot] = 256;
                    } else {
                        animCurY[slot] = animFromY[slot] * easeIn + animHiddenY[slot] * (256 - easeIn) >> 8;
                    }
                } else {
                    int phase = animBlend[slot];
                    int easeIn = phase == 256 ? 256 : Widget.easeTwice(phase);
                    animCurY[slot] = animHiddenY[slot] * easeIn + animShownY[slot] * (256 - easeIn) >> 8;
                }
            }
        }
    }

    static void clearAnimations() {
        // Clears the labels without moving them, so the next label slides in from hidden.
        for (int i = 0; i < animIndex.length; i++) {
            animIndex[i] = -1;
            animPrevIndex[i] = -1;
        }
    }

    /** Draws the soft key bar and labels. */

    static void drawAnimations(Graphics g) {
        // The bar is drawn only if its top lies above the clip's bottom edge.
        if (barPos < clipBottom) {
            ListMenu.drawSprite(g, barPos);
        }
        for (int slot = 0; slot < animIndex.length; slot++) {
            int label;
            int x;
            // While the old label is leaving, it is drawn at its old x.
            if (animBlend[slot] > 256) {
                label = animPrevIndex[slot];
                x = animPrevX[slot];
            } else {
                label = animIndex[slot];
                x = animCurX[slot];
            }
            if (label >= 0) {
                TextObject.paint(g, label, x, animCurY[slot], false, viewWidth >> 1);
            } else {
                // negative labels from -24 on are sprite frames
                int frame = label + 24;
                // Drawn only when the frame exists in keyIcons. The tileset frame used is frame +
                // 1.
                if (frame >= 0 && frame < keyIcons.frameCount) {
                    keyIcons.drawFrame(g, x, animCurY[slot], frame + 1, (byte) 0);
                }
            }
        }
    }

    static void showError(String message) {
        // Alert.FOREVER (-2) keeps the alert up until it is dismissed. The calling thread then
        // sleeps 10 seconds.
        Alert alert = new Alert(null, message, null, AlertType.ERROR);
        alert.setTimeout(-2);
        Display.getDisplay(midlet).setCurrent(alert);
        try {
            Thread.sleep(10000L);
        } catch (InterruptedException e) {
        }
    }

    static void vibrate(int duration) {
        // Vibrates only while option 3 is on. start() switches that off when the display cannot
        // vibrate.
        if (ResourceLoader.isOptionOn(3)) {
            Display.getDisplay(midlet).vibrate(duration);
        }
    }

    /**
     * Turns the raw sensor readings into a heading and into the axisValue and holdTime steering
     * values. paint calls it on every frame while a sensor is present and tilt is enabled.
     */
    static void updateTilt() {
        // Sets the backlight to level 100 through DeviceControl on every call. Any
        // Throwable, including a missing API class, is ignored so that tilt handling still
        // runs.
        try {
            DeviceControl.setLights(0, 100);
        } catch (Throwable t) {

        }
        // With no sensor, or with tilt disabled, axisValue and holdTime keep their last values.
        if (sensor != null && sensorActive) {
            // rX and rY start at 0 and are derived fresh from the readings on each call.
            int rX = 0;
            int rY = 0;

            // update sensorOffset
            if (SensorDevice.values[1] >= 0 && SensorDevice.values[1] < 1100
                && SensorDevice.values[2] <= 1100 && SensorDevice.values[2] > 0) {
                // Readings 1 and 2 pick one of four quadrants, and each maps
                // reading 1 onto a sensorOffset from 0 to 4000. For 300 and -300 the
                // results are 300, 1700, 2300 and 3700 in turn. Where the ranges
                // overlap, the later test wins, and values outside all four keep
                // the previous sensorOffset.
                sensorOffset = SensorDevice.values[1];
            }
            if (SensorDevice.values[1] <= 1100 && SensorDevice.values[1] > 0
                && SensorDevice.values[2] <= 0 && SensorDevice.values[2] > -1100) {
                // Covers reading 1 in 1..1100 with reading 2 in -1100..0.
                sensorOffset = 2000 - SensorDevice.values[1];
            }
            if (SensorDevice.values[1] <= 0 && SensorDevice.values[1] > -1100
                && SensorDevice.values[2] >= -1100 && SensorDevice.values[2] < 0) {
                sensorOffset = 2000 - SensorDevice.values[1];
            }
            if (SensorDevice.values[1] >= -1100 && SensorDevice.values[1] < 0
                && SensorDevice.values[2] >= 0 && SensorDevice.values[2] < 1100) {
                // Covers negative reading 1 with non-negative reading 2. Adding reading 1 to 4000
                // places it just below the 4000 seam.
                sensorOffset = 4000 + SensorDevice.values[1];
            }

            // horizontal
            if (!tiltInverted) {
                // rX is reading 0 relative to its calibration base. The sign flips
                // when the controls are tiltInverted.
                rX = SensorDevice.values[0] - sensorData[0];
            }
            if (tiltInverted) {
                // sensorData[0] is the horizontal base captured at calibration.
                rX = -1 * (SensorDevice.values[0] - sensorData[0]);
            }

            // vertical
            if (sensorData[1] >= 0 && sensorData[1] <= 1000 && sensorOffset > 3000 && sensorOffset <= 4000) {
                // Near the 0/4000 seam the difference is taken across the seam:
                // base 500 and sensorOffset 3800 give -4000 + 3800 - 500 = -700 instead
                // of 3300.
                rY = -4000 + sensorOffset - sensorData[1];
            } else if (sensorData[1] > 3000 && sensorData[1] <= 4000 && sensorOffset > 0 && sensorOffset <= 1000) {
                // This is the same seam in the other direction: base 3800 and
                // sensorOffset 200 give 4000 + 200 - 3800 = 400.
                rY = 4000 + sensorOffset - sensorData[1];
            } else {
                // Away from the seam, the difference is the plain offset from the calibrated
                // heading, so sensorOffset 2300 and base 2000 give 300.
                rY = sensorOffset - sensorData[1];
            }

            // wrap-around
            if (rY > 4000) {
                // Any difference that is still beyond ±4000 is folded back by one
                // full turn of 4000.
                rY -= 4000;
            }
            if (rY < -4000) {
                rY += 4000;
            }

            // The difference is scaled by 5/4 and clamped to ±400. For example, -700
            // becomes -875 and then -400, while 400 becomes 500 and then 400.
            rY = (rY * 5) / 4;
            if (rY > 400) {
                rY = 400;
            }
            if (rY < -400) {
                rY = -400;
            }

            // The dead-zone steps run under this time check. axisValue has no clamp, and holdTime
            // is bounded only by the earlier clamp of rY.
            if (System.currentTimeMillis() > 0L) {
                // horizontal, with a dead zone of 100
                if (rX > 100) {
                    // A dead zone of 100 keeps small tilts at 0 and subtracts
                    // 100 from larger ones. rX 250 gives axisValue 150, and since
                    // rY is clamped to ±400, holdTime stays between -300 and 300.
                    axisValue = rX - 100;
                } else if (rX < -100) {
                    axisValue = rX + 100;
                } else {
                    axisValue = 0;
                }

                // vertical, with a dead zone of 100
                if (rY > 100) {
                    holdTime = rY - 100;
                } else if (rY < -100) {
                    holdTime = rY + 100;
                } else {
                    holdTime = 0;
                }
            }
        }
    }

    static void sendSceneEvent(int event, int param, int progress) {
        // Forwards the event only when a scene is running. With no scene, only the clock resets.
        if (currentScene != null) {
            currentScene.handleEvent(event, param, progress);
        }
        // Any scene event also restarts the scroll clock.
        scrollClock = 0;
    }

    private static void startLoad(boolean first) {
        // The first progress step with animation switches the music.
        if (first) {
            Sound.setMusic(-1, 2);
        }
        // Without ListMenu loaded, menuY stays -1, so paint() draws the plain bar without a panel.
        if (!ListMenu.isLoaded()) {
            return;
        }
        menuHalfHeight = 10;
        menuHasIcon = TextObject.isLocaleLoaded();
        if (menuHasIcon) {
            // Adds half of the text height plus 6. With text 12 pixels high, the half height
            // becomes 10 + 9 = 19.
            menuHalfHeight += TextObject.getPixelHeight(1) + 6 >> 1;
        }
        menuY = menuHalfHeight;
        // Repaints so the panel shows, then clears the soft key labels and prepares resource 0.
        refreshFrame(true, 40L);
        clearAnimations();
        ResourceLoader.prepare(0);
    }

    /**
     * Called by endProgress() when notify is true, and does nothing.
     */
    static void onProgressFinished() {
    }

    static void collectGarbage() {
        System.gc();
    }

    static void onIdle() {
    }

    /**
     * Called at the end of every paint() that throws no exception, and draws nothing.
     */
    private static void drawOverlay(Graphics g) {
    }
}
