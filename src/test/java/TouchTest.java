import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Taps and drags on the screen: links, soft keys, page and scrollbar scrolling, and closing the menu. */
public class TouchTest {

    private static void drag(int x, int y, int toX, int toY) throws Exception {
        BrowserCanvas canvas = PageView.mainCanvas;
        BrowserHarness.onEventThread(() -> canvas.pointerPressed(x, y));
        for (int i = 1; i <= 4; i++) {
            int step = i;
            BrowserHarness.onEventThread(() -> canvas.pointerDragged(x + (toX - x) * step / 4, y + (toY - y) * step / 4));
        }
        BrowserHarness.onEventThread(() -> canvas.pointerReleased(toX, toY));
        Thread.sleep(100);
    }

    @Test
    public void tapsAndDrags() throws Exception {
        BrowserCanvas canvas = BrowserHarness.start(null);
        StringBuilder page = new StringBuilder("<html><body><p><a href=\"/t2.html\">link to two</a></p>");
        for (int i = 1; i <= 60; i++) {
            page.append("<p>line ").append(i).append("</p>");
        }
        BrowserHarness.pages.put("/t1.html", page + "</body></html>");
        BrowserHarness.passServerTest();
        BrowserHarness.typeAddress(BrowserHarness.webUrl("/t1.html"));
        int width = canvas.getWidth();
        int bottom = canvas.getHeight() - 3;

        drag(10, 5, 60, 150); // a press on the link released elsewhere follows nothing
        BrowserHarness.waitForPage("/t1.html");
        BrowserHarness.tap(10, 5);
        BrowserHarness.waitForPage("/t2.html");
        BrowserHarness.tap(width - 3, bottom); // the right soft key: Back
        BrowserHarness.waitForPage("/t1.html");
        assertEquals(0, canvas.page.scrollOffset);

        drag(60, 150, 60, 50);
        assertEquals(-100, canvas.page.scrollOffset);
        drag(width - 3, canvas.page.thumbPos + 3, width - 3, canvas.page.thumbPos + 43);
        assertTrue(String.valueOf(canvas.page.scrollOffset), canvas.page.scrollOffset < -100 - 43);
        int offset = canvas.page.scrollOffset;
        BrowserHarness.tap(width - 3, bottom - 20);
        assertTrue(String.valueOf(canvas.page.scrollOffset), canvas.page.scrollOffset < offset - 150);

        BrowserHarness.tap(3, bottom); // the left soft key: Menu
        BrowserHarness.assertShows("Select Cancel", "Enter address");
        BrowserHarness.tap(5, 10);
        assertFalse(BrowserHarness.screen().contains("Enter address"));
    }
}
