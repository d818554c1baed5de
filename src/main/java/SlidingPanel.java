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
		this.startTime = trackPos;
	}

	public final void loadAtlas() {
		super.loadAtlas();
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
		if (trackPos < World.position + 1) {
			trackPos = World.position + 1;
		}
		super.update(flipped);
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
			int k;
			if ((k = barOffset) <= 0) {
				return;
			}
			int l = 128 * GraphicsUtil.divideFixed(25 << 10, trackPos - World.position) >> 10;
			GameView.setClip(g, 0, 0, GameView.screenWidth, getFloorLimit());
			g.setColor(World.panelColor);
			g.fillRect(0, k - l, GameView.screenWidth, l);
			int i1 = GraphicsUtil.multiplyFixed(size, 229376) >> 10; // 3.5F
			g.fillRect(0, k, screenX, screenY - k);
			g.fillRect(screenX + i1, k, GameView.screenWidth - screenX - i1, screenY - k);
			GameView.resetClip(g, true);
		} else {
			int bottom = GameView.screenHeight - 80 + World.bottomOffset;
			int l1 = GraphicsUtil.min(bottom - 1, linkedPanel.barOffset - 1);
			int k1 = GraphicsUtil.min(GraphicsUtil.max(0, barOffset + 1), bottom + 1);
			if (k1 < l1) {
				return;
			}
			g.setColor(World.barColor);
			g.fillRect(0, l1, GameView.screenWidth, k1 - l1);
			int i2;
			if (linkedPanel.startTime > World.position) {
				i2 = GraphicsUtil.min(screenY + 1, linkedPanel.screenY);
			} else {
				i2 = screenY + 1;
			}
			if (i2 < barOffset) {
				return;
			}
			int picturesPerPage = 0;
			int pagePictures = 0;
			if (World.leftEdgePos < trackPos) {
				picturesPerPage = World.leftEdgeWidth;
				g.fillRect(0, k1, picturesPerPage, GameView.viewHeight - 80 + World.leftEdgeOffset - k1);
			}
			if (World.rightEdgePos < trackPos) {
				pagePictures = GameView.viewWidth - World.rightEdgeX;
				g.fillRect(World.rightEdgeX, k1, pagePictures, (GameView.viewHeight - 80 + World.rightEdgeOffset) - k1);
			}
			int i3 = GraphicsUtil.multiplyFixed(size, 229376) >> 10;
			int fillHeight = GraphicsUtil.min(i2 - k1, getFloorLimit() - k1);
			g.fillRect(picturesPerPage, k1, screenX - picturesPerPage, fillHeight);
			g.fillRect(screenX + i3, k1, GameView.screenWidth - screenX - i3 - pagePictures, fillHeight);
		}
	}

}
