import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Options > Delete asks (o:j): No goes back to the list, Yes removes the bookmark, and a folder with its content. */
public class BookmarkDeleteTest {

    @Test
    public void deleteAsksAndRemovesBookmarksAndFolders() throws Exception {
        BookmarksTest.startPage();
        BookmarksTest.bookmarks();
        BookmarksTest.option(153);
        BookmarksTest.type("Docs", true);
        BookmarksTest.focusRow(2);
        BookmarksTest.keys(BrowserHarness.SELECT);
        BookmarksTest.visit("/a.html", "Page A");
        BookmarksTest.bookmarks();
        BookmarksTest.option(101);
        BookmarksTest.keys(BrowserHarness.SOFT_LEFT);
        BrowserHarness.waitForPage("o:a");
        assertEquals("Page A,", BookmarksTest.rows());
        BookmarksTest.keys(BrowserHarness.SELECT);
        BrowserHarness.waitUntil(() -> "/".equals(PageView.directory.separator), 10000);

        BookmarksTest.option(100);
        BrowserHarness.waitForPage("o:j");
        BrowserHarness.assertShows("Yes No", "Delete?");
        BookmarksTest.keys(BrowserHarness.SOFT_RIGHT);
        BrowserHarness.waitForPage("o:a");
        assertEquals("Local pages,Local help,Docs/,", BookmarksTest.rows());
        BookmarksTest.option(100);
        BrowserHarness.waitForPage("o:j");
        BookmarksTest.keys(BrowserHarness.SOFT_LEFT);
        BrowserHarness.waitForPage("o:a");
        assertEquals("Local help,Docs/,", BookmarksTest.rows());

        BookmarksTest.focusRow(1);
        BookmarksTest.option(100);
        BookmarksTest.keys(BrowserHarness.SOFT_LEFT);
        BrowserHarness.waitForPage("o:a");
        assertEquals("Local help,", BookmarksTest.rows());
        assertEquals(1, PageView.directory.entries.size());
    }
}
