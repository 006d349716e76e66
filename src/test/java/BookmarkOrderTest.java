import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Move up and Move down reorder the rows of the open folder, also when rows of other folders lie between them in the
 * store; New folder adds a folder; Move marks a row and Paste moves it into the open folder; the read-only built-in
 * bookmark cannot be edited or deleted.
 */
public class BookmarkOrderTest {

    static void addBookmark(String path, String title) throws InterruptedException {
        BookmarksTest.visit(path, title);
        BookmarksTest.bookmarks();
        BookmarksTest.option(101);
        BookmarksTest.keys(BrowserHarness.SOFT_LEFT);
        BrowserHarness.waitForPage("o:a");
    }

    @Test
    public void moveFolderPasteAndReadOnly() throws Exception {
        BookmarksTest.startPage();
        BookmarksTest.bookmarks();
        BookmarksTest.option(153);
        BookmarksTest.type("Docs", true);
        BookmarksTest.focusRow(2);
        BookmarksTest.keys(BrowserHarness.SELECT);
        addBookmark("/a.html", "Page A");
        BookmarksTest.keys(BrowserHarness.SELECT);
        addBookmark("/b.html", "Page B");
        assertEquals("Local pages,Local help,Docs/,Page B,", BookmarksTest.rows());

        BookmarksTest.focusRow(3);
        assertTrue(BookmarksTest.option(98));
        BrowserHarness.waitUntil(() -> BookmarksTest.rows().equals("Local pages,Local help,Page B,Docs/,"), 10000);
        BookmarksTest.focusRow(1);
        assertFalse(BookmarksTest.option(102));
        assertFalse(BookmarksTest.option(100));

        BookmarksTest.focusRow(2);
        assertTrue(BookmarksTest.option(25197));
        BookmarksTest.focusRow(3);
        BookmarksTest.keys(BrowserHarness.SELECT);
        BrowserHarness.waitUntil(() -> "/Docs/".equals(PageView.directory.separator), 10000);
        assertTrue(BookmarksTest.option(25168));
        BrowserHarness.waitUntil(() -> BookmarksTest.rows().equals("Page A,Page B,"), 10000);
        BookmarksTest.focusRow(1);
        assertTrue(BookmarksTest.option(102));
        BrowserHarness.waitForPage("o:f");
        BookmarksTest.keys(BrowserHarness.SOFT_RIGHT);
        BrowserHarness.waitForPage("o:a");
        BookmarksTest.focusRow(2);
        assertTrue(BookmarksTest.option(98));
        BrowserHarness.waitUntil(() -> BookmarksTest.rows().equals("Page B,Page A,"), 10000);
        BookmarksTest.focusRow(0);
        BookmarksTest.keys(BrowserHarness.SELECT);
        BrowserHarness.waitUntil(() -> BookmarksTest.rows().equals("Local pages,Local help,Docs/,"), 10000);
        assertTrue(BookmarksTest.option(99));
        BrowserHarness.waitUntil(() -> BookmarksTest.rows().equals("Local help,Local pages,Docs/,"), 10000);
        BookmarksTest.focusRow(2);
        assertFalse(BookmarksTest.option(99));
    }
}
