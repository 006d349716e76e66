/*
 * Stand-in for the Nokia device API class com.nokia.mid.ui.FullCanvas, which no registry serves.
 * Only what the browser uses: a Canvas that is full screen from its construction on.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
