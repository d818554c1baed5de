/*
 * Runs a two-sided meter contest, key-driven side 0 against computer-driven side 1, as a best of
 * three rounds. initialize loads the hit-icon sprite once and calls startMatch, which resets the
 * scores and lays out the panel; after that, update runs each tick and paint runs each frame. All
 * state is held in static fields, so only one contest exists at a time. Each hit adds a random
 * amount to that side's meter, and the meter drains every tick; pushing it past 100 loses the
 * round, and once the timer runs out the side with more hits wins. endRound records the result and
 * checkMatchEnd passes the match outcome to Game.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Battle {

    /**
     * Per-side arrays indexed 0 for the keys and 1 for the computer, all reallocated by
     * startMatch; hits counts this round's hits and sets how many icons paint draws.
     */
    private static int[] hits;
    private static int[] drainRates;
    private static int[] targets;
    /**
     * Meter levels in fixed point with 10 fraction bits, so 0xc800 is 50 units and the 0x19000 cap
     * used below is 100.
     */
    private static int[] meters;
    private static int[] wins;
    /**
     * Grows by 3 each update and drops to 0 on a hit; paint uses it as the visible pixel height of
     * the newest icon, and endRound sets 100000 so the icon shows whole.
     */
    private static int[] cooldowns;

    /**
     * Largest random hit size for each level, also where paint draws the target line; indexed by
     * the levels given to startMatch, which must be 0 to 2.
     */
    private static final int[] levelTargets = {72, 70, 68};
    /**
     * Indexed by Game.saveSlot: the computer acts on an eligible tick with chance 1 in step+1, so
     * 1 in 7, 1 in 5, or every time.
     */
    private static final int[] difficultySteps = {6, 4, 0};

    private static int matchCount = 0;
    private static int timer;

    /**
     * 0 while a round is played, 1 after it ends; the next update resets the round and returns to
     * 0.
     */
    private static int state = 0;
    static SpriteSheet[] sprites;

    private static int winner = 0;

    private static int cellWidth;
    private static int cellHeight;
    private static int originX;
    private static int originY;
    private static int panelHeight;
    private static int panelWidth;
    private static int margin;
    /**
     * startMatch recomputes this from the layout.
     */
    private static int barSpan = ((Battle) null).panelHeight - 10;
    private static int barWidth = 10;
    private static int columns = 2;
    private static int rows;

    /**
     * Starts a round at half-full meters with no hits and a fresh timer; wins, matchCount and
     * cooldowns carry over.
     */
    private static void resetRound() {
        for (int i = 0; i < 2; i++) {
            meters[i] = 0xc800;
            hits[i] = 0;
        }
        timer = 0;
    }

    /**
     * Layout comes from the sprite cell size that initialize sets, so initialize must run first.
     * Each half holds one meter cell plus columns icon cells; with cellWidth 20, margin is 4,
     * barWidth 12 and panelWidth 20 * 3 * 2 = 120.
     */
    private static void startMatch(int leftLevel, int rightLevel) {
        hits = new int[2];
        drainRates = new int[2];
        targets = new int[2];
        meters = new int[2];
        wins = new int[2];
        cooldowns = new int[2];
        drainRates[0] = 23;
        drainRates[1] = 23;
        targets[0] = levelTargets[leftLevel];
        targets[1] = levelTargets[rightLevel];
        matchCount = 0;
        wins[0] = 0;
        wins[1] = 0;
        margin = cellWidth / 5;
        barWidth = cellWidth - margin * 2;
        // Icon rows fill 70% of the play area height, rounded down to whole cells.
        rows = (Game.areaHeight * 7 / 10) / cellHeight;
        panelHeight = rows * cellHeight + margin * 2;
        barSpan = panelHeight - margin * 2;
        panelWidth = cellWidth * (columns + 1) * 2;
        originX = (GameScreen.viewWidth - panelWidth) / 2;
        originY = Game.topY + Game.borderWidth;
        resetRound();
        state = 0;
    }

    static void update() {
        for (int i = 0; i < 2; i++) {
            cooldowns[i] += 3;
        }
        if (state == 0) {
            for (int i = 0; i < 2; i++) {
                // Drains 2.3% per tick: 51200 * 977 / 1000 = 50022.
                meters[i] = meters[i] * (1000 - drainRates[i]) / 1000;
                if (hits[i] > hits[1 - i]) {
                    Game.changeMood(i, 1);
                }
            }
            int keys = GameScreen.getEdgeKeys();
            if (keys != 0 && state == 0 && (keys & 0x2000100) != 0) {
                onHit(0);
            }
            // Checked again because side 0's hit may have ended the round; in that case the
            // computer must not act and the timer must not advance this tick.
            if (state == 0) {
                int aiThreshold;
                // The computer's risk tolerance is 0 while it leads, otherwise 5 per hit behind
                // plus 5; behind 3 to 1 gives 15.
                if (hits[1] > hits[0]) {
                    aiThreshold = 0;
                } else {
                    aiThreshold = (hits[0] - hits[1] + 1) * 5;
                }
                // Percent of the random hit range (20 to target) that would push the meter past
                // 100, or 0 when even the largest hit fits. Meter 60 units with target 72: (61440
                // + 73728 - 102400) * 100 / 53248 = 61.
                int aiEffective = Math.max(0, (meters[1] + (targets[1] << 10) - 0x19000) * 100 / (targets[1] - 20 << 10));
                if (aiEffective <= aiThreshold && Widget.randomRange(0, difficultySteps[Game.saveSlot]) == 0) {
                    onHit(1);
                }
            }
            if (state == 0) {
                timer++;
                // After 210 ticks, a lead in hits decides the round. With equal hits the round
                // continues until one side pulls ahead, and the notice appears only on tick 210.
                if (timer >= 210 && hits[0] != hits[1]) {
                    if (hits[0] < hits[1]) {
                        Game.showMessage(65657);
                    } else {
                        Game.showMessage(65659);
                    }
                    endRound(hits[0] > hits[1] ? 0 : 1);
                } else if (timer == 210) {
                    Game.showNotice(65656, 3500);
                }
            }
        } else if (state == 1) {
            state = 0;
            resetRound();
        }
    }

    /**
     * Adds 20 to target units; going over 100 units loses the round for the side that hit.
     * Resetting the cooldown regrows that side's newest icon from zero height.
     */
    private static void onHit(int side) {
        cooldowns[side] = 0;
        hits[side]++;
        meters[side] += Widget.randomRange(20, targets[side]) << 10;
        if (meters[side] >> 10 > 100) {
            if (side == 0) {
                Game.showMessage(65658);
            } else {
                Game.showMessage(65659);
            }
            endRound(1 - side);
        }
    }

    /**
     * The loser's mood drops by 700 and the winner's rises by 300; raising both cooldowns makes
     * the last icons draw in full.
     */
    private static void endRound(int winnerSide) {
        state = 1;
        winner = winnerSide;
        matchCount++;
        wins[winner]++;
        cooldowns[0] = 100000;
        cooldowns[1] = 100000;
        Game.changeMood(1 - winnerSide, -700);
        Game.changeMood(winnerSide, 300);
        // May end the match through Game.setWinner during this call.
        checkMatchEnd();
    }

    static void paint(Graphics g) {
        g.setColor(0xffffff);
        g.drawRect(originX, originY, panelWidth, panelHeight);

        g.setColor(0x3f3f3f);
        g.fillRect(originX + 2, originY + 2, panelWidth / 2 - 3, panelHeight - 4);
        g.setColor(0x555555);
        g.drawRect(originX + 2, originY + 2, panelWidth / 2 - 3, panelHeight - 4);

        g.setColor(0x3f3f3f);
        g.fillRect(originX + panelWidth / 2 + 1, originY + 2, panelWidth / 2 - 3, panelHeight - 4);
        g.setColor(0x555555);
        g.drawRect(originX + panelWidth / 2 + 1, originY + 2, panelWidth / 2 - 3, panelHeight - 4);

        for (int side = 0; side < 2; side++) {
            // Side 0's meter sits at the left edge; side 1's sits in the last cell at the right
            // edge.
            int meterX = side == 0 ? originX + margin : originX + panelWidth - cellWidth + margin;
            int meterY = originY + 5;
            int fill = 0xf66e20;
            int border = 0xffba29;
            if (state == 1 && winner != side) {
                fill = 0xbb0000;
                border = 0xff0000;
            }
            // Fills upward from 0 to 100 units.
            Widget.drawProgressBar(g, meterX, meterY, barWidth, barSpan, 1, 1, meters[side], 0x19000, 0xffffff, 0x0b0b0b, fill, false, true, border, 0xf);

            // The line sits target% down from the bar top, about where the fill reaches 100 -
            // target units. Above that level a largest hit can overflow, which is also where the
            // computer's risk rises above 0.
            int targetLine = meterY + targets[side] * barSpan / 100;
            g.setColor(0xffffff);
            g.drawLine(meterX, targetLine, meterX + barWidth - 1, targetLine);

            // Icons start right of side 0's meter, or at the panel middle plus margin for side 1,
            // and wrap after columns icons.
            int iconX = side == 0 ? originX + cellWidth : originX + panelWidth / 2 + margin;
            int iconY = originY + margin;
            int col = 0;
            int row = 0;
            int remaining = hits[side];
            while (remaining > 0) {
                // Only the newest icon is clipped to cooldown pixels measured up from its bottom,
                // so it grows 3 pixels per tick after a hit.
                if (remaining == 1) {
                    int cdH = cooldowns[side];
                    GameScreen.pushClipRect(g, iconX + col * cellWidth, iconY + row * cellHeight + cellHeight - cdH, cellWidth, cdH);
                }
                sprites[0].drawFrame(g, iconX + col * cellWidth, iconY + row * cellHeight, 1, (byte) 0);
                if (remaining == 1) {
                    GameScreen.popClip(g, true);
                }
                remaining--;
                col++;
                if (col >= columns) {
                    col = 0;
                    row++;
                }
            }
        }

        Game.paintScoreBar(g, wins[0], wins[1]);

        // The border turns white once regular time is up; the fill shows the ticks left out of 210
        // and stays empty after that.
        int timerFill = 0x555555;
        if (timer >= 210) {
            timerFill = 0xffffff;
        }
        Widget.drawProgressBar(g, Game.titleX, Game.titleY, Game.titleWidth, Game.rowHeight, 1, 1, 210 - timer, 210, timerFill, 0x0b0b0b, 0x024fbc, false, true, 0x099ef9, 0xf);
    }

    /**
     * Best of three: the match ends after three rounds or once either side has two wins; equal
     * wins would go to side 1.
     */
    private static void checkMatchEnd() {
        if (matchCount >= 3 || wins[0] > 1 || wins[1] > 1) {
            Game.setWinner(wins[0] > wins[1] ? 0 : 1);
        }
    }

    static void initialize(int unused, int pakIndex, int leftLevel, int rightLevel) {
        // Sprites stay loaded between calls, so later matches skip loading; cell size is the width
        // and height of the sheet's default rect.
        if (sprites == null) {
            sprites = new SpriteSheet[1];
            try {
                ResourceLoader.openPak("/drinking", null, false, pakIndex).loadSheets(1, 0, sprites);
            } catch (IOException ioe) {
                // Wraps the failure so callers need not declare IOException. The next call loads again.
                sprites = null;
                throw new RuntimeException(new StringBuffer().append("Pak IOException. ").append(ioe.toString()).toString());
            }
            cellWidth = sprites[0].defaultRect[2];
            cellHeight = sprites[0].defaultRect[3];
        }
        startMatch(leftLevel, rightLevel);
    }
}
