import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One document: the laid-out page that PageView paints, the writer that builds internal "o:X"
 * pages as a tag stream, the layout of a tag stream into the draw format, and the loader that
 * fetches a page from the proxy server on its own thread.
 */
public final class PageEntry implements Runnable {

   // ==== Document model, read by PageView.paint and drawRow ====
   public byte[] content;
   public int lineCount;
   public int[] lineStarts;
   public int[] lineHeights;
   public int[] lineBottoms;
   public int[] lineIndents;
   public int totalHeight;
   public int contentWidth;
   public int[] linkOffsets;
   public int[] linkEnds;
   public int[] linkFirstLine;
   public int[] linkLastLine;
   public int linkCount;
   public FormItem[] formItems;
   public Font[] fonts;
   public int[] fontColors;
   public String[] anchorNames;
   public int[] anchorLineNumbers;
   public int markLine;
   // Decoded images by image index. It may be dropped at any time; getImage decodes again from the
   // inline bytes of the 'I' tag.
   public Image[] decodedImages;
   private int[] imageOffsets;
   private int[] imageLengths;

   // ==== Flags set by the page builders and read by the view and canvas ====
   public boolean selectMode;
   public boolean isMenu;
   public boolean wrapFocus;
   public boolean keepBackground;
   public int highlightColor;
   public int highlightTextColor;
   public int selectedIndex;
   public int requestId;
   public int savedScroll;
   public int savedFocus;
   public boolean addToHistory;
   public boolean reloading;
   public boolean internal;
   public boolean running;
   public int historyMode;
   public int layoutMode;
   public boolean startPage;
   public boolean isDialog;
   public boolean skipCache;
   public boolean isDeletable;
   public boolean isClearAll;
   public boolean smsMode;
   public boolean textMode;
   public boolean cacheable;
   public MenuButton leftCommand;
   public MenuButton rightCommand;

   /**
    * Page record, also kept as a recent-pages row: [0] URL, [1] title, [2] icon bytes, [3] path,
    * [4] requested URL, [5]/[6] images with data / all images, [13] request body.
    */
   public Object[] info;
   public String address;
   public int size;
   public int state;
   public PageView view;
   public BrowserCanvas canvas;
   public DataOutputStream out;

   // ==== Loader ====
   public boolean proxyError;
   public int total;
   public int simulatedProgress;
   public int progressTarget;
   public CountingInputStream progress;
   private String url;
   private String referer;
   private String postData;
   private byte[] body;
   private Connection connection;
   private InputStream input;
   private OutputStream output;
   private TimedTask watchdog;
   private boolean cancelled;
   private boolean detached;

   // ==== Internal page writer ====
   private ByteBufferStream buffer;
   private int lastStyle = -1;

   // ==== Layout state, used only while a tag stream is laid out ====
   private ByteBufferStream drawBuffer;
   private DataOutputStream draw;
   private int wrapWidth;
   private int penX;
   private int lineHeight;
   private int lineStart;
   private int lineBody;
   private int lineFont;
   private int lineTotal;
   private int[] starts;
   private int[] heights;
   private int[] bottoms;
   private int linkTotal;
   private int[] links;
   private int[] ends;
   private int[] firstLines;
   private int[] lastLines;
   private int[] openLinks;
   private int openTop;
   private Vector pendingLinks;
   private Vector forms;
   private Font[] fontTable;
   private int[] colorTable;
   private int[] bitsTable;
   private int fontTotal;
   private int[] slots;
   private int slotTotal;
   private int currentFont;
   private int background;
   private int formNumber;
   private String formAction;
   private FormItem openSelect;
   private FormItem pendingButton;
   private boolean alignRight;
   private boolean focusNext;
   private Vector names;
   private Vector nameLines;
   private int imageTotal;
   private Vector imageIds;
   private int imagesShown;
   private int imagesAll;
   private int widest;

   /**
    * Nothing is loaded and no view event is fired here; TimedTask creates throwaway entries for the
    * server test.
    */
   public PageEntry(BrowserCanvas canvas, PageView view, String url, String referer, String postData, byte[] body) {
      this.canvas = canvas;
      this.view = view;
      this.url = url;
      this.referer = referer;
      this.postData = postData;
      this.body = body;
      info = new Object[14];
      info[13] = body;
      selectedIndex = 0;
      state = 0;
      running = true;
   }

   // ==== Queries ====

   public String getUrl() {
      return url;
   }

   public String getPostData() {
      return postData;
   }

   public boolean isInternal() {
      return internal;
   }

   /**
    * The URL to keep in history; without the fragment it is the key for the cache and the recent
    * pages.
    */
   public String historyUrl(boolean withFragment) {
      if (url == null || withFragment) {
         return url;
      }
      int hash = url.indexOf('#');
      if (hash == -1) {
         return url;
      }
      return url.substring(0, hash);
   }

   public String getBaseUrl() {
      if (address != null) {
         return address;
      }
      return url;
   }

   // Exact match on a focusable item's offset, or -1.
   public int linkIndexAt(int offset) {
      int low = 0;
      int high = linkCount - 1;
      int[] offsets = linkOffsets;
      if (offsets == null || offset < 0) {
         return -1;
      }
      while (low <= high) {
         int middle = low + high >>> 1;
         int value = offsets[middle];
         if (value < offset) {
            low = middle + 1;
         } else if (value > offset) {
            high = middle - 1;
         } else {
            return middle;
         }
      }
      return -1;
   }

   /**
    * The first item after start; with wrap, the first item of the page when none follows.
    */
   public int nextLink(int start, boolean wrap) {
      int[] offsets = linkOffsets;
      if (offsets == null) {
         return -1;
      }
      for (int index = 0; index < linkCount; index++) {
         if (offsets[index] > start) {
            return offsets[index];
         }
      }
      if (wrap && linkCount > 0) {
         return offsets[0];
      }
      return -1;
   }

   public int firstLineOf(int link) {
      if (linkFirstLine == null || link < 0 || link >= linkCount) {
         return -1;
      }
      return linkFirstLine[link];
   }

   public int lastLineOf(int link) {
      if (linkLastLine == null || link < 0 || link >= linkCount) {
         return -1;
      }
      return linkLastLine[link];
   }

   /**
    * The line holding the byte at offset; the terminator byte belongs to the sentinel line
    * lineCount. -1 outside the content.
    */
   public int lineOf(int offset) {
      byte[] data = content;
      int[] lines = lineStarts;
      if (data == null || lines == null || offset < 0 || offset >= data.length) {
         return -1;
      }
      int low = 0;
      int high = lineCount;
      while (low < high) {
         int middle = low + high + 1 >>> 1;
         if (lines[middle] <= offset) {
            low = middle;
         } else {
            high = middle - 1;
         }
      }
      return low;
   }

   /**
    * y is a scroll position and may come negative; the line whose bottom lies below |y|, or -1
    * past the end.
    */
   public int lineAtY(int y) {
      int[] lines = lineBottoms;
      y = Math.abs(y);
      if (lines == null || lineCount == 0 || y >= totalHeight) {
         return -1;
      }
      int low = 0;
      int high = lineCount - 1;
      while (low < high) {
         int middle = low + high >>> 1;
         if (lines[middle] > y) {
            high = middle;
         } else {
            low = middle + 1;
         }
      }
      return low;
   }

   public int tagAt(int offset) {
      byte[] data = content;
      if (data == null || offset < 0 || offset >= data.length) {
         return -1;
      }
      return data[offset] & 0xff;
   }

   /**
    * The URL of a link tag; for 'Z' it is "text\0url". null for any other tag.
    */
   public String getLinkUrl(int offset) {
      int tag = tagAt(offset);
      if (tag != 76 && tag != 80 && tag != 87 && tag != 90 && tag != 94 && tag != 109) {
         return null;
      }
      int length = PageView.readShort(content, offset + 1) & 0xffff;
      char[] chars = new char[length];
      int count = PageView.decodeUtf8(content, offset + 3, length, chars);
      return new String(chars, 0, count);
   }

   /**
    * 32764 is the start page logo. Other images are decoded from their inline bytes on first use.
    */
   public Image getImage(int index) {
      if (index == 32764) {
         return PageView.logoImages[0];
      }
      int[] offsets = imageOffsets;
      byte[] data = content;
      if (offsets == null || data == null || index < 0 || index >= offsets.length) {
         return null;
      }
      Image[] images = decodedImages;
      if (images == null) {
         images = new Image[offsets.length];
         decodedImages = images;
      }
      if (images[index] == null && imageLengths[index] > 0) {
         images[index] = PageView.createImage(data, offsets[index], imageLengths[index]);
      }
      return images[index];
   }

   // Called before the page is parked for the option list; decoded images are dropped to make room.
   public void releaseImages(int amount) {
      decodedImages = null;
   }

   // ==== Internal page writer ====

   /**
    * Starts a new stream: the byte the PageView constructor drops, the 35-byte header and an empty
    * header text, which marks the stream as internal. Flags set earlier are kept.
    */
   public void begin(boolean unused) throws IOException {
      buffer = new ByteBufferStream();
      out = new DataOutputStream(buffer);
      out.writeByte(1);
      out.write(new byte[35]);
      out.writeUTF("");
      lastStyle = -1;
   }

   public void beginMenu() throws IOException {
      begin(false);
      isMenu = true;
      selectMode = true;
      wrapFocus = true;
      keepBackground = true;
      highlightColor = color(10, 0x2060C0);
      highlightTextColor = color(12, 0xFFFFFF);
   }

   /**
    * One menu row linking to "o:" + target. A disabled row is grey text without a link, so it
    * cannot take the focus. The shortcut key is shown unless it is '_' or ' '.
    */
   public void addMenuItem(int target, int labelId, int key, boolean disabled) throws IOException {
      if (!disabled) {
         writeByte(76);
         writeString(BrowserCanvas.getInternalUrl(target));
      }
      writeText(BrowserCanvas.getString(labelId), disabled ? 3 : 0);
      if (key != 95 && key != 32) {
         writeByte(122);
         writeShort(8);
         writeText(String.valueOf((char) key), disabled ? 3 : 4);
      }
      if (!disabled) {
         writeByte(69);
      }
      writeByte(66);
   }

   public void addMenuItemSeparator() throws IOException {
      writeByte(82);
      out.writeInt(color(4, 0x5C5C5C));
   }

   public void setTitle(String title) {
      info[1] = title;
   }

   public void writeByte(int value) throws IOException {
      out.writeByte(value);
   }

   public void writeShort(int value) throws IOException {
      out.writeShort(value);
   }

   public void writeString(String text) throws IOException {
      out.writeUTF(text == null ? "" : text);
   }

   /**
    * Styles: 0 text, 1 bold label or heading, 2 link, 3 disabled, 4 small note, 12 bold notice. An
    * 'S' is written only when the style changes. A null text writes nothing.
    */
   public void writeText(String text, int style) throws IOException {
      if (text == null) {
         return;
      }
      if (style != lastStyle) {
         int bits = 0;
         int rgb = 0;
         switch (style) {
            case 1:
               bits = Font.STYLE_BOLD;
               break;
            case 2:
               rgb = 0x0033CC;
               break;
            case 3:
               rgb = 0x999999;
               break;
            case 4:
               bits = Font.SIZE_SMALL;
               rgb = 0x666666;
               break;
            case 12:
               bits = Font.STYLE_BOLD;
               rgb = 0x2060C0;
               break;
            default:
               break;
         }
         out.writeByte(83);
         out.writeByte(bits);
         out.writeInt(rgb);
         out.writeByte(0);
         lastStyle = style;
      }
      out.writeByte(84);
      writeString(text);
   }

   // A heading line, linked when url is given.
   public void writeTitle(String text, String url) throws IOException {
      if (url != null) {
         writeByte(76);
         writeString(url);
      }
      writeText(text, 1);
      if (url != null) {
         writeByte(69);
      }
      writeByte(66);
   }

   public void writeLink(String url, String text) throws IOException {
      writeByte(76);
      writeString(url);
      writeText(text, 2);
      writeByte(69);
   }

   public void writeField(String label, String value) throws IOException {
      writeText(new StringBuffer().append(label).append(": ").toString(), 1);
      writeText(value == null ? "-" : value, 0);
      writeByte(66);
   }

   // The value is always "1", so a checked box is sent as name=1.
   public void writeCheckbox(String name, int labelId, boolean checked) throws IOException {
      writeByte(99);
      writeShort(-1);
      writeString(name);
      writeString("1");
      writeByte(checked ? 1 : 0);
      writeText(BrowserCanvas.getString(labelId), 0);
   }

   public void writeShortcut(int key, int labelId) throws IOException {
      writeText(String.valueOf((char) key), 1);
      writeByte(122);
      writeShort(10);
      writeText(BrowserCanvas.getString(labelId), 0);
      writeByte(66);
   }

   /**
    * 'S' with the bold flag and the palette colour at colorIndex; the last byte is not read.
    */
   public void writeStyle(boolean bold, int colorIndex, int extra) throws IOException {
      out.writeByte(83);
      out.writeByte(bold ? Font.STYLE_BOLD : 0);
      out.writeInt(color(colorIndex, 0));
      out.writeByte(extra);
      lastStyle = -1;
   }

   /**
    * One row per server: "> " marks the server in use, and the result of the last test follows.
    */
   public void writeServerList() throws IOException {
      for (int index = 0; index < PageView.serverUrls.length; index++) {
         String server = PageView.serverUrls[index];
         StringBuffer row = new StringBuffer();
         row.append(server != null && server.equals(PageView.serverUrl) ? "> " : "").append(server);
         String result = null;
         if (index < PageView.serverTestResults.length) {
            switch (PageView.serverTestResults[index]) {
               case 1:
                  result = BrowserCanvas.getString(0);
                  break;
               case 2:
                  result = "failed";
                  break;
               case 4:
                  result = "testing";
                  break;
               case 5:
                  result = "skipped";
                  break;
               case 6:
                  result = "no reply";
                  break;
               default:
                  break;
            }
         }
         writeText(row.toString(), 0);
         if (result != null) {
            writeByte(122);
            writeShort(6);
            writeText(result, 4);
         }
         writeByte(66);
      }
   }

   /**
    * A link to a recent page: [0] joined with the path [3], or the alias [4] when [0] is empty. The
    * text is the title [1], else the address. The icon [2] goes first, with the given image flags.
    */
   public void writeHistoryEntry(String unused, Object[] row, boolean listed, boolean onStartPage, int index, int flags,
         boolean withIcon) throws IOException {
      if (row == null) {
         return;
      }
      String base = (String) row[0];
      String path = row.length > 3 && row[3] instanceof String ? (String) row[3] : null;
      String alias = row.length > 4 && row[4] instanceof String ? (String) row[4] : null;
      String link = base;
      if (base != null && base.length() > 0 && path != null && path.length() > 0) {
         if (base.charAt(base.length() - 1) != '/' && path.charAt(0) != '/') {
            base = new StringBuffer().append(base).append("/").toString();
         }
         link = new StringBuffer().append(base).append(path).toString();
      }
      if (link == null || link.length() == 0) {
         link = alias;
      }
      if (link == null) {
         return;
      }
      String text = (String) row[1];
      if (text == null || text.length() == 0) {
         text = PageView.stripMethodPrefix(link);
      }
      writeByte(76);
      writeString(link);
      if (withIcon) {
         writeIcon(row.length > 2 && row[2] instanceof byte[] ? (byte[]) row[2] : null, flags);
      }
      writeText(text, 2);
      writeByte(69);
      writeByte(66);
   }

   private void writeIcon(byte[] icon, int flags) throws IOException {
      if (icon == null || icon.length == 0) {
         return;
      }
      out.writeByte(73);
      out.writeShort(12);
      out.writeShort(12);
      out.writeShort(icon.length);
      out.writeShort(0);
      out.writeByte(flags);
      out.write(icon);
      writeByte(122);
      writeShort(3);
   }

   /**
    * The bookmark list (97) shows the current folder: a parent link outside the root, then one link
    * per row in entries order. indexMap gets the entries index of each row: at the root link k is
    * row k, below it the parent link comes first and link k is row k - 1. The start page lists the
    * root bookmarks (folders left out) under a link to the list.
    */
   public void writeBookmarks(boolean startPage) throws IOException {
      DirectoryListing dir = PageView.directory;
      if (dir == null || dir.entries == null) {
         return;
      }
      if (startPage) {
         boolean first = true;
         for (int index = 0; index < dir.entries.size(); index++) {
            Object[] row = (Object[]) dir.entries.elementAt(index);
            String path = (String) row[4];
            if (row[0] == null || typeOf(row) == 4 || typeOf(row) == 6 || path != null && path.length() > 0 && !path.equals("/")) {
               continue;
            }
            if (first) {
               writeTitle(new StringBuffer().append(BrowserCanvas.getString(7)).append("...").toString(),
                     BrowserCanvas.getInternalUrl(97));
               first = false;
            }
            writeLink((String) row[0], row[1] != null ? (String) row[1] : PageView.stripMethodPrefix((String) row[0]));
            writeByte(66);
         }
         return;
      }
      String current = dir.currentPath == null ? "/" : dir.currentPath;
      Vector map = new Vector();
      if (!current.equals("/")) {
         writeLink(BrowserCanvas.getInternalUrl(25700), "..");
         writeByte(122);
         writeShort(6);
         writeText(current, 4);
         writeByte(66);
      }
      for (int index = 0; index < dir.entries.size(); index++) {
         Object[] row = (Object[]) dir.entries.elementAt(index);
         String path = (String) row[4];
         if (path == null || path.length() == 0) {
            path = "/";
         }
         if (!path.equals(current)) {
            continue;
         }
         map.addElement(new Integer(index));
         boolean folder = typeOf(row) == 4 || typeOf(row) == 6;
         writeByte(76);
         writeString((String) row[0]);
         writeIcon(row[2] instanceof byte[] ? (byte[]) row[2] : null, 0);
         writeText(row[1] != null ? (String) row[1] : PageView.stripMethodPrefix((String) row[0]), folder ? 1 : 2);
         writeByte(69);
         writeByte(66);
      }
      dir.indexMap = map;
   }

   public PageView buildView() throws IOException {
      out.writeByte(81);
      size = buffer.size();
      return new PageView(new ByteArrayInputStream(buffer.getBuffer(), 0, buffer.size()));
   }

   // Traffic and memory figures, with a link to o:l, which resets the counters.
   public PageView buildStatusView() throws IOException {
      leftCommand = BrowserCanvas.commands[17];
      rightCommand = BrowserCanvas.commands[4];
      begin(false);
      setTitle(BrowserCanvas.getString(2));
      writeTitle(PageView.clientName, null);
      writeByte(86);
      writeField("Traffic", new StringBuffer().append(PageView.formatSize(PageView.trafficSession)).append(" / ")
            .append(PageView.formatSize(PageView.trafficTotal)).toString());
      writeField(BrowserCanvas.getString(155), PageView.formatSize(PageView.memoryEstimate));
      writeByte(86);
      writeLink(BrowserCanvas.getInternalUrl(108), BrowserCanvas.getString(20));
      writeByte(66);
      return buildView();
   }

   /**
    * The Yes/No question of pages 106 (delete the bookmark) and 103 (clear the history). The canvas
    * acts on Yes (commands[5]) and No (commands[6]).
    */
   public PageView buildConfirmation() throws IOException {
      String question = BrowserCanvas.getString(isDeletable ? 15 : 45);
      historyMode = 2;
      leftCommand = BrowserCanvas.commands[5];
      rightCommand = BrowserCanvas.commands[6];
      begin(false);
      setTitle(question);
      writeByte(86);
      writeText(new StringBuffer().append(question).append("?").toString(), 1);
      writeByte(66);
      return buildView();
   }

   /**
    * Without post data: the bookmark form (title "t", address "u", row "r"), posted to o:e by the
    * Save key. With post data the row is saved, the list o:a opens and null is returned.
    */
   public PageView buildBookmarkEditor(DirectoryListing dir, Object[] info, int row) throws IOException {
      if (postData != null) {
         saveBookmark(dir, postData);
         return null;
      }
      if (info == null && row >= 0 && dir != null) {
         info = dir.getEntry(row);
      }
      if (row >= 0 && (typeOf(info) == 4 || typeOf(info) == 6)) {
         return buildFolderForm(dir, info, row);
      }
      String title = info != null && info[1] != null ? (String) info[1] : "";
      String link = info != null && info[0] != null ? PageView.stripMethodPrefix((String) info[0]) : "";
      BrowserCanvas.editedIcon = info != null && info.length > 2 && info[2] instanceof byte[] ? (byte[]) info[2] : null;
      beginBookmarkForm(BrowserCanvas.getString(row >= 0 ? 16 : 8), BrowserCanvas.getInternalUrl(101));
      writeInput(87, "t", title);
      writeInput(82, "u", link);
      return endBookmarkForm(row);
   }

   // The Save and Back keys, the heading and the form tag ('F' action) of the two bookmark forms.
   private void beginBookmarkForm(String heading, String action) throws IOException {
      historyMode = 2;
      leftCommand = BrowserCanvas.commands[7];
      rightCommand = BrowserCanvas.commands[4];
      begin(false);
      setTitle(heading);
      writeTitle(heading, null);
      writeByte(70);
      writeString(action);
      writeByte(0);
      writeString("");
   }

   // A labelled text field ('x' with input mode 0) on a line of its own.
   private void writeInput(int labelId, String name, String value) throws IOException {
      writeText(new StringBuffer().append(BrowserCanvas.getString(labelId)).append(":").toString(), 1);
      writeByte(66);
      writeByte(120);
      writeByte(0);
      writeString(name);
      writeString(value);
      writeByte(66);
   }

   // The hidden row field ('h' "r") and the end of the form ('f').
   private PageView endBookmarkForm(int row) throws IOException {
      writeByte(104);
      writeString("r");
      writeString(String.valueOf(row));
      writeByte(102);
      return buildView();
   }

   /**
    * Without post data: the folder form (name "n", row "r") for a new folder or, with a folder
    * row, for renaming it. With post data the folder is saved, o:a opens and null is returned.
    */
   public PageView buildFolderForm(DirectoryListing dir, Object[] info, int row) throws IOException {
      if (postData != null) {
         saveBookmark(dir, postData);
         return null;
      }
      if (info == null && row >= 0 && dir != null) {
         info = dir.getEntry(row);
      }
      if (info != null && typeOf(info) != 4 && typeOf(info) != 6) {
         return buildBookmarkEditor(dir, info, row);
      }
      String name = info != null && info[1] != null ? PageView.withoutTrailingSlash((String) info[1]) : "";
      beginBookmarkForm(BrowserCanvas.getString(info != null ? 16 : 159), url);
      writeInput(87, "n", name);
      return endBookmarkForm(info != null ? row : -1);
   }

   /**
    * Saves what the bookmark form ("u" present) or the folder form ("n") posted, then stores the
    * bookmarks and reopens the list.
    */
   private void saveBookmark(DirectoryListing dir, String post) {
      if (dir == null || dir.entries == null) {
         return;
      }
      int row = PageView.parseIntOrMinus(PageView.getParam(post, "r"));
      Object[] old = row >= 0 ? dir.getEntry(row) : null;
      String link = decode(PageView.getParam(post, "u"));
      String title = decode(PageView.getParam(post, "t"));
      String name = decode(PageView.getParam(post, "n"));
      boolean changed = false;
      if (link != null && link.length() > 0) {
         if (PageView.internalPageType(link) == -1 && !(link.length() > 1 && Character.isDigit(link.charAt(0)) && link.charAt(1) == '/')) {
            link = new StringBuffer().append("0/").append(link).toString();
         }
         Object[] entry = new Object[5];
         entry[0] = link;
         entry[1] = title == null || title.length() == 0 ? PageView.stripMethodPrefix(link) : title;
         entry[2] = old != null ? old[2] : BrowserCanvas.editedIcon;
         entry[3] = old != null && old[3] instanceof Byte ? old[3] : new Byte((byte) 0);
         entry[4] = old != null ? old[4] : dir.currentPath;
         PageView.setElement(dir.entries, entry, old != null ? dir.entryIndex(row) : -1);
         changed = true;
      } else if (name != null && name.length() > 0) {
         String folder = PageView.withTrailingSlash(name);
         if (old != null && (typeOf(old) == 4 || typeOf(old) == 6)) {
            String parent = (String) old[4];
            if (!folder.equals(old[1])) {
               folder = dir.uniqueFolderName(folder, parent, false);
               dir.renamePrefix(PageView.join(parent, (String) old[1]), PageView.join(parent, folder));
               old[1] = folder;
            }
         } else {
            Object[] entry = new Object[5];
            entry[0] = BrowserCanvas.getInternalUrl(26210);
            entry[1] = dir.uniqueFolderName(folder, dir.currentPath, false);
            entry[2] = null;
            entry[3] = new Byte((byte) 4);
            entry[4] = dir.currentPath;
            dir.entries.addElement(entry);
         }
         changed = true;
      }
      if (changed) {
         DirectoryListing.addMissingFolders(dir.entries, false);
         BrowserCanvas.saveBookmarks();
      }
      dir.editedType = -1;
      canvas.openUrl(BrowserCanvas.getInternalUrl(97));
   }

   private static String decode(String text) {
      if (text == null) {
         return null;
      }
      try {
         return PageView.urlEncode(text, true, false);
      } catch (Exception e1) {
         return text;
      }
   }

   private static int color(int index, int fallback) {
      if (PageView.palette != null && index >= 0 && index < PageView.palette.length) {
         return PageView.palette[index];
      }
      return fallback;
   }

   /**
    * Lays out an internal stream (or a saved page) built by the writer. src == null does nothing.
    * An OutOfMemoryError is passed on to the caller.
    */
   public void show(PageView src, boolean internal) throws IOException {
      if (src == null) {
         return;
      }
      this.internal = internal;
      if (address == null) {
         address = url;
      }
      if (info[0] == null) {
         info[0] = url != null ? url : "";
      }
      if (info[4] == null) {
         info[4] = url;
      }
      setState(5);
      src.readHeader();
      layout(src);
      setState(8);
      if (view != null && view.loadingDoc == this && !detached) {
         view.showDocument();
      }
   }

   // ==== Layout ====

   /**
    * Reads tags until 'Q' or the end of the stream and publishes the laid-out document. Returns
    * false when the stream broke off; what was read up to there is still published.
    */
   private boolean layout(PageView src) {
      boolean complete = true;
      drawBuffer = new ByteBufferStream(PageView.roundBufferSize(4096));
      draw = new DataOutputStream(drawBuffer);
      wrapWidth = 120;
      if (view != null) {
         wrapWidth = view.contentWidth - view.paddingLeft - view.paddingRight;
      }
      wrapWidth = Math.max(wrapWidth, 16);
      penX = 0;
      lineHeight = 0;
      lineStart = 0;
      lineBody = 0;
      lineFont = -1;
      lineTotal = 0;
      starts = new int[32];
      heights = new int[32];
      bottoms = new int[32];
      linkTotal = 0;
      links = new int[16];
      ends = new int[16];
      firstLines = new int[16];
      lastLines = new int[16];
      openLinks = new int[20];
      openTop = -1;
      pendingLinks = new Vector();
      forms = new Vector();
      fontTable = new Font[4];
      colorTable = new int[4];
      bitsTable = new int[4];
      fontTotal = 0;
      slots = new int[8];
      slotTotal = 0;
      currentFont = -1;
      background = -1;
      formNumber = 0;
      formAction = null;
      openSelect = null;
      pendingButton = null;
      alignRight = false;
      focusNext = false;
      names = new Vector();
      nameLines = new Vector();
      imageTotal = 0;
      imageOffsets = new int[4];
      imageLengths = new int[4];
      imageIds = new Vector();
      imagesShown = 0;
      imagesAll = 0;
      widest = 0;
      try {
         try {
            while (src.dirty && !cancelled) {
               src.readTag();
               handleTag(src);
            }
         } catch (IOException e1) {
            complete = false;
         }
         finish();
      } catch (IOException e1) {
         // Writes to the draw buffer do not fail.
         complete = false;
      }
      drawBuffer = null;
      draw = null;
      return complete;
   }

   private void handleTag(PageView src) throws IOException {
      int tag = src.historyCursor;
      if (openSelect != null && tag != 111) {
         closeSelect();
      }
      if (pendingButton != null && tag != 73 && tag != 75 && tag != 74) {
         placeImage(74, 16, 16, 0, 0, null);
      }
      // '+' before a focusable element gives it the first focus.
      if (src.skipHistory) {
         focusNext = true;
      }
      FormItem item = null;
      int itemTag = 0;
      switch (tag) {
         case 84:
            addText(src.decodeBuffer, src.pageStep);
            break;
         case 76:
         case 80:
         case 87:
         case 90:
         case 94:
         case 109:
            openLink(tag, src.decodeBuffer, src.pageStep);
            break;
         case 69:
            closeLink();
            break;
         case 66:
            if (lineEmpty()) {
               lineHeight = fontHeight();
            }
            newLine();
            break;
         case 86:
            if (!lineEmpty()) {
               newLine();
            } else {
               lineHeight = fontHeight() >> 1;
               newLine();
            }
            break;
         case 118:
            if (!lineEmpty()) {
               newLine();
            }
            lineHeight = 3;
            newLine();
            break;
         case 62:
            alignRight = true;
            break;
         case 70:
            formNumber++;
            formAction = src.currentLabel == null || src.currentLabel.length() == 0 ? null : src.currentLabel;
            break;
         case 102:
            formAction = null;
            break;
         case 120: {
            int mode = src.historyIndex == 65535 ? 0 : src.historyIndex;
            item = new FormItem(120, src.currentLabel, src.currentValue, formAction, formNumber, wrapWidth, mode);
            itemTag = 120;
            break;
         }
         case 112:
            item = new FormItem(112, src.currentLabel, src.currentValue, formAction, formNumber, wrapWidth, 0x10000);
            itemTag = 112;
            break;
         case 97:
            item = new FormItem(97, src.currentLabel, src.currentValue, formAction, formNumber, wrapWidth, 0);
            itemTag = 120;
            break;
         case 98:
         case 101:
         case 117:
            item = new FormItem(tag, src.currentLabel, src.currentValue, formAction, formNumber, wrapWidth, 0);
            itemTag = 117;
            break;
         case 37:
            item = new FormItem(37, src.currentLabel, src.currentValue, formAction, formNumber, wrapWidth, 0);
            itemTag = 37;
            break;
         case 104:
            addForm(new FormItem(104, src.currentLabel, src.currentValue, formAction, formNumber, wrapWidth, 0));
            break;
         case 105:
            pendingButton = new FormItem(105, src.currentLabel, src.currentValue, formAction, formNumber, wrapWidth, 0);
            addForm(pendingButton);
            pendingButton.autoSubmit = src.marked;
            break;
         case 99:
         case 114:
            item = new FormItem(tag, src.currentLabel, src.currentValue, formAction, src.selected, formNumber, wrapWidth,
                  src.headerText.length() == 0 ? src.historyIndex : -1);
            itemTag = tag;
            break;
         case 115:
            item = new FormItem(115, src.currentLabel, null, formAction, formNumber, wrapWidth, src.selected,
                  Math.max(src.historyIndex, 0));
            itemTag = 115;
            break;
         case 111:
            if (openSelect != null) {
               int option = openSelect.optionCount;
               openSelect.optionLabels[option] = src.currentLabel;
               openSelect.optionValues[option] = src.currentValue;
               openSelect.checked[option] = src.selected;
               openSelect.initialChecked[option] = src.selected;
               openSelect.optionCount++;
               if (openSelect.optionCount >= openSelect.optionLabels.length) {
                  closeSelect();
               }
            }
            break;
         case 73: {
            int width = src.historyIndex;
            int height = src.previousFocus;
            int length = src.focusedItem;
            int id = src.pageStep;
            int flags = src.inputStream.readUnsignedByte();
            byte[] data = new byte[length];
            src.inputStream.readFully(data, 0, length);
            int index = imageTotal++;
            if (index >= imageOffsets.length) {
               imageOffsets = PageView.growIntArray(imageOffsets, index * 2 + 4);
               imageLengths = PageView.growIntArray(imageLengths, index * 2 + 4);
            }
            PageView.setElement(imageIds, new Integer(index), id);
            imagesShown++;
            imagesAll++;
            placeImage(73, width, height, index, flags, data);
            break;
         }
         case 75: {
            int width = src.historyIndex;
            int height = src.previousFocus;
            int id = src.focusedItem;
            int flags = src.inputStream.readUnsignedByte();
            if (id == 32764) {
               placeImage(75, width, height, id, flags, null);
               break;
            }
            imagesAll++;
            Integer index = id < imageIds.size() ? (Integer) imageIds.elementAt(id) : null;
            if (index != null) {
               placeImage(75, width, height, index.intValue(), flags, null);
            } else {
               placeImage(74, width, height, 0, 0, null);
            }
            break;
         }
         case 74:
            imagesAll++;
            placeImage(74, src.historyIndex, src.previousFocus, 0, 0, null);
            break;
         case 122:
            flushLinks();
            gap(src.historyIndex);
            break;
         case 68:
            background = src.historyIndex;
            if (lineEmpty() && !isMenu) {
               draw.writeByte(68);
               draw.writeInt(background);
               lineBody = drawBuffer.size();
            }
            break;
         case 82:
            if (!lineEmpty()) {
               newLine();
            }
            draw.writeByte(82);
            draw.writeInt(src.historyIndex);
            lineHeight = 3;
            newLine();
            break;
         case 83: {
            int font = fontFor(src.scrollStep & 0xff, src.focusStep);
            if (slotTotal >= slots.length) {
               slots = PageView.growIntArray(slots, slotTotal * 2);
            }
            slots[slotTotal++] = font;
            currentFont = font;
            break;
         }
         case 89:
         case 121:
            if (src.focusedItem >= 0 && src.focusedItem < slotTotal) {
               currentFont = slots[src.focusedItem];
            }
            break;
         case 65:
            if (src.currentValue != null) {
               names.addElement(src.currentValue);
               nameLines.addElement(new Integer(lineTotal));
            }
            break;
         case 78:
            info[1] = src.currentLabel;
            break;
         case 85:
            info[4] = src.currentLabel;
            break;
         case 107:
            if (src.historyIndex < PageView.storedTokens.length) {
               PageView.storedTokens[src.historyIndex] = src.currentLabel;
            }
            break;
         default:
            break;
      }
      if (item != null) {
         addForm(item);
         // 'C' before a form control makes it submit its form when it changes.
         item.autoSubmit = src.marked;
         placeItem(item, itemTag);
         if (tag == 115) {
            openSelect = item;
            if (item.optionLabels.length == 0) {
               closeSelect();
            }
         }
      } else if (src.marked && tag != 105) {
         // 'C' before anything else marks the line for the '3' key.
         markLine = lineTotal;
      }
      // A pending link takes the focus mark when it is placed.
      if (tag != 76 && tag != 80 && tag != 87 && tag != 90 && tag != 94 && tag != 109 && tag != 105) {
         focusNext = false;
      }
   }

   private void addForm(FormItem item) {
      item.index = forms.size();
      forms.addElement(item);
   }

   // A single choice with nothing chosen takes its first option, as in HTML.
   private void closeSelect() {
      FormItem select = openSelect;
      openSelect = null;
      if (select == null || select.multiple || select.optionCount == 0) {
         return;
      }
      for (int index = 0; index < select.optionCount; index++) {
         if (select.checked[index]) {
            return;
         }
      }
      select.checked[0] = true;
      select.initialChecked[0] = true;
   }

   private boolean lineEmpty() {
      return penX == 0 && lineHeight == 0 && drawBuffer.size() == lineBody;
   }

   private int fontHeight() {
      if (currentFont == -1) {
         currentFont = fontFor(0, 0);
      }
      return fontTable[currentFont].getHeight();
   }

   /**
    * The style bits are the MIDP style (1 bold, 2 italic, 4 underlined) plus the size (8 small, 16
    * large); without a size the user's font size is used.
    */
   private int fontFor(int bits, int rgb) {
      for (int index = 0; index < fontTotal; index++) {
         if (bitsTable[index] == bits && colorTable[index] == rgb) {
            return index;
         }
      }
      if (fontTotal >= fontTable.length) {
         Font[] grown = new Font[fontTotal * 2];
         System.arraycopy(fontTable, 0, grown, 0, fontTotal);
         fontTable = grown;
         colorTable = PageView.growIntArray(colorTable, fontTotal * 2);
         bitsTable = PageView.growIntArray(bitsTable, fontTotal * 2);
      }
      int size = bits & 0x18;
      if (size == 0) {
         size = PageView.fontSize;
      }
      fontTable[fontTotal] = Font.getFont(Font.FACE_PROPORTIONAL, bits & 7, size);
      colorTable[fontTotal] = rgb;
      bitsTable[fontTotal] = bits;
      return fontTotal++;
   }

   /**
    * Ends the current line. Every line holds at least one byte, and a row background is repeated
    * as the first tag of each new line.
    */
   private void newLine() throws IOException {
      if (drawBuffer.size() == lineStart) {
         draw.writeByte(0);
      }
      if (lineTotal + 2 >= starts.length) {
         int length = starts.length * 2;
         starts = PageView.growIntArray(starts, length);
         heights = PageView.growIntArray(heights, length);
         bottoms = PageView.growIntArray(bottoms, length);
      }
      starts[lineTotal] = lineStart;
      heights[lineTotal] = lineHeight;
      bottoms[lineTotal] = (lineTotal > 0 ? bottoms[lineTotal - 1] : 0) + lineHeight;
      widest = Math.max(widest, penX);
      lineTotal++;
      penX = 0;
      lineHeight = 0;
      lineFont = -1;
      lineStart = drawBuffer.size();
      if (background != -1 && !isMenu) {
         draw.writeByte(68);
         draw.writeInt(background);
      }
      lineBody = drawBuffer.size();
   }

   private void gap(int width) throws IOException {
      if (width > 0 && penX + width <= wrapWidth) {
         draw.writeByte(122);
         draw.writeShort(width);
         penX += width;
      }
   }

   // After '>', the next element is pushed to the right edge.
   private void applyAlign(int width) throws IOException {
      if (alignRight) {
         alignRight = false;
         gap(wrapWidth - penX - width);
      }
   }

   /**
    * Words are wrapped at the view width; a word wider than a line is cut. Spaces at the start of
    * a line are dropped. In layout mode 4 the text is cut to what fits on the line.
    */
   private void addText(char[] chars, int count) throws IOException {
      if (currentFont == -1) {
         currentFont = fontFor(0, 0);
      }
      Font font = fontTable[currentFont];
      if (layoutMode == 4) {
         String text = BrowserCanvas.truncateText(font, new String(chars, 0, count), Math.max(wrapWidth - penX, 0), null);
         char[] cut = text.toCharArray();
         placeText(cut, 0, cut.length, font.charsWidth(cut, 0, cut.length), font);
         return;
      }
      int pos = 0;
      while (pos < count) {
         if (penX == 0) {
            while (pos < count && chars[pos] == ' ') {
               pos++;
            }
            if (pos >= count) {
               return;
            }
         }
         int room = wrapWidth - penX;
         int end = pos;
         int width = 0;
         int lastBreak = -1;
         while (end < count) {
            int charWidth = font.charWidth(chars[end]);
            if (width + charWidth > room) {
               break;
            }
            width += charWidth;
            end++;
            if (chars[end - 1] == ' ') {
               lastBreak = end;
            }
         }
         if (end >= count) {
            placeText(chars, pos, count - pos, font.charsWidth(chars, pos, count - pos), font);
            return;
         }
         int cut;
         if (lastBreak > pos) {
            cut = lastBreak;
         } else if (penX > 0) {
            newLine();
            continue;
         } else {
            cut = Math.max(end, pos + 1);
         }
         placeText(chars, pos, cut - pos, font.charsWidth(chars, pos, cut - pos), font);
         newLine();
         pos = cut;
      }
   }

   private void placeText(char[] chars, int offset, int length, int width, Font font) throws IOException {
      if (length <= 0) {
         return;
      }
      applyAlign(width);
      flushLinks();
      if (lineFont != currentFont) {
         writeFontTag(currentFont);
         lineFont = currentFont;
      }
      int byteLength = PageView.encodeUtf8(chars, offset, length, null, 0, true);
      byte[] bytes = new byte[byteLength];
      PageView.encodeUtf8(chars, offset, length, bytes, 0, false);
      draw.writeByte(84);
      draw.writeShort(width);
      draw.writeShort(byteLength);
      draw.write(bytes);
      penX += width;
      lineHeight = Math.max(lineHeight, font.getHeight());
   }

   private void writeFontTag(int font) throws IOException {
      if (font < 256) {
         draw.writeByte(89);
         draw.writeByte(font);
      } else {
         draw.writeByte(121);
         draw.writeShort(font);
      }
   }

   /**
    * A link tag is held back until its first content is placed, so that it lands on the same line
    * as that content.
    */
   private void openLink(int tag, char[] chars, int count) {
      int length = PageView.encodeUtf8(chars, 0, count, null, 0, true);
      byte[] data = new byte[length + 3];
      data[0] = (byte) tag;
      PageView.writeShort(length, data, 1);
      PageView.encodeUtf8(chars, 0, count, data, 3, false);
      pendingLinks.addElement(data);
      if (openTop + 1 >= openLinks.length) {
         openLinks = PageView.growIntArray(openLinks, openLinks.length * 2);
      }
      openLinks[++openTop] = -1;
   }

   private void flushLinks() throws IOException {
      int count = pendingLinks.size();
      for (int index = 0; index < count; index++) {
         byte[] data = (byte[]) pendingLinks.elementAt(index);
         int offset = drawBuffer.size();
         draw.write(data);
         openLinks[openTop - count + 1 + index] = addLink(offset, offset);
      }
      pendingLinks.removeAllElements();
   }

   private void closeLink() throws IOException {
      if (openTop < 0) {
         return;
      }
      flushLinks();
      int link = openLinks[openTop--];
      int offset = drawBuffer.size();
      draw.writeByte(69);
      ends[link] = offset;
      lastLines[link] = lineTotal;
   }

   private int addLink(int offset, int end) {
      if (linkTotal >= links.length) {
         int length = links.length * 2;
         links = PageView.growIntArray(links, length);
         ends = PageView.growIntArray(ends, length);
         firstLines = PageView.growIntArray(firstLines, length);
         lastLines = PageView.growIntArray(lastLines, length);
      }
      links[linkTotal] = offset;
      ends[linkTotal] = end;
      firstLines[linkTotal] = lineTotal;
      lastLines[linkTotal] = lineTotal;
      if (focusNext) {
         selectedIndex = linkTotal;
         focusNext = false;
      }
      return linkTotal++;
   }

   /**
    * Form controls are focusable: each gets a link number (linkIndex), and its draw tag carries its
    * position in formItems. A 3 px gap follows.
    */
   private void placeItem(FormItem item, int drawTag) throws IOException {
      int width = item.getHeight();
      if (drawTag == 37) {
         width++;
      }
      if (penX > 0 && penX + width > wrapWidth) {
         newLine();
      }
      applyAlign(width);
      flushLinks();
      int offset = drawBuffer.size();
      draw.writeByte(drawTag);
      draw.writeShort(item.index);
      item.linkIndex = addLink(offset, offset + 2);
      penX += width;
      lineHeight = Math.max(lineHeight, item.getWidth());
      gap(3);
   }

   /**
    * 'I' (inline bytes), 'K' (by index) and 'J' (placeholder). A pending image button goes right
    * before its image, on the same line, and takes the image size. Centred images and large
    * placeholders get a line of their own.
    */
   private void placeImage(int tag, int width, int height, int index, int flags, byte[] data) throws IOException {
      boolean own = tag == 74 ? width > 38 || height > 38 : (flags & 1) != 0;
      if (penX > 0 && (own || penX + width > wrapWidth)) {
         newLine();
      }
      applyAlign(width);
      flushLinks();
      if (pendingButton != null) {
         FormItem button = pendingButton;
         pendingButton = null;
         button.fixedWidth = width;
         button.fixedHeight = height;
         int offset = drawBuffer.size();
         draw.writeByte(105);
         draw.writeShort(button.index);
         button.linkIndex = addLink(offset, offset + 2);
      }
      draw.writeByte(tag);
      draw.writeShort(width);
      draw.writeShort(height);
      if (tag != 74) {
         draw.writeShort(index);
         draw.writeByte(flags);
      }
      if (tag == 73) {
         draw.writeInt(data.length);
         imageOffsets[index] = drawBuffer.size();
         imageLengths[index] = data.length;
         draw.write(data);
      }
      penX += width;
      lineHeight = Math.max(lineHeight, height);
      if (own) {
         newLine();
      }
   }

   /**
    * Closes what is still open, adds the sentinel line (a single 0 byte of height 0 at index
    * lineCount) and publishes the arrays; lineCount goes last.
    */
   private void finish() throws IOException {
      if (pendingButton != null) {
         placeImage(74, 16, 16, 0, 0, null);
      }
      closeSelect();
      flushLinks();
      while (openTop >= 0) {
         closeLink();
      }
      if (!lineEmpty()) {
         newLine();
      }
      int count = lineTotal;
      int sentinel = lineStart;
      draw.writeByte(0);
      byte[] bytes = drawBuffer.toByteArray();
      int[] newStarts = new int[count + 2];
      int[] newHeights = new int[count + 1];
      int[] newBottoms = new int[count + 1];
      System.arraycopy(starts, 0, newStarts, 0, count);
      System.arraycopy(heights, 0, newHeights, 0, count);
      System.arraycopy(bottoms, 0, newBottoms, 0, count);
      int height = count > 0 ? bottoms[count - 1] : 0;
      newStarts[count] = sentinel;
      newStarts[count + 1] = bytes.length;
      newBottoms[count] = height;
      int[] newLinks = new int[linkTotal];
      int[] newEnds = new int[linkTotal];
      int[] newFirst = new int[linkTotal];
      int[] newLast = new int[linkTotal];
      System.arraycopy(links, 0, newLinks, 0, linkTotal);
      System.arraycopy(ends, 0, newEnds, 0, linkTotal);
      System.arraycopy(firstLines, 0, newFirst, 0, linkTotal);
      System.arraycopy(lastLines, 0, newLast, 0, linkTotal);
      FormItem[] items = new FormItem[forms.size()];
      forms.copyInto(items);
      Font[] fontList = new Font[fontTotal];
      int[] colorList = new int[fontTotal];
      System.arraycopy(fontTable, 0, fontList, 0, fontTotal);
      System.arraycopy(colorTable, 0, colorList, 0, fontTotal);
      if (names.size() > 0) {
         String[] anchors = new String[names.size()];
         int[] anchorLines = new int[names.size()];
         names.copyInto(anchors);
         for (int index = 0; index < anchorLines.length; index++) {
            anchorLines[index] = ((Integer) nameLines.elementAt(index)).intValue();
         }
         anchorNames = anchors;
         anchorLineNumbers = anchorLines;
      }
      int[] offsets = new int[imageTotal];
      int[] lengths = new int[imageTotal];
      System.arraycopy(imageOffsets, 0, offsets, 0, imageTotal);
      System.arraycopy(imageLengths, 0, lengths, 0, imageTotal);
      info[5] = new Integer(imagesShown);
      info[6] = new Integer(imagesAll);
      if (cancelled) {
         return;
      }
      imageOffsets = offsets;
      imageLengths = lengths;
      decodedImages = null;
      lineStarts = newStarts;
      lineHeights = newHeights;
      lineBottoms = newBottoms;
      lineIndents = new int[count + 1];
      linkOffsets = newLinks;
      linkEnds = newEnds;
      linkFirstLine = newFirst;
      linkLastLine = newLast;
      linkCount = linkTotal;
      formItems = items;
      fonts = fontList;
      fontColors = colorList;
      totalHeight = height;
      contentWidth = widest;
      content = bytes;
      lineCount = count;
   }

   // ==== Loader ====

   /**
    * Events go to the view only while this entry is its loading document (state 9, out of memory,
    * always).
    */
   public void setState(int newState) {
      state = newState;
      cacheable = !internal && !skipCache && newState == 8;
      if (view != null && !detached && (view.loadingDoc == this || newState == 9)) {
         view.onDocumentEvent(this);
      }
   }

   /**
    * Loads the page on its own thread: connect and send (1, 2), read the prelude (3), read and lay
    * out the page (5, 6), done (8). Errors before the page are reported here, because
    * PageView.open only retries failures of its own thread. A watchdog (TimedTask 11) stops a load
    * that hangs.
    */
   public void run() {
      String pageUrl = url;
      if (pageUrl == null || pageUrl.length() == 0) {
         pageUrl = PageView.homeUrl;
      }
      try {
         if (cancelled) {
            return;
         }
         setState(1);
         if (canvas != null && canvas.timer != null) {
            watchdog = new TimedTask(canvas, 11);
            watchdog.watchedEntry = this;
            canvas.timer.schedule(watchdog, 60000L);
         }
         setState(2);
         PageView src = request(pageUrl, 0, 0, postData != null || body != null, PageView.serverUrl);
         if (proxyError) {
            throw new IOException("proxy");
         }
         if (cancelled) {
            return;
         }
         progressTarget = 500;
         setState(3);
         // Prelude: u8 0 (read by the PageView constructor), u8 status, s32 total length, UTF address.
         src.inputStream.readUnsignedByte();
         int length = src.inputStream.readInt();
         if (length > 0) {
            total = length;
         }
         address = src.inputStream.readUTF();
         info[0] = address.length() > 0 ? address : pageUrl;
         info[4] = pageUrl;
         if (cancelled) {
            return;
         }
         progressTarget = 1000;
         setState(5);
         setState(6);
         src.readHeader();
         boolean complete = layout(src);
         size = progress.count;
         if (cancelled) {
            return;
         }
         setState(8);
         if (view != null && view.loadingDoc == this && !detached) {
            view.showDocument();
            if (!complete) {
               canvas.showError(BrowserCanvas.getString(63));
            }
         }
      } catch (OutOfMemoryError e1) {
         release();
         setState(9);
      } catch (Throwable e1) {
         if (!cancelled && view != null && view.loadingDoc == this) {
            state = 0;
            canvas.updateCommands();
            canvas.redraw();
            canvas.showError(BrowserCanvas.getString(63));
         }
      } finally {
         if (watchdog != null) {
            watchdog.cancel();
            watchdog = null;
         }
         close();
         running = false;
      }
   }

   /**
    * Sends one request to the proxy server at serverUrl and returns the reader for its answer,
    * with the first byte already consumed. Nothing is laid out and no state is set.
    *
    * Request body (big-endian, java.io.DataOutputStream), sent as an HTTP POST with Content-Type
    * application/octet-stream (over a socket:// server URL the same bytes are written raw):
    *   UTF  url         as given, with its "N/" prefix ("0/server:test" for the server test)
    *   UTF  referer     or ""
    *   UTF  postData    form query (name=value&...), or ""
    *   bool showImages
    *   u16  screen width
    *   u16  screen height
    *   u8   font size   (0 medium, 8 small, 16 large)
    *   UTF  User-Agent  for the origin sites, or ""
    *   UTF  client token (stored token 1), or "" when the server has not sent one yet
    *   s32  body length, -1 for none, followed by that many body bytes
    * Any HTTP status other than 200 sets proxyError.
    */
   public PageView request(String url, int unused1, int unused2, boolean post, String serverUrl) throws IOException {
      proxyError = false;
      ByteBufferStream data = new ByteBufferStream();
      DataOutputStream request = new DataOutputStream(data);
      request.writeUTF(url == null ? "" : url);
      request.writeUTF(referer == null ? "" : referer);
      request.writeUTF(postData == null ? "" : postData);
      request.writeBoolean(PageView.showImages);
      request.writeShort(canvas != null ? canvas.getWidth() : 0);
      request.writeShort(canvas != null ? canvas.getHeight() : 0);
      request.writeByte(PageView.fontSize);
      request.writeUTF(PageView.appUserAgent == null ? "" : PageView.appUserAgent);
      request.writeUTF(PageView.getToken(1));
      if (body == null) {
         request.writeInt(-1);
      } else {
         request.writeInt(body.length);
         request.write(body);
      }
      connection = Connector.open(serverUrl, Connector.READ_WRITE, true);
      if (connection instanceof HttpConnection) {
         HttpConnection http = (HttpConnection) connection;
         http.setRequestMethod(HttpConnection.POST);
         http.setRequestProperty("Content-Type", "application/octet-stream");
         output = http.openOutputStream();
         output.write(data.getBuffer(), 0, data.size());
         output.flush();
         if (http.getResponseCode() != HttpConnection.HTTP_OK) {
            proxyError = true;
         }
         total = (int) http.getLength();
      } else {
         output = ((OutputConnection) connection).openOutputStream();
         output.write(data.getBuffer(), 0, data.size());
         output.flush();
      }
      input = ((InputConnection) connection).openInputStream();
      progress = new CountingInputStream(input);
      return new PageView(progress);
   }

   /**
    * The streams and the connection are closed by a TimedTask 20 on its own thread, so a blocking
    * close cannot hang the caller.
    */
   public void close() {
      TimedTask closer = new TimedTask(canvas, 20);
      if (input != null) {
         closer.toClose.addElement(input);
      }
      if (output != null) {
         closer.toClose.addElement(output);
      }
      if (connection != null) {
         closer.toClose.addElement(connection);
      }
      input = null;
      output = null;
      connection = null;
      if (!closer.toClose.isEmpty()) {
         runTask(closer);
      }
   }

   // Stops the load for good; nothing is published after this.
   public void cancel() {
      cancelled = true;
      running = false;
      if (watchdog != null) {
         watchdog.cancel();
         watchdog = null;
      }
      close();
      state = 0;
   }

   /**
    * The view leaves this document, which may come back from the cache. The data stays; a load
    * still running no longer sends view events.
    */
   public void detach() {
      detached = true;
   }

   // Drops the laid-out data; used for evicted cache entries and after running out of memory.
   public void release() {
      lineCount = 0;
      content = null;
      decodedImages = null;
      imageOffsets = null;
      imageLengths = null;
      formItems = null;
      lineStarts = null;
      lineHeights = null;
      lineBottoms = null;
      lineIndents = null;
      linkOffsets = null;
      linkEnds = null;
      linkFirstLine = null;
      linkLastLine = null;
      linkCount = 0;
      anchorNames = null;
      anchorLineNumbers = null;
      totalHeight = 0;
      cacheable = false;
   }

   // ==== Static helpers ====

   public static InputStream openResource(String name) throws IOException {
      InputStream stream = PageEntry.class.getResourceAsStream(name);
      if (stream == null) {
         throw new IOException(name);
      }
      return stream;
   }

   /**
    * The entry type of a bookmark row ([3] as a Byte): 4 folder, 2 read-only, 6 read-only folder.
    * 0 for rows without one, -1 for null.
    */
   public static byte typeOf(Object[] row) {
      if (row == null) {
         return -1;
      }
      if (row.length > 3 && row[3] instanceof Byte) {
         return ((Byte) row[3]).byteValue();
      }
      return 0;
   }

   public static boolean hasFlag(Object[] row, int flag) {
      return row != null && (typeOf(row) & flag) != 0;
   }

   public static void runTask(Runnable task) {
      new Thread(task).start();
   }

   /**
    * Reads the rows BrowserCanvas.saveRecords writes. From a store: null when the store does not
    * exist; "eurls" gives Strings, "h1" page records (Object[14], [3] and [4] as text), any other
    * name bookmark rows (Object[5], [3] a Byte). Otherwise the built-in bookmarks of resource
    * resId: u16 count, then the rows. Rows read before an error are kept.
    */
   public static Vector readStore(boolean fromStore, String name, int resId) {
      Vector rows = new Vector();
      if (fromStore) {
         RecordStore store;
         try {
            store = RecordStore.openRecordStore(name, false);
         } catch (Exception e1) {
            return null;
         }
         try {
            int count = store.getNumRecords();
            for (int id = 1; id <= count; id++) {
               DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
               if (name.equals("eurls")) {
                  rows.addElement(stream.readUTF());
               } else {
                  rows.addElement(readRow(stream, name.equals("h1")));
               }
            }
         } catch (Exception e1) {
         }
         PageView.closeQuietly(store);
         return rows;
      }
      DataInputStream stream = null;
      try {
         stream = PageView.openResourceEntry(resId);
         int count = stream.readUnsignedShort();
         for (int index = 0; index < count; index++) {
            rows.addElement(readRow(stream, false));
         }
      } catch (Exception e1) {
      } finally {
         PageView.closeQuietly(stream);
      }
      return rows;
   }

   private static Object[] readRow(DataInputStream stream, boolean page) throws IOException {
      Object[] row = new Object[page ? 14 : 5];
      stream.readUnsignedByte();
      row[0] = stream.readUTF();
      row[1] = stream.readUTF();
      int length = stream.readUnsignedShort();
      if (length > 0) {
         byte[] data = new byte[length];
         stream.readFully(data, 0, length);
         row[2] = data;
      }
      if (page) {
         String path = stream.readUTF();
         row[3] = path.length() > 0 ? path : null;
      } else {
         row[3] = new Byte(stream.readByte());
      }
      row[4] = stream.readUTF();
      return row;
   }
}
