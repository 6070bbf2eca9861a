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
        Racer b = GameState.player;
        if (GameState.frameCount > GameState.finishFrame) return false;
        if (Math.abs(trackDistance(a, b)) >= 2000) return false;
        boolean aP = (a.flags & 2) != 0, bP = (b.flags & 2) != 0;
        // Racers with different flag bit 2 never touch.
        if ((aP && !bP) || (!aP && bP)) return false;

        if (a.mode != 4 && b.mode != 4) {
            short cXA, cZA;
            int n, p;
            // Kind 4 uses a fixed 300 by 400 box instead of stats[5] and stats[6].
            if (a.kind == 4) { cXA = 300; cZA = 400; } else { cXA = a.stats[5]; cZA = a.stats[6]; }
            // Lateral positions are captured before resolution moves anything, so the wreck side
            // and hitSide use pre-contact order.
            n = a.x; p = b.x;
            int xA = a.x, sep = trackDistance(a, b), yB = a.prevX, xB = b.x, sizeB = b.stats[5], yA = b.prevX, sep2 = lateralDistance(a, b), cZB = b.stats[6];
            boolean match = hitTest(xA, cXA, yB, xB, sizeB, yA, sep, sep2, cZA, cZB);
            // Kind 6 only reports overlap and applies no effect.
            if (a.kind == 6) {
                return match;
            } else if (match) {
                if (a.kind == 4) {
                    // Setting flags to 1 makes a pickup collect once; later contacts return false.
                    if (a.flags != 0) return false;
                    a.flags = 1;
                    switch (a.pickupType) {
                        case 0:
                            if (GameState.nitroCount < 8) GameState.nitroCount++;
                            break;
                        case 1:
                            if (GameState.nitroCount < 8) GameState.nitroCount = 8;
                            // -4096 keeps the slot nonzero, but its type bits 0xF000 match none of
                            // stepUnit's object handlers.
                            GameState.segmentObjects[a.itemSegment] = -4096;
                            break;
                        case 2:
                            // The item is used up only when there was a penalty to cancel.
                            if (GameState.penalty > 0) {
                                GameState.penalty = 0;
                                GameState.segmentObjects[a.itemSegment] = -4096;
                            }
                            break;
                        case 3:
                            GameState.bonusTimer = (10 * 1000);
                            break;
                        case 4:
                            GameState.score += (10 * 1000);
                            GameState.segmentObjects[a.itemSegment] = -4096;
                            GameState.counters[18] += (10 * 1000);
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
                    } else if (a.mode == 1) {
                        return true;
                    } else {
                        g = a;
                        h = b;
                    }
                    if (g.kind == 2) g.savedSpeed = g.speed;
                    if (g.action != 1) {
                        if (a.kind == 1) {
                            g.impact = 1500;
                        } else {
                            g.impact = 1500;
                        }
                        byte tempratio = GameState.player.level;
                        bVal = 8;
                        // Damage defaults to 8 and rises to 25, 50 or 100 by player level, but
                        // only before raceProgress 800 and when options[2] is not 1.
                        if (GameState.options[2] != 1 && tempratio >= 1 && GameState.raceProgress < 800) {
                            if (tempratio == 1) bVal = 25;
                            else if (tempratio == 2) bVal = 50;
                            else bVal = 100;
                        }
                        g.damage(bVal);
                        if (g.getHealth() <= 0) {
                            GameState.registerWreck();
                            a.impact = 700;
                            setAction(g, n > p ? 8 : 7);
                        } else setAction(g, 1);
                        // g matches h's speed. h loses 5% unless g is kind 1, so 20000 becomes
                        // 19000.
                        g.speed = h.speed;
                        setAction(h, 2);
                        // Set after setAction, which clears hitSide.
                        h.hitSide = n > p ? (byte) 2 : (byte) 1;
                        if (g.kind != 1) h.speed = h.speed * 95 / 100;
                        GameState.shakeScreen(300, 1, 0);
                        GameState.onCollision(h, g);
                    }
                    short rear = h.stats[6];
                    g.placeAt(h.segment, h.progress, rear);
                } else if (sep == 0) {
                    int cx = a.lateralVelocity, cxB = b.lateralVelocity;
                    boolean f1, f2;
                    Racer g, h;
                    int aVal, bVal, xBr;
                    // f1 is true when b moves toward a, f2 when a moves toward b. Equal previous
                    // positions count as both moving in.
                    if (b.prevX == a.prevX) {
                        f1 = f2 = true;
                    } else if (b.prevX < a.prevX) {
                        f1 = cxB > 0;
                        f2 = cx < 0;
                    } else {
                        f1 = cxB < 0;
                        f2 = cx > 0;
                    }

                    // g is the pusher and h the pushed. With neither moving inward, a pushes only
                    // when it moves and b is still. With both moving in, larger |momentum| wins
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
                        if (b.momentum == a.momentum) {
                            g = b;
                            h = a;
                        } else if (Math.abs(b.momentum) > Math.abs(a.momentum)) {
                            g = b;
                            h = a;
                        } else {
                            g = a;
                            h = b;
                        }
                    }
                    // ib is h's bump state, 3 when h was right of g; g gets the other one.
                    int ib = h.prevX > g.prevX ? 3 : 4, ig = h.prevX > g.prevX ? 4 : 3;
                    // impact = (700*|momentum|/32768 + 700)*stats[4]/100. Momentum 16384 and
                    // stats[4] 100 give 350+700 = 1050.
                    h.impact = 700;
                    h.impact *= Math.abs(g.momentum);
                    h.impact /= 32768;
                    h.impact += 700;
                    h.impact *= g.stats[4];
                    h.impact /= 100;
                    if (g == GameState.player && Math.abs(g.steerDir) == 2) h.impact = 1500;
                    // Damage = min(15, |momentum|*15 >> 15), at least 1, scaled by stats[4]%.
                    // Momentum 16384 gives 7, and stats[4] 120 turns that into 8.
                    aVal = Math.abs(g.momentum);
                    bVal = aVal * 15;
                    xBr = 15;
                    aVal = bVal >> 15;
                    if (aVal > xBr) aVal = xBr;
                    if (aVal <= 0) aVal = 1;
                    aVal = aVal * g.stats[4];
                    aVal /= 100;
                    h.damage(aVal);
                    // The pusher always takes 3.
                    g.damage(3);
                    if (g.getHealth() <= 0) {
                        setAction(g, ib == 3 ? 7 : 8);
                        g.impact = 1000;
                        g.x = h.x;
                        GameState.markTakedown(a);
                    }
                    // Below 1050 there is no shake, below 1500 a medium one, otherwise a strong
                    // one.
                    if (h.impact < 1050) GameState.shakeScreen(0, 0, 0);
                    else if (h.impact < 1500) GameState.shakeScreen(300, 1, 0);
                    else GameState.shakeScreen(500, 2, 0);
                    if (h.getHealth() <= 0) {
                        GameState.registerWreck();
                        setAction(h, ib == 3 ? 8 : 7);
                        h.impact = 1000;
                    } else {
                        setAction(h, ib);
                        h.recoiling = false;
                        // g recoils with a quarter of h's impact only when both survived.
                        if (g.getHealth() > 0) {
                            setAction(g, ig);
                            g.impact = h.impact / 4;
                            g.recoiling = true;
                        }
                    }
                    g.momentum = 0;
                    GameState.onCollision(g, h);
                    // h is pushed out by the larger width plus 10. prevX is synced so the next
                    // sweep and crossing test start from the new spot.
                    bVal = g.stats[5];
                    if (bVal < h.stats[5]) bVal = h.stats[5];
                    if (g.prevX > h.prevX) h.x = g.x - bVal - 10;
                    else h.x = g.x + bVal + 10;
                    h.prevX = h.x;
                    h.momentum = 0;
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
        if (a == GameState.player) {
            if (state == 9) a.impact = 1500;
            else if (state == 5 || state == 6) a.impact = 1000;
            a.momentum = a.turnRate = a.itemSegment = 0;
            setAction(a, state);
        } else if (a.kind == 3 && GameState.player.action == 9) return;
        else {
            int kx = GameState.roadHalfWidth;
            int trf = GameState.segmentFlags[a.segment];
            // Segment flag 0x10 halves the road width.
            if ((trf & 0x10) != 0) kx >>= 1;
            if (a.x < 0) {
                a.x = -kx;
                setAction(a, 8);
            } else {
                a.x = kx;
                setAction(a, 7);
            }
            a.impact = 1000;
            a.damage(a.getHealth());
            // In mode 3 the sound follows team. Otherwise mode 2 marks a takedown and kind picks
            // the sound.
            if (GameState.options[2] == 3) if (a.team == 0) GameState.playSound(25);
            else GameState.playSound(24);
            else {
                if (GameState.options[2] == 2) GameState.markTakedown(a);
                if (a.kind == 3) GameState.playSound(22);
                else if (a.kind == 1) GameState.playSound(20);
            }
            GameState.registerWreck();
        }
    }

    private static void stepUnit(Racer a, int forceCheck) {
        boolean player = (a == GameState.player);
        if (GameState.frameCount > GameState.finishFrame) return;

        int wHalf = a.stats[5] / 2;
        int trf;
        int xc, mw = GameState.roadHalfWidth;
        trf = GameState.segmentFlags[a.segment];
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
        if (a.x < xc && ml) {
            a.x = xc;
            changeState(a, 5);
            return;
        } else if (a.x > trf && mr) {
            a.x = trf;
            changeState(a, 6);
            return;
        }
        // Lateral span swept since the previous position
        if (a.x == a.prevX) {
            xc = a.x - wHalf;
            trf = a.x + wHalf;
        } else {
            if (a.x > a.prevX) {
                xc = a.prevX - wHalf;
                trf = a.x + wHalf;
            } else {
                xc = a.x - wHalf;
                trf = a.prevX + wHalf;
            }
        }

        int trackam;
        boolean fromPrevious = false;
        // An empty slot falls back to the previous segment so a boundary-straddling object is
        // still seen. Segment 0 has no previous.
        if ((trackam = GameState.segmentObjects[a.segment]) == 0 && a.segment > 0) {
            trackam = GameState.segmentObjects[a.segment - 1];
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
            int pair = GameState.obstaclePairs[index];
            // Bits 0-6 and 7-13 pick the two active pieces. Side bit 1 allows grinding, bit 2
            // allows striking.
            int a1 = (pair & 0x7F) >> 0, a2 = (pair & 0x3F80) >> 7;
            int sides = (pair & 0xC000) >> 14;
            boolean allowStrike = sides == 2 || sides == 3, allowGrind = sides == 1 || sides == 3;
            for (int piece = 0; piece < GameState.obstaclePieceCount[index]; piece++) {
                if (piece != a1 && piece != a2) continue;
                short[] this_tramppiece = GameState.obstaclePieces[index][piece];
                // Grinding cannot start late in the same segment.
                boolean ktm = !(a.prevSegment == a.segment && a.progress > 500);
                if (this_tramppiece[0] == 3 && !fromPrevious) {
                    if (this_tramppiece[2] == 0 && this_tramppiece[1] == this_tramppiece[3]) {
                        int edge = this_tramppiece[1];
                        if (mirrored != 0) edge = -edge;
                        if (sides != 0 && xc <= edge && trf >= edge) {
                            boolean inTheatre = false;
                            // Grinds when going straight or within 50 of the edge. Otherwise a
                            // strike bumps the car back to its side.
                            if (ktm && (a.steerDir == 0 || (a.x > edge - 50 && a.x < edge + 50)) && allowGrind) {
                                changeState(a, 9);
                                inTheatre = true;
                            }
                            if (!inTheatre && allowStrike) {
                                if (a.x > 0) {
                                    a.x = edge - wHalf;
                                    // prevX is synced so the next sweep doesn't re-cross the edge.
                                    a.prevX = a.x;
                                    changeState(a, 6);
                                } else {
                                    a.x = edge + wHalf;
                                    a.prevX = a.x;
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
                        if (ktm && (a.steerDir == 0 || rangesOverlap(a.x - 50, a.x + 50, start, end)) && allowGrind) {
                            changeState(a, 9);
                            inTheatre = true;
                        }
                        if (!inTheatre && allowStrike) {
                            if (a.x > 0) {
                                // The span is offset by half its length as well as the car's half
                                // width.
                                a.x = start - wHalf - this_tramppiece[3] / 2;
                                a.prevX = a.x;
                                changeState(a, 6);
                            } else {
                                a.x = start + wHalf + this_tramppiece[3] / 2;
                                a.prevX = a.x;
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
                    if (first != -1 && second != -1 && rangesOverlap(a.x - wHalf, a.x + wHalf, xe[first], xe[second])) {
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
                            if (a.x > 0) changeState(a, 6);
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
                int ta = GameState.objectX[index];
                int type = GameState.objectType[index] & 0xFF;
                int tie = GameState.typeWidth[type];
                // xc now holds previous progress, or 0 right after entering a new segment.
                xc = a.prevProgress;
                if (a.prevSegment < a.segment) xc = 0;
                if ((a.progress >= 500 + (tie / 2 + a.stats[6] / 2) || xc <= 500 - (tie / 2 + a.stats[6] / 2) || xc >= a.progress) && rangesOverlap(a.x - wHalf, a.x + wHalf, ta - (tie >> 1), ta + (tie >> 1))) {
                    // Offset as a percent of combined half widths. With an offset of 50, wHalf 100
                    // and width 200, pushX is 25 and pushY is 85, before speed scaling and
                    // division by 10 times the half width.
                    GameState.pushX = (ta - a.x) * 100 / (wHalf + (tie >> 1));
                    GameState.pushY = 110 - Math.abs(GameState.pushX);
                    GameState.pushX = (GameState.pushX * (GameState.player.speed >> 8));
                    GameState.pushY = (GameState.pushY * (GameState.player.speed >> 8));
                    GameState.pushX = (GameState.pushX / (10 * (tie >> 1)));
                    GameState.pushY = (GameState.pushY / (10 * (tie >> 1)));
                    GameState.rumble(10, 1);
                    int kindFlags = GameState.typeFlags[type];
                    // A type with flag 2 and effects is consumed and plays an effect instead of a
                    // crash.
                    if ((kindFlags & 2) != 0 && GameState.typeEffects[type] != null) {
                        ppv = GameState.typeEffects[type][0];
                        ppf = GameState.typeEffects[type][1];
                        ppt = GameState.typeEffects[type][2];
                        GameState.segmentObjects[a.segment] = -4096;
                        GameState.effectTimer = 0;
                    }
                    // Glancing while steering bumps the car sideways; a centred hit gives state 9.
                    if (a.steerDir != 0 && !rangesOverlap(a.x - 50, a.x + 50, ta - tie / 2, ta + tie / 2)) {
                        if ((kindFlags & 2) == 0)
                            if (a.steerDir > 0) changeState(a, 6);
                            else changeState(a, 5);
                    } else {
                        if ((kindFlags & 2) == 0) {
                            changeState(a, 9);
                        }
                    }
                    if (ppv >= 0) {
                        GameState.player.effects[3].frames = GameState.effectFrames[ppv];
                        GameState.player.effects[3].image = GameState.images[ppf][0];
                        GameState.player.effects[3].setFrame(ppt);
                        GameState.player.effects[3].facingRight = mirrored == 0;
                        if ((kindFlags & 1) != 0) {
                            // Flag 1 costs 33% of the next level's speed entry, floored at 0.
                            a.speed -= a.speedTable[a.level + 1] * 33 / 100;
                            if (a.speed < 0) a.speed = 0;
                        }
                        GameState.playSound(9);
                    }
                }
            }
        } else if (a.hasSideLimit()) {
            a.x = a.sideLimit() * (a.x > 0 ? 1 : -1);
            if (a.x > 0) changeState(a, 6);
            else changeState(a, 5);
        }
    }

    /**
     * Resets animFrame and hitSide, so callers set hitSide afterwards.
     */
    private static void setAction(Racer a, int nAction) {
        a.action = (byte) nAction;
        a.animFrame = -1;
        a.hitSide = 0;
    }

    public static final void loadSpritePacks() {
        // Packs 120..127 load from /S0.pak to /S7.pak.
        for (int i = 120; i <= 127; i++)
            GameState.packs[i] = GameState.loadPack("/S" + (i - 120) + ".pak", 0);
    }

    public static final void setVariant(int variant) {
        for (int i = 120; i <= 127; i++) {
            GameState.loadImageSet(i, variant, 1);
            pendingCount = variant;
        }
    }

    private static void drawSpriteRows(int px, int py) {
        clearScreen();
        for (loopIndex = 120; loopIndex <= 127; loopIndex++) {
            // Rows are 22 pixels apart.
            GameState.drawImage(GameState.images[loopIndex][pendingCount], px, py + (loopIndex - 120) * 22, 17);
        }
        GameState.drawFooter(0, 198);
    }
}
