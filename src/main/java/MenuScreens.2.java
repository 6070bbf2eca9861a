import javax.microedition.lcdui.Image;

/**
 * Static builders and drawers for the menu screens. Each build method fills GameState.menuImages
 * with a fixed index layout, which the matching draw method reads back, then sets nextState.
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
 
	/**
	 * Runs once per pending request, because the flag is cleared first. It releases slots 4..11
	 * and 112..119 and drops 44..51.
	 */
	private static void releaseImages() {
		if (!GameState.pendingRelease)
			return;
		GameState.pendingRelease = false;
		for (int i = 0; i < 8; i++) {
			GameState.releaseSlot(4 + i);
			GameState.releaseSlot(112 + i);
			GameState.slotImages[44 + i] = null;
		}
		System.gc();
	}
 
	private static void buildMainMenu() {
		drawSpriteRows(88, 21);
		loadAllPacks();
		// Layout: 0-7 plain labels, 8-15 highlighted labels, 16-23 descriptions, 24-31 and 32-39
		// footer lines, 40 money.
		GameState.menuImages = new Image[41];
		for (loopIndex = 0; loopIndex < 8; loopIndex++) {
			if (loopIndex < GameState.unlocked) {
				GameState.animator.chunk   = GameState.chunks[0];
				GameState.animator.variant = 0;
			} else {
				GameState.animator.chunk   = GameState.chunks[0];
				GameState.animator.variant = 1;
			}
			labelId = 119 + loopIndex;
			// Locked entries get the "~ " prefix and are built with renderText instead of
			// makeImage.
			if (loopIndex < GameState.unlocked)
				GameState.menuImages[loopIndex] = GameState.makeImage(GameState.texts[labelId], 0, 20);
			else {
				String label = "~ " + new String(GameState.texts[labelId]);
				GameState.menuImages[loopIndex] = GameState.renderText(label, 0, 20);
			}
		}
		GameState.animator.chunk   = GameState.chunks[0];
		GameState.animator.variant = 2;
		// These reuse text ids 119..126 with variant 2, as the highlighted copies of entries 0-7.
		for (loopIndex = 8; loopIndex < 16; loopIndex++) {
			labelId = 119 + loopIndex - 8;
			GameState.menuImages[loopIndex] = GameState.makeImage(GameState.texts[labelId], 0, 20);
		}
		GameState.animator.chunk   = GameState.chunks[0];
		GameState.animator.variant = 2;
		for (loopIndex = 16; loopIndex < 24; loopIndex++) {
			labelId = 127 + loopIndex - 16;
			GameState.menuImages[loopIndex] = GameState.makeImage(GameState.texts[labelId], 0, 20);
		}
		GameState.animator.chunk   = GameState.chunks[1];
		GameState.animator.variant = 0;
		for (loopIndex = 24; loopIndex < 32; loopIndex++) {
			// altLabels picks the footer text block, 135.. or 143...
			if (GameState.altLabels)
				labelId = 135 + loopIndex - 24;
			else
				labelId = 143 + loopIndex - 24;
			String label = new String(GameState.texts[152]) + " : " + new String(GameState.texts[labelId]);
			GameState.menuImages[loopIndex] = GameState.renderText(label, 1, 20);
		}
		GameState.animator.chunk   = GameState.chunks[1];
		GameState.animator.variant = 0;
		for (loopIndex = 32; loopIndex < 40; loopIndex++) {
			labelId = 80 + GameState.levelIndex[loopIndex - 32];
			String label = new String(GameState.texts[151]) + " : " + new String(GameState.texts[labelId]);
			GameState.menuImages[loopIndex] = GameState.renderText(label, 1, 20);
		}
		GameState.animator.chunk   = GameState.chunks[2];
		GameState.animator.variant = 0;
		GameState.menuImages[40] = GameState.renderText(new String(GameState.money + " $"), 2, 20);
		GameState.setSprite(44, 0, 1);
		GameState.refreshUi();
		GameState.countdown = 11;
		GameState.dirty = true;
		GameState.nextState = 12;
	}
 
	private static void drawGameBoard() {
		GameState.fillBox(0, 0, 176, 220);
		// The static frame is repainted only when idle, at countdown 10, or when forced. Other
		// slide frames repaint just the strip at y 19.
		if (GameState.countdown <= 0 || GameState.countdown == 10 || GameState.forceRedraw) {
			drawSpriteRows(88, 21);
			GameState.drawBar(83, 87);
			GameState.drawDivider(0, 17);
			GameState.drawDivider(0, 51);
			GameState.drawDivider(0, 176);
			GameState.drawDivider(0, 188);
		}
		if (GameState.countdown <= 0)
			GameState.drawImage(GameState.frames[4 + GameState.selected][0], 0, 19, 20);
		else {
			GameState.fillBox(0, 19, 176, 31);
			if (GameState.slideRight) {
				// Multiplying before dividing keeps the offset exact. For example, countdown 11
				// gives 31 and countdown 5 gives 155/11 = 14, so the strip slides from 31 down to
				// 0.
				loopIndex   = GameState.countdown * 31 / 11;
				// Frame slots 4..11 wrap at both ends. Going right pairs the current slot with the
				// next one (7 wraps to slot 4). Going left pairs it with the previous one (0 wraps
				// to slot 11).
				fadeTimer   = 4 + (( GameState.selected == 7 ) ? 0 : GameState.selected + 1);
				attackStep  = 4 + GameState.selected;
			} else {
				// This mirrors the right slide, with the offset running from 0 up to 31.
				loopIndex   = 31 - (GameState.countdown * 31 / 11);
				fadeTimer   = 4 + GameState.selected;
				attackStep  = 4 + (( GameState.selected == 0 ) ? 7 : GameState.selected - 1);
			}
			GameState.drawImage(GameState.frames[fadeTimer][0], 0, 19 + loopIndex, 36);
			GameState.drawImage(GameState.frames[attackStep][0], 0, 19 + loopIndex, 20);
			GameState.fillBox(0, 0, 176, 220);
		}
		GameState.drawImage(GameState.menuImages[16 + GameState.selected], 172, 50, 10);
		if (GameState.countdown <= 0 || GameState.countdown == 10 || GameState.forceRedraw) {
			GameState.drawHighlight(12, 64, GameState.layout[0][1], GameState.selected < GameState.unlocked);
			GameState.drawImage(GameState.menuImages[40], 176, 189, 24);
			GameState.drawImage(GameState.menuImages[32 + GameState.selected], 6, 176, 20);
			GameState.drawImage(GameState.menuImages[24 + GameState.selected], 170, 176, 24);
			// The done bit of the entry being viewed is cleared once it has been shown.
			if ((GameState.doneMask & 1 << GameState.selected) != 0)
				GameState.doneMask &= ~(1 << GameState.selected);
			for (loopIndex = 0; loopIndex < 8; loopIndex++) {
				labelId = loopIndex;
				// Only an unlocked selected entry switches to its highlighted image at index +8.
				if (loopIndex == GameState.selected && loopIndex < GameState.unlocked)
					labelId = loopIndex + 8;
				// The marker is drawn only while bit 1 of inputFlags is set.
				if ((GameState.doneMask & 1 << loopIndex) != 0 && (GameState.inputFlags & 2)!= 0) {
					GameState.spriteDrawer.chunk   = GameState.chunks[3];
					moveCursor(14, 13, 64 + GameState.layout[0][1] * loopIndex);
				}
				// Locked entries start at x 14 instead of 23.
				GameState.drawImage(GameState.menuImages[labelId], 23 - ((loopIndex < GameState.unlocked) ? 0 : 9),
									64 + GameState.layout[0][1] * loopIndex, 6);
			}
			if (GameState.selected < GameState.unlocked) {
				GameState.spriteDrawer.chunk   = GameState.chunks[3];
				moveCursor( 15 + GameState.selected, 170, 67);
			}
		}
		// The selection before pollInput is kept so that the old slot 44+n can be released after
		// the selection moves.
		labelId = GameState.selected;
		loopIndex = GameState.pollInput(8);
		// Confirm is ignored on locked entries.
		if (loopIndex > 0 && GameState.selected < GameState.unlocked) {
			GameState.savedSel[1] = GameState.selected;
			GameState.dirty    = true;
			// savedSel[2] == 3 skips the resource load. Otherwise loading restarts from step 0.
			if (GameState.savedSel[2] == 3)
				GameState.nextState = 41;
			else {
				GameState.loadStep = 0;
				GameState.nextState      = 34;
			}
			GameState.doneMask &= ~(1 << GameState.selected);
			GameState.enterLevel();
			return;
		}
		if (loopIndex < 0) {
			GameState.releaseSlot(44 + labelId);
			System.gc();
			GameState.exitLevel();
			return;
		}
		// A side command starts an 11-frame slide, swaps the preview slot to the new selection,
		// and sets the direction.
		if (GameState.pendingCmds[1] < 0 || GameState.pendingCmds[2] < 0) {
			GameState.countdown = 11;
			GameState.releaseSlot(44 + labelId);
			GameState.setSprite(44 + GameState.selected, 0, 1);
			System.gc();
			if (GameState.pendingCmds[1] < 0)
				GameState.slideRight    = true;
			else
				GameState.slideRight    = false;
		}
	}
 
	/**
	 * Does one load step per call so the progress bar can repaint between steps. It returns true
	 * only once loading is done. Step 0 releases images, steps 1-10 load the pak files into the
	 * slots listed in frameIndex, steps 11-20 build chunks 5..14, and step 21 finishes.
	 */
	private static boolean loadResourcesStep() {
		if (GameState.loadDone)
			return true;
		if (GameState.forceRedraw) {
			clearScreen();
			GameState.animator.chunk   = GameState.chunks[0];
			GameState.animator.variant = 0;
			GameState.drawText(GameState.texts[0], 0, 88, 110, 17);
			GameState.forceRedraw       = false;
		}
		GameState.drawProgress(88, 208, GameState.loadStep, 22);
		if (GameState.loadStep == 0) {
			clearScreen();
			GameState.animator.chunk   = GameState.chunks[0];
			GameState.animator.variant = 0;
			GameState.drawText(GameState.texts[0], 0, 88, 110, 17);
			GameState.drawProgress(88, 208, GameState.loadStep, 22);
			releaseImages();
			unloadPacks();
		} else if (GameState.loadStep <= 10) {
			// Step 1 reads "/M0.pak" and step 10 reads "/M9.pak".
			int index = GameState.loadStep - 1;
			for (int j = 0; j < GameState.frameIndex[index].length; j++)
				GameState.slotImages[GameState.frameIndex[index][j]] =
					GameState.loadSlotImage("/M" + index + ".pak", j);
		} else if (GameState.loadStep <= 20) {
			int index = GameState.loadStep - 10 - 1;
			GameState.chunks[5 + index] = new PakChunk(5 + index);
			GameState.onChunkLoaded();
		} else {
			GameState.loadDone   = true;
			// loadStep is reset to 0 so the next load starts from the release step.
			GameState.loadStep   = 0;
			GameState.forceRedraw  = true;
			System.gc();
			GameState.finishLoad();
			return true;
		}
		GameState.loadStep++;
		return false;
	}
 
	private static void buildSettingsMenu() {
		// The menu is built only after loading ends. Until then each frame advances loading by one
		// step.
		if (!GameState.loadDone && GameState.loadStep < 22) {
			loadResourcesStep();
			return;
		}
		// Layout: 0-9 level entries, 10-12 stat labels, 13-15 stat values (filled lazily when
		// drawn), 16 money.
		GameState.menuImages  = new Image[17];
		GameState.animator.chunk   = GameState.chunks[0];
		GameState.animator.variant = 0;
		for (loopIndex = 0; loopIndex < 10; loopIndex++) {
			// Levels past levelCount show text 93 with their price instead of a name.
			if (loopIndex < GameState.levelCount) {
				labelId = 94 + loopIndex;
				GameState.menuImages[loopIndex] = GameState.makeImage(GameState.texts[labelId], 0, 20);
			} else {
				String label = new String(GameState.texts[93]) + " " + GameState.prices[loopIndex] + " $";
				GameState.menuImages[loopIndex] = GameState.renderText(label, 0, 20);
			}
		}
		GameState.animator.chunk   = GameState.chunks[1];
		GameState.animator.variant = 0;
		for (loopIndex = 10; loopIndex < 13; loopIndex++) {
			labelId = 104 + loopIndex - 10;
			if (labelId == 107 && !GameState.altLabels)
				labelId++;
			GameState.menuImages[loopIndex] = GameState.makeImage(GameState.texts[labelId], 1, 20);
		}
		GameState.animator.chunk   = GameState.chunks[2];
		GameState.animator.variant = 0;
		GameState.menuImages[16]    = GameState.renderText(new String(GameState.money+" $"), 2, 20);
		GameState.loadSprites();
		GameState.selected   = GameState.savedSel[0];
		GameState.optionIndex = GameState.savedSel[4];
		GameState.refreshItems();
		GameState.refreshUi();
		GameState.dirty  = true;
		GameState.nextState   = 30;
	}
 
	private static void drawLevelSelect() {
		drawSpriteRows(88, 21);
		GameState.fillArea(0, 0, 21, 176, 29);
		if (GameState.selected < GameState.levelCount)
			GameState.drawBar(83, 87);
		else
			GameState.drawBar(83, -1);
		GameState.drawDivider(0, 23);
		GameState.drawDivider(0, 40);
		GameState.drawDivider(0, 50);
		GameState.drawDivider(0, 82);
		GameState.drawDivider(0, 133);
		GameState.drawDivider(0, 188);
		fillRectColor(0x2c2c2c, 0, 52, 176, 29);
		if (GameState.selected < GameState.levelCount) {
			// levelStats[level][0][6] is the option count, and levelStats[level][33] holds one
			// colour per option. Swatches are drawn 8 px apart from y 52.
			for (loopIndex = 0; loopIndex < GameState.levelStats[GameState.selected][0][6]; loopIndex++) {
				fillRectColor(GameState.levelStats[GameState.selected][33][loopIndex], 130, 52 + 8 * loopIndex, 26, 6);
				drawRectColor((loopIndex == GameState.optionIndex) ? 0xffffff : 0, 130, 52 + 8 * loopIndex, 25, 5);
			}
		}
		GameState.drawImage(GameState.menuImages[GameState.selected], 22, 31, 6);
		GameState.drawPreview(GameState.selected, 58, 66);
		if (GameState.selected < GameState.levelCount) {
			GameState.spriteDrawer.chunk   = GameState.chunks[5 + GameState.selected];
			moveCursor(1, 0, 32);
		}
		GameState.spriteDrawer.chunk = GameState.chunks[3];
		// The neighbour arrows wrap over levels 0..9. A neighbour with its cleared bit set shows
		// its arrow only while bit 1 of inputFlags is set, and a locked neighbour uses variant 2.
		loopIndex = (GameState.selected == 0) ? 9 : GameState.selected - 1;
		if ((GameState.clearedMask & 1 << loopIndex) != 0 && (GameState.inputFlags & 2) != 0 || (GameState.clearedMask & 1 << loopIndex) == 0) {
			GameState.spriteDrawer.variant = (byte)((loopIndex < GameState.levelCount) ? 0 : 2);
			moveCursor(0, 10, 66);
		}
		labelId = (GameState.selected == 9) ? 0 : GameState.selected + 1;
		if ((GameState.clearedMask & 1 << labelId) != 0 && (GameState.inputFlags & 2)!= 0 || (GameState.clearedMask & 1 << labelId) == 0) {
			GameState.spriteDrawer.variant = (byte)((labelId < GameState.levelCount) ? 0 : 2);
			moveCursor(1, 108, 66);
		}
		GameState.spriteDrawer.variant = 0;
		// A null first frame marks the stat values as not yet built. They are rebuilt here after
		// every selection change.
		if (GameState.frameImages[0] == null) {
    			GameState.loadFrames(GameState.selected);
			GameState.animator.chunk   = GameState.chunks[1];
			GameState.animator.variant = 0;
			for (loopIndex = 13; loopIndex < 16; loopIndex++) {
				labelId = 0 + loopIndex - 13;
				GameState.menuImages[loopIndex] = GameState.wrapImage(GameState.frameImages[labelId], 1, 20);
			}
			
		}
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			GameState.drawImage(GameState.menuImages[10 + loopIndex], 116,
									94   + GameState.layout[1][1]   * loopIndex, 10);
			GameState.drawImage(GameState.menuImages[13 + loopIndex], 116   + GameState.layout[0][2], 94 + GameState.layout[1][1] * loopIndex, 6);
		}
		GameState.drawImage(GameState.menuImages[16], 176, 189, 24);
		// A negative pendingCmds[3] or [4] changes the level. Every other command is handled
		// inside this block and returns.
		if (GameState.pendingCmds[3] >= 0 && GameState.pendingCmds[4] >= 0) {
			if (GameState.pendingCmds[1] < 0) {
				// Locked levels cannot change option or start.
				if (GameState.selected >= GameState.levelCount) return;
					// The option index wraps: 0 goes to count - 1.
					GameState.optionIndex = (GameState.optionIndex == 0) ? GameState.levelStats[GameState.selected][0][6] - 1 : GameState.optionIndex - 1;
					GameState.savedSel[4] = GameState.optionIndex;
					GameState.setSprite(GameState.frameIndex[GameState.selected][0], GameState.optionIndex, 1);

			} else if (GameState.pendingCmds[2] < 0) {
				if (GameState.selected >= GameState.levelCount) return;
				GameState.optionIndex = (GameState.optionIndex == GameState.levelStats[GameState.selected][0][6] - 1) ? 0 : GameState.optionIndex + 1;
				GameState.savedSel[4] = GameState.optionIndex;
				GameState.setSprite(GameState.frameIndex[GameState.selected][0], GameState.optionIndex, 1);

			} else if (GameState.pendingCmds[7] >= 0 && GameState.pendingCmds[8] >= 0) {
				if (GameState.pendingCmds[9] < 0) {
					// The stored selection falls back to level 0 so that it never names a locked
					// level.
					if (GameState.savedSel[0] >= GameState.levelCount)
						GameState.savedSel[0]  = 0;
					for (labelId = 0; labelId < GameState.frameIndex[GameState.selected].length; labelId++)
							GameState.releaseSlot(GameState.frameIndex[GameState.selected][labelId]);
					System.gc();
					GameState.exitLevel();
					cMIDlet.gameScreen.keyReleased(-6);
				}
			} else {
				if (GameState.selected >= GameState.levelCount) return;
				GameState.dirty = true;
				// The pick's mode chooses the next state: mode 7 goes to 33, everything else to
				// 31.
				if (GameState.modeTable[GameState.pick - 1] == 7)
					GameState.nextState = 33;
				else
					GameState.nextState = 31;
				GameState.clearedMask &= ~(1 << GameState.selected);
				GameState.applySelection();
				GameState.enterLevel();
				cMIDlet.gameScreen.keyReleased(-7);
			}
			return;
		}
		// The selection and option are stored only for owned levels.
		if (GameState.selected < GameState.levelCount) {
			GameState.savedSel[0]   = GameState.selected;
			GameState.savedSel[4]  = GameState.optionIndex;
			GameState.applySelection();
		}
		if ((GameState.clearedMask & 1 << GameState.selected) != 0)
			GameState.clearedMask &= ~(1 << GameState.selected);
		// These slots must be released before selected changes, because frameIndex is indexed by
		// it.
		for (labelId = 0; labelId < GameState.frameIndex[GameState.selected].length; labelId++)
			GameState.releaseSlot(GameState.frameIndex[GameState.selected][labelId]);
		if (GameState.pendingCmds[3] < 0)
			GameState.selected = (GameState.selected == 0) ? 9 : GameState.selected - 1;
		else
			GameState.selected = (GameState.selected == 9) ? 0 : GameState.selected + 1;
		GameState.savedSel[0] = GameState.selected;
		GameState.loadSprites();
		GameState.optionIndex = GameState.savedSel[4];
		GameState.refreshItems();
		// Clearing the frames forces the stat values to be rebuilt for the new level on the next
		// draw.
		for (loopIndex = 0; loopIndex < GameState.frameImages.length; loopIndex++)
			GameState.frameImages[loopIndex] = null;
		System.gc();
	}
 
	private static void buildHighScoreMenu() {
		// Layout: 0-1 entries, 2-3 highlighted entries, 4 level name, 5-7 stat labels, 8-10 stat
		// values (lazy), 11 money.
		GameState.menuImages  = new Image[12];
		GameState.animator.chunk   = GameState.chunks[0];
		GameState.animator.variant = 0;
		for (loopIndex = 0; loopIndex < 2; loopIndex++) {
			labelId = 109 + loopIndex;
			GameState.menuImages[loopIndex] = GameState.makeImage(GameState.texts[labelId], 0, 20);
		}
		GameState.animator.chunk   = GameState.chunks[0];
		GameState.animator.variant = 2;
		for (loopIndex = 2; loopIndex < 4; loopIndex++) {
			labelId = 109 + loopIndex - 2;
			GameState.menuImages[loopIndex] = GameState.makeImage(GameState.texts[labelId], 0, 20);
		}
		GameState.animator.chunk   = GameState.chunks[0];
		GameState.animator.variant = 0;
		GameState.menuImages[4] = GameState.makeImage(GameState.texts[94 + GameState.savedSel[0]], 0, 20);
		GameState.animator.chunk   = GameState.chunks[1];
		GameState.animator.variant = 0;
		for (loopIndex = 5; loopIndex < 8; loopIndex++) {
			labelId = 104 + loopIndex - 5;
			if (labelId == 107 && !GameState.altLabels)
				labelId++;
			GameState.menuImages[loopIndex] = GameState.makeImage(GameState.texts[labelId], 1, 20);
		}
		GameState.animator.chunk   = GameState.chunks[2];
		GameState.animator.variant = 0;
		GameState.menuImages[11]    = GameState.renderText(new String(GameState.money+" $"), 2, 20);
		GameState.refreshUi();
		GameState.dirty  = true;
		GameState.nextState   = 32;
	}
 
	private static void drawResultMenu() {
		drawSpriteRows(88, 21);
		GameState.fillArea(0, 0, 21, 176, 29);
		GameState.drawBar(83, 87);
		GameState.drawDivider(0, 23);
		GameState.drawDivider(0, 40);
		GameState.drawDivider(0, 50);
		GameState.drawDivider(0, 82);
		GameState.drawDivider(0, 133);
		GameState.drawDivider(0, 188);
		fillRectColor(0x2c2c2c, 0, 52, 176, 29);
		GameState.drawPreview(GameState.savedSel[0], 78, 66);
		GameState.spriteDrawer.chunk   = GameState.chunks[5 + GameState.savedSel[0]];
		moveCursor( 1, 0, 32);
		GameState.drawImage(GameState.menuImages[4], 22, 31, 6);
		GameState.drawHighlight(39, 146, GameState.layout[0][1] + 2, true);
		// The selected entry uses its highlighted image at index +2.
		for (loopIndex = 0; loopIndex < 2; loopIndex++) {
			labelId = loopIndex;
			if (loopIndex == GameState.selected)
				labelId = loopIndex + 2;
			GameState.drawImage(GameState.menuImages[labelId], 50, 146 + (GameState.layout[0][1] + 2) * loopIndex, 6);
		}
		if (GameState.frameImages[0] == null) {
			GameState.loadFrames(GameState.savedSel[0]);
			GameState.animator.chunk   = GameState.chunks[1];
			GameState.animator.variant = 0;
			for (loopIndex = 8; loopIndex < 11; loopIndex++) {
				labelId = 0 + loopIndex - 8;
				GameState.menuImages[loopIndex] = GameState.wrapImage(GameState.frameImages[labelId], 1, 20);
			}
		}
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			GameState.drawImage(GameState.menuImages[5 + loopIndex] , 116, 94 + GameState.layout[1][1]	  * loopIndex, 10);
			GameState.drawImage(GameState.menuImages[8 + loopIndex], 116 + GameState.layout[0][2]	, 94 + GameState.layout[1][1] * loopIndex,6);
		}
		GameState.drawImage(GameState.menuImages[11], 176, 189, 24);
		loopIndex = GameState.pollInput(2);
		if (loopIndex > 0) {
			GameState.dirty = true;
			// Entry 0 goes to state 33 and entry 1 to state 41.
			switch (GameState.selected) {
				case 1:
					GameState.nextState = 41;
					break;
				case 0:
					GameState.nextState = 33;
					break;
			}
			GameState.enterLevel();
		} else if (loopIndex < 0)
			GameState.exitLevel();
	}

	private static void buildGameScreen() {
		// Layout: 0-7 texts 111..118, 8 level name, 13-16 stat labels, 21 money. The other slots
		// are not filled here.
		GameState.menuImages  = new Image[22];
		GameState.animator.chunk   = GameState.chunks[0];
		GameState.animator.variant = 2;
		for (loopIndex = 0; loopIndex < 8; loopIndex++) {
			labelId = 111 + loopIndex;
			GameState.menuImages[loopIndex] = GameState.makeImage(GameState.texts[labelId], 0, 20);
		}
		GameState.animator.chunk   = GameState.chunks[0];
		GameState.animator.variant = 0;
		GameState.menuImages[8] = GameState.makeImage(GameState.texts[94 + GameState.savedSel[0]], 0, 20);
		GameState.animator.chunk   = GameState.chunks[1];
		GameState.animator.variant = 0;
		for (loopIndex = 13; loopIndex < 17; loopIndex++) {
			labelId = 104 + loopIndex - 13;
			// Without altLabels, text 107 is replaced by 108.
			if (labelId == 107 && !GameState.altLabels)
				labelId++;
			GameState.menuImages[loopIndex] = GameState.makeImage(GameState.texts[labelId], 1, 20);
		}
		GameState.animator.chunk   = GameState.chunks[2];
		GameState.animator.variant = 0;
		GameState.menuImages[21] = GameState.renderText(new String(GameState.money + " $"), 2, 20);
		GameState.refreshUi();
		GameState.optionIndex = GameState.savedSel[4];
		GameState.slideRight   = false;
		GameState.stopped = true;
		GameState.dirty  = true;
		GameState.nextState   = 29;
		// The screen opens with a full 11-frame slide and a forced first repaint.
		GameState.countdown   = 11;
		GameState.forceRedraw  = true;
	}
}
