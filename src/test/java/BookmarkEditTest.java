import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tools > Add bookmark and Options > New bookmark open the editor filled with the visited page's title and address;
 * Save adds the bookmark to the open folder; Options > Edit changes a bookmark's name and address.
 */
public class BookmarkEditTest extends BookmarkSteps {

    @Test
    public void addNewAndEditBookmarks() throws Exception {
        startPage();
        visit("/a.html", "Page A");
        keys(LEFT, DOWN, DOWN, DOWN, SELECT, DOWN, SELECT);
        page("o:Z");
        BrowserHarness.assertShows("Save Back", "Add bookmark", "Page A", BrowserHarness.webUrl("/a.html"));
        keys(LEFT);
        page("o:a");
        assertEquals("Local pages,Local help,Page A,", rows());

        visit("/b.html", "Page B");
        bookmarks();
        option(101);
        BrowserHarness.assertShows("Page B", BrowserHarness.webUrl("/b.html"));
        keys(LEFT);
        page("o:a");
        assertEquals("Local pages,Local help,Page A,Page B,", rows());

        focusRow(2);
        option(102);
        BrowserHarness.assertShows("Edit", "Page A", BrowserHarness.webUrl("/a.html"));
        type("Alpha", false);
        keys(DOWN);
        type(BrowserHarness.webUrl("/c.html"), true);
        assertEquals("Local pages,Local help,Alpha,Page B,", rows());
        focusRow(2);
        keys(SELECT);
        page("/c.html");
    }
}
