/*
 * Checks that each kind of form field can be edited with the keys and that a submit sends the
 * right data. A local /echo context answers every submit with a page holding the request method
 * and one decoded name=value pair per paragraph, so the assertions read the browser's own screen.
 * Each test writes its form into BrowserHarness.pages and opens it by typing its address. It then
 * drives the fields with key presses and soft commands and checks either the FormItem state or the
 * echoed lines. All tests share the one canvas started in startAtTheStartPage, so each test opens
 * its own page rather than relying on what an earlier one left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Forms on pages of the local web server, read through the stand-in: each kind of field is edited with the keys, and
 * the submit sends the fields with the form's method to an echo page that shows what it received, decoded.
 */
public class FormsTest {

    /**
     * Set once before any test; the tests read its display for the current screen and its page for
     * the focused item and document.
     */
    private static BrowserCanvas canvas;

    @BeforeClass
    public static void startAtTheStartPage() throws Exception {
        canvas = BrowserHarness.start(null);
        BrowserHarness.web.createContext("/echo", ex -> {
            // POST data is decoded as ISO-8859-1 so each byte becomes one char and percent escapes
            // stay untouched. GET takes the raw query so nothing is decoded before the split on
            // '&'. That order keeps an escaped '&' inside one value: n=a+b%26c becomes the single
            // pair "n=a b&c".
            String data = ex.getRequestMethod().equals("POST")
                    ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)
                    : ex.getRequestURI().getRawQuery();
            StringBuilder page = new StringBuilder("<html><body><p>" + ex.getRequestMethod());
            for (String pair : data.split("&")) {
                // URLDecoder turns '+' into a space and %XX sequences into UTF-8 characters. The
                // '&' is then written as &amp; so the page shows a literal ampersand rather than
                // starting an entity.
                page.append("<p>").append(URLDecoder.decode(pair, StandardCharsets.UTF_8).replace("&", "&amp;"));
            }
            byte[] bytes = page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The length must be the UTF-8 byte count, not the char count, because letters such as
            // é and ж take two bytes each.
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        // Runs after the context is registered so the browser is at its start page before the
        // first test.
        BrowserHarness.passServerTest();
    }

    /** Menu > Enter address, types the page's address and OK; waits for the page with its first field focused. */
    private static void openForm(String path, String form) throws Exception {
        // The form argument finishes the opening form tag, either ">" or " method=post>", followed
        // by the fields.
        BrowserHarness.pages.put(path, "<html><body><form action=\"/echo\"" + form + "</form></body></html>");
        BrowserHarness.open(BrowserHarness.webUrl(path).substring("http://".length()));
        BrowserHarness.waitForPage(path);
    }

    /** Opens the form and selects the field that many rows down from the first. */
    private static void selectField(String path, String form, int down) throws Exception {
        openForm(path, form);
        // Each DOWN moves focus one row; SELECT then activates the field reached.
        BrowserHarness.keys(BrowserHarness.DOWN, down);
        BrowserHarness.key(BrowserHarness.SELECT);
    }

    /** Types the text into the text box shown and chooses OK. */
    private static void type(String text) throws Exception {
        // Relies on the selected field having put a TextBox on screen; any other screen fails the
        // cast.
        TextBox box = (TextBox) canvas.display.getCurrent();
        // The text is set through onEventThread so it changes in the same thread that handles the
        // keys and commands.
        BrowserHarness.onEventThread(() -> box.setString(text));
        BrowserHarness.command("OK");
    }

    private static FormItem focused() {
        return canvas.page.getFormItem(canvas.page.focusedItem);
    }

    @Test
    public void textPasswordAndTextareaEditInTheBox() throws Exception {
        openForm("/text.html", "><input name=n value=old><input type=password name=p value=abc>"
                + "<textarea name=t>first</textarea>");
        // The first field takes focus when the page loads, so SELECT opens its edit box holding
        // the current value "old".
        BrowserHarness.key(BrowserHarness.SELECT);
        TextBox box = (TextBox) canvas.display.getCurrent();
        assertEquals("Edit text (5524)", box.getTitle());
        assertEquals("old", box.getString());
        type("new text");
        BrowserHarness.assertShows("new text");
        // Key '5' on the focused text field reopens the box with the value saved by the last OK.
        BrowserHarness.key('5');
        assertEquals("new text", ((TextBox) canvas.display.getCurrent()).getString());
        BrowserHarness.onEventThread(() -> ((TextBox) canvas.display.getCurrent()).setString("dropped"));
        // Cancel drops "dropped": the page still shows "new text", and the password "abc" is
        // painted as three asterisks.
        BrowserHarness.command("Cancel");
        assertFalse(BrowserHarness.assertShows("new text", "***").contains("dropped"));

        BrowserHarness.key(BrowserHarness.DOWN);
        BrowserHarness.key(BrowserHarness.SELECT);
        type("secret");
        // The six letters of "secret" are painted as six asterisks and the plain text never
        // appears.
        assertFalse(BrowserHarness.assertShows("******").contains("secret"));
        BrowserHarness.key(BrowserHarness.DOWN);
        BrowserHarness.key(BrowserHarness.SELECT);
        // A textarea starts with its element text as its value.
        assertEquals("first", ((TextBox) canvas.display.getCurrent()).getString());
        type("second");
        BrowserHarness.assertShows("new text", "******", "second");
    }

    @Test
    public void checkboxTogglesAndRadioSelectsOneOfItsGroup() throws Exception {
        openForm("/check.html", "><input type=checkbox name=c> C <input type=radio name=r value=a checked> A"
                + " <input type=radio name=r value=b> B <input type=radio name=q value=x checked> X");
        // The items are in document order: checkbox c, radio r=a (checked), radio r=b, and radio
        // q=x (checked).
        FormItem[] items = canvas.page.currentDoc.formItems;
        BrowserHarness.key(BrowserHarness.SELECT);
        assertTrue(items[0].selected);
        BrowserHarness.key(BrowserHarness.SELECT);
        assertFalse(items[0].selected);
        BrowserHarness.key(BrowserHarness.DOWN);
        // The two DOWNs reach radio b. Selecting it clears a, which shares the name r, but leaves
        // q=x selected because that is a different group.
        BrowserHarness.key(BrowserHarness.DOWN);
        BrowserHarness.key(BrowserHarness.SELECT);
        assertEquals("b", focused().value);
        assertFalse(items[1].selected);
        assertTrue(items[2].selected);
        assertTrue(items[3].selected);
    }

    @Test
    public void singleSelectPicksOnTheOptionList() throws Exception {
        openForm("/select.html", "><select name=s><option value=x>Ex<option value=y selected>Why<option>Zed</select>");
        BrowserHarness.key(BrowserHarness.SELECT);
        // Selecting the select opens the option list page, whose soft keys are Select and Back.
        BrowserHarness.waitForPage("o:v");
        BrowserHarness.assertShows("Select Back", "Ex", "Why", "Zed");
        // Focus starts on the option marked selected, "Why", which is row 1.
        assertEquals(1, canvas.page.currentDoc.linkIndexAt(canvas.page.focusedItem));
        BrowserHarness.key(BrowserHarness.DOWN);
        // DOWN then SELECT picks "Zed" and returns to the form, which now shows Zed in place of
        // Why.
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.waitForPage("/select.html");
        assertFalse(BrowserHarness.assertShows("Zed").contains("Why"));
    }

    @Test
    public void multipleSelectKeepsTheChoicesOnOkAndTheOldOnesOnBack() throws Exception {
        openForm("/multi.html", "><select name=m multiple><option>One<option selected>Two<option>Three</select>");
        // The item is captured before the list opens so its checked array can be compared after
        // returning.
        FormItem select = focused();
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.waitForPage("o:v");
        BrowserHarness.assertShows("OK Back", "One", "Two", "Three");
        assertEquals('c', canvas.page.currentDoc.tagAt(canvas.page.focusedItem));
        BrowserHarness.key(BrowserHarness.DOWN);
        // SELECT ticks "Three" and SOFT_LEFT (OK) applies the ticks to the item: {false, true,
        // true}.
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.key(BrowserHarness.SOFT_LEFT);
        BrowserHarness.waitForPage("/multi.html");
        BrowserHarness.assertShows("...");
        assertArrayEquals(new boolean[] {false, true, true}, select.checked);

        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.waitForPage("o:v");
        BrowserHarness.key(BrowserHarness.SELECT);
        // SOFT_RIGHT (Back) leaves without applying the tick just toggled, so the array is
        // unchanged.
        BrowserHarness.key(BrowserHarness.SOFT_RIGHT);
        BrowserHarness.waitForPage("/multi.html");
        assertArrayEquals(new boolean[] {false, true, true}, select.checked);
    }

    @Test
    public void submitSendsTheFieldsWithTheFormsMethod() throws Exception {
        // The hidden value contains a space, and the checkbox is sent as c=on because it starts
        // checked. The pressed submit button sends its own name and value, go=Send.
        openForm("/get.html", "><input name=n value=old><input type=hidden name=h value=\"hid den\">"
                + "<input type=checkbox name=c value=on checked><input type=submit name=go value=Send>");
        BrowserHarness.key(BrowserHarness.SELECT);
        // The echo decodes percent escapes as UTF-8, so the é and ж lines match only if the
        // browser encoded them as UTF-8 bytes.
        type("a b&c+d \u00e9\u0436");
        BrowserHarness.key(BrowserHarness.DOWN);
        // Two DOWNs reach the submit button, so the hidden field takes no row.
        BrowserHarness.key(BrowserHarness.DOWN);
        BrowserHarness.key(BrowserHarness.SELECT);
        // GET puts the fields in the query, so the new address contains "/echo?".
        BrowserHarness.waitForPage("/echo?");
        BrowserHarness.assertShows("GET", "n=a b&c+d \u00e9\u0436", "h=hid den", "c=on", "go=Send");

        // The image input has no loadable picture and shows its alt text. Choosing it submits it
        // as a pair of coordinates, im.x=0 and im.y=0.
        openForm("/post.html", " method=post><input name=q value=\"1 + 1\"><input type=image name=im src=/none.png alt=Go>");
        BrowserHarness.key(BrowserHarness.DOWN);
        BrowserHarness.key(BrowserHarness.SELECT);
        // POST sends the fields in the body, so the address has no query.
        BrowserHarness.waitForPage("/echo");
        BrowserHarness.assertShows("POST", "q=1 + 1", "im.x=0", "im.y=0");
    }

    @Test
    public void aChangeToAControlWithOnchangeLoadsTheFormsActionWithItsFields() throws Exception {
        String marked = " onchange=\"this.form.submit()\"";
        // The rows are: 0 plain checkbox without onchange, 1 c, 2 single select s, 3 multiple
        // select m, and 4 text t.
        String form = "><input type=checkbox name=plain><input type=checkbox name=c" + marked + ">"
                + "<select name=s" + marked + "><option>x<option>y</select>"
                + "<select name=m multiple" + marked + "><option>One<option>Two</select><input name=t value=v" + marked + ">";
        openForm("/change1.html", form);
        BrowserHarness.key(BrowserHarness.SELECT);
        Thread.sleep(500);
        // Toggling the plain checkbox loads nothing: half a second later the same page is shown
        // and nothing is loading.
        assertTrue(canvas.page.currentDoc.address.endsWith("/change1.html") && !canvas.page.isLoading());
        BrowserHarness.key(BrowserHarness.DOWN);
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.waitForPage("/echo?");
        // Toggling c submits the form: plain=on from the toggle just before, c=on, s=x as the
        // default first option, and t=v. Nothing is sent for m because none of its options are
        // ticked.
        BrowserHarness.assertShows("GET", "plain=on", "c=on", "s=x", "t=v");

        selectField("/change2.html", form, 2);
        BrowserHarness.waitForPage("o:v");
        BrowserHarness.key(BrowserHarness.DOWN);
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.waitForPage("/echo?");
        BrowserHarness.assertShows("s=y", "t=v");

        selectField("/change3.html", form, 3);
        BrowserHarness.waitForPage("o:v");
        // Ticking "One" and choosing OK submits m=One along with the other fields.
        BrowserHarness.key(BrowserHarness.SELECT);
        BrowserHarness.key(BrowserHarness.SOFT_LEFT);
        BrowserHarness.waitForPage("/echo?");
        BrowserHarness.assertShows("s=x", "m=One", "t=v");

        selectField("/change4.html", form, 4);
        // Saving the text box with a new value counts as a change and submits t=w.
        type("w");
        BrowserHarness.waitForPage("/echo?");
        BrowserHarness.assertShows("s=x", "t=w");
    }

    @Test
    public void openCommandSubmitsForAFocusedButtonAndDoesNothingOnALink() throws Exception {
        openForm("/open.html", " method=post><a href=\"/away\">Away</a><input type=submit name=b value=Go>");
        // The entry is kept so that identity, not just the address, proves no page was loaded.
        PageEntry form = canvas.page.currentDoc;
        // Focus starts on the link, where Open loads nothing.
        BrowserHarness.command("Open");
        Thread.sleep(500);
        assertTrue(canvas.page.currentDoc == form && !canvas.page.isLoading());
        BrowserHarness.key(BrowserHarness.DOWN);
        // With the submit button focused, Open posts the form with the button's pair b=Go.
        BrowserHarness.command("Open");
        BrowserHarness.waitForPage("/echo");
        BrowserHarness.assertShows("POST", "b=Go");
    }
}
