import org.junit.Test;

/** One test a job of the game, each played in MicroEmulator through the game's key handling. */
public class JobsTest
{
    @Test
    public void start() throws Throwable
    {
        Phone.run("Jobs", "start");
    }
}
