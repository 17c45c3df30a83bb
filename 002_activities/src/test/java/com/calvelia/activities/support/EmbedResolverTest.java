package com.calvelia.activities.support;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

class EmbedResolverTest {

    @Test
    void anAuthorTheProviderDoesNotKnowIsNone() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String template = "http://127.0.0.1:" + server.getAddress().getPort() + "/oembed?id=%s";
            EmbedResolver.loadProviders(Map.of("videos", "OEmbed|.*v=(\\w+).*|" + template + "|.*videos\\.example.*"));
            String url = "https://videos.example/watch?v=abc";
            assertTrue(EmbedResolver.supports(url));
            assertNull(EmbedResolver.resolve(url, url));
        } finally {
            server.stop(0);
            EmbedResolver.loadProviders(null);
        }
    }
}
