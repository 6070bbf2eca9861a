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
	public static boolean thumbnailReady;
	public static boolean promptVisible;

	private static void updateScene() {
		if ((!GameState.transitionPending) && (!GameState.menuLocked)) {
			GameState.graphics.setColor(GameState.nitroBoxColor);
			GameState.graphics.fillRect(0, 195, 176, 2);
		}

		// States 46 and 47 freeze the race. Nothing in the world moves, and the scene is only
		// redrawn when exitRequested is set.
		int skipWorldUpdate = ((GameState.screen == 46) || (GameState.screen == 47)) ? 1 : 0;
		mode = GameState.settings[2];
		if ((skipWorldUpdate == 0)
				&& (((mode == 3) && (GameState.isRaceOver())) || ((mode != 3)
						&& (GameState.lapCount > GameState.lapTotal)))
				&& (GameState.playerRacer.speed == 0)) {
			spawnOpponent();
		}

		if (((skipWorldUpdate == 0) || (GameState.exitRequested)) && (GameState.transitionPending)) {
			if (GameState.transitionTimer == 0) {
				GameState.playEffect(15, 1);
			}
			if (GameState.transitionTarget != 2) {
				GameState.stopVibration();
				GameState.applyTranslation(0, -36);
			}
			GameState.transitionTimer += GameState.frameStep;
			// The busted screen stays up for at least 3500 ms, and up to 5000 ms while sound 15 is
			// still playing. Zeroing frameStep keeps the rest of this frame from advancing the
			// race.
			if ((GameState.transitionTimer < 3500) || ((GameState.isTrackLoaded(15)) && (GameState.transitionTimer < 5000))) {
				GameState.frameStep = 0;
			} else {
				GameState.clearKeyState();
				GameState.applyTranslation(0, 0);

				GameState.setClipRect(0, 0, 176, 220);
				fillRectColor(0, 0, 0, 176, 220);
				GameState.keysPrev[7] = 0;
				GameState.playerRacer.reset(GameState.playerRacer.trackIndex, GameState.playerRacer.progress);
				GameState.bonusA = 0;
				GameState.copRacer.visible = false;
				GameState.patrolRacer.visible = false;
				GameState.specialRacer.visible = false;
				GameState.transitionPending = false;
				// The player keeps half the bonus. This matches the bonus / 2 figure that
				// drawResultsText shows while busted.
				GameState.raceScore /= 2;
				GameState.statCounters[21] += GameState.raceScore;
				GameState.exitRequested = true;

				// rivals close to the player are put back beside him
				for (loopIndex = 0; loopIndex < 2; loopIndex++)
					if ((GameState.rivals[loopIndex].visible) && (GameState.rivals[loopIndex].getHealth() > 0) && (GameState.rivals[loopIndex].aiState != 4) && (GameState.rivals[loopIndex].aiState != 3)) {
						// Only rivals within 10000 track units of the player are moved. Rivals
						// farther away keep their place.
						int trackDiff = Math.abs(trackDistance(GameState.playerRacer, GameState.rivals[loopIndex]));
						if (trackDiff < 10000) {
							GameState.rivals[loopIndex].setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, 10000);
							GameState.rivals[loopIndex].steerAccum = 0;
							// A rival in state 2 goes back to state 0 after being moved.
							if (GameState.rivals[loopIndex].aiState == 2) {
								GameState.rivals[loopIndex].aiState = 0;
							}
						}
					}
				// In mode 1, being busted before lap 2 gives 30 more units of remaining time.
				if ((mode == 1) && (GameState.lapCount < 2)) {
					GameState.rivalLead += 30;
					GameState.onRaceEvent(18);
				}
			}
		}

		int dt = GameState.frameStep;
		if ((GameState.boostLabelTimer > 0) && (skipWorldUpdate == 0)) {
			GameState.boostLabelTimer -= dt;
			if (GameState.boostLabelTimer <= 0) {
				GameState.exitRequested = true;
				GameState.menuLocked = false;
				if (GameState.boostTimer > 0) {
					GameState.bonusShown += 30;
					GameState.bonusTarget += 30;
					GameState.bonusGoal += 30;
					// Each level is capped at 119 after the +30 refill.
					if (GameState.bonusShown > 119) {
						GameState.bonusShown = 119;
					}
					if (GameState.bonusTarget > 119) {
						GameState.bonusTarget = 119;
					}
					if (GameState.bonusGoal > 119) {
						GameState.bonusGoal = 119;
					}
					GameState.fillRectColor(GameState.nitroBoxColor, 1, 209, 12, 10);
					GameState.drawSpriteAt(5 + GameState.nitroCount, 88, 110);
					// The sound plays only when the nitro count has gone up since the last refill.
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
				// boostLabelTimer 1800 the slowdown is 2048 (half speed). It rises to 8192 (one eighth)
				// at 1300 and stays there. It falls back to 2048 as the timer goes from 500 to 0.
				// For example, dt 40 at 8192 gives 5.
				if (GameState.boostLabelTimer >= 1300) {
					slowdown = 2048 + ((1800 - GameState.boostLabelTimer) << 10) / 500 * 6;
				}
				if (GameState.boostLabelTimer <= 500) {
					slowdown = 2048 + (GameState.boostLabelTimer << 10) / 500 * 6;
				}

				// The slowdown can only drop below 1024 if boostLabelTimer is above 1800. The floor
				// keeps dt from growing past the real frame time.
				if (slowdown < 1024) {
					slowdown = 1024;
				}
				dt = (dt << 10) / slowdown;
				GameState.menuLocked = true;
			}
		}
		if ((skipWorldUpdate == 0) && (!GameState.transitionPending)) {
			if (GameState.boostSpeedTimer > 0) {
				GameState.boostSpeedTimer -= dt;
			}
		}
		if ((skipWorldUpdate == 0) && (!GameState.transitionPending) && (GameState.doubleScoreTimer > 0)) {
			GameState.doubleScoreTimer -= dt;
		}

		// Thumbnail capture redirects the graphics and scale below. Both are restored after the
		// scene is drawn.
		Graphics savedGraphics = GameState.graphics;
		int savedScale = GameState.baseSpeedFx;
		if (skipWorldUpdate != 0) {
			dt = 0;
			GameState.frameStep = 0;
		} else {
			// In state 45 the world update runs with dt 0. The real delta is restored for drawMenu
			// further down.
			if (GameState.screen == 45) {
				dt = 0;
			}
			GameState.raceTime += dt;
			// The timer stops counting once it passes -3000. Once it goes negative, the message
			// falls back to id 18.
			if (GameState.labelTimer > -3000) {
				GameState.labelTimer -= dt;
				if ((GameState.labelTimer < 0) && (GameState.labelId != 18)) {
					GameState.labelId = 18;
				}
			}
			if (GameState.spareCounter > 0) {
				GameState.spareCounter -= dt;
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
			if (!GameState.transitionPending) {
				spawnFromTrack();
				for (loopIndex = 0; loopIndex < GameState.trafficRacers.length; loopIndex++) {
					updateRival(GameState.trafficRacers[loopIndex]);
				}
			}

			if (GameState.nitroArmed) {
				fillRectColor(16777215, 0, 36, 176, 160);

				// This centres a 70x60 image on the scene. It translates by -(88 - 35) = -53 and
				// -(196 - 60 - 30) = -106. A baseSpeedFx of 46080 gives a scale of 180.
				GameState.trackImage = Image.createImage(70, 60);
				GameState.graphics = GameState.trackImage.getGraphics();
				GameState.graphics.translate(-(88 - GameState.trackImage.getWidth() / 2), -(196 - GameState.trackImage.getHeight() - 30));
				GameState.baseSpeedFx = 46080;
				GameState.baseSpeed = (GameState.baseSpeedFx >> 8);
			}
			// thumbnailReady is only set after the capture frame finishes drawing. So the image is
			// stored on the next frame.
			if (thumbnailReady) {
				GameState.grayscaleImage(GameState.trackImage);
				thumbnailReady = false;
			}
			if (GameState.screen == 45) {
				dt = GameState.frameStep;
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
			GameState.updateVibration(GameState.frameStep);
		}

		if ((skipWorldUpdate == 0) || (GameState.exitRequested)) {
			GameState.clipToRoad();

			GameState.setClipRect(0, GameState.viewPitch, 176, GameState.viewRoll - GameState.viewPitch);
			GameState.graphics.setColor(GameState.nearTint);
			// The ground starts at the skyline bottom, clamped between 36 and viewHeight.
			delay = (GameState.horizonY + GameState.backgroundHeight);
			if (delay > GameState.viewHeight) {
				delay = GameState.viewHeight;
			}
			if (delay < 36) {
				delay = 36;
			}
			attackStep = (196 - delay);
			if (attackStep > 0) {
				// ground fades in bands that double in height
				for (loopIndex = 0; loopIndex < 4; loopIndex++) {
					fillRectColor(GameState.blendColor(GameState.nearTint, GameState.farTint, (loopIndex + 1) * 256 / 4), 0, delay, 176, 3 << loopIndex);
					delay += (3 << loopIndex);
				}
			}
			GameState.graphics.fillRect(0, delay, 176, 196 - delay);

			GameState.clipToRoad();
			GameState.setClipRect(0, 36, 176, 160);

			if (GameState.horizonY > GameState.viewPitch) {
				fillRectColor(GameState.extraColor, 0, GameState.viewPitch, 176, GameState.horizonY - GameState.viewPitch);
			}

			try {
				drawFloorRows();
			} catch (Exception localException) {
				System.out.println("" + localException + " in drawRoad");
			}

			GameState.clipToRoad();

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
			if (!GameState.transitionPending) {
				for (loopIndex = 0; loopIndex < GameState.trafficRacers.length; loopIndex++) {
					enqueueSprite(GameState.trafficRacers[loopIndex], loopIndex);
				}
			}

			// Chasers are only drawn while the race is still running.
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
			for (delay = 0; delay < GameState.visibleCount; delay++) {
				if (GameState.queueCounts[delay] > 1) {
					for (fadeTimer = 0; fadeTimer < GameState.queueCounts[delay] - 1; fadeTimer++) {
						for (attackStep = fadeTimer + 1; attackStep < GameState.queueCounts[delay]; attackStep++) {
							if (GameState.queueDepths[delay][fadeTimer] < GameState.queueDepths[delay][attackStep]) {
								// Each swap moves the sprite and its depth together, so the two
								// row arrays stay paired.
								gap = GameState.queueItems[delay][fadeTimer];
								GameState.queueItems[delay][fadeTimer] = GameState.queueItems[delay][attackStep];
								GameState.queueItems[delay][attackStep] = (short) gap;
								gap = GameState.queueDepths[delay][fadeTimer];

								GameState.queueDepths[delay][fadeTimer] = GameState.queueDepths[delay][attackStep];
								GameState.queueDepths[delay][attackStep] = gap;

							}
						}
					}
				}
			}
			drawSegments();

			if ((!GameState.transitionPending) && (GameState.playerRacer.speed > GameState.playerRacer.accels[1])) {
				drawStarburst();
			}

			// This draws the speed into the thumbnail, then gives back the screen graphics and
			// scale saved earlier.
			if (GameState.nitroArmed) {
				thumbnailReady = true;
				GameState.graphics.translate(88 - GameState.trackImage.getWidth() / 2, 196 - GameState.trackImage.getHeight() - 30);
				GameState.drawPaddedNumber(GameState.scaleToPixels(GameState.playerRacer.speed), 0, 0, 0, 20, 4);
				GameState.graphics = savedGraphics;
				GameState.baseSpeedFx = savedScale;
				GameState.baseSpeed = (GameState.baseSpeedFx >> 8);
			}
			if ((GameState.boostSpeedTimer > 0) && (!GameState.nitroArmed) && (!GameState.transitionPending)) {
				GameState.clipToRoad();
				int yoff = 0;
				int xoff = 0;
				// The bonus panel slides in from above while the timer is over 3000. It slides
				// right for the last second; for example, a timer of 500 gives xoff 50.
				if (GameState.boostSpeedTimer < 1000) {
					xoff = (1000 - GameState.boostSpeedTimer) / 10;
				} else if (GameState.boostSpeedTimer > 3000) {
					yoff = (GameState.boostSpeedTimer - 3000) / 10;
				}
				fillRectColor(16777215, 98 + xoff, 38 - yoff, GameState.trackImage.getWidth() + 4, GameState.trackImage.getHeight() + 4);
				GameState.drawImage(GameState.trackImage, 100 + xoff, 40 - yoff, 20);

				GameState.graphics.fillRect(98 + xoff, 38 - yoff + GameState.trackImage.getHeight() + 4, 74, 12);
				GameState.drawText("+ " + GameState.boostSpeed + " $", 0, 98 + (4 + GameState.trackImage.getWidth() >> 1) + xoff, 38 + GameState.trackImage.getHeight() + 2 + 12 - yoff, 33);
			} else if (GameState.boostSpeedTimer <= 0) {
				// The thumbnail is dropped once the bonus display is over.
				GameState.trackImage = null;

			}
			GameState.nitroArmed = false;
			if ((GameState.screen != 45) && ((GameState.showTutorial) || (!GameState.exitRequested))) {
				if (GameState.boostTimer >= 0)
					updateTransition();
			} else
				drawMenu(dt);
			if (GameState.transitionPending) {
				drawResultsText();
				GameState.animB.chunk = GameState.pakChunks[31];
				GameState.drawSpriteAt(38, 166, 220);
			}
			if (GameState.menuLocked) {
				GameState.setClipRect(0, 0, 176, 220);
				GameState.graphics.setColor(0);
				GameState.graphics.fillRect(0, 0, 176, 40);
				GameState.graphics.fillRect(0, 180, 176, 220);
				GameState.drawByteText(GameState.textLines[GameState.labelId], 0, 88, 24, 3);
				GameState.drawText("NITRO + 2", 0, 88, 196, 3);
				// The red dot is shown for the first half of every 100 ticks.
				if (GameState.frameMillis % 100L < 50L) {
					GameState.graphics.setColor(16711680);
					GameState.graphics.fillArc(160, 45, 10, 10, 0, 360);
				}
				GameState.animB.chunk = GameState.pakChunks[31];
				GameState.drawSpriteAt(38, 166, 220);
				GameState.drawSpriteAt(2, 76, 218);
				int p = GameState.displayBonusEnd - GameState.displayBonus;
				// The bar fill is the elapsed share of 1800 times the bar width. For example,
				// boostLabelTimer 900 with a width of 100 gives 50.
				int t = (1800 - GameState.boostLabelTimer) * p / 1800;
				if (t > 0) {
					GameState.setClipRect(13, 180, GameState.displayBonus + t, 40);
					GameState.drawSpriteAt(4, 76, 218);
				}

				GameState.setClipRect(0, 40, 176, 180);
			}
			if ((GameState.lapCount > GameState.lapTotal)
					|| ((mode == 3) && (GameState.isRaceOver()))) {
				drawStatusPanel();
			}
			if ((!GameState.transitionPending) && (!GameState.menuLocked)) {
				drawHud();
			}
			// In state 47, exitRequested is kept so the dialog below can see the first frame and
			// reset the selection.
			if (GameState.screen != 47) {
				GameState.exitRequested = false;
			}
		}

		if (GameState.screen == 46) {
			drawMenu();
		} else if (GameState.screen == 47) {
			if (GameState.exitRequested) {
				GameState.exitRequested = false;

				GameState.selection = 0;
			}
			GameState.clipToRoad();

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

			GameState.animB.chunk = GameState.pakChunks[31];
			moveCursor(37, 155, 143);
			GameState.drawByteText(GameState.textLines[18], 0, 153, 143, 40);
			GameState.drawLabelRow(102, GameState.glyphMetrics[0][1]);
			GameState.drawByteText(GameState.textLines[13], 0, 88, 86, 3);
			for (loopIndex = 0; loopIndex < 2; loopIndex++) {
				// With pauseType 3 the two labels are swapped (15 then 14). Item 0 then quits to
				// state 43. Otherwise item 1 leaves the race with state -1.
				if (pauseType == 3) {
					labelId = (15 - loopIndex);
				} else {
					labelId = (14 + loopIndex);
				}
				GameState.drawByteText(GameState.textLines[labelId], 0, 88, 102 + GameState.glyphMetrics[0][1] * loopIndex, 3);
			}
			loopIndex = GameState.updateMenuSelection(2);
			if (loopIndex > 0) {
				if (pauseType == 3) {
					if (GameState.selection == 0) {
						GameState.savedScreen = GameState.screen;
						modeSelected = true;
						GameState.screen = 43;
						GameState.musicPaused = false;
						GameState.clearKeyState();
						GameState.saveLoaded = false;
					} else {
						GameState.screen = 46;
						GameState.selection = 0;
					}
				} else if (GameState.selection == 1) {
					GameState.musicPaused = false;
					GameState.clearKeyState();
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
	 * The amount is added to any bonus already held. totalScore then gains the whole combined
	 * bonus, not just the amount.
	 */
	private static void addBonus(int amount, int rank) {
		GameState.raceScore += amount;
		GameState.totalScore += GameState.raceScore;
		GameState.statCounters[22] = rank;
		GameState.statCounters[23] = GameState.raceScore;
		GameState.statCounters[20] = amount;
		GameState.saveLoaded = true;
	}

	private static void spawnOpponent() {
		// Results wait until sounds 4 and 5 have stopped and more than 5000 ms have gone by. Until
		// then each frame's delta is added to lapStartTime.
		if ((!GameState.isTrackLoaded(4)) && (!GameState.isTrackLoaded(5)) && (GameState.lapStartTime) > 5000L) {
			if (mode == 1) {
				if (GameState.placeIndex + 1 == 1) {
					GameState.saveLoaded = true;
					GameState.raceScore = GameState.prizeMoney[GameState.settings[3]];
					GameState.totalScore += GameState.raceScore;
					GameState.statCounters[23] = GameState.raceScore;
				} else {
					GameState.saveLoaded = false;
				}
			} else if (mode == 2) {
				// 10, 8 or 6 takedowns earn 10000, 5000 or 2500. Fewer than 6 earn nothing.
				if (GameState.pointsGained >= 10) {
					addBonus(10000, 0);
				} else if (GameState.pointsGained >= 8) {
					addBonus(5000, 1);
				} else if (GameState.pointsGained >= 6)
					addBonus(2500, 2);
				else
					GameState.saveLoaded = false;
			} else if (mode == 0) {
				// placeIndex is zero based. Places 0 to 2 are paid from scoreBonuses.
				if (GameState.placeIndex + 1 <= 3) {
					addBonus(GameState.scoreBonuses[GameState.placeIndex], GameState.placeIndex);
				} else {
					GameState.saveLoaded = false;
				}
			} else if (mode == 3) {
				if (Racer.stats[0][4] <= 0)
					addBonus(5000, 0);
				else
					GameState.saveLoaded = false;
			} else {
				GameState.saveLoaded = false;
			}
			GameState.screen = 43;
		} else {
			GameState.lapStartTime += (long) GameState.frameStep;
		}
	}

	private static void drawStarburst() {
		GameState.clipToRoad();

		GameState.setClipRect(1, 37, 174, 158);
		// Each ray runs from radius 320 (off screen) in to 16 times a length set by its second
		// value. The sinLookup and cosLookup values are scaled by 4096, and the >> 8 leaves 16.
		for (loopIndex = 0; loopIndex < 12; loopIndex++) {
			column = -GameState.sinLookup(GameState.confetti[loopIndex][0]);
			delay = GameState.cosLookup(GameState.confetti[loopIndex][0]);
			labelId = (60 - GameState.confettiCount + GameState.confetti[loopIndex][1]) / 10;
			// Angles from 78 to 177 use the inner colour, and all others use the outer colour.
			if ((GameState.confetti[loopIndex][0] < 78) || (GameState.confetti[loopIndex][0] > 177))
				GameState.graphics.setColor(GameState.gaugeColor);
			else {
				GameState.graphics.setColor(GameState.needleColor);
			}
			GameState.graphics.drawLine(88 + (column * 20 >> 8), 120 + GameState.confettiCount + (delay * 20 >> 8), 88 + curveDelta + (column * labelId >> 8), 120 + GameState.confettiCount + (delay * labelId >> 8));
		}

		GameState.clipToRoad();
	}

	private static void drawResultsText() {
		String str1 = null;
		// The text is drawn only once the busted overlay has set the -36 view offset, or in
		// display mode 2.
		if ((GameState.shakeY != -36) && (GameState.transitionTarget != 2)) {
			return;
		}
		GameState.applyTranslation(0, 0);
		if (mode != 1) {
			String str2 = new String(GameState.textLines[46]) + "\n";
			str2 = str2 + (GameState.raceScore / 2) + " ";
			str2 = str2 + new String(GameState.textLines[47]);
			str1 = str2;
		} else {
			str1 = "";
		}
		if (GameState.transitionTarget != 2) {
			GameState.setClipRect(0, 0, 176, 220);
			fillRectColor(0, 0, 0, 176, 57);
			GameState.graphics.fillRect(0, 160, 176, 220);
			GameState.drawByteText(GameState.textLines[45], 0, 88, 28, 3);
			GameState.drawText(str1, 0, 88, 192, 3);
		} else {
			GameState.setClipRect(0, 0, 176, 220);
			fillRectColor(0, 0, 0, 176, 44);
			GameState.graphics.fillRect(0, 188, 176, 32);
			GameState.drawByteText(GameState.textLines[45], 0, 88, 22, 3);
			GameState.drawText(str1, 0, 88, 204, 3);
		}
	}

	private static void drawMenu(int deltaTime) {
		String str2 = null;
		int tempInt;
		if (modeSelected) {
			tempInt = 4;
		} else {
			// The title is text 56 + mode, or text 60 when quitting.
			tempInt = mode - 0;
		}
		GameState.clipToRoad();
		String str1 = new String(GameState.textLines[56 + tempInt]);
		GameState.drawText(" -- " + str1 + " -- ", 0, 88, 42, 3);
		if (GameState.showTutorial) {
			int intLimit = -1;
			// During the first second the scale eases down from 1180 to 300 along a squared curve.
			// At 500 ms, i is 512 and j is 256, which gives a scale of 520.
			if (GameState.spawnIndex < 1000) {
				// zoom in during the first second
				GameState.baseSpeed = 300;
				int i = 1024 - (GameState.spawnIndex << 10) / 1000;
				int j = i * i >> 10;
				GameState.baseSpeed += (880 * j >> 10);
				GameState.baseSpeedFx = (GameState.baseSpeed << 8);
			} else {
				String str3;
				int i;
				if (GameState.spawnIndex < 1200) {
					intLimit = -1;
				} else {
					// Countdown frames 11 to 14 each last 1100 ms. After 5600 ms the intro ends,
					// and the game moves to state 44 unless paused.
					if (GameState.spawnIndex < 2300) {
						GameState.playEffect(6, 1);
						intLimit = 11;
					} else if (GameState.spawnIndex < 3400) {
						intLimit = 12;
					} else if (GameState.spawnIndex < 4500) {
						intLimit = 13;
					} else if (GameState.spawnIndex < 5600) {
						intLimit = 14;
					} else {
						if (GameState.screen != 46) {
							GameState.screen = 44;
						}
						GameState.introSeen = true;
					}
				}
				if (intLimit != -1) {
					GameState.clipToRoad();
					moveCursorOn(GameState.animF, intLimit, 88, 110);
				}
				if (GameState.spawnIndex >= 1200) {
					if (mode == 3) {
						if (GameState.frameCount % 4 < 2) {
							GameState.clipToRoad();
							GameState.drawText(" $$ " + GameState.formatScore(10000) + " $$ ", 0, 88, 151, 3);
						}
					} else if ((mode == 1)) {
						if (GameState.frameCount % 4 < 2) {
							GameState.clipToRoad();
							str3 = new String(GameState.textLines[52]) + "\n";
							i = GameState.upgradeMap[(GameState.settings[0] * 2 + 1)];

							String str5 = new String(GameState.textLines[61 + i]);

							str3 = str3 + str5;

							GameState.drawText(str3, 0, 88, 156, 3);
						}
					}
				}
			}
			GameState.spawnIndex += deltaTime;
			return;
		}

		GameState.boostTimer = -1;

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

		GameState.clipToRoad();
		delay = 70;
		for (loopIndex = 0; loopIndex < j; loopIndex++) {
			str2 = "- " + new String(GameState.textLines[(m + loopIndex)]);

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
		if (((GameState.frameCount % 4 < 2) && (!GameState.exitRequested)) || ((GameState.exitRequested) && (promptVisible))) {
			GameState.drawByteText(GameState.textLines[72], 0, 88, 180, 33);
			promptVisible = true;
		} else {
			promptVisible = false;
		}
		// Any key starts the intro, unless key 10 is held or the game is paused.
		if ((GameState.keysPrev[10] == 0) && (GameState.anyKeyHeld()) && (GameState.screen != 46)) {
			GameState.showTutorial = true;
		}
	}
}
