/*
 * Drives one running game through its main menu by simulated key presses and checks screen states,
 * fields read by dotted name through Game, and the raw bytes of the saved record. NAME_ASCENDING
 * runs the tests in the order of their j-number prefixes. Boot therefore comes first, and exit,
 * which ends the game, comes last. Each test begins where the previous one left the menu.
 * recordInt decodes the record's four-byte ints at the offsets that RulesTest also checks.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * Jobs reached from the main menu without a race: start, options, music, help, about, the key
 * code, progress in the record store, exit. One game for the class; each test starts from the main
 * menu and exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    /**
     * Builds a big-endian signed int from r[at..at+3], so at+3 must lie inside r. Each byte is
     * masked with 255 so that a negative byte does not sign-extend over the higher bits. Bytes
     * 0x12 0x34 0x56 0x78 give 0x12345678, and four 0xFF bytes give -1.
     */
    static int recordInt(byte[] r, int at) {
        return (r[at] & 255) << 24 | (r[at + 1] & 255) << 16 | (r[at + 2] & 255) << 8 | r[at + 3] & 255;
    }

    /** Job 1: boot creates the record with defaults, splash/loader, sound prompt, title, main menu. */
    @Test
    public void j01_start() {
        Game.start();
        // The (Integer) cast selects List.remove(Object), which removes the value 0 and not the
        // element at index 0. The comparison then covers only the states recorded after state 0.
        Game.startStates.remove((Integer) 0);
        assertEquals("boot: splash and loader, then the sound prompt", java.util.Arrays.asList(1, 4), Game.startStates);
        byte[] r = Game.record();
        assertNotNull("record store created at boot", r);
        // The record is 143 bytes: six single bytes at 0..5, ten owned-part ints from 6, new-bit
        // ints up to 97, ten part-choice ints from 98 to 137, the money int at 138..141, and one
        // byte at 142.
        assertEquals(143, r.length);
        assertArrayEquals("metric, music, vibration, tire, engine, turbo levels", new byte[]{1, 1, 1, 2, 3, 2}, java.util.Arrays.copyOf(r, 6));
        for (int car = 0; car < 10; car++) {
            // Car c's owned-parts int sits at 6 + 4c, so car 9 ends at byte 45, and its
            // part-choice int sits at 98 + 4c.
            assertEquals("owned parts of car " + car, 0x1111111F, recordInt(r, 6 + car * 4));
            assertEquals("part choices of car " + car, 0x11111111, recordInt(r, 98 + car * 4));
        }
        assertEquals("money", 0, recordInt(r, 138));
        // DOWN moves to the prompt's second row and FIRE picks it.
        Game.key(Game.DOWN, Game.FIRE);
        assertEquals("'no' turns music off", 0, Game.i("GameState.musicSetting"));
        Game.waitScreen(6, 3000);
        Game.key(Game.FIRE);
        Game.waitScreen(8, 3000);
        // The root menu is state 8 at stack depth 0, with state 7 stored at the bottom of the
        // stack.
        assertEquals(0, Game.i("GameState.stackDepth"));
        assertEquals(7, Game.i("GameState.screenStack.0"));
        assertEquals(0, Game.i("GameState.selection"));
        Game.key(Game.UP);
        // There are seven rows, 0..6, so UP from row 0 wraps to row 6.
        assertEquals("the cursor wraps to Exit", 6, Game.i("GameState.selection"));
        Game.key(Game.LSOFT);
        assertEquals("left soft does nothing at the root", 8, Game.screen());
    }

    /** Job 9: options change units, sound and vibration and are saved on the way back. */
    @Test
    public void j09_options() {
        // Item 3 opens the options screen, state 15.
        Game.menuItem(3);
        Game.waitScreen(15, 3000);
        // The current values are captured first so that the expected toggles hold whatever an
        // earlier run saved.
        boolean metric = Game.b("GameState.metric");
        int music = Game.i("GameState.musicSetting");
        boolean vib = Game.b("GameState.vibrateOn");
        Game.key(Game.FIRE);
        assertEquals("fire toggles the units", !metric, Game.b("GameState.metric"));
        // DOWN moves to the next row before each toggle, so one sequence changes exactly one
        // setting.
        Game.key(Game.DOWN, Game.RIGHT);
        assertEquals("right toggles sound", 1 - music, Game.i("GameState.musicSetting"));
        Game.key(Game.DOWN, Game.LEFT);
        assertEquals("left toggles vibration", !vib, Game.b("GameState.vibrateOn"));
        assertEquals(15, Game.screen());
        Game.key(Game.LSOFT);
        Game.waitScreen(8, 3000);
        assertEquals("cursor back on Options", 3, Game.i("GameState.selection"));
        byte[] r = Game.record();
        // Each setting is saved as 1 for true or on. For example, if metric was true, the toggle
        // makes it false and byte 0 must be 0.
        assertArrayEquals("saved on the way back", new byte[]{(byte) (metric ? 0 : 1), (byte) (1 - music), (byte) (vib ? 0 : 1)}, java.util.Arrays.copyOf(r, 3));
    }

    /** Job 15: menu music through MusicPlayer when sound is on, none when it is off. */
    @Test
    public void j15_music() {
        Game.mainMenu();
        Game.menuItem(3);
        Game.waitScreen(15, 3000);
        // If sound is off, DOWN FIRE turns it on and UP puts the cursor back on the top row, so
        // the later DOWN FIRE hits the sound row.
        if (Game.i("GameState.musicSetting") == 0) Game.key(Game.DOWN, Game.FIRE, Game.UP);
        assertEquals(1, Game.i("GameState.musicSetting"));
        Game.key(Game.LSOFT);
        Game.waitScreen(8, 3000);
        Game.check("track 0 plays in the main menu with sound on", () -> Game.songPlaying(0), 5000);
        Game.menuItem(3);
        Game.waitScreen(15, 3000);
        // as a player hears the options screen's song start (a request of the new screen) before turning sound off
        Game.musicSettled(5000);
        Game.key(Game.DOWN, Game.FIRE);
        assertEquals(0, Game.i("GameState.musicSetting"));
        // Both conditions must hold: no track id and no player object. check polls for up to 2000
        // ms.
        Game.check("sound off stops the music", () -> Game.i("GameState.playingId") == -1 && Game.get("GameState.player") == null, 2000);
        Game.key(Game.LSOFT);
        Game.waitScreen(8, 3000);
        // The half-second pause gives the menu time to request a track, so the next assertion can
        // catch music that starts late.
        Game.sleep(500);
        assertEquals("no music in the menu with sound off", -1, Game.i("GameState.playingId"));
        Game.menuItem(3);
        Game.waitScreen(15, 3000);
        // Turns sound back on and leaves the options screen in one key sequence.
        Game.key(Game.DOWN, Game.FIRE, Game.LSOFT);
        Game.waitScreen(8, 3000);
        Game.check("music back in the menu once sound is on again", () -> Game.i("GameState.playingId") == 0, 3000);
        Game.menuItem(2);
        // The garage gets a longer timeout because it loads before its track starts.
        Game.check("garage plays track 1", () -> Game.i("GameState.playingId") == 1, 8000);
    }

    /** Job 10: help loads, shows nine pages, and goes back to the main menu with the cursor on Help. */
    @Test
    public void j10_help() {
        // The help screen, state 28, loads its pages and gets an 8000 ms wait.
        Game.menuItem(4);
        Game.waitScreen(28, 8000);
        assertEquals("first page", 0, Game.i("GameState.selection"));
        Game.key(Game.LEFT);
        assertEquals("no page before the first", 0, Game.i("GameState.selection"));
        // The page index is the selection field, and each RIGHT steps one page up to page 8.
        for (int page = 1; page <= 8; page++) {
            Game.key(Game.RIGHT);
            assertEquals(page, Game.i("GameState.selection"));
        }
        // At the last page RIGHT clamps, unlike the wrapping main-menu cursor.
        Game.key(Game.RIGHT);
        assertEquals("nine pages, no wrap", 8, Game.i("GameState.selection"));
        Game.key(Game.LEFT);
        assertEquals(7, Game.i("GameState.selection"));
        Game.key(Game.LSOFT);
        Game.waitScreen(8, 10000);
        assertEquals("cursor on Help", 4, Game.i("GameState.selection"));
        assertEquals(0, Game.i("GameState.stackDepth"));
    }

    /** Job 11: about screen and back. */
    @Test
    public void j11_about() {
        Game.menuItem(5);
        Game.waitScreen(38, 3000);
        assertEquals("version line from the descriptor", "Version 1.0", Game.get("GameState.infoLines.1"));
        // After 300 ms the screen must still be 38, which shows the about screen does not time out
        // by itself.
        Game.sleep(300);
        assertEquals("about stays until left soft", 38, Game.screen());
        Game.key(Game.LSOFT);
        Game.waitScreen(8, 3000);
        assertEquals("cursor on About", 5, Game.i("GameState.selection"));
        // A non-null text line shows that the menu's texts were put back after the about screen.
        assertNotNull("menu texts restored", Game.get("GameState.textLines.2"));
    }

    /** Job 14: the main-menu key code unlocks everything with money, or adds money; both saved. */
    @Test
    public void j14_keyCode() {
        Game.mainMenu();
        // Keys 57 and 55 are passed as raw key codes inside the five-key sequence entered at the
        // root menu.
        Game.key(Game.K1, Game.K3, 57, 55, Game.K1);
        assertEquals(10000000, Game.i("GameState.totalScore"));
        // The three unlock counts must become 10, 8 and 4, whatever the message calls them.
        assertArrayEquals("engine, turbo, tire levels", new int[]{10, 8, 4}, new int[]{Game.i("GameState.unlockedCars"), Game.i("GameState.unlockedTracks"), Game.i("GameState.unlockedModes")});
        // -1 means every bit of car 9's owned-parts int is set.
        assertEquals(-1, Game.i("GameState.ownedBits.9"));
        byte[] r = Game.record();
        assertEquals("unlock saved", 10000000, recordInt(r, 138));
        // Byte 4 holds unlockedCars, as the layout in RulesTest shows.
        assertEquals(10, r[4]);
        assertEquals(-1, recordInt(r, 6 + 9 * 4));
        // A second sequence adds 10,000: 10,000,000 becomes 10,010,000.
        Game.key(Game.K1, Game.K3, Game.K3, Game.K1, Game.K3);
        assertEquals(10010000, Game.i("GameState.totalScore"));
        assertEquals("money saved", 10010000, recordInt(Game.record(), 138));
        // The same keys in another order leave the money unchanged and stay on the menu.
        Game.key(Game.K1, Game.K1, Game.K3, Game.K3, Game.K1);
        assertEquals("a wrong sequence does nothing", 10010000, Game.i("GameState.totalScore"));
        assertEquals(8, Game.screen());
    }

    /** Job 13: what the record holds comes back when the game boots again (state 0 loads it). */
    @Test
    public void j13_progressLoaded() {
        Game.mainMenu();
        Game.set("GameState.totalScore", 777000);
        Game.set("GameState.partChoices.4", 0x21111111);
        Game.set("GameState.unlockedCars", 5);
        // persistProgress(true) writes the fields to the record; RulesTest uses false to read them
        // back.
        assertTrue("saved", (Boolean) Game.call("GameState.persistProgress", true));
        byte[] saved = Game.record();
        Game.set("GameState.totalScore", 1);
        Game.set("GameState.partChoices.4", 0);
        Game.set("GameState.unlockedCars", 3);
        // metric is set against the saved byte so that the reload must change it to pass.
        Game.set("GameState.metric", saved[0] == 0);
        // Setting state 0 reruns the boot path, which loads the record, and the wait ends at the
        // sound prompt, state 4.
        Game.set("GameState.screen", 0);
        Game.waitScreen(4, 15000);
        assertEquals(777000, Game.i("GameState.totalScore"));
        assertEquals(0x21111111, Game.i("GameState.partChoices.4"));
        assertEquals(5, Game.i("GameState.unlockedCars"));
        assertEquals(saved[0] != 0, Game.b("GameState.metric"));
        // FIRE answers the sound prompt, then FIRE on the title screen, state 6, reaches the menu
        // again.
        Game.key(Game.FIRE);
        Game.waitScreen(6, 3000);
        Game.key(Game.FIRE);
        Game.waitScreen(8, 3000);
    }

    /** Job 12: exit asks; no returns to the menu, yes saves and ends the MIDlet. */
    @Test
    public void j99_exit() {
        // Item 6 opens the exit dialog, state 39, with the cursor on 'no'.
        Game.menuItem(6);
        Game.waitScreen(39, 3000);
        assertEquals("'no' first", 0, Game.i("GameState.selection"));
        Game.key(Game.FIRE);
        Game.waitScreen(8, 3000);
        // Answering 'no' returns to the menu with the cursor still on Exit, row 6.
        assertEquals(6, Game.i("GameState.selection"));
        Game.key(Game.FIRE);
        Game.waitScreen(39, 3000);
        // Left soft backs out of the dialog just as 'no' does.
        Game.key(Game.LSOFT);
        Game.waitScreen(8, 3000);
        Game.key(Game.FIRE);
        Game.waitScreen(39, 3000);
        // The money is changed just before confirming, so the saved value proves that exit writes
        // the record.
        Game.set("GameState.totalScore", 4242);
        Game.key(Game.DOWN, Game.FIRE);
        // Screen -1 is the state after the MIDlet has ended.
        Game.waitScreen(-1, 3000);
        assertEquals("saved on exit", 4242, recordInt(Game.record(), 138));
        // The check passes once frameCount stays unchanged across 300 ms, meaning the loop no
        // longer runs.
        Game.check("the game stops", () -> { int f = Game.i("GameState.frameCount"); Game.sleep(300); return f == Game.i("GameState.frameCount"); }, 5000);
    }
}
