import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's score server (the JAD's pg_url), for runs and tests on this machine. It
 * answers POST /pg/mi in the binary protocol app.game.ServerClient speaks, keeps names and scores
 * per 32-byte player id in memory, and listens on loopback only.
 * Usage: java stubs/ScoreServer.java PORT
 */
public class ScoreServer {
    static final class Player {
        String name;
        boolean ranked;
        int score;
        int levels;
        long time;
    }

    private final Map<String, Player> players = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        ScoreServer scores = new ScoreServer();
        server.createContext("/pg/mi", scores::handle);
        server.start();
        System.out.println("score server on " + server.getAddress());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        in.readFully(new byte[3 + 4]);
        int command = in.readByte();
        in.readByte();
        byte[] id = new byte[32];
        in.readFully(id);
        Player player = players.computeIfAbsent(new String(id, "ISO-8859-1"), key -> new Player());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(bytes);
        if (command == 1) {
            register(player, new String(in.readAllBytes(), "ISO-8859-1").trim(), reply);
        } else if (command == 3) {
            reply.writeByte(player.name == null ? 0 : 4);
            if (player.name != null) {
                writeString(reply, player.name);
            }
        } else if (command == 2) {
            in.readByte();
            boolean submit = in.readByte() == 1;
            if (submit && player.name == null) {
                reply.writeByte(7);
            } else {
                reply.writeByte(0);
                if (submit) {
                    int session = in.readByte();
                    submit(player, in);
                    reply.writeByte(session + 1);
                }
                ranking(player, reply);
            }
        } else {
            reply.writeByte(1);
        }
        byte[] body = bytes.toByteArray();
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(message);
        out.write(new byte[] {5, 5, 5});
        out.writeInt(body.length);
        out.write(body);
        exchange.sendResponseHeaders(200, message.size());
        exchange.getResponseBody().write(message.toByteArray());
        exchange.close();
    }

    /**
     * A name held by another id is refused with status 3 and the first free name made of it and a
     * number.
     */
    private void register(Player player, String name, DataOutputStream reply) throws IOException {
        String free = name;
        for (int n = 2; taken(free, player); n++) {
            free = name + n;
        }
        if (free.equals(name)) {
            player.name = name;
            reply.writeByte(0);
        } else {
            reply.writeByte(3);
            writeString(reply, free);
        }
    }

    private boolean taken(String name, Player asking) {
        for (Player other : players.values()) {
            if (other != asking && name.equalsIgnoreCase(other.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The body is a list of (0, key, type, value): key 1 the score, 2 the levels solved, 3 the
     * time; type 2 an int, 3 a long.
     */
    private static void submit(Player player, DataInputStream in) throws IOException {
        while (in.available() > 0) {
            in.readByte();
            int key = in.readByte();
            long value = in.readByte() == 3 ? in.readLong() : in.readInt();
            if (key == 1) {
                player.score = (int) value;
            } else if (key == 2) {
                player.levels = (int) value;
            } else if (key == 3) {
                player.time = value;
            }
        }
        player.ranked = true;
    }

    /**
     * The caller's rank (0 when it has sent no score), then the top five, and the caller's own row
     * last when it ranks below them.
     */
    private void ranking(Player caller, DataOutputStream reply) throws IOException {
        List<Player> ranked = new ArrayList<>();
        for (Player player : players.values()) {
            if (player.ranked) {
                ranked.add(player);
            }
        }
        ranked.sort((a, b) -> a.score != b.score ? b.score - a.score : Long.compare(a.time, b.time));
        int rank = ranked.indexOf(caller) + 1;
        List<Player> rows = new ArrayList<>(ranked.subList(0, Math.min(5, ranked.size())));
        if (rank > 5) {
            rows.add(caller);
        }
        reply.writeInt(rank);
        reply.writeByte(rows.size());
        for (Player row : rows) {
            writeString(reply, "");
            writeString(reply, row.name);
            reply.writeInt(row.score);
            reply.writeInt(row.levels);
            reply.writeLong(row.time);
        }
    }

    private static void writeString(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes("ISO-8859-1");
        out.writeByte(bytes.length);
        out.write(bytes);
    }
}
