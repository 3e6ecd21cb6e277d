/*
 * Drives ReportDropTracker with a fake clock, a 30 ns warning interval and a 5 ns recovery
 * debounce, checking the signal that each drop or delivery returns.
 */
package com.mineza.reporter.tcp;

import static com.mineza.reporter.tcp.ReportDropTracker.Reason.QUEUE_FULL;
import static com.mineza.reporter.tcp.ReportDropTracker.Signal.EPISODE_STARTED;
import static com.mineza.reporter.tcp.ReportDropTracker.Signal.NONE;
import static com.mineza.reporter.tcp.ReportDropTracker.Signal.RECOVERED;
import static com.mineza.reporter.tcp.ReportDropTracker.Signal.STILL_DROPPING;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mineza.reporter.tcp.ReportDropTracker.DropEvent;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class ReportDropTrackerTest {

    private long now;
    private final ReportDropTracker tracker = new ReportDropTracker(Duration.ofNanos(30), Duration.ofNanos(5), () -> now);

    @Test
    void warnsAtTheStartAndEveryIntervalAndRecoversAfterTheDebounce() {
        assertEquals(EPISODE_STARTED, tracker.recordDrop(QUEUE_FULL).signal());
        now = 29;
        // At 29 the interval since the first warning has not passed, so there is no signal.
        assertEquals(NONE, tracker.recordDrop(QUEUE_FULL).signal());
        now = 30;
        // At 30 the interval has passed, giving STILL_DROPPING with three drops.
        assertEquals(new DropEvent(STILL_DROPPING, QUEUE_FULL, 3, 3), tracker.recordDrop(QUEUE_FULL));

        now = 34;
        // Recovery needs 5 ns since the last drop at 30: nothing happens at 34, and RECOVERED,
        // with no reason, comes at 35.
        assertEquals(NONE, tracker.recordDelivery().signal());
        now = 35;
        assertEquals(new DropEvent(RECOVERED, null, 3, 3), tracker.recordDelivery());
        assertEquals(NONE, tracker.recordDelivery().signal());
        // A drop after recovery starts a new episode: 4 drops in all, 1 in this episode.
        assertEquals(new DropEvent(EPISODE_STARTED, QUEUE_FULL, 4, 1), tracker.recordDrop(QUEUE_FULL));
    }
}
