/*
 * Models one track entity (the player, rivals and other kinds selected by kind) as a position and
 * a motion state. The position is a segment index plus progress 0..999 inside that segment, with a
 * signed lateral offset across the road. The motion state covers a speed chasing targetSpeed, a
 * height that can leave the ground, and a timed action that pushes or shakes the entity. update
 * integrates speed, steering, track advance and jumps; tick plays out the current action and sets
 * the off-road bit; render and renderPlayer project the result through GameState.drawQueue onto a
 * 176-pixel-wide view. The static slot arrays form one shared lane-occupancy picture: updateSlots
 * rebuilds it and findClosestFreeSlot reads it when spawnRival places a rival. Per-type values
 * such as health, boost cap, timer limit and place live in the shared stats rows picked by
 * typeIndex.
 */
import javax.microedition.lcdui.Image;

// Track entity (player, rivals and other kinds): movement physics, AI helpers and rendering
public final class Racer {

    /**
     * Selects branches throughout: kind 0 takes the player steering path in update and gets the
     * off-road timer in tick, kinds 1 and 3 have health and a marker, and kind 5 draws the patrol
     * sprite with its line.
     */
    public byte kind;
    /**
     * Bit 1 adds 15 to body frame numbers, bit 2 is set by update when the entity leaves the
     * ground and cleared on landing, and bit 4 is set by tick while isOffRoad holds.
     */
    public int flags;
    public boolean visible;
    /**
     * Set to -1 by reset and 0 by spawnRival; checkPlayerCaughtUp sets 1 and checkFarAhead sets 3,
     * while 4 suppresses the health bar in render.
     */
    public int aiState;
    /**
     * Row into stats for this entity; reset stores -1, which makes getHealth return 100 and makes
     * render skip kind 1 entirely.
     */
    public int typeIndex;
    /**
     * Read by index: 0 and 1 divide the steer and return rates, 2 sets the lean thresholds, 5 is
     * the body width used for edges, slots and overlap, and 7 and 8 offset side effects.
     */
    public short[] sizes;
    public byte auxByte;

    /**
     * Slot 0 is the base used while slowing down; slot gear+1 is the base used while speeding up.
     */
    public int[] accelRates;
    public int[] targetSpeeds;
    public boolean altStyle;
    public byte gear;
    public int speed;
    public int accelStep;
    public int progressStep;
    public int targetSpeed;
    /**
     * Steering accumulator held within -32768..32768, where either end means full lock.
     */
    public int steerAccum;
    public int steerStrength;
    public int lateralStep;
    public int lastLateralStep;
    /**
     * Ranges -2..2; render and renderPlayer turn it into a sprite column as 2 - lean, so -2 picks
     * column 4 and 2 picks column 0.
     */
    public byte lean;
    public byte prevLean;
    public int trackIndex;
    public int prevTrackIndex;
    public int lateral;
    public int prevLateral;
    /**
     * Kept in 0..999 by advanceTrack, which carries every 1000 into trackIndex.
     */
    public int progress;
    public int prevProgress;
    /**
     * Absolute height; advanceTrack also shifts it by the segment slope for each segment crossed.
     */
    public int height;
    public int elevation;
    /**
     * Stored as segment slope times 16 while grounded, and lowered toward -1360 while falling.
     */
    public int pitch;
    public int slope;
    /**
     * Reduced by update to 0, 1 or 2, so a body frame row is always one of three blocks of five.
     */
    public byte pitchFrame;
    public int verticalSpeed;
    public int bounce;
    public boolean landed;
    public int offRoadTime;
    public int skidTime;
    /**
     * Action codes run by tick: 1 pushes along the track, 2 shakes, 3 to 6 push sideways, 7 and 8
     * wreck the entity, 9 throws it back and then resets it; 0 is none.
     */
    public byte action;
    /**
     * A value of -1 marks an action that has just begun, which tick uses to fire its start sound
     * or vibration once.
     */
    public int actionTime;
    public int actionForce;
    public boolean recoiling;
    public byte hitSide;
    public byte wobbleX;
    public byte wobbleY;
    public int startSpeed;
    /**
     * -1 means not started; armTimer moves it to 0 and isFinished compares it with
     * stats[typeIndex][2].
     */
    public int timer;
    public int boostTime;
    public int blockTimer;
    public int recoverTime;
    public int rejoinDelay;

    public SpriteAnimator[] parts;
    public Image[][] images;
    public int[][] framePixels;
    public int[] frameWidths;
    public int[] frameHeights;
    public int[] frameOffXs;
    public int[] frameOffYs;

    /**
     * Columns used here: 0 speed factor in 1/256 units, 1 boost cap, 2 timer limit, 4 current
     * health, 5 maximum health, 6 place, where a negative value stops the lead count in
     * spawnRival.
     */
    public static int[][] stats;
    /**
     * Counts milliseconds of the player's current off-road spell and is restarted on the first
     * off-road tick.
     */
    public static int playerOffRoadTime;
    public static int attackTime;
    /**
     * These arrays hold 4 slots, so laneCount must not exceed 4.
     */
    public static int[] slotCenters = new int[4];
    /**
     * Per-slot result of the last updateSlots run; slotFree is its negation for the first
     * slotCountStatic entries.
     */
    public static boolean[] slotTaken = new boolean[4];
    public static boolean[] slotFree = new boolean[4];
    /**
     * Lane count copied by updateSlots; every slot loop stops here rather than at the array
     * length.
     */
    public static int slotCountStatic;
    public static int slotSelStatic;
    /**
     * Slot index containing the player, kept from the previous call whenever the player does not
     * fit wholly in any slot.
     */
    public static int playerSlotStatic;
    /**
     * Scratch list filled by addBonusRacerIfNear inside updateSlots; its return value says how
     * many entries are valid.
     */
    public static Racer[] nearbyRacers = new Racer[16];
    /**
     * Set only by isOffRoad, to 2 when the body crosses the edge and 1 when the centre is past it;
     * it keeps its last value while on the road, and updateSkid reads it.
     */
    public static byte outMode;
    /**
     * Running sum of every sideways nudge applied to any entity; nothing here resets it.
     */
    public static int totalShiftStatic = 0;

    public Racer(int kind, int partCount) {
        this.kind = (byte) kind;
        this.parts = null;
        // With partCount 0, parts stays null, and every method here that draws through parts would
        // then fail.
        if (partCount > 0) {
            this.parts = new SpriteAnimator[partCount];
            for (int i = 0; i < partCount; i++) {
                this.parts[i] = new SpriteAnimator();
            }
        }
        // accelRates and targetSpeeds are indexed by gear+1, and targetSpeeds[3] is read by spawnRival.
        this.accelRates = new int[7];
        this.targetSpeeds = new int[7];
        this.altStyle = false;
    }


    // Plays a frame scaled to elapsed/duration; returns true once the last frame is reached
    private static boolean placePart(SpriteAnimator part, int frame, int x, int y, int elapsed, int duration) {
        boolean clamped = false;
        part.play(frame);
        // The frame is chosen in proportion to elapsed/duration within the sequence's entries.
        // Example: 10 entries, elapsed 200 of 400 gives entry 5; elapsed 400 gives 10, which is
        // clamped to 9 and reported as finished. duration must be nonzero.
        int span = part.entryLimit - part.entry;
        int offset;
        if ((offset = elapsed * span / duration) > span - 1) {
            offset = span - 1;
            clamped = true;
        }
        part.seekEntry(offset);
        part.draw(x, y);
        return clamped;
    }


    /**
     * Projects the entity through the camera data for drawQueue slot index, picks a sprite frame
     * from kind, action and lean, and draws it; kinds 1, 2 and 3 then get action effects, a health
     * bar and a skid trail.
     */
    public final void render(int index) {
        // Kind 1 with no stats row assigned is never drawn, so every stats lookup below has a
        // valid typeIndex.
        if (!visible || (kind == 1 && typeIndex < 0)) {
            return;
        }

        // Left at -1 unless the stretched-strip path draws the body; only then can the kind 6 quad
        // follow.
        int drawnScale = -1;
        // progress stays in 0..999, so these per-index deltas are interpolated across the current
        // segment; index picks one entry from each block of 20 in drawQueue.
        int baseX = GameState.drawQueue[80 + index] * progress / 1000;
        int baseY = GameState.drawQueue[100 + index] * progress / 1000;
        int baseZ = GameState.drawQueue[120 + index] * progress / 1000;
        int worldX = baseX + lateral;
        int camX = worldX + GameState.drawQueue[20 + index];
        int depth = baseY + GameState.drawQueue[40 + index];
        int worldZ = baseZ + GameState.drawQueue[60 + index];
        // Keeps every projection below from dividing by zero when the entity sits exactly at the
        // camera plane.
        if (depth == 0) {
            depth = 1;
        }
        // 88 is the horizontal centre of a 176-wide screen. Example: camX 100, projScale 256, depth
        // 512 gives 88 + 50 = 138.
        int screenX = 88 + camX * GameState.projScale / depth;
        int screenY = GameState.viewHeight - worldZ * GameState.projScale / depth;
        // 512 means native size: depth 640 gives 512, depth 1280 gives 256, which draws at half
        // size. Anything at 512 or above is drawn unscaled.
        int scale = 327680 / depth;
        // Wreck actions 7 and 8 or zero health select the wreck drawing path below, except for
        // kinds 4 and 5.
        int hideFlag = (kind != 5 && kind != 4 && (action == 7 || action == 8 || getHealth() <= 0)) ? 1 : 0;
        int frameId = 0;
        int statIndex = 0;
        int flip = 0;
        // Each listed kind sets statIndex to -1, so the stats-sprite block below runs only for
        // kinds outside 1..6.
        if (kind == 5) {
            statIndex = -1;
        } else if (kind == 4 || kind == 6) {
            statIndex = -1;
            frameId = 0;
        } else if (kind == 2) {
            frameId = 0;
            statIndex = -1;
        } else if (kind == 3) {
            if (recoiling || action == 1 || action == 2 || action == 0) {
                // Body frames form rows of five per pitchFrame with a column of 2 - lean. Example:
                // pitchFrame 1, lean -1, flag bit 1 clear gives 5 + 3 = 8; with the bit set it
                // gives 23.
                frameId = pitchFrame * 5 + (2 - lean) + ((flags & 1) != 0 ? 15 : 0);
            } else if (action == 3 || action == 4) {
                if (actionTime > 0 && actionTime < 200) {
                    frameId = action == 3 ? 31 : 30;
                } else {
                    frameId = pitchFrame * 5 + (2 - lean) + ((flags & 1) != 0 ? 15 : 0);
                }
            } else if (action == 7 || action == 8) {
                if (actionTime < 80) {
                    frameId = action == 8 ? 31 : 30;
                } else {
                    frameId = action == 7 ? 9 : 7;
                }
            }
            statIndex = -1;
        } else if (kind == 1) {
            if (recoiling || action == 1 || action == 2 || action == 0) {
                if (lean == 0) {
                    frameId = 0;
                } else if (lean == 1) {
                    frameId = 1;
                } else if (lean == -1) {
                    frameId = 1;
                    flip = 1;
                }
            } else if (action == 3 || action == 4) {
                // For kind 1, sideways hits use frame 1 or 2, and action 3 inverts the flip so the
                // sprite faces the other way.
                if (altStyle) {
                    frameId = 1;
                    flip = 1;
                } else {
                    frameId = 1;
                    if (actionTime > 0 && actionTime < 200) {
                        frameId = 2;
                    }
                }
                if (action == 3) {
                    flip = flip == 0 ? 1 : 0;
                }
            } else if (action == 7 || action == 8) {
                if (altStyle) {
                    if (actionTime < 66) {
                        frameId = 8;
                        if (action == 8) {
                            frameId = 6;
                        }
                    } else if (actionTime < 132) {
                        frameId = 9;
                        if (action == 8) {
                            frameId = 5;
                        }
                    } else {
                        frameId = 33;
                        if (action == 8) {
                            frameId = 32;
                        }
                    }
                } else {
                    // Wrecks flip the frame while actionTime is below 80, then switch to a
                    // per-side wreck frame.
                    if (actionTime < 80) {
                        frameId = 2;
                        if (action == 8) {
                            flip = 1;
                        }
                    } else {
                        frameId = 7;
                        if (action == 7) {
                            frameId = 9;
                        }
                    }
                }
            }
            statIndex = -1;
        }

        if (index <= 5 && hideFlag == 0 && statIndex >= 0) {
            int srcW, srcH, offX, offY;
            // Shifting by 9 divides by 512. Example: a 40-pixel sprite at scale 256 becomes 20
            // pixels; a very distant one is held at 1 pixel so the strip draw has something to
            // scale.
            if (scale < 512) {
                srcW = GameState.spriteW[0][statIndex] * scale >> 9;
                srcH = GameState.spriteH[0][statIndex] * scale >> 9;
                offX = GameState.spriteOffX[0][statIndex] * scale >> 9;
                offY = GameState.spriteOffY[0][statIndex] * scale >> 9;
                if (srcW < 1) srcW = 1;
                if (srcH < 1) srcH = 1;
            } else {
                srcW = GameState.spriteW[0][statIndex];
                srcH = GameState.spriteH[0][statIndex];
                offX = GameState.spriteOffX[0][statIndex];
                offY = GameState.spriteOffY[0][statIndex];
            }

            GameState.drawStretchedStrip(GameState.pixelBuf, GameState.spritePixels[0][statIndex], srcW, srcH, GameState.spriteW[0][statIndex], GameState.spriteH[0][statIndex], screenX, screenY - bounce, offX, offY, flip, GameState.drawQueue[140 + index]);
        }

        // liftedZ adds elevation, so the body sprites below are lifted while airborne; screenY above
        // ignores it.
        int liftedZ = worldZ + elevation;
        int liftedY = GameState.viewHeight - liftedZ * GameState.projScale / depth;

        // The wreck frames appear once actionTime reaches 80, or at once in altStyle; variantIdx
        // switches to entry 1 after actionTime passes 160.
        if (hideFlag != 0 && (actionTime >= 80 || altStyle)) {
            int variantIdx = actionTime - 80 <= 80 ? 0 : 1;
            if (kind == 3) {
                parts[1].chunk = GameState.pakChunks[15];
                parts[1].play(frameId);
                parts[1].seekEntry(variantIdx);
                parts[1].draw(screenX, liftedY);
            } else if (kind == 1) {
                if (altStyle) {
                    // In altStyle the wrecked kind 1 is drawn with the player's first part rather
                    // than its own.
                    GameState.drawSprite(GameState.playerRacer.parts[0], frameId, screenX, liftedY);
                } else {
                    parts[0].chunk = GameState.pakChunks[15];
                    parts[0].play(frameId);
                    parts[0].seekEntry(variantIdx);
                    parts[0].draw(screenX, liftedY);
                }
            }
        } else if (kind == 3) {
            parts[0].chunk = GameState.pakChunks[27];
            GameState.drawSprite(parts[0], frameId, screenX, liftedY);
        } else if (kind == 4 || kind == 2 || kind == 1 || kind == 6) {
            int frameW;
            int frameH;
            int offX;
            int offY;
            if (scale < 512) {
                frameW = frameWidths[frameId] * scale >> 9;
                frameH = frameHeights[frameId] * scale >> 9;
                offX = frameOffXs[frameId] * scale >> 9;
                offY = frameOffYs[frameId] * scale >> 9;
                if (frameW < 1) frameW = 1;
                if (frameH < 1) frameH = 1;
            } else {
                // Near entities are clamped to 512, which also makes the later kind 6 quad check
                // fail and the skid check pass.
                scale = 512;
                frameW = frameWidths[frameId];
                frameH = frameHeights[frameId];
                offX = frameOffXs[frameId];
                offY = frameOffYs[frameId];
                // Only kinds 1, 2, 4 and 6 reach this branch, so in practice only kind 1 takes the
                // player's bounce here.
                if (kind == 1 || kind == 3) {
                    liftedY -= GameState.playerRacer.bounce;
                }
            }
            GameState.drawStretchedStrip(GameState.pixelBuf, framePixels[frameId], frameW, frameH, frameWidths[frameId], frameHeights[frameId], screenX, liftedY - bounce, offX, offY, flip, GameState.drawQueue[140 + index]);
            drawnScale = scale;
        } else if (kind == 5) {
            GameState.clipToRoad();
            SpriteAnimator part = GameState.patrolRacer.parts[0];
            // The sway phase steps once every 5 units of raceTime and repeats after 256 steps; a
            // pending transition freezes it at phase 0.
            int phase = (int) (Math.abs(GameState.raceTime) / 5L % 256L);
            if (GameState.transitionPending) phase = 0;
            int sway = GameState.lookupSin(phase) * 10 >> 12;
            if (GameState.showLines) {
                int lineOn = (GameState.frameCount & 1) == 0 ? 1 : 0;
                // Only the colour 16711680 blinks on alternate frames; any other colour, or a
                // pending transition, keeps the line drawn every frame.
                if (GameState.lineColor != 16711680) lineOn = 1;
                if (GameState.transitionPending) lineOn = 1;
                // The marker end is projected like the body but with markerLateral in place of
                // this entity's lateral.
                int baseXL = GameState.drawQueue[80 + index] * progress / 1000;
                int worldXL = baseXL + GameState.markerLateral;
                int camXL = worldXL + GameState.drawQueue[20 + index];
                int markerX = 88 + camXL * GameState.projScale / depth;
                if (lineOn != 0) {
                    GameState.graphics.setColor(GameState.lineColor);
                    for (int k = 0; k < 2; k++) {
                        // Two adjacent one-pixel lines give a two-pixel-wide beam from the sprite
                        // to just above the player.
                        GameState.graphics.drawLine(screenX + k, liftedY + sway, markerX + k, GameState.playerScreenY - 8);
                    }
                }
                if (GameState.aimMarkerAnim.sequenceIndex >= 0 && !GameState.aimMarkerAnim.finished) {
                    GameState.aimMarkerAnim.draw(markerX, GameState.playerScreenY - 8);
                }
            }
            part.finished = false;
            part.draw(screenX, liftedY + sway);
        }

        // The quad is drawn only when the stretched path drew this kind 6 entity below native
        // size.
        if (kind == 6 && drawnScale > 0 && drawnScale < 512) {
            MenuScreens.drawQuad(drawnScale, screenX, liftedY, 10, 38, 12, 38, 17, 37, 21, 36);
        }

        if (kind == 3 || kind == 2 || kind == 1) {
            if (action == 3 || action == 4 || action == 7 || action == 8) {
                int effectFrame = 0;
                if (action == 3) effectFrame = 11;
                else if (action == 4) effectFrame = 12;
                else if (action == 7) effectFrame = 14;
                else if (action == 8) effectFrame = 13;
                // The hit effect plays over the first 400 ms of the action, and only while the
                // player itself has a nonzero actionTime.
                if (effectFrame != 0 && actionTime < 400 && GameState.playerRacer.actionTime > 0) {
                    placePart(GameState.playerRacer.parts[1], effectFrame, screenX, liftedY, actionTime, 400);
                }
            }
            if (kind != 2 && kind != 0 && aiState != 4) {
                drawHealthBar(index);
            }
            // Skid trails are drawn only for near entities that reached native scale.
            if (kind != 2 && scale == 512) {
                updateSkid(screenX, liftedY);
            }
        }
    }

    /**
     * Draws the marker above a kind 1 or 3 entity and a health bar scaled to its remaining health;
     * when the entity is off the left or right edge it blinks an arrow instead.
     */
    private void drawHealthBar(int index) {
        // Nothing is drawn once lapCount passes lapTotal (race over), the same gate used by update and tick.
        if (GameState.lapCount > GameState.lapTotal || !visible || typeIndex < 0) {
            return;
        }

        int baseX = GameState.drawQueue[80 + index] * progress / 1000;
        int baseY = GameState.drawQueue[100 + index] * progress / 1000;
        int baseZ = GameState.drawQueue[120 + index] * progress / 1000;
        int worldX = baseX + lateral;
        int camX = worldX + GameState.drawQueue[20 + index];
        int depth = baseY + GameState.drawQueue[40 + index];
        int worldZ = baseZ + GameState.drawQueue[60 + index];
        int liftedZ = worldZ + elevation;

        if (depth == 0) {
            depth = 1;
        }

        int screenX = 88 + camX * GameState.projScale / depth;
        // Uses liftedZ, so the marker and bar rise with an airborne entity.
        int screenY = GameState.viewHeight - liftedZ * GameState.projScale / depth;

        int scale = 327680 / depth;
        if (getHealth() <= 0) {
            return;
        }

        boolean drawAllowed = true;
        boolean showBar = kind == 1 || kind == 3;

        boolean inRange;
        int dist;
        // dist is positive when this entity is ahead of the player, in 1000 units per segment; the
        // bar is shown only from level up to 1.2 segments ahead.
        if ((dist = getPlayerDistance()) < 0 || dist > 1200) {
            inRange = false;
        } else {
            inRange = true;
        }

        if (showBar) {
            // frameMillis modulo 100 below 50 gives a blink on for half of every 100 ms.
            boolean blink = (GameState.frameMillis % 100L) < 50L;
            if (kind == 1) {
                GameState.graphics.setColor(16711680);
            } else {
                GameState.graphics.setColor(255);
            }

            // Entities more than a quarter segment behind the player get neither arrow nor marker.
            if (dist >= -250) {
                // off-screen entities get an edge arrow instead of a marker
                if (screenX >= 176 && !GameState.transitionPending) {
                    drawAllowed = false;
                    // Arrows blink only for entities level with or behind the player, at fixed
                    // spots at the bottom corners of the screen.
                    if (blink && dist <= 0) {
                        screenX = 164;
                        screenY = 156;
                        GameState.fillTriangle(164, 162, 164, 150, 176, 156);
                    }
                } else if (screenX <= 0 && !GameState.transitionPending) {
                    drawAllowed = false;
                    if (blink && dist <= 0) {
                        screenX = 12;
                        screenY = 156;
                        GameState.fillTriangle(12, 162, 12, 150, 0, 156);
                    }
                } else if (kind == 1) {
                    int place = stats[typeIndex][6];
                    int seq = 3 + place;
                    // For places 0..2 the marker alternates between two entries each frame; from
                    // place 3 on it stays on entry 0.
                    int markerEntry = place > 2 ? 0 : (GameState.frameCount & 1);

                    // In mode 3 an in-range rival shows only the bar; an out-of-range one shows a
                    // type-specific marker, 17 for type 0 and 19 otherwise.
                    if (GameState.settings[2] == 3) {
                        if (inRange) {
                            seq = -1;
                        } else {
                            seq = typeIndex == 0 ? 17 : 19;
                            markerEntry = 0;
                        }
                    }

                    if (seq != -1) {
                        GameState.racerHudAnim.play(seq);
                        GameState.racerHudAnim.seekEntry(markerEntry);
                        GameState.racerHudAnim.draw(screenX, screenY + (-32 * scale >> 9));
                    }
                }
            }
        }

        if (!GameState.transitionPending && showBar && drawAllowed && inRange) {
            int barY = screenY + (-32 * scale >> 9);
            int seq;
            if (GameState.settings[2] == 3) {
                seq = typeIndex == 0 ? 18 : 20;
            } else {
                seq = 15;
            }

            GameState.drawSprite(GameState.racerHudAnim, seq, screenX, barY);
            // Frame 16's height is the full bar length; fillLength is health scaled into it. Example:
            // health 50, max 100, height 20 gives 10. stats[typeIndex][5] must be nonzero.
            GameState.racerHudAnim.play(16);

            int barLength = GameState.racerHudAnim.getFrameHeight();
            int fillLength = getHealth() * barLength / stats[typeIndex][5];

            // The bar is drawn through a clip fillLength pixels tall across the full 176-pixel
            // width, and the clip is restored afterwards.
            GameState.clipToRoad();

            if (fillLength > 0) {
                GameState.clipRect(0, barY - barLength / 2 - fillLength, 176, fillLength);
                GameState.racerHudAnim.draw(screenX, barY);
            }

            GameState.clipToRoad();
        }
    }

    /**
     * Draws the player at a fixed screen column of 88 plus wobble, so only the vertical position
     * comes from the track projection; sequence choice depends on landing, boost, airborne state,
     * the current action and lean.
     */
    public final void renderPlayer(int index) {
        int baseY = GameState.drawQueue[100 + index] * progress / 1000;
        int baseZ = GameState.drawQueue[120 + index] * progress / 1000;
        int depthA = baseY + GameState.drawQueue[40 + index];
        int worldZA = baseZ + GameState.drawQueue[60 + index];

        int screenXA = 88 + wobbleX;
        int screenYA = GameState.viewHeight - worldZA * GameState.projScale / depthA + wobbleY;

        boolean showIdle = false;
        boolean showExtra = false;

        // landed is a one-shot set by update on touchdown; clearing it here starts sequence 15
        // only once per landing.
        if (landed) {
            parts[1].play(15);
            landed = false;
            showIdle = true;
        } else if (parts[1].sequenceIndex == 15 && !parts[1].finished) {
            showIdle = true;
        } else if (GameState.boostTimer > 300) {
            if (gear < 2) {
                // The boost sequences restart when boostTimer is exactly 4000, or when action is 0
                // and a sequence above 6 has finished.
                if (GameState.boostTimer == 4000 || (action == 0 && parts[1].sequenceIndex > 6 && parts[1].finished)) {
                    if (!altStyle) {
                        parts[1].play(5);
                    } else {
                        parts[1].play(5);
                    }
                    parts[2].play(5);
                }
                showIdle = true;
            } else {
                if (GameState.boostTimer == 4000 || (action == 0 && parts[1].sequenceIndex > 6 && parts[1].finished)) {
                    parts[1].play(6);
                    parts[2].play(5);
                }
                showIdle = true;
            }
        } else if (GameState.boostTimer > 0 && (flags & 4) == 0) {
            if (parts[2].sequenceIndex != 5) {
                parts[2].play(5);
            }
            if (!parts[2].finished) {
                showExtra = true;
            }
        }

        // While airborne the overlay uses sequence 16 in altStyle, or the lean column 2 - lean
        // otherwise.
        if ((flags & 2) != 0) {
            if (altStyle) {
                parts[1].play(16);
            } else {
                parts[1].play(2 - lean);
            }
            parts[1].draw(screenXA, screenYA);
        }

        if (parts[3].chunk != null && !parts[3].finished) {
            // The mark is offset from the player by offsetX and offsetY scaled by offsetScale/40,
            // with Y inverted.
            int markX = screenXA + GameState.offsetX * GameState.offsetScale / 40;
            int markY = screenYA - GameState.offsetY * GameState.offsetScale / 40;
            parts[3].draw(markX, markY);
        }

        int bodyFrame;
        int liftedZ = worldZA + elevation;
        int sxB = 88 + wobbleX;
        int syB = GameState.viewHeight - liftedZ * GameState.projScale / depthA + wobbleY;
        // render for kind 5 ends its line and places its marker at playerScreenY - 8.
        GameState.playerScreenY = syB;

        bodyFrame = pitchFrame * 5 + (2 - lean) + ((flags & 1) != 0 ? 15 : 0);

        int sxC;
        if (GameState.tunnelDrawn) {
            int altIdx;
            // In a tunnel only the first row is used and the column is 1 - lean held at 0 or more.
            // Example: lean 2 gives -1, clamped to 0; lean -2 gives 3.
            if ((altIdx = 2 - lean - 1) < 0) {
                altIdx = 0;
            }
            bodyFrame = altIdx + ((flags & 1) != 0 ? 15 : 0);
            sxC = sxB;
        } else if (altStyle && (flags & 2) != 0) {
            bodyFrame = 30;
            sxC = sxB;
        } else if (altStyle && gear >= 1 && lean == 0) {
            bodyFrame = 30;
            sxC = sxB;
        } else {
            sxC = sxB;
        }

        // A recoiling entity skips the action poses and is drawn with the plain body frame.
        if (action != 0 && !recoiling) {
            if (action == 1) {
                parts[0].play(bodyFrame);
                parts[0].draw(sxB, syB - bounce);
            } else if (action == 3 || action == 4) {
                int bodyFrame2;
                if (altStyle) {
                    bodyFrame2 = 8;
                    if (action == 3) bodyFrame2 = 6;
                } else if (actionTime >= 0 && actionTime < 200) {
                    bodyFrame2 = 30;
                    if (action == 3) bodyFrame2 = 31;
                } else {
                    // Past the first 200 ms the sideways pose falls back to the lean -1 column, or
                    // to the lean 1 column for action 4.
                    bodyFrame2 = pitchFrame * 5 + 3;
                    if (action == 4) {
                        bodyFrame2 = pitchFrame * 5 + 1;
                    }
                }
                parts[0].play(bodyFrame2);
                parts[0].draw(sxB, syB - bounce);
                if (GameState.boostTimer <= 0) {
                    int sideFrame = 11;
                    if (action == 4) sideFrame = 12;
                    if (actionTime < 400) {
                        placePart(GameState.playerRacer.parts[1], sideFrame, sxB, syB, actionTime, 400);
                    }
                }
                updateSkid(sxB, syB - bounce);
            } else if (action == 5 || action == 6) {
                int bodyFrame3;
                if (altStyle) {
                    bodyFrame3 = 8;
                    if (action == 5) bodyFrame3 = 6;
                } else if (actionTime < 175) {
                    bodyFrame3 = action == 5 ? 31 : 30;
                } else {
                    // From 175 ms on the lean is forced to the push side, so both this frame and
                    // the later lean-based overlays match the push.
                    if (action == 5) {
                        lean = -1;
                    } else {
                        lean = 1;
                    }
                    bodyFrame3 = pitchFrame * 5 + (2 - lean) + ((flags & 1) != 0 ? 15 : 0);
                }
                GameState.drawSprite(parts[0], bodyFrame3, sxB, syB);
                if (actionTime < 175) {
                    int sideFrame2;
                    int sideDir;
                    if (action == 5) {
                        sideFrame2 = 11;
                        sideDir = -1;
                    } else {
                        sideFrame2 = 12;
                        sideDir = 1;
                    }
                    if (GameState.boostTimer <= 0) {
                        // sizes[7] and sizes[8] give the effect offset, mirrored by sideDir so
                        // each side's effect appears on its own side.
                        placePart(GameState.playerRacer.parts[1], sideFrame2, sxB + sizes[7] * sideDir, syB + sizes[8] * sideDir, actionTime, 175);
                    }
                }
                updateSkid(sxB, syB - bounce);
            } else if (action == 2) {
                GameState.drawSprite(parts[0], pitchFrame * 5 + (2 - lean) + ((flags & 1) != 0 ? 15 : 0), sxB, syB - bounce);
                if (actionTime < 560) {
                    int sideIdx;
                    int sideFrame3;
                    if (hitSide == 1) {
                        sideIdx = -1;
                        sideFrame3 = 11;
                    } else {
                        sideIdx = 1;
                        sideFrame3 = 12;
                    }
                    if (GameState.boostTimer <= 0) {
                        placePart(GameState.playerRacer.parts[1], sideFrame3, sxB + sizes[7] * sideIdx, syB + sizes[8] * sideIdx, actionTime, 560);
                    }
                }
                updateSkid(sxB, syB - bounce);
            } else if (action == 9) {
                int showSide = 1;
                int sideFrame4 = 13;
                if (lateral < 0) sideFrame4 = 14;
                int turnFrame;
                if (altStyle) {
                    if (actionTime < 146) {
                        turnFrame = 8;
                        if (lateral > 0) turnFrame = 6;
                    } else if (actionTime < 292) {
                        turnFrame = 9;
                        if (lateral > 0) turnFrame = 5;
                    } else {
                        turnFrame = 33;
                        if (lateral > 0) turnFrame = 32;
                    }
                } else if (actionTime < 176) {
                    turnFrame = 30;
                    if (lateral < 0) turnFrame = 31;
                } else {
                    turnFrame = 9;
                    if (lateral < 0) turnFrame = 7;
                    parts[1].play(turnFrame);
                    parts[1].seekEntry(1);
                    parts[1].draw(sxB, syB);
                    showSide = 0;
                }
                if (showSide != 0) {
                    GameState.drawSprite(parts[0], turnFrame, sxB, syB);
                }
                int sideTime;
                // The side effect starts 176 ms into action 9 and plays over the next 586 ms.
                if (actionTime >= 176 && (sideTime = actionTime - 176) < 586) {
                    int sideOff = -40;
                    if (altStyle) sideOff = 0;
                    placePart(GameState.playerRacer.parts[1], sideFrame4, sxB, syB + sideOff, sideTime, 586);
                }
                updateSkid(sxB, syB - bounce);
            }
        } else {
            parts[0].play(bodyFrame);
            parts[0].draw(sxB, syB - bounce);
            updateSkid(sxB, syB - bounce);
            if (altStyle) {
                if (bodyFrame < 30) {
                    // Shifts the overlay by 3 pixels per column from centre. Example: frame 8 is
                    // column 3, giving +3; column 0 gives -6. In altStyle, frames 30 and above
                    // keep it centred.
                    sxC = sxB + (bodyFrame % 5 - 2) * 3;
                }
            } else {
                sxC = sxB + (bodyFrame % 5 - 2) * 3;
            }
        }

        if (Math.abs(lean) == 2 && !altStyle) {
            // The lean sprite restarts when the lean first reaches 2 in magnitude or flips between
            // -2 and 2, so it does not restart every frame.
            if (lean == 2 && (parts[4].sequenceIndex != 1 || Math.abs(prevLean) != 2)) {
                parts[4].play(1);
            } else if (lean == -2 && (parts[4].sequenceIndex != 0 || Math.abs(prevLean) != 2)) {
                parts[4].play(0);
            }
            parts[4].draw(sxB, syB);
        }

        // A full lean during a strong boost hides the idle overlay.
        if (Math.abs(lean) == 2 && GameState.boostTimer > 300 && !altStyle) {
            showIdle = false;
        }

        if ((showIdle && action != 9 && (flags & 2) == 0) || showExtra) {
            int exX = 0;
            int exY = 0;
            if (GameState.boostTimer > 300) {
                if (!altStyle) {
                    // During boost the overlay drifts 5 pixels per lean step against the lean, or
                    // rises 3 pixels per step in altStyle.
                    exX = -lean * 5;
                } else {
                    exY = -Math.abs(lean) * 3;
                }
            }

            if (showExtra) {
                parts[2].draw(sxB, syB);
            }

            if (showIdle & !GameState.transitionPending) {
                if (!altStyle) {
                    parts[1].draw(sxC + exX, syB + exY);
                } else {
                    // Example: lean 2 gives dy 2 and a shift of sxC by 4.
                    int dy = -4 + Math.abs(lean * 3);
                    // With playerCarSlot 89 the overlay uses a fixed dy of 6 and sxC is not shifted by
                    // lean.
                    if (GameState.playerCarSlot == 89) {
                        dy = 6;
                    } else {
                        sxC += lean * 2;
                    }
                    parts[1].draw(sxC + exX - 1, syB + exY + dy);
                }
            }
        }

        if (action != 9 && GameState.settings[2] == 3) {
            int hx = 0;
            if (lean == 2) {
                hx = 3;
            } else if (lean == -2) {
                hx = -3;
            }
            MenuScreens.drawQuad(512, sxB, syB, -10 + hx, 33, -6 + hx, 33, 6 + hx, 33, 10 + hx, 33);
        }
    }

    /**
     * Draws the skid trail while off-road and moving; the frame depends on which edge and how far
     * out, and the trail cycles every 320 ms of skidTime.
     */
    private void updateSkid(int x, int y) {
        if ((flags & 4) == 0 || speed <= 0) {
            skidTime = 0;
            return;
        }

        int skidFrame;
        if (outMode == 2) {
            if (this.lateral < 0) {
                skidFrame = 2;
            } else {
                skidFrame = 3;
            }
        } else {
            skidFrame = 4;
        }

        // When placePart reaches the last entry, skidTime returns to 0 so the trail restarts
        // rather than holding on its final frame.
        if (placePart(GameState.playerRacer.parts[2], skidFrame, x, y, skidTime, 320)) {
            skidTime = 0;
            return;
        }

        skidTime += GameState.frameStep;
    }

    /**
     * Places the entity at a segment and progress, then moves it amount units further; amount may
     * carry it over several segments and wraps around the lap.
     */
    public final void setTrackPosition(int track, int pos, int amount) {
        this.trackIndex = track;
        this.progress = pos;
        advanceTrack(amount);
        // prevProgress is not touched here, so progressStep is measured against the value left by the
        // last update or reset.
        this.progressStep = this.progress - this.prevProgress;
    }

    // Distance along the track from this entity to the given position, wrapped around the lap
    private int relativeOffset(int trackPos, int segmentPos) {
        int wrapped;
        // Segment gaps over half a lap are taken the other way round. Example: trackLength 100,
        // target at 95, this at 2 gives 93000, over 50000, so 93000 - 100000 = -7000.
        if (Math.abs(wrapped = (trackPos - this.trackIndex) * 1000) > GameState.trackLength * 1000 / 2) {
            if (wrapped > 0) {
                wrapped -= GameState.trackLength * 1000;
            } else {
                wrapped += GameState.trackLength * 1000;
            }
        }
        // The result is this entity's position minus the given one, so a positive value means this
        // entity is ahead.
        return -(wrapped + (segmentPos - progress));
    }

    public final int getPlayerDistance() {
        Racer player = GameState.playerRacer;
        return relativeOffset(player.trackIndex, player.progress);
    }

    /**
     * Measured against the player's position before its latest update, which updateSlots uses to
     * test whether the two are level.
     */
    public final int getOpponentDistance() {
        Racer player = GameState.playerRacer;
        return relativeOffset(player.prevTrackIndex, player.prevProgress);
    }

    public final int getHealth() {
        // The player and kind 2 always report full health, so only other kinds with a stats row
        // can lose health.
        if (this == GameState.playerRacer) return 100;
        if (kind == 2) return 100;
        if (typeIndex >= 0) {
            return stats[typeIndex][4];
        }
        return 100;
    }

    /**
     * Only kinds 1 and 3 store damage, and their health stops at 0; typeIndex must be a valid row.
     */
    public final void damage(int amount) {
        if (kind == 1 || kind == 3) {
            stats[typeIndex][4] -= amount;
            if (stats[typeIndex][4] < 0) {
                stats[typeIndex][4] = 0;
            }
        }
    }

    public final void resetHealth() {
        // Restores current health from the maximum column.
        stats[typeIndex][4] = stats[typeIndex][5];
    }

    public final int steerToward(int target, int rate, int elapsedMs) {
        // A zero elapsedMs returns 0 before the division below.
        if (elapsedMs == 0) return 0;
        // Moves lateral toward target by at most rate*elapsedMs/1000 and returns the step back in
        // rate units. Example: rate 50, elapsedMs 2000, lateral 0, target 60 gives 30.
        int amount = rate * elapsedMs / 1000;
        if (lateral == target) return 0;
        int step;
        if (lateral < target) {
            if (target - lateral > amount) step = amount;
            else step = target - lateral;
        } else {
            if (lateral - target > amount) step = -amount;
            else step = -(lateral - target);
        }
        return step * 1000 / elapsedMs;
    }

    /**
     * Places a rival eight segments ahead of the player. lead picks the last stats row in the
     * unbroken run of rows with a non-negative place; otherwise it picks the row before
     * placeIndex. No rival is spawned if that row is already on the track.
     */
    public final void spawnRival(boolean lead) {
        // Rivals spawn only when settings[2] is 0, 2 or 3.
        if (GameState.settings[2] != 0 && GameState.settings[2] != 2 && GameState.settings[2] != 3) return;

        int lastIdx;
        if (lead) {
            int count = 0;
            // Counts the leading stats rows whose slot value is not negative, up to trafficTypeCount.
            for (count = 0; count < GameState.trafficTypeCount && stats[count][6] >= 0; count++) {
            }
            lastIdx = count - 1;
        } else {
            lastIdx = GameState.placeIndex - 1;
        }

        if (lastIdx < 0) return;

        for (int k = 0; k < 2; k++) {
            // Both rival slots are checked so the same row never appears twice.
            if (GameState.rivals[k].typeIndex == lastIdx) return;
        }

        int free = 2;
        if (!GameState.rivals[0].visible) {
            free = 0;
        } else if (!GameState.rivals[1].visible) {
            free = 1;
        }

        // both rival slots busy: replace the closer one
        if (free == 2) {
            int dist0 = GameState.rivals[0].getPlayerDistance();
            if (Math.abs(GameState.rivals[1].getPlayerDistance()) < Math.abs(dist0)) {
                free = 0;
            } else {
                free = 1;
            }
            // The replaced rival's row gets place -2, which ends the lead count at that row on
            // later calls.
            stats[GameState.rivals[free].typeIndex][6] = -2;
        }

        Racer rival;
        (rival = GameState.rivals[free]).reset(0, 0);
        rival.typeIndex = lastIdx;
        // 8000 units is eight segments. Example: player at segment 10, progress 500 gives segment
        // 18, progress 500, wrapped by advanceTrack.
        rival.setTrackPosition(GameState.playerRacer.trackIndex, GameState.playerRacer.progress, 8000);
        rival.aiState = 0;
        // The lane picture is rebuilt around the new rival first, and it takes the free slot
        // nearest slot 0; if none is free it keeps the lane chosen by reset.
        updateSlots(false);
        int slot;
        if ((slot = findClosestFreeSlot(0)) >= 0) {
            rival.lateral = slotCenters[slot];
        }
        rival.visible = true;
        // stats[..][0] is a factor in 1/256 units: 256 copies the player's targetSpeeds[3], 320 gives
        // 1.25 times.
        rival.speed = GameState.playerRacer.targetSpeeds[3] * stats[rival.typeIndex][0] >> 8;
        rival.resetHealth();
    }

    public final void armTimer() {
        // Only an unstarted timer is armed, so repeated calls never rewind a running one.
        if (timer == -1) {
            timer = 0;
        }
    }

    public final void addTime(int amount) {
        timer += amount;
    }

    public final boolean isFinished() {
        // typeIndex must be set, since the limit comes from the stats row.
        if (timer >= stats[typeIndex][2]) return true;
        return false;
    }

    public final void checkPlayerCaughtUp() {
        // Fires once, when the player draws level or passes this entity; the aiState check stops
        // it from firing again.
        if (getPlayerDistance() <= 0 && aiState != 1) {
            armTimer();
            boostTime = 0;
            aiState = 1;
        }
    }

    public final void checkFarAhead() {
        // At 17000 units, seventeen segments, ahead of the player the pace averages are cleared and
        // aiState becomes 3.
        if (getPlayerDistance() >= 17000) {
            MenuScreens.paceWindowMs = 0;
            MenuScreens.paceSamples = 0;
            MenuScreens.paceSpeedSum = 0;
            aiState = 3;
        }
    }

    public final boolean canBoost() {
        // Boost needs health of at least 5 and a fully charged boostTime at the stats cap.
        if (getHealth() < 5) return false;
        if (boostTime >= stats[typeIndex][1]) return true;
        return false;
    }

    public final void addBoost(int amount) {
        boostTime += amount;
        // boostTime never exceeds the cap in stats column 1.
        if (boostTime >= stats[typeIndex][1]) {
            boostTime = stats[typeIndex][1];
        }
    }

    /**
     * Returns the slot whose full lane width wholly contains the entity's width, or fallback.
     * Example: laneWidth 300, centre 0 gives -150..150; an entity 200 wide at lateral 40 spans
     * -60..140 and fits.
     */
    private int findContainingSlot(int fallback) {
        int left = this.lateral - sizes[5] / 2;
        int right = this.lateral + sizes[5] / 2;
        for (int k = 0; k < Racer.slotCountStatic; k++) {
            int slotLeft = Racer.slotCenters[k] - GameState.laneWidth / 2;
            int slotRight = Racer.slotCenters[k] + GameState.laneWidth / 2;
            if (left >= slotLeft && right <= slotRight) {
                return k;
            }
        }
        return fallback;
    }

    /**
     * Rebuilds the shared slot picture around this entity. It lays out laneCount slot centres,
     * marks slots overlapped by nearby racers, blocks both outer slots when a marked segment lies
     * within eight ahead, and when leading also blocks slots on the player's side. It ends by
     * deriving slotFree.
     */
    public final void updateSlots(boolean leading) {
        byte slotTotal = GameState.laneCount;
        int slotWidth = GameState.laneWidth;
        int half = GameState.laneWidth >> 1;
        int slotOrigin = GameState.laneOrigin;
        int blocked = 0;
        // Segment type bit 0x10 anywhere in the next eight segments, wrapping past the lap end,
        // blocks slots 0 and 3.
        for (int tr = this.trackIndex; tr < this.trackIndex + 8; tr++) {
            int idx = tr % GameState.trackLength;
            if ((GameState.segmentType[idx] & 0x10) != 0) {
                blocked = 1;
            }
        }
        Racer.slotCountStatic = slotTotal;
        Racer.slotCenters[0] = slotOrigin;
        // Slot centres run upward from laneOrigin in laneWidth steps. Example: origin -450, width
        // 300 gives -450, -150, 150, 450.
        for (int k = 1; k < Racer.slotCountStatic; k++) {
            Racer.slotCenters[k] = Racer.slotCenters[k - 1] + slotWidth;
        }
        // Both slot indices keep their previous value whenever the entity fits wholly in no slot.
        Racer.slotSelStatic = findContainingSlot(Racer.slotSelStatic);
        Racer.playerSlotStatic = GameState.playerRacer.findContainingSlot(Racer.playerSlotStatic);
        int nearby = MenuScreens.addBonusRacerIfNear(this, Racer.nearbyRacers, 0, 20000);
        for (int k3 = 0; k3 < Racer.slotCountStatic; k3++) {
            Racer.slotTaken[k3] = false;
            for (int k4 = 0; k4 < nearby; k4++) {
                // Each slot tests overlap with a half-extent of a quarter slot width; the return
                // of addBonusRacerIfNear is used as the count of filled nearbyRacers entries.
                if (MenuScreens.boxesOverlap(Racer.slotCenters[k3], half / 2, Racer.nearbyRacers[k4].lateral, Racer.nearbyRacers[k4].sizes[5] / 2)) {
                    Racer.slotTaken[k3] = true;
                    break;
                }
            }
        }
        if (blocked != 0) {
            Racer.slotTaken[0] = true;
            Racer.slotTaken[3] = true;
        }
        if (leading) {
            int myX = this.lateral;
            int playerX = GameState.playerRacer.lateral;
            short playerWidth = GameState.playerRacer.sizes[5];
            // When level with the player, slots on the player's side of the player's right edge
            // are blocked, other than the player's own slot, so this entity cannot cross the
            // player; otherwise the player's slot alone is blocked.
            if (getOpponentDistance() == 0) {
                if (myX > playerX) {
                    for (int k5 = 0; k5 < Racer.slotCountStatic; k5++) {
                        if (Racer.slotCenters[k5] <= playerX + playerWidth / 2 && k5 != Racer.playerSlotStatic) {
                            Racer.slotTaken[k5] = true;
                        }
                    }
                } else {
                    for (int k5 = 0; k5 < Racer.slotCountStatic; k5++) {
                        if (Racer.slotCenters[k5] >= playerX + playerWidth / 2 && k5 != Racer.playerSlotStatic) {
                            Racer.slotTaken[k5] = true;
                        }
                    }
                }
            } else {
                Racer.slotTaken[Racer.playerSlotStatic] = true;
            }
        }
        for (int k6 = 0; k6 < Racer.slotCountStatic; k6++) {
            Racer.slotFree[k6] = !Racer.slotTaken[k6];
        }
    }

    /**
     * Returns the free slot nearest target, or -1 when none is free. Ties go to the higher index:
     * with target 1 and slots 0 and 2 free, slot 2 wins.
     */
    public static final int findClosestFreeSlot(int target) {
        int best = -1;
        for (int k = 0; k < Racer.slotCountStatic; k++) {
            if (!Racer.slotFree[k]) continue;
            if (best == -1) {
                best = k;
            } else {
                int dist = Math.abs(target - k);
                int bestDist = Math.abs(target - best);
                if (dist < bestDist) {
                    best = k;
                } else if (dist == bestDist) {
                    best = k;
                }
            }
        }
        return best;
    }

    /**
     * While this entity's width overlaps the player's, any nonzero ease below 100 in magnitude is
     * raised to 100 with the same sign, so the entity keeps moving away instead of creeping.
     */
    public final int easeTrackOffset(int elapsedMs, int trackOffset, int targetOffset) {
        int playerX = GameState.playerRacer.lateral;
        short width = sizes[5];
        short playerWidth = GameState.playerRacer.sizes[5];
        int ease = MenuScreens.easeToward(trackOffset, targetOffset, elapsedMs, 2048);
        if (MenuScreens.rangesOverlap(this.lateral - width / 2, this.lateral + width / 2, playerX - playerWidth / 2, playerX + playerWidth / 2)) {
            if (ease > 0 && ease < 100) {
                ease = 100;
            } else if (ease < 0 && ease > -100) {
                ease = -100;
            }
        }
        return ease;
    }

    public final void reset(int track, int pos) {
        int i;
        // Picks the first lane whose roadLaneMask bit is set and whose wrongWayLaneMask bit is clear; if
        // none, the first roadLaneMask bit alone; if still none, i equals laneCount.
        for (i = 0; i < GameState.laneCount && (GameState.roadLaneMask >> i & ~GameState.wrongWayLaneMask >> i & 1) == 0; i++) {
        }
        if (i == GameState.laneCount) {
            for (i = 0; i < GameState.laneCount && (GameState.roadLaneMask >> i & 1) == 0; i++) {
            }
        }
        // Lane i maps to slot laneCount-1-i. Example: laneCount 4, i 0 gives laneOrigin +
        // 3*laneWidth; i equal to laneCount gives laneOrigin - laneWidth.
        this.lateral = GameState.laneOrigin + GameState.laneWidth * (GameState.laneCount - 1 - i);
        this.prevLateral = this.lateral;
        this.trackIndex = track;
        this.prevTrackIndex = this.trackIndex;
        this.progress = pos;
        this.prevProgress = this.progress;
        this.height = 0;
        this.elevation = 0;
        this.landed = false;
        this.verticalSpeed = 0;
        this.bounce = 0;
        this.pitch = 0;
        this.slope = 0;
        this.pitchFrame = 0;
        this.speed = 0;
        this.startSpeed = 0;
        this.accelStep = 0;
        this.progressStep = 0;
        this.flags = 0;
        this.gear = 0;
        // Gear 0 reads slot 1, since speed tables are indexed by gear+1.
        this.targetSpeed = this.targetSpeeds[this.gear + 1];
        this.action = 0;
        this.actionTime = 0;
        this.actionForce = 0;
        this.hitSide = 0;
        this.recoiling = false;
        this.offRoadTime = 0;
        this.steerAccum = 0;
        // -1 leaves the timer unarmed until armTimer.
        this.timer = -1;
        this.boostTime = 0;
        this.steerStrength = 0;
        this.lateralStep = 0;
        this.lastLateralStep = 0;
        this.lean = 0;
        this.prevLean = this.lean;
        this.wobbleX = 0;
        this.wobbleY = 0;
        this.aiState = -1;
        this.skidTime = 0;
        this.blockTimer = 0;
        this.recoverTime = 0;
        // Clearing typeIndex means callers such as spawnRival must assign a row again after reset.
        this.typeIndex = -1;
        this.rejoinDelay = 0;
    }

    /**
     * After this the entity is unusable: reset and update index accelRates and targetSpeeds, and render
     * reads parts and the frame tables.
     */
    public final void release() {
        this.accelRates = null;
        this.targetSpeeds = null;
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; i++) {
                if (this.parts[i] != null) {
                    this.parts[i].currentImage = null;
                    this.parts[i].chunk = null;
                    this.parts[i] = null;
                }
            }
            this.parts = null;
        }
        if (this.images != null) {
            // images is the array bound from GameState.spriteImages by bindFrames, so clearing its
            // rows here clears them for every entity bound to the same set.
            for (int i = 0; i < this.images.length; i++) {
                this.images[i] = null;
            }
            this.images = null;
        }
        this.framePixels = null;
        this.frameWidths = null;
        this.frameHeights = null;
        this.frameOffXs = null;
        this.frameOffYs = null;
        this.sizes = null;
        // Asks the runtime to collect the now unreferenced arrays.
        System.gc();
    }

    /**
     * Binds this entity to the shared frame tables of set index by reference, not by copying, so
     * every entity bound to the same index draws the same frames.
     */
    public final void bindFrames(int index) {
        this.framePixels = GameState.spritePixels[index];
        this.images = GameState.spriteImages[index];
        this.frameOffXs = GameState.spriteOffX[index];
        this.frameOffYs = GameState.spriteOffY[index];
        this.frameWidths = GameState.spriteW[index];
        this.frameHeights = GameState.spriteH[index];
    }

    public final int getEdgeLimit() {
        // The largest lateral offset at which the whole body stays on the road.
        return GameState.roadHalfWidth - (this.sizes[5] >> 1);
    }

    public final boolean isOffRoad() {
        // An airborne entity is never off-road.
        if ((this.flags & 2) != 0) return false;
        boolean off;
        int g = getEdgeLimit();
        // Example: roadHalfWidth 1000, sizes[5] 200 gives g 900; lateral 950 sets outMode 2 (body
        // crosses the edge, centre inside), lateral 1050 sets outMode 1 (centre past roadHalfWidth).
        if (off = this.lateral > g || this.lateral < -g) {
            Racer.outMode = 2;
            int hw = this.sizes[5] >> 1;
            if (this.lateral > g + hw || this.lateral < -g - hw) {
                Racer.outMode = 1;
            }
        }
        return off;
    }

    public final void hideIfOutOfView() {
        int ahead;
        if ((ahead = GameState.playerRacer.trackIndex + GameState.visibleCount + 2) >= GameState.trackLength) {
            ahead -= GameState.trackLength;
        }
        int behind;
        if ((behind = GameState.playerRacer.trackIndex - 5 - 2) < 0) {
            behind += GameState.trackLength;
        }
        // The visible window runs from 7 segments behind the player to visibleCount+2 ahead. Example:
        // trackLength 100, player 3, visibleCount 10: ahead 15, behind 96, so 16..95 are hidden. This
        // only hides.
        if (behind > ahead) {
            if (this.trackIndex > ahead && this.trackIndex < behind) {
                this.visible = false;
            }
        } else {
            if (this.trackIndex > ahead || this.trackIndex < behind) {
                this.visible = false;
            }
        }
    }

    public final void advanceTrack(int amount) {
        // The slope is read from the starting segment only, so every segment crossed in one call
        // shifts height by that same step.
        int segIdx = this.trackIndex % GameState.segmentDy.length;
        this.slope = GameState.segmentDy[segIdx];
        int stepLen = GameState.fixedMul(GameState.sinFixed(this.slope * GameState.piFixed / 720), 1000);
        progress += amount;
        // Example: progress 800 plus 2500 gives 3300, so three segments are crossed and progress
        // ends at 300.
        while (progress >= 1000) {
            progress -= 1000;
            trackIndex++;
            height -= stepLen;
        }
        while (progress < 0) {
            progress += 1000;
            trackIndex--;
            height += stepLen;
        }
        while (trackIndex >= GameState.trackLength) {
            trackIndex -= GameState.trackLength;
        }
        while (trackIndex < 0) {
            trackIndex += GameState.trackLength;
        }
    }

    /**
     * Integrates one frame of delta ms. Speed moves toward targetSpeed on an eased curve, and
     * steering input becomes lateral motion and a lean. The entity then advances along the track,
     * and the airborne state is resolved against the slope of the segment it lands in. prev fields
     * keep the state from before the move.
     */
    public final void update(int delta, int steerInput, boolean wind) {
        // step expresses delta in 1/1024-second units for fixed-point scaling. Example: delta 50
        // gives 51.
        int step = delta * 1024 / 1000;
        this.prevLateral = this.lateral;
        this.prevProgress = this.progress;
        this.prevTrackIndex = this.trackIndex;
        // The player's speed stays fixed once lapCount passes lapTotal; other kinds always
        // adjust.
        if (this.kind != 0 || GameState.lapCount <= GameState.lapTotal) {
            if (this.targetSpeed == this.speed) {
                this.accelStep = 0;
            } else if (this.targetSpeed < this.speed) {
                int gap;
                if ((gap = this.speed - this.targetSpeed) < 0) {
                    gap = 0;
                }
                if (this.speed == 0) this.speed = 1;
                int ratio, accel;
                // The slowdown factor is the squared fraction of the gap, never below 192/256.
                // Example: speed 2000, target 1000 gives ratio 128, a factor of 64, raised to 192.
                // speed falls only if accelRates[0] is negative.
                if ((accel = (ratio = (gap << 8) / this.speed) * ratio >>> 8) < 192) {
                    accel = 192;
                }
                int baseAccel = this.accelRates[0];
                if (this.kind == 0 && (this.flags & 1) == 0 && (this.flags & 4) != 0) {
                    // The player loses half its slowdown while off-road without flag bit 1.
                    baseAccel >>= 1;
                }
                this.accelStep = baseAccel * accel >> 8;
            } else if (this.targetSpeed > this.speed) {
                int gap2;
                if ((gap2 = this.targetSpeed - this.speed) < 0) {
                    gap2 = 0;
                }
                if (this.targetSpeed == 0) this.targetSpeed = 1;
                int ratio2, accel2;
                // Acceleration curve with a floor of 40. Example: speed 0, target 2000 gives ratio
                // 256 and a factor 256, the full accelRates[gear+1].
                if ((accel2 = (ratio2 = (gap2 << 8) / this.targetSpeed) * ratio2 >>> 8) < 40) {
                    accel2 = 40;
                }
                this.accelStep = this.accelRates[this.gear + 1] * accel2 >> 8;
            }
            // Scales the per-second step to this frame. Example: accelStep 400 with step 51 gives
            // 19.
            this.accelStep = this.accelStep * step >> 10;
            this.speed += this.accelStep;
            // Clamping stops the step from overshooting targetSpeed in either direction; speed
            // never goes below 0.
            if (this.accelStep > 0 && this.speed > this.targetSpeed) this.speed = this.targetSpeed;
            if (this.accelStep < 0 && this.speed < this.targetSpeed) this.speed = this.targetSpeed;
            if (this.speed < 0) this.speed = 0;
        }

        // sizes[0] and sizes[1] are the milliseconds needed to go from centre to full lock and
        // back. Example: sizes[0] 500 and delta 50 give 3276, full lock in ten frames.
        int turnStep = 32768 * delta / this.sizes[0];
        int returnStep = 32768 * delta / this.sizes[1];
        boolean spinning = this.action == 3 || this.action == 4 || this.action == 5 || this.action == 6;
        boolean wrecked = this.action == 7 || this.action == 8;
        // Airborne or wrecked entities cannot steer, and their accumulator is cleared so they land
        // straight.
        if ((this.flags & 2) != 0 || wrecked) {
            lean = 0;
            this.lateralStep = 0;
            this.steerAccum = 0;
        } else if (this.kind == 0) {
            if (steerInput > 0) {
                this.steerAccum += turnStep;
                if (this.steerAccum > 32768) this.steerAccum = 32768;
            } else if (steerInput < 0) {
                this.steerAccum -= turnStep;
                if (this.steerAccum < -32768) this.steerAccum = -32768;
            } else {
                // With no input the accumulator returns toward 0 by returnStep and stops exactly
                // at 0 rather than crossing it.
                int back = returnStep * (this.steerAccum > 0 ? -1 : 1);
                if (Math.abs(this.steerAccum) < Math.abs(back)) {
                    this.steerAccum = 0;
                } else {
                    this.steerAccum += back;
                }
            }
            // Full lock times steerStrength, shifted by 15, gives the full lateral rate per
            // second.
            this.lateralStep = MenuScreens.easeInOut(this.steerAccum, 15) * this.steerStrength >> 15;
            if (GameState.lapCount <= GameState.lapTotal) {
                if (this.altStyle) {
                    int sign = this.lateralStep > 0 ? 1 : -1;
                    int absLat;
                    // altStyle leans at 25% and 75% of sizes[2]. Example: sizes[2] 800 gives lean
                    // 1 from 200 and lean 2 from 600.
                    if ((absLat = Math.abs(this.lateralStep)) < this.sizes[2] * 25 / 100) {
                        lean = 0;
                    } else if (absLat < this.sizes[2] * 75 / 100) {
                        lean = 1;
                    } else {
                        lean = 2;
                    }
                    lean *= sign;
                } else if (this.lateralStep > this.sizes[2]) {
                    lean = 2;
                } else if (this.lateralStep < -this.sizes[2]) {
                    lean = -2;
                } else if (this.lateralStep > this.sizes[2] / 8) {
                    lean = 1;
                } else if (this.lateralStep < -(this.sizes[2] / 8)) {
                    lean = -1;
                } else {
                    lean = 0;
                }
            }
            this.lateralStep = this.lateralStep * delta / 1000;
            if (spinning) {
                // During a sideways action the entity cannot steer against the push: actions 3 and
                // 5 block steps to the left and 4 and 6 block steps to the right.
                if (this.lateralStep < 0 && (this.action == 3 || this.action == 5)) {
                    this.lateralStep = 0;
                } else if (this.lateralStep > 0 && (this.action == 4 || this.action == 6)) {
                    this.lateralStep = 0;
                }
            }
            // lastLateralStep keeps the steered part only; the wind added below is left out.
            this.lastLateralStep = this.lateralStep;
            if (wind && !spinning) {
                int eased = MenuScreens.easeOut((GameState.segmentDx[this.trackIndex] << 10) / 40, 10);
                int windAngle;
                // The wind push grows with speed, reaching 2200 times the eased curve at speed
                // 17777, and with the eased curvature of the current segment; it is stored in
                // windOffset.
                GameState.windOffset = delta * ((windAngle = 2200 * ((this.speed << 10) / 17777) >> 10) * eased >> 10) / 1000;
                this.lateralStep += GameState.windOffset;
            }
        } else {
            if (steerInput != 0 && !wrecked && !spinning) {
                // For other kinds steerInput is a signed strength; reversing direction clears the
                // accumulator so the turn starts fresh.
                if ((steerInput > 0 && this.steerAccum < 0) || (steerInput < 0 && this.steerAccum > 0)) {
                    this.steerAccum = 0;
                }
                if (steerInput > 0) {
                    this.steerAccum += turnStep;
                    if (this.steerAccum > 32768) this.steerAccum = 32768;
                } else if (steerInput < 0) {
                    this.steerAccum -= turnStep;
                    if (this.steerAccum < -32768) this.steerAccum = -32768;
                } else {
                    this.steerAccum = 0;
                }
                int easedHeading = MenuScreens.easeOut(this.steerAccum, 15);
                this.steerStrength = Math.abs(steerInput);
                this.lateralStep = easedHeading * this.steerStrength >> 15;
                this.lateralStep = this.lateralStep * delta / 1000;
                // A nonzero input always moves at least one unit, so the slowest turn still
                // changes lateral.
                if (this.lateralStep == 0 && steerInput > 0) this.lateralStep = 1;
                if (this.lateralStep == 0 && steerInput < 0) this.lateralStep = -1;
                if (this.lateralStep > 0) lean = 1;
                else lean = -1;
            } else {
                lean = 0;
                this.lateralStep = 0;
                this.steerAccum = 0;
            }
            this.lastLateralStep = this.lateralStep;
        }
        bounce = 0;
        if (this.lateral <= GameState.roadHalfWidth && this.lateral >= GameState.roadHalfWidth * -1) {
            this.offRoadTime = 0;
            if (this.gear < 1 && this.speed > 512 && (this.flags & 2) == 0) {
                // On the road the bounce toggles between 0 and 1 every 128 units of raceTime at
                // low gear and speed above 512.
                this.bounce = (int) (GameState.raceTime & 0xFFL) >> 7;
            }
        } else {
            this.offRoadTime += delta;
            if (this.speed > 512) {
                // Off the road the bounce steps from 1 to 4, moving up a step every 64 ms of
                // offRoadTime.
                this.bounce = 1 + ((this.offRoadTime & 0xFF) >> 6);
            }
        }
        // progressStep is in progress units: speed 2560 over delta 1000 gives 1000, one segment per
        // second.
        this.progressStep = this.speed * delta / 2560;
        this.lateral += this.lateralStep;
        // Only the player is held within roadHalfWidth plus roadsideWidth on either side.
        if (this == GameState.playerRacer) {
            if (this.lateral >= GameState.roadHalfWidth + GameState.roadsideWidth) {
                this.lateral = GameState.roadHalfWidth + GameState.roadsideWidth;
            } else if (this.lateral <= (GameState.roadHalfWidth + GameState.roadsideWidth) * -1) {
                this.lateral = (GameState.roadHalfWidth + GameState.roadsideWidth) * -1;
            }
        }
        advanceTrack(this.progressStep);
        // segDir is read after advancing, while this.slope still holds the slope of the segment
        // the move started from, so segDiff compares the new slope with the old one.
        byte segDir = GameState.segmentDy[this.trackIndex];
        // pitch is stored as segDir*16, and 720*16 = 11520, so pitch*piFixed/11520 gives the
        // same angle as segDir*piFixed/720 for a freshly grounded entity.
        int heightDelta = (GameState.fixedMul(GameState.sinFixed(this.pitch * GameState.piFixed / 11520), this.progressStep) / 10) + (this.verticalSpeed * step >> 10);
        this.height += heightDelta;
        // Gravity lowers verticalSpeed by 3500 per second while pitched up and 4500 otherwise.
        if (this.pitch > 0) {
            this.verticalSpeed -= 3500 * step >> 10;
        } else {
            this.verticalSpeed -= 4500 * step >> 10;
        }
        // Ground height at the current progress inside the new segment: the segment rise scaled by
        // progress/1000.
        int segProgress = GameState.fixedMul(GameState.sinFixed(segDir * GameState.piFixed / 720), 1000) * progress / 1000;
        if ((this.flags & 2) == 0) {
            int segDiff;
            // a sharp drop in slope launches the entity into the air
            if ((segDiff = segDir - this.slope) <= -16) {
                segProgress = GameState.fixedMul(GameState.sinFixed(this.pitch * GameState.piFixed / 11520), this.progressStep) / 10;
                this.height += segProgress;
                this.verticalSpeed = 0;
                this.flags |= 2;
                if (this.kind == 0) {
                    GameState.onRaceEvent(6);
                }
            } else {
                // On the ground the entity is snapped to the surface and takes the new segment's
                // pitch.
                this.height = segProgress;
                this.pitch = GameState.segmentDy[this.trackIndex] * 16;
                this.verticalSpeed = 0;
                this.flags &= -3;
            }
        } else if (this.height <= segProgress && this.verticalSpeed < 0) {
            this.height = segProgress;
            this.pitch = GameState.segmentDy[this.trackIndex] * 16;
            this.verticalSpeed = 0;
            this.flags &= -3;
            this.landed = true;
        } else if (this.height <= segProgress) {
            this.height = segProgress;
        } else if (this.verticalSpeed < 0) {
            if (this.pitch > -1360) {
                this.pitch -= 150 * step >> 10;
            }
        }
        // elevation is height above the ground; render and renderPlayer add it to lift airborne
        // sprites.
        this.elevation = this.height - segProgress;
        // pitch/320 is reduced to a row: negative gives 0, zero gives 1, positive gives 2.
        // Example: pitch -400 gives 0, 200 gives 1, 320 gives 2.
        pitchFrame = (byte) (this.pitch / 320);
        // In gear 1 or higher, while boostTimer is between 500 and 3834, the frame is forced to 0
        // whatever the pitch.
        if (this.gear >= 1 && GameState.boostTimer <= 3834 && GameState.boostTimer >= 500) {
            pitchFrame = -1;
        }
        if (pitchFrame < 0) {
            pitchFrame = 0;
        } else if (pitchFrame > 0) {
            pitchFrame = 2;
        } else {
            pitchFrame = 1;
        }
        bounce = 0;
    }

    // Applies an eased push: along the track when clamp is set, sideways otherwise
    private void nudge(boolean alongTrack, int elapsed, int duration, int amount, int dt) {
        int remaining;
        int delta = amount * MenuScreens.easeInOut(remaining = 1024 - (elapsed << 10) / duration, 10) * dt / 1000 >> 10;
        if (alongTrack) {
            if (delta > 1000) delta = 1000;
            if (delta < -1000) delta = -1000;
            advanceTrack(delta);
            return;
        }
        // Sideways moves also add to totalShiftStatic.
        lateral += delta;
        totalShiftStatic += delta;
    }

    /**
     * Shakes the sprite: wobbleX swaps sign on each call with a fresh nonzero size, and wobbleY is
     * redrawn from -2..2; nothing changes for dt 0 or while the takedown screen shows.
     */
    private void randomizeWobble(int dt) {
        if (dt == 0) return;
        if (GameState.takedownShowing) return;
        byte magnitude;
        // randomRange is redrawn until it gives a nonzero magnitude.
        for (magnitude = 0; magnitude == 0; magnitude = (byte) GameState.randomRange(0, 3)) {
        }
        if (wobbleX == 0) {
            wobbleX = magnitude;
        } else if (wobbleX > 0) {
            wobbleX = (byte) -magnitude;
        } else {
            wobbleX = magnitude;
        }
        wobbleY = (byte) GameState.randomRange(-2, 2);
    }

    /**
     * Advances the current action by dt ms, applying its push or shake until its duration passes,
     * then clears it; afterwards it sets or clears off-road bit 4. Nothing runs once the race is
     * over.
     */
    public final void tick(int dt) {
        if (GameState.lapCount > GameState.lapTotal) return;

        if (action != 0) {
            if (action == 1) {
                if (actionTime == -1) {
                    GameState.playEffect(10, 1);
                }
                // Action 1 lasts 560 ms and pushes along the track; kind 2 gets its startSpeed
                // back when it ends.
                if (actionTime > 560) {
                    if (kind == 2) {
                        speed = startSpeed;
                    }
                    action = 0;
                } else {
                    nudge(true, actionTime, 560, actionForce, dt);
                    actionTime += dt;
                }
            } else if (action == 2) {
                if (kind == 0 && actionTime == -1) {
                    GameState.playEffect(10, 1);
                }
                if (actionTime > 560) {
                    action = 0;
                } else {
                    // Action 2 shakes for its first 280 ms and holds still until 560.
                    if (actionTime < 280) {
                        randomizeWobble(dt);
                    } else {
                        wobbleY = 0;
                        wobbleX = 0;
                    }
                    actionTime += dt;
                }
            } else if (action == 7 || action == 8) {
                // After a 400 ms wreck, kinds 1 and 3 vanish; kind 1 is replaced by a fresh lead
                // rival from spawnRival.
                if (actionTime > 400) {
                    action = 0;
                    if (kind == 1) {
                        visible = false;
                        spawnRival(true);
                    }
                    if (kind == 3) {
                        visible = false;
                    }
                } else if (actionTime < 0) {
                    GameState.playEffect(12, 1);
                    actionTime = 0;
                } else {
                    if (action == 8) {
                        nudge(false, actionTime, 400, actionForce, dt);
                        // A wrecked entity also follows the player's own sideways step while being
                        // pushed.
                        lateral += GameState.playerRacer.lateralStep;
                    } else {
                        nudge(false, actionTime, 400, -actionForce, dt);
                        lateral += GameState.playerRacer.lateralStep;
                    }
                    actionTime += dt;
                }
            } else if (action == 4 || action == 3) {
                if (kind == 0 && actionTime == -1) {
                    GameState.playEffect(10, 1);
                }
                // Sideways hits drain the boost charge on every tick of the action.
                boostTime = 0;
                if (actionTime > 400) {
                    if (!recoiling) {
                        // recoverTime is set only when the hit ends without recoiling.
                        recoverTime = 200;
                    }
                    recoiling = false;
                    action = 0;
                } else {
                    if (actionTime < 280) {
                        randomizeWobble(dt);
                    } else {
                        wobbleY = 0;
                        wobbleX = 0;
                    }
                    if (actionTime == -1) {
                        actionTime = 0;
                    } else {
                        if (action == 4) {
                            nudge(false, actionTime, 400, -actionForce, dt);
                        } else {
                            nudge(false, actionTime, 400, actionForce, dt);
                        }
                        actionTime += dt;
                    }
                }
            } else if (action == 6 || action == 5) {
                if (kind == 0 && actionTime == -1) {
                    GameState.playEffect(10, 1);
                }
                // Actions 5 and 6 last 350 ms and wobble throughout, starting a 300 ms vibration
                // on their first tick.
                if (actionTime > 350) {
                    wobbleY = 0;
                    wobbleX = 0;
                    action = 0;
                } else {
                    if (actionTime == -1) {
                        GameState.startVibration(300, 0, 0);
                    }
                    randomizeWobble(dt);
                    if (actionTime == -1) {
                        actionTime = 0;
                    } else {
                        if (action == 6) {
                            nudge(false, actionTime, 350, -actionForce, dt);
                        } else {
                            nudge(false, actionTime, 350, actionForce, dt);
                        }
                        actionTime += dt;
                    }
                }
            } else if (action == 9) {
                if (actionTime > 880) {
                    // After 880 ms, action 9 resets the entity where it stands, which also clears
                    // typeIndex, aiState and the timer.
                    reset(trackIndex, progress);
                } else {
                    if (actionTime == -1) {
                        GameState.playEffect(12, 1);
                        GameState.startVibration(600, 3, 3);
                    }
                    // The negative force throws the entity backwards along the track, fading over
                    // 880 ms.
                    nudge(true, actionTime, 880, -3000, dt);
                    actionTime += dt;
                }
            }
        }

        if (isOffRoad()) {
            if (kind == 0) {
                // Bit 4 is tested before being set, so the player's playerOffRoadTime restarts on the
                // first off-road tick.
                if ((flags & 4) == 0) {
                    playerOffRoadTime = 0;
                } else {
                    playerOffRoadTime += dt;
                }
            }
            flags |= 4;
        } else {
            // Clearing bit 4 on the road also stops updateSkid and lifts the player's off-road
            // slowdown.
            flags &= -5;
        }
    }
}
