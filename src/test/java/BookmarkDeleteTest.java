import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Options > Delete asks (o:j): No goes back to the list, Yes removes the bookmark; a renamed folder keeps its
 * content, and deleting it removes the content too.
 */
public class BookmarkDeleteTest extends BookmarkSteps {

    @Test
    public void deleteAsksAndRemovesBookmarksAndFolders() throws Exception {
        startPage();
        bookmarks();
        docsWithPageA();
        option(100);
        page("o:j");
        BrowserHarness.assertShows("Yes No", "Delete?");
        keys(RIGHT);
        page("o:a");
        assertEquals("Local pages,Local help,Docs/,", rows());
        option(100);
        page("o:j");
        keys(LEFT);
        page("o:a");
        assertEquals("Local help,Docs/,", rows());

        focusRow(1);
        option(102);
        page("o:f");
        type("Papers", true);
        focusRow(1);
        keys(SELECT);
        rowsAre("Page A,");
        keys(SELECT);
        rowsAre("Local help,Papers/,");
        focusRow(1);
        option(100);
        keys(LEFT);
        page("o:a");
        assertEquals("Local help,", rows());
        assertEquals(1, PageView.directory.entries.size());
    }
}
