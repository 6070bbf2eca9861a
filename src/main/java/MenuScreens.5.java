import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreens {
	public static int loopIndex = 0;
	public static int labelId = 0;
	public static int column = 0;
	public static int delay = 0;
	public static int attackStep = 0;
	public static int fadeTimer = 0;
	public static int gap = 0;
	public static int mode;
	public static int counter;
	public static Image background;
	public static int cursor;
	public static int offset;
	public static int position;
	public static int quantity;
	public static int radius;
	public static int step;
	public static int unit;
	public static int width;
	public static int posX;
	public static int posY;
	public static int depth;
	public static int colorValue;
	public static int elapsedTime;
	public static int frame;
	public static int height;
	public static int interval;
	public static short[] paletteData;

	private static void updateScene() {
		if ((!GameState.busted) && (!GameState.nitroActive)) {
			GameState.graphics.setColor(GameState.hudLineColor);
			GameState.graphics.fillRect(0, 195, 176, 2);
		}

		// States 46 and 47 freeze the race. Nothing in the world moves, and the scene is only
		// redrawn when repaintAll is set.
		int skipWorldUpdate = ((GameState.screenState == 46) || (GameState.screenState == 47)) ? 1 : 0;
		mode = GameState.raceConfig[2];
		if ((skipWorldUpdate == 0)
				&& (((mode == 3) && (GameState.isMissionComplete())) || ((mode != 3)
						&& (GameState.currentLap > GameState.totalLaps)))
				&& (GameState.player.speed == 0)) {
			spawnOpponent();
		}

		if (((skipWorldUpdate == 0) || (GameState.repaintAll)) && (GameState.busted)) {
			if (GameState.bustedTimer == 0) {
				GameState.playSound(15, 1);
			}
			if (GameState.displayMode != 2) {
				GameState.beginOverlay();
				GameState.setViewOffset(0, -36);
			}
			GameState.bustedTimer += GameState.frameDelta;
			// The busted screen stays up for at least 3500 ms, and up to 5000 ms while sound 15 is
			// still playing. Zeroing frameDelta keeps the rest of this frame from advancing the
			// race.
			if ((GameState.bustedTimer < 3500) || ((GameState.isSoundPlaying(15)) && (GameState.bustedTimer < 5000))) {
				GameState.frameDelta = 0;
			} else {
				GameState.resetInput();
				GameState.setViewOffset(0, 0);

				GameState.invalidate(0, 0, 176, 220);
				fillRectColor(0, 0, 0, 176, 220);
				GameState.keys[7] = 0;
				GameState.player.reset(GameState.player.trackPosition, GameState.player.lanePosition);
				GameState.pursuitLevel = 0;
				GameState.chaser1.visible = false;
				GameState.chaser2.visible = false;
				GameState.chaser3.visible = false;
				GameState.busted = false;
				// The player keeps half the bonus. This matches the bonus / 2 figure that
				// drawResultsText shows while busted.
				GameState.bonus /= 2;
				GameState.raceStats[21] += GameState.bonus;
				GameState.repaintAll = true;

				// rivals close to the player are put back beside him
				for (loopIndex = 0; loopIndex < 2; loopIndex++)
					if ((GameState.rivals[loopIndex].visible) && (GameState.rivals[loopIndex].getHealth() > 0) && (GameState.rivals[loopIndex].state != 4) && (GameState.rivals[loopIndex].state != 3)) {
						// Only rivals within 10000 track units of the player are moved. Rivals
						// farther away keep their place.
						int trackDiff = Math.abs(distanceBetween(GameState.player, GameState.rivals[loopIndex]));
						if (trackDiff < 10000) {
							GameState.rivals[loopIndex].placeAt(GameState.player.trackPosition, GameState.player.lanePosition, 10000);
							GameState.rivals[loopIndex].steer = 0;
							// A rival in state 2 goes back to state 0 after being moved.
							if (GameState.rivals[loopIndex].state == 2) {
								GameState.rivals[loopIndex].state = 0;
							}
						}
					}
				// In mode 1, being busted before lap 2 gives 30 more units of remaining time.
				if ((mode == 1) && (GameState.currentLap < 2)) {
					GameState.remainingTime += 30;
					GameState.showMessage(18);
				}
			}
		}

		int dt = GameState.frameDelta;
		if ((GameState.nitroTimer > 0) && (skipWorldUpdate == 0)) {
			GameState.nitroTimer -= dt;
			if (GameState.nitroTimer <= 0) {
				GameState.repaintAll = true;
				GameState.nitroActive = false;
				if (GameState.hudState > 0) {
					GameState.engineLevel += 30;
					GameState.armorLevel += 30;
					GameState.boostLevel += 30;
					// Each level is capped at 119 after the +30 refill.
					if (GameState.engineLevel > 119) {
						GameState.engineLevel = 119;
					}
					if (GameState.armorLevel > 119) {
						GameState.armorLevel = 119;
					}
					if (GameState.boostLevel > 119) {
						GameState.boostLevel = 119;
					}
					GameState.fillColorRect(GameState.hudLineColor, 1, 209, 12, 10);
					GameState.drawFrame(5 + GameState.nitroCount, 88, 110);
					// The sound plays only when the nitro count has gone up since the last refill.
					if (GameState.lastNitroCount < GameState.nitroCount) {
						GameState.soundPlayer.play(3);
					}
					GameState.lastNitroCount = GameState.nitroCount;
				}
				GameState.invalidate(0, 0, 176, 220);
			} else {
				// the frame time is scaled down while the nitro screen fades in and out
				int slowdown = 8192;
				// Slowdown is fixed point with 1024 = 1.0, so dt becomes dt * 1024 / slowdown. At
				// nitroTimer 1800 the slowdown is 2048 (half speed). It rises to 8192 (one eighth)
				// at 1300 and stays there. It falls back to 2048 as the timer goes from 500 to 0.
				// For example, dt 40 at 8192 gives 5.
				if (GameState.nitroTimer >= 1300) {
					slowdown = 2048 + ((1800 - GameState.nitroTimer) << 10) / 500 * 6;
				}
				if (GameState.nitroTimer <= 500) {
					slowdown = 2048 + (GameState.nitroTimer << 10) / 500 * 6;
				}

				// The slowdown can only drop below 1024 if nitroTimer is above 1800. The floor
				// keeps dt from growing past the real frame time.
				if (slowdown < 1024) {
					slowdown = 1024;
				}
				dt = (dt << 10) / slowdown;
				GameState.nitroActive = true;
			}
		}
		if ((skipWorldUpdate == 0) && (!GameState.busted)) {
			if (GameState.bonusDisplayTimer > 0) {
				GameState.bonusDisplayTimer -= dt;
			}
		}
		if ((skipWorldUpdate == 0) && (!GameState.busted) && (GameState.flashTimer > 0)) {
			GameState.flashTimer -= dt;
		}

		// Thumbnail capture redirects the graphics and scale below. Both are restored after the
		// scene is drawn.
		Graphics savedGraphics = GameState.graphics;
		int savedScale = GameState.scaleFixed;
		if (skipWorldUpdate != 0) {
			dt = 0;
			GameState.frameDelta = 0;
		} else {
			// In state 45 the world update runs with dt 0. The real delta is restored for drawMenu
			// further down.
			if (GameState.screenState == 45) {
				dt = 0;
			}
			GameState.raceTime += dt;
			// The timer stops counting once it passes -3000. Once it goes negative, the message
			// falls back to id 18.
			if (GameState.messageTimer > -3000) {
				GameState.messageTimer -= dt;
				if ((GameState.messageTimer < 0) && (GameState.messageId != 18)) {
					GameState.messageId = 18;
				}
			}
			if (GameState.shakeTimer > 0) {
				GameState.shakeTimer -= dt;
			}
			// the world advances in steps of at most 80
			if (dt != 0) {
				// Long frames are split into steps of at most 80. For example, dt 200 runs as 80,
				// 80, 40. A zero dt still calls updateWorld(0) once.
				while (dt > 80) {
					updateWorld(80);
					dt -= 80;
				}
				if (dt != 0) {
					updateWorld(dt);
				}
			} else {
				updateWorld(0);
			}
			if (!GameState.busted) {
				spawnFromTrack();
				for (loopIndex = 0; loopIndex < GameState.trafficCars.length; loopIndex++) {
					updateRival(GameState.trafficCars[loopIndex]);
				}
			}

			if (GameState.captureThumbnail) {
				fillRectColor(16777215, 0, 36, 176, 160);

				// This centres a 70x60 image on the scene. It translates by -(88 - 35) = -53 and
				// -(196 - 60 - 30) = -106. A scaleFixed of 46080 gives a scale of 180.
				GameState.thumbnail = Image.createImage(70, 60);
				GameState.graphics = GameState.thumbnail.getGraphics();
				GameState.graphics.translate(-(88 - GameState.thumbnail.getWidth() / 2), -(196 - GameState.thumbnail.getHeight() - 30));
				GameState.scaleFixed = 46080;
				GameState.scale = (GameState.scaleFixed >> 8);
			}
			// thumbnailReady is only set after the capture frame finishes drawing. So the image is
			// stored on the next frame.
			if (GameState.thumbnailReady) {
				GameState.storeThumbnail(GameState.thumbnail);
				GameState.thumbnailReady = false;
			}
			if (GameState.screenState == 45) {
				dt = GameState.frameDelta;
			}

			// A failing stage is logged and skipped so that the frame still gets drawn.
			try {
				computeSkyPositions();
			} catch (Exception localException) {
				System.out.println("" + localException + " in extractWorld");
			}
			try {
				projectObjects();
			} catch (Exception localException) {
				System.out.println("" + localException + " in updateTunnel");
			}
			GameState.tick(GameState.frameDelta);
		}

		if ((skipWorldUpdate == 0) || (GameState.repaintAll)) {
			GameState.resetClip();

			GameState.setClip(0, GameState.viewTop, 176, GameState.viewBottom - GameState.viewTop);
			GameState.graphics.setColor(GameState.groundColor);
			// The ground starts at the skyline bottom, clamped between 36 and groundLimit.
			delay = (GameState.horizonY + GameState.skylineHeight);
			if (delay > GameState.groundLimit) {
				delay = GameState.groundLimit;
			}
			if (delay < 36) {
				delay = 36;
			}
			attackStep = (196 - delay);
			if (attackStep > 0) {
				// ground fades in bands that double in height
				for (loopIndex = 0; loopIndex < 4; loopIndex++) {
					fillRectColor(GameState.blendColor(GameState.groundColor, GameState.groundFadeColor, (loopIndex + 1) * 256 / 4), 0, delay, 176, 3 << loopIndex);
					delay += (3 << loopIndex);
				}
			}
			GameState.graphics.fillRect(0, delay, 176, 196 - delay);

			GameState.resetClip();
			GameState.setClip(0, 36, 176, 160);

			if (GameState.horizonY > GameState.viewTop) {
				fillRectColor(GameState.skyColor, 0, GameState.viewTop, 176, GameState.horizonY - GameState.viewTop);
			}

			try {
				drawFloorRows();
			} catch (Exception localException) {
				System.out.println("" + localException + " in drawRoad");
			}

			GameState.resetClip();

			int groundBottom = GameState.groundLimit;
			if (GameState.groundLimit > GameState.horizonY + GameState.skylineHeight) {
				groundBottom = GameState.horizonY + GameState.skylineHeight;
			}
			int horizon = GameState.horizonY;

			int imgHeight = GameState.skylineImage.getHeight();
			int imgWidth = GameState.skylineImage.getWidth();
			int screenWidth = GameState.skylineImage.getWidth();
			// the skyline is drawn from two images, wrapped at the scroll offset
			if (horizon < groundBottom) {
				if (GameState.skylineScroll < 88) {
					{
						int p = GameState.skylineScroll;

						int partWidth = GameState.skylineImage.getWidth();
						GameState.drawRegion(GameState.skylineImage, 0, 0, partWidth, GameState.skylineHeight, 0, p, groundBottom - GameState.skylineHeight, 20);
						GameState.drawRegion(GameState.skylineImageAlt, 0, 0, partWidth - p, GameState.skylineHeight, 0, partWidth + p, groundBottom - GameState.skylineHeight, 20);
						GameState.drawRegion(GameState.skylineImageAlt, partWidth - p, 0, p, GameState.skylineHeight, 0, 0, groundBottom - GameState.skylineHeight, 20);
					}

				} else {
					int p = GameState.skylineScroll;

					int partWidth = GameState.skylineImage.getWidth();
					GameState.drawRegion(GameState.skylineImage, 0, 0, partWidth, GameState.skylineHeight, 0, p, groundBottom - GameState.skylineHeight, 20);
					GameState.drawRegion(GameState.skylineImageAlt, 0, 0, partWidth, GameState.skylineHeight, 0, p - partWidth, groundBottom - GameState.skylineHeight, 20);
					GameState.drawRegion(GameState.skylineImage, partWidth + partWidth - p, 0, -partWidth + p, GameState.skylineHeight, 0, 0, groundBottom - GameState.skylineHeight, 20);
				}
			}
			if (!GameState.busted) {
				for (loopIndex = 0; loopIndex < GameState.trafficCars.length; loopIndex++) {
					enqueueSprite(GameState.trafficCars[loopIndex], loopIndex);
				}
			}

			// Chasers are only drawn while the race is still running.
			if (GameState.currentLap <= GameState.totalLaps) {
				enqueueSprite(GameState.chaser3, 0);
			}

			enqueueSprite(GameState.extraCar, loopIndex);
			enqueueSprite(GameState.rivals[0], 0);
			enqueueSprite(GameState.rivals[1], 1);

			if (GameState.currentLap <= GameState.totalLaps) {
				enqueueSprite(GameState.chaser1, 0);

			}
			if (GameState.currentLap <= GameState.totalLaps) {
				enqueueSprite(GameState.chaser2, 0);

			}
			enqueueSprite(GameState.player, 0);
			// sort each row's sprites by depth, farthest first
			for (delay = 0; delay < GameState.rowCount; delay++) {
				if (GameState.rowSpriteCounts[delay] > 1) {
					for (fadeTimer = 0; fadeTimer < GameState.rowSpriteCounts[delay] - 1; fadeTimer++) {
						for (attackStep = fadeTimer + 1; attackStep < GameState.rowSpriteCounts[delay]; attackStep++) {
							if (GameState.rowSpriteDepths[delay][fadeTimer] < GameState.rowSpriteDepths[delay][attackStep]) {
								// Each swap moves the sprite and its depth together, so the two
								// row arrays stay paired.
								gap = GameState.rowSprites[delay][fadeTimer];
								GameState.rowSprites[delay][fadeTimer] = GameState.rowSprites[delay][attackStep];
								GameState.rowSprites[delay][attackStep] = (short) gap;
								gap = GameState.rowSpriteDepths[delay][fadeTimer];

								GameState.rowSpriteDepths[delay][fadeTimer] = GameState.rowSpriteDepths[delay][attackStep];
								GameState.rowSpriteDepths[delay][attackStep] = gap;

							}
						}
					}
				}
			}
			drawSegments();

			if ((!GameState.busted) && (GameState.player.speed > GameState.player.speedThresholds[1])) {
				drawStarburst();
			}

			// This draws the speed into the thumbnail, then gives back the screen graphics and
			// scale saved earlier.
			if (GameState.captureThumbnail) {
				GameState.thumbnailReady = true;
				GameState.graphics.translate(88 - GameState.thumbnail.getWidth() / 2, 196 - GameState.thumbnail.getHeight() - 30);
				GameState.drawDigits(GameState.formatNumber(GameState.player.speed), 0, 0, 0, 20, 4);
				GameState.graphics = savedGraphics;
				GameState.scaleFixed = savedScale;
				GameState.scale = (GameState.scaleFixed >> 8);
			}
			if ((GameState.bonusDisplayTimer > 0) && (!GameState.captureThumbnail) && (!GameState.busted)) {
				GameState.resetClip();
				int yoff = 0;
				int xoff = 0;
				// The bonus panel slides in from above while the timer is over 3000. It slides
				// right for the last second; for example, a timer of 500 gives xoff 50.
				if (GameState.bonusDisplayTimer < 1000) {
					xoff = (1000 - GameState.bonusDisplayTimer) / 10;
				} else if (GameState.bonusDisplayTimer > 3000) {
					yoff = (GameState.bonusDisplayTimer - 3000) / 10;
				}
				fillRectColor(16777215, 98 + xoff, 38 - yoff, GameState.thumbnail.getWidth() + 4, GameState.thumbnail.getHeight() + 4);
				GameState.drawImage(GameState.thumbnail, 100 + xoff, 40 - yoff, 20);

				GameState.graphics.fillRect(98 + xoff, 38 - yoff + GameState.thumbnail.getHeight() + 4, 74, 12);
				GameState.drawText("+ " + GameState.bonusAmount + " $", 0, 98 + (4 + GameState.thumbnail.getWidth() >> 1) + xoff, 38 + GameState.thumbnail.getHeight() + 2 + 12 - yoff, 33);
			} else if (GameState.bonusDisplayTimer <= 0) {
				// The thumbnail is dropped once the bonus display is over.
				GameState.thumbnail = null;

			}
			GameState.captureThumbnail = false;
			if ((GameState.screenState != 45) && ((GameState.introStarted) || (!GameState.repaintAll))) {
				if (GameState.hudState >= 0)
					updateTransition();
			} else
				drawMenu(dt);
			if (GameState.busted) {
				drawResultsText();
				GameState.spriteSheet.image = GameState.images[31];
				GameState.drawFrame(38, 166, 220);
			}
			if (GameState.nitroActive) {
				GameState.invalidate(0, 0, 176, 220);
				GameState.graphics.setColor(0);
				GameState.graphics.fillRect(0, 0, 176, 40);
				GameState.graphics.fillRect(0, 180, 176, 220);
				GameState.drawLabel(GameState.texts[GameState.messageId], 0, 88, 24, 3);
				GameState.drawText("NITRO + 2", 0, 88, 196, 3);
				// The red dot is shown for the first half of every 100 ticks.
				if (GameState.ticks % 100L < 50L) {
					GameState.graphics.setColor(16711680);
					GameState.graphics.fillArc(160, 45, 10, 10, 0, 360);
				}
				GameState.spriteSheet.image = GameState.images[31];
				GameState.drawFrame(38, 166, 220);
				GameState.drawFrame(2, 76, 218);
				int p = GameState.barEnd - GameState.barStart;
				// The bar fill is the elapsed share of 1800 times the bar width. For example,
				// nitroTimer 900 with a width of 100 gives 50.
				int t = (1800 - GameState.nitroTimer) * p / 1800;
				if (t > 0) {
					GameState.invalidate(13, 180, GameState.barStart + t, 40);
					GameState.drawFrame(4, 76, 218);
				}

				GameState.invalidate(0, 40, 176, 180);
			}
			if ((GameState.currentLap > GameState.totalLaps)
					|| ((mode == 3) && (GameState.isMissionComplete()))) {
				drawStatusPanel();
			}
			if ((!GameState.busted) && (!GameState.nitroActive)) {
				drawHud();
			}
			// In state 47, repaintAll is kept so the dialog below can see the first frame and
			// reset the selection.
			if (GameState.screenState != 47) {
				GameState.repaintAll = false;
			}
		}

		if (GameState.screenState == 46) {
			drawPauseMenu();
		} else if (GameState.screenState == 47) {
			if (GameState.repaintAll) {
				GameState.repaintAll = false;

				GameState.selectedItem = 0;
			}
			GameState.resetClip();

			// This draws a 65-line vertical gradient, from y 78 to 142.
			for (delay = 0; delay < 65; delay++) {
				attackStep = delay + 78;
				gap = GameState.blendColor(7698565, 3356485, delay * 255 / 65);
				GameState.graphics.setColor(gap);

				GameState.graphics.drawLine(10, attackStep, 166, attackStep);
			}
			drawRectColor(0, 9, 77, 158, 66);
			GameState.graphics.drawLine(9, 129, 166, 129);
			GameState.graphics.drawLine(9, 131, 166, 131);
			drawRectColor(16777215, 8, 76, 160, 68);
			GameState.graphics.drawLine(9, 130, 167, 130);

			GameState.spriteSheet.image = GameState.images[31];
			drawFrameAt(37, 155, 143);
			GameState.drawLabel(GameState.texts[18], 0, 153, 143, 40);
			GameState.drawSelector(102, GameState.menuMetrics[0][1]);
			GameState.drawLabel(GameState.texts[13], 0, 88, 86, 3);
			for (loopIndex = 0; loopIndex < 2; loopIndex++) {
				// With pauseType 3 the two labels are swapped (15 then 14). Item 0 then quits to
				// state 43. Otherwise item 1 leaves the race with state -1.
				if (GameState.pauseType == 3) {
					labelId = (15 - loopIndex);
				} else {
					labelId = (14 + loopIndex);
				}
				GameState.drawLabel(GameState.texts[labelId], 0, 88, 102 + GameState.menuMetrics[0][1] * loopIndex, 3);
			}
			loopIndex = GameState.readSelection(2);
			if (loopIndex > 0) {
				if (GameState.pauseType == 3) {
					if (GameState.selectedItem == 0) {
						GameState.previousState = GameState.screenState;
						GameState.quitRequested = true;
						GameState.screenState = 43;
						GameState.inRace = false;
						GameState.resetInput();
						GameState.bonusAwarded = false;
					} else {
						GameState.screenState = 46;
						GameState.selectedItem = 0;
					}
				} else if (GameState.selectedItem == 1) {
					GameState.inRace = false;
					GameState.resetInput();
					GameState.screenState = -1;
				} else {
					GameState.screenState = 46;
					GameState.selectedItem = 0;
				}
			}
		} else if (GameState.keys[8] < 0) {
			GameState.previousState = GameState.screenState;
			GameState.screenState = 46;
			GameState.pauseGame();
			GameState.resetInput();
			GameState.selectedItem = 0;
			cMIDlet.gameScreen.keyReleased(-7);
		}
	}

	/**
	 * The amount is added to any bonus already held. totalScore then gains the whole combined
	 * bonus, not just the amount.
	 */
	private static void addBonus(int amount, int rank) {
		GameState.bonus += amount;
		GameState.totalScore += GameState.bonus;
		GameState.raceStats[22] = rank;
		GameState.raceStats[23] = GameState.bonus;
		GameState.raceStats[20] = amount;
		GameState.bonusAwarded = true;
	}

	private static void spawnOpponent() {
		// Results wait until sounds 4 and 5 have stopped and more than 5000 ms have gone by. Until
		// then each frame's delta is added to finishDelay.
		if ((!GameState.isSoundPlaying(4)) && (!GameState.isSoundPlaying(5)) && (GameState.finishDelay) > 5000L) {
			if (mode == 1) {
				if (GameState.finishPosition + 1 == 1) {
					GameState.bonusAwarded = true;
					GameState.bonus = GameState.raceRewards[GameState.raceConfig[3]];
					GameState.totalScore += GameState.bonus;
					GameState.raceStats[23] = GameState.bonus;
				} else {
					GameState.bonusAwarded = false;
				}
			} else if (mode == 2) {
				// 10, 8 or 6 takedowns earn 10000, 5000 or 2500. Fewer than 6 earn nothing.
				if (GameState.takedowns >= 10) {
					addBonus(10000, 0);
				} else if (GameState.takedowns >= 8) {
					addBonus(5000, 1);
				} else if (GameState.takedowns >= 6)
					addBonus(2500, 2);
				else
					GameState.bonusAwarded = false;
			} else if (mode == 0) {
				// finishPosition is zero based. Places 0 to 2 are paid from placeRewards.
				if (GameState.finishPosition + 1 <= 3) {
					addBonus(GameState.placeRewards[GameState.finishPosition], GameState.finishPosition);
				} else {
					GameState.bonusAwarded = false;
				}
			} else if (mode == 3) {
				if (Racer.stats[0][4] <= 0)
					addBonus(5000, 0);
				else
					GameState.bonusAwarded = false;
			} else {
				GameState.bonusAwarded = false;
			}
			GameState.screenState = 43;
		} else {
			GameState.finishDelay += (long) GameState.frameDelta;
		}
	}

	private static void drawStarburst() {
		GameState.resetClip();

		GameState.setClip(1, 37, 174, 158);
		// Each ray runs from radius 20 to a length set by its second value. The sin and cos values
		// are scaled by 256, hence the >> 8.
		for (loopIndex = 0; loopIndex < 12; loopIndex++) {
			column = -GameState.cos(GameState.starRays[loopIndex][0]);
			delay = GameState.sin(GameState.starRays[loopIndex][0]);
			labelId = (60 - GameState.rayOffsetY + GameState.starRays[loopIndex][1]) / 10;
			// Angles from 78 to 177 use the inner colour, and all others use the outer colour.
			if ((GameState.starRays[loopIndex][0] < 78) || (GameState.starRays[loopIndex][0] > 177))
				GameState.graphics.setColor(GameState.rayColorOuter);
			else {
				GameState.graphics.setColor(GameState.rayColorInner);
			}
			GameState.graphics.drawLine(88 + (column * 20 >> 8), 120 + GameState.rayOffsetY + (delay * 20 >> 8), 88 + GameState.steerOffset + (column * labelId >> 8), 120 + GameState.rayOffsetY + (delay * labelId >> 8));
		}

		GameState.restoreClip();
	}

	private static void drawResultsText() {
		String str1 = null;
		// The text is drawn only once the busted overlay has set the -36 view offset, or in
		// display mode 2.
		if ((GameState.viewOffsetY != -36) && (GameState.displayMode != 2)) {
			return;
		}
		GameState.setViewOffset(0, 0);
		if (mode != 1) {
			String str2 = new String(GameState.texts[46]) + "\n";
			str2 = str2 + (GameState.bonus / 2) + " ";
			str2 = str2 + new String(GameState.texts[47]);
			str1 = str2;
		} else {
			str1 = "";
		}
		if (GameState.displayMode != 2) {
			GameState.invalidate(0, 0, 176, 220);
			fillRectColor(0, 0, 0, 176, 57);
			GameState.graphics.fillRect(0, 160, 176, 220);
			GameState.drawLabel(GameState.texts[45], 0, 88, 28, 3);
			GameState.drawText(str1, 0, 88, 192, 3);
		} else {
			GameState.invalidate(0, 0, 176, 220);
			fillRectColor(0, 0, 0, 176, 44);
			GameState.graphics.fillRect(0, 188, 176, 32);
			GameState.drawLabel(GameState.texts[45], 0, 88, 22, 3);
			GameState.drawText(str1, 0, 88, 204, 3);
		}
	}

	private static void drawMenu(int deltaTime) {
		String str2 = null;
		int tempInt;
		if (GameState.quitRequested) {
			tempInt = 4;
		} else {
			// The title is text 56 + mode, or text 60 when quitting.
			tempInt = mode - 0;
		}
		GameState.resetClip();
		String str1 = new String(GameState.texts[56 + tempInt]);
		GameState.drawText(" -- " + str1 + " -- ", 0, 88, 42, 3);
		if (GameState.introStarted) {
			int intLimit = -1;
			// During the first second the scale eases down from 1180 to 300 along a squared curve.
			// At 500 ms, i is 512 and j is 256, which gives a scale of 520.
			if (GameState.introTimer < 1000) {
				// zoom in during the first second
				GameState.scale = 300;
				int i = 1024 - (GameState.introTimer << 10) / 1000;
				int j = i * i >> 10;
				GameState.scale += (880 * j >> 10);
				GameState.scaleFixed = (GameState.scale << 8);
			} else {
				String str3;
				int i;
				if (GameState.introTimer < 1200) {
					intLimit = -1;
				} else {
					// Countdown frames 11 to 14 each last 1100 ms. After 5600 ms the intro ends,
					// and the game moves to state 44 unless paused.
					if (GameState.introTimer < 2300) {
						GameState.playSound(6, 1);
						intLimit = 11;
					} else if (GameState.introTimer < 3400) {
						intLimit = 12;
					} else if (GameState.introTimer < 4500) {
						intLimit = 13;
					} else if (GameState.introTimer < 5600) {
						intLimit = 14;
					} else {
						if (GameState.screenState != 46) {
							GameState.screenState = 44;
						}
						GameState.introFinished = true;
					}
				}
				if (intLimit != -1) {
					GameState.resetClip();
					moveCursorOn(GameState.countdownSprite, intLimit, 88, 110);
				}
				if (GameState.introTimer >= 1200) {
					if (mode == 3) {
						if (GameState.blinkCounter % 4 < 2) {
							GameState.resetClip();
							GameState.drawText(" $$ " + GameState.formatMoney(10000) + " $$ ", 0, 88, 151, 3);
						}
					} else if ((mode == 1)) {
						if (GameState.blinkCounter % 4 < 2) {
							GameState.resetClip();
							str3 = new String(GameState.texts[52]) + "\n";
							i = GameState.carInfo[(GameState.raceConfig[0] * 2 + 1)];

							String str5 = new String(GameState.texts[61 + i]);

							str3 = str3 + str5;

							GameState.drawText(str3, 0, 88, 156, 3);
						}
					}
				}
			}
			GameState.introTimer += deltaTime;
			return;
		}

		GameState.hudState = -1;

		int j = 0;

		int m = 0;
		// Each mode shows a number of objective lines starting at its own text index. A mode not
		// listed here shows none.
		if (mode == 0) {
			j = 3;
			m = 84;
		}
		if (mode == 2) {
			j = 5;
			m = 73;
		} else if ((mode == 1)) {
			j = 3;
			m = 81;
		} else if (mode == 3) {
			j = 3;
			m = 78;
		}

		GameState.resetClip();
		delay = 70;
		for (loopIndex = 0; loopIndex < j; loopIndex++) {
			str2 = "- " + new String(GameState.texts[(m + loopIndex)]);

			// each line break in an objective takes another row
			if (str2.indexOf('\n') != -1)
				delay += 14;
			// A second line break adds one more row. Any breaks beyond two add nothing.
			if (str2.lastIndexOf('\n') != str2.indexOf('\n')) {
				delay += 14;
			}
			GameState.drawText(str2, 0, 20, delay, 36);

			delay += 14;
		}

		// During a full repaint, the prompt keeps whatever visibility it had, so the blink stays
		// in step.
		if (((GameState.blinkCounter % 4 < 2) && (!GameState.repaintAll)) || ((GameState.repaintAll) && (GameState.promptVisible))) {
			GameState.drawLabel(GameState.texts[72], 0, 88, 180, 33);
			GameState.promptVisible = true;
		} else {
			GameState.promptVisible = false;
		}
		// Any key starts the intro, unless key 10 is held or the game is paused.
		if ((GameState.keys[10] == 0) && (GameState.anyKeyPressed()) && (GameState.screenState != 46)) {
			GameState.introStarted = true;
		}
	}
}
