/*
 * Draws an animated title backdrop from two frames of the "/title" model held in static fields.
 * loadAssets must run before drawBackground, and initLayout allocates the point arrays and sizes
 * the grid from the screen width. Each update advances the wave phase and halves scrollOffset, so
 * the overlay and grid slide in from the right. drawBackground draws the backdrop, builds a
 * wobbling 12x5 point grid, fills alternate cells and draws the overlay on top.
 */
import javax.microedition.lcdui.Graphics;

final class TitleBackground extends MathUtil {

    private static CarModel backdrop = null;
    private static CarModel overlay = null;
    private static int cellSize;
    private static int tileWidth;
    private static int tileHeight;
    private static int halfSpanX;
    private static int halfSpanY;
    private static int spanFactor;
    private static int scrollOffset;
    private static int timeOffset;
    private static int[] xs;
    private static int[] ys;

    static void loadAssets(int version) {
        ModelLoader loader;
        backdrop = (loader = ModelLoader.open("/title", null, false, version)).getFrame(0);
        overlay = loader.getFrame(1);
    }

    static void releaseAssets() {
        backdrop = null;
        overlay = null;
        xs = null;
        ys = null;
    }

    final void initLayout() {
        timeOffset = 0;
        // 60 points: 12 columns by 5 rows.
        xs = new int[60];
        ys = new int[60];
        cellSize = MathUtil.mulFixed(Game.screenWidth, 56);
        tileWidth = 5 * cellSize;
        tileHeight = 12 * cellSize;
        // Two thirds of a cell, e.g. cellSize 12 gives 8.
        halfSpanX = (cellSize << 1) / 3;
        halfSpanY = (cellSize << 1) / 3;
        spanFactor = cellSize * 3 / 2;
        setLayer(32, true);
        // Starting at the screen width, halving reaches 0 after a few updates: 240 becomes 120,
        // 60, 30, 15, 7, 3, 1, 0, which is eight calls.
        scrollOffset = Game.screenWidth;
    }

    final void update() {
        timeOffset += 192;

        if (scrollOffset > 0) {
            scrollOffset >>= 1;
        }
    }

    final void drawBackground(Graphics gfx) {
        int baseY;
        int bgX = Game.centerX - (backdrop.frameSize[2] >> 1);
        backdrop.draw(gfx, bgX, baseY = InputHandler.getCenterY(true) - (InputHandler.getSpanY(true) >> 1), 1, (byte) 0);
        short[] overlayPos = overlay.getFrameBounds(1);
        int srcX = bgX - scrollOffset;
        int srcY = Game.centerX - scrollOffset;
        int srcCenterY = baseY + overlayPos[1] + (overlayPos[3] >> 1);
        // The grid's left edge is centered on centerX using tileHeight (12 cells). It is shifted
        // left by scrollOffset, while tileWidth (5 cells) centers it vertically.
        srcX = srcY - (tileHeight >> 1);
        srcCenterY -= tileWidth >> 1;
        int startX = srcX;
        srcX = startX + halfSpanX;
        srcCenterY += halfSpanY;

        // Animated 12x5 grid of wobbling points
        for (int row = 0; row < 5; ++row) {
            for (int col = 0; col < 12; ++col) {
                int index = col + row * 12;
                int rowOffset = row - 2;
                int waveX = MathUtil.sin(timeOffset + rowOffset * 70);
                int waveY = MathUtil.sin(timeOffset + (rowOffset + col) * 115);
                int waveZ = MathUtil.sin(timeOffset + col * 455);
                int tiltX = MathUtil.cos(timeOffset + rowOffset * 55);
                int tiltY = MathUtil.cos(timeOffset / 2 + (rowOffset + col) * 205);
                int tiltZ = MathUtil.cos(timeOffset + rowOffset * 405);
                // The shift applies to the whole sum, so this equals col*cellSize plus the
                // fixed-point wobble divided by 1024.
                xs[index] = col * (cellSize << 10) + (MathUtil.mulFixed(waveX * spanFactor, waveY / 2) + MathUtil.mulFixed(waveZ * spanFactor / 2, waveY / 3)) >> 10;
                ys[index] = row * (cellSize << 10) + (MathUtil.mulFixed(tiltX * spanFactor, tiltY / 2) + MathUtil.mulFixed(tiltZ * spanFactor, waveY / 3)) >> 10;
                int[] gridX = xs;
                gridX[index] += srcX;
                gridX = ys;
                gridX[index] += srcCenterY;
            }
        }

        // Checkerboard of filled quads, each drawn as two triangles
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 11; ++col) {
                if ((row + col) % 2 == 1) {
                    gfx.setColor(6250595);
                    int topLeft = col + row * 12;
                    int bottomLeft = col + (row + 1) * 12;
                    int topRight = col + 1 + row * 12;
                    int bottomRight = col + 1 + (row + 1) * 12;
                    int x0 = xs[topLeft];
                    int y0 = ys[topLeft];
                    // Both triangles share the top-left to bottom-right diagonal, so together they
                    // cover the quad.
                    gfx.fillTriangle(x0, y0, xs[bottomLeft], ys[bottomLeft], xs[bottomRight], ys[bottomRight]);
                    gfx.fillTriangle(x0, y0, xs[topRight], ys[topRight], xs[bottomRight], ys[bottomRight]);
                }
            }
        }

        // The overlay lands at bgX once scrollOffset reaches 0.
        overlay.draw(gfx, bgX - scrollOffset, baseY, 1, (byte) 0);
    }
}
