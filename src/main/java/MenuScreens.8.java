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
        Racer racer = GameState.leadRacer;
        Racer player = GameState.playerRacer;
        if (!racer.visible) {
            GameState.playSound(13, 1);
            racer.reset(0, 0);
            racer.visible = true;
            racer.setTrackPosition(player.track, player.y, 0);
            racer.x = player.x;
            racer.lag = 1000;
            // The lead racer uses the stats row after the chaser's row, which is newIndex.
            racer.typeIndex = GameState.newIndex + 1;
            racer.parts[0].play(0);
            racer.lateral = 0;
            // This value is later reduced by boostTime and tested against 4000. The 500000 set
            // when options[2] is 1 keeps that test from passing in practice.
            Racer.stats[racer.typeIndex][2] = 10000;
            if (GameState.options[2] == 1) {
                Racer.stats[racer.typeIndex][2] = 500000;
            }
            racer.armTimer();
            Racer.counter = 0;
            GameState.alarmAnim.sequenceIndex = -1;
            GameState.alarmAnim.finished = true;
            GameState.alarmAnim.repeatIndex = 0;
        }
    }

    private static void updateCamera(final int delta) {
        final Racer racer = GameState.leadRacer;
        if (delta == 0) {
            return;
        }
        if (!racer.visible) {
            return;
        }
        if (GameState.paused) {
            return;
        }
        if (GameState.racerCount > GameState.maxRacers) {
            return;
        }
        final Racer player = GameState.playerRacer;
        boolean specialTileAhead = false;
        // This checks the next four tiles, wrapping past the end of the track through the modulo.
        for (int i = 1; i < 5; ++i) {
            final int tileIndex = (racer.track + i) % GameState.trackLength;
            final short tile;
            if ((tile = GameState.trackTiles[tileIndex]) == 4096 || tile == 4097) {
                specialTileAhead = true;
                break;
            }
        }
        final boolean onSpecialTile = GameState.trackTiles[racer.track] == 4096 || GameState.trackTiles[racer.track] == 4097;
        boolean followPlayer = true;
        // This window is the same 5000..5300 ms strike phase. The racer stops tracking the player
        // so the strike lands where the aim was frozen.
        if (Racer.counter >= 5000 && Racer.counter <= 5300) {
            followPlayer = false;
        }
        // These values are per-second rates scaled to the tick. With delta 50, the cap is 70 and
        // the step is 2.
        final int maxLateral = 1400 * delta / 1000;
        if (followPlayer) {
            final int targetX = player.x + 200;
            final int direction = (racer.x > targetX) ? -1 : 1;
            final int distance = Math.abs(racer.x - targetX);
            final int step = 50 * delta / 1000;
            // When the gap fits within the current lateral speed, the racer snaps to the target
            // and brakes by two steps per tick instead of overshooting.
            if (distance <= Math.abs(racer.lateral)) {
                racer.x = targetX;
                if (Math.abs(racer.lateral) <= Math.abs(step * 2)) {
                    racer.lateral = 0;
                }
                else if (racer.lateral > 0) {
                    racer.lateral -= step * 2;
                }
                else {
                    racer.lateral += step * 2;
                }
            }
            else {
                // A change of direction drops any lateral speed that points away, so the racer
                // does not keep drifting the wrong way.
                if (direction > 0 && racer.lateral < 0) {
                    racer.lateral = 0;
                }
                if (direction < 0 && racer.lateral > 0) {
                    racer.lateral = 0;
                }
                racer.lateral += direction * step;
                if (racer.lateral > maxLateral) {
                    racer.lateral = maxLateral;
                }
                if (racer.lateral < -maxLateral) {
                    racer.lateral = -maxLateral;
                }
                racer.x += racer.lateral;
            }
        }
        int frame;
        // The early return on a zero delta keeps maxLateral at 1 or more, so this division is
        // never by zero. The frame is clamped to 0..4; for example, lateral 35 of maxLateral 70
        // gives frame 2.
        if ((frame = Math.abs(racer.lateral) * 4 / maxLateral) > 4) {
            frame = 4;
        }
        if (frame < 0) {
            frame = 0;
        }
        if (racer.lateral == 0) {
            racer.parts[0].play(0);
        }
        else if (racer.lateral > 0) {
            // Frames 7..11 are used for rightward motion and 1..5 for leftward, chosen by how
            // close the lateral speed is to the cap.
            racer.parts[0].play(7 + frame);
        }
        else if (racer.lateral < 0) {
            racer.parts[0].play(1 + frame);
        }
        boolean finished = false;
        // The lag target is the player's lag plus 500. Each condition below adds another 800, so
        // all three give player lag + 2900.
        int targetLag = GameState.playerRacer.lag + 500;
        if (specialTileAhead) {
            targetLag += 800;
        }
        if (racer.isFinished() && Racer.counter == 0) {
            finished = true;
            targetLag += 800;
        }
        if (GameState.options[2] != 1 && GameState.stageX < 345) {
            targetLag += 800;
        }
        final int lagStep = 800 * delta / 1000;
        // The racer is hidden only once its lag has settled on the target. It therefore drifts
        // back before disappearing.
        if (Math.abs(targetLag - racer.lag) < lagStep) {
            racer.lag = targetLag;
            if (finished) {
                racer.visible = false;
            }
            if (GameState.options[2] != 1 && GameState.stageX < 345) {
                racer.visible = false;
            }
            // On a special tile, the racer is also hidden when stats[..][2] minus boostTime is
            // under 4000.
            if (onSpecialTile && Racer.stats[racer.typeIndex][2] - racer.boostTime < 4000) {
                racer.visible = false;
            }
        }
        else if (racer.lag > targetLag) {
            racer.lag -= lagStep;
        }
        else {
            racer.lag += lagStep;
        }
        racer.setTrackPosition(player.track, player.y, 0);
        if (racer.visible) {
            racer.addTime(delta);
            if (!onSpecialTile && !specialTileAhead && racer.lag <= 1000 && (GameState.playerRacer.flags & 0x2) == 0x0 && !finished && GameState.playerRacer.speed <= GameState.playerRacer.accels[2]) {
                int amplitude = 0;
                GameState.inputLocked = true;
                boolean updateAim = true;
                boolean sequenceIndex = true;
                Racer.counter += delta;
                // The attack runs as a timeline on Racer.counter. Over 0..3000 ms the aim sways
                // with an amplitude that shrinks from 500 to 0, so at 1500 ms it is 250. Over
                // 3000..5000 ms the aim is frozen. Over 5000..5300 ms comes the strike. Input
                // unlocks until 7300 ms, and then the counter resets.
                if (Racer.counter <= 3000) {
                    GameState.hudColor = 10027008;
                    final int maxAmplitude = 500;
                    amplitude = maxAmplitude + -maxAmplitude * Racer.counter / 3000;
                }
                else if (Racer.counter <= 5000) {
                    updateAim = false;
                    GameState.hudColor = 16711680;
                    amplitude = 0;
                }
                else if (Racer.counter <= 5300) {
                    // During the strike both flags are false, so the aim stays put and alarmAnim
                    // is not reset while it plays.
                    sequenceIndex = (updateAim = false);
                    if (GameState.stageId != 18) {
                        GameState.addShake(500, 2, 2);
                    }
                    final int elapsed = Racer.counter - 5000;
                    GameState.hudColor = 16777215;
                    final int aimDistance;
                    // The player is hit only in the first 150 ms of the strike, within 110 units
                    // of the frozen aim, and not already in mode 9.
                    if ((aimDistance = Math.abs(GameState.playerRacer.x - GameState.aimTarget)) < 110 && GameState.playerRacer.mode != 9 && elapsed <= 150) {
                        setAction(GameState.playerRacer, 9);
                    }
                    if (GameState.alarmAnim.finished) {
                        GameState.alarmAnim.play(15);
                        GameState.alarmAnim.repeatIndex = 0;
                    }
                }
                else if (Racer.counter <= 7300) {
                    GameState.inputLocked = false;
                }
                else {
                    GameState.inputLocked = false;
                    Racer.counter = 0;
                }
                if (updateAim) {
                    // The sine index comes from randomSeed/4 masked to 0..255. The product is
                    // shifted down by 12 bits.
                    GameState.aimBias = GameState.sine((int)(GameState.randomSeed / 4L & 255L)) * amplitude >> 12;
                    GameState.aimTarget = GameState.playerRacer.x + GameState.aimBias;
                }
                if (GameState.clampAim && GameState.aimBias != 0) {
                    GameState.aimBias = ((GameState.aimBias > 0) ? 1 : -1);
                }
                if (sequenceIndex) {
                    GameState.alarmAnim.sequenceIndex = -1;
                    GameState.alarmAnim.finished = true;
                    GameState.alarmAnim.repeatIndex = 0;
                }
            }
            else {
                GameState.inputLocked = false;
                Racer.counter = 0;
                GameState.alarmAnim.sequenceIndex = -1;
                GameState.alarmAnim.finished = true;
                GameState.alarmAnim.repeatIndex = 0;
            }
        }
        if (!GameState.paused && GameState.playerRacer.mode == 9 && GameState.playerRacer.modeTime >= 440 && racer.lag < 1000 && !onSpecialTile && racer.boostTime >= 1000) {
            GameState.setMode((byte)2);
        }
    }

    /**
     * Spawns the chaser beside the player if it is not active yet,
     * unless the game is paused or the player's mode is 7 or higher.
     */
    public static void spawnEnemy() {
        if (!GameState.paused && GameState.playerRacer.mode < 7) {
            final Racer chaser = GameState.chaser;
            final Racer playerRacer = GameState.playerRacer;
            if (!chaser.visible) {
                GameState.playSound(11, 1);
                chaser.reset(playerRacer.track, playerRacer.y);
                chaser.visible = true;
                // The chaser starts 250 behind the player on the player's track.
                chaser.setTrackPosition(playerRacer.track, playerRacer.y, -250);
                chaser.updateSlots(true);
                // The chaser starts in the free slot closest to slot 0.
                chaser.x = Racer.findClosestFreeSlot(0);
                chaser.typeIndex = GameState.newIndex;
                Racer.stats[GameState.newIndex][0] = 0;
                Racer.stats[GameState.newIndex][1] = 0;
                Racer.stats[GameState.newIndex][2] = 0;
                Racer.stats[GameState.newIndex][5] = 100;
                Racer.stats[GameState.newIndex][3] = 0;
                // This must follow the write to column 5, since it copies that value of 100.
                Racer.stats[GameState.newIndex][4] = Racer.stats[GameState.newIndex][5];
                Racer.stats[GameState.newIndex][6] = -1;
                chaser.state = 5;
                GameState.holdTimer = 0;
                return;
            }
        }
    }

    private static void updateEnemy(final int delta) {
        final Racer chaser;
        if (!(chaser = GameState.chaser).visible) {
            return;
        }
        if (GameState.paused) {
            return;
        }
        GameState.holdTimer += delta;
        if (GameState.options[2] != 1) {
            GameState.armed = false;
        }
        if (chaser.getHealth() <= 0 && chaser.visible) {
            chaser.setTrackPosition(GameState.playerRacer.track, GameState.playerRacer.y, 0);
            return;
        }
        final int speedLow = GameState.playerRacer.accels[1];
        final int speedHigh = GameState.playerRacer.accels[3];
        final int playerX = GameState.playerRacer.x;
        final int playerSpeed = GameState.playerRacer.speed;
        chaser.updateSlots(false);
        int offset = chaser.getOpponentDistance();
        int limit = GameState.baseSpeed;
        if ((GameState.trackFlags[chaser.track] & 0x10) != 0x0) {
            // Tracks flagged with 0x10 halve the lateral range.
            limit >>= 1;
        }
        // The bounds are symmetric and leave room for the chaser's width.
        final int maxX = limit - chaser.sizes[5];
        final int minX = -maxX;
        boolean activeRacer = false;
        for (int j = 0; j < GameState.racers.length; ++j) {
            final Racer racer;
            if ((racer = GameState.racers[j]).visible && racer.getHealth() > 0 && racer.state == 1 && racer.typeIndex >= 0) {
                activeRacer = true;
                break;
            }
        }
        switch (chaser.state) {
            case 5: {
                int targetX;
                if (activeRacer) {
                    if (chaser.x > playerX) {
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
                    if (Racer.slotTaken[Racer.slotSel]) {
                        final int freeSlot;
                        // A negative result means no free slot, so the chaser keeps its x.
                        if ((freeSlot = Racer.findClosestFreeSlot(Racer.slotSel)) >= 0) {
                            targetX = Racer.slotCenters[freeSlot];
                        }
                        else {
                            targetX = chaser.x;
                        }
                    }
                    else {
                        if (chaser.x > playerX) {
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
                    if (Racer.slotTaken[Racer.slotSel] && Racer.slotSel != Racer.playerSlot) {
                        final int freeSlot;
                        if ((freeSlot = Racer.findClosestFreeSlot(Racer.slotSel)) >= 0) {
                            targetX = Racer.slotCenters[freeSlot];
                        }
                        else {
                            targetX = chaser.x;
                        }
                    }
                    else if (Racer.slotSel != Racer.playerSlot) {
                        // This walks the slots from the chaser's slot toward the player's. Any
                        // taken slot between them keeps the chaser in its own slot; otherwise it
                        // moves in line with the player.
                        final int step = (Racer.slotSel > Racer.playerSlot) ? -1 : 1;
                        boolean blocked = false;
                        int slot = Racer.slotSel + step;
                        while (slot != Racer.playerSlot) {
                            if (Racer.slotTaken[slot]) {
                                blocked = true;
                                break;
                            }
                            slot += step;
                        }
                        if (blocked) {
                            targetX = Racer.slotCenters[Racer.slotSel];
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
                if ((GameState.options[2] == 1 || (GameState.stageX >= 190 && (GameState.stageX >= 420 || !GameState.leadRacer.visible)))) {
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
                        if (offset < 0 && rangesOverlap(chaser.x - chaserWidth / 2, chaser.x + chaserWidth / 2, playerX - playerWidth / 2, playerX + playerWidth / 2)) {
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
                chaser.setTrackPosition(GameState.playerRacer.track, GameState.playerRacer.y, offset);
                break;
            }
        }
        final byte mode;
        final boolean specialMode = (mode = GameState.playerRacer.mode) == 9;
        // This is true during roughly the first two ticks of the player's current mode.
        final boolean modeJustStarted = GameState.playerRacer.modeTime <= 2 * delta;
        final boolean inMode3Or4 = mode == 3 || mode == 4;
        final boolean flagged = (GameState.playerRacer.flags & 0x4) != 0x0 && Racer.outMode == 1;
        final boolean slowEnough = GameState.playerRacer.speed <= 5333;
        final int distanceX = Math.abs(chaser.x - GameState.playerRacer.x);
        final int distanceTrack = Math.abs(trackDistance(GameState.playerRacer, chaser));
        if (!GameState.paused) {
            if (specialMode) {
                // When mode 9 has just begun, the chaser is dropped if the lead racer is out, the
                // chaser is far away, or it has existed for under 1000 ms.
                if (modeJustStarted && (GameState.leadRacer.visible || distanceTrack > 500 || distanceX > 500 || GameState.holdTimer < 1000)) {
                    chaser.visible = false;
                    return;
                }
                // While mode 9 lasts, the chaser is frozen at its previous x on the player's
                // track. The mode ends after 440 ms.
                chaser.targetSpeed = 0;
                chaser.speed = 0;
                chaser.x = chaser.prevX;
                chaser.y = GameState.playerRacer.y;
                chaser.track = GameState.playerRacer.track;
                if (GameState.playerRacer.modeTime >= 440) {
                    GameState.setMode((byte)0);
                }
            }
            else if (distanceX < 300 && distanceTrack < 50 && flagged && slowEnough && inMode3Or4 && GameState.holdTimer >= 1000) {
                GameState.setMode((byte)0);
            }
            // A stopped player within reach of a chaser that has existed for at least 1000 ms ends
            // the mode.
            if (!GameState.paused && GameState.playerRacer.speed == 0 && GameState.holdTimer >= 1000 && distanceX <= 300 && distanceTrack < 50 && GameState.racerCount <= GameState.maxRacers) {
                GameState.setMode((byte)0);
            }
        }
    }

    /** Activates the side racer ahead of the player and puts it into a randomly chosen slot. */
    public static final void placeItem() {
        if (GameState.sideRacer.visible) {
            return;
        }
        GameState.sideRacer.visible = true;
        // The side racer appears 8000 ahead of the player.
        GameState.sideRacer.setTrackPosition(GameState.playerRacer.track, GameState.playerRacer.y, 8000);
        final int range;
        final int mask;
        // This picks from the slots ahead (slotMaskBase) only when there are any. Otherwise it
        // uses the slots behind (the inverted mask).
        if (GameState.randomRange(0, 3) == 0 && GameState.lastSlot != GameState.currentSlot) {
            range = GameState.lastSlot - GameState.currentSlot;
            mask = GameState.slotMaskBase;
        }
        else {
            range = GameState.currentSlot;
            mask = ~GameState.slotMaskBase;
        }
        // The roll is made 1-based and counted down over the set mask bits, so it selects the
        // roll-th allowed slot. If there are fewer allowed slots, the loop ends and x is left
        // unchanged.
        int roll = GameState.randomRange(0, range);
        ++roll;
        for (int i = 0; i < GameState.slotCount; ++i) {
            if (((GameState.slotMask & mask) >> i & 0x1) != 0) {
                --roll;
            }
            if (roll == 0) {
                // Slot indices are mirrored, so slot 0 maps to the largest x.
                GameState.sideRacer.x = GameState.slotBaseX + GameState.slotSpacing * (GameState.slotCount - 1 - i);
                return;
            }
        }
    }

    /** Updates the side racer. */
    private static void updateItem(final int delta) {
        final Racer sideRacer;
        if (!(sideRacer = GameState.sideRacer).visible) {
            return;
        }
        // The previous position is saved before any early return, so it matches the frame that hid
        // the racer.
        sideRacer.prevX = sideRacer.x;
        sideRacer.prevY = sideRacer.y;
        sideRacer.prevTrack = sideRacer.track;
        if (GameState.stageX < 345) {
            sideRacer.visible = false;
            return;
        }
        // On a hit, the mode changes and the racer is kept 80 ahead of the player.
        if (tryAttack(sideRacer)) {
            GameState.setMode((byte)1);
            sideRacer.setTrackPosition(GameState.playerRacer.track, GameState.playerRacer.y, 80);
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
        if (!(targetRacer = GameState.targetRacer).visible && GameState.armed) {
            if (GameState.playerRacer.speed <= 6400 && GameState.playerRacer.speed >= 9216) {
                final int track;
                targetRacer.setTrackPosition(track = GameState.playerRacer.track, 0, GameState.aimX * 1000);
                placeTarget(true, true);
                return;
            }
            // The position state is cleared before the racer is placed again.
            targetRacer.lateral = 0;
            targetRacer.offset = 0;
            targetRacer.drift = 0;
            targetRacer.track = 0;
            targetRacer.lapDist = 0;
            targetRacer.lag = 0;
            targetRacer.prevTrack = 0;
            targetRacer.prevX = 0;
            targetRacer.prevY = 0;
            if (GameState.playerRacer.speed > 6400) {
                targetRacer.setTrackPosition(GameState.playerRacer.track, 0, GameState.aimX * 1000);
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
                    targetRacer.setTrackPosition(GameState.playerRacer.track, 0, -5000);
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
            targetRacer.prevX = targetRacer.x;
            targetRacer.prevTrack = targetRacer.track;
            targetRacer.prevY = targetRacer.y;
            // The track advance is speed*delta/2560. For example, speed 6400 over 40 ms moves 100.
            targetRacer.advanceTrack(targetRacer.speed * delta / 2560);
            targetRacer.checkOvertake();
        }
    }

    private static void placeTarget(boolean ahead, final boolean allowNearest) {
        if (ahead) {
            return;
        }
        final Racer targetRacer = GameState.targetRacer;
        if (GameState.racerCount > GameState.maxRacers) {
            return;
        }
        // When the chosen side has no slots, the other side is used.
        if (ahead && GameState.currentSlot == GameState.lastSlot) {
            ahead = false;
        }
        else if (!ahead && GameState.currentSlot == 0) {
            ahead = true;
        }
        int range;
        int mask;
        if (ahead) {
            range = GameState.lastSlot - GameState.currentSlot;
            mask = GameState.slotMaskBase;
        }
        else {
            range = GameState.currentSlot;
            mask = ~GameState.slotMaskBase;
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
                if (GameState.currentSlot <= 1) {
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
        while (slot < GameState.slotCount) {
            if (((GameState.slotMask & mask) >> slot & 0x1) != 0) {
                --roll;
            }
            if (roll != 0) {
                ++slot;
                continue;
            }
            targetRacer.x = GameState.slotBaseX + GameState.slotSpacing * (GameState.slotCount - 1 - slot);
            // A slot still on cooldown blocks the placement.
            if (GameState.slotCooldown[slot] > 0) {
                return;
            }
            break;
        }
        targetRacer.visible = true;
        // The slot's cooldown is 1500 scaled by randomRange(10, 11)/10.
        GameState.slotCooldown[slot] = (byte)(1500 * GameState.randomRange(10, 11) / 10);
    }

}
