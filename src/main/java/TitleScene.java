/*
 * Draws the title screen: the title sprite centred, a grid of wobbling vertices filled as a
 * checkerboard of triangles, and a shadow sprite on top. loadTitle must run before paint to supply
 * both sprites, and initLayout must run before it to allocate the vertex arrays and set the sizes;
 * advance moves the wobble phase and slides the grid and shadow in from the left. All state is
 * static, so every instance shares it.
 */
import javax.microedition.lcdui.Graphics;

final class TitleScene extends Element {

    private static int unit;
    private static int rowSpan;
    private static int colSpan;
    private static int offsetX;
    private static int offsetY;
    private static int cellSize;
    private static int scrollX;
    private static int phase;
    private static int[] triX;
    private static int[] triY;
    private static FontData titleSprite;
    private static FontData shadowSprite;

    static void loadTitle(final int slot) {
        final RecordStore store = RecordStore.open("/title", null, false, slot);
        // Entry 0 of the store is the title and entry 1 is the shadow.
        TitleScene.titleSprite = store.load(0);
        TitleScene.shadowSprite = store.load(1);
    }

    final void initLayout() {
        TitleScene.phase = 0;
        // 60 slots hold the 5 rows by 12 columns of grid vertices, stored row by row.
        TitleScene.triX = new int[60];
        TitleScene.triY = new int[60];
        // All grid spacings come from this width-based unit, so the grid scales with the screen.
        TitleScene.unit = Element.mul(DisplayHelper.screenWidth, 56);
        TitleScene.rowSpan = 5 * TitleScene.unit;
        TitleScene.colSpan = 12 * TitleScene.unit;
        TitleScene.offsetX = TitleScene.unit * 2 / 3;
        TitleScene.offsetY = TitleScene.unit * 2 / 3;
        TitleScene.cellSize = TitleScene.unit * 3 / 2;
        this.setFlags(32, true);
        // Starts one screen width to the left of the final position and is halved by advance.
        TitleScene.scrollX = DisplayHelper.screenWidth;
    }

    final void advance() {
        // The phase feeds every sine and cosine term, so a larger step speeds up the wobble.
        TitleScene.phase += 96;
        if (TitleScene.scrollX > 0) {
            // Halving reaches 0 within a few ticks; example: 240 becomes 120, 60, 30, 15, 7, 3, 1,
            // then 0 over eight calls.
            TitleScene.scrollX >>= 1;
        }
    }

    final void paint(final Graphics graphics) {
        final int titleX = DisplayHelper.centerX - (TitleScene.titleSprite.bounds[2] >> 1);
        final int titleY = DisplayHelper.centerY - (TitleScene.titleSprite.bounds[3] >> 1);
        TitleScene.titleSprite.drawFrame(graphics, titleX, titleY, 1, (byte)0);
        final short[] frame = TitleScene.shadowSprite.frameBounds(1);
        final int shadowX = titleX - TitleScene.scrollX;
        final int centerX = DisplayHelper.centerX - TitleScene.scrollX;
        // The grid is centred vertically on the middle of the box of shadow frame 1.
        final int centerY = titleY + frame[1] + (frame[3] >> 1);
        final int left = centerX - (TitleScene.colSpan >> 1);
        final int top = centerY - (TitleScene.rowSpan >> 1);
        final int originX = left + TitleScene.offsetX;
        final int originY = top + TitleScene.offsetY;
        // Compute the wobbling grid of vertices
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 12; ++j) {
                final int index = j + i * 12;
                // Rows are counted from the middle row, so i - 2 runs from -2 to 2.
                final int row = i - 2;
                final int s1 = Element.sin(TitleScene.phase + row * 70);
                final int s2 = Element.sin(TitleScene.phase + (row + j) * 115);
                final int s3 = Element.sin(TitleScene.phase + j * 455);
                final int c1 = Element.cos(TitleScene.phase + row * 55);
                final int c2 = Element.cos(TitleScene.phase / 2 + (row + j) * 205);
                final int c3 = Element.cos(TitleScene.phase + row * 405);
                // The wobble terms are summed with ten fraction bits and shifted back to pixels
                // together with the base position of j units.
                TitleScene.triX[index] = (j * (TitleScene.unit << 10) + (Element.mul(s1 * TitleScene.cellSize, s2 / 2) + Element.mul(s3 * TitleScene.cellSize / 2, s2 / 3)) >> 10);
                TitleScene.triY[index] = (i * (TitleScene.unit << 10) + (Element.mul(c1 * TitleScene.cellSize, c2 / 2) + Element.mul(c3 * TitleScene.cellSize, s2 / 3)) >> 10);
                TitleScene.triX[index] += originX;
                TitleScene.triY[index] += originY;
            }
        }
        // Fill alternating cells as a checkerboard of triangle pairs
        for (int k = 0; k < 4; ++k) {
            for (int l = 0; l < 11; ++l) {
                // Only cells whose row plus column is odd are filled; the others leave what lies
                // behind visible.
                if ((k + l) % 2 == 1) {
                    graphics.setColor(6250595);
                    final int topLeft = l + k * 12;
                    final int bottomLeft = l + (k + 1) * 12;
                    final int topRight = l + 1 + k * 12;
                    final int bottomRight = l + 1 + (k + 1) * 12;
                    final int x0 = TitleScene.triX[topLeft];
                    final int y0 = TitleScene.triY[topLeft];
                    // Each filled cell is two triangles that share the diagonal from the top-left
                    // to the bottom-right vertex.
                    graphics.fillTriangle(x0, y0, TitleScene.triX[bottomLeft], TitleScene.triY[bottomLeft], TitleScene.triX[bottomRight], TitleScene.triY[bottomRight]);
                    graphics.fillTriangle(x0, y0, TitleScene.triX[topRight], TitleScene.triY[topRight], TitleScene.triX[bottomRight], TitleScene.triY[bottomRight]);
                }
            }
        }
        // Drawn last so the shadow sits over the grid, shifted by the same scroll as the grid.
        TitleScene.shadowSprite.drawFrame(graphics, shadowX, titleY, 1, (byte)0);
    }
}
