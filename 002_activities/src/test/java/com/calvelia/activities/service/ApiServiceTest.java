package com.calvelia.activities.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.calvelia.activities.StandInApi;
import com.calvelia.activities.api.dto.AutoLockDto;
import com.calvelia.activities.api.dto.focus.FocusDto;
import com.calvelia.activities.model.User;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiServiceTest {

    @TempDir
    static Path dir;
    private static StandInApi standIn;
    private final ApiService api = ApiService.getInstance();

    @BeforeAll
    static void startTheStandIn() throws Exception {
        standIn = new StandInApi(dir);
        standIn.configureAgent(dir);
    }

    @AfterAll
    static void stopTheStandIn() throws Exception {
        standIn.close();
    }

    @Test
    void signInWithAGoodAndABadPassword() throws Exception {
        User alice = new User("alice");
        assertTrue(api.login(alice, "alice-password".toCharArray()));
        assertEquals(36, alice.getToken().length());

        User intruder = new User("alice");
        assertFalse(api.login(intruder, "guess".toCharArray()));
        assertNull(intruder.getToken());
    }

    @Test
    void focusesChangedUnchangedAndNone() throws Exception {
        Files.writeString(standIn.data.resolve("focuses.json"), "[{\"id\":3,\"name\":\"Sales\"}]");
        List<FocusDto> focuses = api.fetchFocuses(true);
        assertEquals("Sales", focuses.get(0).getName());
        assertTrue(focuses.get(0).getSubFocuses().isEmpty());

        assertSame(ApiService.emptyFocuses, api.fetchFocuses(false));

        Files.writeString(standIn.data.resolve("focuses.json"), "[{\"id\":4,\"name\":\"Support\",\"subFocuses\":[]}]");
        assertEquals("Support", api.fetchFocuses(false).get(0).getName());

        Files.delete(standIn.data.resolve("focuses.json"));
        assertNull(api.fetchFocuses(false));
    }

    @Test
    void autoLockOffAndOn() throws Exception {
        Files.deleteIfExists(standIn.data.resolve("autolock.json"));
        assertNull(api.fetchAutoLock(null));

        Files.writeString(standIn.data.resolve("autolock.json"), "{\"locks\":[0,0,0,0,0,0,0],\"schedules\":[\"18:00\"],\"slowDelay\":120}");
        AutoLockDto autoLock = api.fetchAutoLock(null);
        assertEquals(List.of("18:00"), autoLock.getSchedules());
        assertEquals(120, autoLock.getSlowDelay());
    }

    @Test
    void anUnlockRequestReachesTheServer() throws Exception {
        api.requestAutoLock("UNLOCK", "deadline today");
        assertTrue(standIn.received("autolock-requests").contains("{\"schedule\":\"UNLOCK\",\"message\":\"deadline today\"}"));
    }
}
