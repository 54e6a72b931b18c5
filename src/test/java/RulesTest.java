/*
 * Each JUnit test hands one named check to Phone.run, with the class name "Rules" and a method
 * name as strings. JUnit calls newGame through Phone.fresh first.
 */
import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, on a newly started game in MicroEmulator. The bodies are in Rules. */
public class RulesTest
{
    @Before
    public void newGame() throws Throwable
    {
        // JUnit runs this before every test, so each test starts from the state Phone.fresh sets
        // up, whatever order the tests run in.
        Phone.fresh();
    }

    @Test
    public void keyStates() throws Throwable
    {
        // The method name is a plain string, so the compiler does not check it against Rules;
        // renaming a method there needs the same change here.
        Phone.run("Rules", "keyStates");
    }

    @Test
    public void recordLayout() throws Throwable
    {
        Phone.run("Rules", "recordLayout");
    }

    @Test
    public void tableMerge() throws Throwable
    {
        Phone.run("Rules", "tableMerge");
    }

    @Test
    public void lapsAndFinishOrder() throws Throwable
    {
        Phone.run("Rules", "lapsAndFinishOrder");
    }

    @Test
    public void collisions() throws Throwable
    {
        Phone.run("Rules", "collisions");
    }

    @Test
    public void steering() throws Throwable
    {
        Phone.run("Rules", "steering");
    }

    @Test
    public void aiFollowsDifficulty() throws Throwable
    {
        Phone.run("Rules", "aiFollowsDifficulty");
    }

    @Test
    public void trackFile() throws Throwable
    {
        Phone.run("Rules", "trackFile");
    }

    @Test
    public void text() throws Throwable
    {
        Phone.run("Rules", "text");
    }

    @Test
    public void spriteScaling() throws Throwable
    {
        // Each test declares throws Throwable, so anything Phone.run throws reaches JUnit
        // unwrapped and fails that test.
        Phone.run("Rules", "spriteScaling");
    }
}
