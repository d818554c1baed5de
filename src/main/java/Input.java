/*
 * Runs menu and dialog screens built from arrays of LayoutNode items. showItems stores the items
 * and flags and calls layout, which measures the items and derives the visible span, the scroll
 * limits and the open and closed positions. runModal then runs the scene until an item or a key
 * raises a result through setPendingItem. Each tick, onTick eases the open/close animation and the
 * content scroll toward their targets, updates the items and maps triggered keys to selection
 * moves or result codes. paintOverlay draws the parent, the frame or header strip, a scrollbar and
 * the visible items. The static methods build concrete menus and chain them, passing an earlier
 * Input as parentScreen so it stays drawn behind; every runModal is followed by updateCommands,
 * which clears the soft keys and plays the closing animation.
 */
import javax.microedition.lcdui.Graphics;

final class Input extends GraphicsUtil
{

    /**
     * Screen.redrawCount at the last layout; runModal and onTick compare it with the current count
     * and redo layout when the screen has been redrawn since.
     */
    private int lastRefresh = 0;
    /**
     * Vertical centre of the content area, taken from anchorFor; paintOverlay centres the frame on
     * it and, when nothing scrolls, centres the content on it too.
     */
    private int anchorY;
    /**
     * Vertical shift of the header strip; it eases between 0 (shown) and minus the header sprite
     * height (pushed above the top).
     */
    private int yOffset;
    /**
     * Current content scroll offset: 0 at the top and negative as content moves up, kept within
     * -maxScroll..0 outside wrap mode; onTick eases it toward scrollPositions[0].
     */
    private int scrollPos;
    /**
     * Scroll animation endpoints: [0] is the target offset, [1] the offset when the animation
     * began.
     */
    private int[] scrollPositions;
    /**
     * Height of the visible content window; in 0x4000 mode this value itself is animated between
     * the open height and 0.
     */
    int viewHeight;
    /**
     * Countdown for the open/close animation; it starts at 256 and drops by 32 per tick, so an
     * animation lasts eight ticks.
     */
    private int easingSteps = 0;
    /**
     * Countdown for the content scroll animation, run the same way as easingSteps.
     */
    private int easingRemaining = 0;
    /**
     * [0] current open/close target, [1] value when the animation began, [2] open position, [3]
     * closed position; snapToItem and animateToItem take an index into this array.
     */
    private int[] scrollTargets;
    /**
     * Pixels between consecutive items; every size sum, scroll target and paint loop adds it
     * between non-null items.
     */
    private int itemGap = 0;
    /**
     * In 0x8000 mode the summed getY extents of the items with gaps, which is the period of the
     * wrapping strip; otherwise the widest item plus 6.
     */
    private int pageSpan = 0;
    /**
     * Total scrollable length in vertical mode (summed getX extents plus 6); in 0x8000 mode the
     * tallest item.
     */
    private int contentSpan = 0;
    /**
     * Furthest distance scrollPos may move below 0; 0 means the content does not scroll.
     */
    private int maxScroll = 0;
    /**
     * Distance of one page scroll, half the visible window; 0 in 0x8000 mode.
     */
    private int scrollStep = 0;
    /**
     * Items in display order; null entries act as gaps that layout, navigation and painting skip.
     */
    private LayoutNode items[] = null;
    private int headerIconId = -1;
    /**
     * Result code raised by keys in the 0x2000300 mask and default label for soft-key slot 0; -1
     * disables both.
     */
    private int upAction = -1;
    /**
     * Result code raised by keys in the 0x400 mask and default label for soft-key slot 1; -1
     * disables both.
     */
    private int downAction = -1;
    /**
     * Item that was focused when the last result was raised; callers read its slot after runModal.
     */
    private LayoutNode pendingItem = null;
    /**
     * Code stored by setPendingItem and returned by runModal; -1 while nothing has been raised.
     */
    private int resultCode = -1;
    /**
     * Ticks since text reveal started, used to limit drawn characters; -1 when reveal is off.
     */
    private int idleTicks;
    /**
     * Screen drawn beneath this one, ticked with it and sent the same events; it also supplies
     * getXFixed and getYFixed.
     */
    GraphicsUtil parentScreen = null;
    /**
     * Menu sprite sheets shared by every instance: [0] header strip, [1] banner, [2] footer, as
     * the draw methods use them.
     */
    static SpriteSheet sprites[] = null;
    /**
     * Index of the focused item, or -1 when none is focused.
     */
    private int selectedItem;
    /**
     * Index into scrollTargets where the frame rests or is heading; 2 is open, 3 is closed.
     */
    private int focusIndex = 2;
    /**
     * Slot ids of the main menu entries; each -1 becomes an empty gap in showDialog.
     */
    private static int mainMenuCommands[] = {
        41, 42, 68, 22, 3, 38, -1, -1, 2
    };
    private static final int optionCommands[] = {
        65, 66, 67
    };
    private static final int setupCommands[] = {
        43, 61
    };
    private static final int confirmCommands[] = {
        46, 47, 48
    };
    private static final int lengthOptions[] = {
        12, 22, 37
    };
    private static final int setupItemIds[] = {
        44, 45, 49, 56, 59
    };
    /**
     * One list of choices for each setupItemIds entry, in the same order; selectedOptions holds
     * the chosen index of each and keeps it between visits to the setup screen.
     */
    private static final int optionSets[][] = {
        RaceGame.worldLabels, confirmCommands, RaceGame.partLabels, RaceGame.stripLabels, RankingGame.OPTION_CODES
    };
    private static int selectedOptions[] = {
        0, 1, 0, 1, 1
    };
    private static final int worldCommands[] = RankingGame.codeRangeC;
    private static final int continueCommands[] = {
        63, 62
    };
    private static final int listCommands[] = {
        23, 24
    };
    static final int okCancelCodes[] = {
        20, 21
    };
    static final int cancelOkCodes[] = {
        21, 20
    };
    /**
     * Background scene reused by every main menu run until resetMenus drops it.
     */
    private static GraphicsUtil rootScreen = null;
    /**
     * Main menu entry that was focused when the menu was last left, restored on the next run.
     */
    private static int savedSelection = 0;

    static 
    {
        int ai[] = {
            77, 14
        };
    }

    /**
     * scrollTargets holds the four open/close positions and scrollPositions the two scroll
     * endpoints; both are overwritten by every layout.
     */
    Input()
    {
        scrollTargets = new int[4];
        scrollPositions = new int[2];
    }

    static boolean spritesLoaded()
    {
        return sprites != null;
    }

    /**
     * Spends a third of the progress budget i, fills three sprite sheets from the "/menu" package
     * and loads sound 0 from the same storage.
     */
    static void loadMenuSprites(int i)
    {
        int j = i / 3;


        Storage storage = Storage.loadPackage("/menu", null, false, j);
        sprites = new SpriteSheet[3];
        storage.fillFromEntries(1, 0, sprites);
        Sound.loadSound(0, storage);

    }

    /**
     * i is the header text id (-1 none), j and k the up and down result codes, l a flag set that
     * replaces every earlier flag, and i1 the item gap. A null array becomes an empty list, the
     * selection is cleared, and with 0x20000 the menu starts closed (index 3) so runModal can
     * animate it open.
     */
    final void showItems(LayoutNode alayoutnode[], int i, int j, int k, int l, int i1)
    {
        clearFlags();
        setFlag(l, true);
        if(alayoutnode == null)
            alayoutnode = new LayoutNode[0];
        items = alayoutnode;
        headerIconId = i;
        upAction = j;
        downAction = k;
        itemGap = i1;
        selectedItem = -1;
        focusIndex = hasFlag(131072) ? 3 : 2;
        layout();
    }

    /**
     * Screen height left below the header value, minus the header sprite when a header is shown;
     * for example 320 - 20 - 30 = 270.
     */
    private static int availableHeight(boolean flag)
    {
        int i = Screen.viewHeight - Screen.headerValue;
        if(flag)
            i -= sprites[0].frameBounds[3];
        return i;
    }

    /**
     * Centre of the available area, moved down past the header sprite when one is shown; with the
     * numbers above the result is offsetY + 135 + 30.
     */
    static int anchorFor(boolean flag)
    {
        int i = Screen.offsetY + (availableHeight(flag) >> 1);
        if(flag)
            i += sprites[0].frameBounds[3];
        return i;
    }

    /**
     * Must run before painting or navigation: it fixes the sizes, the scroll limits and the
     * animation endpoints that everything else reads. Its last step sets flag 128, which dispatch
     * treats as "layout current".
     */
    private void layout()
    {
        lastRefresh = Screen.redrawCount;
        Screen.updateHeader();
        boolean flag = hasFlag(0x4000);
        boolean flag1 = hasFlag(0x8000);
        // A header is shown in 0x8000 mode, or when a header text is given outside 0x4000 mode;
        // the result is stored as flag 4096, which snapToItem and animateToItem test.
        boolean flag2 = flag1 || headerIconId != -1 && !flag;
        setFlag(4096, flag2);
        int i = availableHeight(flag2);
        anchorY = anchorFor(flag2);
        int j;
        // In 0x4000 mode the window starts at half the screen height; otherwise it fills the whole
        // available height.
        if(flag)
            j = Screen.viewHeight / 2;
        else
            j = i;
        // In 0x8000 mode items are laid out in a row across the full screen width, and maxScroll
        // measures how far that row overflows the width; no page scrolling applies here.
        if(flag1)
        {
            for(int i1 = 0; i1 < items.length; i1++)
                if(items[i1] != null)
                    items[i1].layout(Screen.viewWidth);

            pageSpan = totalWidth(true);
            contentSpan = totalHeight(true);
            maxScroll = pageSpan - Screen.viewWidth;
            if(maxScroll <= 0)
                maxScroll = 0;
            scrollStep = 0;
        } else
        {
            // Items get the screen width less 14 pixels for margins and the scrollbar, and 2 more
            // in 0x4000 mode for the frame border.
            int j1 = Screen.viewWidth - 14;
            if(flag)
                j1 -= 2;
            if(headerIconId >= 0 && flag2)
                LocalizedText.layoutEntry(headerIconId, 0, 0);
            for(int k1 = 0; k1 < items.length; k1++)
                if(items[k1] != null)
                    items[k1].layout(j1);

            contentSpan = totalHeight(false) + 6;
            pageSpan = totalWidth(false) + 6;
            // With 0x80000 in 0x4000 mode the window fits the content, capped at the available
            // height, and scrolling is turned off. Example: contentSpan 150, available 200 gives j
            // = 150 and maxScroll 0. Without the flag, on a 320 screen j = min(160, 150) = 150;
            // with contentSpan 400 instead, j = 160, maxScroll = 240 and scrollStep = 80.
            boolean flag3 = hasFlag(0x80000);
            if(flag)
            {
                if(flag3)
                {
                    j = contentSpan;
                    if(j > i)
                        j = i;
                }
                if(contentSpan < j)
                    j = contentSpan;
                if(0 > j)
                    j = 0;
            }
            maxScroll = contentSpan - j;
            if(maxScroll <= 0 || flag3)
                maxScroll = 0;
            scrollStep = j / 2;
        }
        // Every layout returns the content to its top before the selection is scrolled back into
        // view below.
        int l1 = 0;
        scrollPos = l1;
        // In 0x4000 mode the window opens to height j and closes to 0; otherwise the computed
        // height is used directly.
        if(flag)
        {
            scrollTargets[0] = j;
            scrollTargets[2] = j;
            scrollTargets[3] = 0;
        } else
        {
            viewHeight = j;
        }
        // The header strip rests at 0 and hides at minus its sprite height; when both modes apply,
        // these values replace the popup ones.
        if(flag2)
        {
            scrollTargets[0] = 0;
            scrollTargets[2] = 0;
            scrollTargets[3] = -sprites[0].frameBounds[3];
        } else
        {
            yOffset = 0;
        }
        scrollPositions[0] = scrollPos;
        int i2 = 0;
        easingSteps = i2;
        easingRemaining = 0;
        int j2 = 0;
        // With 0x4000000 the text reveal restarts from 0 on every layout; otherwise it is turned
        // off.
        idleTicks = hasFlag(0x4000000) ? j2 : -1;
        // Jumps to the resting position without animating; 0x10000000 keeps the current animated
        // position instead.
        if(!hasFlag(0x10000000))
            snapToItem(focusIndex);
        // Scrolls the kept selection back into view using the new sizes, without animation.
        scrollToIndex(selectedItem, false);
        setFlag(128, true);
    }

    /**
     * Sets the animated value straight to the target. It still raises 0x40000000, so a closing
     * menu gets one more tick before onTick reports that it has finished.
     */
    private void snapToItem(int i)
    {
        if(hasFlag(0x4000))
            viewHeight = scrollTargets[i];
        else
        if(hasFlag(4096))
            yOffset = scrollTargets[i];
        easingSteps = 0;
        setFlag(0x40000000, true);
        focusIndex = i;
    }

    /**
     * Records the current value as the start, sets the target to position i and starts an
     * eight-tick animation in onTick.
     */
    private void animateToItem(int i)
    {
        if(hasFlag(0x4000))
            scrollTargets[1] = viewHeight;
        else
        if(hasFlag(4096))
            scrollTargets[1] = yOffset;
        scrollTargets[0] = scrollTargets[i];
        easingSteps = 256;
        setFlag(0x40000000, true);
        focusIndex = i;
    }

    /**
     * i is the scene argument passed on when the closing animation runs, flag makes that animation
     * actually run, and flag1 clears the soft-key labels. With 0x100000 a slot is cleared only
     * when the matching action is set.
     */
    final void updateCommands(int i, boolean flag, boolean flag1)
    {
        boolean flag2 = hasFlag(0x100000);
        if(flag1 && (!flag2 || upAction != -1))
            Screen.setSlot(0, -1);
        if(flag1 && (!flag2 || downAction != -1))
            Screen.setSlot(1, -1);
        // The close runs once per modal run, since runModal clears 0x400000 and this sets it, and
        // only for menus with 0x40000. In 0x4000 mode the frame snaps shut; otherwise it animates
        // to position 3.
        if(!hasFlag(0x400000) && hasFlag(0x40000))
        {
            if(hasFlag(0x4000))
                snapToItem(3);
            else
                animateToItem(3);
            setFlag(0x400000, true);
            if(flag)
                scaleComponent(i, 0);
        }
        // Drops the keys that are still triggered so the key that closed the menu does not also
        // act on the next screen.
        if(flag && !(resultCode == -1))
            Screen.clearTriggers();
    }

    /**
     * Relayouts if the screen was redrawn since the last layout, clears the closing flag and opens
     * the frame.
     */
    final int runModal(int i, boolean flag, int l)
    {
        resultCode = -1;
        if(lastRefresh != Screen.redrawCount)
            layout();
        setFlag(0x400000, false);
        // With 0x20000 outside 0x4000 mode the frame animates open from its closed position;
        // otherwise it appears at once.
        if(hasFlag(0x20000) && !hasFlag(0x4000))
            animateToItem(2);
        else
            snapToItem(2);
        if(flag)
        {
            Screen.clearTriggers();
            scaleComponent(i, l);
        }
        // resultCode is whatever setPendingItem stored while the scene ran, or -1 when nothing was
        // raised.
        return resultCode;
    }

    /**
     * Runs this menu as the active scene. For an Input parent, flag 64 makes its onTick skip key
     * handling while this one runs.
     */
    private void scaleComponent(int i, int l)
    {
        int i1 = 0;
        // The parent is flagged only if it was not already flagged, and only a flag set here is
        // cleared, so an outer menu's flag 64 survives nested menus.
        if(parentScreen != null && !parentScreen.hasFlag(64))
            i1 = 1;
        if(i1 != 0)
            parentScreen.setFlag(64, true);
        boolean flag = Screen.repeatEnabled;
        // 0x2000000 turns key repeat off for this run; the earlier setting is restored afterwards.
        Screen.repeatEnabled = !hasFlag(0x2000000);
        Screen.runScene(this, i, 1, l);
        Screen.repeatEnabled = flag;
        if(i1 != 0)
            parentScreen.setFlag(64, false);
    }

    /**
     * Flag 1 is raised together with the code; runModal later returns the code and callers read
     * pendingItem.
     */
    final void setPendingItem(LayoutNode layoutnode, int i)
    {
        pendingItem = layoutnode;
        resultCode = i;
        setFlag(1, true);
    }

    /**
     * Returns the index field of the i-th item of kind 19, counting only such items; for example,
     * i = 2 gives the third one. It returns 0 when there are fewer.
     */
    private int getOptionValue(int i)
    {
        for(int j = 0; j < items.length; j++)
        {
            LayoutNode layoutnode = items[j];
            if(layoutnode.getKind() != 19)
                continue;
            if(i == 0)
                return layoutnode.index;
            i--;
        }

        return 0;
    }

    /**
     * Returns null when nothing is focused.
     */
    final LayoutNode getSelectedItem()
    {
        if(selectedItem >= 0)
            return items[selectedItem];
        else
            return null;
    }

    final int getSelectedIndex()
    {
        return selectedItem;
    }

    /**
     * Unfocuses the old item first. A negative index or a null item clears the selection; a
     * non-null item without 0x20000 is not selectable and leaves selectedItem as it was. flag
     * makes the scroll into view animate.
     */
    final void setSelectedIndex(int i, boolean flag)
    {
        if(selectedItem >= 0)
            items[selectedItem].setFocused(false);
        if(i < 0 || items[i] == null)
        {
            selectedItem = -1;
            return;
        }
        if(items[i].hasFlag(0x20000))
        {
            items[i].setFocused(true);
            selectedItem = i;
            scrollToIndex(i, flag);
            if(this == Screen.activeScene);
        }
    }

    /**
     * Returns the change in scroll offset that brings item i into view, or 0 if it already fits.
     * The getY/getX roles swap between row mode and column mode. It sums the extents and gaps of
     * the items before i and adds the current target offset, which gives the item's start relative
     * to the window.
     */
    private int computeScrollTarget(int i)
    {
        int j = 0;
        if(items[i] != null)
        {
            boolean flag = hasFlag(0x8000);
            int j1;
            int j2;
            if(flag)
            {
                j1 = Screen.viewWidth;
                j2 = items[i].getY();
            } else
            {
                // Usable length is the open height in 0x4000 mode, otherwise viewHeight, less the
                // 6 pixels of padding.
                j1 = (hasFlag(0x4000) ? scrollTargets[2] : viewHeight) - 6;
                j2 = items[i].getX();
            }
            j = 0;
            for(int k2 = 0; k2 < i; k2++)
                if(items[k2] != null)
                {
                    if(j != 0)
                        j += itemGap;
                    j += flag ? items[k2].getY() : items[k2].getX();
                }

            j += scrollPositions[0];
            // With 256 the item is centred. Example: usable length 94, extent 30, gap 4 and item 3
            // starting at 98 give (64 >> 1) - 4 - 98 = -70.
            if(hasFlag(256))
            {
                j = (j1 - j2 >> 1) - (i == 0 ? 0 : itemGap) - j;
            } else
            if(j < 0 || j2 > j1)
                j = -j;
            else
            if(j > j1 - j2)
            {
                int i3 = j1 - j2 - j;
                j = i3;
            } else
            {
                j = 0;
            }
        }
        return j;
    }

    /**
     * Moves the target offset by computeScrollTarget's result and records the current offset as
     * the animation start; without flag it jumps there at once.
     */
    private void scrollToIndex(int i, boolean flag)
    {
        if(i >= 0)
        {
            int j = computeScrollTarget(i);
            int k = scrollPositions[0];
            // With 1024 in 0x8000 mode the row wraps, so the target is not clamped.
            if(hasFlag(1024))
            {
                if(hasFlag(0x8000))
                {
                    int l2;
                    if(j < 0)
                        l2 = j + pageSpan;
                    else
                        l2 = j - pageSpan;
                    // Takes the shorter way round: pageSpan 300 and j = 200 give l2 = -100, so the
                    // row moves by -100.
                    if(Math.abs(j) < Math.abs(l2))
                        k += j;
                    else
                        k += l2;
                    // Keeps the target within -pageSpan..0 and shifts scrollPos by the same
                    // amount, so the running animation continues without a jump.
                    if(k < -pageSpan)
                    {
                        k += pageSpan;
                        scrollPos += pageSpan;
                    } else
                    if(k > 0)
                    {
                        k -= pageSpan;
                        scrollPos -= pageSpan;
                    }
                }
            } else
            {
                // Outside wrap mode the target is clamped: a target of -34 with maxScroll 240
                // stays -34, and a positive value becomes 0.
                k += j;
                if(k < -maxScroll)
                    k = -maxScroll;
                else
                if(k > 0)
                    k = 0;
            }
            scrollPositions[1] = scrollPos;
            scrollPositions[0] = k;
            if(flag)
                easingRemaining = 256;
            else
                scrollPos = k;
        }
    }

    /**
     * Animates the content one scrollStep toward the end (flag true, more negative) or toward the
     * start, clamped to the scroll range; it does nothing when the content does not scroll.
     */
    private void scrollByStep(boolean flag)
    {
        if(maxScroll > 0)
        {
            int i = scrollPositions[0];
            if(flag)
            {
                i -= scrollStep;
                if(i < -maxScroll)
                    i = -maxScroll;
            } else
            {
                i += scrollStep;
                if(i > 0)
                    i = 0;
            }
            scrollPositions[1] = scrollPos;
            scrollPositions[0] = i;
            easingRemaining = 256;
        }
    }

    /**
     * Moves focus to the next or previous selectable item (non-null with 0x20000) and scrolls it
     * into view. With 512 it wraps to the first or last selectable item; otherwise focus stays at
     * the end.
     */
    private void selectNextItem(boolean flag)
    {
        if(flag)
        {
            int i;
            for(i = selectedItem + 1; i < items.length && (items[i] == null || !items[i].hasFlag(0x20000)); i++);
            if(i < items.length && items[i] != null)
            {
                setSelectedIndex(i, true);
                return;
            }
            if(hasFlag(512))
            {
                int j;
                for(j = 0; j < items.length && (items[j] == null || !items[j].hasFlag(0x20000)); j++);
                if(j < items.length && items[j] != null)
                    setSelectedIndex(j, true);
                return;
            }
        } else
        {
            int k;
            for(k = selectedItem - 1; k >= 0 && (items[k] == null || !items[k].hasFlag(0x20000)); k--);
            if(k >= 0 && items[k] != null)
            {
                setSelectedIndex(k, true);
                return;
            }
            if(hasFlag(512))
            {
                int l;
                for(l = items.length - 1; l >= 0 && (items[l] == null || !items[l].hasFlag(0x20000)); l--);
                if(l >= 0 && items[l] != null)
                    setSelectedIndex(l, true);
                return;
            }
        }
    }

    /**
     * Vertical navigation: moves to the neighbouring selectable item only if reaching it needs
     * less than one scrollStep of scrolling. Otherwise it scrolls a step, so long unselectable
     * content can still be read.
     */
    private void scrollOrSelect(boolean flag)
    {
        if(flag)
        {
            int i;
            for(i = selectedItem + 1; i < items.length && (items[i] == null || !items[i].hasFlag(0x20000)); i++);
            if(i < items.length && items[i] != null)
            {
                int j = computeScrollTarget(i);
                // Example: with scrollStep 80, a next item needing -34 is selected directly, while
                // one needing -120 first causes an 80-pixel scroll. With 8192 the item is always
                // selected.
                if(!hasFlag(8192) && Math.abs(j) >= scrollStep)
                {
                    scrollByStep(flag);
                    return;
                }
                setSelectedIndex(i, true);
                return;
            }
            // With no selectable item left, the remaining content is scrolled before any wrap with
            // 512 is allowed.
            if(scrollPositions[0] > -maxScroll)
            {
                scrollByStep(flag);
                return;
            }
            if(hasFlag(512))
            {
                int k = 0;
                while(k < items.length && (items[k] == null || !items[k].hasFlag(0x20000))) 
                    k++;
                if(k < items.length && items[k] != null)
                    setSelectedIndex(k, true);
            }
        } else
        {
            int l;
            for(l = selectedItem - 1; l >= 0 && (items[l] == null || !items[l].hasFlag(0x20000)); l--);
            if(l >= 0 && items[l] != null)
            {
                int i1 = computeScrollTarget(l);
                if(!hasFlag(8192) && Math.abs(i1) >= scrollStep)
                {
                    scrollByStep(flag);
                    return;
                }
                setSelectedIndex(l, true);
                return;
            }
            if(scrollPositions[0] < 0)
            {
                scrollByStep(flag);
                return;
            }
            if(hasFlag(512))
            {
                int j1 = items.length - 1;
                while(j1 >= 0 && (items[j1] == null || !items[j1].hasFlag(0x20000))) 
                    j1--;
                if(j1 >= 0 && items[j1] != null)
                    setSelectedIndex(j1, true);
            }
        }
    }

    /**
     * Along-the-row size from getY: with flag it sums the extents plus gaps (extents 40, 50 with
     * gap 4 give 94); without flag it returns the largest extent.
     */
    private int totalWidth(boolean flag)
    {
        int i = 0;
        int j = 0;
        for(int l = 0; l < items.length; l++)
            if(items[l] != null)
            {
                int i1 = items[l].getY();
                if(flag)
                {
                    if(i != 0)
                        i += itemGap;
                    i += i1;
                } else
                if(i1 > i)
                    i = i1;
            }

        return i;
    }

    /**
     * Column size from getX: with flag it returns the largest extent; without flag it sums the
     * extents plus gaps.
     */
    private int totalHeight(boolean flag)
    {
        int i = 0;
        for(int j = 0; j < items.length; j++)
            if(items[j] != null)
            {
                int l = items[j].getX();
                if(flag)
                {
                    if(l > i)
                        i = l;
                } else
                {
                    if(i != 0)
                        i += itemGap;
                    i += l;
                    continue;
                }
            }

        return i;
    }

    /**
     * Per-tick update: relayout if needed, tick the parent, advance both animations, update items,
     * then map keys unless the menu is closing or a child menu is on top.
     */
    final void onTick()
    {
        if(lastRefresh != Screen.redrawCount)
            layout();
        if(parentScreen != null)
            parentScreen.onTick();
        // Captured before this tick's animation step: it is true only if no open/close animation
        // was running, so a closing menu reports completion one tick after its animation ends.
        int i = !hasFlag(0x40000000) ? 1 : 0;
        if(easingSteps > 0)
        {
            // Counts down by 32; easeCurveLong maps the remaining count to a weight k for the
            // start value. For target 160, start 0 and k 64, the value is (160 * 192 + 0 * 64) >>
            // 8 = 120.
            easingSteps -= 32;
            if(easingSteps < 0)
                easingSteps = 0;
            int k;
            if(easingSteps == 256)
                k = 256;
            else
                k = GraphicsUtil.easeCurveLong(easingSteps);
            if(k == 0)
                easingSteps = 0;
            boolean flag = true;
            if(hasFlag(0x4000))
            {
                if(viewHeight != scrollTargets[0])
                {
                    viewHeight = (scrollTargets[0] * (256 - k) + scrollTargets[1] * k) >> 8;
                    if(viewHeight == scrollTargets[0])
                        flag = true;
                    else
                        flag = false;
                }
            } else
            if(hasFlag(4096) && yOffset != scrollTargets[0])
            {
                yOffset = (scrollTargets[0] * (256 - k) + scrollTargets[1] * k) >> 8;
                if(yOffset == scrollTargets[0])
                    flag = true;
                else
                    flag = false;
            }
            // The animation also stops once the value reaches its target, or at once when no
            // animated value applies in the current mode.
            if(flag)
                easingSteps = 0;
        }
        if(easingSteps == 0)
            setFlag(0x40000000, false);
        // The content scroll uses the same eight-tick countdown and easing, and it ends early once
        // scrollPos reaches the target.
        if(easingRemaining > 0)
        {
            easingRemaining -= 32;
            if(easingRemaining < 0)
                easingRemaining = 0;
            int i1;
            if(easingRemaining == 256)
                i1 = 256;
            else
                i1 = GraphicsUtil.easeCurveLong(easingRemaining);
            if(i1 == 0)
                easingRemaining = 0;
            if(scrollPos != scrollPositions[0])
            {
                scrollPos = (scrollPositions[0] * (256 - i1) + scrollPositions[1] * i1) >> 8;
                if(scrollPos == scrollPositions[0])
                    easingRemaining = 0;
            }
        }
        // While closing, items are not updated and keys are ignored; flag 1 is raised once the
        // closing animation is over.
        if(hasFlag(0x400000))
        {
            if(i != 0)
                setFlag(1, true);
            return;
        }
        for(int l = 0; l < items.length; l++)
            if(items[l] != null)
                items[l].update(this);

        // Counts up until it reaches Integer.MAX_VALUE and stays there, so the reveal limit keeps
        // growing without overflowing.
        if(idleTicks >= 0 && idleTicks < 0x7fffffff)
            idleTicks++;
        boolean flag1 = hasFlag(0x8000);
        // Flag 64 is set by scaleComponent while a child menu runs on top of this one.
        if(!hasFlag(64))
        {
            int j1 = Screen.getTriggeredKeys();
            if(j1 != 0)
            {
                // While text is still being revealed, the first key in the 0x12000340 mask only
                // ends the reveal and is consumed.
                if(idleTicks >= 0 && !hasFlag(0x8000000) && (j1 & 0x12000340) != 0)
                {
                    idleTicks = -1;
                } else
                if((j1 & 0x2000300) != 0)
                {
                    if(upAction != -1)
                    {
                        LayoutNode layoutnode;
                        if(selectedItem < 0)
                            layoutnode = null;
                        else
                            layoutnode = items[selectedItem];
                        setPendingItem(layoutnode, upAction);
                    }
                } else
                if((j1 & 0x400) != 0)
                {
                    if(downAction != -1)
                    {
                        LayoutNode layoutnode1;
                        if(selectedItem < 0)
                            layoutnode1 = null;
                        else
                            layoutnode1 = items[selectedItem];
                        setPendingItem(layoutnode1, downAction);
                    }
                } else
                if((j1 & 0x10000040) != 0)
                {
                    if(!flag1)
                        scrollOrSelect(true);
                } else
                if((j1 & 0x400002) != 0)
                {
                    if(!flag1)
                        scrollOrSelect(false);
                } else
                if((j1 & 0x4000020) != 0)
                {
                    if(flag1)
                        selectNextItem(true);
                    else
                    if(hasFlag(0x1000000))
                    {
                        LayoutNode layoutnode2;
                        if(selectedItem < 0)
                            layoutnode2 = null;
                        else
                            layoutnode2 = items[selectedItem];
                        setPendingItem(layoutnode2, -12);
                    }
                } else
                if((j1 & 0x1000004) != 0)
                {
                    if(flag1)
                        selectNextItem(false);
                    else
                    if(hasFlag(0x800000))
                    {
                        LayoutNode layoutnode3;
                        if(selectedItem < 0)
                            layoutnode3 = null;
                        else
                            layoutnode3 = items[selectedItem];
                        setPendingItem(layoutnode3, -13);
                    }
                }
            }
            // Soft-key labels come from the focused item's keys when it has them, otherwise from
            // upAction and downAction; with 0x100000 a -1 does not overwrite a slot.
            boolean flag2 = hasFlag(0x100000);
            int i2;
            if(selectedItem >= 0 && items[selectedItem].getPrimaryKey() != -1)
                i2 = items[selectedItem].getPrimaryKey();
            else
                i2 = upAction;
            if(!flag2 || i2 != -1)
                Screen.setSlot(0, i2);
            boolean flag3 = i2 == -23;
            if(selectedItem >= 0 && items[selectedItem].getSecondaryKey() != -1)
                i2 = items[selectedItem].getSecondaryKey();
            else
                i2 = downAction;
            if(!flag2 || i2 != -1)
                Screen.setSlot(1, i2);
            flag3 |= i2 == -23;
            // If either slot shows -23, a key in the 0x40000 mask raises -23 for the focused item.
            if(flag3 && (j1 & 0x40000) != 0)
            {
                LayoutNode layoutnode4;
                if(selectedItem < 0)
                    layoutnode4 = null;
                else
                    layoutnode4 = items[selectedItem];
                setPendingItem(layoutnode4, -23);
            }
        }
    }

    /**
     * Fills a band of height j at y i across the view width with a vertical gradient in two fixed
     * orange colours.
     */
    static void drawHighlight(Graphics g, int i, int j)
    {
        drawGradient(g, Screen.offsetX, i, Screen.viewWidth, j, 5, 0xffba29, 0xf66e20, true);
    }

    /**
     * Draws a dark box with a 2-pixel white border just outside it; when flag is set it also clips
     * drawing to the box. A height of 0 draws nothing.
     */
    static void drawSelectionBox(Graphics g, int i, int j, boolean flag)
    {
        int k = Screen.offsetX + 1;
        int l = Screen.viewWidth - 2;
        if(j > 0)
        {
            g.setColor(0x0b0b0b);
            g.fillRect(k, i, l, j);
            g.setColor(0xffffff);
            for(int i1 = 1; i1 <= 2; i1++)
                g.drawRect(k - i1, i - i1, l + (i1 << 1) - 1, j + (i1 << 1) - 1);

        }
        if(flag)
            Screen.clipRect(g, k, i, l, j);
    }

    /**
     * Height of the banner sprite's frame.
     */
    static int getSpriteHeight()
    {
        return sprites[1].frameBounds[3];
    }

    /**
     * Returns its y argument unchanged so callers can chain positions.
     */
    static int drawBanner(Graphics g, int i)
    {
        sprites[1].fillTiles(g, Screen.offsetX, i, 1, (byte)0, 0, 1);
        return i;
    }

    static void drawFooter(Graphics g)
    {
        sprites[2].fillTiles(g, Screen.offsetX, Screen.offsetY, 1, (byte)0, 0, 0);
    }

    /**
     * Draws nothing; paintOverlay does all the drawing.
     */
    final void paintScreen(Graphics g)
    {
    }

    /**
     * Paint order: background, parent screen, popup frame or header strip, scrollbar, then the
     * items clipped to the window.
     */
    final void paintOverlay(Graphics g)
    {
        boolean flag = true;
        Input scene = this;
        boolean flag1 = false;
        boolean flag2 = false;
        GraphicsUtil gameScene = null;
        int i = Screen.offsetY;
        int j = Screen.bottomEdge;
        if(scene != null)
        {
            flag1 = scene.hasFlag(0x4000);
            flag2 = scene.hasFlag(0x8000) || scene.headerIconId != -1;
            gameScene = scene.parentScreen;
            flag = !flag1 && scene.hasFlag(2048);
        }
        // The gradient background is drawn only outside 0x4000 mode, and only with 2048 or when
        // there is no parent to show behind.
        if(!flag1 && ((flag) || gameScene == null))
        {
            if (i < j) {
                drawHighlight(g, i, j - i);
            }
        }
        // The parent is drawn beneath; in 0x4000 mode its overlay is drawn too, and 0x20000000
        // adds the footer sprite.
        if(gameScene != null)
        {
            gameScene.paintScreen(g);
            if(flag1)
                gameScene.paintOverlay(g);
            if(scene.hasFlag(0x20000000))
                drawFooter(g);
        }
        if(flag1)
        {
            // The frame is centred on anchorY with the animated height, so it grows and shrinks
            // during the open/close animation.
            drawSelectionBox(g, scene.anchorY - (scene.viewHeight >> 1), scene.viewHeight, false);
        } else
        if(flag2)
        {
            // Row mode draws the items across the header strip, starting at the scroll offset
            // taken modulo the row period.
            if(scene.hasFlag(0x8000))
            {
                int i3 = Screen.offsetY + scene.yOffset;
                sprites[0].fillTiles(g, Screen.offsetX, i3, 1, (byte)0, 0, 1);
                // Example: pageSpan 300 and scrollPos -350 start the row at offsetX - 50. A
                // positive remainder is moved back one period so the row always starts at or left
                // of the edge.
                int j3 = Screen.offsetX + scene.scrollPos % scene.pageSpan;
                if(scene.scrollPos > 0)
                    j3 -= scene.pageSpan;
                int k3 = 0;
                int l3 = 0;
                // Items are centred vertically in the strip using the tallest item height.
                int i4 = (sprites[0].frameBounds[3] - scene.contentSpan >> 1) + i3;
                boolean flag3 = scene.hasFlag(1024);
                int j4 = 0;
                // With 1024 the loop keeps wrapping to item 0 and stops only once an item starts
                // past the right clip edge; without it, the loop ends after the last item.
                do
                {
                    if(j4 >= scene.items.length && !flag3)
                        break;
                    if(j4 == scene.items.length)
                        j4 = 0;
                    if(scene.items[j4] != null)
                    {
                        int k4 = scene.items[j4].getY();
                        // The x span of the item with 0x40000 is recorded so the strip can be
                        // redrawn around it afterwards.
                        if(scene.items[j4].hasFlag(0x40000))
                        {
                            k3 = j3;
                            l3 = j3 + k4;
                        }
                        if(j3 + k4 > Screen.clipX)
                        {
                            if(j3 >= Screen.clipRight)
                                break;
                            int l4 = j3;
                            if(scene.items[j4].hasFlag(0x4000))
                                l4 += scene.items[j4].getY() >> 1;
                            scene.items[j4].paintContent(g, l4, i4, scene);
                        }
                        j3 += k4 + scene.itemGap;
                    }
                    j4++;
                } while(true);
                // Frame 2 of the strip sprite is tiled left and right of the recorded span, so the
                // span itself keeps frame 1.
                if(k3 > Screen.offsetX)
                {
                    Screen.pushClipRect(g, Screen.offsetX, i3, k3 - Screen.offsetX, sprites[0].frameBounds[3]);
                    sprites[0].fillTiles(g, Screen.offsetX, i3, 2, (byte)0, 0, 1);
                    Screen.popClip(g, true);
                }
                if(l3 < Screen.rightEdge)
                {
                    Screen.pushClipRect(g, l3, i3, Screen.rightEdge - l3, sprites[0].frameBounds[3]);
                    sprites[0].fillTiles(g, Screen.offsetX, i3, 2, (byte)0, 0, 1);
                    Screen.popClip(g, true);
                }
            } else
            {
                // The header text is centred horizontally and vertically within the strip sprite,
                // which slides with yOffset.
                int l = scene.yOffset;
                int k1 = scene.headerIconId;
                int k =  Screen.offsetY + l;
                sprites[0].fillTiles(g, Screen.offsetX, k, 1, (byte)0, 0, 1);
                if(k1 != -1)
                {
                    int l2 = sprites[0].frameBounds[3];
                    l2 -= LocalizedText.getHeight(k1);
                    l2 >>= 1;
                    l2 += k;
                    LocalizedText.draw(g, k1, Screen.centerX, l2, true, 0);
                }
            }
        }
        // Column mode: draws the scrollbar when the content scrolls, then the items inside the
        // window.
        if(!scene.hasFlag(0x8000))
        {
            int i1 = scene.anchorY - (scene.viewHeight >> 1);
            boolean flag4 = scene.hasFlag(0x4000);
            int centerX = Screen.centerX;
            int width = Screen.viewWidth;
            int left = Screen.offsetX;
            if(flag4)
            {
                left += 1;
                width -= 2;
            }
            int j2 = left + 3;
            // The scrollbar takes 8 pixels on the right; the track length is the window height
            // less 18 and must be positive.
            if(scene.maxScroll > 0)
            {
                centerX -= 4;
                width -= 8;
                int k2;
                if((k2 = scene.viewHeight - 2 - 16) > 0)
                {
                    int l4 = Screen.rightEdge - 7 - 1 - 1;
                    int l1 = i1 + 8 + 1;
                    g.setColor(0x3f3f3f);
                    int j5;
                    // Arrow bob offset is |(shakeFrame >> 1) % 6 - 2|, which is between 0 and 3.
                    if((j5 = (Screen.shakeFrame >> 1) % 6 - 2) < 0)
                        j5 = -j5;
                    int i2 = j5;
                    int arrowX = l4 + 2;
                    // The upper arrow shows only when content lies above, and the lower one only
                    // when scrollPos can still move further down.
                    if(scene.scrollPos < 0)
                    {
                        int k5 = l1 - 4 - j5 - 1;
                        fillArrow(g, 5, l4, k5, 4);
                        g.fillRect(arrowX, k5 + 4, 3, i2);
                    }
                    if(scene.scrollPos > -scene.maxScroll)
                    {
                        int k5 = l1 + k2 + j5 + 1;
                        fillArrow(g, 6, l4, k5, 4);
                        g.fillRect(arrowX, k5 - j5, 3, i2);
                    }
                    int l5;
                    // The thumb length grows as the share of content shown grows: track 100 and
                    // contentSpan 400 give 100 * 100 / 400 - 2 = 23, with a minimum of 1.
                    if((l5 = k2 * k2 / scene.contentSpan - 2) <= 0)
                        l5 = 1;
                    g.fillRect(l4, l1, 7, k2);
                    l4++;
                    l1++;
                    k2 -= 2;
                    // scrollPos runs from 0 to -maxScroll, so the thumb moves from the top of the
                    // inner track to its end; at half scroll on a 98 track, (98 - 23) / 2 = 37
                    // pixels down.
                    int thumbY = l1 - scene.scrollPos * (k2 - l5) / scene.maxScroll;
                    g.setColor(0);
                    int thumbOffset = thumbY - l1;
                    g.fillRect(l4, l1, 5, thumbOffset - 1);
                    g.fillRect(l4, thumbY + l5 + 1, 5, k2 - thumbOffset - l5 - 1);
                    g.setColor(0x555555);
                    g.fillRect(l4, thumbY, 5, l5);
                }
            }
            int top;
            // When nothing scrolls and 0x10000 is not set, the content is centred on anchorY;
            // otherwise it starts at the window top.
            if(scene.maxScroll == 0 && !scene.hasFlag(0x10000))
            {
                top = scene.anchorY - (scene.contentSpan >> 1);
            } else
            {
                int j1 = flag4 ? scene.scrollTargets[2] : scene.viewHeight;
                top = scene.anchorY - (j1 >> 1);
            }
            Screen.pushClipRect(g, left, i1, width, scene.viewHeight);
            // During reveal, text drawing is limited to two characters per tick since layout.
            if(scene.idleTicks >= 0)
            {
                LocalizedText.setLimit(scene.idleTicks << 1);
            }
            // Items start 3 pixels below the top, moved by the scroll offset. Those wholly above
            // the clip are skipped, and drawing stops at the first item starting below it.
            int i5 = scene.scrollPos + top + 3;
            int i6 = 0;
            do
            {
                if(i6 >= scene.items.length)
                    break;
                if(scene.items[i6] != null)
                {
                    int j6 = scene.items[i6].getX();
                    if(i5 + j6 > Screen.clipY)
                    {
                        if(i5 >= Screen.clipBottom)
                            break;
                        int k5;
                        // Items flagged 0x4000 are drawn at the centre; the others are drawn 3
                        // pixels in from the left edge.
                        if(scene.items[i6].hasFlag(0x4000))
                            k5 = centerX;
                        else
                            k5 = j2;
                        scene.items[i6].paintContent(g, k5, i5, scene);
                    }
                    i5 += j6 + scene.itemGap;
                }
                i6++;
            } while(true);
            // If more than two characters are still hidden after painting, 0x8000000 is set, after
            // which keys no longer just end the reveal. The limit is then reset for other text.
            if(scene.idleTicks >= 0)
            {
                if(LocalizedText.remaining() > 2)
                    scene.setFlag(0x8000000, true);
                LocalizedText.setLimit(-1);
            }
            Screen.popClip(g, true);
        }
    }

    /**
     * Delegates to the parent, or returns 0 without one.
     */
    final int getYFixed()
    {
        if(parentScreen != null)
            return parentScreen.getYFixed();
        else
            return 0;
    }

    final int getXFixed()
    {
        if(parentScreen != null)
            return parentScreen.getXFixed();
        else
            return 0;
    }

    /**
     * Forwards the event to every item and the parent. Layout is redone when this menu or any item
     * lacks flag 128, or for event 5 or 7. Events 0 and 2 play a sound effect when option 1 is 1
     * or 0x200000 is set.
     */
    final void dispatch(int i, int l, int i1)
    {
        boolean flag = !hasFlag(128);
        for(int j2 = 0; j2 < items.length; j2++)
            if(items[j2] != null)
            {
                items[j2].dispatch(i, l, 0);
                flag |= !items[j2].hasFlag(128);
            }

        if(i == 7)
            flag = true;
        else
        if(i == 5)
            flag = true;
        else
        if(i != 3 && (i == 0 || i == 2) && (Storage.options[1] == 1 || hasFlag(0x200000)))
            Sound.playSfx(0x3000b, 1040);
        if(parentScreen != null)
            parentScreen.dispatch(i, l, 0);
        if(flag)
            layout();
        Screen.addProgress(i1);
    }

    /**
     * Builds one centred, selectable image item per id; a negative id leaves a null gap. With
     * 0x8000 in i1 the items also get 0x4000000. The result code for confirming is always -24, and
     * the menu wraps (0x200) and selects without step scrolling (0x2000).
     */
    final void showDialog(int ai[], int i, int l, int i1)
    {
        int j = 0;
        if((i1 & 0x8000) != 0)
            j = 0x4000000;
        LayoutNode layoutnode[] = null;
        int k = 0x20000 | j | 0x4000;
        int ai1[] = ai;
        layoutnode = new LayoutNode[ai.length];
        for(int i2 = 0; i2 < ai1.length; i2++)
            if(ai1[i2] >= 0)
            {
                layoutnode[i2] = new LayoutNode();
                layoutnode[i2].setImageItem(ai1[i2], ai1[i2], k);
            } else
            {
                layoutnode[i2] = null;
            }

        i1 |= 0x200 | 0x2000;
        showItems(layoutnode, -1, -24, l, i1, 0);
        setSelectedIndex(0, false);
    }

    /**
     * Releases the background assets and forces runMainMenu to rebuild its background.
     */
    static void resetMenus()
    {
        WaveBackground.releaseAssets();
        rootScreen = null;
    }

    /**
     * Loads assets if needed and runs the main menu until an entry ends it; returns the slot that
     * ended it (41, 43, 61) or 2 on exit.
     */
    static int runMainMenu(boolean flag)
    {
        int i = !spritesLoaded() ? 1 : 0;
        int j = (rootScreen == null || !Sound.isLoaded(0)) ? 1 : 0;
        int k = Screen.beginProgress(false);
        if(i != 0 || j != 0)
        {
            // A quarter of the progress budget is kept back. When both assets are missing, each
            // gets half of the rest: 100 becomes 75 and then 37 for the sprites and 37 for the
            // background.
            k -= k >> 2;
            if(i != 0)
            {
                if(j != 0)
                    k >>= 1;
                loadMenuSprites(k);
            }
            if(j != 0)
            {
                WaveBackground wavebackground = new WaveBackground();
                WaveBackground.loadTitle(k);
                wavebackground.init();
                rootScreen = wavebackground;
            }
        }
        Storage.syncData();
        Screen.endProgress();
        Input input = new Input();
        input.parentScreen = rootScreen;
        RankingGame.showMenu(true);
        int j1 = -1;
        int i2;
        int i1;
        do
        {
            i2 = 2;
            // The main dialog is rebuilt whenever the locale changes; j1 starts at -1, so the
            // first pass always builds it.
            if(j1 != LocalizedText.currentLocale)
            {
                if(rootScreen != null)
                    Screen.setScene(rootScreen);
                input.showDialog(mainMenuCommands, -1, -22, 0x8000 | 0x100 | 0x400 | 0x800);
                j1 = LocalizedText.currentLocale;
            }
            Screen.setFade(true, false);
            input.setSelectedIndex(savedSelection, false);
            i1 = input.runModal(40, true, 0);
            input.setFlag(0x20000, false);
            input.updateCommands(40, true, false);
            savedSelection = input.selectedItem;
            // -24 means an entry was confirmed; the loop repeats while i1 stays -24, so sub-menus
            // that set i1 to -1 end the main menu.
            if(i1 == -24)
            {
                i2 = input.getSelectedItem().slot;
                // Slot 78 is handled exactly like 41.
                if(i2 == 78)
                    i2 = 41;
                if(i2 == 41)
                {
                    int j3 = 62;
                    RankingGame.loadSave();
                    // When a save has a selection, a continue prompt appears; picking 62 asks for
                    // confirmation, and cancelling (21) shows the prompt again.
                    if(RankingGame.hasSelection())
                    {
                        Input listmenu6 = new Input();
                        listmenu6.showDialog(continueCommands, -1, -23, 537280512);
                        listmenu6.parentScreen = input;
                        do
                        {
                            if((j3 = listmenu6.runModal(40, true, 0)) == -24 && (j3 = listmenu6.getSelectedItem().slot) == 62)
                            {
                                listmenu6.updateCommands(40, true, false);
                                if(selectFromList(65600, cancelOkCodes, -1, input, 537280512) == 21)
                                    j3 = 21;
                            }
                        } while(j3 == 21);
                        listmenu6.updateCommands(40, true, true);
                    }
                    // 62 (or no save) chooses a difficulty; confirming resets the save and stores
                    // the chosen difficulty.
                    if(j3 == 62)
                    {
                        Input listmenu14 = new Input();
                        listmenu14.showDialog(optionCommands, -1, -23, 537280512);
                        listmenu14.parentScreen = input;
                        listmenu14.setSelectedIndex(RankingGame.difficulty, false);
                        j3 = listmenu14.runModal(40, true, 0);
                        listmenu14.updateCommands(40, true, true);
                        if(j3 == -24)
                        {
                            RankingGame.resetSave();
                            RankingGame.difficulty = listmenu14.selectedItem;
                        }
                    }
                    // Any result other than -23 (back) leaves the main menu returning 41.
                    if(j3 != -23)
                        i1 = -1;
                } else
                if(i2 == 42)
                {
                    Input listmenu16 = new Input();
                    listmenu16.showDialog(setupCommands, -1, -23, 537280512);
                    listmenu16.parentScreen = input;
                    int k9;
                    do
                    {
                        k9 = listmenu16.runModal(40, true, 0);
                        listmenu16.updateCommands(40, true, false);
                        if(k9 == -24)
                        {
                            // The command is looked up by the focused index, since these dialogs
                            // have no null gaps.
                            int l9 = setupCommands[listmenu16.selectedItem];
                            if(l9 == 43)
                            {
                                // Entry 0 is the start button (slot 60), which can go back through
                                // -23; each later entry is an option picker built from the
                                // matching choice list and the last chosen index.
                                LayoutNode setupItems[] = new LayoutNode[1 + setupItemIds.length];
                                int l8 = 0x24000;
                                setupItems[0] = new LayoutNode();
                                setupItems[0].setImageItem(60, 60, l8);
                                setupItems[0].setSecondaryKey(-23);
                                setupItems[0].setPadding(0, 3, 0, 0);
                                for(int j10 = 0; j10 < setupItemIds.length; j10++)
                                {
                                    setupItems[j10 + 1] = LayoutNode.obtainNode(setupItems[j10 + 1], setupItemIds[j10], optionSets[j10], selectedOptions[j10], l8);
                                    Trace.log(new StringBuffer().append("Dialog.showPracticeRaceSetup() item ").append(setupItems[j10]).toString());
                                }

                                Input setupMenu = new Input();
                                setupMenu.showItems(setupItems, 43, -1, -23, 8960, 4);
                                int i12 = -1;
                                setupMenu.setSelectedIndex(0, false);
                                boolean started;
                                // Loops until a non -24 result, which closes the screen without
                                // starting, or until start is confirmed; confirming any other
                                // entry just reruns the screen.
                                while(true)
                                {
                                    if(i12 != -1)
                                    {
                                        setupMenu.updateCommands(40, true, false);
                                        started = false;
                                        break;
                                    }
                                    i12 = setupMenu.runModal(40, true, 0);
                                    Trace.log(new StringBuffer().append("Dialog.showPracticeRaceSetup() result ").append(i12).toString());
                                    if(i12 != -24)
                                        continue;
                                    setupMenu.updateCommands(40, true, false);
                                    if(setupMenu.pendingItem.slot != 60)
                                    {
                                        i12 = -1;
                                        continue;
                                    }
                                    // The chosen indices are saved for the next visit and mapped
                                    // through the choice tables to level parameters.
                                    for(int k12 = 0; k12 < selectedOptions.length; k12++)
                                        selectedOptions[k12] = setupMenu.getOptionValue(k12);

                                    int i3 = RaceGame.worldValues[selectedOptions[0]];
                                    int l1 = lengthOptions[selectedOptions[1]];
                                    byte byte24 = RaceGame.partGroups[selectedOptions[2]];
                                    byte byte25 = RaceGame.stripGroups[selectedOptions[3]];
                                    RankingGame.difficulty = selectedOptions[4];
                                    Trace.log(new StringBuffer().append("Dialog.showMainMenu() world ").append(i3).append(" length ").append(l1).append(" partGroup ").append(byte24).append(" stripGroup ").append(byte25).append(" difficulty ").append(RankingGame.difficulty).toString());
                                    RaceGame.startLevel(i3, l1, byte24, byte25);
                                    started = true;
                                    break;
                                }
                                // Starting sets all three loop codes so the setup loop, the main
                                // loop and the method all end, returning 43.
                                if(started)
                                {
                                    i2 = 43;
                                    i1 = -1;
                                    k9 = -1;
                                }
                                continue;
                            }
                            // A world pick followed by a difficulty pick; confirming both stores
                            // them and returns 61.
                            if(l9 == 61)
                            {
                                Input listmenu20 = new Input();
                                listmenu20.showDialog(worldCommands, -1, -23, 537280512);
                                listmenu20.parentScreen = input;
                                int a2 = listmenu20.runModal(40, true, 0);
                                listmenu20.updateCommands(40, true, false);
                                if(a2 == -24)
                                {
                                    Input listmenu25 = new Input();
                                    listmenu25.showDialog(optionCommands, -1, -22, 537280512);
                                    listmenu25.parentScreen = input;
                                    listmenu25.setSelectedIndex(RankingGame.difficulty, false);
                                    k9 = listmenu25.runModal(40, true, 0);
                                    listmenu25.updateCommands(40, true, false);
                                    if(k9 == -24)
                                    {
                                        RankingGame.miniGameType = listmenu20.selectedItem;
                                        RankingGame.difficulty = listmenu25.selectedItem;
                                        i2 = 61;
                                        i1 = -1;
                                        k9 = -1;
                                    }
                                }
                            }
                        }
                    } while(k9 == -24);
                } else
                if(i2 == 22)
                    showSettings(input, false);
                else
                if(i2 == 2)
                    i1 = -22;
                else
                    handleCommand(i2, null, 0);
            }
            // -22 comes from the back key or from entry 2. Stopping the music and confirming with
            // 20 ends the menu; any other answer reopens it.
            if(i1 == -22)
            {
                Sound.setMusic(-1, 258);
                if(selectFromList(18, cancelOkCodes, -1, input, 537280512) != 20)
                {
                    i1 = -24;
                    RankingGame.showMenu(true);
                }
            }
        } while(i1 == -24);
        Sound.setMusic(-1, 258);
        return i2;
    }

    /**
     * Runs the commands of the main menu and of game screens that need no result: 3 save/load, 68
     * rankings for a chosen difficulty, 38 the about screen.
     */
    static void handleCommand(int i, GraphicsUtil gameScene, int l)
    {
        if(i == 3)
        {
            showSaveLoad(null, l);
            return;
        }
        if(i == 68)
        {
            Input listmenu;
            (listmenu = new Input()).showDialog(optionCommands, -1, -23, 0x20024000);
            listmenu.parentScreen = null;
            listmenu.setSelectedIndex(RankingGame.difficulty, false);
            int i1 = listmenu.runModal(40, true, 0);
            listmenu.updateCommands(40, true, true);
            if(i1 == -24)
                RankingGame.showRanking(null, listmenu.selectedItem, l);
            return;
        }
        // The name and version come from the application descriptor properties; a missing name
        // uses text 65573 and a missing version "N/A", placed into text 65576.
        if(i == 38)
        {
            int j1 = l;
            String s = Screen.midlet.getAppProperty("MIDlet-Name");
            LocalizedText localizedtext;
            if(s != null)
                localizedtext = new LocalizedText(s);
            else
                localizedtext = LocalizedText.acquire(65573);
            s = Screen.midlet.getAppProperty("MIDlet-Version");
            if(s == null)
                s = "N/A";
            LocalizedText localizedtext2[];
            (localizedtext2 = new LocalizedText[1])[0] = new LocalizedText(s);
            localizedtext2[0].wrap(0, 0, 0);
            LocalizedText.acquire(65576).setObjects(localizedtext2);
            LayoutNode alayoutnode[] = {
                (new LayoutNode()).setCustomItem(0, localizedtext, 0), (new LayoutNode()).setSpacer(LocalizedText.getLineHeight()), (new LayoutNode()).setImageItem(0, 65575, 0), (new LayoutNode()).setSpacer(LocalizedText.getLineHeight()), (new LayoutNode()).setImageItem(0, 65576, 0)
            };
            Input listmenu2;
            (listmenu2 = new Input()).parentScreen = null;
            listmenu2.showItems(alayoutnode, 38, -1, -23, j1, 2);
            listmenu2.runModal(40, true, 0);
            listmenu2.updateCommands(40, true, false);
        }
    }

    /**
     * Text entry: a grid of character keys from text 71 plus a delete key (72), the text field,
     * and a done button (73). Edits go straight into localizedtext.
     */
    static void showNameInput(GraphicsUtil gameScene, int i, LocalizedText localizedtext)
    {
        if(!spritesLoaded())
        {
            loadMenuSprites(Screen.beginProgress(false));
            Screen.endProgress();
        }
        int l1 = LocalizedText.getLength(71);
        LayoutNode alayoutnode[] = new LayoutNode[l1 + 1];
        int l = -Screen.charSprites.frameBounds[2] >> 1;
        int i2;
        for(i2 = 0; i2 < l1; i2++)
        {
            // Each key shows one byte of text 71; the last grid cell is the delete key.
            alayoutnode[i2] = new LayoutNode(0, 0, l, l);
            alayoutnode[i2].scaleComponent(LocalizedText.getByte(i2), 0x20000);
        }

        alayoutnode[i2] = new LayoutNode();
        alayoutnode[i2].setImageItem(72, 72, 0x20000);
        LayoutNode alayoutnode1[];
        (alayoutnode1 = new LayoutNode[4])[0] = (new LayoutNode()).setImageItem(0, 65605, 0x4000);
        alayoutnode1[1] = (new LayoutNode()).setGroup(0, alayoutnode, 0x924100);
        alayoutnode1[2] = (new LayoutNode()).setCustomItem(0, localizedtext, 0x1a004000);
        alayoutnode1[3] = (new LayoutNode()).setImageItem(73, 73, 0x24000);
        int l2 = 0x2000 | 0x200 | 0x4000 | 0x20000000 | 0x20000 | 0x80000;
        Input layoutmenu1;
        (layoutmenu1 = new Input()).showItems(alayoutnode1, -1, -24, -1, i | l2, 4);
        layoutmenu1.parentScreen = gameScene;
        layoutmenu1.setSelectedIndex(1, false);
        // j1 is the cursor, always at the end of the current text.
        int j1 = localizedtext.length2();
        int j3;
        do
        {
            int k2 = -1;
            j3 = layoutmenu1.runModal(40, true, 0);
            if(j3 == -24)
            {
                if(layoutmenu1.getSelectedItem().slot == 73)
                {
                    j3 = 73;
                } else
                {
                    // Confirming the grid reads the group node's index to find which key is
                    // focused.
                    LayoutNode layoutnode = alayoutnode[alayoutnode1[1].index];
                    if(layoutnode.slot == 72)
                        j3 = 72;
                    else
                        k2 = layoutnode.getResource();
                }
            } else
            if(j3 == -2)
            {
                j3 = layoutmenu1.pendingItem.slot;
            }
            boolean flag = false;
            if(j3 == 72)
            {
                if(j1 > 0)
                {
                    j1--;
                    localizedtext.removeRange(j1, 1);
                    flag = true;
                }
            } else
            if(k2 >= 0 && j1 < 9 && (k2 != 0 || j1 != 0))
            {
                localizedtext.setByte(k2, j1);
                j1++;
                flag = true;
            }
            // Only the text field is laid out again; the other items keep their sizes.
            if(flag)
            {
                alayoutnode1[2].setCustomItem(0, localizedtext, 0x1a004000);
                alayoutnode1[2].layout(Screen.viewWidth - 14);
            }
        } while(j3 != 73);
        // An empty result shows message 70 in the text field for a short scene run before closing.
        if(localizedtext.length2() == 0)
        {
            alayoutnode1[2].setImageItem(0, 70, 0x2004000);
            alayoutnode1[2].layout(Screen.viewWidth - 14);
            Screen.runScene(layoutmenu1, 0, 1, 5);
        }
        layoutmenu1.updateCommands(40, true, false);
    }

    /**
     * Save/load list with one or two entries, two when 0x200000 is set in i. It loops until a non
     * -24 result and keeps the focused entry between passes.
     */
    static void showSaveLoad(GraphicsUtil scene, int i)
    {
        LayoutNode alayoutnode[] = LayoutNode.createItems((i & 0x200000) != 0 ? 2 : 1, 0x24000, null, 0);
        int j = 0x2000 | 0x200 | 0x100;
        Input listmenu;
        (listmenu = new Input()).showItems(alayoutnode, 3, -1, -23, i | j, 4);
        listmenu.parentScreen = null;
        int k2 = -1;
        int i1 = 0;
        while(k2 == -1)
        {
            listmenu.setSelectedIndex(i1, false);
            k2 = listmenu.runModal(40, true, 0);
            i1 = listmenu.selectedItem;
            if(k2 == -24)
            {
                listmenu.updateCommands(40, true, false);
                LayoutNode layoutnode = listmenu.pendingItem;
                // Slot 6 reinitialises storage after a confirmation; slot 5 picks a language slot
                // and stores it as option 5. Both lay the list out again afterwards.
                if(layoutnode.slot == 6)
                {
                    if(selectFromList(0x10010, cancelOkCodes, -1, listmenu, i | 0x20000 | 0x40000 | 0x4000 | 0x20000000 | 0x80000) == 20)
                    {
                        Storage.initialize(Screen.beginProgress(false));
                        listmenu.layout();
                        Screen.endProgress();
                    }
                } else
                {
                    int i6;
                    if(layoutnode.slot == 5 && (i6 = selectSlot(listmenu, i | 0x20000 | 0x40000 | 0x4000 | 0x20000000)) >= 0)
                    {
                        Storage.setOption(5, i6, Screen.beginProgress(false), true, true);
                        listmenu.layout();
                        Screen.endProgress();
                    }
                }
                k2 = -1;
            }
        }
        listmenu.updateCommands(40, true, false);
    }

    /**
     * Lists entries 23 and 24 until closed. With flag true, the shown codes come from the current
     * game; otherwise the fixed code ranges are used.
     */
    static void showSettings(GraphicsUtil gameScene, boolean flag)
    {
        Input listmenu;
        (listmenu = new Input()).showDialog(listCommands, -1, -23, 537280512);
        listmenu.parentScreen = gameScene;
        int k;
        do
        {
            k = listmenu.runModal(40, true, 0);
            if(k != -24)
                continue;
            int l = listmenu.getSelectedItem().slot;
            if(l == 23)
            {
                if(flag)
                    showItemMenu(23, new int[] {
                        RankingGame.getTitleCode()
                    }, null, 0, null);
                else
                    showItemMenu(23, RankingGame.codeRangeA, null, 0, null);
            } else
            if(l == 24)
            {
                // One tile per resource frame with state i + 1 is passed as objects into the texts
                // of entry 24.
                AnimatedTile tiles[] = new AnimatedTile[Screen.resources.frameCount];
                for(int i = 0; i < tiles.length; i++)
                {
                    tiles[i] = new AnimatedTile(Screen.resources);
                    tiles[i].state = (byte)(i + 1);
                }

                if(flag)
                    showItemMenu(24, RankingGame.getButtonCodes(), null, 0, tiles);
                else
                    showItemMenu(24, RankingGame.codeRangeB, null, 0, tiles);
            }
            listmenu.layout();
        } while(k == -24);
        listmenu.updateCommands(40, true, true);
    }

    /**
     * Read-only list of texts: -1 becomes an empty spacer, and every entry but the last gets 6
     * pixels of padding below. With aobj set, each text is filled in from the objects.
     */
    private static void showItemMenu(int i, int ai[], GraphicsUtil gameScene, int l, Object aobj[])
    {
        Input listmenu;
        (listmenu = new Input()).parentScreen = null;
        LayoutNode alayoutnode[] = new LayoutNode[ai.length];
        for(int i2 = 0; i2 < alayoutnode.length; i2++)
        {
            alayoutnode[i2] = new LayoutNode();
            int j = ai[i2];
            if(j == -1)
            {
                alayoutnode[i2].setSpacer(0);
                continue;
            }
            if(aobj != null)
            {
                LocalizedText localizedtext;
                (localizedtext = LocalizedText.acquire(j)).setObjects(aobj);
                alayoutnode[i2].setCustomItem(0, localizedtext, 0);
            } else
            {
                alayoutnode[i2].setImageItem(0, j, 0);
            }
            if(i2 < alayoutnode.length - 1)
                alayoutnode[i2].setPadding(0, 6, 0, 0);
        }

        listmenu.showItems(alayoutnode, i, -1, -23, 0, 2);
        listmenu.runModal(40, true, 0);
        listmenu.updateCommands(40, true, false);
    }

    /**
     * Shows message i above one button per code and returns the chosen code, or the raw result
     * otherwise.
     */
    static int selectFromList(int i, int ai[], int j, GraphicsUtil scene, int l)
    {
        LayoutNode alayoutnode[];
        (alayoutnode = new LayoutNode[ai.length + 1])[0] = new LayoutNode(0, 4, 0, 0);
        alayoutnode[0].setImageItem(0, i, 0x4000);
        for(int k2 = 0; k2 < ai.length; k2++)
        {
            alayoutnode[k2 + 1] = new LayoutNode();
            alayoutnode[k2 + 1].setImageItem(ai[k2], ai[k2], 0x24000);
        }

        Input listmenu;
        (listmenu = new Input()).parentScreen = scene;
        int k = 0;
        // If 21 is among the choices, back raises -22, which is returned as 21, so back acts like
        // choosing 21; the j argument is then replaced.
        for(int i1 = 0; i1 < ai.length; i1++)
            if(ai[i1] == 21)
            {
                j = -22;
                k = 1;
            }

        listmenu.showItems(alayoutnode, -1, -24, j, l | 0x2000 | 0x200, 0);
        listmenu.setSelectedIndex(1, false);
        int j4 = listmenu.runModal(40, true, 0);
        listmenu.updateCommands(40, true, true);
        if(k != 0 && j4 == -22)
            return 21;
        if(j4 == -24)
            return listmenu.getSelectedItem().slot;
        return j4;
    }

    /**
     * Lists every locale text with option 5 focused (0 if unset). Back is offered only when that
     * option matches the current locale. Returns the new index, or -1 when it matches the current
     * locale.
     */
    static int selectSlot(GraphicsUtil gameScene, int i)
    {
        int j = LocalizedText.getLocale();
        int l = Storage.getOption(5);
        if(l < 0)
            l = 0;
        LayoutNode alayoutnode[] = new LayoutNode[LocalizedText.localeCount];
        for(int i1 = 0; i1 < LocalizedText.localeCount; i1++)
        {
            alayoutnode[i1] = new LayoutNode();
            alayoutnode[i1].setCustomItem(i1, LocalizedText.texts[i1], 0x24000);
        }

        int i2 = 0x2000 | 0x200 | 0x100;
        Input layoutmenu1;
        (layoutmenu1 = new Input()).showItems(alayoutnode, -1, -24, l != j ? -1 : -23, i | i2, 2);
        layoutmenu1.parentScreen = gameScene;
        layoutmenu1.setSelectedIndex(l, false);
        if(layoutmenu1.runModal(40, true, 0) == -24)
            l = layoutmenu1.selectedItem;
        layoutmenu1.updateCommands(40, true, true);
        if(l != j)
            return l;
        else
            return -1;
    }

    /**
     * Only shows the ranking menu.
     */
    static void startGame()
    {
        RankingGame.showMenu(true);
    }

}
