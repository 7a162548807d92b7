/*
 * Tests GameClient's exchange against a loopback HttpServer whose /game/1.php handler stores each
 * request body in lastRequest and answers with whatever reply holds. Those two fields are volatile
 * because the handler thread writes them and the test thread reads them. Each test makes a fresh
 * client aimed at this server with one retry, sets reply first and then makes the call, so the
 * answer is in place before the request goes out.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.screens.Phone;
import app.ui.StringUtils;

/** The client's exchange with a server that answers what each test sets. */
public class GameClientTest {
    static HttpServer server;
    static String address;
    static volatile String reply = "";
    static volatile String lastRequest = "";

    @BeforeClass
    public static void startServerAndMidlet() throws IOException {
        // Port 0 picks a free port on the loopback interface.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/game/1.php", exchange -> {
            // Read and written as ISO-8859-1, one byte per character, with the length declared in
            // the headers.
            lastRequest = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
            byte[] bytes = reply.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream os = exchange.getResponseBody();
            os.write(bytes);
            os.close();
        });
        server.start();
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        // The MIDlet must be running, since each client takes its store and the AppHost.
        Phone.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** A reply signed as a server signs it, for a request with time 0. */
    static String signed(int status, String key, String data) {
        // signed(110, "77", "data") gives "110:77:", the code of "11077data" with key 77, then
        // ":data".
        return status + ":" + key + ":" + StringUtils.deriveCode("" + status + key + data, 0, Integer.parseInt(key)) + ":" + data;
    }

    static GameClient client() {
        // 2 matches AppHost's NETWORK_TYPE; maxRetries 1 stops a failing request from repeating.
        GameClient client = new GameClient(Phone.store(), Phone.app, 2);
        client.host = address;
        client.maxRetries = 1;
        return client;
    }

    @Test
    public void aSignedReplyReplacesTheBodyAndItsKeyIsKeptOnceThereIsAUser() {
        GameClient client = client();
        Phone.store().save("_key", "0");
        reply = signed(110, "77", "data");
        StringBuffer body = new StringBuffer("sent");
        // The call returns the reply's status and replaces body with the reply's data.
        assertEquals(110, client.sendWithRetry(13, body));
        assertEquals("data", body.toString());
        // User 0, type 13, key 0 and data "sent" make the signed string "1100130sent".
        assertEquals("D=1:1:0:0:13:0:" + StringUtils.deriveCode("1100130sent", 0, 0) + ":sent", lastRequest);
        // No user id yet: the reply's key is not taken.
        assertEquals("0", Phone.store().load("_key", ""));
        // Once user is set, the next reply's key 77 is saved under _key; this request passes a
        // null body.
        client.user = "5";
        client.sendWithRetry(13, null);
        assertEquals("77", Phone.store().load("_key", ""));
    }

    @Test
    public void repliesThatFailTheirCheckOrHoldAFifthFieldAreErrors() {
        GameClient client = client();
        String good = signed(110, "0", "data");
        String[] fields = good.split(":");
        // The good reply with its check one too high: the result is -12 and body keeps what was
        // sent.
        reply = "110:0:" + (Integer.parseInt(fields[2]) + 1) + ":data";
        StringBuffer body = new StringBuffer("sent");
        assertEquals(-12, client.sendWithRetry(13, body));
        assertEquals("sent", body.toString());
        // An extra fifth field gives -13.
        reply = good + ":more";
        assertEquals(-13, client.sendWithRetry(13, body));
    }

    @Test
    public void readFieldsEndsTheLastFieldAtTheEndAndStopsAtFive() {
        String[] arr = new String[5];
        DataInputStream four = new DataInputStream(new ByteArrayInputStream("102:7:55:abc".getBytes()));
        // Four fields fill arr[0] to arr[3], the last one ending at the end of the stream, and
        // arr[4] stays null.
        assertEquals(4, client().readFields(four, ':', arr));
        assertArrayEquals(new String[] {"102", "7", "55", "abc", null}, arr);
        DataInputStream six = new DataInputStream(new ByteArrayInputStream("1:2:3:4:5:6".getBytes()));
        // Six fields still stop at 5.
        assertEquals(5, client().readFields(six, ':', new String[5]));
    }

    @Test
    public void thePollingThreadSendsAPendingRequestAndPublishesTheReply() {
        GameClient client = client();
        client.pollDelay = 5;
        client.listPollLimit = 1000000;
        reply = signed(113, "0", "done");
        // Filled before startPolling, so the polling thread finds a request to send.
        client.pendingType = 13;
        client.pendingText = "x";
        client.hasPending = true;
        client.startPolling();
        // Waits up to 400 times 10 ms for responseReady; cancel then stops the polling thread
        // before the checks.
        for (int i = 0; i < 400 && !client.responseReady; i++) {
            Phone.sleep(10);
        }
        client.cancel();
        assertTrue(client.responseReady);
        assertFalse(client.hasPending);
        assertEquals(113, client.result);
        assertEquals("done", client.response);
        // The key and check fields vary, so only their digits are matched.
        assertTrue(lastRequest.matches("D=1:1:0:0:13:\\d+:\\d+:x"));
    }

    @Test
    public void refreshSendsARefreshRequest() {
        reply = signed(113, "0", "");
        client().refresh();
        // refresh sends a type 13 request with empty data.
        assertTrue(lastRequest.matches("D=1:1:0:0:13:\\d+:\\d+:"));
    }

    @Test
    public void theWaitScreenFillsWhenItStartsJustAfterAStop() {
        GameClient client = client();
        reply = signed(112, "0", "");
        // quit() ends by stop(true); after a game the player list's progress starts at once.
        client.quit();
        client.waitScreen.startProgress("Reading the list", "of players", 1000);
        // After 600 ms the bar must cover 30% of the width inside a margin of a tenth on each
        // side: for a width of 176 that is margin 17 and x = 17 + 142 * 3 / 10 = 59, just below
        // mid-height.
        Phone.sleep(600);
        Image screen = Image.createImage(client.waitScreen.getWidth(), client.waitScreen.getHeight());
        client.waitScreen.paint(screen.getGraphics());
        int margin = screen.getWidth() / 10;
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, margin + (screen.getWidth() - 2 * margin) * 3 / 10, screen.getHeight() / 2 + 1, 1, 1);
        // Alpha is masked off so only the RGB bits are compared.
        assertEquals(client.waitScreen.barColor, pixel[0] & 0xFFFFFF);
        client.waitScreen.stop(false);
    }

    @Test
    public void showErrorHaltsTheMachineOnAnAlertOrOnTheFormForTheEnemyLeaving() {
        GameClient client = client();
        client.nextState = 62;
        // -13, the fifth-field error above, shows as an alert; the state machine stops at 0 and
        // returnState takes the 60 passed.
        client.showError(-13, 0, 60);
        Alert alert = Phone.waitFor(Alert.class);
        assertEquals("Internet error", alert.getTitle());
        assertEquals("\n\nCannot receive all data", alert.getString());
        assertEquals(0, client.nextState);
        assertEquals(60, client.returnState);
        // 632 shows client.form instead of an alert and sets returnState to 600 and mode to -1,
        // whatever return state is passed.
        client.showError(632, 0, 60);
        Phone.waitFor(screen -> screen == client.form);
        assertEquals(600, client.returnState);
        assertEquals(-1, client.mode);
    }
}
