/*
 * MIDlet entry point: the constructor stores itself in instance and builds the GameCanvas, which
 * takes the display and runs the loop. destroyApp and quit clear running, which stops that loop.
 */
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{

    public static MainMidlet instance;
    public static boolean running = true;
    public MainMidlet()
    {
        instance = this;
        try
        {
            new GameCanvas(this);
        }
        catch(Exception exception) { }
    }

    public void startApp()
    {
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean flag)
    {
        // Clearing instance also makes GameCanvas.paint draw nothing.
        running = false;
        instance = null;
    }

    public static void quit()
    {
        running = false;
    }
}
