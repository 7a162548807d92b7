/*
 * A stand-in for the game server, which is not part of this project. It keeps users, rooms,
 * invitations and games in memory and speaks the wire format that game.GameClient uses, signing
 * with the client's own StringUtils. Start it with a loopback port: server.GameServer 8080.
 */
package server;

import app.ui.StringUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class GameServer implements HttpHandler {
    /** The fixed rooms, "id=name" as the room list sends them. */
    static final String[] ROOMS = {"1=Hall", "2=Garden", "3=Tower"};
    /** Answers a request that is not in the wire format or whose check code is wrong. */
    static final int BAD_REQUEST = 610;
    static final char ESCAPE = '~';

    static final class User {
        String id;
        String name;
        String date;
        int key;
        String room;
        User opponent;
        /** Queued for the user's polls: {status, data}. */
        LinkedList<String[]> events = new LinkedList<>();
    }

    private final Map<String, User> usersByName = new HashMap<>();
    private final Map<String, User> usersById = new LinkedHashMap<>();
    /** Open invitations by seance: {inviter, invited}. */
    private final Map<String, User[]> invitations = new HashMap<>();
    private final Random random = new Random();
    private int lastSeance = 0;

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new GameServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Stand-in game server at http://127.0.0.1:" + server.getAddress().getPort());
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] reply = new byte[0];
        int httpStatus = 404;
        if (exchange.getRequestURI().getPath().equals("/game/1.php")) {
            httpStatus = 200;
            String request = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
            reply = answer(request).getBytes("ISO-8859-1");
        }
        exchange.sendResponseHeaders(httpStatus, reply.length == 0 ? -1 : reply.length);
        OutputStream os = exchange.getResponseBody();
        os.write(reply);
        os.close();
    }

    /** Takes "D=protocol:app:time:user:type:key:check:data" and returns "status:key:check:data". */
    synchronized String answer(String request) {
        String[] f = request.substring(request.indexOf('=') + 1).split(":", 8);
        int time = 0;
        int status;
        String data = "";
        User user = null;
        try {
            time = Integer.parseInt(f[2]);
            int key = Integer.parseInt(f[5]);
            if (!request.startsWith("D=") || StringUtils.deriveCode(f[0] + f[1] + f[2] + f[3] + f[4] + f[5] + f[7], time,
                    key) != Integer.parseInt(f[6])) {
                status = BAD_REQUEST;
            } else if (f[4].equals("2")) {
                user = login(StringUtils.unescape(f[7], ESCAPE));
                status = user == null ? 633 : 102;
                data = user == null ? "" : user.id;
            } else {
                user = this.usersById.get(f[3]);
                if (user == null || user.key != key) {
                    user = null;
                    status = 633;
                } else {
                    String[] result = serve(user, Integer.parseInt(f[4]), f[7]);
                    status = Integer.parseInt(result[0]);
                    data = result[1];
                }
            }
        } catch (RuntimeException e) {
            status = BAD_REQUEST;
        }
        int key = user == null ? 0 : user.key;
        return status + ":" + key + ":" + StringUtils.deriveCode("" + status + key + data, time, key) + ":" + data;
    }

    /** A login creates the user on the first time; each login starts a session with a new key. */
    private User login(String name) {
        if (name.length() == 0) {
            return null;
        }
        User user = this.usersByName.get(name);
        if (user == null) {
            user = new User();
            user.id = "" + (this.usersById.size() + 1);
            user.name = name;
            user.date = LocalDate.now().toString();
            this.usersByName.put(name, user);
            this.usersById.put(user.id, user);
        }
        user.key = 1 + this.random.nextInt(99999);
        user.room = null;
        return user;
    }

    /** Returns {status, data} for a request of a logged-in user. */
    private String[] serve(User user, int type, String data) {
        switch (type) {
            case 50: // a licence server: every registration code is refused
                return reply(151, "");
            case 21: {
                User member = this.usersById.get(data);
                if (member == null) {
                    return reply(633, "");
                }
                return reply(121, StringUtils.escape(member.name, ESCAPE) + "|0|0|0|0|0|" + member.date);
            }
            case 3:
                return reply(103, String.join("|", ROOMS));
            case 4:
                for (String room : ROOMS) {
                    if (room.startsWith(data + "=")) {
                        user.room = data;
                        return reply(104, "");
                    }
                }
                return reply(633, "");
            case 5: {
                List<String> players = new ArrayList<>();
                for (User player : this.usersById.values()) {
                    if (data.equals(player.room)) {
                        players.add(player.id + "=0" + StringUtils.escape(player.name, ESCAPE));
                    }
                }
                return reply(105, String.join("|", players));
            }
            case 7: {
                User invited = this.usersById.get(data);
                if (invited == null || user.room == null || !user.room.equals(invited.room)) {
                    return reply(628, "");
                }
                if (invited.opponent != null) {
                    return reply(629, "");
                }
                String seance = "" + (++this.lastSeance);
                this.invitations.put(seance, new User[] {user, invited});
                invited.events.add(new String[] {"401", seance + "=" + StringUtils.escape(user.name, ESCAPE)});
                return reply(107, seance);
            }
            case 10: {
                String[] event = user.events.poll();
                return event == null ? reply(110, "") : event;
            }
            case 8: {
                User[] invitation = this.invitations.remove(data);
                if (invitation == null || invitation[1] != user) {
                    return reply(633, "");
                }
                invitation[0].opponent = user;
                user.opponent = invitation[0];
                invitation[0].events.add(new String[] {"402", data});
                // The user's other inviters learn that the user started another game.
                for (Iterator<User[]> i = this.invitations.values().iterator(); i.hasNext();) {
                    User[] other = i.next();
                    if (other[1] == user) {
                        other[0].events.add(new String[] {"412", ""});
                        i.remove();
                    }
                }
                return reply(108, "");
            }
            case 9: // declined
            case 20: { // came outside a room, so it is declined too
                User[] invitation = this.invitations.remove(data);
                if (invitation != null) {
                    invitation[0].events.add(new String[] {"403", ""});
                }
                return reply(100 + type, "");
            }
            case 12: // cancels the user's invitation, with its 401 if not yet polled, and ends the game
                for (Iterator<Map.Entry<String, User[]>> i = this.invitations.entrySet().iterator(); i.hasNext();) {
                    Map.Entry<String, User[]> invitation = i.next();
                    if (invitation.getValue()[0] == user) {
                        invitation.getValue()[1].events.removeIf(event -> event[1].startsWith(invitation.getKey() + "="));
                        i.remove();
                    }
                }
                user.opponent = null;
                return reply(112, "");
            case 13:
                return reply(113, "");
            case 17:
                user.room = null;
                return reply(117, "");
            case 18:
                if (user.opponent == null || user.opponent.opponent != user) {
                    user.opponent = null;
                    return reply(632, "");
                }
                System.out.println(user.name + ": " + StringUtils.unescape(data, ESCAPE));
                return reply(118, "");
            default:
                return reply(BAD_REQUEST, "");
        }
    }

    private static String[] reply(int status, String data) {
        return new String[] {"" + status, data};
    }
}
