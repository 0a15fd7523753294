/*
 * Simulates and draws a fired shot as a chain of points: points holds an origin plus one tip per
 * segment, segmentSizes holds each segment's hit width and height, and only the last segment
 * grows. Each update runs tickTimer, moveHead and moveSegments in that order. moveHead computes a
 * target tip from velocity and acceleration, and moveSegments walks the last segment toward it in
 * sub-steps, testing hidden items, breakable tiles, balls, enemies, solid tiles and the field
 * border, and commits the tip only if nothing stopped it. Collision helpers write snapped
 * positions straight into points and headX/headY and raise finished, state, stuck or
 * pendingBounce; a finished shot disables itself on the next update. type selects the shot kind
 * throughout, with type 4 turning once into a horizontal segment and type 6 bouncing diagonally
 * through addSegment.
 */
package game;

import javax.microedition.lcdui.Graphics;

import z.playw.pang.Mid;

/**
 * Positions are in world units where one tile spans 512, as the /512 and *512 tile arithmetic in
 * revealHiddenItem and the snapping code shows; paint converts them with toScreenX and toScreenY.
 */
public final class Tether extends Actor {

   /**
    * Pairs of x,y: indices 0 and 1 hold the fixed origin, and indices 2i and 2i+1 hold the tip of
    * segment i, so segment i runs from point i-1 to point i. The constructor sizes it for
    * spareJumps+2 points (the shift binds after the addition), enough for the origin, the first
    * segment and one segment per spare jump.
    */
   private int[] points;
   /**
    * Pairs of width,height per segment: entry 2(i-1) is segment i's width and 2(i-1)+1 its height,
    * filled by setSegmentLengths; entries it never writes stay 0.
    */
   private int[] segmentSizes;
   /**
    * Read by addSegment for type 4: mode 2 sends the horizontal segment toward positive x, any
    * other value toward negative x.
    */
   public int mode;
   /**
    * Number of segments in use, starting at 1; the segment at index segmentCount is the only one
    * whose tip moves.
    */
   private int segmentCount;
   /**
    * Target tip for the current update, computed by moveHead and copied into points only when
    * moveSegments lets the segment advance.
    */
   private int headX;
   private int headY;
   /**
    * Per-update displacement of the target tip; accelX and accelY are added to it after each move.
    * For type 6, moveSegments uses only its signs for the 64-unit sub-steps.
    */
   private int velocityX;
   private int velocityY;
   private int accelX;
   private int accelY;
   /**
    * Hit budget lowered by consumeEnergy; reaching 0 or less marks the shot finished.
    */
   private int energy;
   /**
    * Extra segments a type 6 chain may still add on bounces; its starting value also fixes the
    * array sizes.
    */
   private int spareJumps;
   /**
    * Shared by all instances; this class only stores and returns it.
    */
   private static boolean active;
   /**
    * Set by collision, wall and energy checks; the next update disables the shot instead of moving
    * it.
    */
   private boolean finished;
   /**
    * Type 5 only: true while its tip overlaps a solid tile in the current step. checkCollision
    * clears it first on each call in state 0, and paint picks the head sprite from it.
    */
   private boolean stuck;
   /**
    * Chooses 3 instead of 1 as the value passed to a ball's activate call.
    */
   private boolean superShot;
   /**
    * Set when a type 6 tip hits a solid tile; it keeps moveSegments from overwriting the
    * backed-off tip and triggers addSegment once all segments are processed.
    */
   private boolean pendingBounce;
   /**
    * Which velocity components addSegment reverses on the next type 6 bounce; updateTurnFlags sets
    * them and addSegment clears them.
    */
   private boolean flipX;
   private boolean flipY;
   /**
    * Raised when a ball this shot touched reports destroyed; only the constructor clears it.
    */
   public boolean poppedBall;
   /**
    * Raised when a step ends on a solid tile or at the field border; only the constructor clears
    * it.
    */
   public boolean blocked;

   /**
    * Starts with one zero-length segment: the origin and the first tip both sit at (headX, headY).
    * deadline seeds the inherited nextTime, which type 1 uses as its timer. A type 4 shot later
    * adds a second segment, so spareJumps must be at least 1 for both arrays to hold it.
    */
   public Tether(
      int type,
      int headX,
      int headY,
      int velocityX,
      int velocityY,
      int accelX,
      int accelY,
      int spareJumps,
      long deadline,
      int mode,
      boolean superShot,
      int energy
   ) {
      super.type = type;
      this.spareJumps = spareJumps;
      this.mode = mode;
      this.segmentCount = 1;
      this.points = new int[spareJumps + 2 << 1];
      this.segmentSizes = new int[spareJumps + 1 << 1];
      this.points[0] = headX;
      this.points[1] = headY;
      this.points[2] = headX;
      this.points[3] = headY;
      this.headX = headX;
      this.headY = headY;
      this.velocityX = velocityX;
      this.velocityY = velocityY;
      this.accelX = accelX;
      this.accelY = accelY;
      super.alive = true;
      this.finished = false;
      this.pendingBounce = false;
      this.flipX = false;
      this.flipY = false;
      this.superShot = superShot;
      this.energy = energy;
      super.nextTime = deadline;
      super.state = 0;
      this.stuck = false;
      this.poppedBall = false;
      this.blocked = false;
      // Must run after segmentCount is set, since it writes the entry for the current last
      // segment.
      this.setSegmentLengths();
   }

   /**
    * Writes the hit size of the current last segment (entry segmentCount-1) by type. Each type
    * sets only the fields its collision code reads: vertical shots get a width, type 3 gets a
    * width and a height for its box, and type 6 gets 90 for both. The second type 4 segment gets
    * only a height, because its horizontal tests use the height.
    */
   private void setSegmentLengths() {
      switch(super.type) {
         case 0:
         case 2:
            this.segmentSizes[(this.segmentCount - 1 << 1) + 0] = 128;
            break;
         case 1:
            this.segmentSizes[(this.segmentCount - 1 << 1) + 0] = 128;
            break;
         case 3:
            this.segmentSizes[(this.segmentCount - 1 << 1) + 0] = '\u0100';
            this.segmentSizes[(this.segmentCount - 1 << 1) + 1] = 704;
            break;
         case 4:
            if (this.segmentCount == 1) {
               this.segmentSizes[(this.segmentCount - 1 << 1) + 0] = 128;
            } else {
               this.segmentSizes[(this.segmentCount - 1 << 1) + 1] = '\u0100';
            }
            break;
         case 5:
            this.segmentSizes[(this.segmentCount - 1 << 1) + 0] = '\u0100';
            break;
         case 6:
            this.segmentSizes[(this.segmentCount - 1 << 1) + 0] = 90;
            this.segmentSizes[(this.segmentCount - 1 << 1) + 1] = 90;
      }
   }

   /**
    * Draws each segment from its start point (i-1) to its tip (i). The clip is rebuilt for each
    * segment as the field inset by scale(512) on the sides and top, cut off at the start's screen
    * y, so vertical pieces never draw below where the segment begins. Type 4's horizontal part and
    * type 6 replace it with clips of their own.
    */
   public final void paint(Graphics g) {
      if (super.alive) {
         // Inset of one tile, converted to screen pixels, applied on each side.
         int clipOffsetX = scale(512);
         int clipOffsetY = scale(512);

         for (int i = 1; i <= this.segmentCount; i++) {
            int segmentX = this.toScreenX(this.points[(i << 1) + 0]);
            int headScreenY = this.toScreenY(this.points[(i << 1) + 1]);
            int segmentW = this.segmentSizes[(i - 1 << 1) + 0];
            int segmentH = this.segmentSizes[(i - 1 << 1) + 1];
            int startScreenY = this.toScreenY(this.points[(i - 1 << 1) + 1]);
            int startScreenX = this.toScreenX(this.points[(i - 1 << 1) + 0]);
            g.setClip(
               GameConfig.fieldX + clipOffsetX,
               GameConfig.fieldY + clipOffsetY,
               GameConfig.fieldWidth - (clipOffsetX << 1),
               startScreenY - GameConfig.fieldY - clipOffsetY
            );
            switch(super.type) {
               case 0:
               case 1:
               case 2:
               case 5: {
                  int bodySpriteId;
                  int headSpriteId;
                  // Type 1's look follows its stick timer: state 0 while flying, state 2 in the
                  // last phase before its energy drains, and the other sprite pair for the stuck
                  // state 1.
                  if (super.type == 1) {
                     if (super.state == 0) {
                        bodySpriteId = 5;
                        headSpriteId = 3;
                     } else if (super.state == 2) {
                        bodySpriteId = 8;
                        headSpriteId = 7;
                     } else {
                        bodySpriteId = 5;
                        headSpriteId = 4;
                     }
                  } else if (super.type == 5) {
                     bodySpriteId = 5;
                     headSpriteId = this.stuck ? 10 : 9;
                  } else {
                     bodySpriteId = 1;
                     headSpriteId = 0;
                  }

                  // The tip is drawn first, and the body starts right under it. Piece heights come
                  // from each animation's first frame, so the last piece may reach past the start
                  // point; the clip cuts it there.
                  Game.gunSprite.drawAnimated(g, headSpriteId, super.now, segmentX, headScreenY, 0, true);
                  byte headSprite = Game.gunSprite.frameIds[Game.gunSprite.animationStarts[headSpriteId]];
                  int headH = Game.gunSprite.frameHeight(headSprite);
                  byte bodySprite = Game.gunSprite.frameIds[Game.gunSprite.animationStarts[bodySpriteId]];
                  int bodyH = Game.gunSprite.frameHeight(bodySprite);
                  int y = headScreenY + headH;

                  // stack body pieces below the tip down to the previous point
                  while (y <= startScreenY) {
                     Game.gunSprite.drawAnimated(g, bodySpriteId, super.now, segmentX, y, 0, true);
                     y += bodyH;
                  }
                  break;
               }
               case 3:
                  // Type 3 draws only a single frame at the tip. Painting state 2 disables the
                  // shot, so the hit frame shows for one paint and later updates and paints do
                  // nothing.
                  if (super.state == 0) {
                     Game.gunSprite.drawFrame(g, 6, segmentX, headScreenY, 0);
                  } else if (super.state == 2) {
                     Game.gunSprite.drawFrame(g, 7, segmentX, headScreenY, 0);
                     this.setEnabled(false);
                  }
                  break;
               case 4: {
                  byte sprite;
                  int spriteW;
                  // The first type 4 segment is the vertical rise. In state 0 with a single
                  // segment it shows the anim 3 tip; once the horizontal part exists, the vertical
                  // part is drawn entirely with anim 5.
                  if (i == 1) {
                     if (super.state == 0) {
                        if (this.segmentCount == 1) {
                           Game.gunSprite.drawAnimated(g, 3, super.now, segmentX, headScreenY, 0, true);
                        } else {
                           Game.gunSprite.drawAnimated(g, 5, super.now, segmentX, headScreenY, 0, true);
                        }

                        sprite = Game.gunSprite.frameIds[Game.gunSprite.animationStarts[3]];
                        int firstH = Game.gunSprite.frameHeight(sprite);
                        sprite = Game.gunSprite.frameIds[Game.gunSprite.animationStarts[5]];
                        int dropH = Game.gunSprite.frameHeight(sprite);
                        int y = headScreenY + firstH;

                        while (y <= startScreenY) {
                           Game.gunSprite.drawAnimated(g, 5, super.now, segmentX, y, 0, true);
                           y += dropH;
                        }
                     } else {
                        sprite = Game.gunSprite.frameIds[Game.gunSprite.animationStarts[5]];
                        spriteW = Game.gunSprite.frameHeight(sprite);

                        for (int y = headScreenY; y <= startScreenY; y += spriteW) {
                           Game.gunSprite.drawAnimated(g, 5, super.now, segmentX, y, 0, true);
                        }
                     }
                  } else {
                     // Horizontal segment: anim 11 is the tip and anim 12 tiles fill back to the
                     // start. The first clip limits the tip to the span between start and tip, and
                     // the second also removes the tip's width so tiles don't cover it. Moving
                     // left mirrors this with transform 2 and flipped spans.
                     sprite = Game.gunSprite.frameIds[Game.gunSprite.animationStarts[11]];
                     spriteW = Game.gunSprite.frameWidth(sprite);
                     sprite = Game.gunSprite.frameIds[Game.gunSprite.animationStarts[12]];
                     int tileW = Game.gunSprite.frameWidth(sprite);
                     if (this.velocityX > 0) {
                        g.setClip(startScreenX, GameConfig.fieldY + clipOffsetY, segmentX - startScreenX, GameConfig.fieldHeight);
                        Game.gunSprite.drawAnimated(g, 11, super.now, segmentX, headScreenY, 0, true);
                        g.setClip(
                           startScreenX, GameConfig.fieldY + clipOffsetY, segmentX - startScreenX - spriteW, GameConfig.fieldHeight
                        );

                        // Example: start 100, tip 260, tip width 20, tile width 30 gives tiles at
                        // 130, 160, 190, 220 and 250 (the limit is 270), all clipped to x below
                        // 240.
                        for (int x = startScreenX + tileW;
                           x <= segmentX - spriteW + tileW;
                           x += tileW
                        ) {
                           Game.gunSprite.drawAnimated(g, 12, super.now, x, headScreenY, 0, true);
                        }
                     } else {
                        g.setClip(segmentX, GameConfig.fieldY + clipOffsetY, startScreenX - segmentX, GameConfig.fieldHeight);
                        Game.gunSprite.drawAnimated(g, 11, super.now, segmentX, headScreenY, 2, true);
                        g.setClip(
                           segmentX + spriteW, GameConfig.fieldY + clipOffsetY, startScreenX - segmentX - spriteW, GameConfig.fieldHeight
                        );

                        for (int x = segmentX + spriteW + tileW; x <= startScreenX + tileW; x += tileW) {
                           Game.gunSprite.drawAnimated(g, 12, super.now, x, headScreenY, 0, true);
                        }
                     }
                  }
                  break;
               }
               case 6: {
                  // Anim 13's first frame gives the tip size and anim 14's the link size; half of
                  // the tip size trims the link clip so links stop short of the tip graphic.
                  byte headCurveSprite = Game.gunSprite.frameIds[Game.gunSprite.animationStarts[13]];
                  int headCurveH = Game.gunSprite.frameHeight(headCurveSprite);
                  int headCurveW = Game.gunSprite.frameWidth(headCurveSprite);
                  byte spriteBodyCurve = Game.gunSprite.frameIds[Game.gunSprite.animationStarts[14]];
                  int bodyCurveH = Game.gunSprite.frameHeight(spriteBodyCurve);
                  int bodyCurveW = Game.gunSprite.frameWidth(spriteBodyCurve);
                  // the head sprite is drawn first, then the chain links are tiled diagonally back to the previous point
                  if (startScreenX < segmentX) {
                     if (startScreenY < headScreenY) {
                        int overlap = GameConfig.chainRightDownOverlap;
                        g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);
                        g.setClip(startScreenX, startScreenY, segmentX - startScreenX, headScreenY - startScreenY + overlap);
                        int start = GameConfig.chainRightDownStart;
                        if (i == this.segmentCount) {
                           Game.gunSprite.drawAnimated(g, 13, super.now, segmentX, headScreenY, 1, true);
                        } else {
                           Game.gunSprite.drawAnimated(g, 14, super.now, segmentX - bodyCurveW + overlap, headScreenY - bodyCurveH, 2, true);
                        }

                        g.setClip(
                           startScreenX, startScreenY, segmentX - startScreenX - (headCurveW >> 1), headScreenY - startScreenY - (headCurveH >> 1)
                        );
                        int y = startScreenY + start;

                        for (int x = startScreenX + start; x < segmentX + bodyCurveW; x += bodyCurveW - overlap) {
                           Game.gunSprite.drawAnimated(g, 14, super.now, x, y, 2, true);
                           y += bodyCurveH;
                        }
                     } else {
                        int shift = GameConfig.chainRightUpShift;
                        g.setClip(startScreenX, headScreenY, segmentX - startScreenX, startScreenY - headScreenY);
                        if (this.segmentCount == i) {
                           Game.gunSprite.drawAnimated(g, 13, super.now, segmentX + shift, headScreenY, 0, true);
                        } else {
                           Game.gunSprite.drawAnimated(g, 14, super.now, segmentX + shift, headScreenY, 0, true);
                        }

                        int overlap = 0;
                        // The first segment uses no overlap; later ones extend the clip and move
                        // the first link by chainRightUpOverlap.
                        if (i > 1) {
                           overlap = GameConfig.chainRightUpOverlap;
                        }

                        g.setClip(
                           startScreenX, headScreenY + (headCurveH >> 1), segmentX - startScreenX - (headCurveW >> 1), startScreenY - headScreenY - (headCurveH >> 1) + overlap
                        );
                        int y = startScreenY - bodyCurveH + overlap;

                        for (int x = startScreenX + bodyCurveW - overlap; x < segmentX + bodyCurveW; x += bodyCurveW - shift) {
                           Game.gunSprite.drawAnimated(g, 14, super.now, x, y, 0, true);
                           y -= bodyCurveH;
                        }
                     }
                  } else if (startScreenY < headScreenY) {
                     int shift = GameConfig.chainLeftDownShift;
                     g.setClip(segmentX, startScreenY, startScreenX - segmentX, headScreenY - startScreenY);
                     if (this.segmentCount == i) {
                        Game.gunSprite.drawAnimated(g, 13, super.now, segmentX + shift, headScreenY, 4, true);
                     } else {
                        Game.gunSprite.drawAnimated(g, 14, super.now, segmentX + shift, headScreenY, 4, true);
                     }

                     g.setClip(
                        segmentX + (headCurveW >> 1), startScreenY, startScreenX - segmentX - (headCurveW >> 1), headScreenY - startScreenY - (headCurveH >> 1)
                     );
                     int y = startScreenY - bodyCurveH;

                     for (int x = startScreenX + bodyCurveW; x > segmentX - (headCurveW >> 1); x -= bodyCurveW - shift) {
                        Game.gunSprite.drawAnimated(g, 14, super.now, x, y, 0, true);
                        y += bodyCurveH;
                     }
                  } else {
                     int shift = GameConfig.chainLeftUpShift;
                     g.setClip(segmentX, headScreenY, startScreenX - segmentX, startScreenY - headScreenY);
                     if (this.segmentCount == i) {
                        Game.gunSprite.drawAnimated(g, 13, super.now, segmentX - shift, headScreenY, 2, true);
                     } else {
                        Game.gunSprite.drawAnimated(g, 14, super.now, segmentX - shift, headScreenY, 2, true);
                     }

                     int overlap = 0;
                     // As in the right-up case, only segments after the first use the overlap.
                     if (i > 1) {
                        overlap = GameConfig.chainLeftUpOverlap;
                     }

                     g.setClip(
                        segmentX + (headCurveW >> 1), headScreenY + (headCurveH >> 1), startScreenX - segmentX - (headCurveW >> 1), startScreenY - headScreenY - (headCurveH >> 1) + overlap
                     );
                     int y = startScreenY - bodyCurveH + overlap;

                     for (int x = startScreenX - bodyCurveW + overlap; x > segmentX - (headCurveW >> 1); x -= bodyCurveW - shift) {
                        Game.gunSprite.drawAnimated(g, 14, super.now, x, y, 2, true);
                        y -= bodyCurveH;
                     }
                  }
                  break;
               }
            }

            // Overlay drawn when Game.showGrid is set: white outlines of the same boxes findBall
            // and findTarget test, with the stored sizes passed through scale.
            if (Game.showGrid) {
               g.setClip(
                  GameConfig.fieldX + clipOffsetX,
                  GameConfig.fieldY + clipOffsetY,
                  GameConfig.fieldWidth - (clipOffsetX << 1),
                  GameConfig.fieldHeight - clipOffsetY
               );
               g.setColor(16777215);
               if (super.type == 0 || super.type == 1 || super.type == 2 || super.type == 5) {
                  g.drawRect(segmentX - (scale(segmentW) >> 1), headScreenY, scale(segmentW), startScreenY - headScreenY);
               }

               if (super.type == 4) {
                  if (i == 1) {
                     g.drawRect(segmentX - (scale(segmentW) >> 1), headScreenY, scale(segmentW), startScreenY - headScreenY);
                  } else if (this.velocityX > 0) {
                     // The horizontal type 4 box is centred vertically on the start y and spans
                     // from start to tip in the direction of travel.
                     g.drawRect(startScreenX, startScreenY - (scale(segmentH) >> 1), segmentX - startScreenX, scale(segmentH));
                  } else {
                     g.drawRect(segmentX, startScreenY - (scale(segmentH) >> 1), startScreenX - segmentX, scale(segmentH));
                  }
               }

               if (super.type == 3) {
                  // Type 3's box hangs from the tip and extends the stored height downward,
                  // matching its areaMode tests.
                  g.drawRect(segmentX - (scale(segmentW) >> 1), headScreenY, scale(segmentW), scale(segmentH));
               }
            }
         }
      }
   }

   /**
    * Order matters: tickTimer may drain energy, moveHead sets the target from the stored tip, and
    * moveSegments then tests and commits it. A shot marked finished during one update is disabled
    * only at the start of the next, so it is painted once more in its final position.
    */
   public final void update() {
      if (super.alive) {
         if (this.finished) {
            this.setEnabled(false);
         } else {
            // Both the timers in tickTimer and the animations in paint read this copied clock.
            super.now = Game.now;
            this.tickTimer();
            this.moveHead();
            this.moveSegments();
         }
      }
   }

   /**
    * Adds a segment starting at the current tip. Type 4 does this once, turning the shot
    * horizontal, and returns true only then. Type 6 spends a spare jump per bounce, or finishes
    * when none remain, reverses the velocity axes flagged by updateTurnFlags, and always returns
    * false. Other types never add segments.
    */
   public final boolean addSegment() {
      switch(super.type) {
         case 4:
            if (this.segmentCount == 1) {
               ++this.segmentCount;
               this.velocityX = this.mode == 2
                  ? GameConfig.hookSpeeds[Game.characterIndex]
                  : -GameConfig.hookSpeeds[Game.characterIndex];
               this.velocityY = 0;
               // The new tip starts on the old one, giving a zero-length segment that moveSegments
               // then extends.
               this.points[(this.segmentCount << 1) + 0] = this.points[(this.segmentCount - 1 << 1) + 0];
               this.points[(this.segmentCount << 1) + 1] = this.points[(this.segmentCount - 1 << 1) + 1];
               // With segmentCount now 2, this stores a height of 256 for the horizontal segment.
               this.setSegmentLengths();
               return true;
            }

            return false;
         case 5:
         default:
            return false;
         case 6:
            if (this.spareJumps > 0) {
               ++this.segmentCount;
               if (this.flipX) {
                  this.velocityX = -this.velocityX;
               }

               if (this.flipY) {
                  this.velocityY = -this.velocityY;
               }

               this.points[(this.segmentCount << 1) + 0] = this.points[(this.segmentCount - 1 << 1) + 0];
               this.points[(this.segmentCount << 1) + 1] = this.points[(this.segmentCount - 1 << 1) + 1];
               --this.spareJumps;
            } else {
               this.finished = true;
            }

            // The flags are cleared even when no jump was left, so the next bounce starts from a
            // clean decision.
            this.flipX = false;
            this.flipY = false;
            return false;
      }
   }

   /**
    * Tests every segment on each update. Earlier segments are fixed, so each gets one test at its
    * stored tip, catching objects that move into it. The last one advances in sub-steps from its
    * stored tip to headX/headY, and its final sub-step lands exactly on the target so division
    * remainders are not lost. The checks run in a fixed order, and the first one that stops a
    * sub-step ends that segment's loop.
    */
   private void moveSegments() {
      for (int i = 1; i <= this.segmentCount; i++) {
         int steps;
         int stepX;
         int stepY;
         if (super.type == 6) {
            if (i == this.segmentCount) {
               // Type 6 moves 64 units per axis per sub-step, following the velocity signs, for a
               // count set by the character's diagonal speed; only the final sub-step jumps to the
               // real target.
               steps = scale(GameConfig.diagonalSpeeds[Game.characterIndex]);
               stepX = this.velocityX > 0 ? 64 : -64;
               stepY = this.velocityY > 0 ? 64 : -64;
            } else {
               steps = 1;
               stepX = 0;
               stepY = 0;
            }
         } else if (i == this.segmentCount) {
            int veloX = this.headX - this.points[(this.segmentCount << 1) + 0];
            int veloY = this.headY - this.points[(this.segmentCount << 1) + 1];
            int veloDist = veloX * veloX + veloY * veloY;
            // one sub-step per tile (512 units) travelled
            steps = MathUtil.sqrt(veloDist / 262144) + 1;
            // Example: a move of 1024 straight up gives 1048576 / 262144 = 4, whose root is 2, so
            // 3 sub-steps: two of -341 each, then a final one that snaps to headY.
            stepX = veloX / steps;
            stepY = veloY / steps;
         } else {
            steps = 1;
            stepX = 0;
            stepY = 0;
         }

         int segmentHeadX = this.points[(i << 1) + 0];
         int segmentHeadY = this.points[(i << 1) + 1];
         int segmentW = this.segmentSizes[(i - 1 << 1) + 0];
         int segmentH = this.segmentSizes[(i - 1 << 1) + 1];
         int segmentStartX = this.points[(i - 1 << 1) + 0];
         int segmentStartY = this.points[(i - 1 << 1) + 1];
         boolean stopped = false;
         boolean advanced = false;

         for (int j = 0; j < steps; j++) {
            if (i == this.segmentCount) {
               if (j != steps - 1) {
                  segmentHeadX += stepX;
                  segmentHeadY += stepY;
               } else {
                  segmentHeadX = this.headX;
                  segmentHeadY = this.headY;
                  advanced = true;
               }
            } else {
               advanced = true;
            }

            // For type 6, the item, tile, ball, enemy and wall tests run only once advanced is
            // set: on the final sub-step of the last segment, or on the single test of an earlier
            // segment. checkCollision below runs on every sub-step, so walls are found along the
            // diagonal path.
            if (super.type != 6 || advanced) {
               revealHiddenItem(segmentHeadX, segmentHeadY);
            }

            if ((super.type != 6 || advanced) && this.checkTileHit(segmentHeadX, segmentHeadY, segmentW, segmentH, segmentStartY, i)) {
               stopped = true;
            }

            Bonus foundBonus;
            if (!stopped && (super.type != 6 || advanced)
               && (
                  foundBonus = this.findBall(
                     segmentHeadX, segmentHeadY, segmentW, segmentH, segmentStartX, segmentStartY, i
                  )
               )
                  != null) {
               // The reward is the ball type's points times the combo level; for example, 100
               // points at combo 3 adds 300, and the same number is shown as an effect at the
               // ball. Achievements 6 to 8 advance only when levelType is 1.
               if (foundBonus.destroyed) {
                  this.poppedBall = true;
                  int reward = GameConfig.ballPoints[foundBonus.getType()] * Game.comboLevel;
                  Game.score += reward;
                  if (Game.levelType == 1) {
                     Game.advanceAchievement(6);
                     Game.advanceAchievement(7);
                     Game.advanceAchievement(8);
                  }

                  Game.addEffect(foundBonus.x, foundBonus.y, reward, 1);
               }

               // Any ball hit stops the sub-step, whether or not the ball was destroyed.
               stopped = true;
            }

            Enemy foundEnemy;
            if (!stopped && (super.type != 6 || advanced)
               && (foundEnemy = this.findTarget(segmentHeadX, segmentHeadY, segmentStartX, segmentStartY, i)) != null) {
               // handleTarget decides whether the shot ends, and a type 2 enemy lets it continue.
               // Achievements 9 to 11 advance for every enemy touched, either way.
               if (handleTarget(foundEnemy)) {
                  this.finished = true;
                  stopped = true;
               }

               Game.advanceAchievement(9);
               Game.advanceAchievement(10);
               Game.advanceAchievement(11);
            }

            if (!stopped && this.checkCollision(segmentHeadX, segmentHeadY, segmentW, segmentH, i)) {
               this.blocked = true;
               stopped = true;
            }

            if (!stopped && (super.type != 6 || advanced) && this.checkWall(segmentHeadX, segmentHeadY)) {
               this.blocked = true;
               stopped = true;
            }

            if (stopped) {
               break;
            }
         }

         // Commits the target tip only while the shot is still flying. Checks that snapped the tip
         // also wrote headX/headY, so this stores the snapped value. A pending bounce skips the
         // commit so the backed-off point from checkCollision survives.
         if (!this.finished && (super.state == 0) && i == this.segmentCount && !this.pendingBounce) {
            this.points[(i << 1) + 0] = this.headX;
            this.points[(i << 1) + 1] = this.headY;
         }
      }

      // The bounce is applied after all segments are processed, so the loop above never sees the
      // new segment in the same update.
      if (this.pendingBounce) {
         this.addSegment();
         this.pendingBounce = false;
      }
   }

   /**
    * Returns whether the tether should stop at this enemy. scoreOnDeath is set only when the
    * enemy's own hit routine reports success.
    */
   private static boolean handleTarget(Enemy enemy) {
      switch(enemy.getType()) {
         case 0:
            if (enemy.applyDamage(500)) {
               enemy.scoreOnDeath = true;
            }
            break;
         case 1:
            if (enemy.applyTimedDamage(10)) {
               enemy.scoreOnDeath = true;
            }
            break;
         case 2:
            if (enemy.tryFinish()) {
               enemy.scoreOnDeath = true;
            }

            // The only case returning false, so the shot keeps going after touching this enemy
            // type.
            return false;
         case 3:
            if (enemy.tryEnrage(true)) {
               enemy.scoreOnDeath = true;
            }
            break;
         case 4:
            if (enemy.kill()) {
               enemy.scoreOnDeath = true;
            }
      }

      return true;
   }

   /**
    * Only type 1 has a timer. checkCollision sets nextTime to now + stickDurations[0] - 1500 when
    * the shot sticks. Once that time passes, state 2 lasts 1500 more units, and after that every
    * update drains one energy until consumeEnergy finishes the shot. Example: a duration of 4000
    * stuck at time 10000 enters state 2 at 12500 and starts draining after 14000.
    */
   private void tickTimer() {
      switch(super.type) {
         case 1:
            if (super.state == 1 && super.nextTime < super.now) {
               super.nextTime += 1500L;
               super.state = 2;
            } else if (super.state == 2 && super.nextTime < super.now) {
               this.consumeEnergy(1);
            }
      }
   }

   /**
    * Clearing alive stops both update and paint from doing anything.
    */
   public final void setEnabled(boolean enabled) {
      super.alive = enabled;
   }

   /**
    * Ends the shot at the field border. An x outside 512 to 14848 stops it in any state. A y below
    * 512 stops it only while flying (state 0), and first clamps the last stored tip's y to 512.
    */
   private boolean checkWall(int headX, int headY) {
      if (headX < 512 || headX > 14848) {
         this.finished = true;
         return true;
      } else if (headY < 512 && super.state == 0) {
         this.points[(this.segmentCount << 1) + 1] = 512;
         this.finished = true;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Computes the target tip as the last stored tip plus velocity, then adds acceleration, so each
    * acceleration affects the following move rather than this one. Only state 0 moves; in other
    * states the previous target is kept.
    */
   private void moveHead() {
      if (super.state == 0) {
         this.headX = this.points[(this.segmentCount << 1) + 0] + this.velocityX;
         this.velocityX += this.accelX;
         this.headY = this.points[(this.segmentCount << 1) + 1] + this.velocityY;
         this.velocityY += this.accelY;
         // While a shot of any other type has a single segment, its target y is capped at
         // getBodyY() - getBodyHeight() of the player; types 3 and 6 are exempt.
         if (super.type != 3 && super.type != 6) {
            if (this.segmentCount == 1 && this.headY > Game.player.getBodyY() - Game.player.getBodyHeight()) {
               this.headY = Game.player.getBodyY() - Game.player.getBodyHeight();
            }
         }
      }
   }

   /**
    * Maps a world point to a tile cell and checks it against each hidden item, whose x and y are
    * tile coordinates. If an item sits in that cell and the layer 0 tile at the point is 0, the
    * item drops at the cell centre (512 times the cell index plus 256) and is removed; only the
    * first match is handled. Example: (1300, 2600) is column 2, row 5, so the item drops at (1280,
    * 2816).
    */
   public static boolean revealHiddenItem(int x, int y) {
      int localI;
      int cellIndex = y / 512 * TileMap.COLS + x / 512;

      for (localI = 0; localI < Game.hiddenItems.size(); localI++) {
         Game.EffectEntry fruit = (Game.EffectEntry)Game.hiddenItems.elementAt(localI);
         int entryCell = fruit.y * TileMap.COLS + fruit.x;
         if (entryCell == cellIndex && Game.sceneData.getLayer(0).tileAt(x, y) == 0) {
            Game.dropItem(fruit.id, fruit.x * 512 + 256, fruit.y * 512 + 256);
            Game.hiddenItems.removeElementAt(localI);
            return true;
         }
      }

      return false;
   }

   /**
    * Returns the first live ball (not done, type 0) the segment touches, after activating it. Each
    * ball is first tested for the tip inside its circle, then against the shape chosen by type: a
    * box at the tip for type 3, a vertical strip for upward segments, a horizontal strip for the
    * second type 4 segment, and a line test for type 6. Every hit except the type 3 box costs one
    * energy; that box instead sets state 2.
    */
   private Bonus findBall(int headX, int headY, int w, int h, int startX, int startY, int segmentId) {
      boolean horizontalCollision = false;
      boolean verticalCollision = false;
      boolean chainMode = false;
      boolean areaMode = false;
      switch(super.type) {
         case 0:
            horizontalCollision = true;
            break;
         case 1:
            horizontalCollision = true;
            break;
         case 2:
            horizontalCollision = true;
            break;
         case 3:
            areaMode = true;
            break;
         case 4:
            if (segmentId == 1) {
               horizontalCollision = true;
            } else {
               verticalCollision = true;
            }
            break;
         case 5:
            horizontalCollision = true;
            break;
         case 6:
            chainMode = true;
      }

      for (int i = 0; i < Game.bubbles.size(); i++) {
         Bonus item = (Bonus)Game.bubbles.elementAt(i);
         if (!item.done && item.type == 0) {
            int dx = item.x - headX;
            int dy = item.y - headY;
            int distanceSquared = dx * dx + dy * dy;
            int radius = item.getRadius();
            // Comparing squares avoids a root: dx 300 and dy 400 give 250000, a hit for any radius
            // of 500 or more.
            if (distanceSquared <= radius * radius) {
               item.activate(super.now, this.superShot ? 3 : 1, 0);
               this.consumeEnergy(1);
               return item;
            }

            if (areaMode
               && MathUtil.rectsOverlap(
                  item.x - radius, item.y - radius, radius << 1, radius << 1, headX - (w >> 1), headY, w, h
               )) {
               item.activate(super.now, this.superShot ? 3 : 1, 0);
               super.state = 2;
               return item;
            }

            if (horizontalCollision) {
               // Orders the y values so the strip height is never negative. The swap changes the
               // parameters, so later balls in the loop see the ordered values.
               if (headY > startY) {
                  int tmp = headY;
                  headY = startY;
                  startY = tmp;
               }

               if (MathUtil.rectsOverlap(
                     item.x - radius, item.y - radius, radius << 1, radius << 1, headX - (w >> 1), headY, w, startY - headY
                  )
                  && item.type == 0) {
                  item.activate(super.now, this.superShot ? 3 : 1, 0);
                  this.consumeEnergy(1);
                  return item;
               }
            }

            if (verticalCollision) {
               if (headY > startY) {
                  int tmp = headY;
                  headY = startY;
                  startY = tmp;
               }

               // The strip runs from the start x toward the tip in the direction of travel,
               // centred vertically on the start y with height h.
               if (this.velocityX > 0) {
                  if (MathUtil.rectsOverlap(startX, startY - (h >> 1), headX - startX, h, item.x - radius, item.y - radius, radius << 1, radius << 1)) {
                     item.activate(super.now, this.superShot ? 3 : 1, 0);
                     this.consumeEnergy(1);
                     return item;
                  }
               } else if (MathUtil.rectsOverlap(headX, startY - (h >> 1), startX - headX, h, item.x - radius, item.y - radius, radius << 1, radius << 1)) {
                  item.activate(super.now, this.superShot ? 3 : 1, 0);
                  this.consumeEnergy(1);
                  return item;
               }
            }

            // 90 matches the size setSegmentLengths gives type 6 segments.
            if (chainMode
               && MathUtil.segmentHitsCircle(
                  headX, headY, startX, startY, 90, item.x, item.y, item.getRadius(), 6, true, true
               )) {
               item.activate(super.now, this.superShot ? 3 : 1, 0);
               this.consumeEnergy(1);
               return item;
            }
         }
      }

      return null;
   }

   /**
    * Handles breakable tiles at the tip. Vertical segments probe both side edges at the tip's y. A
    * hit snaps the last tip to the bottom edge of that tile row, notifies Script at the probed
    * point and costs one energy; for example, headY 2600 is row 5 and becomes 3072. Type 3 only
    * snaps and enters state 2. The horizontal type 4 segment probes above and below and snaps x.
    * Type 6 probes around the tip without snapping.
    */
   private boolean checkTileHit(int headX, int headY, int w, int h, int startY, int segmentId) {
      switch(super.type) {
         case 0:
         case 1:
         case 2:
         case 5: {
            TileMap map = Game.sceneData.getLayer(0);
            short left = map.tileAt(headX - (w >> 1), headY);
            short right = map.tileAt(headX + (w >> 1), headY);
            if (TileMap.isBreakable(left)) {
               this.points[(this.segmentCount << 1) + 1] = (headY / 512 + 1) * 512;
               this.headY = this.points[(segmentId << 1) + 1];
               Script.onTileHit(headX - (w >> 1), headY);
               this.consumeEnergy(1);
               return true;
            }

            if (TileMap.isBreakable(right)) {
               this.points[(this.segmentCount << 1) + 1] = (headY / 512 + 1) * 512;
               this.headY = this.points[(segmentId << 1) + 1];
               Script.onTileHit(headX + (w >> 1), headY);
               this.consumeEnergy(1);
               return true;
            }
            break;
         }
         case 3: {
            TileMap map = Game.sceneData.getLayer(0);
            short left = map.tileAt(headX - (w >> 1), headY);
            short right = map.tileAt(headX + (w >> 1), headY);
            if (!TileMap.isBreakable(left) && !TileMap.isBreakable(right)) {
               break;
            }

            super.state = 2;
            this.points[(this.segmentCount << 1) + 1] = (headY / 512 + 1) * 512;
            this.headY = this.points[(segmentId << 1) + 1];
            return true;
         }
         case 4: {
            if (segmentId == 1) {
               TileMap map = Game.sceneData.getLayer(0);
               short left = map.tileAt(headX - (w >> 1), headY);
               short right = map.tileAt(headX + (w >> 1), headY);
               if (TileMap.isBreakable(left)) {
                  this.points[(this.segmentCount << 1) + 1] = (headY / 512 + 1) * 512;
                  this.headY = this.points[(segmentId << 1) + 1];
                  Script.onTileHit(headX - (w >> 1), headY);
                  this.consumeEnergy(1);
                  return true;
               }

               if (TileMap.isBreakable(right)) {
                  this.points[(this.segmentCount << 1) + 1] = (headY / 512 + 1) * 512;
                  this.headY = this.points[(segmentId << 1) + 1];
                  Script.onTileHit(headX + (w >> 1), headY);
                  this.consumeEnergy(1);
                  return true;
               }
               break;
            }

            TileMap map = Game.sceneData.getLayer(0);
            short top = map.tileAt(headX, headY - (h >> 1));
            short bottom = map.tileAt(headX, headY + (h >> 1));
            if (TileMap.isBreakable(top)) {
               this.points[(this.segmentCount << 1) + 0] = headX / 512 * 512;
               this.headX = this.points[(segmentId << 1) + 0];
               Script.onTileHit(headX, headY - (h >> 1));
               this.consumeEnergy(1);
               return true;
            }

            if (TileMap.isBreakable(bottom)) {
               this.points[(this.segmentCount << 1) + 0] = (headX / 512 + 1) * 512;
               this.headX = this.points[(segmentId << 1) + 0];
               Script.onTileHit(headX, headY + (h >> 1));
               this.consumeEnergy(1);
               return true;
            }
            break;
         }
         case 6: {
            TileMap map = Game.sceneData.getLayer(0);
            short center = map.tileAt(headX, headY);
            int firstProbeX;
            int firstProbeY;
            int secondProbeX;
            int secondProbeY;
            if (this.velocityX > 0) {
               firstProbeX = headX;
               // When moving right, one probe sits 448 below the tip and one 448 behind it in x.
               // The lower probe falls back to the tip's own y when it would pass the segment's
               // start y.
               firstProbeY = headY + 448 > startY ? headY : headY + 448;
               secondProbeX = headX - 448;
               secondProbeY = headY;
            } else {
               firstProbeX = headX + 448;
               firstProbeY = headY;
               secondProbeX = headX;
               secondProbeY = headY + 448 > startY ? headY : headY + 448;
            }

            short firstProbeTile = map.tileAt(firstProbeX, firstProbeY);
            short secondProbeTile = map.tileAt(secondProbeX, secondProbeY);
            if (TileMap.isBreakable(center)) {
               Script.onTileHit(headX, headY);
               this.consumeEnergy(1);
               return true;
            }

            if (TileMap.isBreakable(firstProbeTile)) {
               Script.onTileHit(firstProbeX, firstProbeY);
               this.consumeEnergy(1);
               return true;
            }

            if (TileMap.isBreakable(secondProbeTile)) {
               Script.onTileHit(secondProbeX, secondProbeY);
               this.consumeEnergy(1);
               return true;
            }
            break;
         }
      }

      return false;
   }

   /**
    * Handles solid tiles, only while flying (state 0), after clearing stuck. Vertical types probe
    * both side edges and snap y as checkTileHit does; then types 0 and 2 finish, type 1 sticks and
    * starts its timer, and type 3 enters state 2. The horizontal type 4 segment probes the tip and
    * h above it and snaps x. Type 5 finishes once its stored tip is above y 512 and otherwise only
    * flags stuck. Type 6 backs the tip out and schedules a bounce.
    */
   private boolean checkCollision(int headX, int headY, int w, int h, int segmentId) {
      if (super.state == 0) {
         this.stuck = false;
         switch(super.type) {
            case 0:
            case 2: {
               TileMap map = Game.sceneData.getLayer(0);
               short left = map.tileAt(headX - (w >> 1), headY);
               short right = map.tileAt(headX + (w >> 1), headY);
               if (TileMap.isSolid(left) || TileMap.isSolid(right)) {
                  this.points[(this.segmentCount << 1) + 1] = (headY / 512 + 1) * 512;
                  this.headY = this.points[(segmentId << 1) + 1];
                  this.finished = true;
                  return true;
               }
               break;
            }
            case 1: {
               if (super.state == 1) {
                  break;
               }

               TileMap map = Game.sceneData.getLayer(0);
               short left = map.tileAt(headX - (w >> 1), headY);
               short right = map.tileAt(headX + (w >> 1), headY);
               if (TileMap.isSolid(left) || TileMap.isSolid(right)) {
                  this.points[(this.segmentCount << 1) + 1] = (headY / 512 + 1) * 512;
                  this.headY = this.points[(segmentId << 1) + 1];
                  // Subtracting 1500 here offsets the 1500 that tickTimer adds, so the whole stick
                  // lasts stickDurations[0].
                  super.nextTime = super.now + GameConfig.stickDurations[0] - 1500L;
                  super.state = 1;
                  return true;
               }
               break;
            }
            case 3: {
               TileMap map = Game.sceneData.getLayer(0);
               short left = map.tileAt(headX - (w >> 1), headY);
               short right = map.tileAt(headX + (w >> 1), headY);
               if (TileMap.isSolid(left) || TileMap.isSolid(right)) {
                  super.state = 2;
                  this.points[(this.segmentCount << 1) + 1] = (headY / 512 + 1) * 512;
                  this.headY = this.points[(segmentId << 1) + 1];
                  return true;
               }
               break;
            }
            case 4: {
               if (segmentId == 1) {
                  TileMap map = Game.sceneData.getLayer(0);
                  short left = map.tileAt(headX - (w >> 1), headY);
                  short right = map.tileAt(headX + (w >> 1), headY);
                  if (TileMap.isSolid(left) || TileMap.isSolid(right)) {
                     this.points[(this.segmentCount << 1) + 1] = (headY / 512 + 1) * 512;
                     this.headY = this.points[(segmentId << 1) + 1];
                     this.finished = true;
                     return true;
                  }
                  break;
               }

               TileMap map = Game.sceneData.getLayer(0);
               short center = map.tileAt(headX, headY);
               short above = map.tileAt(headX, headY - h);
               if (TileMap.isSolid(center) || TileMap.isSolid(above)) {
                  // Moving right snaps to the left edge of the tile the tip is in, so 3000 becomes
                  // 2560; moving left snaps to the next edge, 3072.
                  if (this.velocityX > 0) {
                     this.points[(this.segmentCount << 1) + 0] = headX / 512 * 512;
                  } else {
                     this.points[(this.segmentCount << 1) + 0] = (headX / 512 + 1) * 512;
                  }

                  this.headX = this.points[(segmentId << 1) + 0];
                  this.finished = true;
                  return true;
               }
               break;
            }
            case 5: {
               // This reads the stored tip, not the sub-step position being probed.
               if (this.points[(this.segmentCount << 1) + 1] < 512) {
                  this.finished = true;
                  return true;
               }

               TileMap map = Game.sceneData.getLayer(0);
               short center = map.tileAt(headX, headY);
               short left = map.tileAt(headX - (w >> 1), headY);
               short right = map.tileAt(headX + (w >> 1), headY);
               if (TileMap.isSolid(center) || TileMap.isSolid(left) || TileMap.isSolid(right)) {
                  this.stuck = true;
                  return true;
               }
               break;
            }
            case 6:
               if (segmentId == this.segmentCount) {
                  TileMap map = Game.sceneData.getLayer(0);
                  short center = map.tileAt(headX, headY);
                  if (TileMap.isSolid(center)) {
                     this.updateTurnFlags(headX, headY);
                     // step back out of the wall before bouncing
                     this.points[(this.segmentCount << 1) + 0] = headX + (this.velocityX > 0 ? -64 : 64);
                     this.headX = this.points[(segmentId << 1) + 0];
                     this.points[(this.segmentCount << 1) + 1] = headY + (this.velocityY > 0 ? -64 : 64);
                     this.headY = this.points[(segmentId << 1) + 1];
                     this.pendingBounce = true;
                     return true;
                  }
               }
         }
      }

      return false;
   }

   /**
    * Chooses which velocity axes the next bounce reverses. For each direction it first looks at
    * the point 64 ahead in x and 64 back in y; if that point is free, only y flips. Otherwise, if
    * the point 64 back in x and 64 ahead in y is also solid, the contact is a corner and both axes
    * flip; if not, only x flips.
    */
   private void updateTurnFlags(int x, int y) {
      TileMap map = Game.sceneData.getLayer(0);
      if (this.velocityX > 0) {
         if (this.velocityY > 0) {
            if (!TileMap.isSolid(map.tileAt(x + 64, y - 64))) {
               this.flipY = true;
               return;
            }

            if (TileMap.isSolid(map.tileAt(x - 64, y + 64))) {
               this.flipY = true;
            }
         } else {
            if (!TileMap.isSolid(map.tileAt(x + 64, y + 64))) {
               this.flipY = true;
               return;
            }

            if (TileMap.isSolid(map.tileAt(x - 64, y - 64))) {
               this.flipY = true;
            }
         }
      } else if (this.velocityY > 0) {
         if (!TileMap.isSolid(map.tileAt(x - 64, y - 64))) {
            this.flipY = true;
            return;
         }

         if (TileMap.isSolid(map.tileAt(x + 64, y + 64))) {
            this.flipY = true;
         }
      } else {
         if (!TileMap.isSolid(map.tileAt(x - 64, y + 64))) {
            this.flipY = true;
            return;
         }

         if (TileMap.isSolid(map.tileAt(x + 64, y - 64))) {
            this.flipY = true;
         }
      }

      this.flipX = true;
   }

   /**
    * Energy may go negative; any value at or below zero finishes the shot, and update disables it
    * next time.
    */
   public final void consumeEnergy(int consume) {
      this.energy -= consume;
      if (this.energy <= 0) {
         this.finished = true;
      }
   }

   public static void setActive(boolean enabled) {
      active = enabled;
   }

   public static boolean getActive() {
      return active;
   }

   /**
    * Returns the last committed tip, which differs from the headX field when a step was stopped
    * before the commit.
    */
   public final int getHeadX() {
      return this.points[(this.segmentCount << 1) + 0];
   }

   public final int getHeadY() {
      return this.points[(this.segmentCount << 1) + 1];
   }

   /**
    * Enemy counterpart of findBall. Each enemy is a box cw wide, centred on getX, spanning ch
    * upward from getY. A tip strictly inside a box returns that enemy without costing energy.
    * Otherwise the type's segment shape is tested as in findBall, each hit costing one energy, and
    * the type 3 box also sets state 2. Returns the first live enemy touched, or null.
    */
   private Enemy findTarget(int headX, int headY, int startX, int startY, int segmentId) {
      // The size comes from the segment being tested.
      int w = this.segmentSizes[(segmentId - 1 << 1) + 0];
      int h = this.segmentSizes[(segmentId - 1 << 1) + 1];
      boolean horizontalCollision = false;
      boolean verticalCollision = false;
      boolean chainMode = false;
      boolean areaMode = false;
      switch(super.type) {
         case 0:
            horizontalCollision = true;
            break;
         case 1:
            horizontalCollision = true;
            break;
         case 2:
            horizontalCollision = true;
            break;
         case 3:
            areaMode = true;
            break;
         case 4:
            if (segmentId == 1) {
               horizontalCollision = true;
            } else {
               verticalCollision = true;
            }
            break;
         case 5:
            horizontalCollision = true;
            break;
         case 6:
            chainMode = true;
      }

      for (int i = 0; i < Game.enemies.size(); i++) {
         Enemy enemy = (Enemy)Game.enemies.elementAt(i);
         if (!enemy.isDead()) {
            int cx = enemy.getX();
            int cy = enemy.getY();
            int cw = enemy.spriteWidth;
            int ch = enemy.spriteHeight;
            if (headX > cx - (cw >> 1) && headX < cx + (cw >> 1) && headY > cy - ch && headY < cy) {
               return enemy;
            }

            if (areaMode && MathUtil.rectsOverlap(cx - (cw >> 1), cy - ch, cw, ch, headX - (w >> 1), headY, w, h)) {
               super.state = 2;
               this.consumeEnergy(1);
               return enemy;
            }

            if (horizontalCollision) {
               if (headY > startY) {
                  int tmp = headY;
                  headY = startY;
                  startY = tmp;
               }

               if (MathUtil.rectsOverlap(cx - (cw >> 1), cy - ch, cw, ch, headX - (w >> 1), headY, w, startY - headY)) {
                  this.consumeEnergy(1);
                  return enemy;
               }
            }

            if (verticalCollision) {
               // Orders the x values so the strip width is never negative; findBall instead
               // branches on velocityX for this.
               if (headX < startX) {
                  int tmp = headX;
                  headX = startX;
                  startX = tmp;
               }

               if (MathUtil.rectsOverlap(cx - (cw >> 1), cy - ch, cw, ch, startX, headY - (h >> 1), headX - startX, h)) {
                  this.consumeEnergy(1);
                  return enemy;
               }
            }

            if (chainMode) {
               // Chain tests use a circle at the box centre with a radius of half the larger side;
               // a 40 by 60 enemy gives radius 30.
               int radius = cw > ch ? cw : ch;
               if (MathUtil.segmentHitsCircle(headX, headY, startX, startY, 90, cx, cy - (ch >> 1), radius >> 1, 6, true, true)) {
                  this.consumeEnergy(1);
                  return enemy;
               }
            }
         }
      }

      return null;
   }
}
