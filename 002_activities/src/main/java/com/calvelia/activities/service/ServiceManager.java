/*
 * Reads the application settings once, in the private constructor of an eagerly created singleton,
 * and turns them into flags, user filters and an ordered list of services. The list begins with
 * the health, database, API and user services. Optional services follow as their flags allow, and
 * the constructor then configures ActivityService and the embed providers from either separate
 * stored settings or one custom-data map. start launches the services in list order and logs how
 * long each took; stop halts them in reverse order, logging failures and carrying on. Several
 * getters report a feature on only when monitor is also on.
 */
package com.calvelia.activities.service;

import com.calvelia.activities.AppConfig;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.support.ConfigStore;
import com.calvelia.activities.support.EmbedResolver;
import com.calvelia.activities.support.NumberUtils;
import com.calvelia.activities.support.SerializationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Gerenciador de serviços de aplicação.
 */
public final class ServiceManager {

    private final static Logger logger = Logger.getLogger("ServiceManager");
    private final static ServiceManager instance = new ServiceManager();
    /**
     * Assigned first in the constructor, so the isIncognito calls later in that constructor read
     * the stored value.
     */
    private final boolean incognito;
    private final boolean monitor;
    private final boolean simpleActivities;
    private final boolean identifierByUser;
    private final boolean ignoreAbsences;
    private final boolean notifications;
    private final boolean inactiveWarning;
    private final boolean pause;
    private final boolean anticipate;
    private final boolean autoPause;
    private final boolean detailedActivities;
    /**
     * Identifiers whose activity is recorded in detail; null when none were given.
     */
    private Map<String, String> detailedIdentifiers;
    private final boolean autolock;
    /**
     * Set only when autolock is on, from a stored value that defaults to 240; null otherwise.
     */
    private Integer autolockRequestMax;
    /**
     * Stays null unless the stored start-of-day value is an integer.
     */
    private Integer startOfDayMinutes;
    private final boolean focus;
    private final boolean blocker;
    private final Set<String> adminUsers;
    private final Set<String> ignoreUsers;
    private final Set<String> onlyUsers;
    /**
     * Built from only-users entries that carry the "regex:" prefix.
     */
    private final Set<Pattern> onlyPatterns;
    /**
     * Registration order: start follows it and stop reverses it.
     */
    private final List<Service> services = new ArrayList<>();

    /**
     * Construtor padrão
     */
    private ServiceManager() {
        // Settings are read only here, so later changes in the store do not reach these final
        // fields.
        incognito = Boolean.parseBoolean(ConfigStore.getStoredValue("incognito", "false"));
        monitor = Boolean.parseBoolean(ConfigStore.getStoredValue("monitor", "true"));
        simpleActivities = Boolean.parseBoolean(ConfigStore.getStoredValue("simple-activities", "false"));
        identifierByUser = Boolean.parseBoolean(ConfigStore.getValue("identifier-by-user", "false"));
        ignoreAbsences = Boolean.parseBoolean(ConfigStore.getValue("ignore-absences", "false"));
        notifications = Boolean.parseBoolean(ConfigStore.getStoredValue("notifications", "true"));
        inactiveWarning = Boolean.parseBoolean(ConfigStore.getStoredValue("inactive-warning", "true"));
        pause = Boolean.parseBoolean(ConfigStore.getStoredValue("pause", "true"));
        anticipate = Boolean.parseBoolean(ConfigStore.getStoredValue("anticipate", "true"));
        autoPause = Boolean.parseBoolean(ConfigStore.getStoredValue("auto-pause", "false"));
        detailedActivities = Boolean.parseBoolean(ConfigStore.getValue("detailed-activities", "false"));
        // Entries are split on ";", then trimmed, lower-cased and passed through stripAccents; "
        // Ana ;BOB" yields "ana" and "bob". An empty setting splits into one empty string, which
        // this loop adds, while the only-users loop skips empties.
        String[] au = ConfigStore.getValue("admin-users", "").split(";");
        adminUsers = new HashSet<>();
        for (String u : au) {
            this.adminUsers.add(TextUtils.stripAccents(u.trim().toLowerCase()));
        }
        au = ConfigStore.getValue("ignore-users", "").split(";");
        ignoreUsers = new HashSet<>();
        for (String u : au) {
            this.ignoreUsers.add(TextUtils.stripAccents(u.trim().toLowerCase()));
        }
        au = ConfigStore.getValue("only-users", "").split(";");
        onlyUsers = new HashSet<>();
        onlyPatterns = new HashSet<>();
        for (String u : au) {
            String aux = TextUtils.stripAccents(u.trim().toLowerCase());
            if (!aux.isEmpty()) {
                // The prefix is tested on the normalized text, but the pattern is compiled from
                // the trimmed original after its 6-character prefix, so case is kept:
                // "regex:^Ana.*" compiles "^Ana.*". A pattern that fails to compile is dropped
                // without a log entry.
                if (aux.startsWith("regex:")) {
                    try {
                        onlyPatterns.add(Pattern.compile(u.trim().substring(6)));
                    } catch (PatternSyntaxException ex) {
                    }
                } else {
                    onlyUsers.add(aux);
                }
            }
        }
        // The four core services are registered first in every configuration, so they start before
        // and stop after all optional ones.
        this.services.add(HealthMonitorService.getInstance());
        this.services.add(DatabaseService.getInstance());
        this.services.add(ApiService.getInstance());
        this.services.add(UserService.getInstance());
        autolock = Boolean.parseBoolean(ConfigStore.getStoredValue("autolock", "false"));
        if (autolock) {
            // Integer.valueOf throws NumberFormatException on a non-numeric stored value, which
            // aborts the constructor.
            this.setAutolockRequestMax(Integer.valueOf(ConfigStore.getStoredValue("autolock-request-max", "240")));
        }
        String aux = ConfigStore.getStoredValue("start-of-day-in-minutes");
        if (NumberUtils.isInteger(aux)) {
            setStartOfDayMinutes(Integer.valueOf(aux));
        }
        focus = Boolean.parseBoolean(ConfigStore.getStoredValue("focus", "false"));
        blocker = Boolean.parseBoolean(ConfigStore.getStoredValue("blocker", "false"));
        // The tray icon and automatic pause are registered only outside incognito; automatic pause
        // also needs both autoPause and monitor.
        if (!isIncognito()) {
            this.services.add(TrayIconManager.getInstance());
            TrayIconManager.getInstance().setEnabled(notifications);
            if (autoPause && monitor) {
                this.services.add(AutoPauseService.getInstance());
            }
        }
        // Registered after the tray icon and automatic pause, so it starts after them and stops
        // before them.
        this.services.add(ActivityService.getInstance());
        if (focus && monitor && !isIncognito()) {
            this.services.add(FocusService.getInstance());
        }
        this.services.add(SyncService.getInstance());
        if (autolock) {
            this.services.add(AutoLockService.getInstance());
        }
        if (blocker) {
            this.services.add(BlockerService.getInstance());
        }
        if (Boolean.parseBoolean(ConfigStore.getValue("browser-extensions", "false"))) {
            this.services.add(BrowserExtensionService.getInstance());
        }
        // Without custom-data, custom absences come from their own stored setting and no inactive
        // exclusions are passed. With it, absences, exclusions, domain classifiers and detailed
        // identifiers all come from that one map.
        String extraDataJson = ConfigStore.getStoredValue("custom-data", null);
        if (extraDataJson == null) {
            // The two timeouts default to 180 and the two minute-based settings to -1; a
            // non-integer stored value makes parseInt throw.
            ActivityService.getInstance().configure(true, monitor, simpleActivities, Integer.parseInt(ConfigStore.getStoredValue("inactive-timeout", "180")),
                    inactiveWarning, ignoreAbsences, Integer.parseInt(ConfigStore.getStoredValue("absence-timeout", "180")),
                    SerializationUtil.deserialize(ConfigStore.getStoredValue("custom-absences", null), Map.class), null,
                    Boolean.parseBoolean(ConfigStore.getStoredValue("confirm-work-on-weekend", "true")),
                    Integer.parseInt(ConfigStore.getStoredValue("confirm-work-after-minutes", "-1")),
                    Integer.parseInt(ConfigStore.getStoredValue("notify-after-unniterrupted-minutes", "-1")));
            if (AppConfig.devMode) {
                // Outside dev mode, this branch does not load the embed providers.
                EmbedResolver.loadProviders((Map)null);
            }
        } else {
            Map extraData;
            // Keys missing from the map come back as null through getOrDefault.
            extraData = SerializationUtil.deserialize(extraDataJson, Map.class);
            ActivityService.getInstance().configure(true, monitor, simpleActivities, Integer.parseInt(ConfigStore.getStoredValue("inactive-timeout", "180")),
                    inactiveWarning, ignoreAbsences, Integer.parseInt(ConfigStore.getStoredValue("absence-timeout", "180")),
                    (Map) extraData.getOrDefault("custom-absences", null), (Map) extraData.getOrDefault("inactive-exclusions", null),
                    Boolean.parseBoolean(ConfigStore.getStoredValue("confirm-work-on-weekend", "true")),
                    Integer.parseInt(ConfigStore.getStoredValue("confirm-work-after-minutes", "-1")),
                    Integer.parseInt(ConfigStore.getStoredValue("notify-after-unniterrupted-minutes", "-1")));
            EmbedResolver.loadProviders((Map) extraData.getOrDefault("domain-classifiers", null));
            // Assigned as given, so an empty map stays empty here, whereas setDetailedIdentifiers
            // copies the map and turns an empty one into null.
            detailedIdentifiers = (Map)extraData.getOrDefault("detailed-identifiers", null);
        }
    }

    /**
     * Obtem incognito.
     *
     * @return retorna o valor de incognito
     */
    public boolean isIncognito() {
        return incognito;
    }

    /**
     * Obtem monitor.
     *
     * @return retorna o valor de monitor
     */
    public boolean isMonitor() {
        return monitor;
    }

    /**
     * Obtem identifierByUser.
     *
     * @return retorna o valor de identifierByUser
     */
    public boolean isIdentifierByUser() {
        return identifierByUser;
    }

    /**
     * Obtem ignoreAbsences.
     *
     * @return retorna o valor de ignoreAbsences
     */
    public boolean isIgnoreAbsences() {
        return ignoreAbsences;
    }

    /**
     * Obtem pause.
     *
     * @return retorna o valor de pause, se monitor estiver ativo
     */
    public boolean isPauseEnabled() {
        // With monitor off this is false whatever the stored pause setting; isAnticipate,
        // isAutoPause and isFocus follow the same rule.
        return monitor && pause;
    }

    /**
     * Obtem anticipate.
     *
     * @return retorna o valor de anticipate, se monitor estiver ativo
     */
    public boolean isAnticipate() {
        return monitor && anticipate;
    }

    /**
     * Obtem autoPause.
     *
     * @return retorna o valor de autoPause, se monitor estiver ativo
     */
    public boolean isAutoPause() {
        return monitor && autoPause;
    }

    /**
     * Obtem focus.
     *
     * @return retorna o valor de focus, se monitor estiver ativo
     */
    public boolean isFocus() {
        // Unlike isFocusWidgetAvailable, this ignores incognito.
        return monitor && focus;
    }

    /** The focus widget runs: FocusService is registered */
    public boolean isFocusWidgetAvailable() {
        // Same condition as the FocusService registration in the constructor.
        return focus && monitor && !incognito;
    }

    /** The automatic pause runs: AutoPauseService is registered */
    public boolean isAutoPauseAvailable() {
        // Matches the AutoPauseService registration, which sits inside the not-incognito branch.
        return autoPause && monitor && !incognito;
    }

    /**
     * Define detailedIdentifiers.
     *
     * @param detailedIdentifiers alimenta detailedIdentifiers
     */
    public void setDetailedIdentifiers(Map<String, String> detailedIdentifiers) {
        // Null and empty both clear the field, so isDetailedActivity needs only a null check;
        // otherwise a HashMap copy is kept, so later changes to the caller's map do not show up
        // here.
        if (detailedIdentifiers == null || detailedIdentifiers.isEmpty()) {
            this.detailedIdentifiers = null;
        } else {
            this.detailedIdentifiers = new HashMap(detailedIdentifiers);
        }
    }

    /**
     * Indica se a atividade do identificador deve ser detalhada.
     */
    public boolean isDetailedActivity(String identifier) {
        // The global flag makes every identifier detailed; otherwise only identifiers present as
        // keys are, and the map's values are never read.
        return detailedActivities || (detailedIdentifiers != null && detailedIdentifiers.containsKey(identifier));
    }

    /**
     * Inicializa todos os serviços de aplicação registrados.
     *
     * @throws Exception
     */
    public void start() throws Exception {
        long t0 = System.currentTimeMillis();
        logger.info("Starting application services...");
        // An exception from any service propagates out of here and leaves the services after it
        // unstarted.
        startServices(services);
        logger.log(Level.INFO, "Application services started ({0}ms total).", (System.currentTimeMillis() - t0));
    }

    /**
     * Encerra todos os serviços de aplicação registrados.
     */
    public void stop() {
        logger.info("Stopping application services...");
        stopServices(services);
        logger.info("Application services stopped.");
    }

    private void startServices(List<Service> svc) throws Exception {
        // Each logged time runs from the end of the previous service's start, or from entry for
        // the first. Example: entry at 1000 ms, first done at 1040, second at 1100 logs 40ms and
        // 60ms.
        long t0 = System.currentTimeMillis(), t1;
        for (Service s : svc) {
            // startService does nothing for a service already started, so calling start again does
            // not restart it.
            s.startService();
            t1 = System.currentTimeMillis();
            logger.log(Level.INFO, "Service {0} started ({1}ms).", new Object[]{s.getName(), t1 - t0});
            t0 = t1;
        }
    }

    private void stopServices(List<Service> svc) {
        // Reverses a copy so the registration order in services stays intact for a later start.
        List<Service> aux = new ArrayList<>(svc);
        Collections.reverse(aux);
        aux.forEach((s) -> {
            // Each failure is logged at SEVERE and the loop goes on, so one failing service does
            // not leave the rest running.
            try {
                s.stopService();
            } catch (Exception ex) {
                Logger.getLogger(ServiceManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }

    /**
     * Gerenciador singleton
     *
     * @return retorna o gerenciador singleton
     */
    public static ServiceManager getInstance() {
        return instance;
    }

    /**
     * Obtem autolock.
     *
     * @return retorna o valor de autolock
     */
    public boolean isAutolock() {
        return autolock;
    }

    /**
     * Obtem autolockRequestMax.
     *
     * @return retorna o valor de autolockRequestMax
     */
    public Integer getAutolockRequestMax() {
        return autolockRequestMax;
    }

    /**
     * Define autolockRequestMax.
     *
     * @param autolockRequestMax alimenta autolockRequestMax
     */
    public void setAutolockRequestMax(Integer autolockRequestMax) {
        this.autolockRequestMax = autolockRequestMax;
    }

    /**
     * Obtem startOfDayMinutes.
     *
     * @return retorna o valor de startOfDayMinutes
     */
    public Integer getStartOfDayMinutes() {
        return startOfDayMinutes;
    }

    /**
     * Define startOfDayMinutes.
     *
     * @param startOfDayMinutes alimenta startOfDayMinutes
     */
    public void setStartOfDayMinutes(Integer startOfDayMinutes) {
        this.startOfDayMinutes = startOfDayMinutes;
    }

    /**
     * Obtem blocker.
     *
     * @return retorna o valor de blocker
     */
    public boolean isBlocker() {
        return blocker;
    }

    /**
     * Obtem adminUsers.
     *
     * @return retorna o valor de adminUsers
     */
    public Set<String> getAdminUsers() {
        return adminUsers;
    }

    /**
     * Obtem ignoreUsers.
     *
     * @return retorna o valor de ignoreUsers
     */
    public Set<String> getIgnoreUsers() {
        return ignoreUsers;
    }

    /**
     * Obtem onlyUsers.
     *
     * @return retorna o valor de onlyUsers
     */
    public Set<String> getOnlyUsers() {
        return onlyUsers;
    }

    /**
     * Obtem onlyPatterns.
     *
     * @return retorna o valor de onlyPatterns
     */
    public Set<Pattern> getOnlyPatterns() {
        return onlyPatterns;
    }

}
