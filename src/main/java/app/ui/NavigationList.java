/*
 * Walks a tree of entries written as "id|label|icon" strings, showing one level at a time in a
 * single implicit List. populate rebuilds the list for an item, keeps the shown children in
 * entries so list indexes map back to ids, and records the shown level in currentItem. Ok opens
 * the selected item when it has children; otherwise it passes the item's numeric id to
 * AppHost.onItemChosen. Back reloads the parent level, whose id is found by dropping the last
 * character.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import app.screens.AppHost;

/**
 * Tree menu built from "id|label|icon" strings; the children of an item have
 * ids one character longer that start with the item's id.
 */
public final class NavigationList extends List implements CommandListener {
    public static final Command okCommand = new Command("Ok", Command.OK, 1);
    public static final Command backCommand = new Command("Back", Command.EXIT, 1);
    String[] items;
    ListItem rootItem;
    Vector entries;
    ListItem currentItem;
    AppHost game;

    public NavigationList(AppHost game, Display display, String title, String[] items, String rootId) {
        super(title, List.IMPLICIT);
        this.entries = new Vector();
        // Starts with an empty id so nothing is preselected at first. It is later updated in place
        // rather than replaced.
        this.currentItem = new ListItem("", "", "");
        this.game = game;
        this.items = items;
        addCommand(okCommand);
        setCommandListener(this);
        this.rootItem = new ListItem(rootId, title, "");
        populate(this.rootItem);
        display.setCurrent(this);
    }

    public final void refresh() {
        int selectedIndex = getSelectedIndex();
        populate(this.currentItem);
        setSelectedIndex(selectedIndex, true);
    }

    private void populate(ListItem listItem) {
        int length = listItem.id.length();
        setTitle(listItem.label);
        // entries and the list rows are cleared and refilled together, so list row i always
        // corresponds to element i of entries.
        this.entries.removeAllElements();
        // The size is read once, because each delete(0) shrinks the list.
        int size = size();
        for (int i = 0; i < size; i++) {
            delete(0);
        }
        for (int i = 0; i < this.items.length; i++) {
            String[] split = StringUtils.split(this.items[i], '|');
            // Every item string needs at least three fields, or split[1] or split[2] is out of
            // bounds.
            ListItem entry = new ListItem(split[0], split[1], split[2]);
            // For shown id "1", the id "12" qualifies, while "2" and "123" do not.
            if (entry.id.length() == length + 1 && entry.id.startsWith(listItem.id)) {
                this.entries.addElement(entry);
                append(split[1], StringUtils.loadImage(split[2]));
                // currentItem still holds the level just left, so going back preselects the child
                // that was open.
                if (entry.id.compareTo(this.currentItem.id) == 0) {
                    setSelectedIndex(size() - 1, true);
                }
            }
        }
        // Copied only after the loop, so the comparison above still saw the previous level's id.
        this.currentItem.id = listItem.id;
        this.currentItem.label = listItem.label;
        removeCommand(backCommand);
        // Back is offered whenever the shown id is non-empty, including the root level if rootId is
        // non-empty.
        if (length > 0) {
            addCommand(backCommand);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (!(command == okCommand || command == backCommand)) {
            command = okCommand;
        }
        if (command == okCommand) {
            // Works because populate keeps entries in the same order as the list rows.
            ListItem listItem = (ListItem) this.entries.elementAt(getSelectedIndex());
            int length = listItem.id.length();
            boolean hasChildren = false;
            for (int i = 0; i < this.items.length; i++) {
                String[] split = StringUtils.split(this.items[i], '|');
                // Same child test as in populate: an id one character longer that starts with this
                // id.
                if (split[0].length() == length + 1 && split[0].startsWith(listItem.id)) {
                    hasChildren = true;
                    break;
                }
            }
            if (hasChildren) {
                populate(listItem);
            } else {
                // A leaf id must parse as an int; for example, "12" reports 12.
                this.game.onItemChosen(Integer.parseInt(listItem.id));
            }
        }
        if (command == backCommand) {
            // For current id "12" the parent id is "1". If no item has that id, as when it is the
            // root id, rootItem is shown instead.
            String parentId = this.currentItem.id.substring(0, this.currentItem.id.length() - 1);
            ListItem parentItem = this.rootItem;
            for (int i = 0; i < this.items.length; i++) {
                String[] split = StringUtils.split(this.items[i], '|');
                if (split[0].compareTo(parentId) == 0) {
                    parentItem = new ListItem(split[0], split[1], split[2]);
                    break;
                }
            }
            populate(parentItem);
            return;
        }
    }
}
