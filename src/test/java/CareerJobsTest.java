/*
 * Drives one shared game instance through the career mode menu, course and stake selection, the
 * garage, tuning and career races, pressing keys through Game and reading the game's static fields
 * by reflection. The tests run in name order and share the game, so each one begins wherever the
 * previous one left it. For example, j05 ends in state 42, and j08 then skips the garage.
 * careerGarage and garageToRace are the common paths into a race, and RaceJobsTest supplies the
 * takedowns and the finish.
 */
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Career menus, garage, tuning, and a career race back to the mode menu. One game for the class. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerJobsTest {

    /** Main menu item 1, a mode (0 or 2), course 0: the garage's car select (state 30) before a race. */
    static void careerGarage(int mode) {
        Game.menuItem(1);
        Game.waitScreen(10, 3000);
        // Each DOWN moves one unlocked mode, because the cursor skips locked modes. Mode 2
        // therefore needs at least three unlocked modes, which j09 sets before calling this.
        for (int k = 0; k < mode; k++) Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitScreen(12, 3000);
        Game.sleep(400);
        Game.key(Game.FIRE);
        Game.waitScreen(30, 10000);
    }

    /** From the garage's car select (state 30), or its briefing already on the way, to the running race (state 44). */
    static void garageToRace() {
        // States 42 and 45 are already past the car select, as after j05's RSOFT from tuning. Only
        // from state 30 is the path FIRE to the tune-or-race menu (32) and then its second item.
        if (Game.screen() != 42 && Game.screen() != 45) {
            Game.key(Game.FIRE);
            Game.waitScreen(32, 5000);
            Game.key(Game.DOWN, Game.FIRE);
        }
        // The briefing (45) waits for a key before the race runs (44).
        Game.waitScreen(45, 20000);
        Game.key(Game.FIRE);
        Game.waitScreen(44, 15000);
    }

    /** Job 3: mode menu with locked modes, course select (locked courses refused) or stake, then the garage. */
    @Test
    public void j03_career() {
        Game.menuItem(1);
        Game.waitScreen(10, 3000);
        assertEquals("two modes unlocked at start", 2, Game.i("GameState.unlockedModes"));
        // With two modes unlocked, two DOWNs wrap the cursor 0 to 1 to 0.
        Game.key(Game.DOWN, Game.DOWN);
        assertEquals("the cursor skips locked modes", 0, Game.i("GameState.selection"));
        // LSOFT returns to the main menu with the cursor still on item 1.
        Game.key(Game.LSOFT);
        Game.waitScreen(8, 3000);
        assertEquals("back with the cursor on the item", 1, Game.i("GameState.selection"));
        Game.key(Game.FIRE);
        Game.waitScreen(10, 3000);
        Game.key(Game.FIRE);
        Game.waitScreen(12, 3000);
        assertEquals("mode 0", 0, Game.i("GameState.settings.2"));
        Game.sleep(400);
        // UP from course 0 wraps to 7, the last course, which is locked, so FIRE leaves the screen
        // at 12.
        Game.key(Game.UP);
        assertEquals(7, Game.i("GameState.selection"));
        Game.key(Game.FIRE);
        assertEquals("a locked course cannot be chosen", 12, Game.screen());
        // From 7, two DOWNs wrap to 0 and then 1.
        Game.key(Game.DOWN, Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitScreen(30, 10000);
        assertEquals("course 1 chosen", 1, Game.i("GameState.settings.1"));
        Game.key(Game.LSOFT);
        Game.waitScreen(12, 5000);
        Game.key(Game.LSOFT);
        Game.waitScreen(10, 3000);
        // Mode 1 opens the stake screen (14) instead of a course select and picks a course at
        // random.
        Game.key(Game.DOWN, Game.FIRE);
        Game.waitScreen(14, 3000);
        assertEquals("mode 1", 1, Game.i("GameState.settings.2"));
        assertTrue("random unlocked course", Game.i("GameState.settings.1") < Game.i("GameState.unlockedTracks"));
        // Two DOWNs move from stake row 0 to row 2.
        Game.key(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitScreen(30, 10000);
        assertEquals("stake row", 2, Game.i("GameState.settings.3"));
        assertArrayEquals("menu stack", new int[]{7, 9, 13, 34}, java.util.Arrays.copyOf((int[]) Game.get("GameState.screenStack"), 4));
    }

    /** Job 4: garage from the main menu: cars and paint, locked cars shown but refused; before a race: tune or race. */
    @Test
    public void j04_garage() {
        Game.menuItem(2);
        Game.waitScreen(30, 10000);
        assertEquals(0, Game.i("GameState.selection"));
        // RIGHT steps the car (settings.0) and DOWN steps the paint (settings.4).
        Game.key(Game.RIGHT);
        assertEquals("next car", 1, Game.i("GameState.settings.0"));
        Game.key(Game.DOWN);
        assertEquals("next paint", 1, Game.i("GameState.settings.4"));
        // LEFT twice goes 1 to 0 to 9, and car 9 is still locked.
        Game.key(Game.LEFT, Game.LEFT);
        assertEquals("cars wrap", 9, Game.i("GameState.selection"));
        Game.check("a locked car is shown without stats", () -> "????".equals(Game.get("GameState.infoLines.0")), 2000);
        Game.key(Game.FIRE);
        assertEquals("a locked car cannot be taken", 30, Game.screen());
        // Two RIGHTs wrap from 9 back to car 1, whose paint 1 was kept.
        Game.key(Game.RIGHT, Game.RIGHT);
        assertEquals("paint kept for car 1", 1, Game.i("GameState.settings.4"));
        Game.key(Game.FIRE);
        Game.waitScreen(29, 5000);
        assertEquals("from the main menu the garage goes to tuning", 1, Game.i("GameState.settings.0"));
        Game.key(Game.LSOFT);
        Game.waitScreen(30, 10000);
        Game.key(Game.LSOFT);
        Game.waitScreen(8, 5000);
        // In the career path, FIRE on a car opens the tune-or-race menu. From there FIRE opens
        // tuning, LSOFT comes back, and DOWN with FIRE goes to the briefing.
        careerGarage(0);
        Game.key(Game.FIRE);
        Game.waitScreen(32, 5000);
        Game.key(Game.FIRE);
        Game.waitScreen(29, 5000);
        Game.key(Game.LSOFT);
        Game.waitScreen(32, 5000);
        Game.key(Game.DOWN, Game.FIRE);
        Game.waitScreen(42, 5000);
    }

    /** Job 5: tuning: part groups and their unlocked options; the choice is kept per car. */
    @Test
    public void j05_tuning() {
        Game.mainMenu();
        // This key sequence on the main menu sets every bit of ownedBits.0.
        Game.key(Game.K1, Game.K3, Game.K3, Game.K1, Game.K1);
        assertEquals("everything unlocked", -1, Game.i("GameState.ownedBits.0"));
        careerGarage(0);
        Game.key(Game.FIRE);
        Game.waitScreen(32, 5000);
        Game.key(Game.FIRE);
        Game.waitScreen(29, 5000);
        Game.sleep(500);
        int car = Game.i("GameState.settings.0");
        Game.key(Game.RIGHT);
        assertEquals("next part group", 1, Game.i("GameState.selection"));
        Game.key(Game.DOWN);
        assertEquals("next option", 1, Game.i("GameState.subSelection"));
        assertEquals(1, Game.i("GameState.settings.5"));
        // UP twice goes from option 1 to 0 and then wraps to the last present option.
        Game.key(Game.UP, Game.UP);
        int opt = Game.i("GameState.settings.5");
        assertTrue("options wrap to the last present one", opt >= 2);
        Game.key(Game.LSOFT);
        Game.waitScreen(32, 5000);
        // Group 1's choice is one bit in bits 4..7; for example, opt 3 gives 1 << 7 = 0x80.
        assertEquals("choice stored per car", 1 << (4 + opt), Game.i("GameState.partChoices." + car) & 0xF0);
        Game.key(Game.LSOFT);
        Game.waitScreen(30, 10000);
        Game.key(Game.RIGHT);
        assertEquals("other car, its own choice", 0, Game.i("GameState.settings.5"));
        Game.key(Game.LEFT);
        assertEquals("choice back with the car", opt, Game.i("GameState.settings.5"));
        Game.key(Game.FIRE);
        Game.waitScreen(32, 5000);
        Game.key(Game.FIRE);
        Game.waitScreen(29, 5000);
        Game.sleep(500);
        // RSOFT in tuning goes straight to the briefing (42), the state j08 starts from.
        Game.key(Game.RSOFT);
        Game.waitScreen(42, 5000);
    }

    /** Job 8 (career): a paid career race ends on the results and goes back to the mode menu. */
    @Test
    public void j08_careerResults() {
        if (Game.screen() != 42 && Game.screen() != 45) {
            careerGarage(0);
        }
        garageToRace();
        // RaceJobsTest.finish returns the states it saw; here state 16 is mode 0's results, and 18
        // is mode 2's in j09.
        RaceJobsTest.takedown();
        List<Integer> seen = RaceJobsTest.finish(20);
        assertTrue("results of mode 0 " + seen, seen.contains(16));
        Game.key(Game.FIRE);
        Game.waitScreen(10, 5000);
        assertArrayEquals("career returns to the mode menu", new int[]{7, 9}, java.util.Arrays.copyOf((int[]) Game.get("GameState.screenStack"), 2));
    }

    /** Job 6 (takedown): in mode 2 the three rivals taken down by keys give the 6 points it pays for. */
    @Test
    public void j09_takedowns() {
        Game.mainMenu();
        // Raises unlockedModes to at least 3 so that careerGarage's two DOWNs can reach mode 2.
        Game.set("GameState.unlockedModes", Math.max(3, Game.i("GameState.unlockedModes")));
        careerGarage(2);
        assertEquals("mode 2", 2, Game.i("GameState.settings.2"));
        garageToRace();
        for (int k = 0; k < 3; k++) RaceJobsTest.takedown();
        assertEquals("2 points a takedown", 6, Game.i("GameState.pointsGained"));
        List<Integer> seen = RaceJobsTest.finish(22);
        assertTrue("results of mode 2 " + seen, seen.contains(18));
        assertEquals("6 points pay 2500", 2500, Game.i("GameState.statCounters.20"));
    }
}
