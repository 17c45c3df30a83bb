/*
 * Times how long a sub-focus has run today, in milliseconds, with a play/pause timer that drops
 * the total once the day changes. start holds the current run's start or -1 when paused, lastStart
 * the most recent play, and timeToday the sum of finished runs. play and pause move between these
 * states, getSecondsToday adds any running time, and reset restores a saved copy only when its
 * last play was today.
 */
package com.calvelia.activities.model;

import com.calvelia.activities.support.DayUtils;
import com.calvelia.activities.support.DebugLog;
import com.calvelia.activities.service.FocusService;
import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@NoArgsConstructor
public class SubFocus {
    public static final String DEFAULT_NAME = "$default-sub-focus";

    @EqualsAndHashCode.Include
    private Long id;
    @EqualsAndHashCode.Include
    private Long focusId;
    private String name;
    private String description;
    private String tagName;
    private int maxTime;
    @Setter(AccessLevel.NONE)
    private long start = -1;
    @Setter(AccessLevel.NONE)
    private long lastStart = -1;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private long timeToday = 0;

    public final void play() {
        long now = System.currentTimeMillis();
        // Playing on a later day than the last play starts today's total from zero.
        if (this.lastStart != -1 && !DayUtils.isSameDay(this.lastStart, now)) {
            this.timeToday = 0;
        }
        this.lastStart = now;
        this.start = now;
        DebugLog.trace(() -> {
            Focus focus = FocusService.getInstance().getFocusOf(this);
            return "Focus '" + (focus != null ? focus.getName() : "no-focus") + "' > SubFocus '" + this.name + "' started, time today: " + this.timeToday;
        });
    }

    public final void pause() {
        if (this.isPaused())
            return;
        if (this.lastStart != -1) {
            long now = System.currentTimeMillis();
            if (DayUtils.isSameDay(this.lastStart, now)) {
                // Elapsed time is measured from lastStart; playing at 10:00:00 and pausing at
                // 10:00:30 adds 30000 ms.
                long delta = now - this.lastStart;
                if (delta > 0) {
                    this.timeToday += delta;
                }
            } else {
                // A run that crosses midnight is dropped rather than split, leaving today's total
                // at zero.
                this.timeToday = 0;
            }
            DebugLog.trace(() -> {
                Focus focus = FocusService.getInstance().getFocusOf(this);
                return "Focus '" + (focus != null ? focus.getName() : "no-focus") + "' > SubFocus '" + this.name + "' paused, time today: " + this.timeToday;
            });
        }
        this.start = -1;
    }

    public final double getSecondsToday() {
        long now = System.currentTimeMillis();
        if (this.lastStart != -1) {
            // Yesterday's state is cleared before summing; with 30000 ms stored and a run started
            // 5000 ms ago the result is 35.0 seconds.
            if (!DayUtils.isSameDay(this.lastStart, now)) {
                this.start = -1;
                this.timeToday = 0;
            }
        } else if (this.start != -1) {
            if (!DayUtils.isSameDay(this.start, now)) {
                this.start = -1;
                this.timeToday = 0;
            }
        } else {
            // Never played, so nothing counts for today.
            this.timeToday = 0;
        }
        return (this.timeToday + (this.start != -1 ? System.currentTimeMillis() - this.start : 0)) / 1000.0;
    }

    public final boolean isPaused() {
        return this.start == -1;
    }

    /**
     * Copies start, lastStart and timeToday from saved only when saved last played today;
     * otherwise it stops the timer and zeroes the total while this lastStart stays as it was.
     */
    public void reset(SubFocus saved) {
        if (saved != null) {
            if (saved.lastStart != -1) {
                final long now = System.currentTimeMillis();
                if (!DayUtils.isSameDay(saved.lastStart, now)) {
                    // Last start was not today
                    this.start = -1;
                    this.timeToday = 0;
                } else {
                    this.start = saved.start;
                    this.lastStart = saved.lastStart;
                    this.timeToday = saved.timeToday;
                }
            } else {
                this.start = -1;
                this.timeToday = 0;
            }
        } else {
            this.start = -1;
            this.timeToday = 0;
        }
    }

    /**
     * Adds milliseconds straight to today's total with no day check; a later play or pause on a
     * new day discards them.
     */
    public void addTime(long extra) {
        this.timeToday += extra;
    }
}
