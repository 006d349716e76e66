import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** '#' and a key run the actions the Shortcuts page lists. */
public class ShortcutsTest {

    private static void shortcut(char key) throws Exception {
        BrowserHarness.key('#');
        BrowserHarness.key(key);
    }

    @Test
    public void hashShortcutsRunTheListedActions() throws Exception {
        StringBuilder page = new StringBuilder("<html><body>");
        for (int i = 0; i < 60; i++) {
            page.append("<p>line ").append(i);
        }
        BrowserHarness.pages.put("/two", page.toString());
        BrowserCanvas canvas = BrowserHarness.startAtStartPage();
        String one = BrowserHarness.webUrl("/one");
        String two = BrowserHarness.webUrl("/two");
        BrowserHarness.enterAddress(one); // '#' '1' opens the address box
        BrowserHarness.enterAddress(two);

        assertTrue(BrowserHarness.screen().contains("line 0\n"));
        shortcut('3'); // no mark on the page: to the bottom, then back to the top
        String shown = BrowserHarness.assertShows("line 59");
        assertFalse(shown, shown.contains("line 0 "));
        shortcut('3');
        assertEquals(0, canvas.page.scrollOffset);

        int loads = BrowserHarness.received.size();
        shortcut('0');
        BrowserHarness.waitUntil(() -> BrowserHarness.received.size() > loads, 10000); // fetched again
        BrowserHarness.waitForPage(two);

        String[][] pages = {{"2", "o:a"}, {"5", "o:W"}, {"6", "o:M"}, {"7", "o:Z"}, {"8", "o:I"}};
        for (String[] target : pages) {
            shortcut(target[0].charAt(0));
            BrowserHarness.waitForPage(target[1]);
            BrowserHarness.key(BrowserHarness.SOFT_RIGHT);
            BrowserHarness.waitForPage(two);
        }
        BrowserHarness.key(BrowserHarness.SOFT_RIGHT);
        BrowserHarness.waitForPage(one);
        shortcut('#');
        BrowserHarness.waitForPage(two);

        shortcut('4');
        BrowserHarness.waitForPage("o:A");
        PageEntry start = canvas.page.currentDoc;
        shortcut('6'); // page info and add bookmark are for web pages only
        shortcut('7');
        assertEquals(start, canvas.page.currentDoc);
        shortcut('1');
        assertTrue(canvas.display.getCurrent() instanceof TextBox);
    }
}
