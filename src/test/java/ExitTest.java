import static org.junit.Assert.*;

import java.util.Iterator;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Job 11: Exit from the main menu ends the MIDlet; and the settings chosen in the menus are read
 * back when the MIDlet starts again on the same phone (its record store kept).
 */
public class ExitTest
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
	}

	/** Each test starts at the main menu of a running MIDlet. */
	@Before
	public void running() throws Exception
	{
		if(!gameThreadRuns())
		{
			restart();
			Phone.toMainMenu();
		}
	}

	static boolean gameThreadRuns()
	{
		for(Iterator it = Thread.getAllStackTraces().values().iterator(); it.hasNext();)
		{
			StackTraceElement[] frames = (StackTraceElement[])it.next();
			for(int k = 0; k < frames.length; k++)
				if(frames[k].getClassName().equals("GameCanvas") && frames[k].getMethodName().equals("run"))
					return true;
		}
		return false;
	}

	static void exit() throws Exception
	{
		MenuPagesTest.open(6);
		Phone.waitFor("the game thread to end", new Phone.Condition() {
			public boolean holds()
			{
				return !gameThreadRuns();
			}
		}, 5000);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);
	}

	/**
	 * Starts the MIDlet again in the same emulator, as the phone's menu would. Its classes stay
	 * loaded here, so the statics that the start path reads are first set back to a fresh run's.
	 */
	static void restart() throws Exception
	{
		final GameCanvas old = GameCanvas.instance;
		MainMidlet.running = true;
		GameCanvas.paused = false;
		GameEngine.introShown = GameEngine.titleShown = GameEngine.packOpened = false;
		GameEngine.firstLoad = true;
		Sprite.spriteTable = null;
		Sprite.musicMuted = false;
		GameEngine.characterIndex = 0;
		((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Phone.waitFor("the new canvas", new Phone.Condition() {
			public boolean holds()
			{
				return GameCanvas.instance != old && GameCanvas.instance.game != null;
			}
		}, 20000);
	}

	@Test
	public void exitEndsTheMidletAndItsMusic() throws Exception
	{
		assertTrue(gameThreadRuns());
		assertTrue(Sprite.musicPlaying);
		exit();
		assertFalse(Sprite.musicPlaying);
	}

	@Test
	public void soundAndCharacterSurviveARestart() throws Exception
	{
		MenuPagesTest.open(3);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		MenuPagesTest.open(2);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT_SOFT);
		exit();
		restart();
		assertTrue(Sprite.musicMuted);
		assertEquals(2, GameEngine.characterIndex);
		Phone.toMainMenu();
		MenuPagesTest.open(2);
		assertEquals(SceneNode.getText(26), GameEngine.menuItems[1]);
		// sound on again
		Phone.press(Phone.FIRE);
		assertTrue(Sprite.musicPlaying);
		Phone.press(Phone.RIGHT_SOFT);
	}
}
