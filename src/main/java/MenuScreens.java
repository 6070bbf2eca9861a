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

	/**
	 * Runs once per frame: timing, music for the state, then dispatch on GameState.state. Some cases
	 * fall through on purpose, so a setup state (0, 5, 7, 9, 13, 24, 31, 33, 35, 37, 40) does its
	 * one-time work and the next state's handler runs in the same frame.
	 */
	public static void updateFrame() {

		setClipArea(0, 0, 220, 176, 0x0010);
		GameState.blinkPhase = !GameState.blinkPhase;

		// frame update.
		GameState.lastFrameTime = GameState.frameTime;
		GameState.frameTime = System.currentTimeMillis();
		// Milliseconds since the previous frame: 1000 then 1050 gives 50.
		GameState.frameDelta = (int) (GameState.frameTime - GameState.lastFrameTime);

		GameState.playTime += (long)GameState.frameDelta ;
		GameState.frameCount++;
		// Counts down to -1. Menus hide the selection bar while it is >= 1, so 11 hides it for
		// about 11 frames.
		if (GameState.menuDelay >= 0)
			GameState.menuDelay--;

		// States 29–34 need the race packs: the first entry loads them and plays track 0, and a
		// later entry with packs loaded switches to track 1. Other states 5–39, except 24 and 25,
		// restart track 0 if nothing or another track is playing.
		if (GameState.state >= 29 && GameState.state <= 34 && !GameState.racePacksLoaded && GameState.stateChanged) {
			GameState.loadRacePacks();
			GameState.playMusic(0, 1);
		} else if (GameState.state < 40 && GameState.state > 4 && (GameState.state < 29 || GameState.state > 34) && GameState.state != 24 && GameState.state != 25) {
			if (!GameState.isMusicPlaying() || GameState.currentMusic() != 0) {
				if (GameState.stateChanged) {
					GameState.playMusic(0, 1);
				}
			}
		} else if (GameState.state >= 29 && GameState.state <= 34 && (!GameState.isMusicPlaying() || GameState.currentMusic() != 1) && GameState.stateChanged && GameState.racePacksLoaded) {
			GameState.playMusic(1, 1);
		}

		// Cleared before dispatch, so a handler that sets it this frame is seen by the music
		// checks on the next frame. Music therefore changes only in the frame after a state
		// switch.
		GameState.stateChanged = false;
		switch (GameState.state) {
		case 0:
			GameState.state = 1;
			GameState.loadStep = 0;
			if (!GameState.loadSaveData(false)) {
				GameState.loadSaveData(true);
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
			GameState.resetKeys();
			GameState.stateChanged = true;
			GameState.state = 6;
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
			handleRaceEnd();
			break;
		case 20:
		case 22:
		case 23:
			handleCourse();
			break;
		case 21:
			handleResults();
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
			drawStageSelect();
			break;
		case 33:
			buildSettingsMenu();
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
			updateGameplay();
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
			handleHighScore();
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
		if (GameState.state != 44 && GameState.state != 47 && GameState.state != 45) {
			GameState.resumed = false;
		}

	}

	/** Activates track objects ahead of the player as the spawn cursor passes them. */
	private static void spawnFromTrack() {
		// The track is circular, so this runs while the cursor is at most half a track behind
		// trackPositions[0], including when the player has wrapped past 0. With trackLength 1000,
		// position 10 and cursor 990, 990 - 10 = 980 > 500, so it keeps going, wraps to 0 and
		// stops at 11.
		while ((GameState.trackPositions[0] >= GameState.spawnCursor && (GameState.trackPositions[0] - GameState.spawnCursor) < (GameState.trackLength / 2))
				|| (GameState.spawnCursor - GameState.trackPositions[0]) > (GameState.trackLength / 2)) {
			if (GameState.spawnCursor == 0 && GameState.lap <= GameState.lapCount) {
				GameState.lap++;
				GameState.lapBannerTimer = 3000;
			}

			int data = GameState.trackData[GameState.spawnCursor];
			// The top four bits give the entry kind: 0x6000 spawns an object, 0x7000 is a trigger.
			// The low 11 bits (0–2047) index the object tables. No objects spawn in the last 50
			// entries of the final lap.
			if ((data & 0xf000) == 24576
					&& (GameState.lap != GameState.lapCount || GameState.spawnCursor + 50 < GameState.trackLength)) {
				int id = (int) (data & 2047);
				short cid = GameState.objectLanes[id];
				int type = GameState.objectTypes[id] & 255;

				// Type 1 and 4 objects can be dropped on any lap but the final one. A larger lap
				// leaves fewer draws >= lap, so they are dropped less often as laps go on.
				if ((GameState.objectTypeInfo[type][2] == 4 || GameState.objectTypeInfo[type][2] == 1)
						&& GameState.lap != GameState.lapCount && GameState.randomInt(0, 5) >= GameState.lap) {
					// Advance with wrap here, because continue skips the common advance below.
					GameState.spawnCursor++;
					if (GameState.spawnCursor == GameState.trackLength)
						GameState.spawnCursor = 0;
					continue;
				}

				// Takes the first free slot. If every slot is active, the object is not spawned
				// and the cursor still moves on.
				for (int i = 0; i < GameState.trackObjects.length; i++) {
					if (GameState.trackObjects[i].active == false) {
						GameState.trackObjects[i].active = true;
						GameState.trackObjects[i].frame = 0;
						GameState.trackObjects[i].timer = 0;
						// Placed 20 entries ahead, wrapped: with length 1000, cursor 990 gives
						// position 10.
						GameState.trackObjects[i].position = GameState.spawnCursor + 20;
						if (GameState.trackObjects[i].position >= GameState.trackLength)
							GameState.trackObjects[i].position -= GameState.trackLength;
						GameState.trackObjects[i].offset = 0;
						GameState.trackObjects[i].lane = cid;
						GameState.trackObjects[i].setSprite(5 + type);
						GameState.trackObjects[i].kind = GameState.objectTypeInfo[type][2];
						GameState.trackObjects[i].spawnIndex = GameState.spawnCursor;
						break;
					}
				}

			} else if ((data & 0xf000) == 28672 && GameState.lap == 2
					&& (GameState.gameParams[2] != 3 && GameState.gameParams[2] != 1)) {
				GameState.triggerTrackEvent(8);
			}

			GameState.spawnCursor++;
			if (GameState.spawnCursor == GameState.trackLength)
				GameState.spawnCursor = 0;
		}

		// Event 7 fires on every call while trackPositions[10] sits on a 0x7000 entry, under the
		// same lap and mode rules as event 8 above.
		int data = GameState.trackData[GameState.trackPositions[10]];
		if ((data & 0xf000) == 28672 && GameState.lap == 2
				&& (GameState.gameParams[2] != 3 && GameState.gameParams[2] != 1)) {
			GameState.triggerTrackEvent(7);
		}
	}

	/** Loading/title screen: steps through resource loading, then picks the next state. */
	private static void handleTitleScreen() {

		if (GameState.resumed) {
			clearScreen();

			GameState.refreshScreen();
			GameState.loadStep = 0;
			GameState.resetLoader( GameState.state != 3 ) ;

			return;
		}

		// The splash image is decoded only once, and its pack buffer is dropped right after
		// decoding.
		if (GameState.state == 1 && GameState.loadStep == 0) {
			if (GameState.images[0][0] == null) {
				GameState.packData[0] = GameState.readPack("/V.pak", 0);
				GameState.decodeImage(0, 0, 1);
				GameState.packData[0] = null;
			}
			// clear screen.
			clearScreen();

			// draw background image.
			GameState.drawImage(GameState.images[0][0], 88, 110, 3);
		}

		// One resource per frame, so the progress bar is redrawn between steps. loadStep runs
		// 1..19.
		if (GameState.loadStep < 19) {
			GameState.loadResource( GameState.loadStep++, GameState.state != 3) ;
			GameState.drawProgressBar(88, 208, GameState.loadStep, 19);
		}

		// The splash stays until titleTimer, set to 3000 at step 2 and reduced by frameDelta, goes
		// negative, even if loading is already done. States 2 and 3 skip this wait.
		if (GameState.state == 1 && GameState.loadStep == 2) {
			GameState.titleTimer = 3000;
		} else if (GameState.state == 1 && GameState.titleTimer >= 0) {
			GameState.titleTimer -= GameState.frameDelta;
		} else if (GameState.loadStep == 19) {
			// subAnimTick is reused as the starting main-menu cursor: 0, or 4 when coming from
			// state 3. Line 367 reads it.
			subAnimTick = 0;
			if (GameState.state == 1) {
				GameState.state = 4;
				GameState.menuCursor = 0;
			} else if (GameState.state == 3) {
				subAnimTick = 4;
				GameState.stateChanged = true;
				GameState.state = 7;

			} else if (GameState.state == 2) {
				GameState.textFont.data = GameState.fontData[1];
				GameState.textFont.style = 0;
				if (GameState.resumeRace == true) {
					GameState.menuDelay = 1;
					GameState.stateChanged = true;

					// Mode 0–3 in gameParams[2] resumes into states 16–19. Any other value falls
					// back to the main menu.
					if (GameState.gameParams[2] == 0)
						GameState.state = 16;
					else if (GameState.gameParams[2] == 1)
						GameState.state = 17;
					else if (GameState.gameParams[2] == 2)
						GameState.state = 18;
					else if (GameState.gameParams[2] == 3)
						GameState.state = 19;
					else
						GameState.state = 7;
				} else {
					GameState.stateChanged = true;
					// With no mode chosen, the stack is reset with the main menu (7) at depth 0,
					// the mode menu (9) is opened on top, and the game parameters are cleared.
					if (!GameState.modeSelected) {
						GameState.state = 7;

						GameState.pushMenu();

						GameState.menuDepth = 0;
						GameState.menuStates[GameState.menuDepth] = GameState.state;
						GameState.menuCursors[GameState.menuDepth] = 0;

						GameState.state = 9;
						GameState.pushMenu();

						for (loopIndex = 0;loopIndex < 12;loopIndex++)
							GameState.gameParams[loopIndex] = 0;

						setVariant(0x0001);

					} else
						GameState.state = 7;
				}
				GameState.resumeRace = false;
			}

			GameState.releasePack( 0 );

			System.gc() ;

			if (GameState.state == 7) {
				GameState.menuCursor = subAnimTick;
				GameState.menuDepth = 0;
				GameState.menuStates[GameState.menuDepth] = GameState.state;
				GameState.menuCursors[GameState.menuDepth] = 0;

				for (loopIndex = 0;loopIndex < 12;loopIndex++)
					GameState.gameParams[loopIndex] = 0;
				setVariant( 0x0001 );
			}
		}
	}

	/** Two-item start menu. Up/down moves the cursor, fire confirms. */
	private static void handleMainMenu() {

		clearScreen();

		GameState.drawText(GameState.texts[90], 0, 88, 55, 17);

		// set color for font.
		GameState.setTextColors(-1, 87);

		int x = 78;
		int y = 110;

		for (loopIndex = 0; loopIndex < 2; loopIndex++) {

			// draw menu string.
			GameState.drawText(GameState.texts[86 - loopIndex], 0, x, y + (GameState.fontMetrics[0][1] * loopIndex), 20);

			if (loopIndex == GameState.menuCursor)
				GameState.drawText(GameState.texts[1], 0, x - 5, y + (GameState.fontMetrics[0][1] * loopIndex), 24);
		}

		if (GameState.keyStates[1] < 0) { // top.
			// Up and down wrap between the two items.
			GameState.menuCursor = GameState.menuCursor == 0 ? 1 : GameState.menuCursor - 1;
		} else if (GameState.keyStates[2] < 0) { // bottom.
			GameState.menuCursor = GameState.menuCursor == 1 ? 0 : GameState.menuCursor + 1;
		} else if (GameState.keyStates[7] < 0 || GameState.keyStates[8] < 0) { // select key.
			if (GameState.menuCursor == 0)
				GameState.soundMode = 1;
			else
				GameState.soundMode = 0;
			GameState.volume = GameState.volumeLevels[GameState.soundMode];

			GameState.textFont.data = GameState.fontData[1];
			GameState.textFont.style = 0;

			// update.
			GameState.stateChanged = true;
			GameState.state = 5;
			GameState.menuCursor = 0;

			cMIDlet.gameScreen.keyReleased(-7);

		}
	}

	/** Waits for a key, then opens the main menu. */
	private static void handleIntro() {

		drawSpriteRows(88, 22);

		// Bit 1 of frameCount flips every two frames, so the prompt shows for 2 frames and hides
		// for 2.
		if ((GameState.frameCount & 2) != 0) {
			GameState.drawText(GameState.texts[91], 1, 88, 200, 17);
		}

		if (GameState.anyKeyPressed() == true) {
			GameState.stateChanged = true;
			GameState.state = 7;
			GameState.menuCursor = 0;
			GameState.menuDepth = 0;
			GameState.menuStates[GameState.menuDepth] = GameState.state;

			for (loopIndex = 0;loopIndex < 12;loopIndex++)
				GameState.gameParams[loopIndex] = 0;

			for (loopIndex = 120;loopIndex <= 121;loopIndex++)
				GameState.releasePack( 1 );

			System.gc()	;
			setVariant(0x0001);
		}
	}

	/** Renders the main menu labels in normal and highlighted style and frees the race packs. */
	private static void loadMenuImages() {

		// Images 0–6 are plain labels from texts[2..8] and 7–13 the same labels in style 2. The
		// cursor row uses 7 + index.
		GameState.menuImages = new Image[14];

		GameState.textFont.data = GameState.fontData[0];
		GameState.textFont.style = 0;
		for (loopIndex = 0; loopIndex < 7; loopIndex++) {
			subAnimTick = 2 + loopIndex;
			GameState.menuImages[loopIndex] = GameState.renderText(GameState.texts[subAnimTick], 0, 20);
		}

		GameState.textFont.data = GameState.fontData[0];
		GameState.textFont.style = 2;
		for (loopIndex = 7; loopIndex < 14; loopIndex++) {
			subAnimTick = 2 + loopIndex - 7;
			GameState.menuImages[loopIndex] = GameState.renderText(GameState.texts[subAnimTick], 0, 20);
		}

		GameState.menuDelay = 11;
		GameState.modeSelected = false;

		releaseImages();

		unloadPacks();

		GameState.stateChanged = true;
		GameState.resetKeys();

		GameState.state = 8;
	}

	/** Main menu: opens the selected entry; also watches for a key sequence that unlocks everything. */
	private static void handleLevelSelect() {

		drawSpriteRows(88, 22);

		GameState.setTextColors(-1, 87);

		if (GameState.menuDelay < 1)
			GameState.drawSelectionBar(27, 68, GameState.fontMetrics[0][1] + 2, true);

		// draw items.
		int startCoord = 68;
		for (loopIndex = 0; loopIndex < 7; loopIndex++) {
			subAnimTick = (loopIndex == GameState.menuCursor) ? (7 + loopIndex) : (0 + loopIndex);
			GameState.drawImage(GameState.menuImages[subAnimTick], 38 + GameState.itemOffset(loopIndex), startCoord + ((GameState.fontMetrics[0][1] + 2) * loopIndex), 6);
		}

		// A positive result opens the entry and zero feeds the key sequence. A negative result is
		// ignored, because this is the root menu.
		loopIndex = GameState.handleMenuKeys(7);
		if (loopIndex > 0) {
			switch (GameState.menuCursor) {
			case 0:
				GameState.stateChanged = true;
				GameState.state = 40;
				break;
			case 1:
				GameState.stateChanged = true ;
				GameState.state = 9;
				break;
			case 2:
				GameState.stateChanged = true;
				GameState.state = 34;
				GameState.pageIndex = 0;
				break;
			case 3:
				GameState.stateChanged = true;
				GameState.state = 35;
				break;
			case 4:
				GameState.stateChanged = true;
				GameState.state = 36;
				break;
			case 5:
				GameState.stateChanged = true;
				GameState.state = 37;
				break;
			case 6:
				GameState.stateChanged = true;
				GameState.state = 39;
				break;
			}
			GameState.pushMenu();
		} else if (loopIndex == 0) {

			// Keys 5, 6, 6, 5 arm the sequence. Key 5 then unlocks everything and sets money to
			// 10,000,000, while key 6 adds 10,000. A wrong key 5 or 6 restarts it; other keys
			// leave the step unchanged.
			switch (GameState.cheatStep) {
			case 0:
				if (GameState.keyStates[5] < 0)
					GameState.cheatStep++;
				else if (GameState.keyStates[6] < 0 || GameState.keyStates[6] < 0
						|| GameState.keyStates[5] < 0)
					GameState.cheatStep = 0;
				break;

			case 1:
				if (GameState.keyStates[6] < 0)
					GameState.cheatStep++;
				else if (GameState.keyStates[5] < 0 || GameState.keyStates[6] < 0
						|| GameState.keyStates[5] < 0)
					GameState.cheatStep = 0;
				break;
			case 2:
				if (GameState.keyStates[6] < 0)
					GameState.cheatStep++;
				else if (GameState.keyStates[5] < 0 || GameState.keyStates[6] < 0
						|| GameState.keyStates[5] < 0)
					GameState.cheatStep = 0;
				break;
			case 3:
				if (GameState.keyStates[5] < 0)
					GameState.cheatStep++;
				else if (GameState.keyStates[5] < 0 || GameState.keyStates[6] < 0
						|| GameState.keyStates[6] < 0)
					GameState.cheatStep = 0;
				break;
			case 4:
				if (GameState.keyStates[5] < 0) {
					GameState.cheatEnabled = true;
					GameState.cheatStep = 0;
					GameState.money = 10000000;
					GameState.unlockedCars = 10;
					GameState.unlockedCourses = 8;
					GameState.unlockedModes = 4;

					for (loopIndex = 0; loopIndex < 10; loopIndex++)
						GameState.bestTimes[loopIndex] = -1;

					GameState.saveProgress();

				} else if (GameState.keyStates[6] < 0) {
					GameState.cheatStep = 0;
					GameState.money += 10000;
					GameState.saveProgress();
				} else if (GameState.keyStates[5] < 0 || GameState.keyStates[6] < 0)
					GameState.cheatStep = 0;
				break;
			}

		}

	}

	/** Renders the mode menu labels (locked ones marked) and their descriptions. */
	private static void loadOptionImages() {

		// Images 0–3 are mode labels, with locked ones in style 1 and a "~ " prefix. 4–7 are
		// highlighted labels, 8–11 descriptions from texts[38..41], and 12 the heading.
		GameState.menuImages = new Image[13];

		GameState.modeSelected = false;
		for (loopIndex = 0; loopIndex < 4; loopIndex++) {
			if (loopIndex < GameState.unlockedModes) {
				GameState.textFont.data = GameState.fontData[0];
				GameState.textFont.style = 0;
			} else {
				GameState.textFont.data = GameState.fontData[0];
				GameState.textFont.style = 1;
			}
			subAnimTick = 10 + loopIndex;

			if (loopIndex < GameState.unlockedModes)
				GameState.menuImages[loopIndex] = GameState.renderText(GameState.texts[subAnimTick], 0, 20);
			else {
				String temp;
				temp = "~ " + new String(GameState.texts[subAnimTick]);

				GameState.menuImages[loopIndex] = GameState.renderString(temp, 0, 20);
			}
		}

		GameState.textFont.data = GameState.fontData[0];
		GameState.textFont.style = 2;
		for (loopIndex = 4; loopIndex < 8; loopIndex++) {
			subAnimTick = 10 + loopIndex - 4;
			GameState.menuImages[loopIndex] = GameState.renderText(GameState.texts[subAnimTick], 0, 20);
		}

		GameState.textFont.data = GameState.fontData[1];
		GameState.textFont.style = 0;
		for (loopIndex = 8; loopIndex < 12; loopIndex++) {
			subAnimTick = 38 + loopIndex - 8;

			byte data[] = GameState.wrapText(GameState.texts[subAnimTick], 1, 174, 34);

			GameState.menuImages[loopIndex] = GameState.renderText(data, 1, 17);
		}

		GameState.textFont.data = GameState.fontData[0];
		GameState.textFont.style = 0;
		int idx = 9;
		// loopIndex is 12 here, left over from the loop above.
		GameState.menuImages[loopIndex] = GameState.renderText(GameState.texts[idx], 0, 20);

		GameState.resetKeys();

		GameState.menuDelay = 11;
		GameState.stateChanged = true;
		GameState.state = 10;
	}

	/** Mode menu: starts the selected mode. */
	private static void handleOptionsMenu() {

		drawSpriteRows(88, 22);

		GameState.setColor(0, 153);
		GameState.graphics.fillRect(0, 155, 176, 42 );

		GameState.setTextColors(83, 87);

		int ax = 88;
		int ay = 57;
		GameState.drawImage(GameState.menuImages[12], ax, ay, 17);

		if (GameState.menuDelay < 1) {

			GameState.drawSelectionBar(27, 86, GameState.fontMetrics[0][1] + 2, true);

			int id = 8 + GameState.menuCursor;
			GameState.drawImage(GameState.menuImages[id], 88, 159, 17);
		}

		int bx;
		int wStop = 2;
		int startCoord = 86;
		// The "new" flag of the entry under the cursor is cleared, so only the other new entries
		// blink.
		if ((GameState.newItemFlags & (1 << GameState.menuCursor)) != 0) {
			GameState.newItemFlags ^= (1 << GameState.menuCursor);
		}
		for (loopIndex = 0; loopIndex < 4; loopIndex++) {
			subAnimTick = (loopIndex == GameState.menuCursor) ? (4 + loopIndex) : (0 + loopIndex);
			bx = 38 + GameState.itemOffset(loopIndex);
			if ((GameState.newItemFlags & (1 << loopIndex)) != 0 && (GameState.frameCount & 2) != 0) {
				GameState.cursorRenderer.data = GameState.fontData[3];
				moveCursor(14, 28, startCoord + (wStop + GameState.fontMetrics[0][1]) * loopIndex);
			}
			if (loopIndex < GameState.unlockedModes)
				GameState.drawImage(GameState.menuImages[subAnimTick], bx, startCoord + ((wStop + GameState.fontMetrics[0][1]) * loopIndex), 6);
			else {
				GameState.drawImage(GameState.menuImages[subAnimTick], bx - 9, startCoord + ((wStop + GameState.fontMetrics[0][1]) * loopIndex), 6);
			}
		}

		loopIndex = GameState.handleMenuKeys(GameState.unlockedModes);
		if (loopIndex > 0) {
			switch (GameState.menuCursor) {
			case 0:
				// gameParams[2] holds the mode. This is the value the title screen maps to states
				// 16–19 on resume. Modes 1 and 3 also pick a random unlocked course.
				GameState.gameParams[2] = 0;
				GameState.stateChanged = true ;
				GameState.state = 11 ;
				break;
			case 1:
				GameState.gameParams[2] = 1;
				GameState.gameParams[1] = GameState.randomInt(0, GameState.unlockedCourses );
				GameState.stateChanged = true ;
				GameState.state = 13;
				break;
			case 2:
				GameState.gameParams[2] = 2;
				GameState.stateChanged = true ;
				GameState.state = 11;
				break;
			case 3:
				GameState.gameParams[2] = 3;
				GameState.gameParams[1] = GameState.randomInt(0, GameState.unlockedCourses );
				GameState.stateChanged = true ;
				GameState.state = 41;
				break;
			}
			GameState.pushMenu();
		} else if (loopIndex < 0)
			GameState.popMenu();
	}

	/** Renders the price menu labels in normal and highlighted style. */
	private static void loadSubmenuImages() {

		// Images 0–2 are prices, 3–5 the highlighted prices, and 6 (loopIndex after the loop) the
		// heading.
		GameState.menuImages = new Image[7];

		GameState.textFont.data = GameState.fontData[0];
		GameState.textFont.style = 0;
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			String str = "" + (GameState.prices[loopIndex]) + " $";
			GameState.menuImages[loopIndex] = GameState.renderString(str, 0, 20);
		}

		GameState.textFont.data = GameState.fontData[0];
		GameState.textFont.style = 2;
		for (loopIndex = 3; loopIndex < 6; loopIndex++) {

			String str = "" + (GameState.prices[(loopIndex - 3) + 0]) + " $";
			GameState.menuImages[loopIndex] = GameState.renderString(str, 0, 20);
		}

		GameState.textFont.data = GameState.fontData[0];
		GameState.textFont.style = 0;
		int idx = 34;
		GameState.menuImages[loopIndex] = GameState.renderText(GameState.texts[idx], 0, 20);

		GameState.resetKeys();

		GameState.menuDelay = 11;
		GameState.stateChanged = true;
		GameState.state = 14;
	}

	/** Price menu: stores the choice and moves on to state 34. */
	private static void handleSubMenu() {

		drawSpriteRows(88, 22);

		GameState.setTextColors(83, 87);

		if (GameState.menuDelay < 1)
			GameState.drawSelectionBar(27, 86, GameState.fontMetrics[0][1] + 6, true);

		GameState.drawImage(GameState.menuImages[6], 88, 57, 17);

		int wStop = 6;
		int startCoord = 86;
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			subAnimTick = (loopIndex == GameState.menuCursor) ? (3 + loopIndex) : (0 + loopIndex);
			GameState.drawImage(GameState.menuImages[subAnimTick], 38 + GameState.itemOffset(loopIndex), startCoord + ((wStop + GameState.fontMetrics[0][1]) * loopIndex), 6);
		}

		loopIndex = GameState.handleMenuKeys(3);
		if (loopIndex > 0) {
			GameState.pageIndex = 0;
			// Stores the chosen price row, 0–2.
			GameState.gameParams[3] = GameState.menuCursor;
			GameState.stateChanged = true ;
			GameState.state = 34 ;
			GameState.pushMenu();
		} else if (loopIndex < 0)
			GameState.popMenu();
	}

	/** Releases all race packs. */
	private static void unloadPacks() {
		// Repeated calls do nothing until the packs are loaded again.
		if (GameState.racePacksLoaded == false)
			return;
		GameState.racePacksLoaded = false;
		for (int i = 0; i < 10; i++) {
			for (subAnimTick = 0; subAnimTick < GameState.racePackIds[i].length; subAnimTick++) {
				GameState.releasePack(GameState.racePackIds[i][subAnimTick]);
				GameState.packData[GameState.racePackIds[i][subAnimTick]] = null;
			}
		}
		for (int i = 0; i < 10; i++)
			GameState.fontData[5 + i] = null;

		System.gc();
	}

	/** Builds the preview strip of each of the 8 courses; locked courses show their price. */
	private static void loadAllPacks() {
		// Built only once while coursePreviewsLoaded stays true. Race packs and images are freed
		// first to make room.
		if (GameState.coursePreviewsLoaded == true)
			return;

		unloadPacks();
		releaseImages();

		GameState.coursePreviewsLoaded = true;
		for (int i = 0; i < 8; i++)
			GameState.packData[44 + i] = GameState.readPack("/K.pak", i);

		GameState.refreshScreen();
		Image img = null;
		// GameState.graphics points at each 176×31 strip so the shared draw helpers paint into it. It
		// is restored at the end.
		Graphics buffer = GameState.graphics;
		for (int i = 0; i < 8; i++) {
			img = Image.createImage(176, 31);
			GameState.graphics = img.getGraphics();

			if (i < GameState.unlockedCourses) {

				GameState.packData[4 + i] = GameState.readPack("/L" + i + ".pak", 0);
				Image tmp = GameState.decodeImage(4 + i, 0, 0);
				GameState.packData[4 + i] = null;

				// The L pack image fills the left half and the R pack image starts at x 88. Both
				// are shifted up by courseImageOffsets[i].
				GameState.drawImage(tmp, 0, 0 - GameState.courseImageOffsets[i] , 20);

				GameState.packData[112 + i] = GameState.readPack("/R" + i + ".pak", 0);
				tmp = GameState.decodeImage(112 + i, 0, 0);
				GameState.packData[112 + i] = null;

				GameState.drawImage(tmp, 88, 0 - GameState.courseImageOffsets[i] , 20);
			} else {

				GameState.fillRect( 0 , 0 , 0 , 176 , 31 ) ;

				String name = new String(GameState.texts[93]) + " " + (GameState.coursePrices[i]) + " $";

				GameState.textFont.data = GameState.fontData[0];
				GameState.textFont.style = 0;
				GameState.drawString(name, 0, 88, 13, 3);
			}

			// Strip i is kept as images[4 + i][0]. packData[44..51] keep the K.pak entries.
			GameState.images[4 + i][0] = img;
			img = null;
			System.gc();
		}

		GameState.graphics = buffer;
		GameState.refreshScreen();

	}

}
