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
    public static int[] gearMap = {0, 2, 1, 3, 5, 4, 7, 6};
    public static int stateCode;
    public static Graphics graphics;
    public static InputStream resourceStream;
    public static int spare;
    public static long startTime;
    public static long startMillis;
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
    public static boolean exitRequested;
    public static int quitCode;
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
     * Race setup read by the loaders: [0] car id, [1] track id, [2] race mode, [3] index into
     * prizeMoney, and [4 + q] the chosen level (0..3) of part group q for q = 0..7. [4] is the
     * paint, and [8..11] are the levels loadCarAssets applies.
     */
    public static int[] settings;
    /**
     * Screens by navigation depth, with selections kept alongside in selectionStack; both hold 8
     * entries, so stackDepth must stay 0..7.
     */
    public static int[] screenStack;
    public static int[] selectionStack;
    public static int[][][] carData;
    public static String[] infoLines;
    public static Image[] sprites;
    public static int bonusIndex;
    public static boolean saveLoaded;
    public static int[] statCounters;
    public static boolean extraOption;
    public static boolean introSeen;
    public static boolean vibrateOn;
    public static boolean metric;
    public static int musicSetting;
    public static int volumeLevel;
    public static int totalScore;
    public static int engineLevel;
    public static int turboLevel;
    public static int tireLevel;
    public static int[] ownedBits;
    public static int engineBits;
    public static int turboBits;
    public static int tireBits;
    public static int[] newBits;
    public static int[] gearChoices;
    /**
     * Bonus meter, capped at 500.
     */
    public static int bonusA;
    /**
     * Progress towards the next nitro charge, in percent.
     */
    public static int nitroProgress;
    public static int raceScore;
    /**
     * While positive, awarded points are doubled.
     */
    public static int doubleScoreTimer;
    public static int nitroCount;
    public static int shownNitro;
    public static int penaltyTimer;
    public static int minorPenaltyTimer;
    public static int minorAwardTimer;
    public static int majorAwardTimer;
    public static int labelTimer;
    /**
     * Index of the text line shown in the HUD label.
     */
    public static int labelId;
    public static int shownLabelId;
    public static byte lapCount;
    public static long raceTime;
    public static int spareCounter;
    public static int boostSpeedTimer;
    public static boolean nitroArmed;
    public static short boostSpeed;
    public static Image trackImage;
    public static boolean brakeOn;
    public static int extraCount;
    public static int extraLimit;
    public static int extraValue;
    public static boolean pauseFlag;
    public static int extraTimer;
    /**
     * Scratch buffer for skipping: skipBytes and the backward seek read through it 1024 bytes at a
     * time.
     */
    public static byte[] readBuf;
    /**
     * Byte offset from the start of the pak file, header included; -1 while no pak is open.
     */
    public static int readPos;
    public static String openedPath;
    /**
     * Number of entries in the currently open pak archive.
     */
    public static int entryCount;
    /**
     * Offsets count from the end of the header table, so an entry's file position is its offset
     * plus headerSize.
     */
    public static int[] entryOffsets;
    /**
     * 2 + 4 * entryCount bytes: the entry count followed by one 32-bit offset per entry.
     */
    public static int headerSize;
    /**
     * Each size is the gap to the next entry's offset. The last entry has no successor, so its
     * size stays 0.
     */
    public static int[] entrySizes;
    public static PakChunk[] pakChunks;
    /**
     * Decoded images by pak slot (128 slots), each with 4 palette-variant cells.
     */
    public static Image[][] frameImages;
    /**
     * Raw image records by slot, in the layout built by loadPackEntry; each is freed once decoded.
     */
    public static byte[][] pakBytes;
    /**
     * Scratch ARGB buffer sized in runCase stage 20 to the largest rendered sprite frame;
     * drawStretchedStrip and grayscaleImage write into it.
     */
    public static int[] pixelBuf;
    public static int[][] spriteW;
    public static int[][] spriteH;
    public static int[][] spriteOffX;
    public static int[][] spriteOffY;
    /**
     * Per sprite slot: [0] is the chunk id and [1..n] are the frame ids rendered by loadResult.
     */
    public static int[][] spriteFrames;
    public static int[][][] spritePixels;
    public static Image[][][] spriteImages;
    /**
     * 2560 entries at 2048 per full turn (1.25 turns); values run about -2048..2048.
     */
    public static short[] sinTable;
    public static SpriteAnimator animMain;
    public static SpriteAnimator animB;
    public static SpriteAnimator animC;
    public static SpriteAnimator animD;
    public static SpriteAnimator animE;
    public static SpriteAnimator animF;
    public static SpriteAnimator animG;
    public static SpriteAnimator animHud;
    public static SpriteAnimator animI;
    public static byte pointsGained;
    public static byte lastPoints;
    public static int speedFactor;
    public static int sectionFactor;
    public static int scrollRate;
    public static int scoreMultiplier;
    public static int bonusShown;
    public static int bonusTarget;
    public static int bonusGoal;
    public static int boostLabelTimer;
    public static boolean menuLocked;
    public static int displayBonus;
    public static int displayBonusEnd;
    public static short[][] glyphIndex;
    public static short[][] glyphMetrics;
    public static byte[][] textLines;
    public static int scaleA;
    public static int scaleB;
    public static int baseSpeed;
    public static int baseSpeedFx;
    public static int viewCurve;
    public static int viewX;
    public static int viewY;
    public static int viewMin;
    public static int viewMax;
    public static int viewPos;
    public static int prevViewMin;
    public static int prevViewMax;
    public static int viewDepth;
    public static int viewPitch;
    public static int viewRoll;
    public static int viewHeight;
    public static int[] trackHeader;
    public static int trackSlot;
    public static Image backgroundImage;
    public static Image horizonImage;
    public static int horizonX;
    public static int horizonY;
    public static int backgroundHeight;
    public static int cameraX;
    public static int cameraY;
    public static int hudColor;
    public static int nearTint;
    public static int farTint;
    public static int extraColor;
    public static int trackParam;
    public static Image[][] roadImages;
    public static int roadH;
    public static int roadW;
    public static int roadStep;
    public static int gaugeSweep;
    public static int gaugeParam;
    public static int gaugeColor;
    public static int needleColor;
    public static int nitroBoxColor;
    public static byte gearCount;
    public static int gearBase;
    public static int gearStep;
    public static int gearStart;
    public static int gearLowCount;
    public static int gearExclusiveCount;
    public static int gearMaskHigh;
    public static int gearMaskLow;
    public static byte[] gearData;
    /**
     * Number of track segments.
     */
    public static int trackLength;
    public static byte[] segmentDx;
    public static byte[] segmentDy;
    public static byte[] segmentType;
    public static byte[][] backdropBitmaps;
    public static short objectGroupCount;
    public static byte[] objectGroupSizes;
    public static short[][][] objectGroups;
    public static int[] objectGroupParams;
    public static byte[][] propSprites;
    public static byte[][] propExtras;
    public static int[] propValues;
    public static int[] propSpeeds;
    public static int[] propRanges;
    public static byte[] propFlags;
    public static byte[] propTypes;
    public static short spawnCount;
    public static byte[] spawnProps;
    public static short[] spawnParams;
    public static short[] segmentObjects;
    public static int spawnCursor;
    public static int spawnLimit;
    public static int[] drawQueue;
    public static short[] queueCounts;
    public static short[][] queueItems;
    public static int[][] queueDepths;
    public static int visibleCount;
    public static int[] visibleList;
    public static int trackWidth;
    public static int trackMargin;
    public static int trackShoulder;
    public static int trackLaneWidth;
    public static int tunnelCount;
    public static int[] tunnelColors;
    public static short[] tunnelStarts;
    public static short[] tunnelEnds;
    public static int stripeColor;
    public static int kerbColor;
    public static int kerbShade;
    public static int grassColor;
    public static int grassShade;
    public static int stripeLength;
    public static int stripeGap;
    public static int stripeWidth;
    public static int[] pendingList;
    public static int[] roadScales;
    public static int playerCarSlot;
    public static int playerAnimSlot;
    public static int rivalCarSlot;
    public static int rivalAnimSlot;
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
    public static int collisionGap;
    public static byte trafficTypeCount;
    public static byte placeIndex;
    public static int spawnTimer;
    public static int spawnDelay;
    public static int spawnZone;
    public static int spawnIndex;
    public static boolean showTutorial;
    public static boolean transitionPending;
    public static byte transitionTarget;
    public static int transitionTimer;
    public static long lapStartTime;
    public static long sessionTime;
    public static boolean inTunnel;
    public static boolean tunnelDrawn;
    public static int rivalLead;
    public static int lapTotal;
    public static byte[] partPrices = {15, 16, 25, 22, 9, 16, 11, 33};
    public static byte[] partTiers = {0, 0, 0, 1, 1, 1, 2, 2};
    /**
     * totalScore needed for each level. The leading zeros are free levels, which is why the
     * defaults are tireLevel 2, turboLevel 2 and engineLevel 3.
     */
    public static int[] turboThresholds = {0, 0, 5000, 60000, 120000, 200000, 300000, 500000};
    public static int[] engineThresholds = {0, 0, 0, 50000, 100000, 150000, 225000, 300000, 400000, 600000};
    public static int[] tireThresholds = {0, 0, 20000, 90000};
    public static String[] gearLabels = {"V", "I", "L"};
    public static int[] scoreBonuses = {5000, 2500, 1000};
    /**
     * Indexed by settings[3] and shown in the mode 1 HUD.
     */
    public static int[] prizeMoney = {10000, 20000, 50000};
    /**
     * Image slots of each car's menu pictures, one row per car. updateCarImages treats [0] as the
     * painted body and [2] and [3] as optional overlays.
     */
    public static byte[][] menuSpriteIds = {{54, 55, 56, 57}, {58, 59, 60, 61}, {62, 63}, {64, 65, 66, 67}, {68, 69, 70, 71},
            {72, 73, 74, 75}, {76, 77, 78}, {79, 80}, {81, 82}, {83, 84}};
    public static boolean[] assetQueued = null;
    public static boolean[] assetDirect = null;
    public static byte[] assetSlot = null;
    public static boolean[] spriteSlotUsed = null;
    public static SpriteAnimator[][] spriteRefs = null;
    /**
     * Pairs of (car, other car): in mode 1 the rival drives upgradeMap[car * 2 + 1], so car 2
     * faces car 7.
     */
    public static byte[] upgradeMap = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
    /**
     * Pi in 16.16 fixed point.
     */
    public static int fullTurn = 205887;
    /**
     * Pi / 2 in 16.16, i.e. 102943.
     */
    public static int halfTurn = fullTurn / 2;
    public static int previousBonus;
    public static int copSpawnTimer;
    public static int patrolSpawnTimer;
    /**
     * Any class works for getResourceAsStream here, since every path is absolute.
     */
    public static Class resourceOwner = "".getClass();
    public static byte[] volumeSteps = {0, 33, 66, 100};
    /**
     * Music data indexed by track id (0..15).
     */
    public static byte[][] soundData;
    public static Player player;
    public static int playingId = -1;
    public static byte[] glyphWidths = {11, 11, 11, 7, 37, 37, 5, 13, 13, 13, 21, 29, 29, 29, 29, 37};
    /**
     * Ten-character field reused by every drawPaddedNumber call.
     */
    public static final byte[] digitBuf = new byte[10];
    /**
     * Pairs per shake mode m: [m * 2] is the amplitude in pixels and [m * 2 + 1] the cycles per
     * second. Only modes 0..3 fit the eight entries.
     */
    public static byte[] vibrateTable = {0, 1, 4, 6, 6, 6, 6, 8};
    public static byte vibeX;
    public static byte vibeY;
    /**
     * Packed x/y 3-bit indices into {@link #vibrateTable}.
     */
    public static byte vibeMode;
    public static short vibeDur;
    public static short vibeElapsed;
    public static short vibePhaseX;
    public static short vibePhaseY;
    public static byte shakeX = 0;
    public static byte shakeY = 0;
    /**
     * True while the constructor runs so that paint does nothing.
     */
    private static boolean constructing;
    /**
     * Copy of keyState latched at the end of each paint. Menu code reads this array, so each
     * release is seen as a negative entry exactly once.
     */
    public static byte[] keysPrev;
    /**
     * Per button: 0 means up, n > 0 means held for n frames (capped at 126), and a negative value
     * means released since the last paint.
     */
    public static byte[] keyState;
    public static int screen;
    public static int savedScreen;
    public static boolean quitting;
    public static Random rng;
    public static int rngValue;
    public static int boostTimer;
    public static boolean spareFlag;
    public static int[][] confetti = new int[12][2];
    public static int confettiCount = 0;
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
     * Screen y of the player's body, written by Racer.updateAnim; the aim line ends at hudY - 8.
     */
    public static int hudY;
    /**
     * Drift of the consumed-prop effect on the player's parts[3]: offsetX and offsetY scaled by
     * offsetScale / 40 (written by MenuScreens, read by Racer.updateAnim).
     */
    public static int offsetX;
    public static int offsetY;
    public static int offsetScale;
    /**
     * Sideways wind drift added to lateralStep in Racer.update.
     */
    public static int windOffset;

    /**
     * Only the first request is kept while one is pending; the transition and boost timers restart
     * with it.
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
    private static void loadResult(int slot, int chunkId, int imageSlot, int[] frameIds) {
        // Each frame is rendered through animB onto a magenta-filled mutable image, and the pixels
        // are kept as ARGB with the background keyed out. Both animB's chunk and graphics are
        // borrowed, so callers must rebind animB afterwards.
        PakChunk chunk;
        if (pakChunks[chunkId] == null) {
            chunk = new PakChunk(chunkId);
        } else {
            chunk = pakChunks[chunkId];
        }
        // The draw helpers all paint through the static graphics, so it points at the temporary
        // image and is restored at the end.
        Graphics saved = graphics;

        int[] off = new int[4];
        spritePixels[slot] = new int[frameIds.length][];
        spriteW[slot] = new int[frameIds.length];
        spriteH[slot] = new int[frameIds.length];
        spriteOffX[slot] = new int[frameIds.length];
        spriteOffY[slot] = new int[frameIds.length];
        spriteFrames[slot] = new int[frameIds.length + 1];

        animB.chunk = chunk;

        for (int i = 0; i < frameIds.length; i++) {
            animB.play(frameIds[i]);
            animB.seekFrame(0);
            animB.getFrameBounds(off);

            int w = animB.frameWidth;
            int h = animB.frameHeight;
            Image tmp = Image.createImage(w, h);
            graphics = tmp.getGraphics();
            fillRectColor(0xFF00FF, 0, 0, w, h); // clear with chroma

            // Negating the frame's bounds origin puts its top-left on pixel 0,0. The offsets are
            // kept so the sprite can be drawn back at its handle.
            int ox = -off[0];
            int oy = -off[1];
            animB.draw(ox, oy);

            int[] rgb = new int[w * h];
            tmp.getRGB(rgb, 0, w, 0, 0, w, h);
            // The key is read back from the top-left pixel rather than assumed to be 0xFF00FF,
            // since the device may store the fill as a nearby colour. The frame must leave that
            // corner uncovered.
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
            // Entry 0 holds the chunk id and entries 1..n the frame ids, hence the extra cell.
            spriteFrames[slot][i + 1] = frameIds[i];
            if (i == 0) {
                spriteFrames[slot][0] = chunkId;
            }
        }

        animB.currentImage = null;
        if (pakChunks[chunkId] == null) {
            // The chunk was opened only for this call.
            chunk.clear();
        }
        animB.chunk = null;
        graphics = saved;
        System.gc();
    }

    /**
     * Exceptions are swallowed, so a null image draws nothing.
     */
    public static final void drawImage(Image image, int x, int y, int anchor) {
        try {
            drawRegionClipped(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
        } catch (Exception ex) {
        }
    }

    /**
     * Clips by hand only for a LEFT | TOP anchor with no transform or a horizontal mirror;
     * anything else goes straight to drawRegion. Any exception, such as a region outside the
     * source, is swallowed.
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
                // Nothing overlaps the clip rectangle, so nothing is drawn.
                if (x_dest >= cx2) return;
                if (x_dest + width <= cx) return;
                if (y_dest >= cy2) return;
                if (y_dest + height <= cy) return;

                // Clip source region to fit within the clip rectangle
                if (trans == 2) { // mirrored
                    // Mirrored, destination column d shows source column x_src + width - 1 - d. A
                    // cut on the left therefore removes the right end of the source and x_src
                    // stays: x_dest -5 with width 20 becomes x_dest 0 with width 15.
                    if (x_dest < cx) {
                        int cut = cx - x_dest;
                        x_dest = cx;
                        width -= cut;
                    } else {
                        int right;
                        if ((right = x_dest + width) > cx2) {
                            width -= right - cx2;
                            // A cut on the right removes the left end of the source, so x_src
                            // advances by the same amount.
                            x_src += right - cx2;
                        }
                    }
                    // Vertical clipping is the same as when unmirrored.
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
        try {
            if (mirrored != 0) {
                // When mirrored, the handle is measured from the other edge.
                handleX = w - handleX;
            }
            int startX = x - handleX;
            int stripY = y - handleY;
            // Steps are 8.8 fixed-point source pixels per destination pixel: 32 source columns
            // drawn over w = 64 give stepX 128, so each column appears twice. A w or h of 0 throws
            // on the division, and the catch then draws nothing.
            int stepX = (srcW << 8) / w;
            int stepY = (srcH << 8) / h;
            int ax = 0;
            int ay = 0;
            if (mirrored != 0) {
                // Mirrored rows start at the last destination column's source position and walk
                // backwards.
                ax = (w - 1) * stepX;
                stepX *= -1;
            }

            // Only the road band is drawn: x 0..175 and y from 36 up to clipBottom.
            if (stripY < clipBottom && stripY + h > 36 && startX < 176 && startX + w > 0) {
                // Clip top
                if (stripY < 36) {
                    int delta = 36 - stripY;
                    h -= delta;
                    // Skips the source rows that fell above the clip.
                    ay = stepY * delta;
                    stripY = 36;
                }
                // Clip bottom
                if (stripY + h > clipBottom) {
                    h = clipBottom - stripY;
                }
                // Clip left
                if (startX < 0) {
                    int delta = 0 - startX;
                    w -= delta;
                    // Advances the source by the clipped columns; stepX is already negative when
                    // mirrored.
                    ax += stepX * delta;
                    startX = 0;
                }
                // Clip right
                if (startX + w > 176) {
                    w = 176 - startX;
                }

                int dstOffset = 0;
                for (int py = h; py != 0; py--) {
                    // Source index in 8.8: row (ay >> 8) times srcW, plus the column accumulator.
                    int xAcc = ((ay >> 8) * srcW << 8) + ax;
                    for (int px = w; px != 0; px--) {
                        // Nearest-neighbor sample
                        pix[dstOffset++] = src[xAcc >> 8];
                        xAcc += stepX;
                    }
                    ay += stepY;
                }
                // pix must hold the clipped w * h pixels. Alpha is processed, so keyed pixels (0)
                // stay transparent.
                graphics.drawRGB(pix, 0, w, startX, stripY, w, h, true);
                return;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }


    /**
     * Clips to the current clip rectangle before filling, and returns at once when there is no
     * overlap.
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
     * @param kc the corresponding key code for the key pressed
     */
    public final void keyPressed(int kc) {
        // Only one button counts as held. Pressing a new one turns every other held button into a
        // release.
        byte code = mapKeyToButton(kc);
        if (keyState[code] > 0) {
            return;  // already down
        }

        // Preserve the target key's phase while releasing all other held keys
        byte m = keyState[code];
        // Held buttons become negative, which paint latches as a release and then clears.
        for (byte i = 0; i < 15; i++) {
            if (keyState[i] > 0) {
                keyState[i] *= (byte) -1;  // flip all pressed -> released
            }
        }
        keyState[code] = m;

        // A release not yet latched is dropped, so the press starts at count 1.
        if (keyState[code] < 0) {
            keyState[code] = (byte) 0;
        }
        // The count stops at 126 so the byte cannot wrap.
        if (keyState[code] < 126) {
            keyState[code] += 1;
        }
    }


    /**
     * Responds to a keypad key being released.
     *
     * @param kc the corresponding key code for the key released
     */
    public final void keyReleased(int kc) {
        // Only a held button is marked; releasing a button that is up leaves it 0.
        byte code = mapKeyToButton(kc);
        if (keyState[code] > 0) {
            keyState[code] *= (byte) -1;
        }
    }


    /**
     * Maps a key code to an index of {@link #keyState}, falling back to the game action.
     *
     * @param key the key code pressed
     * @return the corresponding button index
     */
    private byte mapKeyToButton(int key) {
        // Button indices: 1 up, 2 down, 3 left, 4 right, 5 keys 1/7, 6 keys 3/9, 7 fire and 5, 8
        // right soft, 9 left soft, 10 *, 11 #, 14 key 0. Index 0 collects every unmapped key, and
        // all indices must stay below the 15 entries of keyState.
        switch (key) {
            case -7 -> { // right soft key
                return 8;
            }
            case -6 -> { // left soft key
                return 9;
            }
            case 35 -> { // #
                return 11;
            }
            case 42 -> { // *
                return 10;
            }
            case 48 -> { // 0
                return 14;
            }
            case 49, 55 -> { // 1, 7
                return 5;
            }
            case 50 -> { // 2
                return 1;
            }
            case 51, 57 -> { // 3, 9
                return 6;
            }
            case 52 -> { // 4
                return 3;
            }
            case 53 -> { // 5
                return 7;
            }
            case 54 -> { // 6
                return 4;
            }
            case 56 -> { // 8
                return 2;
            }
            default -> {
                // getGameAction throws for codes the device does not know; those codes map to 0.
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
     * @param upgs     whether the owned upgrades are applied
     */
    private static void loadCarAssets(int carIndex, Racer car, int[] out, boolean upgs) {
        // X.pak entry layout: two slot bytes, 5 speeds, 5 accelerations (the second one 16-bit),
        // 10 size bytes, 7 menu bytes, 32 part rows of three 16-bit values, then the paint count.
        // loadCarStats walks the same entry.
        openResource("/X.pak");
        seekResource(carIndex);
        car.reset(0, 0);
        try {
            out[0] = readU8();
            out[1] = readU8();
            for (int i = 0; i <= 4; i++) {
                int sp;
                // Signed byte, so 250 becomes -6; speeds are stored as 8.8.
                if ((sp = readU8()) > 127) {
                    sp = -(256 - sp);
                }
                car.speeds[i] = sp << 8;
            }

            for (int i = 0; i <= 4; i++) {
                int sp;
                if (i == 1) {
                    sp = readU16();
                } else {
                    sp = readU8() * 2;
                }
                // Converts to the internal speed unit that scaleToPixels maps back: a stored 100
                // gives (256000 + 18) / 36 = 7111, and scaleToPixels(7111) is 100 km/h.
                car.accels[i] = (sp * 2560 + 18) / 36;
            }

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

            // These 7 bytes are the menu stats loadCarStats reads after its 23-byte skip (2 + 5 +
            // 6 + 10).
            skipBytes(7);

            if (upgs) {
                // Base values the percentage upgrades are applied to
                short[] sizesCopy = new short[car.sizes.length];
                // Every upgrade adds a percentage of the unupgraded value, so several upgrades add
                // rather than compound.
                System.arraycopy(car.sizes, 0, sizesCopy, 0, sizesCopy.length);
                int[] speedsCopy = new int[car.speeds.length];
                System.arraycopy(car.speeds, 0, speedsCopy, 0, speedsCopy.length);
                int[] accelsCopy = new int[car.accels.length];
                System.arraycopy(car.accels, 0, accelsCopy, 0, accelsCopy.length);

                // Skips part rows 1..16 (16 rows * 3 values * 2 bytes). The 48 shorts that follow
                // are rows 17..32: four groups of four levels.
                skipBytes(96);

                short[] stats = new short[48];
                for (int i = 0; i < 48; i++) {
                    stats[i] = readShort();
                }
                int level = settings[8];
                // The row for level L of group g starts at stats[g * 12 + L * 3]. Its third value
                // holds the upgrade type in the top 3 bits and the percentage in the low 13. Level
                // 0 applies nothing.
                short entry = stats[0 + level * 3 + 2];
                int x = (entry & 0xe000) >> 13;
                int y = (entry & 0x1fff) >> 0;
                if (level > 0) {
                    applyUpgrade(car, x, y, sizesCopy, speedsCopy, accelsCopy);
                }

                level = settings[9];
                entry = stats[12 + level * 3 + 2];
                x = (entry & 0xe000) >> 13;
                y = (entry & 0x1fff) >> 0;
                if (level > 0) {
                    applyUpgrade(car, x, y, sizesCopy, speedsCopy, accelsCopy);
                }

                level = settings[10];
                entry = stats[24 + level * 3 + 2];
                x = (entry & 0xe000) >> 13;
                y = (entry & 0x1fff) >> 0;
                if (level > 0) {
                    applyUpgrade(car, x, y, sizesCopy, speedsCopy, accelsCopy);
                }

                level = settings[11];
                entry = stats[36 + level * 3 + 2];
                x = (entry & 0xe000) >> 13;
                y = (entry & 0x1fff) >> 0;
                if (level > 0) {
                    applyUpgrade(car, x, y, sizesCopy, speedsCopy, accelsCopy);
                }
            } else {
                // These are the same 192 bytes the upgrade branch consumes (96 skipped + 48
                // shorts), so both branches reach the paint count.
                skipBytes(192);
            }

            // This is the paint count, the same byte loadCarStats stores in carData[car][0][6].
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
        // Integer division truncates toward zero: 7111 at 15% adds 1066, and a negative pct
        // subtracts.
        out[index] += in[index] * pct / 100;
    }

    /**
     * Same as applyBonus for short stats; the sum is narrowed back to short.
     */
    private static void applyBonusShorts(short[] out, short[] in, int index, int pct) {
        out[index] += in[index] * pct / 100;
    }

    /**
     * Type 0 raises speeds[1]; 1 raises accels[1..4]; 2 trades speeds[1] for sizes[4]; 3 does the
     * reverse and adds a flat y * 10 to sizes[2]; 4 lowers sizes[0] and sizes[1]. Types 5..7 do
     * nothing.
     */
    private static void applyUpgrade(Racer car, int x, int y, short[] sizesCopy, int[] speedsCopy, int[] accelsCopy) {
        switch (x) {
            case 0 -> applyBonus(car.speeds, speedsCopy, 1, y);
            case 1 -> {
                applyBonus(car.accels, accelsCopy, 1, y);
                applyBonus(car.accels, accelsCopy, 2, y);
                applyBonus(car.accels, accelsCopy, 3, y);
                applyBonus(car.accels, accelsCopy, 4, y);
            }
            case 2 -> {
                applyBonus(car.speeds, speedsCopy, 1, -y);
                applyBonusShorts(car.sizes, sizesCopy, 4, y);
            }
            case 3 -> {
                applyBonus(car.speeds, speedsCopy, 1, y);
                applyBonusShorts(car.sizes, sizesCopy, 4, -y);
                car.sizes[2] += y * 10;
            }
            case 4 -> {
                applyBonusShorts(car.sizes, sizesCopy, 0, -y);
                applyBonusShorts(car.sizes, sizesCopy, 1, -y);
            }
            default -> {
            }
        }
    }


    /**
     * Loads the glyph index and metrics of the three fonts from W.pak.
     */
    private static void loadTextTables() {
        // W.pak entry 0 holds three fonts in turn: glyph count, highest character code, three
        // metrics, then one character code per glyph. A code maps to its glyph's frame index, and
        // -1 means no glyph, drawn as a space.
        glyphIndex = new short[3][];
        glyphMetrics = new short[3][3];

        openResource("/W.pak");
        seekResource(0);
        try {
            for (int sf = 0; sf < 3; sf++) {
                int i;
                int glyphCount = readU16();
                // One cell per code up to the highest, so the table is indexed directly by any
                // byte below its length.
                glyphIndex[sf] = new short[readU16() + 1];
                for (i = 0; i < 3; i++) {
                    // [0] / [1] / [2] = char spacing / line height / space width
                    glyphMetrics[sf][i] = readShort();
                }
                for (i = 0; i < glyphIndex[sf].length; i++) {
                    glyphIndex[sf][i] = (short) (-1);
                }
                for (i = 0; i < glyphCount; i++) {
                    glyphIndex[sf][readU16()] = (short) (i);
                }
            }
        } catch (Exception ignored) {
        }
        closeStream();
    }

    /**
     * One stage per call, so each step fits in a frame; the slots filled here are the ones
     * releaseAssets frees.
     */
    public static final void runLoadStep(int stage) {
        switch (stage) {
            case 0 -> {
                System.gc();
                MenuScreens.loadSpritePacks();
            }
            case 1 -> pakBytes[2] = loadPackEntry("/V.pak", 1);
            case 2 -> pakBytes[40] = loadPackEntry("/V.pak", 3);
            case 3 -> pakBytes[41] = loadPackEntry("/V.pak", 4);
            case 4 -> pakBytes[43] = loadPackEntry("/V.pak", 6);
            case 5 -> pakBytes[85] = loadPackEntry("/O.pak", 0);
            case 6 -> pakBytes[86] = loadPackEntry("/O.pak", 1);
            case 7 -> pakBytes[87] = loadPackEntry("/C0.pak", 0);
            case 8 -> pakBytes[100] = loadPackEntry("/Q.pak", 0);
            case 9 -> pakBytes[101] = loadPackEntry("/I.pak", 0);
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
     * Undoes runLoadStep: animators first so nothing still points at the chunks, then images, then
     * chunks.
     */
    public static final void releaseAssets() {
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
        // Worked layout for header 40, image 1000, slot size 48 and 4 slots: 6 + 40 + 48 + 1000 +
        // 192 = 1286 bytes. Slots sit at 6..197, the header at 198, the slot gap at 238 and the
        // rest at 286.
        byte[] record = null;
        try {
            openResource(filePath);
            seekResource(fileId);
            // The file stores header, then the image rest, then the slots; the reads below place
            // each part at its record position.
            int hdrSize = readU16();
            int imgSize = readU16();
            int strSize = readU16();
            int frmSize = readU16();
            record = new byte[6 + hdrSize + strSize + imgSize + frmSize * strSize];
            record[0] = (byte) (frmSize & 0xFF);
            record[1] = (byte) ((frmSize >> 8) & 0xFF);
            record[2] = (byte) (hdrSize & 0xFF);
            record[3] = (byte) ((hdrSize >> 8) & 0xFF);
            record[4] = (byte) (strSize & 0xFF);
            record[5] = (byte) ((strSize >> 8) & 0xFF);

            // Any short read gives null, so callers must check before decoding.
            if (readBytes(record, hdrSize, 6 + frmSize * strSize) != hdrSize) {
                return null;
            }
            if (readBytes(record, imgSize, 6 + frmSize * strSize + hdrSize + strSize) != imgSize) {
                return null;
            }
            if (readBytes(record, frmSize * strSize, 6) == frmSize * strSize) {
                return record;
            }
            return null;
        } catch (Exception exception) {
            // On an exception the partly filled record is returned, or null if the allocation
            // failed.
            return record;
        }
    }

    /**
     * Builds an image from one entry's data with a palette slot taken from another entry.
     */
    private static Image composeImage(int iw, int oh, int ow, int attach) {
        // Like loadImageFrame, but the palette slot comes from entry oh, whose slot size z may
        // differ from this entry's; the new array grows or shrinks by z - slots. Entry iw itself
        // is left unchanged.
        byte[] vv = pakBytes[iw];
        int i = vv[0] & 0xFF | (vv[1] & 0xFF) << 8;
        int h = vv[2] & 0xFF | (vv[3] & 0xFF) << 8;
        int slots = vv[4] & 0xFF | (vv[5] & 0xFF) << 8;
        byte[] pd = pakBytes[oh];
        int z = pd[4] & 0xFF | (pd[5] & 0xFF) << 8;

        // This is the start of iw's header. Its own slot gap is skipped by copying the rest from
        // srcOff + h + slots.
        int srcOff = 6 + i * slots;
        byte[] tmp = new byte[vv.length - srcOff + (z - slots)];
        System.arraycopy(vv, srcOff, tmp, 0, h);
        System.arraycopy(pd, 6 + ow * z, tmp, h, z);
        System.arraycopy(vv, srcOff + h + slots, tmp, h + z, vv.length - (srcOff + h + slots));
        Image newVv;
        newVv = Image.createImage(tmp, 0, tmp.length);

        // Flag 1 alone caches under all four cells of iw; with bit 2 also set, only cell 0 is
        // used, whatever palette was chosen.
        if ((attach & 1) != 0 && (attach & 2) == 0) {
            for (int ii = 0; ii < 4; ii++) {
                frameImages[iw][ii] = newVv;
            }
            return newVv;
        }
        if ((attach & 1) != 0 && (attach & 2) != 0) {
            frameImages[iw][0] = newVv;
        }
        return newVv;
    }

    /**
     * Creates the image of a pak entry using palette slot {@code imageId}; flag bit 1 caches it,
     * bit 2 caches it only under that slot.
     */
    public static final Image loadImageFrame(int fileId, int imageId, int imgType) {
        // Palette slot imageId is copied into the record's gap in place, so the record keeps the
        // last slot used. pakBytes[fileId] must still be loaded.
        byte[] vv = pakBytes[fileId];
        int i = vv[0] & 0xFF | (vv[1] & 0xFF) << 8;
        int h = vv[2] & 0xFF | (vv[3] & 0xFF) << 8;
        int l = vv[4] & 0xFF | (vv[5] & 0xFF) << 8;
        int offset = 6 + i * l;
        System.arraycopy(vv, 6 + l * imageId, vv, offset + h, l);
        // Decoding starts at the header: header, chosen slot and rest form one image file.
        Image image = Image.createImage(vv, offset, vv.length - offset);
        if ((imgType & 1) != 0 && (imgType & 2) == 0) {
            for (int w = 0; w < 4; w++) {
                frameImages[fileId][w] = image;
            }
            return image;
        }
        // With bit 2 set, imageId is also the cell index, so it must be 0..3.
        if ((imgType & 1) != 0 && (imgType & 2) != 0) {
            frameImages[fileId][imageId] = image;
        }
        return image;
    }

    public static final void releaseImage(int imageId) {
        for (int i = 0; i < 4; i++) {
            frameImages[imageId][i] = null;
        }
    }

    /**
     * Reads a paletted bitmap with a TGA-style header into {@code [w, h, 256 RGB palette entries, rows]}.
     */
    private static byte[] loadBitmapBytes(int fileId) {
        // Reads a TGA header: id length, two skipped type bytes, palette start and count, skipped
        // entry size, 4 skipped origin bytes, width, height, skipped depth and descriptor. Pixels
        // are read as one byte each.
        byte[] data;
        seekResource(fileId);
        try {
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

            // 2 size bytes, a 768-byte palette of 256 RGB triples, then w * h index bytes. Width
            // and height are kept as single bytes, so each must be below 256.
            data = new byte[770 + w * h];
            int dataOffset = 0;
            data[dataOffset++] = (byte) (w & 0xFF);
            data[dataOffset++] = (byte) (h & 0xFF);
            // Palette entries before the first stored one are black.
            for (; firstEntry != 0; firstEntry--) {
                data[dataOffset++] = 0;
                data[dataOffset++] = 0;
                data[dataOffset++] = 0;
            }
            for (; colorCount != 0; colorCount--) {
                // The file stores each entry as blue, green, red.
                int blue = readU8();
                int green = readU8();
                int red = readU8();
                data[dataOffset++] = (byte) red;
                data[dataOffset++] = (byte) green;
                data[dataOffset++] = (byte) blue;
            }
            // Rows are stored bottom-up unless bit 0x20 of the descriptor is set
            int si;
            if ((descriptor & 0x20) == 0) {
                // Bottom-up rows: the first row read lands at the last row's offset, 770 + (h - 1)
                // * w.
                si = (h - 1) * w + 768 + 2;
            } else {
                si = 770;
            }
            for (; h != 0; h--) {
                readBytes(data, w, si);
                if ((descriptor & 0x20) == 0) {
                    si -= w;
                } else {
                    si += w;
                }
            }
            return data;
        } catch (Exception innerEx) {
            // Any failure, including more than 256 palette entries in total, returns null.
            data = null;
        }

        return data;
    }

    /**
     * Marks a pak image slot for loading, either whole ({@code baseEntry}) or with one palette variant.
     */
    private static void setFlag(int slot, boolean baseEntry, int variant) {
        // The first request for a slot wins; later calls for the same slot are ignored.
        if (!assetQueued[slot]) {
            assetQueued[slot] = true;
            assetDirect[slot] = baseEntry;
            if (!baseEntry) {
                assetSlot[slot] = (byte) variant;
                return;
            }
            // -1 marks a slot decoded without a chosen variant.
            assetSlot[slot] = (byte) -1;
        }
    }

    /**
     * Registers an animator to be bound to pak chunk {@code pageIndex} once the chunk is loaded.
     */
    private static void addSprite(int pageIndex, SpriteAnimator anim) {
        // Up to four animators per chunk. null marks the chunk for loading without binding
        // anything and leaves the cell free; a fifth non-null entry throws.
        if (!spriteSlotUsed[pageIndex]) {
            spriteRefs[pageIndex] = new SpriteAnimator[4];
            spriteSlotUsed[pageIndex] = true;
        }
        int slot = 0;
        while (slot < 4 && spriteRefs[pageIndex][slot] != null) {
            slot++;
        }
        spriteRefs[pageIndex][slot] = anim;
    }

    public static final boolean runCase(int stage) {
        // One stage per call. The caller advances step, and stages 12 and 13 step it back to
        // repeat; the result is false only after stage 23. Order matters: stage 2 sets scaleA
        // before loadTrackData divides by it, and stage 11 queues the assets that stages 12 to 14
        // consume.
        switch (stage) {
            case 0 -> System.gc();
            case 1 -> textLines = loadStringTable(2);
            case 2 -> {
                drawQueue = new int[160];
                queueCounts = new short[20];
                queueItems = new short[20][10];
                queueDepths = new int[20][10];
                visibleList = new int[120];
                pendingList = new int[40];
                trackImage = Image.createImage(70, 60);
                assetQueued = new boolean[128];
                assetSlot = new byte[128];
                assetDirect = new boolean[128];
                spriteSlotUsed = new boolean[42];
                spriteRefs = new SpriteAnimator[42][];
                scaleA = 128;
                scaleB = 32768;
                baseSpeed = 1180;
                baseSpeedFx = baseSpeed << 8;
                cameraX = 0;
                cameraY = 0;
                saveLoaded = false;
            }
            case 3 -> {
                loadTrackData(settings[1]);
                trackSlot = trackHeader[0];
            }
            case 4 -> {
                // Track slot t pairs L(t - 4).pak at slot t with R(t - 4).pak at slot 108 + t, the
                // same cell as t - 4 + 112 in stage 12. For example, t 6 uses slots 6 and 114.
                pakBytes[trackSlot] = loadPackEntry("/L" + (trackSlot - 4) + ".pak", 0);
                pakBytes[108 + trackSlot] = loadPackEntry("/R" + (trackSlot - 4) + ".pak", 0);
                closeStream();
            }
            case 5 -> {
                backdropBitmaps = new byte[2][];
                openResource("/B" + settings[1] + ".pak");
                backdropBitmaps[0] = loadBitmapBytes(0);
                closeStream();
            }
            case 6 -> {
                openResource("/D" + settings[1] + ".pak");
                backdropBitmaps[1] = loadBitmapBytes(0);
                closeStream();
            }
            case 7 -> loadRaceImages();
            // This first pass only queues the prop assets; stage 17 renders them.
            case 8 -> loadPartImages(false);
            case 9 -> {
                pakBytes[85] = loadPackEntry("/O.pak", 0);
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
                // Chunk 31 is the one drawHud binds animB to; here it is only marked for loading.
                addSprite(31, null);
                addSprite(32, animE);
                addSprite(32, animF);
                addSprite(32, animG);
            }
            case 11 -> {
                int[] tmpInt2 = new int[2];

                playerRacer = new Racer(0, 5);
                // Mode 3 first reads car 10 without upgrades. The second load below (car 0,
                // upgrades applied) overwrites those stats, and its slots are the ones kept.
                if (settings[2] == 3) {
                    loadCarAssets(10, playerRacer, tmpInt2, false);
                } else {
                    loadCarAssets(settings[0], playerRacer, tmpInt2, true);
                }
                playerRacer.trackIndex = 0;
                playerRacer.progress = 0;
                if (settings[2] == 3) {
                    int[] tmpInt23 = new int[2];
                    loadCarAssets(0, playerRacer, tmpInt23, true);
                    playerCarSlot = tmpInt23[0];
                    playerAnimSlot = tmpInt23[1];
                    setFlag(playerCarSlot, true, -1);
                    addSprite(playerAnimSlot, null);
                    setFlag(97, false, 0);
                    addSprite(27, playerRacer.parts[0]);
                } else {
                    playerCarSlot = tmpInt2[0];
                    playerAnimSlot = tmpInt2[1];
                    setFlag(playerCarSlot, true, -1);
                    addSprite(playerAnimSlot, playerRacer.parts[0]);
                }
                addSprite(15, playerRacer.parts[1]);
                addSprite(16, playerRacer.parts[2]);
                addSprite(16, playerRacer.parts[4]);

                trafficRacers = new Racer[6];
                for (int i = 0; i < 6; i++) {
                    trafficRacers[i] = new Racer(4, 0);
                }

                pakBytes[99] = loadPackEntry("/U.pak", 0);
                addSprite(29, null);
                bonusRacer = new Racer(2, 0);
                bonusRacer.sizes = new short[10];
                bonusRacer.sizes[5] = 250;
                bonusRacer.sizes[6] = 350;

                int rivalCar = settings[0];
                if (settings[2] == 1) {
                    rivalCar = upgradeMap[rivalCar * 2 + 1];
                }
                if (settings[2] == 3) {
                    rivalCar = 0;
                }
                rivals = new Racer[2];
                for (int i = 0; i < 2; i++) {
                    rivals[i] = new Racer(1, 1);
                    loadCarAssets(rivalCar, rivals[i], tmpInt2, false);
                }
                // tmpInt2 still holds the slots of the last rival loaded, which all rivals share.
                if (settings[2] == 1 || settings[2] == 3) {
                    rivalCarSlot = tmpInt2[0];
                    rivalAnimSlot = tmpInt2[1];
                    setFlag(rivalCarSlot, true, -1);
                    addSprite(rivalAnimSlot, null);
                }

                copRacer = new Racer(3, 2);
                loadCarAssets(10, copRacer, tmpInt2, false);
                if (settings[2] != 3) {
                    setFlag(97, false, 0);
                    addSprite(27, copRacer.parts[0]);
                }
                patrolRacer = new Racer(5, 1);
                addSprite(28, patrolRacer.parts[0]);
                addSprite(15, animI);

                specialRacer = new Racer(6, 0);
                specialRacer.sizes = new short[10];
                specialRacer.sizes[5] = 500;
                specialRacer.sizes[6] = 350;
                pakBytes[111] = loadPackEntry("/H.pak", 1);
                closeStream();
                addSprite(41, null);
                System.gc();

                pakBytes[98] = loadPackEntry("/H.pak", 0);
                loadImageFrame(98, 0, 1);
                pakBytes[98] = null;

                // Only slots 87..96 are read here, slot i from C(i - 87).pak.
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
                // Stage 12 walks slots 100..110 from here.
                loadCursor = 100;
            }
            case 12 -> {
                int fileIdLoop = loadCursor;
                if (assetQueued[fileIdLoop]) {
                    // Queued prop images come from Q.pak entry slot - 100.
                    pakBytes[fileIdLoop] = loadPackEntry("/Q.pak", fileIdLoop - 100);
                }
                loadCursor++;
                // After slot 110 the cursor is back at 100 for stage 13, and the track backdrop
                // records from stage 4 are decoded and freed.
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
                int loopIndex = loadCursor;
                byte assetByte;
                // Only slots queued with a palette variant are decoded here; direct slots are
                // decoded by the stages that use them.
                if (assetQueued[loopIndex] && !assetDirect[loopIndex] && (assetByte = assetSlot[loopIndex]) >= 0) {
                    frameImages[loopIndex][assetByte] = null;
                    loadImageFrame(loopIndex, assetByte, 1);
                    pakBytes[loopIndex] = null;
                    System.gc();
                }
                loadCursor++;
                if (loadCursor >= 111) {
                    // The queue arrays are dropped, so setFlag must not run again until stage 2
                    // recreates them.
                    loadCursor = 0;
                    assetQueued = null;
                    assetSlot = null;
                    assetDirect = null;
                } else {
                    step--;
                }
            }
            case 14 -> {
                // Binds every registered animator to its newly loaded chunk and rewinds it to
                // frame 0.
                for (int slot = 0; slot < 42; slot++) {
                    if (spriteSlotUsed[slot]) {
                        pakChunks[slot] = new PakChunk(slot);
                        for (int frameId = 0; frameId < 4; frameId++) {
                            if (spriteRefs[slot][frameId] != null) {
                                spriteRefs[slot][frameId].chunk = pakChunks[slot];
                                spriteRefs[slot][frameId].variant = 0;
                            }
                        }
                    }
                }
                closeStream();
                System.gc();
            }
            case 15 -> {
                // Rivals use a paint different from the player's
                int used;
                // Draws from 0..auxByte - 1 until the value differs from the player's. With
                // fewer than two paints no other value exists and the loop does not end.
                for (used = settings[4]; used == settings[4]; used = randomRange(0, playerRacer.auxByte)) {
                }
                // Frames 7, 6 and 30 of the car animation go into sprite slot 1, shared by both
                // rivals.
                int[] tabs = new int[3];
                tabs[0] = 7;
                tabs[1] = 6;
                tabs[2] = 30;
                if (settings[2] != 1 && settings[2] != 3) {
                    loadImageFrame(playerCarSlot, used, 1);
                    loadResult(1, playerAnimSlot, playerCarSlot, tabs);
                    for (int i = 0; i < 2; i++) {
                        rivals[i].bindFrames(1);
                    }
                    releaseImage(playerCarSlot);
                } else {
                    loadImageFrame(rivalCarSlot, 0, 1);
                    loadResult(1, rivalAnimSlot, rivalCarSlot, tabs);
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
                    Image tmpImg_2 = Image.createImage(width, height);
                    Graphics savedGraphics = graphics;
                    graphics = tmpImg_2.getGraphics();
                    graphics.setColor(0xFF00FF);
                    // The magenta background is keyed out after all layers are drawn.
                    fillRectClipped(0, 0, width, height);
                    drawImage(frameImages[playerCarSlot][0], 0, 0, Graphics.LEFT | Graphics.TOP);
                    releaseImage(playerCarSlot);
                    System.gc();

                    // Each car has four image slots for its overlays, so car 3 uses 24..27. Slots
                    // +2 and +3 come from T entries 2 and 3, and +0/+1 from entry 0.
                    int loadSlot = 12 + settings[0] * 4;
                    int gearIdx;
                    if ((gearIdx = settings[7]) > 0) {
                        int fileId = loadSlot + 2;
                        pakBytes[fileId] = loadPackEntry("/T" + settings[0] + ".pak", 2);
                        // Part level n uses palette variant n - 1; level 0 draws no overlay.
                        loadImageFrame(fileId, gearIdx - 1, 1);
                        pakBytes[fileId] = null;
                        drawImage(frameImages[fileId][0], 0, 0, Graphics.LEFT | Graphics.TOP);
                        releaseImage(fileId);
                        System.gc();
                    }

                    int fuelIdx;
                    if ((fuelIdx = settings[6]) > 0) {
                        int fileId = loadSlot + 3;
                        pakBytes[fileId] = loadPackEntry("/T" + settings[0] + ".pak", 3);
                        loadImageFrame(fileId, fuelIdx - 1, 1);
                        pakBytes[fileId] = null;
                        drawImage(frameImages[fileId][0], 0, 0, Graphics.LEFT | Graphics.TOP);
                        releaseImage(fileId);
                        System.gc();
                    }

                    int bodyIdx;
                    if ((bodyIdx = settings[5]) > 0) {
                        int fileId = loadSlot + bodyIdx - 1;
                        pakBytes[fileId] = loadPackEntry("/T" + settings[0] + ".pak", 0);
                        // The body overlay takes the chosen paint from the car's own palette
                        // slots.
                        composeImage(fileId, playerCarSlot, settings[4], 1);
                        pakBytes[fileId] = null;
                        drawImage(frameImages[fileId][0], 0, 0, Graphics.LEFT | Graphics.TOP);
                        releaseImage(fileId);
                        System.gc();
                    }

                    // Turn the chroma background transparent
                    closeStream();
                    int[] paintPixels = new int[width * height];
                    tmpImg_2.getRGB(paintPixels, 0, width, 0, 0, width, height);
                    System.gc();
                    // Pixels are compared with magenta: the host's mutable images hold full colour,
                    // and its image graphics don't implement getDisplayColor.
                    int transRGB = 0xFF00FF;
                    for (int i = 0; i < width * height; i++) {
                        if ((paintPixels[i] & 16777215) == transRGB) {
                            // 0x00FFFFFF has alpha 0, so these pixels become transparent in the
                            // RGB image.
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
            case 17 -> loadPartImages(true);
            case 18 -> {
                loadImageFrame(111, 0, 1);
                int[] tabs = new int[1];
                tabs[0] = 0;
                // Frame 0 of chunk 41 goes into sprite slot 4, bound to specialRacer.
                loadResult(4, 41, 111, tabs);
                specialRacer.bindFrames(4);
                releaseImage(111);
                pakBytes[111] = null;
                System.gc();
            }
            case 19 -> {
                loadImageFrame(99, 0, 1);
                int[] tabs = new int[2];
                tabs[0] = 0;
                // tabs has two entries, both 0, so slot 2 gets frame 0 twice.
                loadResult(2, 29, 99, tabs);
                bonusRacer.bindFrames(2);
                pakBytes[99] = null;
                releaseImage(99);
                System.gc();
                System.gc();
            }
            case 20 -> {
                // Finds the largest frame area so pixelBuf can hold any single sprite; if none was
                // rendered, pixelBuf is left as it was.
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
                viewX = 0;
                viewY = 0;
                viewMin = 0;
                viewMax = 360;
                viewPos = 0;
                prevViewMin = viewMin;
                prevViewMax = viewMax;
                horizonX = 0;
                horizonY = 58;
                viewDepth = 500;
                viewHeight = 116;
                placeIndex = -1;
                bonusA = 0;
                penaltyTimer = 0;
                minorPenaltyTimer = 0;
                nitroProgress = 0;
                nitroCount = 2;
                boostTimer = 0;
                raceScore = 0;
                lapCount = 0;
                spawnCursor = 0;
                spawnIndex = 0;
                if (settings[2] == 0 && introSeen) {
                    showTutorial = true;
                } else {
                    showTutorial = false;
                }
                transitionPending = false;
                viewPos = playerRacer.lateral;
                pointsGained = 0;
                lastPoints = 0;
                labelId = 18;
                labelTimer = 0;
                bonusShown = 0;
                bonusTarget = 0;
                bonusGoal = 0;
                animHud.chunk = pakChunks[31];
                animHud.finished = true;
                finishReady = true;
                rankIndex = 0;
                MenuScreens.configureRivals();
                initRandomTable();
                raceTime = 0L;
                lapStartTime = 0L;
                // Three laps by default and two in mode 1. Mode 3 starts with 10000 points, which
                // scoring events take away, and with full nitro.
                lapTotal = 3;
                if (settings[2] == 1) {
                    rivalLead = 20;
                    lapTotal = 2;
                } else if (settings[2] == 3) {
                    raceScore = 10000;
                    nitroCount = 8;
                }
                // Starting at 1000 makes the first qualifying frame of each timed event score at
                // once.
                minorAwardTimer = 1000;
                majorAwardTimer = 1000;
                minorPenaltyTimer = 1000;
                penaltyTimer = 1000;
                nitroArmed = false;
                boostSpeedTimer = 0;
            }
            case 22 -> {
                // Music is stopped before the sound buffers for ids 4..15 are read.
                stopMusic();
                loadExtraTexture(6);
                loadExtraTexture(4);
                loadExtraTexture(5);
                loadExtraTexture(7);
                loadExtraTexture(8);
                loadExtraTexture(9);
                loadExtraTexture(10);
                loadExtraTexture(11);
                loadExtraTexture(12);
                loadExtraTexture(13);
                loadExtraTexture(14);
                loadExtraTexture(15);
            }
            case 23 -> {
                // Frees the remaining records and ends the sequence, setting exitRequested for the
                // caller.
                if (pakBytes != null) {
                    for (int i = 0; i < pakBytes.length; i++) {
                        pakBytes[i] = null;
                    }
                }
                exitRequested = true;
                return false;
            }
            default -> {
            }
        }
        return true;
    }

    public static final void releaseAll() {
        // Frees everything runCase built, and the sound buffers.
        trackHeader = null;
        menuLoaded = false;
        assetsLoaded = false;
        releaseAllTextures();

        trackImage = null;
        assetQueued = null;
        assetSlot = null;
        assetDirect = null;
        spriteSlotUsed = null;
        if (spriteRefs != null) {
            for (int i = 0; i < spriteRefs.length; i++) {
                spriteRefs[i] = null;
            }
            spriteRefs = null;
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
        pendingList = null;

        backgroundImage = null;
        horizonImage = null;
        segmentDx = null;
        segmentDy = null;
        segmentType = null;
        gearData = null;
        tunnelColors = null;
        tunnelStarts = null;
        tunnelEnds = null;
        propValues = null;
        propSpeeds = null;
        propRanges = null;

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
        spawnParams = null;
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
        roadScales = null;
        if (animMain != null) {
            animMain.currentImage = null;
            animMain.chunk = null;
        }
        if (animB != null) {
            animB.currentImage = null;
            animB.chunk = null;
        }
        if (animE != null) {
            animE.currentImage = null;
            animE.chunk = null;
        }
        if (animF != null) {
            animF.currentImage = null;
            animF.chunk = null;
        }
        if (animG != null) {
            animG.currentImage = null;
            animG.chunk = null;
        }
        if (animHud != null) {
            animHud.currentImage = null;
            animHud.chunk = null;
        }
        if (animI != null) {
            animI.currentImage = null;
            animI.chunk = null;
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
        // Traffic stats belong to the loaded track and are rebuilt by loadTrackData.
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
                // Chunk 0 stays loaded; pushScreen and drawPairSlots rebind animMain to it.
                if (pakChunks[i] != null && i != 0) {
                    pakChunks[i].clear();
                    pakChunks[i] = null;
                }
            }
        }
        if (frameImages != null) {
            for (int i = 0; i < frameImages.length; i++) {
                // Slot 40 keeps its images; unloadGameAssets may have cached variant 3 there.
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
        // Each car's menu records come from M<car>.pak, entry q into slot menuSpriteIds[car][q];
        // chunks 5..14 are the matching animations drawCarIcons uses.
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
     * Menu loading, one stage per call. With set, it also loads chunks 0..3, the text table and
     * sound ids 0..2.
     */
    public static final void loadStageAssets(int arg, boolean set) {
        switch (arg) {
            case 0 -> {
                if (screen == 2 && saveLoaded) {
                    loadMenuImages();
                }
            }
            case 1 -> {
                if (screen == 2 && saveLoaded) {
                    // randomRange(0, 2) gives 0 or 1, picking N0.pak or N1.pak into slot 52 or 53.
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
                if (set) {
                    pakChunks[0] = new PakChunk(0);
                    pakChunks[1] = new PakChunk(1);
                    pakChunks[2] = new PakChunk(2);
                    pakChunks[3] = new PakChunk(3);
                }
                animMain.chunk = pakChunks[0];
                animB.chunk = pakChunks[3];
            }
            case 11 -> {
            }
            case 12 -> {
                if (set) {
                    textLines = loadStringTable(0);
                }
            }
            case 13 -> {
                if (set) {
                    loadFrameSet(0, 10);
                    loadExtraTexture(1);
                    loadExtraTexture(2);
                    closeStream();
                }
            }
            case 14 -> {
                loadCarStats();
                closeStream();
                if (saveLoaded) {
                    // Unlocks are checked against the fresh carData and saved straight away.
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
                // unloadGameAssets can still decode variant 3.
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

    /**
     * Frees menu assets; fullPause also drops the sound buffers, chunks 1..3 and the text table.
     */
    public static final void unloadGameAssets(boolean fullPause) {
        if (fullPause) {
            releaseAllTextures();
        }
        animMain.currentImage = null;
        animMain.chunk = null;

        animB.currentImage = null;
        animB.chunk = null;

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
                // Flag 1 stores variant 3 in all four cells of slot 40 before the record is freed
                // below.
                loadImageFrame(40, 3, 1);
            }
            releaseTextTable();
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
                // Skips the 23 race bytes loadCarAssets reads: 2 slot bytes, 5 speeds, 5
                // accelerations (one 16-bit) and 10 sizes.
                skipBytes(23);
                carData[car][0] = new int[7];
                // [0] is speed; [1] is the top 4 bits of the next word, [2] its next 2 bits (an
                // index into gearLabels) and [3] its low 10 bits (power); [4] is acceleration in
                // tenths of a second and [5] weight. For example, 0x34B0 gives 3, 1 and 176.
                carData[car][0][0] = readU16();
                int engine = readU16();
                carData[car][0][1] = (engine & 0xf000) >> 12;
                carData[car][0][2] = (engine & 0xc00) >> 10;
                carData[car][0][3] = engine & 0x3ff;
                carData[car][0][4] = readS8();
                carData[car][0][5] = readU16();
                // Part rows 1..32 hold four levels for each of eight groups. [1] is the unlock
                // score in thousands (0xFFFF never unlocks) and [2] the upgrade word.
                for (int part = 1; part < 33; part++) {
                    carData[car][part] = new int[3];
                    for (int k = 0; k < 3; k++) {
                        carData[car][part][k] = readU16();
                    }
                }
                int colorCount = readU8();
                carData[car][0][6] = colorCount;
                carData[car][33] = new int[colorCount];
                for (int k = 0; k < colorCount; k++) {
                    // Paint colours, three bytes each, with alpha forced opaque.
                    carData[car][33][k] = readArgb();
                }
            } catch (Exception ex) {
            }
        }
        closeStream();
    }

    /**
     * P<id>.pak entry 0: a 16-bit line count, then per line a 16-bit length and its bytes.
     */
    public static final byte[][] loadStringTable(int id) {
        byte[][] table = null;
        openResource("/P" + id + ".pak");
        seekResource(0);
        try {
            short count = (short) readU16();
            table = new byte[count][];
            int i = 0;
            byte[] list;
            short length;
            while (i < count) {
                length = (short) (readU16());
                list = new byte[length];
                readBytes(list, list.length, 0);
                table[i] = list;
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
        // E<track>.pak entry 0 is read strictly in order, so each field sits right after the
        // previous one.
        openResource("/E" + trackId + ".pak");
        seekResource(0);
        trackHeader = new int[6];
        try {
            // Slot of the track's background image; slot - 4 also names its L and R paks.
            trackHeader[0] = readU8();
            hudColor = readArgb();
            nearTint = readArgb();
            farTint = readArgb();
            extraColor = readArgb();
            trackParam = readU16();
            trackHeader[1] = readU8();
            trackHeader[2] = readU8();
            trackHeader[3] = readU16();
            trackHeader[4] = readU16();
            trackHeader[5] = readU16();
            readArgb();
            readArgb();
            readArgb();
            gaugeSweep = readU16();
            gaugeParam = readU16();
            readU16();
            gaugeColor = readArgb();
            needleColor = readArgb();
            byte gearByte;
            // The top bit of the count byte is dropped.
            gearCount = (byte) ((gearByte = (byte) readU8()) & 127);
            gearData = new byte[gearCount];
            byte gearMasks = (byte) (readU8());

            // The gauge starts at 16% of the sweep, and the rest is split between gears: sweep 200
            // and 4 gears give base 32, step (168 * 2) / 4 = 84 and start -168 + 42 = -126.
            gearBase = gaugeSweep * 16 / 100;
            gearStep = (gaugeSweep - gearBase) * 2 / gearCount;
            // gearCount must be 2, 3 or 4: only those counts reset gearStart, any other keeps the
            // previous track's value before the half step is added, and 0 throws on the division
            // and ends the load.
            if (gearCount == 2) {
                gearStart = -gearStep;
            } else if (gearCount == 3) {
                gearStart = -gearStep - gearStep / 2;
            } else if (gearCount == 4) {
                gearStart = -2 * gearStep;
            }
            gearStart += gearStep / 2;
            // The high and low nibbles each mark gears by bit; gearExclusiveCount counts gears in
            // the low mask but not in the high one.
            gearMaskHigh = (byte) ((gearMasks & 0xF0) >>> 4) & 0xF;
            gearMaskLow = (byte) (gearMasks & 15);
            gearLowCount = 0;
            gearExclusiveCount = 0;
            for (int g = 0; g < gearCount; g++) {
                if (((gearMaskLow >> g) & 1) == 1) {
                    gearLowCount++;
                }
            }
            for (int g = 0; g < gearCount; g++) {
                if (((gearMaskLow & ~gearMaskHigh) >> g & 1) == 1) {
                    gearExclusiveCount++;
                }
            }
            nitroBoxColor = readArgb();
            trackLength = readU16();
            segmentDx = new byte[trackLength];
            segmentDy = new byte[trackLength];
            segmentType = new byte[trackLength];
            for (int seg = 0; seg < trackLength; seg++) {
                // Stored as signed bytes times 4, so 0xFE becomes -8; raw values must lie within
                // -32..31 to survive.
                segmentDx[seg] = (byte) (readS8() << 2);
                segmentDy[seg] = (byte) (readS8() << 2);
                segmentType[seg] = (byte) (readS8());
            }
            stripeColor = readArgb();
            kerbColor = readArgb();
            kerbShade = readArgb();
            grassColor = readArgb();
            grassShade = readArgb();
            stripeWidth = readU16();
            stripeGap = readU16();
            stripeLength = readU16();
            trackWidth = readU16();
            trackMargin = readU16();
            trackShoulder = readU16();
            trackLaneWidth = readU16();
            tunnelCount = readU16();
            // Tunnel arrays are null on tracks without tunnels.
            if (tunnelCount != 0) {
                tunnelColors = new int[tunnelCount];
                tunnelStarts = new short[tunnelCount];
                tunnelEnds = new short[tunnelCount];
                for (int t = 0; t < tunnelCount; t++) {
                    tunnelColors[t] = readArgb();
                    tunnelStarts[t] = readShort();
                    tunnelEnds[t] = readShort();
                }
            } else {
                tunnelColors = null;
                tunnelStarts = null;
                tunnelEnds = null;
            }

            int propCount;
            propValues = new int[propCount = readU16()];
            propSpeeds = new int[propCount];
            propRanges = new int[propCount];
            propFlags = new byte[propCount];
            propTypes = new byte[propCount];
            propSprites = new byte[propCount][];
            propExtras = new byte[propCount][];
            for (int p = 0; p < propCount; p++) {
                byte sprite0 = (byte) (readU8());
                byte sprite1 = (byte) (readU8());
                byte sprite2 = (byte) (readU8());
                byte extra0 = (byte) (readU8());
                byte extra1 = (byte) (readU8());
                byte extra2 = (byte) (readU8());
                // A first sprite byte of 0xFF means the prop has no sprite. Extras are kept if any
                // of the three bytes is set.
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
                propValues[p] = readU16();
                propSpeeds[p] = readU16();
                propRanges[p] = readU16();
                propFlags[p] = (byte) (readS8());
                propTypes[p] = (byte) (readS8());
                // With scaleA 128 this multiplies by 327680 / 12800 = 25.6, so a stored 100
                // becomes 2560. scaleA must be set before this runs, and stored values above 6553
                // overflow the product.
                propSpeeds[p] = propSpeeds[p] * 640 * 512 / (scaleA * 100);
            }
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
                    // Object records by kind: 0 has three bytes, 1 and 3 four words, 2 six words,
                    // 4 two words, and the kind is kept in [0]. Any other kind reads nothing and
                    // leaves the cell null.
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
            spawnParams = new short[spawnCount];
            for (int s = 0; s < spawnCount; s++) {
                spawnProps[s] = (byte) (readU8());
                spawnParams[s] = (short) (readU16());
            }

            segmentObjects = new short[trackLength];
            for (int seg = 0; seg < trackLength; seg++) {
                short value = (short) (readU16());
                // 0x6000 in the top nibble marks a spawn whose low 11 bits index spawnProps. Modes
                // 1 and 3 drop spawns whose prop's extra kind is not 0 or 1, so every spawned prop
                // needs extras.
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
            // Props use sprite slots 5 onward (see loadPartImages), hence 5 + propCount.
            spriteImages = new Image[5 + propCount][][];
            spritePixels = new int[5 + propCount][][];
            spriteW = new int[5 + propCount][];
            spriteH = new int[5 + propCount][];
            spriteOffX = new int[5 + propCount][];
            spriteOffY = new int[5 + propCount][];
            spriteFrames = new int[5 + propCount][];

            trafficTypeCount = (byte) (readU8());
            // The two rows beyond the traffic types are left zeroed.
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
                // Percent to 8.8: 150 becomes 384.
                Racer.stats[t][0] = (short) ((Racer.stats[t][0] << 8) / 100);
                Racer.stats[t][2] *= 1000;
            }

            roadScales = new int[9];
            roadScales[0] = 76800;
            roadScales[1] = 69120;
            roadScales[2] = 64000;
            roadScales[3] = 32768;
            roadScales[4] = 29184;
            roadScales[5] = 26880;
            roadScales[6] = 0;
            roadScales[7] = 2560;
            roadScales[8] = 5120;
            inTunnel = false;
            tunnelDrawn = false;
        } catch (Exception exception) {
        }

        closeStream();
    }

    /**
     * Queues (first pass) or renders (second pass) the sprites of the track props.
     */
    private static void loadPartImages(boolean bs) {
        // Called twice. With bs false it registers chunks and queues extra images; with bs true it
        // decodes each prop's Q.pak image, renders its one frame into sprite slot 5 + idx and
        // frees the sprite table.
        int[] tabs = new int[1];
        if (bs) {
            for (int idx = 0; idx < propSprites.length; idx++) {
                if (propSprites[idx] != null) {
                    // propSprites entries are [chunk, image slot, frame]; image slots map to Q.pak
                    // entry slot - 100.
                    byte imageId = propSprites[idx][1];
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
                if (bs) {
                    tabs[0] = frameId;
                    loadResult(5 + idx, chunkId, imageId, tabs);
                } else {
                    addSprite(chunkId, null);
                }
                // Props with flag bit 2 also queue their extra image (palette variant 0) and its
                // chunk, on the first pass only.
                if ((propFlags[idx] & 2) != 0 && propExtras[idx] != null) {
                    byte extraChunk = propExtras[idx][0];
                    byte extraImage = propExtras[idx][1];
                    if (extraChunk >= 0 && !bs) {
                        setFlag(extraImage, false, 0);
                        addSprite(extraChunk, null);
                    }
                }
            }
        }
        if (bs) {
            for (int idx = 0; idx < propSprites.length; idx++) {
                if (propSprites[idx] != null) {
                    byte imageId = propSprites[idx][1];
                    if (frameImages[imageId][0] != null) {
                        releaseImage(imageId);
                    }
                    propSprites[idx] = null;
                }
            }
            // propSprites is null afterwards, so a second bs pass would throw.
            propSprites = null;
        }
        System.gc();
    }

    private static void loadRaceImages() {
        // Row widths run from 22 to 718 in steps of 12, giving (718 - 22) / 12 + 1 = 59 images per
        // texture, matching the array size.
        roadW = 22;
        roadH = 718;
        roadImages = new Image[2][59];
        roadStep = 1;
        byte[][] expanded = new byte[2][];
        expandBitmaps(expanded, backdropBitmaps);
        buildRoadImages(expanded, roadImages, roadH, roadW, roadStep, nearTint, farTint, trackHeader[5], trackHeader[4], trackHeader[3]);
        // The paletted sources are no longer needed once every row is an RGB image.
        backdropBitmaps[1] = null;
        backdropBitmaps[0] = null;
        backdropBitmaps = null;
        expanded[1] = null;
        expanded[0] = null;
        trackHeader = null;
        System.gc();
    }

    /**
     * Doubles each bitmap's width by appending the mirrored left half to every row.
     */
    private static void expandBitmaps(byte[][] texData, byte[][] images) {
        for (int texIdx = 0; texIdx < 2; texIdx++) {
            int posSrc;
            int posTex;
            // The doubled width is stored in one byte, so the source width must be below 128.
            int w = images[texIdx][0] & 0xFF;
            int h = images[texIdx][1] & 0xFF;
            int newWidth = w * 2;
            texData[texIdx] = new byte[770 + newWidth * h];
            texData[texIdx][0] = (byte) newWidth;
            texData[texIdx][1] = (byte) h;
            System.arraycopy(images[texIdx], 2, texData[texIdx], 2, 768);
            posSrc = 770;
            posTex = 770;
            for (int i = 0; i < h; i++) {
                System.arraycopy(images[texIdx], posSrc, texData[texIdx], posTex, w);
                posSrc += w;
                posTex += newWidth;
            }
            // The second pass writes each row's left half, reversed, into its right half.
            posSrc = 770;
            posTex = 770 + newWidth - 1;
            for (int i = 0; i < h; i++) {
                int q = newWidth >> 1;
                while (q != 0) {
                    texData[texIdx][posTex--] = texData[texIdx][posSrc++];
                    q--;
                }
                // Moves from a row's midpoint back to the next row's last byte: + 2w + w.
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
        // One 1-pixel-high image per width, from minWidth to maxWidth in steps of 12, taken from
        // the doubled textures.
        int[] scanLine = new int[maxWidth * 2];
        int[] paletteOut = new int[256];

        for (int texIdx = 0; texIdx < 2; texIdx++) {
            int texH = texData[texIdx][1] & 0xFF;
            int roadX = 0;
            int y = minWidth;
            int tint = 0;

            while (y <= maxWidth) {
                int amount = 0;

                // Widths at or above nearStart fade towards nearColor, reaching it fully at
                // maxWidth; widths at or below farEnd fade towards farColor, fully at minWidth.
                // Widths in between use the plain palette.
                if (y >= nearStart) {
                    amount = (y - nearStart << 8) / (maxWidth - nearStart);
                    tint = nearColor;
                } else if (y <= farEnd) {
                    amount = (farEnd - y << 8) / (farEnd - minWidth);
                    tint = farColor;
                }
                if (amount != 0) {
                    buildPalette(paletteOut, texData[texIdx], tint, amount, -1);
                } else {
                    buildPaletteSimple(paletteOut, texData[texIdx], -1);
                }

                // Narrower rows sample rows further down the texture, wrapped to its height: width
                // 100, texH 64 and depth 1000 give 2560 * 63 / 1000 % 64 = 33.
                int texRow = 256000 / y * (texH - 1) / depth % texH;

                fillRow(scanLine, paletteOut, texData[texIdx], 0, y, texRow);

                System.arraycopy(scanLine, 0, scanLine, y, y);
                Image vv = Image.createRGBImage(scanLine, y, rowHeight, false);
                roadImages[texIdx][roadX] = vv;
                y += 12;
                roadX++;
            }
        }

        System.gc();
    }

    /**
     * Fills a symmetric scanline from one texture row, interpolating between neighbouring texels.
     */
    private static void fillRow(int[] dst, int[] table, byte[] ptable, int srcStep, int len, int texRow) {
        // Each sample is written at both the left index and its mirror, so only the first half of
        // the texture row is walked; delta is texels per pixel in 8.8.
        int full = len;
        int texW = ptable[0] & 0xFF;
        int srcPos = (texW * texRow + 768 + 2) << 8;
        int delta = (texW << 8) / len;
        int mul = srcPos + (delta >> 1);

        for (; len >= full / 2; len--) {
            // Neighbours are blended by the 8-bit fraction; an exact texel or the last byte uses
            // the texel as is.
            if ((mul & 0xFF) > 0 && mul >> 8 < ptable.length - 1) {
                int fx = mul & 0xFF;
                int a1 = table[(ptable[mul >> 8] & 0xFF)];
                int a2 = table[(ptable[(mul >> 8) + 1] & 0xFF)];
                int color = ((a1 & 0xFF) * (255 - fx) + (a2 & 0xFF) * fx) / 255 & 0xFF
                        | ((a1 & 0xFF00) * (255 - fx) + (a2 & 0xFF00) * fx) / 255 & 0xFF00
                        | ((a1 & 0xFF0000) * (255 - fx) + (a2 & 0xFF0000) * fx) / 255 & 0xFF0000
                        | ((a1 & ~0xFFFFFF) * (255 - fx) + (a2 & ~0xFFFFFF) * fx) / 255 & ~0xFFFFFF;
                dst[srcStep++] = color;
                dst[len] = color;
            } else {
                dst[srcStep++] = table[(ptable[mul >> 8] & 0xFF)];
                dst[len] = table[(ptable[mul >> 8] & 0xFF)];
            }
            mul += delta;
        }
    }

    /**
     * Builds an opaque ARGB palette blended towards {@code tint} by {@code amount}/256.
     */
    private static void buildPalette(int[] out, byte[] in, int tint, int amount, int transparentIndex) {
        // Each channel becomes (tint * amount + c * (256 - amount)) >> 8: red tint, amount 64 and
        // source 100 give 138.
        int rm = (tint >> 16 & 0xFF) * amount;
        int gm = (tint >> 8 & 0xFF) * amount;
        int bm = (tint & 0xFF) * amount;
        int keep = 256 - amount;
        // The palette starts after the two size bytes.
        int ii = 2;

        for (int idx = 0; idx < 256; ) {
            int r = in[ii++] & 0xFF;
            int g = in[ii++] & 0xFF;
            int b = in[ii++] & 0xFF;
            if (idx == transparentIndex) {
                out[idx++] = 0;
                continue;
            }
            out[idx++] = 0xFF000000 | rm + r * keep >> 8 << 16 | gm + g * keep >> 8 << 8 | bm + b * keep >> 8;
        }
    }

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
     * percent1 is out of 255, not 100, and is capped there. Blending 0xFF0000 with 0x0000FF at 128
     * gives 0xFF80007F.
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
     * 16.16 multiply through a long so the product cannot overflow: 0x18000 * 0x20000 (1.5 * 2)
     * gives 0x30000.
     */
    public static int fixedMul(int u, int u1) {
        long product = (long) u * u1;
        return (int) (product >> 16);
    }

    /**
     * Polynomial sine approximation in 16.16 fixed point.
     */
    public static int sinFixed(int rad) {
        // Folds the angle into 0..pi/2: the second quarter mirrors, and the third and fourth
        // negate. Angles from 2pi up to 2.5pi land in the last branch with a negative argument;
        // the polynomial is odd, so the result is still the sine. Negative input is not folded.
        boolean neg = false;
        if (rad > halfTurn && rad <= fullTurn) {
            rad = (fullTurn - rad);
        } else if (rad > fullTurn && rad <= fullTurn + halfTurn) {
            rad = rad - fullTurn;
            neg = true;
        } else if (rad > fullTurn + halfTurn) {
            rad = (fullTurn << 1) - rad;
            neg = true;
        }

        // sin x is approximated as x - (10882 / 65536) x^3 + (498 / 65536) x^5, evaluated in
        // Horner form. At pi/2 (102943) the result is close to 65536.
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
            // Entry i is the angle i * 2pi / 2048. The 2560 entries reach 2.5pi, so a quarter-turn
            // offset stays in range. The largest product, 2559 * 205887 * 2 = 1053729666, still
            // fits an int.
            sinTable = new short[2560];
            for (int i = 0; i < 2560; i++) {
                int rad = i * fullTurn * 2 / 2048;
                // The 16.16 sine is shifted by 4 and halved, so a peak of 65536 becomes 2048.
                sinTable[i] = (short) ((sinFixed(rad) >> 4) / 2);
            }
        } catch (Exception e) {
        }

        System.gc();
    }

    /**
     * Angle is in 256ths of a turn. Adds 512 entries (a quarter turn) to angle * 8 and wraps to
     * 0..2047, so it returns the table value a quarter turn ahead of cosLookup for the same angle.
     * The value is doubled to about ±4096 (4.12 fixed point).
     */
    public static final int sinLookup(int angle) {
        return sinTable[512 + (angle * 2048 >> 8) & 0x7FF] << 1;
    }


    /**
     * Reads entry a * 8 with no wrap, the table value at a 256ths of a turn; a must be 0..319 to
     * stay inside the 2560 entries. The value is doubled as in sinLookup.
     */
    public static final int cosLookup(int a) {
        return sinTable[a * 2048 >> 8] << 1;
    }

    public static final void drawHeaderBar(int x, int y) {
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
        drawImage(frameImages[3][0], x, y + 1 + rowHeight * selection + glyphMetrics[0][1] / 2, Graphics.LEFT | Graphics.TOP);
        // animB is rebound to chunk 3 for the cursor sprite and stays bound afterwards.
        if (selected) {
            animB.chunk = pakChunks[3];
            drawSpriteAt(1, x, y + 1 + rowHeight * selection);
        }
    }

    public static final void drawLabelRow(int y, int rowHeight) {
        drawRectColor(0, 14, y + 1 + rowHeight * selection - glyphMetrics[0][1] / 2, 148, glyphMetrics[0][1]);
        fillRectColor(2043745, 15, y + 2 + rowHeight * selection - glyphMetrics[0][1] / 2, 147, glyphMetrics[0][1] - 1);
    }

    public static final void drawPairSlots(int index1, int index2) {
        // Draws the soft-key labels bottom left and right, and -1 hides one; animMain is left on
        // chunk 0, frame 0 for later text.
        animB.chunk = pakChunks[3];
        animMain.chunk = pakChunks[1];
        animMain.variant = 0;
        if (index1 != -1) {
            drawSpriteAt(2, 0, 220);
            drawByteText(textLines[index1], 1, 8, 218, 36);
        }

        if (index2 != -1) {
            drawSpriteAt(3, 176, 220);
            drawByteText(textLines[index2], 1, 167, 218, 40);
        }
        animMain.chunk = pakChunks[0];
        animMain.variant = 0;
    }

    public static final boolean anyKeyHeld() {
        // True when any button other than 0 was released in the latched frame. Button 0 collects
        // unmapped keys and is ignored.
        for (int i = 1; i < 15; i++) {
            if (keysPrev[i] < 0) {
                return true;
            }
        }
        return false;
    }

    public static final void clearKeyState() {
        for (int i = 0; i < 15; i++) {
            keysPrev[i] = (byte) 0;
            keyState[i] = (byte) 0;
        }
    }

    public static final int updateMenuSelection(int max) {
        // Acts on releases in keysPrev. Returns 0 while navigating or idle, 1 on fire or the right
        // soft key, and -1 on the left soft key; up and down wrap around max rows.
        if (keysPrev[1] < 0) {
            selection = (selection == 0 ? max - 1 : selection - 1);
            return 0;
        }

        if (keysPrev[2] < 0) {
            selection = (selection == max - 1 ? 0 : selection + 1);
            return 0;
        }

        if (keysPrev[7] >= 0 && keysPrev[8] >= 0) {
            if (keysPrev[9] < 0) {
                // Marks the live soft key as released so it is not seen again.
                cMIDlet.gameScreen.keyReleased(-6);
                return -1;
            }
            return 0;
        }

        cMIDlet.gameScreen.keyReleased(-7);
        return 1;
    }

    public static final void pushScreen() {
        // Call after screen is set to the new screen: the old selection is saved at the current
        // depth, then the new screen is recorded one level deeper. Depth may not pass 7.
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
        // Returns to the screen and selection recorded one level up; at depth 0 the index would go
        // to -1 and throw.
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
        screenStack[stackDepth] = 0;
        stackDepth--;
        screen = screenStack[stackDepth];
        selection = selectionStack[stackDepth];
        System.gc();
    }

    public static final int computeScroll(int start) {
        // Offset in 20-pixel rows. Going forward, start 8 with scrollPos 1 gives 3 rows, i.e. 60;
        // when returning, the offset is zero or negative.
        if (popping) {
            int v = -(start - (scrollPos - 1));
            if (v < 0) {
                v = 0;
            }
            return v * -20;
        }
        int x = (start - 5) + (scrollPos - 1);
        if (x < 0) {
            x = 0;
        }
        return x * 20;
    }

    public static final void loadUpgradeLevels() {
        // gearChoices packs eight 4-bit groups, one per part group, with a single bit for the
        // chosen level, so level 2 of group 3 is bit 14. If a group had several bits set, the
        // highest wins.
        int idx = settings[0];
        for (int q = 0;
             q < 32;
             q++) {
            if ((gearChoices[idx] & 1 << q) != 0) {
                settings[4 + q / 4] = q % 4;
            }
        }
    }

    public static final void saveUpgrades() {
        // Clears each group's nibble before setting its one bit, keeping the one-hot form
        // loadUpgradeLevels expects.
        int idx = settings[0];
        for (int q = 0; q < 8; q++) {
            int v = settings[4 + q];
            gearChoices[idx] &= ~(15 << q * 4);
            gearChoices[idx] |= 1 << q * 4 + v;
        }
    }

    public static final void updateCarImages() {
        // Locked cars (idx >= engineLevel) use palette slot carData[idx][0][6], one past the last
        // paint index; unlocked cars use the chosen paint. Overlays for levels above 0 use variant
        // level - 1.
        int idx = settings[0];
        for (int i = 0; i < menuSpriteIds[idx].length; i++) {
            if (i == 0) {
                int v;
                if (idx >= engineLevel) {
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
        // Modifiers are percentages summed over part groups 1..7 of the selected car, then applied
        // to car idx's base values. A locked car shows ????.
        int speedMod = 0,
                powerMod = 0,
                accelMod = 0,
                weightMod = 0;
        if (idx < engineLevel) {
            for (int q = 1; q < 8; q++) {
                int v = settings[4 + q];
                int y;
                // Row q * 4 + 1 + v is level v of group q. Its [2] word holds the type in the top
                // 3 bits and the percentage in the low 13.
                if ((y = carData[settings[0]][q * 4 + 1 + v][2]) != 0) {
                    int x = (y & 0xe000) >> 13; // upgrade type in the top 3 bits
                    y &= ~0xe000;
                    if (x == 0) {
                        accelMod -= y / 2;
                        powerMod += y;
                    } else if (x == 1) {
                        speedMod += y;
                        powerMod += y;
                    } else if (x == 2) {
                        weightMod += y;
                        accelMod += y / 2;
                    } else if (x == 3) {
                        weightMod -= y;
                        accelMod -= y / 2;
                    }
                }
            }

            int speed = carData[idx][0][0] + carData[idx][0][0] * speedMod / 100;
            int power = carData[idx][0][3] + carData[idx][0][3] * powerMod / 100;
            int accel = carData[idx][0][4] + carData[idx][0][4] * accelMod / 100;
            int weight = carData[idx][0][5] + carData[idx][0][5] * weightMod / 100;
            if (!metric) {
                // km/h to mph: 300 becomes 186.
                speed = speed * 62139 / 100000;
            }
            infoLines[0] = new String(speed + (metric ? " KM/H" : " MPH"));
            // For example, gear index 1, top bits 3 and power 176 read "I3 176 HP".
            infoLines[1] = new String(gearLabels[carData[idx][0][2]] + carData[idx][0][1] + " " + power + " HP");
            infoLines[2] = new String(weight + " KG");
            // Acceleration is kept in tenths, so 57 reads "5,7 S".
            infoLines[3] = new String((accel / 10) + "," + (accel % 10) + " S");
            return;
        }
        infoLines[0] = "????";
        infoLines[1] = "????";
        infoLines[2] = "????";
        infoLines[3] = "????";
    }

    public static final void drawCarIcons(int idx, int x, int y) {
        // animB is left bound to the car's chunk 5 + idx.
        animB.chunk = pakChunks[5 + idx];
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
        // A level counts once its threshold is reached; newly reached levels set their bit, and
        // the number gained goes to statCounters[24..26]. For example, totalScore 100000 meets the
        // first five engine thresholds, so starting from level 3 it sets bits 3 and 4 and records
        // 2.
        int q;
        for (q = 0; q < 4
                && totalScore >= tireThresholds[q]; q++) {
            if (q >= tireLevel) {
                tireBits |= 1 << q;
            }
        }
        if (tireLevel < q) {
            statCounters[24] = q - tireLevel;
            tireLevel = q;
        }
        int t;
        for (t = 0; t < 8
                && totalScore >= turboThresholds[t]; t++) {
            if (t >= turboLevel) {
                turboBits |= 1 << t;
            }
        }
        if (turboLevel < t) {
            statCounters[25] = t - turboLevel;
            turboLevel = t;
        }
        int e;
        for (e = 0; e < 10
                && totalScore >= engineThresholds[e]; e++) {
            if (e >= engineLevel) {
                engineBits |= 1 << e;
            }
        }
        if (engineLevel < e) {
            statCounters[26] = e - engineLevel;
            engineLevel = e;
        }
        for (int v = 0; v < 10; v++) {
            for (int idx = 0; idx < 32; idx++) {
                int x;
                // A part unlocks when totalScore exceeds its price in thousands; 0xFFFF never
                // unlocks. newBits marks the part as newly available, and statCounters[27] counts
                // such parts.
                if (carData[v][1 + idx][1] != 0xFFFF && (ownedBits[v] & (1 << idx)) == 0
                        && (x = carData[v][1 + idx][1] * 1000) < totalScore) {
                    statCounters[27]++;
                    ownedBits[v] |= 1 << idx;
                    newBits[v] |= 1 << idx;
                }
            }
        }
    }

    private static void awardPoints(boolean negative, int base, int bonusDelta, int nitroDelta, int primaryIndex, int secondaryIndex) {
        // Points are doubled while doubleScoreTimer runs. In mode 3 a negative event takes points
        // from raceScore, clamped at 0, so a negative base such as -250 adds instead; elsewhere
        // the base is simply added. For example, base 100 doubled takes 10000 to 9800 in mode 3.
        int delta = base * (doubleScoreTimer > 0 ? 2 : 1);
        bonusA += bonusDelta;
        nitroProgress += nitroDelta;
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
        if (secondaryIndex != -1) {
            statCounters[secondaryIndex]++;
        }
    }

    public static final void onRaceEvent(int event) {
        int mode = settings[2];
        switch (event) {
            case 1 -> {
                // Timed events collect frame time and score once per full second, carrying the
                // excess.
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
                // 14222 is 200 km/h by scaleToPixels; nitro progress grows by one per 256 units
                // above it.
                if (playerRacer.speed > 14222) {
                    awardPoints(false, 50, 3, 1 * ((playerRacer.speed - 14222) / 256), 17, -1);
                }
            }
            case 8 -> {
                // 10667 is 150 km/h. Each 256 units above it add 10 points to a base of 50, so
                // 2560 over gives 150.
                if (mode != 3 && playerRacer.speed > 10667) {
                    boostSpeed = (short) ((playerRacer.speed - 10667 >> 8) * 10 + 50);
                    awardPoints(true, boostSpeed, 5, 2, 19, -1);
                    playEffect(14, 1);
                    nitroArmed = true;
                    boostSpeedTimer = 4000;
                }
            }
            case 9 -> awardPoints(true, 100, 2, 4, 11, 10);
            case 10, 26 -> awardPoints(true, 50, 5, 4, 9, 8);
            case 11, 12, 13, 14, 27 -> {
                int points = 250;
                // Event 27 scores as event 14 with the sign flipped.
                if (event == 27) {
                    points = -250;
                    event = 14;
                }
                awardPoints(true, points, 5, 15, 7, 6);
            }
            case 15, 16 -> awardPoints(true, 250, 5, 6, 7, 6);
            case 18 -> {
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
        if (bonusA > 500) {
            bonusA = 500;
        }
        // Full progress converts to whole charges and the remainder is dropped, so 230 gives 2
        // charges and 0 progress. Charges cap at 8, where progress is held at 0.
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
        // Event e shows text line e + 18 for 1000 ms, and a higher line replaces a running label.
        // Events 1..5 only relabel once labelTimer has fallen to -3000 or below.
        if (event >= 1 && (labelTimer <= 0 || event + 19 - 1 > labelId)) {
            if (event <= 5 && labelTimer > -3000) {
                return;
            }
            labelId = event + 19 - 1;
            labelTimer = 1000;
        }
    }

    public static final void updateBoost() {
        // Starting a boost spends one charge for 4000 ms. The bar is 14 pixels for the first
        // charge and 15 for each further one, plus the partial progress: 3 charges at 40% give 14
        // + 30 + 6 = 50.
        if (boostTimer <= 0) {
            if (nitroCount > 0) {
                bonusGoal = 14 + (nitroCount - 1) * 15;
                bonusGoal += nitroProgress * 15 / 100;
            } else {
                bonusGoal = nitroProgress * 14 / 100;
            }
            bonusTarget = bonusGoal;
        }

        boostTimer = 4000;
        nitroCount--;
        if (nitroCount > 0) {
            bonusShown = 14 + (nitroCount - 1) * 15;
            return;
        }
        bonusShown = 0;
    }

    public static final void resetBoostLabel() {
        boostLabelTimer = 1800;
        if (bonusTarget != 0) {
            displayBonus = bonusTarget;
            displayBonusEnd = bonusTarget + 30;
            return;
        }
        displayBonus = bonusShown;
        displayBonusEnd = bonusShown + 30;
    }

    public static final void drawHud() {
        // Bottom band y 196..219 holds the nitro bar and gauges; top band y 0..35 holds score,
        // place, cars left, bonus meter and label. Nothing is drawn during a transition.
        if (transitionPending) {
            return;
        }

        int carMode = settings[2];
        animB.chunk = pakChunks[31];
        setClipRect(0, 196, 176, 24);
        int carLeft = 0;
        // Cars left counts traffic types whose stats[4] is still positive.
        for (int idx = 0; idx < trafficTypeCount; idx++) {
            if (Racer.stats[idx][4] > 0) {
                carLeft++;
            }
        }
        if (boostTimer > 0) {
            // Nitro bar shrinks while the boost runs
            int rolled = bonusShown + (bonusGoal - bonusShown) * boostTimer / 4000;
            // While the boost runs, the bar shrinks from bonusGoal to bonusShown over 4000 ms:
            // shown 29, goal 50 and 2000 ms left give 39. Only the strip given up since the last
            // frame is redrawn.
            int rolledDelta = rolled - bonusTarget;
            if (rolledDelta < 0) {
                setClipRect(16 + rolled, 206, rolledDelta * -1, 14);
                drawSpriteAt(2, 76, 218);
            }
            bonusTarget = rolled;
        } else if (bonusTarget != 0) {
            if (nitroCount > 0) {
                bonusShown = 14 + (nitroCount - 1) * 15;
                bonusShown += nitroProgress * 15 / 100;
            } else {
                bonusShown = nitroProgress * 14 / 100;
            }
            drawSpriteAt(2, 76, 218);
            fillRectColor(nitroBoxColor, 1, 209, 12, 10);
            drawSpriteAt(5 + nitroCount, 1, 219);
            if (shownNitro < nitroCount) {
                animHud.play(3);
            }
            shownNitro = nitroCount;
            if (bonusShown > 0) {
                setClipRect(16, 206, bonusShown, 14);
                drawSpriteAt(4, 76, 218);
                animB.draw(76, 218);
            }
            bonusTarget = 0;
        }
        setClipRect(0, 196, 176, 24);
        if (!animHud.finished && !menuLocked && !transitionPending) {
            animHud.draw(2, 208);
        }

        drawSpriteAt(metric ? 1 : 0, 160, 213);
        drawSpriteAt(38, 166, 220);
        drawSpriteAt(2, 76, 218);
        if (bonusTarget != 0) {
            fillRectColor(nitroBoxColor, 1, 209, 12, 10);
            drawSpriteAt(5 + shownNitro, 1, 219);
            shownNitro = nitroCount;
            setClipRect(16, 206, bonusTarget, 14);
            drawSpriteAt(4, 76, 218);
        } else {
            fillRectColor(nitroBoxColor, 1, 209, 12, 10);
            animB.play(5 + nitroCount);
            animB.draw(1, 219);
            shownNitro = nitroCount;
            if (nitroCount > 0) {
                bonusShown = 14 + (nitroCount - 1) * 15;
                bonusShown += nitroProgress * 15 / 100;
            } else {
                bonusShown = nitroProgress * 14 / 100;
            }
            if (bonusShown != 0) {
                setClipRect(16, 206, bonusShown, 14);
                drawSpriteAt(4, 76, 218);
            }
        }

        if (carMode == 1) {
            setClipRect(0, 0, 176, 36);
            fillRectColor(hudColor, 110, 0, 64, glyphMetrics[0][1]);
            // Mode 1 shows the prize for settings[3] instead of the score.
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

        if (carMode != 1 && carMode != 3) {
            drawSpriteAt(15, 106, 19);
            int x;
            // The bonus meter is 68 pixels wide at the 500 cap, so 250 fills 34.
            if ((x = bonusA * 68 / 500) > 0) {
                setClipRect(107, 0, x, 36);
                drawSpriteAt(16, 106, 19);
            }
        }
        if (carMode == 2) {
            setClipRect(0, 0, 176, 36);
            drawText(pointsGained + " PTS", 0, 175, 32, 40);
        }

        // The label area is redrawn only when the label changes.
        if ((carMode == 0 || carMode == 1 || carMode == 2 || carMode == 3) && labelId != shownLabelId) {
            setClipRect(0, 0, 176, 36);
            if (carMode == 2) {
                fillRectColor(hudColor, 0, 22, 136, 16);
            } else {
                fillRectColor(hudColor, 0, 22, 176, 16);
            }
            if (labelTimer > 0) {
                if (labelId >= 19) {
                    if (carMode == 2) {
                        drawByteText(textLines[labelId], 0, 68, 22, 17);
                    } else {
                        String v = new String(textLines[labelId]);
                        if (carMode == 1 && labelId == 36) {
                            // Distance to the rival
                            int distance = (trackLength - playerRacer.trackIndex + rivalLead) * 1000 / 100;
                            // Remaining distance is (trackLength - trackIndex + rivalLead) * 10
                            // metres; yards are 109 per 100 metres.
                            if (!metric) {
                                distance = distance * 109 / 100;
                            }
                            String withDistance = v + " " + distance;
                            if (metric) {
                                v = withDistance + " M";
                            } else {
                                v = withDistance + " Y";
                            }
                        }
                        drawText(v, 0, 88, 22, 17);
                    }
                }
            } else {
                labelId = 18;
            }
        }
        if (carMode == 2 && pointsGained != lastPoints) {
            setClipRect(0, 0, 176, 36);
            fillRectColor(hudColor, 135, 22, 40, 9);
            drawText(pointsGained + " PTS", 0, 175, 32, 40);
        }
        shownLabelId = labelId;
        lastPoints = pointsGained;

    }

    public static final void scoreHit(Racer other) {
        // Mode 2 points: kind 3 scores 1, and kind 1 scores 2 when its type's stats[6] is 0..2,
        // else 1. stats[6] starts at -1, so an untouched type scores 1.
        if (other.kind == 3) {
            pointsGained++;
            return;
        }
        if (other.kind == 1) {
            int ttt;
            if ((ttt = (Racer.stats[other.typeIndex][6]) + 1) >= 1 && ttt <= 3) {
                pointsGained += 2;
                return;
            }
            pointsGained++;
        }
    }

    public static final void onCollision(Racer player, Racer enemy) {
        // Maps a collision of the player (kind 0) to a race event by the other racer's kind and
        // the mode; a wreck (health 0) takes precedence. Only mode 2 reacts to the player being
        // hit by another racer.
        int var3 = settings[2];
        if (player.kind == 0) {
            if (enemy.getHealth() <= 0) {
                if (var3 == 3) {
                    if (enemy.typeIndex == 0) {
                        onRaceEvent(25);
                    } else {
                        onRaceEvent(24);
                    }
                } else {
                    if (var3 == 2) {
                        scoreHit(enemy);
                    }
                    if (enemy.kind == 3) {
                        onRaceEvent(21);
                    } else if (enemy.kind == 1) {
                        onRaceEvent(19);
                    }
                }
            } else if (enemy.kind == 2) {
                if (var3 == 3) {
                    onRaceEvent(26);
                } else {
                    onRaceEvent(10);
                }
            } else if (enemy.kind == 1) {
                if (var3 == 3) {
                    if (enemy.typeIndex == 0) {
                        onRaceEvent(27);
                    } else {
                        onRaceEvent(23);
                    }
                } else if (enemy.action == 1) {
                    if (collisionGap < 800) {
                        onRaceEvent(12);
                    } else {
                        onRaceEvent(11);
                    }
                } else {
                    if (enemy.actionForce < 1400) {
                        onRaceEvent(13);
                    } else {
                        onRaceEvent(14);
                    }
                }
            } else if (enemy.kind == 3) {
                if (enemy.actionForce < 1400) {
                    onRaceEvent(15);
                } else {
                    onRaceEvent(16);
                }
            } else {
                onRaceEvent(9);
            }
        } else {
            if (enemy.kind == 0 && var3 == 2) {
                // Event 17 has no score case, so it only sets the label.
                onRaceEvent(17);
            }
        }
    }

    public static final void updateRace(int dt) {
        if (settings[2] == 1) {
            if (screen == 44) {
                int option;
                // On screen 44, option 0 or 2 spawns every 5000 ms while copRacer is hidden, and
                // option 1 or 2 while patrolRacer is hidden.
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
                        MenuScreens.init();
                        patrolSpawnTimer = 0;
                    }
                }
            }
            // On lap 2 at segment 3, the first rival appears rivalLead segments ahead with boosted
            // stats and 1.5 times its sizes[4].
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
            if (lapCount >= 2 && !rivals[0].visible) {
                finishReady = true;
            }
            // Every 50 segments (and at segment 1) on laps 0 and 1, the distance label is shown
            // unless it already is.
            if ((playerRacer.trackIndex % 50 == 0 || playerRacer.trackIndex == 1)
                    && playerRacer.trackIndex != 0 && lapCount < 2 && playerRacer.speed != 0
                    && labelId != 36) {
                onRaceEvent(18);
                return;
            }
        } else if (settings[2] == 0 || settings[2] == 2) {
            // previousBonus follows bonusA down, so a later rise crosses each threshold again.
            if (previousBonus > bonusA) {
                previousBonus = bonusA;
            }

            // Crossing 190, 345 and 420 upward each triggers a spawn once. From 500, a cop spawn
            // is retried every 10000 ms while none is visible.
            if (bonusA >= 190 && bonusA < 345) {
                if (previousBonus < 190) {
                    MenuScreens.spawnEnemy();
                }
            } else if (bonusA >= 345 && bonusA < 420) {
                if (previousBonus < 345) {
                    MenuScreens.init();
                }
            } else if (bonusA >= 420 && bonusA < 500) {
                if (previousBonus > 420 && patrolSpawnTimer < 5000) {
                    patrolSpawnTimer += dt;
                } else if (playerRacer.trackIndex <= trackLength - 20 || lapCount < lapTotal) {
                    MenuScreens.placeItem();
                    patrolSpawnTimer = 0;
                }
            } else if (bonusA >= 500) {
                if (copRacer.visible) {
                    copSpawnTimer = 0;
                } else if (copSpawnTimer >= 10000) {
                    MenuScreens.spawnEnemy();
                    copSpawnTimer = 0;
                } else {
                    copSpawnTimer += dt;
                }
                MenuScreens.init();
            }
            previousBonus = bonusA;
        }
    }

    /**
     * After closing, readPos -1 forces openResource to reopen even for the same path.
     */
    public static final void closeStream() {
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
    public static final boolean openResource(String filon) {
        // Paths are compared by reference. A literal path reuses the open stream, but a path built
        // with + is a new String object and always reopens the file.
        if (filon == openedPath && readPos != -1) {
            return true;
        }

        closeStream();
        if (readBuf == null) {
            readBuf = new byte[1024];
        }
        openedPath = filon;
        try {
            resourceStream = resourceOwner.getResourceAsStream(filon);
            // Pak header: a 16-bit little-endian entry count, then one 32-bit little-endian offset
            // per entry. Three entries give a 2 + 3 * 4 = 14-byte header.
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
            // A missing file gives a null stream, whose read throws, so the result is false.
            return false;
        }
    }

    public static final void seekResource(int start) {
        // Out-of-range indices are ignored and the stream stays where it is.
        if (start < 0 || start >= entryCount) {
            return;
        }
        // This is the absolute file position of the entry, since offsets count from the end of the
        // header table.
        int end = entryOffsets[start] + headerSize;
        try {
            if (end < readPos) {
                // Seeking backwards: reopen the stream and skip forward
                try {
                    if (resourceStream != null) {
                        resourceStream.close();
                        resourceStream = null;
                    }
                } catch (Exception ex) {
                }

                System.gc();
                // This is String.class, like resourceOwner; the absolute path makes the class
                // irrelevant.
                resourceStream = openedPath.getClass().getResourceAsStream(openedPath);
                readPos = 0;
                while (end > 1024) {
                    readBytes(readBuf, 1024, 0);
                    end -= 1024;
                }
                if (end > 0) {
                    readBytes(readBuf, end, 0);
                }
            } else {
                int offset = end - readPos;
                skipBytes(offset);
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
            while (read < len && (n = resourceStream.read(buf, start + read, len - read)) > 0) {
                read += n;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        readPos += len;

        return read;
    }

    /**
     * At end of stream read() gives -1, which the mask turns into 255.
     */
    public static final int readU8() {
        try {
            readPos++;
            return resourceStream.read() & 255;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }

    }

    /**
     * This is the unmasked read(): 0..255, or -1 at end of stream. Callers cast to byte when they
     * need a signed value.
     */
    private static int readS8() {
        try {
            readPos++;
            return resourceStream.read();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Little-endian, sign-extended to short; readU16 is the unsigned form.
     */
    public static final short readShort() {
        try {
            readPos += 2;
            return (short) (resourceStream.read() & 255 | (resourceStream.read() & 255) << 8);
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }

    }


    private static int readU16() {
        try {
            readPos += 2;
            return resourceStream.read() & 255 | (resourceStream.read() & 255) << 8;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    private static void skipBytes(int numBytes) {
        try {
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

    /**
     * Frees one sound buffer by id; does nothing before any buffer exists.
     */
    private static void releaseTexture(int index) {
        if (soundData == null) {
            return;
        }
        soundData[index] = null;
    }

    private static void releaseAllTextures() {
        if (soundData == null) {
            return;
        }
        try {
            for (int g = 0; g < 16; g++) {
                releaseTexture(g);
            }
            soundData = null;
            System.gc();

        } catch (Exception ex) {
        }
    }

    /**
     * Reads entry 0 of G<id>.pak as sound id textureId; its length is entrySizes[0], the gap to
     * entry 1.
     */
    private static void loadExtraTexture(int textureId) {
        try {
            openResource("/G" + textureId + ".pak");
            if (soundData == null) {
                soundData = new byte[16][];
            }

            seekResource(0);
            int size = entrySizes[0];
            soundData[textureId] = new byte[size];
            readBytes(soundData[textureId], size, 0);
            closeStream();
        } catch (Exception ex) {
        }
    }

    /**
     * Concatenates the first entries of F0.pak .. F(len-1).pak into one sound buffer.
     */
    private static void loadFrameSet(int index, int len) {
        // Sound id index is entry 0 of F0.pak through F(len - 1).pak, end to end; the sizes must
        // total at most 15611 bytes.
        if (soundData == null) {
            soundData = new byte[16][];
        }
        soundData[index] = new byte[15611];
        int pos = 0;

        try {
            for (int g = 0; g < len; g++) {
                openResource("/F" + g + ".pak");
                seekResource(0);
                int size = entrySizes[0];
                readBytes(soundData[index], size, pos);
                pos += size;
            }
            closeStream();
        } catch (Exception ex) {
        }
    }

    public static final void playEffect(int id, int volume) {
        MusicPlayer.request(id, volume);
    }

    public static final boolean isTrackLoaded(int index) {
        try {
            // A pending request to MusicPlayer for this id counts as playing.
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
            if (playingId != index || player.getState() != 400 /*STARTED*/) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static final boolean anyTrackPlaying() {
        boolean any = false;

        for (int i = 0; i < 16; i++) {
            any |= isTrackLoaded(i);
        }

        return any;
    }

    public static final int currentTrack() {
        return playingId;
    }

    public static final void stopMusic() {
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
    public static final void drawPaddedNumber(int num, int font, int x, int y, int anchor, int padDigits) {
        // The last padDigits cells take the suffix, and the rest hold the number right-aligned
        // with leading spaces; 0 or a negative number prints "0". 1234 with suffix 2 gives "
        // 1234 $". Digits beyond the field are lost, and a padDigits other than 0, 2 or 4 leaves
        // the previous call's tail in the buffer.
        for (int i = 0; i < digitBuf.length - padDigits; i++) {
            if (num > 0) {
                digitBuf[digitBuf.length - (i + 1 + padDigits)] = (byte) (num % 10 + '0');
            } else if (i == 0) {
                digitBuf[digitBuf.length - (i + 1 + padDigits)] = (byte) ('0');
            } else {
                digitBuf[digitBuf.length - (i + 1 + padDigits)] = (byte) (' ');
            }
            num /= 10;
        }
        if (padDigits == 2) {
            digitBuf[digitBuf.length - padDigits] = (byte) (' ');
            digitBuf[digitBuf.length - padDigits + 1] = (byte) ('$');
        } else if (padDigits == 4) {
            int p = digitBuf.length - padDigits;
            if (metric) {
                digitBuf[p] = (byte) ('K');
                digitBuf[p + 1] = (byte) ('M');
                digitBuf[p + 2] = (byte) ('/');
                digitBuf[p + 3] = (byte) ('H');
            } else {
                digitBuf[p] = (byte) (' ');
                digitBuf[p + 1] = (byte) ('M');
                digitBuf[p + 2] = (byte) ('P');
                digitBuf[p + 3] = (byte) ('H');
            }
        }
        drawByteText(digitBuf, font, x, y, anchor);
    }


    /**
     * Word-wraps text to {@code width} pixels, keeping at most {@code height / lineHeight} lines.
     */
    public static final byte[] wrapText(byte[] data, int glyph, int width, int height) {
        // animMain must be bound to the font chunk, since glyph widths come from its frames. The
        // output reserves one extra byte per width / (lineHeight - 1) input bytes for inserted
        // line breaks.
        short[] CR_CONTINUE = glyphIndex[glyph];
        short[] extra = glyphMetrics[glyph];
        int lineWidth = 0;
        int lines = 0;
        animMain.play(0);

        int maxLines = height / extra[1];
        byte[] buff = new byte[256];

        byte[] narray = new byte[data.length + data.length / (width / (extra[1] - 1))];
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
                    spaceWidth += extra[2];
                }
            }
            // next word
            if (p < data.length && data[p] != 32 && data[p] != 10) {
                word = 0;
                wordBreak = p;
                for (; p < data.length && data[p] != 32 && data[p] != 10; p++) {
                    if ((data[p] & 255) < CR_CONTINUE.length) {
                        animMain.seekFrame(CR_CONTINUE[data[p] & 255]);
                        word += animMain.frameWidth + extra[0];
                    }
                }
            }
            // The pending spaces and word fit, so they join the line buffer.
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

            // The line is full, the text ended or a newline was met: flush the buffer and start a
            // new line. Copying stops at the first zero byte, so a line must stay under 256 bytes.
            if (word + spaceWidth + lineWidth > width || p == data.length || data[p] == 10) {
                if (buffLen != 0) {
                    for (int k = 0; buff[k] != 0; k++) {
                        narray[insertPoint++] = buff[k];
                    }
                    for (int k = 0; k < 256; k++) {
                        buff[k] = 0;
                    }
                    // On overflow the scan resumes at the word that did not fit.
                    i = word + spaceWidth + lineWidth > width ? wordBreak - 1 : p;
                    word = 0;
                    spaceWidth = 0;
                    buffLen = 0;
                } else {
                    i = p;
                }
                if (i != data.length) {
                    narray[insertPoint++] = 10;
                }
                lineWidth = 0;
                // Stops after height / lineHeight lines; the rest of the text is dropped.
                if (++lines == maxLines) {
                    break;
                }
            }
        }
        byte[] vv = new byte[insertPoint];
        System.arraycopy(narray, 0, vv, 0, insertPoint);
        return vv;

    }

    public static final void drawText(String text, int glyphIndex, int x, int y, int anchor) {
        // Each char is cut to its low 8 bits.
        byte[] digits = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            digits[i] = (byte) text.charAt(i);
        }
        drawByteText(digits, glyphIndex, x, y, anchor);
    }

    public static final void drawByteText(byte[] text, int sprFont, int x, int y, int anchor) {
        // animMain must be bound to the font chunk. Alignment is computed per line: the first line
        // here, each further line when its newline is reached. With RIGHT, x is the last pixel
        // column, and bytes past the glyph table draw as spaces.
        short[] CR_CONTINUE = glyphIndex[sprFont];
        short[] slv = glyphMetrics[sprFont];
        int textHeight = slv[1];
        int firstLineWidth = 0;

        int xx = x, yy = y;

        animMain.play(0);
        // Measure the first line and the total height
        for (int q = 0; q < text.length; q++) {
            int i;
            if ((i = (text[q] & 255)) < CR_CONTINUE.length) {
                if (i == 10) {
                    textHeight += slv[1];
                } else if (textHeight == slv[1]) {
                    if (i != 32 && CR_CONTINUE[i] >= 0) {
                        animMain.seekFrame(CR_CONTINUE[i]);
                        firstLineWidth += animMain.frameWidth + slv[0];
                    } else {
                        firstLineWidth += slv[2];
                    }
                }
            }
        }

        if ((anchor & Graphics.RIGHT) != 0) {
            xx -= firstLineWidth - 1;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            xx -= firstLineWidth >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            // Vertical alignment uses the height of all lines.
            yy -= textHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            yy -= textHeight >> 1;
        }

        for (int q = 0; q < text.length; q++) {
            int i = (text[q] & 255);
            if (i >= CR_CONTINUE.length) {
                i = (' ');
            }

            if (i == 10) {
                xx = x;

                int cc = 0;
                int c;
                for (int k = q + 1; k < text.length && (c = text[k] & 255) != 10; k++) {
                    if (c != 32 && c < CR_CONTINUE.length && CR_CONTINUE[c] >= 0) {
                        animMain.seekFrame(CR_CONTINUE[c]);
                        cc += animMain.frameWidth + slv[0];
                    } else {
                        cc += slv[2];
                    }
                }
                if ((anchor & Graphics.RIGHT) != 0) {
                    xx -= cc - 1;
                } else if ((anchor & Graphics.HCENTER) != 0) {
                    xx -= cc >> 1;
                }

                yy += slv[1];
            } else if (CR_CONTINUE[i] >= 0) {
                animMain.seekFrame(CR_CONTINUE[i]);
                animMain.draw(xx, yy);
                xx += animMain.frameWidth + slv[0];
            } else {
                xx += slv[2];
            }
        }
    }

    public static final Image createTextImage(String text, int sprFont, int anchor) {
        byte[] digits = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            digits[i] = (byte) text.charAt(i);
        }
        return renderTextImage(digits, sprFont, anchor);
    }

    /**
     * Renders text into a new image with a transparent background; returns null for empty text.
     */
    public static final Image renderTextImage(byte[] input, int sprFont, int anchor) {
        // Width is the widest line and height one line height per line, each plus one pixel.
        // Returns null when nothing has width.
        short[] CR_CONTINUE = glyphIndex[sprFont];
        short[] slv = glyphMetrics[sprFont];
        int height = slv[1];
        int wid = 0,
                wid2 = 0;
        for (int q = 0; q < input.length; q++) {
            int i = (input[q] & 255);
            if (i < CR_CONTINUE.length) {
                if (i == 10) {
                    height += slv[1];
                    if (wid2 > wid) {
                        wid = wid2;
                    }
                    wid2 = 0;
                } else if (i != 32 && CR_CONTINUE[i] >= 0) {
                    animMain.seekFrame(CR_CONTINUE[i]);
                    wid2 += animMain.frameWidth + slv[0];
                } else {
                    wid2 += slv[2];
                }
            }
        }
        if (wid2 > wid) {
            wid = wid2;
        }

        int width = wid;
        if (wid <= 0) {
            return null;
        }
        width += 1;
        height += 1;
        int x = 0, y = 0;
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

        // Text is drawn into a scratch image through the static graphics, which is restored before
        // returning.
        Graphics btmp = graphics;
        Image image = Image.createImage(width, height);
        int[] cbt = new int[width * height];
        graphics = image.getGraphics();
        fillRectColor(0xFFFF00FF, 0, 0, width, height);
        drawByteText(input, sprFont, x, y, anchor);

        image.getRGB(cbt, 0, width, 0, 0, width, height);
        // Compared with magenta, as the host's images hold full colour (its image graphics don't
        // implement getDisplayColor); matching pixels become 0x00FFFFFF, which is transparent.
        int hitColCode = 0xFF00FF;
        for (int q = 0; q < width * height; q++) {
            if ((cbt[q] & 16777215) == hitColCode) {
                cbt[q] = 0xFFFFFF;
            }
        }

        graphics = btmp;
        return Image.createRGBImage(cbt, width, height, true);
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
        // animB must already be bound to the chunk that holds code.
        animB.play(code);
        animB.draw(dstX, dstY);
    }

    public static final void drawSprite(SpriteAnimator renderer, int code, int x, int y) {
        renderer.play(code);
        renderer.draw(x, y);
    }

    /**
     * Three bytes R, G, B, with alpha forced to 0xFF.
     */
    private static int readArgb() {
        return 255 << 24 | readU8() << 16 | (readU8() & 255) << 8 | (readU8() & 255) << 0;
    }

    /**
     * Starts a screen shake (and device vibration when allowed) lasting {@code strength} ms.
     */
    public static void startVibration(int strength, int xmode, int ymode) {
        // Modes are 0..3 (x in bits 0..2, y in bits 3..5), and mode 0 has amplitude 0. Each axis
        // starts at a random phase 0..126. The device vibrates only when vibration is on and no
        // music plays.
        vibeDur = (short) (strength);
        vibeMode = (byte) (xmode << 0 | ymode << 3);
        vibeElapsed = 0;
        vibeX = 0;
        vibeY = 0;
        vibePhaseX = (short) (randomRange(0, 127));
        vibePhaseY = (short) (randomRange(0, 127));
        if (!anyTrackPlaying() && vibrateOn) {
            Display.getDisplay(cMIDlet.instance).vibrate(vibeDur);
        }
    }

    public static void stopVibration() {
        // As in startVibration, the device vibrator is only touched when no music plays.
        vibeMode = 0;
        vibeElapsed = 0;
        vibeX = 0;
        vibeY = 0;
        if (!anyTrackPlaying()) {
            Display.getDisplay(cMIDlet.instance).vibrate(0);
        }
        // Translation returns to 0,0.
        applyTranslation(vibeX, vibeY);
    }


    /**
     * Recomputes the shake offset from the elapsed time and applies it as a translation.
     */
    public static void updateVibration(int msDelta) {
        // Frozen while the menu is locked or a transition runs; the shake stops once elapsed
        // passes the duration.
        if (menuLocked) {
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
            // 256 angle units per second, times the mode's rate; cosLookup takes 256 units per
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

            // Amplitude in pixels, scaled by decay / 1024 and by the ±4096 lookup: amplitude 6 at
            // the start (decay about 1021) with lookup 4096 gives 5.
            vibeX = (byte) ((vibrateTable[xm * 2 + 0] * decay >> 10) * cosLookup(angleX) >> 12);
            vibeY = (byte) ((vibrateTable[ym * 2 + 0] * decay >> 10) * cosLookup(angleY) >> 12);
            applyTranslation(vibeX, vibeY);
            // The road clip is set again so it stays fixed on screen under the new translation.
            if (screen == 44) {
                clipToRoad();
            }
            vibeElapsed += (short) msDelta;
        }
    }

    public static void applyTranslation(int i, int i2) {
        // Undoes the previous shake before applying the new one, so translations never accumulate.
        graphics.translate(-shakeX, -shakeY);
        shakeX = (byte) i;
        shakeY = (byte) i2;
        graphics.translate(shakeX, shakeY);
    }

    public static void clipToRoad() {
        setClipRect(0, 36, 176, 160);
    }

    public static void setClipRect(int i, int i2, int i3, int i4) {
        // Subtracts the shake so the clip stays put on screen while content moves.
        graphics.setClip(i - shakeX, i2 - shakeY, i3, i4);
    }

    public static void clipRect(int i, int i2, int i3, int i4) {
        graphics.clipRect(i - shakeX, i2 - shakeY, i3, i4);
    }

    public GameState() {

        // constructing keeps paint idle until the static state below exists.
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
        startMillis = System.currentTimeMillis();
        initialized = true;
        exitRequested = false;
        introSeen = false;
        boostLabelTimer = 0;
        menuLocked = false;

        animMain = new SpriteAnimator();
        animB = new SpriteAnimator();
        animE = new SpriteAnimator();
        animG = new SpriteAnimator();
        animF = new SpriteAnimator();
        animHud = new SpriteAnimator();
        animI = new SpriteAnimator();

        saveLoaded = false;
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
        gearChoices = new int[10];
        newBits = new int[10];
        totalScore = 0;
        engineLevel = 3;
        turboLevel = 2;
        tireLevel = 2;
        engineBits = 0;
        turboBits = 0;
        tireBits = 0;

        boostTimer = 0;
        spareFlag = false;
        // Default ownership: all four levels of group 0 and level 0 of groups 1..7.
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
                gearChoices[idx] |= 1 << col;
            }
        }

        quitCode = 0;
        saveDisabled = false;

        // Builds the image tables, the sine table and the fonts.
        initAssets();

        constructing = false;
        // rng exists only from here on, so randomRange before this point would throw.
        rng = new Random(System.currentTimeMillis());
    }

    public final void showNotify() {
        // Keys held while hidden are dropped; the next paint sees paintPending.
        paintPending = true;
        clearKeyStates();
    }

    public final void hideNotify() {
        // Leaving during a race (screens 44 or 45) switches to screen 46 and keeps the race screen
        // in savedScreen.
        if (screen == 44 || screen == 45) {
            savedScreen = screen;
            screen = 46;
            selection = 0;
        }
        clearKeyStates();
        stopMusic();
    }

    public static void pauseMusic() {
        // Only a started player (state 400) is paused; its position and id are kept for resuming.
        try {
            if (player != null && player.getState() == 400) {
                musicPaused = true;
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
            confetti[i][0] = randomRange(0, 256);
            confetti[i][1] = randomRange(0, 50);
        }
    }

    public final void run() {
        // Each pass repaints and queues itself again with callSerially, giving one frame per
        // event-loop turn; screen -1 ends the app.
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

        // Soft keys never stay held: they are released every frame, so each press is seen once.
        keyReleased(-6);
        keyReleased(-7);
        if (paintPending) {
            exitRequested = true;
        }

        // updateFrame reads keysPrev as latched at the end of the previous paint.
        MenuScreens.updateFrame();

        paintPending = false;

        // Latch this frame's key states and age the held keys
        keysPrev[9] = (byte) 0;
        keysPrev[8] = (byte) 0;
        // Latch first, then age: a release becomes 0 and a held count grows up to 126.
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
        // Returns a..b-1 when a != b and b when they are equal, so randomRange(0, 2) is 0 or 1.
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
    public static final boolean persistProgress(boolean load) {
        if (saveDisabled) {
            return false;
        }
        // The 143-byte record holds: [0] metric, [1] music, [2] vibrate, [3..5] tire, engine and
        // turbo levels, [6..45] ownedBits per car, [46..49] tire bits, [50..53] engine bits,
        // [54..57] turbo bits, [58..97] newBits, [98..137] gearChoices, [138..141] totalScore and
        // [142] introSeen. Ints are stored big-endian.
        RecordStore save = null;
        if (!load) {
            try {
                save = RecordStore.openRecordStore("Asphalt2", true);
                // With no record yet, loading returns false and keeps the current values.
                if (save.getNumRecords() == 0) {
                    save.closeRecordStore();
                    return false;
                }
                // Record 1 is the one addRecord created on the first save.
                byte[] record = save.getRecord(1);
                save.closeRecordStore();

                metric = record[0] != 0;
                musicSetting = record[1];
                // Volume is not stored; it always starts at the second step.
                volumeLevel = volumeSteps[1];
                vibrateOn = record[2] != 0;

                tireLevel = record[3];
                engineLevel = record[4];
                turboLevel = record[5];

                for (int idx = 0; idx < 10; idx++) {
                    ownedBits[idx] = (record[6 + idx * 4 + 3] & 255)
                            | (record[6 + idx * 4 + 2] & 255) << 8
                            | (record[6 + idx * 4 + 1] & 255) << 16
                            | (record[6 + idx * 4] & 255) << 24;
                }

                tireBits = (record[49] & 255)
                        | (record[48] & 255) << 8
                        | (record[47] & 255) << 16
                        | (record[46] & 255) << 24;
                engineBits = (record[53] & 255)
                        | (record[52] & 255) << 8
                        | (record[51] & 255) << 16
                        | (record[50] & 255) << 24;
                turboBits = (record[57] & 255)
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
                    gearChoices[idx] = (record[98 + idx * 4 + 3] & 255)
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
                // A short or unreadable record falls back to defaults, and the ownership bits are
                // OR-ed into the current values.
                metric = true;

                musicSetting = 1;
                volumeLevel = volumeSteps[1];

                totalScore = 0;
                engineLevel = 3;
                turboLevel = 2;
                tireLevel = 2;
                engineBits = 0;
                turboBits = 0;
                tireBits = 0;
                for (int idx = 0; idx < 10; idx++) {
                    for (int col = 0; col < 4; col++) {
                        ownedBits[idx] |= 1 << col;
                    }
                    for (int col = 4; col < 32; col += 4) {
                        ownedBits[idx] |= 1 << col;
                    }
                    newBits[idx] = 0;

                    for (int col = 0; col < 32; col += 4) {
                        gearChoices[idx] |= 1 << col;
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
                record[3] = (byte) tireLevel;
                record[4] = (byte) engineLevel;
                record[5] = (byte) turboLevel;

                for (int idx = 0; idx < 10; idx++) {
                    record[6 + idx * 4] = (byte) (ownedBits[idx] >>> 24);
                    record[6 + idx * 4 + 1] = (byte) (ownedBits[idx] >>> 16 & 255);
                    record[6 + idx * 4 + 2] = (byte) (ownedBits[idx] >>> 8 & 255);
                    record[6 + idx * 4 + 3] = (byte) (ownedBits[idx] & 255);
                }
                record[46] = (byte) (tireBits >>> 24);
                record[47] = (byte) (tireBits >>> 16 & 255);
                record[48] = (byte) (tireBits >>> 8 & 255);
                record[49] = (byte) (tireBits & 255);

                record[50] = (byte) (engineBits >>> 24);
                record[51] = (byte) (engineBits >>> 16 & 255);
                record[52] = (byte) (engineBits >>> 8 & 255);
                record[53] = (byte) (engineBits & 255);

                record[54] = (byte) (turboBits >>> 24);
                record[55] = (byte) (turboBits >>> 16 & 255);
                record[56] = (byte) (turboBits >>> 8 & 255);
                record[57] = (byte) (turboBits & 255);

                for (int idx = 0; idx < 10; idx++) {
                    record[58 + idx * 4] = (byte) (newBits[idx] >>> 24);
                    record[58 + idx * 4 + 1] = (byte) (newBits[idx] >>> 16 & 255);
                    record[58 + idx * 4 + 2] = (byte) (newBits[idx] >>> 8 & 255);
                    record[58 + idx * 4 + 3] = (byte) (newBits[idx] & 255);
                }

                for (int idx = 0; idx < 10; idx++) {
                    record[98 + idx * 4] = (byte) (gearChoices[idx] >>> 24);
                    record[98 + idx * 4 + 1] = (byte) (gearChoices[idx] >>> 16 & 255);
                    record[98 + idx * 4 + 2] = (byte) (gearChoices[idx] >>> 8 & 255);
                    record[98 + idx * 4 + 3] = (byte) (gearChoices[idx] & 255);
                }

                record[138] = (byte) (totalScore >>> 24);
                record[139] = (byte) (totalScore >>> 16 & 255);
                record[140] = (byte) (totalScore >>> 8 & 255);
                record[141] = (byte) (totalScore & 255);

                record[142] = (byte) (introSeen ? 1 : 0);

                // The first save adds record 1; later saves overwrite it.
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
        // must exist before any sinLookup.
        musicPaused = false;

        frameImages = new Image[128][];
        for (int ii = 0; ii < 128; ii++) {
            frameImages[ii] = new Image[4];
        }

        pakBytes = new byte[128][];
        pakChunks = new PakChunk[42];

        buildSinTable();
        loadTextTables();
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
        // The fill is cur * 100 / max / 2 of 50 pixels, so 3 of 4 gives 37. cur should be 0..max,
        // and max above 0.
        x -= 25;
        y--;
        drawRectColor(0, x - 1, y - 1, 51, 3);
        fillRectColor(0x484848, x, y, 50, 2);
        if (cur > 0) {
            fillRectColor(0xff0000, x, y, cur * 100 / max / 2, 2);
        }
    }

    /**
     * Converts a mutable image to grey scale in place, in bands the size of {@link #pixelBuf}.
     */
    public static final void grayscaleImage(Image vv) {
        // Needs a mutable image and a pixelBuf holding at least one row; with zero rows per band
        // the loop would never advance.
        Graphics g = vv.getGraphics();

        int rows = pixelBuf.length / vv.getWidth(),
                canvasW = vv.getWidth(),
                canvasH = vv.getHeight(),
                e = 0;
        for (int i = 0; i < canvasH; i = e) {
            e = i + rows;
            if (e > canvasH) {
                e = canvasH;
            }
            vv.getRGB(pixelBuf, 0, canvasW, 0, i, canvasW, e - i);

            for (int k = 0; k < (e - i) * canvasW; k++) {
                // Plain average of the channels; alpha is dropped because drawRGB runs without it.
                int c = ((pixelBuf[k] & 255) + ((pixelBuf[k] >> 8) & 255) + ((pixelBuf[k] >> 16) & 255)) / 3;
                pixelBuf[k] = (c) + (c << 8) + (c << 16);
            }
            g.drawRGB(pixelBuf, 0, canvasW, 0, i, canvasW, e - i, false);
        }
    }

    /**
     * Converts a fixed-point speed to km/h or mph depending on {@link #metric}; returns 0 for 0.
     */
    public static final int scaleToPixels(int units) {
        // km/h = units * 36 / 2560 and mph = units * 22 / 2560, rounded to nearest: 7111 gives 100
        // km/h or 61 mph.
        if (units == 0) {
            return 0;
        }
        int result;
        if (metric) {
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
        // Only the last three digits are split off, so 1234567 becomes "1234 567".
        String v = "" + score;
        int i;
        if ((i = v.length()) > 3) {
            v = v.substring(0, i - 3) + " " + v.substring(i - 3, i);
        }
        return v;
    }

    public static boolean isRaceOver() {
        if (lapCount <= lapTotal && (Racer.stats[0][4] > 0 || labelId != 18)) {
            return false;
        }
        return true;
    }

    /**
     * Tracks volume changes from the system UI.
     */
    public final void playerUpdate(Player volumePlayer, String property, Object eName) {
        // VOLUME_CHANGED events carry the VolumeControl; a level of -1 (unknown) is ignored.
        int level;
        if ("volumeChanged".equals(property) && (level = ((VolumeControl) eName).getLevel()) > -1) {
            volumeLevel = level;
        }
    }

}
