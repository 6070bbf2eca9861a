/*
 * Checks single game rules by calling the game's methods directly on a game that one quick race
 * has loaded and freeze has stopped. Each test writes the fields a method reads through Game.set,
 * calls it through Game.call or Game.invoke, and reads the results back. No method order is fixed,
 * so the tests set the fields they depend on rather than rely on earlier tests, and two of them
 * reset settings[2] to mode 0. Key input is faked by writing keysPrev, the record layout is
 * checked byte by byte and round-tripped, and the archive reader is compared with the archive's
 * bytes read from disk.
 */
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules the jobs rest on, through the game's own methods. The game is started and driven into
 * a race once (so menus, fonts, cars and a track are loaded), then its loop is stopped and the
 * tests call the methods on that state.
 */
public class RulesTest {

    /**
     * Runs once for the class: the race loads menus, fonts, cars and a track, and freeze stops the
     * loop so nothing rewrites fields between calls.
     */
    @BeforeClass
    public static void loadedAndFrozen() {
        RaceJobsTest.quickRace();
        Game.freeze();
    }

    /**
     * Clears every entry of keysPrev, then writes -1 at each given index. The assertions below
     * show -1 counts as a release for updateMenuSelection, with 1 for up, 2 for down, 7 for fire,
     * 8 for right soft and 9 for left soft.
     */
    static void keys(int... released) {
        byte[] k = (byte[]) Game.get("GameState.keysPrev");
        java.util.Arrays.fill(k, (byte) 0);
        for (int b : released) k[b] = -1;
    }

    /**
     * rows is the row count. Per the assertions the result is 0 for no choice or a move, 1 to
     * select and -1 to go back.
     */
    static int select(int rows, int... released) {
        keys(released);
        return (Integer) Game.call("GameState.updateMenuSelection", rows);
    }

    @Test
    public void menuSelectionWrapsAndScreenStackReturns() {
        Game.set("GameState.selection", 0);
        assertEquals(0, select(7, 1));
        assertEquals("up from the top wraps", 6, Game.i("GameState.selection"));
        assertEquals(0, select(7, 2));
        assertEquals("down from the bottom wraps", 0, Game.i("GameState.selection"));
        assertEquals("idle", 0, select(7));
        assertEquals("fire selects", 1, select(7, 7));
        assertEquals("right soft selects", 1, select(7, 8));
        assertEquals("left soft goes back", -1, select(7, 9));
        // Clears the released keys so no later call sees a stale release.
        keys();

        // Builds a stack by hand: screen 7 at depth 0 with cursor 1, then two pushes. Each push
        // stores the current screen and cursor and resets the cursor to 0, so the stack reads 7,
        // 9, 11 at depth 2. Each pop restores the screen below together with its cursor.
        Game.set("GameState.stackDepth", 0);
        Game.set("GameState.screenStack.0", 7);
        Game.set("GameState.selection", 1);
        Game.set("GameState.screen", 9);
        Game.call("GameState.pushScreen");
        Game.set("GameState.selection", 2);
        Game.set("GameState.screen", 11);
        Game.call("GameState.pushScreen");
        assertEquals(2, Game.i("GameState.stackDepth"));
        assertArrayEquals(new int[]{7, 9, 11}, java.util.Arrays.copyOf((int[]) Game.get("GameState.screenStack"), 3));
        assertEquals("a new screen starts at its first row", 0, Game.i("GameState.selection"));
        Game.call("GameState.popScreen");
        assertEquals("back to the screen below", 9, Game.screen());
        assertEquals("with its cursor", 2, Game.i("GameState.selection"));
        Game.call("GameState.popScreen");
        assertEquals(7, Game.screen());
        assertEquals(1, Game.i("GameState.selection"));
        assertEquals(0, Game.i("GameState.stackDepth"));
    }

    @Test
    public void unlockThresholds() {
        Game.call("GameState.loadCarStats");
        int car = 0, row = -1;
        // The search runs from row 32 down to row 1 and keeps the first row whose column 1 is
        // neither 0xFFFF nor zero. Its price is that column times 1000.
        int[][] parts = ((int[][][]) Game.get("GameState.carData"))[car];
        for (int r = 32; r >= 1 && row < 0; r--) if (parts[r][1] != 0xFFFF && parts[r][1] > 0) row = r;
        assertTrue("a part with a price", row > 0);
        int price = parts[row][1] * 1000;
        // Unlock levels, new-bit masks and counters are set to known values so that each change
        // updateUnlocks makes can be read off.
        Game.set("GameState.unlockedModes", 2);
        Game.set("GameState.unlockedTracks", 2);
        Game.set("GameState.unlockedCars", 3);
        Game.set("GameState.newModeBits", 0);
        Game.set("GameState.newTrackBits", 0);
        Game.set("GameState.newCarBits", 0);
        Game.set("GameState.ownedBits." + car, 0x1111111F);
        Game.set("GameState.newBits." + car, 0);
        java.util.Arrays.fill((int[]) Game.get("GameState.statCounters"), 0);
        Game.set("GameState.totalScore", 20000);
        // Per the assertions, money of 20,000 raises modes from 2 to 3 at exactly the threshold,
        // sets bit 2 in newModeBits and counts one in counter 24. It also raises courses from 2 to
        // 3 but leaves cars at 3.
        Game.call("GameState.updateUnlocks");
        assertEquals("a mode at exactly its threshold", 3, Game.i("GameState.unlockedModes"));
        assertEquals(1 << 2, Game.i("GameState.newModeBits"));
        assertEquals(1, Game.i("GameState.statCounters.24"));
        assertEquals("course at 5000", 3, Game.i("GameState.unlockedTracks"));
        assertEquals("no new car below 50000", 3, Game.i("GameState.unlockedCars"));
        java.util.Arrays.fill((int[]) Game.get("GameState.statCounters"), 0);
        // At 100,000, cars go from 3 to 5 with new bits 3 and 4 and counter 26 at 2. Modes go to
        // 4, and counter 24 counts only that one new level because the counters were cleared.
        Game.set("GameState.totalScore", 100000);
        Game.call("GameState.updateUnlocks");
        assertEquals("two cars more", 5, Game.i("GameState.unlockedCars"));
        assertEquals(1 << 3 | 1 << 4, Game.i("GameState.newCarBits"));
        assertEquals(2, Game.i("GameState.statCounters.26"));
        assertEquals(4, Game.i("GameState.unlockedModes"));
        assertEquals("only new levels counted", 1, Game.i("GameState.statCounters.24"));
        // A part in row r maps to bit r-1, and `-` binds tighter than `<<`, so row 5 clears bit 4
        // (0x10). Owning the part then needs money strictly above the price: equal money keeps it
        // locked.
        Game.set("GameState.ownedBits." + car, 0x1111111F & ~(1 << row - 1));
        Game.set("GameState.totalScore", price);
        Game.call("GameState.updateUnlocks");
        assertEquals("a part at exactly its price stays locked", 0, Game.i("GameState.ownedBits." + car) & 1 << row - 1);
        Game.set("GameState.totalScore", price + 1);
        Game.call("GameState.updateUnlocks");
        assertNotEquals("above its price it is owned", 0, Game.i("GameState.ownedBits." + car) & 1 << row - 1);
        assertNotEquals("and marked new", 0, Game.i("GameState.newBits." + car) & 1 << row - 1);
    }

    /** Groups 4..7 (settings[8..11]) change the race car by a percentage of its base values, added not compounded. */
    @Test
    public void partUpgradesAppliedToTheRaceCar() {
        Game.call("GameState.loadCarStats");
        int[][][] carData = (int[][][]) Game.get("GameState.carData");
        // Types 0 and 3 add their percentage of the base acceleration rate (accelRates[1]), type 2 takes it off.
        int[] sign = {1, 0, -1, 1, 0, 0, 0, 0};
        int car = -1, g1 = -1, g2 = -1;
        for (int c = 0; c < 10 && g2 < 0; c++) {
            g1 = -1;
            for (int g = 0; g < 4 && g2 < 0; g++) {
                // Bits 13 and up of the level-1 entry of group g, at row 17 + 4g + 1, give the
                // upgrade type, which indexes sign. The search takes the first car that has two
                // groups with a non-zero sign.
                if (sign[carData[c][17 + g * 4 + 1][2] >> 13] == 0) continue;
                if (g1 < 0) g1 = g;
                else { g2 = g; car = c; }
            }
        }
        assertTrue("two top-speed upgrades on one car in the data", g2 >= 0);
        int[] settings = (int[]) Game.get("GameState.settings");
        settings[0] = car;
        // settings[4..11] are cleared so the base rate is measured with no part levels; settings[8
        // + g] holds the level of group 4 + g.
        java.util.Arrays.fill(settings, 4, 12, 0);
        // The new racer is installed as playerRacer because the rate is read back through that
        // field.
        Object racer = Game.call("Racer.new", 0, 5);
        Game.set("GameState.playerRacer", racer);
        Game.call("GameState.loadCarAssets", car, racer, new int[4], true);
        int base = ((int[]) Game.get("GameState.playerRacer.accelRates"))[1];
        // The low 13 bits give the percentage, and the sign makes it a gain or a loss.
        int p1 = (carData[car][17 + g1 * 4 + 1][2] & 0x1fff) * sign[carData[car][17 + g1 * 4 + 1][2] >> 13];
        int p2 = (carData[car][17 + g2 * 4 + 1][2] & 0x1fff) * sign[carData[car][17 + g2 * 4 + 1][2] >> 13];
        settings[8 + g1] = 1;
        Game.call("GameState.loadCarAssets", car, racer, new int[4], true);
        assertEquals("level 1 of group " + (4 + g1), base + base * p1 / 100, ((int[]) Game.get("GameState.playerRacer.accelRates"))[1]);
        settings[8 + g2] = 1;
        Game.call("GameState.loadCarAssets", car, racer, new int[4], true);
        // Each percentage is taken from the base rate and truncated on its own. Base 200 with +10
        // and -5 gives 200 + 20 - 10 = 210, not a compounded value.
        assertEquals("two upgrades add", base + base * p1 / 100 + base * p2 / 100, ((int[]) Game.get("GameState.playerRacer.accelRates"))[1]);
        // With the last argument false the same levels are ignored, as for a rival's car.
        Game.call("GameState.loadCarAssets", car, racer, new int[4], false);
        assertEquals("rivals' cars get none", base, ((int[]) Game.get("GameState.playerRacer.accelRates"))[1]);
    }

    @Test
    public void collisionsOverlapAndScore() {
        // [0,10] and [5,15] overlap, while [0,10] and [11,20] do not, so ranges with no shared
        // point stay apart.
        assertTrue(Game.call("MenuScreens.rangesOverlap", 0, 10, 5, 15).equals(true));
        assertTrue("order of the ends does not matter", Game.call("MenuScreens.rangesOverlap", 10, 0, 15, 5).equals(true));
        assertTrue(Game.call("MenuScreens.rangesOverlap", 0, 10, 11, 20).equals(false));
        assertTrue(Game.call("MenuScreens.boxesOverlap", 0, 10, 15, 10).equals(true));
        assertTrue(Game.call("MenuScreens.boxesOverlap", 0, 10, 25, 10).equals(false));
        Object player = Game.get("GameState.playerRacer");
        Object cop = Game.get("GameState.copRacer");
        Object bonus = Game.get("GameState.bonusRacer");
        Object car = Game.call("Racer.new", 4, 0);
        int[] settings = (int[]) Game.get("GameState.settings");
        // The race starts in mode 0 with score 1000 and no doubling. A police actionForce of 0
        // makes the hit on the police the light case.
        settings[2] = 0;
        Game.set("GameState.raceScore", 1000);
        Game.set("GameState.doubleScoreTimer", 0);
        java.util.Arrays.fill((int[]) Game.get("GameState.statCounters"), 0);
        Game.set("GameState.copRacer.actionForce", 0);
        // Trace: 1000 + 250 = 1250 for the police hit, + 50 = 1300 for the bonus car and + 100 =
        // 1400 for traffic. The police hitting the player adds nothing, and in mode 3 the bonus
        // car costs 50, giving 1350.
        Game.call("GameState.onCollision", player, cop);
        assertEquals("a light hit on the police scores 250", 1250, Game.i("GameState.raceScore"));
        assertEquals(1, Game.i("GameState.statCounters.6"));
        Game.call("GameState.onCollision", player, bonus);
        assertEquals("kind 2 scores 50", 1300, Game.i("GameState.raceScore"));
        Game.call("GameState.onCollision", player, car);
        assertEquals("hitting traffic scores 100", 1400, Game.i("GameState.raceScore"));
        assertEquals(1, Game.i("GameState.statCounters.10"));
        Game.call("GameState.onCollision", cop, player);
        assertEquals("only the player's collisions score", 1400, Game.i("GameState.raceScore"));
        settings[2] = 3;
        Game.call("GameState.onCollision", player, bonus);
        assertEquals("in mode 3 it costs", 1350, Game.i("GameState.raceScore"));
        Game.set("GameState.doubleScoreTimer", 1000);
        Game.set("GameState.raceScore", 150);
        // Mode 3 is still set and the double timer is running. A traffic hit from 150 ends at 0,
        // so the score does not go below zero.
        Game.call("GameState.onCollision", player, car);
        assertEquals("doubled, down to 0 at most", 0, Game.i("GameState.raceScore"));
        // Puts mode 0 back for the other tests, which share this state.
        settings[2] = 0;
    }

    @Test
    public void lapCountedWhenTheLineIsPassed() {
        int len = Game.i("GameState.trackLength");
        int[] queue = (int[]) Game.get("GameState.drawQueue");
        Game.set("GameState.lapTotal", 3);
        Game.set("GameState.lapCount", 1);
        // Per the assertions, spawnFromTrack moves spawnCursor to one past queue[0], wrapping at
        // the track length. From len-3 with queue[0] at len-1 it ends at 0 with no lap. Moving on
        // from 0 to 3 counts the lap.
        Game.set("GameState.spawnCursor", len - 3);
        queue[0] = len - 1;
        queue[10] = 9;
        Game.call("MenuScreens.spawnFromTrack");
        assertEquals("not yet", 1, Game.i("GameState.lapCount"));
        assertEquals(0, Game.i("GameState.spawnCursor"));
        queue[0] = 2;
        Game.call("MenuScreens.spawnFromTrack");
        assertEquals("the line passed", 2, Game.i("GameState.lapCount"));
        assertEquals(3, Game.i("GameState.spawnCursor"));
        Game.set("GameState.lapCount", 3);
        // Each pass crosses the line again, but lap 3 of 3 ends the race at count 4 and further
        // crossings add nothing.
        for (int lap = 0; lap < 2; lap++) {
            Game.set("GameState.spawnCursor", len - 1);
            queue[0] = 1;
            Game.call("MenuScreens.spawnFromTrack");
            assertEquals("the last lap ends the race, and no lap counts after it", 4, Game.i("GameState.lapCount"));
        }
    }

    /** A rival and the police start at the centre of the free slot nearest slot 0, not at its index. */
    @Test
    public void newRacersStartInTheFreeSlotNearestTheLeft() {
        int[] centers = (int[]) Game.get("Racer.slotCenters");
        boolean[] free = (boolean[]) Game.get("Racer.slotFree");
        int[] settings = (int[]) Game.get("GameState.settings");
        settings[2] = 0;
        for (int r = 0; r < 2; r++) {
            Game.set("GameState.rivals." + r + ".visible", false);
            Game.set("GameState.rivals." + r + ".typeIndex", -1);
        }
        ((int[][]) Game.get("Racer.stats"))[0][6] = 0;
        Game.invoke(Game.get("GameState.playerRacer"), "spawnRival", true);
        int slot = 0;
        while (!free[slot]) slot++;
        assertEquals("rival", centers[slot], Game.i("GameState.rivals.0.lateral"));
        // Pending transition, player action and police visibility are reset before spawnEnemy
        // places the police car.
        Game.set("GameState.transitionPending", false);
        Game.set("GameState.playerRacer.action", 0);
        Game.set("GameState.copRacer.visible", false);
        Game.call("MenuScreens.spawnEnemy");
        slot = 0;
        while (!free[slot]) slot++;
        assertEquals("police", centers[slot], Game.i("GameState.copRacer.lateral"));
    }

    static int recordInt(byte[] r, int at) {
        return MenuJobsTest.recordInt(r, at);
    }

    @Test
    public void recordLayoutAndRoundTrip() {
        // The int values have four distinct bytes so that a wrong offset or byte order shows. The
        // booleans are saved as 0 or 1, so metric false gives byte 0 and vibrateOn true gives byte
        // 1.
        Object[][] fields = {
                {"metric", false}, {"musicSetting", 0}, {"vibrateOn", true}, {"unlockedModes", 3}, {"unlockedCars", 7}, {"unlockedTracks", 5},
                {"ownedBits.2", 0x01020304}, {"newModeBits", 0x0A0B0C0D}, {"newCarBits", 0x11121314}, {"newTrackBits", 0x21222324},
                {"newBits.9", 0x31323334}, {"partChoices.0", 0x41424344}, {"totalScore", 0x12345678}, {"introSeen", true}};
        for (Object[] f : fields) Game.set("GameState." + f[0], f[1]);
        assertEquals(true, Game.call("GameState.persistProgress", true));
        byte[] r = Game.record();
        assertEquals(143, r.length);
        assertArrayEquals(new byte[]{0, 0, 1, 3, 7, 5}, java.util.Arrays.copyOf(r, 6));
        // Car c's owned bits sit at 6 + 4c, the three new-bit masks at 46, 50 and 54, car c's new
        // bits at 58 + 4c, part choices from 98, money at 138, and introSeen at 142.
        assertEquals("owned parts of car 2 at 14", 0x01020304, recordInt(r, 6 + 2 * 4));
        assertEquals(0x0A0B0C0D, recordInt(r, 46));
        assertEquals(0x11121314, recordInt(r, 50));
        assertEquals(0x21222324, recordInt(r, 54));
        assertEquals("new parts of car 9 at 94", 0x31323334, recordInt(r, 58 + 9 * 4));
        assertEquals(0x41424344, recordInt(r, 98));
        assertEquals(0x12345678, recordInt(r, 138));
        assertEquals(1, r[142]);
        Game.set("GameState.metric", true);
        Game.set("GameState.musicSetting", 1);
        Game.set("GameState.vibrateOn", false);
        // Entries 3 to 12 are ints and are zeroed. The last entry, introSeen, is a boolean and is
        // cleared separately.
        for (int k = 3; k < fields.length - 1; k++) Game.set("GameState." + fields[k][0], 0);
        Game.set("GameState.introSeen", false);
        assertEquals(true, Game.call("GameState.persistProgress", false));
        for (Object[] f : fields) {
            Object now = Game.get("GameState." + f[0]);
            // assertEquals on Objects uses equals, so each loaded value must match in both type
            // and value.
            assertEquals("loaded " + f[0], f[1], now);
        }
    }

    /** Glyph width of a character of font 1, as the game measures it. */
    static int width(byte c) {
        Object anim = Game.get("GameState.animMain");
        Game.invoke(anim, "play", 0);
        short[] index = ((short[][]) Game.get("GameState.glyphIndex"))[1];
        // Masking with 255 maps bytes above 127 to glyph indices 128..255 instead of negative
        // indices.
        Game.invoke(anim, "seekFrame", (int) index[c & 255]);
        // Width is the glyph frame's width plus column 0 of font 1's metrics.
        return Game.i("GameState.animMain.frameWidth") + ((short[][]) Game.get("GameState.glyphMetrics"))[1][0];
    }

    @Test
    public void textWrapsAtWordsWithinWidthAndLines() {
        // The glyph frames for width come from chunk 1, which is installed on animMain.
        Game.set("GameState.animMain.chunk", Game.call("PakChunk.new", 1));
        byte[] text = "ONE TWO THREE FOUR FIVE SIX\nSEVEN".getBytes();
        int space = ((short[][]) Game.get("GameState.glyphMetrics"))[1][2];
        int word = 0;
        for (byte c : "THREE".getBytes()) word += width(c);
        int lineHeight = ((short[][]) Game.get("GameState.glyphMetrics"))[1][1];
        // The line limit is two widths of THREE plus one space. The height of 100 lines keeps the
        // height limit from cutting the first call short.
        int maxWidth = 2 * word + space;
        byte[] out = (byte[]) Game.call("GameState.wrapText", text, 1, maxWidth, 100 * lineHeight);
        String[] lines = new String(out).split("\n");
        assertEquals("the same words in order", new String(text).replaceAll("\\s+", " "), new String(out).replaceAll("\\s+", " ").trim());
        assertTrue("wrapped: " + new String(out), lines.length > 3);
        assertEquals("a newline in the text breaks the line", "SEVEN", lines[lines.length - 1].trim());
        for (String line : lines) {
            int w = 0;
            for (byte c : line.trim().getBytes()) w += c == ' ' ? space : width(c);
            assertTrue("'" + line + "' fits " + maxWidth, w <= maxWidth);
        }
        // A height of two line heights leaves room for only two lines.
        byte[] cut = (byte[]) Game.call("GameState.wrapText", text, 1, maxWidth, 2 * lineHeight);
        assertEquals("at most height / line height lines", 2, new String(cut).trim().split("\n").length);
        // No assertion follows: the call only has to return for text with a newline and a byte
        // above 127.
        Game.call("GameState.drawByteText", new byte[]{'A', 10, 'B', (byte) 200}, 1, 88, 20, 17);
    }

    @Test
    public void pakReaderFindsEntriesAndReadsLittleEndian() throws Exception {
        byte[] raw = Files.readAllBytes(Paths.get("target/classes/X.pak"));
        // The entry count is a little-endian 16-bit value, and each entry has a 4-byte offset, so
        // 5 entries give a 22-byte header.
        int count = raw[0] & 255 | (raw[1] & 255) << 8;
        int header = 2 + 4 * count;
        assertEquals(true, Game.call("GameState.openResource", "/X.pak"));
        // A stream that hands out a few bytes per read, as archive streams may.
        Game.set("GameState.resourceStream", new java.io.FilterInputStream((java.io.InputStream) Game.get("GameState.resourceStream")) {
            // Reads are capped at 3 bytes, so a 5-byte readBytes needs at least two reads and must
            // loop until the bytes are filled.
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 3));
            }
        });
        assertEquals(count, Game.i("GameState.entryCount"));
        assertEquals(header, Game.i("GameState.headerSize"));
        // Entry 3 is read before entry 1, so seekResource must also move back to an earlier entry.
        for (int e : new int[]{3, 1}) {
            // An entry's offset is a little-endian int at 2 + 4e, counted from the end of the
            // header.
            int at = header + (raw[2 + 4 * e] & 255 | (raw[3 + 4 * e] & 255) << 8 | (raw[4 + 4 * e] & 255) << 16 | (raw[5 + 4 * e] & 255) << 24);
            Game.call("GameState.seekResource", e);
            assertEquals("entry " + e + " first byte", raw[at] & 255, Game.call("GameState.readU8"));
            // The low byte is masked and the high byte kept signed, so bytes 0x34 0xF2 read as
            // 0xF234, which is -3532.
            assertEquals("little-endian, signed", (short) (raw[at + 1] & 255 | raw[at + 2] << 8), Game.call("GameState.readShort"));
            byte[] buf = new byte[5];
            assertEquals(5, Game.call("GameState.readBytes", buf, 5, 0));
            assertArrayEquals(java.util.Arrays.copyOfRange(raw, at + 3, at + 8), buf);
            // One byte, then two, then five leave readPos at the entry start plus 8.
            assertEquals(at + 8, Game.i("GameState.readPos"));
        }
        Game.call("GameState.closeStream");
        // A resource that does not exist makes openResource return false instead of throwing.
        assertEquals(false, Game.call("GameState.openResource", "/NOPE.pak"));
    }
}
