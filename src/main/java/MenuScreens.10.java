import javax.microedition.lcdui.Image;

public final class MenuScreens {
    public static int loopIndex = 0, labelId = 0, column = 0, delay = 0;
    public static Image background;
    public static int left, rightX, cameraTop, cameraBottom, cameraLeft, cameraRight;
    public static int pendingCount;

    /**
     * Spans are centred, so half sizes use a shift. The crossing case catches a pair that swapped
     * sides since the previous frame even when the current spans no longer overlap. Here yA and yB
     * receive the previous lateral positions.
     */
    private static boolean hitTest(int xA, int sizeA, int yA, int xB, int sizeB, int yB, int sepA, int sepB, int heightA, int heightB) {
        int halfSizeA = sizeA >> 1;
        int halfSizeB = sizeB >> 1;
        boolean xOverlap = !((xA + halfSizeA < xB - halfSizeB) || (xA - halfSizeA > xB + halfSizeB));
        boolean match = (yA > yB && xA <= xB) || (yA < yB && xA >= xB);
        boolean overlap = xOverlap || match;
        if (overlap) {
            // Hit when a is behind by less than a's length or ahead by less than b's length.
            // Otherwise it counts only for a negative track gap with a non-negative lateral gap.
            if ((sepA < 0 || sepA < heightB) && Math.abs(sepA) < heightA) {
                return true;
            }
            if (sepB < 0 || sepA >= 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Only checks contact against the player. Returns true when a contact or pickup was handled.
     */
    private static boolean tryAttack(Racer a) {
        Racer b = GameState.playerRacer;
        if (GameState.lapCount > GameState.lapTotal) return false;
        if (Math.abs(trackDistance(a, b)) >= 2000) return false;
        boolean aP = (a.flags & 2) != 0, bP = (b.flags & 2) != 0;
        // Racers with different flag bit 2 never touch.
        if ((aP && !bP) || (!aP && bP)) return false;

        if (a.aiState != 4 && b.aiState != 4) {
            short cXA, cZA;
            int n, p;
            // Kind 4 uses a fixed 300 by 400 box instead of sizes[5] and sizes[6].
            if (a.kind == 4) { cXA = 300; cZA = 400; } else { cXA = a.sizes[5]; cZA = a.sizes[6]; }
            // Lateral positions are captured before resolution moves anything, so the wreck side
            // and hitSide use pre-contact order.
            n = a.lateral; p = b.lateral;
            int xA = a.lateral, sep = trackDistance(a, b), yB = a.prevLateral, xB = b.lateral, sizeB = b.sizes[5], yA = b.prevLateral, sep2 = lateralDistance(a, b), cZB = b.sizes[6];
            boolean match = hitTest(xA, cXA, yB, xB, sizeB, yA, sep, sep2, cZA, cZB);
            // Kind 6 only reports overlap and applies no effect.
            if (a.kind == 6) {
                return match;
            } else if (match) {
                if (a.kind == 4) {
                    // Setting flags to 1 makes a pickup collect once; later contacts return false.
                    if (a.flags != 0) return false;
                    a.flags = 1;
                    switch (a.auxByte) {
                        case 0:
                            if (GameState.nitroCount < 8) GameState.nitroCount++;
                            break;
                        case 1:
                            if (GameState.nitroCount < 8) GameState.nitroCount = 8;
                            // -4096 keeps the slot nonzero, but its type bits 0xF000 match none of
                            // stepUnit's object handlers.
                            GameState.segmentObjects[a.steerStrength] = -4096;
                            break;
                        case 2:
                            // The item is used up only when there was a penalty to cancel.
                            if (GameState.bonusA > 0) {
                                GameState.bonusA = 0;
                                GameState.segmentObjects[a.steerStrength] = -4096;
                            }
                            break;
                        case 3:
                            GameState.doubleScoreTimer = (10 * 1000);
                            break;
                        case 4:
                            GameState.raceScore += (10 * 1000);
                            GameState.segmentObjects[a.steerStrength] = -4096;
                            GameState.statCounters[18] += (10 * 1000);
                            break;
                    }
                    return true;
                }
                // A nonzero track gap is front or back contact; a zero gap is side contact.
                if (sep != 0 && a.kind != 3) {
                    // One bump is not repeated while either racer is still in action 1.
                    if (a.action == 1 || b.action == 1) return false;
                    int bVal;
                    Racer g, h;
                    // g takes the damage and h is the other racer. Mode 1 reports the hit with no
                    // effect.
                    if (b.kind == 2) {
                        g = b;
                        h = a;
                    } else if (a.aiState == 1) {
                        return true;
                    } else {
                        g = a;
                        h = b;
                    }
                    if (g.kind == 2) g.startSpeed = g.speed;
                    if (g.action != 1) {
                        if (a.kind == 1) {
                            g.actionForce = 1500;
                        } else {
                            g.actionForce = 1500;
                        }
                        byte tempratio = GameState.playerRacer.gear;
                        bVal = 8;
                        // Damage defaults to 8 and rises to 25, 50 or 100 by player gear, but
                        // only before collisionGap 800 and when settings[2] is not 1.
                        if (GameState.settings[2] != 1 && tempratio >= 1 && GameState.collisionGap < 800) {
                            if (tempratio == 1) bVal = 25;
                            else if (tempratio == 2) bVal = 50;
                            else bVal = 100;
                        }
                        g.damage(bVal);
                        if (g.getHealth() <= 0) {
                            GameState.resetBoostLabel();
                            a.actionForce = 700;
                            setAction(g, n > p ? 8 : 7);
                        } else setAction(g, 1);
                        // g matches h's speed. h loses 5% unless g is kind 1, so 20000 becomes
                        // 19000.
                        g.speed = h.speed;
                        setAction(h, 2);
                        // Set after setAction, which clears hitSide.
                        h.hitSide = n > p ? (byte) 2 : (byte) 1;
                        if (g.kind != 1) h.speed = h.speed * 95 / 100;
                        GameState.startVibration(300, 1, 0);
                        GameState.onCollision(h, g);
                    }
                    short rear = h.sizes[6];
                    g.setTrackPosition(h.trackIndex, h.progress, rear);
                } else if (sep == 0) {
                    int cx = a.lastLateralStep, cxB = b.lastLateralStep;
                    boolean f1, f2;
                    Racer g, h;
                    int aVal, bVal, xBr;
                    // f1 is true when b moves toward a, f2 when a moves toward b. Equal previous
                    // positions count as both moving in.
                    if (b.prevLateral == a.prevLateral) {
                        f1 = f2 = true;
                    } else if (b.prevLateral < a.prevLateral) {
                        f1 = cxB > 0;
                        f2 = cx < 0;
                    } else {
                        f1 = cxB < 0;
                        f2 = cx > 0;
                    }

                    // g is the pusher and h the pushed. With neither moving inward, a pushes only
                    // when it moves and b is still. With both moving in, larger |steerAccum| wins
                    // and ties go to b.
                    if (!f1 && !f2) {
                        if (cxB == 0 && cx == 0) {
                            g = b;
                            h = a;
                        } else if (cxB == 0) {
                            g = a;
                            h = b;
                        } else if (cx == 0) {
                            g = b;
                            h = a;
                        } else {
                            g = b;
                            h = a;
                        }
                    } else if (f2 && !f1) {
                        g = a;
                        h = b;
                    } else if (!f2 && f1) {
                        g = b;
                        h = a;
                    } else {
                        if (b.steerAccum == a.steerAccum) {
                            g = b;
                            h = a;
                        } else if (Math.abs(b.steerAccum) > Math.abs(a.steerAccum)) {
                            g = b;
                            h = a;
                        } else {
                            g = a;
                            h = b;
                        }
                    }
                    // ib is h's bump state, 3 when h was right of g; g gets the other one.
                    int ib = h.prevLateral > g.prevLateral ? 3 : 4, ig = h.prevLateral > g.prevLateral ? 4 : 3;
                    // actionForce = (700*|steerAccum|/32768 + 700)*sizes[4]/100. steerAccum 16384 and
                    // sizes[4] 100 give 350+700 = 1050.
                    h.actionForce = 700;
                    h.actionForce *= Math.abs(g.steerAccum);
                    h.actionForce /= 32768;
                    h.actionForce += 700;
                    h.actionForce *= g.sizes[4];
                    h.actionForce /= 100;
                    if (g == GameState.playerRacer && Math.abs(g.lean) == 2) h.actionForce = 1500;
                    // Damage = min(15, |steerAccum|*15 >> 15), at least 1, scaled by sizes[4]%.
                    // steerAccum 16384 gives 7, and sizes[4] 120 turns that into 8.
                    aVal = Math.abs(g.steerAccum);
                    bVal = aVal * 15;
                    xBr = 15;
                    aVal = bVal >> 15;
                    if (aVal > xBr) aVal = xBr;
                    if (aVal <= 0) aVal = 1;
                    aVal = aVal * g.sizes[4];
                    aVal /= 100;
                    h.damage(aVal);
                    // The pusher always takes 3.
                    g.damage(3);
                    if (g.getHealth() <= 0) {
                        setAction(g, ib == 3 ? 7 : 8);
                        g.actionForce = 1000;
                        g.lateral = h.lateral;
                        GameState.scoreHit(a);
                    }
                    // Below 1050 there is no shake, below 1500 a medium one, otherwise a strong
                    // one.
                    if (h.actionForce < 1050) GameState.startVibration(0, 0, 0);
                    else if (h.actionForce < 1500) GameState.startVibration(300, 1, 0);
                    else GameState.startVibration(500, 2, 0);
                    if (h.getHealth() <= 0) {
                        GameState.resetBoostLabel();
                        setAction(h, ib == 3 ? 8 : 7);
                        h.actionForce = 1000;
                    } else {
                        setAction(h, ib);
                        h.suspended = false;
                        // g recoils with a quarter of h's actionForce only when both survived.
                        if (g.getHealth() > 0) {
                            setAction(g, ig);
                            g.actionForce = h.actionForce / 4;
                            g.suspended = true;
                        }
                    }
                    g.steerAccum = 0;
                    GameState.onCollision(g, h);
                    // h is pushed out by the larger width plus 10. prevLateral is synced so the next
                    // sweep and crossing test start from the new spot.
                    bVal = g.sizes[5];
                    if (bVal < h.sizes[5]) bVal = h.sizes[5];
                    if (g.prevLateral > h.prevLateral) h.lateral = g.lateral - bVal - 10;
                    else h.lateral = g.lateral + bVal + 10;
                    h.prevLateral = h.lateral;
                    h.steerAccum = 0;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The top two bits of a 16-bit value map to 0, 1000, 2000 or 3000. For example, -32768 >> 14 =
     * -2 gives 2000.
     */
    private static int quadrantToAngle(int spr) {
        int d = spr >> 14;
        return d >= 0 ? d * 1000 : (4 + d) * 1000;
    }

    /**
     * No-op when already in the state. For any other racer than the player, every call pins it to
     * the road edge and wrecks it.
     */
    private static void changeState(Racer a, int state) {
        if (state == a.action) return;
        if (a == GameState.playerRacer) {
            if (state == 9) a.actionForce = 1500;
            else if (state == 5 || state == 6) a.actionForce = 1000;
            a.steerAccum = a.lateralStep = a.steerStrength = 0;
            setAction(a, state);
        } else if (a.kind == 3 && GameState.playerRacer.action == 9) return;
        else {
            int kx = GameState.gaugeSweep;
            int trf = GameState.segmentType[a.trackIndex];
            // Segment flag 0x10 halves the road width.
            if ((trf & 0x10) != 0) kx >>= 1;
            if (a.lateral < 0) {
                a.lateral = -kx;
                setAction(a, 8);
            } else {
                a.lateral = kx;
                setAction(a, 7);
            }
            a.actionForce = 1000;
            a.damage(a.getHealth());
            // In mode 3 the event follows typeIndex. Otherwise mode 2 marks a takedown and kind picks
            // the event.
            if (GameState.settings[2] == 3) if (a.typeIndex == 0) GameState.onRaceEvent(25);
            else GameState.onRaceEvent(24);
            else {
                if (GameState.settings[2] == 2) GameState.scoreHit(a);
                if (a.kind == 3) GameState.onRaceEvent(22);
                else if (a.kind == 1) GameState.onRaceEvent(20);
            }
            GameState.resetBoostLabel();
        }
    }

    private static void stepUnit(Racer a, int forceCheck) {
        boolean player = (a == GameState.playerRacer);
        if (GameState.lapCount > GameState.lapTotal) return;

        int wHalf = a.sizes[5] / 2;
        int trf;
        int xc, mw = GameState.gaugeSweep;
        trf = GameState.segmentType[a.trackIndex];
        // Flag bits 2-3 give the walls: 1 right, 2 left, 3 both. Flag 0x10 walls both sides of a
        // half-width road.
        xc = (trf & 0xC) >> 2;

        boolean ml = (trf & 0x10) != 0 || (xc == 3 || xc == 2),
                mr = (trf & 0x10) != 0 || (xc == 3 || xc == 1);

        // Centre limits are inset by half the car width. Half width 1000 and wHalf 100 give
        // -900..900, or -400..400 when narrowed.
        if ((trf & 0x10) != 0) {
            xc = -mw / 2 + wHalf;
            trf = mw / 2 - wHalf;
        } else {
            xc = -mw + wHalf;
            trf = mw - wHalf;
        }

        // A wall hit ends the step, so no objects are checked this frame.
        if (a.lateral < xc && ml) {
            a.lateral = xc;
            changeState(a, 5);
            return;
        } else if (a.lateral > trf && mr) {
            a.lateral = trf;
            changeState(a, 6);
            return;
        }
        // Lateral span swept since the previous position
        if (a.lateral == a.prevLateral) {
            xc = a.lateral - wHalf;
            trf = a.lateral + wHalf;
        } else {
            if (a.lateral > a.prevLateral) {
                xc = a.prevLateral - wHalf;
                trf = a.lateral + wHalf;
            } else {
                xc = a.lateral - wHalf;
                trf = a.prevLateral + wHalf;
            }
        }

        int trackam;
        boolean fromPrevious = false;
        // An empty slot falls back to the previous segment so a boundary-straddling object is
        // still seen. Segment 0 has no previous.
        if ((trackam = GameState.segmentObjects[a.trackIndex]) == 0 && a.trackIndex > 0) {
            trackam = GameState.segmentObjects[a.trackIndex - 1];
            fromPrevious = true;
        }
        if (trackam == 0) return;

        // The slot holds the type in the top nibble, a mirror flag in 0x800 and an index in the
        // low 11 bits.
        int trackamt = trackam & 0xF000;
        boolean pf = (a.flags & 4) != 0;
        int mirrored = trackam & 0x800;
        int index = trackam & 0x7FF;
        if (trackamt == 0x5000 && player) {
            int pair = GameState.objectGroupParams[index];
            // Bits 0-6 and 7-13 pick the two active pieces. Side bit 1 allows grinding, bit 2
            // allows striking.
            int a1 = (pair & 0x7F) >> 0, a2 = (pair & 0x3F80) >> 7;
            int sides = (pair & 0xC000) >> 14;
            boolean allowStrike = sides == 2 || sides == 3, allowGrind = sides == 1 || sides == 3;
            for (int piece = 0; piece < GameState.objectGroupSizes[index]; piece++) {
                if (piece != a1 && piece != a2) continue;
                short[] this_tramppiece = GameState.objectGroups[index][piece];
                // Grinding cannot start late in the same segment.
                boolean ktm = !(a.prevTrackIndex == a.trackIndex && a.progress > 500);
                if (this_tramppiece[0] == 3 && !fromPrevious) {
                    if (this_tramppiece[2] == 0 && this_tramppiece[1] == this_tramppiece[3]) {
                        int edge = this_tramppiece[1];
                        if (mirrored != 0) edge = -edge;
                        if (sides != 0 && xc <= edge && trf >= edge) {
                            boolean inTheatre = false;
                            // Grinds when going straight or within 50 of the edge. Otherwise a
                            // strike bumps the car back to its side.
                            if (ktm && (a.lean == 0 || (a.lateral > edge - 50 && a.lateral < edge + 50)) && allowGrind) {
                                changeState(a, 9);
                                inTheatre = true;
                            }
                            if (!inTheatre && allowStrike) {
                                if (a.lateral > 0) {
                                    a.lateral = edge - wHalf;
                                    // prevLateral is synced so the next sweep doesn't re-cross the edge.
                                    a.prevLateral = a.lateral;
                                    changeState(a, 6);
                                } else {
                                    a.lateral = edge + wHalf;
                                    a.prevLateral = a.lateral;
                                    changeState(a, 5);
                                }
                            }
                        }
                    }
                } else if (this_tramppiece[0] == 1 && !fromPrevious) {
                    int start = this_tramppiece[1];
                    int end = start + this_tramppiece[3];
                    if (mirrored != 0) {
                        start = -start;
                        end = -end;
                    }
                    if (this_tramppiece[2] == 0 && sides != 0 && rangesOverlap(xc, trf, start, end)) {
                        boolean inTheatre = false;
                        if (ktm && (a.lean == 0 || rangesOverlap(a.lateral - 50, a.lateral + 50, start, end)) && allowGrind) {
                            changeState(a, 9);
                            inTheatre = true;
                        }
                        if (!inTheatre && allowStrike) {
                            if (a.lateral > 0) {
                                // The span is offset by half its length as well as the car's half
                                // width.
                                a.lateral = start - wHalf - this_tramppiece[3] / 2;
                                a.prevLateral = a.lateral;
                                changeState(a, 6);
                            } else {
                                a.lateral = start + wHalf + this_tramppiece[3] / 2;
                                a.prevLateral = a.lateral;
                                changeState(a, 5);
                            }
                        }
                    }
                } else if (this_tramppiece[0] == 2) {
                    // 3-point lns.
                    int[] xe = new int[3], xfe = new int[3], ae = new int[3];
                    xe[0] = this_tramppiece[1];
                    xe[1] = this_tramppiece[3];
                    xe[2] = this_tramppiece[5];
                    // Only points whose low 13 bits are zero count. Exactly two must qualify; a
                    // third resets both.
                    xfe[0] = this_tramppiece[2] & 0x1FFF;
                    xfe[1] = this_tramppiece[4] & 0x1FFF;
                    xfe[2] = this_tramppiece[6] & 0x1FFF;
                    ae[0] = quadrantToAngle(this_tramppiece[2]);
                    ae[1] = quadrantToAngle(this_tramppiece[4]);
                    ae[2] = quadrantToAngle(this_tramppiece[6]);
                    if (mirrored != 0) for (int k = 0; k < 3; k++) xe[k] = -xe[k];
                    int first = -1, second = -1;
                    for (int k = 0; k < 3; k++) {
                        if (!(xfe[k] == 0)) continue;
                        if (first == -1) first = k;
                        else if (second == -1) second = k;
                        else second = first = -1;
                    }
                    if (first != -1 && second != -1 && rangesOverlap(a.lateral - wHalf, a.lateral + wHalf, xe[first], xe[second])) {
                        int from = ae[first];
                        int to = ae[second];
                        if (to < from) {
                            from = ae[second];
                            to = ae[first];
                        }
                        // Progress gets 1000 added when the object comes from the previous
                        // segment, so angles past the segment end still match.
                        int pos = (fromPrevious ? 1000 : 0) + a.progress;
                        if (pos >= from && pos < to) {
                            if (a.lateral > 0) changeState(a, 6);
                            else changeState(a, 5);
                        }
                    }
                }
            }
        } else if (trackam == 0x1000 && a.progress < 500) {
            if (pf) changeState(a, 9);
        } else if (trackam != 0x1001 && (trackam != 0x1000 || a.progress < 500)) {
            if (trackamt == 0x3000 && !fromPrevious && a.kind == 0) {
                byte ppv = -1, ppf = -1, ppt = -1;
                int ta = GameState.spawnParams[index];
                int type = GameState.spawnProps[index] & 0xFF;
                int tie = GameState.propValues[type];
                // xc now holds previous progress, or 0 right after entering a new segment.
                xc = a.prevProgress;
                if (a.prevTrackIndex < a.trackIndex) xc = 0;
                if ((a.progress >= 500 + (tie / 2 + a.sizes[6] / 2) || xc <= 500 - (tie / 2 + a.sizes[6] / 2) || xc >= a.progress) && rangesOverlap(a.lateral - wHalf, a.lateral + wHalf, ta - (tie >> 1), ta + (tie >> 1))) {
                    // Offset as a percent of combined half widths. With an offset of 50, wHalf 100
                    // and width 200, offsetX is 25 and offsetY is 85, before speed scaling and
                    // division by 10 times the half width.
                    GameState.offsetX = (ta - a.lateral) * 100 / (wHalf + (tie >> 1));
                    GameState.offsetY = 110 - Math.abs(GameState.offsetX);
                    GameState.offsetX = (GameState.offsetX * (GameState.playerRacer.speed >> 8));
                    GameState.offsetY = (GameState.offsetY * (GameState.playerRacer.speed >> 8));
                    GameState.offsetX = (GameState.offsetX / (10 * (tie >> 1)));
                    GameState.offsetY = (GameState.offsetY / (10 * (tie >> 1)));
                    GameState.playEffect(10, 1);
                    int kindFlags = GameState.propFlags[type];
                    // A type with flag 2 and effects is consumed and plays an effect instead of a
                    // crash.
                    if ((kindFlags & 2) != 0 && GameState.propExtras[type] != null) {
                        ppv = GameState.propExtras[type][0];
                        ppf = GameState.propExtras[type][1];
                        ppt = GameState.propExtras[type][2];
                        GameState.segmentObjects[a.trackIndex] = -4096;
                        GameState.offsetScale = 0;
                    }
                    // Glancing while steering bumps the car sideways; a centred hit gives state 9.
                    if (a.lean != 0 && !rangesOverlap(a.lateral - 50, a.lateral + 50, ta - tie / 2, ta + tie / 2)) {
                        if ((kindFlags & 2) == 0)
                            if (a.lean > 0) changeState(a, 6);
                            else changeState(a, 5);
                    } else {
                        if ((kindFlags & 2) == 0) {
                            changeState(a, 9);
                        }
                    }
                    if (ppv >= 0) {
                        GameState.playerRacer.parts[3].chunk = GameState.pakChunks[ppv];
                        GameState.playerRacer.parts[3].currentImage = GameState.frameImages[ppf][0];
                        GameState.playerRacer.parts[3].play(ppt);
                        GameState.playerRacer.parts[3].flipAllowed = mirrored == 0;
                        if ((kindFlags & 1) != 0) {
                            // Flag 1 costs 33% of the next gear's speed entry, floored at 0.
                            a.speed -= a.accels[a.gear + 1] * 33 / 100;
                            if (a.speed < 0) a.speed = 0;
                        }
                        GameState.onRaceEvent(9);
                    }
                }
            }
        } else if (a.isOffRoad()) {
            a.lateral = a.getEdgeLimit() * (a.lateral > 0 ? 1 : -1);
            if (a.lateral > 0) changeState(a, 6);
            else changeState(a, 5);
        }
    }

    /**
     * Resets actionTime and hitSide, so callers set hitSide afterwards.
     */
    private static void setAction(Racer a, int nAction) {
        a.action = (byte) nAction;
        a.actionTime = -1;
        a.hitSide = 0;
    }

    public static final void loadSpritePacks() {
        // Packs 120..127 load from /S0.pak to /S7.pak.
        for (int i = 120; i <= 127; i++)
            GameState.pakBytes[i] = GameState.loadPackEntry("/S" + (i - 120) + ".pak", 0);
    }

    public static final void setVariant(int variant) {
        for (int i = 120; i <= 127; i++) {
            GameState.loadImageFrame(i, variant, 1);
            pendingCount = variant;
        }
    }

    private static void drawSpriteRows(int px, int py) {
        clearScreen();
        for (loopIndex = 120; loopIndex <= 127; loopIndex++) {
            // Rows are 22 pixels apart.
            GameState.drawImage(GameState.frameImages[loopIndex][pendingCount], px, py + (loopIndex - 120) * 22, 17);
        }
        GameState.drawHeaderBar(0, 198);
    }
}
