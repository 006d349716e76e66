import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * After Menu > Exit and a new start of the MIDlet in the same emulator (same record stores) the bookmarks are as they
 * were left, deletions and order included, and the built-in ones are not added twice.
 */
public class BookmarkRestartTest {

    @Test
    public void bookmarksSurviveExitAndNewStart() throws Exception {
        BookmarksTest.startPage();
        BookmarksTest.bookmarks();
        BookmarksTest.option(153);
        BookmarksTest.type("Docs", true);
        BookmarksTest.visit("/a.html", "Page A");
        BookmarksTest.bookmarks();
        BookmarksTest.option(101);
        BookmarksTest.keys(BrowserHarness.SOFT_LEFT);
        BrowserHarness.waitForPage("o:a");
        BookmarksTest.focusRow(3);
        BookmarksTest.option(98);
        BrowserHarness.waitUntil(() -> BookmarksTest.rows().equals("Local pages,Local help,Page A,Docs/,"), 10000);
        BookmarksTest.focusRow(0);
        BookmarksTest.option(100);
        BrowserHarness.waitForPage("o:j");
        BookmarksTest.keys(BrowserHarness.SOFT_LEFT);
        BrowserHarness.waitForPage("o:a");

        BookmarksTest.keys('#', '4');
        BrowserHarness.waitForPage("o:A");
        BookmarksTest.keys(BrowserHarness.SOFT_LEFT, BrowserHarness.DOWN, BrowserHarness.DOWN, BrowserHarness.DOWN,
                BrowserHarness.DOWN, BrowserHarness.SELECT);
        BrowserHarness.waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Browser), 10000);
        DirectoryListing before = PageView.directory;
        PageView.mainCanvas = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        BrowserHarness.waitUntil(() -> PageView.mainCanvas != null && PageView.mainCanvas.page != null
                && PageView.mainCanvas.page.currentDoc != null, 30000);
        BrowserHarness.waitForPage("o:A");
        BookmarksTest.bookmarks();
        assertEquals("Local help,Page A,Docs/,", BookmarksTest.rows());
        assertEquals(3, PageView.directory.entries.size());
        assertNotSame(before, PageView.directory);
    }
}
