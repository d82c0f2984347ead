/*
 * Runs the whole game lifecycle: it loads resource packs and data tables on a background thread,
 * then shows the logo, the title, the scrolling story screens and the menus, and each frame it
 * updates and draws a loaded level. Each screen is a separate instance installed by assigning
 * canvas.game, and stateId (with inLevel for levels) picks the branch that updateFrame and paint
 * take. Resources come from .pak archives read forward-only through one shared static stream, so
 * openPack must come before readResource, and closePackStream or releasePack frees it. Settings
 * and the ten high scores persist in an RMS store that deleteSaves rewrites. Level objects live in
 * SceneNode lists that updateFrame advances and paint draws with the same scroll offsets.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameEngine implements Runnable
{
	/**
	 * Set only by the level constructor; it switches updateFrame and paint into their gameplay
	 * branches and makes requestExit do nothing.
	 */
	public boolean inLevel;
	/**
	 * When set, the next updateFrame call runs run() on the frame thread instead of doing a normal
	 * frame.
	 */
	public boolean runPending;
	/**
	 * True only while updateFrame is executing run() synchronously.
	 */
	public static boolean inFrameRun;
	public static String[] levelFiles;
	/**
	 * MIDP constants: system face, bold, small size; used for all menu, dialog and story text.
	 */
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Proportional face, bold, large size; used only to wrap the level start and complete
	 * messages.
	 */
	public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * Frame indices into Sprite.spriteTable[14], picked in drawParticles from a particle's remaining
	 * life.
	 */
	public static final byte[] particleFrames = {2, 2, 1, 0, 1, 2};
	public static byte lives;
	public static boolean introShown;
	public boolean exitRequested;
	/**
	 * Kept in descending order by the insertion in exitLevel; saved as the second record.
	 */
	public static long[] highScores = new long[10];
	/**
	 * Low two bits of the saved flag byte; written OR-ed with displayFlag and split again by masks
	 * in loadSaves.
	 */
	public static byte settingsFlags = 2;
	public static byte displayFlag = 8;
	public static GameCanvas canvas;
	public static byte levelTheme;
	public static String levelName;
	public static byte currentLevel;
	/**
	 * Selected character; it picks the player name text (36 + characterIndex), the portrait
	 * sprite set 3 + characterIndex and the player's Character variant.
	 */
	public static int characterIndex;
	public static boolean firstLoad = true;
	public static Sprite logoSprite;
	public static Sprite titleSprite;
	public static Sprite pauseIcon;
	public static boolean blinkOn;
	public static long blinkTime;
	public static boolean titleShown;
	public static long splashStart;
	/**
	 * Count of levels offered in the level menu; run raises it to currentLevel + 1 when a level at
	 * the frontier is entered.
	 */
	public static byte unlockedLevels = 1;
	public boolean menuReady;
	public int screenWidth;
	public int screenHeight;
	/**
	 * Screen mode: -1 and -2 load with autoStart, 1 loads a level, 2 is the main menu, and -3 is
	 * set by the story and level constructors.
	 */
	public byte stateId = -1;
	/**
	 * Interleaved x,y pairs, so particle p uses slots 2p and 2p+1.
	 */
	public short[] particlePositions;
	public byte[] particleLife;
	public byte[] particleDecay;
	public byte[] particleSpeed;
	public boolean autoStart;
	public boolean loadingDone;
	/**
	 * A respawned particle's speed is particleSpeedSign * (particleSpeedRange +
	 * randomInt(particleSpeedRange)).
	 */
	public int particleSpeedRange = 5;
	public int particleSpeedSign = 1;
	public int visibleLines;
	public int textWidth;
	public byte storyType;
	public long storyTime;
	public String[] storyLines;
	public int storyLineHeight;
	public int storyScrollY;
	public int storyEndY;
	public long storyScrollTime;
	public boolean storyScrollDone = true;
	/**
	 * With fadeStep this forms a one-step fade counter on the story screen; reaching zero or below
	 * after the scroll ends closes the story.
	 */
	public int fadeLevel;
	public byte fadeStep = 1;
	public boolean fading = true;
	public long fadeTime;
	public static long totalPlayTime;
	public static byte[] surfaceTiles;
	public static byte[] tileDataTheme0;
	public static byte[] tileDataTheme3;
	public static byte[] characterPortraits;
	public static byte[] partnerIndices;
	public static boolean[] tileVariantsTheme0;
	public static boolean[] solidTilesTheme0;
	public static boolean[] tileFlagsTheme0;
	public static boolean[] tileVariantsTheme3;
	public static boolean[] solidTilesTheme3;
	public static boolean[] tileFlagsTheme3;
	/**
	 * Per-theme tile tables indexed by levelTheme; run fills only slots 0 and 3.
	 */
	public static byte[][] themeTileData = new byte[4][];
	public static boolean[][] themeTileVariants = new boolean[4][];
	public static boolean[][] themeSolidTiles = new boolean[4][];
	public static boolean[][] themeTileFlags = new boolean[4][];
	public boolean trackBoss;
	public boolean cutsceneActive;
	/**
	 * While true the level waits for the player to first touch ground before the opening cutscene
	 * starts.
	 */
	public boolean waitingForLanding = true;
	public boolean iconBlink;
	public boolean rising;
	public boolean flashScreen;
	public boolean menuOpen;
	public boolean closeDialog;
	public boolean dialogVisible;
	public boolean showStatic = true;
	public boolean cameraBounded;
	public boolean cameraPanning;
	public boolean cameraLocked;
	public boolean smoothPan;
	public boolean firstFrame = true;
	public boolean clampCameraY;
	/**
	 * 0 pause menu, 1 playing, 2 level start message, 3 level complete message, 4 finishing, 5
	 * results; the code that sets each value is togglePause, showLevelStart, showLevelComplete and
	 * finishLevel.
	 */
	public byte gameState = 2;
	public byte portraitIndex;
	public byte dialogActionId;
	public byte risingTarget = -1;
	public byte quakeCounter;
	public byte savedState;
	public byte panActionId = -1;
	/**
	 * Clamped to 255 at the start of each level frame; drained while rising and drawn as the
	 * energy bar.
	 */
	public short energy;
	public int viewWidth;
	public int viewHeight;
	public int halfViewWidth;
	public int halfViewHeight;
	public int mapColumns;
	public int mapRows;
	public int mapPixelWidth;
	public int mapHeight;
	/**
	 * Fixed-point horizontal range (10 fractional bits) around the camera, refreshed by
	 * updateCamera; triggerNode places edge spawns just outside it.
	 */
	public int activeLeft;
	public int activeRight;
	/**
	 * Pixel offsets added to world pixels when drawing; updateCamera keeps scrollX in [viewWidth -
	 * mapPixelWidth, 0].
	 */
	public int scrollX;
	public int scrollY;
	/**
	 * Camera focus in fixed point with 10 fractional bits (1024 units per pixel).
	 */
	public int cameraX;
	public int cameraY;
	public int lastCameraX;
	public int lastCameraY;
	/**
	 * Fixed-point step per frame during a pan; 1024 is one pixel.
	 */
	public int panSpeed = 1024;
	public int iconBlinkCount;
	public int frameDelta;
	public int dialogHeight;
	public int dialogPages;
	public int linesPerPage;
	public int dialogPage;
	public int bossMaxHealth;
	public int bossHealth;
	public int lastIndex = -1;
	public long gameTime;
	public long realTime;
	public long scaledTime;
	public long iconBlinkTime;
	public long clockTime;
	public long energyTickTime;
	public long endTime;
	public String dialogScript;
	/**
	 * Each list is a SceneNode head whose next chain holds nodes with the object in item; the head
	 * itself carries no object.
	 */
	public SceneNode projectileList = new SceneNode();
	public SceneNode deferredList = new SceneNode();
	public SceneNode spriteList = new SceneNode();
	public SceneNode enemyShotList = new SceneNode();
	public SceneNode effectList = new SceneNode();
	public SceneNode hazardList = new SceneNode();
	public SceneNode pickupList = new SceneNode();
	public SceneNode allyList = new SceneNode();
	public SceneNode enemyList = new SceneNode();
	/**
	 * Kept sorted by left ascending (see the level constructor), which lets the trigger walk in
	 * updateFrame stop early.
	 */
	public SceneNode tileObjects = new SceneNode();
	/**
	 * Area triggers already fired that the player still stands in; leaving the area releases their
	 * exitActionId.
	 */
	public SceneNode enteredAreas = new SceneNode();
	/**
	 * Objects queued to execute on the next frame; the list is emptied before they run, so
	 * anything they queue waits a further frame.
	 */
	public SceneNode newObjects = new SceneNode();
	/**
	 * Triggers whose counter reached zero in releaseSpawn, executed on the next frame.
	 */
	public SceneNode releasedTriggers = new SceneNode();
	public SceneNode panTargetNode;
	public GameObject panTarget;
	public Character player;
	public Character overlayCharacter;
	public Character underlayCharacter;
	public byte[] dropTypes;
	public byte[] dropValues;
	/**
	 * Indexed [column][row] with row 0 at the bottom, because the loader flips the rows; -1 is an
	 * empty cell.
	 */
	public byte[][] tileMap;
	public byte[] themeTiles;
	public boolean[] solidTiles;
	public boolean[] variantTiles;
	public boolean[] tileFlags;
	public String[] dialogLines;
	public SceneNode[] triggers;
	public SceneNode[] spawnGroups;
	public SceneNode[] levelObjects;
	public Sprite[] tileSprites;
	public Character boss;
	/**
	 * Menu layout and content are static, so a value set here by one instance applies to whichever
	 * instance draws the menu next.
	 */
	public static byte menuLineHeight;
	public static String[] menuItems;
	public static String[] menuText;
	public byte menuId = -1;
	public static int menuSelection;
	public static int menuLastIndex;
	public static boolean menuSelectable;
	public static boolean showBack;
	public static boolean showOk;
	// text ids of each menu; the first entry is the title
	public static final int[][] MENU_ITEMS = {{32, 18, 19, 20, 21, 22, 23, 24}, {18, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {19},
			{23}, {21, 36, 37, 38}, {30}, {22}, {20, 0}, {33, 27, 28, 19, 20, 23, 24}};
	/**
	 * Selection remembered for menus 0 and 8, so returning to them restores the cursor.
	 */
	public int savedSelection;
	public static String packPath;
	/**
	 * The single open pack stream shared by all loaders; packPosition tracks its read offset.
	 */
	public static DataInputStream packStream = null;
	public static String[] packEntryNames;
	public static int[] packEntryOffsets;
	public static int[] packEntrySizes;
	public static int packPosition;
	public static boolean packOpened;
	public static String emptyText = "";

	/**
	 * Ignored inside a level; elsewhere the flag is copied onto the next story screen and shows a
	 * blinking prompt there.
	 */
	public void requestExit()
	{
		if(inLevel)
			return;
		exitRequested = true;
	}

	/**
	 * Deletes and then rewrites the store, because writeSaves only appends; this keeps exactly two
	 * records with ids 1 and 2, the layout loadSaves requires.
	 */
	public static final void deleteSaves()
	{
		try
		{
			RecordStore.deleteRecordStore("all");
		} catch(Exception e){}
		writeSaves();
	}

	/**
	 * Any failure (no store, a record count other than two, or short data) closes the store and
	 * rewrites it from the current in-memory values.
	 */
	public static final void loadSaves()
	{
		RecordStore recordstore = null;
		try
		{
			recordstore = RecordStore.openRecordStore("all", false);
			if(recordstore == null)
				throw new Exception();
			if(recordstore.getNumRecords() != 2)
				throw new Exception();
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordstore.getRecord(1));
			DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
			byte flags = datainputstream.readByte();
			// Only bits 0-1 and 8 of the saved flag byte survive loading.
			GameEngine.settingsFlags = (byte)(flags & 3);
			GameEngine.displayFlag = (byte)(flags & 8);
			GameEngine.unlockedLevels = datainputstream.readByte();
			Sprite.musicMuted = datainputstream.readBoolean();
			GameEngine.characterIndex = datainputstream.readByte();
			datainputstream.close();
			datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(2)));
			// Record 2 holds exactly ten longs in rank order.
			for(int i = 0; i < 10; i++)
				GameEngine.highScores[i] = datainputstream.readLong();

			recordstore.closeRecordStore();
			datainputstream.close();
			datainputstream = null;
		}
		catch(Exception exception)
		{
			try
			{
				if(recordstore != null)
					recordstore.closeRecordStore();
				recordstore = null;
			}
			catch(Exception exception1){}
			deleteSaves();
		}
	}

	/**
	 * Appends two records (settings, then scores), so it must follow a delete; otherwise the count
	 * exceeds two and the next loadSaves discards the data.
	 */
	public static final void writeSaves()
	{
		RecordStore recordstore = null;
		try
		{
			recordstore = RecordStore.openRecordStore("all", true);
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			// Record 1 layout: flag byte, unlocked level count, music-muted boolean, characterIndex
			// byte.
			dataoutputstream.writeByte(GameEngine.settingsFlags | GameEngine.displayFlag);
			dataoutputstream.writeByte(GameEngine.unlockedLevels);
			dataoutputstream.writeBoolean(Sprite.musicMuted);
			dataoutputstream.writeByte(GameEngine.characterIndex);
			byte b[] = bytearrayoutputstream.toByteArray();
			recordstore.addRecord(b, 0, b.length);
			bytearrayoutputstream.close();
			bytearrayoutputstream = null;
			dataoutputstream.close();
			dataoutputstream = null;
			bytearrayoutputstream = new ByteArrayOutputStream();
			dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			for(int i = 0; i < 10; i++)
				dataoutputstream.writeLong(GameEngine.highScores[i]);

			b = bytearrayoutputstream.toByteArray();
			recordstore.addRecord(b, 0, b.length);
			bytearrayoutputstream.close();
			bytearrayoutputstream = null;
			dataoutputstream.close();
			dataoutputstream = null;
			recordstore.closeRecordStore();
			recordstore = null;
		}
		catch(Exception exception)
		{
			try
			{
				if(recordstore != null)
					recordstore.closeRecordStore();
				recordstore = null;
			}
			catch(Exception exception1) { }
		}
	}

	/**
	 * The id picks the startup work: -1 and -2 load data on a thread and then wait on the splash,
	 * 1 loads a level on a thread, and 2 builds the main menu with three still particles. Any
	 * other id (the story and level constructors pass -3) starts nothing here.
	 */
	public GameEngine(byte sceneId)
	{
		screenWidth = GameCanvas.screenWidth;
		screenHeight = GameCanvas.screenHeight;
		switch(stateId = sceneId)
		{
		case -2: 
		case -1: 
			autoStart = true;
			(new Thread(this)).start();
			break;

		case 1: 
			// The loader may replace this instance at once (the ending story), so it is made the
			// current game before the loader starts.
			canvas.game = this;
			(new Thread(this)).start();
			break;

		case 2:
			Sprite.flush();
			allocateParticles(3);
			Sprite.playTrack(0);
			break;
		}
	}

	/**
	 * New arrays start with every life at zero, so the first updateParticles call spawns every
	 * particle.
	 */
	public void allocateParticles(int count)
	{
		particlePositions = new short[count * 2];
		particleLife = new byte[count];
		particleDecay = new byte[count];
		particleSpeed = new byte[count];
	}

	/**
	 * Advances one frame of whichever screen this instance is. Time inside a level moves in fixed
	 * 60 ms steps, not wall-clock time.
	 */
	public void updateFrame()
	{
		// Runs the loader on this thread and ends the frame without other updates.
		if(runPending)
		{
			runPending = false;
			inFrameRun = true;
			run();
			inFrameRun = false;
			return;
		}
		long now = System.currentTimeMillis();
		// A shared static blink toggling every 200 ms of wall time drives all blinking prompts.
		if(now - blinkTime > 200L)
		{
			blinkTime = now;
			blinkOn = !blinkOn;
		}
		if(!inLevel)
		{
			// The loading thread replaces this instance when done; until then there is nothing to
			// update.
			if(stateId == 1)
				return;
			if(stateId == -1 || stateId == -2)
			{
				if(loadingDone)
				{
					// The intro story is shown once per session; when it ends it builds a new -1
					// screen, which comes back here and moves on to the title.
					if(!introShown)
					{
						introShown = true;
						GameEngine story = new GameEngine((byte)1, true);
						story.exitRequested = exitRequested;
						canvas.game = story;
						return;
					}
					if(!titleShown)
					{
						// The logo stays for 2 seconds of wall time after loading finishes, then
						// the title shows until any key is pressed.
						if(splashStart == 0L)
							splashStart = now;
						if(now - splashStart > 2000L)
							titleShown = true;
					} else
					if(GameCanvas.state != 0)
					{
						logoSprite = null;
						titleSprite = null;
						GameCanvas.state = 0;
						canvas.game = new GameEngine((byte)2);
					}
				}
				return;
			}
			if(stateId == 2)
			{
				processInputs();
				updateParticles(false);
				menuReady = true;
			}
			// Story screen: particles drift, the text scrolls, and a fade counter closes the
			// screen.
			if(stateId == -3)
			{
				particleSpeedSign = 1;
				particleSpeedRange = 7;
				updateParticles(true);
				boolean finished = false;
				exitRequested = false;
				// Story time advances a fixed 60 per frame, whatever the real frame rate.
				storyTime += 60L;
				// From the start values (level 0, step 1) the first tick sets the level to 1,
				// which only turns the step to -1 and stops the fade. After the scroll ends fading
				// restarts, the next tick drops the level to -1, and the story finishes.
				if(fading && storyTime - fadeTime > 50L)
				{
					fadeTime = storyTime;
					fadeLevel += fadeStep;
					if(fadeLevel <= 0)
					{
						fading = false;
						fadeLevel = -1;
						if(storyType == 1)
							canvas.game = new GameEngine((byte)-1);
						else
						if(storyType == 2)
							finished = true;
					} else
					if(fadeLevel > 0)
					{
						fading = false;
						fadeLevel = 0;
						fadeStep = -1;
					}
				}
				// Since storyTime rises by 60 per frame, the > 70 test passes every second frame:
				// one pixel of scroll per two frames.
				if(storyTime - storyScrollTime > 70L && !storyScrollDone)
				{
					storyScrollTime = storyTime;
					storyScrollY--;
					if(storyScrollY <= storyEndY)
					{
						storyScrollDone = true;
						fading = true;
					}
				}
				// Bit 0x2000 skips the story at once; type 1 returns to the splash flow and type 2
				// goes to the menu through exitLevel, which shows the high scores.
				if((GameCanvas.state & 0x2000) != 0 || finished)
				{
					GameCanvas.state = 0;
					switch(storyType)
					{
					case 1:
						canvas.game = new GameEngine((byte)-1);
						break;

					case 2:
						canvas.game = new GameEngine((byte)2);
						exitLevel(true);
						break;
					}
				}
			}
		} else
		{
			// Input held from the previous screen is discarded on a level's first frame.
			if(firstFrame)
			{
				exitRequested = false;
				GameCanvas.state = 0;
			}
			// Health values are copied each frame for the boss bar drawn in paint.
			if(boss != null && trackBoss)
			{
				bossMaxHealth = boss.maxHealth;
				bossHealth = boss.health;
			}
			// Freezes the level until a key arrives; the key only clears the flag, and paint shows
			// a blinking prompt meanwhile.
			if(exitRequested)
			{
				if(GameCanvas.state != 0)
				{
					GameCanvas.state = 0;
					exitRequested = false;
				}
				return;
			}
			if(stateId == 0)
				return;
			// Fixed 60 ms per frame; slowDelta is a third of it and is used while rising.
			int delta = 60;
			int slowDelta = delta / 3;
			clockTime += delta;
			boolean running = !cutsceneActive && gameState == 1;
			if(menuOpen)
			{
				processInputs();
				return;
			}
			// Runs once: records the level, opens the results menu and stamps endTime for the
			// 2-second delay below.
			if(gameState == 4)
			{
				gameState = 5;
				setMenuState((byte)5);
				GameObject.recordLevel(this);
				endTime = clockTime;
			}
			// During the first 2 seconds of results the world keeps updating with input cleared;
			// after that only the menu gets input.
			if(gameState == 5)
			{
				running = true;
				if(clockTime - endTime > 2000L)
				{
					processInputs();
					return;
				}
				GameCanvas.state = 0;
			}
			// Bit 0x80 pauses in any state except the start and complete messages.
			if(gameState != 3 && gameState != 2 && (GameCanvas.state & 0x80) != 0)
			{
				togglePause();
				return;
			}
			if(!running)
			{
				int keys = GameCanvas.state;
				switch(gameState)
				{
				case 2:
					if(clockTime - endTime > 3000L || keys != 0)
					{
						gameState = 1;
						GameCanvas.state = 0;
					}
					break;

				// Any key on the complete message adds the bonus to the score and leaves through
				// exitLevel with scores shown.
				case 3:
					if(keys != 0)
					{
						GameCanvas.state = 0;
						GameObject.totalScore += GameObject.totalBonus;
						exitLevel(true);
						return;
					}
					break;
				}
			}
			boolean energyTick = false;
			// Normally a tick happens every frame (60 > 50); while rising gameTime rises by 20, so
			// ticks come every third frame.
			if(gameTime - energyTickTime > 50L)
			{
				energyTick = true;
				energyTickTime = gameTime;
			}
			if(energy > 255)
				energy = 255;
			// Rising runs game time at one third speed and drains 5 energy per tick; a full 255
			// lasts 51 ticks, about 153 frames, before stopRising.
			if(rising)
			{
				gameTime += slowDelta;
				realTime += delta;
				scaledTime += slowDelta;
				if(energyTick)
				{
					energy -= 5;
					if(energy <= 0)
					{
						energy = 0;
						stopRising();
					}
				}
				updateParticles(true);
			} else
			{
				gameTime += delta;
				realTime += delta;
				scaledTime += delta;
			}
			// Objects see a zero frame delta unless play is running or the complete message shows.
			frameDelta = 0;
			if(running || gameState == 3)
				frameDelta = delta;
			// The lists are copied and cleared before execution, so actions can queue new entries
			// for next frame without the loop visiting them; entries run last-to-first.
			SceneNode created[] = newObjects.getChildren();
			newObjects.clearChildren();
			SceneNode released[] = releasedTriggers.getChildren();
			releasedTriggers.clearChildren();
			if(created != null)
			{
				for(int k = created.length - 1; k >= 0; k--)
					created[k].execute();

			}
			if(released != null)
			{
				for(int k = released.length - 1; k >= 0; k--)
					released[k].execute();

			}
			if(player != null)
			{
				// The trigger tests use the player's horizontal centre and posY.
				int px = player.posX + (player.width >> 1);
				int py = player.posY;
				SceneNode next;
				for(SceneNode node = tileObjects.next; node != null; node = next)
				{
					SceneNode obj = (SceneNode)node.item;
					next = node.next;
					// Because tileObjects is sorted by left, the walk handles every object the
					// player's x has passed. Area objects (kind 1) fire only when the point is
					// inside their rectangle, and other kinds fire as soon as passed. It stops at
					// the first non-area object still ahead, but walks past area objects ahead
					// since later ones can still be in range.
					if(obj.left < px)
					{
						if((obj.kind & 0xf) == 1)
						{
							if(px <= obj.right && py >= obj.top && py <= obj.bottom)
							{
								tileObjects.removeChild(node);
								obj.execute();
								// Area objects that stay active are parked in enteredAreas until
								// the player leaves their rectangle.
								if(obj.mode == 0 && obj.param == -2 || obj.mode == 2)
									enteredAreas.addChild(obj, null);
							}
						} else
						{
							tileObjects.removeChild(node);
							obj.execute();
						}
					} else
					if((obj.kind & 0xf) != 1)
						break;
				}

				for(SceneNode node = enteredAreas.next; node != null; node = next)
				{
					SceneNode obj = (SceneNode)node.item;
					next = node.next;
					if(px < obj.left || px > obj.right || py < obj.top || py > obj.bottom)
					{
						enteredAreas.removeChild(node);
						// Leaving an area releases its exit action once; exitActionId is then set
						// to -1 so it cannot fire again.
						if(obj.exitActionId >= 0)
							releaseSpawn(obj.exitActionId);
						obj.exitActionId = -1;
					}
				}

			}
			if(gameState == 1)
			{
				// On first landing the opening cutscene starts and the player is made visible and
				// held still.
				if(waitingForLanding)
				{
					if(player != null && player.onGround)
					{
						cutsceneActive = true;
						waitingForLanding = false;
						player.visible = true;
						player.velX = 0;
						player.velY = 0;
						player.stunStartTime = 0L;
						player.updateAnimation();
					}
				} else
				{
					// The dialog panel grows by one pixel per frame until 38. At 38, bit 0x2000
					// skips the whole script and bit 0x20 turns the page; when the pages run out
					// nextDialogPage loads the next speaker segment. It returns true once the
					// script is empty, which releases the dialog action.
					if(cutsceneActive && dialogVisible)
					{
						if(dialogHeight == 38)
						{
							showStatic = false;
							boolean advance = false;
							if((GameCanvas.state & 0x2000) != 0)
							{
								advance = true;
								GameCanvas.state = 0;
								dialogPages = 0;
							}
							if((GameCanvas.state & 0x20) != 0)
							{
								GameCanvas.state = 0;
								dialogPage++;
								if(dialogPage == dialogPages)
									advance = nextDialogPage();
							}
							if(advance)
							{
								dialogPages = 0;
								releaseSpawn(dialogActionId);
								dialogActionId = -1;
								dialogHeight--;
							}
						} else
						if((GameCanvas.state & 0x2000) != 0)
						{
							GameCanvas.state = 0;
							dialogHeight = 38;
						} else
						{
							dialogHeight++;
						}
					}
					// While closing, the panel shrinks one pixel per frame (or at once on 0x2000
					// or closeDialog) and hides at zero; static noise returns for the next
					// opening.
					if(!cutsceneActive || closeDialog)
					{
						if(closeDialog)
							dialogHeight = 0;
						if(dialogVisible)
						{
							if(dialogHeight == 0)
							{
								dialogVisible = false;
							} else
							if((GameCanvas.state & 0x2000) != 0)
							{
								GameCanvas.state = 0;
								dialogHeight = 0;
							} else
							{
								dialogHeight--;
							}
							showStatic = true;
						}
					}
				}
			}
			// Play time counts only during free play, not during cutscenes or the wait for
			// landing.
			if(!cutsceneActive && !waitingForLanding && gameState == 1)
				totalPlayTime += delta;
			// Toggles every 150 ms of game time (every third normal frame) for iconBlinkCount
			// toggles and always ends hidden.
			if(iconBlinkCount > 0 && gameTime - iconBlinkTime > 150L)
			{
				iconBlinkTime = gameTime;
				iconBlink = !iconBlink;
				if(--iconBlinkCount == 0)
					iconBlink = false;
			}
			updateList(allyList);
			updateList(enemyList);
			updateList(projectileList);
			updateList(effectList);
			updateList(hazardList);
			// Pickup, sprite and enemy shot lists advance only while playing or on the complete
			// message, so they freeze during the start message and cutscenes.
			if(running || gameState == 3)
			{
				updateList(pickupList);
				updateList(spriteList);
				updateList(enemyShotList);
			}
			// After the update pass every item in the ally and enemy lists gets dead set; the
			// items must be Character instances or the cast fails.
			markDead(allyList);
			markDead(enemyList);
			// Removed objects are destroyed after all lists moved, then the list is emptied for
			// next frame.
			for(SceneNode node = deferredList.next; node != null; node = node.next)
				((GameObject)node.item).destroy();

			deferredList.clearChildren();
			// The camera is updated after all movement so paint uses the scroll for the final
			// positions.
			updateCamera();
			if(firstFrame)
			{
				// The level's music starts on its first frame: track 1 + theme.
				Sprite.playTrack(1 + levelTheme);
				firstFrame = false;
			}
		}
	}

	/**
	 * A dead particle respawns at a random screen point with life 127 and decay 5-9. A live one
	 * moves left by its speed and loses its decay each frame. Example: decay 7 goes 127, 120, ...
	 * 1, then clamps to 0, so it lives 19 updates before respawning.
	 */
	public final void updateParticles(boolean moving)
	{
		for(int p = 0; p < particleLife.length; p++)
		{
			if(particleLife[p] == 0)
			{
				// A zero range is replaced by range 1 with sign 0, which makes respawned particles
				// stationary.
				if(particleSpeedRange == 0)
				{
					particleSpeedRange = 1;
					particleSpeedSign = 0;
				}
				particleLife[p] = 127;
				particlePositions[p * 2] = (short)GameObject.randomMod(screenWidth);
				particlePositions[p * 2 + 1] = (short)GameObject.randomMod(screenHeight);
				particleDecay[p] = (byte)(GameObject.randomMod(5) + 5);
				particleSpeed[p] = moving ? (byte)(particleSpeedSign * (GameObject.randomMod(particleSpeedRange) + particleSpeedRange)) : (byte)0;
			} else
			{
				particlePositions[p * 2] -= particleSpeed[p];
				particleLife[p] -= particleDecay[p];
				if(particleLife[p] < 0)
					particleLife[p] = 0;
			}
		}
	}

	/**
	 * Builds the texts and layout of menu id from MENU_ITEMS and resets the cursor; ids 2, 3, 5
	 * and 6 are read-only text pages whose menuSelection acts as a scroll centre instead.
	 */
	public void setMenuState(byte id)
	{
		// Writes into the shared MENU_ITEMS table so the sound item's text matches the current
		// mute setting.
		if(id == 7)
			MENU_ITEMS[id][1] = Sprite.musicMuted ? 26 : 25;
		textWidth = screenWidth - 10;
		menuLineHeight = (byte)(smallFont.getHeight() + 3);
		// Example: screen height 208 and font height 13 give a line height of 16 and (208 - 20 -
		// 16) / 16 - 2 = 8.
		visibleLines = (screenHeight - 20 - menuLineHeight) / menuLineHeight - 2;
		menuId = id;
		menuSelectable = true;
		showOk = true;
		showBack = id != 0;
		menuSelection = 0;
		int items[] = MENU_ITEMS[id];
		int count = items.length;
		menuItems = new String[count];
		menuText = null;
		for(int k = 0; k < count; k++)
			menuItems[k] = SceneNode.getText(items[k]);

		// Entry 0 is the title, so the last selectable index is count - 2; the main menu's 8
		// entries give indices 0-6.
		menuLastIndex = count - 2;
		if(id == 0 || id == 8)
		{
			menuSelection = savedSelection;
			savedSelection = 0;
		}
		if(id == 4)
		{
			// The character menu opens on the current choice and has no back button.
			menuSelection = characterIndex;
			showBack = false;
		}
		if(id == 6)
		{
			menuText = new String[10];
			for(int k = 0; k < 10; k++)
			{
				// Ranks are padded to two digits and scores to eight, e.g. rank 1 with 1234 gives
				// "-01-   00001234".
				String rank = "" + (k + 1);
				if(rank.length() < 2)
					rank = "0" + rank;
				String score = "" + highScores[k];
				while(score.length() < 8)
					score = "0" + score;
				menuText[k] = "-" + rank + "-   " + score;
			}

			showOk = false;
			menuSelectable = false;
			showBack = true;
			menuLastIndex = menuText.length - 1;
		} else
		if(id == 5)
		{
			String text = "\n" + levelName + "\n\n" + SceneNode.getText(29) + ' ';
			long total = GameObject.countObjects(false);
			String line;
			if(total == 0L)
			{
				line = text + "0.0%";
			} else
			{
				// Two decimals via 10-bit fixed point: 3 of 8 gives ratio 38400, whole 37 and
				// fraction 100 * 512 >> 10 = 50, so "37.50%". A one-digit fraction gets a leading
				// zero.
				long ratio = (100L * GameObject.countObjects(true) << 10) / total;
				long whole = ratio >> 10;
				String prefix = text + whole + ".";
				String fraction = "" + (100L * (ratio - (whole << 10)) >> 10);
				if(fraction.length() < 2)
					prefix = prefix + '0';
				line = prefix + fraction + '%';
			}
			menuText = SceneNode.wrapText(line, textWidth, smallFont);
			showBack = false;
			menuSelectable = false;
			showOk = true;
			menuLastIndex = menuText.length - 1;
		} else
		if(id == 3)
		{
			showOk = false;
			menuSelectable = false;
			showBack = true;
			menuText = SceneNode.wrapText(SceneNode.getText(35), textWidth, smallFont);
			menuLastIndex = menuText.length - 1;
		} else
		if(id == 2)
		{
			showOk = false;
			menuSelectable = false;
			showBack = true;
			menuText = SceneNode.wrapText(Sprite.labelText, textWidth, smallFont);
			menuLastIndex = menuText.length - 1;
		}
		// Text pages start scrolled so the first visibleLines + 1 lines fill the view.
		if(!menuSelectable)
			menuSelection = visibleLines >> 1;
		GameCanvas.state = 0;
	}

	public void drawMenu(Graphics g)
	{
		int last = menuLastIndex;
		int y = 5;
		int centerX = screenWidth >> 1;
		if(menuId == 5)
		{
			int height = smallFont.getHeight();
			g.setColor(-15524793);
			g.fillRect(0, y - 5, screenWidth, y + height);
			g.setColor(-1);
			g.drawRect(-1, y - 5, screenWidth + 1, y + height);
		}
		g.setColor(-6511947);
		g.drawString(menuItems[0], centerX, y, Graphics.TOP | Graphics.HCENTER);
		int lineY = y + (menuLineHeight + 10);
		int offset = 1;
		int color = 7825015;
		// Item lists skip the title at index 0 by offset 1; text pages index menuText directly.
		String lines[] = menuItems;
		if(!menuSelectable)
		{
			offset = 0;
			color = 15654382;
			lines = menuText;
		}
		int first = menuSelection - (visibleLines >> 1);
		if(last - menuSelection < visibleLines >> 1)
			first = last - visibleLines;
		if(first < 0)
			first = 0;
		int end = first + visibleLines;
		if(end > last)
			end = last;
		for(int k = first; k <= end; k++)
		{
			if(k == menuSelection && menuSelectable)
				g.setColor(-1);
			else
				g.setColor(color);
			g.drawString(lines[offset + k], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
			lineY += menuLineHeight;
		}

		if(showOk)
		{
			Sprite icon = Sprite.spriteTable[22][0];
			icon.draw(g, 5, screenHeight - icon.height - 2);
		}
		if(showBack)
		{
			Sprite icon = Sprite.spriteTable[22][1];
			icon.draw(g, screenWidth - icon.width - 5, screenHeight - icon.height - 2);
		}
		Sprite arrows[] = Sprite.spriteTable[0];
		// The up arrow shows when lines are hidden above, the down arrow when the window ends
		// before the last line.
		if(first > 0)
			arrows[1].draw(g, centerX - (arrows[1].width >> 1), 10 + menuLineHeight + 5 - arrows[0].height - 3);
		if(end != last)
			arrows[0].draw(g, centerX - (arrows[0].width >> 1), lineY + 1);
	}

	/**
	 * Reads and clears the input bits once, moves the cursor, then handles OK/back or runs the
	 * selected item's action.
	 */
	public void processInputs()
	{
		// Lazily builds the pause menu (8) in a level or the main menu (0) elsewhere on first
		// call.
		if(menuId == -1)
			setMenuState(inLevel ? (byte)8 : (byte)0);
		int keys = GameCanvas.state;
		GameCanvas.state = 0;
		int step = 0;
		if((keys & 2) != 0)
			step = -1;
		else
		if((keys & 4) != 0)
			step = 1;
		if(step != 0)
		{
			int half = visibleLines >> 1;
			if(menuSelectable)
			{
				// Wraps around: with 7 items, index 0 stepping -1 gives (0 - 1 + 7) % 7 = 6.
				menuSelection = (menuSelection + step + menuLastIndex + 1) % (menuLastIndex + 1);
			} else
			{
				// Text pages clamp the scroll centre so the window never runs past either end.
				menuSelection += step;
				if(menuSelection < half)
					menuSelection = half;
				if(menuSelection > menuLastIndex - half)
					menuSelection = menuLastIndex - half;
			}
		}
		// Taken when no select bit (0x20 or 0x40) is down, or on any read-only page.
		if((keys & 0x20) == 0 && (keys & 0x40) == 0 || !menuSelectable)
		{
			if(((keys & 0x40) != 0 || (keys & 0x20) != 0) && showOk)
			{
				// OK on the results page frees the level and loads the next one.
				if(menuId == 5)
				{
					unloadLevel();
					currentLevel++;
					new GameEngine((byte)1);
				} else
				{
					setMenuState((byte)0);
				}
			}
			if((keys & 0x80) != 0 && showBack)
			{
				if(inLevel)
				{
					if(menuId == 8)
						togglePause();
					else
						setMenuState((byte)8);
				} else
				{
					setMenuState((byte)0);
				}
			}
			return;
		}
		// +1 skips the title entry to get the text id that identifies the action.
		int action = MENU_ITEMS[menuId][menuSelection + 1];
		if(menuId == 0 || menuId == 8)
			savedSelection = menuSelection;
		// Level menu: starts the chosen level with 2 lives and fresh stats.
		if(menuId == 1)
		{
			lives = 2;
			currentLevel = (byte)menuSelection;
			GameObject.resetStats();
			new GameEngine((byte)1);
			return;
		}
		// The character menu saves the choice and returns to the main menu; its text ids match no
		// case below.
		if(menuId == 4)
		{
			characterIndex = menuSelection;
			deleteSaves();
			setMenuState((byte)0);
		}
		switch(action)
		{
		case 18:
			setMenuState((byte)1);
			// With only one level unlocked, the level menu is bypassed and level 0 starts at once.
			if(unlockedLevels < 2)
			{
				lives = 2;
				currentLevel = 0;
				GameObject.resetStats();
				new GameEngine((byte)1);
				return;
			}
			// Limits the level menu to the unlocked levels.
			menuLastIndex = unlockedLevels - 1;
			break;

		case 19:
			setMenuState((byte)2);
			break;

		// The toggle is saved and then falls into case 20 to rebuild the sound menu with the new
		// text.
		case 25:
		case 26:
			Sprite.musicMuted = !Sprite.musicMuted;
			Sprite.stopMusic();
			Sprite.resumeMusic();
			deleteSaves();
			// falls through to reopen the sound menu
		case 20:
			setMenuState((byte)7);
			break;

		case 21:
			setMenuState((byte)4);
			break;

		// Returns at once, skipping the selection save below.
		case 22:
			setMenuState((byte)6);
			return;

		case 23:
			setMenuState((byte)3);
			break;

		case 24:
			MainMidlet.quit();
			break;

		// Injects bit 0x80 so the next processInputs call treats it as back, which in menu 8 calls
		// togglePause.
		case 27:
			GameCanvas.state = 128;
			break;

		// Abandons the level without the high score screen.
		case 28:
			GameObject.recordLevel(this);
			exitLevel(false);
			return;
		}
	}

	public String getPlayerName()
	{
		return SceneNode.getText(36 + characterIndex);
	}

	/**
	 * Frame index = last - life * last / 128. With 6 frames, life 127 gives index 1, life 64 gives
	 * index 3 and life 0 gives index 5.
	 */
	public void drawParticles(Graphics g)
	{
		int lastFrame = particleFrames.length - 1;
		for(int p = 0; p < particleLife.length; p++)
			Sprite.spriteTable[14][particleFrames[lastFrame - particleLife[p] * lastFrame / 128]].draw(g, particlePositions[p * 2], particlePositions[p * 2 + 1]);

	}

	/**
	 * Draws the current screen: the level view with HUD, dialog and overlays when inLevel,
	 * otherwise the story, splash, menu or loading screen.
	 */
	public void paint(Graphics g)
	{
		if(inLevel)
		{
			// Black screen with only a blinking prompt while a level waits for a key.
			if(exitRequested)
			{
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if(blinkOn)
				{
					g.setColor(-1);
					g.drawString(SceneNode.getText(44), screenWidth >> 1, screenHeight - smallFont.getHeight() - 2 - 12, Graphics.TOP | Graphics.HCENTER);
				}
				return;
			}
			if(stateId == 0 || player == null)
				return;
			if(gameState == 0)
			{
				g.setColor(-15524793);
				g.fillRect(0, 0, viewWidth, viewHeight);
				g.setFont(smallFont);
				drawMenu(g);
				return;
			}
			// Rising replaces the sky and backdrops with a plain fill and particles; the sky band
			// moves up with the dialog panel.
			if(rising)
			{
				g.setColor(-15524793);
				g.fillRect(0, 0, viewWidth, viewHeight);
				drawParticles(g);
			} else
			{
				g.setColor(Sprite.skyColor);
				int top = Sprite.skyTop - dialogHeight;
				g.fillRect(0, top, GameCanvas.screenWidth, Sprite.skyBottom - Sprite.skyTop);
			}
			// Visible tile range from the scroll offset, 16-pixel tiles.
			short firstColumn = (short)(-scrollX / 16);
			short firstRow = (short)(-scrollY / 16);
			if(firstColumn < 0)
				firstColumn = 0;
			if(firstRow < 0)
				firstRow = 0;
			short lastColumn = (short)(firstColumn + viewWidth / 16);
			short lastRow = (short)(firstRow + viewHeight / 16);
			if(lastColumn >= mapColumns)
			{
				short clampedColumn = (short)(mapColumns - 1);
			}
			if(lastRow >= mapRows - 1)
				lastRow = (short)(mapRows - 2);
			int offsetX;
			// scrollX is never positive after updateCamera, so offsetX is the part of a tile
			// scrolled off the left edge.
			if(scrollX < 0)
				offsetX = scrollX % 16;
			else
				offsetX = scrollX;
			int offsetY;
			if(scrollY < 0)
				offsetY = scrollY % 16;
			else
				offsetY = scrollY;
			// Rows are drawn from the bottom up because row 0 of tileMap is the bottom row.
			int tileY = viewHeight - offsetY - 16 - dialogHeight;
			g.setColor(-256);
			if(!rising)
			{
				if(Sprite.frameSprite != null)
				{
					int backY = viewHeight - Sprite.frameSprite.height - dialogHeight;
					// The backdrop scrolls at one third speed and repeats horizontally; scrollX
					// -300 with width 100 starts it at x 0.
					for(int x = scrollX / 3 % Sprite.frameSprite.width; x < viewWidth; x += Sprite.frameSprite.width)
						Sprite.frameSprite.draw(g, x, backY);

				}
				if(Sprite.panelSprite != null && firstRow <= Sprite.panelSprite.height / 16 + 1)
				{
					// The ground layer moves with the tiles and is placed using the theme's ground
					// offset.
					int groundY = tileY + GameObject.themeGroundOffsets[levelTheme] - (1 - firstRow) * 16;
					for(int x = scrollX % Sprite.panelSprite.width; x < viewWidth; x += Sprite.panelSprite.width)
						Sprite.panelSprite.draw(g, x, groundY);

				}
			}
			for(short row = firstRow; row <= lastRow; row++)
			{
				int x = offsetX;
				short column = firstColumn;
				while(x < viewWidth)
				{
					byte tile;
					if((tile = tileMap[column][row]) != -1)
						tileSprites[tile].drawTile(g, x, tileY);
					x += 16;
					column++;
				}
				tileY -= 16;
			}

			// Draw order sets layering: effects at the back, then the underlay character, pickups,
			// enemies, overlay character, allies, projectiles, sprites and enemy shots.
			drawList(g, effectList);
			if(underlayCharacter != null && underlayCharacter.health != -2)
				underlayCharacter.draw(g, scrollX, -scrollY - dialogHeight);
			drawList(g, pickupList);
			drawList(g, enemyList);
			if(overlayCharacter != null && overlayCharacter.health != -2)
				overlayCharacter.draw(g, scrollX, -scrollY - dialogHeight);
			drawList(g, allyList);
			drawList(g, projectileList);
			drawList(g, spriteList);
			drawList(g, enemyShotList);
			g.setColor(-16777216);
			g.drawRect(12, viewHeight - 3 - 4, 40, 4);
			g.setColor(-1);
			// The energy bar is 39 pixels at 255, so energy 128 fills 128 * 39 / 255 = 19 pixels.
			g.fillRect(13, viewHeight - 3 - 4 + 1, 39, 3);
			g.setColor(energy < 100 ? -43657 : -16776961);
			g.fillRect(13, viewHeight - 3 - 4 + 1, energy * 39 / 255, 3);
			Sprite.spriteTable[5][0].draw(g, 7, viewHeight - 4 - 4);
			if(bossMaxHealth > 0)
			{
				int barX = Sprite.spriteTable[5][0].width + 7 + 40 + 5;
				int barY = viewHeight - 4 - 4;
				int barWidth = viewWidth - 2 - Sprite.spriteTable[22][0].width - barX;
				g.setColor(0, 0, 0);
				g.drawRect(barX, barY, barWidth, 6);
				g.setColor(255, 255, 255);
				g.fillRect(barX + 1, barY + 1, barWidth - 1, 5);
				barWidth--;
				// 8-bit fixed-point ratio: width 60 with health 30 of 120 fills 15 pixels.
				int filled = (barWidth * bossHealth << 8) / bossMaxHealth >> 8;
				g.setColor(204, 34, 153);
				g.fillRect(barX + 1, barY + 1, filled, 5);
			}
			if(dialogVisible)
			{
				g.setColor(-16777216);
				g.fillRect(0, viewHeight - dialogHeight, viewWidth, 2);
				g.setColor(-2434342);
				g.fillRect(0, viewHeight - dialogHeight + 2, viewWidth, dialogHeight - 2);
				// While the panel slides, the portrait box shows random noise instead of a face.
				if(showStatic)
				{
					// noise in the portrait box while the panel slides
					if(dialogHeight > 6)
					{
						int lineY = viewHeight - dialogHeight + 4;
						int bottom = viewHeight - 2;
						int left = 2;
						int step = 5;
						int right = 34;
						for(; lineY <= bottom; lineY++)
						{
							for(int x = left; x <= right; x += step)
							{
								int shade = GameObject.randomInt(200);
								if(shade < 0)
									shade = -shade;
								g.setColor(0xff000000 | shade | shade << 16);
								g.drawLine(x, lineY, x + Math.min(step, right - x), lineY);
							}

						}

					}
				} else
				{
					// Maps portraitIndex to a sprite set: index 0 uses miscSprites[6] and index k
					// >= 1 uses miscSprites[2 + k]; e.g. 2 gives miscSprites[4].
					int portrait = 1 + portraitIndex;
					if(portrait == 1)
						portrait = GameObject.randomInt(5) == 1 ? 0 : 1;
					if(portrait <= 1)
						portrait = 3;
					else
						portrait -= 2;
					int boxY = viewHeight - dialogHeight + 4;
					int boxX = 2;
					Sprite face = Sprite.miscSprites[3 + portrait][0];
					g.setColor(121, 64, 141);
					g.fillRect(boxX, boxY, 32, 32);
					g.setColor(0);
					g.drawRect(boxX, boxY, 32, 32);
					face.draw(g, boxX + (32 - face.width >> 1) + 1, boxY + (32 - face.height >> 1));
					if(dialogPages > 0)
					{
						g.setColor(-16777216);
						g.setFont(smallFont);
						int height = smallFont.getHeight();
						// Shows the linesPerPage lines of the current page; the last page may be
						// short.
						int line = linesPerPage * dialogPage;
						int endLine = line + linesPerPage;
						if(endLine > dialogLines.length)
							endLine = dialogLines.length;
						int textY = viewHeight - dialogHeight + height / 2 + 4;
						int textX = 38;
						for(; line < endLine; line++)
						{
							g.drawString(dialogLines[line], textX, textY - 1, Graphics.TOP | Graphics.LEFT);
							textY += height;
						}

						String skipHint = SceneNode.getText(56) + SceneNode.getText(42);
						String nextHint = SceneNode.getText(52) + SceneNode.getText(43);
						g.setColor(0);
						// Each hint is drawn in black one pixel off and then in white, giving a
						// shadow.
						g.drawString(skipHint, 3, screenHeight - dialogHeight - height + 2 - 1, Graphics.TOP | Graphics.LEFT);
						g.drawString(nextHint, screenWidth - pauseIcon.width - 2, screenHeight - dialogHeight - height + 2 - 1, Graphics.TOP | Graphics.RIGHT);
						g.setColor(-1);
						g.drawString(skipHint, 2, screenHeight - dialogHeight - height + 2 - 1 - 1, Graphics.TOP | Graphics.LEFT);
						g.drawString(nextHint, screenWidth - pauseIcon.width - 2 - 1, screenHeight - dialogHeight - height + 2 - 1 - 1, Graphics.TOP | Graphics.RIGHT);
					}
				}
			}
			if(iconBlink)
			{
				Sprite alert = Sprite.cursorSprite;
				// The shift binds after the subtraction, so the icon is centred vertically.
				alert.draw(g, viewWidth - alert.width - 5, viewHeight - alert.height >> 1);
			}
			// A flash lasts exactly one painted frame.
			if(flashScreen)
			{
				flashScreen = false;
				g.setColor(-1);
				g.fillRect(0, 0, viewWidth, viewHeight);
			}
			String message = null;
			boolean showPrompt = false;
			switch(gameState)
			{
			case 0:
			case 5:
				// Results appear only after the 2-second delay that updateFrame also waits for.
				if(gameState != 0 && clockTime - endTime <= 2000L)
					break;
				Sprite.drawOverlay(g, screenWidth, screenHeight);
				g.setFont(smallFont);
				drawMenu(g);
				break;

			case 2:
				showPrompt = true;
				message = SceneNode.getText(45);
				break;

			case 3:
				message = SceneNode.getText(46);
				showPrompt = true;
				break;
			}
			if(message != null)
			{
				String lines[] = SceneNode.wrapText(message, screenWidth - 10, largeFont);
				int height = smallFont.getHeight();
				g.setFont(smallFont);
				// The shift applies to the whole difference, centring the block of lines.
				int textY = screenHeight - (height + 2) * lines.length >> 1;
				for(int k = 0; k < lines.length; k++)
				{
					Sprite.drawOutlinedText(g, lines[k], screenWidth >> 1, textY);
					textY += 2 + height;
				}

			}
			if(blinkOn && showPrompt)
			{
				g.setColor(0);
				g.drawString(SceneNode.getText(44), (screenWidth >> 1) + 1, screenHeight - smallFont.getHeight() - 2 - 12 + 1, Graphics.TOP | Graphics.HCENTER);
				g.setColor(-1);
				g.drawString(SceneNode.getText(44), screenWidth >> 1, screenHeight - smallFont.getHeight() - 2 - 12, Graphics.TOP | Graphics.HCENTER);
			}
			// The pause icon sits above the dialog panel and shows only during play.
			if(gameState == 1)
			{
				Sprite icon = pauseIcon;
				icon.draw(g, screenWidth - icon.width - 1, screenHeight - icon.height - dialogHeight - 1);
			}
		} else
		{
			g.setFont(smallFont);
			switch(stateId)
			{
			case -3:
				{
					// A 50-pixel text box centred in the area above the bottom prompt bar; the
					// text is clipped to it.
					int boxTop = screenHeight - storyLineHeight - 50 >> 1;
					int boxBottom = boxTop + 50;
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					if(exitRequested)
					{
						if(blinkOn)
						{
							g.setColor(-1);
							g.drawString(SceneNode.getText(44), screenWidth >> 1, screenHeight - smallFont.getHeight() - 2 - 12, Graphics.TOP | Graphics.HCENTER);
						}
						return;
					}
					drawParticles(g);
					g.setColor(-15524793);
					g.fillRect(0, boxTop, screenWidth, 51);
					g.setColor(-1);
					g.drawRect(-1, boxTop, screenWidth + 1, 51);
					g.setClip(0, boxTop, screenWidth, 50);
					g.setFont(smallFont);
					if(!storyScrollDone)
					{
						int centerX = screenWidth >> 1;
						int lineY = storyScrollY;
						int line = 0;
						for(; lineY < screenHeight && line < storyLines.length; lineY += storyLineHeight, line++)
						{
							// Only lines overlapping the box are drawn; the loop ends at the
							// screen bottom or the last line.
							if(lineY > boxTop - storyLineHeight && lineY < boxBottom)
							{
								g.setColor(-1);
								g.drawString(storyLines[line], centerX, lineY - 1, Graphics.TOP | Graphics.HCENTER);
							}
						}

					}
					g.setClip(0, 0, screenWidth, screenHeight);
					int barY = screenHeight - storyLineHeight;
					g.setColor(-1);
					g.drawLine(0, barY - 1, screenWidth, barY - 1);
					g.setColor(-11202219);
					g.fillRect(0, barY + 1, screenWidth, screenHeight - barY + 1);
					if(blinkOn)
					{
						barY--;
						// The prompt's %B placeholder is filled with text 52.
						String prompt = SceneNode.replace(SceneNode.getText(41), "%B", SceneNode.getText(52));
						g.setColor(0);
						g.drawString(prompt, (screenWidth >> 1) - 1, barY + 4 - 1, Graphics.TOP | Graphics.HCENTER);
						g.setColor(-1);
						g.drawString(prompt, screenWidth >> 1, barY + 3 - 1, Graphics.TOP | Graphics.HCENTER);
					}
					return;
				}

			case -2:
			case 0:
			case 1:
				break;

			case -1:
				if(loadingDone)
				{
					if(titleShown)
					{
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						titleSprite.draw(g, screenWidth - titleSprite.width >> 1, screenHeight - titleSprite.height >> 1);
						if(blinkOn)
						{
							g.setColor(-1);
							g.drawString(SceneNode.getText(44), screenWidth >> 1, screenHeight - smallFont.getHeight() - 12, Graphics.TOP | Graphics.HCENTER);
						}
					} else
					{
						g.setColor(-1);
						g.fillRect(0, 0, screenWidth, screenHeight);
						logoSprite.draw(g, screenWidth - logoSprite.width >> 1, screenHeight - logoSprite.height >> 1);
					}
					return;
				}
				break;

			case 2:
				if(!menuReady)
					return;
				g.setColor(18, 28, 70);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawParticles(g);
				drawMenu(g);
				return;

			default:
				return;
			}
			// Loading screen for ids -2, 0 and 1, and for -1 before loading finishes.
			if(stateId == 1)
				g.setColor(-15524793);
			else
				g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(-1);
			g.drawString(GameCanvas.loadingText, screenWidth >> 1, (screenHeight >> 1) - 1, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public static void releasePack()
	{
		closePackStream();
		packEntryNames = null;
		packEntryOffsets = null;
		packEntrySizes = null;
	}

	/**
	 * Pack header: short headerSize, short count, then per entry a UTF name, an int offset
	 * relative to headerSize and a short size. Offsets are stored absolute. Setting packPosition
	 * to headerSize holds only if headerSize counts every byte of this table. Errors are
	 * swallowed, so the entry arrays can be missing.
	 */
	public static void openPack(String name)
	{
		try
		{
			packPath = "/" + name + ".pak";
			closePackStream();
			// The path is absolute, so this class only supplies the resource loader.
			packStream = new DataInputStream(GameEngine.class.getResourceAsStream(packPath));
			short headerSize = packStream.readShort();
			short count = packStream.readShort();
			packEntryNames = new String[count];
			packEntryOffsets = new int[count];
			packEntrySizes = new int[count];
			for(int k = 0; k < count; k++)
			{
				packEntryNames[k] = packStream.readUTF();
				packEntryOffsets[k] = packStream.readInt() + headerSize;
				packEntrySizes[k] = packStream.readShort();
			}

			packPosition = headerSize;
		} catch(Exception e) {}
	}

	/**
	 * Loader, on its own thread or from updateFrame. Startup ids read every game table once and
	 * then show the menu or mark loading done. Other ids unlock progress and build the level for
	 * currentLevel.
	 */
	public void run()
	{
		if(stateId != -3)
		{
			if(stateId == 0 || stateId == -1 || stateId == -2)
			{
				// Tables are loaded only while spriteTable is still null, so a second startup
				// pass skips straight to the hand-off.
				if(Sprite.spriteTable == null)
				{
					try
					{
						if(!packOpened)
						{
							packOpened = true;
							openPack("all");
						}
						if(GameObject.playerStats == null)
						{
							DataInputStream in = new DataInputStream(openResource("1.dat"));
							GameObject.loadData(in);
							in.close();
						}
						// 2.dat is one sequential stream; the reads must stay in exactly this
						// order to match the file.
						DataInputStream in = new DataInputStream(openResource("2.dat"));
						levelFiles = new String[in.readByte()];
						for(int k = 0; k < levelFiles.length; k++)
							levelFiles[k] = in.readUTF();

						GameObject.unitBoxes = SceneNode.readBytes(in);
						GameObject.typeFrameIndex = SceneNode.readBytes(in);
						GameObject.typeBytes = SceneNode.readBytes(in);
						GameObject.sinTable = readInts(in);
						GameObject.killScores = readShortArrays(in);
						GameObject.deathKinds = SceneNode.readBytes(in);
						GameObject.unitMuzzles = SceneNode.readBytes(in);
						GameObject.muzzleJitter = readShorts(in);
						GameObject.bonusTable = readInts(in);
						GameObject.thresholds = readInts(in);
						GameObject.shortTableB = readShorts(in);
						GameObject.hitActions = SceneNode.readBytes(in);
						GameObject.walkerFrames = SceneNode.readBytes(in);
						GameObject.muzzleFrames = readByteArrays(in);
						GameObject.pickupTable = SceneNode.readBytes(in);
						GameObject.timeTable = readLongs(in);
						GameObject.fireWhileHeld = readBooleans(in);
						GameObject.headFrames = SceneNode.readBytes(in);
						GameObject.tableI = SceneNode.readBytes(in);
						GameObject.tableJ = SceneNode.readBytes(in);
						surfaceTiles = SceneNode.readBytes(in);
						tileVariantsTheme0 = readBooleans(in);
						solidTilesTheme0 = readBooleans(in);
						tileFlagsTheme0 = readBooleans(in);
						tileDataTheme0 = SceneNode.readBytes(in);
						tileVariantsTheme3 = readBooleans(in);
						solidTilesTheme3 = readBooleans(in);
						tileFlagsTheme3 = readBooleans(in);
						tileDataTheme3 = SceneNode.readBytes(in);
						characterPortraits = SceneNode.readBytes(in);
						partnerIndices = SceneNode.readBytes(in);
						themeTileVariants[0] = tileVariantsTheme0;
						themeTileVariants[3] = tileVariantsTheme3;
						themeSolidTiles[0] = solidTilesTheme0;
						themeSolidTiles[3] = solidTilesTheme3;
						themeTileData[0] = tileDataTheme0;
						themeTileData[3] = tileDataTheme3;
						themeTileFlags[0] = tileFlagsTheme0;
						themeTileFlags[3] = tileFlagsTheme3;
						GameObject.damages = SceneNode.readBytes(in);
						GameObject.speeds = SceneNode.readBytes(in);
						GameObject.decays = SceneNode.readBytes(in);
						GameObject.weapon19Frames = SceneNode.readBytes(in);
						GameObject.sparksLeft = SceneNode.readBytes(in);
						GameObject.sparksRight = SceneNode.readBytes(in);
						GameObject.headOffsets = readIntArrays(in);
						GameObject.headOffsetsType2 = readIntArrays(in);
						GameObject.tableC = SceneNode.readBytes(in);
						GameObject.weaponIcons = SceneNode.readBytes(in);
						GameObject.tableE = SceneNode.readBytes(in);
						GameObject.knockedLeftFrames = SceneNode.readBytes(in);
						GameObject.knockedRightFrames = SceneNode.readBytes(in);
						GameObject.weaponShots = SceneNode.readBytes(in);
						GameObject.gunStateDelays = readInts(in);
						GameObject.tableH = readInts(in);
						GameObject.themeGroundOffsets = SceneNode.readBytes(in);
						GameObject.tableN = SceneNode.readBytes(in);
						int stateCount = 29;
						int slotCount = 12;
						// 29 states by 12 slots. Slots 0-3 always share the first array, and mask
						// bit 12 also shares it into slots 6-9. Each set bit 0-11 then reads a
						// separate array for that slot, e.g. mask 0x1005 shares eight slots and
						// then replaces 0 and 2.
						byte animations[][][] = new byte[stateCount][slotCount][];
						for(int s = 0; s < stateCount; s++)
						{
							short mask = in.readShort();
							byte shared[] = SceneNode.readBytes(in);
							if((mask & 1 << slotCount) != 0)
							{
								animations[s][8] = shared;
								animations[s][6] = shared;
								animations[s][9] = shared;
								animations[s][7] = shared;
							}
							animations[s][1] = shared;
							animations[s][0] = shared;
							animations[s][3] = shared;
							animations[s][2] = shared;
							for(int slot = 0; slot < slotCount; slot++)
							{
								if((mask & 1 << slot) != 0)
									animations[s][slot] = SceneNode.readBytes(in);
							}

						}

						GameObject.animationSets = animations;
						in.close();
						Sprite.loadSpriteData();
						Sprite.loadSpriteTable();
						pauseIcon = Sprite.spriteTable[0][0];
						Sprite.loadMusic();
						Sprite.playTrack(0);
						closePackStream();
						// Only on the first load the logo and title are taken from the misc pack
						// and their slots cleared, leaving them reachable only through the
						// statics.
						if(firstLoad)
						{
							firstLoad = false;
							closePackStream();
							openPack("misc");
							Sprite.loadSpriteSet(0, Sprite.miscSprites, "m");
							Sprite.loadSpriteSet(10, Sprite.miscSprites, "m");
							closePackStream();
							releasePack();
							logoSprite = Sprite.miscSprites[0][0];
							titleSprite = Sprite.miscSprites[10][0];
							Sprite.miscSprites[0] = null;
							Sprite.miscSprites[10] = null;
						}
					} catch(Exception e) {}
				}
				closePackStream();
				// The splash path waits for updateFrame to see loadingDone; other startup ids go
				// straight to the menu.
				if(!autoStart)
					canvas.game = new GameEngine((byte)2);
				else
					loadingDone = true;
				return;
			}
			if(currentLevel + 1 >= unlockedLevels)
			{
				// Entering level index 10 shows the ending story instead of loading a level.
				if(currentLevel == 10)
				{
					GameEngine ending = new GameEngine((byte)2, true);
					ending.exitRequested = exitRequested;
					canvas.game = ending;
					return;
				}
				unlockedLevels = (byte)(currentLevel + 1);
				deleteSaves();
			}
			try
			{
				// Levels 0-4 use the env1 pack, later ones env2.
				if(currentLevel < 5)
					openPack("env1");
				else
					openPack("env2");
				// Level header: skipped byte, name text id, skipped byte, theme, skipped byte; the
				// map follows and is read by the level constructor.
				DataInputStream in = new DataInputStream(openResource("_" + levelFiles[currentLevel]));
				in.readByte();
				byte nameId = in.readByte();
				in.readByte();
				levelName = SceneNode.getText(nameId);
				levelTheme = in.readByte();
				in.readByte();
				Runtime.getRuntime().gc();
				GameEngine level = new GameEngine(in);
				canvas.game = level;
			} catch(Exception e) {}
		}
	}

	/**
	 * The count is one signed byte, so at most 127 values; a count of zero or less returns null
	 * instead of an array.
	 */
	public static short[] readShorts(DataInputStream in) throws Exception
	{
		short values[] = null;
		byte count = in.readByte();
		if(count > 0)
		{
			values = new short[count];
			for(int k = 0; k < count; k++)
				values[k] = in.readShort();

		}
		return values;
	}

	public static int[] readInts(DataInputStream in) throws Exception
	{
		int values[] = null;
		byte count = in.readByte();
		if(count > 0)
		{
			values = new int[count];
			for(int k = 0; k < count; k++)
				values[k] = in.readInt();

		}
		return values;
	}

	public static long[] readLongs(DataInputStream in) throws Exception
	{
		long values[] = null;
		byte count = in.readByte();
		if(count > 0)
		{
			values = new long[count];
			for(int k = 0; k < count; k++)
				values[k] = in.readLong();

		}
		return values;
	}

	public static boolean[] readBooleans(DataInputStream in) throws Exception
	{
		boolean values[] = null;
		byte count = in.readByte();
		if(count > 0)
		{
			values = new boolean[count];
			for(int k = 0; k < count; k++)
				values[k] = in.readBoolean();

		}
		return values;
	}

	/**
	 * Each inner array comes from readInts, so an entry can be null when its count is zero.
	 */
	public static int[][] readIntArrays(DataInputStream in) throws Exception
	{
		byte count = in.readByte();
		int values[][] = new int[count][];
		for(int k = 0; k < count; k++)
			values[k] = readInts(in);

		return values;
	}

	public static byte[][] readByteArrays(DataInputStream in) throws Exception
	{
		byte count = in.readByte();
		byte values[][] = new byte[count][];
		for(int k = 0; k < count; k++)
			values[k] = SceneNode.readBytes(in);

		return values;
	}

	public static short[][] readShortArrays(DataInputStream in) throws Exception
	{
		byte count = in.readByte();
		short values[][] = new short[count][];
		for(int k = 0; k < count; k++)
			values[k] = readShorts(in);

		return values;
	}

	public static ByteArrayInputStream openResource(String name) throws Exception
	{
		return new ByteArrayInputStream(readResource(name));
	}

	/**
	 * Finds the entry by name and reads its bytes. The stream only moves forward, so it skips
	 * ahead from packPosition. Example: position 500 with an entry at 300 reopens the file and
	 * skips 300. Returns null for an unknown name.
	 */
	public static byte[] readResource(String name) throws Exception
	{
		for(int k = 0; k < packEntryNames.length; k++)
		{
			if(name.equals(packEntryNames[k]))
			{
				// the pack is read sequentially; reopen it to go backwards
				if(packEntryOffsets[k] < packPosition || packStream == null)
				{
					closePackStream();
					packStream = new DataInputStream(GameEngine.class.getResourceAsStream(packPath));
					packPosition = 0;
				}
				packStream.readFully(new byte[packEntryOffsets[k] - packPosition]);
				byte data[] = new byte[packEntrySizes[k]];
				packPosition = packEntryOffsets[k] + packEntrySizes[k];
				packStream.readFully(data);
				return data;
			}
		}

		return null;
	}

	/**
	 * Resets packPosition to 0 so the next read reopens the file from the start.
	 */
	public static void closePackStream()
	{
		if(packStream != null)
		{
			try
			{
				packStream.close();
				packStream = null;
				packPosition = 0;
			} catch(Exception e) {}
		}
	}

	/**
	 * this((byte)-3) starts no thread, so the story is ready at once. Type 1 is the intro, whose
	 * text is freed after wrapping since it is shown once; type 2 is the ending.
	 */
	public GameEngine(byte type, boolean story)
	{
		this((byte)-3);
		Sprite.playTrack(0);
		storyType = type;
		allocateParticles(20);
		switch(type)
		{
		case 1:
			prepareStory(39);
			SceneNode.texts[39] = null;
			break;

		case 2:
			prepareStory(40);
			break;
		}
	}

	/**
	 * The text starts 5 pixels below the 50-pixel box and scrolls until the line after the last
	 * one is above the screen top. Example: height 208 and line height 14 give a box top of 72 and
	 * a start of 127; with 10 lines the end is -154.
	 */
	public void prepareStory(int textId)
	{
		storyLines = SceneNode.wrapText(SceneNode.replace(SceneNode.getText(textId), "%U", getPlayerName()), screenWidth - 3 - 3, smallFont);
		storyLineHeight = smallFont.getHeight() + 1;
		storyEndY = -(storyLineHeight * (storyLines.length + 1));
		storyScrollDone = false;
		storyScrollY = (screenHeight - storyLineHeight - 50 >> 1) + 50 + 5;
	}

	/**
	 * Builds a level from the stream after its header: sprites, the tile map, object sections and
	 * the ground scan. Then it queues or sorts the level objects. Any read failure is swallowed
	 * and the rest runs with what was loaded.
	 */
	public GameEngine(DataInputStream in)
	{
		this((byte)-3);
		inLevel = true;
		Character.bossGuard = null;
		Character.carrier = null;
		viewWidth = GameCanvas.screenWidth;
		viewHeight = GameCanvas.screenHeight;
		halfViewWidth = GameCanvas.screenWidth / 2;
		halfViewHeight = GameCanvas.screenHeight / 2;
		try
		{
			SceneNode.engine = this;
			// Besides the level sprites, some levels load extra misc sets, and set 3 +
			// characterIndex is the chosen character's.
			Sprite.loadLevel(currentLevel);
			closePackStream();
			if(currentLevel == 9)
			{
				openPack("env1");
				Sprite.loadSpriteSet(3, Sprite.hudSprites, "o");
				closePackStream();
			}
			openPack("misc");
			String set = "m";
			if(currentLevel == 9)
				Sprite.loadSpriteSet(1, Sprite.miscSprites, set);
			if(currentLevel == 8)
				Sprite.loadSpriteSet(2, Sprite.miscSprites, set);
			Sprite.loadSpriteSet(3 + characterIndex, Sprite.miscSprites, set);
			if(currentLevel == 9)
				Sprite.loadSpriteSet(6, Sprite.miscSprites, set);
			if(currentLevel == 8)
				Sprite.loadSpriteSet(7, Sprite.miscSprites, set);
			if(currentLevel == 3 || currentLevel == 4 || currentLevel == 7 || currentLevel == 8)
				Sprite.loadSpriteSet(8, Sprite.miscSprites, set);
			if(currentLevel == 4 || currentLevel == 6 || currentLevel == 7 || currentLevel == 9)
				Sprite.loadSpriteSet(9, Sprite.miscSprites, set);
			closePackStream();
			releasePack();
			tileSprites = Sprite.bannerSprites;
			variantTiles = themeTileVariants[levelTheme];
			solidTiles = themeSolidTiles[levelTheme];
			themeTiles = themeTileData[levelTheme];
			tileFlags = themeTileFlags[levelTheme];
			// The column count's top bit is masked off.
			mapColumns = in.readShort() & 0x7fff;
			mapRows = in.readShort();
			mapPixelWidth = mapColumns * 16;
			mapHeight = mapRows * 16;
			tileMap = null;
			tileMap = new byte[mapColumns][mapRows];
			// run-length encoded rows, stored top to bottom
			for(int row = 0; row < mapRows; row++)
			{
				for(int column = 0; column < mapColumns; column++)
				{
					// A code with bit 7 set is a run of (code & 0x7f) copies of the next byte:
					// code 0x83 with value 9 at column 4 fills columns 4-6. Otherwise bit 6 is
					// copied into bit 7, so 0x7f becomes -1 (empty) and 0x05 stays 5.
					byte code = in.readByte();
					if((code & 0x80) != 0)
					{
						byte value = in.readByte();
						byte run = (byte)((code & 0x7f) - 1);
						column += run;
						for(; run >= 0; run--)
							tileMap[column - run][mapRows - 1 - row] = value;

					} else
					{
						tileMap[column][mapRows - 1 - row] = (byte)(code | (code & 0x40) << 1);
					}
				}

			}

			// Walking down from the last index, each tile flagged in variantTiles gets the next
			// free index counting down from length - 1. With 20 sprites and flags on 5 and 2,
			// variants[5] = 19 and variants[2] = 18.
			byte variants[] = new byte[tileSprites.length];
			int nextVariant = tileSprites.length - 1;
			for(int t = nextVariant; t >= 0; t--)
			{
				if(variantTiles[t])
				{
					variants[t] = (byte)nextVariant;
					nextVariant--;
				}
			}

			for(int column = 0; column < mapColumns; column++)
			{
				for(int row = mapRows - 1; row >= 0; row--)
				{
					if(tileMap[column][row] == 255)
						tileMap[column][row] = -1;
					byte tile = tileMap[column][row];
					// A solid tile directly below the theme's surface tile (row + 1 is above) is
					// swapped for its variant.
					if(tile != -1 && solidTiles[tile] && row > 0 && row < mapRows - 1 && tileMap[column][row + 1] == surfaceTiles[levelTheme] && variants[tile] > 0)
						tileMap[column][row] = variants[tile];
				}

			}

			// Section counts are signed bytes.
			byte objectCount = in.readByte();
			levelObjects = new SceneNode[objectCount];
			for(int k = 0; k < objectCount; k++)
				levelObjects[k] = new SceneNode(in, (byte)0);

			byte dropCount = in.readByte();
			if(dropCount > 0)
			{
				dropValues = new byte[dropCount];
				dropTypes = new byte[dropCount];
				for(int k = 0; k < dropCount; k++)
				{
					dropTypes[k] = in.readByte();
					dropValues[k] = in.readByte();
				}

			}
			byte groupCount = in.readByte();
			if(groupCount > 0)
			{
				spawnGroups = new SceneNode[groupCount];
				for(int k = 0; k < groupCount; k++)
					spawnGroups[k] = new SceneNode(in, (byte)1);

			}
			byte triggerCount = in.readByte();
			triggers = new SceneNode[triggerCount];
			for(int k = 0; k < triggerCount; k++)
				triggers[k] = new SceneNode(in, (byte)2);

			in.close();
			closePackStream();
			releasePack();
			// Scans rows upward per column. The first solid tile whose cell above is not solid
			// becomes the column's ground height. A solid tile found higher in a column whose last
			// solid tile was uncovered starts a horizontal run, and a SceneNode(start, row, width)
			// is built for that run. Example: solid rows 0-2 and 6 give ground 2 and a run at row
			// 6.
			boolean covered[] = new boolean[mapColumns];
			for(int k = 0; k < mapColumns; k++)
				covered[k] = true;

			GameObject.groundHeights = new byte[mapColumns];
			for(int row = 0; row < mapRows - 1; row++)
			{
				for(int column = 0; column < mapColumns; column++)
				{
					byte tile = tileMap[column][row];
					if(tile != -1 && solidTiles[tile])
					{
						if(!covered[column])
						{
							int start = column;
							column++;
							for(; column < mapColumns; column++)
							{
								byte next = tileMap[column][row];
								if(next == -1 || !solidTiles[next])
									break;
							}

							new SceneNode(start, row, column - start);
							column--;
							continue;
						}
						byte above = tileMap[column][row + 1];
						covered[column] = above != -1 && solidTiles[above];
						if(!covered[column])
							GameObject.groundHeights[column] = (byte)row;
					}
				}

			}

		} catch(Exception e) {}
		GameObject.initLevel(this);
		// Kind 0 objects execute on the first frame. Kinds 1 and 2 are inserted before the first
		// entry whose left is not smaller, keeping tileObjects sorted with equal lefts placing the
		// newer first.
		for(int k = 0; k < levelObjects.length; k++)
		{
			byte kind = (byte)(levelObjects[k].kind & 0xf);
			if(kind == 0)
			{
				queueObject(k);
			} else
			if(kind == 2 || kind == 1)
			{
				int left = levelObjects[k].left;
				SceneNode node;
				for(node = tileObjects.next; node != null && ((SceneNode)node.item).left < left; node = node.next);
				tileObjects.addChild(levelObjects[k], node);
			}
		}

		// 30 particles are kept for the rising background.
		allocateParticles(30);
		System.gc();
		GameCanvas.state = 0;
		exitRequested = false;
	}

	public void queueObject(int index)
	{
		newObjects.addChild(levelObjects[index], null);
	}

	/**
	 * Counts down the trigger's pending requirements; at zero it is queued to execute next frame.
	 * Negative ids are ignored.
	 */
	public void releaseSpawn(int index)
	{
		if(index < 0)
			return;
		if(--triggers[index].state <= 0)
			releasedTriggers.addChild(triggers[index], null);
	}

	/**
	 * updateFrame turns state 4 into the results screen on the next frame.
	 */
	public void finishLevel()
	{
		cutsceneActive = true;
		gameState = 4;
		bossHealth = 0;
	}

	public void spawnPlayer(byte type, byte variant, SceneNode spawn, boolean flag)
	{
		// Only type 0 variant 0 creates the player; the position is converted from fixed point and
		// the camera snaps to it.
		if(type == 0 && variant == 0)
		{
			player = new Character((byte)0, spawn.posX >> 10, spawn.posY >> 10, allyList, (byte)characterIndex);
			player.lives = lives;
			updateCamera();
		}
	}

	public void drawSprites(byte drops[], int x, int y, boolean scatter, SceneNode source)
	{
		if(drops != null)
		{
			// Drops are handled last-to-first; types -1, 0 and 14 produce nothing.
			for(int k = drops.length - 1; k >= 0; k--)
			{
				byte index = drops[k];
				byte type = dropTypes[index];
				byte value = dropValues[index];
				switch(type)
				{
				case -1:
				case 0:
				case 14:
					break;

				case 12:
					{
						// Fixed point with 16384 per 16-pixel tile. It starts 96 pixels left of
						// the active area on that column's ground (column 0's left of the map) and
						// makes 20 effects rising across the view height with shrinking x gaps
						// (90000, 45000, 30000 ...).
						int stepY = (viewHeight << 10) / 20;
						int fx = activeLeft - 98304;
						int fy = (GameObject.groundHeights[fx < 0 ? 0 : fx / 16384] + 1) * 16384;
						int spread = 90000;
						for(int n = 0; n < 20; n++)
						{
							fx -= spread / (n + 1);
							fy += stepY;
							GameObject.spawnShot(null, this, (byte)7, fx >> 10, fy >> 10, 0);
						}

						quakeCounter = 20;
						break;
					}

				default:
					// Scattered drops get a random velocity; others start at rest. Either way
					// spawnOwner links them to the source node.
					if(scatter)
					{
						new GameObject(x >> 10, y >> 10, GameObject.randomMod(4), 5 + GameObject.randomInt(3), type, value).spawnOwner = source;
						break;
					}
					new GameObject(x >> 10, y >> 10, 0, 0, type, value).spawnOwner = source;
					break;
				}
			}

		}
	}

	public void spawnObject(SceneNode node, byte type, short actionId)
	{
		if(type == 4)
			return;
		node.handler = new GameObject(node, type, actionId);
	}

	/**
	 * Creates group.mode characters and increments node.state for each. With atNode they appear at
	 * the node; otherwise just beyond the left or right active edge on the ground. Kind low bits
	 * pick the side: 0 left, 1 right, 2 random.
	 */
	public void triggerNode(SceneNode node, byte groupIndex, boolean atNode)
	{
		SceneNode group = spawnGroups[groupIndex];
		int baseX = node.posX;
		int baseY = node.posY;
		for(int k = 0; k < group.mode; k++)
		{
			node.state++;
			int x = baseX;
			int y = baseY;
			if(!atNode)
			{
				// Both edges are still equal only before updateCamera has ever run, so the camera
				// is computed first.
				if(activeLeft == activeRight)
					updateCamera();
				int side = group.kind & 0xf;
				if(side == 2)
					side = GameObject.randomInt(2);
				if(side < 0)
					side = -side;
				int edge;
				int direction;
				if(side == 0)
				{
					edge = activeLeft;
					direction = -1;
				} else
				{
					edge = activeRight;
					direction = 1;
				}
				// The column is clamped to 1 .. mapColumns - 3 and the spawn is jittered in x and
				// placed 10 pixels above the ground row's bottom.
				int column = edge / 16384 + direction;
				if(column < 1)
					column = 1;
				if(column >= mapColumns - 2)
					column = mapColumns - 3;
				int row = GameObject.groundHeights[column] + 1;
				x = column * 16384 + GameObject.randomInt(2048);
				y = row * 16384 + 10240;
			}
			// Keeps spawns at least 24 pixels inside the world edges.
			if(x < 24576)
				x = 24576;
			if(x + 24576 >= GameObject.levelWidth)
				x = GameObject.levelWidth - 24577;
			new Character(node, group, group.param, (byte)group.childCount, x, y, group.flag ? enemyList : allyList).team = group.flag ? (byte)1 : (byte)0;
		}

	}

	public void stopRising()
	{
		rising = false;
		risingTarget = -1;
	}

	/**
	 * Ends the boss phase a script started with track 5: the boss bar hides and the level's own
	 * music returns.
	 */
	public void endBossFight()
	{
		trackBoss = false;
		bossMaxHealth = 0;
		Sprite.playTrack(1 + levelTheme);
	}

	/**
	 * Drops sprites and level statics so the next level or menu starts without them.
	 */
	public void unloadLevel()
	{
		Sprite.releaseAll();
		GameObject.engine = null;
		SceneNode.engine = null;
		GameObject.engine = null;
		SceneNode.instance = null;
		SceneNode.buffer = null;
		GameObject.groundHeights = null;
		GameObject.terrain = null;
		GameObject.engine = null;
	}

	/**
	 * Installs a fresh menu instance first. With scores, it inserts the score into the table,
	 * saves if it ranked and opens the high score page. A score must beat an entry strictly:
	 * scores [500, 300, 100 ...] with 400 insert at rank 2 and shift the rest down, dropping the
	 * last.
	 */
	public void exitLevel(boolean showScores)
	{
		unloadLevel();
		canvas.game = new GameEngine((byte)2);
		if(showScores)
		{
			GameObject.recordLevel(this);
			long score = GameObject.totalScore;
			GameObject.totalScore = 0L;
			boolean inserted = false;
			long scores[] = highScores;
			for(int k = 0; k < 10 && !inserted; k++)
			{
				if(scores[k] < score)
				{
					inserted = true;
					for(int m = 9; m > k; m--)
						scores[m] = scores[m - 1];

					scores[k] = score;
				}
			}

			if(inserted)
				deleteSaves();
			// showOk and showBack are static, so these assignments change the new instance's page
			// to OK-only.
			canvas.game.setMenuState((byte)6);
			showOk = true;
			showBack = false;
		}
		System.gc();
	}

	public void showLevelStart()
	{
		gameState = 2;
		GameCanvas.state = 0;
		// endTime is the reference for the start message's timeout in updateFrame.
		endTime = clockTime;
	}

	public void showLevelComplete()
	{
		gameState = 3;
		GameCanvas.state = 0;
	}

	/**
	 * Opening saves gameState and shows menu 8; closing restores the saved state.
	 */
	public void togglePause()
	{
		GameCanvas.state = 0;
		savedSelection = 0;
		if(menuOpen)
		{
			gameState = savedState;
		} else
		{
			savedState = gameState;
			gameState = 0;
			setMenuState((byte)8);
		}
		menuOpen = !menuOpen;
	}

	public void updateList(SceneNode list)
	{
		for(SceneNode node = list.next; node != null; node = node.next)
			((GameObject)node.item).update();

	}

	/**
	 * Reads next before flagging each Character, so the walk continues past every node.
	 */
	public void markDead(SceneNode list)
	{
		for(SceneNode node = list.next; node != null;)
		{
			Character ch = (Character)node.item;
			node = node.next;
			ch.dead = true;
		}

	}

	/**
	 * Loads the next segment of dialogScript, "$" plus a speaker char plus text up to the next
	 * "$". Example: "$0Hello$1Hi" shows "Hello" with the player's portrait and leaves "$1Hi".
	 * Returns true when nothing is left. With font height 13, 34 / 13 = 2 lines per page, so 5
	 * lines make 3 pages.
	 */
	public boolean nextDialogPage()
	{
		if(this.dialogScript != null && this.dialogScript.length() != 0)
		{
			String script = this.dialogScript;
			int end = script.length();
			int marker = script.indexOf("$", 1);
			if(marker != -1)
				end = marker;
			char speaker = script.charAt(1);
			// '0' picks the player's portrait, '1' portrait 0, any other char the partner's.
			if(speaker == '0')
				portraitIndex = characterPortraits[characterIndex];
			else
			if(speaker == '1')
				portraitIndex = 0;
			else
				portraitIndex = characterPortraits[partnerIndices[characterIndex]];
			String text = script.substring(2, end);
			this.dialogScript = this.dialogScript.substring(end, this.dialogScript.length());
			dialogLines = SceneNode.wrapText(SceneNode.replace(SceneNode.replace(text, "%U", getPlayerName()), "%B", SceneNode.getText(52)), viewWidth - 40, smallFont);
			linesPerPage = 34 / smallFont.getHeight();
			dialogPages = dialogLines.length / linesPerPage;
			if(dialogLines.length % linesPerPage != 0)
				dialogPages++;
			dialogPage = 0;
			return false;
		}
		dialogPages = 0;
		dialogPage = 0;
		dialogLines = null;
		return true;
	}

	public void drawList(Graphics g, SceneNode list)
	{
		for(SceneNode node = list.next; node != null; node = node.next)
			((GameObject)node.item).draw(g, scrollX, -scrollY - dialogHeight);

	}

	/**
	 * Follows the player unless panning or locked. A pan moves each axis by panSpeed toward the
	 * target without overshoot, or jumps there when not smooth. On arrival it releases panActionId
	 * and unlocks if the target was the player. Then it clamps x to the camera bounds and derives
	 * the active range and pixel scroll.
	 */
	public void updateCamera()
	{
		if(!cameraPanning && !cameraLocked)
		{
			if(player != null)
			{
				this.cameraX = player.posX + player.width / 2;
				cameraY = player.posY + player.width / 2;
			}
		} else
		if(cameraPanning)
		{
			int targetX;
			int targetY;
			if(panTargetNode != null)
			{
				targetX = panTargetNode.posX;
				targetY = panTargetNode.posY;
			} else
			{
				targetX = panTarget.posX + panTarget.width / 2;
				targetY = panTarget.posY + panTarget.width / 2;
			}
			if(targetX < this.cameraX)
			{
				this.cameraX -= panSpeed;
				if(this.cameraX < targetX)
					this.cameraX = targetX;
			} else
			{
				this.cameraX += panSpeed;
				if(this.cameraX > targetX)
					this.cameraX = targetX;
			}
			if(targetY < cameraY)
			{
				cameraY -= panSpeed;
				if(cameraY < targetY)
					cameraY = targetY;
			} else
			{
				cameraY += panSpeed;
				if(cameraY > targetY)
					cameraY = targetY;
			}
			if(!smoothPan)
			{
				this.cameraX = targetX;
				cameraY = targetY;
			}
			if(this.cameraX == targetX && cameraY == targetY)
			{
				cameraPanning = false;
				if(panActionId >= 0)
					releaseSpawn(panActionId);
				panActionId = 0;
				if(panTarget == player)
					cameraLocked = false;
			}
		}
		int x = this.cameraX;
		int y = cameraY;
		int half = halfViewWidth << 10;
		if(x < GameObject.cameraMinX + half)
			x = GameObject.cameraMinX + half;
		if(x > GameObject.cameraMaxX - half)
			x = GameObject.cameraMaxX - half;
		lastCameraX = x;
		lastCameraY = y;
		// The active range extends 20000 fixed units (about 19.5 pixels) beyond each half view.
		activeLeft = x - half - 20000;
		activeRight = x + half + 20000;
		// Adding 512 rounds fixed point to the nearest pixel.
		int pixelX = x + 512 >> 10;
		int pixelY = y + 512 >> 10;
		// Example: view 176 and map 1600 clamp scrollX to [-1424, 0]; a camera at pixel 50 gives
		// 88 - 50 = 38, clamped to 0.
		scrollX = (short)(halfViewWidth - pixelX);
		if(scrollX > 0)
			scrollX = 0;
		else
		if(scrollX < viewWidth - mapPixelWidth)
			scrollX = (short)(viewWidth - mapPixelWidth);
		scrollY = (short)(halfViewHeight - pixelY);
		// scrollY is capped at 16 * maxScrollRows, or pinned there when clampCameraY is set.
		if(scrollY > 16 * Sprite.maxScrollRows || clampCameraY)
			scrollY = 16 * Sprite.maxScrollRows;
	}

	/**
	 * Locks the camera and starts a pan; speed is pixels per frame, so 3 becomes 3072 fixed units.
	 */
	public void panCamera(SceneNode panTargetNode, GameObject panTarget, byte panActionId, boolean smoothPan, byte speed)
	{
		cameraLocked = true;
		cameraPanning = true;
		this.panTarget = panTarget;
		this.panTargetNode = panTargetNode;
		this.panActionId = panActionId;
		this.smoothPan = smoothPan;
		panSpeed = speed << 10;
	}

	/**
	 * Bounds are fixed-point x values that updateCamera uses to clamp the camera.
	 */
	public void setCameraBounds(int minX, int maxX)
	{
		GameObject.cameraMinX = minX;
		GameObject.cameraMaxX = maxX;
		cameraBounded = true;
	}

	/**
	 * Restores bounds covering the whole map and starts from the last clamped camera position, so
	 * the view does not jump when the bounds widen.
	 */
	public void resetCameraBounds()
	{
		GameObject.cameraMinX = 0;
		GameObject.cameraMaxX = mapPixelWidth << 10;
		cameraBounded = false;
		cameraX = lastCameraX;
		cameraY = lastCameraY;
	}

	public void idle() {}
}
