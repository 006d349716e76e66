import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Tools > Settings shows the settings; Cancel leaves them, Save applies them; its link runs the server test. */
public class SettingsTest {

    /** Serves a small PNG at /p.png. */
    static void servePicture() {
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWj"
                + "R9awAAAABJRU5ErkJggg==");
        BrowserHarness.web.createContext("/p.png", ex -> {
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
    }

    private static boolean checked(String name) {
        return Arrays.stream(PageView.mainCanvas.page.currentDoc.formItems)
                .anyMatch(item -> item != null && name.equals(item.name) && item.selected);
    }

    @Test
    public void settingsShowCancelSaveAndServerTest() throws Exception {
        StringBuilder page = new StringBuilder("<html><body>Top <img src=\"/p.png\" width=20 height=20 alt=\"PICTURE\">");
        for (int i = 0; i < 60; i++) {
            page.append("<p>line ").append(i);
        }
        BrowserHarness.pages.put("/long", page.toString());
        BrowserCanvas canvas = BrowserHarness.startAtStartPage();
        servePicture();
        BrowserHarness.enterAddress(BrowserHarness.webUrl("/long"));
        assertFalse(BrowserHarness.screen().contains("PICTURE"));
        int smallHeight = canvas.page.currentDoc.totalHeight;

        BrowserHarness.tools(-2); // ..., History, Settings, Help
        BrowserHarness.waitForPage("o:I");
        BrowserHarness.assertShows("Save Cancel", "Load images", "Mobile view", "Smooth scrolling", "Font size: Small");
        assertTrue(checked("I") && !checked("A"));
        BrowserHarness.key(BrowserHarness.SELECT); // Load images off, then Cancel
        BrowserHarness.key(BrowserHarness.SOFT_RIGHT);
        BrowserHarness.waitForPage("/long");
        assertTrue(PageView.showImages);

        BrowserHarness.tools(-2);
        BrowserHarness.key(BrowserHarness.SELECT); // Load images off
        BrowserHarness.keys(BrowserHarness.DOWN, 2);
        BrowserHarness.key(BrowserHarness.SELECT); // Smooth scrolling on
        BrowserHarness.key(BrowserHarness.SOFT_LEFT);
        BrowserHarness.waitForPage("/long");
        BrowserHarness.assertShows("Top PICTURE");
        List<Integer> frames = new ArrayList<>(); // the scroll offset at each frame the host paints
        Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
        context.setAccessible(true);
        ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent()
                .addDisplayRepaintListener(image -> frames.add(canvas.page.scrollOffset));
        BrowserHarness.key(BrowserHarness.RIGHT);
        int end = canvas.page.scrollOffset;
        assertTrue("frames: " + frames, end < 0 && frames.get(0) < 0 && frames.get(0) > end);

        BrowserHarness.tools(-2);
        assertTrue(!checked("I") && checked("A"));
        BrowserHarness.keys(BrowserHarness.DOWN, 3);
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.waitForPage("o:v");
        BrowserHarness.assertShows("Small", "Medium", "Large");
        BrowserHarness.keys(BrowserHarness.DOWN, 2);
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.waitForPage("o:I");
        BrowserHarness.assertShows("Font size: Large");
        BrowserHarness.key(BrowserHarness.SOFT_LEFT);
        BrowserHarness.waitForPage("o:A");
        assertEquals(16, BrowserCanvas.labelFont.getSize());
        BrowserHarness.enterAddress(BrowserHarness.webUrl("/long"));
        assertTrue(canvas.page.currentDoc.totalHeight > smallHeight);

        BrowserHarness.tools(-2);
        int[] flags = PageView.serverTestResults;
        BrowserHarness.key(BrowserHarness.UP); // the last link: Server test...
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.waitUntil(() -> PageView.serverTestResults != flags && PageView.serverCheckState == 2
                && canvas.page.currentDoc.leftCommand == BrowserCanvas.commands[10], 30000); // a new run's results
        BrowserHarness.waitForPage("o:P");
        BrowserHarness.assertShows("Test complete", "> " + PageView.serverUrl);
    }
}
