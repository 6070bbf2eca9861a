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
	 * Runs once per frame: timing, music for the state, then dispatch on Game.state. Some cases
	 * fall through on purpose, so a setup state (0, 5, 7, 9, 13, 24, 31, 33, 35, 37, 40) does its
	 * one-time work and the next state's handler runs in the same frame.
	 */
	public static void updateFrame() {

		setClipArea(0, 0, 220, 176, 0x0010);
		Game.blinkPhase = !Game.blinkPhase;

		// frame update.
		Game.lastFrameTime = Game.frameTime;
		Game.frameTime = System.currentTimeMillis();
		// Milliseconds since the previous frame: 1000 then 1050 gives 50.
		Game.frameDelta = (int) (Game.frameTime - Game.lastFrameTime);

		Game.playTime += (long)Game.frameDelta ;
		Game.frameCount++;
		// Counts down to -1. Menus hide the selection bar while it is >= 1, so 11 hides it for
		// about 11 frames.
		if (Game.menuDelay >= 0)
			Game.menuDelay--;

		// States 29–34 need the race packs: the first entry loads them and plays track 0, and a
		// later entry with packs loaded switches to track 1. Other states 5–39, except 24 and 25,
		// restart track 0 if nothing or another track is playing.
		if (Game.state >= 29 && Game.state <= 34 && !Game.racePacksLoaded && Game.stateChanged) {
			Game.loadRacePacks();
			Game.playMusic(0, 1);
		} else if (Game.state < 40 && Game.state > 4 && (Game.state < 29 || Game.state > 34) && Game.state != 24 && Game.state != 25) {
			if (!Game.isMusicPlaying() || Game.currentMusic() != 0) {
				if (Game.stateChanged) {
					Game.playMusic(0, 1);
				}
			}
		} else if (Game.state >= 29 && Game.state <= 34 && (!Game.isMusicPlaying() || Game.currentMusic() != 1) && Game.stateChanged && Game.racePacksLoaded) {
			Game.playMusic(1, 1);
		}

		// Cleared before dispatch, so a handler that sets it this frame is seen by the music
		// checks on the next frame. Music therefore changes only in the frame after a state
		// switch.
		Game.stateChanged = false;
		switch (Game.state) {
		case 0:
			Game.state = 1;
			Game.loadStep = 0;
			if (!Game.loadSaveData(false)) {
				Game.loadSaveData(true);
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
			Game.resetKeys();
			Game.stateChanged = true;
			Game.state = 6;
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
		if (Game.state != 44 && Game.state != 47 && Game.state != 45) {
			Game.resumed = false;
		}

	}

	/** Activates track objects ahead of the player as the spawn cursor passes them. */
	private static void spawnFromTrack() {
		// The track is circular, so this runs while the cursor is at most half a track behind
		// trackPositions[0], including when the player has wrapped past 0. With trackLength 1000,
		// position 10 and cursor 990, 990 - 10 = 980 > 500, so it keeps going, wraps to 0 and
		// stops at 11.
		while ((Game.trackPositions[0] >= Game.spawnCursor && (Game.trackPositions[0] - Game.spawnCursor) < (Game.trackLength / 2))
				|| (Game.spawnCursor - Game.trackPositions[0]) > (Game.trackLength / 2)) {
			if (Game.spawnCursor == 0 && Game.lap <= Game.lapCount) {
				Game.lap++;
				Game.lapBannerTimer = 3000;
			}

			int data = Game.trackData[Game.spawnCursor];
			// The top four bits give the entry kind: 0x6000 spawns an object, 0x7000 is a trigger.
			// The low 11 bits (0–2047) index the object tables. No objects spawn in the last 50
			// entries of the final lap.
			if ((data & 0xf000) == 24576
					&& (Game.lap != Game.lapCount || Game.spawnCursor + 50 < Game.trackLength)) {
				int id = (int) (data & 2047);
				short cid = Game.objectLanes[id];
				int type = Game.objectTypes[id] & 255;

				// Type 1 and 4 objects can be dropped on any lap but the final one. A larger lap
				// leaves fewer draws >= lap, so they are dropped less often as laps go on.
				if ((Game.objectTypeInfo[type][2] == 4 || Game.objectTypeInfo[type][2] == 1)
						&& Game.lap != Game.lapCount && Game.randomInt(0, 5) >= Game.lap) {
					// Advance with wrap here, because continue skips the common advance below.
					Game.spawnCursor++;
					if (Game.spawnCursor == Game.trackLength)
						Game.spawnCursor = 0;
					continue;
				}

				// Takes the first free slot. If every slot is active, the object is not spawned
				// and the cursor still moves on.
				for (int i = 0; i < Game.trackObjects.length; i++) {
					if (Game.trackObjects[i].active == false) {
						Game.trackObjects[i].active = true;
						Game.trackObjects[i].frame = 0;
						Game.trackObjects[i].timer = 0;
						// Placed 20 entries ahead, wrapped: with length 1000, cursor 990 gives
						// position 10.
						Game.trackObjects[i].position = Game.spawnCursor + 20;
						if (Game.trackObjects[i].position >= Game.trackLength)
							Game.trackObjects[i].position -= Game.trackLength;
						Game.trackObjects[i].offset = 0;
						Game.trackObjects[i].lane = cid;
						Game.trackObjects[i].setSprite(5 + type);
						Game.trackObjects[i].kind = Game.objectTypeInfo[type][2];
						Game.trackObjects[i].spawnIndex = Game.spawnCursor;
						break;
					}
				}

			} else if ((data & 0xf000) == 28672 && Game.lap == 2
					&& (Game.gameParams[2] != 3 && Game.gameParams[2] != 1)) {
				Game.triggerTrackEvent(8);
			}

			Game.spawnCursor++;
			if (Game.spawnCursor == Game.trackLength)
				Game.spawnCursor = 0;
		}

		// Event 7 fires on every call while trackPositions[10] sits on a 0x7000 entry, under the
		// same lap and mode rules as event 8 above.
		int data = Game.trackData[Game.trackPositions[10]];
		if ((data & 0xf000) == 28672 && Game.lap == 2
				&& (Game.gameParams[2] != 3 && Game.gameParams[2] != 1)) {
			Game.triggerTrackEvent(7);
		}
	}

	/** Loading/title screen: steps through resource loading, then picks the next state. */
	private static void handleTitleScreen() {

		if (Game.resumed) {
			clearScreen();

			Game.refreshScreen();
			Game.loadStep = 0;
			Game.resetLoader( Game.state != 3 ) ;

			return;
		}

		// The splash image is decoded only once, and its pack buffer is dropped right after
		// decoding.
		if (Game.state == 1 && Game.loadStep == 0) {
			if (Game.images[0][0] == null) {
				Game.packData[0] = Game.readPack("/V.pak", 0);
				Game.decodeImage(0, 0, 1);
				Game.packData[0] = null;
			}
			// clear screen.
			clearScreen();

			// draw background image.
			Game.drawImage(Game.images[0][0], 88, 110, 3);
		}

		// One resource per frame, so the progress bar is redrawn between steps. loadStep runs
		// 1..19.
		if (Game.loadStep < 19) {
			Game.loadResource( Game.loadStep++, Game.state != 3) ;
			Game.drawProgressBar(88, 208, Game.loadStep, 19);
		}

		// The splash stays until titleTimer, set to 3000 at step 2 and reduced by frameDelta, goes
		// negative, even if loading is already done. States 2 and 3 skip this wait.
		if (Game.state == 1 && Game.loadStep == 2) {
			Game.titleTimer = 3000;
		} else if (Game.state == 1 && Game.titleTimer >= 0) {
			Game.titleTimer -= Game.frameDelta;
		} else if (Game.loadStep == 19) {
			// subAnimTick is reused as the starting main-menu cursor: 0, or 4 when coming from
			// state 3. Line 367 reads it.
			subAnimTick = 0;
			if (Game.state == 1) {
				Game.state = 4;
				Game.menuCursor = 0;
			} else if (Game.state == 3) {
				subAnimTick = 4;
				Game.stateChanged = true;
				Game.state = 7;

			} else if (Game.state == 2) {
				Game.textFont.data = Game.fontData[1];
				Game.textFont.style = 0;
				if (Game.resumeRace == true) {
					Game.menuDelay = 1;
					Game.stateChanged = true;

					// Mode 0–3 in gameParams[2] resumes into states 16–19. Any other value falls
					// back to the main menu.
					if (Game.gameParams[2] == 0)
						Game.state = 16;
					else if (Game.gameParams[2] == 1)
						Game.state = 17;
					else if (Game.gameParams[2] == 2)
						Game.state = 18;
					else if (Game.gameParams[2] == 3)
						Game.state = 19;
					else
						Game.state = 7;
				} else {
					Game.stateChanged = true;
					// With no mode chosen, the stack is reset with the main menu (7) at depth 0,
					// the mode menu (9) is opened on top, and the game parameters are cleared.
					if (!Game.modeSelected) {
						Game.state = 7;

						Game.pushMenu();

						Game.menuDepth = 0;
						Game.menuStates[Game.menuDepth] = Game.state;
						Game.menuCursors[Game.menuDepth] = 0;

						Game.state = 9;
						Game.pushMenu();

						for (loopIndex = 0;loopIndex < 12;loopIndex++)
							Game.gameParams[loopIndex] = 0;

						setVariant(0x0001);

					} else
						Game.state = 7;
				}
				Game.resumeRace = false;
			}

			Game.releasePack( 0 );

			System.gc() ;

			if (Game.state == 7) {
				Game.menuCursor = subAnimTick;
				Game.menuDepth = 0;
				Game.menuStates[Game.menuDepth] = Game.state;
				Game.menuCursors[Game.menuDepth] = 0;

				for (loopIndex = 0;loopIndex < 12;loopIndex++)
					Game.gameParams[loopIndex] = 0;
				setVariant( 0x0001 );
			}
		}
	}

	/** Two-item start menu. Up/down moves the cursor, fire confirms. */
	private static void handleMainMenu() {

		clearScreen();

		Game.drawText(Game.texts[90], 0, 88, 55, 17);

		// set color for font.
		Game.setTextColors(-1, 87);

		int x = 78;
		int y = 110;

		for (loopIndex = 0; loopIndex < 2; loopIndex++) {

			// draw menu string.
			Game.drawText(Game.texts[86 - loopIndex], 0, x, y + (Game.fontMetrics[0][1] * loopIndex), 20);

			if (loopIndex == Game.menuCursor)
				Game.drawText(Game.texts[1], 0, x - 5, y + (Game.fontMetrics[0][1] * loopIndex), 24);
		}

		if (Game.keyStates[1] < 0) { // top.
			// Up and down wrap between the two items.
			Game.menuCursor = Game.menuCursor == 0 ? 1 : Game.menuCursor - 1;
		} else if (Game.keyStates[2] < 0) { // bottom.
			Game.menuCursor = Game.menuCursor == 1 ? 0 : Game.menuCursor + 1;
		} else if (Game.keyStates[7] < 0 || Game.keyStates[8] < 0) { // select key.
			if (Game.menuCursor == 0)
				Game.soundMode = 1;
			else
				Game.soundMode = 0;
			Game.volume = Game.volumeLevels[Game.soundMode];

			Game.textFont.data = Game.fontData[1];
			Game.textFont.style = 0;

			// update.
			Game.stateChanged = true;
			Game.state = 5;
			Game.menuCursor = 0;

			cMIDlet.gameScreen.keyReleased(-7);

		}
	}

	/** Waits for a key, then opens the main menu. */
	private static void handleIntro() {

		drawSpriteRows(88, 22);

		// Bit 1 of frameCount flips every two frames, so the prompt shows for 2 frames and hides
		// for 2.
		if ((Game.frameCount & 2) != 0) {
			Game.drawText(Game.texts[91], 1, 88, 200, 17);
		}

		if (Game.anyKeyPressed() == true) {
			Game.stateChanged = true;
			Game.state = 7;
			Game.menuCursor = 0;
			Game.menuDepth = 0;
			Game.menuStates[Game.menuDepth] = Game.state;

			for (loopIndex = 0;loopIndex < 12;loopIndex++)
				Game.gameParams[loopIndex] = 0;

			for (loopIndex = 120;loopIndex <= 121;loopIndex++)
				Game.releasePack( 1 );

			System.gc()	;
			setVariant(0x0001);
		}
	}

	/** Renders the main menu labels in normal and highlighted style and frees the race packs. */
	private static void loadMenuImages() {

		// Images 0–6 are plain labels from texts[2..8] and 7–13 the same labels in style 2. The
		// cursor row uses 7 + index.
		Game.menuImages = new Image[14];

		Game.textFont.data = Game.fontData[0];
		Game.textFont.style = 0;
		for (loopIndex = 0; loopIndex < 7; loopIndex++) {
			subAnimTick = 2 + loopIndex;
			Game.menuImages[loopIndex] = Game.renderText(Game.texts[subAnimTick], 0, 20);
		}

		Game.textFont.data = Game.fontData[0];
		Game.textFont.style = 2;
		for (loopIndex = 7; loopIndex < 14; loopIndex++) {
			subAnimTick = 2 + loopIndex - 7;
			Game.menuImages[loopIndex] = Game.renderText(Game.texts[subAnimTick], 0, 20);
		}

		Game.menuDelay = 11;
		Game.modeSelected = false;

		releaseImages();

		unloadPacks();

		Game.stateChanged = true;
		Game.resetKeys();

		Game.state = 8;
	}

	/** Main menu: opens the selected entry; also watches for a key sequence that unlocks everything. */
	private static void handleLevelSelect() {

		drawSpriteRows(88, 22);

		Game.setTextColors(-1, 87);

		if (Game.menuDelay < 1)
			Game.drawSelectionBar(27, 68, Game.fontMetrics[0][1] + 2, true);

		// draw items.
		int startCoord = 68;
		for (loopIndex = 0; loopIndex < 7; loopIndex++) {
			subAnimTick = (loopIndex == Game.menuCursor) ? (7 + loopIndex) : (0 + loopIndex);
			Game.drawImage(Game.menuImages[subAnimTick], 38 + Game.itemOffset(loopIndex), startCoord + ((Game.fontMetrics[0][1] + 2) * loopIndex), 6);
		}

		// A positive result opens the entry and zero feeds the key sequence. A negative result is
		// ignored, because this is the root menu.
		loopIndex = Game.handleMenuKeys(7);
		if (loopIndex > 0) {
			switch (Game.menuCursor) {
			case 0:
				Game.stateChanged = true;
				Game.state = 40;
				break;
			case 1:
				Game.stateChanged = true ;
				Game.state = 9;
				break;
			case 2:
				Game.stateChanged = true;
				Game.state = 34;
				Game.pageIndex = 0;
				break;
			case 3:
				Game.stateChanged = true;
				Game.state = 35;
				break;
			case 4:
				Game.stateChanged = true;
				Game.state = 36;
				break;
			case 5:
				Game.stateChanged = true;
				Game.state = 37;
				break;
			case 6:
				Game.stateChanged = true;
				Game.state = 39;
				break;
			}
			Game.pushMenu();
		} else if (loopIndex == 0) {

			// Keys 5, 6, 6, 5 arm the sequence. Key 5 then unlocks everything and sets money to
			// 10,000,000, while key 6 adds 10,000. A wrong key 5 or 6 restarts it; other keys
			// leave the step unchanged.
			switch (Game.cheatStep) {
			case 0:
				if (Game.keyStates[5] < 0)
					Game.cheatStep++;
				else if (Game.keyStates[6] < 0 || Game.keyStates[6] < 0
						|| Game.keyStates[5] < 0)
					Game.cheatStep = 0;
				break;

			case 1:
				if (Game.keyStates[6] < 0)
					Game.cheatStep++;
				else if (Game.keyStates[5] < 0 || Game.keyStates[6] < 0
						|| Game.keyStates[5] < 0)
					Game.cheatStep = 0;
				break;
			case 2:
				if (Game.keyStates[6] < 0)
					Game.cheatStep++;
				else if (Game.keyStates[5] < 0 || Game.keyStates[6] < 0
						|| Game.keyStates[5] < 0)
					Game.cheatStep = 0;
				break;
			case 3:
				if (Game.keyStates[5] < 0)
					Game.cheatStep++;
				else if (Game.keyStates[5] < 0 || Game.keyStates[6] < 0
						|| Game.keyStates[6] < 0)
					Game.cheatStep = 0;
				break;
			case 4:
				if (Game.keyStates[5] < 0) {
					Game.cheatEnabled = true;
					Game.cheatStep = 0;
					Game.money = 10000000;
					Game.unlockedCars = 10;
					Game.unlockedCourses = 8;
					Game.unlockedModes = 4;

					for (loopIndex = 0; loopIndex < 10; loopIndex++)
						Game.bestTimes[loopIndex] = -1;

					Game.saveProgress();

				} else if (Game.keyStates[6] < 0) {
					Game.cheatStep = 0;
					Game.money += 10000;
					Game.saveProgress();
				} else if (Game.keyStates[5] < 0 || Game.keyStates[6] < 0)
					Game.cheatStep = 0;
				break;
			}

		}

	}

	/** Renders the mode menu labels (locked ones marked) and their descriptions. */
	private static void loadOptionImages() {

		// Images 0–3 are mode labels, with locked ones in style 1 and a "~ " prefix. 4–7 are
		// highlighted labels, 8–11 descriptions from texts[38..41], and 12 the heading.
		Game.menuImages = new Image[13];

		Game.modeSelected = false;
		for (loopIndex = 0; loopIndex < 4; loopIndex++) {
			if (loopIndex < Game.unlockedModes) {
				Game.textFont.data = Game.fontData[0];
				Game.textFont.style = 0;
			} else {
				Game.textFont.data = Game.fontData[0];
				Game.textFont.style = 1;
			}
			subAnimTick = 10 + loopIndex;

			if (loopIndex < Game.unlockedModes)
				Game.menuImages[loopIndex] = Game.renderText(Game.texts[subAnimTick], 0, 20);
			else {
				String temp;
				temp = "~ " + new String(Game.texts[subAnimTick]);

				Game.menuImages[loopIndex] = Game.renderString(temp, 0, 20);
			}
		}

		Game.textFont.data = Game.fontData[0];
		Game.textFont.style = 2;
		for (loopIndex = 4; loopIndex < 8; loopIndex++) {
			subAnimTick = 10 + loopIndex - 4;
			Game.menuImages[loopIndex] = Game.renderText(Game.texts[subAnimTick], 0, 20);
		}

		Game.textFont.data = Game.fontData[1];
		Game.textFont.style = 0;
		for (loopIndex = 8; loopIndex < 12; loopIndex++) {
			subAnimTick = 38 + loopIndex - 8;

			byte data[] = Game.wrapText(Game.texts[subAnimTick], 1, 174, 34);

			Game.menuImages[loopIndex] = Game.renderText(data, 1, 17);
		}

		Game.textFont.data = Game.fontData[0];
		Game.textFont.style = 0;
		int idx = 9;
		// loopIndex is 12 here, left over from the loop above.
		Game.menuImages[loopIndex] = Game.renderText(Game.texts[idx], 0, 20);

		Game.resetKeys();

		Game.menuDelay = 11;
		Game.stateChanged = true;
		Game.state = 10;
	}

	/** Mode menu: starts the selected mode. */
	private static void handleOptionsMenu() {

		drawSpriteRows(88, 22);

		Game.setColor(0, 153);
		Game.graphics.fillRect(0, 155, 176, 42 );

		Game.setTextColors(83, 87);

		int ax = 88;
		int ay = 57;
		Game.drawImage(Game.menuImages[12], ax, ay, 17);

		if (Game.menuDelay < 1) {

			Game.drawSelectionBar(27, 86, Game.fontMetrics[0][1] + 2, true);

			int id = 8 + Game.menuCursor;
			Game.drawImage(Game.menuImages[id], 88, 159, 17);
		}

		int bx;
		int wStop = 2;
		int startCoord = 86;
		// The "new" flag of the entry under the cursor is cleared, so only the other new entries
		// blink.
		if ((Game.newItemFlags & (1 << Game.menuCursor)) != 0) {
			Game.newItemFlags ^= (1 << Game.menuCursor);
		}
		for (loopIndex = 0; loopIndex < 4; loopIndex++) {
			subAnimTick = (loopIndex == Game.menuCursor) ? (4 + loopIndex) : (0 + loopIndex);
			bx = 38 + Game.itemOffset(loopIndex);
			if ((Game.newItemFlags & (1 << loopIndex)) != 0 && (Game.frameCount & 2) != 0) {
				Game.cursorRenderer.data = Game.fontData[3];
				moveCursor(14, 28, startCoord + (wStop + Game.fontMetrics[0][1]) * loopIndex);
			}
			if (loopIndex < Game.unlockedModes)
				Game.drawImage(Game.menuImages[subAnimTick], bx, startCoord + ((wStop + Game.fontMetrics[0][1]) * loopIndex), 6);
			else {
				Game.drawImage(Game.menuImages[subAnimTick], bx - 9, startCoord + ((wStop + Game.fontMetrics[0][1]) * loopIndex), 6);
			}
		}

		loopIndex = Game.handleMenuKeys(Game.unlockedModes);
		if (loopIndex > 0) {
			switch (Game.menuCursor) {
			case 0:
				// gameParams[2] holds the mode. This is the value the title screen maps to states
				// 16–19 on resume. Modes 1 and 3 also pick a random unlocked course.
				Game.gameParams[2] = 0;
				Game.stateChanged = true ;
				Game.state = 11 ;
				break;
			case 1:
				Game.gameParams[2] = 1;
				Game.gameParams[1] = Game.randomInt(0, Game.unlockedCourses );
				Game.stateChanged = true ;
				Game.state = 13;
				break;
			case 2:
				Game.gameParams[2] = 2;
				Game.stateChanged = true ;
				Game.state = 11;
				break;
			case 3:
				Game.gameParams[2] = 3;
				Game.gameParams[1] = Game.randomInt(0, Game.unlockedCourses );
				Game.stateChanged = true ;
				Game.state = 41;
				break;
			}
			Game.pushMenu();
		} else if (loopIndex < 0)
			Game.popMenu();
	}

	/** Renders the price menu labels in normal and highlighted style. */
	private static void loadSubmenuImages() {

		// Images 0–2 are prices, 3–5 the highlighted prices, and 6 (loopIndex after the loop) the
		// heading.
		Game.menuImages = new Image[7];

		Game.textFont.data = Game.fontData[0];
		Game.textFont.style = 0;
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			String str = "" + (Game.prices[loopIndex]) + " $";
			Game.menuImages[loopIndex] = Game.renderString(str, 0, 20);
		}

		Game.textFont.data = Game.fontData[0];
		Game.textFont.style = 2;
		for (loopIndex = 3; loopIndex < 6; loopIndex++) {

			String str = "" + (Game.prices[(loopIndex - 3) + 0]) + " $";
			Game.menuImages[loopIndex] = Game.renderString(str, 0, 20);
		}

		Game.textFont.data = Game.fontData[0];
		Game.textFont.style = 0;
		int idx = 34;
		Game.menuImages[loopIndex] = Game.renderText(Game.texts[idx], 0, 20);

		Game.resetKeys();

		Game.menuDelay = 11;
		Game.stateChanged = true;
		Game.state = 14;
	}

	/** Price menu: stores the choice and moves on to state 34. */
	private static void handleSubMenu() {

		drawSpriteRows(88, 22);

		Game.setTextColors(83, 87);

		if (Game.menuDelay < 1)
			Game.drawSelectionBar(27, 86, Game.fontMetrics[0][1] + 6, true);

		Game.drawImage(Game.menuImages[6], 88, 57, 17);

		int wStop = 6;
		int startCoord = 86;
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			subAnimTick = (loopIndex == Game.menuCursor) ? (3 + loopIndex) : (0 + loopIndex);
			Game.drawImage(Game.menuImages[subAnimTick], 38 + Game.itemOffset(loopIndex), startCoord + ((wStop + Game.fontMetrics[0][1]) * loopIndex), 6);
		}

		loopIndex = Game.handleMenuKeys(3);
		if (loopIndex > 0) {
			Game.pageIndex = 0;
			// Stores the chosen price row, 0–2.
			Game.gameParams[3] = Game.menuCursor;
			Game.stateChanged = true ;
			Game.state = 34 ;
			Game.pushMenu();
		} else if (loopIndex < 0)
			Game.popMenu();
	}

	/** Releases all race packs. */
	private static void unloadPacks() {
		// Repeated calls do nothing until the packs are loaded again.
		if (Game.racePacksLoaded == false)
			return;
		Game.racePacksLoaded = false;
		for (int i = 0; i < 10; i++) {
			for (subAnimTick = 0; subAnimTick < Game.racePackIds[i].length; subAnimTick++) {
				Game.releasePack(Game.racePackIds[i][subAnimTick]);
				Game.packData[Game.racePackIds[i][subAnimTick]] = null;
			}
		}
		for (int i = 0; i < 10; i++)
			Game.fontData[5 + i] = null;

		System.gc();
	}

	/** Builds the preview strip of each of the 8 courses; locked courses show their price. */
	private static void loadAllPacks() {
		// Built only once while coursePreviewsLoaded stays true. Race packs and images are freed
		// first to make room.
		if (Game.coursePreviewsLoaded == true)
			return;

		unloadPacks();
		releaseImages();

		Game.coursePreviewsLoaded = true;
		for (int i = 0; i < 8; i++)
			Game.packData[44 + i] = Game.readPack("/K.pak", i);

		Game.refreshScreen();
		Image img = null;
		// Game.graphics points at each 176×31 strip so the shared draw helpers paint into it. It
		// is restored at the end.
		Graphics buffer = Game.graphics;
		for (int i = 0; i < 8; i++) {
			img = Image.createImage(176, 31);
			Game.graphics = img.getGraphics();

			if (i < Game.unlockedCourses) {

				Game.packData[4 + i] = Game.readPack("/L" + i + ".pak", 0);
				Image tmp = Game.decodeImage(4 + i, 0, 0);
				Game.packData[4 + i] = null;

				// The L pack image fills the left half and the R pack image starts at x 88. Both
				// are shifted up by courseImageOffsets[i].
				Game.drawImage(tmp, 0, 0 - Game.courseImageOffsets[i] , 20);

				Game.packData[112 + i] = Game.readPack("/R" + i + ".pak", 0);
				tmp = Game.decodeImage(112 + i, 0, 0);
				Game.packData[112 + i] = null;

				Game.drawImage(tmp, 88, 0 - Game.courseImageOffsets[i] , 20);
			} else {

				Game.fillRect( 0 , 0 , 0 , 176 , 31 ) ;

				String name = new String(Game.texts[93]) + " " + (Game.coursePrices[i]) + " $";

				Game.textFont.data = Game.fontData[0];
				Game.textFont.style = 0;
				Game.drawString(name, 0, 88, 13, 3);
			}

			// Strip i is kept as images[4 + i][0]. packData[44..51] keep the K.pak entries.
			Game.images[4 + i][0] = img;
			img = null;
			System.gc();
		}

		Game.graphics = buffer;
		Game.refreshScreen();

	}

}
