/*
 * Stand-in for the phone's Nokia UI API class com.nokia.mid.ui.DirectUtils, which no registry
 * serves: decodes a PNG into a mutable image and hands out a DirectGraphics over a Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    public static Image createImage(byte[] data, int offset, int length)
    {
        Image decoded = Image.createImage(data, offset, length);
        Image image = Image.createImage(decoded.getWidth(), decoded.getHeight());
        image.getGraphics().drawImage(decoded, 0, 0, Graphics.TOP | Graphics.LEFT);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }
}
