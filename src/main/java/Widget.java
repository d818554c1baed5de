/*
 * Base class for a tree of on-screen elements, plus static helpers used across the game. Each
 * widget holds optional children, a flag bit set and a position in 8-bit fixed point. The update
 * and render calls recurse down the children array and skip null slots; apart from that recursion,
 * the base versions do no work. The static helpers cover fixed-point conversion, random picks from
 * one shared Random, rounded boxes, progress bars and gradients, color blending, integer math, an
 * easing curve and table-based sine. ease gives normalized results only after the static block has
 * set scale.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

class Widget extends ResourceIds {

    /**
     * Null slots are allowed and skipped by every traversal below.
     */
    Widget[] children = null;
    int flags = 0;
    /**
     * Offsets use the same units as getWidthFixed, so they have 8 fraction bits.
     */
    int left = 0;
    int top = 0;

    static Random random = new Random();

    private static int[] scratch = new int[4];
    /**
     * 91 entries for 0 to 90 degrees, scaled so 256 means 1; filled in the static block.
     */
    private static final int[] sineTable;

    /**
     * Walks the whole subtree depth-first; the base does no work at each node.
     */
    void updateChildren() {
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    children[i].updateChildren();
                }
            }
        }
    }

    void render(Graphics g) {
        // Converts this widget's own position to screen space and draws the subtree from there.
        renderAt(g, GameScreen.toScreenX(left), GameScreen.toScreenY(top));
    }

    /**
     * Each child is placed at the parent's screen origin plus its own converted offset, so nested
     * positions add up.
     */
    void renderAt(Graphics g, int originX, int originY) {
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    children[i].renderAt(g, originX + GameScreen.toScreenX(children[i].left), originY + GameScreen.toScreenY(children[i].top));
                }
            }
        }
    }

    /**
     * Recurses without offsets; only overriding classes draw anything.
     */
    void renderChildren(Graphics g) {
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    children[i].renderChildren(g);
                }
            }
        }
    }

    int getDefaultColor() {
        return defaultColor;
    }

    int getHighlightColor() {
        return highlightColor;
    }

    /**
     * True only when every bit of flag is set, so flag 0 always gives true.
     */
    final boolean hasFlags(int flag) {
        return (flags & flag) == flag;
    }

    /**
     * Needs every bit of flag and none of excluded.
     */
    final boolean hasFlagsNot(int flag, int excluded) {
        return (flags & flag) == flag && (flags & excluded) == 0;
    }

    final boolean hasAnyFlag(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * Flips the bits and reports whether any of them is now set.
     */
    final boolean toggleFlags(int flag) {
        flags ^= flag;
        return (flags & flag) != 0;
    }

    final void setFlag(int flag, boolean value) {
        if (value) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
    }

    /**
     * Clear runs after set, so a bit named in both ends up cleared.
     */
    final void updateFlags(int set, int clear) {
        flags |= set;
        flags &= ~clear;
    }

    void onShow() {
    }

    void onHide() {
    }

    void clearFlags() {
        flags = 0;
    }

    /**
     * The base ignores event and param and passes only progress on.
     */
    void handleEvent(int event, int param, int progress) {
        GameScreen.advanceProgress(progress);
    }

    int getCenterX() {
        // Width is converted to fixed units before halving, so a 10-pixel width adds 1280 to left.
        return getLeft() + (getWidthFixed() >> 1);
    }

    int getCenterY() {
        return getTop() + (getHeightFixed() >> 1);
    }

    int getWidth() {
        // Zero here, so a base widget's center is its corner.
        return 0;
    }

    int getHeight() {
        return 0;
    }

    int getHeightFixed() {
        return fromPixels(getHeight());
    }

    int getWidthFixed() {
        return fromPixels(getWidth());
    }

    int getLeft() {
        return left;
    }

    int getTop() {
        return top;
    }

    //--- Fixed-point helpers

    static final int toPixels(int value) {
        // 8 fraction bits: 640 becomes 2 pixels and the remainder is dropped.
        return value >> 8;
    }

    static final int fromPixels(int value) {
        return value << 8;
    }

    //--- Collision and random helpers

    static final boolean intersects(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        // Strict comparisons, so boxes that only share an edge, such as right1 = left2 = 10, do
        // not overlap.
        return left1 < right2 && right1 > left2 && top1 < bottom2 && bottom1 > top2;
    }

    static final int randomRange(int minInclusive, int maxInclusive) {
        // Both ends are inclusive; equal ends skip the Random draw.
        if (minInclusive == maxInclusive) {
            return minInclusive;
        }
        return randomFromSeed(random.nextInt(), minInclusive, maxInclusive);
    }

    static final int randomIndex(int exclusiveMax) {
        // Returns 0 to exclusiveMax - 1; exclusiveMax 1 always gives 0.
        return randomRange(0, exclusiveMax - 1);
    }

    static final boolean randomBoolean() {
        return (random.nextInt() & 1) == 1;
    }

    /**
     * Picks uniformly among non-null slots and returns the slot index, or -1 when every slot is
     * null. The first pass counts them and notes the first and last, so the second pass walks only
     * that span; with {null, a, null, b} and a draw of 1, it skips a and returns 3.
     */
    static final int pickRandomIndex(Object[] values) {
        int firstIndex = -1;
        int lastIndex = -1;
        int count = 0;

        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                if (firstIndex == -1) {
                    firstIndex = i;
                }
                lastIndex = i;
                count++;
            }
        }

        // A single candidate needs no random draw.
        if (count == 1) {
            return firstIndex;
        }

        if (count > 0) {
            int target = randomIndex(count);
            int seen = 0;
            for (int i = firstIndex; i <= lastIndex; i++) {
                if (values[i] != null) {
                    if (seen == target) {
                        return i;
                    }
                    seen++;
                }
            }
        }
        return -1;
    }

    //--- Drawing helpers

    static final void fillArrow(Graphics g, int direction, int x, int y, int size) {
        // Draws a solid triangle one line at a time, each line two pixels shorter than the one
        // before; size 3 gives a 5-pixel base. Directions 0 and 1 point the tip right, 2 and 3
        // left, 4 and 5 up from the bottom row, and 6 and 7 down; other values draw nothing.
        int offset = size - 1;
        if (direction == 0 || direction == 1) {
            int bottom = y + offset;
            while (size > 0) {
                g.fillRect(x, bottom - size + 1, 1, (size << 1) - 1);
                size--;
                x++;
            }
        } else if (direction == 3 || direction == 2) {
            int right = x + offset;
            int bottom = y + offset;
            while (size >= 0) {
                g.fillRect(right, bottom - size + 1, 1, (size << 1) - 1);
                size--;
                right--;
            }
        } else if (direction == 5 || direction == 4) {
            int right = x + offset;
            int bottom = y + offset;
            while (size > 0) {
                g.fillRect(right - size + 1, bottom, (size << 1) - 1, 1);
                size--;
                bottom--;
            }
        } else if (direction == 6 || direction == 7) {
            int right = x + offset;
            while (size > 0) {
                g.fillRect(right - size + 1, y, (size << 1) - 1, 1);
                size--;
                y++;
            }
        }
    }

    static final void drawRoundedRect(Graphics g, int x, int y, int width, int height, int radius, int fillColor, int borderColor) {
        // Solid-fill form; a negative color skips that layer.
        drawRoundedRectFull(g, x, y, width, height, radius, fillColor, borderColor, false, -1, -1);
    }

    /**
     * Fills the inside with fillColor, then paints border strips radius thick on all four sides.
     * When the box exceeds the diameter by more than 2, it also paints four corner squares set in
     * by 1 pixel, which leaves the outermost corner pixels bare. A box smaller than the diameter
     * becomes one solid borderColor rectangle, or nothing if borderColor is negative.
     */
    static final void drawRoundedRectFull(Graphics g, int x, int y, int width, int height, int radius, int fillColor, int borderColor, boolean drawGradient, int gradientColor, int bandHeight) {
        int diameter = radius << 1;
        if (width >= diameter && height >= diameter) {
            if (fillColor >= 0) {
                g.setColor(fillColor);
                g.fillRect(x + radius, y + radius, width - diameter, height - diameter);
                // With a gradient, the inside blends from gradientColor at the top to fillColor at
                // the bottom.
                if (drawGradient) {
                    if (height - diameter >= 1) {
                        drawVerticalGradient(g, x + radius, y + radius, width - diameter, height - diameter, bandHeight, gradientColor, fillColor);
                    }
                } else {
                    g.fillRect(x + radius, y + radius, width - diameter, height - diameter);
                }
            }

            if (borderColor >= 0) {
                g.setColor(borderColor);
                g.fillRect(x + radius, y, width - diameter, radius);
                g.fillRect(x, y + radius, radius, height - diameter);
                g.fillRect(x + radius, y + height - radius, width - diameter, radius);
                g.fillRect(x + width - radius, y + radius, radius, height - diameter);

                if (width > diameter + 2 && height > diameter + 2) {
                    g.fillRect(x + 1, y + 1, radius, radius);
                    g.fillRect(x + width - radius - 1, y + 1, radius, radius);
                    g.fillRect(x + 1, y + height - radius - 1, radius, radius);
                    g.fillRect(x + width - radius - 1, y + height - radius - 1, radius, radius);
                }
            }
        } else if (borderColor >= 0) {
            g.setColor(borderColor);
            g.fillRect(x, y, width, height);
        }
    }

    /**
     * Draws a frame with innerColor inside and an outerColor border, shrinks the box by the border
     * and the padding on every side, then fills value/maxValue of what remains. Vertical bars fill
     * upward from the bottom. With a positive maxValue, values above it clamp to full and values
     * at or below zero draw no fill. A meter at 0xc800 of 0x19000 fills half the inner height.
     */
    static final void drawProgressBar(Graphics g, int x, int y, int width, int height, int borderSize, int innerPadding, int value, int maxValue, int outerColor, int innerColor, int fillColor, boolean horizontal, boolean drawGradient, int gradientColor, int bandHeight) {
        if (borderSize > 0) {
            drawRoundedRect(g, x, y, width, height, borderSize, innerColor, outerColor);
            x += borderSize;
            y += borderSize;
            width -= borderSize << 1;
            height -= borderSize << 1;
        }

        if (innerPadding > 0) {
            x += innerPadding;
            y += innerPadding;
            width -= innerPadding << 1;
            height -= innerPadding << 1;
        }

        if (horizontal) {
            int fillWidth = value * width / maxValue;
            if (fillWidth > width) {
                fillWidth = width;
            }
            if (fillWidth > 0) {
                drawRoundedRectFull(g, x, y, fillWidth, height, 1, fillColor, fillColor, drawGradient, gradientColor, bandHeight);
            }
        } else {
            int fillHeight = value * height / maxValue;
            if (fillHeight > height) {
                fillHeight = height;
            }
            if (fillHeight > 0) {
                drawRoundedRectFull(g, x, y + height - fillHeight, width, fillHeight, 1, fillColor, fillColor, drawGradient, gradientColor, bandHeight);
            }
        }
    }

    static final void drawVerticalGradient(Graphics g, int x, int y, int width, int height, int bandHeight, int startColor, int endColor) {
        drawGradient(g, x, y, width, height, bandHeight, startColor, endColor, true);
    }

    static final void drawHorizontalGradient(Graphics g, int x, int y, int width, int height, int bandHeight, int startColor, int endColor) {
        drawGradient(g, x, y, width, height, bandHeight, startColor, endColor, false);
    }

    /**
     * Splits the length into at least four bands, each taking the remaining length divided by the
     * bands left, so the sizes sum exactly. Band i gets blend weight i * 256 / (bands - 1), so the
     * first band is startColor and the last is endColor. Height 10 with bandHeight 15 gives bands
     * of 2, 2, 3 and 3 pixels with weights 0, 85, 170 and 256.
     */
    static final void drawGradient(Graphics g, int x, int y, int width, int height, int bandHeight, int startColor, int endColor, boolean vertical) {
        if (width > 0 && height > 0 && bandHeight >= 1) {
            int bandCount;
            if (vertical) {
                bandCount = height / bandHeight;
            } else {
                bandCount = width / bandHeight;
            }

            if (bandCount < 4) {
                bandCount = 4;
            } else if (bandCount < 2) {
                g.setColor(endColor);
                g.fillRect(x, y, width, height);
                return;
            }

            if (vertical) {
                int currentY = y;
                int remainingHeight = height;
                for (int i = 0; i < bandCount; i++) {
                    int bandSize = remainingHeight / (bandCount - i);
                    remainingHeight -= bandSize;
                    int alpha = i * 256 / (bandCount - 1);
                    g.setColor(blendColor(startColor, endColor, alpha));
                    g.fillRect(x, currentY, width, bandSize);
                    currentY += bandSize;
                }
            } else {
                int currentX = x;
                int remainingWidth = width;
                for (int i = 0; i < bandCount; i++) {
                    int bandWidth = remainingWidth / (bandCount - i);
                    remainingWidth -= bandWidth;
                    int alpha = i * 256 / (bandCount - 1);
                    g.setColor(blendColor(startColor, endColor, alpha));
                    g.fillRect(currentX, y, bandWidth, height);
                    currentX += bandWidth;
                }
            }
        } else {
            // A non-positive size or a bandHeight below 1 is logged before the exception.
            Trace.log(new StringBuffer().append("Game.paintGradient() IllegalArgumentException: width ").append(width).append(" height ").append(height).append(" bandHeight ").append(bandHeight).toString());
            throw new IllegalArgumentException();
        }
    }

    /**
     * Blends each 8-bit RGB channel linearly with t out of 256, and drops the alpha bits. Red
     * 0xff0000 to blue 0x0000ff at t 128 gives 0x7f007f.
     */
    static int blendColor(int startColor, int endColor, int t) {
        if (t <= 0) {
            return startColor;
        }
        if (t >= 256) {
            return endColor;
        }

        int inv = 256 - t;
        int red = ((startColor >>> 16 & 0xff) * inv + (endColor >>> 16 & 0xff) * t >>> 8) << 16;
        int green = ((startColor >>> 8 & 0xff) * inv + (endColor >>> 8 & 0xff) * t >>> 8) << 8;
        int blue = (startColor & 0xff) * inv + (endColor & 0xff) * t >>> 8;
        return red | green | blue;
    }

    /**
     * Same blend, with the top 8 bits blended too.
     */
    static int blendArgb(int startColor, int endColor, int t) {
        if (t <= 0) {
            return startColor;
        }
        if (t >= 256) {
            return endColor;
        }

        int inv = 256 - t;
        int alpha = ((startColor >>> 24 & 0xff) * inv + (endColor >>> 24 & 0xff) * t >>> 8) << 24;
        int red = ((startColor >>> 16 & 0xff) * inv + (endColor >>> 16 & 0xff) * t >>> 8) << 16;
        int green = ((startColor >>> 8 & 0xff) * inv + (endColor >>> 8 & 0xff) * t >>> 8) << 8;
        int blue = (startColor & 0xff) * inv + (endColor & 0xff) * t >>> 8;
        return alpha | red | green | blue;
    }

    /**
     * scale is in 1/1024 units: 512 halves each channel, 2048 doubles it, and every channel is
     * clamped to 0..255, so 200 at 512 becomes 100.
     */
    static int scaleColor(int color, int scale) {
        return (scaleChannel(color >> 16 & 0xff, scale) << 16)
                + (scaleChannel(color >> 8 & 0xff, scale) << 8)
                + scaleChannel(color & 0xff, scale);
    }

    private static int scaleChannel(int value, int scale) {
        int scaled = value * scale >> 10;
        return scaled < 0 ? 0 : (scaled > 255 ? 255 : scaled);
    }

    public static final int min(int a, int b) {
        return a < b ? a : b;
    }

    public static final int max(int a, int b) {
        return a > b ? a : b;
    }

    public static final int abs(int value) {
        // Branch-free: mask is -1 for negatives, so -5 gives 4 - (-1) = 5; for other values mask
        // is 0 and they pass through.
        int mask = value >> 31;
        return (value ^ mask) - mask;
    }

    public static final int signum(int value) {
        return value > 0 ? 1 : (value < 0 ? -1 : 0);
    }

    /**
     * The order of a and b does not matter and both are inclusive; seed 17 with 20..72 gives 17 %
     * 53 + 20 = 37.
     */
    static final int randomFromSeed(int seed, int a, int b) {
        if (b < a) {
            int tmp = b;
            b = a;
            a = tmp;
        }
        int positive = seed < 0 ? -seed : seed;
        return positive % (b + 1 - a) + a;
    }

    static final int clamp(int value, int minValue, int maxValue) {
        // The lower bound is checked first, so if minValue exceeds maxValue, a value below
        // minValue returns minValue.
        if (value < minValue) {
            return minValue;
        }
        return value > maxValue ? maxValue : value;
    }

    /**
     * Runs up to eight Newton steps toward the square root of value << 20, starting from value /
     * 2, so an integer input gives a result with 10 fraction bits; it stops early if the guess
     * reaches 0.
     */
    static final long sqrtFixed(long value) {
        long guess = value >> 1;
        int step = 0;
        while (step < 8 && guess != 0) {
            guess = guess + (value << 20) / guess >> 1;
            step++;
        }
        return guess;
    }

    static final int sqrtInt(long value) {
        // Drops the 10 fraction bits to give a whole-number root.
        return (int) (sqrtFixed(value) >> 10);
    }

    /**
     * Divisor for ease, set in the static block.
     */
    private static int scale;

    /**
     * Cubic -42v³/65536 + 64v²/256 divided by scale; with scale 22, 0 maps to 0, 128 to 125 and
     * 256 to 256.
     */
    static final int ease(int value) {
        long square = value * value;
        return (int) (((-42 * value * square >> 16) + (64 * square >> 8)) / scale);
    }

    /**
     * easeTwice(128) gives ease(125) = 120, and 256 still maps to 256.
     */
    static final int easeTwice(long value) {
        long square = value * value;
        long cube = (-42 * value * square >> 16) + (64 * square >> 8);
        long prev = cube / scale;
        long prevSquare = prev * prev;
        // Applies the same polynomial as ease twice, dividing by scale each time.
        return (int) (((-42 * prev * prevSquare >> 16) + (64 * prevSquare >> 8)) / scale);
    }

    //--- Trig table helpers

    static final int sin(int angle) {
        // Folds any angle, negative ones included, into 0..359 and mirrors the 0..90 table into
        // the other quadrants. sin(90) gives 256 and sin(200) gives -sineTable[20] = -88.
        int value = angle % 360;
        if (value < 0) {
            value = 360 + value;
        }
        if (value < 90) {
            return sineTable[value];
        }
        if (value < 180) {
            return sineTable[180 - value];
        }
        if (value < 270) {
            return -sineTable[value - 180];
        }
        return -sineTable[360 - value];
    }

    static final int cos(int angle) {
        // Shifted by a quarter turn, so cos(0) = sin(90) = 256.
        return sin(angle + 90);
    }

    static final int mulFixed(int a, int b) {
        // Multiplies two values with 10 fraction bits through a long product, so 2048 * 1536 (2.0
        // * 1.5) gives 3072.
        return (int) ((long) a * b >> 10);
    }

    static final int divFixed(int a, int b) {
        // Divides values with 10 fraction bits; b must be non-zero, and 3072 / 2048 gives 1536.
        return (int) (((long) a << 10) / b);
    }

    static {
        // scale must be non-zero before ease divides by it; with 256 the call gives
        // (-10752 + 16384) / 256 = 22.
        scale = 256;
        // After this, ease(256) returns 5632 / 22 = 256, so the curve ends at its input scale.
        scale = ease(256);
        sineTable = new int[]{0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83, 88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165, 168, 171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226, 228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 254, 255, 255, 255, 256, 256, 256, 256};
    }

    static Game hud = null;
    static boolean paused = false;
    /**
     * Returned by getDefaultColor and getHighlightColor for any widget that does not override
     * them.
     */
    static int defaultColor = 0xffffff;
    static int highlightColor = 0x000000;
    static int focusColor = 0x000000;
}
