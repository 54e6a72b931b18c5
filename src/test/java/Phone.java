import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * The phone for the tests: MicroEmulator's Headless phone runs the MIDlet Racer2005 in this JVM,
 * with its record store in memory. The test bodies (Play and the classes it serves) are loaded
 * into the MIDlet's own class loader, so they reach the game's classes, resources and record
 * store as the game does.
 */
final class Phone
{
    private static ClassLoader loader;

    /** Starts the phone and the game once; later calls find them running. */
    static synchronized void start() throws Throwable
    {
        if (loader != null)
            return;
        Thread phone = new Thread(new Runnable()
        {
            public void run()
            {
                Headless.main(new String[] {"--rms", "memory", "Racer2005"});
            }
        });
        phone.setDaemon(true);
        phone.start();
        attach();
    }

    /** A newly started game with an empty record store. */
    static synchronized void fresh() throws Throwable
    {
        start();
        run("Play", "clearRecords");
        restart();
    }

    /** Ends the game through Exit in its main menu, then the phone starts it again. */
    static synchronized void restart() throws Throwable
    {
        start();
        run("Play", "exitGame");
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    private static void attach() throws Throwable
    {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        while (midlet == null || !midlet.getClass().getName().equals("Racer2005") || midlet.getClass().getClassLoader() == loader)
        {
            Thread.sleep(20);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        MIDletClassLoader midletLoader = (MIDletClassLoader) midlet.getClass().getClassLoader();
        midletLoader.addClassURL("Play");
        loader = midletLoader;
        run("Play", "takeOver");
    }

    /** Runs the static method of a test-body class inside the game's class loader. */
    static void run(String className, String method) throws Throwable
    {
        start();
        Method m = loader.loadClass(className).getDeclaredMethod(method);
        m.setAccessible(true);
        try
        {
            m.invoke(null);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
    }
}
