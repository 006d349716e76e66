import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Move up and Move down reorder the rows of the open folder, also when rows of other folders lie between them in the
 * store; New folder adds a folder; Move marks a row and Paste moves it into the open folder; the read-only built-in
 * bookmark cannot be edited or deleted.
 */
public class BookmarkOrderTest extends BookmarkSteps {

    @Test
    public void moveFolderPasteAndReadOnly() throws Exception {
        startPage();
        bookmarks();
        docsWithPageA();
        newBookmark("/b.html", "Page B");
        rowsAre("Local pages,Local help,Docs/,Page B,");
        focusRow(3);
        assertTrue(option(98));
        rowsAre("Local pages,Local help,Page B,Docs/,");
        focusRow(1);
        assertFalse(option(102));
        assertFalse(option(100));

        focusRow(2);
        assertTrue(option(25197));
        focusRow(3);
        keys(SELECT);
        folderIs("/Docs/");
        assertTrue(option(25168));
        rowsAre("Page A,Page B,");
        focusRow(1);
        assertTrue(option(102));
        page("o:f");
        keys(RIGHT);
        page("o:a");
        focusRow(2);
        assertTrue(option(98));
        rowsAre("Page B,Page A,");
        focusRow(0);
        keys(SELECT);
        rowsAre("Local pages,Local help,Docs/,");
        assertTrue(option(99));
        rowsAre("Local help,Local pages,Docs/,");
        focusRow(2);
        assertFalse(option(99));
    }
}
