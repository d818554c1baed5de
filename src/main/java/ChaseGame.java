/*
 * Runs a two-sided race on a 6x6 grid. Each side's runner moves by itself, bounces off the edges
 * and must reach two shared targets in order, and the sides steer only by placing direction arrows
 * with a cursor. load loads the sprites once and calls initLevel, which sizes the board and calls
 * setupBoard. update then advances the runners, moves side 0's cursor from keys and drives side
 * 1's cursor, and draw paints the same static state. Planning and scoring run their simulations on
 * the copies scratchState, bestState, distanceMap and cellVisits.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ChaseGame
{
	/**
	 * Indexed by Game.saveSlot in initLevel, this scales side 1's runner step and
	 * ENEMY_SPEED_PERCENT_BY_LEVEL_2 scales side 0's; PLAYER_SPEED_PERCENT_BY_LEVEL supplies the
	 * other factor.
	 */
	private static final int ENEMY_SPEED_PERCENT_BY_LEVEL[] = { 50, 80, 105 };
	private static final int ENEMY_SPEED_PERCENT_BY_LEVEL_2[] = { 70, 70, 76 };
	private static final int PLAYER_SPEED_PERCENT_BY_LEVEL[] = { 30, 40, 60 };
	private static final int TURN_DELAY_BY_LEVEL[] = { 20, 20, 20 };
	/**
	 * Both tables are indexed [Game.saveSlot][enemyLevel]: the first gives the frames before side
	 * 1's cursor starts acting, the second how many frames apart its moves fall.
	 */
	private static final int ENEMY_DELAY_BY_LEVEL[][] = { { 60, 40, 20 }, { 40, 35, 15 }, { 30, 20, 10 } };
	private static final int ENEMY_COUNT_BY_LEVEL[][] = { { 8, 6, 4 }, { 5, 4, 3 }, { 5, 3, 2 } };
	private static int enemyMoveInterval;
	private static int frameCounter;
	private static int aiInterval = 3;
	static int tickCount = 0;
	private static int turnDelay;
	/**
	 * Set once planEnemyPath has picked aiGoalX/aiGoalY, and cleared only when side 1's cursor
	 * reaches that cell and places its arrow, so the plan is not recomputed on the way.
	 */
	private static boolean paused = false;
	private static SpriteSheet[] sprites;
	private static int tileSize;
	/**
	 * Board cells indexed y*6+x: -1 empty, 0..3 an arrow pointing that way, 4 a target; cellTimers
	 * holds each arrow's remaining life at the same index.
	 */
	private static int[] cellTypes;
	private static int[] cellVisits;
	private static int[] distanceMap;
	private static int[] cellTimers;
	private static int[] targetX, targetY;
	/**
	 * Runner state per side, also copied into scratchState and bestState: [0] x, [1] y, [2]
	 * direction 0..3, [3] targets reached, [4] smallest Manhattan distance to the current target
	 * since the last hit (1000 means none yet), [5] simulated step of the last hit.
	 */
	private static int[][] pathStates;
	private static int[] scratchState;
	private static int[] bestState;
	private static int aiGoalX, aiGoalY;
	private static int alertTimer;
	private static int[] playerOffset = new int[2];
	private static int[] playerStep = new int[2];
	/**
	 * Per-direction x and y deltas: 0 moves up (y-1), 1 down, 2 left, 3 right, matching the arrow
	 * values in cellTypes.
	 */
	private static final int HORIZONTAL_ZERO[] = { 0, 0, -1, 1 };
	private static final int HORIZONTAL_DIRS[] = { -1, 1, 0, 0 };
	private static int[][] turnChoice = new int[2][2];
	/**
	 * Cursor cells, not runners: index 0 moves by keys, index 1 by moveEnemy.
	 */
	private static int[] enemyX = new int[2];
	private static int[] enemyY = new int[2];
	private static int frameWidth;
	/**
	 * 1 after a runner has reached both targets; frameWidth then holds the winning side and
	 * alertTimer counts down to Game.setWinner.
	 */
	private static int stateFlag;
	private static int boardX, boardY;
	private static int spriteWidth;

	private static int cellAt(int[] grid, int x, int y)
	{
		// Off-board cells read as -2, which no caller treats as empty (-1) or as an arrow (0..3).
		if (x < 0 || y < 0 || x >= 6 || y >= 6)
			return -2;
		return grid[(y * 6) + x];
	}

	private static void setCell(int[] grid, int x, int y, int value)
	{
		grid[(y * 6) + x] = value;
	}

	private static void clearState(int[] state)
	{
		// Zeroing, then resetting, leaves a state at (0,0) facing up, with no targets and the
		// distance sentinel 1000.
		for (int i = 0; i < state.length; i++)
			state[i] = 0;
		resetState(state);
	}

	private static void resetState(int[] state)
	{
		state[4] = 1000;
	}

	private static void initLevel(int playerLevel, int enemyLevel)
	{
		enemyMoveInterval = ENEMY_DELAY_BY_LEVEL[Game.saveSlot][enemyLevel];
		aiInterval = ENEMY_COUNT_BY_LEVEL[Game.saveSlot][enemyLevel];
		turnDelay = TURN_DELAY_BY_LEVEL[enemyLevel];
		// Steps add to a per-cell progress of 1024 each update, e.g. level 0 with slot 0 gives
		// 30*70/100 = 21, so the runner moves a cell every 49 updates (21*49 = 1029).
		playerStep[0] = (PLAYER_SPEED_PERCENT_BY_LEVEL[playerLevel] * ENEMY_SPEED_PERCENT_BY_LEVEL_2[Game.saveSlot]) / 100;
		playerStep[1] = (PLAYER_SPEED_PERCENT_BY_LEVEL[enemyLevel] * ENEMY_SPEED_PERCENT_BY_LEVEL[Game.saveSlot]) / 100;
		int boardPixels = tileSize * 6;
		boardX = Game.leftX + ((Game.panelWidth - boardPixels) / 2);
		int offsetY = ((Game.menuY - Game.topY) - boardPixels) / 2;
		boardY = Game.topY + offsetY;
		// New arrays each level drop every arrow and timer of the previous one; setupBoard needs
		// them allocated.
		cellTypes = new int[36];
		cellVisits = new int[36];
		distanceMap = new int[36];
		cellTimers = new int[36];
		targetX = new int[2];
		targetY = new int[2];
		pathStates = new int[2][6];
		scratchState = new int[6];
		bestState = new int[6];
		setupBoard();
	}

	private static void setupBoard()
	{
		for (int idx = 0; idx < cellTypes.length; idx++)
			cellTypes[idx] = -1;
		for (int side = 0; side < 2; side++)
		{
			clearState(pathStates[side]);
			// Side 0 starts bottom-left and side 1 bottom-right, both facing up, each cursor on
			// its runner's cell.
			pathStates[side][0] = side * 5;
			pathStates[side][1] = 5;
			pathStates[side][2] = 0;
			enemyX[side] = pathStates[side][0];
			enemyY[side] = pathStates[side][1];
			playerOffset[side] = 0;
			chooseTurn(side);
		}
		for (int side = 0; side < 2; side++)
		{
			int overlap = 0;
			do
			{
				overlap = 0;
				// Targets are drawn with randomRange(1, 4), and the second is redrawn until it
				// shares neither row nor column with the first.
				targetX[side] = Widget.randomRange(1, 4);
				targetY[side] = Widget.randomRange(1, 4);
				for (int other = 0; other < side; other++)
					if (targetX[side] == targetX[other] || targetY[side] == targetY[other])
						overlap = 1;
			} while (overlap != 0);
			// Value 4 keeps arrows off the target, since tryEnemyMove places only on -1 cells.
			setCell(cellTypes, targetX[side], targetY[side], 4);
		}
		planEnemyPath();
		stateFlag = 0;
	}

	/**
	 * Runs state forward up to maxSteps moves over map, which callers pass as a copy because
	 * landing on an arrow consumes it. It returns 2 once both targets are hit, otherwise the count
	 * reached. state[5] gets the step, plus stepBase, of the latest hit, and with markVisited
	 * every empty cell passed becomes 4.
	 */
	private static int searchPath(int[] state, int[] map, int maxSteps, int stepBase, boolean markVisited)
	{
		for (int step = 0; step < maxSteps; step++)
		{
			int prevStepIdx = state[3];
			stepState(state, map);
			// A hit resets the sentinel so state[4] always refers to the target now pursued.
			if (state[3] > prevStepIdx)
			{
				state[5] = step + stepBase;
				state[4] = 1000;
			}
			// Must return before targetX is indexed with state[3] == 2, past the two targets.
			if (state[3] >= 2)
				return 2;
			int dist = manhattanDistance(state[0], state[1], targetX[state[3]], targetY[state[3]]);
			if (dist < state[4])
				state[4] = dist;
			if (markVisited && cellAt(map, state[0], state[1]) == -1)
				setCell(map, state[0], state[1], 4);
		}
		return state[3];
	}

	private static int manhattanDistance(int x, int y, int tx, int ty)
	{
		return Math.abs(x - tx) + Math.abs(y - ty);
	}

	/**
	 * Chooses where side 1 should place its arrow turnChoice[1][0]. For each side it simulates
	 * turnDelay steps unchanged as a baseline, then walks the real path. At each empty cell first
	 * entered from step 1 on, it simulates the rest of the path as if the arrow lay there. Side 1
	 * scores targets gained and side 0 targets lost; bestScore carries across both sides.
	 */
	private static void planEnemyPath()
	{
		aiGoalX = -1;
		int bestScore = 0;
		for (int side = 0; side < 2; side++)
		{
			resetState(pathStates[side]);
			copyState(pathStates[side], scratchState);
			copyState(cellTypes, distanceMap);
			int baseResult = searchPath(scratchState, distanceMap, turnDelay, 0, false);
			int refDist = scratchState[4];
			int refSteps = scratchState[5];
			copyState(pathStates[side], bestState);
			copyState(cellTypes, cellVisits);
			// Passed cells are marked so a cell crossed twice is tried only at its first crossing,
			// and the start cell never.
			setCell(cellVisits, bestState[0], bestState[1], 4);
			for (int stepIdx = 0; stepIdx < turnDelay && bestState[3] < 2; stepIdx++)
			{
				stepState(bestState, cellVisits);
				if (stepIdx >= 1)
				{
					if (cellAt(cellVisits, bestState[0], bestState[1]) == -1 && cellAt(cellTypes, bestState[0], bestState[1]) == -1)
					{
						copyState(bestState, scratchState);
						copyState(cellVisits, distanceMap);
						// The runner would land on the arrow, so it takes that direction and the
						// edge bounce, as in advanceState.
						scratchState[2] = turnChoice[1][0];
						turnAtEdge(scratchState);
						int result = searchPath(scratchState, distanceMap, turnDelay - stepIdx, stepIdx, false);
						int stepsAfter = scratchState[5];
						// E.g. side 1 reaching 0 targets in the baseline and 1 with the arrow
						// scores 1; side 0 dropping from 1 to 0 also scores 1.
						int score = (side == 1) ? (result - baseResult) : (baseResult - result);
						// Ties break by side: side 1 prefers an earlier hit or a closer approach
						// to the next target, side 0 a later hit or a farther approach; a score of
						// zero wins only on distance.
						if (((side == 1)
								&& (((score > bestScore) || ((score == bestScore) && (score > 0) && (stepsAfter < refSteps)))
										|| ((score == bestScore) && (((bestScore == 0) && (scratchState[4] < refDist))
												|| ((bestScore > 0) && (stepsAfter <= refSteps) && (scratchState[4] < refDist))))))
								|| ((side == 0)
										&& (((score > bestScore) || ((score == bestScore) && (score > 0) && (stepsAfter > refSteps)))
												|| ((score == bestScore)
														&& (((bestScore == 0) && (scratchState[4] > refDist))
																|| ((bestScore > 0) && (stepsAfter >= refSteps) && (scratchState[4] > refDist)))))))
						{
							aiGoalX = bestState[0];
							aiGoalY = bestState[1];
							bestScore = score;
							refSteps = stepsAfter;
							refDist = scratchState[4];
						}
					}
					setCell(cellVisits, bestState[0], bestState[1], 4);
				}
			}
		}
		// An unset aiGoalX of -1 reads as -2, so this runs exactly when no cell was chosen: it
		// marks side 1's simulated path and draws random cells until one is off it, keeping the
		// last draw after 100 tries.
		if (cellAt(cellTypes, aiGoalX, aiGoalY) != -1)
		{
			copyState(pathStates[1], scratchState);
			copyState(cellTypes, distanceMap);
			searchPath(scratchState, distanceMap, turnDelay, 0, true);
			int tries = 100;
			do
			{
				aiGoalX = Widget.randomRange(0, 5);
				aiGoalY = Widget.randomRange(0, 5);
			} while ((--tries > 0) && (cellAt(distanceMap, aiGoalX, aiGoalY) != -1));
		}
		paused = true;
	}

	/**
	 * Steps side 1's cursor one cell toward the goal along the larger gap, ties going along y. On
	 * arrival it places the arrow, clears paused and restarts frameCounter, so the next plan waits
	 * past enemyMoveInterval again.
	 */
	private static void moveEnemy()
	{
		int dx = Math.abs(enemyX[1] - aiGoalX);
		int dy = Math.abs(enemyY[1] - aiGoalY);
		if ((dx == 0) && (dy == 0))
		{
			tryEnemyMove(1);
			paused = false;
			frameCounter = 0;
		}
		else if (dx > dy)
		{
			if (enemyX[1] > aiGoalX)
				enemyX[1]--;
			else
				enemyX[1]++;
		}
		else if (enemyY[1] > aiGoalY)
			enemyY[1]--;
		else
			enemyY[1]++;
	}

	private static void copyState(int[] src, int[] dst)
	{
		// Copies only the overlapping length, letting 6-int states and 36-cell maps share this
		// helper.
		for (int i = 0; (i < src.length) && (i < dst.length); i++)
			dst[i] = src[i];
	}

	private static void stepState(int[] state, int[] map)
	{
		advanceState(state, map, null);
	}

	/**
	 * Moves one cell. Landing on an arrow takes its direction and removes it from map, then the
	 * runner reverses if blocked and bounces at the edge. Reaching target state[3] counts a hit.
	 * stepState passes no avoid state, so simulations ignore the other runner.
	 */
	private static void advanceState(int[] state, int[] map, int[] avoid)
	{
		state[0] += HORIZONTAL_ZERO[state[2]];
		state[1] += HORIZONTAL_DIRS[state[2]];
		int cellValue = cellAt(map, state[0], state[1]);
		if ((cellValue >= 0) && (cellValue <= 3))
		{
			state[2] = cellValue;
			setCell(map, state[0], state[1], -1);
		}
		turnAtObstacle(state, avoid);
		turnAtEdge(state);
		int stepIdx = state[3];
		if ((state[0] == targetX[stepIdx]) && (state[1] == targetY[stepIdx]))
			state[3]++;
	}

	private static void turnAtObstacle(int[] state, int[] avoid)
	{
		// Reverses when the next cell is the other runner's cell or the cell that runner is about
		// to enter.
		if ((avoid != null) && ((((state[0] + HORIZONTAL_ZERO[state[2]]) == avoid[0])
				&& ((state[1] + HORIZONTAL_DIRS[state[2]]) == avoid[1]))
				|| (((state[0] + HORIZONTAL_ZERO[state[2]]) == (avoid[0] + HORIZONTAL_ZERO[avoid[2]]))
						&& ((state[1] + HORIZONTAL_DIRS[state[2]]) == (avoid[1] + HORIZONTAL_DIRS[avoid[2]])))))
			if (state[2] == 0)
				state[2] = 1;
			else if (state[2] == 1)
				state[2] = 0;
			else if (state[2] == 2)
				state[2] = 3;
			else if (state[2] == 3)
				state[2] = 2;
	}

	/**
	 * Reverses at the edge the runner faces, e.g. moving up (0) on row 0 turns to down (1).
	 */
	private static void turnAtEdge(int[] state)
	{
		if ((state[2] == 0) && (state[1] == 0))
			state[2] = 1;
		else if ((state[2] == 1) && (state[1] == 5))
			state[2] = 0;
		else if ((state[2] == 2) && (state[0] == 0))
			state[2] = 3;
		else if ((state[2] == 3) && (state[0] == 5))
			state[2] = 2;
	}

	static void update()
	{
		// After a win, update only waits for alertTimer or a key before reporting the winner.
		if (stateFlag == 1)
		{
			alertTimer--;
			if ((GameScreen.getEdgeKeys() != 0) || (alertTimer <= 0))
				Game.setWinner(frameWidth);
			return;
		}
		for (int side = 0; side < 2; side++)
		{
			// Progress toward the next cell in 1024ths; draw also uses it to slide the sprite.
			playerOffset[side] += playerStep[side];
			if ((playerOffset[side] >> 10) > 0)
			{
				playerOffset[side] = 0;
				int prevStep = pathStates[side][3];
				// The live board is passed, so an arrow the runner lands on is used up; the other
				// runner's state is the obstacle.
				advanceState(pathStates[side], cellTypes, pathStates[1 - side]);
				int newStep = pathStates[side][3];
				if (newStep > prevStep)
				{
					if (newStep < 2)
					{
						if (side == 0)
							Game.showNotice(65654, 3500);
						if (side == 1)
							Game.showNotice(65655, 3500);
					}
					Game.changeMood(side, 700);
					Game.changeMood(1 - side, -100);
				}
				// Both targets reached: play freezes for a 20-frame countdown with the winner kept
				// in frameWidth.
				if (pathStates[side][3] >= 2)
				{
					frameWidth = side;
					stateFlag = 1;
					alertTimer = 20;
					Game.changeMood(side, 1000);
					Game.changeMood(1 - side, 0);
					return;
				}
			}
			// Leading in targets gives +1 mood per frame and trailing -1; the lookahead below adds
			// 1 if the current arrows lead to a hit within turnDelay steps.
			if (pathStates[side][3] > pathStates[1 - side][3])
				Game.changeMood(side, 1);
			if (pathStates[side][3] < pathStates[1 - side][3])
				Game.changeMood(side, -1);
			copyState(pathStates[side], scratchState);
			copyState(cellTypes, distanceMap);
			searchPath(scratchState, distanceMap, turnDelay, 0, false);
			if (scratchState[3] > pathStates[side][3])
				Game.changeMood(side, 1);
		}
		int keys = GameScreen.getEdgeKeys();
		// Only the first matching mask acts: the first two move side 0's cursor up and down, the
		// next two left and right, clamped to the board, and the last places its arrow.
		if (keys != 0)
			if ((keys & 0xE00002) != 0)
				enemyY[0] = Math.max(0, enemyY[0] - 1);
			else if ((keys & 0x38000040) != 0)
				enemyY[0] = Math.min(5, enemyY[0] + 1);
			else if ((keys & 0x9200004) != 0)
				enemyX[0] = Math.max(0, enemyX[0] - 1);
			else if ((keys & 0x24800020) != 0)
				enemyX[0] = Math.min(5, enemyX[0] + 1);
			else if ((keys & 0x2000100) != 0)
				tryEnemyMove(0);
		// frameCounter resets only when side 1 places an arrow, so past enemyMoveInterval it plans
		// each unpaused frame and moves every aiInterval-th frame, e.g. past 60 frames, then every
		// 8th.
		frameCounter++;
		if (frameCounter > enemyMoveInterval)
		{
			if (!paused)
				planEnemyPath();
			if ((tickCount++ % aiInterval) == 0)
				moveEnemy();
		}
		decayCellTimers();
	}

	/**
	 * Places side's current arrow at its cursor if the cell is empty, with 300 frames of life. The
	 * cursor then steps the way the arrow points and the queue advances. Lookahead counts before
	 * and after change moods: own gain or loss ±300, an opponent gain -700 to the placer and +100
	 * to the opponent, an opponent loss the reverse. Returns whether it placed.
	 */
	private static boolean tryEnemyMove(int side)
	{
		if (cellAt(cellTypes, enemyX[side], enemyY[side]) == -1)
		{
			copyState(pathStates[side], scratchState);
			copyState(cellTypes, distanceMap);
			searchPath(scratchState, distanceMap, turnDelay, 0, false);
			int beforeSelf = scratchState[3];
			copyState(pathStates[1 - side], scratchState);
			copyState(cellTypes, distanceMap);
			searchPath(scratchState, distanceMap, turnDelay, 0, false);
			int beforeOther = scratchState[3];
			setCell(cellTypes, enemyX[side], enemyY[side], turnChoice[side][0]);
			setCell(cellTimers, enemyX[side], enemyY[side], 300);
			enemyX[side] = Widget.clamp(enemyX[side] + HORIZONTAL_ZERO[turnChoice[side][0]], 0, 5);
			enemyY[side] = Widget.clamp(enemyY[side] + HORIZONTAL_DIRS[turnChoice[side][0]], 0, 5);
			chooseTurn(side);
			copyState(pathStates[side], scratchState);
			copyState(cellTypes, distanceMap);
			searchPath(scratchState, distanceMap, turnDelay, 0, false);
			int afterSelf = scratchState[3];
			copyState(pathStates[1 - side], scratchState);
			copyState(cellTypes, distanceMap);
			searchPath(scratchState, distanceMap, turnDelay, 0, false);
			int afterOther = scratchState[3];
			if (afterSelf > beforeSelf)
				Game.changeMood(side, 300);
			if (afterSelf < beforeSelf)
				Game.changeMood(side, -300);
			if (afterOther > beforeOther)
			{
				Game.changeMood(side, -700);
				Game.changeMood(1 - side, 100);
			}
			if (afterOther < beforeOther)
			{
				Game.changeMood(side, 100);
				Game.changeMood(1 - side, -700);
			}
			return true;
		}
		return false;
	}

	/**
	 * The test reads the timer before decrementing, so an arrow set to 300 clears on the 302nd
	 * call; targets (4) never expire.
	 */
	private static void decayCellTimers()
	{
		for (int idx = 0; idx < cellTypes.length; idx++)
			if ((cellTypes[idx] == 0) || (cellTypes[idx] == 1) || (cellTypes[idx] == 2) || (cellTypes[idx] == 3))
				if (cellTimers[idx]-- < 0)
					cellTypes[idx] = -1;
	}

	/**
	 * Moves the queued arrow into the current slot and redraws the queue until it differs, so
	 * consecutive arrows never point the same way.
	 */
	private static void chooseTurn(int side)
	{
		turnChoice[side][0] = turnChoice[side][1];
		do
			turnChoice[side][1] = Widget.randomRange(0, 3);
		while (turnChoice[side][1] == turnChoice[side][0]);
	}

	/**
	 * Paints back to front: 2x2-cell background tiles, arrows, targets, cursors, runners, target
	 * markers, score bar and side 0's current arrow in the menu area.
	 */
	static void draw(Graphics g)
	{
		for (int x = 0; x < 3; x++)
		{
			for (int y = 0; y < 3; y++)
			{
				int px = boardX + ((x * 2) * tileSize);
				int py = boardY + ((y * 2) * tileSize);
				sprites[6].drawFrame(g, px, py, 1, (byte) 0);
			}
		}
		for (int cx = 0; cx < 6; cx++)
		{
			for (int cy = 0; cy < 6; cy++)
			{
				int cell = cellAt(cellTypes, cx, cy);
				int visit = cellAt(cellTimers, cx, cy);
				// Arrows with under 40 frames left blink, hidden whenever the timer is a multiple
				// of 3.
				if ((cell >= 0) && (cell <= 3) && ((visit >= 40) || ((visit % 3) != 0)))
					sprites[0].drawFrame(g, boardX + (cx * tileSize), boardY + (cy * tileSize), cell + 1, (byte) 0);
			}
		}
		for (int pl = 0; pl < 2; pl++)
			sprites[7].drawFrame(g, boardX + (targetX[pl] * tileSize), boardY + (targetY[pl] * tileSize), 1, (byte) 0);
		for (int pl = 0; pl < 2; pl++)
		{
			int frame = pl + 1;
			// Side 0's cursor shows frame 3 over an occupied cell, otherwise a preview of the
			// arrow it would place.
			if (pl == 0)
				if (cellAt(cellTypes, enemyX[pl], enemyY[pl]) != -1)
					frame += 2;
				else if (pl == 0)
					sprites[0].drawFrame(g, boardX + (enemyX[pl] * tileSize), boardY + (enemyY[pl] * tileSize), turnChoice[pl][0] + 1, (byte) 0);
			sprites[3].drawFrame(g, boardX + (enemyX[pl] * tileSize), boardY + (enemyY[pl] * tileSize), frame, (byte) 0);
		}
		for (int pl = 0; pl < 2; pl++)
		{
			// E.g. tileSize 16 and offset 512 shift the runner 8 pixels toward its next cell.
			int shiftX = (HORIZONTAL_ZERO[pathStates[pl][2]] * tileSize * playerOffset[pl]) >> 10;
			int shiftY = (HORIZONTAL_DIRS[pathStates[pl][2]] * tileSize * playerOffset[pl]) >> 10;
			int frame = pathStates[pl][2] + 1;
			sprites[1 + pl].drawFrame(g, boardX + (pathStates[pl][0] * tileSize) + shiftX, boardY + (pathStates[pl][1] * tileSize) + shiftY, frame, (byte) 0);
		}
		int gap = tileSize / 5;
		for (int slot = 0; slot < 2; slot++)
		{
			// Each side's marker sits beside the target it pursues next, side 0 inside the right
			// edge and side 1 left of the tile; none shows after both hits.
			if (pathStates[0][3] == slot)
				sprites[4].drawFrame(g, (boardX + (targetX[slot] * tileSize) + tileSize) - gap, boardY + (targetY[slot] * tileSize), 1, (byte) 0);
			if (pathStates[1][3] == slot)
				sprites[4].drawFrame(g, ((boardX + (targetX[slot] * tileSize)) - spriteWidth) + gap, boardY + (targetY[slot] * tileSize), 2, (byte) 0);
		}
		Game.paintScoreBar(g, pathStates[0][3], pathStates[1][3]);
		int cx = Game.menuX + (Game.menuWidth / 2);
		int cy = Game.menuY + (Game.menuHeight / 2);
		int frame = turnChoice[0][0] + 1;
		sprites[5].drawCentered(g, cx, cy, frame, (byte) 0);
	}

	/**
	 * The sprite sheets are static and load only on the first call. tileSize is half the
	 * background frame width, since that frame covers 2x2 cells. Every call starts a new level.
	 */
	static void load(int unusedA, int resource, int playerLevel, int enemyLevel)
	{
		if (sprites == null)
		{
			sprites = new SpriteSheet[8];
			try
			{
				ResourceLoader.openPak("/navigation", null, false, resource).loadSheets(1, 0, sprites);
			}
			catch (IOException ex)
			{
				throw new RuntimeException(new StringBuffer().append("Pak IOException. ").append(ex.toString()).toString());
			}
			tileSize = sprites[6].defaultRect[2] / 2;
			spriteWidth = sprites[4].defaultRect[2];
		}
		initLevel(playerLevel, enemyLevel);
	}
}
