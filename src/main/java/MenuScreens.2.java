import javax.microedition.lcdui.Image;

/**
 * Static builders and drawers for the menu screens. Each build method fills GameState.sprites
 * with a fixed index layout, which the matching draw method reads back, then sets GameState.screen.
 */
public final class MenuScreens {

	/**
	 * Scratch counters shared by every method here. A value held in one of them does not survive a
	 * call to another method of this class that also uses it.
	 */
	public static int loopIndex = 0;
	public static int labelId = 0;
	public static int column = 0;
	public static int delay = 0;
	public static int attackStep = 0;
	public static int fadeTimer = 0;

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
}
