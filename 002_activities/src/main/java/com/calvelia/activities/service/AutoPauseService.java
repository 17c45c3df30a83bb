/*
 * Starts an automatic pause each day when the current time falls inside a start–end window kept in
 * ConfigStore. onStart creates one daemon thread that runs run 15 seconds after start and then
 * every 30 seconds, and onStop shuts that executor down. On each poll, run reads the enable flag
 * and the window times, triggers at most once per calendar day through lastTriggered, and asks
 * ActivityService to pause until the window end. resetTrigger clears that once-per-day guard, so
 * the same day can trigger again.
 */
package com.calvelia.activities.service;

import com.calvelia.activities.support.ConfigStore;
import com.calvelia.activities.support.DayUtils;

import java.util.Calendar;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AutoPauseService extends Service implements Runnable {
	private static final Logger logger = Logger.getLogger("AutoPauseService");

	private static final AutoPauseService instance = new AutoPauseService();

	private ScheduledThreadPoolExecutor executor;
	/**
	 * Holds the time of the last trigger, or -1 if none. A trigger earlier on the same day blocks
	 * any further trigger that day.
	 */
	private long lastTriggered = -1;

	public AutoPauseService() {
		super("AutoPause");
	}

	@Override
	protected void onStart() throws Exception {
		this.executor = new ScheduledThreadPoolExecutor(1, r -> {
			Thread th = new Thread(null, r, "AutoPauseService", 128 * 1024);
			th.setDaemon(true);
			th.setPriority(Thread.NORM_PRIORITY);
			return th;
		}, new ThreadPoolExecutor.DiscardPolicy());
		this.executor.scheduleWithFixedDelay(this, 15, 30, TimeUnit.SECONDS);
	}

	@Override
	public void run() {
		// Verifica se a funcionalidade está ativa
		boolean enabled = Boolean.parseBoolean(ConfigStore.getStoredValue("autoPause.enabled", "false"));
		if (!enabled) {
			return;
		}

		long currentTimeMillis = System.currentTimeMillis();
		if (this.lastTriggered != -1 && DayUtils.isSameDay(this.lastTriggered, currentTimeMillis)) {
			return;
		}

		// Check if current time is inside the pause interval
		Calendar time = Calendar.getInstance();

		// Check for pause time
		time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(ConfigStore.getStoredValue("autoPause.startHour", "12")));
		time.set(Calendar.MINUTE, Integer.parseInt(ConfigStore.getStoredValue("autoPause.startMinute", "0")));
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		// With the default 12:00–13:00 window, a poll at 12:20 passes both checks and triggers. A
		// poll at 13:05 fails the end check, so nothing is recorded and no pause starts.
		if (time.getTimeInMillis() <= currentTimeMillis) {
			// Check for resume time
			time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(ConfigStore.getStoredValue("autoPause.endHour", "13")));
			time.set(Calendar.MINUTE, Integer.parseInt(ConfigStore.getStoredValue("autoPause.endMinute", "0")));
			if (time.getTimeInMillis() >= currentTimeMillis) {
				// Triggered to work on today
				this.lastTriggered = currentTimeMillis;

				// Check if already paused
				if (ActivityService.getInstance().isPaused()) {
					// This return still leaves today's trigger recorded, so no automatic pause
					// follows later that day, even after the existing pause ends.
					return;
				}

				// Activates pause
				logger.log(Level.INFO, "Automatic Pause until {0}.", String.format("%1$tF %1$tT", time.getTime()));
				// The pause lasts until the end time. time still holds today's end hour and
				// minute, with seconds and milliseconds zeroed.
				ActivityService.getInstance().setPaused(time.getTimeInMillis(), null, true, true);
				ActivityService.getInstance().notifyPauseState();
			}
		}
	}

	public void resetTrigger() {
		this.lastTriggered = -1L;
	}

	@Override
	protected void onStop() throws Exception {
		// Close executor
		this.executor.shutdownNow();
	}

	public static AutoPauseService getInstance() {
		return instance;
	}
}
