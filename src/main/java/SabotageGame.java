/*
 * Runs a two-board sliding-tile contest on 3x3 grids. Each board is an int[15]: the first nine
 * cells hold tiles, where 0 is the gap and tile t belongs at index t, and the last six record the
 * latest move. loadAssets loads the tile sheets once and calls setupLayout, which sizes the boards
 * and calls resetGame; after that, updateGame advances a four-state machine each tick and paint
 * draws it. First the keys move board 0 while board 1 gets random moves until a countdown ends,
 * then the boards swap places over 800 time units. After the swap the keys must solve board 1
 * while a weighted search solves board 0, and the first board found solved decides the index
 * passed to Game.setWinner.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class SabotageGame {


    /**
     * Timestamp from nextRandom marking when the current timed phase began; while HUD flag 1024 is
     * set, paint pushes it forward by the frame delta so the elapsed time holds still.
     */
    private static int moveStartTime = 0;
    private static int moveTimeLimit;
    /**
     * frameTime seen at the end of the previous paint, or -1 before the first paint.
     */
    private static long lastFrameTime = -1;


    /**
     * Depth that aiMove passes to evaluate; setupLayout replaces it from depthLimits before sizing
     * scratchStates, which needs searchDepth + 1 rows.
     */
    private static int searchDepth = 9;
    /**
     * mismatchPenalty, squaredScoring and baseWeight turn search scores into pick weights in
     * aiMove; distanceWeight multiplies each tile's Manhattan distance in evaluate.
     */
    private static int mismatchPenalty = 5;
    private static boolean squaredScoring = false;
    private static int distanceWeight = 10;
    private static int baseWeight = 1;

    private static final int GAME_MOVING = 0;
    private static final int GAME_COVERED = 1;
    private static final int GAME_REVEALED = 2;
    private static final int GAME_RESOLVED = 3;

    /**
     * Current state of the machine in updateGame; paint also reads it to pick sizes, borders and
     * which board shows arrows.
     */
    private static int state = GAME_MOVING;

    /**
     * Set by a key move; in GAME_MOVING the first one starts the countdown, and in GAME_REVEALED
     * it lets the search side start, since it is cleared when the countdown ends.
     */
    private static boolean pendingMove = false;

    /**
     * Resting positions computed by setupLayout; GAME_COVERED slides each board from its own home
     * to the other's.
     */
    private static int[] homeX = new int[2];
    private static int[] homeY = new int[2];

    private static int[] pieceSizes = new int[2];
    /**
     * Current draw positions, interpolated during GAME_COVERED.
     */
    private static int[] boardX = new int[]{-1, -1};
    private static int[] boardY = new int[]{-1, -1};

    /**
     * Current drawn edge length per board; it starts at pieceSizes and the two values swap during
     * GAME_COVERED.
     */
    private static int[] animSize = new int[]{-1, -1};
    /**
     * Per-side durations: [side][0] is the wait between moves in GAME_MOVING, and [side][1] is
     * read crosswise as slideTimes[1 - side][1] in GAME_REVEALED; drawTile uses the same values as
     * the slide length.
     */
    private static int[][] slideTimes = {{0, 0}, {0, 0}};
    /**
     * Counts updates in GAME_RESOLVED; it drives the border pulse and the automatic finish.
     */
    private static int stepCounter = 0;


    /**
     * Index of the board found solved, or -1 before that; that board gets the pulsing border, and
     * setWinner receives 1 minus it.
     */
    private static int selectedTile = -1;

    /**
     * Rows are picked by firstIndex and secondIndex in setupLayout; column 0 feeds the GAME_MOVING
     * waits and column 1 the GAME_REVEALED waits.
     */
    private static final int[][] levelSizes = {
            {1250, 600},
            {1050, 400},
            {850, 250},
    };
    private static final int[] depthLimits = {
            6, 6, 6
    };
    /**
     * Percent scales indexed by Game.saveSlot: sizeScale sets side 1's GAME_MOVING wait, and
     * layoutScale sets both of side 0's waits.
     */
    private static final int[] sizeScale = {
            200, 140, 70
    };
    private static final int[] layoutScale = {
            25, 33, 33
    };


    /**
     * The two live boards, 15 ints each: 0-8 are tiles in row-major order, 9 is the moved tile,
     * 10-11 its old column and row, 12 the move timestamp or 0 when idle, and 13-14 the cell it
     * moved into (the former gap), which the search skips so it does not undo that move.
     */
    private static int[][] boardStates;
    /**
     * One board per search level: aiMove fills row 0 and evaluate at depth d writes row d, so a
     * level never overwrites its caller's board.
     */
    private static int[][] scratchStates;

    /**
     * Sheet 0 draws the key-driven board with arrows and sheet 1 draws the other; the widths of
     * their default rects give tileWidth and tileHeight.
     */
    private static SpriteSheet[] pieceImages;

    /**
     * Weighted distance of the opposite board for each index, refreshed on every GAME_REVEALED
     * update.
     */
    static int[] scores = new int[2];

    /**
     * Neighbour offsets in the order up, down, left, right; aiMove's local dx and dy repeat this
     * order, so index d means the same move in both.
     */
    private static final int[] dxOffsets = new int[]{0, 0, -1, 1};
    private static final int[] dyOffsets = new int[]{-1, 1, 0, 0};


    private static int nodeCount = 0;
    private static boolean hintShown = false;

    private static int tileWidth;
    private static int tileHeight;

    /**
     * Angle fed to Widget.sin for the arrow bob, advanced by 64 each update.
     */
    private static int animClock = 0;


    /**
     * Must run after loadAssets has set tileWidth and tileHeight. Example with firstIndex 0,
     * secondIndex 0 and saveSlot 0: slideTimes becomes {{312, 150}, {2500, 1020}}, from
     * 1250*25/100, 600*25/100, 1250*200/100 and 600*170/100.
     */
    private static void setupLayout(int firstIndex, int secondIndex) {
        searchDepth = depthLimits[secondIndex];

        slideTimes[0][0] = levelSizes[firstIndex][0] * layoutScale[Game.saveSlot] / 100;
        slideTimes[0][1] = levelSizes[firstIndex][1] * layoutScale[Game.saveSlot] / 100;
        slideTimes[1][0] = levelSizes[secondIndex][0] * sizeScale[Game.saveSlot] / 100;
        slideTimes[1][1] = levelSizes[secondIndex][1] * 170 / 100;

        pieceSizes[0] = tileWidth * 3 + 2;
        pieceSizes[1] = tileHeight * 3 + 2;

        // Splits the leftover height into four equal gaps: one above board 0, two between the
        // boards and one below board 1. Example: panelHeight 300 with sizes 110 and 80 gives a gap
        // of 27, so board 1 starts at topY + 191.
        int gap = (Game.panelHeight - pieceSizes[0] - pieceSizes[1]) / 4;

        // homeX holds x positions centred across the panel; homeY holds y positions.
        homeX[0] = (Game.panelWidth - pieceSizes[0]) / 2;
        homeX[1] = (Game.panelWidth - pieceSizes[1]) / 2;

        homeY[0] = Game.topY + gap;
        homeY[1] = Game.topY + pieceSizes[0] + gap * 3;

        // Reallocated here because the size of scratchStates depends on the searchDepth just set.
        boardStates = new int[2][15];
        scratchStates = new int[searchDepth + 1][15];

        resetGame();
    }


    /**
     * Returns both boards to the solved order with the gap in the top-left, at their home
     * positions and sizes, and draws a new countdown length from Widget.randomRange(5000, 7500).
     */
    private static void resetGame() {
        state = GAME_MOVING;
        hintShown = false;
        stepCounter = 0;

        moveStartTime = nextRandom();

        initBoard(boardStates[0]);
        initBoard(boardStates[1]);

        boardY[0] = homeY[0];
        boardY[1] = homeY[1];
        boardX[0] = homeX[0];
        boardX[1] = homeX[1];

        animSize[0] = pieceSizes[0];
        animSize[1] = pieceSizes[1];

        pendingMove = false;

        moveTimeLimit = Widget.randomRange(5000, 7500);

        selectedTile = -1;
    }


    /**
     * Returns -1 for a cell outside the grid, so callers can probe neighbours without their own
     * range checks.
     */
    private static int getTile(int[] board, int col, int row) {
        if ((col >= 0) && (row >= 0) && (col < 3) && (row < 3)) {
            return board[row * 3 + col];
        }

        return -1;
    }

    /**
     * Has no bounds check; callers pass in-grid cells.
     */
    private static void setTile(int[] board, int col, int row, int value) {
        board[row * 3 + col] = value;
    }


    /**
     * Rejects off-grid cells, the gap itself, diagonals and anything more than one step away,
     * logging the rejected case; otherwise it records the move in slots 9-14 and swaps the tile
     * into the gap. Example: with the gap at (1,1), moving (1,0) sets slots 10-11 to (1,0) and
     * 13-14 to (1,1), and leaves the gap at (1,0).
     */
    private static boolean tryMove(int[] board, int col, int row) {
        if ((col < 0) || (row < 0) || (col >= 3) || (row >= 3)) {
            return false;
        }

        int emptyIdx = findEmptyIndex(board);
        int emptyRow = emptyIdx / 3;
        int emptyCol = emptyIdx - emptyRow * 3;

        if ((Math.abs(emptyCol - col) > 1) || (Math.abs(emptyRow - row) > 1)
                || ((Math.abs(emptyCol - col) > 0) && (Math.abs(emptyRow - row) > 0))
                || (emptyCol == col) && (emptyRow == row)) {
            Trace.log(
                    "SabotageGame.movePuzzlePiece() Trying to move a piece, that is not adjacent to the empty piece! : ("
                            + col + ", " + row + " ), (" + emptyCol + ", " + emptyRow + " )");
            return false;
        }

        // Slots 10-11 keep where the tile came from so drawTile can slide it from there; 13-14
        // keep where it lands, which evaluate and aiMove skip as the undo move.
        int tile = getTile(board, col, row);
        board[9] = tile;
        board[10] = col;
        board[11] = row;

        board[12] = nextRandom();
        board[13] = emptyCol;
        board[14] = emptyRow;

        setTile(board, emptyCol, emptyRow, tile);
        setTile(board, col, row, 0);

        return true;
    }


    /**
     * Current frame time folded into int range; it is the clock for every timestamp here.
     */
    private static int nextRandom() {
        return (int) (GameScreen.frameTime % 2147483647L);
    }


    /**
     * Scans row-major for the 0 tile; initBoard gives every board one and tryMove only swaps it,
     * so -1 is not expected.
     */
    private static int findEmptyIndex(int[] board) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                if (getTile(board, col, row) == 0) {
                    return row * 3 + col;
                }
            }
        }


        return -1;
    }


    /**
     * Puts tile t at index t, the solved layout that evaluate scores as 0, and marks no move in
     * progress.
     */
    private static void initBoard(int[] board) {
        int value = 0;

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                setTile(board, col, row, value);
                value++;
            }
        }

        board[9] = -1;
        board[10] = -1;
        board[11] = -1;
        board[12] = 0;
        clearMoveInfo(board);
    }


    /**
     * Forgets the cell of the last move so the next search may take any neighbour of the gap.
     */
    private static void clearMoveInfo(int[] board) {
        board[13] = -1;
        board[14] = -1;
    }


    /**
     * Returns the lower of the board's own weighted Manhattan total and, when depth > 0, the best
     * child score plus a step cost of searchDepth - depth, trying each gap neighbour except the
     * undo move. Example: tile 5 at (0,0) belongs at column 2, row 1, so it adds 3 * 10 = 30.
     */
    private static int evaluate(int[] board, int depth) {
        nodeCount++;

        int score = 0;

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int tile = getTile(board, col, row);

                if (tile > 0) {
                    int targetRow = tile / 3;
                    score += manhattan(col, row, tile - targetRow * 3, targetRow) * distanceWeight;
                }
            }
        }

        if (depth == 0) {
            return score;
        }

        int emptyIdx = findEmptyIndex(board);
        int emptyRow = emptyIdx / 3;
        int emptyCol = emptyIdx - emptyRow * 3;
        int best = 100000;

        for (int d = 0; d < 4; d++) {
            int col = emptyCol + dxOffsets[d];
            int row = emptyRow + dyOffsets[d];

            if ((col < 0) || (row < 0) || (col >= 3) || (row >= 3)) {
                continue;
            }

            if ((col == board[13]) && (row == board[14])) {
                continue;
            }

            // Row depth is this level's slot; the recursive call uses depth - 1, and depth 0
            // returns above before touching scratchStates.
            int[] next = scratchStates[depth];
            copyBoard(board, next);
            tryMove(next, col, row);

            // Step cost: with searchDepth 6, a child from depth 6 adds 0 and one from depth 5 adds
            // 1, so deeper lines cost more.
            best = Math.min(best, evaluate(next, depth - 1) + searchDepth - depth);
        }

        return Math.min(score, best);
    }


    /**
     * Clears the animation slots 9-12 but keeps 13-14, so the copy still knows which move would
     * undo the last one.
     */
    private static void copyBoard(int[] source, int[] target) {
        for (int i = 0; i < source.length; i++) {
            target[i] = source[i];
        }

        target[12] = 0;
        target[10] = 0;
        target[11] = 0;
        target[9] = 0;
    }


    /**
     * Picks a move at random, weighted by score: when uniform, each allowed move has weight 1;
     * otherwise the weight is (best - score) * mismatchPenalty + baseWeight, optionally squared.
     * Example: scores 40 and 30 give best 40 and weights 1 and 51, so the lower score is picked
     * far more often.
     */
    private static void aiMove(int[] board, boolean uniform) {
        nodeCount = 0;

        int[] moveScores = {-1, -1, -1, -1};
        int[] dx = {0, 0, -1, 1};
        int[] dy = {-1, 1, 0, 0};

        int emptyIdx = findEmptyIndex(board);
        int emptyRow = emptyIdx / 3;
        int emptyCol = emptyIdx - emptyRow * 3;
        int best = 0;

        for (int d = 0; d < 4; d++) {
            int col = emptyCol + dxOffsets[d];
            int row = emptyRow + dyOffsets[d];

            if ((col < 0) || (row < 0) || (col >= 3) || (row >= 3)) {
                continue;
            }

            // Every cell has at least two in-grid neighbours, so after skipping the undo move at
            // least one remains and total is at least 1.
            if ((col == board[13]) && (row == board[14])) {
                continue;
            }

            if (uniform) {
                moveScores[d] = 1;
                continue;
            }

            // Row 0 is free here because evaluate called with depth searchDepth only writes rows 1
            // to searchDepth.
            int[] next = scratchStates[0];
            copyBoard(board, next);
            tryMove(next, col, row);

            int score = evaluate(next, searchDepth);
            moveScores[d] = score;
            best = Math.max(best, score);
        }

        int total = 0;

        for (int d = 0; d < 4; d++) {
            if (moveScores[d] >= 0) {
                if (!uniform) {
                    moveScores[d] = (best - moveScores[d]) * mismatchPenalty + baseWeight;

                    if (squaredScoring) {
                        moveScores[d] *= moveScores[d];
                    }
                }

                total += moveScores[d];
            } else {
                // Disallowed directions get weight 0, so the roulette below never lands on them.
                moveScores[d] = 0;
            }
        }

        // Roulette pick: the first direction whose running weight total exceeds pick is played.
        int pick = Widget.randomRange(0, total - 1);
        int moved = 0;
        int running = 0;

        for (int d = 0; d < 4; d++) {
            running += moveScores[d];

            if (pick < running) {
                tryMove(board, emptyCol + dx[d], emptyRow + dy[d]);
                moved = 1;
                break;
            }
        }
    }


    private static int manhattan(int x1, int y1, int x2, int y2) {
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }


    /**
     * A board is solved exactly when every nonzero tile sits on its home index, since each
     * misplaced tile adds a positive weighted distance.
     */
    private static boolean isSolved(int[] board) {
        return evaluate(board, 0) == 0;
    }


    static void updateGame() {
        switch (state) {
            case GAME_MOVING:

                // Shows the hint message once per game unless HUD flag 4194304 is set.
                if (!hintShown && !Widget.hud.hasFlags(4194304)) {
                    Game.showMessage(65652);
                    hintShown = true;
                }

                // Until the first key move lands on board 0 nothing else runs; that move starts
                // the countdown.
                if (!pendingMove) {
                    if (tryKeyMove(boardStates[0])) {
                        pendingMove = true;
                        moveStartTime = nextRandom();
                    }

                    break;
                }

                // When the countdown expires the state switches to GAME_COVERED, but the per-side
                // loop below still runs on this tick.
                if (nextRandom() - moveStartTime >= moveTimeLimit) {
                    state = GAME_COVERED;
                    pendingMove = false;
                    moveStartTime = nextRandom();
                    // Clears board 0's undo record before the search starts solving that board in
                    // GAME_REVEALED.
                    clearMoveInfo(boardStates[0]);
                }

                for (int side = 0; side < 2; side++) {
                    // A side is ready again once slideTimes[side][0] has passed since its last
                    // move; a nonzero timestamp means it is still waiting.
                    if (nextRandom() - boardStates[side][12] > slideTimes[side][0]) {
                        boardStates[side][12] = 0;
                    }

                    if (boardStates[side][12] != 0) {
                        continue;
                    }

                    if (side == 0) {
                        tryKeyMove(boardStates[side]);
                    } else {
                        aiMove(boardStates[side], true);
                    }
                }

                break;

            case GAME_COVERED:
                // Progress through the 800-unit swap; at 400 each board is halfway between the two
                // homes and the two sizes.
                int clamped = Math.min(nextRandom() - moveStartTime, 800);

                for (int side = 0; side < 2; side++) {
                    boardX[side] = homeX[side] + (homeX[(1 - side)] - homeX[side]) * clamped
                            / 800;
                    boardY[side] = homeY[side] + (homeY[(1 - side)] - homeY[side]) * clamped
                            / 800;
                    animSize[side] = pieceSizes[side] + (pieceSizes[(1 - side)] - pieceSizes[side]) * clamped
                            / 800;
                }

                if (clamped >= 800) {
                    state = GAME_REVEALED;
                    Game.showMessage(65653);
                }

                break;

            case GAME_REVEALED:

                for (int side = 0; side < 2; side++) {
                    // Same readiness test with the crosswise duration, so a win is only checked
                    // after the last slide has finished.
                    if (nextRandom() - boardStates[side][12] > slideTimes[(1 - side)][1]) {
                        boardStates[side][12] = 0;
                    }

                    if (boardStates[side][12] != 0) {
                        continue;
                    }

                    // The first ready board found solved ends the round; mood moves up by 700 for
                    // the other index and down by 700 for this one.
                    if (isSolved(boardStates[side])) {
                        moveStartTime = nextRandom();
                        state = 3;

                        Game.changeMood(1 - side, 700);

                        Game.changeMood(side, -700);

                        selectedTile = side;
                        break;
                    }

                    // Keys drive board 1; the search on board 0 waits for the player's first move
                    // here, because pendingMove was cleared when the countdown ended.
                    if (side == 1) {
                        if (tryKeyMove(boardStates[side])) {
                            pendingMove = true;
                        }
                    } else {
                        if (!pendingMove) {
                            continue;
                        }

                        aiMove(boardStates[side], false);
                    }
                }

                // Scores are crossed: index 0 gets board 1's distance and index 1 gets board 0's;
                // each tick the higher one loses 3 mood and the other gains 3, as do both on a
                // tie.
                scores[0] = evaluate(boardStates[1], 0);
                scores[1] = evaluate(boardStates[0], 0);

                for (int side = 0; side < 2; side++) {
                    if (scores[side] > scores[(1 - side)]) {
                        Game.changeMood(side, -3);
                    } else {
                        Game.changeMood(side, 3);
                    }
                }

                break;

            case GAME_RESOLVED:

                // Finishes on any key, or at the latest on the 22nd update in this state, because
                // stepCounter is compared before it is incremented.
                if ((GameScreen.getEdgeKeys() != 0) || (stepCounter > 20)) {
                    Game.setWinner(1 - selectedTile);
                }

                stepCounter++;
                break;
        }

        animClock += 64;
    }


    /**
     * Each key group asks tryMove for one neighbour of the gap, which slides into it; all groups
     * use the gap position read before any move, and the result comes from the last matching
     * group.
     */
    private static boolean tryKeyMove(int[] board) {
        boolean moved = false;
        int keys = GameScreen.getEdgeKeys();

        if (keys != 0) {
            int emptyIdx = findEmptyIndex(board);
            int emptyRow = emptyIdx / 3;
            int emptyCol = emptyIdx - emptyRow * 3;

            if ((keys & 0xe00002) != 0) {
                moved = tryMove(board, emptyCol, emptyRow + 1);
            }

            if ((keys & 0x38000040) != 0) {
                moved = tryMove(board, emptyCol, emptyRow - 1);
            }

            if ((keys & 0x9200004) != 0) {
                moved = tryMove(board, emptyCol + 1, emptyRow);
            }

            if ((keys & 0x24800020) != 0) {
                moved = tryMove(board, emptyCol - 1, emptyRow);
            }
        }

        return moved;
    }


    /**
     * Fills the board background, draws each tile from the chosen sheet as frame tile + 1, slides
     * the last moved tile in from its old cell, puts bobbing arrows on the gap, and outlines the
     * board when borderAlpha > 0.
     */
    private static void drawTile(Graphics graphics, int[] board, int x, int y, int idx, boolean horizontal,
                                 boolean drawPieces, int borderAlpha, boolean hideHints) {
        // While HUD flag 1024 is set, the move timestamp is pushed forward by the frame delta,
        // which freezes both the slide and the readiness timers.
        if (Widget.hud.hasFlags(1024)) {
            board[12] = (board[12] + (int) (GameScreen.frameTime - lastFrameTime));
        }

        graphics.setColor(723723);
        graphics.fillRect(x + 1, y + 1, animSize[idx] - 2, animSize[idx] - 2);

        if (drawPieces) {
            // Uses the same durations updateGame uses for readiness, so a slide ends when that
            // side may move again.
            int slideDuration = state == GAME_MOVING ? slideTimes[idx][0] : slideTimes[(1 - idx)][1];

            int cell = horizontal ? tileWidth + 1 : tileHeight + 1;

            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    int tile = getTile(board, col, row);

                    // hideHints draws the gap too, as frame 1, which fills the solved board in
                    // GAME_RESOLVED.
                    if ((tile != 0) || hideHints) {
                        int slideX = 0;
                        int slideY = 0;

                        // The offset shrinks linearly to 0. Example: cell 30, a tile moved from
                        // column 2 to column 1, duration 300 with 100 elapsed: slideX = 30 * 1 *
                        // 200 / 300 = 20.
                        if ((board[9] == tile) && (board[12] != 0)
                                && (nextRandom() - board[12] < slideDuration)) {
                            slideX = cell * (board[10] - col) * (slideDuration - (nextRandom() - board[12]))
                                    / slideDuration;
                            slideY = cell * (board[11] - row) * (slideDuration - (nextRandom() - board[12]))
                                    / slideDuration;
                        }

                        int pieceIndex = horizontal ? 0 : 1;

                        pieceImages[pieceIndex].drawFrame(graphics, x + col * cell + slideX,
                                y + row * cell + slideY, tile + 1, (byte) 0);

                        continue;
                    }

                    // arrows on the empty cell only once its last slide has finished
                    if (!horizontal
                            || (board[12] != 0)
                            && (nextRandom() - board[12] < slideDuration)) {
                        continue;
                    }

                    // Arrows are drawn only toward in-grid neighbours, which are the tiles that
                    // can move into the gap.
                    int margin = cell / 18;
                    int arrowSize = cell / 8;
                    int bob = Widget.sin(animClock) * arrowSize / 256 / 5;

                    graphics.setColor(16777215);

                    if (row > 0) {
                        Widget.fillArrow(graphics, 6, x + col * cell + cell / 2 - arrowSize, y
                                + row * cell + margin + bob, arrowSize);
                    }

                    if (row < 2) {
                        Widget.fillArrow(graphics, 5, x + col * cell + cell / 2 - arrowSize, y
                                + row * cell + cell - margin - arrowSize - bob, arrowSize);
                    }

                    if (col > 0) {
                        Widget.fillArrow(graphics, 0, x + col * cell + margin + bob, y
                                + row * cell + cell / 2 - arrowSize, arrowSize);
                    }

                    if (col < 2) {
                        Widget.fillArrow(graphics, 3, x + col * cell + cell - margin - arrowSize - bob,
                                y + row * cell + cell / 2 - arrowSize, arrowSize);
                    }
                }
            }
        }

        if (borderAlpha > 0) {
            graphics.setColor(16777215 * borderAlpha / 255);
            graphics.drawRect(x + 1, y + 1, animSize[idx] - 3, animSize[idx] - 3);
            graphics.drawRect(x, y, animSize[idx] - 1, animSize[idx] - 1);
        }
    }


    static void paint(Graphics graphics) {
        if (Widget.hud.hasFlags(1024)) {
            moveStartTime += (int) (GameScreen.frameTime - lastFrameTime);
        }

        int zero = 0;
        int alpha = 255;
        int dir = 0;

        // stepCounter % 8 is folded to 0..4, giving alpha 0, 63, 127, 191, 255 and back down.
        if (state == GAME_RESOLVED) {
            int phase = stepCounter % 8;

            if (phase > 4) {
                phase = 8 - phase;
            }

            alpha = 255 * 2 * phase / 8;
            dir = stepCounter % 2 * 2 - 1;
        }

        // Both boards get a full-strength border while they swap.
        int fade = state == GAME_COVERED ? 255 : 0;


        // With HUD flag 1024 set in GAME_REVEALED, the boards are not drawn.
        if ((!Widget.hud.hasFlags(1024)) || (state != GAME_REVEALED)) {
            // Sheet 0 and the arrows go to the key-driven board: board 0 in GAME_MOVING and board
            // 1 afterwards.
            drawTile(graphics, boardStates[0], boardX[0], boardY[0], 0, state == GAME_MOVING,
                    state != GAME_COVERED,
                    selectedTile == 0 ? alpha : fade,
                    state == GAME_RESOLVED && selectedTile == 0
            );
            drawTile(graphics, boardStates[1], boardX[1], boardY[1], 1, state != GAME_MOVING,
                    state != GAME_COVERED,
                    selectedTile == 1 ? alpha : fade,
                    state == GAME_RESOLVED && selectedTile == 1
            );
        }


        // Countdown bar shown after the first move; it turns white once the elapsed time reaches
        // the limit.
        if ((state == GAME_MOVING) && !Widget.hud.hasFlags(4194304) &&
                (pendingMove)) {
            int color = 5592405;
            int elapsed = nextRandom() - moveStartTime;
            int limit = moveTimeLimit;

            if (elapsed >= limit) {
                color = 16777215;
            }

            Widget.drawProgressBar(graphics, Game.titleX, Game.titleY, Game.titleWidth,
                    Game.rowHeight, 1, 1, limit - elapsed, limit, color, 723723, 151484, false,
                    true, 630521, 15);
        }

        // Stored after drawTile has run, so both delta adjustments in this frame use the same
        // previous frame time.
        lastFrameTime = GameScreen.frameTime;
    }


    /**
     * Loads the two sheets only on the first call; every call re-runs setupLayout, which restarts
     * the game.
     */
    static void loadAssets(int unused, int loadSlot, int firstIndex, int secondIndex) {

        if (pieceImages == null) {
            pieceImages = new SpriteSheet[2];

            try {
                ResourceLoader.openPak("/sabotage", null, false, loadSlot)
                        .loadSheets(1, 0, pieceImages);
            }

            catch (IOException error) {
                throw new RuntimeException("Pak IOException. " + error.toString());
            }

            tileWidth = pieceImages[0].defaultRect[2];
            tileHeight = pieceImages[1].defaultRect[2];
        }

        setupLayout(firstIndex, secondIndex);
    }

}
