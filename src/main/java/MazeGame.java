/*
 * Runs a two-player race on a 6×6 grid in which each side has a walker that moves by itself toward
 * two targets, taken in order, and each side places arrow tiles that redirect whichever walker
 * steps on them. loadLevel must run first, because it allocates all the shared static boards,
 * state arrays and difficulty values. Each tick, update advances both walkers, reads keys to move
 * player 0's cursor and place tiles, and steers player 1's cursor to a cell planned by
 * computeBestMove. computeBestMove simulates walks on copied boards through runSearch and
 * moveWalker. draw renders the same static state, so only one game can exist at a time.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MazeGame {
   /**
    * Per-level percentages indexed by RankingGame.levelIndex: this one scales player 1's speed and
    * percentScaleB scales player 0's, so level 0 gives player 1 40*50/100 = 20 and player 0
    * 40*70/100 = 28 per tick.
    */
   private static final int[] percentScaleA = new int[]{50, 80, 105};
   private static final int[] percentScaleB = new int[]{70, 70, 76};
   /**
    * Only column 1 of this table and of baseUnitCount is read; at 1024 accumulated units per step,
    * a speed of 28 steps after 37 ticks (28*37 = 1036).
    */
   private static final int[] baseMoveSpeed = new int[]{30, 40, 60};
   private static final int[] baseUnitCount = new int[]{20, 30, 30};
   /**
    * Rows follow RankingGame.levelIndex and only column 1 is read: the limit is how many ticks the
    * computer waits before steering its cursor, and the divisor is how many ticks pass between its
    * cursor moves.
    */
   private static final int[][] levelTickLimits = new int[][]{{60, 40, 20}, {40, 35, 15}, {30, 20, 10}};
   private static final int[][] levelTickDivisors = new int[][]{{8, 6, 4}, {5, 4, 3}, {5, 3, 2}};
   private static int tickLimit;
   private static int tickCount;
   private static int tickDivisor = 3;
   private static int stepCounter = 0;
   private static int moveCount;
   private static boolean initialized = false;
   private static SpriteSheet[] sprites;
   private static int cellSize;
   /**
    * Row-major at y*6+x: -1 is empty, 0..3 is an arrow tile holding a direction index, and 4 is
    * blocked (targets, and visited cells in simulations); only empty cells accept a new tile.
    */
   private static int[] board;
   /**
    * Working copies, so simulations never write to the live board: scratchBoard holds the trial
    * route in computeBestMove and boardCopy is used by each runSearch.
    */
   private static int[] scratchBoard;
   private static int[] boardCopy;
   /**
    * Remaining life of each tile, in the same layout as board; set to 300 on placement and counted
    * down in update.
    */
   private static int[] tileTimers;
   private static int[] targetX;
   private static int[] targetY;
   private static int[][] playerStates;
   private static int[] stateCopy;
   private static int[] trialState;
   private static int bestX;
   private static int bestY;
   private static int quitTimer;
   /**
    * Phase 0 is play; phase 1 is the end screen, which lasts up to quitTimer ticks before it
    * reports winner.
    */
   private static int winner;
   private static int phase;
   private static int originX;
   private static int originY;
   private static int cellSizeExtra;
   /**
    * Progress of each walker toward its next step, where 1024 is a full cell; draw also uses it to
    * slide the sprite between cells.
    */
   private static int[] moveAccum = new int[2];
   private static int[] moveSpeed = new int[2];
   /**
    * Direction index 0 is up, 1 down, 2 left and 3 right, with y growing downward.
    */
   private static final int[] dxTable = new int[]{0, 0, -1, 1};
   private static final int[] dyTable = new int[]{-1, 1, 0, 0};
   /**
    * For each player, [0] is the direction of the tile placed next and [1] the one after it.
    */
   private static int[][] nextDirs = new int[2][2];
   /**
    * Placement cursors: index 0 follows the keys and index 1 is steered by the computer.
    */
   private static int[] cursorX = new int[2];
   private static int[] cursorY = new int[2];

   private static int getCell(int[] cells, int x, int y) {
      // Off-board coordinates return -2, which matches neither a tile nor an empty cell, so
      // callers can probe past the edges or an unset bestX of -1 without their own bounds checks.
      return x >= 0 && y >= 0 && x < 6 && y < 6 ? cells[y * 6 + x] : -2;
   }

   private static void setCell(int[] cells, int x, int y, int v) {
      cells[y * 6 + x] = v;
   }

   // walker layout: [0] x, [1] y, [2] direction, [3] targets reached,
   // [4] closest distance to the next target, [5] step at which a target was last reached
   private static int runSearch(int[] walker, int[] cells, int steps, int stepOffset, boolean markPath) {
      // Steps a copy of a walker with no opponent, so the result shows how far it gets alone: 2 at
      // once when both targets are reached, otherwise the count reached after all steps.
      for(int step = 0; step < steps; ++step) {
         int start = walker[3];
         moveWalker(walker, cells, null);
         if (walker[3] > start) {
            // Records the step at which the latest target was reached (offset by the steps the
            // caller already walked) and restarts closest-distance tracking for the next target.
            walker[5] = step + stepOffset;
            walker[4] = 1000;
         }

         if (walker[3] >= 2) {
            return 2;
         }

         int cx = walker[0];
         int cy = walker[1];
         int idx = walker[3];
         int tx = targetX[idx];
         int ty = targetY[idx];
         // Manhattan distance: a walker at (0,5) with its target at (2,3) gives 2+2 = 4.
         int dist = Math.abs(cx - tx) + Math.abs(cy - ty);
         if (dist < walker[4]) {
            walker[4] = dist;
         }

         // With markPath, each empty cell the walker crosses becomes 4, so the caller can later
         // tell which cells lie on its predicted route.
         if (markPath && getCell(cells, walker[0], walker[1]) == -1) {
            setCell(cells, walker[0], walker[1], 4);
         }
      }

      return walker[3];
   }

   /**
    * Plans the computer's next placement. For each walker it takes a baseline walk, then walks the
    * route again; at each empty cell from the second step on, it pretends the computer's next tile
    * sits there and simulates the rest. For walker 1 more targets win, and for walker 0 fewer.
    * Ties favour an earlier step and a smaller distance for walker 1, and the reverse for walker
    * 0.
    */
   private static void computeBestMove() {
      bestX = -1;
      int bestGain = 0;
      int bestDist = 0;
      int bestSteps = 0;

      for(int p = 0; p < 2; ++p) {
         playerStates[p][4] = 1000;
         copyState(playerStates[p], stateCopy);
         copyState(board, boardCopy);
         int score0 = runSearch(stateCopy, boardCopy, moveCount, 0, false);
         // bestDist and bestSteps restart from this walker's baseline, but bestGain carries over,
         // so a placement for walker 1 must beat any gain already found against walker 0.
         bestDist = stateCopy[4];
         bestSteps = stateCopy[5];
         copyState(playerStates[p], trialState);
         copyState(board, scratchBoard);
         // The start cell and each walked cell are set to 4, so a cell on the route is tried as a
         // placement at most once.
         setCell(scratchBoard, trialState[0], trialState[1], 4);

         for(int i = 0; i < moveCount && trialState[3] < 2; ++i) {
            moveWalker(trialState, scratchBoard, null);
            if (i >= 1) {
               if (getCell(scratchBoard, trialState[0], trialState[1]) == -1) {
                  copyState(trialState, stateCopy);
                  copyState(scratchBoard, boardCopy);
                  // Stepping onto a tile only sets the walker's direction, so assigning it and
                  // applying turnAtWall reproduces arriving on the tile without writing it to the
                  // board.
                  stateCopy[2] = nextDirs[1][0];
                  turnAtWall(stateCopy);
                  // Only the moves left in the horizon are simulated, and the offset keeps the
                  // recorded step comparable with the baseline.
                  int score2 = runSearch(stateCopy, boardCopy, moveCount - i, i, false);
                  int longest = stateCopy[5];
                  int gain = p == 1 ? score2 - score0 : score0 - score2;
                  boolean better = false;
                  if (p == 1) {
                     if (gain > bestGain) {
                        better = true;
                     } else if (gain == bestGain && gain > 0 && longest < bestSteps) {
                        better = true;
                     } else if (gain == bestGain && (bestGain == 0 && stateCopy[4] < bestDist || bestGain > 0 && longest <= bestSteps && stateCopy[4] < bestDist)) {
                        better = true;
                     }
                  } else if (gain > bestGain) {
                     better = true;
                  } else if (gain == bestGain && gain > 0 && longest > bestSteps) {
                     better = true;
                  } else if (gain == bestGain && (bestGain == 0 && stateCopy[4] > bestDist || bestGain > 0 && longest >= bestSteps && stateCopy[4] > bestDist)) {
                     better = true;
                  }

                  if (better) {
                     bestX = trialState[0];
                     bestY = trialState[1];
                     bestGain = gain;
                     bestSteps = longest;
                     bestDist = stateCopy[4];
                  }
               }

               setCell(scratchBoard, trialState[0], trialState[1], 4);
            }
         }
      }

      // If no empty cell won (including bestX still -1, which reads -2), the computer walker's
      // route is marked and random cells are drawn until one is empty off that route; after 100
      // draws the last draw is kept.
      if (getCell(board, bestX, bestY) != -1) {
         copyState(playerStates[1], stateCopy);
         copyState(board, boardCopy);
         runSearch(stateCopy, boardCopy, moveCount, 0, true);
         int attempts = 100;

         do {
            bestX = GraphicsUtil.randomRange(0, 5);
            bestY = GraphicsUtil.randomRange(0, 5);
         } while(--attempts > 0 && getCell(boardCopy, bestX, bestY) != -1);
      }

      // Marks the plan as current, so update does not plan again until a tile has been placed.
      initialized = true;
   }

   private static void copyState(int[] src, int[] dst) {
      for(int i = 0; i < src.length && i < dst.length; ++i) {
         dst[i] = src[i];
      }

   }

   /**
    * Moves a walker one cell. Landing on a tile takes its direction and clears the tile from the
    * given cells. If an opponent is given and the next cell equals the opponent's cell or the
    * opponent's next cell, the walker reverses. It then bounces off the edge and counts a target
    * when it stands on the next one in order.
    */
   private static void moveWalker(int[] walker, int[] cells, int[] other) {
      walker[0] += dxTable[walker[2]];
      walker[1] += dyTable[walker[2]];
      int cell;
      if ((cell = getCell(cells, walker[0], walker[1])) >= 0 && cell <= 3) {
         walker[2] = cell;
         setCell(cells, walker[0], walker[1], -1);
      }

      // reverse direction when about to run into the other walker
      if (other != null && (walker[0] + dxTable[walker[2]] == other[0] && walker[1] + dyTable[walker[2]] == other[1] || walker[0] + dxTable[walker[2]] == other[0] + dxTable[other[2]] && walker[1] + dyTable[walker[2]] == other[1] + dyTable[other[2]])) {
         if (walker[2] == 0) {
            walker[2] = 1;
         } else if (walker[2] == 1) {
            walker[2] = 0;
         } else if (walker[2] == 2) {
            walker[2] = 3;
         } else if (walker[2] == 3) {
            walker[2] = 2;
         }
      }

      // Applied after every other direction change, so a walker on an edge never points off the
      // board for its next step.
      turnAtWall(walker);
      int idx = walker[3];
      // walker[3] indexes the next target; each caller stops moving a walker once it reaches 2.
      if (walker[0] == targetX[idx] && walker[1] == targetY[idx]) {
         walker[3]++;
      }

   }

   /**
    * Reverses a direction that would leave the board, e.g. left (2) at x = 0 becomes right (3).
    */
   private static void turnAtWall(int[] walker) {
      if (walker[2] == 0 && walker[1] == 0) {
         walker[2] = 1;
      } else if (walker[2] == 1 && walker[1] == 5) {
         walker[2] = 0;
      } else if (walker[2] == 2 && walker[0] == 0) {
         walker[2] = 3;
      } else if (walker[2] == 3 && walker[0] == 5) {
         walker[2] = 2;
      }

   }

   static void update() {
      // End screen: any key, or the end of the 20-tick countdown, hands the winner to RankingGame.
      if (phase == 1) {
         --quitTimer;
         if (Screen.pollKeys() != 0 || quitTimer <= 0) {
            RankingGame.selectPlayer(winner);
         }

      } else {
         int i;
         for(i = 0; i < 2; ++i) {
            // Speed is added every tick; when the sum reaches 1024 the walker steps and the
            // accumulator restarts at 0, dropping any excess.
            moveAccum[i] += moveSpeed[i];
            if (moveAccum[i] >> 10 > 0) {
               moveAccum[i] = 0;
               int prevStep = playerStates[i][3];
               moveWalker(playerStates[i], board, playerStates[1 - i]);
               int newStep;
               // Sends an event only for the first target; reaching the second ends the game
               // below.
               if ((newStep = playerStates[i][3]) > prevStep && newStep < 2) {
                  if (i == 0) {
                     RankingGame.sendEvent(65654);
                  }

                  if (i == 1) {
                     RankingGame.sendEvent(65655);
                  }
               }

               // Returning here skips the other walker and the rest of this tick.
               if (playerStates[i][3] >= 2) {
                  winner = i;
                  phase = 1;
                  quitTimer = 20;
                  return;
               }
            }

            copyState(playerStates[i], stateCopy);
            copyState(board, boardCopy);
            runSearch(stateCopy, boardCopy, moveCount, 0, false);
         }

         i = Screen.pollKeys();
         if (i != 0) {
            // Only the first matching mask acts each tick: the four groups move player 0's cursor
            // one cell up, down, left or right within 0..5, and the last one places a tile.
            if ((i & 14680066) != 0) {
               cursorY[0] = Math.max(0, cursorY[0] - 1);
            } else if ((i & 939524160) != 0) {
               cursorY[0] = Math.min(5, cursorY[0] + 1);
            } else if ((i & 153092100) != 0) {
               cursorX[0] = Math.max(0, cursorX[0] - 1);
            } else if ((i & 612368416) != 0) {
               cursorX[0] = Math.min(5, cursorX[0] + 1);
            } else if ((i & 33554688) != 0) {
               tryStep(0);
            }
         }

         ++tickCount;
         // After each placement the computer waits tickLimit ticks and plans once, then moves one
         // cell every tickDivisor ticks toward (bestX, bestY) along the axis with the larger gap
         // (y on ties).
         if (tickCount > tickLimit) {
            if (!initialized) {
               computeBestMove();
            }

            if (stepCounter++ % tickDivisor == 0) {
               int dx = Math.abs(cursorX[1] - bestX);
               int dy = Math.abs(cursorY[1] - bestY);
               if (dx == 0 && dy == 0) {
                  tryStep(1);
                  // Clearing both values forces a new plan after the next wait, even when tryStep
                  // refused the cell.
                  initialized = false;
                  tickCount = 0;
               } else if (dx > dy) {
                  if (cursorX[1] > bestX) {
                     --cursorX[1];
                  } else {
                     ++cursorX[1];
                  }
               } else if (cursorY[1] > bestY) {
                  --cursorY[1];
               } else {
                  ++cursorY[1];
               }
            }
         }

         for(i = 0; i < board.length; ++i) {
            // Post-decrement: a tile placed with 300 is removed on the 302nd tick, once its timer
            // has dropped below zero.
            if ((board[i] == 0 || board[i] == 1 || board[i] == 2 || board[i] == 3) && tileTimers[i]-- < 0) {
               board[i] = -1;
            }
         }

      }
   }

   /**
    * Places player i's current tile under its cursor only if the cell is empty and starts its
    * 300-tick timer. It then moves the cursor one cell in the tile's direction, clamped to the
    * board, and advances the direction queue. Targets, tiles and off-board cells return false.
    */
   private static boolean tryStep(int i) {
      if (getCell(board, cursorX[i], cursorY[i]) == -1) {
         copyState(playerStates[i], stateCopy);
         copyState(board, boardCopy);
         runSearch(stateCopy, boardCopy, moveCount, 0, false);
         copyState(playerStates[1 - i], stateCopy);
         copyState(board, boardCopy);
         runSearch(stateCopy, boardCopy, moveCount, 0, false);
         setCell(board, cursorX[i], cursorY[i], nextDirs[i][0]);
         setCell(tileTimers, cursorX[i], cursorY[i], 300);
         cursorX[i] = GraphicsUtil.clamp(cursorX[i] + dxTable[nextDirs[i][0]], 0, 5);
         cursorY[i] = GraphicsUtil.clamp(cursorY[i] + dyTable[nextDirs[i][0]], 0, 5);
         pickNewDirection(i);
         copyState(playerStates[i], stateCopy);
         copyState(board, boardCopy);
         runSearch(stateCopy, boardCopy, moveCount, 0, false);
         copyState(playerStates[1 - i], stateCopy);
         copyState(board, boardCopy);
         runSearch(stateCopy, boardCopy, moveCount, 0, false);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Shifts the queue so the upcoming direction becomes current, then draws a new upcoming one
    * that differs from it, so two placed tiles in a row never share a direction.
    */
   private static void pickNewDirection(int i) {
      nextDirs[i][0] = nextDirs[i][1];

      do {
         nextDirs[i][1] = GraphicsUtil.randomRange(0, 3);
      } while(nextDirs[i][1] == nextDirs[i][0]);

   }

   static void draw(Graphics g) {
      int j;
      int i;
      // Background of 3×3 pieces from sheet 6, each two cells wide, which is why cellSize is half
      // its frame width.
      for(i = 0; i < 3; ++i) {
         for(j = 0; j < 3; ++j) {
            int sx = originX + (i << 1) * cellSize;
            int sy = originY + (j << 1) * cellSize;
            sprites[6].paintFrame(g, sx, sy, 1, (byte)0);
         }
      }

      for(i = 0; i < 6; ++i) {
         for(j = 0; j < 6; ++j) {
            int cell = getCell(board, i, j);
            int timer = getCell(tileTimers, i, j);
            // tiles blink before they expire
            if (cell >= 0 && cell <= 3 && (timer >= 40 || timer % 3 != 0)) {
               sprites[0].paintFrame(g, originX + i * cellSize, originY + j * cellSize, cell + 1, (byte)0);
            }
         }
      }

      for(i = 0; i < 2; ++i) {
         sprites[7].paintFrame(g, originX + targetX[i] * cellSize, originY + targetY[i] * cellSize, 1, (byte)0);
      }

      // Player 0's cursor uses frame 1 and previews its next tile underneath, or uses frame 3 with
      // no preview when the cell cannot take a tile; player 1 always uses frame 2.
      for(i = 0; i < 2; ++i) {
         j = i + 1;
         if (i == 0) {
            if (getCell(board, cursorX[0], cursorY[0]) != -1) {
               j += 2;
            } else {
               sprites[0].paintFrame(g, originX + cursorX[0] * cellSize, originY + cursorY[0] * cellSize, nextDirs[0][0] + 1, (byte)0);
            }
         }

         sprites[3].paintFrame(g, originX + cursorX[i] * cellSize, originY + cursorY[i] * cellSize, j, (byte)0);
      }

      int frame;
      int sy;
      for(i = 0; i < 2; ++i) {
         // Slides the sprite by moveAccum/1024 of a cell: with cellSize 16 and moveAccum 512 it is
         // drawn 8 pixels ahead.
         int lx = dxTable[playerStates[i][2]] * cellSize * moveAccum[i] >> 10;
         sy = dyTable[playerStates[i][2]] * cellSize * moveAccum[i] >> 10;
         frame = playerStates[i][2] + 1;
         sprites[i + 1].paintFrame(g, originX + playerStates[i][0] * cellSize + lx, originY + playerStates[i][1] * cellSize + sy, frame, (byte)0);
      }

      // Each player's marker sits on its next target: player 0's at the right edge, inset by a
      // fifth of a cell, and player 1's shifted left by sheet 4's frame width.
      int n = cellSize / 5;

      for(i = 0; i < 2; ++i) {
         if (playerStates[0][3] == i) {
            sprites[4].paintFrame(g, originX + targetX[i] * cellSize + cellSize - n, originY + targetY[i] * cellSize, 1, (byte)0);
         }

         if (playerStates[1][3] == i) {
            sprites[4].paintFrame(g, originX + targetX[i] * cellSize - cellSizeExtra + n, originY + targetY[i] * cellSize, 2, (byte)0);
         }
      }

      RankingGame.drawScoreBar(g, playerStates[0][3], playerStates[1][3]);
      i = RankingGame.panelX + RankingGame.panelWidth / 2;
      j = RankingGame.panelY + RankingGame.panelHeight / 2;
      // The panel centre shows the direction player 0 will place next.
      frame = nextDirs[0][0] + 1;
      sprites[5].paintCentered(g, i, j, frame);
   }

   /**
    * Starts a round. Sprites load and sizes are derived only on the first call; every board and
    * state array is reallocated on each call.
    */
   static void loadLevel(int packId, int option, int variant) {
      int i;
      int off;
      if (sprites == null) {
         sprites = new SpriteSheet[8];

         try {
            Storage.loadPackage("/navigation", null, false, packId).fillFromEntries(1, 0, sprites);
         } catch (IOException e1) {
            throw new RuntimeException(new StringBuffer().append("Pak IOException. ").append(e1.toString()).toString());
         }

         cellSize = sprites[6].frameBounds[2] / 2;
         cellSizeExtra = sprites[4].frameBounds[2];
      }

      tickLimit = levelTickLimits[RankingGame.levelIndex][1];
      tickDivisor = levelTickDivisors[RankingGame.levelIndex][1];
      moveCount = baseUnitCount[1];
      moveSpeed[0] = baseMoveSpeed[1] * percentScaleB[RankingGame.levelIndex] / 100;
      moveSpeed[1] = baseMoveSpeed[1] * percentScaleA[RankingGame.levelIndex] / 100;

      // The 6-cell board is centred horizontally in RankingGame's board area and vertically
      // between boardX and panelY.
      i = cellSize * 6;
      originX = RankingGame.boardLeft + (RankingGame.boardWidth - i) / 2;
      off = (RankingGame.panelY - RankingGame.boardX - i) / 2;
      originY = RankingGame.boardX + off;
      board = new int[36];
      scratchBoard = new int[36];
      boardCopy = new int[36];
      tileTimers = new int[36];
      targetX = new int[2];
      targetY = new int[2];
      playerStates = new int[2][6];
      stateCopy = new int[6];
      trialState = new int[6];

      for(i = 0; i < board.length; ++i) {
         board[i] = -1;
      }

      for(i = 0; i < 2; ++i) {
         int[] state = playerStates[i];

         for(int j = 0; j < state.length; ++j) {
            state[j] = 0;
         }

         state[4] = 1000;
         // Walkers start on the bottom row at columns 0 and 5, facing up, with the cursors on
         // them.
         playerStates[i][0] = i * 5;
         playerStates[i][1] = 5;
         playerStates[i][2] = 0;
         cursorX[i] = playerStates[i][0];
         cursorY[i] = playerStates[i][1];
         moveAccum[i] = 0;
         // The new current direction is whatever upcoming value nextDirs already held, which is 0
         // on the very first level.
         pickNewDirection(i);
      }

      // targets must not share a row or column
      for(i = 0; i < 2; ++i) {
         boolean clash;

         do {
            clash = false;
            // Targets lie in rows and columns 1..4, away from the edges, and are written as 4 so
            // no tile can be placed on them.
            targetX[i] = GraphicsUtil.randomRange(1, 4);
            targetY[i] = GraphicsUtil.randomRange(1, 4);

            for(int j = 0; j < i; ++j) {
               if (targetX[i] == targetX[j] || targetY[i] == targetY[j]) {
                  clash = true;
               }
            }
         } while(clash);

         setCell(board, targetX[i], targetY[i], 4);
      }

      // Plans the computer's first move straight away.
      computeBestMove();
      phase = 0;
   }
}
