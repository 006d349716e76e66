import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The start page's address field opens the URL box, its search field searches, and it lists three recent pages. */
public class StartPageSearchTest {

    @Test
    public void addressFieldSearchAndRecentPages() throws Exception {
        BrowserHarness.pages.put("/search", "<html><body>Results for you</body></html>");
        BrowserCanvas canvas = BrowserHarness.start("/search?q=");
        BrowserHarness.passServerTest();
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.waitUntil(() -> canvas.display.getCurrent() instanceof TextBox, 10000);
        BrowserHarness.command("Cancel");
        BrowserHarness.waitUntil(() -> canvas.display.getCurrent() == canvas, 10000);

        BrowserHarness.key(BrowserHarness.DOWN);
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.waitUntil(() -> canvas.display.getCurrent() instanceof TextBox, 10000);
        ((TextBox) canvas.display.getCurrent()).setString("tiny cats & dogs");
        BrowserHarness.command("OK");
        BrowserHarness.waitForText("Results for you");
        synchronized (BrowserHarness.received) {
            assertTrue(BrowserHarness.received.toString(),
                    BrowserHarness.received.contains("GET /search?q=tiny+cats+%26+dogs "));
        }

        String base = BrowserHarness.webUrl("/").substring("http://".length());
        for (String page : new String[] {"one.html", "two.html", "three.html"}) {
            BrowserHarness.pages.put("/" + page, "<html><head><title>Title " + page + "</title></head></html>");
            BrowserHarness.open(base + page);
            BrowserHarness.waitForPage(page);
        }
        BrowserHarness.key(BrowserHarness.SOFT_LEFT);
        BrowserHarness.key(BrowserHarness.DOWN);
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.waitForPage("o:A");
        String shown = BrowserHarness.assertShows("History...", "Title three.html", "Title two.html", "Title one.html");
        assertTrue(shown, !shown.contains("Results for you") && !shown.contains("search"));
    }
}
