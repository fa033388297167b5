/*
 * Plays whole races on the emulated phone: choosing a picnic, counting down, driving, finishing
 * first or in another place, revealing and saving the love, retrying, credits, pausing and
 * restarting. Races are sped up by writing the scooter's and opponents' fields through reflection
 * instead of steering to the end. The six-key cheat 0 0 0 0 0 # (key codes 48 and 35) ends a race
 * at once in first place. Race states come from the race screen's state field and menu states from
 * the canvas's.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RaceTest
{
    /**
     * These are the race screen states the tests wait for. State 49 is seen before RACING and
     * again after each restart, with the distance back at 0.
     */
    private static final int RACING = 50, RESULTS = 55, RETRY = 56, PICNIC = 57, CREDITS = 58;

    /** Goes from the main menu to the picnic select. */
    private Object picnicSelect(Phone phone)
    {
        phone.press(Phone.SELECT);
        return phone.awaitPicnicSelect();
    }

    /** Starts a picnic from the main menu and waits for the race to run. */
    private Set<Integer> race(Phone phone, int picnic)
    {
        Object menu = picnicSelect(phone);
        // Up is pressed until the wanted picnic is selected, so that picnic must be reachable from
        // the cursor by Up.
        while ((Integer) Phone.get(menu, "selectedIndex") != picnic)
            phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        Set<Integer> seen = new HashSet<>();
        // Every race state seen while waiting is collected, so a test can check which states
        // passed before racing.
        Phone.await(() -> {
            seen.add(phone.raceState());
            return phone.raceState() == RACING;
        });
        return seen;
    }

    /** Puts the scooter just past the finish, so the race ends on its next frames. */
    private void finish(Phone phone)
    {
        Object rider = Phone.get(phone.race, "rider");
        Object track = Phone.get(phone.race, "track");
        // finishSegment counts steps, and distances are steps times 40 shifted left 8. For
        // example, finish 500 gives (499 * 40) << 8 = 5109760, one step before finishSegment.
        int finish = (Integer) Phone.get(Phone.get(track, "trackData"), "finishSegment");
        // The race thread may write the old distance back once, so this repeats until it holds.
        Phone.await(() -> {
            // Only a distance below the target is rewritten, so a scooter that has already moved
            // past it is left alone.
            if ((Integer) Phone.get(rider, "distance") < (finish - 1) * 40 << 8)
            {
                // The cars left behind are out of view, where they cannot bump the scooter.
                for (int[] opponent : (int[][]) Phone.get(track, "opponentData"))
                    opponent[2] = 0;
                Phone.set(rider, "x", 0);
                Phone.set(rider, "previousDistance", (finish - 1) * 40 << 8);
                Phone.set(rider, "distance", (finish - 1) * 40 << 8);
            }
            // The wait ends when the race shows RESULTS; otherwise Phone.await's 20-second limit
            // fails the test.
            return phone.raceState() == RESULTS;
        });
    }

    private int[] loveMeters(Phone phone)
    {
        // loveMeters is static in RaceCanvas, so it is read through the game's class loader.
        return (int[]) phone.stat("RaceCanvas", "loveMeters");
    }

    @Test
    public void picnicSelectSkipsUnreachablePicnicsUnlocksAllByCheatAndGoesBack() throws Exception
    {
        Phone phone = new Phone();
        // With picnic 0 saved as won, the select opens on picnic 1.
        phone.savePicnics(new boolean[] { true }, new int[6]);
        phone.toMainMenu();
        Object menu = picnicSelect(phone);
        assertEquals(1, Phone.get(menu, "selectedIndex"));
        // Only picnics 0 and 1 are reachable, so Down from 1 comes round to 0 and Up returns to 1.
        phone.press(Phone.DOWN);
        assertEquals(0, Phone.get(menu, "selectedIndex"));
        phone.press(Phone.UP);
        assertEquals(1, Phone.get(menu, "selectedIndex"));
        // After the cheat 0 0 0 0 0 # every picnic opens, and Down from 1 reaches 2.
        phone.press(48, 48, 48, 48, 48, 35, Phone.DOWN);
        assertEquals(2, Phone.get(menu, "selectedIndex"));
        // Back leaves the race screen for the canvas's main menu with the cursor reset to 0.
        phone.press(Phone.BACK);
        Phone.await(() -> phone.state() == 20);
        assertEquals(phone.canvas, phone.current());
        assertEquals(0, Phone.get(phone.canvas, "selectedIndex"));
    }

    @Test
    public void raceLoadsCountsDownAndDrivesToTheFinish()
    {
        Phone phone = new Phone().toMainMenu();
        Set<Integer> seen = race(phone, 0);
        // States 420 and 49 must both have been seen before racing began.
        assertTrue(seen.toString(), seen.contains(420) && seen.contains(49));
        assertEquals("Picnic love:", phone.stat("RaceCanvas", "picnicLoveLabel"));
        // The gear skip is pending at the start, and key 5 (code 53) clears it.
        assertTrue((Boolean) phone.stat("Scooter", "gearSkipPending"));
        Object rider = Phone.get(phone.race, "rider");
        Object track = Phone.get(phone.race, "track");
        int[][] opponents = (int[][]) Phone.get(track, "opponentData");
        assertEquals(6, opponents.length);
        int opponentStart = opponents[0][1];

        phone.press(53);
        assertFalse((Boolean) phone.stat("Scooter", "gearSkipPending"));
        // Once the distance passes 20000, two Lefts must leave the lean positive, and the first
        // opponent has moved along its [1] slot.
        Phone.await(() -> (Integer) Phone.get(rider, "distance") > 20000);
        phone.press(Phone.LEFT, Phone.LEFT);
        assertTrue((Integer) Phone.get(rider, "lean") > 0);
        assertTrue(opponents[0][1] > opponentStart);
        // With six opponents, the count ahead lies between 0 and 6.
        int place = (Integer) Phone.get(track, "opponentsAhead");
        assertTrue(place >= 0 && place <= 6);

        finish(phone);
        // Put past everyone by finish, the scooter ends in place 0, first.
        assertEquals(0, ((Byte) Phone.get(phone.race, "place")).intValue());
    }

    @Test
    public void firstPlaceRevealsTheLoveThenSavesItAndOpensTheNextPicnic() throws Exception
    {
        Phone phone = new Phone().toMainMenu();
        race(phone, 0);
        phone.press(Phone.FIRE);
        finish(phone);
        // A revealed meter reads above 500000. First place gives 7000 love, and at this point
        // meter 4 has not yet been revealed.
        Phone.await(() -> loveMeters(phone)[0] > 500000);
        assertEquals(7000, Phone.get(phone.race, "picnicLove"));
        assertTrue(loveMeters(phone)[4] < 500000);
        // Fire reveals all meters at once.
        phone.press(Phone.FIRE);
        for (int slot : loveMeters(phone))
            assertTrue(slot >= 500000);
        int love = (Integer) Phone.get(phone.race, "picnicLove");
        // The next Fire shows PICNIC, and another returns to the select. There picnic 0 is
        // unlocked, its record equals the revealed love, and Down now reaches picnic 1.
        phone.press(Phone.FIRE);
        assertEquals(PICNIC, phone.raceState());
        phone.press(Phone.FIRE);
        Object menu = phone.awaitPicnicSelect();
        assertTrue(((boolean[]) Phone.get(menu, "unlockedPicnics"))[0]);
        assertEquals(love, ((int[]) Phone.get(menu, "recordScores"))[0]);
        phone.press(Phone.DOWN);
        assertEquals(1, Phone.get(menu, "selectedIndex"));
    }

    @Test
    public void anotherPlaceAsksRetryYesRestartsNoReturnsToThePicnicSelect()
    {
        Phone phone = new Phone().toMainMenu();
        race(phone, 0);
        for (int i = 0; i < 2; i++)
        {
            Object track = Phone.get(phone.race, "track");
            int finish = (Integer) Phone.get(Phone.get(track, "trackData"), "finishSegment");
            int[] opponent = ((int[][]) Phone.get(track, "opponentData"))[3];
            Phone.await(() -> {
                // Opponent 3 is pushed five steps past the finish; for example, finish 500 gives
                // 505 << 16 = 33095680. Math.max stops it moving back, and the 100 ms sleep gives
                // the race thread a chance to overwrite it before the check.
                opponent[1] = Math.max(opponent[1], (finish + 5) << 16);
                Phone.sleep(100);
                return opponent[1] >= (finish + 5) << 16;
            });
            phone.press(Phone.FIRE);
            finish(phone);
            // One opponent ahead gives place 1 and 6000 love on meter 0.
            assertEquals(1, ((Byte) Phone.get(phone.race, "place")).intValue());
            assertEquals(6000, loveMeters(phone)[0]);
            // Two Fires pass the results and lead to the retry question.
            phone.press(Phone.FIRE, Phone.FIRE);
            assertEquals(RETRY, phone.raceState());
            if (i == 0)
            {
                // Select answers Yes, which restarts the race from state 49 with distance 0, and
                // the loop then loses once more.
                phone.press(Phone.SELECT);
                Phone.await(() -> phone.raceState() == 49);
                assertEquals(0, Phone.get(Phone.get(phone.race, "rider"), "distance"));
                Phone.await(() -> phone.raceState() == RACING);
            }
        }
        // Down then Select answers No and returns to the picnic select with picnic 0 still locked,
        // since neither try came first.
        phone.press(Phone.DOWN, Phone.SELECT);
        assertFalse(((boolean[]) Phone.get(phone.awaitPicnicSelect(), "unlockedPicnics"))[0]);
    }

    @Test
    public void cheatDuringTheRaceGivesAFirstPlaceResult()
    {
        Phone phone = new Phone().toMainMenu();
        race(phone, 0);
        // The cheat goes straight to RESULTS in first place. The modulo drops any 500000 reveal
        // marker and leaves first place's 7000.
        phone.press(48, 48, 48, 48, 48, 35);
        assertEquals(RESULTS, phone.raceState());
        assertEquals(0, ((Byte) Phone.get(phone.race, "place")).intValue());
        assertTrue(loveMeters(phone)[0] % 500000 == 7000);
    }

    @Test
    public void winningTheLastPicnicWithAllDoneShowsTheCreditsOnce() throws Exception
    {
        Phone phone = new Phone();
        // With picnics 0 to 4 saved as won, picnic 5 is the one left to race.
        phone.savePicnics(new boolean[] { true, true, true, true, true }, new int[6]);
        phone.toMainMenu();
        race(phone, 5);
        // The cheat followed by two Fires reaches PICNIC.
        phone.press(48, 48, 48, 48, 48, 35, Phone.FIRE, Phone.FIRE);
        assertEquals(PICNIC, phone.raceState());
        phone.press(Phone.FIRE);
        // Fire then shows the credits and writes 1 as the sixth int of "rO", the record that also
        // holds the sound option.
        assertEquals(CREDITS, phone.raceState());
        assertEquals(1, Phone.readInts("rO", 6)[5]);
        phone.press(Phone.FIRE);
        // Fire after the credits returns to the select with picnic 5 unlocked.
        assertTrue(((boolean[]) Phone.get(phone.awaitPicnicSelect(), "unlockedPicnics"))[5]);
    }

    @Test
    public void pauseStopsTheClockAndItsMenuResumesTogglesSoundAndExitsToTheMainMenu() throws Exception
    {
        Phone phone = new Phone().toMainMenu();
        race(phone, 0);
        // Select pauses the race into canvas state 24 and shows the canvas.
        phone.press(Phone.SELECT);
        assertEquals(24, phone.state());
        assertEquals(phone.canvas, phone.current());
        // levelStartTime stays fixed while paused and moves forward on resume by at least the
        // second spent paused, so paused time is not counted.
        long start = (Long) phone.stat("RaceCanvas", "levelStartTime");
        Phone.sleep(1000);
        assertEquals(start, phone.stat("RaceCanvas", "levelStartTime"));
        phone.press(Phone.SELECT);
        assertEquals(phone.race, phone.current());
        assertTrue((Long) phone.stat("RaceCanvas", "levelStartTime") >= start + 1000);

        // Back, Down, Down and Select reach the options. Select turns sound off, and Back returns
        // to the pause menu and saves 0 to "rO".
        phone.press(Phone.BACK, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(22, phone.state());
        phone.press(Phone.SELECT);
        assertEquals(0, ((int[]) phone.stat("ScooterGameCanvas", "settings"))[0]);
        phone.press(Phone.BACK);
        assertEquals(24, phone.state());
        assertEquals(0, Phone.readInts("rO", 1)[0]);

        // Three Downs and Select open a confirmation, and Yes leads to the main menu on the
        // canvas.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(26, phone.state());
        phone.press(Phone.SELECT);
        Phone.await(() -> phone.state() == 20);
        assertEquals(phone.canvas, phone.current());
        // Later confirmations in the menus stay on the menus.
        phone.press(Phone.DOWN, Phone.SELECT, Phone.SELECT, Phone.SELECT);
        // Opening the love meter, asking to reset and answering Yes leave state 21, and the canvas
        // is still shown 300 ms later.
        assertEquals(21, phone.state());
        Phone.sleep(300);
        assertEquals(phone.canvas, phone.current());
    }

    @Test
    public void pauseExitGameEndsTheMidlet()
    {
        Phone phone = new Phone().toMainMenu();
        race(phone, 0);
        // Back, Up and Select open the exit confirmation, and Yes ends the MIDlet.
        phone.press(Phone.BACK, Phone.UP, Phone.SELECT);
        assertEquals(26, phone.state());
        phone.press(Phone.SELECT);
        Phone.await(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }

    @Test
    public void restartLevelRestartsTheRaceFromTheCountdown()
    {
        Phone phone = new Phone().toMainMenu();
        race(phone, 0);
        phone.press(Phone.FIRE);
        Object rider = Phone.get(phone.race, "rider");
        Phone.await(() -> (Integer) Phone.get(rider, "distance") > 20000);
        // Select, Down and Select open the "Restart level" confirmation. Yes returns to the
        // countdown with the race shown, the distance at 0 and the gear skip pending again.
        phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        assertEquals("Restart level", Phone.get(phone.canvas, "confirmText"));
        phone.press(Phone.SELECT);
        Phone.await(() -> phone.raceState() == 49);
        assertEquals(phone.race, phone.current());
        assertEquals(0, Phone.get(rider, "distance"));
        assertTrue((Boolean) phone.stat("Scooter", "gearSkipPending"));
    }
}
