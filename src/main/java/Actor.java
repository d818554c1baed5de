import javax.microedition.lcdui.Graphics;

public class Actor {
  public int zOrder;
  public int scaleX;
  public int scaleY;
  public boolean visible;
  public boolean flipped;

  protected boolean active;
  protected boolean onScreen;
  protected boolean enabled;
  protected boolean hasShadow;

  public int x;
  public int y;
  public int trackPos;
  public int screenX;
  public int screenY;
  public int baseY;

  protected int frameIndex;
  protected int frameTick;
  protected int depth;
  protected int perspectiveScale;
  protected SpriteSheet animation;
  protected int atlasX;
  protected int atlasY;
  protected int phase;

  /**
   * cacheStamp starts at -1, so the first call to getFloorLimit computes the value as long as
   * Screen.frameCounter is not negative.
   */
  private int cachedLimit;
  private int cacheStamp = -1;

  public Actor() {
    this.active = false;
  }

  /**
   * Places the actor and resets its animation counters. It also sets the active flag, which the
   * constructor leaves false, so this must run before the actor is used. loadAtlas depends on the
   * trackPos set here.
   */
  public void setPosition(int x, int y, int trackPos) {
    this.x = x;
    this.y = y;
    this.trackPos = trackPos;
    this.frameIndex = 0;
    this.frameTick = 0;
    this.phase = 0;
    this.enabled = true;
    this.hasShadow = true;
    this.visible = true;
    
    this.flipped = true;
    
    this.scaleX = 16384;
    this.scaleY = 16384;
    this.active = true;
  }

  public void loadAtlas() {
    int[] atlasPos = RaceGame.getStripInfo(this.trackPos);
    this.atlasX = atlasPos[0];
    this.atlasY = atlasPos[1];
  }

  public boolean collides(Actor other) {
    return false;
  }

  public void update(boolean flag) {
    // Offset Z from the camera
    int dist;
    // A distance of zero becomes 1 because dist is the divisor in the divideFixed calls below.
    if ((dist = this.trackPos - RaceGame.cameraPos) == 0) { dist = 1; }
    // Visibility is only a flag: the projection below runs even when dist is outside the 43008 to
    // 1228800 range.
    this.onScreen = dist >= 43008 && dist <= 1228800;
    
    this.screenX = Screen.centerX;
    this.screenY = Screen.height - 80;
    
    // depth holds dist / 128 only for the road-scale term on the next line (for example 12800
    // gives 100). It is replaced at the divideFixed step.
    this.depth = dist / 128;

    int y1 = RaceGame.laneOffset(this.trackPos) - RaceGame.roadCenter - (GraphicsUtil.multiplyFixed(this.depth, RaceGame.roadScale) << 5);

    int y0;
    // y0 is the ground height at this distance, and y removes the actor's own height from it. At
    // dist 5120 the distance term is zero, so y0 is 22528 - y1.
    int y = (y0 = 22528 + (dist - 5120) / 20 - y1) - this.y;
    int projY = GraphicsUtil.divideFixed(y << 7, dist);
    int projBase = GraphicsUtil.divideFixed(y0 << 7, dist);

    this.depth = GraphicsUtil.divideFixed(131072, dist);

    int row = projY >> 10;
    // Only rows 0 to 99 read the table. Anything else gives a scale of 0.
    this.perspectiveScale = (row >= 0 && row < 100) ? RaceGame.perspectiveTable[row] : 0;
    
    int offset = RaceGame.getLaneShift(this.trackPos);
    
    offset -= RaceGame.cameraOffset;
    // Passing true leaves out the curve correction.
    if (!flag) {
      offset -= GraphicsUtil.multiplyFixed(dist - RaceGame.curveStart, RaceGame.curveRate) / 32;
    }

    // shift is a fixed point number whose 10 last bits
    // represent the fractional part.
    int shift = GraphicsUtil.multiplyFixed(RaceGame.camX + offset - this.x, this.depth);

    // baseY comes from the ground projection alone, while screenY includes the actor's height, so
    // the two differ by the projected y.
    this.baseY = this.screenY + (projBase >> 10);
    this.screenX -= shift >> 10;
    this.screenY += projY >> 10;
    this.screenY++;
  }

  /**
   * Computed at most once per frame value. Going through the limit entries in order, it takes the
   * smallest value below 80 and stops at the first entry whose start is past dist. For values 60
   * then 90, both passed, it returns height - 80 + 61.
   */
  protected final int getFloorLimit() {
    if (Screen.frameCounter > this.cacheStamp) {
      int dist = this.trackPos - RaceGame.cameraPos;
      this.cachedLimit = 80;

      int i;
      for (i = 0; i < RaceGame.limitCount && dist >= RaceGame.limitStarts[i]; ++i) {
        int challenge1 = RaceGame.limitValues[i];
        if (challenge1 < this.cachedLimit) this.cachedLimit = challenge1;
      }

      this.cachedLimit = Screen.height - 80 + this.cachedLimit + 1;
      this.cacheStamp = Screen.frameCounter;
    } 
    return this.cachedLimit;
  }

  protected final void drawBand(Graphics graphics) {
    int v0 = Screen.skyTop;
    int v1 = Screen.skyBottom;

    // Only strip 2 changes colors, once trackPos passes each fog threshold.
    if (this.atlasX == 2) {
      if (this.trackPos > RaceGame.fogNear) v0 = RaceGame.fogColorNear; 
      if (this.trackPos > RaceGame.fogFar) v1 = RaceGame.fogColorFar; 
    } 

    Screen.fillRect(graphics, v0, 0, v1 - v0, this.getFloorLimit());
  }
  
  public void paint(Graphics graphics) {}

  public void paintOverlay(Graphics graphics) {}

  public void setZOrder(int order) {
    this.zOrder = order;
  }

  public int getHeight() {
	  return 0;
  }
}
