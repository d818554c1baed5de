/*
 * Draws a roadside post in the colour RaceGame.placeColors gives for its level, scaled by distance
 * from the camera, and a side flag with a label once it is near; setLevel must run first to set
 * the colours.
 */
import javax.microedition.lcdui.Graphics;

public class PowerBar extends RoadObject
{
	private int level;
	private int fillColor;
	private int borderColor;

	void setLevel(int level)
	{
		this.level = level;
		fillColor = RaceGame.placeColors[level];
		borderColor = Widget.scaleColor(fillColor, 682);
	}

	public void setPosition(int x, int y, int z)
	{
		super.setPosition(x, y, z);
		collides = false;
		hasShadow = false;
		clipped = false;
	}

	public void paintBack(Graphics graphics)
	{
		if (!inRange)
			return;
		drawBackdrop(graphics);
		int dist = worldZ - RaceGame.cameraTravel;
		int width = Widget.max(2, (Widget.mulFixed(scale, 1024)) >> 10);
		// Height shrinks as distance grows, through Widget.divFixed(22528, dist).
		int height = (128 * Widget.divFixed(22528, dist)) >> 10;
		int left = screenX - (width / 2);
		int top = screenY - height;
		graphics.setColor(fillColor);
		graphics.fillRect(left, top, width, height);
		if (width >= 3)
		{
			graphics.setColor(borderColor);
			graphics.drawRect(left, top, width - 1, height - 1);
		}
		// Nearer than 614400, a flag and its label, text 82 offset by level, are drawn to the
		// right of the post.
		if (dist < 614400)
		{
			int fill = (Widget.mulFixed(scale, 6144)) >> 10;
			int barW = width;
			if (barW >= 3)
			{
				graphics.setColor(borderColor);
				graphics.drawRect(left + width - 1, top, fill, barW - 1);
				graphics.setColor(fillColor);
				graphics.fillRect(left + width - 1, top + 1, fill, barW - 2);
			}
			else
			{
				graphics.setColor(fillColor);
				graphics.fillRect(left + width, top, fill, barW);
			}
			int lineHeight = TextObject.getLineHeight(0);
			TextObject.paint(graphics, TextObject.withOffset(82, level), left + width + fill + 4, screenY - height - (lineHeight / 2), false, 0);
		}
		GameScreen.popClip(graphics, true);
	}
}
