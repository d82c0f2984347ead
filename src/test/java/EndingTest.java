import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 5, 6 and 7: losing the last life ends the game; the last level's boss, the ending story and
 * the high score table with the new score inserted at its rank and saved.
 */
public class EndingTest
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
	}

	/** Start from the main menu, then the given entry of the level menu; returns at play. */
	static GameEngine startLevel(int index) throws Exception
	{
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.game().menuId);
		while(GameEngine.menuSelection != index)
			Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the level", () -> Phone.game().inLevel && Phone.game().player != null, 20000);
		GameEngine level = Phone.game();
		assertEquals(index, GameEngine.currentLevel);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the opening dialog", () -> level.dialogVisible, 10000);
		return level;
	}

	static void setScores(long... scores)
	{
		for(int k = 0; k < 10; k++)
			GameEngine.highScores[k] = k < scores.length ? scores[k] : 0;
	}

	/** The table as the store holds it. */
	static long[] savedScores()
	{
		long[] now = GameEngine.highScores.clone();
		GameEngine.loadSaves();
		long[] saved = GameEngine.highScores.clone();
		System.arraycopy(now, 0, GameEngine.highScores, 0, 10);
		return saved;
	}

	@Test
	public void lastLevelBossEndingStoryAndHighScores() throws Exception
	{
		setScores(900000, 100000);
		GameEngine.unlockedLevels = 10;
		GameEngine.deleteSaves();
		GameEngine level = startLevel(9);
		assertEquals(SceneNode.getText(10), level.levelName);
		// the voice's dialog: fire turns its pages, then the flash and the fight
		for(int k = 0; k < 10 && level.cutsceneActive; k++)
			Phone.press(Phone.FIRE);
		assertFalse(level.cutsceneActive);
		assertTrue(level.trackBoss);
		GameObject boss = level.boss;
		assertEquals("the boss bar shows", 3000, level.bossMaxHealth);
		int y = boss.posY;
		Phone.waitFor("the boss to move", () -> boss.posY != y, 3000);
		boss.damage(-2999, true, null);
		Phone.waitFor("the bar to follow", () -> level.bossHealth == 1, 1000);

		// the last hit: the boss falls with its guard and the results page follows; only the
		// boss's reward counts below
		GameObject.pendingScore = 0;
		long started = level.endTime;
		boss.damage(-1, true, null);
		assertNull(Character.bossGuard);
		Phone.waitFor("the results", () -> level.gameState == 5, 10000);
		assertEquals(5, level.menuId);
		Phone.waitFor("the results to take keys", () -> level.endTime != started && level.clockTime - level.endTime > 2000, 10000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the ending story", () -> Phone.game().storyType == 2, 10000);
		assertEquals(10, GameEngine.currentLevel);
		assertEquals(10, GameEngine.unlockedLevels);
		String name = Phone.game().getPlayerName();
		boolean named = false;
		for(String line : Phone.game().storyLines)
			named |= line.indexOf(name) >= 0 && line.indexOf("%U") < 0;
		assertTrue("text 40 names the character", named);

		// key 0 skips to the high scores: the boss's 150000 ranks second and is saved
		Phone.press(Phone.ZERO);
		Phone.waitFor("the high scores", () -> Phone.game().menuId == 6, 5000);
		assertArrayEquals(new long[] {900000, 150000, 100000, 0, 0, 0, 0, 0, 0, 0}, GameEngine.highScores);
		assertArrayEquals(GameEngine.highScores, savedScores());
		assertEquals(0, GameObject.totalScore);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(0, Phone.game().menuId);
	}

	/** Holds the given keys down and lets the others go; called again while they are held. */
	static void hold(int... codes)
	{
		for(int key : new int[] {Phone.UP, Phone.LEFT, Phone.RIGHT, Phone.FIRE, Phone.ZERO})
		{
			boolean down = false;
			for(int code : codes)
				down |= code == key;
			if(down)
				GameCanvas.instance.keyPressed(key);
			else
				GameCanvas.instance.keyReleased(key);
		}
	}

	@Test
	public void lastLevelBossBeatenAtTheKeys() throws Exception
	{
		GameEngine.unlockedLevels = 10;
		GameEngine level = startLevel(9);
		for(int k = 0; k < 10 && level.cutsceneActive; k++)
			Phone.press(Phone.FIRE);
		// as a player fights: up through the right plank (x 608-672, 58 px up), fire held at the
		// boss, a jump at the flyer when it comes close, key 0 whenever the bar allows
		long end = System.currentTimeMillis() + 300000, playing = 0;
		while(level.gameState < 3 && System.currentTimeMillis() < end)
		{
			playing = level.endTime;
			Character p = level.player;
			int x = (p.posX + (p.width >> 1)) >> 10, y = p.posY >> 10;
			int zero = !level.rising && level.energy >= 100 ? Phone.ZERO : 0;
			GameObject flyer = Character.carrier;
			int fx = flyer == null || flyer.cell == null ? 9999 : (flyer.posX + flyer.halfWidth) >> 10;
			int gap = Math.abs(fx - x);
			int toPlank = x < 630 ? Phone.RIGHT : x > 650 ? Phone.LEFT : 0;
			if(level.gameState == 2)
				hold(Phone.FIRE);
			else if(!p.onGround)
				hold(toPlank, Phone.FIRE);
			else if(y < 40)
				hold(toPlank == 0 ? Phone.UP : toPlank);
			else if(gap > 12 && gap < 60 && (flyer.posY >> 10) - y < 70)
				hold((fx < x) == (p.facing == 2) ? Phone.UP : fx < x ? Phone.LEFT : Phone.RIGHT, Phone.FIRE, zero);
			else
				hold(p.facing == 2 ? Phone.RIGHT : x > 660 ? Phone.LEFT : 0, Phone.FIRE, zero);
			Thread.sleep(20);
		}
		hold();
		assertTrue("the boss falls before the last life is lost", level.gameState >= 4);
		long started = playing;
		Phone.waitFor("the results to take keys", () -> level.endTime != started && level.clockTime - level.endTime > 2000, 20000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the ending story", () -> Phone.game().storyType == 2, 10000);
		Phone.press(Phone.ZERO);
		Phone.waitFor("the high scores", () -> Phone.game().menuId == 6, 5000);
		Phone.press(Phone.LEFT_SOFT);
	}

	@Test
	public void lostLivesRespawnUntilTheLastEndsTheGame() throws Exception
	{
		setScores(500, 400, 300, 200, 100, 90, 80, 70, 60, 50);
		GameEngine.unlockedLevels = 10;
		GameEngine level = startLevel(0);
		// key 0 opens the panel at once, then skips the dialog
		for(int k = 0; k < 3 && level.cutsceneActive; k++)
			Phone.press(Phone.ZERO);
		assertFalse(level.cutsceneActive);
		Character player = level.player;
		GameObject.pendingScore = 250;
		for(int lives = 2; lives > 0; lives--)
		{
			assertEquals(lives, GameEngine.lives);
			assertEquals(lives, player.lives);
			player.damage(-player.health, true, null);
			Phone.waitFor("the respawn", () -> level.gameState == 2, 5000);
			assertEquals(lives - 1, GameEngine.lives);
			assertEquals(lives - 1, player.lives);
			assertEquals(player.maxHealth, player.health);
			Phone.press(Phone.LEFT_SOFT);
			assertEquals(1, level.gameState);
		}
		// no life left: the game-over message, then a key shows the high scores with 250 at rank 4
		player.damage(-player.health, true, null);
		Phone.waitFor("the game-over message", () -> level.gameState == 3, 5000);
		assertSame(level, Phone.game());
		// the frame that leaves the level throws nothing (the frame loop would only print it)
		java.io.ByteArrayOutputStream errors = new java.io.ByteArrayOutputStream();
		java.io.PrintStream err = System.err;
		System.setErr(new java.io.PrintStream(errors, true));
		try
		{
			Phone.press(Phone.LEFT_SOFT);
		} finally
		{
			System.setErr(err);
		}
		assertEquals("", errors.toString());
		assertEquals(6, Phone.game().menuId);
		assertArrayEquals(new long[] {500, 400, 300, 250, 200, 100, 90, 80, 70, 60}, GameEngine.highScores);
		assertArrayEquals(GameEngine.highScores, savedScores());
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(0, Phone.game().menuId);
	}

	@Test
	public void aScoreMustBeatAnEntryStrictly() throws Exception
	{
		// an equal score goes below the entry it ties; the lower ranks shift down
		setScores(500, 300, 100);
		GameObject.totalScore = 300;
		Phone.game().exitLevel(true);
		assertArrayEquals(new long[] {500, 300, 300, 100, 0, 0, 0, 0, 0, 0}, GameEngine.highScores);
		assertArrayEquals(GameEngine.highScores, savedScores());
		assertEquals(6, Phone.game().menuId);

		// a score equal to the last entry does not rank: nothing changes and nothing is saved
		long[] full = {100, 90, 80, 70, 60, 50, 40, 30, 20, 10};
		System.arraycopy(full, 0, GameEngine.highScores, 0, 10);
		GameObject.totalScore = 10;
		Phone.game().exitLevel(true);
		assertArrayEquals(full, GameEngine.highScores);
		assertArrayEquals(new long[] {500, 300, 300, 100, 0, 0, 0, 0, 0, 0}, savedScores());
		// one more point ranks last and drops the old last entry
		GameObject.totalScore = 11;
		Phone.game().exitLevel(true);
		assertEquals(11, GameEngine.highScores[9]);
		assertEquals(20, GameEngine.highScores[8]);
		Phone.press(Phone.LEFT_SOFT);
	}
}
