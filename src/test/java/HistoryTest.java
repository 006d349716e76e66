/*
 * Visits three titled pages by typing their addresses and checks that the History page lists them
 * newest first and that its rows reopen them. Clear history asks for confirmation: No leaves the
 * list as it was, while Yes empties both the history and the address box's Recent list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Tools > History lists the pages browsed, newest first; Clear history asks, and Yes empties it. */
public class HistoryTest {

    /** The number of typed addresses the URL box's Recent list offers. */
    private static int recentAddresses(BrowserCanvas canvas) throws Exception {
        // '#' followed by a digit is a shortcut; '1' opens the address box, matching "1 Enter
        // address" in the shortcut list.
        BrowserHarness.key('#');
        BrowserHarness.key('1');
        BrowserHarness.command("Recent");
        int size = ((List) canvas.display.getCurrent()).size();
        BrowserHarness.command("Back");
        // Back closes the Recent list and Cancel closes the address box, so later keys reach the
        // canvas again.
        BrowserHarness.command("Cancel");
        return size;
    }

    private static void openHistory() throws Exception {
        BrowserHarness.key('#');
        BrowserHarness.key('5');
        BrowserHarness.waitForPage("o:W");
    }

    @Test
    public void historyListsNewestFirstAndClearAsks() throws Exception {
        for (String title : new String[] {"Alpha", "Beta", "Gamma"}) {
            // Each page has only a title, which is what a history row shows.
            BrowserHarness.pages.put("/" + title, "<html><head><title>" + title + "</title></head></html>");
        }
        BrowserCanvas canvas = BrowserHarness.startAtStartPage();
        BrowserHarness.enterAddress(BrowserHarness.webUrl("/Alpha"));
        BrowserHarness.enterAddress(BrowserHarness.webUrl("/Beta"));
        BrowserHarness.enterAddress(BrowserHarness.webUrl("/Gamma"));
        BrowserHarness.tools(3); // Page info, Add bookmark, Reload, History
        BrowserHarness.waitForPage("o:W");
        BrowserHarness.assertShows("Clear history", "Gamma", "Beta");
        BrowserHarness.key(BrowserHarness.SELECT); // the first row is the newest page
        BrowserHarness.waitForPage("/Gamma");
        openHistory();
        BrowserHarness.key(BrowserHarness.DOWN);
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.waitForPage("/Beta");
        // Three addresses were typed, and opening pages from history adds none to Recent.
        assertEquals(3, recentAddresses(canvas));

        openHistory();
        BrowserHarness.key(BrowserHarness.SOFT_LEFT);
        BrowserHarness.waitForPage("o:g");
        BrowserHarness.assertShows("Yes", "No", "Clear history?");
        // SOFT_RIGHT answers No, which returns to the list with both pages still there.
        BrowserHarness.key(BrowserHarness.SOFT_RIGHT);
        BrowserHarness.waitForPage("o:W");
        BrowserHarness.assertShows("Gamma", "Beta");
        BrowserHarness.key(BrowserHarness.SOFT_LEFT);
        BrowserHarness.waitForPage("o:g");
        // SOFT_LEFT answers Yes, which clears the history and leaves the History page.
        BrowserHarness.key(BrowserHarness.SOFT_LEFT);
        BrowserHarness.waitForPage("o:A");
        openHistory();
        String shown = BrowserHarness.screen();
        assertFalse(shown, shown.contains("Gamma") || shown.contains("Beta"));
        // Yes also emptied the typed-address list.
        assertEquals(0, recentAddresses(canvas));
    }
}
