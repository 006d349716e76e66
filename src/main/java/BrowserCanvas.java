/*
 * Hosts the browser's full-screen canvas: it runs a staged startup, maps raw key and pointer
 * events to internal key codes and sends them to a popup, an open menu or the page view, and turns
 * soft key and platform commands into navigation, bookmark edits, history clearing or exit.
 * Painting shows a splash until startup finishes, then the page, a soft key bar with a loading
 * progress bar when needed, and menu overlays on top. Most shared state is held in static PageView
 * fields that the view classes read as well. This canvas keeps a cache of page entries and writes
 * settings, typed URLs and bookmarks to record stores, retrying once after freeing memory. The
 * constructor must run before run(), which moves through startup by requeueing itself with
 * callSerially.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * Runnable serves the startup sequence posted through callSerially. CommandListener receives
 * commands from this canvas and from the URL box, history list, forms and alerts, all of which set
 * this object as their listener.
 */
public final class BrowserCanvas extends FullCanvas implements Runnable, CommandListener {

    // run() walks through the startup steps counted by PageView.startupStep (0..3).

    private int[] keyHistory = new int[PageView.secretKeys.length]; // last keys, compared with PageView.secretKeys
    /**
     * Set in initCommands to the label font height, at least 10, plus 3, so a 14-pixel font gives
     * 17.
     */
    public int softKeyHeight;           // rendered height of the soft key bar
    /**
     * Holds the link index of the focused row, not the listing's entry index, when a row is marked
     * for moving or opened for deletion. The delete command hands it to getEntry.
     */
    private int selectedRow = -1; // currently selected row in listing
    /**
     * Built once by openMenu and then reused: later openings only re-run onDocumentEvent and move
     * focus to the first link.
     */
    private PageView sideMenu;           // view used by the side menu
    private PageView popup;              // overlay page
    public PageView menu;               // menu page currently shown
    private PageView focusedMenu;        // menu view that receives the select command
    /**
     * Created afresh each time the second menu command opens a menu, and cleared by closeMenu.
     */
    private PageView optionsMenu;    // the bookmark Options menu
    private TextBox urlBox;              // URL input field
    private UrlDownloadScreen linkInfoScreen;
    private boolean menuOpen;    // whether a menu is active
    /**
     * Kept oldest first: addEntry appends and evictEntries removes from the front. findEntry
     * searches it by address.
     */
    public final Vector entries = new Vector(20); // cached page entries for PageView
    /**
     * Runs TimedTask mode 0 at once and then every 200 ms until stopPolling cancels it. null means
     * no task is scheduled.
     */
    private TimerTask pollTask;  // periodic task
    /**
     * Set by the '0' key. The next paint draws the free heap in the top left corner and clears it,
     * so the figure shows for one frame.
     */
    private boolean showMemory;  // whether to display memory info in UI
    /**
     * Until this is set, paint draws only the splash screen and updateCommands returns at once.
     */
    private boolean started;     // set when run() reaches the last startup step
    public static Font labelFont;       // shared font used for soft key labels

    /**
     * Oldest first. Saved to the "eurls" store on each accepted entry; the history list shows it
     * newest first.
     */
    private Vector urlHistory;   // URLs typed by the user
    private FormItem searchItem; // form item of the last search
    public FormItem urlItem;            // form item that receives typed URLs

    /**
     * Shared by the poll task and the key repeat task; the exit command cancels it.
     */
    public Timer timer = new Timer();
    public PageView page;
    public boolean repeatDelayPending;  // true until a held key first repeats
    /**
     * While non-null, startRepeat only refreshes holdStart and holdKey instead of scheduling a
     * second task.
     */
    public TimerTask repeatTask;
    public boolean keyBusy;             // set while a navigation key is held

    /**
     * keyRepeated passes the milliseconds since this moment to handleKey as the hold time.
     */
    public long holdStart;              // timestamp when a hold started
    public int holdKey;                 // key code currently being held
    public long lastKeyTime;            // timestamp of last key event
    public long paintTime;              // timestamp when last paint completed
    public boolean painting;            // true while paint() runs
    /**
     * commandAction compares this with -11 to decide whether to swallow the command after Back.
     */
    private int lastKey;         // previously pressed key code
    /**
     * Cleared by hideNotify, so a release whose press happened while another screen was shown is
     * not treated as a keystroke.
     */
    private boolean keyDown;     // a key was pressed while this canvas was shown
    /**
     * Also stops mapKey from turning keypad 2, 4, 6, 8 and 5 into navigation. Every commandAction
     * clears it.
     */
    public boolean inputLocked;         // set by '#'; disables keypad navigation shortcuts
    /**
     * Set when Back follows key -11 with skipCommandAfterBack enabled; the next commandAction only
     * clears it and returns.
     */
    public boolean skipCommand;         // flag to skip next command cycle
    /**
     * Only the four directions; FIRE is not listed, so select keys are handled on release when
     * keysOnRelease is set.
     */
    private int[] gameKeys = {UP, DOWN, LEFT, RIGHT}; // navigation key codes

    /**
     * After initCommands both point at the blank commands[17], so they are not null; pointer
     * handlers and paint dereference them without checks.
     */
    private MenuButton rightCmd, leftCmd;         // active soft key commands

    /**
     * Each index is a fixed role filled by initCommands. commandAction and dispatchSoftKey compare
     * by object identity, so handlers only recognise the objects currently in the array. Index 17
     * holds a blank command meaning "no action".
     */
    public static final MenuButton[] commands = new MenuButton[18];

    // Command types
    byte okCommandType = Command.OK;
    /**
     * Defaults that initCommands may override per deviceVendor before it builds the buttons with
     * them.
     */
    byte cancelCommandType = Command.CANCEL;
    private byte backCommandType = Command.BACK;
    private byte stopCommandType = Command.STOP;
    private byte menuCommandType = Command.SCREEN;
    private byte selectCommandType = Command.SCREEN;

    public Browser browser;
    public Display display;

    public ByteBufferStream recordBuffer = new ByteBufferStream();
    public static byte[] editedIcon;

    /**
     * Clamps the top-left corner to the screen but keeps the requested right and bottom edges, so
     * x = -5 with w = 20 repaints from 0 with width 15.
     */
    public final void repaintRegion(int x, int y, int w, int h) {
        int rx = Math.max(x, 0);
        int ry = Math.max(y, 0);
        repaint(rx, ry, (x + w) - rx, (y + h) - ry);
    }

    /**
     * The bar is the bottom softKeyHeight pixels of the canvas. With PageView.fullRepaint set the
     * whole canvas is repainted instead of the strip.
     */
    public final void repaintSoftKeyBar() {
        int y = getHeight() - this.softKeyHeight;
        int width = getWidth();
        int height = this.softKeyHeight;
        if (PageView.fullRepaint) {
            repaint();
            return;
        }
        repaintRegion(0, y, width, height);
    }

    public final void redraw() {
        repaintRegion(0, 0, getWidth(), getHeight());
    }

    /**
     * Exceptions from the platform are swallowed, so a rejected command leaves the canvas as it
     * was instead of stopping the caller.
     */
    public final void addCommand(Command command) {
        try {
            super.addCommand(command);
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as addCommand: a platform exception is ignored and the previous listener stays.
     */
    public final void setCommandListener(CommandListener listener) {
        try {
            super.setCommandListener(listener);
        } catch (Exception e) {
        }
    }

    /**
     * The page is marked for repaint because the overlay covered it. When syncMenuRepaint is set, the
     * repaint is forced to finish before returning.
     */
    private void closeMenu() {
        // menu itself stays set; paint and key routing test menuOpen, so clearing it is what hides
        // the menu.
        menuOpen = false;
        optionsMenu = null;
        popup = null;
        focusedMenu = null;
        if (page != null) {
            page.dirty = true;
        }
        // Runs before repaint so the soft key bar is drawn with the non-menu pair.
        updateCommands();
        repaint();
        if (PageView.syncMenuRepaint) {
            serviceRepaints();
        }
    }

    /**
     * Swaps the focused bookmark with the row delta away from it and saves, then moves focus the
     * same way (6 down, 1 up) and reloads. Both rows must map to entries.
     */
    private void moveItem(int delta) {
        // Both indexes go through the link index of the focused item: at is the focused bookmark's
        // entry and pos is the entry of the link delta positions away.
        int at = PageView.directory.entryIndex(page.currentDoc.linkIndexAt(page.focusedItem));
        int pos = PageView.directory.entryIndex(page.currentDoc.linkIndexAt(page.focusedItem) + delta);
        if (PageView.directory != null) {
            Object tmp = PageView.directory.entries.elementAt(at);
            Object item = PageView.directory.entries.elementAt(pos);
            PageView.directory.entries.setElementAt(tmp, pos);
            PageView.directory.entries.setElementAt(item, at);
            saveBookmarks();
        }
        // Moving focus by one key keeps it on the moved bookmark; commands[16] then reloads the
        // listing so it shows the new order.
        handleKey(delta > 0 ? DOWN : UP, 0);
        commandAction(commands[16], this);
    }

    /**
     * A release acts only on the region where the press started: pointerPressed stores that region
     * in PageView.lastTouched (1 page, 2 menu, 3 popup, 4 left key, 5 right key), and the region
     * under the release must match, so dragging from one region into another does nothing.
     */
    public final void pointerReleased(int x, int y) {
        boolean popupTouch = popup != null && popup.contains(x, y);
        boolean menuTouch = !popupTouch && menuOpen && menu.contains(x, y);
        boolean insideMenu = menuTouch || popupTouch;
        boolean onLeftKey = leftCmd.contains(x, y);
        boolean onRightKey = rightCmd.contains(x, y);
        // A tap outside the popup, the menu and both soft keys while a menu is open closes the
        // menu and any popup.
        if (menuOpen && !insideMenu && !onLeftKey && !onRightKey) {
            closeMenu();
            closePopup();
        } else if (popupTouch) {
            if (PageView.lastTouched == 3) {
                popup.pointerReleased(x, y);
            }
        } else if (menuTouch) {
            if (PageView.lastTouched == 2) {
                menu.pointerReleased(x, y);
            }
        } else if (onLeftKey) {
            if (PageView.lastTouched == 4) {
                dispatchSoftKey(-6);
            }
        } else if (onRightKey) {
            if (PageView.lastTouched == 5) {
                dispatchSoftKey(-7);
            }
        } else if (PageView.lastTouched == 1 && page != null) {
            page.pointerReleased(x, y);
        }
        // Both keys lose their pressed look and lastTouched returns to 0, so a later drag without
        // a new press reaches no region.
        leftCmd.selected = false;
        rightCmd.selected = false;
        keyBusy = false;
        PageView.lastTouched = 0;
        // Once exiting is set no further repaint is requested.
        if (!PageView.exiting) {
            repaint();
        }
    }

    private boolean isGameKey(int keyCode) {
        int i = gameKeys.length - 1;
        while (i >= 0) {
            if (keyCode == gameKeys[i]) {
                return true;
            }
            i--;
        }
        return false;
    }

    /**
     * true sets the timeout to Alert.FOREVER, so the alert stays until dismissed. false keeps the
     * platform default. Either way, the display returns to this canvas afterwards.
     */
    private void showAlert(String title, String text, boolean untilDismissed) {
        // The alert has no image; passing this canvas as the next displayable brings the canvas
        // back when the alert ends.
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        if (untilDismissed) {
            alert.setTimeout(Alert.FOREVER);
        }
        if (display != null) {
            display.setCurrent(alert, this);
        }
    }

    /**
     * Uses the platform default timeout, unlike showError which waits for dismissal.
     */
    public final void showInfo(String title, String message) {
        showAlert(title, message, false);
    }

    /**
     * Loads the string table on first use. A missing table, an identifier past its end or an empty
     * slot gives "?" instead of throwing.
     */
    public static String getString(int identifier) {
        if (PageView.uiStrings == null) {
            PageView.loadStrings();
        }
        if (PageView.uiStrings == null || identifier >= PageView.uiStrings.length || PageView.uiStrings[identifier] == null) {
            return "?";
        }
        return PageView.uiStrings[identifier];
    }

    /**
     * Takes mapped codes: -6 runs the left command and -7 the right one. The blank commands[17] is
     * skipped, so an empty soft key does nothing, and all other codes are ignored.
     */
    private void dispatchSoftKey(int keyCode) {
        if (keyCode == -6 && leftCmd != commands[17]) {
            commandAction(leftCmd, this);
        } else if (keyCode == -7 && rightCmd != commands[17]) {
            commandAction(rightCmd, this);
        }
    }

    /**
     * Keeps a sliding window of the latest keys, one slot per element of PageView.secretKeys. With 3
     * slots holding a,b,c, pressing d leaves b,c,d.
     */
    private void recordKey(int keyCode) {
        // Slots 1 to n-1 move down one place before the newest key goes into the last slot.
        int shift = 1;
        // Shift key buffer
        while (shift < keyHistory.length) {
            keyHistory[shift - 1] = keyHistory[shift];
            shift++;
        }
        keyHistory[keyHistory.length - 1] = keyCode;

        int i = 0;
        // Check sequence
        while (i < keyHistory.length && keyHistory[i] == PageView.secretKeys[i]) {
            // secretToggle flips only when every slot matches target, so an exact full sequence toggles
            // it.
            if (i == keyHistory.length - 1) {
                if (PageView.secretToggle == false) {
                    PageView.secretToggle = true;
                } else {
                    PageView.secretToggle = false;
                }
            }
            i++;
        }
    }

    /**
     * Only cacheable entries with a store record are cached. An entry with the same path and base
     * is replaced, and the new one goes last, so the front of the list holds the oldest entries.
     */
    public final void addEntry(PageEntry entry) {
        // Null entries, entries without info and non-cacheable entries are ignored.
        if (entry == null || entry.info == null || !entry.cacheable) {
            return;
        }
        // Looks up with the same address and base that findEntry matches on, so an older copy of
        // the same page is removed instead of being kept twice.
        PageEntry existing = findEntry(entry.historyUrl(false), entry.getBaseUrl());
        if (existing != null) {
            entries.removeElement(existing);
        }
        // Passing null clears decoded images of every cached entry; the new entry is not in the
        // list yet, so it keeps its images. This only happens with alwaysReleaseImages set.
        releaseOtherImages(null, false);
        entries.addElement(entry);
    }

    /**
     * Removes up to count entries from the front, oldest first. The entry the page shows is
     * dropped from the cache but not released, so the view can keep using it. Returns the result
     * of the last removal, false when the cache was already empty. Reads page.currentDoc, so page
     * must be set.
     */
    public final boolean evictEntries(int count) {
        boolean removed = false;
        for (int i = 0; i < count && !entries.isEmpty(); i++) {
            PageEntry entry = (PageEntry) entries.firstElement();
            if (entry != page.currentDoc) {
                entry.release();
            }
            removed = entries.removeElement(entry);
        }
        return removed;
    }

    /**
     * Title is string 38 and the alert stays until dismissed.
     */
    public final void showError(String msg) {
        showAlert(getString(38), msg, true);
    }

    /**
     * Drops the record buffer and every cached entry and then requests garbage collection. Unlike
     * evictEntries, it calls release on no entry.
     */
    public final void clearCache() {
        recordBuffer = null;
        entries.removeAllElements();
        System.gc();
    }

    /**
     * The hold state is refreshed on every call, but the repeat task is created only once. On
     * touch devices it starts only while a drag is active. It first fires after
     * PageView.repeatTaskDelay, then every 50 ms.
     */
    public final void startRepeat(int key) {
        repeatDelayPending = true;
        holdStart = System.currentTimeMillis();
        holdKey = key;
        keyBusy = true;
        if (repeatTask != null) {
            return;
        }
        // pressRepeatY >= 0 is the page's marker for an active press drag.
        if (PageView.hasTouch == false || page.pressRepeatY >= 0) {
            repeatTask = new TimedTask(this, 2); // 2 = Repeat Task
            if (timer != null) {
                timer.schedule(repeatTask, PageView.repeatTaskDelay, 50L);
            }
        }
    }

    /**
     * A second call while a task exists does nothing, so the poll never runs twice.
     */
    public final void startPolling() {
        if (pollTask == null) {
            pollTask = new TimedTask(this, 0); // 0 = Polling
            timer.schedule(pollTask, 0L, 200L);
        }
    }

    /**
     * Nulling the field lets startPolling schedule a fresh task later; a cancelled TimerTask
     * cannot be scheduled again.
     */
    public final void stopPolling() {
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
    }

    /**
     * visible true shows the side menu as the current menu. false, used by rebuildMenus and
     * showStart, only prepares sideMenu, yet focusedMenu is still set to whatever menu holds.
     */
    private void openMenu(boolean visible) {
        menuOpen = visible;
        // The menu starts 80 pixels down and leaves 2 pixels plus the soft key bar below it: a
        // 320-pixel screen with a 17-pixel bar gives 221.
        int height = (getHeight() - 80) - 2 - softKeyHeight;
        // A view with a laid-out document is reused: onDocumentEvent runs again on the same
        // document and focus goes to its first link.
        if (sideMenu != null && (sideMenu.currentDoc != null) && (sideMenu.currentDoc.linkOffsets != null)) {
            sideMenu.onDocumentEvent(sideMenu.currentDoc);
            sideMenu.setFocus(sideMenu.currentDoc.linkOffsets[0]);
            repaint();
        } else {
            // First opening, or a view without links, gets a new view that loads internal page 66.
            sideMenu = new PageView(this, getWidth() - PageView.scrollbarWidth, 80, 2, height, 2, 2);
            sideMenu.open(BrowserCanvas.getInternalUrl(66), false, false, null, null, null);
        }
        if (visible) {
            menu = sideMenu;
        }
        focusedMenu = menu;
    }

    /**
     * Forgets every menu view, so the next openMenu builds a new side menu. initCommands calls
     * this before it replaces fonts and commands.
     */
    private void clearAllMenus() {
        if (menuOpen) {
            closeMenu();
            closePopup();
        }
        menu = null;
        popup = null;
        sideMenu = null;
        optionsMenu = null;
    }

    /**
     * Focus returns to the menu underneath, and the page is marked dirty because the popup was
     * drawn over it. Needs page to be set.
     */
    private void closePopup() {
        popup = null;
        focusedMenu = menu;
        page.dirty = true;
        repaint();
    }

    public final void openUrl(String url) {
        navigate(url, null, null);
    }

    /**
     * Opens one of the internal pages through the same dispatcher as typed addresses.
     */
    private void openScreen(int screen) {
        navigate(getInternalUrl(screen), null, null);
    }

    /**
     * Drops the decoded images of every entry except the given one. Does nothing unless clearAll or
     * PageView.alwaysReleaseImages is set.
     */
    public final void releaseOtherImages(PageEntry entry, boolean clearAll) {
        // Nothing to release unless forced or alwaysReleaseImages is set
        if (!clearAll && !PageView.alwaysReleaseImages) {
            return;
        }

        // The size is read once; the loop only clears fields and does not change the list.
        int count = entries.size();
        for (int i = 0; i < count; i++) {
            PageEntry current = (PageEntry) entries.elementAt(i);
            if (current != entry) {
                current.decodedImages = null;
            }
        }
    }

    // ==== URL DISPATCHER ====
    public final void navigate(String url, String source, String form) {
        int scheme;
        if (url == null || url.length() < 3) {
            url = PageView.homeUrl;
        }
        DirectoryListing dir = PageView.directory;
        // Link index of the focused item, -1 when no document is shown. Bookmark actions turn it
        // into an entry index through the listing.
        int pos = page.currentDoc == null ? -1 : page.currentDoc.linkIndexAt(page.focusedItem);
        // Type 67 opens a popup over the current menu without closing it and gives it focus; it
        // needs menu to be set. The height passed leaves room for the bar: 320 - 80 - 2 - 14 - 17
        // = 207 on a 320-pixel screen with a 17-pixel bar.
        if ((scheme = PageView.internalPageType(url)) == 67) {
            int popupX = menu.width - 12;
            int height = ((getHeight() - 80) - 2) - 14 - softKeyHeight;
            popup = new PageView(this, getWidth() - PageView.scrollbarWidth, 55, popupX, height, 2, 2);
            popup.open(url, false, false, null, null, null);
            focusedMenu = popup;
        } else if (scheme == 79) {
            commandAction(commands[13], this);
            return;
        } else {
            // All remaining types first close any open menu and bring the canvas to the front, so
            // the actions below run with the page visible.
            if (popup != null || menuOpen) {
                closeMenu();
            }
            if (display != null) {
                display.setCurrent(this);
            }
            if (scheme == 81) {
                showUrlBox(null);
            } else if (scheme == 82) {
                commandAction(commands[4], this);
            } else if (scheme == 83) {
                page.goForward();
            } else if (scheme == 98) {
                moveItem(-1);
            } else if (scheme == 99) {
                moveItem(1);
            } else if (scheme == 25168) {
                // idx is the entry index the moved rows go to; each insertion advances it so the
                // next marked row lands after the last one placed.
                int idx = dir.entryIndex(pos);
                // Without a multi-selection, the single row stored in selectedIndex is used as the
                // selection.
                if (!dir.hasMarked) {
                    Object[] marked = (Object[]) dir.entries.elementAt(dir.selectedIndex);
                    if (marked != null) {
                        dir.selection.addElement(marked);
                        dir.hasMarked = true;
                    }
                }
                // Each row's folder slot 4 is set to the listing's current path, then the row is
                // taken out and inserted at the target, or appended when the target is past the
                // end.
                for (int i = 0; i < dir.selection.size(); i++) {
                    Object[] row = (Object[]) dir.selection.elementAt(i);
                    if (row != null) {
                        row[4] = dir.currentPath;
                        int moveIdx = idx++;
                        int oldIdx;
                        if (dir.entries != null && row != null) {
                            int found = dir.entries.indexOf(row);
                            if (found != -1) {
                                dir.entries.removeElementAt(found);
                            }
                            if (moveIdx != -1 && moveIdx < dir.entries.size()) {
                                dir.entries.insertElementAt(row, moveIdx);
                            } else {
                                dir.entries.addElement(row);
                            }
                            oldIdx = found;
                        } else {
                            oldIdx = -1;
                        }
                        // Removing a row found before the target shifts later entries down by one,
                        // so idx is stepped back to match.
                        if (oldIdx < idx) {
                            idx--;
                        }
                        // Type 4 rows are folders. Rewriting the path prefix keeps their children
                        // under the new location. moveSource holds the source folder, set when the
                        // row was marked.
                        if (PageEntry.typeOf(row) == 4) {
                            dir.renamePrefix(PageView.join(dir.moveSource, (String) row[1]), PageView.join(dir.currentPath, (String) row[1]));
                        }
                    }
                }
                // Clears every piece of move state so the next mark starts fresh.
                dir.clearMarked();
                dir.movePending = false;
                dir.selectedIndex = -1;
                dir.moveSource = null;
                if (dir == PageView.directory) {
                    saveBookmarks();
                }
                // Reopens the listing page so it shows the new order.
                openScreen(dir.listPageId);
            } else if (scheme == 25197) {
                // Marks the focused row for a later move and remembers the folder it came from in
                // moveSource.
                selectedRow = pos;
                if (pos != -1) {
                    dir.selectedIndex = dir.entryIndex(pos);
                    dir.moveSource = dir.currentPath;
                    dir.movePending = true;
                }
                return;
            } else if (scheme == 26210) {
                // Opening a type 4 or type 6 row appends its name to currentPath; other rows leave
                // the path alone and the listing simply reloads.
                Object[] entry = dir.getEntry(pos);
                if (PageEntry.typeOf(entry) == 4 || PageEntry.typeOf(entry) == 6) {
                    dir.currentPath = new StringBuffer().append(dir.currentPath).append((String) entry[1]).toString();
                }
                openScreen(dir.listPageId);
            } else if (scheme == 25700) {
                // Going up: a path of at most 2 characters becomes root. Otherwise the last '/'
                // before the trailing one is found and the path is cut just after it: "/a/b/"
                // searches up to index 3, finds '/' at 2 and becomes "/a/", while "/a/" finds
                // index 0 and becomes "/".
                if (dir.currentPath == null || dir.currentPath.length() <= 2) {
                    dir.currentPath = "/";
                } else {
                    int searchEnd = dir.currentPath.length() - 2;
                    int start = dir.currentPath.lastIndexOf('/', searchEnd);
                    dir.currentPath.substring(start + 1);
                    if (start > 0) {
                        dir.currentPath = dir.currentPath.substring(0, start + 1);
                    } else {
                        dir.currentPath = "/";
                    }
                }
                openScreen(dir.listPageId);
            } else if (scheme == 100) {
                // Remembers the focused row for a later delete, cancels any pending move, and
                // opens internal page 106 in place. With no focused row it falls through and
                // nothing is opened.
                selectedRow = pos;
                dir.movePending = false;
                dir.moveSource = null;
                if (selectedRow != -1) {
                    page.open(BrowserCanvas.getInternalUrl(106), false, false, source, form, null);
                    return;
                }
            } else if (scheme == 84) {
                // Types 84, 85 and 86 reload the page or scroll it to the top or bottom.
                commandAction(commands[16], this);
            } else if (scheme == 85) {
                page.scrollToTop();
            } else if (scheme == 86) {
                page.scrollToBottom();
            } else {
                // Anything else, ordinary addresses included, opens in the page view with the
                // given source and form data.
                page.open(url, false, true, source, form, null);
            }
        }
    }

    /**
     * Handles commands from this canvas and from every screen that uses it as listener.
     * commands[0] and commands[2] open the side menu or a new options menu, or act as cancel while
     * a menu is open; the rest are matched by identity. Each path that does not return early ends
     * in updateCommands so the soft keys follow the new state.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        if (skipCommand) {
            skipCommand = false;
            return;
        }
        // With skipCommandAfterBack, when Back arrives right after key -11, the next command is
        // swallowed.
        if ((PageView.skipCommandAfterBack) && (cmd == commands[4]) && (lastKey == -11)) {
            skipCommand = true;
        }
        // Any command lifts the '#' lock.
        inputLocked = false;
        PageEntry cDoc = page != null ? page.currentDoc : null;
        // scheme is 0 when no document is shown.
        int scheme = cDoc == null ? 0 : PageView.internalPageType(cDoc.getUrl());
        if (cmd != commands[0] && cmd != commands[2]) {
            if (cmd == commands[1]) {
                // commands[1] acts as select (FIRE) on the RIM path, the focused menu, or the
                // page, in that order.
                if (PageView.rimDevice) {
                    handleKey(FIRE, 0);
                } else if (focusedMenu != null) {
                    focusedMenu.handleKey(FIRE, 0);
                } else if (cDoc != null) {
                    page.handleKey(FIRE, 0);
                }
            } else if (cmd == commands[7] && cDoc != null) {
                // Reopens the current address with its current form values as query data.
                // skipHistory keeps the reload out of history; for feed:rf addresses both history
                // counters step back first.
                if (PageView.stripMethodPrefix(cDoc.getUrl()).startsWith("feed:rf")) {
                    page.historyCursor--;
                    page.historyIndex--;
                }
                page.skipHistory = true;
                page.open(cDoc.getUrl(), false, false, null, PageView.buildQueryString(cDoc.formItems, null), null);
            } else if (cmd == commands[5]) {
                if (cDoc != null) {
                    if (cDoc.isDeletable) {
                        DirectoryListing dir = PageView.directory;
                        // With nothing marked, the single row saved in selectedRow becomes the
                        // selection.
                        if (!dir.hasMarked) {
                            Object[] tmp = dir.getEntry(selectedRow);
                            if (tmp != null) {
                                dir.selection.addElement(tmp);
                                dir.hasMarked = true;
                            }
                        }
                        for (int i = 0; i < dir.selection.size(); i++) {
                            Object[] entry = (Object[]) dir.selection.elementAt(i);
                            if (dir.entries != null && entry != null) {
                                dir.entries.removeElement(entry);
                                // Removing a folder also removes every row whose path slot 4
                                // starts with the folder's joined path; j steps back after each
                                // removal so the row that slid into place is not skipped.
                                if (PageEntry.typeOf(entry) == 4) {
                                    String path = PageView.join(dir.currentPath, (String) entry[1]);
                                    for (int j = 0; j < dir.entries.size(); j++) {
                                        if (((String) ((Object[]) dir.entries.elementAt(j))[4]).startsWith(path)) {
                                            dir.entries.removeElementAt(j);
                                            j--;
                                        }
                                    }
                                }
                            }
                        }
                        dir.clearMarked();
                        saveBookmarks();
                        openScreen(PageView.directory.listPageId);
                    } else if (cDoc.isClearAll) {
                        if (page != null) {
                            PageView.historyDocs.removeAllElements();
                            page.history.removeAllElements();
                            page.historyIndex = -1;
                            page.historyCursor = -1;
                            clearCache();
                        }
                        if (urlHistory != null) {
                            urlHistory.removeAllElements();
                        }

                        PageView.deleteStore("eurls");
                        PageView.deleteStore("h1");
                        PageView.hasBorder = true;
                        navigate(PageView.homeUrl, null, null);
                    } else if (cDoc.smsMode) {
                        page.goBack(false);
                    }
                }
            } else if (cmd == commands[6] && page != null) {
                if (page != null && page.currentDoc != null && page.currentDoc.isClearAll) {
                    navigate(BrowserCanvas.getInternalUrl(87), null, null);
                } else if (page != null && page.currentDoc != null && page.currentDoc.isDeletable) {
                    navigate(BrowserCanvas.getInternalUrl(97), null, null);
                } else {
                    page.goBack(false);
                }
            } else if (cmd == commands[8] && cDoc != null) {
                FormItem item = page.getFormItem(page.focusedItem);
                if (item == null) {
                    return;
                }
                String href = item.href;
                String aForm = PageView.buildQueryString(cDoc.formItems, item);
                if (href == null) {
                    href = cDoc.address;
                }
                page.open(href, false, true, cDoc.address, aForm, null);
            } else if (cmd == commands[3] && page != null) {
                // While the server test runs, serverCheckState 3 is set and waiters on serverTestLock are woken.
                // Otherwise, loading of the current document is closed.
                if (PageView.serverTestRunning) {
                    // Setting serverCheckState to 3 and notifying serverTestLock lets the waiting
                    // test code see the stop request.
                    PageView.serverCheckState = 3;
                    PageView.notifyOn(PageView.serverTestLock);
                } else {
                    page.cancelLoading(false);
                }
                // Both repaints run so the bar swaps from Stop to the idle keys at once.
                repaintSoftKeyBar();
                redraw();
            } else if (!(cmd == commands[4]) && !(cmd == commands[11] && disp instanceof TextBox)) {
                // Exit saves page history to "h1" and settings to "s", stops the shared timer and
                // destroys the app, returning before updateCommands.
                if (cmd == commands[13] && browser != null) {
                    PageView.exiting = true;
                    if (PageView.mainCanvas != null) {
                        if (PageView.mainCanvas.page != null) {
                            saveRecords("h1", PageView.historyDocs);
                        }
                        if (PageView.mainCanvas.timer != null) {
                            PageView.mainCanvas.timer.cancel();
                        }
                    }
                    if (PageView.serverTestRunning) {
                        // Clears bit testedServerIndex of unfinishedServerTests before saving. With
                        // testedServerIndex 2, the bit with value 4 is cleared.
                        PageView.unfinishedServerTests = (short) (PageView.unfinishedServerTests & ~(1 << PageView.testedServerIndex));
                    }
                    saveState();
                    PageView.setupPending = true;
                    browser.destroyApp(false);
                    browser.notifyDestroyed();
                    return;
                } else if (cmd == commands[16] && page != null) {
                    page.reload();
                } else if (cmd == commands[10] || cmd == List.SELECT_COMMAND || cmd == commands[15]) {
                    Displayable pDisp = this;
                    if (scheme == 72) {
                        // On page 72 the work runs as TimedTask mode 9 through PageEntry.runTask.
                        TimedTask task = new TimedTask(this, 9);
                        PageEntry.runTask(task);
                    } else if (scheme == 80) {
                        showStart();
                    } else if (cDoc != null && page.activeSelect != null && page.activeSelect.checked != null && page.activeSelect.multiple && cDoc.formItems != null && scheme == 118) {
                        FormItem row = page.activeSelect;
                        page.activeSelect = null;
                        row.checked = row.initialChecked;
                        row.shownText = null;
                        page.goBack(false);
                        PageView.submitOnChange(row, page.currentDoc);
                    } else if (disp instanceof PhoneTextBox && page != null) {
                        PhoneTextBox pBox = (PhoneTextBox) disp;
                        if (pBox == null || ((PhoneTextBox) disp).owner == null) {
                            return;
                        }
                        pBox.owner.value = pBox.getString();
                        pBox.owner.shownText = null;
                        if (pBox.owner.href != null && pBox.owner.href.startsWith("search:///")) {
                            searchItem = pBox.owner;
                            String submitCmd = new StringBuffer().append(PageView.buildQueryString(new FormItem[]{searchItem}, null)).append("&source=").append(PageView.searchProvider).toString();
                            page.open("search:///", false, true, null, submitCmd, null);
                        }
                        PageView.submitOnChange(pBox.owner, cDoc);
                    } else if (disp instanceof List) {
                        int selected = ((List) disp).getSelectedIndex();
                        if (selected != -1 && urlBox != null) {
                            urlBox.setString(((List) disp).getString(selected));
                            pDisp = urlBox;
                        }
                    } else if (disp instanceof TextBox) {
                        String target = ((TextBox) disp).getString().trim();
                        if (!target.equals("www.") && target.length() >= 4) {
                            if (urlHistory == null) {
                                urlHistory = new Vector();
                            }
                            if (urlHistory.size() > 10) {
                                urlHistory.removeElement(urlHistory.firstElement());
                            }
                            if (urlHistory.contains(target)) {
                                urlHistory.removeElement(target);
                            }
                            urlHistory.addElement(target);
                            saveRecords("eurls", urlHistory); // store recent urls
                            if (urlItem != null) {
                                urlItem.value = target;
                                urlItem.shownText = null;
                            }
                            navigate(new StringBuffer().append("0/").append(target).toString(), null, null);
                        }
                    } else if (cDoc != null && cDoc.isDialog) {
                        page.goBack(true);
                    }
                    if (display != null) {
                        display.setCurrent(pDisp);
                    }
                } else if (cmd == commands[11]) {
                    if (scheme == 72) {
                        PageView.serverCheckState = 4;
                    }
                    if (cDoc == null || menuOpen) {
                        if (menuOpen) {
                            closeMenu();
                        } else if (display != null) {
                            display.setCurrent(this);
                        }
                    } else if (PageView.testMode && PageView.showLinks) {
                        page.goBack(false);
                    } else {
                        showStart();
                    }
                } else if (cmd == commands[14]) {
                    List aList = new List(getString(6), List.IMPLICIT);
                    if (urlHistory != null) {
                        for (int i2 = urlHistory.size() - 1; i2 >= 0; i2--) {
                            aList.append((String) urlHistory.elementAt(i2), null);
                        }
                        aList.addCommand(commands[10]);
                    }
                    aList.addCommand(commands[4]);
                    PageView.addExtraCommand(aList);
                    aList.setCommandListener(this);
                    display.setCurrent(aList);
                } else if (cmd == commands[12]) {
                    // From the memory form, the cache is dropped and the raw page list shrinks to
                    // a null placeholder plus the current page at index 1. historyIndex must be a
                    // valid index here.
                    if (disp instanceof Form) {
                        display.setCurrent(this);
                        if (entries != null) {
                            entries.removeAllElements();
                        }
                        if (page.history != null) {
                            Object last = page.history.elementAt(page.historyIndex);
                            page.history.removeAllElements();
                            page.history.addElement(null);
                            page.history.addElement(last);
                            page.historyIndex = 1;
                            page.historyCursor = 1;
                        }
                        linkInfoScreen = null;
                        System.gc();
                        return;
                    } else if (urlBox != null && display != null && display.getCurrent() == urlBox) {
                        urlBox.setString("www.");
                    }
                } else if (cmd == commands[9] && page != null) {
                    page.open(BrowserCanvas.getInternalUrl(103), false, false, null, null, null);
                }
            } else if (disp instanceof Form) {
                display.setCurrent(this);
                return;
            } else {
                // The cancel path copies checked into initialChecked and drops the selected link.
                if (page != null && page.activeSelect != null) {
                    page.activeSelect.initialChecked = page.activeSelect.checked;
                    page.activeSelect = null;
                }
                // Back from a TextBox returns to the canvas, from the history list to the URL box,
                // and from the canvas the page goes back.
                if (disp instanceof TextBox) {
                    if (display != null) {
                        display.setCurrent(this);
                    }
                } else if (disp instanceof List && display != null) {
                    display.setCurrent(urlBox);
                } else if (page != null) {
                    page.goBack(false);
                }
            }
        } else if (menuOpen) {
            commandAction(commands[11], disp);
        } else {
            if (cmd == commands[0]) {
                openMenu(true);
            } else {
                // The options menu is built from internal page 68 each time and becomes both the
                // shown and the focused menu.
                menuOpen = true;
                optionsMenu = new PageView(this, getWidth() - PageView.scrollbarWidth, 80, 2, ((getHeight() - 80) - 2) - softKeyHeight, 2, 2);
                optionsMenu.open(BrowserCanvas.getInternalUrl(68), false, false, null, null, null);
                menu = optionsMenu;
                focusedMenu = menu;
            }
            rightCmd = commands[11];
        }
        updateCommands();
    }

    public final void showUrlBox(String text) {
        if (PageView.recreateUrlBox) {
            urlBox = PageView.createUrlBox();
        } else {
            urlBox.removeCommand(commands[10]);
            urlBox.removeCommand(commands[11]);
            urlBox.removeCommand(commands[14]);
            urlBox.removeCommand(commands[13]);
            urlBox.removeCommand(commands[12]);
        }
        urlBox.addCommand(commands[10]);
        urlBox.addCommand(commands[11]);
        urlBox.addCommand(commands[12]);
        if (urlHistory != null && urlHistory.size() > 0) {
            urlBox.addCommand(commands[14]);
        }
        PageView.addExtraCommand(urlBox);
        urlBox.setCommandListener(this);
        if (text == null) {
            urlBox.setString("www.");
        } else {
            urlBox.setString(text);
        }

        display.setCurrent(urlBox);
    }

    /**
     * Chooses the two soft key commands. An open menu wins, then the document's own pair when
     * idle, then stop/blank while busy, then Back when history allows going back. Platform commands
     * 0 to 13 not used by either key are then removed; 14 to 17 are never removed here.
     */
    public final void updateCommands() {
        if (!started) {
            return; // not initialized -> nothing to do
        }

        // reset pressed state
        if (leftCmd != null) {
            leftCmd.selected = false;
        }
        if (rightCmd != null) {
            rightCmd.selected = false;
        }

        PageView pView = this.page;
        PageEntry doc = null;
        boolean isBusy = false;
        boolean hasBackDoc = false;

        // isBusy covers both a running server test and a page load. hasBackDoc is the document's
        // dialog flag.
        if (pView != null) {
            doc = pView.currentDoc;
            isBusy = PageView.serverTestRunning || pView.isLoading();

            if (doc != null) {
                hasBackDoc = doc.isDialog;
            }
        }

        // Determine default left/right commands
        if (hasBackDoc && !isBusy && doc != null && doc.leftCommand == commands[2]) {
            leftCmd = commands[2];
        } else {
            leftCmd = commands[0];
        }
        rightCmd = commands[17]; // default right command

        // Adjust based on menu / busy state / doc alt
        if (menuOpen) {
            rightCmd = commands[11];
            leftCmd = commands[1];
        } else if (pView != null) {
            if (!isBusy && doc != null && doc.leftCommand != null && doc.rightCommand != null) {
                leftCmd = doc.leftCommand;
                rightCmd = doc.rightCommand;
            } else if (isBusy) {
                rightCmd = commands[3];
                leftCmd = commands[17];
            } else if (!isBusy && pView != null && pView.canGoBack() && !hasBackDoc) {
                rightCmd = commands[4];
            }
        }

        // Remove commands that are not needed
        int i = 0;
        // This loop only removes, it never adds, so commands unused by either key leave the
        // platform menu. With a menu open, for example, the keys are commands[1] and commands[11],
        // and every other command from 0 to 13 is removed.
        while (i <= 13) {
            if ((leftCmd == commands[i] || rightCmd == commands[i])) {
                i++;
                continue; // keep this command
            }

            removeCommand(commands[i]);
            i++;
        }
    }

    /**
     * Matches cached entries by history address after removing '#' fragments from both keys; the
     * entries' own addresses are compared unchanged. An exact match returns at once. Otherwise the
     * last entry whose address without method prefix equals path wins, and when path is empty the
     * first entry with the same base is used.
     */
    public final PageEntry findEntry(String path, String base) {
        if (path == null) {
            path = "";
        }
        if (base == null) {
            base = "";
        }
        int idx = path.indexOf('#');
        if (idx != -1) {
            path = path.substring(0, idx);
        }
        idx = base.indexOf('#');
        if (idx != -1) {
            base = base.substring(0, idx);
        }
        PageEntry fallback = null; // used when no exact path match exists
        for (int i = 0; i < entries.size(); i++) {
            PageEntry entry = (PageEntry) entries.elementAt(i);
            String entryPath = entry.historyUrl(false);
            String entryBase = entry.getBaseUrl();
            if (path.equals(entryPath)) {
                return entry;
            }
            if (base.equals(entryBase) && fallback == null && path.length() == 0) {
                fallback = entry;
            }
            if (path.equals(PageView.stripMethodPrefix(entryPath))) {
                fallback = entry;
            }
        }
        return fallback;
    }

    /**
     * Acts only when testMode is set. Menus are rebuilt with the side menu hidden.
     */
    public final void rebuildMenus() {
        if (!PageView.testMode) {
            return;
        }

        // Menus are dropped first so openMenu builds a new side menu.
        clearAllMenus();
        openMenu(false);
    }

    public final void clearBusy() {
        keyBusy = false;
    }

    /**
     * Drops the shown document (laid out with old fonts, or half built when memory ran out), so
     * that the next open builds it again.
     */
    public final void resetView() {
        if (page != null) {
            page.currentDoc = null;
            page.dirty = true;
        }
        System.gc();
        repaint();
    }

    /**
     * Clears key state so a hold or press started here does not carry over to the next screen.
     */
    public final void hideNotify() {
        keyBusy = false;
        keyDown = false;
    }

    /**
     * Marks the page dirty and its size changed so the next paint lays it out again.
     */
    public final void showNotify() {
        if (page != null) {
            page.dirty = true;
            page.sizeChanged = true;
        }
        keyBusy = false;
        repaint();
    }

    /**
     * A drag goes to the overlay only if the press started there. The popup takes precedence
     * whenever it exists, then an open menu, then the page.
     */
    public final void pointerDragged(int x, int y) {
        if (popup != null) {
            if (PageView.lastTouched == 3) {
                popup.pointerDragged(x, y);
            }
        } else if (menuOpen) {
            if (PageView.lastTouched == 2) {
                menu.pointerDragged(x, y);
            }
        } else if (page != null && PageView.lastTouched == 1) {
            page.pointerDragged(x, y);
        }
        if (PageView.lastTouched == 4) {
            leftCmd.contains(x, y);
        }
        if (PageView.lastTouched == 5) {
            rightCmd.contains(x, y);
        }
    }

    /**
     * Hit-test order is popup, open menu, left key, right key, page. The chosen region goes into
     * PageView.lastTouched for pointerDragged and pointerReleased, and a touched soft key is drawn
     * pressed until the release.
     */
    public final void pointerPressed(int x, int y) {
        // Reset both buttons
        leftCmd.selected = false;
        rightCmd.selected = false;

        if (popup != null && popup.contains(x, y)) {
            PageView.lastTouched = 3;
            popup.pointerPressed(x, y);
        } else if (menuOpen && menu.contains(x, y)) {
            PageView.lastTouched = 2;
            menu.pointerPressed(x, y);
        } else {
            // Check left/right buttons
            boolean leftTouched = leftCmd.contains(x, y);
            boolean rightTouched = rightCmd.contains(x, y);

            if (leftTouched) {
                PageView.lastTouched = 4;
                leftCmd.selected = true;
            } else if (rightTouched) {
                PageView.lastTouched = 5;
                rightCmd.selected = true;
            } else if (page != null) {
                PageView.lastTouched = 1;
                page.pointerPressed(x, y);
            } else {
                PageView.lastTouched = 0;
            }
        }

        if (!PageView.exiting) {
            repaint();
        }
    }

    /**
     * While keysOnRelease is set, keys other than navigation keys act on release, while navigation
     * keys still act on press. Key -11 with deviceVendor 3 clears it.
     */
    public final void keyReleased(int keyCode) {
        int mapped = mapKey(keyCode);
        // keys handled on release unless they are navigation keys; a release whose press went to
        // another screen (the soft key that closed a TextBox) is not handled
        if (PageView.keysOnRelease && !(isGameKey(mapped)) && keyDown) {
            recordKey(mapped);
            handleKey(mapped, 0);
            // Release-time handling ends after vendor 3's -11, matching keyPressed, which switched
            // it on.
            if (mapped == -11 && PageView.deviceVendor == 3) {
                PageView.keysOnRelease = false;
            }
            // The soft key runs after handleKey, as in keyPressed.
            dispatchSoftKey(mapped);
        } else {
            // Navigation keys and keys already handled at press time only end the busy state here.
            keyBusy = false;
        }
        lastKeyTime = System.currentTimeMillis();
    }

    /**
     * Platform repeat events are used only on touch devices. handleKey gets the hold time in
     * milliseconds since startRepeat, for example 700 when the key has been held for 0.7 seconds.
     */
    public final void keyRepeated(int keyCode) {
        if (!PageView.hasTouch) return;
        int gameKey = mapKey(keyCode);
        if (!isGameKey(gameKey)) return;
        long elapsed = System.currentTimeMillis() - holdStart;
        handleKey(gameKey, (int) elapsed);
    }

    public final void keyPressed(int keyCode) {
        lastKey = keyCode;
        keyDown = true;
        // Vendor 3's -11 switches handling to key release before the key is mapped.
        if (keyCode == -11 && PageView.deviceVendor == 3) {
            PageView.keysOnRelease = true;
        }
        int mappedKey = mapKey(keyCode);
        // Mapped codes 96 to 99 are ignored; mapKey returns them unchanged only when the device
        // gives the key no name.
        if (mappedKey >= 96 && mappedKey <= 99) {
            return;
        }
        keyBusy = false;
        // Direction keys always act on press and start the hold repeat; other keys act here only
        // while keysOnRelease is off.
        if (!PageView.keysOnRelease || isGameKey(mappedKey)) {
            recordKey(mappedKey);
            handleKey(mappedKey, 0);
            lastKeyTime = System.currentTimeMillis();
            if (isGameKey(mappedKey)) {
                startRepeat(mappedKey);
            }
            dispatchSoftKey(mappedKey);
        }
    }

    /**
     * Applies a mapped key. '1' opens the link info screen for the focused link, '0' shows free
     * memory for one paint, and '7' shows the cache form, unless input is locked. '#' sets the
     * lock. Other keys go to the popup, then the menu, then the page.
     */
    public final void handleKey(int key, int holdTime) {
        if (key == KEY_NUM1 && !inputLocked) {
            try {
                String url = PageView.stripMethodPrefix(page.currentDoc.getLinkUrl(page.focusedItem));
                // Only links that are not internal (scheme -1) are checked. A missing page,
                // document or focus ends up in the catch and does nothing.
                if (PageView.internalPageType(url) != -1) {
                    return;
                }
                if (linkInfoScreen == null) {
                    linkInfoScreen = new UrlDownloadScreen(this);
                }
                linkInfoScreen.setUrl(url);
                linkInfoScreen.setTargetUrl(url);
                linkInfoScreen.show();
                return;
            } catch (Exception e) {
                return;
            }
        }
        // Any other key discards the link info screen, so the next '1' builds a new one.
        linkInfoScreen = null;
        if (key == KEY_NUM0 && !inputLocked) {
            System.gc();
            showMemory = true;
            repaint();
            return;
        }
        if (key == KEY_NUM7 && !inputLocked) {
            Form form = new Form(getString(155));
            form.append(new StringBuffer().append(getString(156)).append(entries != null ? entries.size() : 0).toString());
            form.addCommand(commands[12]);
            form.addCommand(commands[4]);
            form.setCommandListener(this);
            display.setCurrent(form);
            return;
        }
        // '#' locks input only when the document is not in text mode; in text mode it goes on to
        // the page.
        if (!inputLocked && page.currentDoc != null && !page.currentDoc.textMode && key == KEY_POUND) {
            if (key == KEY_POUND) {
                inputLocked = true;
            }
            return;
        }
        // Inside a menu, right or 6 on side menu page 66 focuses its fourth link and turns into
        // FIRE; left or 4 closes the popup, or the menu when no popup is open. Exceptions from a
        // menu without a document or with too few links are ignored.
        if (menuOpen) {
            try {
                if ((key == RIGHT || key == KEY_NUM6) && popup == null && PageView.internalPageType(menu.currentDoc.getUrl()) == 66) {
                    menu.setFocus(menu.currentDoc.linkOffsets[3]);
                    key = FIRE;
                } else if (key == LEFT || key == KEY_NUM4) {
                    if (popup != null) {
                        closePopup();
                        return;
                    }
                    closeMenu();
                    return;
                }
            } catch (Exception e) {
            }
        }
        if (popup != null) {
            popup.handleKey(key, holdTime);
            return;
        }
        if (menuOpen && menu != null) {
            menu.handleKey(key, holdTime);
            return;
        }
        // FIRE on pages 72 and 80 runs the left soft key command instead of activating a link.
        if (page != null && page.currentDoc != null) {
            String url = page.currentDoc.getUrl();
            if (key == FIRE && (PageView.internalPageType(url) == 72 || PageView.internalPageType(url) == 80)) {
                commandAction(leftCmd, this);
                return;
            }
            page.handleKey(key, holdTime);
        }
    }

    /**
     * Maps device key codes to internal codes: -6 left soft, -7 right soft, FIRE for select, UP,
     * DOWN, LEFT and RIGHT, with digits, '#' and '*' unchanged. Name checks run first, then raw
     * code lists, then keypad 2/4/6/8/5 unless locked, then the game action. The order decides
     * which rule wins for a code that matches several.
     */
    private int mapKey(int keyCode) {
        // getGameAction and getKeyName may throw IllegalArgumentException for codes the platform
        // does not know; those cases leave 0 and null.
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        String keyName = null;
        try {
            keyName = getKeyName(keyCode);
        } catch (IllegalArgumentException e2) {
        }
        if (keyName != null) {
            String name = keyName.toLowerCase();
            if (name.equals("sk2(left)")) {
                return -6;
            }
            if (name.equals("sk1(right)")) {
                return -7;
            }
            // swapSoftKeys exchanges the raw soft key codes, but only when the device gives the
            // key a name.
            if (PageView.swapSoftKeys && keyCode == -7) {
                return -6;
            }
            if (PageView.swapSoftKeys && keyCode == -6) {
                return -7;
            }
            if (keyCode == 105) {
                return -6;
            }
            // A name containing "soft" that ends in '1' or starts with "left" means left; one
            // ending in '2' or '4' or starting with "right" means right. "soft1" gives -6.
            if (name.indexOf("soft") != -1) {
                if (name.charAt(name.length() - 1) == '1' || name.startsWith("left")) {
                    return -6;
                }
                if (name.charAt(name.length() - 1) == '2' || name.startsWith("right") || name.charAt(name.length() - 1) == '4') {
                    return -7;
                }
            }
            if (name.equals("clear") || name.equals("back")) {
                return -7;
            }
            if (name.equals("select") || name.equals("ok") || name.equals("send") || name.equals("fire") || name.equals("navi-center") || name.equals("start") || name.equals("enter")) {
                return FIRE;
            }
            if (name.equals("up") || name.equals("navi-up") || name.equals("up arrow")) {
                return UP;
            }
            if (name.equals("down") || name.equals("navi-down") || name.equals("down arrow")) {
                return DOWN;
            }
            if (name.equals("left") || name.equals("navi-left") || name.equals("left arrow") || name.equals("sideup")) {
                return LEFT;
            }
            if (name.equals("right") || name.equals("navi-right") || name.equals("right arrow") || name.equals("sidedown")) {
                return RIGHT;
            }
            if (PageView.rimDevice) {
                // On RIM devices, letter keys w, e, r, s, d, f, z, x, c become '1' to '9' (index
                // + KEY_NUM1). So "w" gives KEY_NUM1 and "c" gives KEY_NUM9.
                int idx = "wersdfzxc".indexOf(name);
                if (idx >= 0) {
                    return idx + KEY_NUM1;
                }
                if (keyCode == 137) {
                    return KEY_NUM0;
                }
                if (!inputLocked && (name.equals("0") || name.equals("space"))) {
                    return RIGHT;
                }
                if (name.equals("trackball")) {
                    return FIRE;
                }
                if (name.equals("escape")) {
                    return keyCode;
                }
            }
            // Keys named q or w act as the left soft key and o or p as the right one; on rimDevice
            // "w" has already become KEY_NUM1 above.
            if (name.equals("q") || name.equals("w")) {
                return -6;
            }
            if (name.equals("o") || name.equals("p")) {
                return -7;
            }
            if (name.equals("escape")) {
                return FIRE;
            }
        } else if (keyCode >= 96 && keyCode <= 99) {
            return keyCode;
        }
        // Vendor 0's -11 and vendor 2's -22 map to 0, which no handler acts on.
        if (keyCode == -11 && PageView.deviceVendor == 0) {
            return 0;
        }
        if (keyCode == -22 && PageView.deviceVendor == 2) {
            return 0;
        }
        // Raw soft key codes. -22 and 22 count as the right soft key except on vendor 2.
        if (keyCode == -6 || keyCode == -21 || keyCode == 21 || keyCode == 65 || keyCode == 66 || keyCode == -202 || keyCode == 113 || keyCode == 57345 || keyCode == -51) {
            return -6;
        }
        if (keyCode == -7 || (keyCode == -22 && PageView.deviceVendor != 2) || (keyCode == 22 && PageView.deviceVendor != 2) || keyCode == 67 || keyCode == 68 || keyCode == 106 || keyCode == -203 || keyCode == 112 || keyCode == 57346 || keyCode == -52) {
            return -7;
        }
        if (keyCode == -5 || keyCode == -10 || keyCode == -20 || keyCode == 20 || keyCode == 23 || keyCode == -14 || keyCode == -26 || keyCode == -200 || keyCode == 13) {
            return FIRE;
        }
        // -11 gets here as right soft key only on vendors other than 0.
        if (keyCode == -8 || keyCode == -11 || keyCode == -16 || keyCode == -19 || keyCode == -204) {
            return -7;
        }
        // Keypad directions only work while input is not locked; when locked, the digits fall
        // through and are returned unchanged below.
        if (!inputLocked) {
            switch (keyCode) {
                case KEY_NUM4:
                    return LEFT;
                case KEY_NUM6:
                    return RIGHT;
                case KEY_NUM8:
                    return DOWN;
                case KEY_NUM2:
                    return UP;
                case KEY_NUM5:
                    return FIRE;
            }
        }
        // Digits, '#' and '*' stay as they are. Any other code becomes its game action when the
        // platform reports one, otherwise it is returned raw.
        switch (keyCode) {
            case KEY_POUND:
            case KEY_STAR:
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                return keyCode;
            default:
                return (gameAction == -1 || gameAction == 0) ? keyCode : gameAction;
        }
    }

    /**
     * Builds fonts and soft key commands. PageView.statusFont is created plain here.
     */
    public final void initCommands() {
        // Menus are closed and forgotten first, so the next menu opening builds new views.
        clearAllMenus();

        labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, PageView.fontSize);
        PageView.statusFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, PageView.fontSize);
        PageView.normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, PageView.fontSize);

        StringBuffer sb = new StringBuffer();
        for (char c = 'a'; c <= 'z'; c = (char) (c + 1)) {
            sb.append(c);
        }
        String testTxt = sb.toString();

        // use the plain font for labels when it is as wide as the bold one
        if (PageView.sameWidthFonts = PageView.deviceVendor == -1
                && PageView.statusFont.stringWidth(testTxt) == BrowserCanvas.labelFont.stringWidth(testTxt)) {
            labelFont = PageView.statusFont;
        }

        // Old objects at 11 and 7 are taken off the canvas before being replaced, since
        // updateCommands only removes the objects currently in the array.
        if (commands[11] != null) {
            removeCommand(commands[11]);
        }
        if (commands[7] != null) {
            removeCommand(commands[7]);
        }

        // Vendor 0 with swapCommandTypes swaps OK-type and cancel-type roles. On vendor 3,
        // screenCommandTypes makes most types SCREEN and skips the HELP changes through its break.
        switch (PageView.deviceVendor) {
            case 0:
                if (PageView.swapCommandTypes) {
                    okCommandType = Command.CANCEL;
                    menuCommandType = Command.CANCEL;
                    selectCommandType = Command.CANCEL;
                    cancelCommandType = Command.SCREEN;
                }
                break;
            case 3:
                cancelCommandType = Command.BACK;
                if (PageView.screenCommandTypes) {
                    okCommandType = Command.SCREEN;
                    backCommandType = Command.SCREEN;
                    cancelCommandType = Command.SCREEN;
                    menuCommandType = Command.BACK;
                    break;
                }
                if (PageView.helpCommandTypes) {
                    cancelCommandType = Command.HELP;
                    stopCommandType = Command.HELP;
                }
                break;
            default:
                break;
        }
        // Label string ids and types are fixed per role; commandAction recognises each role by
        // these objects.
        commands[0] = new MenuButton(this, getString(29), menuCommandType);
        commands[1] = new MenuButton(this, getString(46), selectCommandType);
        commands[2] = new MenuButton(this, getString(101), menuCommandType);
        commands[11] = new MenuButton(this, getString(1), cancelCommandType, 10);
        commands[3] = new MenuButton(this, getString(3), stopCommandType);
        commands[14] = new MenuButton(this, getString(6), Command.ITEM);
        commands[12] = new MenuButton(this, getString(20), Command.ITEM);
        commands[9] = new MenuButton(this, getString(45), Command.ITEM);
        commands[16] = new MenuButton(this, getString(5));
        commands[13] = new MenuButton(this, getString(10), Command.EXIT);
        commands[4] = new MenuButton(this, getString(4), backCommandType);
        commands[5] = new MenuButton(this, getString(11), okCommandType);
        commands[6] = new MenuButton(this, getString(12), cancelCommandType);
        commands[8] = new MenuButton(this, getString(80));
        commands[10] = new MenuButton(this, getString(0), okCommandType);
        commands[7] = new MenuButton(this, getString(18));
        commands[15] = new MenuButton(this, getString(91));

        // commands[17] is created once and kept across calls, so the blank key stays the same
        // object that dispatchSoftKey and updateCommands compare with.
        if (commands[17] == null) {
            commands[17] = new MenuButton(this, "", Command.BACK); // empty command
        }

        leftCmd = commands[17];
        rightCmd = commands[17];
        urlBox = PageView.createUrlBox();
        // A 14-pixel label font gives 17; an 8-pixel font is raised to 10 and gives 13.
        softKeyHeight = (short) labelFont.getHeight();
        if (softKeyHeight < 10) {
            softKeyHeight = (short) 10;
        }
        softKeyHeight += 3;
    }

    /**
     * Marks painting for the length of the call and records paintTime at the end. Any Throwable is
     * swallowed, and running out of memory also drops the decoded images of all cached entries.
     */
    public final void paint(Graphics g) {
        painting = true;
        try {
            // Set full-screen clipping region
            g.setClip(0, 0, getWidth(), getHeight());

            // Before startup finishes, only the splash is drawn: client name above the bottom and
            // a status line with one dot per finished startup step.
            if (!started) {
                PageView.fillRect(g, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 0xFFFFFF);
                g.setColor(0x0); // Black

                Font logoFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                g.setFont(logoFont);
                g.drawString(PageView.clientName, getWidth() >> 1, getHeight() - 24, Graphics.HCENTER | Graphics.BOTTOM);

                // Display startup status
                String statusText = PageView.splashDone ? getString(23) : getString(51);
                // statusX centres the text without dots, so the dots grow to the right without
                // moving the text.
                int statusX = (getWidth() >> 1) - (logoFont.stringWidth(statusText) >> 1);

                // The number of dots equals the startup step. With startupStep 2, substring(3) of
                // "....." gives "..".
                String dots = statusText + ".....".substring(5 - PageView.startupStep);
                g.drawString(dots, statusX, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
                return;
            }

            PageView.splashDone = true;

            // Layout logic
            if (page != null) {
                int topMargin = 0;
                page.topEdge = topMargin;

                // While loading, the bar height is taken off here; when idle but a bar is needed
                // it is taken off below, so either way it is subtracted once.
                int pageHeight = getHeight() - topMargin;
                if (page.isLoading()) {
                    pageHeight -= softKeyHeight; // leave space for soft keys
                }

                page.setHeight(pageHeight);

                // The bar shows with a menu open, during a server test, while loading, or on a
                // dialog page.
                boolean showSoftKeys = menuOpen || PageView.serverTestRunning || page.isLoading() || (page.currentDoc != null && page.currentDoc.isDialog);

                if (showSoftKeys) {
                    if (!page.isLoading()) {
                        pageHeight -= softKeyHeight; // leave space for soft keys
                    }
                    page.setHeight(pageHeight);

                    // Draw soft key bar
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipW = g.getClipWidth();
                    int clipH = g.getClipHeight();

                    int barY = getHeight() - softKeyHeight;
                    int barHeight = softKeyHeight;
                    int barWidth = getWidth();

                    g.setColor(PageView.palette[26]);
                    g.drawLine(0, barY, barWidth - 1, barY);

                    PageView.fillGradient(g, 0, barY + 1, barWidth, softKeyHeight,
                            PageView.palette[7], PageView.palette[8]);

                    // Draw loading progress bar
                    int progressHeight = getHeight() - softKeyHeight;
                    // The progress bar runs from the left edge to 6 pixels short of the right
                    // key's label.
                    int progressWidth = page.width - rightCmd.width - 6;
                    int progressBarHeight = softKeyHeight;

                    int progY = progressHeight;
                    int progBottom = progressWidth;
                    int progH = progressBarHeight;
                    boolean showProgress = (PageView.serverTestRunning || page.isLoading()) && page.loadingDoc != null;
                    if (showProgress) {
                        int labelY = (getHeight() - softKeyHeight) + 2;
                        progY++;
                        progBottom -= 2;
                        progH--;

                        int totalTime;
                        int elapsed;
                        String statusText;
                        boolean animateDots = true;
                        boolean showByteCount = false;

                        if (PageView.serverTestRunning) {
                            // During a server test each server gets 40 seconds. Elapsed is
                            // testedServerIndex × 40000 plus the time spent on the current server,
                            // clamped to the total: with 3 servers, index 1 after 10 seconds gives
                            // 50000 of 120000.
                            totalTime = PageView.serverUrls.length * 40000;
                            // serverTestStart resets when the tested index moves past the last
                            // timed one, so each server's time counts from zero.
                            if (PageView.testedServerIndex > PageView.timedServerIndex) {
                                PageView.serverTestStart = System.currentTimeMillis();
                                PageView.timedServerIndex = PageView.testedServerIndex;
                            }
                            int sinceStart = (int) (System.currentTimeMillis() - PageView.serverTestStart);
                            elapsed = Math.min(totalTime, Math.max(0, PageView.testedServerIndex * 40000 + sinceStart));
                        } else {
                            PageEntry doc = page.loadingDoc;
                            // 1. Total
                            totalTime = doc.state != 3 && doc.state != 5 ? (doc.state == 6 ? doc.total : 0) : 4375;
                            // 2. Elapsed
                            if (doc.state != 3 && doc.state != 5) {
                                elapsed = doc.state == 6 ? (doc.progress != null ? doc.progress.count : 0) : 0;
                            } else {
                                // advance the simulated progress
                                if (doc.simulatedProgress < doc.progressTarget) {
                                    // Simulated progress closes a fifth of the gap to
                                    // progressTarget each paint and creeps up by 4 until 1000.
                                    // Adding 250 starts the bar partly filled: simulated 500 gives
                                    // 750 of 4375.
                                    doc.simulatedProgress += (doc.progressTarget - doc.simulatedProgress) / 5;
                                }
                                if (doc.simulatedProgress < 1000) {
                                    doc.simulatedProgress += 4;
                                }
                                elapsed = Math.min(doc.simulatedProgress, 1000) + 250;
                            }
                            // Clamp elapsed so it never exceeds total
                            elapsed = Math.min(elapsed, totalTime);
                        }

                        // draw bar
                        int barLength = (totalTime == 0) ? 0 : (progBottom * elapsed) / totalTime;
                        if (page.loadingDoc.state == 6 && PageView.serverUrl.startsWith("socket://")) {
                            barLength = ((barLength * 7) / 10) + ((progBottom * 3) / 10);
                        }
                        PageView.fillGradient(g, 1, progY, barLength + 1, progH + 1,
                                PageView.palette[27], 0);
                        int remaining = progBottom - barLength;
                        PageView.fillGradient(g, barLength + 1, progY, progBottom - barLength, progH + 1,
                                PageView.palette[29], PageView.palette[30]);

                        // Up to three shaded columns and two lines mark the bar's leading edge,
                        // each drawn only when that much room remains.
                        if (remaining >= 1) {
                            g.setColor(PageView.palette[21]);
                            g.drawLine(barLength + 1, progY, barLength + 1, (progY + progH) - 1);

                        }
                        if (remaining >= 2) {
                            g.setColor(PageView.palette[22]);
                            g.drawLine(barLength + 2, progY, barLength + 2, (progY + progH) - 1);
                            g.drawLine(barLength + 2, progY, progBottom, progY);

                        }
                        if (remaining >= 3) {
                            g.setColor(PageView.palette[23]);
                            g.drawLine(barLength + 3, progY + 1, barLength + 3, (progY + progH) - 1);
                            g.drawLine(barLength + 3, progY + 1, progBottom, progY + 1);

                        }
                        g.setColor(PageView.palette[28]);

                        if (PageView.serverTestRunning) {
                            animateDots = false;
                            // Percentage of the server test time: 50000 of 120000 shows 41 %.
                            int pct = (elapsed * 100) / totalTime;
                            statusText = new StringBuffer().append(getString(93)).append(" (").append(pct).append(" %)")
                                    .toString();
                        } else {
                            // States 1, 2, 3 and 5 show string 22 with animated dots; state 6
                            // shows string 23 with a byte count; other states show nothing.
                            switch (page.loadingDoc.state) {
                                case 1:
                                case 2:
                                    statusText = getString(22);
                                    break;
                                case 3:
                                case 5:
                                    statusText = getString(22);
                                    break;
                                case 6:
                                    statusText = getString(23);
                                    animateDots = false;
                                    showByteCount = true;
                                    break;
                                default:
                                    statusText = "";
                                    animateDots = false;
                                    break;
                            }
                        }
                        StringBuffer statusBuffer = new StringBuffer(statusText);
                        int statusWidth = PageView.statusFont.stringWidth(statusBuffer.toString());

                        if (animateDots) {
                            // Dots cycle from 0 to 3, changing every 512 ms of loading time.
                            long progressTime = System.currentTimeMillis() - page.loadTime;
                            // animated dots
                            statusBuffer.append(("...").substring(0, ((int) (progressTime >> 9)) & 0x3));
                        } else if (showByteCount && totalTime > 0) {
                            // Whole kilobytes received and expected: 12500 of 40000 bytes shows
                            // "12/40 kB".
                            statusBuffer.append(' ');
                            statusBuffer.append(elapsed / 1000).append('/').append(totalTime / 1000).append(" kB");
                        }

                        String progressString = statusBuffer.toString();

                        int textWidth = PageView.statusFont.stringWidth(progressString);
                        // With a byte count the whole text is centred, not just the status prefix.
                        if (showByteCount) {
                            statusWidth = textWidth;
                        }
                        // The text is centred on the bar. When it would overflow, the status
                        // prefix is dropped, "..." is put in front unless the dots are animated,
                        // and the rest is cut to the bar width.
                        int textRight = textWidth + (progBottom - statusWidth >> 1);
                        if (textRight > progBottom) {
                            statusBuffer.delete(0, statusText.length());
                            if (!animateDots) {
                                statusBuffer.insert(0, "...");
                            }
                            progressString = truncateText(PageView.statusFont, statusBuffer.toString(),
                                    progBottom, "");
                            statusWidth = PageView.statusFont.stringWidth(progressString);
                        }
                        // Centres the text on the bar using the width chosen above.
                        int textX = 1 + (progBottom >> 1) - (statusWidth >> 1);
                        PageView.drawText(g, PageView.statusFont, progressString, textX, labelY);
                    }
                    // Labels are clipped to end at the bar's bottom edge.
                    g.setClip(clipX, clipY, clipW, Math.min(barY + barHeight - 1 - clipY, clipH));

                    // Draw labels
                    g.setColor(leftCmd.selected ? PageView.palette[2]
                            : PageView.palette[1]);
                    PageView.drawText(g, BrowserCanvas.labelFont, leftCmd.getLabel(), 2, barY + 2);

                    g.setColor(rightCmd.selected ? PageView.palette[2]
                            : PageView.palette[1]);
                    // The right label is placed rightCmd.width from the right edge.
                    PageView.drawText(g, BrowserCanvas.labelFont, rightCmd.getLabel(), barWidth - rightCmd.width, barY + 2);

                    // Restore clipping region
                    g.setClip(clipX, clipY, clipW, clipH);
                }
            }

            // Paint main content
            if (page != null) {
                // The page is painted after the bar, within the reduced height set above.
                page.paint(g);
            }

            // Overlays are drawn last, the popup above the menu.
            if (menuOpen) {
                PageView.drawPopup(g, menu);
            }

            if (popup != null) {
                PageView.drawPopup(g, popup);
            }
            // debug memory
            if (showMemory) {
                showMemory = false;
                String freeMemStr = String.valueOf(Runtime.getRuntime().freeMemory());
                g.setColor(0xFFFFFF); // background
                g.fillRect(0, 0, PageView.normalFont.stringWidth(freeMemStr) + 1, PageView.normalFont.getHeight());
                g.setColor(0x0); // black text
                g.setFont(PageView.normalFont);
                g.drawString(freeMemStr, 0, 0, Graphics.LEFT | Graphics.TOP);
            }

        } catch (Throwable e) {
            if (e instanceof OutOfMemoryError) {
                releaseOtherImages(null, true);
            }
        } finally {
            paintTime = System.currentTimeMillis();
            painting = false;
        }

        // Remove back command if applicable
        if (page != null && PageView.rimDevice) {
            removeCommand(commands[1]);
        }
    }

    /**
     * Writes every setting into the "s" store as one record in a fixed order, starting with byte
     * 9; reading code must use the same order. If the write fails, memory is freed at level 1, the
     * "eurls" and "h1" stores are deleted, and the loop runs once more.
     */
    public static void saveState() {
        boolean retry = false;
        // Runs once; after a failure retry is true, raising the limit to 2 so a second attempt
        // runs.
        for (int attempt = 0; !retry ? attempt < 1 : attempt < 2; attempt++) {
            ByteBufferStream state = null;
            try {
                state = new ByteBufferStream();
                DataOutputStream ds = new DataOutputStream(state);
                ds.writeByte(9);
                ds.writeUTF(PageView.getToken(1));
                ds.writeUTF(PageView.serverUrl);
                ds.writeBoolean(false);
                byte[] data = new byte[15];
                ds.write(data);
                ds.writeByte(34);
                ds.writeBoolean(PageView.showImages);
                ds.writeBoolean(PageView.headerOption);
                ds.writeBoolean(PageView.smoothScroll);
                ds.writeBoolean(PageView.cachePages);
                ds.writeBoolean(PageView.savedSwitch);
                ds.writeLong(PageView.memoryEstimate);
                ds.writeLong(PageView.trafficTotal);
                ds.writeUTF(PageView.selectedLanguage);
                ds.writeUTF(PageView.getToken(0));
                ds.writeUTF(PageView.searchProvider != null ? PageView.searchProvider : "");
                ds.writeInt(PageView.savedOption);
                ds.writeInt(PageView.fontSize);
                ds.writeBoolean(PageView.fontAuto);
                ds.writeByte(PageView.searchProviderType);
                ds.writeInt(PageView.logoRecordId);
                ds.writeInt(PageView.logoMetaRecordId);
                ds.writeByte(0);
                ds.writeBoolean(false);
                ds.writeBoolean(false);
                ds.writeShort(PageView.unfinishedServerTests);
                ds.writeInt(PageView.serverCheckState);
                ds.writeBoolean(PageView.testMode);
                ds.writeBoolean(PageView.savedToggle);
                ds.write(new byte[62]);
                ds.writeBoolean(PageView.builtInBookmarksMerged);
            } catch (Exception e) {
            }
            if (!PageView.writeStore("s", state.getBuffer(), null)) {
                retry = true;
                PageView.mainCanvas.onLowMemory(1);
                PageView.deleteStore("eurls");
                PageView.deleteStore("h1");
            }
        }
    }

    public static MenuButton getRightCommand(BrowserCanvas canvas) {
        return canvas.rightCmd;
    }

    /**
     * Writes the bookmark rows to "b2"; on failure string 147 is shown as an error. Needs
     * PageView.directory set.
     */
    public static void saveBookmarks() {
        if (!saveRecords("b2", PageView.directory.entries)) {
            PageView.mainCanvas.showError(getString(147));
        }
    }

    /**
     * Returns str, cut to 4096 characters, when it fits maxWidth. Otherwise it returns the longest
     * prefix whose width stays within maxWidth minus the ellipsis width, followed by the ellipsis.
     * A null ellipsis means "..."; paint passes "" to cut without a mark.
     */
    public static String truncateText(Font font, String str, int maxWidth, String ellipsis) {
        if (ellipsis == null) {
            ellipsis = "...";
        }
        String work = str.substring(0, Math.min(str.length(), 4096));
        if (font.stringWidth(work) <= maxWidth) {
            return work;
        }
        maxWidth -= font.stringWidth(ellipsis);
        char[] chars = work.toCharArray();
        int high = chars.length;
        // When the whole string fits the reduced width, high stays at full length and only the
        // ellipsis is added.
        if (PageView.charsWidth(font, chars, high) > maxWidth) {
            // Binary search to find the longest fitting prefix
            int low = 0;
            int mid = 0;
            while (true) {
                // The search keeps low fitting and high too wide until they are adjacent.
                int gap = high - low;
                if (gap <= 1) {
                    break;
                }
                mid = low + high >> 1;
                if (PageView.charsWidth(font, chars, mid) >= maxWidth) {
                    high = mid;
                } else {
                    low = mid;
                }
            }
            // Final adjustment
            if (PageView.charsWidth(font, chars, mid) <= maxWidth) {
                high = mid;
            } else {
                high = low;
            }
        }
        return new StringBuffer().append(work.substring(0, high)).append(ellipsis).toString();
    }

    /**
     * Turns each item into one record and replaces the store contents through writeStore. "eurls"
     * items are single strings. Other stores take bookmark rows: the low 8 bits of the position,
     * the address, the title (the address when null), a length-prefixed byte block, slot 3 as a
     * string or a byte, and slot 4 as a string. A failed write or an exception leads to one more
     * attempt; the result of the last write is returned.
     */
    private static boolean saveRecords(String storeName, Vector items) {
        if (storeName == null || items == null) {
            return false;
        }
        boolean retry = false;
        boolean success = retry;
        Vector tmpRecords = new Vector(items.size());
        for (int attempt = 0; !retry ? attempt < 1 : attempt < 2; attempt++) {
            try {
                // A retry writes the rows anew, not after those of the failed pass.
                tmpRecords.removeAllElements();
                for (int i = 0; i < items.size(); i++) {
                    ByteBufferStream buf = new ByteBufferStream();
                    DataOutputStream out = new DataOutputStream(buf);
                    if (storeName.equals("eurls")) {
                        out.writeUTF((String) items.elementAt(i));
                    } else {
                        Object[] row = (Object[]) items.elementAt(i);
                        out.write(i);
                        out.writeUTF((String) row[0]);
                        out.writeUTF(row[1] == null ? (String) row[0] : (String) row[1]);

                        byte[] extra;
                        if ((extra = (byte[]) row[2]) == null) {
                            out.writeShort(0);
                        } else {
                            out.writeShort(extra.length);
                            out.write(extra);
                        }
                        // Rows with only three slots write a 0 byte in place of slot 3.
                        if (row.length > 3) {
                            if (row[3] == null) {
                                out.writeUTF("");
                            } else if (row[3] instanceof String) {
                                out.writeUTF((String) row[3]);
                            } else {
                                out.writeByte(((Byte) row[3]).byteValue());
                            }
                        } else {
                            out.writeByte(0);
                        }
                        if (row.length > 4 && row[4] != null) {
                            if (row[4] instanceof String) {
                                out.writeUTF((String) row[4]);
                            } else {
                                out.writeUTF("");
                            }
                        } else {
                            out.writeUTF("");
                        }
                    }
                    tmpRecords.addElement(buf.getBuffer());
                }
                success = PageView.writeStore(storeName, null, tmpRecords);
                if (!success) {
                    retry = true;
                    PageView.mainCanvas.onLowMemory(1);
                }
            } catch (Throwable th) {
                retry = true;
            }
        }
        return success;
    }

    /**
     * Sets device-specific PageView flags from deviceVendor, platformName, screen size, colour count and
     * the MIDP/CLDC profile. This must happen before initCommands, which reads deviceVendor,
     * swapCommandTypes and screenCommandTypes to choose fonts and command types.
     */
    public BrowserCanvas(Browser browser) {
        int width = getWidth();
        int height = getHeight();
        int colors = Display.getDisplay(browser).numColors();
        String profiles = PageView.getSystemProperty("microedition.profiles");
        boolean isMidp20 = profiles != null && profiles.indexOf("MIDP-2.0") != -1;
        String config = PageView.getSystemProperty("microedition.configuration");
        boolean isCldc11 = config != null && config.indexOf("CLDC-1.1") != -1;

        // On smaller screens for vendors 2, 0 and 3, measureMemory keeps an earlier estimate
        // instead of measuring again.
        if (PageView.deviceVendor == 2 && width < 176
                || PageView.deviceVendor == 0 && width < 176
                || PageView.deviceVendor == 3 && width <= 176) {
            PageView.keepMemoryEstimate = true;
        }
        if (PageView.deviceVendor == 4 && PageView.platformName.equals("j2me")
                && isMidp20 && isCldc11 && width == 240 && height == 286 && colors == 65536) {
            PageView.useDrawString = true;
            PageView.maxInputLength = 256;
        }
        if (PageView.deviceVendor == 0 && width == 176 && height == 144) {
            PageView.swapCommandTypes = true;
        }
        // This match changes deviceVendor to 3. Later checks on this device then see 3 rather than -1,
        // so the order of these blocks matters.
        if (PageView.deviceVendor == -1 && PageView.platformName.equals("")
                && !isMidp20 && colors == 4096 && width == 208 && height == 172) {
            PageView.screenCommandTypes = true;
            PageView.syncMenuRepaint = true;
            PageView.deviceVendor = 3;
        }
        // Vendor 4 always gets fullScreen and alwaysReleaseImages. MIDP 2.0 screens of at most 176
        // wide get usesSsl, two MIDP 2.0 sizes estimate memory from the free heap, and 128×140
        // without MIDP 2.0 runs startup inline.
        if (PageView.deviceVendor == 4) {
            if (width <= 176 && isMidp20) {
                PageView.usesSsl = true;
            }
            PageView.fullScreen = true;
            PageView.alwaysReleaseImages = true;
            if (isMidp20) {
                if (width == 128 && height == 144) {
                    PageView.memoryFromFreeHeap = true;
                } else if (width == 176 && height == 204) {
                    PageView.memoryFromFreeHeap = true;
                }
            }
            if (width == 128 && height == 140 && isMidp20 == false) {
                PageView.startupInline = true;
            }
        }
        if (PageView.deviceVendor == -1 && PageView.platformName.equals("j2me")
                && width == 128 && height == 129) {
            PageView.isSubmitting = true;
        }
        if (PageView.deviceVendor == -1 && PageView.platformName.equals("j2me")
                && isMidp20 == false) {
            PageView.retryCount = 100000;
        }
        if (PageView.deviceVendor == -1 && PageView.platformName.equals("jbed")) {
            PageView.hasScroll = true;
            PageView.isLoggedIn = true;
            if (isMidp20 && PageView.platformName.equals("jbed")) {
                if (width == 128 && (height == 110 || height == 142)) {
                    PageView.isSubmitting = true;
                }
            }
        }
        // keysOnRelease is set here for some platforms; keyPressed and keyReleased then act on
        // most keys at release.
        if (PageView.deviceVendor == -1 && PageView.platformName.indexOf("microemulator") != -1) {
            PageView.keysOnRelease = true;
        }
        if (PageView.deviceVendor == -1 && PageView.sprintDevice) {
            if (width == 176 && (height == 177 || height == 182)) {
                PageView.keysOnRelease = true;
            } else if (width == 128 && height == 136) {
                PageView.keysOnRelease = true;
            }
        }
        if (PageView.platformName.indexOf("sxg75") != -1 || PageView.platformName.indexOf("ef81") != -1) {
            PageView.isFullText = true;
        } else if (PageView.deviceVendor == -1 && isMidp20 && PageView.platformName.equals("j2me")) {
            PageView.isFullText = true;
        }

        // initCommands runs after every flag above is set and before browser and display are
        // stored.
        initCommands();
        this.browser = browser;
        display = browser.display;

        // The canvas is shown at once so the splash can be painted; startupStep 0 makes the next
        // run() start at the first step.
        display.setCurrent(this);
        PageView.trafficSession = 0L;
        width = getWidth();
        height = getHeight();
        repaint();
        PageView.startupStep = 0;
    }

    /**
     * This is the startup sequence, driven by PageView.startupStep. Step 0 loads the stores, step 1
     * sets up commands and shows the start page, step 2 measures memory, and step 3 marks the
     * canvas started and saves state. Each call normally runs one step and requeues itself through
     * callSerially, so the splash can repaint between steps. While PageView.startupInline is set, the
     * steps run back to back in one call.
     */
    public final void run() {
        do {
            switch (PageView.startupStep) {
                case 0: {
                    // Load entries
                    page = new PageView(this, getWidth(), getHeight(), 0, 0, 4, 4);
                    // A missing store reads as null and gets an empty list; "h1" replaces
                    // historyDocs only when it exists.
                    urlHistory = PageEntry.readStore(true, "eurls", 0);
                    if (urlHistory == null) {
                        urlHistory = new Vector();
                    }

                    // load page history documents
                    if (page != null) {
                        Vector records = PageEntry.readStore(true, "h1", 0);
                        if (records != null) {
                            PageView.historyDocs = records;
                        }
                    }

                    // Initialize bookmark listing
                    DirectoryListing stack = new DirectoryListing();
                    PageView.directory = stack;
                    // Bookmarks come from "b2", then "b1", then the built-in rows (source 66) when
                    // neither store exists.
                    stack.entries = PageEntry.readStore(true, "b2", 0);

                    if (stack.entries == null) {
                        stack.entries = PageEntry.readStore(true, "b1", 0);
                    }
                    if (stack.entries == null) {
                        stack.entries = PageEntry.readStore(false, null, 66);
                    } else if (!PageView.builtInBookmarksMerged) {
                        // Merge built-in entries that are not stored yet
                        Vector builtInRows = PageEntry.readStore(false, null, 66);
                        for (int i = 0; i < builtInRows.size(); i++) {
                            Object[] row = (Object[]) builtInRows.elementAt(i);
                            String address = (String) row[0];
                            int scheme = PageView.internalPageType(address);
                            if (scheme != -1) {
                                boolean duplicate = false;
                                for (int j = 0; j < stack.entries.size(); j++) {
                                    Object[] existing = (Object[]) stack.entries.elementAt(j);
                                    if (existing[0].equals(row[0])) {
                                        duplicate = true;
                                        break;
                                    }
                                }
                                if (!duplicate) {
                                    stack.entries.addElement(row);
                                }
                            }
                        }
                        saveBookmarks();
                    }
                    DirectoryListing.addMissingFolders(stack.entries, false);
                    // Setting the flag here lets the later saveState persist it, so the merge runs
                    // once.
                    PageView.builtInBookmarksMerged = true;
                    PageView.startupStep++;
                    break;
                }
                case 1:
                    setCommandListener(this);
                    // testMode is switched on before showStart.
                    PageView.testMode = true;
                    showStart();
                    PageView.startupStep++;
                    break;
                case 2:
                    measureMemory();
                    PageView.startupStep++;
                    break;
                case 3:
                    // started is set first so paint draws the real page and updateCommands does
                    // its work; serviceRepaints forces that first paint at once.
                    started = true;
                    repaint();
                    serviceRepaints();
                    updateCommands();
                    // With halveMemoryExcess, an estimate above the free heap is pulled halfway
                    // back: an estimate of 1000000 with 600000 free gives 800000.
                    if (PageView.halveMemoryExcess) {
                        long freeMem = Runtime.getRuntime().freeMemory();
                        if (PageView.memoryEstimate > freeMem) {
                            long excess = PageView.memoryEstimate - freeMem;
                            PageView.memoryEstimate = freeMem + (excess >> 1);
                        }
                    }
                    PageView.startupStep++;
                    BrowserCanvas.saveState();
                    repaint();
                    break;
                default:
                    break;
            }
            // After step 3, startupStep is 4, so run() returns without requeueing itself.
            if (PageView.startupStep < 0 || PageView.startupStep > 3) {
                return;
            }
        } while (PageView.startupInline);
        // Queues the next step on the event thread; the next call runs it.
        display.callSerially(this);
    }

    /**
     * Stores a memory estimate in PageView.memoryEstimate. RIM devices get a fixed 1000000. With
     * memoryFromFreeHeap, devices get 1.25 × free memory, so 800000 free gives 1000000. Otherwise the
     * method allocates 8 KB blocks until PageView.maxMemoryBlocks blocks exist or allocation fails.
     */
    private static void measureMemory() {
        System.gc();

        if (PageView.rimDevice) {
            PageView.memoryEstimate = 1000000L;
            return;
        } else if (PageView.memoryFromFreeHeap) {
            PageView.memoryEstimate = (Runtime.getRuntime().freeMemory() * 10L) >> 3;
            return;
        }

        // keep an earlier measurement
        if (PageView.keepMemoryEstimate && PageView.memoryEstimate > 0) {
            return;
        }

        // The do-while allocates at least one block even when maxMemoryBlocks is 0 or less.
        Vector blocks = new Vector(PageView.maxMemoryBlocks);
        int allocCount = 0;
        System.gc();
        try {
            do {
                blocks.addElement(new byte[8192]);
                allocCount++;
            } while (blocks.size() < PageView.maxMemoryBlocks);
        } catch (Throwable th) {
        }
        System.gc();
        // Each block is 8192 bytes: 64 successful blocks give 64 × 8192 + 4 = 524292.
        PageView.memoryEstimate = (allocCount << 13) + 4;
    }

    /**
     * serverCheckState 2 opens the hidden side menu and start screen 65. Any other mode loads screen 72.
     */
    public final void showStart() {
        if (PageView.serverCheckState != 2) {
            navigate(getInternalUrl(72), null, null);
        } else {
            // Image support is probed before the side menu and start page are built.
            PageView.probeImageSupport();
            openMenu(false);
            navigate(getInternalUrl(65), null, null);
            PageView.showLinks = true;
        }
    }

    /**
     * Frees memory by level. 0 evicts the 5 oldest entries. 1 drops the current page's images and
     * the cache. 2 also drops the current document. 3 turns off fontAuto and clears the cache,
     * but only if fontAuto was on. gc always runs.
     */
    public final void onLowMemory(int level) {
        switch (level) {
            case 0:
                if (page != null) {
                    // Eviction is guarded on page because evictEntries reads page.currentDoc.
                    evictEntries(5);
                }
                break;
            case 1:
                if (page != null && page.currentDoc != null && page.currentDoc.decodedImages != null) {
                    page.currentDoc.decodedImages = null;
                }
                if (page != null) {
                    clearCache();
                }
                break;
            case 2:
                if (page != null) {
                    page.currentDoc = null;
                    clearCache();
                }
                break;
            case 3:
                if (PageView.fontAuto) {
                    PageView.fontAuto = false;
                    clearCache();
                }
                break;
            default:
                break;
        }
        System.gc();
    }

    /**
     * Builds an internal address: "o:" followed by the single character whose code is pageId.
     */
    public static String getInternalUrl(int pageId) {
        return new StringBuffer().append("o:").append((char) pageId).toString();
    }

    public static int textWidth(Font font, String text) {
        return font.stringWidth(text);
    }

    public static int fontHeight(Font font) {
        return (short) font.getHeight();
    }

}
