package com.mibevel.desktop.tally.reports;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * Decides <em>when</em> the daily report export runs: once per day, at
 * {@code dailyAt}; a day that could not finish is retried every
 * {@code retryMs} until it does.
 *
 * <p>A pure decision class: the caller persists the {@link DayState} between
 * calls, so this needs no clock to unit-test and survives restarts as data.
 */
public final class ReportSchedule {

    private final ZoneId zone;
    private final LocalTime dailyAt;
    private final long retryMs;

    /** Persisted state of the most recent run day. */
    public static final class DayState {
        public final LocalDate runDay;   // null = never attempted
        public final boolean complete;
        public final long lastAttemptAt; // epoch millis, 0 when never

        public DayState(LocalDate runDay, boolean complete, long lastAttemptAt) {
            this.runDay = runDay;
            this.complete = complete;
            this.lastAttemptAt = lastAttemptAt;
        }

        public static DayState none() {
            return new DayState(null, false, 0);
        }
    }

    public ReportSchedule(ZoneId zone, LocalTime dailyAt, long retryMs) {
        this.zone = zone;
        this.dailyAt = dailyAt;
        this.retryMs = retryMs;
    }

    /** Parse an "HH:mm" pref value, falling back to 06:00 on a malformed
     * value. */
    public static LocalTime parseTime(String hhmm) {
        try {
            return LocalTime.parse(hhmm);
        } catch (Exception e) {
            // A null value also lands here, since LocalTime.parse throws on null.
            return LocalTime.of(6, 0);
        }
    }

    long at(LocalDate d) {
        // dailyAt is read in the schedule's zone. A time that falls in a daylight-saving gap is
        // moved forward by ZonedDateTime.
        return ZonedDateTime.of(d, dailyAt, zone).toInstant().toEpochMilli();
    }

    /** The local day a moment falls on, in the schedule's zone. */
    public LocalDate day(long now) {
        return java.time.Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
    }

    /**
     * The day to run <em>now</em>, or null when nothing is due. Today once
     * its time has passed; before that, yesterday while it is still
     * incomplete.
     */
    public LocalDate runDay(long now, DayState s) {
        LocalDate today = day(now);
        // Today is returned whatever the state; keeping a finished day from running again is left
        // to due and nextDue.
        if (now >= at(today)) return today;
        LocalDate yesterday = today.minusDays(1);
        // Before today's run time, only yesterday left incomplete is picked up; older days are
        // never returned.
        if (s.runDay != null && s.runDay.equals(yesterday) && !s.complete) return yesterday;
        return null;
    }

    /**
     * The earliest instant worth another {@code runDay} call - immediate when
     * something is due now, otherwise the next of today's run time, the retry
     * of an incomplete day, or tomorrow's run time.
     */
    public long nextDue(long now, DayState s) {
        LocalDate today = day(now);
        long todayAt = at(today);
        if (s.runDay != null && s.runDay.equals(today)) {
            // Once today has been attempted: when complete, wait for tomorrow's time; otherwise
            // retry from the last attempt, so a 06:10 attempt with a one-hour retryMs is next due
            // at 07:10.
            return s.complete ? at(today.plusDays(1)) : s.lastAttemptAt + retryMs;
        }
        if (now >= todayAt) return now;
        if (s.runDay != null
                && s.runDay.equals(today.minusDays(1))
                && !s.complete) {
            // An incomplete yesterday is retried, but never later than today's own run time.
            return Math.min(s.lastAttemptAt + retryMs, todayAt);
        }
        return todayAt;
    }

    /** Whether a run should be offered now. A day that is complete - or was
     * attempted within the last {@code retryMs} - is left alone. */
    public boolean due(long now, DayState s) {
        return nextDue(now, s) <= now;
    }
}
