import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 4: the pause menu in a level (resume, quit the level, keys, sound and help pages); hiding the
 * app pauses and a key resumes.
 */
public class PauseTest
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
	}

	/** Starts level 0 from the main menu and leaves its start message with the given key. */
	static GameEngine play(int key) throws Exception
	{
		Phone.press(Phone.FIRE);
		Phone.waitFor("level 0", new Phone.Condition() {
			public boolean holds()
			{
				return Phone.game().inLevel && Phone.game().player != null;
			}
		}, 20000);
		Phone.press(key);
		Phone.waitFor("play", new Phone.Condition() {
			public boolean holds()
			{
				return Phone.game().gameState == 1;
			}
		}, 5000);
		return Phone.game();
	}

	static void choose(int entry) throws Exception
	{
		while(GameEngine.menuSelection != entry)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void pauseResumeAndQuitToMenu() throws Exception
	{
		// the right soft key on the start message only starts play
		GameEngine level = play(Phone.RIGHT_SOFT);
		assertFalse(level.menuOpen);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, level.gameState);
		assertEquals(8, level.menuId);
		assertEquals(SceneNode.getText(33), GameEngine.menuItems[0]);
		long time = level.gameTime;
		Thread.sleep(300);
		assertEquals("the level is frozen", time, level.gameTime);
		// keys, sound and help open from the pause menu, and back returns to it on that entry
		int[] pages = {2, 7, 3};
		int[] entries = {2, 3, 4};
		for(int k = 0; k < 3; k++)
		{
			choose(entries[k]);
			assertEquals(pages[k], level.menuId);
			Phone.press(Phone.RIGHT_SOFT);
			assertEquals(8, level.menuId);
			assertEquals(entries[k], GameEngine.menuSelection);
			assertSame(level, Phone.game());
		}
		// back leaves the pause; a second pause opens on resume, which plays on
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, level.gameState);
		assertFalse(level.menuOpen);
		Thread.sleep(300);
		assertTrue("play goes on", level.gameTime > time);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, GameEngine.menuSelection);
		choose(0);
		Thread.sleep(200);
		assertEquals(1, level.gameState);
		assertFalse(level.menuOpen);

		// quit records the level's shots and score and shows the main menu, not the high scores
		GameObject.shotsFired[0] += 3;
		GameObject.pendingScore += 40;
		long fired = GameObject.totalShotsFired[0];
		long score = GameObject.totalScore;
		Phone.press(Phone.RIGHT_SOFT);
		choose(1);
		assertEquals(2, Phone.game().stateId);
		assertFalse(Phone.game().inLevel);
		Thread.sleep(200);
		assertEquals(0, Phone.game().menuId);
		assertEquals(fired + 3, GameObject.totalShotsFired[0]);
		assertEquals(0, GameObject.shotsFired[0]);
		assertEquals(score + 40, GameObject.totalScore);
	}

	@Test
	public void hidingPausesUntilAKeyAndStopsTheMusic() throws Exception
	{
		GameEngine level = play(Phone.FIRE);
		assertTrue(Sprite.musicPlaying);
		Display display = Display.getDisplay(MainMidlet.instance);
		display.setCurrent(new Form("call"));
		Phone.waitFor("the hide", new Phone.Condition() {
			public boolean holds()
			{
				return !GameCanvas.active;
			}
		}, 2000);
		assertFalse(Sprite.musicPlaying);
		long time = level.gameTime;
		display.setCurrent(GameCanvas.instance);
		Phone.waitFor("the show", new Phone.Condition() {
			public boolean holds()
			{
				return GameCanvas.active;
			}
		}, 2000);
		Thread.sleep(300);
		assertTrue("the paused screen waits for a key", GameCanvas.paused);
		assertEquals(time, level.gameTime);
		assertFalse(Sprite.musicPlaying);
		Phone.press(Phone.LEFT);
		assertFalse(GameCanvas.paused);
		assertTrue(Sprite.musicPlaying);
		assertEquals("the key only resumes", 1, level.gameState);
		assertTrue("play goes on", level.gameTime > time);
		Phone.press(Phone.RIGHT_SOFT);
		choose(1);
	}
}
