/*
 * Draws a track-side marker as a colored post sized by the actor's depth and distance from the
 * camera, adding a flag and a localized label once it is close. setBarIndex chooses the fill and
 * border colors and the label, and setPosition clears the inherited visible, shadow and enabled
 * flags on every placement.
 */
import javax.microedition.lcdui.Graphics;

public final class Meter extends Actor {
  private int barIndex;
  private int fillColor;
  private int borderColor;

  final void setBarIndex(int barIndex) {
    this.barIndex = barIndex;
    this.fillColor = RaceGame.meterColors[barIndex];
    // The border color is the fill color passed through scaleColor.
    this.borderColor = GraphicsUtil.scaleColor(this.fillColor, 682);
  }

  public final void setPosition(int x, int y, int z) {
    super.setPosition(x, y, z);
    super.visible = false;
    super.hasShadow = false;
    super.enabled = false;
  }

  public final void paintOverlay(Graphics graphics) {
    if (super.onScreen) {
      this.drawBand(graphics);
      int distance = super.trackPos - RaceGame.cameraPos;
      // The width is the integer part of depth, but never less than 2.
      int width = GraphicsUtil.max(2, GraphicsUtil.multiplyFixed(super.depth, 1 << 10) >> 10);
      // The height shrinks in inverse proportion to the marker's distance ahead of the camera.
      int height = 128 * GraphicsUtil.divideFixed(45 << 10, distance) >> 10;
      int left = super.screenX - width / 2;
      int top = super.screenY - height;
      graphics.setColor(this.fillColor);
      graphics.fillRect(left, top, width, height);
      // A post 2 wide has no room for an outline.
      if (width >= 3) {
        graphics.setColor(this.borderColor);
        graphics.drawRect(left, top, width - 1, height - 1);
      }

      // The flag and label appear only within 600 units, in the same fixed-point scale as
      // distance.
      if (distance < 600 << 10) {
        int flagLength = GraphicsUtil.multiplyFixed(super.depth, 6 << 10) >> 10;
        if (width >= 3) {
          graphics.setColor(this.borderColor);
          graphics.drawRect(left + width - 1, top, flagLength, width - 1);
          graphics.setColor(this.fillColor);
          graphics.fillRect(left + width - 1, top + 1, flagLength, width - 2);
        } else {
          graphics.setColor(this.fillColor);
          graphics.fillRect(left + width, top, flagLength, width);
        }

        int lineHeight = LocalizedText.getLineHeight();
        // The label sits to the right of the flag, vertically centered on the top of the post.
        LocalizedText.draw(graphics, LocalizedText.offsetIndex(82, this.barIndex), left + width + flagLength + 4, super.screenY - height - lineHeight / 2, false, 0);
      }

      Screen.finishDraw(graphics, true);
    }
  }
}
