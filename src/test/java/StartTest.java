/*
 * Drives a freshly built Phone through startup by polling its state number and pressing keys, then
 * checks the ints stored under record "rO", the canvas fields read by name through Phone.get and
 * the static settings array. The second test restarts the same phone, so what the first start
 * wrote must be read back on the next one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startReachesTheMainMenuThroughTheSoundQuestionAndSavesTheSettings() throws Exception
    {
        Phone phone = new Phone();
        // The intro slides in its header.
        Phone.await(() -> phone.state() == 3 && Phone.get(phone.canvas, "headerImage") != null);
        Phone.await(() -> phone.state() == 5);
        // On a first start, state 5 opens with the highlight on index 0, and SELECT accepts that
        // choice.
        assertEquals(0, Phone.get(phone.canvas, "selectedIndex"));
        phone.press(Phone.SELECT);
        Phone.await(() -> phone.state() == 20);
        // Choosing index 0 stores 1 as the first int; the second test picks index 1 and reads 0
        // there.
        assertArrayEquals(new int[] { 1, 1, 1, 10, 1, 0 }, Phone.readInts("rO", 6));
        assertEquals(phone.canvas, phone.current());
        // The title music is playing.
        assertNotNull(((Object[]) Phone.get(Phone.get(phone.canvas, "soundPlayer"), "players"))[0]);
    }

    @Test
    public void soundAnswerIsReadBackOnTheNextStart() throws Exception
    {
        Phone phone = new Phone();
        Phone.await(() -> phone.state() == 5);
        // DOWN moves the highlight to index 1 before SELECT, the opposite answer from the first
        // test.
        phone.press(Phone.DOWN, Phone.SELECT);
        Phone.await(() -> phone.state() == 20);
        assertEquals(0, ((int[]) phone.stat("ScooterGameCanvas", "settings"))[0]);
        // With this answer, player slot 0 stays null, the reverse of the first test.
        assertNull(((Object[]) Phone.get(Phone.get(phone.canvas, "soundPlayer"), "players"))[0]);

        // Nothing is pressed after the restart, so settings[0] == 0 and highlight index 1 can only
        // come from the stored answer.
        phone.restart();
        Phone.await(() -> phone.state() == 5);
        assertEquals(0, ((int[]) phone.stat("ScooterGameCanvas", "settings"))[0]);
        // "No" is preselected from the saved setting.
        assertEquals(1, Phone.get(phone.canvas, "selectedIndex"));
        assertTrue(Phone.readInts("rO", 1)[0] == 0);
    }
}
