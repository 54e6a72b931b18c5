/*
 * Checks the rules the jobs rest on directly inside the game's class loader. These cover key
 * states, the saved record's byte layout and defaults, and how times merge into the best-time
 * tables. They also cover finishing order, collisions, steering limits, opponent speed by
 * difficulty, track files, text layout and sprite scaling. Several methods build a bare race with
 * race(), write GameData's private arrays by reflection and call tick, so each rule is seen
 * without driving a whole race.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** The bodies of RulesTest: the rules the jobs rest on, run inside the game's class loader. */
class Rules extends Play
{
    /**
     * keyStates holds 6 in the frame a key goes down, 4 while it stays held and 0 once released. A
     * press and release between two updates leaves 0, and an unmapped code such as -99 changes
     * nothing.
     */
    static void keyStates()
    {
        RaceCanvas canvas = Racer2005.game;
        canvas.keyPressed(KEY_2);
        RaceCanvas.updateKeys();
        checkEquals(6, RaceCanvas.keyStates[2], "pressed: first frame and held");
        check(RaceCanvas.anyPressed(RaceCanvas.upKeys) && RaceCanvas.anyHeld(RaceCanvas.upKeys), "seen as pressed and held");
        RaceCanvas.updateKeys();
        checkEquals(4, RaceCanvas.keyStates[2], "then only held");
        check(!RaceCanvas.anyPressed(RaceCanvas.upKeys) && RaceCanvas.anyHeld(RaceCanvas.upKeys), "held, not pressed again");
        canvas.keyPressed(KEY_2);
        RaceCanvas.updateKeys();
        checkEquals(4, RaceCanvas.keyStates[2], "a press on a held key does not retrigger");
        canvas.keyReleased(KEY_2);
        RaceCanvas.updateKeys();
        checkEquals(0, RaceCanvas.keyStates[2], "released");
        canvas.keyPressed(KEY_2);
        canvas.keyReleased(KEY_2);
        RaceCanvas.updateKeys();
        checkEquals(0, RaceCanvas.keyStates[2], "a press and release in one frame is never seen");
        canvas.keyPressed(-99);
        RaceCanvas.updateKeys();
        for (int i = 0; i < RaceCanvas.keyCount; i++)
            checkEquals(0, RaceCanvas.keyStates[i], "an unknown key code is no action");
    }

    static void recordLayout() throws Exception
    {
        GameData.championshipTrack = 4;
        GameData.unlockedTracks = 5;
        GameData.soundSetting = 1;
        GameData.difficulty = 2;
        GameData.musicSetting = 3;
        GameData.bestTimes[0] = 0x01020304;
        GameData.bestNames[0] = "ABCDEF";
        GameData.bestNames[71] = "Z";
        GameData.playerName = "PLAYER";
        GameData.saveSettings();
        byte[] record = GameData.readRecord(1);
        // The record is 5 setting bytes, 72 four-byte times, 72 six-byte names and the player's
        // name: 731 bytes.
        checkEquals(5 + 72 * 4 + 72 * 6 + 6, record.length, "settings, times, names, then the player's name");
        // The settings are in this order: championship track 4, open tracks 5, sound 1, difficulty
        // 2, music 3.
        byte[] settings = {4, 5, 1, 2, 3};
        for (int i = 0; i < 5; i++)
            checkEquals(settings[i], record[i], "setting byte " + i);
        for (int i = 0; i < 4; i++)
            checkEquals(i + 1, record[5 + i], "times big-endian from byte 5");
        // Names start after 5 + 72 * 4 = 293 bytes; row 71 starts at 293 + 426 = 719, and the
        // player's name at 293 + 432 = 725.
        check(new String(record, 293, 6).equals("ABCDEF"), "names of six bytes from byte 293");
        check(record[293 + 71 * 6] == 'Z' && record[293 + 71 * 6 + 1] == 0, "a short name ends in zero");
        check(new String(record, 725, 6).equals("PLAYER"), "the player's name from byte 725");

        // Clearing the fields first makes the check prove that loadSettings read them from the
        // record.
        GameData.difficulty = 0;
        GameData.bestTimes[0] = 0;
        GameData.bestNames[71] = "";
        GameData.playerName = "";
        GameData.loadSettings();
        check(GameData.difficulty == 2 && GameData.championshipTrack == 4 && GameData.bestTimes[0] == 0x01020304
                && GameData.bestNames[71].equals("Z") && GameData.playerName.equals("PLAYER"), "read back");

        GameData.saveSettings();
        RecordStore store = RecordStore.openRecordStore("r2k5a", false);
        // A single record whose next id is 2 shows the second save rebuilt the store rather than
        // adding a record.
        checkEquals(1, store.getNumRecords(), "one record after a second save");
        checkEquals(2, store.getNextRecordID(), "in a store built anew");
        store.closeRecordStore();

        RecordStore.deleteRecordStore("r2k5a");
        // A 10-byte record is too short, so loadSettings falls back to the default tables and an
        // empty player name.
        GameData.writeRecord(1, new byte[10]);
        GameData.loadSettings();
        check(GameData.bestTimes[0] == 19500 && GameData.bestTimes[35] == 27000 && GameData.bestTimes[36] == 57000
                && GameData.bestTimes[71] == 72000 && GameData.playerName.equals(""), "a short record gives the default tables");
    }

    static void tableMerge() throws Exception
    {
        // Rows 0 to 5 (lap table) and 36 to 41 (race table) of track 1 get times 100 to 600, in
        // hundredths of a second.
        for (int i = 0; i < 6; i++)
        {
            GameData.bestTimes[i] = GameData.bestTimes[36 + i] = (i + 1) * 100;
            GameData.bestNames[i] = "L" + i;
            GameData.bestNames[36 + i] = "R" + i;
        }
        toMainMenu();
        pickMenu(1);
        press(KEY_5);
        enterName("ME");
        startRace();
        GameData data = RacerCanvas.data;
        // A 2500 ms lap is 250 hundredths: it goes after L1 at 200, L2 to L4 move down a row and
        // L5 is dropped. The check allows up to 299 because the clock runs on during the frame.
        finishLapAt(data.trackLength - 10, 2500);
        frame();
        String[] laps = {"L0", "L1", "ME", "L2", "L3", "L4"};
        for (int i = 0; i < 6; i++)
            check(GameData.bestNames[i].equals(laps[i]) && (i == 2 ? GameData.bestTimes[i] >= 250 && GameData.bestTimes[i] < 300
                    : GameData.bestTimes[i] == (i < 2 ? i + 1 : i) * 100), "lap table row " + i + ": " + GameData.bestNames[i] + " " + GameData.bestTimes[i]);
        // Ten short of the end of lap 3, with the clock at 3.5 s, the race ends: 350 lands between
        // R2 at 300 and R3 at 400.
        finishLapAt(3 * data.trackLength - 10, 3500);
        checkEquals(21, RacerCanvas.state, "the race is over");
        String[] races = {"R0", "R1", "R2", "ME", "R3", "R4"};
        for (int i = 0; i < 6; i++)
            check(GameData.bestNames[36 + i].equals(races[i]) && (i == 3 ? GameData.bestTimes[36 + i] >= 350 && GameData.bestTimes[36 + i] < 400
                    : GameData.bestTimes[36 + i] == (i < 3 ? i + 1 : i) * 100), "race table row " + i + ": " + GameData.bestNames[36 + i]);
    }

    static void lapsAndFinishOrder() throws Exception
    {
        GameData data = race();
        int length = data.trackLength;
        // carData holds 8 ints per opponent, with position first and speed second.
        int[] cars = (int[]) field(GameData.class, data, "carData");
        long[] starts = (long[]) field(GameData.class, data, "carStartTimes");
        for (int i = 0; i < 5; i++)
            starts[i] = System.currentTimeMillis() - 10000;
        // Car 3 is 5 short of the finish and car 1 is 30 short, both at speed 10; the player is 50
        // short, behind both.
        cars[3 * 8] = 3 * length - 5;
        cars[3 * 8 + 1] = 10;
        cars[1 * 8] = 3 * length - 30;
        cars[1 * 8 + 1] = 10;
        ((int[]) field(GameData.class, data, "carValues"))[0] = 3 * length - 50;
        data.tick(33);
        check(data.lapOrder[3] == 0 && data.lapTimes[3] >= 1000 && data.lapTimes[1] == 0, "car 3 finishes first, its time in 1/100 s");
        checkEquals(3, data.raceRank, "two cars ahead of the player");
        int time = data.lapTimes[3];
        // Moving car 3's start time back would change its time if it were taken again; three more
        // ticks carry car 1 over the line.
        starts[3] -= 5000;
        data.tick(33);
        data.tick(33);
        data.tick(33);
        check(data.lapOrder[1] == 1 && data.lapTimes[1] > 0, "car 1 finishes second");
        check(data.lapOrder[3] == 0 && data.lapTimes[3] == time, "a finished car keeps its time and place");
    }

    static void collisions() throws Exception
    {
        GameData data = race();
        int[] player = (int[]) field(GameData.class, data, "carValues");
        int[] cars = (int[]) field(GameData.class, data, "carData");
        // from behind: the player at 100 runs into car 0 at 81 (80 after its tick)
        player[0] = 1000;
        player[1] = 100;
        cars[0] = 1100;
        cars[1] = 81;
        data.tick(33);
        check(player[1] == 72 && cars[1] == 113 && player[0] == 1100 - 112, "rear car slowed and pushed back, front car pushed on: "
                + player[1] + " " + cars[1] + " " + player[0]);
        // beside: car 0 is pushed away by the overlap plus 16
        player[0] = 5000;
        player[1] = 0;
        player[2] = 0;
        cars[0] = 5000;
        cars[1] = 0;
        cars[2] = 150;
        data.tick(33);
        checkEquals(150 + 42 + 16, cars[2], "side push");
        // the push stops at 740, and the rest moves the player back
        player[2] = 620;
        cars[2] = 700;
        data.tick(33);
        check(cars[2] == 740 && player[2] == 620 - (700 + 112 + 16 - 740), "car at the side of the road, player moved");
        // no collisions while qualifying
        data.qualifying = true;
        player[2] = 0;
        cars[2] = 150;
        data.tick(33);
        checkEquals(150, cars[2], "qualifying has no collisions");
    }

    static void steering() throws Exception
    {
        GameData data = race();
        int[] player = (int[]) field(GameData.class, data, "carValues");
        data.hasInput = true;
        player[1] = 100;
        // At speed 100, 20 steps right reach the limit 672 with player[5] at 6, and 40 steps left
        // reach -672 with it at 2.
        for (int i = 0; i < 20; i++)
            data.steerRight();
        check(player[2] == 672 && player[5] == 6, "right up to a third of the screen width, gear 6: " + player[2]);
        for (int i = 0; i < 40; i++)
            data.steerLeft();
        check(player[2] == -672 && player[5] == 2, "left down to the limit, gear 2");
        player[1] = 0;
        data.steerRight();
        checkEquals(-672, player[2], "a car standing still does not move sideways");
        // From 600 a push of -100 ends at 672. From 700, already past the limit, the offset is
        // held at 672 and the 10 goes into distance instead.
        player[2] = 600;
        data.applySteer(-100);
        checkEquals(672, player[2], "the curve's push is limited too");
        player[2] = 700;
        int distance = data.distance;
        data.applySteer(10);
        check(player[2] == 672 && data.distance == distance + 10, "beyond the limit the push goes into the scroll");
    }

    static void aiFollowsDifficulty() throws Exception
    {
        int[] speeds = new int[3];
        // Only levels 0 and 2 run; drive's curve test treats cell value 176 as a curve.
        for (int level = 0; level < 3; level += 2)
        {
            GameData.difficulty = (byte) level;
            GameData data = race();
            data.aiEnabled = true;
            int[] cars = (int[]) field(GameData.class, data, "carData");
            int cell = 0;
            while (data.getTrackCell(cell) != 176)
                cell++;
            // Shifting by 7 turns a cell index into a track position, as drive divides positions
            // by 128 to find cells.
            cars[0] = cell << 7;
            cars[1] = 124;
            for (int i = 0; i < 40; i++)
                data.tick(33);
            speeds[level] = cars[1];
        }
        check(speeds[0] <= 91 && speeds[2] >= 110, "curve speed 90 when easy, 110 when hard: " + speeds[0] + " " + speeds[2]);
    }

    static void trackFile() throws Exception
    {
        short[] grid = track(7);
        // File 7 lists runs of 3, 2 and 4 cells; the two middle cells may read 8 or 9.
        short[] expected = {5, 5, 5, -1, -1, 0, 0, 0, 0};
        checkEquals(expected.length, grid.length, "runs of 3, 2 and 4 cells");
        for (int i = 0; i < grid.length; i++)
            check(expected[i] == -1 ? grid[i] == 8 || grid[i] == 9 : grid[i] == expected[i], "cell " + i + ": " + grid[i]);
        short[] builtIn = track(99);
        check(builtIn.length > 100, "a missing file gives the built-in grid");
        check(java.util.Arrays.equals(builtIn, track(8)), "so does a file that does not parse");
    }

    private static short[] track(int n) throws Exception
    {
        // A fresh GameData per call keeps the grids of different tracks apart; currentTrack is
        // static and stays set afterwards.
        GameData data = new GameData();
        GameData.currentTrack = (byte) n;
        data.selectTrack(66);
        return (short[]) field(GameData.class, data, "trackGrid");
    }

    static void text() throws Exception
    {
        BitmapFont font = RacerCanvas.font;
        Graphics g = Image.createImage(128, 160).getGraphics();
        font.setMode((byte) 1);
        font.drawText(g, "AB", 0, 0, 0, 1);
        int ab = font.lastWidth();
        font.drawText(g, "A#B", 0, 0, 0, 1);
        // lastWidth is the width of the text drawn last; a '#' missing from the font adds 4 to the
        // width of AB.
        checkEquals(ab + 4, font.lastWidth(), "an unknown character leaves a half-cell gap");
        check(font.wrapText("AB AB AB", ab + 2).equals("AB\nAB\nAB"), "lines break at blanks");
        String cut = font.wrapText("ABABAB", ab + 1);
        check(cut.indexOf('\n') > 0 && cut.replace("\n", "").equals("ABABAB"), "a line with no blank is cut, nothing lost: " + cut);
    }

    static void spriteScaling() throws Exception
    {
        RaceCanvas.shadingEnabled = false;
        ScaledSprite sprite = new ScaledSprite("/128/key.png", 0, 8, 8);
        sprite.draw(Image.createImage(16, 4).getGraphics(), 8, 0, 2);
        int[] pixels = (int[]) field(ScaledSprite.class, sprite, "scaledPixels");
        // Drawn at size 2, the 8-pixel key sprite gives 8 by 2 scaled pixels, and each row repeats
        // each colour twice with magenta turned to 0.
        checkEquals(16, pixels.length, "drawn twice as big: 8 by 2");
        int[] row = {0xFFFF0000, 0xFFFF0000, 0, 0, 0xFF00FF00, 0xFF00FF00, 0xFF0000FF, 0xFF0000FF};
        for (int i = 0; i < 16; i++)
            checkEquals(row[i % 8], pixels[i], "pixel " + i + ", the magenta key transparent");
        // the opponents share one sprite: a new frame at the same size is drawn anew
        ScaledSprite car = new ScaledSprite("/128/racer.png", 2, 64, 72);
        car.loadFrames("/128/r", 5, 13, 0);
        Graphics g = Image.createImage(128, 128).getGraphics();
        car.showFrame(0);
        car.draw(g, 64, 0, 100);
        // The clone keeps frame 0's pixels even if the sprite refills the same array when frame 1
        // is drawn at the same size.
        int[] first = (int[]) ((int[]) field(ScaledSprite.class, car, "scaledPixels")).clone();
        car.showFrame(1);
        car.draw(g, 64, 0, 100);
        check(!java.util.Arrays.equals(first, (int[]) field(ScaledSprite.class, car, "scaledPixels")), "the second opponent's frame is shown");
    }

    /** A race set up on track 1 (its built-in grid), the player starting first. */
    private static GameData race() throws Exception
    {
        GameData data = new GameData();
        // currentTrack and position are static, so they stay set for the calls that follow.
        GameData.currentTrack = 1;
        GameData.position = 1;
        data.selectTrack(66);
        data.reset();
        return data;
    }
}
