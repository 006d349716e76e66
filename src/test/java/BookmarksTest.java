import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Menu > Bookmarks lists the open folder; a bookmark opens its page, a folder opens and its first row goes back up.
 * The helpers here drive the bookmark pages for the other Bookmark*Test classes.
 */
public class BookmarksTest {

    static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            BrowserHarness.key(code);
        }
    }

    /** Starts the MIDlet and passes the first-start server test to the start page. */
    static BrowserCanvas startPage() throws Exception {
        BrowserCanvas canvas = BrowserHarness.start(null);
        BrowserHarness.waitForPage("o:H");
        keys(BrowserHarness.SOFT_LEFT);
        BrowserHarness.waitUntil(() -> {
            try {
                return BrowserHarness.screen().contains("Test complete");
            } catch (InterruptedException e) {
                return false;
            }
        }, 30000);
        keys(BrowserHarness.SOFT_LEFT);
        BrowserHarness.waitForPage("o:A");
        return canvas;
    }

    /** Opens a page of the web server with the shortcut #1 (Enter address). */
    static void visit(String path, String title) throws InterruptedException {
        BrowserHarness.pages.put(path, "<html><head><title>" + title + "</title></head><body>" + path + "</body></html>");
        keys('#', '1');
        BrowserHarness.waitUntil(() -> PageView.mainCanvas.display.getCurrent() instanceof TextBox, 10000);
        ((TextBox) PageView.mainCanvas.display.getCurrent()).setString(BrowserHarness.webUrl(path));
        BrowserHarness.command("OK");
        BrowserHarness.waitForPage(path);
    }

    /** Menu > Bookmarks, from a page whose left soft key is Menu. */
    static void bookmarks() throws InterruptedException {
        keys(BrowserHarness.SOFT_LEFT, BrowserHarness.DOWN, BrowserHarness.DOWN, BrowserHarness.SELECT);
        BrowserHarness.waitForPage("o:a");
    }

    /** Opens Options and runs the item that opens internal page code; false (menu closed) when it is disabled. */
    static boolean option(int code) throws InterruptedException {
        keys(BrowserHarness.SOFT_LEFT);
        PageView menu = PageView.mainCanvas.menu;
        for (int i = 0; i < menu.currentDoc.linkCount; i++) {
            if (BrowserCanvas.getInternalUrl(code).equals(menu.currentDoc.getLinkUrl(menu.focusedItem))) {
                keys(BrowserHarness.SELECT);
                return true;
            }
            keys(BrowserHarness.DOWN);
        }
        keys(BrowserHarness.SOFT_RIGHT);
        return false;
    }

    /** Edits the focused text field and presses Save when save is set. */
    static void type(String text, boolean save) throws InterruptedException {
        keys(BrowserHarness.SELECT);
        BrowserHarness.waitUntil(() -> PageView.mainCanvas.display.getCurrent() instanceof TextBox, 10000);
        ((TextBox) PageView.mainCanvas.display.getCurrent()).setString(text);
        BrowserHarness.command("OK");
        if (save) {
            keys(BrowserHarness.SOFT_LEFT);
            BrowserHarness.waitForPage("o:a");
        }
    }

    /** Moves the focus of the list to row k. */
    static void focusRow(int k) throws InterruptedException {
        PageView view = PageView.mainCanvas.page;
        while (view.currentDoc.linkIndexAt(view.focusedItem) != k) {
            keys(view.currentDoc.linkIndexAt(view.focusedItem) < k ? BrowserHarness.DOWN : BrowserHarness.UP);
        }
    }

    /** The names of the rows of the open folder, in list order. */
    static String rows() {
        StringBuilder names = new StringBuilder();
        for (Object index : PageView.directory.indexMap) {
            names.append(((Object[]) PageView.directory.entries.elementAt((Integer) index))[1]).append(',');
        }
        return names.toString();
    }

    @Test
    public void listOpensBookmarksAndFolders() throws Exception {
        startPage();
        bookmarks();
        BrowserHarness.assertShows("Options Back", "Local pages", "Local help");
        option(153);
        type("Docs", true);
        assertEquals("Local pages,Local help,Docs/,", rows());

        focusRow(2);
        keys(BrowserHarness.SELECT);
        BrowserHarness.waitUntil(() -> "/Docs/".equals(PageView.directory.separator), 10000);
        BrowserHarness.assertShows("..", "/Docs/");
        assertEquals("", rows());
        visit("/a.html", "Page A");
        bookmarks();
        option(101);
        keys(BrowserHarness.SOFT_LEFT);
        BrowserHarness.waitForPage("o:a");
        assertEquals("Page A,", rows());

        focusRow(1);
        keys(BrowserHarness.SELECT);
        BrowserHarness.waitForPage("/a.html");
        BrowserHarness.assertShows("/a.html");
        keys(BrowserHarness.SOFT_RIGHT);
        BrowserHarness.waitForPage("o:a");
        focusRow(0);
        keys(BrowserHarness.SELECT);
        BrowserHarness.waitUntil(() -> "/".equals(PageView.directory.separator), 10000);
        assertEquals("Local pages,Local help,Docs/,", rows());
        BrowserHarness.assertShows("Local pages", "Docs/");
    }
}
