/*
 * Holds nearly all game state in static fields and supplies the helpers that MenuScreens and the
 * Racer objects call each frame. The platform calls paint, which binds the screen Graphics, lets
 * MenuScreens.updateFrame run one frame and then latches the key states that keyPressed and
 * keyReleased recorded. run queues itself again with callSerially to keep frames coming. Assets
 * come from pak archives through one shared stream (openResource, seekResource and the read
 * helpers). They are loaded stage by stage into pakBytes, frameImages, pakChunks and the sprite
 * pixel tables, and the matching release methods free them again. The rest scores race events,
 * draws the HUD and bitmap-font text, does fixed-point trigonometry and screen shake, and saves
 * progress to a record store.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas: key input, pak resource loading, race state, HUD and text drawing.
 */
public final class GameState extends Canvas
        implements Runnable, PlayerListener

{
    /**
     * Swaps the pairs 1/2, 4/5 and 6/7 and leaves 0 and 3 in place, so applying it twice gives
     * back the original index.
     */
    public static int[] flipTransforms = {0, 2, 1, 3, 5, 4, 7, 6};
    public static int stateCode;
    /**
     * Target of every static draw helper. paint sets it to the screen's Graphics each frame.
     * renderSpriteFrames, renderTextImage and race stage 16 point it at a mutable image for a
     * while, and each puts the saved value back afterwards.
     */
    public static Graphics graphics;
    /**
     * The single open pak stream that all read helpers share. openedPath names it and readPos
     * tracks how far the reads have gone, so only one archive can be read at a time.
     */
    public static InputStream resourceStream;
    public static int spare;
    public static long prevFrameStartMillis;
    public static long frameStartMillis;
    public static long frameMillis;
    /**
     * Milliseconds elapsed in the current frame.
     */
    public static int frameStep;
    /**
     * Current scrolling offset (in rows) applied to the menu viewport.
     */
    public static int scrollPos;
    public static boolean initialized;
    /**
     * Set by paint when showNotify has flagged paintPending, and by race load stage 23.
     */
    public static boolean fullRedraw;
    public static int quitCode;
    /**
     * When true, persistProgress returns false at once and neither reads nor writes the record
     * store.
     */
    public static boolean saveDisabled;
    public static int lastKey;
    /**
     * Loading stage counter; stepped back to repeat a stage.
     */
    public static int step;
    /**
     * Highlighted entry of the current menu.
     */
    public static int selection;
    /**
     * Reset to 0 by pushScreen and popScreen; unlike selection, it is not kept on selectionStack.
     */
    public static int subSelection;
    /**
     * Depth of the navigation history stack.
     */
    public static int stackDepth;
    /**
     * True after the last navigation was a return to the previous screen.
     */
    public static boolean popping;
    public static boolean trackReady;
    /**
     * Twelve choices for the next race. [0] is the car index, [1] the track id used in the E, B
     * and D pak names, and [2] the mode 0..3. [3] is the mode option: the prize tier for
     * prizeMoney and the spawn choice in updateRace. [4..11] hold the level picked in each of the
     * eight part groups unpacked from partChoices: [4..7] choose paint and overlays when the car
     * image is composed, and [8..11] are the stat upgrades loadCarAssets applies.
     */
    public static int[] settings;
    /**
     * Eight-deep history used by pushScreen and popScreen; screenStack[d] and selectionStack[d]
     * belong to depth d.
     */
    public static int[] screenStack;
    public static int[] selectionStack;
    /**
     * Per car (ten): [0] menu stats, [1..32] three-value part rows and [33] paint colours.
     * loadCarStats fills it and unloadMenuAssets frees it.
     */
    public static int[][][] carData;
    /**
     * Four display strings built by updateCarStats: speed, engine and power, weight, and
     * acceleration time.
     */
    public static String[] infoLines;
    public static Image[] sprites;
    public static int bonusIndex;
    public static boolean rewardEarned;
    /**
     * 28 counters. awardPoints adds each event's points and occurrence count at the indexes it is
     * given. updateUnlocks writes [24..27] with how many modes, tracks, cars and parts the last
     * score unlocked.
     */
    public static int[] statCounters;
    public static boolean extraOption;
    public static boolean introSeen;
    public static boolean vibrateOn;
    public static boolean metric;
    public static int musicSetting;
    public static int volumeLevel;
    public static int totalScore;
    public static int unlockedCars;
    public static int unlockedTracks;
    public static int unlockedModes;
    /**
     * Per car, bit group * 4 + level marks that part level as owned, in the same layout as
     * partChoices. The constructor owns all of group 0 and level 0 of groups 1..7.
     */
    public static int[] ownedBits;
    /**
     * Bit i marks car i as newly unlocked by updateUnlocks. newTrackBits and newModeBits do the
     * same for tracks and modes, and all three are saved.
     */
    public static int newCarBits;
    public static int newTrackBits;
    public static int newModeBits;
    /**
     * Per car, the part bits that updateUnlocks has just made owned, in the ownedBits layout.
     */
    public static int[] newBits;
    /**
     * Per car, eight 4-bit groups, each with one bit set for the chosen level; see
     * loadUpgradeLevels and saveUpgrades.
     */
    public static int[] partChoices;
    /**
     * Heat meter, capped at 500.
     */
    public static int heatMeter;
    /**
     * Progress towards the next nitro charge, in percent.
     */
    public static int nitroProgress;
    public static int raceScore;
    /**
     * While positive, awarded points are doubled.
     */
    public static int doubleScoreTimer;
    /**
     * Nitro charges held, kept within 0..8 by onRaceEvent. On the HUD the first charge is 14
     * pixels of bar and each further one 15.
     */
    public static int nitroCount;
    /**
     * The count drawn on the HUD last frame; drawHud plays the gain animation when nitroCount
     * rises above it.
     */
    public static int shownNitro;
    /**
     * penaltyTimer, minorPenaltyTimer, minorAwardTimer and majorAwardTimer accumulate frameStep
     * for the events that score once per second; see onRaceEvent.
     */
    public static int penaltyTimer;
    public static int minorPenaltyTimer;
    public static int minorAwardTimer;
    public static int majorAwardTimer;
    /**
     * Positive while the HUD label is to be shown. onRaceEvent sets it to 1000, and lets events
     * 1..5 replace a label only once it is -3000 or less.
     */
    public static int labelTimer;
    /**
     * Index of the text line shown in the HUD label.
     */
    public static int labelId;
    /**
     * labelId as it was drawn last frame; drawHud redraws the label strip only when the two
     * differ.
     */
    public static int shownLabelId;
    public static byte lapCount;
    public static long raceTime;
    public static int lapBannerTimer;
    public static int speedTrapTimer;
    public static boolean photoPending;
    public static short speedTrapPoints;
    public static Image speedTrapPhoto;
    public static boolean brakeOn;
    public static int extraCount;
    public static int extraLimit;
    public static int aimSway;
    public static boolean pauseFlag;
    public static int extraTimer;
    /**
     * 1024-byte scratch buffer; skipBytes and backward seeks read into it to move through the
     * stream.
     */
    public static byte[] readBuf;
    /**
     * Absolute stream position counted from the start of the archive, header included; -1 after
     * closeStream.
     */
    public static int readPos;
    /**
     * Path of the open archive. openResource compares it by reference, so only the same String
     * object reuses the stream.
     */
    public static String openedPath;
    /**
     * Number of entries in the currently open pak archive.
     */
    public static int entryCount;
    /**
     * Entry start offsets, measured from the end of the header (headerSize).
     */
    public static int[] entryOffsets;
    public static int headerSize;
    /**
     * entrySizes[i] is entryOffsets[i + 1] - entryOffsets[i]; the last entry has no successor and
     * keeps size 0.
     */
    public static int[] entrySizes;
    /**
     * Animation chunks by id (42 slots). Chunk 0 survives releaseAll; the load stages build the
     * rest and the release methods clear them.
     */
    public static PakChunk[] pakChunks;
    /**
     * Decoded images by slot (128), four cells each. loadImageFrame with flag 1 fills all four
     * cells with one image; flag 3 stores one palette variant per cell.
     */
    public static Image[][] frameImages;
    /**
     * Raw paletted records from loadPackEntry, keyed by the same slot ids as frameImages; a record
     * is usually dropped once it is decoded.
     */
    public static byte[][] pakBytes;
    /**
     * Scratch ARGB buffer sized in runRaceLoadStep stage 20 to the largest rendered sprite frame;
     * drawStretchedStrip and grayscaleImage write into it.
     */
    public static int[] pixelBuf;
    public static int[][] spriteW;
    public static int[][] spriteH;
    public static int[][] spriteOffX;
    public static int[][] spriteOffY;
    /**
     * Per sprite slot: [0] is the chunk id and [1..n] are the frame ids rendered by renderSpriteFrames.
     */
    public static int[][] spriteFrames;
    public static int[][][] spritePixels;
    public static Image[][][] spriteImages;
    /**
     * 2560 entries from buildSinTable: 2048 per full turn plus a repeated quarter turn, each value
     * about ±2048.
     */
    public static short[] sinTable;
    /**
     * Draws the bitmap-font glyphs. The text methods play its animation 0 and seek to a glyph's
     * frame, so it must be bound to the glyph chunk: chunk 0, or chunk 1 inside drawSoftKeys.
     */
    public static SpriteAnimator animMain;
    /**
     * General sprite drawer behind drawSpriteAt. Methods rebind its chunk before drawing (3 for
     * menu parts, 31 for the HUD, 5 + car for car icons), and renderSpriteFrames borrows it.
     */
    public static SpriteAnimator spriteAnim;
    public static SpriteAnimator animC;
    public static SpriteAnimator animD;
    public static SpriteAnimator roadSignAnim;
    public static SpriteAnimator animF;
    public static SpriteAnimator racerHudAnim;
    public static SpriteAnimator animHud;
    public static SpriteAnimator aimMarkerAnim;
    public static byte pointsGained;
    public static byte lastPoints;
    public static int speedFactor;
    public static int sectionFactor;
    public static int scrollRate;
    public static int scoreMultiplier;
    public static int nitroBarWidth;
    public static int nitroBarDrawnWidth;
    public static int nitroBarStartWidth;
    public static int takedownTimer;
    public static boolean takedownShowing;
    public static int refillBarStart;
    public static int refillBarEnd;
    public static short[][] glyphIndex;
    public static short[][] glyphMetrics;
    public static byte[][] textLines;
    public static int projScale;
    public static int projScaleFx;
    public static int cameraHeight;
    public static int cameraHeightFx;
    public static int viewBackDistance;
    public static int viewHeading;
    public static int viewPitchAngle;
    public static int viewSegment;
    public static int viewProgress;
    public static int viewLateral;
    public static int prevViewSegment;
    public static int prevViewProgress;
    public static int nearClipDepth;
    public static int viewTop;
    public static int viewBottom;
    public static int viewHeight;
    /**
     * Values read by loadTrackData: [0] is the background image slot, and [3..5] are the depth,
     * far end and near start passed to buildRoadImages. loadRaceImages sets the array back to
     * null.
     */
    public static int[] trackHeader;
    /**
     * Image slot of the track background; the horizon record sits at trackSlot + 108.
     */
    public static int trackSlot;
    public static Image backgroundImage;
    public static Image horizonImage;
    public static int horizonX;
    public static int horizonY;
    public static int backgroundHeight;
    public static int cameraTilt;
    public static int cameraTiltFx;
    public static int hudColor;
    public static int nearTint;
    public static int farTint;
    public static int skyColor;
    public static int fogStart;
    public static Image[][] roadImages;
    public static int roadMaxWidth;
    public static int roadMinWidth;
    public static int roadStep;
    public static int roadHalfWidth;
    public static int roadsideWidth;
    public static int burstOuterColor;
    public static int burstInnerColor;
    public static int nitroBoxColor;
    public static byte laneCount;
    public static int laneMargin;
    public static int laneWidth;
    public static int laneOrigin;
    /**
     * Lanes set in roadLaneMask; rightWayLaneCount counts the subset that is not also in
     * wrongWayLaneMask.
     */
    public static int roadLaneCount;
    public static int rightWayLaneCount;
    public static int wrongWayLaneMask;
    public static int roadLaneMask;
    public static byte[] laneCooldowns;
    /**
     * Number of track segments.
     */
    public static int trackLength;
    /**
     * Per-segment deltas, stored as the raw file byte times 4, kept to 8 bits.
     */
    public static byte[] segmentDx;
    public static byte[] segmentDy;
    public static byte[] segmentType;
    public static byte[][] roadBitmaps;
    public static short objectGroupCount;
    public static byte[] objectGroupSizes;
    public static short[][][] objectGroups;
    public static int[] objectGroupParams;
    public static byte[][] propSprites;
    public static byte[][] propExtras;
    public static int[] propWidths;
    public static int[] propScales;
    public static int[] propElevations;
    public static byte[] propFlags;
    public static byte[] propTypes;
    public static short spawnCount;
    public static byte[] spawnProps;
    public static short[] spawnLaterals;
    /**
     * Per-segment object code. Values whose top nibble is 6 reference spawnProps through their low
     * 11 bits, and loadTrackData may blank them depending on the mode.
     */
    public static short[] segmentObjects;
    public static int spawnCursor;
    public static int layoutStart;
    public static int[] drawQueue;
    public static short[] queueCounts;
    public static short[][] queueItems;
    public static int[][] queueDepths;
    public static int visibleCount;
    public static int[] visibleList;
    public static int wallHeight;
    public static int blockLitShade;
    public static int blockFrontShade;
    public static int blockDarkShade;
    public static int blockTypeCount;
    public static int[] blockColors;
    public static short[] blockWidths;
    public static short[] blockHeights;
    public static int wallColor;
    public static int roofColor;
    public static int wallAltColor;
    public static int roofAltColor;
    public static int grassShade;
    public static int bankHeightScale;
    public static int bankHeight;
    public static int bankWidth;
    public static int[] trackSides;
    public static int[] cameraPresets;
    public static int playerCarSlot;
    public static int playerAnimSlot;
    public static int rivalCarSlot;
    public static int rivalAnimSlot;
    /**
     * Slot cursor for race stages 12 and 13, which walk slots 100..110 one per call.
     */
    public static int loadCursor;
    public static Racer playerRacer;
    public static Racer bonusRacer;
    public static boolean finishReady;
    public static Racer copRacer;
    public static int damageRow;
    public static Racer patrolRacer;
    public static Racer[] rivals;
    public static Racer specialRacer;
    public static Racer[] trafficRacers;
    public static int rankIndex;
    public static int rankTarget;
    public static int boostElapsed;
    public static byte trafficTypeCount;
    public static byte placeIndex;
    public static int spawnTimer;
    public static int spawnDelay;
    public static int spawnZone;
    public static int introTimer;
    public static boolean showTutorial;
    public static boolean transitionPending;
    public static byte transitionTarget;
    public static int transitionTimer;
    public static long resultsTimer;
    public static long sessionTime;
    public static boolean inTunnel;
    public static boolean tunnelDrawn;
    /**
     * In mode 1, how many segments ahead the rival starts when updateRace places it; drawHud adds
     * it to the remaining distance.
     */
    public static int rivalLead;
    /**
     * Laps for the race: 3, or 2 in mode 1. isRaceOver compares lapCount with it.
     */
    public static int lapTotal;
    public static byte[] trackBannerOffsets = {15, 16, 25, 22, 9, 16, 11, 33};
    public static byte[] trackLevels = {0, 0, 0, 1, 1, 1, 2, 2};
    /**
     * totalScore needed to unlock each car, course or mode. The leading zeros are free, which is
     * why the defaults are unlockedModes 2, unlockedTracks 2 and unlockedCars 3.
     */
    public static int[] trackThresholds = {0, 0, 5000, 60000, 120000, 200000, 300000, 500000};
    public static int[] carThresholds = {0, 0, 0, 50000, 100000, 150000, 225000, 300000, 400000, 600000};
    public static int[] modeThresholds = {0, 0, 20000, 90000};
    /**
     * Indexed by carData[car][0][2], the 2-bit layout field of the engine word.
     */
    public static String[] engineLayouts = {"V", "I", "L"};
    public static int[] scoreBonuses = {5000, 2500, 1000};
    /**
     * Indexed by settings[3]; drawHud shows the amount in mode 1.
     */
    public static int[] prizeMoney = {10000, 20000, 50000};
    /**
     * Per car, the image slots of its menu picture layers, loaded from the M<car>.pak entries in
     * order. updateCarImages decodes [0] with the paint, [1] plain, and [2] and [3] at the
     * settings[7] and settings[6] levels when those are set.
     */
    public static byte[][] menuSpriteIds = {{54, 55, 56, 57}, {58, 59, 60, 61}, {62, 63}, {64, 65, 66, 67}, {68, 69, 70, 71},
            {72, 73, 74, 75}, {76, 77, 78}, {79, 80}, {81, 82}, {83, 84}};
    /**
     * Race-load image queue (128 slots), live from stage 2 until stage 13 drops it. For each slot
     * it records whether the slot is queued, whether the whole entry is wanted, and which palette
     * variant.
     */
    public static boolean[] assetQueued = null;
    public static boolean[] assetDirect = null;
    public static byte[] assetVariant = null;
    /**
     * Race-load chunk queue (42 chunks). chunkQueued marks the chunks stage 14 builds, and
     * chunkAnimators holds up to four animators per chunk to bind to it.
     */
    public static boolean[] chunkQueued = null;
    public static SpriteAnimator[][] chunkAnimators = null;
    /**
     * Pairs of (car, other car): in mode 1 the rival drives rivalCarPairs[car * 2 + 1], so car 2
     * faces car 7.
     */
    public static byte[] rivalCarPairs = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
    /**
     * Pi in 16.16 fixed point.
     */
    public static int piFixed = 205887;
    /**
     * Half of 205887, truncated to 102943.
     */
    public static int halfPiFixed = piFixed / 2;
    /**
     * heatMeter as of the previous updateRace; it lets each spawn fire once when heat rises across
     * a threshold.
     */
    public static int previousHeat;
    public static int copSpawnTimer;
    public static int patrolSpawnTimer;
    /**
     * The String class, used only as the anchor for getResourceAsStream; paths start with / so
     * they resolve from the root.
     */
    public static Class resourceOwner = "".getClass();
    /**
     * Volume per step; index 1 (33) is the default volumeLevel.
     */
    public static byte[] volumeSteps = {0, 33, 66, 100};
    /**
     * Music data indexed by track id (0..15).
     */
    public static byte[][] soundData;
    public static Player player;
    /**
     * Sound id of the current player, or -1 when there is none.
     */
    public static int playingId = -1;
    public static byte[] soundFlags = {11, 11, 11, 7, 37, 37, 5, 13, 13, 13, 21, 29, 29, 29, 29, 37};
    /**
     * Shared output buffer of drawPaddedNumber, filled and drawn within one call.
     */
    public static final byte[] digitBuf = new byte[10];
    /**
     * Four shake modes stored as (amplitude in pixels, rate) pairs, read at mode * 2 and mode * 2
     * + 1, so each 3-bit index in vibeMode must be 0..3.
     */
    public static byte[] vibrateTable = {0, 1, 4, 6, 6, 6, 6, 8};
    public static byte vibeX;
    public static byte vibeY;
    /**
     * Packed x/y 3-bit indices into {@link #vibrateTable}.
     */
    public static byte vibeMode;
    /**
     * Shake length and time elapsed so far, in ms. vibePhaseX and vibePhaseY are random start
     * angles, so the two axes don't move together.
     */
    public static short vibeDur;
    public static short vibeElapsed;
    public static short vibePhaseX;
    public static short vibePhaseY;
    /**
     * Translation currently applied to graphics for the shake. applyTranslation undoes it before
     * applying a new one, and the clip helpers subtract it.
     */
    public static byte shakeX = 0;
    public static byte shakeY = 0;
    /**
     * True while the constructor runs so that paint does nothing.
     */
    private static boolean constructing;
    /**
     * paint's per-frame copy of keyState, read by the screen code, so a negative value (a release)
     * is seen for exactly one frame.
     */
    public static byte[] keysPrev;
    /**
     * Per button (15): 0 up, 1..126 frames held, negative a release that paint has not latched
     * yet, whose magnitude is the hold count.
     */
    public static byte[] keyState;
    /**
     * Current screen id. hideNotify diverts screens 44 and 45 to 46, and screen -1 makes run
     * destroy the MIDlet.
     */
    public static int screen;
    public static int savedScreen;
    public static boolean quitting;
    /**
     * Created at the end of the constructor, so randomRange can't be used before then.
     */
    public static Random rng;
    public static int rngValue;
    /**
     * Milliseconds of nitro boost left, set to 4000 by updateBoost; drawHud shrinks the bar while
     * it is positive.
     */
    public static int boostTimer;
    public static boolean spareFlag;
    /**
     * Twelve (angle 0..255, length 0..49) pairs of random values, refilled by initRandomTable at
     * each race start.
     */
    public static int[][] burstRays = new int[12][2];
    public static int burstOffsetY = 0;
    public static boolean menuLoaded;
    public static boolean assetsLoaded;
    public static boolean musicPaused;
    public static long musicPos;
    public static int musicResumeId;
    public static boolean resumePending;
    public static boolean paintPending;
    /**
     * Per-frame counter, advanced by MenuScreens.updateFrame and read as a blink counter.
     */
    public static int frameCount;
    /**
     * Helicopter attack: showLines while the aim line and marker are drawn, lineColor the aim-line
     * colour and markerLateral the world x of the aim (written by MenuScreens, read by Racer.render).
     */
    public static boolean showLines;
    public static int lineColor;
    public static int markerLateral;
    /**
     * Screen y of the player's body, written by Racer.renderPlayer; the aim line ends at playerScreenY - 8.
     */
    public static int playerScreenY;
    /**
     * Drift of the consumed-prop effect on the player's parts[3]: offsetX and offsetY scaled by
     * offsetScale / 40 (written by MenuScreens, read by Racer.renderPlayer).
     */
    public static int offsetX;
    public static int offsetY;
    public static int offsetScale;
    /**
     * Sideways wind drift added to lateralStep in Racer.update.
     */
    public static int windOffset;

    /**
     * Only the first request is kept: later calls while one is pending are ignored until race
     * stage 21 clears transitionPending. drawHud and updateVibration skip their work while it is
     * set.
     */
    public static void setPendingTransition(byte value) {
        if (!transitionPending) {
            transitionTarget = value;
            transitionPending = true;
            transitionTimer = 0;
            boostTimer = 0;
        }
    }

    /**
     * Renders the given animation frames of a pak chunk into keyed pixel buffers for {@code slot}.
     */
    private static void renderSpriteFrames(int slot, int chunkId, int imageSlot, int[] frameIds) {
        // Each frame is rendered through spriteAnim onto a magenta-filled mutable image, and the pixels
        // are kept as ARGB with the background keyed out. Both spriteAnim's chunk and graphics are
        // borrowed, so callers must rebind spriteAnim afterwards.
        PakChunk chunk;
        // A chunk already in pakChunks is reused and left loaded; otherwise one is built just for
        // this call and cleared at the end.
        if (pakChunks[chunkId] == null) {
            chunk = new PakChunk(chunkId);
        } else {
            chunk = pakChunks[chunkId];
        }
        Graphics saved = graphics;

        int[] frameBounds = new int[4];
        // The slot's previous frames are replaced. spriteFrames gets one extra cell, [0], for the
        // chunk id.
        spritePixels[slot] = new int[frameIds.length][];
        spriteW[slot] = new int[frameIds.length];
        spriteH[slot] = new int[frameIds.length];
        spriteOffX[slot] = new int[frameIds.length];
        spriteOffY[slot] = new int[frameIds.length];
        spriteFrames[slot] = new int[frameIds.length + 1];

        spriteAnim.chunk = chunk;

        for (int i = 0; i < frameIds.length; i++) {
            // The frame is taken from the start of animation frameIds[i]; frameWidth and
            // frameHeight then give the size of the temporary image.
            spriteAnim.play(frameIds[i]);
            spriteAnim.seekFrame(0);
            spriteAnim.getFrameBounds(frameBounds);

            int w = spriteAnim.frameWidth;
            int h = spriteAnim.frameHeight;
            Image tmp = Image.createImage(w, h);
            graphics = tmp.getGraphics();
            fillRectColor(0xFF00FF, 0, 0, w, h); // clear with chroma

            // The frame is drawn shifted by the negated first two values from getFrameBounds. The
            // same shift is kept in spriteOffX and spriteOffY so that users of the pixels can undo
            // it.
            int ox = -frameBounds[0];
            int oy = -frameBounds[1];
            spriteAnim.draw(ox, oy);

            int[] rgb = new int[w * h];
            tmp.getRGB(rgb, 0, w, 0, 0, w, h);
            // Whatever pixel (0,0) holds after drawing is treated as the background, so every
            // pixel of exactly that value becomes 0, fully transparent. If the sprite itself
            // covers that corner, its own colour there is keyed out instead.
            int keyColor = rgb[0];
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    if (rgb[y * w + x] == keyColor) {
                        rgb[y * w + x] = 0; // keyed background becomes transparent
                    }
                }
            }

            spritePixels[slot][i] = rgb;
            spriteW[slot][i] = w;
            spriteH[slot][i] = h;
            spriteOffX[slot][i] = ox;
            spriteOffY[slot][i] = oy;
            spriteFrames[slot][i + 1] = frameIds[i];
            if (i == 0) {
                spriteFrames[slot][0] = chunkId;
            }
        }

        // Drops the last decoded image reference so the chunk and the image can be collected.
        spriteAnim.currentImage = null;
        if (pakChunks[chunkId] == null) {
            // The chunk was opened only for this call.
            chunk.clear();
        }
        spriteAnim.chunk = null;
        graphics = saved;
        System.gc();
    }

    /**
     * Draws the whole image with no transform through drawRegionClipped. Any exception, such as
     * one from a null image, is swallowed and nothing is drawn.
     */
    public static final void drawImage(Image image, int x, int y, int anchor) {
        try {
            drawRegionClipped(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
        } catch (Exception ex) {
        }
    }

    /**
     * For anchor LEFT|TOP with transform 0 (none) or 2 (mirror), the source rectangle is trimmed
     * to the current clip before drawRegion, and draws that lie wholly outside the clip return
     * early. Other anchors and transforms go straight to drawRegion. Exceptions are swallowed.
     */
    public static final void drawRegionClipped(Image src, int x_src, int y_src, int width, int height,
                                               int trans, int x_dest, int y_dest, int anchor) {
        try {
            if (anchor == (Graphics.LEFT | Graphics.TOP)
                    && (trans == 0 || trans == 2)) { // 0=normal, 2=mirrored
                final int cx = graphics.getClipX();
                final int cx2 = cx + graphics.getClipWidth();
                final int cy = graphics.getClipY();
                final int cy2 = cy + graphics.getClipHeight();
                if (x_dest >= cx2) return;
                if (x_dest + width <= cx) return;
                if (y_dest >= cy2) return;
                if (y_dest + height <= cy) return;

                // Clip source region to fit within the clip rectangle
                if (trans == 2) { // mirrored
                    // With the mirror, the destination's left columns come from the source's right
                    // end. Trimming the left therefore keeps x_src, while trimming the right
                    // advances it: x_dest -10, width 50 and clip x 0 give x_dest 0, width 40 and
                    // x_src unchanged.
                    if (x_dest < cx) {
                        int cut = cx - x_dest;
                        x_dest = cx;
                        width -= cut;
                    } else {
                        int right;
                        if ((right = x_dest + width) > cx2) {
                            width -= right - cx2;
                            x_src += right - cx2;
                        }
                    }
                    if (y_dest < cy) {
                        int cut = cy - y_dest;
                        height -= cut;
                        y_src += cut;
                        y_dest = cy;
                    } else {
                        int bottom;
                        if ((bottom = y_dest + height) > cy2) {
                            height -= bottom - cy2;
                        }
                    }
                } else if (trans == 0) { // normal
                    // Unmirrored, a cut on the left advances x_src by the same amount: x_dest -10,
                    // width 50 and clip x 0 give x_dest 0, width 40 and x_src + 10.
                    if (x_dest < cx) {
                        int cut = cx - x_dest;
                        width -= cut;
                        x_src += cut;
                        x_dest = cx;
                    } else {
                        int right;
                        if ((right = x_dest + width) > cx2) {
                            width -= right - cx2;
                        }
                    }
                    if (y_dest < cy) {
                        int cut = cy - y_dest;
                        height -= cut;
                        y_src += cut;
                        y_dest = cy;
                    } else {
                        int bottom;
                        if ((bottom = y_dest + height) > cy2) {
                            height -= bottom - cy2;
                        }
                    }
                }
            }
            graphics.drawRegion(src, x_src, y_src, width, height, trans, x_dest, y_dest, anchor);
        } catch (Exception ex) {
        }
    }

    /**
     * Draws a scaled (optionally mirrored) ARGB sprite, clipped to the road area between y=36 and {@code clipBottom}.
     */
    public static final void drawStretchedStrip(int[] pix, int[] src, int w, int h,
                                                int srcW, int srcH, int x, int y,
                                                int handleX, int handleY, int mirrored, int clipBottom) {
        // Steps are 8.8 fixed point, in source pixels per destination pixel: scaling a 20-pixel
        // source to 40 gives stepX 128. The handle point is subtracted from (x, y). mirrored flips
        // the handle and walks the source from its last column with a negative step.
        try {
            if (mirrored != 0) {
                handleX = w - handleX;
            }
            int startX = x - handleX;
            int stripY = y - handleY;
            int stepX = (srcW << 8) / w;
            int stepY = (srcH << 8) / h;
            int ax = 0;
            int ay = 0;
            if (mirrored != 0) {
                ax = (w - 1) * stepX;
                stepX *= -1;
            }

            // Draws only when some part overlaps x 0..176 and y 36..clipBottom. These bounds are
            // fixed here and do not follow the clip set on graphics.
            if (stripY < clipBottom && stripY + h > 36 && startX < 176 && startX + w > 0) {
                // Clip top
                if (stripY < 36) {
                    // Rows cut off at the top advance the source row accumulator by the same
                    // number of destination rows.
                    int delta = 36 - stripY;
                    h -= delta;
                    ay = stepY * delta;
                    stripY = 36;
                }
                // Clip bottom
                if (stripY + h > clipBottom) {
                    h = clipBottom - stripY;
                }
                // Clip left
                if (startX < 0) {
                    // Columns cut off at the left advance the column accumulator; for a mirrored
                    // strip this moves it back towards column 0.
                    int delta = 0 - startX;
                    w -= delta;
                    ax += stepX * delta;
                    startX = 0;
                }
                // Clip right
                if (startX + w > 176) {
                    w = 176 - startX;
                }

                int dstOffset = 0;
                for (int py = h; py != 0; py--) {
                    // Row start in 8.8: source row (ay >> 8) times srcW, shifted up, plus the
                    // column start ax. Each destination pixel then adds stepX.
                    int xAcc = ((ay >> 8) * srcW << 8) + ax;
                    for (int px = w; px != 0; px--) {
                        // Nearest-neighbor sample
                        pix[dstOffset++] = src[xAcc >> 8];
                        xAcc += stepX;
                    }
                    ay += stepY;
                }
                // Rows were packed with stride w, which matches the scanlength here. processAlpha
                // true keeps the zeroed background transparent. pix must hold at least the clipped
                // w * h.
                graphics.drawRGB(pix, 0, w, startX, stripY, w, h, true);
                return;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }


    /**
     * Fills in the colour already set on graphics after trimming the rectangle to the clip, and
     * returns early when it lies wholly outside.
     */
    public static void fillRectClipped(int x, int y, int w, int h) {
        // Clip
        final int cx = graphics.getClipX();
        final int cx2 = cx + graphics.getClipWidth();
        final int cy = graphics.getClipY();
        final int cy2 = cy + graphics.getClipHeight();
        if (x >= cx2 || x + w < cx || y >= cy2 || y + h < cy) return;
        if (x < cx) {
            w -= (cx - x);
            x += cx - x;
        }
        if (x + w >= cx2) {
            w -= (x + w) - cx2;
        }
        if (y < cy) {
            h -= cy - y;
            y += cy - y;
        }
        if (y + h >= cy2) {
            h -= (y + h) - cy2;
        }
        graphics.fillRect(x, y, w, h);
    }

    public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }


    /**
     * Responds to a keypad key being pressed.
     *
     * @param keyCode the corresponding key code for the key pressed
     */
    public final void keyPressed(int keyCode) {
        // Presses are ignored while the same key is still held, so repeated press events don't
        // restart its hold count.
        byte code = mapKeyToButton(keyCode);
        if (keyState[code] > 0) {
            return;  // already down
        }

        // Preserve the target key's phase while releasing all other held keys
        byte savedState = keyState[code];
        // Every other held key is turned into a release, so at most one key reads as held.
        // keyReleased later finds them non-positive and leaves them alone.
        for (byte i = 0; i < 15; i++) {
            if (keyState[i] > 0) {
                keyState[i] *= -1;  // flip all pressed -> released
            }
        }
        keyState[code] = savedState;

        // A release that paint has not latched yet is discarded, so the new press starts counting
        // at 1.
        if (keyState[code] < 0) {
            keyState[code] = 0;
        }
        if (keyState[code] < 126) {
            keyState[code] += 1;
        }
    }


    /**
     * Responds to a keypad key being released.
     *
     * @param keyCode the corresponding key code for the key released
     */
    public final void keyReleased(int keyCode) {
        byte code = mapKeyToButton(keyCode);
        // Only a held key changes. Negating keeps the hold length as the magnitude until paint
        // latches it into keysPrev and zeroes it.
        if (keyState[code] > 0) {
            keyState[code] *= -1;
        }
    }


    /**
     * Maps a key code to an index of {@link #keyState}, falling back to the game action.
     *
     * @param key the key code pressed
     * @return the corresponding button index
     */
    private byte mapKeyToButton(int key) {
        // Buttons: 1 up, 2 down, 3 left, 4 right, 7 fire, 8 right soft key, 9 left soft key, 10
        // star, 11 pound, 14 zero. Keypad digits are matched before game actions, so 2, 4, 6, 8
        // and 5 act as the directions and fire. 1 and 7 share button 5, and 3 and 9 share button
        // 6.
        switch (key) {
            case -7 -> { // right soft key
                return 8;
            }
            case -6 -> { // left soft key
                return 9;
            }
            case Canvas.KEY_POUND -> {
                return 11;
            }
            case Canvas.KEY_STAR -> {
                return 10;
            }
            case Canvas.KEY_NUM0 -> {
                return 14;
            }
            case Canvas.KEY_NUM1, Canvas.KEY_NUM7 -> {
                return 5;
            }
            case Canvas.KEY_NUM2 -> {
                return 1;
            }
            case Canvas.KEY_NUM3, Canvas.KEY_NUM9 -> {
                return 6;
            }
            case Canvas.KEY_NUM4 -> {
                return 3;
            }
            case Canvas.KEY_NUM5 -> {
                return 7;
            }
            case Canvas.KEY_NUM6 -> {
                return 4;
            }
            case Canvas.KEY_NUM8 -> {
                return 2;
            }
            default -> {
                // Codes not listed fall back to the game action. getGameAction throws for codes
                // the device doesn't recognise; those, like unmapped actions, give button 0, which
                // anyKeyReleased ignores.
                try {
                    return switch (getGameAction(key)) {
                        case Canvas.UP -> 1;
                        case Canvas.LEFT -> 3;
                        case Canvas.RIGHT -> 4;
                        case Canvas.DOWN -> 2;
                        case Canvas.FIRE -> 7;
                        default -> 0;
                    };
                } catch (Exception ignored) {
                    return 0;
                }
            }
        }
    }


    /**
     * Clear all current keys states
     */
    private static void clearKeyStates() {
        // Zeroes both the live and the latched state, so no key stays held or released across
        // showNotify and hideNotify.
        for (int i = 0; i < 15; i++) {
            keyState[i] = 0;
            keysPrev[i] = 0;
        }
    }

    /**
     * Loads the given car's settings from X.pak.
     *
     * @param carIndex car slot id
     * @param car      car instance
     * @param out      receives the car's image and animation slots
     * @param withUpgrades     whether the owned upgrades are applied
     */
    private static void loadCarAssets(int carIndex, Racer car, int[] out, boolean withUpgrades) {
        // X.pak entry layout: two slot bytes, 5 acceleration rates, 5 target speeds (the second one 16-bit),
        // 10 size bytes, 7 menu bytes, 32 part rows of three 16-bit values, then the paint count.
        // loadCarStats walks the same entry.
        openResource("/X.pak");
        // Entry carIndex of X.pak holds that car. Car 10 is also loaded for copRacer and for the
        // first read of the mode 3 player.
        seekResource(carIndex);
        car.reset(0, 0);
        try {
            // out[0] is the image slot and out[1] the animation chunk id that race stage 11 queues
            // for this car.
            out[0] = readU8();
            out[1] = readU8();
            for (int i = 0; i <= 4; i++) {
                int sp;
                // Signed byte, so 250 becomes -6; rates are stored as 8.8.
                if ((sp = readU8()) > 127) {
                    sp = -(256 - sp);
                }
                car.accelRates[i] = sp << 8;
            }

            // Entry 1 is a full 16-bit value; the others are single bytes, doubled.
            for (int i = 0; i <= 4; i++) {
                int sp;
                if (i == 1) {
                    sp = readU16();
                } else {
                    sp = readU8() * 2;
                }
                // Converts to the internal speed unit that toDisplaySpeed maps back: a stored 100
                // gives (256000 + 18) / 36 = 7111, and toDisplaySpeed(7111) is 100 km/h.
                car.targetSpeeds[i] = (sp * 2560 + 18) / 36;
            }

            // Sizes are stored scaled down. The bytes for [0], [1], [5] and [6] count tens, [2]
            // and [3] count hundreds, and the rest are taken as stored.
            car.sizes = new short[10];
            car.sizes[0] = (short) (readU8() * 10);
            car.sizes[1] = (short) (readU8() * 10);
            car.sizes[2] = (short) (readU8() * 100);
            car.sizes[3] = (short) (readU8() * 100);
            car.sizes[4] = (short) (readU8());
            car.sizes[5] = (short) (readU8() * 10);
            car.sizes[6] = (short) (readU8() * 10);
            car.sizes[7] = (short) (readU8());
            car.sizes[8] = (short) (readU8());
            car.sizes[9] = (short) (readU8());

            skipBytes(7);

            // Upgrades are computed from copies of the base values, so two upgrades of the same
            // type add together rather than compound.
            if (withUpgrades) {
                // Base values the percentage upgrades are applied to
                short[] sizesCopy = new short[car.sizes.length];
                System.arraycopy(car.sizes, 0, sizesCopy, 0, sizesCopy.length);
                int[] accelRatesCopy = new int[car.accelRates.length];
                System.arraycopy(car.accelRates, 0, accelRatesCopy, 0, accelRatesCopy.length);
                int[] targetSpeedsCopy = new int[car.targetSpeeds.length];
                System.arraycopy(car.targetSpeeds, 0, targetSpeedsCopy, 0, targetSpeedsCopy.length);

                // Skips the first 16 of the 32 part rows (16 * 6 bytes). The next 48 shorts are
                // rows 16..31: four groups of four levels, three values each.
                skipBytes(96);

                short[] stats = new short[48];
                for (int i = 0; i < 48; i++) {
                    stats[i] = readShort();
                }
                // For group g (settings[8 + g]) at level L, the packed value is stats[g * 12 + L *
                // 3 + 2]. Its top 3 bits are the upgrade type and its low 13 bits the percent, so
                // 0x200A is type 1 at 10%. Level 0 applies nothing.
                int level = settings[8];
                short entry = stats[0 + level * 3 + 2];
                int upgradeType = (entry & 0xe000) >> 13;
                int percent = (entry & 0x1fff) >> 0;
                if (level > 0) {
                    applyUpgrade(car, upgradeType, percent, sizesCopy, accelRatesCopy, targetSpeedsCopy);
                }

                level = settings[9];
                entry = stats[12 + level * 3 + 2];
                upgradeType = (entry & 0xe000) >> 13;
                percent = (entry & 0x1fff) >> 0;
                if (level > 0) {
                    applyUpgrade(car, upgradeType, percent, sizesCopy, accelRatesCopy, targetSpeedsCopy);
                }

                level = settings[10];
                entry = stats[24 + level * 3 + 2];
                upgradeType = (entry & 0xe000) >> 13;
                percent = (entry & 0x1fff) >> 0;
                if (level > 0) {
                    applyUpgrade(car, upgradeType, percent, sizesCopy, accelRatesCopy, targetSpeedsCopy);
                }

                level = settings[11];
                entry = stats[36 + level * 3 + 2];
                upgradeType = (entry & 0xe000) >> 13;
                percent = (entry & 0x1fff) >> 0;
                if (level > 0) {
                    applyUpgrade(car, upgradeType, percent, sizesCopy, accelRatesCopy, targetSpeedsCopy);
                }
            } else {
                // Without upgrades, all 32 part rows (192 bytes) are skipped to reach the paint
                // count.
                skipBytes(192);
            }

            // Number of paints; race stage 15 draws rival paints from 0..auxByte - 1.
            car.auxByte = (byte) (readU8());
        } catch (Exception ex) {
        }
        // Outside mode 3, altStyle is set only for car ids 2 and 7; mode 3 keeps whatever the
        // Racer had.
        if (settings[2] != 3) {
            car.altStyle = carIndex == 2 || carIndex == 7;
        }

    }

    /**
     * Applies one percent bonus to an int stat: {@code out[index] += in[index] * pct / 100}.
     */
    private static void applyBonus(int[] out, int[] in, int index, int pct) {
        // pct is a percent of the base value in, not of the current out. Base 7111 with 10 adds
        // 711 however many bonuses came before; a negative pct lowers the stat.
        out[index] += in[index] * pct / 100;
    }

    /**
     * Short version of applyBonus; the compound assignment narrows the sum back to short.
     */
    private static void applyBonusShorts(short[] out, short[] in, int index, int pct) {
        out[index] += in[index] * pct / 100;
    }

    /**
     * Type 0 raises accelRates[1]; 1 raises targetSpeeds[1..4]; 2 trades accelRates[1] for sizes[4]; 3 does the
     * reverse and adds a flat percent * 10 to sizes[2]; 4 lowers sizes[0] and sizes[1]. Types 5..7 do
     * nothing.
     */
    private static void applyUpgrade(Racer car, int upgradeType, int percent, short[] sizesCopy, int[] accelRatesCopy, int[] targetSpeedsCopy) {
        switch (upgradeType) {
            case 0 -> applyBonus(car.accelRates, accelRatesCopy, 1, percent);
            case 1 -> {
                applyBonus(car.targetSpeeds, targetSpeedsCopy, 1, percent);
                applyBonus(car.targetSpeeds, targetSpeedsCopy, 2, percent);
                applyBonus(car.targetSpeeds, targetSpeedsCopy, 3, percent);
                applyBonus(car.targetSpeeds, targetSpeedsCopy, 4, percent);
            }
            case 2 -> {
                applyBonus(car.accelRates, accelRatesCopy, 1, -percent);
                applyBonusShorts(car.sizes, sizesCopy, 4, percent);
            }
            case 3 -> {
                applyBonus(car.accelRates, accelRatesCopy, 1, percent);
                applyBonusShorts(car.sizes, sizesCopy, 4, -percent);
                car.sizes[2] += percent * 10;
            }
            case 4 -> {
                applyBonusShorts(car.sizes, sizesCopy, 0, -percent);
                applyBonusShorts(car.sizes, sizesCopy, 1, -percent);
            }
            default -> {
            }
        }
    }


    /**
     * Loads the glyph index and metrics of the three fonts from W.pak.
     */
    private static void loadFontTables() {
        glyphIndex = new short[3][];
        glyphMetrics = new short[3][3];

        openResource("/W.pak");
        seekResource(0);
        try {
            for (int font = 0; font < 3; font++) {
                int i;
                // Each font starts with its glyph count and its highest character code; the table
                // gets one slot for each code up to that value.
                int glyphCount = readU16();
                glyphIndex[font] = new short[readU16() + 1];
                for (i = 0; i < 3; i++) {
                    // [0] / [1] / [2] = char spacing / line height / space width
                    glyphMetrics[font][i] = readShort();
                }
                for (i = 0; i < glyphIndex[font].length; i++) {
                    // -1 marks a code with no glyph; the text methods advance by the space width
                    // for it.
                    glyphIndex[font][i] = -1;
                }
                for (i = 0; i < glyphCount; i++) {
                    // Glyph i is animation frame i. Its character code is read here, so each
                    // code's slot holds the frame to seek.
                    glyphIndex[font][readU16()] = (short) (i);
                }
            }
        } catch (Exception ignored) {
        }
        closeStream();
    }

    /**
     * One stage per call, so each step fits in a frame; the slots filled here are the ones
     * releaseHelpAssets frees.
     */
    public static final void runHelpLoadStep(int stage) {
        switch (stage) {
            case 0 -> {
                System.gc();
                MenuScreens.loadSpritePacks();
            }
            // Stages 1..9 only read raw records. They are decoded in stages 12 and 13, after stage
            // 11 has closed the stream.
            case 1 -> pakBytes[2] = loadPackEntry("/V.pak", 1);
            case 2 -> pakBytes[40] = loadPackEntry("/V.pak", 3);
            case 3 -> pakBytes[41] = loadPackEntry("/V.pak", 4);
            case 4 -> pakBytes[43] = loadPackEntry("/V.pak", 6);
            case 5 -> pakBytes[85] = loadPackEntry("/O.pak", 0);
            case 6 -> pakBytes[86] = loadPackEntry("/O.pak", 1);
            case 7 -> pakBytes[87] = loadPackEntry("/C0.pak", 0);
            case 8 -> pakBytes[100] = loadPackEntry("/Q.pak", 0);
            case 9 -> pakBytes[101] = loadPackEntry("/I.pak", 0);
            // The help screens use chunks 15, 16, 17, 30 and 31 and their own two animators, which
            // releaseHelpAssets drops again.
            case 10 -> {
                pakChunks[15] = new PakChunk(15);
                pakChunks[16] = new PakChunk(16);
                pakChunks[17] = new PakChunk(17);
                pakChunks[30] = new PakChunk(30);
                pakChunks[31] = new PakChunk(31);
                animC = new SpriteAnimator();
                animD = new SpriteAnimator();
            }
            case 11 -> {
                closeStream();
                System.gc();
            }
            case 12 -> {
                // Flag 1 caches one image, decoded with palette slot 0, under all four cells of
                // each slot.
                loadImageFrame(85, 0, 1);
                loadImageFrame(86, 0, 1);
                loadImageFrame(87, 0, 1);
                loadImageFrame(100, 0, 1);
                loadImageFrame(101, 0, 1);
            }
            case 13 -> {
                MenuScreens.setVariant(1);

                loadImageFrame(2, 0, 1);
                loadImageFrame(43, 0, 1);
                loadImageFrame(40, 0, 1);
                loadImageFrame(41, 0, 1);
            }
            default -> {
            }
        }
    }

    /**
     * Undoes runHelpLoadStep: animators first so nothing still points at the chunks, then images, then
     * chunks.
     */
    public static final void releaseHelpAssets() {
        if (animC != null) {
            animC.currentImage = null;
            animC.chunk = null;
        }
        if (animD != null) {
            animD.currentImage = null;
            animD.chunk = null;
        }
        animC = null;
        animD = null;

        releaseImage(85);
        releaseImage(86);
        releaseImage(87);
        releaseImage(100);
        releaseImage(101);
        for (int i = 120; i <= 127; i++) {
            releaseImage(i);
        }
        releaseImage(2);
        releaseImage(43);
        releaseImage(40);
        releaseImage(41);

        if (pakChunks[15] != null) {
            pakChunks[15].clear();
            pakChunks[15] = null;
        }
        if (pakChunks[16] != null) {
            pakChunks[16].clear();
            pakChunks[16] = null;
        }
        if (pakChunks[17] != null) {
            pakChunks[17].clear();
            pakChunks[17] = null;
        }
        if (pakChunks[30] != null) {
            pakChunks[30].clear();
            pakChunks[30] = null;
        }
        if (pakChunks[31] != null) {
            pakChunks[31].clear();
            pakChunks[31] = null;
        }
        System.gc();
    }

    /**
     * Reads a paletted image entry as {@code [slot count, header size, slot size, slots..., header, slot gap, rest]}.
     */
    public static final byte[] loadPackEntry(String filePath, int fileId) {
        // The entry holds four 16-bit sizes (header, image, palette slot size, slot count), then
        // the header, the image data and the slots. The record rearranges them so that the header,
        // one slot-sized gap and the image are contiguous. For example, header 41, image 1000,
        // slot 48 and 3 slots give a 1239-byte record: slots at 6..149, header at 150, gap at 191
        // and image from 239.
        byte[] record = null;
        try {
            openResource(filePath);
            seekResource(fileId);
            int hdrSize = readU16();
            int imgSize = readU16();
            int slotSize = readU16();
            int slotCount = readU16();
            record = new byte[6 + hdrSize + slotSize + imgSize + slotCount * slotSize];
            record[0] = (byte) (slotCount & 0xFF);
            record[1] = (byte) ((slotCount >> 8) & 0xFF);
            record[2] = (byte) (hdrSize & 0xFF);
            record[3] = (byte) ((hdrSize >> 8) & 0xFF);
            record[4] = (byte) (slotSize & 0xFF);
            record[5] = (byte) ((slotSize >> 8) & 0xFF);

            // Any short read returns null. The stream stays open for the caller to close or to
            // read further.
            if (readBytes(record, hdrSize, 6 + slotCount * slotSize) != hdrSize) {
                return null;
            }
            if (readBytes(record, imgSize, 6 + slotCount * slotSize + hdrSize + slotSize) != imgSize) {
                return null;
            }
            if (readBytes(record, slotCount * slotSize, 6) == slotCount * slotSize) {
                return record;
            }
            return null;
        } catch (Exception exception) {
            // An exception returns whatever was read so far, or null if it struck before the array
            // was allocated.
            return record;
        }
    }

    /**
     * Builds an image from one entry's data with a palette slot taken from another entry.
     */
    private static Image composeImage(int fileId, int paletteFileId, int paletteSlot, int cacheFlags) {
        // Like loadImageFrame, but the palette slot comes from entry paletteFileId, whose slot size paletteSlotSize may
        // differ from this entry's; the new array grows or shrinks by paletteSlotSize - slotSize. Entry fileId itself
        // is left unchanged.
        byte[] record = pakBytes[fileId];
        int slotCount = record[0] & 0xFF | (record[1] & 0xFF) << 8;
        int hdrSize = record[2] & 0xFF | (record[3] & 0xFF) << 8;
        int slotSize = record[4] & 0xFF | (record[5] & 0xFF) << 8;
        byte[] paletteRecord = pakBytes[paletteFileId];
        int paletteSlotSize = paletteRecord[4] & 0xFF | (paletteRecord[5] & 0xFF) << 8;

        // This is the start of fileId's header. Its own slot gap is skipped by copying the rest from
        // srcOff + hdrSize + slotSize.
        int srcOff = 6 + slotCount * slotSize;
        byte[] tmp = new byte[record.length - srcOff + (paletteSlotSize - slotSize)];
        System.arraycopy(record, srcOff, tmp, 0, hdrSize);
        System.arraycopy(paletteRecord, 6 + paletteSlot * paletteSlotSize, tmp, hdrSize, paletteSlotSize);
        System.arraycopy(record, srcOff + hdrSize + slotSize, tmp, hdrSize + paletteSlotSize, record.length - (srcOff + hdrSize + slotSize));
        Image image;
        // Image.createImage decodes the assembled header, palette and image bytes as one image
        // file.
        image = Image.createImage(tmp, 0, tmp.length);

        // Flag 1 alone caches under all four cells of fileId; with bit 2 also set, only cell 0 is
        // used, whatever palette was chosen.
        if ((cacheFlags & 1) != 0 && (cacheFlags & 2) == 0) {
            for (int ii = 0; ii < 4; ii++) {
                frameImages[fileId][ii] = image;
            }
            return image;
        }
        if ((cacheFlags & 1) != 0 && (cacheFlags & 2) != 0) {
            frameImages[fileId][0] = image;
        }
        return image;
    }

    /**
     * Creates the image of a pak entry using palette slot {@code paletteSlot}; flag bit 1 caches it,
     * bit 2 caches it only under that slot.
     */
    public static final Image loadImageFrame(int fileId, int paletteSlot, int cacheFlags) {
        // Palette slot paletteSlot is copied into the record's gap in place, so the record keeps the
        // last slot used. pakBytes[fileId] must still be loaded.
        byte[] record = pakBytes[fileId];
        int slotCount = record[0] & 0xFF | (record[1] & 0xFF) << 8;
        int hdrSize = record[2] & 0xFF | (record[3] & 0xFF) << 8;
        int slotSize = record[4] & 0xFF | (record[5] & 0xFF) << 8;
        int offset = 6 + slotCount * slotSize;
        System.arraycopy(record, 6 + slotSize * paletteSlot, record, offset + hdrSize, slotSize);
        // Decodes from the header onward: the header, the slot just copied in and the image form
        // one image file.
        Image image = Image.createImage(record, offset, record.length - offset);
        if ((cacheFlags & 1) != 0 && (cacheFlags & 2) == 0) {
            for (int cell = 0; cell < 4; cell++) {
                frameImages[fileId][cell] = image;
            }
            return image;
        }
        // With bit 2 set, paletteSlot is also the cell index, so it must be 0..3.
        if ((cacheFlags & 1) != 0 && (cacheFlags & 2) != 0) {
            frameImages[fileId][paletteSlot] = image;
        }
        return image;
    }

    /**
     * Clears all four cached cells of the slot; the raw record in pakBytes is left alone.
     */
    public static final void releaseImage(int imageId) {
        for (int i = 0; i < 4; i++) {
            frameImages[imageId][i] = null;
        }
    }

    /**
     * Reads a paletted bitmap with a TGA-style header into {@code [w, h, 256 RGB palette entries, rows]}.
     */
    private static byte[] loadBitmapBytes(int fileId) {
        byte[] data;
        // Reads from whichever archive is open, so the caller must have called openResource first.
        seekResource(fileId);
        try {
            // The fields kept are the ID length, colour-map start and count, width, height and
            // descriptor; the map type, image type, entry size, origin and depth bytes are
            // skipped.
            int idLength = readU8();
            readU8();
            readU8();
            int firstEntry = readU16();
            int colorCount = readU16();
            readU8();
            skipBytes(4);
            int w = readU16();
            int h = readU16();
            readU8();
            int descriptor = readU8();
            if (idLength != 0) {
                skipBytes(idLength);
            }

            // Output layout: [0] width and [1] height as single bytes (values over 255 are cut),
            // 256 RGB palette entries in bytes 2..769, then w * h index bytes from 770, top row
            // first.
            data = new byte[770 + w * h];
            int dataOffset = 0;
            data[dataOffset++] = (byte) (w & 0xFF);
            data[dataOffset++] = (byte) (h & 0xFF);
            // Palette entries before firstEntry are left black. firstEntry + colorCount must not
            // exceed 256, or the writes run into the pixel area.
            for (; firstEntry != 0; firstEntry--) {
                data[dataOffset++] = 0;
                data[dataOffset++] = 0;
                data[dataOffset++] = 0;
            }
            for (; colorCount != 0; colorCount--) {
                // Palette entries are stored blue, green, red, and are written out as red, green,
                // blue.
                int blue = readU8();
                int green = readU8();
                int red = readU8();
                data[dataOffset++] = (byte) red;
                data[dataOffset++] = (byte) green;
                data[dataOffset++] = (byte) blue;
            }
            // Rows are stored bottom-up unless bit 0x20 of the descriptor is set
            int rowOffset;
            if ((descriptor & 0x20) == 0) {
                // Bottom-up files start at the last output row and move up: w 64 and h 32 put the
                // first row read at 770 + 31 * 64 = 2754.
                rowOffset = (h - 1) * w + 768 + 2;
            } else {
                rowOffset = 770;
            }
            for (; h != 0; h--) {
                readBytes(data, w, rowOffset);
                if ((descriptor & 0x20) == 0) {
                    rowOffset -= w;
                } else {
                    rowOffset += w;
                }
            }
            return data;
        } catch (Exception innerEx) {
            data = null;
        }

        return data;
    }

    /**
     * Marks a pak image slot for loading, either whole ({@code baseEntry}) or with one palette variant.
     */
    private static void queueImage(int slot, boolean baseEntry, int variant) {
        // Only the first request for a slot counts; later ones asking for another mode or variant
        // are ignored. assetVariant is -1 for a whole-entry request, so stage 13 skips that slot.
        if (!assetQueued[slot]) {
            assetQueued[slot] = true;
            assetDirect[slot] = baseEntry;
            if (!baseEntry) {
                assetVariant[slot] = (byte) variant;
                return;
            }
            assetVariant[slot] = -1;
        }
    }

    /**
     * Registers an animator to be bound to pak chunk {@code loadStep} once the chunk is loaded.
     */
    private static void queueChunk(int chunkId, SpriteAnimator anim) {
        if (!chunkQueued[chunkId]) {
            chunkAnimators[chunkId] = new SpriteAnimator[4];
            chunkQueued[chunkId] = true;
        }
        // The anim goes into the first free of the four cells. A null anim leaves that cell free,
        // so it only marks the chunk for building. At most four non-null animators fit per chunk.
        int slot = 0;
        while (slot < 4 && chunkAnimators[chunkId][slot] != null) {
            slot++;
        }
        chunkAnimators[chunkId][slot] = anim;
    }

    public static final boolean runRaceLoadStep(int stage) {
        // One stage per call. The caller advances step, and stages 12 and 13 step it back to
        // repeat; the result is false only after stage 23. Order matters: stage 2 sets projScale
        // before loadTrackData divides by it, and stage 11 queues the assets that stages 12 to 14
        // consume.
        switch (stage) {
            case 0 -> System.gc();
            case 1 -> textLines = loadStringTable(2);
            case 2 -> {
                // Per-race buffers and queues; the queues must exist before stage 8 calls
                // queueChunk and queueImage.
                drawQueue = new int[160];
                queueCounts = new short[20];
                queueItems = new short[20][10];
                queueDepths = new int[20][10];
                visibleList = new int[120];
                trackSides = new int[40];
                speedTrapPhoto = Image.createImage(70, 60);
                assetQueued = new boolean[128];
                assetVariant = new byte[128];
                assetDirect = new boolean[128];
                chunkQueued = new boolean[42];
                chunkAnimators = new SpriteAnimator[42][];
                // projScale 128 is 32768 in 8.8 (projScaleFx), and cameraHeightFx is cameraHeight
                // in 8.8.
                projScale = 128;
                projScaleFx = 32768;
                cameraHeight = 1180;
                cameraHeightFx = cameraHeight << 8;
                cameraTilt = 0;
                cameraTiltFx = 0;
                rewardEarned = false;
            }
            case 3 -> {
                loadTrackData(settings[1]);
                // trackHeader[0] names the image slot of the track background, which stage 4 reads
                // from L<slot - 4>.pak.
                trackSlot = trackHeader[0];
            }
            case 4 -> {
                pakBytes[trackSlot] = loadPackEntry("/L" + (trackSlot - 4) + ".pak", 0);
                // The horizon record goes in slot trackSlot + 108, the same slot that stage 12
                // decodes as trackSlot - 4 + 112.
                pakBytes[108 + trackSlot] = loadPackEntry("/R" + (trackSlot - 4) + ".pak", 0);
                closeStream();
            }
            case 5 -> {
                roadBitmaps = new byte[2][];
                // Road textures for this track: B gives bitmap 0 and D gives bitmap 1, and
                // loadRaceImages turns both into row images in stage 7.
                openResource("/B" + settings[1] + ".pak");
                roadBitmaps[0] = loadBitmapBytes(0);
                closeStream();
            }
            case 6 -> {
                openResource("/D" + settings[1] + ".pak");
                roadBitmaps[1] = loadBitmapBytes(0);
                closeStream();
            }
            case 7 -> loadRaceImages();
            case 8 -> loadPropSprites(false);
            case 9 -> {
                pakBytes[85] = loadPackEntry("/O.pak", 0);
                // Decoded at once with palette 0 and the record dropped, so only the cached images
                // remain.
                loadImageFrame(85, 0, 1);
                pakBytes[85] = null;
                pakBytes[86] = loadPackEntry("/O.pak", 1);
                loadImageFrame(86, 0, 1);
                pakBytes[86] = null;
            }
            case 10 -> {
                pakBytes[101] = loadPackEntry("/I.pak", 0);
                loadImageFrame(101, 0, 1);
                pakBytes[101] = null;
                pakBytes[102] = loadPackEntry("/I.pak", 1);
                loadImageFrame(102, 0, 1);
                pakBytes[102] = null;
                closeStream();
                // Chunk 31 is the one drawHud binds spriteAnim to; here it is only marked for loading.
                queueChunk(31, null);
                queueChunk(32, roadSignAnim);
                queueChunk(32, animF);
                queueChunk(32, racerHudAnim);
            }
            case 11 -> {
                int[] carSlots = new int[2];

                playerRacer = new Racer(0, 5);
                // In mode 3 the player first loads car 10 (its slots are overwritten later) and
                // then car 0's stats with upgrades. Its parts[0] is bound to chunk 27 and slot 97
                // is queued, which in the other modes go to copRacer.
                if (settings[2] == 3) {
                    loadCarAssets(10, playerRacer, carSlots, false);
                } else {
                    loadCarAssets(settings[0], playerRacer, carSlots, true);
                }
                playerRacer.trackIndex = 0;
                playerRacer.progress = 0;
                if (settings[2] == 3) {
                    int[] playerSlots = new int[2];
                    loadCarAssets(0, playerRacer, playerSlots, true);
                    playerCarSlot = playerSlots[0];
                    playerAnimSlot = playerSlots[1];
                    queueImage(playerCarSlot, true, -1);
                    queueChunk(playerAnimSlot, null);
                    queueImage(97, false, 0);
                    queueChunk(27, playerRacer.parts[0]);
                } else {
                    playerCarSlot = carSlots[0];
                    playerAnimSlot = carSlots[1];
                    queueImage(playerCarSlot, true, -1);
                    queueChunk(playerAnimSlot, playerRacer.parts[0]);
                }
                queueChunk(15, playerRacer.parts[1]);
                queueChunk(16, playerRacer.parts[2]);
                queueChunk(16, playerRacer.parts[4]);

                trafficRacers = new Racer[6];
                for (int i = 0; i < 6; i++) {
                    trafficRacers[i] = new Racer(4, 0);
                }

                pakBytes[99] = loadPackEntry("/U.pak", 0);
                queueChunk(29, null);
                bonusRacer = new Racer(2, 0);
                // The bonus racer does not go through loadCarAssets, so it gets its own sizes
                // array with only [5] and [6] set.
                bonusRacer.sizes = new short[10];
                bonusRacer.sizes[5] = 250;
                bonusRacer.sizes[6] = 350;

                int rivalCar = settings[0];
                if (settings[2] == 1) {
                    rivalCar = rivalCarPairs[rivalCar * 2 + 1];
                }
                if (settings[2] == 3) {
                    rivalCar = 0;
                }
                rivals = new Racer[2];
                for (int i = 0; i < 2; i++) {
                    rivals[i] = new Racer(1, 1);
                    loadCarAssets(rivalCar, rivals[i], carSlots, false);
                }
                // carSlots still holds the slots of the last rival loaded, which all rivals share.
                if (settings[2] == 1 || settings[2] == 3) {
                    // Only modes 1 and 3 need separate rival images; in the other modes stage 15
                    // repaints the player's car for the rivals.
                    rivalCarSlot = carSlots[0];
                    rivalAnimSlot = carSlots[1];
                    queueImage(rivalCarSlot, true, -1);
                    queueChunk(rivalAnimSlot, null);
                }

                copRacer = new Racer(3, 2);
                loadCarAssets(10, copRacer, carSlots, false);
                // Outside mode 3, the slot 97 image (COP.pak) and chunk 27 go to copRacer; in mode
                // 3 they were queued above for the player.
                if (settings[2] != 3) {
                    queueImage(97, false, 0);
                    queueChunk(27, copRacer.parts[0]);
                }
                patrolRacer = new Racer(5, 1);
                queueChunk(28, patrolRacer.parts[0]);
                queueChunk(15, aimMarkerAnim);

                specialRacer = new Racer(6, 0);
                specialRacer.sizes = new short[10];
                specialRacer.sizes[5] = 500;
                specialRacer.sizes[6] = 350;
                pakBytes[111] = loadPackEntry("/H.pak", 1);
                closeStream();
                queueChunk(41, null);
                System.gc();

                pakBytes[98] = loadPackEntry("/H.pak", 0);
                loadImageFrame(98, 0, 1);
                pakBytes[98] = null;

                // Slots 87..96 are C0.pak..C9.pak. Whichever car slots were queued are read now
                // and kept raw for stages 15 and 16. Their queue flags are cleared so stage 13
                // doesn't decode them.
                for (int i = 87; i <= 96; i++) {
                    if (assetQueued[i]) {
                        assetQueued[i] = false;
                        pakBytes[i] = loadPackEntry("/C" + (i - 87) + ".pak", 0);
                    }
                }
                if (assetQueued[97]) {
                    assetQueued[97] = false;
                    pakBytes[97] = loadPackEntry("/COP.pak", 0);
                    loadImageFrame(97, 0, 1);
                    pakBytes[97] = null;
                }
                loadCursor = 100;
            }
            // Reads one queued Q.pak entry per call (slot s is entry s - 100) while loadCursor
            // runs from 100 to 110. Once past 110, it decodes the background and the horizon.
            case 12 -> {
                int readSlot = loadCursor;
                if (assetQueued[readSlot]) {
                    pakBytes[readSlot] = loadPackEntry("/Q.pak", readSlot - 100);
                }
                loadCursor++;
                if (loadCursor >= 111) {
                    loadCursor = 100;
                    closeStream();
                    loadImageFrame(trackSlot, 0, 1);
                    pakBytes[trackSlot] = null;
                    loadImageFrame(trackSlot - 4 + 112, 0, 1);
                    pakBytes[trackSlot - 4 + 112] = null;
                } else {
                    // repeat this stage for the next id
                    step--;
                }
            }
            case 13 -> {
                int decodeSlot = loadCursor;
                byte paletteVariant;
                // Only slots queued with a palette variant are decoded here, using that variant;
                // whole-entry slots were handled earlier.
                if (assetQueued[decodeSlot] && !assetDirect[decodeSlot] && (paletteVariant = assetVariant[decodeSlot]) >= 0) {
                    frameImages[decodeSlot][paletteVariant] = null;
                    loadImageFrame(decodeSlot, paletteVariant, 1);
                    pakBytes[decodeSlot] = null;
                    System.gc();
                }
                loadCursor++;
                if (loadCursor >= 111) {
                    // The queue arrays are dropped, so queueImage must not run again until stage 2
                    // recreates them.
                    loadCursor = 0;
                    assetQueued = null;
                    assetVariant = null;
                    assetDirect = null;
                } else {
                    step--;
                }
            }
            case 14 -> {
                for (int slot = 0; slot < 42; slot++) {
                    // Each queued chunk is built once, and every animator registered for it is
                    // bound to it with variant 0.
                    if (chunkQueued[slot]) {
                        pakChunks[slot] = new PakChunk(slot);
                        for (int refIndex = 0; refIndex < 4; refIndex++) {
                            if (chunkAnimators[slot][refIndex] != null) {
                                chunkAnimators[slot][refIndex].chunk = pakChunks[slot];
                                chunkAnimators[slot][refIndex].variant = 0;
                            }
                        }
                    }
                }
                closeStream();
                System.gc();
            }
            case 15 -> {
                // Rivals use a paint different from the player's
                int rivalPaint;
                // Draws from 0..auxByte - 1 until the value differs from the player's. With
                // fewer than two paints no other value exists and the loop does not end.
                for (rivalPaint = settings[4]; rivalPaint == settings[4]; rivalPaint = randomRange(0, playerRacer.auxByte)) {
                }
                // Frames 7, 6 and 30 of the car's animation chunk are rendered into sprite slot 1,
                // which both rivals share through bindFrames.
                int[] frameIds = new int[3];
                frameIds[0] = 7;
                frameIds[1] = 6;
                frameIds[2] = 30;
                if (settings[2] != 1 && settings[2] != 3) {
                    // Outside modes 1 and 3, the rivals use the player's car image decoded with
                    // rivalPaint.
                    loadImageFrame(playerCarSlot, rivalPaint, 1);
                    renderSpriteFrames(1, playerAnimSlot, playerCarSlot, frameIds);
                    for (int i = 0; i < 2; i++) {
                        rivals[i].bindFrames(1);
                    }
                    // Only the pixel copies in sprite slot 1 are kept, so the decoded image is
                    // released.
                    releaseImage(playerCarSlot);
                } else {
                    loadImageFrame(rivalCarSlot, 0, 1);
                    renderSpriteFrames(1, rivalAnimSlot, rivalCarSlot, frameIds);
                    for (int i = 0; i < 2; i++) {
                        rivals[i].bindFrames(1);
                    }
                    releaseImage(rivalCarSlot);
                }
                System.gc();
            }
            case 16 -> {
                if (settings[2] != 3) {
                    // Compose the player's car from the chosen paint and parts
                    loadImageFrame(playerCarSlot, settings[4], 1);

                    int width;
                    int height;
                    width = frameImages[playerCarSlot][0].getWidth();
                    height = frameImages[playerCarSlot][0].getHeight();
                    Image carImage = Image.createImage(width, height);
                    Graphics savedGraphics = graphics;
                    graphics = carImage.getGraphics();
                    graphics.setColor(0xFF00FF);
                    fillRectClipped(0, 0, width, height);
                    drawImage(frameImages[playerCarSlot][0], 0, 0, Graphics.LEFT | Graphics.TOP);
                    releaseImage(playerCarSlot);
                    System.gc();

                    // Each car owns image slots 12 + car * 4 to 12 + car * 4 + 3, so car 3 uses
                    // 24..27. +2 and +3 hold entries 2 and 3, and + settings[5] - 1 holds entry 0.
                    int loadSlot = 12 + settings[0] * 4;
                    int rimsLevel;
                    if ((rimsLevel = settings[7]) > 0) {
                        int fileId = loadSlot + 2;
                        pakBytes[fileId] = loadPackEntry("/T" + settings[0] + ".pak", 2);
                        loadImageFrame(fileId, rimsLevel - 1, 1);
                        pakBytes[fileId] = null;
                        drawImage(frameImages[fileId][0], 0, 0, Graphics.LEFT | Graphics.TOP);
                        releaseImage(fileId);
                        System.gc();
                    }

                    int decalsLevel;
                    if ((decalsLevel = settings[6]) > 0) {
                        int fileId = loadSlot + 3;
                        pakBytes[fileId] = loadPackEntry("/T" + settings[0] + ".pak", 3);
                        loadImageFrame(fileId, decalsLevel - 1, 1);
                        pakBytes[fileId] = null;
                        drawImage(frameImages[fileId][0], 0, 0, Graphics.LEFT | Graphics.TOP);
                        releaseImage(fileId);
                        System.gc();
                    }

                    int bodyIdx;
                    if ((bodyIdx = settings[5]) > 0) {
                        int fileId = loadSlot + bodyIdx - 1;
                        pakBytes[fileId] = loadPackEntry("/T" + settings[0] + ".pak", 0);
                        // Takes palette slot settings[4] from the player car's record, which is
                        // why pakBytes[playerCarSlot] is only dropped at the end of this stage.
                        composeImage(fileId, playerCarSlot, settings[4], 1);
                        pakBytes[fileId] = null;
                        drawImage(frameImages[fileId][0], 0, 0, Graphics.LEFT | Graphics.TOP);
                        releaseImage(fileId);
                        System.gc();
                    }

                    // Turn the chroma background transparent
                    closeStream();
                    int[] paintPixels = new int[width * height];
                    carImage.getRGB(paintPixels, 0, width, 0, 0, width, height);
                    System.gc();
                    // Pixels are compared with magenta: the host's mutable images hold full colour,
                    // and its image graphics don't implement getDisplayColor.
                    int transRGB = 0xFF00FF;
                    for (int i = 0; i < width * height; i++) {
                        if ((paintPixels[i] & 16777215) == transRGB) {
                            // 0x00FFFFFF has alpha 0, so createRGBImage with alpha processing
                            // shows these pixels as transparent.
                            paintPixels[i] = 16777215;
                        }
                    }
                    frameImages[playerCarSlot][0] = Image.createRGBImage(paintPixels, width, height, true);
                    graphics = savedGraphics;
                    System.gc();
                } else {
                    loadImageFrame(playerCarSlot, 0, 1);
                }
                pakBytes[playerCarSlot] = null;
            }
            case 17 -> loadPropSprites(true);
            case 18 -> {
                loadImageFrame(111, 0, 1);
                int[] frameIds = new int[1];
                frameIds[0] = 0;
                // Frame 0 of chunk 41, drawn with the H.pak entry 1 image, becomes sprite slot 4
                // for specialRacer.
                renderSpriteFrames(4, 41, 111, frameIds);
                specialRacer.bindFrames(4);
                releaseImage(111);
                pakBytes[111] = null;
                System.gc();
            }
            case 19 -> {
                loadImageFrame(99, 0, 1);
                int[] frameIds = new int[2];
                frameIds[0] = 0;
                // frameIds has two entries, both 0, so slot 2 gets frame 0 twice.
                renderSpriteFrames(2, 29, 99, frameIds);
                bonusRacer.bindFrames(2);
                pakBytes[99] = null;
                releaseImage(99);
                System.gc();
                System.gc();
            }
            case 20 -> {
                // pixelBuf must fit the largest rendered frame: frames of 40 x 30 and 64 x 20 give
                // 1280. With no frames at all, the old pixelBuf is kept.
                int maxAreaBitmap = 0;
                for (int i = 0; i < spritePixels.length; i++) {
                    if (spritePixels[i] != null) {
                        for (int q = 0; q < spritePixels[i].length; q++) {
                            int w = spriteW[i][q];
                            int h = spriteH[i][q];
                            if (w * h > maxAreaBitmap) {
                                maxAreaBitmap = w * h;
                            }
                        }
                    }
                }
                if (maxAreaBitmap != 0) {
                    pixelBuf = new int[maxAreaBitmap];
                }
            }
            case 21 -> {
                backgroundImage = frameImages[trackSlot][0];
                horizonImage = frameImages[trackSlot - 4 + 112][0];
                backgroundHeight = backgroundImage.getHeight();
                viewHeading = 0;
                viewPitchAngle = 0;
                viewSegment = 0;
                viewProgress = 360;
                viewLateral = 0;
                prevViewSegment = viewSegment;
                prevViewProgress = viewProgress;
                horizonX = 0;
                horizonY = 58;
                nearClipDepth = 500;
                viewHeight = 116;
                placeIndex = -1;
                heatMeter = 0;
                penaltyTimer = 0;
                minorPenaltyTimer = 0;
                nitroProgress = 0;
                nitroCount = 2;
                boostTimer = 0;
                raceScore = 0;
                lapCount = 0;
                spawnCursor = 0;
                introTimer = 0;
                // The tutorial flag is set only in mode 0, and only when introSeen is already
                // true.
                if (settings[2] == 0 && introSeen) {
                    showTutorial = true;
                } else {
                    showTutorial = false;
                }
                transitionPending = false;
                viewLateral = playerRacer.lateral;
                pointsGained = 0;
                lastPoints = 0;
                labelId = 18;
                labelTimer = 0;
                nitroBarWidth = 0;
                nitroBarDrawnWidth = 0;
                nitroBarStartWidth = 0;
                animHud.chunk = pakChunks[31];
                animHud.finished = true;
                finishReady = true;
                rankIndex = 0;
                MenuScreens.configureRivals();
                initRandomTable();
                raceTime = 0L;
                resultsTimer = 0L;
                // The default is three laps. Mode 1 cuts this to two, with the rival 20 segments
                // ahead. Mode 3 starts with 10000 points and all 8 nitro charges.
                lapTotal = 3;
                if (settings[2] == 1) {
                    rivalLead = 20;
                    lapTotal = 2;
                } else if (settings[2] == 3) {
                    raceScore = 10000;
                    nitroCount = 8;
                }
                // The timers start at 1000, so the first frame with a positive frameStep pushes
                // them past 1000 and the event scores at once.
                minorAwardTimer = 1000;
                majorAwardTimer = 1000;
                minorPenaltyTimer = 1000;
                penaltyTimer = 1000;
                photoPending = false;
                speedTrapTimer = 0;
            }
            case 22 -> {
                // Any playing sound is stopped first. Sounds 4..15 load here, while 0..2 come from
                // the menu loader.
                stopMusic();
                loadSound(6);
                loadSound(4);
                loadSound(5);
                loadSound(7);
                loadSound(8);
                loadSound(9);
                loadSound(10);
                loadSound(11);
                loadSound(12);
                loadSound(13);
                loadSound(14);
                loadSound(15);
            }
            case 23 -> {
                // Frees the remaining records and ends the sequence, setting fullRedraw for the
                // caller.
                if (pakBytes != null) {
                    for (int i = 0; i < pakBytes.length; i++) {
                        pakBytes[i] = null;
                    }
                }
                fullRedraw = true;
                return false;
            }
            default -> {
            }
        }
        return true;
    }

    public static final void releaseAll() {
        // Frees everything runRaceLoadStep built, and the sound buffers.
        trackHeader = null;
        menuLoaded = false;
        assetsLoaded = false;
        // releaseAllSounds also nulls soundData, so the race sounds are reloaded by stage 22 of
        // the next race.
        releaseAllSounds();

        speedTrapPhoto = null;
        assetQueued = null;
        assetVariant = null;
        assetDirect = null;
        chunkQueued = null;
        if (chunkAnimators != null) {
            for (int i = 0; i < chunkAnimators.length; i++) {
                chunkAnimators[i] = null;
            }
            chunkAnimators = null;
        }

        drawQueue = null;
        if (queueItems != null) {
            for (int i = 0; i < queueItems.length; i++) {
                queueItems[i] = null;
            }
            queueItems = null;
        }

        if (queueDepths != null) {
            for (int i = 0; i < queueDepths.length; i++) {
                queueDepths[i] = null;
            }
            queueDepths = null;
        }
        visibleList = null;
        trackSides = null;

        backgroundImage = null;
        horizonImage = null;
        segmentDx = null;
        segmentDy = null;
        segmentType = null;
        laneCooldowns = null;
        blockColors = null;
        blockWidths = null;
        blockHeights = null;
        propWidths = null;
        propScales = null;
        propElevations = null;

        propFlags = null;
        propTypes = null;
        if (propSprites != null) {
            for (int i = 0; i < propSprites.length; i++) {
                propSprites[i] = null;
            }
            propSprites = null;
        }
        if (propExtras != null) {
            for (int i = 0; i < propExtras.length; i++) {
                propExtras[i] = null;
            }
            propExtras = null;
        }
        spawnProps = null;
        spawnLaterals = null;
        segmentObjects = null;
        if (roadImages != null) {
            for (int i = 0; i < roadImages.length; i++) {
                if (roadImages[i] != null) {
                    for (int q = 0; q < roadImages[i].length; q++) {
                        roadImages[i][q] = null;
                    }
                }
                roadImages[i] = null;
            }
            roadImages = null;
        }
        objectGroupParams = null;
        objectGroupSizes = null;
        if (objectGroups != null) {
            for (int i = 0; i < objectGroups.length; i++) {
                if (objectGroups[i] != null) {
                    for (int q = 0; q < objectGroups[i].length; q++) {
                        objectGroups[i][q] = null;
                    }
                    objectGroups[i] = null;
                }
            }
            objectGroups = null;
        }
        cameraPresets = null;
        if (animMain != null) {
            animMain.currentImage = null;
            animMain.chunk = null;
        }
        if (spriteAnim != null) {
            spriteAnim.currentImage = null;
            spriteAnim.chunk = null;
        }
        if (roadSignAnim != null) {
            roadSignAnim.currentImage = null;
            roadSignAnim.chunk = null;
        }
        if (animF != null) {
            animF.currentImage = null;
            animF.chunk = null;
        }
        if (racerHudAnim != null) {
            racerHudAnim.currentImage = null;
            racerHudAnim.chunk = null;
        }
        if (animHud != null) {
            animHud.currentImage = null;
            animHud.chunk = null;
        }
        if (aimMarkerAnim != null) {
            aimMarkerAnim.currentImage = null;
            aimMarkerAnim.chunk = null;
        }
        pixelBuf = null;
        if (playerRacer != null) {
            playerRacer.release();
            playerRacer = null;
        }
        if (specialRacer != null) {
            specialRacer.release();
            specialRacer = null;
        }
        if (patrolRacer != null) {
            patrolRacer.release();
            patrolRacer = null;
        }
        if (copRacer != null) {
            copRacer.release();
            copRacer = null;
        }
        if (bonusRacer != null) {
            bonusRacer.release();
        }
        bonusRacer = null;
        if (rivals != null) {
            for (int i = 0; i < rivals.length; i++) {
                if (rivals[i] != null) {
                    rivals[i].release();
                    rivals[i] = null;
                }
            }
            rivals = null;
        }
        if (trafficRacers != null) {
            for (int i = 0; i < trafficRacers.length; i++) {
                if (trafficRacers[i] != null) {
                    trafficRacers[i].release();
                    trafficRacers[i] = null;
                }
            }
            trafficRacers = null;
        }
        // Racer.stats is rebuilt by loadTrackData for each race.
        if (Racer.stats != null) {
            for (int i = 0; i < Racer.stats.length; i++) {
                Racer.stats[i] = null;
            }
            Racer.stats = null;
        }
        if (spritePixels != null) {
            for (int i = 0; i < spritePixels.length; i++) {
                if (spritePixels[i] != null) {
                    for (int q = 0; q < spritePixels[i].length; q++) {
                        spritePixels[i][q] = null;
                    }
                    spritePixels[i] = null;
                }
            }
            spritePixels = null;
        }
        if (spriteW != null) {
            for (int i = 0; i < spriteW.length; i++) {
                spriteW[i] = null;
            }
            spriteW = null;
        }
        if (spriteH != null) {
            for (int i = 0; i < spriteH.length; i++) {
                spriteH[i] = null;
            }
            spriteH = null;
        }
        if (spriteOffX != null) {
            for (int i = 0; i < spriteOffX.length; i++) {
                spriteOffX[i] = null;
            }
            spriteOffX = null;
        }
        if (spriteOffY != null) {
            for (int i = 0; i < spriteOffY.length; i++) {
                spriteOffY[i] = null;
            }
            spriteOffY = null;
        }
        if (spriteFrames != null) {
            for (int i = 0; i < spriteFrames.length; i++) {
                spriteFrames[i] = null;
            }
            spriteFrames = null;
        }
        if (pakChunks != null) {
            for (int i = 0; i < pakChunks.length; i++) {
                // Chunk 0 stays loaded; pushScreen and drawSoftKeys rebind animMain to it.
                if (pakChunks[i] != null && i != 0) {
                    pakChunks[i].clear();
                    pakChunks[i] = null;
                }
            }
        }
        if (frameImages != null) {
            for (int i = 0; i < frameImages.length; i++) {
                // Slot 40 keeps its images; unloadMenuAssets may have cached variant 3 there.
                if (frameImages[i] != null && i != 40) {
                    releaseImage(i);
                }
            }
        }
        releaseTextTable();
        if (pakBytes != null) {
            for (int i = 0; i < pakBytes.length; i++) {
                pakBytes[i] = null;
            }
        }
        System.gc();
    }

    private static void loadMenuImages() {
        // Entry q of M<car>.pak goes to slot menuSpriteIds[car][q]. The records stay raw for
        // updateCarImages, and chunks 5..14, one per car, serve drawCarIcons.
        for (int i = 0; i < 10; i++) {
            for (int q = 0; q < menuSpriteIds[i].length; q++) {
                pakBytes[menuSpriteIds[i][q]] = loadPackEntry("/M" + i + ".pak", q);
            }
        }
        closeStream();
        for (int i = 0; i < 10; i++) {
            pakChunks[5 + i] = new PakChunk(5 + i);
        }
        closeStream();
        menuLoaded = true;
    }

    /**
     * Menu loading, one stage per call. With fullLoad, it also loads chunks 0..3, the text table and
     * sound ids 0..2.
     */
    public static final void loadStageAssets(int stage, boolean fullLoad) {
        switch (stage) {
            case 0 -> {
                // Stages 0 and 1 run only on screen 2 with rewardEarned set.
                if (screen == 2 && rewardEarned) {
                    loadMenuImages();
                }
            }
            case 1 -> {
                if (screen == 2 && rewardEarned) {
                    // randomRange(0, 2) gives 0 or 1, so either N0.pak goes to slot 52 or N1.pak
                    // goes to slot 53.
                    bonusIndex = randomRange(0, 2);
                    pakBytes[52 + bonusIndex] = loadPackEntry("/N" + bonusIndex + ".pak", 0);
                    pakChunks[4] = new PakChunk(4);
                    loadImageFrame(52 + bonusIndex, 0, 1);
                    pakBytes[52 + bonusIndex] = null;
                }
                System.gc();
            }
            case 2 -> {
            }
            case 3 -> MenuScreens.loadSpritePacks();
            case 4 -> {
                pakBytes[2] = loadPackEntry("/V.pak", 1);
                pakBytes[3] = loadPackEntry("/V.pak", 2);
            }
            case 5 -> pakBytes[40] = loadPackEntry("/V.pak", 3);
            case 6 -> pakBytes[41] = loadPackEntry("/V.pak", 4);
            case 7 -> pakBytes[42] = loadPackEntry("/V.pak", 5);
            case 8 -> pakBytes[43] = loadPackEntry("/V.pak", 6);
            case 9 -> {
            }
            case 10 -> {
                if (fullLoad) {
                    pakChunks[0] = new PakChunk(0);
                    pakChunks[1] = new PakChunk(1);
                    pakChunks[2] = new PakChunk(2);
                    pakChunks[3] = new PakChunk(3);
                }
                // These chunks must already be loaded. With fullLoad they were just built;
                // otherwise they survive from before, because releaseAll keeps chunk 0 and
                // unloadMenuAssets without fullPause keeps 1..3.
                animMain.chunk = pakChunks[0];
                spriteAnim.chunk = pakChunks[3];
            }
            case 11 -> {
            }
            case 12 -> {
                if (fullLoad) {
                    textLines = loadStringTable(0);
                }
            }
            case 13 -> {
                if (fullLoad) {
                    // Sound 0 joins F0..F9.pak; sounds 1 and 2 come from G1.pak and G2.pak.
                    loadJoinedSound(0, 10);
                    loadSound(1);
                    loadSound(2);
                    closeStream();
                }
            }
            case 14 -> {
                loadCarStats();
                closeStream();
                if (rewardEarned) {
                    // Unlocks are checked and saved after loadCarStats, since updateUnlocks reads
                    // the part rows in carData.
                    updateUnlocks();
                    persistProgress(true);
                }
            }
            case 15 -> {
                closeStream();
                System.gc();
            }
            case 16 -> {
                // Flag 3 caches variants 0..2 each in its own cell. pakBytes[40] is kept so
                // unloadMenuAssets can still decode variant 3.
                loadImageFrame(40, 0, 3);
                loadImageFrame(40, 1, 3);
                loadImageFrame(40, 2, 3);
            }
            case 17 -> {
            }
            case 18 -> {
                loadImageFrame(2, 0, 1);
                loadImageFrame(3, 0, 1);
                loadImageFrame(42, 0, 1);
                // Flag 3 stores palette variants 0..2 of slots 43 and 41 in cells 0..2. Their raw
                // records are then dropped, unlike slot 40's.
                loadImageFrame(43, 0, 3);
                loadImageFrame(43, 1, 3);
                loadImageFrame(43, 2, 3);
                loadImageFrame(41, 0, 3);
                loadImageFrame(41, 1, 3);
                loadImageFrame(41, 2, 3);
                pakBytes[41] = null;
                pakBytes[43] = null;
            }
            default -> {
            }
        }
    }

    public static final void unloadMenuAssets(boolean fullPause) {
        // fullPause also drops the sounds, chunks 1..3 and the text table. Either way, chunk 4,
        // the car chunks 5..14, chunk 41, the menu images and carData are freed.
        if (fullPause) {
            releaseAllSounds();
        }
        animMain.currentImage = null;
        animMain.chunk = null;

        spriteAnim.currentImage = null;
        spriteAnim.chunk = null;

        if (fullPause) {
            if (pakChunks[1] != null) {
                pakChunks[1].clear();
                pakChunks[1] = null;
            }
            if (pakChunks[2] != null) {
                pakChunks[2].clear();
                pakChunks[2] = null;
            }
            if (pakChunks[3] != null) {
                pakChunks[3].clear();
                pakChunks[3] = null;
            }
        }
        if (pakChunks[4] != null) {
            pakChunks[4].clear();
            pakChunks[4] = null;
        }
        for (int idx = 0; idx < 10; idx++) {
            if (pakChunks[5 + idx] != null) {
                pakChunks[5 + idx].clear();
                pakChunks[5 + idx] = null;
            }
        }
        if (pakChunks[41] != null) {
            pakChunks[41].clear();
            pakChunks[41] = null;
        }
        for (int idx = 120; idx < 127; idx++) {
            releaseImage(idx);
        }

        releaseImage(2);
        releaseImage(3);
        releaseImage(43);
        releaseImage(42);
        releaseImage(40);
        releaseImage(41);
        for (int idx = 0; idx < 8; idx++) {
            releaseImage(44 + idx);
        }
        for (int idx = 0; idx < 2; idx++) {
            releaseImage(52 + idx);
        }
        for (int idx = 0; idx < 8; idx++) {
            releaseImage(4 + idx);
            releaseImage(112);
        }

        for (int idx = 0; idx < 10; idx++) {
            for (int i2 = 0; i2 < menuSpriteIds[idx].length; i2++) {
                releaseImage(menuSpriteIds[idx][i2]);
            }
        }

        if (carData != null) {
            for (int idx = 0; idx < 10; idx++) {
                if (carData[idx] != null) {
                    for (int i2 = 0; i2 < carData[idx].length; i2++) {
                        carData[idx][i2] = null;
                    }
                    carData[idx] = null;
                }
            }
            carData = null;
        }
        if (fullPause) {
            if (pakBytes[40] != null) {
                // Variant 3 of slot 40 is decoded into all four cells before the raw records are
                // cleared below; releaseAll keeps slot 40's images.
                loadImageFrame(40, 3, 1);
            }
            releaseTextTable();
            // The glyph animator is left on chunk 0, the one chunk releaseAll keeps.
            animMain.chunk = pakChunks[0];
            animMain.variant = 0;
        }
        for (int i = 0; i < pakBytes.length; i++) {
            pakBytes[i] = null;
        }

        System.gc();
    }

    /**
     * Reads the menu stats, part tables and paint colours of the ten cars from X.pak.
     */
    private static void loadCarStats() {
        carData = new int[10][][];
        openResource("/X.pak");
        for (int car = 0; car < 10; car++) {
            carData[car] = new int[34][];
            seekResource(car);
            try {
                // Skips the 23 race bytes loadCarAssets reads: 2 slot bytes, 5 acceleration rates, 5
                // target speeds (one 16-bit) and 10 sizes.
                skipBytes(23);
                carData[car][0] = new int[7];
                // [0] is speed; [1] is the top 4 bits of the next word, [2] its next 2 bits (an
                // index into engineLayouts) and [3] its low 10 bits (power); [4] is acceleration in
                // tenths of a second and [5] weight. For example, 0x34B0 gives 3, 1 and 176.
                carData[car][0][0] = readU16();
                int engine = readU16();
                carData[car][0][1] = (engine & 0xf000) >> 12;
                carData[car][0][2] = (engine & 0xc00) >> 10;
                carData[car][0][3] = engine & 0x3ff;
                // readS8 returns the raw byte 0..255, so this is an unsigned value in tenths: 65
                // shows as 6,5 S in updateCarStats.
                carData[car][0][4] = readS8();
                carData[car][0][5] = readU16();
                // Part rows 1..32, three 16-bit values each. updateUnlocks reads [1] as the unlock
                // score in thousands (0xFFFF for none), and updateCarStats reads [2] as the packed
                // upgrade.
                for (int part = 1; part < 33; part++) {
                    carData[car][part] = new int[3];
                    for (int k = 0; k < 3; k++) {
                        carData[car][part][k] = readU16();
                    }
                }
                int colorCount = readU8();
                // The paint count is also the palette slot that updateCarImages uses for locked
                // cars.
                carData[car][0][6] = colorCount;
                carData[car][33] = new int[colorCount];
                for (int k = 0; k < colorCount; k++) {
                    carData[car][33][k] = readArgb();
                }
            } catch (Exception ex) {
            }
        }
        closeStream();
    }

    public static final byte[][] loadStringTable(int id) {
        byte[][] table = null;
        openResource("/P" + id + ".pak");
        seekResource(0);
        try {
            // The table is a 16-bit line count, then each line as a 16-bit length and that many
            // bytes. On a read error, the lines read so far are returned with nulls after them.
            short count = (short) readU16();
            table = new byte[count][];
            int i = 0;
            byte[] line;
            short length;
            while (i < count) {
                length = (short) (readU16());
                line = new byte[length];
                readBytes(line, line.length, 0);
                table[i] = line;
                i++;
            }
        } catch (Exception exception) {
        }
        closeStream();
        return table;
    }

    public static final void releaseTextTable() {
        if (textLines != null) {
            for (int i = 0; i < textLines.length; i++) {
                textLines[i] = null;
            }

            textLines = null;
            return;
        }
    }

    private static void loadTrackData(int trackId) {
        openResource("/E" + trackId + ".pak");
        seekResource(0);
        trackHeader = new int[6];
        try {
            // Read in file order: the background slot, four colours, the fog start, two bytes and
            // three 16-bit road values (trackHeader[1..5]), three colours that are dropped, the
            // road and roadside widths, an unused 16-bit value, two burst colours, the lane count
            // and the lane masks.
            trackHeader[0] = readU8();
            hudColor = readArgb();
            nearTint = readArgb();
            farTint = readArgb();
            skyColor = readArgb();
            fogStart = readU16();
            trackHeader[1] = readU8();
            trackHeader[2] = readU8();
            trackHeader[3] = readU16();
            trackHeader[4] = readU16();
            trackHeader[5] = readU16();
            readArgb();
            readArgb();
            readArgb();
            roadHalfWidth = readU16();
            roadsideWidth = readU16();
            readU16();
            burstOuterColor = readArgb();
            burstInnerColor = readArgb();
            // Only the low 7 bits count; laneCooldowns gets one cell per lane.
            laneCount = (byte) (readU8() & 127);
            laneCooldowns = new byte[laneCount];
            byte laneMasks = (byte) (readU8());

            // The lanes start at 16% of the half width, and the rest is split between lanes: half
            // width 200 and 4 lanes give margin 32, width (168 * 2) / 4 = 84 and origin -168 + 42 = -126.
            laneMargin = roadHalfWidth * 16 / 100;
            laneWidth = (roadHalfWidth - laneMargin) * 2 / laneCount;
            // laneCount must be 2, 3 or 4: only those counts reset laneOrigin, any other keeps the
            // previous track's value before the half step is added, and 0 throws on the division
            // and ends the load.
            if (laneCount == 2) {
                laneOrigin = -laneWidth;
            } else if (laneCount == 3) {
                laneOrigin = -laneWidth - laneWidth / 2;
            } else if (laneCount == 4) {
                laneOrigin = -2 * laneWidth;
            }
            laneOrigin += laneWidth / 2;
            // The high and low nibbles each mark lanes by bit; rightWayLaneCount counts lanes in
            // the low mask but not in the high one.
            wrongWayLaneMask = ((laneMasks & 0xF0) >>> 4) & 0xF;
            roadLaneMask = laneMasks & 15;
            roadLaneCount = 0;
            rightWayLaneCount = 0;
            for (int g = 0; g < laneCount; g++) {
                if (((roadLaneMask >> g) & 1) == 1) {
                    roadLaneCount++;
                }
            }
            for (int g = 0; g < laneCount; g++) {
                // A 0x2F mask with 4 lanes gives roadLaneMask 15 and wrongWayLaneMask 2, so
                // roadLaneCount is 4 and rightWayLaneCount is 3.
                if (((roadLaneMask & ~wrongWayLaneMask) >> g & 1) == 1) {
                    rightWayLaneCount++;
                }
            }
            nitroBoxColor = readArgb();
            trackLength = readU16();
            segmentDx = new byte[trackLength];
            segmentDy = new byte[trackLength];
            segmentType = new byte[trackLength];
            for (int seg = 0; seg < trackLength; seg++) {
                // The cast keeps the low 8 bits of raw * 4, so raw 255 becomes -4 and raw 16
                // becomes 64. Only raw bytes that read as -32..31 keep their sign and size.
                segmentDx[seg] = (byte) (readS8() << 2);
                segmentDy[seg] = (byte) (readS8() << 2);
                segmentType[seg] = (byte) (readS8());
            }
            wallColor = readArgb();
            roofColor = readArgb();
            wallAltColor = readArgb();
            roofAltColor = readArgb();
            grassShade = readArgb();
            bankWidth = readU16();
            bankHeight = readU16();
            bankHeightScale = readU16();
            wallHeight = readU16();
            blockLitShade = readU16();
            blockFrontShade = readU16();
            blockDarkShade = readU16();
            blockTypeCount = readU16();
            // A count of 0 leaves the block arrays null.
            if (blockTypeCount != 0) {
                blockColors = new int[blockTypeCount];
                blockWidths = new short[blockTypeCount];
                blockHeights = new short[blockTypeCount];
                for (int t = 0; t < blockTypeCount; t++) {
                    blockColors[t] = readArgb();
                    blockWidths[t] = readShort();
                    blockHeights[t] = readShort();
                }
            } else {
                blockColors = null;
                blockWidths = null;
                blockHeights = null;
            }

            int propCount;
            propWidths = new int[propCount = readU16()];
            propScales = new int[propCount];
            propElevations = new int[propCount];
            propFlags = new byte[propCount];
            propTypes = new byte[propCount];
            propSprites = new byte[propCount][];
            propExtras = new byte[propCount][];
            for (int p = 0; p < propCount; p++) {
                // Each prop has three sprite bytes (chunk, image slot, frame) used by
                // loadPropSprites and three extra bytes (chunk, image slot, kind). Width, scale,
                // elevation, flags and type follow. A first sprite byte of 0xFF means no sprite,
                // and all three extras at 0xFF mean no extras.
                byte sprite0 = (byte) (readU8());
                byte sprite1 = (byte) (readU8());
                byte sprite2 = (byte) (readU8());
                byte extra0 = (byte) (readU8());
                byte extra1 = (byte) (readU8());
                byte extra2 = (byte) (readU8());
                if (sprite0 != -1) {
                    propSprites[p] = new byte[3];
                    propSprites[p][0] = sprite0;
                    propSprites[p][1] = sprite1;
                    propSprites[p][2] = sprite2;
                }
                if (extra0 != -1 || extra1 != -1 || extra2 != -1) {
                    propExtras[p] = new byte[3];
                    propExtras[p][0] = extra0;
                    propExtras[p][1] = extra1;
                    propExtras[p][2] = extra2;
                }
                propWidths[p] = readU16();
                propScales[p] = readU16();
                propElevations[p] = readU16();
                propFlags[p] = (byte) (readS8());
                propTypes[p] = (byte) (readS8());
                // With projScale 128 this multiplies by 327680 / 12800 = 25.6, so a stored 100
                // becomes 2560. projScale must be set before this runs, and stored values above 6553
                // overflow the product.
                propScales[p] = propScales[p] * 640 * 512 / (projScale * 100);
            }
            // Each group has a signed count, a 16-bit parameter, then objects whose first byte is
            // the kind. Kind 0 has three bytes, kinds 1 and 3 four 16-bit values, kind 2 six and
            // kind 4 two. Any other kind leaves a null entry and reads no payload.
            objectGroupCount = readShort();
            objectGroupSizes = new byte[objectGroupCount];
            objectGroups = new short[objectGroupCount][][];
            objectGroupParams = new int[objectGroupCount];
            for (int g = 0; g < objectGroupCount; g++) {
                objectGroupSizes[g] = (byte) (readS8());
                objectGroups[g] = new short[objectGroupSizes[g]][];
                objectGroupParams[g] = readU16();
                for (int o = 0; o < objectGroupSizes[g]; o++) {
                    byte kind = (byte) (readS8());
                    if (kind == 0) {
                        objectGroups[g][o] = new short[4];
                        objectGroups[g][o][0] = kind;
                        objectGroups[g][o][1] = (short) (readU8());
                        objectGroups[g][o][2] = (short) (readU8());
                        objectGroups[g][o][3] = (short) (readU8());
                    } else if (kind == 1) {
                        objectGroups[g][o] = new short[5];
                        objectGroups[g][o][0] = kind;
                        objectGroups[g][o][1] = (short) (readU16());
                        objectGroups[g][o][2] = (short) (readU16());
                        objectGroups[g][o][3] = (short) (readU16());
                        objectGroups[g][o][4] = (short) (readU16());
                    } else if (kind == 2) {
                        objectGroups[g][o] = new short[7];
                        objectGroups[g][o][0] = kind;
                        objectGroups[g][o][1] = (short) (readU16());
                        objectGroups[g][o][2] = (short) (readU16());
                        objectGroups[g][o][3] = (short) (readU16());
                        objectGroups[g][o][4] = (short) (readU16());
                        objectGroups[g][o][5] = (short) (readU16());
                        objectGroups[g][o][6] = (short) (readU16());
                    } else if (kind == 3) {
                        objectGroups[g][o] = new short[5];
                        objectGroups[g][o][0] = kind;
                        objectGroups[g][o][1] = (short) (readU16());
                        objectGroups[g][o][2] = (short) (readU16());
                        objectGroups[g][o][3] = (short) (readU16());
                        objectGroups[g][o][4] = (short) (readU16());
                    } else if (kind == 4) {
                        objectGroups[g][o] = new short[3];
                        objectGroups[g][o][0] = kind;
                        objectGroups[g][o][1] = (short) (readU16());
                        objectGroups[g][o][2] = (short) (readU16());
                    }
                }
            }

            spawnCount = (short) (readU16());
            spawnProps = new byte[spawnCount];
            spawnLaterals = new short[spawnCount];
            for (int s = 0; s < spawnCount; s++) {
                spawnProps[s] = (byte) (readU8());
                spawnLaterals[s] = (short) (readU16());
            }

            segmentObjects = new short[trackLength];
            for (int seg = 0; seg < trackLength; seg++) {
                short value = (short) (readU16());
                // A value whose top nibble is 6 refers to spawn entry value & 2047, and that
                // prop's extra kind decides what happens. In modes 1 and 3 the value is kept only
                // for kinds 0 and 1 and is zeroed otherwise. For example, 0x6005 looks up
                // spawnProps[5], and that prop must have extras or propExtras[prop][2] throws.
                if ((value & 0xF000) == 24576) {
                    int prop = spawnProps[value & 2047] & 255;
                    byte kind = propExtras[prop][2];
                    if (settings[2] != 1 && settings[2] != 3 || kind == 0 || kind == 1) {
                        segmentObjects[seg] = value;
                    } else {
                        segmentObjects[seg] = 0;
                    }
                } else {
                    segmentObjects[seg] = value;
                }
            }
            // Props use sprite slots 5 onward (see loadPropSprites), hence 5 + propCount.
            spriteImages = new Image[5 + propCount][][];
            spritePixels = new int[5 + propCount][][];
            spriteW = new int[5 + propCount][];
            spriteH = new int[5 + propCount][];
            spriteOffX = new int[5 + propCount][];
            spriteOffY = new int[5 + propCount][];
            spriteFrames = new int[5 + propCount][];

            // Each traffic type is read as: a percent turned into 8.8 (95 becomes 243), a 16-bit
            // [1], a byte times 1000, a byte copied into both [5] and [4], and a 16-bit [3]. [6]
            // starts at -1. Two spare rows follow the ones read.
            trafficTypeCount = (byte) (readU8());
            Racer.stats = new int[trafficTypeCount + 2][];
            for (int t = 0; t < trafficTypeCount + 2; t++) {
                Racer.stats[t] = new int[7];
            }
            for (int t = 0; t < trafficTypeCount; t++) {
                Racer.stats[t][0] = readU8();
                Racer.stats[t][1] = readU16();
                Racer.stats[t][2] = readU8();
                Racer.stats[t][5] = readU8();
                Racer.stats[t][3] = readU16();
                Racer.stats[t][4] = Racer.stats[t][5];
                Racer.stats[t][6] = -1;
                Racer.stats[t][0] = (Racer.stats[t][0] << 8) / 100;
                Racer.stats[t][2] *= 1000;
            }

            cameraPresets = new int[9];
            cameraPresets[0] = 76800;
            cameraPresets[1] = 69120;
            cameraPresets[2] = 64000;
            cameraPresets[3] = 32768;
            cameraPresets[4] = 29184;
            cameraPresets[5] = 26880;
            cameraPresets[6] = 0;
            cameraPresets[7] = 2560;
            cameraPresets[8] = 5120;
            inTunnel = false;
            tunnelDrawn = false;
        } catch (Exception exception) {
        }

        closeStream();
    }

    /**
     * Queues (first pass) or renders (second pass) the sprites of the track props.
     */
    private static void loadPropSprites(boolean render) {
        // Called twice. With render false it registers chunks and queues extra images; with render true it
        // decodes each prop's Q.pak image, renders its one frame into sprite slot 5 + idx and
        // frees the sprite table.
        int[] frameIds = new int[1];
        if (render) {
            for (int idx = 0; idx < propSprites.length; idx++) {
                if (propSprites[idx] != null) {
                    byte imageId = propSprites[idx][1];
                    // Props that share an image decode it only once: a slot already cached is
                    // skipped.
                    if (frameImages[imageId][0] == null) {
                        pakBytes[imageId] = loadPackEntry("/Q.pak", imageId - 100);
                        loadImageFrame(imageId, 0, 1);
                        pakBytes[imageId] = null;
                    }
                }
            }
            System.gc();
        }
        for (int idx = 0; idx < propSprites.length; idx++) {
            if (propSprites[idx] != null) {
                byte chunkId = propSprites[idx][0];
                byte imageId = propSprites[idx][1];
                byte frameId = propSprites[idx][2];
                if (render) {
                    frameIds[0] = frameId;
                    renderSpriteFrames(5 + idx, chunkId, imageId, frameIds);
                } else {
                    queueChunk(chunkId, null);
                }
                // Extras count only when propFlags bit 2 is set. Their chunk and a variant-0 image
                // are queued in the first pass, so stage 13 decodes the image.
                if ((propFlags[idx] & 2) != 0 && propExtras[idx] != null) {
                    byte extraChunk = propExtras[idx][0];
                    byte extraImage = propExtras[idx][1];
                    if (extraChunk >= 0 && !render) {
                        queueImage(extraImage, false, 0);
                        queueChunk(extraChunk, null);
                    }
                }
            }
        }
        if (render) {
            for (int idx = 0; idx < propSprites.length; idx++) {
                if (propSprites[idx] != null) {
                    byte imageId = propSprites[idx][1];
                    if (frameImages[imageId][0] != null) {
                        releaseImage(imageId);
                    }
                    propSprites[idx] = null;
                }
            }
            // propSprites is null afterwards, so a second render pass would throw.
            propSprites = null;
        }
        System.gc();
    }

    private static void loadRaceImages() {
        // Widths from 22 to 718 in steps of 12 give (718 - 22) / 12 + 1 = 59 row images per
        // texture, each one pixel high.
        roadMinWidth = 22;
        roadMaxWidth = 718;
        roadImages = new Image[2][59];
        roadStep = 1;
        byte[][] expanded = new byte[2][];
        expandBitmaps(expanded, roadBitmaps);
        buildRoadImages(expanded, roadImages, roadMaxWidth, roadMinWidth, roadStep, nearTint, farTint, trackHeader[5], trackHeader[4], trackHeader[3]);
        roadBitmaps[1] = null;
        roadBitmaps[0] = null;
        roadBitmaps = null;
        expanded[1] = null;
        expanded[0] = null;
        // trackHeader is dropped here, so nothing after race stage 7 may read it.
        trackHeader = null;
        System.gc();
    }

    /**
     * Doubles each bitmap's width by appending the mirrored left half to every row.
     */
    private static void expandBitmaps(byte[][] texData, byte[][] bitmaps) {
        for (int texIdx = 0; texIdx < 2; texIdx++) {
            int posSrc;
            int posTex;
            // Width and height come from the first two bytes. The doubled width is stored back in
            // one byte, so w must be at most 127.
            int w = bitmaps[texIdx][0] & 0xFF;
            int h = bitmaps[texIdx][1] & 0xFF;
            int newWidth = w * 2;
            texData[texIdx] = new byte[770 + newWidth * h];
            texData[texIdx][0] = (byte) newWidth;
            texData[texIdx][1] = (byte) h;
            System.arraycopy(bitmaps[texIdx], 2, texData[texIdx], 2, 768);
            posSrc = 770;
            posTex = 770;
            for (int i = 0; i < h; i++) {
                System.arraycopy(bitmaps[texIdx], posSrc, texData[texIdx], posTex, w);
                posSrc += w;
                posTex += newWidth;
            }
            posSrc = 770;
            // The mirror pass reads each row's left half forwards and writes it from the row's
            // last byte backwards: with w 32, row 0's bytes 770..801 are copied to 833 down to
            // 802.
            posTex = 770 + newWidth - 1;
            for (int i = 0; i < h; i++) {
                int q = newWidth >> 1;
                while (q != 0) {
                    texData[texIdx][posTex--] = texData[texIdx][posSrc++];
                    q--;
                }
                // After the inner loop posTex sits at the row's start + w - 1, so adding newWidth
                // + w lands on the next row's last byte; posSrc moves from start + w to the next
                // row's start.
                posTex += newWidth + (newWidth >> 1);
                posSrc += newWidth >> 1;
            }
        }
    }

    /**
     * Pre-renders one row image per road width (stepping by 12 pixels), tinted towards the near or far colour.
     */
    private static void buildRoadImages(byte[][] texData, Image[][] roadImages,
                                        int maxWidth, int minWidth, int rowHeight, int nearColor,
                                        int farColor, int nearStart, int farEnd, int depth) {
        // One scanLine serves every width; its size leaves room for the pixels fillRow writes and
        // the copy made after them.
        int[] scanLine = new int[maxWidth * 2];
        int[] paletteOut = new int[256];

        for (int texIdx = 0; texIdx < 2; texIdx++) {
            int texH = texData[texIdx][1] & 0xFF;
            int imageIndex = 0;
            int width = minWidth;
            int tint = 0;

            while (width <= maxWidth) {
                int amount = 0;

                // Widths from nearStart up are blended towards nearColor by (width - nearStart) /
                // (maxWidth - nearStart) in 256ths. Widths up to farEnd are blended towards
                // farColor by (farEnd - width) / (farEnd - minWidth). Widths between the two use
                // the plain palette. When those branches are reached, nearStart must be below
                // maxWidth and farEnd above minWidth, or the division fails.
                if (width >= nearStart) {
                    amount = (width - nearStart << 8) / (maxWidth - nearStart);
                    tint = nearColor;
                } else if (width <= farEnd) {
                    amount = (farEnd - width << 8) / (farEnd - minWidth);
                    tint = farColor;
                }
                if (amount != 0) {
                    buildPalette(paletteOut, texData[texIdx], tint, amount, -1);
                } else {
                    buildPaletteSimple(paletteOut, texData[texIdx], -1);
                }

                // Picks the texture row for this width, wrapping by texH: width 22, texH 32 and
                // depth 1000 give 11636 * 31 / 1000 % 32 = 8.
                int texRow = 256000 / width * (texH - 1) / depth % texH;

                fillRow(scanLine, paletteOut, texData[texIdx], 0, width, texRow);

                System.arraycopy(scanLine, 0, scanLine, width, width);
                roadImages[texIdx][imageIndex] = Image.createRGBImage(scanLine, width, rowHeight, false);
                width += 12;
                imageIndex++;
            }
        }

        System.gc();
    }

    /**
     * Fills a symmetric scanline from one texture row, interpolating between neighbouring texels.
     */
    private static void fillRow(int[] dst, int[] palette, byte[] texture, int dstPos, int len, int texRow) {
        int full = len;
        int texW = texture[0] & 0xFF;
        // Sample positions are 8.8 texel offsets into the texture row that starts at 770 + texW *
        // texRow. delta is texels per destination pixel, and sampling starts half a step in.
        int srcPos = (texW * texRow + 768 + 2) << 8;
        int delta = (texW << 8) / len;
        int samplePos = srcPos + (delta >> 1);

        // Each step writes one colour at the left cursor dstPos and the same colour at index len,
        // which counts down from full. So walking half the row fills both ends as mirror images.
        for (; len >= full / 2; len--) {
            // Fractional positions blend the two neighbouring texels channel by channel, weighting
            // the right one by fx / 255. Whole positions, and the last texel, copy the palette
            // colour.
            if ((samplePos & 0xFF) > 0 && samplePos >> 8 < texture.length - 1) {
                int fx = samplePos & 0xFF;
                int a1 = palette[(texture[samplePos >> 8] & 0xFF)];
                int a2 = palette[(texture[(samplePos >> 8) + 1] & 0xFF)];
                int color = ((a1 & 0xFF) * (255 - fx) + (a2 & 0xFF) * fx) / 255 & 0xFF
                        | ((a1 & 0xFF00) * (255 - fx) + (a2 & 0xFF00) * fx) / 255 & 0xFF00
                        | ((a1 & 0xFF0000) * (255 - fx) + (a2 & 0xFF0000) * fx) / 255 & 0xFF0000
                        | ((a1 & ~0xFFFFFF) * (255 - fx) + (a2 & ~0xFFFFFF) * fx) / 255 & ~0xFFFFFF;
                dst[dstPos++] = color;
                dst[len] = color;
            } else {
                dst[dstPos++] = palette[(texture[samplePos >> 8] & 0xFF)];
                dst[len] = palette[(texture[samplePos >> 8] & 0xFF)];
            }
            samplePos += delta;
        }
    }

    /**
     * Builds an opaque ARGB palette blended towards {@code tint} by {@code amount}/256.
     */
    private static void buildPalette(int[] out, byte[] in, int tint, int amount, int transparentIndex) {
        int rm = (tint >> 16 & 0xFF) * amount;
        int gm = (tint >> 8 & 0xFF) * amount;
        int bm = (tint & 0xFF) * amount;
        int keep = 256 - amount;
        int ii = 2;

        for (int idx = 0; idx < 256; ) {
            int r = in[ii++] & 0xFF;
            int g = in[ii++] & 0xFF;
            int b = in[ii++] & 0xFF;
            // transparentIndex -1, which both callers pass, makes every entry opaque.
            if (idx == transparentIndex) {
                out[idx++] = 0;
                continue;
            }
            // Operator precedence makes each channel (tint part + source * keep) >> 8: tint
            // 0xFF0000 at amount 64 turns a black entry's red into 16320 >> 8 = 63.
            out[idx++] = 0xFF000000 | rm + r * keep >> 8 << 16 | gm + g * keep >> 8 << 8 | bm + b * keep >> 8;
        }
    }

    /**
     * Same layout as buildPalette but without blending: bytes 2 onward of in are RGB triples.
     */
    private static void buildPaletteSimple(int[] out, byte[] in, int transparentIndex) {
        int ii = 2;
        for (int idx = 0; idx < 256; ) {
            int r = in[ii++] & 0xFF;
            int g = in[ii++] & 0xFF;
            int b = in[ii++] & 0xFF;
            if (idx == transparentIndex) {
                out[idx++] = 0;
                continue;
            }
            out[idx++] = 0xFF000000 | r << 16 | g << 8 | b;
        }
    }


    /**
     * percent1 is out of 255 and is clamped only from above. Channels are mixed separately and
     * alpha is forced to 255, so white and black at 128 give 0xFF808080.
     */
    public static final int blendColor(int rgb1, int rgb2, int percent1) {
        if (percent1 > 255) {
            percent1 = 255;
        }
        int percent2 = 255 - percent1;


        return (255 << 24)
                | ((((rgb1 >> 16) & 0xFF) * percent1 / 255) + ((((rgb2 >> 16) & 0xFF) * percent2 / 255))) << 16
                | ((((rgb1 >> 8) & 0xFF) * percent1 / 255) + ((((rgb2 >> 8) & 0xFF) * percent2 / 255))) << 8
                | (((rgb1) & 0xFF) * percent1 / 255) + (((rgb2) & 0xFF) * percent2 / 255);
    }

    /**
     * 16.16 multiply done in long, so the product doesn't overflow before the shift: 0x8000 *
     * 0x8000 gives 0x4000 (0.5 * 0.5 = 0.25).
     */
    public static int fixedMul(int u, int u1) {
        return (int) ((long) u * u1 >> 16);
    }

    /**
     * Polynomial sine approximation in 16.16 fixed point.
     */
    public static int sinFixed(int rad) {
        // Folds the angle (0..2π in 16.16) into 0..π/2 by symmetry, and remembers the sign for the
        // lower half of the turn.
        boolean neg = false;
        if (rad > halfPiFixed && rad <= piFixed) {
            rad = (piFixed - rad);
        } else if (rad > piFixed && rad <= piFixed + halfPiFixed) {
            rad = rad - piFixed;
            neg = true;
        } else if (rad > piFixed + halfPiFixed) {
            rad = (piFixed << 1) - rad;
            neg = true;
        }

        // Evaluates rad * (1 - 0.166 rad² + 0.0076 rad⁴) by Horner's rule, with 10882 and 498 as
        // those coefficients scaled by 65536; at π/2 the result is close to 65536.
        int k = 498;
        final int squaredAngle = fixedMul(rad, rad);
        k = fixedMul(k, squaredAngle);
        k -= 10882;
        k = fixedMul(k, squaredAngle);
        k += 65536;
        k = fixedMul(k, rad);
        return neg ? -k : k;
    }


    private static void buildSinTable() {
        try {
            sinTable = new short[2560];
            for (int i = 0; i < 2560; i++) {
                // Entry i is the angle i * 2π / 2048, so the 2560 entries reach 1.25 turns; the
                // largest product, 2559 * 205887 * 2, still fits in an int. Shifting by 4 and
                // halving scales 65536 down to 2048, and entries past 2047 repeat the first
                // quarter turn.
                int rad = i * piFixed * 2 / 2048;
                sinTable[i] = (short) ((sinFixed(rad) >> 4) / 2);
            }
        } catch (Exception e) {
        }

        System.gc();
    }

    /**
     * Angle is in 256ths of a turn. Adds 512 entries (a quarter turn) to angle * 8 and wraps to
     * 0..2047, so it returns the sine a quarter turn ahead, that is the cosine of the angle.
     * The value is doubled to about ±4096 (4.12 fixed point).
     */
    public static final int lookupCos(int angle) {
        // Example: angle 64, a quarter turn, reads entry 1024, the sine of a half turn, about 0,
        // which is the cosine of 90 degrees.
        return sinTable[512 + (angle * 2048 >> 8) & 0x7FF] << 1;
    }


    /**
     * Reads entry a * 8 with no wrap, the sine of a 256ths of a turn; a must be 0..319 to
     * stay inside the 2560 entries. The value is doubled as in lookupCos.
     */
    public static final int lookupSin(int a) {
        return sinTable[a * 2048 >> 8] << 1;
    }

    public static final void drawHeaderBar(int x, int y) {
        // Draws a black line one pixel above and one pixel below the slot 2 image placed at (x,
        // y).
        graphics.setColor(0);
        graphics.drawLine(x, y - 1, x + 176, y - 1);
        drawImage(frameImages[2][0], x, y, Graphics.LEFT | Graphics.TOP);
        graphics.drawLine(x, y + 1, x + 176, y + 1);
    }

    /**
     * Draws the highlight of the selected menu row.
     */
    public static final void drawSlot(int x, int y, int rowHeight, boolean selected) {
        // Background
        fillRectColor(0, 0, y + 1 + rowHeight * selection - glyphMetrics[0][1] / 2, 176, glyphMetrics[0][1] + 2);
        // Slot lines
        drawImage(frameImages[3][0], x, y + 1 + rowHeight * selection - glyphMetrics[0][1] / 2, Graphics.LEFT | Graphics.TOP);
        // The row centre is y + 1 + rowHeight * selection. The background and the first line sit
        // half a font-0 line height above it, and this second line half a height below.
        drawImage(frameImages[3][0], x, y + 1 + rowHeight * selection + glyphMetrics[0][1] / 2, Graphics.LEFT | Graphics.TOP);
        // spriteAnim is rebound to chunk 3 for the cursor sprite and stays bound afterwards.
        if (selected) {
            spriteAnim.chunk = pakChunks[3];
            drawSpriteAt(1, x, y + 1 + rowHeight * selection);
        }
    }

    public static final void drawLabelRow(int y, int rowHeight) {
        // Outlines and fills the selected row, centred the same way as in drawSlot.
        drawRectColor(0, 14, y + 1 + rowHeight * selection - glyphMetrics[0][1] / 2, 148, glyphMetrics[0][1]);
        fillRectColor(2043745, 15, y + 2 + rowHeight * selection - glyphMetrics[0][1] / 2, 147, glyphMetrics[0][1] - 1);
    }

    public static final void drawSoftKeys(int leftText, int rightText) {
        // The soft-key text is drawn with glyphs from chunk 1, after which animMain goes back to
        // chunk 0; spriteAnim stays on chunk 3. A text id of -1 leaves that side empty. Anchors 36
        // and 40 are LEFT|BOTTOM and RIGHT|BOTTOM.
        spriteAnim.chunk = pakChunks[3];
        animMain.chunk = pakChunks[1];
        animMain.variant = 0;
        if (leftText != -1) {
            drawSpriteAt(2, 0, 220);
            drawByteText(textLines[leftText], 1, 8, 218, 36);
        }

        if (rightText != -1) {
            drawSpriteAt(3, 176, 220);
            drawByteText(textLines[rightText], 1, 167, 218, 40);
        }
        animMain.chunk = pakChunks[0];
        animMain.variant = 0;
    }

    public static final boolean anyKeyReleased() {
        // Starts at 1, so button 0, where unmapped keys land, never counts.
        for (int i = 1; i < 15; i++) {
            if (keysPrev[i] < 0) {
                return true;
            }
        }
        return false;
    }

    public static final void clearKeyState() {
        // Public twin of clearKeyStates for the screen code.
        for (int i = 0; i < 15; i++) {
            keysPrev[i] = 0;
            keyState[i] = 0;
        }
    }

    public static final int updateMenuSelection(int max) {
        // Up and down wrap: with max 3, up from 0 gives 2 and down from 2 gives 0.
        if (keysPrev[1] < 0) {
            selection = (selection == 0 ? max - 1 : selection - 1);
            return 0;
        }

        if (keysPrev[2] < 0) {
            selection = (selection == max - 1 ? 0 : selection + 1);
            return 0;
        }

        // Returns 1 when fire or the right soft key was released, -1 when only the left soft key
        // was, and 0 otherwise.
        if (keysPrev[7] >= 0 && keysPrev[8] >= 0) {
            if (keysPrev[9] < 0) {
                cMIDlet.gameScreen.keyReleased(-6);
                return -1;
            }
            return 0;
        }

        cMIDlet.gameScreen.keyReleased(-7);
        return 1;
    }

    public static final void pushScreen() {
        animMain.chunk = pakChunks[0];
        animMain.variant = 0;
        if (infoLines != null) {
            for (int i = 0; i < infoLines.length; i++) {
                infoLines[i] = null;
            }
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = null;
            }
        }
        // The selection is saved at the old depth and the screen at the new one. popScreen returns
        // to the screen stored one level below the top, so calling this after switching screen
        // makes the later pop land on the previous screen with its selection. Eight cells allow a
        // depth of 7.
        selectionStack[stackDepth] = selection;
        sprites = null;
        popping = false;
        selection = 0;
        subSelection = 0;
        stackDepth++;
        screenStack[stackDepth] = screen;
        System.gc();
    }

    public static final void popScreen() {
        if (infoLines != null) {
            for (int i = 0; i < infoLines.length; i++) {
                infoLines[i] = null;
            }
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = null;
            }
        }
        sprites = null;
        popping = true;
        selection = 0;
        subSelection = 0;
        // Clears the top entry and restores the screen and selection stored at the depth below;
        // depth 0 is not checked.
        screenStack[stackDepth] = 0;
        stackDepth--;
        screen = screenStack[stackDepth];
        selection = selectionStack[stackDepth];
        System.gc();
    }

    public static final int computeScroll(int start) {
        if (popping) {
            // When popping, it scrolls back by whole 20-pixel rows towards start: scrollPos 5 and
            // start 2 give -(2 - 4) = 2 rows, which returns -40.
            int v = -(start - (scrollPos - 1));
            if (v < 0) {
                v = 0;
            }
            return v * -20;
        }
        // Going forward, the offset grows by 20 for each row past row 5: start 7 with scrollPos 1
        // gives 2 rows, which returns 40.
        int x = (start - 5) + (scrollPos - 1);
        if (x < 0) {
            x = 0;
        }
        return x * 20;
    }

    public static final void loadUpgradeLevels() {
        // partChoices packs eight 4-bit groups, one per part group, with a single bit for the
        // chosen level, so level 2 of group 3 is bit 14. If a group had several bits set, the
        // highest wins.
        int idx = settings[0];
        for (int q = 0;
             q < 32;
             q++) {
            if ((partChoices[idx] & 1 << q) != 0) {
                settings[4 + q / 4] = q % 4;
            }
        }
    }

    public static final void saveUpgrades() {
        int idx = settings[0];
        for (int q = 0; q < 8; q++) {
            int v = settings[4 + q];
            // Clears the group's nibble and sets bit v, so group 2 at level 1 sets bit 9. v must
            // be 0..3, or the bit lands in the next group.
            partChoices[idx] &= ~(15 << q * 4);
            partChoices[idx] |= 1 << q * 4 + v;
        }
    }

    public static final void updateCarImages() {
        // Locked cars (idx >= unlockedCars) use palette slot carData[idx][0][6], one past the last
        // paint index; unlocked cars use the chosen paint. Overlays for levels above 0 use variant
        // level - 1.
        int idx = settings[0];
        for (int i = 0; i < menuSpriteIds[idx].length; i++) {
            if (i == 0) {
                int v;
                if (idx >= unlockedCars) {
                    v = carData[idx][0][6];
                } else {
                    v = settings[4];
                }
                loadImageFrame(menuSpriteIds[idx][i], v, 1);
            } else if (i == 1) {
                loadImageFrame(menuSpriteIds[idx][i], 0, 1);
            } else if (i == 2 && settings[7] != 0) {
                loadImageFrame(menuSpriteIds[idx][i], settings[7] - 1, 1);
            } else if (i == 3 && settings[6] != 0) {
                loadImageFrame(menuSpriteIds[idx][i], settings[6] - 1, 1);
            }
        }
    }

    public static final void updateCarStats(int idx) {
        int speedMod = 0,
                powerMod = 0,
                accelMod = 0,
                weightMod = 0;
        if (idx < unlockedCars) {
            // Groups 1..7 add their chosen level's packed value; group 0 has none. The row for
            // group q at level v is q * 4 + 1 + v, so group 3 at level 2 reads row 15. Rows come
            // from the car in settings[0], while the base values come from idx.
            for (int q = 1; q < 8; q++) {
                int v = settings[4 + q];
                int percent;
                if ((percent = carData[settings[0]][q * 4 + 1 + v][2]) != 0) {
                    int upgradeType = (percent & 0xe000) >> 13; // upgrade type in the top 3 bits
                    percent &= ~0xe000;
                    // Type 0 adds power and lowers the time by half its percent. Type 1 adds speed
                    // and power, type 2 adds weight and time, and type 3 removes both. Other types
                    // change nothing.
                    if (upgradeType == 0) {
                        accelMod -= percent / 2;
                        powerMod += percent;
                    } else if (upgradeType == 1) {
                        speedMod += percent;
                        powerMod += percent;
                    } else if (upgradeType == 2) {
                        weightMod += percent;
                        accelMod += percent / 2;
                    } else if (upgradeType == 3) {
                        weightMod -= percent;
                        accelMod -= percent / 2;
                    }
                }
            }

            int speed = carData[idx][0][0] + carData[idx][0][0] * speedMod / 100;
            int power = carData[idx][0][3] + carData[idx][0][3] * powerMod / 100;
            int accel = carData[idx][0][4] + carData[idx][0][4] * accelMod / 100;
            int weight = carData[idx][0][5] + carData[idx][0][5] * weightMod / 100;
            if (!metric) {
                // km/h to mph: 250 becomes 155.
                speed = speed * 62139 / 100000;
            }
            infoLines[0] = new String(speed + (metric ? " KM/H" : " MPH"));
            infoLines[1] = new String(engineLayouts[carData[idx][0][2]] + carData[idx][0][1] + " " + power + " HP");
            infoLines[2] = new String(weight + " KG");
            // accel is in tenths, shown with a comma as the decimal mark: 65 gives 6,5 S.
            infoLines[3] = new String((accel / 10) + "," + (accel % 10) + " S");
            return;
        }
        infoLines[0] = "????";
        infoLines[1] = "????";
        infoLines[2] = "????";
        infoLines[3] = "????";
    }

    public static final void drawCarIcons(int idx, int x, int y) {
        // spriteAnim is left bound to the car's chunk 5 + idx.
        spriteAnim.chunk = pakChunks[5 + idx];
        // Frame 0 is the base. Frames 5 and 6 are drawn only for non-zero settings[6] and
        // settings[7], and frame 2 + settings[5] is always drawn.
        drawSpriteAt(0, x, y);
        if (settings[6] != 0) {
            drawSpriteAt(5, x, y);
        }
        drawSpriteAt(2 + settings[5], x, y);
        if (settings[7] != 0) {
            drawSpriteAt(6, x, y);
        }
    }

    public static final void updateUnlocks() {
        int q;
        // Counts the leading thresholds already reached, so each array must be ascending.
        // totalScore 60000 passes trackThresholds 0, 0, 5000 and 60000 and stops at 120000, giving
        // 4 tracks. Every index at or past the old count is flagged as new.
        for (q = 0; q < 4
                && totalScore >= modeThresholds[q]; q++) {
            if (q >= unlockedModes) {
                newModeBits |= 1 << q;
            }
        }
        if (unlockedModes < q) {
            // statCounters[24..26] hold how many modes, tracks and cars this call unlocked.
            statCounters[24] = q - unlockedModes;
            unlockedModes = q;
        }
        int t;
        for (t = 0; t < 8
                && totalScore >= trackThresholds[t]; t++) {
            if (t >= unlockedTracks) {
                newTrackBits |= 1 << t;
            }
        }
        if (unlockedTracks < t) {
            statCounters[25] = t - unlockedTracks;
            unlockedTracks = t;
        }
        int e;
        for (e = 0; e < 10
                && totalScore >= carThresholds[e]; e++) {
            if (e >= unlockedCars) {
                newCarBits |= 1 << e;
            }
        }
        if (unlockedCars < e) {
            statCounters[26] = e - unlockedCars;
            unlockedCars = e;
        }
        for (int v = 0; v < 10; v++) {
            for (int idx = 0; idx < 32; idx++) {
                // A part unlocks once totalScore is strictly above its row's [1] times 1000;
                // 0xFFFF marks parts that no score unlocks.
                if (carData[v][1 + idx][1] != 0xFFFF && (ownedBits[v] & (1 << idx)) == 0
                        && carData[v][1 + idx][1] * 1000 < totalScore) {
                    statCounters[27]++;
                    ownedBits[v] |= 1 << idx;
                    newBits[v] |= 1 << idx;
                }
            }
        }
    }

    private static void awardPoints(boolean negative, int base, int heatDelta, int nitroDelta, int primaryIndex, int secondaryIndex) {
        // delta doubles while doubleScoreTimer runs. Heat and nitro progress are added whatever
        // the mode, and the caller clamps them.
        int delta = base * (doubleScoreTimer > 0 ? 2 : 1);
        heatMeter += heatDelta;
        nitroProgress += nitroDelta;
        // In mode 3, events flagged negative subtract delta, floored at 0, so a negative base
        // raises the score: event 25 (-2000) adds 2000, while event 24 (2000) takes 2000 away.
        if (settings[2] == 3 && negative) {
            raceScore -= delta;
            if (raceScore < 0) {
                raceScore = 0;
            }
            if (Math.abs(base) != 2000) {
                Math.abs(base);
            }
            statCounters[primaryIndex] += -delta;
        } else {
            raceScore += delta;
            statCounters[primaryIndex] += delta;
        }
        // secondaryIndex counts how often the event happened; -1 counts nothing.
        if (secondaryIndex != -1) {
            statCounters[secondaryIndex]++;
        }
    }

    public static final void onRaceEvent(int event) {
        int mode = settings[2];
        switch (event) {
            case 1 -> {
                // Events 1 and 2 score once per 1000 ms of accumulated frame time; events 4 and 5
                // do the same, but only while the player is moving.
                minorAwardTimer += frameStep;
                if (minorAwardTimer > 1000) {
                    minorAwardTimer -= 1000;
                    awardPoints(false, 25, 2, 3, 13, 12);
                }
            }
            case 2 -> {
                majorAwardTimer += frameStep;
                if (majorAwardTimer > 1000) {
                    majorAwardTimer -= 1000;
                    awardPoints(false, 50, 3, 4, 15, 14);
                }
            }
            case 3 -> awardPoints(false, 10, 2, 1, 17, -1);
            case 4 -> {
                if (playerRacer.speed > 0) {
                    penaltyTimer += frameStep;
                    if (penaltyTimer > 1000) {
                        penaltyTimer -= 1000;
                        awardPoints(true, 10, 2, 2, 16, -1);
                    }
                }
            }
            case 5 -> {
                if (playerRacer.speed > 0) {
                    minorPenaltyTimer += frameStep;
                    if (minorPenaltyTimer > 1000) {
                        minorPenaltyTimer -= 1000;
                        awardPoints(true, 5, 1, 1, 16, -1);
                    }
                }
            }
            case 6 -> {
                // 14222 is 200 km/h by toDisplaySpeed; nitro progress grows by one per 256 units
                // above it.
                if (playerRacer.speed > 14222) {
                    awardPoints(false, 50, 3, 1 * ((playerRacer.speed - 14222) / 256), 17, -1);
                }
            }
            case 8 -> {
                if (mode != 3 && playerRacer.speed > 10667) {
                    // 10667 is 150 km/h by toDisplaySpeed. Each 256 units above it add 10 points
                    // to a base of 50, so speed 12000 gives 5 * 10 + 50 = 100.
                    speedTrapPoints = (short) ((playerRacer.speed - 10667 >> 8) * 10 + 50);
                    awardPoints(true, speedTrapPoints, 5, 2, 19, -1);
                    playEffect(14, 1);
                    photoPending = true;
                    speedTrapTimer = 4000;
                }
            }
            case 9 -> awardPoints(true, 100, 2, 4, 11, 10);
            case 10, 26 -> awardPoints(true, 50, 5, 4, 9, 8);
            case 11, 12, 13, 14, 27 -> {
                int points = 250;
                if (event == 27) {
                    // Event 27 scores -250 and then shares event 14's label.
                    points = -250;
                    event = 14;
                }
                awardPoints(true, points, 5, 15, 7, 6);
            }
            case 15, 16 -> awardPoints(true, 250, 5, 6, 7, 6);
            case 18 -> {
                // Event 18 scores nothing; it only raises a label, and from the second lap on not
                // even that.
                if (lapCount >= 2) {
                    return;
                }
            }
            case 19, 20, 25 -> {
                int points = 2000;
                if (event == 25) {
                    points = -2000;
                }
                awardPoints(true, points, 15, 200, 5, 4);
            }
            case 21, 22 -> awardPoints(true, 3000, 20, 200, 1, 0);
            case 23 -> awardPoints(true, 250, 5, 6, 3, 2);
            case 24 -> awardPoints(true, 2000, 15, 200, 1, 0);
            default -> {
            }
        }
        if (heatMeter > 500) {
            heatMeter = 500;
        }
        // At 8 charges, progress is discarded. Otherwise whole hundreds become charges and the
        // remainder is lost: 3 charges with 250 progress become 5 charges and 0 progress.
        if (nitroCount >= 8) {
            nitroProgress = 0;
            nitroCount = 8;
        } else if (nitroProgress >= 100) {
            nitroProgress /= 100;
            nitroCount += nitroProgress;
            nitroProgress = 0;
            if (nitroCount > 8) {
                nitroCount = 8;
            }
        }
        if (event >= 1 && (labelTimer <= 0 || event + 19 - 1 > labelId)) {
            if (event <= 5 && labelTimer > -3000) {
                return;
            }
            labelId = event + 19 - 1;
            labelTimer = 1000;
        }
    }

    public static final void updateBoost() {
        // When no boost is running, the bar width before spending becomes the start of the shrink:
        // 3 charges and 40 progress give 14 + 30 + 6 = 50.
        if (boostTimer <= 0) {
            if (nitroCount > 0) {
                nitroBarStartWidth = 14 + (nitroCount - 1) * 15;
                nitroBarStartWidth += nitroProgress * 15 / 100;
            } else {
                nitroBarStartWidth = nitroProgress * 14 / 100;
            }
            nitroBarDrawnWidth = nitroBarStartWidth;
        }

        boostTimer = 4000;
        // Decrements without checking, so with 0 charges nitroCount goes to -1 and the target
        // width is 0. Spending from 3 charges gives the target 14 + 15 = 29.
        nitroCount--;
        if (nitroCount > 0) {
            nitroBarWidth = 14 + (nitroCount - 1) * 15;
            return;
        }
        nitroBarWidth = 0;
    }

    public static final void startTakedownScene() {
        // The refill range runs from the bar width shown now (or the target width, if nothing is
        // animating) to 30 pixels more.
        takedownTimer = 1800;
        if (nitroBarDrawnWidth != 0) {
            refillBarStart = nitroBarDrawnWidth;
            refillBarEnd = nitroBarDrawnWidth + 30;
            return;
        }
        refillBarStart = nitroBarWidth;
        refillBarEnd = nitroBarWidth + 30;
    }

    public static final void drawHud() {
        if (transitionPending) {
            return;
        }

        int mode = settings[2];
        // Every sprite below comes from chunk 31. The bottom strip is y 196..219 and the top strip
        // y 0..35.
        spriteAnim.chunk = pakChunks[31];
        setClipRect(0, 196, 176, 24);
        int carLeft = 0;
        // Counts the traffic types whose [4] value is still positive; sprite 18 + count shows that
        // number.
        for (int idx = 0; idx < trafficTypeCount; idx++) {
            if (Racer.stats[idx][4] > 0) {
                carLeft++;
            }
        }
        if (boostTimer > 0) {
            // Nitro bar shrinks while the boost runs
            int rolled = nitroBarWidth + (nitroBarStartWidth - nitroBarWidth) * boostTimer / 4000;
            // While the boost runs, the bar shrinks from nitroBarStartWidth to nitroBarWidth over 4000 ms:
            // shown 29, goal 50 and 2000 ms left give 39. Only the strip given up since the last
            // frame is redrawn.
            int rolledDelta = rolled - nitroBarDrawnWidth;
            if (rolledDelta < 0) {
                setClipRect(16 + rolled, 206, rolledDelta * -1, 14);
                drawSpriteAt(2, 76, 218);
            }
            nitroBarDrawnWidth = rolled;
        } else if (nitroBarDrawnWidth != 0) {
            if (nitroCount > 0) {
                nitroBarWidth = 14 + (nitroCount - 1) * 15;
                nitroBarWidth += nitroProgress * 15 / 100;
            } else {
                nitroBarWidth = nitroProgress * 14 / 100;
            }
            drawSpriteAt(2, 76, 218);
            fillRectColor(nitroBoxColor, 1, 209, 12, 10);
            drawSpriteAt(5 + nitroCount, 1, 219);
            if (shownNitro < nitroCount) {
                animHud.play(3);
            }
            shownNitro = nitroCount;
            if (nitroBarWidth > 0) {
                setClipRect(16, 206, nitroBarWidth, 14);
                drawSpriteAt(4, 76, 218);
                spriteAnim.draw(76, 218);
            }
            nitroBarDrawnWidth = 0;
        }
        setClipRect(0, 196, 176, 24);
        if (!animHud.finished && !takedownShowing && !transitionPending) {
            animHud.draw(2, 208);
        }

        drawSpriteAt(metric ? 1 : 0, 160, 213);
        drawSpriteAt(38, 166, 220);
        drawSpriteAt(2, 76, 218);
        if (nitroBarDrawnWidth != 0) {
            fillRectColor(nitroBoxColor, 1, 209, 12, 10);
            drawSpriteAt(5 + shownNitro, 1, 219);
            shownNitro = nitroCount;
            setClipRect(16, 206, nitroBarDrawnWidth, 14);
            drawSpriteAt(4, 76, 218);
        } else {
            fillRectColor(nitroBoxColor, 1, 209, 12, 10);
            spriteAnim.play(5 + nitroCount);
            spriteAnim.draw(1, 219);
            shownNitro = nitroCount;
            if (nitroCount > 0) {
                nitroBarWidth = 14 + (nitroCount - 1) * 15;
                nitroBarWidth += nitroProgress * 15 / 100;
            } else {
                nitroBarWidth = nitroProgress * 14 / 100;
            }
            if (nitroBarWidth != 0) {
                setClipRect(16, 206, nitroBarWidth, 14);
                drawSpriteAt(4, 76, 218);
            }
        }

        if (mode == 1) {
            setClipRect(0, 0, 176, 36);
            fillRectColor(hudColor, 110, 0, 64, glyphMetrics[0][1]);
            String info = new String(textLines[50]) + " " + new Integer(prizeMoney[settings[3]]).toString() + "$";
            drawText(info, 0, 174, 0 + glyphMetrics[0][1], 40);
        } else {
            setClipRect(0, 0, 176, 36);
            fillRectColor(hudColor, 122, -4, 52, 14);
            drawPaddedNumber(raceScore, 0, 174, -4, 24, 2);
        }

        setClipRect(0, 0, 176, 36);
        fillRectColor(hudColor, 0, 0, 60, 20);
        drawSpriteAt(29 + placeIndex, 0, 19);

        setClipRect(0, 0, 176, 36);
        drawSpriteAt(28, 32, 10);

        setClipRect(0, 0, 176, 36);
        drawSpriteAt(18 + carLeft, 42, 10);

        if (mode != 1 && mode != 3) {
            drawSpriteAt(15, 106, 19);
            int meterWidth;
            // Heat 500 fills 68 pixels, so 250 fills 34. Modes 1 and 3 have no heat meter.
            if ((meterWidth = heatMeter * 68 / 500) > 0) {
                setClipRect(107, 0, meterWidth, 36);
                drawSpriteAt(16, 106, 19);
            }
        }
        if (mode == 2) {
            setClipRect(0, 0, 176, 36);
            drawText(pointsGained + " PTS", 0, 175, 32, 40);
        }

        // The label strip is redrawn only when labelId changed since the last frame. Once
        // labelTimer has run out, labelId falls back to 18, which draws nothing.
        if ((mode == 0 || mode == 1 || mode == 2 || mode == 3) && labelId != shownLabelId) {
            setClipRect(0, 0, 176, 36);
            if (mode == 2) {
                fillRectColor(hudColor, 0, 22, 136, 16);
            } else {
                fillRectColor(hudColor, 0, 22, 176, 16);
            }
            if (labelTimer > 0) {
                if (labelId >= 19) {
                    if (mode == 2) {
                        drawByteText(textLines[labelId], 0, 68, 22, 17);
                    } else {
                        String labelText = new String(textLines[labelId]);
                        if (mode == 1 && labelId == 36) {
                            // Distance to the rival
                            int distance = (trackLength - playerRacer.trackIndex + rivalLead) * 1000 / 100;
                            // Remaining distance is (trackLength - trackIndex + rivalLead) * 10
                            // metres; yards are 109 per 100 metres.
                            if (!metric) {
                                // trackLength 200, trackIndex 150 and rivalLead 20 give 700 m, or
                                // 763 yards.
                                distance = distance * 109 / 100;
                            }
                            String withDistance = labelText + " " + distance;
                            if (metric) {
                                labelText = withDistance + " M";
                            } else {
                                labelText = withDistance + " Y";
                            }
                        }
                        drawText(labelText, 0, 88, 22, 17);
                    }
                }
            } else {
                labelId = 18;
            }
        }
        // Mode 2 redraws its points counter only when pointsGained has changed.
        if (mode == 2 && pointsGained != lastPoints) {
            setClipRect(0, 0, 176, 36);
            fillRectColor(hudColor, 135, 22, 40, 9);
            drawText(pointsGained + " PTS", 0, 175, 32, 40);
        }
        shownLabelId = labelId;
        lastPoints = pointsGained;

    }

    public static final void scoreHit(Racer other) {
        // Mode 2 tally: kind 3 scores 1; kind 1 scores 2 when its type row's [6] is 0..2 and 1
        // otherwise; other kinds score nothing.
        if (other.kind == 3) {
            pointsGained++;
            return;
        }
        if (other.kind == 1) {
            int liveNumber;
            if ((liveNumber = (Racer.stats[other.typeIndex][6]) + 1) >= 1 && liveNumber <= 3) {
                pointsGained += 2;
                return;
            }
            pointsGained++;
        }
    }

    public static final void onCollision(Racer racer, Racer other) {
        int mode = settings[2];
        // Only collisions seen from the player's side (kind 0) score. A wrecked other racer gives
        // event 19 or 21 (24 or 25 in mode 3). Kind 2 gives 10 (26 in mode 3). Kind 1 gives 11..14
        // depending on boost timing or force (23 or 27 in mode 3). Kind 3 gives 15 or 16 depending
        // on force, and any other kind gives 9.
        if (racer.kind == 0) {
            if (other.getHealth() <= 0) {
                if (mode == 3) {
                    if (other.typeIndex == 0) {
                        onRaceEvent(25);
                    } else {
                        onRaceEvent(24);
                    }
                } else {
                    if (mode == 2) {
                        scoreHit(other);
                    }
                    if (other.kind == 3) {
                        onRaceEvent(21);
                    } else if (other.kind == 1) {
                        onRaceEvent(19);
                    }
                }
            } else if (other.kind == 2) {
                if (mode == 3) {
                    onRaceEvent(26);
                } else {
                    onRaceEvent(10);
                }
            } else if (other.kind == 1) {
                if (mode == 3) {
                    if (other.typeIndex == 0) {
                        onRaceEvent(27);
                    } else {
                        onRaceEvent(23);
                    }
                } else if (other.action == 1) {
                    if (boostElapsed < 800) {
                        onRaceEvent(12);
                    } else {
                        onRaceEvent(11);
                    }
                } else {
                    if (other.actionForce < 1400) {
                        onRaceEvent(13);
                    } else {
                        onRaceEvent(14);
                    }
                }
            } else if (other.kind == 3) {
                if (other.actionForce < 1400) {
                    onRaceEvent(15);
                } else {
                    onRaceEvent(16);
                }
            } else {
                onRaceEvent(9);
            }
        } else {
            // Another racer hitting the player in mode 2 raises event 17, a label with no points.
            if (other.kind == 0 && mode == 2) {
                onRaceEvent(17);
            }
        }
    }

    public static final void updateRace(int dt) {
        if (settings[2] == 1) {
            // Mode 1 spawns depend on settings[3]: 0 or 2 respawns copRacer and 1 or 2 respawns
            // patrolRacer. Each happens after 5000 ms of frame time spent hidden, and only on
            // screen 44.
            if (screen == 44) {
                int option;
                if (((option = settings[3]) == 0 || option == 2) && !copRacer.visible) {
                    copSpawnTimer += dt;
                    if (copSpawnTimer >= 5000) {
                        MenuScreens.spawnEnemy();
                        copSpawnTimer = 0;
                    }
                }
                if ((option == 1 || option == 2) && !patrolRacer.visible) {
                    patrolSpawnTimer += dt;
                    if (patrolSpawnTimer >= 5000) {
                        MenuScreens.spawnPatrol();
                        patrolSpawnTimer = 0;
                    }
                }
            }
            // In the second lap at segment 3, a hidden rival 0 is placed rivalLead * 1000 ahead.
            // It gets fixed stats (243 is 95% in 8.8), sizes[4] raised by half and the player's
            // current speed.
            if (lapCount == 2 && playerRacer.trackIndex == 3 && !rivals[0].visible && rivalLead < trackLength) {
                Racer.stats[0][0] = 243;
                Racer.stats[0][1] = 0;
                Racer.stats[0][2] = 300000;
                Racer.stats[0][3] = 150;
                Racer.stats[0][5] = 130;
                Racer.stats[0][4] = 130;

                rivals[0].sizes[4] *= 150;
                rivals[0].sizes[4] /= 100;
                rivals[0].typeIndex = 0;
                rivals[0].visible = true;
                rivals[0].setTrackPosition(playerRacer.trackIndex, playerRacer.progress, rivalLead * 1000);
                rivals[0].aiState = 3;
                rivals[0].speed = playerRacer.speed;
                rivals[0].resetHealth();
            }
            // The finish opens once the second lap has started and rival 0 is gone.
            if (lapCount >= 2 && !rivals[0].visible) {
                finishReady = true;
            }
            // Every 50th segment, and segment 1, raise the distance label (event 18) while the
            // player is moving, unless it is already showing.
            if ((playerRacer.trackIndex % 50 == 0 || playerRacer.trackIndex == 1)
                    && playerRacer.trackIndex != 0 && lapCount < 2 && playerRacer.speed != 0
                    && labelId != 36) {
                onRaceEvent(18);
                return;
            }
        } else if (settings[2] == 0 || settings[2] == 2) {
            // previousHeat follows heatMeter down, so a later rise crosses each threshold again.
            if (previousHeat > heatMeter) {
                previousHeat = heatMeter;
            }

            // Heat bands: entering 190 spawns an enemy and entering 345 a patrol. Each fires only
            // when previousHeat was below its band.
            if (heatMeter >= 190 && heatMeter < 345) {
                if (previousHeat < 190) {
                    MenuScreens.spawnEnemy();
                }
            } else if (heatMeter >= 345 && heatMeter < 420) {
                if (previousHeat < 345) {
                    MenuScreens.spawnPatrol();
                }
            } else if (heatMeter >= 420 && heatMeter < 500) {
                // In the band from 420 up to 500, placeItem runs on entry and then after each 5000
                // ms, except in the last 20 segments of the last lap.
                if (previousHeat > 420 && patrolSpawnTimer < 5000) {
                    patrolSpawnTimer += dt;
                } else if (playerRacer.trackIndex <= trackLength - 20 || lapCount < lapTotal) {
                    MenuScreens.placeItem();
                    patrolSpawnTimer = 0;
                }
            } else if (heatMeter >= 500) {
                // At full heat, a hidden copRacer is respawned every 10000 ms, and the timer holds
                // at 0 while it is visible. spawnPatrol is called on every update.
                if (copRacer.visible) {
                    copSpawnTimer = 0;
                } else if (copSpawnTimer >= 10000) {
                    MenuScreens.spawnEnemy();
                    copSpawnTimer = 0;
                } else {
                    copSpawnTimer += dt;
                }
                MenuScreens.spawnPatrol();
            }
            previousHeat = heatMeter;
        }
    }

    public static final void closeStream() {
        // Does nothing when no archive is open. Setting readPos to -1 makes the next openResource
        // reopen even the same path.
        if (openedPath != null) {
            try {
                if (resourceStream != null) {
                    resourceStream.close();
                    resourceStream = null;
                }
            } catch (Exception ex) {
            }
            readPos = -1;
            openedPath = null;
            System.gc();
        }
    }

    /**
     * Opens a pak archive and reads its entry offset table.
     */
    public static final boolean openResource(String path) {
        // Reuse needs the same String object. Literal paths such as "/V.pak" are interned and
        // match; built paths such as "/L" + n are new objects and always reopen.
        if (path == openedPath && readPos != -1) {
            return true;
        }

        closeStream();
        if (readBuf == null) {
            readBuf = new byte[1024];
        }
        openedPath = path;
        try {
            resourceStream = resourceOwner.getResourceAsStream(path);
            // Header: a 16-bit little-endian entry count, then one 32-bit little-endian offset per
            // entry, so 3 entries make a 14-byte header.
            entryCount = resourceStream.read() & 255 | (resourceStream.read() & 255) << 8;
            headerSize = 2 + (entryCount << 2);

            entryOffsets = new int[entryCount];
            entrySizes = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i] = resourceStream.read() & 255 | (resourceStream.read() & 255) << 8 | (resourceStream.read() & 255) << 16 | (resourceStream.read() & 255) << 24;
                if (i != 0) {
                    entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1];
                }
            }

            readPos = headerSize;
            return true;
        } catch (Exception ex) {
            // For a missing resource getResourceAsStream returns null, and the exception that
            // follows makes this return false.
            return false;
        }
    }

    public static final void seekResource(int entryIndex) {
        // An out-of-range index is ignored, and the position stays where it is.
        if (entryIndex < 0 || entryIndex >= entryCount) {
            return;
        }
        int targetPos = entryOffsets[entryIndex] + headerSize;
        try {
            // The stream can't go backwards, so it is reopened and read forward through readBuf in
            // 1024-byte chunks up to the target; forward seeks just skip ahead.
            if (targetPos < readPos) {
                // Seeking backwards: reopen the stream and skip forward
                try {
                    if (resourceStream != null) {
                        resourceStream.close();
                        resourceStream = null;
                    }
                } catch (Exception ex) {
                }

                System.gc();
                resourceStream = openedPath.getClass().getResourceAsStream(openedPath);
                readPos = 0;
                while (targetPos > 1024) {
                    readBytes(readBuf, 1024, 0);
                    targetPos -= 1024;
                }
                if (targetPos > 0) {
                    readBytes(readBuf, targetPos, 0);
                }
            } else {
                skipBytes(targetPos - readPos);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads until len bytes are in or the stream ends; readPos advances by len, not by the count
     * read.
     */
    public static final int readBytes(byte[] buf, int len, int start) {
        int read = 0;

        try {
            int n;
            // Stops on a read of 0 or -1 (end of stream).
            while (read < len && (n = resourceStream.read(buf, start + read, len - read)) > 0) {
                read += n;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        readPos += len;

        return read;
    }

    public static final int readU8() {
        try {
            // At end of stream read gives -1, which & 255 turns into 255.
            readPos++;
            return resourceStream.read() & 255;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }

    }

    private static int readS8() {
        try {
            // Returns read() as it is: 0..255 for a byte, -1 at end of stream. Callers that need a
            // signed value cast it to byte.
            readPos++;
            return resourceStream.read();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    public static final short readShort() {
        try {
            readPos += 2;
            // Little-endian and sign-extended by the cast: bytes FF 7F give 32767, and 00 80 give
            // -32768.
            return (short) (resourceStream.read() & 255 | (resourceStream.read() & 255) << 8);
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }

    }


    private static int readU16() {
        try {
            readPos += 2;
            // Little-endian, unsigned 0..65535.
            return resourceStream.read() & 255 | (resourceStream.read() & 255) << 8;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    private static void skipBytes(int numBytes) {
        try {
            // Skips by reading into readBuf rather than calling InputStream.skip, so readPos
            // advances through readBytes.
            while (numBytes > 1024) {
                readBytes(readBuf, 1024, 0);
                numBytes -= 1024;
            }
            if (numBytes > 0) {
                readBytes(readBuf, numBytes, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void releaseSound(int index) {
        if (soundData == null) {
            return;
        }
        soundData[index] = null;
    }

    private static void releaseAllSounds() {
        if (soundData == null) {
            return;
        }
        try {
            for (int g = 0; g < 16; g++) {
                releaseSound(g);
            }
            soundData = null;
            System.gc();

        } catch (Exception ex) {
        }
    }

    /**
     * Reads entry 0 of G<id>.pak as sound id soundId; its length is entrySizes[0], the gap to
     * entry 1.
     */
    private static void loadSound(int soundId) {
        try {
            openResource("/G" + soundId + ".pak");
            if (soundData == null) {
                soundData = new byte[16][];
            }

            seekResource(0);
            // entrySizes[0] is set only when the archive has a second entry; with a single entry
            // it stays 0 and an empty buffer is stored.
            int size = entrySizes[0];
            soundData[soundId] = new byte[size];
            readBytes(soundData[soundId], size, 0);
            closeStream();
        } catch (Exception ex) {
        }
    }

    /**
     * Concatenates the first entries of F0.pak .. F(fileCount-1).pak into one sound buffer.
     */
    private static void loadJoinedSound(int soundId, int fileCount) {
        // Sound id soundId is entry 0 of F0.pak through F(fileCount - 1).pak, end to end; the sizes must
        // total at most 15611 bytes.
        if (soundData == null) {
            soundData = new byte[16][];
        }
        soundData[soundId] = new byte[15611];
        int pos = 0;

        try {
            for (int g = 0; g < fileCount; g++) {
                openResource("/F" + g + ".pak");
                seekResource(0);
                int size = entrySizes[0];
                // Each file's first entry is appended at pos. A missing file throws, and the
                // buffer keeps what was read up to then.
                readBytes(soundData[soundId], size, pos);
                pos += size;
            }
            closeStream();
        } catch (Exception ex) {
        }
    }

    public static final void playEffect(int id, int volume) {
        MusicPlayer.request(id, volume);
    }

    public static final boolean isSoundPlaying(int index) {
        try {
            // A request for this id still pending in MusicPlayer counts as playing. Otherwise
            // music must be on, the id's data loaded, and the player started on this id.
            if (MusicPlayer.requested && MusicPlayer.pendingId == index) {
                return true;
            }
            if (player == null) {
                return false;
            }
            if (musicSetting == 0 || index < 0 || index >= 16) {
                return false;
            }
            if (soundData == null || soundData[index] == null) {
                return false;
            }
            if (playingId != index || player.getState() != Player.STARTED) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static final boolean anyTrackPlaying() {
        boolean any = false;

        // Checks all 16 ids; startVibration and stopVibration use it to leave the device vibrator
        // alone while sound plays.
        for (int i = 0; i < 16; i++) {
            any |= isSoundPlaying(i);
        }

        return any;
    }

    public static final int currentTrack() {
        return playingId;
    }

    public static final void stopMusic() {
        // Also cancels any pending request, then closes the player; a new Player is needed to play
        // again.
        MusicPlayer.requested = false;
        try {
            if (player != null) {
                player.close();
            }
        } catch (Exception ex) {
        }
        player = null;
        playingId = -1;
    }

    public static final void drawNumber(int num, int font, int x, int y, int anchor) {
        drawPaddedNumber(num, font, x, y, anchor, 0);
    }

    /**
     * Draws {@code num} right-aligned in a 10-character field; a suffix of 2 adds " $", 4 adds the speed unit.
     */
    public static final void drawPaddedNumber(int num, int font, int x, int y, int anchor, int suffixLength) {
        // The last suffixLength cells take the suffix, and the rest hold the number right-aligned
        // with leading spaces; 0 or a negative number prints "0". 1234 with suffix 2 gives "
        // 1234 $". Digits beyond the field are lost, and a suffixLength other than 0, 2 or 4 leaves
        // the previous call's tail in the buffer.
        for (int i = 0; i < digitBuf.length - suffixLength; i++) {
            if (num > 0) {
                digitBuf[digitBuf.length - (i + 1 + suffixLength)] = (byte) (num % 10 + '0');
            } else if (i == 0) {
                digitBuf[digitBuf.length - (i + 1 + suffixLength)] = '0';
            } else {
                digitBuf[digitBuf.length - (i + 1 + suffixLength)] = ' ';
            }
            num /= 10;
        }
        if (suffixLength == 2) {
            digitBuf[digitBuf.length - suffixLength] = ' ';
            digitBuf[digitBuf.length - suffixLength + 1] = '$';
        } else if (suffixLength == 4) {
            int p = digitBuf.length - suffixLength;
            if (metric) {
                digitBuf[p] = 'K';
                digitBuf[p + 1] = 'M';
                digitBuf[p + 2] = '/';
                digitBuf[p + 3] = 'H';
            } else {
                digitBuf[p] = ' ';
                digitBuf[p + 1] = 'M';
                digitBuf[p + 2] = 'P';
                digitBuf[p + 3] = 'H';
            }
        }
        drawByteText(digitBuf, font, x, y, anchor);
    }


    /**
     * Word-wraps text to {@code width} pixels, keeping at most {@code height / lineHeight} lines.
     */
    public static final byte[] wrapText(byte[] data, int font, int width, int height) {
        short[] glyphTable = glyphIndex[font];
        short[] metrics = glyphMetrics[font];
        int lineWidth = 0;
        int lines = 0;
        // Glyph widths come from animMain's animation 0, so animMain must be bound to the glyph
        // chunk.
        animMain.play(0);

        int maxLines = height / metrics[1];
        byte[] buff = new byte[256];

        // Sized for the text plus spare bytes for the inserted newlines. width must be at least
        // the line height - 1, or the division by zero throws.
        byte[] wrapped = new byte[data.length + data.length / (width / (metrics[1] - 1))];
        int insertPoint = 0;
        int word = 0;
        int spaceWidth = 0;
        int wordBreak = 0;
        int buffLen = 0;

        for (int i = 0; i < data.length; i++) {
            int p = i;
            // leading spaces
            if (i < data.length && data[p] == 32) {
                spaceWidth = 0;
                for (; p < data.length && data[p] == 32; p++) {
                    spaceWidth += metrics[2];
                }
            }
            // next word
            if (p < data.length && data[p] != 32 && data[p] != 10) {
                word = 0;
                wordBreak = p;
                for (; p < data.length && data[p] != 32 && data[p] != 10; p++) {
                    if ((data[p] & 255) < glyphTable.length) {
                        animMain.seekFrame(glyphTable[data[p] & 255]);
                        word += animMain.frameWidth + metrics[0];
                    }
                }
            }
            // If the spaces and the word still fit, they are copied into buff and i jumps to the
            // end of the word.
            if (word + spaceWidth + lineWidth <= width) {
                lineWidth += word + spaceWidth;
                word = 0;
                spaceWidth = 0;
                int k = i;
                while (k < p) {
                    buff[buffLen] = data[k];
                    k++;
                    buffLen++;
                }
                if (p < data.length) {
                    i = p - 1;
                }
            }

            // A line ends when the next word doesn't fit, at the end of the text, or at a newline.
            // buff is then flushed, and a newline is appended unless the text is done. A word that
            // overflowed is retried from wordBreak on the next line.
            if (word + spaceWidth + lineWidth > width || p == data.length || data[p] == 10) {
                if (buffLen != 0) {
                    for (int k = 0; buff[k] != 0; k++) {
                        wrapped[insertPoint++] = buff[k];
                    }
                    for (int k = 0; k < 256; k++) {
                        buff[k] = 0;
                    }
                    i = word + spaceWidth + lineWidth > width ? wordBreak - 1 : p;
                    word = 0;
                    spaceWidth = 0;
                    buffLen = 0;
                } else {
                    i = p;
                }
                if (i != data.length) {
                    wrapped[insertPoint++] = 10;
                }
                lineWidth = 0;
                // Lines past height / line height are cut off.
                if (++lines == maxLines) {
                    break;
                }
            }
        }
        byte[] result = new byte[insertPoint];
        System.arraycopy(wrapped, 0, result, 0, insertPoint);
        return result;

    }

    public static final void drawText(String text, int font, int x, int y, int anchor) {
        // Each char keeps only its low 8 bits, so characters above 255 become other codes.
        byte[] textBytes = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            textBytes[i] = (byte) text.charAt(i);
        }
        drawByteText(textBytes, font, x, y, anchor);
    }

    public static final void drawByteText(byte[] text, int sprFont, int x, int y, int anchor) {
        short[] glyphTable = glyphIndex[sprFont];
        short[] metrics = glyphMetrics[sprFont];
        int textHeight = metrics[1];
        int firstLineWidth = 0;

        int xx = x, yy = y;

        animMain.play(0);
        // Measure the first line and the total height
        for (int q = 0; q < text.length; q++) {
            int ch;
            if ((ch = (text[q] & 255)) < glyphTable.length) {
                if (ch == 10) {
                    textHeight += metrics[1];
                } else if (textHeight == metrics[1]) {
                    if (ch != 32 && glyphTable[ch] >= 0) {
                        animMain.seekFrame(glyphTable[ch]);
                        firstLineWidth += animMain.frameWidth + metrics[0];
                    } else {
                        firstLineWidth += metrics[2];
                    }
                }
            }
        }

        // Anchors move the start point. RIGHT puts the first line's last pixel at x, so width 30
        // at x 170 starts at 141. HCENTER centres the line, and BOTTOM and VCENTER shift up by the
        // full or half height.
        if ((anchor & Graphics.RIGHT) != 0) {
            xx -= firstLineWidth - 1;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            xx -= firstLineWidth >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            yy -= textHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            yy -= textHeight >> 1;
        }

        for (int q = 0; q < text.length; q++) {
            int ch = (text[q] & 255);
            if (ch >= glyphTable.length) {
                ch = (' ');
            }

            // Each newline returns to x and measures the next line, so right-aligned and centred
            // text is aligned line by line.
            if (ch == 10) {
                xx = x;

                int lineWidth = 0;
                int c;
                for (int k = q + 1; k < text.length && (c = text[k] & 255) != 10; k++) {
                    if (c != 32 && c < glyphTable.length && glyphTable[c] >= 0) {
                        animMain.seekFrame(glyphTable[c]);
                        lineWidth += animMain.frameWidth + metrics[0];
                    } else {
                        lineWidth += metrics[2];
                    }
                }
                if ((anchor & Graphics.RIGHT) != 0) {
                    xx -= lineWidth - 1;
                } else if ((anchor & Graphics.HCENTER) != 0) {
                    xx -= lineWidth >> 1;
                }

                yy += metrics[1];
            } else if (glyphTable[ch] >= 0) {
                animMain.seekFrame(glyphTable[ch]);
                animMain.draw(xx, yy);
                xx += animMain.frameWidth + metrics[0];
            } else {
                xx += metrics[2];
            }
        }
    }

    public static final Image createTextImage(String text, int sprFont, int anchor) {
        byte[] textBytes = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            textBytes[i] = (byte) text.charAt(i);
        }
        return renderTextImage(textBytes, sprFont, anchor);
    }

    /**
     * Renders text into a new image with a transparent background; returns null for empty text.
     */
    public static final Image renderTextImage(byte[] input, int sprFont, int anchor) {
        short[] glyphTable = glyphIndex[sprFont];
        short[] metrics = glyphMetrics[sprFont];
        int height = metrics[1];
        int maxWidth = 0,
                lineWidth = 0;
        // Measures every line and keeps the widest. The image is that width by the line count
        // times the line height, each plus 1.
        for (int q = 0; q < input.length; q++) {
            int ch = (input[q] & 255);
            if (ch < glyphTable.length) {
                if (ch == 10) {
                    height += metrics[1];
                    if (lineWidth > maxWidth) {
                        maxWidth = lineWidth;
                    }
                    lineWidth = 0;
                } else if (ch != 32 && glyphTable[ch] >= 0) {
                    animMain.seekFrame(glyphTable[ch]);
                    lineWidth += animMain.frameWidth + metrics[0];
                } else {
                    lineWidth += metrics[2];
                }
            }
        }
        if (lineWidth > maxWidth) {
            maxWidth = lineWidth;
        }

        int width = maxWidth;
        if (maxWidth <= 0) {
            return null;
        }
        width += 1;
        height += 1;
        int x = 0, y = 0;
        // The anchor point is set at the matching image edge or centre (RIGHT draws at x = width,
        // HCENTER at width / 2), so drawByteText's anchor shift pulls the text back inside the
        // image.
        if ((anchor & Graphics.RIGHT) != 0) {
            x = width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x = width >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y = height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y = height >> 1;
        }

        Graphics savedGraphics = graphics;
        Image image = Image.createImage(width, height);
        int[] pixels = new int[width * height];
        graphics = image.getGraphics();
        // setColor ignores the top byte, so the background is plain magenta, which is keyed out
        // below.
        fillRectColor(0xFFFF00FF, 0, 0, width, height);
        drawByteText(input, sprFont, x, y, anchor);

        image.getRGB(pixels, 0, width, 0, 0, width, height);
        // Compared with magenta, as the host's images hold full colour (its image graphics don't
        // implement getDisplayColor); matching pixels become 0x00FFFFFF, which is transparent.
        int keyColor = 0xFF00FF;
        for (int q = 0; q < width * height; q++) {
            if ((pixels[q] & 16777215) == keyColor) {
                pixels[q] = 0xFFFFFF;
            }
        }

        graphics = savedGraphics;
        return Image.createRGBImage(pixels, width, height, true);
    }

    public static final void fillRectColor(int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private static void drawRectColor(int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
    }

    public static final void drawSpriteAt(int code, int dstX, int dstY) {
        // spriteAnim must already be bound to the chunk that holds code.
        spriteAnim.play(code);
        spriteAnim.draw(dstX, dstY);
    }

    public static final void drawSprite(SpriteAnimator renderer, int code, int x, int y) {
        renderer.play(code);
        renderer.draw(x, y);
    }

    private static int readArgb() {
        // Three bytes in red, green, blue order, with alpha forced to 255.
        return 255 << 24 | readU8() << 16 | (readU8() & 255) << 8 | (readU8() & 255) << 0;
    }

    /**
     * Starts a screen shake (and device vibration when allowed) lasting {@code durationMs} ms.
     */
    public static void startVibration(int durationMs, int xmode, int ymode) {
        vibeDur = (short) (durationMs);
        // xmode goes in bits 0..2 and ymode in bits 3..5, and each must be 0..3 to stay inside
        // vibrateTable. A vibeMode of 0 means no shake.
        vibeMode = (byte) (xmode << 0 | ymode << 3);
        vibeElapsed = 0;
        vibeX = 0;
        vibeY = 0;
        // Random start phases 0..126 keep the two axes out of step.
        vibePhaseX = (short) (randomRange(0, 127));
        vibePhaseY = (short) (randomRange(0, 127));
        // The device vibrates only when vibration is enabled and no sound is playing.
        if (!anyTrackPlaying() && vibrateOn) {
            Display.getDisplay(cMIDlet.instance).vibrate(vibeDur);
        }
    }

    public static void stopVibration() {
        vibeMode = 0;
        vibeElapsed = 0;
        vibeX = 0;
        vibeY = 0;
        if (!anyTrackPlaying()) {
            Display.getDisplay(cMIDlet.instance).vibrate(0);
        }
        // Applying (0, 0) removes the shake translation from graphics.
        applyTranslation(vibeX, vibeY);
    }


    /**
     * Recomputes the shake offset from the elapsed time and applies it as a translation.
     */
    public static void updateVibration(int msDelta) {
        if (takedownShowing) {
            return;
        }
        if (transitionPending) {
            return;
        }
        if (vibeMode != 0) {
            if (vibeElapsed > vibeDur) {
                vibeMode = 0;
                return;
            }
            // 256 angle units per second, times the mode's rate; lookupSin takes 256 units per
            // turn.
            int phase = (vibeElapsed << 8) / (1000);
            int xm = (vibeMode & 7) >> 0;
            int ym = (vibeMode & 0x38) >> 3;
            int rawX = phase * vibrateTable[xm * 2 + 1] + vibePhaseX;
            int rawY = phase * vibrateTable[ym * 2 + 1] + vibePhaseY;
            int angleX = rawX & 255;
            int angleY = rawY & 255;
            // Amplitude decays linearly over the duration
            int decay = ((vibeDur - 1 - vibeElapsed) << 10) / vibeDur;

            // Offset = amplitude * decay / 1024 * sine / 4096, so mode 3 at elapsed 0 of 500 ms
            // swings at most 6 * 1021 >> 10 = 5 pixels. The sine angle stays within 0..255, inside
            // lookupSin's range.
            vibeX = (byte) ((vibrateTable[xm * 2 + 0] * decay >> 10) * lookupSin(angleX) >> 12);
            vibeY = (byte) ((vibrateTable[ym * 2 + 0] * decay >> 10) * lookupSin(angleY) >> 12);
            applyTranslation(vibeX, vibeY);
            // On screen 44, the clip is set back to the road area after the shift.
            if (screen == 44) {
                clipToRoad();
            }
            // Elapsed time advances after the offset is computed, so the first update uses time 0.
            vibeElapsed += msDelta;
        }
    }

    public static void applyTranslation(int x, int y) {
        // Undoing the old offset first keeps exactly one shake offset on graphics, on top of any
        // other translation.
        graphics.translate(-shakeX, -shakeY);
        shakeX = (byte) x;
        shakeY = (byte) y;
        graphics.translate(shakeX, shakeY);
    }

    public static void clipToRoad() {
        setClipRect(0, 36, 176, 160);
    }

    public static void setClipRect(int x, int y, int width, int height) {
        // Subtracting the shake keeps the clip fixed on screen while the drawing is shifted.
        graphics.setClip(x - shakeX, y - shakeY, width, height);
    }

    public static void clipRect(int x, int y, int width, int height) {
        graphics.clipRect(x - shakeX, y - shakeY, width, height);
    }

    public GameState() {

        // paint returns at once while this is set, since the fields it uses are still being built.
        constructing = true;
        menuLoaded = false;
        assetsLoaded = false;
        Racer.stats = null;
        keysPrev = new byte[15];
        keyState = new byte[15];
        screen = 0;
        quitting = false;
        rng = null;
        rngValue = 0;
        frameStartMillis = System.currentTimeMillis();
        initialized = true;
        fullRedraw = false;
        introSeen = false;
        takedownTimer = 0;
        takedownShowing = false;

        // animC and animD are not created here; runHelpLoadStep makes them.
        animMain = new SpriteAnimator();
        spriteAnim = new SpriteAnimator();
        roadSignAnim = new SpriteAnimator();
        racerHudAnim = new SpriteAnimator();
        animF = new SpriteAnimator();
        animHud = new SpriteAnimator();
        aimMarkerAnim = new SpriteAnimator();

        rewardEarned = false;
        introSeen = false;

        settings = new int[12];
        screenStack = new int[8];
        selectionStack = new int[8];
        infoLines = new String[4];
        vibrateOn = true;
        metric = true;
        musicSetting = 1;
        volumeLevel = volumeSteps[1];
        statCounters = new int[28];
        ownedBits = new int[10];
        partChoices = new int[10];
        newBits = new int[10];
        totalScore = 0;
        unlockedCars = 3;
        unlockedTracks = 2;
        unlockedModes = 2;
        newCarBits = 0;
        newTrackBits = 0;
        newModeBits = 0;

        boostTimer = 0;
        spareFlag = false;
        // Each car owns every level of part group 0 and level 0 of groups 1..7 (bits 0..3 and 4,
        // 8, ..., 28), and level 0 is chosen in every group.
        for (int idx = 0; idx < 10; idx++) {
            for (int col = 0; col < 4; col++) {
                ownedBits[idx] |= 1 << col;
            }
            for (int col = 4; col < 32; col += 4) {
                ownedBits[idx] |= 1 << col;
            }
            newBits[idx] = 0;

            // First level of every part selected
            for (int col = 0; col < 32; col += 4) {
                partChoices[idx] |= 1 << col;
            }
        }

        quitCode = 0;
        saveDisabled = false;

        // Builds the image and chunk tables, the sine table and the font tables; loadFontTables
        // reads W.pak.
        initAssets();

        constructing = false;
        // rng is created last, so nothing above may call randomRange.
        rng = new Random(System.currentTimeMillis());
    }

    public final void showNotify() {
        // Makes the next paint set fullRedraw, and drops any key state left from before the canvas
        // was hidden.
        paintPending = true;
        clearKeyStates();
    }

    public final void hideNotify() {
        // Screens 44 and 45 are swapped for 46, with the old screen kept in savedScreen and the
        // selection reset. Music stops on every hide.
        if (screen == 44 || screen == 45) {
            savedScreen = screen;
            screen = 46;
            selection = 0;
        }
        clearKeyStates();
        stopMusic();
    }

    public static void pauseMusic() {
        // Only a started player is paused; its position and id are kept for resuming.
        try {
            if (player != null && player.getState() == Player.STARTED) {
                musicPaused = true;
                // stopMusic resets playingId, so the id is saved first.
                musicPos = player.getMediaTime();
                musicResumeId = playingId;
                stopMusic();
            }
            return;
        } catch (Exception ex) {
            musicPaused = false;
            return;
        }
    }


    public static final void initRandomTable() {
        for (int i = 0; i < 12; i++) {
            // randomRange excludes its upper bound, so angles are 0..255 and lengths 0..49.
            burstRays[i][0] = randomRange(0, 256);
            burstRays[i][1] = randomRange(0, 50);
        }
    }

    public final void run() {
        // Each call asks for a repaint and queues itself again with callSerially, which runs it
        // after the repaint cycle, so frames keep coming until quitting is set. Screen -1 ends the
        // app.
        setFullScreenMode(true);
        setCommandListener(null);

        if (!quitting) {
            repaint();

            Display.getDisplay(cMIDlet.instance).callSerially(this);
            if (screen == -1) {
                cMIDlet.instance.destroyApp(true);
            }
        }

    }

    public final void paint(Graphics g) {
        if (constructing) {
            return;
        }
        if (quitting) {
            return;
        }

        graphics = g;

        // Both soft keys are released on every paint, so a press shows up as a release on the
        // following frame however long the key is held.
        keyReleased(-6);
        keyReleased(-7);
        if (paintPending) {
            fullRedraw = true;
        }

        // updateFrame sees keysPrev as it was latched at the end of the previous paint.
        MenuScreens.updateFrame();

        paintPending = false;

        // Latch this frame's key states and age the held keys
        keysPrev[9] = 0;
        keysPrev[8] = 0;
        // Latching after the frame: a released key's negative value is copied once and then
        // zeroed, and held keys count up to 126.
        for (byte key = 0; key < 15; key++) {
            keysPrev[key] = keyState[key];
            if (keyState[key] == 0) {
                continue;
            }
            if (keyState[key] < 0) {
                keyState[key] = 0;
            } else if (keyState[key] < 126) {
                keyState[key]++;
            }

        }
    }

    public static final int randomRange(int a, int b) {
        // Returns a value from a to b - 1 when a != b, so randomRange(0, 2) gives 0 or 1; equal
        // bounds return b without using rng.
        if (a != b) {
            rngValue = rng.nextInt();
            if (rngValue < 0) {
                rngValue *= -1;
            }
            return a + (rngValue % (b - a));
        }
        return b;
    }

    /**
     * Saves ({@code true}) or loads ({@code false}) settings and progress in the record store.
     */
    public static final boolean persistProgress(boolean saving) {
        if (saveDisabled) {
            return false;
        }
        // The 143-byte record holds: [0] metric, [1] music, [2] vibrate, [3..5] tire, engine and
        // turbo levels, [6..45] ownedBits per car, [46..49] tire bits, [50..53] engine bits,
        // [54..57] turbo bits, [58..97] newBits, [98..137] partChoices, [138..141] totalScore and
        // [142] introSeen. Ints are stored big-endian.
        RecordStore save = null;
        // When loading, bytes 3..5 are read as unlockedModes, unlockedCars and unlockedTracks, and
        // bytes 46..57 as newModeBits, newCarBits and newTrackBits, four big-endian bytes each.
        // volumeLevel is not stored and is reset to its default.
        if (!saving) {
            try {
                save = RecordStore.openRecordStore("Asphalt2", true);
                // An empty store returns false and leaves the current values in place.
                if (save.getNumRecords() == 0) {
                    save.closeRecordStore();
                    return false;
                }
                byte[] record = save.getRecord(1);
                save.closeRecordStore();

                metric = record[0] != 0;
                musicSetting = record[1];
                volumeLevel = volumeSteps[1];
                vibrateOn = record[2] != 0;

                unlockedModes = record[3];
                unlockedCars = record[4];
                unlockedTracks = record[5];

                for (int idx = 0; idx < 10; idx++) {
                    ownedBits[idx] = (record[6 + idx * 4 + 3] & 255)
                            | (record[6 + idx * 4 + 2] & 255) << 8
                            | (record[6 + idx * 4 + 1] & 255) << 16
                            | (record[6 + idx * 4] & 255) << 24;
                }

                newModeBits = (record[49] & 255)
                        | (record[48] & 255) << 8
                        | (record[47] & 255) << 16
                        | (record[46] & 255) << 24;
                newCarBits = (record[53] & 255)
                        | (record[52] & 255) << 8
                        | (record[51] & 255) << 16
                        | (record[50] & 255) << 24;
                newTrackBits = (record[57] & 255)
                        | (record[56] & 255) << 8
                        | (record[55] & 255) << 16
                        | (record[54] & 255) << 24;

                for (int idx = 0; idx < 10; idx++) {
                    newBits[idx] = (record[58 + idx * 4 + 3] & 255)
                            | (record[58 + idx * 4 + 2] & 255) << 8
                            | (record[58 + idx * 4 + 1] & 255) << 16
                            | (record[58 + idx * 4] & 255) << 24;
                }

                for (int idx = 0; idx < 10; idx++) {
                    partChoices[idx] = (record[98 + idx * 4 + 3] & 255)
                            | (record[98 + idx * 4 + 2] & 255) << 8
                            | (record[98 + idx * 4 + 1] & 255) << 16
                            | (record[98 + idx * 4] & 255) << 24;
                }

                totalScore = (record[141] & 255)
                        | (record[140] & 255) << 8
                        | (record[139] & 255) << 16
                        | (record[138] & 255) << 24;

                introSeen = record[142] != 0;
            } catch (Exception ex) {
                try {
                    save.closeRecordStore();
                } catch (Exception e) {
                }
                // Use defaults
                vibrateOn = true;
                metric = true;

                musicSetting = 1;
                volumeLevel = volumeSteps[1];

                totalScore = 0;
                unlockedCars = 3;
                unlockedTracks = 2;
                unlockedModes = 2;
                newCarBits = 0;
                newTrackBits = 0;
                newModeBits = 0;
                for (int idx = 0; idx < 10; idx++) {
                    for (int col = 0; col < 4; col++) {
                        ownedBits[idx] |= 1 << col;
                    }
                    for (int col = 4; col < 32; col += 4) {
                        ownedBits[idx] |= 1 << col;
                    }
                    newBits[idx] = 0;

                    for (int col = 0; col < 32; col += 4) {
                        partChoices[idx] |= 1 << col;
                    }
                }

                return false;
            }
        } else {
            try {
                byte[] record = new byte[143];
                save = RecordStore.openRecordStore("Asphalt2", true);

                record[0] = (byte) (metric ? 1 : 0);
                record[1] = (byte) musicSetting;
                record[2] = (byte) (vibrateOn ? 1 : 0);
                record[3] = (byte) unlockedModes;
                record[4] = (byte) unlockedCars;
                record[5] = (byte) unlockedTracks;

                for (int idx = 0; idx < 10; idx++) {
                    record[6 + idx * 4] = (byte) (ownedBits[idx] >>> 24);
                    record[6 + idx * 4 + 1] = (byte) (ownedBits[idx] >>> 16 & 255);
                    record[6 + idx * 4 + 2] = (byte) (ownedBits[idx] >>> 8 & 255);
                    record[6 + idx * 4 + 3] = (byte) (ownedBits[idx] & 255);
                }
                record[46] = (byte) (newModeBits >>> 24);
                record[47] = (byte) (newModeBits >>> 16 & 255);
                record[48] = (byte) (newModeBits >>> 8 & 255);
                record[49] = (byte) (newModeBits & 255);

                record[50] = (byte) (newCarBits >>> 24);
                record[51] = (byte) (newCarBits >>> 16 & 255);
                record[52] = (byte) (newCarBits >>> 8 & 255);
                record[53] = (byte) (newCarBits & 255);

                record[54] = (byte) (newTrackBits >>> 24);
                record[55] = (byte) (newTrackBits >>> 16 & 255);
                record[56] = (byte) (newTrackBits >>> 8 & 255);
                record[57] = (byte) (newTrackBits & 255);

                for (int idx = 0; idx < 10; idx++) {
                    record[58 + idx * 4] = (byte) (newBits[idx] >>> 24);
                    record[58 + idx * 4 + 1] = (byte) (newBits[idx] >>> 16 & 255);
                    record[58 + idx * 4 + 2] = (byte) (newBits[idx] >>> 8 & 255);
                    record[58 + idx * 4 + 3] = (byte) (newBits[idx] & 255);
                }

                for (int idx = 0; idx < 10; idx++) {
                    record[98 + idx * 4] = (byte) (partChoices[idx] >>> 24);
                    record[98 + idx * 4 + 1] = (byte) (partChoices[idx] >>> 16 & 255);
                    record[98 + idx * 4 + 2] = (byte) (partChoices[idx] >>> 8 & 255);
                    record[98 + idx * 4 + 3] = (byte) (partChoices[idx] & 255);
                }

                record[138] = (byte) (totalScore >>> 24);
                record[139] = (byte) (totalScore >>> 16 & 255);
                record[140] = (byte) (totalScore >>> 8 & 255);
                record[141] = (byte) (totalScore & 255);

                record[142] = (byte) (introSeen ? 1 : 0);

                // The record is kept as record id 1: it is added when the store is empty and
                // replaced otherwise.
                if (save.getNumRecords() == 0) {
                    save.addRecord(record, 0, record.length);
                } else {
                    save.setRecord(1, record, 0, record.length);
                }

                save.closeRecordStore();
            } catch (Exception ex) {
                try {
                    save.closeRecordStore();
                } catch (Exception e) {
                }
                return false;
            }
        }
        System.gc();
        return true;
    }

    private static void initAssets() {
        // 128 image slots with four palette cells each, and 42 animation chunks. The sine table
        // must exist before any lookupCos.
        musicPaused = false;

        frameImages = new Image[128][];
        for (int ii = 0; ii < 128; ii++) {
            frameImages[ii] = new Image[4];
        }

        pakBytes = new byte[128][];
        pakChunks = new PakChunk[42];

        buildSinTable();
        loadFontTables();
    }


    /**
     * Draws a 50-pixel progress meter centred on {@code x}.
     *
     * @param x   centre x position
     * @param y   y position
     * @param cur current value
     * @param max maximum value
     */
    public static final void drawMeter(int x, int y, int cur, int max) {
        x -= 25;
        y--;
        drawRectColor(0, x - 1, y - 1, 51, 3);
        fillRectColor(0x484848, x, y, 50, 2);
        // The bar is cur * 50 / max pixels wide, so 30 of 60 fills 25. max must be non-zero, and a
        // cur above max draws past the frame.
        if (cur > 0) {
            fillRectColor(0xff0000, x, y, cur * 100 / max / 2, 2);
        }
    }

    /**
     * Converts a mutable image to grey scale in place, in bands the size of {@link #pixelBuf}.
     */
    public static final void grayscaleImage(Image image) {
        // getGraphics needs a mutable image.
        Graphics g = image.getGraphics();

        // Works in bands of pixelBuf.length / width rows: 1280 cells on a 176-wide image give 7
        // rows. pixelBuf must hold at least one row, or the band size is 0 and the loop never
        // advances.
        int rows = pixelBuf.length / image.getWidth(),
                canvasW = image.getWidth(),
                canvasH = image.getHeight(),
                bandEnd = 0;
        for (int i = 0; i < canvasH; i = bandEnd) {
            bandEnd = i + rows;
            if (bandEnd > canvasH) {
                bandEnd = canvasH;
            }
            image.getRGB(pixelBuf, 0, canvasW, 0, i, canvasW, bandEnd - i);

            for (int k = 0; k < (bandEnd - i) * canvasW; k++) {
                // Each pixel becomes the average of its three channels; drawRGB without alpha
                // writes it back opaque.
                int c = ((pixelBuf[k] & 255) + ((pixelBuf[k] >> 8) & 255) + ((pixelBuf[k] >> 16) & 255)) / 3;
                pixelBuf[k] = (c) + (c << 8) + (c << 16);
            }
            g.drawRGB(pixelBuf, 0, canvasW, 0, i, canvasW, bandEnd - i, false);
        }
    }

    /**
     * Converts a fixed-point speed to km/h or mph depending on {@link #metric}; returns 0 for 0.
     */
    public static final int toDisplaySpeed(int units) {
        if (units == 0) {
            return 0;
        }
        int result;
        if (metric) {
            // Internal units are 2560 per 36 km/h: 7111 gives (255996 + 18) / 2560 = 100 km/h, and
            // the mph branch gives (156442 + 11) / 2560 = 61.
            result = (units * 36 + 18) / 2560;
        } else {
            result = (units * 22 + 11) / 2560;
        }
        return result;
    }

    /**
     * Formats a number with a space as thousands separator.
     */
    public static String formatScore(int score) {
        String v = "" + score;
        int i;
        // Only the last three digits are split off: 1234567 gives "1234 567".
        if ((i = v.length()) > 3) {
            v = v.substring(0, i - 3) + " " + v.substring(i - 3, i);
        }
        return v;
    }

    public static boolean isRaceOver() {
        // The race is over once lapCount passes lapTotal, or when type 0's [4] value has fallen to
        // 0 or below and no label is showing (labelId 18).
        if (lapCount <= lapTotal && (Racer.stats[0][4] > 0 || labelId != 18)) {
            return false;
        }
        return true;
    }

    /**
     * Tracks volume changes from the system UI.
     */
    public final void playerUpdate(Player volumePlayer, String event, Object eventData) {
        int level;
        // For volumeChanged the event data is the VolumeControl; a level of -1 (unknown) is
        // ignored.
        if ("volumeChanged".equals(event) && (level = ((VolumeControl) eventData).getLevel()) > -1) {
            volumeLevel = level;
        }
    }

}
