/*
 * Runs the game's screens as a state machine on the MIDP lcdui Graphics API, shared between
 * update, which reads key presses through RaceCanvas and changes the static state byte, and paint,
 * which draws whatever that state calls for. A race passes through state 18 (reset and loading
 * frame), 16 (one asset loaded per paint), 17 (driving, with start lights and cockpit) and 21
 * (results). GameData holds the settings, the record tables and the live race values that both
 * sides read and write. The Graphics handed to paint is kept in a static field for every drawing
 * helper, so those helpers work only during paint. While active is false both methods idle, except
 * that paint still stamps lastFrameTime; pause and resume switch that flag.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly every field is static, so the static pause and resume act on the same state that paint
 * and update use. The instance fields hold only loading progress, the splash tiles, the
 * track-preview clips and staticDrawn.
 */
public class RacerCanvas {

    private static Image splashLogo;
    private static Image splashBackground;
    private static Image pausedFrame;
    private static Image smallLogo;
    private static Image menuBack;
    private static Image lockImage;
    private static Image tracksImage;
    // offset and width pairs of the track previews inside tracks.png
    private int[] trackClips = {7, 20, 27, 34, 62, 31, 93, 28, 27, 34, 62, 31, 27, 34};
    /**
     * Left and right selection markers; index 0 is drawn with its right edge against the
     * highlighted label, index 1 with its left edge.
     */
    private static Image[] markers = new Image[2];
    /**
     * Width of the highlighted label, taken from font.lastWidth(). Cases 6 and 21 of drawScreen
     * then reuse it as the left x of the title underline.
     */
    private static int markerWidth;
    private static int markerY;
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int halfWidth;
    private static ScaledSprite[] menuIcons = new ScaledSprite[6];
    private static ScaledSprite[] trackIcons = new ScaledSprite[6];
    public static BitmapFont font;
    /**
     * Main-menu carousel angle in degrees, kept in 0..359. menuRotation (+10, -10 or 0) is added
     * to it on each main-menu paint.
     */
    private static short menuAngle = 0;
    private static short trackAngle = 0;
    private static byte menuRotation = 0;
    private static byte trackRotation = 0;
    /**
     * Vertical bob of the highlighted item. It steps by bounceDir each frame, and bounceDir
     * reverses once the magnitude passes 2, so the value runs between -3 and 3.
     */
    private static byte bounce = 0;
    private static byte selectedTrack = 0;
    private static byte scoreTable = 0;
    private static byte bounceDir = 1;
    private static byte spareFlag = 0;
    private static byte spareState = 0;
    private static byte optionsSelection = 0;
    private static byte raceMenuSelection = 0;
    private static byte spareIndex = 0;
    private static byte pauseSelection = 0;
    /**
     * 0 confirms the records reset and 1, the default restored after each visit, declines it.
     * drawScreen shows label 62 + resetChoice.
     */
    private static byte resetChoice = 1;
    /**
     * Page of the championship results screen. update treats confirm as leaving only at 2 and
     * otherwise adds one. drawScreen moves 0 to 2 at once for non-podium places, and turns 1 into
     * 2 after drawing it.
     */
    private static byte resultStage = 0;
    /**
     * Main-menu slot at the front of the carousel, 0..5. After the menu is left it keeps its
     * value, and later screens branch on it: 0 leads through the championship flow, 1 through
     * track selection.
     */
    private static int menuEntry = 0;
    /**
     * Pixels the ticker has scrolled, 3 per paint. Screen changes reset it to 0 so the text starts
     * again just off the right edge.
     */
    private static int tickerOffset = 0;
    private static int iconX;
    private static int iconY;
    private static int iconScale;
    /**
     * Two values per carousel icon: the scale at index 2i and the x at 2i+1.
     */
    private static int[] iconPositions = new int[12];
    private static byte[] labelIds;
    /**
     * Screen id read by paint and update: 1 boot, 2 logo, 3 splash, 5 main menu, 6 pause, 7
     * championship menu, 11 track select, 12 name entry, 13 options, 14 help, 15 reset confirm, 16
     * loading, 17 racing, 18 race setup, 19 best times, 21 results.
     */
    public static byte state = 1;
    private static String resourcePath;
    /**
     * Base for elapsedSeconds. It is restamped at boot, when the splash ends, at race start and on
     * pause or resume.
     */
    private static long startTime;
    /**
     * Time at the end of the previous paint. It is written even while inactive.
     */
    private static long lastFrameTime;
    /**
     * Whole seconds from startTime to the previous paint's end. drawStartLights may clamp it to 5
     * during the countdown.
     */
    private static int elapsedSeconds;
    /**
     * Previous paint's end minus the current time, so zero or negative. update adds its magnitude
     * to RaceCanvas.frameDelay when ticking the race.
     */
    private static int frameDelta;
    /**
     * Seconds value seen by the previous drawStartLights call, so that each countdown sound fires
     * once when the second changes.
     */
    private static int lastCountdown;
    /**
     * Number of renderer load steps for this race (6 or 23), set in paint state 18.
     */
    private int assetCount = 0;
    private int assetsLoaded = 0;
    /**
     * Bar pixels per asset, scaled by 128: 19968 / assetCount.
     */
    private int progressStep;
    public static GameData data = new GameData();
    private static RoadRenderer renderer;
    private static Image lightsOff;
    private static Image lightsOn;
    /**
     * How far the start-light panel has slid upward. It is 1 while the lights count, doubles each
     * frame after 7 s, and paint stops drawing the panel once it reaches the panel's height.
     */
    private static int lightsOffset = 1;
    /**
     * Lap number seen on the previous racing frame. A difference from the current lap marks a lap
     * change.
     */
    private static int lastLap = 1;
    private static int currentLap;
    /**
     * Frames left to show the lap-time banner, reloaded to 30 on each lap change.
     */
    private static int lapTimer = 30;
    private static int speed;
    private static boolean showLapTime = false;
    /**
     * Set on a lap change and cleared once that lap has been inserted into the per-lap record
     * table, so the insertion runs once while the banner shows for 30 frames.
     */
    private static boolean lapRecordPending = false;
    /**
     * Race clock recorded at the end of each lap. Index 0 stays 0 and index laps ends up holding
     * the total time, hence the size laps + 1.
     */
    private static int[] lapTimes = new int[GameData.laps + 1];
    /**
     * Top entry of the current track's per-lap table, read on each lap change so the banner can
     * tell a new record.
     */
    private static int bestLap;
    private static Image cockpitTop;
    private static Image cockpitBottom;
    private static Image cockpitDigits;
    private static Image cockpitGear;
    private static Image digits;
    private static Image raceOver;
    /**
     * Toggled on every paint; blinking labels draw only on alternate frames.
     */
    private static boolean blink = false;
    private static int unusedCounter = -2;
    private static Image[] placeImages = new Image[3];
    /**
     * Passed to RaceCanvas.setVolume at boot.
     */
    private static int startMode = 1;
    /**
     * Once-per-result guards for sounds 3 and 4. They are cleared when the championship flow
     * returns to the main menu.
     */
    private static boolean winSoundPlayed;
    private static boolean endSoundPlayed;
    /**
     * True once the best-times rows have been drawn. Later frames then repaint only the ticker
     * strip, and update clears it whenever the shown table or track changes.
     */
    private boolean staticDrawn = false;
    /**
     * Music choice made by updatePlayerIndex: 0 or 1 select sound 1 or 2 during the race, 6
     * selects none there.
     */
    private static int musicTrack;
    /**
     * Cleared by pause and set by resume; paint and update do nothing while it is false.
     */
    public static boolean active = true;
    /**
     * Current top y of each 16x16 splash tile.
     */
    private int[] tileY;
    /**
     * Fall speed of each tile in 8.8 fixed point; 0 means not yet released.
     */
    private int[] tileSpeed;
    private int firstTile;
    /**
     * Index of the next tile to release, counting down from the last tile to -1.
     */
    private int nextTile;
    /**
     * True once the tiles have fallen or confirm was pressed; drawSplash then stops drawing the
     * logo.
     */
    private boolean splashDone;

    /**
     * Caches the screen size from RaceCanvas and picks a per-width resource folder: a
     * 176-pixel-wide screen reads images from /176/. Settings are loaded before anything is drawn.
     */
    public RacerCanvas() {
        screenWidth = RaceCanvas.screenWidth;
        screenHeight = RaceCanvas.screenHeight;
        halfWidth = screenWidth >> 1;

        resourcePath = (new StringBuffer()).append("/").append(screenWidth).append("/").toString();
        GameData.loadSettings();
        try {
            // Only the splash logo is loaded here. loadGfx never loads it, yet states 1 to 3 draw
            // it.
            splashLogo = Image.createImage((new StringBuffer()).append(resourcePath).append("ms-logo.png").toString());
        } catch (Exception exception) {
            System.out.println((new StringBuffer()).append("Error: ").append(exception).toString());
        }
    }

    public void paint(Graphics g) {
        if (active) {
            // Measured against the previous paint's end, so it lags by one frame. The long
            // difference is cast to int before the division by 1000.
            elapsedSeconds = (int) (lastFrameTime - startTime) / 1000;
            // Minus the milliseconds between the end of the last paint and the start of this one;
            // update passes frameDelay - frameDelta to data.tick.
            frameDelta = (int) (lastFrameTime - System.currentTimeMillis());
            blink = !blink;
            // Stored for drawScreen and the other helpers, which draw through this field rather
            // than taking a parameter.
            graphics = g;
            switch (state) {
            case 1:
                // Stamping the time in state 1 makes state 2's timeout in update count from the
                // first frame.
                startTime = System.currentTimeMillis();
                drawScreen((byte) 2);
                break;

            case 2:
                drawScreen(state);
                break;

            case 3:
                drawSplash();
                break;

            case 6:
                drawScreen(state);
                break;

            case 16:
                // load one asset per frame and advance the progress bar
                if (assetsLoaded < assetCount) {
                    renderer.loadAsset(assetsLoaded++);
                    graphics.setColor(0xff0000);
                    // The bar grows by progressStep * assetsLoaded >> 7. With 23 assets, 868 * 23
                    // >> 7 = 155 pixels; with 6 assets, 3328 * 6 >> 7 = 156. Either way it fits
                    // the 158-pixel black frame drawn in state 18.
                    graphics.fillRect(9, 192, progressStep * assetsLoaded >> 7, 9);
                } else {
                    // When loading is complete, the track info is repainted; drawScreen(18) then
                    // swaps label 64 for the blinking ready label 48.
                    drawScreen((byte) 18);
                }
                break;

            case 17:
                // Anchor 3 is HCENTER|VCENTER, so the rendered road image is centred on the
                // screen.
                graphics.drawImage(renderer.render(), screenWidth >> 1, screenHeight >> 1, 3);
                // lightsOffset grows only after the lights have gone out, so the panel stops being
                // drawn once it has slid a full image height upward.
                if (lightsOffset < lightsOff.getHeight()) {
                    drawStartLights();
                }
                drawCockpit();
                // musicTrack 0 or 1 requests sound 1 or 2 on every racing frame. Value 6, chosen
                // by musicSetting 2, requests nothing here.
                if (musicTrack < 2) {
                    System.out.println((new StringBuffer()).append("Want to play ").append(1 + musicTrack).toString());
                    RaceCanvas.playSound(1 + musicTrack);
                }
                break;

            case 18:
                // Runs for one paint per race: everything is reset, the loading frame is drawn,
                // and the state moves on to 16.
                RaceCanvas.stopAllSounds();
                prepareRace();

                // assetsReady true needs 6 load steps, otherwise 23.
                if (renderer.assetsReady) {
                    assetCount = 6;
                } else {
                    assetCount = 23;
                }
                assetsLoaded = 0;
                // Pixels per asset times 128, so that the bar width at the end reaches about 156
                // pixels.
                progressStep = 19968 / assetCount;
                drawScreen(state);
                // Red 160x13 outline with a black 158x11 inside; state 16 fills it from x 9 as
                // assets load.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xff0000);
                graphics.fillRect(7, 190, 160, 13);
                graphics.setColor(0);
                graphics.fillRect(8, 191, 158, 11);
                // Switching to 16 only after drawing means the track info and frame painted in
                // this call stay under the growing bar.
                state = 16;
                tickerOffset = 0;
                RaceCanvas.shadingEnabled = false;
                // Chooses musicTrack for the coming race from the current music setting.
                updatePlayerIndex();
                break;

            case 21:
                // Results are drawn over a cleared screen and a freshly rendered road frame, since
                // update keeps ticking the race in state 21.
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(renderer.render(), screenWidth >> 1, screenHeight >> 1, 3);
                drawScreen(state);
                break;

            default:
                // Every other state is a menu screen: sound 0 is requested each frame and the
                // screen of the same id is drawn.
                RaceCanvas.playSound(0);
                drawScreen(state);
                break;
            }
        }
        // Stamped even while inactive, so the first frames after resume measure from the last
        // paint attempt.
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Draws the screen with the given id. Menu ids first draw id 0 for the shared background and
     * ticker. Screens with selection markers capture markerWidth from font.lastWidth() right after
     * drawing the highlighted label, then place the two markers around it.
     */
    private void drawScreen(byte screen) {
        // Reference height for the pause and results titles and their underlines.
        int titleY = 40;
        // Heading label id: 2, or 3 when the track-selection entry (menuEntry 1) was chosen.
        int modeLabel = 2;

        if (menuEntry == 1) {
            modeLabel = 3;
        }

        switch (screen) {
        // common menu background with scrolling ticker
        case 0:
            graphics.drawImage(splashBackground, 0, 0, 20);

            graphics.drawImage(smallLogo, 0, 0, 20);
            // State 18 shows a still background with no ticker. State 16, which also paints id 18
            // through here, scrolls label 60 beneath the track info.
            if (state != 18) {
                tickerOffset += 3;
                // Ticker label chosen by the current state, not by the screen id passed in, with
                // 53 as the default.
                int ticker = 53;
                switch (state) {
                case 5:
                    ticker = 53;
                    break;

                case 7:
                    ticker = 54;
                    break;

                case 11:
                    ticker = 55;
                    break;

                case 12:
                    ticker = 59;
                    break;

                case 13:
                    ticker = 56;
                    break;

                case 14:
                    ticker = 58;
                    break;

                case 16:
                    ticker = 60;
                    break;

                case 19:
                    ticker = 57;
                    break;

                default:
                    break;
                }

                font.setMode((byte) 2);
                // x = screenWidth - tickerOffset % (labelWidth + screenWidth). With a 176-wide
                // screen and a 300-pixel label the period is 476: offset 0 places the text just
                // off the right edge, it slides left until fully off the left side, and at 476 it
                // wraps back.
                font.drawLabel(graphics, ticker, screenWidth - tickerOffset % (font.measureLine(ticker) + screenWidth), 147, 0, 20);
            }
            // Resets the clip that cases 18 and 19 narrow before calling here, so the corner icon
            // and everything drawn afterwards is not cut off.
            graphics.setClip(0, 0, screenWidth, screenHeight);

            // Outside the main menu, the chosen menu icon sits in the top-left corner at scale 8.
            // Entries other than 0 and 1 are placed 4 pixels lower.
            if (state != 5) {
                if (menuEntry == 1) {
                    menuIcons[menuEntry].draw(graphics, 8, 18, 12);
                } else if (menuEntry == 0) {
                    menuIcons[menuEntry].draw(graphics, 8, 18, 12);
                } else {
                    menuIcons[menuEntry].draw(graphics, 8, 18, 16);
                }
            }
            break;

        case 2:
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(splashLogo, screenWidth >> 1, screenHeight >> 1, 3);
            break;

        // main menu carousel
        case 5: {
            // Label id for each of the six main-menu slots, indexed by menuEntry.
            labelIds = new byte[] {2, 3, 4, 5, 6, 7};
            // Shading is switched on while in the menus; paint state 18 switches it off before
            // racing.
            RaceCanvas.shadingEnabled = true;
            drawScreen((byte) 0);
            graphics.drawImage(menuBack, 0, 89, 20);

            // Six slots 60 degrees apart. At 10 degrees per frame, each move takes six frames.
            int step = 60;
            menuAngle += menuRotation;
            // menuRotation can be -10, so negatives are wrapped before the modulo: -10 becomes
            // 350.
            if (menuAngle < 0) {
                menuAngle += 360;
            }
            menuAngle %= 360;
            if (Math.abs(bounce) > 2) {
                bounceDir *= -1;
            }
            // At a slot boundary a running rotation stops; when the carousel is already still, the
            // front icon bobs. Between boundaries the bob is cleared.
            if (menuAngle % step == 0) {
                if (menuRotation != 0) {
                    menuRotation = 0;
                } else {
                    bounce += bounceDir;
                }
            } else {
                bounce = 0;
            }
            // Integer division floors the angle. Angle 0 gives entry 0, 60 gives 5 and 300 gives
            // 1. Mid-move the entry is that of the lower boundary: rotating right from 0 lands on
            // 350, which already reports entry 1.
            menuEntry = (6 - menuAngle / step) % 6;
            int[][] order = new int[6][2];

            for (int i = 0; i < 6; i++) {
                int angle = menuAngle + step * i;
                // The cosine term acts as depth. It sets the scale as (32 + iconY) >> 2, where +
                // binds before >>, and the screen y as iconY + 79. For example, iconY 8 gives
                // scale 10 at y 87.
                iconY = data.cosScaled(angle, 10);
                iconPositions[i * 2] = 32 + iconY >> 2;
                // x swings 52 units around the screen centre with the sine of the same angle.
                iconPositions[i * 2 + 1] = data.sinScaled(angle, 52) + (screenWidth >> 1);
                // Each order row holds (y, icon index), so sorting by the first value reorders the
                // draws by screen height while keeping track of which icon each row belongs to.
                order[i][0] = iconY + 79;
                order[i][1] = i;
            }

            // draw back to front
            GameData.sortByFirst(order, 0, order.length - 1);
            for (int i = 0; i < 6; i++) {
                iconScale = iconPositions[order[i][1] * 2];
                iconX = iconPositions[order[i][1] * 2 + 1];
                iconY = order[i][0];
                // Only the icon at the front, the one menuEntry names, gets the bob offset.
                if (menuEntry == order[i][1]) {
                    iconY += bounce;
                }
                menuIcons[order[i][1]].draw(graphics, iconScale, iconX, iconY);
            }
            font.setMode((byte) 1);
            font.drawLabel(graphics, 1, 5, 8, 0, 20);
            // Name of the front entry, centred under the title.
            font.drawLabel(graphics, labelIds[menuEntry], screenWidth >> 1, 36, 0, 17);
            break;
        }

        // pause menu
        case 6: {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // Draws the background's bottom 16 rows as bars at both the bottom and the top: the
            // second draw shifts the image up by screenHeight - 16 under a clip of the top strip.
            graphics.setClip(0, screenHeight - 16, screenWidth, 16);
            graphics.drawImage(splashBackground, 0, 0, 20);
            graphics.setClip(0, 0, screenWidth, 16);
            graphics.drawImage(splashBackground, 0, -(screenHeight - 16), 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (pausedFrame != null) {}
            graphics.drawImage(pausedFrame, screenWidth >> 1, screenHeight >> 1, 3);

            font.setMode((byte) 2);
            font.drawLabel(graphics, 9, halfWidth, 60, 0, 17);
            font.drawLabel(graphics, 7, halfWidth, 84, 0, 17);
            // The title goes at titleY - 16 = 24. Its width is kept for the underline drawn at the
            // end.
            font.drawLabel(graphics, 47, screenWidth >> 1, titleY - 16, 0, 17);
            int titleWidth = font.lastWidth();
            font.drawLabel(graphics, modeLabel, halfWidth, 71, 0, 17);

            // markerWidth follows the highlighted row, plus 4 pixels. Selection 0 takes the label
            // at y 71 and 3 takes the label at y 97; 2 keeps the wider of the two.
            if (pauseSelection == 0) {
                markerWidth = font.lastWidth() + 4;
            }
            if (pauseSelection == 2) {
                int width = font.lastWidth() + 4;
                if (width > markerWidth) {
                    markerWidth = width;
                }
            }
            font.drawLabel(graphics, modeLabel, halfWidth, 97, 0, 17);

            if (pauseSelection == 3) {
                markerWidth = font.lastWidth() + 4;
            }
            if (Math.abs(bounce) > 2) {
                bounceDir *= -1;
            }
            bounce += bounceDir;
            // pauseSelection >> 1 maps 0 and 1 to y 60 and maps 2 and 3 to y 84, the tops of the
            // two label pairs.
            markerY = 60 + (pauseSelection >> 1) * 24 + bounce;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Anchor 24 (TOP|RIGHT) puts the left marker's right edge at (screenWidth -
            // markerWidth) >> 1; anchor 20 (TOP|LEFT) starts the right marker at (screenWidth +
            // markerWidth) >> 1. With screenWidth 176 and a 60-pixel label, these are 58 and 118.
            graphics.drawImage(markers[0], screenWidth - markerWidth >> 1, markerY, 24);

            graphics.drawImage(markers[1], screenWidth + markerWidth >> 1, markerY, 20);

            // markerWidth is now reused as the left x of the title underline: a white line at y 35
            // over a black one at y 36, spanning the title's width.
            markerWidth = screenWidth - titleWidth >> 1;
            graphics.setColor(0);
            graphics.drawLine(markerWidth, titleY - 4, screenWidth - markerWidth, titleY - 4);
            graphics.setColor(0xffffff);
            graphics.drawLine(markerWidth, titleY - 5, screenWidth - markerWidth, titleY - 5);
            break;
        }

        // championship menu
        case 7: {
            drawScreen((byte) 0);
            font.drawLabel(graphics, 2, 5, 8, 0, 20);

            font.setMode((byte) 2);
            font.drawLabel(graphics, 9, halfWidth, 56, 0, 17);
            font.drawLabel(graphics, 10, halfWidth, 86, 0, 17);

            font.setMode((byte) 2);
            font.drawLabel(graphics, 2, halfWidth, 67, 0, 17);
            // Only the selected row's width is captured. Rows are labels 2 and 42 at y 67 and 97,
            // and the markers sit at 56 + 30 * selection plus the bob.
            if (raceMenuSelection == 0) {
                markerWidth = font.lastWidth();
            }
            font.drawLabel(graphics, 42, halfWidth, 97, 0, 17);
            if (raceMenuSelection == 1) {
                markerWidth = font.lastWidth();
            }
            if (Math.abs(bounce) > 2) {
                bounceDir *= -1;
            }
            bounce += bounceDir;
            markerY = 56 + raceMenuSelection * 30 + bounce;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(markers[0], screenWidth - markerWidth >> 1, markerY, 24);

            graphics.drawImage(markers[1], screenWidth + markerWidth >> 1, markerY, 20);
            break;
        }

        // track selection carousel
        case 11: {
            drawScreen((byte) 0);
            graphics.drawImage(menuBack, 0, 89, 20);

            int step = 60;
            // Same rotation and wrap rules as the main menu, with trackRotation set by update.
            trackAngle += trackRotation;
            if (trackAngle < 0) {
                trackAngle += 360;
            }
            trackAngle %= 360;

            // The carousel stops at each 60-degree slot. Unlike the main menu there is no bob and
            // no depth sort, so tracks are drawn in index order.
            if (trackAngle % step == 0 && trackRotation != 0) {
                trackRotation = 0;
            }
            // Same floor mapping as menuEntry: angle 0 is track 0 and 300 is track 1.
            selectedTrack = (byte) ((6 - trackAngle / step) % 6);
            for (int i = 0; i < 6; i++) {
                int angle = trackAngle + step * i;
                iconY = data.cosScaled(angle, 10);
                // Track icons use half-size scaling, (1 + iconY) >> 1, from the same cosine depth.
                trackIcons[i].draw(graphics, 1 + iconY >> 1, data.sinScaled(angle, 52) + (screenWidth >> 1), iconY + 79);
            }

            font.setMode((byte) 2);
            // The lock and label 61 appear only while the carousel is still, for tracks at or
            // beyond unlockedTracks, and never when the name matches unlockName, which update also
            // lets pick any track.
            if (!GameData.playerName.equals(GameData.unlockName) && trackRotation == 0) {
                if (selectedTrack >= GameData.unlockedTracks) {
                    graphics.drawImage(lockImage, screenWidth >> 1, screenHeight >> 1, 17);
                    font.drawLabel(graphics, 61, screenWidth >> 1, 128, 0, 17);
                }
            }
            labelIds = new byte[] {16, 17, 18, 19, 20, 21};
            font.drawLabel(graphics, 15, screenWidth >> 1, 44, 0, 17);

            font.drawLabel(graphics, labelIds[selectedTrack], screenWidth >> 1, 55, 0, 17);
            font.setMode((byte) 2);
            font.drawLabel(graphics, 3, 5, 5, 0, 20);
            break;
        }

        // name entry
        case 12:
            drawScreen((byte) 0);
            font.setMode((byte) 2);
            font.drawLabel(graphics, 8, 5, 5, 0, 20);

            font.setMode((byte) 1);
            font.drawText(graphics, GameData.playerName, screenWidth >> 1, 40, 0, 17);
            font.drawLabel(graphics, -1, screenWidth >> 1, 72, 0, 17);
            break;

        // options
        case 13:
            drawScreen((byte) 0);
            font.setMode((byte) 2);
            font.drawLabel(graphics, 22, halfWidth, 48, 0, 17);
            // Rows at y 48, 74 and 100 hold labels 22, 25 and 26, with their values 11 pixels
            // below; markerY 48 + 26 * selection lands on each row. Row 2's width comes from label
            // 5, which is measured right after it is drawn.
            if (optionsSelection == 0) {
                markerWidth = font.lastWidth();
            }
            font.drawLabel(graphics, 25, halfWidth, 74, 0, 17);
            if (optionsSelection == 1) {
                markerWidth = font.lastWidth();
            }
            font.drawLabel(graphics, 26, halfWidth, 100, 0, 17);
            font.setMode((byte) 2);
            font.drawLabel(graphics, 4, 5, 5, 0, 20);

            // Value labels are indexed by setting: difficulty 0..2 picks labels 30..32 and
            // soundSetting 0..1 picks 36..37.
            font.drawLabel(graphics, 30 + GameData.difficulty, halfWidth, 59, 0, 17);
            font.drawLabel(graphics, 36 + GameData.soundSetting, halfWidth, 85, 0, 17);
            font.drawLabel(graphics, 5, halfWidth, 111, 0, 17);
            if (optionsSelection == 2) {
                markerWidth = font.lastWidth();
            }
            if (Math.abs(bounce) > 2) {
                bounceDir *= -1;
            }
            bounce += bounceDir;
            markerY = 48 + optionsSelection * 26 + bounce;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(markers[0], screenWidth - markerWidth >> 1, markerY, 24);

            graphics.drawImage(markers[1], screenWidth + markerWidth >> 1, markerY, 20);
            break;

        // help
        case 14:
            drawScreen((byte) 0);
            font.setMode((byte) 2);
            font.drawLabel(graphics, 6, 5, 8, 0, 20);
            font.drawLabel(graphics, 89, halfWidth, 41, 0, 17);
            font.drawLabel(graphics, 90, halfWidth, 52, 0, 17);
            font.drawLabel(graphics, 91, halfWidth, 63, 0, 17);
            font.drawLabel(graphics, 92, halfWidth, 89, 0, 17);
            font.drawLabel(graphics, 93, halfWidth, 100, 0, 17);
            font.drawLabel(graphics, 94, halfWidth, 111, 0, 17);
            font.drawLabel(graphics, 29, halfWidth, 122, 0, 17);
            break;

        // reset records confirmation
        case 15:
            drawScreen((byte) 0);
            font.setMode((byte) 2);
            font.drawLabel(graphics, 95, halfWidth, 40, 0, 17);
            if (optionsSelection == 0) {
                markerWidth = font.lastWidth();
            }
            font.setMode((byte) 1);
            // resetChoice 0 or 1 selects label 62 or 63.
            font.drawLabel(graphics, 62 + resetChoice, halfWidth, 51, 0, 17);
            font.drawLabel(graphics, 5, 5, 8, 0, 20);
            if (Math.abs(bounce) > 2) {
                bounceDir *= -1;
            }
            bounce += bounceDir;
            markerY = 40 + bounce;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Here the markers stay 20 pixels from either edge, whatever the label width.
            graphics.drawImage(markers[0], 20, markerY, 24);

            graphics.drawImage(markers[1], screenWidth - 20, markerY, 20);
            break;

        // track info while loading
        case 18:
            // With staticDrawn set, only the 26-row strip from y 134 is repainted, covering the
            // status label and the ticker.
            if (staticDrawn) {
                graphics.setClip(0, 134, screenWidth, 26);
                drawScreen((byte) 0);
            } else {
                labelIds = new byte[] {16, 17, 18, 19, 20, 21};
                drawScreen((byte) 0);
                int track = selectedTrack;
                // In the championship flow the track comes from championshipTrack (1-based), not
                // from the carousel.
                if (menuEntry == 0) {
                    track = GameData.championshipTrack - 1;
                }
                byte trackLabel = labelIds[track];
                // Record tables use blocks of six entries: blocks 0..5 take per-lap times inserted
                // by drawCockpit, and blocks 6..11 take race totals inserted by drawLap. The first
                // time shown, under label 38, is block track's top entry; the second, under label
                // 39, is block track + 6's top entry.
                int raceRecord = GameData.bestTimes[track * 6];
                int lapRecord = GameData.bestTimes[(track + 6) * 6];
                String raceRecordName = GameData.bestNames[track * 6];
                String lapRecordName = GameData.bestNames[(track + 6) * 6];
                font.setMode((byte) 2);
                if (modeLabel == 2) {
                    font.drawLabel(graphics, modeLabel, 5, 5, 0, 20);
                } else if (modeLabel == 3) {
                    font.drawLabel(graphics, modeLabel, 5, 5, 0, 20);
                } else {
                    font.drawLabel(graphics, modeLabel, 5, 5, 0, 20);
                }
                font.setMode((byte) 1);
                // Qualifying shows label 44 with placeholder names, and -1 times, which drawTime
                // renders with glyph 13 in every digit place.
                if (data.qualifying) {
                    trackLabel = 44;
                    raceRecord = -1;
                    lapRecord = -1;
                    raceRecordName = "......";
                    lapRecordName = "......";
                }
                int height = tracksImage.getHeight();
                // Track t uses the trackClips pair at 2t+2 and 2t+3; track 0 gives offset 27 and
                // width 34. The clip is placed a quarter width from the right edge plus 8, and the
                // strip is shifted left by the offset. On a 176-wide screen track 0 clips x
                // 123..156 and draws the image at x 96.
                int clipOffset = trackClips[track * 2 + 2];
                int clipWidth = trackClips[track * 2 + 3];
                graphics.setClip(screenWidth - (halfWidth >> 1) - (clipWidth >> 1) + 8, 30, clipWidth, height);
                graphics.drawImage(tracksImage, screenWidth - (halfWidth >> 1) - (clipWidth >> 1) + 8 - clipOffset, 30, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                font.drawLabel(graphics, trackLabel, 4, 50, 0, 20);
                font.setMode((byte) 2);
                font.drawLabel(graphics, 38, 4, 67, 0, 20);
                font.drawText(graphics, raceRecordName, 4, 78, 0, 20);
                drawTime(screenWidth - 40, 78, raceRecord);
                font.drawLabel(graphics, 39, 4, 96, 0, 20);
                font.drawText(graphics, lapRecordName, 4, 107, 0, 20);
                drawTime(screenWidth - 40, 107, lapRecord);
            }
            // During loading label 64 stays on; once every asset is in, the ready label 48 blinks
            // instead.
            if (assetsLoaded == assetCount) {
                if (blink) {
                    font.drawLabel(graphics, 48, halfWidth, 134, 0, 17);
                }
                break;
            }
            font.drawLabel(graphics, 64, halfWidth, 134, 0, 17);
            break;

        // best times
        case 19: {
            // Rows are drawn once per selection. Afterwards only the 13-row ticker strip from y
            // 147 is repainted, with the headings redrawn on top.
            if (staticDrawn) {
                graphics.setClip(0, 147, screenWidth, 13);
                drawScreen((byte) 0);
            } else {
                drawScreen((byte) 0);
                labelIds = new byte[] {16, 17, 18, 19, 20, 21};
                int row = 0;
                for (int i = 0; i < 6; i++) {
                    int rowY = row * 10;
                    font.drawText(graphics, (new StringBuffer()).append(row + 1).append(".").toString(), 8, 70 + rowY, 0, 20);

                    // Block selectedTrack + scoreTable * 6 is shown: scoreTable 0 gives the
                    // per-lap records, 1 the race totals, and entry i sits at block * 6 + i. Track
                    // 2 with table 1 reads block 8, indices 48..53.
                    font.drawText(graphics, GameData.bestNames[(selectedTrack + scoreTable * 6) * 6 + i], 20, 70 + rowY, 0, 20);
                    drawTime(screenWidth - 32, 69 + rowY, GameData.bestTimes[(selectedTrack + scoreTable * 6) * 6 + i]);
                    row++;
                }

                staticDrawn = true;
            }
            font.setMode((byte) 2);
            // Heading label 38 or 39 matches the table shown, as on the track info screen.
            font.drawLabel(graphics, 38 + scoreTable, screenWidth >> 1, 37, 0, 17);
            font.drawLabel(graphics, labelIds[selectedTrack], screenWidth >> 1, 49, 0, 17);

            font.setMode((byte) 2);
            font.drawLabel(graphics, 5, 5, 5, 0, 20);
            break;
        }

        // race results
        case 21: {
            // Same top and bottom bars as the pause screen, cut from the background's bottom 16
            // rows.
            graphics.setClip(0, screenHeight - 16, screenWidth, 16);
            graphics.drawImage(splashBackground, 0, 0, 20);
            graphics.setClip(0, 0, screenWidth, 16);
            graphics.drawImage(splashBackground, 0, -(screenHeight - 16), 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            font.setMode((byte) 1);
            // Each branch draws its page and sets markerWidth to its title's width, then leaves
            // the labelled block for the shared underline below.
            results: {
                // Lists the finishers. The player's row, timed by the total in lapTimes[laps],
                // goes in at rank position - 1; each rank then gets the first car 0..4 whose
                // lapOrder equals it and whose lapTimes is non-zero. place counts the printed
                // rows, so numbers stay consecutive when a rank has no car.
                if (menuEntry == 1) {
                    font.drawLabel(graphics, 40, screenWidth >> 1, titleY - 22, 0, 17);
                    markerWidth = font.lastWidth();
                    int place = 0;
                    int rowY = 32;
                    for (int rank = 0; rank < 5 + 1; rank++) {
                        if (GameData.position - 1 == rank) {
                            // Anchor 24 right-aligns the place number against x 16, just left of
                            // the name at x 20.
                            font.drawText(graphics, (new StringBuffer()).append(place + 1).append(".").toString(), 16, rowY, 0, 24);
                            font.drawText(graphics, GameData.playerName, 20, rowY, 0, 20);
                            drawTime(screenWidth - 30, rowY, lapTimes[GameData.laps]);
                            place++;
                            rowY += 12;
                        }
                        for (int car = 0; car < 5; car++) {
                            if (data.lapOrder[car] == rank && data.lapTimes[car] != 0) {
                                font.drawText(graphics, (new StringBuffer()).append(place + 1).append(".").toString(), 16, rowY, 0, 24);
                                font.drawLabel(graphics, 84 + car, 20, rowY, 0, 20);
                                drawTime(screenWidth - 30, rowY, data.lapTimes[car]);
                                place++;
                                rowY += 12;
                                break;
                            }
                        }
                    }
                    resultStage = 2;
                } else if (menuEntry == 0) {
                    // After qualifying, the page shows the player's resulting grid position and
                    // goes straight to stage 2.
                    if (data.qualifying) {
                        font.drawLabel(graphics, 12, screenWidth >> 1, titleY - 22, 0, 17);
                        markerWidth = font.lastWidth();
                        font.drawLabel(graphics, 27, screenWidth >> 1, titleY + 30, 0, 17);
                        font.drawLabel(graphics, 28, screenWidth >> 1, titleY + 46, 0, 17);
                        font.drawText(graphics, (new StringBuffer()).append(GameData.position).append(".").toString(), screenWidth >> 1, titleY + 66, 0, 17);
                        resultStage = 2;
                    } else {
                        // Stage 0 is the podium page for places 1..3, playing sound 3 once; other
                        // places jump to 2. Stage 1 leaves the switch into the follow-up page
                        // below, which then sets 2. Stage 2 repeats that page, except on track 6,
                        // where a podium shows menu icon 0 at scale 10 and title 41.
                        switch (resultStage) {
                        case 0:
                            if (GameData.position < 4) {
                                graphics.drawImage(raceOver, screenWidth >> 1, (screenHeight >> 1) + 20, 3);
                                graphics.drawImage(placeImages[GameData.position - 1], (screenWidth >> 1) + 4, (screenHeight >> 1) + 20, 3);
                                font.drawLabel(graphics, 11, screenWidth >> 1, titleY + 10, 0, 17);
                                font.drawLabel(graphics, 14, screenWidth >> 1, titleY + 26, 0, 17);
                                if (!winSoundPlayed) {
                                    RaceCanvas.playSound(3);
                                    winSoundPlayed = true;
                                }
                            } else {
                                resultStage = 2;
                            }
                            font.drawLabel(graphics, 13, screenWidth >> 1, titleY - 22, 0, 17);
                            markerWidth = font.lastWidth();
                            break results;

                        case 1:
                            break;

                        case 2:
                            if (6 == GameData.championshipTrack) {
                                if (GameData.position < 4) {
                                    graphics.drawImage(raceOver, screenWidth >> 1, screenHeight >> 1, 3);
                                    menuIcons[0].draw(graphics, 10, screenWidth >> 1, screenHeight >> 1);
                                    // This request repeats on every frame the trophy page is
                                    // shown.
                                    RaceCanvas.playSound(1);
                                    font.drawLabel(graphics, 41, screenWidth >> 1, titleY - 22, 0, 17);
                                    markerWidth = font.lastWidth();
                                    break results;
                                }
                                font.drawLabel(graphics, 50, screenWidth >> 1, titleY + 22, 0, 17);
                                font.drawLabel(graphics, 13, screenWidth >> 1, titleY - 22, 0, 17);
                                markerWidth = font.lastWidth();
                                break results;
                            }
                            break;

                        default:
                            break results;
                        }
                        // Follow-up page: a podium shows the place image with labels 51 and 52;
                        // any other place shows labels 49, 52 and 50 and plays sound 4 once.
                        if (GameData.position < 4) {
                            graphics.drawImage(raceOver, screenWidth >> 1, (screenHeight >> 1) + 20, 3);
                            graphics.drawImage(placeImages[GameData.position - 1], (screenWidth >> 1) + 4, (screenHeight >> 1) + 20, 3);
                            font.drawLabel(graphics, 51, screenWidth >> 1, titleY + 10, 0, 17);
                            font.drawLabel(graphics, 52, screenWidth >> 1, titleY + 26, 0, 17);
                            font.drawLabel(graphics, 13, screenWidth >> 1, titleY - 22, 0, 17);
                            markerWidth = font.lastWidth();
                        } else {
                            font.drawLabel(graphics, 49, screenWidth >> 1, titleY + 30, 0, 17);
                            font.drawLabel(graphics, 52, screenWidth >> 1, titleY + 46, 0, 17);
                            font.drawLabel(graphics, 50, screenWidth >> 1, titleY + 70, 0, 17);
                            if (!endSoundPlayed) {
                                RaceCanvas.playSound(4);
                                endSoundPlayed = true;
                            }
                            font.drawLabel(graphics, 13, screenWidth >> 1, titleY - 22, 0, 17);
                            markerWidth = font.lastWidth();
                        }
                        resultStage = 2;
                    }
                }
            }
            // markerWidth now holds the title width and becomes the underline's left x. The clip
            // is limited to the top 50 rows while the black line at y 32 and the white one at y 31
            // are drawn.
            markerWidth = screenWidth - markerWidth >> 1;
            graphics.setClip(0, 0, screenWidth, 50);

            graphics.setColor(0);
            graphics.drawLine(markerWidth, titleY + 7 - 15, screenWidth - markerWidth, titleY + 7 - 15);
            graphics.setColor(0xffffff);
            graphics.drawLine(markerWidth, titleY + 6 - 15, screenWidth - markerWidth, titleY + 6 - 15);
            if (blink) {
                font.drawLabel(graphics, 48, screenWidth >> 1, titleY + 130, 0, 17);
            }
            break;
        }

        default:
            break;
        }
    }

    /**
     * Called by prepareRace before each race. lapTimes is reallocated because GameData.laps
     * differs between qualifying and the three-lap race.
     */
    private void resetLaps() {
        lastLap = 1;
        showLapTime = false;
        lapTimer = 30;
        lapTimes = new int[GameData.laps + 1];
    }

    /**
     * Draws the cockpit frame, speed gauge and HUD over the road image. It calls drawLap before
     * the banner check, so a lap change detected there shows its banner in the same frame.
     */
    private void drawCockpit() {
        graphics.setClip(0, 0, screenWidth, screenHeight);

        graphics.drawImage(cockpitTop, 0, 0, 20);
        // Anchor 36 (BOTTOM|LEFT) pins the lower cockpit image to the screen's bottom edge.
        graphics.drawImage(cockpitBottom, 0, screenHeight, 36);
        font.setMode((byte) 2);

        int track = GameData.currentTrack - 1;

        if (data.playerIndex == -1) {
            // Camera -1 reads the player's own stats. Cameras 0-4 read getCarValue for that index and
            // show the player's lap and a camera label instead of timing.
            speed = Math.abs(data.getValue((byte) 1) << 1);
        } else {
            speed = Math.abs(data.getCarValue(data.playerIndex, 1) << 1);
        }
        if (speed > 248) {
            speed = 248;
        }
        // Capping speed at 248 keeps speed >> 2 within 0..62 of angleTable. The gauge clip width
        // is the curve value times 128/170, divided by 32.
        graphics.setClip(51, screenHeight - 11, data.angleTable[speed >> 2] * 128 / 170 >> 5, 9);
        // The gear image is anchored bottom-left at (51, screenHeight - 2). The clip width set
        // above reveals only its left part, so it reads as a bar that lengthens with speed.
        graphics.drawImage(cockpitGear, 51, screenHeight - 2, 36);
        if (data.playerIndex == -1) {
            // Race clock: getValue(3) divided by 10, in the units drawTime formats.
            drawTime(68, 3, data.getValue((byte) 3) / 10);

            drawLap(12, 3);

            drawPosition(104, 3);
            // The banner shows for 30 frames after each race lap and never in qualifying.
            if (!data.qualifying && lapTimer > 0) {
                if (showLapTime) {
                    // Lap time is the difference of two cumulative clock readings. With lapTimes
                    // 0, 6000 and 12500 after lap 2, lastLap is 3 and the banner shows 12500 -
                    // 6000 = 6500.
                    int lapTime = lapTimes[lastLap - 1] - lapTimes[lastLap - 2];
                    // Beating the track's top per-lap record blinks label 38; any other lap shows
                    // label 65 steadily.
                    if (lapTime < bestLap) {
                        if (blink) {
                            font.drawLabel(graphics, 38, screenWidth >> 1, 50, 0, 17);
                        }
                    } else {
                        font.drawLabel(graphics, 65, screenWidth >> 1, 50, 0, 17);
                    }
                    // insert the lap into the track's record table
                    if (lapRecordPending) {
                        // The new lap joins the six current entries as row 6, keeping its source
                        // index in column 1 so names follow the sort. The first six rows are
                        // written back and the seventh is dropped: with an ascending sort, 5300
                        // among 5000..6000 becomes third and 6000 drops out.
                        int[][] ranking = new int[7][2];
                        String[] names = new String[7];
                        ranking[6][0] = lapTime;
                        ranking[6][1] = 6;
                        names[6] = GameData.playerName;
                        for (int i = 0; i < 6; i++) {
                            ranking[i][0] = GameData.bestTimes[track * 6 + i];
                            ranking[i][1] = i;
                            names[i] = GameData.bestNames[track * 6 + i];
                        }

                        GameData.sortByFirst(ranking, 0, ranking.length - 1);
                        for (int i = 0; i < 6; i++) {
                            GameData.bestTimes[track * 6 + i] = ranking[i][0];
                            GameData.bestNames[track * 6 + i] = names[ranking[i][1]];
                        }
                        lapRecordPending = false;
                    }
                    font.drawText(graphics, formatTime(lapTime), screenWidth >> 1, 74, 0, 17);
                }
                lapTimer--;
            } else if (lapTimer <= 0) {
                showLapTime = false;
            }
        } else {
            // The player's laps and finish are still counted here.
            drawLap(12, 3);
            // The camera label uses a 1-based car number: playerIndex 0 shows "Car Cam 1".
            font.drawText(graphics, (new StringBuffer()).append("Car Cam ").append(data.playerIndex + 1).toString(), screenWidth >> 1, 40, 0, 17);
        }
        drawSpeed(35, 149, speed);
    }

    /**
     * Draws value as three digits right to left from x + 10, each a 4-pixel cell of cockpitDigits
     * placed 5 pixels apart, with leading zeros. 248 puts 8 at x + 10, 4 at x + 5 and 2 at x; 45
     * shows as 045.
     */
    private void drawSpeed(int x, int y, int value) {
        x += 10;
        for (int i = 0; i < 3; i++) {
            int digit = value % 10;
            value /= 10;
            graphics.setClip(x, y, 4, 9);
            graphics.drawImage(cockpitDigits, x - digit * 4, y, 20);
            x -= 5;
        }
    }

    /**
     * Draws eight number.png cells right to left from x + 17, with digit bases 10, 10, 10, 6 and
     * 10 and separator glyphs 11 and 10 between the groups. 12345 draws 0 2 [10] 0 3 [11] 4 5, the
     * grouping formatTime gives as "02:03. 45". A negative time draws glyph 13 in every digit
     * place.
     */
    private void drawTime(int x, int y, int time) {
        x += 17;
        if (time < 0) {
            drawDigit(13, x, y);
            x -= 6;
            drawDigit(13, x, y);
            x -= 2;
            drawDigit(11, x, y);
            x -= 6;
            drawDigit(13, x, y);
            x -= 6;
            drawDigit(13, x, y);
            x -= 2;
            drawDigit(10, x, y);
            x -= 6;
            drawDigit(13, x, y);
            x -= 6;
            drawDigit(13, x, y);
        } else {
            drawDigit(time % 10, x, y);
            time /= 10;
            x -= 6;
            drawDigit(time % 10, x, y);
            time /= 10;
            x -= 2;
            drawDigit(11, x, y);
            x -= 6;
            drawDigit(time % 10, x, y);
            time /= 10;
            x -= 6;
            drawDigit(time % 6, x, y);
            time /= 6;
            x -= 2;
            drawDigit(10, x, y);
            x -= 6;
            drawDigit(time % 10, x, y);
            time /= 10;
            x -= 6;
            drawDigit(time % 10, x, y);
        }
    }

    /**
     * Draws "current / total" laps and detects lap changes and the finish. It runs once per racing
     * frame from drawCockpit.
     */
    private void drawLap(int x, int y) {
        x += 16;

        // The lap number is data.getValue(0) divided by trackLength, plus 1, so trackLength must not be
        // zero. Drawn right to left, the display reads current lap, glyph 12, then total laps.
        currentLap = data.getValue((byte) 0) / data.trackLength + 1;
        drawDigit(GameData.laps, x, y);
        x -= 4;
        drawDigit(12, x, y);

        x -= 6;
        drawDigit(currentLap, x, y);
        // On a lap change the cumulative clock is stored as the end of lap lastLap: leaving lap 1
        // stores lapTimes[1]. The per-lap record to beat is read at the same moment.
        if (lastLap != currentLap) {
            showLapTime = true;
            lapRecordPending = true;
            lapTimer = 30;

            lapTimes[lastLap] = data.getValue((byte) 3) / 10;
            bestLap = GameData.bestTimes[(GameData.currentTrack - 1) * 6];
        }

        // race finished: store the total time in the race record table
        if (currentLap > GameData.laps) {
            // Finishing opens the results screen at stage 0 and fixes the player's place from
            // data.raceRank.
            state = 21;
            resultStage = 0;
            GameData.position = (byte) data.raceRank;
            data.playerIndex = 0;

            // Races only. The total time, lapTimes[lastLap] with lastLap still equal to laps here,
            // enters block track + 6 by the same seven-row sort used for lap records.
            if (!data.qualifying) {
                int track = GameData.currentTrack - 1;
                int[][] ranking = new int[7][2];
                String[] names = new String[7];
                ranking[6][0] = lapTimes[lastLap];
                ranking[6][1] = 6;
                names[6] = GameData.playerName;
                for (int i = 0; i < 6; i++) {
                    ranking[i][0] = GameData.bestTimes[(track + 6) * 6 + i];
                    ranking[i][1] = i;
                    names[i] = GameData.bestNames[(track + 6) * 6 + i];
                }

                GameData.sortByFirst(ranking, 0, ranking.length - 1);
                for (int i = 0; i < 6; i++) {
                    GameData.bestTimes[(track + 6) * 6 + i] = ranking[i][0];
                    GameData.bestNames[(track + 6) * 6 + i] = names[ranking[i][1]];
                }
            }
        }
        // Remembered so that the next frame does not see the same lap change again.
        lastLap = currentLap;
    }

    /**
     * Shows place over field size, right to left. The field is 5 + 1, the five cars the results
     * list scans plus the player. Qualifying shows glyph 13 in both places.
     */
    private void drawPosition(int x, int y) {
        x += 16;
        if (data.qualifying) {
            drawDigit(13, x, y);
            x -= 4;
            drawDigit(12, x, y);
            x -= 6;
            drawDigit(13, x, y);
        } else {
            drawDigit(5 + 1, x, y);
            x -= 4;
            drawDigit(12, x, y);
            x -= 6;
            drawDigit(data.raceRank, x, y);
        }
    }

    /**
     * number.png holds 14 equal cells. Digit 0..13 picks one by clipping a cell-wide window and
     * shifting the image left by digit * width, so single-cell counters such as laps and raceRank
     * must stay within 0..13.
     */
    private void drawDigit(int digit, int x, int y) {
        int width = digits.getWidth() / 14;
        graphics.setClip(x, y, width, digits.getHeight());
        graphics.drawImage(digits, x - digit * width, y, 20);
    }

    /**
     * Builds the banner text from the right, with the same bases as drawTime except that the last
     * digit is taken mod 6: 12345 becomes "02:03. 45".
     */
    private String formatTime(int time) {
        String text = (new StringBuffer()).append(time % 10).toString();
        time /= 10;
        text = (new StringBuffer()).append(time % 10).append(text).toString();
        time /= 10;
        text = (new StringBuffer()).append(time % 10).append(". ").append(text).toString();
        time /= 10;
        text = (new StringBuffer()).append(time % 6).append(text).toString();
        time /= 6;
        text = (new StringBuffer()).append(time % 10).append(":").append(text).toString();
        time /= 10;
        text = (new StringBuffer()).append(time % 6).append(text).toString();
        return text;
    }

    /**
     * Applies input for the current state, changing state and GameData for the next paint to show.
     * anyPressed is used for one-shot menu presses, anyHeld for the driving controls.
     */
    public void update() {
        if (active) {
            switch (state) {
            case 1:
                RaceCanvas.initSounds();
                RaceCanvas.setVolume(startMode);
                RaceCanvas.loadAllSounds();
                if (GameData.soundSetting == 0) {
                    RaceCanvas.setSoundEnabled(true);
                } else {
                    RaceCanvas.setSoundEnabled(false);
                }
                // loadGfx must run before drawSplash, which needs the background and the font.
                // soundSetting 0 means sound on.
                loadGfx();
                initSplashTiles();

                state = 2;
                break;

            case 2:
                // elapsedSeconds counts from state 1's paint, so the logo stays until the count
                // passes 4 unless confirm is pressed.
                if (elapsedSeconds > 4) {
                    state = 3;
                } else if (RaceCanvas.anyPressed(RaceCanvas.confirmKeys)) {
                    state = 3;
                }
                break;

            case 3:
                // updateScroll drops the tiles. A confirm before they finish ends the animation at
                // once; both paths restart the clock, so the menu opens after 4 more seconds or on
                // confirm.
                updateScroll();
                if (splashDone) {
                    if (RaceCanvas.anyPressed(RaceCanvas.confirmKeys) || elapsedSeconds >= 4) {
                        state = 5;
                        tickerOffset = 0;
                    }
                } else if (RaceCanvas.anyPressed(RaceCanvas.confirmKeys)) {
                    startTime = System.currentTimeMillis();
                    elapsedSeconds = 0;
                    splashDone = true;
                }
                break;

            // main menu
            case 5:
                // Only sets the rotation: drawScreen(5) advances the angle and stops it at the
                // next slot, so a press moves the carousel by exactly one slot.
                if (RaceCanvas.anyPressed(RaceCanvas.leftKeys)) {
                    menuRotation = 10;
                }
                if (RaceCanvas.anyPressed(RaceCanvas.rightKeys)) {
                    menuRotation = -10;
                }

                if (RaceCanvas.anyPressed(RaceCanvas.confirmKeys)) {
                    tickerOffset = 0;
                    switch (menuEntry) {
                    // Entry 0 starts the championship flow with qualifying laps. A championship
                    // still at track 1 asks for a name first; otherwise the championship menu
                    // offers to continue at championshipTrack.
                    case 0:
                        data.qualifying = true;
                        GameData.laps = GameData.qualifyingLaps;

                        if (GameData.championshipTrack == 1) {
                            state = 12;
                        } else {
                            GameData.currentTrack = GameData.championshipTrack;
                            state = 7;
                        }
                        break;

                    // Entry 1 is a three-lap race chosen on the track carousel, without
                    // qualifying.
                    case 1:
                        data.qualifying = false;
                        GameData.laps = 3;
                        state = 11;
                        break;

                    case 2:
                        state = 13;
                        optionsSelection = 0;
                        break;

                    case 3:
                        state = 19;
                        staticDrawn = false;
                        break;

                    case 4:
                        state = 14;
                        break;

                    // Entry 5 silences sound and clears RaceCanvas.running.
                    case 5:
                        RaceCanvas.setSoundEnabled(false);
                        RaceCanvas.stopAllSounds();
                        RaceCanvas.running = false;
                        break;

                    default:
                        break;
                    }
                }
                break;

            // pause menu
            case 6:
                // Up always selects 0 and down always selects 3, the rows whose markers sit at y
                // 60 and 84; each press also plays sound 6.
                if (RaceCanvas.anyPressed(RaceCanvas.upKeys)) {
                    pauseSelection = 0;
                    if (pauseSelection < 0) {
                        pauseSelection += 4;
                    }
                    RaceCanvas.playSound(6);
                }
                if (RaceCanvas.anyPressed(RaceCanvas.downKeys)) {
                    pauseSelection = 3;
                    pauseSelection %= 4;
                    RaceCanvas.playSound(6);
                }
                if (RaceCanvas.anyPressed(RaceCanvas.confirmKeys)) {
                    switch (pauseSelection) {
                    // Resume. Once the lights have gone out (aiEnabled), the panel is pushed to
                    // its full height so paint no longer draws it. Before the start the clocks
                    // restart, so the countdown begins again from zero. data.tick then receives
                    // startTime minus now, in milliseconds.
                    case 0:
                        if (data.aiEnabled) {
                            lightsOffset = lightsOff.getHeight();
                        } else {
                            startTime = System.currentTimeMillis();
                            lastFrameTime = System.currentTimeMillis();
                        }
                        elapsedSeconds = (int) (startTime - System.currentTimeMillis());

                        data.tick(elapsedSeconds);
                        state = 17;
                        break;

                    case 1:
                        // Toggles sound between on (0) and off (1); turning it on restarts the
                        // race music at once.
                        GameData.soundSetting++;
                        GameData.soundSetting %= 2;
                        if (GameData.soundSetting == 0) {
                            RaceCanvas.setSoundEnabled(true);
                            RaceCanvas.playSound(1 + musicTrack);
                        } else {
                            RaceCanvas.setSoundEnabled(false);
                        }
                        break;

                    case 2:
                        // Cycles musicSetting through 0..3 and re-picks musicTrack, then restarts
                        // playback with the new choice.
                        GameData.musicSetting++;
                        GameData.musicSetting %= 4;
                        updatePlayerIndex();

                        RaceCanvas.stopAllSounds();
                        RaceCanvas.playSound(1 + musicTrack);
                        break;

                    case 3:
                        // Quitting saves settings and returns to the main menu in championship
                        // mode, otherwise to the track carousel.
                        GameData.saveSettings();
                        if (menuEntry == 0) {
                            state = 5;
                        } else {
                            state = 11;
                        }
                        RaceCanvas.stopAllSounds();
                        tickerOffset = 0;
                        break;

                    default:
                        break;
                    }
                }
                break;

            // championship menu
            case 7:
                if (RaceCanvas.anyPressed(RaceCanvas.backKeys)) {
                    state = 5;
                    tickerOffset = 0;
                }
                if (RaceCanvas.anyPressed(RaceCanvas.upKeys)) {
                    // Two rows, wrapping: up from 0 gives 1.
                    raceMenuSelection--;
                    if (raceMenuSelection < 0) {
                        raceMenuSelection += 2;
                    }
                }
                if (RaceCanvas.anyPressed(RaceCanvas.downKeys)) {
                    raceMenuSelection++;
                    raceMenuSelection %= 2;
                }
                if (RaceCanvas.anyPressed(RaceCanvas.confirmKeys)) {
                    switch (raceMenuSelection) {
                    // Continues the championship at its current track and goes straight to race
                    // setup.
                    case 0:
                        GameData.currentTrack = GameData.championshipTrack;
                        staticDrawn = false;
                        state = 18;
                        break;

                    case 1:
                        // Goes to name entry, whose confirm resets the championship to track 1, so
                        // this row starts a new championship.
                        state = 12;
                        break;

                    default:
                        break;
                    }
                }
                break;

            // track selection
            case 11:
                if (RaceCanvas.anyPressed(RaceCanvas.leftKeys)) {
                    trackRotation = 10;
                }
                if (RaceCanvas.anyPressed(RaceCanvas.rightKeys)) {
                    trackRotation = -10;
                }

                if (RaceCanvas.anyPressed(RaceCanvas.confirmKeys)) {
                    // The unlock name may race any track and starts from grid position 1.
                    if (GameData.playerName.equals(GameData.unlockName)) {
                        GameData.currentTrack = (byte) (selectedTrack + 1);
                        GameData.position = 1;
                        staticDrawn = false;
                        state = 12;
                    } else if (selectedTrack < GameData.unlockedTracks) {
                        GameData.currentTrack = (byte) (selectedTrack + 1);
                        // position is preset to 1 for the unlock name, otherwise to
                        // GameData.randomRange(1, 6).
                        GameData.position = (byte) GameData.randomRange(1, 6);
                        staticDrawn = false;
                        state = 12;
                    }
                }
                if (RaceCanvas.anyPressed(RaceCanvas.backKeys)) {
                    state = 5;
                    tickerOffset = 0;
                }
                break;

            // name entry
            case 12:
                if (RaceCanvas.anyPressed(RaceCanvas.backKeys)) {
                    if (menuEntry == 0) {
                        state = 5;
                    } else {
                        state = 11;
                    }
                    tickerOffset = 0;
                }
                if (RaceCanvas.anyPressed(RaceCanvas.upKeys)) {
                    font.cursorRow--;
                }
                if (RaceCanvas.anyPressed(RaceCanvas.downKeys)) {
                    font.cursorRow++;
                }
                if (RaceCanvas.anyPressed(RaceCanvas.leftKeys)) {
                    font.cursorCol--;
                }
                if (RaceCanvas.anyPressed(RaceCanvas.rightKeys)) {
                    font.cursorCol++;
                }
                if (RaceCanvas.anyPressed(RaceCanvas.confirmKeys)) {
                    // Key 29 adds a space, 37 deletes, 38 switches charset and 39 confirms, but
                    // only with a non-empty name. Any other key appends the selected character. A
                    // space or character is added only up to 6 characters.
                    switch (font.cursorIndex()) {
                    case 29:
                        if (GameData.playerName.length() < 6) {
                            GameData.playerName = (new StringBuffer()).append(GameData.playerName).append(" ").toString();
                        }
                        break;

                    case 37:
                        if (GameData.playerName.length() > 0) {
                            GameData.playerName = GameData.playerName.substring(0, GameData.playerName.length() - 1);
                        }
                        break;

                    // switch the character set
                    case 38:
                        if (font.charIndexBase == 10) {
                            font.charIndexBase = 39;
                        } else {
                            font.charIndexBase = 10;
                        }
                        // charLimit follows charIndexBase: 10 gives 39 and 39 gives 68.
                        font.charLimit = font.charIndexBase + 29;
                        break;

                    case 39:
                        // In the championship flow, confirming resets to track 1 and clears
                        // staticDrawn. In track mode currentTrack was already set on the carousel.
                        if (!"".equals(GameData.playerName)) {
                            if (menuEntry == 0) {
                                GameData.championshipTrack = 1;
                                GameData.currentTrack = GameData.championshipTrack;
                                staticDrawn = false;
                            }
                            state = 18;
                        }
                        break;

                    default:
                        if (GameData.playerName.length() < 6) {
                            GameData.playerName = (new StringBuffer()).append(GameData.playerName).append(font.currentChar()).toString();
                        }
                        break;
                    }
                }
                break;

            // options
            case 13:
                if (RaceCanvas.anyPressed(RaceCanvas.backKeys)) {
                    state = 5;
                    tickerOffset = 0;
                    GameData.saveSettings();
                }
                if (RaceCanvas.anyPressed(RaceCanvas.upKeys)) {
                    optionsSelection--;
                    if (optionsSelection < 0) {
                        optionsSelection += 3;
                    }
                }
                if (RaceCanvas.anyPressed(RaceCanvas.downKeys)) {
                    optionsSelection++;
                    optionsSelection %= 3;
                }
                if (RaceCanvas.anyPressed(RaceCanvas.confirmKeys)) {
                    switch (optionsSelection) {
                    case 0:
                        // Difficulty cycles 0, 1, 2, 0.
                        GameData.difficulty++;
                        GameData.difficulty %= 3;
                        break;

                    case 1:
                        GameData.soundSetting++;
                        GameData.soundSetting %= 2;

                        if (GameData.soundSetting == 0) {
                            RaceCanvas.setSoundEnabled(true);
                        } else {
                            RaceCanvas.setSoundEnabled(false);
                        }
                        break;

                    case 2:
                        state = 15;
                        break;

                    default:
                        break;
                    }
                }
                break;

            case 14:
                if (RaceCanvas.anyPressed(RaceCanvas.backKeys)) {
                    state = 5;
                    tickerOffset = 0;
                }
                break;

            // reset records confirmation
            case 15:
                if (RaceCanvas.anyPressed(RaceCanvas.backKeys)) {
                    state = 5;
                    tickerOffset = 0;
                }
                // Left or right flips resetChoice between 0 and 1.
                if (RaceCanvas.anyPressed(RaceCanvas.leftKeys) || RaceCanvas.anyPressed(RaceCanvas.rightKeys)) {
                    resetChoice++;
                    resetChoice &= 1;
                }
                if (RaceCanvas.anyPressed(RaceCanvas.confirmKeys)) {
                    // Records are reset only on choice 0. resetChoice goes back to 1, so the next
                    // visit defaults to not resetting.
                    if (resetChoice == 0) {
                        GameData.resetDefaults();
                    }
                    state = 13;
                    tickerOffset = 0;
                    resetChoice = 1;
                }
                break;

            case 16:
                // Keys act only after the last asset has loaded. Confirm starts the race and
                // stamps startTime, the base drawStartLights counts seconds from.
                if (assetsLoaded == assetCount) {
                    if (RaceCanvas.anyPressed(RaceCanvas.confirmKeys)) {
                        state = 17;
                        startTime = System.currentTimeMillis();
                    }
                    if (menuEntry == 1 && RaceCanvas.anyPressed(RaceCanvas.backKeys)) {
                        state = 11;
                    }
                }
                break;

            // racing
            case 17: {
                // Set by any driving key, camera switch or pause; a frame with none of them lets
                // data.relaxGear run.
                int handled = 0;
                if (RaceCanvas.anyHeld(RaceCanvas.accelerateKeys)) {
                    data.applyThrottle();
                    handled = 1;
                }
                if (RaceCanvas.anyHeld(RaceCanvas.brakeKeys)) {
                    data.applyBrake();
                    handled = 1;
                }
                if (RaceCanvas.anyHeld(RaceCanvas.steerLeftKeys)) {
                    data.steerLeft();
                    handled = 1;
                }
                if (RaceCanvas.anyHeld(RaceCanvas.steerRightKeys)) {
                    data.steerRight();
                    handled = 1;
                }

                // switch the camera once all tracks are unlocked
                if (RaceCanvas.anyPressed(RaceCanvas.cameraKeys)) {
                    // The camera cycles -1, 0, 1, 2, 3, 4, -1, but only once all six tracks are
                    // unlocked.
                    if (GameData.unlockedTracks == 6) {
                        data.playerIndex++;
                        if (data.playerIndex >= 5) {
                            data.playerIndex = -1;
                        }
                        handled = 1;
                    }
                }
                if (RaceCanvas.anyPressed(RaceCanvas.pauseKeys)) {
                    // Same steps as pause(), except the waiting loop: the last rendered frame
                    // becomes the pause background and the clocks restart.
                    pausedFrame = renderer.render();
                    startTime = System.currentTimeMillis();
                    lastFrameTime = System.currentTimeMillis();
                    pauseSelection = 0;
                    RaceCanvas.stopAllSounds();
                    state = 6;
                    handled = 1;
                }

                if (handled == 0) {
                    data.relaxGear();
                }
                // frameDelta is zero or negative, so the tick gets frameDelay plus the gap since
                // the last paint ended: a frameDelta of -15 adds 15.
                data.tick(RaceCanvas.frameDelay - frameDelta);
                break;
            }

            // best times
            case 19:
                if (RaceCanvas.anyPressed(RaceCanvas.upKeys)) {
                    staticDrawn = false;
                    // Two tables wrap: up from 0 gives 1.
                    scoreTable--;
                    if (scoreTable < 0) {
                        scoreTable += 2;
                    }
                }
                if (RaceCanvas.anyPressed(RaceCanvas.downKeys)) {
                    staticDrawn = false;
                    scoreTable++;
                    scoreTable &= 1;
                }

                if (RaceCanvas.anyPressed(RaceCanvas.leftKeys)) {
                    staticDrawn = false;
                    // Tracks wrap within 0..5 in both directions.
                    selectedTrack--;
                    if (selectedTrack < 0) {
                        selectedTrack = 5;
                    }
                }
                if (RaceCanvas.anyPressed(RaceCanvas.rightKeys)) {
                    staticDrawn = false;
                    selectedTrack++;
                    if (selectedTrack == 6) {
                        selectedTrack = 0;
                    }
                }
                if (RaceCanvas.anyPressed(RaceCanvas.backKeys)) {
                    state = 5;
                    tickerOffset = 0;
                }
                break;

            // race results
            case 21:
                if (RaceCanvas.anyPressed(RaceCanvas.confirmKeys)) {
                    // Confirm advances pages until stage 2, and only then leaves the results.
                    if (resultStage == 2) {
                        if (menuEntry == 0) {
                            // After qualifying, the same track is raced with 3 laps and the setup
                            // state is re-entered.
                            if (data.qualifying) {
                                data.qualifying = false;
                                GameData.laps = 3;
                                staticDrawn = false;
                                state = 18;
                            } else if (GameData.position < 4) {
                                // A podium unlocks one more track (up to six) and moves to the
                                // next championship track with qualifying. After track 6 the
                                // championship resets to track 1 and returns to the main menu.
                                if (GameData.unlockedTracks < 6) {
                                    GameData.unlockedTracks++;
                                }
                                if (GameData.championshipTrack < 6) {
                                    GameData.championshipTrack++;
                                    GameData.currentTrack = GameData.championshipTrack;
                                    data.qualifying = true;
                                    GameData.laps = GameData.qualifyingLaps;
                                    staticDrawn = false;
                                    state = 18;
                                } else {
                                    RaceCanvas.stopAllSounds();
                                    GameData.championshipTrack = 1;
                                    winSoundPlayed = false;
                                    endSoundPlayed = false;
                                    state = 5;
                                    tickerOffset = 0;
                                }
                            } else {
                                // Without a podium, championshipTrack is unchanged, so main-menu
                                // entry 0 later opens the championship menu on the same track.
                                RaceCanvas.stopAllSounds();
                                winSoundPlayed = false;
                                endSoundPlayed = false;
                                state = 5;
                                tickerOffset = 0;
                            }
                            GameData.saveSettings();
                        } else if (menuEntry == 1) {
                            RaceCanvas.stopAllSounds();
                            state = 11;
                            tickerOffset = 0;
                            GameData.saveSettings();
                        }
                    } else {
                        resultStage++;
                    }
                }
                // The race keeps ticking behind the results screen, which paint draws over a live
                // render.
                data.tick(RaceCanvas.frameDelay - frameDelta);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Picks musicTrack from GameData.musicSetting: 0 and 1 map directly, 3 takes
     * GameData.randomRange(0, 1), and 2 sets 6, for which the racing paint requests no music.
     */
    private void updatePlayerIndex() {
        if (GameData.musicSetting < 2) {
            musicTrack = GameData.musicSetting;
        } else if (GameData.musicSetting == 3) {
            musicTrack = GameData.randomRange(0, 1);
        } else {
            musicTrack = 6;
        }
    }

    /**
     * Runs from paint state 18 once per race. The renderer is built on first use and then kept.
     * lightsOffset 1 makes the start lights show again, and hasInput stays false until
     * drawStartLights turns the lights green.
     */
    private void prepareRace() {
        if (renderer == null) {
            renderer = new RoadRenderer(128, 128, 64);
        }
        lightsOffset = 1;
        renderer.applyTheme();
        resetLaps();
        data.reset();
        data.hasInput = false;
    }

    private void drawStartLights() {
        // The panel is centred horizontally; y = 17 - lightsOffset, so a growing offset slides it
        // up off the screen.
        int x = screenWidth - lightsOff.getWidth() >> 1;
        int y = 17 - lightsOffset;
        graphics.drawImage(lightsOff, x, y, 20);
        // After 7 s the offset doubles every frame (1, 2, 4, 8 ...), so the panel leaves within a
        // few frames.
        if (elapsedSeconds > 7) {
            lightsOffset *= 2;
        }

        if (elapsedSeconds < 6) {

            // For the first 3 s labels 43 and 45 blink, or 43 and 44 when qualifying.
            if (elapsedSeconds < 3 && blink) {
                font.setMode((byte) 2);
                int label = 45;
                if (data.qualifying) {
                    label = 44;
                }
                font.drawLabel(graphics, 43, halfWidth, 60, 0, 17);
                font.drawLabel(graphics, label, halfWidth, 74, 0, 17);
            }

            // Clamped to 5, so at most five columns light.
            if (elapsedSeconds > 5) {
                elapsedSeconds = 5;
            }
            // Sound 6 plays once each time the second count changes, from second 1 on.
            if (lastCountdown != elapsedSeconds && elapsedSeconds > 0) {
                RaceCanvas.playSound(6);
            }
            int i = 0;
            int offset = 0;
            // One column per elapsed second, 11 pixels apart from x + 3. Each column has cells at
            // y + 13 and y + 21, both showing rows 6..11 of lightsOn because the image is drawn 6
            // pixels above each clip. At 3 s, columns start at x + 3, x + 14 and x + 25.
            while (i < elapsedSeconds) {
                graphics.setClip(x + 3 + offset, y + 13, 7, 6);
                graphics.drawImage(lightsOn, x + 3 + offset, y + 13 - 6, 20);
                graphics.setClip(x + 3 + offset, y + 21, 7, 6);
                graphics.drawImage(lightsOn, x + 3 + offset, y + 21 - 6, 20);
                i++;
                offset += 11;
            }

        } else {
            // From second 6, all five top cells show rows 0..5 of lightsOn and sound 5 plays once.
            // Every frame in this branch re-enables the cars and input and zeroes data.countdown.
            if (lastCountdown != elapsedSeconds && elapsedSeconds == 6) {
                RaceCanvas.playSound(5);
            }
            int i = 0;
            int offset = 0;
            while (i < 5) {
                graphics.setClip(x + 3 + offset, y + 13, 7, 6);
                graphics.drawImage(lightsOn, x + 3 + offset, y + 13, 20);
                i++;
                offset += 11;
            }
            data.aiEnabled = true;
            data.hasInput = true;
            data.countdown = 0;
        }
        lastCountdown = elapsedSeconds;
    }

    public static void resume() {
        if (active) {
            return;
        }
        active = true;
    }

    /**
     * Mid-race it spins until the renderer finishes its current frame, keeps that frame as the
     * pause background and opens the pause menu. In every case active goes false, so paint and
     * update idle until resume.
     */
    public static void pause() {
        if (active && state == 17) {
            // wait for the renderer to finish the current frame
            while (renderer.rendering) {}
            pausedFrame = renderer.render();
            startTime = System.currentTimeMillis();
            lastFrameTime = System.currentTimeMillis();
            pauseSelection = 0;
            state = 6;
        }
        active = false;
    }

    /**
     * All images share one try block, so a failing load skips every later one and only prints the
     * error. Menu icons come from i1..i6.png and track icons from t1..t6.png in the per-width
     * folder.
     */
    private void loadGfx() {
        try {
            font = new BitmapFont();
            smallLogo = Image.createImage((new StringBuffer()).append(resourcePath).append("sml_logo.png").toString());
            splashBackground = Image.createImage((new StringBuffer()).append(resourcePath).append("rtl_splash_s60.png").toString());
            menuBack = Image.createImage((new StringBuffer()).append(resourcePath).append("menu_back.png").toString());
            lockImage = Image.createImage((new StringBuffer()).append(resourcePath).append("lock.png").toString());
            digits = Image.createImage((new StringBuffer()).append(resourcePath).append("number.png").toString());
            tracksImage = Image.createImage((new StringBuffer()).append(resourcePath).append("tracks.png").toString());
            markers[0] = Image.createImage((new StringBuffer()).append(resourcePath).append("marker_left.png").toString());
            markers[1] = Image.createImage((new StringBuffer()).append(resourcePath).append("marker_right.png").toString());
            for (int i = 0; i < 6; i++) {
                menuIcons[i] = new ScaledSprite((new StringBuffer()).append(resourcePath).append("i").append(i + 1).append(".png").toString(), 0, 20, 0);

                // Both sprite sets are flagged as centred on both axes; track icons also get a
                // white border colour.
                menuIcons[i].centeredY = menuIcons[i].centeredX = true;
                trackIcons[i] = new ScaledSprite((new StringBuffer()).append(resourcePath).append("t").append(i + 1).append(".png").toString(), 0, 10, 0);

                trackIcons[i].centeredY = trackIcons[i].centeredX = true;
                trackIcons[i].borderColor = 0xffffff;
            }

            raceOver = Image.createImage((new StringBuffer()).append(resourcePath).append("race_over.png").toString());
            for (int i = 0; i < 3; i++) {
                placeImages[i] = Image.createImage((new StringBuffer()).append(resourcePath).append("place").append(i + 1).append(".png").toString());
            }

            cockpitTop = Image.createImage((new StringBuffer()).append(resourcePath).append("cockpit_top.png").toString());
            cockpitBottom = Image.createImage((new StringBuffer()).append(resourcePath).append("cockpit_bottom.png").toString());
            cockpitDigits = Image.createImage((new StringBuffer()).append(resourcePath).append("cockpit_number.png").toString());
            cockpitGear = Image.createImage((new StringBuffer()).append(resourcePath).append("cockpit_gear.png").toString());
            lightsOff = Image.createImage((new StringBuffer()).append(resourcePath).append("light0.png").toString());
            lightsOn = Image.createImage((new StringBuffer()).append(resourcePath).append("light1.png").toString());
        } catch (Exception exception) {
            System.out.println((new StringBuffer()).append("RacerGame: loadGfx() Error - ").append(exception).toString());
        }
    }

    // splits the screen into 16x16 tiles for the falling logo effect
    private void initSplashTiles() {
        // Integer division drops any partial column or row: a 176x208 screen gives 11 x 13 = 143
        // tiles, each starting at its own row's top with speed 0.
        int columns = RaceCanvas.screenWidth / 16;
        int rows = RaceCanvas.screenHeight / 16;
        tileY = new int[columns * rows];
        tileSpeed = new int[columns * rows];
        int y = 0;
        int x = 0;
        for (int tile = 0; tile < tileY.length; tile++) {
            tileY[tile] = y;
            tileSpeed[tile] = 0;
            x += 16;
            if (x >= RaceCanvas.screenWidth) {
                x = 0;
                y += 16;
            }
        }

        firstTile = 0;
        // Tiles are released from the last index backwards, one per updateScroll call, so the
        // bottom-right tile falls first and tile 0 last.
        nextTile = tileY.length - 1;
    }

    /**
     * Draws the background and three text lines, then, until splashDone, the logo as tiles. Each
     * tile clips a 16x16 cell at its column and current tileY, and draws the logo shifted by the
     * tile's fall distance (tileY minus its row top), so a fallen tile shows the same piece of
     * logo lower down.
     */
    private void drawSplash() {
        graphics.drawImage(splashBackground, 0, 0, 20);

        font.setMode((byte) 2);
        font.drawLabel(graphics, 89, halfWidth, 120, 0, 17);

        font.drawLabel(graphics, 90, halfWidth, 133, 0, 17);

        font.drawLabel(graphics, 91, halfWidth, 146, 0, 17);

        if (!splashDone) {
            int x = 0;
            int y = 0;
            for (int tile = 0; tile < tileY.length; tile++) {
                graphics.setClip(x, tileY[tile], 16, 16);
                graphics.drawImage(splashLogo, 0, tileY[tile] - y, 20);
                x += 16;
                if (x >= RaceCanvas.screenWidth) {
                    x = 0;
                    y += 16;
                }
            }

        }
    }

    /**
     * Speeds are 8.8 fixed point: a tile moves speed >> 8 pixels, then a moving tile gains 192,
     * which is 0.75 pixels per frame. A tile released at 256 moves 1, 1, 2, 3, 4, 4 ... pixels on
     * successive calls.
     */
    private void updateScroll() {
        if (!splashDone) {
            for (int tile = 0; tile < tileY.length; tile++) {
                tileY[tile] += tileSpeed[tile] >> 8;
                if (tileSpeed[tile] != 0) {
                    tileSpeed[tile] += 192;
                }
            }

        }
        // Tile 0 is released last, so once it passes the bottom edge the animation is over; the
        // clock restarts for update's 4-second wait.
        if (tileY[0] > RaceCanvas.screenHeight && !splashDone) {
            splashDone = true;
            startTime = System.currentTimeMillis();
            elapsedSeconds = 0;
        }
        // A release sets speed 256 after this call's moves, so the tile first moves on the next
        // call.
        if (nextTile >= 0) {
            tileSpeed[nextTile] = 256;
            nextTile--;
        }
    }

}
