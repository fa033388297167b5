/*
 * Loads its own copy of picnic 0's track from /d.b to find steps that suit each case. It then puts
 * the paused race's scooter at those steps by setting fields and calling the race track's methods
 * through reflection. Results are read back from the scooter, the static love meters and the
 * race's own track data, which differs from the test's copy once the race marks objects or icons.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of the race that updateTrackEvents and drawSprites apply to the scooter on picnic 0.
 * The race is paused, so its thread does not move the scooter while a case is set up.
 */
public class RaceRulesTest
{
    /**
     * The race never changes this copy, so it keeps the file's values even after the race lowers
     * icons or marks fruits.
     */
    private final TrackData data = new TrackData(TrackData.class.getResourceAsStream("/d.b"), 0);
    private Phone phone;
    private Object rider;
    private Object track;

    @Before
    public void pausedRace()
    {
        // Select on the main menu opens the picnic select, and Fire starts the chosen picnic.
        // Select while racing (50) then pauses it into canvas state 24.
        phone = new Phone().toMainMenu();
        phone.press(Phone.SELECT);
        phone.awaitPicnicSelect();
        phone.press(Phone.FIRE);
        Phone.await(() -> phone.raceState() == 50);
        phone.press(Phone.SELECT);
        Phone.await(() -> phone.state() == 24);
        rider = Phone.get(phone.race, "rider");
        track = Phone.get(phone.race, "track");
    }

    /** Puts the active scooter at a track position (in track units) and a sideways offset, and runs the events. */
    private void ride(int position, int x)
    {
        // Each call resets the scooter to active at speed 30000, with no jump running and the
        // track's transition timer cleared, so earlier cases do not carry over.
        Phone.set(rider, "active", true);
        Phone.set(rider, "speed", 30000);
        Phone.set(rider, "jumpStartTime", 0L);
        Phone.set(track, "transitionTimer", 0);
        Phone.set(rider, "x", x);
        // The scooter is placed 6400 = 25 << 8 below the position, that is 25 units short of it.
        // For example, position 400 gives 102400 - 6400 = 96000.
        Phone.set(rider, "distance", (position << 8) - 6400);
        Phone.set(rider, "previousDistance", (position << 8) - 6400);
        Phone.call(track, "updateTrackEvents", rider);
    }

    private boolean plain(int step)
    {
        // A step counts as plain when it has no object type and no checkpoint on it or on either
        // neighbour, so a case is not mixed with a log or a gate.
        return data.objectType.value(step, false) == 0 && data.checkpointFlag.value(step - 1, false) == 0
                && data.checkpointFlag.value(step, false) == 0 && data.checkpointFlag.value(step + 1, false) == 0;
    }

    private int[] object(boolean fruit)
    {
        for (int step = 0; step < data.levelCount; step++)
            for (Object o : data.objectsAt(step, false))
            {
                int[] object = (int[]) o;
                // Fruits have a type above 0. The step must also have no fence code and both
                // colour bytes below 64, which rules out the water that a high byte of 64 marks.
                if ((object[4] > 0) == fruit && plain(step) && data.spriteFlags.value(step, false) == 0
                        && data.colorBits.value(step, false) < 64 << 8 && (data.colorBits.value(step, false) & 0xff) < 64)
                    return object;
            }
        throw new AssertionError();
    }

    /** The race's own copy of a track object, which the race marks and draws. */
    private int[] inRace(int[] object)
    {
        // The step is position / 40, matching how objects are grouped; for example, position 1234
        // lies in step 30. Within that step the object is matched by its position.
        Vector objects = (Vector) Phone.call(Phone.get(track, "trackData"), "objectsAt", object[1] / 40, false);
        for (Object o : objects)
            if (((int[]) o)[1] == object[1])
                return (int[]) o;
        throw new AssertionError();
    }

    private int[] loveMeters()
    {
        return (int[]) phone.stat("RaceCanvas", "loveMeters");
    }

    @Test
    public void fruitsAreCountedOnceAndLogsAreJumps()
    {
        int[] fruit = object(true);
        // The scooter's x is the object's x negated. The first pass adds 1 to the meter of the
        // fruit's type and marks the race's copy 666, so the second pass adds nothing.
        ride(fruit[1], -fruit[0]);
        assertEquals(1, loveMeters()[fruit[4]]);
        assertEquals(666, inRace(fruit)[4]);
        ride(fruit[1], -fruit[0]);
        assertEquals(1, loveMeters()[fruit[4]]);

        int log = 0;
        // The first step whose object type is 1 and which has no checkpoint is taken as a log.
        while (data.objectType.value(log, false) != 1 || data.checkpointFlag.value(log, false) != 0)
            log++;
        ride(log * 40, 1536);
        // A log counts in meter 4 and starts a jump whose start time must lie within 1800 ms of
        // now, without a crash.
        assertEquals(1, loveMeters()[4]);
        assertTrue(System.currentTimeMillis() - (Long) Phone.get(rider, "jumpStartTime") < 1800);
        assertTrue((Boolean) Phone.get(rider, "active"));
        // Each jump spawns two floating icons in the ring of ten; jumps go on counting past 127 icons.
        for (int jump = 2; jump <= 70; jump++)
            ride(log * 40, 1536);
        // The first jump plus 69 more from the loop make 70.
        assertEquals(70, loveMeters()[4]);
    }

    @Test
    public void aPickupOfTheFourthKindIsDrawnFromAfar()
    {
        int[] fruit = object(true);
        // Only the race's copy is changed to type 4, and the case passes when render completes
        // without throwing.
        inRace(fruit)[4] = 4;
        // 100 units ahead, where fruits take a farther frame, it is drawn with the one image of its kind.
        Phone.set(rider, "distance", (fruit[1] - 100) << 8);
        Phone.call(track, "render", rider);
    }

    @Test
    public void sceneryPostsGateEdgesAndWaterEdgesCrash()
    {
        int[] scenery = object(false);
        // Riding into scenery stops the scooter and leaves it 768 + 1 behind where ride put it.
        ride(scenery[1], -scenery[0]);
        assertFalse((Boolean) Phone.get(rider, "active"));
        assertEquals((scenery[1] << 8) - 6400 - 768 - 1, Phone.get(rider, "distance"));

        int post = 4;
        // Fences are searched only on every fourth step starting at 4, and the step must be plain
        // and carry fence code 1.
        while (!plain(post) || data.spriteFlags.value(post, false) >> 16 != 1)
            post += 4;
        ride(post * 40, 4272);
        assertFalse((Boolean) Phone.get(rider, "active"));
        // A post pushes the scooter back by just 1 from where ride put it.
        assertEquals((post * 40 << 8) - 6401, Phone.get(rider, "distance"));
        // Between posts the fence lets the scooter through.
        ride(post * 40 + 40, 4272);
        assertTrue((Boolean) Phone.get(rider, "active"));

        int gate = 1;
        while (data.checkpointFlag.value(gate, false) == 0)
            gate++;
        // At x 3000 the gate stops the scooter and zeroes its speed, while at x 0 it passes.
        ride(gate * 40, 3000);
        assertFalse((Boolean) Phone.get(rider, "active"));
        assertEquals(0, Phone.get(rider, "speed"));
        ride(gate * 40, 0);
        assertTrue((Boolean) Phone.get(rider, "active"));

        int water = 0;
        // Water is a plain step whose colour high byte is 64 and which has no fence code.
        while (!plain(water) || data.colorBits.value(water, false) >> 8 != 64 || data.spriteFlags.value(water, false) != 0)
            water++;
        ride(water * 40, 3500);
        assertFalse((Boolean) Phone.get(rider, "active"));
        // This crash ends 1280 further on than a post's, so the distance is 6401 - 1280 = 5121
        // below the position.
        assertEquals((water * 40 << 8) - 6401 + 1280, Phone.get(rider, "distance"));
        // Off the road on a verge is only rumble.
        int verge = water + 30;
        // The verge search starts 30 steps after the water and needs a plain, fenceless step with
        // a colour high byte below 64.
        while (!plain(verge) || data.colorBits.value(verge, false) >= 64 << 8 || data.spriteFlags.value(verge, false) != 0)
            verge++;
        ride(verge * 40, 3500);
        assertTrue((Boolean) Phone.get(rider, "active"));
    }

    @Test
    public void iconsSlideInOnceWhenTheirStepIsReached()
    {
        int step = 0;
        // The first step with an icon height above the -5 default holds an icon.
        while (data.pickupHeights[step] <= -5)
            step++;
        Object trackData = Phone.get(track, "trackData");
        int[] heights = (int[]) Phone.get(trackData, "pickupHeights");
        // Both distances put the scooter 25 units before the start of the icon's step.
        Phone.set(rider, "distance", (step * 40 - 25) << 8);
        Phone.set(rider, "previousDistance", (step * 40 - 25) << 8);
        Phone.call(track, "drawSprites", rider);
        Vector sprites = (Vector) Phone.get(track, "sprites");
        assertEquals(1, sprites.size());
        // One sprite appears carrying the icon's height in slot 3, and the race's table lowers
        // that step by 64. The second drawSprites therefore adds nothing and the count stays 1.
        assertEquals(data.pickupHeights[step], ((int[]) sprites.elementAt(0))[3]);
        assertEquals(data.pickupHeights[step] - 64, heights[step]);
        Phone.call(track, "drawSprites", rider);
        assertEquals(1, sprites.size());
    }
}
