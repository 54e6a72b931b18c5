/*
 * Runs each job of the game as one JUnit test. Before each test, Phone.fresh deletes the record
 * store and starts the game anew. Phone.run then calls the named static method of Jobs inside the
 * MIDlet's class loader and rethrows any failure from it. One test exits and restarts the game to
 * check what was saved, and another runs the platform job once for each platform name.
 */
import static org.junit.Assert.assertFalse;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * One test a job of the game (see the jobs list), each played in MicroEmulator on a newly
 * started game through the game's key handling. The bodies are in Jobs.
 */
public class JobsTest
{
    /**
     * Each test begins at the logo, with the default settings and tables.
     */
    @Before
    public void newGame() throws Throwable
    {
        Phone.fresh();
    }

    @Test
    public void start() throws Throwable
    {
        Phone.run("Jobs", "start");
    }

    @Test
    public void championship() throws Throwable
    {
        Phone.run("Jobs", "championship");
    }

    @Test
    public void singleRace() throws Throwable
    {
        Phone.run("Jobs", "singleRace");
    }

    @Test
    public void racing() throws Throwable
    {
        Phone.run("Jobs", "racing");
    }

    @Test
    public void nameEntry() throws Throwable
    {
        Phone.run("Jobs", "nameEntry");
    }

    @Test
    public void options() throws Throwable
    {
        Phone.run("Jobs", "options");
    }

    @Test
    public void bestTimes() throws Throwable
    {
        Phone.run("Jobs", "bestTimes");
    }

    @Test
    public void help() throws Throwable
    {
        Phone.run("Jobs", "help");
    }

    @Test
    public void exitThenStartAgainReadsTheSavedGame() throws Throwable
    {
        Phone.run("Jobs", "changeAndExit");
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        // Passes when no MIDlet is current or when the current one is not Racer2005.
        assertFalse("the MIDlet has ended", current != null && current.getClass().getName().equals("Racer2005"));
        Phone.restart();
        Phone.run("Jobs", "readBack");
    }

    @Test
    public void platformKeySetsAndTexts() throws Throwable
    {
        // MicroEmulator comes first because its key sets are the defaults, and those stay until
        // another platform is detected; the finally clears the property for later tests.
        String[] platforms = {"MicroEmulator", "NokiaN-Gage", "Nokia3650", "Siemens_SX1"};
        try
        {
            for (int i = 0; i < platforms.length; i++)
            {
                MIDletSystemProperties.setProperty("microedition.platform", platforms[i]);
                Phone.run("Jobs", "platform");
            }
        }
        finally
        {
            MIDletSystemProperties.clearProperty("microedition.platform");
        }
    }

    @Test
    public void menuMusic() throws Throwable
    {
        Phone.run("Jobs", "music");
    }
}
