/*
 * Plays a sprite animation by stepping a 1-based, signed frame cursor through either a
 * per-animation frame list or, when no list is set, the sprite's whole frame range. start takes
 * the list and delay from the sprite, advance counts ticks against that delay and moves, wraps or
 * clamps the cursor, and paintAt draws the frame the cursor selects. Flag 256 selects wrapping,
 * and flag 128 is raised whenever the cursor runs past either end.
 */
import javax.microedition.lcdui.Graphics;

final class AnimationPlayer extends Element {

    private byte[] frameIndices;
    /**
     * Gains 256 on each advance while playing, so it counts ticks in the same units as frameDelay;
     * when its sign bit is set, its low byte and next byte are read instead as the column and row
     * counts of a grid layout.
     */
    private int frameTime;
    /**
     * Holds a 1-based position, so 0 means no frame and advance does nothing; a negative value
     * keeps the same position but makes paintAt pass the list entry negated.
     */
    byte frameCursor;
    private byte playMode;
    private FontData sprite;
    /**
     * Per-animation delay shifted left by eight; zero stops stepping, and a negative value makes
     * steps negative so the animation runs backwards.
     */
    private int frameDelay;

    AnimationPlayer() {
        this.frameIndices = null;
        this.frameTime = 0;
        this.frameCursor = 0;
        this.playMode = 0;
        this.sprite = null;
        this.frameDelay = 0;
    }

    AnimationPlayer(final FontData sprite) {
        this.frameIndices = null;
        this.frameTime = 0;
        this.frameCursor = 0;
        this.playMode = 0;
        this.sprite = null;
        this.frameDelay = 0;
        this.sprite = sprite;
        this.frameTime = 0;
        this.frameIndices = null;
        // Starts at position 1 so the sprite can step at once, unlike the default constructor,
        // which leaves the cursor at 0.
        this.frameCursor = 1;
    }

    final void reset() {
        super.reset();
        this.frameTime = 0;
        this.frameCursor = 1;
        this.frameIndices = null;
        this.frameDelay = 0;
        this.playMode = 0;
        this.setFlags(256, true);
    }

    final void advance() {
        if (this.frameDelay != 0 && this.frameCursor != 0) {
            this.frameTime += 256;
            // Example: a delay of 3 gives frameDelay 768, so steps stays 0 for two calls and
            // becomes 1 on the third.
            final int steps = this.frameTime / this.frameDelay;
            if (steps != 0) {
                final int count = (this.frameIndices == null) ? this.sprite.tables : this.frameIndices.length;
                // Converts the signed 1-based cursor to a 0-based index before adding steps; the
                // sign is put back when the cursor is stored.
                int next = ((this.frameCursor < 0) ? (-this.frameCursor) : this.frameCursor) - 1 + steps;
                if (steps > 0) {
                    if (next >= count) {
                        if (this.hasFlag(256)) {
                            // Wraps forwards; example: count 4, index 3 plus one step gives 4,
                            // which wraps to 0.
                            next %= count;
                        }
                        else {
                            next = (byte)(count - 1);
                        }
                        this.setFlags(128, true);
                    }
                }
                else if (next < 0) {
                    if (this.hasFlag(256)) {
                        // Java's % keeps the sign of the dividend, so count is added back;
                        // example: count 4 and next -1 give -1 % 4 = -1, then 3.
                        next = (byte)(count + next % count);
                    }
                    else {
                        next = 0;
                    }
                    this.setFlags(128, true);
                }
                // Any ticks left over beyond a whole step are dropped here.
                this.frameTime = 0;
                this.frameCursor = (byte)((this.frameCursor < 0) ? (-(next + 1)) : (next + 1));
            }
        }
        super.advance();
    }

    final void paintAt(final Graphics graphics, final int x, int y) {
        if ((this.frameTime & Integer.MIN_VALUE) != 0x0) {
            final int columns = this.frameTime & 0xFF;
            int cellX = x;
            int column = 0;
            for (int i = 0; i < this.frameIndices.length; ++i) {
                // Grid mode draws every list entry in order, moving one cell width right and
                // starting a new row after the given number of columns.
                this.sprite.drawFrame(graphics, cellX, y, this.frameIndices[i], (byte)0);
                cellX += this.sprite.bounds[2];
                if (++column == columns) {
                    column = 0;
                    cellX = x;
                    y += this.sprite.bounds[3];
                }
            }
        }
        else if (DisplayHelper.isVisible(x, y, this.sprite.bounds)) {
            final FontData sprite = this.sprite;
            final int row = y;
            int frame;
            if (this.frameIndices == null) {
                frame = this.frameCursor;
            }
            else if (this.frameCursor < 0) {
                // A negative cursor indexes the list by its magnitude, and the frame number passed
                // on is negated.
                frame = -this.frameIndices[-this.frameCursor - 1];
            }
            else {
                frame = this.frameIndices[this.frameCursor - 1];
            }
            sprite.drawFrame(graphics, x, row, frame, (byte)0);
        }
        super.paintAt(graphics, x, y);
    }

    final int getHeight() {
        if ((this.frameTime & Integer.MIN_VALUE) != 0x0) {
            return this.sprite.bounds[3] * (this.frameTime >>> 8 & 0xFF);
        }
        return this.sprite.bounds[3];
    }

    final int getWidth() {
        if ((this.frameTime & Integer.MIN_VALUE) != 0x0) {
            return this.sprite.bounds[2] * (this.frameTime & 0xFF);
        }
        return this.sprite.bounds[2];
    }

    final void start(final int animation, final boolean loop, final boolean restart) {
        final byte[] array = this.sprite.animFrames[animation];
        final int delay = this.sprite.animDelays[animation] << 8;
        final byte[] frameIndices = array;
        final int frameDelay = delay;
        final AnimationPlayer animationPlayer = this;
        animationPlayer.setFlags(512, false);
        animationPlayer.frameIndices = frameIndices;
        animationPlayer.frameDelay = frameDelay;
        animationPlayer.setFlags(256, loop);
        animationPlayer.setFlags(128, false);
        animationPlayer.frameTime = 0;
        // A negative delay starts on the last frame, because the count is also the 1-based index
        // of the last entry; otherwise play starts on the first.
        animationPlayer.frameCursor = (byte)((frameDelay < 0) ? ((animationPlayer.frameIndices == null) ? animationPlayer.sprite.tables : animationPlayer.frameIndices.length) : 1);
    }
}
