import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu and screen logic: builds the result and stats screens, draws their labels,
// reacts to key input, and prepares the intro backdrop and the title screen.
public final class MenuScreens {
    /**
     * i and value are shared scratch that every method here overwrites, so neither may carry a
     * value from one call to the next.
     */
    public static int i = 0;
    public static int value = 0;
    public static int idx = 0;
    public static int lineIndex = 0;
    public static int lineY = 0;
    public static int lineColor = 0;
    public static Image backdrop;
    public static int camY;
    public static int key;
    public static int flash;
    public static int mx;
    public static short[] tmpPalette;
    public static int tmpFrame;

    /**
     * Builds the result screen of up to 14 rows. Row r keeps its name in sprites[4 + r * 2] and its
     * amount in the next slot, so row 13 lands on sprites[30] and [31], the last two of the 32
     * slots.
     */
    private static void handleCarSelect() {
        GameState.selection = 0;
        GameState.stackDepth = 0;
        GameState.screenStack[GameState.stackDepth] = GameState.screen;
        GameState.sprites = new Image[32];
        GameState.animMain.chunk = GameState.pakChunks[0];
        GameState.animMain.variant = 0;
        GameState.sprites[0] = GameState.renderTextImage(GameState.textLines[45], 0, 20);
        GameState.sprites[2] = GameState.renderTextImage(GameState.textLines[48], 0, 20);
        if (GameState.screen != 19) {
            i = GameState.statCounters[22];
            GameState.animMain.chunk = GameState.pakChunks[1];
            GameState.animMain.variant = 2;
            // The header appends textLines[69 + statCounters[22]], so statCounters[22] = 2 gives textLines[71].
            GameState.sprites[1] = GameState.createTextImage(new StringBuffer().append(new String(GameState.textLines[46])).append(" ").append(new String(GameState.textLines[69 + i])).toString(), 1, 20);
        } else {
            GameState.animMain.chunk = GameState.pakChunks[1];
            GameState.animMain.variant = 2;
            GameState.sprites[1] = GameState.renderTextImage(GameState.textLines[51], 1, 20);
        }
        GameState.animMain.chunk = GameState.pakChunks[2];
        GameState.animMain.variant = 0;
        GameState.sprites[3] = GameState.createTextImage(new String(new StringBuffer().append(GameState.statCounters[23]).append(" $").toString()), 2, 20);
        GameState.animMain.chunk = GameState.pakChunks[1];
        GameState.animMain.variant = 0;
        for (i = 0;i<8;++i) {
            // A zero count leaves both labels of the row null, which is how the cursor loops know
            // to skip it. Row i = 3 reads count statCounters[6] and amount statCounters[7] into sprites[10]
            // and [11].
            if (GameState.statCounters[i * 2] != 0) {
                if (GameState.screen == 19 && i == 0) {
                    value = 66;
                } else if (GameState.screen == 19 && i == 5) {
                    value = 67;
                } else {
                    value = 52 + i;
                }

                String text = new StringBuffer().append(new String(GameState.textLines[value])).append(" X ").append(GameState.statCounters[i * 2]).append(" :").toString();
                GameState.sprites[4 + i * 2] = GameState.createTextImage(text, 1, 20);
                text = new StringBuffer().append(GameState.statCounters[i * 2 + 1]).append(" $").toString();
                GameState.sprites[4 + i * 2 + 1] = GameState.createTextImage(text, 1, 20);
            }
        }

        for (i = 8;i<13;++i) {
            // Rows 8 to 12 read one amount each from statCounters[16] to statCounters[20]. Row 8 fills
            // sprites[20] and [21], and row 12 fills sprites[28] and [29].
            if (GameState.statCounters[16 + (i - 8)] != 0) {
                if (GameState.screen == 19 && i == 12) {
                    value = 68;
                } else {
                    value = 60 + i - 8;
                }
                String text = new StringBuffer().append(new String(GameState.textLines[value])).append(" :").toString();
                GameState.sprites[4 + i * 2] = GameState.createTextImage(text, 1, 20);
                text = new StringBuffer().append(GameState.statCounters[16 + i - 8]).append(" $").toString();
                GameState.sprites[4 + i * 2 + 1] = GameState.createTextImage(text, 1, 20);
            }
        }

        if (GameState.statCounters[21] != 0) {
            String text = new StringBuffer().append(new String(GameState.textLines[65])).append(" :").toString();
            GameState.sprites[30] = GameState.createTextImage(text, 1, 20);
            // This amount is shown with a leading minus, unlike every other row.
            text = new StringBuffer().append("-").append(GameState.statCounters[21]).append(" $").toString();
            GameState.sprites[31] = GameState.createTextImage(text, 1, 20);
        }

        // Collecting here lets the labels array replaced above be reclaimed before the resource
        // load.
        System.gc();
        if (GameState.screen == 18) {
            // In state 18, row 0 stays hidden even when it has a count, so the selection below
            // starts on a later row.
            GameState.sprites[4] = null;
            GameState.sprites[5] = null;
        }

        // Move the selection to the first row that has a label
        while (GameState.sprites[4 + GameState.selection * 2] == null) {
            // Rows wrap from 13 back to 0, and the loop only ends if at least one row label is
            // set. In state 18, row 0 never is.
            GameState.selection = GameState.selection == 13 ? 0 : GameState.selection + 1;
        }

        MenuScreens.setVariant(1);
        System.gc();
        System.gc();
        if (GameState.screen != 19) {
            GameState.updateCarImages();
            System.gc();
        } else {
            // In state 23, chunk 41 is drawn in place of the chosen model. The raw pak slot is
            // cleared once unpacked, before the chunk is built.
            GameState.pakBytes[111] = GameState.loadPackEntry("/H.pak", 1);
            GameState.loadImageFrame(111, 0, 1);
            GameState.pakBytes[111] = null;
            GameState.pakChunks[41] = new PakChunk(41);
            System.gc();
        }

        GameState.clearKeyState();
        stateChanged = true;
        // Maps the build state to its display state: 16 to 20, 18 to 22 and 19 to 23. Any other
        // state is left as it is.
        if (GameState.screen == 16) {
            GameState.screen = 20;
        } else {
            if (GameState.screen == 18) {
                GameState.screen = 22;
                return;
            }

            if (GameState.screen == 19) {
                GameState.screen = 23;
            }
        }

    }

    private static void updateMenuScreen() {
        drawSpriteRows(88, 4);
        GameState.fillRectColor(0, 0, 4, 176, 32);
        GameState.animB.chunk = GameState.pakChunks[4];
        moveCursor(2 + GameState.bonusIndex, 88, 84);
        GameState.drawPairSlots(-1, 84);
        GameState.drawHeaderBar(0, 36);
        GameState.drawHeaderBar(0, 131);
        GameState.drawHeaderBar(0, 163);
        GameState.drawHeaderBar(0, 181);
        fillRectColor(2894892, 0, 133, 176, 29);
        GameState.drawImage(GameState.sprites[0], 88, 9, 17);
        GameState.drawImage(GameState.sprites[1], 88, 22, 17);
        GameState.drawImage(GameState.sprites[2], 86, 189, 10);
        GameState.drawImage(GameState.sprites[3], 90, 190, 6);
        if (GameState.screen != 23) {
            GameState.drawCarIcons(GameState.settings[0], 88, 144);
        } else {
            GameState.animB.chunk = GameState.pakChunks[41];
            moveCursor(1, 88, 144);
        }

        GameState.animB.chunk = GameState.pakChunks[3];
        moveCursor(0, 9, 172);
        moveCursor(1, 167, 172);
        GameState.drawImage(GameState.sprites[4 + GameState.selection * 2], 15, 171, 6);
        GameState.drawImage(GameState.sprites[4 + GameState.selection * 2 + 1], 161, 171, 10);
        // Entry 3 steps the selection back and entry 4 steps it forward. Both wrap between rows 0
        // and 13 and skip rows with no label.
        if (GameState.keysPrev[3] < 0) {
            GameState.selection = GameState.selection == 0 ? 13 : GameState.selection - 1;

            while (GameState.sprites[4 + GameState.selection * 2] == null) {
                GameState.selection = GameState.selection == 0 ? 13 : GameState.selection - 1;
            }
        } else if (GameState.keysPrev[4] < 0) {
            GameState.selection = GameState.selection == 13 ? 0 : GameState.selection + 1;

            while (GameState.sprites[4 + GameState.selection * 2] == null) {
                GameState.selection = GameState.selection == 13 ? 0 : GameState.selection + 1;
            }
        } else if (GameState.keysPrev[7] < 0 || GameState.keysPrev[8] < 0) {
            // Nonzero item counts in statCounters[24..27], the same counts buildStats lists, lead to
            // state 24 instead of state 7.
            if (GameState.statCounters[24] == 0 && GameState.statCounters[26] == 0 && GameState.statCounters[27] == 0 && GameState.statCounters[25] == 0) {
                GameState.animB.currentImage = null;
                GameState.animB.chunk = null;
                i = GameState.settings[0];
                // Frees the chosen model's pak (settings[0] = 2 gives pak 58) and the team pak at
                // 52 + bonusIndex.
                GameState.releaseImage(54 + i * 2);
                GameState.releaseImage(52 + GameState.bonusIndex);
                GameState.releaseImage(111);
                GameState.pakBytes[52 + GameState.bonusIndex] = null;
                GameState.pakChunks[4] = null;
                GameState.pakChunks[41] = null;
                stateChanged = true;
                GameState.screen = 7;
                GameState.pushScreen();
                // The stack is reset after pushScreen, so its only entry is state 7, even when the
                // branch below moves on to state 9.
                GameState.stackDepth = 0;
                GameState.screenStack[GameState.stackDepth] = GameState.screen;
                GameState.selectionStack[GameState.stackDepth] = 0;
                if (!modeSelected) {
                    GameState.pakChunks[4] = null;
                    GameState.pakChunks[41] = null;
                    GameState.screen = 9;
                    GameState.pushScreen();
                }
            } else {
                stateChanged = true;
                GameState.screen = 24;
                GameState.pushScreen();
                GameState.stackDepth = 0;
                GameState.screenStack[GameState.stackDepth] = GameState.screen;
                GameState.selectionStack[GameState.stackDepth] = 0;
            }

            cMIDlet.gameScreen.keyReleased(-7);
        }

    }

    /**
     * Short result screen with title, header, two texts and the total. It has five labels and no
     * selectable rows, and ends in state 21.
     */
    private static void buildSummaryMenu() {
        GameState.selection = 0;
        GameState.stackDepth = 0;
        GameState.screenStack[GameState.stackDepth] = GameState.screen;
        GameState.sprites = new Image[5];
        GameState.animMain.chunk = GameState.pakChunks[0];
        GameState.animMain.variant = 0;
        GameState.sprites[0] = GameState.renderTextImage(GameState.textLines[45], 0, 20);
        GameState.sprites[2] = GameState.renderTextImage(GameState.textLines[49], 0, 20);
        GameState.sprites[4] = GameState.renderTextImage(GameState.textLines[50], 0, 20);
        i = GameState.statCounters[22];
        GameState.animMain.chunk = GameState.pakChunks[1];
        GameState.animMain.variant = 2;
        GameState.sprites[1] = GameState.createTextImage(new StringBuffer().append(new String(GameState.textLines[46])).append(" ").append(new String(GameState.textLines[69 + i])).toString(), 1, 20);
        GameState.animMain.chunk = GameState.pakChunks[2];
        GameState.animMain.variant = 0;
        GameState.sprites[3] = GameState.createTextImage(new String(new StringBuffer().append(GameState.statCounters[23]).append(" $").toString()), 2, 20);
        MenuScreens.setVariant(1);
        System.gc();
        System.gc();
        GameState.updateCarImages();
        System.gc();
        GameState.clearKeyState();
        stateChanged = true;
        GameState.screen = 21;
    }

    private static void updateSummaryScreen() {
        drawSpriteRows(88, 4);
        GameState.fillRectColor(0, 0, 4, 176, 32);
        GameState.animB.chunk = GameState.pakChunks[4];
        moveCursor(2 + GameState.bonusIndex, 88, 84);
        GameState.drawPairSlots(-1, 84);
        GameState.drawHeaderBar(0, 36);
        GameState.drawHeaderBar(0, 131);
        GameState.drawHeaderBar(0, 163);
        GameState.drawHeaderBar(0, 181);
        fillRectColor(2894892, 0, 133, 176, 29);
        GameState.drawImage(GameState.sprites[0], 88, 9, 17);
        GameState.drawImage(GameState.sprites[1], 88, 22, 17);
        GameState.drawImage(GameState.sprites[2], 86, 189, 10);
        GameState.drawImage(GameState.sprites[3], 90, 190, 6);
        GameState.drawImage(GameState.sprites[4], 88, 165, 17);
        GameState.drawCarIcons(GameState.settings[0], 88, 144);
        // Same exit rule as the result screen, but chunk 41 and pak 111 are left alone because
        // this path never loads them.
        if (GameState.keysPrev[7] < 0 || GameState.keysPrev[8] < 0) {
            if (GameState.statCounters[24] == 0 && GameState.statCounters[26] == 0 && GameState.statCounters[27] == 0 && GameState.statCounters[25] == 0) {
                GameState.animB.currentImage = null;
                GameState.animB.chunk = null;
                i = GameState.settings[0];
                GameState.releaseImage(54 + i * 2);
                GameState.releaseImage(52 + GameState.bonusIndex);
                GameState.pakChunks[4] = null;
                stateChanged = true;
                GameState.screen = 7;
                GameState.pushScreen();
                GameState.stackDepth = 0;
                GameState.screenStack[GameState.stackDepth] = GameState.screen;
                GameState.selectionStack[GameState.stackDepth] = 0;
                if (!modeSelected) {
                    GameState.screen = 9;
                    GameState.pakChunks[4] = null;
                    GameState.releaseImage(52 + GameState.bonusIndex);
                    GameState.pushScreen();
                }
            } else {
                stateChanged = true;
                GameState.screen = 24;
                GameState.pushScreen();
                GameState.stackDepth = 0;
                GameState.screenStack[GameState.stackDepth] = GameState.screen;
                GameState.selectionStack[GameState.stackDepth] = 0;
            }

            cMIDlet.gameScreen.keyReleased(-7);
        }

    }

    /**
     * sprites[3..6] hold one line for each nonzero item count in statCounters[24..27]. Empty counts stay
     * null and are skipped by drawStats.
     */
    private static void buildStats() {
        GameState.sprites = new Image[7];
        GameState.animMain.chunk = GameState.pakChunks[0];
        GameState.animMain.variant = 0;
        GameState.sprites[0] = GameState.renderTextImage(GameState.textLines[45], 0, 20);
        GameState.sprites[1] = GameState.renderTextImage(GameState.textLines[47], 0, 20);
        GameState.animMain.chunk = GameState.pakChunks[2];
        GameState.animMain.variant = 0;
        GameState.sprites[2] = GameState.createTextImage(new String(new StringBuffer().append(GameState.totalScore).append(" $").toString()), 2, 20);
        GameState.animMain.chunk = GameState.pakChunks[0];
        GameState.animMain.variant = 2;

        for (i = 0;i<4;++i) {
            value = GameState.statCounters[24 + i];
            if (value != 0) {
                String text = new StringBuffer().append("").append(value).append(" ").toString();
                // Plural and singular item names are stored in separate text ranges
                if (value > 1) {
                    // A count above 1 uses textLines[76 + i]. Any other nonzero count, negatives
                    // included, uses textLines[72 + i], so 3 of item 1 reads "3 " followed by
                    // textLines[77].
                    text = new StringBuffer().append(text).append(new String(GameState.textLines[76 + i])).toString();
                } else {
                    text = new StringBuffer().append(text).append(new String(GameState.textLines[72 + i])).toString();
                }

                GameState.sprites[3 + i] = GameState.createTextImage(text, 0, 20);
            }
        }

        GameState.playEffect(2, 1);
        GameState.clearKeyState();
        stateChanged = true;
        GameState.screen = 25;
    }

    private static void drawStats() {
        drawSpriteRows(88, -6);
        GameState.fillRectColor(0, 0, -6, 176, 32);
        GameState.animB.chunk = GameState.pakChunks[4];
        moveCursor(2 + GameState.bonusIndex, 88, 74);
        GameState.drawPairSlots(-1, 84);
        GameState.drawHeaderBar(0, 26);
        GameState.drawHeaderBar(0, 121);
        GameState.drawHeaderBar(0, 181);
        fillRectColor(2894892, 0, 123, 176, 57);
        GameState.drawImage(GameState.sprites[0], 88, 9, 17);
        // Item lines blink with the frame counter
        if ((GameState.frameCount & 2) != 0) {
            // Only lines that are shown advance value, so they pack upward without gaps. The
            // second shown line sits at 129 plus one font line height. With the mask 2, lines show
            // on frame counts 2 and 3 of every 4.
            for (value = 0,i = 0;i<4;++i) {
                if (GameState.sprites[3 + i] != null) {
                    GameState.drawImage(GameState.sprites[3 + i], 88, 129 + GameState.glyphMetrics[0][1] * value, 3);
                    ++value;
                }
            }
        }

        GameState.drawImage(GameState.sprites[1], 86, 189, 10);
        GameState.drawImage(GameState.sprites[2], 90, 190, 6);
        // Unlike the result screens, this exit always goes to state 7, and it also frees chunk 41
        // and pak 111.
        if (GameState.keysPrev[7] < 0 || GameState.keysPrev[8] < 0) {
            GameState.animB.currentImage = null;
            GameState.animB.chunk = null;
            i = GameState.settings[0];
            GameState.releaseImage(54 + i * 2);
            GameState.releaseImage(52 + GameState.bonusIndex);
            GameState.pakChunks[4] = null;
            GameState.pakChunks[41] = null;
            GameState.releaseImage(111);
            stateChanged = true;
            GameState.screen = 7;
            GameState.pushScreen();
            GameState.stackDepth = 0;
            GameState.screenStack[GameState.stackDepth] = GameState.screen;
            GameState.selectionStack[GameState.stackDepth] = 0;
            if (!modeSelected) {
                GameState.screen = 9;
                GameState.pushScreen();
            }

            cMIDlet.gameScreen.keyReleased(-7);
        }

    }

    /**
     * Picks a random model and variant. settings[2] = 0 makes prepareBackdrop choose one of four
     * random texts.
     */
    private static void startNewGame() {
        modeSelected = true;
        GameState.settings[2] = 0;
        GameState.settings[0] = GameState.randomRange(0, GameState.engineLevel);
        GameState.settings[1] = GameState.randomRange(0, GameState.turboLevel);
        GameState.loadUpgradeLevels();
        stateChanged = true;
        GameState.screen = 41;
    }

    private static void prepareBackdrop() {
        // Every draw call up to the restore below goes into this 176x220 offscreen image.
        // updateIntro redraws the image after an interruption.
        backdrop = Image.createImage(176, 220);
        Graphics graphics = GameState.graphics;
        GameState.graphics = backdrop.getGraphics();
        value = GameState.randomRange(0, 2);
        // A value of 0 or 1 loads /N0.pak or /N1.pak into pakBytes[52 + value], the same slots the
        // menus free as 52 + bonusIndex.
        GameState.pakBytes[52 + value] = GameState.loadPackEntry(new StringBuffer().append("/N").append(value).append(".pak").toString(), 0);
        GameState.pakChunks[4] = new PakChunk(4);
        GameState.closeStream();
        GameState.loadImageFrame(52 + value, 0, 1);
        MenuScreens.clearScreen();

        // Vertical colour gradient behind the artwork
        for (lineIndex = 0;lineIndex<124;++lineIndex) {
            // The 124 lines fill y 48 to 171, between the dividers at 46 and 173. The blend weight
            // runs from 0 up to 252 (123 * 255 / 124) and never reaches 255.
            lineY = lineIndex + 48;
            lineColor = GameState.blendColor(204940, 0, lineIndex * 255 / 124);
            GameState.graphics.setColor(lineColor);
            GameState.graphics.drawLine(0, lineY, 176, lineY);
        }

        GameState.drawHeaderBar(0, 46);
        GameState.drawHeaderBar(0, 173);
        GameState.animB.chunk = GameState.pakChunks[4];
        MenuScreens.moveCursor(0 + value, 176, 110);
        GameState.animMain.chunk = GameState.pakChunks[1];
        GameState.animMain.variant = 1;
        GameState.drawByteText(GameState.textLines[42 + value + 1], 1, 88, 160, 17);
        // From here on, value is a text index. For settings[2] outside 0 to 3 it keeps the 0 or 1
        // picked above, so textLines[0] or textLines[1] is wrapped.
        if (GameState.settings[2] == 0) {
            value = 35 + GameState.randomRange(0, 4);
        } else if (GameState.settings[2] == 1) {
            value = 39;
        } else if (GameState.settings[2] == 2) {
            value = 40;
        } else if (GameState.settings[2] == 3) {
            value = 41;
        }

        byte[] title = GameState.wrapText(GameState.textLines[value], 1, 94, 62);
        GameState.animMain.chunk = GameState.pakChunks[1];
        GameState.animMain.variant = 0;
        GameState.drawByteText(title, 1, 57, 94 + 1, 3);
        GameState.drawMeter(88, 143, 0, 24);
        GameState.playEffect(0, 1);
        GameState.unloadGameAssets(true);
        GameState.persistProgress(true);
        GameState.step = 0;
        stateChanged = true;
        // The screen graphics must be restored before the backdrop is drawn, or the image would be
        // drawn into itself.
        GameState.graphics = graphics;
        GameState.drawImage(backdrop, 0, 0, 20);
        GameState.screen = 42;
    }

    private static void updateIntro() {
        // After an interruption the stored backdrop is redrawn and the intro restarts from frame
        // 0.
        if (GameState.exitRequested) {
            GameState.drawImage(backdrop, 0, 0, 20);
            GameState.closeStream();
            GameState.releaseAll();
            GameState.step = 0;
        } else {
            // runCase gets the frame number before the increment, and the indicator below gets
            // the new one. A false result ends the intro: statCounters is zeroed and the backdrop is
            // dropped.
            if (!GameState.runCase(GameState.step++)) {
                GameState.screen = 45;
                GameState.animMain.chunk = GameState.pakChunks[0];
                GameState.animMain.variant = 0;
                i = 0;

                while (i < GameState.statCounters.length) {
                    GameState.statCounters[i] = 0;
                    ++i;
                }

                backdrop = null;
                GameState.clearKeyState();
            }

            GameState.drawMeter(88, 143, GameState.step, 24);
        }

    }

    private static void showTitle() {
        MenuScreens.clearScreen();
        GameState.drawByteText(GameState.textLines[0], 0, 88, 110, 17);
        GameState.releaseAll();
        GameState.drawMeter(88, 208, 0, 19);
        GameState.step = 0;
        stateChanged = true;
        GameState.screen = 2;
    }
}
