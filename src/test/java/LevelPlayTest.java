import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 2 and 3: Start plays level 0 (or offers the level menu), the level is played through to its
 * results page and OK loads the next level; then the rules the level rests on, on a small level.
 */
public class LevelPlayTest
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
	}

	static void hold(int key, int millis) throws Exception
	{
		GameCanvas.instance.keyPressed(key);
		Thread.sleep(millis);
		GameCanvas.instance.keyReleased(key);
	}

	/** Walks right and turns to fire at the nearest enemy until the level ends. */
	static void fightThrough(GameEngine level) throws Exception
	{
		Character watched = null;
		long before = 0;
		long end = System.currentTimeMillis() + 120000;
		while(level.gameState < 4 && System.currentTimeMillis() < end)
		{
			Character player = level.player, near = null;
			for(SceneNode n = level.enemyList.next; n != null; n = n.next)
				if(near == null || Math.abs(((Character)n.item).posX - player.posX) < Math.abs(near.posX - player.posX))
					near = (Character)n.item;
			if(watched == null && near != null)
			{
				watched = near;
				before = GameObject.pendingScore;
			}
			if(near == null || Math.abs(near.posX - player.posX) > 100 << 10)
			{
				hold(Phone.RIGHT, 200);
				continue;
			}
			int toward = near.posX < player.posX ? Phone.LEFT : Phone.RIGHT;
			if(Math.abs(near.posX - player.posX) > 60 << 10 || (toward == Phone.LEFT) != (player.facing == 2))
				hold(toward, 70);
			hold(Phone.FIRE, 130);
		}
		assertTrue("enemies came", watched != null);
		// only shots hurt enemies: the first one met was shot dead and its kind's points scored
		assertNull(watched.cell);
		assertEquals(0, watched.health);
		assertTrue(GameObject.pendingScore + GameObject.totalScore - before >= GameObject.killScores[watched.unitType][watched.phase]);
	}

	@Test
	public void startPlayLevelZeroToResultsAndNextLevel() throws Exception
	{
		GameEngine.unlockedLevels = 1;
		GameEngine.deleteSaves();
		Phone.press(Phone.FIRE);
		Phone.waitFor("level 0 at once", () -> Phone.game().inLevel && Phone.game().player != null, 20000);
		GameEngine level = Phone.game();
		assertEquals(0, GameEngine.currentLevel);
		assertEquals(2, GameEngine.lives);
		assertEquals(2, level.gameState);
		// the start message closes by itself; the player lands and the opening dialog slides up
		Phone.waitFor("play", () -> level.gameState == 1, 5000);
		Phone.waitFor("the landing", () -> !level.waitingForLanding && level.cutsceneActive, 5000);
		assertTrue(level.player.onGround);
		Phone.waitFor("the dialog", () -> level.dialogHeight == 38, 5000);
		String[] page = level.dialogLines;
		Phone.press(Phone.FIRE);
		assertTrue("fire turns the page", level.dialogPage > 0 || level.dialogLines != page);
		assertTrue(level.dialogVisible);
		Phone.press(Phone.ZERO);
		Phone.waitFor("the dialog skipped", () -> !level.cutsceneActive, 3000);
		int x = level.player.posX;
		hold(Phone.RIGHT, 300);
		assertTrue("walks right", level.player.posX > x);
		long started = level.endTime;
		fightThrough(level);
		Phone.waitFor("the results", () -> level.gameState == 5 && level.endTime != started && level.clockTime - level.endTime > 2000, 5000);
		assertEquals(5, level.menuId);
		assertEquals(level.levelName, GameEngine.menuText[1]);
		String hits = GameEngine.menuText[GameEngine.menuText.length - 1];
		assertTrue(hits, hits.startsWith(SceneNode.getText(29)) && hits.endsWith("%"));
		long score = GameObject.totalScore;
		assertTrue(score > 0);
		// OK loads level 1 with the score kept and two unlocked levels saved
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("level 1", () -> Phone.game() != level && Phone.game().player != null, 20000);
		assertEquals(1, GameEngine.currentLevel);
		assertEquals(score, GameObject.totalScore);
		GameEngine.unlockedLevels = 1;
		GameEngine.loadSaves();
		assertEquals(2, GameEngine.unlockedLevels);
		// a new game now offers the level menu with the two levels; it starts afresh
		quitLevel();
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.game().menuId);
		assertEquals(1, GameEngine.menuLastIndex);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("level 1 from the menu", () -> Phone.game().inLevel && Phone.game().player != null, 20000);
		assertEquals(1, GameEngine.currentLevel);
		assertEquals(2, GameEngine.lives);
		assertEquals(0, GameObject.totalScore);
		quitLevel();
	}

	static void quitLevel() throws Exception
	{
		GameEngine level = Phone.game();
		Phone.waitFor("play", () -> level.gameState == 1, 5000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the main menu", () -> !Phone.game().inLevel && Phone.game().menuId == 0, 5000);
	}

	/**
	 * A level of 30 columns and 6 rows as the level file holds it: floor (tile 0) along row 0, a
	 * wall (tile 1) in column 20 rows 0-2, a plank (tile 2) over columns 8-10 of row 3; a player
	 * start at x 24, a line at x 64 and a 32 x 16 area around x 128; trigger 0 flashes, trigger
	 * 1 sets closeDialog.
	 */
	static GameEngine smallLevel() throws Exception
	{
		return smallLevel(0x9e, 0xff);
	}

	/** The small level with the top row given as its codes in the level file. */
	static GameEngine smallLevel(int... topRow) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0x8000 | 30);
		out.writeShort(6);
		for(int k = 0; k < topRow.length; k++)
			out.writeByte(topRow[k]);
		int[] rows = {0x9e, 0xff, 0x88, 0xff, 0x83, 2, 0x7f, 0x7f, 0x7f, 0x7f, 0x7f, 0x7f, 0x7f, 0x7f, 0x8b, 0xff,
				0x94, 0xff, 1, 0x89, 0xff, 0x94, 0xff, 1, 0x89, 0xff, 0x94, 0, 1, 0x89, 0};
		for(int k = 0; k < rows.length; k++)
			out.writeByte(rows[k]);
		out.writeByte(3);
		out.writeInt(24); out.writeInt(40); out.write(new byte[] {0x01, -1, -1, 1, 0});
		out.writeInt(64); out.writeInt(0); out.write(new byte[] {0x20, 0, -1}); out.writeInt(64); out.writeByte(-2);
		out.writeInt(128); out.writeInt(0); out.write(new byte[] {0x10, -1, 1}); out.writeInt(32); out.writeInt(16); out.writeByte(-2);
		out.write(new byte[] {0, 0, 2, 1, 0, 0, 1, 0x01, 3, 1, 0, 0, 1, 0x01, 0});
		boolean[] solid = new boolean[64], stand = new boolean[64], none = new boolean[64];
		solid[1] = stand[0] = stand[2] = true;
		boolean[][] saved = {GameEngine.themeSolidTiles[0], GameEngine.themeTileFlags[0], GameEngine.themeTileVariants[0]};
		byte[] shapes = GameEngine.themeTileData[0];
		GameEngine.currentLevel = 0;
		GameEngine.levelTheme = 0;
		GameEngine.themeSolidTiles[0] = solid;
		GameEngine.themeTileFlags[0] = stand;
		GameEngine.themeTileVariants[0] = none;
		GameEngine.themeTileData[0] = new byte[64];
		try
		{
			// as run() does: the level's pack is open while the level loads its art
			GameEngine.openPack("env1");
			return new GameEngine(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		} finally
		{
			GameEngine.themeSolidTiles[0] = saved[0];
			GameEngine.themeTileFlags[0] = saved[1];
			GameEngine.themeTileVariants[0] = saved[2];
			GameEngine.themeTileData[0] = shapes;
		}
	}

	@Test
	public void mapRowsAreReadRunLengthBottomRowFirst() throws Exception
	{
		GameEngine level = smallLevel();
		assertEquals(30, level.mapColumns);
		assertEquals(6, level.mapRows);
		byte[][] map = level.tileMap;
		int[][] cells = {{0, 0, 0}, {19, 0, 0}, {20, 0, 1}, {29, 0, 0}, {7, 3, -1}, {8, 3, 2}, {10, 3, 2}, {11, 3, -1},
				{29, 3, -1}, {20, 2, 1}, {20, 3, -1}};
		for(int k = 0; k < cells.length; k++)
			assertEquals("column " + cells[k][0] + " row " + cells[k][1], cells[k][2], map[cells[k][0]][cells[k][1]]);
		assertEquals(2, GameObject.groundHeights[20]);
		assertEquals(0, GameObject.groundHeights[21]);
		// the records after the map were read in step
		assertEquals(3, level.levelObjects.length);
		assertEquals(2, level.triggers.length);
		// the wall up to the top row: nothing above it is looked at and the records still load
		level = smallLevel(0x94, 0xff, 1, 0x89, 0xff);
		assertEquals(1, level.tileMap[20][5]);
		assertEquals(3, level.levelObjects.length);
	}

	static void putPlayer(GameEngine level, int centreX, int y)
	{
		level.player.posX = (centreX << 10) - (level.player.width >> 1);
		level.player.posY = y << 10;
		level.player.velY = 0;
	}

	@Test
	public void lineFiresOncePassedAreaWhileInsideAndItsExitOnLeaving() throws Exception
	{
		GameEngine level = smallLevel();
		level.updateFrame();
		assertNotNull("the start record made the player", level.player);
		putPlayer(level, 63, 10);
		level.updateFrame();
		assertEquals(1, level.triggers[0].state);
		putPlayer(level, 66, 10);
		level.updateFrame();
		level.updateFrame();
		assertTrue("passing the line ran trigger 0", level.flashScreen);
		// inside the area's x range but above it: nothing; inside: it runs, and leaving runs its exit
		putPlayer(level, 128, 40);
		level.updateFrame();
		assertNull(level.enteredAreas.next);
		putPlayer(level, 128, 10);
		level.updateFrame();
		assertNotNull(level.enteredAreas.next);
		assertEquals(1, level.triggers[1].state);
		putPlayer(level, 200, 10);
		level.updateFrame();
		level.updateFrame();
		assertTrue("leaving the area ran trigger 1", level.closeDialog);
		putPlayer(level, 128, 10);
		level.updateFrame();
		putPlayer(level, 200, 10);
		level.updateFrame();
		assertEquals("the exit runs once", 0, level.triggers[1].state);
	}

	@Test
	public void blastDropAtTheLeftEdgeFallsOutsideTheMap() throws Exception
	{
		GameEngine level = smallLevel();
		level.updateFrame();
		putPlayer(level, 30, 10);
		level.updateCamera();
		level.dropTypes = new byte[] {12};
		level.dropValues = new byte[] {0};
		level.drawSprites(new byte[] {0}, 30 << 10, 10 << 10, false, null);
		// the blast starts left of the map, where no shot is placed
		assertNull(level.projectileList.next);
	}

	@Test
	public void enemyRulesSeeWhichWayTheTargetWalks() throws Exception
	{
		GameEngine level = smallLevel();
		level.updateFrame();
		Character enemy = new Character(null, null, (byte)4, (byte)0, 100 << 10, 10 << 10, level.enemyList);
		enemy.chooseAction();
		assertSame(level.player, enemy.target);
		level.player.velX = -2048;
		enemy.computeFlags();
		assertTrue(Character.flags[15]);
		assertFalse(Character.flags[16]);
		level.player.velX = 2048;
		enemy.computeFlags();
		assertFalse(Character.flags[15]);
		assertTrue(Character.flags[16]);
	}

	static GameObject box(int kind, int x, int y)
	{
		GameObject o = new GameObject();
		o.setBounds((byte)kind, x, y, 16, 16, false);
		return o;
	}

	@Test
	public void groundPlanksWallsAndEdgesStopMoves() throws Exception
	{
		smallLevel();
		GameObject o = box(5, 40, 30);
		o.move(0, -30 << 10, null);
		assertEquals("lands 10 px into row 0", 10 << 10, o.posY);
		assertTrue(o.onGround);
		o = box(5, 136, 70);
		o.move(0, -20 << 10, null);
		assertEquals("a plank holds from above", 58 << 10, o.posY);
		o = box(5, 136, 30);
		o.move(0, 30 << 10, null);
		assertEquals("and lets through from below", 60 << 10, o.posY);
		o = box(5, 310, 10);
		o.move(12 << 10, -2048, null);
		assertTrue(o.hitBlocked);
		assertEquals("the wall stops it", 310 << 10, o.posX);
		// the player's side (kind 1, team 0) stays inside the camera bounds, others inside the map
		GameObject p = box(1, 5, 10);
		p.move(-20 << 10, 0, null);
		assertEquals(0, p.posX);
		assertTrue(p.blockedByWall);
		GameObject.cameraMinX = 100 << 10;
		p = box(1, 105, 10);
		p.move(-20 << 10, 0, null);
		assertEquals(100 << 10, p.posX);
		o = box(5, 105, 10);
		o.move(-20 << 10, 0, null);
		assertEquals(85 << 10, o.posX);
		GameObject.cameraMinX = 0;
	}

	@Test
	public void cameraClampsAtTheMapEdgesAndBounds() throws Exception
	{
		GameEngine level = smallLevel();
		level.updateFrame();
		putPlayer(level, 30, 10);
		level.updateCamera();
		assertEquals(0, level.scrollX);
		assertEquals("the active range clamps too", -20000, level.activeLeft);
		putPlayer(level, 470, 10);
		level.updateCamera();
		assertEquals(176 - 480, level.scrollX);
		putPlayer(level, 240, 10);
		level.updateCamera();
		assertEquals(88 - 240, level.scrollX);
		assertEquals((240 - 88 << 10) - 20000, level.activeLeft);
		level.setCameraBounds(0, 300 << 10);
		putPlayer(level, 290, 10);
		level.updateCamera();
		assertEquals(88 - 212, level.scrollX);
		level.resetCameraBounds();
		level.updateCamera();
		assertEquals(88 - 290, level.scrollX);
		// high up the view follows; pinned, it stays at the map bottom
		putPlayer(level, 290, 300);
		level.updateCamera();
		assertTrue(level.scrollY < 0);
		level.clampCameraY = true;
		level.updateCamera();
		assertEquals(16 * Sprite.maxScrollRows, level.scrollY);
	}

	static String hits(int[] fired, int[] hit)
	{
		System.arraycopy(fired, 0, GameObject.shotsFired, 0, fired.length);
		System.arraycopy(hit, 0, GameObject.shotsHit, 0, hit.length);
		GameEngine page = new GameEngine((byte)-3);
		page.setMenuState((byte)5);
		for(int k = 0; k < 7; k++)
			GameObject.shotsFired[k] = GameObject.shotsHit[k] = 0;
		return GameEngine.menuText[GameEngine.menuText.length - 1];
	}

	@Test
	public void hitPercentageKeepsTwoDecimalsCutNotRounded()
	{
		String label = SceneNode.getText(29) + ' ';
		assertEquals(label + "0.0%", hits(new int[] {0}, new int[] {0}));
		assertEquals(label + "37.50%", hits(new int[] {5, 3}, new int[] {2, 1}));
		assertEquals(label + "66.66%", hits(new int[] {3}, new int[] {2}));
		assertEquals(label + "1.05%", hits(new int[] {95}, new int[] {1}));
		assertEquals(label + "100.00%", hits(new int[] {4}, new int[] {4}));
		Phone.game().setMenuState((byte)0);
	}
}
