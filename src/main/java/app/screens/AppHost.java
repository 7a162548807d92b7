package app.screens;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import app.ui.KeyValueStore;
import app.ui.LicenseCanvas;
import app.ui.NavigationList;
import app.ui.StringUtils;
import app.ui.TextInputBox;
import game.GameClient;

/**
 * The MIDlet: the licence screen, then the main menu with its settings, online play and About.
 */
public final class AppHost extends MIDlet {
    /** Set by MessageForm and SplashCanvas once the user acknowledged them. */
    public static boolean messageAcknowledged = false;

    /** The main menu, "id|label|icon". Leaves 21 to 23 edit the settings below. */
    static final String[] MENU = {"1|Play online|", "2|Settings|", "21|Login|", "22|Server|",
            "23|Registration code|", "3|About|", "4|Exit|"};
    /** Each setting is stored under its label, such as "Server" for http://127.0.0.1:8080. */
    static final String[] SETTINGS = {"Login", "Server", "Registration code"};
    /** Picks GameClient's polling tick: 2 is the fastest, 12 ms. */
    static final int NETWORK_TYPE = 2;

    Display display;
    KeyValueStore store;
    NavigationList menu;
    GameClient client;

    protected final void startApp() {
        // startApp runs again after a pause; only the first call builds the screens.
        if (this.store == null) {
            this.display = Display.getDisplay(this);
            this.store = new KeyValueStore("settings");
            new LicenseCanvas(this, getAppProperty("MIDlet-Name"), this.store.load("_Status", "0"));
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public final void onLicenseScreenDone() {
        this.menu = new NavigationList(this, this.display, getAppProperty("MIDlet-Name"), MENU, "");
    }

    public final void onItemChosen(int id) {
        switch (id) {
            case 1:
                this.client = new GameClient(this.store, this, NETWORK_TYPE);
                this.client.runStateMachine(this.store.load(SETTINGS[0], ""), this.store.load(SETTINGS[1], ""),
                        this.store.load(SETTINGS[2], ""), "");
                break;
            case 21:
            case 22:
            case 23:
                editSetting(SETTINGS[id - 21]);
                break;
            case 3:
                new MessageForm().show(this.display, getAppProperty("MIDlet-Name"), "Version " + getAppProperty("MIDlet-Version"));
                break;
            case 4:
                destroyApp(true);
                notifyDestroyed();
                break;
        }
    }

    private void editSetting(final String key) {
        final StringBuffer value = new StringBuffer(this.store.load(key, ""));
        final TextInputBox box = new TextInputBox();
        box.open(this.display, key, value, 100);
        // Ok is the box's only way out, and it calls nobody back: a thread waits for it to store
        // the value.
        new Thread() {
            public void run() {
                while (!box.confirmed) {
                    StringUtils.sleep(20);
                }
                AppHost.this.store.save(key, value.toString());
            }
        }.start();
    }

    /**
     * The session's end (state 1000). The state machine itself brings the menu back.
     */
    public final void leaveNetwork() {
        this.client.cancel();
    }

    /**
     * Called on the state machine's thread once both players agreed; first is true on the side
     * that sent the invitation.
     */
    public final void startGame(boolean first) {
        messageAcknowledged = false;
        new SplashCanvas().show(this.display, this.client.opponentName, first ? "You play first" : "You play second");
        while (!messageAcknowledged) {
            StringUtils.sleep(50);
        }
        Form gameScreen = new Form(this.client.opponentName);
        gameScreen.addCommand(GameClient.sendCommand);
        gameScreen.addCommand(GameClient.exitCommand);
        gameScreen.setCommandListener(this.client);
        this.display.setCurrent(gameScreen);
    }

    /**
     * Leaves the game for the room's player list, from the game screen's Exit or after the enemy
     * left (state 600, which runs until nextState changes).
     */
    public final void exitGame() {
        this.client.quit();
        this.client.startPolling();
        this.client.requestPlayerList();
    }
}
