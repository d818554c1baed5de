import javax.microedition.lcdui.Graphics;

/**
 * Composable UI layout node used for menus, info screens, and settings.
 *
 * <p>A node is configured by one of its setup methods (option row, text item,
 * glyph, sprite, group or spacer), measured with {@link #layout(int)} and then
 * drawn with {@link #paintContent(Graphics, int, int, Input)}.</p>
 */
final class LayoutNode extends GraphicsUtil {
  // Node kinds.
  private static final int KIND_RADIO_TEXT = 19;
  private static final int KIND_CUSTOM_ITEM = 34;
  private static final int KIND_IMAGE_ITEM = 51;
  private static final int KIND_ANIMATED = 98;
  private static final int KIND_GROUP = 114;
  private static final int KIND_RADIO_LABEL = 131;
  private static final int KIND_SCALE = 147;
  private static final int KIND_ARROW = 163;
  private static final int KIND_SPRITE = 179;
  private static final int KIND_SPACER = 193;
  private static final int KIND_PROGRESS_BAR = 211;

  // Node flags.
  private static final int FLAG_UPDATED = 0x80;
  private static final int FLAG_CENTER_SCROLL = 0x100;
  private static final int FLAG_VCENTER = 0x800;
  private static final int FLAG_ALIGN_BOTTOM = 0x1000;
  private static final int FLAG_ALIGN_RIGHT = 0x2000;
  private static final int FLAG_CENTERED = 0x4000;
  private static final int FLAG_EDITING = 0x10000;
  private static final int FLAG_FOCUSABLE = 0x20000;
  private static final int FLAG_FOCUSED = 0x40000;
  private static final int FLAG_OVERFLOW = 0x80000;
  private static final int FLAG_HORIZONTAL = 0x100000;
  private static final int FLAG_FILL_WIDTH = 0x200000;
  private static final int FLAG_ARROWS_FLIPPED = 0x400000;
  private static final int FLAG_SCROLLING = 0x800000;
  private static final int FLAG_LIVE_OPTION = 0x1000000;
  private static final int FLAG_QUOTED = 0x2000000;
  private static final int FLAG_TEXT_MODE_1 = 0x8000000;
  private static final int FLAG_TEXT_MODE_2 = 0x10000000;

  private int kind = -1;
  /**
   * Type-specific content; exact meaning depends on node kind:
   *
   * <ul>
   *   <li><strong>kind=GROUP:</strong> {@code LayoutNode[]} — child nodes</li>
   *   <li><strong>kind=RADIO_TEXT / RADIO_LABEL:</strong> {@code int[]} — option range</li>
   *   <li><strong>kind=CUSTOM_ITEM:</strong> {@code LocalizedText} to paint</li>
   *   <li><strong>kind=SPRITE:</strong> {@code SpriteSheet}</li>
   *   <li><strong>kind=ANIMATED:</strong> {@code GraphicsUtil}</li>
   *   <li>other kinds: {@code null}</li>
   * </ul>
   *
   * Interpretation always follows the current kind value; use {@link #getKind()}
   * to check which kind before reading.
   */
  private Object content;
  /**
   * Text, glyph or arrow-type id for this node; meaning depends on kind.
   */
  private int resource;
  /**
   * Selected option value, focused child index, sprite frame or packed arrow
   * state, depending on kind.
   */
  int index;
  /**
   * Option slot this node belongs to.
   */
  int slot;
  /** Press key for this node (input dispatch). */
  private int primaryKey = -1;
  /** Secondary key for this node (input dispatch). */
  private int secondaryKey = -1;
  /** Insets (left, top, right, bottom). */
  private byte padLeft = 0;
  private byte padTop = 0;
  private byte padRight = 0;
  private byte padBottom = 0;
  /** Available width of the last layout pass, or the full content width when it overflowed. */
  private int available = 0;
  private int width;
  private int height;
  /** Scroll animation: current offset, target offset, start offset, remaining ease (256..0). */
  private int[] scrollState = null;

  /**
   * Creates an empty node.
   */
  LayoutNode() {
  }

  /**
   * Create a node with padding pre-applied.
   *
   * @param top    top padding in pixels
   * @param bottom bottom padding in pixels
   * @param left   left padding in pixels
   * @param right  right padding in pixels
   */
  LayoutNode(int top, int bottom, int left, int right) {
    setPadding(top, bottom, left, right);
  }

  public final String toString() {
    return super.toString();
  }

  // ---- Static factories ----

  /**
   * Bulk-create option nodes for all options whose {@code optionTypes[i]} match
   * {@code typeMask}.
   *
   * @param typeMask bit-mask matched against {@code Storage.optionTypes[i]}
   * @param extraFlags additional flags applied to each node
   * @param list    unused
   * @param nodeIdx index in the new array where the first node is stored
   * @return new array of option nodes
   */
  static LayoutNode[] buildList(int typeMask, int extraFlags, LayoutNode[] list, int nodeIdx) {
    int count = nodeIdx;
    for (int i = 0; i < Storage.optionTypes.length; i++) {
      if ((Storage.optionTypes[i] & typeMask) != 0) {
        count++;
      }
    }
    LayoutNode[] nodes = new LayoutNode[count];
    for (int i = 0; i < Storage.optionRanges.length; i++) {
      if ((Storage.optionTypes[i] & typeMask) != 0) {
        nodes[nodeIdx] = new LayoutNode();

        if (Storage.optionRanges[i] == null || Storage.optionRanges[i][0] == -101) {
          // No range or sentinel range: render as plain text item.
          nodes[nodeIdx].setImageItem(i, Storage.optionIds[i], extraFlags);
          nodes[nodeIdx].setSecondaryKey(-1);
        } else {
          // Standard int-option branch when optionRanges has a valid range.
          nodes[nodeIdx].initFromData(
              i,
              Storage.optionIds[i],
              Storage.optionRanges[i],
              Storage.options[i],
              extraFlags | FLAG_LIVE_OPTION);
        }
        nodeIdx++;
      }
    }
    return nodes;
  }

  /**
   * Set up <code>old</code> (or a new node when it is {@code null}) as an option
   * row with a top padding of 3.
   *
   * @param old    existing node, or {@code null}
   * @param slot   slot index, also used as label text id
   * @param range  option range
   * @param value  option value
   * @param flags  additional flags to apply
   * @return updated node
   */
  static LayoutNode obtainNode(LayoutNode old, int slot, int[] range, int value, int flags) {
    LayoutNode node;
    if (old == null) {
      node = new LayoutNode();
    } else {
      node = old;
    }
    node.initFromData(slot, slot, range, value, flags);
    node.setPadding(3, 0, 0, 0);
    return node;
  }

  /**
   * Initialise from raw option data. Shared by the option factories.
   */
  private void initFromData(int slot, int resource, int[] range, int value, int flags) {
    this.clearFlags();
    this.setFlag(flags | FLAG_CENTERED, true);
    this.content = range;
    this.resource = resource;
    this.index = value;
    this.slot = slot;
    // Sentinel range: value is picked in a separate editor.
    if (range[0] == -102) {
      kind = KIND_RADIO_LABEL;
      this.setSecondaryKey(-1);
      return;
    }
    kind = KIND_RADIO_TEXT;
  }

  /**
   * Node showing a single glyph of <code>fontIndex</code>.
   *
   * @param fontIndex glyph index
   * @param flags   additional flags
   * @return this node (chained)
   */
  final LayoutNode scaleComponent(int fontIndex, int flags) {
    this.clearFlags();
    this.setFlag(flags, true);
    kind = KIND_SCALE;
    this.resource = fontIndex;
    this.content = null;
    this.index = 0;
    this.slot = 0;
    return this;
  }

  /**
   * Text node; {@code resource} holds the text id.
   *
   * @param slot   option slot
   * @param textId text resource id
   * @param flags  additional flags
   * @return this node (chained)
   */
  final LayoutNode setImageItem(int slot, int textId, int flags) {
    this.clearFlags();
    this.setFlag(flags, true);
    kind = KIND_IMAGE_ITEM;
    this.resource = textId;
    this.content = null;
    this.index = 0;
    this.slot = slot;
    return this;
  }

  final LayoutNode setCustomItem(int slot, LocalizedText text, int flags) {
    this.clearFlags();
    this.setFlag(flags, true);
    kind = KIND_CUSTOM_ITEM;
    this.resource = 0;
    this.content = text;
    this.index = 0;
    this.slot = slot;
    return this;
  }

  /**
   * Sprite badge; shows a {@link SpriteSheet} frame in this node.
   *
   * @param sprite source sprite sheet
   * @param frame  frame number within sheet
   * @return this node (chained)
   */
  final LayoutNode setSprite(SpriteSheet sprite, int frame) {
    this.clearFlags();
    this.setFlag(FLAG_CENTERED, true);
    kind = KIND_SPRITE;
    this.resource = 0;
    this.content = sprite;
    this.index = frame;
    this.slot = 0;
    return this;
  }

  /**
   * Container with a fixed child set; the first focusable child becomes the
   * focused one.
   *
   * @param reserved unused
   * @param children child nodes
   * @param flags  per-node flags
   * @return this node (chained)
   */
  final LayoutNode setGroup(int reserved, LayoutNode[] children, int flags) {
    this.clearFlags();
    this.setFlag(flags, true);
    kind = KIND_GROUP;
    this.resource = -1;
    this.content = children;
    this.index = -1;
    this.slot = 0;
    for (int i = 0; i < children.length; i++) {
      if (children[i] != null && children[i].hasFlag(FLAG_FOCUSABLE)) {
        this.setFlag(FLAG_FOCUSABLE, true);
        this.index = i;
        break;
      }
    }
    // Scrolling groups keep an animated scroll offset.
    if (this.hasFlag(FLAG_SCROLLING)) {
      scrollState = new int[]{0, 0, 0, 0};
    }
    return this;
  }

  /**
   * Transparent margin (no content).
   *
   * @param size margin size in pixels
   * @return this node (chained)
   */
  final LayoutNode setSpacer(int size) {
    this.clearFlags();
    kind = KIND_SPACER;
    this.resource = 0;
    this.content = null;
    this.index = 0;
    this.slot = 0;
    this.padLeft = (byte) (size >> 1);
    this.padTop = padLeft;
    this.padRight = (byte) (size - padLeft);
    this.padBottom = padRight;
    return this;
  }

  final int getKind() {
    return kind;
  }

  // ---- Instance mutation ----

  /**
   * Set asymmetric padding after construction.
   *
   * @param top    top padding in pixels
   * @param bottom bottom padding in pixels
   * @param left   left padding in pixels
   * @param right  right padding in pixels
   */
  final void setPadding(int top, int bottom, int left, int right) {
    padLeft = (byte) left;
    padTop = (byte) top;
    padRight = (byte) right;
    padBottom = (byte) bottom;
  }

  /**
   * Sets the secondary key and resets the primary key to -24.
   *
   * @param key secondary key code
   */
  final void setSecondaryKey(int key) {
    primaryKey = -24;
    secondaryKey = key;
  }

  /**
   * Returns the focused child's primary key for groups, -1 for an option
   * being edited, otherwise the stored primary key.
   */
  final int getPrimaryKey() {
    if (kind == KIND_GROUP && index >= 0) {
      return ((LayoutNode[]) content)[index].getPrimaryKey();
    }
    if (kind == KIND_RADIO_LABEL && hasFlag(FLAG_EDITING)) {
      return -1;
    }
    return primaryKey;
  }

  /**
   * Returns the focused child's secondary key for groups, -22 for an option
   * being edited, otherwise the stored secondary key.
   */
  final int getSecondaryKey() {
    if (kind == KIND_GROUP && index >= 0) {
      return ((LayoutNode[]) content)[index].getSecondaryKey();
    }
    if (kind == KIND_RADIO_LABEL && hasFlag(FLAG_EDITING)) {
      return -22;
    }
    return secondaryKey;
  }

  /**
   * Measure content and compute layout dimensions (width/height).
   * Must be called before {@link #paint(Graphics, int, int)}, with
   * {@code availWidth} reflecting parent constraints.
   *
   * @param availWidth available width in pixels for this node
   */
  final void layout(int availWidth) {
    this.available = availWidth;
    // Focusable items reserve room for an arrow on each side.
    int sideWidth = hasAnyFlag(FLAG_FOCUSED | FLAG_FOCUSABLE)
        ? GameCanvas.arrowSprite.frameBounds[2] << 1 : 0;
    int diamondSize = hasFlag(FLAG_QUOTED)
        ? LocalizedText.charWidth(LocalizedText.quoteIndex()) << 1 : 0;
    int hPad = padLeft + padRight;
    int availableWidth = availWidth - (sideWidth + diamondSize + hPad);
    if (kind == KIND_SPACER) {
      width = 0;
      height = 0;
    } else if (kind == KIND_ARROW) {
      // Animated arrow: derive shape from type and packed box size / gap.
      int arrowType = resource;
      int gap = (index >>> 16) & 0xFF;
      int boxSize = index & 0xFFFF;
      if (arrowType == 0 || arrowType == 1 || arrowType == 3 || arrowType == 2) {
        width = boxSize + gap;
        height = (boxSize << 1) - 1;
      } else {
        width = (boxSize << 1) - 1;
        height = boxSize + gap;
      }
    } else if (kind == KIND_RADIO_TEXT || kind == KIND_RADIO_LABEL) {
      // Option row: width = widest of label and option texts.
      LocalizedText.layoutEntry(resource, 0, 0);
      width = LocalizedText.widthOf(resource);
      int[] range = (int[]) content;
      if (kind == KIND_RADIO_TEXT) {
        LocalizedText item = null;
        for (int i = 0; i < range.length; i++) {
          item = Storage.createOptionItem(range, i, item);
          int itemWidth = item.getWidth() + sideWidth;
          if (itemWidth > width) {
            width = itemWidth;
          }
        }
      } else if (kind == KIND_RADIO_LABEL) {
        int labItem = Storage.getOptionItem(slot)
            .getWidth() + sideWidth;
        if (labItem > width) {
          width = labItem;
        }
      }
      // height includes label row + option row below
      height = LocalizedText.getHeight(resource) + LocalizedText.lineHeights[0];
      // Arrow room is already part of the option widths.
      sideWidth = 0;
    } else if (kind == KIND_IMAGE_ITEM) {
      LocalizedText.layoutEntry(resource, 0, availableWidth);
      width = Math.max(0, LocalizedText.widthOf(resource));
      height = LocalizedText.getHeight(resource);
    } else if (kind == KIND_CUSTOM_ITEM) {
      // Wrapped text with optional mode flags.
      LocalizedText text = (LocalizedText) content;
      int mode = 0;
      if (hasFlag(FLAG_TEXT_MODE_2)) {
        mode = 2;
      }
      if (hasFlag(FLAG_TEXT_MODE_1)) {
        mode |= 1;
      }
      text.wrap(0, availableWidth, mode);
      width = text.getWidth();
      height = text.getTotalHeight();
    } else if (kind == KIND_SCALE) {
      // Scale node: one glyph wide, one line tall.
      width = LocalizedText.charWidth(resource);
      height = LocalizedText.lineHeights[0];
    } else if (kind == KIND_ANIMATED) {
      GraphicsUtil pv = (GraphicsUtil) content;
      width = pv.getY();
      height = pv.getX();
    } else if (kind == KIND_SPRITE) {
      SpriteSheet sheet = (SpriteSheet) content;
      width = sheet.frameBounds[2];
      height = sheet.frameBounds[3];
    } else if (kind == KIND_GROUP) {
      height = 0;
      width = 0;
      LayoutNode[] children = (LayoutNode[]) content;
      boolean horiz = this.hasFlag(FLAG_HORIZONTAL);
      // Non-scrolling horizontal groups shrink the remaining width per child.
      boolean growShrinkFlag = !this.hasFlag(FLAG_SCROLLING);
      int fillRemaining = availWidth - padLeft;
      for (int i = 0; i < children.length; i++) {
        if (children[i] == null) {
          continue;
        }
        children[i].layout(fillRemaining);
        int cw = children[i].height;
        int chw = children[i].width;
        if (horiz) {
          if (cw > height) {
            height = cw;
          }
          width += chw;
          if (growShrinkFlag) {
            fillRemaining -= chw;
          }
          continue;
        }
        if (chw > width) {
          width = chw;
        }
        height += cw;
      }
      sideWidth = 0;
    } else if (kind == KIND_PROGRESS_BAR) {
      width = 0;
      height = 0;
    }
    width += sideWidth + diamondSize + hPad;
    height += padTop + padBottom;
    if (hasFlag(FLAG_FILL_WIDTH) && availWidth > width) {
      width = availWidth;
    }
    // Overflow: remember full width, clip to available and reset scrolling.
    boolean overflow = width > availWidth;
    if (overflow) {
      this.available = width;
      width = availWidth;
      GameCanvas.scrollOffset = 0;
    }
    this.setFlag(FLAG_OVERFLOW, overflow);
    this.setFlag(FLAG_UPDATED, true);
    // Sync selection to child index after layout.
    if (kind == KIND_GROUP && hasFlag(FLAG_SCROLLING | FLAG_HORIZONTAL)) {
      if (index >= 0) {
        selectChild(index, false);
      }
    }
  }

  /**
   * Returns cached width measured by last {@link #layout} call.
   */
  final int getY() {
    return width;
  }

  /**
   * Returns cached height measured by last {@link #layout} call.
   */
  final int getX() {
    return height;
  }

  /**
   * Returns the text, glyph or arrow-type id of this node.
   */
  final int getResource() {
    return resource;
  }

  // ---- Selection / focus ----

  /**
   * Switch child focus to <code>childIndex</code>; handles horizontal-scroll
   * centering and optional animated scrolling.
   */
  private void selectChild(int childIndex, boolean immediate) {
    LayoutNode[] children = (LayoutNode[]) content;
    // Deselect previous focus.
    if (index >= 0) {
      children[index].setFocused(false);
    }
    // Apply to the target child and store index.
    children[childIndex].setFocused(true);
    index = childIndex;
    // Horizontal scroll handling: compute cumulative child-width offset.
    if (hasFlag(FLAG_SCROLLING)) {
      int offset = 0;
      LayoutNode[] kidArr = (LayoutNode[]) children;
      for (int j = 0; j < index; j++) {
        if (kidArr[j] != null) {
          offset += kidArr[j].width;
        }
      }
      scrollState[1] = -offset;
      // Center mode: offset so focused child is visually centered.
      if (hasFlag(FLAG_CENTER_SCROLL)) {
        int containerWidth = hasFlag(FLAG_OVERFLOW)
            ? width : available;
        scrollState[1] += containerWidth - children[index].width >> 1;
      }
      if (immediate) {
        // Animate from the current offset.
        scrollState[2] = scrollState[0];
        scrollState[3] = 256;
      } else {
        scrollState[0] = scrollState[1];
        scrollState[3] = 0;
      }
    }
  }

  /**
   * Set focused flag on this node, and forward to active child.
   */
  final void setFocused(boolean focused) {
    this.setFlag(FLAG_FOCUSED, focused);
    if (kind == KIND_GROUP && index >= 0) {
      ((LayoutNode[]) content)[index].setFocused(focused);
    }
  }

  // ---- Painting helpers ----

  // Paint left/right arrow indicators around an item.
  private static void paintArrows(
      Graphics g, int x, int y, int width, int height, boolean isLeft,
      boolean centered
  ) {
    if (centered) {
      x -= width >> 1;
    }
    int midY = y + (height - GameCanvas.arrowSprite.frameBounds[3] >> 1);
    GameCanvas.arrowSprite.paintFrame(g, x - GameCanvas.arrowGap - GameCanvas.arrowSprite
        .frameBounds[2], midY, 1,
        (byte) (isLeft ? 0 : 2));
    GameCanvas.arrowSprite.paintFrame(g, x + GameCanvas.arrowGap + width,
        midY, 1,
        (byte) (isLeft ? 2 : 0));
  }

  /**
   * Advance scroll animation, tick children and content, then handle keys
   * for a focused node.
   */
  final void update(Input input) {
    // Auto-scroll ease animation.
    if (scrollState != null && scrollState[3] > 0) {
      int t = scrollState[3];
      t -= 32;
      if (t < 0) {
        t = 0;
      }
      scrollState[3] = t;
      int ease;
      if (scrollState[3] == 256) {
        ease = 256;
      } else {
        ease = GraphicsUtil.easeCurveLong(scrollState[3]);
      }
      if (ease == 0) {
        scrollState[3] = 0;
      }
      if (scrollState[0] != scrollState[1]) {
        scrollState[0] = scrollState[2] * ease + scrollState[1]
            * (256 - ease) >> 8;
      }
    }
    // Dispatch ticks.
    if (kind == KIND_GROUP) {
      LayoutNode[] kidArr = (LayoutNode[]) content;
      for (int j = 0; j < kidArr.length; j++) {
        if (kidArr[j] != null) {
          kidArr[j].update(input);
        }
      }
    } else if (kind == KIND_ANIMATED) {
      ((GraphicsUtil) content).onTick();
    } else if (kind == KIND_CUSTOM_ITEM) {
      ((LocalizedText) content).releaseObjects();
    } else if (kind == KIND_IMAGE_ITEM && LocalizedText.isIndirect(resource)) {
      LocalizedText.acquire(resource)
          .releaseObjects();
    }
    // Key press & focus handling.
    if (input.hasState(64)) {
      return;
    }
    int key = GameCanvas.getPressedKeys();
    if (!hasFlag(FLAG_FOCUSED)) {
      return;
    }
    if (key != 0) {
      if ((key & 0x2000300) != 0) {
        if (kind == KIND_RADIO_LABEL) {
          // Open the value editor.
          setFlag(FLAG_EDITING, true);
          GameCanvas.clearKeys();
          return;
        }
        if (primaryKey != -1 && input != null) {
          input.onAction(this, primaryKey);
          return;
        }
      } else if ((key & 1024) != 0) {
        if (secondaryKey != -1 && input != null) {
          input.onAction(this, secondaryKey);
          return;
        }
      } else if ((key & 83886116) != 0) {
        // Cycle option value or move focus within a horizontal group.
        boolean forward = (key & 16777220) != 0;
        if (kind == KIND_RADIO_TEXT) {
          index = Storage.nextOption(
              (int[]) content, index, forward);
          if (hasFlag(FLAG_LIVE_OPTION)) {
            Storage.setOption(slot, index, 0, false,
                true);
            return;
          }
        } else if (kind == KIND_GROUP && hasFlag(FLAG_HORIZONTAL)) {
          LayoutNode[] kidArr = (LayoutNode[]) content;
          int newIdx = index;
          do {
            if (forward) {
              if (--newIdx < 0) {
                newIdx = kidArr.length - 1;
              }
            } else {
              newIdx++;
              if (newIdx >= kidArr.length) {
                newIdx = 0;
              }
            }
          } while (newIdx != index
              && (kidArr[newIdx] == null
              || !kidArr[newIdx]
              .hasFlag(FLAG_FOCUSABLE)));
          if (newIdx != index) {
            // Apply selection.
            selectChild(newIdx, true);
          }
          return;
        }
        return;
      }
    } else if (hasFlag(FLAG_EDITING)
        && GameCanvas.pointerValue != 0) {
      // Editing: save a valid picked value, or keep editing on other input.
      if (Storage.isValidOption(
          Storage.optionRanges[slot],
          GameCanvas.pointerValue)) {
        index = GameCanvas.pointerValue;
        Storage.setOption(slot, GameCanvas.pointerValue, 0, false, true);
      } else if ((GameCanvas.keysFor(GameCanvas.pointerValue) & 1024) == 0) {
        GameCanvas.clearKeys();
        return;
      }
      setFlag(FLAG_EDITING, false);
    }
  }

  /**
   * Paint without input context.
   */
  final void paintSize(Graphics g, int x, int y) {
    paintContent(g, x, y, null);
  }

  /**
   * Paint the node at (x, y); x is the center when the node is centered.
   */
  final void paintContent(Graphics g, int x, int y, Input input) {
    boolean centered = hasFlag(FLAG_CENTERED);
    if (centered) {
      x -= width >> 1;
    }
    int innerY = y + padTop;
    int innerX = x + padLeft;
    int innerHeight = height - padTop - padBottom;
    int innerWidth = width - padLeft - padRight;
    // Quotation marks on both sides.
    if (hasFlag(FLAG_QUOTED)) {
      int qi = LocalizedText.quoteIndex();
      int qW = LocalizedText.charWidth(qi);
      LocalizedText.drawChar(g, qi, innerX, innerY);
      LocalizedText.drawChar(g, qi, innerX + innerWidth
          - qW, innerY);
      innerWidth -= qW << 1;
      innerX += qW;
    }
    // Arrows are shown on focused nodes unless input is blocked.
    boolean showArrows = hasFlag(FLAG_FOCUSED);
    if (input != null && input.hasState(64)) {
      showArrows = false;
    }
    if (kind == KIND_GROUP) {
      LayoutNode[] children = (LayoutNode[]) content;
      int subW = 0;
      boolean isH = this.hasFlag(FLAG_HORIZONTAL);
      if (isH && hasFlag(FLAG_SCROLLING)) {
        int scrollX = scrollState[0];
        innerX += scrollX;
      }
      for (int k = 0; k < children.length; k++) {
        if (children[k] == null) {
          continue;
        }
        subW = children[k].width;
        int kh = children[k].height;
        if (isH) {
          int hOff = 0;
          if (children[k].hasFlag(FLAG_VCENTER)) {
            hOff = innerHeight - kh >> 1;
          } else if (hasFlag(FLAG_ALIGN_BOTTOM)) {
            hOff = innerHeight - kh;
          }
          children[k].paintContent(g, innerX, innerY
              + hOff, input);
          innerX += subW;
          continue;
        }
        int wOff = 0;
        if (children[k].hasFlag(FLAG_CENTERED)) {
          wOff = innerWidth >> 1;
        } else if (hasFlag(FLAG_ALIGN_RIGHT)) {
          wOff = innerWidth - subW;
        }
        children[k].paintContent(g, innerX + wOff,
            innerY, input);
        innerY += kh;
      }
      return;
    }
    // Option rows handle their own arrow painting (see below branches).
    if (kind == KIND_RADIO_TEXT || kind == KIND_RADIO_LABEL) {
      int itemCx = innerX + (innerWidth >> 1);
      // Draw the row label (separate from the cycling option text).
      LocalizedText.draw(g, resource, itemCx, innerY, true,
          innerWidth);
      int labelH = LocalizedText.getHeight(resource);
      int optY = innerY + labelH;
      // Value being edited elsewhere: only arrows are drawn.
      if (kind == KIND_RADIO_LABEL
          && hasFlag(FLAG_FOCUSED | FLAG_EDITING)) {
        paintArrows(g, itemCx, optY, 0, labelH,
            true, true);
        return;
      }
      // Resolve the current option item either from the stored option or by
      // re-deriving it from the range + current index.
      LocalizedText optItem;
      if (hasFlag(FLAG_LIVE_OPTION)) {
        optItem = Storage.getOptionItem(slot);
      } else {
        optItem = Storage.createOptionItem(
            (int[]) content, index, null);
      }
      // Arrows flank the option.
      if (showArrows) {
        innerWidth -= GameCanvas.arrowSprite.frameBounds[2] << 1;
        int optW = optItem.getWidth();
        int optH = optItem.getTotalHeight();
        if (optW < innerWidth) {
          innerWidth = optW;
        }
        paintArrows(g, itemCx, optY, innerWidth, optH,
            kind == KIND_RADIO_LABEL, true);
      }
      // Paint option item centered under label.
      optItem.drawAt(g, itemCx, optY, true, innerWidth);
      return;
    }
    boolean colMode = hasAnyFlag(FLAG_FOCUSED | FLAG_FOCUSABLE);
    if (centered) {
      innerX += innerWidth >> 1;
    } else if (colMode) {
      innerX += GameCanvas.arrowSprite.frameBounds[2];
    }
    if (showArrows) {
      innerWidth -= GameCanvas.arrowSprite.frameBounds[2] << 1;
    }
    if (kind == KIND_SCALE) {
      // Render a single glyph.
      int glyphWidth = LocalizedText.charWidth(resource);
      if (showArrows && glyphWidth < innerWidth) {
        innerWidth = glyphWidth;
      }
      if (centered) {
        innerX -= glyphWidth >> 1;
      }
      LocalizedText.drawChar(g, resource, innerX, innerY);
    } else if (kind == KIND_IMAGE_ITEM) {
      if (showArrows) {
        // Constrain to actual text width.
        int imgW = LocalizedText.widthOf(resource);
        if (imgW < innerWidth) {
          innerWidth = imgW;
        }
      } else {
        // Allow overhang by right padding when unfocused.
        innerWidth += padRight;
      }
      LocalizedText.draw(g, resource, innerX, innerY, centered, innerWidth);
    } else if (kind == KIND_PROGRESS_BAR) {
      GraphicsUtil.drawProgressBar(g, innerX, innerY,
          0, 0, 0, 0, 0, 0, 0, 0, 0, false, 0, 0);
    } else if (kind == KIND_CUSTOM_ITEM) {
      LocalizedText text = (LocalizedText) content;
      if (showArrows) {
        // Constrain to text width.
        int textW = text.getWidth();
        if (textW < innerWidth) {
          innerWidth = textW;
        }
      } else {
        // Allow overhang by right padding when unfocused.
        innerWidth += padRight;
      }
      // Draw text at (innerX, innerY).
      text.drawAt(g, innerX, innerY, centered, innerWidth);
    } else if (kind == KIND_ANIMATED) {
      // Ignores constrained width (fixed animation size).
      GraphicsUtil pv = (GraphicsUtil) content;
      int animX = centered ? innerX - (pv.getY() >> 1) : innerX;
      pv.paintSize(g, animX, innerY);
    } else if (kind == KIND_SPRITE) {
      // Sprite widget: center if needed, then paint.
      SpriteSheet sheet = (SpriteSheet) content;
      int spriteW = sheet.frameBounds[2];
      int spriteX = centered
          ? innerX - (spriteW >> 1) : innerX;
      sheet.paintFrame(g, spriteX, innerY, index, (byte) 0);
    } else if (kind == KIND_ARROW) {
      // Packed arrow state: direction(1) | counter(7) | gap(8) | boxSize(16).
      int type = resource;
      int gap = (index >>> 16) & 0xFF;
      int counter = (index >>> 24) & 0x7F;
      int speed = (index >>> 31) & 1;
      int boxSize = index & 0xFFFF;
      int arrowX = innerX;
      // Advance animation counter and flip direction at the ends.
      if (speed == 0) {
        if (++counter >= gap) {
          speed = 1;
        }
      } else if (--counter <= 0) {
        speed = 0;
      }
      // Save updated packed state.
      index &= 16777215;
      index |= (counter << 24) | (speed << 31);
      // Compute depth (shape dependent on type).
      int boxDepth;
      if (type == 0 || type == 1 || type
          == 3 || type == 2) {
        boxDepth = gap + boxSize;
        arrowX += counter;
      } else {
        boxDepth = (boxSize << 1) - 1;
      }
      g.setColor(GraphicsUtil.getDefaultColor());
      GraphicsUtil.fillArrow(g, type,
          centered ? arrowX - (boxDepth >> 1) : arrowX, innerY,
          boxSize);
    }
    if (showArrows) {
      paintArrows(g, innerX, innerY, innerWidth, innerHeight,
          !hasFlag(FLAG_ARROWS_FLIPPED), centered);
    }
  }

  // ---- Event dispatch ----

  /**
   * Propagate an event to children, apply an option value change for the
   * matching slot and update the {@code FLAG_UPDATED} state.
   *
   * @param event  event code (option slot or 5)
   * @param target new option value
   * @param source value passed on to {@code GameCanvas.postEvent}
   */
  final void dispatch(int event, int target, int source) {
    boolean needRedraw = hasFlag(FLAG_UPDATED)
        ? false : true;
    if (kind == KIND_GROUP) {
      LayoutNode[] kidArr = (LayoutNode[]) content;
      for (int j = 0; j < kidArr.length; j++) {
        if (kidArr[j] != null) {
          kidArr[j].dispatch(event, target, 0);
          needRedraw |= kidArr[j].hasFlag(FLAG_UPDATED) ? false
              : true;
        }
      }
    }
    if ((event == 5 && (kind == KIND_RADIO_TEXT
        || kind == KIND_RADIO_LABEL
        || kind == KIND_IMAGE_ITEM)) ||
        kind == KIND_PROGRESS_BAR) {
      needRedraw = true;
    } else if (event == slot && (kind ==
        KIND_RADIO_TEXT
        || kind == KIND_RADIO_LABEL)) {
      // Apply option choice.
      index = target;
      if (kind == KIND_RADIO_LABEL) {
        needRedraw = true;
      }
    }
    this.setFlag(FLAG_UPDATED, needRedraw);
    GameCanvas.postEvent(source);
  }
}
