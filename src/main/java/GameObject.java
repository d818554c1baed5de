/*
 * Base for map objects that project a map position into screen coordinates and limit their drawing
 * to a clip box. reset places the object and restores defaults, updateScreen reads the view state
 * in LevelMap to compute screen position, bottom edge, scale and shade, and paintClipped sets a
 * clip from the DisplayHelper bounds with a height that getClipHeight recomputes once per frame.
 * Here collidesWith returns false, getWidth returns 0 and the paint hooks do nothing.
 */
import javax.microedition.lcdui.Graphics;

public class GameObject {

    public int layer;
    public int scaleX;
    public int scaleY;
    public boolean visible;
    public boolean enabled;
    protected boolean initialized;
    protected boolean onScreen;
    protected boolean alive;
    protected boolean dirty;
    public int mapX;
    public int mapY;
    public int mapZ;
    public int screenX;
    public int screenY;
    public int screenBottom;
    protected int frameCount;
    protected int animFrame;
    protected int depth;
    protected int shade;
    protected FontData sprite;
    protected int cellX;
    protected int cellY;
    protected int timer;
    private int cachedClip;
    /**
     * Frame number for which cachedClip was computed; -1 makes the first getClipHeight call
     * compute it.
     */
    private int cacheStamp;

    public GameObject() {
        this.cacheStamp = -1;
        this.initialized = false;
    }

    public void reset(int mapX, int mapY, int mapZ) {
        this.mapX = mapX;
        this.mapY = mapY;
        this.mapZ = mapZ;
        this.frameCount = 0;
        this.animFrame = 0;
        this.timer = 0;
        this.alive = true;
        this.dirty = true;
        this.visible = true;
        this.enabled = true;
        this.scaleX = 0x4000;
        this.scaleY = 0x4000;
        this.initialized = true;
    }

    public void loadCells() {
        final int[] cellInfo = LevelMap.loadCells(this.mapZ);
        this.cellX = cellInfo[0];
        this.cellY = cellInfo[1];
    }

    public boolean collidesWith(final GameObject other) {
        return false;
    }

    public void updateScreen(final boolean ignoreCurve) {
        int n;
        // n is the distance ahead of LevelMap.baseZ; it is forced to 1 when 0 because it is used
        // as a divisor below.
        if ((n = this.mapZ - LevelMap.baseZ) == 0) {
            n = 1;
        }
        // Objects outside the distance range 43008 to 1228800 are marked off screen but are still
        // projected.
        this.onScreen = (n >= 43008 && n <= 1228800);
        this.screenX = DisplayHelper.centerX;
        this.screenY = DisplayHelper.screenHeight - 80;
        // This first depth value only feeds the slope term on the next line; it is replaced once
        // the vertical offsets are found.
        this.depth = n / 128;
        final int roadY = LevelMap.yAt(this.mapZ) - LevelMap.originY - (Element.mul(this.depth, LevelMap.slopeY) << 5);
        int horizon;
        final int offsetY = Element.div(((horizon = 22528 + (n - 5120) / 20 - roadY) - this.mapY) * 128, n);
        final int bottomY = Element.div(horizon * 128, n);
        this.depth = Element.div(131072, n);
        // Offsets carry ten fraction bits, so shifting by 10 gives pixels; rows outside 0..99 get
        // shade 0.
        final int shadeIndex = offsetY >> 10;
        this.shade = ((shadeIndex >= 0 && shadeIndex < 100) ? LevelMap.shadeTable[shadeIndex] : 0);
        int roadX = LevelMap.xAt(this.mapZ) - LevelMap.originX;
        if (!ignoreCurve) {
            // Skipped when ignoreCurve is set, so the object then takes no horizontal curve
            // offset.
            roadX -= Element.mul(n - LevelMap.curveStart, LevelMap.curveX) / 32;
        }
        final int offsetX = Element.mul(LevelMap.viewX + roadX - this.mapX, this.depth);
        this.screenBottom = this.screenY + (bottomY >> 10);
        this.screenX -= offsetX >> 10;
        this.screenY += offsetY >> 10;
        this.screenY++;
    }

    protected final int getClipHeight() {
        if (DisplayHelper.frameNumber > this.cacheStamp) {
            final int n = this.mapZ - LevelMap.baseZ;
            this.cachedClip = 80;
            // Only entries before the first clip depth beyond n are considered, and the smallest
            // of their heights wins, capped at 80.
            for (int i = 0; i < LevelMap.clipCount; ++i) {
                if (n < LevelMap.clipDepths[i]) {
                    break;
                }
                final int height = LevelMap.clipHeights[i];
                if (height < this.cachedClip) {
                    this.cachedClip = height;
                }
            }
            // Turns the height into a screen row counted from 80 pixels above the bottom; example:
            // screenHeight 208 and a minimum of 30 give 159.
            this.cachedClip = DisplayHelper.screenHeight - 80 + this.cachedClip + 1;
            this.cacheStamp = DisplayHelper.frameNumber;
        }
        return this.cachedClip;
    }

    protected final void paintClipped(final Graphics graphics) {
        int left = DisplayHelper.clipLeft;
        int right = DisplayHelper.clipRight;
        // Only objects whose first loaded cell value is 2 get narrower side clips, once they are
        // past the clip z values in LevelMap.
        if (this.cellX == 2) {
            if (this.mapZ > LevelMap.leftClipZ) {
                left = LevelMap.leftClipX;
            }
            if (this.mapZ > LevelMap.rightClipZ) {
                right = LevelMap.rightClipX;
            }
        }
        DisplayHelper.setClip(graphics, left, 0, right - left, this.getClipHeight());
    }

    public void paintOverlay(final Graphics graphics) {
    }

    public void paintFront(final Graphics graphics) {
    }

    public void setLayer(final int layer) {
        this.layer = layer;
    }

    public int getWidth() {
        return 0;
    }
}
