import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Screen routines for the menus, help, about and loading screens; the static fields are shared
 * scratch state, so loopIndex, labelId and width do not keep their values across calls into these
 * methods.
 */
public final class MenuScreens {

	// Shared scratch values used by the menu screens
	public static int loopIndex = 0;
	public static int labelId = 0;
	public static int width = 0;
	public static int scoreSlot = 0;
	public static int previousSetting = 0;
	public static int delay;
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
