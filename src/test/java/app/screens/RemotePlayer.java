/*
 * Acts as another player by posting signed requests straight to the server's /game/1.php. The
 * constructor registers the name with type 2 and keeps the returned user id; each send signs its
 * body with the current key and then takes the key from the reply, so requests on one instance
 * must go one after another. poll and idOf are built on send.
 */
package app.screens;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

import app.ui.StringUtils;

/** The other player, driven by plain protocol requests to the game server. */
public final class RemotePlayer {
    final String server;
    final String name;
    String user = "0";
    String key = "0";

    public RemotePlayer(String server, String name) {
        this.server = server;
        this.name = name;
        this.user = send(2, StringUtils.escape(name, '~'))[1];
    }

    /** Sends one request and returns {status, data}. */
    public String[] send(int type, String data) {
        // The check covers "110", user, type, key and data, keyed by the key: user "0", type 13,
        // key "0" and data "sent" give the string "1100130sent".
        int check = StringUtils.deriveCode("110" + this.user + type + this.key + data, 0, Integer.parseInt(this.key));
        String body = "D=1:1:0:" + this.user + ":" + type + ":" + this.key + ":" + check + ":" + data;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(this.server + "/game/1.php").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes("ISO-8859-1"));
            // Limit 4 keeps any ':' inside the data; field 1 becomes the key signed into the next
            // request.
            String[] reply = new String(connection.getInputStream().readAllBytes(), "ISO-8859-1").split(":", 4);
            this.key = reply[1];
            return new String[] {reply[0], reply[3]};
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Polls (type 10) until an event other than 110 comes. */
    public String[] poll() {
        for (int i = 0; i < 400; i++) {
            String[] event = send(10, "");
            if (!event[0].equals("110")) {
                return event;
            }
            Phone.sleep(50);
        }
        throw new AssertionError(this.name + " got no event");
    }

    /** The id of a player in a room, from the room's player list. */
    public String idOf(String room, String player) {
        // Entries are separated by '|' and read "id=" plus a name whose first character is skipped
        // before unescaping.
        for (String entry : StringUtils.split(send(5, room)[1], '|')) {
            String[] fields = StringUtils.split(entry, '=');
            if (StringUtils.unescape(fields[1].substring(1), '~').equals(player)) {
                return fields[0];
            }
        }
        throw new AssertionError(player + " is not in room " + room);
    }
}
