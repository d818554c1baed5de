/*
 * Selector is a widget that shows one frame of a sprite sheet. index is 1-based and its sign is
 * carried through to the value; values, when set, maps the index to a frame. When stepSize is
 * non-zero, updateChildren moves index along by time, wrapping or clamping at the ends. When the
 * state sign bit is set, renderAt instead draws every entry of values as a grid, with the column
 * count in state bits 0-7 and the row count in bits 8-15.
 */
import javax.microedition.lcdui.Graphics;

class Selector extends Widget {

    byte[] values = null;
    private int state = 0; 
    byte index = 0;
    byte align = 0;
    SpriteSheet style = null;
    int stepSize = 0;

    Selector() {
    }

    Selector(SpriteSheet style) {
        setStyle(style);
    }

    void setStyle(SpriteSheet style) {
        this.style = style;
        state = 0;
        values = null;
        index = 1;
    }

    /**
     * Besides the base flags, this resets stepping and mapping and turns wrapping (flag 256) back
     * on.
     */
    void clearFlags() {
        super.clearFlags();
        state = 0;
        index = 1;
        values = null;
        stepSize = 0;
        align = 0;
        setFlag(256, true);
    }

    void updateChildren() {
        // state grows by 256 each call, and one step passes each time it reaches stepSize; a
        // negative stepSize steps backward. For example, stepSize 512 moves forward one step every
        // second call.
        if (stepSize != 0 && index != 0) {
            state += 256;
            int steps = state / stepSize;
            if (steps != 0) {
                int count = values == null ? style.frameCount : values.length;
                int next = (index < 0 ? -index : index) - 1 + steps;
                if (steps > 0) {
                    // Past the end it wraps under flag 256 and clamps otherwise, setting flag 128
                    // either way. For example count 4, index 4 and one step give next 4, which
                    // wraps to 0, so index becomes 1.
                    if (next >= count) {
                        if (hasFlags(256)) {
                            next %= count;
                        } else {
                            next = (byte) (count - 1);
                        }
                        setFlag(128, true);
                    }
                } else if (next < 0) {
                    if (hasFlags(256)) {
                        next = (byte) (count + next % count);
                    } else {
                        next = 0;
                    }
                    setFlag(128, true);
                }
                state = 0;
                next++;
                index = (byte) (index < 0 ? -next : next);
            }
        }
        super.updateChildren();
    }

    /**
     * Without values, the index itself is returned. With values, the entry at |index|-1 is
     * returned, negated when index is negative.
     */
    int getValue() {
        int value;
        if (values == null) {
            value = index;
        } else if (index < 0) {
            value = -values[(-index) - 1];
        } else {
            value = values[index - 1];
        }
        return value;
    }

    void renderAt(Graphics graphics, int x, int y) {
        if ((state & Integer.MIN_VALUE) != 0) {
            int px = x;
            int perRow = state & 255;
            int col = 0;
            for (int idx = 0; idx < values.length; idx++) {
                style.drawFrame(graphics, px, y, values[idx], (byte) 0);
                px += style.defaultRect[2];
                if (++col == perRow) {
                    col = 0;
                    px = x;
                    y += style.defaultRect[3];
                }
            }
        } else if (GameScreen.hitTestRect(x, y, style.defaultRect)) {
            style.drawFrame(graphics, x, y, getValue(), align);
        }
        super.renderAt(graphics, x, y);
    }

    int getWidth() {
        return (state & Integer.MIN_VALUE) != 0 ? style.defaultRect[2] * (state & 255) : style.defaultRect[2];
    }

    int getHeight() {
        return (state & Integer.MIN_VALUE) != 0 ? style.defaultRect[3] * ((state >>> 8) & 255) : style.defaultRect[3];
    }
}
