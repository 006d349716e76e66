import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * After Menu > Exit and a new start of the MIDlet in the same emulator (same record stores) the bookmarks are as they
 * were left, the last deletion and the order included, and the built-in ones are not added twice.
 */
public class BookmarkRestartTest extends BookmarkSteps {

    @Test
    public void bookmarksSurviveExitAndNewStart() throws Exception {
        startPage();
        bookmarks();
        option(153);
        type("Docs", true);
        newBookmark("/a.html", "Page A");
        focusRow(3);
        option(98);
        rowsAre("Local pages,Local help,Page A,Docs/,");
        focusRow(0);
        option(100);
        page("o:j");
        keys(LEFT);
        page("o:a");

        keys('#', '4');
        page("o:A");
        keys(LEFT, DOWN, DOWN, DOWN, DOWN, SELECT);
        until(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Browser));
        DirectoryListing before = PageView.directory;
        PageView.mainCanvas = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        BrowserHarness.waitUntil(() -> PageView.mainCanvas != null && PageView.mainCanvas.page != null
                && PageView.mainCanvas.page.currentDoc != null, 30000);
        page("o:A");
        bookmarks();
        assertNotSame(before, PageView.directory);
        assertEquals("Local help,Page A,Docs/,", rows());
        assertEquals(3, PageView.directory.entries.size());
    }
}
