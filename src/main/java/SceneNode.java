/*
 * Decodes level records from a data stream and holds the shared text table. The stream constructor
 * unpacks three record types into kind, mode, positions and byte arrays; execute and activate
 * later act on them through the static engine, spawning objects, releasing spawns and running
 * camera and dialog commands. The class also serves as a doubly linked list: a head node's next
 * and prev point to the first and last links, each link carries an item, and addChild and
 * removeChild keep childCount in step. Static helpers load and look up texts, substitute a key,
 * and wrap text to a pixel width.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class SceneNode
{

    /**
     * Must be set before execute or activate is called, since both call it without a null check.
     */
    public static GameEngine engine;
    public static byte[] buffer = new byte[1];
    public byte kind;
    public byte mode;
    public byte enterActionId;
    public byte exitActionId;
	public byte param;
    /**
     * Stays -1 unless a record sets it. activate returns at once while it is positive and pins it
     * to 0 otherwise.
     */
    public short state = -1;
    public int childCount;
    /**
     * Bounds and positions use the same 10-bit fixed point as posX.
     */
    public int left;
    public int right;
    public int top;
    public int bottom;
    public int posX;
    public int posY;
    /**
     * Copied from the position for mode 0 records; activate draws the sprites at this point.
     */
    public int originX;
    public int originY;
    public boolean visible = true;
    public boolean flag;
    public byte[] data;
    public byte[] data2;
    /**
     * For type 0 mode 1 records, groups of bytes handed one by one to triggerNode. For type 2
     * records, commands whose first byte is the command and whose remaining bytes are its
     * arguments.
     */
    private byte[][] items;
    public GameObject handler;
    /**
     * In a list head, next is the first link and prev the last; in a link, they are its
     * neighbours.
     */
    public SceneNode next;
    public SceneNode prev;
    public Object item;
    public static SceneNode instance;
    public static String[] texts;

    /**
     * Plain point node carrying only a position and a state.
     */
    public SceneNode(int i, int j, int k)
    {
        posX = i;
        posY = j;
        state = (short)k;
    }

    // The high nibble of kind holds the record type, the low nibble its subtype.
    public SceneNode(DataInputStream stream, byte type) throws Exception
    {
        kind = (byte)(type << 4);
        if(type == 0)
        {
            // coordinates are fixed-point with 10 fractional bits
            posX = stream.readInt() << 10;
            posY = stream.readInt() << 10;
            byte b = stream.readByte();
            // The high nibble of b becomes the subtype and the low nibble the mode; for example, b
            // = 0x23 gives subtype 2 and mode 3.
            kind = (byte)(kind | b >> 4 & 0xf);
            mode = (byte)(b & 0xf);
            enterActionId = stream.readByte();
            exitActionId = stream.readByte();
            switch(kind & 0xf)
            {
            case 1: // '\001'
                // Shifting by 9 instead of 10 halves the width in fixed point. Example: a width of
                // 40 gives halfWidth 20 << 10, so the box spans 20 units on each side of posX and
                // runs down from posY by the height.
                int halfWidth = stream.readInt() << 9;
                int height = stream.readInt() << 10;
                left = posX - halfWidth;
                right = posX + halfWidth;
                top = posY;
                bottom = posY + height;
            break;

            case 2: // '\002'
                // Stores one x coordinate as both left and right.
                right = left = stream.readInt() << 10;
            // fall through

            case 0: // '\0'
            default:
            break;
            }
            switch(mode)
            {
            case 0: // '\0'
                param = stream.readByte();
                // A param of -2 or lower means no state or sprite data follow, so state stays -1.
                if(param > -2)
                {
                    state = stream.readShort();
                    data = readBytes(stream);
                    originX = posX;
                    originY = posY;
                    // A state of 0 marks the node invisible for the draw done by activate.
                    visible = state != 0;
                }
            break;

            case 1: // '\001'
                // The assignment stores the flag as well as testing it; with flag set, param packs
                // two nibbles that execute() splits for spawnPlayer.
                if(flag = stream.readByte() == 1)
                {
                    param = stream.readByte();
                } else
                {
                    // A count of 0 or less leaves items null, which execute treats as nothing to
                    // activate.
                    byte count = stream.readByte();
                    if(count > 0)
                    {
                        int i = 0;
                        for(items = new byte[count][]; i < count; i++)
                            items[i] = readBytes(stream);

                    }
                }
            break;

            case 2: // '\002'
                // value is skipped
                stream.readShort();
            break;

            case 3: // '\003'
                // Kept in childCount and later passed to triggerNode by execute for mode 3.
                childCount = stream.readByte();
            break;
            }
        } else
        if(type == 1)
        {
            // The low nibble is param, bits 4–6 are childCount and bit 7 is flag; for example,
            // 0xA3 gives param 3, childCount 2 and flag true.
            byte flags = stream.readByte();
            param = (byte)(flags & 0xf);
            childCount = (byte)(flags >> 4 & 7);
            flag = (flags & 0x80) != 0;
            byte modeBits = stream.readByte();
            // The low six bits are the mode and the top two bits are the subtype stored in kind;
            // state mirrors the mode.
            mode = (byte)(modeBits & 0x3f);
            kind = (byte)(kind | modeBits >> 6 & 3);
            state = mode;
            data = readBytes(stream);
            data2 = readBytes(stream);
        } else
        if(type == 2)
        {
            state = stream.readByte();
            data = readBytes(stream);
            data2 = readBytes(stream);
            byte count = stream.readByte();
            if(count > 0)
            {
                int i = 0;
                for(items = new byte[count][]; i < count; i++)
                {
                    // high nibble: command, low nibble: argument count
                    int header = stream.readByte();
                    // The mask keeps commands 8 and above correct even though the byte reads as
                    // negative. Example: header 0x54 gives command 5 with four argument bytes,
                    // stored as a five-byte entry.
                    int command = header >> 4 & 0xf;
                    int argCount = header & 0xf;
                    items[i] = new byte[argCount + 1];
                    items[i][0] = (byte)command;
                    if(argCount > 0)
                        for(int j = 0; j < argCount; j++)
                            items[i][j + 1] = stream.readByte();

                }

            }
        }
    }

    /**
     * A length byte of 0 or less, including lengths above 127 that read as negative, returns null
     * instead of an empty array, so callers test for null.
     */
    public static byte[] readBytes(DataInputStream stream) throws Exception
    {
		byte[] data = null;
        int len = stream.readByte();
        if(len > 0)
		{
            data = new byte[len];
			for (int i = 0; i < len; i++) data[i] = stream.readByte();
        }
		return data;
    }

    /**
     * Dispatches on the record type in kind's high nibble. Type 0 spawns or triggers, type 2 runs
     * its one-shot lists and nulls each one so a repeat call does nothing, and type 1 does nothing
     * here.
     */
    public void execute()
    {
        switch(kind >> 4)
        {
        case 0: // '\0'
	        // A negative action id means none.
	        if (enterActionId >= 0) engine.releaseSpawn(enterActionId);
            switch(mode)
            {
            case 0: // '\0'
                // A param of -1 spawns nothing; a state of 0 activates the node at once.
                if(param > -1) engine.spawnObject(this, param, state);
                if(state == 0) activate();
            break;

            case 1: // '\001'
                if(flag)
                {
                    // Example: param 0x35 calls spawnPlayer with 3 and 5.
                    byte high = (byte)(param >> 4 & 0xf);
                    byte low = (byte)(param & 0xf);
                    engine.spawnPlayer(high, low, this, true);
                } else
                if(items != null)
                {
                    activate();
                } else if (exitActionId >= 0)
                {
                    engine.releaseSpawn(exitActionId);
                }
            break;

            case 3: // '\003'
                engine.triggerNode(this, (byte)childCount, true);
            break;
            }
        break;

        case 2: // '\002'
            if(data != null)
            {
                // Every list is walked from its last entry to its first.
                for(int i = data.length - 1; i >= 0; i--)
                {
                    engine.queueObject(data[i]);
                }

                data = null;
            }
            if(data2 != null)
            {
                for(int j = data2.length - 1; j >= 0; j--)
                    engine.releaseSpawn(data2[j]);

                data2 = null;
            }
            if(items != null)
            {
                for(int k = items.length - 1; k >= 0; k--)
                {
                    byte[] cmd = items[k];
                    if(cmd != null)
                        switch(cmd[0])
                        {
                        case 8: // '\b'
                        {
                            // Command 8: if the target level node has a live handler, that handler
                            // is removed; otherwise state is reset to 0 first, because activate
                            // does nothing while state is positive.
                            SceneNode world = engine.levelObjects[cmd[1]];
                            if(world.handler != null)
                            {
                                world.handler.remove();
                                break;
                            }
                            world.state = 0;
                            world.activate();
						}
                        break;

                        case 5: // '\005'
                            // Command 5: cmd[1] == 1 selects the boolean flag, cmd[2] indexes
                            // levelObjects, and cmd[3] and cmd[4] pass through.
                            engine.panCamera(engine.levelObjects[cmd[2]], null, cmd[3], cmd[1] == 1, cmd[4]);
                        break;

                        case 3: // '\003'
                        {
				            engine.resetCameraBounds();
                            // Example: with cmd[3] = 2 and moveX = 3072, the amount becomes 3.
                            int amount = cmd[3];
                            // The amount is raised to at least the player's whole walking speed, which
                            // is moveX with its 10 fractional bits dropped.
                            if(amount <= engine.player.moveX >> 10)
                                amount = engine.player.moveX >> 10;
                            engine.panCamera(null, engine.player, cmd[2], cmd[1] == 1, (byte)amount);
                        }
                        break;

                        case 4: // '\004'
                            // Command 4: camera bounds run between the x positions of two level
                            // nodes.
                            engine.setCameraBounds(engine.levelObjects[cmd[1]].posX, engine.levelObjects[cmd[2]].posX);
                        break;

                        case 6: // '\006'
                            // Command 6: the player flees toward a level node's x position with a
                            // pending key from cmd[2].
                            engine.player.fleeing = true;
                            engine.player.homeX = engine.levelObjects[cmd[1]].posX;
                            engine.player.pendingKey = cmd[2];
                        break;

                        case 10: // '\n'
                            // Command 10: opens a dialog with text cmd[2] and action cmd[1], and
                            // clears held-key bits.
                            engine.dialogVisible = true;
                            engine.cutsceneActive = true;
                            engine.dialogScript = getText(cmd[2]);
                            engine.nextDialogPage();
                            engine.dialogActionId = cmd[1];
                            GameCanvas.state = 0;
                        break;

                        case 0: // '\0'
                            // Command 0 carries a subcommand in cmd[1].
                            switch(cmd[1])
                            {
                            case 6: // '\006'
                                engine.clampCameraY = true;
                                engine.cutsceneActive = false;
                            break;

                            case 4: // '\004'
                                engine.finishLevel();
                            break;

                            case 1: // '\001'
                                engine.closeDialog = false;
                                engine.dialogVisible = false;
                            break;

                            case 3: // '\003'
                                engine.flashScreen = true;
                            break;

                            // Case 0 sets closeDialog and then falls through into the empty cases.
                            case 0: // '\0'
                                engine.closeDialog = true;
                            case 2: // '\002'
                            default:
                            break;

                            case 5: // '\005'
                                // The first use starts boss tracking and plays track 5; a later
                                // use ends the boss fight.
                                if(!engine.trackBoss)
                                {
                                    engine.trackBoss = true;
                                    Sprite.playTrack(5);
                                } else
                                {
                                    engine.endBossFight();
                                }
                            break;
                            }
                        break;
                        }
                    // Each command slot is nulled after it runs.
                    items[k] = null;
                }

                items = null;
            }
        break;
        }
    }

    /**
     * Acts only when state is 0 or below; once the record counts as done, it releases the exit
     * spawn and draws its sprites.
     */
    public void activate()
    {
        if(state > 0) return;
        state = 0;
        switch(kind >> 4)
        {
        case 0: // '\0'
        {
            boolean done = false;
            // Mode 3 counts as done at once.
            if(mode == 3)
            {
                done = true;
            } else
            if(mode == 1)
            {
                // run the first pending group; done once all groups are used up
                int i = 0;
                for(; i < items.length; i++)
                {
                    if(items[i] == null)
                        continue;
                    for(int k = 0; k < items[i].length; k++)
                    {
                        engine.triggerNode(this, items[i][k], false);
                    }

                    items[i] = null;
                    break;
                }

                // Trace with two groups: the first call runs group 0 and the second runs group 1,
                // both not done; a third call finds none, so i = 2 and the node is done.
                done = i == items.length;
                // The alert icon blinks only when the last of two or more groups has been used.
                if((items.length > 1) && done)
                    engine.iconBlinkCount = 15;
            } else
            if(mode == 0)
            {
                // Mode 0 with a handler removes the handler and is not done; without one, it is
                // done.
                if(handler != null)
                {
                    handler.remove();
                } else
                {
                    done = true;
                }
            }
            if(done && exitActionId >= 0) engine.releaseSpawn(exitActionId);
            if(done)
            {
                engine.drawSprites(data, originX, originY, visible, null);
            }
        }
        break;

        case 1: // '\001'
            // Type 1 releases its spawns only once, then draws every time.
            if(data2 != null)
            {
                for(int l = 0; l < data2.length; l++)
                    engine.releaseSpawn(data2[l]);

                data2 = null;
            }
            engine.drawSprites(data, originX, originY, visible, null);
        break;
        }
    }

    /**
     * Used for list heads and links, and to refresh the static instance.
     */
    public SceneNode()
    {
        instance = this;
    }

    /**
     * Copies each link's item in list order into an array sized by childCount; returns null when
     * empty.
     */
    public SceneNode[] getChildren()
    {
        if(childCount == 0)
            return null;
        SceneNode[] children = new SceneNode[childCount];
        int j = 0;
        for(SceneNode b = next; b != null; b = b.next)
        {
            children[j] = (SceneNode)b.item;
            j++;
        }

        return children;
    }

    /**
     * Inserts a new link holding obj before b, or appends it when b is null. Example: on an empty
     * head, both next and prev point to the new link.
     */
    public void addChild(Object obj, SceneNode b)
    {
        SceneNode node = new SceneNode();
        node.item = obj;
        if(b != null)
        {
            if((node.prev = b.prev) != null)
            {
                node.prev.next = node;
            } else
            {
                next = node;
            }
            node.next = b;
            b.prev = node;
        } else
        if(prev != null)
        {
            node.prev = prev;
            prev.next = node;
            prev = node;
        } else
        {
            prev = node;
            next = node;
        }
        childCount++;
    }

    public SceneNode findChild(Object obj)
    {
        for(SceneNode node = next; node != null; node = node.next)
            if(node.item == obj)
                return node;

        return null;
    }

    /**
     * Unlinks node and repairs the head's next or prev when node was first or last; null is
     * ignored.
     */
    public void removeChild(SceneNode node)
    {
        if(node == null)
            return;
        if(node.prev != null)
        {
            node.prev.next = node.next;
        } else
        {
            next = node.next;
        }
        if(node.next != null)
        {
            node.next.prev = node.prev;
        } else
        {
            prev = node.prev;
        }
        childCount--;
    }

    /**
     * Drops all links at once without visiting them.
     */
    public void clearChildren()
    {
        prev = null;
        next = null;
        childCount = 0;
    }

    /**
     * Reads an int count, then that many modified-UTF-8 strings, and returns the count.
     */
    public static int loadTexts(String s)
        throws Exception
    {
        DataInputStream in = null;
        InputStream is = null;
        instance = new SceneNode();
        texts = null;
        is = instance.getClass().getResourceAsStream(s);
        in = new DataInputStream(is);
        texts = new String[in.readInt()];
        for(int i = 0; i < texts.length; i++)
            texts[i] = in.readUTF();

        in.close();
        return texts.length;
    }

    /**
     * A negative index from a signed byte is mapped into 0–255, so -56 becomes 200; an index past
     * the table yields a "No text:" string.
     */
    public static String getText(int i)
    {
        if(i < 0)
            i = 256 + i;
        if(i < texts.length)
            return texts[i];
        else
            return (new StringBuffer()).append("No text: ").append(i).toString();
    }

    /**
     * Replaces only the first occurrence of key; if key is absent, orig is returned unchanged.
     */
    public static String replace(String orig, String key, String n)
    {
        int i = 0;
        String r = "";
        if((i = orig.indexOf(key)) != -1) r = (new StringBuffer()).append(orig.substring(0, i)).append(n).append(orig.substring(i + key.length())).toString();
        else r = orig;
        return r;
    }

    /**
     * Builds each line by extending pos one wrap point at a time until the width is exceeded, a
     * newline is reached or the text ends. If the first piece is already too wide it is cut
     * character by character to fit; otherwise the line falls back to its last fitting length.
     */
    public static String[] wrapText(String text, int width, Font font)
    {
        Vector lines = new Vector();
        int pos = 0;
        int oldPos = 0;
        int end = text.length();
        String line = null;
        do
        {
			int nl = text.indexOf('\n', pos);
            do
            {
                int next = pos;
                String oldLine = line;
                pos = findWrapPoint(text, pos);
				if (nl > -1 && nl < pos) pos = nl;

                line = text.substring(oldPos, pos).trim();
                if(font.stringWidth(line) > width)
                {
					if (next == oldPos) {
						for(int j = line.length() - 1; j > 0; j--)
						{
							String subline = line.substring(0, j);
							if(font.stringWidth(subline) <= width)
							{
	                            line = subline;
								pos = next + j;
								break;
							}
						}
					} else {
                        line = oldLine;
                        pos = next;
					}
					
                    break;
                }
				// The newline itself is skipped, so the next line starts after it.
				if (pos == nl)
				{
					pos++;
					break;
				}
				
            } while(pos < end);
            lines.addElement(line);
            oldPos = pos;
        } while(oldPos < end);
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Returns the index just past the next space, the index of the next wide character, or pos + 1
     * when the character at pos is wide.
     */
    private static int findWrapPoint(String text, int pos)
    {
        if(isWideChar(text.charAt(pos)))
            return pos + 1;
        int start;
        for(start = pos; text.indexOf(' ', start) == 0; start++);
        int next = text.indexOf(' ', start);
        if(next == -1)
            next = text.length();
        else
            next++;
        for(int i = start + 1; i < next; i++)
            if(isWideChar(text.charAt(i)))
                return i;

        return next;
    }

    // characters that may be broken after without a space
    private static boolean isWideChar(int code)
    {
        if(code >= 11904 && code < 44032 || code >= 63744 && code < 64256 || code >= 65280 && code < 65504)
            return true;
        else
            return false;
    }
}
