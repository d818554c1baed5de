/*
 * Emits a burst of up to 31 particles from one road object and animates and paints them in that
 * object's screen space. spawn takes the object in the slot RaceGame.addObject returns and calls
 * emit. emit reads that type's 12-value row of PARAMS and passes the ranges to initParticles.
 * update applies gravity, drag and a ground bounce each tick, and paintBack projects living
 * particles through the object's scale.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleSystem extends RoadObject
{
	private static final int MAX_PARTICLES = 31;
	private static final int[] COLORS = { 14083050, 10201778, 7108991 };
	/**
	 * Twelve values per type: count min/max, life min/max, speed min/max, two blend colours, base
	 * angle, angle spread, size min/max.
	 */
	private static final int[] PARAMS = { 3, 31, 10, 30, 5120, 10240, 16045056, 16023040, 90, 80, 512, 1536,
			3, 3, 5, 10, 1536, 3072, 16755762, 16755762, 270, 90, 512, 512, 3, 10, 5, 30, 4096, 7168, 5332045,
			3617571, 90, 80, 512, 1536, 3, 10, 5, 20, 2560, 4096, 5332045, 6710886, 90, 80, 512, 1024 };
	/**
	 * Kind codes a particle draws from at random, per type; repeats weight the draw, e.g. type 0
	 * picks 3 in three of eight.
	 */
	private static final int[][] LAYOUTS = { { 4, 4, 0, 1, 2, 3, 3, 3 }, { 4 }, { 5, 0, 1, 2, 2, 2, 3, 3, 3 },
			{ 4, 0, 1, 2, 2, 2, 3, 3, 3 } };
	private int[] posX;
	private int[] posY;
	private int[] velX;
	private int[] velY;
	private int[] life;
	private int[] startLife;
	private int[] size;
	private int[] gravity;
	private int[] kind;
	private int[] color;
	private int count;

	private static int getParam(int type, int field)
	{
		return PARAMS[(type * 12) + field];
	}

	public void setPosition(int x, int y, int z)
	{
		super.setPosition(x, y, z);
		collides = false;
		hasShadow = false;
		count = 0;
	}

	/**
	 * Returns null when RaceGame has no free slot; the shade argument becomes the forward drift
	 * speed update applies.
	 */
	static ParticleSystem spawn(int type, int speed, int colorZero, int colorOne, int x, int y, int z, int shade)
	{
		ParticleSystem particle = null;
		int slot = RaceGame.addObject(9, x, y, z, 0);
		if (slot >= 0)
		{
			particle = RaceGame.particles[slot];
			particle.speed = shade;
			particle.emit(type, speed, colorZero, colorOne);
		}
		else
			Trace.log("RaceGame.add_object() ************************************** NO ROOM FOR PARTICLES");
		return particle;
	}

	/**
	 * Clamps speed to 102..1024 and, through Widget.mulFixed, moves the particle count and top
	 * speed from minimum toward maximum; the top speed also averages in a random share of the
	 * range.
	 */
	private void emit(int type, int speed, int colorZero, int colorOne)
	{
		int clamped = Widget.clamp(speed, 102, 1024);
		int base = getParam(type, 0);
		int amount = base + Widget.mulFixed(getParam(type, 1) - base, clamped);
		int minRange = getParam(type, 4);
		int maxRange = getParam(type, 5);
		initParticles(amount, LAYOUTS[type], 0, 0, getParam(type, 8), getParam(type, 9), minRange,
				minRange + ((Widget.mulFixed(maxRange - minRange, clamped) + Widget.randomIndex(maxRange - minRange)) >> 1),
				getParam(type, 2), getParam(type, 3), getParam(type, 10), getParam(type, 11),
				getParam(type, 6), getParam(type, 7), colorZero, colorOne);
	}

	private void initParticles(int amount, int[] layout, int x, int y, int baseAngle, int spread, int minSpeed,
			int maxSpeed, int minLife, int maxLife, int minSize, int maxSize, int colorA, int colorB, int colorZero,
			int colorOne)
	{
		// Arrays are allocated once and reused by later bursts, which overwrite only the first
		// count entries.
		if (posX == null)
			posX = new int[MAX_PARTICLES];
		if (posY == null)
			posY = new int[MAX_PARTICLES];
		if (velX == null)
			velX = new int[MAX_PARTICLES];
		if (velY == null)
			velY = new int[MAX_PARTICLES];
		if (life == null)
			life = new int[MAX_PARTICLES];
		if (startLife == null)
			startLife = new int[MAX_PARTICLES];
		if (size == null)
			size = new int[MAX_PARTICLES];
		if (kind == null)
			kind = new int[MAX_PARTICLES];
		if (gravity == null)
			gravity = new int[MAX_PARTICLES];
		if (color == null)
			color = new int[MAX_PARTICLES];
		// Bursts larger than the arrays are cut to 31.
		count = Widget.min(amount, MAX_PARTICLES);
		for (int idx = 0; idx < count; idx++)
		{
			int kindValue = layout[Widget.randomIndex(layout.length)];
			kind[idx] = kindValue;
			int speed = minSpeed + Widget.randomIndex(maxSpeed - minSpeed);
			// Kind 2 stores the marker -10, which paintBack replaces with a COLORS entry chosen by
			// the remaining life.
			if (kindValue == 0)
				color[idx] = colorZero;
			else if (kindValue == 1)
				color[idx] = colorOne;
			else if (kindValue == 2)
				color[idx] = -10;
			else if (kindValue == 3)
				color[idx] = colorFor(4276029);
			else if (colorA != colorB)
				color[idx] = Widget.blendColor(colorA, colorB, Widget.randomIndex(256));
			else
				color[idx] = colorA;
			int angle = baseAngle;
			if (spread > 0)
				angle = (angle - (spread / 2)) + Widget.randomIndex(spread);
			velX[idx] = (Widget.cos(angle) * speed) >> 8;
			velY[idx] = (Widget.sin(angle) * speed) >> 8;
			posX[idx] = x;
			posY[idx] = y;
			// Gravity lowers velY every tick while posY is painted upward, so particles fall back
			// toward posY 0.
			gravity[idx] = -1024;
			life[idx] = minLife + Widget.randomIndex(maxLife - minLife);
			startLife[idx] = life[idx];
			size[idx] = minSize;
			if (maxSize > minSize)
				size[idx] += Widget.randomIndex(maxSize - minSize);
			// Codes 0..2 become shards (6) and 3 a square (5); 4 stays a velocity streak and 5
			// also draws as a square.
			if ((kind[idx] == 0) || (kind[idx] == 1) || (kind[idx] == 2))
				kind[idx] = 6;
			else if (kind[idx] == 3)
				kind[idx] = 5;
			if (kind[idx] == 6)
			{
				size[idx] = Widget.mulFixed(size[idx], 1331);
				velX[idx] = Widget.mulFixed(velX[idx], 2048);
				life[idx] = Widget.mulFixed(life[idx], 1536);
			}
		}
	}

	public void update()
	{
		super.update();
		// speed drives a forward drift that loses 2% each tick, e.g. 1000, 980, 960.
		worldZ += speed;
		speed = ((speed * 98) / 100);
		int anyAlive = 0;
		for (int idx = 0; idx < count; idx++)
		{
			if (life[idx] > 0)
			{
				anyAlive = 1;
				velY[idx] += gravity[idx];
				// Drag keeps 921/1024 of velocity each tick, e.g. 1024 becomes 921, then 828.
				velX[idx] = (velX[idx] * 921) >> 10;
				velY[idx] = (velY[idx] * 921) >> 10;
				posX[idx] += velX[idx];
				posY[idx] += velY[idx];
				// Hitting the ground clamps to 0 and bounces back at half speed.
				if (posY[idx] < 0)
				{
					posY[idx] = 0;
					velY[idx] = -(velY[idx] / 2);
				}
				// On strip 2, the sideways bounds at ±57344 reverse and halve horizontal speed.
				if ((strip == 2) && ((posX[idx] < -57344) || (posX[idx] > 57344)))
					velX[idx] = -(velX[idx] / 2);
				life[idx]--;
			}
		}
		if (anyAlive == 0)
			worldZ = 0;
	}

	public void paintBack(Graphics graphics)
	{
		if (!inRange)
			return;
		drawBackdrop(graphics);
		// Particles draw at two thirds of the object's scale.
		int scale = (this.scale * 2) / 3;
		for (int idx = 0; idx < count; idx++)
		{
			if (life[idx] > 0)
			{
				int sx = screenX + ((Widget.mulFixed(posX[idx], scale)) >> 10);
				int sy = screenY - ((Widget.mulFixed(posY[idx], scale)) >> 10);
				int kindValue = kind[idx];
				int colorValue = color[idx];
				if (colorValue == -10)
					colorValue = COLORS[life[idx] % COLORS.length];
				graphics.setColor(colorValue);
				if (kindValue == 5)
				{
					int dim = (Widget.mulFixed(size[idx], scale)) >> 10;
					if (dim > 0)
						graphics.fillRect(sx - (dim >> 1), sy - (dim >> 1), dim, dim);
				}
				else if (kindValue == 6)
				{
					int dim = (Widget.mulFixed(size[idx], scale)) >> 10;
					if (dim > 1)
					{
						// Shards turn 30 angle units per tick, mirrored for leftward motion, with
						// length 3 or 4 dims by startLife parity; size 1 draws as a square.
						int rot = ((startLife[idx] + life[idx]) * 30);
						if (velX[idx] < 0)
							rot = -rot;
						int len = ((startLife[idx] & 1) == 1) ? dim * 3 : dim * 4;
						graphics.fillTriangle(sx, sy, sx + ((Widget.sin(rot) * len) >> 8), sy + ((Widget.cos(rot) * len) >> 8), sx + ((Widget.sin(rot + 120) * dim) >> 8), sy + ((Widget.cos(rot + 120) * dim) >> 8));
					}
					else if (dim > 0)
						graphics.fillRect(sx - (dim >> 1), sy - (dim >> 1), dim, dim);
				}
				else if (kindValue == 4)
					graphics.drawLine(sx, sy, sx + ((Widget.mulFixed(velX[idx] * 1, scale)) >> 10), sy - ((Widget.mulFixed(velY[idx] * 1, scale)) >> 10));
			}
		}
		GameScreen.popClip(graphics, true);
	}

	/**
	 * Shades the colour by 512 plus Widget.randomIndex(512) through Widget.scaleColor, so
	 * particles differ in shade.
	 */
	private static int colorFor(int value)
	{
		return Widget.scaleColor(value, 512 + Widget.randomIndex(512));
	}
}
