import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tools > Add bookmark and Options > New bookmark open the editor filled with the visited page's title and address;
 * Save adds the bookmark to the open folder; Options > Edit changes a bookmark's name and address.
 */
public class BookmarkEditTest {

    @Test
    public void addNewAndEditBookmarks() throws Exception {
        BookmarksTest.startPage();
        BookmarksTest.visit("/a.html", "Page A");
        BookmarksTest.keys(BrowserHarness.SOFT_LEFT, BrowserHarness.DOWN, BrowserHarness.DOWN, BrowserHarness.DOWN,
                BrowserHarness.SELECT, BrowserHarness.DOWN, BrowserHarness.SELECT);
        BrowserHarness.waitForPage("o:Z");
        BrowserHarness.assertShows("Save Back", "Add bookmark", "Page A", BrowserHarness.webUrl("/a.html"));
        BookmarksTest.keys(BrowserHarness.SOFT_LEFT);
        BrowserHarness.waitForPage("o:a");
        assertEquals("Local pages,Local help,Page A,", BookmarksTest.rows());

        BookmarksTest.visit("/b.html", "Page B");
        BookmarksTest.bookmarks();
        BookmarksTest.option(101);
        BrowserHarness.assertShows("Page B", BrowserHarness.webUrl("/b.html"));
        BookmarksTest.keys(BrowserHarness.SOFT_LEFT);
        BrowserHarness.waitForPage("o:a");
        assertEquals("Local pages,Local help,Page A,Page B,", BookmarksTest.rows());

        BookmarksTest.focusRow(2);
        BookmarksTest.option(102);
        BrowserHarness.assertShows("Edit", "Page A", BrowserHarness.webUrl("/a.html"));
        BookmarksTest.type("Alpha", false);
        BookmarksTest.keys(BrowserHarness.DOWN);
        BookmarksTest.type(BrowserHarness.webUrl("/c.html"), true);
        assertEquals("Local pages,Local help,Alpha,Page B,", BookmarksTest.rows());
        BookmarksTest.focusRow(2);
        BookmarksTest.keys(BrowserHarness.SELECT);
        BrowserHarness.waitForPage("/c.html");
    }
}
