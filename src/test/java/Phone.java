import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator's Headless host, as the phone would, and presses its keys
 * through GameCanvas. Each test class runs in its own JVM (see pom.xml), since the host is static.
 */
public class Phone
{
	public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, ZERO = 48;
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public interface Condition
	{
		boolean holds();
	}

	public static void start() throws Exception
	{
		Headless.main(new String[] {"--appclassloader", "system", "MainMidlet"});
		waitFor("the canvas", new Condition() {
			public boolean holds()
			{
				return GameCanvas.instance != null && GameCanvas.instance.game != null;
			}
		}, 20000);
	}

	public static GameEngine game()
	{
		return GameCanvas.instance.game;
	}

	/** Holds the key for a few frames, then lets it go. */
	public static void press(int keyCode) throws Exception
	{
		GameCanvas.instance.keyPressed(keyCode);
		Thread.sleep(200);
		GameCanvas.instance.keyReleased(keyCode);
		Thread.sleep(150);
	}

	public static void waitFor(String what, Condition condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while(!condition.holds())
		{
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Skips the intro story and the title: returns at the main menu. */
	public static void toMainMenu() throws Exception
	{
		waitFor("the intro story", new Condition() {
			public boolean holds()
			{
				return game().stateId == -3;
			}
		}, 20000);
		press(ZERO);
		waitFor("the title", new Condition() {
			public boolean holds()
			{
				return GameEngine.titleShown;
			}
		}, 10000);
		press(FIRE);
		waitFor("the main menu", new Condition() {
			public boolean holds()
			{
				return game().stateId == 2 && game().menuReady;
			}
		}, 10000);
	}
}
