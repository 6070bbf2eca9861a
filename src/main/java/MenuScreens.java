/*
 * Drives every screen of the game from one per-frame entry point, updateFrame, which times the
 * frame, picks the music and then dispatches on GameState.screen to a handler for the loader, the
 * menus, the results, help, the about text or the race. Most menu handlers come in pairs: a
 * builder renders text into GameState.sprites and changes the screen number, and a drawer repaints
 * from those images and reads keys every frame. Handlers talk to each other through GameState's
 * screen, selection and screen stack, and through the shared static fields declared here, which
 * several methods reuse as scratch. The race states run updateScene, which steps the world through
 * updateWorld in chunks of at most 80 ms, projects eight track segments, and draws floor, scenery,
 * racers and HUD from back to front. The racer update methods at the end cover the player, rivals,
 * chaser, patrol, pickups and targets, and checkPlayerContact and checkTrackObstacles settle
 * contacts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Display;

/**
 * Title screen, main menu, level select, game board, options and sub-menus.
 */
public final class MenuScreens {

	/** Shared loop counter of the menu screens. */
	public static int loopIndex = 0;
	/** Shared image/text index of the menu screens. */
	public static int menuIndex = 0;
	public static int boardDir = 0;
	public static int boardState = 0;
	public static int boardProgress = 0;
	public static int boardTarget = 0;
	public static int boardFlick = 0;
	public static int boardHoldTick;
	public static int selCol;
	public static Image selShimmerImg;
	public static int selScroll;
	public static int selAnimTick;
	public static int slideTimer;
	public static int optScroll;
	public static int optCursor;
	public static int subScroll;
	public static int subCursor;
	public static int scrollOffset;
	public static int scrollTarget;
	public static int cursorX;
	public static int cursorY;
	public static int blinkTimer;
	public static int fadeStep;
	public static int slotIndex;
	public static int textScrollY;
	public static int textLineCount;
	public static int textPage;
	public static int popupTimer;
	public static int popupState;
	public static int listTop;
	public static int listCount;
	public static int itemIndex;
	public static int itemCount;
	public static int panelX;
	public static int panelY;
	public static int panelWidth;
	public static int panelHeight;
	public static int drawX;
	public static int drawY;
	public static int drawWidth;
	public static short[] valueTable;
	public static int drawHeight;
	/** Set when a handler changes GameState.screen; cleared by updateFrame before dispatch. */
	public static boolean stateChanged;
	/** Quick race: results return to the main menu (7) instead of the mode menu (9). */
	public static boolean skipModeMenu;
	/** Step counter of the garage loader (state 34). */
	public static int loadStep;
	/** Minimum time the splash stays, in ms. */
	public static int titleTimer;
	/**
	 * Flipped at the start of every updateFrame call, so it alternates between true and false on
	 * consecutive frames.
	 */
	public static boolean blinkPhase;
	/** Progress through the main-menu cheat key sequence. */
	public static int cheatStep;
	/**
	 * Becomes true when the main-menu key sequence completes; the same step also raises every
	 * unlock counter to its maximum and sets all owned bits.
	 */
	public static boolean cheatEnabled;
	/**
	 * temp1 through temp12, column and the other temp fields are scratch shared across methods:
	 * drawSegments, drawShapes and the block, wall and bank painters hand coordinates to each
	 * other through them, and the menu code reuses temp1 as a text index, so any call may
	 * overwrite a value its caller stored.
	 */
	public static int temp1 = 0;
	public static int column = 0;
	public static int temp2 = 0;
	public static int temp3 = 0;

	public static Image background;
	public static int temp4;
	public static int temp5;
	/**
	 * Second 16.16 perspective scale. It is used when one shape spans two depths, such as a line
	 * or side fill whose ends sit on different segments, and by drawSprite for the sprite's size
	 * factor, where 512 means native size.
	 */
	public static int perspectiveScale2;
	public static int perspectiveScale;
	/**
	 * Colour chosen by the latest shape, block or wall painter; fog is blended into it before the
	 * fill.
	 */
	public static int fillColor;
	/**
	 * Screen x of the left road edge of the current row; screenRightX, bankLeft and bankRight hold
	 * the other wall and bank edges while drawTrackWall and drawBank paint.
	 */
	public static int screenLeftX;
	public static int bankLeft;
	public static int screenRightX;
	public static int bankRight;
	public static int tempY1;
	// Direction of the course-strip slide in drawCourseMenu: true after up, false after down.
	public static boolean slideUp;
	// Set by buildTuningMenu; nothing reads it.
	public static boolean stopped;
	/**
	 * Holds the level index in drawTuningMenu and the running x position of the value and its
	 * arrows in drawOptionsMenu.
	 */
	public static int temp6 = 0;
	/**
	 * Option slot 0..3 inside the current zone while drawTuningMenu builds labels; together with
	 * the zone it gives the owned-bit index selection * 4 + optionIndex.
	 */
	public static int optionIndex = 0;
	/**
	 * Volume level read before the options menu changes musicSetting, so the music is stopped only
	 * when the level really changed.
	 */
	public static int previousSetting = 0;
	/**
	 * Help page whose example animations are drawn; drawHelpScreen sets it to selection on every
	 * page change, and loadHelpStep sets it to 0 on entry.
	 */
	public static int helpPage;
	public static Image bufferImage;
	/**
	 * Copy of settings[2] taken at the start of each updateScene call; finishRace,
	 * drawStatusPanel, drawBustedText and drawRaceBriefing branch on it instead of reading
	 * settings.
	 */
	public static int mode;
	public static int posX2;
	public static int posY2;
	public static int startX2;
	public static int startY2;
	public static int startX4;
	public static int startY4;
	public static int bottomY;
	/**
	 * Reused as a coordinate by several painters: the far top of a block's side face, the nearer
	 * row's wall top in drawTrackWall, the bank top, and an x offset in the side-fill shapes of
	 * drawShapes.
	 */
	public static int bottomY2;
	public static int offsetX;
	public static int offsetY;
	public static short[] shortBuffer;
	// y of each about-screen label (loadTextLines, scrollTextLines).
	public static int[] aboutLineY;
	// One-shot full repaint, set by the builders and cleared by the screen that repaints.
	public static boolean forceRedraw;
    /**
     * i and value are scratch for the results and stats screens: i walks rows or holds
     * statCounters[22] or settings[0], and value holds a text index or an item count.
     */
    public static int i = 0;
    public static int value = 0;
    public static int idx = 0;
    public static int lineIndex = 0;
    /**
     * Row y and colour of the gradient that prepareBackdrop paints line by line.
     */
    public static int lineY = 0;
    public static int lineColor = 0;
    /**
     * Full-screen 176×220 image painted once by prepareBackdrop; updateIntro redraws it on a full
     * repaint and drops it once race loading has finished.
     */
    public static Image backdrop;
    public static int camY;
    public static int key;
    public static int flash;
    public static int mx;
    public static short[] tmpPalette;
    public static int tmpFrame;
	public static int temp7 = 0;
	public static int counter;
	public static int cursor;
	public static int offset;
	public static int position;
	public static int quantity;
	public static int radius;
	public static int step;
	public static int unit;
	public static int posX;
	public static int posY;
	public static int depth;
	public static int colorValue;
	public static int elapsedTime;
	public static int frame;
	public static int height;
	public static int interval;
	public static short[] shapeEntry;
	/**
	 * Set on a frame that rendered the scene into speedTrapPhoto; the next updateScene frame turns
	 * the photo grey and clears the flag, so the greyscale runs on a finished image.
	 */
	public static boolean thumbnailReady;
	/**
	 * Whether the briefing prompt was shown on the last blink frame; a full repaint reuses that
	 * state so the prompt does not flicker when the screen is redrawn.
	 */
	public static boolean promptVisible;
    public static int scratchIndex;
    public static int scratchCount;
    public static int scratchOffset;
    public static int scratchValue;
    public static int scratchState;
    public static int scratchFlag;
    public static short[] scratchShorts;
    // Pause sub-dialog kind (3 = quit race, 4 = exit game), set by drawMenu and read by updateScene.
    public static int pauseType;
	/**
	 * Segment index or object id in drawSegments and its helpers; drawShapes, drawSlopeSegment and
	 * drawSprite overwrite it with the low 11 bits of the object code.
	 */
	public static int tempId;
	/**
	 * Object code of the segment being drawn: bits 0xF000 select the kind, bit 0x800 mirrors it,
	 * and the low 11 bits index the kind's data.
	 */
	public static int segmentObject;
	/**
	 * Meaning depends on the painter: drawSegments uses left and rightX as world road edges,
	 * drawShapes as the 16.16 scales of two triangle corners.
	 */
	public static int left;
	public static int rightX;
	public static int temp8;
	public static int worldBottomY;
	public static int temp9;
	public static int temp10;
	public static int tempY2;
	public static int temp11;
	/**
	 * Fog amount 0..255 blended toward farTint. The block and shape painters compute it from
	 * depth, while drawTrackWall and drawBank read the weight projectObjects packed above the low
	 * byte of trackSides.
	 */
	public static int fogWeight;
	public static int dx;
	public static int tempX1;
	public static int temp12;
	public static int tempX2;
	public static int tempX3;
	public static int tempX4;
	/**
	 * Segment offset decoded from the top two bits of a shape vertex; drawSprite uses it for the
	 * scaled horizontal handle instead.
	 */
	public static int tempOffset;
	/**
	 * Vertical handle of a prop sprite, scaled along with the sprite when it shrinks.
	 */
	public static int handleY;
	/**
	 * Topmost y painted so far by drawFloorRows; later rows start below it, so a farther segment
	 * cannot paint over a nearer one.
	 */
	public static int drawnTopY;
	/**
	 * segmentType of the player's segment on the previous HUD frame; a change in its low two bits
	 * restarts the road-sign animation.
	 */
	public static int lastSceneryFlags;
	// Road shift between rows 0 and 3, written by drawSegments for the rays of drawStarburst.
	public static int curveDelta;
    public static int padding = 0;
    public static int lastRoles;
    public static int enemySpawnPhase;
    public static int reach;
    public static short[] flashIds;
  public static int tickCount = 0;
  public static int stepCount = 0;
  public static int activeIndex;
  public static short[] shortValues;
  // Double-tap steering: time of the last fresh left/right press and the faster-turn flags.
  public static long leftPressTime, rightPressTime;
  public static boolean leftDoubleTap, rightDoubleTap;
  // Running average of the player's speed kept by updateRivalAi.
  public static int paceWindowMs, paceSamples, paceSpeedSum;
    /**
     * Frame of images 120..127 most recently decoded by setVariant; drawSpriteRows and
     * drawTuningMenu draw the background rows with it, so it must match the frames in memory.
     */
    public static int backgroundVariant;

	/**
	 * Runs once per frame: timing, music for the state, then dispatch on GameState.screen. Some cases
	 * fall through on purpose, so a setup state (0, 5, 7, 9, 13, 24, 31, 33, 35, 37, 40) does its
	 * one-time work and the next state's handler runs in the same frame.
	 */
	public static void updateFrame() {

		// Each frame starts with the full 176×220 clip, so a clip left behind by the previous
		// frame's handler cannot cut off this frame's drawing.
		GameState.setClipRect(0, 0, 176, 220);
		blinkPhase = !blinkPhase;

		// frame update.
		GameState.prevFrameStartMillis = GameState.frameStartMillis;
		GameState.frameStartMillis = System.currentTimeMillis();
		// frameStep is the real time in ms since the previous call. Timers everywhere subtract it,
		// and updateScene may rescale or zero it for the rest of a race frame.
		GameState.frameStep = (int) (GameState.frameStartMillis - GameState.prevFrameStartMillis);

		GameState.frameMillis += GameState.frameStep;
		GameState.frameCount++;
		// scrollPos counts down once per frame until it reaches -1. Menus set it to 11 to start a
		// slide-in, so 11 becomes -1 twelve frames later; they treat values below 1 as settled and
		// 10 as the frame for a full repaint.
		if (GameState.scrollPos >= 0)
			GameState.scrollPos--;

		// States 29–34 need the race packs: while state 34 loads them step by step, track 0 plays,
		// and a later entry with packs loaded switches to track 1. Other states 5–39, except 24
		// and 25, restart track 0 if nothing or another track is playing.
		if (GameState.screen >= 29 && GameState.screen <= 34 && !GameState.menuLoaded && stateChanged) {
			GameState.playEffect(0, 1);
		} else if (GameState.screen < 40 && GameState.screen > 4 && (GameState.screen < 29 || GameState.screen > 34) && GameState.screen != 24 && GameState.screen != 25) {
			if (!GameState.anyTrackPlaying() || GameState.currentTrack() != 0) {
				if (stateChanged) {
					GameState.playEffect(0, 1);
				}
			}
		} else if (GameState.screen >= 29 && GameState.screen <= 34 && (!GameState.anyTrackPlaying() || GameState.currentTrack() != 1) && stateChanged && GameState.menuLoaded) {
			GameState.playEffect(1, 1);
		}

		// Cleared before dispatch, so the music checks above see only the changes made by the
		// previous frame's handler.
		stateChanged = false;
		switch (GameState.screen) {
		// State 0 runs once. It moves to the loader state 1, writes progress with
		// persistProgress(true) when persistProgress(false) reports failure, and then falls into
		// the loader in the same frame.
		case 0:
			GameState.screen = 1;
			GameState.step = 0;
			if (!GameState.persistProgress(false)) {
				GameState.persistProgress(true);
			}
		case 1:
		case 2:
		case 3:
			handleTitleScreen();
			break;
		case 4:
			handleSoundPrompt();
			break;
		// State 5 loads background variant 0, clears the keys and moves to 6, whose handler then
		// draws in the same frame.
		case 5:
			setVariant(0);
			GameState.clearKeyState();
			stateChanged = true;
			GameState.screen = 6;
		case 6:
			handleIntro();
			break;
		case 7:
			loadMenuImages();
		case 8:
			updateMainMenu();
			break;
		case 9:
			loadModeMenuImages();
		case 10:
			handleModeMenu();
			break;
		// Unlike the other builders, buildCourseMenu is not followed by its drawer in the same
		// frame; it sets state 12, and drawCourseMenu runs from the next frame on.
		case 11:
			buildCourseMenu();
			break;
		case 12:
			drawCourseMenu();
			break;
		case 13:
			loadStakeMenuImages();
		case 14:
			handleStakeMenu();
			break;
		// State 35 sits above 15, so the options builder falls through into the options drawer.
		case 35:
			loadOptionsMenuImages();
		case 15:
			drawOptionsMenu();
			break;
		case 16:
		case 18:
		case 19:
			buildResultsScreen();
			break;
		case 17:
			buildSummaryMenu();
			break;
		case 20:
		case 22:
		case 23:
			updateResultsScreen();
			break;
		case 21:
			updateSummaryScreen();
			break;
		case 24:
			buildStats();
		case 25:
			drawStats();
			break;
		case 26:
			loadHelpStep();
			break;
		case 27:
			leaveHelpScreen();
			break;
		case 28:
			drawHelpScreen();
			break;
		case 33:
			buildTuningMenu();
		case 29:
			drawTuningMenu();
			break;
		case 30:
			drawCarMenu();
			break;
		case 31:
			buildTuneRaceMenu();
		case 32:
			drawTuneRaceMenu();
			break;
		// State 34 does not fall through: buildCarMenu loads one step per frame and sets state 30
		// only after loading is complete.
		case 34:
			buildCarMenu();
			break;
		case 36:
			startHelpLoad();
			break;
		case 37:
			loadTextLines();
		case 38:
			scrollTextLines();
			break;
		case 39:
			drawExitPrompt();
			break;
		// Quick race: startNewGame picks car and course and falls into prepareBackdrop, which then
		// moves to 42.
		case 40:
			startNewGame();
		case 41:
			prepareBackdrop();
			break;
		case 42:
			updateIntro();
			break;
		case 43:
			showTitle();
			break;
		case 44:
		case 45:
		case 46:
		case 47:
			updateScene();
			break;
		default:
			break;
		}

		// States 44, 45 and 47 leave fullRedraw to updateScene; every other state, 46 included,
		// drops the one-frame repaint request once its handler has run.
		if (GameState.screen != 44 && GameState.screen != 47 && GameState.screen != 45) {
			GameState.fullRedraw = false;
		}

	}

	/** Activates track objects ahead of the player as the spawn cursor passes them. */
	private static void spawnFromTrack() {
		// The track is circular, so this runs while the cursor is at most half a track behind
		// drawQueue[0], including when the player has wrapped past 0. With trackLength 1000,
		// position 10 and cursor 990, 990 - 10 = 980 > 500, so it keeps going, wraps to 0 and
		// stops at 11.
		while ((GameState.drawQueue[0] >= GameState.spawnCursor && (GameState.drawQueue[0] - GameState.spawnCursor) < (GameState.trackLength / 2))
				|| (GameState.spawnCursor - GameState.drawQueue[0]) > (GameState.trackLength / 2)) {
			// Each time the cursor reaches segment 0 a lap is counted, up to lapTotal + 1, and the
			// lap banner is shown for 3000 ms through lapBannerTimer, which drawHud reads.
			if (GameState.spawnCursor == 0 && GameState.lapCount <= GameState.lapTotal) {
				GameState.lapCount++;
				GameState.lapBannerTimer = 3000;
			}

			int data = GameState.segmentObjects[GameState.spawnCursor];
			// 24576 is 0x6000 in the top nibble, a spawnable prop. On the last lap, props within
			// 50 segments of the track's end are not spawned.
			if ((data & 0xf000) == 24576
					&& (GameState.lapCount != GameState.lapTotal || GameState.spawnCursor + 50 < GameState.trackLength)) {
				// The low 11 bits index spawnLaterals for the prop's lateral position and
				// spawnProps for its type, whose low byte picks the row of propExtras.
				int id = data & 2047;
				short spawnLateral = GameState.spawnLaterals[id];
				int type = GameState.spawnProps[id] & 255;

				// Props whose propExtras kind is 4 or 1 are skipped on laps before the last
				// whenever randomRange(0, 5) is at least lapCount, so later laps skip fewer of
				// them.
				if ((GameState.propExtras[type][2] == 4 || GameState.propExtras[type][2] == 1)
						&& GameState.lapCount != GameState.lapTotal && GameState.randomRange(0, 5) >= GameState.lapCount) {
					// The skip advances and wraps the cursor itself, because continue bypasses the
					// shared advance at the end of the loop.
					GameState.spawnCursor++;
					if (GameState.spawnCursor == GameState.trackLength)
						GameState.spawnCursor = 0;
					continue;
				}

				// The first hidden traffic slot takes the prop; when every slot is visible, the
				// prop is not spawned and the cursor moves on.
				for (int i = 0; i < GameState.trafficRacers.length; i++) {
					if (GameState.trafficRacers[i].visible == false) {
						GameState.trafficRacers[i].visible = true;
						GameState.trafficRacers[i].flags = 0;
						GameState.trafficRacers[i].bounce = 0;
						// Placed 20 segments past the cursor and wrapped onto the track: with
						// trackLength 100 and cursor 90 it lands on segment 10.
						GameState.trafficRacers[i].trackIndex = GameState.spawnCursor + 20;
						if (GameState.trafficRacers[i].trackIndex >= GameState.trackLength)
							GameState.trafficRacers[i].trackIndex -= GameState.trackLength;
						GameState.trafficRacers[i].progress = 0;
						GameState.trafficRacers[i].lateral = spawnLateral;
						// Frame set 5 + type matches the spriteW and spritePixels rows that
						// drawSprite uses for the same prop type.
						GameState.trafficRacers[i].bindFrames(5 + type);
						GameState.trafficRacers[i].auxByte = GameState.propExtras[type][2];
						// steerStrength keeps the source segment index, so collecting or passing
						// the pickup can overwrite that segmentObjects entry with -4096.
						GameState.trafficRacers[i].steerStrength = GameState.spawnCursor;
						break;
					}
				}

			} else if ((data & 0xf000) == 28672 && GameState.lapCount == 2
					&& (GameState.settings[2] != 3 && GameState.settings[2] != 1)) {
				GameState.onRaceEvent(8);
			}

			GameState.spawnCursor++;
			if (GameState.spawnCursor == GameState.trackLength)
				GameState.spawnCursor = 0;
		}

		// Event 7 fires on every call while drawQueue[10] sits on a 0x7000 entry, under the
		// same lap and mode rules as event 8 above.
		int data = GameState.segmentObjects[GameState.drawQueue[10]];
		if ((data & 0xf000) == 28672 && GameState.lapCount == 2
				&& (GameState.settings[2] != 3 && GameState.settings[2] != 1)) {
			GameState.onRaceEvent(7);
		}
	}

	/** Loading/title screen: steps through resource loading, then picks the next state. */
	private static void handleTitleScreen() {

		// The first frame of a loader state only clears the screen, closes the open stream, resets
		// the step and calls unloadMenuAssets, with true except in state 3; loading starts on the
		// next frame.
		if (GameState.fullRedraw) {
			clearScreen();

			GameState.closeStream();
			GameState.step = 0;
			GameState.unloadMenuAssets( GameState.screen != 3 ) ;

			return;
		}

		// Only state 1 paints the splash, and only before the first load step; the image is
		// decoded once from entry 0 of /V.pak.
		if (GameState.screen == 1 && GameState.step == 0) {
			if (GameState.frameImages[0][0] == null) {
				GameState.pakBytes[0] = GameState.loadPackEntry("/V.pak", 0);
				GameState.loadImageFrame(0, 0, 1);
				// The pack bytes are dropped right after decoding, so only the decoded image stays
				// in memory.
				GameState.pakBytes[0] = null;
			}
			// clear screen.
			clearScreen();

			// draw background image.
			GameState.drawImage(GameState.frameImages[0][0], 88, 110, 3);
		}

		// One resource per frame, so the progress bar is redrawn between steps. step runs
		// 1..19.
		if (GameState.step < 19) {
			// loadStageAssets receives the step before the increment, 0..18, while the meter draws
			// the new value, so the bar reads 19 of 19 after the last load.
			GameState.loadStageAssets( GameState.step++, GameState.screen != 3) ;
			GameState.drawMeter(88, 208, GameState.step, 19);
		}

		// The splash stays until titleTimer, set to 3000 at step 2 and reduced by frameStep, goes
		// negative, even if loading is already done. States 2 and 3 skip this wait.
		if (GameState.screen == 1 && GameState.step == 2) {
			titleTimer = 3000;
		} else if (GameState.screen == 1 && titleTimer >= 0) {
			titleTimer -= GameState.frameStep;
		} else if (GameState.step == 19) {
			// menuIndex is reused as the starting main-menu cursor: 0, or 4 when coming from
			// state 3. The state-7 block below reads it.
			menuIndex = 0;
			// State 1 goes on to the start prompt, state 4, with the cursor on its first item.
			if (GameState.screen == 1) {
				GameState.screen = 4;
				GameState.selection = 0;
			} else if (GameState.screen == 3) {
				// State 3 is reached from the help screen; it returns to the main menu with the
				// cursor on entry 4, the help entry.
				menuIndex = 4;
				stateChanged = true;
				GameState.screen = 7;

			} else if (GameState.screen == 2) {
				// State 2 is entered through showTitle after a race; the font chunk and variant
				// are reset before any results text is rendered.
				GameState.animMain.chunk = GameState.pakChunks[1];
				GameState.animMain.variant = 0;
				// A paid race goes to the results states; scrollPos 1 becomes 0 at the next
				// frame's countdown.
				if (GameState.rewardEarned == true) {
					GameState.scrollPos = 1;
					stateChanged = true;

					// Mode 0–3 in settings[2] resumes into states 16–19. Any other value falls
					// back to the main menu.
					if (GameState.settings[2] == 0)
						GameState.screen = 16;
					else if (GameState.settings[2] == 1)
						GameState.screen = 17;
					else if (GameState.settings[2] == 2)
						GameState.screen = 18;
					else if (GameState.settings[2] == 3)
						GameState.screen = 19;
					else
						GameState.screen = 7;
				} else {
					stateChanged = true;
					// After a race started from the mode menu, the stack is rebuilt with the main
					// menu in entry 0 and state 9, the mode menu, pushed above it, so back from
					// the mode menu pops to the main menu.
					if (!skipModeMenu) {
						GameState.screen = 7;

						GameState.pushScreen();

						GameState.stackDepth = 0;
						GameState.screenStack[GameState.stackDepth] = GameState.screen;
						GameState.selectionStack[GameState.stackDepth] = 0;

						GameState.screen = 9;
						GameState.pushScreen();

						// settings[0..11] are cleared before the menus are entered again.
						for (loopIndex = 0;loopIndex < 12;loopIndex++)
							GameState.settings[loopIndex] = 0;

						// Menu screens use background variant 1; setVariant decodes frame 1 of
						// images 120..127.
						setVariant(0x0001);

					} else
						GameState.screen = 7;
				}
				GameState.rewardEarned = false;
			}

			// Frees the splash image decoded into slot 0.
			GameState.releaseImage( 0 );

			System.gc() ;

			// Every path that ends on the main menu gets a one-entry stack and the cursor kept in
			// menuIndex.
			if (GameState.screen == 7) {
				GameState.selection = menuIndex;
				GameState.stackDepth = 0;
				GameState.screenStack[GameState.stackDepth] = GameState.screen;
				GameState.selectionStack[GameState.stackDepth] = 0;

				for (loopIndex = 0;loopIndex < 12;loopIndex++)
					GameState.settings[loopIndex] = 0;
				setVariant( 0x0001 );
			}
		}
	}

	/** Two-item start menu. Up/down moves the cursor, fire confirms. */
	private static void handleSoundPrompt() {

		clearScreen();

		// The heading, textLines[90], and both labels are drawn every frame, because the screen is
		// cleared first.
		GameState.drawByteText(GameState.textLines[90], 0, 88, 55, 17);

		// set color for font.
		GameState.drawSoftKeys(-1, 87);

		int x = 78;
		int y = 110;

		// Row 0 shows textLines[86] and row 1 textLines[85], one glyph height apart from y 110.
		for (loopIndex = 0; loopIndex < 2; loopIndex++) {

			// draw menu string.
			GameState.drawByteText(GameState.textLines[86 - loopIndex], 0, x, y + (GameState.glyphMetrics[0][1] * loopIndex), 20);

			// The marker is textLines[1], drawn 5 px left of the selected row.
			if (loopIndex == GameState.selection)
				GameState.drawByteText(GameState.textLines[1], 0, x - 5, y + (GameState.glyphMetrics[0][1] * loopIndex), 24);
		}

		if (GameState.keysPrev[1] < 0) { // top.
			// With two items, up and down both just swap between 0 and 1.
			GameState.selection = GameState.selection == 0 ? 1 : GameState.selection - 1;
		} else if (GameState.keysPrev[2] < 0) { // bottom.
			GameState.selection = GameState.selection == 1 ? 0 : GameState.selection + 1;
		} else if (GameState.keysPrev[7] < 0 || GameState.keysPrev[8] < 0) { // select key.
			// The first row sets musicSetting 1 and the second 0; volumeLevel then comes from
			// volumeSteps, the same mapping the options and pause menus use.
			if (GameState.selection == 0)
				GameState.musicSetting = 1;
			else
				GameState.musicSetting = 0;
			GameState.volumeLevel = GameState.volumeSteps[GameState.musicSetting];

			// Resets the font to chunk 1, variant 0, before the intro screen draws its text.
			GameState.animMain.chunk = GameState.pakChunks[1];
			GameState.animMain.variant = 0;

			// update.
			stateChanged = true;
			// State 5 loads background variant 0 and shows the intro screen.
			GameState.screen = 5;
			GameState.selection = 0;

			cMIDlet.gameScreen.keyReleased(-7);

		}
	}

	/** Waits for a key, then opens the main menu. */
	private static void handleIntro() {

		drawSpriteRows(88, 22);

		// Bit 1 of frameCount is set on two of every four frames, so the prompt blinks.
		if ((GameState.frameCount & 2) != 0) {
			GameState.drawByteText(GameState.textLines[91], 1, 88, 200, 17);
		}

		// Any released key opens the main menu with a fresh one-entry stack and cleared settings.
		if (GameState.anyKeyReleased() == true) {
			stateChanged = true;
			GameState.screen = 7;
			GameState.selection = 0;
			GameState.stackDepth = 0;
			GameState.screenStack[GameState.stackDepth] = GameState.screen;

			for (loopIndex = 0;loopIndex < 12;loopIndex++)
				GameState.settings[loopIndex] = 0;

			// Slots 120 and 121 are released before setVariant decodes all eight background rows
			// again in variant 1.
			for (loopIndex = 120;loopIndex <= 121;loopIndex++)
				GameState.releaseImage( loopIndex );

			System.gc()	;
			setVariant(0x0001);
		}
	}

	/** Renders the main menu labels in normal and highlighted style and frees the race packs. */
	private static void loadMenuImages() {

		// Fourteen labels: sprites[0..6] hold the seven entries from textLines[2..8] in variant 0,
		// and sprites[7..13] the same entries in variant 2 for the selected row.
		GameState.sprites = new Image[14];

		GameState.animMain.chunk = GameState.pakChunks[0];
		GameState.animMain.variant = 0;
		for (loopIndex = 0; loopIndex < 7; loopIndex++) {
			menuIndex = 2 + loopIndex;
			GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[menuIndex], 0, 20);
		}

		GameState.animMain.chunk = GameState.pakChunks[0];
		GameState.animMain.variant = 2;
		for (loopIndex = 7; loopIndex < 14; loopIndex++) {
			menuIndex = 2 + loopIndex - 7;
			GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[menuIndex], 0, 20);
		}

		// scrollPos 11 starts the slide-in, and skipModeMenu is cleared because any quick race
		// that returned here is over.
		GameState.scrollPos = 11;
		skipModeMenu = false;

		// The main menu keeps neither course previews nor race packs, so both are freed before it
		// is shown.
		releaseCoursePreviews();

		unloadPacks();

		stateChanged = true;
		GameState.clearKeyState();

		GameState.screen = 8;
	}

	/** Main menu: opens the selected entry; also watches for a key sequence that unlocks everything. */
	private static void updateMainMenu() {

		drawSpriteRows(88, 22);

		GameState.drawSoftKeys(-1, 87);

		// The highlight bar is drawn only once the slide-in has settled.
		if (GameState.scrollPos < 1)
			GameState.drawSlot(27, 68, GameState.glyphMetrics[0][1] + 2, true);

		// draw items.
		int startCoord = 68;
		for (loopIndex = 0; loopIndex < 7; loopIndex++) {
			// The selected row uses its variant-2 image at 7 + row.
			menuIndex = (loopIndex == GameState.selection) ? (7 + loopIndex) : (0 + loopIndex);
			// computeScroll shifts each row during the slide-in; rows are one glyph height plus 2
			// px apart from y 68.
			GameState.drawImage(GameState.sprites[menuIndex], 38 + GameState.computeScroll(loopIndex), startCoord + ((GameState.glyphMetrics[0][1] + 2) * loopIndex), 6);
		}

		// A positive result is handled as a confirm; a negative one does nothing here, and zero
		// lets the key sequence below be watched.
		loopIndex = GameState.updateMenuSelection(7);
		if (loopIndex > 0) {
			// Entries map to states: 0 quick race (40), 1 mode menu (9), 2 garage loader (34, with
			// loading restarted at step 0), 3 options (35), 4 help (36), 5 about (37), 6 exit
			// prompt (39).
			switch (GameState.selection) {
			case 0:
				stateChanged = true;
				GameState.screen = 40;
				break;
			case 1:
				stateChanged = true ;
				GameState.screen = 9;
				break;
			case 2:
				stateChanged = true;
				GameState.screen = 34;
				loadStep = 0;
				break;
			case 3:
				stateChanged = true;
				GameState.screen = 35;
				break;
			case 4:
				stateChanged = true;
				GameState.screen = 36;
				break;
			case 5:
				stateChanged = true;
				GameState.screen = 37;
				break;
			case 6:
				stateChanged = true;
				GameState.screen = 39;
				break;
			}
			// pushScreen runs for every entry, so each screen can come back here with popScreen.
			GameState.pushScreen();
		} else if (loopIndex == 0) {

			// While nothing is confirmed, keys 5 and 6 are matched in the order 5, 6, 6, 5, 5. A 6
			// in place of the last 5 adds 10000 to totalScore instead; either way the sequence
			// restarts and progress is saved.
			switch (cheatStep) {
			case 0:
				if (GameState.keysPrev[5] < 0)
					cheatStep++;
				else if (GameState.keysPrev[6] < 0 || GameState.keysPrev[6] < 0
						|| GameState.keysPrev[5] < 0)
					cheatStep = 0;
				break;

			case 1:
				if (GameState.keysPrev[6] < 0)
					cheatStep++;
				else if (GameState.keysPrev[5] < 0 || GameState.keysPrev[6] < 0
						|| GameState.keysPrev[5] < 0)
					cheatStep = 0;
				break;
			case 2:
				if (GameState.keysPrev[6] < 0)
					cheatStep++;
				else if (GameState.keysPrev[5] < 0 || GameState.keysPrev[6] < 0
						|| GameState.keysPrev[5] < 0)
					cheatStep = 0;
				break;
			case 3:
				if (GameState.keysPrev[5] < 0)
					cheatStep++;
				else if (GameState.keysPrev[5] < 0 || GameState.keysPrev[6] < 0
						|| GameState.keysPrev[6] < 0)
					cheatStep = 0;
				break;
			case 4:
				if (GameState.keysPrev[5] < 0) {
					cheatEnabled = true;
					cheatStep = 0;
					// The unlock raises the counters to 10 cars, 8 courses and 4 modes, and -1
					// sets every bit of each level's owned mask.
					GameState.totalScore = 10000000;
					GameState.unlockedCars = 10;
					GameState.unlockedTracks = 8;
					GameState.unlockedModes = 4;

					for (loopIndex = 0; loopIndex < 10; loopIndex++)
						GameState.ownedBits[loopIndex] = -1;

					GameState.persistProgress(true);

				} else if (GameState.keysPrev[6] < 0) {
					cheatStep = 0;
					GameState.totalScore += 10000;
					GameState.persistProgress(true);
				} else if (GameState.keysPrev[5] < 0 || GameState.keysPrev[6] < 0)
					cheatStep = 0;
				break;
			}

		}

	}

	/** Renders the mode menu labels (locked ones marked) and their descriptions. */
	private static void loadModeMenuImages() {

		// Thirteen images: sprites[0..3] mode names (locked ones in variant 1 with a ~ prefix),
		// [4..7] highlighted names, [8..11] wrapped descriptions in font 1, and [12] the title.
		GameState.sprites = new Image[13];

		skipModeMenu = false;
		for (loopIndex = 0; loopIndex < 4; loopIndex++) {
			if (loopIndex < GameState.unlockedModes) {
				GameState.animMain.chunk = GameState.pakChunks[0];
				GameState.animMain.variant = 0;
			} else {
				GameState.animMain.chunk = GameState.pakChunks[0];
				GameState.animMain.variant = 1;
			}
			menuIndex = 10 + loopIndex;

			if (loopIndex < GameState.unlockedModes)
				GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[menuIndex], 0, 20);
			else {
				// The prefix needs a String, so locked names go through createTextImage, while
				// unlocked names render the raw text bytes.
				GameState.sprites[loopIndex] = GameState.createTextImage("~ " + new String(GameState.textLines[menuIndex]), 0, 20);
			}
		}

		GameState.animMain.chunk = GameState.pakChunks[0];
		GameState.animMain.variant = 2;
		for (loopIndex = 4; loopIndex < 8; loopIndex++) {
			menuIndex = 10 + loopIndex - 4;
			GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[menuIndex], 0, 20);
		}

		GameState.animMain.chunk = GameState.pakChunks[1];
		GameState.animMain.variant = 0;
		for (loopIndex = 8; loopIndex < 12; loopIndex++) {
			menuIndex = 38 + loopIndex - 8;

			// Each description is wrapped with the limits 174 and 34 in font 1 and shown in the
			// box that handleModeMenu fills at y 155.
			byte data[] = GameState.wrapText(GameState.textLines[menuIndex], 1, 174, 34);

			GameState.sprites[loopIndex] = GameState.renderTextImage(data, 1, 17);
		}

		GameState.animMain.chunk = GameState.pakChunks[0];
		GameState.animMain.variant = 0;
		// loopIndex is 12 when the loop ends, so the title from textLines[9] lands in sprites[12].
		GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[9], 0, 20);

		GameState.clearKeyState();

		GameState.scrollPos = 11;
		stateChanged = true;
		GameState.screen = 10;
	}

	/** Mode menu: starts the selected mode. */
	private static void handleModeMenu() {

		drawSpriteRows(88, 22);

		// Colour 153 fills the description box behind the text drawn at y 159.
		GameState.graphics.setColor(153);
		GameState.graphics.fillRect(0, 155, 176, 42 );

		GameState.drawSoftKeys(83, 87);

		GameState.drawImage(GameState.sprites[12], 88, 57, 17);

		if (GameState.scrollPos < 1) {

			GameState.drawSlot(27, 86, GameState.glyphMetrics[0][1] + 2, true);

			// The selected mode's description appears only once the slide-in has settled.
			GameState.drawImage(GameState.sprites[8 + GameState.selection], 88, 159, 17);
		}

		int bx;
		int rowGap = 2;
		int startCoord = 86;
		// Landing on a mode clears its new bit, so only the other new modes keep blinking.
		if ((GameState.newModeBits & (1 << GameState.selection)) != 0) {
			GameState.newModeBits ^= (1 << GameState.selection);
		}
		for (loopIndex = 0; loopIndex < 4; loopIndex++) {
			menuIndex = (loopIndex == GameState.selection) ? (4 + loopIndex) : (0 + loopIndex);
			bx = 38 + GameState.computeScroll(loopIndex);
			if ((GameState.newModeBits & (1 << loopIndex)) != 0 && (GameState.frameCount & 2) != 0) {
				GameState.spriteAnim.chunk = GameState.pakChunks[3];
				// The new marker is sequence 14 of chunk 3, drawn at x 28 on the row.
				drawSequence(14, 28, startCoord + (rowGap + GameState.glyphMetrics[0][1]) * loopIndex);
			}
			if (loopIndex < GameState.unlockedModes)
				GameState.drawImage(GameState.sprites[menuIndex], bx, startCoord + ((rowGap + GameState.glyphMetrics[0][1]) * loopIndex), 6);
			else {
				// Locked rows are drawn 9 px further left so the ~ prefix sits before the column.
				GameState.drawImage(GameState.sprites[menuIndex], bx - 9, startCoord + ((rowGap + GameState.glyphMetrics[0][1]) * loopIndex), 6);
			}
		}

		// Passing unlockedModes keeps the cursor on unlocked modes.
		loopIndex = GameState.updateMenuSelection(GameState.unlockedModes);
		if (loopIndex > 0) {
			switch (GameState.selection) {
			case 0:
				// settings[2] holds the mode. This is the value the title screen maps to states
				// 16–19 on resume. Modes 1 and 3 also pick a random unlocked course.
				GameState.settings[2] = 0;
				stateChanged = true ;
				GameState.screen = 11 ;
				break;
			case 1:
				GameState.settings[2] = 1;
				GameState.settings[1] = GameState.randomRange(0, GameState.unlockedTracks );
				stateChanged = true ;
				GameState.screen = 13;
				break;
			case 2:
				GameState.settings[2] = 2;
				stateChanged = true ;
				GameState.screen = 11;
				break;
			case 3:
				GameState.settings[2] = 3;
				GameState.settings[1] = GameState.randomRange(0, GameState.unlockedTracks );
				stateChanged = true ;
				// Mode 3 skips the course menu and the garage and goes straight to race setup in
				// state 41.
				GameState.screen = 41;
				break;
			}
			GameState.pushScreen();
		} else if (loopIndex < 0)
			GameState.popScreen();
	}

	/** Renders the price menu labels in normal and highlighted style. */
	private static void loadStakeMenuImages() {

		// Seven images: sprites[0..2] are the three prizeMoney amounts, [3..5] the same amounts
		// highlighted, and [6] the title from textLines[34].
		GameState.sprites = new Image[7];

		GameState.animMain.chunk = GameState.pakChunks[0];
		GameState.animMain.variant = 0;
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			String str = "" + (GameState.prizeMoney[loopIndex]) + " $";
			GameState.sprites[loopIndex] = GameState.createTextImage(str, 0, 20);
		}

		GameState.animMain.chunk = GameState.pakChunks[0];
		GameState.animMain.variant = 2;
		for (loopIndex = 3; loopIndex < 6; loopIndex++) {

			String str = "" + (GameState.prizeMoney[(loopIndex - 3) + 0]) + " $";
			GameState.sprites[loopIndex] = GameState.createTextImage(str, 0, 20);
		}

		GameState.animMain.chunk = GameState.pakChunks[0];
		GameState.animMain.variant = 0;
		// loopIndex is 6 after the loop, so the title fills the last slot.
		GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[34], 0, 20);

		GameState.clearKeyState();

		GameState.scrollPos = 11;
		stateChanged = true;
		GameState.screen = 14;
	}

	/** Price menu: stores the choice and moves on to state 34. */
	private static void handleStakeMenu() {

		drawSpriteRows(88, 22);

		GameState.drawSoftKeys(83, 87);

		if (GameState.scrollPos < 1)
			GameState.drawSlot(27, 86, GameState.glyphMetrics[0][1] + 6, true);

		GameState.drawImage(GameState.sprites[6], 88, 57, 17);

		int rowGap = 6;
		int startCoord = 86;
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			menuIndex = (loopIndex == GameState.selection) ? (3 + loopIndex) : (0 + loopIndex);
			GameState.drawImage(GameState.sprites[menuIndex], 38 + GameState.computeScroll(loopIndex), startCoord + ((rowGap + GameState.glyphMetrics[0][1]) * loopIndex), 6);
		}

		loopIndex = GameState.updateMenuSelection(3);
		if (loopIndex > 0) {
			loadStep = 0;
			// settings[3] is the chosen prize index; finishRace pays prizeMoney[settings[3]] when
			// a mode-1 race is won.
			GameState.settings[3] = GameState.selection;
			stateChanged = true ;
			GameState.screen = 34 ;
			GameState.pushScreen();
		} else if (loopIndex < 0)
			GameState.popScreen();
	}

	/** Releases all race packs. */
	private static void unloadPacks() {
		// menuLoaded guards the release, so a second call does nothing until loadResourcesStep has
		// loaded the packs again.
		if (GameState.menuLoaded == false)
			return;
		GameState.menuLoaded = false;
		for (int i = 0; i < 10; i++) {
			// menuSpriteIds[i] lists the image slots filled from /M{i}.pak; both the image and the
			// raw bytes of each slot are dropped.
			for (menuIndex = 0; menuIndex < GameState.menuSpriteIds[i].length; menuIndex++) {
				GameState.releaseImage(GameState.menuSpriteIds[i][menuIndex]);
				GameState.pakBytes[GameState.menuSpriteIds[i][menuIndex]] = null;
			}
		}
		// Chunks 5..14 are the ones loadResourcesStep builds in steps 11 to 20.
		for (int i = 0; i < 10; i++)
			GameState.pakChunks[5 + i] = null;

		System.gc();
	}

	/** Builds the preview strip of each of the 8 courses; locked courses show their price. */
	private static void buildCoursePreviews() {
		// Built only once while assetsLoaded stays true. Race packs and images are freed
		// first to make room.
		if (GameState.assetsLoaded == true)
			return;

		unloadPacks();
		releaseCoursePreviews();

		GameState.assetsLoaded = true;
		// Entries 0..7 of /K.pak stay in pakBytes[44..51]; drawCourseMenu decodes slot 44 +
		// selection from them when the cursor moves.
		for (int i = 0; i < 8; i++)
			GameState.pakBytes[44 + i] = GameState.loadPackEntry("/K.pak", i);

		GameState.closeStream();
		Image img = null;
		// GameState.graphics points at each 176×31 strip so the shared draw helpers paint into it. It
		// is restored at the end.
		Graphics screenGraphics = GameState.graphics;
		for (int i = 0; i < 8; i++) {
			img = Image.createImage(176, 31);
			GameState.graphics = img.getGraphics();

			// Each unlocked course is built from two pack images decoded one at a time, and their
			// bytes are released at once to keep memory low.
			if (i < GameState.unlockedTracks) {

				GameState.pakBytes[4 + i] = GameState.loadPackEntry("/L" + i + ".pak", 0);
				Image tmp = GameState.loadImageFrame(4 + i, 0, 0);
				GameState.pakBytes[4 + i] = null;

				// The L pack image fills the left half and the R pack image starts at x 88. Both
				// are shifted up by trackBannerOffsets[i].
				GameState.drawImage(tmp, 0, 0 - GameState.trackBannerOffsets[i] , 20);

				GameState.pakBytes[112 + i] = GameState.loadPackEntry("/R" + i + ".pak", 0);
				tmp = GameState.loadImageFrame(112 + i, 0, 0);
				GameState.pakBytes[112 + i] = null;

				GameState.drawImage(tmp, 88, 0 - GameState.trackBannerOffsets[i] , 20);
			} else {

				// A locked course gets a black strip with textLines[93], its trackThresholds price
				// and a dollar sign centred on it.
				GameState.fillRectColor( 0 , 0 , 0 , 176 , 31 ) ;

				String name = new String(GameState.textLines[93]) + " " + (GameState.trackThresholds[i]) + " $";

				GameState.animMain.chunk = GameState.pakChunks[0];
				GameState.animMain.variant = 0;
				GameState.drawText(name, 0, 88, 13, 3);
			}

			// Strip i is kept as frameImages[4 + i][0]. pakBytes[44..51] keep the K.pak entries.
			GameState.frameImages[4 + i][0] = img;
			img = null;
			System.gc();
		}

		// Restores the screen's Graphics, which every later draw call expects.
		GameState.graphics = screenGraphics;
		GameState.closeStream();

	}

 
	/**
	 * Undoes buildCoursePreviews by releasing strip slots 4..11, slots 112..119 and the K.pak
	 * bytes in 44..51. assetsLoaded makes a second call do nothing, and clearing it lets
	 * buildCoursePreviews run again.
	 */
	private static void releaseCoursePreviews() {
		if (!GameState.assetsLoaded)
			return;
		GameState.assetsLoaded = false;
		for (int i = 0; i < 8; i++) {
			GameState.releaseImage(4 + i);
			GameState.releaseImage(112 + i);
			GameState.pakBytes[44 + i] = null;
		}
		System.gc();
	}
 
	/**
	 * Builds the course menu's 41 images and moves to state 12: sprites[0..7] names (locked ones
	 * with a ~ prefix in variant 1), [8..15] highlighted names, [16..23] textLines[127..134],
	 * [24..31] length lines, [32..39] level lines, and [40] the player's money.
	 */
	private static void buildCourseMenu() {
		drawSpriteRows(88, 21);
		buildCoursePreviews();
		GameState.sprites = new Image[41];
		for (loopIndex = 0; loopIndex < 8; loopIndex++) {
			if (loopIndex < GameState.unlockedTracks) {
				GameState.animMain.chunk   = GameState.pakChunks[0];
				GameState.animMain.variant = 0;
			} else {
				GameState.animMain.chunk   = GameState.pakChunks[0];
				GameState.animMain.variant = 1;
			}
			temp1 = 119 + loopIndex;
			// Locked entries get the "~ " prefix and are built with createTextImage instead of
			// renderTextImage.
			if (loopIndex < GameState.unlockedTracks)
				GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[temp1], 0, 20);
			else {
				String label = "~ " + new String(GameState.textLines[temp1]);
				GameState.sprites[loopIndex] = GameState.createTextImage(label, 0, 20);
			}
		}
		GameState.animMain.chunk   = GameState.pakChunks[0];
		GameState.animMain.variant = 2;
		for (loopIndex = 8; loopIndex < 16; loopIndex++) {
			temp1 = 119 + loopIndex - 8;
			GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[temp1], 0, 20);
		}
		GameState.animMain.chunk   = GameState.pakChunks[0];
		GameState.animMain.variant = 2;
		for (loopIndex = 16; loopIndex < 24; loopIndex++) {
			temp1 = 127 + loopIndex - 16;
			GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[temp1], 0, 20);
		}
		GameState.animMain.chunk   = GameState.pakChunks[1];
		GameState.animMain.variant = 0;
		for (loopIndex = 24; loopIndex < 32; loopIndex++) {
			// metric picks the footer text block, 135.. or 143...
			if (GameState.metric)
				temp1 = 135 + loopIndex - 24;
			else
				temp1 = 143 + loopIndex - 24;
			String label = new String(GameState.textLines[152]) + " : " + new String(GameState.textLines[temp1]);
			GameState.sprites[loopIndex] = GameState.createTextImage(label, 1, 20);
		}
		GameState.animMain.chunk   = GameState.pakChunks[1];
		GameState.animMain.variant = 0;
		for (loopIndex = 32; loopIndex < 40; loopIndex++) {
			// trackLevels picks the level text of each course: level 2 gives textLines[82].
			temp1 = 80 + GameState.trackLevels[loopIndex - 32];
			String label = new String(GameState.textLines[151]) + " : " + new String(GameState.textLines[temp1]);
			GameState.sprites[loopIndex] = GameState.createTextImage(label, 1, 20);
		}
		GameState.animMain.chunk   = GameState.pakChunks[2];
		GameState.animMain.variant = 0;
		GameState.sprites[40] = GameState.createTextImage(new String(GameState.totalScore + " $"), 2, 20);
		// Decodes frame 0 of slot 44, the first course's image, from the K.pak bytes kept by
		// buildCoursePreviews.
		GameState.loadImageFrame(44, 0, 1);
		GameState.clearKeyState();
		// scrollPos 11 starts the slide-in; drawCourseMenu repaints its full frame at scrollPos 10
		// and again once settled.
		GameState.scrollPos = 11;
		stateChanged = true;
		GameState.screen = 12;
	}
 
	/**
	 * Draws the course menu: the 176×31 preview strip at y 19, the course list, the side labels
	 * and the money. Up and down slide the strip between neighbours, confirm stores the course in
	 * settings[1] and moves on, and back frees the course's K.pak image.
	 */
	private static void drawCourseMenu() {
		GameState.setClipRect(0, 0, 176, 220);
		// The static frame is repainted only when idle, at scrollPos 10, or when forced. Other
		// slide frames repaint just the strip at y 19.
		if (GameState.scrollPos <= 0 || GameState.scrollPos == 10 || forceRedraw) {
			drawSpriteRows(88, 21);
			GameState.drawSoftKeys(83, 87);
			GameState.drawHeaderBar(0, 17);
			GameState.drawHeaderBar(0, 51);
			GameState.drawHeaderBar(0, 176);
			GameState.drawHeaderBar(0, 188);
		}
		// Once settled, the strip of the current course is drawn in one piece.
		if (GameState.scrollPos <= 0)
			GameState.drawImage(GameState.frameImages[4 + GameState.selection][0], 0, 19, 20);
		else {
			GameState.setClipRect(0, 19, 176, 31);
			if (slideUp) {
				// Multiplying before dividing keeps the offset exact. For example, scrollPos 11
				// gives 31 and scrollPos 5 gives 155/11 = 14, so the strip slides from 31 down to
				// 0.
				loopIndex   = GameState.scrollPos * 31 / 11;
				// For up, the outgoing course is selection + 1 and is drawn with anchor 36; for
				// down it is selection - 1 and is drawn with anchor 20. Both strips share y 19 +
				// loopIndex, so their common edge moves as loopIndex runs through 0..31.
				slotIndex   = 4 + (( GameState.selection == 7 ) ? 0 : GameState.selection + 1);
				temp3  = 4 + GameState.selection;
			} else {
				loopIndex   = 31 - (GameState.scrollPos * 31 / 11);
				slotIndex   = 4 + GameState.selection;
				temp3  = 4 + (( GameState.selection == 0 ) ? 7 : GameState.selection - 1);
			}
			GameState.drawImage(GameState.frameImages[slotIndex][0], 0, 19 + loopIndex, 36);
			GameState.drawImage(GameState.frameImages[temp3][0], 0, 19 + loopIndex, 20);
			GameState.setClipRect(0, 0, 176, 220);
		}
		// The label in sprites[16 + selection] is drawn every frame, outside the repaint test.
		GameState.drawImage(GameState.sprites[16 + GameState.selection], 172, 50, 10);
		if (GameState.scrollPos <= 0 || GameState.scrollPos == 10 || forceRedraw) {
			// The highlight is drawn in a different style for locked courses.
			GameState.drawSlot(12, 64, GameState.glyphMetrics[0][1], GameState.selection < GameState.unlockedTracks);
			GameState.drawImage(GameState.sprites[40], 176, 189, 24);
			GameState.drawImage(GameState.sprites[32 + GameState.selection], 6, 176, 20);
			GameState.drawImage(GameState.sprites[24 + GameState.selection], 170, 176, 24);
			// Viewing a course clears its new bit, so its marker stops blinking.
			if ((GameState.newTrackBits & 1 << GameState.selection) != 0)
				GameState.newTrackBits &= ~(1 << GameState.selection);
			for (loopIndex = 0; loopIndex < 8; loopIndex++) {
				temp1 = loopIndex;
				// Only an unlocked selected course switches to its highlighted image.
				if (loopIndex == GameState.selection && loopIndex < GameState.unlockedTracks)
					temp1 = loopIndex + 8;
				// The marker is drawn only while bit 1 of frameCount is set.
				if ((GameState.newTrackBits & 1 << loopIndex) != 0 && (GameState.frameCount & 2)!= 0) {
					GameState.spriteAnim.chunk   = GameState.pakChunks[3];
					drawSequence(14, 13, 64 + GameState.glyphMetrics[0][1] * loopIndex);
				}
				GameState.drawImage(GameState.sprites[temp1], 23 - ((loopIndex < GameState.unlockedTracks) ? 0 : 9),
									64 + GameState.glyphMetrics[0][1] * loopIndex, 6);
			}
			if (GameState.selection < GameState.unlockedTracks) {
				GameState.spriteAnim.chunk   = GameState.pakChunks[3];
				// Unlocked courses also show sequence 15 + selection of chunk 3 at the strip's
				// right.
				drawSequence( 15 + GameState.selection, 170, 67);
			}
		}
		// The selection before updateMenuSelection is kept so that the old slot 44+n can be released after
		// the selection moves.
		temp1 = GameState.selection;
		loopIndex = GameState.updateMenuSelection(8);
		// Confirming a locked course does nothing; the code goes on to the key checks below.
		if (loopIndex > 0 && GameState.selection < GameState.unlockedTracks) {
			GameState.settings[1] = GameState.selection;
			stateChanged    = true;
			// settings[2] == 3 skips the resource load. Otherwise loading restarts from step 0.
			if (GameState.settings[2] == 3)
				GameState.screen = 41;
			else {
				loadStep = 0;
				GameState.screen      = 34;
			}
			GameState.newTrackBits &= ~(1 << GameState.selection);
			GameState.pushScreen();
			return;
		}
		if (loopIndex < 0) {
			// Back frees the image of the course the cursor was on, decoded into slot 44 + that
			// index.
			GameState.releaseImage(44 + temp1);
			System.gc();
			GameState.popScreen();
			return;
		}
		// updateMenuSelection has already moved selection, so the old course's image is freed and
		// the new one decoded before the slide restarts.
		if (GameState.keysPrev[1] < 0 || GameState.keysPrev[2] < 0) {
			GameState.scrollPos = 11;
			GameState.releaseImage(44 + temp1);
			GameState.loadImageFrame(44 + GameState.selection, 0, 1);
			System.gc();
			if (GameState.keysPrev[1] < 0)
				slideUp    = true;
			else
				slideUp    = false;
		}
	}
 
	/**
	 * Does one load step per call so the progress bar can repaint between steps. It returns true
	 * only once loading is done. Step 0 releases images, steps 1-10 load the pak files into the
	 * slots listed in menuSpriteIds, steps 11-20 build chunks 5..14, and step 21 finishes.
	 */
	private static boolean loadResourcesStep() {
		if (GameState.menuLoaded)
			return true;
		// forceRedraw repaints the loading screen once, for example on the first step after a
		// screen change.
		if (forceRedraw) {
			clearScreen();
			GameState.animMain.chunk   = GameState.pakChunks[0];
			GameState.animMain.variant = 0;
			GameState.drawByteText(GameState.textLines[0], 0, 88, 110, 17);
			forceRedraw       = false;
		}
		// The meter runs to 22, one tick per call from step 0 to step 21.
		GameState.drawMeter(88, 208, loadStep, 22);
		// Step 0 paints the loading text and frees the course previews and packs the menus hold,
		// so the packs load into freed memory.
		if (loadStep == 0) {
			clearScreen();
			GameState.animMain.chunk   = GameState.pakChunks[0];
			GameState.animMain.variant = 0;
			GameState.drawByteText(GameState.textLines[0], 0, 88, 110, 17);
			GameState.drawMeter(88, 208, loadStep, 22);
			releaseCoursePreviews();
			unloadPacks();
		} else if (loadStep <= 10) {
			// Steps 1..10 load pack loadStep - 1: every entry j of /M{index}.pak goes into slot
			// menuSpriteIds[index][j].
			int index = loadStep - 1;
			for (int j = 0; j < GameState.menuSpriteIds[index].length; j++)
				GameState.pakBytes[GameState.menuSpriteIds[index][j]] =
					GameState.loadPackEntry("/M" + index + ".pak", j);
		} else if (loadStep <= 20) {
			// Steps 11..20 build chunks 5..14, one per step; step 11 builds chunk 5.
			int index = loadStep - 10 - 1;
			GameState.pakChunks[5 + index] = new PakChunk(5 + index);
			GameState.closeStream();
		} else {
			// Step 21 marks the packs loaded, resets loadStep for the next load and asks the
			// following screen for a full repaint.
			GameState.menuLoaded   = true;
			loadStep   = 0;
			forceRedraw  = true;
			System.gc();
			GameState.closeStream();
			return true;
		}
		loadStep++;
		return false;
	}
 
	private static void buildCarMenu() {
		// Each frame runs one load step and returns, so the meter repaints between steps; the menu
		// is built on the frame after menuLoaded turns true.
		if (!GameState.menuLoaded && loadStep < 22) {
			loadResourcesStep();
			return;
		}
		// Seventeen images: sprites[0..9] level names or prices, [10..12] stat labels, [13..15]
		// stat values that drawCarMenu fills, and [16] the player's money.
		GameState.sprites  = new Image[17];
		GameState.animMain.chunk   = GameState.pakChunks[0];
		GameState.animMain.variant = 0;
		for (loopIndex = 0; loopIndex < 10; loopIndex++) {
			// Levels past unlockedCars show text 93 with their price instead of a name.
			if (loopIndex < GameState.unlockedCars) {
				temp1 = 94 + loopIndex;
				GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[temp1], 0, 20);
			} else {
				String label = new String(GameState.textLines[93]) + " " + GameState.carThresholds[loopIndex] + " $";
				GameState.sprites[loopIndex] = GameState.createTextImage(label, 0, 20);
			}
		}
		GameState.animMain.chunk   = GameState.pakChunks[1];
		GameState.animMain.variant = 0;
		for (loopIndex = 10; loopIndex < 13; loopIndex++) {
			temp1 = 104 + loopIndex - 10;
			if (temp1 == 107 && !GameState.metric)
				temp1++;
			GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[temp1], 1, 20);
		}
		GameState.animMain.chunk   = GameState.pakChunks[2];
		GameState.animMain.variant = 0;
		GameState.sprites[16]    = GameState.createTextImage(new String(GameState.totalScore+" $"), 2, 20);
		GameState.loadUpgradeLevels();
		// The cursor starts on the level and colour saved in settings[0] and settings[4].
		GameState.selection   = GameState.settings[0];
		GameState.subSelection = GameState.settings[4];
		GameState.updateCarImages();
		GameState.clearKeyState();
		stateChanged  = true;
		GameState.screen   = 30;
	}
 
	/**
	 * Garage screen: left and right change the level, up and down the colour, confirm moves on and
	 * back pops. A level change saves settings[0] and settings[4] for unlocked levels and reloads
	 * the menuSpriteIds images of the new level.
	 */
	private static void drawCarMenu() {
		drawSpriteRows(88, 21);
		GameState.fillRectColor(0, 0, 21, 176, 29);
		// A locked level hides the second soft key, since it cannot be confirmed.
		if (GameState.selection < GameState.unlockedCars)
			GameState.drawSoftKeys(83, 87);
		else
			GameState.drawSoftKeys(83, -1);
		GameState.drawHeaderBar(0, 23);
		GameState.drawHeaderBar(0, 40);
		GameState.drawHeaderBar(0, 50);
		GameState.drawHeaderBar(0, 82);
		GameState.drawHeaderBar(0, 133);
		GameState.drawHeaderBar(0, 188);
		// 0x2c2c2c is the dark band behind the preview and the colour swatches.
		fillRectColor(0x2c2c2c, 0, 52, 176, 29);
		if (GameState.selection < GameState.unlockedCars) {
			// carData[level][0][6] is the option count, and carData[level][33] holds one
			// colour per option. Swatches are drawn 8 px apart from y 52.
			for (loopIndex = 0; loopIndex < GameState.carData[GameState.selection][0][6]; loopIndex++) {
				fillRectColor(GameState.carData[GameState.selection][33][loopIndex], 130, 52 + 8 * loopIndex, 26, 6);
				drawRectColor((loopIndex == GameState.subSelection) ? 0xffffff : 0, 130, 52 + 8 * loopIndex, 25, 5);
			}
		}
		GameState.drawImage(GameState.sprites[GameState.selection], 22, 31, 6);
		GameState.drawCarIcons(GameState.selection, 58, 66);
		if (GameState.selection < GameState.unlockedCars) {
			GameState.spriteAnim.chunk   = GameState.pakChunks[5 + GameState.selection];
			// The preview is sequence 1 of the level's own chunk, 5 + selection, drawn only for
			// unlocked levels.
			drawSequence(1, 0, 32);
		}
		GameState.spriteAnim.chunk = GameState.pakChunks[3];
		// The neighbour arrows wrap over levels 0..9. A neighbour with its cleared bit set shows
		// its arrow only while bit 1 of frameCount is set, and a locked neighbour uses variant 2.
		loopIndex = (GameState.selection == 0) ? 9 : GameState.selection - 1;
		// An arrow is drawn when its neighbour has no new bit, or on blink frames when it has one.
		if ((GameState.newCarBits & 1 << loopIndex) != 0 && (GameState.frameCount & 2) != 0 || (GameState.newCarBits & 1 << loopIndex) == 0) {
			GameState.spriteAnim.variant = (byte)((loopIndex < GameState.unlockedCars) ? 0 : 2);
			drawSequence(0, 10, 66);
		}
		temp1 = (GameState.selection == 9) ? 0 : GameState.selection + 1;
		if ((GameState.newCarBits & 1 << temp1) != 0 && (GameState.frameCount & 2)!= 0 || (GameState.newCarBits & 1 << temp1) == 0) {
			GameState.spriteAnim.variant = (byte)((temp1 < GameState.unlockedCars) ? 0 : 2);
			drawSequence(1, 108, 66);
		}
		GameState.spriteAnim.variant = 0;
		// Stat values are rebuilt only after a level change has cleared infoLines.
		if (GameState.infoLines[0] == null) {
    			GameState.updateCarStats(GameState.selection);
			GameState.animMain.chunk   = GameState.pakChunks[1];
			GameState.animMain.variant = 0;
			for (loopIndex = 13; loopIndex < 16; loopIndex++) {
				temp1 = 0 + loopIndex - 13;
				GameState.sprites[loopIndex] = GameState.createTextImage(GameState.infoLines[temp1], 1, 20);
			}
			
		}
		// Labels are right-aligned at x 116 and values start one glyph spacing further right, one
		// font-1 glyph height apart from y 94.
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			GameState.drawImage(GameState.sprites[10 + loopIndex], 116,
									94   + GameState.glyphMetrics[1][1]   * loopIndex, 10);
			GameState.drawImage(GameState.sprites[13 + loopIndex], 116   + GameState.glyphMetrics[0][2], 94 + GameState.glyphMetrics[1][1] * loopIndex, 6);
		}
		GameState.drawImage(GameState.sprites[16], 176, 189, 24);
		// A negative keysPrev[3] or [4] changes the level. Every other command is handled
		// inside this block and returns.
		if (GameState.keysPrev[3] >= 0 && GameState.keysPrev[4] >= 0) {
			// Up steps the colour back with wrap: from 0 it goes to the last option,
			// carData[level][0][6] - 1.
			if (GameState.keysPrev[1] < 0) {
				if (GameState.selection >= GameState.unlockedCars) return;
					GameState.subSelection = (GameState.subSelection == 0) ? GameState.carData[GameState.selection][0][6] - 1 : GameState.subSelection - 1;
					GameState.settings[4] = GameState.subSelection;
					// The level's first image slot is decoded again in the new colour's frame.
					GameState.loadImageFrame(GameState.menuSpriteIds[GameState.selection][0], GameState.subSelection, 1);

			} else if (GameState.keysPrev[2] < 0) {
				if (GameState.selection >= GameState.unlockedCars) return;
				GameState.subSelection = (GameState.subSelection == GameState.carData[GameState.selection][0][6] - 1) ? 0 : GameState.subSelection + 1;
				GameState.settings[4] = GameState.subSelection;
				GameState.loadImageFrame(GameState.menuSpriteIds[GameState.selection][0], GameState.subSelection, 1);

			} else if (GameState.keysPrev[7] >= 0 && GameState.keysPrev[8] >= 0) {
				// Back, when confirm is not held: a saved level past unlockedCars falls back to 0
				// before the level's images are freed and the screen pops.
				if (GameState.keysPrev[9] < 0) {
					if (GameState.settings[0] >= GameState.unlockedCars)
						GameState.settings[0]  = 0;
					for (temp1 = 0; temp1 < GameState.menuSpriteIds[GameState.selection].length; temp1++)
							GameState.releaseImage(GameState.menuSpriteIds[GameState.selection][temp1]);
					System.gc();
					GameState.popScreen();
					cMIDlet.gameScreen.keyReleased(-6);
				}
			} else {
				// Confirm on an unlocked level saves the upgrades and pushes the next screen.
				if (GameState.selection >= GameState.unlockedCars) return;
				stateChanged = true;
				// The screen below on the stack chooses the next state: 7 goes to 33, everything
				// else to 31.
				if (GameState.screenStack[GameState.stackDepth - 1] == 7)
					GameState.screen = 33;
				else
					GameState.screen = 31;
				GameState.newCarBits &= ~(1 << GameState.selection);
				GameState.saveUpgrades();
				GameState.pushScreen();
				cMIDlet.gameScreen.keyReleased(-7);
			}
			return;
		}
		// Left or right: the current unlocked choice is stored and saved before moving.
		if (GameState.selection < GameState.unlockedCars) {
			GameState.settings[0]   = GameState.selection;
			GameState.settings[4]  = GameState.subSelection;
			GameState.saveUpgrades();
		}
		if ((GameState.newCarBits & 1 << GameState.selection) != 0)
			GameState.newCarBits &= ~(1 << GameState.selection);
		// These slots must be released before selection changes, because menuSpriteIds is indexed by
		// it.
		for (temp1 = 0; temp1 < GameState.menuSpriteIds[GameState.selection].length; temp1++)
			GameState.releaseImage(GameState.menuSpriteIds[GameState.selection][temp1]);
		// Levels wrap between 0 and 9; locked levels can be viewed but not confirmed.
		if (GameState.keysPrev[3] < 0)
			GameState.selection = (GameState.selection == 0) ? 9 : GameState.selection - 1;
		else
			GameState.selection = (GameState.selection == 9) ? 0 : GameState.selection + 1;
		GameState.settings[0] = GameState.selection;
		// loadUpgradeLevels runs before subSelection is read back from settings[4] and the images
		// are rebuilt for the new level.
		GameState.loadUpgradeLevels();
		GameState.subSelection = GameState.settings[4];
		GameState.updateCarImages();
		// Clearing infoLines forces the stat values to be rebuilt for the new level on the next
		// draw.
		for (loopIndex = 0; loopIndex < GameState.infoLines.length; loopIndex++)
			GameState.infoLines[loopIndex] = null;
		System.gc();
	}
 
	/**
	 * Builds the images of the screen shown after the garage when it was not entered from the main
	 * menu: sprites[0..1] the choices textLines[109..110], [2..3] the same highlighted, [4] the
	 * car name, [5..7] stat labels, [8..10] values filled later, [11] money. Then it moves to
	 * state 32.
	 */
	private static void buildTuneRaceMenu() {
		GameState.sprites  = new Image[12];
		GameState.animMain.chunk   = GameState.pakChunks[0];
		GameState.animMain.variant = 0;
		for (loopIndex = 0; loopIndex < 2; loopIndex++) {
			temp1 = 109 + loopIndex;
			GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[temp1], 0, 20);
		}
		GameState.animMain.chunk   = GameState.pakChunks[0];
		GameState.animMain.variant = 2;
		for (loopIndex = 2; loopIndex < 4; loopIndex++) {
			temp1 = 109 + loopIndex - 2;
			GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[temp1], 0, 20);
		}
		GameState.animMain.chunk   = GameState.pakChunks[0];
		GameState.animMain.variant = 0;
		GameState.sprites[4] = GameState.renderTextImage(GameState.textLines[94 + GameState.settings[0]], 0, 20);
		GameState.animMain.chunk   = GameState.pakChunks[1];
		GameState.animMain.variant = 0;
		for (loopIndex = 5; loopIndex < 8; loopIndex++) {
			temp1 = 104 + loopIndex - 5;
			if (temp1 == 107 && !GameState.metric)
				temp1++;
			GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[temp1], 1, 20);
		}
		GameState.animMain.chunk   = GameState.pakChunks[2];
		GameState.animMain.variant = 0;
		GameState.sprites[11]    = GameState.createTextImage(new String(GameState.totalScore+" $"), 2, 20);
		GameState.clearKeyState();
		stateChanged  = true;
		GameState.screen   = 32;
	}
 
	/**
	 * Draws the chosen car with its stats and a two-item choice: item 1 goes to race setup (41)
	 * and item 0 to the tuning menu (33); back pops.
	 */
	private static void drawTuneRaceMenu() {
		drawSpriteRows(88, 21);
		GameState.fillRectColor(0, 0, 21, 176, 29);
		GameState.drawSoftKeys(83, 87);
		GameState.drawHeaderBar(0, 23);
		GameState.drawHeaderBar(0, 40);
		GameState.drawHeaderBar(0, 50);
		GameState.drawHeaderBar(0, 82);
		GameState.drawHeaderBar(0, 133);
		GameState.drawHeaderBar(0, 188);
		fillRectColor(0x2c2c2c, 0, 52, 176, 29);
		GameState.drawCarIcons(GameState.settings[0], 78, 66);
		GameState.spriteAnim.chunk   = GameState.pakChunks[5 + GameState.settings[0]];
		drawSequence( 1, 0, 32);
		GameState.drawImage(GameState.sprites[4], 22, 31, 6);
		GameState.drawSlot(39, 146, GameState.glyphMetrics[0][1] + 2, true);
		for (loopIndex = 0; loopIndex < 2; loopIndex++) {
			temp1 = loopIndex;
			if (loopIndex == GameState.selection)
				temp1 = loopIndex + 2;
			GameState.drawImage(GameState.sprites[temp1], 50, 146 + (GameState.glyphMetrics[0][1] + 2) * loopIndex, 6);
		}
		// Values are created from updateCarStats only after infoLines has been cleared.
		if (GameState.infoLines[0] == null) {
			GameState.updateCarStats(GameState.settings[0]);
			GameState.animMain.chunk   = GameState.pakChunks[1];
			GameState.animMain.variant = 0;
			for (loopIndex = 8; loopIndex < 11; loopIndex++) {
				temp1 = 0 + loopIndex - 8;
				GameState.sprites[loopIndex] = GameState.createTextImage(GameState.infoLines[temp1], 1, 20);
			}
		}
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			GameState.drawImage(GameState.sprites[5 + loopIndex] , 116, 94 + GameState.glyphMetrics[1][1]	  * loopIndex, 10);
			GameState.drawImage(GameState.sprites[8 + loopIndex], 116 + GameState.glyphMetrics[0][2]	, 94 + GameState.glyphMetrics[1][1] * loopIndex,6);
		}
		GameState.drawImage(GameState.sprites[11], 176, 189, 24);
		loopIndex = GameState.updateMenuSelection(2);
		if (loopIndex > 0) {
			stateChanged = true;
			switch (GameState.selection) {
				case 1:
					GameState.screen = 41;
					break;
				case 0:
					GameState.screen = 33;
					break;
			}
			GameState.pushScreen();
		} else if (loopIndex < 0)
			GameState.popScreen();
	}

	/**
	 * Prepares the tuning menu: sprites[0..7] zone names in variant 2, [8] the car name, [13..16]
	 * stat labels and [21] money; [9..12] and [17..20] stay null for drawTuningMenu to fill. State
	 * 29 starts with scrollPos 11 and forceRedraw, so the first frame paints everything.
	 */
	private static void buildTuningMenu() {
		GameState.sprites  = new Image[22];
		GameState.animMain.chunk   = GameState.pakChunks[0];
		GameState.animMain.variant = 2;
		for (loopIndex = 0; loopIndex < 8; loopIndex++) {
			temp1 = 111 + loopIndex;
			GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[temp1], 0, 20);
		}
		GameState.animMain.chunk   = GameState.pakChunks[0];
		GameState.animMain.variant = 0;
		GameState.sprites[8] = GameState.renderTextImage(GameState.textLines[94 + GameState.settings[0]], 0, 20);
		GameState.animMain.chunk   = GameState.pakChunks[1];
		GameState.animMain.variant = 0;
		for (loopIndex = 13; loopIndex < 17; loopIndex++) {
			temp1 = 104 + loopIndex - 13;
			// Without metric, text 107 is replaced by 108.
			if (temp1 == 107 && !GameState.metric)
				temp1++;
			GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[temp1], 1, 20);
		}
		GameState.animMain.chunk   = GameState.pakChunks[2];
		GameState.animMain.variant = 0;
		GameState.sprites[21] = GameState.createTextImage(new String(GameState.totalScore + " $"), 2, 20);
		GameState.clearKeyState();
		// The option cursor starts from settings[4], the saved option of zone 0.
		GameState.subSelection = GameState.settings[4];
		slideUp   = false;
		stopped = true;
		stateChanged  = true;
		GameState.screen   = 29;
		GameState.scrollPos   = 11;
		forceRedraw  = true;
	}

	/**
	 * Tuning menu: left and right move through present zones, up and down through owned options of
	 * the zone; each change is stored in settings[4 + zone] and applied to the car's images. Full
	 * repaints happen on entry, at scrollPos 10 and when forced, and other frames repaint only the
	 * option area.
	 */
	private static void drawTuningMenu() {
		// ------------------------------------------
		// Used for the level and zone setup
		// ------------------------------------------

		// Background
		if ((GameState.scrollPos) == 10 || GameState.fullRedraw || forceRedraw) {
			clearScreen();

			// Vertical background gradient
			for (int row = 120; row <= 127; row++) {
				// Eight rows of 22 px from y 21, in backgroundVariant.
				GameState.drawImage(GameState.frameImages[row][backgroundVariant], 88, 21 + (row - 120) * 22, 17);
			}
		} else {
			// Vertical background gradient, partial redraw
			GameState.drawImage(GameState.frameImages[124][backgroundVariant], 0, 109, 20);
			GameState.drawRegionClipped(GameState.frameImages[123][backgroundVariant], 0, 17, 176, 5, 0, 0, 104, 20);
			GameState.drawRegionClipped(GameState.frameImages[125][backgroundVariant], 0, 0, 176, 15, 0, 0, 131, 20);
		}


		// Full redraw
		if ((GameState.scrollPos) == 10 || GameState.fullRedraw || forceRedraw) {

			GameState.fillRectColor(0, 0, 8, 176, 22);

			GameState.fillRectClipped(0, 199, 176, 13);
			GameState.drawHeaderBar(0, 198);

			// Title bar
			if (GameState.screenStack[GameState.stackDepth - 1] == 31) {
				GameState.drawSoftKeys(83, 89);
			} else {
				GameState.drawSoftKeys(83, -1);
			}

			GameState.drawHeaderBar(0, 30);
			GameState.drawHeaderBar(0, 62);
			GameState.drawHeaderBar(0, 72);
			GameState.drawHeaderBar(0, 88);
			GameState.drawHeaderBar(0, 102);
			GameState.drawHeaderBar(0, 147);
			GameState.drawHeaderBar(0, 188);

			// Blank area behind the level preview
			fillRectColor(0x2C2C2C, 0, 32, 176, 29);

			// Level preview and name
			GameState.drawCarIcons(GameState.settings[0], 78, 46);
			GameState.spriteAnim.chunk = GameState.pakChunks[5 + GameState.settings[0]];
			drawSequence(1, 0, 18);
			GameState.drawImage(GameState.sprites[8], 22, 17, 6);
			GameState.spriteAnim.chunk = GameState.pakChunks[3];

			// Zone digits
			for (loopIndex = 0; loopIndex < 8; loopIndex++) {

				// Current zone, available zone, missing zone
				if (loopIndex == GameState.selection) {
					GameState.spriteAnim.variant = 0;
				} else if (GameState.carData[GameState.settings[0]][1 + 4 * loopIndex
				                                           + 0][0] != 65535) {
					// 65535 as a zone's first option marks the zone as missing; missing zones use
					// variant 2.
					GameState.spriteAnim.variant = 1;
				} else {
					GameState.spriteAnim.variant = 2;
				}

				// Draw digit
				drawSequence(4 + loopIndex, 11 + loopIndex * 22, 80);
			}

			GameState.drawImage(GameState.sprites[GameState.selection], 24, 94, 6);

			GameState.spriteAnim.variant = 0;

			// Arrows (left and right)
			drawSequence(0, 24 - GameState.glyphMetrics[0][2], 95 );
			// The right arrow sits after the zone name, one glyph spacing past its width.
			drawSequence(1, 24
					+ GameState.sprites[GameState.selection].getWidth()
					+ GameState.glyphMetrics[0][2], 95 );

			// Create list of options for current zone, if they don't exist yet
			if (GameState.sprites[9] == null
					&& GameState.carData[GameState.settings[0]][1 + 4 * GameState.selection
					                                   + 0][0] != 65535) {

				// Font and palette
				GameState.animMain.chunk = GameState.pakChunks[1];
				GameState.animMain.variant = 0;

				loopIndex = 9;
				while (loopIndex < 13) {
					// Each zone owns four consecutive carData rows starting at row 1, so zone 3,
					// option 2 is row 1 + 12 + 2 = 15; a first entry of 65535 marks a missing
					// option or zone.
					temp1 = GameState.carData[GameState.settings[0]][1 + 4 * GameState.selection
					                                          + loopIndex - 9][0];
					// Options stop at the first missing entry, so sprites[9..12] are filled from
					// the front and the slots after it stay null, which ends the draw loop below.
					if (temp1 == 65535)
						break;

					temp6 = GameState.settings[0];
					// Option state sits at bit selection * 4 + optionIndex of the level's masks;
					// zone 3, option 2 is bit 14, and zone 7, option 3 is bit 31, the sign bit,
					// which the != 0 test still handles.
					optionIndex = loopIndex - 9;

					// Unlocked option: its name
					if ((GameState.ownedBits[temp6] & 1 << GameState.selection * 4 + optionIndex) != 0) {
						GameState.sprites[loopIndex] = GameState.renderTextImage(
								GameState.textLines[temp1], 1,20 );

						// Locked option: its price
					} else {
						temp1 = GameState.carData[GameState.settings[0]][1 + 4 * GameState.selection
						                                          + loopIndex - 9][1];
						// carData's second column holds the price in thousands, so a stored 25
						// shows as "... 25000 $".
						temp1 *= 1000;
						GameState.sprites[loopIndex] = GameState.createTextImage(new StringBuffer()
						.append(new String(GameState.textLines[93]))
						.append(" ").append(temp1).append(" $")
						.toString(), 1, 20);
					}
					loopIndex++;
				}
			}
		}

		// Highlight behind the selected option
		if ((GameState.scrollPos) < 1) {
			// Requires sprites[9 + subSelection] to exist; subSelection only ever lands on a present
			// option.
			fillRectColor(0xF59722, 23, 105 + GameState.subSelection * GameState.glyphMetrics[1][1],
					2 + GameState.sprites[9 + GameState.subSelection].getWidth(),
					GameState.sprites[9 + GameState.subSelection].getHeight() - 1);
		}

		// Options
		loopIndex = 0;
		// Drawing stops at the first null option label. New options, marked in newBits, blink
		// while bit 1 of frameCount is set and input is active.
		while ((loopIndex < 4) && (GameState.sprites[9 + loopIndex] != null)) {

			// New options blink while input is active
			if ((GameState.scrollPos) < 0
					&& (GameState.frameCount & 2) != 0
					&& (GameState.newBits[GameState.settings[0]] & (1 << (GameState.selection
							* 4 + loopIndex))) != 0) {
				// Hidden this frame
			} else {

				// Option, corrected by value length
				GameState.drawImage(GameState.sprites[9 + loopIndex], 24
						+ GameState.computeScroll(loopIndex), 103
						+ loopIndex * GameState.glyphMetrics[1][1], 20);
			}
			loopIndex++;
		}

		// Level info
		if ((GameState.scrollPos) == 10 || GameState.fullRedraw
				|| forceRedraw) {

			// Create list of info data if it doesn't exist yet
			if (GameState.infoLines[0] == null) {
				GameState.updateCarStats(GameState.settings[0]);

				// Font and palette
				GameState.animMain.chunk = GameState.pakChunks[1];
				GameState.animMain.variant = 0;

				// Data
				loopIndex = 17;
				while (loopIndex < 21) {
					temp1 = 0 + loopIndex - 17;
					GameState.sprites[loopIndex] = GameState.createTextImage(
							GameState.infoLines[temp1], 1, 20);
					loopIndex++;
				}
			}


			// Data list
			for (loopIndex = 0; loopIndex < 4; loopIndex++) {
				GameState.drawImage(GameState.sprites[13 + loopIndex], 82, 146
						+ GameState.glyphMetrics[1][1] * loopIndex, 24);
				GameState.drawImage(GameState.sprites[17 + loopIndex], 82
						+ GameState.glyphMetrics[0][2], 146
						+ GameState.glyphMetrics[1][1] * loopIndex, 20);
			}

			GameState.drawImage(GameState.sprites[21], 176, 189, 24);
		}

		forceRedraw = false;



		// -----------------------------------------------------------------------
		// Keys/pointer input
		// -----------------------------------------------------------------------

		// No key hits while the transition runs
		if ((GameState.scrollPos) >= 0)
			return;

		// No zone change
		if (GameState.keysPrev[3] >= 0
				&& GameState.keysPrev[4] >= 0
				&& GameState.keysPrev[7] >= 0) {

			// No option change
			if (GameState.keysPrev[1] >= 0 && GameState.keysPrev[2] >= 0) {

				if (GameState.keysPrev[8] < 0) {
					// Level setup continues to state 41 only when the last stage flag is 31, the
					// same test that picks the title bar above. stackDepth must be at least 1.
					if (GameState.screenStack[GameState.stackDepth - 1] == 31) {
						stateChanged = true;
						GameState.screen = 41;
						GameState.saveUpgrades();
						GameState.pushScreen();
					}
					cMIDlet.gameScreen.keyReleased(-7);
					return;
				}

				// Back
				if (GameState.keysPrev[9] < 0) {
					GameState.saveUpgrades();
					GameState.popScreen();
					cMIDlet.gameScreen.keyReleased(-6);
				}
				return;
			}

			temp1 = GameState.settings[0];

			// Previous option
			if (GameState.keysPrev[1] < 0) {

				// Circle through unlocked options
				if (GameState.subSelection <= 0
						|| (GameState.ownedBits[temp1] & (1 << (GameState.selection
								* 4 + (GameState.subSelection - 1)))) == 0) {
					GameState.subSelection = 3;
					while (GameState.carData[GameState.settings[0]][GameState.selection
					                                       * 4 + 1 + GameState.subSelection][0] == 65535
					                                                           || (GameState.ownedBits[temp1] & (1 << (GameState.selection * 4 + GameState.subSelection))) == 0) {
						GameState.subSelection--;
					}
				} else {
					GameState.subSelection--;
				}


				// Next option
			} else {
				if (GameState.keysPrev[2] >= 0) {
					return;
				}

				// Circle through unlocked options
				if (GameState.subSelection < 3
						&& GameState.carData[GameState.settings[0]][GameState.selection * 4
						                                   + 1 + GameState.subSelection + 1][0] != 65535
						                                                       && (GameState.ownedBits[temp1] & (1 << (GameState.selection * 4 + GameState.subSelection + 1))) != 0) {
					GameState.subSelection++;
				} else {
					GameState.subSelection = 0;
				}
			}

			// Remember option
			GameState.settings[4 + GameState.selection] = GameState.subSelection;

			// Option is no longer new
			GameState.newBits[temp1] &= ~(1 << (GameState.selection * 4 + GameState.subSelection));

			// Apply the chosen option
			if (GameState.selection == 0) {
				GameState.loadImageFrame(GameState.menuSpriteIds[temp1][0], GameState.subSelection, 1);
			} else if (GameState.selection == 2 && GameState.subSelection != 0) {
				GameState.loadImageFrame(GameState.menuSpriteIds[temp1][3], GameState.subSelection - 1, 1);
			} else if (GameState.selection == 3 && GameState.subSelection != 0) {
				GameState.loadImageFrame(GameState.menuSpriteIds[temp1][2], GameState.subSelection - 1, 1);
			}

			GameState.drawCarIcons(GameState.settings[0], 78, 46);

			// Free list of data
			for (loopIndex = 0; loopIndex < GameState.infoLines.length; loopIndex++) {
				// Clearing infoLines makes updateCarStats run again on the next full redraw, since it
				// only runs while infoLines[0] is null.
				GameState.infoLines[loopIndex] = null;
			}

			System.gc();
			return;
		}

		// Previous zone, skipping missing ones
		if (GameState.keysPrev[3] < 0) {
			// Zones wrap between 0 and 7 and missing zones are skipped; the zone just left is
			// present, so the walk always stops.
			GameState.selection = (GameState.selection == 0) ? 7
					: GameState.selection - 1;
			while (GameState.carData[GameState.settings[0]][GameState.selection * 4 + 1
			                                       + 0][0] == 65535) {
				GameState.selection = (GameState.selection == 0) ? 7
						: GameState.selection - 1;
			}

			// Next zone, skipping missing ones
		} else {
			GameState.selection = (GameState.selection == 7) ? 0
					: GameState.selection + 1;
			while (GameState.carData[GameState.settings[0]][GameState.selection * 4 + 1
			                                       + 0][0] == 65535) {
				GameState.selection = (GameState.selection == 7) ? 0
						: GameState.selection + 1;
			}
		}

		// settings[4 + zone] holds the last option chosen in each zone; it is written on every
		// option change and restored here.
		GameState.subSelection = GameState.settings[4 + GameState.selection];

		// Regenerate stuff
		GameState.scrollPos = 11;
		// scrollPos 11 and forceRedraw repaint the whole screen for the new zone.
		forceRedraw = true;

		// Free list of data
		for (loopIndex = 0; loopIndex < GameState.infoLines.length; loopIndex++) {
			GameState.infoLines[loopIndex] = null;
		}

		// Free list of options
		for (loopIndex = 9; loopIndex < 13; loopIndex++) {
			// Dropping the option labels lets the null check on sprites[9] rebuild them for the new
			// zone.
			GameState.sprites[loopIndex] = null;
		}

		System.gc();
	}

	/**
	 * Builds 22 labels from textLines[14..24], sprites[0..10] in variant 0 and [11..21] in variant
	 * 2. drawOptionsMenu uses 0..2 as row names, 3 and 4 as the two-state values and 9 and 10 as
	 * the unit values, adding 11 for the selected row.
	 */
	private static void loadOptionsMenuImages() {
		// ------------------------------------------
		// Used for loading the options screen
		// ------------------------------------------

		GameState.sprites = new Image[22];

		// Font and palette
		GameState.animMain.chunk = GameState.pakChunks[0];
		GameState.animMain.variant = 0;

		// Options
		for (loopIndex = 0; loopIndex < 11; loopIndex++) {
			temp1 = 14 + loopIndex;
			GameState.sprites[loopIndex] = GameState.renderTextImage(
					GameState.textLines[temp1], 0,20 );
		}

		// Highlighted options
		GameState.animMain.chunk = GameState.pakChunks[0];
		GameState.animMain.variant = 2;

		for (loopIndex = 11; loopIndex < 22; loopIndex++) {
			temp1 = 14 + loopIndex - 11;
			GameState.sprites[loopIndex] = GameState.renderTextImage(
					GameState.textLines[temp1], 0,20 );
		}

		GameState.clearKeyState();

		stateChanged = true;
		GameState.screen = 15;
	}

	/**
	 * Options screen with three rows: units, music and vibration. Each row shows its name and
	 * value, and the selected row shows its value between arrows. Confirm, left or right change
	 * the selected value, and back saves progress and pops.
	 */
	private static void drawOptionsMenu() {
		// ------------------------------------------
		// Options menu
		// ------------------------------------------

		// Top lines
		drawSpriteRows(88, 22);

		// Menu title
		GameState.drawSoftKeys(83, 87);

		// Menu selected option highlighter
		GameState.drawSlot(9, 80, GameState.glyphMetrics[0][1] + 6, false);

		// Names and values
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {

			// Name
			temp1 = loopIndex == GameState.selection ? loopIndex + 11
					: loopIndex;
					GameState.drawImage(GameState.sprites[temp1], 20, 80 + loopIndex
							* (GameState.glyphMetrics[0][1] + 6), 6);

					// Value index
					switch (loopIndex) {

					case 0:
						// Units use images 9 and 10, or highlighted 20 and 21; miles select the
						// second one.
						temp1 = loopIndex == GameState.selection ? 20 : 9;
						temp1 = GameState.metric ? temp1
								: temp1 + 1;
								break;

							case 1:
								temp1 = loopIndex == GameState.selection ? 14 : 3;
								// musicSetting is 0 or 1, so it selects image 3 or 4 directly, or
								// 14 or 15 when selected.
								temp1 += GameState.musicSetting;
								break;

							case 2:
								temp1 = loopIndex == GameState.selection ? 14 : 3;
								temp1 += GameState.vibrateOn ? 1 : 0;
								break;

							default:
								break;
					}

					// Values, not current, aligned right
					if (loopIndex != GameState.selection) {
						GameState.drawImage(GameState.sprites[temp1], 156, 80 + loopIndex
								* (GameState.glyphMetrics[0][1] + 6), 10);

						// Value, current, between arrows
					} else {
						// The selected value is laid out right to left from x 156: the right
						// arrow, then the value, then the left arrow, each step moving by the
						// drawn width adjusted by one glyph spacing.
						GameState.spriteAnim.chunk = GameState.pakChunks[3];
						temp6 = 156;
						drawSequence(1, temp6, 80 + loopIndex
								* (GameState.glyphMetrics[0][1] + 6));
						// Seeking frame 0 makes frameWidth report the arrow's width for the
						// layout.
						GameState.spriteAnim.seekFrame(0);
						temp6 -= GameState.spriteAnim.frameWidth
								- GameState.glyphMetrics[0][2];
						GameState.drawImage(GameState.sprites[temp1], temp6, 80 + loopIndex
								* (GameState.glyphMetrics[0][1] + 6), 10);
						temp6 -= GameState.sprites[temp1].getWidth()
								+ GameState.glyphMetrics[0][2];
						drawSequence(0, temp6, 80 + loopIndex
								* (GameState.glyphMetrics[0][1] + 6) );
					}
		}



		// -----------------------------------------------------------------------
		// Keys/pointer input
		// -----------------------------------------------------------------------

		loopIndex = GameState.updateMenuSelection(3);

		// Previous/back state (Escape)
		if ((loopIndex) < 0) {
			// Back also saves the settings changed on this screen.
			GameState.popScreen();
			GameState.persistProgress(true);
			return;
		}

		// Select, left or right
		if ( (loopIndex) > 0
				|| GameState.keysPrev[3] < 0 || GameState.keysPrev[4] < 0 ) {

			switch (GameState.selection) {

			case 0:
				GameState.metric = !GameState.metric;
				break;

				case 1:
					// The old volume decides whether the music must be stopped; stopMusic is
					// followed by return, so this frame ends there.
					previousSetting = GameState.volumeLevel;

					// Previous value
					if (GameState.keysPrev[3] < 0) {
						GameState.musicSetting = GameState.musicSetting == 0 ? 1
								: GameState.musicSetting - 1;
					}
					// Next value
					else          {
						GameState.musicSetting = GameState.musicSetting == 1 ? 0
								: GameState.musicSetting + 1;
					}

					GameState.volumeLevel = GameState.volumeSteps[GameState.musicSetting];

					// Value changed
					if (previousSetting != GameState.volumeLevel) {
						GameState.stopMusic();
						return;
					}
					break;

				// Toggle vibration
				case 2:
					GameState.vibrateOn = !GameState.vibrateOn;
					if( GameState.vibrateOn ) {
						// Turning vibration on vibrates for 500 ms through MIDP's Display.vibrate,
						// as feedback.
						Display.getDisplay(cMIDlet.instance).vibrate(500);
						return;
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Shows the loading text with an empty 14-step meter, calls unloadMenuAssets(false) and moves
	 * to state 26, where loadHelpStep does the loading.
	 */
	private static void startHelpLoad() {
		// ------------------------------------------
		// First viewable screen
		// ------------------------------------------

		clearScreen();

		// Font and palette
		GameState.animMain.chunk = GameState.pakChunks[0];
		GameState.animMain.variant = 0;
		GameState.drawByteText(GameState.textLines[0], 0, 88, 110, 17);

		// Progress bar, empty
		GameState.drawMeter(88, 208, 0, 14);

		GameState.unloadMenuAssets(false);

		// step is reused as the loading step counter and must start at 0.
		GameState.step = 0;

		stateChanged = true;
		GameState.screen = 26;
	}

	private static void loadHelpStep() {
		// -------------------------------------------
		// Used for the loading progress bar
		// -------------------------------------------

		// First frame: start loading
		if (GameState.fullRedraw) {

			clearScreen();

			// Free the loading data
			GameState.closeStream();
			GameState.step = 0;
			// Help assets are released before loading and step restarts at 0, so the first
			// runHelpLoadStep of the state sees step 0.
			GameState.releaseHelpAssets();
		}

		// runHelpLoadStep receives steps 0 to 13; after the fourteenth the bar is full and loading ends.
		GameState.runHelpLoadStep(GameState.step++);

		// Progress bar
		GameState.drawMeter(88, 208, GameState.step, 14);

		// Loading done, go to the next screen
		if (GameState.step == 14) {

			GameState.clearKeyState();

			stateChanged = true;

			GameState.screen = 28;
			GameState.selection = 0;
			// scrollPos 2 becomes 1 at the next frame's countdown, which is the value that makes
			// drawHelpScreen paint the whole page.
			GameState.scrollPos = 2;
			// Same setup as help page 0, with helpPage matching, so the help screen opens
			// consistent with its first page.
			GameState.animC.chunk = GameState.pakChunks[17];
			GameState.animC.play(32);
			GameState.animD.finished = true;
			helpPage = 0;
		}
	}

	/**
	 * Leaves the help pages through the loader: help assets are freed, and state 3 reloads the
	 * stage assets and then returns to the main menu with the cursor on the help entry.
	 */
	private static void leaveHelpScreen() {
		// ------------------------------------------
		// Used for the loading screen text
		// ------------------------------------------

		clearScreen();

		// Font and palette
		GameState.animMain.chunk = GameState.pakChunks[0];
		GameState.animMain.variant = 0;
		GameState.drawByteText(GameState.textLines[0], 0, 88, 110, 17);

		GameState.releaseHelpAssets();

		GameState.step = 0;

		stateChanged = true;
		GameState.screen = 3;
	}

	/**
	 * Nine help pages, 0..8: each shows wrapped text from textLines[25 + page] above an example
	 * area with up to two animations. Left and right change the page without wrapping, and back
	 * leaves through state 27.
	 */
	private static void drawHelpScreen() {
		// ------------------------------------------
		// Help pages with animated examples
		// ------------------------------------------

		GameState.setClipRect(0, 0, 176, 220);

		// Page text, on full redraw
		if (GameState.scrollPos == 1 || GameState.fullRedraw) {
			// The page text and arrows are drawn only on entry or when scrollPos is 1. The
			// example area below is repainted every frame inside its own clip.
			drawSpriteRows(88, 22);
			GameState.drawSoftKeys(83, -1);
			GameState.drawHeaderBar(0, 115);
			GameState.drawHeaderBar(0, 165);

			// Font and palette
			GameState.animMain.chunk = GameState.pakChunks[1];
			GameState.animMain.variant = 0;
			// The page text is wrapped with the limits 142 and 64 in font 1.
			byte[] wrapped = GameState.wrapText(GameState.textLines[25 + GameState.selection], 1, 142, 64);
			GameState.drawByteText(wrapped, 1, 88, 76, 3);
		}

		// Example area
		GameState.setClipRect(0, 117, 176, 47);
		// Grey 0x646464 clears the example area every frame, inside its own clip.
		fillRectColor(0x646464, 0, 117, 176, 47);
		// helpPage tracks selection and picks where the example sprites are painted.
		switch (helpPage) {
			case 0:
			case 4:
				GameState.animC.draw(82, 141);
				break;
			case 1:
				GameState.animC.draw(82, 141);
				GameState.animD.draw(88, 141);
				break;
			case 2:
			case 3:
				GameState.animC.draw(82, 141);
				GameState.animD.draw(88, 155);
				break;
			case 5:
				GameState.animC.draw(53, 148);
				GameState.animD.draw(53, 148);
				break;
			case 6:
				GameState.animC.draw(53, 148);
				break;
			case 7:
				// Pages 7 and 8 set animC here because the page setup below leaves it
				// unchanged for them.
				GameState.animC.chunk = GameState.pakChunks[31];
				GameState.animC.play(42);
				GameState.animC.draw(88, 148);
				GameState.animD.draw(88, 148);
				break;
			case 8:
				GameState.animC.chunk = GameState.pakChunks[15];
				GameState.animC.play(8);
				GameState.animC.draw(88, 155);
				break;
			default:
				break;
		}

		// Page arrows, on full redraw
		if (GameState.scrollPos == 1 || GameState.fullRedraw) {
			GameState.setClipRect(0, 0, 176, 220);
			GameState.spriteAnim.chunk = GameState.pakChunks[3];
			// The left arrow is hidden on page 0 and the right arrow on page 8.
			if (GameState.selection != 0) {
				drawSequence(0, 15, 78);
			}
			if (GameState.selection != 8) {
				drawSequence(1, 161, 78);
			}
		}

		// No page change
		if (GameState.keysPrev[3] >= 0 && GameState.keysPrev[4] >= 0) {

			// Back
			if (GameState.keysPrev[9] < 0) {
				stateChanged = true;
				GameState.screen = 27;
				cMIDlet.gameScreen.keyReleased(-6);
			}
			return;
		}

		// A page change sets scrollPos 2, so the new page is painted in full on the next frame,
		// when the countdown reaches 1.
		GameState.scrollPos = 2;

		// Previous/next page, no wrapping
		if (GameState.keysPrev[3] < 0) {
			GameState.selection = GameState.selection == 0 ? 0 : GameState.selection - 1;
		} else {
			GameState.selection = GameState.selection == 8 ? 8 : GameState.selection + 1;
		}
		helpPage = GameState.selection;

		// Set up the page's example animations
		switch (GameState.selection) {
			case 0:
				GameState.animC.chunk = GameState.pakChunks[17];
				GameState.animC.play(32);
				GameState.animD.finished = true;
				break;
			case 1:
				GameState.animC.chunk = GameState.pakChunks[17];
				GameState.animC.play(33);
				GameState.animD.chunk = GameState.pakChunks[16];
				GameState.animD.play(6);
				break;
			case 2:
				GameState.animC.chunk = GameState.pakChunks[17];
				GameState.animC.play(34);
				GameState.animD.chunk = GameState.pakChunks[15];
				GameState.animD.play(5);
				break;
			case 3:
				GameState.animC.chunk = GameState.pakChunks[17];
				GameState.animC.play(35);
				GameState.animD.chunk = GameState.pakChunks[15];
				GameState.animD.play(6);
				break;
			case 4:
				GameState.animC.chunk = GameState.pakChunks[30];
				GameState.animC.play(5);
				GameState.animD.finished = true;
				break;
			case 5:
				GameState.animC.chunk = GameState.pakChunks[31];
				GameState.animC.play(39);
				GameState.animD.chunk = GameState.pakChunks[31];
				GameState.animD.play(40);
				break;
			case 6:
				GameState.animC.chunk = GameState.pakChunks[31];
				GameState.animC.play(41);
				GameState.animD.finished = true;
				break;
			case 7:
				GameState.animD.chunk = GameState.pakChunks[31];
				GameState.animD.play(43);
				break;
			case 8:
				GameState.animD.finished = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Prepares the scrolling about screen: it swaps in string table 1, splits its first 99 texts
	 * into single lines in infoLines, and builds a ring of label images stacked from y 191
	 * downward, below the visible area. scrollTextLines then moves them up one pixel per frame.
	 */
	private static void loadTextLines() {
		// ------------------------------------------
		// Used for loading the about screen
		// ------------------------------------------

		GameState.releaseTextTable();
		System.gc();

		// Text
		GameState.textLines = GameState.loadStringTable(1);

		// Enough labels to fill the scroll area, plus one
		temp1 = 130 / GameState.glyphMetrics[1][1] + 1;
		GameState.sprites = new Image[temp1];
		aboutLineY = new int[temp1]; // Label y coords

		GameState.step = 0;

		// Font and palette
		GameState.animMain.chunk = GameState.pakChunks[1];
		GameState.animMain.variant = 0;

		String[] strings = new String[99];

		// Prints the array size, the constant 99 and the table length to standard output.
		System.out.println(" " + strings.length + " " + 99 + " "
				+ GameState.textLines.length);

		// Wrap texts, entry 1 gets the version appended, entries starting with a line feed stay blank
		for (loopIndex = 0; loopIndex < 99; loopIndex++) {
			strings[loopIndex] = null;
			// Text 1 gets the MIDlet-Version application property appended after a space.
			if (loopIndex == 1) {
				strings[loopIndex] = new StringBuffer()
						.append(new String(GameState.textLines[0 + loopIndex]))
						.append(" ")
						.append(cMIDlet.instance
								.getAppProperty("MIDlet-Version")).toString();
			} else {
				// Byte 10 is a line feed; a text starting with one is left null and later becomes
				// one blank line.
				if (GameState.textLines[0 + loopIndex][0] != 10) {
					strings[loopIndex] = new String(GameState.wrapText(
							GameState.textLines[0 + loopIndex], 1,
							166, 130));
				}
			}
		}

		// Calculate how many lines we have, including wrapped ones
		int lineCount = 0;
		for (loopIndex = 0; loopIndex < strings.length; loopIndex++) {
			int rows = 1;
			if (strings[loopIndex] != null) {
				for (temp1 = 0; temp1 < strings[loopIndex].length(); temp1++) {
					byte c = (byte) strings[loopIndex].charAt(temp1);
					if (c == 10) {
						rows++;
					}
				}
			}
			// Each text counts as one row plus one per line feed. A text ending in a line feed
			// yields one line fewer than counted, so infoLines can end with null slots, which show as
			// blank.
			lineCount += rows;
		}

		// Create lines
		GameState.infoLines = new String[lineCount];
		int lineIndex = 0;

		for (loopIndex = 0; loopIndex < strings.length; loopIndex++) {

			// Split text at every line feed
			if (strings[loopIndex] != null) {
				int start;
				int end;
				// indexOf(10, start) finds each line feed; a line feed at the start of the
				// remaining text yields an empty string, not null.
				for (start = 0; (end = strings[loopIndex].indexOf(10, start)) != -1; start = end + 1) {
					GameState.infoLines[lineIndex++] = strings[loopIndex].substring(start,
							end);
				}

				// Rest of characters after last line feed
				if (start < strings[loopIndex].length()) {
					GameState.infoLines[lineIndex++] = strings[loopIndex].substring(start,
							strings[loopIndex].length());
				}

				// Blank line
			} else {
				GameState.infoLines[lineIndex++] = null;
			}
		}

		// Free strings
		for (loopIndex = 0; loopIndex < strings.length; loopIndex++) {
			strings[loopIndex] = null;
		}

		System.gc();

		// Create label images, stacked below the visible area
		for (loopIndex = 0; loopIndex < GameState.sprites.length; loopIndex++) {

			if (loopIndex == 0) {
				// The first label starts at y 191, the bottom of the 61..191 clip, and each later
				// label below the previous one's height plus 1 px.
				aboutLineY[loopIndex] = 191;
			} else {
				if(GameState.sprites[loopIndex-1] != null){
					aboutLineY[loopIndex] = aboutLineY[loopIndex - 1]
							+ GameState.sprites[loopIndex - 1].getHeight() + 1;
				}else{
					// Image is null when the line is empty
					aboutLineY[loopIndex] = aboutLineY[loopIndex - 1]
					                    	+ GameState.glyphMetrics[1][1] + 1;
				}

			}

			// Create label
			if (GameState.infoLines[GameState.step] != null) {
				// step is not wrapped here, so infoLines needs at least as many entries as there are
				// labels.
				GameState.sprites[loopIndex] = GameState.createTextImage(GameState.infoLines[GameState.step], 1,
						17);
			}else{
				GameState.sprites[loopIndex] = null;
			}

			GameState.step++;
		}

		GameState.clearKeyState();

		stateChanged = true;
		GameState.screen = 38;
	}

	/**
	 * Scrolls the about labels up one pixel per frame inside y 61..191. A label that has left the
	 * top moves below the lowest label and takes the next line of infoLines; the lines wrap to 0,
	 * so the text repeats. Back restores the menu string table.
	 */
	private static void scrollTextLines() {
		// ------------------------------------------
		// Used for the about screen texts
		// ------------------------------------------

		// Top lines
		drawSpriteRows(88, 22);

		// Menu title
		GameState.drawSoftKeys(99, -1);

		// Font and palette
		GameState.animMain.chunk = GameState.pakChunks[1];
		GameState.animMain.variant = 0;

		// Labels
		GameState.setClipRect(0, 61, 176, 130);
		for (loopIndex = 0; loopIndex < GameState.sprites.length; loopIndex++) {

			// Label, center aligned
			if (GameState.sprites[loopIndex] != null) {
				GameState.drawImage(GameState.sprites[loopIndex],
						88,
						aboutLineY[loopIndex], 17);
			}

			// Move label up
			aboutLineY[loopIndex]--;

			// Label off screen: move it below the last one with the next line
			if(GameState.sprites[loopIndex] != null){
				// temp1 first holds the label's bottom edge plus the 1 px spacing.
				temp1 = aboutLineY[loopIndex] + GameState.sprites[loopIndex].getHeight() + 1;
			} else{
				temp1 = aboutLineY[loopIndex] + GameState.glyphMetrics[1][1] + 1;
			}
			// A label whose bottom edge is above y 61 is recycled; its predecessor in the ring,
			// wrapping from 0 to the last label, is always the lowest one.
			if (temp1 < 61) {
				temp1 = (loopIndex == 0) ? GameState.sprites.length - 1
						: loopIndex - 1;
						if(GameState.sprites[temp1] != null){
							aboutLineY[loopIndex] = aboutLineY[temp1]
									+ GameState.sprites[temp1].getHeight() + 1;
						} else{
							aboutLineY[loopIndex] = aboutLineY[temp1]
							                       		+ GameState.glyphMetrics[1][1] + 1;
						}

						// Set new scroller label
						if (GameState.infoLines[GameState.step] != null) {
							GameState.sprites[loopIndex] = GameState.createTextImage(GameState.infoLines[GameState.step],
									1, 17);
						}else{
							GameState.sprites[loopIndex] = null;
						}

						// Next line
						GameState.step = (GameState.step == GameState.infoLines.length - 1) ? 0
								: GameState.step + 1;
			}
		}

		// Exit, restore texts
		if (GameState.keysPrev[9] < 0) {

			GameState.releaseTextTable();

			// Text
			GameState.textLines = GameState.loadStringTable(0);

			// aboutLineY is dropped together with the about texts.
			aboutLineY = null;

			GameState.popScreen();
			cMIDlet.gameScreen.keyReleased(-6);
		}
	}

	/**
	 * Exit prompt with two rows, textLines[85] and [86]: row 1 saves progress and sets screen -1,
	 * which has no case in updateFrame; row 0 or back pops to the main menu.
	 */
	private static void drawExitPrompt() {
		// ------------------------------------------
		// Used for the menu
		// ------------------------------------------

		// Select the first option on entry
		if ( GameState.fullRedraw ) {
			// On a full repaint the cursor returns to row 0.
			GameState.selection = 0;
		}

		// Top lines
		drawSpriteRows(88, 22);

		// Menu title
		GameState.drawSoftKeys(83, 87);

		// Heading, center
		GameState.drawByteText(GameState.textLines[92], 0, 88, 55, 17);

		// Highlighter
		GameState.drawSlot(67, 100, GameState.glyphMetrics[0][1] + 2, true);

		// Options
		for (loopIndex = 0; loopIndex < 2; loopIndex++) {

			// Selected option
			if (loopIndex == GameState.selection) {
				GameState.animMain.chunk = GameState.pakChunks[0];
				GameState.animMain.variant = 2;

				// Other options
			} else {
				GameState.animMain.chunk = GameState.pakChunks[0];
				GameState.animMain.variant = 0;
			}

			GameState.drawByteText(GameState.textLines[85 + loopIndex], 0, 78, 100
					+ loopIndex * (GameState.glyphMetrics[0][1] + 2), 6);
		}

		// Key hit
		loopIndex = GameState.updateMenuSelection(2);
		if ( (loopIndex) > 0 ) {

			// Exit
			if (GameState.selection == 1) {
				GameState.persistProgress(true);
				stateChanged = true;
				GameState.screen = -1;
				return;
			}
			GameState.popScreen();
			return;
		}

		// Previous/back state (Escape)
		if ( (loopIndex) < 0 ) {
			GameState.popScreen();
		}

	}

    /**
     * Builds the result screen of up to 14 rows. Row r keeps its name in sprites[4 + r * 2] and its
     * amount in the next slot, so row 13 lands on sprites[30] and [31], the last two of the 32
     * slots.
     */
    private static void buildResultsScreen() {
        // The results screen starts a new stack with itself as its only entry.
        GameState.selection = 0;
        GameState.stackDepth = 0;
        GameState.screenStack[GameState.stackDepth] = GameState.screen;
        GameState.sprites = new Image[32];
        GameState.animMain.chunk = GameState.pakChunks[0];
        GameState.animMain.variant = 0;
        GameState.sprites[0] = GameState.renderTextImage(GameState.textLines[45], 0, 20);
        GameState.sprites[2] = GameState.renderTextImage(GameState.textLines[48], 0, 20);
        // Outside state 19 the header is textLines[46] plus the rank text; state 19 uses
        // textLines[51] alone.
        if (GameState.screen != 19) {
            i = GameState.statCounters[22];
            GameState.animMain.chunk = GameState.pakChunks[1];
            GameState.animMain.variant = 2;
            // The header appends textLines[69 + statCounters[22]], so statCounters[22] = 2 gives textLines[71].
            GameState.sprites[1] = GameState.createTextImage(new StringBuffer().append(new String(GameState.textLines[46])).append(" ").append(new String(GameState.textLines[69 + i])).toString(), 1, 20);
        } else {
            GameState.animMain.chunk = GameState.pakChunks[1];
            GameState.animMain.variant = 2;
            GameState.sprites[1] = GameState.renderTextImage(GameState.textLines[51], 1, 20);
        }
        GameState.animMain.chunk = GameState.pakChunks[2];
        GameState.animMain.variant = 0;
        // sprites[3] shows statCounters[23], the race's total bonus, in font 2.
        GameState.sprites[3] = GameState.createTextImage(new String(new StringBuffer().append(GameState.statCounters[23]).append(" $").toString()), 2, 20);
        GameState.animMain.chunk = GameState.pakChunks[1];
        GameState.animMain.variant = 0;
        for (i = 0;i<8;++i) {
            // A zero count leaves both labels of the row null, which is how the cursor loops know
            // to skip it. Row i = 3 reads count statCounters[6] and amount statCounters[7] into sprites[10]
            // and [11].
            if (GameState.statCounters[i * 2] != 0) {
                // State 19 relabels row 0 with textLines[66] and row 5 with textLines[67]; other
                // rows use textLines[52 + row].
                if (GameState.screen == 19 && i == 0) {
                    value = 66;
                } else if (GameState.screen == 19 && i == 5) {
                    value = 67;
                } else {
                    value = 52 + i;
                }

                String text = new StringBuffer().append(new String(GameState.textLines[value])).append(" X ").append(GameState.statCounters[i * 2]).append(" :").toString();
                GameState.sprites[4 + i * 2] = GameState.createTextImage(text, 1, 20);
                text = new StringBuffer().append(GameState.statCounters[i * 2 + 1]).append(" $").toString();
                GameState.sprites[4 + i * 2 + 1] = GameState.createTextImage(text, 1, 20);
            }
        }

        for (i = 8;i<13;++i) {
            // Rows 8 to 12 read one amount each from statCounters[16] to statCounters[20]. Row 8 fills
            // sprites[20] and [21], and row 12 fills sprites[28] and [29].
            if (GameState.statCounters[16 + (i - 8)] != 0) {
                if (GameState.screen == 19 && i == 12) {
                    value = 68;
                } else {
                    value = 60 + i - 8;
                }
                String text = new StringBuffer().append(new String(GameState.textLines[value])).append(" :").toString();
                GameState.sprites[4 + i * 2] = GameState.createTextImage(text, 1, 20);
                text = new StringBuffer().append(GameState.statCounters[16 + i - 8]).append(" $").toString();
                GameState.sprites[4 + i * 2 + 1] = GameState.createTextImage(text, 1, 20);
            }
        }

        // Row 13 shows statCounters[21] with a minus sign; updateScene adds raceScore to it, after
        // halving, on every bust.
        if (GameState.statCounters[21] != 0) {
            String text = new StringBuffer().append(new String(GameState.textLines[65])).append(" :").toString();
            GameState.sprites[30] = GameState.createTextImage(text, 1, 20);
            text = new StringBuffer().append("-").append(GameState.statCounters[21]).append(" $").toString();
            GameState.sprites[31] = GameState.createTextImage(text, 1, 20);
        }

        System.gc();
        // State 18 never shows row 0.
        if (GameState.screen == 18) {
            GameState.sprites[4] = null;
            GameState.sprites[5] = null;
        }

        // Move the selection to the first row that has a label
        while (GameState.sprites[4 + GameState.selection * 2] == null) {
            GameState.selection = GameState.selection == 13 ? 0 : GameState.selection + 1;
        }

        // Background variant 1 is decoded for the results screens.
        MenuScreens.setVariant(1);
        System.gc();
        System.gc();
        if (GameState.screen != 19) {
            GameState.updateCarImages();
            System.gc();
        } else {
            // State 19 shows an image from entry 1 of /H.pak with chunk 41 instead of the car
            // icons; updateResultsScreen draws sequence 1 of that chunk.
            GameState.pakBytes[111] = GameState.loadPackEntry("/H.pak", 1);
            GameState.loadImageFrame(111, 0, 1);
            GameState.pakBytes[111] = null;
            GameState.pakChunks[41] = new PakChunk(41);
            System.gc();
        }

        GameState.clearKeyState();
        stateChanged = true;
        // 16 goes to 20, 18 to 22 and 19 to 23; stateChanged is already set for each.
        if (GameState.screen == 16) {
            GameState.screen = 20;
        } else {
            if (GameState.screen == 18) {
                GameState.screen = 22;
                return;
            }

            if (GameState.screen == 19) {
                GameState.screen = 23;
            }
        }

    }

    /**
     * Results screen: left and right cycle through the filled rows, and confirm leaves either for
     * the collected-items screen (24) or for the menus, freeing the race images first.
     */
    private static void updateResultsScreen() {
        drawSpriteRows(88, 4);
        GameState.fillRectColor(0, 0, 4, 176, 32);
        GameState.spriteAnim.chunk = GameState.pakChunks[4];
        // Sequence 2 + bonusIndex of chunk 4, the chunk prepareBackdrop built for the race.
        drawSequence(2 + GameState.bonusIndex, 88, 84);
        GameState.drawSoftKeys(-1, 84);
        GameState.drawHeaderBar(0, 36);
        GameState.drawHeaderBar(0, 131);
        GameState.drawHeaderBar(0, 163);
        GameState.drawHeaderBar(0, 181);
        fillRectColor(2894892, 0, 133, 176, 29);
        GameState.drawImage(GameState.sprites[0], 88, 9, 17);
        GameState.drawImage(GameState.sprites[1], 88, 22, 17);
        GameState.drawImage(GameState.sprites[2], 86, 189, 10);
        GameState.drawImage(GameState.sprites[3], 90, 190, 6);
        if (GameState.screen != 23) {
            GameState.drawCarIcons(GameState.settings[0], 88, 144);
        } else {
            GameState.spriteAnim.chunk = GameState.pakChunks[41];
            drawSequence(1, 88, 144);
        }

        GameState.spriteAnim.chunk = GameState.pakChunks[3];
        drawSequence(0, 9, 172);
        drawSequence(1, 167, 172);
        // The selected row's label is left-aligned at x 15 and its amount right-aligned at x 161,
        // between the arrows.
        GameState.drawImage(GameState.sprites[4 + GameState.selection * 2], 15, 171, 6);
        GameState.drawImage(GameState.sprites[4 + GameState.selection * 2 + 1], 161, 171, 10);
        if (GameState.keysPrev[3] < 0) {
            GameState.selection = GameState.selection == 0 ? 13 : GameState.selection - 1;

            while (GameState.sprites[4 + GameState.selection * 2] == null) {
                GameState.selection = GameState.selection == 0 ? 13 : GameState.selection - 1;
            }
        } else if (GameState.keysPrev[4] < 0) {
            GameState.selection = GameState.selection == 13 ? 0 : GameState.selection + 1;

            while (GameState.sprites[4 + GameState.selection * 2] == null) {
                GameState.selection = GameState.selection == 13 ? 0 : GameState.selection + 1;
            }
        } else if (GameState.keysPrev[7] < 0 || GameState.keysPrev[8] < 0) {
            // Nonzero item counts in statCounters[24..27], the same counts buildStats lists, lead to
            // state 24 instead of state 7.
            if (GameState.statCounters[24] == 0 && GameState.statCounters[26] == 0 && GameState.statCounters[27] == 0 && GameState.statCounters[25] == 0) {
                // spriteAnim's image and chunk are dropped first, so nothing still refers to the
                // chunks freed below.
                GameState.spriteAnim.currentImage = null;
                GameState.spriteAnim.chunk = null;
                i = GameState.settings[0];
                // Frees the chosen model's pak (settings[0] = 2 gives pak 58) and the team pak at
                // 52 + bonusIndex.
                GameState.releaseImage(54 + i * 2);
                GameState.releaseImage(52 + GameState.bonusIndex);
                GameState.releaseImage(111);
                GameState.pakBytes[52 + GameState.bonusIndex] = null;
                GameState.pakChunks[4] = null;
                GameState.pakChunks[41] = null;
                stateChanged = true;
                GameState.screen = 7;
                GameState.pushScreen();
                // The stack is reset after pushScreen, so its only entry is state 7, even when the
                // branch below moves on to state 9.
                GameState.stackDepth = 0;
                GameState.screenStack[GameState.stackDepth] = GameState.screen;
                GameState.selectionStack[GameState.stackDepth] = 0;
                // Unless the race was a quick race, the mode menu (9) is pushed above the main
                // menu, so the player lands back on it.
                if (!skipModeMenu) {
                    GameState.pakChunks[4] = null;
                    GameState.pakChunks[41] = null;
                    GameState.screen = 9;
                    GameState.pushScreen();
                }
            } else {
                // Items collected in the race are shown first on screen 24, whose stack starts
                // fresh there.
                stateChanged = true;
                GameState.screen = 24;
                GameState.pushScreen();
                GameState.stackDepth = 0;
                GameState.screenStack[GameState.stackDepth] = GameState.screen;
                GameState.selectionStack[GameState.stackDepth] = 0;
            }

            cMIDlet.gameScreen.keyReleased(-7);
        }

    }

    /**
     * Results for mode 1 (state 17): five images (title, header with the rank text, textLines[49],
     * money and textLines[50]), then background variant 1 and the car images, and on to state 21.
     */
    private static void buildSummaryMenu() {
        GameState.selection = 0;
        GameState.stackDepth = 0;
        GameState.screenStack[GameState.stackDepth] = GameState.screen;
        GameState.sprites = new Image[5];
        GameState.animMain.chunk = GameState.pakChunks[0];
        GameState.animMain.variant = 0;
        GameState.sprites[0] = GameState.renderTextImage(GameState.textLines[45], 0, 20);
        GameState.sprites[2] = GameState.renderTextImage(GameState.textLines[49], 0, 20);
        GameState.sprites[4] = GameState.renderTextImage(GameState.textLines[50], 0, 20);
        i = GameState.statCounters[22];
        GameState.animMain.chunk = GameState.pakChunks[1];
        GameState.animMain.variant = 2;
        GameState.sprites[1] = GameState.createTextImage(new StringBuffer().append(new String(GameState.textLines[46])).append(" ").append(new String(GameState.textLines[69 + i])).toString(), 1, 20);
        GameState.animMain.chunk = GameState.pakChunks[2];
        GameState.animMain.variant = 0;
        GameState.sprites[3] = GameState.createTextImage(new String(new StringBuffer().append(GameState.statCounters[23]).append(" $").toString()), 2, 20);
        MenuScreens.setVariant(1);
        System.gc();
        System.gc();
        GameState.updateCarImages();
        System.gc();
        GameState.clearKeyState();
        stateChanged = true;
        GameState.screen = 21;
    }

    /**
     * Draws the mode-1 result; confirm leaves as on the other results screen: to screen 24 when
     * items were collected, otherwise to the menus.
     */
    private static void updateSummaryScreen() {
        drawSpriteRows(88, 4);
        GameState.fillRectColor(0, 0, 4, 176, 32);
        GameState.spriteAnim.chunk = GameState.pakChunks[4];
        drawSequence(2 + GameState.bonusIndex, 88, 84);
        GameState.drawSoftKeys(-1, 84);
        GameState.drawHeaderBar(0, 36);
        GameState.drawHeaderBar(0, 131);
        GameState.drawHeaderBar(0, 163);
        GameState.drawHeaderBar(0, 181);
        fillRectColor(2894892, 0, 133, 176, 29);
        GameState.drawImage(GameState.sprites[0], 88, 9, 17);
        GameState.drawImage(GameState.sprites[1], 88, 22, 17);
        GameState.drawImage(GameState.sprites[2], 86, 189, 10);
        GameState.drawImage(GameState.sprites[3], 90, 190, 6);
        GameState.drawImage(GameState.sprites[4], 88, 165, 17);
        GameState.drawCarIcons(GameState.settings[0], 88, 144);
        if (GameState.keysPrev[7] < 0 || GameState.keysPrev[8] < 0) {
            if (GameState.statCounters[24] == 0 && GameState.statCounters[26] == 0 && GameState.statCounters[27] == 0 && GameState.statCounters[25] == 0) {
                GameState.spriteAnim.currentImage = null;
                GameState.spriteAnim.chunk = null;
                i = GameState.settings[0];
                GameState.releaseImage(54 + i * 2);
                GameState.releaseImage(52 + GameState.bonusIndex);
                GameState.pakChunks[4] = null;
                stateChanged = true;
                GameState.screen = 7;
                GameState.pushScreen();
                GameState.stackDepth = 0;
                GameState.screenStack[GameState.stackDepth] = GameState.screen;
                GameState.selectionStack[GameState.stackDepth] = 0;
                if (!skipModeMenu) {
                    GameState.screen = 9;
                    GameState.pakChunks[4] = null;
                    GameState.releaseImage(52 + GameState.bonusIndex);
                    GameState.pushScreen();
                }
            } else {
                stateChanged = true;
                GameState.screen = 24;
                GameState.pushScreen();
                GameState.stackDepth = 0;
                GameState.screenStack[GameState.stackDepth] = GameState.screen;
                GameState.selectionStack[GameState.stackDepth] = 0;
            }

            cMIDlet.gameScreen.keyReleased(-7);
        }

    }

    /**
     * sprites[3..6] hold one line for each nonzero item count in statCounters[24..27]. Empty counts stay
     * null and are skipped by drawStats.
     */
    private static void buildStats() {
        GameState.sprites = new Image[7];
        GameState.animMain.chunk = GameState.pakChunks[0];
        GameState.animMain.variant = 0;
        GameState.sprites[0] = GameState.renderTextImage(GameState.textLines[45], 0, 20);
        GameState.sprites[1] = GameState.renderTextImage(GameState.textLines[47], 0, 20);
        GameState.animMain.chunk = GameState.pakChunks[2];
        GameState.animMain.variant = 0;
        // sprites[2] shows totalScore, which already includes the race's bonus.
        GameState.sprites[2] = GameState.createTextImage(new String(new StringBuffer().append(GameState.totalScore).append(" $").toString()), 2, 20);
        GameState.animMain.chunk = GameState.pakChunks[0];
        GameState.animMain.variant = 2;

        for (i = 0;i<4;++i) {
            value = GameState.statCounters[24 + i];
            if (value != 0) {
                String text = new StringBuffer().append("").append(value).append(" ").toString();
                // Plural and singular item names are stored in separate text ranges
                if (value > 1) {
                    // A count above 1 uses textLines[76 + i]. Any other nonzero count, negatives
                    // included, uses textLines[72 + i], so 3 of item 1 reads "3 " followed by
                    // textLines[77].
                    text = new StringBuffer().append(text).append(new String(GameState.textLines[76 + i])).toString();
                } else {
                    text = new StringBuffer().append(text).append(new String(GameState.textLines[72 + i])).toString();
                }

                GameState.sprites[3 + i] = GameState.createTextImage(text, 0, 20);
            }
        }

        // Effect 2 starts as the screen opens.
        GameState.playEffect(2, 1);
        GameState.clearKeyState();
        stateChanged = true;
        GameState.screen = 25;
    }

    /**
     * Collected-items screen: the lines blink, and any confirm returns to the menus after freeing
     * the race images as the results screens do.
     */
    private static void drawStats() {
        // The background rows are drawn 6 px higher than on the menu screens, the first one from y
        // -6.
        drawSpriteRows(88, -6);
        GameState.fillRectColor(0, 0, -6, 176, 32);
        GameState.spriteAnim.chunk = GameState.pakChunks[4];
        drawSequence(2 + GameState.bonusIndex, 88, 74);
        GameState.drawSoftKeys(-1, 84);
        GameState.drawHeaderBar(0, 26);
        GameState.drawHeaderBar(0, 121);
        GameState.drawHeaderBar(0, 181);
        fillRectColor(2894892, 0, 123, 176, 57);
        GameState.drawImage(GameState.sprites[0], 88, 9, 17);
        // Item lines blink with the frame counter
        if ((GameState.frameCount & 2) != 0) {
            // value counts the lines already drawn, so missing items leave no gap: with items 0
            // and 2 present they occupy rows 0 and 1.
            for (value = 0,i = 0;i<4;++i) {
                if (GameState.sprites[3 + i] != null) {
                    GameState.drawImage(GameState.sprites[3 + i], 88, 129 + GameState.glyphMetrics[0][1] * value, 3);
                    ++value;
                }
            }
        }

        GameState.drawImage(GameState.sprites[1], 86, 189, 10);
        GameState.drawImage(GameState.sprites[2], 90, 190, 6);
        if (GameState.keysPrev[7] < 0 || GameState.keysPrev[8] < 0) {
            GameState.spriteAnim.currentImage = null;
            GameState.spriteAnim.chunk = null;
            i = GameState.settings[0];
            GameState.releaseImage(54 + i * 2);
            GameState.releaseImage(52 + GameState.bonusIndex);
            GameState.pakChunks[4] = null;
            GameState.pakChunks[41] = null;
            GameState.releaseImage(111);
            stateChanged = true;
            GameState.screen = 7;
            GameState.pushScreen();
            GameState.stackDepth = 0;
            GameState.screenStack[GameState.stackDepth] = GameState.screen;
            GameState.selectionStack[GameState.stackDepth] = 0;
            if (!skipModeMenu) {
                GameState.screen = 9;
                GameState.pushScreen();
            }

            cMIDlet.gameScreen.keyReleased(-7);
        }

    }

    /**
     * Picks a random model and variant. settings[2] = 0 makes prepareBackdrop choose one of four
     * random texts.
     */
    private static void startNewGame() {
        skipModeMenu = true;
        GameState.settings[2] = 0;
        // Car and course come from randomRange with the unlocked counts as the upper argument.
        GameState.settings[0] = GameState.randomRange(0, GameState.unlockedCars);
        GameState.settings[1] = GameState.randomRange(0, GameState.unlockedTracks);
        GameState.loadUpgradeLevels();
        stateChanged = true;
        GameState.screen = 41;
    }

    /**
     * Builds the pre-race loading screen offscreen by pointing GameState.graphics at a 176×220
     * image. It loads one of two N packs and chunk 4, paints a gradient, the artwork, the mode's
     * goal text and an empty meter, saves progress, then shows the image and moves to 42.
     */
    private static void prepareBackdrop() {
        backdrop = Image.createImage(176, 220);
        Graphics graphics = GameState.graphics;
        GameState.graphics = backdrop.getGraphics();
        value = GameState.randomRange(0, 2);
        // A value of 0 or 1 loads /N0.pak or /N1.pak into pakBytes[52 + value], the same slots the
        // menus free as 52 + bonusIndex.
        GameState.pakBytes[52 + value] = GameState.loadPackEntry(new StringBuffer().append("/N").append(value).append(".pak").toString(), 0);
        GameState.pakChunks[4] = new PakChunk(4);
        GameState.closeStream();
        GameState.loadImageFrame(52 + value, 0, 1);
        MenuScreens.clearScreen();

        // Vertical colour gradient behind the artwork
        for (lineIndex = 0;lineIndex<124;++lineIndex) {
            lineY = lineIndex + 48;
            lineColor = GameState.blendColor(204940, 0, lineIndex * 255 / 124);
            GameState.graphics.setColor(lineColor);
            GameState.graphics.drawLine(0, lineY, 176, lineY);
        }

        GameState.drawHeaderBar(0, 46);
        GameState.drawHeaderBar(0, 173);
        GameState.spriteAnim.chunk = GameState.pakChunks[4];
        MenuScreens.drawSequence(0 + value, 176, 110);
        GameState.animMain.chunk = GameState.pakChunks[1];
        GameState.animMain.variant = 1;
        // Caption textLines[43 + value] below the artwork.
        GameState.drawByteText(GameState.textLines[42 + value + 1], 1, 88, 160, 17);
        // From here on, value is a text index. For settings[2] outside 0 to 3 it keeps the 0 or 1
        // picked above, so textLines[0] or textLines[1] is wrapped.
        if (GameState.settings[2] == 0) {
            value = 35 + GameState.randomRange(0, 4);
        } else if (GameState.settings[2] == 1) {
            value = 39;
        } else if (GameState.settings[2] == 2) {
            value = 40;
        } else if (GameState.settings[2] == 3) {
            value = 41;
        }

        byte[] title = GameState.wrapText(GameState.textLines[value], 1, 94, 62);
        GameState.animMain.chunk = GameState.pakChunks[1];
        GameState.animMain.variant = 0;
        GameState.drawByteText(title, 1, 57, 94 + 1, 3);
        GameState.drawMeter(88, 143, 0, 24);
        GameState.playEffect(0, 1);
        // Menu assets are unloaded before race loading starts in updateIntro.
        GameState.unloadMenuAssets(true);
        GameState.persistProgress(true);
        GameState.step = 0;
        stateChanged = true;
        // The screen's Graphics is restored before the finished backdrop is drawn to the screen.
        GameState.graphics = graphics;
        GameState.drawImage(backdrop, 0, 0, 20);
        GameState.screen = 42;
    }

    /**
     * Race loading: a full repaint redraws the backdrop and frees everything; otherwise each frame
     * runs one runRaceLoadStep under a 24-step meter until loading reports done.
     */
    private static void updateIntro() {
        if (GameState.fullRedraw) {
            GameState.drawImage(backdrop, 0, 0, 20);
            GameState.closeStream();
            // releaseAll on the first frame frees memory for the race data, and loading restarts
            // from step 0.
            GameState.releaseAll();
            GameState.step = 0;
        } else {
            // runRaceLoadStep gets the frame number before the increment, and the indicator below gets
            // the new one. A false result ends the intro: statCounters is zeroed and the backdrop is
            // dropped.
            if (!GameState.runRaceLoadStep(GameState.step++)) {
                // State 45 is the race briefing.
                GameState.screen = 45;
                GameState.animMain.chunk = GameState.pakChunks[0];
                GameState.animMain.variant = 0;
                i = 0;

                // statCounters collect the race's results, so they start at 0.
                while (i < GameState.statCounters.length) {
                    GameState.statCounters[i] = 0;
                    ++i;
                }

                backdrop = null;
                GameState.clearKeyState();
            }

            GameState.drawMeter(88, 143, GameState.step, 24);
        }

    }

    /**
     * Sends the game through the loader: shows the loading text and an empty 19-step meter, frees
     * everything and moves to state 2, which reloads the stage assets and then opens the results
     * or the menus.
     */
    private static void showTitle() {
        MenuScreens.clearScreen();
        GameState.drawByteText(GameState.textLines[0], 0, 88, 110, 17);
        GameState.releaseAll();
        GameState.drawMeter(88, 208, 0, 19);
        GameState.step = 0;
        stateChanged = true;
        GameState.screen = 2;
    }

	/**
	 * Runs one frame of the race states 44..47: advances timers and the world, draws the road
	 * scene, HUD and overlays, and handles the pause menu (46) and its confirm dialog (47).
	 */
	private static void updateScene() {
		// A 2 px strip at y 195 in nitroBoxColor is repainted unless a bust or the takedown
		// overlay is showing.
		if ((!GameState.transitionPending) && (!GameState.takedownShowing)) {
			GameState.graphics.setColor(GameState.nitroBoxColor);
			GameState.graphics.fillRect(0, 195, 176, 2);
		}

		// States 46 and 47 freeze the race. Nothing in the world moves, and the scene is only
		// redrawn when fullRedraw is set.
		int skipWorldUpdate = ((GameState.screen == 46) || (GameState.screen == 47)) ? 1 : 0;
		mode = GameState.settings[2];
		// The race ends only after the player has coasted to speed 0: in mode 3 once isRaceOver
		// reports true, otherwise once lapCount has passed lapTotal.
		if ((skipWorldUpdate == 0)
				&& (((mode == 3) && (GameState.isRaceOver())) || ((mode != 3)
						&& (GameState.lapCount > GameState.lapTotal)))
				&& (GameState.playerRacer.speed == 0)) {
			finishRace();
		}

		// setPendingTransition is called with 0 by the chaser, 1 by the side racer and 2 by the
		// patrol; this block runs the bust for any of them.
		if (((skipWorldUpdate == 0) || (GameState.fullRedraw)) && (GameState.transitionPending)) {
			// Sound 15 starts on the first frame of the bust.
			if (GameState.transitionTimer == 0) {
				GameState.playEffect(15, 1);
			}
			// For targets other than 2 the view is shifted up by 36 px and vibration stops;
			// drawBustedText waits for that shift.
			if (GameState.transitionTarget != 2) {
				GameState.stopVibration();
				GameState.applyTranslation(0, -36);
			}
			GameState.transitionTimer += GameState.frameStep;
			// The busted screen stays up for at least 3500 ms, and up to 5000 ms while sound 15 is
			// still playing. Zeroing frameStep keeps the rest of this frame from advancing the
			// race.
			if ((GameState.transitionTimer < 3500) || ((GameState.isSoundPlaying(15)) && (GameState.transitionTimer < 5000))) {
				GameState.frameStep = 0;
			} else {
				GameState.clearKeyState();
				GameState.applyTranslation(0, 0);

				GameState.setClipRect(0, 0, 176, 220);
				fillRectColor(0, 0, 0, 176, 220);
				GameState.keysPrev[7] = 0;
				// After the bust the player restarts where it was, with heat cleared and the
				// chaser, patrol and side racer hidden.
				GameState.playerRacer.reset(GameState.playerRacer.trackIndex, GameState.playerRacer.progress);
				GameState.heatMeter = 0;
				GameState.copRacer.visible = false;
				GameState.patrolRacer.visible = false;
				GameState.specialRacer.visible = false;
				GameState.transitionPending = false;
				// The player keeps half the bonus. This matches the bonus / 2 figure that
				// drawBustedText shows while busted.
				GameState.raceScore /= 2;
				GameState.statCounters[21] += GameState.raceScore;
				GameState.fullRedraw = true;

				// rivals close to the player are put back beside him
				for (loopIndex = 0; loopIndex < 2; loopIndex++)
					if ((GameState.rivals[loopIndex].visible) && (GameState.rivals[loopIndex].getHealth() > 0) && (GameState.rivals[loopIndex].aiState != 4) && (GameState.rivals[loopIndex].aiState != 3)) {
						if (Math.abs(trackDistance(GameState.playerRacer, GameState.rivals[loopIndex])) < 10000) {
							GameState.rivals[loopIndex].setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, 10000);
							GameState.rivals[loopIndex].steerAccum = 0;
							if (GameState.rivals[loopIndex].aiState == 2) {
								GameState.rivals[loopIndex].aiState = 0;
							}
						}
					}
				// In mode 1 before lap 2, a bust also adds 30 to rivalLead and raises event 18.
				if ((mode == 1) && (GameState.lapCount < 2)) {
					GameState.rivalLead += 30;
					GameState.onRaceEvent(18);
				}
			}
		}

		int dt = GameState.frameStep;
		if ((GameState.takedownTimer > 0) && (skipWorldUpdate == 0)) {
			GameState.takedownTimer -= dt;
			if (GameState.takedownTimer <= 0) {
				GameState.fullRedraw = true;
				GameState.takedownShowing = false;
				// If a boost was running when the takedown ended, the nitro bar widths grow by 30
				// px, capped at 119, and the nitro count icon is redrawn.
				if (GameState.boostTimer > 0) {
					GameState.nitroBarWidth += 30;
					GameState.nitroBarDrawnWidth += 30;
					GameState.nitroBarStartWidth += 30;
					if (GameState.nitroBarWidth > 119) {
						GameState.nitroBarWidth = 119;
					}
					if (GameState.nitroBarDrawnWidth > 119) {
						GameState.nitroBarDrawnWidth = 119;
					}
					if (GameState.nitroBarStartWidth > 119) {
						GameState.nitroBarStartWidth = 119;
					}
					GameState.fillRectColor(GameState.nitroBoxColor, 1, 209, 12, 10);
					GameState.drawSpriteAt(5 + GameState.nitroCount, 88, 110);
					// The HUD animation plays only when the count went up since it was last shown.
					if (GameState.shownNitro < GameState.nitroCount) {
						GameState.animHud.play(3);
					}
					GameState.shownNitro = GameState.nitroCount;
				}
				GameState.setClipRect(0, 0, 176, 220);
			} else {
				// the frame time is scaled down while the nitro screen fades in and out
				int slowdown = 8192;
				// Slowdown is fixed point with 1024 = 1.0, so dt becomes dt * 1024 / slowdown. At
				// takedownTimer 1800 the slowdown is 2048 (half speed). It rises to 8192 (one eighth)
				// at 1300 and stays there. It falls back to 2048 as the timer goes from 500 to 0.
				// For example, dt 40 at 8192 gives 5.
				if (GameState.takedownTimer >= 1300) {
					slowdown = 2048 + ((1800 - GameState.takedownTimer) << 10) / 500 * 6;
				}
				if (GameState.takedownTimer <= 500) {
					slowdown = 2048 + (GameState.takedownTimer << 10) / 500 * 6;
				}

				// The slowdown can only drop below 1024 if takedownTimer is above 1800. The floor
				// keeps dt from growing past the real frame time.
				if (slowdown < 1024) {
					slowdown = 1024;
				}
				dt = (dt << 10) / slowdown;
				// takedownShowing makes the overlay below draw and keeps the HUD and nitro strip
				// hidden.
				GameState.takedownShowing = true;
			}
		}
		if ((skipWorldUpdate == 0) && (!GameState.transitionPending)) {
			// The speed-trap photo timer runs on the scaled dt, so it slows down during a
			// takedown.
			if (GameState.speedTrapTimer > 0) {
				GameState.speedTrapTimer -= dt;
			}
		}
		if ((skipWorldUpdate == 0) && (!GameState.transitionPending) && (GameState.doubleScoreTimer > 0)) {
			GameState.doubleScoreTimer -= dt;
		}

		Graphics savedGraphics = GameState.graphics;
		int savedScale = GameState.cameraHeightFx;
		if (skipWorldUpdate != 0) {
			// Frozen states zero both dt and frameStep, so nothing later in the frame advances on
			// time.
			dt = 0;
			GameState.frameStep = 0;
		} else {
			// In state 45 the world update runs with dt 0. The real delta is restored for drawRaceBriefing
			// further down.
			if (GameState.screen == 45) {
				dt = 0;
			}
			GameState.raceTime += dt;
			// labelTimer stops at -3000; once it goes negative the label switches to text 18.
			if (GameState.labelTimer > -3000) {
				GameState.labelTimer -= dt;
				if ((GameState.labelTimer < 0) && (GameState.labelId != 18)) {
					GameState.labelId = 18;
				}
			}
			if (GameState.lapBannerTimer > 0) {
				GameState.lapBannerTimer -= dt;
			}
			// the world advances in steps of at most 80
			if (dt != 0) {
				while (dt > 80) {
					updateWorld(80);
					dt -= 80;
				}
				if (dt != 0) {
					updateWorld(dt);
				}
			} else {
				// A zero dt still calls updateWorld once, so the view values are refreshed during
				// the briefing.
				updateWorld(0);
			}
			// Spawning and pickups stop while a bust is pending.
			if (!GameState.transitionPending) {
				spawnFromTrack();
				for (loopIndex = 0; loopIndex < GameState.trafficRacers.length; loopIndex++) {
					updatePickup(GameState.trafficRacers[loopIndex]);
				}
			}

			if (GameState.photoPending) {
				// White fills the view for the flash, and the rest of this frame's scene is drawn
				// into the photo instead of the screen.
				fillRectColor(16777215, 0, 36, 176, 160);

				// This centres a 70x60 image on the scene. It translates by -(88 - 35) = -53 and
				// -(196 - 60 - 30) = -106. A cameraHeightFx of 46080 gives a scale of 180.
				GameState.speedTrapPhoto = Image.createImage(70, 60);
				GameState.graphics = GameState.speedTrapPhoto.getGraphics();
				GameState.graphics.translate(-(88 - GameState.speedTrapPhoto.getWidth() / 2), -(196 - GameState.speedTrapPhoto.getHeight() - 30));
				GameState.cameraHeightFx = 46080;
				GameState.cameraHeight = (GameState.cameraHeightFx >> 8);
			}
			// The photo rendered on the previous frame is turned grey now that it is complete.
			if (thumbnailReady) {
				GameState.grayscaleImage(GameState.speedTrapPhoto);
				thumbnailReady = false;
			}
			if (GameState.screen == 45) {
				dt = GameState.frameStep;
			}

			try {
				// An exception from projection is printed and the frame goes on without that part.
				projectSegments();
			} catch (Exception localException) {
				System.out.println("" + localException + " in extractWorld");
			}
			try {
				projectObjects();
			} catch (Exception localException) {
				System.out.println("" + localException + " in updateTunnel");
			}
			// updateVibration gets this frame's frameStep, which is 0 while frozen or during the
			// bust delay.
			GameState.updateVibration(GameState.frameStep);
		}

		if ((skipWorldUpdate == 0) || (GameState.fullRedraw)) {
			GameState.clipToRoad();

			GameState.setClipRect(0, GameState.viewTop, 176, GameState.viewBottom - GameState.viewTop);
			GameState.graphics.setColor(GameState.nearTint);
			// The ground starts at the skyline bottom, clamped between 36 and viewHeight.
			temp2 = (GameState.horizonY + GameState.backgroundHeight);
			if (temp2 > GameState.viewHeight) {
				temp2 = GameState.viewHeight;
			}
			if (temp2 < 36) {
				temp2 = 36;
			}
			temp3 = (196 - temp2);
			// temp3 is the height from the ground start to y 196; the bands are drawn only when
			// there is room.
			if (temp3 > 0) {
				// ground fades in bands that double in height
				for (loopIndex = 0; loopIndex < 4; loopIndex++) {
					fillRectColor(GameState.blendColor(GameState.nearTint, GameState.farTint, (loopIndex + 1) * 256 / 4), 0, temp2, 176, 3 << loopIndex);
					temp2 += (3 << loopIndex);
				}
			}
			// The ground below the bands is filled with the current colour: the last band's
			// colour, or nearTint when no band was drawn.
			GameState.graphics.fillRect(0, temp2, 176, 196 - temp2);

			GameState.clipToRoad();
			GameState.setClipRect(0, 36, 176, 160);

			// Sky fills the view above the horizon.
			if (GameState.horizonY > GameState.viewTop) {
				fillRectColor(GameState.skyColor, 0, GameState.viewTop, 176, GameState.horizonY - GameState.viewTop);
			}

			try {
				drawFloorRows();
			} catch (Exception localException) {
				System.out.println("" + localException + " in drawRoad");
			}

			GameState.clipToRoad();

			// The skyline's bottom is the lower of viewHeight and horizonY + backgroundHeight.
			int groundBottom = GameState.viewHeight;
			if (GameState.viewHeight > GameState.horizonY + GameState.backgroundHeight) {
				groundBottom = GameState.horizonY + GameState.backgroundHeight;
			}
			int horizon = GameState.horizonY;

			int imgHeight = GameState.backgroundImage.getHeight();
			int imgWidth = GameState.backgroundImage.getWidth();
			int screenWidth = GameState.backgroundImage.getWidth();
			// the skyline is drawn from two images, wrapped at the scroll offset
			if (horizon < groundBottom) {
				if (GameState.horizonX < 88) {
					{
						int p = GameState.horizonX;

						int partWidth = GameState.backgroundImage.getWidth();
						GameState.drawRegionClipped(GameState.backgroundImage, 0, 0, partWidth, GameState.backgroundHeight, 0, p, groundBottom - GameState.backgroundHeight, 20);
						GameState.drawRegionClipped(GameState.horizonImage, 0, 0, partWidth - p, GameState.backgroundHeight, 0, partWidth + p, groundBottom - GameState.backgroundHeight, 20);
						GameState.drawRegionClipped(GameState.horizonImage, partWidth - p, 0, p, GameState.backgroundHeight, 0, 0, groundBottom - GameState.backgroundHeight, 20);
					}

				} else {
					int p = GameState.horizonX;

					int partWidth = GameState.backgroundImage.getWidth();
					GameState.drawRegionClipped(GameState.backgroundImage, 0, 0, partWidth, GameState.backgroundHeight, 0, p, groundBottom - GameState.backgroundHeight, 20);
					GameState.drawRegionClipped(GameState.horizonImage, 0, 0, partWidth, GameState.backgroundHeight, 0, p - partWidth, groundBottom - GameState.backgroundHeight, 20);
					GameState.drawRegionClipped(GameState.backgroundImage, partWidth + partWidth - p, 0, -partWidth + p, GameState.backgroundHeight, 0, 0, groundBottom - GameState.backgroundHeight, 20);
				}
			}
			// Traffic is queued with its array index as slot, so drawObjects can find it from the
			// item's high bits.
			if (!GameState.transitionPending) {
				for (loopIndex = 0; loopIndex < GameState.trafficRacers.length; loopIndex++) {
					enqueueSprite(GameState.trafficRacers[loopIndex], loopIndex);
				}
			}

			// The side racer, chaser and patrol are queued only while the race is running.
			if (GameState.lapCount <= GameState.lapTotal) {
				enqueueSprite(GameState.specialRacer, 0);
			}

			enqueueSprite(GameState.bonusRacer, loopIndex);
			enqueueSprite(GameState.rivals[0], 0);
			enqueueSprite(GameState.rivals[1], 1);

			if (GameState.lapCount <= GameState.lapTotal) {
				enqueueSprite(GameState.copRacer, 0);

			}
			if (GameState.lapCount <= GameState.lapTotal) {
				enqueueSprite(GameState.patrolRacer, 0);

			}
			enqueueSprite(GameState.playerRacer, 0);
			// sort each row's sprites by depth, farthest first
			for (temp2 = 0; temp2 < GameState.visibleCount; temp2++) {
				if (GameState.queueCounts[temp2] > 1) {
					for (slotIndex = 0; slotIndex < GameState.queueCounts[temp2] - 1; slotIndex++) {
						for (temp3 = slotIndex + 1; temp3 < GameState.queueCounts[temp2]; temp3++) {
							if (GameState.queueDepths[temp2][slotIndex] < GameState.queueDepths[temp2][temp3]) {
								temp7 = GameState.queueItems[temp2][slotIndex];
								GameState.queueItems[temp2][slotIndex] = GameState.queueItems[temp2][temp3];
								GameState.queueItems[temp2][temp3] = (short) temp7;
								temp7 = GameState.queueDepths[temp2][slotIndex];

								GameState.queueDepths[temp2][slotIndex] = GameState.queueDepths[temp2][temp3];
								GameState.queueDepths[temp2][temp3] = temp7;

							}
						}
					}
				}
			}
			drawSegments();

			// The starburst appears when the player is faster than targetSpeeds[1].
			if ((!GameState.transitionPending) && (GameState.playerRacer.speed > GameState.playerRacer.targetSpeeds[1])) {
				drawStarburst();
			}

			if (GameState.photoPending) {
				thumbnailReady = true;
				// The photo translation is undone, the speed is stamped into the photo's corner,
				// and the screen Graphics and camera height are restored.
				GameState.graphics.translate(88 - GameState.speedTrapPhoto.getWidth() / 2, 196 - GameState.speedTrapPhoto.getHeight() - 30);
				GameState.drawPaddedNumber(GameState.toDisplaySpeed(GameState.playerRacer.speed), 0, 0, 0, 20, 4);
				GameState.graphics = savedGraphics;
				GameState.cameraHeightFx = savedScale;
				GameState.cameraHeight = (GameState.cameraHeightFx >> 8);
			}
			// The photo card shows while speedTrapTimer runs: above 3000 ms it is raised by (timer
			// - 3000) / 10, 50 px at 3500, and below 1000 ms it moves right by (1000 - timer) /
			// 10, 50 px at 500.
			if ((GameState.speedTrapTimer > 0) && (!GameState.photoPending) && (!GameState.transitionPending)) {
				GameState.clipToRoad();
				int yoff = 0;
				int xoff = 0;
				if (GameState.speedTrapTimer < 1000) {
					xoff = (1000 - GameState.speedTrapTimer) / 10;
				} else if (GameState.speedTrapTimer > 3000) {
					yoff = (GameState.speedTrapTimer - 3000) / 10;
				}
				fillRectColor(16777215, 98 + xoff, 38 - yoff, GameState.speedTrapPhoto.getWidth() + 4, GameState.speedTrapPhoto.getHeight() + 4);
				GameState.drawImage(GameState.speedTrapPhoto, 100 + xoff, 40 - yoff, 20);

				GameState.graphics.fillRect(98 + xoff, 38 - yoff + GameState.speedTrapPhoto.getHeight() + 4, 74, 12);
				GameState.drawText("+ " + GameState.speedTrapPoints + " $", 0, 98 + (4 + GameState.speedTrapPhoto.getWidth() >> 1) + xoff, 38 + GameState.speedTrapPhoto.getHeight() + 2 + 12 - yoff, 33);
			} else if (GameState.speedTrapTimer <= 0) {
				// Once the timer has run out the photo is dropped.
				GameState.speedTrapPhoto = null;

			}
			GameState.photoPending = false;
			// The camera transition runs in normal play; the briefing is drawn in state 45, and
			// also when the tutorial flag is off while a full repaint is pending.
			if ((GameState.screen != 45) && ((GameState.showTutorial) || (!GameState.fullRedraw))) {
				// boostTimer at -1 or below skips the transition.
				if (GameState.boostTimer >= 0)
					updateTransition();
			} else
				drawRaceBriefing(dt);
			if (GameState.transitionPending) {
				drawBustedText();
				GameState.spriteAnim.chunk = GameState.pakChunks[31];
				GameState.drawSpriteAt(38, 166, 220);
			}
			if (GameState.takedownShowing) {
				GameState.setClipRect(0, 0, 176, 220);
				GameState.graphics.setColor(0);
				GameState.graphics.fillRect(0, 0, 176, 40);
				GameState.graphics.fillRect(0, 180, 176, 220);
				// The takedown overlay blacks out the top 40 px and the area from y 180, then
				// shows the current label and the nitro text.
				GameState.drawByteText(GameState.textLines[GameState.labelId], 0, 88, 24, 3);
				GameState.drawText("NITRO + 2", 0, 88, 196, 3);
				// The red dot shows for the first 50 ms of every 100 ms.
				if (GameState.frameMillis % 100L < 50L) {
					GameState.graphics.setColor(16711680);
					GameState.graphics.fillArc(160, 45, 10, 10, 0, 360);
				}
				GameState.spriteAnim.chunk = GameState.pakChunks[31];
				GameState.drawSpriteAt(38, 166, 220);
				GameState.drawSpriteAt(2, 76, 218);
				// The bar fill is the elapsed share of 1800 times the bar width. For example,
				// takedownTimer 900 with a width of 100 gives 50.
				int fillWidth = (1800 - GameState.takedownTimer) * (GameState.refillBarEnd - GameState.refillBarStart) / 1800;
				if (fillWidth > 0) {
					GameState.setClipRect(13, 180, GameState.refillBarStart + fillWidth, 40);
					GameState.drawSpriteAt(4, 76, 218);
				}

				GameState.setClipRect(0, 40, 176, 180);
			}
			// The result panel is drawn on every frame after the finish.
			if ((GameState.lapCount > GameState.lapTotal)
					|| ((mode == 3) && (GameState.isRaceOver()))) {
				drawStatusPanel();
			}
			if ((!GameState.transitionPending) && (!GameState.takedownShowing)) {
				drawHud();
			}
			// In state 47, fullRedraw is kept so the dialog below can see the first frame and
			// reset the selection.
			if (GameState.screen != 47) {
				GameState.fullRedraw = false;
			}
		}

		if (GameState.screen == 46) {
			drawMenu();
		} else if (GameState.screen == 47) {
			if (GameState.fullRedraw) {
				GameState.fullRedraw = false;

				GameState.selection = 0;
			}
			GameState.clipToRoad();

			// The dialog box is a 65-line gradient from y 78 with black and white frames.
			for (temp2 = 0; temp2 < 65; temp2++) {
				temp3 = temp2 + 78;
				temp7 = GameState.blendColor(7698565, 3356485, temp2 * 255 / 65);
				GameState.graphics.setColor(temp7);

				GameState.graphics.drawLine(10, temp3, 166, temp3);
			}
			drawRectColor(0, 9, 77, 158, 66);
			GameState.graphics.drawLine(9, 129, 166, 129);
			GameState.graphics.drawLine(9, 131, 166, 131);
			drawRectColor(16777215, 8, 76, 160, 68);
			GameState.graphics.drawLine(9, 130, 167, 130);

			GameState.spriteAnim.chunk = GameState.pakChunks[31];
			drawSequence(37, 155, 143);
			GameState.drawByteText(GameState.textLines[18], 0, 153, 143, 40);
			GameState.drawLabelRow(102, GameState.glyphMetrics[0][1]);
			GameState.drawByteText(GameState.textLines[13], 0, 88, 86, 3);
			for (loopIndex = 0; loopIndex < 2; loopIndex++) {
				// For quit race (3) the rows are textLines[15] then [14]; for exit (4) the order
				// is [14] then [15].
				if (pauseType == 3) {
					temp1 = (15 - loopIndex);
				} else {
					temp1 = (14 + loopIndex);
				}
				GameState.drawByteText(GameState.textLines[temp1], 0, 88, 102 + GameState.glyphMetrics[0][1] * loopIndex, 3);
			}
			loopIndex = GameState.updateMenuSelection(2);
			if (loopIndex > 0) {
				// Quit race, row 0: the race is dropped through showTitle (43) with no reward, and
				// skipModeMenu makes the loader return to the main menu.
				if (pauseType == 3) {
					if (GameState.selection == 0) {
						GameState.savedScreen = GameState.screen;
						skipModeMenu = true;
						GameState.screen = 43;
						GameState.musicPaused = false;
						GameState.clearKeyState();
						GameState.rewardEarned = false;
					} else {
						// The other row returns to the pause menu.
						GameState.screen = 46;
						GameState.selection = 0;
					}
				} else if (GameState.selection == 1) {
					GameState.musicPaused = false;
					GameState.clearKeyState();
					// Exit, row 1: screen -1, which has no case in updateFrame.
					GameState.screen = -1;
				} else {
					GameState.screen = 46;
					GameState.selection = 0;
				}
			}
		} else if (GameState.keysPrev[8] < 0) {
			GameState.savedScreen = GameState.screen;
			GameState.screen = 46;
			GameState.pauseMusic();
			GameState.clearKeyState();
			GameState.selection = 0;
			cMIDlet.gameScreen.keyReleased(-7);
		}
	}

	/**
	 * Adds amount to raceScore, then the whole raceScore to totalScore, and records the rank
	 * (header text 69 + rank), the race total and the bonus row for the results screen. With
	 * raceScore 3000 and amount 5000, totalScore grows by 8000.
	 */
	private static void addBonus(int amount, int rank) {
		GameState.raceScore += amount;
		GameState.totalScore += GameState.raceScore;
		GameState.statCounters[22] = rank;
		GameState.statCounters[23] = GameState.raceScore;
		GameState.statCounters[20] = amount;
		GameState.rewardEarned = true;
	}

	/**
	 * Called on each frame once the finished player has stopped; after the wait it pays the mode's
	 * reward and moves to state 43, whose loader opens the results when rewardEarned is set.
	 */
	private static void finishRace() {
		// Results wait until sounds 4 and 5 have stopped and more than 5000 ms have gone by. Until
		// then each frame's delta is added to resultsTimer.
		if ((!GameState.isSoundPlaying(4)) && (!GameState.isSoundPlaying(5)) && (GameState.resultsTimer) > 5000L) {
			if (mode == 1) {
				// Mode 1 pays the chosen prize only for first place, placeIndex 0.
				if (GameState.placeIndex + 1 == 1) {
					GameState.rewardEarned = true;
					GameState.raceScore = GameState.prizeMoney[GameState.settings[3]];
					GameState.totalScore += GameState.raceScore;
					GameState.statCounters[23] = GameState.raceScore;
				} else {
					GameState.rewardEarned = false;
				}
			} else if (mode == 2) {
				// Mode 2 pays by pointsGained: 10 or more gives 10000 with rank 0, 8 or 9 gives
				// 5000, and 6 or 7 gives 2500.
				if (GameState.pointsGained >= 10) {
					addBonus(10000, 0);
				} else if (GameState.pointsGained >= 8) {
					addBonus(5000, 1);
				} else if (GameState.pointsGained >= 6)
					addBonus(2500, 2);
				else
					GameState.rewardEarned = false;
			} else if (mode == 0) {
				// placeIndex is zero based. Places 0 to 2 are paid from scoreBonuses.
				if (GameState.placeIndex + 1 <= 3) {
					addBonus(GameState.scoreBonuses[GameState.placeIndex], GameState.placeIndex);
				} else {
					GameState.rewardEarned = false;
				}
			} else if (mode == 3) {
				// Mode 3 pays 5000 once Racer.stats[0][4] has reached 0 or less, the same test
				// drawStatusPanel and updatePlayer use.
				if (Racer.stats[0][4] <= 0)
					addBonus(5000, 0);
				else
					GameState.rewardEarned = false;
			} else {
				GameState.rewardEarned = false;
			}
			GameState.screen = 43;
		} else {
			GameState.resultsTimer += GameState.frameStep;
		}
	}

	/**
	 * Draws twelve speed lines around (88, 120 + burstOffsetY); rays whose angle is below 78 or
	 * above 177 use burstOuterColor, the rest burstInnerColor.
	 */
	private static void drawStarburst() {
		GameState.clipToRoad();

		GameState.setClipRect(1, 37, 174, 158);
		for (loopIndex = 0; loopIndex < 12; loopIndex++) {
			// column and temp2 are the ray's cosine and sine shifted down by 4.
			column = -GameState.lookupCos(GameState.burstRays[loopIndex][0]) >> 4;
			temp2 = GameState.lookupSin(GameState.burstRays[loopIndex][0]) >> 4;
			// temp1 is the outer radius factor: burstOffsetY 0 and ray value 40 give (60 + 40) /
			// 10 = 10.
			temp1 = (60 - GameState.burstOffsetY + GameState.burstRays[loopIndex][1]) / 10;
			if ((GameState.burstRays[loopIndex][0] < 78) || (GameState.burstRays[loopIndex][0] > 177))
				GameState.graphics.setColor(GameState.burstOuterColor);
			else {
				GameState.graphics.setColor(GameState.burstInnerColor);
			}
			// The inner end uses factor 20 and the outer end temp1, both in 256ths of the shifted
			// direction; the outer end also moves by curveDelta so the lines follow the road.
			GameState.graphics.drawLine(88 + (column * 20 >> 8), 120 + GameState.burstOffsetY + (temp2 * 20 >> 8), 88 + curveDelta + (column * temp1 >> 8), 120 + GameState.burstOffsetY + (temp2 * temp1 >> 8));
		}

		GameState.clipToRoad();
	}

	/**
	 * Draws the bust overlay with textLines[45] and, outside mode 1, the kept bonus:
	 * textLines[46], a line break, raceScore / 2 and textLines[47].
	 */
	private static void drawBustedText() {
		String lostBonusText = null;
		// Nothing is drawn until shakeY has reached -36, except for target 2, which has no shift.
		if ((GameState.shakeY != -36) && (GameState.transitionTarget != 2)) {
			return;
		}
		// The shift is undone before drawing, so the overlay lands at screen coordinates.
		GameState.applyTranslation(0, 0);
		if (mode != 1) {
			String str2 = new String(GameState.textLines[46]) + "\n";
			str2 = str2 + (GameState.raceScore / 2) + " ";
			str2 = str2 + new String(GameState.textLines[47]);
			lostBonusText = str2;
		} else {
			lostBonusText = "";
		}
		// Target 2 uses narrower black bands (44 px at the top, 32 px at the bottom) than the
		// others (57 px at the top and everything from y 160).
		if (GameState.transitionTarget != 2) {
			GameState.setClipRect(0, 0, 176, 220);
			fillRectColor(0, 0, 0, 176, 57);
			GameState.graphics.fillRect(0, 160, 176, 220);
			GameState.drawByteText(GameState.textLines[45], 0, 88, 28, 3);
			GameState.drawText(lostBonusText, 0, 88, 192, 3);
		} else {
			GameState.setClipRect(0, 0, 176, 220);
			fillRectColor(0, 0, 0, 176, 44);
			GameState.graphics.fillRect(0, 188, 176, 32);
			GameState.drawByteText(GameState.textLines[45], 0, 88, 22, 3);
			GameState.drawText(lostBonusText, 0, 88, 204, 3);
		}
	}

	/**
	 * Race briefing. Until the tutorial flag is set it shows the mode title, the goal lines and a
	 * blinking prompt, and a key release sets the flag. After that it zooms the camera in, runs
	 * the countdown and finally switches to state 44.
	 */
	private static void drawRaceBriefing(int deltaTime) {
		String goalLine = null;
		int titleOffset;
		// A quick race uses title index 4, textLines[60]; other races use their mode, so mode 2
		// gives textLines[58].
		if (skipModeMenu) {
			titleOffset = 4;
		} else {
			titleOffset = mode - 0;
		}
		GameState.clipToRoad();
		GameState.drawText(" -- " + new String(GameState.textLines[56 + titleOffset]) + " -- ", 0, 88, 42, 3);
		if (GameState.showTutorial) {
			int countdownFrame = -1;
			// Zoom: i falls from 1024 to 0 over the first second and j = i * i / 1024, so
			// cameraHeight is 300 + 880 * j / 1024: 1180 at 0 ms and 520 at 500 ms.
			if (GameState.introTimer < 1000) {
				// zoom in during the first second
				GameState.cameraHeight = 300;
				int i = 1024 - (GameState.introTimer << 10) / 1000;
				int j = i * i >> 10;
				GameState.cameraHeight += (880 * j >> 10);
				GameState.cameraHeightFx = (GameState.cameraHeight << 8);
			} else {
				String rivalText;
				int i;
				// Countdown frames 11..14 of animF follow from 1200 ms, 1100 ms each; from 5600 ms
				// the race starts.
				if (GameState.introTimer < 1200) {
					countdownFrame = -1;
				} else {
					if (GameState.introTimer < 2300) {
						GameState.playEffect(6, 1);
						countdownFrame = 11;
					} else if (GameState.introTimer < 3400) {
						countdownFrame = 12;
					} else if (GameState.introTimer < 4500) {
						countdownFrame = 13;
					} else if (GameState.introTimer < 5600) {
						countdownFrame = 14;
					} else {
						// A pause opened during the countdown is not overridden.
						if (GameState.screen != 46) {
							GameState.screen = 44;
						}
						GameState.introSeen = true;
					}
				}
				if (countdownFrame != -1) {
					GameState.clipToRoad();
					drawSequenceOn(GameState.animF, countdownFrame, 88, 110);
				}
				if (GameState.introTimer >= 1200) {
					// During the countdown, mode 3 blinks the 10000 reward and mode 1 blinks the
					// rival's name, chosen through rivalCarPairs from the car index.
					if (mode == 3) {
						if (GameState.frameCount % 4 < 2) {
							GameState.clipToRoad();
							GameState.drawText(" $$ " + GameState.formatScore(10000) + " $$ ", 0, 88, 151, 3);
						}
					} else if ((mode == 1)) {
						if (GameState.frameCount % 4 < 2) {
							GameState.clipToRoad();
							rivalText = new String(GameState.textLines[52]) + "\n";
							i = GameState.rivalCarPairs[(GameState.settings[0] * 2 + 1)];

							rivalText = rivalText + new String(GameState.textLines[61 + i]);

							GameState.drawText(rivalText, 0, 88, 156, 3);
						}
					}
				}
			}
			// In state 45 updateScene restores dt to the real frame time before calling here, so
			// introTimer runs in real time.
			GameState.introTimer += deltaTime;
			return;
		}

		// boostTimer -1 keeps updateTransition from running while the briefing shows.
		GameState.boostTimer = -1;

		int j = 0;

		int goalTextStart = 0;
		// Goal lines by mode: mode 0 shows three from textLines[84], mode 1 three from [81], mode
		// 2 five from [73] and mode 3 three from [78].
		if (mode == 0) {
			j = 3;
			goalTextStart = 84;
		}
		if (mode == 2) {
			j = 5;
			goalTextStart = 73;
		} else if ((mode == 1)) {
			j = 3;
			goalTextStart = 81;
		} else if (mode == 3) {
			j = 3;
			goalTextStart = 78;
		}

		GameState.clipToRoad();
		temp2 = 70;
		for (loopIndex = 0; loopIndex < j; loopIndex++) {
			goalLine = "- " + new String(GameState.textLines[(goalTextStart + loopIndex)]);

			// each line break in an objective takes another row
			if (goalLine.indexOf('\n') != -1)
				temp2 += 14;
			if (goalLine.lastIndexOf('\n') != goalLine.indexOf('\n')) {
				temp2 += 14;
			}
			GameState.drawText(goalLine, 0, 20, temp2, 36);

			temp2 += 14;
		}

		// The prompt blinks on normal frames; a full repaint keeps whatever state it had.
		if (((GameState.frameCount % 4 < 2) && (!GameState.fullRedraw)) || ((GameState.fullRedraw) && (promptVisible))) {
			GameState.drawByteText(GameState.textLines[72], 0, 88, 180, 33);
			promptVisible = true;
		} else {
			promptVisible = false;
		}
		// A key release while key 10 is not held sets the tutorial flag, except in the pause menu.
		if ((GameState.keysPrev[10] == 0) && (GameState.anyKeyReleased()) && (GameState.screen != 46)) {
			GameState.showTutorial = true;
		}
	}


    // Moves the camera between its start position and the level's target while the timer runs down.
    private static void updateTransition() {
        // boostTimer 0 steps to -1, so the camera snap below happens once.
        if (GameState.boostTimer == 0) {
            GameState.boostTimer--;
        } else if (GameState.boostTimer > 3500) {
            // Above 3500 ms the camera eases toward the gear's presets, dividing the gap by the
            // time left until 3500: a gap of 1000 with frameStep 50 and 500 ms left moves 100.
            // Clamping the divisor to frameStep makes the last step land exactly.
            loopIndex = GameState.boostTimer - 3500;
            if (loopIndex < GameState.frameStep && GameState.frameStep != 0) {
                loopIndex = GameState.frameStep;
            }
            // cameraPresets holds x at [gear], y at [3+gear] and z at [6+gear], so gear has to
            // stay within 0..2.
            GameState.cameraHeightFx -= GameState.frameStep * (GameState.cameraHeightFx - GameState.cameraPresets[GameState.playerRacer.gear]) / loopIndex;
            GameState.projScaleFx -= GameState.frameStep * (GameState.projScaleFx - GameState.cameraPresets[3 + GameState.playerRacer.gear]) / loopIndex;
            GameState.cameraTiltFx -= GameState.frameStep * (GameState.cameraTiltFx - GameState.cameraPresets[6 + GameState.playerRacer.gear]) / loopIndex;
        } else if (GameState.boostTimer < 1500) {
            // Below 1500 ms the camera eases back to the gear-0 presets in the same way, arriving
            // as the timer reaches 0.
            loopIndex = GameState.boostTimer;
            if (loopIndex < GameState.frameStep && GameState.frameStep != 0) {
                loopIndex = GameState.frameStep;
            }
            GameState.cameraHeightFx += GameState.frameStep * (GameState.cameraPresets[0] - GameState.cameraHeightFx) / loopIndex;
            GameState.projScaleFx += GameState.frameStep * (GameState.cameraPresets[3] - GameState.projScaleFx) / loopIndex;
            GameState.cameraTiltFx += GameState.frameStep * (GameState.cameraPresets[6] - GameState.cameraTiltFx) / loopIndex;
        } else {
            // Between 1500 and 3500 ms the camera holds the gear's presets.
            GameState.cameraHeightFx = GameState.cameraPresets[GameState.playerRacer.gear];
            GameState.projScaleFx = GameState.cameraPresets[3 + GameState.playerRacer.gear];
            GameState.cameraTiltFx = GameState.cameraPresets[6 + GameState.playerRacer.gear];
        }
        GameState.boostTimer -= GameState.frameStep;
        // Past zero the camera snaps to its default and gear resets to 0. 76800 >> 8 matches the
        // cameraHeight of 300.
        if (GameState.boostTimer < 0) {
            GameState.cameraHeight = 300;
            GameState.cameraHeightFx = 76800;
            GameState.projScale = 128;
            GameState.cameraTilt = 0;
            GameState.playerRacer.gear = 0;
        } else {
            GameState.cameraHeight = GameState.cameraHeightFx >> 8;
            GameState.projScale = GameState.projScaleFx >> 8;
            GameState.cameraTilt = GameState.cameraTiltFx >> 8;
        }
    }

    /**
     * passed says whether the run passed for the current mode.
     */
    private static void drawStatusPanel() {
        int passed = 0;
        if (mode == 1) {
            passed = (GameState.placeIndex == 0 ? 1 : 0);
        } else if (mode == 2) {
            passed = (GameState.pointsGained >= 6 ? 1 : 0);
        } else if (mode == 0) {
            passed = (GameState.placeIndex <= 2 ? 1 : 0);
        } else if (mode == 3) {
            passed = (Racer.stats[0][4] <= 0 ? 1 : 0);
        }
        // lapCount stops at lapTotal+3, so the result screen is picked on exactly one frame, the one
        // where lapCount equals lapTotal+2.
        if (GameState.lapCount == GameState.lapTotal + 2) {
            if (passed != 0) {
                GameState.playEffect(5, 1);
            } else {
                GameState.playEffect(4, 1);
            }
        }
        if (GameState.lapCount < GameState.lapTotal + 3) {
            GameState.lapCount++;
        }
        GameState.stopVibration();
        if (passed != 0) {
            // Outside mode 2 the medal comes from placeIndex.
            byte rank = GameState.placeIndex;
            // In mode 2 the medal comes from pointsGained: 10 or more gives 0, 8 or 9 gives 1, and 6 or 7
            // gives 2. Rank 0 shows frame 13 and rank 2 shows frame 11.
            if (mode == 2) {
                if (GameState.pointsGained >= 10) {
                    rank = 0;
                } else if (GameState.pointsGained >= 8) {
                    rank = 1;
                } else if (GameState.pointsGained >= 6) {
                    rank = 2;
                }
            }
            if (mode != 3) {
                drawSequenceOn(GameState.animF, 11 + (2 - rank), 88, 113);
            }
        }
        // Seven dark lines, every 2 px from y 103, behind the result text.
        for (loopIndex = 103; loopIndex < 117; loopIndex += 2) {
            fillRectColor(0, 0, loopIndex, 176, 1);
        }
        // The text is textLines[48] on a pass, [51] for a failed mode-1 race and [49] otherwise.
        if (passed != 0) {
            GameState.drawByteText(GameState.textLines[48], 0, 88, 108, 3);
        } else if (mode == 1) {
            GameState.drawByteText(GameState.textLines[51], 0, 88, 108, 3);
        } else {
            GameState.drawByteText(GameState.textLines[49], 0, 88, 108, 3);
        }
        // Once the player stops, mode 2 shows the points and mode 3 the pass or fail text, with
        // the reward blinking on a pass.
        if (GameState.playerRacer.speed == 0) {
            if (mode == 2) {
                GameState.drawText(GameState.pointsGained + " " + new String(GameState.textLines[53]), 0, 88, 52, 3);
            } else if (mode == 3) {
                int messageIndex = 55;
                if (passed != 0) {
                    messageIndex = 54;
                }
                GameState.drawByteText(GameState.textLines[messageIndex], 0, 88, 52, 3);
                if (passed != 0 && GameState.frameCount % 4 < 2) {
                    GameState.drawText("$$ " + GameState.formatScore(GameState.raceScore) + " $$", 0, 88, 80, 3);
                }
            }
        }
    }

    /**
     * Pause menu of five rows: resume, music, vibration, quit race and exit. Music and vibration
     * change on left, right or confirm and are saved at once; rows 3 and 4 open the confirm dialog
     * of state 47 with pauseType set to the row.
     */
    private static void drawMenu() {
        GameState.stopVibration();
        // The box is an 89-line gradient from y 66.
        for (temp2 = 0; temp2 < 89; temp2++) {
            temp3 = temp2 + 66;
            temp7 = GameState.blendColor(7698565, 3356485, temp2 * 255 / 89);
            GameState.graphics.setColor(temp7);
            GameState.graphics.drawLine(10, temp3, 166, temp3);
        }
        drawRectColor(0, 9, 65, 158, 90);
        GameState.graphics.drawLine(9, 141, 166, 141);
        GameState.graphics.drawLine(9, 143, 166, 143);
        drawRectColor(16777215, 8, 64, 160, 92);
        GameState.graphics.drawLine(9, 142, 167, 142);
        GameState.spriteAnim.chunk = GameState.pakChunks[31];
        drawSequence(37, 155, 155);
        GameState.drawByteText(GameState.textLines[18], 0, 153, 155, 40);
        GameState.drawLabelRow(74, GameState.glyphMetrics[0][1]);
        for (loopIndex = 0; loopIndex < 5; loopIndex++) {
            String text;
            switch (loopIndex) {
                case 1:
                    // Options 1 and 2 share the value strings at textLines[11] and [12].
                    text = new String(GameState.textLines[2 + loopIndex]) + " " + new String(GameState.textLines[11 + GameState.musicSetting]);
                    break;
                case 2:
                    text = new String(GameState.textLines[2 + loopIndex]) + " " + new String(GameState.textLines[11 + (GameState.vibrateOn ? 1 : 0)]);
                    break;
                default:
                    text = new String(GameState.textLines[2 + loopIndex]);
                    break;
            }
            GameState.drawText(text, 0, 88, 74 + GameState.glyphMetrics[0][1] * loopIndex, 3);
        }
        loopIndex = GameState.updateMenuSelection(5);
        // With no selection and neither direction held, a negative poll leaves for savedScreen;
        // otherwise nothing happens.
        if (loopIndex <= 0 && GameState.keysPrev[3] >= 0 && GameState.keysPrev[4] >= 0) {
            if (loopIndex < 0) {
                GameState.screen = GameState.savedScreen;
                stateChanged = true;
            }
            return;
        }
        switch (GameState.selection) {
            // Resume returns to savedScreen and, if music was paused, restarts the song and seeks
            // to musicPos; if seeking throws, the music is stopped.
            case 0:
                if (loopIndex > 0) {
                    GameState.screen = GameState.savedScreen;
                    stateChanged = true;
                    if (GameState.musicPaused) {
                        GameState.musicPaused = false;
                        MusicPlayer.playSong(GameState.musicResumeId, 1);
                        try {
                            GameState.player.setMediaTime(GameState.musicPos);
                        } catch (Exception ex) {
                            GameState.stopMusic();
                        }
                    }
                }
                break;
            case 1:
                // musicSetting only takes 0 or 1, so both directions flip it.
                if (GameState.keysPrev[3] < 0) {
                    GameState.musicSetting = GameState.musicSetting == 0 ? 1 : GameState.musicSetting - 1;
                } else {
                    GameState.musicSetting = GameState.musicSetting == 1 ? 0 : GameState.musicSetting + 1;
                }
                GameState.volumeLevel = GameState.volumeSteps[GameState.musicSetting];
                GameState.stopMusic();
                GameState.persistProgress(true);
                break;
            case 2:
                GameState.vibrateOn = !GameState.vibrateOn;
                if (GameState.vibrateOn) {
                    Display.getDisplay(cMIDlet.instance).vibrate(500);
                }
                GameState.persistProgress(true);
                break;
            case 3:
            case 4:
                if (loopIndex > 0) {
                    pauseType = GameState.selection;
                    GameState.selection = 0;
                    GameState.screen = 47;
                    stateChanged = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Queues a visible racer in the bucket of its segment, counted from layoutStart and wrapping
     * around the track length.
     */
    private static void enqueueSprite(Racer racer, int slot) {
        if (racer.visible) {
            column = racer.trackIndex - GameState.layoutStart;
            if (column < 0) {
                column = racer.trackIndex + GameState.trackLength - GameState.layoutStart;
            }
            if (column >= 0 && column < GameState.visibleCount) {
                temp3 = GameState.queueCounts[column];
                // A full bucket is emptied instead of taking the racer.
                if (temp3 < GameState.queueItems[column].length) {
                    // Low 12 bits hold the kind, the slot goes above them.
                    GameState.queueItems[column][temp3] = (short) (racer.kind + (slot << 12));
                    // Kind 5 always gets depth 0, so after the descending sort in updateScene it
                    // is drawn last in its bucket.
                    GameState.queueDepths[column][temp3] = (racer.kind == 5 ? 0 : racer.progress);
                    GameState.queueCounts[column]++;
                } else {
                    GameState.queueCounts[column] = 0;
                }
            }
        }
    }

    /**
     * Fills the whole screen black under a full-screen clip.
     */
    private static void clearScreen() {
        GameState.setClipRect(0, 0, 176, 220);
        fillRectColor(0, 0, 0, 176, 220);
    }

    private static void fillRectColor(int color, int x, int y, int w, int h) {
        GameState.graphics.setColor(color);
        GameState.graphics.fillRect(x, y, w, h);
    }

    private static void drawRectColor(int color, int x, int y, int w, int h) {
        GameState.graphics.setColor(color);
        GameState.graphics.drawRect(x, y, w, h);
    }

    /**
     * Plays sequence index on the shared spriteAnim and draws it; callers set spriteAnim.chunk and
     * variant first.
     */
    private static void drawSequence(int index, int x, int y) {
        GameState.spriteAnim.play(index);
        GameState.spriteAnim.draw(x, y);
    }

    private static void drawSequenceOn(SpriteAnimator sprite, int index, int x, int y) {
        sprite.play(index);
        sprite.draw(x, y);
    }

    /**
     * Advances the race by delta ms: target, player, rivals, chaser and patrol move first, then
     * contacts are tested, placings recomputed and the camera view derived from the player's
     * position.
     */
    private static void updateWorld(int delta) {
        // Lane cooldowns count down by the step's delta; placeTarget does not use a lane while its
        // cooldown is positive.
        for (int i = 0; i < GameState.laneCount; i++) {
            if (GameState.laneCooldowns[i] > 0) {
                GameState.laneCooldowns[i] -= delta;
            }
        }
        updateTarget(delta);
        updatePlayer(delta);
        updateRivalAi(GameState.rivals[0], delta);
        updateRivalAi(GameState.rivals[1], delta);
        updateEnemy(delta);
        updatePatrol(delta);
        // While the player is in action 9, contacts with traffic, rivals, the chaser and the bonus
        // racer are not tested.
        int locked = (GameState.playerRacer.action == 9 ? 1 : 0);
        if (locked == 0) {
            for (int i = 0; i < GameState.trafficRacers.length; i++) {
                if (GameState.trafficRacers[i].visible) {
                    checkPlayerContact(GameState.trafficRacers[i]);
                }
            }
        }
        if (locked == 0) {
            for (int i = 0; i < GameState.rivals.length; i++) {
                // Only rivals fewer than three segments ahead, at any distance behind, are
                // stepped. Health is tested again so checkPlayerContact only runs if it is still positive
                // after checkTrackObstacles.
                if (GameState.rivals[i].visible && GameState.rivals[i].trackIndex - GameState.playerRacer.trackIndex < 3) {
                    if (GameState.rivals[i].getHealth() > 0) {
                        checkTrackObstacles(GameState.rivals[i], delta);
                    }
                    if (GameState.rivals[i].getHealth() > 0) {
                        checkPlayerContact(GameState.rivals[i]);
                    }
                    GameState.rivals[i].tick(delta);
                }
            }
        }
        if (locked == 0 && GameState.copRacer.visible) {
            checkPlayerContact(GameState.copRacer);
            GameState.copRacer.tick(delta);
        }
        if (!GameState.transitionPending) {
            updateItem(delta);
        }
        if (!GameState.transitionPending && GameState.lapCount <= GameState.lapTotal) {
            checkTrackObstacles(GameState.playerRacer, delta);
            GameState.playerRacer.tick(delta);
        }
        // Recomputed because the updates above can put the player into action 9.
        locked = (GameState.playerRacer.action == 9 ? 1 : 0);
        if (locked == 0 && GameState.bonusRacer.visible) {
            if (GameState.bonusRacer.getHealth() > 0) {
                checkTrackObstacles(GameState.bonusRacer, delta);
            }
            if (GameState.bonusRacer.getHealth() > 0) {
                checkPlayerContact(GameState.bonusRacer);
            }
            GameState.bonusRacer.tick(delta);
        }
        if (GameState.lapCount <= GameState.lapTotal) {
            int i = 0;
            int liveCount = 0;
            int unrankedCount = 0;
            // Live racers are numbered 0, 1, 2... in array order into stats[a][6]. A value of -2
            // keeps a racer out of the numbering and counts it in unrankedCount; dead racers get -1.
            for (int a = 0; a < GameState.trafficTypeCount; a++) {
                if (Racer.stats[a][4] > 0) {
                    liveCount++;
                    if (Racer.stats[a][6] == -2) {
                        unrankedCount++;
                    } else {
                        Racer.stats[a][6] = i;
                        i++;
                    }
                } else {
                    Racer.stats[a][6] = -1;
                }
            }
            // placeIndex starts as the lowest number of any live rival whose getPlayerDistance is
            // negative, and each such rival's number is raised by one.
            GameState.placeIndex = -1;
            for (int a = 0; a < 2; a++) {
                if (GameState.rivals[a].visible && GameState.rivals[a].typeIndex >= 0 && GameState.rivals[a].getHealth() > 0 && GameState.rivals[a].getPlayerDistance() < 0) {
                    i = Racer.stats[GameState.rivals[a].typeIndex][6];
                    if (GameState.placeIndex == -1 || GameState.placeIndex > i) {
                        GameState.placeIndex = (byte) i;
                    }
                    Racer.stats[GameState.rivals[a].typeIndex][6]++;
                }
            }
            // With no such rival: 0 when no live type has a number, otherwise one past the highest
            // number among live rivals, or liveCount - unrankedCount when no rival qualifies.
            if (GameState.placeIndex == -1) {
                int a;
                for (a = 0; a < GameState.trafficTypeCount && (Racer.stats[a][6] < 0 || Racer.stats[a][4] <= 0); a++) {
                }
                if (a == GameState.trafficTypeCount) {
                    GameState.placeIndex = 0;
                } else {
                    i = -1;
                    for (int b = 0; b < 2; b++) {
                        int c;
                        if (GameState.rivals[b].visible && GameState.rivals[b].typeIndex >= 0 && GameState.rivals[b].getHealth() > 0 && (c = Racer.stats[GameState.rivals[b].typeIndex][6]) > i) {
                            i = c;
                        }
                    }
                    if (i == -1) {
                        GameState.placeIndex = (byte) (liveCount - unrankedCount);
                    } else {
                        GameState.placeIndex = (byte) (i + 1);
                    }
                }
            }
            // finishReady is set once the bonus racer is hidden and either no racer is alive or
            // the player is in first place.
            if (!GameState.bonusRacer.visible && (liveCount <= 0 || GameState.placeIndex == 0)) {
                GameState.finishReady = true;
            }
        }
        GameState.updateRace(delta);
        GameState.viewTop = 36;
        GameState.viewBottom = 196;
        // viewHeight follows the camera tilt: tilt 20 gives 126.
        GameState.viewHeight = 116 + (GameState.cameraTilt >> 1);
        GameState.viewBackDistance = 640;
        GameState.prevViewSegment = GameState.viewSegment;
        GameState.prevViewProgress = GameState.viewProgress;
        GameState.viewSegment = GameState.playerRacer.trackIndex;
        // The camera sits 640 units behind the player: progress 300 gives viewProgress 660 on the
        // previous segment.
        GameState.viewProgress = GameState.playerRacer.progress - GameState.viewBackDistance;
        if (GameState.viewProgress < 0) {
            GameState.viewProgress += 1000;
            GameState.viewSegment--;
            if (GameState.viewSegment < 0) {
                GameState.viewSegment += GameState.trackLength;
            }
        }
        GameState.viewLateral = GameState.playerRacer.lateral;
        int prev = GameState.viewSegment - 1;
        if (prev < 0) {
            prev += GameState.trackLength;
        }
        int b = GameState.segmentDy[GameState.viewSegment] - GameState.segmentDy[prev];
        // Pitch is interpolated between the previous and the current segment's slope by
        // viewProgress in thousandths.
        GameState.viewPitchAngle = GameState.segmentDy[prev] + b * GameState.viewProgress / 1000;
        GameState.horizonY = 54 + (GameState.cameraTilt << 1) + (128 * GameState.sinFixed(GameState.viewPitchAngle * GameState.piFixed / 720) >> 16);
        // viewHeading turns by segmentDx*16 per full segment, in proportion to the distance covered. On
        // a boundary the rest of the old segment and the start of the new one are added
        // separately, so only one crossing per call is accounted for.
        if (GameState.prevViewSegment == GameState.viewSegment) {
            b = GameState.segmentDx[GameState.prevViewSegment] * 16 * (GameState.viewProgress - GameState.prevViewProgress) / 1000;
            GameState.viewHeading -= b;
        } else {
            b = GameState.segmentDx[GameState.prevViewSegment] * 16 * (1000 - GameState.prevViewProgress) / 1000;
            GameState.viewHeading -= b;
            b = GameState.segmentDx[GameState.viewSegment] * 16 * GameState.viewProgress / 1000;
            GameState.viewHeading -= b;
        }
        // Keeps viewHeading within 0..5760. The value 5760 itself is kept, so horizonX can reach 176;
        // viewHeading 1440 gives horizonX 44.
        while (GameState.viewHeading < 0) {
            GameState.viewHeading += 5760;
        }
        while (GameState.viewHeading > 5760) {
            GameState.viewHeading -= 5760;
        }
        GameState.horizonX = 176 * GameState.viewHeading / 5760;
        while (GameState.horizonX < 0) {
            GameState.horizonX += 176;
        }
        while (GameState.horizonX > 176) {
            GameState.horizonX -= 176;
        }
    }

    /**
     * drawQueue keeps segment, x, z and y at offsets 0, 20, 40 and 60. trackSides keeps the flag at +0
     * and screen edges at +8, +16, +24 and +32.
     */
    private static void projectObjects() {
        for (int i = GameState.visibleCount - 1; i >= 0; i--) {
            GameState.trackSides[0 + i] = 0;
            int segmentIndex = GameState.drawQueue[0 + i];
            short objectCode;
            // Codes 4096 and 4097 (0x1000 and 0x1001) mark walled segments; the low bit stores 1
            // or 2 in trackSides, which drawSegments paints as a bank or a wall.
            if ((objectCode = GameState.segmentObjects[segmentIndex]) == 4096 || objectCode == 4097) {
                int x1 = -GameState.roadHalfWidth + GameState.drawQueue[20 + i];
                int x2 = GameState.roadHalfWidth + GameState.drawQueue[20 + i];
                int y1 = 0 + GameState.drawQueue[60 + i];
                int y2 = GameState.wallHeight + GameState.drawQueue[60 + i];
                int z = GameState.drawQueue[40 + i];
                // Rows at depth 500 or less keep 0 and get no bank or wall.
                if (z > 500) {
                    GameState.trackSides[0 + i] = (objectCode & 0x1) + 1;
                    // Fog amount from distance, kept above the low byte.
                    int fog;
                    if (z >= GameState.fogStart) {
                        // For example, fogStart 2000 and z 5000 give 127. Beyond z 8000 the value
                        // exceeds 255.
                        fog = (z - GameState.fogStart) * 255 / (8000 - GameState.fogStart);
                    } else {
                        fog = 0;
                    }
                    GameState.trackSides[0 + i] |= fog << 8;
                    // Perspective scale is projScale/z in 16.16 fixed point, centred on x 88.
                    int scale = GameState.projScale + 0 << 16;
                    scale /= z;
                    GameState.trackSides[8 + i] = 88 + (x1 * scale >> 16);
                    GameState.trackSides[16 + i] = 88 + (x2 * scale >> 16);
                    GameState.trackSides[24 + i] = GameState.viewHeight - (y1 * scale >> 16);
                    GameState.trackSides[32 + i] = GameState.viewHeight - (y2 * scale >> 16);
                }
            }
        }
    }

    /**
     * Lays out the eight segments from viewSegment: each one's start position and per-segment step
     * go into drawQueue, and when visible its projected near and far road edges go into
     * visibleList, with yaw and pitch turned by each segment's curve and slope.
     */
    private static void projectSegments() {
        int segment = GameState.viewSegment;
        // Only the part of the first segment ahead of the camera turns the view: segmentDx 40 and
        // viewProgress 250 give 30.
        int remainingTurn = GameState.segmentDx[segment] * (1000 - GameState.viewProgress) / 1000;
        int yaw = remainingTurn + 360;
        if (GameState.tunnelDrawn) {
            yaw -= 40;
        }
        // Angles use 1440 units per turn; these empty loops wrap yaw and pitch into 0..1439.
        for (; yaw < 0; yaw += 1440) {
        }
        for (; yaw >= 1440; yaw -= 1440) {
        }
        int pitch = GameState.segmentDy[segment] - GameState.viewPitchAngle;
        for (; pitch < 0; pitch += 1440) {
        }
        for (; pitch >= 1440; pitch -= 1440) {
        }
        int sx = -GameState.viewLateral;
        int sz = -GameState.viewProgress;
        // Inside a tunnel the road is 100 units closer below the camera.
        int sy = GameState.inTunnel ? (-GameState.cameraHeight + 100) - 0 : -GameState.cameraHeight - 0;
        GameState.layoutStart = segment;
        GameState.visibleCount = 0;
        for (int a = 0; a < 8; a++) {
            GameState.queueCounts[a] = 0;
            // (a<<11)/1440 maps an angle onto a 2048-entry turn, and +360 is a quarter turn,
            // giving cosine. stepX, stepZ and stepY are the x, z and y steps of one segment from yaw and
            // pitch. With yaw at 360 and no curve, stepX is 0 and the segment runs straight ahead.
            int stepX = GameState.sinTable[(360 + yaw << 11) / 1440] * 2 * 1000 >> 12;
            int stepZ = GameState.sinTable[(yaw << 11) / 1440] * 2 * (GameState.sinTable[(360 + pitch << 11) / 1440] * 2) >> 12;
            stepZ = stepZ * 1000 >> 12;
            int stepY = GameState.sinTable[(pitch << 11) / 1440] * 2 * 1000 >> 12;
            int zFar = sz + stepZ;
            int nearRoadWidth = GameState.roadHalfWidth << 1;
            int farRoadWidth = GameState.roadHalfWidth << 1;
            int markX1 = sx - GameState.roadHalfWidth;
            int zNearM = sz;
            int markY1 = sy;
            int markX2 = markX1 + stepX;
            int markY2 = sy + stepY;
            // A segment whose far end lies nearer than the near plane is not projected, and its
            // visibleList entries keep their earlier values.
            if (zFar >= GameState.nearClipDepth) {
                // Clip the near end of the segment to the near plane.
                if (zNearM < GameState.nearClipDepth) {
                    // Interpolates x and y at the near plane along the segment; a near plane
                    // halfway along gives the midpoint.
                    markX1 += (markX2 - markX1) * (GameState.nearClipDepth - zNearM) / (zFar - zNearM);
                    markY1 += (markY2 - markY1) * (GameState.nearClipDepth - zNearM) / (zFar - zNearM);
                    zNearM = GameState.nearClipDepth;
                }
                int scaleNear = (GameState.projScale + 0) << 16;
                scaleNear /= zNearM;
                int xL = 88 + (markX1 * scaleNear >> 16);
                int xR = xL + (nearRoadWidth * scaleNear >> 16);
                int yBot = GameState.viewHeight - (markY1 * scaleNear >> 16);
                int scaleFar = (GameState.projScale + 0) << 16;
                scaleFar /= zFar;
                int xL2 = 88 + (markX2 * scaleFar >> 16);
                int xR2 = xL2 + (farRoadWidth * scaleFar >> 16);
                int yBot2 = GameState.viewHeight - (markY2 * scaleFar >> 16);
                if (GameState.roadStep == 2) {
                    // With roadStep 2 both y values round up to even, so 37 becomes 38, matching
                    // the two-pixel floor rows.
                    yBot = yBot + 1 & 0xFFFFFFFE;
                    yBot2 = yBot2 + 1 & 0xFFFFFFFE;
                }
                // visibleList keeps near left, bottom and width at +0, +20 and +40, and the far-end
                // values at +60, +80 and +100.
                GameState.visibleList[0 + a] = xL;
                GameState.visibleList[20 + a] = yBot;
                GameState.visibleList[40 + a] = xR - xL;
                GameState.visibleList[60 + a] = xL2;
                GameState.visibleList[80 + a] = yBot2;
                GameState.visibleList[100 + a] = xR2 - xL2;
            }
            GameState.drawQueue[0 + a] = segment;
            GameState.drawQueue[20 + a] = sx;
            GameState.drawQueue[40 + a] = sz;
            GameState.drawQueue[60 + a] = sy;
            GameState.drawQueue[80 + a] = stepX;
            GameState.drawQueue[100 + a] = stepZ;
            GameState.drawQueue[120 + a] = stepY;
            GameState.visibleCount++;
            // Eight segments from layoutStart are laid out, with the index wrapping to 0 past the
            // last track segment.
            if (++segment >= GameState.trackLength) {
                segment = 0;
            }
            sx += stepX;
            sz += stepZ;
            sy += stepY;
            yaw += GameState.segmentDx[segment];
            pitch = GameState.segmentDy[segment] - GameState.viewPitchAngle;
            for (; yaw < 0; yaw += 1440) {
            }
            for (; yaw >= 1440; yaw -= 1440) {
            }
            for (; pitch < 0; pitch += 1440) {
            }
            for (; pitch >= 1440; pitch -= 1440) {
            }
        }
    }

	/**
	 * Draws the road floor from the nearest visible segment upward in rows of roadStep pixels,
	 * each row an image from roadImages chosen by its projected width and shifted with
	 * viewLateral; drawQueue[140 + i] records each segment's top for the clips in drawSegments.
	 */
	private static void drawFloorRows() {
		int trackSegment = GameState.layoutStart;
		drawnTopY = 196;
		int rowTop = 196;
		GameState.graphics.setColor(16711680);
		GameState.clipToRoad();
		boolean needsClipping = true;

		for (int i = 0; i < 8; i++) {
			// Segments whose depth step is zero are skipped entirely.
			if (GameState.drawQueue[40 + i] + GameState.drawQueue[100 + i] != GameState.drawQueue[40 + i]) {
				if (GameState.drawQueue[40 + i] + GameState.drawQueue[100 + i] < GameState.nearClipDepth) {
					// Rows nearer than the near clip still advance the trackSegment index, so the
					// alternation stays tied to rows rather than to what is visible.
					trackSegment++;

					if (trackSegment >= GameState.trackLength) {
						trackSegment = 0;
					}
				} else {
					GameState.drawQueue[140 + i] = rowTop;
					int nearX = GameState.visibleList[0 + i];
					int nearY = GameState.visibleList[20 + i];
					int nearWidth = GameState.visibleList[40 + i];
					int farX = GameState.visibleList[60 + i];
					int farY = GameState.visibleList[80 + i];
					int farWidth = GameState.visibleList[100 + i];

					if (nearY != farY) {
						// Clip the first visible row against the bottom of the view
						if (needsClipping && nearY < GameState.viewBottom) {
							// Interpolates both edges at viewBottom between the row bottom (nearY)
							// and top (farY). nearY != farY was checked, so the divisor is nonzero. nearWidth
							// and farWidth hold widths, hence the sums with the left edges, and clippedRight -
							// nearX turns the clipped right edge back into a width.
							int clippedRight = ((nearX + nearWidth - farX - farWidth) * (GameState.viewBottom - farY) / (nearY - farY) + farX + farWidth);
							int clippedLeft = ((nearX - farX) * (GameState.viewBottom - farY) / (nearY - farY) + farX);
							nearX = clippedLeft;
							nearWidth = clippedRight - nearX;
							nearY = GameState.viewBottom;
							needsClipping = false;
						}

						if (nearY >= GameState.viewTop) {
							if (farY <= GameState.viewBottom) {
								if (nearY < farY) {
									// A segment that rises on screen draws nothing but raises
									// rowTop, so later clips start above it.
									if (nearY < rowTop) {
										rowTop = (nearY + 1);
									}

									GameState.drawQueue[140 + i] = rowTop;
								} else if (nearY > farY) {
									int y = nearY;

									// Rows already covered by a nearer segment are not painted
									// again: drawing starts one step above drawnTopY.
									if (nearY >= drawnTopY) {
										y = drawnTopY - GameState.roadStep;
									}

									if (y >= GameState.viewBottom) {
										y = GameState.viewBottom - GameState.roadStep;
									}

									if (farY < GameState.viewTop) {
										farY = GameState.viewTop;
									}

									if (y >= farY) {
										// 16.16 fixed-point edge positions and their per-row steps
										int leftStep = (farX - nearX << 16) / (farY - nearY - 1);
										// Only reached when nearY > farY, so the divisor farY - nearY - 1 is
										// at most -2 and never zero.
										int widthStep = (farWidth - nearWidth << 16) / (farY - nearY - 1);
										int leftFx = nearX << 16;
										leftFx += (y - nearY) * leftStep;
										int widthFx = nearWidth << 16;
										widthFx += (y - nearY) * widthStep;

										// With roadStep 2 the steps double, because y moves two
										// pixels per row.
										if (GameState.roadStep == 2) {
											leftStep <<= 1;
											widthStep <<= 1;
										}

										if (i < 12) {
											// Consecutive trackSegment indices alternate between two
											// image sets.
											Image[] imgs = GameState.roadImages[trackSegment & 1];
											while (y >= farY) {
												int rowWidth = widthFx >> 16;
												int rowLeft = leftFx >> 16;
												int extraWidth;
												Image img;
												int imageWidth;
												int overhang;
												int imageX;

												// Rows narrower than roadMinWidth draw nothing;
												// wider ones are clamped to roadMaxWidth to pick the
												// image.
												if (rowWidth >= GameState.roadMinWidth) {
													int unclampedWidth = rowWidth;

													if (rowWidth > GameState.roadMaxWidth) {
														rowWidth = GameState.roadMaxWidth;
													}

													extraWidth = (rowWidth - GameState.roadMinWidth);
													// Each image covers a 12-pixel band of row width,
													// and the clamp above bounds the index. Example:
													// roadMinWidth 16 and width 40 give image 2.
													img = imgs[extraWidth / 12];
													imageWidth = img.getWidth();
													overhang = (imageWidth - unclampedWidth);
													// The image is centred on the row and shifted by
													// overhang * viewLateral / road width, so the
													// roadside pattern follows the camera's lateral
													// position.
													imageX = rowLeft - (overhang >> 1) - ((((overhang * GameState.viewLateral) / (GameState.roadHalfWidth << 1))));

													// Segments with type flag 16 draw only the middle
													// half of the image.
													if ((GameState.segmentType[trackSegment] & 16) != 0) {
														GameState.drawRegionClipped(img, (imageWidth >> 2), 0, (imageWidth >> 1), GameState.roadStep, 0, (imageX + (imageWidth >> 2)), y, 20);
													} else {
														GameState.drawImage(img, imageX, y, 20);
													}
												}

												y -= GameState.roadStep;
												leftFx -= leftStep;
												widthFx -= widthStep;
											}

											drawnTopY = (y + GameState.roadStep);
										} else {
											drawnTopY = farY;
										}
									}
								}
							}
						}

						trackSegment++;

						if (trackSegment >= GameState.trackLength) {
							trackSegment = 0;
						}
					}
				}
			}
		}

		GameState.clipToRoad();
	}

	/**
	 * Paints the segments far to near: for each one the start line or roadside shapes, then the
	 * block, wall or bank, then the racers queued in its bucket and its prop sprite, each clipped
	 * above the segment's floor top.
	 */
	private static void drawSegments() {
		curveDelta = (GameState.drawQueue[23] - GameState.drawQueue[20]) / 10;

		for (loopIndex = (GameState.visibleCount - 1); loopIndex >= 0; loopIndex--) {
			GameState.clipToRoad();
			GameState.setClipRect(0, GameState.viewTop, 176, GameState.drawQueue[140 + loopIndex] - GameState.viewTop);
			tempId = GameState.drawQueue[0 + loopIndex];

			// Segment 0 gets a two-row checkerboard of eight squares across the road, between
			// heights 500 and 800 above it.
			if (tempId == 0) {
				temp4 = GameState.drawQueue[40 + loopIndex];

				// Projection runs only beyond depth 500, keeping the 16.16 scale (projScale <<
				// 16) / depth bounded. 88 is the horizontal centre of the 176-pixel width.
				if (temp4 > 500) {
					left = -1 * GameState.roadHalfWidth + GameState.drawQueue[20 + loopIndex];
					rightX = GameState.roadHalfWidth + GameState.drawQueue[20 + loopIndex];
					worldBottomY = 500 + GameState.drawQueue[60 + loopIndex];
					temp8 = 800 + GameState.drawQueue[60 + loopIndex];
					perspectiveScale = ((GameState.projScale << 16) / temp4);
					screenLeftX = (88 + ((left * perspectiveScale) >> 16));
					screenRightX = (88 + ((rightX * perspectiveScale) >> 16));
					tempY1 = (GameState.viewHeight - ((worldBottomY * perspectiveScale) >> 16));
					tempY2 = (GameState.viewHeight - ((temp8 * perspectiveScale) >> 16));

					// Two rows of eight alternating black and white squares
					for (temp2 = 0; temp2 < 2; temp2++) {
						fillColor = (temp2 & 1);

						for (column = 0; column < 8; column++) {
							fillRectColor((fillColor == 0) ? 0 : 0xFFFFFF, screenLeftX + (((screenRightX - screenLeftX) * column) >> 3), tempY2 + (((tempY1 - tempY2) * temp2) >> 1), ((screenRightX - screenLeftX) >> 3), ((tempY1 - tempY2) >> 1));
							fillColor = ((fillColor + 1) & 1);
						}
					}
				}
			}

			segmentObject = GameState.segmentObjects[tempId];

			// Shapes are drawn for 0x5000 objects and for walled rows whose segment index is odd;
			// row 0 never gets them.
			if ((((segmentObject & 61440) == 20480) || (((GameState.trackSides[0 + loopIndex]) & 3) != 0) && ((GameState.drawQueue[0 + loopIndex] & 1) == 1)) && (loopIndex != 0) && (loopIndex < 15)) {
				drawShapes();
			}

			// drawShapes overwrites the shared tempId, so the segment type is read again
			// before choosing the fill.
			tempId = GameState.drawQueue[0 + loopIndex];
			segmentObject = GameState.segmentObjects[tempId];

			// 0x2000 objects draw a block; otherwise the wall or bank flag from projectObjects
			// decides.
			if ((segmentObject & 61440) == 8192) {
				drawSlopeSegment();
			} else if (((GameState.trackSides[0 + loopIndex]) & 3) == 2) {
				drawTrackWall();
			} else if (((GameState.trackSides[0 + loopIndex]) & 3) == 1) {
				drawBank();
			}

			GameState.clipToRoad();

			if (GameState.queueCounts[loopIndex] > 0) {
				if (loopIndex > 12) {
					continue;
				}

				drawObjects();
			}

			GameState.clipToRoad();
			GameState.setClipRect(0, GameState.viewTop, 176, GameState.drawQueue[140 + loopIndex] - GameState.viewTop);

			// 0x3000 objects are prop sprites.
			if (((segmentObject & 61440) == 12288) && (loopIndex < 12)) {
				drawSprite();
			}
		}

		GameState.clipToRoad();
	}

	/**
	 * Draws one object group as coloured shapes. Each entry starts with its type: 0 sets the
	 * colour, 1 a rectangle, 2 a triangle whose corners may sit on later segments, 3 a line, 4 a
	 * fill from a side line to the screen edge. Bit 0x800 of the object code mirrors x.
	 */
	private static void drawShapes() {
		temp1 = (segmentObject & 2048);
		tempId = (segmentObject & 2047);

		if (((GameState.trackSides[0 + loopIndex]) & 3) != 0) {
			// Walled rows use group 0 whatever the object code says.
			tempId = 0;
		}

		temp4 = GameState.drawQueue[40 + loopIndex];

		if (temp4 >= GameState.fogStart) {
			fogWeight = (255 * (temp4 - GameState.fogStart)) / (8000 - GameState.fogStart);
		} else {
			fogWeight = 0;
		}

		fillColor = 0;

		if (temp4 > 500) {
			for (temp11 = 0; temp11 < GameState.objectGroupSizes[tempId]; temp11++) {
				shapeEntry = GameState.objectGroups[tempId][temp11];

				if (shapeEntry[0] == 0) {
					// shapeEntry[1..3] are red, green and blue, packed as 0xRRGGBB.
					fillColor = ((shapeEntry[3] + (shapeEntry[2] << 8)) + (shapeEntry[1] << 16));

					if (fogWeight != 0) {
						fillColor = GameState.blendColor(GameState.farTint, fillColor, fogWeight);
					}
				} else if (shapeEntry[0] == 1) {
					// Mirrored groups negate x and swap the rectangle's edges so the left one
					// stays on the left.
					if (temp1 != 0) {
						tempX3 = -shapeEntry[1] - shapeEntry[3] + GameState.drawQueue[20 + loopIndex];
						tempX4 = -shapeEntry[1] + GameState.drawQueue[20 + loopIndex];
					} else {
						tempX3 = shapeEntry[1] + GameState.drawQueue[20 + loopIndex];
						tempX4 = shapeEntry[1] + shapeEntry[3] + GameState.drawQueue[20 + loopIndex];
					}

					worldBottomY = shapeEntry[2] + GameState.drawQueue[60 + loopIndex];
					temp8 = shapeEntry[2] + shapeEntry[4] + GameState.drawQueue[60 + loopIndex];

					if (GameState.drawQueue[40 + loopIndex] != 0) {
						perspectiveScale = ((GameState.projScale << 16) / GameState.drawQueue[40 + loopIndex]);
						tempX1 = (88 + ((tempX3 * perspectiveScale) >> 16));
						temp12 = (88 + ((tempX4 * perspectiveScale) >> 16));
						tempY1 = (GameState.viewHeight - ((worldBottomY * perspectiveScale) >> 16));
						tempY2 = (GameState.viewHeight - ((temp8 * perspectiveScale) >> 16));
						fillRectColor(fillColor, tempX1, tempY2, temp12 - tempX1, tempY1 - tempY2);
					}
				} else if (shapeEntry[0] == 2) {
					// The top two bits of each y value select the segment the vertex belongs to
					temp2 = shapeEntry[2];
					tempY1 = shapeEntry[4];
					tempY2 = shapeEntry[6];
					// shapeEntry is short[], so the y value arrives sign-extended and the shift
					// yields -2..1. Negative results add 4, giving a segment offset of 0..3.
					// Example: (short)0x8005 shifts to -2, so the vertex sits on segment loopIndex
					// + 2 with height 5 after the 8191 mask.
					tempOffset = (temp2 >> 14);
					temp9 = ((tempOffset >= 0) ? loopIndex + tempOffset : loopIndex + 4 + tempOffset);
					temp2 &= 8191;
					tempOffset = (tempY1 >> 14);
					temp4 = ((tempOffset >= 0) ? loopIndex + tempOffset : loopIndex + 4 + tempOffset);
					tempY1 &= 8191;
					tempOffset = (tempY2 >> 14);
					temp5 = ((tempOffset >= 0) ? loopIndex + tempOffset : loopIndex + 4 + tempOffset);
					tempY2 &= 8191;

					if (temp1 != 0) {
						tempX1 = -shapeEntry[1] + GameState.drawQueue[20 + temp9];
						temp12 = -shapeEntry[3] + GameState.drawQueue[20 + temp4];
						tempX2 = -shapeEntry[5] + GameState.drawQueue[20 + temp5];
					} else {
						tempX1 = shapeEntry[1] + GameState.drawQueue[20 + temp9];
						temp12 = shapeEntry[3] + GameState.drawQueue[20 + temp4];
						tempX2 = shapeEntry[5] + GameState.drawQueue[20 + temp5];
					}

					if ((GameState.drawQueue[40 + temp4] != 0) && (GameState.drawQueue[40 + temp9] != 0) && (GameState.drawQueue[40 + temp5] != 0)) {
						left = ((GameState.projScale << 16) / GameState.drawQueue[40 + temp9]);
						rightX = ((GameState.projScale << 16) / GameState.drawQueue[40 + temp4]);
						temp8 = ((GameState.projScale << 16) / GameState.drawQueue[40 + temp5]);
						tempX1 = (88 + ((tempX1 * left) >> 16));
						temp12 = (88 + ((temp12 * rightX) >> 16));
						tempX2 = (88 + ((tempX2 * temp8) >> 16));
						temp2 = (GameState.viewHeight - (((temp2 + GameState.drawQueue[60 + temp9]) * left) >> 16));
						tempY1 = (GameState.viewHeight - (((tempY1 + GameState.drawQueue[60 + temp4]) * rightX) >> 16));
						tempY2 = (GameState.viewHeight - (((tempY2 + GameState.drawQueue[60 + temp5]) * temp8) >> 16));
						GameState.graphics.setColor(fillColor);
						GameState.fillTriangle(tempX1, temp2, temp12, tempY1, tempX2, tempY2);
					}
				} else if (shapeEntry[0] == 3) {
					temp9 = loopIndex;
					temp4 = loopIndex;
					tempY1 = shapeEntry[2];
					tempY2 = shapeEntry[4];

					// The top bit of a y value places that end on the next segment
					if ((tempY1 & 32768) != 0) {
						temp9 = (loopIndex + 1);
						// Subtracting -32768 clears the flag bit of a sign-extended short:
						// (short)0x8005 is -32763, and -32763 + 32768 = 5.
						tempY1 -= -32768;
					}

					if ((tempY2 & 32768) != 0) {
						temp4 = (loopIndex + 1);
						tempY2 -= -32768;
					}

					if (temp1 != 0) {
						tempX3 = -shapeEntry[1] + GameState.drawQueue[20 + temp9];
						tempX4 = -shapeEntry[3] + GameState.drawQueue[20 + temp4];
					} else {
						tempX3 = shapeEntry[1] + GameState.drawQueue[20 + temp9];
						tempX4 = shapeEntry[3] + GameState.drawQueue[20 + temp4];
					}

					if ((GameState.drawQueue[40 + temp9] != 0) && (GameState.drawQueue[40 + temp4] != 0)) {
						perspectiveScale = ((GameState.projScale << 16) / GameState.drawQueue[40 + temp9]);
						perspectiveScale2 = ((GameState.projScale << 16) / GameState.drawQueue[40 + temp4]);
						tempX3 = (88 + ((tempX3 * perspectiveScale) >> 16));
						tempX4 = (88 + ((tempX4 * perspectiveScale2) >> 16));
						tempY1 = (GameState.viewHeight - (((tempY1 + GameState.drawQueue[60 + temp9]) * perspectiveScale) >> 16));
						tempY2 = (GameState.viewHeight - (((tempY2 + GameState.drawQueue[60 + temp4]) * perspectiveScale2) >> 16));
						GameState.graphics.setColor(fillColor);
						GameState.graphics.drawLine(tempX3, tempY1, tempX4, tempY2);
					}
				} else if (shapeEntry[0] == 4) {
					temp10 = shapeEntry[1];
					bottomY2 = shapeEntry[2];

					// Mirrored segments swap the left and right side bits
					if (temp1 != 0) {
						// Mirroring swaps bits 1 and 2: 1 becomes 2, 2 becomes 1 and 3 stays 3.
						temp10 = (((temp10 & 1) << 1) | ((temp10 & 2) >> 1));
					}

					if ((GameState.drawQueue[40 + loopIndex] != 0) && (GameState.drawQueue[40 + loopIndex + 1] != 0)) {
						perspectiveScale = ((GameState.projScale << 16) / GameState.drawQueue[40 + loopIndex]);
						perspectiveScale2 = ((GameState.projScale << 16) / GameState.drawQueue[40 + loopIndex + 1]);
						tempY1 = (GameState.viewHeight - ((GameState.drawQueue[60 + loopIndex] * perspectiveScale) >> 16));
						tempY2 = (GameState.viewHeight - ((GameState.drawQueue[60 + loopIndex + 1] * perspectiveScale2) >> 16));
						GameState.graphics.setColor(fillColor);

						if ((temp10 & 1) != 0) {
							// Side 1 fills from the line at x bottomY2 to the right screen edge: a
							// triangle covers the slanted part between the two rows and a
							// rectangle the rest.
							tempX3 = (88 + (((bottomY2 + GameState.drawQueue[20 + loopIndex]) * perspectiveScale) >> 16));
							tempX4 = (88 + (((bottomY2 + GameState.drawQueue[20 + loopIndex + 1]) * perspectiveScale2) >> 16));

							if (tempX3 > tempX4) {
								tempX1 = tempX3;
								temp12 = tempY2;
							} else {
								tempX1 = tempX4;
								temp12 = tempY1;
							}

							GameState.fillTriangle(tempX4, tempY2, tempX1, temp12, tempX3, tempY1);
							GameState.fillRectClipped(tempX1, tempY2, (176 - tempX1), tempY1 - tempY2);
						}

						if ((temp10 & 2) != 0) {
							// Side 2 mirrors this at -bottomY2 and fills to the left edge.
							tempX3 = (88 + (((-bottomY2 + GameState.drawQueue[20 + loopIndex]) * perspectiveScale) >> 16));
							tempX4 = (88 + (((-bottomY2 + GameState.drawQueue[20 + loopIndex + 1]) * perspectiveScale2) >> 16));

							if (tempX3 < tempX4) {
								tempX1 = tempX3;
								temp12 = tempY2;
							} else {
								tempX1 = tempX4;
								temp12 = tempY1;
							}

							GameState.fillTriangle(tempX4, tempY2, tempX1, temp12, tempX3, tempY1);
							GameState.fillRectClipped(0, tempY2, tempX1 - 0, tempY1 - tempY2);
						}
					}
				}
			}
		}
	}

	/**
	 * Draws a block beside the road: a front face at this depth and a side face reaching depth +
	 * drawQueue[100 + i], shifted by drawQueue[80 + i] in x and drawQueue[120 + i] in y.
	 */
	private static void drawSlopeSegment() {
		temp1 = (segmentObject & 2048);
		tempId = (segmentObject & 2047);
		// The block starts at the road edge plus roadsideWidth; mirrored blocks stand on the other
		// side with their width negated.
		temp11 = GameState.roadHalfWidth + GameState.roadsideWidth;
		dx = GameState.blockWidths[tempId];

		if (temp1 != 0) {
			temp11 = temp11 * -1;
			dx = dx * -1;
		}

		tempX3 = temp11 + GameState.drawQueue[20 + loopIndex];
		tempX4 = temp11 + dx + GameState.drawQueue[20 + loopIndex];
		worldBottomY = 0 + GameState.drawQueue[60 + loopIndex];
		temp8 = GameState.blockHeights[tempId] + GameState.drawQueue[60 + loopIndex];
		temp4 = GameState.drawQueue[40 + loopIndex];

		if (temp4 >= GameState.fogStart) {
			fogWeight = (255 * (temp4 - GameState.fogStart)) / (8000 - GameState.fogStart);
		} else {
			fogWeight = 0;
		}

		if (temp4 > 500) {
			perspectiveScale = ((GameState.projScale << 16) / temp4);
			tempX1 = (88 + ((tempX3 * perspectiveScale) >> 16));
			temp12 = (88 + ((tempX4 * perspectiveScale) >> 16));
			tempY1 = (GameState.viewHeight - ((worldBottomY * perspectiveScale) >> 16));
			tempY2 = (GameState.viewHeight - ((temp8 * perspectiveScale) >> 16));
			perspectiveScale = ((GameState.projScale << 16) / (temp4 + GameState.drawQueue[100 + loopIndex]));
			tempX2 = (88 + (((tempX3 + GameState.drawQueue[80 + loopIndex]) * perspectiveScale) >> 16));
			temp10 = (GameState.viewHeight - (((worldBottomY + GameState.drawQueue[120 + loopIndex]) * perspectiveScale) >> 16));
			bottomY2 = (GameState.viewHeight - (((temp8 + GameState.drawQueue[120 + loopIndex]) * perspectiveScale) >> 16));

			// When the front face runs left to right, the side face lies to its left and is lit
			// toward white by blockLitShade; otherwise it is darkened by blockDarkShade. The front
			// face always uses blockFrontShade.
			if (tempX1 <= temp12) {
				fillColor = GameState.blendColor(GameState.blockColors[tempId], 0xFFFFFF, GameState.blockLitShade);

				if (fogWeight != 0) {
					fillColor = GameState.blendColor(GameState.farTint, fillColor, fogWeight);
				}

				GameState.graphics.setColor(fillColor);
				GameState.fillTriangle(tempX2, bottomY2, tempX1, tempY2, tempX1, bottomY2);
				GameState.fillTriangle(tempX2, temp10, tempX1, tempY1, tempX1, temp10);
				GameState.fillRectClipped(tempX2, bottomY2, (tempX1 - tempX2), temp10 - bottomY2);
				fillColor = GameState.blendColor(GameState.blockColors[tempId], 0, GameState.blockFrontShade);

				if (fogWeight != 0) {
					fillColor = GameState.blendColor(GameState.farTint, fillColor, fogWeight);
				}

				fillRectColor(fillColor, tempX1, tempY2, temp12 - tempX1, tempY1 - tempY2);
			} else {
				fillColor = GameState.blendColor(GameState.blockColors[tempId], 0, GameState.blockDarkShade);

				if (fogWeight != 0) {
					fillColor = GameState.blendColor(GameState.farTint, fillColor, fogWeight);
				}

				GameState.graphics.setColor(fillColor);
				GameState.fillTriangle(tempX1, tempY2, tempX2, bottomY2, tempX1, bottomY2);
				GameState.fillTriangle(tempX1, tempY1, tempX2, temp10, tempX1, temp10);
				GameState.fillRectClipped(tempX1, bottomY2, (tempX2 - tempX1) + 1, temp10 - bottomY2);
				fillColor = GameState.blendColor(GameState.blockColors[tempId], 0, GameState.blockFrontShade);

				if (fogWeight != 0) {
					fillColor = GameState.blendColor(GameState.farTint, fillColor, fogWeight);
				}

				fillRectColor(fillColor, temp12, tempY2, tempX1 - temp12, tempY1 - tempY2);
			}
		}
	}

	/**
	 * Paints a walled segment from the edges projectObjects stored: walls beside the road in
	 * wallColor and the roof above in roofColor, switching to the alt colours on odd segments and
	 * fogged by the packed weight.
	 */
	private static void drawTrackWall() {
		screenLeftX = GameState.trackSides[8 + loopIndex];
		screenRightX = GameState.trackSides[16 + loopIndex];
		tempY1 = GameState.trackSides[24 + loopIndex];
		tempY2 = GameState.trackSides[32 + loopIndex];

		if ((GameState.drawQueue[0 + loopIndex] & 1) == 0) {
			fillColor = GameState.wallColor;
			temp1 = GameState.roofColor;
		} else {
			fillColor = GameState.wallAltColor;
			temp1 = GameState.roofAltColor;
		}

		fogWeight = (GameState.trackSides[0 + loopIndex] >> 8) & 255;

		if (fogWeight != 0) {
			fillColor = GameState.blendColor(GameState.farTint, fillColor, fogWeight);
			temp1 = GameState.blendColor(GameState.farTint, temp1, fogWeight);
		}

		// When the nearer row also has walls, this row fills only the band up to that row's top,
		// joining the two; otherwise walls and roof reach the top of the view.
		if (loopIndex > 0 && GameState.trackSides[0 + loopIndex - 1] != 0) {
			bankLeft = GameState.trackSides[8 + loopIndex - 1];
			bankRight = GameState.trackSides[16 + loopIndex - 1];
			temp10 = GameState.trackSides[24 + loopIndex - 1];
			bottomY2 = GameState.trackSides[32 + loopIndex - 1];
			fillRectColor(fillColor, bankLeft, bottomY2, screenLeftX - bankLeft, tempY1 - bottomY2);
			GameState.fillRectClipped(screenRightX, bottomY2, bankRight - screenRightX, tempY1 - bottomY2);
			fillRectColor(temp1, screenLeftX, bottomY2, screenRightX - screenLeftX, tempY2 - bottomY2);
		} else {
			fillRectColor(fillColor, 0, GameState.viewTop, screenLeftX, tempY1 - GameState.viewTop);
			GameState.graphics.fillRect(screenRightX, GameState.viewTop, 176 - screenRightX, tempY1 - GameState.viewTop);
			fillRectColor(temp1, screenLeftX, GameState.viewTop, screenRightX - screenLeftX, tempY2 - GameState.viewTop);
		}
	}

	/**
	 * Paints low banks beside and between the road edges, scaled from the projected road width and
	 * height: road width 100 and bankWidth 500 give 50 px on each side.
	 */
	private static void drawBank() {
		screenLeftX = GameState.trackSides[8 + loopIndex];
		screenRightX = GameState.trackSides[16 + loopIndex];
		tempY1 = GameState.trackSides[24 + loopIndex];
		tempY2 = GameState.trackSides[32 + loopIndex];
		bankRight = (((screenRightX - screenLeftX) * GameState.bankWidth) / 1000);
		bottomY2 = (((tempY1 - tempY2) * GameState.bankHeight) / GameState.bankHeightScale);
		bankLeft = screenLeftX - bankRight;
		bankRight = screenRightX + bankRight;
		temp10 = tempY1;
		bottomY2 = tempY1 - bottomY2;
		fillColor = GameState.grassShade;
		fogWeight = (GameState.trackSides[0 + loopIndex] >> 8) & 255;

		if (fogWeight != 0) {
			fillColor = GameState.blendColor(GameState.farTint, fillColor, fogWeight);
		}

		fillRectColor(fillColor, bankLeft, bottomY2, screenLeftX - bankLeft, tempY1 - bottomY2);
		GameState.graphics.fillRect(screenRightX, bottomY2, bankRight - screenRightX, tempY1 - bottomY2);
		GameState.graphics.fillRect(screenLeftX, bottomY2, screenRightX - screenLeftX, tempY2 - bottomY2);
	}

	/**
	 * Draws a prop standing 500 units into the current segment, scaled by propScales and projected
	 * by integer division by depth.
	 */
	private static void drawSprite() {
		temp1 = (segmentObject & 2048);
		tempId = (segmentObject & 2047);
		temp9 = GameState.spawnLaterals[tempId];
		tempId = (GameState.spawnProps[tempId] & 255);

		// Types with bit 128 set are not drawn.
		if ((tempId & 128) == 0) {
			temp9 += GameState.drawQueue[20 + loopIndex];
			temp4 = 500 + GameState.drawQueue[40 + loopIndex];
			temp5 = GameState.propElevations[tempId] + GameState.drawQueue[60 + loopIndex];

			if (temp4 > 500) {
				column = (88 + ((temp9 * GameState.projScale) / temp4));
				temp2 = (GameState.viewHeight - ((temp5 * GameState.projScale) / temp4));
				perspectiveScale2 = ((GameState.propScales[tempId] * GameState.projScale) / temp4);

				// Scale factors below 512 shrink the sprite, never below one pixel
				if (perspectiveScale2 < 512) {
					// A factor of 256 halves the sprite, so a 40 px frame is drawn 20 px wide.
					temp9 = ((perspectiveScale2 * GameState.spriteW[5 + tempId][0]) >> 9);
					temp4 = ((perspectiveScale2 * GameState.spriteH[5 + tempId][0]) >> 9);
					tempOffset = ((perspectiveScale2 * GameState.spriteOffX[5 + tempId][0]) >> 9);
					handleY = ((perspectiveScale2 * GameState.spriteOffY[5 + tempId][0]) >> 9);

					if (temp9 < 1) {
						temp9 = 1;
					}

					if (temp4 < 1) {
						temp4 = 1;
					}
				} else {
					// At 512 or more the sprite is drawn at its native size; it is never enlarged.
					temp9 = GameState.spriteW[5 + tempId][0];
					temp4 = GameState.spriteH[5 + tempId][0];
					tempOffset = GameState.spriteOffX[5 + tempId][0];
					handleY = GameState.spriteOffY[5 + tempId][0];
				}

				GameState.drawStretchedStrip(GameState.pixelBuf, GameState.spritePixels[5 + tempId][0], temp9, temp4, GameState.spriteW[5 + tempId][0], GameState.spriteH[5 + tempId][0], column, temp2, tempOffset, handleY, temp1, GameState.drawQueue[140 + loopIndex]);
			}
		}
	}

	/**
	 * Renders the racers queued for the current row in sorted order. The low 12 bits of an item
	 * give the kind (0 player, 1 rival, 2 bonus, 3 chaser, 4 traffic, 5 patrol, 6 side racer) and
	 * the high bits the array slot of rivals and traffic.
	 */
	private static void drawObjects() {
		for (temp1 = 0; temp1 < GameState.queueCounts[loopIndex]; temp1++) {
			tempId = GameState.queueItems[loopIndex][temp1];

			if (tempId == 0) {
				GameState.playerRacer.renderPlayer(loopIndex);
			} else if ((tempId & 4095) == 2) {
				GameState.bonusRacer.render(loopIndex);
			} else if ((tempId & 4095) == 1) {
				GameState.rivals[tempId >> 12].render(loopIndex);
			} else if (tempId == 3) {
				GameState.copRacer.render(loopIndex);
			} else if (tempId == 5) {
				GameState.patrolRacer.render(loopIndex);
			} else if ((tempId & 4095) == 4) {
				GameState.trafficRacers[tempId >> 12].render(loopIndex);
			} else if (tempId == 6) {
				GameState.specialRacer.render(loopIndex);
			}
		}
	}

	/**
	 * Draws the race HUD: the top and bottom backgrounds on a full repaint, the road sign,
	 * GameState's HUD, the speed digits when they change, the heat warning and the lap banner.
	 */
	private static void drawHud() {
		GameState.applyTranslation(0, 0);

		if (GameState.fullRedraw) {
			GameState.setClipRect(0, 0, 176, 36);
			fillRectColor(GameState.hudColor, 0, 0, 176, 36);
			GameState.setClipRect(0, 194, 176, 26);
			fillRectColor(GameState.nitroBoxColor, 0, 194, 176, 26);
			GameState.setClipRect(0, 0, 176, 36);
			GameState.graphics.setColor(16777215);
			GameState.graphics.drawLine(0, 21, 176, 21);
			GameState.graphics.setColor(2128330);
			GameState.graphics.drawLine(0, 20, 176, 20);
		}

		GameState.setClipRect(0, 36, 176, 160);

		if ((GameState.speedTrapTimer <= 0 && GameState.lapCount <= GameState.lapTotal) && (GameState.settings[2] != 3 || !GameState.isRaceOver())) {
			// The low two bits of the player's segment type choose the road sign, which restarts
			// when they change.
			int bits = GameState.segmentType[GameState.playerRacer.trackIndex] & 3;

			if (bits != 0) {
				if ((lastSceneryFlags & 3) != bits) {
					GameState.roadSignAnim.play(bits - 1);
					GameState.roadSignAnim.seekFrame(0);
				}

				GameState.roadSignAnim.draw(88, 60);
			}

			lastSceneryFlags = GameState.segmentType[GameState.playerRacer.trackIndex];
		}

		GameState.drawHud();
		GameState.setClipRect(0, 196, 176, 24);

		// The speed is redrawn on a full repaint, while the speed is changing and at standstill.
		if ((GameState.fullRedraw || GameState.playerRacer.accelStep != 0) || GameState.playerRacer.speed == 0) {
			fillRectColor(GameState.nitroBoxColor, 137, 207, 21, 10);
			GameState.drawNumber(GameState.toDisplaySpeed(GameState.playerRacer.speed), 0, 158, 217, 40);
		}

		GameState.setClipRect(0, 0, 176, 36);

		// At heat 500, outside modes 1 and 3, sequences 15 and 17 alternate every 8 frames.
		if ((GameState.settings[2] != 3) && GameState.settings[2] != 1 && GameState.heatMeter == 500) {
			drawSequence(((GameState.frameCount >> 3) & 1) == 0 ? 15 : 17, 106, 19);
		}

		GameState.setClipRect(0, 36, 176, 160);

		// The lap banner shows sequence 29 + lapCount - 1 while lapBannerTimer runs, only during
		// the race after the intro.
		if (GameState.lapBannerTimer > 0 && !GameState.transitionPending && (GameState.lapCount <= GameState.lapTotal) && GameState.screen != 45 && GameState.showTutorial) {
			GameState.spriteAnim.chunk = GameState.pakChunks[31];
			GameState.spriteAnim.play((29 + GameState.lapCount) - 1);
			fillRectColor(GameState.hudColor, 0, 0, 30, 35);
			GameState.spriteAnim.draw(74, 78);
			drawSequence(28, 100, 70);
			drawSequence((GameState.settings[2] == 1) ? 26 : 27, 45, 70);
		}
	}

    /**
     * Brings the patrol in over the player, playing sound 13 and restarting the attack timeline;
     * nothing happens while it is already visible.
     */
    public static void spawnPatrol() {
        Racer racer = GameState.patrolRacer;
        Racer player = GameState.playerRacer;
        if (!racer.visible) {
            GameState.playEffect(13, 1);
            racer.reset(0, 0);
            racer.visible = true;
            racer.setTrackPosition(player.trackIndex, player.progress, 0);
            racer.lateral = player.lateral;
            // Elevation 1000 is its starting height; updatePatrol eases it toward a target derived
            // from the player's elevation.
            racer.elevation = 1000;
            // The lead racer uses the stats row after the chaser's row, which is trafficTypeCount.
            racer.typeIndex = GameState.trafficTypeCount + 1;
            racer.parts[0].play(0);
            racer.lateralStep = 0;
            // This value is later reduced by boostTime and tested against 4000. The 500000 set
            // when settings[2] is 1 keeps that test from passing in practice.
            Racer.stats[racer.typeIndex][2] = 10000;
            if (GameState.settings[2] == 1) {
                Racer.stats[racer.typeIndex][2] = 500000;
            }
            racer.armTimer();
            Racer.attackTime = 0;
            GameState.aimMarkerAnim.sequenceIndex = -1;
            GameState.aimMarkerAnim.finished = true;
            GameState.aimMarkerAnim.entryOffset = 0;
        }
    }

    /**
     * Moves the patrol over the player: it follows the player's lateral position at a limited
     * sideways speed, eases its elevation toward a target, leaves when conditions say so, and runs
     * the aim-and-strike timeline that can put the player into action 9 and start a bust.
     */
    private static void updatePatrol(final int delta) {
        final Racer racer = GameState.patrolRacer;
        if (delta == 0) {
            return;
        }
        if (!racer.visible) {
            return;
        }
        if (GameState.transitionPending) {
            return;
        }
        if (GameState.lapCount > GameState.lapTotal) {
            return;
        }
        final Racer player = GameState.playerRacer;
        boolean specialTileAhead = false;
        // Looks one to four segments ahead for walled segments, which raise the target height.
        for (int i = 1; i < 5; ++i) {
            final int tileIndex = (racer.trackIndex + i) % GameState.trackLength;
            final short tile;
            if ((tile = GameState.segmentObjects[tileIndex]) == 4096 || tile == 4097) {
                specialTileAhead = true;
                break;
            }
        }
        final boolean onSpecialTile = GameState.segmentObjects[racer.trackIndex] == 4096 || GameState.segmentObjects[racer.trackIndex] == 4097;
        boolean followPlayer = true;
        // During the strike the patrol stops following sideways.
        if (Racer.attackTime >= 5000 && Racer.attackTime <= 5300) {
            followPlayer = false;
        }
        // Sideways speed is capped at 1400 units per second, 70 per frame at delta 50.
        final int maxLateral = 1400 * delta / 1000;
        if (followPlayer) {
            final int targetX = player.lateral + 200;
            final int direction = (racer.lateral > targetX) ? -1 : 1;
            final int distance = Math.abs(racer.lateral - targetX);
            // Acceleration is 50 units per second per frame: 2 at delta 50, so from rest it takes
            // 35 frames to reach 70.
            final int step = 50 * delta / 1000;
            // Within one step of the target it snaps there and brakes lateralStep by twice the
            // acceleration.
            if (distance <= Math.abs(racer.lateralStep)) {
                racer.lateral = targetX;
                if (Math.abs(racer.lateralStep) <= Math.abs(step * 2)) {
                    racer.lateralStep = 0;
                }
                else if (racer.lateralStep > 0) {
                    racer.lateralStep -= step * 2;
                }
                else {
                    racer.lateralStep += step * 2;
                }
            }
            else {
                // A step pointing away from the target is zeroed before accelerating toward it.
                if (direction > 0 && racer.lateralStep < 0) {
                    racer.lateralStep = 0;
                }
                if (direction < 0 && racer.lateralStep > 0) {
                    racer.lateralStep = 0;
                }
                racer.lateralStep += direction * step;
                if (racer.lateralStep > maxLateral) {
                    racer.lateralStep = maxLateral;
                }
                if (racer.lateralStep < -maxLateral) {
                    racer.lateralStep = -maxLateral;
                }
                racer.lateral += racer.lateralStep;
            }
        }
        int frame;
        // The early return on a zero delta keeps maxLateral at 1 or more, so this division is
        // never by zero. The frame is clamped to 0..4; for example, lateralStep 35 of maxLateral 70
        // gives frame 2.
        if ((frame = Math.abs(racer.lateralStep) * 4 / maxLateral) > 4) {
            frame = 4;
        }
        if (frame < 0) {
            frame = 0;
        }
        // Frames 1..5 lean one way and 7..11 the other; 0 is level.
        if (racer.lateralStep == 0) {
            racer.parts[0].play(0);
        }
        else if (racer.lateralStep > 0) {
            racer.parts[0].play(7 + frame);
        }
        else if (racer.lateralStep < 0) {
            racer.parts[0].play(1 + frame);
        }
        boolean finished = false;
        // The lag target is the player's elevation plus 500. Each condition below adds another 800, so
        // all three give player elevation + 2900.
        int targetLag = GameState.playerRacer.elevation + 500;
        if (specialTileAhead) {
            targetLag += 800;
        }
        if (racer.isFinished() && Racer.attackTime == 0) {
            finished = true;
            targetLag += 800;
        }
        if (GameState.settings[2] != 1 && GameState.heatMeter < 345) {
            targetLag += 800;
        }
        // Elevation changes by 800 units per second.
        final int lagStep = 800 * delta / 1000;
        // The racer is hidden only once its elevation has settled on the target. It therefore drifts
        // back before disappearing.
        if (Math.abs(targetLag - racer.elevation) < lagStep) {
            racer.elevation = targetLag;
            if (finished) {
                racer.visible = false;
            }
            if (GameState.settings[2] != 1 && GameState.heatMeter < 345) {
                racer.visible = false;
            }
            if (onSpecialTile && Racer.stats[racer.typeIndex][2] - racer.boostTime < 4000) {
                racer.visible = false;
            }
        }
        else if (racer.elevation > targetLag) {
            racer.elevation -= lagStep;
        }
        else {
            racer.elevation += lagStep;
        }
        // The patrol always stays on the player's segment and progress; only lateral and elevation
        // differ.
        racer.setTrackPosition(player.trackIndex, player.progress, 0);
        if (racer.visible) {
            racer.addTime(delta);
            if (!onSpecialTile && !specialTileAhead && racer.elevation <= 1000 && (GameState.playerRacer.flags & 0x2) == 0x0 && !finished && GameState.playerRacer.speed <= GameState.playerRacer.targetSpeeds[2]) {
                int amplitude = 0;
                GameState.showLines = true;
                boolean updateAim = true;
                boolean resetAnim = true;
                Racer.attackTime += delta;
                // The attack runs as a timeline on Racer.attackTime. Over 0..3000 ms the aim sways
                // with an amplitude that shrinks from 500 to 0, so at 1500 ms it is 250. Over
                // 3000..5000 ms the aim is frozen. Over 5000..5300 ms comes the strike. Input
                // unlocks until 7300 ms, and then the counter resets.
                if (Racer.attackTime <= 3000) {
                    GameState.lineColor = 10027008;
                    final int maxAmplitude = 500;
                    amplitude = maxAmplitude + -maxAmplitude * Racer.attackTime / 3000;
                }
                else if (Racer.attackTime <= 5000) {
                    updateAim = false;
                    GameState.lineColor = 16711680;
                    amplitude = 0;
                }
                else if (Racer.attackTime <= 5300) {
                    // During the strike both flags are false, so the aim stays put and aimMarkerAnim
                    // is not reset while it plays.
                    resetAnim = (updateAim = false);
                    if (GameState.vibeMode != 18) {
                        GameState.startVibration(500, 2, 2);
                    }
                    final int elapsed = Racer.attackTime - 5000;
                    GameState.lineColor = 16777215;
                    // The player is hit only within 110 units of the marker and in the first 150
                    // ms of the strike.
                    if (Math.abs(GameState.playerRacer.lateral - GameState.markerLateral) < 110 && GameState.playerRacer.action != 9 && elapsed <= 150) {
                        setAction(GameState.playerRacer, 9);
                    }
                    if (GameState.aimMarkerAnim.finished) {
                        GameState.aimMarkerAnim.play(15);
                        GameState.aimMarkerAnim.entryOffset = 0;
                    }
                }
                else if (Racer.attackTime <= 7300) {
                    GameState.showLines = false;
                }
                else {
                    GameState.showLines = false;
                    Racer.attackTime = 0;
                }
                if (updateAim) {
                    // The sine index comes from raceTime/4 masked to 0..255. The product is
                    // shifted down by 12 bits.
                    GameState.aimSway = GameState.lookupSin((int)(GameState.raceTime / 4L & 255L)) * amplitude >> 12;
                    GameState.markerLateral = GameState.playerRacer.lateral + GameState.aimSway;
                }
                if (GameState.pauseFlag && GameState.aimSway != 0) {
                    GameState.aimSway = ((GameState.aimSway > 0) ? 1 : -1);
                }
                if (resetAnim) {
                    GameState.aimMarkerAnim.sequenceIndex = -1;
                    GameState.aimMarkerAnim.finished = true;
                    GameState.aimMarkerAnim.entryOffset = 0;
                }
            }
            else {
                GameState.showLines = false;
                Racer.attackTime = 0;
                GameState.aimMarkerAnim.sequenceIndex = -1;
                GameState.aimMarkerAnim.finished = true;
                GameState.aimMarkerAnim.entryOffset = 0;
            }
        }
        // Once the player has spent 440 ms in action 9 under a low patrol on an open segment, the
        // patrol starts a bust with target 2.
        if (!GameState.transitionPending && GameState.playerRacer.action == 9 && GameState.playerRacer.actionTime >= 440 && racer.elevation < 1000 && !onSpecialTile && racer.boostTime >= 1000) {
            GameState.setPendingTransition((byte)2);
        }
    }

    /**
     * Spawns the chaser beside the player if it is not active yet,
     * unless the game is paused or the player's mode is 7 or higher.
     */
    public static void spawnEnemy() {
        if (!GameState.transitionPending && GameState.playerRacer.action < 7) {
            final Racer chaser = GameState.copRacer;
            final Racer playerRacer = GameState.playerRacer;
            if (!chaser.visible) {
                GameState.playEffect(11, 1);
                chaser.reset(playerRacer.trackIndex, playerRacer.progress);
                chaser.visible = true;
                // It appears 250 units behind the player.
                chaser.setTrackPosition(playerRacer.trackIndex, playerRacer.progress, -250);
                chaser.updateSlots(true);
                // The chaser starts in the free slot closest to slot 0, or where reset put it when
                // none is free.
                final int slot;
                if ((slot = Racer.findClosestFreeSlot(0)) >= 0) {
                    chaser.lateral = Racer.slotCenters[slot];
                }
                chaser.typeIndex = GameState.trafficTypeCount;
                Racer.stats[GameState.trafficTypeCount][0] = 0;
                Racer.stats[GameState.trafficTypeCount][1] = 0;
                Racer.stats[GameState.trafficTypeCount][2] = 0;
                Racer.stats[GameState.trafficTypeCount][5] = 100;
                Racer.stats[GameState.trafficTypeCount][3] = 0;
                // Health and its maximum both start at 100.
                Racer.stats[GameState.trafficTypeCount][4] = Racer.stats[GameState.trafficTypeCount][5];
                Racer.stats[GameState.trafficTypeCount][6] = -1;
                chaser.aiState = 5;
                GameState.spawnTimer = 0;
                return;
            }
        }
    }

    /**
     * Keeps the chaser beside or behind the player, paces it against the player's speed, and
     * starts a bust when the player is caught: stopped beside it, slowed in contact, or in action
     * 9 near it.
     */
    private static void updateEnemy(final int delta) {
        final Racer chaser;
        if (!(chaser = GameState.copRacer).visible) {
            return;
        }
        if (GameState.transitionPending) {
            return;
        }
        GameState.spawnTimer += delta;
        // While the chaser is out, finishReady stays false except in mode 1.
        if (GameState.settings[2] != 1) {
            GameState.finishReady = false;
        }
        if (chaser.getHealth() <= 0 && chaser.visible) {
            chaser.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, 0);
            return;
        }
        final int speedLow = GameState.playerRacer.targetSpeeds[1];
        final int speedHigh = GameState.playerRacer.targetSpeeds[3];
        final int playerX = GameState.playerRacer.lateral;
        final int playerSpeed = GameState.playerRacer.speed;
        chaser.updateSlots(false);
        int offset = chaser.getOpponentDistance();
        int limit = GameState.roadHalfWidth;
        if ((GameState.segmentType[chaser.trackIndex] & 0x10) != 0x0) {
            limit >>= 1;
        }
        final int maxX = limit - chaser.sizes[5];
        final int minX = -maxX;
        // A rival in state 1 changes where the chaser lines up.
        boolean activeRacer = false;
        for (int j = 0; j < GameState.rivals.length; ++j) {
            final Racer racer;
            if ((racer = GameState.rivals[j]).visible && racer.getHealth() > 0 && racer.aiState == 1 && racer.typeIndex >= 0) {
                activeRacer = true;
                break;
            }
        }
        switch (chaser.aiState) {
            case 5: {
                int targetX;
                // With a racing rival the chaser keeps 350 units to the player's side, switching
                // sides near the road edge.
                if (activeRacer) {
                    if (chaser.lateral > playerX) {
                        targetX = playerX + 350;
                    }
                    else {
                        targetX = playerX - 350;
                    }
                    if (targetX <= minX) {
                        targetX = playerX + 350;
                    }
                    if (targetX >= maxX) {
                        targetX = playerX - 350;
                    }
                }
                else if (offset != 0) {
                    if (Racer.slotTaken[Racer.slotSelStatic]) {
                        final int freeSlot;
                        if ((freeSlot = Racer.findClosestFreeSlot(Racer.slotSelStatic)) >= 0) {
                            targetX = Racer.slotCenters[freeSlot];
                        }
                        else {
                            targetX = chaser.lateral;
                        }
                    }
                    else {
                        if (chaser.lateral > playerX) {
                            targetX = playerX + 350;
                        }
                        else {
                            targetX = playerX - 350;
                        }
                        if (targetX <= minX) {
                            targetX = playerX + 350;
                        }
                        if (targetX >= maxX) {
                            targetX = playerX - 350;
                        }
                    }
                }
                else {
                    chaser.updateSlots(true);
                    if (Racer.slotTaken[Racer.slotSelStatic] && Racer.slotSelStatic != Racer.playerSlotStatic) {
                        final int freeSlot;
                        if ((freeSlot = Racer.findClosestFreeSlot(Racer.slotSelStatic)) >= 0) {
                            targetX = Racer.slotCenters[freeSlot];
                        }
                        else {
                            targetX = chaser.lateral;
                        }
                    }
                    else if (Racer.slotSelStatic != Racer.playerSlotStatic) {
                        // Level with the player, it moves onto the player's line only when no slot
                        // between them is taken.
                        final int step = (Racer.slotSelStatic > Racer.playerSlotStatic) ? -1 : 1;
                        boolean blocked = false;
                        int slot = Racer.slotSelStatic + step;
                        while (slot != Racer.playerSlotStatic) {
                            if (Racer.slotTaken[slot]) {
                                blocked = true;
                                break;
                            }
                            slot += step;
                        }
                        if (blocked) {
                            targetX = Racer.slotCenters[Racer.slotSelStatic];
                        }
                        else {
                            targetX = playerX;
                        }
                    }
                    else {
                        targetX = playerX;
                    }
                }
                chaser.update(delta, chaser.steerToward(targetX, chaser.sizes[2], delta), false);
                // The chase goes on in mode 1, or when heat is at least 190 and either heat is at
                // least 420 or the patrol is hidden; otherwise the chaser drops back to 250 and
                // disappears.
                if ((GameState.settings[2] == 1 || (GameState.heatMeter >= 190 && (GameState.heatMeter >= 420 || !GameState.patrolRacer.visible)))) {
                    if (activeRacer) {
                        offset = chaser.easeTrackOffset(delta, offset, -110);
                    }
                    else if (playerSpeed > speedLow) {
                        // Pacing follows the player's speed between targetSpeeds[1] and [3]: the
                        // faster the player, the further back the chaser, down to -250.
                        offset = chaser.easeTrackOffset(delta, offset, -20 + (-230 * ((playerSpeed - speedLow << 10) / (speedHigh - speedLow)) >> 10));
                        if (offset <= -250 && playerSpeed == speedHigh) {
                            chaser.visible = false;
                        }
                    }
                    else {
                        final short chaserWidth = chaser.sizes[5];
                        final short playerWidth = GameState.playerRacer.sizes[5];
                        // At low speed, behind and overlapping the player, it keeps at least 100
                        // back; otherwise it closes in at 150 units per second until level.
                        if (offset < 0 && rangesOverlap(chaser.lateral - chaserWidth / 2, chaser.lateral + chaserWidth / 2, playerX - playerWidth / 2, playerX + playerWidth / 2)) {
                            if (offset > -100) {
                                offset = -100;
                            }
                        }
                        else if (offset < 0 && (offset += 150 * delta / 1000) > 0) {
                            offset = 0;
                        }
                    }
                }
                else if ((offset = chaser.easeTrackOffset(delta, offset, -250)) <= -250) {
                    chaser.visible = false;
                }
                chaser.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, offset);
                break;
            }
        }
        final byte mode;
        final boolean specialMode = (mode = GameState.playerRacer.action) == 9;
        final boolean modeJustStarted = GameState.playerRacer.actionTime <= 2 * delta;
        final boolean inMode3Or4 = mode == 3 || mode == 4;
        final boolean flagged = (GameState.playerRacer.flags & 0x4) != 0x0 && Racer.outMode == 1;
        final boolean slowEnough = GameState.playerRacer.speed <= 5333;
        final int distanceX = Math.abs(chaser.lateral - GameState.playerRacer.lateral);
        final int distanceTrack = Math.abs(trackDistance(GameState.playerRacer, chaser));
        if (!GameState.transitionPending) {
            if (specialMode) {
                // Right after the player enters action 9 the chaser vanishes if the patrol is out,
                // if it is more than 500 away either way, or if it appeared under a second ago.
                if (modeJustStarted && (GameState.patrolRacer.visible || distanceTrack > 500 || distanceX > 500 || GameState.spawnTimer < 1000)) {
                    chaser.visible = false;
                    return;
                }
                // Otherwise it is pinned to the player and starts the bust after 440 ms.
                chaser.targetSpeed = 0;
                chaser.speed = 0;
                chaser.lateral = chaser.prevLateral;
                chaser.progress = GameState.playerRacer.progress;
                chaser.trackIndex = GameState.playerRacer.trackIndex;
                if (GameState.playerRacer.actionTime >= 440) {
                    GameState.setPendingTransition((byte)0);
                }
            }
            else if (distanceX < 300 && distanceTrack < 50 && flagged && slowEnough && inMode3Or4 && GameState.spawnTimer >= 1000) {
                GameState.setPendingTransition((byte)0);
            }
            // A stopped player within 300 sideways and 50 along the track of a chaser that has
            // been out for a second is busted.
            if (!GameState.transitionPending && GameState.playerRacer.speed == 0 && GameState.spawnTimer >= 1000 && distanceX <= 300 && distanceTrack < 50 && GameState.lapCount <= GameState.lapTotal) {
                GameState.setPendingTransition((byte)0);
            }
        }
    }

    /** Activates the side racer ahead of the player and puts it into a randomly chosen slot. */
    public static final void placeItem() {
        if (GameState.specialRacer.visible) {
            return;
        }
        GameState.specialRacer.visible = true;
        // It starts 8000 units ahead, eight segments.
        GameState.specialRacer.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, 8000);
        final int range;
        final int mask;
        // This picks from the slots ahead (wrongWayLaneMask) only when there are any. Otherwise it
        // uses the slots behind (the inverted mask).
        if (GameState.randomRange(0, 3) == 0 && GameState.roadLaneCount != GameState.rightWayLaneCount) {
            range = GameState.roadLaneCount - GameState.rightWayLaneCount;
            mask = GameState.wrongWayLaneMask;
        }
        else {
            range = GameState.rightWayLaneCount;
            mask = ~GameState.wrongWayLaneMask;
        }
        // roll runs from 1 up and counts down the allowed lanes; bit i maps to lane laneCount - 1
        // - i, so bit 0 gets the largest lateral.
        int roll = GameState.randomRange(0, range);
        ++roll;
        for (int i = 0; i < GameState.laneCount; ++i) {
            if (((GameState.roadLaneMask & mask) >> i & 0x1) != 0) {
                --roll;
            }
            if (roll == 0) {
                GameState.specialRacer.lateral = GameState.laneOrigin + GameState.laneWidth * (GameState.laneCount - 1 - i);
                return;
            }
        }
    }

    /** Updates the side racer. */
    private static void updateItem(final int delta) {
        // Hides the side racer once heat drops below 345 or it falls behind the player, and starts
        // bust target 1 on contact.
        final Racer sideRacer;
        if (!(sideRacer = GameState.specialRacer).visible) {
            return;
        }
        sideRacer.prevLateral = sideRacer.lateral;
        sideRacer.prevProgress = sideRacer.progress;
        sideRacer.prevTrackIndex = sideRacer.trackIndex;
        if (GameState.heatMeter < 345) {
            sideRacer.visible = false;
            return;
        }
        if (checkPlayerContact(sideRacer)) {
            GameState.setPendingTransition((byte)1);
            // Parked 80 units ahead of the player during the bust.
            sideRacer.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, 80);
            return;
        }
        if (trackDistance(sideRacer, GameState.playerRacer) < 0) {
            sideRacer.visible = false;
        }
    }

    /**
     * Moves a visible bonus racer along the track at its own speed, or sets up a new one when it
     * is hidden and finishReady is set.
     */
    private static void updateTarget(final int delta) {
        final Racer targetRacer;
        if (!(targetRacer = GameState.bonusRacer).visible && GameState.finishReady) {
            if (GameState.playerRacer.speed <= 6400 && GameState.playerRacer.speed >= 9216) {
                targetRacer.setTrackPosition(GameState.playerRacer.trackIndex, 0, GameState.visibleCount * 1000);
                placeTarget(true, true);
                return;
            }
            // Spawn state is reset before placement.
            targetRacer.lateralStep = 0;
            targetRacer.steerAccum = 0;
            targetRacer.lastLateralStep = 0;
            targetRacer.trackIndex = 0;
            targetRacer.height = 0;
            targetRacer.elevation = 0;
            targetRacer.prevTrackIndex = 0;
            targetRacer.prevLateral = 0;
            targetRacer.prevProgress = 0;
            // A fast player gets the target set up at the far end of the view.
            if (GameState.playerRacer.speed > 6400) {
                targetRacer.setTrackPosition(GameState.playerRacer.trackIndex, 0, GameState.visibleCount * 1000);
                if (GameState.randomRange(0, 2) < 1) {
                    placeTarget(true, true);
                    return;
                }
                placeTarget(false, true);
                return;
            }
            else {
                if (GameState.playerRacer.speed < 9216) {
                    // A slow player gets it 5000 units behind.
                    targetRacer.setTrackPosition(GameState.playerRacer.trackIndex, 0, -5000);
                    if (GameState.randomRange(0, 2) < 1) {
                        placeTarget(true, true);
                        return;
                    }
                    placeTarget(false, false);
                    return;
                }
            }
        }
        else {
            targetRacer.prevLateral = targetRacer.lateral;
            targetRacer.prevTrackIndex = targetRacer.trackIndex;
            targetRacer.prevProgress = targetRacer.progress;
            // It advances speed * delta / 2560 units: speed 6400 over 40 ms gives 100.
            targetRacer.advanceTrack(targetRacer.speed * delta / 2560);
            targetRacer.hideIfOutOfView();
        }
    }

    private static void placeTarget(boolean ahead, final boolean allowNearest) {
        if (ahead) {
            return;
        }
        final Racer targetRacer = GameState.bonusRacer;
        if (GameState.lapCount > GameState.lapTotal) {
            return;
        }
        if (ahead && GameState.rightWayLaneCount == GameState.roadLaneCount) {
            ahead = false;
        }
        else if (!ahead && GameState.rightWayLaneCount == 0) {
            ahead = true;
        }
        int range;
        int mask;
        if (ahead) {
            range = GameState.roadLaneCount - GameState.rightWayLaneCount;
            mask = GameState.wrongWayLaneMask;
        }
        else {
            range = GameState.rightWayLaneCount;
            mask = ~GameState.wrongWayLaneMask;
        }
        int roll = GameState.randomRange(0, range + 1);
        if (!ahead) {
            // Speed rises with the rolled lane: with range 3 and roll 2 it is 6400 + 1877 = 8277.
            targetRacer.speed = 6400 + roll * 2816 / range;
            targetRacer.targetSpeed = targetRacer.speed;
            if (roll == 0) {
                roll = 1;
            }
            // Without allowNearest the first allowed lane is skipped when another lane exists.
            if (!allowNearest && roll == 1) {
                if (GameState.rightWayLaneCount <= 1) {
                    return;
                }
                roll = 2;
            }
        }
        else {
            targetRacer.speed = 9216 - roll * 2816 / range;
            targetRacer.speed >>= 2;
            if (roll == 0) {
                roll = range;
            }
        }
        // Count down the slots allowed by the mask until the rolled one is reached.
        int slot = 0;
        while (slot < GameState.laneCount) {
            if (((GameState.roadLaneMask & mask) >> slot & 0x1) != 0) {
                --roll;
            }
            if (roll != 0) {
                ++slot;
                continue;
            }
            targetRacer.lateral = GameState.laneOrigin + GameState.laneWidth * (GameState.laneCount - 1 - slot);
            // A lane still cooling down gets no target this time.
            if (GameState.laneCooldowns[slot] > 0) {
                return;
            }
            break;
        }
        targetRacer.visible = true;
        GameState.laneCooldowns[slot] = (byte)(1500 * GameState.randomRange(10, 11) / 10);
    }

  // Per-frame update of the player's racer: steering, braking, nitro and lane checks.
  private static void updatePlayer(int elapsedMs) {
    Racer r = GameState.playerRacer;
    r.visible = true;
    r.prevLean = r.lean;
    if (GameState.transitionPending) {
      return;
    }
    if (GameState.lapCount > GameState.lapTotal || (GameState.settings[2] == 3 && Racer.stats[0][4] <= 0)) {
      // Race over for the player: coast to a stop and idle out.
      if (GameState.doubleScoreTimer > 0) {
        GameState.doubleScoreTimer = 0;
      }
      GameState.boostTimer = 0;
      if (r.speed > 0) {
        // Coasting loses targetSpeeds[1] of speed for every 1500 ms of frame time; speed is clamped at
        // zero below.
        r.speed -= r.targetSpeeds[1] * elapsedMs / 1500;
        r.accelStep = -(r.targetSpeeds[1] * elapsedMs / 1500);
      }
      if (r.speed < 0) {
        r.speed = 0;
      }
      r.action = 0;
      r.actionTime = 0;
      r.flags |= 1;
      r.update(elapsedMs, 0, false);
      // Moves lean one step per frame toward -2 and holds it there.
      if (r.lean < -2) {
        r.lean = -2;
      } else if (r.lean != -2) {
        r.lean--;
      }
      return;
    }
    if (r.action == 9) {
      // Mode 9: stop the racer and reset the view values.
      r.speed = 0;
      r.gear = 0;
      GameState.boostTimer = 0;
      GameState.cameraHeight = 300;
      // cameraHeightFx and projScaleFx are cameraHeight and projScale times 256 (300 * 256 = 76800, 128 * 256 = 32768); change
      // them together.
      GameState.cameraHeightFx = 76800;
      GameState.projScale = 128;
      GameState.projScaleFx = 32768;
      GameState.cameraTilt = 0;
      GameState.cameraTiltFx = 0;
      return;
    }
    int turnRate = 0;                       // turn sign * rate of turn
    // Steering and buttons act only in state 44, outside actions 5 and 6 and without flag 2.
    if (GameState.screen == 44 && r.action != 5 && r.action != 6 && (r.flags & 2) == 0) {
      // Detect a quick re-press (within 900 ms) of the left/right keys.
      if (!r.altStyle) {
        if (GameState.keysPrev[3] < 0) {
          leftPressTime = GameState.frameStartMillis;
          leftDoubleTap = false;
          rightDoubleTap = false;
        }
        if (GameState.keysPrev[3] == 1 && System.currentTimeMillis() - leftPressTime <= 900) {
          leftDoubleTap = true;
        }
        if (GameState.keysPrev[4] < 0) {
          rightPressTime = GameState.frameStartMillis;
          leftDoubleTap = false;
          rightDoubleTap = false;
        }
        if (GameState.keysPrev[4] == 1 && System.currentTimeMillis() - rightPressTime <= 900) {
          rightDoubleTap = true;
        }
      }
      if (GameState.keysPrev[3] > 0) {
        if (leftDoubleTap) {
          if (GameState.keysPrev[3] == 1) {
            GameState.onRaceEvent(3);
          }
          // The faster rate, sizes[3], also goes into steerStrength; a single press uses sizes[2].
          turnRate = -r.sizes[3];
          r.steerStrength = r.sizes[3];
        } else {
          turnRate = -r.sizes[2];
          r.steerStrength = r.sizes[2];
        }
      } else if (GameState.keysPrev[4] > 0) {
        if (rightDoubleTap) {
          if (GameState.keysPrev[4] == 1) {
            GameState.onRaceEvent(3);
          }
          turnRate = r.sizes[3];
          r.steerStrength = r.sizes[3];
        } else {
          turnRate = r.sizes[2];
          r.steerStrength = r.sizes[2];
        }
      }
      // Keys 5 and 6 are read after 3 and 4, so they override the turn set above; altStyle
      // swaps which rate they use.
      if (GameState.keysPrev[5] > 0) {
        if (GameState.keysPrev[5] == 1) {
          GameState.onRaceEvent(3);
        }
        if (r.altStyle) {
          turnRate = -r.sizes[2];
          r.steerStrength = r.sizes[2];
        } else {
          turnRate = -r.sizes[3];
          r.steerStrength = r.sizes[3];
        }
      } else if (GameState.keysPrev[6] > 0) {
        if (GameState.keysPrev[6] == 1) {
          GameState.onRaceEvent(3);
        }
        if (r.altStyle) {
          turnRate = r.sizes[2];
          r.steerStrength = r.sizes[2];
        } else {
          turnRate = r.sizes[3];
          r.steerStrength = r.sizes[3];
        }
      }
      // enforce the brake
      if (GameState.keysPrev[2] != 0) {
        // Braking sets the target to 0 and gear -1; sound 9 plays only when braking starts.
        r.targetSpeed = 0;
        r.gear = -1;
        if ((r.flags & 1) == 0) {
          GameState.playEffect(9, 1);   // Play effects
        }
        r.flags |= 1;
        GameState.boostTimer = 0;
      } else if ((r.flags & 1) != 0) {
        r.flags &= ~1;
        r.gear = 0;
      }
      if (GameState.keysPrev[7] < 0 || GameState.keysPrev[1] < 0) {
        if (GameState.nitroCount > 0) {
          // Each press raises gear by one, up to 2, spending one nitro; at gear 2 a press only
          // restarts boostElapsed.
          if (r.gear < 1) {
            GameState.playEffect(7, 1);
          } else if (r.gear == 1) {
            GameState.playEffect(8, 1);
          }       // Play effects
          if (r.gear < 1) {
            r.gear = 1;
            GameState.updateBoost();
          } else if (r.gear < 2) {
            r.gear++;
            GameState.updateBoost();
          }
          GameState.boostElapsed = 0;                // reset nitro speed bonus timer
        }
        // Both keys are cleared so a held key cannot raise the gear again next frame.
        GameState.keysPrev[7] = 0;             // consume the key press
        GameState.keysPrev[1] = 0;             // consume the key press
      }
    }
    // Boost levels are dropped until boostTimer reaches 1500 ms.
    if (GameState.boostTimer < 1500 && r.gear >= 1 && r.gear <= 3) {
      r.gear = 0;
    }
    if (r.gear >= 1) {
      GameState.boostElapsed += elapsedMs;
    }
    // Level -1 while braking selects targetSpeeds[0]; the length check leaves targetSpeed unchanged for
    // levels past the table.
    if (r.gear + 1 < r.targetSpeeds.length) {
      r.targetSpeed = r.targetSpeeds[r.gear + 1];
    }
    // Flag 4 without braking caps the target: three quarters while boosting, else 8533 for outMode
    // 2 and 3556 otherwise.
    if ((r.flags & 4) != 0 && (r.flags & 1) == 0) {
      if (r.gear >= 1) {
        r.targetSpeed = r.targetSpeed * 3 / 4;
      } else if (Racer.outMode == 2) {
        r.targetSpeed = 8533;
      } else {
        r.targetSpeed = 3556;
      }
    }
    // update the player vehicle
    r.update(elapsedMs, turnRate, true);
    // Events 2 and 1 fire above speeds 84 and 56 once the low 8 bits are dropped.
    if ((r.speed >> 8) > 84) {
      GameState.onRaceEvent(2);
    } else if ((r.speed >> 8) > 56) {
      GameState.onRaceEvent(1);
    }
    int surfaceCol;
    // The lane column is lateral + roadHalfWidth divided by laneWidth, rounded down: with half
    // width 1000 and lane width 500, lateral -1200 gives -1, which is off the road and returns.
    if ((surfaceCol = r.lateral + GameState.roadHalfWidth) < 0) {
      surfaceCol = surfaceCol / GameState.laneWidth - 1;
    } else {
      surfaceCol = surfaceCol / GameState.laneWidth;
    }
    if (surfaceCol >= GameState.laneCount || surfaceCol < 0) {
      return;
    }
    // The masks number lanes from the other side, bit laneCount - 1 - column.
    if (((GameState.roadLaneMask >> (GameState.laneCount - surfaceCol - 1)) & 1) == 0) {
      // lane not drivable
      GameState.onRaceEvent(5);
      return;
    }
    if (((GameState.wrongWayLaneMask >> (GameState.laneCount - surfaceCol - 1)) & 1) != 0) {
      GameState.onRaceEvent(4);      // lane flagged in the second mask
    }
  }

  // Returns true when the two ranges overlap.
  public static boolean rangesOverlap(int rangeAStart, int rangeAEnd, int rangeBStart, int rangeBEnd) {
    int tmp;
    if (rangeAStart > rangeAEnd) {
      tmp = rangeAStart;
      rangeAStart = rangeAEnd;
      rangeAEnd = tmp;
    }
    if (rangeBStart > rangeBEnd) {
      tmp = rangeBStart;
      rangeBStart = rangeBEnd;
      rangeBEnd = tmp;
    }
    // A's end touching B's start counts, but A's start touching B's end does not: (0, 10) overlaps
    // (10, 20), yet (10, 20) does not overlap (0, 10).
    return rangeAStart < rangeBEnd && rangeAEnd >= rangeBStart;
  }

  // Draws four scaled corner sprites around the provided coordinates
  public static void drawQuad(int spriteScale,
                       int drawX,
                       int drawY,
                       int offsetX1,
                       int offsetY1,
                       int offsetX2,
                       int offsetY2,
                       int offsetX3,
                       int offsetY3,
                       int offsetX4,
                       int offsetY4) {
    // corner 1
    GameState.spriteAnim.chunk = GameState.pakChunks[15];
    // Offsets scale by spriteScale/512: spriteScale 512 draws at the full offsets, 256 at half.
    int scaledX1 = offsetX1  * spriteScale >> 9;
    int scaledY1 = offsetY1  * spriteScale >> 9;
    GameState.clipToRoad();
    GameState.spriteAnim.play(17);
    GameState.spriteAnim.seekEntry(GameState.frameCount % 4);
    GameState.spriteAnim.draw(drawX - scaledX1, drawY - scaledY1);
    // corner 2
    int scaledX2 = offsetX2 * spriteScale >> 9;
    int scaledY2 = offsetY2 * spriteScale >> 9;
    GameState.clipToRoad();
    GameState.spriteAnim.play(18);
    GameState.spriteAnim.seekEntry(GameState.frameCount % 4);
    GameState.spriteAnim.draw(drawX - scaledX2, drawY - scaledY2);
    // corner 3
    int scaledX3 = offsetX3 * spriteScale >> 9;
    int scaledY3 = offsetY3 * spriteScale >> 9;
    GameState.clipToRoad();
    GameState.spriteAnim.play(18);
    // Corners 1 and 4 use frame 17 and corners 2 and 3 frame 18; they differ only by the offset
    // added to frameCount for the transform.
    GameState.spriteAnim.seekEntry((GameState.frameCount + 2) % 4);
    GameState.spriteAnim.draw(drawX - scaledX3, drawY - scaledY3);
    // corner 4
    int scaledX4 = offsetX4 * spriteScale >> 9;
    int scaledY4 = offsetY4 * spriteScale >> 9;
    GameState.clipToRoad();
    GameState.spriteAnim.play(17);
    GameState.spriteAnim.seekEntry((GameState.frameCount + 1) % 4);
    GameState.spriteAnim.draw(drawX - scaledX4, drawY - scaledY4);
  }

  // detects whether two spans, given as center and half-size, overlap
  public static final boolean boxesOverlap(int posA, int sizeA, int posB, int sizeB) {
    // Touching counts: (0, 5) and (10, 5) overlap, since 5 is not below 5.
    return !(posA + sizeA < posB - sizeB) && !(posA - sizeA >= posB + sizeB);
  }

  // Moves oldValue toward newValue by a step scaled by the two factors;
  // snaps to newValue when the step is zero or would overshoot.
  public static final int easeToward(int oldValue, int newValue, int elapsed, int ratePerSecond) {
    // With ratePerSecond 256 and elapsed 1000 the step equals the gap, so the value arrives in one
    // call.
    int stepSize;
    // The step is (newValue - oldValue) * elapsed * ratePerSecond / 256000; from 0 toward 1000 with
    // 50 and 256 it is 50. A zero step, or one longer than the gap, snaps to newValue, so small
    // gaps finish instead of stalling.
    if ((Math.abs(newValue - oldValue)) >= Math.abs(stepSize = ((((newValue - oldValue)) * elapsed) * ratePerSecond / (256 * 1000))) && stepSize != 0) {
      return oldValue + stepSize;
    }
    return newValue;
  }

  /**
   * Set up the rivals and their stats for the current race mode.
   */
  public static void configureRivals() {
    int raceMode = GameState.settings[2];
    // Mode 1 races against a single traffic type with both rivals hidden; modes outside 0..3 are
    // left as they are.
    if (raceMode != 0 && raceMode != 2 && raceMode != 3) {
      if (raceMode == 1) {
        GameState.trafficTypeCount = 1;
        GameState.rivals[0].visible = false;
        GameState.rivals[1].visible = false;
        return;
      }
      return;
    }

    Racer rivalRacer = GameState.rivals[1];
    rivalRacer.visible = false;

    rivalRacer = GameState.rivals[0];
    // Rival 0 uses the last traffic type and starts 4000 units ahead in the centre with full
    // health.
    rivalRacer.typeIndex = GameState.trafficTypeCount - 1;
    rivalRacer.visible = true;
    rivalRacer.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, 4000);
    rivalRacer.lateral = 0;
    rivalRacer.aiState = 0;
    rivalRacer.speed = 0;
    rivalRacer.resetHealth();

    // Mode 2 triples stats[2] and halves stats[1] of every type, and doubles both rivals'
    // sizes[4], which scales their contact force and damage.
    if (raceMode == 2) {
      for (int i = 0; i < GameState.trafficTypeCount; i++) {
        Racer.stats[i][2] *= 3;
        Racer.stats[i][1] *= 50;
        Racer.stats[i][1] /= 100;
      }
      GameState.rivals[0].sizes[4] *= 200;
      GameState.rivals[1].sizes[4] *= 200;
      GameState.rivals[0].sizes[4] /= 100;
      GameState.rivals[1].sizes[4] /= 100;
      return;
    }
    // Mode 3 makes type 0 the boss with stats[2] times 10, stats[1] halved and health 350; the
    // other types' stats[2] are divided by 3.
    if (raceMode == 3) {
      for (int i = 0; i < GameState.trafficTypeCount; i++) {
        if (i != 0) {
          Racer.stats[i][2] /= 3;
        } else {
          Racer.stats[0][2] *= 10;
          Racer.stats[0][1] *= 50;
          Racer.stats[0][1] /= 100;
          Racer.stats[0][5] = 350;
          Racer.stats[0][4] = Racer.stats[i][5];
        }
      }
      GameState.rivals[0].sizes[4] *= 200;
      GameState.rivals[0].sizes[4] /= 100;
      GameState.rivals[1].sizes[4] *= 200;
      GameState.rivals[1].sizes[4] /= 100;
    }
  }

  // calculate real distance between two vehicles along the looping track
  private static int trackDistance(Racer r1, Racer r2) {
    int newDist = 0;
    // Wraps the segment difference the shorter way round the loop, with one segment as 1000 units
    // to match progress. With 20 segments, tracks 19 and 1 give 18000, which becomes -2000.
    if (Math.abs(newDist = (r1.trackIndex - r2.trackIndex) * 1000) > GameState.trackLength * 1000 / 2) {
      if (newDist > 0) {
        newDist = newDist - GameState.trackLength * 1000;
      } else {
        newDist = newDist + GameState.trackLength * 1000;
      }
    }
    newDist += (r1.progress - r2.progress);
    return newDist;
  }

  // calculate distance between the previous positions of two vehicles
  private static int prevTrackDistance(Racer r1, Racer r2) {
    // Same wrap as trackDistance on the previous positions; hitTest compares the two results to
    // catch a pair that passed through each other in one step.
    int newDist = 0;
    if (Math.abs(newDist = (r1.prevTrackIndex - r2.prevTrackIndex) * 1000) > GameState.trackLength * 1000 / 2) {
      if (newDist > 0) {
        newDist = newDist - GameState.trackLength * 1000;
      } else {
        newDist = newDist + GameState.trackLength * 1000;
      }
    }
    newDist += (r1.prevProgress - r2.prevProgress);
    return newDist;
  }

  /**
   * Returns 1 - (1 - v)² in fixed point with 1 << bits as one, keeping v's sign: bits 10 and v 512
   * give 1024 - 256 = 768.
   */
  final public static int easeOut(int v, int bits) {
    final int s = v > 0 ? 1 : -1;
    v = Math.abs(v);
    final int one = 1 << bits;
    final int tmp = one - v;
    return (one - ((tmp * tmp) >> bits)) * s;
  }

  /**
   * Returns 2v - (v + v²) / 2 in the same fixed point: bits 10 and v 512 give 1024 - 384 = 640,
   * and v 1024 gives 1024.
   */
  final public static int easeInOut(int v, int bits) {
    final int s = v > 0 ? 1 : -1;
    v = Math.abs(v);
    final int v2 = (v * v) >> bits;
    return (2 * v - (v + v2) / 2) * s;
  }

  // Moves a pickup along with the player and hides it once it falls too far behind.
  private static void updatePickup(Racer pickup) {
    if (!pickup.visible) {
      return;
    }
    if (pickup.flags == 1) {
      // Stick to the player while the bounce value grows; hide once it passes 200.
      pickup.progress = GameState.playerRacer.progress;
      pickup.lateral = GameState.playerRacer.lateral;
      pickup.trackIndex = GameState.playerRacer.trackIndex;
      // The added step is 5 per 50 ms frame and the total then grows by a third, so the pickup
      // disappears within a few frames.
      pickup.bounce += 5 * GameState.frameStep / 50;
      // From 0 at frameStep 50 the value runs 6, 14, 25, 40, 60, 86, 121, 168, then 230, so the
      // pickup vanishes on the ninth frame.
      pickup.bounce *= 4;
      pickup.bounce /= 3;
      if (pickup.bounce > 200) {
        pickup.visible = false;
        pickup.flags = 0;
      }
    } else {
      // Advance by half of the player's spin step, wrapping around the track.
      if ((GameState.playerRacer.progressStep * 1) / 2 > 0) {
        // Previous positions are saved before moving so prevTrackDistance can compare them.
        pickup.prevProgress = pickup.progress;
        pickup.prevTrackIndex = pickup.trackIndex;
        pickup.prevLateral = pickup.lateral;
        // Pickups drift forward at half the player's progress step, moving to the next segment
        // past 1000.
        pickup.progress += (GameState.playerRacer.progressStep * 1) / 2;
        pickup.progressStep = (GameState.playerRacer.progressStep * 1) / 2;
        pickup.lateralStep = 0;
        if (pickup.progress >= 1000) {
          pickup.progress -= 1000;
          pickup.trackIndex = pickup.trackIndex + 1;
          if (pickup.trackIndex >= GameState.trackLength) {
            pickup.trackIndex -= GameState.trackLength;
          }
        }
      }
      // Hidden once more than one segment behind the player. For spawn types 1 and 4, steerStrength is
      // the index of its entry in segmentObjects, which is parked at -4096.
      if (trackDistance(pickup, GameState.playerRacer) < -1000) {
        pickup.visible = false;
        if (pickup.auxByte == 4 || pickup.auxByte == 1) {
          GameState.segmentObjects[pickup.steerStrength] = -4096;
        }
      }
    }
  }

  // Adds the bonus racer to the list when it is ahead of rearRacer within lookAhead
  public static final int addBonusRacerIfNear(Racer rearRacer, Racer[] racerList, int usedCount, int lookAhead) {
    final int behind;
    // Returns the new count; racerList must have room for one more entry.
    if ((behind = trackDistance(GameState.bonusRacer, rearRacer)) >= 0 && behind < lookAhead) {
      racerList[usedCount++] = GameState.bonusRacer;
    }
    return usedCount;
  }

  // Active racers pace the player, fall back behind it, or rejoin the race
  private static void updateRivalAi(Racer rival, int elapsedMs) {
    if (!rival.visible) {
      return;
    }

    // Rival destroyed.  Put it back at the player's position
    if (rival.getHealth() <= 0 && rival.visible) {
      rival.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, 0);
      return;
    } else {
      if (GameState.lapCount > GameState.lapTotal) {
        rival.speed = rival.targetSpeed  = GameState.playerRacer.speed;
        // race has ended.  keep pacing the car
        rival.update(elapsedMs, 0, false);
        rival.lean = -1;
        return;
      }
    }
    // The following are used for deriving information about our target
    final int cruiseSpeed = GameState.playerRacer.targetSpeeds[1];
    final int topSpeed = GameState.playerRacer.targetSpeeds[3];
    final int playerSpeed = GameState.playerRacer.speed;
    final int playerX = GameState.playerRacer.lateral;
    // stats[type][0] scales the player's targetSpeeds[1] in 256ths: 256 matches it, 320 gives 1.25
    // times.
    final int maxSpeed = cruiseSpeed * Racer.stats[rival.typeIndex][0] >> 8;
    // Slots are refreshed with the flag set in states 1 and 4.
    rival.updateSlots((rival.aiState == 1 ||  rival.aiState == 4));
    final int trackDist = rival.getPlayerDistance();

    // Target x position chosen by the states below
    int targetX = 0;
    final int playerSlot = Racer.playerSlotStatic;
    final byte curveDir = GameState.segmentDx[rival.trackIndex];

    // Running average of the player's speed, restarted after about three seconds
    if (paceWindowMs > 3000) {
      paceWindowMs = 0;
      paceSamples = 0;
      paceSpeedSum = 0;
    }
    paceWindowMs += elapsedMs;
    paceSamples++;
    paceSpeedSum += GameState.playerRacer.speed;
    int avgPace = -1;
    if (paceSamples != 0) {
      avgPace = paceSpeedSum / paceSamples;
    }

    switch (rival.aiState) {
      case 0:
        // While the chaser is hidden, finishReady is cleared when the rival's getPlayerDistance is
        // below 2000.
        if (!GameState.copRacer.visible) {
          if (trackDist < 2000) {
            GameState.finishReady = false;
          } else {
            GameState.finishReady = true;
          }
        }
        rival.targetSpeed = maxSpeed;
        boolean willUseBoost;
        // The boost slot is tried only once lapBannerTimer reaches stats[type][3]; the timer resets
        // only when the rival reaches that slot's x.
        if (willUseBoost = rival.blockTimer >= Racer.stats[rival.typeIndex][3] && rival.getOpponentDistance() > 0 && (GameState.playerRacer.flags & 2) == 0 && rival.action == 0) {
          targetX = Racer.findClosestFreeSlot(playerSlot);
        } else {
          targetX = Racer.findClosestFreeSlot(Racer.slotSelStatic);
        }
        // No free slot: keep the current position
        if (targetX == -1) {
          targetX = rival.lateral;
        } else {
          targetX = Racer.slotCenters[targetX];
        }
        // The rival cruises at maxSpeed, steering toward the chosen slot centre.
        rival.update(elapsedMs, rival.steerToward(targetX, rival.sizes[2], elapsedMs), false);
        if (rival.lateral == targetX && willUseBoost) {
          rival.blockTimer = 0;
        } else {
          rival.blockTimer += elapsedMs;
        }
        // These checks may move the rival into another state.
        rival.checkPlayerCaughtUp();
        rival.checkFarAhead();
        break;

      case 1:
        int trackSep;
        if (!GameState.copRacer.visible) {
          GameState.finishReady = false;
        }
        trackSep = rival.getOpponentDistance();
        short rivalWidth = rival.sizes[5];
        short playerCarWidth = GameState.playerRacer.sizes[5];
        // In state 1 the rival's time and boost counters run.
        rival.addTime(elapsedMs);
        rival.addBoost(elapsedMs);
        // Player in action 9: go back to state 0 and steer to a free slot
        if (GameState.playerRacer.action == 9) {
          rival.aiState = 0;
          if ((targetX = Racer.findClosestFreeSlot(Racer.slotSelStatic)) >= 0) {
            targetX = Racer.slotCenters[targetX];
          } else {
            targetX = rival.lateral;
          }
          rival.update(elapsedMs, rival.steerToward(targetX, rival.sizes[2], elapsedMs), false);
        }  else {
          // compare us head to head with the player
            if (playerSpeed <= maxSpeed) {
              if (rangesOverlap(rival.lateral - rivalWidth / 2, rival.lateral + rivalWidth / 2, playerX -
                      playerCarWidth / 2, playerX + playerCarWidth / 2)) {
                if ((targetX = Racer.findClosestFreeSlot(Racer.slotSelStatic)) >= 0) {
                  targetX = Racer.slotCenters[targetX];
                } else {
                  targetX = rival.lateral;
                }
                rival.update(elapsedMs, rival.steerToward(targetX, rival.sizes[2], elapsedMs), false);
                rival.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, trackSep);
              } else {
                rival.aiState = 0;
                rival.speed = rival.targetSpeed = cruiseSpeed;
                rival.update(elapsedMs, 0, false);
              }
            } else if (GameState.settings[2] != 1 && GameState.settings[2] != 2 && (GameState.settings[2] != 3 || rival.typeIndex != 0)
                    && ((rival.flags & 4) != 0 || rival.isFinished())) {
              // fall back behind the player
              rival.update(elapsedMs, 0, false);
              trackSep -= 200 * elapsedMs / 1000;
              rival.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, trackSep);
              if (trackSep <= -250) {
                rival.spawnRival(false);
                rival.aiState = 4;
                rival.rejoinDelay = 0;
                return;
              }
            } else {
              if (playerSpeed > cruiseSpeed) {
                if ((targetX = Racer.findClosestFreeSlot(Racer.slotSelStatic)) >= 0) {
                  targetX = Racer.slotCenters[targetX];
                } else {
                  targetX = rival.lateral;
                }
                rival.update(elapsedMs, rival.steerToward(targetX, rival.sizes[2], elapsedMs), false);
                // Maps the player's speed between cruiseSpeed and topSpeed to a pace offset from -20 to
                // -250. At topSpeed the ratio is 1024, giving -20 - 230 = -250, the same threshold
                // the respawn check below uses.
                final int paceOffset = -20 + (-230 * ((playerSpeed - cruiseSpeed << 10) / (topSpeed - cruiseSpeed)) >> 10);
                trackSep = rival.easeTrackOffset(elapsedMs, trackSep, paceOffset);
                if (GameState.settings[2] == 1 || (rival.typeIndex == 0 && GameState.settings[2] == 3)) {
                  if (trackSep <= -250) {
                    trackSep = -250;
                  }
                  rival.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, trackSep);
                  return;
                } else {
                  rival.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, trackSep);
                }
                if (trackSep <= -250 && playerSpeed == topSpeed) {
                  rival.spawnRival(false);
                  rival.aiState = 4;
                  rival.rejoinDelay = 0;
                  return;
                }
              } else {
                if (rival.recoverTime > 0) {
                  rival.recoverTime -= elapsedMs;
                  if (rival.recoverTime < 0) {
                    rival.recoverTime = 0;
                  }
                  targetX = rival.lateral;
                } else {
                  if (curveDir != 0) {
                    // In a curve, head for the outermost free slot on our side of the player
                    int slot = rival.lateral < playerX ? 0 : Racer.slotCountStatic - 1;
                    if ((slot = Racer.findClosestFreeSlot(slot)) >= 0) {
                      targetX = Racer.slotCenters[slot];
                    } else {
                      targetX = playerX;
                    }
                  } else if (!Racer.slotFree[Racer.slotSelStatic] && Racer.playerSlotStatic != Racer.slotSelStatic) {
                    // selected slot is taken: path ourselves on an alternate
                    if ((targetX = Racer.findClosestFreeSlot(Racer.slotSelStatic)) == -1) {
                      targetX = playerX;
                    } else {
                      targetX =  Racer.slotCenters[targetX];
                    }
                  } else if (rival.canBoost() && trackSep == 0) {
                    targetX = playerX;
                  } else {
                    // keep 300 to 400 units of sideways distance from the player
                    if (Math.abs(rival.lateral - playerX) > 400
                            || Math.abs(rival.lateral - playerX) < 300) {
                      if (rival.lateral > playerX) {
                        targetX = playerX + 300;
                      } else {
                        targetX = playerX - 300;
                      }
                    } else {
                      targetX = rival.lateral;
                    }
                    // Keep the car inside the road, which is half as wide on flagged segments
                    final int worldWidth = GameState.roadHalfWidth;
                    final int worldWidthOps = (GameState.segmentType[rival.trackIndex] & 16) != 0 ? worldWidth >> 1 : worldWidth;
                    final int trackRoom = worldWidthOps - rival.sizes[5];
                    if (targetX < -trackRoom) {
                      targetX = -trackRoom;
                    }
                    if (targetX > trackRoom) {
                      targetX = trackRoom;
                    }
                  }
                }
                // attempt to steer toward target
                rival.update(elapsedMs, rival.steerToward(targetX, rival.sizes[2], elapsedMs), false);
                trackSep = rival.easeTrackOffset(elapsedMs, trackSep, 0);
                rival.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, trackSep);
                // lean with the curve direction
                if (curveDir > 0) {
                  rival.lean = -1;
                }
                if (curveDir < 0) {
                  rival.lean = 1;
                }
              }
            }
          }
        break;

      case 3:
        if (GameState.settings[2] == 1) {
          if (rival.trackIndex - GameState.playerRacer.trackIndex > 8) {
            break;
          } else {
            rival.aiState = 0;
            return;
          }
        } else {
          if (!GameState.copRacer.visible) {
            GameState.finishReady = true;
          }
          // Wait ahead of the player; rejoin once its average pace reaches ours and no other rival is racing
          rival.trackIndex = (GameState.playerRacer.trackIndex + 17) % GameState.trackLength;
          rival.progress = 0;
          boolean isRacing = false;
          for (int i = 0; i < 2; i++) {
            if (GameState.rivals[i].visible) {
              if (GameState.rivals[i].aiState != 3 && GameState.rivals[i].aiState != 4) {
                isRacing = true;
              }
            }
          }
          if (avgPace < maxSpeed || isRacing) {
            break;
          }
          rival.trackIndex = (GameState.playerRacer.trackIndex + 8) % GameState.trackLength;
          rival.progress = 0;
          rival.aiState = 0;
        }
        break;

      case 4:
        rival.boostTime = 0;
        rival.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, -500);
        // Set the position of the car as we're moving back to the track
        if((targetX = Racer.findClosestFreeSlot(Racer.slotSelStatic)) >= 0) {
          rival.lateral = Racer.slotCenters[targetX];
        } else {
          rival.lateral = 0;
        }
        // Count the timer up while the player is fast, down three times as quickly otherwise
        if (GameState.playerRacer.speed > 10666) {
          rival.rejoinDelay += elapsedMs;
        } else {
          rival.rejoinDelay -= elapsedMs * 3;
        }
        boolean isRacing = false;
        // Another rival still racing blocks the return
        for (int i = 0; i < 2; i++) {
          if (GameState.rivals[i].visible) {
            if (GameState.rivals[i].aiState != 3 && GameState.rivals[i].aiState != 4) {
              isRacing = true;
            }
          }
        }
        if (GameState.copRacer.visible) {
          isRacing = true;
        }
        if (!isRacing && targetX >= 0 && rival.rejoinDelay <= 0) {
          rival.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, -250);
          rival.aiState = 1;
        }
        break;

      default:
        break;
    }
  }

    /**
     * Spans are centred, so half sizes use a shift. The crossing case catches a pair that swapped
     * sides since the previous frame even when the current spans no longer overlap. Here prevXA and prevXB
     * are the previous lateral positions.
     */
    private static boolean hitTest(int xA, int widthA, int prevXA, int xB, int widthB, int prevXB, int trackGap, int prevTrackGap, int lengthA, int lengthB) {
        int halfWidthA = widthA >> 1;
        int halfWidthB = widthB >> 1;
        boolean xOverlap = !((xA + halfWidthA < xB - halfWidthB) || (xA - halfWidthA > xB + halfWidthB));
        boolean swappedSides = (prevXA > prevXB && xA <= xB) || (prevXA < prevXB && xA >= xB);
        boolean overlap = xOverlap || swappedSides;
        if (overlap) {
            // Hit when a is behind by less than a's length or ahead by less than b's length.
            // Otherwise it counts only for a negative track gap that was non-negative on the previous frame.
            if ((trackGap < 0 || trackGap < lengthB) && Math.abs(trackGap) < lengthA) {
                return true;
            }
            if (prevTrackGap < 0 || trackGap >= 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static boolean checkPlayerContact(Racer a) {
        Racer b = GameState.playerRacer;
        if (GameState.lapCount > GameState.lapTotal) return false;
        if (Math.abs(trackDistance(a, b)) >= 2000) return false;
        boolean aP = (a.flags & 2) != 0, bP = (b.flags & 2) != 0;
        if ((aP && !bP) || (!aP && bP)) return false;

        if (a.aiState != 4 && b.aiState != 4) {
            short widthA, lengthA;
            // Kind 4 uses a fixed 300 by 400 box instead of sizes[5] and sizes[6].
            if (a.kind == 4) { widthA = 300; lengthA = 400; } else { widthA = a.sizes[5]; lengthA = a.sizes[6]; }
            int xA = a.lateral, trackGap = trackDistance(a, b), prevXA = a.prevLateral, xB = b.lateral, widthB = b.sizes[5], prevXB = b.prevLateral, prevTrackGap = prevTrackDistance(a, b), lengthB = b.sizes[6];
            boolean contact = hitTest(xA, widthA, prevXA, xB, widthB, prevXB, trackGap, prevTrackGap, lengthA, lengthB);
            if (a.kind == 6) {
                return contact;
            } else if (contact) {
                if (a.kind == 4) {
                    if (a.flags != 0) return false;
                    a.flags = 1;
                    switch (a.auxByte) {
                        case 0:
                            if (GameState.nitroCount < 8) GameState.nitroCount++;
                            break;
                        case 1:
                            if (GameState.nitroCount < 8) GameState.nitroCount = 8;
                            // -4096 keeps the slot nonzero, but its type bits 0xF000 match none of
                            // checkTrackObstacles's object handlers.
                            GameState.segmentObjects[a.steerStrength] = -4096;
                            break;
                        case 2:
                            if (GameState.heatMeter > 0) {
                                GameState.heatMeter = 0;
                                GameState.segmentObjects[a.steerStrength] = -4096;
                            }
                            break;
                        case 3:
                            GameState.doubleScoreTimer = (10 * 1000);
                            break;
                        case 4:
                            GameState.raceScore += (10 * 1000);
                            GameState.segmentObjects[a.steerStrength] = -4096;
                            GameState.statCounters[18] += (10 * 1000);
                            break;
                    }
                    return true;
                }
                if (trackGap != 0 && a.kind != 3) {
                    if (a.action == 1 || b.action == 1) return false;
                    int bVal;
                    Racer g, h;
                    if (b.kind == 2) {
                        g = b;
                        h = a;
                    } else if (a.aiState == 1) {
                        return true;
                    } else {
                        g = a;
                        h = b;
                    }
                    if (g.kind == 2) g.startSpeed = g.speed;
                    if (g.action != 1) {
                        if (a.kind == 1) {
                            g.actionForce = 1500;
                        } else {
                            g.actionForce = 1500;
                        }
                        byte playerGear = GameState.playerRacer.gear;
                        bVal = 8;
                        // Damage defaults to 8 and rises to 25, 50 or 100 by player gear, but
                        // only before boostElapsed 800 and when settings[2] is not 1.
                        if (GameState.settings[2] != 1 && playerGear >= 1 && GameState.boostElapsed < 800) {
                            if (playerGear == 1) bVal = 25;
                            else if (playerGear == 2) bVal = 50;
                            else bVal = 100;
                        }
                        g.damage(bVal);
                        if (g.getHealth() <= 0) {
                            GameState.startTakedownScene();
                            a.actionForce = 700;
                            setAction(g, xA > xB ? 8 : 7);
                        } else setAction(g, 1);
                        g.speed = h.speed;
                        setAction(h, 2);
                        h.hitSide = xA > xB ? (byte) 2 : (byte) 1;
                        if (g.kind != 1) h.speed = h.speed * 95 / 100;
                        GameState.startVibration(300, 1, 0);
                        GameState.onCollision(h, g);
                    }
                    g.setTrackPosition(h.trackIndex, h.progress, h.sizes[6]);
                } else if (trackGap == 0) {
                    int stepA = a.lastLateralStep, stepB = b.lastLateralStep;
                    boolean bMovesIn, aMovesIn;
                    Racer g, h;
                    int aVal, bVal, maxDamage;
                    // bMovesIn is true when b moves toward a, aMovesIn when a moves toward b. Equal previous
                    // positions count as both moving in.
                    if (b.prevLateral == a.prevLateral) {
                        bMovesIn = aMovesIn = true;
                    } else if (b.prevLateral < a.prevLateral) {
                        bMovesIn = stepB > 0;
                        aMovesIn = stepA < 0;
                    } else {
                        bMovesIn = stepB < 0;
                        aMovesIn = stepA > 0;
                    }

                    // g is the pusher and h the pushed. With neither moving inward, a pushes only
                    // when it moves and b is still. With both moving in, larger |steerAccum| wins
                    // and ties go to b.
                    if (!bMovesIn && !aMovesIn) {
                        if (stepB == 0 && stepA == 0) {
                            g = b;
                            h = a;
                        } else if (stepB == 0) {
                            g = a;
                            h = b;
                        } else if (stepA == 0) {
                            g = b;
                            h = a;
                        } else {
                            g = b;
                            h = a;
                        }
                    } else if (aMovesIn && !bMovesIn) {
                        g = a;
                        h = b;
                    } else if (!aMovesIn && bMovesIn) {
                        g = b;
                        h = a;
                    } else {
                        if (b.steerAccum == a.steerAccum) {
                            g = b;
                            h = a;
                        } else if (Math.abs(b.steerAccum) > Math.abs(a.steerAccum)) {
                            g = b;
                            h = a;
                        } else {
                            g = a;
                            h = b;
                        }
                    }
                    // pushedAction is h's bump state, 3 when h was right of g; g gets the other one.
                    int pushedAction = h.prevLateral > g.prevLateral ? 3 : 4, pusherAction = h.prevLateral > g.prevLateral ? 4 : 3;
                    // actionForce = (700*|steerAccum|/32768 + 700)*sizes[4]/100. steerAccum 16384 and
                    // sizes[4] 100 give 350+700 = 1050.
                    h.actionForce = 700;
                    h.actionForce *= Math.abs(g.steerAccum);
                    h.actionForce /= 32768;
                    h.actionForce += 700;
                    h.actionForce *= g.sizes[4];
                    h.actionForce /= 100;
                    if (g == GameState.playerRacer && Math.abs(g.lean) == 2) h.actionForce = 1500;
                    // Damage = min(15, |steerAccum|*15 >> 15), at least 1, scaled by sizes[4]%.
                    // steerAccum 16384 gives 7, and sizes[4] 120 turns that into 8.
                    aVal = Math.abs(g.steerAccum);
                    bVal = aVal * 15;
                    maxDamage = 15;
                    aVal = bVal >> 15;
                    if (aVal > maxDamage) aVal = maxDamage;
                    if (aVal <= 0) aVal = 1;
                    aVal = aVal * g.sizes[4];
                    aVal /= 100;
                    h.damage(aVal);
                    g.damage(3);
                    if (g.getHealth() <= 0) {
                        setAction(g, pushedAction == 3 ? 7 : 8);
                        g.actionForce = 1000;
                        g.lateral = h.lateral;
                        GameState.scoreHit(a);
                    }
                    if (h.actionForce < 1050) GameState.startVibration(0, 0, 0);
                    else if (h.actionForce < 1500) GameState.startVibration(300, 1, 0);
                    else GameState.startVibration(500, 2, 0);
                    if (h.getHealth() <= 0) {
                        GameState.startTakedownScene();
                        setAction(h, pushedAction == 3 ? 8 : 7);
                        h.actionForce = 1000;
                    } else {
                        setAction(h, pushedAction);
                        h.recoiling = false;
                        // g recoils with a quarter of h's actionForce only when both survived.
                        if (g.getHealth() > 0) {
                            setAction(g, pusherAction);
                            g.actionForce = h.actionForce / 4;
                            g.recoiling = true;
                        }
                    }
                    g.steerAccum = 0;
                    GameState.onCollision(g, h);
                    // h is pushed out by the larger width plus 10. prevLateral is synced so the next
                    // sweep and crossing test start from the new spot.
                    bVal = g.sizes[5];
                    if (bVal < h.sizes[5]) bVal = h.sizes[5];
                    if (g.prevLateral > h.prevLateral) h.lateral = g.lateral - bVal - 10;
                    else h.lateral = g.lateral + bVal + 10;
                    h.prevLateral = h.lateral;
                    h.steerAccum = 0;
                }
                return true;
            }
        }
        return false;
    }

    private static int quadrantToProgress(int packed) {
        int quadrant = packed >> 14;
        return quadrant >= 0 ? quadrant * 1000 : (4 + quadrant) * 1000;
    }

    private static void changeState(Racer a, int state) {
        if (state == a.action) return;
        if (a == GameState.playerRacer) {
            if (state == 9) a.actionForce = 1500;
            else if (state == 5 || state == 6) a.actionForce = 1000;
            a.steerAccum = a.lateralStep = a.steerStrength = 0;
            setAction(a, state);
        } else if (a.kind == 3 && GameState.playerRacer.action == 9) return;
        else {
            int edgeX = GameState.roadHalfWidth;
            int segmentFlags = GameState.segmentType[a.trackIndex];
            if ((segmentFlags & 0x10) != 0) edgeX >>= 1;
            if (a.lateral < 0) {
                a.lateral = -edgeX;
                setAction(a, 8);
            } else {
                a.lateral = edgeX;
                setAction(a, 7);
            }
            a.actionForce = 1000;
            a.damage(a.getHealth());
            // In mode 3 the event follows typeIndex. Otherwise mode 2 marks a takedown and kind picks
            // the event.
            if (GameState.settings[2] == 3) if (a.typeIndex == 0) GameState.onRaceEvent(25);
            else GameState.onRaceEvent(24);
            else {
                if (GameState.settings[2] == 2) GameState.scoreHit(a);
                if (a.kind == 3) GameState.onRaceEvent(22);
                else if (a.kind == 1) GameState.onRaceEvent(20);
            }
            GameState.startTakedownScene();
        }
    }

    private static void checkTrackObstacles(Racer a, int deltaMs) {
        boolean player = (a == GameState.playerRacer);
        if (GameState.lapCount > GameState.lapTotal) return;

        int wHalf = a.sizes[5] / 2;
        int trf;
        int xc, roadHalfWidth = GameState.roadHalfWidth;
        trf = GameState.segmentType[a.trackIndex];
        xc = (trf & 0xC) >> 2;

        boolean wallLeft = (trf & 0x10) != 0 || (xc == 3 || xc == 2),
                wallRight = (trf & 0x10) != 0 || (xc == 3 || xc == 1);

        if ((trf & 0x10) != 0) {
            xc = -roadHalfWidth / 2 + wHalf;
            trf = roadHalfWidth / 2 - wHalf;
        } else {
            xc = -roadHalfWidth + wHalf;
            trf = roadHalfWidth - wHalf;
        }

        if (a.lateral < xc && wallLeft) {
            a.lateral = xc;
            changeState(a, 5);
            return;
        } else if (a.lateral > trf && wallRight) {
            a.lateral = trf;
            changeState(a, 6);
            return;
        }
        // Lateral span swept since the previous position
        if (a.lateral == a.prevLateral) {
            xc = a.lateral - wHalf;
            trf = a.lateral + wHalf;
        } else {
            if (a.lateral > a.prevLateral) {
                xc = a.prevLateral - wHalf;
                trf = a.lateral + wHalf;
            } else {
                xc = a.lateral - wHalf;
                trf = a.prevLateral + wHalf;
            }
        }

        int objectCode;
        boolean fromPrevious = false;
        if ((objectCode = GameState.segmentObjects[a.trackIndex]) == 0 && a.trackIndex > 0) {
            objectCode = GameState.segmentObjects[a.trackIndex - 1];
            fromPrevious = true;
        }
        if (objectCode == 0) return;

        int objectType = objectCode & 0xF000;
        boolean pf = (a.flags & 4) != 0;
        int mirrored = objectCode & 0x800;
        int index = objectCode & 0x7FF;
        if (objectType == 0x5000 && player) {
            int pair = GameState.objectGroupParams[index];
            int activePiece1 = (pair & 0x7F) >> 0, activePiece2 = (pair & 0x3F80) >> 7;
            int sides = (pair & 0xC000) >> 14;
            boolean allowStrike = sides == 2 || sides == 3, allowGrind = sides == 1 || sides == 3;
            for (int piece = 0; piece < GameState.objectGroupSizes[index]; piece++) {
                if (piece != activePiece1 && piece != activePiece2) continue;
                short[] pieceData = GameState.objectGroups[index][piece];
                boolean canStartGrind = !(a.prevTrackIndex == a.trackIndex && a.progress > 500);
                if (pieceData[0] == 3 && !fromPrevious) {
                    if (pieceData[2] == 0 && pieceData[1] == pieceData[3]) {
                        int edge = pieceData[1];
                        if (mirrored != 0) edge = -edge;
                        if (sides != 0 && xc <= edge && trf >= edge) {
                            boolean startedGrind = false;
                            if (canStartGrind && (a.lean == 0 || (a.lateral > edge - 50 && a.lateral < edge + 50)) && allowGrind) {
                                changeState(a, 9);
                                startedGrind = true;
                            }
                            if (!startedGrind && allowStrike) {
                                if (a.lateral > 0) {
                                    a.lateral = edge - wHalf;
                                    // prevLateral is synced so the next sweep doesn't re-cross the edge.
                                    a.prevLateral = a.lateral;
                                    changeState(a, 6);
                                } else {
                                    a.lateral = edge + wHalf;
                                    a.prevLateral = a.lateral;
                                    changeState(a, 5);
                                }
                            }
                        }
                    }
                } else if (pieceData[0] == 1 && !fromPrevious) {
                    int start = pieceData[1];
                    int end = start + pieceData[3];
                    if (mirrored != 0) {
                        start = -start;
                        end = -end;
                    }
                    if (pieceData[2] == 0 && sides != 0 && rangesOverlap(xc, trf, start, end)) {
                        boolean startedGrind = false;
                        if (canStartGrind && (a.lean == 0 || rangesOverlap(a.lateral - 50, a.lateral + 50, start, end)) && allowGrind) {
                            changeState(a, 9);
                            startedGrind = true;
                        }
                        if (!startedGrind && allowStrike) {
                            if (a.lateral > 0) {
                                a.lateral = start - wHalf - pieceData[3] / 2;
                                a.prevLateral = a.lateral;
                                changeState(a, 6);
                            } else {
                                a.lateral = start + wHalf + pieceData[3] / 2;
                                a.prevLateral = a.lateral;
                                changeState(a, 5);
                            }
                        }
                    }
                } else if (pieceData[0] == 2) {
                    // 3-point lns.
                    int[] pointX = new int[3], pointLowBits = new int[3], pointProgress = new int[3];
                    pointX[0] = pieceData[1];
                    pointX[1] = pieceData[3];
                    pointX[2] = pieceData[5];
                    pointLowBits[0] = pieceData[2] & 0x1FFF;
                    pointLowBits[1] = pieceData[4] & 0x1FFF;
                    pointLowBits[2] = pieceData[6] & 0x1FFF;
                    pointProgress[0] = quadrantToProgress(pieceData[2]);
                    pointProgress[1] = quadrantToProgress(pieceData[4]);
                    pointProgress[2] = quadrantToProgress(pieceData[6]);
                    if (mirrored != 0) for (int k = 0; k < 3; k++) pointX[k] = -pointX[k];
                    int first = -1, second = -1;
                    for (int k = 0; k < 3; k++) {
                        if (!(pointLowBits[k] == 0)) continue;
                        if (first == -1) first = k;
                        else if (second == -1) second = k;
                        else second = first = -1;
                    }
                    if (first != -1 && second != -1 && rangesOverlap(a.lateral - wHalf, a.lateral + wHalf, pointX[first], pointX[second])) {
                        int from = pointProgress[first];
                        int to = pointProgress[second];
                        if (to < from) {
                            from = pointProgress[second];
                            to = pointProgress[first];
                        }
                        int pos = (fromPrevious ? 1000 : 0) + a.progress;
                        if (pos >= from && pos < to) {
                            if (a.lateral > 0) changeState(a, 6);
                            else changeState(a, 5);
                        }
                    }
                }
            }
        } else if (objectCode == 0x1000 && a.progress < 500) {
            if (pf) changeState(a, 9);
        } else if (objectCode != 0x1001 && (objectCode != 0x1000 || a.progress < 500)) {
            if (objectType == 0x3000 && !fromPrevious && a.kind == 0) {
                byte effectChunk = -1, effectImage = -1, effectAnim = -1;
                int propX = GameState.spawnLaterals[index];
                int type = GameState.spawnProps[index] & 0xFF;
                int propSize = GameState.propWidths[type];
                xc = a.prevProgress;
                if (a.prevTrackIndex < a.trackIndex) xc = 0;
                if ((a.progress >= 500 + (propSize / 2 + a.sizes[6] / 2) || xc <= 500 - (propSize / 2 + a.sizes[6] / 2) || xc >= a.progress) && rangesOverlap(a.lateral - wHalf, a.lateral + wHalf, propX - (propSize >> 1), propX + (propSize >> 1))) {
                    // Offset as a percent of combined half widths. With an offset of 50, wHalf 100
                    // and width 200, offsetX is 25 and offsetY is 85, before speed scaling and
                    // division by 10 times the half width.
                    GameState.offsetX = (propX - a.lateral) * 100 / (wHalf + (propSize >> 1));
                    GameState.offsetY = 110 - Math.abs(GameState.offsetX);
                    GameState.offsetX = (GameState.offsetX * (GameState.playerRacer.speed >> 8));
                    GameState.offsetY = (GameState.offsetY * (GameState.playerRacer.speed >> 8));
                    GameState.offsetX = (GameState.offsetX / (10 * (propSize >> 1)));
                    GameState.offsetY = (GameState.offsetY / (10 * (propSize >> 1)));
                    GameState.playEffect(10, 1);
                    int kindFlags = GameState.propFlags[type];
                    if ((kindFlags & 2) != 0 && GameState.propExtras[type] != null) {
                        effectChunk = GameState.propExtras[type][0];
                        effectImage = GameState.propExtras[type][1];
                        effectAnim = GameState.propExtras[type][2];
                        GameState.segmentObjects[a.trackIndex] = -4096;
                        GameState.offsetScale = 0;
                    }
                    if (a.lean != 0 && !rangesOverlap(a.lateral - 50, a.lateral + 50, propX - propSize / 2, propX + propSize / 2)) {
                        if ((kindFlags & 2) == 0)
                            if (a.lean > 0) changeState(a, 6);
                            else changeState(a, 5);
                    } else {
                        if ((kindFlags & 2) == 0) {
                            changeState(a, 9);
                        }
                    }
                    if (effectChunk >= 0) {
                        GameState.playerRacer.parts[3].chunk = GameState.pakChunks[effectChunk];
                        GameState.playerRacer.parts[3].currentImage = GameState.frameImages[effectImage][0];
                        GameState.playerRacer.parts[3].play(effectAnim);
                        GameState.playerRacer.parts[3].flipAllowed = mirrored == 0;
                        if ((kindFlags & 1) != 0) {
                            // Flag 1 costs 33% of the next gear's speed entry, floored at 0.
                            a.speed -= a.targetSpeeds[a.gear + 1] * 33 / 100;
                            if (a.speed < 0) a.speed = 0;
                        }
                        GameState.onRaceEvent(9);
                    }
                }
            }
        } else if (a.isOffRoad()) {
            a.lateral = a.getEdgeLimit() * (a.lateral > 0 ? 1 : -1);
            if (a.lateral > 0) changeState(a, 6);
            else changeState(a, 5);
        }
    }

    /**
     * Resets actionTime and hitSide, so callers set hitSide afterwards.
     */
    private static void setAction(Racer a, int nAction) {
        a.action = (byte) nAction;
        a.actionTime = -1;
        a.hitSide = 0;
    }

    public static final void loadSpritePacks() {
        for (int i = 120; i <= 127; i++)
            GameState.pakBytes[i] = GameState.loadPackEntry("/S" + (i - 120) + ".pak", 0);
    }

    public static final void setVariant(int variant) {
        for (int i = 120; i <= 127; i++) {
            GameState.loadImageFrame(i, variant, 1);
            backgroundVariant = variant;
        }
    }

    private static void drawSpriteRows(int px, int py) {
        clearScreen();
        for (loopIndex = 120; loopIndex <= 127; loopIndex++) {
            GameState.drawImage(GameState.frameImages[loopIndex][backgroundVariant], px, py + (loopIndex - 120) * 22, 17);
        }
        GameState.drawHeaderBar(0, 198);
    }
}
