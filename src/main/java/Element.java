/*
 * Element is one row of a list menu: a single object whose kind code picks what it shows, from
 * text, a cycling option, a key binding, a glyph, a TextObject, a sprite frame, a nested group of
 * Elements, an empty spacer, a bouncing arrow, a wrapped Widget or a progress bar. A setAs*,
 * initWith or setAsOption call fills kind, slot, content, selected and handle. layout then
 * measures the row, and paintContent draws it from those sizes. update, called by the owning
 * ListMenu, runs the group scroll animation and turns key presses into ListMenu results or value
 * changes. handleEvent clears flag 128, which layout sets, when a row's content may have changed,
 * so a cleared 128 marks a row that needs layout again.
 */
import javax.microedition.lcdui.Graphics;

class Element extends Widget {
    /**
     * Stays -1 until a setter runs. The codes used are 19 option, 131 key binding, 51 text entry,
     * 147 glyph, 34 TextObject, 179 sprite, 114 group, 193 spacer, 163 arrow, 98 Widget and 211
     * progress bar.
     */
    private int kind = -1;
    /**
     * Holds a TextObject entry for the text kinds, a character index for 147, a direction for 163,
     * and -1 for groups.
     */
    private int slot;
    /**
     * Its type depends on kind: int[] of ids for 19/131, TextObject for 34, SpriteSheet for 179,
     * Element[] for 114 and Widget for 98; every cast in this class relies on that pairing.
     */
    private Object content;
    /**
     * Holds the current index into content for 19, the captured key for 131, the frame for 179,
     * the focused child for 114 (-1 when none), and packed animation bits for 163.
     */
    int selected;
    /**
     * The id reported to ResourceLoader and compared with the event code in handleEvent.
     */
    int handle;
    /**
     * Result codes passed to ListMenu.setResult by update; -1 means the key does nothing.
     */
    private int upTarget = -1;
    private int downTarget = -1;
    /**
     * Edge-key bits that make update report result -2 whatever the focus; 0 turns this off.
     */
    private int keyMask = 0;
    byte leftPad = 0;
    byte topPad = 0;
    byte rightPad = 0;
    byte bottomPad = 0;
    /**
     * Set by layout to the given width, or to the natural width when the row overflows;
     * selectChild centres children inside it.
     */
    private int maxWidth = 0;
    private int width;
    private int height;
    /**
     * Only groups with flag 8388608 get it: [0] current x offset, [1] target offset, [2] offset
     * when the animation began, [3] animation counter running from 256 down to 0.
     */
    private int[] scrollState = null;
    /**
     * Lower bound on the laid-out width of a text row (kind 51) before insets and pads are added.
     */
    int minSize = 0;
    /**
     * The progress fields go unchanged to Widget.drawProgressBar; progressWidth and progressHeight
     * also serve as the row's content size in layout.
     */
    private int progressWidth;
    private int progressHeight;
    private int progressX;
    private int progressY;
    private int progressRadius;
    private int progressPadding;
    private int progressStart;
    private int progressEnd;
    private int progressFill;
    private boolean progressGradient;
    private boolean progressRounded;
    private int progressLevel;
    private int progressAlpha;
    private int progressOffset;

    Element() {
    }

    /**
     * The arguments go in the order top, bottom, left, right, not in the order the fields are
     * declared.
     */
    Element(int top, int bottom, int left, int right) {
        setPadding(top, bottom, left, right);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Makes one row for each ResourceLoader entry whose kind bits share a bit with flagMask,
     * filling from index onward. When list is null it is sized as index plus the match count, so
     * the first index places are left for the caller. A list passed in must have room for every
     * match after index. Returns the list.
     */
    static Element[] buildList(int flagMask, int style, Element[] list, int index) {
        if (list == null) {
            int count = index;
            for (int k = 0; k < ResourceLoader.kinds.length; k++) {
                if ((ResourceLoader.kinds[k] & flagMask) != 0) {
                    count++;
                }
            }
            list = new Element[count];
        }
        for (int k = 0; k < ResourceLoader.entries.length; k++) {
            if ((ResourceLoader.kinds[k] & flagMask) != 0) {
                list[index] = new Element();
                // The null test must come first so that entries[k][0] is read only when the entry
                // exists. An empty entry or one that starts with -101 becomes a plain text row
                // instead of an option row.
                if (ResourceLoader.entries[k] == null || ResourceLoader.entries[k][0] == -101) {
                    list[index].setAsText(k, ResourceLoader.slots[k], style);
                    list[index].setTargets(-24, -1);
                } else {
                    list[index].setAsOption(k, style);
                }
                index++;
            }
        }
        return list;
    }

    /**
     * Reuses element when given, else makes a new one. value serves as both handle and slot. Only
     * the top pad is set, and the other three pads are zeroed.
     */
    static Element initElement(Element element, int value, int[] ids, int selected, int flags, int padding) {
        if (element == null) {
            element = new Element();
        }
        element.initWith(value, value, ids, selected, flags);
        element.setPadding(padding, 0, 0, 0);
        return element;
    }

    /**
     * Places a text row for ids[k] at k + offset, and a null for negative ids; groups skip null
     * children. For example ids {5,-1,7} with offset 1 gives length 4: [0] untouched, [1] text 5,
     * [2] null, [3] text 7.
     */
    static Element[] buildFromIds(int[] ids, int style, Element[] list, int offset) {
        if (list == null) {
            list = new Element[ids.length + offset];
        }
        for (int k = 0; k < ids.length; k++) {
            int pos = k + offset;
            if (ids[k] >= 0) {
                list[pos] = new Element();
                list[pos].setAsText(ids[k], ids[k], style);
            } else {
                list[pos] = null;
            }
        }
        return list;
    }

    private void init(int handle, int slot, int[] content, int selected, int flags) {
        clearFlags();
        // Bit 16384 is always added, so option and key rows are painted centred on the x they are
        // given.
        setFlag(flags | 16384, true);
        this.content = content;
        this.slot = slot;
        this.selected = selected;
        this.handle = handle;
        // Reads content[0], so content must hold at least one value. A leading -102 makes a key-binding row
        // (131) instead of a cycling option row (19).
        if (content[0] == -102) {
            this.kind = 131;
            setTargets(-24, -1);
        } else {
            this.kind = 19;
        }
    }

    Element setAsOption(int id, int flags) {
        // Takes the label slot, the value list and the current choice from ResourceLoader at id.
        // Flag 16777216 makes update write each new choice back through selectEntry.
        init(id, ResourceLoader.slots[id], ResourceLoader.entries[id], ResourceLoader.optionValues[id], 16777216 | flags);
        return this;
    }

    Element initWith(int handle, int slot, int[] content, int selected, int flags) {
        init(handle, slot, content, selected, flags);
        return this;
    }

    Element setAsGlyph(int handle, int slot, int flags) {
        clearFlags();
        setFlag(flags, true);
        this.kind = 147;
        this.slot = slot;
        this.content = null;
        this.selected = 0;
        this.handle = handle;
        return this;
    }

    Element setAsText(int handle, int slot, int flags) {
        clearFlags();
        setFlag(flags, true);
        this.kind = 51;
        this.slot = slot;
        this.content = null;
        this.selected = 0;
        this.handle = handle;
        return this;
    }

    int getKind() {
        return this.kind;
    }

    int getSelected() {
        return this.selected;
    }

    Element setAsChoice(int handle, TextObject text, int flags) {
        clearFlags();
        setFlag(flags, true);
        this.kind = 34;
        this.slot = 0;
        this.content = text;
        this.selected = 0;
        this.handle = handle;
        return this;
    }

    Element setAsSprite(int handle, SpriteSheet sheet, int selected, int flags) {
        clearFlags();
        setFlag(flags, true);
        this.kind = 179;
        this.slot = 0;
        this.content = sheet;
        this.selected = selected;
        this.handle = handle;
        return this;
    }

    /**
     * The group takes its first non-null child that has 131072 as its selection and copies 131072
     * onto itself. With no such child, selected stays -1 and the group cannot be selected.
     */
    Element setAsGroup(int handle, Element[] children, int flags) {
        clearFlags();
        setFlag(flags, true);
        this.kind = 114;
        this.slot = -1;
        this.content = children;
        this.selected = -1;
        this.handle = handle;
        int k = 0;
        while (true) {
            if (k >= children.length) {
                break;
            } else if (children[k] == null || !children[k].hasFlags(131072)) {
                k++;
            } else {
                setFlag(131072, true);
                this.selected = k;
                break;
            }
        }
        // selectChild and paintContent index into the scroll state whenever 8388608 is set.
        if (hasFlags(8388608)) {
            this.scrollState = new int[]{0, 0, 0, 0};
        }
        return this;
    }

    /**
     * Has no content, so layout makes its size equal to its pads: width 7 gives top/left 3 and
     * bottom/right 4, so a 7 by 7 space. The byte casts wrap widths above 255.
     */
    Element setAsSpace(int width) {
        clearFlags();
        this.kind = 193;
        this.slot = 0;
        this.content = null;
        this.selected = 0;
        this.handle = 0;
        byte half = (byte) (width >> 1);
        this.topPad = half;
        this.leftPad = half;
        byte remainder = (byte) (width - half);
        this.bottomPad = remainder;
        this.rightPad = remainder;
        return this;
    }

    /**
     * Each value is cast to byte, so anything outside -128..127 wraps.
     */
    void setPadding(int top, int bottom, int left, int right) {
        this.leftPad = (byte) left;
        this.topPad = (byte) top;
        this.rightPad = (byte) right;
        this.bottomPad = (byte) bottom;
    }

    void setTargets(int up, int down) {
        this.upTarget = up;
        this.downTarget = down;
    }

    int getUpTarget() {
        // A group with a selection defers to that child, recursively. A key row that is capturing
        // (65536) returns -1, and getDownTarget returns -22 in the same case.
        return (this.kind != 114 || this.selected < 0) ? (this.kind == 131 && hasFlags(65536)) ? -1 : this.upTarget : ((Element[]) this.content)[this.selected].getUpTarget();
    }

    int getDownTarget() {
        return (this.kind != 114 || this.selected < 0) ? (this.kind == 131 && hasFlags(65536)) ? -22 : this.downTarget : ((Element[]) this.content)[this.selected].getDownTarget();
    }

    /**
     * Measures the content for this kind, then adds the arrow inset, the quote inset and the pads.
     * It stretches the result to availWidth under flag 2097152, or clamps it to availWidth and
     * marks overflow. It must run before paintContent, which relies on width, height and scroll
     * state.
     */
    void layout(int availWidth) {
        int border = getBorderStyle();
        this.maxWidth = availWidth;
        // Rows that are selectable or focused (393216 is 131072 plus 262144) keep room for one
        // arrow sprite on each side.
        int inset = hasAnyFlag(393216) ? GameScreen.arrowSprites.defaultRect[2] << 1 : 0;
        // Flag 33554432 keeps room for the quote glyph that paintContent draws at both edges.
        int textInset = hasFlags(33554432) ? TextObject.getCharWidth(TextObject.indexOfChar('\"', border), border) << 1 : 0;
        int padSum = this.leftPad + this.rightPad;
        int avail = availWidth - (inset + textInset + padSum);
        if (this.kind == 193) {
            this.width = 0;
            this.height = 0;
        } else if (this.kind == 163) {
            int direction = this.slot;
            // selected packs the size in bits 0-15 and the amplitude in bits 16-23. With size 5
            // and amplitude 3, directions 0-3 give 8 wide by 9 high, and other directions swap the
            // two.
            int amplitude = (this.selected >>> 16) & 255;
            int size = this.selected & 65535;
            if (direction == 0 || direction == 1 || direction == 3 || direction == 2) {
                this.width = size + amplitude;
                this.height = (size << 1) - 1;
            } else {
                this.width = (size << 1) - 1;
                this.height = size + amplitude;
            }
        } else if (this.kind == 19 || this.kind == 131) {
            // The label is laid out unwrapped. The width becomes the widest of the label and each
            // option (or the bound key text) plus the arrow inset, so a change of choice never
            // changes the width.
            TextObject.layoutEntry(this.slot, border, 0);
            this.width = TextObject.getPixelWidth(this.slot);
            int[] ids = (int[]) this.content;
            if (this.kind == 19) {
                TextObject label = null;
                for (int k = 0; k < ids.length; k++) {
                    label = ResourceLoader.textAt(ids, k, label);
                    int itemW = label.getWidth() + inset;
                    if (itemW > this.width) {
                        this.width = itemW;
                    }
                }
            } else if (this.kind == 131) {
                int itemW2 = ResourceLoader.textById(this.handle).getWidth() + inset;
                if (itemW2 > this.width) {
                    this.width = itemW2;
                }
            }
            this.height = TextObject.getPixelHeight(this.slot) + TextObject.lineHeights[0];
            // The arrow room is already in the per-option widths, so it is zeroed to keep it from
            // being added a second time below.
            inset = 0;
        } else if (this.kind == 51) {
            TextObject.layoutEntry(this.slot, border, avail);
            this.width = Math.max(this.minSize, TextObject.getPixelWidth(this.slot));
            this.height = TextObject.getPixelHeight(this.slot);
        } else if (this.kind == 34) {
            TextObject text = (TextObject) this.content;
            int flagBits = 0;
            // Flag 268435456 becomes bit 2 and flag 134217728 becomes bit 1 of the flags given to
            // setFontAndLayout.
            if (hasFlags(268435456)) {
                flagBits = 0 | 2;
            }
            if (hasFlags(134217728)) {
                flagBits |= 1;
            }
            text.setFontAndLayout(border, avail, flagBits);
            this.width = text.getWidth();
            this.height = text.getHeight();
        } else if (this.kind == 147) {
            this.width = TextObject.getCharWidth(this.slot, border);
            this.height = TextObject.lineHeights[border];
        } else if (this.kind == 98) {
            Widget widget = (Widget) this.content;
            this.width = widget.getWidth();
            this.height = widget.getHeight();
        } else if (this.kind == 179) {
            SpriteSheet sheet = (SpriteSheet) this.content;
            this.width = sheet.defaultRect[2];
            this.height = sheet.defaultRect[3];
        } else if (this.kind == 114) {
            this.height = 0;
            this.width = 0;
            Element[] children = (Element[]) this.content;
            boolean horizontal = hasFlags(1048576);
            // Each child gets availWidth less the left pad. In a horizontal row that does not
            // scroll, each child's width is taken from what the next child gets; a scrolling row
            // (8388608) gives every child the full amount.
            boolean fixedSize = !hasFlags(8388608);
            int remaining = availWidth - this.leftPad;
            for (int idx = 0; idx < children.length; idx++) {
                if (children[idx] != null) {
                    children[idx].layout(remaining);
                    int childH = children[idx].getHeight();
                    int childW = children[idx].getWidth();
                    if (horizontal) {
                        if (childH > this.height) {
                            this.height = childH;
                        }
                        this.width += childW;
                        if (fixedSize) {
                            remaining -= childW;
                        }
                    } else {
                        if (childW > this.width) {
                            this.width = childW;
                        }
                        this.height += childH;
                    }
                }
            }
            // A group keeps no arrow room of its own; its children hold their own.
            inset = 0;
        } else if (this.kind == 211) {
            this.width = this.progressWidth;
            this.height = this.progressHeight;
        }
        this.width += inset + textInset + padSum;
        this.height += this.topPad + this.bottomPad;
        if (hasFlags(2097152) && availWidth > this.width) {
            this.width = availWidth;
        }
        // On overflow, maxWidth keeps the natural width, width is clamped to what is visible, flag
        // 524288 records the overflow and GameScreen.scrollClock restarts.
        boolean overflow = this.width > availWidth;
        if (overflow) {
            this.maxWidth = this.width;
            this.width = availWidth;
            GameScreen.scrollClock = 0;
        }
        setFlag(524288, overflow);
        setFlag(128, true);
        // A group that scrolls horizontally is selected again without animation, so its scroll
        // target follows the new child widths.
        if (this.kind == 114 && hasFlags(9437184) && this.selected >= 0) {
            selectChild(this.selected, false);
        }
    }

    int getWidth() {
        return this.width;
    }

    int getHeight() {
        return this.height;
    }

    /**
     * Both branches return 0, so every font lookup in this class uses style 0.
     */
    int getBorderStyle() {
        if (hasFlags(67108864)) {
            return 0;
        }
        return 0;
    }

    int getSlot() {
        return this.slot;
    }

    /**
     * Sums the widths of children 0 to count-1, skipping nulls, which is the x offset of child
     * count in a horizontal row.
     */
    private int sumWidths(int count) {
        int total = 0;
        Element[] children = (Element[]) this.content;
        for (int idx = 0; idx < count; idx++) {
            if (children[idx] != null) {
                total += children[idx].getWidth();
            }
        }
        return total;
    }

    /**
     * Moves focus from the old child to child index, which gets focus only if the group has it.
     * For a scrolling group the target offset is minus the widths before the child, centred under
     * flag 256. For example widths 40, 60 and 50, selecting child 2 in a 120 span gives -100 +
     * (120-50)/2 = -65. When animate is set, [0] eases toward the target over the next updates;
     * otherwise it jumps at once.
     */
    private void selectChild(int index, boolean animate) {
        Element[] children = (Element[]) this.content;
        if (this.selected >= 0) {
            children[this.selected].setFocused(false);
        }
        children[index].setFocused(hasFlags(262144));
        this.selected = index;
        if (hasFlags(8388608)) {
            this.scrollState[1] = -sumWidths(this.selected);
            if (hasFlags(256)) {
                int span = hasFlags(524288) ? this.width : this.maxWidth;
                this.scrollState[1] += (span - children[this.selected].getWidth()) >> 1;
            }
            if (animate) {
                this.scrollState[2] = this.scrollState[0];
                this.scrollState[3] = 256;
            } else {
                this.scrollState[0] = this.scrollState[1];
                this.scrollState[3] = 0;
            }
        }
    }

    /**
     * A group passes the focus state down to its selected child, and that child passes it on in
     * turn if it is a group too.
     */
    void setFocused(boolean focused) {
        setFlag(262144, focused);
        if (this.kind == 114 && this.selected >= 0) {
            ((Element[]) this.content)[this.selected].setFocused(focused);
        }
    }

    /**
     * Moves the scroll animation on, updates children and live text, and handles keys only while
     * the menu lacks flag 64. Keys mostly return early, so at most one action happens for each
     * call.
     */
    void update(ListMenu menu) {
        int eased;
        if (this.scrollState != null && this.scrollState[3] > 0) {
            // The counter falls by 64 each call, so an animation started at 256 ends after four
            // updates.
            this.scrollState[3] = this.scrollState[3] - 64;
            if (this.scrollState[3] < 0) {
                this.scrollState[3] = 0;
            }
            if (this.scrollState[3] == 256) {
                eased = 256;
            } else {
                eased = Widget.easeTwice(this.scrollState[3]);
            }
            if (eased == 0) {
                this.scrollState[3] = 0;
            }
            if (this.scrollState[0] != this.scrollState[1]) {
                // Blends from the start offset to the target by the eased weight. For example
                // start 0, target -100 and eased 128 give -50; as eased reaches 0 the offset
                // reaches the target.
                this.scrollState[0] = (this.scrollState[2] * eased + this.scrollState[1] * (256 - eased)) >> 8;
            }
        }
        if (this.kind == 114) {
            Element[] children = (Element[]) this.content;
            for (int idx = 0; idx < children.length; idx++) {
                if (children[idx] != null) {
                    children[idx].update(menu);
                }
            }
        } else if (this.kind == 98) {
            ((Widget) this.content).updateChildren();
        } else if (this.kind == 34) {
            ((TextObject) this.content).refreshSubstitutes();
        } else if (this.kind == 51) {
            if (TextObject.isObjectRef(this.slot)) {
                TextObject.getObject(this.slot).refreshSubstitutes();
            }
        } else if (this.kind == 211) {
        }
        if (!menu.hasFlags(64)) {
            int keys = GameScreen.getEdgeKeys();
            // Any key in keyMask reports -2 at once, even when the row is not focused.
            if (this.keyMask != 0 && (keys & this.keyMask) != 0) {
                menu.setResult(this, -2);
            }
            if (hasFlags(262144)) {
                if (keys != 0) {
                    if ((keys & 33555200) != 0) {
                        // A key-binding row enters capture mode (65536) instead of reporting
                        // upTarget; the captured key is handled below on a later frame with no
                        // edge keys.
                        if (this.kind == 131) {
                            setFlag(65536, true);
                            GameScreen.beginKeyCapture();
                        } else if (this.upTarget != -1 && menu != null) {
                            menu.setResult(this, this.upTarget);
                        }
                    } else if ((keys & 1024) != 0) {
                        if (this.downTarget != -1 && menu != null) {
                            menu.setResult(this, this.downTarget);
                        }
                    } else {
                        if ((keys & 83886116) != 0) {
                            // Keys in 16777220 step backward and the other bits of 83886116 step
                            // forward. An option row cycles its value through
                            // ResourceLoader.nextIndex and writes it back when flag 16777216 is
                            // set.
                            boolean back = (keys & 16777220) != 0;
                            if (this.kind == 19) {
                                this.selected = ResourceLoader.nextIndex((int[]) this.content, this.selected, back);
                                if (hasFlags(16777216)) {
                                    ResourceLoader.selectEntry(this.handle, this.selected, 0, false, true);
                                }
                                return;
                            } else if (this.kind == 114 && hasFlags(1048576)) {
                                Element[] children = (Element[]) this.content;
                                int index = this.selected;
                                // step to the next non-empty selectable child, wrapping around
                                do {
                                    if (back) {
                                        index--;
                                        if (index < 0) {
                                            index = children.length - 1;
                                        }
                                    } else {
                                        index++;
                                        if (index >= children.length) {
                                            index = 0;
                                        }
                                    }
                                } while (index != this.selected && (children[index] == null || !children[index].hasFlags(131072)));
                                // If the loop came back to the start, no other child is selectable
                                // and the selection stays as it was.
                                if (index != this.selected) {
                                    selectChild(index, true);
                                    return;
                                }
                                return;
                            }
                        }
                        return;
                    }
                } else if (hasFlags(65536) && GameScreen.capturedKey != 0) {
                    // A key that this entry allows becomes the binding and ends capture. A key
                    // that does not map to flag 1024 starts capture again, and a key that does
                    // ends capture with no change.
                    if (ResourceLoader.isAllowedKey(ResourceLoader.entries[this.handle], GameScreen.capturedKey)) {
                        this.selected = GameScreen.capturedKey;
                        ResourceLoader.selectEntry(this.handle, GameScreen.capturedKey, 0, false, true);
                        setFlag(65536, false);
                    } else if ((GameScreen.mapKeyToFlag(GameScreen.capturedKey) & 1024) == 0) {
                        GameScreen.beginKeyCapture();
                    } else {
                        setFlag(65536, false);
                    }
                }
            }
        }
    }

    void renderAt(Graphics graphics, int x, int y) {
        paintContent(graphics, x, y, null);
    }

    /**
     * x is the row's centre when flag 16384 is set and its left edge otherwise; y is always the
     * top. menu may be null, as renderAt passes, and then the focus arrows are never suppressed.
     */
    void paintContent(Graphics graphics, int x, int y, ListMenu menu) {
        int origX = x;
        int origY = y;
        boolean centered = hasFlags(16384);
        if (centered) {
            x -= this.width >> 1;
        }
        int contentY = y + this.topPad;
        int contentX = x + this.leftPad;
        int innerH = (this.height - this.topPad) - this.bottomPad;
        int innerW = (this.width - this.leftPad) - this.rightPad;
        int border = getBorderStyle();
        if (hasFlags(33554432)) {
            int glyph = TextObject.indexOfChar('\"', border);
            int glyphW = TextObject.getCharWidth(glyph, border);
            TextObject.paintImage(graphics, glyph, border, contentX, contentY);
            TextObject.paintImage(graphics, glyph, border, (contentX + innerW) - glyphW, contentY);
            innerW -= glyphW << 1;
            contentX += glyphW;
        }
        // Arrows are drawn and widths narrowed only for the focused row, and never while the menu
        // has flag 64.
        boolean clip = hasFlags(262144);
        if (menu != null && menu.hasFlags(64)) {
            clip = false;
        }
        if (this.kind == 114) {
            Element[] children = (Element[]) this.content;
            int yOffset = 0;
            boolean horizontal = hasFlags(1048576);
            if (horizontal && hasFlags(8388608)) {
                // A scrolling row moves all its children by the animated offset in scrollState[0].
                contentX += this.scrollState[0];
            }
            for (int idx = 0; idx < children.length; idx++) {
                if (children[idx] != null) {
                    int childW = children[idx].getWidth();
                    int childH = children[idx].getHeight();
                    if (horizontal) {
                        // A child with 2048 is centred vertically, and the group flag 4096 aligns
                        // children to the bottom.
                        if (children[idx].hasFlags(2048)) {
                            yOffset = (innerH - childH) >> 1;
                        } else if (hasFlags(4096)) {
                            yOffset = innerH - childH;
                        } else {
                            yOffset = 0;
                        }
                        children[idx].paintContent(graphics, contentX, contentY + yOffset, menu);
                        contentX += childW;
                    } else {
                        int xOffset = 0;
                        // A centred child gets the middle of the inner width as its x, since it
                        // centres itself on that point.
                        if (children[idx].hasFlags(16384)) {
                            xOffset = innerW >> 1;
                        } else if (hasFlags(8192)) {
                            xOffset = innerW - childW;
                        }
                        children[idx].paintContent(graphics, contentX + xOffset, contentY, menu);
                        contentY += childH;
                    }
                }
            }
        } else if (this.kind == 19 || this.kind == 131) {
            int centerX = contentX + (innerW >> 1);
            TextObject.paint(graphics, this.slot, centerX, contentY, true, innerW);
            int textH = TextObject.getPixelHeight(this.slot);
            int textY = contentY + textH;
            // A key row with bits 327680 (focus and capture) shows only an arrow pair at zero
            // width in place of its value.
            if (this.kind == 131 && hasFlags(327680)) {
                drawArrows(graphics, centerX, textY, 0, textH, true, true);
            } else {
                // The value line shows the text for handle when flag 16777216 is set, and
                // otherwise the option at selected. When focused, the width is narrowed to the
                // text so the arrows sit right against it.
                TextObject label = hasFlags(16777216) ? ResourceLoader.textById(this.handle) : ResourceLoader.textAt((int[]) this.content, this.selected, null);
                if (clip) {
                    int textW = label.getWidth();
                    int textH2 = label.getHeight();
                    innerW -= GameScreen.arrowSprites.defaultRect[2] << 1;
                    if (textW < innerW) {
                        innerW = textW;
                    }
                    drawArrows(graphics, centerX, textY, innerW, textH2, this.kind == 131, true);
                }
                label.paint(graphics, centerX, textY, true, innerW);
            }
        } else {
            boolean hasInset = hasAnyFlag(393216);
            if (centered) {
                contentX += innerW >> 1;
            } else if (hasInset) {
                contentX += GameScreen.arrowSprites.defaultRect[2];
            }
            if (clip) {
                innerW -= GameScreen.arrowSprites.defaultRect[2] << 1;
            }
            if (this.kind == 147) {
                int textW2 = TextObject.getCharWidth(this.slot, border);
                if (clip && textW2 < innerW) {
                    innerW = textW2;
                }
                TextObject.paintImage(graphics, this.slot, border, centered ? contentX - (textW2 >> 1) : contentX, contentY);
            } else if (this.kind == 51) {
                if (clip) {
                    int pixelWidth = TextObject.getPixelWidth(this.slot);
                    if (pixelWidth < innerW) {
                        innerW = pixelWidth;
                    }
                } else {
                    // When not focused, the text may also run into the right pad.
                    innerW += this.rightPad;
                }
                TextObject.paint(graphics, this.slot, contentX, contentY, centered, innerW);
            } else if (this.kind == 211) {
                Widget.drawProgressBar(
                        graphics, contentX, contentY + this.progressOffset, this.progressWidth, this.progressHeight,
                        this.progressX, this.progressY, this.progressRadius, this.progressPadding, this.progressStart,
                        this.progressEnd, this.progressFill, this.progressGradient, this.progressRounded, this.progressLevel, this.progressAlpha
                );
            } else if (this.kind == 34) {
                TextObject text = (TextObject) this.content;
                if (clip) {
                    int textW3 = text.getWidth();
                    if (textW3 < innerW) {
                        innerW = textW3;
                    }
                } else {
                    innerW += this.rightPad;
                }
                text.paint(graphics, contentX, contentY, centered, innerW);
            } else if (this.kind == 98) {
                Widget widget = (Widget) this.content;
                widget.renderAt(graphics, centered ? contentX - (widget.getWidth() >> 1) : contentX, contentY);
            } else if (this.kind == 179) {
                SpriteSheet sheet = (SpriteSheet) this.content;
                sheet.drawFrame(graphics, centered ? contentX - (sheet.defaultRect[2] >> 1) : contentX, contentY, this.selected, (byte) 0);
            } else if (this.kind == 163) {
                int direction = this.slot;
                int amplitude = (this.selected >>> 16) & 255;
                // Bits 24-30 hold a counter and bit 31 a phase that bounce between 0 and the
                // amplitude, one step per paint. With amplitude 3 the counter goes 1, 2, 3 (phase
                // turns 1), then 2, 1, 0 (phase turns 0).
                int counter = ((this.selected >>> 24) & 127);
                int phase = this.selected >>> 31;
                int size = this.selected & 65535;
                int drawX = contentX;
                int drawY = contentY;
                if (phase == 0) {
                    counter++;
                    if (counter >= amplitude) {
                        phase = 1;
                    }
                } else {
                    counter--;
                    if (counter <= 0) {
                        phase = 0;
                    }
                }
                // Store the new counter and direction in the top bits for the next frame
                this.selected &= 16777215;
                this.selected |= counter << 24;
                this.selected |= phase << 31;

                int span;
                if (direction == 0 || direction == 1 || direction == 3 || direction == 2) {
                    span = size + amplitude;
                    drawX += counter;
                } else {
                    span = (size << 1) - 1;
                    drawY += counter;
                }

                graphics.setColor(this.getDefaultColor());
                Widget.fillArrow(graphics, direction, centered ? drawX - (span >> 1) : drawX, drawY, size);
            }
            if (clip) {
                // The arrows surround the content, with the mirroring set by whether flag 4194304
                // is missing.
                drawArrows(graphics, contentX, contentY, innerW, innerH, !hasFlags(4194304), centered);
            }
        }
    }

    /**
     * Draws frame 1 of arrowSprites just left of x and just right of x + w, centered vertically on h.
     * When centered is true, x is the middle of the span.
     */
    static void drawArrows(Graphics graphics, int x, int y, int w, int h, boolean flipped, boolean centered) {
        if (centered) {
            x -= w >> 1;
        }
        int arrowY = y + ((h - GameScreen.arrowSprites.defaultRect[3]) >> 1);
        // arrowShift pushes both arrows outward by the same amount. The flip byte mirrors the
        // right arrow relative to the left one.
        GameScreen.arrowSprites.drawFrame(graphics, (x - GameScreen.arrowShift) - GameScreen.arrowSprites.defaultRect[2], arrowY, 1, flipped ? (byte) 0 : (byte) 2);
        GameScreen.arrowSprites.drawFrame(graphics, x + GameScreen.arrowShift + w, arrowY, 1, flipped ? (byte) 2 : (byte) 0);
    }

    /**
     * Tells the row, and recursively a group's children, about an event, and sets flag 128 only
     * when nothing needs layout again. Event 5 dirties every text, option and key row, and
     * progress bars are always dirty. An event equal to handle sets the choice; only key rows are
     * then dirtied, since option widths already cover every value.
     */
    void handleEvent(int event, int sel, int progress) {
        boolean dirty = !hasFlags(128);
        if (this.kind == 114) {
            Element[] children = (Element[]) this.content;
            for (int idx = 0; idx < children.length; idx++) {
                if (children[idx] != null) {
                    // Children get 0 as progress, so only the caller's own call passes its progress on to
                    // advanceProgress.
                    children[idx].handleEvent(event, sel, 0);
                    // A group is dirty when any child lost its flag 128.
                    dirty |= !children[idx].hasFlags(128);
                }
            }
        }
        if (event == 5 && (this.kind == 19 || this.kind == 131 || this.kind == 51) || this.kind == 211) {
            dirty = true;
        } else if (event == this.handle && (this.kind == 19 || this.kind == 131)) {
            this.selected = sel;
            if (this.kind == 131) {
                dirty = true;
            }
        }
        setFlag(128, !dirty);
        // advanceProgress runs once per Element reached, but only the top call passes a non-zero
        // amount.
        GameScreen.advanceProgress(progress);
    }
}
