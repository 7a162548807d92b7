/*
 * Drives the networked part of a two-player game on a MIDP device: logging in, listing rooms and
 * players, inviting or answering an opponent, and sending chat messages, all as HTTP POSTs to host
 * plus path. Each request goes through sendWithRetry or sendWhenIdle into sendInBackground, which
 * claims the static busy flag, runs performRequest on a worker thread under a time limit and
 * stores the returned session key. runStateMachine starts a thread that steps through numbered
 * states held in nextState; commandAction, the menu callbacks and the polling thread write
 * nextState to steer it. startPolling runs a second thread that, while mode is at least 0 and the
 * machine is idle, asks the server for news and passes replies to handleServerCode. Setting mode
 * to -1 pauses that polling while a question or message is on screen.
 */
package game;

import app.screens.AppHost;

import app.ui.ListItem;
import app.ui.KeyValueStore;
import app.ui.MenuList;
import app.ui.ProgressCanvas;
import app.ui.StringUtils;
import app.ui.TextInputBox;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Listens to the commands of its own form and of decisionScreen, so user choices arrive in
 * commandAction on the UI thread and reach the worker threads mostly as values written to
 * nextState.
 */
public final class GameClient implements CommandListener {

    private MIDlet midlet;

    /**
     * Holds the connection of the latest request so closeConnection can drop it; performRequest
     * closes whatever is here before opening its own.
     */
    private HttpConnection connection = null;

    // fields for sending requests to the server
    public int pendingType = 0;
    /**
     * pendingType and pendingText are a request queued for the polling thread; once hasPending is
     * true that thread sends it with sendWithRetry and then clears the flag.
     */
    public String pendingText = "";
    public boolean hasPending = false;

    // fields for responses from the server
    public int result = 0;
    /**
     * result and response are written by the polling thread, for a queued request or for an
     * unhandled server code in mode 0, and responseReady is set after both; while it stays true
     * the polling thread makes no further requests.
     */
    public String response = "";
    public boolean responseReady = false;

    // fields for internal use
    public static boolean busy = false;
    /**
     * State the runStateMachine thread runs next; 0 means idle, waiting for commandAction, a menu
     * callback or handleServerCode to set a new one.
     */
    public int nextState;
    /**
     * State that the Ok command resumes, set before a message with Ok is shown.
     */
    public int returnState;
    /**
     * Mode to restore when Ok is pressed or a typed message is finished; code that pauses polling
     * saves mode here before setting it to -1.
     */
    private int savedMode;
    /**
     * Polling runs only while mode is at least 0, and handleServerCode reads it to decide what a
     * server code means.
     */
    public int mode = 0;      // 0 - nogame, 1 - motion, 2 - enemy, -1 - form

    /**
     * Milliseconds the polling thread sleeps per tick; the constructor overrides it by network
     * type. The two limits below count only ticks in which polling was allowed to work.
     */
    public int pollDelay = 50;
    /**
     * Counted ticks between type-10 update requests; it also sizes the wait shown for an
     * invitation in state 75.
     */
    public int listPollLimit = 600;
    /**
     * Counted ticks between automatic player-list reloads, done only in mode 1.
     */
    public int pollInterval = 600;
    /**
     * Attempts made by sendWithRetry; retryDelay milliseconds pass before each attempt after the
     * first.
     */
    public int maxRetries = 3;
    public int retryDelay = 2000;
    /**
     * Milliseconds sendInBackground waits for one request before abandoning it with result 0.
     */
    public int timeout = 40000;
    /**
     * Duration handed to progress screens; it starts at timeout and after each request becomes 200
     * ms more than that request took.
     */
    public long waitTime = timeout; // in msec

    /**
     * These versions and timeStamp are the first fields of every request and part of its check
     * code.
     */
    public static int protocolVersion = 1;
    public static int appVersion = 1;
    /**
     * Must parse as an int, because performRequest passes it to Integer.parseInt to seed the check
     * code; authenticate sets it from the MicroEdition-Time property.
     */
    public String timeStamp = "0";
    /**
     * Server-side user id; it stays "0" until authenticate gets reply 102, and while it is "0"
     * only a 102 reply updates the session key.
     */
    public String user = "0";
    /**
     * host followed by path is the URL of every request.
     */
    public String host = "";
    public String path = "/game/1.php";

    /**
     * Separates the fields of every request and reply; keySep and recordSep split reply bodies
     * into records and pairs, and escapeChar is what StringUtils uses to escape names and
     * messages.
     */
    public static char fieldSep = ':';
    public static char keySep = '=';
    public static char recordSep = '|';
    public static char escapeChar = '~';

    /**
     * Persistent values used here: _user, _key (session key), _rCode, _Seance and _Status.
     */
    private KeyValueStore store;

    /**
     * Ends the polling loop; startPolling clears it when its thread starts, so polling can be
     * started again after cancel().
     */
    private boolean cancelled = false;
    private Display display;

    /**
     * Shared command objects; commandAction compares them by identity, so each one maps to exactly
     * one reaction.
     */
    public static final Command okCommand = new Command("Ok", Command.OK, 1);
    public static final Command yesCommand = new Command("Yes", Command.OK, 1);
    public static final Command noCommand = new Command("No", Command.CANCEL, 2);
    public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    public static final Command sendCommand = new Command("Send Message", Command.OK, 1);
    public static final Command exitCommand = new Command("Exit", Command.EXIT, 1);

    /**
     * The one message form, reused by showMessage, showError and the profile screen of state 18.
     */
    public Form form;
    public String opponentName = "";
    /**
     * Identifier of the current invitation or game as the server returned it; kept under _Seance
     * so that state 14 of a later run can send a quit for a game left open.
     */
    public String seance = "";
    public AppHost appHost;
    public ProgressCanvas waitScreen;
    public ProgressCanvas decisionScreen;

    /**
     * midlet must also implement AppHost, since it is cast at once. networkType 0, 1 and 2 set
     * pollDelay to 100, 40 and 12 ms; any other value keeps 50.
     */
    public GameClient(KeyValueStore keyValueStore, MIDlet midlet,
            int networkType) {
        this.midlet = midlet;
        this.appHost = (AppHost) midlet;
        this.display = Display.getDisplay(midlet);
        this.store = keyValueStore;

        this.form = new Form("");
        this.form.setCommandListener(this);
        this.waitScreen = new ProgressCanvas(this.display);
        this.decisionScreen = new ProgressCanvas(this.display);
        this.waitScreen.barColor = 0x40B080;

        // Cancel on the decision screen reaches commandAction and moves the machine to state 90,
        // which withdraws a pending invitation.
        this.decisionScreen.setCommandListener(this);
        this.decisionScreen.addCommand(cancelCommand);

        switch (networkType) {
            case 0:
                this.pollDelay = 100;
                break;
            case 1:
                this.pollDelay = 40;
                break;
            case 2:
                this.pollDelay = 12;
                break;
        }
    }

    /**
     * Create/restore user account
     *
     * @param uName user name
     * @param uHost server address
     * @param uPassword not used
     * @return server status code
     */
    public final int authenticate(String uName, String uHost, String uPassword) {
        StringBuffer buf = new StringBuffer();
        this.host = uHost;
        // The stored id is loaded first so the login request carries it; on a first run the
        // default "0" is sent.
        this.user = this.store.load("_user", "0");
        // restoring authorization
        buf.append(StringUtils.escape(uName, escapeChar));
        try {
            // The value comes from the application descriptor; when the property is absent the
            // check below falls back to "0".
            timeStamp = this.midlet.getAppProperty("MicroEdition-Time");
        } catch (NullPointerException e) {
        }
        if (timeStamp == null) {
            this.timeStamp = "0";
        }
        int res;
        // Type 2 sends the escaped name; on 102 sendWithRetry has replaced buf with the reply
        // body, which becomes the user id and is saved for later runs. Other codes leave the
        // stored id alone.
        if ((res = this.sendWithRetry(2, buf)) == 102) // USER_FOUND
        {
            this.user = buf.toString();
            this.store.save("_user", this.user);
        }
        return res;
    }

    /**
     * Makes up to maxRetries attempts and retries only while the result is 0 (timeout) or negative
     * (local error); any positive server code ends the loop, even an error such as 628. Each
     * attempt gets a fresh copy of body, and body takes the reply only on a positive result, so
     * after failures the caller still holds the original text. With the defaults, three failed
     * attempts include 2 × 2000 ms of pauses. A null body is sent as empty.
     */
    public final int sendWithRetry(int type, StringBuffer body) {
        int i = 0;
        if (body == null) {
            body = new StringBuffer();
        }
        int res = 0;
        while (i < this.maxRetries) {
            while (GameClient.busy) {
                StringUtils.sleep(5);
            }

            if (i > 0) {
                StringUtils.sleep(this.retryDelay);
            }

            // The copy keeps the request text the same on every attempt.
            StringBuffer b = new StringBuffer(body.toString());
            res = this.sendInBackground(type, b);
            i++;
            if (res > 0) {
                body.delete(0, body.length());
                body.append(b.toString());
                break;
            }
        } // end while

        return res;
    }

    /**
     * Single attempt used by the polling thread; a failed poll is just dropped until the next one.
     */
    private int sendWhenIdle(int type, StringBuffer body) {
        while (GameClient.busy) {
            StringUtils.sleep(5);
        }
        return this.sendInBackground(type, body);
    }

    /**
     * Runs one request under a time limit. The session key from the store goes in, and only when
     * the worker finishes within timeout is the possibly updated key saved back; on timeout the
     * result is 0 and the stored key stays as it was. An abandoned worker is not stopped, and busy
     * is cleared either way.
     */
    private int sendInBackground(final int type, final StringBuffer body) {
        // The wait and the claim are one step, so two threads that see the flag clear at once
        // cannot both send.
        synchronized (GameClient.class) {
            while (GameClient.busy) {
                StringUtils.sleep(5);
            }
            GameClient.busy = true;
        }
        final StringBuffer storedKey = new StringBuffer(this.store.load("_key", "0"));

        int result = 0;
        long currentTime = 0;
        // runs the request in its own thread so that it can be abandoned on timeout
        class RequestThread extends Thread {
            /**
             * Read by the waiting loop every 10 ms; cleared when performRequest returns.
             */
            boolean running = true;
            int result = 0;
            int callType;
            StringBuffer requestBuffer;
            StringBuffer keyBuffer;

            {
                // The local class has no constructor, so the instance initializer copies the final
                // parameters.
                callType = type;
                requestBuffer = body;
                keyBuffer = storedKey;
            }

            public void run() {
                this.result = GameClient.this.performRequest(this.callType, this.requestBuffer, this.keyBuffer);
                this.running = false;
            }
        } // end Thread

        RequestThread connector = new RequestThread();
        connector.start();
        long startTime = System.currentTimeMillis();
        // Ends when the worker finishes or timeout ms pass. Example: a reply after 1300 ms leaves
        // currentTime near 1300, so the result is taken and waitTime becomes about 1500.
        while (connector.running && currentTime < this.timeout) {
            StringUtils.sleep(10);
            currentTime = System.currentTimeMillis() - startTime;
        }
        // A worker that finishes after the limit is ignored; its result and key are never read.
        if (currentTime < this.timeout) {
            result = connector.result;
            this.store.save("_key", storedKey.toString());
        }
        this.waitTime = 200 + currentTime;
        GameClient.busy = false;
        return result;
    }

    /**
     * Sends data to the server
     *
     * @param type request type
     * @param body request data, replaced by the response data
     * @param code session key, replaced by the key from the response
     * @return server status code or a negative error code
     */
    private int performRequest(int type, StringBuffer body, StringBuffer code) {
        String key = code.toString();
        String url = this.host + this.path;
        HttpConnection connection = null;
        OutputStream os = null;
        DataInputStream ds = null;

        int status = 0;   // status returned
        int res1 = 0;     // temporary calculation
        int res2 = 0;     // response

        String b = body.toString();
        // Check code over every header field and the body, seeded with timeStamp and key, both of
        // which must be decimal integers.
        res1 = StringUtils.deriveCode("" + protocolVersion + appVersion + timeStamp + this.user + type + key + b, Integer.parseInt(this.timeStamp), Integer.parseInt(key));
        // Example with user "9", type 5, key "57", body "3" and timeStamp "0": the hashed text
        // above is "11095573" and the posted form is D=1:1:0:9:5:57:<code>:3.
        b = "D=" + protocolVersion + fieldSep + appVersion + fieldSep + timeStamp + fieldSep + this.user + fieldSep + type + fieldSep + key + fieldSep + res1 + fieldSep + b;

        // Drops any connection left in the field, including one from a request abandoned on
        // timeout. This request then works on its own connection, which a thread abandoned
        // earlier cannot replace.
        this.closeConnection();
    // The labelled block lets each failed check jump to the shared return with its status while
    // the finally block still closes the streams.
    exchange:
        {
            try {
                // open connection
                connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
                this.connection = connection;
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // prepare and send data
                os = connection.openOutputStream();
                os.write(b.getBytes());

                // get HTTP response code
                res1 = connection.getResponseCode();
                if (res1 != 200) {
                    status = -4;
                    if (res1 == 404) {
                        status = -7;		// server not found 
                    }
                    break exchange;
                }

                // server responce passed, read the data
                ds = connection.openDataInputStream();
                // The reply is status:key:check:body, so exactly four fields must arrive; a body
                // that contains the separator yields more than four and is rejected as -13.
                String[] arr = new String[5];

                if ((res2 = this.readFields(ds, fieldSep, arr)) != 4) {
                    status = -13; // data was not all loaded;
                    break exchange;
                }

                os.close();
                ds.close();

                // A non-numeric status, key or check code ends in the NumberFormatException
                // handler as -11.
                status = Integer.parseInt(arr[0]);
                key = arr[1];
                res1 = Integer.parseInt(arr[2]);
                b = arr[3];
                // The reply is accepted only if its check code matches one recomputed over status,
                // new key and body, seeded with timeStamp and the new key.
                res2 = StringUtils.deriveCode("" + status + key + b, Integer.parseInt(this.timeStamp), Integer.parseInt(key));
                if (res2 != res1) {
                    status = -12; // error in the loaded data
                    break exchange;
                }

                // The key returned to the caller is replaced only for a known user or for the 102
                // login reply, while the body is replaced whenever the check passes.
                if (this.user.compareTo("0") != 0 || status == 102) {
                    code.delete(0, code.length());
                    code.append(key);
                }
                body.delete(0, body.length());
                body.append(b);

                break exchange;
            } // exception catching
            catch (IOException e) {
                status = -3; // Cannot connect with Internet or server
            } catch (NumberFormatException e) {
                // NumberFormatException is a subclass of IllegalArgumentException and is caught
                // first, so bad numbers give -11 and not -5.
                status = -11; // Incorrect received data
            } catch (IllegalArgumentException e) {
                status = -5;	// Server's URL is not correct
            } catch (SecurityException e) {
                status = -6; 	// Access to internet not authorised
            } finally {
                // The streams are closed on every way out, not only after a full reply.
                try {
                    os.close();
                    ds.close();
                } catch (IOException e) {
                } catch (NullPointerException e) {
                }
            }
        }

        return status;
    }

    /**
     * Ignores a missing connection or a failing close, and always leaves the field null.
     */
    public final void closeConnection() {
        try {
            this.connection.close();
        } catch (IOException e) {
        } catch (NullPointerException e) {
        }
        this.connection = null;
    }

    /**
     * Reads one byte per character, ending a field at each fieldSep, until five fields are filled
     * or the stream throws; at the end of the stream the text gathered so far becomes one more
     * field. Returns the number of fields stored. Example: 102:57:881:abc followed by end of
     * stream stores four fields and returns 4; a trailing separator adds an empty fifth field and
     * returns 5.
     */
    public final int readFields(DataInputStream input, char fieldSep, String[] arr) {
        int res = 0;
        String str = "";
        try {
            while (res < 5) {
                char c = (char) input.readByte();
                if (c == fieldSep) {
                    arr[res++] = str;
                    str = "";
                } else {
                    str += c;
                }
            }
        } catch (IOException e) {
            arr[res++] = str;
        }

        return res;
    }

    /**
     * Starts the polling thread. It works only in ticks where no response is waiting, the machine
     * is idle, mode is at least 0 and no request is running; other ticks just sleep pollDelay and
     * are not counted. pollCount starts at -pollInterval/4, so with 600 the first reload comes
     * after 750 counted ticks and later ones every 600; at pollDelay 40 that is at least 30 s and
     * then 24 s.
     */
    public final void startPolling() {
        Thread polling = new Thread() {
            public void run() {
                StringBuffer body = new StringBuffer();
                int counter = 0;
                int pollCount = -pollInterval / 4;

                cancelled = false;
                while (!cancelled) {
                    if (!responseReady && nextState == 0 && mode >= 0 && !busy) {
                        counter++;
                        pollCount++;
                        if (pollCount >= pollInterval) {
                            pollCount = 0;
                            if (mode == 1) {
                                // A due reload sets state 65 only in mode 1; in other modes the
                                // count just restarts.
                                nextState = 65; //GET_PLAYERS;
                            }
                        }

                        // Every listPollLimit counted ticks an empty type-10 request asks for
                        // news; a positive reply is interpreted by handleServerCode on this
                        // thread, and failures are dropped.
                        if (counter >= listPollLimit) {
                            counter = 0;
                            body.delete(0, body.length());
                            int res;
                            if ((res = sendWhenIdle(10, body)) > 0) {
                                handleServerCode(res, body.toString());
                            }
                        }

                        // A queued request is sent with retries; its status and reply are
                        // published and responseReady is set after both.
                        if (hasPending) {
                            body.delete(0, body.length());
                            body.append(pendingText);
                            int res = sendWithRetry(pendingType, body);
                            result = res;
                            response = body.toString();
                            hasPending = false;
                            responseReady = true;
                        }
                    }
                    StringUtils.sleep(pollDelay);
                }
            }
        };
        polling.start();
    }

    /**
     * Only stops the polling loop at its next check; a request already running is not interrupted.
     */
    public final void cancel() {
        this.cancelled = true;
    }

    /**
     * Interprets a code from the polling thread according to mode. In mode 0, 401 is answered at
     * once with type 20 carrying the text before keySep, 110 is ignored, and any other code is
     * published through result and response once the machine is idle. In mode 1, 401 is an
     * invitation: polling pauses, seance and the unescaped name are kept and Yes or No lead to
     * states 100 or 110. In mode 2, codes 402, 403 and 412 lead to states 80, 120 and 130. Other
     * combinations are ignored.
     */
    private void handleServerCode(int status, String body) {
        String[] arr;
        // Adds a dot to the message form, when it is on screen, for each poll reply in mode 1 or
        // 2.
        if (mode > 0 && this.form.isShown()) {
            this.form.append(".");
        }

        switch (mode) {
            case 0: //NOGAME
                switch (status) {
                    case 110: //NO_ROOM_MESSAGE:
                        break;
                    case 401: //MOTION_MESSAGE
                        arr = StringUtils.split(body, keySep);
                        this.sendWithRetry(20, new StringBuffer(arr[0]));
                        break;
                    default:
                        // Blocks the polling thread until the state machine is idle, so the result
                        // is published only then.
                        while (this.nextState > 0) {
                            StringUtils.sleep(20);
                        }
                        this.result = status;
                        this.response = body;
                        this.responseReady = true;
                }
                break;
            case 1: // MOTIONLIST
                switch (status) {
                    case 401: //MOTION_MESSAGE:
                        // Mode -1 stops further polling while the question is on screen.
                        this.mode = -1;
                        arr = StringUtils.split(body, keySep);
                        this.seance = arr[0];
                        this.opponentName = StringUtils.unescape(arr[1], escapeChar);
                        String questionText = "Player " + this.opponentName + " wants to play with you";
                        this.showMessage(questionText, yesCommand, noCommand);
                        break;
                }
                break;
            case 2: // ENEMY
                switch (status) {
                    case 402: //ANSWER_PROPOSAL:
                        this.seance = body;
                        this.nextState = 80; //START_GAME;
                        break;
                    case 403: //ANSWER_REJECT:
                        this.nextState = 120; //SERVER_REJECT;
                        break;
                    case 412:
                        this.nextState = 130;
                        break;
                }
                break;
        }
    } // end handleServerCode

    /**
     * Maps a status to text and shows it as a modal Alert when onScreen is 0, or on the message
     * form with Ok otherwise. It sets nextState to 0 so the machine waits; on the form path Ok
     * later restores the saved mode and jumps to returnState, while the Alert path sets no state.
     * Codes 631 and 632 always use the form and force the return state to 60 or 600. Example:
     * showError(-13, 1, 1000) shows "Cannot receive all data" and Ok leads to state 1000.
     */
    public final void showError(int code, int onScreen, int nextState) {
        this.nextState = 0;
        this.returnState = nextState;
        String errorString = null;
        switch (code) {
            case 0: //NOSERVER:
                errorString = "Cannot connect with server";
                break;
            case -3: //CANNOTCONNECT:
                errorString = "Cannot connect with Internet or server";
                break;
            case -4: //NOTACCEPTABLE:		
                errorString = "Server not acceptable";
                break;
            case -5: //URLWRONG:
                errorString = "Error in Server's URL or data";
                break;
            case -6: //INTERNETNOAUTORIZED:		
                errorString = "Access to Internen not authorized";
                break;
            case -7: //SERVERNOTFOUND:
                errorString = "The server has not found";
                break;
            case -11: //DATAINCOMING:		
                errorString = "Error in sending/received data";
                break;
            case -12: //DATACORRUPTED:	
                errorString = "Error in received data";
                break;
            case -13: //LOADINGDATA:
                errorString = "Cannot receive all data";
                break;
            case 628: //NO_PLAYER_IN_ROOM:		
                errorString = "This player left the room";
                break;
            case 629: //ALREADY_IN_GAME:		
                errorString = "This player has already started another game";
                break;
            case 631:
                errorString = "Your enemy left the game";
                this.returnState = 60;
                onScreen = 1;
                break;
            case 632:
                errorString = "Your enemy left the game.";
                this.returnState = 600;
                onScreen = 1;
                break;
            case 633: //USER_NOT_FOUND:
                errorString = "This player cannot be found";
                break;
            default:
                errorString = "Error: " + code;
                break;

        }
        String s = "\n\n" + errorString;

        if (onScreen == 0) {
            Alert a = new Alert("Internet error");
            a.setString(s);
            a.setTimeout(Alert.FOREVER);
            this.display.setCurrent(a);
        } else {
            // Polling pauses while the message is shown; Ok brings the saved mode back.
            this.savedMode = this.mode;
            this.mode = -1;
            this.showMessage(s, okCommand, null);
        }
    }

    /**
     * Runs on the UI thread and mostly just records the choice in nextState; the state machine
     * thread does the work on its next pass. Exit is the one command handled here directly,
     * through the host.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == cancelCommand) {
            this.nextState = 90;
        }
        if (command == yesCommand) {
            this.nextState = 100;
        }
        if (command == noCommand) {
            this.nextState = 110;
        }
        if (command == okCommand) {
            // Restores the mode saved before the message, then resumes at the state the message
            // set.
            this.mode = this.savedMode;
            this.nextState = this.returnState;
        }
        if (command == sendCommand) {
            this.requestMessage();
        }
        if (command == exitCommand) {
            this.appHost.exitGame();
        }
    }

    /**
     * Removes every item and all six shared commands, so showMessage can add only the ones it is
     * given.
     */
    public final void clearForm(Form f) {
        while (f.size() > 0) {
            f.delete(0);
        }
        f.removeCommand(GameClient.okCommand);
        f.removeCommand(GameClient.yesCommand);
        f.removeCommand(GameClient.noCommand);
        f.removeCommand(GameClient.cancelCommand);
        f.removeCommand(GameClient.sendCommand);
        f.removeCommand(GameClient.exitCommand);
    }

    public final void requestPlayerList() {
        this.nextState = 60; //GET_PLAYERS;
    }

    /**
     * Sends the code as type 50 only when it differs from the one stored under _rCode, and stores
     * it on reply 150. When it matches, -1 is returned without any request, and state 16 goes
     * straight on to state 18.
     */
    public final int sendRegistrationCode(String code) {
        int res = -1;
        if (this.store.load("_rCode", "").compareTo(code) != 0) {
            StringBuffer codeBuffer = new StringBuffer(code);
            if ((res = this.sendWithRetry(50, codeBuffer)) == 150) {
                this.store.save("_rCode", code);
            }
        }
        return res;
    }

    /**
     * Replaces the form content with body and up to two commands and makes the form current; null
     * arguments are skipped.
     */
    public final void showMessage(String body, Command c1, Command c2) {
        this.clearForm(form);
        if (body != null) {
            this.form.append(body);
        }
        if (c1 != null) {
            this.form.addCommand(c1);
        }
        if (c2 != null) {
            this.form.addCommand(c2);
        }

        this.form.setTitle("Internet");
        this.display.setCurrent(form);
    }

    /**
     * Sends type 13 with an empty body and discards the reply.
     */
    public final void refresh() {
        this.sendWithRetry(13, null); //REFRESH

    }

    /**
     * Shows a progress screen sized by waitTime from the previous request, sends type 12 and
     * removes the screen, blocking the caller meanwhile.
     */
    public final void quit() {
        this.waitScreen.startProgress("Quitting", "", this.waitTime);
        this.sendWithRetry(12, null); //QUIT_GAME
        this.waitScreen.stop(true);
    }

    public final void requestMessage() {
        this.nextState = 400; // INPUT_MESSAGE;
    }

    /**
     *
     * @param userLogin user account
     * @param userHost internet address
     * @param userCode registration code
     * @param userPassword passed on to authenticate
     */
    public final void runStateMachine(final String userLogin, final String userHost, final String userCode, final String userPassword) {
        // A local class, so that the state machine can be the MenuList's listener.
        class StateMachine extends Thread implements MenuListener {

            /**
             * Copies of the method's parameters, filled by the instance initializer below.
             */
            String login;
            String host;
            String registrationCode;
            String password;
            /**
             * Set by onSelect; roomId is sent in states 50 and 62, targetId in state 75.
             */
            String roomId = "";
            String roomName = "";
            String targetId = "";
            String targetName = "";
            /**
             * Selection restored when a list is rebuilt; -1 means none.
             */
            int selectedRoomIndex = -1;
            int selectedPlayerIndex = -1;
            /**
             * Items of the list on screen; onSelect indexes into this array, so it is replaced
             * together with the MenuList.
             */
            ListItem[] items = null;
            boolean playerListShown = false;

            {
                this.login = userLogin;
                this.host = userHost;
                this.registrationCode = userCode;
                this.password = userPassword;
            }

            /**
             * Starts at state 10 and loops every 50 ms until state 1000, then restores the screen
             * that was current when it began. error carries the last status from one state to the
             * state that reports it, such as 408 or 500.
             */
            public void run() {
                GameClient.this.nextState = 10; //AUTORIZE_ME;
                int error = 0;
                int id;
                StringBuffer body = new StringBuffer();

                TextInputBox messageDialog = null;
                boolean shouldExit = false;

                Displayable stateSavedDisplay = GameClient.this.display.getCurrent();

                Displayable savedDisplay = null;
                MenuList menu = null;
                // Each pass runs one state. Most user-visible steps are split in two: the first
                // shows a progress screen and the next does the blocking request. State 0 waits
                // for input from commandAction, onSelect() or onBack().
                while (!shouldExit) {
                    if (GameClient.this.nextState > 0) {
                        // The shared buffer is cleared before each state runs.
                        body.delete(0, body.length());
                        switch (GameClient.this.nextState) {
                            case 10: // AUTORIZE_ME
                                // Only the progress screen is shown here; the blocking login runs
                                // on the next pass in state 12.
                                GameClient.this.nextState = 12; //CONNECT_TO_SERVER;
                                GameClient.this.waitScreen.startProgress("Connecting", "with server", GameClient.this.waitTime);
                                break;
                            case 12: // CONNECT_TO_SERVER
                                // On any code but 102, error keeps it and state 500 reports it and
                                // ends the session.
                                if ((error = GameClient.this.authenticate(this.login, this.host, this.password)) == 102) {
                                    // USER_FOUND
                                    GameClient.this.nextState = 14; //CHECK_SEANCE;
                                } else {
                                    GameClient.this.nextState = 500; //ERROR_MESSAGE;
                                }
                                break;
                            case 14: // CHECK_SEANCE
                                GameClient.this.nextState = 16; //CHECK_REGISTRATION_CODE;
                                // get seance
                                GameClient.this.seance = GameClient.this.store.load("_Seance", "");
                                if (GameClient.this.seance.length() > 0) {
                                    // if seance exists - end active game
                                    GameClient.this.seance = "";
                                    GameClient.this.store.save("_Seance", GameClient.this.seance);
                                    error = GameClient.this.sendWithRetry(12, null); //QUIT_GAME
                                }
                                break;
                            case 16: // CHECK_REGISTRATION_CODE
                                GameClient.this.nextState = 18; //GET_USER_STATUS;
                                // send registration code
                                if ((error = GameClient.this.sendRegistrationCode(this.registrationCode)) == 150) {
                                    GameClient.this.returnState = 17;
                                    GameClient.this.showMessage("Registration passed", okCommand, null);
                                    GameClient.this.nextState = 0;
                                } else if (error > 0) {
                                    GameClient.this.returnState = 17;
                                    GameClient.this.showMessage("Wrong registration code", okCommand, null);
                                    GameClient.this.nextState = 0;
                                }
                                break;
                            // Brings the progress screen back after the registration message
                            // before the status request.
                            case 17:
                                GameClient.this.waitScreen.startProgress("Connecting", "with server", GameClient.this.waitTime);
                                GameClient.this.nextState = 18; //GET_USER_STATUS;			
                                break;
                            case 18:   // GET_USER_STATUS
                                // Type 21 with the user id; reply 121 holds records split by
                                // recordSep: escaped name, level 0 to 3 (which also picks
                                // /man<level>.png), rating, wins, draws, loses and date.
                                body.append(GameClient.this.user);
                                error = GameClient.this.sendWithRetry(21, body); //MEMBER
                                if (error == 121) // MEMBER_FOUND
                                {
                                    String[] arr = StringUtils.split(body.toString(), GameClient.recordSep);
                                    String statusText = null;

                                    GameClient.this.clearForm(GameClient.this.form);
                                    GameClient.this.form.addCommand(okCommand);
                                    GameClient.this.form.append(StringUtils.loadImage("/man" + arr[1] + ".png"));
                                    if ((id = Integer.parseInt(arr[1])) == 0) {
                                        statusText = "Unlicensed";
                                    }
                                    if (id == 1) {
                                        statusText = "Newbie\nLicensed";
                                    }
                                    if (id == 2) {
                                        statusText = "Experienced\nLicensed";
                                    }
                                    if (id == 3) {
                                        statusText = "Professional\nLicensed";
                                    }

                                    GameClient.this.form.append(statusText + "\n");
                                    GameClient.this.form.append("\nRating: " + arr[2]
                                            + "\nWins: " + arr[3]
                                            + "\nDraws: " + arr[4]
                                            + "\nLoses: " + arr[5]
                                            + "\nDate: " + arr[6]);
                                    GameClient.this.form.setTitle(StringUtils.unescape(arr[0], escapeChar));
                                    // The machine idles on this profile screen until Ok leads to
                                    // state 20.
                                    GameClient.this.nextState = 0;
                                    GameClient.this.returnState = 20; //GET_ROOMS;

                                    GameClient.this.store.save("_Status", arr[1]);
                                    GameClient.this.display.setCurrent(GameClient.this.form);
                                } else {
                                    GameClient.this.nextState = 500; //ERROR_MESSAGE;
                                }

                                break;
                            case 20: // GET_ROOMS
                                GameClient.this.nextState = 30; //GET_ROOMS_RUN;
                                GameClient.this.waitScreen.startProgress("Reading the list", "of rooms", GameClient.this.waitTime);
                                break;
                            case 30: // GET_ROOMS_RUN
                                error = GameClient.this.sendWithRetry(3, body); //GET_ROOM_LIST
                                GameClient.this.waitScreen.stop(true);
                                if (error == 103) // ROOM_LIST_MESSAGE
                                {
                                    // Each record is id=label and becomes one menu item with the
                                    // door image.
                                    String[] arr0 = StringUtils.split(body.toString(), GameClient.recordSep);
                                    items = new ListItem[arr0.length];
                                    for (id = 0; id < arr0.length; id++) {
                                        String[] arr1 = StringUtils.split(arr0[id], GameClient.keySep);
                                        items[id] = new ListItem(arr1[0], arr1[1], "/door.png");
                                    }
                                    // false marks the room list, so onSelect() and onBack() treat
                                    // indexes as rooms.
                                    playerListShown = false;
                                    // selectedRoomIndex reopens the list on the room last entered.
                                    menu = new MenuList(this, GameClient.this.display, "Rooms on server", items, selectedRoomIndex);
                                    GameClient.this.nextState = 0;
                                } else {
                                    GameClient.this.nextState = 500; //ERROR_MESSAGE;
                                }
                                break;
                            case 40: // LEAVE_ROOM
                                GameClient.this.waitScreen.startProgress("Leaving the room", "", GameClient.this.waitTime);
                            // State 40 falls through into 42 after showing its progress screen, so
                            // 42 leaves the room without one.
                            case 42:

                                // Polling is stopped and mode reset before the leave request;
                                // state 50 starts polling again on the next entry.
                                GameClient.this.mode = 0;
                                GameClient.this.cancel();

                                //send the command to server
                                error = GameClient.this.sendWithRetry(17, null); //LEAVE_ROOM
                                if (error == 117) // ROOM_LEFT
                                {
                                    GameClient.this.nextState = 20; //GET_ROOMS;
                                } else {
                                    GameClient.this.nextState = 500; //ERROR_MESSAGE;
                                }
                                break;
                            case 50: // ENTER_ROOM
                                GameClient.this.waitScreen.startProgress("Entering the room", "", GameClient.this.waitTime);
                                body.append(this.roomId);
                                if ((error = GameClient.this.sendWithRetry(4, body)) == 104) // ENTER_ROOM
                                {
                                    // ROOM_ENTERED
                                    GameClient.this.nextState = 60; //GET_PLAYERS;
                                    // Polling starts only after a successful entry and runs until
                                    // cancel() in states 40/42, 85 or 105.
                                    GameClient.this.startPolling();
                                } else {
                                    GameClient.this.nextState = 500; //ERROR_MESSAGE;
                                }
                                break;
                            case 60: // GET_PLAYERS
                                GameClient.this.nextState = 62; //GET_PLAYERS_RUN;
                                GameClient.this.waitScreen.startProgress("Reading the list", "of players", GameClient.this.waitTime);
                                break;
                            case 62: // GET_PLAYERS_RUN
                                body.append(this.roomId);
                                error = GameClient.this.sendWithRetry(5, body); //GET_PLAYERS_LIST
                                GameClient.this.waitScreen.stop(true);
                                if (error == 105) // PLAYERS_LIST
                                {
                                    String[] arr0 = StringUtils.split(body.toString(), GameClient.recordSep);
                                    items = new ListItem[arr0.length];
                                    for (id = 0; id < arr0.length; id++) {
                                        // Each record is id=<level><escaped name>: the first
                                        // character picks the image and the rest is the name.
                                        // Example: 17=2Ann gives id 17, label Ann and image
                                        // /man2.png.
                                        String[] arr1 = StringUtils.split(arr0[id], GameClient.keySep);
                                        items[id] = new ListItem(arr1[0], StringUtils.unescape(arr1[1].substring(1), escapeChar), "/man"
                                                + arr1[1].substring(0, 1) + ".png");
                                    }
                                    // A reload of a list already on screen keeps its selection;
                                    // coming from the room list it starts with none.
                                    if (playerListShown) {
                                        this.selectedPlayerIndex = menu.getSelectedIndex();
                                    } else {
                                        this.selectedPlayerIndex = -1;
                                    }
                                    playerListShown = true;
                                    menu = new MenuList(this, GameClient.this.display, "Room: " + this.roomName, items, selectedPlayerIndex);
                                    // Mode 1 enables periodic list reloads and incoming
                                    // invitations in the polling thread.
                                    GameClient.this.mode = 1;
                                    GameClient.this.nextState = 0;
                                } else {
                                    GameClient.this.nextState = 500; //ERROR_MESSAGE;
                                }
                                break;
                            // Set by the polling thread; it skips the progress screen of state 60
                            // and reloads the list directly.
                            case 65: // GET_PLAYERS
                                GameClient.this.nextState = 62;
                                break;
                            case 70: // CALL_ENEMY
                                GameClient.this.nextState = 75; //CALL_ENEMY_RUN;
                                GameClient.this.waitScreen.startProgress("Sending request", "", GameClient.this.waitTime);
                                break;
                            case 75: // CALL_ENEMY_RUN
                                // Mode 2 is set before the request, so poll replies are already
                                // read as answers to this invitation.
                                GameClient.this.mode = 2; //STAY_ENEMY;
                                body.append(this.targetId);
                                error = GameClient.this.sendWithRetry(7, body); //ASK_ENEMY
                                if (error == 107) // ENEMY_WAITED
                                {
                                    GameClient.this.opponentName = this.targetName;
                                    GameClient.this.seance = body.toString();
                                    GameClient.this.store.save("_Seance", GameClient.this.seance);
                                    GameClient.this.nextState = 0;
                                    GameClient.this.waitScreen.stop(true);
                                    // The wait lasts pollDelay × listPollLimit × 4 ms; at
                                    // pollDelay 40 that is 40 × 600 × 4 = 96000 ms. Cancel on this
                                    // screen leads to state 90.
                                    GameClient.this.decisionScreen.startProgress("Waiting for", this.targetName + " decision", GameClient.this.pollDelay
                                            * GameClient.this.listPollLimit * 4);
                                } else {
                                    // Ok on the error returns to the player list.
                                    GameClient.this.showError(error, 1, 60);
                                }
                                break;
                            case 80: // START_GAME
                                GameClient.this.nextState = 85;
                                // With the seance stored, state 14 of a later run sends a quit for
                                // it.
                                GameClient.this.store.save("_Seance", GameClient.this.seance);
                                // A fixed 3 s screen; state 85 then stops polling and starts the
                                // game with true, while the accepting path in state 108 passes
                                // false.
                                GameClient.this.decisionScreen.startProgress("Starting ...", "", 3000);
                                break;
                            case 85: // START_GAME_AFTER_BARRIER
                                GameClient.this.mode = 0;
                                GameClient.this.cancel(); // stop polling
                                GameClient.this.nextState = 0;
                                GameClient.this.decisionScreen.stop(true);
                                GameClient.this.appHost.startGame(true);
                                break;
                            case 90: // CANCEL
                                GameClient.this.nextState = 95; //CANCEL_RUN;
                                GameClient.this.waitScreen.startProgress("Answering", "", GameClient.this.waitTime);
                                break;
                            case 95: // CANCEL_RUN
                                // Type 12 with an empty body withdraws the invitation; polling is
                                // restarted only if it had been cancelled.
                                error = GameClient.this.sendWithRetry(12, body);
                                if (GameClient.this.cancelled) {
                                    GameClient.this.startPolling();
                                }
                                // 632, shown elsewhere as the enemy having left, also counts as a
                                // finished cancel.
                                if (error == 112 // ASK_CANCELLED
                                        || error == 632)
                                {
                                    GameClient.this.nextState = 60; //GET_PLAYERS;
                                    GameClient.this.seance = "";
                                    GameClient.this.store.save("_Seance", GameClient.this.seance);
                                } else {
                                    GameClient.this.showError(error, 1, 60);
                                }
                                break;
                            case 100: // ACCEPT
                                GameClient.this.nextState = 105; //ACCEPT_RUN;
                                GameClient.this.waitScreen.startProgress("Answering", "", GameClient.this.waitTime);
                                break;
                            case 105: // ACCEPT_RUN
                                body.append(GameClient.this.seance);
                                // Type 8 answers with the seance; on 108 polling stops and the
                                // game starts after a 3 s screen in state 108.
                                error = GameClient.this.sendWithRetry(8, body); //ANSWER_ENEMY
                                if (error == 108) {
                                    // ANSWER_APPROVED
                                    GameClient.this.nextState = 108;
                                    GameClient.this.cancel(); // stop polling
                                    GameClient.this.mode = 0;
                                    GameClient.this.waitScreen.stop(true);
                                    GameClient.this.store.save("_Seance", GameClient.this.seance);
                                    GameClient.this.decisionScreen.startProgress("Starting ...", "", 3000);
                                } else
                                {
                                    GameClient.this.showError(error, 1, 60);
                                }
                                break;
                            case 108: // START_GAME_AFTER_BARRIER
                                GameClient.this.nextState = 0;
                                GameClient.this.decisionScreen.stop(true);
                                GameClient.this.appHost.startGame(false);
                                break;
                            case 110: // DECLINE
                                GameClient.this.nextState = 115; //DECLINE_RUN;
                                GameClient.this.waitScreen.startProgress("Answering", "", GameClient.this.waitTime);
                                break;
                            case 115: // DECLINE_RUN
                                body.append(GameClient.this.seance);
                                // Type 9 declines; success clears the seance and reloads the
                                // player list.
                                error = GameClient.this.sendWithRetry(9, body); //DECLINE_ENEMY
                                if (error == 109) // ANSWER_DECLINED
                                {
                                    GameClient.this.seance = "";
                                    GameClient.this.nextState = 60;
                                } else {
                                    GameClient.this.showError(error, 1, 60);
                                }
                                break;
                            case 120: // CANCEL_SERVER
                                // States 120 and 130 show a fixed message; Ok restores savedMode
                                // and returns to the player list.
                                GameClient.this.nextState = 0;
                                GameClient.this.returnState = 60;
                                GameClient.this.mode = -1;
                                GameClient.this.seance = "";
                                GameClient.this.store.save("_Seance", GameClient.this.seance);
                                GameClient.this.showMessage(GameClient.this.opponentName + " does not agree to play with You", okCommand, null);
                                break;
                            case 130:
                                GameClient.this.nextState = 0;
                                GameClient.this.returnState = 60;
                                GameClient.this.mode = -1;
                                GameClient.this.seance = "";
                                GameClient.this.store.save("_Seance", GameClient.this.seance);
                                GameClient.this.showMessage(GameClient.this.opponentName + " has already started another game", okCommand, null);
                                break;
                            case 400: // INPUT_MESSAGE
                                // While a request runs, the state is kept and tried again on the
                                // next pass 50 ms later.
                                if (GameClient.busy) {
                                    GameClient.this.nextState = 400; //INPUT_MESSAGE;
                                    break;
                                }

                                StringUtils.sleep(100);

                                // Polling pauses while typing; the mode is saved so state 404 can
                                // restore it.
                                GameClient.this.savedMode = GameClient.this.mode;

                                GameClient.this.mode = -1;

                                savedDisplay = GameClient.this.display.getCurrent();
                                GameClient.this.nextState = 404; //INPUT_MESSAGE_PART2;
                                messageDialog = new TextInputBox();
                                // The dialog is given body, which state 404 reads after
                                // confirmation; 250 is passed as the length limit.
                                messageDialog.open(GameClient.this.display, "Type a message:", body, 250);
                                break;

                            case 404: // INPUT_MESSAGE_PART2
                                GameClient.this.nextState = 406; //GAMESTATE_RESTORE;

                                // Blocks this thread, checking every 20 ms, until the dialog
                                // reports confirmation.
                                while (messageDialog.confirmed == false) {
                                    StringUtils.sleep(20);
                                }

                                if (body.length() > 0) {
                                    GameClient.this.waitScreen.startProgress("Sending message", "", GameClient.this.waitTime);

                                    // The text is escaped and sent as type 18; any reply but 118
                                    // goes to 408, which reports it.
                                    String editedMessage = StringUtils.escape(body.toString(), escapeChar);
                                    body.delete(0, body.length());
                                    body.append(editedMessage);

                                    error = GameClient.this.sendWithRetry(18, body); //TEST_MESSAGE
                                    GameClient.this.waitScreen.stop(true);
                                    if (error != 118) // MESSAGE PASS
                                    {
                                        GameClient.this.nextState = 408;
                                    }
                                }
                                // The saved mode returns after an empty message too, so polling
                                // is not left paused.
                                GameClient.this.mode = GameClient.this.savedMode;
                                break;

                            case 406: // GAMESTATE_RESTORE
                                // Restores whatever screen was current before the message dialog
                                // opened.
                                GameClient.this.display.setCurrent(savedDisplay);
                                GameClient.this.nextState = 0;
                                break;

                            case 408: //INPUT MESSAGE PART3
                                // Ok on the error returns to 406, which restores that screen.
                                GameClient.this.showError(error, 1, 406);

                                break;
                            case 500: // ERROR_MESSAGE
                                // Failing steps end here: the progress screen is stopped and Ok
                                // after the error leads to 1000, ending the session.
                                GameClient.this.waitScreen.stop(false);
                                GameClient.this.showError(error, 1, 1000);
                                GameClient.this.nextState = 0;
                                break;
                            case 600: // KILL_GAME_MESSAGE
                                // Reached when Ok is pressed after error 632.
                                GameClient.this.appHost.exitGame();
                                break;
                            case 1000: // END_OF_JOB
                                // Leaves the loop; the screen that was current at the start is
                                // restored after it.
                                shouldExit = true;
                                GameClient.this.waitScreen.stop(false);
                                GameClient.this.appHost.leaveNetwork();
                                break;
                        } // end switch
                    } // end if (GameClient.this.nextState > 0)
                    StringUtils.sleep(50);
                }
                GameClient.this.display.setCurrent(stateSavedDisplay);
            } // end run 

            // The same list callback serves both lists. playerListShown decides whether the index
            // names a player to invite or a room to enter.
            public void onSelect(int itemIndex) {
                if (this.playerListShown) {
                    this.targetId = items[itemIndex].id;
                    this.targetName = items[itemIndex].label;
                    GameClient.this.nextState = 70; //CALL_ENEMY;
                } else {
                    this.roomId = items[itemIndex].id;
                    this.roomName = items[itemIndex].label;
                    // Remembered so the room list reopens on this room.
                    this.selectedRoomIndex = itemIndex;
                    GameClient.this.nextState = 50; //ENTER_ROOM;
                }
            }

            /**
             * Back from the player list leaves the room (40); back from the room list ends the
             * session (1000).
             */
            public void onBack() {
                if (this.playerListShown) {
                    GameClient.this.nextState = 40; //LEAVE_ROOM;
                } else {
                    GameClient.this.nextState = 1000; //END_OF_JOB;
                }
            }
        } // end class StateMachine
        // The machine runs on its own thread, so its blocking requests and waits do not hold up
        // the UI thread.
        new StateMachine().start();
    }
}
