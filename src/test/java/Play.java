import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the game inside the MIDlet's class loader (see Phone): key events go to the game's
 * canvas, and the test steps the frames itself, each one as the game's loop runs it.
 */
class Play
{
    // key codes of MicroEmulator's phone
    static final int KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54,
            KEY_7 = 55, KEY_8 = 56, KEY_9 = 57, RIGHT = -4;

    private static Thread loop;
    private static final Graphics screen = Image.createImage(132, 176).getGraphics();

    /** Puts the game's own loop to sleep after its current frame, so that frames are stepped here. */
    static void takeOver() throws Exception
    {
        while (RacerCanvas.state < 2)
            Thread.sleep(10);
        RaceCanvas.frameDelay = Integer.MAX_VALUE;
        while (true)
        {
            loop = null;
            Iterator it = Thread.getAllStackTraces().entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry e = (Map.Entry) it.next();
                StackTraceElement[] stack = (StackTraceElement[]) e.getValue();
                for (int i = 0; i < stack.length; i++)
                    if (stack[i].getClassName().equals("RaceCanvas") && stack[i].getMethodName().equals("run"))
                        loop = (Thread) e.getKey();
            }
            long frameStart = ((Long) field(RaceCanvas.class, "frameStart")).longValue();
            Thread.sleep(200);
            // A loop still sleeping on the same frame 200 ms later has taken the long delay.
            if (loop != null && loop.getState() == Thread.State.TIMED_WAITING
                    && frameStart == ((Long) field(RaceCanvas.class, "frameStart")).longValue())
                return;
        }
    }

    /** Lets the game's loop run on, so that it sees running cleared and ends the MIDlet. */
    static void exitGame() throws Exception
    {
        RaceCanvas.running = false;
        RaceCanvas.frameDelay = 33;
        loop.interrupt();
        loop.join();
    }

    /** One frame, as RaceCanvas.run does it: keys, update, paint. */
    static void frame()
    {
        RaceCanvas.updateKeys();
        RaceCanvas.game.update();
        Racer2005.game.paint(screen);
    }

    static void frames(int n)
    {
        for (int i = 0; i < n; i++)
            frame();
    }

    /** Each key pressed for one frame and released in the next. */
    static void press(int[] keys)
    {
        for (int i = 0; i < keys.length; i++)
        {
            Racer2005.game.keyPressed(keys[i]);
            frame();
            Racer2005.game.keyReleased(keys[i]);
            frame();
        }
    }

    static void press(int key)
    {
        press(new int[] {key});
    }

    /** Moves the game's clock on: the screens that wait on elapsed seconds see them pass. */
    static void later(int seconds) throws Exception
    {
        Field f = RacerCanvas.class.getDeclaredField("startTime");
        f.setAccessible(true);
        f.setLong(null, f.getLong(null) - seconds * 1000L);
        // paint reads the clock, and the next update acts on it
        frames(2);
    }

    /** The game's random numbers from a fixed seed. */
    static void seed(long seed) throws Exception
    {
        Field f = GameData.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, new Random(seed));
    }

    static Object field(Class c, String name) throws Exception
    {
        return field(c, null, name);
    }

    static Object field(Class c, Object o, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void check(boolean ok, String what)
    {
        if (!ok)
            throw new AssertionError(what);
    }

    static void checkEquals(long expected, long actual, String what)
    {
        if (expected != actual)
            throw new AssertionError(what + ": expected " + expected + " but was " + actual);
    }

    /** From the logo through the title screen to the main menu. */
    static void toMainMenu() throws Exception
    {
        if (RacerCanvas.state == 2)
            press(KEY_5);
        if (RacerCanvas.state == 3)
        {
            press(KEY_5);
            press(KEY_5);
        }
        checkEquals(5, RacerCanvas.state, "main menu");
    }

    /** Turns the main menu carousel to an entry (0 championship ... 5 exit) and picks it. */
    static void pickMenu(int entry)
    {
        int turns = (entry - (Integer) menuEntry() + 6) % 6;
        for (int i = 0; i < turns; i++)
        {
            press(KEY_6);
            frames(6);
        }
        press(KEY_5);
    }

    static Integer menuEntry()
    {
        try
        {
            return (Integer) field(RacerCanvas.class, "menuEntry");
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
