/*
 * Provides a screen base with a per-object bit-flag word, empty paint and tick hooks and position
 * getters, plus static helpers for random picks, rectangle tests, filled arrows, bordered boxes,
 * progress bars, banded gradients, colour blending and scaling, and integer math. Two fixed-point
 * formats coexist: the position helpers use 8 fraction bits, while multiplyFixed, divideFixed,
 * wave and scaleColor use 10. Trig values come from a quarter-wave table scaled so 256 means 1.
 * The ease curves divide by scale, which the static initializer computes at class load by calling
 * easeCurve itself.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

class GraphicsUtil extends ScreenBase {
	/**
	 * Bit set that is read and changed only through the flag methods below, which test or change
	 * the bits 0x1, 0x10, 0x200, 0x400 and 0x800 by value.
	 */
	private int flags = 0;

	/**
	 * One generator shared by every random helper in the class.
	 */
	static Random random = new Random();

	private static int defaultColor = 0xffffff;
	
	static RankingGame theme = null;

	static {
		// easeCurve divides by scale, so it needs a starting value before the final divisor is computed
		scale = 256;
		// With scale at 256, easeCurve(256) gives (-10752 + 16384) / 256 = 22; dividing by 22 from
		// then on makes easeCurve(256) return 5632 / 22 = 256, so an input of 256 maps back to
		// 256.
		scale = easeCurve(256);
	}

	void onTick() {
	}

	void paintScreen(Graphics graphics) {
		// Passes the view origin on, so a subclass overrides only paintSize to draw at that
		// offset.
		paintSize(graphics, GameView.getOriginX(), GameView.getOriginY());
	}

	void paintSize(Graphics graphics, int x, int y) {
	}
	
	void paintOverlay(Graphics graphics) {
	}

	static int getDefaultColor() {
		return defaultColor;
	}

	/**
	 * True only when every bit of flag is set: hasFlag(0x11) is false when only 0x10 is set,
	 * whereas anyFlag needs just one bit.
	 */
	final boolean hasFlag(int flag) {
		if ((flags & flag) == flag) {
			return true;
		}
		return false;
	}

	final boolean isActive() {
		// Active means bit 0x10 is set while bit 0x1 is clear.
		if ((flags & 0x10) == 16 && (flags & 1) == 0) {
			return true;
		}
		return false;
	}

	final boolean anyFlag(int flag) {
		return (flags & flag) != 0;
	}

	/**
	 * Flips bit 0x800 and reports its new state, so two calls in a row return opposite values.
	 */
	final boolean toggleDirty() {
		int mask = this.flags ^ 0x00000800;
		this.flags = mask;
		if ((mask & 0x00000800) != 0) {
			return true;
		}
		return false;
	}

	final void setFlag(int flag, boolean z) {
		if (z) {
			flags |= flag;
			return;
		}
		flags &= ~flag;
	}

	final void markEnded() {
		// Sets bit 0x400 and clears bit 0x200 in the same call.
		this.flags |= 0x400;
		this.flags &= ~0x200;
	}

	void clearFlags() {
		this.flags = 0;
	}

	void dispatch(int event, int param, int progress) {
		// Only progress is forwarded; event and param are ignored here.
		GameView.handleEvent(progress);
	}

	int getY() {
		return 0;
	}

	int getX() {
		return 0;
	}

	/**
	 * Uses 8 fraction bits, so a getX() of 3 gives 768.
	 */
	int getXFixed() {
		return getX() << 8;
	}

	int getYFixed() {
		return getY() << 8;
	}

	static final int fixedToInt(int fixedPoint) {
		// The arithmetic shift rounds toward negative infinity, so fixedToInt(-1) is -1, not 0.
		return fixedPoint >> 8;
	}

	static final int intToFixed(int integer) {
		return integer << 8;
	}

	static final boolean rectsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		// The rectangles run from (x1,y1) to (x2,y2) and from (x3,y3) to (x4,y4); the strict
		// comparisons mean rectangles that only share an edge do not count as intersecting.
		if (x1 < x4 && x2 > x3 && y1 < y4 && y2 > y3) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a value in the inclusive range between min and max, given in either order:
	 * randomRange(3, 5) takes rand % 3 + 3, giving 3, 4 or 5.
	 */
	static final int randomRange(int min, int max) {
		if (min == max) {
			return min;
		}
		int rand;
		if ((rand = GraphicsUtil.random.nextInt()) < 0) {
			rand = -rand;
		}
		int high = max;
		int low = min;
		if (high < low) {
			high = min;
			low = max;
		}
		return rand % (high + 1 - low) + low;
	}

	static final int randomIndex(int maxIndex) {
		// Yields 0 to maxIndex - 1; a maxIndex of 1 returns 0 without using the generator.
		return randomRange(0, maxIndex - 1);
	}

	static final boolean randomBoolean() {
		// Uses the lowest bit of one random int.
		if ((GraphicsUtil.random.nextInt() & 0x01) == 0x01) {
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 when every slot is null, the only set index when exactly one is set, and
	 * otherwise a non-null index picked at random. Example: for [null, A, null, B], min is 1, max
	 * is 3 and the count is 2, so a draw of 1 skips A and returns 3.
	 */
	static final int pickRandomNonNull(Object[] array) {
		int min = -1;
		int max = -1;
		int index;
		int nonNullArray = 0;
		for (index = 0; index < array.length; index++) {
			if (array[index] != null) {
				if (min == -1) {
					min = index;
				}
				max = index;
				nonNullArray++;
			}
		}
		if (nonNullArray == 1) {
			return min;
		}
		if (nonNullArray > 0) {
			int b = randomRange(0, nonNullArray - 1);
			int gotAt = 0;
			// Scans only from the first to the last non-null slot, counting non-null entries until
			// it reaches the b-th one.
			for (index = min; index <= max; index++) {
				if (array[index] == null) {
					continue;
				}
				if (gotAt == b) {
					return index;
				}
				gotAt++;
			}
		}
		return -1;
	}

	// Fills a triangle of the given size whose tip points right (0, 1), left (2, 3), up (4, 5) or down (6, 7)
	static final void fillArrow(Graphics graphics, int direction, int x, int y, int length) {
		// Each shape is length pixels deep and 2 * length - 1 across, drawn one 1-pixel line at a
		// time from the wide base to the tip; length 3 pointing right fills columns of 5, 3 and 1
		// pixels centred on row y + 2.
		int last = length - 1;
		switch (direction) {
		case 0:
		case 1: {
			int centerY = y + last;
			while (length > 0) {
				graphics.fillRect(x, centerY - length + 1, 1, (length << 1) - 1);
				length--;
				x++;
			}
			break;
		}
		case 2:
		case 3: {
			int endX = x + last;
			int endY = y + last;
			while (length >= 0) {
				graphics.fillRect(endX, endY - length + 1, 1, (length << 1) - 1);
				length--;
				endX--;
			}
			break;
		}
		case 4:
		case 5: {
			// The base row sits at y + last and the lines shrink upward, so the tip is at the top.
			int endX = x + last;
			int endY = y + last;
			while (length > 0) {
				graphics.fillRect(endX - length + 1, endY, (length << 1) - 1, 1);
				length--;
				endY--;
			}
			break;
		}
		case 6:
		case 7: {
			int endX = x + last;
			while (length > 0) {
				graphics.fillRect(endX - length + 1, y, (length << 1) - 1, 1);
				length--;
				y++;
			}
			break;
		}
		}
	}

	/**
	 * A negative fillColor or borderColor skips that part. The edges are four strips that leave
	 * the corner squares empty; when the box exceeds two borders plus two pixels in both
	 * directions, each corner gets a square pulled in by one pixel, so the outermost corner pixel
	 * stays unpainted.
	 */
	private static void drawBorderedBox(Graphics graphics, int x, int y, int width, int height, int borderThickness,
			int fillColor, int borderColor, boolean useGradient, int gradientColor, int gradientStep) {
		// A box too small to hold two borders is painted entirely in the border colour.
		if (width < borderThickness * 2 || height < borderThickness * 2) {
			if (borderColor >= 0) {
				graphics.setColor(borderColor);
				graphics.fillRect(x, y, width, height);
			}
			return;
		}
		if (fillColor >= 0) {
			graphics.setColor(fillColor);
			graphics.fillRect(x + borderThickness, y + borderThickness, width - borderThickness * 2,
					height - borderThickness * 2);
			if (useGradient) {
				// The interior is only handed to drawGradient when its height is at least 1, which
				// keeps drawGradient's height check from throwing.
				if (height - borderThickness * 2 >= 1) {
					drawBox(graphics, x + borderThickness, y + borderThickness,

							width - borderThickness * 2, height - borderThickness * 2, gradientStep, gradientColor,
							fillColor);
				}
			} else {
				graphics.fillRect(x + borderThickness, y + borderThickness, width - borderThickness * 2,
						height - borderThickness * 2);
			}
		}
		if (borderColor >= 0) {
			graphics.setColor(borderColor);
			graphics.fillRect(x + borderThickness, y, width - borderThickness * 2, borderThickness);
			graphics.fillRect(x, y + borderThickness, borderThickness, height - borderThickness * 2);
			graphics.fillRect(x + borderThickness, y + height - borderThickness, width - borderThickness * 2,
					borderThickness);
			graphics.fillRect(x + width - borderThickness, y + borderThickness, borderThickness,
					height - borderThickness * 2);
			if (width > borderThickness * 2 + 2 && height > borderThickness * 2 + 2) {
				graphics.fillRect(x + 1, y + 1, borderThickness, borderThickness);
				graphics.fillRect(x + width - borderThickness - 1, y + 1, borderThickness, borderThickness);
				graphics.fillRect(x + 1, y + height - borderThickness - 1, borderThickness, borderThickness);
				graphics.fillRect(x + width - borderThickness - 1, y + height - borderThickness - 1, borderThickness,
						borderThickness);
			}
		}
	}

	/**
	 * Fills from the bottom up inside the border and padding. Example: with an inner height of 40,
	 * progress 3 of 4 fills 30 pixels starting at inner y + 10. maxProgress must be non-zero, and
	 * any progress above it is capped at the full height.
	 */
	static final void drawProgressBar(Graphics g, int x, int y, int width, int height, int border, int padding,
			int progress, int maxProgress, int borderColor, int bgColor, int barColor, boolean fade, int fadeColor,
			int fadeStep) {
		if (border > 0) {
			// The outer box is filled with bgColor, which becomes the empty part of the bar.
			drawBorderedBox(g, x, y, width, height, border, bgColor, borderColor, false, -1, -1);
			x += border;
			y += border;
			width -= border * 2;
			height -= border * 2;
		}
		if (padding > 0) {
			x += padding;
			y += padding;
			width -= padding * 2;
			height -= padding * 2;
		}
		int filledHeight;
		if ((filledHeight = height * progress / maxProgress) > height) {
			filledHeight = height;
		}
		if (filledHeight > 0) {
			// The bar gets a one-pixel border in its own colour, and the fade settings become its
			// gradient.
			drawBorderedBox(g, x, y + height - filledHeight, width, filledHeight, 1, barColor, barColor, fade, fadeColor,
					fadeStep);
		}
	}

	static final void drawBox(Graphics graphics, int x, int y, int width, int height, int bands, int color1,
			int color2) {
		drawGradient(graphics, x, y, width, height, bands, color1, color2, true);
	}

	/**
	 * Draws a 2-pixel-high horizontal gradient d wide, with bands about 5 pixels wide and at least
	 * four of them.
	 */
	static final void drawRoundedBox(Graphics graphics, int x, int y, int d, int color1, int color2) {
		drawGradient(graphics, x, y, d, 2, 5, color1, color2, false);
	}

	/**
	 * Splits the box into bands along its height when isVertical is set and along its width
	 * otherwise, stepping the colour from color1 to color2. A width or height of 0 or less, or a
	 * bandHeight below 1, throws IllegalArgumentException.
	 */
	static final void drawGradient(Graphics graphics, int x, int y, int width, int height, int bandHeight, int color1,
			int color2, boolean isVertical) {
		if (width <= 0 || height <= 0 || bandHeight < 1) {
			String s = new StringBuffer().append("Game.paintGradient() IllegalArgumentException: width ").append(width)
					.append(" height ").append(height).append(" bandHeight ").append(bandHeight).toString();
			throw new IllegalArgumentException();
		}
		int numBands;
		// At least four bands are drawn, however large bandHeight is.
		if ((numBands = isVertical ? (height / bandHeight) : (width / bandHeight)) < 4) {
			numBands = 4;
		} else if (numBands < 2) {
			graphics.setColor(color2);
			graphics.fillRect(x, y, width, height);
			return;
		}
		if (isVertical) {
			int offset = y;
			for (int band = 0; band < numBands; band++) {
				// Each band takes the remaining size divided by the bands left, so the remainders
				// spread out and the bands cover the box exactly: a height of 10 in 4 bands gives
				// 2, 2, 3 and 3.
				int partialHeight = height / (numBands - band);
				height -= partialHeight;
				// With four bands t runs 0, 85, 170 and 256, so the first band is exactly color1
				// and the last exactly color2.
				graphics.setColor(blendColor(color1, color2, (band << 8) / (numBands - 1)));
				graphics.fillRect(x, offset, width, partialHeight);
				offset += partialHeight;
			}
			return;
		}
		int offset = x;
		for (int band = 0; band < numBands; band++) {
			int partialWidth = width / (numBands - band);
			width -= partialWidth;
			graphics.setColor(blendColor(color1, color2, (band << 8) / (numBands - 1)));
			graphics.fillRect(offset, y, partialWidth, height);
			offset += partialWidth;
		}
	}

	/**
	 * t is a weight out of 256 toward color2, and the alpha bits are dropped; blending 0xff0000
	 * and 0x0000ff at 128 gives 0x7f007f.
	 */
	static int blendColor(int color1, int color2, int t) {
		if (t <= 0) {
			return color1;
		}
		if (t >= 256) {
			return color2;
		}
		int t1 = 256 - t;
		int r = ((color1 >>> 16 & 0xff) * t1 + (color2 >>> 16 & 0xff) * t) >>> 8;
		int g = ((color1 >>> 8 & 0xff) * t1 + (color2 >>> 8 & 0xff) * t) >>> 8;
		int b = ((color1 & 0xff) * t1 + (color2 & 0xff) * t) >>> 8;
		r = r << 16;
		g = g << 8;
		return (r | g) | b;
	}

	static int blendArgb(int color1, int color2, int t) {
		if (t <= 0) {
			return color1;
		}
		if (t >= 256) {
			return color2;
		}
		int t1 = 256 - t;
		// The unsigned shift stops alpha from sign-extending, so an alpha of 0xff blends as 255.
		int a = ((color1 >>> 24) * t1 + (color2 >>> 24) * t) >>> 8;
		int r = ((color1 >>> 16 & 0xff) * t1 + (color2 >>> 16 & 0xff) * t) >>> 8;
		int g = ((color1 >>> 8 & 0xff) * t1 + (color2 >>> 8 & 0xff) * t) >>> 8;
		int b = ((color1 & 0xff) * t1 + (color2 & 0xff) * t) >>> 8;
		a = a << 24;
		r = r << 16;
		g = g << 8;
		r = a | r;
		g = r | g;
		return g | b;
	}

	/**
	 * multiplier has 10 fraction bits, so 1024 keeps the colour: 0x804020 at 1536 becomes
	 * 0xc06030. Each channel is clamped to 0..255, so 2048 applied to 0xc0 gives 255.
	 */
	static int scaleColor(int color, int multiplier) {
		int r = scaleComponent(color >> 16 & 0xff, multiplier);
		int g = scaleComponent(color >> 8 & 0xff, multiplier);
		int b = scaleComponent(color & 0xff, multiplier);
		return (r << 16) + (g << 8) + b;
	}

	private static int scaleComponent(int value, int multiplier) {
		int result;
		if ((result = value * multiplier >> 10) < 0) {
			return 0;
		}
		if (result > 255) {
			return 255;
		}
		return result;
	}

	public static final int min(int a, int b) {
		if (a < b) {
			return a;
		} else {
			return b;
		}
	}

	public static final int max(int a, int b) {
		if (a > b) {
			return a;
		} else {
			return b;
		}
	}

	public static final int abs(int value) {
		int sign;
		// Branch-free: + binds before ^, so this computes sign ^ (value + sign); for -5, sign is
		// -1 and ~(-6) is 5, while non-negative values pass through unchanged.
		return (sign = value >> 31) ^ value + sign;
	}

	public static final int signum(int value) {
		if (value > 0) {
			return 1;
		} else if (value < 0) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * lerpHigh is the lower limit and lerpLow the upper; because lerpHigh is tested first, it wins
	 * when the limits are crossed.
	 */
	static final int clamp(int value, int lerpHigh, int lerpLow) {
		if (value < lerpHigh) {
			value = lerpHigh;
		} else if (value > lerpLow) {
			value = lerpLow;
		}
		return value;
	}

	// At most eight Newton steps on the value scaled by 2^20, then scaled back by 2^10
	static final int sqrt(long x) {
		long val = x;
		long temp = x >> 1;
		for (int retry = 0; retry < 8 && temp != 0L; retry++) {
			// Each Newton step works on val * 2^20, so temp approaches sqrt(val) * 1024 and the
			// final shift drops the 10 fraction bits; a temp of zero stops the loop before any
			// division by zero.
			temp = temp + (val << 20) / temp >> 1;
		}
		return (int) (temp >> 10);
	}

	// Cubic curve (-42 x^3 / 65536 + x^2 / 4) divided by scale
	static final int easeCurve(int val) {
		long x2 = val * val;
		long x3 = val * -42 * x2;
		long mx2 = 64L * x2;
		return (int) (((x3 >> 16) + (mx2 >> 8)) / scale);
	}

	/**
	 * Runs the same curve twice, feeding the first result back in, with long arithmetic
	 * throughout; because the curve maps 256 to 256, so does this method.
	 */
	static final int easeCurveLong(long value) {
		long x2 = value * value;
		long x3 = -42L * value * x2;
		long mx2 = 64L * x2;
		long step = ((x3 >> 16) + (mx2 >> 8)) / scale;
		x2 = step * step;
		x3 = -42L * step * x2;
		mx2 = 64L * x2;
		return (int) (((x3 >> 16) + (mx2 >> 8)) / scale);
	}

	/**
	 * Folds any angle into one quarter of the table, with results scaled so 256 means 1. Example:
	 * sin(210) uses 210 - 180 = 30 and returns -128; sin(-90) becomes 270 and returns -256.
	 */
	static final int sin(int degrees) {
		degrees %= 360;
		if (degrees < 0) {
			degrees += 360;
		}
		if (degrees < 90) {
			return sineTable[degrees];
		}
		if (degrees < 180) {
			return sineTable[180 - degrees];
		}
		if (degrees < 270) {
			return -sineTable[degrees - 180];
		}
		return -sineTable[360 - degrees];
	}

	static final int cos(int degrees) {
		return sin(degrees + 90);
	}

	/**
	 * Takes an angle in radians with 10 fraction bits and returns its cosine with 10 fraction
	 * bits, the final shift turning the table's 256 into 1024. Example: 1608 converts to 90
	 * degrees, so the result is sin(180) = 0.
	 */
	static final int wave(int degrees) {
		// 184320 and 3216 are 180 and pi with 10 fraction bits
		return sin((divideFixed(multiplyFixed(degrees, 184320), 3216) >> 10) + 90) << 2;
	}

	static final int waveOffset(int degrees) {
		return wave(degrees - 1608); // pi / 2
	}

	/**
	 * Both methods use 10 fraction bits and a long intermediate, so the product or shifted
	 * dividend does not overflow an int first: multiplyFixed(2048, 1536) is 3072, that is, 2 times
	 * 1.5 makes 3. divideFixed throws ArithmeticException when b is 0.
	 */
	static final int multiplyFixed(int a, int b) {
		return (int) ((long) a * b >> 10);
	}

	static final int divideFixed(int a, int b) {
		return (int) (((long) a << 10) / b);
	}

	/**
	 * Holds the sine of 0 to 90 degrees in whole-degree steps, with 256 meaning 1; index 90 holds
	 * 256.
	 */
	private static final int sineTable[] = { 0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79,
			83, 88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165,
			168, 171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224,
			226, 228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254,
			254, 255, 255, 255, 256, 256, 256, 256 };

	/**
	 * Divisor shared by both ease curves, set once at class load.
	 */
	private static int scale;

}
