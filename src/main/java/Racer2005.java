/*
 * MIDlet entry point: creates one RaceCanvas on the first start, shows it and runs it on its own
 * thread; the static fields let other code reach the MIDlet and the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Racer2005 extends MIDlet
{
    static Racer2005    app;
    static String       version;
    static RaceCanvas    game;
    static Display      display;
    static boolean      started = false;

    public Racer2005()
    {
        version = getAppProperty("MIDlet-Version");
        app = this;
        display = Display.getDisplay(app);
    }

    public void startApp()
    {
        if ( game == null )
            game = new RaceCanvas( display );
        
        display.setCurrent( game );
                           
        // Keeps a second game thread from starting when startApp runs again after a pause.
        if ( !started )
        {
        	new Thread(game).start();
        	started = true;
        }			
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public static void exit()
    {
	app.destroyApp(true);
	app.notifyDestroyed();
    }
}
