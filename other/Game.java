/*
 * Runs the game's one full-screen canvas. startGame builds it once and shows it, and runSpriteLoop
 * then drives a fixed-rate loop: it samples keys through updateKeyState, advances the slide and
 * slot animations, updates sound and the focus sprite, and hands each frame to paint through
 * repaintAndWait. The key and pointer callbacks write the keysDown, keysUp and keysEdge masks.
 * Once per frame the loop copies them into lastKeys and newKeys, which getHeldKeys and getNewKeys
 * return. Paint picks the panel, progress or sprite screen from shared static state, and uses a
 * clip stack so nested regions can restore their parent clip. All state is static, and startGame
 * must run before anything that reads instance or the layout fields.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * The Class Game.
 * <p>Main game canvas: display setup, main loop, key input, clipping stack and HUD drawing.</p>
 */
final class Game extends GameCanvas implements CommandListener {
        /** Zero-filled bounds array. */
        static final short[] hitBox = new short[] { 0, 0, 0, 0 };

        // singleton instance
        private static Game instance = null;

        // back-reference to the MIDlet
        static MIDlet midlet;

        // canvas position and size

        /** Horizontal center coordinate. */
        static int centerX;

        /** Vertical center coordinate. */
        static int centerY;

        /** Left edge coordinate. */
        static int left;

        /** Top edge coordinate. */
        static int top;

        /** Right edge coordinate. */
        static int right;

        /** Bottom edge coordinate. */
        static int bottom;

        /** Canvas width. */
        static int width;

        /** Canvas height. */
        static int height;

        // clipping bounds

        /** Clip rectangle X. */
        static int clipX;

        /** Clip rectangle Y. */
        static int clipY;

        /** Clip rectangle right edge. */
        static int clipRight;

        /** Clip rectangle bottom edge. */
        static int clipBottom;

        /** Clip rectangle width. */
        static int clipWidth;

        /** Clip rectangle height. */
        static int clipHeight;

        /** Clip stack depth. */
        private static int clipDepth;

        /** Clip stack storage: [x,y,width,height] entries. */
        private static int[] clipStack;

        /** Value of the first sheet's frame info entry 3. */
        static int healthBar;

        // layout base values

        /** Physical screen width. */
        static int screenWidth;

        /** Physical screen height. */
        static int screenHeight;

        /** Last known screen width for change detection. */
        static int lastScreenWidth;

        /** Last known screen height for change detection. */
        static int lastScreenHeight;

        /** Focus anchor flags. */
        private static int focusAnchor;

        /** Current rect X. */
        private static int rectX;

        /** Current rect Y. */
        private static int rectY;

        /** Current rect width. */
        private static int rectW;

        /** Current rect height. */
        private static int rectH;

        /** Current rect right edge. */
        private static int rectRight;

        /** Current rect bottom edge. */
        private static int rectBottom;

        /** Current rect center X. */
        private static int rectCenterX;

        /** Current rect center Y. */
        private static int rectCenterY;

        /** Grid-converted rect X. */
        private static int anchorX;

        /** Grid-converted rect Y. */
        private static int anchorY;

        /** Grid-converted right edge. */
        private static int anchorRight;

        /** Grid-converted bottom edge. */
        private static int anchorBottom;

        /** Menu sprite. */
        static MathUtil menuSprite;

        /** Layout pending flag. */
        private static boolean needsLayout;

        /** Set to 42 on start. */
        private static int hudAlpha;

        // focused entry bounds

        /** Focused entry X. */
        private static int focusX;

        /** Focused entry Y. */
        private static int focusY;

        /** Focused entry right edge. */
        private static int focusRight;

        /** Focused entry bottom edge. */
        private static int focusBottom;

        /** Focused entry width. */
        private static int focusW;

        /** Focused entry height. */
        private static int focusH;

        /** Progress bar fill; -1 when no progress bar is shown. */
        private static int progress;

        /** Progress bar length. */
        private static int progressMax;

        /** Transition state; while non-negative the progress screen is drawn instead of the sprite. */
        private static int transition;

        /** Half height of the highlight on the progress screen; -1 when unused. */
        private static int selectedIndex;

        /** Offset of the progress bar relative to the highlight. */
        private static int cursorY;

        /** Whether a panel is drawn above the progress bar. */
        private static boolean hasPrompt;

        /** Whether the music is stopped when a progress bar starts. */
        private static boolean promptFlag;

        /** Focused sprite. */
        static MathUtil focusSprite;

        // key states

        /** Currently held keys bitmask. */
        private static int keysDown;

        /** Released keys bitmask. */
        private static int keysUp;

        /** Edge-triggered keys bitmask. */
        private static int keysEdge;

        /** Last frame's held keys. */
        private static int lastKeys;

        /** New key events this frame. */
        private static int newKeys;

        /** Time of the last key state update. */
        private static long lastUpdateTime;

        /** Frame at which held keys are repeated. */
        private static long repeatDeadline;

        /** Set to 1 while the next key press is to be captured. */
        private static int captureArmed;

        /** Enable automatic key repeat. */
        static boolean keyRepeat;

        /** Key code captured by armKeyCapture(). */
        static int armedKey;

        /** Text input buffer. */
        private static char[] textBuffer;

        /** Current text length. */
        private static int textLength;

        /** User-entered text result. */
        static String enteredText;

        /** Most recent pressed key code. */
        private static int lastKeyCode;

        /** Last error. */
        private static Exception lastError;

        /** Painting in progress flag. */
        private static boolean painting;

        /** Shake effect countdown. */
        private static int shakeTime;

        /** Redraw pending flag. */
        private static boolean needsRedraw;

        /** Time of the current main loop iteration. */
        static long now;

        /** Number of game updates. */
        static int frameCount;

        /** Screen rotation mode (1 and 3 swap width and height). */
        private static byte screenMode;

        /** Incremented on each screen mode change. */
        static int tickCount;

        /** First loaded model. */
        static CarModel sheetA;

        /** Second loaded model. */
        static CarModel sheetB;

        /** Counter decremented by two each frame, reset by forwardEvent(). */
        static int shakeCount;

        /** Offset toggling between 0 and -1 every four frames. */
        static int shakeOffset;

        /** Paint frame counter. */
        static int wobbleFrame;

        /** Debug overlay visible flag; while set, key queries return 0. */
        private static boolean debugVisible;

        /** Whether the debug overlay may be toggled. */
        static boolean debugDefault;

        /** Enables audio suspension and the landscape panel mode. */
        static boolean audioEnabled;

        // previous, target and current positions of the two action panel slots

        /** Previous slot element. */
        private static int[] prevSlot = new int[] { -1, -1 };

        /** Slot transition value. */
        private static int[] slotFade = new int[] { 0, 0 };

        /** Start position of the first transition phase. */
        private static int[] slotFrom = new int[] { 0, 0 };

        /** End position of the first transition phase. */
        private static int[] slotTo = new int[] { 0, 0 };

        /** Final slot position. */
        private static int[] slotTarget = new int[] { 0, 0 };

        /** Current slot position. */
        private static int[] slotCurrent = new int[] { 0, 0 };

        /** Slot X position. */
        private static int[] slotPos = new int[] { 0, 0 };

        /** Previous slot X position. */
        private static int[] prevSlotPos = new int[] { 0, 0 };

        /** Panel shown flag. */
        private static boolean panelShown;

        /** Slide timer (0-256). */
        private static int slideTimer = 0;

        /** Slide start position. */
        private static int slideFrom = 0;

        /** Current slide position. */
        private static int slidePos = 0;

        /** Slide destination. */
        private static int slideTo = 0;

        /** Computed slot X position. */
        private static int slotX;

        /** Computed final slot position. */
        private static int slotY;

        /** Computed hidden slot position. */
        private static int slotEndX;

        // flags

        /** Full-canvas redraw flag. */
        private static boolean fullRedraw;

        /** Full-canvas redraw next-frame flag. */
        private static boolean fullRedrawNext;

        /** Landscape panel mode active. */
        private static boolean panelOpen;

        /** Canvas hidden flag. */
        private static boolean paused;

        /** Clear color (-1 = no clear). */
        private static int clearColor;

        /** Set when the panel mode has just been entered. */
        private static boolean slideStart;

        /** Slot binding IDs. */
        private static int[] slotIds = new int[] { -1, -1 };

        /** Application property keys for the link address. */
        private static final String[] linkKeys = new String[] { "GMG-Link-Address", "DEMO-Link-Address" };

        /** Application property keys for the link text display. */
        private static final String[] displayKeys = new String[] { "GMG-Text-Display", "DEMO-Text-Display" };

        /**
         * Instantiates a new game, setting up the canvas.
         */
        private Game() {
                // Passing false keeps key events flowing to keyPressed and keyReleased, which fill
                // the masks that the loop reads. With true, GameCanvas would suppress those events
                // for game-action keys.
                super(false);
        }

        /**
         * Initialize the Game on the first call: create the canvas and set up the display.
         * Later calls clear the key state and make the canvas current again.
         *
         * @param midlet parent midlet (used on the first call)
         */
        static void startGame(MIDlet midlet) {
                // The singleton is built only once. A later call, such as the one from showNotify,
                // only drops pending keys, asks for a full redraw and brings the canvas back to
                // the front, so every other field keeps its value.
                if (instance == null) {
                        // first time setup
                        Game.midlet = midlet;
                        // Width and height stay zero until setScreenMode2 runs below, so a paint
                        // that arrives earlier returns at once without drawing.
                        Game.width = 0;
                        Game.height = 0;

                        instance = new Game();
                        // The overlay flag and its toggle permission both start off, so '*' leaves
                        // the overlay hidden until debugDefault is set to true.
                        debugVisible = Game.debugDefault = false;
                        sheetA = null;
                        // Seeding now gives code that reads it before the first loop iteration a
                        // current time rather than zero.
                        now = System.currentTimeMillis();

                        menuSprite = null;
                        needsLayout = true;
                        hudAlpha = 42;
                        // A progress of -1 and a transition of -1 keep paint off the progress
                        // screen. With selectedIndex and cursorY at -1, the progress screen draws
                        // its bar at the vertical centre until addProgress sets them.
                        progress = -1;
                        progressMax = 0;
                        transition = -1;
                        selectedIndex = -1;
                        cursorY = -1;
                        hasPrompt = false;
                        focusSprite = null;
                        focusAnchor = 0;
                        textBuffer = null;
                        textLength = 0;
                        enteredText = null;
                        lastKeyCode = 0;
                        captureArmed = 0;
                        armedKey = 0;
                        keyRepeat = false;
                        painting = false;
                        // A shakeTime of -1 means no countdown. runSpriteLoop decrements it only
                        // while it is zero or more, and calls vibrate(0) when it drops below zero.
                        shakeTime = -1;
                        needsRedraw = false;
                        slideStart = false;
                        panelOpen = false;
                        paused = false;
                        audioEnabled = false;
                        // With both flags true, every paint redraws the margins and the HUD until
                        // loadLevel sets fullRedrawNext to false. clearColor separately fills the
                        // game area once.
                        fullRedraw = fullRedrawNext = true;
                        clearColor = 0xe8e2ca;
                        shakeCount = 0;
                        shakeOffset = 0;
                        wobbleFrame = 0;
                        // The value -1 never survives setup, because setScreenMode2 below stores
                        // mode 0.
                        screenMode = -1;
                        tickCount = 0;
                        clipDepth = 0;
                        // Twenty ints hold five pushed rectangles of four values each. pushClip2
                        // grows the array when a sixth push arrives.
                        clipStack = new int[20];

                        // set up display to max and setCurrent canvas
                        Display display = Display.getDisplay(Game.midlet);
                        // Full-screen mode is set before the canvas becomes current, so getWidth
                        // and getHeight, read in setScreenMode2, report the whole display.
                        instance.setFullScreenMode(true);
                        display.setCurrent(instance);

                        // wait for canvas to be current display
                        while (display.getCurrent() != instance) {
                                // Yielding until the display reports the canvas as current ensures
                                // that the sizes read next belong to the shown canvas.
                                Thread.yield();
                        }

                        // Entries 7, 1 and 2 of ModelLoader.loadFlags are zeroed around the first
                        // layout. Entry 3 is handled after the vibration test below.
                        ModelLoader.loadFlags[7] = 0;
                        // set initial screen orientation and layout
                        Game.setScreenMode2(screenMode = 0);

                        // Display.vibrate(0) returns false on a device without vibration, and
                        // entry 3 is then zeroed. vibrate2 checks ModelLoader.isEnabled(3) before
                        // every vibration.
                        ModelLoader.loadFlags[1] = ModelLoader.loadFlags[2] = 0;

                        // disable vibration if not supported
                        if (!display.vibrate(0))
                                ModelLoader.loadFlags[3] = 0;

                        // Reapplies the layout bounds and drops any keys pressed while setup was
                        // running.
                        updateLayout();
                        // reset the focused rectangle
                        focusSprite(null, 17);

                } else {
                        // make the canvas current again
                        clearKeyState();
                        // A full redraw is needed because something else, such as the alert from
                        // showError, may have covered the canvas in the meantime.
                        fullRedraw = true;
                        Display display = Display.getDisplay(Game.midlet);
                        // The display is switched only when another displayable is current.
                        if (display.getCurrent() != instance) {
                                display.setCurrent(instance);
                        }
                }
        }

        /**
         * Loads the pack at "/all" with the given flags and keeps its first two models. sheetA
         * must be set before paint draws a slot with a negative id, and before setSlot sizes one,
         * because both read its frame data.
         */
        static void loadLevel(int levelFlags) {
                ModelLoader loader = ModelLoader.loadPack("/all", null, false, levelFlags);
                sheetA = loader.getModel(0);
                sheetB = loader.getModel(1);

                // stop repeating full redraws
                fullRedrawNext = false;
        }

        /**
         * (Re)set screen dimensions and update layout accordingly.
         *
         * @param angle requested mode (mode 0 is always used)
         */
        static void setScreenMode2(int angle) {
                new StringBuffer().append("setScreenMode(").append(0).append(")").toString();

                screenMode = 0;

                // The working size and the lastScreen values come from the same read of the canvas
                // size, so paint's change check calls back here only after the canvas is resized
                // again.
                lastScreenWidth = screenWidth = instance.getWidth();
                lastScreenHeight = screenHeight = instance.getHeight();
                if (screenMode == 1 || screenMode == 3) {
                        // 90-deg. rotation: width/height need to be swapped
                        screenWidth = lastScreenHeight;
                        screenHeight = lastScreenWidth;
                }

                // only fullscreen is supported
                Game.width = screenWidth;
                Game.height = screenHeight;

                // Because width and height equal the screen size, left and top come out 0. For
                // example, a 240x320 canvas gives right 240, bottom 320, centerX 120 and centerY
                // 160.
                left = (screenWidth - width) >> 1;
                top = (screenHeight - height) >> 1;
                right = left + width;
                bottom = top + height;
                centerX = (left + right) >> 1;
                centerY = (top + bottom) >> 1;

                // The order matters. updateLayout sizes the focus rectangle from the new bounds,
                // resetSlots places the slots against the new edges, and alignFocus then
                // re-centres the rectangle on the focused entry at that size.
                updateLayout();
                resetSlots();

                // reapply former focus alignment
                alignFocus(focusAnchor);

                // tickCount rises by one for each layout change, so it is 1 after the first
                // startGame call.
                tickCount++;
        }

        /**
         * (Re-)apply layout settings and request a full, cleared redraw.
         */
        private static void updateLayout() {
                // request CLEAR and FULL REDRAW
                fullRedraw = true;
                // The next paint fills the game area with 0xe8e2ca once, then sets clearColor back
                // to -1.
                clearColor = 0xe8e2ca;

                // The screen bounds pass through MathUtil.snapToGrid before they become the focus
                // rectangle. setBounds then derives the anchor values from them through
                // toGridPoint.
                setBounds(MathUtil.snapToGrid(left), MathUtil.snapToGrid(top), MathUtil.snapToGrid(width),
                        MathUtil.snapToGrid(height));

                // Keys held across a layout change are dropped, so no stale press acts on the new
                // layout.
                clearKeyState();
        }

        /**
         * (Re-)position the focused rectangle.
         *
         * @param x x
         * @param y y
         * @param width width
         * @param height height
         */
        private static void setBounds(int x, int y, int width, int height) {
                rectX = x;
                rectY = y;
                rectW = width;
                rectH = height;

                // Right and bottom lie one past the last pixel. The centres use integer division,
                // so a width of 241 at x 0 gives rectCenterX 120.
                rectRight = rectX + rectW;
                rectBottom = rectY + rectH;
                rectCenterX = x + (rectW / 2);
                rectCenterY = y + (rectH / 2);

                // grid-converted rectangle bounds
                anchorX = MathUtil.toGridPoint(rectX);
                anchorY = MathUtil.toGridPoint(rectY);
                // toScreenX and toScreenY subtract anchorX and anchorY, and paint sizes the sprite
                // clip as anchorRight - anchorX by anchorBottom - anchorY. All four values must
                // therefore change together with the rectangle.
                anchorRight = MathUtil.toGridPoint(rectRight);
                anchorBottom = MathUtil.toGridPoint(rectBottom);
        }

        /**
         * Reset sound timing and set flag 512 on the active sprite unless it has flag 1024.
         *
         * @param pause unused
         */
        static void suspendAudio(boolean pause) {
                if (audioEnabled) {
                        SoundManager.resetTiming();
                        // activeSprite may be null, and then only the sound timing is reset.
                        if (MathUtil.activeSprite != null && !MathUtil.activeSprite.hasFlag(1024)) {
                                MathUtil.activeSprite.setFlag(512, true);
                        }
                }
        }

        /**
         * Handle the canvas being hidden.
         */
        @Override
        protected final void hideNotify() {
                // While paused, runSpriteLoop skips every update, but it still samples keys and
                // repaints on each pass.
                paused = true;
                suspendAudio(true);
        }

        /**
         * Handle the canvas being shown again.
         */
        @Override
        protected final void showNotify() {
                paused = false;
                // startGame finds the existing instance here, so it only clears keys, requests a
                // full redraw and selects the canvas again.
                startGame(midlet);
                // Clearing again drops any key state gathered while the canvas was hidden, so no
                // key stays held after the return.
                clearKeyState();
                needsRedraw = false;
        }

        /**
         * Align the focused rectangle to the given sprite, centered on it.
         *
         * @param sprite sprite to focus, or null to reset to 0 0
         * @param anchor unused; anchor 17 is always applied
         */
        static void focusSprite(MathUtil sprite, int anchor) {
                // A sprite's bounds become the focus box, and the rectangle is aligned with anchor
                // 17, which is bits 16 and 1. Bit 1 centres it horizontally, but bit 16 matches
                // neither vertical test in alignFocus, so the rectangle's top stays at the
                // sprite's top.
                if (sprite != null) {
                        focusX = sprite.getX();
                        focusY = sprite.getY();
                        focusW = sprite.getWidth();
                        focusH = sprite.getHeight();
                        focusRight = focusX + focusW;
                        focusBottom = focusY + focusH;
                        // The anchor is stored so that setScreenMode2 can reapply the same
                        // alignment after a resize.
                        focusAnchor = 17;
                        alignFocus(17);
                } else {
                        // no focused sprite: clear and reset to 0 0
                        focusX = focusY = focusW = focusH = focusRight = focusBottom = 0;
                        // Null moves the rectangle to the origin and keeps its size. focusAnchor
                        // keeps its previous value, so a later resize aligns to the zeroed focus
                        // box.
                        setBounds(0, 0, rectW, rectH);
                }
        }

        /**
         * Align the focused rectangle to the focused entry according to the anchor.
         *
         * @param anchor anchor flags (1 = h-center, 8 = right, 2 = v-center, 32 = bottom)
         */
        private static void alignFocus(int anchor) {
                int x = focusX;
                // Bits 1 and 8 exclude each other: when both are set, only the centring of bit 1
                // applies. With neither bit set, the rectangle's left edge matches the focus x.
                if ((anchor & 1) != 0) {
                        // Example: focus x 100 and width 40 with a rectangle width of 240 give x =
                        // 100 + 20 - 120 = 0.
                        x += (focusW >> 1) - (rectW >> 1);
                } else if ((anchor & 8) != 0) {
                        x += focusW - rectW;
                }
                int y = focusY;
                // Vertical alignment uses bits 2 and 32 in the same way, with bit 2 winning. Focus
                // y 50, height 20 and rectangle height 320 give 50 + 10 - 160 = -100.
                if ((anchor & 2) != 0) {
                        y += (focusH >> 1) - (rectH >> 1);
                } else if ((anchor & 32) != 0) {
                        y += focusH - rectH;
                }

                setBounds(x, y, rectW, rectH); // size unchanged
        }

        /**
         * Main loop for a sprite: updates and repaints until the sprite sets flag 1 or the duration has passed.
         *
         * @param newSprite the sprite to run
         * @param targetDelta target frame time in milliseconds
         * @param velY unused
         * @param durationMs maximum duration in milliseconds; 0 or less for none
         */
        static void runSpriteLoop(MathUtil newSprite, int targetDelta, int velY, int durationMs) {

                // restore the previous focus sprite afterwards
                MathUtil previous = focusSprite;

                // A positive duration becomes an absolute deadline. Zero or less leaves timeout
                // non-positive, so the deadline check never fires and only flag 1 ends the loop.
                long timeout = durationMs;
                if (timeout > 0) {
                        timeout += System.currentTimeMillis();
                }

                // For the whole loop, paint and the updates act on the new sprite. The previous
                // focus sprite is restored after the loop ends.
                focusSprite = newSprite;
                // Flag 3 is cleared on entry and flag 2 is set on exit.
                newSprite.setFlag(3, false);

                // Each pass sleeps for what is left of targetDelta, but never less than 5 ms. A
                // slow frame is therefore not made up by a shorter next one.
                while (!newSprite.hasFlag(1)) {
                        // updateKeyState compares this frame time with the previous one to detect
                        // long gaps between frames.
                        now = System.currentTimeMillis();

                        if (timeout > 0 && now > timeout) {
                                break;
                        }

                        for (int c = 0; c < 1; c++) {
                                // update key states
                                updateKeyState();
                                if (!paused) {
                                        // update slide animation state
                                        if (slideTimer > 0) {
                                                // The timer drops by 64 per frame, so a slide
                                                // started at 256 runs through 192, 128, 64 and 0,
                                                // which is four frames.
                                                slideTimer = (slideTimer -= 256 / 4) < 0 ? 0 : slideTimer;
                                                // The weight of slideFrom comes from
                                                // MathUtil.easeAmount applied to the remaining
                                                // timer. A weight of 0 ends the slide by zeroing the
                                                // timer.
                                                int easePercentage = slideTimer == 256 ? 256 : MathUtil.easeAmount((long) slideTimer);
                                                if (easePercentage == 0)
                                                        slideTimer = 0;

                                                // The position blends the two ends in 8-bit fixed
                                                // point: from 320 to 280 with weight 128 gives
                                                // (320*128 + 280*128) >> 8 = 300. Weight 0 lands
                                                // exactly on slideTo.
                                                if (slidePos != slideTo)
                                                        slidePos = ((slideFrom * easePercentage) + (slideTo * (256 - easePercentage))) >> 8;
                                        }

                                        // update slot transitions
                                        for (int j = 0; j < slotIds.length; j++) {
                                                // slotFade runs in two phases. Above 256, the
                                                // outgoing binding moves from slotFrom to its hidden
                                                // position slotTo. From 256 down to 0, the new
                                                // binding moves from slotTo to slotTarget. At 64 per
                                                // frame, a swap that starts at 512 takes eight
                                                // frames, and a fresh slot that starts at 256 takes
                                                // four.
                                                if (slotFade[j] > 0) {
                                                        slotFade[j] -= 256 / 4;
                                                        slotFade[j] = slotFade[j] < 0 ? 0 : slotFade[j];

                                                        int easePercentage;
                                                        if (slotFade[j] > 256) {
                                                                easePercentage = slotFade[j] - 256;
                                                                easePercentage = easePercentage == 256 ? 256 : MathUtil.easeAmount((long) easePercentage);
                                                                if (easePercentage == 0) {
                                                                        // When the first phase's weight reaches zero, the
                                                                        // slot snaps to its hidden position and the fade
                                                                        // jumps to 256, the start of the second phase.
                                                                        slotCurrent[j] = slotTo[j];
                                                                        slotFade[j] = 256;
                                                                } else {
                                                                        slotCurrent[j] = ((slotFrom[j] * easePercentage) + (slotTo[j] * (256 - easePercentage))) >> 8;
                                                                }
                                                        } else {
                                                                // In the second phase slotTo is the start and
                                                                // slotTarget the end, so slotCurrent reaches
                                                                // slotTarget as the weight falls to 0.
                                                                easePercentage = slotFade[j];
                                                                easePercentage = easePercentage == 256 ? 256 : MathUtil.easeAmount((long) easePercentage);
                                                                slotCurrent[j] = ((slotTo[j] * easePercentage) + (slotTarget[j] * (256 - easePercentage))) >> 8;
                                                        }
                                                }
                                        }

                                        // Panel mode freezes the game. frameCount, sound and the
                                        // focus sprite are not updated, so frame-based key-repeat
                                        // deadlines pause too.
                                        if (panelOpen) {
                                                // on entering panel mode, clear both slots and suspend audio
                                                if (slideStart) {
                                                        // paint sets slideStart only on the frame the canvas
                                                        // turns landscape, so this block runs once for each
                                                        // entry into panel mode.
                                                        slideStart = false;
                                                        setSlot(0, -1);
                                                        setSlot(1, -1);
                                                        suspendAudio(false);
                                                }
                                        } else {
                                                // update sound and sprite
                                                frameCount++;
                                                SoundManager.update();

                                                if (focusSprite != null) {
                                                        focusSprite.update();
                                                        // 5, left soft key or fire end the loop if testFlags(16, 1) holds
                                                        if (focusSprite.testFlags(16, 1) && (newKeys & 0x2000300) != 0) {
                                                                // Setting flag 1 ends this loop at the next while
                                                                // test, after the current frame has been painted.
                                                                focusSprite.setFlag(1, true);
                                                        }
                                                }

                                                // stop vibration when the shake countdown runs out
                                                if (shakeTime >= 0 && --shakeTime < 0) {
                                                        // vibrate(0) stops any vibration in progress once
                                                        // the countdown passes below zero.
                                                        Display.getDisplay(midlet).vibrate(0);
                                                }
                                        }

                                        // '*' toggles the debug overlay unless the active sprite is in focus
                                        if ((focusSprite == null || focusSprite != MathUtil.activeSprite || debugVisible)
                                                && (newKeys & 0x20000) != 0) {
                                                // Without debugDefault the overlay is forced off.
                                                // With it, '*' (0x20000) flips the overlay. The
                                                // toggle is skipped while the active sprite has
                                                // focus, unless the overlay is already showing, so
                                                // '*' can always close it.
                                                debugVisible = debugDefault ? !debugVisible : false;
                                        }
                                }
                        }

                        // repaint, then sleep for the rest of the frame time
                        repaintAndWait(true, targetDelta - (System.currentTimeMillis() - now));
                }

                // Flag 2 is set on every exit, whether flag 1 or the deadline ended the loop.
                newSprite.setFlag(2, true);
                focusSprite = previous;
        }

        /**
         * Advance the progress bar.
         *
         * @param delta the delta
         * @return delta parameter
         */
        static int addProgress(int delta) {
                // A negative step is refused with an exception. A step of zero changes nothing and
                // repaints nothing.
                if (delta < 0) {
                        throw new IllegalArgumentException("progress bogus");
                }
                if (delta != 0) {
                        // first update of this progress bar
                        if (progress == 0) {
                                // This block runs only while progress is still 0, that is, on the
                                // first non-zero step after beginProgress.
                                if (promptFlag) {
                                        // stop the music
                                        SoundManager.setMusic(-1, 2);
                                }

                                // Once InputHandler confirms, the progress screen uses the
                                // highlight layout. cursorY starts at 14 and, when a track panel
                                // is ready, grows by half of slot 1's height plus 10. A slot
                                // height of 30 gives 14 + 20 = 34, which also becomes the
                                // highlight's half height.
                                if (InputHandler.isConfirmed()) {
                                        cursorY = 14;
                                        hasPrompt = Renderer.isTrackReady();
                                        if (hasPrompt) {
                                                cursorY += (Renderer.getSlotHeight(1) + 10) >> 1;
                                        }
                                        selectedIndex = cursorY;
                                        // A 40 ms repaint shows the new layout before the slots
                                        // are cleared and ModelLoader.reset runs. repaintAndWait
                                        // returns only after paint has finished.
                                        repaintAndWait(true, 8 * 5);
                                        clearSlots();
                                        ModelLoader.reset();
                                }
                        }

                        // The bar is clamped at progressMax, so 150 + 30 with a maximum of 160
                        // stops at 160.
                        progress += delta;
                        if (progress > progressMax) {
                                progress = progressMax;
                        }

                        // Every step is painted at once and takes at least the 5 ms minimum sleep
                        // of repaintAndWait.
                        repaintAndWait(true, 0);
                }
                return delta;
        }


        /**
         * Start a progress bar.
         *
         * @param willAnimate if true, the music is stopped on the first progress update
         * @return max - the number of progress units in this bar
         */
        static int beginProgress(boolean willAnimate) {
                // The bar's length is two thirds of the game height: a height of 320 gives 640 / 3
                // = 213. Callers size their steps from this return value, because addProgress
                // clamps at it.
                progress = 0;
                progressMax = (height << 1) / 3;
                promptFlag = willAnimate;
                return progressMax;
        }

        /**
         * Fill the progress bar, then remove it.
         *
         * @param removeAfter unused
         * @param fadeOut unused
         */
        static void endProgress(boolean removeAfter, boolean fadeOut) {
                // A bar that never advanced is dropped without being filled. Otherwise the
                // remaining length is added and painted, and the full bar stays visible for 100
                // ms.
                if (progress > 0) {
                        addProgress((progressMax - progress));
                        try {
                                Thread.sleep(1000 / 10);
                        } catch (InterruptedException ignored) {
                        }
                }

                // With -1, paint's progress checks fail, so the next frame shows the sprite screen
                // again, unless transition is non-negative.
                progress = -1;
        }

        /*
         * clipping regions management
         */
        /**
         * Store the current clip rectangle and intersect it with the given one.
         *
         * @param g The graphics object
         * @param x the x
         * @param y the y
         * @param width the width
         * @param height the height
         */
        static void pushClipRect(Graphics g, int x, int y, int width, int height) {
                // The push comes first, so the matching popClip restores the clip as it was before
                // this intersection. Every pushClipRect needs exactly one popClip.
                pushClip2();
                intersectClip(g, x, y, width, height);
        }

        /**
         * Intersect the current clip rectangle with the given one.
         *
         * @param g The graphics object
         * @param x the x
         * @param y the y
         * @param width the width
         * @param height the height
         */
        static void intersectClip(Graphics g, int x, int y, int width, int height) {
                int rectRight = x + width;
                int rectBottom = y + height;

                // Each edge only moves inward. The rectangle 10,10,100,100 against a clip of
                // 0,0,240,320 gives 10,10 to 110,110 with a width of 100.
                if (x > clipX) {
                        clipX = x;
                }
                if (rectRight < clipRight) {
                        clipRight = rectRight;
                }
                clipWidth = clipRight - clipX;

                if (y > clipY) {
                        clipY = y;
                }
                if (rectBottom < clipBottom) {
                        clipBottom = rectBottom;
                }
                clipHeight = clipBottom - clipY;

                // An empty intersection sets all six values to 0. Any later intersection then
                // stays empty, because its width or height comes out zero or negative.
                if (clipWidth <= 0 || clipHeight <= 0) {
                        clipX = clipY = clipRight = clipBottom = clipWidth = clipHeight = 0;
                }

                // update graphics
                g.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        /**
         * Apply clipping region to the given graphics object.
         *
         * @param g The graphics object
         * @param x the x
         * @param y the y
         * @param width the width
         * @param height the height
         */
        static void setClipRect(Graphics g, int x, int y, int width, int height) {
                // Replaces the clip outright, without intersecting it with the current one. paint
                // uses this to start each frame from the full game area.
                clipRight = (clipX = x) + (clipWidth = width);
                clipBottom = (clipY = y) + (clipHeight = height);

                // update graphics
                g.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        /**
         * Store current clip rectangle on the stack, so it can be retrieved later by a
         * popClip() call.
         */
        private static void pushClip2() {
                // increase stack, if necessary
                if (clipDepth == clipStack.length) {
                        // The stack grows by one entry of four ints at a time. With the initial 20
                        // ints, the sixth nested push reallocates the array to 24.
                        int[] newStack = new int[clipStack.length + 4];
                        System.arraycopy(clipStack, 0, newStack, 0, clipStack.length);
                        clipStack = newStack;

                        new StringBuffer().append("pushClip() stack reallocated, new size: ").append(clipStack.length).toString();
                }

                // Each entry is stored as x, y, width and height. popClip reads them back from
                // clipDepth - 1 downward.
                clipStack[clipDepth++] = clipX;
                clipStack[clipDepth++] = clipY;
                clipStack[clipDepth++] = clipWidth;
                clipStack[clipDepth++] = clipHeight;
        }

        /**
         * Remove the clip rectangle stored by the last pushClip2() call and apply it if a graphics object is given.
         *
         * @param g the graphics object, or null to only drop the entry
         * @param popDimensions unused
         */
        static void popClip(Graphics g, boolean popDimensions) {
                // With null graphics, the saved rectangle is discarded and the clip fields keep
                // their current values. A pop without a matching push indexes below zero and
                // throws.
                if (g != null) {
                        clipHeight = clipStack[clipDepth - 1];
                        clipWidth = clipStack[clipDepth - 2];
                        clipY = clipStack[clipDepth - 3];
                        clipX = clipStack[clipDepth - 4];

                        setClipRect(g, clipX, clipY, clipWidth, clipHeight);
                }

                // remove values from stack
                clipDepth -= 4;
        }

        /*
         * input handling
         */
        /**
         * Handle key-released events.
         *
         * @param keyCode key code of the key being released
         */
        @Override
        protected final synchronized void keyReleased(int keyCode) {
                // A release is only recorded in keysUp, and updateKeyState clears those bits from
                // keysDown on the next frame. A press and release within one frame therefore still
                // count as held and new for exactly one frame.
                int keyMask = 0;

                // soft keys
                if (keyCode == -6) {
                        // -6 and -7 are the two soft-key codes, and pointerPressed and
                        // pointerReleased use them for taps on the bottom strip.
                        keyMask = 0x200;
                } else if (keyCode == -7) {
                        keyMask = 0x400;
                }

                if (keyMask != 0) {
                        keysUp |= keyMask;
                        return;
                }

                // The digits map to bits 0x100000 through 0x20000000. Any other key falls back to
                // its game action.
                switch (keyCode) {
                        case KEY_NUM0:
                                keyMask = 0x100000;
                                break;
                        case KEY_NUM1:
                                keyMask = 0x200000;
                                break;
                        case KEY_NUM2:
                                keyMask = 0x400000;
                                break;
                        case KEY_NUM3:
                                keyMask = 0x800000;
                                break;
                        case KEY_NUM4:
                                keyMask = 0x1000000;
                                break;
                        case KEY_NUM5:
                                keyMask = 0x2000000;
                                break;
                        case KEY_NUM6:
                                keyMask = 0x4000000;
                                break;
                        case KEY_NUM7:
                                keyMask = 0x8000000;
                                break;
                        case KEY_NUM8:
                                keyMask = 0x10000000;
                                break;
                        case KEY_NUM9:
                                keyMask = 0x20000000;
                                break;
                }

                if (keyMask == 0) {
                        // getGameAction returns 0 for a key without a game action, and the mask
                        // then stays 0.
                        switch (getGameAction(keyCode)) {
                                case FIRE:
                                        keyMask = 0x100;
                                        break;
                                case UP:
                                        keyMask = 0x2;
                                        break;
                                case DOWN:
                                        keyMask = 0x40;
                                        break;
                                case LEFT:
                                        keyMask = 0x4;
                                        break;
                                case RIGHT:
                                        keyMask = 0x20;
                                        break;
                        }
                }

                if (keyMask != 0) {
                        keysUp |= keyMask;
                }
                keysUp |= keyMask;
        }

        /**
         * Pointer pressed; the bottom eighth of the screen acts as the soft keys.
         *
         * @param px the px
         * @param py the py
         */
        @Override
        public final void pointerPressed(int px, int py) {
                // The soft-key strip is the bottom eighth of the screen. On a 320-pixel screen, y
                // above 280 counts, the left half giving -6 and the right half -7. Taps elsewhere
                // are ignored.
                if (py > getHeight() * 7 >> 3) {
                        if (px < getWidth() >> 1) {
                                keyPressed(-6);
                        } else {
                                keyPressed(-7);
                        }
                }
        }


        /**
         * Pointer released; the bottom eighth of the screen acts as the soft keys.
         *
         * @param px pointer x rel. display
         * @param py pointer y rel. display
         */
        @Override
        public final void pointerReleased(int px, int py) {
                // Releases use the same strip and halves as pointerPressed, so a tap inside the
                // strip gives a matching press and release.
                if (py > getHeight() * 7 >> 3) {
                        if (px < getWidth() >> 1) {
                                keyReleased(-6);
                        } else {
                                keyReleased(-7);
                        }
                }
        }

        /**
         * Handle key-pressed events.
         *
         * @param keyCode key code of the key being pressed
         */
        @Override
        protected final synchronized void keyPressed(int keyCode) {
                int keyMask = 0;

                // soft keys
                if (keyCode == -6) {
                        keyMask = 0x200;
                } else if (keyCode == -7) {
                        keyMask = 0x400;
                }

                if (keyMask != 0) {
                        // While capture is armed, the key goes only to armedKey. It enters neither
                        // the masks nor the text buffer, so the game never sees that press.
                        if (captureArmed == 1) {
                                armedKey = keyCode;
                                captureArmed = 0;
                        } else {
                                // Soft-key codes are negative, and appendTextChar ignores them, so
                                // soft keys never add text.
                                if (textBuffer != null) {
                                        appendTextChar(keyCode);
                                }

                                // add button to pressed buttons mask, remove from released, add to new, reset repeat counter
                                keyMask = keyToMask(keyCode);
                                keysDown |= keyMask;
                                keysUp &= ~keyMask;
                                keysEdge |= keyMask;
                                // Repeat begins ten frames after the press. A press at frame 50
                                // sets the deadline to 60, the held keys fire again at frame 61,
                                // and after that every 11 frames.
                                repeatDeadline = frameCount + 10;
                        }
                        // lastKeyCode is updated even for captured keys, and the overlay shows it.
                        lastKeyCode = keyCode;
                        return;
                }

                switch (keyCode) {
                        case KEY_NUM0:
                                keyMask = 0x100000;
                                break;
                        case KEY_NUM1:
                                keyMask = 0x200000;
                                break;
                        case KEY_NUM2:
                                keyMask = 0x400000;
                                break;
                        case KEY_NUM3:
                                keyMask = 0x800000;
                                break;
                        case KEY_NUM4:
                                keyMask = 0x1000000;
                                break;
                        case KEY_NUM5:
                                keyMask = 0x2000000;
                                break;
                        case KEY_NUM6:
                                keyMask = 0x4000000;
                                break;
                        case KEY_NUM7:
                                keyMask = 0x8000000;
                                break;
                        case KEY_NUM8:
                                keyMask = 0x10000000;
                                break;
                        case KEY_NUM9:
                                keyMask = 0x20000000;
                                break;
                }

                if (keyMask == 0) {
                        switch (getGameAction(keyCode)) {
                                case FIRE:
                                        keyMask = 0x100;
                                        break;
                                case UP:
                                        keyMask = 0x2;
                                        break;
                                case DOWN:
                                        keyMask = 0x40;
                                        break;
                                case LEFT:
                                        keyMask = 0x4;
                                        break;
                                case RIGHT:
                                        keyMask = 0x20;
                                        break;
                        }
                }

                if (captureArmed == 1) {
                        armedKey = keyCode;
                        captureArmed = 0;
                } else {
                        if (textBuffer != null) {
                                appendTextChar(keyCode);
                        }

                        // add button to pressed buttons mask, remove from released, add to new, reset repeat counter
                        keyMask = keyToMask(keyCode);
                        // keyToMask replaces the mask found by the switches above. It also covers
                        // '*', '#' and the codes -1 to -5, -8 and -11, and a key it does not know
                        // adds no bits.
                        keysDown |= keyMask;
                        keysUp &= ~keyMask;
                        keysEdge |= keyMask;
                        repeatDeadline = frameCount + 10;
                }
                lastKeyCode = keyCode;
        }

        /**
         * Handle commandAction events (ignored).
         *
         * @param c the command selected
         * @param d the displayable that received the event
         */
        @Override
        public final void commandAction(Command c, Displayable d) {
        }

        /**
         * Translate a key code into a key mask.
         *
         * @param keyCode key code
         * @return key mask, 0 for unknown keys
         */
        static int keyToMask(int keyCode) {
                int keyMask = 0;
                // Codes -1 to -5 give the same bits that the game-action switch assigns to UP,
                // DOWN, LEFT, RIGHT and FIRE. For example, -3 gives 0x4, just like LEFT.
                if (keyCode == -3) {
                        keyMask = 0x4;
                } else if (keyCode == -4) {
                        keyMask = 0x20;
                } else if (keyCode == -1) {
                        keyMask = 0x2;
                } else if (keyCode == -2) {
                        keyMask = 0x40;
                } else if (keyCode == -5) {
                        keyMask = 0x100;
                } else if (keyCode == -6) {
                        keyMask = 0x200;
                } else if (keyCode == -7) {
                        keyMask = 0x400;
                } else if (keyCode == KEY_NUM0) {
                        keyMask = 0x100000;
                } else if (keyCode == KEY_NUM1) {
                        keyMask = 0x200000;
                } else if (keyCode == KEY_NUM2) {
                        keyMask = 0x400000;
                } else if (keyCode == KEY_NUM3) {
                        keyMask = 0x800000;
                } else if (keyCode == KEY_NUM4) {
                        keyMask = 0x1000000;
                } else if (keyCode == KEY_NUM5) {
                        keyMask = 0x2000000;
                } else if (keyCode == KEY_NUM6) {
                        keyMask = 0x4000000;
                } else if (keyCode == KEY_NUM7) {
                        keyMask = 0x8000000;
                } else if (keyCode == KEY_NUM8) {
                        keyMask = 0x10000000;
                } else if (keyCode == KEY_NUM9) {
                        keyMask = 0x20000000;
                } else if (keyCode == KEY_STAR) {
                        // '*' and '#' get 0x20000 and 0x10000. runSpriteLoop tests 0x20000 to
                        // toggle the overlay.
                        keyMask = 0x20000;
                } else if (keyCode == KEY_POUND) {
                        keyMask = 0x10000;
                } else if (keyCode == -8) {
                        keyMask = 0x80000;
                } else if (keyCode == -11) {
                        keyMask = 0x40000;
                }
                return keyMask;
        }

        /**
         * Initialize freetext input mode.
         */
        static void startTextInput() {
                // A new buffer starts only when none is active, so a second call keeps the text
                // typed so far. The buffer holds 12 characters, and further keys are dropped until
                // '#'.
                if (textBuffer == null) {
                        // While typing, the overlay follows debugDefault. When it is shown,
                        // getHeldKeys and getNewKeys return 0, so the game ignores the typed keys,
                        // and paint shows the text entered so far.
                        debugVisible = Game.debugDefault;
                        textLength = 0;
                        enteredText = null;
                        textBuffer = new char[12];
                }
        }

        /**
         * Arm the key catcher; the next key press is stored in armedKey.
         */
        static void armKeyCapture() {
                // armedKey is reset first so that callers can detect the capture by armedKey
                // turning non-zero.
                armedKey = 0;
                captureArmed = 1;
        }

        /**
         * Append text char.
         *
         * @param keyCode the key code
         */
        private static void appendTextChar(int keyCode) {
                // Only positive codes count as text. For the standard digit keys the code is the
                // character itself, so KEY_NUM5 appends '5'.
                if (keyCode > 0) {
                        // '#' terminates the input
                        if (keyCode == KEY_POUND) {
                                debugVisible = false;
                                // '#' ends input. The text moves to enteredText, the buffer is
                                // dropped so later presses no longer append, and the overlay is
                                // hidden.
                                enteredText = new String(textBuffer, 0, textLength);

                                // reset buffer
                                textBuffer = null;
                                return;
                        }
                        // add the char while there is room
                        if (textLength < textBuffer.length) {
                                textBuffer[textLength] = (char) keyCode;
                                textLength++;
                        }
                }
        }

        /**
         * Return the held key states as a mask.
         *
         * @return held keys, 0 while the debug overlay is shown
         */
        static int getHeldKeys() {
                // lastKeys is the snapshot taken by the last updateKeyState rather than the live
                // mask, so every read within one frame agrees.
                return debugVisible ? 0 : Game.lastKeys;
        }

        /**
         * Return the key states that have been updated the last time updateKeyState()
         * was called.
         *
         * @return new keys, 0 while the debug overlay is shown
         */
        static int getNewKeys() {
                // newKeys holds a key for only one frame: updateKeyState replaces it from keysEdge
                // on every call.
                return debugVisible ? 0 : Game.newKeys;
        }

        /**
         * Clear all key states.
         */
        private static void clearKeyState() {
                // A repeatDeadline of 0 blocks key repeat until the next press sets a new
                // deadline.
                keysDown = keysUp = keysEdge = 0;
                lastKeys = newKeys = 0;
                repeatDeadline = 0;
                // NOTE: the last key pressed is not reset here
        }

        /**
         * Clear only the edge events, but keep the key information for the next update
         */
        static void clearKeyEdges() {
                // Held keys survive this call. A key that is still down keeps counting as held,
                // but it counts as new only after it is pressed again, and repeat stops until
                // then.
                keysEdge = newKeys = 0;
                repeatDeadline = 0;
        }

        /**
         * Update cached key states, held keys mask and "new event" masks.
         */
        private static synchronized void updateKeyState() {
                // key repeat: re-trigger held keys once the repeat deadline has passed
                if (keyRepeat && keysDown != 0 && keysDown == lastKeys && repeatDeadline != 0 && frameCount > repeatDeadline) {
                        // Repeat needs exactly the same set of keys held as in the last frame.
                        // Pressing or releasing another key changes keysDown and skips repeat for
                        // that frame.
                        keysEdge = keysDown;
                        repeatDeadline = frameCount + 10;
                }

                // The snapshot is taken before releases are applied, so a key released in this
                // frame still counts as held once.
                lastKeys = keysDown;
                newKeys = keysEdge;

                // remove keys which have been released
                keysDown &= ~keysUp;
                keysUp = 0;
                keysEdge = 0;

                // release all keys if more than a second passed since the last update
                if (keysDown != 0 && now - lastUpdateTime > 1000) {
                        // If more than a second passes between two updates, such as across a long
                        // load, all held keys are dropped so none stays down.
                        clearKeyState();
                }
                lastUpdateTime = now;
        }

        /**
         * Convert an x position in 24.8 fixed point to screen coordinates.
         *
         * @param x the x
         * @return the int
         */
        static int toScreenX(int x) {
                // Drops the 8 fractional bits, then shifts so that anchorX maps to the left edge.
                // x 0x6400 (100) with anchorX 40 and left 0 gives 60.
                return ((x) >> (8)) - anchorX + left;
        }

        /**
         * Convert a y position in 24.8 fixed point to screen coordinates.
         *
         * @param y the y
         * @return the int
         */
        static int toScreenY(int y) {
                // Works like toScreenX on the vertical axis: y 0x3200 (50) with anchorY 20 and top
                // 0 gives 30.
                return ((y) >> (8)) - anchorY + top;
        }

        /**
         * Check bounds against the current clipping region
         *
         * @param x x
         * @param y y
         * @param bounds offset x, offset y, width and height
         */
        static boolean hitTest(final int x, final int y, final short[] bounds) {
                // The box is tested against the clip fields, so the result depends on the latest
                // setClipRect, intersectClip or popClip. For example, x 10, y 20 and bounds {-5,
                // -5, 10, 10} give the box 5,15 to 15,25.
                int hitLeft = x + bounds[0];
                int hitTop = y + bounds[1];
                int hitRight = hitLeft + bounds[2];
                int hitBottom = hitTop + bounds[3];
                return MathUtil.rectsOverlap(hitLeft, hitTop, hitRight, hitBottom, clipX, clipY, clipRight, clipBottom);
        }

        /**
         * Request a repaint, sleep for at least 5 milliseconds and wait until painting has finished.
         *
         * @param force unused
         * @param duration time to sleep in milliseconds
         */
        private static void repaintAndWait(boolean force, long duration) {
                // painting is set before repaint is requested, so the wait below lasts until paint
                // clears it at the end of its run, including on its early return.
                painting = true;
                instance.repaint();

                try {
                        // The sleep covers the rest of the frame. A negative remainder from a slow
                        // frame still sleeps 5 ms.
                        Thread.sleep(duration > 5 ? duration : 5);
                } catch (InterruptedException ignored) {
                }

                // wait for rendering to complete without blocking other threads
                while (painting) {
                        // Yielding lets the event thread run paint, which ends this wait by
                        // clearing painting.
                        Thread.yield();
                }
        }

        /**
         * Render a frame.
         *
         * @param graphics the graphics object
         */
        @Override
        public final void paint(Graphics graphics) {
                try {
                        // nothing to draw while the canvas has no size
                        if ((graphics) == null || width == 0 || height == 0) {
                                // painting must be cleared on this early exit as well, because
                                // repaintAndWait waits for it.
                                painting = false;
                                return;
                        }

                        // recompute the layout when the canvas size changed
                        if (instance.getWidth() != lastScreenWidth || instance.getHeight() != lastScreenHeight) {
                                // A size change, such as a rotation, recomputes the layout before
                                // anything of this frame is drawn.
                                setScreenMode2(screenMode);
                        }

                        // panel mode follows landscape orientation while audio is enabled
                        if (!audioEnabled) {
                                panelOpen = false;
                        } else {
                                // panelOpen follows landscape orientation only while audioEnabled
                                // is set. slideStart is true only on the frame when the canvas
                                // turns landscape.
                                boolean wasLandscape = panelOpen;
                                panelOpen = height < width;
                                slideStart = !wasLandscape && panelOpen;
                        }

                        Renderer.setMode(-1);

                        // shakeCount falls by 2 on every painted frame, and forwardEvent resets it
                        // to 0.
                        shakeCount -= 2;
                        // (wobbleFrame >> 2) & 1 flips every four frames, so shakeOffset runs
                        // 0,0,0,0,-1,-1,-1,-1.
                        shakeOffset = -(wobbleFrame++ >> 2 & 1);

                        int dx, dy;
                        // dx and dy are the margins around the game area. Because width equals
                        // screenWidth, they come out 0 and the margin fill is skipped.
                        dy = (screenHeight - height) / 2;
                        dx = (screenWidth - width) / 2;

                        if (fullRedraw) {
                                // clear the area around the game area
                                if (dy > 0 || dx > 0) {
                                        // The margins take the sprite's background colour while a
                                        // sprite has focus, and black otherwise.
                                        graphics.setColor(focusSprite != null ? MathUtil.bgColor() : 0);
                                        setClipRect(graphics, 0, 0, screenWidth, screenHeight);
                                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                                }

                                setClipRect(graphics, left, top, width, height);
                                // The HUD is drawn on each full redraw. fullRedraw then takes the
                                // value of fullRedrawNext, which stays true until loadLevel, so
                                // until then every frame is a full redraw.
                                InputHandler.drawHud(graphics, top, height);

                                fullRedraw = fullRedrawNext;

                        } else {
                                setClipRect(graphics, left, top, width, height);
                        }

                        // clearColor is a one-shot fill: updateLayout sets it, and this block sets
                        // it back to -1 once it has been painted.
                        if (clearColor != -1) {
                                graphics.setColor(clearColor);
                                graphics.fillRect(left, top, width, height);
                                clearColor = -1;
                        }

                        // The three screens exclude each other. Panel mode comes first, then the
                        // transition or progress screen, then the focus sprite.
                        if (panelOpen) {
                                InputHandler.drawHud(graphics, top, height);

                                // A negative Renderer.activeSlot skips the panel. A running
                                // progress bar is still drawn halfway between the centre and the
                                // bottom.
                                if (Renderer.activeSlot >= 0) {
                                        Renderer.drawPanel(graphics, 81, centerX, centerY, true, width);
                                }

                                if (progress >= 0) {
                                        drawBar(graphics, (centerY + bottom) >> 1, progress);
                                }
                        } else if (transition >= 0 || progress >= 0) {
                                // transition or progress ongoing: draw the progress bar
                                if (selectedIndex >= 0) {
                                        // The value from InputHandler.getCenterX(false) places
                                        // this block. The highlight starts selectedIndex above it
                                        // with a height of 2*selectedIndex, and the panel or bar
                                        // starts cursorY - 10 above it. With value 160, cursorY 34
                                        // and slot height 30, the highlight spans 126 to 194, the
                                        // panel sits at 136 and the bar at 176.
                                        int px = InputHandler.getCenterX(false);

                                        // The push and the popClip below bracket this block, so
                                        // the clip afterwards is the same as before, whatever the
                                        // highlight and panel set.
                                        pushClip2();

                                        InputHandler.drawHighlight(graphics, px - selectedIndex, selectedIndex << 1, true);
                                        px -= (cursorY - 10);

                                        if (hasPrompt) {
                                                Renderer.drawPanel(graphics, 1, centerX, px, true, width);
                                                px += 10 + Renderer.getSlotHeight(1);
                                        }

                                        drawBar(graphics, px, progress);
                                        popClip(graphics, true);
                                } else {
                                        // bar at the vertical center
                                        drawBar(graphics, centerY - 4, progress);
                                }
                        } else {
                                // draw the sprite, the cursor and the action slots
                                if (painting && focusSprite != null && !focusSprite.isHidden(3)) {
                                        // Flag 32 on the sprite draws the HUD under it on every
                                        // frame.
                                        if (focusSprite.hasFlag(32)) {
                                                InputHandler.drawHud(graphics, top, height);
                                        }

                                        // The sprite is clipped to the grid-converted rectangle
                                        // size, anchored at the game area's top-left corner.
                                        int dstX = left, dstY = top, w2 = anchorRight - anchorX, h2 = anchorBottom - anchorY;

                                        Graphics g = graphics;
                                        if (focusSprite != null && painting) {
                                                pushClipRect(g, dstX, dstY, w2, h2);

                                                if (shakeTime > 0) {
                                                        // draw with a random offset while shaking
                                                        int _x = left, _y = top;
                                                        // While shakeTime is positive, left and top move by
                                                        // values from MathUtil.randomRange(-shakeTime,
                                                        // shakeTime) for this single draw and are restored
                                                        // afterwards. Anything that reads them during draw,
                                                        // such as toScreenX and toScreenY, sees the shifted
                                                        // values.
                                                        int sx = MathUtil.randomRange(-shakeTime, shakeTime);
                                                        int sy = MathUtil.randomRange(-shakeTime, shakeTime);
                                                        left = left + sx;
                                                        top = top + sy;

                                                        focusSprite.draw(g);
                                                        left = _x;
                                                        top = _y;
                                                } else {
                                                        focusSprite.draw(g);
                                                }
                                                popClip(g, true);
                                        }

                                        // The overlay is drawn after the sprite clip has been
                                        // popped, so it is clipped only to the game area.
                                        focusSprite.drawOverlay(graphics);

                                        // The cursor is drawn only while slidePos is above the
                                        // clip's bottom. A cursor placed exactly at bottom by
                                        // setPanelShown(false) or resetSlots stays hidden.
                                        if (slidePos < clipBottom) {
                                                InputHandler.drawCursor(graphics, slidePos);
                                        }

                                        for (int j = 0; j < slotIds.length; j++) {
                                                int id, x;
                                                // During a slot's first phase, the outgoing binding
                                                // is drawn at its old x, so it leaves before the new
                                                // binding enters.
                                                if (slotFade[j] > 256) {
                                                        id = prevSlot[j];
                                                        x = prevSlotPos[j];
                                                } else {
                                                        id = slotIds[j];
                                                        x = slotPos[j];
                                                }

                                                // Ids of 0 or more are renderer panels, drawn with
                                                // half the game width as their last argument.
                                                if (id >= 0) {
                                                        int halfWidth = width >> 1;
                                                        Renderer.drawPanel(graphics, id, x, slotCurrent[j], false, halfWidth);
                                                } else {
                                                        // ids from -24 upwards draw a frame of the first sheet
                                                        int texture = id - -24;
                                                        // Id -24 draws frame 1 and -23 draws frame 2. An
                                                        // empty slot's -1 maps to texture 23 and draws only
                                                        // when sheetA has more than 23 sprites. Empty slots
                                                        // therefore also read sheetA, which must be loaded
                                                        // before this screen is painted.
                                                        if (texture >= 0 && texture < sheetA.spriteCount) {
                                                                sheetA.drawFrame(graphics, x, slotCurrent[j], texture + 1, (byte) 0);
                                                        }
                                                }
                                        }
                                }
                        }

                        if (debugVisible) {
                                // debug overlay, centered vertically
                                int lineHeight = graphics.getFont().getHeight();
                                int rows = 6;
                                // Six rows are centred on centerY. With a 16-pixel font, the box
                                // starts 48 pixels above it and is 96 pixels tall.
                                int first = centerY - ((rows * lineHeight) >> 1);

                                graphics.setColor(0);
                                graphics.fillRect(left, first, width, rows * lineHeight);

                                graphics.setColor(0xffffff);
                                graphics.drawString("se_S700_en_fr_de_es_it", 0, first, TOP | LEFT);

                                graphics.drawString("Rev: ?", 0, first += lineHeight, TOP | LEFT);

                                String message = "Key: " + lastKeyCode;
                                try {
                                        // getKeyName throws IllegalArgumentException for a code
                                        // that is not a key, such as the initial 0. The line then
                                        // shows only the number.
                                        message += " \"" + getKeyName(lastKeyCode) + "\"";
                                } catch (Exception e) {
                                        // ignore unsupported key names
                                }
                                graphics.drawString(message, 0, first += lineHeight, TOP | LEFT);

                                // print memory stats
                                System.gc();

                                // The collection runs on every overlay frame, so the used and free
                                // figures reflect live data rather than garbage that is waiting to
                                // be collected.
                                long free = Runtime.getRuntime().freeMemory();
                                graphics.drawString("Used: " + (Runtime.getRuntime().totalMemory() - free), 0, first += lineHeight
                                        , TOP | LEFT);
                                graphics.drawString("Free: " + free, 0, first += lineHeight, TOP | LEFT);

                                // print input text (if any)
                                if (textBuffer != null && textLength > 0) {
                                        // The typed text goes on the sixth row, the last one
                                        // inside the black box.
                                        graphics.drawChars(textBuffer, 0, textLength, 0, first + lineHeight, TOP | LEFT);
                                }
                        }
                } catch (Exception e) {
                        // A failure while painting shows an alert. showError then sleeps ten
                        // seconds on this thread before painting is cleared below, which releases
                        // repaintAndWait.
                        e.printStackTrace();
                        showError(e.toString());
                }

                // release painting lock
                painting = false;
        }


        /**
         * Draw the progress bar horizontally centered at the given y position.
         *
         * @param top y position
         * @param width filled length
         */
        private static void drawBar(Graphics graphics, int top, int width) {
                // The frame is progressMax + 2 pixels wide and 8 tall, centred on centerX. Inside
                // it, a 6-pixel fill of the given length is followed, after a 1-pixel gap, by a
                // black rest. With progressMax 213, progress 100 and centerX 120, the frame spans
                // 13 to 228, the fill 14 to 114 and the black rest 115 to 227.
                int left = centerX - ((progressMax + 2) >> 1);
                graphics.setColor(0x3f3f3f);
                graphics.fillRect(left, top, progressMax + 2, 8);
                left++;
                top++;
                int width2 = progressMax + 2 - 2;
                graphics.setColor(0x555555);
                graphics.fillRect(left, top, width, 6);
                left += width + 1;
                width2 -= width + 1;
                graphics.setColor(0x000000);
                graphics.fillRect(left, top, width2, 6);
        }

        /**
         * Show or hide the panel, moving the cursor position either at once or with a slide animation.
         *
         * @param show whether the panel is shown
         * @param animate whether to slide
         */
        static void setPanelShown(boolean show, boolean animate) {
                // if already set, nothing needs to be updated
                if (panelShown != show) {
                        // A call with the current state does nothing, so it does not restart a
                        // slide that is in progress.
                        panelShown = show;

                        int ref = bottom;

                        if (show) {
                                // When shown, the cursor sits InputHandler.getOffset() above the
                                // bottom. When hidden, it sits at bottom, where paint does not
                                // draw it.
                                ref -= InputHandler.getOffset();
                        }

                        if (animate) {
                                // A slide starts from the current position, so reversing mid-slide
                                // continues from where the cursor is. runSpriteLoop finishes it in
                                // four frames.
                                slideFrom = slidePos;
                                slideTo = ref;
                                slideTimer = 256;

                        } else {
                                slidePos = ref;
                                slideTimer = 0;
                        }
                }
        }

        /**
         * Compute the x position, final position and hidden position of a slot.
         */
        private static void computeSlotLayout(int initialPos, int animationStart, int menuHeight, int spareX, int spareY) {
                int landscape = lastScreenWidth > lastScreenHeight ? 1 : 0;
                int idx;

                // Positions 0 and 1 map to bottom-left and bottom-right, 2 to top-left and any
                // other value to top-right. setSlot passes only 0 and 1.
                if (initialPos == 0) {
                        idx = 0;
                } else if (initialPos == 1) {
                        idx = 1;
                } else if (initialPos == 2) {
                        idx = 3;
                } else {
                        idx = 2;
                }

                if (idx < 2) {
                        // bottom slot: left or right aligned, hidden below the bottom edge
                        slotX = idx == 1 ? right - animationStart : left;
                        // A right-aligned slot starts animationStart, the width passed in, before
                        // the right edge: width 60 on a 240-wide screen gives x 180. On a 320-tall
                        // screen with height 40, the visible y is 280 and the hidden y is 320.
                        slotY = bottom - menuHeight;
                        slotEndX = bottom;
                } else {
                        // top slot: left or right aligned, hidden above the top edge
                        slotX = idx == 2 ? right - animationStart : left;
                        // Top slots show at top and hide one full height above it, so height 40
                        // with top 0 hides the slot at -40.
                        slotY = top;
                        slotEndX = top - menuHeight;
                }

        }

        /**
         * Update the health bar value from the first sheet.
         */
        static void updateHealthBar() {
                // sheetA must be loaded. Frame info entry 3 is also the height that setSlot uses
                // for sheet-drawn slots.
                healthBar = sheetA.frameInfo[3];
        }

        /**
         * Re-apply both slot bindings and reset the slide position.
         */
        private static void resetSlots() {
                // Each binding is cleared and set again, because setSlot acts only on a change.
                // Its position is then recomputed for the new screen. A bound slot slides in from
                // its hidden position, since its previous binding becomes -1.
                for (int i = 0; i < 2; i++) {
                        int slot = slotIds[i];

                        slotIds[i] = -1;
                        slotCurrent[i] = slotPos[i] = 0;
                        setSlot(i, slot);
                }

                // The cursor is parked at the bottom edge, where paint does not draw it.
                slidePos = bottom;
        }

        /**
         * Set a new binding for a slot and start its transition.
         */
        static void setSlot(int position, int dir) {
                // only act if the binding changes
                if (slotIds[position] != dir) {
                        int initialPos;
                        // The outgoing binding and its x are kept, so paint can draw them during
                        // the first phase.
                        prevSlot[position] = slotIds[position];
                        prevSlotPos[position] = slotPos[position];

                        slotIds[position] = dir;

                        // Slot 0 is bottom-left, and every other slot is bottom-right.
                        initialPos = position == 0 ? 0 : 1;
                        // size from the renderer for bound slots, else from the first sheet
                        if (slotIds[position] >= 0) {
                                // Bound ids take their size from the renderer. Negative ids use
                                // entries 2 and 3 of sheetA's frame info, so clearing a bound slot
                                // with -1 needs sheetA loaded.
                                computeSlotLayout(initialPos, Renderer.getSlotWidth(slotIds[position]), Renderer.getSlotHeight(slotIds[position])
                                        , 0, 0);
                        } else {
                                computeSlotLayout(initialPos, sheetA.frameInfo[2], sheetA.frameInfo[3], 0, 0);
                        }

                        slotPos[position] = slotX;
                        slotTarget[position] = slotY;
                        slotTo[position] = slotEndX;

                        // Binding id 5 to an empty slot starts at the hidden y with fade 256 and
                        // slides in over four frames. Replacing 5 with 7 starts at 512: 5 first
                        // slides out from where it stands, then 7 slides in.
                        if (prevSlot[position] == -1) {
                                // no previous slot: start directly from the hidden position
                                slotCurrent[position] = slotEndX;
                                slotFrom[position] = slotEndX;

                                slotFade[position] = 256;
                        } else {
                                // hide the previous slot from its current position first
                                slotFrom[position] = slotCurrent[position];
                                slotFade[position] = 2 * 256;
                        }

                }
        }

        /**
         * Clear both slot bindings.
         */
        private static void clearSlots() {
                // Only the ids are cleared. Positions and fade values stay as they are, so, unlike
                // setSlot(i, -1), no slide-out starts.
                for (int i = 0; i < slotIds.length; i++)
                        slotIds[i] = prevSlot[i] = -1;
        }

        /**
         * Display an error alert and wait 10 seconds.
         *
         * @param message error string
         */
        static void showError(String message) {
                // A timeout of -2 is Alert.FOREVER, so the alert stays up until it is dismissed.
                // The canvas is not made current again here, and the calling thread sleeps ten
                // seconds.
                Alert alert;
                (alert = new Alert(null, message, null, AlertType.ERROR)).setTimeout(-2);
                Display display = Display.getDisplay(midlet);
                display.setCurrent(alert);

                try {
                        Thread.sleep(10 * 1000);
                } catch (InterruptedException ignored) {
                }
        }

        /**
         * Vibrates for the given number of milliseconds only while loader flag 3 is enabled.
         * startGame zeroes entry 3 when the display cannot vibrate.
         */
        static void vibrate2(int duration) {
                if (ModelLoader.isEnabled(3)) {
                        Display.getDisplay(midlet).vibrate(duration);
                }
        }

        /**
         * Forward an event to the focus sprite.
         */
        static void forwardEvent(int sender, int event, int time) {
                // With no focus sprite the event is dropped, but shakeCount is reset either way.
                if (focusSprite != null) {
                        focusSprite.onEvent(sender, event, time);
                }

                // reset shake counter
                shakeCount = 0;
        }

        /**
         * Run the garbage collector.
         */
        static void requestGc() {
                System.gc();
        }
}
