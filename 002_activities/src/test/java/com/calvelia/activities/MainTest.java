package com.calvelia.activities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @Test
    void secondStartExitsAndTheUpdatersShutdownFileStopsTheAgent(@TempDir Path dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        Path install = Files.createDirectories(dir.resolve("install"));
        Files.writeString(install.resolve("config.properties"), "api-url=http://127.0.0.1:9/api/v1\nincognito=true\n");
        Path health = dir.resolve("home/.local/share/.calvelia/.activities/.health");

        Process agent = start(dir, install);
        try {
            for (int i = 0; i < 300 && !Files.exists(health); i++) {
                Thread.sleep(100);
            }
            assertTrue(Files.exists(health), "the agent runs");

            Process second = start(dir, install);
            assertTrue(second.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, second.exitValue());
            assertTrue(agent.isAlive());

            Files.writeString(install.resolve(".shutdown"), "updater\n");
            assertTrue(agent.waitFor(30, TimeUnit.SECONDS), "the agent stops");
            assertEquals(0, agent.exitValue());
        } finally {
            agent.destroyForcibly();
        }
    }

    private static Process start(Path dir, Path install) throws Exception {
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + dir.resolve("home"), "-DcurrentDir=" + install,
                "-cp", System.getProperty("java.class.path"), Main.class.getName())
                .redirectErrorStream(true).redirectOutput(dir.resolve("agent.log").toFile()).start();
    }
}
