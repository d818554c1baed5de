/*
 * Runs a two-player memory match on a 4x4 grid: a human player and a computer opponent race to
 * find cells holding a randomly rolled target value. startLevel places two copies of each value 1
 * to 5 on the board and resets all shared static state. tick then steps a state machine: reveal
 * the values, hold them for a countdown, cover them, then let both cursors pick cells. playMove
 * scores hits or locks out a player after a miss, and paint draws whichever array the current
 * state shows.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameBoard {
	private static int cellSize;
	private static int originX;
	private static int originY;
	/**
	 * Hidden layout, indexed y*4+x: values 1..5 for unclaimed cells, -1 for empty or already
	 * claimed cells.
	 */
	private static int[] board;
	/**
	 * What the player sees: -3 draws nothing, -1 draws a covered tile, and a value of 1 or more
	 * draws that value's frame.
	 */
	private static int[] shadow;
	/**
	 * 0 = reveal sweep, 1 = memorise countdown, 2 = cover sweep, 3 = picking.
	 */
	private static int state = 0;
	private static int phaseTicks;
	private static int cursor;
	private static int phaseTicks2;
	/**
	 * -1 lets both pick, 0 or 1 locks out that player after a miss, and 2 locks out both until
	 * phaseTicks2 passes 10.
	 */
	private static int turn = -1;
	/**
	 * Hits in the current round; the third hit ends the round.
	 */
	private static int targetX;
	private static int level;
	private static int playerMoves;
	private static final int[][] colorTable = {
			{160, 160, 160},
			{60, 100, 160},
			{40, 80, 140}
	};
	private static int moveDelay;
	private static int aiDelay;
	private static int aiTimer;
	private static final int[] aiDelayTable = {60, 50, 40};
	private static int aiCounter = 0;
	private static int aiInterval = 3;
	private static final int[] aiIntervalTable = {9, 7, 5};
	private static boolean aiPlanned = false;
	private static int aiWinCell;
	private static final int[][] hintTable = {{4, 6, 10}, {6, 9, 16}, {20, 30, 50}};
	private static int aiBlockCell;
	private static final int[][] glowTable = {{20, 30, 200}, {27, 40, 200}, {50, 80, 200}};
	private static int aiX;
	private static int aiY;
	private static int[] cursorX = new int[2];
	private static int[] cursorY = new int[2];
	private static int[] hitCounts = new int[2];
	private static int total;

	/**
	 * Returns -2 for off-grid coordinates, so neighbour scans never match a target of 1 or more.
	 * For example, (x=3, y=2) maps to index 11.
	 */
	private static int getCell(int[] cells, int x, int y) {
		if ((x < 0) || (y < 0) || (x >= 4) || (y >= 4)) {
			return -2;
		}

		return cells[(y << 2) + x];
	}

	private static void setCell(int[] cells, int x, int y, int value) {
		cells[(y << 2) + x] = value;
	}

	/**
	 * Advances one frame; the sweeps in states 0 and 2 change one cell per call.
	 */
	static void tick() {
		switch (state) {
			case 0:
				// The cursor runs from 0 to 31. The first 16 ticks blank each cell to -3, and the
				// next 16 copy board into shadow. When the cursor reaches 32, the countdown
				// starts.
				if (cursor >= board.length) {
					if (cursor >= (board.length << 1)) {
						state = 1;

						RankingGame.showNotice(65660);
						phaseTicks = 0;

					} else {
						shadow[(cursor - board.length)] = board[(cursor - board.length)];
					}
				} else {
					shadow[cursor] = -3;
				}
				cursor += 1;
				return;
			case 1:
				phaseTicks += 1;

				// The hold gets shorter each level. With moveDelay 100, it takes 101 ticks at
				// level 0, 51 at level 1 and 34 at level 2.
				if (phaseTicks > moveDelay / (level + 1)) {
					state = 2;

					// Re-copies the board so every cell shows its value before the cover sweep
					// starts.
					for (int i = 0; i < shadow.length; i++) {
						shadow[i] = board[i];
					}
					cursor = 0;
				}
				break;
			case 2:
				if (cursor >= board.length) {
					state = 3;
					if (level == 0) {
						RankingGame.showMessage(65661);
					} else {
						LocalizedText.layout(65661, 0);
						RankingGame.showNotice(65661);
					}

					rollTarget();
				} else {
					shadow[cursor] = -1;
				}
				cursor += 1;
				return;
			case 3:
				if (turn == 2) {
					// The counter is compared before it is incremented, so both players unlock on
					// the 11th tick.
					if (phaseTicks2++ >= 10) {
						turn = -1;
					}
				}
				if (!isTurnBlocked(0)) {
					int keys = Screen.pollKeys();
					if (keys != 0) {
						// Move the player's cursor, or pick the cell under it
						if ((keys & 0xE00002) != 0) {
							cursorY[0] = Math.max(0, cursorY[0] - 1);
						} else if ((keys & 0x38000040) != 0) {
							cursorY[0] = Math.min(3, cursorY[0] + 1);
						} else if ((keys & 0x9200004) != 0) {
							cursorX[0] = Math.max(0, cursorX[0] - 1);
						} else if ((keys & 0x24800020) != 0) {
							cursorX[0] = Math.min(3, cursorX[0] + 1);
						} else if ((keys & 0x2000100) != 0) {
							playMove(0);
						}
					}
				}
				if (!isTurnBlocked(1)) {
					aiTimer += 1;
					// resetAi starts the timer at a random value, so each wait lasts between
					// aiDelay/2 and aiDelay ticks.
					if (aiTimer > aiDelay) {
						if (!aiPlanned) {
							boolean ok = false;
							int tries = 50;
							while (!ok) {
								tries--;
								// Accepts a random cell if it holds the target. Otherwise it
								// accepts the cell with chance 1/aiWinCell when a neighbour holds
								// the target, or with chance 1/aiBlockCell in any case.
								aiX = GraphicsUtil.randomRange(0, 3);
								aiY = GraphicsUtil.randomRange(0, 3);
								boolean valFound = getCell(board, aiX, aiY) == total;
								boolean blocked = false;
								for (int dx = aiX - 1; dx <= aiX + 1; dx++) {
									for (int dy = aiY - 1; dy <= aiY + 1; dy++) {
										if (((dx != aiX) || (dy != aiY)) && (getCell(board, dx, dy) == total)) {
											blocked = true;
										}
									}
								}
								if ((valFound) || ((blocked) && (GraphicsUtil.randomRange(1, aiWinCell) == 1)) || (GraphicsUtil.randomRange(1, aiBlockCell) == 1)) {
									ok = true;
								}
								// While tries remain, the AI does not pick the cell its cursor
								// already sits on. Cells whose shadow is not -1 are always
								// rejected.
								if ((tries > 0) && (aiX == cursorX[1]) && (aiY == cursorY[1])) {
									ok = false;
								}
								if (getCell(shadow, aiX, aiY) != -1) {
									ok = false;
								}
							}
							aiPlanned = true;
						}
						// The AI cursor moves only every aiInterval-th tick, one step along the
						// axis with the larger distance. Ties go to the vertical axis.
						if (aiCounter++ % aiInterval == 0) {
							int dx = Math.abs(cursorX[1] - aiX);
							int dy = Math.abs(cursorY[1] - aiY);
							if ((dx == 0) && (dy == 0)) {
								playMove(1);
								resetAi();
								return;
							}
							if (dx > dy) {
								if (cursorX[1] > aiX) {
									cursorX[1] -= 1;
								} else {
									cursorX[1] += 1;
								}
							} else if (cursorY[1] > aiY) {
								cursorY[1] -= 1;
							} else {
								cursorY[1] += 1;
							}
						}
					}
				}
		}
	}

	/**
	 * Keeps rolling 1..5 until the value exists somewhere on the board. At least one unclaimed
	 * cell must remain for the loop to end.
	 */
	private static void rollTarget() {
		do {
			total = GraphicsUtil.randomRange(1, 5);
			boolean valFound = false;
			for (int i = 0; i < board.length; i++) {
				if (board[i] == total) {
					valFound = true;
					break;
				}
			}
			if (valFound) {
				break;
			}
		} while (true);

		resetAi();
	}

	/**
	 * On a hit, the cell is revealed in shadow and cleared in board. After every third hit the
	 * level rises. The match ends at level 3, or when either side passes 4 hits; a tie goes to
	 * player 1. Otherwise a new reveal sweep starts.
	 */
	private static void playMove(int idx) {
		if (isTurnBlocked(idx)) {
			return;
		}

		if (getCell(board, cursorX[idx], cursorY[idx]) == total) {
			hitCounts[idx] += 1;
			if (idx == 0) {
				playerMoves += 1;
			}
			setCell(shadow, cursorX[idx], cursorY[idx], total);
			setCell(board, cursorX[idx], cursorY[idx], -1);
			targetX += 1;
			if (targetX >= 3) {
				targetX = 0;
				level += 1;

				if ((level >= 3) || (hitCounts[0] > 4) || (hitCounts[1] > 4)) {
					level = 0;
					RankingGame.selectPlayer(hitCounts[0] > hitCounts[1] ? 0 : 1);
				} else {
					state = 0;
					if (playerMoves > 1) {
						RankingGame.showMessage(65662);
					} else {
						RankingGame.showMessage(65663);
					}
					playerMoves = 0;
					cursor = 0;
				}
			} else {
				rollTarget();
			}
			turn = -1;
		} else {
			Sound.playSfx(196621, 0);
			// A miss locks out the caller. If the other player is already locked, both are locked
			// for the short cooldown.
			if (turn != 2) {
				if (turn == 1 - idx) {
					turn = 2;
					phaseTicks2 = 0;
				} else {
					turn = idx;
				}
			}
		}
	}

	private static void resetAi() {
		aiPlanned = false;
		aiTimer = GraphicsUtil.randomRange(0, aiDelay / 2);
	}

	private static boolean isTurnBlocked(int idx) {
		return (turn == idx) || (turn == 2);
	}

	private static SpriteSheet[] sprites;

	static void paint(Graphics g) {
		g.setColor(723723);
		g.fillRect(originX, originY, 4 * cellSize, 4 * cellSize);
		// Cells are hidden during states 0 to 2 when theme flag 1024 is set. State 1 reads board
		// directly, while the other states read shadow.
		if (((state != 1) && (state != 2) && (state != 0)) || (!GraphicsUtil.theme.isEnabled(1024))) {
			for (int x = 0; x < 4; x++) {
				for (int y = 0; y < 4; y++) {
					int val = -1;
					if (((state == 3) || (state == 2)) || (state == 0)) {
						val = getCell(shadow, x, y);
					} else {
						val = getCell(board, x, y);
					}
					if (val >= 1) {
						sprites[0].paintFrame(g, originX + x * cellSize, originY + y * cellSize, val, (byte) 0);
					} else if (val == -1) {
						sprites[2].paintFrame(g, originX + x * cellSize, originY + y * cellSize, 1, (byte) 0);
					}
				}
			}
		}
		if (state == 3) {
			for (int i = 0; i < 2; i++) {
				int col = i + 1;
				if (isTurnBlocked(i)) {
					// The cursor uses frames 1 and 2 while active and frames 3 and 4 while locked
					// out.
					col += 2;
				}
				sprites[1].paintFrame(g, originX + cursorX[i] * cellSize, originY + cursorY[i] * cellSize, col, (byte) 0);
			}
		}
		RankingGame.drawScoreBar(g, hitCounts[0], hitCounts[1]);

		int boxX = (RankingGame.panelX + (RankingGame.panelWidth - cellSize) / 2) + 1;
		int boxY = (RankingGame.panelY + (RankingGame.panelHeight - sprites[0].frameBounds[3]) / 2) + 1;

		if (state == 3) {
			sprites[0].paintFrame(g, boxX, boxY, total, (byte) 0);
		}
		if (state == 1) {
			int col = 5592405;
			// The bar shows the ticks remaining in the countdown. It switches colour once
			// phaseTicks reaches the limit.
			int maxTicks = moveDelay / (level + 1);
			if (phaseTicks >= maxTicks) {
				col = 16777215;
			}
			GraphicsUtil.drawProgressBar(g, RankingGame.labelX, RankingGame.labelY, RankingGame.digitWidth, RankingGame.innerHeight, 1, 1, maxTicks - phaseTicks, maxTicks, col, 723723, 151484, true, 630521, 5);
		}
	}

	static void startLevel(int theme, int country, int language) {
		// The sprites load only once. cellSize comes from the first sheet's frameBounds[2] plus
		// one.
		if (sprites == null) {
			sprites = new SpriteSheet[3];
			try {
				Storage.loadPackage("/hustle", null, false, theme).fillFromEntries(1, 0, sprites);
			} catch (IOException ioe) {

				throw new RuntimeException("Pak IOException. " + ioe.toString());
			}
			cellSize = sprites[0].frameBounds[2] + 1;
		}

		// Difficulty selects the row of each table, and column 1 is always used. The AI delay and
		// interval ignore difficulty, at 50 and 7.
		moveDelay = colorTable[RankingGame.difficulty][1];
		aiDelay = aiDelayTable[1];
		aiInterval = aiIntervalTable[1];
		aiWinCell = glowTable[RankingGame.difficulty][1];
		aiBlockCell = hintTable[RankingGame.difficulty][1];

		int size = cellSize << 2;
		originX = RankingGame.boardLeft + (RankingGame.boardWidth - size) / 2;
		// Centres the grid horizontally in the board area and vertically between boardX and
		// panelY.
		int offsetY = ((RankingGame.panelY - RankingGame.boardX - size) / 2);
		originY = RankingGame.boardX + offsetY;
		board = new int[16];
		shadow = new int[16];

		state = 0;
		cursor = 0;

		for (int i = 0; i < board.length; i++) {
			board[i] = -1;
		}
		for (int i = 0; i < board.length; i++) {
			shadow[i] = -1;
		}
		for (int i = 0; i < 2; i++) {
			hitCounts[i] = 0;
		}

		// Places two copies of each value on distinct random empty cells. This fills 10 of the 16
		// cells, so the retry loop always finds space.
		for (int i = 1; i <= 5; i++) {
			for (int j = 0; j < 2; j++) {
				int x;
				int y;

				do {
					x = GraphicsUtil.randomRange(0, 3);
					y = GraphicsUtil.randomRange(0, 3);
				} while (getCell(board, x, y) != -1);

				setCell(board, x, y, i);
			}
		}

		turn = -1;
		targetX = 0;
		level = 0;
		playerMoves = 0;
	}
}
