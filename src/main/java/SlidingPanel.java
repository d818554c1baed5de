/*
 * Draws screen-wide coloured bands for a track object whose on-screen thickness grows as
 * World.position approaches its trackPos. Each frame, update clamps that distance and sets barSize
 * and barOffset, which paintOverlay then reads, so update must run first. A panel with zOrder 1
 * paints a strip plus side fills around a gap at screenX. A panel with zOrder 2 paints between its
 * own barOffset and its linked panel's, so the link must be set before it paints.
 */
import javax.microedition.lcdui.Graphics;

public final class SlidingPanel extends Actor {

	private int startTime;

	private int speed;

	private int barSize;

	private int barOffset;

	private SlidingPanel linkedPanel;

	public SlidingPanel() {
		super.zOrder = 1;
	}

	public final void setPosition(int x, int y, int trackPos) {
		super.setPosition(x, y, trackPos);
		z = -114688; // -1.75F
		depth = 0;
		hasShadow = false;
		flipped = false;
		enabled = false;
		// Keeps the placement position; loadAtlas, update and paintOverlay all compare it with
		// World.position.
		this.startTime = trackPos;
	}

	public final void loadAtlas() {
		super.loadAtlas();
		// A zOrder 1 panel is enabled only once World.position passes startTime plus speed; a
		// zOrder 2 panel is enabled as soon as it passes startTime.
		if (super.zOrder == 1 && startTime + speed < World.position) {
			enabled = true;
			return;
		} else if (super.zOrder == 2) {
			if (startTime < World.position) {
				enabled = true;
			}
		}
	}

	public final void setSpeed(int tracking) {
		this.speed = tracking;
	}

	public final void setLinkedPanel(SlidingPanel panel) {
		this.linkedPanel = panel;
	}

	public final void update(boolean flipped) {
		// Holding trackPos at least one past World.position keeps the divisor below positive.
		if (trackPos < World.position + 1) {
			trackPos = World.position + 1;
		}
		super.update(flipped);
		// barSize is inversely proportional to the distance, so halving trackPos - World.position
		// doubles it; barOffset drops to 0 once World.position reaches startTime.
		barSize = 128 * GraphicsUtil.divideFixed(50 << 10, trackPos - World.position) >> 10;
		if (startTime > World.position) {
			barOffset = screenY - barSize;
		} else {
			barOffset = 0;
		}
	}

	public final void paintOverlay(Graphics g) {
		if (startTime < World.position) {
			return;
		}
		if (super.zOrder == 1) {
			int top;
			if ((top = barOffset) <= 0) {
				return;
			}
			// Uses 25 where barSize uses 50, so the top strip is half as thick as the bar.
			int thickness = 128 * GraphicsUtil.divideFixed(25 << 10, trackPos - World.position) >> 10;
			GameView.setClip(g, 0, 0, GameView.screenWidth, getFloorLimit());
			g.setColor(World.panelColor);
			g.fillRect(0, top - thickness, GameView.screenWidth, thickness);
			// span is size times 3.5 in 10-bit fixed point, and a gap of that width at screenX is
			// left unpainted.
			int span = GraphicsUtil.multiplyFixed(size, 229376) >> 10; // 3.5F
			g.fillRect(0, top, screenX, screenY - top);
			g.fillRect(screenX + span, top, GameView.screenWidth - screenX - span, screenY - top);
			GameView.resetClip(g, true);
		} else {
			int bottom = GameView.screenHeight - 80 + World.bottomOffset;
			// The band runs from just above the linked panel's barOffset to just below this
			// panel's, with both ends limited by the bottom line; an inverted band is skipped.
			int bandTop = GraphicsUtil.min(bottom - 1, linkedPanel.barOffset - 1);
			int bandBottom = GraphicsUtil.min(GraphicsUtil.max(0, barOffset + 1), bottom + 1);
			if (bandBottom < bandTop) {
				return;
			}
			g.setColor(World.barColor);
			g.fillRect(0, bandTop, GameView.screenWidth, bandBottom - bandTop);
			int floorY;
			if (linkedPanel.startTime > World.position) {
				floorY = GraphicsUtil.min(screenY + 1, linkedPanel.screenY);
			} else {
				floorY = screenY + 1;
			}
			if (floorY < barOffset) {
				return;
			}
			int leftWidth = 0;
			int rightWidth = 0;
			// Edge strips are drawn only while World's edge positions lie before this panel, and
			// their widths are then left out of the side fills.
			if (World.leftEdgePos < trackPos) {
				leftWidth = World.leftEdgeWidth;
				g.fillRect(0, bandBottom, leftWidth, GameView.viewHeight - 80 + World.leftEdgeOffset - bandBottom);
			}
			if (World.rightEdgePos < trackPos) {
				rightWidth = GameView.viewWidth - World.rightEdgeX;
				g.fillRect(World.rightEdgeX, bandBottom, rightWidth, (GameView.viewHeight - 80 + World.rightEdgeOffset) - bandBottom);
			}
			int span = GraphicsUtil.multiplyFixed(size, 229376) >> 10;
			int fillHeight = GraphicsUtil.min(floorY - bandBottom, getFloorLimit() - bandBottom);
			g.fillRect(leftWidth, bandBottom, screenX - leftWidth, fillHeight);
			g.fillRect(screenX + span, bandBottom, GameView.screenWidth - screenX - span - rightWidth, fillHeight);
		}
	}

}
