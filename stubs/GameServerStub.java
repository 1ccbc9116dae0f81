/*
 * Stand-in for the game's online service, not the real one: a small HTTP server on localhost that answers the
 * POST requests TiledFont's worker sends to UNITYENTRYPOINT, in the layout TiledFont writes and reads. It keeps
 * in memory what it is sent (the nickname and password registered for each user id, the submitted scores in
 * order, the ratings) and answers from that.
 *
 * Request body (big-endian, DataOutputStream): int 90001, UTF user id, int device id, int game id, UTF language,
 * int 0, int 1, UTF operation, then the operation's arguments.
 * Reply: HTTP 200 and a header of long, int, UTF, int, then the operation's data.
 *
 * Run: java stubs/GameServerStub.java [port]   (default 8642, the port of the JAD's UNITYENTRYPOINT)
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameServerStub {
    /** Status the nickname lookup gives for a user id with no registered nickname. */
    static final int UNKNOWN_USER = -40;

    public static final class Score {
        public final String name;
        public final int value;

        Score(String name, int value) {
            this.name = name;
            this.value = value;
        }
    }

    public final Map<String, String> nicknames = new LinkedHashMap<>();
    public final Map<String, String> passwords = new LinkedHashMap<>();
    public final List<Score> scores = new ArrayList<>();
    /** Ratings by game id, in the order they came. */
    public final Map<Integer, List<Integer>> ratings = new LinkedHashMap<>();
    private final HttpServer server;
    private int requests;

    public GameServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] reply;
            try {
                reply = answer(exchange.getRequestBody());
            } catch (IOException e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
        } finally {
            exchange.close();
        }
    }

    synchronized byte[] answer(InputStream body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body.readAllBytes()));
        if (in.readInt() != 90001) throw new IOException("not a game request");
        String user = in.readUTF();
        in.readInt();
        int game = in.readInt();
        in.readUTF();
        in.readInt();
        in.readInt();
        String operation = in.readUTF();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(System.currentTimeMillis());
        out.writeInt(++requests);
        out.writeUTF(operation);
        out.writeInt(0);
        String nickname = nicknames.get(user);
        switch (operation) {
            case "LookupUserProp": {
                boolean known = "nickname".equals(in.readUTF()) && nickname != null;
                out.writeInt(known ? 1 : UNKNOWN_USER);
                out.writeUTF(known ? nickname : "");
                break;
            }
            case "REGISTERUSER": {
                String name = in.readUTF().trim();
                String password = in.available() > 0 ? in.readUTF() : null;
                if (name.isEmpty()) {
                    out.writeInt(-1);
                    out.writeUTF("A nickname is needed.");
                } else if (nicknames.containsValue(name) && !name.equals(nickname)) {
                    out.writeInt(-2);
                    out.writeUTF("The nickname " + name + " is taken.");
                } else {
                    nicknames.put(user, name);
                    passwords.put(user, password);
                    out.writeInt(1);
                    out.writeUTF("Welcome, " + name + "!");
                }
                break;
            }
            case "RATEGAME": {
                int rating = in.readInt();
                if (nickname == null) {
                    out.writeInt(-1);
                } else {
                    ratings.computeIfAbsent(game, g -> new ArrayList<>()).add(rating);
                    out.writeInt(ratings.get(game).size());
                }
                break;
            }
            case "M7RecommendGame": {
                // The game is recommended to the other registered players; the reply names them.
                if (nickname == null) {
                    out.writeInt(-1);
                    break;
                }
                List<String> friends = new ArrayList<>(nicknames.values());
                friends.remove(nickname);
                out.writeInt(1);
                out.writeInt(friends.size());
                for (String friend : friends) out.writeUTF(friend);
                break;
            }
            case "getHighScore": {
                int start = in.readInt();
                int count = in.readInt();
                in.readUTF();
                List<Score> table = ranked();
                int rank = 0;
                for (int i = 0; i < table.size() && rank == 0; i++) {
                    if (table.get(i).name.equals(nickname)) rank = i + 1;
                }
                int n = Math.max(0, Math.min(count, table.size() - start));
                out.writeInt(1);
                out.writeUTF("");
                out.writeInt(table.size());
                out.writeInt(rank);
                out.writeInt(0);
                out.writeInt(n);
                for (int i = start; i < start + n; i++) {
                    out.writeInt(i + 1);
                    out.writeUTF(table.get(i).name);
                    out.writeInt(table.get(i).value);
                    out.writeUTF("");
                }
                break;
            }
            case "addHighScore": {
                int value = in.readInt();
                in.readUTF();
                in.readUTF();
                if (nickname == null) {
                    out.writeInt(-1);
                    out.writeUTF("Register first.");
                    break;
                }
                scores.add(new Score(nickname, value));
                out.writeInt(1);
                out.writeUTF("Score " + value + " saved: rank " + (ranked().indexOf(scores.get(scores.size() - 1)) + 1) + ".");
                break;
            }
            default:
                throw new IOException("unknown operation " + operation);
        }
        out.flush();
        return bytes.toByteArray();
    }

    /** The scores from the highest down; equal values keep the order they came in. */
    private List<Score> ranked() {
        List<Score> table = new ArrayList<>(scores);
        table.sort((a, b) -> Integer.compare(b.value, a.value));
        return table;
    }

    public static void main(String[] args) throws IOException {
        GameServerStub stub = new GameServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
        System.out.println("Game server stand-in listening on http://localhost:" + stub.port() + "/");
    }
}
