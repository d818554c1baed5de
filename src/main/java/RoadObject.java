/*
 * RoadObject is the base object placed along the road by its lateral posX, height posY and
 * distance worldZ. setPosition readies it and resets its state, and update looks up the strip and
 * quarter of its segment. project then turns its coordinates into screen positions using
 * RaceGame's camera and curve values. getClipBottom and drawBackdrop set the clip rectangle that
 * hides it behind hills and, on strip 2, past the narrower road edges. drawBackdrop reads strip,
 * so update must run before it. The paint, overlap and colour methods do nothing here.
 */
import javax.microedition.lcdui.Graphics;

public class RoadObject {

    /**
     * Set only through setLayer.
     */
    public int kind;
    public int halfWidth;
    public int halfLength;
    public boolean collides;
    public boolean removedOnHit;
    protected int poolIndex;
    protected boolean ready;
    protected boolean inRange;
    protected boolean clipped;
    protected boolean hasShadow;
    public int posX;
    public int posY;
    public int worldZ;
    /**
     * Written by project: screenX and screenY at the object's height, and screenEnd at ground
     * level.
     */
    public int screenX;
    public int screenY;
    public int screenEnd;
    protected int frame;
    protected int turnRate;
    protected int speed;
    protected int scale;
    protected int curveOffset;
    protected SpriteSheet model;
    protected int strip;
    protected int quarter;
    protected int sideState;
    private int horizonCache;     // cached horizon Y
    private int horizonKey = -1;  // frameCounter cache key

    public RoadObject() {
        ready = false;
    }

    /**
     * Places the object and resets its visibility state. halfWidth and halfLength start at 8192 and
     * ready becomes true.
     */
    public void setPosition(int worldX, int worldY, int worldZ) {
        this.posX = worldX;
        this.posY = worldY;
        this.worldZ = worldZ;
        frame = 0;
        turnRate = 0;
        speed = 0;
        sideState = 0;
        clipped = true;
        hasShadow = true;
        collides = true;
        removedOnHit = true;
        halfWidth = 8192;
        halfLength = 8192;
        ready = true;
    }

    /**
     * RaceGame.getSegmentColumn gives the strip in [0] and the quarter in [1] for this distance.
     */
    public void update() {
        int[] column = RaceGame.getSegmentColumn(worldZ);
        strip = column[0];
        quarter = column[1];
    }

    public boolean overlaps(RoadObject other) {
        return false;
    }

    /**
     * Projects using depth rel from the camera, which is raised to 1 when 0 to avoid dividing by
     * zero. inRange holds only for depths from 43008 to 1228800. With flat false, the camera slope
     * also shifts x. The projected rows are shifted right by 10 to give pixels.
     */
    public void project(boolean flat) {
        int rel = worldZ - RaceGame.cameraTravel;
        if (rel == 0) {
            rel = 1;
        }
        inRange = rel >= 43008 && rel <= 1228800;
        screenX = GameScreen.centerX;
        screenY = GameScreen.viewHeight - 80;
        // scale first holds depth / 128 for the curve term, then it is replaced by the
        // perspective factor 131072 / depth.
        scale = rel / 128;
        int curveY = RaceGame.getCurveY(worldZ) - RaceGame.cameraHeight - Widget.mulFixed(scale, RaceGame.cameraCurve) * 32;
        int baseY = 22528 + (rel - 5120) / 20 - curveY;
        int lineY0 = Widget.divFixed(128 * (baseY - posY), rel);
        int lineY1 = Widget.divFixed(128 * baseY, rel);
        scale = Widget.divFixed(131072, rel);
        int lightIdx = lineY0 >> 10;
        // The projected row picks an entry of RaceGame.sliceY only within 0..99, and falls back to
        // 0 otherwise.
        curveOffset = lightIdx >= 0 && lightIdx < 100 ? RaceGame.sliceY[lightIdx] : 0;
        int camX = RaceGame.getCurveX(worldZ) - RaceGame.cameraX;
        if (!flat) {
            camX -= Widget.mulFixed(rel - RaceGame.playerLane, RaceGame.cameraSlope) / 32;
        }
        int dx = Widget.mulFixed(RaceGame.lastPlayerY + camX - posX, scale);
        screenEnd = screenY + (lineY1 >> 10);
        screenX -= (dx >> 10);
        screenY += (lineY0 >> 10);
        screenY++;
    }

    /** Returns the lowest visible screen row at this object's distance, cached once per frame. */
    protected int getClipBottom() {
        // Computed at most once per frame counter value, so later calls in the same frame return
        // the cached row.
        if (GameScreen.frameCounter > horizonKey) {
            int rel = worldZ - RaceGame.cameraTravel;
            horizonCache = 80;
            // Takes the smallest hill row among the hills whose distance rel has reached, stopping
            // at the first one farther away, and limits it to 80.
            for (int k = 0; k < RaceGame.hillCount && rel >= RaceGame.hillDistances[k]; k++) {
                int edge = RaceGame.hillRows[k];
                if (edge < horizonCache) {
                    horizonCache = edge;
                }
            }
            horizonCache = GameScreen.viewHeight - 80 + horizonCache + 1;
            horizonKey = GameScreen.frameCounter;
        }
        return horizonCache;
    }

    /** Sets the clip rectangle to the visible area above this object's horizon row. */
    protected void drawBackdrop(Graphics graphics) {
        int left = GameScreen.viewLeft;
        int right = GameScreen.viewRight;
        // On strip 2, objects beyond the horizon limits are clipped to the narrower road edges.
        if (strip == 2) {
            if (worldZ > RaceGame.bridgeLeftZ) {
                left = RaceGame.bridgeLeftX;
            }
            if (worldZ > RaceGame.bridgeRightZ) {
                right = RaceGame.bridgeRightX;
            }
        }
        GameScreen.pushClipRect(graphics, left, 0, right - left, getClipBottom());
    }

    public void paintFront(Graphics graphics) {
    }

    public void paintBack(Graphics graphics) {
    }

    public void setLayer(int newKind) {
        kind = newKind;
    }

    public int getColor() {
        return 0;
    }
}
