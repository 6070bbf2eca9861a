public final class MenuScreens {
  public static int tickCount = 0;
  public static int stepCount = 0;
  public static int activeIndex;
  public static short[] shortValues;

  // Per-frame update of the player's racer: steering, braking, nitro and lane checks.
  private static void updatePlayer(int elapsedMs) {
    Racer r = GameState.player;
    r.visible = true;
    r.prevTilt = r.tilt;
    if (GameState.paused) {
      return;
    }
    // In mode 3 the player's race also ends once stats[0][4] reaches zero; configureRivals sets it
    // to 350 for that mode.
    if (GameState.currentLap > GameState.lapCount || (GameState.options[2] == 3 && Racer.stats[0][4] <= 0)) {
      // Race over for the player: coast to a stop and idle out.
      if (GameState.inputHold > 0) {
        GameState.inputHold = 0;
      }
      GameState.driveTime = 0;
      if (r.speed > 0) {
        // Coasting loses accels[1] of speed for every 1500 ms of frame time; speed is clamped at
        // zero below.
        r.speed -= r.accels[1] * elapsedMs / 1500;
        r.speedDelta = -(r.accels[1] * elapsedMs / 1500);
      }
      if (r.speed < 0) {
        r.speed = 0;
      }
      r.mode = 0;
      r.modeTime = 0;
      r.flags |= 1;
      r.update(elapsedMs, 0, false);
      // Moves tilt one step per frame toward -2 and holds it there.
      if (r.tilt < -2) {
        r.tilt = -2;
      } else if (r.tilt != -2) {
        r.tilt--;
      }
      return;
    }
    if (r.mode == 9) {
      // Mode 9: stop the racer and reset the view values.
      r.speed = 0;
      r.level = 0;
      GameState.driveTime = 0;
      GameState.viewDistance = 300;
      // Each Fp value is its plain value times 256 (300 * 256 = 76800, 128 * 256 = 32768); change
      // them together.
      GameState.viewDistanceFp = 76800;
      GameState.viewHeight = 128;
      GameState.viewHeightFp = 32768;
      GameState.viewOffsetX = 0;
      GameState.viewOffsetY = 0;
      return;
    }
    int turnRate = 0;                       // turn sign * rate of turn
    if (GameState.controlState == 44 && r.mode != 5 && r.mode != 6 && (r.flags & 2) == 0) {
      // Detect a quick re-press (within 900 ms) of the left/right keys.
      if (!r.altControls) {
        // A negative key state marks a fresh press: it stamps the time and clears both double-tap
        // flags, so a press on either side cancels a pending tap on the other.
        if (GameState.keyStates[3] < 0) {
          GameState.leftPressTime = GameState.currentTime;
          GameState.leftDoubleTap = false;
          GameState.rightDoubleTap = false;
        }
        long interval;
        // A state of 1 within 900 ms of the stamped press switches to the faster rate sizes[3].
        if (GameState.keyStates[3] == 1 && (interval = System.currentTimeMillis() - GameState.leftPressTime) <= 900) {
          GameState.leftDoubleTap = true;
        }
        if (GameState.keyStates[4] < 0) {
          GameState.rightPressTime = GameState.currentTime;
          GameState.leftDoubleTap = false;
          GameState.rightDoubleTap = false;
        }
        if (GameState.keyStates[4] == 1 && (interval = System.currentTimeMillis() - GameState.rightPressTime) <= 900) {
          GameState.rightDoubleTap = true;
        }
      }
      if (GameState.keyStates[3] > 0) {
        if (GameState.leftDoubleTap) {
          if (GameState.keyStates[3] == 1) {
            GameState.triggerEffect(3);
          }
          turnRate = -r.sizes[3];
          r.turnSpeed = r.sizes[3];
        } else {
          turnRate = -r.sizes[2];
          r.turnSpeed = r.sizes[2];
        }
      } else if (GameState.keyStates[4] > 0) {
        if (GameState.rightDoubleTap) {
          if (GameState.keyStates[4] == 1) {
            GameState.triggerEffect(3);
          }
          turnRate = r.sizes[3];
          r.turnSpeed = r.sizes[3];
        } else {
          turnRate = r.sizes[2];
          r.turnSpeed = r.sizes[2];
        }
      }
      // Keys 5 and 6 are read after 3 and 4, so they override the turn set above; altControls
      // swaps which rate they use.
      if (GameState.keyStates[5] > 0) {
        if (GameState.keyStates[5] == 1) {
          GameState.triggerEffect(3);
        }
        if (r.altControls) {
          turnRate = -r.sizes[2];
          r.turnSpeed = r.sizes[2];
        } else {
          turnRate = -r.sizes[3];
          r.turnSpeed = r.sizes[3];
        }
      } else if (GameState.keyStates[6] > 0) {
        if (GameState.keyStates[6] == 1) {
          GameState.triggerEffect(3);
        }
        if (r.altControls) {
          turnRate = r.sizes[2];
          r.turnSpeed = r.sizes[2];
        } else {
          turnRate = r.sizes[3];
          r.turnSpeed = r.sizes[3];
        }
      }
      // enforce the brake
      if (GameState.keyStates[2] != 0) {
        r.targetSpeed = 0;
        r.level = -1;
        // The brake sound plays only on the frame flag bit 0 first gets set, not on every held
        // frame.
        if ((r.flags & 1) == 0) {
          GameState.playSound(9, 1);   // Play effects
        }
        r.flags |= 1;
        GameState.driveTime = 0;
      } else if ((r.flags & 1) != 0) {
        r.flags &= ~1;
        r.level = 0;
      }
      if (GameState.keyStates[7] < 0 || GameState.keyStates[1] < 0) {
        if (GameState.nitroCount > 0) {
          // Each press raises level by one, up to 2, spending one nitro; at level 2 a press only
          // restarts boostTimer.
          if (r.level < 1) {
            GameState.playSound(7, 1);
          } else if (r.level == 1) {
            GameState.playSound(8, 1);
          }       // Play effects
          if (r.level < 1) {
            r.level = 1;
            GameState.useNitro();
          } else if (r.level < 2) {
            r.level = r.level + 1;
            GameState.useNitro();
          }
          GameState.boostTimer = 0;                // reset nitro speed bonus timer
        }
        // Both keys are cleared so a held key cannot raise the level again next frame.
        GameState.keyStates[7] = 0;             // consume the key press
        GameState.keyStates[1] = 0;             // consume the key press
      }
    }
    // Boost levels are dropped until driveTime reaches 1500 ms.
    if (GameState.driveTime < 1500 && r.level >= 1 && r.level <= 3) {
      r.level = 0;
    }
    if (r.level >= 1) {
      GameState.boostTimer += elapsedMs;
    }
    // Level -1 while braking selects accels[0]; the length check leaves targetSpeed unchanged for
    // levels past the table.
    if (r.level + 1 < r.accels.length) {
      r.targetSpeed = r.accels[r.level + 1];
    }
    // Flag bit 2 without braking overrides the target: boosted levels are cut to three quarters,
    // otherwise a fixed speed is chosen by outMode.
    if ((r.flags & 4) != 0 && (r.flags & 1) == 0) {
      if (r.level >= 1) {
        r.targetSpeed = r.targetSpeed * 3 / 4;
      } else if (Racer.outMode == 2) {
        r.targetSpeed = 8533;
      } else {
        r.targetSpeed = 3556;
      }
    }
    // update the player vehicle
    r.update(elapsedMs, turnRate, true);
    // Speed is read in units of 256: effect 2 from 21760 up, effect 1 from 14592 up.
    if ((r.speed >> 8) > 84) {
      GameState.triggerEffect(2);
    } else if ((r.speed >> 8) > 56) {
      GameState.triggerEffect(1);
    }
    int surfaceCol;
    if ((surfaceCol = r.x + GameState.roadHalfWidth) < 0) {
      // Integer division truncates toward zero, so a negative offset is pushed one column lower to
      // stay out of range. -10 with lane width 100 gives -1 and returns below.
      surfaceCol = surfaceCol / GameState.laneWidth - 1;
    } else {
      surfaceCol = surfaceCol / GameState.laneWidth;
    }
    if (surfaceCol >= GameState.laneCount || surfaceCol < 0) {
      return;
    }
    // Lane masks hold column 0 in the highest bit. With 4 lanes, column 0 tests bit 3 and column 3
    // tests bit 0.
    if (((GameState.drivableLanes >> (GameState.laneCount - surfaceCol - 1)) & 1) == 0) {
      // lane not drivable
      GameState.triggerEffect(5);
      return;
    }
    if (((GameState.roughLanes >> (GameState.laneCount - surfaceCol - 1)) & 1) != 0) {
      GameState.triggerEffect(4);      // lane flagged in the second mask
    }
  }

  // Returns true when the two ranges overlap.
  public static boolean rangesOverlap(int rangeAStart, int rangeAEnd, int rangeBStart, int rangeBEnd) {
    int tmp;
    if (rangeAStart > rangeAEnd) {
      tmp = rangeAStart;
      rangeAStart = rangeAEnd;
      rangeAEnd = tmp;
    }
    if (rangeBStart > rangeBEnd) {
      tmp = rangeBStart;
      rangeBStart = rangeBEnd;
      rangeBEnd = tmp;
    }
    // Endpoints are ordered first, so either order works. A's end equal to B's start counts as
    // overlap; A's start equal to B's end does not.
    return rangeAStart < rangeBEnd && rangeAEnd >= rangeBStart;
  }

  // Draws four scaled corner sprites around the provided coordinates
  public static void drawQuad(int size,
                       int drawX,
                       int drawY,
                       int v1u,
                       int v1v,
                       int v2u,
                       int v2v,
                       int v3u,
                       int v3v,
                       int v4u,
                       int v4v) {
    // corner 1
    GameState.sprite.image = GameState.images[15];
    // Offsets scale by size/512: size 512 draws at the full offsets, 256 at half.
    int v1ub = v1u  * size >> 9;
    int v1vb = v1v  * size >> 9;
    GameState.prepareSprite();
    GameState.sprite.setFrame(17);
    GameState.sprite.setTransform(GameState.tick % 4);
    GameState.sprite.drawAt(drawX - v1ub, drawY - v1vb);
    // corner 2
    int v2ub = v2u * size >> 9;
    int v2vb = v2v * size >> 9;
    GameState.prepareSprite();
    GameState.sprite.setFrame(18);
    GameState.sprite.setTransform(GameState.tick % 4);
    GameState.sprite.drawAt(drawX - v2ub, drawY - v2vb);
    // corner 3
    int v3ub = v3u * size >> 9;
    int v3vb = v3v * size >> 9;
    GameState.prepareSprite();
    GameState.sprite.setFrame(18);
    // Corners 1 and 4 use frame 17 and corners 2 and 3 frame 18; they differ only by the offset
    // added to tick for the transform.
    GameState.sprite.setTransform((GameState.tick + 2) % 4);
    GameState.sprite.drawAt(drawX - v3ub, drawY - v3vb);
    // corner 4
    int v4ub = v4u * size >> 9;
    int v4vb = v4v * size >> 9;
    GameState.prepareSprite();
    GameState.sprite.setFrame(17);
    GameState.sprite.setTransform((GameState.tick + 1) % 4);
    GameState.sprite.drawAt(drawX - v4ub, drawY - v4vb);
  }

  // detects whether two spans, given as center and half-size, overlap
  public static final boolean boxesOverlap(int posA, int sizeA, int posB, int sizeB) {
    // Same asymmetry: A's right edge equal to B's left edge overlaps, A's left edge equal to B's
    // right edge does not.
    return !(posA + sizeA < posB - sizeB) && !(posA - sizeA >= posB + sizeB);
  }

  // Moves oldValue toward newValue by a step scaled by the two factors;
  // snaps to newValue when the step is zero or would overshoot.
  public static final int easeToward(int oldValue, int newValue, int elapsed, int maxElapsed) {
    int getNext;
    // The step is (newValue - oldValue) * elapsed * maxElapsed / 256000; from 0 toward 1000 with
    // 50 and 256 it is 50. A zero step, or one longer than the gap, snaps to newValue, so small
    // gaps finish instead of stalling.
    if ((Math.abs(newValue - oldValue)) >= Math.abs(getNext = ((((newValue - oldValue)) * elapsed) * maxElapsed / (256 * 1000))) && getNext != 0) {
      return oldValue + getNext;
    }
    return newValue;
  }

  /**
   * Set up the rivals and their stats for the current race mode.
   */
  public static void configureRivals() {
    int raceMode = GameState.options[2];
    if (raceMode != 0 && raceMode != 2 && raceMode != 3) {
      // Mode 1 sets one opponent but hides both rivals; any other mode changes nothing.
      if (raceMode == 1) {
        GameState.opponentCount = 1;
        GameState.rivals[0].visible = false;
        GameState.rivals[1].visible = false;
        return;
      }
      return;
    }

    Racer s = GameState.rivals[1];
    s.visible = false;

    s = GameState.rivals[0];
    // Only rivals[0] races in modes 0, 2 and 3; its type follows the opponent count.
    s.typeIndex = GameState.opponentCount - 1;
    s.visible = true;
    s.setTrackPosition(GameState.player.track, GameState.player.y, 4000);
    s.x = 0;
    s.state = 0;
    s.speed = 0;
    s.resetHealth();

    // Stats are scaled in place, so each call compounds on the values already there. Mode 2
    // triples stats[i][2] and halves stats[i][1] for every opponent.
    if (raceMode == 2) {
      for (int i = 0; i < GameState.opponentCount; i++) {
        Racer.stats[i][2] *= 3;
        Racer.stats[i][1] *= 50;
        Racer.stats[i][1] /= 100;
      }
      GameState.rivals[0].sizes[4] *= 200;
      GameState.rivals[1].sizes[4] *= 200;
      GameState.rivals[0].sizes[4] /= 100;
      GameState.rivals[1].sizes[4] /= 100;
      return;
    }
    if (raceMode == 3) {
      for (int i = 0; i < GameState.opponentCount; i++) {
        if (i != 0) {
          Racer.stats[i][2] /= 3;
        } else {
          // The first rival gets ten times stats[0][2], half of stats[0][1], and 350 as both
          // stats[0][5] and its starting stats[0][4].
          Racer.stats[0][2] *= 10;
          Racer.stats[0][1] *= 50;
          Racer.stats[0][1] /= 100;
          Racer.stats[0][5] = 350;
          Racer.stats[0][4] = Racer.stats[i][5];
        }
      }
      GameState.rivals[0].sizes[4] *= 200;
      GameState.rivals[0].sizes[4] /= 100;
      GameState.rivals[1].sizes[4] *= 200;
      GameState.rivals[1].sizes[4] /= 100;
    }
  }

  // calculate real distance between two vehicles along the looping track
  private static int trackDistance(Racer r1, Racer r2) {
    int newDist = 0;
    // Wraps the segment difference the shorter way round the loop, with one segment as 1000 units
    // to match y. With 20 segments, tracks 19 and 1 give 18000, which becomes -2000.
    if (Math.abs(newDist = (r1.track - r2.track) * 1000) > GameState.segmentCount * 1000 / 2) {
      if (newDist > 0) {
        newDist = newDist - GameState.segmentCount * 1000;
      } else {
        newDist = newDist + GameState.segmentCount * 1000;
      }
    }
    newDist += (r1.y - r2.y);
    return newDist;
  }

  // calculate distance between the previous positions of two vehicles
  private static int lateralDistance(Racer r1, Racer r2) {
    int newDist = 0;
    // Same wrap as trackDistance, but on the positions saved before the last move.
    if (Math.abs(newDist = (r1.prevTrack - r2.prevTrack) * 1000) > GameState.segmentCount * 1000 / 2) {
      if (newDist > 0) {
        newDist = newDist - GameState.segmentCount * 1000;
      } else {
        newDist = newDist + GameState.segmentCount * 1000;
      }
    }
    newDist += (r1.prevY - r2.prevY);
    return newDist;
  }

  /**
   * Rises fast and then flattens over 0..1<<bits, keeping the sign of v. With bits 8, 128 gives
   * 256 - 64 = 192, and 0 gives 0.
   */
  final public static int easeOut(int v, int bits) {
    final int s = v > 0 ? 1 : -1;
    v = Math.abs(v);
    final int one = 1 << bits;
    final int tmp = one - v;
    return (one - ((tmp * tmp) >> bits)) * s;
  }

  /**
   * With bits 8, 128 gives 256 - 96 = 160 and 256 gives 256; the sign of v is kept.
   */
  final public static int easeInOut(int v, int bits) {
    final int s = v > 0 ? 1 : -1;
    v = Math.abs(v);
    final int v2 = (v * v) >> bits;
    return (2 * v - (v + v2) / 2) * s;
  }

  // Moves a rival along with the player and hides it once it falls too far behind.
  private static void updateRival(Racer rival) {
    if (!rival.visible) {
      return;
    }
    if (rival.flags == 1) {
      // Stick to the player while the shake value grows; hide once it passes 200.
      rival.y = GameState.player.y;
      rival.x = GameState.player.x;
      rival.track = GameState.player.track;
      // The added step is 5 per 50 ms frame and the total then grows by a third, so the rival
      // disappears within a few frames.
      rival.shake += 5 * GameState.frameMs / 50;
      rival.shake *= 4;
      rival.shake /= 3;
      if (rival.shake > 200) {
        rival.visible = false;
        rival.flags = 0;
      }
    } else {
      // Advance by half of the player's spin step, wrapping around the track.
      if ((GameState.player.spinStep * 1) / 2 > 0) {
        // Previous positions are saved before moving so lateralDistance can compare them.
        rival.prevY = rival.y;
        rival.prevTrack = rival.track;
        rival.prevX = rival.x;
        rival.y += (GameState.player.spinStep * 1) / 2;
        rival.spinStep = (GameState.player.spinStep * 1) / 2;
        rival.lateral = 0;
        if (rival.y >= 1000) {
          rival.y -= 1000;
          rival.track = rival.track + 1;
          if (rival.track >= GameState.segmentCount) {
            rival.track -= GameState.segmentCount;
          }
        }
      }
      // Hidden once more than one segment behind the player. For spawn types 1 and 4, turnSpeed is
      // the index of its entry in objectPositions, which is parked at -4096.
      if (trackDistance(rival, GameState.player) < -1000) {
        rival.visible = false;
        if (rival.spawnType == 4 || rival.spawnType == 1) {
          GameState.objectPositions[rival.turnSpeed] = -4096;
        }
      }
    }
  }

  // Adds the bonus racer to the list when it is ahead of rearRacer within lookAhead
  public static final int addNearbyRival(Racer rearRacer, Racer[] toward, int others, int lookAhead) {
    final int behind;
    // Returns the new count; toward must have room for one more entry.
    if ((behind = trackDistance(GameState.bonusRacer, rearRacer)) >= 0 && behind < lookAhead) {
      toward[others++] = GameState.bonusRacer;
    }
    return others;
  }

  // Active racers pace the player, fall back behind it, or rejoin the race
  private static void updateRivalAi(Racer rival, int elapsedMs) {
    if (!rival.visible) {
      return;
    }

    // Rival destroyed.  Put it back at the player's position
    if (rival.getHealth() <= 0 && rival.visible) {
      rival.setTrackPosition(GameState.player.track, GameState.player.y, 0);
      return;
    } else {
      if (GameState.currentLap > GameState.lapCount) {
        rival.speed = rival.targetSpeed  = GameState.player.speed;
        // race has ended.  keep pacing the car
        rival.update(elapsedMs, 0, false);
        rival.tilt = -1;
        return;
      }
    }
    // The following are used for deriving information about our target
    final int accel = GameState.player.accels[1];
    final int accelTop = GameState.player.accels[3];
    final int playerSpeed = GameState.player.speed;
    final int playerX = GameState.player.x;
    // stats[type][0] scales the player's accels[1] in 256ths: 256 matches it, 320 gives 1.25
    // times.
    final int maxSpeed = accel * Racer.stats[rival.typeIndex][0] >> 8;
    rival.updateSlots((rival.state == 1 ||  rival.state == 4));
    final int trackDist = rival.getPlayerDistance();

    // Target x position chosen by the states below
    int targetX = 0;
    final int tempSelection = Racer.playerSlot;
    final byte sideExit = GameState.segmentCurves[rival.track];
    int rand1 = 0;
    int rand2 = 0;

    // Running average of the player's speed, restarted after about three seconds
    if (GameState.paceWindowMs > 3000) {
      GameState.paceWindowMs = 0;
      GameState.paceSamples = 0;
      GameState.paceSpeedSum = 0;
    }
    GameState.paceWindowMs += elapsedMs;
    GameState.paceSamples++;
    GameState.paceSpeedSum += GameState.player.speed;
    int avgPace = -1;
    if (GameState.paceSamples != 0) {
      avgPace = GameState.paceSpeedSum / GameState.paceSamples;
    }

    switch (rival.state) {
      case 0:
        if (!GameState.eventRacer.visible) {
          if (trackDist < 2000) {
            GameState.rivalAway = false;
          } else {
            GameState.rivalAway = true;
          }
        }
        rival.targetSpeed = maxSpeed;
        boolean willUseBoost;
        // The boost slot is tried only once spinTimer reaches stats[type][3]; the timer resets
        // only when the rival reaches that slot's x.
        if (willUseBoost = rival.spinTimer >= Racer.stats[rival.typeIndex][3] && rival.getOpponentDistance() > 0 && (GameState.player.flags & 2) == 0 && rival.mode == 0) {
          targetX = Racer.findClosestFreeSlot(tempSelection);
        } else {
          targetX = Racer.findClosestFreeSlot(Racer.slotSel);
        }
        // No free slot: keep the current position
        if (targetX == -1) {
          targetX = rival.x;
        } else {
          targetX = Racer.slotCenters[targetX];
        }
        rival.update(elapsedMs, rival.steerToward(targetX, rival.sizes[2], elapsedMs), false);
        if (rival.x == targetX && willUseBoost) {
          rival.spinTimer = 0;
        } else {
          rival.spinTimer += elapsedMs;
        }
        rival.markStopped();
        rival.checkRaceEnd();
        break;

      case 1:
        int trackSep;
        if (!GameState.eventRacer.visible) {
          GameState.rivalAway = false;
        }
        trackSep = rival.getOpponentDistance();
        short rivalSizeX1 = rival.sizes[5];
        short rivalSizeX2 = GameState.player.sizes[5];
        rival.addTime(elapsedMs);
        rival.addBoost(elapsedMs);
        // Player in mode 9: go back to state 0 and steer to a free slot
        if (GameState.player.mode == 9) {
          rival.state = 0;
          if ((targetX = Racer.findClosestFreeSlot(Racer.slotSel)) >= 0) {
            targetX = Racer.slotCenters[targetX];
          } else {
            targetX = rival.x;
          }
          rival.update(elapsedMs, rival.steerToward(targetX, rival.sizes[2], elapsedMs), false);
        }  else {
          // compare us head to head with the player
            if (playerSpeed <= maxSpeed) {
              if (rangesOverlap(rival.x - rivalSizeX1 / 2, rival.x + rivalSizeX1 / 2, playerX -
                      rivalSizeX2 / 2, playerX + rivalSizeX2 / 2)) {
                if ((targetX = Racer.findClosestFreeSlot(Racer.slotSel)) >= 0) {
                  targetX = Racer.slotCenters[targetX];
                } else {
                  targetX = rival.x;
                }
                rival.update(elapsedMs, rival.steerToward(targetX, rival.sizes[2], elapsedMs), false);
                rival.setTrackPosition(GameState.player.track, GameState.player.y, trackSep);
              } else {
                rival.state = 0;
                rival.speed = rival.targetSpeed = accel;
                rival.update(elapsedMs, 0, false);
              }
            } else if (GameState.options[2] != 1 && GameState.options[2] != 2 && (GameState.options[2] != 3 || rival.typeIndex != 0)
                    && ((rival.flags & 4) != 0 || rival.isFinished())) {
              // fall back behind the player
              rival.update(elapsedMs, 0, false);
              // Falls back 200 units per second; at -250 the rival respawns and waits in state 4.
              trackSep -= 200 * elapsedMs / 1000;
              rival.setTrackPosition(GameState.player.track, GameState.player.y, trackSep);
              if (trackSep <= -250) {
                rival.spawnRival(false);
                rival.state = 4;
                rival.extra = 0;
                return;
              }
            } else {
              if (playerSpeed > accel) {
                if ((targetX = Racer.findClosestFreeSlot(Racer.slotSel)) >= 0) {
                  targetX = Racer.slotCenters[targetX];
                } else {
                  targetX = rival.x;
                }
                rival.update(elapsedMs, rival.steerToward(targetX, rival.sizes[2], elapsedMs), false);
                // Maps the player's speed between accel and accelTop to a pace offset from -20 to
                // -250. At accelTop the ratio is 1024, giving -20 - 230 = -250, the same threshold
                // the respawn check below uses.
                final int paceOffset = -20 + (-230 * ((playerSpeed - accel << 10) / (accelTop - accel)) >> 10);
                trackSep = rival.computeSteerAngle(elapsedMs, trackSep, paceOffset);
                // Mode 1 and the first rival in mode 3 are held at -250 and so never reach the
                // respawn below.
                if (GameState.options[2] == 1 || (rival.typeIndex == 0 && GameState.options[2] == 3)) {
                  if (trackSep <= -250) {
                    trackSep = -250;
                  }
                  rival.setTrackPosition(GameState.player.track, GameState.player.y, trackSep);
                  return;
                } else {
                  rival.setTrackPosition(GameState.player.track, GameState.player.y, trackSep);
                }
                if (trackSep <= -250 && playerSpeed == accelTop) {
                  rival.spawnRival(false);
                  rival.state = 4;
                  rival.extra = 0;
                  return;
                }
              } else {
                if (rival.cooldown > 0) {
                  rival.cooldown -= elapsedMs;
                  if (rival.cooldown < 0) {
                    rival.cooldown = 0;
                  }
                  targetX = rival.x;
                } else {
                  if (sideExit != 0) {
                    // In a curve, head for the outermost free slot on our side of the player
                    int slot = rival.x < playerX ? 0 : Racer.slotCount - 1;
                    if ((slot = Racer.findClosestFreeSlot(slot)) >= 0) {
                      targetX = Racer.slotCenters[slot];
                    } else {
                      targetX = playerX;
                    }
                  } else if (!Racer.slotFree[Racer.slotSel] && Racer.playerSlot != Racer.slotSel) {
                    // selected slot is taken: path ourselves on an alternate
                    if ((targetX = Racer.findClosestFreeSlot(Racer.slotSel)) == -1) {
                      targetX = playerX;
                    } else {
                      targetX =  Racer.slotCenters[targetX];
                    }
                  } else if (rival.canBoost() && trackSep == 0) {
                    targetX = playerX;
                  } else {
                    // keep 300 to 400 units of sideways distance from the player
                    if (Math.abs(rival.x - playerX) > 400
                            || Math.abs(rival.x - playerX) < 300) {
                      if (rival.x > playerX) {
                        targetX = playerX + 300;
                      } else {
                        targetX = playerX - 300;
                      }
                    } else {
                      targetX = rival.x;
                    }
                    // Keep the car inside the road, which is half as wide on flagged segments
                    final int worldWidth = GameState.roadHalfWidth;
                    // Segment flag 16 halves the road width, and the rival's own width sizes[5] is
                    // kept off each edge.
                    final int worldWidthOps = (GameState.segmentFlags[rival.track] & 16) != 0 ? worldWidth >> 1 : worldWidth;
                    final int trackRoom = worldWidthOps - rival.sizes[5];
                    if (targetX < -trackRoom) {
                      targetX = -trackRoom;
                    }
                    if (targetX > trackRoom) {
                      targetX = trackRoom;
                    }
                  }
                }
                // attempt to steer toward target
                rival.update(elapsedMs, rival.steerToward(targetX, rival.sizes[2], elapsedMs), false);
                trackSep = rival.computeSteerAngle(elapsedMs, trackSep, 0);
                rival.setTrackPosition(GameState.player.track, GameState.player.y, trackSep);
                // tilt with the curve direction
                if (sideExit > 0) {
                  rival.tilt = -1;
                }
                if (sideExit < 0) {
                  rival.tilt = 1;
                }
              }
            }
          }
        break;

      case 3:
        if (GameState.options[2] == 1) {
          // The rival waits until it is 8 segments or less ahead; this difference is not wrapped
          // around the loop.
          if (rival.track - GameState.player.track > 8) {
            break;
          } else {
            rival.state = 0;
            return;
          }
        } else {
          if (!GameState.eventRacer.visible) {
            GameState.rivalAway = true;
          }
          // Wait ahead of the player; rejoin once its average pace reaches ours and no other rival is racing
          rival.track = (GameState.player.track + 17) % GameState.segmentCount;
          rival.y = 0;
          boolean isRacing = false;
          for (int i = 0; i < 2; i++) {
            if (GameState.rivals[i].visible) {
              if (GameState.rivals[i].state != 3 && GameState.rivals[i].state != 4) {
                isRacing = true;
              }
            }
          }
          // Stays parked while the player's average speed is under this rival's maxSpeed or
          // another visible rival is in a state other than 3 or 4.
          if (avgPace < maxSpeed || isRacing) {
            break;
          }
          rival.track = (GameState.player.track + 8) % GameState.segmentCount;
          rival.y = 0;
          rival.state = 0;
        }
        break;

      case 4:
        rival.boostTime = 0;
        rival.setTrackPosition(GameState.player.track, GameState.player.y, -500);
        // Set the position of the car as we're moving back to the track
        if((targetX = Racer.findClosestFreeSlot(Racer.slotSel)) >= 0) {
          rival.x = Racer.slotCenters[targetX];
        } else {
          rival.x = 0;
        }
        // Count the timer up while the player is fast, down three times as quickly otherwise
        if (GameState.player.speed > 10666) {
          rival.extra += elapsedMs;
        } else {
          rival.extra -= elapsedMs * 3;
        }
        boolean isRacing = false;
        // Another rival still racing blocks the return
        for (int i = 0; i < 2; i++) {
          if (GameState.rivals[i].visible) {
            if (GameState.rivals[i].state != 3 && GameState.rivals[i].state != 4) {
              isRacing = true;
            }
          }
        }
        if (GameState.eventRacer.visible) {
          isRacing = true;
        }
        // targetX still holds the slot index here, so the rival returns only when a free slot
        // exists; it reenters 250 behind in state 1.
        if (!isRacing && targetX >= 0 && rival.extra <= 0) {
          rival.setTrackPosition(GameState.player.track, GameState.player.y, -250);
          rival.state = 1;
        }
        break;

      default:
        break;
    }
  }
}
