import javax.microedition.lcdui.Graphics;

/**
 * Ground strips chained through next; kind 1 draws the raised side edges and kind 2 fills the
 * ground between this strip and the next.
 */
public final class Ground extends GameObject {
   private int startX;
   private int length;
   private int thickness;
   private int topY;
   private Ground next;

   public Ground() {
      super.kind = 1;
   }

   public final void init(int x, int y, int z) {
      super.init(x, y, z);
      super.x = -114688;
      super.y = 0;
      super.moving = false;
      super.collidable = false;
      super.expired = false;
      this.startX = z;
   }

   public final void advance() {
      super.advance();
      // Kind 1 lasts until its far end has passed the camera, while kind 2 expires as soon as its
      // start passes.
      if(super.kind == 1 && this.startX + this.length < Track.cameraZ) {
         super.expired = true;
      } else {
         if(super.kind == 2 && this.startX < Track.cameraZ) {
            super.expired = true;
         }

      }
   }

   public final void setLength(int length) {
      this.length = length;
   }

   public final void setNext(Ground next) {
      this.next = next;
   }

   public final void updateFrame(boolean refresh) {
      // Keeps z in front of the camera so projection never divides by zero or a negative depth.
      if(super.z < Track.cameraZ + 1) {
         super.z = Track.cameraZ + 1;
      }

      super.updateFrame(refresh);
      this.thickness = 128 * MathUtil.project(51200, super.z - Track.cameraZ) >> 10;
      this.topY = this.startX > Track.cameraZ?super.screenY - this.thickness:0;
   }

   public final void draw(Graphics graphics) {
      if(this.startX < Track.cameraZ) {
         return;
      } else {
         if(super.kind == 1) {
            if(this.topY <= 0) {
               return;
            }

            int edgeHeight = 128 * MathUtil.project(25600, super.z - Track.cameraZ) >> 10;
            Game.setClip(graphics, 0, 0, Game.screenWidth, this.getClipBottom());
            graphics.setColor(Track.sideColor);
            graphics.fillRect(0, this.topY - edgeHeight, Game.screenWidth, edgeHeight);
            int gapWidth = MathUtil.mul(super.scale, 229376) >> 10;
            graphics.fillRect(0, this.topY, super.screenX, super.screenY - this.topY);
            graphics.fillRect(super.screenX + gapWidth, this.topY, Game.screenWidth - super.screenX - gapWidth, super.screenY - this.topY);
            Game.resetClip(graphics, true);
         } else {
            // Fill is clamped to the horizon, 80 pixels above the bottom plus the track offset,
            // and skipped when it would be empty.
            int horizon = Game.screenHeight - 80 + Track.horizonOffset;
            int fillTop = MathUtil.min(horizon - 1, this.next.topY - 1);
            int fillBottom = MathUtil.min(MathUtil.max(0, this.topY + 1), horizon + 1);
            if(fillBottom < fillTop) {
               return;
            }

            graphics.setColor(Track.groundColor);
            graphics.fillRect(0, fillTop, Game.screenWidth, fillBottom - fillTop);
            // Stops at the next strip's screen row so the two strips do not overdraw each other.
            int bottom = this.next.startX > Track.cameraZ?MathUtil.min(super.screenY + 1, this.next.screenY):super.screenY + 1;
            if(bottom < this.topY) {
               return;
            }

            int leftWidth = 0;
            int rightWidth = 0;
            // Side walls closer than this strip take their width out of the ground fill on that
            // side.
            if(Track.leftWallZ < super.z) {
               leftWidth = Track.leftWallWidth;
               graphics.fillRect(0, fillBottom, leftWidth, Game.canvasHeight - 80 + Track.leftWallBottom - fillBottom);
            }

            if(Track.rightWallZ < super.z) {
               rightWidth = Game.canvasWidth - Track.rightWallX;
               int rightHeight = Game.canvasHeight - 80 + Track.rightWallBottom - fillBottom;
               graphics.fillRect(Track.rightWallX, fillBottom, rightWidth, rightHeight);
            }

            int gapWidth = MathUtil.mul(super.scale, 229376) >> 10;
            int stripHeight = MathUtil.min(bottom - fillBottom, this.getClipBottom() - fillBottom);
            graphics.fillRect(leftWidth, fillBottom, super.screenX - leftWidth, stripHeight);
            graphics.fillRect(super.screenX + gapWidth, fillBottom, Game.screenWidth - super.screenX - gapWidth - rightWidth, stripHeight);
         }

      }
   }
}
