/*
 * Runs a two-sided memory-matching round on a 4x4 board, with a keyboard-driven player as side 0
 * and a computer-driven cursor as side 1. init loads sprites once and calls setLevel, which sizes
 * the board and deals it through resetBoard, so init must run before update or paint. update steps
 * a state machine once per tick: reveal the tiles, show them for a timed memorize phase, hide them
 * one by one, then play. In play both sides race to press a hidden cell holding the announced
 * target value, and a lock freezes a side that presses a wrong cell.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class MatchGame {

  /**
   * Current phase, one of the STATE_ constants; update and paint both branch on it.
   */
  private static int state = 0;
  private static final int STATE_REVEAL = 0;
  private static final int STATE_MEMORIZE = 1;
  private static final int STATE_HIDE = 2;
  private static final int STATE_PLAY = 3;

  /**
   * Hidden layout by cell index row * 4 + col: values 1..5 are tiles, -1 is empty or already
   * matched.
   */
  private static int[] board;
  /**
   * What paint shows outside memorize: -3 draws nothing, -1 draws the covered-cell frame, and
   * values from 1 show a tile.
   */
  private static int[] revealedBoard;
  /**
   * Correct presses since the last level change; the third one ends the level.
   */
  private static int matchStreak;
  /**
   * Tick counter for the cell-by-cell reveal and hide animations; reveal runs to 32, hide to 16.
   */
  private static int stepIndex;
  /**
   * Ticks spent with both sides locked; tickLock releases the lock after 11.
   */
  private static int idleTicks;
  private static int[] score = new int[2];
  /**
   * -1 means nobody is locked, 0 or 1 means that side is locked, and 2 means both are.
   */
  private static int lockOwner = -1;
  private static int[] cursorX = new int[2];
  private static int[] cursorY = new int[2];

  /**
   * Memorize time in ticks, indexed by [Game.saveSlot][timeIndex].
   */
  private static final int[][] palette = {
    { 160, 160, 160 }, { 60, 100, 160 }, { 40, 80, 140 }
  };

  private static int timeLimit;
  private static int timer;

  /**
   * Computer tuning indexed by difficulty: ticks to wait before moving, and ticks between cursor
   * steps.
   */
  private static final int[] waitTable = { 60, 50, 40 };
  private static final int[] moveTable = { 9, 7, 5 };
  /**
   * Odds 1 in n, indexed by [saveSlot][difficulty], that the computer accepts a random cell as its
   * target.
   */
  private static final int[][] hintChanceTable = {
    { 4, 6, 10 }, { 6, 9, 16 }, { 20, 30, 50 }
  };
  /**
   * Odds 1 in n that the computer accepts a wrong cell next to a matching one; 200 makes that
   * rare.
   */
  private static final int[][] wrongChanceTable = {
    { 20, 30, 200 }, { 27, 40, 200 }, { 50, 80, 200 }
  };

  private static int waitTicks;
  /**
   * Counts up each play tick while the computer is unlocked; it acts only once the count passes
   * waitTicks.
   */
  private static int waitCounter;
  private static int moveInterval = 3;
  /**
   * Never reset, so the step rhythm carries over from one target to the next.
   */
  private static int moveCounter = 0;

  private static int targetX;
  private static int targetY;
  private static boolean targetPlaced = false;

  private static int wrongChance;
  private static int hintChance;
  /**
   * Correct presses by side 0 this level; more than one picks the first end-of-level message.
   */
  private static int soloCount;

  private static SpriteSheet[] sprites;
  /**
   * Sprite width plus one pixel, so cells leave a gap between tiles.
   */
  private static int cellSize;
  private static int boardX;
  private static int boardY;
  private static int level;
  /**
   * Value both sides must find next, from 1 to 5.
   */
  private static int targetValue;

  /**
   * Reads the tuning tables, then centres the board horizontally in the panel and vertically
   * between topY and menuY. For example, with cellSize 20 and panelWidth 120, boardX is leftX +
   * 20. It allocates both boards and deals a new round.
   */
  private static void setLevel(int timeIndex, int difficulty) {
    timeLimit = palette[Game.saveSlot][timeIndex];
    waitTicks = waitTable[difficulty];
    moveInterval = moveTable[difficulty];
    wrongChance = wrongChanceTable[Game.saveSlot][difficulty];
    hintChance = hintChanceTable[Game.saveSlot][difficulty];

    int boardPx = cellSize * 4;
    boardX = Game.leftX + (Game.panelWidth - boardPx) / 2;
    int yOffset = (Game.menuY - Game.topY - boardPx) / 2;
    boardY = Game.topY + yOffset;

    board = new int[16];
    revealedBoard = new int[16];
    resetBoard();
  }

  static void resetBoard() {
    state = STATE_REVEAL;
    stepIndex = 0;

    for (int i = 0; i < board.length; i++) {
      board[i] = -1;
    }
    for (int i = 0; i < board.length; i++) {
      revealedBoard[i] = -1;
    }

    for (int i = 0; i < 2; i++) {
      score[i] = 0;
    }

    // Deals two copies of each value 1..5 into random empty cells by retrying until one is free.
    // That fills 10 of the 16 cells and leaves 6 empty.
    for (int tile = 1; tile <= 5; tile++) {
      for (int pair = 0; pair < 2; pair++) {
        while (true) {
          int col = Widget.randomRange(0, 3);
          int row = Widget.randomRange(0, 3);
          if (getCell(board, col, row) == -1) {
            setCell(board, col, row, tile);
            break;
          }
        }
      }
    }

    clearLock();
    matchStreak = 0;
    level = 0;
    soloCount = 0;
  }

  /**
   * Adds to the scorer's points and shifts mood: +300 for the scorer and -100 for the other side.
   */
  static void recordMove(int side) {
    score[side]++;
    if (side == 0) {
      soloCount++;
    }
    Game.changeMood(side, 300);
    Game.changeMood(1 - side, -100);
  }

  /**
   * Returns -2 outside the grid, so the neighbour scans in pickTarget can look past the edges
   * without guarding, since -2 never equals a target value.
   */
  static int getCell(int[] cells, int col, int row) {
    if (col < 0 || row < 0 || col >= 4 || row >= 4) {
      return -2;
    }
    return cells[row * 4 + col];
  }

  static void setCell(int[] cells, int col, int row, int value) {
    cells[row * 4 + col] = value;
  }

  static void update() {
    switch (state) {
      case 0:
        // Reveal runs in two passes. Ticks 0..15 blank each cell to -3, ticks 16..31 copy the
        // board in, and tick 32 starts memorize.
        if (stepIndex >= board.length) {
          if (stepIndex >= board.length * 2) {
            state = STATE_MEMORIZE;
            Game.showNotice(65660, 3500);
            timer = 0;
          } else {
            revealedBoard[stepIndex - board.length] =
              board[stepIndex - board.length];
          }
        } else {
          revealedBoard[stepIndex] = -3;
        }
        stepIndex++;
        break;
      case 1:
        timer++;
        // The memorize time shrinks with level: a limit of 160 gives 160, 80 and then 53 ticks.
        if (timer > timeLimit / (level + 1)) {
          state = STATE_HIDE;
          for (int i = 0; i < revealedBoard.length; i++) {
            revealedBoard[i] = board[i];
          }
          stepIndex = 0;
        }
        break;
      case 2:
        // Covers one cell per tick, then announces the hunt and draws the first target value.
        if (stepIndex >= board.length) {
          state = STATE_PLAY;
          if (level == 0) {
            Game.showMessage(65661);
          } else {
            TextObject.layoutEntry(65661, 0);
            Game.showNotice(65661, 3500);
          }
          pickValue();
        } else {
          revealedBoard[stepIndex] = -1;
        }
        stepIndex++;
        break;
      case 3:
        tickLock();
        if (!isLocked(0)) {
          int keys = GameScreen.getEdgeKeys();
          if (keys != 0) {
            // Each mask is tested in turn, so at most one move or press happens per tick, and the
            // cursor is clamped to 0..3.
            if ((keys & 0xe00002) != 0) {
              cursorY[0] = Math.max(0, cursorY[0] - 1);
            } else if ((keys & 0x38000040) != 0) {
              cursorY[0] = Math.min(3, cursorY[0] + 1);
            } else if ((keys & 0x9200004) != 0) {
              cursorX[0] = Math.max(0, cursorX[0] - 1);
            } else if ((keys & 0x24800020) != 0) {
              cursorX[0] = Math.min(3, cursorX[0] + 1);
            } else if ((keys & 0x2000100) != 0) {
              pressCell(0);
            }
          }
        }
        // The computer waits, then picks a cell and steps toward it once every moveInterval ticks.
        if (!isLocked(1)) {
          waitCounter++;
          if (waitCounter > waitTicks) {
            if (!targetPlaced) {
              pickTarget();
            }
            if (moveCounter++ % moveInterval == 0) {
              moveTarget();
            }
          }
        }

        // Each tick nudges the leading side's mood up by 1 and the trailing side's down by 1, with
        // no change on a tie.
        for (int i = 0; i < 2; i++) {
          if (score[i] > score[1 - i]) {
            Game.changeMood(i, 1);
          } else if (score[i] < score[1 - i]) {
            Game.changeMood(i, -1);
          }
        }
        break;
    }
  }

  /**
   * Draws random cells until one is accepted. A cell holding the target is always accepted, a cell
   * next to one is accepted with odds 1 in wrongChance, and any cell with odds 1 in hintChance.
   * The cell under the computer's cursor is refused for the first 49 draws, and cells not shown as
   * covered (-1) are always refused, so matched cells are never chosen.
   */
  static void pickTarget() {
    boolean picked = false;
    int attempts = 50;
    while (!picked) {
      attempts--;
      targetX = Widget.randomRange(0, 3);
      targetY = Widget.randomRange(0, 3);

      boolean matchesTarget = getCell(board, targetX, targetY) == targetValue;
      boolean adjacentMatch = false;
      for (int i = targetX - 1; i <= targetX + 1; i++) {
        for (int j = targetY - 1; j <= targetY + 1; j++) {
          if ((i != targetX || j != targetY)
              && getCell(board, i, j) == targetValue) {
            adjacentMatch = true;
          }
        }
      }

      if (matchesTarget
          || (adjacentMatch && Widget.randomRange(1, wrongChance) == 1)
          || Widget.randomRange(1, hintChance) == 1) {
        picked = true;
      }
      if (attempts > 0 && targetX == cursorX[1] && targetY == cursorY[1]) {
        picked = false;
      }
      if (getCell(revealedBoard, targetX, targetY) != -1) {
        picked = false;
      }
    }
    targetPlaced = true;
  }

  /**
   * Retries until the value still exists on the board, so at least one tile must remain.
   */
  static void pickValue() {
    do {
      targetValue = Widget.randomRange(1, 5);
    } while (!containsValue(targetValue));
    resetWait();
  }

  static boolean containsValue(int value) {
    for (int i = 0; i < board.length; i++) {
      if (board[i] == value) {
        return true;
      }
    }
    return false;
  }

  /**
   * Does nothing for a locked side. On a match the cell moves from board to revealedBoard, and it
   * shows there for the rest of the round.
   */
  static void pressCell(int side) {
    if (isLocked(side)) {
      return;
    }
    if (getCell(board, cursorX[side], cursorY[side]) == targetValue) {
      recordMove(side);
      setCell(revealedBoard, cursorX[side], cursorY[side], targetValue);
      setCell(board, cursorX[side], cursorY[side], -1);

      matchStreak++;
      // After three matches the game ends if three levels are done or either score passes 4, with
      // ties going to side 1. Otherwise the remaining tiles are shown again at a shorter memorize
      // time.
      if (matchStreak >= 3) {
        matchStreak = 0;
        level++;
        if (level >= 3 || score[0] > 4 || score[1] > 4) {
          level = 0;
          Game.setWinner(score[0] > score[1] ? 0 : 1);
        } else {
          state = STATE_REVEAL;
          if (soloCount > 1) {
            Game.showMessage(65662);
          } else {
            Game.showMessage(65663);
          }
          soloCount = 0;
          stepIndex = 0;
        }
      } else {
        pickValue();
      }
      clearLock();
    } else {
      // A wrong press plays a sound and locks the presser until the other side matches or both
      // sides get locked.
      Sound.playSfx(196621, 0);
      claimLock(side);
    }
  }

  /**
   * Sets the next wait to between about half of waitTicks and the full waitTicks: with 60, the
   * count starts between 0 and 30.
   */
  static void resetWait() {
    targetPlaced = false;
    waitCounter = Widget.randomRange(0, waitTicks / 2);
  }

  static boolean isLocked(int side) {
    return lockOwner == side || lockOwner == 2;
  }

  /**
   * Steps one cell along the axis with the larger gap, with ties moving vertically, and presses
   * once it is on the target.
   */
  static void moveTarget() {
    int dx = Math.abs(cursorX[1] - targetX);
    int dy = Math.abs(cursorY[1] - targetY);
    if (dx == 0 && dy == 0) {
      pressCell(1);
      resetWait();
    } else if (dx > dy) {
      if (cursorX[1] > targetX) {
        cursorX[1]--;
      } else {
        cursorX[1]++;
      }
    } else {
      if (cursorY[1] > targetY) {
        cursorY[1]--;
      } else {
        cursorY[1]++;
      }
    }
  }

  static void clearLock() {
    lockOwner = -1;
  }

  static void lockAll() {
    lockOwner = 2;
    idleTicks = 0;
  }

  /**
   * Only the both-sides lock times out, because idleTicks++ reaches 10 on the eleventh tick.
   */
  static void tickLock() {
    if (lockOwner == 2 && idleTicks++ >= 10) {
      lockOwner = -1;
    }
  }

  /**
   * A second side erring while the first is locked turns it into a shared timed lock instead of
   * freeing the first.
   */
  static void claimLock(int side) {
    if (lockOwner == 2) {
      return;
    }
    if (lockOwner == 1 - side) {
      lockAll();
    } else {
      lockOwner = side;
    }
  }

  /**
   * Memorize draws the real board, while the other phases draw revealedBoard, whose -3 cells are
   * left as bare background.
   */
  static void paint(Graphics graphics) {
    graphics.setColor(0xb0b0b);
    graphics.fillRect(boardX, boardY, 4 * cellSize, 4 * cellSize);

    if ((state == STATE_MEMORIZE || state == STATE_HIDE || state == STATE_REVEAL)
        && Widget.hud.hasFlags(1024)) {
      // cells are not drawn while this flag is set outside of play
    } else {
      for (int col = 0; col < 4; col++) {
        for (int row = 0; row < 4; row++) {
          int cellValue;
          if (state == STATE_PLAY || state == STATE_HIDE || state == STATE_REVEAL) {
            cellValue = getCell(revealedBoard, col, row);
          } else {
            cellValue = getCell(board, col, row);
          }

          if (cellValue >= 1) {
            sprites[0].drawFrame(graphics, boardX + col * cellSize,
              boardY + row * cellSize, cellValue, (byte) 0);
          } else if (cellValue == -1) {
            sprites[2].drawFrame(graphics, boardX + col * cellSize,
              boardY + row * cellSize, 1, (byte) 0);
          }
        }
      }
    }

    if (state == STATE_PLAY) {
      for (int side = 0; side < 2; side++) {
        // Cursor frames are 1 and 2 per side, shifted by 2 when that side is locked.
        int frame = side + 1;
        if (isLocked(side)) {
          frame += 2;
        }
        sprites[1].drawFrame(graphics, boardX + cursorX[side] * cellSize,
          boardY + cursorY[side] * cellSize, frame, (byte) 0);
      }
    }

    Game.paintScoreBar(graphics, score[0], score[1]);
    int x = Game.menuX + (Game.menuWidth - cellSize) / 2 + 1;
    int y = Game.menuY + (Game.menuHeight - sprites[0].defaultRect[3]) / 2 + 1;
    if (state == STATE_PLAY) {
      sprites[0].drawFrame(graphics, x, y, targetValue, (byte) 0);
    }
    if (state == STATE_MEMORIZE) {
      int color = 0x555555;
      // The bar shows the ticks left and turns white once time runs out.
      int limit = timeLimit / (level + 1);
      if (timer >= limit) {
        color = 0xffffff;
      }
      Widget.drawProgressBar(graphics, Game.titleX, Game.titleY, Game.barLength,
        Game.rowHeight, 1, 1, limit - timer, limit, color, 0xb0b0b, 0x24fbc,
        false, true, 0x99ef9, 15);
    }
  }

  /**
   * The sprite sheets and cellSize are loaded only on the first call and are reused after that;
   * every call redeals the board.
   */
  static void init(int unused, int resourceId, int timeIndex, int difficulty) {
    if (sprites == null) {
      sprites = new SpriteSheet[3];
      try {
        ResourceLoader.openPak("/hustle", null, false, resourceId)
          .loadSheets(1, 0, sprites);
      } catch (IOException ex) {
        throw new RuntimeException("Pak IOException. " + ex.toString());
      }
      cellSize = sprites[0].defaultRect[2] + 1;
    }
    setLevel(timeIndex, difficulty);
  }
}
