import javax.microedition.lcdui.TextBox;

/** The steps of the Bookmark*Test classes: keys, pages and the bookmark list's Options as a user uses them. */
abstract class BookmarkSteps {

    static final int LEFT = BrowserHarness.SOFT_LEFT, RIGHT = BrowserHarness.SOFT_RIGHT, UP = BrowserHarness.UP,
            DOWN = BrowserHarness.DOWN, SELECT = BrowserHarness.SELECT;

    static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            BrowserHarness.key(code);
        }
    }

    static void page(String address) throws InterruptedException {
        BrowserHarness.waitForPage(address);
    }

    static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        BrowserHarness.waitUntil(condition, 10000);
    }

    static void rowsAre(String names) throws InterruptedException {
        until(() -> rows().equals(names));
    }

    static void folderIs(String path) throws InterruptedException {
        until(() -> path.equals(PageView.directory.currentPath));
    }

    /** Starts the MIDlet and passes the first-start server test to the start page. */
    static void startPage() throws Exception {
        BrowserHarness.start(null);
        BrowserHarness.passServerTest();
    }

    /** Opens a page of the web server with the shortcut #1 (Enter address). */
    static void visit(String path, String title) throws InterruptedException {
        BrowserHarness.pages.put(path, "<html><head><title>" + title + "</title></head><body>" + path + "</body></html>");
        BrowserHarness.enterAddress(BrowserHarness.webUrl(path));
    }

    /** Menu > Bookmarks, from a page whose left soft key is Menu. */
    static void bookmarks() throws InterruptedException {
        keys(LEFT, DOWN, DOWN, SELECT);
        page("o:a");
    }

    /** Opens Options and runs the item that opens internal page code; false (menu closed) when it is disabled. */
    static boolean option(int code) throws InterruptedException {
        keys(LEFT);
        PageView menu = PageView.mainCanvas.menu;
        for (int i = 0; i < menu.currentDoc.linkCount; i++) {
            if (BrowserCanvas.getInternalUrl(code).equals(menu.currentDoc.getLinkUrl(menu.focusedItem))) {
                keys(SELECT);
                return true;
            }
            keys(DOWN);
        }
        keys(RIGHT);
        return false;
    }

    /** Edits the focused text field, and presses Save when save is set. */
    static void type(String text, boolean save) throws InterruptedException {
        keys(SELECT);
        until(() -> PageView.mainCanvas.display.getCurrent() instanceof TextBox);
        ((TextBox) PageView.mainCanvas.display.getCurrent()).setString(text);
        BrowserHarness.command("OK");
        if (save) {
            keys(LEFT);
            page("o:a");
        }
    }

    /** Moves the focus of the list to row k. */
    static void focusRow(int k) throws InterruptedException {
        PageView view = PageView.mainCanvas.page;
        while (view.currentDoc.linkIndexAt(view.focusedItem) != k) {
            keys(view.currentDoc.linkIndexAt(view.focusedItem) < k ? DOWN : UP);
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

    /** Options > New bookmark for the page just visited, then Save. */
    static void newBookmark(String path, String title) throws InterruptedException {
        visit(path, title);
        bookmarks();
        option(101);
        keys(LEFT);
        page("o:a");
    }

    /** From the root list: New folder "Docs", and in it a bookmark of page A; ends in the root list. */
    static void docsWithPageA() throws InterruptedException {
        option(153);
        type("Docs", true);
        focusRow(2);
        keys(SELECT);
        newBookmark("/a.html", "Page A");
        keys(SELECT);
        folderIs("/");
    }
}
