/*
 * Runs a fixed-rate game loop on a full-screen canvas and holds the input and sound state the game
 * shares. The constructor allocates keyStates, fixes the 128 by 160 play area, creates the game
 * and selects the platform's action sets. run then repeats: read keys, update the game, repaint,
 * until running is cleared. Key events from the UI thread are folded into two bit masks under the
 * class lock and turned into per-action states once per frame by updateKeys; the game reads them
 * through anyHeld and anyPressed with the action sets. Sound players are cached per id, and
 * playSound starts only one sound at a time.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class RaceCanvas extends Canvas implements Runnable
{
  public static int levelCount = 3;
  /**
   * Target length of one frame in milliseconds; run sleeps away whatever part of it the frame's
   * work did not use.
   */
  public static int frameDelay = 33;
  public static boolean paused = false;
  public static boolean shadingEnabled = false;
  private Display display;
  private Image backBuffer = null;
  public static int screenWidth;
  public static int screenHeight;
  public static RacerCanvas game;
  private static long frameStart;
  private static long frameEnd;
  private int frameTime;
  public static int platformId;
  /**
   * Number of action indices: keyToAction yields at most 22, and each action owns one bit of the
   * event masks and one slot of keyStates.
   */
  public static int keyCount = 23;
  public static final int[] gageAccelerateKeys = { 15 };
  public static final int[] gageBrakeKeys = { 16 };
  public static final int[] gageSteerLeftKeys = { 17 };
  public static final int[] gageSteerRightKeys = { 18 };
  public static final int[] gageCameraKeys = { 5 };
  public static final int[] gagePauseKeys = { 13 };
  public static final int[] gageConfirmKeys = { 5, 19 };
  public static final int[] gageLeftKeys = { 17, 12 };
  public static final int[] gageRightKeys = { 18, 13 };
  public static final int[] gageUpKeys = { 15 };
  public static final int[] gageDownKeys = { 16 };
  public static final int[] gageBackKeys = { 12 };
  public static final int[] siemensAccelerateKeys = { 15 };
  public static final int[] siemensBrakeKeys = { 16 };
  public static final int[] siemensSteerLeftKeys = { 17 };
  public static final int[] siemensSteerRightKeys = { 18 };
  public static final int[] siemensCameraKeys = { 5 };
  public static final int[] siemensPauseKeys = { 19 };
  public static final int[] siemensConfirmKeys = { 5, 19 };
  public static final int[] siemensLeftKeys = { 17, 12 };
  public static final int[] siemensRightKeys = { 18, 13 };
  public static final int[] siemensUpKeys = { 15 };
  public static final int[] siemensDownKeys = { 16 };
  public static final int[] siemensBackKeys = { 12 };
  public static final int[] nokiaAccelerateKeys = { 15, 1 };
  public static final int[] nokiaBrakeKeys = { 16, 5 };
  public static final int[] nokiaSteerLeftKeys = { 17, 2 };
  public static final int[] nokiaSteerRightKeys = { 18, 9 };
  public static final int[] nokiaCameraKeys = { 11 };
  public static final int[] nokiaPauseKeys = { 13, };
  public static final int[] nokiaConfirmKeys = { 11, 19 };
  public static final int[] nokiaLeftKeys = { 17, 12, 2 };
  public static final int[] nokiaRightKeys = { 18, 9 };
  public static final int[] nokiaUpKeys = { 15, 1 };
  public static final int[] nokiaDownKeys = { 16, 5 };
  public static final int[] nokiaBackKeys = { 7, 12 };
  public static final int[] nokiaSoftBackKeys = { 12 };
  /**
   * Default action sets, kept on an unknown platform; detectPlatform may swap them for one of the
   * fixed tables above. Each entry is an action index into keyStates, not a raw key code.
   */
  public static int[] accelerateKeys = { 15, 1, 2, 3, 5 };
  public static int[] brakeKeys = { 16, 7, 8, 9 };
  public static int[] steerLeftKeys = { 17, 1, 4, 7 };
  public static int[] steerRightKeys = { 18, 3, 6, 9 };
  public static int[] cameraKeys = { 5, 19 };
  public static int[] pauseKeys = { 13 };
  public static int[] confirmKeys = { 5, 19, 13 };
  public static int[] leftKeys = { 17, 4 };
  public static int[] rightKeys = { 18, 6 };
  public static int[] upKeys = { 15, 2 };
  public static int[] downKeys = { 16, 8 };
  public static int[] backKeys = { 7, 12 };
  public static int[] softBackKeys = { 12 };
  public static final int[][] keyCodeTable = { { 72, 78, 74, 76, 71, 73, 77, 79, 75, 80, 81, 82, 83, 84 } };
  /**
   * Actions pressed and released since the last updateKeys, one bit per action, written from the
   * key handlers.
   */
  private static int pressedKeys;
  private static int releasedKeys;
  /**
   * Per-action state read by the game, rebuilt each frame by updateKeys.
   */
  public static int[] keyStates;
  public static boolean running = false;
  private static int lastKey;
  public static final byte[] soundTypes = { 0, 0, 0, 0, 
    0, 0, 0, 0 };
  private static boolean soundEnabled = true;
  /**
   * Cached players and their volume controls, indexed by sound id; initSounds sizes both arrays
   * and must run before loadSound or setVolume.
   */
  private static Player[] players;
  private static VolumeControl[] volumeControls;
  /**
   * Id of the last started sound, or -1 when none has been started since initSounds.
   */
  private static int currentSound;
  private static int soundVolume;

  /**
   * Turns a raw key code into an action index, or -1 for codes it does not know, which the key
   * handlers then ignore. The MIDP digit codes 48 to 57 give actions 0 to 9, and the star and
   * pound codes 42 and 35 give 10 and 11; the negative codes are device keys.
   */
  public static int keyToAction(int keyCode)
  {
    int action = -1;
    switch (keyCode)
    {
    case 48:
      action = 0;
      break;
    case 49:
      action = 1;
      break;
    case 50:
      action = 2;
      break;
    case 51:
      action = 3;
      break;
    case 52:
      action = 4;
      break;
    case 53:
      action = 5;
      break;
    case 54:
      action = 6;
      break;
    case 55:
      action = 7;
      break;
    case 56:
      action = 8;
      break;
    case 57:
      action = 9;
      break;
    case 42:
      action = 10;
      break;
    case 35:
      action = 11;
      break;
    case -1:
      action = 12;
      break;
    case -8:
      action = 20;
      break;
    case -10:
      action = 14;
      break;
    case -26:
      action = 19;
      break;
    case -50:
      action = 21;
      break;
    case -62:
      action = 18;
      break;
    case -59:
      action = 15;
      break;
    case -60:
      action = 16;
      break;
    case -61:
      action = 17;
      break;
    case -11:
      action = 22;
      break;
    case -4:
      action = 13;
    }
    return action;
  }

  /**
   * keyStates is allocated here, so it exists before run first calls updateKeys; detectPlatform
   * runs last and may replace the default action sets.
   */
  RaceCanvas(Display display)
  {
    setFullScreenMode(true);
    keyStates = new int[keyCount];
    this.display = display;
    screenWidth = 128;
    screenHeight = 160;
    game = new RacerCanvas();
    detectPlatform();
  }

  public void paint(Graphics g)
  {
    // The game draws with its origin shifted 2 right and 8 down, placing the 128 by 160 play area
    // inside a 132 by 176 frame whose edges are filled black below.
    g.translate(2, 8);
    // With a back buffer the game draws off screen and the finished image is copied in one step;
    // otherwise it draws straight to the screen.
    Graphics drawTarget = this.backBuffer == null ? g : this.backBuffer.getGraphics();
    game.paint(drawTarget);
    if (this.backBuffer != null)
      g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.translate(-2, -8);
    g.setColor(-16777216);
    // Widens the clip so the border bars are not cut by any clip the game left set.
    g.setClip(0, 0, 500, 500);
    g.setColor(0);
    // Top and bottom bands are 8 pixels high and the side bands 2 pixels wide, framing the area at
    // (2, 8).
    g.fillRect(0, 0, 132, 8);
    g.fillRect(0, 168, 132, 8);
    g.fillRect(0, 8, 2, 160);
    g.fillRect(130, 8, 2, 160);
  }

  public void run()
  {
    running = true;
    do
    {
      frameStart = System.currentTimeMillis();
      updateKeys();
      game.update();
      repaint();
      // serviceRepaints blocks until paint has run, so the frame time measured below includes
      // drawing.
      serviceRepaints();
      frameEnd = System.currentTimeMillis();
      // Example: with frameDelay 33 and a frame that took 20 ms, the thread sleeps 13 ms; a frame
      // of 33 ms or more only yields, so slow frames are not padded.
      this.frameTime = (int)(frameEnd - frameStart);
      if (this.frameTime < frameDelay)
      {
        try
        {
          Thread.sleep(frameDelay - this.frameTime);
        }
        catch (InterruptedException ex)
        {
          System.out.println(new StringBuffer().append("Error (RacerCanvas):").append(ex).toString());
        }
      }
      else
      {
        Thread.yield();
      }
    }
    while (running);
    // Reached once running is set to false elsewhere; the loop finishes its current frame first.
    Racer2005.exit();
  }

  protected void keyPressed(int keyCode)
  {
    lastKey = keyCode;
    int action = keyToAction(keyCode);
    if (action == -1)
      return;
    // Bits collect between frames and are applied once per frame by updateKeys, which holds the
    // same lock.
    synchronized (RaceCanvas.class)
    {
      pressedKeys |= 1 << action;
    }
  }

  /**
   * A release of an action overrides any press of it collected in the same frame, as updateKeys
   * shows.
   */
  protected void keyReleased(int keyCode)
  {
    int action = keyToAction(keyCode);
    if (action == -1)
      return;
    synchronized (RaceCanvas.class)
    {
      releasedKeys |= 1 << action;
    }
  }

  // state bits: 0x2 = pressed this frame, 0x4 = held
  protected static synchronized void updateKeys()
  {
    // Walks each action with a one-bit mask. A release clears the state. Otherwise a
    // pressed-this-frame bit left from the last frame decays to held only, and a new press of an
    // action not already held sets both bits. Example: pressing action 15 gives keyStates[15] = 6
    // on the next frame, 4 on the frame after, and 0 once it is released. A press and a release in
    // the same frame leave the state at 0.
    int mask = 1;
    for (int i = 0; i < keyCount; i++)
    {
      if ((releasedKeys & mask) != 0)
      {
        keyStates[i] = 0;
      }
      else
      {
        if ((keyStates[i] & 0x2) != 0)
          keyStates[i] = (0x2 << 1);
        if (((pressedKeys & mask) != 0) && ((keyStates[i] & 0x4) == 0))
          keyStates[i] = (0x2 | 0x4);
      }
      mask <<= 1;
    }
    // The masks are cleared while the lock is still held, so key events arriving during the walk
    // wait and count toward the next frame.
    releasedKeys = 0;
    pressedKeys = 0;
  }

  /**
   * Takes an action set such as accelerateKeys and is true if any of its actions has the held bit;
   * each entry must be below keyCount.
   */
  public static boolean anyHeld(int[] key)
  {
    for (int i = 0; i < key.length; i++)
      if ((keyStates[key[i]] & 0x4) != 0)
        return true;
    return false;
  }

  /**
   * Like anyHeld but tests the one-frame pressed bit, so it fires once per press rather than on
   * every frame the key is down.
   */
  public static boolean anyPressed(int[] key)
  {
    for (int i = 0; i < key.length; i++)
      if ((keyStates[key[i]] & 0x2) != 0)
        return true;
    return false;
  }

  public static final void initSounds()
  {
    players = new Player[soundTypes.length];
    volumeControls = new VolumeControl[soundTypes.length];
    currentSound = -1;
  }

  public static final void loadSound(int id)
  {
    // A loaded id is kept, so repeated calls cost nothing; after resetSound nulls a player, this
    // loads a fresh one.
    if (players[id] != null)
      return;
    try
    {
      // Type 0 selects a MIDI resource and any other value a WAV resource, named by id plus one,
      // so id 0 reads /1.mid.
      if (soundTypes[id] == 0)
      {
        InputStream stream = soundTypes.getClass().getResourceAsStream(new StringBuffer().append("/").append(id + 1).append(".mid").toString());
        players[id] = Manager.createPlayer(stream, "audio/midi");
      }
      else
      {
        InputStream stream = soundTypes.getClass().getResourceAsStream(new StringBuffer().append("/").append(id + 1).append(".wav").toString());
        players[id] = Manager.createPlayer(stream, "audio/x-wav");
      }
      players[id].realize();
      volumeControls[id] = ((VolumeControl)players[id].getControl("VolumeControl"));
      // The new player takes the current volume, so sounds loaded after setVolume match it.
      // Exceptions are dropped, so a failed load reports nothing to the caller.
      volumeControls[id].setLevel(soundVolume);
    }
    catch (Exception ex)
    {
    }
  }

  public static final void loadAllSounds()
  {
    for (int i = 0; i < soundTypes.length; i++)
      loadSound(i);
  }

  public static final void playSound(int id)
  {
    if (players == null)
      return;
    if (players[id] == null)
      return;
    if (!(soundEnabled))
      return;
    // soundVolume is set only by setVolume, so nothing plays until that has run, nor at level 0.
    if (soundVolume == 0)
      return;
    // Only one sound at a time: a request made while the last started sound is still playing is
    // dropped, not queued.
    if (isSoundPlaying())
      return;
    currentSound = id;
    try
    {
      players[id].start();
    }
    catch (MediaException ex)
    {
    }
  }

  static final boolean isSoundPlaying()
  {
    return isPlaying(currentSound);
  }

  static final boolean isPlaying(int id)
  {
    if (players == null)
      return false;
    // -1 is the no-sound marker set by initSounds.
    if (id == -1)
      return false;
    if (players[id] == null)
      return false;
    return players[id].getState() == Player.STARTED;
  }

  static final void setVolume(int level)
  {
    // Maps levels 0 to 3 onto the player's 0 to 100 scale: 1 gives 33, 2 gives 66, and 3 is set to
    // 100 directly rather than 99.
    int vol = level == 3 ? 100 : level * 33;
    soundVolume = vol;
    for (int i = 0; i < volumeControls.length; i++)
      if (volumeControls[i] != null)
        volumeControls[i].setLevel(vol);
  }

  static final void resetSound(int id)
  {
    if (players == null)
      return;
    if (id == -1)
      return;
    if (players[id] == null)
      return;
    try
    {
      // Only a started player is touched. It is stopped, rewound, released and closed, then a
      // fresh player is loaded for the same id so the next playSound starts from the beginning; a
      // player that is not playing is left as it is.
      if (players[id].getState() == Player.STARTED)
      {
        players[id].stop();
        players[id].setMediaTime(0L);
        players[id].deallocate();
        players[id].close();
        players[id] = null;
        System.gc();
        loadSound(id);
      }
    }
    catch (MediaException ex)
    {
    }
  }

  static final void stopAllSounds()
  {
    for (int i = 0; i < players.length; i++)
      resetSound(i);
  }

  static final void setSoundEnabled(boolean flag)
  {
    soundEnabled = flag;
    // Turning sound off also halts whatever is playing; turning it on starts nothing.
    if (!(flag))
      stopAllSounds();
  }

  /**
   * Canvas visibility drives the game's pause state: being shown resumes and being hidden pauses.
   */
  public void showNotify()
  {
    RacerCanvas.resume();
  }

  public void hideNotify()
  {
    RacerCanvas.pause();
  }

  public static final void detectPlatform()
  {
    // A missing property is treated as an empty string, which matches no prefix and keeps the
    // defaults.
    String platform = System.getProperty("microedition.platform");
    if (platform == null)
      platform = "";
    // Matches on prefix. The sets from accelerateKeys to downKeys are remapped per platform, while
    // backKeys and softBackKeys keep their defaults. An unknown platform keeps all defaults and gets
    // id 3.
    if (platform.indexOf("NokiaN-Gage") == 0)
    {
      platformId = 0;
      accelerateKeys = gageAccelerateKeys;
      brakeKeys = gageBrakeKeys;
      steerLeftKeys = gageSteerLeftKeys;
      steerRightKeys = gageSteerRightKeys;
      cameraKeys = gageCameraKeys;
      pauseKeys = gagePauseKeys;
      confirmKeys = gageConfirmKeys;
      leftKeys = gageLeftKeys;
      rightKeys = gageRightKeys;
      upKeys = gageUpKeys;
      downKeys = gageDownKeys;
    }
    else if (platform.indexOf("Siemens_SX1") == 0)
    {
      platformId = 2;
      accelerateKeys = siemensAccelerateKeys;
      brakeKeys = siemensBrakeKeys;
      steerLeftKeys = siemensSteerLeftKeys;
      steerRightKeys = siemensSteerRightKeys;
      cameraKeys = siemensCameraKeys;
      pauseKeys = siemensPauseKeys;
      confirmKeys = siemensConfirmKeys;
      leftKeys = siemensLeftKeys;
      rightKeys = siemensRightKeys;
      upKeys = siemensUpKeys;
      downKeys = siemensDownKeys;
    }
    else if (platform.indexOf("Nokia3650") == 0)
    {
      platformId = 1;
      accelerateKeys = nokiaAccelerateKeys;
      brakeKeys = nokiaBrakeKeys;
      steerLeftKeys = nokiaSteerLeftKeys;
      steerRightKeys = nokiaSteerRightKeys;
      cameraKeys = nokiaCameraKeys;
      pauseKeys = nokiaPauseKeys;
      confirmKeys = nokiaConfirmKeys;
      leftKeys = nokiaLeftKeys;
      rightKeys = nokiaRightKeys;
      upKeys = nokiaUpKeys;
      downKeys = nokiaDownKeys;
    }
    else
    {
      platformId = 3;
    }
  }
}
