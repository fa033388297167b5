/*
 * Loads each picnic's TrackData from the resource "/d.b" and checks that its per-step channels,
 * object lists and pickup heights contain the values the race relies on. Channels are sampled at
 * every step from 0 to levelCount - 1 and gathered into sets, so the assertions test which values
 * occur, not where they occur. Further tests check that steps outside the track read as neutral
 * values, and that reset undoes in-place edits to objects and pickup heights.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class TrackDataTest
{
    /**
     * Opens the resource again on each call; picnic selects which track is built from it.
     */
    private static TrackData load(int picnic)
    {
        return new TrackData(TrackData.class.getResourceAsStream("/d.b"), picnic);
    }

    /**
     * Only step 0 passes true as the second argument, and steps are read in ascending order; the
     * set drops repeats and position.
     */
    private static Set<Integer> values(TrackData.Channel channel, int steps)
    {
        Set<Integer> seen = new HashSet<>();
        for (int step = 0; step < steps; step++)
            seen.add(channel.value(step, step == 0));
        return seen;
    }

    @Test
    public void eachPicnicLoadsWithEveryFeatureTheRaceUses()
    {
        // Counts tracks per scenery value; the later checks need two each of values 1, 2 and 3
        // across six tracks, which leaves none for 0.
        int[] sceneryUse = new int[4];
        Set<Integer> lengths = new HashSet<>();
        for (int picnic = 0; picnic < 6; picnic++)
        {
            TrackData track = load(picnic);
            int n = track.levelCount;
            // Worked example: a finishSegment of 210 needs a levelCount of at least 236.
            assertTrue(track.finishSegment > 200 && n > track.finishSegment + 25);
            assertTrue(track.roadColorIndex >= 0 && track.roadColorIndex <= 12);
            sceneryUse[track.scenery]++;
            lengths.add(track.finishSegment);

            Set<Integer> curves = values(track.curve, n);
            assertTrue(curves.contains(0) && curves.contains(1));
            // The outside-the-track test reads 256 as a straight curve, so this requires values on
            // both sides of it, plus 0 and 1.
            assertTrue(curves.stream().anyMatch(c -> c > 256) && curves.stream().anyMatch(c -> c > 1 && c < 256));
            Set<Integer> slopes = values(track.slope, n);
            assertTrue(slopes.stream().anyMatch(c -> c > 256) && slopes.stream().anyMatch(c -> c < 256));
            assertTrue(values(track.elevation, n).containsAll(java.util.Arrays.asList(1, 2, 3, 4, 5)));
            Set<Integer> sides = new HashSet<>();
            for (int flags : values(track.spriteFlags, n))
                sides.add(flags >> 16);
            assertTrue(sides.containsAll(java.util.Arrays.asList(1, 2, 3, 4, 5, 6)));
            assertTrue(values(track.objectType, n).containsAll(java.util.Arrays.asList(1, 2)));
            assertTrue(values(track.checkpointFlag, n).containsAll(java.util.Arrays.asList(2, 3, 4)));
            Set<Integer> colors = values(track.colorBits, n);
            // The high and low bytes are checked separately: one value has 64 in its high byte,
            // one has 64 in its low byte, and one has a high byte from 1 to 63.
            assertTrue(colors.stream().anyMatch(c -> c >> 8 == 64) && colors.stream().anyMatch(c -> (c & 0xff) == 64));
            assertTrue(colors.stream().anyMatch(c -> (c >> 8) > 0 && (c >> 8) < 64));

            Set<Integer> types = new HashSet<>();
            int icons = 0;
            for (int step = 0; step < n; step++)
            {
                for (Object o : track.objectsAt(step, false))
                {
                    int[] object = (int[]) o;
                    // object[1] is a position with 40 units per step, so a position of 85 must sit
                    // in the list for step 2.
                    assertEquals(step, object[1] / 40);
                    types.add(object[4]);
                }
                // Heights above -5 count as icons, and each track needs at least six of them.
                if (track.pickupHeights[step] > -5)
                    icons++;
            }
            assertEquals(new HashSet<>(java.util.Arrays.asList(0, 1, 2, 3)), types);
            assertTrue(icons > 5);
        }
        assertEquals(2, sceneryUse[1]);
        assertEquals(2, sceneryUse[2]);
        assertEquals(2, sceneryUse[3]);
        // All six finish segments differ.
        assertEquals(6, lengths.size());
    }

    @Test
    public void stepsOutsideTheTrackReadAsAStraightFlatEmptyRoad()
    {
        TrackData track = load(2);
        // These three steps, one before the start, the first past the end and one farther out,
        // must all read the same neutral values.
        for (int step : new int[] { -1, track.levelCount, track.levelCount + 9 })
        {
            assertEquals(256, track.curve.value(step, true));
            assertEquals(256, track.slope.value(step, false));
            assertEquals(0, track.elevation.value(step, false));
            assertEquals(0, track.checkpointFlag.value(step, false));
            assertEquals(0, track.colorBits.value(step, false));
            assertEquals(0, track.objectsAt(step, false).size());
        }
    }

    @Test
    public void resetPutsBackTakenFruitsAndShownIcons()
    {
        TrackData track = load(4);
        int[] fruit = null;
        // Scans the steps for the first object whose type, object[4], is above 0.
        for (int step = 0; fruit == null; step++)
            for (Object o : track.objectsAt(step, false))
                if (((int[]) o)[4] > 0)
                    fruit = (int[]) o;
        int fruitStep = fruit[1] / 40;
        // The index is kept so that the same slot can be read again after reset.
        int index = track.objectsAt(fruitStep, false).indexOf(fruit);
        int type = fruit[4];
        // The renderer writes into the same arrays on every call for a step.
        assertTrue(fruit == track.objectsAt(fruitStep, true).elementAt(index));
        // These lines edit the data in place, which reset has to undo; lowering a height of 0 by
        // 64 gives -64, which no longer counts as an icon.
        fruit[4] = 666;
        int iconStep = 0;
        while (track.pickupHeights[iconStep] <= -5)
            iconStep++;
        int icon = track.pickupHeights[iconStep];
        track.pickupHeights[iconStep] -= 64;

        track.reset();
        // This passes whether reset rewrites the arrays or replaces them, because the slot is
        // looked up again.
        assertEquals(type, ((int[]) track.objectsAt(fruitStep, false).elementAt(index))[4]);
        assertEquals(icon, track.pickupHeights[iconStep]);
    }
}
