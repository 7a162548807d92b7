/*
 * Shows one message at a time in a single reusable form. show clears earlier items, adds the text,
 * remembers the screen that was current and makes the form current. Any command then sets the
 * shared AppHost.messageAcknowledged flag and restores the remembered screen. show must run before
 * any command can arrive, because commandAction uses the display that show stores.
 */
package app.screens;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Shows a text message and returns to the previous screen on any command.
 */
public final class MessageForm extends Form implements CommandListener {
    Display display;
    Displayable previousScreen;
    Command okCommand;

    public MessageForm() {
        super("");
        this.okCommand = new Command("Ok", Command.OK, 1);
        setCommandListener(this);
    }

    public final void show(Display display, String title, String text) {
        // Read before setCurrent(this) further down; read after it, the form would remember
        // itself.
        this.previousScreen = display.getCurrent();
        // Removes the text of earlier calls, so only the new message shows.
        while (size() > 0) {
            delete(0);
        }
        this.display = display;
        setTitle(title);
        append(text);
        addCommand(this.okCommand);
        this.display.setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        AppHost.messageAcknowledged = true;
        this.display.setCurrent(this.previousScreen);
    }
}
