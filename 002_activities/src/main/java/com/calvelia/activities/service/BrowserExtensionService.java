package com.calvelia.activities.service;

import com.calvelia.activities.model.Activity;
import com.calvelia.activities.support.ConfigStore;
import com.calvelia.activities.support.EmbedResolver;
import com.calvelia.activities.support.Json;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The local endpoint of the browser extensions: they POST the active tab ({"url": ..., "title": ...}) to
 * http://127.0.0.1:&lt;browser-extensions.port&gt;/tab; the address goes on the current browser activity, classified
 * by the domain classifiers that support it.
 */
public class BrowserExtensionService extends Service {

    private static final Logger logger = Logger.getLogger("BrowserExtensionService");
    private static final BrowserExtensionService instance = new BrowserExtensionService();
    public static final int DEFAULT_PORT = 47821;

    private HttpServer server;

    private BrowserExtensionService() {
        super("BrowserExtension");
    }

    public static BrowserExtensionService getInstance() {
        return instance;
    }

    @Override
    protected void onStart() throws Exception {
        int port = Integer.parseInt(ConfigStore.getValue("browser-extensions.port", String.valueOf(DEFAULT_PORT)));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tab", this::tab);
        server.start();
        logger.log(Level.INFO, "Browser extensions reach the agent at http://127.0.0.1:{0}/tab", String.valueOf(port));
    }

    @Override
    protected void onStop() throws Exception {
        server.stop(0);
    }

    private void tab(HttpExchange exchange) throws IOException {
        int status = 405;
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<?, ?> tab = null;
            try {
                tab = Json.fromJson(body, Map.class);
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "Not a tab: {0}", body);
            }
            Object url = tab == null ? null : tab.get("url");
            status = url == null ? 400 : 204;
            if (url != null) {
                ActivityService.getInstance().setBrowserUrl(url.toString());
                if (EmbedResolver.supports(url.toString())) {
                    classify(url.toString());
                }
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** The author behind an embedded page (a video's channel) becomes the activity's classifier */
    private void classify(String url) {
        new Thread(() -> {
            String author = EmbedResolver.resolve(url, url);
            Activity current = ActivityService.getInstance().getCurrentActivity();
            if (author != null && current != null && url.equals(current.getUrl())) {
                ActivityService.getInstance().setClassifier(author);
            }
        }, "EmbedResolver").start();
    }
}
