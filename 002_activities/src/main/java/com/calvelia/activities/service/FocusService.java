/*
 * Keeps an in-memory cache of focuses and their sub-focuses, tracks which sub-focus is currently
 * running, and keeps one FocusWidget on each screen. Startup restores the cache and the recent
 * sub-focus list from encrypted files in the data directory. A single process thread then runs the
 * timer and widget upkeep, while a second thread re-fetches focuses from the remote API every five
 * minutes or on request. The cache, widget map and recent list each use their own monitor; where
 * two are held, widgets is taken before focusesById and lastUsed before focusesById. Starting and
 * pausing go through setCurrentSubFocus and pauseSubFocus, which also reorder and persist the
 * recent list.
 */
package com.calvelia.activities.service;

import com.google.gson.reflect.TypeToken;
import com.calvelia.activities.AppConfig;
import com.calvelia.activities.absence.PopupNotification;
import com.calvelia.activities.absence.LockedDialog;
import com.calvelia.activities.focus.dialog.FocusSelectDialog;
import com.calvelia.activities.focus.dialog.FocusWidget;
import com.calvelia.activities.api.dto.focus.FocusDto;
import com.calvelia.activities.api.dto.focus.SubFocusDto;
import com.calvelia.activities.model.Focus;
import com.calvelia.activities.model.SubFocus;
import com.calvelia.activities.platform.PlatformManager;
import com.calvelia.activities.platform2.Crypto;
import com.calvelia.activities.platform2.DataDirectory;
import com.calvelia.activities.platform2.FileUtils;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.support.DayUtils;
import com.calvelia.activities.support.Json;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

/**
 * Manages the local cache of focuses and the focus widgets shown on each screen.
 */
public class FocusService extends Service implements Runnable {

    /**
     * Eager singleton built at class load; the constructor is private, so getInstance is the only
     * way to reach it.
     */
    private static final FocusService instance = new FocusService();
    private static final Logger logger = Logger.getLogger("FocusService");
    /**
     * Shared by every popup this class raises, both start/pause notices and the auto-pause
     * warning.
     */
    public static final IconResource focusIcon = new IconResource("/focus72@2x.png");

    /**
     * Source of the remote focus list used by syncFocuses.
     */
    private final ApiService remoteSource;
    /**
     * Single-threaded, so run() and the 500 ms widget task never execute at the same time.
     */
    private ScheduledExecutorService processExecutor;
    /**
     * One widget per screen, keyed by GraphicsDevice.getIDstring(); also used as the lock for all
     * widget changes.
     */
    private final Map<String, FocusWidget> widgets = new HashMap<>();
    /**
     * Separate thread for network syncs, so a slow fetch never delays the timer or widget upkeep.
     */
    private ScheduledExecutorService syncExecutor;
    /**
     * Set for the duration of syncFocuses; a call that finds it true returns at once without
     * fetching.
     */
    private volatile boolean syncing = false;
    /**
     * Set when a sync starts, not when it ends, so it still advances when the fetch fails.
     */
    private volatile long lastSyncTime;
    private ActivityService screenMonitor;
    /**
     * Cache of focuses by id, keeping insertion order; also the lock for every read or replacement
     * of the cache.
     */
    private final Map<Long, Focus> focusesById = new LinkedHashMap<>();
    /**
     * Recent sub-focus keys, most recent at index 0, deduplicated through SubFocusKey.equals and
     * normally capped at 10.
     */
    private final ArrayList<SubFocusKey> lastUsed = new ArrayList<>();
    /**
     * Volatile because the process thread, the sync thread and UI callers all read and replace it.
     */
    private volatile SubFocus currentSubFocus;
    /**
     * The sub-focus whose near-limit warning has already been shown, so run() raises it only once
     * per sub-focus until cleared.
     */
    private SubFocus notifiedSubFocus;
    /**
     * When true, run() hides widgets even if nothing is running; set by hideWidgetsNow and cleared
     * by setCurrentSubFocus and pauseSubFocus.
     */
    private boolean forceHide = false;
    /**
     * Set by disposeWidgets(true) and read when run() creates replacement widgets, then cleared
     * after that pass.
     */
    private boolean spaceChanged = false;
    /**
     * While true, updateWidgets does nothing, so widgets keep showing whatever they last received.
     */
    private boolean updatesSuppressed = false;

    private FocusService() {
        super("Focus");
        this.remoteSource = ApiService.getInstance();
    }

    @Override
    protected void onStart() throws Exception {
        // Must be assigned before loadPersistedFocuses, which calls screenMonitor.refresh() at its
        // end.
        screenMonitor = ActivityService.getInstance();
        // Daemon thread with a 256 KiB stack request, so it never keeps the JVM alive on exit.
        processExecutor = Executors.newSingleThreadScheduledExecutor((Runnable r) -> {
            Thread t = new Thread(null, r, "FocusServiceProcess", 1024 * 256);
            t.setPriority(Thread.NORM_PRIORITY);
            t.setDaemon(true);
            return t;
        });

        // A failed restore is only logged; the service still starts with whatever was loaded,
        // possibly an empty cache.
        try {
            loadPersistedFocuses();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Problems while trying to reload focuses.", e);
        }

        // Timer and widget pass every 2 seconds, starting immediately; fixed delay means a slow
        // pass pushes the next one back instead of overlapping it.
        processExecutor.scheduleWithFixedDelay(this, 0, 2, TimeUnit.SECONDS);

        // Lighter upkeep every 500 ms: tear down widgets while the lock dialog is up, skip while
        // idle or away, and rebuild widgets that left the active space before pushing the current
        // sub-focus to them.
        processExecutor.scheduleWithFixedDelay(() -> {
            if (LockedDialog.isLocked()) {
                synchronized (widgets) {
                    if (!widgets.isEmpty()) {
                        for (FocusWidget widget : widgets.values()) {
                            SwingUtilities.invokeLater(widget::dispose);
                        }
                        widgets.clear();
                    }
                }
                return;
            }
            if (screenMonitor.isIdle() || screenMonitor.isAway()) {
                return;
            }
            synchronized (widgets) {
                // disposeWidgets(true) records the space change, so the next run() creates the new
                // widgets with false as their second argument.
                if (!widgets.isEmpty() && !PlatformManager.getInstance().isInActiveSpace(widgets.values())) {
                    disposeWidgets(true);
                }
            }

            updateWidgets(getCurrentSubFocus());
        }, 500, 500, TimeUnit.MILLISECONDS);


        // Same thread setup as the process executor, with its own name for logs.
        this.syncExecutor = Executors.newSingleThreadScheduledExecutor((Runnable r) -> {
            Thread t = new Thread(null, r, "SyncFocusesServiceProcess", 1024 * 256);
            t.setPriority(Thread.NORM_PRIORITY);
            t.setDaemon(true);
            return t;
        });
        // First sync runs at once, then five minutes after each one finishes; scheduled syncs pass
        // false for removeLocks.
        syncExecutor.scheduleWithFixedDelay(() -> {
            syncFocuses(false);
        }, 0, 5, TimeUnit.MINUTES);
    }

    /**
     * Restores the cache first, then the recent list, since resolving the last used key needs the
     * focuses. Either file is deleted when it cannot be read or decrypted, so one bad file does
     * not fail every later start.
     */
    private void loadPersistedFocuses() throws Exception {        
        File focusesFile = new File(DataDirectory.getPath() + "/focus", ".focuses");
        if (focusesFile.exists()) {
            try (FileInputStream fis = new FileInputStream(focusesFile)) {
                Type type = new TypeToken<Map<Long, Focus>>() {}.getType();                
                String json = new String(Crypto.decrypt(FileUtils.readBytes(fis), AppConfig.keyBytes));
                // The JSON holds the whole map keyed by focus id, the same shape saveFocuses
                // writes.
                Map<Long, Focus> focuses = Json.fromJson(json, type);
                // populate
                synchronized (focusesById) {
                    // Clear then putAll inside one lock, so readers see either the old cache or
                    // the full new one.
                    focusesById.clear();
                    focusesById.putAll(focuses);
                }
            } catch (Exception e) {
                // if there is a problem with the local storage, reset entirely.
                logger.log(Level.WARNING, "Problems while trying to read focus config, deleting...", e);
                focusesFile.delete();
            }
        }

        // recover last used focus
        File lastFile = new File(DataDirectory.getPath() + "/focus", ".last");
        if (lastFile.exists()) {
            try (FileInputStream fis = new FileInputStream(lastFile)) {
                Type lastType = new TypeToken<List<SubFocusKey>>() {}.getType();
                String json = new String(Crypto.decrypt(FileUtils.readBytes(fis), AppConfig.keyBytes));
                List<SubFocusKey> lastUsed = Json.fromJson(json, lastType);
                // set the recent subFocuses
                synchronized (this.lastUsed) {
                    this.lastUsed.clear();
                    // Passing through LinkedHashSet drops repeated keys but keeps the first, most
                    // recent occurrence of each.
                    this.lastUsed.addAll(new LinkedHashSet<>(lastUsed));
                    // Trims the list to avoid growing too much when used a lot.
                    if (this.lastUsed.size() > 10) {
                        // After deduplication every key is distinct, so keeping those present in
                        // the first ten leaves exactly those ten, in order.
                        this.lastUsed.retainAll(this.lastUsed.subList(0, 10));
                    }
                }
                // Only index 0, the most recently used key, is a candidate to resume.
                if (!lastUsed.isEmpty()) {
                    SubFocusKey key = lastUsed.get(0);
                    Focus focus = focusesById.get(key.getFocusId());
                    if (focus != null) {
                        SubFocus subFocus = null;
                        for (SubFocus sb : focus.getSubFocuses()) {
                            // A key whose sub-focus is already paused leaves subFocus null, so
                            // nothing resumes; the loop still stops at the first id match.
                            if (key.getSubFocusId() == sb.getId()) {
                                if (!sb.isPaused()) {
                                    subFocus = sb;
                                }
                                break;
                            }
                        }
                        if (subFocus != null) {
                            updateWidgets(subFocus);
                            if (!subFocus.isPaused()) {
                                // The timer is stopped first; it only restarts through
                                // setCurrentSubFocus when the last start was today, so a sub-focus
                                // left running overnight comes back paused.
                                subFocus.pause();
                                // if is same day, use the same timer
                                if (DayUtils.isSameDay(subFocus.getLastStart(), System.currentTimeMillis())) {
                                    // showNotification is false, so resuming at startup raises no
                                    // start popup.
                                    this.setCurrentSubFocus(subFocus, false);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Problems while trying to read last used focus, deleting file...", e);
                lastFile.delete();
            }
        }
        // Refreshes the activity monitor once the cache and current sub-focus are known.
        screenMonitor.refresh();
        // pause every sub focus but the current one
        synchronized (focusesById) {
            for (Focus focus : focusesById.values()) {
                for (SubFocus subFocus : focus.getSubFocuses()) {
                    if (subFocus != currentSubFocus) {
                        subFocus.pause();
                    }
                }
            }
        }
    }

    /**
     * Queues a sync on the sync thread with removeLocks true; the caller does not wait for it.
     */
    public void requestSync() {
        syncExecutor.submit(this::syncInBackground);
    }

    // Background task method (already off-EDT)
    private void syncInBackground() {
        syncFocuses(true);
    }

    /**
     * Rebuilds the cache from the remote list, copying each sub-focus's local state from the
     * cached one with the same id. A null result empties the cache and clears the current
     * sub-focus. The ApiService.emptyFocuses instance, compared by identity, leaves the cache
     * untouched, though the dialog and monitor are still refreshed.
     */
    private void syncFocuses(boolean removeLocks) {
        if (this.syncing) {
            return;
        }
        try {
            this.syncing = true;
            this.lastSyncTime = System.currentTimeMillis();

            List<FocusDto> focuses = remoteSource.fetchFocuses(removeLocks);
            if (focuses != null) {
                // skip if is the default value
                if (focuses != ApiService.emptyFocuses) {

                    // Built outside the lock so the cache stays readable during conversion; it is
                    // swapped in as a whole afterwards.
                    Map<Long, Focus> fetched = new LinkedHashMap<>();

                    for (FocusDto focusDto : focuses) {
                        // convert
                        Focus focus = new Focus();
                        focus.setId(focusDto.getId());
                        focus.setGrouper(focusDto.getGrouper());
                        focus.setName(focusDto.getName());
                        focus.setDescription(focusDto.getDescription());

                        Focus currentFocus = focusesById.get(focusDto.getId());
                        // Sub-focuses keep the order the server sent them in.
                        List<SubFocus> subFocuses = new ArrayList<>(focusDto.getSubFocuses().size());
                        for (SubFocusDto subDto : focusDto.getSubFocuses()) {
                            SubFocus subFocus = new SubFocus();
                            subFocus.setId(subDto.getId());
                            subFocus.setFocusId(focus.getId());
                            subFocus.setName(subDto.getName());
                            subFocus.setDescription(subDto.getDescription());
                            subFocus.setTagName(subDto.getTagName());
                            subFocus.setMaxTime(subDto.getMaxTime());

                            // For a focus not cached before, the new sub-focuses keep their
                            // default state.
                            if (currentFocus != null) {
                                for (SubFocus currentSub : currentFocus.getSubFocuses()) {
                                    if (currentSub.getId().equals(subDto.getId())) {
                                        // Carries over local state from the cached sub-focus with
                                        // the same id; ids are compared with equals here.
                                        subFocus.reset(currentSub);
                                        break;
                                    }
                                }
                            }
                            subFocuses.add(subFocus);
                        }
                        focus.setSubFocuses(subFocuses);
                        fetched.put(focus.getId(), focus);
                    }

                    synchronized (focusesById) {
                        // The running sub-focus is swapped for its new copy with the same id, so
                        // later pause or play calls act on objects in the new cache. If its focus
                        // or the sub-focus itself is gone from the fetched list, it becomes null.
                        SubFocus currentSub = currentSubFocus;
                        if (currentSub != null) {
                            Focus focus = fetched.get(currentSub.getFocusId());
                            if (focus != null) {
                                SubFocus subFocus = null;
                                for (SubFocus sf : focus.getSubFocuses()) {
                                    if (sf.getId().equals(currentSub.getId())) {
                                        subFocus = sf;
                                        break;
                                    }
                                }
                                if (subFocus == null) {
                                    this.currentSubFocus = null;
                                } else {
                                    this.currentSubFocus = subFocus;
                                }
                            } else {
                                this.currentSubFocus = null;
                            }
                        }
                        // replace current info
                        this.focusesById.clear();
                        this.focusesById.putAll(fetched);
                    }
                    // widgets are locked before the focuses, as in run()
                    updateWidgets(currentSubFocus);
                    // Saved after the swap, so the encrypted file matches the server list,
                    // including the state carried over.
                    saveFocuses();
                }
            } else {
                // no focuses available, clear everything
                synchronized (focusesById) {
                    focusesById.clear();
                }
                // Without a focus list, nothing can stay running.
                this.currentSubFocus = null;
                saveFocuses();
            }

            // Runs for every successful fetch, including the emptyFocuses case, so open dialogs
            // and the monitor match the cache.
            FocusSelectDialog.refresh();
            screenMonitor.refresh();

        } catch (Exception e) {
            // log only the message, not the full stack trace
            logger.log(Level.WARNING, "Problems while syncing focuses: {0}", e.getMessage());
        } finally {
            // Cleared in finally so a failed fetch never blocks later syncs.
            this.syncing = false;
        }
    }

    /**
     * Writes the focuses from memory to the local data folder.
     */
    public void saveFocuses() {
        // Runs under the cache lock, so the JSON is written from a consistent snapshot. An empty
        // cache deletes the file instead of writing it, and the next start then finds nothing to
        // restore.
        try {            
            synchronized (focusesById) {
                File focusesFile = new File(DataDirectory.getPath() + "/focus", ".focuses");
                if (focusesById.isEmpty()) {
                    if (focusesFile.exists()) {
                        focusesFile.delete();
                    }
                    return;
                }
                if (!focusesFile.getParentFile().exists()) {
                    // mkdir creates only the focus folder, which relies on the data directory
                    // already existing.
                    focusesFile.getParentFile().mkdir();
                }
                FileUtils.writeBytes(focusesFile, Crypto.encrypt(Json.toJson(focusesById).getBytes(), AppConfig.keyBytes));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Problems while trying to write focuses config file.", ex);
        }
    }

    @Override
    protected void onStop() throws Exception {
        // Cleared first, so a timer pass still running during shutdown finds nothing to time.
        currentSubFocus = null;
        
        // Waits up to 3 s for running tasks, then interrupts them and waits up to 5 s more; the
        // same for the sync thread below.
        processExecutor.shutdown();
        processExecutor.awaitTermination(3, TimeUnit.SECONDS);
        processExecutor.shutdownNow();
        processExecutor.awaitTermination(5, TimeUnit.SECONDS);

        syncExecutor.shutdown();
        syncExecutor.awaitTermination(3, TimeUnit.SECONDS);
        syncExecutor.shutdownNow();
        syncExecutor.awaitTermination(5, TimeUnit.SECONDS);

        // dispose widgets
        disposeAllWidgets();
    }

    /**
     * Timer part: once a running sub-focus with a limit gets within 31 seconds of maxTime, the
     * warning popup is shown once. If no one confirms, it is paused on a later pass after the
     * limit. Widget part: keeps one widget per screen and hides those the pointer is not over.
     */
    @Override
    public void run() {
        SubFocus subFocus = getCurrentSubFocus();
        if (subFocus != null && !subFocus.isPaused()) {
            Focus focus = getFocusOf(subFocus);
            if (focus != null) {
                long maxTime = subFocus.getMaxTime();
                // A maxTime of -1 means no limit, so the timer check is skipped.
                if (maxTime != -1) {
                    // Elapsed whole seconds since the sub-focus started.
                    long duration = (System.currentTimeMillis() - subFocus.getStart()) / 1000;
                    // With maxTime 3600 the warning fires once duration passes 3569 s, about half
                    // a minute before the limit, matching the 30 s popup timeout.
                    if (duration > 0 && duration > (maxTime - 31)) {
                        if (notifiedSubFocus != subFocus) {
                            notifiedSubFocus = subFocus;
                            // Reveals the widget on the pointer's screen so the warning has
                            // visible context.
                            revealWidgets();
                            SwingUtilities.invokeLater(() -> {
                                try {
                                    PopupNotification.show(
                                            PopupNotification.PopupType.FOCUS,
                                            focusIcon,
                                            TextUtils.getMessage("notification.focus.autopause.title"),
                                            TextUtils.getMessage("notification.focus.autopause.message"),
                                            new AbstractAction(TextUtils.getMessage("notification.focus.autopause.confirm")) {
                                        @Override
                                        public void actionPerformed(ActionEvent e) {
                                            // reset
                                            notifiedSubFocus = null;
                                            // reset timer                        
                                            subFocus.pause();
                                            subFocus.play();
                                        }
                                    }, 30000);
                                } catch (Throwable e) {
                                    logger.log(Level.SEVERE, "FocusService.showNotification", e);
                                }
                            });
                        } else if (duration > maxTime) {
                            pauseSubFocus(subFocus);
                        }
                    }
                }
            } else {
                // a sync may have removed the focus, so pause it
                pauseSubFocus(subFocus);
            }
        }

        // The timer above still runs while idle, away or locked; only the widget upkeep below is
        // skipped.
        if (screenMonitor.isIdle() || screenMonitor.isAway() || LockedDialog.isLocked()) {
            return;
        }

        // Widgets is locked before focusesById, the same order updateWidgets and syncFocuses use,
        // so the two threads cannot deadlock.
        synchronized (widgets) {
            synchronized (focusesById) {
                // With no focuses there is nothing to show, so every widget is removed until a
                // sync brings focuses back.
                if (focusesById.isEmpty()) {
                    // dispose if has no focusList
                    for (FocusWidget widget : widgets.values()) {
                        SwingUtilities.invokeLater(widget::dispose);
                    }
                    widgets.clear();
                    return;
                }
            }
            
            // verify if required to create widgets for each screen
            GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
            Set<String> displays = new HashSet<>();
            for (GraphicsDevice device : devices) {
                // use the device ID as identifier
                String deviceId = device.getIDstring();                
                displays.add(deviceId);
                FocusWidget widget = widgets.get(deviceId);
                // if no widget, create it
                if (widget == null) {
                    // The second argument is false only for widgets created in the first pass
                    // after disposeWidgets(true).
                    widget = new FocusWidget(device, !spaceChanged);
                    widgets.put(deviceId, widget);
                    logger.log(Level.INFO, "Installed focus widget on device: {0}, changeSpace:{1}", new Object[]{device.getIDstring(), spaceChanged});
                    final FocusWidget instance = widget;
                    SwingUtilities.invokeLater(() -> {
                        instance.setVisible(true);
                    });
                } else if (!widget.isDisplayable()) {
                    logger.log(Level.WARNING, "FocusWidget removed because is not displayable: {0}", widget.getOriginalDeviceId());
                    final FocusWidget instance = widget;
                    SwingUtilities.invokeLater(instance::dispose);
                    widgets.remove(deviceId);
                } else if (!deviceId.equals(widget.getOriginalDeviceId())) {
                    logger.log(Level.WARNING, "FocusWidget reseted because is not on original device: {0}", widget.getOriginalDeviceId());
                    widget.resetPositions();
                } else {
                    // just repaint
                    widget.repaint();
                }
            }
            // Cleared after the loop, so every widget created in this pass sees the same value.
            spaceChanged = false;
            // dispose the removed displays
            for (String d : widgets.keySet().toArray(new String[widgets.size()])) {
                if (!displays.contains(d)) {
                    FocusWidget widget = widgets.remove(d);
                    if (widget != null) {
                        SwingUtilities.invokeLater(widget::dispose);
                    }
                }
            }

            // verify if should hide, always when forceHide is set
            if (!forceHide && (subFocus == null || subFocus.isPaused() || PopupNotification.isTypeOpened(PopupNotification.PopupType.FOCUS))) {
                return;
            }
            // getPointerInfo may return null, in which case no widget is hidden this pass.
            PointerInfo mouse = MouseInfo.getPointerInfo();
            if (mouse != null) {
                widgets.values().forEach((widget) -> {
                    // on the mouse's monitor, unreveal only if the pointer is outside
                    if (mouse.getDevice() == widget.getGraphicsConfiguration().getDevice()) {
                        Rectangle bounds = widget.getGraphicsConfiguration().getBounds();
                        // check the area
                        Rectangle area = widget.getBounds();
                        // fix the Y position
                        area.add(new Rectangle(widget.getX(), bounds.y, widget.getWidth(), widget.getHeight()));
                        if (!area.contains(mouse.getLocation())) {
                            widget.unreveal();
                        }
                    } else {
                        widget.unreveal();
                    }
                });
            }
        }
    }

    /**
     * A null argument is passed on to every widget; a non-null sub-focus whose focus is not in the
     * cache is ignored, so widgets never show something missing from the cache.
     */
    public void updateWidgets(SubFocus subFocus) {
        if (updatesSuppressed) {
            return;
        }
        if (subFocus != null && getFocusOf(subFocus) == null) {
            return;
        }
        synchronized (widgets) {
            if (!widgets.isEmpty()) {
                widgets.values().forEach((widget) -> widget.updateFocus(subFocus));
            }
        }
    }

    /**
     * Reveals only the widgets on the pointer's screen, or on the default screen when no pointer
     * info is available.
     */
    public void revealWidgets() {
        PointerInfo mouseInfo = MouseInfo.getPointerInfo();
        GraphicsDevice mouseDevice;
        if (mouseInfo != null) {
            mouseDevice = mouseInfo.getDevice();
        } else {
            mouseDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        }
        synchronized (widgets) {
            widgets.values().forEach((widget) -> {
                if (mouseDevice == widget.getGraphicsConfiguration().getDevice()) {
                    widget.reveal();
                }
            });
        }
    }

    public void forceRevealWidgets() {
        synchronized (widgets) {
            widgets.values().forEach((widget) -> widget.revealNowForced());
        }
    }

    /**
     * Positions are reset before disposal; the widget pass of run() then builds new widgets on its
     * next cycle.
     */
    public void resetWidgetPositions() {
        synchronized (widgets) {
            // reset positions
            widgets.values().forEach((widget) -> widget.resetPositions());
            // remove them
            disposeAllWidgets();
        }
    }

    public SubFocus getCurrentSubFocus() {
        return currentSubFocus;
    }

    /**
     * Null when the sub-focus belongs to a focus not in the cache; many callers use this to test
     * whether a sub-focus is still valid.
     */
    public Focus getFocusOf(SubFocus subFocus) {
        synchronized (focusesById) {
            return focusesById.get(subFocus.getFocusId());
        }
    }

    /**
     * Returns the first sub-focus with that id, scanning focuses in cache order, or null if none
     * matches.
     */
    SubFocus findSubFocusById(long idSubFocus) {
        synchronized (focusesById) {
            for (Focus focus : focusesById.values()) {
                for (SubFocus subFocus : focus.getSubFocuses()) {
                    if (subFocus.getId() == idSubFocus) {
                        return subFocus;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Resolves each recent key to the sub-focus object in the current cache, most recent first.
     * Keys whose focus or sub-focus no longer exists are skipped, so the result can be shorter
     * than the stored list.
     */
    public List<SubFocus> getLastUsedSubFocuses() {
        synchronized (lastUsed) {
            List<SubFocus> result = new ArrayList<>();
            for (SubFocusKey key : lastUsed) {
                Focus focus;
                synchronized (focusesById) {
                    focus = focusesById.get(key.getFocusId());
                }
                if (focus != null) {
                    for (SubFocus sb : focus.getSubFocuses()) {
                        if (key.getSubFocusId() == sb.getId()) {
                            result.add(sb);
                            break;
                        }
                    }
                }
            }
            
            return result;
        }
    }

    /**
     * Flattens every focus's sub-focuses into a new list, in cache order.
     */
    public List<SubFocus> getAllSubFocuses() {
        List<SubFocus> result = new ArrayList<>();
        synchronized (focusesById) {
            for (Focus f : focusesById.values()) {
                result.addAll(f.getSubFocuses());
            }
        }
        return result;
    }

    public void startSubFocus(SubFocus subFocus) {
        setCurrentSubFocus(subFocus, true);
    }

    /**
     * Starts a sub-focus only if its focus is in the cache, then moves the previously current
     * sub-focus, now paused, and then the new one to the front of the recent list. Starting B
     * while A runs leaves B at index 0 and A at index 1.
     */
    public void setCurrentSubFocus(SubFocus subFocus, boolean showNotification) {
        // Any earlier hideWidgetsNow is cancelled by starting a sub-focus.
        forceHide = false; //reset
        SubFocus last = currentSubFocus;
        if (subFocus != null) {
            Focus focus = getFocusOf(subFocus);
            if (focus != null) {
                this.currentSubFocus = subFocus;
                subFocus.play();
                // show the notification only for non resumed focus
                if (showNotification) {
                    // reset
                    notifiedSubFocus = null;
                    // show the widgets immediatly
                    FocusService.getInstance().revealWidgets();

                    try {
                        // The reserved default sub-focus name is replaced by its translated label
                        // in the message.
                        String msg = TextUtils.getMessage("notification.focus.start.message", focus.getName(), SubFocus.DEFAULT_NAME.equals(subFocus.getName()) ? TextUtils.getMessage("focusWidget.default-subFocus.name") : subFocus.getName());
                        PopupNotification.show(PopupNotification.PopupType.FOCUS,
                                focusIcon,
                                TextUtils.getMessage("notification.focus.start.title"),
                                msg,
                                true,
                                5000);
                    } catch (Throwable ex) {
                        logger.log(Level.SEVERE, "FocusService.showNotification", ex);
                    }
                }
            }
        }

        // Saved on every call, so the play state just set reaches disk.
        saveFocuses();

        synchronized (lastUsed) {
            // Pausing and recording the previous sub-focus happens only when it differs from the
            // one being started.
            if (last != null && !last.equals(subFocus)) {
                last.pause();
                SubFocusKey key = new SubFocusKey(last.getFocusId(), last.getId());
                this.lastUsed.remove(key);
                this.lastUsed.add(0, key);
            }
            // Recorded after the previous one, so the new sub-focus ends up at index 0.
            recordLastUsed(subFocus);
        }

    }

    /**
     * Moves the key to the front, removes entries past ten from the end, and writes the whole list
     * to the encrypted .last file that startup reads back. A null argument does nothing.
     */
    public void recordLastUsed(SubFocus sub) {
        if (sub != null) {            
            synchronized (lastUsed) {                
                SubFocusKey key = new SubFocusKey(sub.getFocusId(), sub.getId());
                this.lastUsed.remove(key);
                this.lastUsed.add(0, key);
                // Trimming from the end drops the least recently used keys first.
                while (this.lastUsed.size() > 10) {
                    this.lastUsed.remove(this.lastUsed.size() - 1);
                }
                // persist last
                try {
                    File lastFile = new File(DataDirectory.getPath() + "/focus", ".last");
                    if (!lastFile.getParentFile().exists()) {
                        lastFile.getParentFile().mkdir();
                    }
                    FileUtils.writeBytes(lastFile, Crypto.encrypt(Json.toJson(lastUsed).getBytes(), AppConfig.keyBytes));
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Problems while trying to write last focus used.", e);
                }
            }
        }
    }

    /**
     * Stops the given sub-focus if it is running and moves it to the front of the recent list. The
     * notice and the cache save only happen while its focus is still cached. It stays the current
     * sub-focus, so run() sees it as paused and skips both the timer and auto-hide.
     */
    public void pauseSubFocus(SubFocus subFocus) {
        forceHide = false;
        notifiedSubFocus = null;
        if (subFocus != null && !subFocus.isPaused()) {
            subFocus.pause();
            Focus focus = getFocusOf(subFocus);
            if (focus != null) {
                // The widget on the pointer's screen is revealed before the pause notice appears.
                getInstance().revealWidgets();

                try {
                    String msg = TextUtils.getMessage("notification.focus.pause.message", focus.getName(), SubFocus.DEFAULT_NAME.equals(subFocus.getName()) ? TextUtils.getMessage("focusWidget.default-subFocus.name") : subFocus.getName());
                    PopupNotification.show(PopupNotification.PopupType.FOCUS,
                            focusIcon,
                            TextUtils.getMessage("notification.focus.pause.title"),
                            msg,
                            true,
                            5000);
                } catch (Throwable ex) {
                    logger.log(Level.SEVERE, "FocusService.showNotification", ex);
                }

                saveFocuses();
            }

            synchronized (lastUsed) {
                SubFocusKey key = new SubFocusKey(subFocus.getFocusId(), subFocus.getId());
                this.lastUsed.remove(key);
                this.lastUsed.add(0, key);
                // persists last
                try {
                    File lastFile = new File(DataDirectory.getPath() + "/focus", ".last");
                    if (!lastFile.getParentFile().exists()) {
                        lastFile.getParentFile().mkdir();
                    }
                    FileUtils.writeBytes(lastFile, Crypto.encrypt(Json.toJson(lastUsed).getBytes(), AppConfig.keyBytes));
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Problems while trying to write last focus used.", e);
                }
            }
        }

        // Set even when nothing was paused, so passing null here clears the current sub-focus.
        this.currentSubFocus = subFocus;
    }

    public void disposeAllWidgets() {
        disposeWidgets(false);
    }

    /**
     * The map is emptied at once, while each window is disposed later on the Swing event thread. A
     * true argument only sets spaceChanged; clearing it is left to the next run().
     */
    public void disposeWidgets(boolean spaceChanged) {
        synchronized (widgets) {
            if (spaceChanged) {
                this.spaceChanged = true;
            }
            for (FocusWidget widget : widgets.values()) {
                SwingUtilities.invokeLater(widget::dispose);
            }
            widgets.clear();
        }
    }

    /**
     * Matches by identity, so an equal but different widget instance is not removed; the window
     * itself is not disposed here.
     */
    public void removeWidget(FocusWidget widget) {
        synchronized (widgets) {
            String key = null;
            for (Map.Entry<String, FocusWidget> entry : widgets.entrySet()) {
                if (entry.getValue() == widget) {
                    key = entry.getKey();
                }
            }
            if (key != null) {
                widgets.remove(key);
            }
        }
    }

    /**
     * Hides every widget immediately and sets forceHide so later passes of run() keep hiding them
     * even with nothing running.
     */
    public void hideWidgetsNow() {
        forceHide = true;
        synchronized (widgets) {
            widgets.values().forEach((widget) -> {
                widget.unrevealNow();
            });
        }
    }

    public boolean hasFocuses() {
        synchronized (focusesById) {
            return !focusesById.isEmpty();
        }
    }

    public static FocusService getInstance() {
        return instance;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    /**
     * Read without synchronisation by updateWidgets.
     */
    public void setUpdatesSuppressed(boolean suppressed) {
        this.updatesSuppressed = suppressed;
    }

    /**
     * Identifies a recent sub-focus by focus id and sub-focus id only, so it can be stored,
     * deduplicated and looked up without holding the SubFocus object itself.
     */
    private static final class SubFocusKey {

        private final long focusId;
        private final long subFocusId;

        public SubFocusKey(long focusId, long subFocusId) {
            this.focusId = focusId;
            this.subFocusId = subFocusId;
        }

        public long getFocusId() {
            return focusId;
        }

        public long getSubFocusId() {
            return subFocusId;
        }

        @Override
        public String toString() {
            return "FocusService.SubFocusKey(focusId=" + this.getFocusId() + ", subFocusId=" + this.getSubFocusId() + ")";
        }

        /**
         * Two keys are equal when both ids match; lastUsed.remove and the LinkedHashSet
         * deduplication depend on this.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof SubFocusKey)) {
                return false;
            }
            SubFocusKey other = (SubFocusKey) o;
            if (this.getFocusId() != other.getFocusId()) {
                return false;
            }
            if (this.getSubFocusId() != other.getSubFocusId()) {
                return false;
            }
            return true;
        }

        /**
         * Folds each long's high and low halves with XOR and mixes them with 59: focusId 1 and
         * subFocusId 2 give 1*59+1 = 60, then 60*59+2 = 3542.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final long focusId = this.getFocusId();
            result = result * PRIME + (int) (focusId >>> 32 ^ focusId);
            final long subFocusId = this.getSubFocusId();
            result = result * PRIME + (int) (subFocusId >>> 32 ^ subFocusId);
            return result;
        }

    }
}
