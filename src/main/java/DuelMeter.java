/*
 * Runs a best-of-three button-mashing duel between the player and a computer opponent. Each side
 * has a fixed-point meter that drains every tick and jumps on each scored press. update advances
 * one tick: it decays both meters, scores the player's press and a chance-based opponent press,
 * and ends the round when a meter passes 100 or after 210 ticks with a hit lead. The next update
 * then resets the meters for a new round. endRound tallies round wins and passes the match result
 * to RankingGame, while paint draws meters, hit icons and the round timer from the same static
 * state. init must run before update or paint, since it allocates the arrays and computes the
 * layout.
 */
import javax.microedition.lcdui.Graphics;

public final class DuelMeter {
  private static int[] hits;
  /**
   * Per-mille drain applied to each meter every update, so 23 removes 2.3% per tick.
   */
  private static int[] decay;
  private static int[] levels;
  /**
   * Fill per player in fixed point with 10 fractional bits: 50 << 10 is half full, and anything
   * above 100 << 10 loses the round.
   */
  private static int[] meters;
  private static int[] wins;
  /**
   * These rise by 3 each update and are zeroed on a score, and paint uses them to grow the bar
   * behind the newest hit icon.
   */
  private static int[] timers;
  private static final int[] LEVEL_TABLE = {72, 70, 68};
  private static final int[] BUTTON_CODES = {6, 4, 0};
  private static int resets = 0;
  /**
   * Updates elapsed in the current round, where 210 is the regular round length.
   */
  private static int ticks;
  private static int phase = 0;
  private static SpriteSheet[] sprites;
  private static int winner = 0;
  private static int cellWidth;
  private static int cellHeight;
  private static int originX;
  private static int originY;
  private static int barHeight;
  private static int panelWidth;
  private static int margin;
  private static int barMaxHeight;
  private static int barWidth;
  private static int columns;

  private static void resetMeters() {
    for (int player = 0; player < 2; ++player) {
      meters[player] = 50 << 10;
      hits[player] = 0;
    }

    ticks = 0;
  }

  static void update() {
    int player;
    for (player = 0; player < 2; ++player) {
      timers[player] += 3;
    }

    int opponentFill;
    if (phase == 0) {
      for (player = 0; player < 2; ++player) {
        meters[player] = meters[player] * (1000 - decay[player]) / 1000;
      }

      int keys;
      if ((keys = Screen.pollKeys()) != 0 && phase == 0 && (keys & 33554688) != 0) {
        scorePoint(0);
      }

      // This is rechecked because scorePoint may have just ended the round, and nothing else
      // should score or count on that tick.
      if (phase == 0) {
        int threshold;
        // The threshold is 0 while the opponent leads on hits, so it presses only when even a
        // maximum roll cannot pass 100. It is 5 when tied, and each further hit it trails by adds
        // 5.
        if (hits[1] > hits[0]) {
          threshold = 0;
        } else {
          threshold = (hits[0] - hits[1] + 1) * 5;
        }

        // This is the percent of the 20..levels[1] roll span that would carry meter 1 past 100.
        // With level 70 and meter 50, (50+70-100)*100/50 = 40, so the opponent holds back unless
        // the threshold reaches 40. Subtraction binds before the shift on the range line, giving
        // (levels[1] - 20) << 10.
        opponentFill = meters[1];
        opponentFill += levels[1] << 10;
        opponentFill -= 100 << 10;
        opponentFill *= 100;
        int range = levels[1] - 20 << 10;
        if (Math.max(0, opponentFill / range) <= threshold && GraphicsUtil.randomRange(0, BUTTON_CODES[RankingGame.mode]) == 0) {
          scorePoint(1);
        }
      }

      if (phase == 0) {
        ++ticks;
        // Past 210 ticks a tied hit count keeps the round going, and the notice appears only on
        // the tick that reaches exactly 210.
        if (ticks < 210 || hits[0] == hits[1]) {
          if (ticks == 210) {
            RankingGame.showNotice(65656);
          }

          return;
        }

        if (hits[0] < hits[1]) {
          RankingGame.showMessage(65657);
        } else {
          RankingGame.showMessage(65659);
        }

        endRound(hits[0] > hits[1] ? 0 : 1);
      }

      return;
    }

    // The update after a round ends starts the next round.
    if (phase == 1) {
      phase = 0;
      resetMeters();
    }

  }

  private static void scorePoint(int player) {
    timers[player] = 0;
    ++hits[player];
    // The gain is a random amount from 20 up to the player's level, shifted into the fixed-point
    // scale.
    meters[player] += GraphicsUtil.randomRange(20, levels[player]) << 10;
    if (meters[player] >> 10 > 100) {
      if (player == 0) {
        RankingGame.showMessage(65658);
      } else {
        RankingGame.showMessage(65659);
      }

      // Passing 100 loses the round for the player who scored.
      endRound(1 - player);
    }

  }

  private static void endRound(int roundWinner) {
    phase = 1;
    winner = roundWinner;
    ++resets;
    ++wins[winner];
    timers[0] = 100000;
    timers[1] = 100000;
    // The match ends after three rounds or once either side has two wins, and three decided rounds
    // cannot tie.
    if (resets >= 3 || wins[0] > 1 || wins[1] > 1) {
      RankingGame.selectPlayer(wins[0] > wins[1] ? 0 : 1);
    }

  }

  static void paint(Graphics graphics) {
    graphics.setColor(16777215);
    graphics.drawRect(originX, originY, panelWidth, barHeight);
    graphics.setColor(4144959);
    graphics.fillRect(originX + 2, originY + 2, panelWidth / 2 - 3, barHeight - 4);
    graphics.setColor(5592405);
    graphics.drawRect(originX + 2, originY + 2, panelWidth / 2 - 3, barHeight - 4);
    graphics.setColor(4144959);
    graphics.fillRect(originX + panelWidth / 2 + 1, originY + 2, panelWidth / 2 - 3, barHeight - 4);
    graphics.setColor(5592405);
    graphics.drawRect(originX + panelWidth / 2 + 1, originY + 2, panelWidth / 2 - 3, barHeight - 4);
    for (int player = 0; player < 2; ++player) {
      int barX = player == 0 ? originX + margin : originX + panelWidth - cellWidth + margin;
      int barY = originY + 5;
      int fillColor = 16150048;
      int peakColor = 16759337;
      // During the pause after a round, the loser's meter turns red.
      if (phase == 1 && winner != player) {
        fillColor = 12255232;
        peakColor = 16711680;
      }

      GraphicsUtil.drawProgressBar(graphics, barX, barY, barWidth, barMaxHeight, 1, 1, meters[player], 100 << 10, 16777215, 723723, fillColor, true, peakColor, 5);
      // The white line marks the player's level as a share of the bar height.
      int levelY = barY + levels[player] * barMaxHeight / 100;
      graphics.setColor(16777215);
      graphics.drawLine(barX, levelY, barX + barWidth - 1, levelY);

      int cellX = player == 0 ? originX + cellWidth : originX + panelWidth / 2 + margin;
      int cellY = originY + margin;
      int remaining = hits[player];
      int column = 0;
      int row = 0;

      // Icons fill `columns` per row, and only the newest one gets the timer-driven bar, which
      // grows by 3 per update after a score.
      while (remaining > 0) {
        if (remaining == 1) {
          int timer = timers[player];
          Screen.fillBar(graphics, cellX + column * cellWidth, cellY + row * cellHeight + cellHeight - timer, cellWidth, timer);
        }

        sprites[0].paintFrame(graphics, cellX + column * cellWidth, cellY + row * cellHeight, 1, (byte) 0);
        if (remaining == 1) {
          Screen.finishDraw(graphics, true);
        }

        --remaining;
        ++column;
        if (column >= columns) {
          column = 0;
          ++row;
        }
      }
    }

    RankingGame.drawScoreBar(graphics, wins[0], wins[1]);
    int timerColor = 5592405;
    // The timer bar brightens once a tied round runs past 210 ticks.
    if (ticks >= 210) {
      timerColor = 16777215;
    }

    GraphicsUtil.drawProgressBar(graphics, RankingGame.labelX, RankingGame.labelY, RankingGame.digitWidth, RankingGame.innerHeight, 1, 1, 210 - ticks, 210, timerColor, 723723, 151484, true, 630521, 5);
  }

  static void init(int packageId) {
    // Sprites and cell size load only once, and everything after this block resets on every init.
    if (sprites == null) {
      sprites = new SpriteSheet[1];

      try {
        Storage storage = Storage.loadPackage("/drinking", null, false, packageId);
        storage.fillFromEntries(1, 0, sprites);
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        // the package loader does not declare its I/O failures
        throw new RuntimeException("Pak IOException. " + e.toString());
      }

      cellWidth = sprites[0].frameBounds[2];
      cellHeight = sprites[0].frameBounds[3];
    }

    hits = new int[2];
    decay = new int[2];
    levels = new int[2];
    meters = new int[2];
    wins = new int[2];
    timers = new int[2];
    decay[0] = 23;
    decay[1] = 23;
    levels[0] = LEVEL_TABLE[1];
    levels[1] = LEVEL_TABLE[1];
    resets = 0;
    wins[0] = 0;
    wins[1] = 0;
    // For example, a cellWidth of 20 gives a margin of 4 and a barWidth of 12.
    margin = cellWidth / 5;
    barWidth = cellWidth - (margin << 1);
    // This is 70% of the board height, rounded down to whole icon rows, plus a margin above and
    // below.
    barHeight = RankingGame.boardHeight * 7 / 10 / cellHeight * cellHeight + (margin << 1);
    barMaxHeight = barHeight - (margin << 1);
    // Each half holds the meter column plus `columns` icon columns, so cellWidth 20 with 2 columns
    // gives 20*3*2 = 120.
    panelWidth = cellWidth * (columns + 1) << 1;
    originX = (Screen.screenWidth - panelWidth) / 2;
    originY = RankingGame.boardX + RankingGame.panelGap;
    resetMeters();
    phase = 0;
  }

  static {
    barMaxHeight = barHeight - 10;
    barWidth = 10;
    // columns must be set before init, which uses it to compute panelWidth.
    columns = 2;
  }
}
