package unnamed;

import javax.microedition.lcdui.Canvas;

/** Canvas that keeps the progress shown by a progress bar. */
public abstract class ProgressCanvas extends Canvas {
    /** Current progress out of max. When == max completed. */
    int progress;
    /**
     * Maximum number of progress points of 100% completion. Default is
     * 100 for convenient use as percentage.
     */
    public int maxProgress;

    public ProgressCanvas() {
        this.maxProgress = 100;
    }

    /** Sets a 0...100 progress to progress bar. */
    public final void setProgress(int percent) {
        // Converts a percentage to points: with maxProgress 200, 50 percent stores 100. Integer
        // division truncates.
        this.progress = maxProgress *percent / 100;
        repaint();
    }
}
