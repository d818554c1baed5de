/*
 * Runs the game's modal menus: a ListMenu holds Element rows and lays them out either as a
 * vertical list, a popup panel or a horizontal bar under a title sprite, and the static run*
 * helpers build, run and close such menus. A caller fills a menu with setItems or openDialog,
 * picks a row with selectIndex, then calls runMenu, which blocks in GameScreen.runSceneFor until
 * setResult raises flag 1. Then closeMenu slides or collapses the menu and waits for that to
 * finish. While a menu runs, updateChildren moves its open/close and scroll animations and turns
 * key edges into selection moves or result codes, and renderChildren draws it over its parent
 * widget. The static sprites loaded by loadResources must exist before a menu with a title is laid
 * out or drawn. lastSelection and setupDefaults keep the last choices between calls.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A menu widget that lays its items out either as a vertical scrolling list or as a horizontal bar
 * under a title sprite. The static run* methods build a menu, run it modally through
 * GameScreen.runSceneFor, and read back the result code.
 */
final class ListMenu extends Widget {
    static boolean soundOn = true;
    /**
     * mode is the stop index last applied: 2 is the open stop and 3 the closed one. lastFrame
     * holds the GameScreen.screenChanges value seen at the last layout.
     */
    int mode = 2, lastFrame = 0;
    /**
     * minSize and preferredSize bound a popup's height and fixedY replaces its centre. 0 means
     * unset for each, and layoutItems then falls back to the defaults it computes.
     */
    int minSize = 0, preferredSize = 0, fixedY = 0;
    /**
     * popupHeight is the visible height of the list, which a popup animates between 0 and its full
     * height. titleOffset is the title bar's vertical shift, which goes from minus the sprite
     * height when closed to 0 when open.
     */
    int centerY, popupHeight, titleOffset;
    /**
     * stops[0] is the current animation target, stops[1] the value the animation starts from,
     * stops[2] the open value and stops[3] the closed value. layoutItems fills stops 0, 2 and 3,
     * and animateToStop fills stops 1 and 0.
     */
    int[] stops = new int[4];
    /**
     * scrollPos is the current scroll shift and is 0 or negative: -50 means the content is drawn
     * 50 px higher. Wrapped horizontal bars are the exception and may go past those bounds.
     */
    int scrollPos;
    /**
     * scrollState[0] is the scroll target and scrollState[1] the scroll value when the current
     * scroll animation began. updateChildren blends from the second to the first.
     */
    int[] scrollState = new int[2];
    /**
     * repeatCount counts updates since layout while text reveal is on (flag 1<<26) and is -1
     * otherwise. renderChildren allows 2 text units per counted frame, so after 10 frames it
     * passes a limit of 20.
     */
    int repeatCount;
    static int backgroundColor = 15262410;
    /**
     * Both counters run from 256 down to 0 in steps of 64, so an animation lasts four
     * updateChildren calls.
     */
    private int animStep = 0, scrollAnim = 0;
    private int itemSpacing = 0;
    private int contentWidth = 0, contentHeight = 0, maxScroll = 0;
    /**
     * selectedIndex is -1 when no row is focused. scrollStep is half the visible height and is the
     * distance scrollPage moves. It is 0 for horizontal bars.
     */
    private int selectedIndex, scrollStep = 0;
    Element[] items = null;
    /**
     * topKey is the title text id. leftKey and rightKey are the result codes sent by the two soft
     * keys. -1 means none for each.
     */
    private int topKey = -1, leftKey = -1, rightKey = -1;
    private Element pendingItem = null;
    private int result = -1;
    /**
     * The parent is drawn behind this menu and updated first each frame. During runScene it gets
     * flag 64, so it ignores keys.
     */
    Widget parent = null;
    static SpriteSheet[] sprites = null;
    /**
     * runGameMenu passes these ids to openDialog to build the horizontal main bar.
     */
    static final int[] mainKeys = {41, 42, 68, 22, 3, 38, -1, -1, 2};
    private static final int[] difficultyKeys = {65, 66, 67};
    private static final int[] practiceKeys = {43, 61};
    private static final int[] lengthOptions = {46, 47, 48};
    /**
     * Parallel to lengthOptions: the chosen option index selects the race length here, so index 1
     * gives 22.
     */
    private static final int[] lengthValues = {12, 22, 37};
    private static final int[] setupKeys = {44, 45, 49, 56, 59};
    /**
     * Row i of the practice setup offers the options in setupValues[i], with setupKeys[i] as its
     * label and setupDefaults[i] preselected.
     */
    private static final int[][] setupValues = {RaceGame.worldNameTexts, lengthOptions, RaceGame.styleKeys, RaceGame.weightSetKeys, Game.difficultyTexts};
    /**
     * This array is not final: runPracticeSetup writes the values picked when a race starts back
     * into it, so the next setup opens with them.
     */
    private static int[] setupDefaults = {0, 1, 0, 1, 1};
    private static final int[] miniGameKeys = Game.miniGameTexts;
    private static final int[] loadKeys = {63, 62};
    private static final int[] helpKeys = {23, 24};
    static final int[] yesNoKeys = {20, 21};
    static final int[] noYesKeys = {21, 20};
    static final int[] keysC = {77, 14};
    /**
     * activeTitle is set by showTitle and cleared by closeTitle. runGameMenu uses it as the main
     * menu's parent and as its intro scene.
     */
    private static Widget activeTitle = null;
    /**
     * Keeps the main bar's cursor between passes of runGameMenu's loop, and between calls to it.
     */
    private static int lastSelection = 0;

    ListMenu() {}

    static boolean isLoaded() {
        return sprites != null;
    }

    static void loadResources(int budget) {
        // Passes a third of the caller's progress budget on to ResourceLoader.open for the menu
        // archive.
        ResourceLoader file = ResourceLoader.open("/menu", null, false, budget / 3);
        sprites = new SpriteSheet[3];
        // Fills the three sheets: the rest of the class uses sheet 0 as the title and bar
        // background, sheet 1 in drawSprite and sheet 2 as the footer.
        file.loadSheets(1, 0, sprites);
        Sound.loadSound(0, file, 50);
    }

    /**
     * Replaces the rows and the soft keys and fully recomputes the layout. The focus is cleared to
     * -1, so callers follow this with selectIndex.
     */
    void setItems(Element[] newItems, int top, int left, int right, int flags, int spacing) {
        // The flags are cleared first, so flags from an earlier setItems or from closeMenu (1<<22)
        // do not carry over.
        clearFlags();
        setFlag(flags, true);
        items = newItems != null ? newItems : new Element[0];
        this.topKey = top;
        this.leftKey = left;
        this.rightKey = right;
        itemSpacing = spacing;
        selectedIndex = -1;
        // Menus with flag 1<<17 start at the closed stop 3, so runMenu can animate them in. Others
        // start open.
        mode = hasFlags(1 << 17) ? 3 : 2;
        layoutItems();
    }

    static int getWrapWidth() {
        // Leaves a 10 px margin on each side: a 240 px view wraps text at 220.
        return GameScreen.viewWidth - 20;
    }

    /**
     * Vertical room for items: the view height less GameScreen.bottomBarHeight, less the title sprite
     * height when a title is shown. For example, 320 - 40 - 30 = 250.
     */
    static int getAvailableHeight(boolean withTitle) {
        int size = GameScreen.viewHeight - GameScreen.bottomBarHeight;
        if (withTitle) {
            size -= sprites[0].defaultRect[3];
        }

        return size;
    }

    /**
     * Vertical centre of the room below the title. For example, viewTop 0 and room 250 give 125,
     * plus a 30 px title = 155. layoutItems stores it in centerY.
     */
    static int getCenterY(boolean withTitle) {
        int center = GameScreen.viewTop + (getAvailableHeight(withTitle) >> 1);
        if (withTitle) {
            center += sprites[0].defaultRect[3];
        }

        return center;
    }

    /**
     * Recomputes sizes, scroll limits and stops. lastFrame records GameScreen.screenChanges so that
     * runMenu and updateChildren redo this after a screen change.
     */
    void layoutItems() {
        // Storing the change counter lets runMenu and updateChildren detect a later screen change
        // and call this again.
        lastFrame = GameScreen.screenChanges;
        GameScreen.layoutMenuButtons();
        boolean popup = hasFlags(1 << 14);
        boolean horizontal = hasFlags(1 << 15);
        // A horizontal bar always has a title strip. A vertical list has one only when a title id
        // is set and it is not a popup.
        boolean hasTitle = horizontal || topKey != -1 && !popup;
        setFlag(1 << 12, hasTitle);
        int available = getAvailableHeight(hasTitle);
        centerY = getCenterY(hasTitle);
        int extent;
        if (popup) {
            if (fixedY != 0) {
                centerY = fixedY;
            }

            if (preferredSize != 0) {
                extent = preferredSize;
            } else {
                // Without a preferred size, a popup starts at half the view height. The vertical
                // branch below may then shrink it to its content.
                extent = GameScreen.viewHeight / 2;
            }
        } else {
            extent = available;
        }

        if (horizontal) {
            for (int index = 0; index < items.length; ++index) {
                if (items[index] != null) {
                    items[index].layout(GameScreen.viewWidth);
                }
            }

            // In a bar the item widths add up along the strip and the tallest item sets the
            // height. For example, widths totalling 400 on a 240 px view give maxScroll 160.
            contentWidth = getTotalLength(true);
            contentHeight = getMaxLength(true);
            maxScroll = contentWidth - GameScreen.viewWidth;
            if (maxScroll <= 0) {
                maxScroll = 0;
            }

            scrollStep = 0;
        } else {
            int wrapWidth = getWrapWidth();
            if (popup) {
                // 6 px narrower to match drawPanel, which insets the popup panel by 3 px on each
                // side.
                wrapWidth -= 6;
            }

            if (topKey >= 0 && hasTitle) {
                TextObject.layoutEntry(topKey, 0, 0);
            }

            for (int index = 0; index < items.length; ++index) {
                if (items[index] != null) {
                    items[index].layout(wrapWidth);
                }
            }

            // The extra 12 px is 6 px of padding above and below the rows, which renderChildren
            // adds back when it places the first row at contentTop + 6.
            contentHeight = getMaxLength(false) + 12;
            contentWidth = getTotalLength(false) + 12;
            // Flag 1<<19 sizes a popup to its content, capped at the available height, and also
            // turns scrolling off below.
            boolean fitContent = hasFlags(1 << 19);
            if (popup) {
                if (fitContent && preferredSize == 0) {
                    extent = contentHeight;
                    if (extent > available) {
                        extent = available;
                    }
                }

                // A popup is never taller than its content, but minSize wins over that. For
                // example, content 100 in an extent of 160 gives 100, and minSize 120 then raises
                // it to 120.
                if (contentHeight < extent) {
                    extent = contentHeight;
                }

                if (minSize > extent) {
                    extent = minSize;
                }
            }

            // For example, content 300 in 250 px of room gives maxScroll 50, so scrollPos ranges
            // over -50 to 0.
            maxScroll = contentHeight - extent;
            if (maxScroll <= 0 || fitContent) {
                maxScroll = 0;
            }

            scrollStep = extent / 2;
        }

        scrollPos = 0;
        if (popup) {
            // A popup opens to its full extent and closes to height 0. drawMenu centres its panel
            // on centerY, so the panel grows and shrinks about that line.
            stops[0] = stops[2] = extent;
            stops[3] = 0;
        } else {
            popupHeight = extent;
        }

        if (hasTitle) {
            stops[0] = stops[2] = 0;
            // The closed position moves the title bar up by its own height, so it sits just above
            // the view.
            stops[3] = -sprites[0].defaultRect[3];
        } else {
            titleOffset = 0;
        }

        scrollState[0] = scrollPos;
        animStep = 0;
        scrollAnim = 0;
        // Flag 1<<26 turns on text reveal from frame 0. Otherwise the counter is disabled at -1.
        repeatCount = hasFlags(1 << 26) ? 0 : -1;
        // Flag 1<<28 keeps the current popup height or title offset instead of snapping to the
        // stop for mode.
        if (!hasFlags(1 << 28)) {
            jumpToStop(mode);
        }

        // scrollPos was reset to 0 above, so the scroll is recomputed to bring the focused row
        // back into view. This does nothing while selectedIndex is -1.
        scrollToItem(selectedIndex, false);
        // Flag 128 marks the menu as laid out. handleEvent relayouts whenever it finds this flag
        // clear.
        setFlag(128, true);
    }

    /**
     * Applies a stop immediately. A popup (16384) moves popupHeight; a titled menu (4096) moves
     * titleOffset.
     */
    void jumpToStop(int stop) {
        if (hasFlags(16384)) {
            popupHeight = stops[stop];
        } else if (hasFlags(4096)) {
            titleOffset = stops[stop];
        }

        // Flag 1<<30 stays set until the next updateChildren finds animStep at 0. So even a jump
        // makes a closing menu wait one frame before it raises flag 1.
        animStep = 0;
        setFlag(1 << 30, true);
        mode = stop;
    }

    /**
     * Starts a four-frame eased move to the given stop. The current popupHeight or titleOffset is
     * taken as the start, so a move can begin from the middle of an earlier one.
     */
    void animateToStop(int stop) {
        if (hasFlags(16384)) {
            stops[1] = popupHeight;
        } else if (hasFlags(4096)) {
            stops[1] = titleOffset;
        }

        stops[0] = stops[stop];
        animStep = 256;
        setFlag(1 << 30, true);
        mode = stop;
    }

    /**
     * Puts the menu into the closed state (flag 1<<22). Only menus with flag 1<<18 move to stop 3.
     * With animate set, it runs the scene until that move has finished.
     */
    void closeMenu(int duration, boolean animate, boolean resetSoftKeys) {
        boolean hideSoftKeys = hasFlags(1 << 20);
        // With resetSoftKeys, passes -1 to GameScreen.startAnimation for each soft key. Under flag
        // 1<<20 a key that had no code is skipped.
        if (resetSoftKeys && (!hideSoftKeys || leftKey != -1)) {
            GameScreen.startAnimation(0, -1);
        }

        if (resetSoftKeys && (!hideSoftKeys || rightKey != -1)) {
            GameScreen.startAnimation(1, -1);
        }

        if (!hasFlags(1 << 22) && hasFlags(1 << 18)) {
            // A popup collapses at once. A title bar slides up over the next four frames.
            if (hasFlags(16384)) {
                jumpToStop(3);
            } else {
                animateToStop(3);
            }

            setFlag(1 << 22, true);
            if (animate) {
                // updateChildren raises flag 1 one frame after the move ends because the menu is
                // closed, so this returns then.
                runScene(duration, 0);
            }
        }

        // Key edges are cleared only after an animated close of a menu that produced a result.
        if (animate && result != -1) {
            GameScreen.clearKeyEdges();
        }

    }

    /**
     * Opens the menu and blocks in runScene until something raises flag 1. Returns the result
     * code, or -1 if setResult was never called.
     */
    int runMenu(int duration, boolean animate, int delay) {
        result = -1;
        // Relayouts if the screen changed since the last layout. A menu object kept between runs
        // would otherwise use old sizes.
        if (lastFrame != GameScreen.screenChanges) {
            layoutItems();
        }

        // Clears the closed state left by a previous closeMenu, so the same menu object can be
        // run again.
        setFlag(1 << 22, false);
        // Title bars that start closed slide in. Popups and other menus appear at the open stop at
        // once.
        if (hasFlags(1 << 17) && !hasFlags(16384)) {
            animateToStop(2);
        } else {
            jumpToStop(2);
        }

        // With animate false the menu is only opened, and the call returns -1 because result was
        // just reset.
        if (animate) {
            GameScreen.clearKeyEdges();
            runScene(duration, delay);
        }

        return result;
    }

    private void runScene(int duration, int delay) {
        // The parent is locked only if it was not locked already. Unlocking afterwards therefore
        // never releases a lock that an outer menu holds.
        boolean lockParent = parent != null && !parent.hasFlags(64);
        if (lockParent) {
            parent.setFlag(64, true);
        }

        boolean savedRepeat = GameScreen.keyRepeat;
        // Flag 1<<25 turns key repeat off while this menu runs. The caller's setting is restored
        // afterwards.
        GameScreen.keyRepeat = !hasFlags(1 << 25);
        GameScreen.runSceneFor(this, duration, 1, delay);
        GameScreen.keyRepeat = savedRepeat;
        if (lockParent) {
            parent.setFlag(64, false);
        }

    }

    /**
     * Records the result and raises flag 1, which ends the running scene. The item is kept so that
     * callers can read its handle through getPendingItem.
     */
    void setResult(Element item, int value) {
        pendingItem = item;
        result = value;
        setFlag(1, true);
    }

    Element getPendingItem() {
        return pendingItem;
    }

    /**
     * Counts only items of kind 19. Ordinal n returns the selection of the (n+1)-th such item, so
     * with items [text, kind19, kind19] ordinal 1 reads items[2]. Returns 0 when there are too
     * few.
     */
    int getItemValue(int ordinal) {
        for (int index = 0; index < items.length; ++index) {
            Element item = items[index];
            if (item.getKind() == 19) {
                if (ordinal == 0) {
                    return item.getSelected();
                }

                --ordinal;
            }
        }

        return 0;
    }

    Element getSelectedItem() {
        return selectedIndex >= 0 ? items[selectedIndex] : null;
    }

    int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * The old row loses focus first. A new row takes focus only if it is non-null and has flag
     * 1<<17. onSelectionChanged fires only when this menu is the current scene.
     */
    void selectIndex(int index, boolean animate) {
        if (selectedIndex >= 0) {
            items[selectedIndex].setFocused(false);
        }

        if (index >= 0 && items[index] != null) {
            if (items[index].hasFlags(1 << 17)) {
                items[index].setFocused(true);
                selectedIndex = index;
                scrollToItem(index, animate);
                if (this == GameScreen.currentScene) {
                    onSelectionChanged();
                }

            }
        } else {
            // A negative index clears the focus without scrolling.
            selectedIndex = -1;
        }
    }

    /**
     * Adds the sizes of the first count rows with itemSpacing between non-null rows. Heights 20
     * and 30 with spacing 4 give 54 before row 2.
     */
    private int sumItemSizes(int count, boolean horizontal) {
        int total = 0;

        for (int index = 0; index < count; ++index) {
            if (items[index] != null) {
                if (total != 0) {
                    total += itemSpacing;
                }

                total += horizontal ? items[index].getWidth() : items[index].getHeight();
            }
        }

        return total;
    }

    /**
     * Returns how far scrollState[0] must move to show row index: negative scrolls the content up
     * and 0 means no move. In vertical lists the span leaves out the 12 px of padding.
     */
    private int computeScrollOffset(int index) {
        int offset = 0;
        if (items[index] != null) {
            boolean horizontal = hasFlags(1 << 15);
            int span;
            int size;
            if (horizontal) {
                span = GameScreen.viewWidth;
                size = items[index].getWidth();
            } else {
                span = (hasFlags(16384) ? stops[2] : popupHeight) - 12;
                size = items[index].getHeight();
            }

            int before = sumItemSizes(index, horizontal);
            // The row's start relative to the viewport under the current scroll target.
            int position = scrollState[0] + before;
            if (hasFlags(1 << 8)) {
                // Flag 1<<8 always centres the row. For example, span 200, size 40, spacing 4 and
                // position 150 give 80 - 4 - 150 = -74.
                offset = (span - size >> 1) - (index == 0 ? 0 : itemSpacing) - position;
            } else {
                // Otherwise the view moves only as far as needed. With span 200, size 40 and
                // position 190, limit 160 gives -30 to bring the row's bottom edge into view.
                if (position >= 0 && size <= span) {
                    int limit = span - size;
                    if (position > limit) {
                        offset = limit - position;
                    }
                } else {
                    // A row above the view, or one taller than the span, is aligned to the top.
                    offset = -position;
                }
            }
        }

        return offset;
    }

    /**
     * Sets the scroll target so row index is in view. With animate set, updateChildren moves there
     * over four frames. Otherwise it jumps at once.
     */
    void scrollToItem(int index, boolean animate) {
        if (index >= 0) {
            int offset = computeScrollOffset(index);
            int target = scrollState[0];
            // Wrap mode (1<<10) has an effect only on horizontal bars. In vertical lists it leaves
            // the target unchanged.
            if (hasFlags(1 << 10)) {
                if (hasFlags(1 << 15)) {
                    // Goes the shorter way round the loop. With contentWidth 300, an offset of 200
                    // becomes -100 and that is used.
                    int wrapped = offset < 0 ? offset + contentWidth : offset - contentWidth;
                    if (Math.abs(offset) < Math.abs(wrapped)) {
                        target += offset;
                    } else {
                        target += wrapped;
                    }

                    // Brings the target back into (-contentWidth, 0] and moves scrollPos by the
                    // same amount. The modulo in drawItems then shows the same picture and the
                    // animation does not jump.
                    if (target < -contentWidth) {
                        target += contentWidth;
                        scrollPos += contentWidth;
                    } else if (target > 0) {
                        target -= contentWidth;
                        scrollPos -= contentWidth;
                    }
                }
            } else {
                target += offset;
                // Non-wrapping menus are clamped to the scroll range [-maxScroll, 0].
                if (target < -maxScroll) {
                    target = -maxScroll;
                } else if (target > 0) {
                    target = 0;
                }
            }

            scrollState[1] = scrollPos;
            scrollState[0] = target;
            if (animate) {
                scrollAnim = 256;
            } else {
                scrollPos = target;
            }

        }
    }

    /**
     * Scrolls one scrollStep, clamped to the range, with animation. With scrollStep 125 and
     * maxScroll 50, one forward page goes from 0 to -50. It does nothing when the content fits.
     */
    void scrollPage(boolean forward) {
        if (maxScroll > 0) {
            int target = scrollState[0];
            if (forward) {
                target -= scrollStep;
                if (target < -maxScroll) {
                    target = -maxScroll;
                }
            } else {
                target += scrollStep;
                if (target > 0) {
                    target = 0;
                }
            }

            scrollState[1] = scrollPos;
            scrollState[0] = target;
            scrollAnim = 256;
        }
    }

    /**
     * Moves the focus to the next or previous row that is non-null and has flag 1<<17. It never
     * pages. Flag 1<<9 wraps from one end to the other. horizontal bars use it.
     */
    void moveSelection(boolean forward) {
        int index;
        if (forward) {
            // The empty loop skips rows that cannot take focus. When it stops inside the array,
            // the row it reached is selectable.
            for (index = selectedIndex + 1; index < items.length && (items[index] == null || !items[index].hasFlags(1 << 17)); ++index) {
                ;
            }

            if (index < items.length && items[index] != null) {
                selectIndex(index, true);
            } else if (hasFlags(1 << 9)) {
                for (index = 0; index < items.length && (items[index] == null || !items[index].hasFlags(1 << 17)); ++index) {
                    ;
                }

                if (index < items.length && items[index] != null) {
                    selectIndex(index, true);
                }
            }
        } else {
            for (index = selectedIndex - 1; index >= 0 && (items[index] == null || !items[index].hasFlags(1 << 17)); --index) {
                ;
            }

            if (index >= 0 && items[index] != null) {
                selectIndex(index, true);
            } else if (hasFlags(1 << 9)) {
                for (index = items.length - 1; index >= 0 && (items[index] == null || !items[index].hasFlags(1 << 17)); --index) {
                    ;
                }

                if (index >= 0 && items[index] != null) {
                    selectIndex(index, true);
                }
            }
        }

    }

    /**
     * Used by vertical lists. If reaching the next selectable row would take a scroll of at least
     * a page, it scrolls a page instead so that the text between can be read. Flag 1<<13 turns
     * this off and always jumps.
     */
    void stepSelection(boolean forward) {
        int index;
        if (forward) {
            for (index = selectedIndex + 1; index < items.length && (items[index] == null || !items[index].hasFlags(1 << 17)); ++index) {
                ;
            }

            if (index < items.length && items[index] != null) {
                int offset = computeScrollOffset(index);
                if (!hasFlags(1 << 13) && Math.abs(offset) >= scrollStep) {
                    scrollPage(forward);
                } else {
                    selectIndex(index, true);
                }
            } else if (scrollState[0] > -maxScroll) {
                scrollPage(forward);
            } else if (hasFlags(1 << 9)) {
                for (index = 0; index < items.length && (items[index] == null || !items[index].hasFlags(1 << 17)); ++index) {
                    ;
                }

                if (index < items.length && items[index] != null) {
                    selectIndex(index, true);
                }
            }
        } else {
            for (index = selectedIndex - 1; index >= 0 && (items[index] == null || !items[index].hasFlags(1 << 17)); --index) {
                ;
            }

            if (index >= 0 && items[index] != null) {
                int offset = computeScrollOffset(index);
                if (!hasFlags(1 << 13) && Math.abs(offset) >= scrollStep) {
                    scrollPage(forward);
                } else {
                    selectIndex(index, true);
                }
            } else if (scrollState[0] < 0) {
                scrollPage(forward);
            } else if (hasFlags(1 << 9)) {
                for (index = items.length - 1; index >= 0 && (items[index] == null || !items[index].hasFlags(1 << 17)); --index) {
                    ;
                }

                if (index >= 0 && items[index] != null) {
                    selectIndex(index, true);
                }
            }
        }

    }

    /**
     * With sum true, adds the widths with spacing. Otherwise returns the widest row. Null rows are
     * skipped either way.
     */
    private int getTotalLength(boolean sum) {
        int total = 0;

        for (int index = 0; index < items.length; ++index) {
            if (items[index] != null) {
                int width = items[index].getWidth();
                if (sum) {
                    if (total != 0) {
                        total += itemSpacing;
                    }

                    total += width;
                } else if (width > total) {
                    total = width;
                }
            }
        }

        return total;
    }

    /**
     * With max true, returns the tallest row. Otherwise adds the heights with spacing between
     * non-null rows.
     */
    private int getMaxLength(boolean max) {
        int total = 0;

        for (int index = 0; index < items.length; ++index) {
            if (items[index] != null) {
                int height = items[index].getHeight();
                if (max) {
                    if (height > total) {
                        total = height;
                    }
                } else {
                    if (total != 0) {
                        total += itemSpacing;
                    }

                    total += height;
                }
            }
        }

        return total;
    }

    private void updateParent() {
        if (parent != null) {
            parent.updateChildren();
        }

    }

    /**
     * Runs once per frame while the menu is the scene. It advances the animations, then, if the
     * menu is open, updates the rows and handles keys. If the menu is closed, it raises flag 1
     * once all movement has stopped.
     */
    void updateChildren() {
        if (lastFrame != GameScreen.screenChanges) {
            layoutItems();
        }

        // The parent is updated first, so its own animations keep running behind a popup.
        updateParent();
        // Read before the flag is cleared below. A closing menu therefore raises flag 1 only on
        // the frame after its animation has ended.
        boolean wasIdle = !hasFlags(1 << 30);
        if (animStep > 0) {
            animStep -= 64;
            if (animStep < 0) {
                animStep = 0;
            }

            // The weight runs from about 256 down to 0, and the value is start * weight + target *
            // (256 - weight), shifted down by 8. It equals the target when the weight reaches 0.
            int weight = animStep == 256 ? 256 : Widget.easeTwice(animStep);
            if (weight == 0) {
                animStep = 0;
            }

            boolean done = true;
            if (hasFlags(16384)) {
                if (popupHeight != stops[0]) {
                    popupHeight = (stops[1] * weight + stops[0] * (256 - weight)) >> 8;
                    // The animation also stops early once the rounded value lands on the target.
                    done = popupHeight == stops[0];
                }
            } else if (hasFlags(4096) && titleOffset != stops[0]) {
                titleOffset = (stops[1] * weight + stops[0] * (256 - weight)) >> 8;
                done = titleOffset == stops[0];
            }

            if (done) {
                animStep = 0;
            }
        }

        if (animStep == 0) {
            setFlag(1 << 30, false);
        }

        if (scrollAnim > 0) {
            scrollAnim -= 64;
            if (scrollAnim < 0) {
                scrollAnim = 0;
            }

            int weight = scrollAnim == 256 ? 256 : Widget.easeTwice(scrollAnim);
            if (weight == 0) {
                scrollAnim = 0;
            }

            if (scrollPos != scrollState[0]) {
                // The same blend for scrolling, from scrollState[1] to scrollState[0].
                scrollPos = (scrollState[1] * weight + scrollState[0] * (256 - weight)) >> 8;
                if (scrollPos == scrollState[0]) {
                    scrollAnim = 0;
                }
            }
        }

        if (!hasFlags(1 << 22)) {
            for (int index = 0; index < items.length; ++index) {
                if (items[index] != null) {
                    items[index].update(this);
                }
            }

            // Saturates at Integer.MAX_VALUE so that a long-open menu cannot wrap the count
            // negative.
            if (repeatCount >= 0 && repeatCount < Integer.MAX_VALUE) {
                ++repeatCount;
            }

            boolean horizontal = hasFlags(1 << 15);
            // Flag 64 is set while a child menu runs with this menu as its parent, so key handling
            // is skipped here.
            if (!hasFlags(64)) {
                int keys = GameScreen.getEdgeKeys();
                if (keys != 0) {
                    // While text is being revealed, the first matching key press only ends the
                    // reveal (repeatCount -1) and does nothing else. renderChildren sets flag
                    // 1<<27, and after that the keys act normally.
                    if (repeatCount >= 0 && !hasFlags(1 << 27) && (keys & 0x12000340) != 0) {
                        repeatCount = -1;
                    } else if ((keys & 0x2000300) != 0) {
                        if (leftKey != -1) {
                            setResult(selectedIndex < 0 ? null : items[selectedIndex], leftKey);
                        }
                    } else if ((keys & 1024) != 0) {
                        if (rightKey != -1) {
                            setResult(selectedIndex < 0 ? null : items[selectedIndex], rightKey);
                        }
                    } else if ((keys & 268435520) != 0) {
                        // In a vertical list the up and down keys step the focus, and in a bar
                        // they are ignored. Sideways keys move the focus in a bar. In a list they
                        // send -12 or -13 only when flag 1<<24 or flag 1<<23 is set.
                        if (!horizontal) {
                            stepSelection(true);
                        }
                    } else if ((keys & 4194306) != 0) {
                        if (!horizontal) {
                            stepSelection(false);
                        }
                    } else if ((keys & 67108896) != 0) {
                        if (horizontal) {
                            moveSelection(true);
                        } else if (hasFlags(1 << 24)) {
                            setResult(selectedIndex < 0 ? null : items[selectedIndex], -12);
                        }
                    } else if ((keys & 16777220) != 0) {
                        if (horizontal) {
                            moveSelection(false);
                        } else if (hasFlags(8388608)) {
                            setResult(selectedIndex < 0 ? null : items[selectedIndex], -13);
                        }
                    }
                }

                boolean hideSoftKeys = hasFlags(1 << 20);
                int leftTarget;
                // A focused row with its own target code overrides the menu's left soft key. The
                // right key works the same way below.
                if (selectedIndex >= 0 && items[selectedIndex].getUpTarget() != -1) {
                    leftTarget = items[selectedIndex].getUpTarget();
                } else {
                    leftTarget = leftKey;
                }

                if (!hideSoftKeys || leftTarget != -1) {
                    GameScreen.startAnimation(0, leftTarget);
                }

                // If either soft key now carries -23, the key tested with 0x40000 also sends -23.
                boolean cancelShown = leftTarget == -23;
                int rightTarget;
                if (selectedIndex >= 0 && items[selectedIndex].getDownTarget() != -1) {
                    rightTarget = items[selectedIndex].getDownTarget();
                } else {
                    rightTarget = rightKey;
                }

                if (!hideSoftKeys || rightTarget != -1) {
                    GameScreen.startAnimation(1, rightTarget);
                }

                cancelShown |= rightTarget == -23;
                if (cancelShown && (keys & 0x40000) != 0) {
                    setResult(selectedIndex < 0 ? null : items[selectedIndex], -23);
                }
            }
        } else if (wasIdle) {
            // The menu is closed and no longer moving, so the scene running in closeMenu can end.
            setFlag(1, true);
        }

    }

    static void drawBox(Graphics graphics, int top, int height, boolean unused) {
        Widget.drawGradient(graphics, GameScreen.viewLeft, top, GameScreen.viewWidth, height, 15, 16759337, 16150048, true);
    }

    /**
     * Fills a panel inset 3 px from each side of the view and draws two outline rectangles just
     * outside it. With clip set, it also narrows the clip to the panel. A height of 0 or less
     * skips the drawing but not the clipping.
     */
    static void drawPanel(Graphics graphics, int top, int height, boolean clip) {
        int left = GameScreen.viewLeft + 3;
        int width = GameScreen.viewWidth - 6;
        if (height > 0) {
            graphics.setColor(723723);
            graphics.fillRect(left, top, width, height);
            graphics.setColor(16777215);

            for (int border = 1; border <= 2; ++border) {
                graphics.drawRect(left - border, top - border, width + (border << 1) - 1, height + (border << 1) - 1);
            }
        }

        if (clip) {
            GameScreen.clipIntersect(graphics, left, top, width, height);
        }

    }

    /**
     * Draws the frame of a menu, back to front: the background box, the parent, and then either
     * the popup panel or the title or bar. Also accepts a null menu, in which case only the box is
     * drawn.
     */
    static void drawMenu(Graphics graphics, ListMenu menu) {
        boolean showTitle = false;
        boolean drawBackground = true;
        boolean popup = false;
        int top = GameScreen.viewTop;
        int bottom = GameScreen.viewBottom;
        Widget owner = null;
        if (menu != null) {
            popup = menu.hasFlags(1 << 14);
            showTitle = menu.hasFlags(1 << 15) || menu.topKey != -1;
            owner = menu.parent;
            drawBackground = !popup && menu.hasFlags(1 << 11);
        }

        // The box is drawn for non-popup menus with flag 1<<11, or for any non-popup menu without
        // a parent to cover the screen.
        if (!popup && (drawBackground || owner == null) && top < bottom) {
            drawBox(graphics, top, bottom - top, false);
        }

        if (owner != null) {
            owner.render(graphics);
            // A popup also draws the parent's children, so the list it opened from stays visible
            // behind it.
            if (popup) {
                owner.renderChildren(graphics);
            }

            if (menu.hasFlags(1 << 29)) {
                drawFooter(graphics);
            }
        }

        if (popup) {
            // The panel is centred on centerY with the animated popupHeight, so it opens from its
            // middle outwards.
            drawPanel(graphics, menu.centerY - (menu.popupHeight >> 1), menu.popupHeight, false);
        } else if (showTitle) {
            menu.drawItems(graphics);
        }

    }

    static int getSpriteHeight() {
        return sprites[1].defaultRect[3];
    }

    /**
     * Returns y unchanged. The sheet is drawn at the left edge of the view.
     */
    static int drawSprite(Graphics graphics, int y) {
        int top = y;
        sprites[1].drawTiled(graphics, GameScreen.viewLeft, top, 1, (byte) 0, 0, 1);
        return top;
    }

    static void drawFooter(Graphics graphics) {
        sprites[2].drawTiled(graphics, GameScreen.viewLeft, GameScreen.viewTop, 1, (byte) 0, 0, 0);
    }

    static int drawTitle(Graphics graphics, int offset, int textId) {
        int top = GameScreen.viewTop + offset;
        sprites[0].drawTiled(graphics, GameScreen.viewLeft, top, 1, (byte) 0, 0, 1);
        if (textId != -1) {
            // Centres the text in the bar. For example, a 30 px sprite and 14 px text give an
            // offset of 8 from top. Returns the bar's bottom edge.
            int textY = (sprites[0].defaultRect[3] - TextObject.getPixelHeight(textId) >> 1) + top;
            TextObject.paint(graphics, textId, GameScreen.centerX, textY, true, 0);
        }

        return top + sprites[0].defaultRect[3];
    }

    /**
     * Draws either the scrolling horizontal bar or the plain title. Returns the y just below
     * whichever it drew.
     */
    private int drawItems(Graphics graphics) {
        if (hasFlags(1 << 15)) {
            int top = GameScreen.viewTop + titleOffset;
            sprites[0].drawTiled(graphics, GameScreen.viewLeft, top, 1, (byte) 0, 0, 1);
            // The modulo maps scrollPos into one loop of the content. A positive remainder moves
            // the start left by a full loop, so the first copy starts at or left of viewLeft.
            int x = GameScreen.viewLeft + scrollPos % contentWidth;
            if (scrollPos > 0) {
                x -= contentWidth;
            }

            int selectedLeft = 0;
            int selectedRight = 0;
            // Rows are centred vertically in the bar using the tallest row's height.
            int itemY = (sprites[0].defaultRect[3] - contentHeight >> 1) + top;
            boolean wrap = hasFlags(1 << 10);

            // In wrap mode the index goes back to 0 at the end, so the rows repeat until one
            // starts at or past clipRight and the loop breaks. Rows that end before clipX are
            // skipped without being painted.
            for (int index = 0; index < items.length || wrap; ++index) {
                if (index == items.length) {
                    index = 0;
                }

                if (items[index] != null) {
                    int width = items[index].getWidth();
                    // The row with flag 1<<18 marks the bright span that the dimming below leaves
                    // out.
                    if (items[index].hasFlags(1 << 18)) {
                        selectedLeft = x;
                        selectedRight = x + width;
                    }

                    if (x + width > GameScreen.clipX) {
                        if (x >= GameScreen.clipRight) {
                            break;
                        }

                        int itemX = x;
                        if (items[index].hasFlags(1 << 14)) {
                            itemX += items[index].getWidth() >> 1;
                        }

                        items[index].paintContent(graphics, itemX, itemY, this);
                    }

                    x += width + itemSpacing;
                }
            }

            // redraw the bar in its dimmed frame on both sides of the selected item
            if (selectedLeft > GameScreen.viewLeft) {
                // Frame 2 of the bar sprite is drawn clipped to the part left of the focused row,
                // then to the part right of it.
                GameScreen.pushClipRect(graphics, GameScreen.viewLeft, top, selectedLeft - GameScreen.viewLeft, sprites[0].defaultRect[3]);
                sprites[0].drawTiled(graphics, GameScreen.viewLeft, top, 2, (byte) 0, 0, 1);
                GameScreen.popClip(graphics, true);
            }

            if (selectedRight < GameScreen.viewRight) {
                GameScreen.pushClipRect(graphics, selectedRight, top, GameScreen.viewRight - selectedRight, sprites[0].defaultRect[3]);
                sprites[0].drawTiled(graphics, GameScreen.viewLeft, top, 2, (byte) 0, 0, 1);
                GameScreen.popClip(graphics, true);
            }

            return top + sprites[0].defaultRect[3];
        }

        return drawTitle(graphics, titleOffset, topKey);
    }

    void render(Graphics graphics) {
    }

    /**
     * Draws the frame through drawMenu, then, for vertical menus only, the scroll bar and the
     * visible rows inside the list's clip rectangle.
     */
    void renderChildren(Graphics graphics) {
        drawMenu(graphics, this);
        if (!hasFlags(1 << 15)) {
            // The top edge of the visible area.
            int top = centerY - (popupHeight >> 1);
            boolean popup = hasFlags(1 << 14);
            int centerLeft = GameScreen.centerX;
            int width = GameScreen.viewWidth;
            int left = GameScreen.viewLeft;
            if (popup) {
                left += 3;
                width -= 6;
            }

            // Rows start 6 px in from the left edge. Centred rows (flag 1<<14) use centerLeft
            // instead.
            int itemLeft = left + 6;
            if (maxScroll > 0) {
                // Leaves room for the 7 px scroll bar at the right: the clip narrows by 8 and the
                // centre line moves 4 px left.
                centerLeft -= 4;
                width -= 8;
                int arrowSize = 4;
                int margin = arrowSize + 4;
                // The track loses a margin of 8 px at each end for the arrows, plus 2 px. For
                // example, a height of 200 gives 182.
                int trackLength = popupHeight - 2 - (margin << 1);
                if (trackLength > 0) {
                    int barX = GameScreen.viewRight - 7 - 1 - 3;
                    int barY = top + margin + 1;
                    graphics.setColor(4144959);
                    // With the bounce clock halved modulo 6, bounce runs 2, 1, 0, 1, 2, 3, so the
                    // arrows bob up to 3 px away from the track.
                    int bounce = (GameScreen.bounceClock >> 1) % 6 - 2;
                    if (bounce < 0) {
                        bounce = -bounce;
                    }

                    int stemWidth = 3;
                    int stemHeight = bounce;
                    int stemX = barX + (7 - stemWidth >> 1);
                    // The up arrow shows only when scrolled away from the top, and the down arrow
                    // only while content is left below.
                    if (scrollPos < 0) {
                        int arrowY = barY - arrowSize - bounce - 1;
                        Widget.fillArrow(graphics, 5, barX, arrowY, arrowSize);
                        graphics.fillRect(stemX, arrowY + arrowSize, stemWidth, stemHeight);
                    }

                    if (scrollPos > -maxScroll) {
                        int arrowY = barY + trackLength + bounce + 1;
                        Widget.fillArrow(graphics, 6, barX, arrowY, arrowSize);
                        graphics.fillRect(stemX, arrowY - bounce, stemWidth, stemHeight);
                    }

                    // The thumb is track length squared over content height, less 2, and at least
                    // 1. A 182 px track over 400 px of content gives 80.
                    int thumbLength = trackLength * trackLength / contentHeight - 2;
                    if (thumbLength <= 0) {
                        thumbLength = 1;
                    }

                    graphics.fillRect(barX, barY, 7, trackLength);
                    ++barX;
                    ++barY;
                    trackLength -= 2;
                    // scrollPos 0 puts the thumb at the top. -maxScroll moves it down by the inner
                    // track length less the thumb length, to the bottom.
                    int thumbY = barY - scrollPos * (trackLength - thumbLength) / maxScroll;
                    graphics.setColor(0);
                    int thumbOffset = thumbY - barY;
                    // The inner track is painted above and below the thumb, leaving a 1 px gap on
                    // each side of it.
                    graphics.fillRect(barX, barY, 5, thumbOffset - 1);
                    graphics.fillRect(barX, thumbY + thumbLength + 1, 5, trackLength - thumbOffset - thumbLength - 1);
                    graphics.setColor(GameScreen.arrowShift == 0 ? 5592405 : 5592405);
                    graphics.fillRect(barX, thumbY, 5, thumbLength);
                }
            }

            int contentTop;
            // Content that fits is centred on centerY unless flag 1<<16 is set. Otherwise it
            // starts at the top of the visible area.
            if (maxScroll == 0 && !hasFlags(1 << 16)) {
                contentTop = centerY - (contentHeight >> 1);
            } else {
                int visible = popup ? stops[2] : popupHeight;
                // Scrollable content starts at the top of the visible area. A popup uses its full
                // open height, stops[2], so rows do not move while its panel animates.
                contentTop = centerY - (visible >> 1);
            }

            // Rows are clipped to the visible area, so partly scrolled rows are cut off at its
            // edges.
            GameScreen.pushClipRect(graphics, left, top, width, popupHeight);
            if (repeatCount >= 0) {
                // While the reveal runs, text painting is limited to twice the frame count.
                TextObject.setClipLimit(repeatCount / 1 * 2);
            }

            // The 6 px matches the top padding that layoutItems added to contentHeight.
            int y = scrollPos + contentTop + 6;

            for (int index = 0; index < items.length; ++index) {
                if (items[index] != null) {
                    int height = items[index].getHeight();
                    // Rows wholly above the clip are skipped without being painted, and the loop
                    // stops at the first row that starts below it.
                    if (y + height > GameScreen.clipY) {
                        if (y >= GameScreen.clipBottom) {
                            break;
                        }

                        int x;
                        if (items[index].hasFlags(1 << 14)) {
                            x = centerLeft;
                        } else {
                            x = itemLeft;
                        }

                        items[index].paintContent(graphics, x, y, this);
                    }

                    y += height + itemSpacing;
                }
            }

            if (repeatCount >= 0) {
                // Flag 1<<27 is set when TextObject.getClipRemaining reports more than 2 after
                // painting. That lets the next key press act instead of only ending the reveal.
                if (TextObject.getClipRemaining() > 2) {
                    setFlag(1 << 27, true);
                }

                // Resets the limit to -1 so later text painting is unaffected.
                TextObject.setClipLimit(-1);
            }

            GameScreen.popClip(graphics, true);
        }
    }

    /**
     * Returns whatever the parent returns, or 0 with no parent. getHeightFixed works the same way.
     */
    int getWidthFixed() {
        return parent != null ? parent.getWidthFixed() : 0;
    }

    int getHeightFixed() {
        return parent != null ? parent.getHeightFixed() : 0;
    }

    /**
     * Passes the event on to every row and to the parent, each with progress 0, so
     * GameScreen.advanceProgress is called once, here. Relayouts if the menu or any row lost flag
     * 128, or for events 7 and 5.
     */
    void handleEvent(int event, int param, int progress) {
        boolean relayout = !hasFlags(128);

        for (int index = 0; index < items.length; ++index) {
            if (items[index] != null) {
                items[index].handleEvent(event, param, 0);
                relayout |= !items[index].hasFlags(128);
            }
        }

        if (event == 7) {
            relayout = true;
        } else if (event == 5) {
            relayout = true;
        } else if (event == 3) {
            GameScreen.vibrate(500);
        } else if ((event == 0 || event == 2) && (ResourceLoader.optionValues[1] == 1 || hasFlags(2097152))) {
            Sound.playSfx(196619, 1040);
        }

        if (parent != null) {
            parent.handleEvent(event, param, 0);
        }

        if (relayout) {
            layoutItems();
        }

        GameScreen.advanceProgress(progress);
    }

    void onSelectionChanged() {
    }

    /**
     * Builds one centred, selectable row per id, with -24 on the left soft key. Paging is turned
     * off (1<<13) and wrapping on (1<<9). Focus goes to row 0. Callers treat -24 as "row
     * confirmed".
     */
    void openDialog(int[] ids, int top, int right, int flags) {
        // Menu flag 1<<15 also puts flag 1<<26 on the rows.
        setItems(Element.buildFromIds(ids, ((flags & 32768) != 0 ? 1 << 26 : 0) | 1 << 17 | 1 << 14, null, 0), top, -24, right, flags | 1 << 13 | 1 << 9, 0);
        selectIndex(0, false);
    }

    static boolean hasTitle() {
        // Needs both the title and sound 0, which loadResources loads. So runGameMenu loads the
        // title again if either is missing.
        return activeTitle != null && Sound.isLoaded(0);
    }

    static void showTitle(int budget) {
        TitleScreen title = new TitleScreen();
        TitleScreen.loadTitle(budget);
        title.enter();
        activeTitle = title;
    }

    static void closeTitle() {
        TitleScreen.releaseTitle();
        activeTitle = null;
    }

    /**
     * Chooses how to start a game. Returns false only when a dialog is cancelled with -23.
     * Otherwise it returns true, after either picking the loadKeys entry 63 or choosing a
     * difficulty, which resets the save data.
     */
    static boolean runMainMenu(Widget owner) {
        int action = 62;
        Game.loadSaveData();
        if (Game.hasPendingStep()) {
            ListMenu loadMenu = new ListMenu();
            loadMenu.openDialog(loadKeys, -1, -23, (1 << 29) | (1 << 18) | (1 << 17) | (1 << 14));
            loadMenu.parent = owner;

            // Choosing 62 asks a no/yes question. Answering 21 sets action 21 and reopens this
            // dialog. Any other answer keeps 62 and goes on to the difficulty choice.
            do {
                action = loadMenu.runMenu(40, true, 0);
                if (action == -24) {
                    action = loadMenu.getSelectedItem().handle;
                    if (action == 62) {
                        loadMenu.closeMenu(40, true, false);
                        if (selectFromList(65600, noYesKeys, -1, owner, (1 << 29) | (1 << 18) | (1 << 17) | (1 << 14)) == 21) {
                            action = 21;
                        }
                    }
                }
            } while (action == 21);

            loadMenu.closeMenu(40, true, true);
        }

        // Reached straight away when no pending step exists, because action starts at 62.
        if (action == 62) {
            ListMenu difficultyMenu = new ListMenu();
            difficultyMenu.openDialog(difficultyKeys, -1, -23, (1 << 29) | (1 << 18) | (1 << 17) | (1 << 14));
            difficultyMenu.parent = owner;
            difficultyMenu.selectIndex(Game.saveSlot, false);
            action = difficultyMenu.runMenu(40, true, 0);
            difficultyMenu.closeMenu(40, true, true);
            if (action == -24) {
                Game.resetSaveData();
                Game.saveSlot = difficultyMenu.getSelectedIndex();
            }
        }

        return action != -23;
    }

    /**
     * Runs the main bar until the player starts something or confirms exit, and returns the choice
     * made. choice starts at 2 on each pass, so a confirmed exit returns 2.
     */
    static int runGameMenu(boolean intro) {
        int flags = intro ? 1 << 17 : 0;
        boolean needResources = !isLoaded();
        boolean needTitle = !hasTitle();
        int budget = GameScreen.beginProgress(false);
        int reserved = budget;
        // When loading is needed, a quarter is kept for ResourceLoader.prepare and the rest is
        // shared. A budget of 100 keeps 25, and with both loads needed each gets 37.
        if (needResources || needTitle) {
            reserved >>= 2;
            int share = budget - reserved;
            if (needResources) {
                if (needTitle) {
                    share >>= 1;
                }

                loadResources(share);
            }

            if (needTitle) {
                showTitle(share);
            }
        }

        ResourceLoader.prepare(reserved);
        GameScreen.endProgress(true, false);
        GameScreen.onIdle();
        GameScreen.followTarget = null;
        ListMenu menu = new ListMenu();
        menu.parent = activeTitle;
        showLoading();
        if (intro && activeTitle != null) {
            GameScreen.attachScene(activeTitle, 17);
            GameScreen.runSceneFor(activeTitle, 40, 1, 2500);
        }

        int locale = -1;
        int choice;
        int action;

        do {
            choice = 2;
            // locale starts at -1, so the bar is built on the first pass. It is rebuilt after a
            // language change so the labels are laid out again.
            if (locale != TextObject.currentLocale) {
                if (activeTitle != null) {
                    GameScreen.attachScene(activeTitle, 17);
                }

                menu.openDialog(mainKeys, -1, -22, flags | (1 << 8) | (1 << 15) | (1 << 10) | (1 << 11));
                locale = TextObject.currentLocale;
                // The slide-in flag applies to the first build only. The menu's own copy is
                // cleared again after it runs.
                flags &= ~(1 << 17);
            }

            GameScreen.showBottomBar(true, intro);
            menu.selectIndex(lastSelection, false);
            action = menu.runMenu(40, true, 0);
            menu.setFlag(131072, false);
            menu.closeMenu(40, true, false);
            lastSelection = menu.getSelectedIndex();
            if (action == -24) {
                choice = menu.getSelectedItem().handle;
                if (choice == 78) {
                    choice = 41;
                }

                if (choice == 41) {
                    // A started game leaves the loop with action -1 and returns 41. A cancel keeps
                    // -24 and shows the bar again.
                    if (runMainMenu(menu)) {
                        action = -1;
                    }
                } else if (choice == 42) {
                    ListMenu practiceMenu = new ListMenu();
                    practiceMenu.openDialog(practiceKeys, -1, -23, (1 << 29) | (1 << 18) | (1 << 17) | (1 << 14));
                    practiceMenu.parent = menu;

                    int practiceAction;
                    // Repeats while a sub-dialog returned -24 without starting anything. Starting
                    // a race or mini-game sets practiceAction to -1 to leave this loop and action
                    // to -1 to leave the main loop.
                    do {
                        practiceAction = practiceMenu.runMenu(40, true, 0);
                        practiceMenu.closeMenu(40, true, false);
                        if (practiceAction == -24) {
                            int practiceChoice = practiceKeys[practiceMenu.getSelectedIndex()];
                            if (practiceChoice == 43) {
                                if (runPracticeSetup(menu, flags)) {
                                    choice = 43;
                                    action = -1;
                                    practiceAction = -1;
                                }
                            } else if (practiceChoice == 61) {
                                ListMenu miniGameMenu = new ListMenu();
                                miniGameMenu.openDialog(miniGameKeys, -1, -23, (1 << 29) | (1 << 18) | (1 << 17) | (1 << 14));
                                miniGameMenu.parent = menu;
                                int miniGameAction = miniGameMenu.runMenu(40, true, 0);
                                miniGameMenu.closeMenu(40, true, false);
                                if (miniGameAction == -24) {
                                    ListMenu difficultyMenu = new ListMenu();
                                    difficultyMenu.openDialog(difficultyKeys, -1, -22, (1 << 29) | (1 << 18) | (1 << 17) | (1 << 14));
                                    difficultyMenu.parent = menu;
                                    difficultyMenu.selectIndex(Game.saveSlot, false);
                                    practiceAction = difficultyMenu.runMenu(40, true, 0);
                                    difficultyMenu.closeMenu(40, true, false);
                                    if (practiceAction == -24) {
                                        Game.miniGameIndex = miniGameMenu.getSelectedIndex();
                                        Game.saveSlot = difficultyMenu.getSelectedIndex();
                                        choice = 61;
                                        action = -1;
                                        practiceAction = -1;
                                    }
                                }
                            }
                        }
                    } while (practiceAction == -24);
                } else if (choice == 22) {
                    runHelp(menu, false, flags);
                } else if (choice == 2) {
                    action = -22;
                } else {
                    handleResult(choice, null, flags);
                }
            }

            // Exit is asked both for the -22 soft key and for choice 2. Any answer other than 20
            // goes back to the bar.
            if (action == -22) {
                stopMusic();
                if (selectFromList(18, noYesKeys, -1, menu, (1 << 29) | (1 << 18) | (1 << 17) | (1 << 14)) != 20) {
                    action = -24;
                    showLoading();
                }
            }
        } while (action == -24);

        stopMusic();
        return choice;
    }

    /**
     * Runs settings for 3, a difficulty pick then a high-score table for 68, and the about screen
     * for 38. Other choices only call GameScreen.onIdle.
     */
    static void handleResult(int choice, Widget owner, int flags) {
        GameScreen.onIdle();
        if (choice == 3) {
            runSettings(owner, flags);
        } else if (choice == 68) {
            ListMenu difficultyMenu = new ListMenu();
            difficultyMenu.openDialog(difficultyKeys, -1, -23, (1 << 29) | (1 << 17) | (1 << 14));
            difficultyMenu.parent = owner;
            difficultyMenu.selectIndex(Game.saveSlot, false);
            int action = difficultyMenu.runMenu(40, true, 0);
            difficultyMenu.closeMenu(40, true, true);
            if (action == -24) {
                Game.showHighScoreTable(owner, difficultyMenu.getSelectedIndex(), flags);
            }
        } else if (choice == 38) {
            runAbout(owner, flags);
        }

        GameScreen.onIdle();
    }

    /**
     * Runs an on-screen keyboard that edits text in place. The keys are the bytes of text 71 plus
     * a delete key (handle 72), and the row with handle 73 finishes.
     */
    static void runTextEntry(Widget owner, int flags, TextObject text) {
        if (!isLoaded()) {
            loadResources(GameScreen.beginProgress(false));
            GameScreen.endProgress(true, true);
        }

        int glyphCount = TextObject.getLength(71);
        Element[] keys = new Element[glyphCount + 1];
        int keyPadding = -GameScreen.arrowSprites.defaultRect[2] >> 1;

        int index;
        for (index = 0; index < glyphCount; ++index) {
            keys[index] = new Element(0, 0, keyPadding, keyPadding);
            keys[index].setAsGlyph(0, TextObject.byteAt(71, index), 1 << 17);
        }

        keys[index] = new Element();
        keys[index].setAsText(72, 72, 1 << 17);
        int count = 0;
        Element[] rows = new Element[4];
        rows[count++] = (new Element()).setAsText(0, 65605, 1 << 14);
        int keyRow = count;
        // The key row groups all keys. rows[1].selected is the index of the key focused within it.
        rows[count++] = (new Element()).setAsGroup(0, keys, 9584896);
        int textRow = count;
        rows[count++] = (new Element()).setAsChoice(0, text, 436224000);
        rows[count++] = (new Element()).setAsText(73, 73, 147456);
        ListMenu menu = new ListMenu();
        menu.setItems(rows, -1, -24, -1, flags | (1 << 13) | (1 << 9) | (1 << 14) | (1 << 29) | (1 << 17) | 1 << 19, 4);
        menu.parent = owner;
        menu.selectIndex(keyRow, false);
        int length = text.getLength();

        int action;
        do {
            int glyph = -1;
            action = menu.runMenu(40, true, 0);
            // A confirm on the done row ends the loop. On the key row, the focused key either
            // deletes (72) or gives a glyph to append.
            if (action == -24) {
                if (menu.getSelectedItem().handle == 73) {
                    action = 73;
                } else {
                    Element key = keys[rows[1].selected];
                    if (key.handle == 72) {
                        action = 72;
                    } else {
                        glyph = key.getSlot();
                    }
                }
            } else if (action == -2) {
                // -2 takes the handle of the item that called setResult.
                action = menu.getPendingItem().handle;
            }

            boolean changed = false;
            if (action == 72) {
                if (length > 0) {
                    --length;
                    text.deleteRange(length, 1);
                    changed = true;
                }
            } else if (glyph >= 0 && length < 9 && (glyph != 0 || length != 0)) {
                text.appendByte(glyph, length, false);
                ++length;
                changed = true;
            }

            if (changed) {
                // The text row is rebuilt and laid out again so its size follows the edit.
                rows[textRow].setAsChoice(0, text, 436224000);
                rows[textRow].layout(getWrapWidth());
            }
        } while (action != 73);

        // An empty result shows text 70 in the text row for a short scene before the menu closes.
        if (text.getLength() == 0) {
            rows[textRow].setAsText(0, 70, 33570816);
            rows[textRow].layout(getWrapWidth());
            GameScreen.runSceneFor(menu, 0, 1, 5);
        }

        menu.closeMenu(40, true, false);
    }

    /**
     * Shows the settings list until it is cancelled. A confirm on the row with handle 6 asks a
     * no/yes question, and 20 resets the data and relayouts. Every confirm reopens the list with
     * the same row focused.
     */
    static void runSettings(Widget owner, int flags) {
        Element[] entries = Element.buildList((flags & 2097152) != 0 ? 2 : 1, 36 << 12, null, 0);
        ListMenu menu = new ListMenu();
        menu.setItems(entries, 3, -1, -23, flags | (1 << 13) | (1 << 9) | (1 << 8), 4);
        menu.parent = owner;
        int action = -1;
        int selection = 0;

        while (action == -1) {
            menu.selectIndex(selection, false);
            action = menu.runMenu(40, true, 0);
            selection = menu.getSelectedIndex();
            if (action == -24) {
                menu.closeMenu(40, true, false);
                if (menu.getPendingItem().handle == 6 && selectFromList(65552, noYesKeys, -1, menu, flags | (1 << 17) | (1 << 18) | (1 << 14) | (1 << 29) | 1 << 19) == 20) {
                    ResourceLoader.resetData(GameScreen.beginProgress(false));
                    menu.layoutItems();
                    GameScreen.endProgress(true, true);
                }

                action = -1;
            }
        }

        menu.closeMenu(40, true, false);
    }

    static void runAbout(Widget owner, int flags) {
        // The about screen uses the app's name property, or text 65573 when that is missing. The
        // version goes into text 65576 as a substitute, with N/A when it is missing.
        String name = GameScreen.midlet.getAppProperty("MIDlet-Name");
        TextObject title = name != null ? new TextObject(name) : TextObject.getObject(65573);
        String version = GameScreen.midlet.getAppProperty("MIDlet-Version");
        TextObject versionText = new TextObject(version != null ? version : (new StringBuffer()).append("N").append('/').append("A").toString());
        versionText.setFontAndLayout(0, 0, 0);
        TextObject.getObject(65576).setSubstitutes(new TextObject[]{versionText});
        Element[] entries = {(new Element()).setAsChoice(0, title, 0),
                (new Element()).setAsSpace(TextObject.getLineHeight(0)), (new Element()).setAsText(0, 65575, 0),
                (new Element()).setAsSpace(TextObject.getLineHeight(0)),
                (new Element()).setAsText(0, 65576, 0)};
        ListMenu menu = new ListMenu();
        menu.parent = owner;
        menu.setItems(entries, 38, -1, -23, flags, 2);
        menu.runMenu(40, true, 0);
        menu.closeMenu(40, true, false);
    }

    /**
     * Help menu with two choices: 23 lists rule texts and 24 lists key texts with icons.
     * currentOnly limits both to the current game. It loops until a result other than -24.
     */
    static void runHelp(Widget owner, boolean currentOnly, int flags) {
        ListMenu menu = new ListMenu();
        menu.openDialog(helpKeys, -1, -23, (1 << 29) | (1 << 18) | (1 << 17) | (1 << 14));
        menu.parent = owner;

        int action;
        do {
            action = menu.runMenu(40, true, 0);
            if (action == -24) {
                int choice = menu.getSelectedItem().handle;
                GameScreen.onIdle();
                if (choice == 23) {
                    if (currentOnly) {
                        showList(23, new int[]{Game.getRuleText()}, null, 0, null);
                    } else {
                        showList(23, Game.ruleTexts, null, 0, null);
                    }
                } else if (choice == 24) {
                    Selector[] selectors = new Selector[GameScreen.keyIcons.frameCount];

                    for (int index = 0; index < selectors.length; ++index) {
                        selectors[index] = new Selector(GameScreen.keyIcons);
                        // Frame indices start at 1, so selector i shows frame i + 1 of
                        // GameScreen.keyIcons.
                        selectors[index].index = (byte) (index + 1);
                    }

                    if (currentOnly) {
                        showList(24, Game.getKeyTexts(), null, 0, selectors);
                    } else {
                        showList(24, Game.keyTexts, null, 0, selectors);
                    }
                }

                // The help menu is laid out again after each shown list, before it is run once
                // more.
                menu.layoutItems();
                GameScreen.onIdle();
            }
        } while (action == -24);

        menu.closeMenu(40, true, true);
    }

    /**
     * Builds the practice race setup: a start row (handle 60) above one option row per setupKeys
     * entry. Returns true once a custom level is set, and false on cancel.
     */
    static boolean runPracticeSetup(Widget owner, int flags) {
        Element[] setup = new Element[1 + setupKeys.length];
        int itemFlags = 36 << 12;
        setup[0] = new Element();
        setup[0].setAsText(60, 60, itemFlags);
        setup[0].setTargets(-24, -23);
        setup[0].setPadding(0, 6, 0, 0);

        for (int index = 0; index < setupKeys.length; ++index) {
            // Each option row gets the values from setupValues and preselects the one stored in
            // setupDefaults.
            setup[1 + index] = Element.initElement(setup[1 + index], setupKeys[index], setupValues[index], setupDefaults[index], itemFlags, 6);
            Trace.log((new StringBuffer()).append("Dialog.showPracticeRaceSetup() item ").append(setup[index]).toString());
        }

        ListMenu menu = new ListMenu();
        menu.setItems(setup, 43, -1, -23, flags | (1 << 13) | (1 << 9) | (1 << 8), 4);
        int action = -1;
        menu.selectIndex(0, false);

        while (action == -1) {
            action = menu.runMenu(40, true, 0);
            Trace.log((new StringBuffer()).append("Dialog.showPracticeRaceSetup() result ").append(action).toString());
            if (action == -24) {
                menu.closeMenu(40, true, false);
                if (menu.getPendingItem().handle == 60) {
                    Trace.log("Dialog.showPracticeRaceSetup() Start race");

                    for (int index = 0; index < setupDefaults.length; ++index) {
                        // getItemValue counts kind-19 rows only, so value i comes from the i-th
                        // such row and skips the start row.
                        setupDefaults[index] = menu.getItemValue(index);
                    }

                    int world = RaceGame.worldIds[setupDefaults[0]];
                    // Indices map to game values through the parallel tables: length index 1 gives
                    // 22.
                    int length = lengthValues[setupDefaults[1]];
                    byte partGroup = RaceGame.styleOrder[setupDefaults[2]];
                    byte stripGroup = RaceGame.weightSetOrder[setupDefaults[3]];
                    Game.saveSlot = setupDefaults[4];
                    Trace.log((new StringBuffer()).append("Dialog.showMainMenu() world ").append(world).append(" length ").append(length).append(" partGroup ").append(partGroup).append(" stripGroup ").append(stripGroup).append(" difficulty ").append(Game.saveSlot).toString());
                    RaceGame.setCustomLevel(world, length, partGroup, stripGroup);
                    return true;
                }

                // A confirm on any row other than start reopens the setup.
                action = -1;
            }
        }

        menu.closeMenu(40, true, false);
        return false;
    }

    /**
     * Lets the player pick a language. Returns the new locale index, or -1 if the choice equals
     * the current locale.
     */
    static int runLocaleSelect(Widget owner, int flags) {
        int currentLocale = TextObject.getCurrentLocale();
        int selected = ResourceLoader.getOption(5);
        if (selected < 0) {
            selected = 0;
        }

        Element[] entries = new Element[TextObject.localeCount];

        for (int index = 0; index < TextObject.localeCount; ++index) {
            entries[index] = new Element();
            entries[index].setAsChoice(index, TextObject.localeTexts[index], (1 << 17) | (1 << 14));
        }

        ListMenu menu = new ListMenu();
        // The cancel key (-23) is offered only when the stored option already matches the current
        // locale. Otherwise the player must confirm a choice.
        menu.setItems(entries, -1, -24, selected != currentLocale ? -1 : -23, flags | (1 << 13) | (1 << 9) | (1 << 8), 2);
        menu.parent = owner;
        menu.selectIndex(selected, false);
        if (menu.runMenu(40, true, 0) == -24) {
            selected = menu.getSelectedIndex();
        }

        menu.closeMenu(40, true, true);
        return selected != currentLocale ? selected : -1;
    }

    /**
     * Shows a read-only list under title titleId that only the -23 soft key closes. Each id -1
     * becomes an empty spacer.
     */
    static void showList(int titleId, int[] ids, Widget owner, int flags, Object[] substitutes) {
        ListMenu menu = new ListMenu();
        menu.parent = owner;
        Element[] entries = new Element[ids.length];

        for (int index = 0; index < entries.length; ++index) {
            entries[index] = new Element();
            int id = ids[index];
            if (id == -1) {
                entries[index].setAsSpace(0);
            } else {
                if (substitutes != null) {
                    TextObject text = TextObject.getObject(id);
                    text.setSubstitutes(substitutes);
                    entries[index].setAsChoice(0, text, 0);
                } else {
                    entries[index].setAsText(0, id, 0);
                }

                // Every text row except the last gets 12 px of padding after it.
                if (index < entries.length - 1) {
                    entries[index].setPadding(0, 12, 0, 0);
                }
            }
        }

        menu.setItems(entries, titleId, -1, -23, flags, 2);
        menu.runMenu(40, true, 0);
        menu.closeMenu(40, true, false);
    }

    /**
     * Asks a one-line question (titleId) with choices, and returns the chosen handle or the raw
     * result code. Row 0 is the unselectable title, so focus starts at row 1.
     */
    static int selectFromList(int titleId, int[] choices, int cancelKey, Widget owner, int flags) {
        Element[] entries = new Element[choices.length + 1];
        entries[0] = new Element(0, 4, 0, 0);
        entries[0].setAsText(0, titleId, 1 << 14);

        for (int index = 0; index < choices.length; ++index) {
            entries[index + 1] = new Element();
            entries[index + 1].setAsText(choices[index], choices[index], (1 << 17) | (1 << 14));
        }

        ListMenu menu = new ListMenu();
        menu.parent = owner;
        boolean cancelMapped = false;
        // With no cancel key given and a 21 among the choices, the right soft key sends -22, and
        // that is returned as 21. With noYesKeys, cancelling therefore counts as choosing 21.
        if (cancelKey == -1) {
            for (int index = 0; index < choices.length; ++index) {
                if (choices[index] == 21) {
                    cancelKey = -22;
                    cancelMapped = true;
                }
            }
        }

        menu.setItems(entries, -1, -24, cancelKey, flags | (1 << 13) | (1 << 9), 0);
        menu.selectIndex(1, false);
        int action = menu.runMenu(40, true, 0);
        menu.closeMenu(40, true, true);
        if (cancelMapped && action == -22) {
            return 21;
        } else {
            if (action == -24) {
                action = menu.getSelectedItem().handle;
            }

            return action;
        }
    }

    static void stopMusic() {
        Sound.setMusic(-1, 258);
    }

    static void showLoading() {
        Game.enterState(true, -1);
    }
}
