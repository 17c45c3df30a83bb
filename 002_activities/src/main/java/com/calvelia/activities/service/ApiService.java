package com.calvelia.activities.service;

import com.calvelia.activities.api.dto.AutoLockDto;
import com.calvelia.activities.api.dto.AutoLockRequestDto;
import com.calvelia.activities.api.dto.EventDto;
import com.calvelia.activities.api.dto.HostConfigDto;
import com.calvelia.activities.api.dto.blocker.BlockerDto;
import com.calvelia.activities.api.dto.focus.FocusDto;
import com.calvelia.activities.model.Activity;
import com.calvelia.activities.model.ActivityHistory;
import com.calvelia.activities.model.User;
import com.calvelia.activities.platform2.DataDirectory;
import com.calvelia.activities.platform2.FileUtils;
import com.calvelia.activities.platform2.OsDetector;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.support.ConfigStore;
import com.calvelia.activities.support.HostIdentity;
import com.calvelia.activities.support.Json;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Client of the Activities API: sign-in, host configuration, focuses, auto-lock, blocker list, and the journal's
 * events, activities and history. Base URL and api-key come from the configuration (api-url, api-key).
 */
public class ApiService extends Service {

    private static final Logger logger = Logger.getLogger("ApiService");
    private static final ApiService instance = new ApiService();
    public static final String DEFAULT_URL = "https://api.vendor.example/api/v1";
    /** Returned by {@link #fetchFocuses(boolean)} when the focus list did not change */
    public static final List<FocusDto> emptyFocuses = Collections.unmodifiableList(new ArrayList<>());
    private static final String CLIENT_AUTH = "Basic "
            + Base64.getEncoder().encodeToString("CLIENT_ID:CLIENT_SECRET".getBytes(StandardCharsets.UTF_8));

    private volatile User authUser;

    private ApiService() {
        super("Api");
    }

    public static ApiService getInstance() {
        return instance;
    }

    @Override
    protected void onStart() throws Exception {
        logger.info(() -> "Activities API at " + baseUrl());
    }

    @Override
    protected void onStop() throws Exception {
        authUser = null;
    }

    private static String baseUrl() {
        return ConfigStore.getValue("api-url", DEFAULT_URL);
    }

    /** Signs the user in (token and refresh token land on the user), who the next calls are made for; false for wrong credentials */
    public boolean login(User user, char[] password) throws Exception {
        boolean signedIn = requestToken(user, "grant_type=password&scope=read&username=" + encode(user.getUser())
                + "&password=" + encode(new String(password)));
        if (signedIn) {
            configureAuth(user);
        }
        return signedIn;
    }

    private boolean requestToken(User user, String form) throws Exception {
        Response response = call("POST", "/oauth/token", form, "application/x-www-form-urlencoded", CLIENT_AUTH, null);
        if (response.status == 400 || response.status == 401) {
            user.setToken(null);
            return false;
        }
        Map<?, ?> token = Json.fromJson(response.ok(), Map.class);
        user.setToken((String) token.get("access_token"));
        user.setRefreshToken((String) token.get("refresh_token"));
        return user.getToken() != null;
    }

    /** The user whose token the following calls carry */
    public void configureAuth(User user) {
        this.authUser = user;
    }

    /** The focuses; {@link #emptyFocuses} when unchanged; null when the account has none */
    public List<FocusDto> fetchFocuses(boolean removeLocks) throws Exception {
        File etagFile = new File(DataDirectory.getPath() + "/focus", ".etag");
        String etag = !removeLocks && etagFile.exists() ? new String(java.nio.file.Files.readAllBytes(etagFile.toPath())) : null;
        Response response = call("GET", "/focus?force=" + removeLocks, null, null, null, etag);
        if (response.status == HttpURLConnection.HTTP_NOT_MODIFIED) {
            return emptyFocuses;
        }
        if (response.status == HttpURLConnection.HTTP_NO_CONTENT) {
            etagFile.delete();
            return null;
        }
        List<FocusDto> focuses = Json.fromJson(response.ok(), new TypeToken<List<FocusDto>>() {}.getType());
        focuses.stream().filter(f -> f.getSubFocuses() == null).forEach(f -> f.setSubFocuses(new ArrayList<>()));
        if (response.etag != null) {
            etagFile.getParentFile().mkdirs();
            FileUtils.writeString(etagFile, response.etag);
        }
        return focuses;
    }

    /** The auto-lock schedule; null when auto-lock is off */
    public AutoLockDto fetchAutoLock(AutoLockDto current) throws Exception {
        Response response = call("GET", "/host/autolock", null, null, null, null);
        if (response.status == HttpURLConnection.HTTP_NOT_MODIFIED) {
            return current;
        }
        if (response.status == HttpURLConnection.HTTP_NO_CONTENT) {
            return null;
        }
        return Json.fromJson(response.ok(), AutoLockDto.class);
    }

    /** Asks to unlock ("UNLOCK"), for time until "HH:mm" or for a number of minutes */
    public void requestAutoLock(String schedule, String message) throws Exception {
        AutoLockRequestDto request = new AutoLockRequestDto();
        request.setSchedule(schedule);
        request.setMessage(message);
        call("POST", "/host/autolock/request", Json.toJson(request), "application/json", null, null).ok();
    }

    /** Tells the server that the user's activities end now (the desktop was locked) */
    public void sendFinishEvent() throws Exception {
        EventDto event = new EventDto();
        event.setTimestamp(new Date());
        event.setType('F');
        event.setOs(OsDetector.getOsCode());
        event.setHostIdentifier(HostIdentity.getIdentifier());
        event.setPayload(new HashMap<>());
        sendEvents(Collections.singletonList(event));
    }

    public void sendEvents(List<EventDto> events) throws Exception {
        call("POST", "/event", Json.toJson(events), "application/json", null, null).ok();
    }

    public void sendActivities(List<Activity> activities) throws Exception {
        call("POST", "/activity", Json.toJson(activities), "application/json", null, null).ok();
    }

    /** Sends a new history entry (or an update of one the server has); returns the server's id */
    public Long sendHistory(ActivityHistory history) throws Exception {
        boolean update = history.getApiId() != null;
        Response response = call(update ? "PUT" : "POST", "/activity/history" + (update ? "/" + history.getApiId() : ""),
                Json.toJson(history), "application/json", null, null);
        Map<?, ?> saved = Json.fromJson(response.ok(), Map.class);
        return ((Number) saved.get("apiId")).longValue();
    }

    /** The host configuration; null when it still has the given hash */
    public HostConfigDto fetchHostConfig(String configHash) throws Exception {
        Response response = call("GET", "/host/configuration", null, null, null, null, "config-hash", configHash);
        if (response.status == HttpURLConnection.HTTP_NOT_MODIFIED) {
            return null;
        }
        return Json.fromJson(response.ok(), HostConfigDto.class);
    }

    /** What this host blocks; null when nothing */
    public BlockerDto fetchBlocker() throws Exception {
        Response response = call("GET", "/blocker", null, null, null, null);
        if (response.status == HttpURLConnection.HTTP_NO_CONTENT) {
            return null;
        }
        return Json.fromJson(response.ok(), BlockerDto.class);
    }

    private Response call(String method, String path, String body, String contentType, String authorization,
            String etag, String... extraHeaders) throws Exception {
        Response response = send(method, path, body, contentType, authorization, etag, extraHeaders);
        User user = authUser;
        if (response.status == HttpURLConnection.HTTP_UNAUTHORIZED && authorization == null && user != null
                && user.getRefreshToken() != null
                && requestToken(user, "grant_type=refresh_token&refresh_token=" + encode(user.getRefreshToken()))) {
            response = send(method, path, body, contentType, null, etag, extraHeaders);
        }
        return response;
    }

    private Response send(String method, String path, String body, String contentType, String authorization,
            String etag, String... extraHeaders) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("api-key", ConfigStore.getValue("api-key", ""));
        connection.setRequestProperty("identifier", HostIdentity.getIdentifier());
        connection.setRequestProperty("install-identifier", ConfigStore.getValue("installation-identification", ""));
        connection.setRequestProperty("hostname", HostIdentity.getHostName());
        User user = authUser;
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        } else if (user != null && user.getToken() != null) {
            connection.setRequestProperty("Authorization", "Bearer " + user.getToken());
        }
        if (etag != null) {
            connection.setRequestProperty("If-None-Match", etag);
        }
        for (int i = 0; i + 1 < extraHeaders.length; i += 2) {
            if (extraHeaders[i + 1] != null) {
                connection.setRequestProperty(extraHeaders[i], extraHeaders[i + 1]);
            }
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Response response = new Response();
        response.status = connection.getResponseCode();
        response.etag = connection.getHeaderField("ETag");
        InputStream in = response.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        response.body = in == null ? "" : new String(FileUtils.readBytes(in), StandardCharsets.UTF_8);
        connection.disconnect();
        return response;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static final class Response {
        int status;
        String etag;
        String body;

        /** The body of a successful (2xx) answer */
        String ok() throws IOException {
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + (TextUtils.hasText(body) ? ": " + body : ""));
            }
            return body;
        }
    }
}
