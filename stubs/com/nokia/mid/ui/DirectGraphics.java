/*
 * Stand-in for the phone's Nokia UI API type com.nokia.mid.ui.DirectGraphics, which no registry
 * serves: 4444 ARGB pixels read from and drawn to a Graphics, with flips and quarter turns,
 * drawn as an RGB image so that the host clips and blends it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    public void setARGBColor(int argb)
    {
        graphics.setColor(argb & 0xffffff);
    }

    /** Reads the pixels of the image the Graphics draws on as 4444 ARGB shorts. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
    {
        Image image = ((DisplayGraphics) graphics).getImage();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++)
            {
                int c = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) (((c >>> 28) << 12) | (((c >> 20) & 15) << 8)
                        | (((c >> 12) & 15) << 4) | ((c >> 4) & 15));
            }
    }

    /** Draws 4444 ARGB shorts, flipped first and then turned counter-clockwise as asked. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height,
            int manipulation, int format)
    {
        if (pixels == null)
            return;
        boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
        int turn = manipulation & 0x1ff;
        boolean sideways = turn == ROTATE_90 || turn == ROTATE_270;
        int outWidth = sideways ? height : width;
        int outHeight = sideways ? width : height;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++)
            {
                int p = pixels[offset + row * scanlength + col];
                int a = transparency ? (p >> 12) & 15 : 15;
                int c = (a * 17 << 24) | (((p >> 8) & 15) * 17 << 16) | (((p >> 4) & 15) * 17 << 8) | (p & 15) * 17;
                int fx = flipX ? width - 1 - col : col;
                int fy = flipY ? height - 1 - row : row;
                int ox = fx, oy = fy;
                if (turn == ROTATE_90)
                {
                    ox = fy;
                    oy = width - 1 - fx;
                }
                else if (turn == ROTATE_270)
                {
                    ox = height - 1 - fy;
                    oy = fx;
                }
                argb[oy * outWidth + ox] = c;
            }
        graphics.drawImage(Image.createRGBImage(argb, outWidth, outHeight, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
