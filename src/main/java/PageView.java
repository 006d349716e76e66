/*
 * Lays out and paints a page document (a PageEntry) inside a rectangle of a BrowserCanvas, moves
 * focus between its links and form items by key and pointer, and keeps a back/forward history of
 * byte records as open and tryOpen load pages, fetched on a PageEntry thread or written locally
 * for internal "o:" URLs. Built through the InputStream constructor, an instance instead reads a
 * binary stream: readHeader, then readTag, which clears dirty at end of stream or tag 81, store
 * each record in the same fields. Static members hold settings and helpers for record stores,
 * resources, UTF-8, percent coding and drawing. The full constructor sets the static canvasRef
 * that static methods use, and loadServerInfo fills the palette that paint reads, so both must
 * come before painting.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PageView {
   public static String platformName;
   public static Object lock = new Object();
   public static String serverUrl;
   /**
    * Slot 0 caches the start page logo; tryOpen loads it lazily from record store "b" or the
    * built-in resource, and readSettings and a font size change reset it to null so the next start
    * page loads it again.
    */
   public static Image[] logoImages = new Image[3];
   private Object[] savedPageInfo;
   /**
    * Saved with the settings and sent as a figure in the report link of the help page.
    */
   public static long memoryEstimate;
   public static String searchProvider;
   /**
    * Direction value meaning down for scrollBy and moveFocus; 0 means up, where up moves
    * scrollOffset toward 0.
    */
   private static int directionDown = 1;
   public static int savedOption = -1;
   /**
    * Records shorter than this are padded with zeros to this size by padRecord before being
    * stored; 0 leaves every record at its own length.
    */
   public static int minRecordSize;
   /**
    * Progress of the server check as internal page 80 reads it: 1 shows a running message and 2
    * shows results from serverTestResults, while page 72 shows an extra line at 3.
    * resetServerTests puts it back to 0.
    */
   public static int serverCheckState;
   public static int unfinishedServerTests;
   /**
    * restoreMode values. With modeKeepFocus applyFocus ignores restoreFocus; with modeJumpLine
    * paint scrolls to the top of line jumpLine; with modeRestore, declared below, paint applies
    * restoreScroll once the document is ready.
    */
   public static int modeKeepFocus = 1;
   public static int modeJumpLine = 2;
   public static Object serverTestLock = new Object();
   public static Object[] sharedSlots = new Object[15];
   public static int maxInputLength;
   public static int defaultLimit = 400;
   public static int searchProviderType;
   public static int bufferUnit = 256;
   /**
    * Id of the logo image record in store "b", or -1 for none; logoMetaRecordId holds the
    * companion record. Both are written by readSettings and cleared when the stored image no
    * longer decodes.
    */
   public static int logoRecordId = -1;
   /**
    * Counter raised by every tryOpen and copied into the document it opens or reuses. paint
    * applies focus and restored scroll only to a document whose requestId still equals it, so a
    * document from an earlier request does not take over those settings.
    */
   private static int requestId;
   public static int timedServerIndex = -1;
   /**
    * When set, fillRect also draws a line over the bottom row of each filled rectangle, in the
    * fill color.
    */
   public static boolean drawBottomLine;
   public DataInputStream inputStream;
   /**
    * Tokens read from saved settings; getToken returns "" for an unset slot. Slot 1 must be
    * non-empty for updateHistory to record visited pages in historyDocs.
    */
   public static final String[] storedTokens = new String[3];
   /**
    * serverUrl starts as the first entry through the static block below; testServer and the server
    * check page pick entries by index, and serverTestResults is indexed the same way.
    */
   public static String[] serverUrls = {"http://server.operamini.com:80/", "http://203.0.113.68:80/"};
   /**
    * Keys held longer than this many milliseconds scroll by scrollStep instead of moving focus in
    * handleKey.
    */
   public static int longPressMillis = 1000;
   public static String[] uiStrings;
   /**
    * Holds the 35-slot color array loaded by loadServerInfo, the same array as themeColors;
    * drawFrame reads slots 13 to 15 plus an offset of 0 or 19, and paint reads 16 to 24 for the
    * scrollbar.
    */
   public static int[] palette;
   public static char[] sharedChars = new char[512];
   /**
    * Offsets of the link records enclosing the content being drawn, innermost at linkStackTop;
    * drawRow pushes and pops entries and addHitRect searches them. It has room for 20 nested
    * entries.
    */
   private int[] linkStack;
   /**
    * Per-server result of testServer, indexed like serverUrls: 0 failed, 1 answered the test, 2
    * proxy error, 3 answered otherwise. serverTestActive is a parallel array that resetServerTests
    * clears alongside it.
    */
   public static int[] serverTestResults = new int[0];
   public static boolean powerSave;
   /**
    * Target of the text tags in readTag: the UTF-8 payload is decoded here and pageStep gets the
    * char count, at most 512 because decodeUtf8 stops when the array is full.
    */
   public char[] decodeBuffer;
   public static boolean builtInBookmarksMerged;
   /**
    * Stays -1 until set elsewhere; it is sent as a figure in the report link.
    */
   public static int memoryAvailable = -1;
   /**
    * One 512-char buffer shared by all views for decoding 'T' text runs in drawRow, created by the
    * first full constructor; a run longer than 512 chars is cut at that length by decodeUtf8.
    */
   private static char[] textChars;
   /**
    * Font size setting; the settings form accepts only 0, 8 or 16 and turns anything else into 8.
    */
   public static int fontSize = 8;
   public static int scrollbarWidth = 6;
   public static int spareCount;
   private static int modeRestore = 3;
   public static int spareValue;
   public static boolean showExtraCommand;
   public static boolean useOkCommand;
   public static boolean compactLayout;
   public static boolean lowMemory;
   public static boolean savedToggle;
   public static boolean setupPending = true;
   public static boolean extendedKeys;
   public static boolean touchInput;
   public static boolean swapSoftKeys;
   public static boolean selectKeyEdits;
   public static boolean fineScrolling;
   public static boolean fullScreen;
   public static boolean deferPointerRepaint;
   public static String clientName;
   public static int[] secretKeys = {52, 52, 52, 54, 54, 54, 56, 50};
   public static boolean autoConnect;
   public static String selectedLanguage = "";
   public static boolean offlineMode;
   public static String homeUrl;
   public static boolean showStatus;
   public static DirectoryListing directory;
   public static int logoMetaRecordId = -1;
   /**
    * When set, createImage copies a slice that does not start at index 0 into its own array before
    * decoding.
    */
   public static boolean copyImageBytes;
   /**
    * Back/forward list of byte records laid out as pushHistory writes them; historyIndex marks the
    * current entry and there are at most 10.
    */
   public Vector history;
   public static boolean landscape;
   public static boolean vibrate;
   public static boolean sound;
   public static boolean backlight;
   public static boolean roundBufferSizes;
   public static boolean autoSave;
   public static boolean alwaysRedraw;
   public static boolean showClock;
   public static boolean showTraffic;
   public static boolean showProgress;
   public static boolean useDrawString;
   /**
    * Set by probeImageSupport; when false createImage refuses anything but PNG data.
    */
   public static boolean anyImageFormat;
   public static boolean delayedRefresh;
   public static boolean proxyEnabled;
   public static boolean skipImageProbe;
   public static boolean smoothScroll;
   public static boolean keyRepeat;
   public static boolean dataSaver;
   public static boolean logoReset;
   public static BrowserCanvas mainCanvas;
   public static long trafficLast;
   public static long trafficTotal;
   public static long trafficSession;
   public static String lastTitle;
   public static boolean showImages;
   public static String userAgent;
   /**
    * When set, a page being left is kept in the canvas entries and reused by later requests
    * without post data that are not reloads.
    */
   public static boolean cachePages = true;
   public static String languageCode;
   public static boolean pendingUpdate;
   /**
    * True when the last paint drew every row with the scroll offset and focus it recorded in
    * paintedScroll and paintedFocus; paint then skips row drawing until one of them changes or
    * something clears the flag.
    */
   private boolean cleanPaint;
   /**
    * Set by readTag for tag 67 in a reader, and by drawRow in a view when it draws part of the
    * focused link; paint clears it before drawing rows.
    */
   public boolean marked;
   public static boolean fontAuto;
   public static boolean savedSwitch;
   public static boolean tracing;
   public static boolean headerOption;
   public static boolean verbose;
   public static String countryCode;
   public static int deviceVendor = -1;
   public static String appUserAgent;
   public static boolean serverTestRunning;
   public static int testedServerIndex;
   public static long serverTestStart;
   public static int maxMemoryBlocks = 256;
   public static int keyRepeatDelay = 500;
   public static int repeatTaskDelay;
   public static int totalBytes;
   public static int retryCount;
   public static int lastTouched;
   public static int startupStep;
   public static boolean exiting;
   public static boolean secretToggle;
   public static Font statusFont;
   public static Font normalFont;
   public static boolean splashDone;
   public static boolean showLinks;
   public static boolean keysOnRelease;
   public static boolean rimDevice;
   public static boolean halveMemoryExcess;
   public static boolean startupInline;
   public static boolean paintBeforeStart;
   public static boolean recreateUrlBox;
   public static boolean memoryFromFreeHeap;
   public static boolean alwaysReleaseImages;
   public static boolean keepMemoryEstimate;
   public static boolean syncMenuRepaint;
   public static boolean hasTouch;
   public static boolean skipCommandAfterBack;
   public static boolean sprintDevice;
   public static boolean swapCommandTypes;
   public static boolean screenCommandTypes;
   public static boolean helpCommandTypes;
   public static boolean fullRepaint;
   public static boolean hasCommands;
   public static boolean hasCommandBar;
   public static boolean needsReload;
   public static boolean useLargeBuffers;
   public static boolean slowConnection;
   public static boolean isPaused;
   public static boolean isUpdating;
   public static boolean isLoggedIn;
   public static boolean hasScroll;
   public static boolean isSubmitting;
   public static boolean isFullText;
   public static boolean usesSsl;
   public static boolean sameWidthFonts;
   public static boolean hasBorder;
   /**
    * Index into currentDoc.linkOffsets of the focused link, or -1; setFocus derives it from
    * focusedItem and drawRow uses it to decide what is highlighted.
    */
   private int focusLink;
   /**
    * Link index to focus once the page shows, -1 for none; scrolling or moving focus sets -2 so a
    * later restore does not undo the user's move.
    */
   private int restoreFocus;
   /**
    * Vertical offset of the content, 0 at the top and negative further down; scrollBy and paint
    * keep it between height - totalHeight and 0 when the page is taller than the view.
    */
   public int scrollOffset;
   public int linkStackTop;
   /**
    * Length and top offset of the scrollbar thumb as last painted, used by pointer handling and
    * scrollBy to tell thumb presses from track presses.
    */
   public int thumbSize;
   public int thumbPos;
   /**
    * Y of a pointer press on the scrollbar track while it repeats page scrolling, -1 otherwise;
    * scrollBy ends the repeat once the thumb has passed that point.
    */
   public int pressRepeatY;
   /**
    * Line that paint scrolls to in modeJumpLine; set to -1 once done.
    */
   public int jumpLine;
   public int restoreMode;
   /**
    * Width left for content, width minus scrollbarWidth at construction; images with the centre
    * flag and wide 'J' boxes are centred in it.
    */
   public int contentWidth;
   public int paddingLeft;
   public int paddingRight;
   public int width;
   private int height;
   public long loadTime;
   /**
    * Select item whose option list (internal page 118) is open; handleKey mirrors checkbox changes
    * into its initialChecked and clears the field when an option link closes the list.
    */
   public FormItem activeSelect;
   /**
    * An 'i' form item seen in drawRow whose image record follows; the next 'I', 'K' or 'J' record
    * gives its hit rectangle the item's size and then clears the field.
    */
   private FormItem imageButton;
   public int restoreScroll;
   public String headerText;
   /**
    * In a view, paint clears the whole rectangle before drawing when set; in a reader, it stays
    * true until readTag reaches the end of the stream or tag 81.
    */
   public boolean dirty;
   /**
    * Scratch bytes for text tags in readTag; starts at 1536 and is replaced by a larger array when
    * a payload is longer.
    */
   private byte[] readBuffer;
   /**
    * In a view, the history entry the next open restores from, equal to historyIndex except during
    * back and forward; in a reader, readTag stores the code of the last tag here, 0 at end of
    * stream.
    */
   public int historyCursor;
   /**
    * Current entry in history, -1 when empty; in a reader, the numeric attribute of many tags.
    */
   public int historyIndex;
   public int previousFocus;
   /**
    * Content offset of the focused record, -1 for none and -2 after a pointer press that hit no
    * link, which pointerDragged takes as a request to drag the content.
    */
   public int focusedItem;
   /**
    * Scroll amount of the page keys, recomputed by setHeight; in a reader, the char count of the
    * last text tag.
    */
   public int pageStep;
   private boolean scrollbarShown;
   public boolean selected;
   public String currentLabel;
   public String currentValue;
   /**
    * Time of the last repaint during a drag, used to limit how often dragging repaints.
    */
   private long lastDragPaint;
   public int focusStep;
   private int leftEdge;
   public int scrollStep;
   /**
    * When set, updateHistory and saveHistoryState leave history untouched for the page being
    * opened; updateHistory clears it afterwards.
    */
   public boolean skipHistory;
   /**
    * Canvas of the most recently constructed full view, shared by every instance and by static
    * methods such as resetServerTests and readSettings.
    */
   private static BrowserCanvas canvasRef;
   public PageEntry currentDoc;
   /**
    * Page left open while an option list is shown; the next tryOpen for anything other than page
    * type 118 returns to it instead of loading.
    */
   private PageEntry pendingDoc;
   /**
    * Info arrays of recently visited pages, newest first, at most 10, kept by updateHistory and
    * listed by the start and history pages.
    */
   public static Vector historyDocs = new Vector(10);
   /**
    * Touch areas from the last row paint, each an int[]{x, y, w, h, linkOffset}; cleared and
    * rebuilt on every full row paint.
    */
   private Vector hitRects;
   public PageEntry loadingDoc;
   /**
    * True while paint may still apply a restored scroll or jump line; any user scroll or focus
    * move clears it.
    */
   private boolean restorePending;
   public int topEdge;
   /**
    * Background color of the row or text being drawn, set by fillRowBackground and by highlighted
    * text, and put back after the highlight.
    */
   private int rowColor;
   /**
    * Set when a focused 'i' item is drawn so the focus frame goes around the image or box record
    * that follows it.
    */
   private boolean pendingImageFocus;
   private boolean draggingThumb;
   private int lastPointerY;
   /**
    * Scroll offset and focus recorded by the last paint that set cleanPaint.
    */
   private int paintedScroll;
   private int paintedFocus;
   /**
    * Set by goBack and goForward so tryOpen restores the history entry's scroll and focus and
    * updateHistory moves historyIndex instead of pushing an entry.
    */
   private boolean historyNavigation;
   private static int[] themeColors;
   public static Font baseFont;
   public static int spareWidth;
   public static boolean[] serverTestActive = new boolean[0];
   public static int savedWidth;
   public static int savedHeight;
   public static boolean keypadLock;
   public static boolean keepLoading;
   public static boolean testMode;
   public static String extraHeader;
   public static String extraParams = "";
   public static String helpUrl;
   private static String reportUrl;
   public static String fullUrl;
   public static Font smallFont;
   /**
    * Set by setHeight so the next paint redraws every row.
    */
   boolean sizeChanged;

   static {
      // Default server until loadSavedSettings reads a saved one.
      serverUrl = serverUrls[0];
   }

   /**
    * Builds the query of a form submission by joining the buildQuery strings of items with '&':
    * only items of the submitter's form count, or of every form when submitter is null. Button
    * type codes 98, 117, 101 and 105 are left out unless the item is the submitter, and types 99
    * and 114, which handleKey toggles singly or exclusively by name, count only when selected.
    * Example: a text item giving "a=1", an unselected 99 item and a submitting 117 button give
    * "a=1&" followed by the button's pair.
    */
   public static String buildQueryString(FormItem[] items, FormItem submitter) {
      StringBuffer buffer = new StringBuffer();
      for (FormItem item : items) {
         if (item != null && (submitter == null || item.formIndex == submitter.formIndex)
               && (item.type != 98 && item.type != 117 && item.type != 101 && item.type != 105 || item == submitter)
               && (item.type != 99 && item.type != 114 || item.selected)) {
            if (buffer.length() > 0) {
               buffer.append('&');
            }
            buffer.append(item.buildQuery());
         }
      }
      return buffer.toString();
   }

   /**
    * Catches Throwable, so a missing class that surfaces as an Error rather than an exception
    * still yields false.
    */
   public static boolean isClassPresent(String className) {
      try {
         Class.forName(className);
         return true;
      } catch (Throwable e1) {
         return false;
      }
   }

   /**
    * Draws one horizontal line per row while stepping each channel from fromColor toward toColor.
    * Each channel is kept shifted into bits 8 to 15, so the per-row step keeps eight fraction
    * bits. Example: red from 0x00 to 0xFF over h = 4 starts at 0 and steps by 0x3FC0 (63.75), so
    * the second row uses red 0x3F. h must not be 0, since the step divisions would throw
    * ArithmeticException.
    */
   public static void fillGradient(Graphics graphics, int x, int y, int w, int h, int fromColor, int toColor) {
      int red = fromColor >> 8 & 0xff00;
      int green = fromColor & 0xff00;
      int blue = fromColor << 8 & 0xff00;
      int redStep = ((toColor >> 8 & 0xff00) - red) / h;
      int greenStep = ((toColor & 0xff00) - green) / h;
      int blueStep = ((toColor << 8 & 0xff00) - blue) / h;
      int right = x + w - 1;
      int bottom = y + h - 1;
      for (; y < bottom; y++) {
         graphics.setColor((red & 0xff00) << 8 | green & 0xff00 | blue >> 8);
         graphics.drawLine(x, y, right, y);
         red += redStep;
         green += greenStep;
         blue += blueStep;
      }
   }

   /**
    * Fills the box, draws image 3 pixels in from the left, anchored at its left edge and vertical
    * centre (anchor 6), outlines the box, then draws inner lines along the top and left edges in a
    * second color.
    */
   public static void drawButton(Graphics graphics, int color, int x, int y, int w, int h, Image image) {
      fillRect(graphics, x, y, w, h, color);
      graphics.setColor(6052956);
      if (image != null) {
         graphics.drawImage(image, x + 3, y + (h >> 1) + 1, 6);
      }
      graphics.drawRect(x, y, w, h);
      graphics.setColor(13684944);
      graphics.drawLine(x + 1, y + 1, x + w - 1, y + 1);
      graphics.drawLine(x + 1, y + 2, x + 1, y + h - 1);
   }

   public PageView() {}

   // Percent-encodes the text as UTF-8 when encode is set, otherwise decodes it.
   public static String urlEncode(String text, boolean reserved, boolean encode) {
      if (text == null) {
         return text;
      }
      StringBuffer buffer = new StringBuffer(text.length());
      int index = 0;
      while (index < text.length()) {
         char ch = text.charAt(index);
         // Encode mode: printable ASCII other than '%' is copied, while space, control chars and
         // '%' become %XX; with reserved also set the chars &=?#: are escaped too. Chars above
         // U+007F become two or three UTF-8 bytes, each written as %XX in lowercase hex. Example:
         // 'é' (U+00E9) gives %c3%a9.
         if (encode) {
            if (ch <= '\u007f') {
               if (ch != '%' && ch > ' ') {
                  if (reserved && "&=?#:".indexOf(ch) >= 0) {
                     appendHexByte(buffer, ch);
                  } else {
                     buffer.append(ch);
                  }
               } else {
                  appendHexByte(buffer, ch);
               }
            } else {
               if (ch > '\u07ff') {
                  appendHexByte(buffer, 0xe0 | ch >> 12 & 0xf);
                  appendHexByte(buffer, 0x80 | ch >> 6 & 0x3f);
               } else {
                  appendHexByte(buffer, 0xc0 | ch >> 6 & 0x1f);
               }
               appendHexByte(buffer, 0x80 | ch & 0x3f);
            }
            index++;
            continue;
         }
         // Decode mode: the first %XX byte decides how many groups make up the char. Below 32 the
         // '%' is kept and decoding resumes at the next char; up to 127 one group is used, up to
         // 223 two, up to 239 three. Example: "%c3%a9" reads 0xC3, takes the two-group branch,
         // combines 0x03 << 6 with 0xA9 & 0x3F into U+00E9 and moves past all six chars. Bad hex
         // throws NumberFormatException and a cut-off sequence throws
         // StringIndexOutOfBoundsException.
         if (ch == '%') {
            int code;
            if ((code = Integer.parseInt(text.substring(index + 1, index + 3), 16)) < 32) {
               buffer.append(ch);
            } else if (code <= 127) {
               buffer.append((char) code);
               index += 2;
            } else if (code <= 223) {
               buffer.append((char) ((code & 0x1f) << 6
                     | Integer.parseInt(text.substring(index + 4, index + 6), 16) & 0x3f));
               index += 5;
            } else if (code <= 239) {
               buffer.append((char) ((code & 0xf) << 12
                     | (Integer.parseInt(text.substring(index + 4, index + 6), 16) & 0x3f) << 6
                     | Integer.parseInt(text.substring(index + 7, index + 9), 16) & 0x3f));
               index += 8;
            }
            index++;
            continue;
         }
         buffer.append(ch);
         index++;
      }
      return buffer.toString();
   }

   /**
    * Picks one of two provider ids from countryCode, the second for the three listed codes; a null
    * countryCode gives the first. loadSavedSettings treats the second id as the default, and the
    * start page falls back to this value when the stored logo no longer decodes.
    */
   public static String getSearchEngine() {
      if (!"ka".equals(countryCode) && !"ru".equals(countryCode) && !"ua".equals(countryCode)) {
         return "google08";
      }
      return "yahoo-m";
   }

   /**
    * Drops a leading request prefix: when the URL starts with a digit and contains '/', everything
    * up to and including the first '/' goes. Example: "0/server:test" becomes "server:test", while
    * "feed:reload" is returned unchanged. Callers test scheme prefixes on the result.
    */
   public static String stripMethodPrefix(String url) {
      int slash;
      if (url != null && (slash = url.indexOf(47)) != -1 && Character.isDigit(url.charAt(0))) {
         return url.substring(slash + 1);
      }
      return url;
   }

   public static final Object[] getBookmark(int index) {
      if (directory != null) {
         return directory.getEntry(index);
      }
      return null;
   }

   /**
    * Tries a 400-char box with constraint 4 (TextField.URL) and, when the device rejects that, a
    * 200-char box with no constraint.
    */
   public static TextBox createUrlBox() {
      try {
         return new TextBox(BrowserCanvas.getString(42), "www.", 400, 4);
      } catch (Exception e1) {
         return new TextBox(BrowserCanvas.getString(42), "www.", 200, 0);
      }
   }

   /**
    * Returns "" instead of null for an unset slot, so callers can test length() directly.
    */
   public static String getToken(int index) {
      if (storedTokens[index] != null) {
         return storedTokens[index];
      }
      return "";
   }

   // A 1 pixel wide test image tells whether non-PNG images can be decoded.
   public static final void probeImageSupport() {
      // Reset first, so skipping the probe or a failed decode leaves general image support off.
      anyImageFormat = false;
      if (skipImageProbe) {
         return;
      }
      try {
         Image image;
         anyImageFormat = (image = Image.createImage("/mini.jpg")) != null && image.getWidth() == 1;
      } catch (Exception e1) {
         anyImageFormat = false;
      }
   }

   /**
    * A missing store throws RecordStoreException, which is ignored, so deleting a store that does
    * not exist does nothing.
    */
   public static final void deleteStore(String name) {
      try {
         RecordStore.deleteRecordStore(name);
      } catch (RecordStoreException e1) {
      }
   }

   /**
    * Accepts any object: null and other types match no check and do nothing. Every matching close
    * is tried in order, and the first exception ends the attempt silently.
    */
   public static void closeQuietly(Object resource) {
      try {
         if (resource instanceof RecordStore) {
            ((RecordStore) resource).closeRecordStore();
         }
         if (resource instanceof OutputStream) {
            ((OutputStream) resource).close();
         }
         if (resource instanceof InputStream) {
            ((InputStream) resource).close();
         }
         if (resource instanceof Connection) {
            ((Connection) resource).close();
         }
      } catch (Exception e1) {
      }
   }

   /**
    * Returns null when the property is unset or reading it throws, for example with a
    * SecurityException.
    */
   public static final String getSystemProperty(String key) {
      try {
         return System.getProperty(key);
      } catch (Exception e1) {
         return null;
      }
   }

   public static int charsWidth(Font font, char[] chars, int length) {
      return font.charsWidth(chars, 0, length);
   }

   /**
    * Replaces only the first "%s" of string id with argument. Example: a pattern "Open %s?" with
    * "x" gives "Open x?"; a pattern without "%s" comes back as it is.
    */
   public static final String formatString(int id, String argument) {
      String pattern;
      int marker;
      if ((marker = (pattern = BrowserCanvas.getString(id)).indexOf("%s")) < 0) {
         return pattern;
      }
      return new StringBuffer().append(pattern.substring(0, marker)).append(argument)
            .append(pattern.substring(marker + 2)).toString();
   }

   /**
    * Opens the store, creating it when absent, and returns record id or null on any failure; the
    * store is closed either way.
    */
   private static byte[] readRecord(int id, String name) {
      byte[] data = null;
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(name, true);
         data = store.getRecord(id);
      } catch (Exception e1) {
      }
      closeQuietly(store);
      return data;
   }

   /**
    * Anchor 20 is TOP | LEFT, so (x, y) is the top left corner of the text.
    */
   public static void drawText(Graphics graphics, Font font, String text, int x, int y) {
      graphics.setFont(font);
      graphics.drawString(text, x, y, 20);
   }

   /**
    * Returns null instead of throwing for unsupported or broken data; offset must lie inside data.
    */
   public static Image createImage(byte[] data, int offset, int length) {
      if (copyImageBytes && offset != 0) {
         byte[] copy = new byte[length];
         System.arraycopy(data, offset, copy, 0, length);
         data = copy;
         offset = 0;
      }
      // Without general image support only PNG data is accepted.
      if (!anyImageFormat && data[offset] != -119) {
         return null;
      }
      try {
         return Image.createImage(data, offset, length);
      } catch (Throwable e1) {
         return null;
      }
   }

   /**
    * Looks up key in an '&'-separated parameter string. Both are wrapped in '&' so the first and
    * last pairs match like the middle ones. A bare key gives "", key=value gives the value and a
    * missing key gives null; a bare occurrence wins over a valued one. Example: with "a=1&I&b=2",
    * key "I" gives "", "b" gives "2" and "c" gives null.
    */
   public static String getParam(String params, String key) {
      if (params != null && key != null) {
         String wrapped;
         if ((wrapped = new StringBuffer().append('&').append(params).append('&').toString())
               .indexOf(new StringBuffer().append('&').append(key).append('&').toString()) != -1) {
            return "";
         }
         int start;
         if ((start = wrapped.indexOf(new StringBuffer().append('&').append(key).append('=').toString())) != -1) {
            int valueStart = start + (key.length() + 2);
            return wrapped.substring(valueStart, wrapped.indexOf(38, valueStart));
         }
      }
      return null;
   }

   /**
    * Writes '%' and lowercase hex for values 0 to 255, padding values below 16 with a zero, so 10
    * becomes %0a.
    */
   private static void appendHexByte(StringBuffer buffer, int value) {
      buffer.append('%');
      if (value < 16) {
         buffer.append('0');
      }
      buffer.append(Integer.toHexString(value));
   }

   /**
    * Big-endian signed 16-bit read: bytes 0xFF, 0xFE give -2, and 0x01, 0x00 give 256.
    */
   public static int readShort(byte[] data, int offset) {
      return (short) (((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff));
   }

   /**
    * Stores the low 16 bits big-endian; readShort returns the value for anything from -32768 to
    * 32767, so a negative scroll offset stored in history keeps its sign.
    */
   public static void writeShort(int value, byte[] data, int offset) {
      data[offset] = (byte) (value >>> 8);
      data[offset + 1] = (byte) value;
   }

   /**
    * Outlines the view in palette[4], draws a panel two pixels around it and paints the view on
    * top; palette must be loaded.
    */
   public static void drawPopup(Graphics graphics, PageView view) {
      if (graphics != null && view != null) {
         graphics.setColor(palette[4]);
         graphics.drawRect(view.leftEdge, view.topEdge - 2, view.width - 1, view.height + 2);
         drawPanel(graphics, view.leftEdge - 2, view.topEdge - 2, view.width + 4, view.height + 4);
         view.paint(graphics);
      }
   }

   /**
    * Returns a longer copy of array; length must be at least array.length, since every old element
    * is copied. A null array or a negative length returns array as it is.
    */
   public static int[] growIntArray(int[] array, int length) {
      if (array != null && length >= 0) {
         int[] grown = new int[length];
         System.arraycopy(array, 0, grown, 0, array.length);
         return grown;
      }
      return array;
   }

   /**
    * Pads to minRecordSize with zeros; data of that length or longer is returned as the same
    * array.
    */
   private static byte[] padRecord(byte[] data) {
      if (data.length < minRecordSize) {
         byte[] padded = new byte[minRecordSize];
         System.arraycopy(data, 0, padded, 0, data.length);
         return padded;
      }
      return data;
   }

   /**
    * Big-endian 32-bit read: bytes 0x00, 0x00, 0x01, 0x02 give 258.
    */
   public static int readInt(byte[] data, int offset) {
      return ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16) + ((data[offset + 2] & 0xff) << 8)
            + (data[offset + 3] & 0xff);
   }

   /**
    * Shows sizes below 1024 as bytes and larger ones as whole kilobytes rounded down: 1536 gives
    * "1 kB".
    */
   public static final String formatSize(long bytes) {
      if (bytes < 1024L) {
         return new StringBuffer().append(bytes).append(" B").toString();
      }
      return new StringBuffer().append(bytes >> 10).append(" kB").toString();
   }

   /**
    * Decodes one- to three-byte UTF-8 sequences into chars and returns how many it wrote. It stops
    * at the end of the range, when chars is full, or at the first byte it cannot decode (a stray
    * continuation byte, a four-byte lead, or a sequence cut short or with a bad continuation),
    * keeping what came before. Example: bytes 41 C3 A9 give 'A' and 'é' and return 2.
    */
   public static int decodeUtf8(byte[] data, int offset, int length, char[] chars) {
      int pos = offset;
      int end = length + offset;
      int count = 0;
      int capacity = chars.length;
      while (pos < end && count < capacity) {
         int lead;
         switch ((lead = data[pos] & 0xff) >> 4) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
               pos++;
               chars[count++] = (char) lead;
               continue;
            case 12:
            case 13: {
               pos += 2;
               if (pos > end) {
                  return count;
               }
               byte second;
               if (((second = data[pos - 1]) & 0xc0) != 128) {
                  return count;
               }
               chars[count++] = (char) ((lead & 0x1f) << 6 | second & 0x3f);
               continue;
            }
            case 14: {
               pos += 3;
               if (pos > end) {
                  return count;
               }
               byte second = data[pos - 2];
               byte third = data[pos - 1];
               if ((second & 0xc0) == 128 && (third & 0xc0) == 128) {
                  chars[count++] = (char) ((lead & 0xf) << 12 | (second & 0x3f) << 6 | third & 0x3f);
                  continue;
               }
               return count;
            }
            default:
               return count;
         }
      }
      return count;
   }

   // Moves the stream to the entry with the given id and returns its length.
   private static int seekResource(int id, DataInputStream stream) throws IOException {
      // The resource starts with a table of 16-bit offsets and the low six bits of id pick a slot,
      // so id 71 skips 14 bytes to slot 7. After that slot and the next are read, start more bytes
      // are skipped, and the length is next + 2 - start.
      skipFully(stream, 2 * (id & 0x3f));
      short start = stream.readShort();
      int length = stream.readShort() + 2 - start;
      skipFully(stream, start);
      return length;
   }

   /**
    * Returns the first rectangle, edges included, that contains the point and whose stored offset
    * is still a link of currentDoc, or -1.
    */
   private int findHitRect(int x, int y) {
      for (int index = 0; index < hitRects.size(); index++) {
         int[] rect = (int[]) hitRects.elementAt(index);
         if (y >= rect[1] && y <= rect[1] + rect[3] && x >= rect[0] && x <= rect[0] + rect[2]
               && currentDoc.linkIndexAt(rect[4]) != -1) {
            return index;
         }
      }
      return -1;
   }

   /**
    * Finds the recent-page entry matching url, either as base [0] joined with path [3] or as the
    * alias in [4]. A '/' is put between them only when neither side has one: base "x" with path
    * "y" gives "x/y", as does base "x/" with "y". Returns -1 when nothing matches or an argument
    * is null.
    */
   private static int findHistoryIndex(String url, Vector entries, int unused) {
      if (url != null && entries != null) {
         for (int index = 0; index < entries.size(); index++) {
            Object[] entry;
            String base = (String) (entry = (Object[]) entries.elementAt(index))[0];
            String path = (String) entry[3];
            String alias = (String) entry[4];
            if (base != null && base.length() > 0 && path != null && path.length() > 0) {
               if (base.charAt(base.length() - 1) != '/' && path.charAt(0) != '/') {
                  base = new StringBuffer().append(base).append("/").toString();
               }
               base = new StringBuffer().append(base).append(path).toString();
            }
            if (url.equals(base) || url.equals(alias)) {
               return index;
            }
         }
         return -1;
      }
      return -1;
   }

   /**
    * serverTestActive must be at least as long as serverTestResults.
    */
   public static void resetServerTests() {
      for (int index = 0; index < serverTestResults.length; index++) {
         serverTestResults[index] = 0;
         serverTestActive[index] = false;
      }
      unfinishedServerTests = 0;
      serverCheckState = 0;
      // Needs canvasRef, so a full view must exist before this is called.
      canvasRef.clearCache();
   }

   /**
    * Stores a new search provider sent as a UTF id, a type byte, then two blocks each led by an
    * unsigned 16-bit length. Both blocks go to record store "b", reusing existing record ids when
    * set. Only when both saves give ids does it switch searchProvider and searchProviderType,
    * clear caches and drop logoImages[0] so the start page reloads the logo; otherwise, or on any
    * read error, the failure is rethrown unchecked through rethrow.
    */
   public static void readSettings(DataInput input) {
      try {
         String provider = input.readUTF();
         byte providerType = input.readByte();
         int length;
         byte[] data = new byte[length = input.readUnsignedShort()];
         input.readFully(data, 0, length);
         logoMetaRecordId = saveRecord(logoMetaRecordId, data, "b");
         int imageLength;
         if ((imageLength = input.readUnsignedShort()) > data.length) {
            data = new byte[imageLength];
         }
         input.readFully(data, 0, imageLength);
         if ((logoRecordId = saveRecord(logoRecordId, data, "b")) != -1 && logoMetaRecordId != -1) {
            searchProvider = provider;
            searchProviderType = providerType;
            canvasRef.clearCache();
            logoReset = false;
            logoImages[0] = null;
            return;
         }
         throw new Exception();
      } catch (Throwable undeclared) {
         throw rethrow(undeclared);
      }
   }

   /**
    * Encodes chars as one to three UTF-8 bytes each and returns the byte count. With measureOnly
    * nothing is written and out may be null, which pushHistory and saveHistoryState use to size a
    * record before a second, writing call. Example: "aé" counts 1 + 2 = 3 bytes.
    */
   public static int encodeUtf8(char[] chars, int offset, int length, byte[] out, int outOffset, boolean measureOnly) {
      int pos = outOffset;
      int index = offset;
      while (index < offset + length) {
         char ch;
         if ((ch = chars[index]) <= '\u007f') {
            if (measureOnly) {
               pos++;
               index++;
               continue;
            }
            out[pos++] = (byte) ch;
            index++;
            continue;
         }
         if (ch > '\u07ff') {
            if (measureOnly) {
               pos += 3;
               index++;
               continue;
            }
            out[pos++] = (byte) (0xe0 | ch >> 12 & 0xf);
            out[pos++] = (byte) (0x80 | ch >> 6 & 0x3f);
            out[pos++] = (byte) (0x80 | ch & 0x3f);
            index++;
            continue;
         }
         if (measureOnly) {
            pos += 2;
            index++;
            continue;
         }
         out[pos++] = (byte) (0xc0 | ch >> 6 & 0x1f);
         out[pos++] = (byte) (0x80 | ch & 0x3f);
         index++;
      }
      return pos - outOffset;
   }

   /**
    * The resource must start with byte 1. The count includes one leading name that is read and
    * dropped, so uiStrings holds count - 1 entries.
    */
   public static void loadStrings() {
      DataInputStream stream = null;
      try {
         // Entry 65 is the whole "/l" resource, read from its start. A failure before the count
         // leaves uiStrings as it was, a failure inside the loop leaves later slots null, and the
         // stream is closed in finally.
         if ((stream = openResourceEntry(65)).readByte() == 1) {
            selectedLanguage = stream.readUTF();
            uiStrings = new String[stream.readShort() - 1];
            stream.readUTF();
            for (int index = 0; index < uiStrings.length; index++) {
               uiStrings[index] = stream.readUTF();
            }
         }
      } catch (Exception e1) {
      } finally {
         closeQuietly(stream);
      }
   }

   private static int addRecord(RecordStore store, byte[] data) throws RecordStoreException {
      byte[] padded = padRecord(data);
      return store.addRecord(padded, 0, padded.length);
   }

   /**
    * Adds a record when id is -1, otherwise overwrites record id, padding the data first either
    * way. Returns the id in use, which stays -1 when adding fails; readSettings checks for that.
    * Synchronized on the class like the other store methods.
    */
   private static synchronized int saveRecord(int id, byte[] data, String name) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(name, true);
         if (id == -1) {
            id = addRecord(store, data);
         } else {
            byte[] padded = padRecord(data);
            store.setRecord(id, padded, 0, padded.length);
         }
      } catch (Exception e1) {
      } finally {
         closeQuietly(store);
      }
      return id;
   }

   /**
    * Replaces store name completely: it is deleted, recreated and filled with data as one record
    * or, when data is null, with every array in records in order. Returns false when both are null
    * or on any failure; since the old store is gone by then, it may be left empty or partly
    * written.
    */
   public static final synchronized boolean writeStore(String name, byte[] data, Vector records) {
      RecordStore store = null;
      try {
         RecordStore.deleteRecordStore(name);
      } catch (RecordStoreException e1) {
      }
      try {
         store = RecordStore.openRecordStore(name, true);
         if (data != null) {
            addRecord(store, data);
            return true;
         }
         if (records == null) {
            return false;
         }
         for (int index = 0; index < records.size(); index++) {
            addRecord(store, (byte[]) records.elementAt(index));
         }
         return true;
      } catch (Throwable e1) {
         return false;
      } finally {
         closeQuietly(store);
      }
   }

   /**
    * With roundBufferSizes set, sizes are raised to one of three fixed values: up to 4091 gives
    * 4091, up to 8182 gives 8182, anything larger 16364. Example: 5000 gives 8182.
    */
   public static int roundBufferSize(int size) {
      if (!roundBufferSizes) {
         return size;
      }
      if (size <= 4091) {
         return 4091;
      }
      if (size > 8182) {
         return 16364;
      }
      return 8182;
   }

   /**
    * Decodes resource entry 71 as the built-in logo; returns null for empty data or data that does
    * not decode.
    */
   private static Image loadDefaultLogo() {
      byte[] data;
      if ((data = readLogoBytes()).length == 0) {
         return null;
      }
      try {
         return Image.createImage(data, 0, data.length);
      } catch (Exception e1) {
         return null;
      }
   }

   /**
    * Returns every record of store name read by ids 1 to getNumRecords, or an empty Vector when
    * the store does not exist, as it is opened without creating it, or reading fails; records read
    * before a failure are kept.
    */
   public static final synchronized Vector readStore(String name) {
      RecordStore store = null;
      Vector records = new Vector();
      try {
         (store = RecordStore.openRecordStore(name, false)).getSizeAvailable();
         int count = store.getNumRecords();
         for (int id = 1; id <= count; id++) {
            records.addElement(store.getRecord(id));
         }
      } catch (Exception e1) {
      }
      closeQuietly(store);
      return records;
   }

   /**
    * Reads the first record of store "s"; an empty store makes firstElement throw and the catch
    * leaves every setting at its default. Versions below 9 give only a 64-char token; version 9
    * needs a marker byte of 34 after a 16-byte gap before the rest is read; other versions are
    * ignored. A read error stops at that point, keeping values read so far.
    */
   public static final void loadSavedSettings() {
      try {
         byte[] data;
         if ((data = (byte[]) readStore("s").firstElement()) == null) {
            return;
         }
         DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
         int version;
         if ((version = input.readUnsignedByte()) < 9) {
            skipFully(input, 5L);
            input.readUTF();
            skipFully(input, 1L);
            String token;
            if ((token = input.readUTF()).length() == 64) {
               storedTokens[1] = token;
            }
            return;
         }
         if (version != 9) {
            return;
         }
         storedTokens[1] = input.readUTF();
         serverUrl = input.readUTF();
         skipFully(input, 16L);
         if (input.readUnsignedByte() != 34) {
            return;
         }
         showImages = input.readBoolean();
         headerOption = input.readBoolean();
         smoothScroll = input.readBoolean();
         cachePages = input.readBoolean();
         savedSwitch = input.readBoolean();
         memoryEstimate = input.readLong();
         trafficTotal = input.readLong();
         selectedLanguage = input.readUTF();
         storedTokens[0] = input.readUTF();
         String provider;
         // A missing or default provider means the logo fields were saved as a byte and a long, 9
         // bytes, the same size as the type byte and two record ids read otherwise, so the fields
         // after this stay aligned.
         boolean defaultProvider = (provider = input.readUTF()) == null || provider.equals("yahoo-m");
         if (!defaultProvider) {
            searchProvider = provider;
         }
         savedOption = input.readInt();
         fontSize = input.readInt();
         fontAuto = input.readBoolean();
         if (defaultProvider) {
            input.readByte();
            input.readLong();
         } else {
            searchProviderType = input.readByte();
            logoRecordId = input.readInt();
            logoMetaRecordId = input.readInt();
         }
         input.readByte();
         input.readBoolean();
         input.readBoolean();
         unfinishedServerTests = input.readShort();
         serverCheckState = input.readInt();
         testMode = input.readBoolean();
         savedToggle = input.readBoolean();
         // Skips 57 fixed bytes and then three length-prefixed blocks, with lengths stored as u8,
         // u16 and u16, to reach builtInBookmarksMerged.
         skipFully(input, 57L);
         skipFully(input, input.readUnsignedByte());
         skipFully(input, input.readUnsignedShort());
         skipFully(input, input.readUnsignedShort());
         builtInBookmarksMerged = input.readBoolean();
      } catch (Exception e1) {
      }
   }

   /**
    * Only 31 colors are read, so slots 31 to 34 stay 0 (drawFrame reads 32 to 34 for the focus
    * frame of tag 90); palette and themeColors share the array.
    */
   public static void loadServerInfo() {
      DataInputStream stream = null;
      try {
         languageCode = (stream = openResourceEntry(64)).readUTF();
         countryCode = stream.readUTF();
         clientName = stream.readUTF();
         reportUrl = stream.readUTF();
         helpUrl = stream.readUTF();
         homeUrl = stream.readUTF();
         int[] colors = new int[35];
         for (int index = 0; index < 31; index++) {
            colors[index] = stream.readInt();
         }
         themeColors = colors;
         palette = colors;
         showImages = stream.readBoolean();
         headerOption = stream.readBoolean();
         stream.readBoolean();
         smoothScroll = stream.readBoolean();
      } catch (Exception e1) {
      }
      // Built even when reading failed part way, from whatever fields were set; empty language or
      // country codes add no separating space.
      userAgent = new StringBuffer().append(clientName).append(" lofi").append(languageCode.length() <= 0 ? "" : " ")
            .append(languageCode).append(countryCode.length() <= 0 ? "" : " ").append(countryCode)
            .append(" v. 3.1.10423, 20080229 /SX1 Edition mod v.3.01.10473, 20090508").toString();
      fullUrl = new StringBuffer().append(clientName).append("/3.1.10423/lofi/").append(languageCode).append("/")
            .append(countryCode).toString();
      closeQuietly(stream);
   }

   /**
    * Sends a test request to serverUrls[serverIndex] and classifies the answer: 0 when the request
    * fails, 3 once an answer arrives, 1 when after 5 skipped bytes it echoes "server:test", and 2
    * when the entry reports a proxy error, which overrides the others. A failure after the request
    * returns the code reached so far, and the entry is closed in every case.
    */
   public static int testServer(PageEntry entry, int serverIndex) {
      int result = 0;
      String url = serverUrls[serverIndex];
      testMode = true;
      try {
         PageView response;
         if (testMode) {
            response = entry.request("0/server:test", 0, 0, false, url);
         } else {
            response = entry.request("0/server:t0", 0, 0, false, url);
         }
         result = 3;
         skipFully(response.inputStream, 5L);
         if (testMode && response.inputStream.readUTF().equals("server:test")) {
            result = 1;
         }
         if (entry.proxyError) {
            result = 2;
         }
      } catch (Exception e1) {
         return result;
      } finally {
         if (entry != null) {
            entry.close();
         }
      }
      return result;
   }

   /**
    * Reads entry 71 of "/v" whole; returns null on any failure.
    */
   private static byte[] readLogoBytes() {
      DataInputStream stream = null;
      try {
         stream = new DataInputStream(PageEntry.openResource("/v"));
         int length;
         byte[] data = new byte[length = seekResource(71, stream)];
         stream.readFully(data, 0, length);
         return data;
      } catch (Exception e1) {
         return null;
      } finally {
         closeQuietly(stream);
      }
   }

   /**
    * Opens and positions a resource entry: id 65 is the whole "/l" file, ids with bit 0x40 set are
    * entries of "/v" and the rest entries of "/t". Example: 64 is slot 0 of "/v" and 71 slot 7.
    */
   public static DataInputStream openResourceEntry(int id) throws IOException {
      if (id == 65) {
         return new DataInputStream(PageEntry.openResource("/l"));
      }
      DataInputStream stream = new DataInputStream(PageEntry.openResource((id & 0x40) != 0 ? "/v" : "/t"));
      seekResource(id, stream);
      return stream;
   }

   /**
    * Loops because skip can skip fewer bytes than requested. Where skip moves nothing, one byte is
    * read instead, so the end of the stream throws an EOFException.
    */
   public static final void skipFully(InputStream stream, long count) throws IOException {
      for (long skipped; count > 0L; count -= skipped) {
         if ((skipped = stream.skip(count)) <= 0L) {
            if (stream.read() < 0) {
               throw new EOFException();
            }
            skipped = 1L;
         }
      }
   }

   /**
    * Reads one tag from a reader's stream: the code goes to historyCursor and its attributes to
    * historyIndex, previousFocus, focusedItem, pageStep, scrollOffset, scrollStep, focusStep,
    * currentLabel, currentValue or selected, depending on the tag. skipHistory, marked, label and
    * value are cleared first so values from the previous tag do not carry over. End of stream
    * gives code 0 and clears dirty.
    */
   public final void readTag() throws IOException {
      skipHistory = false;
      marked = false;
      currentLabel = null;
      currentValue = null;
      try {
         historyCursor = inputStream.readUnsignedByte();
      } catch (Exception e1) {
         historyCursor = 0;
         dirty = false;
         return;
      }
      // Codes in the first group carry no fixed fields and go to the label and value read at the
      // end; code 120 reads a byte first and then does the same.
      switch (historyCursor) {
         case 37:
         case 97:
         case 98:
         case 101:
         case 104:
         case 105:
         case 112:
         case 117:
            break;
         // 43 and 67 prefix another tag: the inner tag is read first, because its reset would
         // clear the flag, and the flag is set afterwards.
         case 43:
            readTag();
            skipHistory = true;
            return;
         case 48:
            historyIndex = inputStream.readUnsignedByte();
            return;
         case 50:
            scrollOffset = inputStream.readInt();
            return;
         case 51:
            scrollOffset = inputStream.readInt();
            return;
         case 64:
            historyIndex = inputStream.readUnsignedByte();
            previousFocus = inputStream.readUnsignedByte();
            currentLabel = inputStream.readUTF();
            return;
         case 65:
            currentValue = inputStream.readUTF();
            return;
         case 67:
            readTag();
            marked = true;
            return;
         case 68:
         case 82:
            historyIndex = inputStream.readInt();
            return;
         case 70:
            currentLabel = inputStream.readUTF();
            historyIndex = inputStream.readUnsignedByte();
            inputStream.readUTF();
            return;
         case 73:
            historyIndex = inputStream.readUnsignedShort();
            previousFocus = inputStream.readUnsignedShort();
            focusedItem = inputStream.readUnsignedShort();
            pageStep = inputStream.readUnsignedShort();
            return;
         case 74:
            historyIndex = inputStream.readUnsignedShort();
            previousFocus = inputStream.readUnsignedShort();
            return;
         case 75:
            historyIndex = inputStream.readUnsignedShort();
            previousFocus = inputStream.readUnsignedShort();
            focusedItem = inputStream.readUnsignedShort();
            return;
         case 76:
         case 80:
         case 84:
         case 87:
         case 90:
         case 94:
         // Text tags: a 16-bit byte length, then UTF-8 decoded into decodeBuffer with the char
         // count in pageStep.
         case 109: {
            int length = inputStream.readUnsignedShort();
            if (length > readBuffer.length) {
               readBuffer = new byte[length];
            }
            inputStream.readFully(readBuffer, 0, length);
            pageStep = decodeUtf8(readBuffer, 0, length, decodeBuffer);
            return;
         }
         // 77 reads a value and falls through into the label read it shares with 78 and 85.
         case 77:
            currentValue = inputStream.readUTF();
         case 78:
         case 85:
            currentLabel = inputStream.readUTF();
            return;
         // 81 ends reading for the caller by clearing dirty, like end of stream.
         case 81:
            dirty = false;
         default:
            return;
         case 83:
            scrollStep = inputStream.readByte();
            focusStep = inputStream.readInt();
            inputStream.readByte();
            return;
         case 88:
            inputStream.readUnsignedByte();
            inputStream.readUnsignedByte();
            focusedItem = inputStream.readUnsignedShort();
            return;
         case 89:
            focusedItem = inputStream.readUnsignedByte();
            return;
         // headerText must have been set by readHeader; the extra short is present only when it is
         // empty.
         case 99:
         case 114:
            if (headerText.length() == 0) {
               historyIndex = inputStream.readShort();
            }
            currentLabel = inputStream.readUTF();
            currentValue = inputStream.readUTF();
            if (inputStream.readByte() != 0) {
               selected = true;
               return;
            }
            selected = false;
            return;
         case 107:
            historyIndex = inputStream.readUnsignedByte();
            currentLabel = inputStream.readUTF();
            return;
         case 111:
            currentLabel = inputStream.readUTF();
            currentValue = inputStream.readUTF();
            if (inputStream.readByte() != 0) {
               selected = true;
               return;
            }
            selected = false;
            return;
         case 115: {
            currentLabel = inputStream.readUTF();
            selected = inputStream.readByte() != 0;
            historyIndex = inputStream.readShort();
            return;
         }
         case 120:
            historyIndex = (char) inputStream.readByte();
            break;
         case 121:
            focusedItem = inputStream.readUnsignedShort();
            return;
         case 122:
            historyIndex = inputStream.readUnsignedShort();
            return;
      }
      currentLabel = inputStream.readUTF();
      currentValue = inputStream.readUTF();
   }

   /**
    * Decodes the URL of history entry index: the char count is the short at offset 4 and the UTF-8
    * starts at offset 6. Returns null when index is out of range.
    */
   private String getHistoryUrl(int index) {
      try {
         byte[] entry;
         char[] chars = new char[readShort(entry = (byte[]) history.elementAt(index), 4)];
         decodeUtf8(entry, 6, entry.length - 6, chars);
         return new String(chars);
      } catch (Exception e1) {
         return null;
      }
   }

   /**
    * Draws a focus frame two pixels outside the box x, y, w, h with three colors at palette slots
    * 13, 14 and 15 past colorOffset: corner pixels and the inner bottom and right edges in the
    * first, the outer left and top in the second, the outer bottom and right and the inner left
    * and top in the third.
    */
   private static void drawFrame(Graphics graphics, int x, int y, int w, int h, int colorOffset) {
      graphics.setColor(palette[colorOffset + 13]);
      graphics.drawLine(x - 2, y - 2, x - 2, y - 2);
      graphics.drawLine(x - 2, y + h + 1, x - 2, y + h + 1);
      graphics.drawLine(x + w + 1, y - 2, x + w + 1, y - 2);
      graphics.drawLine(x + w + 1, y + h + 1, x + w + 1, y + h + 1);
      graphics.drawLine(x - 1, y + h, x + w, y + h);
      graphics.drawLine(x + w, y + h, x + w, y - 1);
      graphics.setColor(palette[colorOffset + 14]);
      graphics.drawLine(x - 2, y + h, x - 2, y - 1);
      graphics.drawLine(x - 1, y - 2, x + w, y - 2);
      graphics.setColor(palette[colorOffset + 15]);
      graphics.drawLine(x - 1, y + h + 1, x + w, y + h + 1);
      graphics.drawLine(x + w + 1, y + h, x + w + 1, y - 1);
      graphics.drawLine(x - 1, y + h - 1, x - 1, y - 1);
      graphics.drawLine(x, y - 1, x + w - 1, y - 1);
   }

   /**
    * Draws a filled panel: the inner area, an outline, then lines along the top and left and along
    * the bottom and right in two further colors.
    */
   public static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
      fillRect(graphics, x + 2, y + 2, w - 3, h - 3, 16777215);
      graphics.setColor(6052956);
      graphics.drawRect(x, y, w - 1, h);
      graphics.setColor(16777215);
      graphics.drawLine(x + 1, y + 1, x + w - 2, y + 1);
      graphics.drawLine(x + 1, y + 2, x + 1, y + h - 1);
      graphics.setColor(13553358);
      graphics.drawLine(x + 2, y + h - 1, x + w - 2, y + h - 1);
      graphics.drawLine(x + w - 2, y + 2, x + w - 2, y + h - 1);
   }

   /**
    * Fills with color and leaves it as the current color; see drawBottomLine.
    */
   public static void fillRect(Graphics graphics, int x, int y, int w, int h, int color) {
      graphics.setColor(color);
      graphics.fillRect(x, y, w, h);
      if (drawBottomLine && h > 0 && w > 0) {
         graphics.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
      }
   }

   /**
    * Paints the part of the view inside the current clip. The clip is narrowed to the view, the
    * background cleared when dirty, a pending scroll restore applied, the scrollbar drawn, and
    * rows redrawn unless cleanPaint shows nothing changed; the focused link is then drawn again
    * over the rows. The caller's clip is put back on every path.
    */
   public final void paint(Graphics graphics) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int clipRight = clipX + clipWidth;
      int clipBottom = clipY + clipHeight;
      int left = Math.max(clipX, leftEdge);
      int top = Math.max(topEdge, clipY);
      int right = Math.min(clipRight, width + leftEdge);
      int bottom = Math.min(clipBottom, height + topEdge);
      if (left < right && top < bottom) {
         try {
            graphics.setClip(left, top, right - left, bottom - top);
            // The background is cleared across the whole view, not just the clip, so the clip is
            // widened for the fill and then put back; a document with keepBackground keeps what is
            // already drawn.
            if (currentDoc != null && graphics != null && dirty && !currentDoc.keepBackground
                  || currentDoc == null && graphics != null && dirty) {
               int savedX = graphics.getClipX();
               int savedY = graphics.getClipY();
               int savedWidth = graphics.getClipWidth();
               int savedHeight = graphics.getClipHeight();
               graphics.setClip(leftEdge, topEdge, width, height);
               int color = graphics.getColor();
               fillRect(graphics, leftEdge, topEdge, width, height, 16777215);
               graphics.setColor(color);
               graphics.setClip(savedX, savedY, savedWidth, savedHeight);
               cleanPaint = false;
            }
            dirty = false;
            // Jump restore only when the page is taller than the view and there is room to scroll
            // to line jumpLine; the view then starts at the top of that line and focus restore is
            // cancelled with -2.
            if (restorePending && jumpLine > 1 && currentDoc != null && currentDoc.totalHeight > height
                  && currentDoc.totalHeight - height > currentDoc.lineBottoms[jumpLine] && restoreMode == modeJumpLine) {
               this.scrollOffset = -currentDoc.lineBottoms[jumpLine - 1];
               restorePending = false;
               restoreMode = 0;
               jumpLine = -1;
               focusedItem = -1;
               restoreFocus = -2;
            } else if (restorePending && restoreMode == modeRestore && currentDoc != null
                  && currentDoc.requestId == requestId
                  && (height - currentDoc.totalHeight <= restoreScroll || -restoreScroll <= height)
                  && currentDoc.linkOffsets != null) {
               // Scroll restore waits until the document is the current request and has link
               // offsets; the offset is clamped between height - totalHeight and 0. Example:
               // height 100, totalHeight 400 and restoreScroll -350 give -300.
               this.scrollOffset = Math.min(0, Math.max(height - currentDoc.totalHeight, restoreScroll));
               restorePending = false;
               restoreMode = 0;
            }
            // The thumb length is the visible share of the track in 10-bit fixed point plus 3, at
            // least an eighth of the height on devices with pointer motion. Example: height 100
            // and totalHeight 400 give (102400 / 400) * 98 >> 10 = 24, so 27. At scrollOffset -150
            // its top is 1024 * 150 / 300 * 73 >> 10 = 36, capped at track - thumb + 1 = 72; at
            // the very bottom the thumb sits at that cap.
            if (currentDoc != null && currentDoc.totalHeight > height && currentDoc.totalHeight > 0) {
               scrollbarShown = true;
               int color = graphics.getColor();
               int savedX = graphics.getClipX();
               int savedY = graphics.getClipY();
               int barHeight = height;
               int barX = Math.max(savedX, width + leftEdge - scrollbarWidth);
               int barY = Math.max(savedY, topEdge);
               int track = barHeight - 2;
               int thumb = Math.max(((barHeight << 10) / currentDoc.totalHeight * track >> 10) + 3,
                     canvasRef.hasPointerMotionEvents() ? height >> 3 : 0);
               int thumbTop;
               if (Math.abs(this.scrollOffset) + height >= currentDoc.totalHeight) {
                  thumbTop = track - thumb + 1;
               } else {
                  thumbTop = Math.min(1024 * Math.abs(this.scrollOffset) / (currentDoc.totalHeight - barHeight)
                        * (barHeight - thumb) >> 10, track - thumb + 1);
               }
               graphics.setColor(themeColors[16]);
               graphics.drawRect(barX, barY, scrollbarWidth - 1, barHeight - 1);
               int[] shades;
               (shades = new int[]{0, 0, 0, 0})[0] = themeColors[21];
               shades[1] = themeColors[22];
               shades[2] = themeColors[23];
               shades[3] = themeColors[24];
               // Four shaded columns from themeColors 21 to 24 start the track, and the rest of
               // its width is filled in the last of them.
               for (int column = 0; column < 4; column++) {
                  graphics.setColor(shades[column]);
                  graphics.drawLine(barX + 1 + column, barY + 1, barX + 1 + column, barY + barHeight - 2);
               }
               fillRect(graphics, barX + 1 + 4, barY + 1, scrollbarWidth - 6, barHeight - 2, graphics.getColor());
               barX++;
               int thumbY = thumbTop + topEdge;
               int thumbRight = barX + scrollbarWidth - 3;
               int thumbBottom = thumbTop + topEdge + Math.max(thumb, 4);
               graphics.setColor(themeColors[16]);
               graphics.drawLine(barX - 1, thumbY, thumbRight + 1, thumbY);
               graphics.drawLine(barX - 1, thumbBottom, thumbRight + 1, thumbBottom);
               graphics.setColor(themeColors[17]);
               graphics.drawLine(barX, thumbY + 1, barX, thumbBottom - 1);
               graphics.drawLine(barX, thumbY + 1, thumbRight, thumbY + 1);
               graphics.setColor(themeColors[18]);
               graphics.drawLine(barX + 1, thumbBottom - 1, thumbRight, thumbBottom - 1);
               graphics.drawLine(thumbRight, thumbBottom - 1, thumbRight, thumbY + 2);
               fillRect(graphics, barX + 1, thumbY + 2, thumbRight - barX - 1, thumbBottom - thumbY - 3, themeColors[19]);
               graphics.setColor(themeColors[20]);
               graphics.drawLine(thumbRight - 1, thumbY + 3, thumbRight - 1, thumbBottom - 2);
               graphics.setColor(color);
               thumbSize = thumb;
               thumbPos = thumbTop;
            } else {
               scrollbarShown = false;
            }
            // Skip the row painting when nothing changed since the last full paint.
            if (currentDoc != null && currentDoc.isMenu || alwaysRedraw || !cleanPaint
                  || paintedScroll != this.scrollOffset || paintedFocus != focusedItem) {
               cleanPaint = false;
            } else {
               cleanPaint = true;
            }
            // A height change always forces a full row paint.
            if (sizeChanged) {
               sizeChanged = false;
               cleanPaint = false;
            }
            marked = false;
            if (currentDoc != null && currentDoc.content != null && currentDoc.lineHeights != null
                  && currentDoc.lineBottoms != null && graphics != null && currentDoc.lineCount > 0 && !cleanPaint) {
               int savedX = graphics.getClipX();
               int savedY = graphics.getClipY();
               int savedWidth = graphics.getClipWidth();
               int savedHeight = graphics.getClipHeight();
               // When the page is taller than the view and the clip reaches the scrollbar, rows
               // are clipped short of it so they do not paint over the bar; the offset is clamped
               // again so a value from before a layout change stays in range.
               if (currentDoc.totalHeight > height) {
                  int barX = width - scrollbarWidth;
                  if (savedX + savedWidth >= barX && savedY + savedHeight >= 0 && barX + scrollbarWidth >= savedX
                        && height >= savedY) {
                     savedWidth = leftEdge + width - savedX - scrollbarWidth;
                  }
                  this.scrollOffset = Math.min(0, Math.max(this.scrollOffset, height - currentDoc.totalHeight));
               }
               // First and last lines meeting the clip; a lastLine of -1 means the clip reaches
               // past the content, so drawing runs to lineCount.
               int firstLine = currentDoc.lineAtY(this.scrollOffset - (savedY - topEdge));
               int lastLine = currentDoc.lineAtY(this.scrollOffset - (savedY - topEdge) - savedHeight);
               if (firstLine == -1) {
                  return;
               }
               if (lastLine == -1) {
                  lastLine = currentDoc.lineCount;
               }
               int firstRowY = this.scrollOffset;
               if (firstLine > 0) {
                  firstRowY += currentDoc.lineBottoms[firstLine - 1];
               }
               // Hit rectangles and the link stack are rebuilt by drawRow in this pass, and focus
               // is applied first so rows know which link to highlight.
               hitRects.removeAllElements();
               linkStackTop = -1;
               if (currentDoc.requestId == requestId) {
                  applyFocus();
               }
               graphics.setClip(savedX, savedY, savedWidth, savedHeight);
               int rowY = firstRowY + topEdge;
               for (int line = firstLine; line <= lastLine; line++) {
                  drawRow(graphics, line, leftEdge, rowY, false, false);
                  rowY += currentDoc.lineHeights[line];
               }
               // Space below the last row inside the clip is cleared.
               if (rowY < savedHeight + savedY) {
                  fillRect(graphics, 0, rowY, width, savedHeight + savedY - rowY, 16777215);
               }
               // Only a paint whose rows reached past the view's height counts as clean, recording
               // the scroll and focus it used.
               if (rowY > height) {
                  cleanPaint = true;
                  paintedScroll = this.scrollOffset;
                  paintedFocus = focusedItem;
               }
               // The focused link is drawn twice more over its visible lines: first the frames
               // (focusPass), then the highlighted text on top of them.
               if (!currentDoc.selectMode && focusLink != -1) {
                  int focusFirst = Math.max(firstLine, currentDoc.linkFirstLine[focusLink]);
                  int focusLast = Math.min(lastLine, currentDoc.linkLastLine[focusLink]);
                  int focusY = this.scrollOffset + topEdge;
                  if (focusFirst > 0) {
                     focusY += currentDoc.lineBottoms[focusFirst - 1];
                  }
                  int frameY = focusY;
                  for (int line = focusFirst; line <= focusLast; line++) {
                     drawRow(graphics, line, leftEdge, frameY, true, true);
                     frameY += currentDoc.lineHeights[line];
                  }
                  for (; focusFirst <= focusLast; focusFirst++) {
                     drawRow(graphics, focusFirst, leftEdge, focusY, true, false);
                     focusY += currentDoc.lineHeights[focusFirst];
                  }
                  return;
               }
               return;
            }
            return;
         } catch (Throwable e1) {
            // An OutOfMemoryError is passed on as a new OutOfMemoryError, while other failures end
            // the paint silently.
            if (e1 instanceof OutOfMemoryError) {
               throw new OutOfMemoryError();
            }
            return;
         } finally {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         }
      }
      // Reached when the clip misses the view.
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   // Draws one line of the page; the overlay pass draws only the focus decorations.
   private void drawRow(Graphics graphics, int line, int x, int y, boolean overlay, boolean focusPass) {
      // Walks the records of one line, from lineStarts[line] up to lineStarts[line + 1]. Each
      // record is a tag char and a payload whose size the tag fixes: form item tags a 2-byte item
      // index, 'D' and 'R' a 4-byte color, 'Y' a 1-byte and 'y' a 2-byte font index, 'z' a 2-byte
      // advance, 'T' a width, a byte length and UTF-8, and link tags a 2-byte length followed by
      // that many skipped bytes. penX moves past every drawn item.
      if (currentDoc != null && currentDoc.content != null && currentDoc.lineStarts != null) {
         int rowLeft = x;
         int fontIndex = -1;
         int pos = currentDoc.lineStarts[line];
         if (!overlay && !currentDoc.isMenu) {
            fillRowBackground(16777215, graphics, x, y, line);
         }
         int penX = x + (paddingLeft + currentDoc.lineIndents[line]);
         do {
            char tag = (char) currentDoc.content[pos];
            pos++;
            int offset = pos;
            // A record counts as selected when it lies inside the focused link's range or, in
            // select mode, when its line lies within the focused link's lines; marked records that
            // part of the focused link was drawn.
            if (focusLink >= 0 && (!currentDoc.selectMode && focusLink < currentDoc.linkOffsets.length
                  && offset >= currentDoc.linkOffsets[focusLink] && offset <= currentDoc.linkEnds[focusLink]
                  || currentDoc.selectMode && line >= currentDoc.linkFirstLine[focusLink]
                  && line <= currentDoc.linkLastLine[focusLink])) {
               marked = true;
               selected = true;
            } else {
               selected = false;
            }
            switch (tag) {
               case '%':
               case 'c':
               case 'i':
               case 'p':
               case 'r':
               case 's':
               case 'u':
               // Form item tags: the item paints itself, except in the overlay pass, which only
               // frames it when focused; '%' items start one pixel further right. Each item pushes
               // its link for the hit rectangle; an 'i' item stays pushed and waits in imageButton
               // for the image record that follows.
               case 'x': {
                  if (currentDoc.selectMode && selected) {
                     fillRowBackground(currentDoc.highlightColor, graphics, penX - paddingLeft, y, line);
                  }
                  int itemIndex = readShort(currentDoc.content, pos);
                  pos += 2;
                  FormItem item = currentDoc.formItems[itemIndex];
                  if (tag == '%') {
                     penX++;
                  }
                  if (overlay) {
                     if (selected && focusPass) {
                        if (tag == 'i') {
                           pendingImageFocus = true;
                        } else {
                           drawFrame(graphics, penX + 2, y + 2 + item.yOffset, item.getHeight() - 4,
                                 item.getWidth() - 4, 0);
                        }
                     }
                  } else {
                     item.paint(graphics, penX, y, currentDoc.lineHeights[line]);
                  }
                  linkStack[++linkStackTop] = currentDoc.linkOffsets[item.linkIndex];
                  if (tag == 'i') {
                     imageButton = item;
                     break;
                  }
                  addHitRect(penX, y, item.getHeight(), currentDoc.lineHeights[line], overlay);
                  linkStackTop--;
                  penX += item.getHeight();
                  selected = false;
                  break;
               }
               case 'D':
                  if (!overlay && !currentDoc.isMenu) {
                     fillRowBackground(readInt(currentDoc.content, pos), graphics, leftEdge, y, line);
                  }
                  pos += 4;
                  break;
               case 'E':
                  selected = false;
                  linkStackTop--;
                  if (linkStackTop < -1) {
                     linkStackTop = -1;
                  }
                  break;
               case 'F':
                  // 'F' skips its 2-byte length, that many bytes and one more byte.
                  pos += readShort(currentDoc.content, pos) + 2 + 1;
                  break;
               case 'I':
               // Image records: two 2-byte fields are skipped, then come the image index and a
               // flag byte; 'I' also carries inline data led by a 4-byte length, which is skipped
               // since the image comes from getImage. Flags: 1 centres in contentWidth, 2 pulls
               // left by paddingLeft, 0x10 aligns right, 0x20 indents by paddingLeft; 4 draws only
               // when not selected, and without 4, flag 8 draws only when selected.
               case 'K': {
                  pos += 2;
                  pos += 2;
                  int imageIndex = readShort(currentDoc.content, pos);
                  pos += 2;
                  byte flags = currentDoc.content[pos];
                  pos++;
                  if (tag == 'I') {
                     int dataLength = readInt(currentDoc.content, pos);
                     pos += 4;
                     pos += dataLength;
                  }
                  Image image;
                  if ((image = currentDoc.getImage(imageIndex)) != null) {
                     if ((flags & 1) != 0) {
                        penX = rowLeft + (contentWidth - image.getWidth() >> 1);
                     } else if ((flags & 2) != 0) {
                        penX -= paddingLeft;
                     }
                     if ((flags & 4) == 0 ? (flags & 8) == 0 || selected : !selected) {
                        if ((flags & 0x10) != 0) {
                           penX = rowLeft + width - image.getWidth();
                        } else if ((flags & 0x20) != 0) {
                           penX = rowLeft + paddingLeft;
                        }
                        int imageY = y + (currentDoc.lineHeights[line] - image.getHeight() >> 1);
                        if (overlay && !currentDoc.selectMode) {
                           if (selected && focusPass || focusPass && pendingImageFocus) {
                              drawFrame(graphics, penX - 1, imageY - 1, image.getWidth() + 2, image.getHeight() + 2,
                                    frameColorOffset());
                              pendingImageFocus = false;
                           }
                        } else if (image != null) {
                           graphics.drawImage(image, penX, imageY, 20);
                        }
                        if (imageButton != null) {
                           selected = false;
                           addHitRect(penX, imageY, imageButton.getWidth(), imageButton.getHeight(), overlay);
                           linkStackTop--;
                           imageButton = null;
                        } else if (!currentDoc.selectMode) {
                           addHitRect(penX, imageY, image.getWidth(), image.getHeight(), overlay);
                        }
                        penX += image.getWidth();
                     }
                  }
                  break;
               }
               case 'J': {
                  int boxWidth = readShort(currentDoc.content, pos);
                  pos += 2;
                  int boxHeight = readShort(currentDoc.content, pos);
                  pos += 2;
                  // 'J' draws an outline box where an image would be; a box larger than 38 in
                  // either size is centred in contentWidth.
                  if (boxWidth > 38 || boxHeight > 38) {
                     penX = rowLeft + (contentWidth - boxWidth >> 1);
                  }
                  graphics.setColor(themeColors[25]);
                  graphics.drawRect(penX, y, boxWidth - 1, boxHeight - 1);
                  if (overlay && !currentDoc.selectMode && (selected && focusPass || focusPass && pendingImageFocus)) {
                     drawFrame(graphics, penX - 1, y - 1, boxWidth + 2, boxHeight + 2, frameColorOffset());
                     pendingImageFocus = false;
                  }
                  if (imageButton != null) {
                     selected = false;
                     addHitRect(penX, y, imageButton.getWidth(), imageButton.getHeight(), overlay);
                     linkStackTop--;
                     imageButton = null;
                  } else if (!currentDoc.selectMode) {
                     addHitRect(penX, y, boxWidth, boxHeight, overlay);
                  }
                  penX += boxWidth;
                  break;
               }
               case 'L':
               case 'P':
               case 'W':
               case 'Z':
               case '^':
               case 'm':
                  // Link starts push their offset. In select mode the whole block of the link's
                  // lines becomes one hit rectangle, and when selected it is highlighted across
                  // the view width in menus and row by row otherwise.
                  linkStack[++linkStackTop] = pos - 1;
                  if (currentDoc.selectMode) {
                     int link = currentDoc.linkIndexAt(pos - 1);
                     int blockHeight = 0;
                     if (link >= 0) {
                        for (int row = currentDoc.linkFirstLine[link]; row <= currentDoc.linkLastLine[link]; row++) {
                           blockHeight += currentDoc.lineHeights[row];
                        }
                     }
                     addHitRect(penX - paddingLeft, y, width, blockHeight, overlay);
                     if (selected) {
                        if (currentDoc.isMenu) {
                           int blockX = penX - paddingLeft;
                           int blockWidth = width;
                           if (scrollbarShown) {
                              blockWidth -= scrollbarWidth;
                           }
                           fillRect(graphics, blockX, y, blockWidth, blockHeight, currentDoc.highlightColor);
                        } else {
                           fillRowBackground(currentDoc.highlightColor, graphics, penX - paddingLeft, y, line);
                        }
                     }
                  }
                  pos += readShort(currentDoc.content, pos) + 2;
                  break;
               case 'R': {
                  int color = readInt(currentDoc.content, pos);
                  pos += 4;
                  graphics.setColor(color);
                  // 'R' draws a rule at y + 1 from penX to the right edge, stopping short of the
                  // scrollbar when it is shown.
                  graphics.drawLine(penX, y + 1, scrollbarShown ? width - scrollbarWidth - 2 : width - 2, y + 1);
                  break;
               }
               case 'T': {
                  int textWidth = readShort(currentDoc.content, pos);
                  pos += 2;
                  int byteLength = readShort(currentDoc.content, pos);
                  pos += 2;
                  int charCount = decodeUtf8(currentDoc.content, pos, byteLength, textChars);
                  pos += byteLength;
                  if (fontIndex != -1 && currentDoc.fonts != null && currentDoc.fonts[fontIndex] != null) {
                     graphics.setFont(currentDoc.fonts[fontIndex]);
                     graphics.setColor(currentDoc.fontColors[fontIndex]);
                     int fontHeight = currentDoc.fonts[fontIndex].getHeight();
                     // A stored width of 255 or more is replaced by the measured width of the
                     // decoded chars.
                     if (textWidth >= 255) {
                        textWidth = currentDoc.fonts[fontIndex].charsWidth(textChars, 0, charCount);
                     }
                     int textY = y + (currentDoc.lineHeights[line] - fontHeight >> 1);
                     // Text is drawn in the base pass when not selected and in the overlay text
                     // pass when selected, so focused text is drawn once over its highlight;
                     // select mode draws in every pass. The highlight uses themeColors 11 when the
                     // focused record has tag 80 and 10 otherwise, with text in 12.
                     if (overlay == selected && !focusPass || currentDoc.selectMode) {
                        int previousColor = rowColor;
                        if (selected) {
                           if (!currentDoc.selectMode) {
                              if (currentDoc.tagAt(focusedItem) == 80) {
                                 rowColor = themeColors[11];
                                 fillRect(graphics, penX - 1, textY, textWidth + 2, fontHeight, themeColors[11]);
                                 graphics.setColor(themeColors[12]);
                              } else {
                                 rowColor = themeColors[10];
                                 fillRect(graphics, penX - 1, textY, textWidth + 2, fontHeight, themeColors[10]);
                                 graphics.setColor(themeColors[12]);
                              }
                           } else {
                              if (!currentDoc.isMenu) {
                                 fillRowBackground(currentDoc.highlightColor, graphics, penX - paddingLeft, textY, line);
                              }
                              graphics.setColor(currentDoc.highlightTextColor);
                           }
                        }
                        // useDrawString draws through a String copy instead of drawChars.
                        if (useDrawString) {
                           graphics.drawString(new String(textChars, 0, charCount), penX, textY, 20);
                        } else {
                           graphics.drawChars(textChars, 0, charCount, penX, textY, 20);
                        }
                        if (selected) {
                           rowColor = previousColor;
                        }
                     }
                     if (!currentDoc.selectMode) {
                        addHitRect(penX, textY, textWidth, fontHeight, overlay);
                     }
                     penX += textWidth;
                  }
                  break;
               }
               case 'Y':
                  // 'Y' and 'y' pick an entry of currentDoc.fonts for the text that follows; text
                  // before any pick is consumed but neither drawn nor advanced past.
                  fontIndex = currentDoc.content[pos] & 0xff;
                  pos++;
                  break;
               case 'h':
                  pos += 2;
                  break;
               case 'y':
                  fontIndex = readShort(currentDoc.content, pos);
                  pos += 2;
                  break;
               case 'z':
                  penX += readShort(currentDoc.content, pos);
                  pos += 2;
                  break;
               default:
                  break;
            }
         } while (currentDoc != null && currentDoc.lineStarts != null && pos < currentDoc.lineStarts[line + 1]);
      }
   }

   // Records a touch area for the innermost link that is not a plain container.
   private void addHitRect(int x, int y, int w, int h, boolean overlay) {
      int link = -1;
      // Walks outward from linkStackTop past records with tags 80 and 90, but always accepts the
      // outermost entry at depth 0. The rectangle is stored only in the base pass and only when
      // the canvas has pointer events.
      for (int depth = this.linkStackTop; depth >= 0; depth--) {
         link = linkStack[depth];
         if (depth == 0 || currentDoc.tagAt(link) != 80 && currentDoc.tagAt(link) != 90) {
            break;
         }
         link = -1;
      }
      if (link != -1 && !overlay && canvasRef.hasPointerEvents()) {
         hitRects.addElement(new int[]{x, y, w, h, link});
      }
   }

   /**
    * Fills the row from x across the view, minus the scrollbar when shown, but no lower than the
    * clip's bottom edge, and remembers the color in rowColor.
    */
   private void fillRowBackground(int color, Graphics graphics, int x, int y, int line) {
      int rowWidth = width;
      if (scrollbarShown) {
         rowWidth -= scrollbarWidth;
      }
      int rowHeight = Math.min(currentDoc.lineHeights[line], graphics.getClipY() + graphics.getClipHeight() - y);
      rowColor = color;
      fillRect(graphics, x, y, rowWidth, rowHeight, color);
   }

   public static void addExtraCommand(Screen screen) {
      if (screen != null && showExtraCommand) {
         screen.addCommand(BrowserCanvas.commands[13]);
      }
   }

   /**
    * Reacts to a state change of a loading document. State 1 records loadTime and starts polling;
    * 5 makes loadingDoc current with focus and scroll reset; 8 sizes popups and restores the
    * preselected option; 9 shows a load error; 10 refreshes commands and forces a full redraw.
    * Synchronized on the view.
    */
   public final synchronized void onDocumentEvent(PageEntry entry) {
      if (entry == null) {
         return;
      }
      switch (entry.state) {
         case 1:
            loadTime = System.currentTimeMillis();
            canvasRef.updateCommands();
            canvasRef.startPolling();
            canvasRef.repaint();
            return;
         case 5:
            currentDoc = loadingDoc;
            updateHistory(false);
            focusedItem = -1;
            scrollOffset = 0;
            if (!entry.isMenu && !entry.internal) {
               return;
            }
            break;
         case 8:
            // In an option list the preselected option is scrolled into view when not even partly
            // visible.
            if (internalPageType(entry.getUrl()) == 118 && entry.linkOffsets != null && entry.selectedIndex > -1
                  && entry.selectedIndex < entry.linkOffsets.length) {
               int offset = entry.linkOffsets[entry.selectedIndex];
               if (!isItemVisible(offset, 1)) {
                  scrollToLine(entry.lineOf(offset));
               }
            }
            // A page no taller than the view gets its background cleared before painting.
            if (entry.totalHeight <= height) {
               dirty = true;
            }
            // The document's selectedIndex becomes the focus to restore, unless focus has already
            // moved away from the first visible item.
            if (entry.selectedIndex != 0 && (focusedItem == -1 || focusedItem == firstVisibleItem())) {
               restoreFocus = entry.selectedIndex;
            }
            switch (internalPageType(entry.getUrl())) {
               // Popup sizing by page type: 66 and 68 sit at the bottom above the soft keys, 67
               // just above canvasRef.menu, and 70 is centred. Example for 70: canvas 176 x 208,
               // soft keys 20, content 100 plus padding 8 and totalHeight 300 give width 108,
               // height 178, leftEdge 34 and topEdge 15.
               case 66:
               case 68:
                  height = Math.min(entry.totalHeight, canvasRef.getHeight() - 4);
                  topEdge = canvasRef.getHeight() - height - 2 - canvasRef.softKeyHeight;
                  width = entry.contentWidth + paddingLeft + paddingRight;
                  if (entry.totalHeight > height) {
                     width += scrollbarWidth;
                  }
                  width = Math.min(width, canvasRef.getWidth() - 2);
                  leftEdge = 0;
                  dirty = false;
                  break;
               case 67:
                  height = Math.min(entry.totalHeight, canvasRef.getHeight() - 4);
                  topEdge = Math.min(canvasRef.menu.topEdge - 14,
                        canvasRef.getHeight() - height - 2 - canvasRef.softKeyHeight);
                  topEdge = Math.max(topEdge, 2);
                  width = entry.contentWidth + paddingLeft + paddingRight;
                  if (entry.totalHeight > height) {
                     width += scrollbarWidth;
                  }
                  width = Math.min(width, canvasRef.getWidth() - 4);
                  leftEdge = Math.min(leftEdge, canvasRef.getWidth() - width - 10);
                  leftEdge = Math.max(leftEdge, 2);
                  dirty = true;
                  break;
               case 70:
                  width = Math.max(64, entry.contentWidth + paddingLeft + paddingRight);
                  height = Math.min(entry.totalHeight, canvasRef.getHeight() - canvasRef.softKeyHeight - 10);
                  leftEdge = canvasRef.getWidth() - width >> 1;
                  topEdge = canvasRef.getHeight() - height >> 1;
                  dirty = true;
                  break;
               default:
                  break;
            }
            canvasRef.updateCommands();
            canvasRef.repaint();
            return;
         case 9:
            canvasRef.showError(BrowserCanvas.getString(62));
            return;
         case 10:
            canvasRef.updateCommands();
            dirty = true;
            canvasRef.redraw();
            canvasRef.repaint();
            break;
         default:
            return;
      }
   }

   // Reads the saved focus (0) or scroll offset (1) of a history entry.
   private int getHistoryValue(int field, int index) {
      try {
         byte[] entry = (byte[]) history.elementAt(index);
         if (field == 0) {
            return readShort(entry, 0);
         }
         if (field != 1) {
            return -1;
         }
         return readShort(entry, 2);
      } catch (Exception e1) {
         return -1;
      }
   }

   /**
    * Waits up to millis ms on monitor, or until notified when millis is 0; interruption and other
    * failures return early.
    */
   public static void waitOn(Object monitor, int millis) {
      try {
         synchronized (monitor) {
            monitor.wait(millis);
         }
      } catch (Exception e1) {
      }
   }

   /**
    * Shows currentDoc: commands are refreshed, focus applied and the pending restore focus dropped
    * so later paints do not move it again; with delayedRefresh a TimedTask with code 17 runs after
    * 4 seconds.
    */
   public final void showDocument() {
      canvasRef.updateCommands();
      applyFocus();
      restoreFocus = -1;
      cleanPaint = false;
      canvasRef.repaint();
      if (delayedRefresh && canvasRef.display != null && canvasRef.timer != null) {
         canvasRef.timer.schedule(new TimedTask(canvasRef, 17), 4000L);
      }
   }

   // Internal pages use "o:" followed by a single type character.
   public static final int internalPageType(String url) {
      // Example: "o:A" gives 65, while "o:" alone or any other URL gives -1.
      if (url != null && url.length() > 2 && url.startsWith("o:")) {
         return url.charAt(2);
      }
      return -1;
   }

   /**
    * True for bare and valued keys alike, including an empty value.
    */
   public static boolean hasParam(String params, String key) {
      if (getParam(params, key) != null) {
         return true;
      }
      return false;
   }

   /**
    * Wakes one thread waiting on monitor; failures are ignored.
    */
   public static void notifyOn(Object monitor) {
      try {
         synchronized (monitor) {
            monitor.notify();
         }
      } catch (Throwable e1) {
      }
   }

   /**
    * Reads a reader's fixed header, 35 bytes then a UTF title, storing fields in view slots and
    * dropping some. It must come before readTag, which reads headerText for tags 99 and 114.
    */
   public final void readHeader() throws IOException {
      linkStackTop = inputStream.readInt();
      thumbSize = inputStream.readUnsignedShort();
      inputStream.readUnsignedShort();
      pressRepeatY = inputStream.readUnsignedShort();
      jumpLine = inputStream.readUnsignedShort();
      inputStream.readUnsignedShort();
      inputStream.readInt();
      paddingLeft = inputStream.readUnsignedShort();
      width = inputStream.readUnsignedShort();
      thumbPos = inputStream.readUnsignedShort();
      inputStream.readUnsignedShort();
      paddingRight = inputStream.readUnsignedShort();
      restoreMode = inputStream.readUnsignedShort();
      contentWidth = inputStream.readByte();
      restoreScroll = inputStream.readUnsignedShort();
      inputStream.readUnsignedShort();
      headerText = inputStream.readUTF();
   }

   /**
    * Makes a reader over stream: the first byte is read and dropped, dirty is set to mean more
    * tags may follow, and buffers for text tags are allocated. An IOException from the first read
    * is rethrown unchecked.
    */
   public PageView(InputStream stream) {
      try {
         dirty = true;
         readBuffer = new byte[1536];
         inputStream = new DataInputStream(stream);
         inputStream.readUnsignedByte();
         decodeBuffer = new char[512];
      } catch (Throwable undeclared) {
         throw rethrow(undeclared);
      }
   }

   /**
    * Builds a displayed view at (x, y). It also sets the static canvasRef, so the last view built
    * decides which canvas the static helpers use. restorePending starts true so the first paint
    * may apply a restored scroll, and contentWidth leaves room for the scrollbar.
    */
   public PageView(BrowserCanvas canvas, int viewWidth, int viewHeight, int x, int y, int padLeft, int padRight) {
      focusedItem = -1;
      previousFocus = -1;
      history = new Vector(10);
      historyIndex = -1;
      historyCursor = -1;
      linkStack = new int[20];
      hitRects = new Vector();
      pressRepeatY = -1;
      restorePending = true;
      jumpLine = -1;
      canvasRef = canvas;
      width = viewWidth;
      setHeight(viewHeight);
      leftEdge = x;
      topEdge = y;
      paddingLeft = padLeft;
      paddingRight = padRight;
      contentWidth = width - scrollbarWidth;
      if (textChars == null) {
         textChars = new char[512];
      }
   }

   /**
    * Submits the form of item straight away when the item is marked autoSubmit, going to its href
    * with entry.address passed along.
    */
   public static void submitOnChange(FormItem item, PageEntry entry) {
      if (item != null && entry != null) {
         if (item.autoSubmit) {
            String query = buildQueryString(entry.formItems, item);
            canvasRef.navigate(item.href, entry.address, query);
         }
      }
   }

   /**
    * Derives the steps from the new height: an eighth for scrollStep, a quarter for focusStep, and
    * the height minus a label line and 4 for pageStep. Example: height 200 with a 14-pixel label
    * font gives 25, 50 and 182. An unchanged height does nothing.
    */
   public final void setHeight(int newHeight) {
      if (newHeight != height) {
         height = newHeight;
         scrollStep = height >> 3;
         focusStep = height >> 2;
         pageStep = height - BrowserCanvas.fontHeight(BrowserCanvas.labelFont) - 4;
         sizeChanged = true;
      }
   }

   /**
    * tryOpen gets up to 4 attempts. onLowMemory is told the attempt number after each failure,
    * including the last, and the error message is shown only after all 4 have failed.
    */
   public final void open(String url, boolean reload, boolean addToHistory, String referer, String postData, byte[] body) {
      // Internal pages other than the start page (type 65) drop any restore mode.
      if (internalPageType(url) != -1 && internalPageType(url) != 65) {
         restoreMode = 0;
      }
      // Feed URLs that change a subscription or reload a feed are opened without a history entry
      // of their own.
      if (stripMethodPrefix(url).startsWith("feed:unsubscribe") || stripMethodPrefix(url).startsWith("feed:subscribe")
            || stripMethodPrefix(url).startsWith("feed:reload") || stripMethodPrefix(url).startsWith("feed:") && reload) {
         skipHistory = true;
      }
      // The current entry keeps the scroll and focus at the moment of leaving, for coming back
      // later.
      saveHistoryState();
      boolean opened = false;
      for (int attempt = 0; attempt <= 3 && !(opened = tryOpen(url, reload, addToHistory, referer, postData, body)); attempt++) {
         canvasRef.onLowMemory(attempt);
      }
      if (!opened) {
         canvasRef.updateCommands();
         canvasRef.showError(BrowserCanvas.getString(63));
         if (!testMode) {
            canvasRef.showStart();
         }
      }
   }

   /**
    * True while loadingDoc is in state 1, 2, 3, 5 or 6; state 8 and a null loadingDoc count as
    * idle.
    */
   public final boolean isLoading() {
      if (loadingDoc != null && (loadingDoc.state == 1 || loadingDoc.state == 2 || loadingDoc.state == 3
            || loadingDoc.state == 5 || loadingDoc.state == 6)) {
         return true;
      }
      return false;
   }

   /**
    * Cancels and forgets a load that has not reached state 8; with report, an error built from
    * strings 100, 37 and 9 with code t240 is shown. Commands are refreshed in every case.
    */
   public final void cancelLoading(boolean report) {
      if (loadingDoc != null && loadingDoc.state != 8) {
         loadingDoc.cancel();
         loadingDoc = null;
         if (report) {
            canvasRef.showError(new StringBuffer()
                  .append(formatString(100, new StringBuffer().append(BrowserCanvas.getString(37)).append(" > ")
                        .append(BrowserCanvas.getString(9)).toString()))
                  .append(" (Error: t").append(240).append(")").toString());
         }
      }
      canvasRef.updateCommands();
   }

   /**
    * Reopens the current page past the cache with its address, post data and body (info[13]);
    * modeRestore with the present scroll and focus puts the view back where it was.
    */
   public final void reload() {
      if (currentDoc == null) {
         return;
      }
      restoreMode = modeRestore;
      restoreScroll = scrollOffset;
      restoreFocus = focusLink;
      open(currentDoc.getUrl(), true, false, currentDoc.address, currentDoc.getPostData(), (byte[]) currentDoc.info[13]);
   }

   /**
    * One attempt to open url, returning false on any Throwable after releasing images of other
    * documents, so open can retry after freeing memory. The current document first stores its
    * scroll and focus, is detached and, with cachePages, cached. A cached page without post data,
    * or pendingDoc, is reused; otherwise a new PageEntry runs on a thread or, for internal "o:"
    * URLs, is written here and shown.
    */
   private boolean tryOpen(String url, boolean reload, boolean addToHistory, String referer, String postData, byte[] body) {
      boolean opened = false;
      PageEntry doc = null;
      try {
         if (this.currentDoc != null) {
            this.currentDoc.savedScroll = scrollOffset;
            this.currentDoc.savedFocus = focusLink;
            this.currentDoc.detach();
         }
         // A running load is cancelled unless keepLoading lets it go on.
         if (!keepLoading) {
            cancelLoading(false);
         }
         if (cachePages) {
            canvasRef.addEntry(this.currentDoc);
         }
         // The feed management page is never kept in the cache.
         if (stripMethodPrefix(url).startsWith("feed:manage")) {
            canvasRef.entries.removeElement(this.currentDoc);
         }
         // Only requests without post data that are not reloads can come from the cache;
         // pendingDoc takes precedence except when opening another option list.
         boolean cached = postData == null && cachePages && !reload && (doc = canvasRef.findEntry(url, url)) != null;
         boolean pending;
         doc = (pending = pendingDoc != null && internalPageType(url) != 118) ? pendingDoc : doc;
         restorePending = true;
         // Every attempt gets a new request id, so a document from an older attempt no longer
         // matches in paint.
         requestId++;
         // Restore values: history navigation takes them from the entry at historyCursor, a reused
         // document from its own saved fields, and a new page starts at the top unless reloading,
         // where reload has already set them.
         if (!pending && (!cached || historyNavigation)) {
            if (historyNavigation) {
               restoreScroll = getHistoryValue(1, historyCursor);
               restoreFocus = getHistoryValue(0, historyCursor);
               restoreMode = modeRestore;
            } else if (!reload) {
               restoreScroll = 0;
            }
         } else {
            restoreScroll = doc.savedScroll;
            restoreFocus = doc.savedFocus;
            restoreMode = modeRestore;
         }
         if (!pending && !cached) {
            this.loadingDoc = new PageEntry(canvasRef, this, url, referer, postData, body);
            (doc = this.loadingDoc).requestId = requestId;
            doc.addToHistory = addToHistory;
            PageEntry loading = this.loadingDoc;
            loading.reloading = reload;
            PageView view = null;
            String pageUrl;
            // An empty URL opens the home page.
            if ((pageUrl = loading.getUrl()) == null || pageUrl.length() == 0) {
               pageUrl = homeUrl;
            }
            int pageType;
            if ((pageType = internalPageType(pageUrl)) == -1) {
               new Thread(loading).start();
            } else {
               // Internal pages are generated locally instead of being fetched.
               loading.internal = true;
               loading.running = false;
               DirectoryListing dir = directory;
               int focusedLink = -1;
               // Link index under the focus of the page being left, used by the bookmark menus
               // below.
               if (loading.canvas.page != null && loading.canvas.page.currentDoc != null) {
                  focusedLink = loading.canvas.page.currentDoc.linkIndexAt(loading.canvas.page.focusedItem);
               }
               try {
                  // Start page: a URL form with field "q", the logo record sized to at least one
                  // text line, a search form, the bookmarks and, when there is history, a link to
                  // it followed by up to three recent pages.
                  if (pageType == 65) {
                     loading.begin(false);
                     loading.setTitle(clientName);
                     loading.startPage = true;
                     loading.writeByte(86);
                     loading.writeByte(70);
                     loading.writeString("goto:///");
                     loading.writeByte(0);
                     loading.writeString("");
                     loading.writeByte(120);
                     loading.writeByte(3);
                     loading.writeString("q");
                     loading.writeString("");
                     loading.writeByte(102);
                     loading.writeStyle(true, 5, 3);
                     int textHeight = BrowserCanvas.fontHeight(BrowserCanvas.labelFont);
                     // The logo is loaded once: a stored image from record store "b" first; when
                     // that record exists but does not decode, the stored provider and ids are
                     // dropped, the default provider restored and logoReset set, and the built-in
                     // logo is used.
                     if (logoImages[0] == null) {
                        Image image = null;
                        byte[] data;
                        if (logoRecordId != -1 && (image = (data = readRecord(logoRecordId, "b")) != null && data.length > 0
                              ? Image.createImage(data, 0, data.length) : null) == null) {
                           logoMetaRecordId = -1;
                           logoRecordId = -1;
                           searchProvider = getSearchEngine();
                           logoReset = true;
                        }
                        if (image == null) {
                           image = loadDefaultLogo();
                        }
                        logoImages[0] = image;
                     }
                     int logoWidth = logoImages[0].getWidth();
                     int logoHeight = Math.max(textHeight, logoImages[0].getHeight());
                     // The logo goes in as a raw record: tag 75, width, height, a fixed image
                     // index and flags 0x20, which drawRow reads as an indent by paddingLeft.
                     loading.out.write(75);
                     loading.out.writeShort(logoWidth);
                     loading.out.writeShort(logoHeight);
                     loading.out.writeShort(32764);
                     loading.out.writeByte(32);
                     loading.writeByte(66);
                     loading.writeByte(118);
                     loading.writeByte(118);
                     loading.writeByte(70);
                     loading.writeString("search:///-1");
                     loading.writeByte(0);
                     loading.writeString("");
                     loading.writeByte(120);
                     loading.writeByte(0);
                     loading.writeString("q");
                     loading.writeString("");
                     loading.writeByte(102);
                     loading.writeByte(86);
                     loading.writeBookmarks(true);
                     if (loading.view != null) {
                        int size = historyDocs.size();
                        int shown = Math.min(3, size);
                        if (size > 0) {
                           loading.writeByte(118);
                           loading.writeByte(118);
                           loading.writeByte(118);
                           loading.writeTitle(new StringBuffer().append(BrowserCanvas.getString(17)).append("...").toString(),
                                 BrowserCanvas.getInternalUrl(87));
                           for (int index = 0; index < shown; index++) {
                              loading.writeHistoryEntry(null, (Object[]) historyDocs.elementAt(index), false, true, -1, 32, true);
                           }
                           loading.writeByte(66);
                        }
                     }
                     view = loading.buildView();
                  } else if (pageType == 66) {
                     // Page types 66, 68 and 67 are menus built from addMenuItem calls.
                     loading.beginMenu();
                     loading.addMenuItem(81, 42, 49, false);
                     loading.addMenuItem(65, 49, 52, false);
                     loading.addMenuItem(97, 7, 50, false);
                     loading.addMenuItem(67, 37, 95, false);
                     loading.addMenuItem(79, 10, 95, false);
                     view = loading.buildView();
                  } else if (pageType == 68) {
                     loading.beginMenu();
                     loading.skipCache = true;
                     // inRange is 1 when the directory has not changed and the focused link
                     // indexes one of its entries.
                     int inRange = 1 & (dir == directory && focusedLink >= 0 && focusedLink < dir.entries.size() ? 1 : 0);
                     if (dir.movePending) {
                        loading.addMenuItem(25168, 162, 95, false);
                        loading.addMenuItemSeparator();
                     }
                     loading.addMenuItem(101, 47, 32, false);
                     int link;
                     // flagged is 1 when the focused link's bookmark has flag 2; then, or with no
                     // link, the next two items get true. The move items get true at the ends of
                     // the list, where entryIndex finds no neighbour.
                     int flagged = (link = loading.canvas.page.currentDoc.linkIndexAt(loading.canvas.page.focusedItem)) != -1
                           && PageEntry.hasFlag(getBookmark(link), 2) ? 1 : 0;
                     loading.addMenuItem(153, 159, 95, false);
                     loading.addMenuItem(102, 16, 32, link == -1 || flagged == 1);
                     loading.addMenuItem(100, 15, 32, link == -1 || flagged == 1);
                     loading.addMenuItemSeparator();
                     loading.addMenuItem(25197, 164, 95, focusedLink == -1 || inRange == 0);
                     loading.addMenuItem(98, 31, 32, dir.entryIndex(link) == -1 || dir.entryIndex(link - 1) == -1);
                     loading.addMenuItem(99, 32, 32, dir.entryIndex(link) == -1 || dir.entryIndex(link + 1) == -1);
                     view = loading.buildView();
                  } else if (pageType == 67) {
                     loading.beginMenu();
                     if (loading.canvas.page.canGoForward()) {
                        loading.addMenuItem(83, 33, 35, false);
                     }
                     if (loading.canvas.page != null && loading.canvas.page.currentDoc != null
                           && !loading.canvas.page.currentDoc.isInternal()) {
                        loading.addMenuItem(77, 48, 54, loading.canvas.page.currentDoc.isInternal());
                        loading.addMenuItem(90, 8, 55, false);
                        loading.addMenuItem(84, 5, 48, false);
                     }
                     loading.addMenuItem(87, 17, 53, false);
                     loading.addMenuItem(73, 9, 56, false);
                     loading.addMenuItem(74, 36, 95, false);
                     view = loading.buildView();
                  } else {
                     // The remaining internal types are dialogs.
                     loading.isDialog = true;
                     if (pageType == 89) {
                        view = loading.buildStatusView();
                     } else if (pageType == 74) {
                        loading.leftCommand = BrowserCanvas.commands[17];
                        loading.rightCommand = BrowserCanvas.commands[4];
                        loading.wrapFocus = true;
                        loading.begin(false);
                        loading.setTitle(BrowserCanvas.getString(36));
                        loading.writeTitle(BrowserCanvas.getString(36), null);
                        loading.writeLink(BrowserCanvas.getInternalUrl(75), BrowserCanvas.getString(61));
                        loading.writeByte(66);
                        loading.writeLink(BrowserCanvas.getInternalUrl(76), BrowserCanvas.getString(30));
                        loading.writeByte(66);
                        if (helpUrl != null && helpUrl.length() > 0) {
                           loading.writeLink(helpUrl, BrowserCanvas.getString(19));
                           loading.writeByte(66);
                        }
                        // The report link carries screen size, memory figures, the platform name,
                        // the most recent internal URL in history and the device model, each
                        // percent-encoded with reserved chars escaped.
                        if (reportUrl != null && reportUrl.length() > 0) {
                           String lastUrl = "";
                           for (int index = loading.view.historyIndex; index >= 0; index--) {
                              if (internalPageType(loading.view.getHistoryUrl(index)) != -1) {
                                 lastUrl = loading.view.getHistoryUrl(index);
                                 break;
                              }
                           }
                           StringBuffer buffer;
                           (buffer = new StringBuffer(reportUrl)).append("?w=").append(loading.canvas.getWidth())
                                 .append("&h=").append(loading.canvas.getHeight()).append("&m=").append(memoryEstimate)
                                 .append("&ma=").append(memoryAvailable).append("&pl=").append(urlEncode(platformName, true, true))
                                 .append("&url=").append(urlEncode(lastUrl, true, true)).append("&mo=")
                                 .append(urlEncode(new StringBuffer().append("device.model: ")
                                 .append(getSystemProperty("device.model")).toString(), true, true));
                           loading.writeLink(buffer.toString(), BrowserCanvas.getString(79));
                        }
                        loading.writeByte(66);
                        loading.writeLink(BrowserCanvas.getInternalUrl(89), BrowserCanvas.getString(2));
                        view = loading.buildView();
                     } else if (pageType == 75) {
                        loading.leftCommand = BrowserCanvas.commands[17];
                        loading.rightCommand = BrowserCanvas.commands[4];
                        loading.begin(false);
                        loading.setTitle(BrowserCanvas.getString(61));
                        loading.writeTitle(BrowserCanvas.getString(61), null);
                        loading.writeServerList();
                        view = loading.buildView();
                     } else if (pageType == 76) {
                        loading.keepBackground = false;
                        loading.isMenu = false;
                        loading.begin(false);
                        loading.leftCommand = BrowserCanvas.commands[17];
                        loading.rightCommand = BrowserCanvas.commands[4];
                        loading.setTitle(BrowserCanvas.getString(30));
                        loading.writeTitle(BrowserCanvas.getString(30), null);
                        loading.writeShortcut(49, 42);
                        loading.writeShortcut(50, 7);
                        loading.writeShortcut(51, 60);
                        loading.writeShortcut(52, 49);
                        loading.writeShortcut(53, 17);
                        loading.writeShortcut(54, 48);
                        loading.writeShortcut(55, 8);
                        loading.writeShortcut(56, 9);
                        loading.writeShortcut(48, 5);
                        loading.writeShortcut(35, 33);
                        loading.writeByte(66);
                        loading.writeByte(66);
                        view = loading.buildView();
                     } else if (pageType == 77) {
                        loading.leftCommand = BrowserCanvas.commands[17];
                        loading.rightCommand = BrowserCanvas.commands[4];
                        PageEntry shown = loading.view.currentDoc;
                        Object[] info = loading.view.currentDoc.info;
                        loading.begin(false);
                        loading.setTitle(BrowserCanvas.getString(48));
                        loading.writeTitle(BrowserCanvas.getString(73), null);
                        loading.writeField(BrowserCanvas.getString(87), (String) info[1]);
                        loading.writeField(BrowserCanvas.getString(82),
                              stripMethodPrefix(shown.address != null && shown.address.length() > 0 ? shown.address : shown.getUrl()));
                        // A page icon goes in as a raw 12 x 12 image record with its bytes inline;
                        // without one a dash is shown.
                        byte[] icon = (byte[]) info[2];
                        loading.writeText(new StringBuffer().append(BrowserCanvas.getString(74)).append(": ").toString(), 1);
                        if (icon != null) {
                           loading.out.write(73);
                           loading.out.writeShort(12);
                           loading.out.writeShort(12);
                           loading.out.writeShort(icon.length);
                           loading.out.writeShort(0);
                           loading.out.writeByte(0);
                           loading.out.write(icon);
                        } else {
                           loading.writeText("-", 0);
                        }
                        loading.writeByte(66);
                        loading.writeField(BrowserCanvas.getString(75), formatSize(shown.size));
                        loading.writeField(BrowserCanvas.getString(76),
                              new StringBuffer().append(info[5]).append("/").append(info[6]).toString());
                        loading.writeTitle(BrowserCanvas.getString(77), null);
                        loading.writeField(BrowserCanvas.getString(78), BrowserCanvas.getString(12));
                        view = loading.buildView();
                     } else if (pageType == 97) {
                        // Bookmark list: the info of the page being left is kept in savedPageInfo
                        // unless it is internal, and page 101 prefills a new bookmark from it.
                        loading.layoutMode = 1;
                        if (loading.view.currentDoc != null && !loading.view.currentDoc.isInternal()) {
                           loading.view.savedPageInfo = loading.view.currentDoc.info;
                        } else {
                           loading.view.savedPageInfo = null;
                        }
                        loading.leftCommand = BrowserCanvas.commands[2];
                        loading.rightCommand = BrowserCanvas.commands[4];
                        loading.begin(false);
                        loading.setTitle(BrowserCanvas.getString(7));
                        dir.selection = new Vector(0);
                        dir.browsing = true;
                        if (dir == directory) {
                           loading.writeBookmarks(false);
                        }
                        if (!dir.entries.isEmpty()) {
                           loading.wrapFocus = true;
                        }
                        view = loading.buildView();
                     } else if (pageType == 90) {
                        view = loading.buildBookmarkEditor(directory, loading.view.currentDoc.info, -1);
                     } else if (pageType == 101) {
                        Object[] info = null;
                        if (loading.view.currentDoc != null && loading.view.savedPageInfo != null) {
                           info = loading.view.savedPageInfo;
                        }
                        view = loading.buildBookmarkEditor(directory, info, -1);
                     } else if (pageType == 102) {
                        DirectoryListing current = directory;
                        Object[] info = null;
                        // editedType is taken from the focused entry only when not already set;
                        // type 4 or a read-only directory opens the folder form instead of the
                        // bookmark editor.
                        if (current.editedType == -1) {
                           info = current.getEntry(focusedLink);
                           current.editedType = PageEntry.typeOf(info);
                        }
                        if (current.editedType != 4 && !current.readOnly) {
                           view = loading.buildBookmarkEditor(current, info, focusedLink);
                        } else {
                           view = loading.buildFolderForm(current, info, focusedLink);
                        }
                     } else if (pageType == 153) {
                        view = loading.buildFolderForm(directory, null, -1);
                     } else if (pageType == 87) {
                        loading.historyMode = 2;
                        loading.leftCommand = BrowserCanvas.commands[9];
                        loading.rightCommand = BrowserCanvas.commands[4];
                        loading.wrapFocus = true;
                        loading.begin(false);
                        loading.setTitle(BrowserCanvas.getString(17));
                        if (loading.view != null) {
                           loading.view.restoreMode = modeRestore;
                           int size = historyDocs.size();
                           for (int index = 0; index < size; index++) {
                              loading.writeHistoryEntry(null, (Object[]) historyDocs.elementAt(index), true, false, index, 32, true);
                           }
                        }
                        view = loading.buildView();
                     } else if (pageType == 73) {
                        loading.historyMode = 2;
                        loading.leftCommand = BrowserCanvas.commands[7];
                        loading.rightCommand = BrowserCanvas.commands[11];
                        loading.wrapFocus = true;
                        String form;
                        // With post data this page is the settings form's submission: flags I, H
                        // and A are presence checks, and F sets fontSize when it is 0, 8 or 16
                        // (anything else gives 8) and turns fontAuto off. A new font size rebuilds
                        // the canvas and reopens the home page; otherwise the view goes back.
                        // Either way nothing is shown for this URL.
                        if ((form = loading.getPostData()) != null) {
                           showImages = hasParam(form, "I");
                           boolean fontChanged = false;
                           String fontValue;
                           if ((fontValue = getParam(form, "F")) != null) {
                              int requested = Integer.parseInt(fontValue);
                              int size = 8;
                              if (requested == 0 || requested == 8 || requested == 16) {
                                 size = requested;
                              }
                              if (fontSize != size) {
                                 fontChanged = true;
                                 fontSize = size;
                              }
                              fontAuto = false;
                           }
                           headerOption = hasParam(form, "H");
                           smoothScroll = hasParam(form, "A");
                           canvasRef.clearCache();
                           if (fontChanged) {
                              loading.canvas.resetView();
                              loading.view.historyIndex = 0;
                              loading.view.historyCursor = 0;
                              logoImages[0] = null;
                              loading.canvas.initCommands();
                              loading.canvas.rebuildMenus();
                              loading.canvas.openUrl(homeUrl);
                              view = null;
                           } else {
                              loading.view.goBack(false);
                              view = null;
                           }
                        } else {
                           loading.begin(false);
                           loading.setTitle(BrowserCanvas.getString(9));
                           loading.writeTitle(BrowserCanvas.getString(115), null);
                           loading.writeByte(70);
                           loading.writeString(BrowserCanvas.getInternalUrl(73));
                           loading.writeByte(0);
                           loading.writeString("");
                           loading.writeCheckbox("I", 14, showImages);
                           loading.writeByte(86);
                           loading.writeCheckbox("H", 83, headerOption);
                           loading.writeText(BrowserCanvas.getString(84), 4);
                           loading.writeByte(86);
                           loading.writeCheckbox("A", 112, smoothScroll);
                           // Packed font sizes, one per byte; 255 marks an unused slot.
                           int sizes = 268437759;
                           // When the medium and small system fonts (sizes 0 and 8) share a
                           // height, the size choice is left out.
                           if (Font.getFont(0, 0, 0).getHeight() == Font.getFont(0, 0, 8).getHeight()) {
                              sizes = -63233;
                           }
                           if (sizes != -63233) {
                              loading.writeByte(86);
                              loading.writeText(new StringBuffer().append(BrowserCanvas.getString(117)).append(": ").toString(), 0);
                              loading.writeByte(62);
                              loading.writeByte(115);
                              loading.writeString("F");
                              loading.writeByte(0);
                              loading.writeShort(3);
                              // Each of four slots takes the low byte and shifts the rest down;
                              // slots holding 255 are skipped but still advance the label index
                              // 108 + slot. The checked flag is (d | -d) >>> 31 ^ 1 with d =
                              // fontSize - size: any nonzero d gives 1 ^ 1 = 0, and d = 0 gives 0
                              // ^ 1 = 1.
                              int slot = 0;
                              while (slot < 4) {
                                 int size = sizes & 0xff;
                                 sizes >>= 8;
                                 if (size == 255) {
                                    slot++;
                                    continue;
                                 }
                                 loading.writeByte(111);
                                 loading.writeString(BrowserCanvas.getString(slot + 108));
                                 loading.writeString(String.valueOf(size));
                                 int difference = fontSize - size;
                                 loading.writeByte((difference | -difference) >>> 31 ^ 1);
                                 slot++;
                              }
                              loading.writeByte(66);
                           }
                           loading.writeByte(86);
                           loading.writeTitle(BrowserCanvas.getString(52), null);
                           loading.writeByte(86);
                           loading.writeLink(BrowserCanvas.getInternalUrl(80),
                                 new StringBuffer().append(BrowserCanvas.getString(67)).append("...").toString());
                           loading.writeByte(102);
                           loading.writeByte(66);
                           view = loading.buildView();
                        }
                     } else if (pageType == 78) {
                        // Shows the recorded page bytes in canvas.recordBuffer through a reader,
                        // or nothing when there are none.
                        if (loading.canvas.recordBuffer != null) {
                           view = new PageView(new ByteArrayInputStream(loading.canvas.recordBuffer.toByteArray(), 0,
                                 loading.canvas.recordBuffer.toByteArray().length));
                        } else {
                           view = null;
                        }
                     } else if (pageType == 106) {
                        loading.isDeletable = true;
                        view = loading.buildConfirmation();
                     } else if (pageType == 103) {
                        loading.isClearAll = true;
                        view = loading.buildConfirmation();
                     } else if (pageType == 105) {
                        loading.smsMode = true;
                        loading.leftCommand = BrowserCanvas.commands[5];
                        loading.rightCommand = BrowserCanvas.commands[6];
                        loading.begin(false);
                        loading.setTitle("SMS");
                        loading.writeTitle("SMS", null);
                        loading.writeText(null, 0);
                        loading.writeByte(66);
                        view = loading.buildView();
                     } else if (pageType == 72) {
                        loading.historyMode = 2;
                        loading.skipCache = true;
                        loading.leftCommand = BrowserCanvas.commands[10];
                        loading.rightCommand = testMode && useOkCommand ? BrowserCanvas.commands[11] : BrowserCanvas.commands[13];
                        loading.begin(false);
                        loading.setTitle(BrowserCanvas.getString(67));
                        if (serverCheckState == 3) {
                           loading.writeText(BrowserCanvas.getString(136), 1);
                           loading.writeByte(86);
                        }
                        loading.writeText(BrowserCanvas.getString(139), 0);
                        loading.writeByte(86);
                        loading.writeByte(86);
                        loading.writeText(BrowserCanvas.getString(140), 12);
                        view = loading.buildView();
                     } else if (pageType == 118) {
                        FormItem select = loading.view.activeSelect;
                        String title = BrowserCanvas.getString(44);
                        loading.historyMode = 2;
                        if (select.multiple) {
                           loading.leftCommand = BrowserCanvas.commands[10];
                        } else {
                           loading.leftCommand = BrowserCanvas.commands[1];
                        }
                        loading.rightCommand = BrowserCanvas.commands[4];
                        loading.selectedIndex = 0;
                        for (int index = 0; index < select.optionCount; index++) {
                           if (select.initialChecked[index]) {
                              loading.selectedIndex = (byte) index;
                              break;
                           }
                        }
                        loading.wrapFocus = true;
                        loading.selectMode = true;
                        loading.highlightColor = 13421772;
                        loading.highlightTextColor = 0;
                        loading.layoutMode = 4;
                        loading.begin(false);
                        loading.setTitle(title);
                        int index = 0;
                        while (index < select.optionCount && index <= 370) {
                           String label;
                           if ((label = select.optionLabels[index]) == null || label.length() == 0) {
                              label = "-";
                           }
                           if (select.multiple) {
                              loading.writeByte(99);
                              loading.writeShort(index);
                              loading.writeString(select.optionLabels[index]);
                              loading.writeString(select.optionValues[index]);
                              loading.writeByte(select.initialChecked[index] ? 1 : 0);
                              loading.writeText(label, 0);
                              loading.writeByte(66);
                              index++;
                              continue;
                           }
                           loading.writeByte(76);
                           loading.writeString(new StringBuffer().append("fcb://").append(select.index).append("/")
                                 .append(String.valueOf(index)).toString());
                           loading.writeText(label, 0);
                           loading.writeByte(69);
                           loading.writeByte(66);
                           index++;
                        }
                        view = loading.buildView();
                     } else if (pageType == 108) {
                        // Clears both traffic counters before showing the status page.
                        trafficTotal = 0L;
                        trafficSession = 0L;
                        canvasRef.clearCache();
                        view = loading.buildStatusView();
                     } else if (pageType == 80) {
                        loading.historyMode = 2;
                        loading.skipCache = true;
                        // With state = serverCheckState - 1, (state | -state) >>> 31 is 0 only
                        // while the check runs (state 0), so that picks commands[17] and any other
                        // state commands[17 - 7] = commands[10].
                        int state = serverCheckState - 1;
                        loading.leftCommand = BrowserCanvas.commands[((state | -state) >>> 31) * -7 + 17];
                        loading.rightCommand = BrowserCanvas.commands[17];
                        loading.begin(false);
                        loading.setTitle(BrowserCanvas.getString(67));
                        int working = -1;
                        if (serverCheckState == 1) {
                           loading.writeByte(86);
                           loading.writeText(BrowserCanvas.getString(129), 0);
                           loading.writeByte(66);
                           loading.writeText(BrowserCanvas.getString(130), 0);
                           loading.writeByte(66);
                           loading.writeByte(86);
                           loading.writeByte(66);
                           loading.writeByte(86);
                           loading.writeByte(86);
                           loading.writeText(formatString(131, ""), 12);
                        } else if (serverCheckState == 2) {
                           // The last server index flagged 1 in serverTestResults wins.
                           for (int index = 0; index < serverTestResults.length; index++) {
                              if (serverTestResults[index] == 1) {
                                 working = index;
                              }
                           }
                           if (working > -1) {
                              serverUrl = serverUrls[working];
                              loading.writeByte(86);
                              loading.writeText(BrowserCanvas.getString(132), 1);
                              loading.writeByte(66);
                              loading.writeByte(86);
                              loading.writeText(BrowserCanvas.getString(133), 0);
                              loading.writeByte(86);
                              loading.writeTitle(BrowserCanvas.getString(61), null);
                              loading.writeServerList();
                           } else {
                              loading.leftCommand = BrowserCanvas.commands[17];
                              loading.rightCommand = testMode ? BrowserCanvas.commands[10] : BrowserCanvas.commands[13];
                              // No working server: the current server is kept, or the first one
                              // when none is set.
                              if (serverUrl == null || serverUrl.length() == 0) {
                                 serverUrl = serverUrls[0];
                              }
                              loading.writeByte(86);
                              loading.writeText(BrowserCanvas.getString(134), 1);
                              loading.writeByte(66);
                              loading.writeByte(86);
                              loading.writeText(formatString(135, helpUrl), 0);
                           }
                           canvasRef.clearCache();
                        }
                        view = loading.buildView();
                     }
                  }
                  // Running out of memory while showing puts the document in state 9, resets the
                  // view and frees it; other exceptions while building an internal page are
                  // ignored, and the attempt still counts as opened.
                  try {
                     loading.show(view, loading.internal);
                  } catch (OutOfMemoryError e1) {
                     loading.setState(9);
                     loading.canvas.resetView();
                     loading.release();
                     loading.cancel();
                     System.gc();
                  }
               } catch (Exception e1) {
               }
            }
         } else {
            // Reuse: a pending option-list owner is consumed and focus reset, then the document
            // becomes current under the new request id and is shown, with history updated as a
            // cached visit.
            if (pending) {
               pendingDoc = null;
               focusedItem = -1;
            }
            doc.requestId = requestId;
            this.currentDoc.historyUrl(true);
            this.currentDoc = doc;
            restorePending = true;
            updateHistory(true);
            dirty = true;
            showDocument();
         }
         opened = true;
      } catch (Throwable e1) {
         canvasRef.releaseOtherImages(doc, false);
      }
      return opened;
   }

   /**
    * Handles a key. pressDuration 0 marks a tap, above longPressMillis a long press unless the
    * page wraps focus. After inputLocked the next key is a shortcut, and digits, '*' and '#' are
    * consumed; otherwise 1 and 6 move focus up and down, or scroll by scrollStep on a long press,
    * 2 and 5 scroll a page, animated on a tap with smoothScroll, and 8 or '*' activate the focused
    * item.
    */
   public final void handleKey(int key, int pressDuration) {
      boolean pressed = pressDuration > 0;
      boolean longPress = pressDuration > longPressMillis && !this.currentDoc.wrapFocus;
      try {
         if (canvasRef.inputLocked) {
            canvasRef.inputLocked = false;
            boolean unhandled = false;
            switch (key) {
               case 35:
                  canvasRef.page.goForward();
                  break;
               case 42:
                  break;
               case 48:
                  canvasRef.openUrl(BrowserCanvas.getInternalUrl(84));
                  break;
               case 49:
                  canvasRef.showUrlBox(null);
                  break;
               case 50:
                  canvasRef.openUrl(BrowserCanvas.getInternalUrl(97));
                  break;
               // Key 51 cycles positions: at the very bottom it jumps to the top, past the page's
               // markLine to the bottom, above it to markLine, and without a mark to the bottom.
               case 51: {
                  int offset = Math.abs(canvasRef.page.scrollOffset);
                  if (canvasRef.page.currentDoc != null && canvasRef.page.currentDoc.lineBottoms != null) {
                     int mark = canvasRef.page.currentDoc.markLine;
                     if (offset == canvasRef.page.currentDoc.totalHeight - canvasRef.page.height) {
                        canvasRef.page.scrollToTop();
                        break;
                     }
                     if (mark > 0 && offset >= canvasRef.page.currentDoc.lineBottoms[mark - 1]) {
                        canvasRef.page.scrollToBottom();
                        break;
                     }
                     if (mark > 0 && offset >= 0) {
                        canvasRef.page.scrollToLine(mark);
                        break;
                     }
                     if (mark <= 0 && offset >= 0) {
                        canvasRef.page.scrollToBottom();
                     }
                  }
                  break;
               }
               case 52:
                  canvasRef.openUrl(homeUrl);
                  break;
               case 53:
                  canvasRef.openUrl(BrowserCanvas.getInternalUrl(87));
                  break;
               case 54:
                  if (this.currentDoc != null && !canvasRef.page.currentDoc.isInternal()) {
                     canvasRef.openUrl(BrowserCanvas.getInternalUrl(77));
                  }
                  break;
               case 55:
                  if (this.currentDoc != null && !canvasRef.page.currentDoc.isInternal()) {
                     canvasRef.openUrl(BrowserCanvas.getInternalUrl(90));
                  }
                  break;
               case 56:
                  canvasRef.openUrl(BrowserCanvas.getInternalUrl(73));
                  break;
               default:
                  unhandled = true;
                  break;
            }
            if (!unhandled) {
               return;
            }
         }
         // Digits typed into a text field act as the select key.
         if (key >= 48 && key <= 57 && (this.currentDoc.tagAt(focusedItem) == 120 || this.currentDoc.tagAt(focusedItem) == 112)) {
            key = 8;
         }
         switch (key) {
            case 1:
               // Up at the top cannot scroll, so a long press falls back to moving focus.
               if (scrollOffset == 0) {
                  longPress = false;
               }
               if (longPress) {
                  scrollBy(0, scrollStep, true);
                  return;
               }
               moveFocus(0, focusStep);
               return;
            case 2:
               if (!pressed && smoothScroll) {
                  animateScroll(0, pageStep);
                  return;
               }
               scrollBy(0, pageStep, true);
               return;
            case 5:
               if (!pressed && smoothScroll) {
                  animateScroll(directionDown, pageStep);
                  return;
               }
               scrollBy(directionDown, pageStep, true);
               return;
            case 6:
               // Down at the bottom cannot scroll either, so the same fallback applies.
               if (this.currentDoc != null && this.currentDoc.totalHeight <= Math.abs(scrollOffset) + height) {
                  longPress = false;
               }
               if (longPress) {
                  scrollBy(directionDown, scrollStep, true);
                  return;
               }
               moveFocus(directionDown, focusStep);
               return;
            case 8:
            case 42: {
               if (this.currentDoc == null) {
                  return;
               }
               if (!isItemVisible(focusedItem, 1)) {
                  return;
               }
               // Activation by tag: 76 and 90 follow their link, 109 shows an error when it has a
               // link URL, 117 and 105 submit the form, 120 and 112 edit text, 115 opens its
               // option list, 37 opens page 114, and 99 and 114 toggle.
               int tag = this.currentDoc.tagAt(focusedItem);
               if (focusedItem >= 0) {
                  if (tag != 76 && tag != 90) {
                     if (tag == 109) {
                        if (this.currentDoc.getLinkUrl(focusedItem) != null) {
                           canvasRef.showError(BrowserCanvas.getString(92));
                           return;
                        }
                        break;
                     }
                     if (tag != 117 && tag != 105) {
                        if (tag == 120 || tag == 112) {
                           FormItem input;
                           if ((input = getFormItem(focusedItem)) == null) {
                              return;
                           }
                           String text = input.value == null ? "" : input.value;
                           String value = text;
                           if (input.href != null && input.href.equals("goto:///")) {
                              canvasRef.skipCommand = selectKeyEdits && key == 8;
                              canvasRef.urlItem = input;
                              canvasRef.showUrlBox(text.equals("") ? "www." : text);
                              return;
                           }
                           // Editor size: maxInputLength when set, else 5524, or the value's
                           // length when longer. Example: with no limit and a 6000-char value the
                           // box allows 6000. Only sizes above 255 open the editor here.
                           int maxSize = 5524;
                           if (maxInputLength > 0) {
                              maxSize = maxInputLength;
                           } else if (value.length() > 5524) {
                              maxSize = value.length();
                           }
                           if (maxSize > 255) {
                              if (value.length() > maxSize) {
                                 value = value.substring(0, maxSize);
                              }
                              PhoneTextBox box = new PhoneTextBox(input.getLabel(), value, maxSize, input.constraints, input);
                              box.setTitle(new StringBuffer().append(input.getLabel()).append(" (")
                                    .append(box.getMaxSize()).append(")").toString());
                              box.addCommand(BrowserCanvas.commands[10]);
                              box.addCommand(BrowserCanvas.commands[11]);
                              addExtraCommand(box);
                              canvasRef.skipCommand = selectKeyEdits && key == 8;
                              box.setCommandListener(canvasRef);
                              canvasRef.display.setCurrent(box);
                              return;
                           }
                        }
                        if (tag == 115) {
                           FormItem select = getFormItem(focusedItem);
                           this.currentDoc.releaseImages(select.optionCapacity * 6);
                           this.pendingDoc = this.currentDoc;
                           activeSelect = select;
                           // The list works on a copy of the choices: OK takes it, Back keeps the old ones.
                           select.initialChecked = new boolean[select.optionCapacity];
                           System.arraycopy(select.checked, 0, select.initialChecked, 0, select.optionCapacity);
                           canvasRef.openUrl(BrowserCanvas.getInternalUrl(118));
                           return;
                        }
                        if (tag == 37) {
                           canvasRef.openUrl(BrowserCanvas.getInternalUrl(114));
                           return;
                        }
                        FormItem item;
                        if (tag != 99 && tag != 114 || (item = getFormItem(focusedItem)) == null) {
                           break;
                        }
                        // A 99 item toggles; a 114 item, once selected, unselects every other 114
                        // item with the same name. Both repaint and may submit through
                        // submitOnChange.
                        if (item.type == 99) {
                           item.selected = !item.selected;
                           if (activeSelect != null) {
                              // When the checkbox belongs to an open option list, the choice is
                              // mirrored into that list's initialChecked.
                              activeSelect.initialChecked[item.optionIndex] = item.selected;
                           }
                           cleanPaint = false;
                           canvasRef.redraw();
                        } else if (item.type == 114 && !item.selected) {
                           item.selected = true;
                           if (this.currentDoc != null && this.currentDoc.formItems != null) {
                              int count = this.currentDoc.formItems.length;
                              for (int index = 0; index < count; index++) {
                                 FormItem other;
                                 if ((other = this.currentDoc.formItems[index]) instanceof FormItem && other != item
                                       && other.type == 114 && other.name.equals(item.name)) {
                                    other.selected = false;
                                 }
                              }
                           }
                           cleanPaint = false;
                           canvasRef.redraw();
                        }
                        submitOnChange(item, this.currentDoc);
                        return;
                     }
                     // 117 and 105 submit: the button's href is the action, or the page address
                     // when it has none, and the query covers the button's form.
                     FormItem button = getFormItem(focusedItem);
                     String action = null;
                     if (button != null) {
                        action = button.href;
                     }
                     String query = buildQueryString(this.currentDoc.formItems, button);
                     open(action == null ? this.currentDoc.address : action, false, true, this.currentDoc.address, query, null);
                     return;
                  }
                  String link = this.currentDoc.getLinkUrl(focusedItem);
                  if (tag == 90 && link != null) {
                     // Only the part after the first NUL char is the target; without one the whole
                     // string is kept.
                     link = link.substring(link.indexOf(0) + 1);
                  }
                  String query = null;
                  if (link != null) {
                     // javascript: links send the data of every form on the page as query.
                     if (stripMethodPrefix(link).startsWith("javascript:")) {
                        query = buildQueryString(this.currentDoc.formItems, null);
                     }
                     canvasRef.skipCommand = selectKeyEdits && key == 8 && internalPageType(link) == 81;
                     // Anchor links stay on the page: the current entry is saved, the view scrolls
                     // to the line of the first matching anchor, or stays put without one, and the
                     // link is pushed as a new history entry.
                     if (link.startsWith("#")) {
                        saveHistoryState();
                        PageEntry doc = this.currentDoc;
                        String anchor = link.substring(1);
                        int target = -1;
                        if (anchor != null && anchor.length() > 0 && doc.anchorNames != null && doc.anchorLineNumbers != null) {
                           for (int index = 0; index < doc.anchorNames.length; index++) {
                              if (doc.anchorNames[index].equals(anchor)) {
                                 target = doc.anchorLineNumbers[index];
                                 break;
                              }
                           }
                        }
                        scrollToLine(target);
                        canvasRef.serviceRepaints();
                        pushHistory(link);
                        return;
                     }
                     // Page 80 links start the server test task instead of navigating.
                     if (internalPageType(link) == 80) {
                        resetServerTests();
                        PageEntry.runTask(new TimedTask(canvasRef, 9));
                        return;
                     }
                     if (link != null && this.currentDoc.getUrl() != null
                           && this.currentDoc.getUrl().startsWith(BrowserCanvas.getInternalUrl(118))
                           && !link.startsWith(BrowserCanvas.getInternalUrl(118))) {
                        FormItem item = null;
                        PageEntry owner = this.pendingDoc;
                        if (link.startsWith("fcb://")) {
                           int idStart = link.indexOf("//") + 2;
                           int lastSlash = link.lastIndexOf(47);
                           int itemIndex = Integer.parseInt(link.substring(idStart, lastSlash));
                           int option = Integer.parseInt(link.substring(lastSlash + 1));
                           FormItem select = owner.formItems[itemIndex];
                           item = select;
                           if (select.checked != null) {
                              for (int index = 0; index < select.checked.length; index++) {
                                 select.checked[index] = false;
                              }
                           }
                           item.checked[option] = true;
                           item.initialChecked = item.checked;
                           item.shownText = null;
                        }
                        activeSelect = null;
                        goBack(false);
                        submitOnChange(item, owner);
                        return;
                     }
                     cancelLoading(false);
                     canvasRef.navigate(link, this.currentDoc.address, query);
                     return;
                  }
               }
               break;
            }
            default:
               break;
         }
      } catch (Throwable e1) {
         if (e1 instanceof OutOfMemoryError) {
            canvasRef.onLowMemory(2);
            return;
         }
         canvasRef.showError(BrowserCanvas.getString(63));
         canvasRef.clearBusy();
      }
      // Reached after keys that fall through and after failures other than running out of memory.
      if (!testMode) {
         canvasRef.showStart();
      }
   }

   /**
    * Focus frames of tag 90 records use the second color set, palette offset 19.
    */
   private int frameColorOffset() {
      if (currentDoc.tagAt(focusedItem) != 90) {
         return 0;
      }
      return 19;
   }

   /**
    * Edges count as inside, so the area spans width + 1 by height + 1 pixels.
    */
   public final boolean contains(int x, int y) {
      if (x >= leftEdge && x <= leftEdge + width && y >= topEdge && y <= topEdge + height) {
         return true;
      }
      return false;
   }

   /**
    * Records the current page in two lists. historyDocs gets its info moved or added to the front
    * and trimmed to 10, but only for new non-internal visits with token 1 set. The back/forward
    * list follows navigation by adopting historyCursor, refreshes the entry when the URL is
    * unchanged, or pushes a new entry, except during navigation and for "eula:" pages.
    */
   public final void updateHistory(boolean fromCache) {
      if (currentDoc != null && currentDoc.addToHistory && !currentDoc.isInternal() && getToken(1).length() != 0
            && !fromCache && currentDoc != null && currentDoc.info != null && currentDoc.getUrl() != null) {
         int index;
         if ((index = findHistoryIndex(currentDoc.historyUrl(false), historyDocs, 0)) == -1) {
            index = findHistoryIndex(currentDoc.getUrl(), historyDocs, 0);
         }
         if (index == -1) {
            historyDocs.insertElementAt(currentDoc.info, 0);
         } else {
            Object[] entry = (Object[]) historyDocs.elementAt(index);
            historyDocs.removeElementAt(index);
            historyDocs.insertElementAt(entry, 0);
         }
         if (historyDocs.size() > 10) {
            historyDocs.removeElement(historyDocs.lastElement());
         }
      }
      String url;
      if (currentDoc != null && !skipHistory && (url = currentDoc.historyUrl(true)) != null
            && (currentDoc == null || currentDoc.historyMode != 2)) {
         if (historyCursor != -1 && (historyCursor < historyIndex || historyCursor > historyIndex)) {
            historyIndex = historyCursor;
         } else if (historyCursor == historyIndex) {
            String saved;
            if ((saved = getHistoryUrl(historyIndex)) != null && url.equals(saved)) {
               saveHistoryState();
            } else if (!historyNavigation && !stripMethodPrefix(url).startsWith("eula:")) {
               pushHistory(url);
            }
         }
      }
      skipHistory = false;
      historyNavigation = false;
   }

   /**
    * Steps back. Editors (types 100 to 102 and 153) and types 98 to 102 return to the bookmarks
    * page 97; pages with historyMode 2 reopen the current history entry without stepping; other
    * pages step historyCursor back one, except "sk:select" pages, which reopen the current entry.
    * With no URL found, the home page opens.
    */
   public final void goBack(boolean immediate) {
      String url = null;
      historyCursor = historyIndex;
      int pageType;
      if ((pageType = currentDoc != null ? internalPageType(currentDoc.getUrl()) : -1) != 100 && pageType != 101
            && pageType != 102 && pageType != 153) {
         if (currentDoc != null && internalPageType(currentDoc.getUrl()) >= 98 && internalPageType(currentDoc.getUrl()) <= 102) {
            url = BrowserCanvas.getInternalUrl(97);
         } else if (currentDoc != null && currentDoc.historyMode == 2) {
            skipHistory = true;
            url = getHistoryUrl(historyIndex);
         } else if (!history.isEmpty()) {
            String current = "";
            if (currentDoc != null) {
               current = currentDoc.historyUrl(true);
            }
            if (!stripMethodPrefix(current).startsWith("sk:select")) {
               historyCursor--;
            }
            url = getHistoryUrl(historyCursor);
         }
      } else {
         url = BrowserCanvas.getInternalUrl(97);
      }
      historyNavigation = true;
      if (url != null) {
         open(url, false, false, null, null, null);
         return;
      }
      open(homeUrl, false, false, null, null, null);
   }

   /**
    * Opens the next history entry, restoring its saved focus and scroll.
    */
   public final void goForward() {
      if (canGoForward()) {
         historyCursor = historyIndex;
         historyCursor++;
         historyNavigation = true;
         open(getHistoryUrl(historyCursor), false, false, null, null, null);
      }
   }

   /**
    * Only a page taller than the view scrolls; focus moves to the first visible item.
    */
   public final void scrollToTop() {
      restorePending = false;
      if (currentDoc != null && currentDoc.totalHeight > height) {
         scrollOffset = 0;
         setFocus(firstVisibleItem());
         canvasRef.redraw();
      }
   }

   /**
    * Scrolls up (direction 0) or down by amount, clamped to the content, and returns whether the
    * offset changed. Example: height 100, totalHeight 400, offset -250 and 80 down: 250 + 100 + 80
    * is not below 400, so the offset becomes -300, the bottom. A page shorter than the view, at
    * the top, does not move.
    */
   private boolean scrollBy(int direction, int amount, boolean repaint) {
      int before = this.scrollOffset;
      restorePending = false;
      restoreFocus = -2;
      if (currentDoc != null) {
         int total;
         if ((total = currentDoc.totalHeight) < height && this.scrollOffset == 0) {
            return false;
         }
         if (direction == 0) {
            if (this.scrollOffset == 0) {
               return false;
            }
            this.scrollOffset = Math.min(this.scrollOffset + amount, 0);
         } else {
            if (this.scrollOffset == height - total) {
               return false;
            }
            if (Math.abs(this.scrollOffset) + height + amount < total) {
               this.scrollOffset -= amount;
            } else {
               this.scrollOffset = height - total;
            }
         }
      }
      // A repeating track press stops once the thumb passes the pressed point, and the pointer
      // then drags the thumb.
      if (pressRepeatY >= 0) {
         int thumbTop = this.thumbPos;
         if (pressRepeatY > thumbTop && direction == 0 || pressRepeatY < thumbTop + thumbSize && direction == directionDown) {
            pressRepeatY = -1;
            canvasRef.clearBusy();
            draggingThumb = true;
         }
      }
      selected = false;
      if (repaint) {
         canvasRef.redraw();
      }
      if (before != this.scrollOffset) {
         return true;
      }
      return false;
   }

   /**
    * Splits a page scroll into repainted steps, with serviceRepaints making each one visible. The
    * fractions add up to the whole amount apart from integer rounding: fine scrolling uses 1/6,
    * 1/3, 1/6, 1/6, 1/12 and 1/12, so 182 moves 30 + 60 + 30 + 30 + 15 + 15 = 180; otherwise 1/4,
    * 1/3, 1/3 and 1/12. During a load with delayedRefresh it scrolls in one step.
    */
   private void animateScroll(int direction, int amount) {
      if (delayedRefresh && isLoading()) {
         scrollBy(direction, amount, true);
         return;
      }
      if (fineScrolling) {
         scrollBy(direction, amount / 6, true);
         canvasRef.serviceRepaints();
         scrollBy(direction, amount / 3, true);
         canvasRef.serviceRepaints();
         scrollBy(direction, amount / 6, true);
         canvasRef.serviceRepaints();
         scrollBy(direction, amount / 6, true);
         canvasRef.serviceRepaints();
         scrollBy(direction, amount / 12, true);
         canvasRef.serviceRepaints();
         scrollBy(direction, amount / 12, true);
         canvasRef.serviceRepaints();
      } else {
         scrollBy(direction, amount >> 2, true);
         canvasRef.serviceRepaints();
         scrollBy(direction, amount / 3, true);
         canvasRef.serviceRepaints();
         scrollBy(direction, amount / 3, true);
         canvasRef.serviceRepaints();
         scrollBy(direction, amount / 12, true);
         canvasRef.serviceRepaints();
      }
      if (delayedRefresh) {
         canvasRef.display.setCurrent(canvasRef);
      }
   }

   // History entries hold focus, scroll offset, URL length and the UTF-8 URL.
   private void pushHistory(String url) {
      // Advances historyIndex, dropping the oldest entry once it reaches 10. The record is 6 bytes
      // plus the UTF-8: focus link index at 0, scroll offset at 2, char count at 4, so "a" takes 7
      // bytes. Entries after the new one are removed, which ends forward navigation.
      historyIndex++;
      if (historyIndex >= 10 && history.size() > 0) {
         history.removeElementAt(0);
         historyIndex--;
      }
      char[] chars;
      byte[] entry = new byte[encodeUtf8(chars = url.toCharArray(), 0, url.length(), null, 6, true) + 4 + 2];
      writeShort(focusLink, entry, 0);
      writeShort(scrollOffset, entry, 2);
      encodeUtf8(chars, 0, url.length(), entry, 6, false);
      writeShort(url.length(), entry, 4);
      if (historyIndex > -1 && historyIndex < history.size()) {
         history.setElementAt(entry, historyIndex);
      } else {
         history.addElement(entry);
      }
      for (int index = history.size() - 1; index > historyIndex; index--) {
         history.removeElementAt(index);
      }
      historyCursor = historyIndex;
   }

   /**
    * Rewrites the current history entry with the present focus link and scroll offset, leaving out
    * pages with historyMode 2, skipped pages and "eula:" URLs.
    */
   private void saveHistoryState() {
      if (currentDoc != null && currentDoc.historyMode != 2 && !skipHistory && historyIndex > -1 && historyIndex < history.size()) {
         String url;
         if ((url = currentDoc.historyUrl(true)) == null) {
            return;
         }
         if (stripMethodPrefix(url).startsWith("eula:")) {
            return;
         }
         char[] chars;
         byte[] entry;
         if ((entry = new byte[encodeUtf8(chars = url.toCharArray(), 0, url.length(), null, 6, true) + 4 + 2]).length >= 4) {
            writeShort(focusLink, entry, 0);
            writeShort(scrollOffset, entry, 2);
            encodeUtf8(chars, 0, url.length(), entry, 6, false);
            writeShort(url.length(), entry, 4);
            history.setElementAt(entry, historyIndex);
         }
      }
   }

   private int itemHeight(int offset) {
      try {
         if (offset < 0 || offset >= currentDoc.content.length) {
            return -1;
         }
         if (currentDoc.content[offset] != 76 && currentDoc.content[offset] != 87 && currentDoc.content[offset] != 94
               && currentDoc.content[offset] != 109 && currentDoc.content[offset] != 90) {
            int line;
            if ((line = currentDoc.lineOf(offset)) >= 0 && line <= currentDoc.lineCount) {
               return currentDoc.lineHeights[line];
            }
            return -1;
         }
         int link;
         if ((link = currentDoc.linkIndexAt(offset)) < 0 || link >= currentDoc.linkOffsets.length) {
            return -1;
         }
         return currentDoc.lineBottoms[currentDoc.linkLastLine[link]] - currentDoc.lineBottoms[currentDoc.linkFirstLine[link]]
               + currentDoc.lineHeights[currentDoc.linkFirstLine[link]];
      } catch (Exception e1) {
         return -1;
      }
   }

   /**
    * True when there is an entry before the current one.
    */
   public final boolean canGoBack() {
      if (!history.isEmpty() && historyIndex > 0) {
         return true;
      }
      return false;
   }

   private boolean canGoForward() {
      if (!history.isEmpty() && historyIndex + 1 < history.size()) {
         return true;
      }
      return false;
   }

   private void scrollToLine(int line) {
      restorePending = false;
      if (currentDoc != null && currentDoc.totalHeight > height && currentDoc.lineBottoms != null && line > 0
            && line <= currentDoc.lineCount) {
         scrollOffset = -currentDoc.lineBottoms[line - 1];
         setFocus(firstVisibleItem());
         canvasRef.redraw();
      }
   }

   /**
    * Returns the first link at or after the start of the first line whose top is visible; when the
    * top line is cut by the scroll, the next line is used. -1 when there is none or the layout is
    * missing.
    */
   private int firstVisibleItem() {
      if (currentDoc != null && currentDoc.lineStarts != null) {
         int line;
         if ((line = currentDoc.lineAtY(scrollOffset)) < currentDoc.lineStarts.length && line >= 0) {
            if (currentDoc.lineBottoms[line] - currentDoc.lineHeights[line] < -scrollOffset) {
               line++;
               if (line >= currentDoc.lineStarts.length) {
                  return -1;
               }
            }
            return currentDoc.nextLink(currentDoc.lineStarts[line] - 1, currentDoc.wrapFocus);
         }
         return -1;
      }
      return -1;
   }

   public final FormItem getFormItem(int offset) {
      if (currentDoc.tagAt(offset) < 0 || currentDoc.getLinkUrl(offset) != null) {
         return null; // no item focused, or a link: not a form item
      }
      // The item index is the short after the tag byte.
      return currentDoc.formItems[readShort(currentDoc.content, offset + 1)];
   }

   // Mode 0: the item is fully visible; mode 1: at least partly visible.
   private boolean isItemVisible(int offset, int mode) {
      if (currentDoc != null && currentDoc.content != null && currentDoc.lineHeights != null && currentDoc.lineBottoms != null
            && currentDoc.lineStarts != null) {
         if (offset >= 0 && offset <= currentDoc.content.length) {
            int line = currentDoc.lineOf(offset);
            // For a link record whose length field ends it one byte before the next line starts,
            // the next line is used as its top.
            if (currentDoc.content[offset] == 76 || currentDoc.content[offset] == 87 || currentDoc.content[offset] == 94
                  || currentDoc.content[offset] == 80 || currentDoc.content[offset] == 109 || currentDoc.content[offset] == 90) {
               int end = offset + readShort(currentDoc.content, offset + 1) + 2;
               if (line < currentDoc.lineCount && end == currentDoc.lineStarts[line + 1] - 1) {
                  line++;
               }
            }
            if (line == -1) {
               return false;
            }
            int itemSize = itemHeight(offset);
            int itemTop;
            // Checks against the window from visibleTop up to visibleTop + height. Example:
            // visibleTop 100, height 50 and an item from 120 to 160: mode 1 is true, mode 0 false
            // because 160 is not below 150.
            int itemBottom = (itemTop = currentDoc.lineBottoms[line] - currentDoc.lineHeights[line]) + itemSize;
            int visibleTop = Math.abs(scrollOffset);
            boolean topBelowStart = itemTop >= visibleTop;
            boolean topAboveEnd = itemTop < visibleTop + height;
            boolean bottomBelowStart = itemBottom >= visibleTop;
            boolean bottomAboveEnd = itemBottom < visibleTop + height;
            switch (mode) {
               case 0:
                  if (topBelowStart && topAboveEnd && bottomBelowStart && bottomAboveEnd) {
                     return true;
                  }
                  return false;
               case 1:
                  if (topAboveEnd && bottomBelowStart) {
                     return true;
                  }
                  return false;
               default:
                  return false;
            }
         }
         return false;
      }
      return false;
   }

   /**
    * Only a page taller than the view scrolls; the bottom is offset height - totalHeight.
    */
   public final void scrollToBottom() {
      restorePending = false;
      if (currentDoc != null && currentDoc.totalHeight > height) {
         scrollOffset = height - currentDoc.totalHeight;
         setFocus(firstVisibleItem());
         canvasRef.redraw();
      }
   }

   /**
    * Focuses the link at restoreFocus when it is a valid index and focus is not kept, otherwise
    * the first visible item when nothing is focused.
    */
   private void applyFocus() {
      if (currentDoc != null && currentDoc.linkOffsets != null && restoreFocus > -1
            && restoreFocus < currentDoc.linkOffsets.length && restoreMode != modeKeepFocus) {
         setFocus(currentDoc.linkOffsets[restoreFocus]);
         return;
      }
      if (focusedItem == -1) {
         setFocus(firstVisibleItem());
      }
   }

   /**
    * Keeps the previous focus for repaintFocus and stores the new link index in the document, so
    * returning to it restores focus.
    */
   public final void setFocus(int offset) {
      previousFocus = focusedItem;
      focusedItem = offset;
      if (currentDoc != null) {
         focusLink = currentDoc.linkIndexAt(focusedItem);
         if (focusLink >= 0) {
            currentDoc.savedFocus = focusLink;
         }
      }
   }

   // Repaints only the lines of the old and new focus when possible.
   private synchronized void repaintFocus(boolean full) {
      if (currentDoc != null && currentDoc.lineHeights != null && currentDoc.lineBottoms != null) {
         // Without pointer events only the band from the earlier to the later focus line is
         // repainted, with 3 pixels above and below for the frame (none in select mode) and the
         // scrollbar left out; otherwise, or when either line is unknown, the whole view is
         // redrawn.
         if (!full && !canvasRef.hasPointerEvents()) {
            int link = currentDoc.linkIndexAt(focusedItem);
            int previous = currentDoc.linkIndexAt(previousFocus);
            int first = Math.min(currentDoc.firstLineOf(link), currentDoc.firstLineOf(previous));
            int last = Math.max(currentDoc.lastLineOf(link), currentDoc.lastLineOf(previous));
            if (first >= 0 && last >= 0) {
               int margin = currentDoc.selectMode ? 0 : 3;
               int top = currentDoc.lineBottoms[first] - currentDoc.lineHeights[first] - margin;
               int bottom = currentDoc.lineBottoms[last] + margin;
               int barWidth = scrollbarShown ? scrollbarWidth : 0;
               canvasRef.repaintRegion(leftEdge, topEdge + top + scrollOffset, width - barWidth, bottom - top);
               return;
            }
            canvasRef.redraw();
            return;
         }
         canvasRef.redraw();
      }
   }

   /**
    * Moves focus to the next link in direction, scrolling as needed. The search starts from the
    * focus or, when it is off screen, from the top line going down or the bottom line going up. A
    * fully visible target just takes focus; a partly visible one is scrolled into view, or by
    * amount when taller than the view; with no visible target the page scrolls by amount instead.
    */
   private void moveFocus(int direction, int amount) {
      if (this.currentDoc == null) {
         return;
      }
      restorePending = false;
      restoreFocus = -2;
      // An off-screen focus is forgotten so the search starts from what is visible.
      if (!isItemVisible(focusedItem, 1)) {
         focusedItem = -1;
      }
      int next;
      findNext: {
         if (this.currentDoc != null && this.currentDoc.lineStarts != null && this.currentDoc.lineBottoms != null
               && this.currentDoc.lineHeights != null) {
            boolean wrap = this.currentDoc.wrapFocus;
            int start = focusedItem;
            if (direction == directionDown) {
               if (focusedItem == -1) {
                  int line;
                  if ((line = this.currentDoc.lineAtY(this.scrollOffset)) == -1) {
                     next = -1;
                  } else {
                     // A top line cut by the scroll is skipped.
                     if (this.currentDoc.lineBottoms[line] - this.currentDoc.lineHeights[line] < Math.abs(this.scrollOffset)) {
                        start = this.currentDoc.lineStarts[line + 1];
                     } else {
                        start = this.currentDoc.lineStarts[line];
                     }
                     next = this.currentDoc.nextLink(start, wrap);
                  }
               } else {
                  next = this.currentDoc.nextLink(start, wrap);
               }
            } else {
               if (focusedItem == -1) {
                  int line;
                  if ((line = this.currentDoc.lineAtY(Math.abs(this.scrollOffset) + height)) == -1) {
                     next = -1;
                     break findNext;
                  }
                  start = this.currentDoc.lineStarts[line];
               }
               PageEntry doc = this.currentDoc;
               int limit = start;
               // Search backwards for the previous link, wrapping once to the end when allowed.
               search: while (true) {
                  int index = doc.linkCount - 1;
                  while (true) {
                     if (index < 0) {
                        if (wrap && doc.content != null) {
                           wrap = false;
                           limit = doc.content.length;
                           break;
                        }
                        break search;
                     }
                     int offset;
                     if ((offset = doc.linkOffsets[index]) < limit) {
                        next = offset;
                        break findNext;
                     }
                     index--;
                  }
               }
               next = -1;
            }
         } else {
            next = -1;
         }
      }
      int target = next;
      // No target at an end without wrapping: nothing changes.
      if (!this.currentDoc.wrapFocus && target == -1
            && (direction == 0 && this.scrollOffset == 0 || direction == directionDown && this.scrollOffset == height - this.currentDoc.totalHeight)) {
         return;
      }
      boolean scrolled = false;
      boolean moved = false;
      // Wrapping past an end jumps to the other end of the page and focuses the target there.
      if (this.currentDoc.wrapFocus && !isItemVisible(target, 1)
            && (this.scrollOffset == 0 && direction == 0 || this.scrollOffset == height - this.currentDoc.totalHeight && direction == directionDown)) {
         if (direction == 0) {
            scrollToBottom();
         } else {
            scrollToTop();
         }
         setFocus(target);
         moved = true;
      }
      int targetHeight = itemHeight(target);
      if (isItemVisible(target, 0)) {
         setFocus(target);
      } else if (isItemVisible(target, 1)) {
         setFocus(target);
         if (targetHeight > height) {
            if (!moved && !scrollBy(direction, amount, false)) {
               moved = false;
            } else {
               moved = true;
            }
         } else if (this.currentDoc != null && this.currentDoc.lineHeights != null && this.currentDoc.lineBottoms != null) {
            int line;
            if ((line = this.currentDoc.lineOf(focusedItem)) >= 0 && line <= this.currentDoc.lineHeights.length) {
               int focusHeight = itemHeight(focusedItem);
               if (line == -1) {
                  scrolled = false;
               } else {
                  int itemTop;
                  int itemBottom = (itemTop = this.currentDoc.lineBottoms[line] - this.currentDoc.lineHeights[line]) + focusHeight;
                  int visibleTop = Math.abs(this.scrollOffset);
                  int before = this.scrollOffset;
                  // Smallest scroll: an item above the window is aligned to the top, one below it
                  // to the bottom, then the offset is clamped.
                  if (itemTop < visibleTop && line != -1) {
                     this.scrollOffset = -itemTop;
                  } else if (itemBottom > visibleTop + height && line != -1) {
                     this.scrollOffset = -(itemBottom - height);
                  }
                  if (this.currentDoc.totalHeight > height) {
                     this.scrollOffset = Math.min(0, Math.max(this.scrollOffset, height - this.currentDoc.totalHeight));
                  }
                  if (before != this.scrollOffset) {
                     scrolled = true;
                  } else {
                     scrolled = false;
                  }
               }
            } else {
               scrolled = false;
            }
         } else {
            scrolled = false;
         }
      } else if (!moved && !scrollBy(direction, amount, false)) {
         moved = false;
      } else {
         moved = true;
      }
      // Only focus changed, so a partial repaint is enough; any scroll needs a full one.
      if (!moved && !scrolled) {
         repaintFocus(false);
         return;
      }
      repaintFocus(true);
   }

   /**
    * On the thumb, pointer movement is scaled by (totalHeight - height) / (height - thumbSize):
    * totalHeight 400, height 100, thumb 27 and 10 pixels down scroll 10 * 300 / 73 = 41. After a
    * press off any link (focus -2) the content follows the pointer. In menus, moving over another
    * item focuses it. Thumb repaints are limited to one per 100 ms and content repaints to one per
    * 25 ms.
    */
   public final void pointerDragged(int x, int y) {
      if (draggingThumb) {
         int delta;
         if ((delta = y - lastPointerY) == 0) {
            return;
         }
         int amount = Math.abs(delta * (currentDoc.totalHeight - height) / (height - thumbSize));
         if (y > lastPointerY) {
            scrollBy(directionDown, amount, false);
         } else {
            scrollBy(0, amount, false);
         }
         lastPointerY = y;
         if (System.currentTimeMillis() - lastDragPaint > 100L) {
            canvasRef.redraw();
            lastDragPaint = System.currentTimeMillis();
            return;
         }
      } else {
         // During a repeating track press only the pressed point is updated.
         if (pressRepeatY >= 0) {
            pressRepeatY = y;
            return;
         }
         if (focusedItem == -2 && currentDoc != null && !currentDoc.isMenu) {
            int distance;
            if ((distance = Math.abs(y - lastPointerY)) == 0) {
               return;
            }
            if (y < lastPointerY) {
               scrollBy(directionDown, distance, false);
            } else {
               scrollBy(0, distance, false);
            }
            lastPointerY = y;
            if (System.currentTimeMillis() - lastDragPaint > 25L) {
               canvasRef.redraw();
               lastDragPaint = System.currentTimeMillis();
               return;
            }
         } else if (currentDoc != null && currentDoc.isMenu) {
            int hit = findHitRect(x, y);
            int link = -2;
            if (hit != -1) {
               link = ((int[]) hitRects.elementAt(hit))[4];
            }
            if (link != focusedItem) {
               pointerPressed(x, y);
            }
         }
      }
   }

   /**
    * Activates the focused link only when the release lands on the same link the press focused and
    * the thumb was not being dragged; any press repeat ends.
    */
   public final void pointerReleased(int x, int y) {
      int hit;
      int link;
      if (!draggingThumb && (hit = findHitRect(x, y)) != -1 && (link = ((int[]) hitRects.elementAt(hit))[4]) == focusedItem) {
         setFocus(link);
         handleKey(8, 0);
      }
      pressRepeatY = -1;
   }

   /**
    * A press right of the content on the scrollbar either grabs the thumb or starts a repeating
    * page scroll toward the press, with repeat codes 2 and 5 matching handleKey's page keys.
    * Elsewhere it focuses the link under the pointer or sets focus -2 to allow dragging the
    * content, and repaints unless deferPointerRepaint is set.
    */
   public final void pointerPressed(int x, int y) {
      draggingThumb = false;
      lastPointerY = y;
      int hit = findHitRect(x, y);
      if (x > leftEdge + width - (scrollbarShown ? scrollbarWidth : 0)) {
         int thumbTop = this.thumbPos;
         if (y > thumbTop && y < thumbTop + thumbSize) {
            draggingThumb = true;
            return;
         }
         if (y < thumbTop) {
            pressRepeatY = y;
            canvasRef.startRepeat(2);
            scrollBy(0, pageStep, true);
            return;
         }
         if (y > thumbTop + thumbSize) {
            pressRepeatY = y;
            canvasRef.startRepeat(5);
            scrollBy(directionDown, pageStep, true);
         }
      } else {
         if (hit != -1) {
            setFocus(((int[]) hitRects.elementAt(hit))[4]);
         } else {
            setFocus(-2);
         }
         if (!deferPointerRepaint) {
            canvasRef.repaint();
         }
      }
   }

   /**
    * True for null and for "".
    */
   public static final boolean isEmpty(String text) {
      if (text != null && text.length() != 0) {
         return false;
      }
      return true;
   }

   private static void appendIfNotEmpty(StringBuffer buffer, String text) {
      if (!isEmpty(text)) {
         buffer.append(text);
      }
   }

   /**
    * Concatenates first and second, leaving out null or empty parts, so join(null, "/") is "/".
    */
   public static final String join(String first, String second) {
      StringBuffer buffer;
      appendIfNotEmpty(buffer = new StringBuffer(), first);
      appendIfNotEmpty(buffer, second);
      appendIfNotEmpty(buffer, null);
      appendIfNotEmpty(buffer, null);
      appendIfNotEmpty(buffer, null);
      appendIfNotEmpty(buffer, null);
      return buffer.toString();
   }

   /**
    * Splits on '/', keeping empty parts between slashes but not after a trailing one. Examples:
    * "a/b/" gives ["a", "b"], "/a" gives ["", "a"], "a//b" gives ["a", "", "b"], and "" gives an
    * empty array.
    */
   public static String[] splitPath(String path, int unused, char separator) {
      if (path == null) {
         return null;
      }
      Vector parts = new Vector(0);
      StringBuffer buffer = new StringBuffer(0);
      int count = 0;
      int length = path.length();
      for (int index = 0; index < length; index++) {
         if (path.charAt(index) == '/') {
            parts.insertElementAt(buffer.toString(), count++);
            buffer.setLength(0);
         } else {
            buffer.append(path.charAt(index));
         }
         if (path.charAt(index) != '/' && index == length - 1) {
            parts.insertElementAt(buffer.toString(), count++);
         }
      }
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }

   /**
    * path must not be null.
    */
   public static boolean endsWithSlash(String path, char separator) {
      int length;
      if ((length = path.length()) > 0 && path.charAt(length - 1) == '/') {
         return true;
      }
      return false;
   }

   public static boolean startsWithSlash(String path) {
      if (path.length() > 0 && path.charAt(0) == '/') {
         return true;
      }
      return false;
   }

   /**
    * Adds one '/' when missing: "x" gives "x/" and "x/" stays as it is.
    */
   public static String withTrailingSlash(String path) {
      if (!endsWithSlash(path, '/')) {
         path = join(path, "/");
      }
      return path;
   }

   /**
    * Removes one trailing '/': "x//" gives "x/".
    */
   public static String withoutTrailingSlash(String path) {
      if (endsWithSlash(path, '/')) {
         path = path.substring(0, path.length() - 1);
      }
      return path;
   }

   /**
    * Puts element at index, growing the vector with null slots as needed; index -1 appends.
    * Example: size 2 and index 4 give size 5 with slots 2 and 3 null.
    */
   public static void setElement(Vector vector, Object element, int index) {
      if (vector != null) {
         if (index != -1) {
            if (index + 1 >= vector.size()) {
               vector.setSize(index + 1);
            }
            vector.setElementAt(element, index);
            return;
         }
         vector.addElement(element);
      }
   }

   /**
    * Returns -1 for null or non-numeric text, the same as for "-1" itself.
    */
   public static int parseIntOrMinus(String text) {
      try {
         return Integer.parseInt(text);
      } catch (Exception e1) {
         return -1;
      }
   }

   // Throws a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at each call, so no throws clause is needed, and through
      // erasure the cast does no check at run time, so the same throwable propagates unchanged.
      // The return type only lets callers write throw rethrow(e).
      throw (T) thrown;
   }
}
