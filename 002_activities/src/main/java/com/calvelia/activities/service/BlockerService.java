package com.calvelia.activities.service;

import com.calvelia.activities.absence.BlockerDialog;
import com.calvelia.activities.api.dto.blocker.BlockerDto;
import com.calvelia.activities.api.dto.blocker.ToBlockDto;
import com.calvelia.activities.model.Activity;
import com.calvelia.activities.support.UrlUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Blocks the applications and sites of the host's blocker list: when the current activity's application or site is
 * on it, the blocker screen shows, and not again for the same one within the repeat timeout.
 */
public class BlockerService extends Service {

    private static final Logger logger = Logger.getLogger("BlockerService");
    private static final BlockerService instance = new BlockerService();
    static final long CHECK_SECONDS = 2;
    static final long FETCH_MILLIS = 5 * 60 * 1000;

    private ScheduledExecutorService executor;
    private volatile BlockerDto blocker;
    private long lastFetchTime = -FETCH_MILLIS;
    private final Map<String, Long> lastBlocked = new HashMap<>();

    private BlockerService() {
        super("Blocker");
    }

    public static BlockerService getInstance() {
        return instance;
    }

    @Override
    protected void onStart() throws Exception {
        executor = newScheduler("BlockerService");
        executor.scheduleWithFixedDelay(this::check, CHECK_SECONDS, CHECK_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    protected void onStop() throws Exception {
        shutdown(executor);
    }

    public String getCustomMessage() {
        BlockerDto current = blocker;
        return current == null ? null : current.getCustomMessage();
    }

    /** Seconds the blocker screen stays; null for its default */
    public Integer getAutoCloseTimeout() {
        BlockerDto current = blocker;
        return current == null ? null : current.getAutoCloseTimeout();
    }

    void check() {
        try {
            long now = System.currentTimeMillis();
            if (now - lastFetchTime >= FETCH_MILLIS) {
                lastFetchTime = now;
                blocker = ApiService.getInstance().fetchBlocker();
            }
            block(ActivityService.getInstance().getCurrentActivity(), now);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Problems while checking the blocker list: {0}", e.toString());
        }
    }

    /** Blocks the activity's application or site when the list names it */
    synchronized void block(Activity activity, long now) {
        BlockerDto current = blocker;
        if (activity == null || current == null || current.getToBlock() == null || BlockerDialog.isBlocked()) {
            return;
        }
        String site = activity.getUrl() == null ? null : UrlUtil.normalizeHost(activity.getUrl());
        for (ToBlockDto toBlock : current.getToBlock()) {
            String identifier = toBlock.getIdentifier();
            boolean isDomain = site != null && !site.isEmpty() && (site.equalsIgnoreCase(identifier) || site.endsWith("." + identifier));
            if (identifier == null || !(isDomain || identifier.equalsIgnoreCase(activity.getIdentifier()))) {
                continue;
            }
            Long last = lastBlocked.get(identifier);
            long repeat = current.getRepeatTimeout() == null ? 0 : current.getRepeatTimeout() * 1000L;
            if (last == null || now - last >= repeat) {
                lastBlocked.put(identifier, now);
                logger.log(Level.INFO, "Blocking {0}.", identifier);
                SwingUtilities.invokeLater(() -> BlockerDialog.blockScreens(identifier, activity.getTitle(), isDomain));
            }
            return;
        }
    }
}
