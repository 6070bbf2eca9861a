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
	public static int subAnimTick = 0;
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
	public static int fadeTimer;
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
	public static boolean modeSelected;
	/** Step counter of the garage loader (state 34). */
	public static int pageIndex;
	/** Minimum time the splash stays, in ms. */
	public static int titleTimer;
	public static boolean blinkPhase;
	/** Progress through the main-menu cheat key sequence. */
	public static int cheatStep;
	public static int labelId = 0;
	public static int column = 0;
	public static int delay = 0;
	public static int attackStep = 0;

	public static Image background;
	public static int cameraRight;
	public static int pendingRedraw;
	public static int cameraOffset;
	public static int buttonFlags;
	public static int animationPhase;
	public static int coinCount;
	public static int bankLeft;
	public static int cooldown;
	public static int bankRight;
	public static int comboCount;
	// Direction of the course-strip slide in drawGameBoard: true after up, false after down.
	public static boolean slideRight;
	// Set by buildGameScreen; nothing reads it.
	public static boolean stopped;
	public static int width = 0;
	public static int scoreSlot = 0;
	public static int previousSetting = 0;
	public static int cursorCol;
	public static Image bufferImage;
	public static int mode;
	public static int posX2;
	public static int posY2;
	public static int startX2;
	public static int startY2;
	public static int startX4;
	public static int startY4;
	public static int bottomY;
	public static int bottomY2;
	public static int offsetX;
	public static int offsetY;
	public static short[] shortBuffer;
	// Image variant drawn for the background strips 120..127.
	// y of each about-screen label (loadTextLines, scrollTextLines).
	public static int[] aboutLineY;
	// One-shot full repaint, set by the builders and cleared by the screen that repaints.
	public static boolean forceRedraw;

	/**
	 * Runs once per frame: timing, music for the state, then dispatch on GameState.screen. Some cases
	 * fall through on purpose, so a setup state (0, 5, 7, 9, 13, 24, 31, 33, 35, 37, 40) does its
	 * one-time work and the next state's handler runs in the same frame.
	 */
	public static void updateFrame() {

		GameState.setClipRect(0, 0, 176, 220);
		blinkPhase = !blinkPhase;

		// frame update.
		GameState.startTime = GameState.startMillis;
		GameState.startMillis = System.currentTimeMillis();
		// Milliseconds since the previous frame: 1000 then 1050 gives 50.
		GameState.frameStep = (int) (GameState.startMillis - GameState.startTime);

		GameState.frameMillis += (long)GameState.frameStep ;
		GameState.frameCount++;
		// Counts down to -1. Menus hide the selection bar while it is >= 1, so 11 hides it for
		// about 11 frames.
		if (GameState.scrollPos >= 0)
			GameState.scrollPos--;

		// States 29–34 need the race packs: the first entry loads them and plays track 0, and a
		// later entry with packs loaded switches to track 1. Other states 5–39, except 24 and 25,
		// restart track 0 if nothing or another track is playing.
		if (GameState.screen >= 29 && GameState.screen <= 34 && !GameState.menuLoaded && stateChanged) {
			GameState.loadMenuImages();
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

		// Cleared before dispatch, so a handler that sets it this frame is seen by the music
		// checks on the next frame. Music therefore changes only in the frame after a state
		// switch.
		stateChanged = false;
		switch (GameState.screen) {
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
			handleMainMenu();
			break;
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
			handleLevelSelect();
			break;
		case 9:
			loadOptionImages();
		case 10:
			handleOptionsMenu();
			break;
		case 11:
			buildMainMenu();
			break;
		case 12:
			drawGameBoard();
			break;
		case 13:
			loadSubmenuImages();
		case 14:
			handleSubMenu();
			break;
		case 35:
			loadImages();
		case 15:
			drawOptionsMenu();
			break;
		case 16:
		case 18:
		case 19:
			handleCarSelect();
			break;
		case 17:
			buildSummaryMenu();
			break;
		case 20:
		case 22:
		case 23:
			updateMenuScreen();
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
			advanceProgress();
			break;
		case 27:
			showInfoScreen();
			break;
		case 28:
			drawHelpScreen();
			break;
		case 33:
			buildGameScreen();
		case 29:
			drawPlaySetup();
			break;
		case 30:
			drawLevelSelect();
			break;
		case 31:
			buildHighScoreMenu();
		case 32:
			drawResultMenu();
			break;
		case 34:
			buildSettingsMenu();
			break;
		case 36:
			showIntroText();
			break;
		case 37:
			loadTextLines();
		case 38:
			scrollTextLines();
			break;
		case 39:
			drawStartMenu();
			break;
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

		// Outside states 44, 45 and 47 the resume flag lasts at most one frame. The title handler
		// reads it before this point.
		if (GameState.screen != 44 && GameState.screen != 47 && GameState.screen != 45) {
			GameState.exitRequested = false;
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
			if (GameState.spawnCursor == 0 && GameState.lapCount <= GameState.lapTotal) {
				GameState.lapCount++;
				GameState.spareCounter = 3000;
			}

			int data = GameState.segmentObjects[GameState.spawnCursor];
			// The top four bits give the entry kind: 0x6000 spawns an object, 0x7000 is a trigger.
			// The low 11 bits (0–2047) index the object tables. No objects spawn in the last 50
			// entries of the final lap.
			if ((data & 0xf000) == 24576
					&& (GameState.lapCount != GameState.lapTotal || GameState.spawnCursor + 50 < GameState.trackLength)) {
				int id = (int) (data & 2047);
				short cid = GameState.spawnParams[id];
				int type = GameState.spawnProps[id] & 255;

				// Type 1 and 4 objects can be dropped on any lap but the final one. A larger lap
				// leaves fewer draws >= lap, so they are dropped less often as laps go on.
				if ((GameState.propExtras[type][2] == 4 || GameState.propExtras[type][2] == 1)
						&& GameState.lapCount != GameState.lapTotal && GameState.randomRange(0, 5) >= GameState.lapCount) {
					// Advance with wrap here, because continue skips the common advance below.
					GameState.spawnCursor++;
					if (GameState.spawnCursor == GameState.trackLength)
						GameState.spawnCursor = 0;
					continue;
				}

				// Takes the first free slot. If every slot is active, the object is not spawned
				// and the cursor still moves on.
				for (int i = 0; i < GameState.trafficRacers.length; i++) {
					if (GameState.trafficRacers[i].visible == false) {
						GameState.trafficRacers[i].visible = true;
						GameState.trafficRacers[i].flags = 0;
						GameState.trafficRacers[i].bounce = 0;
						// Placed 20 entries ahead, wrapped: with length 1000, cursor 990 gives
						// position 10.
						GameState.trafficRacers[i].trackIndex = GameState.spawnCursor + 20;
						if (GameState.trafficRacers[i].trackIndex >= GameState.trackLength)
							GameState.trafficRacers[i].trackIndex -= GameState.trackLength;
						GameState.trafficRacers[i].progress = 0;
						GameState.trafficRacers[i].lateral = cid;
						GameState.trafficRacers[i].bindFrames(5 + type);
						GameState.trafficRacers[i].auxByte = GameState.propExtras[type][2];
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

		if (GameState.exitRequested) {
			clearScreen();

			GameState.closeStream();
			GameState.step = 0;
			GameState.unloadGameAssets( GameState.screen != 3 ) ;

			return;
		}

		// The splash image is decoded only once, and its pack buffer is dropped right after
		// decoding.
		if (GameState.screen == 1 && GameState.step == 0) {
			if (GameState.frameImages[0][0] == null) {
				GameState.pakBytes[0] = GameState.loadPackEntry("/V.pak", 0);
				GameState.loadImageFrame(0, 0, 1);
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
			// subAnimTick is reused as the starting main-menu cursor: 0, or 4 when coming from
			// state 3. Line 367 reads it.
			subAnimTick = 0;
			if (GameState.screen == 1) {
				GameState.screen = 4;
				GameState.selection = 0;
			} else if (GameState.screen == 3) {
				subAnimTick = 4;
				stateChanged = true;
				GameState.screen = 7;

			} else if (GameState.screen == 2) {
				GameState.animMain.chunk = GameState.pakChunks[1];
				GameState.animMain.variant = 0;
				if (GameState.saveLoaded == true) {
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
					// With no mode chosen, the stack is reset with the main menu (7) at depth 0,
					// the mode menu (9) is opened on top, and the game parameters are cleared.
					if (!modeSelected) {
						GameState.screen = 7;

						GameState.pushScreen();

						GameState.stackDepth = 0;
						GameState.screenStack[GameState.stackDepth] = GameState.screen;
						GameState.selectionStack[GameState.stackDepth] = 0;

						GameState.screen = 9;
						GameState.pushScreen();

						for (loopIndex = 0;loopIndex < 12;loopIndex++)
							GameState.settings[loopIndex] = 0;

						setVariant(0x0001);

					} else
						GameState.screen = 7;
				}
				GameState.saveLoaded = false;
			}

			GameState.releaseImage( 0 );

			System.gc() ;

			if (GameState.screen == 7) {
				GameState.selection = subAnimTick;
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
	private static void handleMainMenu() {

		clearScreen();

		GameState.drawByteText(GameState.textLines[90], 0, 88, 55, 17);

		// set color for font.
		GameState.drawPairSlots(-1, 87);

		int x = 78;
		int y = 110;

		for (loopIndex = 0; loopIndex < 2; loopIndex++) {

			// draw menu string.
			GameState.drawByteText(GameState.textLines[86 - loopIndex], 0, x, y + (GameState.glyphMetrics[0][1] * loopIndex), 20);

			if (loopIndex == GameState.selection)
				GameState.drawByteText(GameState.textLines[1], 0, x - 5, y + (GameState.glyphMetrics[0][1] * loopIndex), 24);
		}

		if (GameState.keysPrev[1] < 0) { // top.
			// Up and down wrap between the two items.
			GameState.selection = GameState.selection == 0 ? 1 : GameState.selection - 1;
		} else if (GameState.keysPrev[2] < 0) { // bottom.
			GameState.selection = GameState.selection == 1 ? 0 : GameState.selection + 1;
		} else if (GameState.keysPrev[7] < 0 || GameState.keysPrev[8] < 0) { // select key.
			if (GameState.selection == 0)
				GameState.musicSetting = 1;
			else
				GameState.musicSetting = 0;
			GameState.volumeLevel = GameState.volumeSteps[GameState.musicSetting];

			GameState.animMain.chunk = GameState.pakChunks[1];
			GameState.animMain.variant = 0;

			// update.
			stateChanged = true;
			GameState.screen = 5;
			GameState.selection = 0;

			cMIDlet.gameScreen.keyReleased(-7);

		}
	}

	/** Waits for a key, then opens the main menu. */
	private static void handleIntro() {

		drawSpriteRows(88, 22);

		// Bit 1 of frameCount flips every two frames, so the prompt shows for 2 frames and hides
		// for 2.
		if ((GameState.frameCount & 2) != 0) {
			GameState.drawByteText(GameState.textLines[91], 1, 88, 200, 17);
		}

		if (GameState.anyKeyHeld() == true) {
			stateChanged = true;
			GameState.screen = 7;
			GameState.selection = 0;
			GameState.stackDepth = 0;
			GameState.screenStack[GameState.stackDepth] = GameState.screen;

			for (loopIndex = 0;loopIndex < 12;loopIndex++)
				GameState.settings[loopIndex] = 0;

			for (loopIndex = 120;loopIndex <= 121;loopIndex++)
				GameState.releaseImage( 1 );

			System.gc()	;
			setVariant(0x0001);
		}
	}

	/** Renders the main menu labels in normal and highlighted style and frees the race packs. */
	private static void loadMenuImages() {

		// Images 0–6 are plain labels from texts[2..8] and 7–13 the same labels in style 2. The
		// cursor row uses 7 + index.
		GameState.sprites = new Image[14];

		GameState.animMain.chunk = GameState.pakChunks[0];
		GameState.animMain.variant = 0;
		for (loopIndex = 0; loopIndex < 7; loopIndex++) {
			subAnimTick = 2 + loopIndex;
			GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[subAnimTick], 0, 20);
		}

		GameState.animMain.chunk = GameState.pakChunks[0];
		GameState.animMain.variant = 2;
		for (loopIndex = 7; loopIndex < 14; loopIndex++) {
			subAnimTick = 2 + loopIndex - 7;
			GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[subAnimTick], 0, 20);
		}

		GameState.scrollPos = 11;
		modeSelected = false;

		releaseImages();

		unloadPacks();

		stateChanged = true;
		GameState.clearKeyState();

		GameState.screen = 8;
	}

	/** Main menu: opens the selected entry; also watches for a key sequence that unlocks everything. */
	private static void handleLevelSelect() {

		drawSpriteRows(88, 22);

		GameState.drawPairSlots(-1, 87);

		if (GameState.scrollPos < 1)
			GameState.drawSlot(27, 68, GameState.glyphMetrics[0][1] + 2, true);

		// draw items.
		int startCoord = 68;
		for (loopIndex = 0; loopIndex < 7; loopIndex++) {
			subAnimTick = (loopIndex == GameState.selection) ? (7 + loopIndex) : (0 + loopIndex);
			GameState.drawImage(GameState.sprites[subAnimTick], 38 + GameState.computeScroll(loopIndex), startCoord + ((GameState.glyphMetrics[0][1] + 2) * loopIndex), 6);
		}

		// A positive result opens the entry and zero feeds the key sequence. A negative result is
		// ignored, because this is the root menu.
		loopIndex = GameState.updateMenuSelection(7);
		if (loopIndex > 0) {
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
				pageIndex = 0;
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
			GameState.pushScreen();
		} else if (loopIndex == 0) {

			// Keys 5, 6, 6, 5 arm the sequence. Key 5 then unlocks everything and sets money to
			// 10,000,000, while key 6 adds 10,000. A wrong key 5 or 6 restarts it; other keys
			// leave the step unchanged.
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
					GameState.saveDisabled = true;
					cheatStep = 0;
					GameState.totalScore = 10000000;
					GameState.engineLevel = 10;
					GameState.turboLevel = 8;
					GameState.tireLevel = 4;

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
	private static void loadOptionImages() {

		// Images 0–3 are mode labels, with locked ones in style 1 and a "~ " prefix. 4–7 are
		// highlighted labels, 8–11 descriptions from texts[38..41], and 12 the heading.
		GameState.sprites = new Image[13];

		modeSelected = false;
		for (loopIndex = 0; loopIndex < 4; loopIndex++) {
			if (loopIndex < GameState.tireLevel) {
				GameState.animMain.chunk = GameState.pakChunks[0];
				GameState.animMain.variant = 0;
			} else {
				GameState.animMain.chunk = GameState.pakChunks[0];
				GameState.animMain.variant = 1;
			}
			subAnimTick = 10 + loopIndex;

			if (loopIndex < GameState.tireLevel)
				GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[subAnimTick], 0, 20);
			else {
				String temp;
				temp = "~ " + new String(GameState.textLines[subAnimTick]);

				GameState.sprites[loopIndex] = GameState.createTextImage(temp, 0, 20);
			}
		}

		GameState.animMain.chunk = GameState.pakChunks[0];
		GameState.animMain.variant = 2;
		for (loopIndex = 4; loopIndex < 8; loopIndex++) {
			subAnimTick = 10 + loopIndex - 4;
			GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[subAnimTick], 0, 20);
		}

		GameState.animMain.chunk = GameState.pakChunks[1];
		GameState.animMain.variant = 0;
		for (loopIndex = 8; loopIndex < 12; loopIndex++) {
			subAnimTick = 38 + loopIndex - 8;

			byte data[] = GameState.wrapText(GameState.textLines[subAnimTick], 1, 174, 34);

			GameState.sprites[loopIndex] = GameState.renderTextImage(data, 1, 17);
		}

		GameState.animMain.chunk = GameState.pakChunks[0];
		GameState.animMain.variant = 0;
		int idx = 9;
		// loopIndex is 12 here, left over from the loop above.
		GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[idx], 0, 20);

		GameState.clearKeyState();

		GameState.scrollPos = 11;
		stateChanged = true;
		GameState.screen = 10;
	}

	/** Mode menu: starts the selected mode. */
	private static void handleOptionsMenu() {

		drawSpriteRows(88, 22);

		GameState.graphics.setColor(153);
		GameState.graphics.fillRect(0, 155, 176, 42 );

		GameState.drawPairSlots(83, 87);

		int ax = 88;
		int ay = 57;
		GameState.drawImage(GameState.sprites[12], ax, ay, 17);

		if (GameState.scrollPos < 1) {

			GameState.drawSlot(27, 86, GameState.glyphMetrics[0][1] + 2, true);

			int id = 8 + GameState.selection;
			GameState.drawImage(GameState.sprites[id], 88, 159, 17);
		}

		int bx;
		int wStop = 2;
		int startCoord = 86;
		// The "new" flag of the entry under the cursor is cleared, so only the other new entries
		// blink.
		if ((GameState.tireBits & (1 << GameState.selection)) != 0) {
			GameState.tireBits ^= (1 << GameState.selection);
		}
		for (loopIndex = 0; loopIndex < 4; loopIndex++) {
			subAnimTick = (loopIndex == GameState.selection) ? (4 + loopIndex) : (0 + loopIndex);
			bx = 38 + GameState.computeScroll(loopIndex);
			if ((GameState.tireBits & (1 << loopIndex)) != 0 && (GameState.frameCount & 2) != 0) {
				GameState.animB.chunk = GameState.pakChunks[3];
				moveCursor(14, 28, startCoord + (wStop + GameState.glyphMetrics[0][1]) * loopIndex);
			}
			if (loopIndex < GameState.tireLevel)
				GameState.drawImage(GameState.sprites[subAnimTick], bx, startCoord + ((wStop + GameState.glyphMetrics[0][1]) * loopIndex), 6);
			else {
				GameState.drawImage(GameState.sprites[subAnimTick], bx - 9, startCoord + ((wStop + GameState.glyphMetrics[0][1]) * loopIndex), 6);
			}
		}

		loopIndex = GameState.updateMenuSelection(GameState.tireLevel);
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
				GameState.settings[1] = GameState.randomRange(0, GameState.turboLevel );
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
				GameState.settings[1] = GameState.randomRange(0, GameState.turboLevel );
				stateChanged = true ;
				GameState.screen = 41;
				break;
			}
			GameState.pushScreen();
		} else if (loopIndex < 0)
			GameState.popScreen();
	}

	/** Renders the price menu labels in normal and highlighted style. */
	private static void loadSubmenuImages() {

		// Images 0–2 are prices, 3–5 the highlighted prices, and 6 (loopIndex after the loop) the
		// heading.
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
		int idx = 34;
		GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[idx], 0, 20);

		GameState.clearKeyState();

		GameState.scrollPos = 11;
		stateChanged = true;
		GameState.screen = 14;
	}

	/** Price menu: stores the choice and moves on to state 34. */
	private static void handleSubMenu() {

		drawSpriteRows(88, 22);

		GameState.drawPairSlots(83, 87);

		if (GameState.scrollPos < 1)
			GameState.drawSlot(27, 86, GameState.glyphMetrics[0][1] + 6, true);

		GameState.drawImage(GameState.sprites[6], 88, 57, 17);

		int wStop = 6;
		int startCoord = 86;
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			subAnimTick = (loopIndex == GameState.selection) ? (3 + loopIndex) : (0 + loopIndex);
			GameState.drawImage(GameState.sprites[subAnimTick], 38 + GameState.computeScroll(loopIndex), startCoord + ((wStop + GameState.glyphMetrics[0][1]) * loopIndex), 6);
		}

		loopIndex = GameState.updateMenuSelection(3);
		if (loopIndex > 0) {
			pageIndex = 0;
			// Stores the chosen price row, 0–2.
			GameState.settings[3] = GameState.selection;
			stateChanged = true ;
			GameState.screen = 34 ;
			GameState.pushScreen();
		} else if (loopIndex < 0)
			GameState.popScreen();
	}

	/** Releases all race packs. */
	private static void unloadPacks() {
		// Repeated calls do nothing until the packs are loaded again.
		if (GameState.menuLoaded == false)
			return;
		GameState.menuLoaded = false;
		for (int i = 0; i < 10; i++) {
			for (subAnimTick = 0; subAnimTick < GameState.menuSpriteIds[i].length; subAnimTick++) {
				GameState.releaseImage(GameState.menuSpriteIds[i][subAnimTick]);
				GameState.pakBytes[GameState.menuSpriteIds[i][subAnimTick]] = null;
			}
		}
		for (int i = 0; i < 10; i++)
			GameState.pakChunks[5 + i] = null;

		System.gc();
	}

	/** Builds the preview strip of each of the 8 courses; locked courses show their price. */
	private static void loadAllPacks() {
		// Built only once while assetsLoaded stays true. Race packs and images are freed
		// first to make room.
		if (GameState.assetsLoaded == true)
			return;

		unloadPacks();
		releaseImages();

		GameState.assetsLoaded = true;
		for (int i = 0; i < 8; i++)
			GameState.pakBytes[44 + i] = GameState.loadPackEntry("/K.pak", i);

		GameState.closeStream();
		Image img = null;
		// GameState.graphics points at each 176×31 strip so the shared draw helpers paint into it. It
		// is restored at the end.
		Graphics buffer = GameState.graphics;
		for (int i = 0; i < 8; i++) {
			img = Image.createImage(176, 31);
			GameState.graphics = img.getGraphics();

			if (i < GameState.turboLevel) {

				GameState.pakBytes[4 + i] = GameState.loadPackEntry("/L" + i + ".pak", 0);
				Image tmp = GameState.loadImageFrame(4 + i, 0, 0);
				GameState.pakBytes[4 + i] = null;

				// The L pack image fills the left half and the R pack image starts at x 88. Both
				// are shifted up by partPrices[i].
				GameState.drawImage(tmp, 0, 0 - GameState.partPrices[i] , 20);

				GameState.pakBytes[112 + i] = GameState.loadPackEntry("/R" + i + ".pak", 0);
				tmp = GameState.loadImageFrame(112 + i, 0, 0);
				GameState.pakBytes[112 + i] = null;

				GameState.drawImage(tmp, 88, 0 - GameState.partPrices[i] , 20);
			} else {

				GameState.fillRectColor( 0 , 0 , 0 , 176 , 31 ) ;

				String name = new String(GameState.textLines[93]) + " " + (GameState.turboThresholds[i]) + " $";

				GameState.animMain.chunk = GameState.pakChunks[0];
				GameState.animMain.variant = 0;
				GameState.drawText(name, 0, 88, 13, 3);
			}

			// Strip i is kept as frameImages[4 + i][0]. pakBytes[44..51] keep the K.pak entries.
			GameState.frameImages[4 + i][0] = img;
			img = null;
			System.gc();
		}

		GameState.graphics = buffer;
		GameState.closeStream();

	}

 
	/**
	 * Runs once per pending request, because the flag is cleared first. It releases slots 4..11
	 * and 112..119 and drops 44..51.
	 */
	private static void releaseImages() {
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
 
	private static void buildMainMenu() {
		drawSpriteRows(88, 21);
		loadAllPacks();
		// Layout: 0-7 plain labels, 8-15 highlighted labels, 16-23 descriptions, 24-31 and 32-39
		// footer lines, 40 money.
		GameState.sprites = new Image[41];
		for (loopIndex = 0; loopIndex < 8; loopIndex++) {
			if (loopIndex < GameState.turboLevel) {
				GameState.animMain.chunk   = GameState.pakChunks[0];
				GameState.animMain.variant = 0;
			} else {
				GameState.animMain.chunk   = GameState.pakChunks[0];
				GameState.animMain.variant = 1;
			}
			labelId = 119 + loopIndex;
			// Locked entries get the "~ " prefix and are built with createTextImage instead of
			// renderTextImage.
			if (loopIndex < GameState.turboLevel)
				GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[labelId], 0, 20);
			else {
				String label = "~ " + new String(GameState.textLines[labelId]);
				GameState.sprites[loopIndex] = GameState.createTextImage(label, 0, 20);
			}
		}
		GameState.animMain.chunk   = GameState.pakChunks[0];
		GameState.animMain.variant = 2;
		// These reuse text ids 119..126 with variant 2, as the highlighted copies of entries 0-7.
		for (loopIndex = 8; loopIndex < 16; loopIndex++) {
			labelId = 119 + loopIndex - 8;
			GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[labelId], 0, 20);
		}
		GameState.animMain.chunk   = GameState.pakChunks[0];
		GameState.animMain.variant = 2;
		for (loopIndex = 16; loopIndex < 24; loopIndex++) {
			labelId = 127 + loopIndex - 16;
			GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[labelId], 0, 20);
		}
		GameState.animMain.chunk   = GameState.pakChunks[1];
		GameState.animMain.variant = 0;
		for (loopIndex = 24; loopIndex < 32; loopIndex++) {
			// metric picks the footer text block, 135.. or 143...
			if (GameState.metric)
				labelId = 135 + loopIndex - 24;
			else
				labelId = 143 + loopIndex - 24;
			String label = new String(GameState.textLines[152]) + " : " + new String(GameState.textLines[labelId]);
			GameState.sprites[loopIndex] = GameState.createTextImage(label, 1, 20);
		}
		GameState.animMain.chunk   = GameState.pakChunks[1];
		GameState.animMain.variant = 0;
		for (loopIndex = 32; loopIndex < 40; loopIndex++) {
			labelId = 80 + GameState.partTiers[loopIndex - 32];
			String label = new String(GameState.textLines[151]) + " : " + new String(GameState.textLines[labelId]);
			GameState.sprites[loopIndex] = GameState.createTextImage(label, 1, 20);
		}
		GameState.animMain.chunk   = GameState.pakChunks[2];
		GameState.animMain.variant = 0;
		GameState.sprites[40] = GameState.createTextImage(new String(GameState.totalScore + " $"), 2, 20);
		GameState.loadImageFrame(44, 0, 1);
		GameState.clearKeyState();
		GameState.scrollPos = 11;
		stateChanged = true;
		GameState.screen = 12;
	}
 
	private static void drawGameBoard() {
		GameState.setClipRect(0, 0, 176, 220);
		// The static frame is repainted only when idle, at scrollPos 10, or when forced. Other
		// slide frames repaint just the strip at y 19.
		if (GameState.scrollPos <= 0 || GameState.scrollPos == 10 || forceRedraw) {
			drawSpriteRows(88, 21);
			GameState.drawPairSlots(83, 87);
			GameState.drawHeaderBar(0, 17);
			GameState.drawHeaderBar(0, 51);
			GameState.drawHeaderBar(0, 176);
			GameState.drawHeaderBar(0, 188);
		}
		if (GameState.scrollPos <= 0)
			GameState.drawImage(GameState.frameImages[4 + GameState.selection][0], 0, 19, 20);
		else {
			GameState.setClipRect(0, 19, 176, 31);
			if (slideRight) {
				// Multiplying before dividing keeps the offset exact. For example, scrollPos 11
				// gives 31 and scrollPos 5 gives 155/11 = 14, so the strip slides from 31 down to
				// 0.
				loopIndex   = GameState.scrollPos * 31 / 11;
				// Frame slots 4..11 wrap at both ends. Going right pairs the current slot with the
				// next one (7 wraps to slot 4). Going left pairs it with the previous one (0 wraps
				// to slot 11).
				fadeTimer   = 4 + (( GameState.selection == 7 ) ? 0 : GameState.selection + 1);
				attackStep  = 4 + GameState.selection;
			} else {
				// This mirrors the right slide, with the offset running from 0 up to 31.
				loopIndex   = 31 - (GameState.scrollPos * 31 / 11);
				fadeTimer   = 4 + GameState.selection;
				attackStep  = 4 + (( GameState.selection == 0 ) ? 7 : GameState.selection - 1);
			}
			GameState.drawImage(GameState.frameImages[fadeTimer][0], 0, 19 + loopIndex, 36);
			GameState.drawImage(GameState.frameImages[attackStep][0], 0, 19 + loopIndex, 20);
			GameState.setClipRect(0, 0, 176, 220);
		}
		GameState.drawImage(GameState.sprites[16 + GameState.selection], 172, 50, 10);
		if (GameState.scrollPos <= 0 || GameState.scrollPos == 10 || forceRedraw) {
			GameState.drawSlot(12, 64, GameState.glyphMetrics[0][1], GameState.selection < GameState.turboLevel);
			GameState.drawImage(GameState.sprites[40], 176, 189, 24);
			GameState.drawImage(GameState.sprites[32 + GameState.selection], 6, 176, 20);
			GameState.drawImage(GameState.sprites[24 + GameState.selection], 170, 176, 24);
			// The done bit of the entry being viewed is cleared once it has been shown.
			if ((GameState.turboBits & 1 << GameState.selection) != 0)
				GameState.turboBits &= ~(1 << GameState.selection);
			for (loopIndex = 0; loopIndex < 8; loopIndex++) {
				labelId = loopIndex;
				// Only an unlocked selected entry switches to its highlighted image at index +8.
				if (loopIndex == GameState.selection && loopIndex < GameState.turboLevel)
					labelId = loopIndex + 8;
				// The marker is drawn only while bit 1 of frameCount is set.
				if ((GameState.turboBits & 1 << loopIndex) != 0 && (GameState.frameCount & 2)!= 0) {
					GameState.animB.chunk   = GameState.pakChunks[3];
					moveCursor(14, 13, 64 + GameState.glyphMetrics[0][1] * loopIndex);
				}
				// Locked entries start at x 14 instead of 23.
				GameState.drawImage(GameState.sprites[labelId], 23 - ((loopIndex < GameState.turboLevel) ? 0 : 9),
									64 + GameState.glyphMetrics[0][1] * loopIndex, 6);
			}
			if (GameState.selection < GameState.turboLevel) {
				GameState.animB.chunk   = GameState.pakChunks[3];
				moveCursor( 15 + GameState.selection, 170, 67);
			}
		}
		// The selection before updateMenuSelection is kept so that the old slot 44+n can be released after
		// the selection moves.
		labelId = GameState.selection;
		loopIndex = GameState.updateMenuSelection(8);
		// Confirm is ignored on locked entries.
		if (loopIndex > 0 && GameState.selection < GameState.turboLevel) {
			GameState.settings[1] = GameState.selection;
			stateChanged    = true;
			// settings[2] == 3 skips the resource load. Otherwise loading restarts from step 0.
			if (GameState.settings[2] == 3)
				GameState.screen = 41;
			else {
				pageIndex = 0;
				GameState.screen      = 34;
			}
			GameState.turboBits &= ~(1 << GameState.selection);
			GameState.pushScreen();
			return;
		}
		if (loopIndex < 0) {
			GameState.releaseImage(44 + labelId);
			System.gc();
			GameState.popScreen();
			return;
		}
		// A side command starts an 11-frame slide, swaps the preview slot to the new selection,
		// and sets the direction.
		if (GameState.keysPrev[1] < 0 || GameState.keysPrev[2] < 0) {
			GameState.scrollPos = 11;
			GameState.releaseImage(44 + labelId);
			GameState.loadImageFrame(44 + GameState.selection, 0, 1);
			System.gc();
			if (GameState.keysPrev[1] < 0)
				slideRight    = true;
			else
				slideRight    = false;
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
		if (forceRedraw) {
			clearScreen();
			GameState.animMain.chunk   = GameState.pakChunks[0];
			GameState.animMain.variant = 0;
			GameState.drawByteText(GameState.textLines[0], 0, 88, 110, 17);
			forceRedraw       = false;
		}
		GameState.drawMeter(88, 208, pageIndex, 22);
		if (pageIndex == 0) {
			clearScreen();
			GameState.animMain.chunk   = GameState.pakChunks[0];
			GameState.animMain.variant = 0;
			GameState.drawByteText(GameState.textLines[0], 0, 88, 110, 17);
			GameState.drawMeter(88, 208, pageIndex, 22);
			releaseImages();
			unloadPacks();
		} else if (pageIndex <= 10) {
			// Step 1 reads "/M0.pak" and step 10 reads "/M9.pak".
			int index = pageIndex - 1;
			for (int j = 0; j < GameState.menuSpriteIds[index].length; j++)
				GameState.pakBytes[GameState.menuSpriteIds[index][j]] =
					GameState.loadPackEntry("/M" + index + ".pak", j);
		} else if (pageIndex <= 20) {
			int index = pageIndex - 10 - 1;
			GameState.pakChunks[5 + index] = new PakChunk(5 + index);
			GameState.closeStream();
		} else {
			GameState.menuLoaded   = true;
			// pageIndex is reset to 0 so the next load starts from the release step.
			pageIndex   = 0;
			forceRedraw  = true;
			System.gc();
			GameState.closeStream();
			return true;
		}
		pageIndex++;
		return false;
	}
 
	private static void buildSettingsMenu() {
		// The menu is built only after loading ends. Until then each frame advances loading by one
		// step.
		if (!GameState.menuLoaded && pageIndex < 22) {
			loadResourcesStep();
			return;
		}
		// Layout: 0-9 level entries, 10-12 stat labels, 13-15 stat values (filled lazily when
		// drawn), 16 money.
		GameState.sprites  = new Image[17];
		GameState.animMain.chunk   = GameState.pakChunks[0];
		GameState.animMain.variant = 0;
		for (loopIndex = 0; loopIndex < 10; loopIndex++) {
			// Levels past engineLevel show text 93 with their price instead of a name.
			if (loopIndex < GameState.engineLevel) {
				labelId = 94 + loopIndex;
				GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[labelId], 0, 20);
			} else {
				String label = new String(GameState.textLines[93]) + " " + GameState.engineThresholds[loopIndex] + " $";
				GameState.sprites[loopIndex] = GameState.createTextImage(label, 0, 20);
			}
		}
		GameState.animMain.chunk   = GameState.pakChunks[1];
		GameState.animMain.variant = 0;
		for (loopIndex = 10; loopIndex < 13; loopIndex++) {
			labelId = 104 + loopIndex - 10;
			if (labelId == 107 && !GameState.metric)
				labelId++;
			GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[labelId], 1, 20);
		}
		GameState.animMain.chunk   = GameState.pakChunks[2];
		GameState.animMain.variant = 0;
		GameState.sprites[16]    = GameState.createTextImage(new String(GameState.totalScore+" $"), 2, 20);
		GameState.loadUpgradeLevels();
		GameState.selection   = GameState.settings[0];
		GameState.subSelection = GameState.settings[4];
		GameState.updateCarImages();
		GameState.clearKeyState();
		stateChanged  = true;
		GameState.screen   = 30;
	}
 
	private static void drawLevelSelect() {
		drawSpriteRows(88, 21);
		GameState.fillRectColor(0, 0, 21, 176, 29);
		if (GameState.selection < GameState.engineLevel)
			GameState.drawPairSlots(83, 87);
		else
			GameState.drawPairSlots(83, -1);
		GameState.drawHeaderBar(0, 23);
		GameState.drawHeaderBar(0, 40);
		GameState.drawHeaderBar(0, 50);
		GameState.drawHeaderBar(0, 82);
		GameState.drawHeaderBar(0, 133);
		GameState.drawHeaderBar(0, 188);
		fillRectColor(0x2c2c2c, 0, 52, 176, 29);
		if (GameState.selection < GameState.engineLevel) {
			// carData[level][0][6] is the option count, and carData[level][33] holds one
			// colour per option. Swatches are drawn 8 px apart from y 52.
			for (loopIndex = 0; loopIndex < GameState.carData[GameState.selection][0][6]; loopIndex++) {
				fillRectColor(GameState.carData[GameState.selection][33][loopIndex], 130, 52 + 8 * loopIndex, 26, 6);
				drawRectColor((loopIndex == GameState.subSelection) ? 0xffffff : 0, 130, 52 + 8 * loopIndex, 25, 5);
			}
		}
		GameState.drawImage(GameState.sprites[GameState.selection], 22, 31, 6);
		GameState.drawCarIcons(GameState.selection, 58, 66);
		if (GameState.selection < GameState.engineLevel) {
			GameState.animB.chunk   = GameState.pakChunks[5 + GameState.selection];
			moveCursor(1, 0, 32);
		}
		GameState.animB.chunk = GameState.pakChunks[3];
		// The neighbour arrows wrap over levels 0..9. A neighbour with its cleared bit set shows
		// its arrow only while bit 1 of frameCount is set, and a locked neighbour uses variant 2.
		loopIndex = (GameState.selection == 0) ? 9 : GameState.selection - 1;
		if ((GameState.engineBits & 1 << loopIndex) != 0 && (GameState.frameCount & 2) != 0 || (GameState.engineBits & 1 << loopIndex) == 0) {
			GameState.animB.variant = (byte)((loopIndex < GameState.engineLevel) ? 0 : 2);
			moveCursor(0, 10, 66);
		}
		labelId = (GameState.selection == 9) ? 0 : GameState.selection + 1;
		if ((GameState.engineBits & 1 << labelId) != 0 && (GameState.frameCount & 2)!= 0 || (GameState.engineBits & 1 << labelId) == 0) {
			GameState.animB.variant = (byte)((labelId < GameState.engineLevel) ? 0 : 2);
			moveCursor(1, 108, 66);
		}
		GameState.animB.variant = 0;
		// A null first frame marks the stat values as not yet built. They are rebuilt here after
		// every selection change.
		if (GameState.infoLines[0] == null) {
    			GameState.updateCarStats(GameState.selection);
			GameState.animMain.chunk   = GameState.pakChunks[1];
			GameState.animMain.variant = 0;
			for (loopIndex = 13; loopIndex < 16; loopIndex++) {
				labelId = 0 + loopIndex - 13;
				GameState.sprites[loopIndex] = GameState.createTextImage(GameState.infoLines[labelId], 1, 20);
			}
			
		}
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			GameState.drawImage(GameState.sprites[10 + loopIndex], 116,
									94   + GameState.glyphMetrics[1][1]   * loopIndex, 10);
			GameState.drawImage(GameState.sprites[13 + loopIndex], 116   + GameState.glyphMetrics[0][2], 94 + GameState.glyphMetrics[1][1] * loopIndex, 6);
		}
		GameState.drawImage(GameState.sprites[16], 176, 189, 24);
		// A negative keysPrev[3] or [4] changes the level. Every other command is handled
		// inside this block and returns.
		if (GameState.keysPrev[3] >= 0 && GameState.keysPrev[4] >= 0) {
			if (GameState.keysPrev[1] < 0) {
				// Locked levels cannot change option or start.
				if (GameState.selection >= GameState.engineLevel) return;
					// The option index wraps: 0 goes to count - 1.
					GameState.subSelection = (GameState.subSelection == 0) ? GameState.carData[GameState.selection][0][6] - 1 : GameState.subSelection - 1;
					GameState.settings[4] = GameState.subSelection;
					GameState.loadImageFrame(GameState.menuSpriteIds[GameState.selection][0], GameState.subSelection, 1);

			} else if (GameState.keysPrev[2] < 0) {
				if (GameState.selection >= GameState.engineLevel) return;
				GameState.subSelection = (GameState.subSelection == GameState.carData[GameState.selection][0][6] - 1) ? 0 : GameState.subSelection + 1;
				GameState.settings[4] = GameState.subSelection;
				GameState.loadImageFrame(GameState.menuSpriteIds[GameState.selection][0], GameState.subSelection, 1);

			} else if (GameState.keysPrev[7] >= 0 && GameState.keysPrev[8] >= 0) {
				if (GameState.keysPrev[9] < 0) {
					// The stored selection falls back to level 0 so that it never names a locked
					// level.
					if (GameState.settings[0] >= GameState.engineLevel)
						GameState.settings[0]  = 0;
					for (labelId = 0; labelId < GameState.menuSpriteIds[GameState.selection].length; labelId++)
							GameState.releaseImage(GameState.menuSpriteIds[GameState.selection][labelId]);
					System.gc();
					GameState.popScreen();
					cMIDlet.gameScreen.keyReleased(-6);
				}
			} else {
				if (GameState.selection >= GameState.engineLevel) return;
				stateChanged = true;
				// The screen below on the stack chooses the next state: 7 goes to 33, everything
				// else to 31.
				if (GameState.screenStack[GameState.stackDepth - 1] == 7)
					GameState.screen = 33;
				else
					GameState.screen = 31;
				GameState.engineBits &= ~(1 << GameState.selection);
				GameState.saveUpgrades();
				GameState.pushScreen();
				cMIDlet.gameScreen.keyReleased(-7);
			}
			return;
		}
		// The selection and option are stored only for owned levels.
		if (GameState.selection < GameState.engineLevel) {
			GameState.settings[0]   = GameState.selection;
			GameState.settings[4]  = GameState.subSelection;
			GameState.saveUpgrades();
		}
		if ((GameState.engineBits & 1 << GameState.selection) != 0)
			GameState.engineBits &= ~(1 << GameState.selection);
		// These slots must be released before selection changes, because menuSpriteIds is indexed by
		// it.
		for (labelId = 0; labelId < GameState.menuSpriteIds[GameState.selection].length; labelId++)
			GameState.releaseImage(GameState.menuSpriteIds[GameState.selection][labelId]);
		if (GameState.keysPrev[3] < 0)
			GameState.selection = (GameState.selection == 0) ? 9 : GameState.selection - 1;
		else
			GameState.selection = (GameState.selection == 9) ? 0 : GameState.selection + 1;
		GameState.settings[0] = GameState.selection;
		GameState.loadUpgradeLevels();
		GameState.subSelection = GameState.settings[4];
		GameState.updateCarImages();
		// Clearing infoLines forces the stat values to be rebuilt for the new level on the next
		// draw.
		for (loopIndex = 0; loopIndex < GameState.infoLines.length; loopIndex++)
			GameState.infoLines[loopIndex] = null;
		System.gc();
	}
 
	private static void buildHighScoreMenu() {
		// Layout: 0-1 entries, 2-3 highlighted entries, 4 level name, 5-7 stat labels, 8-10 stat
		// values (lazy), 11 money.
		GameState.sprites  = new Image[12];
		GameState.animMain.chunk   = GameState.pakChunks[0];
		GameState.animMain.variant = 0;
		for (loopIndex = 0; loopIndex < 2; loopIndex++) {
			labelId = 109 + loopIndex;
			GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[labelId], 0, 20);
		}
		GameState.animMain.chunk   = GameState.pakChunks[0];
		GameState.animMain.variant = 2;
		for (loopIndex = 2; loopIndex < 4; loopIndex++) {
			labelId = 109 + loopIndex - 2;
			GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[labelId], 0, 20);
		}
		GameState.animMain.chunk   = GameState.pakChunks[0];
		GameState.animMain.variant = 0;
		GameState.sprites[4] = GameState.renderTextImage(GameState.textLines[94 + GameState.settings[0]], 0, 20);
		GameState.animMain.chunk   = GameState.pakChunks[1];
		GameState.animMain.variant = 0;
		for (loopIndex = 5; loopIndex < 8; loopIndex++) {
			labelId = 104 + loopIndex - 5;
			if (labelId == 107 && !GameState.metric)
				labelId++;
			GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[labelId], 1, 20);
		}
		GameState.animMain.chunk   = GameState.pakChunks[2];
		GameState.animMain.variant = 0;
		GameState.sprites[11]    = GameState.createTextImage(new String(GameState.totalScore+" $"), 2, 20);
		GameState.clearKeyState();
		stateChanged  = true;
		GameState.screen   = 32;
	}
 
	private static void drawResultMenu() {
		drawSpriteRows(88, 21);
		GameState.fillRectColor(0, 0, 21, 176, 29);
		GameState.drawPairSlots(83, 87);
		GameState.drawHeaderBar(0, 23);
		GameState.drawHeaderBar(0, 40);
		GameState.drawHeaderBar(0, 50);
		GameState.drawHeaderBar(0, 82);
		GameState.drawHeaderBar(0, 133);
		GameState.drawHeaderBar(0, 188);
		fillRectColor(0x2c2c2c, 0, 52, 176, 29);
		GameState.drawCarIcons(GameState.settings[0], 78, 66);
		GameState.animB.chunk   = GameState.pakChunks[5 + GameState.settings[0]];
		moveCursor( 1, 0, 32);
		GameState.drawImage(GameState.sprites[4], 22, 31, 6);
		GameState.drawSlot(39, 146, GameState.glyphMetrics[0][1] + 2, true);
		// The selected entry uses its highlighted image at index +2.
		for (loopIndex = 0; loopIndex < 2; loopIndex++) {
			labelId = loopIndex;
			if (loopIndex == GameState.selection)
				labelId = loopIndex + 2;
			GameState.drawImage(GameState.sprites[labelId], 50, 146 + (GameState.glyphMetrics[0][1] + 2) * loopIndex, 6);
		}
		if (GameState.infoLines[0] == null) {
			GameState.updateCarStats(GameState.settings[0]);
			GameState.animMain.chunk   = GameState.pakChunks[1];
			GameState.animMain.variant = 0;
			for (loopIndex = 8; loopIndex < 11; loopIndex++) {
				labelId = 0 + loopIndex - 8;
				GameState.sprites[loopIndex] = GameState.createTextImage(GameState.infoLines[labelId], 1, 20);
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
			// Entry 0 goes to state 33 and entry 1 to state 41.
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

	private static void buildGameScreen() {
		// Layout: 0-7 texts 111..118, 8 level name, 13-16 stat labels, 21 money. The other slots
		// are not filled here.
		GameState.sprites  = new Image[22];
		GameState.animMain.chunk   = GameState.pakChunks[0];
		GameState.animMain.variant = 2;
		for (loopIndex = 0; loopIndex < 8; loopIndex++) {
			labelId = 111 + loopIndex;
			GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[labelId], 0, 20);
		}
		GameState.animMain.chunk   = GameState.pakChunks[0];
		GameState.animMain.variant = 0;
		GameState.sprites[8] = GameState.renderTextImage(GameState.textLines[94 + GameState.settings[0]], 0, 20);
		GameState.animMain.chunk   = GameState.pakChunks[1];
		GameState.animMain.variant = 0;
		for (loopIndex = 13; loopIndex < 17; loopIndex++) {
			labelId = 104 + loopIndex - 13;
			// Without metric, text 107 is replaced by 108.
			if (labelId == 107 && !GameState.metric)
				labelId++;
			GameState.sprites[loopIndex] = GameState.renderTextImage(GameState.textLines[labelId], 1, 20);
		}
		GameState.animMain.chunk   = GameState.pakChunks[2];
		GameState.animMain.variant = 0;
		GameState.sprites[21] = GameState.createTextImage(new String(GameState.totalScore + " $"), 2, 20);
		GameState.clearKeyState();
		GameState.subSelection = GameState.settings[4];
		slideRight   = false;
		stopped = true;
		stateChanged  = true;
		GameState.screen   = 29;
		// The screen opens with a full 11-frame slide and a forced first repaint.
		GameState.scrollPos   = 11;
		forceRedraw  = true;
	}

	private static void drawPlaySetup() {
		// ------------------------------------------
		// Used for the level and zone setup
		// ------------------------------------------

		// Background
		if ((GameState.scrollPos) == 10 || GameState.exitRequested || forceRedraw) {
			clearScreen();

			// Vertical background gradient
			for (int row = 120; row <= 127; row++) {
				GameState.drawImage(GameState.frameImages[row][pendingCount], 88, 21 + (row - 120) * 22, 17);
			}
		} else {
			// Vertical background gradient, partial redraw
			GameState.drawImage(GameState.frameImages[124][pendingCount], 0, 109, 20);
			GameState.drawRegionClipped(GameState.frameImages[123][pendingCount], 0, 17, 176, 5, 0, 0, 104, 20);
			GameState.drawRegionClipped(GameState.frameImages[125][pendingCount], 0, 0, 176, 15, 0, 0, 131, 20);
		}


		// Full redraw
		if ((GameState.scrollPos) == 10 || GameState.exitRequested || forceRedraw) {

			GameState.fillRectColor(0, 0, 8, 176, 22);

			GameState.fillRectClipped(0, 199, 176, 13);
			GameState.drawHeaderBar(0, 198);

			// Title bar
			if (GameState.screenStack[GameState.stackDepth - 1] == 31) {
				GameState.drawPairSlots(83, 89);
			} else {
				GameState.drawPairSlots(83, -1);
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
			GameState.animB.chunk = GameState.pakChunks[5 + GameState.settings[0]];
			moveCursor(1, 0, 18);
			GameState.drawImage(GameState.sprites[8], 22, 17, 6);
			GameState.animB.chunk = GameState.pakChunks[3];

			// Zone digits
			for (loopIndex = 0; loopIndex < 8; loopIndex++) {

				// Current zone, available zone, missing zone
				if (loopIndex == GameState.selection) {
					GameState.animB.variant = 0;
				} else if (GameState.carData[GameState.settings[0]][1 + 4 * loopIndex
				                                           + 0][0] != 65535) {
					GameState.animB.variant = 1;
				} else {
					GameState.animB.variant = 2;
				}

				// Draw digit
				moveCursor(4 + loopIndex, 11 + loopIndex * 22, 80);
			}

			GameState.drawImage(GameState.sprites[GameState.selection], 24, 94, 6);

			GameState.animB.variant = 0;

			// Arrows (left and right)
			moveCursor(0, 24 - GameState.glyphMetrics[0][2], 95 );
			moveCursor(1, 24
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
					labelId = GameState.carData[GameState.settings[0]][1 + 4 * GameState.selection
					                                          + loopIndex - 9][0];
					// Options stop at the first missing entry, so sprites[9..12] are filled from
					// the front and the slots after it stay null, which ends the draw loop below.
					if (labelId == 65535)
						break;

					width = GameState.settings[0];
					// Option state sits at bit selection * 4 + scoreSlot of the level's masks;
					// zone 3, option 2 is bit 14, and zone 7, option 3 is bit 31, the sign bit,
					// which the != 0 test still handles.
					scoreSlot = loopIndex - 9;

					// Unlocked option: its name
					if ((GameState.ownedBits[width] & 1 << GameState.selection * 4 + scoreSlot) != 0) {
						GameState.sprites[loopIndex] = GameState.renderTextImage(
								GameState.textLines[labelId], 1,20 );

						// Locked option: its price
					} else {
						labelId = GameState.carData[GameState.settings[0]][1 + 4 * GameState.selection
						                                          + loopIndex - 9][1];
						// carData's second column holds the price in thousands, so a stored 25
						// shows as "... 25000 $".
						labelId *= 1000;
						GameState.sprites[loopIndex] = GameState.createTextImage(new StringBuffer()
						.append(new String(GameState.textLines[93]))
						.append(" ").append(labelId).append(" $")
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
		if ((GameState.scrollPos) == 10 || GameState.exitRequested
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
					labelId = 0 + loopIndex - 17;
					GameState.sprites[loopIndex] = GameState.createTextImage(
							GameState.infoLines[labelId], 1, 20);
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

		// Cleared after drawing, so a forced redraw covers one frame only.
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

			labelId = GameState.settings[0];

			// Previous option
			if (GameState.keysPrev[1] < 0) {

				// Circle through unlocked options
				if (GameState.subSelection <= 0
						|| (GameState.ownedBits[labelId] & (1 << (GameState.selection
								* 4 + (GameState.subSelection - 1)))) == 0) {
					// Wraps from the first option, or from one whose predecessor is locked, to the
					// highest option that is present and unlocked. At least one option from 0 to 3
					// must be both, or the walk passes below 0.
					GameState.subSelection = 3;
					while (GameState.carData[GameState.settings[0]][GameState.selection
					                                       * 4 + 1 + GameState.subSelection][0] == 65535
					                                                           || (GameState.ownedBits[labelId] & (1 << (GameState.selection * 4 + GameState.subSelection))) == 0) {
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
						                                                       && (GameState.ownedBits[labelId] & (1 << (GameState.selection * 4 + GameState.subSelection + 1))) != 0) {
					// Advances only onto a present, unlocked option; otherwise it restarts at
					// option 0, which is taken to be available.
					GameState.subSelection++;
				} else {
					GameState.subSelection = 0;
				}
			}

			// Remember option
			GameState.settings[4 + GameState.selection] = GameState.subSelection;

			// Option is no longer new
			GameState.newBits[labelId] &= ~(1 << (GameState.selection * 4 + GameState.subSelection));

			// Apply the chosen option
			if (GameState.selection == 0) {
				// Zone 0 passes the option index as is. In zones 2 and 3, option 0 applies nothing
				// and option n applies part n - 1. Other zones change no player part.
				GameState.loadImageFrame(GameState.menuSpriteIds[labelId][0], GameState.subSelection, 1);
			} else if (GameState.selection == 2 && GameState.subSelection != 0) {
				GameState.loadImageFrame(GameState.menuSpriteIds[labelId][3], GameState.subSelection - 1, 1);
			} else if (GameState.selection == 3 && GameState.subSelection != 0) {
				GameState.loadImageFrame(GameState.menuSpriteIds[labelId][2], GameState.subSelection - 1, 1);
			}

			// Redrawn at once because the option change does not trigger a full redraw.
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
			// Zones wrap in the range 0 to 7. The skip loop always ends, at worst back on the
			// current zone, which is present.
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
		// A counter of 11 with forceRedraw set makes the next frames redraw fully. Input is
		// ignored while the counter is zero or above.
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

	private static void loadImages() {
		// ------------------------------------------
		// Used for loading the options screen
		// ------------------------------------------

		GameState.sprites = new Image[22];

		// Font and palette
		GameState.animMain.chunk = GameState.pakChunks[0];
		GameState.animMain.variant = 0;

		// Options
		for (loopIndex = 0; loopIndex < 11; loopIndex++) {
			labelId = 14 + loopIndex;
			GameState.sprites[loopIndex] = GameState.renderTextImage(
					GameState.textLines[labelId], 0,20 );
		}

		// Highlighted options
		GameState.animMain.chunk = GameState.pakChunks[0];
		GameState.animMain.variant = 2;

		// Highlighted copies use the same texts 14 to 24 with palette 2 and sit 11 slots after the
		// plain ones; drawOptionsMenu relies on this +11 offset.
		for (loopIndex = 11; loopIndex < 22; loopIndex++) {
			labelId = 14 + loopIndex - 11;
			GameState.sprites[loopIndex] = GameState.renderTextImage(
					GameState.textLines[labelId], 0,20 );
		}

		GameState.clearKeyState();

		stateChanged = true;
		GameState.screen = 15;
	}

	private static void drawOptionsMenu() {
		// ------------------------------------------
		// Options menu
		// ------------------------------------------

		// Top lines
		drawSpriteRows(88, 22);

		// Menu title
		GameState.drawPairSlots(83, 87);

		// Menu selected option highlighter
		GameState.drawSlot(9, 80, GameState.glyphMetrics[0][1] + 6, false);

		// Names and values
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {

			// Name
			labelId = loopIndex == GameState.selection ? loopIndex + 11
					: loopIndex;
					GameState.drawImage(GameState.sprites[labelId], 20, 80 + loopIndex
							* (GameState.glyphMetrics[0][1] + 6), 6);

					// Value index
					switch (loopIndex) {

					case 0:
						// Sound uses images 9 and 10, or highlighted 20 and 21; off selects the
						// second one.
						labelId = loopIndex == GameState.selection ? 20 : 9;
						labelId = GameState.metric ? labelId
								: labelId + 1;
								break;

							case 1:
								// The setting and vibration values share images 3 and 4, or 14 and
								// 15 when selected. For example, vibration on while selected gives
								// 14 + 1 = 15.
								labelId = loopIndex == GameState.selection ? 14 : 3;
								labelId += GameState.musicSetting;
								break;

							case 2:
								labelId = loopIndex == GameState.selection ? 14 : 3;
								labelId += GameState.vibrateOn ? 1 : 0;
								break;

							default:
								break;
					}

					// Values, not current, aligned right
					if (loopIndex != GameState.selection) {
						GameState.drawImage(GameState.sprites[labelId], 156, 80 + loopIndex
								* (GameState.glyphMetrics[0][1] + 6), 10);

						// Value, current, between arrows
					} else {
						GameState.animB.chunk = GameState.pakChunks[3];
						width = 156;
						moveCursor(1, width, 80 + loopIndex
								* (GameState.glyphMetrics[0][1] + 6));
						// The arrow width is read from frame 0.
						GameState.animB.seekFrame(0);
						// Laid out right to left from x 156. With an arrow 7 wide, a gap of 2 and
						// a value 30 wide, the value's right edge is 156 - 7 + 2 = 151 and the
						// left arrow goes at 151 - 32 = 119.
						width -= GameState.animB.frameWidth
								- GameState.glyphMetrics[0][2];
						GameState.drawImage(GameState.sprites[labelId], width, 80 + loopIndex
								* (GameState.glyphMetrics[0][1] + 6), 10);
						width -= GameState.sprites[labelId].getWidth()
								+ GameState.glyphMetrics[0][2];
						moveCursor(0, width, 80 + loopIndex
								* (GameState.glyphMetrics[0][1] + 6) );
					}
		}



		// -----------------------------------------------------------------------
		// Keys/pointer input
		// -----------------------------------------------------------------------

		loopIndex = GameState.updateMenuSelection(3);

		// Previous/back state (Escape)
		if ((loopIndex) < 0) {
			// Settings are saved on leaving the screen; toggling alone does not save them.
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
					previousSetting = GameState.volumeLevel;

					// Previous value
					if (GameState.keysPrev[3] < 0) {
						// With two values both directions flip between 0 and 1.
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
						// A 500 ms vibration confirms the option when it is turned on.
						Display.getDisplay(cMIDlet.instance).vibrate(500);
						return;
					}
					break;

				default:
					break;
			}
		}
	}

	private static void showIntroText() {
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

		GameState.unloadGameAssets(false);

		// step is reused as the loading step counter and must start at 0.
		GameState.step = 0;

		stateChanged = true;
		GameState.screen = 26;
	}

	private static void advanceProgress() {
		// -------------------------------------------
		// Used for the loading progress bar
		// -------------------------------------------

		// First frame: start loading
		if (GameState.exitRequested) {

			// On the first frame the previous loading data is freed and the counter restarted, so
			// re-entering the state starts from step 0.
			clearScreen();

			// Free the loading data
			GameState.closeStream();
			GameState.step = 0;
			GameState.releaseAssets();
		}

		// runLoadStep receives steps 0 to 13; after the fourteenth the bar is full and loading ends.
		GameState.runLoadStep(GameState.step++);

		// Progress bar
		GameState.drawMeter(88, 208, GameState.step, 14);

		// Loading done, go to the next screen
		if (GameState.step == 14) {

			GameState.clearKeyState();

			stateChanged = true;

			GameState.screen = 28;
			GameState.selection = 0;
			GameState.scrollPos = 2;
			// Same setup as help page 0, with cursorCol matching, so the help screen opens
			// consistent with its first page.
			GameState.animC.chunk = GameState.pakChunks[17];
			GameState.animC.play(32);
			GameState.animD.finished = true;
			cursorCol = 0;
		}
	}

	private static void showInfoScreen() {
		// ------------------------------------------
		// Used for the loading screen text
		// ------------------------------------------

		clearScreen();

		// Font and palette
		GameState.animMain.chunk = GameState.pakChunks[0];
		GameState.animMain.variant = 0;
		GameState.drawByteText(GameState.textLines[0], 0, 88, 110, 17);

		GameState.releaseAssets();

		GameState.step = 0;

		stateChanged = true;
		GameState.screen = 3;
	}

	private static void drawHelpScreen() {
		// ------------------------------------------
		// Help pages with animated examples
		// ------------------------------------------

		GameState.setClipRect(0, 0, 176, 220);

		// Page text, on full redraw
		if (GameState.scrollPos == 1 || GameState.exitRequested) {
			// The page text and arrows are drawn only on entry or when scrollPos is 1. The
			// example area below is repainted every frame inside its own clip.
			drawSpriteRows(88, 22);
			GameState.drawPairSlots(83, -1);
			GameState.drawHeaderBar(0, 115);
			GameState.drawHeaderBar(0, 165);

			// Font and palette
			GameState.animMain.chunk = GameState.pakChunks[1];
			GameState.animMain.variant = 0;
			// Pages 0 to 8 use texts 25 to 33.
			byte[] wrapped = GameState.wrapText(GameState.textLines[25 + GameState.selection], 1, 142, 64);
			GameState.drawByteText(wrapped, 1, 88, 76, 3);
		}

		// Example area
		GameState.setClipRect(0, 117, 176, 47);
		fillRectColor(0x646464, 0, 117, 176, 47);
		// cursorCol tracks selection and picks where the example sprites are painted.
		switch (cursorCol) {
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
		if (GameState.scrollPos == 1 || GameState.exitRequested) {
			GameState.setClipRect(0, 0, 176, 220);
			GameState.animB.chunk = GameState.pakChunks[3];
			if (GameState.selection != 0) {
				moveCursor(0, 15, 78);
			}
			// No arrow at the first or last page, since paging does not wrap.
			if (GameState.selection != 8) {
				moveCursor(1, 161, 78);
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

		// Any page key, even at an end, schedules a redraw of the page text.
		GameState.scrollPos = 2;

		// Previous/next page, no wrapping
		if (GameState.keysPrev[3] < 0) {
			GameState.selection = GameState.selection == 0 ? 0 : GameState.selection - 1;
		} else {
			GameState.selection = GameState.selection == 8 ? 8 : GameState.selection + 1;
		}
		cursorCol = GameState.selection;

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

	private static void loadTextLines() {
		// ------------------------------------------
		// Used for loading the about screen
		// ------------------------------------------

		GameState.releaseTextTable();
		System.gc();

		// Text
		GameState.textLines = GameState.loadStringTable(1);

		// Enough labels to fill the scroll area, plus one
		labelId = 130 / GameState.glyphMetrics[1][1] + 1;
		// There is one label per visible line plus one, so the scroll area is never short. With a
		// line height of 12, 130 / 12 + 1 = 11 labels.
		GameState.sprites = new Image[labelId];
		aboutLineY = new int[labelId]; // Label y coords

		GameState.step = 0;

		// Font and palette
		GameState.animMain.chunk = GameState.pakChunks[1];
		GameState.animMain.variant = 0;

		String[] strings = new String[99];

		// The about texts come from set 1 and are swapped back to set 0 on exit.
		System.out.println(" " + strings.length + " " + 99 + " "
				+ GameState.textLines.length);

		// Wrap texts, entry 1 gets the version appended, entries starting with a line feed stay blank
		for (loopIndex = 0; loopIndex < 99; loopIndex++) {
			strings[loopIndex] = null;
			if (loopIndex == 1) {
				strings[loopIndex] = new StringBuffer()
						.append(new String(GameState.textLines[0 + loopIndex]))
						.append(" ")
						.append(cMIDlet.instance
								.getAppProperty("MIDlet-Version")).toString();
			} else {
				// A text starting with a line feed becomes a null entry, shown as one blank line.
				if (GameState.textLines[0 + loopIndex][0] != 10) {
					strings[loopIndex] = new String(GameState.wrapText(
							GameState.textLines[0 + loopIndex], 1,
							166, 130));
				}
			}
		}

		// Calculate how many lines we have, including wrapped ones
		int lineCount = 0;
		int lineOffset = 0;
		for (loopIndex = 0; loopIndex < strings.length; loopIndex++) {
			int rows = 1;
			if (strings[loopIndex] != null) {
				for (labelId = 0; labelId < strings[loopIndex].length(); labelId++) {
					byte c = (byte) strings[loopIndex].charAt(labelId);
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
		int startLine = 0;
		int endLine = 0;

		for (loopIndex = 0; loopIndex < strings.length; loopIndex++) {

			// Split text at every line feed
			if (strings[loopIndex] != null) {
				int start;
				int end;
				// Splits at every line feed; the separators are not kept.
				for (start = 0; (end = strings[loopIndex].indexOf(10, start)) != -1; start = end + 1) {
					GameState.infoLines[lineIndex++] = strings[loopIndex].substring(start,
							end);
				}

				// Rest of characters after last line feed
				if (start < strings[loopIndex].length()) {
					int length = strings[loopIndex].length();
					GameState.infoLines[lineIndex++] = strings[loopIndex].substring(start,
							length);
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
				// The first label starts at y 191, just below the 61 to 190 scroll clip, and the
				// rest stack under it 1 px apart.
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

	private static void scrollTextLines() {
		// ------------------------------------------
		// Used for the about screen texts
		// ------------------------------------------

		// Top lines
		drawSpriteRows(88, 22);

		// Menu title
		GameState.drawPairSlots(99, -1);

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
				// labelId first holds the label's bottom edge plus the 1 px spacing.
				labelId = aboutLineY[loopIndex] + GameState.sprites[loopIndex].getHeight() + 1;
			} else{
				labelId = aboutLineY[loopIndex] + GameState.glyphMetrics[1][1] + 1;
			}
			if (labelId < 61) {
				// Labels form a ring: the one leaving the top moves under its predecessor, and
				// label 0's predecessor is the last label.
				labelId = (loopIndex == 0) ? GameState.sprites.length - 1
						: loopIndex - 1;
						if(GameState.sprites[labelId] != null){
							aboutLineY[loopIndex] = aboutLineY[labelId]
									+ GameState.sprites[labelId].getHeight() + 1;
						} else{
							aboutLineY[loopIndex] = aboutLineY[labelId]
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

	private static void drawStartMenu() {
		// ------------------------------------------
		// Used for the menu
		// ------------------------------------------

		// Select the first option on entry
		if ( GameState.exitRequested ) {
			GameState.selection = 0;
		}

		// Top lines
		drawSpriteRows(88, 22);

		// Menu title
		GameState.drawPairSlots(83, 87);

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
				// Exit saves settings before requesting state -1. Option 0 just goes back.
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
}
