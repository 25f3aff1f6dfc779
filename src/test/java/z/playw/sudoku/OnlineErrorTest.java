/*
 * Stops the score server at three points of the online flow: before the first request, during name
 * entry and once the online menu is open. Each failed request is expected to show the same error
 * and offer a retry, and RIGHT_SOFT then returns to the main menu. The last part answers a record
 * upload from a second HTTP server on the same port.
 */
package z.playw.sudoku;

import static org.junit.Assert.assertEquals;
import static z.playw.sudoku.Phone.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Rule;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import app.game.MenuScreen;

public class OnlineErrorTest {
    @Rule
    public ScoreServerProcess server = new ScoreServerProcess();

    @Test
    public void withTheServerDownEachRequestOffersRetryAndCancelGoesBack() throws Exception {
        MenuScreen menu = start(server.pgUrl());
        // Every failed request in this test shows exactly this text.
        String error = "-5: " + menu.midlet.messages[7] + ". " + menu.midlet.messages[14];
        server.stop();
        keys(DOWN, DOWN, FIRE);
        answer(FIRE);
        assertEquals(error, answer(FIRE));
        assertEquals(error, answer(RIGHT_SOFT));
        waitFor(() -> menu.screenState == 0);
        // Cancelling before any name is registered keeps playerName empty.
        assertEquals("", menu.midlet.playerName);

        server.start();
        keys(DOWN, DOWN, FIRE);
        answer(FIRE);
        answer(FIRE);
        nameEntry(menu);
        keys('2', '3', '4', DOWN);
        server.stop();
        keys(FIRE);
        assertEquals(error, answer(RIGHT_SOFT));
        waitFor(() -> menu.screenState == 0);

        server.start();
        keys(DOWN, DOWN, FIRE);
        answer(FIRE);
        answer(FIRE);
        nameEntry(menu);
        keys('2', '3', '4', DOWN, FIRE);
        waitFor(() -> menu.screenState == 13);
        server.stop();
        keys(FIRE);
        assertEquals(error, answer(RIGHT_SOFT));
        waitFor(() -> menu.screenState == 0);

        // A busy server answers the upload of a record: the menu shows, not an empty ranking.
        HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.port), 0);
        // Only /pg/mi is served, always with the same eight bytes, which the test expects to be
        // reported as messages[10].
        busy.createContext("/pg/mi", exchange -> {
            byte[] reply = {5, 5, 5, 0, 0, 0, 1, 2};
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        busy.start();
        // The digit sequence and two FIREs start a board that finishQuickly can solve, so a record
        // is there to upload.
        keys('1', '2', '3', '6', '9', '8', '7', '4', FIRE, FIRE);
        OnlineSubmitTest.finishQuickly();
        answer(FIRE);
        assertEquals(menu.midlet.messages[10], answer(FIRE));
        menu();
        assertEquals(0, menu.screenState);
        paint();
        // A delay of 0 closes the server without waiting for open exchanges.
        busy.stop(0);
    }
}
