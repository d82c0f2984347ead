/*
 * Runs the game's full-screen canvas. The constructor loads texts and saves, makes the canvas the
 * current display, creates the GameEngine and starts a thread whose run loop calls update about
 * every 60 ms until MainMidlet.running turns false. Key events are folded into the static bit set
 * state through keyToMask, and update reads that set to leave a pause. hideNotify and showNotify
 * set the paused and active flags that update and paint share: while paused, paint draws a
 * blinking pause message; otherwise it hands drawing to the engine, or shows the loading text
 * before an engine exists.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends FullCanvas implements Runnable
{

    /**
     * Set to the start time in the constructor and advanced by 60 ms on each pass of run.
     */
    public static long nextFrameTime;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Bit set of held keys: keyPressed ORs in a key's mask and keyReleased clears it. update
     * zeroes it when a key ends a pause, and SceneNode zeroes it when a dialog opens.
     */
    public static int state = 0;
    /**
     * Set by showNotify when the canvas is shown while not paused; update resumes music once 4000
     * ms have passed since showStartTime.
     */
    public static boolean showPending;
    public static long showStartTime;
    public static GameCanvas instance;
    public Display display;
    public GameEngine game;
    public static String loadingText = "";
    /**
     * False while the canvas is hidden, so update neither advances the game nor leaves a pause.
     */
    public static boolean active = true;
    public static boolean paused = false;
    /**
     * Copied into paused on every hide.
     */
    public static boolean pauseOnHide = true;
    /**
     * Order matters: texts must be loaded before getText, and the thread starts last, so its first
     * update already sees a non-null game.
     */
    public GameCanvas(MIDlet midlet)
        throws Exception
    {
        instance = this;
        new SceneNode();
        SceneNode.loadTexts("/lang.dat");
        Sprite.initLabelText();
        loadingText = SceneNode.getText(31);
        display = Display.getDisplay(midlet);
        GameEngine.canvas = this;
        display.setCurrent(this);
        nextFrameTime = System.currentTimeMillis();
        screenWidth = getWidth();
        screenHeight = getHeight();
        GameEngine.loadSaves();
        game = new GameEngine((byte)-2);
        new Thread(this).start();
    }

    /**
     * Draws one of three screens: the pause message, the engine's frame, or the loading text until
     * the engine exists.
     */
    public void paint(Graphics g)
    {
        Sprite.setGraphics(g);
        try
        {
            // Draws nothing once destroyApp has cleared MainMidlet.instance.
            if(MainMidlet.instance == null)
                return;
            g.setClip(0, 0, getWidth(), getHeight());
            if(paused)
            {
                String pauseText = SceneNode.getText(44);
                // The pause text stays on steadily in engine states 1 and -2; otherwise it shows
                // only while blinkOn is set, so it flashes every 200 ms over a black screen.
                boolean showAlways = false;
                if(game == null)
                    showAlways = false;
                else
                if(game.stateId == 1 || game.stateId == -2)
                    showAlways = true;
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                if(!blinkOn && !showAlways)
                    return;
                g.drawString(pauseText, screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            } else
            if(game != null)
                game.paint(g);
            else
            if(screenWidth != 0)
            {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.setFont(GameEngine.smallFont);
                g.drawString(loadingText, screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

	/**
	 * Maps a key code to one bit of state; number keys are tried first, so 2, 4, 6, 8 and 5
	 * share bits with the direction keys and fire, and any unknown key gives bit 32768.
	 */
	public int keyToMask(int key)
	{
		switch(key)
		{
        case -7: // right soft key
            return 128;

        case -6: // left soft key
            return 64;

        case KEY_POUND:
            return 16384;

        case KEY_STAR:
            return 4096;

        case KEY_NUM0:
            return 8192;

        case KEY_NUM1:
            return 256;

        case KEY_NUM2:
            return 2;

        case KEY_NUM3:
            return 512;

        case KEY_NUM4:
            return 8;

        case KEY_NUM5:
            return 32;

        case KEY_NUM6:
            return 16;

        case KEY_NUM7:
            return 1024;

        case KEY_NUM8:
            return 4;

        case KEY_NUM9:
            return 2048;
		}
		// Reached only for codes not matched above, such as arrow keys; codes with no game action
		// fall through to the default.
		switch(getGameAction(key))
		{ 
			case FullCanvas.UP:
				return 2;
			
			case FullCanvas.LEFT:
				return 8;
				
			case FullCanvas.RIGHT:
				return 16;
			
			case FullCanvas.DOWN:
				return 4;
			
			case FullCanvas.FIRE:
				return 32;
			
			default:
				return 32768;
		}
	}

    public void keyPressed(int keyCode)
    {
        state |= keyToMask(keyCode);
    }

    public void keyReleased(int keyCode)
    {
        state &= ~keyToMask(keyCode);
    }

    /**
     * While paused, showPending is left unchanged, so the pause screen stays up until a key is
     * pressed; otherwise music waits for the 4000 ms delay handled in update.
     */
    public void showNotify()
    {
        if(!paused)
        {
            showPending = true;
            showStartTime = System.currentTimeMillis();
        }
        active = true;
        instance.repaint();
        // MicroEmulator calls showNotify before the canvas is current, when serviceRepaints fails.
        if(isShown())
            instance.serviceRepaints();
    }

    /**
     * Called when the canvas is hidden: it stops music, calls requestExit on the engine and pauses
     * only if pauseOnHide is set.
     */
    public void hideNotify()
    {
        Sprite.stopMusic();
        if(game != null)
            game.requestExit();
        active = false;
        paused = pauseOnHide;
    }

    public static long lastBlinkTime;
	public static boolean blinkOn;
    /**
     * Runs once per loop pass: it toggles blinkOn every 200 ms, then either waits for a key to
     * leave the pause, or, when shown with a game, advances one frame and repaints.
     */
    public void update()
    {
        long systemTime = System.currentTimeMillis();
        if(systemTime - lastBlinkTime > 200L)
        {
		    lastBlinkTime = systemTime;
		    blinkOn = !blinkOn;
        }
        if(paused)
        {
            if(active)
            {
                // Any key leaves the pause.
                if(state != 0)
                {
                    // Clears every held bit, so the key that ended the pause begins the next frame
                    // released. If the post-show delay is still pending it restarts now; otherwise
                    // music resumes at once.
                    GameCanvas.state = 0;
                    paused = false;
                    if(showPending)
                        showStartTime = System.currentTimeMillis();
                    else
                        Sprite.resumeMusic();
                }
                instance.repaint();
                instance.serviceRepaints();
            }
            return;
        }
        if(game != null && active)
        {
            if(showPending && System.currentTimeMillis() - showStartTime > 4000L)
            {
                showPending = false;
                Sprite.resumeMusic();
            }
            game.updateFrame();
            instance.repaint();
            // serviceRepaints blocks until paint returns, so the frame time that run measures
            // includes drawing.
            instance.serviceRepaints();
        }
    }

    /**
     * Each pass times update and then sleeps for the rest of a 60 ms budget. For example, an
     * update of 25 ms is followed by a 35 ms sleep, and a pass of 60 ms or more goes straight into
     * the next one. Exceptions are printed without stopping the loop.
     */
    public void run()
    {
        do
        {
            if(!MainMidlet.running)
                break;
            try
            {
                long frameStart = System.currentTimeMillis();
                update();
                nextFrameTime += 60L;
                long elapsed = System.currentTimeMillis() - frameStart;
                if(elapsed < 60L)
                    try
                    {
                        Thread.sleep(60L - elapsed);
                    }
                    catch(Exception exception) { }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        while(true);
        // Reached only after running becomes false: it stops music, ends the MIDlet and releases
        // the sprite graphics.
        Sprite.stopMusic();
        if(instance != null)
            MainMidlet.instance.notifyDestroyed();
        Sprite.clearDirectGraphics();
    }
}
