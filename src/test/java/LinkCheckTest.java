import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Key '1' on a focused link opens the link check screen, which asks the link's server about the file. */
public class LinkCheckTest {

    /** "path Cookie Referer" of each request to /dl/. */
    private static final List<String> asked = new ArrayList<>();

    private static void serveFiles() {
        BrowserHarness.web.createContext("/dl/", ex -> {
            String path = ex.getRequestURI().getPath();
            synchronized (asked) {
                asked.add(path + " " + ex.getRequestHeaders().getFirst("Cookie") + " "
                        + ex.getRequestHeaders().getFirst("Referer"));
            }
            String next = path.equals("/dl/a") ? BrowserHarness.webUrl("/dl/sub/b")
                    : path.equals("/dl/sub/b") ? "c" : path.equals("/dl/sub/c") ? BrowserHarness.webUrl("/dl/d")
                    : path.equals("/dl/loop") ? BrowserHarness.webUrl("/dl/loop") : null;
            ex.getResponseHeaders().set("Set-Cookie", "n=" + asked.size());
            if (next != null) {
                ex.getResponseHeaders().set("Location", next);
                ex.sendResponseHeaders(path.equals("/dl/a") ? 302 : path.equals("/dl/sub/b") ? 301 : 307, -1);
            } else {
                ex.getResponseHeaders().set("Accept-Ranges", "bytes");
                ex.getResponseHeaders().set("Last-Modified", "Tue, 03 Mar 2009 10:20:30 GMT");
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"file.bin\"");
                ex.sendResponseHeaders(200, 5);
                ex.getResponseBody().write("12345".getBytes());
            }
            ex.close();
        });
    }

    private static String shownForm() {
        Form form = (Form) PageView.mainCanvas.display.getCurrent();
        Object item = form.get(0);
        return form.getTitle() + ": "
                + (item instanceof TextField ? ((TextField) item).getString() : ((StringItem) item).getText());
    }

    @BeforeClass
    public static void openPageWithLink() throws Exception {
        BrowserHarness.start(null);
        serveFiles();
        BrowserHarness.pages.put("/p.html", "<html><body><p><a href=\"/dl/a\">the file</a></p></body></html>");
        BrowserHarness.passServerTest();
        BrowserHarness.typeAddress(BrowserHarness.webUrl("/p.html"));
    }

    @Test
    public void checkFollowsRedirectsAndShowsTheFile() throws Exception {
        asked.clear();
        BrowserHarness.key('1');
        assertEquals("Link info: " + BrowserHarness.webUrl("/dl/a"), shownForm());

        BrowserHarness.screenCommand("Check");
        String lastModified = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
                .format(new Date(Date.parse("Tue, 03 Mar 2009 10:20:30 GMT")));
        assertEquals("Link info: URL: " + BrowserHarness.webUrl("/dl/d") + " \n\nfile.bin \n\nLast Modified: "
                + lastModified + " \n\nResponse Message: OK \n\nResponse Code: 200 \n\nLength: 5 \n\n"
                + "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd", shownForm());
        assertEquals(List.of("/dl/a null " + BrowserHarness.webUrl("/dl/a"),
                "/dl/sub/b n=1 " + BrowserHarness.webUrl("/dl/a"),
                "/dl/sub/c n=2 " + BrowserHarness.webUrl("/dl/sub/b"),
                "/dl/d n=3 " + BrowserHarness.webUrl("/dl/sub/c")), asked);

        BrowserHarness.screenCommand("OK");
        assertEquals("Link info: " + BrowserHarness.webUrl("/dl/a"), shownForm());
        BrowserHarness.screenCommand("Back");
        assertTrue(PageView.mainCanvas.display.getCurrent() == PageView.mainCanvas);
        BrowserHarness.assertShows("the file");
    }

    /** No server at the address, or more than 10 redirects: the error form, whose OK returns to the input form. */
    @Test
    public void checkFailures() throws Exception {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        for (String url : new String[] {"http://127.0.0.1:" + closedPort + "/x", BrowserHarness.webUrl("/dl/loop")}) {
            asked.clear();
            BrowserHarness.key('1');
            TextField field = (TextField) ((Form) PageView.mainCanvas.display.getCurrent()).get(0);
            BrowserHarness.onEventThread(() -> field.setString(url));
            BrowserHarness.screenCommand("Check");
            assertTrue(shownForm(), shownForm().startsWith("Error: \ufffd"));
            BrowserHarness.screenCommand("OK");
            assertEquals("Link info: " + url, shownForm());
            BrowserHarness.screenCommand("Back");
        }
        assertEquals(11, asked.size());
    }
}
