/*
 * Runs ScoreServer from stubs/ in its own JVM per test: before() binds port 0 to learn a free
 * port, frees it and launches the server there, and after() kills it. stop and start let a test
 * restart the server on that port.
 */
package z.playw.sudoku;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.rules.ExternalResource;

/**
 * The stand-in score server of stubs/, run for each test as its own process on a free loopback
 * port, and a client that plays the other players.
 */
public final class ScoreServerProcess extends ExternalResource {
    public int port;
    private Process process;

    @Override
    protected void before() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        start();
    }

    @Override
    protected void after() {
        process.destroy();
    }

    public void start() throws Exception {
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "" + port)
                .redirectErrorStream(true).start();
        // The server prints one line once it listens, so this read blocks until requests can be
        // served.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    }

    public void stop() throws Exception {
        process.destroy();
        process.waitFor();
    }

    public String pgUrl() {
        return "pg_url: 127.0.0.1:" + port;
    }

    /**
     * Registers the name for the id (padded to 32 characters), then sends its score unless it is
     * negative.
     */
    public void player(String id, String name, int score) throws Exception {
        send(id, 1, name.getBytes());
        if (score >= 0) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            // Read by the server as one ignored byte, 1 for submit, session 0, then one entry of
            // 0, key 1 (the score) and type 2 (an int).
            out.write(new byte[] {'b', 1, 0, 0, 1, 2});
            out.writeInt(score);
            send(id, 2, body.toByteArray());
        }
    }

    private void send(String id, int command, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/pg/mi").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The server skips seven bytes, reads the command and skips one more before the id.
            out.write(new byte[] {5, 5, 5, 0, 0, 0, 0, (byte) command, 0});
            out.write(String.format("%-32s", id).getBytes());
            out.write(body);
        }
        // Opening the reply makes the connection finish the request and wait for the server's
        // response.
        connection.getInputStream().close();
    }
}
