package com.mineza.reporter.tcp;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

/**
 * Tracks dropped reports.
 *
 * <p>
 * The warning is emitted once per <em>drop episode</em>: the first drop flips the reporter into a
 * dropping state, and the warning is re-emitted at most every {@code warnInterval} while the drops
 * continue. Once a report is delivered at least {@code recoveryDebounce} after the last drop, a
 * recovery notice is emitted and the episode is closed — a later drop restarts the episode
 * and triggers a new warning.
 * </p>
 *
 * <p>
 * Every transition is resolved atomically with a compare-and-set, so that drops and deliveries may
 * be recorded concurrently and only the caller that wins the transition observes the corresponding signal.
 * </p>
 */
final class ReportDropTracker {

    static final Duration DEFAULT_WARN_INTERVAL = Duration.ofSeconds(30);
    /**
     * With the default five-second debounce, a delivery three seconds after the last drop keeps
     * the episode open.
     */
    static final Duration DEFAULT_RECOVERY_DEBOUNCE = Duration.ofSeconds(5);

    /** Why a report could not be sent or queued. */
    enum Reason {
        BUFFER_FULL("the buffer of reports waiting for the collector is full (reporters.tcp.maxMemorySize)"),
        QUEUE_FULL("the queue of reports waiting to be formatted is full (reporters.tcp.maxQueuedReports)"),
        STOPPED("the reporter is not running"),
        PIPELINE_FAILED("the reporter's processing pipeline failed and the reporter must be restarted");

        private final String description;

        Reason(String description) {
            this.description = description;
        }

        String description() {
            return description;
        }
    }

    enum Signal {
        NONE,
        EPISODE_STARTED,
        STILL_DROPPING,
        RECOVERED
    }

    /**
     * Outcome of a drop or a delivery, to be logged by the caller.
     *
     * @param signal          whether and why the caller should log
     * @param reason          reason of the recorded drop, or {@code null} for a delivery
     * @param totalDropped    running total of dropped reports
     * @param episodeDropped  dropped reports of the current episode
     */
    record DropEvent(Signal signal, Reason reason, long totalDropped, long episodeDropped) {
    }

    /**
     * episodeStart is the total when the episode began, so episode drops equal total minus
     * episodeStart. The times are System.nanoTime-style readings, compared only by difference.
     */
    private record State(boolean dropping, long total, long episodeStart, long lastWarnNanos, long lastDropNanos) {}

    private final AtomicReference<State> state = new AtomicReference<>(new State(false, 0L, 0L, 0L, 0L));
    private final long warnIntervalNanos;
    private final long recoveryDebounceNanos;
    private final LongSupplier nanoTime;

    ReportDropTracker() {
        this(DEFAULT_WARN_INTERVAL, DEFAULT_RECOVERY_DEBOUNCE, System::nanoTime);
    }

    ReportDropTracker(Duration warnInterval, Duration recoveryDebounce, LongSupplier nanoTime) {
        this.warnIntervalNanos = warnInterval.toNanos();
        this.recoveryDebounceNanos = recoveryDebounce.toNanos();
        this.nanoTime = nanoTime;
    }

    DropEvent recordDrop(Reason reason) {
        // The time is read once, so every compare-and-set retry uses the same timestamp.
        final long now = nanoTime.getAsLong();
        State current;
        Signal signal;
        long lastWarnNanos;
        long total;
        long episodeStart;
        do {
            current = state.get();
            boolean newEpisode = !current.dropping();
            if (newEpisode) {
                signal = Signal.EPISODE_STARTED;
                lastWarnNanos = now;
            } else if (now - current.lastWarnNanos() >= warnIntervalNanos) {
                signal = Signal.STILL_DROPPING;
                lastWarnNanos = now;
            } else {
                signal = Signal.NONE;
                lastWarnNanos = current.lastWarnNanos();
            }
            total = current.total() + 1;
            // If 10 reports were already dropped, a new episode's first drop makes total 11 and
            // episodeStart 10, so it reports 1 episode drop.
            episodeStart = newEpisode ? current.total() : current.episodeStart();
        } while (
            !state.compareAndSet(current, new State(true, total, episodeStart, lastWarnNanos, now))
        );
        // Only the thread whose compare-and-set succeeded returns EPISODE_STARTED or
        // STILL_DROPPING. The others recomputed against the newer state.
        return new DropEvent(signal, reason, total, total - episodeStart);
    }

    DropEvent recordDelivery() {
        State current;
        long episodeDropped;
        State recovered;
        do {
            current = state.get();
            episodeDropped = current.total() - current.episodeStart();
            if (!current.dropping()) {
                return new DropEvent(Signal.NONE, null, current.total(), 0);
            }
            // The clock is read on every retry. A drop that lands during the loop renews
            // lastDropNanos, so the episode stays open.
            if (nanoTime.getAsLong() - current.lastDropNanos() < recoveryDebounceNanos) {
                // not stable enough yet: keep the episode open
                return new DropEvent(Signal.NONE, null, current.total(), episodeDropped);
            }
            // Setting episodeStart to total brings the episode count back to zero. The next drop
            // then starts a fresh episode.
            recovered =
                new State(false, current.total(), current.total(), current.lastWarnNanos(), current.lastDropNanos());
        } while (!state.compareAndSet(current, recovered));
        // Only the thread that closed the episode gets RECOVERED. Concurrent deliveries re-read a
        // non-dropping state and get NONE.
        return new DropEvent(Signal.RECOVERED, null, current.total(), episodeDropped);
    }

    long totalDropped() {
        return state.get().total();
    }
}
