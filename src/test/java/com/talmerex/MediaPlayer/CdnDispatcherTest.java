/*
 * Checks CdnDispatcher against a local HTTP dispatch service started per test. It covers which
 * error codes qualify for a domain switch, how domains from one dispatch query are handed out one
 * at a time, and what comes back when no service is given or the query fails. serve records every
 * request URI in queries so tests can count and inspect the requests sent. stopServer shuts the
 * server down after each test so the next one can bind its own port.
 */
package com.talmerex.MediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CdnDispatcherTest {

    /**
     * The host live.cdn0.example.net contains cdn0.example.net, which the dispatch test relies on
     * to have cdn0 skipped.
     */
    private static final String SOURCE = "rtmp://live.cdn0.example.net/app/stream";

    /**
     * Filled on the server's handler thread and read by the test after each dispatch call returns;
     * each entry is the path plus query string of one request.
     */
    private final List<String> queries = new ArrayList<>();
    private HttpServer server;

    /** Starts a dispatch service on 127.0.0.1 that answers every query with status and body. */
    private String serve(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one; the
        // returned URL carries the chosen port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dispatch", exchange -> {
            queries.add(exchange.getRequestURI().toString());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count rather than the character count, so the client
            // reads exactly the whole body.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/dispatch";
    }

    @After
    public void stopServer() {
        // Guard for tests that never call serve, such as the error-code test.
        if (server != null) {
            // A delay of 0 stops the server at once and frees the port.
            server.stop(0);
        }
    }

    @Test
    public void errorCodesQualifyOnlyInTheListedRangesOnRtmpSources() {
        CdnDispatcher rtmp = new CdnDispatcher(SOURCE);
        // Each entry in other sits one step outside a range or between listed codes; for example,
        // 100004 lies between 100003 and 100005.
        int[] matching = {10400, 10599, 100002, 100003, 100005, 100008, 100014, 100016};
        int[] other = {10399, 10600, 100001, 100004, 100006, 100007, 100015, 100017};
        for (int code : matching) {
            assertTrue("code " + code, rtmp.isDispatchErrorCode(code));
        }
        for (int code : other) {
            assertFalse("code " + code, rtmp.isDispatchErrorCode(code));
        }
        // The same code 100005 must not qualify once the source is http, so qualifying depends on
        // the scheme as well as the code.
        assertFalse(new CdnDispatcher("http://live.cdn0.example.net/app/stream").isDispatchErrorCode(100005));

        // The scheme check must ignore case, and rtsp, which also starts with rt, must not count.
        assertTrue(CdnDispatcher.isRtmpUrl("RTMP://live.cdn0.example.net/app"));
        assertTrue(CdnDispatcher.isRtmpUrl(SOURCE));
        assertFalse(CdnDispatcher.isRtmpUrl("rtsp://live.cdn0.example.net/app"));
    }

    @Test
    public void dispatchHandsOutEachListedDomainOnceFromOneQuery() throws Exception {
        String api = serve(200, "{\"dispatchList\":[\"cdn0.example.net\",\"cdn1.example.net\",\"cdn2.example.net\"]}");
        CdnDispatcher dispatcher = new CdnDispatcher(SOURCE);

        // cdn0 is in the source url, so it is skipped and the next listed domain is taken
        assertEquals("rtmp://cdn1.example.net/app/stream", dispatcher.dispatchCdnDomain(api, SOURCE));
        // The source is sent URL-encoded as the url query parameter, with : and / escaped as %3A
        // and %2F.
        assertEquals(List.of("/dispatch?url=rtmp%3A%2F%2Flive.cdn0.example.net%2Fapp%2Fstream"), queries);

        // Passing the cdn1 url yields cdn2. Once cdn2 is current, no listed domain is left, so the
        // call gives null.
        assertEquals("rtmp://cdn2.example.net/app/stream",
                dispatcher.dispatchCdnDomain(api, "rtmp://cdn1.example.net/app/stream"));
        assertNull(dispatcher.dispatchCdnDomain(api, "rtmp://cdn2.example.net/app/stream"));
        // Three dispatch calls made one request, so the list from the first query is reused.
        assertEquals("no new query within the dispatch interval", 1, queries.size());
    }

    @Test
    public void noDomainApiOrFailedQueryGivesNoNewDomain() throws Exception {
        CdnDispatcher dispatcher = new CdnDispatcher(SOURCE);
        // With a null service address the source comes back unchanged and no request is made, as
        // the later count of 1 shows.
        assertEquals(SOURCE, dispatcher.dispatchCdnDomain(null, SOURCE));

        String api = serve(404, "{\"dispatchList\":[\"cdn1.example.net\"]}");
        // A 404 gives null even though the body holds a usable list, so the status decides before
        // the body is used.
        assertNull(dispatcher.dispatchCdnDomain(api, SOURCE));
        // A single request shows the null came from the service's answer rather than from a
        // skipped query.
        assertEquals(1, queries.size());
    }
}
