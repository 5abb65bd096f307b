// Stand-in for Nokia UI's DirectGraphics, which no registry serves: only the member Spore calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Unlike Nokia UI's interface, this stub declares no FLIP_ or ROTATE_ constants.
 */
public interface DirectGraphics
{
    // draws the whole image turned manipulation degrees counter-clockwise (0, 90, 180 or 270)
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
