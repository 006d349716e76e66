import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Exit from the menu saves what the user did; a new start with the same record stores brings it back. A start over a
 * settings record of an older version that ends early runs with the default settings. Each start runs
 * the MIDlet as run.sh does, in a JVM of its own with its record stores in files under a temporary user.home; this
 * JVM serves the pages and the stand-in server.
 */
public class ExitRestartTest {

    @Test
    public void exitSavesAndANewStartRestores() throws Exception {
        BrowserHarness.start(null); // the web server and the stand-in; this JVM's own MIDlet is not used
        BrowserHarness.pages.put("/r1.html", "<html><body><p><a href=\"/r2.html\">two</a></p></body></html>");
        BrowserHarness.pages.put("/r2.html", "<html><head><title>Page two</title></head><body>second</body></html>");
        File home = Files.createTempDirectory("rms").toFile();
        for (String run : new String[] {"first", "again", "older"}) {
            File log = new File(home, run + ".log");
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                    "-Duser.home=" + home, "-Dhttp.proxyHost=127.0.0.1",
                    "-Dhttp.proxyPort=" + System.getProperty("http.proxyPort"),
                    "-cp", System.getProperty("java.class.path"), "ExitRestartTest", run,
                    BrowserHarness.webUrl("/r1.html")).redirectErrorStream(true).redirectOutput(log).start();
            if (!p.waitFor(120, TimeUnit.SECONDS)) {
                p.destroyForcibly(); // a start that hangs
            }
            assertEquals(run + " run: " + Files.readString(log.toPath()), 0, p.waitFor());
        }
    }

    public static void main(String[] args) {
        try {
            Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Browser"});
            BrowserHarness.waitUntil(() -> PageView.mainCanvas != null && PageView.mainCanvas.page != null
                    && PageView.mainCanvas.page.currentDoc != null, 30000);
            if (args[0].equals("first")) {
                firstRun(args[1]);
            } else if (args[0].equals("again")) {
                nextRun(args[1]);
            } else {
                BrowserHarness.waitForText("Press OK to start.");
            }
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    private static void shortcut(char key) throws Exception {
        BrowserHarness.key('#');
        BrowserHarness.key(key);
    }

    /** Server test, a typed address, a followed link, a bookmark, a setting, and Exit from the menu. */
    private static void firstRun(String url) throws Exception {
        BrowserHarness.passServerTest();
        BrowserHarness.typeAddress(url);
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.waitForPage("/r2.html");
        shortcut('7');
        BrowserHarness.waitForPage("o:Z");
        BrowserHarness.key(BrowserHarness.SOFT_LEFT);
        shortcut('8');
        BrowserHarness.waitForPage("o:I");
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.key(BrowserHarness.SOFT_LEFT);
        assertFalse(PageView.showImages);
        shortcut('4');
        BrowserHarness.waitForPage("o:A");
        BrowserHarness.key(BrowserHarness.SOFT_LEFT);
        for (int i = 0; i < 4; i++) {
            BrowserHarness.key(BrowserHarness.DOWN);
        }
        assertEquals(4, PageView.mainCanvas.menu.currentDoc.linkIndexAt(PageView.mainCanvas.menu.focusedItem));
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Browser), 10000);
    }

    private static void nextRun(String url) throws Exception {
        BrowserHarness.waitForPage("o:A");
        BrowserHarness.waitForText("History... Page two");
        assertEquals(2, PageView.serverCheckState);
        assertFalse(PageView.showImages);
        shortcut('2');
        BrowserHarness.waitForPage("o:a");
        BrowserHarness.assertShows("Page two");
        shortcut('1');
        BrowserHarness.command("Recent");
        List recent = (List) PageView.mainCanvas.display.getCurrent();
        assertEquals(url.substring(7), recent.getString(0));
        PageView.writeStore("s", new byte[] {8, 0, 0, 0, 0, 0, 0, 0}, null); // version 8, ending before its token
    }
}
