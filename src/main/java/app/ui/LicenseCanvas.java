/*
 * Shows a start-up screen that becomes current as soon as it is built: a title at the top centre
 * and a licence status at the lower left, on white. Any key or command hands control back through
 * AppHost.onLicenseScreenDone. The centred image appears only from the second paint on, because
 * paintCount is set to 1 at the end of each paint and checked at its start.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import app.screens.AppHost;

public final class LicenseCanvas extends Canvas implements CommandListener {
    AppHost game;
    String titleText;
    String licenseKey;
    int canvasWidth;
    int canvasHeight;
    int paintCount;

    public LicenseCanvas(MIDlet mIDlet, String str, String str2) {
        this.paintCount = 0;
        this.licenseKey = str2;
        this.titleText = str;
        // The MIDlet passed in must be an AppHost, or this cast throws ClassCastException.
        this.game = (AppHost) mIDlet;
        Display.getDisplay(mIDlet).setCurrent(this);
        setCommandListener(this);
    }

    public final void paint(Graphics graphics) {
        this.canvasWidth = getWidth();
        this.canvasHeight = getHeight();
        String size = "s";
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        if (this.paintCount > 0) {
            // Both sides must exceed 127 pixels for the large image, as on the splash canvas.
            if (this.canvasWidth > 127 && this.canvasHeight > 127) {
                size = "b";
            }
            graphics.drawImage(StringUtils.loadImage("/first" + size + ".png"), this.canvasWidth / 2, this.canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        graphics.setColor(0);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String stringBuffer = "icensed";
        // A key that parses above 0 shows "Licensed"; 0 or a negative value shows "Unlicensed".
        // For example, "5" gives Licensed and "0" gives Unlicensed. A key that is not a number
        // throws NumberFormatException here.
        String stringBuffer2 = Integer.parseInt(this.licenseKey) > 0 ? new StringBuffer().append("L").append(stringBuffer).toString() : new StringBuffer().append("Unl").append(stringBuffer).toString();
        graphics.drawString(this.titleText, this.canvasWidth / 2, 1, Graphics.TOP | Graphics.HCENTER);
        // The text stands 2 pixels in from the lower-left corner.
        graphics.drawString(stringBuffer2, 2, this.canvasHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        this.paintCount = 1;
    }

    protected final void keyPressed(int keyCode) {
        // Every key, not only soft keys, ends this screen.
        commandAction(null, this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        this.game.onLicenseScreenDone();
    }
}
