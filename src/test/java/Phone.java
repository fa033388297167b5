import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the built MIDlet from its JAD in MicroEmulator, headless as org.microemu.app.Headless
 * sets it up (RMS in memory) with the stubs/ phone, and presses keys as that phone sends them.
 * Like a phone's, its screen takes a while (15 ms) to show each frame. Each start loads the
 * game's classes anew, so the game is reached through reflection.
 */
class Phone implements EmulatorContext
{
    /**
     * The two soft keys send positive codes 21 and 22. The arrows and fire send negative codes.
     */
    static final int SELECT = 21, BACK = 22, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private final DisplayComponent screen = new NoUiDisplayComponent()
    {
        public void repaintRequest(int x, int y, int width, int height)
        {
            super.repaintRequest(x, y, width, height);
            // Sleeps on whatever thread calls repaintRequest, so each repaint the game asks for
            // costs it 15 ms.
            sleep(15);
        }
    };
    private final InputMethod input = new J2SEInputMethod();
    private final DeviceDisplay display = new J2SEDeviceDisplay(this);
    private final FontManager fonts = new J2SEFontManager();
    private final Common emulator = new Common(this);

    MIDlet midlet;
    Object canvas;
    Object race;

    Phone()
    {
        // Runs the built jar and jad from target/ on the stubs/ phone, with Start as the MIDlet
        // class.
        emulator.initParams(new java.util.ArrayList<>(java.util.Arrays.asList("--quiet", "--rms", "memory", "--device",
                "phone/device.xml", "--propertiesjad", "target/scooter-lovers.jad", "--appclasspath",
                "target/scooter-lovers.jar", "Start")), new DeviceEntry("phone", null, "phone/device.xml", true, false),
                J2SEDevice.class);
        // Starts the MIDlet. attach then reads its fields, so this call must come first.
        emulator.initMIDlet(true);
        attach();
    }

    public DisplayComponent getDisplayComponent()
    {
        return screen;
    }

    public InputMethod getDeviceInputMethod()
    {
        return input;
    }

    public DeviceDisplay getDeviceDisplay()
    {
        return display;
    }

    public FontManager getDeviceFontManager()
    {
        return fonts;
    }

    /**
     * Resources come from the running MIDlet's classes, which are loaded from the game jar.
     */
    public java.io.InputStream getResourceAsStream(String name)
    {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url)
    {
        // Every platform request is refused.
        return false;
    }

    /** Starts the game again on the same phone, so its record stores are kept. */
    void restart()
    {
        emulator.initMIDlet(true);
        attach();
    }

    /**
     * Static, so a new Phone also stops the game thread of the Phone before it.
     */
    private static Thread lastGame;

    @SuppressWarnings("deprecation")
    private void attach()
    {
        // The game started before is switched off: its thread would go on painting this screen.
        if (lastGame != null)
            lastGame.stop();
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = get(midlet, "canvas");
        race = get(canvas, "race");
        lastGame = (Thread) get(canvas, "gameThread");
    }

    /** Boots to the main menu, answering the sound question with Yes. */
    Phone toMainMenu()
    {
        // State 5 is the sound question, and SELECT answers Yes.
        await(() -> state() == 5);
        press(SELECT);
        await(() -> state() == 20);
        return this;
    }

    /** Waits for the picnic select of the race screen and returns its menu. */
    Object awaitPicnicSelect()
    {
        // Waits for both, so the menu returned is never null.
        await(() -> raceState() == 80 && get(race, "menu") != null);
        return get(race, "menu");
    }

    int state()
    {
        return (Integer) get(canvas, "state");
    }

    int raceState()
    {
        return (Integer) get(race, "state");
    }

    /** Presses each key in turn, holding it for 120 ms, as a thumb does. */
    void press(int... keys)
    {
        for (int key : keys)
        {
            DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
            display.keyPressed(key);
            // Each key is held longer than several 15 ms frames, with a 40 ms gap before the next.
            sleep(120);
            display.keyReleased(key);
            sleep(40);
        }
    }

    /** Saves the picnic record "pD" as the game lays it out: 12 unlock flags, then 6 scores. */
    void savePicnics(boolean[] unlocked, int[] scores) throws Exception
    {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        // Flags past the given array are written as false. scores must hold at least six values.
        for (int i = 0; i < 12; i++)
            out.writeBoolean(i < unlocked.length && unlocked[i]);
        for (int i = 0; i < 6; i++)
        {
            // Each score is written twice, as an int and again as its decimal text.
            out.writeInt(scores[i]);
            out.writeUTF("" + scores[i]);
        }
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("pD", true);
        // Record 1 is overwritten when it is the only record. An empty store gets the data as a
        // new record.
        if (store.getNumRecords() == 1)
            store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        else
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    /** Reads the first ints of a record store's record 1. */
    static int[] readInts(String name, int count) throws Exception
    {
        // Opened with false, so a store the game never wrote throws RecordStoreNotFoundException.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
        // Closing before reading is fine because getRecord has already returned the bytes as an
        // array.
        store.closeRecordStore();
        int[] values = new int[count];
        for (int i = 0; i < count; i++)
            values[i] = in.readInt();
        return values;
    }

    Object current()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
    }

    /**
     * Goes through the MIDlet's class loader, since a plain class reference would name other
     * classes than the running ones.
     */
    Object stat(String className, String name)
    {
        try
        {
            Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of the game by name. */
    static Object call(Object o, String name, Object... args)
    {
        // Takes the first declared method with that name and argument count. Argument types are
        // not checked, and superclass methods are not searched.
        for (java.lang.reflect.Method m : o.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
                try
                {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                } catch (Exception e)
                {
                    // Exceptions from the call itself also end up here, wrapped as an
                    // AssertionError.
                    throw new AssertionError(e);
                }
        throw new AssertionError("no method " + name);
    }

    static Object get(Object o, String name)
    {
        try
        {
            // Looks the field up anew on each call, so it works on any freshly loaded game class.
            return field(o.getClass(), name).get(o);
        } catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value)
    {
        try
        {
            field(o.getClass(), name).set(o, value);
        } catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Walks up the superclasses, so inherited fields are found; the nearest declaration wins.
     */
    private static Field field(Class<?> c, String name) throws NoSuchFieldException
    {
        for (; c != null; c = c.getSuperclass())
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e)
            {
            }
        throw new NoSuchFieldException(name);
    }

    /** Waits up to 20 seconds for the condition. */
    static void await(java.util.function.BooleanSupplier condition)
    {
        // Polls every 20 ms and throws only after a failed check made past the 20-second mark.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            sleep(20);
        }
    }

    static void sleep(long ms)
    {
        try
        {
            // An interrupt only ends the sleep early; the interrupt status is left cleared.
            Thread.sleep(ms);
        } catch (InterruptedException e)
        {
        }
    }
}
