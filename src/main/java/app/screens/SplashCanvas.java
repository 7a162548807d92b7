/*
 * Paints a splash screen on white: a centred image, a header at the top-left in the default font,
 * and a bold large message just above the centre. show stores both texts, turns drawing back on
 * and makes the canvas current. Ok, or the FIRE game key, blanks the content and sets
 * AppHost.messageAcknowledged. commandAction does not change the current screen.
 */
package app.screens;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.ui.StringUtils;

public final class SplashCanvas extends Canvas implements CommandListener {
    private int backgroundColor;
    private int headerColor;
    private int messageColor;
    /**
     * While false, paint fills the background only; show sets it back to true.
     */
    boolean showContent;
    String headerText;
    String messageText;
    Command okCommand;

    public SplashCanvas() {
        // White background with black text.
        this.backgroundColor = 0xFFFFFF;
        this.headerColor = 0;
        this.messageColor = 0;
        this.showContent = true;
        this.okCommand = new Command("Ok", Command.OK, 1);
        addCommand(this.okCommand);
        setCommandListener(this);
    }

    public final void paint(Graphics graphics) {
        int width = getWidth();
        int height = getHeight();
        graphics.setColor(this.backgroundColor);
        graphics.fillRect(0, 0, width, height);
        if (this.showContent) {
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            Font defaultFont = Font.getDefaultFont();
            String size = "s";
            // The large image is used only when both sides exceed 127 pixels: 128x128 loads
            // "/firstb.png", while 128x96 loads "/firsts.png".
            if (width > 127 && height > 127) {
                size = "b";
            }
            graphics.drawImage(StringUtils.loadImage("/first" + size + ".png"), width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setFont(defaultFont);
            graphics.setColor(this.headerColor);
            graphics.drawString(this.headerText, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setFont(font);
            graphics.setColor(this.messageColor);
            // The top edge is 10 pixels above the vertical centre.
            graphics.drawString(this.messageText, width / 2, (height / 2) - 10, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void show(Display display, String header, String message) {
        this.showContent = true;
        this.headerText = header;
        this.messageText = message;
        repaint();
        if (display.getCurrent() == this) {
            repaint();
        }
        display.setCurrent(this);
    }

    protected final void keyPressed(int keyCode) {
        // Keys are mapped to game actions, so FIRE works whatever its key code is on a given
        // device.
        switch (getGameAction(keyCode)) {
            // FIRE acts the same as Ok.
            case FIRE:
                commandAction(this.okCommand, this);
                return;
            default:
                return;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            // The next paint draws only the background, so image and texts disappear while the
            // canvas stays current.
            this.showContent = false;
            repaint();
            AppHost.messageAcknowledged = true;
        }
    }
}
