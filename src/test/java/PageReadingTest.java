/*
 * Loads a long page with an image and a link and reads it with the keys. It checks the title, the
 * painted text and image, scrolling by line, by screen and by a held key, focusing the link, and
 * the kB progress shown while a very large page loads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

import org.junit.Test;

/** A page typed into the URL box loads through the stand-in server and is read with the keys. */
public class PageReadingTest {

    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        BrowserHarness.screenImage.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha so the value compares with plain RGB such as 0xffffff.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void pageLoadsAndScrolls() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new 40x20 RGB image is all zero pixels, so it paints black.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        BrowserHarness.files.put("/i.png", new Object[] {"image/png", png.toByteArray()});
        BrowserHarness.pages.put("/slow/a.html", "<html><head><title>Page A</title></head><body><p>"
                + BrowsingTest.words(40) + "</p><img src='/i.png'><p><a href='/b.html'>link one</a></p><p>"
                + BrowsingTest.words(300) + "</p></body></html>");
        BrowserCanvas canvas = BrowserHarness.start(null);
        BrowserHarness.passServerTest();
        BrowserHarness.open(BrowserHarness.webUrl("/slow/a.html").substring("http://".length()));
        // One second in, the page is still loading and "Connecting" is painted.
        Thread.sleep(1000);
        BrowserHarness.assertShows("Connecting");
        BrowserHarness.waitForPage("/slow/a.html");
        PageView page = canvas.page;
        assertEquals("Page A", page.currentDoc.info[1]);
        BrowserHarness.assertShows("word0 word1 word2", "word12");
        assertEquals(1, page.currentDoc.info[5]);
        int width = canvas.getWidth();
        assertNotEquals(0xffffff, pixel(width - 3, 20));

        BrowserHarness.key(BrowserHarness.DOWN);
        // scrollOffset falls as the page moves down, so one DOWN gives a negative step.
        int step = page.scrollOffset;
        assertTrue(step < 0);
        // At most five more DOWNs bring the link into view, and the next DOWN focuses it as link
        // 0.
        for (int i = 0; i < 5 && !BrowserHarness.screen().contains("link one"); i++) {
            BrowserHarness.key(BrowserHarness.DOWN);
        }
        BrowserHarness.key(BrowserHarness.DOWN);
        assertEquals(0, page.currentDoc.linkIndexAt(page.focusedItem));

        int top = page.scrollOffset;
        BrowserHarness.key(BrowserHarness.RIGHT);
        // RIGHT scrolls down by at least the screen height minus 40, and LEFT returns to exactly
        // the same offset.
        assertTrue(page.scrollOffset <= top - canvas.getHeight() + 40);
        BrowserHarness.key(BrowserHarness.LEFT);
        assertEquals(top, page.scrollOffset);

        BrowserHarness.onEventThread(() -> canvas.keyPressed(BrowserHarness.DOWN));
        Thread.sleep(1500);
        BrowserHarness.onEventThread(() -> canvas.keyReleased(BrowserHarness.DOWN));
        // Holding DOWN for 1.5 s repeats the scroll past four single steps.
        assertTrue(page.scrollOffset < top + 4 * step);

        // 30000 words make the load long enough for the "Loading n/m kB" progress to be seen.
        BrowserHarness.pages.put("/big.html", "<html><body><p>" + BrowsingTest.words(30000) + "</p></body></html>");
        BrowserHarness.open(BrowserHarness.webUrl("/big.html").substring("http://".length()));
        BrowserHarness.waitUntil(() -> {
            try {
                // screen() can throw InterruptedException, which the condition treats as not yet
                // shown.
                return BrowserHarness.screen().matches("(?s)Loading \\d+/\\d+ kB.*");
            } catch (InterruptedException e) {
                return false;
            }
        }, 20000);
        BrowserHarness.waitForPage("/big.html");
    }
}
