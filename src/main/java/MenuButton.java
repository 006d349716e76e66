/*
 * A soft-key command that also knows its drawn width in the canvas's label font and can hit-test a
 * touch point against its slot in the bottom command bar. The two shorter constructors default the
 * priority to 1, and one of them also defaults the type to SCREEN.
 */
import javax.microedition.lcdui.Command;

public final class MenuButton extends Command {

    private final BrowserCanvas canvas;

    private int padding;

    public int width;

    public boolean selected;

    public MenuButton(BrowserCanvas canvas, String label, int commandType) {
        this(canvas, label, commandType, 1);
    }

    public MenuButton(BrowserCanvas canvas, String label) {
        this(canvas, label, SCREEN, 1);
    }

    public MenuButton(BrowserCanvas canvas, String label, int commandType, int priority) {
        super(label, commandType, priority);
        this.canvas = canvas;
        this.padding = 2;
        // The padding is added on both sides, so a label 30 pixels wide gives width 34.
        this.width = BrowserCanvas.textWidth(BrowserCanvas.labelFont, label) + (this.padding << 1);
    }

    // Whether the point lies on this button in the bottom command bar
    public final boolean contains(int x, int y) {
        // The bar spans the last softKeyHeight pixels of the canvas height.
        int top = this.canvas.getHeight() - this.canvas.softKeyHeight;
        int left = 0;
        // Nothing is hit while no page is loaded, and commands[17] is never hit.
        if (this.canvas.page == null || this == BrowserCanvas.commands[17]) {
            return false;
        }
        if (this == BrowserCanvas.getRightCommand(this.canvas)) {
            // The right command is flushed to the right edge; any other command starts at x 0. On
            // a 240-pixel canvas with width 40, x 201 to 239 hit, because the bounds are strict.
            left = this.canvas.getWidth() - this.width;
        }
        return x > left && x < left + this.width && y > top && y < top + this.canvas.softKeyHeight;
    }
}
