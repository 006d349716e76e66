/*
 * Asks the user for a URL and probes it over HTTP, then shows what the server reports about the
 * resource. The input form's check command hands this object to PageEntry.runTask. run() then
 * calls commandAction again with a null displayable, which selects the network branch. That branch
 * follows 301, 302 and 307 redirects, up to 10 of them, carrying the latest cookie and a referer.
 * It then fills the result form with the final URL, the file name from Content-Disposition, the
 * last-modified time, the response line, the length and whether ranges are accepted.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class UrlDownloadScreen implements CommandListener, Runnable {

    private Form inputForm;

    private TextField urlField;

    private Command checkCommand;

    private Command backCommand;

    private Form resultForm;

    private StringItem resultItem;

    private Command okCommand;

    /**
     * The URL of the current request. After a check it holds the final URL, which show() puts back
     * into the field.
     */
    private String url;

    private BrowserCanvas browserCanvas;

    /**
     * The next URL to request; during redirects it holds the raw Location header until that is
     * resolved.
     */
    private String targetUrl = "";

    private boolean resumeSupported;

    private int responseCode;

    private String acceptRanges = null;

    public UrlDownloadScreen(BrowserCanvas browserCanvas) {
        this.browserCanvas = browserCanvas;
        this.checkCommand = new Command(BrowserCanvas.getString(160), this.browserCanvas.okCommandType, 1);
        this.backCommand = new Command(BrowserCanvas.getString(4), this.browserCanvas.cancelCommandType, 10);
        this.inputForm = new Form(BrowserCanvas.getString(152));
        // Input is limited to 255 characters.
        this.urlField = new TextField("URL:", "", 255, TextField.URL);
        this.inputForm.addCommand(this.checkCommand);
        this.inputForm.addCommand(this.backCommand);
        this.inputForm.append(this.urlField);
        this.inputForm.setCommandListener(this);
        this.resultForm = new Form(BrowserCanvas.getString(161));
        this.okCommand = new Command(BrowserCanvas.getString(0), Command.OK, 1);
        this.resultItem = new StringItem("", "");
        this.resultForm.addCommand(this.okCommand);
        this.resultForm.append(this.resultItem);
        this.resultForm.setCommandListener(this);
        this.url = "";
    }

    /**
     * Refills the field with the last URL before showing the input form.
     */
    public final void show() {
        this.urlField.setString(this.url);
        this.browserCanvas.browser.display.setCurrent(this.inputForm);
    }

    private void showResult(String title, String text) {
        this.resultForm.setTitle(title);
        this.resultItem.setText(text);
        this.browserCanvas.browser.display.setCurrent(this.resultForm);
    }

    /**
     * Runs the check on a thread of its own, one check at a time, so that the host's event thread
     * is free while the network answers.
     */
    public final synchronized void run() {
        commandAction(this.checkCommand, null);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // A non-null displayable means the form sent the event, so the network work is handed off.
        // Only run() passes null.
        if (command == this.checkCommand && displayable != null) {
            PageEntry.runTask(this);
        } else if (command == this.checkCommand) {
            this.targetUrl = this.urlField.getString();
            this.url = this.urlField.getString();
            HttpConnection httpConnection = null;
            this.acceptRanges = null;
            String cookie = null;
            String referer = null;
            String disposition = null;
            StringBuffer stringBuffer = new StringBuffer();
            this.url = this.targetUrl;
            int attempts = 0;
            try {
                while (true) {
                    // The first request uses its own URL as referer.
                    String nextReferer = referer;
                    if (nextReferer == null || nextReferer.equals("")) {
                        nextReferer = this.url;
                    }
                    // From the second pass on, targetUrl holds the Location of the previous
                    // response.
                    if (attempts > 0) {
                        nextReferer = this.url;
                        // A relative redirect target is resolved against the current URL's directory,
                        // one that starts with '/' against its host
                        if (this.targetUrl.indexOf("://") == -1) {
                            int root = this.url.indexOf('/', this.url.indexOf("://") + 3);
                            this.targetUrl = new StringBuffer().append(this.url.substring(0, !this.targetUrl.startsWith("/") ? this.url.lastIndexOf('/') + 1 : root != -1 ? root : this.url.length())).append(this.targetUrl).toString();
                        }
                        this.url = this.targetUrl;
                    }
                    referer = nextReferer;
                    if ((httpConnection = (HttpConnection) Connector.open(this.url, Connector.READ_WRITE, true)) == null) {
                        // Reaching the catch below shows the error form.
                        throw new Exception();
                    }
                    if (cookie != null) {
                        httpConnection.setRequestProperty("Cookie", cookie);
                    }
                    if (referer != null) {
                        httpConnection.setRequestProperty("Referer", referer);
                    }
                    httpConnection.setRequestProperty("User-Agent", "Opera/8.01 (J2ME/MIDP; Opera Mini/3.1.10423/1724; ru; U; ssr)");
                    // Asks for the whole resource as a range, so that Accept-Ranges can be read
                    // from the reply.
                    httpConnection.setRequestProperty("Range", "bytes=0-");
                    attempts++;
                    // Reading a header is what sends the request on an HttpConnection.
                    this.acceptRanges = httpConnection.getHeaderField("Accept-Ranges");
                    this.resumeSupported = this.acceptRanges != null && !this.acceptRanges.toUpperCase().equals("NONE");
                    String setCookie = httpConnection.getHeaderField("Set-Cookie");
                    this.responseCode = httpConnection.getResponseCode();
                    // Only the latest Set-Cookie is kept; a response without one drops the cookie
                    // for the next hop.
                    cookie = setCookie;
                    if (this.responseCode != HttpConnection.HTTP_TEMP_REDIRECT && this.responseCode != HttpConnection.HTTP_MOVED_TEMP
                            && this.responseCode != HttpConnection.HTTP_MOVED_PERM) {
                        disposition = httpConnection.getHeaderField("Content-Disposition");
                    } else {
                        this.targetUrl = httpConnection.getHeaderField("Location");
                        httpConnection.close();
                        // Follow at most 10 redirects
                        if (this.targetUrl != null && attempts <= 10) {
                            continue;
                        }
                    }
                    String fileName = "";
                    if (disposition != null) {
                        int index = disposition.indexOf("filename=");
                        if (index != -1) {
                            // Everything after filename= is taken, so `attachment;
                            // filename="a.zip"` gives `"a.zip"`. The quotes are stripped only when
                            // they are at both ends.
                            fileName = disposition.substring(index + 9);
                        }
                        if (fileName.length() > 0 && fileName.charAt(0) == '"' && fileName.charAt(fileName.length() - 1) == '"') {
                            fileName = fileName.substring(1, fileName.length() - 1);
                        }
                    }
                    // details and stringBuffer are the same buffer.
                    StringBuffer details = stringBuffer.append("URL: ").append(this.url).append(" \n\n").append(fileName).append(" \n\n").append("Last Modified: ");
                    // Formatted as day/month/year hour:minute:second in the device's default time
                    // zone. twoDigits pads only values below 10, so the year is printed in full.
                    long lastModified = httpConnection.getLastModified();
                    Calendar calendar;
                    (calendar = Calendar.getInstance()).setTime(new Date(lastModified));
                    String date = twoDigits(calendar.get(Calendar.DAY_OF_MONTH));
                    date = new StringBuffer().append(date).append('/').append(twoDigits(calendar.get(Calendar.MONTH) + 1)).toString();
                    date = new StringBuffer().append(date).append('/').append(twoDigits(calendar.get(Calendar.YEAR))).toString();
                    date = new StringBuffer().append(date).append(' ').append(twoDigits(calendar.get(Calendar.HOUR_OF_DAY))).toString();
                    date = new StringBuffer().append(date).append(':').append(twoDigits(calendar.get(Calendar.MINUTE))).toString();
                    // The length is cut to int; an unknown length comes back as -1.
                    details.append(new StringBuffer().append(date).append(':').append(twoDigits(calendar.get(Calendar.SECOND))).toString()).append(" \n\n").append("Response Message: ").append(httpConnection.getResponseMessage()).append(" \n\n").append("Response Code: ").append(httpConnection.getResponseCode()).append(" \n\n").append("Length: ").append((int) httpConnection.getLength()).append(" \n\n")
                            .append(this.resumeSupported
                                    ? "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd"
                                    : "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd");
                    // Makes the next-request URL match the final one.
                    this.targetUrl = this.url;
                    showResult(BrowserCanvas.getString(152), stringBuffer.toString());
                    break;
                }
            } catch (Exception ex) {
                showResult(BrowserCanvas.getString(38),
                        "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
            } finally {
                // A connection closed on a redirect may be closed again here; close errors are
                // ignored.
                try {
                    if (httpConnection != null) {
                        httpConnection.close();
                    }
                } catch (IOException e2) {
                }
            }
        } else if (command == this.okCommand) {
            // OK on the result form goes back to the URL form.
            this.browserCanvas.browser.display.setCurrent(this.inputForm);
        } else if (command == this.backCommand) {
            this.browserCanvas.browser.display.setCurrent(this.browserCanvas);
        }
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    /**
     * A value set here is replaced from the text field when the next check starts.
     */
    public final void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    /**
     * Pads 0 to 9 with a leading zero, so 5 becomes "05".
     */
    private static String twoDigits(int i) {
        if (i < 10) {
            return new StringBuffer().append("0").append(i).toString();
        }
        return String.valueOf(i);
    }
}
