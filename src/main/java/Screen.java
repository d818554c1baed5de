/*
 * Runs a single full-screen GameCanvas that drives a MIDlet's frame loop, input, clipping,
 * progress bar and two animated soft-key slots, with all state held in static fields. start()
 * builds the canvas once, and later calls only re-show it. runScene() ticks a GraphicsUtil scene
 * each frame: it latches keys with updateKeys, advances the fade and slot animations, calls the
 * scene's onTick, then blocks in repaintAndWait until paint() clears the repainting flag. Key
 * callbacks on the platform thread set bit flags, and updateKeys copies them into prevHeld and
 * prevPressed once per frame for getKeysHeld and getTriggeredKeys. paint() draws one of several
 * things: the focus screen, the exit screen, the active scene inside its viewport clip, or a
 * progress bar.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

final class Screen extends GameCanvas implements CommandListener {

    /**
     * A zero-sized box in the layout hitTest reads: x offset, y offset, width, height.
     */
    static final short hitBoxOffsets[];
    /**
     * Set only by start() when still null, so every later start() call takes the re-show branch.
     */
    private static Screen instance = null;
    static MIDlet midlet;
    static int centerX;
    static int centerY;
    /**
     * View origin in screen pixels. setScreenMode centres the view in the screen, and scenes add
     * these to their drawing positions.
     */
    static int x;
    static int y;
    /**
     * Right and bottom pixel edges of the view (origin plus size). Slot anchors and the progress
     * bar are placed from them.
     */
    static int rightBound;
    static int bottomBound;
    static int viewWidth;
    static int viewHeight;
    /**
     * clipDepth counts ints in clipStack, not rectangles. Each saved rectangle takes four entries:
     * x, y, width, height.
     */
    private static int clipDepth;
    private static int clipStack[];
    /**
     * Mirrors the last rectangle passed to graphics.setClip. clipRect intersects new rectangles
     * against it, and hitTest and drawSlots read it.
     */
    static int clipX;
    static int clipY;
    static int clipRight;
    static int clipBottom;
    static int clipWidth;
    static int clipHeight;
    private static int screenWidth;
    private static int screenHeight;
    private static int cachedWidth;
    private static int cachedHeight;
    private static int alignFlags;
    // viewport in fixed-point units
    private static int viewportLeft;
    private static int viewportTop;
    private static int viewportWidth;
    private static int viewportHeight;
    private static int viewportRight;
    /**
     * Holds the viewport's bottom edge (top + height) in fixed-point units.
     */
    private static int clipRight2;
    // viewport edges converted back to pixels
    private static int viewportLeftPx;
    private static int viewportTopPx;
    private static int viewportRightPx;
    private static int viewportBottomPx;
    private static int sceneWidth;
    private static int sceneHeight;
    /**
     * -1 means no progress bar. beginProgress sets it to 0, and paint draws the bar while it is >=
     * 0.
     */
    private static int progress;
    private static int progressMax;
    /**
     * paint draws the active scene only while this is negative.
     */
    private static int pendingAnim;
    /**
     * Half-height of the boxed progress panel in pixels, or -1 while no panel is drawn.
     * addProgress sets it on the first increment.
     */
    private static int barX;
    private static int progressSpan;
    private static boolean hasExtra;
    private static boolean progressWithSound;
    static GraphicsUtil activeScene;
    /**
     * Bit masks written by the key callbacks: keysHeld for keys currently down, keysReleased for
     * releases waiting for the next frame, keysPressedNow for new presses.
     */
    private static int keysHeld;
    private static int keysReleased;
    private static int keysPressedNow;
    /**
     * Per-frame snapshots taken by updateKeys. These are what game code reads.
     */
    private static int prevHeld;
    private static int prevPressed;
    /**
     * Time of the previous updateKeys, used to detect gaps longer than a second.
     */
    private static long lastTick;
    /**
     * frameCount value after which held keys auto-repeat. 0 disables repeat until the next press.
     */
    private static long repeatTimer;
    /**
     * 1 makes keyPressed store the next unmapped key code in textKey instead of treating it as
     * input.
     */
    private static int textMode;
    static boolean repeatEnabled;
    static int textKey;
    /**
     * Non-null while text entry is open. It holds at most 12 chars, and '#' closes it into
     * textResult.
     */
    private static char textBuffer[];
    private static int textLength;
    static String textResult;
    private static int lastKeyCode;
    /**
     * Handshake between repaintAndWait and paint. It is set before repaint() and cleared at the
     * end of paint.
     */
    private static boolean repainting;
    /**
     * Frames of screen shake left. When it drops below zero, runScene stops the vibration, and -1
     * means idle.
     */
    private static int shakeTimer;
    private static boolean needsExitRepaint;
    private static boolean justActivated;
    /**
     * True only while active and the view is wider than tall. While it holds, runScene skips scene
     * ticks and paint shows the focus screen.
     */
    private static boolean inFocus;
    private static boolean hidden;
    /**
     * When set, paint refills the letterbox and redraws the banner. It is then reloaded from
     * fullRepaintAfter, so while that stays true every frame is a full repaint.
     */
    private static boolean needsFullRepaint;
    private static boolean fullRepaintAfter;
    /**
     * Colour paint fills the view with once, or -1 for no fill. resetViewport re-arms it.
     */
    private static int clearColor;
    static long now;
    static int frameCount;
    private static byte orientation;
    static int redrawCount;
    static SpriteSheet resources;
    static SpriteSheet secondaryResources;
    static int shakeX;
    static int shakeY;
    static int shakeFrame;
    private static boolean debugMode;
    static boolean debugEnabled;
    static boolean active;
    /**
     * Per-slot animation state for the two soft-key slots. slotPrevY holds the current x anchor
     * and slotPrevY2 the outgoing item's x. slotStartY and slotTargetY hold the shown and hidden y
     * positions, and slotCurY the animated y.
     */
    private static int slotPrevIndex[];
    private static int slotFade[];
    private static int slotFadeFrom[];
    private static int slotTargetY[];
    private static int slotStartY[];
    private static int slotCurY[];
    private static int slotPrevY[];
    private static int slotPrevY2[];
    private static boolean soundOn;
    /**
     * fadeAmount counts down from 256 by 32 per frame while fadeCurrent is blended from fadeFrom
     * toward fadeTarget. fadeCurrent is the y where drawSlots starts tiling.
     */
    private static int fadeAmount;
    private static int fadeFrom;
    private static int fadeCurrent;
    private static int fadeTarget;
    /**
     * Outputs of computeAnchor, copied straight into the slot arrays by setSlot.
     */
    private static int anchorX;
    private static int anchorY0;
    private static int anchorY1;
    static int headerValue;
    /**
     * Item id shown in each slot. Ids >= 0 are LocalizedText entries, and negative ids draw sprite
     * frame id + 24 when it is in range.
     */
    private static int slotIndex[];

    private Screen() {
        // Passing false keeps the keyPressed and keyReleased callbacks running, which all input
        // here relies on.
        super(false);
    }

    /**
     * The first call sets every static to its start value, shows the canvas and measures it. Later
     * calls, such as the one from showNotify, only drop key state, force a full repaint, stop
     * sounds and make the canvas current again.
     */
    static void start(MIDlet newMidlet) {
        if (instance == null) {
            midlet = newMidlet;
            viewWidth = 0;
            viewHeight = 0;
            instance = new Screen();
            debugMode = false;
            debugEnabled = false;
            resources = null;
            now = System.currentTimeMillis();
            progress = -1;
            progressMax = 0;
            pendingAnim = -1;
            barX = -1;
            progressSpan = -1;
            hasExtra = false;
            activeScene = null;
            alignFlags = 0;
            textBuffer = null;
            textLength = 0;
            textResult = null;
            lastKeyCode = 0;
            textMode = 0;
            textKey = 0;
            repeatEnabled = false;
            repainting = false;
            shakeTimer = -1;
            needsExitRepaint = false;
            justActivated = false;
            inFocus = false;
            hidden = false;
            active = false;
            needsFullRepaint = true;
            fullRepaintAfter = true;
            clearColor = 0xe8e2ca;
            shakeX = 0;
            shakeY = 0;
            shakeFrame = 0;
            orientation = -1;
            redrawCount = 0;
            clipDepth = 0;
            clipStack = new int[20];
            // Full-screen mode is set before the canvas becomes current. setCurrent returns before
            // the switch happens, so the loop yields until the display reports the canvas, and
            // only then is it measured.
            Display display = Display.getDisplay(midlet);
            ((Canvas) (instance)).setFullScreenMode(true);
            display.setCurrent(instance);
            while (display.getCurrent() != instance) {
                Thread.yield();
            }
            Storage.optionTypes[7] = 0;
            setScreenMode(0);
            Storage.optionTypes[1] = 0;
            Storage.optionTypes[3] = 0;
            resetViewport();
            // Clears the scene size and moves the viewport origin to 0,0 while keeping the size
            // resetViewport just set.
            setScene(null);
        } else {
            resetKeys();
            needsFullRepaint = true;
            Sound.stopAll();
            Display display;
            if ((display = Display.getDisplay(midlet)).getCurrent() != instance)
                display.setCurrent(instance);
        }
    }

    /**
     * Takes sprite 0 of the "/all" package as resources and sprite 1 as secondaryResources.
     * Negative slot ids and updateHeader read resources, so this must run before they are used.
     * After it, full repaints happen only when something requests one.
     */
    static void loadResources(int loadFlags) {
        Storage pack = Storage.loadPackage("/all", null, false, loadFlags);
        resources = pack.getSprite(0);
        secondaryResources = pack.getSprite(1);
        fullRepaintAfter = false;
    }

    /**
     * Reads the canvas size and, with the view filling the whole screen, derives the centre and
     * bounds. It then rebuilds the viewport and slots and re-applies the last alignment. paint
     * calls it again whenever the canvas size changes.
     */
    static void setScreenMode(int mode) {
        Trace.log(new StringBuffer().append("setScreenMode(").append(0).append(")").toString());
        orientation = 0;
        screenWidth = ((Canvas) instance).getWidth();
        screenHeight = ((Canvas) instance).getHeight();
        cachedWidth = screenWidth;
        cachedHeight = screenHeight;
        if (orientation == 1 || orientation == 3) {
            int swap = screenWidth;
            screenWidth = screenHeight;
            screenHeight = swap;
        }

        viewWidth = screenWidth;
        viewHeight = screenHeight;
        // Centring offset. With the view as large as the screen this is 0. For example, a 240x320
        // canvas gives x = y = 0, rightBound 240, bottomBound 320, centerX 120 and centerY 160.
        x = screenWidth - viewWidth >> 1;
        y = screenHeight - viewHeight >> 1;
        rightBound = x + viewWidth;
        bottomBound = y + viewHeight;
        centerX = x + rightBound >> 1;
        centerY = y + bottomBound >> 1;
        resetViewport();
        resetSlots();
        alignViewport(alignFlags);
        redrawCount++;
    }

    /**
     * Resets the viewport to the view rectangle in fixed-point. It also queues a full repaint and
     * the background clear, and drops key state so presses from before the reset are not seen.
     */
    private static void resetViewport() {
        needsFullRepaint = true;
        clearColor = 0xe8e2ca;
        setViewport(GraphicsUtil.intToFixed(x), GraphicsUtil.intToFixed(y),
                GraphicsUtil.intToFixed(viewWidth), GraphicsUtil.intToFixed(viewHeight));
        resetKeys();
    }

    /**
     * All four arguments are fixed-point. The pixel edges derived here set the scene clip size in
     * paint and the sprite offsets in getSpriteOffsetX and getSpriteOffsetY.
     */
    private static void setViewport(int left, int top, int width, int height) {
        viewportLeft = left;
        viewportTop = top;
        viewportWidth = width;
        viewportHeight = height;
        viewportRight = left + width;
        clipRight2 = top + height;
        viewportLeftPx = GraphicsUtil.fixedToInt(viewportLeft);
        viewportTopPx = GraphicsUtil.fixedToInt(viewportTop);
        viewportRightPx = GraphicsUtil.fixedToInt(viewportRight);
        viewportBottomPx = GraphicsUtil.fixedToInt(clipRight2);
    }

    /**
     * Has effect only while active. Pausing arms the exit screen, which runScene keeps up until
     * key flag 0x400 arrives. Sound is reset either way. The theme gets flag 512 unless it already
     * has flag 1024.
     */
    static void setPaused(boolean paused) {
        if (active) {
            if (paused)
                needsExitRepaint = true;
            Sound.reset();
            if (GraphicsUtil.theme != null && !GraphicsUtil.theme.hasFlag(1024)) {
                GraphicsUtil.theme.setFlag(512, true);
            }
        }
    }

    /**
     * Platform callback when the canvas is hidden. runScene stops updating animations and ticking
     * while hidden is true.
     */
    protected final void hideNotify() {
        hidden = true;
        setPaused(true);
    }

    /**
     * Platform callback when the canvas is shown again. Because instance already exists, start()
     * only re-shows it.
     */
    protected final void showNotify() {
        hidden = false;
        start(midlet);
    }

    /**
     * A non-null scene stores its size in fixed-point and aligns with flags 17. Bit 1 centres
     * horizontally, and bit 16 is not tested by alignViewport, so y stays 0. alignFlags is
     * remembered so setScreenMode re-aligns after a resize.
     */
    static void setScene(GraphicsUtil scene) {
        if (scene != null) {
            sceneWidth = scene.getYFixed();
            sceneHeight = scene.getXFixed();
            alignFlags = 17;
            alignViewport(17);
        } else {
            sceneWidth = 0;
            sceneHeight = 0;
            setViewport(0, 0, viewportWidth, viewportHeight);
        }
    }

    /**
     * Bit 1 centres x and bit 8 right-aligns it. Bit 2 centres y and bit 0x20 bottom-aligns it,
     * and anything else leaves that axis at 0. For example, sceneWidth 400 with viewportWidth 240
     * gives x = 200 - 120 = 80 when centred, or 160 with bit 8. Values are fixed-point.
     */
    private static void alignViewport(int flags) {
        int x = 0;
        if ((flags & 1) != 0)
            x = 0 + (sceneWidth >> 1) - (viewportWidth >> 1);
        else if ((flags & 8) != 0)
            x = 0 + sceneWidth - viewportWidth;
        int y = 0;
        if ((flags & 2) != 0)
            y = 0 + (sceneHeight >> 1) - (viewportHeight >> 1);
        else if ((flags & 0x20) != 0)
            y = 0 + sceneHeight - viewportHeight;
        setViewport(x, y, viewportWidth, viewportHeight);
    }

    /**
     * Runs until the scene sets flag 1, or until timeoutMs elapses when it is positive; a value <=
     * 0 means no timeout. The previous activeScene is saved and restored, so calls can nest. Flag
     * 2 is set on the way out.
     */
    static void runScene(GraphicsUtil scene, int frameMs, int extra, int timeoutMs) {
        GraphicsUtil previous = activeScene;
        long deadline;
        if ((deadline = (long) timeoutMs) > 0L) {
            deadline += System.currentTimeMillis();
        }
        activeScene = scene;
        scene.setFlag(3, false);
        while (!scene.hasFlag(1)) {
            now = System.currentTimeMillis();
            if (deadline > 0L && now > deadline)
                break;
            // The body runs exactly once per frame.
            for (int step = 0; step < 1; step++) {
                updateKeys();
                if (!hidden) {
                    // 32 per frame takes a fade from 256 to 0 in 8 frames. Blend 256 keeps
                    // fadeFrom, and 0 reaches fadeTarget. For example, blend 128 from 300 toward
                    // 260 gives (300*128 + 260*128) >> 8 = 280.
                    if (fadeAmount > 0) {
                        if ((fadeAmount -= 32) < 0)
                            fadeAmount = 0;
                        int blend;
                        if ((blend = fadeAmount == 256 ? 256 : GraphicsUtil.easeCurveLong(fadeAmount)) == 0) {
                            fadeAmount = 0;
                        }
                        if (fadeCurrent != fadeTarget)
                            fadeCurrent = fadeFrom * blend + fadeTarget * (256 - blend) >> 8;
                    }
                    // A slot change runs slotFade from 512 to 0. Above 256, the old item slides
                    // from where it was (slotFadeFrom) to its hidden y (slotTargetY). Below 256,
                    // the new item slides from hidden to shown (slotStartY). drawSlots picks the
                    // old or new item by the same 256 threshold.
                    for (int slot = 0; slot < slotIndex.length; slot++) {
                        if (slotFade[slot] > 0) {
                            slotFade[slot] -= 32;
                            if (slotFade[slot] < 0) {
                                slotFade[slot] = 0;
                            }
                            if (slotFade[slot] > 256) {
                                int span;
                                int blend2;
                                // When the eased blend reaches 0, the outgoing half snaps to
                                // hidden and jumps to 256, so the incoming half starts next frame.
                                if ((blend2 = (span = slotFade[slot] - 256) == 256 ? 256 : GraphicsUtil.easeCurveLong(span)) == 0) {
                                    slotCurY[slot] = slotTargetY[slot];
                                    slotFade[slot] = 256;
                                } else {
                                    slotCurY[slot] = slotFadeFrom[slot] * blend2 + slotTargetY[slot] * (256 - blend2) >> 8;
                                }
                            } else {
                                int span;
                                int blend2 = (span = slotFade[slot]) == 256 ? 256 : GraphicsUtil.easeCurveLong(span);
                                slotCurY[slot] = slotTargetY[slot] * blend2 + slotStartY[slot] * (256 - blend2) >> 8;
                            }
                        }
                    }
                    // On the frame focus turns on, both slots are cleared and the pause is lifted.
                    // No scene tick happens while in focus.
                    if (inFocus) {
                        if (justActivated) {
                            justActivated = false;
                            setSlot(0, -1);
                            setSlot(1, -1);
                            setPaused(false);
                        }
                    } else if (needsExitRepaint) {
                        setSlot(0, -1);
                        setSlot(1, -23);
                        if ((prevPressed & 0x400) != 0) {
                            resetKeys();
                            needsExitRepaint = false;
                        }
                    } else {
                        frameCount++;
                        Sound.update();
                        if (activeScene != null) {
                            activeScene.onTick();
                            // Any of 0x2000000 (key '5'), 0x200 (key code -6) or 0x100 (FIRE) ends
                            // an active scene by setting its flag 1, which stops the loop in
                            // runScene.
                            if (activeScene.isActive() && (prevPressed & 0x2000300) != 0)
                                activeScene.setFlag(1, true);
                        }
                        // Counts the shake down once per tick. When it first goes below zero,
                        // vibrate(0) stops any vibration.
                        if (shakeTimer >= 0 && --shakeTimer < 0) {
                            Display.getDisplay(midlet).vibrate(0);
                        }
                    }
                    // '*' (flag 0x20000) toggles the debug overlay when debugEnabled, and
                    // otherwise forces it off. It is ignored while the theme scene runs, unless
                    // the overlay is already on.
                    if ((activeScene == null || activeScene != GraphicsUtil.theme || debugMode) && (prevPressed & 0x20000) != 0) {
                        debugMode = debugEnabled ? !debugMode : false;
                    }
                }
            }

            // Sleeps for what is left of the frame. For example, frameMs 50 with 12 ms of work
            // gives 38 ms. repaintAndWait raises anything below 5 ms, including negatives, to 5.
            repaintAndWait(frameMs - (System.currentTimeMillis() - now));
        }
        scene.setFlag(2, true);
        activeScene = previous;
    }

    /**
     * Negative amounts throw and zero returns at once. The first positive increment after
     * beginProgress can set up the boxed panel, clear the slots and load data. The value is
     * clamped to progressMax, though the unclamped amount is returned.
     */
    static int addProgress(int amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("progress bogus");
        } else if (amount == 0) {
            return amount;
        } else {
            if (progress == 0) {
                if (progressWithSound) {
                    Sound.playSfx(-1, 2);
                }
                if (Input.spritesLoaded()) {
                    // Panel half-height: 7 pixels, plus half of (text height + 3) when a locale
                    // exists. For example, a text height of 16 gives 7 + 9 = 16.
                    progressSpan = 7;
                    if (hasExtra = LocalizedText.hasLocale()) {
                        progressSpan += (LocalizedText.getHeight(1) + 3) >> 1;
                    }
                    barX = progressSpan;
                    repaintAndWait(40L);
                    clearSlots();
                    Storage.loadData();
                }
            }
            if ((progress += amount) > progressMax) {
                progress = progressMax;
            }
            repaintAndWait(0L);
            return amount;
        }
    }

    /**
     * The bar is two-thirds of the view width, for example 160 for 240, and one progress unit is
     * one pixel of fill. The return value lets callers size their steps.
     */
    static int beginProgress(boolean withSound) {
        progress = 0;
        progressMax = (viewWidth << 1) / 3;
        progressWithSound = withSound;
        return progressMax;
    }

    /**
     * If the bar has advanced, it is filled to the end and left visible for 100 ms. Setting -1
     * then hides it.
     */
    static void endProgress() {
        if (progress > 0) {
            addProgress(progressMax - progress);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
            }
        }
        progress = -1;
    }

    /**
     * Intersects the given rectangle with the current clip. An empty result collapses everything
     * to zero, so nested clips stay empty. For example, a clip of 0,0,240,320 cut by
     * 200,300,100,50 gives 200,300 at 40x20.
     */
    static void clipRect(Graphics graphics, int x, int y, int w, int h) {
        int right = x + w;
        int bottom = y + h;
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
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Replaces the clip outright with no intersection. The right and bottom edges are kept for
     * later clipRect calls.
     */
    static void setClipRect(Graphics graphics, int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        clipRight = clipX + clipWidth;
        clipBottom = clipY + clipHeight;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Must be paired with popClip, which restores the rectangle saved here.
     */
    static void pushClipRect(Graphics graphics, int x, int y, int w, int h) {
        saveClip();
        clipRect(graphics, x, y, w, h);
    }

    /**
     * Grows the stack by one rectangle when full. The initial 20 ints hold five nesting levels.
     */
    private static void saveClip() {
        if (clipDepth == clipStack.length) {
            int grown[] = new int[clipStack.length + 4];
            System.arraycopy(clipStack, 0, grown, 0, clipStack.length);
            clipStack = grown;
            Trace.log(new StringBuffer().append("pushClip() stack reallocated, new size: ").append(clipStack.length).toString());
        }
        clipStack[clipDepth++] = clipX;
        clipStack[clipDepth++] = clipY;
        clipStack[clipDepth++] = clipWidth;
        clipStack[clipDepth++] = clipHeight;
    }

    /**
     * A null graphics drops the top entry without restoring the clip. Otherwise the saved x, y,
     * width and height are re-applied through setClipRect.
     */
    static void popClip(Graphics graphics, boolean flag) {
        if (graphics != null) {
            int h = clipStack[clipDepth - 1];
            int w = clipStack[clipDepth - 2];
            int y = clipStack[clipDepth - 3];
            setClipRect(graphics, clipStack[clipDepth - 4], y, w, h);
        }
        clipDepth -= 4;
    }

    /**
     * Only records the release in keysReleased. The held bit is cleared by the next updateKeys, so
     * a press and release between two frames is still seen for one frame. Codes -6 and -7 map
     * directly, digits next, and then Canvas game actions UP, DOWN, RIGHT, LEFT and FIRE.
     */
    protected final synchronized void keyReleased(int keyCode) {
        int flag = 0;
        if (keyCode == -6) {
            flag = 0x200;
        } else if (keyCode == -7) {
            flag = 0x400;
        }
        if (flag != 0) {
            keysReleased |= flag;
        } else
            switch (keyCode) {
                case 49: // '1'
                    flag = 0x200000;
                    break;

                case 50: // '2'
                    flag = 0x400000;
                    break;

                case 51: // '3'
                    flag = 0x800000;
                    break;

                case 52: // '4'
                    flag = 0x1000000;
                    break;

                case 53: // '5'
                    flag = 0x2000000;
                    break;

                case 54: // '6'
                    flag = 0x4000000;
                    break;

                case 55: // '7'
                    flag = 0x8000000;
                    break;

                case 56: // '8'
                    flag = 0x10000000;
                    break;

                case 57: // '9'
                    flag = 0x20000000;
                    break;

                case 48: // '0'
                    flag = 0x100000;
                    break;

                default:
                    break;

            }
        if (flag == 0)
            switch (((Canvas) (this)).getGameAction(keyCode)) {
                case 1: // '\001'
                    flag = 2;
                    break;

                case 6: // '\006'
                    flag = 64;
                    break;

                case 5: // '\005'
                    flag = 32;
                    break;

                case 2: // '\002'
                    flag = 4;
                    break;

                case 8: // '\b'
                    flag = 0x100;
                    break;

                case 3: // '\003'
                case 4: // '\004'
                case 7: // '\007'
                default:
                    break;

            }
        if (flag != 0) {
            keysReleased |= flag;
        }
        keysReleased |= flag;
    }

    /**
     * Only taps in the bottom eighth of the canvas act. The left half acts as key code -6 and the
     * right half as -7. For example, a 320-pixel-high canvas needs y > 280.
     */
    public final void pointerPressed(int x, int y) {
        if (y > ((Canvas) this).getHeight() * 7 >> 3) {
            if (x < ((Canvas) this).getWidth() >> 1) {
                keyPressed(-6);
            } else {
                keyPressed(-7);
            }
        }
    }

    public final void pointerReleased(int x, int y) {
        if (y > ((Canvas) this).getHeight() * 7 >> 3) {
            if (x < ((Canvas) this).getWidth() >> 1) {
                keyReleased(-6);
            } else {
                keyReleased(-7);
            }
        }
    }

    /**
     * Mapped keys mark themselves held and pressed, cancel any pending release of the same bit,
     * and arm auto-repeat 10 frames ahead. Codes -6 and -7, digits and game actions return early.
     * Only other keys reach text capture and keyToFlag.
     */
    protected final synchronized void keyPressed(int keyCode) {
        int flag = 0;
        if (keyCode == -6) {
            flag = 0x200;
        } else if (keyCode == -7) {
            flag = 0x400;
        }
        if (flag != 0) {
            keysHeld |= flag;
            keysReleased &= ~flag;
            keysPressedNow |= flag;
            repeatTimer = (long) frameCount + 10L;
            lastKeyCode = keyCode;
            return;
        }
        switch (keyCode) {
            case '0':
                flag = 0x100000;
                break;

            case '1':
                flag = 0x200000;
                break;

            case '2':
                flag = 0x400000;
                break;

            case '3':
                flag = 0x800000;
                break;

            case '4':
                flag = 0x1000000;
                break;

            case '5':
                flag = 0x2000000;
                break;

            case '6':
                flag = 0x4000000;
                break;

            case '7':
                flag = 0x8000000;
                break;

            case '8':
                flag = 0x10000000;
                break;

            case '9':
                flag = 0x20000000;
                break;

        }
        if (flag == 0)
            switch (((Canvas) (this)).getGameAction(keyCode)) {
                case 1: // '\001'
                    flag = 2;
                    break;

                case 6: // '\006'
                    flag = 64;
                    break;

                case 5: // '\005'
                    flag = 32;
                    break;

                case 2: // '\002'
                    flag = 4;
                    break;

                case 8: // '\b'
                    flag = 0x100;
                    break;

                case 3: // '\003'
                case 4: // '\004'
                case 7: // '\007'
                default:
                    break;

            }
        if (flag != 0 && textMode != 1 && textBuffer == null) {
            keysHeld |= flag;
            keysReleased &= ~flag;
            keysPressedNow |= flag;
            repeatTimer = (long) frameCount + 10L;
            lastKeyCode = keyCode;
            return;
        }
        // One-shot capture from startTextEntry. The raw code goes to textKey, and the key sets no
        // flags.
        if (textMode == 1) {
            textKey = keyCode;
            textMode = 0;
        } else {
            // The buffer gets positive codes, digits included. '#' (35) closes entry into
            // textResult and turns the overlay off.
            // Extra characters past 12 are dropped.
            if (textBuffer != null && keyCode > 0) {
                if (keyCode == 35) {
                    debugMode = false;
                    textResult = new String(textBuffer, 0, textLength);
                    textBuffer = null;
                } else if (textLength < textBuffer.length) {
                    textBuffer[textLength] = (char) keyCode;
                    textLength++;
                }
            }
            int keyFlag;
            keysHeld |= keyFlag = keyToFlag(keyCode);
            keysReleased &= ~keyFlag;
            keysPressedNow |= keyFlag;
            repeatTimer = (long) frameCount + 10L;
        }
        lastKeyCode = keyCode;
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Maps raw key codes to the same bits as the game-action mapping. It also gives '*' 0x20000,
     * '#' 0x10000, -8 0x80000 and -11 0x40000. Unknown codes give 0.
     */
    static int keyToFlag(int keyCode) {
        int flag = 0;
        if (keyCode == -1) {
            flag = 2;
        } else if (keyCode == -2) {
            flag = 0x40;
        } else if (keyCode == -3) {
            flag = 4;
        } else if (keyCode == -4) {
            flag = 0x20;
        } else if (keyCode == -5) {
            flag = 0x100;
        } else if (keyCode == -6) {
            flag = 0x200;
        } else if (keyCode == -7) {
            flag = 0x400;
        } else if (keyCode == 49) {
            flag = 0x200000;
        } else if (keyCode == 50) {
            flag = 0x400000;
        } else if (keyCode == 51) {
            flag = 0x800000;
        } else if (keyCode == 52) {
            flag = 0x1000000;
        } else if (keyCode == 53) {
            flag = 0x2000000;
        } else if (keyCode == 54) {
            flag = 0x4000000;
        } else if (keyCode == 55) {
            flag = 0x8000000;
        } else if (keyCode == 56) {
            flag = 0x10000000;
        } else if (keyCode == 57) {
            flag = 0x20000000;
        } else if (keyCode == 48) {
            flag = 0x100000;
        } else if (keyCode == 42) {
            flag = 0x20000;
        } else if (keyCode == 35) {
            flag = 0x10000;
        } else if (keyCode == -8) {
            flag = 0x80000;
        } else if (keyCode == -11) {
            flag = 0x40000;
        }
        return flag;
    }

    /**
     * Opens a 12-char buffer only if none is open. The overlay is turned on when debugEnabled,
     * which also zeroes getKeysHeld and getTriggeredKeys while typing.
     */
    static void enableTextInput() {
        if (textBuffer == null) {
            debugMode = debugEnabled;
            textLength = 0;
            textResult = null;
            textBuffer = new char[12];
        }
    }

    /**
     * Arms keyPressed to store the next unmapped key in textKey.
     */
    static void startTextEntry() {
        textKey = 0;
        textMode = 1;
    }

    /**
     * Returns the snapshot from the last updateKeys, or 0 while the debug overlay is up.
     */
    static int getKeysHeld() {
        if (debugMode)
            return 0;
        else
            return prevHeld;
    }

    static int getTriggeredKeys() {
        if (debugMode)
            return 0;
        else
            return prevPressed;
    }

    /**
     * Clears every key mask and turns auto-repeat off.
     */
    private static void resetKeys() {
        prevPressed = keysPressedNow = keysReleased = keysHeld = 0;
        repeatTimer = prevHeld = 0;
    }

    /**
     * Drops this frame's and any pending presses. Held keys stay held.
     */
    static void clearTriggers() {
        prevPressed = keysPressedNow = 0;
        repeatTimer = 0;
    }

    /**
     * Synchronized with the key callbacks so a press cannot land between the copies. When the same
     * non-zero held set persists past repeatTimer, it is pressed again and repeat is re-armed 10
     * frames later.
     */
    private static void updateKeys() {
        synchronized (instance) {
            if (repeatEnabled && keysHeld != 0 && keysHeld == prevHeld && repeatTimer != 0L && (long) frameCount > repeatTimer) {
                keysPressedNow = keysHeld;
                repeatTimer = (long) frameCount + 10L;
            }
            prevHeld = keysHeld;
            prevPressed = keysPressedNow;
            // Releases are applied after the snapshot, so a released key still shows in prevHeld for
            // this frame.
            keysHeld &= ~keysReleased;
            keysPressedNow = keysReleased = 0;
            // If more than a second passed since the last update with keys still down, all key state
            // is dropped so a lost release cannot leave a key stuck.
            if (keysHeld != 0 && now - lastTick > 1000L) {
                resetKeys();
            }
            lastTick = now;
        }
    }

    /**
     * Screen x of the scene's origin. For example, view x 0 with a viewport scrolled to pixel 80
     * gives -80.
     */
    static int getSpriteOffsetX() {
        return 0 - viewportLeftPx + x;
    }

    static int getSpriteOffsetY() {
        return 0 - viewportTopPx + y;
    }

    /**
     * Offsets the box by x,y and passes its corners with the current clip rectangle to
     * GraphicsUtil.rectsIntersect.
     */
    static boolean hitTest(int x, int y, short[] box) {
        int x0 = x + box[0];
        int y0 = y + box[1];
        return GraphicsUtil.rectsIntersect(x0, y0, x0 + box[2], y0 + box[3], clipX, clipY, clipRight, clipBottom);
    }

    /**
     * Requests a repaint, sleeps at least 5 ms, and then yields until paint clears repainting.
     * paint clears it on every path, including early return and caught exceptions.
     */
    private static void repaintAndWait(long delay) {
        repainting = true;
        ((Canvas) instance).repaint();
        long sleepTime = delay > 5L ? delay : 5L;
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException ignored) {
        }
        do {
            if (repainting) {
                Thread.yield();
            }
        } while (repainting);
    }

    public final void paint(Graphics graphics) {
        try {
            // Nothing can be drawn before setScreenMode has sized the view. The flag is still
            // cleared so the waiting loop resumes.
            if (viewWidth == 0 || viewHeight == 0 || graphics == null) {
                repainting = false;
                return;
            }
            if (((Canvas) instance).getWidth() != cachedWidth || ((Canvas) instance).getHeight() != cachedHeight) {
                setScreenMode(orientation);
            }
            if (active) {
                boolean wasInFocus = inFocus;
                // Focus holds only while the view is wider than tall. justActivated is true for
                // the one paint where it turns on, and runScene reacts to that.
                inFocus = viewHeight < viewWidth;
                justActivated = !wasInFocus && inFocus;
            } else {
                inFocus = false;
            }
            LocalizedText.setMenuKey(-1);
            // shakeX drifts down by 2 each paint until forwardEvent resets it. shakeY alternates
            // between 0 and -1 every four paints.
            shakeX -= 2;
            shakeY = -(shakeFrame++ >> 2 & 1);
            int padY = (screenHeight - viewHeight) / 2;
            int padX = (screenWidth - viewWidth) / 2;
            // On a full repaint, a view smaller than the screen gets a black fill around it before
            // the banner is drawn inside the view clip.
            if (needsFullRepaint) {
                if (padY > 0 || padX > 0) {
                    graphics.setColor(0);
                    setClipRect(graphics, 0, 0, screenWidth, screenHeight);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                setClipRect(graphics, x, y, viewWidth, viewHeight);
                Input.drawBanner(graphics, y, viewHeight);
                needsFullRepaint = fullRepaintAfter;
            } else {
                setClipRect(graphics, x, y, viewWidth, viewHeight);
            }
            if (clearColor != -1) {
                graphics.setColor(clearColor);
                graphics.fillRect(x, y, viewWidth, viewHeight);
                clearColor = -1;
            }
            // Focus screen: locale text 81 centred, with the progress bar halfway between the
            // centre and the bottom when one is running.
            if (inFocus) {
                Input.drawBanner(graphics, y, viewHeight);
                if (LocalizedText.currentLocale >= 0)
                    LocalizedText.draw(graphics, 81, centerX, centerY, true, viewWidth);
                if (progress >= 0) {
                    drawProgress(graphics, centerY + bottomBound >> 1, progress);
                }
            } else if (needsExitRepaint) {
                Input.drawBanner(graphics, y, viewHeight);
                LocalizedText.draw(graphics, 0, centerX, centerY, true, viewWidth);
                if (progress >= 0) {
                    drawProgress(graphics, centerY + bottomBound >> 1, progress);
                } else {
                    drawSlots(graphics);
                }
            } else if (pendingAnim < 0 && progress < 0) {
                // Draws the scene only on paints requested by repaintAndWait, not on system
                // repaints, and not while the scene is in state 3.
                if (repainting && activeScene != null && !activeScene.isInState(3)) {
                    if (activeScene.hasFlag(32)) {
                        Input.drawBanner(graphics, y, viewHeight);
                    }
                    int baseX = x;
                    int baseY = y;
                    int clipX0 = baseX;
                    if (!(activeScene == null || !repainting)) {
                        // Clips scene drawing to the viewport's pixel size at the view origin.
                        pushClipRect(graphics, clipX0, baseY, viewportRightPx - viewportLeftPx, viewportBottomPx - viewportTopPx);
                        // Shake shifts the static view origin by a random amount up to plus or
                        // minus shakeTimer, so it shrinks as the timer counts down. The origin is
                        // restored right after the scene paints.
                        if (shakeTimer > 0) {
                            int savedX = x;
                            int savedY = y;
                            int dx = GraphicsUtil.randomRange(-shakeTimer, shakeTimer);
                            int dy = GraphicsUtil.randomRange(-shakeTimer, shakeTimer);
                            x += dx;
                            y += dy;
                            activeScene.paintScreen(graphics);
                            x = savedX;
                            y = savedY;
                        } else {
                            activeScene.paintScreen(graphics);
                        }
                        popClip(graphics, true);
                    }
                    // The overlay and slots are drawn after the viewport clip is popped, so they
                    // can cover the whole view.
                    activeScene.paintOverlay(graphics);
                    drawSlots(graphics);
                }
            } else if (barX >= 0) {
                int fillW = Input.anchorFor(false);
                saveClip();
                Input.drawSelectionBox(graphics, fillW - barX, barX << 1, true);
                int textX = fillW - (progressSpan - 3);
                if (hasExtra) {
                    LocalizedText.draw(graphics, 1, centerX, textX, true, viewWidth);
                    textX += 3 + LocalizedText.getHeight(1);
                }
                drawProgress(graphics, textX, progress);
                popClip(graphics, true);
            } else {
                // Plain bar, 8 pixels high, centred on centerY.
                drawProgress(graphics, centerY - 4, progress);
            }
            // Debug overlay: a black band six text lines high centred vertically, showing build
            // strings, the last key code and its name, memory after a gc, and any typed text.
            if (debugMode) {
                int lineH;
                int textY = (lineH = graphics.getFont().getHeight()) * 6;
                int top = centerY - (textY >> 1);
                graphics.setColor(0);
                graphics.fillRect(x, top, viewWidth, textY);
                graphics.setColor(0xffffff);
                graphics.drawString("nok_S40_320_en_fr_de_es_it", 0, top, 20);
                int line2 = top + lineH;
                graphics.drawString("Rev: ?", 0, line2, 20);
                int line3 = line2 + lineH;
                String keyText = new StringBuffer("Key: ").append(lastKeyCode).toString();
                // getKeyName can throw for codes it does not know. The name is then left off.
                try {
                    keyText = new StringBuffer(keyText).append(" \"")
                            .append(((Canvas) (this)).getKeyName(lastKeyCode)).append("\"")
                            .toString();
                } catch (Exception ignored) {
                }
                graphics.drawString(keyText, 0, line3, 20);
                int line4 = line3 + lineH;
                System.gc();
                long freeMemory = Runtime.getRuntime().freeMemory();
                long usedMemory = Runtime.getRuntime().totalMemory() - freeMemory;
                graphics.drawString(new StringBuffer("Used: ").append(usedMemory).toString(),
                        0, line4, 20);
                int line5 = line4 + lineH;
                graphics.drawString(new StringBuffer("Free: ").append(freeMemory).toString(),
                        0, line5, 20);
                if (textBuffer != null && textLength > 0)
                    graphics.drawChars(textBuffer, 0, textLength, 0, line5 + lineH, 20);
            }
        } catch (Exception e) {
            Throwable e2 = e;
            e.printStackTrace();
            showError(e2.toString());
        }
        repainting = false;
    }

    /**
     * Draws an 8-pixel frame progressMax + 2 wide, a value-wide fill and a black remainder, with a
     * 1-pixel gap showing the frame colour. For example, progressMax 160 and value 40 give a frame
     * 162 wide at centerX - 81, fill at +1 and black from +42, 119 wide.
     */
    private static void drawProgress(Graphics graphics, int y, int value) {
        int w = progressMax + 2;
        int x = centerX - (w >> 1);
        graphics.setColor(0x3f3f3f);
        graphics.fillRect(x, y, w, 8);
        x++;
        y++;
        w -= 2;
        graphics.setColor(0x555555);
        graphics.fillRect(x, y, value, 6);
        x += value + 1;
        w -= value + 1;
        graphics.setColor(0);
        graphics.fillRect(x, y, w, 6);
    }

    /**
     * Does nothing if the state is unchanged. When true, the tiled strip rises to one sprite
     * height above the bottom, and when false it drops to the bottom. With immediate true it
     * animates over 8 frames from its current y, otherwise it jumps there.
     */
    static void setFade(boolean target, boolean immediate) {
        if (soundOn != target) {
            soundOn = target;
            int targetY = target ? bottomBound - Input.getSpriteHeight() : bottomBound;
            if (immediate) {
                fadeFrom = fadeCurrent;
                fadeTarget = targetY;
                fadeAmount = 256;
            } else {
                fadeCurrent = targetY;
                fadeAmount = 0;
            }
        }
    }

    /**
     * Modes 0 and 1 anchor at the bottom, left or right. Mode 2 and others anchor at the top, with
     * 2 on the left. h is the item's width and w its height, as setSlot passes them. anchorY0 is
     * the shown y and anchorY1 the hidden y. For example, a 240x320 view with mode 1 and a 40x20
     * item gives anchorX 200, shown 300 and hidden 320.
     */
    private static void computeAnchor(int mode, int h, int w) {
        int m;
        if (mode == 0) {
            m = 0;
        } else if (mode == 1) {
            m = 1;
        } else if (mode == 2) {
            m = 3;
        } else {
            m = 2;
        }
        if (m < 2) {
            anchorX = m == 1 ? rightBound - h : x;
            anchorY0 = bottomBound - w;
            anchorY1 = bottomBound;
        } else {
            anchorX = m == 2 ? rightBound - h : x;
            anchorY0 = y;
            anchorY1 = y - w;
        }
    }

    static void updateHeader() {
        // Reads the same frameBounds entry that setSlot passes as the height of sprite slots.
        // Needs loadResources first.
        headerValue = resources.frameBounds[3];
    }

    /**
     * Sets each slot to -1 before re-setting its old id, so setSlot sees a change and recomputes
     * anchors for the new size. A slot that was already -1 does no work and does not touch
     * resources.
     */
    private static void resetSlots() {
        for (int idx = 0; idx < 2; idx++) {
            int old = slotIndex[idx];
            slotIndex[idx] = -1;
            slotCurY[idx] = 0;
            slotPrevY[idx] = 0;
            setSlot(idx, old);
        }
        fadeCurrent = bottomBound;
    }

    /**
     * Does nothing if the id is unchanged. The outgoing id and x are kept for the first half of
     * the slide. If the slot was empty, the item starts hidden and only slides in (256). Otherwise
     * the old item first slides out from its current y (512).
     */
    static void setSlot(int slot, int id) {
        if (slotIndex[slot] != id) {
            slotPrevIndex[slot] = slotIndex[slot];
            slotPrevY2[slot] = slotPrevY[slot];
            slotIndex[slot] = id;
            // Slot 0 anchors bottom-left and slot 1 bottom-right.
            int side = slot == 0 ? 0 : 1;
            if (slotIndex[slot] >= 0) {
                computeAnchor(side, LocalizedText.width(slotIndex[slot]),
                        LocalizedText.getHeight(slotIndex[slot]));
            } else {
                computeAnchor(side, resources.frameBounds[2], resources.frameBounds[3]);
            }
            slotPrevY[slot] = anchorX;
            slotStartY[slot] = anchorY0;
            slotTargetY[slot] = anchorY1;
            if (slotPrevIndex[slot] == -1) {
                slotCurY[slot] = anchorY1;
                slotFadeFrom[slot] = anchorY1;
                slotFade[slot] = 256;
            } else {
                slotFadeFrom[slot] = slotCurY[slot];
                slotFade[slot] = 512;
            }
        }
    }

    /**
     * Empties both slots with no animation and forgets the outgoing items.
     */
    private static void clearSlots() {
        for (int i = 0; i < slotIndex.length; i++) {
            slotIndex[i] = -1;
            slotPrevIndex[i] = -1;
        }
    }

    /**
     * Tiles from the fade line down when it is above the clip bottom. Each slot then draws its
     * outgoing item during the first half of a change, and its current item otherwise.
     */
    private static void drawSlots(Graphics g) {
        if (fadeCurrent < clipBottom) {
            Input.fillTiles(g, fadeCurrent);
        }
        for (int idx = 0; idx < slotIndex.length; idx++) {
            int id;
            int y;
            if (slotFade[idx] > 256) {
                id = slotPrevIndex[idx];
                y = slotPrevY2[idx];
            } else {
                id = slotIndex[idx];
                y = slotPrevY[idx];
            }
            if (id >= 0) {
                LocalizedText.draw(g, id, y, slotCurY[idx], false, viewWidth >> 1);
            } else {
                int frame;
                // Negative ids map to sprite frame id + 24, drawn as frame + 1. For example, -23
                // gives frame 1, painted as 2. Out-of-range ids draw nothing.
                if ((frame = id - -24) >= 0 && frame < resources.frameCount) {
                    resources.paintFrame(g, y, slotCurY[idx], frame + 1, (byte) 0);
                }
            }
        }
    }

    /**
     * The alert stays until dismissed (timeout -2 is Alert.FOREVER). The calling thread then
     * sleeps 10 seconds.
     */
    static void showError(String message) {
        Alert alert;
        (alert = new Alert(null, message, null, AlertType.ERROR)).setTimeout(-2);
        Display.getDisplay(midlet).setCurrent(alert);
        try {
            Thread.sleep(10000L);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Passes the event to the running scene, if any, and resets the horizontal shake drift.
     */
    static void forwardEvent(int event, int value, int extra) {
        if (activeScene != null)
            activeScene.dispatch(event, value, extra);
        shakeX = 0;
    }

    static void collectGarbage() {
        System.gc();
    }

    static {
        int[] keyConsts;
        String[] keyNames;
        keyConsts = (new int[]{
                0, 1,
                0, 6,
                0, 2,
                0, 5,
                0, 8,
                0, 9,
                0, 10,
                0, 11,
                0, 12
        });
        keyNames = (new String[]{
                " UP",
                " DOWN",
                " LEFT",
                " RIGHT",
                " FIRE",
                " GAME_A",
                " GAME_B",
                " GAME_C",
                " GAME_D"
        });
        // All-zero box in the layout hitTest expects.
        hitBoxOffsets = (new short[]{
                0,
                0,
                0,
                0
        });
        int[] indices = {
                0,
                5,
                3,
                6
        };
        instance = null;
        resources = null;
        secondaryResources = null;
        // Both slots start empty with no animation running. The -1 previous ids mean the first
        // item shown slides in without an outgoing phase.
        slotPrevIndex = (new int[]{
                -1,
                -1
        });
        slotFade = (new int[]{
                0,
                0
        });
        slotFadeFrom = (new int[]{
                0,
                0
        });
        slotTargetY = (new int[]{
                0,
                0
        });
        slotStartY = (new int[]{
                0,
                0
        });
        slotCurY = (new int[]{
                0,
                0
        });
        slotPrevY = (new int[]{
                0,
                0
        });
        slotPrevY2 = (new int[]{
                0,
                0
        });
        soundOn = false;
        fadeAmount = 0;
        fadeFrom = 0;
        fadeCurrent = 0;
        fadeTarget = 0;
        // Starting at -1 makes the first setSlot with any other id count as a change.
        slotIndex = (new int[]{
                -1,
                -1
        });
        String[] linkNames = (new String[] {
                "GMG-Link-Address",
                "DEMO-Link-Address"
        });
        String[] textNames = (new String[] {
                "GMG-Text-Display",
                "DEMO-Text-Display"
        });
    }
}
