/*
 * Runs one road race, with all of its state held in static fields. loadLevel loads the engine
 * tables, the track part curves and the GUI once, then loads the world's tiles and colours, builds
 * the track from a seed and fills the object pools. Each tick, updateFrame advances a state
 * machine (intro swoop, racing, police catch, finish, end and a scrolling-text mode). It streams
 * level objects in, moves, sorts and collides them, and runs police heat, simulated opponents,
 * rain, HUD and camera. paint then rasterises the road into roadBuffer and draws sky, objects,
 * rain and HUD. updateCamera must run before getCurveX and getCurveY, because both read the
 * segment values it stores.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so only one race can exist at a time, and each method reads and writes
 * this shared state directly.
 */
public class RaceGame
extends ResourceIds {

    /**
     * Set from world field 17 in loadWorld and read by generateLevel. A set bit 2 closes the left
     * side of the track, bit 1 closes the right side, and bit 4 forbids bridge strips.
     */
    static int levelFlags;
    /**
     * Eighteen ints per world, read through getLevelParam as worldParams[world * 18 + field].
     * Field 0 is a text id, 1 the pak number, 2 to 5 the ground colours and gradient ends, 6 and 7
     * the sky gradient, 8 to 11 the track and bridge colours, 12 the rain colour (negative means
     * no rain), 13 and 14 the HUD box colours, 15 and 16 the object colours, and 17 levelFlags.
     * Worlds that share field 1 reuse the loaded pak.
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
    /**
     * Style column indices. pickStrip uses one to choose a column of partWeights, which has six
     * columns per part, and each levelData record stores one in field 3.
     */
    private static byte FLAG_NONE = 0;
    private static byte FLAG_BRIDGE = 1;
    private static byte FLAG_WATER = 2;
    private static byte FLAG_STYLE_3 = 3;
    private static byte FLAG_STYLE_4 = 4;
    private static byte FLAG_STYLE_5 = 5;
    /**
     * Eight rows of six weights, one row per track part and one column per style, read by
     * getStripTransition. A zero weight means pickStrip cannot choose that part for that style.
     */
    private static byte[] partWeights = { 2, 10, 0, 0, 0, 40, 1, 10, 0, 10, 0, 0, 2, 10, 5, 30, 10, 0, 2, 0, 3, 0, 0, 20, 1, 0, 3,
            10, 5, 0, 2, 0, 5, 30, 20, 0, 2, 0, 30, 0, 5, 10, 1, 0, 40, 10, 30, 0 };
    /**
     * For each of the ten strip types, the strip types allowed to follow it. pickNeighbour draws
     * among them, and searchPath walks them to reach a target type; for example, type 0 may be
     * followed by 2, 3 or 1, while type 1 can only return to 0.
     */
    private static byte[][] stripNeighbours = { { 2, 3, 1 }, { 0 }, { 0 }, { 5 }, { 0, 2 }, { 9, 4, 6 }, { 8 }, { 5 }, { 7 }, { 5 } };
    /**
     * One (min, max) pair per strip type, giving the run length generateLevel writes to stripMap:
     * min plus Widget.randomIndex(max - min). For example, type 0 gives 5 plus randomIndex(10),
     * and types 3, 4, 6 and 7 always give a single strip.
     */
    private static byte[] stripRepeat = { 5, 15, 15, 30, 1, 30, 1, 1, 1, 1, 4, 15, 1, 1, 1, 1, 3, 10, 10, 10 };
    /**
     * Offsets into a stripRepeat pair; REPEAT_STRIDE is the number of bytes per strip type.
     */
    private static byte REPEAT_MIN = 0;
    private static byte REPEAT_MAX = 1;
    private static byte REPEAT_STRIDE = 2;
    /**
     * Weight-set column indices. getStripWeight uses one to pick one of the four columns of
     * stripWeights, and each levelData record stores one in field 4.
     */
    private static byte WEIGHT_SET_0 = 0;
    private static byte WEIGHT_SET_1 = 1;
    private static byte WEIGHT_SET_2 = 2;
    private static byte WEIGHT_SET_3 = 3;
    /**
     * Ten rows of four weights, one row per strip type and one column per weight set. For example,
     * getStripWeight(5, 0) reads index 20, which holds 100.
     */
    private static byte[] stripWeights = { 127, 100, 10, 10, 10, 100, 10, 30, 40, 40, 100, 10, 10, 30, 20, 100, 100, 100, 100, 25,
            100, 100, 20, 100, 1, 15, 15, 70, 1, 100, 100, 100, 1, 1, 1, 30, 1, 1, 1, 1 };
    /**
     * Eight ints per level, read by getLevelData: 0 world, 1 track seed, 2 length in segments, 3
     * style, 4 weight set, 5 world seed passed to loadWorld, and 6 base traffic count.
     * setCustomLevel fills field 7 with a music id in the same layout.
     */
    static final int[] levelData = { 0, 196, 20, FLAG_STYLE_3, WEIGHT_SET_0, 2, 2, 3, 1, 20, 24, FLAG_WATER, WEIGHT_SET_0,
            2, 4, 1, 2, 47, 24, FLAG_BRIDGE, WEIGHT_SET_2, 3, 5, 2, 3, 514, 20, FLAG_STYLE_4, WEIGHT_SET_1, 5, 5,
            0, 4, 12, 31, FLAG_STYLE_3, WEIGHT_SET_0, 5, 4, 4, 5, 25, 19, FLAG_STYLE_5, WEIGHT_SET_0, 6, 10, 3, 6,
            8, 29, FLAG_BRIDGE, WEIGHT_SET_1, 7, 6, 2, 7, 625, 36, FLAG_STYLE_4, WEIGHT_SET_2, 8, 6, 0 };
    /**
     * The record returned by getLevelData for level -3, in the same eight-field layout as
     * levelData.
     */
    private static final int[] scrollLevelData = { 2, 1337, 20, FLAG_BRIDGE, WEIGHT_SET_2, 4, 0, 2 };
    /**
     * Text and start time of the 3.5 second countdown that updateTimer runs after a level -2 race
     * is finished.
     */
    private static TextObject timerText;
    private static long timerStart;
    /**
     * The record for level -2, allocated and filled by setCustomLevel; getLevelData reads it
     * without a null check, so setCustomLevel must be called first.
     */
    private static int[] customLevelData;
    /**
     * One scale per Game.saveSlot, with 1024 as unity, applied to the traffic count in startLevel
     * and setCustomLevel.
     */
    private static final int[] difficultyScale = { 686, 1024, 1433 };
    /**
     * styleOrder and styleKeys line up index by index, six entries each, as do weightSetOrder and
     * weightSetKeys with three entries each.
     */
    static final byte[] styleOrder = { FLAG_NONE, FLAG_BRIDGE, FLAG_STYLE_5, FLAG_WATER, FLAG_STYLE_3, FLAG_STYLE_4 };
    static final int[] styleKeys = { 50, 51, 55, 52, 53, 54 };
    /**
     * Each entry equals field 0 of a pair of worlds in worldParams, and worldIds holds the first
     * world index of each pair (0, 2, 4 and 6).
     */
    static final int[] worldNameTexts = { 65768, 65769, 65770, 65771 };
    static final int[] worldIds = { 0, 2, 4, 6 };
    static final byte[] weightSetOrder = { WEIGHT_SET_3, WEIGHT_SET_1, WEIGHT_SET_0 };
    static final int[] weightSetKeys = { 57, 50, 58 };
    /**
     * state drives updateFrame and paint: 1 intro camera swoop, 2 racing, 3 caught by the police,
     * 4 past the goal, 5 ended, 6 scrolling text, 7 end of the scroll. setState copies the old
     * value into prevState and zeroes stateTicks, which counts ticks spent in the current state.
     */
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
    /**
     * Index of the world whose values are loaded, or -1 when none is. loadWorld returns early when
     * asked for the same world.
     */
    private static int loadedWorld = -1;
    /**
     * The level startLevel last ran: -1 when none is loaded, -2 for the custom level and -3 for
     * the scrolling text.
     */
    private static int currentLevel = -1;
    /**
     * In state 6, countdown is the y position of the scrolling text and countdownStep is its
     * per-tick speed, which stays between 1 and 8.
     */
    private static int countdown;
    private static int countdownStep;
    /**
     * World colours copied out of worldParams by loadWorld, package-visible for the object
     * classes.
     */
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
     * Triples of (target tile, source tile, mode). loadWorld builds each target tile, 16 by 16
     * ints or 256 per tile, by copying the source tile through copyRotated; mode 1 flips
     * vertically, 2 horizontally and 3 both.
     */
    private static final byte[] tileMirrors = { 6, 1, 2, 7, 3, 2, 9, 4, 1, 10, 4, 3, 8, 4, 2 };
    /**
     * Fifteen bytes in triples give five mirrored tiles.
     */
    private static final int tileMirrorCount = tileMirrors.length / 3;
    /**
     * Per-sample depth and scale tables read from engine.dat. drawTrack reads indices 1 to 99 of
     * both, and updateCamera reads rowDepth[79].
     */
    public static int[] rowDepth;
    public static int[] rowScale;
    /**
     * Holds eleven 16-by-16 tiles (2816 ints), indexed by the tile numbers in segmentTable.
     */
    private static int[] tilePixels;
    /**
     * The pixels of the bottom 80 rows of the view, where the road is drawn; drawTrack writes it
     * and paint blits it.
     */
    private static int[] roadBuffer;
    /**
     * The lateral shift drawTrack applies to the road, set from 15/16 of player.posX. For example,
     * posX 16384 gives 15360.
     */
    public static int lastPlayerY;
    /**
     * cameraTravel is the z of the camera, trailing the player by 43008 plus cameraBase(), and
     * cameraTravelPrev is last tick's value, which updateRain uses to measure speed.
     */
    public static int cameraAltitude;
    public static int cameraTravel;
    public static int cameraTravelPrev;
    private static int cameraDistance;
    /**
     * The segment index at the camera's look-ahead point, and its value from the previous tick.
     */
    public static int cameraRow;
    /**
     * updateCamera sets this alongside cameraRow; comparing the two detects when the look-ahead
     * point enters a new segment.
     */
    public static int cameraRowPrev;
    /**
     * cameraSegment is the part index of cameraRow. The six fields after it, the offset, slope and
     * step in x and y, are recomputed each time cameraRow changes, and getCurveX and getCurveY use
     * them to continue later segments from the end of this part.
     */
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
    /**
     * Topmost road row reached by drawTrack, from 0 to 80. Rows above it show sky, and paint clips
     * the road blit to start there.
     */
    public static int horizonY;
    /**
     * Per road row, indexed 0 to 99, as filled by drawTrack: sliceX holds the scale, sliceY the
     * distance ahead of the camera, sliceDepth the depth sample shifted by 10, and sliceTile the
     * raw depth value.
     */
    static int[] sliceX;
    static int[] sliceY;
    private static int[] sliceDepth;
    private static int[] sliceTile;
    /**
     * Per road row, the left and right screen edges of the road drawn last frame, kept so that
     * only newly uncovered ground needs repainting.
     */
    private static int[] sliceLeft;
    private static int[] sliceRight;
    /**
     * Two entries per road row, the left and the right ground colour last painted there; a change
     * forces a full repaint of that side.
     */
    private static int[] sliceColors;
    /**
     * cameraX and cameraHeight are the track's lateral offset and height at the look-ahead point,
     * cameraSlope is the x change over the next 32 units, and cameraCurve is the y change over 8
     * units divided by 8.
     */
    public static int cameraX;
    public static int cameraSlope;
    public static int cameraHeight;
    public static int cameraCurve;
    /**
     * The player's curveOffset from its last projection outside state 4, used by drawTrack to bend
     * the road around the player.
     */
    public static int playerLane;
    /**
     * Crests found by drawTrack this frame: the distance where the road disappears and the screen
     * row it was last seen at. There are at most 32 entries, and the last one is overwritten once
     * the table is full.
     */
    public static int[] hillDistances;
    public static int[] hillRows;
    public static int hillCount;
    /**
     * Number of track segments. Each segment is 64 curve points, 32 units apart, which is 2097152
     * in fixed point; stripMap holds 16 strips of 128 units per segment.
     */
    public static int stripCount;
    /**
     * Fixed-point z of the start line, where the player and the opponents start.
     */
    public static int pieceStartX;
    /**
     * Fixed-point z of the finish: the track length minus 1228800, the distance cullObjects looks
     * ahead.
     */
    public static int goalDistance;
    /**
     * Eight parts of 64 points each, loaded from parts.dat. The step arrays hold the per-unit
     * change to the next point, with the last point copying its predecessor's step.
     */
    private static int[] partCurveX;
    private static int[] partStepX;
    private static int[] partCurveY;
    private static int[] partStepY;
    /**
     * The part index used by each segment; segment 0 always uses part 0.
     */
    public static int[] segmentOffsets;
    /**
     * The strip type of each 128-unit strip of track, selecting rows of segmentTable and driving
     * where level objects are placed.
     */
    public static byte[] stripMap;
    /**
     * Innermost road edges and their rows over strip type 2, found by drawTrack, and the matching
     * z values, taken from sliceY of those rows plus cameraTravel.
     */
    static int bridgeLeftX;
    static int bridgeLeftRow;
    static int bridgeLeftZ;
    static int bridgeRightX;
    static int bridgeRightRow;
    static int bridgeRightZ;
    /**
     * raceTimes holds one race time per racer slot, growing by 70 per tick. finishPlaces holds
     * each racer's finishing place, or -1 while still racing, and finishedCount is how many racers
     * have finished.
     */
    static int[] raceTimes;
    private static int[] finishPlaces;
    private static int finishedCount;
    /**
     * The time shown on the HUD, which trails raceTimes of the player and catches up in steps of
     * at most 1087.
     */
    private static int shownTime;
    /**
     * The highest value of each display digit, from most to least significant; digit 2 wraps after
     * 5, the others after 9.
     */
    private static final int[] digitLimits = { 9, 9, 5, 9, 9, 9, 9 };
    private static int[] timeDigits;
    /**
     * Twenty-eight entries per strip type: four quarters of seven columns, each holding a tile
     * index, with -1 meaning no road surface. drawTrack textures from it, and getPillarInfo and
     * getSegmentRange query it.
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
    /**
     * Ground colours beside the road. The gradient arrays hold 80 per-row blends and are null when
     * a side has no gradient.
     */
    static int groundColorLeft;
    static int groundColorRight;
    private static int[] groundGradientLeft;
    private static int[] groundGradientRight;
    private static boolean hasGroundColor;
    /**
     * Draw list of active objects, sorted by descending worldZ so that index 0 is farthest. The
     * pools below supply its entries, and objectCount is its length.
     */
    public static RoadObject[] objects;
    static Car[] cars;
    private static Obstacle[] obstacles;
    private static Ground[] grounds;
    static ParticleSystem[] particles;
    private static PowerBar[] markers;
    /**
     * Active cars, counting the player and the ghost, and active type 1 ground pieces;
     * removeObject decrements them.
     */
    private static int groundCount;
    private static int objectCount;
    /**
     * The level's object list, four parallel arrays sorted by z in generateLevel. cullObjects
     * streams entries from nextLevelObject into the draw list as the camera approaches them.
     */
    private static int nextLevelObject;
    private static int[] levelObjectType;
    private static int[] levelObjectX;
    private static int[] levelObjectZ;
    private static int[] levelObjectParam;
    private static int levelObjectCount;
    /**
     * player is the player's car; ghost is a second car, kept at z 0 except while state 3 moves it
     * up behind the player.
     */
    static Car player;
    static Car ghost;
    /**
     * A (low, high) pair of player.speed bounds per police stage, used by updatePolice during a
     * pursuit.
     */
    private static final int[] policeSpeedBounds = { 16896, 20275, 23654, 30412, 25344, 33454 };
    /**
     * policeSpawnLimit is the number of ticks without new aggro before heat starts to fall.
     * policeHeat runs from 0 to 10000: a pursuit starts at 5400 and a catch happens at 10000.
     * pursuitTimer is -1 when no pursuit is running and otherwise counts pursuit ticks.
     */
    private static int policeSpawnLimit;
    private static int policeHeat;
    private static int policeQuietTicks;
    private static int policeCaughtCount;
    private static int policeStage;
    private static int pursuitTimer;
    /**
     * Traffic count for this level after the difficulty scale; spawnOpponents keeps adding cars
     * while carCount is below this plus 2.
     */
    private static int trafficTarget;
    private static int carCount;
    private static int spawnCooldown;
    /**
     * Fixed-point z of the next checkpoint strip, or -1 once none remain; see advanceStrip.
     */
    private static int nextCheckpointZ;
    /**
     * One colour per racer slot, used for the opponent ticks on the progress meter.
     */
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
    /**
     * Number of meter frames currently lit, moved by one per tick toward the speed frame (left) or
     * the heat frame (right).
     */
    private static int leftMeterTarget;
    private static int rightMeterTarget;
    /**
     * Triangle wave between 0 and 256, stepping by 128 and reversing at the ends: 0, 128, 256,
     * 256, 128, 0, 0, 128, and so on. The HUD blinks an element by testing pulsePhase < 128.
     */
    private static int pulseStep = 128;
    private static int pulsePhase;
    private static int countdownX;
    private static int startBannerX;
    private static int countdownCenter;
    private static int goBannerX;
    private static TextObject startBanner;
    /**
     * Strip index where the current checkpoint run starts, or -1 when no run is left.
     */
    private static int checkpointStrip;
    private static boolean[] visitedStrips;
    private static int hintIndex = -1;
    private static SpriteSheet[] guiSprites;
    /**
     * cameraCutTo is the racer shown in the side view (5 during a pursuit, -1 for none),
     * cameraCutNext is a pending switch, and cameraCutFade runs from 0 to 256 during the
     * transition.
     */
    private static int cameraCutTo;
    private static int cameraCutNext;
    private static int cameraCutFade;
    /**
     * Shared scratch array returned by getSegmentColumn (slots 0 and 1), getPillarInfo (2 and 3)
     * and getSegmentRange (4 and 5). Results must be read before the same function is called
     * again.
     */
    private static int[] segmentResult = new int[6];
    /**
     * Four ints per event: one-time message text, label text, priority and flags. Flag 1 keeps the
     * label on screen, flag 2 makes it blink throughout, flag 4 stops it blinking, flag 8 picks a
     * text per racer, and flag 16 sends the label as a message.
     */
    private static final int[] eventTable = { -1, 65753, 40, 1, -1, 65762, 40, 1, 65764, 65763, 10, 2, 65765, -1, 0, 0, 65766,
            65756, 15, 2, -1, 65757, 15, 0, -1, 65758, 35, 4, -1, 65759, 35, 4, -1, 65760, 35, 4, -1, 65761, 20, 16, -1,
            65755, 12, 0, -1, 65747, 30, 0, -1, 65748, 30, 8, 65767, -1, 0, 0 };
    private static boolean[] eventShown = new boolean[eventTable.length / 4];
    private static int currentEvent;
    private static int eventTimer;
    private static int eventBlink;
    /**
     * Simulated opponents: opponentZ is each racer slot's position, and opponentSpeeds holds each
     * slot's per-tick advance for each of speedChunks stretches of the track.
     */
    private static int[] opponentZ;
    private static int[][] opponentSpeeds;
    private static int speedChunks;
    /**
     * leadingOpponent is the opponent with the largest opponentZ seen so far (leaderZ), and
     * prevLeader is its value before the last update. opponentAhead tells whether that leader is
     * ahead of the player, and prevOpponentAhead holds last tick's value.
     */
    private static int leadingOpponent;
    private static int prevLeader;
    private static int leaderZ;
    private static boolean opponentAhead;
    private static boolean prevOpponentAhead;
    private static int firstFinisher;
    /**
     * Base speeds, one per racer slot; initOpponents shuffles them for each speed chunk so that
     * the racers swap pace along the track.
     */
    private static int[] cutSteps = { 18923, 21964, 28047, 29399, 30750 };
    /**
     * Pace multipliers with 1024 as unity, one per save slot. Each opponent's pace is drawn within
     * paceBase either side, so the hard setting gives 1024 to 1228.
     */
    private static int paceBase = 102;
    private static int paceEasy = 1024;
    private static int paceMedium = 1024;
    private static int paceHard = 1126;
    /**
     * rainTargets lists the drop counts the rain drifts between. rainSpeeds is the movement scale
     * of each of the three depth layers, and rainLengths holds the streak lengths derived from it.
     */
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
    /**
     * Thirteen windscreen cracks with their remaining and initial lifetimes. Each crack owns five
     * consecutive points in crackX and crackY, starting at slot * 5.
     */
    private static short[] crackLife;
    private static short[] crackLifeMax;
    private static short[] crackX;
    private static short[] crackY;
    private static int crackStep;
    /**
     * Colour pairs for the pursuit border flash, one pair per strength band.
     */
    private static final int[] flashColors;
    private static int flashLevel;
    private static int flashSpeed;
    private static int flashWidth;
    private static int flashColor;
    private static boolean flashActive;
    private static boolean flashFalling;

    static {
        // Streak length scales with the view width: at a width of 220 the three layers get 102,
        // 204 and 1024.
        for (int i = 0; i < rainLengths.length; i++) {
            rainLengths[i] = rainSpeeds[i] * GameScreen.viewWidth / 220;
        }
        rainLayerCount = rainSpeeds.length;
        flashColors = new int[] { 3704831, 1653875, 13369344, 6291456, 13369344, 26367 };
    }

    /**
     * Splits progress into quarters for the engine, the world, the cars and the obstacles, and
     * hands what remains to GameScreen.advanceProgress. For example, with 100 and the engine
     * already loaded, the step is 25 and 25 is left at the end. loadWorld must run before
     * startLevel, because generateLevel reads levelFlags and the obstacle data of the pak it
     * loads.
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
        int afterWorld = progress - step;
        Car.loadResources(step);
        int afterCars = afterWorld - step;
        Obstacle.loadResources(step);
        int afterObstacles = afterCars - step;
        startLevel(level);
        currentLevel = level;
        GameScreen.advanceProgress(afterObstacles);
    }

    /**
     * Drops the player and the ghost and unloads the world, car and obstacle resources;
     * currentLevel returns to -1, so the next race loads everything again.
     */
    static void resetLevel() {
        player = null;
        ghost = null;
        unloadWorld();
        Car.unloadResources();
        Obstacle.unloadResources();
        currentLevel = -1;
    }

    /**
     * Sets the difficulty values from Game.saveSlot, generates the track, refills the pools,
     * places the player at the start in lane 3, adds the ghost and a marker for each opponent,
     * resets police, HUD, events and flash, and runs one frame so the first paint has data.
     */
    private static void startLevel(int level) {
        int seed = getLevelData(level, 1);
        int length = getLevelData(level, 2);
        byte weightSet = (byte)getLevelData(level, 4);
        byte style = (byte)getLevelData(level, 3);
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
        // Scales the level's traffic count by the difficulty factor.
        trafficTarget = Widget.mulFixed(getLevelData(level, 6), difficultyScale[Game.saveSlot]);
        generateLevel(seed, style, weightSet, length, level == -3);
        objectCount = 0;
        // The draw list is emptied and every pool entry is replaced with a fresh object, so
        // nothing from an earlier race survives.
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
        // Resetting the cached edges and colours makes drawTrack repaint the full ground on both
        // sides of every row in the first frame.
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
        // The scrolling-text mode starts at the close camera distance; races start far away and
        // state 1 swoops in.
        if (level == -3) {
            setCameraDistance(3072);
        } else {
            setCameraDistance(655360);
        }
        lastSlope = 0;
        skyOffset = 0;
        horizonY = 80;
        int carType = Game.getRacerCar(Game.playerSlots[0], 0);
        int playerIndex = addObject(0, Car.laneCenters[3], 0, pieceStartX, carType);
        player = cars[playerIndex];
        player.markAsPlayer();
        player.collides = true;
        int ghostIndex = addObject(0, 0, 0, 0, 0);
        ghost = cars[ghostIndex];
        // One marker per racer slot other than the player's, given the slot as its parameter.
        // updateOpponents moves the four markers in the same slot order.
        for (int i = 0; i < 5; i++) {
            if (i != Game.playerSlots[0]) {
                addObject(10, 0, 0, 0, i);
            }
        }
        Game.onStart();
        if (level == -3) {
            setState(6);
        } else {
            setState(1);
        }
        // Streams in, places and sorts the nearby level objects before the first frame.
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
        resetShownTime();
        // Finds the first checkpoint run from strip 0.
        advanceStrip(true);
        leftMeterTarget = 1;
        rightMeterTarget = 1;
        pulsePhase = 0;
        cameraCutTo = -1;
        cameraCutNext = -1;
        resetCountdown();
        Game.setPlayerSlot(0, -1);
        resetFlash();
        // The custom level shows a fixed banner, the scrolling mode shows none and lays out its
        // text for the view width instead, and numbered levels show a banner with the level number
        // appended.
        if (level == -2) {
            startBanner = TextObject.getObject(42);
        } else if (level == -3) {
            startBanner = null;
            countdown = GameScreen.viewBottom;
            countdownStep = 1;
            TextObject.layoutEntry(65575, GameScreen.viewWidth);
        } else {
            startBanner = new TextObject();
            startBanner.appendSlot(65754, 0, false);
            startBanner.appendInt(level + 1, 0, startBanner.getLength() - 1, false);
        }
        // Both banners start one view width plus half their own width to the right; updateHud
        // slides them from this offset toward the centre and back out.
        if (startBanner != null) {
            countdownX = GameScreen.viewWidth + startBanner.getWidth() / 2;
            countdownCenter = GameScreen.viewWidth + TextObject.getPixelWidth(getLevelParam(loadedWorld, 0)) / 2;
        }
        // The scrolling mode has no opponents or cracks, and the HUD code that would use them is
        // skipped in states 6 and 7.
        if (level != -3) {
            initCracks();
            initOpponents();
        }
        updateFrame();
    }

    /**
     * Allocates the pools and per-row arrays only when null, so they persist across levels. The
     * level object arrays are recreated every time at 185 entries, because addLevelObject may have
     * grown them.
     */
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

    /**
     * Reads the world's colours and flags every time the world changes, but reloads the pak and
     * tiles only when no world is loaded or the new world uses a different pak number. The world
     * seed is applied only on such a reload.
     */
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
            if (tilePixels == null) {
                tilePixels = new int[2816];
            }
            SpriteSheet spriteSheet = loader.getSheet(0);
            // Sheet frames start at 1, so frame i + 1 becomes tile i, at 256 * i in tilePixels
            // with a row stride of 16.
            for (int i = 0; i < spriteSheet.frameCount; i++) {
                GameScreen.collectGarbage();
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
        // Opaque right ground colours compare above -16777216, which sets hasGroundColor.
        hasGroundColor = groundColorRight > -16777216;
        int leftEnd = getLevelParam(world, 3);
        if (leftEnd != groundColorLeft) {
            if (groundGradientLeft == null) {
                groundGradientLeft = new int[80];
            }
            for (int i = 0; i < groundGradientLeft.length; i++) {
                // amount runs from 0 at row 0 to 256 at row 79; row 40, for example, gets 40 * 256
                // / 79 = 129.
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
        // A negative rain colour in the world table turns rain off; updateFrame and paint test the
        // same value.
        if (rainColor >= 0) {
            initRain();
        }
        loadedWorld = world;
    }

    /**
     * Releases all world data and sets loadedWorld to -1, so the next loadWorld reloads the pak.
     */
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
        return rowDepth != null;
    }

    /**
     * engine.dat holds the two table lengths, then the rowDepth values, then the rowScale values.
     * parts.dat holds 8 parts of 64 points as interleaved x and y ints.
     */
    private static void loadEngine(int progress) throws IOException {
        Trace.log("RaceGame.loadEngine()");
        String string = "/engine.dat";
        InputStream inputStream = string.getClass().getResourceAsStream(string);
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
                // The difference between points 32 units apart, shifted into fixed point and
                // divided by 32, gives the per-unit change. For example, points 0 and 3200 give
                // (3200 << 10) / 32 = 102400, which is 100 per unit.
                partStepX[base + i] = (partCurveX[base + i + 1] - partCurveX[base + i] << 10) / 32;
                partStepY[base + i] = (partCurveY[base + i + 1] - partCurveY[base + i] << 10) / 32;
            }
            // The last point of a part has no successor, so it reuses the step before it.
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
     * Called once per tick. Each state runs its own update order, then the HUD, the camera follow,
     * the camera and the rain are updated for every state except where noted.
     */
    static void updateFrame() {
        ++stateTicks;
        if (state == 1) {
            cullObjects();
            sortObjects();
            if (stateTicks == 30) {
                triggerEvent(0);
            }
            // Eases the camera from 655360 to 3072 over 60 ticks, then starts the race.
            setCameraDistance(lerp(655360, 3072, stateTicks, 0, 60, true));
            if (stateTicks >= 60) {
                setCameraDistance(3072);
                resetCountdown();
                setState(2);
            }
        } else if (state == 2) {
            // Traffic is flagged before cullObjects so that cars flagged this tick are removed at
            // once.
            spawnOpponents();
            cullObjects();
            updateObjects();
            updateTimes();
            sortObjects();
            // collideObjects may remove objects, and the list is sorted again only when the count
            // changed.
            int countBefore = objectCount;
            collideObjects();
            if (objectCount != countBefore) {
                sortObjects();
            }
            updatePolice();
            // Fires 1048576 before the checkpoint strip, eight strips of 131072, and then looks
            // for the next run.
            if (nextCheckpointZ > 0 && player.worldZ > nextCheckpointZ - 1048576) {
                advanceStrip(false);
                triggerEvent(10);
            }
            if (player.worldZ > 4194304) {
                triggerEvent(13);
            }
            // updateTimes ran earlier this tick and gave the player a place on crossing the goal,
            // so finishedCount == 1 here means the player finished first.
            if (player.worldZ >= goalDistance) {
                player.collides = false;
                if (finishedCount == 1) {
                    Game.setMood(0, 1000);
                    Game.setMood(1, 0);
                }
                if (currentLevel == -2) {
                    timerStart = GameScreen.frameTime;
                    updateTimer();
                    Game.setPlayerSlot(0, -24);
                } else {
                    triggerEvent(1);
                }
                setState(4);
            }
        } else if (state == 3) {
            updateTimes();
            cullObjects();
            updateObjects();
            sortObjects();
            collideObjects();
            if (stateTicks < 20) {
                setCameraDistance(lerp(3072, 56320, stateTicks, 0, 20, true));
            } else if (policeCaughtCount != 3) {
                if (stateTicks < 100) {
                    setCameraDistance(lerp(56320, 3072, stateTicks, 80, 100, true));
                } else {
                    setCameraDistance(3072);
                }
            }
            ghost.posX = player.posX;
            ghost.worldZ = player.worldZ - lerp(112640, 37546, stateTicks, 0, 30, true);
            if (stateTicks == 30) {
                // Catches 1, 2 and 3 trigger events 6, 7 and 8.
                triggerEvent(6 + policeCaughtCount - 1);
            }
            if (stateTicks >= 100) {
                ghost.worldZ = 0;
                policeHeat = 0;
                pursuitTimer = -1;
                player.collides = true;
                // On the third catch the opponents finish at once and the player's time becomes
                // the slowest opponent's time plus 10000, which places the player last.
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
                    raceTimes[playerSlot] = worstTime + 10000;
                    setState(5);
                } else {
                    setState(2);
                }
            }
        } else if (state == 4) {
            updateTimes();
            spawnOpponents();
            cullObjects();
            updateObjects();
            sortObjects();
            collideObjects();
            boolean done;
            // On the custom level the state ends when the 3.5 second timer runs out, and any key
            // in the mask restarts the level while the timer runs; on other levels it ends after
            // 60 ticks.
            if (currentLevel == -2) {
                done = updateTimer();
                if (!done && (GameScreen.getEdgeKeys() & 0x2000300) != 0) {
                    startLevel(currentLevel);
                }
            } else {
                done = stateTicks >= 60;
            }
            if (done) {
                updateOpponentsAll();
                setState(5);
            }
        } else if (state == 6) {
            cullObjects();
            updateObjects();
            sortObjects();
            collideObjects();
            // Holding a key in the mask speeds the scroll by one per tick up to 8; otherwise it
            // slows back to 1. The state ends once the text's bottom edge, plus 20, is above the
            // view.
            if (countdownStep < 8 && (GameScreen.getHeldKeys() & 0x2000100) != 0) {
                ++countdownStep;
            } else if (countdownStep > 1) {
                --countdownStep;
            }
            countdown -= countdownStep;
            if (countdown + TextObject.getPixelHeight(65575) + 20 < GameScreen.viewTop) {
                setState(7);
            }
        }
        if (state != 6 && state != 7) {
            updateHud();
            decayCracks();
        }
        // After the goal (states 4 and 5) the camera stops following, so the player's car drives
        // on out of view.
        if (state != 4 && state != 5) {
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

    /**
     * Shows whole seconds left of 3500 ms, truncated: 3500 ms shows 3 and 999 ms shows 0. It
     * returns true once the time reaches zero.
     */
    private static boolean updateTimer() {
        if (timerText == null) {
            timerText = new TextObject();
            timerText.appendSlot(65774, 0, false);
        }
        int remaining = (int)(timerStart + 3500L - GameScreen.frameTime);
        if (remaining < 0) {
            remaining = 0;
        }
        timerText.appendInt(remaining / 1000, 0, timerText.getLength() - 2, false);
        return remaining == 0;
    }

    /**
     * The look-ahead point lies a fixed distance beyond the camera, derived from rowDepth[79] plus
     * 4096. When the segment 4096 before it changes, updateCamera stores the end values of the new
     * part, which getCurveX and getCurveY use for later segments. It then samples the camera's
     * offset, slope, height and curve and projects every object.
     */
    private static void updateCamera() {
        int lookAhead = 128 * (rowDepth[79] / 80) + cameraTravel + cameraBase() + 4096;
        cameraRowPrev = cameraRow;
        cameraRow = getSegment(lookAhead - 4096);
        cameraSegment = segmentOffsets[cameraRow];
        if (cameraRow != cameraRowPrev) {
            // Index of the last of the 64 points of the current part.
            int lastPoint = (cameraSegment + 1) * 64 - 1;
            cameraOffsetX = partCurveX[lastPoint] + Widget.mulFixed(partStepX[lastPoint], 32);
            cameraSlopeX = partCurveX[lastPoint - 1] - partCurveX[lastPoint];
            cameraCurveStep = partStepX[lastPoint];
            cameraOffsetY = partCurveY[lastPoint] + Widget.mulFixed(partStepY[lastPoint], 32);
            cameraSlopeY = (partCurveY[lastPoint - 1] - partCurveY[lastPoint]) / 8;
            cameraCurveStepY = partStepY[lastPoint];
        }
        cameraX = getCurveX(lookAhead);
        cameraSlope = getCurveX(lookAhead + 32768) - cameraX;
        cameraCurve = (getCurveY(lookAhead + 8192) - getCurveY(lookAhead)) / 8;
        int slope = cameraSlope * 4;
        // skyScroll changes only when the slope moves by more than 10 units in one tick, which
        // filters small jitter.
        if (Widget.abs(slope - lastSlope) >> 10 > 10) {
            skyScroll -= slope - lastSlope;
        }
        lastSlope = slope;
        cameraHeight = getCurveY(lookAhead) + (player.posY >> 2) + cameraAltitude;
        // Outside state 4 the player is projected with true and its curveOffset becomes
        // playerLane; other objects are projected after it.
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
     * Moves checkpointStrip to the first strip of the next run of type 9 at or after it, skipping
     * the run it is already in, and sets nextCheckpointZ to that strip times 131072. For example,
     * from 0 with a run at 120 to 129, it finds 120; called again from 120, it skips to the next
     * run. With none left, both become -1.
     */
    private static void advanceStrip(boolean fromStart) {
        if (fromStart) {
            checkpointStrip = 0;
        }
        if (checkpointStrip == -1) {
            return;
        }
        boolean inRun = stripMap[checkpointStrip] == 9;
        for (int i = checkpointStrip; i < stripMap.length; ++i) {
            if (stripMap[i] == 9) {
                if (!inRun) {
                    checkpointStrip = i;
                    nextCheckpointZ = checkpointStrip * 131072;
                    return;
                }
            } else if (inRun) {
                inRun = false;
            }
        }
        checkpointStrip = -1;
        nextCheckpointZ = -1;
    }

    static void setState(int newState) {
        Trace.log(new StringBuffer().append("RaceGame.set_state() to ").append(newState).toString());
        stateTicks = 0;
        prevState = state;
        state = newState;
    }

    /**
     * drawTrack must run first, because drawSky and the road clip use the horizonY it computes.
     * Objects are drawn from farthest to nearest, all fronts before all backs. The HUD, flash and
     * cracks are drawn only outside the scroll states, which draw the scroll text instead.
     */
    static void paint(Graphics graphics) {
        int width = GameScreen.viewWidth;
        int height = GameScreen.viewHeight;
        int roadTop = height - 80;
        drawTrack(graphics);
        drawSky(graphics);
        GameScreen.pushClipRect(graphics, 0, roadTop + horizonY, width, 80 - horizonY);
        graphics.drawRGB(roadBuffer, 0, width, 0, roadTop, width, height - roadTop, false);
        GameScreen.popClip(graphics, true);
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

    /**
     * First pass: walks the depth samples by two, projects each to a screen row using the track
     * height, and fills skipped rows by interpolation while tracking the highest row reached
     * (topRow). Second pass: for each second visible row, computes the road edges, textures the
     * road from segmentTable tiles and repaints the ground beside it, writing two buffer rows at a
     * time.
     */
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
                // Row = (depth value minus the relative track height at that distance) divided by
                // the sample's rowScale, scaled by 128 and shifted out of fixed point.
                int row = 128 * Widget.divFixed(value - (getCurveY(distance + cameraTravel) - cameraHeight - Widget.mulFixed(scale, cameraCurve) * 32), rowScale[i]) >> 10;
                // A sample counts only when it or the previous one is at or above the highest row
                // reached so far; anything lower is hidden behind nearer road.
                if (row <= topRow || prevRow <= topRow) {
                    // A row lower than the previous one means the road dips behind a crest, so
                    // that distance and the previous row are recorded as a hill.
                    if (row > prevRow && prevRow != -9999) {
                        hillDistances[hillCount] = distance;
                        hillRows[hillCount] = prevRow;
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
                        // The gap cases fill the rows skipped between two samples. For example,
                        // prevRow 50 and row 47 give a gap of 3, so rows 48 and 49 get one third
                        // and two thirds of the way back toward the previous sample.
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
        // Each step covers row and row + 1, so the buffer gets two identical lines except at row
        // 79.
        for (int row = horizonY; row < 80; row += 2) {
            if (row >= topRow) {
                int depth = sliceDepth[row];
                int value = sliceTile[row];
                if (value > 0) {
                    int scale = sliceX[row];
                    int distance = sliceY[row];
                    int z = distance + cameraTravel;
                    // Road width on screen is inversely proportional to the row's scale.
                    int roadWidth = Widget.divFixed(114688, scale);
                    int curve = getCurveX(z) - Widget.mulFixed(distance - playerLane, cameraSlope) / 32 - cameraX;
                    int left = (widthFixed - roadWidth) / 2 - Widget.divFixed(Widget.mulFixed(lastPlayerY + curve, depth), value);
                    int texel = 0;
                    // When the road starts left of the screen, the texture position skips the
                    // hidden part and the width shrinks, so the visible texels stay aligned.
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
                    // Strips are 128 units long, and the index wraps at the map length; stripPos
                    // is the position within the strip, 0 to 127.
                    int stripIndex = (z >> 10) / 128 % (stripCount * 64 / 4);
                    byte strip = stripMap[stripIndex];
                    int stripPos = (z >> 10) % 128;
                    if (leftX > bridgeLeftX && strip == 2) {
                        bridgeLeftX = leftX;
                        bridgeLeftRow = row;
                    }
                    if (rightX < bridgeRightX && strip == 2) {
                        bridgeRightX = rightX;
                        bridgeRightRow = row;
                    }
                    // The ground left of the road is fully repainted when its colour changed;
                    // otherwise only the span the road uncovered since last frame is repainted.
                    // The previous edge is taken as the smaller of this row pair's two cached
                    // edges.
                    int oldLeft = Widget.min(sliceLeft[row], sliceLeft[row + 1]);
                    sliceLeft[row] = leftX;
                    sliceLeft[row + 1] = leftX;
                    int color = pickColor(strip, true, row);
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
                    // Each quarter of a strip (32 units) selects seven tiles in segmentTable, and
                    // tileRow picks the texture row. For example, stripPos 20 gives row 10, which
                    // is offset 160 into each tile.
                    int tableBase = (strip * 4 + stripPos / 32) * 7;
                    int tileRow = 16 * (stripPos % 32) / 32 * 16;
                    int pos = row * width + leftX;
                    // Each column is 16 texels wide (16384 in fixed point); texel advances by
                    // scale per screen pixel, and the overshoot carries into the next column.
                    for (int column = 0; column < 7; column++) {
                        byte tile = segmentTable[tableBase + column];
                        if (tile == -1) {
                            // Columns without a tile take the ground colour, the left side's for
                            // columns 0 to 2 and the right side's otherwise.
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
                        texel -= 16384;
                    }
                    // Same rule as the left side, using the larger cached right edge.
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
     * Over strip type 2, while any ground piece is active, both sides take the opaque bridge
     * colour. Otherwise a side uses its per-row gradient when present, or its flat colour.
     */
    private static int pickColor(int stripType, boolean left, int row) {
        if (stripType == 2 && groundCount > 0) {
            return 0xff000000 | bridgeColor;
        }
        if ((left ? groundGradientLeft : groundGradientRight) != null) {
            return (left ? groundGradientLeft : groundGradientRight)[row];
        }
        return left ? groundColorLeft : groundColorRight;
    }

    /**
     * Fills from the view top down to the road's horizon row, offset by skyOffset.
     */
    private static void drawSky(Graphics graphics) {
        int horizon = GameScreen.viewBottom - 80 + (skyOffset >> 10) + horizonY;
        Widget.drawVerticalGradient(graphics, GameScreen.viewLeft, GameScreen.viewTop, GameScreen.viewWidth, horizon - GameScreen.viewTop, 15, skyGradientFrom, skyGradientTo);
    }

    /**
     * z in units, divided by 32 gives a point and by 64 a segment, wrapped at stripCount. For
     * example, with 20 segments, a z in the 21st segment gives 1.
     */
    static final int getSegment(int z) {
        return (z >> 10) / 32 / 64 % stripCount;
    }

    /**
     * Lateral track offset at fixed-point position z. Inside the camera's segment, the part's
     * own curve is used. Any later segment is attached to the end of the current part and
     * continued along its final slope, so parts join without a step. This relies on the values
     * updateCamera stores for the current cameraRow. Negative positions, and segments that wrapped
     * to an index below cameraRow, return 0.
     */
    static final int getCurveX(int z) {
        if (z < 0) {
            return 0;
        }
        int units = z >> 10;
        int point = units / 32;
        int offset = units % 32;
        int segment = getSegment(z);
        if (segment == cameraRow) {
            int local = point % 64;
            int index = cameraSegment * 64 + local;
            // Curve points are 32 units apart; offset is the position within that spacing, applied to
            // the per-unit step.
            return partCurveX[index] + Widget.mulFixed(partStepX[index], offset);
        }
        if (segment > cameraRow) {
            int part = segmentOffsets[segment];
            int local = point % 64;
            int index = part * 64 + local;
            return partCurveX[index] + cameraOffsetX - cameraSlopeX * local + ((partStepX[index] + cameraCurveStep) * offset >> 10);
        }
        return 0;
    }

    /**
     * The height counterpart of getCurveX, using the same segment rule. Later segments continue
     * from cameraOffsetY, with the stored slope applied at local + 1; positions behind cameraRow,
     * or below 0, give 0.
     */
    static final int getCurveY(int z) {
        if (z < 0) {
            return 0;
        }
        int units = z >> 10;
        int point = units / 32;
        int offset = units % 32;
        int segment = getSegment(z);
        if (segment == cameraRow) {
            int local = point % 64;
            int index = cameraSegment * 64 + local;
            return partCurveY[index] + Widget.mulFixed(partStepY[index], offset);
        }
        if (segment > cameraRow) {
            int part = segmentOffsets[segment];
            int local = point % 64;
            int index = part * 64 + local;
            return partCurveY[index] + cameraOffsetY - cameraSlopeY * (local + 1) + ((partStepY[index] + cameraCurveStepY) * offset >> 10);
        }
        return 0;
    }

    /**
     * Returns the first entry whose ready flag is clear, or -1 when every entry is in use.
     */
    private static int findFreeObject(RoadObject[] pool) {
        for (int i = 0; i < pool.length; ++i) {
            if (pool[i].ready) continue;
            return i;
        }
        return -1;
    }

    /**
     * type: 0 car, 1 ground, 2 ground pair, 4 to 8 obstacle (6 takes param as its sign), 9
     * particles, 10 marker. Returns the index in that type's pool, not in objects, or -1 when
     * either objects or the pool is full. The object keeps that index in poolIndex.
     */
    static int addObject(int type, int x, int y, int z, int param) {
        if (objectCount >= objects.length) {
            Trace.log("RaceGame.add_object() objects array is full");
            return -1;
        }
        int slot = -1;
        // Pools are searched for a free entry per type, and only a successful search fills the
        // next draw-list slot; the counters for cars and ground pieces rise here.
        if (type == 0) {
            slot = findFreeObject(cars);
            if (slot >= 0) {
                cars[slot].setLayer(type);
                cars[slot].setType(param);
                objects[objectCount] = cars[slot];
                ++carCount;
            }
        } else if (type == 4 || type == 6 || type == 5 || type == 7 || type == 8) {
            slot = findFreeObject(obstacles);
            if (slot >= 0) {
                obstacles[slot].setLayer(type);
                if (type == 6) {
                    obstacles[slot].setOverheadSign(param);
                }
                objects[objectCount] = obstacles[slot];
            }
        } else if (type == 1) {
            slot = findFreeObject(grounds);
            if (slot >= 0) {
                grounds[slot].setWidth(param);
                grounds[slot].setLayer(type);
                objects[objectCount] = grounds[slot];
                ++groundCount;
            }
        } else if (type == 2) {
            // Type 2 first adds a type 1 piece at z, then its own piece param further along z, linked
            // to the first piece.
            int first = addObject(1, x, y, z, param);
            z += param;
            slot = findFreeObject(grounds);
            if (slot >= 0) {
                grounds[slot].setWidth(param);
                grounds[slot].setLayer(type);
                grounds[slot].setLink(grounds[first]);
                objects[objectCount] = grounds[slot];
            }
        } else if (type == 9) {
            slot = findFreeObject(particles);
            if (slot >= 0) {
                particles[slot].setLayer(type);
                objects[objectCount] = particles[slot];
            }
        } else if (type == 10) {
            slot = findFreeObject(markers);
            if (slot >= 0) {
                markers[slot].setLayer(type);
                markers[slot].setLevel(param);
                objects[objectCount] = markers[slot];
            }
        }
        // Appends at the end of the draw list; sortObjects moves the new object into place later.
        if (slot >= 0) {
            objects[objectCount].setPosition(x, y, z);
            objects[objectCount].poolIndex = slot;
            ++objectCount;
        }
        return slot;
    }

    /**
     * Shifts the later entries down to keep the draw order, and clears ready so the pool entry can
     * be reused. Callers iterating by index must allow for the shift.
     */
    static void removeObject(int index) {
        if (objects[index].kind == 0) {
            --carCount;
        } else if (objects[index].kind == 1) {
            --groundCount;
        }
        objects[index].ready = false;
        for (int i = index + 1; i < objectCount; ++i) {
            objects[i - 1] = objects[i];
        }
        objects[objectCount - 1] = null;
        --objectCount;
    }

    /**
     * Walks from the nearest object outward, removing flagged objects, and stops at the first
     * flagged object beyond cameraTravel + 43008. It then streams in level objects: those behind
     * the camera are skipped, those within 1228800 ahead are added, and the loop stops at the
     * first object farther than that or when addObject fails, retrying next tick.
     */
    private static void cullObjects() {
        for (int i = objectCount - 1; i >= 0 && (objects[i].worldZ <= cameraTravel + 43008 || !objects[i].clipped); --i) {
            if (objects[i].clipped) {
                removeObject(i);
            }
        }
        while (nextLevelObject < levelObjectCount) {
            if (levelObjectZ[nextLevelObject] <= cameraTravel) {
                ++nextLevelObject;
                continue;
            }
            if (levelObjectZ[nextLevelObject] >= cameraTravel + 1228800 || addObject(levelObjectType[nextLevelObject], levelObjectX[nextLevelObject], 0, levelObjectZ[nextLevelObject], levelObjectParam[nextLevelObject]) < 0) break;
            ++nextLevelObject;
        }
    }

    /**
     * Flags traffic cars outside a window of 204800 behind to 2252800 ahead of the camera, or with
     * lapTimer at 100 or more, and moves them to z 0 so cullObjects removes them. Then, when the
     * cooldown allows, it may add one civil car.
     */
    private static void spawnOpponents() {
        int keepFrom = cameraTravel - 204800;
        if (keepFrom < 0) {
            keepFrom = 0;
        }
        int keepTo = cameraTravel + 1228800 + 1024000;
        for (int i = 0; i < cars.length; ++i) {
            if (cars[i] != player && cars[i] != ghost && cars[i].ready && (cars[i].worldZ < keepFrom || cars[i].worldZ > keepTo || cars[i].lapTimer >= 100)) {
                cars[i].clipped = true;
                cars[i].worldZ = 0;
            }
        }
        if (spawnCooldown > 0) {
            --spawnCooldown;
        } else {
            int chance = 0;
            // carCount includes the player and the ghost, hence the +2. The spawn chance in
            // percent grows with the square of the shortfall: target 3 and count 3 give shortfall = 2, so
            // 60 * 4 / 16 = 15%. On strip type 8 the factor is 15 instead of 60.
            if (carCount < trafficTarget + 2) {
                int shortfall = trafficTarget - carCount + 2;
                chance = (player.strip == 8 ? 15 : 60) * (shortfall * shortfall) / 16;
            }
            if (chance > 0 && (chance >= 100 || chance > Widget.randomIndex(100))) {
                for (int i = 0; i < cars.length; ++i) {
                    if (!cars[i].ready) {
                        // Lanes 0 to 2 form one side and 3 to 5 the other. On the second side,
                        // cars appear at the camera when the player is below half speed and ahead
                        // otherwise. An undrivable lane falls back to lane 2 or 3.
                        boolean left = Widget.randomBoolean();
                        int spawnZ;
                        if (!left && player.speed < player.maxSpeed / 2) {
                            spawnZ = cameraTravel;
                        } else {
                            spawnZ = cameraTravel + 1228800;
                        }
                        int lane = Widget.randomIndex(3) + (left ? 0 : 3);
                        if (!Car.isLaneDrivable(lane, spawnZ, false)) {
                            lane = 3 - (left ? 1 : 0);
                        }
                        // The cooldown of five ticks starts only when the car was added; either
                        // way, one attempt is made per tick.
                        if (addObject(0, Car.laneCenters[lane], 0, spawnZ, Car.pickCivilCar(left)) >= 0) {
                            spawnCooldown = 5;
                        }
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Used on a police catch: flags every traffic car behind the player that is not goingLeft, so
     * cullObjects removes it.
     */
    private static void removeTrailing() {
        for (int i = 0; i < cars.length; ++i) {
            if (cars[i] == player || cars[i] == ghost || !cars[i].ready || cars[i].goingLeft || cars[i].worldZ >= player.worldZ) continue;
            cars[i].clipped = true;
        }
    }

    /**
     * Updates from the end of the list, which holds the nearest objects, toward the farthest.
     */
    private static void updateObjects() {
        int i = objectCount - 1;
        while (i >= 0) {
            objects[i].update();
            --i;
        }
    }

    /**
     * Sorts by descending worldZ using adjacent swaps, stepping back after each swap to push the
     * moved object further. It is cheap when the list is nearly sorted, and it keeps objects with
     * equal z in their order.
     */
    private static void sortObjects() {
        int i = objectCount - 1;
        while (i > 0) {
            if (objects[i].worldZ > objects[i - 1].worldZ) {
                RoadObject object = objects[i];
                objects[i] = objects[i - 1];
                objects[i - 1] = object;
                if (i < objectCount - 1) {
                    ++i;
                }
                continue;
            }
            --i;
        }
    }

    /**
     * Walks from the nearest object toward farther ones. The descending worldZ order lets the
     * inner loop stop at the first object beyond this one's reach (worldZ + halfLength); the
     * lateral reach is posX ± halfWidth. The second object's overlaps is called only when the first
     * one reported a hit, so both react. An object with removedOnHit on either side of a hit is removed.
     */
    private static void collideObjects() {
        for (int i = objectCount - 1; i >= 1; --i) {
            RoadObject roadObject = objects[i];
            if (!roadObject.collides) continue;
            int reachZ = roadObject.worldZ + roadObject.halfLength;
            int reachLeft = roadObject.posX - roadObject.halfWidth;
            int reachRight = roadObject.posX + roadObject.halfWidth;
            for (int j = i - 1; j >= 0; --j) {
                RoadObject other = objects[j];
                if (!other.collides) continue;
                if (other.worldZ > reachZ) break;
                if (other.posX < reachLeft || other.posX > reachRight) continue;
                boolean hit = roadObject.overlaps(other);
                if (hit) {
                    other.overlaps(roadObject);
                }
                if (hit && other.removedOnHit) {
                    removeObject(j);
                    // Removing j, which is below i, shifts this object down by one.
                    --i;
                }
                if (!hit || !roadObject.removedOnHit) continue;
                removeObject(i);
                // This object is gone, so its inner loop ends.
                break;
            }
        }
    }

    /**
     * Builds the track deterministically from seed: a part per segment, a run-length strip map,
     * then the level object list, sorted by z. special (level -3) omits the start and goal signs.
     */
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
        goalDistance = stripCount * 2097152 - 1228800;
        if (segmentOffsets == null || segmentOffsets.length != stripCount) {
            segmentOffsets = new int[stripCount];
        }
        int stripTotal = stripCount * 64 / 4;
        if (stripMap == null || stripMap.length != stripTotal) {
            stripMap = new byte[stripTotal];
        }
        Trace.log("RaceGame.generate_random_level() Adding parts...");
        for (int i = 0; i < stripCount; ++i) {
            segmentOffsets[i] = i != 0 ? pickStrip(style) : 0;
        }
        skyScroll = Widget.randomRange(-GameScreen.viewWidth >> 1, GameScreen.viewWidth >> 1) << 10;
        // Reseeding makes the strip sequence start from the same random sequence the part picks
        // used.
        Widget.random.setSeed(seed);
        Trace.log("RaceGame.generate_random_level() Setting strips...");
        byte prevStrip = -1;
        int target = -1;
        boolean leftOpen = (levelFlags & 2) == 0;
        boolean rightOpen = (levelFlags & 1) == 0;
        boolean bridgesAllowed = (levelFlags & 4) == 0;
        // Every 100 strips, generation steers toward strip type 9, one neighbour per run, until it
        // gets there. For example, from type 0 the search returns 3, then 5, then 9.
        int nextDetour = 100;
        int stripIndex = 0;
        while (stripIndex < stripMap.length) {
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
                // Bridges are allowed only when levelFlags permits them and only from strip 11 up
                // to 12 strips before the end.
                strip = pickNeighbour(prevStrip, weightSet, bridgesAllowed && stripIndex > 10 && stripIndex < stripMap.length - 12);
            }
            byte repeatMin = stripRepeat[strip * REPEAT_STRIDE + REPEAT_MIN];
            int repeatMax = stripRepeat[strip * REPEAT_STRIDE + REPEAT_MAX];
            // A bridge run is shortened so that it ends 12 strips before the end of the map.
            if (strip == 2 && stripIndex + repeatMax > stripMap.length - 12) {
                repeatMax = stripMap.length - 12 - stripIndex;
                Trace.log(new StringBuffer().append("RaceGame.generate_random_level() ***************** ADJUSTED STUFF! :x    strip_map.length ").append(stripMap.length).append(" stripIndex ").append(stripIndex).append(" repeatMax ").append(repeatMax).toString());
            }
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
            addLevelObject(6, 0, pieceStartX + 32768, 2);
            addLevelObject(6, 0, goalDistance + 32768, 3);
        }
        Trace.log("RaceGame.generate_random_level()   - Iterating through strips...");
        int bridgeStart = -1;
        byte current = -1;
        // Bridge runs become type 2 ground pairs spanning the run. Strip types 6 and 3 get a sign
        // with parameter 0 four strips earlier, the first strip of a type 9 run gets a sign with
        // parameter 1 four strips earlier, and odd strips of type 1 get a type 8 object.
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
            if (current == 6 || current == 3) {
                addRoadObject(i - 4, 0);
            }
            if (current == 9 && previous != 9) {
                addRoadObject(i - 4, 1);
            }
            if (current == 1 && (i & 1) == 1) {
                addLevelObject(8, 0, i * 131072, 0);
            }
        }
        // On a closed side, a type 7 object is placed every 17 curve points at that side's road
        // edge, except over bridge strips.
        if (Obstacle.overheadSprite != null && (!leftOpen || !rightOpen)) {
            Trace.log("RaceGame.generate_random_level()   - Adding water pillars...");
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
        // Six obstacles per segment on the open sides, each jittered by up to half the spacing.
        // For example, 20 segments give a spacing of 349525 and a jitter of 174762. Each obstacle
        // sits 8 to 32 units beyond the road edge; with both sides open the side is random.
        if (Obstacle.hasWorldObstacles() && (leftOpen || rightOpen)) {
            Trace.log("RaceGame.generate_random_level()   - Adding obstacles...");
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
        // Ascending z order is what lets cullObjects stream the list from nextLevelObject onward.
        int i = levelObjectCount - 1;
        while (i > 0) {
            if (levelObjectZ[i] < levelObjectZ[i - 1]) {
                int swap = levelObjectType[i];
                levelObjectType[i] = levelObjectType[i - 1];
                levelObjectType[i - 1] = swap;
                swap = levelObjectX[i];
                levelObjectX[i] = levelObjectX[i - 1];
                levelObjectX[i - 1] = swap;
                swap = levelObjectZ[i];
                levelObjectZ[i] = levelObjectZ[i - 1];
                levelObjectZ[i - 1] = swap;
                swap = levelObjectParam[i];
                levelObjectParam[i] = levelObjectParam[i - 1];
                levelObjectParam[i - 1] = swap;
                if (i < levelObjectCount - 1) {
                    ++i;
                }
                continue;
            }
            --i;
        }
    }

    /**
     * The four parallel arrays grow together by 50 entries when full, so their indices stay
     * aligned.
     */
    private static void addLevelObject(int type, int x, int z, int param) {
        if (levelObjectCount >= levelObjectType.length) {
            levelObjectType = RaceGame.growArray(levelObjectType, 50);
            levelObjectX = RaceGame.growArray(levelObjectX, 50);
            levelObjectZ = RaceGame.growArray(levelObjectZ, 50);
            levelObjectParam = RaceGame.growArray(levelObjectParam, 50);
        }
        levelObjectType[levelObjectCount] = type;
        levelObjectX[levelObjectCount] = x;
        levelObjectZ[levelObjectCount] = z;
        levelObjectParam[levelObjectCount] = param;
        ++levelObjectCount;
    }

    private static int[] growArray(int[] array, int extra) {
        int[] grown = new int[array.length + extra];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    /**
     * Spans strip first to strip last: z = first * 128 units, and the length is (last - first) * 128 - 2 units,
     * both shifted into fixed point.
     */
    private static void addStripObject(int first, int last) {
        addLevelObject(2, 0, first * 32 * 4 << 10, (last - first) * 32 * 4 - 2 << 10);
    }

    /**
     * Places a sign at the start of a strip; strips at or past goalDistance get none.
     */
    private static void addRoadObject(int strip, int sign) {
        int z = strip * 131072;
        if (z < goalDistance) {
            addLevelObject(6, 0, z, sign);
        }
    }

    /**
     * Weighted draw over the 8 parts, using the column for the style.
     */
    private static int pickStrip(byte style) {
        int total = 0;
        for (byte part = 0; part < 8; ++part) {
            total += RaceGame.getStripTransition(part, style);
        }
        int pick = Widget.randomIndex(total);
        int sum = 0;
        for (byte part = 0; part < 8; ++part) {
            sum += RaceGame.getStripTransition(part, style);
            if (pick < sum) {
                return part;
            }
        }
        return 0;
    }

    /**
     * Weighted draw among the allowed successors of strip under weightSet. Strip -1
     * (before the first strip) always yields 0. The draw repeats until it is not a bridge when
     * bridges are not allowed.
     */
    private static byte pickNeighbour(byte strip, byte weightSet, boolean bridgesAllowed) {
        if (strip == -1) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < stripNeighbours[strip].length; ++i) {
            total += RaceGame.getStripWeight(stripNeighbours[strip][i], weightSet);
        }
        byte next = -1;
        do {
            int pick = Widget.randomIndex(total);
            int sum = 0;
            for (int i = 0; i < stripNeighbours[strip].length; ++i) {
                sum += RaceGame.getStripWeight(stripNeighbours[strip][i], weightSet);
                if (pick < sum) {
                    next = stripNeighbours[strip][i];
                    break;
                }
            }
        } while (next < 0 || !bridgesAllowed && next == 2);
        return next;
    }

    /**
     * Four weights per strip type, one per weight set. For example, strip 5 with set 0 reads index
     * 20, which holds 100.
     */
    private static byte getStripWeight(byte strip, byte weightSet) {
        return stripWeights[strip * (stripWeights.length / 10) + weightSet];
    }

    /**
     * Six weights per part, one per style.
     */
    private static byte getStripTransition(byte part, byte style) {
        return partWeights[part * (partWeights.length / 8) + style];
    }

    /**
     * Clears the visited marks before each search, so every call starts fresh.
     */
    private static byte pickStripFromRoot(byte strip, byte target) {
        if (visitedStrips == null) {
            visitedStrips = new boolean[stripNeighbours.length];
        }
        for (int i = 0; i < visitedStrips.length; ++i) {
            visitedStrips[i] = false;
        }
        return RaceGame.searchPath(strip, target, visitedStrips);
    }

    /**
     * Depth-first search of stripNeighbours that returns the neighbour of strip which is, or leads
     * to, target. Repeated calls therefore walk one step at a time. Returns -1 when target is
     * unreachable. visited marks visited strips so cycles end.
     */
    private static byte searchPath(byte strip, byte target, boolean[] visited) {
        visited[strip] = true;
        for (int i = 0; i < stripNeighbours[strip].length; ++i) {
            if (stripNeighbours[strip][i] != target) continue;
            return stripNeighbours[strip][i];
        }
        for (int i = 0; i < stripNeighbours[strip].length; ++i) {
            byte neighbour = stripNeighbours[strip][i];
            if (visited[neighbour] || RaceGame.searchPath(neighbour, target, visited) < 0) continue;
            return neighbour;
        }
        return -1;
    }

    /**
     * Levels -2 and -3 read their own records, and other levels read eight ints per level from
     * levelData.
     */
    static int getLevelData(int level, int field) {
        Trace.log(new StringBuffer().append("RaceGame.getLevelData() level ").append(level).toString());
        if (level == -2) {
            return customLevelData[field];
        }
        if (level == -3) {
            return scrollLevelData[field];
        }
        return levelData[level * 8 + field];
    }

    private static int getLevelParam(int world, int field) {
        return worldParams[world * 18 + field];
    }

    /**
     * Copies a width-by-height block: mode 1 flips rows, 2 flips columns and 3 both; any other
     * mode throws IllegalArgumentException. For example, in mode 2 with width 16, target x 0 reads
     * source x 15.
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

    /**
     * During a pursuit, after 30 ticks, heat falls by 40 per tick while the player is faster than
     * the stage's upper bound and rises by 60 while slower than its lower bound; at zero heat the
     * pursuit ends. Outside a pursuit, heat falls by 50 per tick once policeSpawnLimit ticks have
     * passed without aggro. Reaching 10000 counts as a catch.
     */
    private static void updatePolice() {
        if (pursuitTimer >= 0) {
            if (pursuitTimer >= 30) {
                // The stage is reduced by one and clamped to the three bound pairs. For example,
                // on slot 1, increaseAggro raises the stage to 2, so the bounds are 23654 to
                // 30412.
                int stage = Widget.clamp(policeStage - 1, 0, (policeSpeedBounds.length >> 1) - 1);
                if (player.speed > policeSpeedBounds[(stage << 1) + 1]) {
                    policeHeat -= 40;
                } else if (player.speed < policeSpeedBounds[stage << 1]) {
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
        if (policeHeat >= 10000) {
            policeHeat = 10000;
            ++policeCaughtCount;
            policeStage = policeStage();
            Trace.log(new StringBuffer().append("RaceGame.updatePolice() POLICE Caught the player! (").append(policeCaughtCount).append(". time)").toString());
            Game.setMood(0, 0);
            // A catch drops traffic behind the player and turns off the player's collisions, then
            // state 3 runs the catch sequence.
            Sound.playSfx(655368, 0);
            removeTrailing();
            player.collides = false;
            setState(3);
        }
        ++policeQuietTicks;
    }

    /**
     * Ignored during a pursuit. An amount of 50 only resets the quiet count once heat is at 3000
     * or more. Otherwise heat rises, and reaching 5400 caps it there, raises the stage and starts
     * the pursuit.
     */
    static void increaseAggro(int amount) {
        if (pursuitTimer >= 0) {
            return;
        }
        if (amount == 50 && policeHeat >= 3000) {
            policeQuietTicks = 0;
            return;
        }
        policeQuietTicks = 0;
        triggerEvent(3);
        policeHeat += amount;
        if (policeHeat >= 5400) {
            Trace.log("RaceGame.increasePoliceAggro() POLICE Starting pursuit");
            policeHeat = 5400;
            ++policeStage;
            pursuitTimer = 0;
            triggerEvent(4);
        }
    }

    /**
     * Save slot 0 gives stage 0, slot 1 gives 1, and every other slot gives 2.
     */
    private static int policeStage() {
        if (Game.saveSlot == 0) {
            return 0;
        }
        if (Game.saveSlot == 1) {
            return 1;
        }
        return 2;
    }

    /**
     * Loads the GUI sheets once, then works out the meter, speedometer, place and label positions
     * for the current view size, and lays out every event text for the label width.
     */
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
        short placeHeight = guiSprites[3].defaultRect[3];
        int placeMargin = placeHeight / 5;
        placeBarY = GameScreen.viewTop + placeMargin;
        placeLabelY = placeBarY + placeHeight + placeMargin;
        placeLabelX = guiSprites[4].defaultRect[2] + placeMargin;
        int preferredTop = 6 + Widget.max(guiSprites[4].defaultRect[3], placeLabelY + TextObject.getLineHeight(0));
        int lineHeight = TextObject.getLineHeight(0);
        int labelGap = 6;
        int labelsHeight = lineHeight * 4 + labelGap * 2;
        int labelsTop = Widget.min(preferredTop, GameScreen.viewBottom - 100 - labelsHeight);
        // When the label block would reach into the road area, the event label goes first and the
        // banners follow; otherwise the banners go first.
        if (labelsTop + labelsHeight > GameScreen.viewBottom - 80) {
            eventLabelY = labelsTop;
            bannerY = eventLabelY + labelGap + lineHeight;
            worldBannerY = bannerY + labelGap + lineHeight;
        } else {
            bannerY = labelsTop;
            worldBannerY = bannerY + labelGap + lineHeight;
            eventLabelY = worldBannerY + labelGap + lineHeight;
        }
        labelWidth = GameScreen.viewWidth - (3 + guiSprites[2].defaultRect[2]) * 2;
        int eventCount = eventTable.length / 4;
        for (int i = 0; i < eventCount; ++i) {
            int text = getEventField(i, 1);
            if ((getEventField(i, 3) & 8) != 0) {
                // Events with flag 8 have one text per racer slot, so all five are laid out.
                for (int racer = 0; racer < 5; ++racer) {
                    TextObject.layoutEntry(TextObject.withOffset(text, racer), labelWidth);
                }
            } else {
                TextObject.layoutEntry(text, labelWidth);
            }
        }
        int[] spacing = (int[])guiSprites[3].getProperty(0);
        if (spacing != null && spacing.length >= 1) {
            placeDigitSpacing = spacing[0];
        } else {
            placeDigitSpacing = 0;
        }
    }

    /**
     * Advances the blink wave, moves the meters toward the speed and heat frames, picks the
     * side-view racer, adjusts music mood and lead events, slides the start banners, ticks events
     * and sets the pursuit flash.
     */
    private static void updateHud() {
        pulsePhase += pulseStep;
        if (pulsePhase < 0 || pulsePhase > 256) {
            pulsePhase = Widget.clamp(pulsePhase, 0, 256);
            pulseStep = -pulseStep;
        }
        int speedFrame = lerp(1, guiSprites[0].frameCount, player.speed, 0, player.maxSpeed, false);
        if (leftMeterTarget < speedFrame) {
            ++leftMeterTarget;
        } else if (leftMeterTarget > speedFrame) {
            --leftMeterTarget;
        }
        int heatFrame = lerp(0, guiSprites[1].frameCount, policeHeat, 0, 10000, false);
        if (rightMeterTarget < heatFrame) {
            ++rightMeterTarget;
        } else if (rightMeterTarget > heatFrame) {
            --rightMeterTarget;
        }
        // The police view (5) takes priority during a pursuit, then the first finisher, then the
        // leading opponent.
        if (pursuitTimer >= 0) {
            requestCameraCut(5, false);
        } else if (finishedCount > 0) {
            requestCameraCut(firstFinisher, false);
        } else if (leadingOpponent >= 0) {
            requestCameraCut(leadingOpponent, false);
        }
        updateCameraCut();
        if (cameraCutTo == 5 || cameraCutNext == 5) {
            Game.toggleSiren();
        }
        if (player.speed >= 22528 && !opponentAhead) {
            Game.changeMood(0, 3);
        }
        if (cameraCutTo >= 0 && cameraCutTo != 5) {
            if (opponentZ[leadingOpponent] > player.worldZ) {
                Game.changeMood(1, 2);
            } else if (opponentZ[leadingOpponent] < player.worldZ - 512000) {
                Game.changeMood(1, -2);
            }
        }
        // Lead-change events fire only after the player is one strip past the start and before
        // anyone has finished.
        if (finishedCount == 0 && player.worldZ > pieceStartX + 131072) {
            if (opponentAhead && leadingOpponent != prevLeader) {
                triggerEvent(12);
            } else if (opponentAhead && !prevOpponentAhead) {
                triggerEvent(12);
                Game.setMood(0, 200);
                Game.setMood(1, 800);
            } else if (!opponentAhead && prevOpponentAhead) {
                triggerEvent(11);
                Game.setMood(0, 800);
                Game.setMood(1, 200);
            }
        }
        updateShownTime();
        // The banners slide in during the intro over 10 ticks, the second 3 ticks behind the
        // first, and slide out between ticks 10 and 30 after racing starts.
        if (state == 1) {
            startBannerX = lerp(GameScreen.centerX - countdownX, GameScreen.centerX, stateTicks, 0, 10, true);
            goBannerX = lerp(GameScreen.centerX - countdownCenter, GameScreen.centerX, stateTicks - 3, 0, 10, true);
        } else if (state == 2 && prevState == 1 && stateTicks < 33) {
            startBannerX = lerp(GameScreen.centerX, GameScreen.centerX + countdownX, stateTicks, 10, 30, true);
            goBannerX = lerp(GameScreen.centerX, GameScreen.centerX + countdownCenter, stateTicks - 3, 10, 30, true);
        }
        tickEvents();
        Game.updateIndicators();
        int flash = -1;
        // The flash strength is heat scaled to 0 to 1024 during a pursuit, and -1 otherwise, which
        // turns the flash off.
        if (pursuitTimer >= 0 && policeHeat > 0 && policeHeat < 10000) {
            flash = lerp(0, 1024, policeHeat, 0, 10000, false);
        }
        updateFlash(flash);
    }

    /**
     * A finished racer returns its finishing place. Otherwise the place counts the opponents
     * further along, with finished ones counted through their z past the goal, plus one when the
     * player is ahead. For example, with two opponents ahead and the player behind, the result is
     * 2.
     */
    private static int opponentPlaceOf(int racer) {
        if (finishPlaces[racer] >= 0) {
            return finishPlaces[racer];
        }
        boolean isPlayer = racer == Game.playerSlots[0];
        int z = isPlayer ? player.worldZ : opponentZ[racer];
        int place = 0;
        for (int i = 0; i < opponentZ.length; ++i) {
            if (i == racer || i == Game.playerSlots[0] || opponentZ[i] <= z) continue;
            ++place;
        }
        if (!isPlayer && player.worldZ > z) {
            ++place;
        }
        return place;
    }

    /**
     * Ignored while a cut is pending or when view is already shown. With immediate set the switch is
     * immediate. Otherwise the current view fades out first, or, when none is shown, the new one
     * fades in.
     */
    private static void requestCameraCut(int view, boolean immediate) {
        if (cameraCutNext == -1 && view != cameraCutTo) {
            if (immediate) {
                cameraCutTo = view;
            } else {
                cameraCutNext = view;
                if (cameraCutTo >= 0) {
                    cameraCutFade = 0;
                } else {
                    cameraCutFade = 256;
                    Game.playerSlots[1] = cameraCutNext;
                    Game.setMood(1, 800);
                }
            }
        }
    }

    /**
     * Fading out raises cameraCutFade by 42 per tick, 7 ticks to reach 256; then the view clears
     * and the pending racer fades in over another 7 ticks, back down to 0.
     */
    private static void updateCameraCut() {
        if (cameraCutNext != -1) {
            if (cameraCutTo >= 0) {
                cameraCutFade += 42;
                if (cameraCutFade >= 256) {
                    cameraCutTo = -1;
                    cameraCutFade = 256;
                    Game.playerSlots[1] = cameraCutNext;
                    Game.setMood(1, 800);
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

    /**
     * Draws both corner gauges, with the speed frames blinking when boost is empty and the heat
     * frames blinking during a pursuit, the boost and progress meters, the time digits, the place
     * labels, the start banners, and either the finish timer or the event label.
     */
    private static void drawHud(Graphics graphics) {
        guiSprites[4].drawFrame(graphics, GameScreen.viewLeft, GameScreen.viewTop, 2, (byte)0);
        guiSprites[7].drawFrame(graphics, GameScreen.viewLeft, GameScreen.viewTop, 1, (byte)0);
        guiSprites[4].drawFrame(graphics, GameScreen.viewLeft, GameScreen.viewTop, 1, (byte)0);
        if (player.speed > 0 && (Car.boostAmount > 0 || pulsePhase < 128)) {
            for (int i = 1; i <= leftMeterTarget; ++i) {
                guiSprites[0].drawFrame(graphics, GameScreen.viewLeft, GameScreen.viewTop, i, (byte)0);
            }
        }
        int rightX = GameScreen.viewRight - guiSprites[4].defaultRect[2];
        guiSprites[4].drawFrame(graphics, rightX, GameScreen.viewTop, 2, (byte)2);
        guiSprites[7].drawFrame(graphics, rightX, GameScreen.viewTop, 2, (byte)0);
        guiSprites[4].drawFrame(graphics, rightX, GameScreen.viewTop, 1, (byte)2);
        if (pursuitTimer == -1 || pulsePhase < 128) {
            for (int i = 1; i <= rightMeterTarget; ++i) {
                guiSprites[1].drawFrame(graphics, rightX, GameScreen.viewTop, i, (byte)0);
            }
        }
        if (pursuitTimer == -1) {
            guiSprites[6].drawFrame(graphics, rightX, GameScreen.viewTop, 1, (byte)0);
        }
        // Boosting pulses between two colours; below 1250 (a quarter of the 5000 maximum) the
        // boost meter blinks.
        boolean visible = true;
        int boostColor;
        if (Car.boosting) {
            boostColor = blendColors(65280, 16777215);
        } else if (Car.boostAmount < 1250) {
            boostColor = blendColors(16711680, 0);
            visible = pulsePhase < 128;
        } else {
            boostColor = 16750848;
        }
        drawMeter(graphics, leftMeterX, meterY, meterHeight, Car.boostAmount, 0, 5000, boostColor, -1, 2, visible, (byte)0, false);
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

    private static int blendColors(int from, int to) {
        return Widget.blendColor(from, to, pulsePhase);
    }

    /**
     * Draws the first five time digits, with a separator before digits 2 and 4. Each digit uses
     * frame digit + 1, clamped to frames 1 to 10.
     */
    private static void drawPlaceBars(Graphics graphics, int centerX, int y) {
        SpriteSheet spriteSheet = guiSprites[3];
        int cellWidth = spriteSheet.defaultRect[2] + placeDigitSpacing;
        short firstSeparator = spriteSheet.getFrameRect(12)[2];
        short secondSeparator = spriteSheet.getFrameRect(11)[2];
        // Centred on centerX: 4 digit cells plus the two separator frames, 12 before digit 2 and 11
        // before digit 4. A zero in digit 0 is not drawn.
        int x = centerX - (4 * cellWidth + firstSeparator + secondSeparator) / 2;
        int digitInset = placeDigitSpacing / 2;
        for (int i = 0; i < 5; ++i) {
            if (i == 0 && timeDigits[i] == 0) continue;
            if (i == 2) {
                spriteSheet.drawFrame(graphics, x, y, 12, (byte)0);
                x += firstSeparator;
            } else if (i == 4) {
                spriteSheet.drawFrame(graphics, x, y, 11, (byte)0);
                x += secondSeparator;
            }
            spriteSheet.drawFrame(graphics, digitInset + x, y, Widget.clamp(timeDigits[i] + 1, 1, 10), (byte)0);
            x += cellWidth;
        }
    }

    private static void drawMeter(Graphics graphics, int x, int y, int height, int value, int min, int max, int color, int edgeColor, int capFrame, boolean drawCap, byte flip, boolean showOpponents) {
        SpriteSheet spriteSheet = guiSprites[2];
        short capHeight = capFrame > 0 ? spriteSheet.getFrameRect(capFrame)[3] : (short)0;
        int barHeight = height - capHeight;
        int barTop = y + capHeight;
        // The filled height grows from the bottom as value moves from min to max. Flip 2 right-aligns
        // the bar in its frame.
        int filled = lerp(0, barHeight, value, min, max, false);
        int inset = spriteSheet.defaultRect[2] - barWidth >> 1;
        int barX;
        if (flip == 2) {
            barX = x + spriteSheet.defaultRect[2] - barWidth - inset;
        } else {
            barX = x + inset;
        }
        int fillTop = barTop + barHeight - filled;
        if (drawCap && capFrame > 0) {
            spriteSheet.drawFrame(graphics, x, y, capFrame, flip);
        }
        graphics.setColor(0);
        graphics.fillRect(barX, barTop, barWidth, barHeight);
        if (filled > 0) {
            graphics.setColor(color);
            graphics.fillRect(barX, fillTop, barWidth, filled);
            if (edgeColor >= 0) {
                graphics.setColor(edgeColor);
                graphics.fillRect(barX, fillTop, barWidth, 1);
            }
        }
        // Draws a tick per unfinished opponent. The opponent furthest past the start also gets its
        // sprite frame (slot + 1) beside the meter and a line out to it.
        if (showOpponents) {
            int leader = -1;
            int leaderY = -1;
            int leaderZ = pieceStartX;
            for (int i = 0; i < opponentZ.length; ++i) {
                if (i == Game.playerSlots[0] || finishPlaces[i] >= 0) continue;
                int tickY = barTop + barHeight - lerp(0, barHeight, opponentZ[i], min, max, false);
                graphics.setColor(placeColors[i]);
                graphics.fillRect(barX - 2, tickY - 1, barWidth + 2, 2);
                if (opponentZ[i] <= leaderZ) continue;
                leader = i;
                leaderY = tickY;
                leaderZ = opponentZ[i];
            }
            if (leader != -1 && guiSprites[5] != null) {
                guiSprites[5].drawFrame(graphics, rightMeterX - guiSprites[5].defaultRect[2], leaderY - guiSprites[5].defaultRect[3] / 2, leader + 1, (byte)0);
                graphics.setColor(placeColors[leader]);
                graphics.fillRect(rightMeterX, leaderY - 1, barX - rightMeterX + barWidth, 2);
            }
        }
    }

    private static void resetShownTime() {
        shownTime = 0;
        if (timeDigits == null) {
            timeDigits = new int[digitLimits.length];
        }
        for (int i = 0; i < timeDigits.length; ++i) {
            timeDigits[i] = 0;
        }
    }

    /**
     * A jump in the race time is shown over several ticks, at most 1087 per tick. For example,
     * digits ending in 9 plus a step of 1087 make the last digit 1096, which carries into
     * 0,0,0,1,0,9,6 and stops once a digit fits its limit.
     */
    private static void updateShownTime() {
        int time = raceTimes[Game.playerSlots[0]];
        if (shownTime < time) {
            int step = Widget.min(time - shownTime, 1087);
            shownTime += step;
            timeDigits[timeDigits.length - 1] += step;
            // carry overflowing digits into the next higher one
            for (int i = timeDigits.length - 1; i > 0; --i) {
                int digit = timeDigits[i];
                int limit = digitLimits[i];
                if (digit <= limit) {
                    return;
                }
                timeDigits[i] = digit % (limit + 1);
                timeDigits[i - 1] += digit / (limit + 1);
            }
        }
    }

    /**
     * Maps value from [min, max] onto [from, to], clamped at both ends. The +1 lets the top of the range
     * reach to: lerp(0, 10, 5, 0, 10) = 11 * 5 / 10 = 5, and lerp(1, 6, 512, 0, 1024) = 1 + 6 *
     * 512 / 1024 = 4. With eased set, the 0 to 256 fraction goes through Widget.ease first.
     * Long arithmetic keeps large ranges from overflowing.
     */
    static int lerp(int from, int to, int value, int min, int max, boolean eased) {
        if (value <= min) {
            return from;
        }
        if (value >= max) {
            return to;
        }
        if (eased) {
            return from + ((to - from + 1) * Widget.ease((int)(256L * (value - min) / (max - min))) >> 8);
        }
        return from + (int)((long)(to - from + 1) * (value - min) / (max - min));
    }

    /**
     * States 5 and 7 are the ended states for a race and for the scroll.
     */
    static boolean isPaused() {
        return state == 5 || state == 7;
    }

    /**
     * Wraps z into the track length and returns the strip type in slot 0 and the quarter within
     * the strip in slot 1. For example, a z of point 100 gives strip 25, quarter 0.
     */
    static int[] getSegmentColumn(int z) {
        int length = stripCount * 2097152;
        while (z < 0) {
            z += length;
        }
        while (z >= length) {
            z -= length;
        }
        int point = (z >> 10) / 32;
        int strip = point / 4;
        segmentResult[0] = stripMap[strip];
        segmentResult[1] = point % 4;
        return segmentResult;
    }

    /**
     * The column is (x in units + 56) / 16, and columns 0 to 6 look up their tile in slot 3,
     * otherwise -1. For example, x = 0 gives column 3, and x just left of -57344 gives -1.
     */
    static int[] getPillarInfo(int x, int strip, int quarter) {
        int units = (x >> 10) + 56;
        int column = units / 16;
        if (units < 0) {
            --column;
        }
        segmentResult[2] = column;
        if (column >= 0 && column < 7) {
            segmentResult[3] = segmentTable[strip * 28 + quarter * 7 + column];
        } else {
            segmentResult[3] = -1;
        }
        return segmentResult;
    }

    /**
     * Finds the first and last columns with road surface in that quarter and returns their outer x
     * edges in fixed point. For example, columns 1 to 5 give -40960 and 40960.
     */
    static int[] getSegmentRange(int strip, int quarter) {
        int row = strip * 28 + quarter * 7;
        int first = -1;
        int last = -1;
        for (int i = 0; i < 7; ++i) {
            if (segmentTable[row + i] == -1) continue;
            if (first == -1) {
                first = i;
            }
            last = i;
        }
        segmentResult[4] = -57344 + first * 16384;
        segmentResult[5] = -57344 + (last + 1) * 16384;
        return segmentResult;
    }

    private static void setCameraDistance(int distance) {
        cameraDistance = distance;
    }

    private static int cameraBase() {
        // The camera distance grows with speed, by up to 7168 at maxSpeed, on top of cameraDistance.
        return cameraDistance + 7168 * player.speed / player.maxSpeed;
    }

    private static int getEventField(int event, int field) {
        return eventTable[event * 4 + field];
    }

    /**
     * Clears the current event label.
     */
    private static void resetCountdown() {
        currentEvent = -1;
    }

    /**
     * -1 clears the label. An event with a one-time message shows only that message, the first
     * time. Otherwise its label replaces the current one only at equal or higher priority. Flag 16
     * sends the label as a message. The label shows for 20 ticks plus the text length; flag 1 keeps
     * it until it is replaced.
     */
    static void triggerEvent(int event) {
        if (event == -1) {
            resetCountdown();
            return;
        }
        int message = getEventField(event, 0);
        if (message != -1 && !eventShown[event]) {
            eventShown[event] = true;
            Game.showMessage(message);
        } else if (currentEvent == -1 || getEventField(event, 2) >= getEventField(currentEvent, 2)) {
            int label = getEventField(event, 1);
            if (label != -1) {
                int flags = getEventField(event, 3);
                if ((flags & 0x10) != 0) {
                    Game.showMessage(label);
                    return;
                }
                currentEvent = event;
                if ((flags & 1) != 0) {
                    eventTimer = -1;
                } else {
                    eventTimer = 20 + TextObject.getLength(label);
                }
                if ((flags & 2) != 0) {
                    eventBlink = eventTimer;
                } else if ((flags & 4) != 0) {
                    eventBlink = 0;
                } else {
                    eventBlink = 12;
                }
            }
        }
    }

    /**
     * A timer of -1 (flag 1) does not count down, so that label stays until it is replaced.
     */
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

    /**
     * With flag 8 the label text is chosen for the leading opponent. The box is always drawn,
     * while the text is hidden two ticks out of every four while eventBlink runs.
     */
    private static void drawEventLabel(Graphics graphics, int x, int y) {
        if (currentEvent == -1) {
            return;
        }
        int label = getEventField(currentEvent, 1);
        if ((getEventField(currentEvent, 3) & 8) != 0) {
            label = TextObject.withOffset(label, leadingOpponent);
        }
        RaceGame.drawLabel(graphics, null, label, x, y);
        if (eventBlink != 0 && (1 + eventBlink / 2 & 1) == 0) {
            return;
        }
        TextObject.paint(graphics, label, x, y, true, labelWidth);
    }

    /**
     * Draws the filled box behind a label, 12 pixels wider and 2 taller than the text, centred on
     * x.
     */
    private static void drawLabel(Graphics graphics, TextObject textObject, int text, int x, int y) {
        int width = (textObject != null ? textObject.getWidth() : TextObject.getPixelWidth(text)) + 12;
        int height = (textObject != null ? textObject.getHeight() : TextObject.getPixelHeight(text)) + 2;
        x -= width >> 1;
        --y;
        graphics.setColor(hudFill);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(hudBorder);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Moves every opponent to the goal and ends the race.
     */
    static void endLevelStep() {
        updateOpponentsAll();
        setState(5);
    }

    /**
     * Each loop swaps two distinct entries (second = first + 1 + r, wrapped, so it never equals first) and
     * counts steps down by 2, so steps = 10 gives 5 swaps. Arrays shorter than 2 are returned unchanged.
     */
    private static int[] shuffle(int[] values, int steps) {
        if (values != null && values.length > 1) {
            int length = values.length;
            while (steps > 0) {
                int first = Widget.randomIndex(length);
                int second = first + 1 + Widget.randomIndex(length - 1);
                if (second >= length) {
                    second -= length;
                }
                int swap = values[first];
                values[first] = values[second];
                values[second] = swap;
                --steps;
                --steps;
            }
        }
        return values;
    }

    /**
     * Seeds the random source from the frame time, so opponent speeds differ between races while
     * the track stays the same for a seed. The speed chunks number at least 3, or stripCount / 5
     * when larger; each chunk reshuffles the base speeds and scales each one by a random pace.
     */
    private static void initOpponents() {
        finishedCount = 0;
        leadingOpponent = -1;
        prevLeader = -1;
        firstFinisher = -1;
        leaderZ = 0;
        opponentAhead = true;
        prevOpponentAhead = true;
        for (int i = 0; i < opponentZ.length; ++i) {
            opponentZ[i] = pieceStartX;
            raceTimes[i] = 0;
            finishPlaces[i] = -1;
        }
        Widget.random.setSeed(GameScreen.frameTime);
        speedChunks = Math.max(3, stripCount / 5);
        if (opponentSpeeds[0] == null || opponentSpeeds[0].length < speedChunks) {
            for (int i = 0; i < opponentSpeeds.length; ++i) {
                opponentSpeeds[i] = new int[speedChunks];
            }
        }
        // The pace ranges within paceBase either side of the difficulty's multiplier; for example,
        // slot 2 gives 1024 to 1228.
        int paceMin = (Game.saveSlot == 0 ? paceEasy : (Game.saveSlot == 1 ? paceMedium : paceHard)) - paceBase;
        int paceMax = paceMin + 2 * paceBase;
        for (int chunk = 0; chunk < speedChunks; ++chunk) {
            RaceGame.shuffle(cutSteps, 10);
            for (int i = 0; i < opponentSpeeds.length; ++i) {
                int speed = Widget.mulFixed(cutSteps[i] + Widget.randomRange(-1024, 1024), Widget.randomRange(paceMin, paceMax));
                opponentSpeeds[i][chunk] = speed;
            }
        }
        Trace.log(new StringBuffer().append("RaceGame.initOpponentTimes() Done - speed chunks: ").append(speedChunks).toString());
    }

    /**
     * The player's time grows by 70 per tick until the goal; the first tick at the goal records
     * the place.
     */
    private static void updateTimes() {
        int slot = Game.playerSlots[0];
        updateOpponents(false);
        if (player.worldZ < goalDistance) {
            raceTimes[slot] += 70;
        } else if (finishPlaces[slot] == -1) {
            finishPlaces[slot] = finishedCount;
            ++finishedCount;
            Trace.log(new StringBuffer().append("RaceGame.updateTimes() Player reached goal on ").append(finishPlaces[slot]).append(". place!").toString());
        }
    }

    /**
     * Advances each opponent one step (toGoal false) or all the way to the goal (toGoal true), adding 70
     * to its time per step. The speed chunk is chosen by progress between start and goal. leaderZ
     * only grows and ignores finished opponents.
     */
    private static void updateOpponents(boolean toGoal) {
        prevLeader = leadingOpponent;
        int marker = 0;
        for (int i = 0; i < opponentZ.length; ++i) {
            if (i == Game.playerSlots[0]) continue;
            while (opponentZ[i] <= goalDistance) {
                // The chunk follows progress along the track; for example, with 4 chunks an
                // opponent halfway along uses chunk 2.
                int chunk = RaceGame.lerp(0, speedChunks - 1, opponentZ[i], pieceStartX, goalDistance, false);
                int speed = opponentSpeeds[i][chunk];
                opponentZ[i] += speed;
                raceTimes[i] += 70;
                if (opponentZ[i] > goalDistance) {
                    if (finishedCount == 0) {
                        firstFinisher = i;
                        Game.setMood(0, 0);
                        Game.setMood(1, 1000);
                    }
                    finishPlaces[i] = finishedCount;
                    ++finishedCount;
                    Trace.log(new StringBuffer().append("RaceGame.updateOpponentTimes() Opponent ").append(i).append(" reached goal in a time of ").append(raceTimes[i]).append(" and got on a ").append(finishPlaces[i] + 1).append(". place!").toString());
                } else if (opponentZ[i] > leaderZ) {
                    leadingOpponent = i;
                    leaderZ = opponentZ[i];
                }
                if (!toGoal) break;
            }
            // A finished opponent's marker keeps moving at its last chunk's speed, so it drives on
            // past the goal.
            if (opponentZ[i] > goalDistance) {
                int speed = opponentSpeeds[i][opponentSpeeds[i].length - 1];
                markers[marker].worldZ += speed;
            } else {
                markers[marker].worldZ = opponentZ[i];
            }
            ++marker;
        }
        prevOpponentAhead = opponentAhead;
        opponentAhead = leaderZ > player.worldZ;
    }

    private static void updateOpponentsAll() {
        RaceGame.updateOpponents(true);
    }

    /**
     * Copies the five race times; times needs at least five entries.
     */
    static void copyTimes(int[] times) {
        for (int i = 0; i < raceTimes.length; ++i) {
            times[i] = raceTimes[i];
        }
    }

    /**
     * Sets each layer's bottom between the road top and the view bottom (80, 40 and 0 pixels above
     * it for three layers), picks a starting density and a wind side, and spawns that many drops
     * across the full height.
     */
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
            rainBottom[i] = RaceGame.lerp(GameScreen.viewBottom - 80, GameScreen.viewBottom, i, 0, rainBottom.length - 1, false);
            System.out.println(new StringBuffer().append("RaceGame.initRain() rainLayerBottom ").append(rainBottom[i]).toString());
        }
        rainDensity = rainTargets[Widget.randomIndex(rainTargets.length)];
        rainTargetDensity = rainDensity;
        rainCount = 0;
        rainTimer = 200;
        rainLeft = rainFlags != null ? rainFlags[0] < 0 : Widget.randomBoolean();
        for (int i = 0; i < 72; ++i) {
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

    /**
     * Later drops start in the top three quarters of the view, with a random fall speed between
     * 2560 and 6143.
     */
    private static void spawnRain(int drop, boolean initial) {
        rainActive[drop] = true;
        ++rainCount;
        rainLayer[drop] = (byte)Widget.randomIndex(rainLayerCount);
        rainX[drop] = GameScreen.viewLeft + Widget.randomIndex(GameScreen.viewWidth) << 10;
        int range = initial ? GameScreen.viewHeight : GameScreen.viewHeight * 3 / 4;
        rainY[drop] = GameScreen.viewTop + Widget.randomIndex(range) << 10;
        rainVX[drop] = 0;
        rainVY[drop] = 2560 + Widget.randomIndex(3584);
    }

    /**
     * Each tick, moving faster than 2 units pushes drops outward from the centre, more the farther
     * out they are and the faster the car goes. Then wind and gravity apply, horizontal speed is
     * damped to 921/1024, and the drop moves by its layer's speed. Drops leaving the sides or
     * passing their layer bottom die and are respawned up to the density.
     */
    private static void updateRain() {
        int halfWidth = GameScreen.viewWidth / 2 << 10;
        int center = GameScreen.centerX << 10;
        for (int i = 0; i < 72; ++i) {
            if (rainActive[i]) {
                int travel = cameraTravel - cameraTravelPrev;
                if (travel > 2048) {
                    int push = RaceGame.lerp(0, Widget.mulFixed(20480, Widget.divFixed(Widget.abs(rainX[i] - center), halfWidth)), travel, 2048, 33792, false);
                    rainVX[i] += rainX[i] < center ? -push : push;
                    rainVY[i] += 5120 * travel / 33792;
                }
                rainVX[i] += rainLeft ? -1024 : 1024;
                rainVY[i] += 1536;
                rainVX[i] = Widget.mulFixed(rainVX[i], 921);
                byte layer = rainLayer[i];
                rainX[i] += Widget.mulFixed(rainVX[i], rainSpeeds[layer]);
                rainY[i] += Widget.mulFixed(rainVY[i], rainSpeeds[layer]);
                if (rainX[i] >> 10 < GameScreen.viewLeft || rainX[i] >> 10 > GameScreen.viewRight || rainY[i] >> 10 > rainBottom[rainLayer[i]]) {
                    rainActive[i] = false;
                    --rainCount;
                }
            } else if (rainCount < rainDensity) {
                RaceGame.spawnRain(i, false);
            }
        }
        // Density moves by one per tick toward its target; once there, it holds for 200 ticks
        // before a new target is drawn.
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

    /**
     * Rain is not drawn while the player is on strip type 2.
     */
    private static void drawRain(Graphics graphics) {
        if (player.strip == 2) {
            return;
        }
        graphics.setColor(rainColor);
        for (int i = 0; i < 72; ++i) {
            if (rainActive[i]) {
                int length = rainLengths[rainLayer[i]];
                graphics.drawLine(rainX[i] >> 10, rainY[i] >> 10, rainX[i] + Widget.mulFixed(rainVX[i], length) >> 10,
                        rainY[i] + Widget.mulFixed(rainVY[i], length) >> 10);
            }
        }
    }

    /**
     * The seed is built from the settings, so equal settings give the same track. For example,
     * world 1, length 20, style 2 and weight set 1 give 777 + 20000 + 200 + 10 + 1 = 20988. It is
     * also used as the world seed, and the traffic count is 4 scaled by the difficulty.
     */
    static void setCustomLevel(int world, int length, int style, int weightSet) {
        if (customLevelData == null) {
            customLevelData = new int[8];
        }
        int seed = 777 + length * 1000 + style * 100 + weightSet * 10 + world;
        int music = ResourceIds.musicTracks[Widget.randomIndex(ResourceIds.musicTracks.length)];
        customLevelData[0] = world;
        customLevelData[1] = seed;
        customLevelData[2] = length;
        customLevelData[3] = style;
        customLevelData[4] = weightSet;
        customLevelData[5] = seed;
        customLevelData[6] = Widget.mulFixed(4, difficultyScale[Game.saveSlot]);
        customLevelData[7] = music;
    }

    /**
     * Allocates 13 crack slots with five points each on first use, and otherwise clears their
     * lifetimes.
     */
    private static void initCracks() {
        if (crackLife == null) {
            crackLife = new short[13];
            crackLifeMax = new short[13];
            crackX = new short[65];
            crackY = new short[65];
        } else {
            for (int i = 0; i < crackLife.length; ++i) {
                crackLife[i] = 0;
            }
        }
        crackStep = GameScreen.viewWidth / 10;
    }

    /**
     * Adds 1 to 6 cracks depending on amountFactor (512 gives 4) into free slots only, with each
     * new crack starting from the next screen edge in turn.
     */
    static void addCracks(int amountFactor) {
        Trace.log(new StringBuffer().append("RaceGame.showWindowCracks() amountFactor ").append(amountFactor).toString());
        int count = RaceGame.lerp(1, 6, amountFactor, 0, 1024, false);
        int side = Widget.randomIndex(4);
        for (int slot = 0; slot < crackLife.length && count > 0; ++slot) {
            if (crackLife[slot] == 0) {
                RaceGame.spawnCrack(slot, side);
                --count;
                if (++side > 3) {
                    side = 0;
                }
            }
        }
    }

    /**
     * Lives 180 to 219 ticks and starts at a random point on the chosen edge: 0 bottom, 1 top, 2
     * right, 3 left.
     */
    private static void spawnCrack(int slot, int side) {
        crackLifeMax[slot] = (short)(180 + Widget.randomIndex(40));
        crackLife[slot] = crackLifeMax[slot];
        int x = 0;
        int y = 0;
        if (side == 0) {
            x = Widget.randomRange(GameScreen.viewLeft, GameScreen.viewRight);
            y = GameScreen.viewBottom;
        } else if (side == 1) {
            x = Widget.randomRange(GameScreen.viewLeft, GameScreen.viewRight);
            y = GameScreen.viewTop;
        } else if (side == 2) {
            x = GameScreen.viewRight;
            y = Widget.randomRange(GameScreen.viewTop, GameScreen.viewBottom);
        } else if (side == 3) {
            x = GameScreen.viewLeft;
            y = Widget.randomRange(GameScreen.viewTop, GameScreen.viewBottom);
        }
        buildCrack((short)x, (short)y, side, (short)(slot * 5));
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
            // The crack grows from 1 segment to 4 over its first ticks: full life gives 1, one
            // tick less gives 3, and two ticks less gives 4.
            int segments = RaceGame.lerp(4, 1, crackLife[i], crackLifeMax[i] - 3, crackLifeMax[i], false);
            short first = (short)(i * 5);
            for (int point = first; point < first + segments; ++point) {
                graphics.setColor(2769746);
                graphics.drawLine(crackX[point], crackY[point] + 1, crackX[point + 1], crackY[point + 1] + 1);
                graphics.setColor(14217211);
                graphics.drawLine(crackX[point], crackY[point], crackX[point + 1], crackY[point + 1]);
            }
        }
    }

    /**
     * Four random steps of up to crackStep each way, limited so that the crack heads inward from
     * the edge it starts on.
     */
    private static void buildCrack(short x, short y, int side, short start) {
        int minX = -1024;
        int maxX = 1024;
        int minY = -1024;
        int maxY = 1024;
        if (side == 0) {
            maxY = 0;
        } else if (side == 1) {
            minY = 0;
        } else if (side == 2) {
            maxX = 0;
        } else if (side == 3) {
            minX = 0;
        }
        crackX[start] = x;
        crackY[start] = y;
        short point = (short)(start + 1);
        for (int i = 0; i < 4; ++i) {
            int stepX = Widget.randomRange(minX, maxX);
            int stepY = Widget.randomRange(minY, maxY);
            x += Widget.mulFixed(crackStep, stepX);
            y += Widget.mulFixed(crackStep, stepY);
            crackX[point] = x;
            crackY[point] = y;
            ++point;
        }
    }

    private static void resetFlash() {
        flashActive = false;
    }

    /**
     * While active, picks a colour pair by strength and blends it by the level, which bounces
     * between 0 and 1024 at 204 to 409 per tick. The border width grows from 1 to 3 pixels; a
     * strength of 512 gives pair 1 and width 2.
     */
    private static void updateFlash(int strength) {
        if (strength == -1) {
            flashActive = false;
        } else {
            if (!flashActive) {
                flashActive = true;
                flashLevel = 0;
                flashFalling = false;
            }
            int pair = RaceGame.lerp(0, (flashColors.length >> 1) - 1, strength, 0, 1024, false);
            flashColor = Widget.blendColor(flashColors[pair * 2], flashColors[pair * 2 + 1], Widget.mulFixed(RaceGame.lerp(192, 256, strength, 0, 1024, false), flashLevel));
            flashWidth = RaceGame.lerp(1, 3, strength, 0, 1024, false);
            flashSpeed = RaceGame.lerp(204, 409, strength, 0, 1024, false);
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

    /**
     * Draws flashWidth nested one-pixel rectangles inward from the view edge.
     */
    private static void drawFlash(Graphics graphics) {
        if (flashActive && flashWidth > 0) {
            graphics.setColor(flashColor);
            for (int i = 0; i < flashWidth; ++i) {
                graphics.drawRect(GameScreen.viewLeft + i, GameScreen.viewTop + i, GameScreen.viewWidth - (i << 1) - 1, GameScreen.viewHeight - (i << 1) - 1);
            }
        }
    }
}
