/*
 * Opens /m.html and follows its only link to /n.html, so two pages have been visited before the
 * tests run. Key '0' paints the free memory once, and key '7' opens the memory form, whose Clear
 * empties the canvas's page cache.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** Key '0' shows the free memory for one paint; key '7' opens the memory form with the cached pages. */
public class MemoryKeysTest {

    private static BrowserCanvas canvas;

    @BeforeClass
    public static void openTwoPages() throws Exception {
        canvas = BrowserHarness.start(null);
        BrowserHarness.pages.put("/m.html", "<html><body><p><a href=\"/n.html\">next</a></p></body></html>");
        BrowserHarness.passServerTest();
        BrowserHarness.typeAddress(BrowserHarness.webUrl("/m.html"));
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.waitForPage("/n.html");
    }

    @Test
    public void zeroShowsFreeMemoryForOnePaint() throws Exception {
        // screenAfter returns what was painted after the key; the free memory appears as a line of
        // at least four digits.
        String shown = BrowserHarness.screenAfter(() -> {
            canvas.keyPressed('0');
            canvas.keyReleased('0');
        });
        Matcher free = Pattern.compile("(?m)^[0-9]{4,}$").matcher(shown);
        assertTrue(shown, free.find());
        // The next paint no longer has that number, so it showed for one paint only.
        assertFalse(BrowserHarness.screen().contains(free.group()));
    }

    @Test
    public void sevenOpensTheMemoryFormWhoseClearDropsTheCache() throws Exception {
        PageEntry shown = canvas.page.currentDoc;
        BrowserHarness.key('7');
        Form form = (Form) canvas.display.getCurrent();
        // After two pages have been visited, the form and canvas.entries both report one cached
        // page.
        assertEquals("Memory Cached pages: 1", form.getTitle() + " " + ((StringItem) form.get(0)).getText());
        BrowserHarness.screenCommand("Back");
        assertSame(canvas, canvas.display.getCurrent());
        assertEquals(1, canvas.entries.size());

        BrowserHarness.key('7');
        // Clear empties entries but keeps the current page, which stays on screen.
        BrowserHarness.screenCommand("Clear");
        assertSame(canvas, canvas.display.getCurrent());
        assertEquals(0, canvas.entries.size());
        assertSame(shown, canvas.page.currentDoc);
        BrowserHarness.assertShows("received: GET /n.html");
        BrowserHarness.key('7');
        form = (Form) canvas.display.getCurrent();
        assertEquals("Cached pages: 0", ((StringItem) form.get(0)).getText());
        BrowserHarness.screenCommand("Back");
    }
}
