import javax.microedition.lcdui.Image;

public final class MenuScreens {
	private static void drawFloorRows() {
		int scenery = GameState.spawnLimit;
		drawnTopY = 196;
		int rowTop = 196;
		GameState.graphics.setColor(16711680);
		GameState.clipToRoad();
		boolean needsClipping = true;

		for (int i = 0; i < 8; i++) {
			if (GameState.drawQueue[40 + i] + GameState.drawQueue[100 + i] != GameState.drawQueue[40 + i]) {
				if (GameState.drawQueue[40 + i] + GameState.drawQueue[100 + i] < GameState.viewDepth) {
					// Rows nearer than the near clip still advance the scenery index, so the
					// alternation stays tied to rows rather than to what is visible.
					scenery++;

					if (scenery >= GameState.trackLength) {
						scenery = 0;
					}
				} else {
					// Recorded even for rows not drawn. drawSegments clips each segment to the
					// area above this value.
					GameState.drawQueue[140 + i] = rowTop;
					int _x = GameState.visibleList[0 + i];
					int _y = GameState.visibleList[20 + i];
					int x2 = GameState.visibleList[40 + i];
					int y2 = GameState.visibleList[60 + i];
					int x3 = GameState.visibleList[80 + i];
					int y3 = GameState.visibleList[100 + i];

					if (_y != x3) {
						// Clip the first visible row against the bottom of the view
						if (needsClipping && _y < GameState.viewRoll) {
							// Interpolates both edges at viewRoll between the row bottom (_y)
							// and top (x3). _y != x3 was checked, so the divisor is nonzero. x2
							// and y3 hold widths, hence the sums with the left edges, and newX2 -
							// _x turns the clipped right edge back into a width.
							int newX2 = ((_x + x2 - y2 - y3) * (GameState.viewRoll - x3) / (_y - x3) + y2 + y3);
							int newY2 = ((_x - y2) * (GameState.viewRoll - x3) / (_y - x3) + y2);
							_x = newY2;
							x2 = newX2 - _x;
							_y = GameState.viewRoll;
							needsClipping = false;
						}

						if (_y >= GameState.viewPitch) {
							if (x3 <= GameState.viewRoll) {
								if (_y < x3) {
									if (_y < rowTop) {
										rowTop = (_y + 1);
									}

									GameState.drawQueue[140 + i] = rowTop;
								} else if (_y > x3) {
									int y = _y;

									if (_y >= drawnTopY) {
										// Earlier passes already covered everything from drawnTopY
										// down, so drawing restarts one step above it.
										y = drawnTopY - GameState.roadStep;
									}

									if (y >= GameState.viewRoll) {
										y = GameState.viewRoll - GameState.roadStep;
									}

									if (x3 < GameState.viewPitch) {
										x3 = GameState.viewPitch;
									}

									if (y >= x3) {
										// 16.16 fixed-point edge positions and their per-row steps
										int dx1 = (y2 - _x << 16) / (x3 - _y - 1);
										// Only reached when _y > x3, so the divisor x3 - _y - 1 is
										// at most -2 and never zero.
										int dx2 = (y3 - x2 << 16) / (x3 - _y - 1);
										int x1 = _x << 16;
										x1 += (y - _y) * dx1;
										int x2b = x2 << 16;
										x2b += (y - _y) * dx2;

										// With two-pixel rows the per-row step doubles so the
										// edges still follow the same line.
										if (GameState.roadStep == 2) {
											dx1 <<= 1;
											dx2 <<= 1;
										}

										if (i < 12) {
											// Consecutive scenery indices alternate between two
											// image sets.
											Image[] imgs = GameState.roadImages[scenery & 1];
											while (y >= x3) {
												int x2r = x2b >> 16;
												int _y1 = x1 >> 16;
												int _y2;
												Image img;
												int max;
												int imgW;
												int imgOff;

												if (x2r >= GameState.roadW) {
													int pos = x2r;

													if (x2r > GameState.roadH) {
														x2r = GameState.roadH;
													}

													_y2 = (x2r - GameState.roadW);
													// Each image covers a 12-pixel band of row width,
													// and the clamp above bounds the index. Example:
													// roadW 16 and width 40 give image 2.
													int imgIdx = _y2 / 12;
													img = imgs[imgIdx];
													max = img.getWidth();
													imgW = (max - pos);
													imgOff = _y1 - (imgW >> 1) - ((((imgW * GameState.viewPos) / (GameState.gaugeSweep << 1))));

													if ((GameState.segmentType[scenery] & 16) != 0) {
														// Draws only the middle half of the image, starting
														// a quarter in, and shifts it by the same quarter so
														// it lands where the full image would. Anchor 20 is
														// TOP | LEFT.
														GameState.drawRegionClipped(img, (max >> 2), 0, (max >> 1), GameState.roadStep, 0, (imgOff + (max >> 2)), y, 20);
													} else {
														GameState.drawImage(img, imgOff, y, 20);
													}
												}

												y -= GameState.roadStep;
												x1 -= dx1;
												x2b -= dx2;
											}

											// The top of this row becomes the limit for later
											// rows.
											drawnTopY = (y + GameState.roadStep);
										} else {
											drawnTopY = x3;
										}
									}
								}
							}
						}

						scenery++;

						if (scenery >= GameState.trackLength) {
							scenery = 0;
						}
					}
				}
			}
		}

		GameState.clipToRoad();
	}

	/**
	 * These statics are scratch values shared by every draw method here. A callee may overwrite
	 * one its caller still reads, so check which fields each call writes before reordering calls.
	 */
	public static int loopIndex = 0;
	public static int labelId = 0;
	public static int column = 0;
	public static int delay = 0;
	public static int scrollSpeed;
	public static int bannerTimer;
	public static int left;
	public static int rightX;
	public static int cameraTop;
	public static int cameraBottom;
	public static int cameraLeft;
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
	public static int alertTimer;
	public static int backupRow;
	public static int bottomY2;
	public static int dropCount;
	public static int countdown;
	public static int dx;
	public static int dialogState;
	public static int hitPoints;
	public static int idleTicks;
	public static int jumpHeight;
	public static int aimOffset;
	public static int flashColor;
	public static int aimX;
	public static short[] paletteData;
	public static int drawnTopY;
	public static int lastSceneryFlags;
	// Road shift between rows 0 and 3, written by drawSegments for the speed lines of MenuScreens.5.
	public static int curveDelta;

	private static void drawSegments() {
		curveDelta = (GameState.drawQueue[23] - GameState.drawQueue[20]) / 10;

		// Farthest segment first, so nearer segments paint over farther ones.
		for (loopIndex = (GameState.visibleCount - 1); loopIndex >= 0; loopIndex--) {
			GameState.clipToRoad();
			GameState.setClipRect(0, GameState.viewPitch, 176, GameState.drawQueue[140 + loopIndex] - GameState.viewPitch);
			scrollSpeed = GameState.drawQueue[0 + loopIndex];

			if (scrollSpeed == 0) {
				cameraRight = GameState.drawQueue[40 + loopIndex];

				// Projection runs only beyond depth 500, keeping the 16.16 scale (scaleA <<
				// 16) / depth bounded. 88 is the horizontal centre of the 176-pixel width.
				if (cameraRight > 500) {
					left = -1 * GameState.gaugeSweep + GameState.drawQueue[20 + loopIndex];
					rightX = GameState.gaugeSweep + GameState.drawQueue[20 + loopIndex];
					cameraBottom = 500 + GameState.drawQueue[60 + loopIndex];
					cameraTop = 800 + GameState.drawQueue[60 + loopIndex];
					buttonFlags = ((GameState.scaleA << 16) / cameraRight);
					coinCount = (88 + ((left * buttonFlags) >> 16));
					cooldown = (88 + ((rightX * buttonFlags) >> 16));
					comboCount = (GameState.viewHeight - ((cameraBottom * buttonFlags) >> 16));
					backupRow = (GameState.viewHeight - ((cameraTop * buttonFlags) >> 16));

					// Two rows of eight alternating black and white squares
					for (delay = 0; delay < 2; delay++) {
						animationPhase = (delay & 1);

						for (column = 0; column < 8; column++) {
							fillRectColor((animationPhase == 0) ? 0 : 0xFFFFFF, coinCount + (((cooldown - coinCount) * column) >> 3), backupRow + (((comboCount - backupRow) * delay) >> 1), ((cooldown - coinCount) >> 3), ((comboCount - backupRow) >> 1));
							animationPhase = ((animationPhase + 1) & 1);
						}
					}
				}
			}

			bannerTimer = GameState.segmentObjects[scrollSpeed];

			// The top nibble of the segment type picks the kind: 0x5000 shapes, 0x2000 slope
			// block, 0x3000 sprite. Shapes are also drawn for odd segments with track sides, but
			// never for segment 0 or index 15 and up.
			if ((((bannerTimer & 61440) == 20480) || (((GameState.pendingList[0 + loopIndex]) & 3) != 0) && ((GameState.drawQueue[0 + loopIndex] & 1) == 1)) && (loopIndex != 0) && (loopIndex < 15)) {
				drawShapes();
			}

			// drawShapes overwrites the shared scrollSpeed, so the segment type is read again
			// before choosing the fill.
			scrollSpeed = GameState.drawQueue[0 + loopIndex];
			bannerTimer = GameState.segmentObjects[scrollSpeed];

			if ((bannerTimer & 61440) == 8192) {
				drawSlopeSegment();
			} else if (((GameState.pendingList[0 + loopIndex]) & 3) == 2) {
				drawTrackWall();
			} else if (((GameState.pendingList[0 + loopIndex]) & 3) == 1) {
				drawBank();
			}

			GameState.clipToRoad();

			if (GameState.queueCounts[loopIndex] > 0) {
				if (loopIndex > 12) {
					// Segments past 12 skip their objects and the sprite step below.
					continue;
				}

				drawObjects();
			}

			// Objects draw with the clip reset, and the floor clip is restored for the sprite.
			GameState.clipToRoad();
			GameState.setClipRect(0, GameState.viewPitch, 176, GameState.drawQueue[140 + loopIndex] - GameState.viewPitch);

			if (((bannerTimer & 61440) == 12288) && (loopIndex < 12)) {
				drawSprite();
			}
		}

		GameState.clipToRoad();
	}

	/**
	 * Runs the shape list for the segment type. Each entry starts with an opcode: 0 sets the
	 * colour, 1 is a rectangle, 2 a triangle, 3 a line, 4 a fill from the road edge to a screen
	 * side. Bit 2048 mirrors x offsets, and the low 11 bits pick the shape set.
	 */
	private static void drawShapes() {
		labelId = (bannerTimer & 2048);
		scrollSpeed = (bannerTimer & 2047);

		if (((GameState.pendingList[0 + loopIndex]) & 3) != 0) {
			// Segments with track sides always use shape set 0.
			scrollSpeed = 0;
		}

		cameraRight = GameState.drawQueue[40 + loopIndex];

		if (cameraRight >= GameState.trackParam) {
			// The fog weight grows linearly from 0 at trackParam to 255 at depth 8000. Example:
			// trackParam 4000 and depth 6000 give 127.
			countdown = (255 * (cameraRight - GameState.trackParam)) / (8000 - GameState.trackParam);
		} else {
			countdown = 0;
		}

		animationPhase = 0;

		if (cameraRight > 500) {
			for (dropCount = 0; dropCount < GameState.objectGroupSizes[scrollSpeed]; dropCount++) {
				paletteData = GameState.objectGroups[scrollSpeed][dropCount];

				if (paletteData[0] == 0) {
					// Entries 1, 2 and 3 are the red, green and blue bytes of 0xRRGGBB.
					animationPhase = ((paletteData[3] + (paletteData[2] << 8)) + (paletteData[1] << 16));

					if (countdown != 0) {
						animationPhase = GameState.blendColor(GameState.farTint, animationPhase, countdown);
					}
				} else if (paletteData[0] == 1) {
					if (labelId != 0) {
						// Mirroring reflects the rectangle about the segment centre, so its far
						// edge -x - w becomes the left one.
						jumpHeight = -paletteData[1] - paletteData[3] + GameState.drawQueue[20 + loopIndex];
						aimOffset = -paletteData[1] + GameState.drawQueue[20 + loopIndex];
					} else {
						jumpHeight = paletteData[1] + GameState.drawQueue[20 + loopIndex];
						aimOffset = paletteData[1] + paletteData[3] + GameState.drawQueue[20 + loopIndex];
					}

					cameraBottom = paletteData[2] + GameState.drawQueue[60 + loopIndex];
					cameraTop = paletteData[2] + paletteData[4] + GameState.drawQueue[60 + loopIndex];

					if (GameState.drawQueue[40 + loopIndex] != 0) {
						buttonFlags = ((GameState.scaleA << 16) / GameState.drawQueue[40 + loopIndex]);
						dialogState = (88 + ((jumpHeight * buttonFlags) >> 16));
						hitPoints = (88 + ((aimOffset * buttonFlags) >> 16));
						comboCount = (GameState.viewHeight - ((cameraBottom * buttonFlags) >> 16));
						backupRow = (GameState.viewHeight - ((cameraTop * buttonFlags) >> 16));
						fillRectColor(animationPhase, dialogState, backupRow, hitPoints - dialogState, comboCount - backupRow);
					}
				} else if (paletteData[0] == 2) {
					// The top two bits of each y value select the segment the vertex belongs to
					delay = paletteData[2];
					comboCount = paletteData[4];
					backupRow = paletteData[6];
					// paletteData is short[], so the y value arrives sign-extended and the shift
					// yields -2..1. Negative results add 4, giving a segment offset of 0..3.
					// Example: (short)0x8005 shifts to -2, so the vertex sits on segment loopIndex
					// + 2 with height 5 after the 8191 mask.
					flashColor = (delay >> 14);
					cameraLeft = ((flashColor >= 0) ? loopIndex + flashColor : loopIndex + 4 + flashColor);
					delay &= 8191;
					flashColor = (comboCount >> 14);
					cameraRight = ((flashColor >= 0) ? loopIndex + flashColor : loopIndex + 4 + flashColor);
					comboCount &= 8191;
					flashColor = (backupRow >> 14);
					pendingRedraw = ((flashColor >= 0) ? loopIndex + flashColor : loopIndex + 4 + flashColor);
					backupRow &= 8191;

					if (labelId != 0) {
						dialogState = -paletteData[1] + GameState.drawQueue[20 + cameraLeft];
						hitPoints = -paletteData[3] + GameState.drawQueue[20 + cameraRight];
						idleTicks = -paletteData[5] + GameState.drawQueue[20 + pendingRedraw];
					} else {
						dialogState = paletteData[1] + GameState.drawQueue[20 + cameraLeft];
						hitPoints = paletteData[3] + GameState.drawQueue[20 + cameraRight];
						idleTicks = paletteData[5] + GameState.drawQueue[20 + pendingRedraw];
					}

					if ((GameState.drawQueue[40 + cameraRight] != 0) && (GameState.drawQueue[40 + cameraLeft] != 0) && (GameState.drawQueue[40 + pendingRedraw] != 0)) {
						left = ((GameState.scaleA << 16) / GameState.drawQueue[40 + cameraLeft]);
						rightX = ((GameState.scaleA << 16) / GameState.drawQueue[40 + cameraRight]);
						cameraTop = ((GameState.scaleA << 16) / GameState.drawQueue[40 + pendingRedraw]);
						dialogState = (88 + ((dialogState * left) >> 16));
						hitPoints = (88 + ((hitPoints * rightX) >> 16));
						idleTicks = (88 + ((idleTicks * cameraTop) >> 16));
						delay = (GameState.viewHeight - (((delay + GameState.drawQueue[60 + cameraLeft]) * left) >> 16));
						comboCount = (GameState.viewHeight - (((comboCount + GameState.drawQueue[60 + cameraRight]) * rightX) >> 16));
						backupRow = (GameState.viewHeight - (((backupRow + GameState.drawQueue[60 + pendingRedraw]) * cameraTop) >> 16));
						GameState.graphics.setColor(animationPhase);
						GameState.fillTriangle(dialogState, delay, hitPoints, comboCount, idleTicks, backupRow);
					}
				} else if (paletteData[0] == 3) {
					cameraLeft = loopIndex;
					cameraRight = loopIndex;
					comboCount = paletteData[2];
					backupRow = paletteData[4];

					// The top bit of a y value places that end on the next segment
					if ((comboCount & 32768) != 0) {
						cameraLeft = (loopIndex + 1);
						// The short was sign-extended, so a set top bit makes the int negative,
						// and adding 32768 restores the low 15 bits. Example: (short)0x8005 is
						// -32763, which becomes 5.
						comboCount -= -32768;
					}

					if ((backupRow & 32768) != 0) {
						cameraRight = (loopIndex + 1);
						backupRow -= -32768;
					}

					if (labelId != 0) {
						jumpHeight = -paletteData[1] + GameState.drawQueue[20 + cameraLeft];
						aimOffset = -paletteData[3] + GameState.drawQueue[20 + cameraRight];
					} else {
						jumpHeight = paletteData[1] + GameState.drawQueue[20 + cameraLeft];
						aimOffset = paletteData[3] + GameState.drawQueue[20 + cameraRight];
					}

					if ((GameState.drawQueue[40 + cameraLeft] != 0) && (GameState.drawQueue[40 + cameraRight] != 0)) {
						buttonFlags = ((GameState.scaleA << 16) / GameState.drawQueue[40 + cameraLeft]);
						cameraOffset = ((GameState.scaleA << 16) / GameState.drawQueue[40 + cameraRight]);
						jumpHeight = (88 + ((jumpHeight * buttonFlags) >> 16));
						aimOffset = (88 + ((aimOffset * cameraOffset) >> 16));
						comboCount = (GameState.viewHeight - (((comboCount + GameState.drawQueue[60 + cameraLeft]) * buttonFlags) >> 16));
						backupRow = (GameState.viewHeight - (((backupRow + GameState.drawQueue[60 + cameraRight]) * cameraOffset) >> 16));
						GameState.graphics.setColor(animationPhase);
						GameState.graphics.drawLine(jumpHeight, comboCount, aimOffset, backupRow);
					}
				} else if (paletteData[0] == 4) {
					alertTimer = paletteData[1];
					bottomY2 = paletteData[2];

					// Mirrored segments swap the left and right side bits
					if (labelId != 0) {
						// Example: 1 becomes 2, and 3 stays 3.
						alertTimer = (((alertTimer & 1) << 1) | ((alertTimer & 2) >> 1));
					}

					if ((GameState.drawQueue[40 + loopIndex] != 0) && (GameState.drawQueue[40 + loopIndex + 1] != 0)) {
						buttonFlags = ((GameState.scaleA << 16) / GameState.drawQueue[40 + loopIndex]);
						cameraOffset = ((GameState.scaleA << 16) / GameState.drawQueue[40 + loopIndex + 1]);
						comboCount = (GameState.viewHeight - ((GameState.drawQueue[60 + loopIndex] * buttonFlags) >> 16));
						backupRow = (GameState.viewHeight - ((GameState.drawQueue[60 + loopIndex + 1] * cameraOffset) >> 16));
						GameState.graphics.setColor(animationPhase);

						// Bit 1 fills from the offset point right to x 176, and bit 2 fills from
						// the negated offset left to x 0, each between this segment and the next.
						if ((alertTimer & 1) != 0) {
							jumpHeight = (88 + (((bottomY2 + GameState.drawQueue[20 + loopIndex]) * buttonFlags) >> 16));
							aimOffset = (88 + (((bottomY2 + GameState.drawQueue[20 + loopIndex + 1]) * cameraOffset) >> 16));

							// The outer edge point becomes the rectangle's inner corner, and the
							// triangle covers the slant between the two points.
							if (jumpHeight > aimOffset) {
								dialogState = jumpHeight;
								hitPoints = backupRow;
							} else {
								dialogState = aimOffset;
								hitPoints = comboCount;
							}

							GameState.fillTriangle(aimOffset, backupRow, dialogState, hitPoints, jumpHeight, comboCount);
							GameState.fillRectClipped(dialogState, backupRow, (176 - dialogState), comboCount - backupRow);
						}

						if ((alertTimer & 2) != 0) {
							jumpHeight = (88 + (((-bottomY2 + GameState.drawQueue[20 + loopIndex]) * buttonFlags) >> 16));
							aimOffset = (88 + (((-bottomY2 + GameState.drawQueue[20 + loopIndex + 1]) * cameraOffset) >> 16));

							if (jumpHeight < aimOffset) {
								dialogState = jumpHeight;
								hitPoints = backupRow;
							} else {
								dialogState = aimOffset;
								hitPoints = comboCount;
							}

							GameState.fillTriangle(aimOffset, backupRow, dialogState, hitPoints, jumpHeight, comboCount);
							GameState.fillRectClipped(0, backupRow, dialogState - 0, comboCount - backupRow);
						}
					}
				}
			}
		}
	}

	/**
	 * Draws a block beside the road: a front face at this depth and a side face reaching depth +
	 * drawQueue[100 + i], shifted by drawQueue[80 + i] in x and drawQueue[120 + i] in y.
	 */
	private static void drawSlopeSegment() {
		labelId = (bannerTimer & 2048);
		scrollSpeed = (bannerTimer & 2047);
		dropCount = GameState.gaugeSweep + GameState.gaugeParam;
		dx = GameState.tunnelStarts[scrollSpeed];

		if (labelId != 0) {
			dropCount = dropCount * -1;
			dx = dx * -1;
		}

		jumpHeight = dropCount + GameState.drawQueue[20 + loopIndex];
		aimOffset = dropCount + dx + GameState.drawQueue[20 + loopIndex];
		cameraBottom = 0 + GameState.drawQueue[60 + loopIndex];
		cameraTop = GameState.tunnelEnds[scrollSpeed] + GameState.drawQueue[60 + loopIndex];
		cameraRight = GameState.drawQueue[40 + loopIndex];

		if (cameraRight >= GameState.trackParam) {
			countdown = (255 * (cameraRight - GameState.trackParam)) / (8000 - GameState.trackParam);
		} else {
			countdown = 0;
		}

		if (cameraRight > 500) {
			buttonFlags = ((GameState.scaleA << 16) / cameraRight);
			dialogState = (88 + ((jumpHeight * buttonFlags) >> 16));
			hitPoints = (88 + ((aimOffset * buttonFlags) >> 16));
			comboCount = (GameState.viewHeight - ((cameraBottom * buttonFlags) >> 16));
			backupRow = (GameState.viewHeight - ((cameraTop * buttonFlags) >> 16));
			buttonFlags = ((GameState.scaleA << 16) / (cameraRight + GameState.drawQueue[100 + loopIndex]));
			idleTicks = (88 + (((jumpHeight + GameState.drawQueue[80 + loopIndex]) * buttonFlags) >> 16));
			alertTimer = (GameState.viewHeight - (((cameraBottom + GameState.drawQueue[120 + loopIndex]) * buttonFlags) >> 16));
			bottomY2 = (GameState.viewHeight - (((cameraTop + GameState.drawQueue[120 + loopIndex]) * buttonFlags) >> 16));

			// Mirroring negates the width and swaps the screen order of the front edges. One order
			// gets the light side shade, the other the dark one, and fog is blended after shading.
			if (dialogState <= hitPoints) {
				animationPhase = GameState.blendColor(GameState.tunnelColors[scrollSpeed], 0xFFFFFF, GameState.trackMargin);

				if (countdown != 0) {
					animationPhase = GameState.blendColor(GameState.farTint, animationPhase, countdown);
				}

				GameState.graphics.setColor(animationPhase);
				GameState.fillTriangle(idleTicks, bottomY2, dialogState, backupRow, dialogState, bottomY2);
				GameState.fillTriangle(idleTicks, alertTimer, dialogState, comboCount, dialogState, alertTimer);
				GameState.fillRectClipped(idleTicks, bottomY2, (dialogState - idleTicks), alertTimer - bottomY2);
				animationPhase = GameState.blendColor(GameState.tunnelColors[scrollSpeed], 0, GameState.trackShoulder);

				if (countdown != 0) {
					animationPhase = GameState.blendColor(GameState.farTint, animationPhase, countdown);
				}

				fillRectColor(animationPhase, dialogState, backupRow, hitPoints - dialogState, comboCount - backupRow);
			} else {
				animationPhase = GameState.blendColor(GameState.tunnelColors[scrollSpeed], 0, GameState.trackLaneWidth);

				if (countdown != 0) {
					animationPhase = GameState.blendColor(GameState.farTint, animationPhase, countdown);
				}

				GameState.graphics.setColor(animationPhase);
				GameState.fillTriangle(dialogState, backupRow, idleTicks, bottomY2, dialogState, bottomY2);
				GameState.fillTriangle(dialogState, comboCount, idleTicks, alertTimer, dialogState, alertTimer);
				GameState.fillRectClipped(dialogState, bottomY2, (idleTicks - dialogState) + 1, alertTimer - bottomY2);
				animationPhase = GameState.blendColor(GameState.tunnelColors[scrollSpeed], 0, GameState.trackShoulder);

				if (countdown != 0) {
					animationPhase = GameState.blendColor(GameState.farTint, animationPhase, countdown);
				}

				fillRectColor(animationPhase, hitPoints, backupRow, dialogState - hitPoints, comboCount - backupRow);
			}
		}
	}

	private static void drawTrackWall() {
		coinCount = GameState.pendingList[8 + loopIndex];
		cooldown = GameState.pendingList[16 + loopIndex];
		comboCount = GameState.pendingList[24 + loopIndex];
		backupRow = GameState.pendingList[32 + loopIndex];

		// Odd and even segments alternate between the two wall colour pairs.
		if ((GameState.drawQueue[0 + loopIndex] & 1) == 0) {
			animationPhase = GameState.stripeColor;
			labelId = GameState.kerbColor;
		} else {
			animationPhase = GameState.kerbShade;
			labelId = GameState.grassColor;
		}

		// Bits 8-15 of the side entry hold this segment's fog weight.
		countdown = (GameState.pendingList[0 + loopIndex] >> 8) & 255;

		if (countdown != 0) {
			animationPhase = GameState.blendColor(GameState.farTint, animationPhase, countdown);
			labelId = GameState.blendColor(GameState.farTint, labelId, countdown);
		}

		// Walls span from the next nearer segment's edges to this one's. Without nearer side data
		// they run to the screen edges and the view top.
		if (loopIndex > 0 && GameState.pendingList[0 + loopIndex - 1] != 0) {
			bankLeft = GameState.pendingList[8 + loopIndex - 1];
			bankRight = GameState.pendingList[16 + loopIndex - 1];
			alertTimer = GameState.pendingList[24 + loopIndex - 1];
			bottomY2 = GameState.pendingList[32 + loopIndex - 1];
			fillRectColor(animationPhase, bankLeft, bottomY2, coinCount - bankLeft, comboCount - bottomY2);
			GameState.fillRectClipped(cooldown, bottomY2, bankRight - cooldown, comboCount - bottomY2);
			fillRectColor(labelId, coinCount, bottomY2, cooldown - coinCount, backupRow - bottomY2);
		} else {
			fillRectColor(animationPhase, 0, GameState.viewPitch, coinCount, comboCount - GameState.viewPitch);
			GameState.graphics.fillRect(cooldown, GameState.viewPitch, 176 - cooldown, comboCount - GameState.viewPitch);
			fillRectColor(labelId, coinCount, GameState.viewPitch, cooldown - coinCount, backupRow - GameState.viewPitch);
		}
	}

	private static void drawBank() {
		coinCount = GameState.pendingList[8 + loopIndex];
		cooldown = GameState.pendingList[16 + loopIndex];
		comboCount = GameState.pendingList[24 + loopIndex];
		backupRow = GameState.pendingList[32 + loopIndex];
		// Bank width is per mille of the road width. Example: 100 pixels at scale 250 give 25 on
		// each side.
		bankRight = (((cooldown - coinCount) * GameState.stripeWidth) / 1000);
		bottomY2 = (((comboCount - backupRow) * GameState.stripeGap) / GameState.stripeLength);
		bankLeft = coinCount - bankRight;
		bankRight = cooldown + bankRight;
		alertTimer = comboCount;
		bottomY2 = comboCount - bottomY2;
		animationPhase = GameState.grassShade;
		countdown = (GameState.pendingList[0 + loopIndex] >> 8) & 255;

		if (countdown != 0) {
			animationPhase = GameState.blendColor(GameState.farTint, animationPhase, countdown);
		}

		fillRectColor(animationPhase, bankLeft, bottomY2, coinCount - bankLeft, comboCount - bottomY2);
		GameState.graphics.fillRect(cooldown, bottomY2, bankRight - cooldown, comboCount - bottomY2);
		GameState.graphics.fillRect(coinCount, bottomY2, cooldown - coinCount, backupRow - bottomY2);
	}

	private static void drawSprite() {
		labelId = (bannerTimer & 2048);
		scrollSpeed = (bannerTimer & 2047);
		cameraLeft = GameState.spawnParams[scrollSpeed];
		scrollSpeed = (GameState.spawnProps[scrollSpeed] & 255);

		// Sprite ids with bit 128 set are not drawn here.
		if ((scrollSpeed & 128) == 0) {
			cameraLeft += GameState.drawQueue[20 + loopIndex];
			// The 500 offset means the check below passes only for positive depth.
			cameraRight = 500 + GameState.drawQueue[40 + loopIndex];
			pendingRedraw = GameState.propRanges[scrollSpeed] + GameState.drawQueue[60 + loopIndex];

			if (cameraRight > 500) {
				column = (88 + ((cameraLeft * GameState.scaleA) / cameraRight));
				delay = (GameState.viewHeight - ((pendingRedraw * GameState.scaleA) / cameraRight));
				cameraOffset = ((GameState.propSpeeds[scrollSpeed] * GameState.scaleA) / cameraRight);

				// Scale factors below 512 shrink the sprite, never below one pixel
				if (cameraOffset < 512) {
					// Example: scale 256 on a 40-pixel frame gives 20. Scale 512 or more draws the
					// frame at full size, never enlarged.
					cameraLeft = ((cameraOffset * GameState.spriteW[5 + scrollSpeed][0]) >> 9);
					cameraRight = ((cameraOffset * GameState.spriteH[5 + scrollSpeed][0]) >> 9);
					flashColor = ((cameraOffset * GameState.spriteOffX[5 + scrollSpeed][0]) >> 9);
					aimX = ((cameraOffset * GameState.spriteOffY[5 + scrollSpeed][0]) >> 9);

					if (cameraLeft < 1) {
						cameraLeft = 1;
					}

					if (cameraRight < 1) {
						cameraRight = 1;
					}
				} else {
					cameraLeft = GameState.spriteW[5 + scrollSpeed][0];
					cameraRight = GameState.spriteH[5 + scrollSpeed][0];
					flashColor = GameState.spriteOffX[5 + scrollSpeed][0];
					aimX = GameState.spriteOffY[5 + scrollSpeed][0];
				}

				GameState.drawStretchedStrip(GameState.pixelBuf, GameState.spritePixels[5 + scrollSpeed][0], cameraLeft, cameraRight, GameState.spriteW[5 + scrollSpeed][0], GameState.spriteH[5 + scrollSpeed][0], column, delay, flashColor, aimX, labelId, GameState.drawQueue[140 + loopIndex]);
			}
		}
	}

	private static void drawObjects() {
		for (labelId = 0; labelId < GameState.queueCounts[loopIndex]; labelId++) {
			// The low 12 bits give the object kind. For opponents and traffic the bits above pick
			// the instance. Kinds 3, 5 and 6 match only with no upper bits.
			scrollSpeed = GameState.queueItems[loopIndex][labelId];

			if (scrollSpeed == 0) {
				GameState.playerRacer.updateAnim(loopIndex);
			} else if ((scrollSpeed & 4095) == 2) {
				GameState.bonusRacer.render(loopIndex);
			} else if ((scrollSpeed & 4095) == 1) {
				GameState.rivals[scrollSpeed >> 12].render(loopIndex);
			} else if (scrollSpeed == 3) {
				GameState.copRacer.render(loopIndex);
			} else if (scrollSpeed == 5) {
				GameState.patrolRacer.render(loopIndex);
			} else if ((scrollSpeed & 4095) == 4) {
				GameState.trafficRacers[scrollSpeed >> 12].render(loopIndex);
			} else if (scrollSpeed == 6) {
				GameState.specialRacer.render(loopIndex);
			}
		}
	}

	private static void drawHud() {
		GameState.applyTranslation(0, 0);

		if (GameState.exitRequested) {
			GameState.setClipRect(0, 0, 176, 36);
			fillRectColor(GameState.hudColor, 0, 0, 176, 36);
			GameState.setClipRect(0, 194, 176, 26);
			fillRectColor(GameState.nitroBoxColor, 0, 194, 176, 26);
			GameState.setClipRect(0, 0, 176, 36);
			GameState.graphics.setColor(16777215);
			GameState.graphics.drawLine(0, 21, 176, 21);
			GameState.graphics.setColor(2128330);
			GameState.graphics.drawLine(0, 20, 176, 20);
		}

		GameState.setClipRect(0, 36, 176, 160);

		if ((GameState.boostSpeedTimer <= 0 && GameState.lapCount <= GameState.lapTotal) && (GameState.settings[2] != 3 || !GameState.isRaceOver())) {
			int bits = GameState.segmentType[GameState.playerRacer.trackIndex] & 3;

			if (bits != 0) {
				// The sign animation restarts only when its flag bits change, so it keeps playing
				// across frames.
				if ((lastSceneryFlags & 3) != bits) {
					GameState.animE.play(bits - 1);
					GameState.animE.seekFrame(0);
				}

				GameState.animE.draw(88, 60);
			}

			lastSceneryFlags = GameState.segmentType[GameState.playerRacer.trackIndex];
		}

		GameState.drawHud();
		GameState.setClipRect(0, 196, 176, 24);

		// Speed is repainted only when it changed, is zero, or on a full redraw.
		if ((GameState.exitRequested || GameState.playerRacer.accelStep != 0) || GameState.playerRacer.speed == 0) {
			fillRectColor(GameState.nitroBoxColor, 137, 207, 21, 10);
			GameState.drawNumber(GameState.scaleToPixels(GameState.playerRacer.speed), 0, 158, 217, 40);
		}

		GameState.setClipRect(0, 0, 176, 36);

		if ((GameState.settings[2] != 3) && GameState.settings[2] != 1 && GameState.bonusA == 500) {
			// Toggles every 8 frames.
			moveCursor(((GameState.frameCount >> 3) & 1) == 0 ? 15 : 17, 106, 19);
		}

		GameState.setClipRect(0, 36, 176, 160);

		if (GameState.spareCounter > 0 && !GameState.transitionPending && (GameState.lapCount <= GameState.lapTotal) && GameState.screen != 45 && GameState.showTutorial) {
			GameState.animB.chunk = GameState.pakChunks[31];
			// Countdown frames start at 29 for step 1.
			GameState.animB.play((29 + GameState.lapCount) - 1);
			fillRectColor(GameState.hudColor, 0, 0, 30, 35);
			GameState.animB.draw(74, 78);
			moveCursor(28, 100, 70);
			moveCursor((GameState.settings[2] == 1) ? 26 : 27, 45, 70);
		}
	}
}
