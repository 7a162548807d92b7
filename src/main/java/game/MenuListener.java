package game;

/**
 * Receives the choices made on a MenuList.
 */
public interface MenuListener {
    /** Ok on the list, with the selected index (-1 when the list is empty). */
    void onSelect(int itemIndex);

    /** Back on the list. */
    void onBack();
}
