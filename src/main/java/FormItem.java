/*
 * Holds one form control's type code, name, value and option lists, sizes and paints it, and
 * encodes it as query-string pairs. The type code decides what getWidth, getHeight, paint and
 * buildQuery do. paint uses getHeight as the horizontal extent and getWidth as the vertical one,
 * and caches the fitted text in shownText.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a single form element (input field, button, select, textarea,
 * etc.) from an HTML form. Stores the element's type, name, value, and
 * display attributes, paints it, and builds its part of the query string.
 */
public final class FormItem {

  int optionCapacity;

  public String name;
  public int type;
  public String href;
  public String value;
  public boolean[] checked;
  public String shownText;
  private Image image;
  public boolean focused;
  public int selectedIndex;
  public String[] optionLabels;
  public String[] optionValues;
  public boolean[] initialChecked;
  public int optionIndex;

  public int optionCount;
  public boolean selected;
  public boolean multiple;
  public int formIndex;
  public int index;
  public int fixedHeight;
  /**
   * Upper bound for getHeight on text types, and the whole result for types 120, 112 and 97.
   */
  private int maxHeight;
  public int fixedWidth;
  public int constraints;
  public int order;
  public int visibleChars;
  /**
   * Drawn in grey in place of an empty value; a non-empty value is then drawn in black.
   */
  private String placeholder;
  private String title;
  public int yOffset;
  public int row;
  public int linkIndex;
  public boolean autoSubmit;

  /**
   * Falls back to string 43 when no title was set; only a search href with type 120 sets one.
   */
  public final String getLabel() {
    if (title != null) {
      return title;
    }

    return BrowserCanvas.getString(43);
  }

  public FormItem(int type, String name, String value, String href, int formIndex, int maxHeight, int constraints) {
    index = -1;
    visibleChars = 13;
    this.type = type;
    this.name = name;
    this.value = value;
    this.href = href;
    this.formIndex = formIndex;
    this.maxHeight = maxHeight;
    this.constraints = constraints;

    // Each special href returns early, so the image is loaded only for hrefs other than the two
    // placeholder cases.
    if (href != null) {
      if (href.equals("goto:///")) {
        placeholder = "www.";
        return;
      }

      if (href.startsWith("search:///") && type == 120) {
        placeholder = BrowserCanvas.getString(90);
        title = BrowserCanvas.getString(50);
        return;
      }

      // The image is built from the editedIcon bytes only for href matching command 101, name "t" and
      // non-empty editedIcon.
      if (href.equals(BrowserCanvas.getInternalUrl(101)) && name.equals("t") && BrowserCanvas.editedIcon != null && BrowserCanvas.editedIcon.length > 0) {
        image = Image.createImage(BrowserCanvas.editedIcon, 0, BrowserCanvas.editedIcon.length);
      }
    }
  }

  public FormItem(int type, String name, String value, String href, int formIndex, int maxHeight, boolean multiple, int optionCapacity) {
    this(type, name, value, href, formIndex, maxHeight, 0);
    this.multiple = multiple;
    this.optionCapacity = optionCapacity;
    // The option arrays have room for optionCapacity entries. buildQuery reads only the first
    // optionCount of them.
    optionLabels = new String[optionCapacity];
    optionValues = new String[optionCapacity];
    checked = new boolean[optionCapacity];
    initialChecked = new boolean[optionCapacity];
  }

  public FormItem(int type, String name, String value, String href, boolean selected, int formIndex, int maxHeight, int optionIndex) {
    this(type, name, value, href, formIndex, maxHeight, 0);
    this.selected = selected;
    this.optionIndex = optionIndex;
  }

  /**
   * Types 99 and 114 use the font height. Others add 8 pixels after raising the base to the
   * image's larger side for type 120, or to 12 for type 37. A 10-pixel font gives 18, or 20 for
   * type 37.
   */
  public final int getWidth() {
    if (type == 104)
      return 0;

    if (type == 105)
      return fixedWidth;

    if (type == 99 || type == 114) {
      return BrowserCanvas.fontHeight(PageView.normalFont);
    } else {
      short width = (short) BrowserCanvas.fontHeight(PageView.normalFont);

      if (type == 120 && image != null)
        width = (short) Math.max((short) Math.max(image.getHeight(), width), image.getWidth());

      if (type == 37)
        width = (short) Math.max(12, width);

      return (short) (width + 8);
    }
  }

  /**
   * Text types measure the value plus 9 pixels, capped at maxHeight. Type 115 measures "x" times
   * visibleChars, so with "x" 6 pixels wide and the default 13 it gets 87 unless maxHeight is
   * smaller.
   */
  public final int getHeight() {
    if (type == 104)
      return 0;

    if (type == 105)
      return fixedHeight;

    if (type == 37)
      return getWidth();

    if (type == 120 || type == 112 || type == 97)
      return maxHeight;

    if (type == 99 || type == 114) {
      return BrowserCanvas.fontHeight(PageView.normalFont);
    } else {
      int i = BrowserCanvas.textWidth(PageView.normalFont, type != 115 ? value : "x");

      if (type == 115)
        i *= visibleChars;

      i += 9;

      return Math.min(i, maxHeight);
    }
  }

  /**
   * Type 115 yields one pair per checked option, joined by '&': name c with values 1 and 3 checked
   * gives c=1&c=3, each part run through PageView.urlEncode, and "" when none is checked. Other
   * types give a single pair, or "" for type 111 or a null name or value.
   */
  public final String buildQuery() {
    if (type == 115) {
      StringBuffer buffer = new StringBuffer();

      for (int i = 0; i < optionCount; i++) {
        String s = optionValues[i];

        if (checked[i]) {
          if (buffer.length() > 0)
            buffer.append('&');

          buffer.append(PageView.urlEncode(name, true, true)).append('=').append(PageView.urlEncode(s, true, true));
        }
      }

      return buffer.toString();
    }

    if (name == null || value == null || type == 111)
      return "";

    return new StringBuffer().append(PageView.urlEncode(name, true, true)).append("=").append(PageView.urlEncode(value, true, true)).toString();
  }

  public final void paint(Graphics gc, int x, int y, int width) {
    if (type == 104 || type == 105)
      return;

    int height = getHeight() - 1;
    int w = getWidth() - 1;

    x++;
    y++;

    height -= 2;
    w -= 2;

    int color = 0;
    int bkgnd = 0xf8f8f8;
    int fgnd = 0x222222;

    if (type == 98 || type == 117 || type == 101)
      bkgnd = 0xffffff;

    if (type == 115 || type == 37)
      color = 0x555555;

    if (type == 99) {
      // Shifts the box down by half the spare room, (width - getWidth()) >> 1, so a passed width
      // of 30 and a 22-pixel box give 4.
      yOffset = width - getWidth() >> 1;
      y += yOffset;

      PageView.drawButton(gc, bkgnd, x, y, height, w, image);

      if (selected) {
        x += 2;
        y += 2;

        height -= 4;
        w -= 4;

        gc.setColor(0x222222);
        gc.drawLine(x, y, x + height, y + w);
        gc.drawLine(x + height, y, x, y + w);
      }

      return;
    }

    if (type == 114) {
      int offs = height - 8 >> 1;

      gc.setColor(bkgnd);
      gc.fillArc(x + offs, y + offs, 8, 8, 0, 360);

      gc.setColor(color);
      gc.drawArc(x + offs, y + offs, 8, 8, 0, 360);

      if (selected) {
        gc.setColor(0x222222);
        gc.fillArc(x + offs + 1, y + offs + 1, 6, 6, 0, 360);
      }

      return;
    }

    String s2 = value;

    if (placeholder != null) {
      if (s2 == null || s2.length() == 0) {
        s2 = placeholder;
        fgnd = 0x888888;
      } else {
        fgnd = 0;
      }
    }

    // Every character of the value is replaced by '*', so "abc" draws as "***"; value must be
    // non-null here.
    if (type == 112) {
      StringBuffer buffer = new StringBuffer();

      for (int i1 = 0; i1 < value.length(); i1++)
        buffer.append('*');

      s2 = buffer.toString();
    }

    if (type == 120 || type == 112 || type == 97 || type == 115 || type == 37) {
      if (type != 37) {
        PageView.drawButton(gc, bkgnd, x, y, height, w, image);
      }

      height -= 6;
      w -= 6;

      x += 3;
      y += 3;
    }

    if (type == 98 || type == 117 || type == 101) {
      PageView.drawPanel(gc, x, y, height + 1, w);

      height -= 6;
      w -= 6;

      x += 3;
      y += 3;
    }

    gc.setColor(fgnd);

    // The caller's clip is saved and restored at the end, so the narrowed clip for this item's
    // text does not carry into later painting.
    int clipX = gc.getClipX();
    int clipY = gc.getClipY();
    int clipW = gc.getClipWidth();
    int clipH = gc.getClipHeight();

    gc.clipRect(x, y, height + 1, w + 1);

    // The first checked option's label is shown, or "..." once a second checked label is found;
    // with none checked the value or placeholder stays.
    if (type == 115 && checked != null && optionLabels != null) {
      boolean flag = false;

      for (int j1 = 0; j1 < checked.length; j1++) {
        if (!checked[j1] || optionLabels[j1] == null) {
          continue;
        }

        if (flag) {
          s2 = "...";
          break;
        }

        flag = true;
        s2 = optionLabels[j1];
      }
    }

    if (s2 != null) {
      // shownText is computed on the first paint and reused, so later value changes only show once
      // shownText is reset to null.
      if (shownText == null)
        shownText = BrowserCanvas.truncateText(PageView.normalFont, s2, height, null);

      // With an image, the text starts 3 pixels right of the image.
      PageView.drawText(gc, PageView.normalFont, shownText, image == null ? x : x + image.getWidth() + 3, y);
    }

    gc.setClip(clipX, clipY, clipW, clipH);
  }
}
