import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet for a mobile web browser.
 * Handles application lifecycle, system property detection,
 * device-specific workarounds, and initial settings.
 */
public class Browser extends MIDlet {

  public Display display;

  private boolean paused;

  /**
   * Only records the pause, so the next startApp can tell a resume from a first start.
   */
  public void pauseApp() {
    paused = true;
  }

  /**
   * The display is fetched on every call, so a resume also gets it. The rest of setup runs only on
   * the first start.
   */
  public void startApp() {
    display = Display.getDisplay(this);

    // A resume after pauseApp returns here and keeps all existing state.
    if (paused) {
      paused = false;
      return;
    }

    if (!PageView.useCache) {
      return;
    }

    // Clearing useCache makes the device setup below run at most once. A later startApp without a
    // pause returns at the check above.
    PageView.useCache = false;

    PageView.loadServerInfo();
    PageView.searchProvider = PageView.getSearchEngine();

    PageView.searchQuery = PageView.getSystemProperty("microedition.platform");
    // searchQuery holds the lowercased platform property, or "" when it is absent. That way the
    // prefix and substring tests below never meet null.
    PageView.searchQuery = PageView.searchQuery != null ? PageView.searchQuery.toLowerCase() : "";

    PageView.bookmarkUrl = getAppProperty("Operette-UA");

    PageView.lastPos = -1;

    if (PageView.bookmarkUrl == null) {
      PageView.bookmarkUrl = getAppProperty("Operette-UA");
    }

    // A missing or empty application property falls back to this fixed string.
    if (PageView.bookmarkUrl == null || PageView.bookmarkUrl.length() == 0) {
      PageView.bookmarkUrl = "Opera/8.01 (J2ME/MIDP; Opera Mini/3.1.10423/1724; ru; U; ssr)";
    }

    if (PageView.bookmarkUrl != null && PageView.bookmarkUrl.toLowerCase().indexOf("sagem") != -1) {
      // isRecording stays set even when the chain below overwrites lastPos.
      PageView.lastPos = 5;
      PageView.isRecording = true;
    }

    if (PageView.searchQuery.startsWith("vs")) {
      // The chain below can still overwrite this value. lastPos stays -1 when nothing matches at
      // all.
      PageView.lastPos = 8;
    }

    // Only the first matching branch applies, so the platform-name tests win over the class probes
    // that follow.
    if (PageView.searchQuery.startsWith("rim wireless")) {
      PageView.lastPos = 7;
    } else if (
        PageView.searchQuery.indexOf("nokia") != -1
            || PageView.searchQuery.equals("siemens_sx1")
            || PageView.searchQuery.equals("sendo x")
            || PageView.searchQuery.equals("panasonic x700")
        ) {
      PageView.lastPos = 0;
    } else if (PageView.searchQuery.indexOf("palm") != -1) {
      PageView.lastPos = 6;
    } else if (PageView.isClassPresent("com.siemens.mp.lcdui.Image")) {
      PageView.lastPos = 2;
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
      // Reached when any of the listed classes exists or either battery property is set. The
      // double negation reduces to that.
      PageView.lastPos = 1;
    } else if (
        PageView.searchQuery.indexOf("sonyericsson") != -1
            || PageView.searchQuery.equals("symbian os")
            || PageView.getSystemProperty("com.sonyericsson.IMEI") != null
            || PageView.getSystemProperty("com.sonyericsson.imei") != null
        ) {
      PageView.lastPos = 3;
    } else if (
        PageView.isClassPresent("com.samsung.util.AudioClip")
            || PageView.isClassPresent("com.samsung.util.LCDLight")
            || PageView.isClassPresent("com.samsung.util.SM")
            || PageView.isClassPresent("com.samsung.util.SMS")
            || PageView.isClassPresent("com.samsung.util.Vibration")
        ) {
      PageView.lastPos = 4;
    }

    if (PageView.lastPos == 1) {
      PageView.maxInputLength = 1024;
      PageView.totalBytes = 290;

      if (PageView.isClassPresent("com.mot.iden.multimedia.Lighting")) {
        PageView.isOffline = true;
        PageView.isStale = true;
      }
    }

    if (PageView.lastPos == 1 || (PageView.lastPos == 8 && PageView.searchQuery.startsWith("vs"))) {
      PageView.isPaused = true;
    }

    if (PageView.lastPos == 3) {
      if (
          PageView.searchQuery.indexOf("p990") != -1
              || PageView.searchQuery.indexOf("m600") != -1
              || PageView.searchQuery.indexOf("w950") != -1
          ) {
        PageView.allowImages = true;
      }

      if (PageView.searchQuery.indexOf("p910") != -1)
        PageView.hasCommands = true;

      if (PageView.searchQuery.indexOf("symbian") != -1)
        PageView.hasCommands = true;

      if (
          PageView.isClassPresent("javax.wireless.messaging.MultipartMessage")
              && !PageView.isClassPresent("javax.microedition.amms.GlobalManager")
          ) {
        PageView.maxInputLength = 2475;
      }
    }

    // profiles may be null, so every test on it checks for null first.
    String profiles = PageView.getSystemProperty("microedition.profiles");

    if (PageView.isClassPresent("com.sprintpcs.util.System") || profiles != null && profiles.indexOf("SPRINTPCS-1.0") != -1) {
      PageView.hasImages = true;
      PageView.isLoggedIn = true;
    }

    if (PageView.lastPos == 6) {
      PageView.hasTouch = true;
      PageView.isUpdating = true;
      PageView.defaultHeight = 1000;
      PageView.timeoutMs = 2000;
    }

    if (PageView.searchQuery.startsWith("windows ce"))
      PageView.isUpdating = true;

    if (PageView.searchQuery.startsWith("sonyericsson t") || PageView.searchQuery.startsWith("sonyericsson z600")) {
      PageView.fontSize = 0;
      PageView.isDebug = true;
      PageView.darkTheme = true;
    }

    if (PageView.searchQuery.startsWith("sonyericsson t610 series"))
      PageView.isBusy = true;

    if (PageView.searchQuery.startsWith("nokia6600/"))
      PageView.isLocalPage = true;

    if (PageView.searchQuery.startsWith("nokia6630/") || PageView.searchQuery.startsWith("nokia6280/"))
      PageView.slowConnection = true;

    if (PageView.searchQuery.startsWith("nokia9"))
      PageView.isLarge = true;

    if (PageView.lastPos == 2 && profiles != null && profiles.indexOf("MIDP-2.0") == -1) {
      PageView.retryCount = 20000;
      PageView.useLargeBuffers = true;
    }

    if (PageView.lastPos == 2 && (PageView.searchQuery.indexOf("el71") != -1 || PageView.searchQuery.indexOf("e71") != -1))
      PageView.hasCommandBar = true;

    if (PageView.lastPos == 2 && PageView.searchQuery.indexOf("s68") != -1)
      PageView.needsReload = true;

    if (PageView.lastPos == 7)
      PageView.smallScreen = true;

    PageView.loadSavedSettings();

    Vector vector = new Vector();

    for (int i = 0; i < PageView.serverUrls.length; i++) {
      ((Vector) vector).addElement(PageView.serverUrls[i]);

      if (PageView.serverUrls[i].startsWith("http://"))
        ((Vector) vector).addElement(PageView.serverUrls[i]);
    }

    PageView.serverUrls = new String[((Vector) vector).size()];

    for (int i = 0; i < PageView.serverUrls.length; i++) {
      PageView.serverUrls[i] = (String) ((Vector) vector).elementAt(i);
    }

    PageView.mainCanvas = new BrowserCanvas(this);
    
    PageView.mainCanvas.repaint();

    if (PageView.isLarge) {
      // serviceRepaints blocks until the queued repaint has been painted, so the first frame is
      // drawn before the canvas starts running.
      PageView.mainCanvas.serviceRepaints();
    }

    if (PageView.isBusy) {
      // Calling run(), not start(), executes the canvas loop on this thread, and startApp does not
      // return until it ends. The other path queues the canvas on the event thread.
      new Thread(PageView.mainCanvas).run();
    } else {
      display.callSerially(PageView.mainCanvas);
    }
  }

  public void destroyApp(boolean unconditional) {
  }
}
