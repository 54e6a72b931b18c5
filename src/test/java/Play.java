import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Plays the game inside the MIDlet's class loader (see Phone): key events go to the game's
 * canvas, and the test steps the frames itself, each one as the game's loop runs it.
 */
class Play
{
    // key codes of MicroEmulator's phone
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_7 = 55, KEY_8 = 56, RIGHT = -4;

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
            {
                // The frames stepped here run with the game's own frame delay.
                RaceCanvas.frameDelay = 33;
                return;
            }
        }
    }

    /** Deletes the game's record store, so that the next start begins from the defaults. */
    static void clearRecords() throws Exception
    {
        try
        {
            RecordStore.deleteRecordStore("r2k5a");
        }
        catch (RecordStoreNotFoundException e)
        {
        }
    }

    /** Lets the game's loop run on, so that it sees running cleared and ends the MIDlet. */
    static void exitGame() throws Exception
    {
        if (!loop.isAlive())
            return;
        RaceCanvas.running = false;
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

    /** A key pressed for one frame and released in the next. */
    static void press(int key)
    {
        Racer2005.game.keyPressed(key);
        frame();
        Racer2005.game.keyReleased(key);
        frame();
    }

    /** Moves the game's clock on: the screens that wait on elapsed seconds see them pass. */
    static void later(int seconds) throws Exception
    {
        long startTime = ((Long) field(RacerCanvas.class, "startTime")).longValue();
        set(RacerCanvas.class, null, "startTime", Long.valueOf(startTime - seconds * 1000L));
        // paint reads the clock, and the next update acts on it
        frames(2);
    }

    /** The game's random numbers from a fixed seed. */
    static void seed(long seed) throws Exception
    {
        set(GameData.class, null, "random", new Random(seed));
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

    static void set(Class c, Object o, String name, Object value) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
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

    /** Puts the player just before a line with the race clock at the given time, and drives over it. */
    static void finishLapAt(int position, int millis) throws Exception
    {
        GameData data = RacerCanvas.data;
        ((int[]) field(GameData.class, data, "carValues"))[0] = position;
        ((int[]) field(GameData.class, data, "carValues"))[1] = 100;
        set(GameData.class, data, "startTimeMillis", Long.valueOf(System.currentTimeMillis() - millis));
        frame();
    }

    /** Answers the results screen until it is left. */
    static void leaveResults()
    {
        for (int i = 0; i < 3 && RacerCanvas.state == 21; i++)
            press(KEY_5);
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
    static void pickMenu(int entry) throws Exception
    {
        int turns = (entry - menuEntry() + 6) % 6;
        for (int i = 0; i < turns; i++)
        {
            press(KEY_6);
            frames(6);
        }
        press(KEY_5);
    }

    static int menuEntry() throws Exception
    {
        return ((Integer) field(RacerCanvas.class, "menuEntry")).intValue();
    }

    /** Types a name on the letter grid, switching letter sets where needed, and confirms it. */
    static void enterName(String name) throws Exception
    {
        type(name);
        moveCursor(9, 3);
        press(KEY_5);
    }

    static void type(String name) throws Exception
    {
        String charset = (String) field(BitmapFont.class, RacerCanvas.font, "defaultCharset");
        for (int i = 0; i < name.length(); i++)
        {
            int index = charset.indexOf(name.charAt(i));
            if (index < RacerCanvas.font.charIndexBase || index >= RacerCanvas.font.charLimit)
            {
                moveCursor(8, 3);
                press(KEY_5);
            }
            index -= RacerCanvas.font.charIndexBase;
            moveCursor(index % 10, index / 10);
            press(KEY_5);
        }
    }

    static void moveCursor(int col, int row)
    {
        BitmapFont font = RacerCanvas.font;
        // column first: the grid has a fourth row only in columns 7 to 9
        while (font.cursorCol != col)
            press(font.cursorCol < col ? KEY_6 : KEY_4);
        while (font.cursorRow != row)
            press(font.cursorRow < row ? KEY_8 : KEY_2);
    }

    /** From track info through loading to the race, and past the start lights. */
    static void startRace() throws Exception
    {
        load();
        later(7);
    }

    /** From track info through loading to the start lights. */
    static void load()
    {
        if (RacerCanvas.state == 18)
            frame();
        checkEquals(16, RacerCanvas.state, "loading");
        while (RacerCanvas.state == 16)
            press(KEY_5);
        checkEquals(17, RacerCanvas.state, "racing");
    }

    private static final int[] driveKeys = {KEY_2, KEY_8, KEY_4, KEY_6};
    private static boolean[] held = new boolean[4];

    /**
     * Drives as a player would until the race ends: accelerates up to topSpeed, brakes above it,
     * keeps on the road and steers around the cars just ahead.
     */
    static void drive(int topSpeed)
    {
        drive(topSpeed, 20000);
        release();
        // the results screen is drawn once before the player can answer it
        frame();
    }

    /** Drives for some frames, or until the race ends, and keeps the keys held. */
    static void drive(int topSpeed, int frames)
    {
        GameData data = RacerCanvas.data;
        int cells = data.trackLength >> 7;
        for (int i = 0; i < frames && RacerCanvas.state == 17; i++)
        {
            int side = data.getValue((byte) 2);
            int speed = data.getValue((byte) 1);
            // Curves push the car outward: take them on the inner side, slowing near the edge.
            int push = 0;
            for (int k = 12; k >= 0; k--)
            {
                int cell = data.getTrackCell(((data.getTrackPos() >> 7) + k) % cells);
                if ((cell & 0x80) != 0 && (cell & 0x30) >= 0x20)
                    push = (cell & 0x40) == 0 ? 1 : -1;
            }
            int target = -450 * push;
            for (int k = 0; k < 5 && push == 0; k++)
            {
                int ahead = data.getCarValue(k, 0) - data.getValue((byte) 0);
                if (!data.qualifying && ahead > 0 && ahead < 900 && Math.abs(data.getCarValue(k, 2) - target) < 220)
                    target = data.getCarValue(k, 2) > 0 ? data.getCarValue(k, 2) - 300 : data.getCarValue(k, 2) + 300;
            }
            boolean edge = side * push > 300 || Math.abs(side) > 480;
            hold(0, speed < topSpeed && !edge);
            hold(1, speed > topSpeed + 5 || (edge && speed > 70));
            hold(2, side > target + 40);
            hold(3, side < target - 40);
            frame();
        }
    }

    static void release()
    {
        for (int k = 0; k < 4; k++)
            hold(k, false);
    }

    private static void hold(int k, boolean on)
    {
        if (on && !held[k])
            Racer2005.game.keyPressed(driveKeys[k]);
        if (!on && held[k])
            Racer2005.game.keyReleased(driveKeys[k]);
        held[k] = on;
    }
}
