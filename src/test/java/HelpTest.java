import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Tools > Help offers the server list, the shortcuts, the help and report links and About with the traffic. */
public class HelpTest {

    /** From the Help page: the link below the focused one, then Back (which focuses that link again). */
    private static void followNext(String address, String... shown) throws Exception {
        BrowserHarness.key(BrowserHarness.DOWN);
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.waitForPage(address);
        BrowserHarness.assertShows(shown);
        BrowserHarness.key(BrowserHarness.SOFT_RIGHT);
        BrowserHarness.waitForPage("o:J");
    }

    @Test
    public void helpServersShortcutsLinksAndAbout() throws Exception {
        BrowserCanvas canvas = BrowserHarness.startAtStartPage();
        BrowserHarness.tools(-1);
        BrowserHarness.waitForPage("o:J");
        BrowserHarness.assertShows("Back Help", "Servers", "Shortcuts", "Online help", "Report a problem", "About");
        BrowserHarness.key(BrowserHarness.UP); // focus wraps to the last link; the next one is the first
        followNext("o:K", "Servers", "> " + PageView.serverUrl + " OK");
        followNext("o:L", "Shortcuts", "1 Enter address 2 Bookmarks 3 Top/bottom 4 Start page 5 History 6 Page info"
                + " 7 Add bookmark 8 Settings 0 Reload # Forward");
        // The server info names help and report pages on a hand-run web server (port 8000); the stand-in fetches them.
        long traffic = PageView.trafficSession;
        followNext("http://127.0.0.1:8000/help.html");
        followNext("http://127.0.0.1:8000/report.html?w=" + canvas.getWidth() + "&h=");
        assertTrue(PageView.trafficSession > traffic);
        BrowserHarness.key(BrowserHarness.DOWN);
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.waitForPage("o:Y");
        String counters = PageView.formatSize(PageView.trafficSession) + " / " + PageView.formatSize(PageView.trafficTotal);
        BrowserHarness.assertShows("Back Browser", "Traffic: " + counters, "Clear");
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.waitForPage("o:l");
        BrowserHarness.assertShows("Traffic: 0 B / 0 B");
    }
}
