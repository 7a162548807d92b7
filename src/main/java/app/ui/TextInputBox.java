/*
 * Edits a StringBuffer owned by the caller. open copies the buffer into the box, sets the length
 * limit, remembers the current screen and shows the box. Ok replaces the buffer's contents with
 * the typed text, sets confirmed and returns to the remembered screen. Callers can poll confirmed,
 * which open resets to false.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInputBox extends TextBox implements CommandListener {
    Display display;
    StringBuffer buffer;
    Command okCommand;
    Displayable previousScreen;
    public boolean confirmed;

    public TextInputBox() {
        // The initial maximum of 1 is replaced by open.
        super("", "", 1, TextField.ANY);
        this.okCommand = new Command("Ok", Command.OK, 1);
        addCommand(this.okCommand);
        setCommandListener(this);
    }

    public final void open(Display display, String title, StringBuffer buffer, int maxSize) {
        this.previousScreen = display.getCurrent();
        this.display = display;
        setTitle(title);
        // The limit is set before the text; a buffer longer than maxSize makes setString throw
        // IllegalArgumentException.
        setMaxSize(maxSize);
        setString(buffer.toString());
        this.buffer = buffer;
        this.confirmed = false;
        display.setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            // The contents are replaced in place, so the caller's own reference sees the new text.
            this.buffer.delete(0, this.buffer.length());
            this.buffer.append(getString());
            this.confirmed = true;
            this.display.setCurrent(this.previousScreen);
        }
    }
}
