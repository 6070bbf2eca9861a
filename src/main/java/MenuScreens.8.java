import javax.microedition.lcdui.Image;

public final class MenuScreens {
    public static int labelId = 0;
    public static int column = 0;
    public static int delay = 0;
    public static int padding = 0;
    public static Image background;
    public static int scrollSpeed;
    public static int left;
    public static int cameraTop;
    public static int cameraLeft;
    public static int cameraOffset;
    public static int animationPhase;
    public static int comboCount;
    public static int bottomY2;
    public static int idleTicks;
    public static int lastRoles;
    public static int enemySpawnPhase;
    public static int reach;
    public static short[] flashIds;

    public static void init() {
        Racer racer = GameState.patrolRacer;
        Racer player = GameState.playerRacer;
        if (!racer.visible) {
            GameState.playEffect(13, 1);
            racer.reset(0, 0);
            racer.visible = true;
            racer.setTrackPosition(player.trackIndex, player.progress, 0);
            racer.lateral = player.lateral;
            racer.elevation = 1000;
            // The lead racer uses the stats row after the chaser's row, which is trafficTypeCount.
            racer.typeIndex = GameState.trafficTypeCount + 1;
            racer.parts[0].play(0);
            racer.lateralStep = 0;
            // This value is later reduced by boostTime and tested against 4000. The 500000 set
            // when settings[2] is 1 keeps that test from passing in practice.
            Racer.stats[racer.typeIndex][2] = 10000;
            if (GameState.settings[2] == 1) {
                Racer.stats[racer.typeIndex][2] = 500000;
            }
            racer.armTimer();
            Racer.spareCount = 0;
            GameState.animI.sequenceIndex = -1;
            GameState.animI.finished = true;
            GameState.animI.repeatIndex = 0;
        }
    }

    private static void updateCamera(final int delta) {
        final Racer racer = GameState.patrolRacer;
        if (delta == 0) {
            return;
        }
        if (!racer.visible) {
            return;
        }
        if (GameState.transitionPending) {
            return;
        }
        if (GameState.lapCount > GameState.lapTotal) {
            return;
        }
        final Racer player = GameState.playerRacer;
        boolean specialTileAhead = false;
        // This checks the next four tiles, wrapping past the end of the track through the modulo.
        for (int i = 1; i < 5; ++i) {
            final int tileIndex = (racer.trackIndex + i) % GameState.trackLength;
            final short tile;
            if ((tile = GameState.segmentObjects[tileIndex]) == 4096 || tile == 4097) {
                specialTileAhead = true;
                break;
            }
        }
        final boolean onSpecialTile = GameState.segmentObjects[racer.trackIndex] == 4096 || GameState.segmentObjects[racer.trackIndex] == 4097;
        boolean followPlayer = true;
        // This window is the same 5000..5300 ms strike phase. The racer stops tracking the player
        // so the strike lands where the aim was frozen.
        if (Racer.spareCount >= 5000 && Racer.spareCount <= 5300) {
            followPlayer = false;
        }
        // These values are per-second rates scaled to the tick. With delta 50, the cap is 70 and
        // the step is 2.
        final int maxLateral = 1400 * delta / 1000;
        if (followPlayer) {
            final int targetX = player.lateral + 200;
            final int direction = (racer.lateral > targetX) ? -1 : 1;
            final int distance = Math.abs(racer.lateral - targetX);
            final int step = 50 * delta / 1000;
            // When the gap fits within the current lateral speed, the racer snaps to the target
            // and brakes by two steps per tick instead of overshooting.
            if (distance <= Math.abs(racer.lateralStep)) {
                racer.lateral = targetX;
                if (Math.abs(racer.lateralStep) <= Math.abs(step * 2)) {
                    racer.lateralStep = 0;
                }
                else if (racer.lateralStep > 0) {
                    racer.lateralStep -= step * 2;
                }
                else {
                    racer.lateralStep += step * 2;
                }
            }
            else {
                // A change of direction drops any lateral speed that points away, so the racer
                // does not keep drifting the wrong way.
                if (direction > 0 && racer.lateralStep < 0) {
                    racer.lateralStep = 0;
                }
                if (direction < 0 && racer.lateralStep > 0) {
                    racer.lateralStep = 0;
                }
                racer.lateralStep += direction * step;
                if (racer.lateralStep > maxLateral) {
                    racer.lateralStep = maxLateral;
                }
                if (racer.lateralStep < -maxLateral) {
                    racer.lateralStep = -maxLateral;
                }
                racer.lateral += racer.lateralStep;
            }
        }
        int frame;
        // The early return on a zero delta keeps maxLateral at 1 or more, so this division is
        // never by zero. The frame is clamped to 0..4; for example, lateralStep 35 of maxLateral 70
        // gives frame 2.
        if ((frame = Math.abs(racer.lateralStep) * 4 / maxLateral) > 4) {
            frame = 4;
        }
        if (frame < 0) {
            frame = 0;
        }
        if (racer.lateralStep == 0) {
            racer.parts[0].play(0);
        }
        else if (racer.lateralStep > 0) {
            // Frames 7..11 are used for rightward motion and 1..5 for leftward, chosen by how
            // close the lateral speed is to the cap.
            racer.parts[0].play(7 + frame);
        }
        else if (racer.lateralStep < 0) {
            racer.parts[0].play(1 + frame);
        }
        boolean finished = false;
        // The lag target is the player's elevation plus 500. Each condition below adds another 800, so
        // all three give player elevation + 2900.
        int targetLag = GameState.playerRacer.elevation + 500;
        if (specialTileAhead) {
            targetLag += 800;
        }
        if (racer.isFinished() && Racer.spareCount == 0) {
            finished = true;
            targetLag += 800;
        }
        if (GameState.settings[2] != 1 && GameState.bonusA < 345) {
            targetLag += 800;
        }
        final int lagStep = 800 * delta / 1000;
        // The racer is hidden only once its elevation has settled on the target. It therefore drifts
        // back before disappearing.
        if (Math.abs(targetLag - racer.elevation) < lagStep) {
            racer.elevation = targetLag;
            if (finished) {
                racer.visible = false;
            }
            if (GameState.settings[2] != 1 && GameState.bonusA < 345) {
                racer.visible = false;
            }
            // On a special tile, the racer is also hidden when stats[..][2] minus boostTime is
            // under 4000.
            if (onSpecialTile && Racer.stats[racer.typeIndex][2] - racer.boostTime < 4000) {
                racer.visible = false;
            }
        }
        else if (racer.elevation > targetLag) {
            racer.elevation -= lagStep;
        }
        else {
            racer.elevation += lagStep;
        }
        racer.setTrackPosition(player.trackIndex, player.progress, 0);
        if (racer.visible) {
            racer.addTime(delta);
            if (!onSpecialTile && !specialTileAhead && racer.elevation <= 1000 && (GameState.playerRacer.flags & 0x2) == 0x0 && !finished && GameState.playerRacer.speed <= GameState.playerRacer.accels[2]) {
                int amplitude = 0;
                GameState.showLines = true;
                boolean updateAim = true;
                boolean sequenceIndex = true;
                Racer.spareCount += delta;
                // The attack runs as a timeline on Racer.spareCount. Over 0..3000 ms the aim sways
                // with an amplitude that shrinks from 500 to 0, so at 1500 ms it is 250. Over
                // 3000..5000 ms the aim is frozen. Over 5000..5300 ms comes the strike. Input
                // unlocks until 7300 ms, and then the counter resets.
                if (Racer.spareCount <= 3000) {
                    GameState.lineColor = 10027008;
                    final int maxAmplitude = 500;
                    amplitude = maxAmplitude + -maxAmplitude * Racer.spareCount / 3000;
                }
                else if (Racer.spareCount <= 5000) {
                    updateAim = false;
                    GameState.lineColor = 16711680;
                    amplitude = 0;
                }
                else if (Racer.spareCount <= 5300) {
                    // During the strike both flags are false, so the aim stays put and animI
                    // is not reset while it plays.
                    sequenceIndex = (updateAim = false);
                    if (GameState.vibeMode != 18) {
                        GameState.startVibration(500, 2, 2);
                    }
                    final int elapsed = Racer.spareCount - 5000;
                    GameState.lineColor = 16777215;
                    final int aimDistance;
                    // The player is hit only in the first 150 ms of the strike, within 110 units
                    // of the frozen aim, and not already in mode 9.
                    if ((aimDistance = Math.abs(GameState.playerRacer.lateral - GameState.markerLateral)) < 110 && GameState.playerRacer.action != 9 && elapsed <= 150) {
                        setAction(GameState.playerRacer, 9);
                    }
                    if (GameState.animI.finished) {
                        GameState.animI.play(15);
                        GameState.animI.repeatIndex = 0;
                    }
                }
                else if (Racer.spareCount <= 7300) {
                    GameState.showLines = false;
                }
                else {
                    GameState.showLines = false;
                    Racer.spareCount = 0;
                }
                if (updateAim) {
                    // The sine index comes from raceTime/4 masked to 0..255. The product is
                    // shifted down by 12 bits.
                    GameState.extraValue = GameState.cosLookup((int)(GameState.raceTime / 4L & 255L)) * amplitude >> 12;
                    GameState.markerLateral = GameState.playerRacer.lateral + GameState.extraValue;
                }
                if (GameState.pauseFlag && GameState.extraValue != 0) {
                    GameState.extraValue = ((GameState.extraValue > 0) ? 1 : -1);
                }
                if (sequenceIndex) {
                    GameState.animI.sequenceIndex = -1;
                    GameState.animI.finished = true;
                    GameState.animI.repeatIndex = 0;
                }
            }
            else {
                GameState.showLines = false;
                Racer.spareCount = 0;
                GameState.animI.sequenceIndex = -1;
                GameState.animI.finished = true;
                GameState.animI.repeatIndex = 0;
            }
        }
        if (!GameState.transitionPending && GameState.playerRacer.action == 9 && GameState.playerRacer.actionTime >= 440 && racer.elevation < 1000 && !onSpecialTile && racer.boostTime >= 1000) {
            GameState.setPendingTransition((byte)2);
        }
    }

    /**
     * Spawns the chaser beside the player if it is not active yet,
     * unless the game is paused or the player's mode is 7 or higher.
     */
    public static void spawnEnemy() {
        if (!GameState.transitionPending && GameState.playerRacer.action < 7) {
            final Racer chaser = GameState.copRacer;
            final Racer playerRacer = GameState.playerRacer;
            if (!chaser.visible) {
                GameState.playEffect(11, 1);
                chaser.reset(playerRacer.trackIndex, playerRacer.progress);
                chaser.visible = true;
                // The chaser starts 250 behind the player on the player's track.
                chaser.setTrackPosition(playerRacer.trackIndex, playerRacer.progress, -250);
                chaser.updateSlots(true);
                // The chaser starts in the free slot closest to slot 0.
                chaser.lateral = Racer.findClosestFreeSlot(0);
                chaser.typeIndex = GameState.trafficTypeCount;
                Racer.stats[GameState.trafficTypeCount][0] = 0;
                Racer.stats[GameState.trafficTypeCount][1] = 0;
                Racer.stats[GameState.trafficTypeCount][2] = 0;
                Racer.stats[GameState.trafficTypeCount][5] = 100;
                Racer.stats[GameState.trafficTypeCount][3] = 0;
                // This must follow the write to column 5, since it copies that value of 100.
                Racer.stats[GameState.trafficTypeCount][4] = Racer.stats[GameState.trafficTypeCount][5];
                Racer.stats[GameState.trafficTypeCount][6] = -1;
                chaser.aiState = 5;
                GameState.spawnTimer = 0;
                return;
            }
        }
    }

    private static void updateEnemy(final int delta) {
        final Racer chaser;
        if (!(chaser = GameState.copRacer).visible) {
            return;
        }
        if (GameState.transitionPending) {
            return;
        }
        GameState.spawnTimer += delta;
        if (GameState.settings[2] != 1) {
            GameState.finishReady = false;
        }
        if (chaser.getHealth() <= 0 && chaser.visible) {
            chaser.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, 0);
            return;
        }
        final int speedLow = GameState.playerRacer.accels[1];
        final int speedHigh = GameState.playerRacer.accels[3];
        final int playerX = GameState.playerRacer.lateral;
        final int playerSpeed = GameState.playerRacer.speed;
        chaser.updateSlots(false);
        int offset = chaser.getOpponentDistance();
        int limit = GameState.gaugeSweep;
        if ((GameState.segmentType[chaser.trackIndex] & 0x10) != 0x0) {
            // Tracks flagged with 0x10 halve the lateral range.
            limit >>= 1;
        }
        // The bounds are symmetric and leave room for the chaser's width.
        final int maxX = limit - chaser.sizes[5];
        final int minX = -maxX;
        boolean activeRacer = false;
        for (int j = 0; j < GameState.rivals.length; ++j) {
            final Racer racer;
            if ((racer = GameState.rivals[j]).visible && racer.getHealth() > 0 && racer.aiState == 1 && racer.typeIndex >= 0) {
                activeRacer = true;
                break;
            }
        }
        switch (chaser.aiState) {
            case 5: {
                int targetX;
                if (activeRacer) {
                    if (chaser.lateral > playerX) {
                        targetX = playerX + 350;
                    }
                    else {
                        targetX = playerX - 350;
                    }
                    // The chaser keeps 350 to the side of the player and flips sides when it would
                    // cross a bound. If both sides are out, the maxX check wins.
                    if (targetX <= minX) {
                        targetX = playerX + 350;
                    }
                    if (targetX >= maxX) {
                        targetX = playerX - 350;
                    }
                }
                else if (offset != 0) {
                    if (Racer.slotTaken[Racer.slotSelStatic]) {
                        final int freeSlot;
                        // A negative result means no free slot, so the chaser keeps its x.
                        if ((freeSlot = Racer.findClosestFreeSlot(Racer.slotSelStatic)) >= 0) {
                            targetX = Racer.slotCenters[freeSlot];
                        }
                        else {
                            targetX = chaser.lateral;
                        }
                    }
                    else {
                        if (chaser.lateral > playerX) {
                            targetX = playerX + 350;
                        }
                        else {
                            targetX = playerX - 350;
                        }
                        if (targetX <= minX) {
                            targetX = playerX + 350;
                        }
                        if (targetX >= maxX) {
                            targetX = playerX - 350;
                        }
                    }
                }
                else {
                    chaser.updateSlots(true);
                    if (Racer.slotTaken[Racer.slotSelStatic] && Racer.slotSelStatic != Racer.playerSlotStatic) {
                        final int freeSlot;
                        if ((freeSlot = Racer.findClosestFreeSlot(Racer.slotSelStatic)) >= 0) {
                            targetX = Racer.slotCenters[freeSlot];
                        }
                        else {
                            targetX = chaser.lateral;
                        }
                    }
                    else if (Racer.slotSelStatic != Racer.playerSlotStatic) {
                        // This walks the slots from the chaser's slot toward the player's. Any
                        // taken slot between them keeps the chaser in its own slot; otherwise it
                        // moves in line with the player.
                        final int step = (Racer.slotSelStatic > Racer.playerSlotStatic) ? -1 : 1;
                        boolean blocked = false;
                        int slot = Racer.slotSelStatic + step;
                        while (slot != Racer.playerSlotStatic) {
                            if (Racer.slotTaken[slot]) {
                                blocked = true;
                                break;
                            }
                            slot += step;
                        }
                        if (blocked) {
                            targetX = Racer.slotCenters[Racer.slotSelStatic];
                        }
                        else {
                            targetX = playerX;
                        }
                    }
                    else {
                        targetX = playerX;
                    }
                }
                chaser.update(delta, chaser.steerToward(targetX, chaser.sizes[2], delta), false);
                if ((GameState.settings[2] == 1 || (GameState.bonusA >= 190 && (GameState.bonusA >= 420 || !GameState.patrolRacer.visible)))) {
                    if (activeRacer) {
                        offset = chaser.computeSteerAngle(delta, offset, -110);
                    }
                    else if (playerSpeed > speedLow) {
                        // The target offset runs from -20 at speedLow to -250 at speedHigh, in
                        // 10-bit fixed point. At half speed the ratio is 512, and -230*512>>10
                        // gives -115, for -135 in all.
                        offset = chaser.computeSteerAngle(delta, offset, -20 + (-230 * ((playerSpeed - speedLow << 10) / (speedHigh - speedLow)) >> 10));
                        // At top speed, once the chaser has fallen 250 behind, it is removed.
                        if (offset <= -250 && playerSpeed == speedHigh) {
                            chaser.visible = false;
                        }
                    }
                    else {
                        final short chaserWidth = chaser.sizes[5];
                        final short playerWidth = GameState.playerRacer.sizes[5];
                        // While the chaser overlaps the player sideways, it is held at least 100
                        // behind. Otherwise it closes in at 150 per second until it reaches 0.
                        if (offset < 0 && rangesOverlap(chaser.lateral - chaserWidth / 2, chaser.lateral + chaserWidth / 2, playerX - playerWidth / 2, playerX + playerWidth / 2)) {
                            if (offset > -100) {
                                offset = -100;
                            }
                        }
                        else if (offset < 0 && (offset += 150 * delta / 1000) > 0) {
                            offset = 0;
                        }
                    }
                }
                else if ((offset = chaser.computeSteerAngle(delta, offset, -250)) <= -250) {
                    chaser.visible = false;
                }
                chaser.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, offset);
                break;
            }
        }
        final byte mode;
        final boolean specialMode = (mode = GameState.playerRacer.action) == 9;
        // This is true during roughly the first two ticks of the player's current mode.
        final boolean modeJustStarted = GameState.playerRacer.actionTime <= 2 * delta;
        final boolean inMode3Or4 = mode == 3 || mode == 4;
        final boolean flagged = (GameState.playerRacer.flags & 0x4) != 0x0 && Racer.outMode == 1;
        final boolean slowEnough = GameState.playerRacer.speed <= 5333;
        final int distanceX = Math.abs(chaser.lateral - GameState.playerRacer.lateral);
        final int distanceTrack = Math.abs(trackDistance(GameState.playerRacer, chaser));
        if (!GameState.transitionPending) {
            if (specialMode) {
                // When mode 9 has just begun, the chaser is dropped if the lead racer is out, the
                // chaser is far away, or it has existed for under 1000 ms.
                if (modeJustStarted && (GameState.patrolRacer.visible || distanceTrack > 500 || distanceX > 500 || GameState.spawnTimer < 1000)) {
                    chaser.visible = false;
                    return;
                }
                // While mode 9 lasts, the chaser is frozen at its previous x on the player's
                // track. The mode ends after 440 ms.
                chaser.targetSpeed = 0;
                chaser.speed = 0;
                chaser.lateral = chaser.prevLateral;
                chaser.progress = GameState.playerRacer.progress;
                chaser.trackIndex = GameState.playerRacer.trackIndex;
                if (GameState.playerRacer.actionTime >= 440) {
                    GameState.setPendingTransition((byte)0);
                }
            }
            else if (distanceX < 300 && distanceTrack < 50 && flagged && slowEnough && inMode3Or4 && GameState.spawnTimer >= 1000) {
                GameState.setPendingTransition((byte)0);
            }
            // A stopped player within reach of a chaser that has existed for at least 1000 ms ends
            // the mode.
            if (!GameState.transitionPending && GameState.playerRacer.speed == 0 && GameState.spawnTimer >= 1000 && distanceX <= 300 && distanceTrack < 50 && GameState.lapCount <= GameState.lapTotal) {
                GameState.setPendingTransition((byte)0);
            }
        }
    }

    /** Activates the side racer ahead of the player and puts it into a randomly chosen slot. */
    public static final void placeItem() {
        if (GameState.specialRacer.visible) {
            return;
        }
        GameState.specialRacer.visible = true;
        // The side racer appears 8000 ahead of the player.
        GameState.specialRacer.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, 8000);
        final int range;
        final int mask;
        // This picks from the slots ahead (gearMaskHigh) only when there are any. Otherwise it
        // uses the slots behind (the inverted mask).
        if (GameState.randomRange(0, 3) == 0 && GameState.gearLowCount != GameState.gearExclusiveCount) {
            range = GameState.gearLowCount - GameState.gearExclusiveCount;
            mask = GameState.gearMaskHigh;
        }
        else {
            range = GameState.gearExclusiveCount;
            mask = ~GameState.gearMaskHigh;
        }
        // The roll is made 1-based and counted down over the set mask bits, so it selects the
        // roll-th allowed slot. If there are fewer allowed slots, the loop ends and x is left
        // unchanged.
        int roll = GameState.randomRange(0, range);
        ++roll;
        for (int i = 0; i < GameState.gearCount; ++i) {
            if (((GameState.gearMaskLow & mask) >> i & 0x1) != 0) {
                --roll;
            }
            if (roll == 0) {
                // Slot indices are mirrored, so slot 0 maps to the largest x.
                GameState.specialRacer.lateral = GameState.gearStart + GameState.gearStep * (GameState.gearCount - 1 - i);
                return;
            }
        }
    }

    /** Updates the side racer. */
    private static void updateItem(final int delta) {
        final Racer sideRacer;
        if (!(sideRacer = GameState.specialRacer).visible) {
            return;
        }
        // The previous position is saved before any early return, so it matches the frame that hid
        // the racer.
        sideRacer.prevLateral = sideRacer.lateral;
        sideRacer.prevProgress = sideRacer.progress;
        sideRacer.prevTrackIndex = sideRacer.trackIndex;
        if (GameState.bonusA < 345) {
            sideRacer.visible = false;
            return;
        }
        // On a hit, the mode changes and the racer is kept 80 ahead of the player.
        if (tryAttack(sideRacer)) {
            GameState.setPendingTransition((byte)1);
            sideRacer.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, 80);
            return;
        }
        final int distance;
        // Once the side racer is behind the player, it is removed.
        if ((distance = trackDistance(sideRacer, GameState.playerRacer)) < 0) {
            sideRacer.visible = false;
        }
    }

    private static void updateTarget(final int delta) {
        final Racer targetRacer;
        if (!(targetRacer = GameState.bonusRacer).visible && GameState.finishReady) {
            if (GameState.playerRacer.speed <= 6400 && GameState.playerRacer.speed >= 9216) {
                final int track;
                targetRacer.setTrackPosition(track = GameState.playerRacer.trackIndex, 0, GameState.visibleCount * 1000);
                placeTarget(true, true);
                return;
            }
            // The position state is cleared before the racer is placed again.
            targetRacer.lateralStep = 0;
            targetRacer.steerAccum = 0;
            targetRacer.lastLateralStep = 0;
            targetRacer.trackIndex = 0;
            targetRacer.height = 0;
            targetRacer.elevation = 0;
            targetRacer.prevTrackIndex = 0;
            targetRacer.prevLateral = 0;
            targetRacer.prevProgress = 0;
            if (GameState.playerRacer.speed > 6400) {
                targetRacer.setTrackPosition(GameState.playerRacer.trackIndex, 0, GameState.visibleCount * 1000);
                int roll;
                if ((roll = GameState.randomRange(0, 2)) < 1) {
                    placeTarget(true, true);
                    return;
                }
                placeTarget(false, true);
                return;
            }
            else {
                if (GameState.playerRacer.speed < 9216) {
                    // At lower speeds, the target is placed 5000 behind the player.
                    targetRacer.setTrackPosition(GameState.playerRacer.trackIndex, 0, -5000);
                    int roll;
                    if ((roll = GameState.randomRange(0, 2)) < 1) {
                        placeTarget(true, true);
                        return;
                    }
                    placeTarget(false, false);
                    return;
                }
            }
        }
        else {
            targetRacer.prevLateral = targetRacer.lateral;
            targetRacer.prevTrackIndex = targetRacer.trackIndex;
            targetRacer.prevProgress = targetRacer.progress;
            // The track advance is speed*delta/2560. For example, speed 6400 over 40 ms moves 100.
            targetRacer.advanceTrack(targetRacer.speed * delta / 2560);
            targetRacer.checkOvertake();
        }
    }

    private static void placeTarget(boolean ahead, final boolean allowNearest) {
        if (ahead) {
            return;
        }
        final Racer targetRacer = GameState.bonusRacer;
        if (GameState.lapCount > GameState.lapTotal) {
            return;
        }
        // When the chosen side has no slots, the other side is used.
        if (ahead && GameState.gearExclusiveCount == GameState.gearLowCount) {
            ahead = false;
        }
        else if (!ahead && GameState.gearExclusiveCount == 0) {
            ahead = true;
        }
        int range;
        int mask;
        if (ahead) {
            range = GameState.gearLowCount - GameState.gearExclusiveCount;
            mask = GameState.gearMaskHigh;
        }
        else {
            range = GameState.gearExclusiveCount;
            mask = ~GameState.gearMaskHigh;
        }
        int roll = GameState.randomRange(0, range + 1);
        if (!ahead) {
            // Targets behind the player get 6400 plus a share of 2816 set by roll/range. With
            // range 4 and roll 2, that gives 7808.
            targetRacer.speed = 6400 + roll * 2816 / range;
            targetRacer.targetSpeed = targetRacer.speed;
            if (roll == 0) {
                roll = 1;
            }
            // When the nearest slot is excluded, the second one is used. With one slot or none
            // behind, nothing is placed.
            if (!allowNearest && roll == 1) {
                if (GameState.gearExclusiveCount <= 1) {
                    return;
                }
                roll = 2;
            }
        }
        else {
            // Targets ahead get 9216 minus that share, then quartered. Roll 0 gives 2304.
            targetRacer.speed = 9216 - roll * 2816 / range;
            targetRacer.speed >>= 2;
            if (roll == 0) {
                roll = range;
            }
        }
        // Count down the slots allowed by the mask until the rolled one is reached.
        int slot = 0;
        while (slot < GameState.gearCount) {
            if (((GameState.gearMaskLow & mask) >> slot & 0x1) != 0) {
                --roll;
            }
            if (roll != 0) {
                ++slot;
                continue;
            }
            targetRacer.lateral = GameState.gearStart + GameState.gearStep * (GameState.gearCount - 1 - slot);
            // A slot still on cooldown blocks the placement.
            if (GameState.gearData[slot] > 0) {
                return;
            }
            break;
        }
        targetRacer.visible = true;
        // The slot's cooldown is 1500 scaled by randomRange(10, 11)/10.
        GameState.gearData[slot] = (byte)(1500 * GameState.randomRange(10, 11) / 10);
    }

}
