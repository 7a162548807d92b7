/*
 * Runs whole online sessions from the main menu against GameServer, started in-process on a free
 * port, while RemotePlayer objects act as the other players over plain HTTP. System.out is
 * redirected before the server starts, so the chat lines it prints can be searched in printed.
 * Tests build their session with play or enterHall, drive the screens with Phone, and end back on
 * the main menu, mostly through leaveHall, because they share one MIDlet and one server. Remote
 * players send type 17 before that end, which takes them out of the room, so player counts in
 * later tests come out right.
 */
package app.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.LocalDate;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.ui.StringUtils;
import app.ui.TextInputBox;
import game.GameClient;
import server.GameServer;

/** The online jobs from the menu against the stand-in server; the other player sends plain requests. */
public class OnlinePlayTest {
    static HttpServer server;
    static String address;
    /** What the stand-in prints: the game messages. */
    static ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeClass
    public static void startServerAndMidlet() throws IOException {
        // Set before the server starts, so everything it prints lands in printed.
        System.setOut(new PrintStream(printed, true));
        // Port 0 lets the system pick a free port; address is built from the port actually bound.
        server = GameServer.start(0);
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        Phone.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** Chooses Play online with these settings, polling quickened. */
    static GameClient play(String login, String host, String code) {
        Phone.toMenu();
        // Saved just before Play online, because AppHost reads Login, Server and Registration code
        // from the store at the moment of that choice.
        Phone.app.store.save("Login", login);
        Phone.app.store.save("Server", host);
        Phone.app.store.save("Registration code", code);
        Phone.choose("Play online");
        GameClient client = Phone.app.client;
        // The client exists only once Play online has been chosen, so its polling fields can be
        // lowered only here; small values make it poll often.
        client.pollDelay = 10;
        client.listPollLimit = 5;
        client.pollInterval = 50;
        return client;
    }

    /** Logs in and enters the Hall, whose player list it returns once it holds these players. */
    static List enterHall(String login, String... players) {
        play(login, address, "");
        Phone.waitForTitle(login);
        Phone.press("Ok");
        Phone.waitForTitle("Rooms on server");
        Phone.choose("Hall");
        // One more than the named players, since the list also holds the logged-in player; the
        // wait ends only when every named remote player is listed.
        return waitForPlayers(players.length + 1);
    }

    static List waitForPlayers(int count) {
        // Checks the entry count as well as the title, because polling rebuilds the list and an
        // older, shorter list carries the same title.
        return (List) Phone.waitFor(screen -> "Room: Hall".equals(screen.getTitle()) && ((List) screen).size() == count);
    }

    static void back() {
        Phone.idle();
        // Every Back in these tests comes after Phone.idle, so it reaches a state machine in state
        // 0.
        Phone.press("Back");
    }

    /** Back from the player list and from the room list: the session ends on the menu. */
    static void leaveHall() {
        Phone.waitForTitle("Room: Hall");
        // The first Back leaves the room for the room list; the second ends the session, and
        // toMenu waits for the main menu.
        back();
        Phone.waitForTitle("Rooms on server");
        back();
        Phone.toMenu();
    }

    /**
     * Ok on the message box, once the state machine waits for it (state 404): a box confirmed
     * sooner, faster than anyone types, is emptied by the state machine's next pass.
     */
    static void typed() {
        // Polls every 10 ms for up to 2000 passes, about 20 s, and presses Ok even if that state
        // never came.
        for (int i = 0; i < 2000 && Phone.app.client.nextState != 406; i++) {
            Phone.sleep(10);
        }
        Phone.press("Ok");
    }

    static RemotePlayer inHall(String name) {
        RemotePlayer player = new RemotePlayer(address, name);
        // Type 4 with room "1", the room the UI lists as Hall; 104 is the status the test requires
        // before it uses the player.
        assertEquals("104", player.send(4, "1")[0]);
        return player;
    }

    @Test
    public void loginShowsTheMemberCardAndOkGoesOnToTheRooms() {
        play("ann", address, "");
        Form card = (Form) Phone.waitForTitle("ann");
        assertTrue(card.get(0) instanceof ImageItem);
        // The card ends with the current date, so the expected text is built from LocalDate.now
        // when the test runs.
        assertEquals("Unlicensed\n\nRating: 0\nWins: 0\nDraws: 0\nLoses: 0\nDate: " + LocalDate.now(), Phone.text(card));
        Phone.press("Ok");
        List rooms = (List) Phone.waitForTitle("Rooms on server");
        // Three rooms, Hall first, each with an icon.
        assertEquals(3, rooms.size());
        assertEquals("Hall", rooms.getString(0));
        assertNotNull(rooms.getImage(0));
        back();
        Phone.toMenu();
        // A login without a registration code leaves _Status at "0", the key the licence screen
        // reads at start.
        assertEquals("0", Phone.app.store.load("_Status", ""));
    }

    @Test
    public void aRegistrationCodeIsRefusedAndOkGoesOn() {
        play("abe", address, "code");
        // A non-empty code is refused; Ok then goes on to the same member card as a plain login.
        Phone.waitForMessage("Wrong registration code");
        Phone.press("Ok");
        Phone.waitForTitle("abe");
        Phone.press("Ok");
        Phone.waitForTitle("Rooms on server");
        back();
        Phone.toMenu();
    }

    @Test
    public void errorsShowTheirMessageAndOkEndsTheSession() throws IOException {
        HttpServer closed = GameServer.start(0);
        // A server started and stopped at once leaves a port where nothing listens, for the
        // cannot-connect case.
        closed.stop(0);
        // Each row gives server, login and expected message: an empty login, a closed port, port
        // 99999 beyond the valid range of 65535, a wrong path and an empty server each reach a
        // different message.
        String[][] cases = {
            {address, "", "This player cannot be found"},
            {"http://127.0.0.1:" + closed.getAddress().getPort(), "ann", "Cannot connect with Internet or server"},
            {"http://127.0.0.1:99999", "ann", "Error in Server's URL or data"},
            {address + "/wrong", "ann", "The server has not found"},
            {"", "ann", "Cannot connect with server"}};
        for (String[] c : cases) {
            GameClient client = play(c[1], c[0], "");
            // Set after play, so they apply to the requests still to come and keep retries on a
            // dead address within Phone's wait.
            client.timeout = 300;
            client.retryDelay = 10;
            Phone.waitForMessage(c[2]);
            Phone.press("Ok");
            // Ok on the error ends the session, so each case starts again from the menu.
            Phone.toMenu();
        }
    }

    @Test
    public void aRoomShowsItsPlayersAndBackLeavesIt() {
        List players = enterHall("amy");
        assertEquals("amy", players.getString(0));
        RemotePlayer bob = new RemotePlayer(address, "bob");
        // Bob's list of room "1" holds amy's entry as "id=" plus a name whose first character is
        // dropped by substring(1) before unescaping.
        assertEquals("amy", StringUtils.unescape(bob.send(5, "1")[1].split("=")[1].substring(1), '~'));
        back();
        Phone.waitForTitle("Rooms on server");
        // After Back the same request returns empty data, so leaving the player list takes amy out
        // of the room on the server.
        assertEquals("", bob.send(5, "1")[1]);
        back();
        Phone.toMenu();
    }

    @Test
    public void thePlayerListRefreshesByItselfAndKeepsTheSelection() {
        enterHall("ada");
        RemotePlayer ben = inHall("ben");
        List players = waitForPlayers(2);
        // Selects ben, at index 1, before cy joins; after the automatic refresh to three entries
        // the selection must still name ben.
        players.setSelectedIndex(1, true);
        RemotePlayer cy = inHall("cy");
        players = waitForPlayers(3);
        assertEquals("ben", players.getString(players.getSelectedIndex()));
        // Both remote players leave so the Hall holds only the next test's players.
        ben.send(17, "");
        cy.send(17, "");
        leaveHall();
    }

    @Test
    public void anAcceptedInvitationStartsTheGameWhereMessagesAreSent() {
        // bea joins first, so al's list is waited for with two entries.
        RemotePlayer bea = inHall("bea");
        enterHall("al", "bea");
        Phone.choose("bea");
        // Choosing bea sends an invitation and shows the client's decisionScreen while it waits.
        Phone.waitFor(screen -> screen == Phone.app.client.decisionScreen);
        String[] invitation = bea.poll();
        assertEquals("401", invitation[0]);
        String[] fields = invitation[1].split("=");
        assertEquals("al", StringUtils.unescape(fields[1], '~'));
        // The invitation's data is "id=name"; bea echoes the id in a type 8 request, which the
        // server answers with 108 and the client takes as acceptance.
        assertEquals("108", bea.send(8, fields[0])[0]);
        SplashCanvas splash = Phone.waitFor(SplashCanvas.class);
        assertEquals("bea", splash.headerText);
        // The inviting side plays first.
        assertEquals("You play first", splash.messageText);
        Phone.press("Ok");
        Displayable game = Phone.waitForTitle("bea");
        Phone.press("Send Message");
        TextBox box = Phone.waitFor(TextInputBox.class);
        assertEquals("Type a message:", box.getTitle());
        // The text holds a colon, which must reach the printed line unchanged.
        box.setString("hello: all");
        typed();
        // Waits up to 400 times 50 ms, 20 s, for the server to print "login: text".
        for (int i = 0; i < 400 && !printed.toString().contains("al: hello: all"); i++) {
            Phone.sleep(50);
        }
        assertTrue(printed.toString().contains("al: hello: all"));
        Phone.waitFor(screen -> screen == game);
        // An empty message comes back without a request.
        int before = printed.size();
        Phone.press("Send Message");
        Phone.waitFor(TextInputBox.class);
        typed();
        Phone.waitFor(screen -> screen == game);
        // Ok brings the game back at once; the state machine restores the mode on its next pass.
        Phone.idle();
        assertEquals(0, Phone.app.client.mode);
        // Exit returns al to the Hall's list, still with two players.
        Phone.press("Exit");
        waitForPlayers(2);
        assertEquals(before, printed.size());
        // bea's next request gets 632, the status that GameClientTest's showError check turns into
        // the enemy-left form.
        assertEquals("632", bea.send(18, "~68")[0]);
        bea.send(17, "");
        leaveHall();
    }

    @Test
    public void anInvitationAcceptedHereStartsTheGameUntilTheEnemyLeaves() {
        RemotePlayer bo = inHall("bo");
        enterHall("an", "bo");
        // bo invites an using the id from room "1"'s list; the reply's data is what bo's poll
        // later receives.
        String[] sent = bo.send(7, bo.idOf("1", "an"));
        assertEquals("107", sent[0]);
        Phone.waitForMessage("Player bo wants to play with you");
        Phone.press("Yes");
        SplashCanvas splash = Phone.waitFor(SplashCanvas.class);
        // The invited side plays second.
        assertEquals("You play second", splash.messageText);
        // After Yes, bo's poll returns 402 carrying the same data as bo's own invitation reply.
        assertArrayEquals(new String[] {"402", sent[1]}, bo.poll());
        Phone.press("Ok");
        Phone.waitForTitle("bo");
        // After bo's type 12, answered 112, the client reports that the enemy left once a message
        // is sent.
        assertEquals("112", bo.send(12, "")[0]);
        Phone.press("Send Message");
        Phone.waitFor(TextInputBox.class).setString("hi");
        typed();
        Phone.waitForMessage("Your enemy left the game.");
        Phone.press("Ok");
        // Ok on that message returns to the player list, still with both players.
        waitForPlayers(2);
        bo.send(17, "");
        leaveHall();
    }

    @Test
    public void declinedAndCancelledInvitationsLeadBackToThePlayerList() {
        RemotePlayer di = inHall("di");
        enterHall("ed", "di");
        // Taken now, while ed is in the room, for di's invitation below.
        String edId = di.idOf("1", "ed");
        // di declines
        Phone.choose("di");
        // di answers ed's invitation with type 9 and the id from the polled data; the client then
        // shows the refusal.
        assertEquals("109", di.send(9, di.poll()[1].split("=")[0])[0]);
        Phone.waitForMessage("di does not agree to play with You");
        Phone.press("Ok");
        // No here
        waitForPlayers(2);
        di.send(7, edId);
        Phone.waitForMessage("Player di wants to play with you");
        Phone.press("No");
        // No on the question reaches di's poll as 403.
        assertEquals("403", di.poll()[0]);
        // Cancel here
        Phone.choose("di");
        Phone.waitFor(screen -> screen == Phone.app.client.decisionScreen);
        // Cancel while waiting withdraws the invitation, so di's next poll returns 110, which poll
        // treats as no event.
        Phone.press("Cancel");
        waitForPlayers(2);
        assertEquals("110", di.send(10, "")[0]);
        di.send(17, "");
        leaveHall();
    }

    @Test
    public void anInvitationThatCannotBeMetShowsWhyAndLeadsBackToThePlayerList() {
        RemotePlayer fay = inHall("fay");
        RemotePlayer gus = inHall("gus");
        RemotePlayer hal = inHall("hal");
        // Logs in by hand rather than through enterHall, to keep the client whose pollInterval is
        // changed below; the four players are ivy, fay, gus and hal.
        GameClient client = play("ivy", address, "");
        Phone.waitForTitle("ivy");
        Phone.press("Ok");
        Phone.choose("Hall");
        waitForPlayers(4);
        // Now the list stays as it is until a choice.
        client.pollInterval = 1000000;
        // 628: fay left the room
        fay.send(17, "");
        Phone.choose("fay");
        // fay is still listed because the list no longer refreshes; choosing fay shows why no game
        // can start.
        Phone.waitForMessage("This player left the room");
        Phone.press("Ok");
        waitForPlayers(3);
        // 412: gus accepts hal's invitation while ivy's waits
        Phone.choose("gus");
        Phone.waitFor(screen -> screen == client.decisionScreen);
        // The id of ivy's invitation, read from gus's poll; hal then invites gus and gus accepts
        // hal's invitation with type 8.
        String ivys = gus.poll()[1].split("=")[0];
        String hals = hal.send(7, gus.idOf("1", "gus"))[1];
        assertEquals("108", gus.send(8, hals)[0]);
        // ivy's waiting invitation ends with this message.
        Phone.waitForMessage("gus has already started another game");
        Phone.press("Ok");
        waitForPlayers(3);
        // 629: gus is in a game
        Phone.choose("gus");
        // A new choice of gus is now refused at once.
        Phone.waitForMessage("This player has already started another game");
        Phone.press("Ok");
        waitForPlayers(3);
        // Accepting ivy's earlier invitation now returns 633 rather than the 108 an accepted
        // invitation gets.
        assertEquals("633", gus.send(8, ivys)[0]);
        gus.send(17, "");
        hal.send(17, "");
        leaveHall();
    }
}
