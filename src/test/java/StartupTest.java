/*
 * Boots the app once in the emulator for the class, then checks the start path, text wrapping,
 * pack lookup and saves. The story test waits for the intro story state, skips it with the zero
 * key to reach the title, and uses fire to reach the main menu. The save test works on the same
 * "all" record store that the story test reads, and on static GameEngine and Sprite fields.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 1 and 12: loading, the intro story, the logo and title, the main menu; saves read at start.
 */
public class StartupTest
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.start();
	}

	@Test
	public void storyThenTitleThenMainMenu() throws Exception
	{
		Phone.waitFor("the intro story", new Phone.Condition() {
			public boolean holds()
			{
				return Phone.game().stateId == -3;
			}
		}, 20000);
		// with no store at start, the defaults were written
		RecordStore store = RecordStore.openRecordStore("all", false);
		assertEquals(2, store.getNumRecords());
		store.closeRecordStore();
		GameEngine story = Phone.game();
		assertEquals(1, story.storyType);
		// The chosen character's name is text 36 plus characterIndex; for example, index 2 reads
		// text 38.
		String name = SceneNode.getText(36 + GameEngine.characterIndex);
		boolean named = false;
		for(int k = 0; k < story.storyLines.length; k++)
			named |= story.storyLines[k].indexOf(name) >= 0;
		assertTrue("the story names the chosen character", named);
		Phone.press(Phone.ZERO);
		Phone.waitFor("the logo, then the title", new Phone.Condition() {
			public boolean holds()
			{
				return GameEngine.titleShown;
			}
		}, 10000);
		// The title runs on a new GameEngine, so the story's engine has been replaced.
		assertNotSame(story, Phone.game());
		Phone.press(Phone.FIRE);
		Phone.waitFor("the main menu", new Phone.Condition() {
			public boolean holds()
			{
				return Phone.game().stateId == 2 && Phone.game().menuId == 0;
			}
		}, 10000);
		assertEquals(SceneNode.getText(32), GameEngine.menuItems[0]);
		assertEquals(8, GameEngine.menuItems.length);
		// up from the first entry wraps to Exit, down wraps back
		Phone.press(Phone.UP);
		// The menu has 8 items, but wrapping up from entry 0 lands on 6.
		assertEquals(6, GameEngine.menuSelection);
		Phone.press(Phone.DOWN);
		assertEquals(0, GameEngine.menuSelection);
	}

	@Test
	public void wrappedLinesFitTheWidthAndKeepNewlines()
	{
		Font font = GameEngine.smallFont;
		String[] lines = SceneNode.wrapText("one two three four five six seven eight nine ten\nnext", 60, font);
		assertTrue(lines.length > 2);
		for(int k = 0; k < lines.length; k++)
			assertTrue(lines[k], font.stringWidth(lines[k]) <= 60);
		// The explicit newline puts "next" on its own last line, even though it would fit beside
		// "ten".
		assertEquals("next", lines[lines.length - 1]);
	}

	@Test
	public void packEntryNotThereReadsAsNull() throws Exception
	{
		GameEngine.openPack("all");
		assertNull(GameEngine.readResource("nothing.dat"));
		assertNotNull(GameEngine.readResource("1.dat"));
	}

	@Test
	public void savesSurviveAndADamagedStoreIsRewritten() throws Exception
	{
		GameEngine.characterIndex = 2;
		GameEngine.unlockedLevels = 4;
		Sprite.musicMuted = true;
		GameEngine.highScores[0] = 777;
		GameEngine.deleteSaves();
		// Memory is reset after the call, so the values checked below can only come back from the
		// store through loadSaves.
		GameEngine.characterIndex = 0;
		GameEngine.unlockedLevels = 1;
		Sprite.musicMuted = false;
		GameEngine.highScores[0] = 0;
		GameEngine.loadSaves();
		assertEquals(2, GameEngine.characterIndex);
		assertEquals(4, GameEngine.unlockedLevels);
		assertTrue(Sprite.musicMuted);
		assertEquals(777, GameEngine.highScores[0]);

		// a third record makes the store unreadable: the values in memory are written back
		RecordStore store = RecordStore.openRecordStore("all", false);
		store.addRecord(new byte[] {1}, 0, 1);
		store.closeRecordStore();
		// A value of 3 in memory before loading the damaged store must survive, and the store must
		// be back to two records.
		GameEngine.unlockedLevels = 3;
		GameEngine.loadSaves();
		assertEquals(3, GameEngine.unlockedLevels);
		store = RecordStore.openRecordStore("all", false);
		assertEquals(2, store.getNumRecords());
		store.closeRecordStore();
	}
}
