/** The test bodies of JobsTest, run inside the game's class loader. */
class Jobs extends Play
{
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
        frames(6);
        checkEquals(1, menuEntry().intValue(), "6 turns the carousel to the next entry");
        press(KEY_5);
        checkEquals(11, RacerCanvas.state, "5 picks it: single race opens track selection");
    }
}
