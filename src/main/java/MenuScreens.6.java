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


    // Moves the camera between its start position and the level's target while the timer runs down.
    private static void updateTransition() {
        // A timer of exactly 0 goes below zero here and takes the reset path further down on this
        // same call.
        if (GameState.transitionTimer == 0) {
            GameState.transitionTimer--;
        } else if (GameState.transitionTimer > 3500) {
            loopIndex = GameState.transitionTimer - 3500;
            // The divisor is the time left in this phase, never less than the step, so one call
            // moves at most the whole remaining gap. For example, timer 3600 with step 50 gives
            // divisor 100 and closes half the gap.
            if (loopIndex < GameState.transitionStep && GameState.transitionStep != 0) {
                loopIndex = GameState.transitionStep;
            }
            // targetCam holds x at [level], y at [3+level] and z at [6+level], so level has to
            // stay within 0..2.
            GameState.camX -= GameState.transitionStep * (GameState.camX - GameState.targetCam[GameState.player.level]) / loopIndex;
            GameState.camY -= GameState.transitionStep * (GameState.camY - GameState.targetCam[3 + GameState.player.level]) / loopIndex;
            GameState.camZ -= GameState.transitionStep * (GameState.camZ - GameState.targetCam[6 + GameState.player.level]) / loopIndex;
        } else if (GameState.transitionTimer < 1500) {
            loopIndex = GameState.transitionTimer;
            if (loopIndex < GameState.transitionStep && GameState.transitionStep != 0) {
                loopIndex = GameState.transitionStep;
            }
            GameState.camX += GameState.transitionStep * (GameState.targetCam[0] - GameState.camX) / loopIndex;
            GameState.camY += GameState.transitionStep * (GameState.targetCam[3] - GameState.camY) / loopIndex;
            GameState.camZ += GameState.transitionStep * (GameState.targetCam[6] - GameState.camZ) / loopIndex;
        } else {
            GameState.camX = GameState.targetCam[GameState.player.level];
            GameState.camY = GameState.targetCam[3 + GameState.player.level];
            GameState.camZ = GameState.targetCam[6 + GameState.player.level];
        }
        GameState.transitionTimer -= GameState.transitionStep;
        // Past zero the camera snaps to its default and level resets to 0. 76800 >> 8 matches the
        // camPxX of 300.
        if (GameState.transitionTimer < 0) {
            GameState.camPxX = 300;
            GameState.camX = 76800;
            GameState.camPxY = 128;
            GameState.camPxZ = 0;
            GameState.player.level = 0;
        } else {
            // Camera coordinates carry 8 fractional bits; the shift gives pixels.
            GameState.camPxX = GameState.camX >> 8;
            GameState.camPxY = GameState.camY >> 8;
            GameState.camPxZ = GameState.camZ >> 8;
        }
    }

    /**
     * i1 says whether the run passed for the current mode.
     */
    private static void drawStatusPanel() {
        int i1 = 0;
        if (mode == 1) {
            i1 = (GameState.rank == 0 ? 1 : 0);
        } else if (mode == 2) {
            i1 = (GameState.coins >= 6 ? 1 : 0);
        } else if (mode == 0) {
            i1 = (GameState.rank <= 2 ? 1 : 0);
        } else if (mode == 3) {
            i1 = (Racer.stats[0][4] <= 0 ? 1 : 0);
        }
        // elapsed stops at limit+3, so the result screen is picked on exactly one frame, the one
        // where elapsed equals limit+2.
        if (GameState.elapsed == GameState.limit + 2) {
            if (i1 != 0) {
                GameState.setScreen(5, 1);
            } else {
                GameState.setScreen(4, 1);
            }
        }
        if (GameState.elapsed < GameState.limit + 3) {
            GameState.elapsed++;
        }
        GameState.resetOverlay();
        if (i1 != 0) {
            byte rank = GameState.rank;
            // In mode 2 the medal comes from coins: 10 or more gives 0, 8 or 9 gives 1, and 6 or 7
            // gives 2. Rank 0 shows frame 13 and rank 2 shows frame 11.
            if (mode == 2) {
                if (GameState.coins >= 10) {
                    rank = 0;
                } else if (GameState.coins >= 8) {
                    rank = 1;
                } else if (GameState.coins >= 6) {
                    rank = 2;
                }
            }
            if (mode != 3) {
                moveCursorOn(GameState.slotY, 11 + (2 - rank), 88, 113);
            }
        }
        // Draws seven one-pixel black lines on y 103..115 behind the text.
        for (loopIndex = 103; loopIndex < 117; loopIndex += 2) {
            fillRectColor(0, 0, loopIndex, 176, 1);
        }
        if (i1 != 0) {
            GameState.drawText(GameState.textData[48], 0, 88, 108, 3);
        } else if (mode == 1) {
            GameState.drawText(GameState.textData[51], 0, 88, 108, 3);
        } else {
            GameState.drawText(GameState.textData[49], 0, 88, 108, 3);
        }
        if (GameState.player.speed == 0) {
            if (mode == 2) {
                GameState.drawText(GameState.coins + " " + new String(GameState.textData[53]), 0, 88, 52, 3);
            } else if (mode == 3) {
                int t = 55;
                if (i1 != 0) {
                    t = 54;
                }
                GameState.drawText(GameState.textData[t], 0, 88, 52, 3);
                // The time flashes, shown on two ticks out of every four.
                if (i1 != 0 && GameState.blinkTick % 4 < 2) {
                    GameState.drawText("$$ " + GameState.formatTime(GameState.timeValue) + " $$", 0, 88, 80, 3);
                }
            }
        }
    }

    private static void drawMenu() {
        GameState.resetOverlay();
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
        GameState.font.image = GameState.images[31];
        moveCursor(37, 155, 155);
        GameState.drawText(GameState.textData[18], 0, 153, 155, 40);
        GameState.easeInOut(74, GameState.lineSpacing[0][1]);
        for (loopIndex = 0; loopIndex < 5; loopIndex++) {
            String text;
            switch (loopIndex) {
                case 1:
                    // Options 1 and 2 share the value strings at textData[11] and [12].
                    text = new String(GameState.textData[2 + loopIndex]) + " " + new String(GameState.textData[11 + GameState.left]);
                    break;
                case 2:
                    text = new String(GameState.textData[2 + loopIndex]) + " " + new String(GameState.textData[11 + (GameState.vibrateOn ? 1 : 0)]);
                    break;
                default:
                    text = new String(GameState.textData[2 + loopIndex]);
                    break;
            }
            GameState.drawText(text, 0, 88, 74 + GameState.lineSpacing[0][1] * loopIndex, 3);
        }
        loopIndex = GameState.pollKey(5);
        // With no selection and neither direction held, a negative poll leaves for pendingScreen;
        // otherwise nothing happens.
        if (loopIndex <= 0 && GameState.pressed[3] >= 0 && GameState.pressed[4] >= 0) {
            if (loopIndex < 0) {
                GameState.nextScreen = GameState.pendingScreen;
                GameState.screenChanged = true;
            }
            return;
        }
        switch (GameState.menuSel) {
            case 0:
                if (loopIndex > 0) {
                    GameState.nextScreen = GameState.pendingScreen;
                    GameState.screenChanged = true;
                    // Resuming restarts the song and seeks to the saved time. If seeking throws,
                    // music is stopped instead.
                    if (GameState.musicPlaying) {
                        GameState.musicPlaying = false;
                        MusicPlayer.playSong(GameState.songId, 1);
                        try {
                            GameState.musicPlayer.setMediaTime(GameState.mediaTime);
                        } catch (Exception ex) {
                            GameState.stopMusic();
                        }
                    }
                }
                break;
            case 1:
                // left only takes 0 or 1, so both directions flip it.
                if (GameState.pressed[3] < 0) {
                    GameState.left = GameState.left == 0 ? 1 : GameState.left - 1;
                } else {
                    GameState.left = GameState.left == 1 ? 0 : GameState.left + 1;
                }
                GameState.selectedLevelId = GameState.levelIds[GameState.left];
                GameState.stopMusic();
                GameState.refreshMenu(true);
                break;
            case 2:
                GameState.vibrateOn = !GameState.vibrateOn;
                if (GameState.vibrateOn) {
                    Display.getDisplay(cMIDlet.instance).vibrate(500);
                }
                GameState.refreshMenu(true);
                break;
            case 3:
            case 4:
                if (loopIndex > 0) {
                    GameState.lastScreen = GameState.menuSel;
                    GameState.menuSel = 0;
                    GameState.nextScreen = 47;
                    GameState.screenChanged = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Queues a visible racer in the bucket of its segment, counted from firstSeg and wrapping
     * around the track length.
     */
    private static void enqueueSprite(Racer racer, int slot) {
        if (racer.visible) {
            column = racer.track - GameState.firstSeg;
            if (column < 0) {
                column = racer.track + GameState.trackSegs - GameState.firstSeg;
            }
            if (column >= 0 && column < GameState.objCount) {
                attackStep = GameState.bucketCounts[column];
                // A full bucket is emptied rather than overrun, which drops every entry already
                // queued in that column.
                if (attackStep < GameState.buckets[column].length) {
                    // Low 12 bits hold the kind, the slot goes above them.
                    GameState.buckets[column][attackStep] = (short) (racer.kind + (slot << 12));
                    GameState.bucketParams[column][attackStep] = (racer.kind == 5 ? 0 : racer.y);
                    GameState.bucketCounts[column]++;
                } else {
                    GameState.bucketCounts[column] = 0;
                }
            }
        }
    }

    private static void clearScreen() {
        GameState.drawRect(0, 0, 176, 220);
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
        GameState.font.setFrame(index);
        GameState.font.setPosition(x, y);
    }

    private static void moveCursorOn(SpriteAnimator sprite, int index, int x, int y) {
        sprite.setFrame(index);
        sprite.setPosition(x, y);
    }

    private static void updateWorld(int delta) {
        for (int i = 0; i < GameState.racerCount; i++) {
            if (GameState.timers[i] > 0) {
                GameState.timers[i] -= delta;
            }
        }
        updateTarget(delta);
        updatePlayer(delta);
        updateRivalAi(GameState.rivals[0], delta);
        updateRivalAi(GameState.rivals[1], delta);
        updateEnemy(delta);
        updateCamera(delta);
        int locked = (GameState.player.mode == 9 ? 1 : 0);
        if (locked == 0) {
            for (int i = 0; i < GameState.enemies.length; i++) {
                if (GameState.enemies[i].visible) {
                    tryAttack(GameState.enemies[i]);
                }
            }
        }
        if (locked == 0) {
            for (int i = 0; i < GameState.rivals.length; i++) {
                // Only rivals fewer than three segments ahead, at any distance behind, are
                // stepped. Health is tested again so tryAttack only runs if it is still positive
                // after stepUnit.
                if (GameState.rivals[i].visible && GameState.rivals[i].track - GameState.player.track < 3) {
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
        if (locked == 0 && GameState.extra.visible) {
            tryAttack(GameState.extra);
            GameState.extra.tick(delta);
        }
        if (!GameState.paused) {
            updateItem(delta);
        }
        if (!GameState.paused && GameState.elapsed <= GameState.limit) {
            stepUnit(GameState.player, delta);
            GameState.player.tick(delta);
        }
        // Rechecked because the player's step and tick have run since the first test and may have
        // changed its mode.
        locked = (GameState.player.mode == 9 ? 1 : 0);
        if (locked == 0 && GameState.bonusRacer.visible) {
            if (GameState.bonusRacer.getHealth() > 0) {
                stepUnit(GameState.bonusRacer, delta);
            }
            if (GameState.bonusRacer.getHealth() > 0) {
                tryAttack(GameState.bonusRacer);
            }
            GameState.bonusRacer.tick(delta);
        }
        if (GameState.elapsed <= GameState.limit) {
            int i = 0;
            int j = 0;
            int k = 0;
            // Live racers are numbered 0, 1, 2... in array order into stats[a][6]. A value of -2
            // keeps a racer out of the numbering and counts it in k; dead racers get -1.
            for (int a = 0; a < GameState.racerTotal; a++) {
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
            GameState.rank = -1;
            // Rank becomes the lowest place index among live, visible rivals whose
            // getPlayerDistance() is negative. Each such rival's index is then raised by one, so
            // the player takes the slot just before it.
            for (int a = 0; a < 2; a++) {
                if (GameState.rivals[a].visible && GameState.rivals[a].column >= 0 && GameState.rivals[a].getHealth() > 0 && GameState.rivals[a].getPlayerDistance() < 0) {
                    i = Racer.stats[GameState.rivals[a].column][6];
                    if (GameState.rank == -1 || GameState.rank > i) {
                        GameState.rank = (byte) i;
                    }
                    Racer.stats[GameState.rivals[a].column][6]++;
                }
            }
            if (GameState.rank == -1) {
                int a;
                // Finds the first racer that is alive and has a place index. Reaching racerTotal
                // means none has one, and the player is then ranked first.
                for (a = 0; a < GameState.racerTotal && (Racer.stats[a][6] < 0 || Racer.stats[a][4] <= 0); a++) {
                }
                if (a == GameState.racerTotal) {
                    GameState.rank = 0;
                } else {
                    i = -1;
                    // With no qualifying rival, rank is one past the highest index of a live
                    // visible rival. If there is none, rank is the count of live racers not marked
                    // -2.
                    for (int b = 0; b < 2; b++) {
                        int c;
                        if (GameState.rivals[b].visible && GameState.rivals[b].column >= 0 && GameState.rivals[b].getHealth() > 0 && (c = Racer.stats[GameState.rivals[b].column][6]) > i) {
                            i = c;
                        }
                    }
                    if (i == -1) {
                        GameState.rank = (byte) (j - k);
                    } else {
                        GameState.rank = (byte) (i + 1);
                    }
                }
            }
            // The race is finished once the bonus racer is gone and either no racer is alive or
            // the player ranks first.
            if (!GameState.bonusRacer.visible && (j <= 0 || GameState.rank == 0)) {
                GameState.finished = true;
            }
        }
        GameState.advanceTrack(delta);
        GameState.viewL = 36;
        GameState.viewR = 196;
        GameState.horizonY = 116 + (GameState.camPxZ >> 1);
        GameState.camDist = 640;
        GameState.prevSeg = GameState.segIdx;
        GameState.prevFrac = GameState.segFrac;
        GameState.segIdx = GameState.player.track;
        // The view sits 640 units behind the player on 1000-unit segments. For example, y 300 on
        // segment 5 gives segment 4 at fraction 660, and segment 0 wraps to the last segment.
        GameState.segFrac = GameState.player.y - GameState.camDist;
        if (GameState.segFrac < 0) {
            GameState.segFrac += 1000;
            GameState.segIdx--;
            if (GameState.segIdx < 0) {
                GameState.segIdx += GameState.trackSegs;
            }
        }
        GameState.playerX = GameState.player.x;
        int prev = GameState.segIdx - 1;
        if (prev < 0) {
            prev += GameState.trackSegs;
        }
        int b = GameState.segDist[GameState.segIdx] - GameState.segDist[prev];
        GameState.curveAt = GameState.segDist[prev] + b * GameState.segFrac / 1000;
        int a = GameState.curveAt * GameState.tilt / 720;
        GameState.skyY = 54 + (GameState.camPxZ << 1) + (128 * GameState.sinFn(a) >> 16);
        // Heading turns by segCurve*16 per full segment, in proportion to the distance covered. On
        // a boundary the rest of the old segment and the start of the new one are added
        // separately, so only one crossing per call is accounted for.
        if (GameState.prevSeg == GameState.segIdx) {
            b = GameState.segCurve[GameState.prevSeg] * 16 * (GameState.segFrac - GameState.prevFrac) / 1000;
            GameState.heading -= b;
        } else {
            b = GameState.segCurve[GameState.prevSeg] * 16 * (1000 - GameState.prevFrac) / 1000;
            GameState.heading -= b;
            b = GameState.segCurve[GameState.segIdx] * 16 * GameState.segFrac / 1000;
            GameState.heading -= b;
        }
        // Keeps heading within 0..5760. The value 5760 itself is kept, so stripX can reach 176;
        // heading 1440 gives stripX 44.
        while (GameState.heading < 0) {
            GameState.heading += 5760;
        }
        while (GameState.heading > 5760) {
            GameState.heading -= 5760;
        }
        GameState.stripX = 176 * GameState.heading / 5760;
        while (GameState.stripX < 0) {
            GameState.stripX += 176;
        }
        while (GameState.stripX > 176) {
            GameState.stripX -= 176;
        }
    }

    /**
     * objData keeps segment, x, z and y at offsets 0, 20, 40 and 60. objOut keeps the flag at +0
     * and screen edges at +8, +16, +24 and +32.
     */
    private static void projectObjects() {
        for (int i = GameState.objCount - 1; i >= 0; i--) {
            GameState.objOut[0 + i] = 0;
            int j = GameState.objData[0 + i];
            short s;
            if ((s = GameState.objTypes[j]) == 4096 || s == 4097) {
                int x1 = -GameState.objHalfW + GameState.objData[20 + i];
                int x2 = GameState.objHalfW + GameState.objData[20 + i];
                int y1 = 0 + GameState.objData[60 + i];
                int y2 = GameState.objBaseY + GameState.objData[60 + i];
                int z = GameState.objData[40 + i];
                // Objects at z 500 or nearer keep flag 0 and get no screen coordinates.
                if (z > 500) {
                    GameState.objOut[0 + i] = (s & 0x1) + 1;
                    // Fog amount from distance, kept above the low byte.
                    int j2;
                    if (z >= GameState.fogNear) {
                        // For example, fogNear 2000 and z 5000 give 127. Beyond z 8000 the value
                        // exceeds 255.
                        j2 = (z - GameState.fogNear) * 255 / (8000 - GameState.fogNear);
                    } else {
                        j2 = 0;
                    }
                    GameState.objOut[0 + i] |= j2 << 8;
                    // Perspective scale is camPxY/z in 16.16 fixed point, centred on x 88.
                    int scale = GameState.camPxY + 0 << 16;
                    scale /= z;
                    GameState.objOut[8 + i] = 88 + (x1 * scale >> 16);
                    GameState.objOut[16 + i] = 88 + (x2 * scale >> 16);
                    GameState.objOut[24 + i] = GameState.horizonY - (y1 * scale >> 16);
                    GameState.objOut[32 + i] = GameState.horizonY - (y2 * scale >> 16);
                }
            }
        }
    }

    private static void computeSkyPositions() {
        int i = GameState.segIdx;
        int skyOff = GameState.segCurve[i] * (1000 - GameState.segFrac) / 1000;
        int j = skyOff + 360;
        if (GameState.wideView) {
            j -= 40;
        }
        // Angles use 1440 units per turn; these empty loops wrap j and k into 0..1439.
        for (; j < 0; j += 1440) {
        }
        for (; j >= 1440; j -= 1440) {
        }
        int k = GameState.segDist[i] - GameState.curveAt;
        for (; k < 0; k += 1440) {
        }
        for (; k >= 1440; k -= 1440) {
        }
        int sx = -GameState.playerX;
        int sz = -GameState.segFrac;
        int sy = GameState.boost ? (-GameState.camPxX + 100) - 0 : -GameState.camPxX - 0;
        GameState.firstSeg = i;
        GameState.objCount = 0;
        for (int a = 0; a < 8; a++) {
            GameState.bucketCounts[a] = 0;
            // (a<<11)/1440 maps an angle onto a 2048-entry turn, and +360 is a quarter turn,
            // giving cosine. b, c and d are the x, z and y steps of one segment from yaw j and
            // pitch k. With j at 360 and no curve, b is 0 and the segment runs straight ahead.
            int b = GameState.sinTable[(360 + j << 11) / 1440] * 2 * 1000 >> 12;
            int c = GameState.sinTable[(j << 11) / 1440] * 2 * (GameState.sinTable[(360 + k << 11) / 1440] * 2) >> 12;
            c = c * 1000 >> 12;
            int d = GameState.sinTable[(k << 11) / 1440] * 2 * 1000 >> 12;
            int zFar = sz + c;
            int W = GameState.objHalfW << 1;
            int D = GameState.objHalfW << 1;
            int markX1 = sx - GameState.objHalfW;
            int zNearM = sz;
            int markY1 = sy;
            int markX2 = markX1 + b;
            int markY2 = sy + d;
            // A segment whose far end lies nearer than the near plane is not projected, and its
            // screenPosX entries keep their earlier values.
            if (zFar >= GameState.nearPlane) {
                // Clip the near end of the segment to the near plane.
                if (zNearM < GameState.nearPlane) {
                    markX1 += (markX2 - markX1) * (GameState.nearPlane - zNearM) / (zFar - zNearM);
                    markY1 += (markY2 - markY1) * (GameState.nearPlane - zNearM) / (zFar - zNearM);
                    zNearM = GameState.nearPlane;
                }
                int scaleNear = (GameState.camPxY + 0) << 16;
                scaleNear /= zNearM;
                int xL = 88 + (markX1 * scaleNear >> 16);
                int xR = xL + (W * scaleNear >> 16);
                int yBot = GameState.horizonY - (markY1 * scaleNear >> 16);
                int scaleFar = (GameState.camPxY + 0) << 16;
                scaleFar /= zFar;
                int xL2 = 88 + (markX2 * scaleFar >> 16);
                int xR2 = xL2 + (D * scaleFar >> 16);
                int yBot2 = GameState.horizonY - (markY2 * scaleFar >> 16);
                if (GameState.pixelMode == 2) {
                    // Rounds y up to an even row, so 7 becomes 8 and 8 stays 8.
                    yBot = yBot + 1 & 0xFFFFFFFE;
                    yBot2 = yBot2 + 1 & 0xFFFFFFFE;
                }
                // screenPosX keeps near left, bottom and width at +0, +20 and +40, and the far-end
                // values at +60, +80 and +100.
                GameState.screenPosX[0 + a] = xL;
                GameState.screenPosX[20 + a] = yBot;
                GameState.screenPosX[40 + a] = xR - xL;
                GameState.screenPosX[60 + a] = xL2;
                GameState.screenPosX[80 + a] = yBot2;
                GameState.screenPosX[100 + a] = xR2 - xL2;
            }
            GameState.objData[0 + a] = i;
            GameState.objData[20 + a] = sx;
            GameState.objData[40 + a] = sz;
            GameState.objData[60 + a] = sy;
            GameState.objData[80 + a] = b;
            GameState.objData[100 + a] = c;
            GameState.objData[120 + a] = d;
            GameState.objCount++;
            // Eight segments from firstSeg are laid out, with the index wrapping to 0 past the
            // last track segment.
            if (++i >= GameState.trackSegs) {
                i = 0;
            }
            sx += b;
            sz += c;
            sy += d;
            j += GameState.segCurve[i];
            k = GameState.segDist[i] - GameState.curveAt;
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
