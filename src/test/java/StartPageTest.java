import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * After a finished server test the start page opens; the Menu key opens the main menu, whose items and Tools pop-up
 * are run with the keys.
 */
public class StartPageTest {

    private static int focusedRow(PageView view) {
        return view.currentDoc.linkIndexAt(view.focusedItem);
    }

    @Test
    public void startPageMainMenuAndTools() throws Exception {
        BrowserCanvas canvas = BrowserHarness.start(null);
        BrowserHarness.waitForText("Press OK to start.");
        BrowserHarness.key(BrowserHarness.SOFT_LEFT);
        BrowserHarness.waitForPage("o:P");
        BrowserHarness.waitUntil(() -> PageView.serverCheckState == 2 && !PageView.serverTestRunning, 30000);
        BrowserHarness.waitForPage("o:P");
        BrowserHarness.waitForText("OK Test complete");
        BrowserHarness.assertShows("A working server was found", "Servers", "> http://");
        BrowserHarness.key(BrowserHarness.SOFT_LEFT);
        BrowserHarness.waitForPage("o:A");
        BrowserHarness.assertShows("www.", "Search the web", "Bookmarks...", "Local pages", "Local help");

        BrowserHarness.key(BrowserHarness.SOFT_LEFT);
        BrowserHarness.waitUntil(() -> canvas.menu != null && canvas.menu.currentDoc != null, 10000);
        assertEquals("o:B", canvas.menu.currentDoc.address);
        BrowserHarness.assertShows("Enter address", "Start page", "Bookmarks", "Tools", "Exit");
        assertEquals(0, focusedRow(canvas.menu));
        BrowserHarness.key(BrowserHarness.DOWN);
        BrowserHarness.key(BrowserHarness.DOWN);
        BrowserHarness.key(BrowserHarness.DOWN);
        BrowserHarness.key(BrowserHarness.UP);
        assertEquals(2, focusedRow(canvas.menu));
        BrowserHarness.key(BrowserHarness.DOWN);
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.assertShows("History 5", "Settings 8", "Help");
        BrowserHarness.key(BrowserHarness.SOFT_RIGHT);
        assertFalse(BrowserHarness.screen().contains("Settings 8"));

        BrowserHarness.key(BrowserHarness.SOFT_LEFT);
        BrowserHarness.key(BrowserHarness.DOWN);
        BrowserHarness.key(BrowserHarness.DOWN);
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.waitForPage("o:a");
        BrowserHarness.assertShows("Options Back", "Local pages", "Local help");

        BrowserHarness.key(BrowserHarness.SOFT_RIGHT);
        BrowserHarness.waitForPage("o:A");
        PageEntry shown = canvas.page.currentDoc;
        BrowserHarness.key(BrowserHarness.SOFT_LEFT);
        BrowserHarness.key(BrowserHarness.DOWN);
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.waitUntil(() -> canvas.page.currentDoc != shown, 10000);
        BrowserHarness.waitForPage("o:A");
        BrowserHarness.assertShows("Search the web");
    }
}
