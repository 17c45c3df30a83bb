package com.calvelia.activities.service;

import com.calvelia.activities.activity.ActivityManager;
import com.calvelia.activities.platform2.DataDirectory;
import com.calvelia.activities.platform2.FileUtils;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.api.dto.AutoLockDto;
import com.calvelia.activities.absence.UnlockRequestDialog;
import com.calvelia.activities.absence.LockedDialog;
import com.calvelia.activities.absence.PopupNotification;
import com.calvelia.activities.platform.PlatformManager;
import com.calvelia.activities.support.PersistentClock;
import com.calvelia.activities.support.DayUtils;
import com.calvelia.activities.support.DurationFormat;
import com.calvelia.activities.support.Json;
import com.calvelia.activities.support.NumberUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

/**
 * Applies the remote autolock config on a 10 s poll. Per weekday, a lock value in minutes since
 * midnight (null or 0 for none, -1 for all day) and a schedule string of "|"-separated entries.
 * Both lists are indexed by DayUtils.currentDayOfWeek() - 1.
 */
public class AutoLockService extends Service implements Runnable {
	private static final Logger logger = Logger.getLogger("AutoLockService");

	private static final AutoLockService instance = new AutoLockService();
	/**
	 * Finds the first H:MM or HH:MM anywhere in an entry; group 1 holds it.
	 */
	private static final Pattern timePattern = Pattern.compile("(\\d{1,2}:\\d{2})");

	private final ApiService sessionService;
	private final ActivityService pauseService;
	private ScheduledThreadPoolExecutor executor;
	/**
	 * Workday start clock; its elapsed seconds drive the numeric schedule entries.
	 */
	private final PersistentClock clock = PersistentClock.getOrCreate(".autolock");
	/**
	 * -1 means no fetch yet, so the first evaluation always reaches the server.
	 */
	private long lastCheckTime = -1;
	private AutoLockDto config;
	/**
	 * Each warning stage fires once per config; a config change or resetWarnings re-arms all
	 * three.
	 */
	private boolean warnedNormal = false;
	private boolean warnedSlow = false;
	private boolean warnedVerySlow = false;
	private String lastError;
	/**
	 * At most one lock is pending; scheduleLock and config changes cancel it first.
	 */
	private ScheduledFuture<?> pendingLock;

	private AutoLockService() {
		super("AutoLock");
		this.sessionService = ApiService.getInstance();
		this.pauseService = ActivityService.getInstance();
	}

	@Override
	protected void onStart() throws Exception {
		// Create common executor to async tasks
		this.executor = new ScheduledThreadPoolExecutor(1, r -> {
			// One daemon thread, so polls never overlap and the JVM can still exit. DiscardPolicy
			// drops tasks submitted after shutdown instead of throwing.
			Thread th = new Thread(null, r, "AutoLockService", 128 * 1024);
			th.setDaemon(true);
			th.setPriority(Thread.NORM_PRIORITY);
			return th;
		}, new ThreadPoolExecutor.DiscardPolicy());

		// On start, load clock from file
		boolean reset = false;
		// The clock is reset when it cannot be loaded or was started on another day.
		if (!this.clock.load()) {
			logger.log(Level.INFO, "Cannot load auto lock clock, reseting.(init)");
			reset = true;
		} else if (!DayUtils.isSameDay(this.clock.getStartMillis(), System.currentTimeMillis())) {
			logger.log(Level.INFO, "New day start detected.(init)");
			reset = true;
		}

		// Reset clock
		if (reset) {
			// A lock left from a previous day must not survive into the new one.
			LockedDialog.unlockScreens();

			// Get first activity time
			long firstActivity = this.pauseService.getFirstActivityTime();
			// -1 means no activity recorded, so the clock restarts without a start time.
			if (firstActivity != -1) {
				this.clock.start(firstActivity);
			} else {
				this.clock.reset();
			}

			// Save clock
			saveClock();
		}

		// Load last config from local file
		File activityLocksFile = new File(DataDirectory.getPath(), ".autolock");
		// Without this file config stays null; fetchConfig only caches a non-null config, so every
		// poll then asks the server.
		if (activityLocksFile.exists()) {
			try (InputStream configInputStream = new FileInputStream(activityLocksFile)) {
				// A read or parse failure leaves config null, treated the same as disabled.
				this.config = Json.fromJson(FileUtils.readString(configInputStream).toString(), AutoLockDto.class);
				if (this.config != null) {
					logger.log(Level.INFO, "Host autolock config: {0}.", this.config);
				}
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Problems while trying to read last host autolock config.", ex);
			}
		} else {
			logger.log(Level.INFO, "Host autolock disabled.");
		}

		// Set periodic to be called
		this.executor.scheduleWithFixedDelay(this, 0, 10, TimeUnit.SECONDS);
	}

	@Override
	protected void onStop() throws Exception {
		// Close executor
		this.executor.shutdownNow();
	}

	public static AutoLockService getInstance() {
		return instance;
	}

	/**
	 * Bypasses the one-minute cache. Warning stages never schedule a lock when forced, but day
	 * lock rules still lock the screens.
	 */
	public boolean refresh() {
		return evaluate(true);
	}

	@Override
	public void run() {
		evaluate(false);
	}

	public boolean isScheduledNow() {
		if (this.config == null) {
			// May fetch from the server on the caller's thread.
			refresh();
		}

		if (this.config != null && this.config.getSchedules() != null) {
			for (String schedule : this.config.getSchedules()) {
				if (schedule == null || !TextUtils.hasText(schedule)) {
					continue;
				}
				return NumberUtils.isNumeric(schedule);
			}
		}
		return false;
	}

	/**
	 * Synchronized because both the poll thread and refresh callers change config, warning flags
	 * and pendingLock. Returns true while a lock or warning window is active.
	 */
	private synchronized boolean evaluate(boolean ignoreCacheTimeout) {
		// Check for a new day, if is, reset clock
		long currentTimeMillis = System.currentTimeMillis();
		// Runs before the rules so numeric entries measure from today's start.
		updateClock(currentTimeMillis);

		// Fetch autolock config (cached until one minute since last check)
		AutoLockDto config = fetchConfig(ignoreCacheTimeout, this.config, currentTimeMillis);

		// Execute pending actions or rules based on new or cached config.
		if (config != null && applyConfig(config, ignoreCacheTimeout)) {
			return true;
		}

		// Nothing to do, ensure screens are unlocked
		LockedDialog.unlockScreens();
		return false;
	}

	public void resetWarnings() {
		this.warnedNormal = false;
		this.warnedSlow = false;
		this.warnedVerySlow = false;
	}

	/**
	 * Returns the cached config while the last check is no more than 60000 ms old, unless forced
	 * or nothing is cached. Example: last check at 10:00:00 means no fetch until after 10:01:00.
	 */
	private AutoLockDto fetchConfig(boolean force, AutoLockDto config, long currentTimeMillis) {
		// Ensure next check time
		if (!force && config != null && this.lastCheckTime != -1
				&& this.lastCheckTime + 60000 >= currentTimeMillis) {
			return config;
		}
		// Set before the call, so a failing fetch also waits a minute when a config is cached.
		this.lastCheckTime = currentTimeMillis;

		try {
			// Get autolock configuration if any
			AutoLockDto newConfig = ApiService.getInstance().fetchAutoLock(this.config);

			// Detect changes and decide what to do
			if (newConfig != null) {
				// New configuration found, replace current local configuration
				if (config == null || !config.equals(newConfig)) {
					// Update cached config
					// Log the new config
					config = newConfig;
					// The local copy is updated too, so the caller applies the new rules right
					// away.
					this.config = newConfig;
					logger.log(Level.INFO, "New host autolock config received: {0}.", this.config);

					// Store last autolock config
					FileUtils.writeString(new File(DataDirectory.getPath(), ".autolock"), Json.toJson(this.config));

					// Reset warnings
					resetWarnings();

					// Reset pending lock if exists
					if (this.pendingLock != null) {
						// A lock scheduled under the old rules must not fire. cancel(true) also
						// interrupts it if it is running.
						this.pendingLock.cancel(true);
						this.pendingLock = null;
					}
				}
			} else if (config != null) {
				// Reset config
				config = null;
				// A null answer with a cached config means disabled. With nothing cached it
				// changes nothing.
				this.config = null;

				// Log disable
				logger.log(Level.INFO, "Host autolock disabled.");

				// Reset config file
				new File(DataDirectory.getPath(), ".autolock").delete();

				// Reset warnings
				resetWarnings();

				// Reset pending lock
				if (this.pendingLock != null) {
					this.pendingLock.cancel(true);
					this.pendingLock = null;
				}
			}

			// Clear exception info
			this.lastError = null;
		} catch (ConnectException ex) {
			// Network exception, log on new error or when no error
			if (this.lastError == null || !this.lastError.equals("CONNECT_EXCEPTION")) {
				// Connection errors log once until a success or a different error clears
				// lastError.
				this.lastError = "CONNECT_EXCEPTION";
				logger.log(Level.SEVERE, "Problems while trying to get host autolock config: {0}.", ex.getMessage());
			}
		} catch (Exception ex) {
			// Show the exception for the first time
			if (this.lastError != null && this.lastError.equals(ex.getMessage())) {
				// A repeated message logs as a warning without the stack trace. A new message logs
				// as severe with it.
				logger.log(Level.WARNING, "Problems while trying to get host autolock config: {0}.", ex.getMessage());
			} else {
				// New exception
				this.lastError = ex.getMessage();
				logger.log(Level.SEVERE, "Problems while trying to get host autolock config.", ex);
			}
		}
		
		// On failure the previous config is returned, so the rules keep applying offline.
		return config;
	}
	
	/**
	 * The day lock rule is checked first, then today's schedule entries.
	 */
	private boolean applyConfig(AutoLockDto config, boolean ignoreCacheTimeout) {
		// Check if is running locks settings
		Integer todayLockMinutes = null;
		if (config.getLocks() != null && !config.getLocks().isEmpty()) {
			try {
				// A list shorter than the day index throws here. That is logged below and the
				// schedule checks still run.
				todayLockMinutes = config.getLocks().get(DayUtils.currentDayOfWeek() - 1);
				// Null or 0 means no lock today. -1 locks all day and ignores schedules.
				if (todayLockMinutes == null || todayLockMinutes == 0) {
					// No lock for today
				} else if (todayLockMinutes == -1) {
					// Always locked day
					LockedDialog.lockScreens(null, true);
					return true;
				} else {
					// Check if time is set a after lock time
					int currentLockDelay = todayLockMinutes * 60;
					int secondsSinceMidnight = DayUtils.secondsSinceMidnight();
					if (currentLockDelay > secondsSinceMidnight) {
						// Check if we are running schedules in appropriate interval
						boolean execLock = true;
						// A clock-time entry later than now but no later than the lock end skips
						// this lock. Example: lock 480, entry "7:30", now 06:00, so no lock.
						if (config.getSchedules() != null && !config.getSchedules().isEmpty()) {
							try {
								String currentDaySchedules = config.getSchedules().get(DayUtils.currentDayOfWeek() - 1);
								if (currentDaySchedules != null && TextUtils.hasText(currentDaySchedules)) {
									for (String s : currentDaySchedules.split("\\|")) {
										if (s == null || !TextUtils.hasText(s)) {
											continue;
										}

										// Skip midnight and relative entries
										if (Objects.equals("0:00", s) || NumberUtils.isNumeric(s)) {
											continue;
										}

										// Schedule is valid, get schedule to parse
										String[] hm = s.split(":");
										// "7:30" gives 7*3600 + 30*60 = 27000.
										int scheduleSeconds = Integer.parseInt(hm[0]) * 60 * 60
												+ Integer.parseInt(hm[1]) * 60;
										if (scheduleSeconds <= (todayLockMinutes * 60)
												&& scheduleSeconds > secondsSinceMidnight) {
											execLock = false;
											break;
										}
									}
								}
							} catch (NumberFormatException ex) {
								logger.log(Level.SEVERE, "Problems while trying to execute autolock (lock/schedule).", ex);
							}
						}

						// Run lock
						if (execLock) {
							// Passes the lock end as seconds since midnight, 28800 for 480, not
							// the time remaining.
							LockedDialog.lockScreens(DurationFormat.formatDuration(currentLockDelay), true);
							return true;
						}
					}
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Problems while trying to execute autolock (lock).", ex);
			}
		}

		// Check if schedules are set
		if (config.getSchedules() != null && !config.getSchedules().isEmpty()) {
			try {
				String currentDaySchedules = config.getSchedules().get(DayUtils.currentDayOfWeek() - 1);
				if (currentDaySchedules != null && TextUtils.hasText(currentDaySchedules)) {
					// Entries are checked in order and the first one reporting an active window
					// wins. Numeric entries are minutes after the workday start; others are clock
					// times.
					for (String schedule : currentDaySchedules.split("\\|")) {
						if (schedule != null && TextUtils.hasText(schedule)) {

							// Skip midnight entries
							if (Objects.equals("0:00", schedule)) {
								continue;
							}

							// Check schedule
							if (NumberUtils.isNumeric(schedule)) {
								// Relative schedule, in minutes since the workday start
								int scheduleDelay = Integer.parseInt(schedule);

								// Schedule a lock if relative time is set
								if (scheduleDelay > 0 && applyDelayedLock(scheduleDelay, ignoreCacheTimeout)) {
									return true;
								}
							} else {
								// Time of day schedule
								if (applyScheduleEntry(todayLockMinutes, schedule, ignoreCacheTimeout)) {
									return true;
								}
							}

						}
					}
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Problems while trying to execute autolock (schedule).", ex);
			}
		}
		return false;
	}

	/**
	 * Stages measure from the workday clock. Example: entry 480 gives 28800 s. With the default
	 * slowDelay of 300, the slow stage starts once elapsed exceeds 28530 and schedules the lock
	 * for the exact remaining seconds. After 28770 the lock stage reschedules it 30 s out,
	 * replacing the earlier one.
	 */
	private boolean applyDelayedLock(int scheduleDelay, boolean ignoreCacheTimeout) throws Exception {
		// Calc delay until scheduling the initial autolock
		scheduleDelay = scheduleDelay * 60;

		// Seconds elapsed since the workday start
		int currentDayTimeInSec = (int) this.clock.getElapsedSeconds();

		// Has passed complete autolock time, lock screen.
		if (currentDayTimeInSec + 30 > scheduleDelay) {
			// The flag is set only when scheduleLock succeeds, so an already locked screen retries
			// on each poll.
			if (!this.warnedNormal && !ignoreCacheTimeout && scheduleLock(null, 30)) {
				this.warnedNormal = true;
			}
			return true;
		}

		// Within the slow warning delay, warn the user.
		if (currentDayTimeInSec
				+ (NumberUtils.valueOrDefault(this.config.getSlowDelay(), 300) - 30) > scheduleDelay) {
			// Notify only once
			if (!this.warnedSlow && !ignoreCacheTimeout) {
				// Warn the user
				if (scheduleLock(null, scheduleDelay - (int) currentDayTimeInSec)) {
					this.warnedSlow = true;
				}
			}
			return true;
		}

		// Within the very slow warning delay, warn the user.
		if (this.config.getVerySlowDelay() != null
				&& currentDayTimeInSec + (this.config.getVerySlowDelay() - 30) > scheduleDelay) {
			// Notify only once
			if (!this.warnedVerySlow && !ignoreCacheTimeout) {
				// Warn the user
				if (scheduleLock(null, scheduleDelay - (int) currentDayTimeInSec)) {
					this.warnedVerySlow = true;
				}
			}

			return true;
		}

		// Not at timeout or warning
		return false;
	}
	
	private boolean scheduleLock(String message, int timeoutInSeconds) throws Exception {
		// Cancel previous pending lock
		if (this.pendingLock != null) {
			this.pendingLock.cancel(true);
			this.pendingLock = null;
		}

		// Check if is already locked
		if (LockedDialog.isLocked() || ActivityManager.getInstance().isLocked()) {
			// Returns false so callers leave their warned flag unset. The earlier pending lock is
			// already cancelled.
			return false;
		}

		logger.log(Level.INFO, "Auto lock called ({0}s).", timeoutInSeconds);

		// Notify the user about the future lock
		notifyFutureLock(timeoutInSeconds);

		// Schedule the screen lock
		this.pendingLock = this.executor.schedule(() -> {
			// The app's lock dialog comes first, then the OS lock. The finish event is sent only
			// when the desktop lock reports success. Errors are logged here because nothing reads
			// this future.
			LockedDialog.lockScreens(message, false);
			try {
				if (PlatformManager.getInstance().lockDesktop()) {
					try {
						// Registra o fim das atividades do usuário
						this.sessionService.sendFinishEvent();
					} catch (Exception ex) {
						logger.log(Level.SEVERE, null, ex);
					}
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, null, ex);
			}
		}, timeoutInSeconds, TimeUnit.SECONDS);

		return true;
	}

	/**
	 * A first activity from another day than the clock's start wins. Otherwise a day change with
	 * no activity restarts the clock at now.
	 */
	private void updateClock(long currentTimeMillis) {
		// Detecta uma virada de dia comparando millis da primeira atividade com o dia
		// do .autolock
		long firstActivityTime = this.pauseService.getFirstActivityTime();
		if (firstActivityTime != -1 && firstActivityTime != this.clock.getStartMillis()
				&& !DayUtils.isSameDay(this.clock.getStartMillis(), firstActivityTime)) {
			// Atualiza o relógio com a hora da primeira atividade
			logger.log(Level.INFO, "Workday start detected at {0}.",
					String.format("%1$tF %1$tT", new Date(firstActivityTime)));
			this.clock.start(firstActivityTime);

			// Salva o relógio novo no disco local
			saveClock();
		} else if (!DayUtils.isSameDay(this.clock.getStartMillis(), currentTimeMillis)) {
			// Atualiza o relógio com a hora atual do sistema
			logger.log(Level.INFO, "New day start without activity.");
			// Restarts at now, not at midnight, so numeric entries count from the first poll of
			// the day.
			this.clock.start(currentTimeMillis);

			// Salva o relógio novo no disco local
			saveClock();
		}
	}

	private void saveClock() {
		try {
			this.clock.save();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error while saving auto lock clock.", ex);
		}
	}

	/**
	 * Earliest of today's entries, including times already past. Returns null when there is no
	 * config, no schedules or no entry today.
	 */
	public Date getNextLockTime() {
		// Obtém a configuração do autolock remoto.
		if (this.config == null) {
			refresh();
		}

		// Nenhuma configuração remota de autolock encontrada, retorna nulo
		AutoLockDto config = this.config;
		if (config == null || config.getSchedules() == null) {
			return null;
		}

		// Verifica se é configurado um schedule para o dia atual
		String currentDaySchedules = config.getSchedules().get(DayUtils.currentDayOfWeek() - 1);
		if (currentDaySchedules != null && TextUtils.hasText(currentDaySchedules)) {
			String[] schedules = currentDaySchedules.split("\\|");
			Date result = null;

			// Calcula o horário do próximo lock a partir do schedule
			Calendar sc = Calendar.getInstance();
			for (String s : schedules) {
				// Skip midnight entries
				if (Objects.equals("0:00", s)) {
					continue;
				}
				if (!NumberUtils.isNumeric(s)) { // regular schedule configuration
					// "HH:MM" uses fixed positions, and any other length is read as "H:MM".
					// Example: "7:30" gives hour "7" and minute "30".
					if (s.length() == 5) {
						sc.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(0, 2)));
						sc.set(Calendar.MINUTE, Integer.parseInt(s.substring(3, 5)));
					} else {
						sc.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(0, 1)));
						sc.set(Calendar.MINUTE, Integer.parseInt(s.substring(2, 4)));
					}
				} else { // relative schedule configuration
					// Numeric entries are minutes added to the workday clock start.
					sc.setTime(new Date(this.clock.getStartMillis()));
					sc.add(Calendar.MINUTE, Integer.parseInt(s));
				}

				// Zera segundos e milissegundos
				sc.set(Calendar.SECOND, 0);
				sc.set(Calendar.MILLISECOND, 0);

				// Guarda o menor horário encontrado até o momento dentre todas as configurações
				if (result == null || sc.getTime().before(result)) {
					result = sc.getTime();
				}
			}

			return result;
		}

		return null;
	}

	/**
	 * Seconds until today's lock end. Example: lock 480 at 07:00 gives 28800 - 25200 = 3600.
	 * Returns 0 with no lock, an all-day lock (-1) or a lock end already past.
	 */
	public int getRemainingLockTime() {
		// Obtém a configuração do autolock remoto.
		if (this.config == null) {
			refresh();
		}

		// Nenhuma configuração remota de autolock encontrada, retorna zero
		AutoLockDto config = this.config;
		if (config == null || config.getLocks() == null || config.getLocks().isEmpty()) {
			return 0;
		}

		// Verifica se é configurado um lock para o dia atual
		Integer todayLockMinutes = config.getLocks().get(DayUtils.currentDayOfWeek() - 1);
		if (todayLockMinutes != null && todayLockMinutes > 0) {
			// Obtém a diferença de segundos entre o agora e a hora de lock
			int seconds = (todayLockMinutes * 60) - DayUtils.secondsSinceMidnight();
			// Clamped so a passed lock end never yields a negative value.
			return seconds > 0 ? seconds : 0;
		}

		// Sem tempo restante
		return 0;
	}

	/**
	 * Compares against today's date only. Once the time has passed, the difference stays negative,
	 * so this keeps returning true, and evaluate keeps from unlocking, for the rest of the day.
	 */
	private boolean applyScheduleEntry(Integer todayLockMinutes, String schedule, boolean ignoreCacheTimeout)
			throws Exception {
		// Parse to time
		Matcher timeMatcher = timePattern.matcher(schedule);

		// Calcula a data do próximo schedule
		Calendar scheduleTime = Calendar.getInstance();
		// Taken before the fields change, so the difference covers only hour, minute and second;
		// milliseconds cancel out.
		long currentTimeMillis = scheduleTime.getTimeInMillis();
		if (timeMatcher.find()) {
			// Calcula a data do schedule
			String time = timeMatcher.group(1);
			if (time != null && TextUtils.hasText(time)) {
				if (time.length() == 5) {
					scheduleTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
					scheduleTime.set(Calendar.MINUTE, Integer.parseInt(time.substring(3, 5)));
				} else {
					scheduleTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 1)));
					scheduleTime.set(Calendar.MINUTE, Integer.parseInt(time.substring(2, 4)));
				}
				// Example: entry "12:00" at 11:56:00 gives 240 s, inside the default slow window
				// (under 270 s) but not the lock window (under 30 s).
				scheduleTime.set(Calendar.SECOND, 0);

				// Seconds until the scheduled time
				int secondsUntilSchedule = (int) ((scheduleTime.getTimeInMillis() - currentTimeMillis) / 1000);

				// Has passed complete autolock time, lock screen.
				if (secondsUntilSchedule - 30 < 0) {
					if (!this.warnedNormal && !ignoreCacheTimeout) {
						// Check if warning is not needed for given today time
						boolean skipWarning = false;
						// An entry at or before the day lock end needs no warning because the day
						// lock covers it. Example: lock 480 and "7:30" (450) skips.
						if (todayLockMinutes != null && todayLockMinutes != -1) {
							String[] hm = schedule.split(":");
							int timeInMinutes = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
							skipWarning = timeInMinutes <= todayLockMinutes;
						}

						if (skipWarning) {
							return true;
						}
						// The lock stage marks all three flags so earlier stages do not fire after
						// it.
						if (scheduleLock(time, 30)) {
							this.warnedNormal = true;
							this.warnedSlow = true;
							this.warnedVerySlow = true;
						}
					}
					return true;
				}

				// Within the slow warning delay, warn the user.
				if (secondsUntilSchedule
						- (NumberUtils.valueOrDefault(this.config.getSlowDelay(), 300) - 30) < 0) {
					// Notify only once
					if (!this.warnedSlow && !ignoreCacheTimeout) {
						// Check if warning is not needed for given today time
						boolean skipWarning = false;
						// The raw entry is split here, not the matched time.
						if (todayLockMinutes != null && todayLockMinutes != -1) {
							String[] hm = schedule.split(":");
							int timeInMinutes = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
							skipWarning = timeInMinutes <= todayLockMinutes;
						}

						if (skipWarning) {
							return true;
						}

						// Warn the user
						if (scheduleLock(time, secondsUntilSchedule)) {
							this.warnedSlow = true;
							this.warnedVerySlow = true;
						}
					}
					return true;
				}

				// Within the very slow warning delay, warn the user.
				if (this.config.getVerySlowDelay() != null
						&& (secondsUntilSchedule - (this.config.getVerySlowDelay() - 30)) < 0) {
					// Notify only once
					if (!this.warnedVerySlow && !ignoreCacheTimeout) {
						// Check if warning is not needed for given today time
						boolean skipWarning = false;
						if (todayLockMinutes != null && todayLockMinutes != -1) {
							String[] hm = schedule.split(":");
							int timeInMinutes = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
							skipWarning = timeInMinutes <= todayLockMinutes;
						}

						if (skipWarning) {
							return true;
						}

						// Warn the user
						if (scheduleLock(time, secondsUntilSchedule)) {
							this.warnedVerySlow = true;
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs on the Swing thread. The unlock request action is offered only with at least 180 s
	 * left, and the popup lasts the seconds left.
	 */
	private void notifyFutureLock(int secondsLeft) {
		SwingUtilities.invokeLater(() -> {
			try {
				PopupNotification.show(PopupNotification.PopupType.AUTO_LOCK, LockedDialog.LOCK_ICON,
						TextUtils.getMessage("notification.autolock.title"),
						TextUtils.getMessage("notification.autolock.message"),
						secondsLeft >= 180 ? new AbstractAction(TextUtils.getMessage("menu.unlock-request")) {
							@Override
							public void actionPerformed(ActionEvent e) {
								UnlockRequestDialog.showDialog();
							}
						} : null, secondsLeft * 1000);

				logger.log(Level.INFO, "User notified about future lock: {0}", secondsLeft);
			} catch (Throwable ex) {
				logger.log(Level.SEVERE, "AutoLockService.showNotification", ex);
			}
		});
	}
}
