import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class RaceGame
extends ResourceIds {

    static int levelFlags;
    /**
     * 18 ints per world: 0 name text, 1 pak number, 2 and 3 left ground start and end colours, 4
     * and 5 right ground start and end colours, 6 and 7 sky gradient, 8 to 11 track and bridge
     * colours, 12 rain colour (negative for none), 13 and 14 HUD fill and border, 15 and 16 object
     * colours, 17 levelFlags. Worlds that share a pak number reuse the loaded sprites.
     */
    private static final int[] worldParams = { 65768, 1, -10590674, -5460401, -10590674, -5460401, 12249086, 16051157, 3750201,
            -1, 0, 7489581, -1, 7969449, 16777215, 4413220, 5994289, 0, 65768, 1, -11643358, -9011665, -11643360,
            -9011665, 15659755, 15920320, 3421236, -1, 0, 6439719, 14802362, 10064484, 16777215, 5070871, 6980895, 0,
            65769, 2, -13547948, -11567737, -13547948, -11567737, 4088957, 15060882, 1842209, 16777164, 0, 1846070, -1,
            5335159, 16777215, 3554597, 5266231, 0, 65769, 2, -13547948, -13610139, -13547948, -13610139, 7428674,
            14929554, 1842209, 16777164, 0, 1846070, -1, 6839373, 16777215, 3816996, 5659958, 0, 65770, 3, 2137039040,
            -1, -1319048, -136026, 15651300, 16116692, 3750201, -1, 0, 0, -1, 11831968, 16777215, 6388780, 7969335, 6,
            65770, 3, 2137039040, -1, -1319048, -136026, 12249087, 15003600, 3750201, -1, 0, 0, -1, 7312034, 16777215,
            5734443, 7052853, 6, 65771, 4, -12297686, -9398715, -12297686, -9398715, 13820355, 8435366, 2105376, -1, 0,
            9131838, 14017226, 7181443, 16777215, 4611876, 6127407, 0, 65771, 4, -12297686, -9398715, -12297686,
            -9398715, 3314564, 13030835, 2105376, -1, 0, 9131838, -1, 5534309, 16777215, 5138473, 6587956, 0 };
    private static final int[] altWorldParams = { 65768, 1, -10590674, -5460401, -10590674, -5460401, 12249086, 16051157, 3750201,
            -1, 0, 7489581, -1, 7969449, 16777215, 16711680, 255, 0, 65768, 1, -10590674, -5460401, -10590674, -5460401,
            12249086, 16051157, 3750201, -1, 0, 7489581, -1, 7969449, 16777215, 16711680, 255, 0, 65769, 1, -10590674,
            -5460401, -10590674, -5460401, 12249086, 16051157, 3750201, -1, 0, 7489581, -1, 7969449, 16777215, 16711680,
            255, 0, 65769, 1, -10590674, -5460401, -10590674, -5460401, 12249086, 16051157, 3750201, -1, 0, 7489581, -1,
            7969449, 16777215, 16711680, 255, 0, 65770, 1, -10590674, -5460401, -10590674, -5460401, 12249086, 16051157,
            3750201, -1, 0, 7489581, -1, 7969449, 16777215, 16711680, 255, 0, 65770, 1, -10590674, -5460401, -10590674,
            -5460401, 12249086, 16051157, 3750201, -1, 0, 7489581, -1, 7969449, 16777215, 16711680, 255, 0, 65771, 1,
            -10590674, -5460401, -10590674, -5460401, 12249086, 16051157, 3750201, -1, 0, 7489581, -1, 7969449,
            16777215, 16711680, 255, 0, 65771, 1, -10590674, -5460401, -10590674, -5460401, 12249086, 16051157, 3750201,
            -1, 0, 7489581, -1, 7969449, 16777215, 16711680, 255, 0 };
    private static final int[] roadShadeColors = { 6973018, 15259943, 6973018, 15259943, 3422267, 10984737, 3422267, 10984737,
            6973018, 15259943, 6973018, 15259943, 6973018, 15259943, 6973018, 15259943 };
    private static byte FLAG_NONE = 0;
    private static byte FLAG_BRIDGE = 1;
    private static byte FLAG_WATER = 2;
    private static byte FLAG_STYLE_3 = 3;
    private static byte FLAG_STYLE_4 = 4;
    private static byte FLAG_STYLE_5 = 5;
    /**
     * 8 parts by 6 styles: partWeights[part * 6 + style] is a part's draw weight under that style.
     */
    private static byte[] partWeights = { 2, 10, 0, 0, 0, 40, 1, 10, 0, 10, 0, 0, 2, 10, 5, 30, 10, 0, 2, 0, 3, 0, 0, 20, 1, 0, 3,
            10, 5, 0, 2, 0, 5, 30, 20, 0, 2, 0, 30, 0, 5, 10, 1, 0, 40, 10, 30, 0 };
    /**
     * Allowed successor strip types for each of the 10 strip types.
     */
    private static byte[][] stripNeighbours = { { 2, 3, 1 }, { 0 }, { 0 }, { 5 }, { 0, 2 }, { 9, 4, 6 }, { 8 }, { 5 }, { 7 }, { 5 } };
    /**
     * A (min, max) run length per strip type, read through the REPEAT_* offsets.
     */
    private static byte[] stripRepeat = { 5, 15, 15, 30, 1, 30, 1, 1, 1, 1, 4, 15, 1, 1, 1, 1, 3, 10, 10, 10 };
    private static byte REPEAT_MIN = 0;
    private static byte REPEAT_MAX = 1;
    private static byte REPEAT_STRIDE = 2;
    private static byte WEIGHT_SET_0 = 0;
    private static byte WEIGHT_SET_1 = 1;
    private static byte WEIGHT_SET_2 = 2;
    private static byte WEIGHT_SET_3 = 3;
    /**
     * 10 strip types by 4 weight sets: stripWeights[strip * 4 + set].
     */
    private static byte[] stripWeights = { 127, 100, 10, 10, 10, 100, 10, 30, 40, 40, 100, 10, 10, 30, 20, 100, 100, 100, 100, 25,
            100, 100, 20, 100, 1, 15, 15, 70, 1, 100, 100, 100, 1, 1, 1, 30, 1, 1, 1, 1 };
    /**
     * 8 ints per level: world, seed, segment count, style, weight set, world seed, base traffic,
     * and a field 7 read by callers. The FLAG_* and WEIGHT_SET_* bytes are read during class
     * initialisation, so they must stay declared above this array.
     */
    static final int[] levelData = { 0, 196, 20, FLAG_STYLE_3, WEIGHT_SET_0, 2, 2, 3, 1, 20, 24, FLAG_WATER, WEIGHT_SET_0,
            2, 4, 1, 2, 47, 24, FLAG_BRIDGE, WEIGHT_SET_2, 3, 5, 2, 3, 514, 20, FLAG_STYLE_4, WEIGHT_SET_1, 5, 5,
            0, 4, 12, 31, FLAG_STYLE_3, WEIGHT_SET_0, 5, 4, 4, 5, 25, 19, FLAG_STYLE_5, WEIGHT_SET_0, 6, 10, 3, 6,
            8, 29, FLAG_BRIDGE, WEIGHT_SET_1, 7, 6, 2, 7, 625, 36, FLAG_STYLE_4, WEIGHT_SET_2, 8, 6, 0 };
    private static final int[] scrollLevelData = { 2, 1337, 20, FLAG_BRIDGE, WEIGHT_SET_2, 4, 0, 2 };
    private static TextObject timerText;
    private static long timerStart;
    private static int[] customLevelData;
    /**
     * Traffic multiplier per difficulty slot, applied with Widget.mulFixed.
     */
    private static final int[] difficultyScale = { 686, 1024, 1433 };
    static final byte[] styleOrder = { FLAG_NONE, FLAG_BRIDGE, FLAG_STYLE_5, FLAG_WATER, FLAG_STYLE_3, FLAG_STYLE_4 };
    static final int[] styleKeys = { 50, 51, 55, 52, 53, 54 };
    static final int[] worldNameTexts = { 65768, 65769, 65770, 65771 };
    static final int[] worldIds = { 0, 2, 4, 6 };
    static final byte[] weightSetOrder = { WEIGHT_SET_3, WEIGHT_SET_1, WEIGHT_SET_0 };
    static final int[] weightSetKeys = { 57, 50, 58 };
    public static int prevState;
    public static int state;
    private static int stateTicks;
    static SpriteSheet[] effectSprites;
    private static SpriteSheet[] worldSprites;
    private static byte[] worldBuffer;
    private static byte[] worldBufferAlt;
    private static int skyGradientFrom;
    private static int skyGradientTo;
    private static int[] rainFlags;
    private static int loadedWorld = -1;
    private static int currentLevel = -1;
    private static int countdown;
    private static int countdownStep;
    static int trackColor;
    static int trackColorAlt;
    static int bridgeColor;
    static int bridgeColorAlt;
    static int objectColor;
    static int objectColorAlt;
    static int hudFill;
    static int hudBorder;
    private static int[] cachedPixels;
    /**
     * Triples of target tile, source tile and copyRotated mode; the target tiles are produced by
     * mirroring their source tiles.
     */
    private static final byte[] tileMirrors = { 6, 1, 2, 7, 3, 2, 9, 4, 1, 10, 4, 3, 8, 4, 2 };
    private static final int tileMirrorCount = tileMirrors.length / 3;
    public static int[] rowDepth;
    public static int[] rowScale;
    private static int[] tilePixels;
    private static int[] roadBuffer;
    public static int lastPlayerY;
    public static int cameraAltitude;
    public static int cameraTravel;
    public static int cameraTravelPrev;
    private static int bonusBase;
    public static int cameraRow;
    public static int cameraRowPrev;
    public static int cameraSegment;
    public static int cameraOffsetX;
    public static int cameraSlopeX;
    public static int cameraCurveStep;
    public static int cameraOffsetY;
    public static int cameraSlopeY;
    public static int cameraCurveStepY;
    private static int lastSlope;
    private static int skyOffset;
    private static int skyScroll;
    public static int horizonY;
    static int[] sliceX;
    static int[] sliceY;
    private static int[] sliceDepth;
    private static int[] sliceTile;
    private static int[] sliceLeft;
    private static int[] sliceRight;
    private static int[] sliceColors;
    public static int cameraX;
    public static int cameraSlope;
    public static int cameraHeight;
    public static int cameraCurve;
    public static int playerLane;
    public static int[] hillDistances;
    public static int[] hillRows;
    public static int hillCount;
    public static int stripCount;
    public static int pieceStartX;
    public static int goalDistance;
    private static int[] partCurveX;
    private static int[] partStepX;
    private static int[] partCurveY;
    private static int[] partStepY;
    public static int[] segmentOffsets;
    public static byte[] stripMap;
    static int bridgeLeftX;
    static int bridgeLeftRow;
    static int bridgeLeftZ;
    static int bridgeRightX;
    static int bridgeRightRow;
    static int bridgeRightZ;
    static int[] raceTimes;
    private static int[] finishPlaces;
    private static int finishedCount;
    private static int shownTime;
    /**
     * Largest value of each timer digit; digit 2 counts only up to 5.
     */
    private static final int[] digitLimits = { 9, 9, 5, 9, 9, 9, 9 };
    private static int[] timeDigits;
    /**
     * 28 bytes per strip type: 4 quarters of 7 columns. Each column is 16 units wide, covering x
     * from -56 to +56. Each byte is a tile index, or -1 where there is no road.
     */
    public static final byte[] segmentTable = { 3, 1, 1, 0, 6, 6, 7, 3, 1, 1, 0, 6, 6, 7, 3, 2, 2, 0, 2, 2, 7, 3, 2, 2, 0, 2, 2, 7,
            3, 1, 1, -1, 6, 6, 7, 3, 1, 1, -1, 6, 6, 7, 3, 2, 2, -1, 2, 2, 7, 3, 2, 2, -1, 2, 2, 7, 3, 1, 1, 0, 6, 6, 7,
            3, 1, 1, 0, 6, 6, 7, 3, 1, 1, 0, 6, 6, 7, 3, 1, 1, 0, 6, 6, 7, 3, 1, 1, 0, 6, 6, 7, 3, 1, 1, 0, 6, 6, 7, 3,
            1, 2, 0, 2, 6, 7, 9, 1, 2, 0, 2, 6, 10, 4, 1, 1, 0, 6, 6, 8, 3, 1, 1, 0, 6, 6, 7, 3, 2, 2, 0, 2, 2, 7, 3, 2,
            2, 0, 2, 2, 7, -1, 1, 1, 0, 6, 6, -1, -1, 1, 1, 0, 6, 6, -1, -1, 1, 2, 0, 2, 6, -1, -1, 1, 2, 0, 2, 6, -1,
            -1, 1, 1, 0, 6, 6, -1, -1, 1, 1, 0, 6, 6, -1, -1, 1, 1, 0, 6, 6, -1, -1, 9, 1, 0, 6, 10, -1, -1, 4, 1, 0, 6,
            8, -1, -1, 1, 1, 0, 6, 6, -1, -1, 1, 2, 0, 2, 6, -1, -1, 1, 2, 0, 2, 6, -1, -1, -1, 1, 0, 6, -1, -1, -1, -1,
            1, 0, 6, -1, -1, -1, -1, 1, 0, 6, -1, -1, -1, -1, 1, 0, 6, -1, -1, -1, 1, 1, 0, 6, 6, 5, -1, 1, 1, 0, 6, 6,
            5, -1, 1, 2, 0, 2, 6, 5, -1, 1, 2, 0, 2, 6, 5 };
    static int groundColorLeft;
    static int groundColorRight;
    private static int[] groundGradientLeft;
    private static int[] groundGradientRight;
    private static boolean hasGroundColor;
    public static RoadObject[] objects;
    static Car[] cars;
    private static Obstacle[] obstacles;
    private static Ground[] grounds;
    static ParticleSystem[] particles;
    private static PowerBar[] markers;
    private static int groundCount;
    private static int objectCount;
    private static int nextLevelObject;
    private static int[] levelObjectType;
    private static int[] levelObjectX;
    private static int[] levelObjectZ;
    private static int[] levelObjectParam;
    private static int levelObjectCount;
    static Car player;
    static Car ghost;
    /**
     * A (low, high) pair of player.speed bounds per police stage, used by updatePolice during a
     * pursuit.
     */
    private static final int[] windowCrackBounds = { 16896, 20275, 23654, 30412, 25344, 33454 };
    private static int policeSpawnLimit;
    private static int policeHeat;
    private static int policeQuietTicks;
    private static int policeCaughtCount;
    private static int policeStage;
    private static int pursuitTimer;
    private static int trafficTarget;
    private static int carCount;
    private static int spawnCooldown;
    private static int nextCheckpointZ;
    static final int[] placeColors = { 16747008, 11526400, 14233431, 15654849, 16770048 };
    private static int barOffset;
    private static int barWidth;
    private static int meterY;
    private static int meterHeight;
    private static int leftMeterX;
    private static int rightMeterX;
    private static int labelWidth;
    private static short[] speedoPoints;
    private static int speedoX;
    private static int speedoY;
    private static int placeBarY;
    private static int placeLabelY;
    private static int placeLabelX;
    private static int bannerY;
    private static int worldBannerY;
    private static int eventLabelY;
    private static int placeDigitSpacing;
    private static int leftMeterTarget;
    private static int rightMeterTarget;
    private static int pulseStep = 128;
    private static int pulsePhase;
    private static int countdownX;
    private static int startBannerX;
    private static int countdownCenter;
    private static int goBannerX;
    private static TextObject startBanner;
    private static int checkpointStrip;
    private static boolean[] visitedStrips;
    private static int hintIndex = -1;
    private static SpriteSheet[] guiSprites;
    private static int cameraCutTo;
    private static int cameraCutNext;
    private static int cameraCutFade;
    /**
     * Shared result buffer: getSegmentColumn writes [0] and [1], getPillarInfo [2] and [3], and
     * getSegmentRange [4] and [5]. Every call returns this same array, so read the values before
     * the next call that writes the same slots.
     */
    private static int[] segmentResult = new int[6];
    /**
     * 4 ints per event: one-time message text (-1 for none), label text (-1 for none), priority,
     * flags. Flags: 1 no timeout, 2 blink throughout, 4 no blink, 8 text chosen per leading
     * opponent, 16 sent as a message instead of the label.
     */
    private static final int[] eventTable = { -1, 65753, 40, 1, -1, 65762, 40, 1, 65764, 65763, 10, 2, 65765, -1, 0, 0, 65766,
            65756, 15, 2, -1, 65757, 15, 0, -1, 65758, 35, 4, -1, 65759, 35, 4, -1, 65760, 35, 4, -1, 65761, 20, 16, -1,
            65755, 12, 0, -1, 65747, 30, 0, -1, 65748, 30, 8, 65767, -1, 0, 0 };
    private static boolean[] eventShown = new boolean[eventTable.length / 4];
    private static int currentEvent;
    private static int eventTimer;
    private static int eventBlink;
    private static int[] opponentZ;
    private static int[][] opponentSpeeds;
    private static int speedChunks;
    private static int leadingOpponent;
    private static int prevLeader;
    private static int leaderZ;
    private static boolean opponentAhead;
    private static boolean prevOpponentAhead;
    private static int firstFinisher;
    /**
     * Base opponent step sizes. They are reshuffled for each speed chunk, so every opponent slot
     * gets one of them.
     */
    private static int[] cutSteps = { 18923, 21964, 28047, 29399, 30750 };
    private static int paceBase = 102;
    private static int paceEasy = 1024;
    private static int paceMedium = 1024;
    private static int paceHard = 1126;
    private static final int[] rainTargets = { 7, 21, 43, 72 };
    private static final int[] rainSpeeds = { 102, 204, 1024 };
    private static final int[] rainLengths = new int[rainSpeeds.length];
    private static final int rainLayerCount;
    private static int[] rainX;
    private static int[] rainY;
    private static int[] rainVX;
    private static int[] rainVY;
    private static boolean[] rainActive;
    private static byte[] rainLayer;
    private static int[] rainBottom;
    private static boolean rainLeft;
    static int rainColor;
    private static int rainCount;
    private static int rainDensity;
    private static int rainTargetDensity;
    private static int rainTimer;
    private static short[] crackLife;
    private static short[] crackLifeMax;
    private static short[] crackX;
    private static short[] crackY;
    private static int crackStep;
    private static final int[] flashColors;
    private static int flashLevel;
    private static int flashSpeed;
    private static int flashWidth;
    private static int flashColor;
    private static boolean flashActive;
    private static boolean flashFalling;

    static {
        // Runs once at class initialisation, so GameScreen.viewWidth must already be final by
        // then. Streak length scales with each layer's speed, using a view width of 220 as
        // reference.
        for (int i = 0; i < rainLengths.length; i++) {
            rainLengths[i] = rainSpeeds[i] * GameScreen.viewWidth / 220;
        }
        rainLayerCount = rainSpeeds.length;
        flashColors = new int[] { 3704831, 1653875, 13369344, 6291456, 13369344, 26367 };
    }

    /**
     * Splits the progress budget into quarters for engine, world, cars and obstacles, and reports
     * whatever is left at the end. The engine part is skipped once loaded.
     */
    static void loadLevel(int level, int progress) throws IOException {
        int step = progress / 4;
        Trace.log(new StringBuffer().append("RaceGame.loadLevel() Loading level ").append(level).toString());
        if (!isEngineLoaded()) {
            loadEngine(step);
            progress -= step;
        }
        initEngine();
        loadWorld(getLevelData(level, 0), getLevelData(level, 5), step);
        int i5 = progress - step;
        Car.loadResources(step);
        int i6 = i5 - step;
        Obstacle.loadResources(step);
        int i7 = i6 - step;
        startLevel(level);
        currentLevel = level;
        GameScreen.advanceProgress(i7);
    }

    static void resetLevel() {
        player = null;
        ghost = null;
        unloadWorld();
        Car.unloadResources();
        Obstacle.unloadResources();
        currentLevel = -1;
    }

    private static void startLevel(int level) {
        int seed = getLevelData(level, 1);
        int length = getLevelData(level, 2);
        byte weightSet = (byte)getLevelData(level, 4);
        byte style = (byte)getLevelData(level, 3);
        // Difficulty comes from Game.saveSlot, 0 to 2; difficultyScale has one entry per slot.
        if (Game.saveSlot == 0) {
            policeSpawnLimit = 15;
            Car.brakeDecel = 3;
            Car.brakeCooldownMax = 6;
            Car.maxSlideTime = 24;
        } else if (Game.saveSlot == 1) {
            policeSpawnLimit = 25;
            Car.brakeDecel = 5;
            Car.brakeCooldownMax = 6;
            Car.maxSlideTime = 14;
        } else if (Game.saveSlot == 2) {
            policeSpawnLimit = 25;
            Car.brakeDecel = 6;
            Car.brakeCooldownMax = 6;
            Car.maxSlideTime = 10;
        }
        trafficTarget = Widget.mulFixed(getLevelData(level, 6), difficultyScale[Game.saveSlot]);
        generateLevel(seed, style, weightSet, length, level == -3);
        objectCount = 0;
        // The object pools are rebuilt on every start; findFreeObject needs every slot to be
        // non-null.
        for (int i = 0; i < 64; i++) {
            objects[i] = null;
        }
        for (int i = 0; i < 32; i++) {
            cars[i] = new Car();
            obstacles[i] = new Obstacle();
            grounds[i] = new Ground();
        }
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new ParticleSystem();
        }
        for (int i = 0; i < markers.length; i++) {
            markers[i] = new PowerBar();
        }
        carCount = 0;
        groundCount = 0;
        Car.initEffects();
        // Clearing the cached edges and colours makes the first drawTrack repaint every row in
        // full.
        for (int i = 0; i < 100; i++) {
            sliceLeft[i] = 0;
            sliceRight[i] = (short)GameScreen.viewWidth;
            sliceColors[i] = 0;
        }
        cameraSlope = 0;
        cameraCurve = -128;
        cameraHeight = 0;
        cameraX = 0;
        lastPlayerY = 0;
        cameraAltitude = 0;
        cameraTravel = 0;
        cameraTravelPrev = 0;
        // The scroll level starts at the race camera distance; the others start far back and swoop
        // in during state 1.
        if (level == -3) {
            setBonusBase(3072);
        } else {
            setBonusBase(655360);
        }
        lastSlope = 0;
        skyOffset = 0;
        horizonY = 80;
        int carType = Game.getCheatKey(Game.playerSlots[0], 0);
        // The player is added first, then the ghost; their pool indices are read back through
        // cars.
        int playerIndex = addObject(0, Car.laneCenters[3], 0, pieceStartX, carType);
        player = cars[playerIndex];
        player.markAsPlayer();
        player.visible = true;
        int ghostIndex = addObject(0, 0, 0, 0, 0);
        ghost = cars[ghostIndex];
        // Adds one marker per opponent in slot order, skipping the player. updateOpponents relies
        // on markers[k] being the k-th opponent in that order.
        for (int i = 0; i < 5; i++) {
            if (i != Game.playerSlots[0]) {
                addObject(10, 0, 0, 0, i);
            }
        }
        Game.onStart();
        if (level == -3) {
            getLaneInfo(6);
        } else {
            getLaneInfo(1);
        }
        cullObjects();
        updateObjects();
        sortObjects();
        Car.boostAmount = 5000;
        policeHeat = 0;
        policeQuietTicks = 0;
        policeCaughtCount = 0;
        policeStage = policeStage();
        pursuitTimer = -1;
        spawnCooldown = 0;
        resetBonus();
        advanceStrip(true);
        leftMeterTarget = 1;
        rightMeterTarget = 1;
        pulsePhase = 0;
        cameraCutTo = -1;
        cameraCutNext = -1;
        resetCountdown();
        Game.setPlayerSlot(0, -1);
        resetFlash();
        if (level == -2) {
            startBanner = TextObject.getObject(42);
        } else if (level == -3) {
            startBanner = null;
            countdown = GameScreen.viewBottom;
            countdownStep = 1;
            TextObject.setTyped(65575, GameScreen.viewWidth);
        } else {
            startBanner = new TextObject();
            startBanner.appendSlot(65754, 0, false);
            startBanner.appendInt(level + 1, 0, startBanner.getLength() - 1, false);
        }
        if (startBanner != null) {
            // Banner slide offsets start beyond the screen width plus half the text width.
            countdownX = GameScreen.viewWidth + startBanner.getWidth() / 2;
            countdownCenter = GameScreen.viewWidth + TextObject.getPixelWidth(getLevelParam(loadedWorld, 0)) / 2;
        }
        // The scroll level has no cracks and no opponents.
        if (level != -3) {
            initCracks();
            initOpponents();
        }
        // Runs one frame so the first paint already has projected objects.
        updateFrame();
    }

    private static void initEngine() {
        Trace.log("RaceGame.initializeEngine()");
        if (objects == null) {
            objects = new RoadObject[64];
        }
        if (cars == null) {
            cars = new Car[32];
        }
        if (obstacles == null) {
            obstacles = new Obstacle[32];
        }
        if (grounds == null) {
            grounds = new Ground[32];
        }
        if (particles == null) {
            particles = new ParticleSystem[10];
        }
        if (markers == null) {
            markers = new PowerBar[4];
        }
        if (roadBuffer == null) {
            roadBuffer = new int[GameScreen.viewWidth * 80];
        }
        if (hillDistances == null) {
            hillDistances = new int[32];
        }
        if (hillRows == null) {
            hillRows = new int[32];
        }
        if (sliceDepth == null) {
            sliceDepth = new int[100];
        }
        if (sliceX == null) {
            sliceX = new int[100];
        }
        if (sliceY == null) {
            sliceY = new int[100];
        }
        if (sliceTile == null) {
            sliceTile = new int[100];
        }
        if (sliceLeft == null) {
            sliceLeft = new int[100];
        }
        if (sliceRight == null) {
            sliceRight = new int[100];
        }
        if (sliceColors == null) {
            sliceColors = new int[160];
        }
        // The level object arrays are replaced on every start, which drops any growth from
        // addLevelObject.
        levelObjectType = new int[185];
        levelObjectX = new int[185];
        levelObjectZ = new int[185];
        levelObjectParam = new int[185];
        if (raceTimes == null) {
            raceTimes = new int[5];
        }
        if (finishPlaces == null) {
            finishPlaces = new int[5];
        }
        if (opponentZ == null) {
            opponentZ = new int[5];
        }
        if (opponentSpeeds == null) {
            opponentSpeeds = new int[5][];
        }
    }

    private static void loadWorld(int world, int seed, int progress) {
        if (loadedWorld == world) {
            Trace.log("RaceGame.loadWorld() World already loaded");
            return;
        }
        int pak = getLevelParam(world, 1);
        levelFlags = getLevelParam(world, 17);
        trackColor = getLevelParam(world, 8);
        trackColorAlt = getLevelParam(world, 9);
        bridgeColor = getLevelParam(world, 10);
        bridgeColorAlt = getLevelParam(world, 11);
        skyGradientTo = getLevelParam(world, 7);
        skyGradientFrom = getLevelParam(world, 6);
        hudFill = getLevelParam(world, 13);
        hudBorder = getLevelParam(world, 14);
        objectColor = getLevelParam(world, 15);
        objectColorAlt = getLevelParam(world, 16);
        // Sprites and tiles reload only when no world is loaded or the pak differs; worlds with
        // the same pak keep them. Only a reload reseeds the random generator.
        if (loadedWorld == -1 || loadedWorld != world && getLevelParam(loadedWorld, 1) != pak) {
            if (loadedWorld != -1) {
                Trace.log("RaceGame.loadWorld() Unloading old pak file...");
                unloadWorldSprites();
                GameScreen.collectGarbage();
            }
            Trace.log("RaceGame.loadWorld() Loading new pak file...");
            String string = new StringBuffer().append("/world").append(pak).toString();
            ResourceLoader loader = ResourceLoader.open(string, null, false, progress);
            if (loader != null) {
                Obstacle.loadPak(loader);
            }
            // Room for 11 tiles of 16x16 pixels; tileMirrors targets go up to tile 10.
            if (tilePixels == null) {
                tilePixels = new int[2816];
            }
            SpriteSheet spriteSheet = loader.getSheet(0);
            for (int i = 0; i < spriteSheet.frameCount; i++) {
                GameScreen.collectGarbage();
                // Sheet frames are 1-based; tile i is stored at offset 256 * i.
                spriteSheet.getPixels(i + 1, 0, 0, 16, 16, tilePixels, 256 * i, 16);
            }
            // derive the mirrored tiles from their source tiles
            for (int i = 0; i < tileMirrorCount; i++) {
                byte target = tileMirrors[i * 3 + 0];
                byte source = tileMirrors[i * 3 + 1];
                byte mode = tileMirrors[i * 3 + 2];
                copyRotated(tilePixels, 256 * source, 16, 16, 16, tilePixels, 256 * target, 16, mode);
            }
            Widget.random.setSeed(seed);
        }
        groundColorLeft = getLevelParam(world, 2);
        groundColorRight = getLevelParam(world, 4);
        hasGroundColor = groundColorRight > -16777216;
        int leftEnd = getLevelParam(world, 3);
        // Per-row ground gradient over 80 rows. The amount runs from 0 to 256, so row 79 is
        // exactly the end colour. When both ends are equal there is no table, and pickColor uses
        // the flat colour.
        if (leftEnd != groundColorLeft) {
            if (groundGradientLeft == null) {
                groundGradientLeft = new int[80];
            }
            for (int i = 0; i < groundGradientLeft.length; i++) {
                int amount = i * 256 / 79;
                groundGradientLeft[i] = Widget.blendArgb(groundColorLeft, leftEnd, amount);
            }
        } else {
            groundGradientLeft = null;
        }
        int rightEnd = getLevelParam(world, 5);
        if (rightEnd != groundColorRight) {
            if (groundGradientRight == null) {
                groundGradientRight = new int[80];
            }
            for (int i = 0; i < groundGradientRight.length; i++) {
                int amount = i * 256 / 79;
                groundGradientRight[i] = Widget.blendArgb(groundColorRight, rightEnd, amount);
            }
        } else {
            groundGradientRight = null;
        }
        rainColor = getLevelParam(world, 12);
        // Rain is set up only for a non-negative rain colour.
        if (rainColor >= 0) {
            initRain();
        }
        loadedWorld = world;
    }

    private static void unloadWorld() {
        unloadWorldSprites();
        clearRain();
        groundGradientLeft = null;
        groundGradientRight = null;
        tilePixels = null;
        worldBuffer = null;
        worldBufferAlt = null;
        cachedPixels = null;
        loadedWorld = -1;
    }

    private static void unloadWorldSprites() {
        Obstacle.unloadWorld();
        worldSprites = null;
        loadedWorld = -1;
    }

    private static boolean isEngineLoaded() {
        // rowDepth is only set by loadEngine and is not cleared by resetLevel, so the engine data
        // loads once.
        return rowDepth != null;
    }

    private static void loadEngine(int progress) throws IOException {
        Trace.log("RaceGame.loadEngine()");
        String string = "/engine.dat";
        InputStream inputStream = string.getClass().getResourceAsStream(string);
        // engine.dat holds both counts first, then all rowDepth values, then all rowScale values.
        rowDepth = new int[ResourceLoader.readInt(inputStream)];
        rowScale = new int[ResourceLoader.readInt(inputStream)];
        for (int i = 0; i < rowDepth.length; i++) {
            rowDepth[i] = ResourceLoader.readInt(inputStream);
        }
        for (int i = 0; i < rowScale.length; i++) {
            rowScale[i] = ResourceLoader.readInt(inputStream);
        }
        inputStream.close();
        if (partCurveX == null) {
            partCurveX = new int[512];
        }
        if (partCurveY == null) {
            partCurveY = new int[512];
        }
        if (partStepX == null) {
            partStepX = new int[512];
        }
        if (partStepY == null) {
            partStepY = new int[512];
        }
        String string2 = "/parts.dat";
        InputStream inputStream2 = string2.getClass().getResourceAsStream(string2);
        int index = 0;
        // parts.dat holds 8 parts of 64 points, with x and y interleaved.
        for (int part = 0; part < 8; part++) {
            for (int i = 0; i < 64; i++) {
                partCurveX[index] = ResourceLoader.readInt(inputStream2);
                partCurveY[index] = ResourceLoader.readInt(inputStream2);
                index++;
            }
        }
        inputStream2.close();
        for (int part = 0; part < 8; part++) {
            int base = part * 64;
            for (int i = 0; i < 63; i++) {
                // Per-unit fixed-point step over the 32-unit point spacing: a difference of 64
                // gives (64 << 10) / 32 = 2048. The last point has no successor, so it copies the
                // previous step.
                partStepX[base + i] = (partCurveX[base + i + 1] - partCurveX[base + i] << 10) / 32;
                partStepY[base + i] = (partCurveY[base + i + 1] - partCurveY[base + i] << 10) / 32;
            }
            partStepX[base + 64 - 1] = partStepX[base + 64 - 2];
            partStepY[base + 64 - 1] = partStepY[base + 64 - 2];
        }
        if (effectSprites == null) {
            ResourceLoader resourceLoader = ResourceLoader.open("/effects", null, false, progress);
            effectSprites = new SpriteSheet[1];
            resourceLoader.loadSheets(1, 0, effectSprites);
        }
        loadRaceGui(0);
        Trace.log("RaceGame.loadEngine() finished");
    }

    /**
     * States: 1 intro, 2 racing, 3 caught by police, 4 finished, 6 scrolling text of level -3; 5
     * and 7 count as paused. Within each state, culling, updating, sorting and collision run in
     * that order, since collisions need current positions in sorted order.
     */
    static void updateFrame() {
        ++stateTicks;
        if (state == 1) {
            cullObjects();
            sortObjects();
            if (stateTicks == 30) {
                triggerEvent(0);
            }
            // The camera swoops from far back to the race distance over 60 ticks, then racing
            // starts.
            setBonusBase(lerpByTime(655360, 3072, stateTicks, 0, 60, true));
            if (stateTicks >= 60) {
                setBonusBase(3072);
                resetCountdown();
                getLaneInfo(2);
            }
        } else if (state == 2) {
            spawnOpponents();
            cullObjects();
            updateObjects();
            updateTimes();
            sortObjects();
            int n = objectCount;
            collideObjects();
            // Collisions can remove objects; the list is resorted only when they did.
            if (objectCount != n) {
                sortObjects();
            }
            updatePolice();
            // 8 strips before the next checkpoint run, the target moves on to the following run.
            if (nextCheckpointZ > 0 && player.worldZ > nextCheckpointZ - 1048576) {
                advanceStrip(false);
                triggerEvent(10);
            }
            if (player.worldZ > 4194304) {
                triggerEvent(13);
            }
            if (player.worldZ >= goalDistance) {
                player.visible = false;
                if (finishedCount == 1) {
                    Game.notifySpriteState(0, 1000);
                    Game.notifySpriteState(1, 0);
                }
                if (currentLevel == -2) {
                    timerStart = GameScreen.frameTime;
                    updateTimer();
                    Game.setPlayerSlot(0, -24);
                } else {
                    triggerEvent(1);
                }
                getLaneInfo(4);
            }
        } else if (state == 3) {
            updateTimes();
            cullObjects();
            updateObjects();
            sortObjects();
            collideObjects();
            // The camera pulls back over 20 ticks and returns between ticks 80 and 100, except
            // after the third catch.
            if (stateTicks < 20) {
                setBonusBase(lerpByTime(3072, 56320, stateTicks, 0, 20, true));
            } else if (policeCaughtCount != 3) {
                if (stateTicks < 100) {
                    setBonusBase(lerpByTime(56320, 3072, stateTicks, 80, 100, true));
                } else {
                    setBonusBase(3072);
                }
            }
            ghost.posX = player.posX;
            // The ghost closes from 112640 to 37546 behind the player over 30 ticks.
            ghost.worldZ = player.worldZ - lerpByTime(112640, 37546, stateTicks, 0, 30, true);
            if (stateTicks == 30) {
                // Events 6, 7 and 8 belong to the first, second and third catch.
                triggerEvent(6 + policeCaughtCount - 1);
            }
            if (stateTicks >= 100) {
                ghost.worldZ = 0;
                policeHeat = 0;
                pursuitTimer = -1;
                player.visible = true;
                if (policeCaughtCount == 3) {
                    triggerEvent(9);
                    updateOpponentsAll();
                    int playerSlot = Game.playerSlots[0];
                    int worstTime = 0;
                    for (int i = 0; i < raceTimes.length; i++) {
                        if (i != playerSlot && raceTimes[i] > worstTime) {
                            worstTime = raceTimes[i];
                        }
                    }
                    // After the third catch the player is placed last, 10000 behind the slowest
                    // opponent.
                    raceTimes[playerSlot] = worstTime + 10000;
                    getLaneInfo(5);
                } else {
                    getLaneInfo(2);
                }
            }
        } else if (state == 4) {
            updateTimes();
            spawnOpponents();
            cullObjects();
            updateObjects();
            sortObjects();
            collideObjects();
            boolean bl;
            if (currentLevel == -2) {
                bl = updateTimer();
                // On the custom level, a key press before the timer runs out restarts the level.
                if (!bl && (GameScreen.getEdgeKeys() & 0x2000300) != 0) {
                    startLevel(currentLevel);
                }
            } else {
                bl = stateTicks >= 60;
            }
            if (bl) {
                updateOpponentsAll();
                getLaneInfo(5);
            }
        } else if (state == 6) {
            cullObjects();
            updateObjects();
            sortObjects();
            collideObjects();
            // Holding the key speeds the scroll up to 8 pixels per tick; letting go slows it back
            // down to 1.
            if (countdownStep < 8 && (GameScreen.getHeldKeys() & 0x2000100) != 0) {
                ++countdownStep;
            } else if (countdownStep > 1) {
                --countdownStep;
            }
            countdown -= countdownStep;
            // The scroll ends once the text has moved fully above the view.
            if (countdown + TextObject.getPixelHeight(65575) + 20 < GameScreen.viewTop) {
                getLaneInfo(7);
            }
        }
        if (state != 6 && state != 7) {
            updateHud();
            decayCracks();
        }
        if (state != 4 && state != 5) {
            // The camera trails the player sideways at 15/16 and along the track by 43008 plus
            // cameraBase.
            lastPlayerY = player.posX * 15 / 16;
            cameraTravelPrev = cameraTravel;
            cameraTravel = player.worldZ - (43008 + cameraBase());
        }
        updateCamera();
        if (rainColor >= 0) {
            updateRain();
        }
        endFrame();
    }

    private static boolean updateTimer() {
        if (timerText == null) {
            timerText = new TextObject();
            timerText.appendSlot(65774, 0, false);
        }
        // A 3.5 s countdown shown in whole seconds, so 3500 ms remaining shows 3. Returns true
        // once it reaches 0.
        int n = (int)(timerStart + 3500L - GameScreen.frameTime);
        if (n < 0) {
            n = 0;
        }
        timerText.appendInt(n / 1000, 0, timerText.getLength() - 2, false);
        return n == 0;
    }

    private static void updateCamera() {
        // Look-ahead position where the curve is sampled; cameraRow is taken 4096 behind it.
        int n = 128 * (rowDepth[79] / 80) + cameraTravel + cameraBase() + 4096;
        cameraRowPrev = cameraRow;
        cameraRow = getSegment(n - 4096);
        cameraSegment = segmentOffsets[cameraRow];
        // Only on entering a new segment: stores where the current part ends (last point plus one
        // 32-unit step), along with its last slope and step. getCurveX and getCurveY use these to
        // attach later segments.
        if (cameraRow != cameraRowPrev) {
            int n2 = (cameraSegment + 1) * 64 - 1;
            cameraOffsetX = partCurveX[n2] + Widget.mulFixed(partStepX[n2], 32);
            cameraSlopeX = partCurveX[n2 - 1] - partCurveX[n2];
            cameraCurveStep = partStepX[n2];
            cameraOffsetY = partCurveY[n2] + Widget.mulFixed(partStepY[n2], 32);
            cameraSlopeY = (partCurveY[n2 - 1] - partCurveY[n2]) / 8;
            cameraCurveStepY = partStepY[n2];
        }
        cameraX = getCurveX(n);
        // Horizontal slope is measured over the next 32 units (32768). Vertical curvature is
        // measured over 8 units and divided by 8.
        cameraSlope = getCurveX(n + 32768) - cameraX;
        cameraCurve = (getCurveY(n + 8192) - getCurveY(n)) / 8;
        int n3 = cameraSlope * 4;
        // Only slope changes larger than 10 in one frame shift skyScroll.
        if (Widget.abs(n3 - lastSlope) >> 10 > 10) {
            skyScroll -= n3 - lastSlope;
        }
        lastSlope = n3;
        cameraHeight = getCurveY(n) + (player.posY >> 2) + cameraAltitude;
        // playerLane is refreshed only outside state 4.
        if (state == 4) {
            player.project(false);
        } else {
            player.project(true);
            playerLane = player.curveOffset;
        }
        for (int i = 0; i < objectCount; ++i) {
            if (objects[i] == player) continue;
            objects[i].project(false);
        }
    }

    private static void endFrame() {
    }

    /**
     * Finds the first strip of the next run of type 9, skipping the run the search starts in. When
     * no run is left, both fields become -1, which turns off the check in updateFrame.
     */
    private static void advanceStrip(boolean bl) {
        if (bl) {
            checkpointStrip = 0;
        }
        if (checkpointStrip == -1) {
            return;
        }
        boolean bl2 = stripMap[checkpointStrip] == 9;
        for (int i = checkpointStrip; i < stripMap.length; ++i) {
            if (stripMap[i] == 9) {
                if (!bl2) {
                    checkpointStrip = i;
                    nextCheckpointZ = checkpointStrip * 131072;
                    return;
                }
            } else if (bl2) {
                bl2 = false;
            }
        }
        checkpointStrip = -1;
        nextCheckpointZ = -1;
    }

    /**
     * Switches state, resets the tick counter and keeps the previous state for transitions.
     */
    static void getLaneInfo(int n) {
        Trace.log(new StringBuffer().append("RaceGame.set_state() to ").append(n).toString());
        stateTicks = 0;
        prevState = state;
        state = n;
    }

    static void paint(Graphics graphics) {
        int n = GameScreen.viewWidth;
        int n2 = GameScreen.viewHeight;
        // The road buffer covers the bottom 80 rows. Clipping from the horizon row keeps its
        // unused upper rows hidden.
        int n3 = n2 - 80;
        drawTrack(graphics);
        drawSky(graphics);
        GameScreen.pushClipRect(graphics, 0, n3 + horizonY, n, 80 - horizonY);
        graphics.drawRGB(roadBuffer, 0, n, 0, n3, n, n2 - n3, false);
        GameScreen.popClip(graphics, true);
        // All front parts are painted before any back part.
        for (int i = 0; i < objectCount; ++i) {
            objects[i].paintFront(graphics);
        }
        for (int i = 0; i < objectCount; ++i) {
            objects[i].paintBack(graphics);
        }
        if (rainColor >= 0) {
            drawRain(graphics);
        }
        if (state != 6 && state != 7) {
            drawFlash(graphics);
            drawHud(graphics);
            drawCracks(graphics);
        } else {
            TextObject.paint(graphics, 65575, GameScreen.centerX, countdown, true, GameScreen.viewWidth);
        }
    }

    private static void drawTrack(Graphics graphics) {
        int width = GameScreen.viewWidth;
        int widthFixed = width << 10;
        sliceDepth[99] = 99;
        int prevRow = -9999;
        horizonY = 80;
        int prevDepth = 0;
        int prevScale = 0;
        int prevDistance = 0;
        int prevValue = 0;
        hillCount = 0;
        bridgeLeftX = 0;
        bridgeRightX = GameScreen.viewRight;
        int topRow = 79;
        // project the depth table onto screen rows, filling skipped rows by interpolation
        for (int i = 99; i > 0; i -= 2) {
            int value = rowDepth[i];
            if (value > 0) {
                int distance = value * 128 / i;
                int scale = distance / 128;
                // Projects this depth sample to a road-buffer row (0 at the top of the 80-row
                // strip). The row is lifted by the track height at that distance relative to
                // cameraHeight, and bent by cameraCurve.
                int row = 128 * Widget.divFixed(value - (getCurveY(distance + cameraTravel) - cameraHeight - Widget.mulFixed(scale, cameraCurve) * 32), rowScale[i]) >> 10;
                // Only samples on or above the highest row drawn so far can show. A sample whose
                // row moves down again compared with the previous one lies behind a crest, and it
                // is recorded as a hill instead of drawn.
                if (row <= topRow || prevRow <= topRow) {
                    if (row > prevRow && prevRow != -9999) {
                        hillDistances[hillCount] = distance;
                        hillRows[hillCount] = prevRow;
                        // The hill arrays hold 32 entries; once 31 are used, the last slot keeps
                        // being overwritten instead of growing past the end.
                        if (hillCount < 31) {
                            hillCount++;
                        }
                    } else if (row >= 0 && row <= topRow && prevRow >= 0 && prevRow < 100) {
                        sliceDepth[row] = i << 10;
                        sliceX[row] = scale;
                        sliceY[row] = distance;
                        sliceTile[row] = value;
                        if (horizonY > row) {
                            horizonY = row;
                        }
                        // Samples come every second depth index, so screen rows can be skipped.
                        // Gaps of 2 and 3 rows are filled by halves and thirds, and gaps of 4 to
                        // 19 rows by a linear walk; wider gaps stay unfilled. Example: prevRow 40
                        // and row 37 fill rows 38 and 39 at one and two thirds of the way back to
                        // the previous sample.
                        if (row == prevRow - 2) {
                            if (row + 1 <= topRow) {
                                sliceDepth[row + 1] = (prevDepth + sliceDepth[row]) / 2;
                                sliceX[row + 1] = (prevScale + scale) / 2;
                                sliceY[row + 1] = (prevDistance + distance) / 2;
                                sliceTile[row + 1] = (prevValue + value) / 2;
                            }
                        } else if (row == prevRow - 3) {
                            int depthStep = (prevDepth - sliceDepth[row]) / 3;
                            int scaleStep = (prevScale - scale) / 3;
                            int valueStep = (prevValue - value) / 3;
                            int distanceStep = (prevDistance - distance) / 3;
                            if (row + 1 <= topRow) {
                                sliceDepth[row + 1] = depthStep + sliceDepth[row];
                                sliceX[row + 1] = scaleStep + scale;
                                sliceY[row + 1] = distanceStep + distance;
                                sliceTile[row + 1] = valueStep + value;
                            }
                            if (row + 2 <= topRow) {
                                sliceDepth[row + 2] = prevDepth - depthStep;
                                sliceX[row + 2] = prevScale - scaleStep;
                                sliceY[row + 2] = prevDistance - distanceStep;
                                sliceTile[row + 2] = prevValue - valueStep;
                            }
                        } else if (row <= prevRow - 4 && row > prevRow - 20) {
                            int gap = prevRow - row;
                            int depthStep = (prevDepth - sliceDepth[row]) / gap;
                            int scaleStep = (prevScale - scale) / gap;
                            int valueStep = (prevValue - value) / gap;
                            int distanceStep = (prevDistance - distance) / gap;
                            int fillDepth = sliceDepth[row] + depthStep;
                            int fillScale = sliceX[row] + scaleStep;
                            int fillDistance = sliceY[row] + distanceStep;
                            int fillValue = sliceTile[row] + valueStep;
                            for (int k = 1; k < gap; k++) {
                                int fillRow = row + k;
                                if (fillRow <= topRow) {
                                    sliceDepth[fillRow] = fillDepth;
                                    sliceX[fillRow] = fillScale;
                                    sliceY[fillRow] = fillDistance;
                                    sliceTile[fillRow] = fillValue;
                                }
                                fillDepth += depthStep;
                                fillScale += scaleStep;
                                fillValue += valueStep;
                                fillDistance += distanceStep;
                            }
                        }
                    }
                }
                if (row < topRow && row >= 0) {
                    topRow = row;
                }
                prevRow = row;
                prevScale = scale;
                prevDistance = distance;
                prevValue = value;
                prevDepth = i << 10;
            }
        }
        // Rows are computed in pairs and each one is also written to the row below, guarded at row
        // 79. Rows above topRow lie behind a crest and are skipped.
        for (int row = horizonY; row < 80; row += 2) {
            if (row >= topRow) {
                int depth = sliceDepth[row];
                int value = sliceTile[row];
                if (value > 0) {
                    int scale = sliceX[row];
                    int distance = sliceY[row];
                    int z = distance + cameraTravel;
                    int roadWidth = Widget.divFixed(114688, scale);
                    int curve = getCurveX(z) - Widget.mulFixed(distance - playerLane, cameraSlope) / 32 - cameraX;
                    // Left road edge in 10-bit fixed point: centred, then shifted by the lateral
                    // camera trail plus the curve, scaled by depth over the row's depth value.
                    int left = (widthFixed - roadWidth) / 2 - Widget.divFixed(Widget.mulFixed(lastPlayerY + curve, depth), value);
                    int texel = 0;
                    // When the road starts left of the screen, the hidden texels (left times
                    // scale) are skipped and the road shortened, so the texture stays aligned with
                    // the visible part.
                    if (left < 0) {
                        texel += -Widget.mulFixed(left, scale);
                        roadWidth -= -left;
                        left = 0;
                    }
                    int leftX = left >> 10;
                    int roadPixels = roadWidth >> 10;
                    if (leftX + roadPixels >= width) {
                        roadPixels = width - leftX;
                    }
                    int rightX = leftX + roadPixels;
                    // Each strip covers 128 world units; the index wraps at stripCount * 16, which
                    // is the size of stripMap.
                    int stripIndex = (z >> 10) / 128 % (stripCount * 64 / 4);
                    byte strip = stripMap[stripIndex];
                    int stripPos = (z >> 10) % 128;
                    // Tracks the narrowest on-screen extent of any bridge strip, meaning the
                    // largest left edge and the smallest right edge, together with the rows they
                    // occurred on.
                    if (leftX > bridgeLeftX && strip == 2) {
                        bridgeLeftX = leftX;
                        bridgeLeftRow = row;
                    }
                    if (rightX < bridgeRightX && strip == 2) {
                        bridgeRightX = rightX;
                        bridgeRightRow = row;
                    }
                    // Ground left of the road is repainted in full only when this row's colour
                    // changed. Otherwise only the band uncovered since the last frame, from the
                    // old edge to the new one, is filled. Taking the minimum over the row pair
                    // covers both halves.
                    int oldLeft = Widget.min(sliceLeft[row], sliceLeft[row + 1]);
                    sliceLeft[row] = leftX;
                    sliceLeft[row + 1] = leftX;
                    int color = pickColor(strip, true, row);
                    // sliceColors holds two entries per row: [row * 2] for the left ground colour
                    // and [row * 2 + 1] for the right.
                    if (color != sliceColors[row << 1]) {
                        int offset = row * width;
                        for (int k = leftX; k > 0; k--) {
                            if (row < 79) {
                                roadBuffer[offset + width] = color;
                            }
                            roadBuffer[offset++] = color;
                        }
                        sliceColors[row << 1] = color;
                    } else if (oldLeft < leftX) {
                        int offset = row * width + oldLeft;
                        for (int k = leftX - oldLeft; k > 0; k--) {
                            if (row < 79) {
                                roadBuffer[offset + width] = color;
                            }
                            roadBuffer[offset++] = color;
                        }
                    }
                    int remaining = roadPixels;
                    // segmentTable holds 28 bytes per strip type: 4 quarters of 32 units, each 7
                    // columns wide. Example: strip 3 at stripPos 70 is quarter 2, so the base is
                    // (3 * 4 + 2) * 7 = 98.
                    int tableBase = (strip * 4 + stripPos / 32) * 7;
                    // Row offset inside a 16x16 tile, where the 32 units of a quarter map onto 16
                    // tile rows. stripPos 70 gives 70 % 32 = 6, which is tile row 3 and offset 48.
                    int tileRow = 16 * (stripPos % 32) / 32 * 16;
                    int pos = row * width + leftX;
                    for (int column = 0; column < 7; column++) {
                        byte tile = segmentTable[tableBase + column];
                        // A -1 column has no tile and is painted as ground: the left colour for
                        // columns 0 to 2 and the right colour for the rest.
                        if (tile == -1) {
                            int fill = pickColor(strip, column < 3, row);
                            for (; texel < 16384; texel += scale) {
                                if (remaining-- <= 0) {
                                    break;
                                }
                                if (row < 79) {
                                    roadBuffer[pos + width] = fill;
                                }
                                roadBuffer[pos++] = fill;
                            }
                        } else {
                            // Texel positions carry 10 fractional bits. The tile base and row
                            // offset are shifted up together, so (tileBase + texel) >> 10 is the
                            // pixel index.
                            int tileBase = tileRow + tile * 256 << 10;
                            for (; texel < 16384; texel += scale) {
                                if (remaining-- <= 0) {
                                    break;
                                }
                                int pixel = tilePixels[tileBase + texel >> 10];
                                if (row < 79) {
                                    roadBuffer[pos + width] = pixel;
                                }
                                roadBuffer[pos++] = pixel;
                            }
                        }
                        // 16384 is one tile width (16 << 10). The remainder carries into the next
                        // column, so the texture does not jump at column joins.
                        texel -= 16384;
                    }
                    // The right side follows the same rule as the left: a full repaint on a colour
                    // change, otherwise only the band between the old and new edge.
                    int oldRight = Widget.max(sliceRight[row], sliceRight[row + 1]);
                    sliceRight[row] = rightX;
                    sliceRight[row + 1] = rightX;
                    int rightColor = pickColor(strip, false, row);
                    if (rightColor != sliceColors[(row << 1) + 1]) {
                        for (int k = width - rightX; k > 0; k--) {
                            if (row < 79) {
                                roadBuffer[pos + width] = rightColor;
                            }
                            roadBuffer[pos++] = rightColor;
                        }
                        sliceColors[(row << 1) + 1] = rightColor;
                    } else if (oldRight > rightX) {
                        for (int k = oldRight - rightX; k > 0; k--) {
                            if (row < 79) {
                                roadBuffer[pos + width] = rightColor;
                            }
                            roadBuffer[pos++] = rightColor;
                        }
                    }
                }
            }
        }
        bridgeLeftZ = cameraTravel + sliceY[bridgeLeftRow];
        bridgeRightZ = cameraTravel + sliceY[bridgeRightRow];
    }

    /**
     * Bridge strips use the opaque bridge colour while any type 1 ground object exists. Otherwise
     * the side's per-row gradient is used, or its flat ground colour.
     */
    private static int pickColor(int n, boolean bl, int n2) {
        if (n == 2 && groundCount > 0) {
            return 0xff000000 | bridgeColor;
        }
        if ((bl ? groundGradientLeft : groundGradientRight) != null) {
            return (bl ? groundGradientLeft : groundGradientRight)[n2];
        }
        return bl ? groundColorLeft : groundColorRight;
    }

    private static void drawSky(Graphics graphics) {
        // The sky gradient ends at the horizon row of the road buffer.
        int n = GameScreen.viewBottom - 80 + (skyOffset >> 10) + horizonY;
        Widget.drawVerticalGradient(graphics, GameScreen.viewLeft, GameScreen.viewTop, GameScreen.viewWidth, n - GameScreen.viewTop, 15, skyGradientFrom, skyGradientTo);
    }

    /**
     * Segment index at 2048 units per segment (64 points of 32 units), wrapped to stripCount.
     */
    static final int getSegment(int n) {
        return (n >> 10) / 32 / 64 % stripCount;
    }

    /**
     * Lateral track offset at position n (fixed-point z). Inside the camera's segment, the part's
     * own curve is used. Any later segment is attached to the end of the current part and
     * continued along its final slope, so parts join without a step. This relies on the values
     * updateCamera stores for the current cameraRow. Negative positions, and segments that wrapped
     * to an index below cameraRow, return 0.
     */
    static final int getCurveX(int n) {
        if (n < 0) {
            return 0;
        }
        int n2 = n >> 10;
        int n3 = n2 / 32;
        int n4 = n2 % 32;
        int n5 = getSegment(n);
        if (n5 == cameraRow) {
            int local = n3 % 64;
            int n6 = cameraSegment * 64 + local;
            // Curve points are 32 units apart; n4 is the offset within that spacing, applied to
            // the per-unit step.
            return partCurveX[n6] + Widget.mulFixed(partStepX[n6], n4);
        }
        if (n5 > cameraRow) {
            int n6 = segmentOffsets[n5];
            int local = n3 % 64;
            int n7 = n6 * 64 + local;
            return partCurveX[n7] + cameraOffsetX - cameraSlopeX * local + ((partStepX[n7] + cameraCurveStep) * n4 >> 10);
        }
        return 0;
    }

    /**
     * Same scheme as getCurveX for the vertical curve. The stored slope is a 1/8 value and is
     * applied from local + 1.
     */
    static final int getCurveY(int n) {
        if (n < 0) {
            return 0;
        }
        int n2 = n >> 10;
        int n3 = n2 / 32;
        int n4 = n2 % 32;
        int n5 = getSegment(n);
        if (n5 == cameraRow) {
            int local = n3 % 64;
            int n6 = cameraSegment * 64 + local;
            return partCurveY[n6] + Widget.mulFixed(partStepY[n6], n4);
        }
        if (n5 > cameraRow) {
            int n6 = segmentOffsets[n5];
            int local = n3 % 64;
            int n7 = n6 * 64 + local;
            return partCurveY[n7] + cameraOffsetY - cameraSlopeY * (local + 1) + ((partStepY[n7] + cameraCurveStepY) * n4 >> 10);
        }
        return 0;
    }

    /**
     * Returns the first slot whose ready flag is clear. Every slot must be non-null; startLevel
     * fills them.
     */
    private static int findFreeObject(RoadObject[] pool) {
        for (int i = 0; i < pool.length; ++i) {
            if (pool[i].ready) continue;
            return i;
        }
        return -1;
    }

    /**
     * Type n: 0 car, 1 ground, 2 ground pair, 4 to 8 obstacle (6 takes n5 as its sign), 9
     * particles, 10 marker. Returns the index in that type's pool, not in objects, or -1 when
     * either objects or the pool is full. The pool index is also stored in depth.
     */
    static int addObject(int n, int n2, int n3, int n4, int n5) {
        if (objectCount >= objects.length) {
            Trace.log("RaceGame.add_object() objects array is full");
            return -1;
        }
        int n6 = -1;
        if (n == 0) {
            n6 = findFreeObject(cars);
            if (n6 >= 0) {
                cars[n6].setLayer(n);
                cars[n6].setType(n5);
                objects[objectCount] = cars[n6];
                ++carCount;
            }
        } else if (n == 4 || n == 6 || n == 5 || n == 7 || n == 8) {
            n6 = findFreeObject(obstacles);
            if (n6 >= 0) {
                obstacles[n6].setLayer(n);
                if (n == 6) {
                    obstacles[n6].setOverheadSign(n5);
                }
                objects[objectCount] = obstacles[n6];
            }
        } else if (n == 1) {
            n6 = findFreeObject(grounds);
            if (n6 >= 0) {
                grounds[n6].setWidth(n5);
                grounds[n6].setLayer(n);
                objects[objectCount] = grounds[n6];
                ++groundCount;
            }
        } else if (n == 2) {
            // Type 2 first adds a type 1 piece at z, then its own piece n5 further along z, linked
            // to the first piece.
            int n7 = addObject(1, n2, n3, n4, n5);
            n4 += n5;
            n6 = findFreeObject(grounds);
            if (n6 >= 0) {
                grounds[n6].setWidth(n5);
                grounds[n6].setLayer(n);
                grounds[n6].setLink(grounds[n7]);
                objects[objectCount] = grounds[n6];
            }
        } else if (n == 9) {
            n6 = findFreeObject(particles);
            if (n6 >= 0) {
                particles[n6].setLayer(n);
                objects[objectCount] = particles[n6];
            }
        } else if (n == 10) {
            n6 = findFreeObject(markers);
            if (n6 >= 0) {
                markers[n6].setLayer(n);
                markers[n6].setLevel(n5);
                objects[objectCount] = markers[n6];
            }
        }
        if (n6 >= 0) {
            objects[objectCount].setPosition(n2, n3, n4);
            objects[objectCount].depth = n6;
            ++objectCount;
        }
        return n6;
    }

    /**
     * Shifts later entries down to keep the depth order, and frees the pool slot by clearing
     * ready. Counts are kept by layer, so type 2 pieces (layer 2) are not part of groundCount.
     */
    static void removeObject(int n) {
        if (objects[n].kind == 0) {
            --carCount;
        } else if (objects[n].kind == 1) {
            --groundCount;
        }
        objects[n].ready = false;
        for (int i = n + 1; i < objectCount; ++i) {
            objects[i - 1] = objects[i];
        }
        objects[objectCount - 1] = null;
        --objectCount;
    }

    private static void cullObjects() {
        // Works from the tail (nearest) inward and removes clipped objects. It steps over
        // unclipped ones and stops at the first clipped object still more than 43008 past the
        // camera.
        for (int n = objectCount - 1; n >= 0 && (objects[n].worldZ <= cameraTravel + 43008 || !objects[n].clipped); --n) {
            if (objects[n].clipped) {
                removeObject(n);
            }
        }
        // Level objects are stored in ascending z, because generateLevel sorts them. Objects
        // already behind the camera are skipped for good, and those within 1228800 ahead are
        // added. A full pool stops the loop, and the same object is retried next frame.
        while (nextLevelObject < levelObjectCount) {
            if (levelObjectZ[nextLevelObject] <= cameraTravel) {
                ++nextLevelObject;
                continue;
            }
            if (levelObjectZ[nextLevelObject] >= cameraTravel + 1228800 || addObject(levelObjectType[nextLevelObject], levelObjectX[nextLevelObject], 0, levelObjectZ[nextLevelObject], levelObjectParam[nextLevelObject]) < 0) break;
            ++nextLevelObject;
        }
    }

    private static void spawnOpponents() {
        // The keep window runs from 200 units behind the camera to the spawn distance plus
        // 1024000. Cars outside it, or idle for 100 ticks or more, are clipped and moved to z 0.
        // That sorts them to the tail, where cullObjects removes them.
        int n = cameraTravel - 204800;
        if (n < 0) {
            n = 0;
        }
        int n2 = cameraTravel + 1228800 + 1024000;
        for (int i = 0; i < cars.length; ++i) {
            if (cars[i] != player && cars[i] != ghost && cars[i].ready && (cars[i].worldZ < n || cars[i].worldZ > n2 || cars[i].lapTimer >= 100)) {
                cars[i].clipped = true;
                cars[i].worldZ = 0;
            }
        }
        if (spawnCooldown > 0) {
            --spawnCooldown;
        } else {
            int n3 = 0;
            // carCount includes the player and the ghost, hence the +2. The spawn chance in
            // percent grows with the square of the shortfall: target 3 and count 3 give n4 = 2, so
            // 60 * 4 / 16 = 15%. On strip type 8 the factor is 15 instead of 60.
            if (carCount < trafficTarget + 2) {
                int n4 = trafficTarget - carCount + 2;
                n3 = (player.zone == 8 ? 15 : 60) * (n4 * n4) / 16;
            }
            // A chance of 100 or more always spawns.
            if (n3 > 0 && (n3 >= 100 || n3 > Widget.randomIndex(100))) {
                for (int i = 0; i < cars.length; ++i) {
                    if (!cars[i].ready) {
                        boolean bl = Widget.randomBoolean();
                        int n6;
                        // Lanes 3 to 5 may spawn at the camera while the player is below half of
                        // maxSpeed. Every other spawn appears at the far look-ahead edge.
                        if (!bl && player.speed < player.maxSpeed / 2) {
                            n6 = cameraTravel;
                        } else {
                            n6 = cameraTravel + 1228800;
                        }
                        int n7 = Widget.randomIndex(3) + (bl ? 0 : 3);
                        // When the random lane is taken, the spawn falls back to lane 2 or lane 3.
                        if (!Car.isLaneDrivable(n7, n6, false)) {
                            n7 = 3 - (bl ? 1 : 0);
                        }
                        if (addObject(0, Car.laneCenters[n7], 0, n6, Car.pickCivilCar(bl)) >= 0) {
                            spawnCooldown = 5;
                        }
                        // At most one spawn attempt per frame; a successful add blocks spawning
                        // for 5 frames.
                        return;
                    }
                }
                return;
            }
        }
    }

    private static void removeTrailing() {
        for (int i = 0; i < cars.length; ++i) {
            if (cars[i] == player || cars[i] == ghost || !cars[i].ready || cars[i].goingLeft || cars[i].worldZ >= player.worldZ) continue;
            cars[i].clipped = true;
        }
    }

    private static void updateObjects() {
        int n = objectCount - 1;
        while (n >= 0) {
            objects[n].loadSegment();
            --n;
        }
    }

    /**
     * Gnome sort into descending worldZ, with index 0 farthest. After a swap it steps back toward
     * the tail to keep sinking the moved object. It is linear when the list is nearly sorted, as
     * it is from frame to frame. cullObjects and collideObjects depend on this order.
     */
    private static void sortObjects() {
        int n = objectCount - 1;
        while (n > 0) {
            if (objects[n].worldZ > objects[n - 1].worldZ) {
                RoadObject object = objects[n];
                objects[n] = objects[n - 1];
                objects[n - 1] = object;
                if (n < objectCount - 1) {
                    ++n;
                }
                continue;
            }
            --n;
        }
    }

    /**
     * Walks from the nearest object toward farther ones. The descending worldZ order lets the
     * inner loop stop at the first object beyond this one's reach (worldZ + halfLength); the
     * lateral reach is posX ± halfWidth. The second object's overlaps is called only when the first
     * one reported a hit, so both react. An active object on either side of a hit is removed.
     */
    private static void collideObjects() {
        for (int i = objectCount - 1; i >= 1; --i) {
            RoadObject roadObject = objects[i];
            if (!roadObject.visible) continue;
            int n = roadObject.worldZ + roadObject.halfLength;
            int n2 = roadObject.posX - roadObject.halfWidth;
            int n3 = roadObject.posX + roadObject.halfWidth;
            for (int j = i - 1; j >= 0; --j) {
                RoadObject roadObject2 = objects[j];
                if (!roadObject2.visible) continue;
                if (roadObject2.worldZ > n) break;
                if (roadObject2.posX < n2 || roadObject2.posX > n3) continue;
                boolean bl = roadObject.overlaps(roadObject2);
                if (bl) {
                    roadObject2.overlaps(roadObject);
                }
                if (bl && roadObject2.active) {
                    removeObject(j);
                    --i;
                }
                if (!bl || !roadObject.active) continue;
                removeObject(i);
                break;
            }
        }
    }

    private static void generateLevel(int seed, byte style, byte weightSet, int length, boolean special) {
        Trace.log(new StringBuffer().append("RaceGame.generate_random_level() seed ").append(seed).append(" length ").append(length).toString());
        for (int i = 0; i < levelObjectType.length; ++i) {
            levelObjectType[i] = 0;
            levelObjectX[i] = 0;
            levelObjectZ[i] = 0;
            levelObjectParam[i] = 0;
        }
        levelObjectCount = 0;
        objectCount = 0;
        nextLevelObject = 0;
        Widget.random.setSeed(seed);
        stripCount = length;
        pieceStartX = 698368;
        // The goal sits 1228800 before the track end, the same distance as the object look-ahead.
        // Example: 20 segments give 20 * 2097152 - 1228800 = 40714240.
        goalDistance = stripCount * 2097152 - 1228800;
        if (segmentOffsets == null || segmentOffsets.length != stripCount) {
            segmentOffsets = new int[stripCount];
        }
        // A strip is 128 units and a segment 2048 units, so each segment holds 16 strips.
        int stripTotal = stripCount * 64 / 4;
        if (stripMap == null || stripMap.length != stripTotal) {
            stripMap = new byte[stripTotal];
        }
        Trace.log("RaceGame.generate_random_level() Adding parts...");
        for (int i = 0; i < stripCount; ++i) {
            // Segment 0 always uses part 0; the others are drawn by the style's weights.
            segmentOffsets[i] = i != 0 ? pickStrip(style) : 0;
        }
        skyScroll = Widget.randomRange(-GameScreen.viewWidth >> 1, GameScreen.viewWidth >> 1) << 10;
        // Reseeds so that the strip sequence does not depend on how many draws the part selection
        // used.
        Widget.random.setSeed(seed);
        Trace.log("RaceGame.generate_random_level() Setting strips...");
        byte prevStrip = -1;
        int target = -1;
        // In levelFlags, bit 2 closes the left side, bit 1 closes the right side, and bit 4
        // forbids bridges.
        boolean leftOpen = (levelFlags & 2) == 0;
        boolean rightOpen = (levelFlags & 1) == 0;
        boolean bridgesAllowed = (levelFlags & 4) == 0;
        int nextDetour = 100;
        int stripIndex = 0;
        while (stripIndex < stripMap.length) {
            // Every 100 strips a run of strip 9 is forced. pickStripFromRoot steps along the
            // neighbour graph until a 9 is reached.
            if (target == -1 && stripIndex > nextDetour) {
                target = 9;
                nextDetour += 100;
            }
            byte strip;
            if (target >= 0) {
                strip = pickStripFromRoot(prevStrip, (byte)target);
                if (strip == target) {
                    target = -1;
                }
            } else {
                // Bridges (strip 2) may only appear from strip 11 up to 12 strips before the end.
                strip = pickNeighbour(prevStrip, weightSet, bridgesAllowed && stripIndex > 10 && stripIndex < stripMap.length - 12);
            }
            byte repeatMin = stripRepeat[strip * REPEAT_STRIDE + REPEAT_MIN];
            int repeatMax = stripRepeat[strip * REPEAT_STRIDE + REPEAT_MAX];
            // A bridge run is shortened so that it ends at least 12 strips before the end.
            if (strip == 2 && stripIndex + repeatMax > stripMap.length - 12) {
                repeatMax = stripMap.length - 12 - stripIndex;
                Trace.log(new StringBuffer().append("RaceGame.generate_random_level() ***************** ADJUSTED STUFF! :x    strip_map.length ").append(stripMap.length).append(" stripIndex ").append(stripIndex).append(" repeatMax ").append(repeatMax).toString());
            }
            // Run length lies in [min, max), so strip 0 (min 5, max 15) repeats 5 to 14 times.
            // Equal bounds give exactly min.
            int repeat = repeatMin;
            if (repeatMin < repeatMax) {
                repeat += Widget.randomIndex(repeatMax - repeatMin);
            }
            while (repeat > 0 && stripIndex < stripMap.length) {
                stripMap[stripIndex++] = strip;
                --repeat;
            }
            prevStrip = strip;
        }
        Trace.log("RaceGame.generate_random_level() Done adding strips");
        Trace.log("RaceGame.generate_random_level() Adding objects...");
        if (!special) {
            // Start and goal signs are placed 32 units past their positions; the scroll level (-3)
            // gets none.
            addLevelObject(6, 0, pieceStartX + 32768, 2);
            addLevelObject(6, 0, goalDistance + 32768, 3);
        }
        Trace.log("RaceGame.generate_random_level()   - Iterating through strips...");
        int bridgeStart = -1;
        byte current = -1;
        // Each run of strip 2 becomes one type 2 object, from its first strip to the strip where
        // it ends, or to the last strip.
        for (int i = 0; i < stripMap.length; ++i) {
            byte previous = current;
            current = stripMap[i];
            if (current == 2) {
                if (bridgeStart == -1) {
                    bridgeStart = i;
                }
                if (i == stripMap.length - 1) {
                    addStripObject(bridgeStart, i);
                }
            } else if (bridgeStart >= 0) {
                addStripObject(bridgeStart, i);
                bridgeStart = -1;
            }
            // A sign goes 4 strips ahead of every strip of type 6 or 3 and of the first strip of
            // each run of 9. addRoadObject drops signs at or past the goal.
            if (current == 6 || current == 3) {
                addRoadObject(i - 4, 0);
            }
            if (current == 9 && previous != 9) {
                addRoadObject(i - 4, 1);
            }
            // Adds a type 8 object on every odd-numbered strip of type 1.
            if (current == 1 && (i & 1) == 1) {
                addLevelObject(8, 0, i * 131072, 0);
            }
        }
        if (Obstacle.overheadSprite != null && (!leftOpen || !rightOpen)) {
            Trace.log("RaceGame.generate_random_level()   - Adding water pillars...");
            // Pillars are placed every 17 curve points (4 points per strip) on each closed side,
            // at that quarter's road edge, and never on bridges.
            for (int i = 0; i < stripCount * 64; i += 17) {
                int z = i * 32 << 10;
                int mapIndex = i / 4;
                byte strip = stripMap[mapIndex];
                if (strip != 2) {
                    int[] range = getSegmentRange(strip, i % 4);
                    if (!leftOpen) {
                        addLevelObject(7, range[4], z, 0);
                    }
                    if (!rightOpen) {
                        addLevelObject(7, range[5], z, 0);
                    }
                }
            }
        }
        if (Obstacle.hasWorldObstacles() && (leftOpen || rightOpen)) {
            Trace.log("RaceGame.generate_random_level()   - Adding obstacles...");
            // Places six obstacles per segment, evenly spaced with up to half a spacing of jitter
            // either way, 8 to 32 units outside an open edge. With both sides open, the side is
            // random. Example: 20 segments give a spacing of 41943040 / 120 = 349525 and a jitter
            // of 174762.
            int count = 6 * stripCount;
            int total = stripCount * 2097152;
            int spacing = total / count;
            for (int z = 0; z < total; z += spacing) {
                int jitter = spacing * 128 >> 8;
                int obstacleZ = z - jitter + Widget.randomIndex(2 * jitter);
                int[] column = getSegmentColumn(obstacleZ);
                int columnStrip = column[0];
                if (columnStrip != 2) {
                    int columnIndex = column[1];
                    int offset = 8192 + Widget.randomIndex(24576);
                    int[] range = getSegmentRange(columnStrip, columnIndex);
                    int x;
                    if (leftOpen && (!rightOpen || Widget.randomBoolean())) {
                        x = range[4] - offset;
                    } else {
                        x = range[5] + offset;
                    }
                    addLevelObject(4, x, obstacleZ, 0);
                }
            }
        }
        Trace.log(new StringBuffer().append("RaceGame.generate_random_level()   - Done! ").append(levelObjectCount).append(" objects added to level.").toString());
        Trace.log("RaceGame.generate_random_level() Sorting objects...");
        // Gnome sort into ascending z across the four parallel arrays; cullObjects streams objects
        // in this order.
        int n23 = levelObjectCount - 1;
        while (n23 > 0) {
            if (levelObjectZ[n23] < levelObjectZ[n23 - 1]) {
                int n24 = levelObjectType[n23];
                levelObjectType[n23] = levelObjectType[n23 - 1];
                levelObjectType[n23 - 1] = n24;
                n24 = levelObjectX[n23];
                levelObjectX[n23] = levelObjectX[n23 - 1];
                levelObjectX[n23 - 1] = n24;
                n24 = levelObjectZ[n23];
                levelObjectZ[n23] = levelObjectZ[n23 - 1];
                levelObjectZ[n23 - 1] = n24;
                n24 = levelObjectParam[n23];
                levelObjectParam[n23] = levelObjectParam[n23 - 1];
                levelObjectParam[n23 - 1] = n24;
                if (n23 < levelObjectCount - 1) {
                    ++n23;
                }
                continue;
            }
            --n23;
        }
    }

    /**
     * All four arrays grow together by 50 when full, so their indices stay aligned.
     */
    private static void addLevelObject(int n, int n2, int n3, int n4) {
        if (levelObjectCount >= levelObjectType.length) {
            levelObjectType = RaceGame.growArray(levelObjectType, 50);
            levelObjectX = RaceGame.growArray(levelObjectX, 50);
            levelObjectZ = RaceGame.growArray(levelObjectZ, 50);
            levelObjectParam = RaceGame.growArray(levelObjectParam, 50);
        }
        levelObjectType[levelObjectCount] = n;
        levelObjectX[levelObjectCount] = n2;
        levelObjectZ[levelObjectCount] = n3;
        levelObjectParam[levelObjectCount] = n4;
        ++levelObjectCount;
    }

    private static int[] growArray(int[] arrn, int n) {
        int[] arrn2 = new int[arrn.length + n];
        System.arraycopy(arrn, 0, arrn2, 0, arrn.length);
        return arrn2;
    }

    /**
     * Spans strip n to strip n2: z = n * 128 units, and the length is (n2 - n) * 128 - 2 units,
     * both shifted into fixed point.
     */
    private static void addStripObject(int n, int n2) {
        addLevelObject(2, 0, n * 32 * 4 << 10, (n2 - n) * 32 * 4 - 2 << 10);
    }

    private static void addRoadObject(int n, int n2) {
        int n3 = n * 131072;
        if (n3 < goalDistance) {
            addLevelObject(6, 0, n3, n2);
        }
    }

    /**
     * Weighted draw over the 8 parts, using the column for style by.
     */
    private static int pickStrip(byte by) {
        int n = 0;
        for (byte by2 = 0; by2 < 8; ++by2) {
            n += RaceGame.getStripTransition(by2, by);
        }
        int n2 = Widget.randomIndex(n);
        int sum = 0;
        for (byte by2 = 0; by2 < 8; ++by2) {
            sum += RaceGame.getStripTransition(by2, by);
            if (n2 < sum) {
                return by2;
            }
        }
        return 0;
    }

    /**
     * Weighted draw among the allowed successors of strip by, under weight set by2. Strip -1
     * (before the first strip) always yields 0. The draw repeats until it is not a bridge when
     * bridges are not allowed.
     */
    private static byte pickNeighbour(byte by, byte by2, boolean bl) {
        if (by == -1) {
            return 0;
        }
        int n = 0;
        for (int i = 0; i < stripNeighbours[by].length; ++i) {
            n += RaceGame.getStripWeight(stripNeighbours[by][i], by2);
        }
        byte by3 = -1;
        do {
            int n2 = Widget.randomIndex(n);
            int n3 = 0;
            for (int i = 0; i < stripNeighbours[by].length; ++i) {
                n3 += RaceGame.getStripWeight(stripNeighbours[by][i], by2);
                if (n2 < n3) {
                    by3 = stripNeighbours[by][i];
                    break;
                }
            }
        } while (by3 < 0 || !bl && by3 == 2);
        return by3;
    }

    private static byte getStripWeight(byte by, byte by2) {
        return stripWeights[by * (stripWeights.length / 10) + by2];
    }

    private static byte getStripTransition(byte by, byte by2) {
        return partWeights[by * (partWeights.length / 8) + by2];
    }

    private static byte pickStripFromRoot(byte by, byte by2) {
        if (visitedStrips == null) {
            visitedStrips = new boolean[stripNeighbours.length];
        }
        for (int i = 0; i < visitedStrips.length; ++i) {
            visitedStrips[i] = false;
        }
        return RaceGame.searchPath(by, by2, visitedStrips);
    }

    /**
     * Depth-first search of stripNeighbours that returns the neighbour of by which is, or leads
     * to, by2. Repeated calls therefore walk one step at a time. Returns -1 when by2 is
     * unreachable. arrbl marks visited strips so cycles end.
     */
    private static byte searchPath(byte by, byte by2, boolean[] arrbl) {
        arrbl[by] = true;
        for (int i = 0; i < stripNeighbours[by].length; ++i) {
            if (stripNeighbours[by][i] != by2) continue;
            return stripNeighbours[by][i];
        }
        for (int i = 0; i < stripNeighbours[by].length; ++i) {
            byte by3 = stripNeighbours[by][i];
            if (arrbl[by3] || RaceGame.searchPath(by3, by2, arrbl) < 0) continue;
            return by3;
        }
        return -1;
    }

    static int getLevelData(int n, int n2) {
        Trace.log(new StringBuffer().append("RaceGame.getLevelData() level ").append(n).toString());
        if (n == -2) {
            return customLevelData[n2];
        }
        if (n == -3) {
            return scrollLevelData[n2];
        }
        return levelData[n * 8 + n2];
    }

    private static int getLevelParam(int n, int n2) {
        return worldParams[n * 18 + n2];
    }

    /**
     * Mode 1 flips vertically, 2 horizontally, 3 both; any other mode throws
     * IllegalArgumentException. Source and target regions must not overlap.
     */
    static void copyRotated(int[] source, int sourceOffset, int sourceStride, int width, int height, int[] target, int targetOffset, int targetStride, int mode) {
        boolean flipX = false;
        boolean flipY = false;
        if (mode == 2) {
            flipX = true;
        } else if (mode == 1) {
            flipY = true;
        } else {
            if (mode != 3) {
                throw new IllegalArgumentException();
            }
            flipX = true;
            flipY = true;
        }
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                int sourceX = flipX ? width - 1 - x : x;
                int sourceY = flipY ? height - 1 - y : y;
                target[targetOffset + y * targetStride + x] = source[sourceOffset + sourceY * sourceStride + sourceX];
            }
        }
    }

    private static void updatePolice() {
        // During a pursuit, after 30 ticks: speed above the stage's high bound cools heat by 40
        // per tick, and speed below its low bound raises it by 60. Stage 1 uses the first pair.
        if (pursuitTimer >= 0) {
            if (pursuitTimer >= 30) {
                int n = Widget.clamp(policeStage - 1, 0, (windowCrackBounds.length >> 1) - 1);
                if (player.speed > windowCrackBounds[(n << 1) + 1]) {
                    policeHeat -= 40;
                } else if (player.speed < windowCrackBounds[n << 1]) {
                    policeHeat += 60;
                }
            }
            if (policeHeat <= 0) {
                Trace.log("RaceGame.updatePolice() POLICE Dropped pursuit");
                policeHeat = 0;
                pursuitTimer = -1;
                triggerEvent(5);
            } else {
                ++pursuitTimer;
            }
        } else if (policeQuietTicks >= policeSpawnLimit) {
            policeHeat -= 50;
            if (policeHeat < 0) {
                policeHeat = 0;
            }
        }
        // Full heat counts as a catch: the stage resets to the difficulty baseline, trailing cars
        // are cleared and state 3 starts.
        if (policeHeat >= 10000) {
            policeHeat = 10000;
            ++policeCaughtCount;
            policeStage = policeStage();
            Trace.log(new StringBuffer().append("RaceGame.updatePolice() POLICE Caught the player! (").append(policeCaughtCount).append(". time)").toString());
            Game.notifySpriteState(0, 0);
            Sound.playSfx(655368, 0);
            removeTrailing();
            player.visible = false;
            getLaneInfo(3);
        }
        ++policeQuietTicks;
    }

    /**
     * Ignored during a pursuit. An amount of 50 resets the quiet timer but adds no heat once heat
     * is 3000 or more. Reaching 5400 starts a pursuit one stage higher.
     */
    static void increaseAggro(int n) {
        if (pursuitTimer >= 0) {
            return;
        }
        if (n == 50 && policeHeat >= 3000) {
            policeQuietTicks = 0;
            return;
        }
        policeQuietTicks = 0;
        triggerEvent(3);
        policeHeat += n;
        if (policeHeat >= 5400) {
            Trace.log("RaceGame.increasePoliceAggro() POLICE Starting pursuit");
            policeHeat = 5400;
            ++policeStage;
            pursuitTimer = 0;
            triggerEvent(4);
        }
    }

    private static int policeStage() {
        if (Game.saveSlot == 0) {
            return 0;
        }
        if (Game.saveSlot == 1) {
            return 1;
        }
        return 2;
    }

    private static void loadRaceGui(int progress) {
        if (guiSprites == null) {
            ResourceLoader resourceLoader = ResourceLoader.open("/racegui", null, false, progress);
            guiSprites = new SpriteSheet[8];
            resourceLoader.loadSheets(1, 0, guiSprites);
        }
        barOffset = ((int[])guiSprites[2].getProperty(0))[0];
        barWidth = ((int[])guiSprites[2].getProperty(0))[1];
        meterHeight = GameScreen.viewHeight / 2;
        leftMeterX = GameScreen.viewLeft + 3;
        rightMeterX = GameScreen.viewRight - 3 - guiSprites[2].defaultRect[2];
        meterY = GameScreen.viewBottom - GameScreen.viewHeight / 6 - meterHeight;
        speedoPoints = ((short[][])guiSprites[4].getProperty(1))[0];
        speedoX = ((int[])guiSprites[4].getProperty(0))[0];
        speedoY = ((int[])guiSprites[4].getProperty(0))[1];
        short n = guiSprites[3].defaultRect[3];
        int n2 = n / 5;
        placeBarY = GameScreen.viewTop + n2;
        placeLabelY = placeBarY + n + n2;
        placeLabelX = guiSprites[4].defaultRect[2] + n2;
        int n3 = 6 + Widget.max(guiSprites[4].defaultRect[3], placeLabelY + TextObject.getLineHeight(0));
        int n4 = TextObject.getLineHeight(0);
        int n5 = 6;
        int n6 = n4 * 4 + n5 * 2;
        int n7 = Widget.min(n3, GameScreen.viewBottom - 100 - n6);
        // If the three stacked labels would reach into the bottom 80 rows, the event label goes on
        // top; otherwise it goes below the banners.
        if (n7 + n6 > GameScreen.viewBottom - 80) {
            eventLabelY = n7;
            bannerY = eventLabelY + n5 + n4;
            worldBannerY = bannerY + n5 + n4;
        } else {
            bannerY = n7;
            worldBannerY = bannerY + n5 + n4;
            eventLabelY = worldBannerY + n5 + n4;
        }
        labelWidth = GameScreen.viewWidth - (3 + guiSprites[2].defaultRect[2]) * 2;
        int n8 = eventTable.length / 4;
        // Pre-types every event label at the label width; labels with flag 8 have 5 variants, one
        // per racer.
        for (int i = 0; i < n8; ++i) {
            int n10 = getEventField(i, 1);
            if ((getEventField(i, 3) & 8) != 0) {
                for (int n9 = 0; n9 < 5; ++n9) {
                    TextObject.setTyped(TextObject.withOffset(n10, n9), labelWidth);
                }
            } else {
                TextObject.setTyped(n10, labelWidth);
            }
        }
        int[] spacing = (int[])guiSprites[3].getProperty(0);
        if (spacing != null && spacing.length >= 1) {
            placeDigitSpacing = spacing[0];
        } else {
            placeDigitSpacing = 0;
        }
    }

    private static void updateHud() {
        // pulsePhase bounces between 0 and 256 in steps of 128; tests against 128 give a blink.
        pulsePhase += pulseStep;
        if (pulsePhase < 0 || pulsePhase > 256) {
            pulsePhase = Widget.clamp(pulsePhase, 0, 256);
            pulseStep = -pulseStep;
        }
        // The meters move one frame per tick toward the frame for the current speed and heat.
        int n2 = lerpByTime(1, guiSprites[0].frameCount, player.speed, 0, player.maxSpeed, false);
        if (leftMeterTarget < n2) {
            ++leftMeterTarget;
        } else if (leftMeterTarget > n2) {
            --leftMeterTarget;
        }
        int n3 = lerpByTime(0, guiSprites[1].frameCount, policeHeat, 0, 10000, false);
        if (rightMeterTarget < n3) {
            ++rightMeterTarget;
        } else if (rightMeterTarget > n3) {
            --rightMeterTarget;
        }
        // Focus priority: police (5) during a pursuit, then the first finisher, then the leading
        // opponent.
        if (pursuitTimer >= 0) {
            requestCameraCut(5, false);
        } else if (finishedCount > 0) {
            requestCameraCut(firstFinisher, false);
        } else if (leadingOpponent >= 0) {
            requestCameraCut(leadingOpponent, false);
        }
        updateCameraCut();
        if (cameraCutTo == 5 || cameraCutNext == 5) {
            Game.onTickMinor();
        }
        if (player.speed >= 22528 && !opponentAhead) {
            Game.setSpriteState(0, 3);
        }
        if (cameraCutTo >= 0 && cameraCutTo != 5) {
            if (opponentZ[leadingOpponent] > player.worldZ) {
                Game.setSpriteState(1, 2);
            } else if (opponentZ[leadingOpponent] < player.worldZ - 512000) {
                Game.setSpriteState(1, -2);
            }
        }
        // Lead-change events fire only before anyone finishes and once the player is one strip
        // past the start.
        if (finishedCount == 0 && player.worldZ > pieceStartX + 131072) {
            if (opponentAhead && leadingOpponent != prevLeader) {
                triggerEvent(12);
            } else if (opponentAhead && !prevOpponentAhead) {
                triggerEvent(12);
                Game.notifySpriteState(0, 200);
                Game.notifySpriteState(1, 800);
            } else if (!opponentAhead && prevOpponentAhead) {
                triggerEvent(11);
                Game.notifySpriteState(0, 800);
                Game.notifySpriteState(1, 200);
            }
        }
        updateBonus();
        if (state == 1) {
            startBannerX = lerpByTime(GameScreen.centerX - countdownX, GameScreen.centerX, stateTicks, 0, 10, true);
            goBannerX = lerpByTime(GameScreen.centerX - countdownCenter, GameScreen.centerX, stateTicks - 3, 0, 10, true);
        } else if (state == 2 && prevState == 1 && stateTicks < 33) {
            startBannerX = lerpByTime(GameScreen.centerX, GameScreen.centerX + countdownX, stateTicks, 10, 30, true);
            goBannerX = lerpByTime(GameScreen.centerX, GameScreen.centerX + countdownCenter, stateTicks - 3, 10, 30, true);
        }
        tickEvents();
        Game.updateIndicators();
        int n = -1;
        // The border flash runs only during a pursuit with heat strictly between 0 and 10000, at a
        // strength of 0 to 1024.
        if (pursuitTimer >= 0 && policeHeat > 0 && policeHeat < 10000) {
            n = lerpByTime(0, 1024, policeHeat, 0, 10000, false);
        }
        updateFlash(n);
    }

    /**
     * 0-based place: the recorded finish place, or otherwise the number of racers further along.
     */
    private static int opponentPlaceOf(int n) {
        if (finishPlaces[n] >= 0) {
            return finishPlaces[n];
        }
        boolean bl = n == Game.playerSlots[0];
        int n2 = bl ? player.worldZ : opponentZ[n];
        int n3 = 0;
        for (int i = 0; i < opponentZ.length; ++i) {
            if (i == n || i == Game.playerSlots[0] || opponentZ[i] <= n2) continue;
            ++n3;
        }
        if (!bl && player.worldZ > n2) {
            ++n3;
        }
        return n3;
    }

    /**
     * Ignored while a cut is pending or when n is already shown. With bl set the switch is
     * immediate. Otherwise the current view fades out first, or, when none is shown, the new one
     * fades in.
     */
    private static void requestCameraCut(int n, boolean bl) {
        if (cameraCutNext == -1 && n != cameraCutTo) {
            if (bl) {
                cameraCutTo = n;
            } else {
                cameraCutNext = n;
                if (cameraCutTo >= 0) {
                    cameraCutFade = 0;
                } else {
                    cameraCutFade = 256;
                    Game.playerSlots[1] = cameraCutNext;
                    Game.notifySpriteState(1, 800);
                }
            }
        }
    }

    /**
     * Fades in steps of 42, about 7 ticks from 0 to 256. A fade-out ends by switching
     * playerSlots[1]; a fade-in ends by making the target current.
     */
    private static void updateCameraCut() {
        if (cameraCutNext != -1) {
            if (cameraCutTo >= 0) {
                cameraCutFade += 42;
                if (cameraCutFade >= 256) {
                    cameraCutTo = -1;
                    cameraCutFade = 256;
                    Game.playerSlots[1] = cameraCutNext;
                    Game.notifySpriteState(1, 800);
                }
            } else {
                cameraCutFade -= 42;
                if (cameraCutFade <= 0) {
                    cameraCutTo = cameraCutNext;
                    cameraCutNext = -1;
                    cameraCutFade = 0;
                }
            }
        }
    }

    private static void drawHud(Graphics graphics) {
        guiSprites[4].drawFrame(graphics, GameScreen.viewLeft, GameScreen.viewTop, 2, (byte)0);
        guiSprites[7].drawFrame(graphics, GameScreen.viewLeft, GameScreen.viewTop, 1, (byte)0);
        guiSprites[4].drawFrame(graphics, GameScreen.viewLeft, GameScreen.viewTop, 1, (byte)0);
        if (player.speed > 0 && (Car.boostAmount > 0 || pulsePhase < 128)) {
            for (int i = 1; i <= leftMeterTarget; ++i) {
                guiSprites[0].drawFrame(graphics, GameScreen.viewLeft, GameScreen.viewTop, i, (byte)0);
            }
        }
        int n = GameScreen.viewRight - guiSprites[4].defaultRect[2];
        guiSprites[4].drawFrame(graphics, n, GameScreen.viewTop, 2, (byte)2);
        guiSprites[7].drawFrame(graphics, n, GameScreen.viewTop, 2, (byte)0);
        guiSprites[4].drawFrame(graphics, n, GameScreen.viewTop, 1, (byte)2);
        if (pursuitTimer == -1 || pulsePhase < 128) {
            for (int i = 1; i <= rightMeterTarget; ++i) {
                guiSprites[1].drawFrame(graphics, n, GameScreen.viewTop, i, (byte)0);
            }
        }
        if (pursuitTimer == -1) {
            guiSprites[6].drawFrame(graphics, n, GameScreen.viewTop, 1, (byte)0);
        }
        boolean visible = true;
        int n4;
        if (Car.boosting) {
            n4 = blendColors(65280, 16777215);
        } else if (Car.boostAmount < 1250) {
            n4 = blendColors(16711680, 0);
            visible = pulsePhase < 128;
        } else {
            n4 = 16750848;
        }
        drawMeter(graphics, leftMeterX, meterY, meterHeight, Car.boostAmount, 0, 5000, n4, -1, 2, visible, (byte)0, false);
        drawMeter(graphics, rightMeterX, meterY, meterHeight, player.worldZ, pieceStartX, goalDistance, 6737151, 1483169, 1, true, (byte)2, true);
        drawPlaceBars(graphics, GameScreen.centerX, placeBarY);
        if (player.worldZ > pieceStartX) {
            TextObject.paint(graphics, TextObject.withOffset(206, opponentPlaceOf(Game.playerSlots[0])), GameScreen.viewLeft + placeLabelX, placeLabelY, false, 0);
            if (cameraCutTo >= 0 && cameraCutTo != 5) {
                int text = TextObject.withOffset(206, opponentPlaceOf(cameraCutTo));
                TextObject.paint(graphics, text, GameScreen.viewRight - placeLabelX - TextObject.getPixelWidth(text), placeLabelY, false, 0);
            }
        }
        if (startBanner != null && (state == 1 || state == 2 && stateTicks < 33)) {
            int worldName = getLevelParam(loadedWorld, 0);
            drawLabel(graphics, startBanner, -1, startBannerX, bannerY);
            drawLabel(graphics, null, worldName, goBannerX, worldBannerY);
            startBanner.paint(graphics, startBannerX, bannerY, true, labelWidth);
            TextObject.paint(graphics, worldName, goBannerX, worldBannerY, true, labelWidth);
        }
        if (state == 4 && currentLevel == -2) {
            timerText.paint(graphics, GameScreen.centerX, eventLabelY, true, GameScreen.viewWidth);
        } else {
            drawEventLabel(graphics, GameScreen.centerX, eventLabelY);
        }
    }

    private static int blendColors(int n, int n2) {
        return Widget.blendColor(n, n2, pulsePhase);
    }

    private static void drawPlaceBars(Graphics graphics, int n, int n2) {
        SpriteSheet spriteSheet = guiSprites[3];
        int n3 = spriteSheet.defaultRect[2] + placeDigitSpacing;
        short s = spriteSheet.getFrameRect(12)[2];
        short s2 = spriteSheet.getFrameRect(11)[2];
        // Centred on n: 4 digit cells plus the two separator frames, 12 before digit 2 and 11
        // before digit 4. A zero in digit 0 is not drawn.
        int n5 = n - (4 * n3 + s + s2) / 2;
        int n6 = placeDigitSpacing / 2;
        for (int i = 0; i < 5; ++i) {
            if (i == 0 && timeDigits[i] == 0) continue;
            if (i == 2) {
                spriteSheet.drawFrame(graphics, n5, n2, 12, (byte)0);
                n5 += s;
            } else if (i == 4) {
                spriteSheet.drawFrame(graphics, n5, n2, 11, (byte)0);
                n5 += s2;
            }
            // Frames 1 to 10 hold the digits 0 to 9.
            spriteSheet.drawFrame(graphics, n6 + n5, n2, Widget.clamp(timeDigits[i] + 1, 1, 10), (byte)0);
            n5 += n3;
        }
    }

    private static void drawMeter(Graphics graphics, int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8, int n9, boolean bl, byte by, boolean bl2) {
        SpriteSheet spriteSheet = guiSprites[2];
        short s = n9 > 0 ? spriteSheet.getFrameRect(n9)[3] : (short)0;
        int n10 = 0;
        int n11 = n3 - s - n10 - 0;
        int n12 = n2 + s + n10;
        // The filled height grows from the bottom as n4 moves from n5 to n6. Flip 2 right-aligns
        // the bar in its frame.
        int n13 = lerpByTime(0, n11, n4, n5, n6, false);
        int n14 = spriteSheet.defaultRect[2] - barWidth >> 1;
        int n15;
        if (by == 2) {
            n15 = n + spriteSheet.defaultRect[2] - barWidth - n14;
        } else {
            n15 = n + n14;
        }
        int n16 = n12 + n11 - n13;
        if (bl && n9 > 0) {
            spriteSheet.drawFrame(graphics, n, n2, n9, by);
        }
        graphics.setColor(0);
        graphics.fillRect(n15, n12, barWidth, n11);
        if (n13 > 0) {
            graphics.setColor(n7);
            graphics.fillRect(n15, n16, barWidth, n13);
            if (n8 >= 0) {
                graphics.setColor(n8);
                graphics.fillRect(n15, n16, barWidth, 1);
            }
        }
        // Progress meter: draws a coloured tick per unfinished opponent, plus an icon and a line
        // for the one furthest past the start.
        if (bl2) {
            int n18 = -1;
            int n17 = -1;
            int n19 = pieceStartX;
            for (int i = 0; i < opponentZ.length; ++i) {
                if (i == Game.playerSlots[0] || finishPlaces[i] >= 0) continue;
                int n20 = n12 + n11 - lerpByTime(0, n11, opponentZ[i], n5, n6, false);
                graphics.setColor(placeColors[i]);
                graphics.fillRect(n15 - 2, n20 - 1, barWidth + 2, 2);
                if (opponentZ[i] <= n19) continue;
                n18 = i;
                n17 = n20;
                n19 = opponentZ[i];
            }
            if (n18 != -1 && guiSprites[5] != null) {
                guiSprites[5].drawFrame(graphics, rightMeterX - guiSprites[5].defaultRect[2], n17 - guiSprites[5].defaultRect[3] / 2, n18 + 1, (byte)0);
                graphics.setColor(placeColors[n18]);
                graphics.fillRect(rightMeterX, n17 - 1, n15 - rightMeterX + barWidth, 2);
            }
        }
    }

    private static void resetBonus() {
        shownTime = 0;
        if (timeDigits == null) {
            timeDigits = new int[digitLimits.length];
        }
        for (int i = 0; i < timeDigits.length; ++i) {
            timeDigits[i] = 0;
        }
    }

    private static void updateBonus() {
        int n = raceTimes[Game.playerSlots[0]];
        if (shownTime < n) {
            // The shown time catches up by at most 1087 per tick.
            int n2 = Widget.min(n - shownTime, 1087);
            shownTime += n2;
            timeDigits[timeDigits.length - 1] += n2;
            // carry overflowing digits into the next higher one
            for (int i = timeDigits.length - 1; i > 0; --i) {
                int n3 = timeDigits[i];
                int n4 = digitLimits[i];
                // Stops at the first digit within its limit. Example: adding 1087 to the last
                // digit leaves 7 and carries 108; the next digit keeps 8 and carries 10; the one
                // after keeps 0 and carries 1.
                if (n3 <= n4) {
                    return;
                }
                timeDigits[i] = n3 % (n4 + 1);
                timeDigits[i - 1] += n3 / (n4 + 1);
            }
        }
    }

    /**
     * Maps n3 from [n4, n5] onto [n, n2], clamped at both ends. The +1 lets the top of the range
     * reach n2: lerp(0, 10, 5, 0, 10) = 11 * 5 / 10 = 5, and lerp(1, 6, 512, 0, 1024) = 1 + 6 *
     * 512 / 1024 = 4. With bl set, the 0 to 256 fraction goes through Widget.computeScale first.
     * Long arithmetic keeps large ranges from overflowing.
     */
    static int lerpByTime(int n, int n2, int n3, int n4, int n5, boolean bl) {
        if (n3 <= n4) {
            return n;
        }
        if (n3 >= n5) {
            return n2;
        }
        if (bl) {
            return n + ((n2 - n + 1) * Widget.computeScale((int)(256L * (n3 - n4) / (n5 - n4))) >> 8);
        }
        return n + (int)((long)(n2 - n + 1) * (n3 - n4) / (n5 - n4));
    }

    static boolean isPaused() {
        return state == 5 || state == 7;
    }

    /**
     * Wraps z into the track length, then returns the strip type in [0] and the quarter, 0 to 3,
     * in [1].
     */
    static int[] getSegmentColumn(int n) {
        int n2 = stripCount * 2097152;
        while (n < 0) {
            n += n2;
        }
        while (n >= n2) {
            n -= n2;
        }
        int n3 = (n >> 10) / 32;
        int n4 = n3 / 4;
        segmentResult[0] = stripMap[n4];
        segmentResult[1] = n3 % 4;
        return segmentResult;
    }

    static int[] getPillarInfo(int n, int n2, int n3) {
        // Column 0 to 6 across x, counted from -56 units. The decrement keeps positions left of
        // -56 negative. Columns outside 0 to 6 give tile -1.
        int n4 = (n >> 10) + 56;
        int n5 = n4 / 16;
        if (n4 < 0) {
            --n5;
        }
        segmentResult[2] = n5;
        if (n5 >= 0 && n5 < 7) {
            segmentResult[3] = segmentTable[n2 * 28 + n3 * 7 + n5];
        } else {
            segmentResult[3] = -1;
        }
        return segmentResult;
    }

    static int[] getSegmentRange(int n, int n2) {
        int n3 = n * 28 + n2 * 7;
        int n4 = -1;
        int n5 = -1;
        for (int i = 0; i < 7; ++i) {
            if (segmentTable[n3 + i] == -1) continue;
            if (n4 == -1) {
                n4 = i;
            }
            n5 = i;
        }
        // Road edges come from the first and last tiled columns: columns 1 to 5 give -40960 and
        // +40960.
        segmentResult[4] = -57344 + n4 * 16384;
        segmentResult[5] = -57344 + (n5 + 1) * 16384;
        return segmentResult;
    }

    private static void setBonusBase(int n) {
        bonusBase = n;
    }

    private static int cameraBase() {
        // The camera distance grows with speed, by up to 7168 at maxSpeed, on top of bonusBase.
        return bonusBase + 7168 * player.speed / player.maxSpeed;
    }

    private static int getEventField(int n, int n2) {
        return eventTable[n * 4 + n2];
    }

    private static void resetCountdown() {
        currentEvent = -1;
    }

    /**
     * -1 clears the label. An event with a one-time message shows only that message, the first
     * time. Otherwise its label replaces the current one only at equal or higher priority. Flag 16
     * sends the label as a message. The label shows for 20 ticks plus the text width; flag 1 keeps
     * it until it is replaced.
     */
    static void triggerEvent(int n) {
        if (n == -1) {
            resetCountdown();
            return;
        }
        int n2 = getEventField(n, 0);
        if (n2 != -1 && !eventShown[n]) {
            eventShown[n] = true;
            Game.showMessage(n2);
        } else if (currentEvent == -1 || getEventField(n, 2) >= getEventField(currentEvent, 2)) {
            int n3 = getEventField(n, 1);
            if (n3 != -1) {
                int n4 = getEventField(n, 3);
                if ((n4 & 0x10) != 0) {
                    Game.showMessage(n3);
                    return;
                }
                currentEvent = n;
                if ((n4 & 1) != 0) {
                    eventTimer = -1;
                } else {
                    eventTimer = 20 + TextObject.getWidth(n3) / 1;
                }
                if ((n4 & 2) != 0) {
                    eventBlink = eventTimer;
                } else if ((n4 & 4) != 0) {
                    eventBlink = 0;
                } else {
                    eventBlink = 12;
                }
            }
        }
    }

    private static void tickEvents() {
        if (eventTimer > 0) {
            --eventTimer;
            if (eventTimer == 0) {
                resetCountdown();
            }
        }
        if (eventBlink > 0) {
            --eventBlink;
        }
    }

    private static void drawEventLabel(Graphics graphics, int n, int n2) {
        if (currentEvent == -1) {
            return;
        }
        int n3 = getEventField(currentEvent, 1);
        if ((getEventField(currentEvent, 3) & 8) != 0) {
            n3 = TextObject.withOffset(n3, leadingOpponent);
        }
        RaceGame.drawLabel(graphics, null, n3, n, n2);
        // While blinking, the text is hidden on alternate pairs of ticks; the box is still drawn.
        if (eventBlink != 0 && (1 + eventBlink / 2 & 1) == 0) {
            return;
        }
        TextObject.paint(graphics, n3, n, n2, true, labelWidth);
    }

    private static void drawLabel(Graphics graphics, TextObject textObject, int n, int n2, int n3) {
        // The box is 12 px wider and 2 px taller than the text, centred on x and one pixel above
        // y.
        int n4 = (textObject != null ? textObject.getWidth() : TextObject.getPixelWidth(n)) + 12;
        int n5 = (textObject != null ? textObject.getHeight() : TextObject.getPixelHeight(n)) + 2;
        n2 -= n4 >> 1;
        --n3;
        graphics.setColor(hudFill);
        graphics.fillRect(n2 + 1, n3 + 1, n4 - 2, n5 - 2);
        graphics.setColor(hudBorder);
        graphics.drawRect(n2, n3, n4 - 1, n5 - 1);
    }

    static void endLevelStep() {
        updateOpponentsAll();
        getLaneInfo(5);
    }

    /**
     * Each loop swaps two distinct entries (j = i + 1 + r, wrapped, so j never equals i) and
     * counts n down by 2, so n = 10 gives 5 swaps. Arrays shorter than 2 are returned unchanged.
     */
    private static int[] shuffle(int[] arrn, int n) {
        if (arrn != null && arrn.length > 1) {
            int n2 = arrn.length;
            while (n > 0) {
                int n3 = Widget.randomIndex(n2);
                int n4 = n3 + 1 + Widget.randomIndex(n2 - 1);
                if (n4 >= n2) {
                    n4 -= n2;
                }
                int n5 = arrn[n3];
                arrn[n3] = arrn[n4];
                arrn[n4] = n5;
                --n;
                --n;
            }
        }
        return arrn;
    }

    private static void initOpponents() {
        finishedCount = 0;
        leadingOpponent = -1;
        prevLeader = -1;
        firstFinisher = -1;
        leaderZ = 0;
        opponentAhead = true;
        prevOpponentAhead = true;
        for (int n = 0; n < opponentZ.length; ++n) {
            opponentZ[n] = pieceStartX;
            raceTimes[n] = 0;
            finishPlaces[n] = -1;
        }
        // Seeded from the frame time, so opponent pace varies from race to race while the track
        // stays fixed by its seed.
        Widget.random.setSeed(GameScreen.frameTime);
        // At least 3 speed chunks, otherwise one per 5 segments: 24 segments give 4.
        speedChunks = Math.max(3, stripCount / 5);
        if (opponentSpeeds[0] == null || opponentSpeeds[0].length < speedChunks) {
            for (int n = 0; n < opponentSpeeds.length; ++n) {
                opponentSpeeds[n] = new int[speedChunks];
            }
        }
        // The pace multiplier ranges over the base pace ± paceBase; hard gives 1024 to 1228.
        int n2 = (Game.saveSlot == 0 ? paceEasy : (Game.saveSlot == 1 ? paceMedium : paceHard)) - paceBase;
        int n3 = n2 + 2 * paceBase;
        for (int n = 0; n < speedChunks; ++n) {
            RaceGame.shuffle(cutSteps, 10);
            for (int i = 0; i < opponentSpeeds.length; ++i) {
                // Each step is a cutSteps value jittered by ±1024 and scaled by the pace.
                int n4 = Widget.mulFixed(cutSteps[i] + Widget.randomRange(-1024, 1024), Widget.randomRange(n2, n3));
                opponentSpeeds[i][n] = n4;
            }
        }
        Trace.log(new StringBuffer().append("RaceGame.initOpponentTimes() Done - speed chunks: ").append(speedChunks).toString());
    }

    private static void updateTimes() {
        int n = Game.playerSlots[0];
        updateOpponents(false);
        if (player.worldZ < goalDistance) {
            // The player's time grows by 70 per tick until the goal; the finish place is recorded
            // once.
            raceTimes[n] += 70;
        } else if (finishPlaces[n] == -1) {
            finishPlaces[n] = finishedCount;
            ++finishedCount;
            Trace.log(new StringBuffer().append("RaceGame.updateTimes() Player reached goal on ").append(finishPlaces[n]).append(". place!").toString());
        }
    }

    /**
     * Advances each opponent one step (bl false) or all the way to the goal (bl true), adding 70
     * to its time per step. The speed chunk is chosen by progress between start and goal. leaderZ
     * only grows and ignores finished opponents.
     */
    private static void updateOpponents(boolean bl) {
        prevLeader = leadingOpponent;
        int n2 = 0;
        for (int i = 0; i < opponentZ.length; ++i) {
            if (i == Game.playerSlots[0]) continue;
            while (opponentZ[i] <= goalDistance) {
                int chunk = RaceGame.lerpByTime(0, speedChunks - 1, opponentZ[i], pieceStartX, goalDistance, false);
                int speed = opponentSpeeds[i][chunk];
                opponentZ[i] += speed;
                raceTimes[i] += 70;
                if (opponentZ[i] > goalDistance) {
                    if (finishedCount == 0) {
                        firstFinisher = i;
                        Game.notifySpriteState(0, 0);
                        Game.notifySpriteState(1, 1000);
                    }
                    finishPlaces[i] = finishedCount;
                    ++finishedCount;
                    Trace.log(new StringBuffer().append("RaceGame.updateOpponentTimes() Opponent ").append(i).append(" reached goal in a time of ").append(raceTimes[i]).append(" and got on a ").append(finishPlaces[i] + 1).append(". place!").toString());
                } else if (opponentZ[i] > leaderZ) {
                    leadingOpponent = i;
                    leaderZ = opponentZ[i];
                }
                if (!bl) break;
            }
            // Markers of finished opponents keep moving at their last chunk speed past the goal.
            if (opponentZ[i] > goalDistance) {
                int speed = opponentSpeeds[i][opponentSpeeds[i].length - 1];
                markers[n2].worldZ += speed;
            } else {
                markers[n2].worldZ = opponentZ[i];
            }
            ++n2;
        }
        prevOpponentAhead = opponentAhead;
        opponentAhead = leaderZ > player.worldZ;
    }

    private static void updateOpponentsAll() {
        RaceGame.updateOpponents(true);
    }

    static void copyTimes(int[] arrn) {
        for (int i = 0; i < raceTimes.length; ++i) {
            arrn[i] = raceTimes[i];
        }
    }

    private static void initRain() {
        if (rainX == null) {
            rainX = new int[72];
        }
        if (rainY == null) {
            rainY = new int[72];
        }
        if (rainVX == null) {
            rainVX = new int[72];
        }
        if (rainVY == null) {
            rainVY = new int[72];
        }
        if (rainActive == null) {
            rainActive = new boolean[72];
        }
        if (rainLayer == null) {
            rainLayer = new byte[72];
        }
        if (rainBottom == null) {
            rainBottom = new int[rainSpeeds.length];
        }
        for (int i = 0; i < rainBottom.length; ++i) {
            // Layer bottoms run linearly from the top of the road area (viewBottom - 80) down to
            // viewBottom; a drop ends at its layer's bottom.
            rainBottom[i] = RaceGame.lerpByTime(GameScreen.viewBottom - 80, GameScreen.viewBottom, i, 0, rainBottom.length - 1, false);
            System.out.println(new StringBuffer().append("RaceGame.initRain() rainLayerBottom ").append(rainBottom[i]).toString());
        }
        rainDensity = rainTargets[Widget.randomIndex(rainTargets.length)];
        rainTargetDensity = rainDensity;
        rainCount = 0;
        rainTimer = 200;
        rainLeft = rainFlags != null ? rainFlags[0] < 0 : Widget.randomBoolean();
        for (int i = 0; i < 72; ++i) {
            // The first rainDensity drops start spread over the full view height.
            if (i < rainDensity) {
                spawnRain(i, true);
                continue;
            }
            rainActive[i] = false;
        }
    }

    private static void clearRain() {
        rainX = null;
        rainY = null;
        rainVX = null;
        rainVY = null;
        rainActive = null;
        rainLayer = null;
        rainBottom = null;
    }

    private static void spawnRain(int n, boolean bl) {
        rainActive[n] = true;
        ++rainCount;
        rainLayer[n] = (byte)Widget.randomIndex(rainLayerCount);
        rainX[n] = GameScreen.viewLeft + Widget.randomIndex(GameScreen.viewWidth) << 10;
        // Initial drops use the whole view height; later ones use the top three quarters.
        int n2 = bl ? GameScreen.viewHeight : GameScreen.viewHeight * 3 / 4;
        rainY[n] = GameScreen.viewTop + Widget.randomIndex(n2) << 10;
        rainVX[n] = 0;
        rainVY[n] = 2560 + Widget.randomIndex(3584);
    }

    private static void updateRain() {
        int n = GameScreen.viewWidth / 2 << 10;
        int n2 = GameScreen.centerX << 10;
        for (int i = 0; i < 72; ++i) {
            if (rainActive[i]) {
                int n3 = cameraTravel - cameraTravelPrev;
                // Moving more than 2 units per frame pushes drops outward from the centre, in
                // proportion to their distance from it, and adds downward speed. The effect is
                // full at 33 units per frame.
                if (n3 > 2048) {
                    int n4 = RaceGame.lerpByTime(0, Widget.mulFixed(20480, Widget.divFixed(Widget.abs(rainX[i] - n2), n)), n3, 2048, 33792, false);
                    rainVX[i] += rainX[i] < n2 ? -n4 : n4;
                    rainVY[i] += 5120 * n3 / 33792;
                }
                rainVX[i] += rainLeft ? -1024 : 1024;
                rainVY[i] += 1536;
                // Horizontal speed is damped to 921/1024 each tick.
                rainVX[i] = Widget.mulFixed(rainVX[i], 921);
                byte by = rainLayer[i];
                rainX[i] += Widget.mulFixed(rainVX[i], rainSpeeds[by]);
                rainY[i] += Widget.mulFixed(rainVY[i], rainSpeeds[by]);
                if (rainX[i] >> 10 < GameScreen.viewLeft || rainX[i] >> 10 > GameScreen.viewRight || rainY[i] >> 10 > rainBottom[rainLayer[i]]) {
                    rainActive[i] = false;
                    --rainCount;
                }
            } else if (rainCount < rainDensity) {
                RaceGame.spawnRain(i, false);
            }
        }
        // Density steps by one per frame toward its target. A new target is drawn 200 frames after
        // the density reaches the old one.
        if (rainDensity == rainTargetDensity) {
            if (rainTimer <= 0) {
                rainTargetDensity = rainTargets[Widget.randomIndex(rainTargets.length)];
                rainTimer = 200;
            } else {
                --rainTimer;
            }
        } else {
            rainDensity += Widget.signum(rainTargetDensity - rainDensity);
        }
    }

    private static void drawRain(Graphics graphics) {
        // No rain is drawn while the player is on strip type 2.
        if (player.zone == 2) {
            return;
        }
        graphics.setColor(rainColor);
        for (int i = 0; i < 72; ++i) {
            if (rainActive[i]) {
                int n2 = rainLengths[rainLayer[i]];
                graphics.drawLine(rainX[i] >> 10, rainY[i] >> 10, rainX[i] + Widget.mulFixed(rainVX[i], n2) >> 10,
                        rainY[i] + Widget.mulFixed(rainVY[i], n2) >> 10);
            }
        }
    }

    static void showStatic(int n, int n2, int n3, int n4) {
        if (customLevelData == null) {
            customLevelData = new int[8];
        }
        // Builds level -2 from its parameters. The seed is derived from them, so equal parameters
        // give the same track: world 2, length 20, style 3 and weight set 1 give 777 + 20000 + 300
        // + 10 + 2 = 21089. The same value also seeds the world.
        int n5 = 777 + n2 * 1000 + n3 * 100 + n4 * 10 + n;
        int n6 = ResourceIds.musicTracks[Widget.randomIndex(ResourceIds.musicTracks.length)];
        customLevelData[0] = n;
        customLevelData[1] = n5;
        customLevelData[2] = n2;
        customLevelData[3] = n3;
        customLevelData[4] = n4;
        customLevelData[5] = n5;
        customLevelData[6] = Widget.mulFixed(4, difficultyScale[Game.saveSlot]);
        customLevelData[7] = n6;
    }

    private static void initCracks() {
        if (crackLife == null) {
            // 13 cracks of 5 points each; crack i uses points i * 5 to i * 5 + 4.
            crackLife = new short[13];
            crackLifeMax = new short[13];
            crackX = new short[65];
            crackY = new short[65];
        } else {
            for (int n = 0; n < crackLife.length; ++n) {
                crackLife[n] = 0;
            }
        }
        crackStep = GameScreen.viewWidth / 10;
    }

    static void addCracks(int n) {
        Trace.log(new StringBuffer().append("RaceGame.showWindowCracks() amountFactor ").append(n).toString());
        // Spawns 1 to 6 cracks for amountFactor 0 to 1024, using only free slots, on sides that
        // rotate from a random start.
        int n2 = RaceGame.lerpByTime(1, 6, n, 0, 1024, false);
        int n3 = Widget.randomIndex(4);
        for (int n4 = 0; n4 < crackLife.length && n2 > 0; ++n4) {
            if (crackLife[n4] == 0) {
                RaceGame.spawnCrack(n4, n3);
                --n2;
                if (++n3 > 3) {
                    n3 = 0;
                }
            }
        }
    }

    private static void spawnCrack(int n, int n2) {
        // A crack lives 180 to 219 ticks.
        crackLifeMax[n] = (short)(180 + Widget.randomIndex(40));
        crackLife[n] = crackLifeMax[n];
        int x = 0;
        int y = 0;
        if (n2 == 0) {
            x = Widget.randomRange(GameScreen.viewLeft, GameScreen.viewRight);
            y = GameScreen.viewBottom;
        } else if (n2 == 1) {
            x = Widget.randomRange(GameScreen.viewLeft, GameScreen.viewRight);
            y = GameScreen.viewTop;
        } else if (n2 == 2) {
            x = GameScreen.viewRight;
            y = Widget.randomRange(GameScreen.viewTop, GameScreen.viewBottom);
        } else if (n2 == 3) {
            x = GameScreen.viewLeft;
            y = Widget.randomRange(GameScreen.viewTop, GameScreen.viewBottom);
        }
        buildCrack((short)x, (short)y, n2, (short)(n * 5));
    }

    private static void decayCracks() {
        for (int i = 0; i < crackLife.length; ++i) {
            if (crackLife[i] <= 0) continue;
            --crackLife[i];
        }
    }

    private static void drawCracks(Graphics graphics) {
        for (int i = 0; i < crackLife.length; ++i) {
            if (crackLife[i] <= 0) continue;
            // Segments appear one per tick during the first 3 ticks, from 1 up to all 4.
            int n = RaceGame.lerpByTime(4, 1, crackLife[i], crackLifeMax[i] - 3, crackLifeMax[i], false);
            short s = (short)(i * 5);
            for (int n2 = s; n2 < s + n; ++n2) {
                graphics.setColor(2769746);
                // A dark line one pixel lower sits under the light line.
                graphics.drawLine(crackX[n2], crackY[n2] + 1, crackX[n2 + 1], crackY[n2 + 1] + 1);
                graphics.setColor(14217211);
                graphics.drawLine(crackX[n2], crackY[n2], crackX[n2 + 1], crackY[n2 + 1]);
            }
        }
    }

    private static void buildCrack(short s, short s2, int n, short s3) {
        // Each step moves up to crackStep in x and y, but never back out through its own side:
        // from the bottom only upward, from the top only downward, from the right only leftward,
        // from the left only rightward.
        int n2 = -1024;
        int n3 = 1024;
        int n4 = -1024;
        int n5 = 1024;
        if (n == 0) {
            n5 = 0;
        } else if (n == 1) {
            n4 = 0;
        } else if (n == 2) {
            n3 = 0;
        } else if (n == 3) {
            n2 = 0;
        }
        crackX[s3] = s;
        crackY[s3] = s2;
        short s4 = (short)(s3 + 1);
        for (int i = 0; i < 4; ++i) {
            int n6 = Widget.randomRange(n2, n3);
            int n7 = Widget.randomRange(n4, n5);
            s += Widget.mulFixed(crackStep, n6);
            s2 += Widget.mulFixed(crackStep, n7);
            crackX[s4] = s;
            crackY[s4] = s2;
            ++s4;
        }
    }

    private static void resetFlash() {
        flashActive = false;
    }

    private static void updateFlash(int n) {
        if (n == -1) {
            flashActive = false;
        } else {
            if (!flashActive) {
                flashActive = true;
                flashLevel = 0;
                flashFalling = false;
            }
            // Heat selects one of 3 colour pairs. The blend within the pair follows flashLevel,
            // scaled by 192 to 256.
            int n2 = RaceGame.lerpByTime(0, (flashColors.length >> 1) - 1, n, 0, 1024, false);
            flashColor = Widget.blendColor(flashColors[n2 * 2], flashColors[n2 * 2 + 1], Widget.mulFixed(RaceGame.lerpByTime(192, 256, n, 0, 1024, false), flashLevel));
            flashWidth = RaceGame.lerpByTime(1, 3, n, 0, 1024, false);
            flashSpeed = RaceGame.lerpByTime(204, 409, n, 0, 1024, false);
            // flashLevel bounces between 0 and 1024 at 204 to 409 per tick, and the border width
            // rises with heat from 1 to 3 px.
            flashLevel += flashFalling ? -flashSpeed : flashSpeed;
            if (flashLevel >= 1024) {
                flashLevel = 1024;
                flashFalling = !flashFalling;
            } else if (flashLevel <= 0) {
                flashLevel = 0;
                flashFalling = !flashFalling;
            }
        }
    }

    private static void drawFlash(Graphics graphics) {
        if (flashActive && flashWidth > 0) {
            graphics.setColor(flashColor);
            for (int i = 0; i < flashWidth; ++i) {
                graphics.drawRect(GameScreen.viewLeft + i, GameScreen.viewTop + i, GameScreen.viewWidth - (i << 1) - 1, GameScreen.viewHeight - (i << 1) - 1);
            }
        }
    }
}
