/*
 * Shows a flat menu with one label and icon per ListItem, preselects selectedIndex when it is in
 * range, and makes itself current. Ok, or any other command such as the implicit select, passes
 * the selected index to MenuListener.onSelect. Back calls onBack.
 */
package app.ui;

import game.MenuListener;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MenuList extends List implements CommandListener {
    private MenuListener listener;
    private Command okCommand;
    private Command backCommand;

    public MenuList(MenuListener menuListener, Display display, String title, ListItem[] items, int selectedIndex) {
        // Selecting an item of an IMPLICIT list sends List.SELECT_COMMAND, which is treated as Ok
        // below.
        super(title, List.IMPLICIT);
        this.okCommand = new Command("Ok", Command.OK, 1);
        this.backCommand = new Command("Back", Command.EXIT, 1);
        this.listener = menuListener;
        for (int i = 0; i < items.length; i++) {
            // Each icon path goes through loadImage, so an empty or unreadable path gives an entry
            // without an image.
            append(items[i].label, StringUtils.loadImage(items[i].icon));
        }
        addCommand(this.okCommand);
        addCommand(this.backCommand);
        setCommandListener(this);
        // Out-of-range values such as -1 or items.length leave the list's default selection.
        if (selectedIndex >= 0 && selectedIndex <= size() - 1) {
            setSelectedIndex(selectedIndex, true);
        }
        display.setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Any other command, such as List.SELECT_COMMAND, is handled as Ok.
        if (!(command == this.okCommand || command == this.backCommand)) {
            command = this.okCommand;
        }
        if (command == this.okCommand) {
            this.listener.onSelect(getSelectedIndex());
        }
        if (command == this.backCommand) {
            this.listener.onBack();
        }
    }
}
