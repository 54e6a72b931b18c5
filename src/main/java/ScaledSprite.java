/*
 * Draws a bitmap scaled by a level value, built by nearest-neighbour sampling into a cached ARGB
 * buffer. The constructor loads the base pixels and derives a fixed-point scale factor. draw turns
 * each level into a target width and a shade, then calls rescale, which aligns and clips the
 * sprite to the screen and rebuilds the buffer only when its clipped size changes. Frames loaded
 * by loadFrames are stamped into the base pixels by showFrame, which forces the next rebuild.
 * Magenta and fully transparent pixels are skipped, and shade can darken the rest.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScaledSprite
{
  private int[] pixels;
  private int[] scaledPixels;
  private short[] spareShorts;
  private int[][] frames;
  private short[][] frameShorts;
  private int imageWidth;
  private int imageHeight;
  private int drawX = 0;
  /**
   * drawY is the sprite's bottom edge on screen, starting at the screen height read when the
   * sprite is built.
   */
  private int drawY = RaceCanvas.screenHeight;
  private int scaledWidth;
  private int scaledHeight;
  private int offsetX;
  private int offsetY;
  private int frameWidth;
  private int frameHeight;
  private int scaleFactor;
  private int sourceSize;
  private int currentFrame = -1;
  /**
   * alphaStep is the shade gain per level in 8.8 fixed point; alpha is the shade used by the last
   * draw.
   */
  private int alphaStep;
  private int alpha = 255;
  public boolean centeredX = false;
  public boolean centeredY = false;
  public boolean mirrored = false;
  public boolean rightAligned = false;
  public int borderColor = -1;
  public boolean multiFrame = false;
  private int borderX;
  private int borderY;
  private int borderWidth;
  private int borderHeight;

  ScaledSprite(String path, int sourceSize, int step, int width) throws Exception
  {
    this.sourceSize = sourceSize;
    // Example: step 100 gives alphaStep 65280 / 100 = 652.
    this.alphaStep = 65280 / step;
    int total = step + sourceSize;
    loadImage(path);
    // loadImage has run by now, so imageWidth is known. Example: width 0 and a 32-pixel-wide image
    // give a base width of 64; with step 100 and sourceSize 28, total is 128 and scaleFactor is
    // (64 << 16) / 128 = 32768, so a draw at level 128 asks for a width of 64.
    this.scaleFactor = (((width != 0 ? width : this.imageWidth << 1) << 16) / total);
  }

  public void showFrame(int frame)
  {
    if (frame != this.currentFrame)
    {
      this.currentFrame = frame;
      // Stamping changes the base pixels for good, so where the new frame is transparent, the
      // earlier content stays.
      int length = this.frames[frame].length;
      for (int i = 0; i < length; i++)
      {
        // Maps frame pixel i into the base image at the frame offset. Example: frameWidth 8,
        // offset (4, 2), imageWidth 32 and i = 10 give column 2 and row 1, so target = 2 + 4 + 3 *
        // 32 = 102. The frame must fit inside the base image.
        int target = i % this.frameWidth + this.offsetX + (i / this.frameWidth + this.offsetY) * this.imageWidth;
        int pixel = this.frames[frame][i];
        // copy only opaque pixels that are not the magenta key colour
        if (((pixel & 0xFF000000) != 0) && (((pixel & 0xFFFFFF) != 0xFF00FF)))
          this.pixels[target] = pixel;
      }
      // A cleared width makes the next draw rebuild the scaled buffer from the new pixels.
      this.scaledWidth = 0;
    }
  }

  /**
   * Reads count images named path plus index plus .png, so path /car with count 2 reads /car0.png
   * and /car1.png. frameWidth and frameHeight keep the size of the last image read, and showFrame
   * uses that width for every frame.
   */
  public void loadFrames(String path, int count, int offsetX, int offsetY) throws Exception
  {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.multiFrame = true;
    this.frames = new int[count][];
    this.frameShorts = new short[count][];
    for (int frameIndex = 0; frameIndex < count; frameIndex++)
    {
      Image image = Image.createImage(new StringBuffer().append(path).append(frameIndex).append(".png").toString());
      this.frameWidth = image.getWidth();
      this.frameHeight = image.getHeight();
      image.getRGB(this.frames[frameIndex] = new int[this.frameWidth * this.frameHeight], 0, this.frameWidth, 0, 0, this.frameWidth, this.frameHeight);
    }
    System.gc();
  }

  public void draw(Graphics graphics, int level, int drawX, int drawY)
  {
    // Example: with alphaStep 652, level 20 gives 128 + (13040 >> 8) = 178; large levels clamp at
    // 255.
    alpha = (128 + (level * this.alphaStep >> 8));
    if (alpha > 255)
      alpha = 255;
    this.drawX = drawX;
    this.drawY = drawY;
    // The target width is scaleFactor times level in 16.16 fixed point. rescale may move drawX and
    // drawY for alignment and clipping, which is why they are stored first.
    rescale(scaleFactor * level >> 16);
    // drawRGB takes the top-left corner, found by going scaledHeight up from the bottom edge; a
    // null buffer means nothing is visible.
    if (this.scaledPixels != null)
      graphics.drawRGB(this.scaledPixels, 0, this.scaledWidth, this.drawX, this.drawY - this.scaledHeight, this.scaledWidth, this.scaledHeight, true);
  }

  public void loadImage(String path) throws Exception
  {
    Image image = Image.createImage(path);
    this.imageWidth = image.getWidth();
    this.imageHeight = image.getHeight();
    image.getRGB(this.pixels = new int[this.imageWidth * this.imageHeight], 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight);
    System.gc();
  }

  private void rescale(int newWidth)
  {
    if (newWidth > 0)
    {
      int oldWidth = this.scaledWidth;
      int oldHeight = this.scaledHeight;
      // Source step per target pixel in 24.8 fixed point; the height keeps the aspect ratio.
      // Example: a 32 by 16 image at width 64 gives stepX 128 and scaledHeight 4096 / 128 = 32.
      int stepX = (this.imageWidth << 8) / newWidth;
      this.scaledWidth = newWidth;
      this.scaledHeight = ((this.imageHeight << 8) / stepX);
      if (this.centeredX)
        this.drawX -= this.scaledWidth >> 1;
      else if (this.rightAligned)
        this.drawX -= this.scaledWidth;
      if (this.centeredY)
        this.drawY += this.scaledHeight >> 1;
      if (this.borderColor != -1)
      {
        this.borderX = (this.drawX - 1);
        this.borderY = (this.drawY - this.scaledHeight - 1);
        this.borderWidth = (this.scaledWidth + 2);
        this.borderHeight = (this.scaledHeight + 2);
      }
      int srcX = 0;
      int srcY = 0;
      // Left clipping drops the hidden columns and starts sampling past them; a mirrored sprite
      // instead starts from its far end, set below.
      if (this.drawX < 0)
      {
        this.scaledWidth += this.drawX;
        if (!this.mirrored)
          srcX = Math.abs(this.drawX);
        this.drawX = 0;
      }
      if ((!this.mirrored) && (this.drawX + this.scaledWidth > RaceCanvas.screenWidth))
        this.scaledWidth = (RaceCanvas.screenWidth - this.drawX);
      // Top clipping drops the hidden rows and pins the bottom edge at the remaining height, so
      // the top sits at y 0.
      int dy = this.drawY - this.scaledHeight;
      if (dy < 0)
      {
        this.scaledHeight += dy;
        srcY = Math.abs(dy);
        this.drawY = this.scaledHeight;
      }
      // A mirrored sprite reads each row right to left, starting at its last visible column.
      if (this.mirrored)
        srcX += (this.scaledWidth - 1);
      // The buffer is rebuilt when the clipped size changes; showFrame clears the width for a new frame.
      if ((this.scaledWidth > 0) && (this.scaledHeight > 0) && ((this.scaledWidth != oldWidth) || (this.scaledHeight != oldHeight)))
      {
        this.scaledPixels = new int[this.scaledWidth * this.scaledHeight];
        // source coordinates are 24.8 fixed point
        int srcRow = stepX * srcY;
        for (int row = 0; row < this.scaledHeight; row++)
        {
          int dst = row * this.scaledWidth;
          int rowBase = (srcRow >> 8) * this.imageWidth;
          int srcCol = stepX * srcX;
          // stepX is negated for the column walk and restored before the row advance, so rows
          // still move downward.
          if (this.mirrored)
            stepX *= -1;
          for (int col = 0; col < this.scaledWidth; col++)
          {
            int pixel = this.pixels[(rowBase + (srcCol >> 8))];
            this.scaledPixels[dst] = ((((pixel & 0xFFFFFF) != 0xFF00FF) && ((pixel & 0xFF000000) != 0)) ? shade(pixel) | 0xFF000000 : 0);
            srcCol += stepX;
            dst++;
          }
          if (this.mirrored)
            stepX *= -1;
          srcRow += stepX;
        }
      }
    }
    // Nothing is visible, so both buffers are dropped and draw skips the sprite.
    if ((newWidth <= 0) || (this.scaledWidth <= 0) || (this.scaledHeight <= 0))
    {
      this.spareShorts = null;
      this.scaledPixels = null;
    }
  }

  // scales each colour channel by alpha / 256
  private int shade(int i)
  {
    if (RaceCanvas.shadingEnabled)
    {
      // Example: red 200 with alpha 128 becomes (25600 & 0xFF00) << 8, that is red 100.
      i = ((((i & 0xFF0000) >> 16) * this.alpha & 0xFF00) << 8) + (((i & 0xFF00) >> 8) * this.alpha & 0xFF00) + ((i & 0xFF) * this.alpha >> 8);
    }
    return i;
  }
}
