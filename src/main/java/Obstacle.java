/*
 * Draws roadside and overhead obstacles as road objects, each with its own look and collision
 * response chosen by the kind passed to setLayer. Kinds 3, 5 and 7 use shared sprite sheets, and
 * kind 4 picks a random world sign. Kind 6 is a gantry built from rectangles that can carry sign
 * panels set by setOverheadSign, and kind 8 is a striped pole with a crossbar and fringes. The
 * static sheets must be loaded through loadResources and loadPak before setLayer or
 * setOverheadSign needs them. project picks the animation frame and top edge that paintBack then
 * uses, so project must run first. hitTurnFactor and hitSpeedFactor give the response to a hit.
 */
import javax.microedition.lcdui.Graphics;

public final class Obstacle extends RoadObject {
   private static SpriteSheet[] frames = null;
   private static SpriteSheet[] signSprites = null;
   static SpriteSheet overheadSprite = null;
   /**
    * Colours of the post stripes, from left to right; their count sets how many stripes drawBands
    * draws.
    */
   private static final int[] bandColors = new int[]{13421772, 10066329, 6710886};
   private boolean flipped = false;
   // the sprite is drawn a second time mirrored
   private boolean drawMirrored = false;
   /**
    * Taken from the model's sheet, and used by project to choose an animation frame.
    */
   private int frameCount = 0;
   /**
    * Last value given to setOverheadSign; types 2 and 3 make a kind 6 gantry draw a checkered
    * board instead of sprite panels.
    */
   private int signType = 0;
   /**
    * Screen row of the object's top edge, set by project and read by paintBack.
    */
   private int topY = 0;
   public int hitTurnFactor = 0;
   public int hitSpeedFactor = 0;

   /**
    * Loads the four shared sheets from /obstacles once; later calls do nothing until
    * unloadResources clears them.
    */
   static void loadResources(int loadFlags) {
      if(frames == null) {
         ResourceLoader loader = ResourceLoader.open("/obstacles", null, false, loadFlags);
         frames = new SpriteSheet[4];
         loader.loadSheets(1, 0, frames);
      }

   }

   static void unloadResources() {
      frames = null;
   }

   /**
    * Loads the world's sign sheets into a two-slot array and takes the overhead sheet; unloadWorld
    * clears both.
    */
   static void loadPak(ResourceLoader loader) {
      signSprites = new SpriteSheet[2];
      loader.loadSheets(1, -20, signSprites);
      overheadSprite = loader.getSheet(1);
   }

   static void unloadWorld() {
      signSprites = null;
      overheadSprite = null;
   }

   /**
    * True when at least one sign slot holds a sheet; setLayer with kind 4 throws without one.
    */
   static boolean hasWorldObstacles() {
      if(signSprites != null) {
         for(int i = 0; i < signSprites.length; ++i) {
            if(signSprites[i] != null) {
               return true;
            }
         }
      }

      return false;
   }

   public final void setPosition(int x, int y, int z) {
      // A kind 5 obstacle is always placed at height 15360, whatever y is passed.
      if(this.kind == 5) {
         y = 15360;
      }

      // removedOnHit is saved and restored around the call, so the value chosen by setLayer
      // survives.
      boolean removedOnHit = this.removedOnHit;
      super.setPosition(x, y, z);
      this.removedOnHit = removedOnHit;
      if(this.kind == 5 || this.kind == 6) {
         this.collides = false;
      }

      this.hasShadow = false;
      this.halfWidth = 37546;
   }

   /**
    * The model and flip state are reset first. Kinds 6 and 8 get no sprite here and are drawn from
    * rectangles, although setOverheadSign can later give kind 6 a sheet.
    */
   public final void setLayer(int kind) {
      super.setLayer(kind);
      super.removedOnHit = true;
      super.model = null;
      this.flipped = false;
      if(kind == 3) {
         super.model = frames[0];
         this.hitTurnFactor = 2560;
         this.hitSpeedFactor = 512;
      } else if(kind == 4) {
         int index;
         if((index = Widget.pickRandomIndex(signSprites)) == -1) {
            throw new RuntimeException("No world obstacles avail.");
         }

         super.model = signSprites[index];
         this.hitTurnFactor = 1536;
         this.hitSpeedFactor = 682;
         this.flipped = Widget.randomBoolean();
      } else if(kind == 5) {
         super.model = frames[2];
         super.removedOnHit = false;
      } else if(kind == 6) {
         super.removedOnHit = false;
      } else if(kind == 7) {
         super.model = overheadSprite;
         this.sideState = 4096;
         this.hitTurnFactor = 682;
         this.hitSpeedFactor = 204;
      } else if(kind == 8) {
         super.removedOnHit = false;
      }

      if(super.model != null) {
         // drawMirrored comes from sheet property 0: a positive first element makes paintBack draw
         // the frame a second time, mirrored.
         this.frameCount = super.model.frameCount;
         int[] attribute = (int[])super.model.getProperty(0);
         this.drawMirrored = attribute != null && attribute[0] > 0;
      }

   }

   public final void setOverheadSign(int type) {
      Trace.log(new StringBuffer().append("Obstacle.setOverheadSign() signType ").append(type).toString());
      this.signType = type;
      // Type 1 uses sheet 1 and type 0 uses sheet 3. Types 2 and 3 drop the sprite so the
      // checkered board is drawn. Any other type leaves the model as it was.
      if(type == 1) {
         super.model = frames[1];
         this.frameCount = super.model.frameCount;
      } else if(type == 0) {
         super.model = frames[3];
         this.frameCount = super.model.frameCount;
      } else if(type == 2 || type == 3) {
         super.model = null;
         this.frameCount = 0;
      }

   }

   public final void setFlipped(boolean flipped) {
      this.flipped = flipped;
   }

   public final void update() {
      super.update();
   }

   public final void project(boolean refresh) {
      super.project(refresh);
      if(!super.inRange) {
         return;
      } else {
         if(this.frameCount > 1) {
            // The frame grows with scale and is then reversed. For example, with 4 frames and
            // scale 768: 768 * 4 = 3072, shifted left once is 6144, divided by 3 is 2048, and 2048
            // >> 10 gives 2. After clamping, this is reversed to 4 - 1 - 2 = 1.
            this.frame = (this.scale * this.frameCount << 1) / 3 >> 10;
            if(this.frame < 0) {
               this.frame = 0;
            }

            if(this.frame >= this.frameCount) {
               this.frame = this.frameCount - 1;
            }

            this.frame = this.frameCount - 1 - this.frame;
         } else {
            this.frame = 0;
         }

         int height;
         // Kinds 6 and 8 get a height from their distance to the camera; the other kinds take the
         // sheet's default frame height, so they need a model.
         if(this.kind == 6) {
            height = 128 * Widget.divFixed(86016, this.worldZ - RaceGame.cameraTravel) >> 10;
         } else if(this.kind == 8) {
            height = 128 * Widget.divFixed(92160, this.worldZ - RaceGame.cameraTravel) >> 10;
         } else {
            height = super.model.defaultRect[3];
         }

         // The bottom is anchored at screenY, overlapping it by two pixels.
         this.topY = super.screenY + 2 - height;
      }
   }

   public final void paintBack(Graphics graphics) {
      if(!super.inRange) {
         return;
      } else {
         int clipBottom = this.getClipBottom();
         // Nothing is drawn when the top edge lies below the clip bottom.
         if(this.topY > clipBottom) {
            return;
         } else {
            this.drawBackdrop(graphics);
            if(this.kind == 6) {
               // The gantry width uses the same scale factor as the road gap in Ground.
               int width = Widget.mulFixed(this.scale, 229376) >> 10;
               int height = super.screenY - this.topY;
               int postWidth = Widget.mulFixed(this.scale, 8192) >> 10;
               int panelWidth = 0;
               int panelHeight = 0;
               if(super.model != null) {
                  panelWidth = super.model.getFrameRect(this.frame + 1)[2];
                  panelHeight = super.model.getFrameRect(this.frame + 1)[3];
               } else if(this.signType == 3 || this.signType == 2) {
                  panelWidth = Widget.mulFixed(this.scale, 147456) >> 10;
                  panelHeight = Widget.mulFixed(this.scale, 24576) >> 10;
               }

               int left = super.screenX - width / 2;
               int top = this.topY;
               // A dark line is drawn along the top and bottom of the panel area, but only when
               // the posts have some width.
               if(postWidth > 0) {
                  graphics.setColor(4473924);
                  graphics.fillRect(left, top, width, 1);
                  graphics.fillRect(left, top + panelHeight - 1, width, 1);
               }

               if(super.model != null) {
                  // three panels spread evenly across the gantry
                  int gap = width - panelWidth * 3;
                  int panelX = left;

                  for(int panel = 0; panel < 3; ++panel) {
                     int step = gap / (4 - panel);
                     gap -= step;
                     int drawX = panelX + step;
                     super.model.drawFrame(graphics, drawX, top, this.frame + 1, (byte)0);
                     panelX = drawX + panelWidth;
                  }
               } else if(this.signType == 3 || this.signType == 2) {
                  // Rows and columns also divide what is left by the count remaining, so the cells
                  // always add up to the panel size. A panelHeight of 10 splits into rows of 3, 3
                  // and 4.
                  int rowY = top;
                  int remainingHeight = panelHeight;
                  int colorA;
                  int colorB;
                  if(this.signType == 3) {
                     colorA = 15855852;
                     colorB = 2236959;
                  } else {
                     colorA = RaceGame.hudFill;
                     colorB = RaceGame.hudBorder;
                  }

                  // checkered board of 3 rows and 18 columns
                  for(int row = 0; row < 3; ++row) {
                     // Each row starts again at the left edge of the centred board.
                     int cellX = left + (width - panelWidth >> 1);
                     int remainingWidth = panelWidth;
                     int rowHeight = remainingHeight / (3 - row);
                     remainingHeight -= rowHeight;

                     for(int column = 0; column < 18; ++column) {
                        int cellWidth = remainingWidth / (18 - column);
                        remainingWidth -= cellWidth;
                        int cellColor;
                        if((column + row & 1) == 1) {
                           cellColor = colorA;
                        } else {
                           cellColor = colorB;
                        }

                        graphics.setColor(Widget.blendColor(6710886, cellColor, Widget.mulFixed(this.scale, 800)));
                        graphics.fillRect(cellX, rowY, cellWidth, rowHeight);
                        cellX += cellWidth;
                     }

                     rowY += rowHeight;
                  }
               }

               if(postWidth > 0) {
                  // The posts sit just outside the left and right edges of the gantry and get no
                  // crossbar, because barWidth and barHeight are 0.
                  drawBands(graphics, left - postWidth, top, postWidth, height, 0, 0);
                  drawBands(graphics, left + width, top, postWidth, height, 0, 0);
               }
            } else if(this.kind == 8) {
               int height = super.screenY - this.topY;
               int poleWidth = Widget.mulFixed(this.scale, 4096) >> 10;
               int top = this.topY;
               int poleX = super.screenX - poleWidth / 2;
               int span = Widget.mulFixed(this.scale, 61440) >> 10;
               // The crossbar is span wide, poleWidth high, and centred on the pole.
               drawBands(graphics, poleX, top, poleWidth, height, span, poleWidth);
               if(RaceGame.trackColorAlt >= 0) {
                  int fringeWidth = Widget.mulFixed(this.scale, 25600) >> 10;
                  int fringeHeight = Widget.mulFixed(this.scale, 35840) >> 10;
                  int tipWidth = fringeWidth / 3;
                  // These offsets put the narrow top row of each fringe flush inside an end of the
                  // crossbar. On the left, the offset of (fringeWidth - tipWidth) / 2 cancels the
                  // inset drawFringe gives its first row, so that row starts at screenX - span /
                  // 2.
                  int leftX = super.screenX - span / 2 - (fringeWidth - tipWidth) / 2;
                  int rightX = super.screenX + span / 2 - (fringeWidth + tipWidth) / 2;
                  drawFringe(graphics, leftX, top, tipWidth, fringeWidth, fringeHeight);
                  drawFringe(graphics, rightX, top, tipWidth, fringeWidth, fringeHeight);
               }
            } else if(super.model != null) {
               int flip = 0;
               // When drawMirrored is set, the first pass ignores flipped, and the second pass
               // draws with the same value 2.
               if(this.flipped && !this.drawMirrored) {
                  flip = 2;
               }

               super.model.drawFrame(graphics, super.screenX - (super.model.defaultRect[2] >> 1), this.topY, this.frame + 1, (byte)flip);
               if(this.drawMirrored) {
                  super.model.drawFrame(graphics, super.screenX - (super.model.defaultRect[2] >> 1), this.topY, this.frame + 1, (byte)2);
               }
            }

            GameScreen.popClip(graphics, true);
         }
      }
   }

   // striped post, optionally with a crossbar above it
   private static void drawBands(Graphics graphics, int x, int y, int width, int height, int barWidth, int barHeight) {
      int remainingWidth = width;
      int remainingBar = barHeight;
      int barX = x - (barWidth - width) / 2;

      for(int band = 0; band < bandColors.length; ++band) {
         int bandWidth = remainingWidth / (bandColors.length - band);
         remainingWidth -= bandWidth;
         graphics.setColor(bandColors[band]);
         graphics.fillRect(x, y, bandWidth, height);
         x += bandWidth;
         if(remainingBar != 0) {
            int barStep = remainingBar / (bandColors.length - band);
            graphics.fillRect(barX, y - remainingBar, barWidth, barStep);
            remainingBar -= barStep;
         }
      }

   }

   /**
    * Each row's width grows evenly from minWidth at the top to maxWidth at the bottom, centred
    * within maxWidth. A single row keeps minWidth, which also avoids dividing by zero.
    */
   private static void drawFringe(Graphics graphics, int x, int y, int minWidth, int maxWidth, int rows) {
      for(int row = 0; row < rows; ++row) {
         int rowWidth = minWidth + (rows > 1?(maxWidth - minWidth) * row / (rows - 1):0);
         int inset = maxWidth - rowWidth >> 1;
         graphics.setColor(RaceGame.trackColorAlt);
         graphics.fillRect(x + inset, y + row, rowWidth, 1);
      }

   }

   public final int getColor() {
      // Kinds 7 and 8 report a fixed grey, the middle stripe colour; the other kinds use the
      // inherited colour.
      return this.kind != 8 && this.kind != 7?super.getColor():10066329;
   }
}
