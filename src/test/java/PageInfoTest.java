/*
 * Loads a titled page with two images, one of which can be fetched, and checks each line of Tools
 * > Page info.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Tools > Page info on a web page shows its title, address, icon, size, images and security. */
public class PageInfoTest {

    @Test
    public void pageInfoShowsThePagesLines() throws Exception {
        BrowserHarness.pages.put("/info", "<html><head><title>Info page</title></head><body>Text"
                + " <img src=\"/p.png\" width=20 height=20> <img src=\"/none.png\" width=20 height=20></body></html>");
        BrowserCanvas canvas = BrowserHarness.startAtStartPage();
        // Serves /p.png, so one of the two images loads and the info reads "Images: 1/2".
        SettingsTest.servePicture();
        String url = BrowserHarness.webUrl("/info");
        BrowserHarness.enterAddress(url);
        // The size is read after the load so that it matches the formatted "Size:" line.
        int size = canvas.page.currentDoc.size;
        assertTrue(size > 0);
        BrowserHarness.tools(0);
        BrowserHarness.waitForPage("o:M");
        BrowserHarness.assertShows("Back Page information", "Title: Info page", "Address: " + url, "Icon: -",
                "Size: " + PageView.formatSize(size), "Images: 1/2", "Security Encrypted: No");
    }
}
