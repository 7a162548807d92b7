/*
 * Shows a looping progress bar with two text lines above it, animated by a worker thread.
 * startProgress sets the texts and cycle length, makes the canvas current, and starts a worker
 * only when none is running. The worker recomputes the filled width about every sleepInterval
 * milliseconds and repaints only the bar area. stop(false) ends the loop at its next check, while
 * stop(true) lets one more update and repaint happen first. The layout is fixed from the canvas
 * size at construction.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressCanvas extends Canvas implements Runnable {
    private Display display;
    public int barColor;
    private boolean running;
    private boolean stopRequested;
    private Thread worker;
    private int canvasWidth;
    private int canvasHeight;
    private int marginX;
    private int barWidth;
    private int barY;
    private int barHeight;
    private int sleepInterval;
    private long elapsed;
    private long startTime;
    private long totalTime;
    private String label;
    private String detail;
    private int filledWidth;

    public ProgressCanvas(Display display) {
        this.barColor = 0x4090E0;
        this.running = false;
        this.worker = null;
        this.sleepInterval = 100;
        this.display = display;
        this.canvasWidth = getWidth();
        this.canvasHeight = getHeight();
        // For a 176x208 canvas this gives a margin of 17, bar width 142, bar top at y 104 and bar
        // height 20.
        this.marginX = this.canvasWidth / 10;
        this.barWidth = this.canvasWidth - (this.marginX * 2);
        this.barY = this.canvasHeight / 2;
        this.barHeight = this.canvasHeight / 10;
    }

    public final void startProgress(String label, String detail, long totalTime) {
        this.totalTime = totalTime;
        this.label = label;
        this.detail = detail;
        this.filledWidth = 0;
        repaint();
        this.display.setCurrent(this);
        // A running worker is reused. The timing restarts and a pending stop(true) is dropped, so
        // no second thread is started and the new run keeps going.
        if (this.running) {
            this.startTime = System.currentTimeMillis();
            this.stopRequested = false;
            return;
        }
        this.running = true;
        this.stopRequested = false;
        this.worker = new Thread(this);
        this.worker.start();
    }

    public final void stop(boolean afterNextUpdate) {
        if (afterNextUpdate) {
            // Only flags the request; run clears running after its next repaint.
            this.stopRequested = true;
        } else {
            this.running = false;
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        graphics.setColor(this.barColor);
        graphics.fillRect(this.marginX, this.barY, this.filledWidth, this.barHeight);
        graphics.setColor(0);
        graphics.drawRect(this.marginX, this.barY, this.barWidth, this.barHeight);
        Font defaultFont = Font.getDefaultFont();
        // Falls back to the small system font when either text is wider than the bar.
        if (defaultFont.stringWidth(this.label) > this.barWidth || defaultFont.stringWidth(this.detail) > this.barWidth) {
            defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        int height = defaultFont.getHeight();
        graphics.setFont(defaultFont);
        // The label sits two font heights plus 5 pixels above the bar and the detail one height
        // plus 3 above it. With a 16-pixel font and barY 104, their tops are at 67 and 85.
        graphics.drawString(this.label, this.marginX + (this.barWidth / 2), (this.barY - (2 * height)) - 5, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(this.detail, this.marginX + (this.barWidth / 2), (this.barY - height) - 3, Graphics.TOP | Graphics.HCENTER);
    }

    public final void run() {
        this.startTime = System.currentTimeMillis();
        // A worker that a newer one has replaced ends here, even if running is true again.
        while (this.running && this.worker == Thread.currentThread()) {
            this.elapsed = System.currentTimeMillis() - this.startTime;
            // Once a cycle is overshot the start is reset, so the next pass begins again from an
            // empty bar.
            if (this.totalTime < this.elapsed) {
                this.startTime = System.currentTimeMillis();
            }
            // Elapsed 500 of totalTime 2000 with barWidth 142 fills 35 pixels. totalTime must be
            // above 0, or this division throws ArithmeticException.
            this.filledWidth = (int) ((this.elapsed * this.barWidth) / this.totalTime);
            repaint(this.marginX, this.barY, this.barWidth, this.barHeight);
            // Checked after the repaint, so stop(true) still shows this update.
            if (this.stopRequested) {
                this.running = false;
            }
            StringUtils.sleep(this.sleepInterval);
        }
    }
}
