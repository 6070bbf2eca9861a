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
	public static int paletteData;

	private static void drawPlaySetup() {
		// ------------------------------------------
		// Used for the level and zone setup
		// ------------------------------------------

		// Background
		if ((GameState.transitionCounter) == 10 || GameState.stateEntered || GameState.forceRedraw) {
			clearScreen();

			// Vertical background gradient
			for (int row = 120; row <= 127; row++) {
				GameState.drawImage(GameState.paletteImages[row][paletteData], 88, 21 + (row - 120) * 22, 17);
			}
		} else {
			// Vertical background gradient, partial redraw
			GameState.drawImage(GameState.paletteImages[124][paletteData], 0, 109, 20);
			GameState.drawRegion(GameState.paletteImages[123][paletteData], 0, 17, 176, 5, 0, 0, 104, 20);
			GameState.drawRegion(GameState.paletteImages[125][paletteData], 0, 0, 176, 15, 0, 0, 131, 20);
		}


		// Full redraw
		if ((GameState.transitionCounter) == 10 || GameState.stateEntered || GameState.forceRedraw) {

			GameState.fillPattern(0, 0, 8, 176, 22);

			GameState.drawStrip(0, 199, 176, 13);
			GameState.drawSeparator(0, 198);

			// Title bar
			if (GameState.stageFlags[GameState.stageCount - 1] == 31) {
				GameState.drawTitleBar(83, 89);
			} else {
				GameState.drawTitleBar(83, -1);
			}

			GameState.drawSeparator(0, 30);
			GameState.drawSeparator(0, 62);
			GameState.drawSeparator(0, 72);
			GameState.drawSeparator(0, 88);
			GameState.drawSeparator(0, 102);
			GameState.drawSeparator(0, 147);
			GameState.drawSeparator(0, 188);

			// Blank area behind the level preview
			fillRectColor(0x2C2C2C, 0, 32, 176, 29);

			// Level preview and name
			GameState.drawLevelPreview(GameState.menuState[0], 78, 46);
			GameState.arrowSprite.sheet = GameState.spriteSheets[5 + GameState.menuState[0]];
			moveCursor(1, 0, 18);
			GameState.drawImage(GameState.labels[8], 22, 17, 6);
			GameState.arrowSprite.sheet = GameState.spriteSheets[3];

			// Zone digits
			for (loopIndex = 0; loopIndex < 8; loopIndex++) {

				// Current zone, available zone, missing zone
				if (loopIndex == GameState.menuIndex) {
					GameState.arrowSprite.palette = 0;
				} else if (GameState.zoneData[GameState.menuState[0]][1 + 4 * loopIndex
				                                           + 0][0] != 65535) {
					GameState.arrowSprite.palette = 1;
				} else {
					GameState.arrowSprite.palette = 2;
				}

				// Draw digit
				moveCursor(4 + loopIndex, 11 + loopIndex * 22, 80);
			}

			GameState.drawImage(GameState.labels[GameState.menuIndex], 24, 94, 6);

			GameState.arrowSprite.palette = 0;

			// Arrows (left and right)
			moveCursor(0, 24 - GameState.fontMetrics[0][2], 95 );
			moveCursor(1, 24
					+ GameState.labels[GameState.menuIndex].getWidth()
					+ GameState.fontMetrics[0][2], 95 );

			// Create list of options for current zone, if they don't exist yet
			if (GameState.labels[9] == null
					&& GameState.zoneData[GameState.menuState[0]][1 + 4 * GameState.menuIndex
					                                   + 0][0] != 65535) {

				// Font and palette
				GameState.textFont.sheet = GameState.spriteSheets[1];
				GameState.textFont.palette = 0;

				loopIndex = 9;
				while (loopIndex < 13) {
					// Each zone owns four consecutive zoneData rows starting at row 1, so zone 3,
					// option 2 is row 1 + 12 + 2 = 15; a first entry of 65535 marks a missing
					// option or zone.
					labelId = GameState.zoneData[GameState.menuState[0]][1 + 4 * GameState.menuIndex
					                                          + loopIndex - 9][0];
					// Options stop at the first missing entry, so labels[9..12] are filled from
					// the front and the slots after it stay null, which ends the draw loop below.
					if (labelId == 65535)
						break;

					width = GameState.menuState[0];
					// Option state sits at bit menuIndex * 4 + scoreSlot of the level's masks;
					// zone 3, option 2 is bit 14, and zone 7, option 3 is bit 31, the sign bit,
					// which the != 0 test still handles.
					scoreSlot = loopIndex - 9;

					// Unlocked option: its name
					if ((GameState.unlockedMask[width] & 1 << GameState.menuIndex * 4 + scoreSlot) != 0) {
						GameState.labels[loopIndex] = GameState.createTextImage(
								GameState.texts[labelId], 1,20 );

						// Locked option: its price
					} else {
						labelId = GameState.zoneData[GameState.menuState[0]][1 + 4 * GameState.menuIndex
						                                          + loopIndex - 9][1];
						// zoneData's second column holds the price in thousands, so a stored 25
						// shows as "... 25000 $".
						labelId *= 1000;
						GameState.labels[loopIndex] = GameState.createStringImage(new StringBuffer()
						.append(new String(GameState.texts[93]))
						.append(" ").append(labelId).append(" $")
						.toString(), 1, 20);
					}
					loopIndex++;
				}
			}
		}

		// Highlight behind the selected option
		if ((GameState.transitionCounter) < 1) {
			// Requires labels[9 + optionIndex] to exist; optionIndex only ever lands on a present
			// option.
			fillRectColor(0xF59722, 23, 105 + GameState.optionIndex * GameState.fontMetrics[1][1],
					2 + GameState.labels[9 + GameState.optionIndex].getWidth(),
					GameState.labels[9 + GameState.optionIndex].getHeight() - 1);
		}

		// Options
		loopIndex = 0;
		// Drawing stops at the first null option label. New options, marked in newMask, blink
		// while flag 2 is set and input is active.
		while ((loopIndex < 4) && (GameState.labels[9 + loopIndex] != null)) {

			// New options blink while input is active
			if ((GameState.transitionCounter) < 0
					&& (GameState.flags & 2) != 0
					&& (GameState.newMask[GameState.menuState[0]] & (1 << (GameState.menuIndex
							* 4 + loopIndex))) != 0) {
				// Hidden this frame
			} else {

				// Option, corrected by value length
				GameState.drawImage(GameState.labels[9 + loopIndex], 24
						+ GameState.labelOffset(loopIndex), 103
						+ loopIndex * GameState.fontMetrics[1][1], 20);
			}
			loopIndex++;
		}

		// Level info
		if ((GameState.transitionCounter) == 10 || GameState.stateEntered
				|| GameState.forceRedraw) {

			// Create list of info data if it doesn't exist yet
			if (GameState.lines[0] == null) {
				GameState.loadLevelInfo(GameState.menuState[0]);

				// Font and palette
				GameState.textFont.sheet = GameState.spriteSheets[1];
				GameState.textFont.palette = 0;

				// Data
				loopIndex = 17;
				while (loopIndex < 21) {
					labelId = 0 + loopIndex - 17;
					GameState.labels[loopIndex] = GameState.createStringImage(
							GameState.lines[labelId], 1, 20);
					loopIndex++;
				}
			}


			// Data list
			for (loopIndex = 0; loopIndex < 4; loopIndex++) {
				GameState.drawImage(GameState.labels[13 + loopIndex], 82, 146
						+ GameState.fontMetrics[1][1] * loopIndex, 24);
				GameState.drawImage(GameState.labels[17 + loopIndex], 82
						+ GameState.fontMetrics[0][2], 146
						+ GameState.fontMetrics[1][1] * loopIndex, 20);
			}

			GameState.drawImage(GameState.labels[21], 176, 189, 24);
		}

		// Cleared after drawing, so a forced redraw covers one frame only.
		GameState.forceRedraw = false;



		// -----------------------------------------------------------------------
		// Keys/pointer input
		// -----------------------------------------------------------------------

		// No key hits while the transition runs
		if ((GameState.transitionCounter) >= 0)
			return;

		// No zone change
		if (GameState.keyStates[3] >= 0
				&& GameState.keyStates[4] >= 0
				&& GameState.keyStates[7] >= 0) {

			// No option change
			if (GameState.keyStates[1] >= 0 && GameState.keyStates[2] >= 0) {

				if (GameState.keyStates[8] < 0) {
					// Level setup continues to state 41 only when the last stage flag is 31, the
					// same test that picks the title bar above. stageCount must be at least 1.
					if (GameState.stageFlags[GameState.stageCount - 1] == 31) {
						GameState.changeState = true;
						GameState.nextState = 41;
						GameState.clearInput();
						GameState.prepareState();
					}
					cMIDlet.canvas.keyReleased(-7);
					return;
				}

				// Back
				if (GameState.keyStates[9] < 0) {
					GameState.clearInput();
					GameState.goBack();
					cMIDlet.canvas.keyReleased(-6);
				}
				return;
			}

			labelId = GameState.menuState[0];

			// Previous option
			if (GameState.keyStates[1] < 0) {

				// Circle through unlocked options
				if (GameState.optionIndex <= 0
						|| (GameState.unlockedMask[labelId] & (1 << (GameState.menuIndex
								* 4 + (GameState.optionIndex - 1)))) == 0) {
					// Wraps from the first option, or from one whose predecessor is locked, to the
					// highest option that is present and unlocked. At least one option from 0 to 3
					// must be both, or the walk passes below 0.
					GameState.optionIndex = 3;
					while (GameState.zoneData[GameState.menuState[0]][GameState.menuIndex
					                                       * 4 + 1 + GameState.optionIndex][0] == 65535
					                                                           || (GameState.unlockedMask[labelId] & (1 << (GameState.menuIndex * 4 + GameState.optionIndex))) == 0) {
						GameState.optionIndex--;
					}
				} else {
					GameState.optionIndex--;
				}


				// Next option
			} else {
				if (GameState.keyStates[2] >= 0) {
					return;
				}

				// Circle through unlocked options
				if (GameState.optionIndex < 3
						&& GameState.zoneData[GameState.menuState[0]][GameState.menuIndex * 4
						                                   + 1 + GameState.optionIndex + 1][0] != 65535
						                                                       && (GameState.unlockedMask[labelId] & (1 << (GameState.menuIndex * 4 + GameState.optionIndex + 1))) != 0) {
					// Advances only onto a present, unlocked option; otherwise it restarts at
					// option 0, which is taken to be available.
					GameState.optionIndex++;
				} else {
					GameState.optionIndex = 0;
				}
			}

			// Remember option
			GameState.menuState[4 + GameState.menuIndex] = GameState.optionIndex;

			// Option is no longer new
			GameState.newMask[labelId] &= ~(1 << (GameState.menuIndex * 4 + GameState.optionIndex));

			// Apply the chosen option
			if (GameState.menuIndex == 0) {
				// Zone 0 passes the option index as is. In zones 2 and 3, option 0 applies nothing
				// and option n applies part n - 1. Other zones change no player part.
				GameState.applyOption(GameState.playerParts[labelId][0], GameState.optionIndex, 1);
			} else if (GameState.menuIndex == 2 && GameState.optionIndex != 0) {
				GameState.applyOption(GameState.playerParts[labelId][3], GameState.optionIndex - 1, 1);
			} else if (GameState.menuIndex == 3 && GameState.optionIndex != 0) {
				GameState.applyOption(GameState.playerParts[labelId][2], GameState.optionIndex - 1, 1);
			}

			// Redrawn at once because the option change does not trigger a full redraw.
			GameState.drawLevelPreview(GameState.menuState[0], 78, 46);

			// Free list of data
			for (loopIndex = 0; loopIndex < GameState.lines.length; loopIndex++) {
				// Clearing lines makes loadLevelInfo run again on the next full redraw, since it
				// only runs while lines[0] is null.
				GameState.lines[loopIndex] = null;
			}

			System.gc();
			return;
		}

		// Previous zone, skipping missing ones
		if (GameState.keyStates[3] < 0) {
			// Zones wrap in the range 0 to 7. The skip loop always ends, at worst back on the
			// current zone, which is present.
			GameState.menuIndex = (GameState.menuIndex == 0) ? 7
					: GameState.menuIndex - 1;
			while (GameState.zoneData[GameState.menuState[0]][GameState.menuIndex * 4 + 1
			                                       + 0][0] == 65535) {
				GameState.menuIndex = (GameState.menuIndex == 0) ? 7
						: GameState.menuIndex - 1;
			}

			// Next zone, skipping missing ones
		} else {
			GameState.menuIndex = (GameState.menuIndex == 7) ? 0
					: GameState.menuIndex + 1;
			while (GameState.zoneData[GameState.menuState[0]][GameState.menuIndex * 4 + 1
			                                       + 0][0] == 65535) {
				GameState.menuIndex = (GameState.menuIndex == 7) ? 0
						: GameState.menuIndex + 1;
			}
		}

		// menuState[4 + zone] holds the last option chosen in each zone; it is written on every
		// option change and restored here.
		GameState.optionIndex = GameState.menuState[4 + GameState.menuIndex];

		// Regenerate stuff
		GameState.transitionCounter = 11;
		// A counter of 11 with forceRedraw set makes the next frames redraw fully. Input is
		// ignored while the counter is zero or above.
		GameState.forceRedraw = true;

		// Free list of data
		for (loopIndex = 0; loopIndex < GameState.lines.length; loopIndex++) {
			GameState.lines[loopIndex] = null;
		}

		// Free list of options
		for (loopIndex = 9; loopIndex < 13; loopIndex++) {
			// Dropping the option labels lets the null check on labels[9] rebuild them for the new
			// zone.
			GameState.labels[loopIndex] = null;
		}

		System.gc();
	}

	private static void loadImages() {
		// ------------------------------------------
		// Used for loading the options screen
		// ------------------------------------------

		GameState.labels = new Image[22];

		// Font and palette
		GameState.textFont.sheet = GameState.spriteSheets[0];
		GameState.textFont.palette = 0;

		// Options
		for (loopIndex = 0; loopIndex < 11; loopIndex++) {
			labelId = 14 + loopIndex;
			GameState.labels[loopIndex] = GameState.createTextImage(
					GameState.texts[labelId], 0,20 );
		}

		// Highlighted options
		GameState.textFont.sheet = GameState.spriteSheets[0];
		GameState.textFont.palette = 2;

		// Highlighted copies use the same texts 14 to 24 with palette 2 and sit 11 slots after the
		// plain ones; drawOptionsMenu relies on this +11 offset.
		for (loopIndex = 11; loopIndex < 22; loopIndex++) {
			labelId = 14 + loopIndex - 11;
			GameState.labels[loopIndex] = GameState.createTextImage(
					GameState.texts[labelId], 0,20 );
		}

		GameState.finishLoading();

		GameState.changeState = true;
		GameState.nextState = 15;
	}

	private static void drawOptionsMenu() {
		// ------------------------------------------
		// Options menu
		// ------------------------------------------

		// Top lines
		drawSpriteRows(88, 22);

		// Menu title
		GameState.drawTitleBar(83, 87);

		// Menu selected option highlighter
		GameState.drawHighlight(9, 80, GameState.fontMetrics[0][1] + 6, false);

		// Names and values
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {

			// Name
			labelId = loopIndex == GameState.menuIndex ? loopIndex + 11
					: loopIndex;
					GameState.drawImage(GameState.labels[labelId], 20, 80 + loopIndex
							* (GameState.fontMetrics[0][1] + 6), 6);

					// Value index
					switch (loopIndex) {

					case 0:
						// Sound uses images 9 and 10, or highlighted 20 and 21; off selects the
						// second one.
						labelId = loopIndex == GameState.menuIndex ? 20 : 9;
						labelId = GameState.soundEnabled ? labelId
								: labelId + 1;
								break;

							case 1:
								// The setting and vibration values share images 3 and 4, or 14 and
								// 15 when selected. For example, vibration on while selected gives
								// 14 + 1 = 15.
								labelId = loopIndex == GameState.menuIndex ? 14 : 3;
								labelId += GameState.settingIndex;
								break;

							case 2:
								labelId = loopIndex == GameState.menuIndex ? 14 : 3;
								labelId += GameState.vibrationOn ? 1 : 0;
								break;

							default:
								break;
					}

					// Values, not current, aligned right
					if (loopIndex != GameState.menuIndex) {
						GameState.drawImage(GameState.labels[labelId], 156, 80 + loopIndex
								* (GameState.fontMetrics[0][1] + 6), 10);

						// Value, current, between arrows
					} else {
						GameState.arrowSprite.sheet = GameState.spriteSheets[3];
						width = 156;
						moveCursor(1, width, 80 + loopIndex
								* (GameState.fontMetrics[0][1] + 6));
						// The arrow width is read from frame 0.
						GameState.arrowSprite.setFrame(0);
						// Laid out right to left from x 156. With an arrow 7 wide, a gap of 2 and
						// a value 30 wide, the value's right edge is 156 - 7 + 2 = 151 and the
						// left arrow goes at 151 - 32 = 119.
						width -= GameState.arrowSprite.width
								- GameState.fontMetrics[0][2];
						GameState.drawImage(GameState.labels[labelId], width, 80 + loopIndex
								* (GameState.fontMetrics[0][1] + 6), 10);
						width -= GameState.labels[labelId].getWidth()
								+ GameState.fontMetrics[0][2];
						moveCursor(0, width, 80 + loopIndex
								* (GameState.fontMetrics[0][1] + 6) );
					}
		}



		// -----------------------------------------------------------------------
		// Keys/pointer input
		// -----------------------------------------------------------------------

		loopIndex = GameState.handleMenuKeys(3);

		// Previous/back state (Escape)
		if ((loopIndex) < 0) {
			// Settings are saved on leaving the screen; toggling alone does not save them.
			GameState.goBack();
			GameState.saveSettings(true);
			return;
		}

		// Select, left or right
		if ( (loopIndex) > 0
				|| GameState.keyStates[3] < 0 || GameState.keyStates[4] < 0 ) {

			switch (GameState.menuIndex) {

			case 0:
				GameState.soundEnabled = !GameState.soundEnabled;
				break;

				case 1:
					previousSetting = GameState.settingValue;

					// Previous value
					if (GameState.keyStates[3] < 0) {
						// With two values both directions flip between 0 and 1.
						GameState.settingIndex = GameState.settingIndex == 0 ? 1
								: GameState.settingIndex - 1;
					}
					// Next value
					else          {
						GameState.settingIndex = GameState.settingIndex == 1 ? 0
								: GameState.settingIndex + 1;
					}

					GameState.settingValue = GameState.settingValues[GameState.settingIndex];

					// Value changed
					if (previousSetting != GameState.settingValue) {
						GameState.applySetting();
						return;
					}
					break;

				// Toggle vibration
				case 2:
					GameState.vibrationOn = !GameState.vibrationOn;
					if( GameState.vibrationOn ) {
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
		GameState.textFont.sheet = GameState.spriteSheets[0];
		GameState.textFont.palette = 0;
		GameState.drawText(GameState.texts[0], 0, 88, 110, 17);

		// Progress bar, empty
		GameState.drawProgressBar(88, 208, 0, 14);

		GameState.prepareLoading(false);

		// gap is reused as the loading step counter and must start at 0.
		GameState.gap = 0;

		GameState.changeState = true;
		GameState.nextState = 26;
	}

	private static void advanceProgress() {
		// -------------------------------------------
		// Used for the loading progress bar
		// -------------------------------------------

		// First frame: start loading
		if (GameState.stateEntered) {

			// On the first frame the previous loading data is freed and the counter restarted, so
			// re-entering the state starts from step 0.
			clearScreen();

			// Free the loading data
			GameState.freeLoadingData();
			GameState.gap = 0;
			GameState.startLoading();
		}

		// loadStep receives steps 0 to 13; after the fourteenth the bar is full and loading ends.
		GameState.loadStep(GameState.gap++);

		// Progress bar
		GameState.drawProgressBar(88, 208, GameState.gap, 14);

		// Loading done, go to the next screen
		if (GameState.gap == 14) {

			GameState.finishLoading();

			GameState.changeState = true;

			GameState.nextState = 28;
			GameState.menuIndex = 0;
			GameState.transitionCounter = 2;
			// Same setup as help page 0, with cursorCol matching, so the help screen opens
			// consistent with its first page.
			GameState.demoSprite.sheet = GameState.spriteSheets[17];
			GameState.demoSprite.setAnimation(32);
			GameState.effectSprite.hidden = true;
			cursorCol = 0;
		}
	}

	private static void showInfoScreen() {
		// ------------------------------------------
		// Used for the loading screen text
		// ------------------------------------------

		clearScreen();

		// Font and palette
		GameState.textFont.sheet = GameState.spriteSheets[0];
		GameState.textFont.palette = 0;
		GameState.drawText(GameState.texts[0], 0, 88, 110, 17);

		GameState.startLoading();

		GameState.gap = 0;

		GameState.changeState = true;
		GameState.nextState = 3;
	}

	private static void drawHelpScreen() {
		// ------------------------------------------
		// Help pages with animated examples
		// ------------------------------------------

		GameState.setClip(0, 0, 176, 220);

		// Page text, on full redraw
		if (GameState.transitionCounter == 1 || GameState.stateEntered) {
			// The page text and arrows are drawn only on entry or when transitionCounter is 1. The
			// example area below is repainted every frame inside its own clip.
			drawSpriteRows(88, 22);
			GameState.drawTitleBar(83, -1);
			GameState.drawSeparator(0, 115);
			GameState.drawSeparator(0, 165);

			// Font and palette
			GameState.textFont.sheet = GameState.spriteSheets[1];
			GameState.textFont.palette = 0;
			// Pages 0 to 8 use texts 25 to 33.
			byte[] wrapped = GameState.wrapText(GameState.texts[25 + GameState.menuIndex], 1, 142, 64);
			GameState.drawText(wrapped, 1, 88, 76, 3);
		}

		// Example area
		GameState.setClip(0, 117, 176, 47);
		fillRectColor(0x646464, 0, 117, 176, 47);
		// cursorCol tracks menuIndex and picks where the example sprites are painted.
		switch (cursorCol) {
			case 0:
			case 4:
				GameState.demoSprite.paint(82, 141);
				break;
			case 1:
				GameState.demoSprite.paint(82, 141);
				GameState.effectSprite.paint(88, 141);
				break;
			case 2:
			case 3:
				GameState.demoSprite.paint(82, 141);
				GameState.effectSprite.paint(88, 155);
				break;
			case 5:
				GameState.demoSprite.paint(53, 148);
				GameState.effectSprite.paint(53, 148);
				break;
			case 6:
				GameState.demoSprite.paint(53, 148);
				break;
			case 7:
				// Pages 7 and 8 set demoSprite here because the page setup below leaves it
				// unchanged for them.
				GameState.demoSprite.sheet = GameState.spriteSheets[31];
				GameState.demoSprite.setAnimation(42);
				GameState.demoSprite.paint(88, 148);
				GameState.effectSprite.paint(88, 148);
				break;
			case 8:
				GameState.demoSprite.sheet = GameState.spriteSheets[15];
				GameState.demoSprite.setAnimation(8);
				GameState.demoSprite.paint(88, 155);
				break;
			default:
				break;
		}

		// Page arrows, on full redraw
		if (GameState.transitionCounter == 1 || GameState.stateEntered) {
			GameState.setClip(0, 0, 176, 220);
			GameState.arrowSprite.sheet = GameState.spriteSheets[3];
			if (GameState.menuIndex != 0) {
				moveCursor(0, 15, 78);
			}
			// No arrow at the first or last page, since paging does not wrap.
			if (GameState.menuIndex != 8) {
				moveCursor(1, 161, 78);
			}
		}

		// No page change
		if (GameState.keyStates[3] >= 0 && GameState.keyStates[4] >= 0) {

			// Back
			if (GameState.keyStates[9] < 0) {
				GameState.changeState = true;
				GameState.nextState = 27;
				cMIDlet.canvas.keyReleased(-6);
			}
			return;
		}

		// Any page key, even at an end, schedules a redraw of the page text.
		GameState.transitionCounter = 2;

		// Previous/next page, no wrapping
		if (GameState.keyStates[3] < 0) {
			GameState.menuIndex = GameState.menuIndex == 0 ? 0 : GameState.menuIndex - 1;
		} else {
			GameState.menuIndex = GameState.menuIndex == 8 ? 8 : GameState.menuIndex + 1;
		}
		cursorCol = GameState.menuIndex;

		// Set up the page's example animations
		switch (GameState.menuIndex) {
			case 0:
				GameState.demoSprite.sheet = GameState.spriteSheets[17];
				GameState.demoSprite.setAnimation(32);
				GameState.effectSprite.hidden = true;
				break;
			case 1:
				GameState.demoSprite.sheet = GameState.spriteSheets[17];
				GameState.demoSprite.setAnimation(33);
				GameState.effectSprite.sheet = GameState.spriteSheets[16];
				GameState.effectSprite.setAnimation(6);
				break;
			case 2:
				GameState.demoSprite.sheet = GameState.spriteSheets[17];
				GameState.demoSprite.setAnimation(34);
				GameState.effectSprite.sheet = GameState.spriteSheets[15];
				GameState.effectSprite.setAnimation(5);
				break;
			case 3:
				GameState.demoSprite.sheet = GameState.spriteSheets[17];
				GameState.demoSprite.setAnimation(35);
				GameState.effectSprite.sheet = GameState.spriteSheets[15];
				GameState.effectSprite.setAnimation(6);
				break;
			case 4:
				GameState.demoSprite.sheet = GameState.spriteSheets[30];
				GameState.demoSprite.setAnimation(5);
				GameState.effectSprite.hidden = true;
				break;
			case 5:
				GameState.demoSprite.sheet = GameState.spriteSheets[31];
				GameState.demoSprite.setAnimation(39);
				GameState.effectSprite.sheet = GameState.spriteSheets[31];
				GameState.effectSprite.setAnimation(40);
				break;
			case 6:
				GameState.demoSprite.sheet = GameState.spriteSheets[31];
				GameState.demoSprite.setAnimation(41);
				GameState.effectSprite.hidden = true;
				break;
			case 7:
				GameState.effectSprite.sheet = GameState.spriteSheets[31];
				GameState.effectSprite.setAnimation(43);
				break;
			case 8:
				GameState.effectSprite.hidden = true;
				break;
			default:
				break;
		}
	}

	private static void loadTextLines() {
		// ------------------------------------------
		// Used for loading the about screen
		// ------------------------------------------

		GameState.releaseResources();
		System.gc();

		// Text
		GameState.texts = GameState.loadTexts(1);

		// Enough labels to fill the scroll area, plus one
		labelId = 130 / GameState.fontMetrics[1][1] + 1;
		// There is one label per visible line plus one, so the scroll area is never short. With a
		// line height of 12, 130 / 12 + 1 = 11 labels.
		GameState.labels = new Image[labelId];
		GameState.lineY = new int[labelId]; // Label y coords

		GameState.gap = 0;

		// Font and palette
		GameState.textFont.sheet = GameState.spriteSheets[1];
		GameState.textFont.palette = 0;

		String[] strings = new String[99];

		// The about texts come from set 1 and are swapped back to set 0 on exit.
		System.out.println(" " + strings.length + " " + 99 + " "
				+ GameState.texts.length);

		// Wrap texts, entry 1 gets the version appended, entries starting with a line feed stay blank
		for (loopIndex = 0; loopIndex < 99; loopIndex++) {
			strings[loopIndex] = null;
			if (loopIndex == 1) {
				strings[loopIndex] = new StringBuffer()
						.append(new String(GameState.texts[0 + loopIndex]))
						.append(" ")
						.append(cMIDlet.instance
								.getAppProperty("MIDlet-Version")).toString();
			} else {
				// A text starting with a line feed becomes a null entry, shown as one blank line.
				if (GameState.texts[0 + loopIndex][0] != 10) {
					strings[loopIndex] = new String(GameState.wrapText(
							GameState.texts[0 + loopIndex], 1,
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
			// yields one line fewer than counted, so lines can end with null slots, which show as
			// blank.
			lineCount += rows;
		}

		// Create lines
		GameState.lines = new String[lineCount];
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
					GameState.lines[lineIndex++] = strings[loopIndex].substring(start,
							end);
				}

				// Rest of characters after last line feed
				if (start < strings[loopIndex].length()) {
					int length = strings[loopIndex].length();
					GameState.lines[lineIndex++] = strings[loopIndex].substring(start,
							length);
				}

				// Blank line
			} else {
				GameState.lines[lineIndex++] = null;
			}
		}

		// Free strings
		for (loopIndex = 0; loopIndex < strings.length; loopIndex++) {
			strings[loopIndex] = null;
		}

		System.gc();

		// Create label images, stacked below the visible area
		for (loopIndex = 0; loopIndex < GameState.labels.length; loopIndex++) {

			if (loopIndex == 0) {
				// The first label starts at y 191, just below the 61 to 190 scroll clip, and the
				// rest stack under it 1 px apart.
				GameState.lineY[loopIndex] = 191;
			} else {
				if(GameState.labels[loopIndex-1] != null){
					GameState.lineY[loopIndex] = GameState.lineY[loopIndex - 1]
							+ GameState.labels[loopIndex - 1].getHeight() + 1;
				}else{
					// Image is null when the line is empty
					GameState.lineY[loopIndex] = GameState.lineY[loopIndex - 1]
					                    	+ GameState.fontMetrics[1][1] + 1;
				}

			}

			// Create label
			if (GameState.lines[GameState.gap] != null) {
				// gap is not wrapped here, so lines needs at least as many entries as there are
				// labels.
				GameState.labels[loopIndex] = GameState.createStringImage(GameState.lines[GameState.gap], 1,
						17);
			}else{
				GameState.labels[loopIndex] = null;
			}

			GameState.gap++;
		}

		GameState.finishLoading();

		GameState.changeState = true;
		GameState.nextState = 38;
	}

	private static void scrollTextLines() {
		// ------------------------------------------
		// Used for the about screen texts
		// ------------------------------------------

		// Top lines
		drawSpriteRows(88, 22);

		// Menu title
		GameState.drawTitleBar(99, -1);

		// Font and palette
		GameState.textFont.sheet = GameState.spriteSheets[1];
		GameState.textFont.palette = 0;

		// Labels
		GameState.setClip(0, 61, 176, 130);
		for (loopIndex = 0; loopIndex < GameState.labels.length; loopIndex++) {

			// Label, center aligned
			if (GameState.labels[loopIndex] != null) {
				GameState.drawImage(GameState.labels[loopIndex],
						88,
						GameState.lineY[loopIndex], 17);
			}

			// Move label up
			GameState.lineY[loopIndex]--;

			// Label off screen: move it below the last one with the next line
			if(GameState.labels[loopIndex] != null){
				// labelId first holds the label's bottom edge plus the 1 px spacing.
				labelId = GameState.lineY[loopIndex] + GameState.labels[loopIndex].getHeight() + 1;
			} else{
				labelId = GameState.lineY[loopIndex] + GameState.fontMetrics[1][1] + 1;
			}
			if (labelId < 61) {
				// Labels form a ring: the one leaving the top moves under its predecessor, and
				// label 0's predecessor is the last label.
				labelId = (loopIndex == 0) ? GameState.labels.length - 1
						: loopIndex - 1;
						if(GameState.labels[labelId] != null){
							GameState.lineY[loopIndex] = GameState.lineY[labelId]
									+ GameState.labels[labelId].getHeight() + 1;
						} else{
							GameState.lineY[loopIndex] = GameState.lineY[labelId]
							                       		+ GameState.fontMetrics[1][1] + 1;
						}

						// Set new scroller label
						if (GameState.lines[GameState.gap] != null) {
							GameState.labels[loopIndex] = GameState.createStringImage(GameState.lines[GameState.gap],
									1, 17);
						}else{
							GameState.labels[loopIndex] = null;
						}

						// Next line
						GameState.gap = (GameState.gap == GameState.lines.length - 1) ? 0
								: GameState.gap + 1;
			}
		}

		// Exit, restore texts
		if (GameState.keyStates[9] < 0) {

			GameState.releaseResources();

			// Text
			GameState.texts = GameState.loadTexts(0);

			// lineY is dropped together with the about texts.
			GameState.lineY = null;

			GameState.goBack();
			cMIDlet.canvas.keyReleased(-6);
		}
	}

	private static void drawStartMenu() {
		// ------------------------------------------
		// Used for the menu
		// ------------------------------------------

		// Select the first option on entry
		if ( GameState.stateEntered ) {
			GameState.menuIndex = 0;
		}

		// Top lines
		drawSpriteRows(88, 22);

		// Menu title
		GameState.drawTitleBar(83, 87);

		// Heading, center
		GameState.drawText(GameState.texts[92], 0, 88, 55, 17);

		// Highlighter
		GameState.drawHighlight(67, 100, GameState.fontMetrics[0][1] + 2, true);

		// Options
		for (loopIndex = 0; loopIndex < 2; loopIndex++) {

			// Selected option
			if (loopIndex == GameState.menuIndex) {
				GameState.textFont.sheet = GameState.spriteSheets[0];
				GameState.textFont.palette = 2;

				// Other options
			} else {
				GameState.textFont.sheet = GameState.spriteSheets[0];
				GameState.textFont.palette = 0;
			}

			GameState.drawText(GameState.texts[85 + loopIndex], 0, 78, 100
					+ loopIndex * (GameState.fontMetrics[0][1] + 2), 6);
		}

		// Key hit
		loopIndex = GameState.handleMenuKeys(2);
		if ( (loopIndex) > 0 ) {

			// Exit
			if (GameState.menuIndex == 1) {
				// Exit saves settings before requesting state -1. Option 0 just goes back.
				GameState.saveSettings(true);
				GameState.changeState = true;
				GameState.nextState = -1;
				return;
			}
			GameState.goBack();
			return;
		}

		// Previous/back state (Escape)
		if ( (loopIndex) < 0 ) {
			GameState.goBack();
		}

	}

}
