package app.ui;

/**
 * One entry of a list: its id, the label shown and the path of its icon ("" for none).
 */
public final class ListItem {
    public String id;
    public String label;
    public String icon;

    public ListItem(String id, String label, String icon) {
        this.id = id;
        this.label = label;
        this.icon = icon;
    }
}
