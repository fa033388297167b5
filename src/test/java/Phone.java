import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet from its JAD in MicroEmulator, headless with RMS in memory and the
 * stubs/ phone, and presses keys as that phone sends them. Each start loads the game's classes
 * anew, so the game is reached through reflection.
 */
class Phone
{
    static final int SELECT = 21, BACK = 22, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    MIDlet midlet;
    Object canvas;
    Object race;

    Phone()
    {
        Headless.main(new String[] { "--device", "phone/device.xml", "--propertiesjad", "target/scooter-lovers.jad",
                "--appclasspath", "target/scooter-lovers.jar", "Start" });
        attach();
    }

    /** Starts the game again on the same phone, so its record stores are kept. */
    void restart()
    {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    private void attach()
    {
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = get(midlet, "canvas");
        race = get(canvas, "scoreScreen");
    }

    /** Boots to the main menu, answering the sound question with Yes. */
    Phone toMainMenu()
    {
        await(() -> state() == 5);
        press(SELECT);
        await(() -> state() == 20);
        return this;
    }

    int state()
    {
        return (Integer) get(canvas, "state");
    }

    int raceState()
    {
        return (Integer) get(race, "state");
    }

    void press(int... keys)
    {
        for (int key : keys)
        {
            DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
            display.keyPressed(key);
            display.keyReleased(key);
            sleep(60);
        }
    }

    Object current()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
    }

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

    static Object get(Object o, String name)
    {
        try
        {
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
            Thread.sleep(ms);
        } catch (InterruptedException e)
        {
        }
    }
}
