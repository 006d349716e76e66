/*
 * Drives one MIDlet through BrowserHarness against two served pages: it follows a link and comes
 * back, runs two Tools items, follows an in-page anchor, stops a slow load and opens an
 * unreachable address. It checks screen text, the page view's state and how often the web server
 * saw each path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Links, #anchors, Back, Forward, Reload, Stop, and an address where nothing answers. */
public class BrowsingTest {

    /**
     * Filler text that pushes the links and the anchor below the first screen; words(2) gives
     * "word0 word1 ".
     */
    static String words(int n) {
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < n; i++) {
            words.append("word").append(i).append(' ');
        }
        return words.toString();
    }

    /**
     * The trailing space keeps a query or a longer path from matching. The lock is the one serve()
     * takes when it adds requests.
     */
    static int requests(String path) {
        synchronized (BrowserHarness.received) {
            return (int) BrowserHarness.received.stream().filter(r -> r.startsWith("GET " + path + " ")).count();
        }
    }

    @Test
    public void linksHistoryReloadAndStop() throws Exception {
        BrowserHarness.pages.put("/a.html", "<html><body><p>" + words(120) + "</p><p><a href='/b.html'>to B</a> "
                + "<a href='#end'>to end</a></p><p>" + words(150) + "</p><p><a name='end'>the end</a></p></body></html>");
        BrowserHarness.pages.put("/b.html", "<html><body>This is B</body></html>");
        BrowserCanvas canvas = BrowserHarness.start(null);
        BrowserHarness.passServerTest();
        BrowserHarness.open(BrowserHarness.webUrl("/a.html").substring("http://".length()));
        BrowserHarness.waitForPage("/a.html");
        PageView page = canvas.page;
        // At most 20 DOWN presses, until "to B" is painted.
        for (int i = 0; i < 20 && !BrowserHarness.screen().contains("to B"); i++) {
            BrowserHarness.key(BrowserHarness.DOWN);
        }
        // Back must restore this focus.
        int focus = page.focusedItem;
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.waitForPage("/b.html");
        BrowserHarness.assertShows("This is B");
        BrowserHarness.key(BrowserHarness.SOFT_RIGHT);
        BrowserHarness.waitForPage("/a.html");
        assertEquals(focus, page.focusedItem);

        // The first Tools item shows /b.html again without a second request for it, while the item
        // two rows down fetches it anew.
        BrowserHarness.tools(0);
        BrowserHarness.waitForPage("/b.html");
        assertEquals(1, requests("/b.html"));
        BrowserHarness.tools(2);
        BrowserHarness.waitUntil(() -> requests("/b.html") == 2, 10000);
        BrowserHarness.waitForPage("/b.html");

        BrowserHarness.key(BrowserHarness.SOFT_RIGHT);
        BrowserHarness.waitForPage("/a.html");
        // From the restored focus on "to B", DOWN reaches "to end"; selecting it shows the anchor
        // and keeps the address.
        BrowserHarness.key(BrowserHarness.DOWN);
        assertFalse(BrowserHarness.screen().contains("the end"));
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.waitForText("the end");
        assertTrue(page.currentDoc.address.endsWith("/a.html"));

        // The server holds /slow paths for 3000 ms, so the load is still running after 1 s.
        BrowserHarness.open(BrowserHarness.webUrl("/slow.html").substring("http://".length()));
        Thread.sleep(1000);
        BrowserHarness.assertShows("Stop");
        BrowserHarness.key(BrowserHarness.SOFT_RIGHT);
        Thread.sleep(3000);
        assertFalse(page.isLoading());
        assertTrue(page.currentDoc.address.endsWith("/a.html"));

        BrowserHarness.open("127.0.0.1:1/x.html");
        BrowserHarness.waitForPage("127.0.0.1:1");
        BrowserHarness.assertShows("The page could not be loaded", "Connection refused");
    }
}
