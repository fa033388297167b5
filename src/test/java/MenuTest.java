/*
 * Drives the main menu and its screens on the emulated phone, and checks each one through the
 * canvas's fields: the cursor wrapping over five items, the sound option and when it is saved to
 * "rO", the help text's wrapping and scroll limits, the love meter's totals and reset, and the
 * exit confirmation. Each test boots a fresh Phone to the main menu and moves through it with key
 * presses. It then reads state numbers, fields and record stores by reflection, because the game's
 * classes live in the emulator's own loader.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
    private int selected(Phone phone)
    {
        return (Integer) Phone.get(phone.canvas, "selectedIndex");
    }

    /**
     * Counts the Down presses from the top, so the cursor must be on item 0, as it is right after
     * toMainMenu.
     */
    private void choose(Phone phone, int item)
    {
        for (int i = 0; i < item; i++)
            phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
    }

    @Test
    public void mainMenuCursorWrapsAtBothEnds()
    {
        Phone phone = new Phone().toMainMenu();
        // From item 0, Up wraps to the last of five items, 4. Down then wraps back to 0, and two
        // more Downs reach 2.
        phone.press(Phone.UP);
        assertEquals(4, selected(phone));
        phone.press(Phone.DOWN);
        assertEquals(0, selected(phone));
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, selected(phone));
    }

    @Test
    public void optionsFlipsSoundAndBackSavesIt() throws Exception
    {
        Phone phone = new Phone().toMainMenu();
        choose(phone, 2);
        assertEquals(22, phone.state());
        assertArrayEquals(new String[] { "Sound" }, (String[]) Phone.get(phone.canvas, "currentItems"));
        // Sound starts on because toMainMenu answers Yes, so Select turns settings[0] to 0.
        phone.press(Phone.SELECT);
        assertEquals(0, ((int[]) phone.stat("ScooterGameCanvas", "settings"))[0]);
        phone.press(Phone.FIRE);
        phone.press(Phone.SELECT);
        assertEquals(0, ((int[]) phone.stat("ScooterGameCanvas", "settings"))[0]);
        // "rO" still holds 1 here and reads 0 only after Back, so the option is written when the
        // screen is left, not on each flip.
        assertEquals(1, Phone.readInts("rO", 1)[0]);
        phone.press(Phone.BACK);
        assertEquals(20, phone.state());
        // Back returns to the main menu with the cursor still on the Options item it came from.
        assertEquals(2, selected(phone));
        assertEquals(0, Phone.readInts("rO", 1)[0]);
    }

    @Test
    public void helpShowsTheTextWithTheVersionAndScrollsWithinItsLimits()
    {
        Phone phone = new Phone().toMainMenu();
        choose(phone, 3);
        Phone.await(() -> phone.state() == 30);
        String[] lines = (String[]) Phone.get(phone.canvas, "wrappedLines");
        assertEquals("Scooter Lovers", lines[0].trim());
        assertEquals("v1.0.0", lines[1].trim());
        assertTrue(lines[3].startsWith("Get to the picnic spot"));
        // Every wrapped line must fit the 176-pixel screen less 20, and one scroll row is the font
        // height less 3.
        Font font = (Font) phone.stat("ScooterGameCanvas", "font");
        for (String line : lines)
            assertTrue(line, font.stringWidth(line) <= 176 - 20);
        int row = font.getHeight() - 3;

        // Up at the top leaves the offset at 0, and each Down moves it one row further negative.
        phone.press(Phone.UP);
        assertEquals(0, Phone.get(phone.canvas, "scrollOffset"));
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(-2 * row, Phone.get(phone.canvas, "scrollOffset"));
        phone.press(Phone.UP);
        assertEquals(-row, Phone.get(phone.canvas, "scrollOffset"));
        // More Downs than there are lines run into the bottom limit, lines.length * row - 5 * row
        // + 10. For example, 20 lines of 12 pixels stop at -(240 - 60 + 10) = -190.
        for (int i = 0; i < lines.length; i++)
            phone.press(Phone.DOWN);
        assertEquals(-(lines.length * row - row * 5 + 10), Phone.get(phone.canvas, "scrollOffset"));

        phone.press(Phone.BACK);
        assertEquals(20, phone.state());
        assertEquals(3, selected(phone));
    }

    @Test
    public void loveMeterShowsTheSavedLoveAndResetsItOnlyOnYes() throws Exception
    {
        Phone phone = new Phone();
        // Saved scores 7450, 3000, 0, 0, 0 and 120 fill rows 0 to 5, and row 7 holds their total,
        // 7450 + 3000 + 120 = 10570.
        phone.savePicnics(new boolean[] { true }, new int[] { 7450, 3000, 0, 0, 0, 120 });
        phone.toMainMenu();
        choose(phone, 1);
        assertEquals(21, phone.state());
        String[][] rows = (String[][]) ((java.lang.reflect.Method) phone.race.getClass().getMethod("getHighScores"))
                .invoke(phone.race);
        assertEquals("7450", rows[0][1]);
        assertEquals("120", rows[5][1]);
        assertEquals("10570", rows[7][1]);

        phone.press(Phone.SELECT);
        assertEquals(26, phone.state());
        assertEquals("Reset highscores?", Phone.get(phone.canvas, "confirmText"));
        // Down then Select answers No, so the screen returns to 21 with the scores kept. Fire and
        // Back here leave both unchanged as well.
        phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(21, phone.state());
        phone.press(Phone.FIRE);
        phone.press(Phone.BACK);
        assertEquals(21, phone.state());
        assertEquals(7450, ((int[]) Phone.get(phone.race, "scores"))[0]);

        // Select opens the confirmation and Select again answers Yes, the first item, which zeroes
        // all six scores.
        phone.press(Phone.SELECT, Phone.SELECT);
        assertEquals(21, phone.state());
        assertArrayEquals(new int[6], (int[]) Phone.get(phone.race, "scores"));
        phone.press(Phone.BACK);
        assertEquals(20, phone.state());
        assertEquals(1, selected(phone));
        // The restarted game reads the same in-memory record stores, so the zeroed scores must
        // have been saved.
        phone.restart();
        phone.toMainMenu();
        choose(phone, 1);
        assertArrayEquals(new int[6], (int[]) Phone.get(phone.race, "scores"));
    }

    @Test
    public void exitGameAsksAndEndsTheMidletOnYes()
    {
        Phone phone = new Phone().toMainMenu();
        choose(phone, 4);
        assertEquals(26, phone.state());
        // No keeps the MIDlet running. Opening the confirmation again and choosing Yes ends it and
        // leaves the canvas with no game thread.
        phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(20, phone.state());
        assertEquals(phone.midlet, MIDletBridge.getCurrentMIDlet());
        phone.press(Phone.SELECT, Phone.SELECT);
        Phone.await(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertEquals(null, Phone.get(phone.canvas, "gameThread"));
    }
}
