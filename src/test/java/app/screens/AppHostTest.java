/*
 * Drives the one running MIDlet through Phone to check the licence screen, the main menu and its
 * Settings level, stored settings, About and alerts. All tests share that MIDlet and its screen
 * state, so most begin with Phone.toMenu, and those that enter the Settings level press Back
 * before they end to leave the menu at its top level. The settings store lives in the emulator's
 * in-memory record store, so values saved in one test are still there in the next.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.util.RecordStoreImpl;

import app.ui.KeyValueStore;
import app.ui.LicenseCanvas;
import app.ui.NavigationList;
import app.ui.StringUtils;
import app.ui.TextInputBox;

public class AppHostTest {
    @BeforeClass
    public static void startMidlet() {
        Phone.start();
    }

    /**
     * Label of the highlighted entry, used to check which entry a level change or a refresh leaves
     * selected.
     */
    static String selected(NavigationList menu) {
        return menu.getString(menu.getSelectedIndex());
    }

    @Test
    public void licenceScreenComesFirstAndAKeyOpensTheMenu() {
        // Phone.start records the first screen once, so this check holds in whatever order the
        // tests run.
        assertTrue(Phone.firstScreen instanceof LicenseCanvas);
        // A fresh install has no "_Status": the screen paints as unlicensed, without a key made.
        ((LicenseCanvas) Phone.firstScreen).paint(Image.createImage(176, 208).getGraphics());
        // A key is pressed only if the licence screen is still current; otherwise toMenu just
        // waits for the menu.
        Phone.toMenu();
        NavigationList menu = Phone.app.menu;
        // The title comes from the MIDlet-Name attribute of the manifest that Phone hands to the
        // emulator.
        assertEquals("Online Game", menu.getTitle());
        // The top level shows 4 of the 7 MENU rows; the three with two-digit ids appear only under
        // Settings, as the next test checks.
        assertEquals(4, menu.size());
        assertEquals("Play online", menu.getString(0));
        assertEquals("Exit", menu.getString(3));
    }

    @Test
    public void settingsOpenTheirLevelAndBackReselectsIt() {
        Phone.toMenu();
        NavigationList menu = Phone.app.menu;
        // Choosing Settings changes this same NavigationList in place: its title and entries
        // switch to the level's.
        Phone.choose("Settings");
        assertEquals("Settings", menu.getTitle());
        assertEquals(3, menu.size());
        assertEquals("Registration code", menu.getString(2));
        // Back returns to the top level with Settings, the entry that opened the level, selected
        // again.
        Phone.press("Back");
        assertEquals("Online Game", menu.getTitle());
        assertEquals("Settings", selected(menu));
    }

    @Test
    public void aSettingIsStoredAndShownAgain() {
        Phone.toMenu();
        Phone.choose("Settings");
        Phone.choose("Server");
        TextBox box = Phone.waitFor(TextInputBox.class);
        assertEquals("Server", box.getTitle());
        box.setString("http://127.0.0.1:8080");
        // Ok only sets the box's confirmed flag; AppHost's thread saves the value on its next 20
        // ms check, so the store is read in a loop below.
        Phone.press("Ok");
        Phone.toMenu();
        // Up to 5 s for that thread's save, since nothing else signals when it has run.
        long end = System.currentTimeMillis() + 5000;
        while (!Phone.app.store.load("Server", "").equals("http://127.0.0.1:8080") && System.currentTimeMillis() < end) {
            Phone.sleep(20);
        }
        // The menu is still on the Settings level, so Server can be chosen without choosing
        // Settings first.
        Phone.choose("Server");
        assertEquals("http://127.0.0.1:8080", Phone.waitFor(TextInputBox.class).getString());
        Phone.press("Ok");
        Phone.toMenu();
        // Back leaves the menu at its top level for the next test.
        Phone.press("Back");
    }

    @Test
    public void theStoreKeepsOneRecordPerKey() throws Exception {
        KeyValueStore store = Phone.app.store;
        store.save("key", "1");
        store.save("key", "2");
        assertEquals("2", store.load("key", ""));
        // enumerateRecords is called with key set to "key"; after two saves it counts one record,
        // so a save replaces the record rather than adding one.
        store.key = "key";
        assertEquals(1, store.enumerateRecords().numRecords());
        assertEquals("none", store.load("missing", "none"));
        // No lookup leaves a record listener on the store.
        Field listeners = RecordStoreImpl.class.getDeclaredField("recordListeners");
        // Reads the emulator's private listener list by reflection; openRecordStore with false
        // does not create the store, which the saves above have already made.
        listeners.setAccessible(true);
        Vector<?> registered = (Vector<?>) listeners.get(RecordStore.openRecordStore("settings", false));
        assertTrue(registered == null || registered.isEmpty());
    }

    @Test
    public void aboutShowsTheSuiteAndReturnsToTheMenu() {
        Phone.toMenu();
        Phone.choose("About");
        MessageForm about = Phone.waitFor(MessageForm.class);
        assertEquals("Online Game", about.getTitle());
        assertEquals("Version 1.0.0", Phone.text(about));
        // Cleared first, so the check after Ok shows that Ok set it.
        AppHost.messageAcknowledged = false;
        Phone.press("Ok");
        Phone.toMenu();
        assertTrue(AppHost.messageAcknowledged);
    }

    @Test
    public void refreshRebuildsTheLevelAndKeepsTheSelection() {
        Phone.toMenu();
        NavigationList menu = Phone.app.menu;
        Phone.choose("Settings");
        // Registration code, index 2, is not the first entry, so refresh must restore a chosen
        // selection.
        menu.setSelectedIndex(2, true);
        menu.refresh();
        assertEquals(3, menu.size());
        assertEquals("Registration code", selected(menu));
        Phone.press("Back");
    }

    @Test
    public void showAlertStaysUntilDismissed() {
        Phone.toMenu();
        Display display = Display.getDisplay(Phone.app);
        StringUtils.showAlert(display, "Title", "/door.png", "Text", AlertType.INFO);
        Alert alert = Phone.waitFor(Alert.class);
        assertEquals("Text", alert.getString());
        assertEquals(Alert.FOREVER, alert.getTimeout());
        assertNotNull(alert.getImage());
        // Making the menu current again ends the alert, which would otherwise stay for later
        // tests.
        display.setCurrent(Phone.app.menu);
    }
}
