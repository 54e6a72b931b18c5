// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
// Only the members that BitmapFont uses are here.
package com.nokia.mid.ui;

public interface DirectGraphics
{
    /** Pixel format: 16 bits a pixel, 4 each for alpha, red, green and blue. */
    int TYPE_USHORT_4444_ARGB = 4444;

    /**
     * Copies the pixels of the given area into pixels, row after row, scanlength apart, from
     * offset on, in the given format.
     */
    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);
}
