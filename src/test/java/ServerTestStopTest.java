import org.junit.Test;

/** Stop during the server test stops it, and the server-test page says that the last test did not finish. */
public class ServerTestStopTest {

    @Test
    public void stopEndsTheServerTest() throws Exception {
        BrowserHarness.start(null);
        BrowserHarness.waitForText("Press OK to start.");
        BrowserHarness.key(BrowserHarness.SOFT_LEFT);
        BrowserHarness.waitForText("%)");
        BrowserHarness.assertShows("Testing servers (", "Stop");
        BrowserHarness.key(BrowserHarness.SOFT_RIGHT);
        BrowserHarness.waitForPage("o:H");
        BrowserHarness.waitForText("The last server test did not finish.");
    }
}
