package com.calvelia.activities.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.calvelia.activities.TestWindows;
import com.calvelia.activities.model.Activity;
import com.calvelia.activities.model.ActivityHistory;
import com.calvelia.activities.model.User;
import com.calvelia.activities.support.ConfigStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Needs a display with the XScreenSaver extension and xdotool (xvfb-run). */
class ActivityServiceTest {

    private static final String RUN = String.valueOf(System.nanoTime());
    private static JFrame frame;
    private final ActivityService service = ActivityService.getInstance();

    @BeforeAll
    static void showAWindowWithTheInputFocus() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        ServiceManager.getInstance();
        DatabaseService.getInstance().startService();
        UserService.getInstance().startService();
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame("alpha " + RUN);
            frame.setSize(300, 200);
            frame.setVisible(true);
        });
    }

    @AfterAll
    static void stop() throws Exception {
        if (frame != null) {
            SwingUtilities.invokeAndWait(frame::dispose);
            UserService.getInstance().stopService();
            DatabaseService.getInstance().stopService();
        }
    }

    private static void xdotool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    /** The test window gets the input focus and the user is active */
    private void configure(int inactiveSeconds, int absenceSeconds) throws Exception {
        service.configure(false, true, false, inactiveSeconds, false, false, absenceSeconds, null, null, false, -1, -1);
        Thread.sleep(300);
        xdotool("search", "--name", RUN + "$", "windowfocus");
        xdotool("mousemove_relative", "1", "1");
    }

    private List<String> recordedTitles() throws Exception {
        User user = UserService.getInstance().getActiveUser();
        return DatabaseService.getInstance().getActivities(user, 10_000).stream().map(Activity::getTitle)
                .filter(t -> t != null && t.endsWith(RUN)).collect(Collectors.toList());
    }

    @Test
    void aTitleChangeStartsANewActivity() throws Exception {
        configure(600, 900);
        service.sample(System.currentTimeMillis());
        assertEquals("alpha " + RUN, service.getCurrentActivity().getTitle());
        assertEquals("java", service.getCurrentActivity().getIdentifier());

        SwingUtilities.invokeAndWait(() -> frame.setTitle("beta " + RUN));
        Thread.sleep(300);
        service.sample(System.currentTimeMillis());

        assertEquals("beta " + RUN, service.getCurrentActivity().getTitle());
        assertTrue(recordedTitles().containsAll(List.of("alpha " + RUN, "beta " + RUN)));
    }

    @Test
    void aUrlPostedByTheBrowserExtensionLandsOnTheCurrentActivity() throws Exception {
        configure(600, 900);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("currentDir", Files.createTempDirectory("install").toString());
        Files.writeString(Path.of(System.getProperty("currentDir"), "config.properties"),
                "browser-extensions.port=" + port + "\n");
        ConfigStore.load();
        BrowserExtensionService.getInstance().startService();
        try {
            service.sample(System.currentTimeMillis());
            assertEquals(400, postTab(port, "{\"url\": broken"));
            assertEquals(204, postTab(port, "{\"url\":\"https://docs.example.org/" + RUN + "\",\"title\":\"Docs\"}"));

            assertEquals("https://docs.example.org/" + RUN, service.getCurrentActivity().getUrl());
            User user = UserService.getInstance().getActiveUser();
            assertTrue(DatabaseService.getInstance().getActivities(user, 10_000).stream()
                    .anyMatch(a -> ("https://docs.example.org/" + RUN).equals(a.getUrl())));
        } finally {
            BrowserExtensionService.getInstance().stopService();
        }
    }

    private static int postTab(int port, String body) throws Exception {
        HttpURLConnection tab = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/tab").openConnection();
        tab.setRequestMethod("POST");
        tab.setDoOutput(true);
        tab.getOutputStream().write(body.getBytes());
        return tab.getResponseCode();
    }

    @Test
    void aPauseOrAnIgnoredUserRecordsNothing() throws Exception {
        configure(600, 900);
        service.setPaused(System.currentTimeMillis() + 60_000, "lunch", false, false);
        assertTrue(service.isPaused());
        service.sample(System.currentTimeMillis());
        assertNull(service.getCurrentActivity());
        assertTrue(DatabaseService.getInstance().getEvents(10_000).stream()
                .anyMatch(e -> e.getType() == ActivityService.EVENT_PAUSE && "lunch".equals(e.getPayload().get("message"))));

        service.setPaused(-1, null, false, false);
        service.sample(System.currentTimeMillis());
        assertNotNull(service.getCurrentActivity());

        String user = System.getProperty("user.name").toLowerCase();
        ServiceManager.getInstance().getIgnoreUsers().add(user);
        try {
            service.sample(System.currentTimeMillis());
            assertNull(service.getCurrentActivity());
        } finally {
            ServiceManager.getInstance().getIgnoreUsers().remove(user);
        }
    }

    @Test
    void idleBecomesInactiveThenAwayAndTheReturnAsksWhatTheAbsenceWas() throws Exception {
        configure(1, 2);
        Thread.sleep(1_300);
        service.sample(System.currentTimeMillis());
        assertTrue(service.isIdle() && service.isInactive());
        assertFalse(service.isAway());
        Thread.sleep(1_200);
        service.sample(System.currentTimeMillis());
        assertTrue(service.isAway());
        long awayFrom = System.currentTimeMillis() - 3_000;

        xdotool("mousemove_relative", "1", "1");
        Thread returning = new Thread(() -> service.sample(System.currentTimeMillis()));
        returning.start();
        assertTrue(TestWindows.click("Nothing to record"), "the absence dialog opens");
        returning.join(10_000);

        assertFalse(service.isAway());
        List<ActivityHistory> history = DatabaseService.getInstance().getActivityHistory(UserService.getInstance().getActiveUser(), 10_000);
        assertTrue(history.stream().anyMatch(h -> "CANCEL".equals(h.getClassifier()) && h.getStartTime().getTime() >= awayFrom));
    }
}
