/*
 * Loads PNG sprite sheets into 4444 ARGB pixel arrays, cuts them into frames and draws them
 * through one shared Nokia DirectGraphics. loadSpriteData must run first: it reads a table of
 * sheet names, frame sizes and extra-frame recipes that loadSpriteSet uses to slice sheets and
 * build mirrored, rotated or layered frames. Loaded sets are cached in the static tables until
 * releaseAll or loadLevel clears them. setGraphics must be called before any draw, since every
 * draw uses the static directGraphics. The class also plays and stops a single tone theme and
 * builds a label string from localized texts.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	public short width;

	public short height;

	/**
	 * One 4444 ARGB value per pixel, row-major with a stride of width.
	 */
	public short pixels[];

	/**
	 * Drawn beneath pixels by drawTile using this sprite's width, height and overlayFlags, so it
	 * must match those sizes.
	 */
	public short overlayPixels[] = null;

	/**
	 * DirectGraphics transform bits passed straight to drawPixels.
	 */
	private int flags = 0, overlayFlags = 0;

	public static DirectGraphics directGraphics = null;

	public static byte colorDepth = 4;

	/**
	 * Each table is indexed [set][frame]; loadSpriteData sizes them to 23, 11, 4 and 5 sets.
	 */
	public static Sprite[][] spriteTable = null, miscSprites = null, itemSprites = null, hudSprites = null;

	private static String[] spriteNames = null;

	private static byte[][][] frameOps = null;

	/**
	 * Three entries per named set: frame width, frame height and the number of extra derived
	 * frames.
	 */
	private static short[] spriteLayout = null;

	public static byte loadPhase = 0;

	public static boolean soundEnabled = true;

	public static int maxScrollRows, skyTop, skyBottom;

	public static int skyColor;

	public static Sprite cursorSprite, frameSprite, panelSprite, bannerSprites[];

	public static Sound themeSound;

	public static int currentTrack = -1;

	public static boolean musicPlaying, musicMuted, soundLoaded;

	public static String labelText;

	public static final void clearDirectGraphics()
	{
		directGraphics = null;
	}

	/**
	 * directGraphics wraps the Graphics given to setGraphics, so its ARGB color applies to the
	 * fill; the rectangle starts at the origin and is startY wide and endY high, and white is
	 * restored afterwards.
	 */
	public static void drawOverlay(Graphics graphics, int startY, int endY)
	{
		directGraphics.setARGBColor(0xA0100020);

		graphics.fillRect(0, 0, startY, endY);

		directGraphics.setARGBColor(0xFFFFFFFF);
	}

	public static void drawPlaceholder(Graphics graphics, int centerX, int centerY)
	{
	}

	public static void flush()
	{

	}

	/**
	 * Needs loadSpriteData to have run, or the tables are null; the loop bounds match the table
	 * sizes it allocates.
	 */
	public static void releaseAll()
	{
		for (int i = 0; i < 5; ++i)
		{
			hudSprites[i] = null;
		}

		for (int i = 0; i < 4; ++i)
		{
			itemSprites[i] = null;
		}

		for (int i = 0; i < 11; ++i)
		{
			miscSprites[i] = null;
		}

		frameSprite = null;
		panelSprite = null;
		bannerSprites = null;
	}

	/**
	 * Copies a srcWidth by srcHeight block one row at a time; e.g. with src.width 32, srcX 8 and
	 * srcY 16, row 0 starts at 16*32+8 = 520. The block must lie inside src.
	 */
	public Sprite(Sprite src, int srcX, int srcY, int srcWidth, int srcHeight)
	{
		width = (short) srcWidth;
		height = (short) srcHeight;

		pixels = new short[srcWidth * srcHeight];

		for (int row = 0; row < srcHeight; ++row)
		{
			System.arraycopy(src.pixels, (row + srcY) * src.width + srcX, pixels, row * srcWidth, srcWidth);
		}

		flags = src.flags;
	}

	/**
	 * Shares src's pixel array rather than copying it and ORs the new transform bits onto src's
	 * existing ones.
	 */
	public Sprite(Sprite src, int flags)
	{
		pixels = src.pixels;
		width = src.width;
		height = src.height;
		int newFlags = src.flags;
		// bit 1: mirror horizontally
		if ((flags & 1) != 0)
		{
			newFlags |= DirectGraphics.FLIP_HORIZONTAL;
		}
		// bit 2: mirror vertically
		if ((flags & 2) != 0)
		{
			newFlags |= DirectGraphics.FLIP_VERTICAL;
		}
		// bit 8: rotate by 90 degrees
		if ((flags & 8) != 0)
		{
			newFlags |= DirectGraphics.ROTATE_90;
		}
		// bit 16: rotate by 270 degrees
		if ((flags & 16) != 0)
		{
			newFlags |= DirectGraphics.ROTATE_270;
		}
		this.flags = newFlags;
	}

	public Sprite(Sprite[] src, byte overlaySpriteIndex, byte pixelSpriteIndex)
	{
		// Flags 0 adds no transform, so the base frame keeps its own pixels and flags.
		this(src[pixelSpriteIndex], 0);
		overlayPixels = src[overlaySpriteIndex].pixels;
		overlayFlags = src[overlaySpriteIndex].flags;
	}

	/**
	 * Pads to two digits: ("a", 5) gives "a05.png" and 123 gives "a123.png".
	 */
	public static String buildFileName(String prefix, int index)
	{
		String num = "" + index;
		if (num.length() < 2) num = "0" + num;
		return prefix + num + ".png";
	}

	/**
	 * Any failure is swallowed, leaving pixels null and width and height 0.
	 */
	public Sprite(int index, String prefix)
	{
		try
		{
			byte buf[] = GameEngine.readResource(buildFileName(prefix, index));
			Image img = DirectUtils.createImage(buf, 0, buf.length);

			width = (short) img.getWidth();
			height = (short) img.getHeight();

			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(img.getGraphics());

			pixels = new short[width * height];

			// Reads back the decoded image as 4444 ARGB, the format every draw call here uses.
			directGraphics.getPixels(pixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
		catch (Exception e)
		{}
	}

	/**
	 * The graphics argument is unused; drawing goes through the static directGraphics.
	 */
	public void draw(Graphics graphics, int destX, int destY)
	{
		directGraphics.drawPixels(pixels, true, 0, width, destX, destY, width, height, flags, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	public void drawTile(Graphics graphics, int destX, int destY)
	{
		if (overlayPixels != null)
		{
			directGraphics.drawPixels(overlayPixels, true, 0, width, destX, destY, width, height, overlayFlags, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
		directGraphics.drawPixels(pixels, true, 0, width, destX, destY, width, height, flags, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	public static final void setGraphics(Graphics g)
	{

		directGraphics = DirectUtils.getDirectGraphics(g);
	}

	/**
	 * Does nothing if the set is already cached. A set whose name is missing from the table is
	 * stored as one whole-image frame.
	 */
	public static final void loadSpriteSet(int spriteIndex, Sprite[][] dest, String prefix)
	{
		if (dest[spriteIndex] == null)
		{

			String fileName = buildFileName(prefix, spriteIndex);

			for (int i = 0; i < spriteNames.length; ++i)
			{

				if (fileName.equals(spriteNames[i] + ".png"))
				{
					Sprite src = new Sprite(spriteIndex, prefix);

					short frameWidth = spriteLayout[i * 3];
					short frameHeight = spriteLayout[i * 3 + 1];
					int cols, rows, baseFrames, frameNumber = 0;
					// A frame width of 0 means no slicing; frameNumber 0 then takes the
					// single-frame branch below.
					if (frameWidth == 0)
					{

						baseFrames = 0;
						frameNumber = 0;
						cols = 0;
						rows = 0;
					}
					else
					{

						// E.g. a 64x32 sheet with 16x16 frames gives 4 columns, 2 rows and 8 base
						// frames; with 2 extras, 10 frames in all.
						cols = src.width / frameWidth;
						rows = src.height / frameHeight;

						baseFrames = cols * rows;
						frameNumber = baseFrames + spriteLayout[i * 3 + 2];
					}

					if (frameNumber <= 1)
					{

						dest[spriteIndex] = new Sprite[1];
						dest[spriteIndex][0] = src;
						return;
					}
					Sprite temp[] = new Sprite[frameNumber];

					for (int row = 0; row < rows; ++row)
					{
						for (int col = 0; col < cols; ++col)
						{
							temp[row * cols + col] = new Sprite(src, frameWidth * col, frameHeight * row, frameWidth, frameHeight);
						}
					}

					// The sheet's pixels are no longer needed once every frame holds its own
					// copied rows.
					src.overlayPixels = null;
					src.pixels = null;
					src = null;
					// extra frames derived from the sliced ones: transformed copies or overlay pairs
					for (int i2 = 0; i2 < spriteLayout[i * 3 + 2]; ++i2)
					{

						// Two-byte ops make a transformed copy of frame op[1] with op[0]'s bits;
						// three-byte ops layer frame op[1] beneath frame op[2]. Referenced frames
						// must already be filled.
						if (frameOps[i][i2].length == 2)
						{
							temp[baseFrames + i2] = new Sprite(temp[frameOps[i][i2][1]], frameOps[i][i2][0]);
							continue;
						}
						temp[baseFrames + i2] = new Sprite(temp, frameOps[i][i2][1], frameOps[i][i2][2]);
					}
					dest[spriteIndex] = temp;
					return;
				}
			}
			dest[spriteIndex] = new Sprite[1];
			dest[spriteIndex][0] = new Sprite(spriteIndex, prefix);
		}
	}

	public static final void loadSpriteData() throws Exception
	{
		// Runs only once, while spriteTable is still null.
		if (spriteTable == null)
		{
			loadPhase = 0;
			ByteArrayInputStream is = GameEngine.openResource("3.dat");
			DataInputStream dis = new DataInputStream(is);
			int numSpriteSets = dis.readByte();
			spriteTable = new Sprite[23][];
			miscSprites = new Sprite[11][];
			itemSprites = new Sprite[4][];
			hudSprites = new Sprite[5][];
			spriteNames = new String[numSpriteSets];
			frameOps = new byte[numSpriteSets][][];
			spriteLayout = new short[numSpriteSets * 3];
			for (int spr = 0; spr < numSpriteSets; ++spr)
			{
				spriteNames[spr] = dis.readUTF();
				// Width and height are stored as unsigned bytes, so negative reads are shifted
				// back, e.g. -96 becomes 160.
				spriteLayout[spr * 3] = dis.readByte();
				spriteLayout[spr * 3 + 1] = dis.readByte();
				if (spriteLayout[spr * 3] < 0)
				{
					spriteLayout[spr * 3] += 256;
				}
				if (spriteLayout[spr * 3 + 1] < 0)
				{
					spriteLayout[spr * 3 + 1] += 256;
				}
				spriteLayout[spr * 3 + 2] = dis.readByte();
				// Read as a signed byte; when it is 0 or less, frameOps for the set stays null and
				// loadSpriteSet's loop never reads it.
				int numOps = spriteLayout[spr * 3 + 2];
				if (numOps > 0)
				{
					frameOps[spr] = new byte[numOps][];
					for (int i = 0; i < numOps; ++i)
					{
						int flags = dis.readByte();
						int refSprite = dis.readByte();
						// An op flag of 4 marks an overlay pair and is the only case followed by a
						// third byte.
						if (flags == 4)
						{
							frameOps[spr][i] = new byte[3];
							frameOps[spr][i][2] = dis.readByte();

						}
						else
						{
							frameOps[spr][i] = new byte[2];
						}
						frameOps[spr][i][0] = (byte) flags;
						frameOps[spr][i][1] = (byte) refSprite;
					}
				}
			}
			dis.close();
			is.close();
		}
	}

	/**
	 * Pads with leading zeros to minDigits, then draws set 15's glyphs: digits use frames 0 to 9
	 * and ':' frame 10. Each glyph advances 5 pixels and a colon 4, so "005" lands at x, x+5 and
	 * x+10.
	 */
	public static void drawNumber(Graphics graphics, String numStr, int x, int y, int minDigits)
	{

		int numLen;
		for (numLen = numStr.length(); numLen < minDigits; ++numLen)
			numStr = "0" + numStr;

		int charOffset = 0;
		int currentX = x;
		for (int i = 0; i < numLen; i++)
		{
			char c = numStr.charAt(charOffset);
			if (c == ':')
			{
				spriteTable[15][10].draw(graphics, currentX, y);

				currentX -= 1;
			}
			else
			{
				spriteTable[15][c - 48].draw(graphics, currentX, y);
			}
			currentX += 5;

			charOffset++;
		}
	}

	public static void loadSpriteTable()
	{
		for (int i = 0; i < 23; ++i)
		{
			loadSpriteSet(i, spriteTable, "a");
		}

		// Frame 0 of set 21, loaded from "a21.png".
		cursorSprite = spriteTable[21][0];
	}

	/**
	 * Only areas 0 and 3 load overlay art; every other area leaves the frame, panel and banners
	 * null. The sky fills the whole screen height unless a backdrop (frameSprite) is loaded.
	 */
	public static void loadLevel(int level) throws Exception
	{

		// Cleared first so art from the previous area cannot linger; loaded sets themselves stay
		// cached in their tables.
		frameSprite = null;
		panelSprite = null;
		bannerSprites = null;

		// The area comes from GameEngine.levelTheme; level only decides which optional sets load.
		switch (GameEngine.levelTheme)
		{

			case 0:
				String fileName = "o";
				loadSpriteSet(0, hudSprites, fileName);
				loadSpriteSet(1, hudSprites, fileName);
				if ((level == 0) || (level == 1) || (level == 2) || (level == 3))
				{
					loadSpriteSet(2, hudSprites, fileName);
				}
				if ((level == 0) || (level == 1) || (level == 2))
				{
					loadSpriteSet(3, hudSprites, fileName);
				}
				loadSpriteSet(4, hudSprites, fileName);

				frameSprite = hudSprites[0][0];
				panelSprite = hudSprites[1][0];
				bannerSprites = hudSprites[4];
				break;

			case 3:
				String fileName2 = "i";
				loadSpriteSet(0, itemSprites, fileName2);
				if (level == 5)
				{
					loadSpriteSet(1, itemSprites, fileName2);
				}
				if ((level == 5) || (level == 6))
				{
					loadSpriteSet(2, itemSprites, fileName2);
				}
				loadSpriteSet(3, itemSprites, fileName2);

				frameSprite = null;
				panelSprite = itemSprites[0][0];
				bannerSprites = itemSprites[3];
				break;

			default:
				break;
		}

		maxScrollRows = GameObject.areaBandHeight[GameEngine.levelTheme];
		skyTop = 0;
		// E.g. with a backdrop loaded, the sky stops areaOffset pixels above the screen bottom.
		skyBottom = (frameSprite == null ? GameCanvas.screenHeight : GameCanvas.screenHeight - GameObject.areaOffset[GameEngine.levelTheme]);
		skyColor = GameObject.areaSkyColor[GameEngine.levelTheme];
	}

	public static void loadMusic()
	{

		try
		{
			themeSound = new Sound(GameEngine.readResource("theme.ott"), Sound.FORMAT_TONE);
			// Only set on success, so after a failure resumeMusic does nothing.
			soundLoaded = true;
		}
		catch (Exception ex)
		{}
	}

	public static void resumeMusic()
	{

		if (!soundLoaded) return;

		if (musicPlaying) return;

		playTrack(currentTrack);
	}

	public static void playTrack(int track)
	{
		// Any positive track maps to 0, the only tune; -1 means no music.
		if (track > 0) track = 0;

		if (!soundEnabled || musicMuted)
		{
			// The track is still recorded so resumeMusic can start it once sound is allowed again.
			currentTrack = track;
			return;
		}

		if (currentTrack == track && musicPlaying) return;
		currentTrack = track;

		if (track == -1) return;

		try
		{
			themeSound.play(0);
			musicPlaying = true;

		}
		catch (Throwable t)
		{}
	}

	public static void stopMusic()
	{

		// Cleared before the soundEnabled check, so resumeMusic can restart later even when sound
		// is off.
		musicPlaying = false;

		if (!soundEnabled) return;

		try
		{
			themeSound.stop();
		}
		catch (Exception ex)
		{}
	}

	public static final void initLabelText()
	{
		// The innermost replacement runs first (%F, then %M, %J, %B, %L, %D, %Q and %W), so a
		// placeholder left inside an earlier inserted text is also replaced.
		labelText = SceneNode.replace(SceneNode.replace(SceneNode.replace(SceneNode.replace(SceneNode.replace(SceneNode.replace(SceneNode.replace(SceneNode.replace(SceneNode.getText(34), "%F", SceneNode.getText(47)), "%M", SceneNode.getText(48)), "%J",
				SceneNode.getText(49)), "%B", SceneNode.getText(52)), "%L", SceneNode.getText(53)), "%D", SceneNode.getText(54)), "%Q", SceneNode.getText(50)), "%W",
			SceneNode.getText(51));
	}

	public static void drawOutlinedText(Graphics graphics, String str, int x, int y)
	{

		// setColor ignores the top byte, so the outline is RGB 0x79408D; four diagonal one-pixel
		// offsets form the outline before the white text is drawn over it.
		graphics.setColor(0x1079408D);
		graphics.drawString(str, x - 1, y + 1, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(str, x - 1, y - 1, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(str, x + 1, y - 1, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(str, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(0xffffffff);
		graphics.drawString(str, x, y, Graphics.TOP | Graphics.HCENTER);
	}
}
