import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the browser as a user meets it: the stand-in proxy server from stubs/ in its own process, a web server on
 * 127.0.0.1 for the pages, and the MIDlet in MicroEmulator in this JVM (one MIDlet per JVM: Surefire forks anew
 * for each test class). The emulator JVM's HTTP proxy setting points the client's server URLs at the stand-in.
 */
public final class BrowserHarness {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Process proxy;
    public static HttpServer web;
    public static final Map<String, String> pages = new HashMap<>();
    /** Files other than pages: path -> content type and bytes. */
    public static final Map<String, Object[]> files = new HashMap<>();
    /** What the web server received: "METHOD path?query body". */
    public static final List<String> received = new ArrayList<>();

    private BrowserHarness() {
    }

    public static String webUrl(String path) {
        return "http://127.0.0.1:" + web.getAddress().getPort() + path;
    }

    /**
     * Starts the web server, the stand-in server (with the search service at this path of the web server, if any) and
     * the MIDlet, and waits for its first page.
     */
    public static BrowserCanvas start(String searchPath) throws Exception {
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", BrowserHarness::serve);
        web.setExecutor(Executors.newCachedThreadPool());
        web.start();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> cmd = new ArrayList<>(List.of(java, "stubs/server/ProxyServer.java", String.valueOf(port)));
        if (searchPath != null) {
            cmd.add(webUrl(searchPath));
        }
        proxy = new ProcessBuilder(cmd).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(proxy::destroy));
        waitUntil(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 30000);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Browser"});
        waitUntil(() -> PageView.mainCanvas != null && PageView.mainCanvas.page != null
                && PageView.mainCanvas.page.currentDoc != null, 30000);
        return PageView.mainCanvas;
    }

    private static void serve(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(body);
        String query = ex.getRequestURI().getRawQuery();
        String request = ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
                + (query != null ? "?" + query : "") + " " + body.toString(StandardCharsets.UTF_8);
        synchronized (received) {
            received.add(request);
        }
        if (ex.getRequestURI().getPath().startsWith("/slow")) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                return;
            }
        }
        Object[] file = files.get(ex.getRequestURI().getPath());
        if (file != null) {
            ex.getResponseHeaders().set("Content-Type", (String) file[0]);
            ex.sendResponseHeaders(200, ((byte[]) file[1]).length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write((byte[]) file[1]);
            }
            return;
        }
        String page = pages.get(ex.getRequestURI().getPath());
        if (page == null) {
            page = "<html><body>received: " + escape(request) + "</body></html>";
        }
        byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }

    public static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** Runs the action on the emulator's event thread, as the host runs key events and paints, and waits for it. */
    public static void onEventThread(Runnable action) throws InterruptedException {
        if (!(MIDletBridge.getCurrentMIDlet() instanceof Browser)) {
            return; // the MIDlet has ended
        }
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        PageView.mainCanvas.display.callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("event thread did not run");
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** One press and release of a key. */
    public static void key(int code) throws InterruptedException {
        BrowserCanvas canvas = PageView.mainCanvas;
        onEventThread(() -> canvas.keyPressed(code));
        onEventThread(() -> canvas.keyReleased(code));
        Thread.sleep(100);
    }

    public static void tap(int x, int y) throws InterruptedException {
        BrowserCanvas canvas = PageView.mainCanvas;
        onEventThread(() -> canvas.pointerPressed(x, y));
        onEventThread(() -> canvas.pointerReleased(x, y));
        Thread.sleep(100);
    }

    /** Runs the shown screen's command with this label, as the host does when it is chosen. */
    public static void command(String label) throws InterruptedException {
        BrowserCanvas canvas = PageView.mainCanvas;
        Displayable shown = canvas.display.getCurrent();
        for (Command c : BrowserCanvas.commands) {
            if (c != null && c.getLabel().equals(label)) {
                onEventThread(() -> canvas.commandAction(c, shown));
                Thread.sleep(100);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Waits until the page view shows a finished document at an address that contains the text. */
    public static void waitForPage(String address) throws InterruptedException {
        PageView page = PageView.mainCanvas.page;
        try {
            waitUntil(() -> page.currentDoc != null && page.currentDoc.address != null
                    && page.currentDoc.address.contains(address) && !page.isLoading(), 30000);
        } catch (AssertionError e) {
            throw new AssertionError("no page " + address + ", shown: "
                    + (page.currentDoc == null ? null : page.currentDoc.address));
        }
    }

    /** What the last screen() painted. */
    public static Image screenImage;

    /** The strings the canvas draws when it paints the whole screen now, top to bottom as drawn. */
    public static String screen() throws InterruptedException {
        BrowserCanvas canvas = PageView.mainCanvas;
        Image image = screenImage = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Recorder g = new Recorder(image.getGraphics());
        onEventThread(() -> {
            canvas.page.dirty = true;
            canvas.paint(g);
        });
        return g.text.toString();
    }

    /** Asserts that the screen, its drawn strings joined by single spaces, shows each text. */
    public static String assertShows(String... texts) throws InterruptedException {
        String shown = screen().replaceAll("\\s+", " ");
        for (String text : texts) {
            if (!shown.contains(text)) {
                throw new AssertionError("screen does not show \"" + text + "\": " + shown);
            }
        }
        return shown;
    }

    /** Runs the first-start server test with OK and goes on to the start page with OK. */
    public static void passServerTest() throws InterruptedException {
        waitForText("Press OK to start."); // the canvas paints a splash until its start steps end
        key(SOFT_LEFT);
        waitUntil(() -> PageView.serverCheckState == 2 && !PageView.serverTestRunning, 30000);
        waitForPage("o:P");
        waitForText("OK Test complete"); // the result page with its OK key
        key(SOFT_LEFT);
        waitForPage("o:A");
    }

    /** Menu > Enter address, types the address into the URL box and chooses OK. */
    public static void open(String address) throws InterruptedException {
        key(SOFT_LEFT);
        key(SELECT);
        waitUntil(() -> PageView.mainCanvas.display.getCurrent() instanceof TextBox, 10000);
        ((TextBox) PageView.mainCanvas.display.getCurrent()).setString(address);
        command("OK");
        // The host delivers the release of the soft key that chose OK to the canvas shown then.
        BrowserCanvas canvas = PageView.mainCanvas;
        onEventThread(() -> canvas.keyReleased(SOFT_RIGHT));
    }

    /** Waits until the screen shows the text. */
    public static void waitForText(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!screen().replaceAll("\\s+", " ").contains(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen does not show \"" + text + "\": " + screen());
            }
            Thread.sleep(100);
        }
    }

    /** Graphics that paints into an image and writes down every string drawn. */
    private static final class Recorder extends Graphics {
        final Graphics g;
        final StringBuilder text = new StringBuilder();

        Recorder(Graphics g) {
            this.g = g;
        }

        public void drawString(String s, int x, int y, int a) {
            text.append(s).append('\n');
            g.drawString(s, x, y, a);
        }

        public void drawSubstring(String s, int o, int n, int x, int y, int a) {
            text.append(s, o, o + n).append('\n');
            g.drawSubstring(s, o, n, x, y, a);
        }

        public void drawChars(char[] c, int o, int n, int x, int y, int a) {
            text.append(c, o, n).append('\n');
            g.drawChars(c, o, n, x, y, a);
        }

        public void drawChar(char c, int x, int y, int a) {
            text.append(c).append('\n');
            g.drawChar(c, x, y, a);
        }

        public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
        public void drawArc(int x, int y, int w, int h, int s, int a) { g.drawArc(x, y, w, h, s, a); }
        public void drawImage(Image i, int x, int y, int a) { g.drawImage(i, x, y, a); }
        public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
        public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
        public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
        public void fillArc(int x, int y, int w, int h, int s, int a) { g.fillArc(x, y, w, h, s, a); }
        public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { g.fillTriangle(x1, y1, x2, y2, x3, y3); }
        public void drawRGB(int[] d, int o, int sl, int x, int y, int w, int h, boolean a) { g.drawRGB(d, o, sl, x, y, w, h, a); }
        public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) { g.drawRegion(i, sx, sy, w, h, t, x, y, a); }
        public void copyArea(int sx, int sy, int w, int h, int x, int y, int a) { g.copyArea(sx, sy, w, h, x, y, a); }
        public int getClipHeight() { return g.getClipHeight(); }
        public int getClipWidth() { return g.getClipWidth(); }
        public int getClipX() { return g.getClipX(); }
        public int getClipY() { return g.getClipY(); }
        public int getColor() { return g.getColor(); }
        public Font getFont() { return g.getFont(); }
        public int getTranslateX() { return g.getTranslateX(); }
        public int getTranslateY() { return g.getTranslateY(); }
        public int getBlueComponent() { return g.getBlueComponent(); }
        public int getGreenComponent() { return g.getGreenComponent(); }
        public int getRedComponent() { return g.getRedComponent(); }
        public int getGrayScale() { return g.getGrayScale(); }
        public int getStrokeStyle() { return g.getStrokeStyle(); }
        public int getDisplayColor(int c) { return g.getDisplayColor(c); }
        public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
        public void setColor(int c) { g.setColor(c); }
        public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
        public void setFont(Font f) { g.setFont(f); }
        public void setGrayScale(int v) { g.setGrayScale(v); }
        public void setStrokeStyle(int s) { g.setStrokeStyle(s); }
        public void translate(int x, int y) { g.translate(x, y); }
    }

    /** Runs the command with this label among the shown screen's own commands (a Form's), as the host does. */
    public static void screenCommand(String label) throws Exception {
        Displayable shown = PageView.mainCanvas.display.getCurrent();
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        java.lang.reflect.Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (java.util.Vector<?>) commands.invoke(shown)) {
            if (((Command) c).getLabel().equals(label)) {
                javax.microedition.lcdui.CommandListener l = (javax.microedition.lcdui.CommandListener) listener.invoke(shown);
                onEventThread(() -> l.commandAction((Command) c, shown));
                Thread.sleep(100);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown);
    }

    /** Types this address (less its "http://") into Menu > Enter address and waits for the page. */
    public static void typeAddress(String url) throws Exception {
        open(url.substring(7));
        waitForPage(url);
    }

    /** The strings of a paint that follows the action in the same turn of the event thread, before the host paints. */
    public static String screenAfter(Runnable action) throws InterruptedException {
        BrowserCanvas canvas = PageView.mainCanvas;
        Recorder g = new Recorder(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
        onEventThread(() -> {
            action.run();
            canvas.paint(g);
        });
        return g.text.toString();
    }

    /** Starts the MIDlet, runs the first server test with OK and opens the start page with OK. */
    public static BrowserCanvas startAtStartPage() throws Exception {
        BrowserCanvas canvas = start(null);
        passServerTest();
        return canvas;
    }

    /** Opens an address as a user types it: '#' '1', the address in the URL box, OK. */
    public static void enterAddress(String url) throws InterruptedException {
        BrowserCanvas canvas = PageView.mainCanvas;
        key('#');
        key('1');
        waitUntil(() -> canvas.display.getCurrent() instanceof javax.microedition.lcdui.TextBox, 10000);
        onEventThread(() -> ((javax.microedition.lcdui.TextBox) canvas.display.getCurrent()).setString(url));
        command("OK");
        waitForPage(url);
    }

    /** Presses the key the given number of times. */
    public static void keys(int code, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Menu > Tools, then the item that many rows down from the first (up from the first when negative). */
    public static void tools(int rows) throws InterruptedException {
        key(SOFT_LEFT);
        keys(DOWN, 3);
        key(SELECT);
        keys(rows < 0 ? UP : DOWN, Math.abs(rows));
        key(SELECT);
    }
}
