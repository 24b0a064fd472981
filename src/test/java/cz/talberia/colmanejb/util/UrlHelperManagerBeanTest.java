/*
 * Checks that callUrl requests each URL in order and goes on after a failure. A local JDK
 * HttpServer answers 404 for the first URL and 200 for the second, and records every request URI
 * it receives.
 */
package cz.talberia.colmanejb.util;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import cz.talberia.colmanapi.util.UrlHelperManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class UrlHelperManagerBeanTest {

    @Test
    public void callsEachUrlAndGoesOnAfterOneThatFails() throws Exception {
        UrlHelperManager bean = ContainerTestSupport.lookup("UrlHelperManagerBean", UrlHelperManager.class);
        // A copy-on-write list, because the handler adds from server threads while the test thread
        // reads it.
        List<String> calls = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            calls.add(exchange.getRequestURI().toString());
            byte[] body = "cache cleared".getBytes(StandardCharsets.UTF_8);
            // Only /missing gets 404 and any other path gets 200; getPath leaves the query out of
            // this comparison.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            bean.callUrl(new String[] {base + "/missing", base + "/clear?cache=all"});
        } finally {
            server.stop(0);
        }
        assertEquals(2, calls.size());
        // The recorded URI keeps its query string, and the second request arrives after the failed
        // first.
        assertEquals("/clear?cache=all", calls.get(1));
    }
}
