/*
 * Draws one frame of a SpriteSheet as a tile, using the byte `state` as the frame number.
 * paintSize paints that frame only when Screen.isInView accepts the frame bounds, then always runs
 * the base class's paintSize. clearFlags resets the frame to 1 and sets flag 256 on top of the
 * base reset.
 */
import javax.microedition.lcdui.Graphics;

final class AnimatedTile extends GraphicsUtil {
  byte state = 0;
  private SpriteSheet sprite = null;

  AnimatedTile() {
  }

  AnimatedTile(SpriteSheet sprite) {
    SpriteSheet source = sprite;
    AnimatedTile tile = this;
    this.sprite = source;
    tile.state = 1;
  }

  final void clearFlags() {
    super.clearFlags();
    this.state = 1;
    this.setFlag(256, true);
  }

  final void onTick() {
    super.onTick();
  }

  /**
   * The frame is skipped when the tile is out of view, but the base class painting still runs
   * either way.
   */
  final void paintSize(Graphics graphics, int i, int j) {
    if(Screen.isInView(i, j, sprite.frameBounds)) {
    	this.sprite.paintFrame(graphics, i, j, state, (byte)0);
    }
    super.paintSize(graphics, i, j);
  }

  final int getX() {
    return this.sprite.frameBounds[3];
  }

  final int getY() {
    return this.sprite.frameBounds[2];
  }
}
