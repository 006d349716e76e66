import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Menu > Bookmarks lists the open folder; a bookmark opens its page, a folder opens and its first row goes back up. */
public class BookmarksTest extends BookmarkSteps {

    @Test
    public void listOpensBookmarksAndFolders() throws Exception {
        startPage();
        bookmarks();
        BrowserHarness.assertShows("Options Back", "Local pages", "Local help");
        docsWithPageA();
        assertEquals("Local pages,Local help,Docs/,", rows());

        focusRow(2);
        keys(SELECT);
        folderIs("/Docs/");
        BrowserHarness.assertShows("..", "/Docs/", "Page A");
        assertEquals("Page A,", rows());
        focusRow(1);
        keys(SELECT);
        page("/a.html");
        BrowserHarness.assertShows("/a.html");
        keys(RIGHT);
        page("o:a");
        focusRow(0);
        keys(SELECT);
        folderIs("/");
        BrowserHarness.assertShows("Local pages", "Docs/");
    }
}
