package app.screens;

import java.util.function.Predicate;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import app.ui.KeyValueStore;

/** Runs the MIDlet in the emulator, headless, and works its screens as a user does. */
public final class Phone {
    public static AppHost app;
    /** The screen that the MIDlet showed first. */
    public static Displayable firstScreen;

    /** Starts the MIDlet as the suite does, with the suite's attributes; once per JVM. */
    public static AppHost start() {
        if (app == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "app.screens.AppHost",
                    "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
            app = (AppHost) MIDletBridge.getCurrentMIDlet();
            firstScreen = waitFor(Displayable.class);
        }
        return app;
    }

    public static KeyValueStore store() {
        return app.store;
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    public static Displayable current() {
        return Display.getDisplay(app).getCurrent();
    }

    public static <T> T waitFor(Class<T> type) {
        return type.cast(waitFor(type::isInstance));
    }

    /** Waits up to 20 s for a current screen that passes the test. */
    public static Displayable waitFor(Predicate<Displayable> test) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Displayable screen = current();
            if (screen != null && test.test(screen)) {
                return screen;
            }
            sleep(20);
        }
        throw new AssertionError("not shown; the screen is " + current() + " " + title(current()));
    }

    /** Waits for a screen with this title. */
    public static Displayable waitForTitle(String title) {
        return waitFor(screen -> title.equals(screen.getTitle()));
    }

    /** Waits for the client's message form holding this text. */
    public static Displayable waitForMessage(String text) {
        return waitFor(screen -> screen == app.client.form && text(app.client.form).contains(text));
    }

    static String text(Form form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                text.append(((StringItem) form.get(i)).getText());
            }
        }
        return text.toString();
    }

    static String title(Displayable screen) {
        return screen == null ? null : screen.getTitle();
    }

    /** Presses the soft key of the current screen's command with this label. */
    public static void press(String label) {
        Displayable screen = current();
        for (Object ui : access().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                access().commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no " + label + " on " + screen + " " + title(screen));
    }

    /** Presses a key; any key ends the licence screen. */
    public static void key(int keyCode) {
        access().keyPressed(keyCode);
        access().keyReleased(keyCode);
    }

    /**
     * Waits until the client's state machine is idle (state 0): it shows a list a moment before
     * it takes state 0, sooner than anyone chooses.
     */
    public static void idle() {
        for (int i = 0; i < 1000 && app.client.nextState != 0; i++) {
            sleep(10);
        }
    }

    /** Selects the entry with this label on the current list. */
    public static void choose(String label) {
        List list = waitFor(List.class);
        if (list != app.menu) {
            idle();
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                access().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no " + label + " in " + list.getTitle());
    }

    /** Leaves the licence screen if it is showing and waits for the main menu. */
    public static void toMenu() {
        if (current() == firstScreen && firstScreen instanceof app.ui.LicenseCanvas) {
            key(53);
        }
        waitFor(screen -> screen == app.menu && app.menu != null);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
