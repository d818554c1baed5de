/*
 * Draws a title screen: a 5 by 12 grid of points rocked by summed waves, filled as a checkerboard
 * of triangles, with frame 1 of the title sheet painted over it. All state is static and shared by
 * every instance. loadTitle must run before paintScreen, and init must run before it too, because
 * it allocates the vertex arrays and sizes the grid from Screen.size. onTick moves the waves
 * forward, and halves a horizontal offset each tick so the picture slides in. releaseAssets drops
 * the sheet and arrays, after which paintScreen cannot run until they are set again.
 */
import javax.microedition.lcdui.Graphics;

final class WaveBackground extends GraphicsUtil {
  private static int cell;
  private static int gridW;
  private static int gridH;
  private static int offsetX;
  private static int offsetY;
  private static int scale2;
  private static int shift;
  private static int phase;
  private static int[] vertX;
  private static int[] vertY;
  private static SpriteSheet image = null;

  static void loadTitle(int unit) {
    image = Storage.loadArchive("/title", null, false, unit).getSheet(1);
  }

  static void releaseAssets() {
	  image = null;
	  vertX = null;
	  vertY = null;
  }

  final void init() {
    phase = 0;
    vertX = new int[60];
    vertY = new int[60];
    // The cell size scales with Screen.size. gridH (12 cells) centers the grid horizontally and
    // gridW (5 cells) centers it vertically in paintScreen.
    cell = GraphicsUtil.multiplyFixed(Screen.size, 56);
    gridW = 5 * cell;
    gridH = 12 * cell;
    offsetX = (cell << 1) / 3;
    offsetY = (cell << 1) / 3;
    scale2 = cell * 3 / 2;
    this.setFlag(32, true);
    // shift starts at Screen.size and halves on each tick. For a size of 64 it goes 32, 16, 8, 4,
    // 2, 1, 0, so the slide ends after seven ticks.
    shift = Screen.size;
  }

  final void onTick() {
    phase += 96;
    if (shift > 0) {
      shift >>= 1;
    }
  }

  final void paintScreen(Graphics graphics) {
    short[] ss = image.getFrameRect(1);
    int left = Screen.centerX - ss[0] - (ss[2] >> 1) - shift;
    int top = Screen.centerY - ss[1] - (ss[3] >> 1);
    int midX = Screen.centerX - shift;
    int bottom = top + ss[1] + (ss[3] >> 1);
    int startX = midX - (gridH >> 1);
    int startY = bottom - (gridW >> 1);
    int originX = startX;
    int ox = originX + offsetX;
    int oy = startY + offsetY;

    for(int row = 0; row < 5; ++row) {
      for(int col = 0; col < 12; ++col) {
        int idx = col + row * 12;
        int r = row - 2;
        int w1 = GraphicsUtil.wave(phase + r * 70);
        int w2 = GraphicsUtil.wave(phase + (r + col) * 115);
        int w3 = GraphicsUtil.wave(phase + col * 455);
        int s1 = GraphicsUtil.waveOffset(phase + r * 55);
        int s2 = GraphicsUtil.waveOffset(phase / 2 + (r + col) * 205);
        int s3 = GraphicsUtil.waveOffset(phase + r * 405);
        // col * cell is held with 10 fractional bits and added to the wave displacement, and the
        // whole sum is shifted back down by 10 to pixels. The next two lines then move the point
        // by the grid origin.
        vertX[idx] = col * (cell << 10) + (GraphicsUtil.multiplyFixed(w1 * scale2, w2 / 2) + GraphicsUtil.multiplyFixed(w3 * scale2 / 2, w2 / 3)) >> 10;
        vertY[idx] = row * (cell << 10) + (GraphicsUtil.multiplyFixed(s1 * scale2, s2 / 2) + GraphicsUtil.multiplyFixed(s3 * scale2, w2 / 3)) >> 10;
        vertX[idx] += ox;
        vertY[idx] += oy;
      }
    }

    // Each quad uses its own corner plus the right, lower and diagonal neighbours, so the last row
    // and column act only as corners. Only quads where row + col is odd are filled, as two
    // triangles that share the diagonal.
    for(int row = 0; row < 4; ++row) {
      for(int col = 0; col < 11; ++col) {
        if ((row + col) % 2 == 1) {
          graphics.setColor(6250595);
          int idx = col + row * 12;
          int down = col + (row + 1) * 12;
          int right = col + 1 + row * 12;
          int diag = col + 1 + (row + 1) * 12;
          int x0 = vertX[idx];
          int y0 = vertY[idx];
          graphics.fillTriangle(x0, y0, vertX[down], vertY[down], vertX[diag], vertY[diag]);
          graphics.fillTriangle(x0, y0, vertX[right], vertY[right], vertX[diag], vertY[diag]);
        }
      }
    }

    // The title frame is drawn last, so it covers the triangles.
    image.paintFrame(graphics, left, top, 1, (byte)0);
  }
}
