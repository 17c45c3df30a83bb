package com.calvelia.activities.service.database.impl.prevayler;

import com.calvelia.activities.model.Activity;
import com.calvelia.activities.model.ActivityHistory;
import com.calvelia.activities.model.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The journal's prevalent system: the events to send, the users and each user's activities and absence history.
 */
public class Root implements Serializable {

    private List<PrevaylerEventDto> events;
    private Map<String, User> users;
    private Map<String, UserData> userData;

    public Root() {
        initCollections();
    }

    /** XStream skips constructors: called after a snapshot is read */
    public void initCollections() {
        if (events == null) {
            events = new ArrayList<>();
        }
        if (users == null) {
            users = new LinkedHashMap<>();
        }
        if (userData == null) {
            userData = new LinkedHashMap<>();
        }
        userData.values().forEach(UserData::initCollections);
    }

    public synchronized List<PrevaylerEventDto> getNotSyncedEvents(int limit) {
        return new ArrayList<>(events.subList(0, Math.min(limit, events.size())));
    }

    /** A copy of the user's data (empty for an unknown user): reading changes nothing */
    public synchronized UserData getByUser(String user) {
        UserData copy = new UserData();
        UserData data = userData.get(user);
        if (data != null) {
            copy.activities.addAll(data.activities);
            copy.history.addAll(data.history);
        }
        return copy;
    }

    List<PrevaylerEventDto> events() {
        return events;
    }

    Map<String, User> users() {
        return users;
    }

    Map<String, UserData> allUserData() {
        return userData;
    }

    UserData userData(String user) {
        return userData.computeIfAbsent(user, u -> new UserData());
    }

    public static class UserData implements Serializable {
        private List<Activity> activities = new ArrayList<>();
        private List<ActivityHistory> history = new ArrayList<>();

        void initCollections() {
            if (activities == null) {
                activities = new ArrayList<>();
            }
            if (history == null) {
                history = new ArrayList<>();
            }
        }

        public List<Activity> getNotSyncedActivities(int limit) {
            return activities.stream().filter(a -> a.getSentTimestamp() == null).limit(limit).collect(Collectors.toList());
        }

        public List<ActivityHistory> getNotSyncedHistory(int limit) {
            return history.stream().filter(h -> h.getApiId() == null).limit(limit).collect(Collectors.toList());
        }

        List<Activity> activities() {
            return activities;
        }

        List<ActivityHistory> history() {
            return history;
        }
    }
}
