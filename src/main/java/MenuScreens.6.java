import javax.microedition.lcdui.Display;

public final class MenuScreens {

    public static int loopIndex = 0;
    public static int labelId = 0;
    public static int column = 0;
    public static int delay = 0;
    public static int attackStep = 0;
    public static int gap = 0;
    public static int mode;
    public static int cursorCol;
    public static int scratchIndex;
    public static int scratchCount;
    public static int scratchOffset;
    public static int scratchValue;
    public static int scratchState;
    public static int scratchFlag;
    public static short[] scratchShorts;
    // Pause sub-dialog kind (3 = quit race, 4 = exit game), set by drawMenu and read by MenuScreens.5.
    public static int pauseType;


    // Moves the camera between its start position and the level's target while the timer runs down.
    private static void updateTransition() {
        // A timer of exactly 0 goes below zero here and takes the reset path further down on this
        // same call.
        if (GameState.boostTimer == 0) {
            GameState.boostTimer--;
        } else if (GameState.boostTimer > 3500) {
            loopIndex = GameState.boostTimer - 3500;
            // The divisor is the time left in this phase, never less than the step, so one call
            // moves at most the whole remaining gap. For example, timer 3600 with step 50 gives
            // divisor 100 and closes half the gap.
            if (loopIndex < GameState.frameStep && GameState.frameStep != 0) {
                loopIndex = GameState.frameStep;
            }
            // roadScales holds x at [gear], y at [3+gear] and z at [6+gear], so gear has to
            // stay within 0..2.
            GameState.baseSpeedFx -= GameState.frameStep * (GameState.baseSpeedFx - GameState.roadScales[GameState.playerRacer.gear]) / loopIndex;
            GameState.scaleB -= GameState.frameStep * (GameState.scaleB - GameState.roadScales[3 + GameState.playerRacer.gear]) / loopIndex;
            GameState.cameraY -= GameState.frameStep * (GameState.cameraY - GameState.roadScales[6 + GameState.playerRacer.gear]) / loopIndex;
        } else if (GameState.boostTimer < 1500) {
            loopIndex = GameState.boostTimer;
            if (loopIndex < GameState.frameStep && GameState.frameStep != 0) {
                loopIndex = GameState.frameStep;
            }
            GameState.baseSpeedFx += GameState.frameStep * (GameState.roadScales[0] - GameState.baseSpeedFx) / loopIndex;
            GameState.scaleB += GameState.frameStep * (GameState.roadScales[3] - GameState.scaleB) / loopIndex;
            GameState.cameraY += GameState.frameStep * (GameState.roadScales[6] - GameState.cameraY) / loopIndex;
        } else {
            GameState.baseSpeedFx = GameState.roadScales[GameState.playerRacer.gear];
            GameState.scaleB = GameState.roadScales[3 + GameState.playerRacer.gear];
            GameState.cameraY = GameState.roadScales[6 + GameState.playerRacer.gear];
        }
        GameState.boostTimer -= GameState.frameStep;
        // Past zero the camera snaps to its default and gear resets to 0. 76800 >> 8 matches the
        // baseSpeed of 300.
        if (GameState.boostTimer < 0) {
            GameState.baseSpeed = 300;
            GameState.baseSpeedFx = 76800;
            GameState.scaleA = 128;
            GameState.cameraX = 0;
            GameState.playerRacer.gear = 0;
        } else {
            // Camera coordinates carry 8 fractional bits; the shift gives pixels.
            GameState.baseSpeed = GameState.baseSpeedFx >> 8;
            GameState.scaleA = GameState.scaleB >> 8;
            GameState.cameraX = GameState.cameraY >> 8;
        }
    }

    /**
     * i1 says whether the run passed for the current mode.
     */
    private static void drawStatusPanel() {
        int i1 = 0;
        if (mode == 1) {
            i1 = (GameState.placeIndex == 0 ? 1 : 0);
        } else if (mode == 2) {
            i1 = (GameState.pointsGained >= 6 ? 1 : 0);
        } else if (mode == 0) {
            i1 = (GameState.placeIndex <= 2 ? 1 : 0);
        } else if (mode == 3) {
            i1 = (Racer.stats[0][4] <= 0 ? 1 : 0);
        }
        // lapCount stops at lapTotal+3, so the result screen is picked on exactly one frame, the one
        // where lapCount equals lapTotal+2.
        if (GameState.lapCount == GameState.lapTotal + 2) {
            if (i1 != 0) {
                GameState.playEffect(5, 1);
            } else {
                GameState.playEffect(4, 1);
            }
        }
        if (GameState.lapCount < GameState.lapTotal + 3) {
            GameState.lapCount++;
        }
        GameState.stopVibration();
        if (i1 != 0) {
            byte rank = GameState.placeIndex;
            // In mode 2 the medal comes from pointsGained: 10 or more gives 0, 8 or 9 gives 1, and 6 or 7
            // gives 2. Rank 0 shows frame 13 and rank 2 shows frame 11.
            if (mode == 2) {
                if (GameState.pointsGained >= 10) {
                    rank = 0;
                } else if (GameState.pointsGained >= 8) {
                    rank = 1;
                } else if (GameState.pointsGained >= 6) {
                    rank = 2;
                }
            }
            if (mode != 3) {
                moveCursorOn(GameState.animF, 11 + (2 - rank), 88, 113);
            }
        }
        // Draws seven one-pixel black lines on y 103..115 behind the text.
        for (loopIndex = 103; loopIndex < 117; loopIndex += 2) {
            fillRectColor(0, 0, loopIndex, 176, 1);
        }
        if (i1 != 0) {
            GameState.drawByteText(GameState.textLines[48], 0, 88, 108, 3);
        } else if (mode == 1) {
            GameState.drawByteText(GameState.textLines[51], 0, 88, 108, 3);
        } else {
            GameState.drawByteText(GameState.textLines[49], 0, 88, 108, 3);
        }
        if (GameState.playerRacer.speed == 0) {
            if (mode == 2) {
                GameState.drawText(GameState.pointsGained + " " + new String(GameState.textLines[53]), 0, 88, 52, 3);
            } else if (mode == 3) {
                int t = 55;
                if (i1 != 0) {
                    t = 54;
                }
                GameState.drawByteText(GameState.textLines[t], 0, 88, 52, 3);
                // The time flashes, shown on two ticks out of every four.
                if (i1 != 0 && GameState.frameCount % 4 < 2) {
                    GameState.drawText("$$ " + GameState.formatScore(GameState.raceScore) + " $$", 0, 88, 80, 3);
                }
            }
        }
    }

    private static void drawMenu() {
        GameState.stopVibration();
        // An 89-line gradient covers y 66..154, with the blend factor running 0..252 down the box.
        for (delay = 0; delay < 89; delay++) {
            attackStep = delay + 66;
            gap = GameState.blendColor(7698565, 3356485, delay * 255 / 89);
            GameState.graphics.setColor(gap);
            GameState.graphics.drawLine(10, attackStep, 166, attackStep);
        }
        drawRectColor(0, 9, 65, 158, 90);
        GameState.graphics.drawLine(9, 141, 166, 141);
        GameState.graphics.drawLine(9, 143, 166, 143);
        drawRectColor(16777215, 8, 64, 160, 92);
        GameState.graphics.drawLine(9, 142, 167, 142);
        GameState.animB.chunk = GameState.pakChunks[31];
        moveCursor(37, 155, 155);
        GameState.drawByteText(GameState.textLines[18], 0, 153, 155, 40);
        GameState.drawLabelRow(74, GameState.glyphMetrics[0][1]);
        for (loopIndex = 0; loopIndex < 5; loopIndex++) {
            String text;
            switch (loopIndex) {
                case 1:
                    // Options 1 and 2 share the value strings at textLines[11] and [12].
                    text = new String(GameState.textLines[2 + loopIndex]) + " " + new String(GameState.textLines[11 + GameState.musicSetting]);
                    break;
                case 2:
                    text = new String(GameState.textLines[2 + loopIndex]) + " " + new String(GameState.textLines[11 + (GameState.vibrateOn ? 1 : 0)]);
                    break;
                default:
                    text = new String(GameState.textLines[2 + loopIndex]);
                    break;
            }
            GameState.drawText(text, 0, 88, 74 + GameState.glyphMetrics[0][1] * loopIndex, 3);
        }
        loopIndex = GameState.updateMenuSelection(5);
        // With no selection and neither direction held, a negative poll leaves for savedScreen;
        // otherwise nothing happens.
        if (loopIndex <= 0 && GameState.keysPrev[3] >= 0 && GameState.keysPrev[4] >= 0) {
            if (loopIndex < 0) {
                GameState.screen = GameState.savedScreen;
                stateChanged = true;
            }
            return;
        }
        switch (GameState.selection) {
            case 0:
                if (loopIndex > 0) {
                    GameState.screen = GameState.savedScreen;
                    stateChanged = true;
                    // Resuming restarts the song and seeks to the saved time. If seeking throws,
                    // music is stopped instead.
                    if (GameState.musicPaused) {
                        GameState.musicPaused = false;
                        MusicPlayer.playSong(GameState.musicResumeId, 1);
                        try {
                            GameState.player.setMediaTime(GameState.musicPos);
                        } catch (Exception ex) {
                            GameState.stopMusic();
                        }
                    }
                }
                break;
            case 1:
                // musicSetting only takes 0 or 1, so both directions flip it.
                if (GameState.keysPrev[3] < 0) {
                    GameState.musicSetting = GameState.musicSetting == 0 ? 1 : GameState.musicSetting - 1;
                } else {
                    GameState.musicSetting = GameState.musicSetting == 1 ? 0 : GameState.musicSetting + 1;
                }
                GameState.volumeLevel = GameState.volumeSteps[GameState.musicSetting];
                GameState.stopMusic();
                GameState.persistProgress(true);
                break;
            case 2:
                GameState.vibrateOn = !GameState.vibrateOn;
                if (GameState.vibrateOn) {
                    Display.getDisplay(cMIDlet.instance).vibrate(500);
                }
                GameState.persistProgress(true);
                break;
            case 3:
            case 4:
                if (loopIndex > 0) {
                    pauseType = GameState.selection;
                    GameState.selection = 0;
                    GameState.screen = 47;
                    stateChanged = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Queues a visible racer in the bucket of its segment, counted from spawnLimit and wrapping
     * around the track length.
     */
    private static void enqueueSprite(Racer racer, int slot) {
        if (racer.visible) {
            column = racer.trackIndex - GameState.spawnLimit;
            if (column < 0) {
                column = racer.trackIndex + GameState.trackLength - GameState.spawnLimit;
            }
            if (column >= 0 && column < GameState.visibleCount) {
                attackStep = GameState.queueCounts[column];
                // A full bucket is emptied rather than overrun, which drops every entry already
                // queued in that column.
                if (attackStep < GameState.queueItems[column].length) {
                    // Low 12 bits hold the kind, the slot goes above them.
                    GameState.queueItems[column][attackStep] = (short) (racer.kind + (slot << 12));
                    GameState.queueDepths[column][attackStep] = (racer.kind == 5 ? 0 : racer.progress);
                    GameState.queueCounts[column]++;
                } else {
                    GameState.queueCounts[column] = 0;
                }
            }
        }
    }

    private static void clearScreen() {
        GameState.setClipRect(0, 0, 176, 220);
        fillRectColor(0, 0, 0, 176, 220);
    }

    private static void fillRectColor(int color, int x, int y, int w, int h) {
        GameState.graphics.setColor(color);
        GameState.graphics.fillRect(x, y, w, h);
    }

    private static void drawRectColor(int color, int x, int y, int w, int h) {
        GameState.graphics.setColor(color);
        GameState.graphics.drawRect(x, y, w, h);
    }

    private static void moveCursor(int index, int x, int y) {
        GameState.animB.play(index);
        GameState.animB.draw(x, y);
    }

    private static void moveCursorOn(SpriteAnimator sprite, int index, int x, int y) {
        sprite.play(index);
        sprite.draw(x, y);
    }

    private static void updateWorld(int delta) {
        for (int i = 0; i < GameState.gearCount; i++) {
            if (GameState.gearData[i] > 0) {
                GameState.gearData[i] -= delta;
            }
        }
        updateTarget(delta);
        updatePlayer(delta);
        updateRivalAi(GameState.rivals[0], delta);
        updateRivalAi(GameState.rivals[1], delta);
        updateEnemy(delta);
        updateCamera(delta);
        int locked = (GameState.playerRacer.action == 9 ? 1 : 0);
        if (locked == 0) {
            for (int i = 0; i < GameState.trafficRacers.length; i++) {
                if (GameState.trafficRacers[i].visible) {
                    tryAttack(GameState.trafficRacers[i]);
                }
            }
        }
        if (locked == 0) {
            for (int i = 0; i < GameState.rivals.length; i++) {
                // Only rivals fewer than three segments ahead, at any distance behind, are
                // stepped. Health is tested again so tryAttack only runs if it is still positive
                // after stepUnit.
                if (GameState.rivals[i].visible && GameState.rivals[i].trackIndex - GameState.playerRacer.trackIndex < 3) {
                    if (GameState.rivals[i].getHealth() > 0) {
                        stepUnit(GameState.rivals[i], delta);
                    }
                    if (GameState.rivals[i].getHealth() > 0) {
                        tryAttack(GameState.rivals[i]);
                    }
                    GameState.rivals[i].tick(delta);
                }
            }
        }
        if (locked == 0 && GameState.copRacer.visible) {
            tryAttack(GameState.copRacer);
            GameState.copRacer.tick(delta);
        }
        if (!GameState.transitionPending) {
            updateItem(delta);
        }
        if (!GameState.transitionPending && GameState.lapCount <= GameState.lapTotal) {
            stepUnit(GameState.playerRacer, delta);
            GameState.playerRacer.tick(delta);
        }
        // Rechecked because the player's step and tick have run since the first test and may have
        // changed its mode.
        locked = (GameState.playerRacer.action == 9 ? 1 : 0);
        if (locked == 0 && GameState.bonusRacer.visible) {
            if (GameState.bonusRacer.getHealth() > 0) {
                stepUnit(GameState.bonusRacer, delta);
            }
            if (GameState.bonusRacer.getHealth() > 0) {
                tryAttack(GameState.bonusRacer);
            }
            GameState.bonusRacer.tick(delta);
        }
        if (GameState.lapCount <= GameState.lapTotal) {
            int i = 0;
            int j = 0;
            int k = 0;
            // Live racers are numbered 0, 1, 2... in array order into stats[a][6]. A value of -2
            // keeps a racer out of the numbering and counts it in k; dead racers get -1.
            for (int a = 0; a < GameState.trafficTypeCount; a++) {
                if (Racer.stats[a][4] > 0) {
                    j++;
                    if (Racer.stats[a][6] == -2) {
                        k++;
                    } else {
                        Racer.stats[a][6] = i;
                        i++;
                    }
                } else {
                    Racer.stats[a][6] = -1;
                }
            }
            GameState.placeIndex = -1;
            // Rank becomes the lowest place index among live, visible rivals whose
            // getPlayerDistance() is negative. Each such rival's index is then raised by one, so
            // the player takes the slot just before it.
            for (int a = 0; a < 2; a++) {
                if (GameState.rivals[a].visible && GameState.rivals[a].typeIndex >= 0 && GameState.rivals[a].getHealth() > 0 && GameState.rivals[a].getPlayerDistance() < 0) {
                    i = Racer.stats[GameState.rivals[a].typeIndex][6];
                    if (GameState.placeIndex == -1 || GameState.placeIndex > i) {
                        GameState.placeIndex = (byte) i;
                    }
                    Racer.stats[GameState.rivals[a].typeIndex][6]++;
                }
            }
            if (GameState.placeIndex == -1) {
                int a;
                // Finds the first racer that is alive and has a place index. Reaching racerTotal
                // means none has one, and the player is then ranked first.
                for (a = 0; a < GameState.trafficTypeCount && (Racer.stats[a][6] < 0 || Racer.stats[a][4] <= 0); a++) {
                }
                if (a == GameState.trafficTypeCount) {
                    GameState.placeIndex = 0;
                } else {
                    i = -1;
                    // With no qualifying rival, rank is one past the highest index of a live
                    // visible rival. If there is none, rank is the count of live racers not marked
                    // -2.
                    for (int b = 0; b < 2; b++) {
                        int c;
                        if (GameState.rivals[b].visible && GameState.rivals[b].typeIndex >= 0 && GameState.rivals[b].getHealth() > 0 && (c = Racer.stats[GameState.rivals[b].typeIndex][6]) > i) {
                            i = c;
                        }
                    }
                    if (i == -1) {
                        GameState.placeIndex = (byte) (j - k);
                    } else {
                        GameState.placeIndex = (byte) (i + 1);
                    }
                }
            }
            // The race is finished once the bonus racer is gone and either no racer is alive or
            // the player ranks first.
            if (!GameState.bonusRacer.visible && (j <= 0 || GameState.placeIndex == 0)) {
                GameState.finishReady = true;
            }
        }
        GameState.updateRace(delta);
        GameState.viewPitch = 36;
        GameState.viewRoll = 196;
        GameState.viewHeight = 116 + (GameState.cameraX >> 1);
        GameState.viewCurve = 640;
        GameState.prevViewMin = GameState.viewMin;
        GameState.prevViewMax = GameState.viewMax;
        GameState.viewMin = GameState.playerRacer.trackIndex;
        // The view sits 640 units behind the player on 1000-unit segments. For example, y 300 on
        // segment 5 gives segment 4 at fraction 660, and segment 0 wraps to the last segment.
        GameState.viewMax = GameState.playerRacer.progress - GameState.viewCurve;
        if (GameState.viewMax < 0) {
            GameState.viewMax += 1000;
            GameState.viewMin--;
            if (GameState.viewMin < 0) {
                GameState.viewMin += GameState.trackLength;
            }
        }
        GameState.viewPos = GameState.playerRacer.lateral;
        int prev = GameState.viewMin - 1;
        if (prev < 0) {
            prev += GameState.trackLength;
        }
        int b = GameState.segmentDy[GameState.viewMin] - GameState.segmentDy[prev];
        GameState.viewY = GameState.segmentDy[prev] + b * GameState.viewMax / 1000;
        int a = GameState.viewY * GameState.fullTurn / 720;
        GameState.horizonY = 54 + (GameState.cameraX << 1) + (128 * GameState.sinFixed(a) >> 16);
        // viewX turns by segmentDx*16 per full segment, in proportion to the distance covered. On
        // a boundary the rest of the old segment and the start of the new one are added
        // separately, so only one crossing per call is accounted for.
        if (GameState.prevViewMin == GameState.viewMin) {
            b = GameState.segmentDx[GameState.prevViewMin] * 16 * (GameState.viewMax - GameState.prevViewMax) / 1000;
            GameState.viewX -= b;
        } else {
            b = GameState.segmentDx[GameState.prevViewMin] * 16 * (1000 - GameState.prevViewMax) / 1000;
            GameState.viewX -= b;
            b = GameState.segmentDx[GameState.viewMin] * 16 * GameState.viewMax / 1000;
            GameState.viewX -= b;
        }
        // Keeps viewX within 0..5760. The value 5760 itself is kept, so horizonX can reach 176;
        // viewX 1440 gives horizonX 44.
        while (GameState.viewX < 0) {
            GameState.viewX += 5760;
        }
        while (GameState.viewX > 5760) {
            GameState.viewX -= 5760;
        }
        GameState.horizonX = 176 * GameState.viewX / 5760;
        while (GameState.horizonX < 0) {
            GameState.horizonX += 176;
        }
        while (GameState.horizonX > 176) {
            GameState.horizonX -= 176;
        }
    }

    /**
     * drawQueue keeps segment, x, z and y at offsets 0, 20, 40 and 60. pendingList keeps the flag at +0
     * and screen edges at +8, +16, +24 and +32.
     */
    private static void projectObjects() {
        for (int i = GameState.visibleCount - 1; i >= 0; i--) {
            GameState.pendingList[0 + i] = 0;
            int j = GameState.drawQueue[0 + i];
            short s;
            if ((s = GameState.segmentObjects[j]) == 4096 || s == 4097) {
                int x1 = -GameState.gaugeSweep + GameState.drawQueue[20 + i];
                int x2 = GameState.gaugeSweep + GameState.drawQueue[20 + i];
                int y1 = 0 + GameState.drawQueue[60 + i];
                int y2 = GameState.trackWidth + GameState.drawQueue[60 + i];
                int z = GameState.drawQueue[40 + i];
                // Objects at z 500 or nearer keep flag 0 and get no screen coordinates.
                if (z > 500) {
                    GameState.pendingList[0 + i] = (s & 0x1) + 1;
                    // Fog amount from distance, kept above the low byte.
                    int j2;
                    if (z >= GameState.trackParam) {
                        // For example, trackParam 2000 and z 5000 give 127. Beyond z 8000 the value
                        // exceeds 255.
                        j2 = (z - GameState.trackParam) * 255 / (8000 - GameState.trackParam);
                    } else {
                        j2 = 0;
                    }
                    GameState.pendingList[0 + i] |= j2 << 8;
                    // Perspective scale is scaleA/z in 16.16 fixed point, centred on x 88.
                    int scale = GameState.scaleA + 0 << 16;
                    scale /= z;
                    GameState.pendingList[8 + i] = 88 + (x1 * scale >> 16);
                    GameState.pendingList[16 + i] = 88 + (x2 * scale >> 16);
                    GameState.pendingList[24 + i] = GameState.viewHeight - (y1 * scale >> 16);
                    GameState.pendingList[32 + i] = GameState.viewHeight - (y2 * scale >> 16);
                }
            }
        }
    }

    private static void computeSkyPositions() {
        int i = GameState.viewMin;
        int skyOff = GameState.segmentDx[i] * (1000 - GameState.viewMax) / 1000;
        int j = skyOff + 360;
        if (GameState.tunnelDrawn) {
            j -= 40;
        }
        // Angles use 1440 units per turn; these empty loops wrap j and k into 0..1439.
        for (; j < 0; j += 1440) {
        }
        for (; j >= 1440; j -= 1440) {
        }
        int k = GameState.segmentDy[i] - GameState.viewY;
        for (; k < 0; k += 1440) {
        }
        for (; k >= 1440; k -= 1440) {
        }
        int sx = -GameState.viewPos;
        int sz = -GameState.viewMax;
        int sy = GameState.inTunnel ? (-GameState.baseSpeed + 100) - 0 : -GameState.baseSpeed - 0;
        GameState.spawnLimit = i;
        GameState.visibleCount = 0;
        for (int a = 0; a < 8; a++) {
            GameState.queueCounts[a] = 0;
            // (a<<11)/1440 maps an angle onto a 2048-entry turn, and +360 is a quarter turn,
            // giving cosine. b, c and d are the x, z and y steps of one segment from yaw j and
            // pitch k. With j at 360 and no curve, b is 0 and the segment runs straight ahead.
            int b = GameState.sinTable[(360 + j << 11) / 1440] * 2 * 1000 >> 12;
            int c = GameState.sinTable[(j << 11) / 1440] * 2 * (GameState.sinTable[(360 + k << 11) / 1440] * 2) >> 12;
            c = c * 1000 >> 12;
            int d = GameState.sinTable[(k << 11) / 1440] * 2 * 1000 >> 12;
            int zFar = sz + c;
            int W = GameState.gaugeSweep << 1;
            int D = GameState.gaugeSweep << 1;
            int markX1 = sx - GameState.gaugeSweep;
            int zNearM = sz;
            int markY1 = sy;
            int markX2 = markX1 + b;
            int markY2 = sy + d;
            // A segment whose far end lies nearer than the near plane is not projected, and its
            // visibleList entries keep their earlier values.
            if (zFar >= GameState.viewDepth) {
                // Clip the near end of the segment to the near plane.
                if (zNearM < GameState.viewDepth) {
                    markX1 += (markX2 - markX1) * (GameState.viewDepth - zNearM) / (zFar - zNearM);
                    markY1 += (markY2 - markY1) * (GameState.viewDepth - zNearM) / (zFar - zNearM);
                    zNearM = GameState.viewDepth;
                }
                int scaleNear = (GameState.scaleA + 0) << 16;
                scaleNear /= zNearM;
                int xL = 88 + (markX1 * scaleNear >> 16);
                int xR = xL + (W * scaleNear >> 16);
                int yBot = GameState.viewHeight - (markY1 * scaleNear >> 16);
                int scaleFar = (GameState.scaleA + 0) << 16;
                scaleFar /= zFar;
                int xL2 = 88 + (markX2 * scaleFar >> 16);
                int xR2 = xL2 + (D * scaleFar >> 16);
                int yBot2 = GameState.viewHeight - (markY2 * scaleFar >> 16);
                if (GameState.roadStep == 2) {
                    // Rounds y up to an even row, so 7 becomes 8 and 8 stays 8.
                    yBot = yBot + 1 & 0xFFFFFFFE;
                    yBot2 = yBot2 + 1 & 0xFFFFFFFE;
                }
                // visibleList keeps near left, bottom and width at +0, +20 and +40, and the far-end
                // values at +60, +80 and +100.
                GameState.visibleList[0 + a] = xL;
                GameState.visibleList[20 + a] = yBot;
                GameState.visibleList[40 + a] = xR - xL;
                GameState.visibleList[60 + a] = xL2;
                GameState.visibleList[80 + a] = yBot2;
                GameState.visibleList[100 + a] = xR2 - xL2;
            }
            GameState.drawQueue[0 + a] = i;
            GameState.drawQueue[20 + a] = sx;
            GameState.drawQueue[40 + a] = sz;
            GameState.drawQueue[60 + a] = sy;
            GameState.drawQueue[80 + a] = b;
            GameState.drawQueue[100 + a] = c;
            GameState.drawQueue[120 + a] = d;
            GameState.visibleCount++;
            // Eight segments from spawnLimit are laid out, with the index wrapping to 0 past the
            // last track segment.
            if (++i >= GameState.trackLength) {
                i = 0;
            }
            sx += b;
            sz += c;
            sy += d;
            j += GameState.segmentDx[i];
            k = GameState.segmentDy[i] - GameState.viewY;
            for (; j < 0; j += 1440) {
            }
            for (; j >= 1440; j -= 1440) {
            }
            for (; k < 0; k += 1440) {
            }
            for (; k >= 1440; k -= 1440) {
            }
        }
    }

}
