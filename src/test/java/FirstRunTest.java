import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A first start shows the server-test page; Exit there ends the MIDlet. */
public class FirstRunTest {

    @Test
    public void firstPageIsTheServerTestAndExitEndsTheMidlet() throws Exception {
        BrowserHarness.start(null);
        BrowserHarness.waitForPage("o:H");
        BrowserHarness.waitForText("Press OK to start."); // the canvas paints a splash until its start steps end
        String shown = BrowserHarness.assertShows("The browser will now test its connection to the servers.",
                "Press OK to start.");
        assertTrue(shown, shown.startsWith("OK Exit "));

        BrowserHarness.key(BrowserHarness.SOFT_RIGHT);
        BrowserHarness.waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Browser), 10000);
    }
}
