import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

/**
 * Jobs 7 to 10: the main menu's keys, help, high scores, sound and character pages, each reached
 * and left as a player does.
 */
public class MenuPagesTest
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
	}

	/** A failed test leaves its page: the next starts at the main menu all the same. */
	@After
	public void toMainMenu() throws Exception
	{
		for(int k = 0; k < 3 && Phone.game().menuId != 0; k++)
			Phone.press(Phone.game().menuId == 4 ? Phone.FIRE : Phone.RIGHT_SOFT);
	}

	/** Moves the main menu's cursor down (wrapping) to the entry and chooses it. */
	static void open(int entry) throws Exception
	{
		assertEquals(0, Phone.game().menuId);
		for(int k = 0; k < 7 && GameEngine.menuSelection != entry; k++)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
	}

	static void back(int entry) throws Exception
	{
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.game().menuId);
		assertEquals(entry, GameEngine.menuSelection);
	}

	/** Record 1 of the store: flags, unlocked levels, muted, character. */
	static byte[] settings() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("all", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	/** Waits until the screen shows (or hides) the page's up and down arrows. */
	static void waitForArrows(final boolean up, final boolean down) throws Exception
	{
		Phone.waitFor("arrows up " + up + ", down " + down, new Phone.Condition() {
			public boolean holds()
			{
				Image screen = (Image)DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
				int lineHeight = GameEngine.menuLineHeight, lines = Phone.game().visibleLines + 1;
				return white(screen, lineHeight + 9) == up && white(screen, 5 + lineHeight + 10 + lines * lineHeight + 4) == down;
			}
		}, 3000);
	}

	static boolean white(Image screen, int y)
	{
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, screen.getWidth() >> 1, y, 1, 1);
		return (pixel[0] & 0xffffff) == 0xffffff;
	}

	@Test
	public void keysPageShowsTheKeyNames() throws Exception
	{
		open(1);
		assertEquals(2, Phone.game().menuId);
		assertEquals(SceneNode.getText(19), GameEngine.menuItems[0]);
		String text = "";
		for(int k = 0; k < GameEngine.menuText.length; k++)
			text += GameEngine.menuText[k] + '\n';
		assertEquals(-1, text.indexOf('%'));
		for(int id = 47; id <= 54; id++)
			assertTrue(SceneNode.getText(id), text.indexOf(": " + SceneNode.getText(id)) >= 0);
		// OK does nothing on a text page; back returns to the entry
		Phone.press(Phone.FIRE);
		assertEquals(2, Phone.game().menuId);
		back(1);
	}

	@Test
	public void helpPageScrollsWithinItsEndsAndShowsItsArrows() throws Exception
	{
		String help = SceneNode.texts[35];
		// a help text longer than the screen
		SceneNode.texts[35] = help + "\n\n1\n2\n3\n4\n5\n6\n7\n8\n9\n10";
		try
		{
			open(5);
			assertEquals(3, Phone.game().menuId);
			assertEquals(SceneNode.wrapText(help, Phone.game().textWidth, GameEngine.smallFont)[0], GameEngine.menuText[0]);
			int half = Phone.game().visibleLines >> 1, last = GameEngine.menuLastIndex;
			assertTrue(last > 2 * half + 1);
			waitForArrows(false, true);
			// one press more than the page needs, at each end
			int steps = last - 2 * half + 1;
			Phone.press(Phone.DOWN);
			waitForArrows(true, true);
			for(int k = 1; k < steps; k++)
				Phone.press(Phone.DOWN);
			assertEquals(last - half, GameEngine.menuSelection);
			waitForArrows(true, false);
			for(int k = 0; k < steps; k++)
				Phone.press(Phone.UP);
			assertEquals(half, GameEngine.menuSelection);
			waitForArrows(false, true);
			back(5);
		}
		finally
		{
			SceneNode.texts[35] = help;
		}
	}

	@Test
	public void highScoresPageShowsTenRankedLines() throws Exception
	{
		GameEngine.highScores[0] = 123456789;
		GameEngine.highScores[1] = 1234;
		open(4);
		assertEquals(6, Phone.game().menuId);
		assertEquals(10, GameEngine.menuText.length);
		// eight digits at least, a longer score whole
		assertEquals("-01-   123456789", GameEngine.menuText[0]);
		assertEquals("-02-   00001234", GameEngine.menuText[1]);
		assertEquals("-10-   00000000", GameEngine.menuText[9]);
		back(4);
		GameEngine.highScores[0] = GameEngine.highScores[1] = 0;
	}

	@Test
	public void soundEntryFlipsTheMusicAndIsSaved() throws Exception
	{
		assertTrue(Sprite.musicPlaying);
		open(2);
		assertEquals(7, Phone.game().menuId);
		assertEquals(SceneNode.getText(25), GameEngine.menuItems[1]);
		Phone.press(Phone.FIRE);
		assertEquals(SceneNode.getText(26), GameEngine.menuItems[1]);
		assertFalse(Sprite.musicPlaying);
		assertEquals(1, settings()[2]);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(SceneNode.getText(25), GameEngine.menuItems[1]);
		assertTrue(Sprite.musicPlaying);
		assertEquals(0, settings()[2]);
		back(2);
	}

	@Test
	public void characterChoiceIsSavedAndFollowed() throws Exception
	{
		open(3);
		assertEquals(4, Phone.game().menuId);
		assertEquals(GameEngine.characterIndex, GameEngine.menuSelection);
		// the selection wraps at both ends
		Phone.press(Phone.UP);
		assertEquals(2, GameEngine.menuSelection);
		Phone.press(Phone.DOWN);
		assertEquals(0, GameEngine.menuSelection);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(0, Phone.game().menuId);
		assertEquals(3, GameEngine.menuSelection);
		assertEquals(1, GameEngine.characterIndex);
		assertEquals(1, settings()[3]);
		Phone.press(Phone.FIRE);
		assertEquals(1, GameEngine.menuSelection);

		String name = SceneNode.getText(37);
		GameEngine story = new GameEngine((byte)2, true);
		String lines = "";
		for(int k = 0; k < story.storyLines.length; k++)
			lines += story.storyLines[k] + ' ';
		assertTrue(lines, lines.indexOf(name) >= 0);
		// a dialog: the partner speaks the name, then the player answers with their own face
		story.viewWidth = GameCanvas.screenWidth;
		story.dialogScript = "$2%U, wait.$0Yes?";
		story.nextDialogPage();
		assertTrue(story.dialogLines[0].startsWith(name));
		assertEquals(GameEngine.characterPortraits[GameEngine.partnerIndices[1]], story.portraitIndex);
		story.nextDialogPage();
		assertEquals(GameEngine.characterPortraits[1], story.portraitIndex);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(0, GameEngine.characterIndex);
	}
}
