import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * Quick race, driving, pause, results and unlocks, and leaving the game from the pause menu. One
 * game for the class; each test starts its own quick race from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceJobsTest {

    /** Main menu item 0 up to the running race (state 44). */
    static void quickRace() {
        Game.menuItem(0);
        Game.waitScreen(45, 20000);
        Game.key(Game.FIRE);
        Game.waitScreen(44, 15000);
    }

    /** Drives to the finish of the last lap and waits for the mode's result screen (state 20 to 23). */
    static List<Integer> finish(int results) {
        Game.between(() -> Game.set("GameState.lapCount", Game.i("GameState.lapTotal")));
        Game.drive(Game.i("GameState.trackLength") - Game.i("GameState.playerRacer.trackIndex") + 2);
        Game.check("the last lap ends", () -> Game.i("GameState.lapCount") > Game.i("GameState.lapTotal"), 5000);
        return Game.statesUntil(results, 40000);
    }

    /** Units the racer r is ahead of the player, the shorter way round the track. */
    static int ahead(String r) {
        int len = Game.i("GameState.trackLength") * 1000;
        int d = (Game.i(r + ".trackIndex") - Game.i("GameState.playerRacer.trackIndex")) * 1000 + Game.i(r + ".progress") - Game.i("GameState.playerRacer.progress");
        return ((d % len) + len + len / 2) % len - len / 2;
    }

    /**
     * Takes down the next rival by keys: steers onto its line, moves up to a segment and a half
     * behind it, and runs into it from behind on nitro (while it is still ahead of the player).
     */
    static void takedown() {
        Game.check("a rival races", () -> Game.b("GameState.rivals.0.visible") && Game.i("Racer.stats." + Game.i("GameState.rivals.0.typeIndex") + ".4") > 0, 3000);
        String r = "GameState.rivals.0", health = "Racer.stats." + Game.i(r + ".typeIndex") + ".4";
        long end = System.currentTimeMillis() + 20000;
        while (Game.i(health) > 0) {
            assertTrue("the rival is taken down", System.currentTimeMillis() < end);
            int off = Game.i("GameState.playerRacer.lateral") - Game.i(r + ".lateral");
            if (Math.abs(off) > 100) {
                Game.holdUntil(off > 0 ? Game.LEFT : Game.RIGHT, () -> Math.abs(Game.i("GameState.playerRacer.lateral") - Game.i(r + ".lateral")) <= 100 || Game.i(health) <= 0, 3000);
            } else if (ahead(r) > 1500) {
                Game.drive(1);
            } else if (Game.i("GameState.boostTimer") <= 0 && Game.i("GameState.nitroCount") > 0) {
                Game.key(Game.FIRE);
            } else {
                Game.sleep(20);
            }
        }
    }

    /** A trafficRacers slot holding a nitro pickup (kind 0) not yet taken, up to 30 segments ahead of the player, or -1. */
    static int nitroPickupAhead() {
        int len = Game.i("GameState.trackLength");
        for (int k = 0; k < ((Object[]) Game.get("GameState.trafficRacers")).length; k++) {
            String r = "GameState.trafficRacers." + k;
            int ahead = (Game.i(r + ".trackIndex") - Game.i("GameState.playerRacer.trackIndex") + len) % len;
            if (Game.b(r + ".visible") && Game.i(r + ".auxByte") == 0 && Game.i(r + ".flags") == 0 && ahead <= 30) return k;
        }
        return -1;
    }

    /** Job 2: quick race loads a random unlocked car and course, briefing waits for a key, then the race runs. */
    @Test
    public void j02_quickRace() {
        Game.menuItem(0);
        List<Integer> seen = Game.statesUntil(45, 20000);
        assertTrue("race loader states 41/42 " + seen, seen.contains(42));
        assertEquals("mode 0", 0, Game.i("GameState.settings.2"));
        assertTrue("an unlocked car", Game.i("GameState.settings.0") < Game.i("GameState.unlockedCars"));
        assertTrue("an unlocked course", Game.i("GameState.settings.1") < Game.i("GameState.unlockedTracks"));
        Game.sleep(1500);
        assertEquals("the briefing waits for a key", 45, Game.screen());
        Game.key(Game.FIRE);
        Game.waitScreen(44, 15000);
        Game.check("the car drives off", () -> Game.i("GameState.playerRacer.speed") > 2000, 3000);
    }

    /** Job 6: steering, brake, nitro, a lap counted at the line, rivals, traffic and police in the race. */
    @Test
    public void j06_race() {
        if (Game.screen() != 44) quickRace();
        Game.sleep(1500);
        int lat = Game.i("GameState.playerRacer.lateral");
        Game.hold(Game.LEFT, 300);
        int left = Game.i("GameState.playerRacer.lateral");
        assertTrue("left steers left: " + lat + " -> " + left, left < lat);
        Game.hold(Game.RIGHT, 600);
        int right = Game.i("GameState.playerRacer.lateral");
        assertTrue("right steers right: " + left + " -> " + right, right > left);
        int speed = Game.i("GameState.playerRacer.speed");
        Game.hold(Game.DOWN, 700);
        assertTrue("down brakes", Game.i("GameState.playerRacer.speed") < speed);
        int nitro = Game.i("GameState.nitroCount");
        assertTrue("nitro to start with", nitro > 0);
        Game.key(Game.FIRE);
        assertEquals("fire spends a nitro", nitro - 1, Game.i("GameState.nitroCount"));
        assertTrue("nitro boost running", Game.i("GameState.boostTimer") > 0);
        Game.frames(2);
        assertEquals("the HUD shows the current label", Game.i("GameState.labelId"), Game.i("GameState.shownLabelId"));
        // the nitro pickup (kind 0) the track spawns each lap: steer onto its line, drive up behind
        // it, and let the car run over it (nitro counted from just before the contact)
        String pickup = null;
        int before = nitro;
        long end = System.currentTimeMillis() + 20000;
        while (pickup == null || Game.i(pickup + ".flags") == 0) {
            assertTrue("the car reaches a nitro pickup the track spawned", System.currentTimeMillis() < end);
            before = Game.i("GameState.nitroCount");
            int slot = nitroPickupAhead();
            if (slot < 0) {
                pickup = null;
                Game.drive(2);
                continue;
            }
            String p = pickup = "GameState.trafficRacers." + slot;
            int line = Game.i(p + ".lateral");
            int off = Game.i("GameState.playerRacer.lateral") - line;
            int len = Game.i("GameState.trackLength");
            int gap = (Game.i(p + ".trackIndex") - Game.i("GameState.playerRacer.trackIndex") + len) % len;
            if (Math.abs(off) > 60) {
                Game.holdUntil(off > 0 ? Game.LEFT : Game.RIGHT, () -> Math.abs(Game.i("GameState.playerRacer.lateral") - line) <= 60 || Game.i(p + ".flags") != 0, 3000);
            } else if (gap > 3) {
                Game.drive(gap - 3);
            } else {
                Game.sleep(2);
            }
        }
        assertEquals("driving over a nitro pickup adds one", Math.min(8, before + 1), Game.i("GameState.nitroCount"));
        assertTrue("a rival races", Game.b("GameState.rivals.0.visible") && Game.i("GameState.rivals.0.speed") > 0);
        int lap = Game.i("GameState.lapCount");
        boolean[] traffic = {false};
        Game.drive(Game.i("GameState.trackLength") - Game.i("GameState.playerRacer.trackIndex") + 2, () -> {
            for (int k = 0; k < ((Object[]) Game.get("GameState.trafficRacers")).length; k++) traffic[0] |= Game.b("GameState.trafficRacers." + k + ".visible");
        });
        Game.check("a lap counted at the line", () -> Game.i("GameState.lapCount") == lap + 1, 3000);
        assertTrue("traffic and pickups spawned along the track", traffic[0]);
        Game.between(() -> Game.set("GameState.heatMeter", 200));
        Game.check("the heat meter brings the police", () -> Game.b("GameState.copRacer.visible"), 3000);
        assertEquals(44, Game.screen());
    }

    /** Job 7: pause, frozen race, resume, sound and vibration toggles saved at once, quit race with confirm. */
    @Test
    public void j07_pause() {
        if (Game.screen() != 44) quickRace();
        Game.key(Game.RSOFT);
        Game.waitScreen(46, 2000);
        assertEquals(44, Game.i("GameState.savedScreen"));
        int at = Game.i("GameState.playerRacer.progress") + 1000 * Game.i("GameState.playerRacer.trackIndex");
        Game.sleep(400);
        assertEquals("the race is frozen", at, Game.i("GameState.playerRacer.progress") + 1000 * Game.i("GameState.playerRacer.trackIndex"));
        Game.key(Game.FIRE);
        Game.waitScreen(44, 2000);
        Game.key(Game.RSOFT);
        Game.waitScreen(46, 2000);
        int music = Game.i("GameState.musicSetting");
        boolean vib = Game.b("GameState.vibrateOn");
        Game.key(Game.DOWN, Game.RIGHT);
        assertEquals("sound toggled", 1 - music, Game.i("GameState.musicSetting"));
        assertEquals("and saved", 1 - music, Game.record()[1]);
        Game.key(Game.DOWN, Game.LEFT);
        assertEquals("vibration toggled", !vib, Game.b("GameState.vibrateOn"));
        assertEquals("and saved", vib ? 0 : 1, Game.record()[2]);
        Game.key(Game.LSOFT);
        Game.waitScreen(44, 2000);
        Game.key(Game.RSOFT);
        Game.waitScreen(46, 2000);
        Game.key(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitScreen(47, 2000);
        assertEquals("quit-race dialog", 3, Game.i("MenuScreens.pauseType"));
        Game.key(Game.DOWN, Game.FIRE);
        Game.waitScreen(46, 2000);
        Game.key(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitScreen(47, 2000);
        Game.key(Game.FIRE);
        List<Integer> seen = Game.statesUntil(8, 15000);
        assertTrue("quit goes through the title loader " + seen, seen.contains(2));
        assertFalse("no results " + seen, seen.contains(16) || seen.contains(20));
    }

    /** Job 8: a paying race shows the results, then the unlocks it earned, and returns to the main menu; money saved. */
    @Test
    public void j08_resultsAndUnlocks() {
        Game.mainMenu();
        Game.set("GameState.totalScore", 19500);
        Game.set("GameState.unlockedModes", 2);
        quickRace();
        // the session's second race (j02 to j07 ran the first, which left its spawn cursor past the line)
        assertEquals("the race starts on lap 1", 1, Game.i("GameState.lapCount"));
        takedown();
        List<Integer> seen = finish(20);
        assertTrue("title loader, result builder " + seen, seen.contains(2) && seen.contains(16));
        assertTrue("the last of 4 taken down, third place is paid", Game.i("GameState.statCounters.23") > 0);
        int money = Game.i("GameState.totalScore");
        assertTrue("prize added", money >= 20500);
        assertEquals(3, Game.i("GameState.unlockedModes"));
        assertEquals("one new race mode", 1, Game.i("GameState.statCounters.24"));
        assertEquals("saved", money, MenuJobsTest.recordInt(Game.record(), 138));
        Game.key(Game.RIGHT, Game.LEFT);
        assertEquals(20, Game.screen());
        Game.key(Game.FIRE);
        Game.waitScreen(25, 3000);
        Game.key(Game.FIRE);
        Game.waitScreen(8, 5000);
        assertEquals("quick race returns to the main menu", 0, Game.i("GameState.stackDepth"));
    }

    /** Job 7 (exit): pause, exit game, confirm: the MIDlet ends. */
    @Test
    public void j99_exitFromPause() {
        quickRace();
        Game.key(Game.RSOFT);
        Game.waitScreen(46, 2000);
        Game.key(Game.UP, Game.FIRE);
        Game.waitScreen(47, 2000);
        assertEquals(4, Game.i("MenuScreens.pauseType"));
        Game.key(Game.FIRE);
        Game.waitScreen(46, 2000);
        Game.key(Game.UP, Game.FIRE);
        Game.waitScreen(47, 2000);
        Game.key(Game.DOWN, Game.FIRE);
        Game.waitScreen(-1, 3000);
        Game.check("the game stops", () -> { int f = Game.i("GameState.frameCount"); Game.sleep(300); return f == Game.i("GameState.frameCount"); }, 5000);
    }
}
