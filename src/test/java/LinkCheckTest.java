/*
 * Tests the link check started by key '1'. The /dl/ context serves a redirect chain built from the
 * hops triplets and records each request's path, Cookie and Referer. Every response sets a cookie
 * numbered by the request count, so the tests can check that each hop carries the previous cookie
 * and the previous URL as Referer. One test follows the whole chain to the file; the other checks
 * the error form for an unreachable server and for a self-redirect loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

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

    private static String url(String path) {
        return BrowserHarness.webUrl(path);
    }

    /**
     * Reads the first item of the form on screen: a TextField on the input form, a StringItem on
     * the result or error form. Any other screen fails the casts.
     */
    private static String shownForm() {
        Form form = (Form) PageView.mainCanvas.display.getCurrent();
        Object item = form.get(0);
        return form.getTitle() + ": "
                + (item instanceof TextField ? ((TextField) item).getString() : ((StringItem) item).getText());
    }

    @BeforeClass
    public static void openPageWithLink() throws Exception {
        BrowserHarness.start(null);
        // a 302, a 301 with a relative Location, a 307 with a Location from the root, then the file, which answers a
        // second late; /dl/loop redirects to itself
        String[] hops = {"/dl/a", "302", url("/dl/sub/b"), "/dl/sub/b", "301", "c", "/dl/sub/c", "307", "/dl/d",
            "/dl/loop", "302", url("/dl/loop")};
        BrowserHarness.web.createContext("/dl/", ex -> {
            String path = ex.getRequestURI().getPath();
            asked.add(path + " " + ex.getRequestHeaders().getFirst("Cookie") + " "
                    + ex.getRequestHeaders().getFirst("Referer"));
            // The nth request gets cookie n=n, so the next hop should send it back; the second
            // request carries n=1.
            ex.getResponseHeaders().set("Set-Cookie", "n=" + asked.size());
            // hops holds triplets of path, status and Location, so a listed path sits at an index
            // divisible by 3. /dl/d is not listed: indexOf gives -1, and -1 % 3 is -1 in Java, so
            // it takes the file branch.
            int hop = List.of(hops).indexOf(path);
            if (hop % 3 == 0) { // a path of the list, not a Location
                ex.getResponseHeaders().set("Location", hops[hop + 2]);
                ex.sendResponseHeaders(Integer.parseInt(hops[hop + 1]), -1);
            } else {
                try {
                    // The second of delay lets the test see that the input form is still shown
                    // right after Check.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                ex.getResponseHeaders().set("Accept-Ranges", "bytes");
                // This is the same instant as the Date built from 1236075630000L in the first
                // test.
                ex.getResponseHeaders().set("Last-Modified", "Tue, 03 Mar 2009 10:20:30 GMT");
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"file.bin\"");
                // Five body bytes, matching "Length: 5" in the result.
                ex.sendResponseHeaders(200, 5);
                ex.getResponseBody().write("12345".getBytes());
            }
            ex.close();
        });
        BrowserHarness.pages.put("/p.html", "<html><body><p><a href=\"/dl/a\">the file</a></p></body></html>");
        BrowserHarness.passServerTest();
        BrowserHarness.typeAddress(url("/p.html"));
    }

    @Test
    public void checkFollowsRedirectsAndShowsTheFile() throws Exception {
        // The list is static, so it is cleared to count only this test's requests.
        asked.clear();
        BrowserHarness.key('1');
        assertEquals("Link info: " + url("/dl/a"), shownForm());
        BrowserHarness.screenCommand("Check");
        assertEquals("Link info: " + url("/dl/a"), shownForm()); // the check leaves the event thread at once
        BrowserHarness.waitUntil(() -> !shownForm().startsWith("Link info: http"), 10000);
        String modified = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(1236075630000L));
        assertEquals("Link info: URL: " + url("/dl/d") + " \n\nfile.bin \n\nLast Modified: " + modified
                + " \n\nResponse Message: OK \n\nResponse Code: 200 \n\nLength: 5 \n\n"
                + "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd", shownForm());
        // The first request sends no cookie, and each later hop sends the previous response's
        // cookie and the previous URL as Referer. The relative Location "c" resolves against
        // /dl/sub/b to give /dl/sub/c.
        assertEquals(List.of("/dl/a null " + url("/dl/a"), "/dl/sub/b n=1 " + url("/dl/a"),
                "/dl/sub/c n=2 " + url("/dl/sub/b"), "/dl/d n=3 " + url("/dl/sub/c")), asked);

        BrowserHarness.screenCommand("OK");
        // OK returns to the input form with the original address; Back then returns to the page.
        assertEquals("Link info: " + url("/dl/a"), shownForm());
        BrowserHarness.screenCommand("Back");
        assertSame(PageView.mainCanvas, PageView.mainCanvas.display.getCurrent());
        BrowserHarness.assertShows("the file");
    }

    /** No server at the address, or more than 10 redirects: the error form, whose OK returns to the input form. */
    @Test
    public void checkFailures() throws Exception {
        String nobody;
        // Binding port 0 takes a free port, and closing the socket leaves that port with no
        // listener.
        try (ServerSocket s = new ServerSocket(0)) {
            nobody = "http://127.0.0.1:" + s.getLocalPort() + "/x";
        }
        for (String address : new String[] {nobody, url("/dl/loop")}) {
            asked.clear();
            BrowserHarness.key('1');
            TextField field = (TextField) ((Form) PageView.mainCanvas.display.getCurrent()).get(0);
            // Check uses the address in the input field, so replacing it aims the check at the
            // failing address.
            BrowserHarness.onEventThread(() -> field.setString(address));
            BrowserHarness.screenCommand("Check");
            BrowserHarness.waitUntil(() -> !shownForm().startsWith("Link info"), 10000);
            assertEquals("Error: \ufffd", shownForm().substring(0, 8));
            BrowserHarness.screenCommand("OK");
            assertEquals("Link info: " + address, shownForm());
            BrowserHarness.screenCommand("Back");
        }
        // The unreachable address adds nothing. The loop adds the first request plus ten
        // redirects, 11 in all, before the check gives up.
        assertEquals(11, asked.size());
    }
}
