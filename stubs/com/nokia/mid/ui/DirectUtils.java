// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
// Only the member that BitmapFont uses is here. MIDP offers no way to read back what a Graphics
// has drawn, so this stand-in cannot read pixels: on a phone the Nokia UI API does that.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics()
        {
            public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
            {
                throw new UnsupportedOperationException("reading pixels needs the phone's Nokia UI API");
            }
        };
    }
}
