// Stand-in for Nokia UI's DirectUtils, which no registry serves: it turns images with MIDP's drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation)
            {
                // MIDP turns clockwise, Nokia counter-clockwise
                int transform = manipulation == 90 ? Sprite.TRANS_ROT270 : manipulation == 180 ? Sprite.TRANS_ROT180
                        : manipulation == 270 ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
