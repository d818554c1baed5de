/*
 * Draws a coloured band of ground or bridge that begins at a point along the track, as a road
 * object. A kind 1 piece paints both sides of the road up to its top edge. A kind 2 piece fills
 * the area between its own top edge and that of the next piece linked with setLink, and trims the
 * sides by the RaceGame bridge columns. project must run before paintBack on this piece, and for
 * kind 2 also on the linked one, because paintBack reads the topY and screen positions that
 * project leaves behind.
 */
import javax.microedition.lcdui.Graphics;

public final class Ground extends RoadObject {
   private int startX;
   private int length;
   private int thickness;
   private int topY;
   private Ground next;

   public Ground() {
      super.kind = 1;
   }

   public final void setPosition(int x, int y, int z) {
      super.setPosition(x, y, z);
      super.posX = -114688;
      super.posY = 0;
      super.hasShadow = false;
      super.removedOnHit = false;
      super.clipped = false;
      // The z position doubles as startX, the distance along the track where this piece begins;
      // update, project and paintBack compare it with the camera travel.
      this.startX = z;
   }

   public final void update() {
      super.update();
      // Kind 1 is clipped once its far end, startX + length, is behind the camera; kind 2 is
      // clipped as soon as its start is.
      if(super.kind == 1 && this.startX + this.length < RaceGame.cameraTravel) {
         super.clipped = true;
      } else {
         if(super.kind == 2 && this.startX < RaceGame.cameraTravel) {
            super.clipped = true;
         }

      }
   }

   public final void setWidth(int length) {
      this.length = length;
   }

   public final void setLink(Ground next) {
      this.next = next;
   }

   public final void project(boolean refresh) {
      // Keeping worldZ at least one past the camera keeps the distance used as a divisor on the
      // next lines positive.
      if(super.worldZ < RaceGame.cameraTravel + 1) {
         super.worldZ = RaceGame.cameraTravel + 1;
      }

      super.project(refresh);
      this.thickness = 128 * Widget.divFixed(51200, super.worldZ - RaceGame.cameraTravel) >> 10;
      // Once the start has passed the camera, topY is 0, so the band reaches the top of the
      // screen.
      this.topY = this.startX > RaceGame.cameraTravel?super.screenY - this.thickness:0;
   }

   public final void paintBack(Graphics graphics) {
      if(this.startX < RaceGame.cameraTravel) {
         return;
      } else {
         if(super.kind == 1) {
            if(this.topY <= 0) {
               return;
            }

            // The edge band drawn just above topY gets its height from the same distance, with
            // half the factor used for thickness.
            int edgeHeight = 128 * Widget.divFixed(25600, super.worldZ - RaceGame.cameraTravel) >> 10;
            GameScreen.pushClipRect(graphics, 0, 0, GameScreen.screenWidth, this.getClipBottom());
            graphics.setColor(RaceGame.bridgeColorAlt);
            graphics.fillRect(0, this.topY - edgeHeight, GameScreen.screenWidth, edgeHeight);
            // This is the road gap left unpainted: the left fill ends at screenX and the right
            // fill begins at screenX + gapWidth.
            int gapWidth = Widget.mulFixed(super.scale, 229376) >> 10;
            graphics.fillRect(0, this.topY, super.screenX, super.screenY - this.topY);
            graphics.fillRect(super.screenX + gapWidth, this.topY, GameScreen.screenWidth - super.screenX - gapWidth, super.screenY - this.topY);
            GameScreen.popClip(graphics, true);
         } else {
            int horizon = GameScreen.screenHeight - 80 + RaceGame.horizonY;
            // The fill runs from one pixel above the next piece's top edge down to one pixel below
            // this one's, with both ends held to the horizon line. If that range is empty, nothing
            // is drawn.
            int fillTop = Widget.min(horizon - 1, this.next.topY - 1);
            int fillBottom = Widget.min(Widget.max(0, this.topY + 1), horizon + 1);
            if(fillBottom < fillTop) {
               return;
            }

            graphics.setColor(RaceGame.bridgeColor);
            graphics.fillRect(0, fillTop, GameScreen.screenWidth, fillBottom - fillTop);
            // While the next piece is still ahead, its screenY limits how far down the side strips
            // reach.
            int bottom = this.next.startX > RaceGame.cameraTravel?Widget.min(super.screenY + 1, this.next.screenY):super.screenY + 1;
            if(bottom < this.topY) {
               return;
            }

            int leftWidth = 0;
            int rightWidth = 0;
            // Each bridge column lying ahead of this piece is painted, and its width is taken off
            // the side strip next to it.
            if(RaceGame.bridgeLeftZ < super.worldZ) {
               leftWidth = RaceGame.bridgeLeftX;
               graphics.fillRect(0, fillBottom, leftWidth, GameScreen.viewHeight - 80 + RaceGame.bridgeLeftRow - fillBottom);
            }

            if(RaceGame.bridgeRightZ < super.worldZ) {
               rightWidth = GameScreen.viewWidth - RaceGame.bridgeRightX;
               int rightHeight = GameScreen.viewHeight - 80 + RaceGame.bridgeRightRow - fillBottom;
               graphics.fillRect(RaceGame.bridgeRightX, fillBottom, rightWidth, rightHeight);
            }

            int gapWidth = Widget.mulFixed(super.scale, 229376) >> 10;
            // The strip height is capped by both bottom and the clip bottom.
            int stripHeight = Widget.min(bottom - fillBottom, this.getClipBottom() - fillBottom);
            graphics.fillRect(leftWidth, fillBottom, super.screenX - leftWidth, stripHeight);
            graphics.fillRect(super.screenX + gapWidth, fillBottom, GameScreen.screenWidth - super.screenX - gapWidth - rightWidth, stripHeight);
         }

      }
   }
}
