package com.calvelia.activities;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import com.calvelia.activities.service.ApiService;
import com.calvelia.activities.support.ConfigStore;

/** The stand-in API (stubs/ApiServer.java) on a free loopback port, with a copy of the sample data. */
public final class StandInApi implements AutoCloseable {

    public final Path data;
    public final int port;
    private Process process;

    public StandInApi(Path dir) throws Exception {
        data = dir.resolve("api-data");
        try (Stream<Path> files = Files.walk(Path.of("stubs/data"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(Path.of("stubs/data").relativize(file).toString()));
            }
        }
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        start();
    }

    public String url() {
        return "http://127.0.0.1:" + port + "/api/v1";
    }

    /** The agent's configuration points at this stand-in with the sample account's api-key, signed out */
    public void configureAgent(Path installDir) throws IOException {
        Files.writeString(installDir.resolve("config.properties"), "api-url=" + url() + "\napi-key=key-acme-1\n");
        System.setProperty("currentDir", installDir.toString());
        ConfigStore.load();
        ApiService.getInstance().configureAuth(null);
    }

    public void start() throws Exception {
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/ApiServer.java",
                String.valueOf(port), data.toString()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(data.resolve("server.log").toFile())).start();
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the stand-in API did not start");
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /** What the stand-in received and appended to received/&lt;name&gt;.jsonl */
    public String received(String name) throws IOException {
        Path file = data.resolve("received").resolve(name + ".jsonl");
        return Files.exists(file) ? Files.readString(file) : "";
    }

    @Override
    public void close() throws InterruptedException {
        stop();
    }
}
