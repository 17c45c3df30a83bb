package com.calvelia.activities.service;

import com.calvelia.activities.absence.AbsenceDialog;
import com.calvelia.activities.absence.PopupNotification;
import com.calvelia.activities.activity.ActivityManager;
import com.calvelia.activities.api.dto.EventDto;
import com.calvelia.activities.model.Activity;
import com.calvelia.activities.model.ActivityHistory;
import com.calvelia.activities.model.SubFocus;
import com.calvelia.activities.model.User;
import com.calvelia.activities.platform2.OsDetector;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.support.DayUtils;
import com.calvelia.activities.support.HostIdentity;
import com.calvelia.activities.support.TitleCleaner;
import com.calvelia.activities.support.UiUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Records what the user works on: samples the foreground window, keeps the idle, inactive and away state, asks what an
 * absence was, handles pauses and anticipated absences (presentation, meeting) and writes it all to the journal.
 */
public class ActivityService extends Service {

    private static final Logger logger = Logger.getLogger("ActivityService");
    private static final ActivityService instance = new ActivityService();
    /** Seconds between two samples */
    static final long SAMPLE_SECONDS = 1;
    /** An ongoing activity is written to the journal this often */
    static final long SAVE_MILLIS = 60_000;
    /** Seconds the absence dialog waits for an answer */
    static final long ABSENCE_DIALOG_SECONDS = 300;
    /** With inactive-warning, the user is told this many seconds before inactivity stops the recording */
    static final int INACTIVE_WARNING_SECONDS = 30;
    public static final char EVENT_PAUSE = 'P', EVENT_RESUME = 'R', EVENT_ABSENCE = 'A';

    private volatile boolean monitor = true;
    private volatile boolean simpleActivities;
    private volatile int inactiveTimeout = 180;
    private volatile boolean inactiveWarning = true;
    private volatile boolean ignoreAbsences;
    private volatile int absenceTimeout = 180;
    private volatile Map<String, String> customAbsences;
    private volatile Map<String, Integer> inactiveExclusions;
    private volatile boolean confirmWorkOnWeekend = true;
    private volatile int confirmWorkAfterMinutes = -1;
    private volatile int notifyAfterUninterruptedMinutes = -1;

    private ScheduledExecutorService executor;
    private volatile long lastLoopTime;
    private volatile long firstActivityTime = -1;
    private volatile boolean idle, inactive, away;
    private boolean inactiveWarned;
    private long awayStart = -1;
    private long activeSince = -1;
    private long lastSaved;
    private Activity current;
    private String browserUrl;
    private long pausedUntil = -1;
    private boolean automaticPause;
    private long absenceUntil = -1;
    private long weekendNoticeDay = -1, lateNoticeDay = -1;
    private boolean uninterruptedNoticed;

    private ActivityService() {
        super("Activity");
    }

    public static ActivityService getInstance() {
        return instance;
    }

    /** Stores the settings; runs inside the ServiceManager constructor, so it reads nothing else */
    public void configure(boolean initial, boolean monitor, boolean simpleActivities, int inactiveTimeoutSec,
            boolean inactiveWarning, boolean ignoreAbsences, int absenceTimeoutSec, Map customAbsences,
            Map inactiveExclusions, boolean confirmWorkOnWeekend, int confirmWorkAfterMinutes,
            int notifyAfterUninterruptedMinutes) {
        this.monitor = monitor;
        this.simpleActivities = simpleActivities;
        this.inactiveTimeout = inactiveTimeoutSec;
        this.inactiveWarning = inactiveWarning;
        this.ignoreAbsences = ignoreAbsences;
        this.absenceTimeout = absenceTimeoutSec;
        this.customAbsences = customAbsences == null ? null : new HashMap<String, String>(customAbsences);
        this.inactiveExclusions = inactiveExclusions == null ? null : new HashMap<String, Integer>(inactiveExclusions);
        this.confirmWorkOnWeekend = confirmWorkOnWeekend;
        this.confirmWorkAfterMinutes = confirmWorkAfterMinutes;
        this.notifyAfterUninterruptedMinutes = notifyAfterUninterruptedMinutes;
        if (!initial) {
            logger.info("Activity settings changed by the host configuration.");
        }
    }

    @Override
    protected void onStart() throws Exception {
        lastLoopTime = System.currentTimeMillis();
        executor = newScheduler("ActivityService");
        executor.scheduleWithFixedDelay(this::loop, SAMPLE_SECONDS, SAMPLE_SECONDS, TimeUnit.SECONDS);
        TrayIconManager.getInstance().updateMenu(-1, null, -1, false);
    }

    @Override
    protected void onStop() throws Exception {
        shutdown(executor);
        synchronized (this) {
            closeCurrent(System.currentTimeMillis());
        }
    }

    private void loop() {
        try {
            sample(System.currentTimeMillis());
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Problems while recording the activity.", e);
        }
    }

    /** One sample; on return from an absence asks what it was (outside the lock: the dialog waits for the user) */
    void sample(long now) {
        long[] absence = step(now);
        if (absence != null) {
            askAbsence(absence[0], absence[1]);
        }
    }

    /** The state machine of recording, idle, away and return; the absence's start and end on return */
    private synchronized long[] step(long now) {
        lastLoopTime = now;
        if (pausedUntil != -1 && now >= pausedUntil) {
            setPaused(-1, null, automaticPause, true);
        }
        if (absenceUntil != -1 && now >= absenceUntil) {
            endAbsence(now);
        }
        if (!monitor || isPaused() || absenceUntil != -1 || !isRecordedUser()) {
            closeCurrent(now);
            return null;
        }
        ActivityManager.Sample sample = ActivityManager.getInstance().getCurrent(now, !simpleActivities, true, true);
        long idleSeconds = Math.max(0, sample.idleMillis) / 1000;
        Integer excluded = inactiveExclusions == null || sample.application == null ? null : inactiveExclusions.get(sample.application);
        idle = idleSeconds >= inactiveTimeout;
        int limit = excluded != null ? excluded : inactiveTimeout;
        inactive = idleSeconds >= limit;
        boolean warn = inactiveWarning && !inactive && idleSeconds >= limit - INACTIVE_WARNING_SECONDS;
        if (warn && !inactiveWarned) {
            TrayIconManager.getInstance().showNotification(PopupNotification.PopupType.INACTIVE_WARNING,
                    TextUtils.getMessage("notification.inactive.title"), TextUtils.getMessage("notification.inactive.message"),
                    (int) (limit - idleSeconds) * 1000);
        }
        inactiveWarned = warn;
        if (inactive) {
            closeCurrent(now - sample.idleMillis);
            activeSince = -1;
            if (!away && idleSeconds >= absenceTimeout) {
                away = true;
                awayStart = now - sample.idleMillis;
                logger.log(Level.INFO, "Away since {0}.", new Date(awayStart));
            }
            return null;
        }
        long[] absence = away ? new long[]{awayStart, now - sample.idleMillis} : null;
        away = false;
        if (activeSince == -1) {
            activeSince = now;
            uninterruptedNoticed = false;
        }
        record(sample, now);
        notices(now);
        return absence;
    }

    private void record(ActivityManager.Sample sample, long now) {
        if (sample.application == null) {
            closeCurrent(now);
            return;
        }
        String title = simpleActivities ? null : sample.title;
        if (title != null && !ServiceManager.getInstance().isDetailedActivity(sample.application)) {
            title = TitleCleaner.cleanTitle(title);
        }
        if (current != null && Objects.equals(current.getIdentifier(), sample.application) && Objects.equals(current.getTitle(), title)) {
            current.setEndTime(new Date(now));
            if (now - lastSaved >= SAVE_MILLIS) {
                save(current);
            }
            return;
        }
        closeCurrent(now);
        current = new Activity(new Date(now), sample.application, title);
        current.setUrl(browserUrl);
        browserUrl = null;
        SubFocus subFocus = ServiceManager.getInstance().isFocus() ? FocusService.getInstance().getCurrentSubFocus() : null;
        if (subFocus != null && !subFocus.isPaused()) {
            current.setFocusId(subFocus.getFocusId());
            current.setSubFocusId(subFocus.getId());
        }
        if (firstActivityTime == -1 || !DayUtils.isSameDay(firstActivityTime, now)) {
            firstActivityTime = now;
        }
        save(current);
    }

    /** Ends the current activity at the given time and writes it */
    private void closeCurrent(long end) {
        if (current != null) {
            current.setEndTime(new Date(Math.max(end, current.getStartTime().getTime())));
            save(current);
            current = null;
        }
    }

    private void save(Activity activity) {
        User user = UserService.getInstance().getActiveUser();
        if (user == null) {
            return;
        }
        try {
            Activity copy = new Activity(activity.getStartTime(), activity.getIdentifier(), activity.getTitle());
            copy.setEndTime(activity.getEndTime());
            copy.setUrl(activity.getUrl());
            copy.setClassifier(activity.getClassifier());
            copy.setFocusId(activity.getFocusId());
            copy.setSubFocusId(activity.getSubFocusId());
            DatabaseService.getInstance().insertActivity(copy, user, null, null);
            lastSaved = System.currentTimeMillis();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problems while saving the activity.", e);
        }
    }

    /** The local user is recorded: not in ignore-users, and in only-users or its patterns when those are set */
    private boolean isRecordedUser() {
        ServiceManager manager = ServiceManager.getInstance();
        String user = TextUtils.stripAccents(System.getProperty("user.name", "").toLowerCase());
        if (manager.getIgnoreUsers().contains(user)) {
            return false;
        }
        if (manager.getOnlyUsers().isEmpty() && manager.getOnlyPatterns().isEmpty()) {
            return true;
        }
        return manager.getOnlyUsers().contains(user)
                || manager.getOnlyPatterns().stream().map(Pattern::pattern).anyMatch(p -> user.matches(p));
    }

    /** Back from an absence: asks what it was, unless absences are ignored or nobody sees the agent */
    private void askAbsence(long start, long end) {
        logger.log(Level.INFO, "Back after an absence from {0} to {1}.", new Object[]{new Date(start), new Date(end)});
        if (ignoreAbsences || ServiceManager.getInstance().isIncognito()) {
            return;
        }
        try {
            UiUtil.showDialogAndRun(parent -> new AbsenceDialog(this, parent, start, ABSENCE_DIALOG_SECONDS, customAbsences) {
                @Override
                protected boolean select(String msg, String key, String label, SubFocus subFocus) {
                    saveHistory(start, end, TextUtils.hasText(msg) ? msg : label, key, subFocus);
                    return true;
                }

                @Override
                protected void cancel() {
                    saveHistory(start, end, null, "CANCEL", null);
                }

                @Override
                protected void timeout() {
                    saveHistory(start, end, null, "TIMEOUT", null);
                }
            }.setVisible(true));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problems while asking for the absence.", e);
        }
    }

    private void saveHistory(long start, long end, String message, String classifier, SubFocus subFocus) {
        ActivityHistory history = new ActivityHistory();
        history.setStartTime(new Date(start));
        history.setEndTime(new Date(end));
        history.setMessage(message);
        history.setClassifier(classifier);
        if (subFocus != null) {
            history.setFocusId(subFocus.getFocusId());
            history.setSubFocusId(subFocus.getId());
        }
        try {
            DatabaseService.getInstance().saveHistory(history, false, UserService.getInstance().getActiveUser());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problems while saving the absence.", e);
        }
    }

    /** Pauses recording until the given time; -1 (or a past time) resumes. A pause is notified by its caller (AutoPauseService) */
    public synchronized void setPaused(long until, String message, boolean automatic, boolean notifyResume) {
        long now = System.currentTimeMillis();
        if (until > now) {
            closeCurrent(now);
            pausedUntil = until;
            automaticPause = automatic;
            queueEvent(EVENT_PAUSE, "until", until, "message", message, "automatic", automatic);
        } else if (pausedUntil != -1 || absenceUntil != -1) {
            pausedUntil = -1;
            absenceUntil = -1;
            queueEvent(EVENT_RESUME, "automatic", automatic);
            if (notifyResume) {
                notifyPauseState();
            }
        }
    }

    public boolean isPaused() {
        return pausedUntil != -1 && pausedUntil > System.currentTimeMillis();
    }

    /** Shows the pause state in the tray menu and in a notification */
    public void notifyPauseState() {
        TrayIconManager tray = TrayIconManager.getInstance();
        if (isPaused()) {
            tray.updateMenu(pausedUntil, null, -1, automaticPause);
            tray.showNotification(PopupNotification.PopupType.PAUSE, TextUtils.getMessage("menu.pause"),
                    TextUtils.getMessage(automaticPause ? "menu.pause.status.auto" : "menu.pause.status", new Date(pausedUntil)), 5000);
        } else {
            tray.updateMenu(-1, null, -1, false);
            tray.showNotification(PopupNotification.PopupType.RESUME, TextUtils.getMessage("menu.resume"),
                    TextUtils.getMessage("menu.resumed.status"), 5000);
        }
    }

    /** A presentation or meeting until the given time: not recorded, not asked as an absence */
    public synchronized void startAbsence(long until, String type, String message, SubFocus subFocus) {
        long now = System.currentTimeMillis();
        closeCurrent(now);
        absenceUntil = until;
        queueEvent(EVENT_ABSENCE, "type", type, "until", until, "message", message,
                "focusId", subFocus == null ? null : subFocus.getFocusId(), "subFocusId", subFocus == null ? null : subFocus.getId());
    }

    private void endAbsence(long now) {
        absenceUntil = -1;
        queueEvent(EVENT_RESUME, "automatic", true);
        TrayIconManager.getInstance().updateMenu(-1, null, -1, false);
    }

    private void queueEvent(char type, Object... keysAndValues) {
        Map<String, Object> payload = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                payload.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        EventDto event = new EventDto();
        event.setTimestamp(new Date());
        event.setType(type);
        event.setOs(OsDetector.getOsCode());
        event.setHostIdentifier(HostIdentity.getIdentifier());
        event.setPayload(payload);
        try {
            DatabaseService.getInstance().insertEvent(event);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problems while saving the event.", e);
        }
    }

    /** Weekend, after-hours and long-work notices, once each */
    private void notices(long now) {
        if (ServiceManager.getInstance().isIncognito()) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        long day = (now + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 86_400_000L; // the local day
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        if (confirmWorkOnWeekend && weekendNoticeDay != day && (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY)) {
            weekendNoticeDay = day;
            notice("notification.work.weekend");
        }
        int minuteOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        if (confirmWorkAfterMinutes >= 0 && lateNoticeDay != day && minuteOfDay >= confirmWorkAfterMinutes) {
            lateNoticeDay = day;
            notice("notification.work.late");
        }
        if (notifyAfterUninterruptedMinutes > 0 && !uninterruptedNoticed
                && now - activeSince >= notifyAfterUninterruptedMinutes * 60_000L) {
            uninterruptedNoticed = true;
            notice("notification.work.uninterrupted");
        }
    }

    private void notice(String key) {
        TrayIconManager.getInstance().showNotification(PopupNotification.PopupType.OTHER,
                TextUtils.getMessage(key + ".title"), TextUtils.getMessage(key + ".message"), 10000);
    }

    /** A browser told the address of its active tab: it goes on the current (or next) activity */
    public synchronized void setBrowserUrl(String url) {
        if (current != null) {
            current.setUrl(url);
            save(current);
        } else {
            browserUrl = url;
        }
    }

    /** What the current activity's page is about (a video's channel) */
    public synchronized void setClassifier(String classifier) {
        if (current != null) {
            current.setClassifier(classifier);
            save(current);
        }
    }

    /** The activity being recorded, null when none */
    public synchronized Activity getCurrentActivity() {
        return current;
    }

    /** Samples again now; the tray menu follows a change of the focuses */
    public void refresh() {
        ScheduledExecutorService running = executor;
        if (running != null && isStarted()) {
            running.execute(this::loop);
            if (absenceUntil == -1) {
                TrayIconManager.getInstance().updateMenu(isPaused() ? pausedUntil : -1, null, -1, automaticPause);
            }
        }
    }

    public boolean isIdle() {
        return idle;
    }

    public boolean isInactive() {
        return inactive;
    }

    public boolean isAway() {
        return away;
    }

    public long getLastLoopTime() {
        return lastLoopTime;
    }

    public void setLastLoopTime(long lastLoopTime) {
        this.lastLoopTime = lastLoopTime;
    }

    /** The time of today's first activity, -1 if none yet */
    public long getFirstActivityTime() {
        long first = firstActivityTime;
        return first != -1 && DayUtils.isSameDay(first, System.currentTimeMillis()) ? first : -1;
    }

    public void setFirstActivity(long time) {
        this.firstActivityTime = time;
    }
}
