/*
 * Runs the browser's start-up as a MIDlet. The first startApp loads server and search settings,
 * lowercases the platform property and picks a user-agent string. It then sorts the device into a
 * vendor code using platform-name tests and probes for vendor classes and system properties. That
 * code and further name checks set device flags held as static fields on PageView. Saved settings
 * are loaded and the server list expanded before the main canvas is built and started. pauseApp
 * only records the pause, so the next startApp returns early without repeating setup.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet for a mobile web browser.
 * Handles application lifecycle, system property detection,
 * device-specific workarounds, and initial settings.
 */
public class Browser extends MIDlet {

  /**
   * Fetched again on each startApp, resumes included, before any early return.
   */
  public Display display;

  /**
   * Set by pauseApp and cleared by the next startApp, which then skips all setup.
   */
  private boolean paused;

  public void pauseApp() {
    paused = true;
  }

  public void startApp() {
    display = Display.getDisplay(this);

    if (paused) {
      paused = false;
      return;
    }

    if (!PageView.setupPending) {
      return;
    }

    // Clearing setupPending makes the device setup below run at most once. A later startApp without a
    // pause returns at the check above.
    PageView.setupPending = false;

    PageView.loadServerInfo();
    PageView.searchProvider = PageView.getSearchEngine();

    PageView.platformName = PageView.getSystemProperty("microedition.platform");
    // platformName holds the lowercased platform property, or "" when it is absent. That way the
    // prefix and substring tests below never meet null.
    PageView.platformName = PageView.platformName != null ? PageView.platformName.toLowerCase() : "";

    PageView.appUserAgent = getAppProperty("Operette-UA");

    // -1 means no vendor matched; the tests below assign codes 0 to 8.
    PageView.deviceVendor = -1;

    if (PageView.appUserAgent == null) {
      PageView.appUserAgent = getAppProperty("Operette-UA");
    }

    // Used when the application property is absent or empty.
    if (PageView.appUserAgent == null || PageView.appUserAgent.length() == 0) {
      PageView.appUserAgent = "Opera/8.01 (J2ME/MIDP; Opera Mini/3.1.10423/1724; ru; U; ssr)";
    }

    if (PageView.appUserAgent != null && PageView.appUserAgent.toLowerCase().indexOf("sagem") != -1) {
      // keysOnRelease stays set even when the chain below overwrites deviceVendor.
      PageView.deviceVendor = 5;
      PageView.keysOnRelease = true;
    }

    if (PageView.platformName.startsWith("vs")) {
      // The chain below can still overwrite this value. deviceVendor stays -1 when nothing matches at
      // all.
      PageView.deviceVendor = 8;
    }

    // Only the first matching branch of this chain assigns, so its order decides overlaps: a
    // platform string that passes a name test and would also pass a later class probe gets the
    // name test's code.
    if (PageView.platformName.startsWith("rim wireless")) {
      PageView.deviceVendor = 7;
    } else if (
        PageView.platformName.indexOf("nokia") != -1
            || PageView.platformName.equals("siemens_sx1")
            || PageView.platformName.equals("sendo x")
            || PageView.platformName.equals("panasonic x700")
        ) {
      PageView.deviceVendor = 0;
    } else if (PageView.platformName.indexOf("palm") != -1) {
      PageView.deviceVendor = 6;
    } else if (PageView.isClassPresent("com.siemens.mp.lcdui.Image")) {
      PageView.deviceVendor = 2;
    } else if (!(
        !PageView.isClassPresent("com.motorola.phonebook.PhoneBookRecord")
            && !PageView.isClassPresent("com.motorola.Dialer")
            && !PageView.isClassPresent("com.motorola.phone.Dialer")
            && !PageView.isClassPresent("com.motorola.graphics.j3d.Light")
            && !PageView.isClassPresent("com.motorola.lwt.ComponentScreen")
            && !PageView.isClassPresent("com.motorola.game.GameScreen")
            && !PageView.isClassPresent("com.motorola.funlight.FunLight")
            && !PageView.isClassPresent("com.motorola.multimedia.Lighting")
            && !PageView.isClassPresent("com.motorola.io.ConnectorEvent")
            && !PageView.isClassPresent("com.motorola.extensions.ScalableJPGImage")
            && PageView.getSystemProperty("batterylevel") == null
            && PageView.getSystemProperty("BatteryLevel") == null
        )) {
      // Reached when at least one probed class loads or either battery property is non-null, since
      // the negated all-absent test turns true as soon as one check fails.
      PageView.deviceVendor = 1;
    } else if (
        PageView.platformName.indexOf("sonyericsson") != -1
            || PageView.platformName.equals("symbian os")
            || PageView.getSystemProperty("com.sonyericsson.IMEI") != null
            || PageView.getSystemProperty("com.sonyericsson.imei") != null
        ) {
      PageView.deviceVendor = 3;
    } else if (
        PageView.isClassPresent("com.samsung.util.AudioClip")
            || PageView.isClassPresent("com.samsung.util.LCDLight")
            || PageView.isClassPresent("com.samsung.util.SM")
            || PageView.isClassPresent("com.samsung.util.SMS")
            || PageView.isClassPresent("com.samsung.util.Vibration")
        ) {
      PageView.deviceVendor = 4;
    }

    if (PageView.deviceVendor == 1) {
      PageView.maxInputLength = 1024;
      PageView.totalBytes = 290;

      // Free-heap memory measurement and image release apply only to code-1 devices where this
      // extra class also loads.
      if (PageView.isClassPresent("com.mot.iden.multimedia.Lighting")) {
        PageView.memoryFromFreeHeap = true;
        PageView.alwaysReleaseImages = true;
      }
    }

    if (PageView.deviceVendor == 1 || (PageView.deviceVendor == 8 && PageView.platformName.startsWith("vs"))) {
      PageView.isPaused = true;
    }

    if (PageView.deviceVendor == 3) {
      if (
          PageView.platformName.indexOf("p990") != -1
              || PageView.platformName.indexOf("m600") != -1
              || PageView.platformName.indexOf("w950") != -1
          ) {
        PageView.skipCommandAfterBack = true;
      }

      if (PageView.platformName.indexOf("p910") != -1)
        PageView.hasCommands = true;

      if (PageView.platformName.indexOf("symbian") != -1)
        PageView.hasCommands = true;

      // The larger input limit applies when the messaging class loads and the multimedia manager
      // class does not.
      if (
          PageView.isClassPresent("javax.wireless.messaging.MultipartMessage")
              && !PageView.isClassPresent("javax.microedition.amms.GlobalManager")
          ) {
        PageView.maxInputLength = 2475;
      }
    }

    String profiles = PageView.getSystemProperty("microedition.profiles");

    // && binds tighter than ||, so either the class probe alone or a profiles string containing
    // the token sets both flags; a null profiles string leaves only the class probe.
    if (PageView.isClassPresent("com.sprintpcs.util.System") || profiles != null && profiles.indexOf("SPRINTPCS-1.0") != -1) {
      PageView.sprintDevice = true;
      PageView.isLoggedIn = true;
    }

    if (PageView.deviceVendor == 6) {
      PageView.hasTouch = true;
      PageView.isUpdating = true;
      PageView.keyRepeatDelay = 1000;
      PageView.repeatTaskDelay = 2000;
    }

    if (PageView.platformName.startsWith("windows ce"))
      PageView.isUpdating = true;

    if (PageView.platformName.startsWith("sonyericsson t") || PageView.platformName.startsWith("sonyericsson z600")) {
      PageView.fontSize = 0;
      PageView.helpCommandTypes = true;
      PageView.halveMemoryExcess = true;
    }

    if (PageView.platformName.startsWith("sonyericsson t610 series"))
      PageView.startupInline = true;

    if (PageView.platformName.startsWith("nokia6600/"))
      PageView.recreateUrlBox = true;

    if (PageView.platformName.startsWith("nokia6630/") || PageView.platformName.startsWith("nokia6280/"))
      PageView.slowConnection = true;

    if (PageView.platformName.startsWith("nokia9"))
      PageView.paintBeforeStart = true;

    // A null profiles property skips this branch even for code 2.
    if (PageView.deviceVendor == 2 && profiles != null && profiles.indexOf("MIDP-2.0") == -1) {
      PageView.retryCount = 20000;
      PageView.useLargeBuffers = true;
    }

    if (PageView.deviceVendor == 2 && (PageView.platformName.indexOf("el71") != -1 || PageView.platformName.indexOf("e71") != -1))
      PageView.hasCommandBar = true;

    if (PageView.deviceVendor == 2 && PageView.platformName.indexOf("s68") != -1)
      PageView.needsReload = true;

    if (PageView.deviceVendor == 7)
      PageView.rimDevice = true;

    // Runs after every device flag above has been set.
    PageView.loadSavedSettings();

    Vector urls = new Vector();

    for (int i = 0; i < PageView.serverUrls.length; i++) {
      urls.addElement(PageView.serverUrls[i]);

      if (PageView.serverUrls[i].startsWith("http://"))
        urls.addElement(PageView.serverUrls[i]);
    }

    PageView.serverUrls = new String[urls.size()];

    for (int i = 0; i < PageView.serverUrls.length; i++) {
      PageView.serverUrls[i] = (String) urls.elementAt(i);
    }

    PageView.mainCanvas = new BrowserCanvas(this);
    
    PageView.mainCanvas.repaint();

    // serviceRepaints blocks until the repaint requested above has been painted, so the first
    // frame appears before the canvas starts running.
    if (PageView.paintBeforeStart) {
      PageView.mainCanvas.serviceRepaints();
    }

    if (PageView.startupInline) {
      // Thread.run executes the canvas's run method directly on the current thread, so startApp
      // returns only after it finishes; callSerially instead queues it on the display's event
      // thread.
      new Thread(PageView.mainCanvas).run();
    } else {
      display.callSerially(PageView.mainCanvas);
    }
  }

  public void destroyApp(boolean unconditional) {
  }
}
