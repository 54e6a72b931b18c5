/** The bodies of JobsTest, one a job of the game, run inside the game's class loader. */
class Jobs extends Play
{
    /**
     * Uses later to age the game's start time instead of waiting: 5 s on the logo give the title
     * screen, and 4 s more give the main menu.
     */
    static void start() throws Exception
    {
        checkEquals(2, RacerCanvas.state, "the logo first");
        later(5);
        checkEquals(3, RacerCanvas.state, "the title screen after 5 s");
        frames(3);
        press(KEY_5);
        later(4);
        checkEquals(5, RacerCanvas.state, "the main menu 4 s after the tiles");
        press(KEY_6);
        // The six frames after the key let the carousel finish its turn before menuEntry is read;
        // pickMenu waits the same six frames for each turn.
        frames(6);
        checkEquals(1, menuEntry(), "6 turns the carousel to the next entry");
        press(KEY_5);
        checkEquals(11, RacerCanvas.state, "5 picks it: single race opens track selection");
    }

    /**
     * seed fixes GameData.random, so the qualifying lap and the race play out alike on each run.
     */
    static void championship() throws Exception
    {
        seed(1);
        GameData.difficulty = 0;
        toMainMenu();
        pickMenu(0);
        checkEquals(12, RacerCanvas.state, "a new championship asks for the name");
        enterName("ACE");
        startRace();
        check(RacerCanvas.data.qualifying && GameData.laps == 1, "one qualifying lap alone");
        // drive returns once state 17 is left and one more frame has drawn the results.
        drive(124);
        checkEquals(21, RacerCanvas.state, "qualifying result");
        // The qualifying place sets the race start: the check below expects the player's position
        // value at -place * 256, so third place starts at -768.
        int place = GameData.position;
        check(place >= 1 && place <= 6, "the qualifying result is a start place");
        press(KEY_5);
        load();
        // load stops in state 17 while the lights still count down and the opponents' AI is off,
        // just as before the qualifying lap.
        check(!RacerCanvas.data.aiEnabled && RacerCanvas.data.countdown > 0, "the second race waits for the lights too");
        later(7);
        check(!RacerCanvas.data.qualifying && GameData.laps == 3, "then the race over three laps");
        checkEquals(-place * 256, RacerCanvas.data.getValue((byte) 0), "from the qualified start place");
        drive(124);
        check(GameData.position < 4, "a top-3 place, here " + GameData.position);
        // leaveResults presses 5 up to three times while state 21 is shown.
        leaveResults();
        checkEquals(2, GameData.unlockedTracks, "track 2 opened");
        checkEquals(2, GameData.championshipTrack, "the championship goes on to track 2");
        check(RacerCanvas.data.qualifying && GameData.currentTrack == 2, "with its qualifying");

        // quit from the pause menu: the main menu's championship entry now offers continue or new
        startRace();
        // RIGHT pauses the race, 8 moves to quit in the pause menu, and 5 picks it.
        press(RIGHT);
        press(KEY_8);
        press(KEY_5);
        checkEquals(5, RacerCanvas.state, "quit leads to the main menu");
        // With progress stored, the championship entry opens its own menu (state 7) rather than
        // the name entry (state 12).
        pickMenu(0);
        checkEquals(7, RacerCanvas.state, "the championship menu");
        press(KEY_5);
        checkEquals(2, GameData.currentTrack, "continue races track 2");

        // a lower place ends the championship
        startRace();
        // This drives track 2's qualifying lap; 5 leaves its result, and startRace starts the
        // race.
        drive(124);
        press(KEY_5);
        startRace();
        // A top speed of 40 keeps the car far below the opponents' pace.
        drive(40);
        check(GameData.position >= 4, "a slow race ends low");
        leaveResults();
        checkEquals(5, RacerCanvas.state, "the championship ends in the main menu");
        checkEquals(2, GameData.unlockedTracks, "no track opened");
    }

    /**
     * A fresh game has only track 1 open, so turning on to track 2 and pressing 5 leaves the state
     * at 11; 4 turns back.
     */
    static void singleRace() throws Exception
    {
        seed(2);
        toMainMenu();
        pickMenu(1);
        press(KEY_6);
        frames(6);
        press(KEY_5);
        checkEquals(11, RacerCanvas.state, "a locked track is not raced");
        press(KEY_4);
        frames(6);
        press(KEY_5);
        checkEquals(12, RacerCanvas.state, "track 1 asks for the name");
        enterName("BO");
        startRace();
        check(!RacerCanvas.data.qualifying && GameData.laps == 3 && GameData.currentTrack == 1, "three laps on track 1");
        drive(124);
        checkEquals(21, RacerCanvas.state, "results");
        GameData data = RacerCanvas.data;
        // The player may finish first, so up to 3000 more frames run until all five opponents have
        // a lap time; the bound turns a car that never finishes into a failed check rather than a
        // hang.
        for (int i = 0; i < 3000 && (data.lapTimes[0] == 0 || data.lapTimes[1] == 0 || data.lapTimes[2] == 0 || data.lapTimes[3] == 0 || data.lapTimes[4] == 0); i++)
            frame();
        // ahead counts the opponents whose lapOrder is below the player's zero-based place: with
        // the player third, orders 0 and 1 give 2, which is position - 1.
        int ahead = 0;
        for (int car = 0; car < 5; car++)
        {
            check(data.lapTimes[car] > 0, "every opponent finishes");
            for (int other = 0; other < 5; other++)
                if (other != car)
                    check(data.lapOrder[car] != data.lapOrder[other], "each opponent has its own place");
            if (data.lapOrder[car] < GameData.position - 1)
                ahead++;
        }
        checkEquals(GameData.position - 1, ahead, "the player's place among the opponents' finishing order");
        // This reads the canvas's own private lapTimes array, not GameData's; its entry 3 must
        // equal the time stored beside the name.
        int lastLap = ((int[]) field(RacerCanvas.class, "lapTimes"))[3];
        boolean recorded = false;
        // Rows 36 to 41 are track 1's race table, and the name may sit in any of them.
        for (int i = 0; i < 6; i++)
            recorded |= "BO".equals(GameData.bestNames[36 + i]) && GameData.bestTimes[36 + i] == lastLap;
        check(recorded, "the race time is in track 1's race table");
        leaveResults();
        checkEquals(11, RacerCanvas.state, "back to track selection");
    }

    /**
     * The track carousel of a fresh game stands on track 1, so a single 5 picks it.
     */
    static void racing() throws Exception
    {
        toMainMenu();
        pickMenu(1);
        press(KEY_5);
        enterName("RACE");
        load();
        GameData data = RacerCanvas.data;
        // This is opponent 0's track position, compared below to see that it does not move during
        // the countdown.
        int opponent = data.getCarValue(0, 0);
        // KEY_2 accelerates and is held through the lights; the player's speed, getValue(1), must
        // stay 0 until the countdown ends.
        Racer2005.game.keyPressed(KEY_2);
        frames(20);
        check(data.countdown > 0 && !data.aiEnabled && data.getValue((byte) 1) == 0, "the lights hold everyone");
        checkEquals(opponent, data.getCarValue(0, 0), "opponents wait for the lights");
        // One second brings the first light and its beep (sound 6); six more seconds, seven in
        // all, end the countdown.
        later(1);
        checkEquals(6, currentSound(), "the first light beeps");
        later(6);
        frames(20);
        check(data.countdown == 0 && data.getValue((byte) 1) > 40 && data.getCarValue(0, 0) > opponent, "after the lights all drive");
        Racer2005.game.keyReleased(KEY_2);
        int speed = data.getValue((byte) 1);
        Racer2005.game.keyPressed(KEY_8);
        frames(3);
        Racer2005.game.keyReleased(KEY_8);
        check(data.getValue((byte) 1) < speed, "braking slows");
        // getValue(2) is the sideways offset; 30 frames of steering right carry the car off the
        // road.
        int side = data.getValue((byte) 2);
        Racer2005.game.keyPressed(KEY_6);
        frames(30);
        Racer2005.game.keyReleased(KEY_6);
        frame();
        check(data.getValue((byte) 2) > side && data.boosting, "steering right leaves the road");
        Racer2005.game.keyPressed(KEY_2);
        frames(30);
        Racer2005.game.keyReleased(KEY_2);
        check(data.getValue((byte) 1) <= 62 + 3, "off the road the car stays slow");

        // laps: the first lap's time is shown and goes into the lap table
        for (int i = 0; i < 5000 && ((int[]) field(RacerCanvas.class, "lapTimes"))[1] == 0; i++)
            drive(124, 1);
        release();
        checkEquals(2, ((Integer) field(RacerCanvas.class, "currentLap")).intValue(), "lap 2");
        frame();
        check(((Boolean) field(RacerCanvas.class, "showLapTime")).booleanValue(), "the lap time is shown");
        boolean recorded = false;
        for (int i = 0; i < 6; i++)
            recorded |= "RACE".equals(GameData.bestNames[i]);
        check(recorded, "the lap is in track 1's lap table");
        check(data.raceRank >= 1 && data.raceRank <= 6, "a place is shown");

        // the camera key works once all six tracks are open
        press(KEY_5);
        checkEquals(-1, data.playerIndex, "no camera change with one track open");
        // With all six tracks opened directly, each 5 moves the camera through opponents 0 to 4
        // and then back to the player (-1).
        GameData.unlockedTracks = 6;
        for (int car = 0; car < 5; car++)
        {
            press(KEY_5);
            checkEquals(car, data.playerIndex, "the camera follows opponent " + car);
        }
        press(KEY_5);
        checkEquals(-1, data.playerIndex, "and comes back to the player");
        // One more 5 puts the camera on opponent 0; finishLapAt places the player 10 short of the
        // end of lap 2 at speed 100, so the next frame completes the lap.
        press(KEY_5);
        finishLapAt(2 * data.trackLength - 10, 5000);
        checkEquals(3, ((Integer) field(RacerCanvas.class, "currentLap")).intValue(), "the player's lap counts under an opponent's camera");

        // pause and continue, hiding the game pauses, pause and quit
        press(RIGHT);
        checkEquals(6, RacerCanvas.state, "paused");
        press(KEY_5);
        checkEquals(17, RacerCanvas.state, "continued");
        Racer2005.game.hideNotify();
        // hideNotify pauses the race and clears active; showNotify sets active again while the
        // pause menu stays up, so 8 and 5 can still quit.
        check(RacerCanvas.state == 6 && !RacerCanvas.active, "hiding the game pauses the race");
        Racer2005.game.showNotify();
        check(RacerCanvas.active, "shown again");
        press(KEY_8);
        press(KEY_5);
        checkEquals(11, RacerCanvas.state, "quit leads back to track selection");
    }

    /**
     * Cell (9, 3) confirms the name, as enterName uses it; with no letters typed, the name entry
     * stays open.
     */
    static void nameEntry() throws Exception
    {
        toMainMenu();
        pickMenu(1);
        press(KEY_5);
        checkEquals(12, RacerCanvas.state, "name entry");
        moveCursor(9, 3);
        press(KEY_5);
        checkEquals(12, RacerCanvas.state, "an empty name is refused");
        // The lower-case b lies outside the current letter set, so type switches sets at cell (8,
        // 3) first; cell (9, 2) then adds a space.
        type("Ab");
        moveCursor(9, 2);
        press(KEY_5);
        check(GameData.playerName.equals("Ab "), "space");
        moveCursor(7, 3);
        press(KEY_5);
        press(KEY_5);
        check(GameData.playerName.equals("A"), "delete, twice");
        // The name holds six characters, so after A only B to F are taken and G is dropped.
        type("BCDEFG");
        check(GameData.playerName.equals("ABCDEF"), "six letters at most");

        // the unlock name opens every track
        press(KEY_7);
        checkEquals(11, RacerCanvas.state, "back to track selection");
        press(KEY_5);
        moveCursor(7, 3);
        for (int i = 0; i < 6; i++)
            press(KEY_5);
        type(GameData.unlockName);
        press(KEY_7);
        // 4 turns the selection back from track 1 to track 6, which the unlock name has opened.
        press(KEY_4);
        frames(6);
        press(KEY_5);
        checkEquals(12, RacerCanvas.state, "track 6 is open to the unlock name");
        checkEquals(6, GameData.currentTrack, "track 6");
        checkEquals(1, GameData.position, "from the first place");
    }

    static void options() throws Exception
    {
        toMainMenu();
        pickMenu(2);
        checkEquals(13, RacerCanvas.state, "options");
        // Three presses from the fresh default of 1 cycle the difficulty to 2, then 0, then back
        // to 1.
        int[] levels = {2, 0, 1};
        for (int i = 0; i < 3; i++)
        {
            press(KEY_5);
            checkEquals(levels[i], GameData.difficulty, "difficulty cycles");
        }
        press(KEY_8);
        press(KEY_5);
        // soundSetting 1 turns RaceCanvas's soundEnabled off, and 0 turns it on again.
        check(GameData.soundSetting == 1 && !soundEnabled(), "sound off");
        press(KEY_5);
        check(GameData.soundSetting == 0 && soundEnabled(), "sound on");

        // KEEP marks row 0 so the checks can tell whether the reset ran; the reset question's
        // first answer is no.
        GameData.bestNames[0] = "KEEP";
        press(KEY_8);
        press(KEY_5);
        checkEquals(15, RacerCanvas.state, "the reset question");
        press(KEY_5);
        check(RacerCanvas.state == 13 && GameData.bestNames[0].equals("KEEP"), "no keeps the tables");
        press(KEY_5);
        // 5 asks again, 4 moves to yes, and 5 confirms, putting back row 0's default time of
        // 19500.
        press(KEY_4);
        press(KEY_5);
        check(!GameData.bestNames[0].equals("KEEP") && GameData.bestTimes[0] == 19500, "yes restores the default tables");
        GameData.difficulty = 2;
        press(KEY_7);
        checkEquals(5, RacerCanvas.state, "back in the main menu");
        // Leaving with 7 saves the settings; byte 3 of record 1 is the difficulty, as
        // Rules.recordLayout lays it out.
        checkEquals(2, GameData.readRecord(1)[3], "the settings are saved");
    }

    static void bestTimes() throws Exception
    {
        toMainMenu();
        pickMenu(3);
        checkEquals(19, RacerCanvas.state, "best times");
        checkEquals(0, ((Byte) field(RacerCanvas.class, "scoreTable")).intValue(), "the lap table first");
        press(KEY_8);
        checkEquals(1, ((Byte) field(RacerCanvas.class, "scoreTable")).intValue(), "then the race table");
        // Each 6 moves selectedTrack on by one, wrapping from 5 to 0.
        int[] tracks = {1, 2, 3, 4, 5, 0};
        for (int i = 0; i < 6; i++)
        {
            press(KEY_6);
            checkEquals(tracks[i], ((Byte) field(RacerCanvas.class, "selectedTrack")).intValue(), "each of the six tracks");
        }
        press(KEY_2);
        checkEquals(0, ((Byte) field(RacerCanvas.class, "scoreTable")).intValue(), "the lap table again");
        press(KEY_7);
        checkEquals(5, RacerCanvas.state, "back in the main menu");
    }

    static void help() throws Exception
    {
        toMainMenu();
        pickMenu(4);
        checkEquals(14, RacerCanvas.state, "help");
        press(KEY_7);
        checkEquals(5, RacerCanvas.state, "back in the main menu");
    }

    /** Settings, records, progress and name changed, then Exit from the main menu. */
    static void changeAndExit() throws Exception
    {
        // These direct changes, plus difficulty 2 (one 5 from the default 1) and sound off, are
        // saved when options is left with 7, and readBack checks each of them.
        toMainMenu();
        GameData.playerName = "ZED";
        GameData.championshipTrack = 3;
        GameData.unlockedTracks = 3;
        GameData.bestTimes[5] = 1234;
        GameData.bestNames[5] = "ZED";
        pickMenu(2);
        press(KEY_5);
        press(KEY_8);
        press(KEY_5);
        press(KEY_7);
        pickMenu(5);
        // Exit only clears running; exitGame then interrupts the loop and waits for it, so the
        // MIDlet has ended before JobsTest checks it.
        check(!RaceCanvas.running, "exit stops the game loop");
        exitGame();
    }

    static void readBack() throws Exception
    {
        // This runs in the game restarted by Phone.restart, so each value comes from the record
        // store that changeAndExit left.
        checkEquals(2, GameData.difficulty, "difficulty read back");
        checkEquals(1, GameData.soundSetting, "sound setting read back");
        check(!soundEnabled(), "and applied");
        checkEquals(3, GameData.championshipTrack, "championship progress read back");
        checkEquals(3, GameData.unlockedTracks, "open tracks read back");
        check(GameData.playerName.equals("ZED"), "name read back");
        check(GameData.bestTimes[5] == 1234 && GameData.bestNames[5].equals("ZED"), "records read back");
    }

    /** The key sets and label texts for the platform that the phone names (set by JobsTest). */
    static void platform() throws Exception
    {
        // The array index equals the platformId that detectPlatform sets; the emulator's own
        // platform takes index 3, with its key sets written out as literals.
        String[] platforms = {"NokiaN-Gage", "Nokia3650", "Siemens_SX1", "MicroEmulator"};
        String[] texts = {"text_Ngage", "text_3650", "text_SX1", "text_7650"};
        // the defaults stay until another platform is detected, so JobsTest names the default first
        int[][] pause = {RaceCanvas.gagePauseKeys, RaceCanvas.nokiaPauseKeys, RaceCanvas.siemensPauseKeys, {13}};
        int[][] accelerate = {RaceCanvas.gageAccelerateKeys, RaceCanvas.nokiaAccelerateKeys, RaceCanvas.siemensAccelerateKeys, {15, 1, 2, 3, 5}};
        RaceCanvas.detectPlatform();
        int p = RaceCanvas.platformId;
        check(System.getProperty("microedition.platform").startsWith(platforms[p]), "platform " + p);
        check(java.util.Arrays.equals(RaceCanvas.accelerateKeys, accelerate[p]) && java.util.Arrays.equals(RaceCanvas.pauseKeys, pause[p]), platforms[p] + " key sets");
        BitmapFont font = new BitmapFont();
        String charset = (String) field(BitmapFont.class, font, "defaultCharset");
        byte[][] lines = (byte[][]) field(BitmapFont.class, font, "lineCodes");
        // The texts file is split at each \r\n, and line numbering starts at 1 to match the rows
        // of lineCodes.
        String file = new String(RacerCanvas.data.readResource("/128/" + texts[p]));
        int line = 1;
        for (int start = 0, end; (end = file.indexOf("\r\n", start)) >= 0; start = end + 2, line++)
        {
            StringBuffer expected = new StringBuffer();
            StringBuffer shown = new StringBuffer();
            // Characters missing from the charset are expected as blanks, just as negative codes
            // in lineCodes are shown as blanks.
            for (int i = start; i < end; i++)
                expected.append(charset.indexOf(file.charAt(i)) >= 0 ? file.charAt(i) : ' ');
            for (int i = 0; i < lines[line].length; i++)
                shown.append(lines[line][i] < 0 ? ' ' : charset.charAt(lines[line][i]));
            check(expected.toString().equals(shown.toString()), platforms[p] + " shows " + texts[p] + " line " + line);
        }
    }

    static void music() throws Exception
    {
        toMainMenu();
        set(RaceCanvas.class, null, "currentSound", Integer.valueOf(-1));
        frame();
        checkEquals(0, currentSound(), "the menu music starts with sound on");
        pickMenu(2);
        press(KEY_8);
        press(KEY_5);
        press(KEY_7);
        set(RaceCanvas.class, null, "currentSound", Integer.valueOf(-1));
        frame();
        checkEquals(-1, currentSound(), "and not with sound off");
    }

    private static int currentSound() throws Exception
    {
        return ((Integer) field(RaceCanvas.class, "currentSound")).intValue();
    }

    private static boolean soundEnabled() throws Exception
    {
        return ((Boolean) field(RaceCanvas.class, "soundEnabled")).booleanValue();
    }
}
