import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The game flow (log text "Game"): the career and its save data, the practice race and minigame,
 * the scene a race or minigame runs in with its HUD, messages and pause menu, and the high-score
 * tables. Its one instance is Widget.hud; everything else is static.
 *
 * A career is twelve steps in a fixed order: two races, then a minigame, four times over, each
 * minigame against the next opponent. The credits drive (level -3) follows the last step. A race
 * scores 100 points per opponent finished behind, a won minigame 400. Data slot 0 holds the career
 * under way, slots 1 to 3 the high-score table of each difficulty.
 */
final class Game extends Widget {
    /** Difficulty, 0 to 2; it is also the index of a high-score table. */
    static int saveSlot = 1;
    /** The minigame picked in the practice menu. */
    static int miniGameIndex = 0;
    /** Text ids of the four minigames: /drinking, /hustle, /navigation, /sabotage. */
    static final int[] miniGameTexts = {240, 241, 242, 243};
    /** Labels of the difficulty row of the practice race setup. */
    static final int[] difficultyTexts = {65, 66, 67};
    /** Help page 23 (rules) of the race and the four minigames, and page 24 (keys). */
    static final int[] ruleTexts = {244, -1, 245, -1, 246, -1, 247, -1, 248};
    static final int[] keyTexts = {249, -1, 250, -1, 251, -1, 252, -1, 253};
    /** [0] the player's racer, [1] the opponent shown in the HUD (5 is the police). */
    static int[] playerSlots = {0, 1};

    /** HUD layout, computed before each race or minigame loads. */
    static int topY, borderWidth, areaHeight, panelHeight, leftX, panelWidth;
    static int menuX, menuY, menuWidth, menuHeight;
    static int titleX, titleY, titleWidth, barLength, rowHeight;

    private static final int[] careerSteps = {0, 1, 8, 2, 3, 9, 4, 5, 10, 6, 7, 11};
    private static final int[] racerCars = {5, 6, 7, 8, 9};
    private static final int[] pauseKeys = {77, 22, 3, 14};
    private static final int popupFlags = (1 << 29) | (1 << 18) | (1 << 17) | (1 << 14);
    private static final int WON = 254;
    private static final int LOST = 255;
    private static final int FIRST_PLACE = 256;
    private static final int TABLE_SIZE = 5;

    private static int mode;
    private static int step;
    private static int score;
    private static int current;
    private static int winner;
    private static boolean shown;
    private static boolean quit;
    private static boolean newHighScore;
    private static final int[] moods = new int[2];
    private static final int[] shownMoods = new int[2];
    private static boolean siren;
    private static int noticeText = -1;
    private static long noticeEnd;
    private static int[][] highScores;
    private static TextObject[][] highScoreNames;

    private Game() {
    }

    static void init() {
        hud = new Game();
        // Music 1 to 6 and the sound effects are kept in /menu beside the menu music.
        ResourceLoader sounds = ResourceLoader.open("/menu", null, false, 0);
        for (int i = 1; i <= 6; i++) {
            Sound.loadSound(i, sounds, 50);
        }
        for (int i = 0; i < ResourceIds.soundEffectsA.length; i++) {
            Sound.loadSound(ResourceIds.soundEffectsA[i], sounds, 50);
        }
        for (int i = 0; i < ResourceIds.soundEffectsB.length; i++) {
            Sound.loadSound(ResourceIds.soundEffectsB[i], sounds, 50);
        }
    }

    /** Starts the menu music again. */
    static void enterState(boolean restart, int unused) {
        Sound.setMusic(0, restart ? 0 : 4);
    }

    /** After "reset all data": forgets the career and the high-score tables. */
    static void restoreState(boolean unused, int progress) {
        step = 0;
        score = 0;
        highScores = null;
        highScoreNames = null;
        GameScreen.advanceProgress(progress);
    }

    static void loadSaveData() {
        byte[] data = ResourceLoader.loadData(0);
        if (data != null) {
            saveSlot = data[0];
            step = data[1];
            score = ResourceLoader.readInt(data, 2);
        } else {
            step = 0;
            score = 0;
        }
    }

    static boolean hasPendingStep() {
        return ResourceLoader.loadData(0) != null;
    }

    static void resetSaveData() {
        ResourceLoader.clearFirstSlot();
        step = 0;
        score = 0;
    }

    private static void saveCareer() {
        byte[] data = ResourceLoader.writeInt(score, new byte[6], 2);
        data[0] = (byte) saveSlot;
        data[1] = (byte) step;
        ResourceLoader.saveData(0, data, data.length);
        ResourceLoader.prepare(0);
    }

    /** The car type of a racer; field 0, the car type, is the only field. */
    static int getRacerCar(int racer, int field) {
        return racerCars[racer];
    }

    /** Loads what the chosen mode starts with: 41 career, 43 practice race, 61 practice minigame. */
    static void startMode(int key, int budget) throws IOException {
        mode = key;
        quit = false;
        newHighScore = false;
        playerSlots[0] = 0;
        if (key == 41) {
            saveCareer();
            current = careerStep();
        } else if (key == 43) {
            current = -2;
        } else {
            current = 8 + miniGameIndex;
        }
        load(current, budget);
    }

    private static void load(int what, int budget) throws IOException {
        layout();
        winner = -1;
        shown = false;
        noticeText = -1;
        if (what < 8) {
            RaceGame.loadLevel(what, budget);
            Sound.setMusic(what == -3 ? 0 : 1 + RaceGame.getLevelData(what, 7), 0);
            return;
        }
        playerSlots[1] = 1 + (what - 8);
        onStart();
        if (what == 8) {
            Battle.initialize(0, budget, 1, 1);
        } else if (what == 9) {
            MatchGame.init(0, budget, 1, 1);
        } else if (what == 10) {
            ChaseGame.load(0, budget, 1, 1);
        } else {
            SabotageGame.loadAssets(0, budget, 1, 1);
        }
        Sound.setMusic(6, 0);
    }

    /** Runs the session: one step in practice, or the career from step to step until it ends. */
    static void updateGame() throws IOException {
        while (true) {
            hud.clearFlags();
            GameScreen.followTarget = null;
            GameScreen.attachScene(hud, 17);
            GameScreen.startAnimation(1, -23);
            GameScreen.runSceneFor(hud, current < 8 ? 70 : 40, 1, 0);
            GameScreen.startAnimation(0, -1);
            if (!quit && current >= 8) {
                showMessage(winner == 0 ? WON : LOST);
            }
            if (quit || mode != 41) {
                return;
            }
            if (current == -3) {
                endCareer();
                return;
            }
            if (current < 8) {
                int place = racePlace();
                score += (4 - place) * 100;
                showMessage(FIRST_PLACE + place);
            } else {
                score += winner == 0 ? 400 : 0;
            }
            step++;
            saveCareer();
            int budget = GameScreen.beginProgress(true);
            unload();
            current = careerStep();
            load(current, budget);
            GameScreen.endProgress(true, true);
        }
    }

    /** The career's current step; after the last one comes the credits drive. */
    private static int careerStep() {
        return step < careerSteps.length ? careerSteps[step] : -3;
    }

    /** The player's place, 0 to 4, from the race times. */
    private static int racePlace() {
        int[] times = new int[5];
        RaceGame.copyTimes(times);
        int place = 0;
        for (int i = 0; i < times.length; i++) {
            if (i != playerSlots[0] && times[i] < times[playerSlots[0]]) {
                place++;
            }
        }
        return place;
    }

    private static void endCareer() {
        ResourceLoader.clearFirstSlot();
        loadHighScores();
        int[] scores = highScores[saveSlot];
        int rank = 0;
        while (rank < TABLE_SIZE && scores[rank] >= score && highScoreNames[saveSlot][rank] != null) {
            rank++;
        }
        if (rank < TABLE_SIZE) {
            TextObject name = new TextObject();
            ListMenu.runTextEntry(hud, 0, name);
            for (int i = TABLE_SIZE - 1; i > rank; i--) {
                scores[i] = scores[i - 1];
                highScoreNames[saveSlot][i] = highScoreNames[saveSlot][i - 1];
            }
            scores[rank] = score;
            highScoreNames[saveSlot][rank] = name;
            saveHighScores(saveSlot);
            newHighScore = true;
        }
        step = 0;
        score = 0;
    }

    /** True when the session just ended made a high-score entry. */
    static boolean isPaused() {
        return newHighScore;
    }

    /** Frees the session's race and writes the save data to the record store. */
    static void tick() {
        unload();
        current = -1;
        GameScreen.startAnimation(1, -1);
        ResourceLoader.prepare(0);
    }

    private static void unload() {
        if (current < 8) {
            RaceGame.resetLevel();
        }
    }

    //--- High scores

    private static void loadHighScores() {
        if (highScores != null) {
            return;
        }
        highScores = new int[3][TABLE_SIZE];
        highScoreNames = new TextObject[3][TABLE_SIZE];
        for (int table = 0; table < 3; table++) {
            byte[] data = ResourceLoader.loadData(1 + table);
            if (data == null) {
                continue;
            }
            try {
                ByteArrayInputStream in = new ByteArrayInputStream(data);
                int count = in.read();
                for (int i = 0; i < count; i++) {
                    highScores[table][i] = ResourceLoader.readInt(in);
                    highScoreNames[table][i] = new TextObject(in);
                }
            } catch (IOException e) {
                Trace.log("Game.loadHighScores() " + e);
            }
        }
    }

    /** The number of entries in a table; they fill it from the top. */
    private static int entryCount(int table) {
        int count = 0;
        while (count < TABLE_SIZE && highScoreNames[table][count] != null) {
            count++;
        }
        return count;
    }

    private static void saveHighScores(int table) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int count = entryCount(table);
            out.write(count);
            for (int i = 0; i < count; i++) {
                ResourceLoader.writeInt(out, highScores[table][i]);
                highScoreNames[table][i].writeTo(out);
            }
            byte[] data = out.toByteArray();
            ResourceLoader.saveData(1 + table, data, data.length);
        } catch (IOException e) {
            Trace.log("Game.saveHighScores() " + e);
        }
    }

    /** Shows the high-score table of one difficulty as a modal list over owner. */
    static void showHighScoreTable(Widget owner, int table, int flags) {
        loadHighScores();
        int count = entryCount(table);
        Element[] rows = new Element[Math.max(count, 1)];
        for (int i = 0; i < count; i++) {
            TextObject row = new TextObject();
            row.appendObject(highScoreNames[table][i], 0, false);
            row.appendByte(0, row.getLength(), false);
            row.appendInt(highScores[table][i], 1, row.getLength(), false);
            rows[i] = new Element().setAsChoice(0, row, 1 << 14);
        }
        if (count == 0) {
            rows[0] = new Element().setAsText(0, 70, 1 << 14);
        }
        ListMenu menu = new ListMenu();
        menu.parent = owner;
        menu.setItems(rows, difficultyTexts[table], -1, -23, flags, 2);
        menu.runMenu(40, true, 0);
        menu.closeMenu(40, true, false);
    }

    //--- Help of the mode that runs

    private static int helpIndex() {
        return current < 8 ? 0 : current - 7;
    }

    static int getRuleText() {
        return ruleTexts[2 * helpIndex()];
    }

    static int[] getKeyTexts() {
        return new int[]{keyTexts[2 * helpIndex()]};
    }

    //--- Race callbacks

    static void onStart() {
        for (int side = 0; side < 2; side++) {
            moods[side] = 500;
            shownMoods[side] = 500;
        }
        siren = false;
    }

    static void setPlayerSlot(int slot, int label) {
        GameScreen.startAnimation(slot, label);
    }

    /** Sets the mood of side 0 (player) or 1 (opponent), 0 to 1000. */
    static void setMood(int side, int mood) {
        moods[side] = Widget.clamp(mood, 0, 1000);
    }

    /** Changes the mood of a side by delta, within 0 to 1000. */
    static void changeMood(int side, int delta) {
        setMood(side, moods[side] + delta);
    }

    /** Eases the shown moods a quarter of the way toward the real ones. */
    static void updateIndicators() {
        for (int side = 0; side < 2; side++) {
            shownMoods[side] += (moods[side] - shownMoods[side] + 3) / 4;
        }
    }

    /** The police chase the player: the opponent's indicator flashes. */
    static void toggleSiren() {
        siren = !siren;
    }

    //--- Minigame callbacks

    /** A modal message over the game, which stands still until the message is closed. */
    static void showMessage(int text) {
        hud.updateFlags(1024 | 4194304, 0);
        int pauseLabel = GameScreen.animIndex[1];
        ListMenu box = new ListMenu();
        box.parent = hud;
        box.setItems(new Element[]{new Element().setAsText(0, text, (1 << 17) | (1 << 14))}, -1, -24, -1, popupFlags, 0);
        box.runMenu(40, true, 0);
        box.closeMenu(40, true, true);
        GameScreen.startAnimation(1, pauseLabel);
        hud.setFlag(1024 | 4194304, false);
    }

    /** A notice shown for ms milliseconds while play goes on. */
    static void showNotice(int text, int ms) {
        noticeText = text;
        noticeEnd = GameScreen.frameTime + ms;
    }

    /** The match is over; 0 is the player. Later calls change nothing. */
    static void setWinner(int side) {
        if (winner < 0) {
            winner = side;
        }
    }

    static void paintScoreBar(Graphics g, int playerScore, int opponentScore) {
        int y = menuY + (menuHeight - TextObject.getLineHeight(0)) / 2;
        TextObject.create(playerScore, 1).paint(g, menuX / 2, y, true, menuX);
        TextObject.create(opponentScore, 1).paint(g, (menuX + menuWidth + GameScreen.viewRight) / 2, y, true, menuX);
    }

    private static void layout() {
        leftX = GameScreen.viewLeft;
        panelWidth = GameScreen.viewWidth;
        topY = GameScreen.viewTop + 12;
        menuHeight = Math.max(36, 2 * TextObject.getLineHeight(0) + 4);
        menuY = GameScreen.viewBottom - menuHeight - 2;
        menuWidth = GameScreen.viewWidth / 3;
        menuX = GameScreen.centerX - menuWidth / 2;
        areaHeight = panelHeight = menuY - topY;
        borderWidth = 4;
        titleWidth = barLength = 8;
        rowHeight = menuHeight - 4;
        titleX = menuX + menuWidth + 4;
        titleY = menuY + 2;
    }

    //--- The scene

    void updateChildren() {
        // A menu over the game locks its keys (flag 64); a halted game (1024) only paints.
        if (!hasFlags(64) && (hasFlags(512) || (GameScreen.getEdgeKeys() & 1024) != 0)) {
            runPause();
            return;
        }
        if (hasFlags(1024)) {
            return;
        }
        if (current < 8) {
            RaceGame.updateFrame();
            if (RaceGame.isPaused()) {
                setFlag(1, true);
            }
            return;
        }
        // A minigame is painted once before it plays: Sabotage starts its frame clock in paint.
        if (!shown) {
            shown = true;
            return;
        }
        if (current == 8) {
            Battle.update();
        } else if (current == 9) {
            MatchGame.update();
        } else if (current == 10) {
            ChaseGame.update();
        } else {
            SabotageGame.updateGame();
        }
        updateIndicators();
        if (winner >= 0) {
            setFlag(1, true);
        }
    }

    private static void runPause() {
        hud.updateFlags(1024, 512);
        int choice;
        do {
            ListMenu menu = new ListMenu();
            menu.openDialog(pauseKeys, -1, -23, popupFlags);
            menu.parent = hud;
            choice = menu.runMenu(40, true, 0) == -24 ? menu.getSelectedItem().handle : 77;
            menu.closeMenu(40, true, true);
            if (choice == 22) {
                ListMenu.runHelp(hud, true, 0);
            } else if (choice == 3) {
                ListMenu.handleResult(3, hud, 1 << 21);
            } else if (choice == 14 && ListMenu.selectFromList(14, ListMenu.noYesKeys, -1, hud, popupFlags) == 20) {
                quit = true;
                hud.setFlag(1, true);
            }
        } while (choice == 22 || choice == 3);
        hud.setFlag(1024, false);
        GameScreen.startAnimation(1, -23);
    }

    void onShow() {
        GameScreen.startAnimation(1, -23);
    }

    void render(Graphics g) {
        if (current < 8) {
            RaceGame.paint(g);
        } else {
            g.setColor(0);
            g.fillRect(GameScreen.viewLeft, GameScreen.viewTop, GameScreen.viewWidth, GameScreen.viewHeight);
            if (current == 8) {
                Battle.paint(g);
            } else if (current == 9) {
                MatchGame.paint(g);
            } else if (current == 10) {
                ChaseGame.draw(g);
            } else {
                SabotageGame.paint(g);
            }
        }
    }

    void renderChildren(Graphics g) {
        if (current == -3) {
            return;
        }
        int width = GameScreen.viewWidth / 3;
        for (int side = 0; side < 2; side++) {
            int x = side == 0 ? GameScreen.viewLeft + 2 : GameScreen.viewRight - width - 2;
            int fill = side == 1 && siren && playerSlots[1] == 5 ? 0x0000ff : 0xf66e20;
            Widget.drawProgressBar(g, x, GameScreen.viewTop + 2, width, 8, 1, 1, shownMoods[side], 1000, 0xffffff, 0x0b0b0b, fill, true, false, 0, 1);
        }
        if (noticeText >= 0 && GameScreen.frameTime < noticeEnd) {
            TextObject.paint(g, noticeText, GameScreen.centerX, menuY - TextObject.getLineHeight(0) - 2, true, GameScreen.viewWidth);
        }
    }
}
