import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

}
