import java.util.TimerTask;
import java.util.Vector;

/**
 * Task for background operations.
 * Handles connection cleanup, key repeat, server polling, and
 * other timed operations.
 */
public final class TimedTask extends TimerTask {

  private int serverIndex;

  private BrowserCanvas owner;
  private int type;

  public Vector toClose;
  public PageEntry watchedEntry;
  private int result;

  private boolean waitEnded;

  public TimedTask(BrowserCanvas owner, int type) {
    this.owner = owner;
    this.type = type;

    if (type == 20) {
      toClose = new Vector(3);
    }
  }

  /**
   * The type given at construction selects the job. toClose exists only for type 20.
   */
  public final void run() {
    switch (type) {
      case 0:
        // Outside a server test, polling stops once the page is no longer loading. During the test,
        // each tick repaints the bottom bar.
        if (!PageView.serverTestRunning) {
          if (!owner.page.isLoading())
            owner.stopPolling();

          return;
        }

        owner.repaintSoftKeyBar();
        break;
      case 2: {// check if repeating
        long currentTime = System.currentTimeMillis();

        // With no key held, the task cancels itself once 20 s have passed since the last key
        // event.
        if (!owner.keyBusy) {
          if (owner.lastKeyTime < currentTime - 20000) {
            owner.repeatTask = null;
            cancel();
            return;
          }

          break;
        }

        // A held key is dropped when another displayable has replaced the canvas.
        if (owner.display.getCurrent() != owner) {
          owner.keyBusy = false;
          return;
        }

        // A key event fires when repeat is off or keyRepeatDelay ms have passed since the last one.
        // It is skipped while painting or within 50 ms of the last paint, but lastKeyTime advances
        // either way.
        if (!owner.repeatDelayPending || owner.lastKeyTime < currentTime - PageView.keyRepeatDelay) {
          owner.repeatDelayPending = false;

          if (!owner.painting && currentTime - owner.paintTime > 50)
            owner.handleKey(owner.holdKey, (int) (currentTime - owner.holdStart));

          owner.lastKeyTime = currentTime;
          break;
        }

        break;
      }
      case 9: { // test each server in turn
        int length = PageView.serverUrls.length;

        PageView.serverTestResults = new int[length];

        PageView.serverTestActive = new boolean[length];

        if (PageView.serverCheckState == 1) {
          for (int i = 0; i < length; i++) {
            int bit = PageView.unfinishedServerTests & 1 << i;

            // (bit | -bit) >>> 31 is 1 for any nonzero bit and 0 otherwise. So in mode 1 a server
            // whose bit is set in unfinishedServerTests gets flag 5 and is not tested. For example,
            // unfinishedServerTests 0b100 gives flag 5 for i = 2.
            PageView.serverTestResults[i] = ((bit | -bit) >>> 31) * 5;
          }
        }

        PageView.serverCheckState = 1;

        if (owner != null && owner.page != null) {
          PageView.serverTestRunning = true;

          owner.openUrl(BrowserCanvas.getInternalUrl(80));

          owner.startPolling();

          for (int i = 0; i < length; i++) {
            try {
              PageView.testedServerIndex = i;

              String url = PageView.serverUrls[i];

              PageView.savedToggle = i > 0 && url.equals(PageView.serverUrls[i - 1]);

              if (PageView.serverTestResults[i] != 5) {
                PageView.serverTestResults[i] = 4;
                PageView.serverTestActive[i] = true;

                // The bit is set and saved before the test and cleared after it. If the run never
                // completes, that server is skipped on the next mode-1 pass. The short cast keeps
                // only bits 0 to 15.
                PageView.unfinishedServerTests = (short) (PageView.unfinishedServerTests | 1 << i);

                BrowserCanvas.saveState();

                owner.page.reload();

                TimedTask task;

                (task = new TimedTask(owner, 19)).serverIndex = i;

                // The lock is held from the task's start until the wait, so the task cannot notify
                // before the loop waits. Waits at most 40 s. Setting waitEnded afterwards, under the
                // lock, stops a late type-19 task from notifying.
                synchronized (PageView.serverTestLock) {
                  PageEntry.runTask(task);

                  PageView.waitOn(PageView.serverTestLock, 40000);

                  task.waitEnded = true;
                }

                int outcome = task.result;

                PageView.unfinishedServerTests = (short) (PageView.unfinishedServerTests & ~(1 << i));

                // Results 0 and 2 map to 2, 1 to 1 and 3 to 6. Any other result leaves 4.
                switch (outcome) {
                  case 0:
                  case 2:
                    PageView.serverTestResults[i] = 2;
                    break;
                  case 1:
                    PageView.serverTestResults[i] = 1;
                    break;
                  case 3:
                    PageView.serverTestResults[i] = 6;
                    break;
                }

                // serverCheckState 3 stops testing the remaining servers.
                if (PageView.serverCheckState == 3) {
                  break;
                }
              }
            } catch (Throwable throwable) {
            }
          }

          owner.stopPolling();

          PageView.serverTestStart = 0L;

          PageView.timedServerIndex = -1;

          PageView.testedServerIndex = 0;

          PageView.serverTestRunning = false;

          if (PageView.serverCheckState != 3) {
            PageView.serverCheckState = 2;
            owner.page.reload();
          } else {
            owner.openUrl(BrowserCanvas.getInternalUrl(72));
          }

          BrowserCanvas.saveState();
        }

        break;
      }
      case 11:
        cancel();

        // Cancels the load only if watchedEntry is still the page's active request.
        if (owner.page != null && owner.page.loadingDoc == watchedEntry)
          owner.page.cancelLoading(true);

        watchedEntry = null;
        break;
      case 17:
        owner.display.setCurrent(owner.display.getCurrent());
        break;
      case 19: // test one server and wake the waiting loop
        PageEntry entry = new PageEntry(owner, owner.page, null, null, null, null);

        owner.page.loadingDoc = entry;

        result = PageView.testServer(entry, serverIndex);

        PageView.serverTestActive[serverIndex] = false;

        synchronized (PageView.serverTestLock) {
          // Notifies only while the server loop is still waiting. The notify is done under the
          // lock it waits on.
          if (!waitEnded) {
            PageView.serverTestLock.notify();
          }
        }

        break;
      case 20: // close the collected streams and connection
        for (int i = 0; i < toClose.size(); i++)
          PageView.closeQuietly(toClose.elementAt(i));
        break;
      case 25: // send a test request to the first server
        PageView.savedToggle = true;

        try {
          new PageEntry(owner, owner.page, null, null, null, null).request("0/server:test", -1, 0, false, PageView.serverUrls[0]);
        } catch (Exception exception) {
        }

        // Wakes the waiter even when the test load threw.
        PageView.notifyOn(PageView.lock);
        break;
    }
  }
}
