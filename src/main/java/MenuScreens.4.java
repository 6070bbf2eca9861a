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
     * Builds the result screen of up to 14 rows. Row r keeps its name in labels[4 + r * 2] and its
     * amount in the next slot, so row 13 lands on labels[30] and [31], the last two of the 32
     * slots.
     */
    private static void buildMainMenu() {
        GameState.selectedRow = 0;
        GameState.stackTop = 0;
        GameState.stateStack[GameState.stackTop] = GameState.state;
        GameState.labels = new Image[32];
        GameState.textRenderer.resource = GameState.chunks[0];
        GameState.textRenderer.style = 0;
        GameState.labels[0] = GameState.renderText(GameState.texts[45], 0, 20);
        GameState.labels[2] = GameState.renderText(GameState.texts[48], 0, 20);
        if (GameState.state != 19) {
            i = GameState.summary[22];
            GameState.textRenderer.resource = GameState.chunks[1];
            GameState.textRenderer.style = 2;
            // The header appends texts[69 + summary[22]], so summary[22] = 2 gives texts[71].
            GameState.labels[1] = GameState.renderString(new StringBuffer().append(new String(GameState.texts[46])).append(" ").append(new String(GameState.texts[69 + i])).toString(), 1, 20);
        } else {
            GameState.textRenderer.resource = GameState.chunks[1];
            GameState.textRenderer.style = 2;
            GameState.labels[1] = GameState.renderText(GameState.texts[51], 1, 20);
        }
        GameState.textRenderer.resource = GameState.chunks[2];
        GameState.textRenderer.style = 0;
        GameState.labels[3] = GameState.renderString(new String(new StringBuffer().append(GameState.summary[23]).append(" $").toString()), 2, 20);
        GameState.textRenderer.resource = GameState.chunks[1];
        GameState.textRenderer.style = 0;
        for (i = 0;i<8;++i) {
            // A zero count leaves both labels of the row null, which is how the cursor loops know
            // to skip it. Row i = 3 reads count summary[6] and amount summary[7] into labels[10]
            // and [11].
            if (GameState.summary[i * 2] != 0) {
                if (GameState.state == 19 && i == 0) {
                    value = 66;
                } else if (GameState.state == 19 && i == 5) {
                    value = 67;
                } else {
                    value = 52 + i;
                }

                String text = new StringBuffer().append(new String(GameState.texts[value])).append(" X ").append(GameState.summary[i * 2]).append(" :").toString();
                GameState.labels[4 + i * 2] = GameState.renderString(text, 1, 20);
                text = new StringBuffer().append(GameState.summary[i * 2 + 1]).append(" $").toString();
                GameState.labels[4 + i * 2 + 1] = GameState.renderString(text, 1, 20);
            }
        }

        for (i = 8;i<13;++i) {
            // Rows 8 to 12 read one amount each from summary[16] to summary[20]. Row 8 fills
            // labels[20] and [21], and row 12 fills labels[28] and [29].
            if (GameState.summary[16 + (i - 8)] != 0) {
                if (GameState.state == 19 && i == 12) {
                    value = 68;
                } else {
                    value = 60 + i - 8;
                }
                String text = new StringBuffer().append(new String(GameState.texts[value])).append(" :").toString();
                GameState.labels[4 + i * 2] = GameState.renderString(text, 1, 20);
                text = new StringBuffer().append(GameState.summary[16 + i - 8]).append(" $").toString();
                GameState.labels[4 + i * 2 + 1] = GameState.renderString(text, 1, 20);
            }
        }

        if (GameState.summary[21] != 0) {
            String text = new StringBuffer().append(new String(GameState.texts[65])).append(" :").toString();
            GameState.labels[30] = GameState.renderString(text, 1, 20);
            // This amount is shown with a leading minus, unlike every other row.
            text = new StringBuffer().append("-").append(GameState.summary[21]).append(" $").toString();
            GameState.labels[31] = GameState.renderString(text, 1, 20);
        }

        // Collecting here lets the labels array replaced above be reclaimed before the resource
        // load.
        System.gc();
        if (GameState.state == 18) {
            // In state 18, row 0 stays hidden even when it has a count, so the selection below
            // starts on a later row.
            GameState.labels[4] = null;
            GameState.labels[5] = null;
        }

        // Move the selection to the first row that has a label
        while (GameState.labels[4 + GameState.selectedRow * 2] == null) {
            // Rows wrap from 13 back to 0, and the loop only ends if at least one row label is
            // set. In state 18, row 0 never is.
            GameState.selectedRow = GameState.selectedRow == 13 ? 0 : GameState.selectedRow + 1;
        }

        MenuScreens.setVariant(1);
        System.gc();
        System.gc();
        if (GameState.state != 19) {
            GameState.loadResources();
            System.gc();
        } else {
            // In state 23, chunk 41 is drawn in place of the chosen model. The raw pak slot is
            // cleared once unpacked, before the chunk is built.
            GameState.pakData[111] = GameState.loadPak("/H.pak", 1);
            GameState.unpackPak(111, 0, 1);
            GameState.pakData[111] = null;
            GameState.chunks[41] = new PakChunk(41);
            System.gc();
        }

        GameState.resetInput();
        GameState.needsRedraw = true;
        // Maps the build state to its display state: 16 to 20, 18 to 22 and 19 to 23. Any other
        // state is left as it is.
        if (GameState.state == 16) {
            GameState.state = 20;
        } else {
            if (GameState.state == 18) {
                GameState.state = 22;
                return;
            }

            if (GameState.state == 19) {
                GameState.state = 23;
            }
        }

    }

    private static void updateMenuScreen() {
        drawSpriteRows(88, 4);
        GameState.drawPanel(0, 0, 4, 176, 32);
        GameState.spriteRenderer.resource = GameState.chunks[4];
        moveCursor(2 + GameState.teamIndex, 88, 84);
        GameState.drawLayer(-1, 84);
        GameState.drawDivider(0, 36);
        GameState.drawDivider(0, 131);
        GameState.drawDivider(0, 163);
        GameState.drawDivider(0, 181);
        fillRectColor(2894892, 0, 133, 176, 29);
        GameState.drawImage(GameState.labels[0], 88, 9, 17);
        GameState.drawImage(GameState.labels[1], 88, 22, 17);
        GameState.drawImage(GameState.labels[2], 86, 189, 10);
        GameState.drawImage(GameState.labels[3], 90, 190, 6);
        if (GameState.state != 23) {
            GameState.drawModel(GameState.choices[0], 88, 144);
        } else {
            GameState.spriteRenderer.resource = GameState.chunks[41];
            moveCursor(1, 88, 144);
        }

        GameState.spriteRenderer.resource = GameState.chunks[3];
        moveCursor(0, 9, 172);
        moveCursor(1, 167, 172);
        GameState.drawImage(GameState.labels[4 + GameState.selectedRow * 2], 15, 171, 6);
        GameState.drawImage(GameState.labels[4 + GameState.selectedRow * 2 + 1], 161, 171, 10);
        // Entry 3 steps the selection back and entry 4 steps it forward. Both wrap between rows 0
        // and 13 and skip rows with no label.
        if (GameState.keyStates[3] < 0) {
            GameState.selectedRow = GameState.selectedRow == 0 ? 13 : GameState.selectedRow - 1;

            while (GameState.labels[4 + GameState.selectedRow * 2] == null) {
                GameState.selectedRow = GameState.selectedRow == 0 ? 13 : GameState.selectedRow - 1;
            }
        } else if (GameState.keyStates[4] < 0) {
            GameState.selectedRow = GameState.selectedRow == 13 ? 0 : GameState.selectedRow + 1;

            while (GameState.labels[4 + GameState.selectedRow * 2] == null) {
                GameState.selectedRow = GameState.selectedRow == 13 ? 0 : GameState.selectedRow + 1;
            }
        } else if (GameState.keyStates[7] < 0 || GameState.keyStates[8] < 0) {
            // Nonzero item counts in summary[24..27], the same counts buildStats lists, lead to
            // state 24 instead of state 7.
            if (GameState.summary[24] == 0 && GameState.summary[26] == 0 && GameState.summary[27] == 0 && GameState.summary[25] == 0) {
                GameState.spriteRenderer.frameData = null;
                GameState.spriteRenderer.resource = null;
                i = GameState.choices[0];
                // Frees the chosen model's pak (choices[0] = 2 gives pak 58) and the team pak at
                // 52 + teamIndex.
                GameState.releasePak(54 + i * 2);
                GameState.releasePak(52 + GameState.teamIndex);
                GameState.releasePak(111);
                GameState.pakData[52 + GameState.teamIndex] = null;
                GameState.chunks[4] = null;
                GameState.chunks[41] = null;
                GameState.needsRedraw = true;
                GameState.state = 7;
                GameState.enterState();
                // The stack is reset after enterState, so its only entry is state 7, even when the
                // branch below moves on to state 9.
                GameState.stackTop = 0;
                GameState.stateStack[GameState.stackTop] = GameState.state;
                GameState.subStateStack[GameState.stackTop] = 0;
                if (!GameState.gameStarted) {
                    GameState.chunks[4] = null;
                    GameState.chunks[41] = null;
                    GameState.state = 9;
                    GameState.enterState();
                }
            } else {
                GameState.needsRedraw = true;
                GameState.state = 24;
                GameState.enterState();
                GameState.stackTop = 0;
                GameState.stateStack[GameState.stackTop] = GameState.state;
                GameState.subStateStack[GameState.stackTop] = 0;
            }

            cMIDlet.gameScreen.keyReleased(-7);
        }

    }

    /**
     * Short result screen with title, header, two texts and the total. It has five labels and no
     * selectable rows, and ends in state 21.
     */
    private static void buildSummaryMenu() {
        GameState.selectedRow = 0;
        GameState.stackTop = 0;
        GameState.stateStack[GameState.stackTop] = GameState.state;
        GameState.labels = new Image[5];
        GameState.textRenderer.resource = GameState.chunks[0];
        GameState.textRenderer.style = 0;
        GameState.labels[0] = GameState.renderText(GameState.texts[45], 0, 20);
        GameState.labels[2] = GameState.renderText(GameState.texts[49], 0, 20);
        GameState.labels[4] = GameState.renderText(GameState.texts[50], 0, 20);
        i = GameState.summary[22];
        GameState.textRenderer.resource = GameState.chunks[1];
        GameState.textRenderer.style = 2;
        GameState.labels[1] = GameState.renderString(new StringBuffer().append(new String(GameState.texts[46])).append(" ").append(new String(GameState.texts[69 + i])).toString(), 1, 20);
        GameState.textRenderer.resource = GameState.chunks[2];
        GameState.textRenderer.style = 0;
        GameState.labels[3] = GameState.renderString(new String(new StringBuffer().append(GameState.summary[23]).append(" $").toString()), 2, 20);
        MenuScreens.setVariant(1);
        System.gc();
        System.gc();
        GameState.loadResources();
        System.gc();
        GameState.resetInput();
        GameState.needsRedraw = true;
        GameState.state = 21;
    }

    private static void updateSummaryScreen() {
        drawSpriteRows(88, 4);
        GameState.drawPanel(0, 0, 4, 176, 32);
        GameState.spriteRenderer.resource = GameState.chunks[4];
        moveCursor(2 + GameState.teamIndex, 88, 84);
        GameState.drawLayer(-1, 84);
        GameState.drawDivider(0, 36);
        GameState.drawDivider(0, 131);
        GameState.drawDivider(0, 163);
        GameState.drawDivider(0, 181);
        fillRectColor(2894892, 0, 133, 176, 29);
        GameState.drawImage(GameState.labels[0], 88, 9, 17);
        GameState.drawImage(GameState.labels[1], 88, 22, 17);
        GameState.drawImage(GameState.labels[2], 86, 189, 10);
        GameState.drawImage(GameState.labels[3], 90, 190, 6);
        GameState.drawImage(GameState.labels[4], 88, 165, 17);
        GameState.drawModel(GameState.choices[0], 88, 144);
        // Same exit rule as the result screen, but chunk 41 and pak 111 are left alone because
        // this path never loads them.
        if (GameState.keyStates[7] < 0 || GameState.keyStates[8] < 0) {
            if (GameState.summary[24] == 0 && GameState.summary[26] == 0 && GameState.summary[27] == 0 && GameState.summary[25] == 0) {
                GameState.spriteRenderer.frameData = null;
                GameState.spriteRenderer.resource = null;
                i = GameState.choices[0];
                GameState.releasePak(54 + i * 2);
                GameState.releasePak(52 + GameState.teamIndex);
                GameState.chunks[4] = null;
                GameState.needsRedraw = true;
                GameState.state = 7;
                GameState.enterState();
                GameState.stackTop = 0;
                GameState.stateStack[GameState.stackTop] = GameState.state;
                GameState.subStateStack[GameState.stackTop] = 0;
                if (!GameState.gameStarted) {
                    GameState.state = 9;
                    GameState.chunks[4] = null;
                    GameState.releasePak(52 + GameState.teamIndex);
                    GameState.enterState();
                }
            } else {
                GameState.needsRedraw = true;
                GameState.state = 24;
                GameState.enterState();
                GameState.stackTop = 0;
                GameState.stateStack[GameState.stackTop] = GameState.state;
                GameState.subStateStack[GameState.stackTop] = 0;
            }

            cMIDlet.gameScreen.keyReleased(-7);
        }

    }

    /**
     * labels[3..6] hold one line for each nonzero item count in summary[24..27]. Empty counts stay
     * null and are skipped by drawStats.
     */
    private static void buildStats() {
        GameState.labels = new Image[7];
        GameState.textRenderer.resource = GameState.chunks[0];
        GameState.textRenderer.style = 0;
        GameState.labels[0] = GameState.renderText(GameState.texts[45], 0, 20);
        GameState.labels[1] = GameState.renderText(GameState.texts[47], 0, 20);
        GameState.textRenderer.resource = GameState.chunks[2];
        GameState.textRenderer.style = 0;
        GameState.labels[2] = GameState.renderString(new String(new StringBuffer().append(GameState.money).append(" $").toString()), 2, 20);
        GameState.textRenderer.resource = GameState.chunks[0];
        GameState.textRenderer.style = 2;

        for (i = 0;i<4;++i) {
            value = GameState.summary[24 + i];
            if (value != 0) {
                String text = new StringBuffer().append("").append(value).append(" ").toString();
                // Plural and singular item names are stored in separate text ranges
                if (value > 1) {
                    // A count above 1 uses texts[76 + i]. Any other nonzero count, negatives
                    // included, uses texts[72 + i], so 3 of item 1 reads "3 " followed by
                    // texts[77].
                    text = new StringBuffer().append(text).append(new String(GameState.texts[76 + i])).toString();
                } else {
                    text = new StringBuffer().append(text).append(new String(GameState.texts[72 + i])).toString();
                }

                GameState.labels[3 + i] = GameState.renderString(text, 0, 20);
            }
        }

        GameState.setSoftKeys(2, 1);
        GameState.resetInput();
        GameState.needsRedraw = true;
        GameState.state = 25;
    }

    private static void drawStats() {
        drawSpriteRows(88, -6);
        GameState.drawPanel(0, 0, -6, 176, 32);
        GameState.spriteRenderer.resource = GameState.chunks[4];
        moveCursor(2 + GameState.teamIndex, 88, 74);
        GameState.drawLayer(-1, 84);
        GameState.drawDivider(0, 26);
        GameState.drawDivider(0, 121);
        GameState.drawDivider(0, 181);
        fillRectColor(2894892, 0, 123, 176, 57);
        GameState.drawImage(GameState.labels[0], 88, 9, 17);
        // Item lines blink with the frame counter
        if ((GameState.frameCounter & 2) != 0) {
            // Only lines that are shown advance value, so they pack upward without gaps. The
            // second shown line sits at 129 plus one font line height. With the mask 2, lines show
            // on frame counts 2 and 3 of every 4.
            for (value = 0,i = 0;i<4;++i) {
                if (GameState.labels[3 + i] != null) {
                    GameState.drawImage(GameState.labels[3 + i], 88, 129 + GameState.fontMetrics[0][1] * value, 3);
                    ++value;
                }
            }
        }

        GameState.drawImage(GameState.labels[1], 86, 189, 10);
        GameState.drawImage(GameState.labels[2], 90, 190, 6);
        // Unlike the result screens, this exit always goes to state 7, and it also frees chunk 41
        // and pak 111.
        if (GameState.keyStates[7] < 0 || GameState.keyStates[8] < 0) {
            GameState.spriteRenderer.frameData = null;
            GameState.spriteRenderer.resource = null;
            i = GameState.choices[0];
            GameState.releasePak(54 + i * 2);
            GameState.releasePak(52 + GameState.teamIndex);
            GameState.chunks[4] = null;
            GameState.chunks[41] = null;
            GameState.releasePak(111);
            GameState.needsRedraw = true;
            GameState.state = 7;
            GameState.enterState();
            GameState.stackTop = 0;
            GameState.stateStack[GameState.stackTop] = GameState.state;
            GameState.subStateStack[GameState.stackTop] = 0;
            if (!GameState.gameStarted) {
                GameState.state = 9;
                GameState.enterState();
            }

            cMIDlet.gameScreen.keyReleased(-7);
        }

    }

    /**
     * Picks a random model and variant. choices[2] = 0 makes prepareBackdrop choose one of four
     * random texts.
     */
    private static void startNewGame() {
        GameState.gameStarted = true;
        GameState.choices[2] = 0;
        GameState.choices[0] = GameState.randomInt(0, GameState.modelCount);
        GameState.choices[1] = GameState.randomInt(0, GameState.variantCount);
        GameState.initRound();
        GameState.needsRedraw = true;
        GameState.state = 41;
    }

    private static void prepareBackdrop() {
        // Every draw call up to the restore below goes into this 176x220 offscreen image.
        // updateIntro redraws the image after an interruption.
        backdrop = Image.createImage(176, 220);
        Graphics graphics = GameState.graphics;
        GameState.graphics = backdrop.getGraphics();
        value = GameState.randomInt(0, 2);
        // A value of 0 or 1 loads /N0.pak or /N1.pak into pakData[52 + value], the same slots the
        // menus free as 52 + teamIndex.
        GameState.pakData[52 + value] = GameState.loadPak(new StringBuffer().append("/N").append(value).append(".pak").toString(), 0);
        GameState.chunks[4] = new PakChunk(4);
        GameState.updateFrame();
        GameState.unpackPak(52 + value, 0, 1);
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

        GameState.drawDivider(0, 46);
        GameState.drawDivider(0, 173);
        GameState.spriteRenderer.resource = GameState.chunks[4];
        MenuScreens.moveCursor(0 + value, 176, 110);
        GameState.textRenderer.resource = GameState.chunks[1];
        GameState.textRenderer.style = 1;
        GameState.drawText(GameState.texts[42 + value + 1], 1, 88, 160, 17);
        // From here on, value is a text index. For choices[2] outside 0 to 3 it keeps the 0 or 1
        // picked above, so texts[0] or texts[1] is wrapped.
        if (GameState.choices[2] == 0) {
            value = 35 + GameState.randomInt(0, 4);
        } else if (GameState.choices[2] == 1) {
            value = 39;
        } else if (GameState.choices[2] == 2) {
            value = 40;
        } else if (GameState.choices[2] == 3) {
            value = 41;
        }

        byte[] title = GameState.wrapText(GameState.texts[value], 1, 94, 62);
        GameState.textRenderer.resource = GameState.chunks[1];
        GameState.textRenderer.style = 0;
        GameState.drawText(title, 1, 57, 94 + 1, 3);
        GameState.drawIndicator(88, 143, 0, 24);
        GameState.setSoftKeys(0, 1);
        GameState.setOverlay(true);
        GameState.setActive(true);
        GameState.animFrame = 0;
        GameState.needsRedraw = true;
        // The screen graphics must be restored before the backdrop is drawn, or the image would be
        // drawn into itself.
        GameState.graphics = graphics;
        GameState.drawImage(backdrop, 0, 0, 20);
        GameState.state = 42;
    }

    private static void updateIntro() {
        // After an interruption the stored backdrop is redrawn and the intro restarts from frame
        // 0.
        if (GameState.interrupted) {
            GameState.drawImage(backdrop, 0, 0, 20);
            GameState.updateFrame();
            GameState.flushScreen();
            GameState.animFrame = 0;
        } else {
            // stepIntro gets the frame number before the increment, and the indicator below gets
            // the new one. A false result ends the intro: summary is zeroed and the backdrop is
            // dropped.
            if (!GameState.stepIntro(GameState.animFrame++)) {
                GameState.state = 45;
                GameState.textRenderer.resource = GameState.chunks[0];
                GameState.textRenderer.style = 0;
                i = 0;

                while (i < GameState.summary.length) {
                    GameState.summary[i] = 0;
                    ++i;
                }

                backdrop = null;
                GameState.resetInput();
            }

            GameState.drawIndicator(88, 143, GameState.animFrame, 24);
        }

    }

    private static void showTitle() {
        MenuScreens.clearScreen();
        GameState.drawText(GameState.texts[0], 0, 88, 110, 17);
        GameState.flushScreen();
        GameState.drawIndicator(88, 208, 0, 19);
        GameState.animFrame = 0;
        GameState.needsRedraw = true;
        GameState.state = 2;
    }
}
