public final class MenuScreens {
  public static int tickCount = 0;
  public static int stepCount = 0;
  public static int activeIndex;
  public static short[] shortValues;
  // Double-tap steering: time of the last fresh left/right press and the faster-turn flags.
  public static long leftPressTime, rightPressTime;
  public static boolean leftDoubleTap, rightDoubleTap;
  // Running average of the player's speed kept by updateRivalAi.
  public static int paceWindowMs, paceSamples, paceSpeedSum;

  // Per-frame update of the player's racer: steering, braking, nitro and lane checks.
  private static void updatePlayer(int elapsedMs) {
    Racer r = GameState.playerRacer;
    r.visible = true;
    r.prevLean = r.lean;
    if (GameState.transitionPending) {
      return;
    }
    // In mode 3 the player's race also ends once stats[0][4] reaches zero; configureRivals sets it
    // to 350 for that mode.
    if (GameState.lapCount > GameState.lapTotal || (GameState.settings[2] == 3 && Racer.stats[0][4] <= 0)) {
      // Race over for the player: coast to a stop and idle out.
      if (GameState.doubleScoreTimer > 0) {
        GameState.doubleScoreTimer = 0;
      }
      GameState.boostTimer = 0;
      if (r.speed > 0) {
        // Coasting loses accels[1] of speed for every 1500 ms of frame time; speed is clamped at
        // zero below.
        r.speed -= r.accels[1] * elapsedMs / 1500;
        r.accelStep = -(r.accels[1] * elapsedMs / 1500);
      }
      if (r.speed < 0) {
        r.speed = 0;
      }
      r.action = 0;
      r.actionTime = 0;
      r.flags |= 1;
      r.update(elapsedMs, 0, false);
      // Moves lean one step per frame toward -2 and holds it there.
      if (r.lean < -2) {
        r.lean = -2;
      } else if (r.lean != -2) {
        r.lean--;
      }
      return;
    }
    if (r.action == 9) {
      // Mode 9: stop the racer and reset the view values.
      r.speed = 0;
      r.gear = 0;
      GameState.boostTimer = 0;
      GameState.baseSpeed = 300;
      // baseSpeedFx and scaleB are baseSpeed and scaleA times 256 (300 * 256 = 76800, 128 * 256 = 32768); change
      // them together.
      GameState.baseSpeedFx = 76800;
      GameState.scaleA = 128;
      GameState.scaleB = 32768;
      GameState.cameraX = 0;
      GameState.cameraY = 0;
      return;
    }
    int turnRate = 0;                       // turn sign * rate of turn
    if (GameState.screen == 44 && r.action != 5 && r.action != 6 && (r.flags & 2) == 0) {
      // Detect a quick re-press (within 900 ms) of the left/right keys.
      if (!r.altStyle) {
        // A negative key state marks a fresh press: it stamps the time and clears both double-tap
        // flags, so a press on either side cancels a pending tap on the other.
        if (GameState.keysPrev[3] < 0) {
          leftPressTime = GameState.startMillis;
          leftDoubleTap = false;
          rightDoubleTap = false;
        }
        long interval;
        // A state of 1 within 900 ms of the stamped press switches to the faster rate sizes[3].
        if (GameState.keysPrev[3] == 1 && (interval = System.currentTimeMillis() - leftPressTime) <= 900) {
          leftDoubleTap = true;
        }
        if (GameState.keysPrev[4] < 0) {
          rightPressTime = GameState.startMillis;
          leftDoubleTap = false;
          rightDoubleTap = false;
        }
        if (GameState.keysPrev[4] == 1 && (interval = System.currentTimeMillis() - rightPressTime) <= 900) {
          rightDoubleTap = true;
        }
      }
      if (GameState.keysPrev[3] > 0) {
        if (leftDoubleTap) {
          if (GameState.keysPrev[3] == 1) {
            GameState.onRaceEvent(3);
          }
          turnRate = -r.sizes[3];
          r.steerStrength = r.sizes[3];
        } else {
          turnRate = -r.sizes[2];
          r.steerStrength = r.sizes[2];
        }
      } else if (GameState.keysPrev[4] > 0) {
        if (rightDoubleTap) {
          if (GameState.keysPrev[4] == 1) {
            GameState.onRaceEvent(3);
          }
          turnRate = r.sizes[3];
          r.steerStrength = r.sizes[3];
        } else {
          turnRate = r.sizes[2];
          r.steerStrength = r.sizes[2];
        }
      }
      // Keys 5 and 6 are read after 3 and 4, so they override the turn set above; altStyle
      // swaps which rate they use.
      if (GameState.keysPrev[5] > 0) {
        if (GameState.keysPrev[5] == 1) {
          GameState.onRaceEvent(3);
        }
        if (r.altStyle) {
          turnRate = -r.sizes[2];
          r.steerStrength = r.sizes[2];
        } else {
          turnRate = -r.sizes[3];
          r.steerStrength = r.sizes[3];
        }
      } else if (GameState.keysPrev[6] > 0) {
        if (GameState.keysPrev[6] == 1) {
          GameState.onRaceEvent(3);
        }
        if (r.altStyle) {
          turnRate = r.sizes[2];
          r.steerStrength = r.sizes[2];
        } else {
          turnRate = r.sizes[3];
          r.steerStrength = r.sizes[3];
        }
      }
      // enforce the brake
      if (GameState.keysPrev[2] != 0) {
        r.targetSpeed = 0;
        r.gear = -1;
        // The brake sound plays only on the frame flag bit 0 first gets set, not on every held
        // frame.
        if ((r.flags & 1) == 0) {
          GameState.playEffect(9, 1);   // Play effects
        }
        r.flags |= 1;
        GameState.boostTimer = 0;
      } else if ((r.flags & 1) != 0) {
        r.flags &= ~1;
        r.gear = 0;
      }
      if (GameState.keysPrev[7] < 0 || GameState.keysPrev[1] < 0) {
        if (GameState.nitroCount > 0) {
          // Each press raises gear by one, up to 2, spending one nitro; at gear 2 a press only
          // restarts collisionGap.
          if (r.gear < 1) {
            GameState.playEffect(7, 1);
          } else if (r.gear == 1) {
            GameState.playEffect(8, 1);
          }       // Play effects
          if (r.gear < 1) {
            r.gear = 1;
            GameState.updateBoost();
          } else if (r.gear < 2) {
            r.gear++;
            GameState.updateBoost();
          }
          GameState.collisionGap = 0;                // reset nitro speed bonus timer
        }
        // Both keys are cleared so a held key cannot raise the gear again next frame.
        GameState.keysPrev[7] = 0;             // consume the key press
        GameState.keysPrev[1] = 0;             // consume the key press
      }
    }
    // Boost levels are dropped until boostTimer reaches 1500 ms.
    if (GameState.boostTimer < 1500 && r.gear >= 1 && r.gear <= 3) {
      r.gear = 0;
    }
    if (r.gear >= 1) {
      GameState.collisionGap += elapsedMs;
    }
    // Level -1 while braking selects accels[0]; the length check leaves targetSpeed unchanged for
    // levels past the table.
    if (r.gear + 1 < r.accels.length) {
      r.targetSpeed = r.accels[r.gear + 1];
    }
    // Flag bit 2 without braking overrides the target: boosted levels are cut to three quarters,
    // otherwise a fixed speed is chosen by outMode.
    if ((r.flags & 4) != 0 && (r.flags & 1) == 0) {
      if (r.gear >= 1) {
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
      GameState.onRaceEvent(2);
    } else if ((r.speed >> 8) > 56) {
      GameState.onRaceEvent(1);
    }
    int surfaceCol;
    if ((surfaceCol = r.lateral + GameState.gaugeSweep) < 0) {
      // Integer division truncates toward zero, so a negative offset is pushed one column lower to
      // stay out of range. -10 with lane width 100 gives -1 and returns below.
      surfaceCol = surfaceCol / GameState.gearStep - 1;
    } else {
      surfaceCol = surfaceCol / GameState.gearStep;
    }
    if (surfaceCol >= GameState.gearCount || surfaceCol < 0) {
      return;
    }
    // Lane masks hold column 0 in the highest bit. With 4 lanes, column 0 tests bit 3 and column 3
    // tests bit 0.
    if (((GameState.gearMaskLow >> (GameState.gearCount - surfaceCol - 1)) & 1) == 0) {
      // lane not drivable
      GameState.onRaceEvent(5);
      return;
    }
    if (((GameState.gearMaskHigh >> (GameState.gearCount - surfaceCol - 1)) & 1) != 0) {
      GameState.onRaceEvent(4);      // lane flagged in the second mask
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
    GameState.animB.chunk = GameState.pakChunks[15];
    // Offsets scale by size/512: size 512 draws at the full offsets, 256 at half.
    int v1ub = v1u  * size >> 9;
    int v1vb = v1v  * size >> 9;
    GameState.clipToRoad();
    GameState.animB.play(17);
    GameState.animB.advance(GameState.frameCount % 4);
    GameState.animB.draw(drawX - v1ub, drawY - v1vb);
    // corner 2
    int v2ub = v2u * size >> 9;
    int v2vb = v2v * size >> 9;
    GameState.clipToRoad();
    GameState.animB.play(18);
    GameState.animB.advance(GameState.frameCount % 4);
    GameState.animB.draw(drawX - v2ub, drawY - v2vb);
    // corner 3
    int v3ub = v3u * size >> 9;
    int v3vb = v3v * size >> 9;
    GameState.clipToRoad();
    GameState.animB.play(18);
    // Corners 1 and 4 use frame 17 and corners 2 and 3 frame 18; they differ only by the offset
    // added to frameCount for the transform.
    GameState.animB.advance((GameState.frameCount + 2) % 4);
    GameState.animB.draw(drawX - v3ub, drawY - v3vb);
    // corner 4
    int v4ub = v4u * size >> 9;
    int v4vb = v4v * size >> 9;
    GameState.clipToRoad();
    GameState.animB.play(17);
    GameState.animB.advance((GameState.frameCount + 1) % 4);
    GameState.animB.draw(drawX - v4ub, drawY - v4vb);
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
    int raceMode = GameState.settings[2];
    if (raceMode != 0 && raceMode != 2 && raceMode != 3) {
      // Mode 1 sets one opponent but hides both rivals; any other mode changes nothing.
      if (raceMode == 1) {
        GameState.trafficTypeCount = 1;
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
    s.typeIndex = GameState.trafficTypeCount - 1;
    s.visible = true;
    s.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, 4000);
    s.lateral = 0;
    s.aiState = 0;
    s.speed = 0;
    s.resetHealth();

    // Stats are scaled in place, so each call compounds on the values already there. Mode 2
    // triples stats[i][2] and halves stats[i][1] for every opponent.
    if (raceMode == 2) {
      for (int i = 0; i < GameState.trafficTypeCount; i++) {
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
      for (int i = 0; i < GameState.trafficTypeCount; i++) {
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
    // to match progress. With 20 segments, tracks 19 and 1 give 18000, which becomes -2000.
    if (Math.abs(newDist = (r1.trackIndex - r2.trackIndex) * 1000) > GameState.trackLength * 1000 / 2) {
      if (newDist > 0) {
        newDist = newDist - GameState.trackLength * 1000;
      } else {
        newDist = newDist + GameState.trackLength * 1000;
      }
    }
    newDist += (r1.progress - r2.progress);
    return newDist;
  }

  // calculate distance between the previous positions of two vehicles
  private static int lateralDistance(Racer r1, Racer r2) {
    int newDist = 0;
    // Same wrap as trackDistance, but on the positions saved before the last move.
    if (Math.abs(newDist = (r1.prevTrackIndex - r2.prevTrackIndex) * 1000) > GameState.trackLength * 1000 / 2) {
      if (newDist > 0) {
        newDist = newDist - GameState.trackLength * 1000;
      } else {
        newDist = newDist + GameState.trackLength * 1000;
      }
    }
    newDist += (r1.prevProgress - r2.prevProgress);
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
      // Stick to the player while the bounce value grows; hide once it passes 200.
      rival.progress = GameState.playerRacer.progress;
      rival.lateral = GameState.playerRacer.lateral;
      rival.trackIndex = GameState.playerRacer.trackIndex;
      // The added step is 5 per 50 ms frame and the total then grows by a third, so the rival
      // disappears within a few frames.
      rival.bounce += 5 * GameState.frameStep / 50;
      rival.bounce *= 4;
      rival.bounce /= 3;
      if (rival.bounce > 200) {
        rival.visible = false;
        rival.flags = 0;
      }
    } else {
      // Advance by half of the player's spin step, wrapping around the track.
      if ((GameState.playerRacer.spinStep * 1) / 2 > 0) {
        // Previous positions are saved before moving so lateralDistance can compare them.
        rival.prevProgress = rival.progress;
        rival.prevTrackIndex = rival.trackIndex;
        rival.prevLateral = rival.lateral;
        rival.progress += (GameState.playerRacer.spinStep * 1) / 2;
        rival.spinStep = (GameState.playerRacer.spinStep * 1) / 2;
        rival.lateralStep = 0;
        if (rival.progress >= 1000) {
          rival.progress -= 1000;
          rival.trackIndex = rival.trackIndex + 1;
          if (rival.trackIndex >= GameState.trackLength) {
            rival.trackIndex -= GameState.trackLength;
          }
        }
      }
      // Hidden once more than one segment behind the player. For spawn types 1 and 4, steerStrength is
      // the index of its entry in segmentObjects, which is parked at -4096.
      if (trackDistance(rival, GameState.playerRacer) < -1000) {
        rival.visible = false;
        if (rival.auxByte == 4 || rival.auxByte == 1) {
          GameState.segmentObjects[rival.steerStrength] = -4096;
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
      rival.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, 0);
      return;
    } else {
      if (GameState.lapCount > GameState.lapTotal) {
        rival.speed = rival.targetSpeed  = GameState.playerRacer.speed;
        // race has ended.  keep pacing the car
        rival.update(elapsedMs, 0, false);
        rival.lean = -1;
        return;
      }
    }
    // The following are used for deriving information about our target
    final int accel = GameState.playerRacer.accels[1];
    final int accelTop = GameState.playerRacer.accels[3];
    final int playerSpeed = GameState.playerRacer.speed;
    final int playerX = GameState.playerRacer.lateral;
    // stats[type][0] scales the player's accels[1] in 256ths: 256 matches it, 320 gives 1.25
    // times.
    final int maxSpeed = accel * Racer.stats[rival.typeIndex][0] >> 8;
    rival.updateSlots((rival.aiState == 1 ||  rival.aiState == 4));
    final int trackDist = rival.getPlayerDistance();

    // Target x position chosen by the states below
    int targetX = 0;
    final int tempSelection = Racer.playerSlotStatic;
    final byte sideExit = GameState.segmentDx[rival.trackIndex];
    int rand1 = 0;
    int rand2 = 0;

    // Running average of the player's speed, restarted after about three seconds
    if (paceWindowMs > 3000) {
      paceWindowMs = 0;
      paceSamples = 0;
      paceSpeedSum = 0;
    }
    paceWindowMs += elapsedMs;
    paceSamples++;
    paceSpeedSum += GameState.playerRacer.speed;
    int avgPace = -1;
    if (paceSamples != 0) {
      avgPace = paceSpeedSum / paceSamples;
    }

    switch (rival.aiState) {
      case 0:
        if (!GameState.copRacer.visible) {
          if (trackDist < 2000) {
            GameState.finishReady = false;
          } else {
            GameState.finishReady = true;
          }
        }
        rival.targetSpeed = maxSpeed;
        boolean willUseBoost;
        // The boost slot is tried only once spareCounter reaches stats[type][3]; the timer resets
        // only when the rival reaches that slot's x.
        if (willUseBoost = rival.spareCounter >= Racer.stats[rival.typeIndex][3] && rival.getOpponentDistance() > 0 && (GameState.playerRacer.flags & 2) == 0 && rival.action == 0) {
          targetX = Racer.findClosestFreeSlot(tempSelection);
        } else {
          targetX = Racer.findClosestFreeSlot(Racer.slotSelStatic);
        }
        // No free slot: keep the current position
        if (targetX == -1) {
          targetX = rival.lateral;
        } else {
          targetX = Racer.slotCenters[targetX];
        }
        rival.update(elapsedMs, rival.steerToward(targetX, rival.sizes[2], elapsedMs), false);
        if (rival.lateral == targetX && willUseBoost) {
          rival.spareCounter = 0;
        } else {
          rival.spareCounter += elapsedMs;
        }
        rival.markStopped();
        rival.checkRaceEnd();
        break;

      case 1:
        int trackSep;
        if (!GameState.copRacer.visible) {
          GameState.finishReady = false;
        }
        trackSep = rival.getOpponentDistance();
        short rivalSizeX1 = rival.sizes[5];
        short rivalSizeX2 = GameState.playerRacer.sizes[5];
        rival.addTime(elapsedMs);
        rival.addBoost(elapsedMs);
        // Player in action 9: go back to state 0 and steer to a free slot
        if (GameState.playerRacer.action == 9) {
          rival.aiState = 0;
          if ((targetX = Racer.findClosestFreeSlot(Racer.slotSelStatic)) >= 0) {
            targetX = Racer.slotCenters[targetX];
          } else {
            targetX = rival.lateral;
          }
          rival.update(elapsedMs, rival.steerToward(targetX, rival.sizes[2], elapsedMs), false);
        }  else {
          // compare us head to head with the player
            if (playerSpeed <= maxSpeed) {
              if (rangesOverlap(rival.lateral - rivalSizeX1 / 2, rival.lateral + rivalSizeX1 / 2, playerX -
                      rivalSizeX2 / 2, playerX + rivalSizeX2 / 2)) {
                if ((targetX = Racer.findClosestFreeSlot(Racer.slotSelStatic)) >= 0) {
                  targetX = Racer.slotCenters[targetX];
                } else {
                  targetX = rival.lateral;
                }
                rival.update(elapsedMs, rival.steerToward(targetX, rival.sizes[2], elapsedMs), false);
                rival.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, trackSep);
              } else {
                rival.aiState = 0;
                rival.speed = rival.targetSpeed = accel;
                rival.update(elapsedMs, 0, false);
              }
            } else if (GameState.settings[2] != 1 && GameState.settings[2] != 2 && (GameState.settings[2] != 3 || rival.typeIndex != 0)
                    && ((rival.flags & 4) != 0 || rival.isFinished())) {
              // fall back behind the player
              rival.update(elapsedMs, 0, false);
              // Falls back 200 units per second; at -250 the rival respawns and waits in state 4.
              trackSep -= 200 * elapsedMs / 1000;
              rival.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, trackSep);
              if (trackSep <= -250) {
                rival.spawnRival(false);
                rival.aiState = 4;
                rival.spareValue = 0;
                return;
              }
            } else {
              if (playerSpeed > accel) {
                if ((targetX = Racer.findClosestFreeSlot(Racer.slotSelStatic)) >= 0) {
                  targetX = Racer.slotCenters[targetX];
                } else {
                  targetX = rival.lateral;
                }
                rival.update(elapsedMs, rival.steerToward(targetX, rival.sizes[2], elapsedMs), false);
                // Maps the player's speed between accel and accelTop to a pace offset from -20 to
                // -250. At accelTop the ratio is 1024, giving -20 - 230 = -250, the same threshold
                // the respawn check below uses.
                final int paceOffset = -20 + (-230 * ((playerSpeed - accel << 10) / (accelTop - accel)) >> 10);
                trackSep = rival.computeSteerAngle(elapsedMs, trackSep, paceOffset);
                // Mode 1 and the first rival in mode 3 are held at -250 and so never reach the
                // respawn below.
                if (GameState.settings[2] == 1 || (rival.typeIndex == 0 && GameState.settings[2] == 3)) {
                  if (trackSep <= -250) {
                    trackSep = -250;
                  }
                  rival.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, trackSep);
                  return;
                } else {
                  rival.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, trackSep);
                }
                if (trackSep <= -250 && playerSpeed == accelTop) {
                  rival.spawnRival(false);
                  rival.aiState = 4;
                  rival.spareValue = 0;
                  return;
                }
              } else {
                if (rival.recoverTime > 0) {
                  rival.recoverTime -= elapsedMs;
                  if (rival.recoverTime < 0) {
                    rival.recoverTime = 0;
                  }
                  targetX = rival.lateral;
                } else {
                  if (sideExit != 0) {
                    // In a curve, head for the outermost free slot on our side of the player
                    int slot = rival.lateral < playerX ? 0 : Racer.slotCountStatic - 1;
                    if ((slot = Racer.findClosestFreeSlot(slot)) >= 0) {
                      targetX = Racer.slotCenters[slot];
                    } else {
                      targetX = playerX;
                    }
                  } else if (!Racer.slotFree[Racer.slotSelStatic] && Racer.playerSlotStatic != Racer.slotSelStatic) {
                    // selected slot is taken: path ourselves on an alternate
                    if ((targetX = Racer.findClosestFreeSlot(Racer.slotSelStatic)) == -1) {
                      targetX = playerX;
                    } else {
                      targetX =  Racer.slotCenters[targetX];
                    }
                  } else if (rival.canBoost() && trackSep == 0) {
                    targetX = playerX;
                  } else {
                    // keep 300 to 400 units of sideways distance from the player
                    if (Math.abs(rival.lateral - playerX) > 400
                            || Math.abs(rival.lateral - playerX) < 300) {
                      if (rival.lateral > playerX) {
                        targetX = playerX + 300;
                      } else {
                        targetX = playerX - 300;
                      }
                    } else {
                      targetX = rival.lateral;
                    }
                    // Keep the car inside the road, which is half as wide on flagged segments
                    final int worldWidth = GameState.gaugeSweep;
                    // Segment flag 16 halves the road width, and the rival's own width sizes[5] is
                    // kept off each edge.
                    final int worldWidthOps = (GameState.segmentType[rival.trackIndex] & 16) != 0 ? worldWidth >> 1 : worldWidth;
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
                rival.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, trackSep);
                // lean with the curve direction
                if (sideExit > 0) {
                  rival.lean = -1;
                }
                if (sideExit < 0) {
                  rival.lean = 1;
                }
              }
            }
          }
        break;

      case 3:
        if (GameState.settings[2] == 1) {
          // The rival waits until it is 8 segments or less ahead; this difference is not wrapped
          // around the loop.
          if (rival.trackIndex - GameState.playerRacer.trackIndex > 8) {
            break;
          } else {
            rival.aiState = 0;
            return;
          }
        } else {
          if (!GameState.copRacer.visible) {
            GameState.finishReady = true;
          }
          // Wait ahead of the player; rejoin once its average pace reaches ours and no other rival is racing
          rival.trackIndex = (GameState.playerRacer.trackIndex + 17) % GameState.trackLength;
          rival.progress = 0;
          boolean isRacing = false;
          for (int i = 0; i < 2; i++) {
            if (GameState.rivals[i].visible) {
              if (GameState.rivals[i].aiState != 3 && GameState.rivals[i].aiState != 4) {
                isRacing = true;
              }
            }
          }
          // Stays parked while the player's average speed is under this rival's maxSpeed or
          // another visible rival is in a state other than 3 or 4.
          if (avgPace < maxSpeed || isRacing) {
            break;
          }
          rival.trackIndex = (GameState.playerRacer.trackIndex + 8) % GameState.trackLength;
          rival.progress = 0;
          rival.aiState = 0;
        }
        break;

      case 4:
        rival.boostTime = 0;
        rival.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, -500);
        // Set the position of the car as we're moving back to the track
        if((targetX = Racer.findClosestFreeSlot(Racer.slotSelStatic)) >= 0) {
          rival.lateral = Racer.slotCenters[targetX];
        } else {
          rival.lateral = 0;
        }
        // Count the timer up while the player is fast, down three times as quickly otherwise
        if (GameState.playerRacer.speed > 10666) {
          rival.spareValue += elapsedMs;
        } else {
          rival.spareValue -= elapsedMs * 3;
        }
        boolean isRacing = false;
        // Another rival still racing blocks the return
        for (int i = 0; i < 2; i++) {
          if (GameState.rivals[i].visible) {
            if (GameState.rivals[i].aiState != 3 && GameState.rivals[i].aiState != 4) {
              isRacing = true;
            }
          }
        }
        if (GameState.copRacer.visible) {
          isRacing = true;
        }
        // targetX still holds the slot index here, so the rival returns only when a free slot
        // exists; it reenters 250 behind in state 1.
        if (!isRacing && targetX >= 0 && rival.spareValue <= 0) {
          rival.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, -250);
          rival.aiState = 1;
        }
        break;

      default:
        break;
    }
  }
}
