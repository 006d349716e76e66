import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The URL box keeps the typed addresses: Recent lists them newest first and fills the box; Clear sets it back to "www.". */
public class UrlBoxTest {

    @Test
    public void recentAddressesAndClear() throws Exception {
        BrowserCanvas canvas = BrowserHarness.start(null);
        BrowserHarness.passServerTest();
        String base = BrowserHarness.webUrl("/").substring("http://".length());
        for (String page : new String[] {"one.html", "two.html", "three.html"}) {
            BrowserHarness.open(base + page);
            BrowserHarness.waitForPage(page);
        }
        BrowserHarness.key(BrowserHarness.SOFT_LEFT);
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.waitUntil(() -> canvas.display.getCurrent() instanceof TextBox, 10000);
        BrowserHarness.command("Recent");
        BrowserHarness.waitUntil(() -> canvas.display.getCurrent() instanceof List, 10000);
        List recent = (List) canvas.display.getCurrent();
        assertEquals(3, recent.size());
        assertEquals(base + "three.html", recent.getString(0));
        assertEquals(base + "one.html", recent.getString(2));
        recent.setSelectedIndex(1, true);
        BrowserHarness.onEventThread(() -> canvas.commandAction(List.SELECT_COMMAND, recent));
        BrowserHarness.waitUntil(() -> canvas.display.getCurrent() instanceof TextBox, 10000);
        TextBox box = (TextBox) canvas.display.getCurrent();
        assertEquals(base + "two.html", box.getString());
        BrowserHarness.command("Clear");
        assertEquals("www.", box.getString());
    }
}
