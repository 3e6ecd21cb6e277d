package com.mineza.reporter.tcp;

import io.gravitee.reporter.common.bulk.compressor.CompressedBulk;
import io.reactivex.rxjava3.core.FlowableSubscriber;
import io.vertx.core.Future;
import io.vertx.core.net.NetSocket;

import java.util.function.Supplier;

import org.reactivestreams.Subscription;

/**
 * Asynchronously writes compressed bulks to the collector socket.
 *
 * <p>
 * Two conditions must be satisfied before the next bulk is requested: the previous write completed
 * and the write queue of the socket is no longer full (back-pressure). The first is automatic, the
 * second is handled through {@code drainHandler}.
 * </p>
 *
 * <p>
 * A bulk that could not be written is <em>parked</em>: it is retried as soon as a socket is available
 * again ({@link #onSocketAvailable()}), so that bulks accepted while no socket was available are not
 * lost.
 * </p>
 */
final class SocketWriter implements FlowableSubscriber<CompressedBulk> {

    /** Callback notified of the outcome of the writes. */
    interface Outcome {
        /** A bulk was written. */
        void delivered();

        /** The stream failed. */
        void streamFailed(Throwable cause);

        /** A write failed on the given connection. */
        void connectionFailed(NetSocket socket, Throwable cause);
    }

    private final Supplier<NetSocket> socket;
    private final Outcome outcome;
    /**
     * subscription is set in onSubscribe. pending and waitingForDrain are guarded by this object's
     * monitor.
     */
    private Subscription subscription;
    private CompressedBulk pending;
    private boolean waitingForDrain;
    private volatile boolean cancelled;

    SocketWriter(Supplier<NetSocket> socket, Outcome outcome) {
        this.socket = socket;
        this.outcome = outcome;
    }

    @Override
    public void onSubscribe(Subscription subscription) {
        this.subscription = subscription;
        // One bulk is requested at a time. The next request waits for a successful write and, if
        // needed, for the drain.
        subscription.request(1);
    }

    @Override
    public void onNext(CompressedBulk bulk) {
        write(bulk);
    }

    @Override
    public void onError(Throwable cause) {
        outcome.streamFailed(cause);
    }

    @Override
    public void onComplete() {}

    private void write(CompressedBulk bulk) {
        if (cancelled) {
            return;
        }
        NetSocket current = socket.get();
        if (current == null) {
            // Nothing more is requested here, so the stream pauses until onSocketAvailable
            // re-sends the parked bulk.
            hold(bulk, null);
            return;
        }
        final Future<Void> written;
        try {
            written = current.write(bulk.compressed().getDelegate());
        } catch (final Throwable t) {
            // the write itself threw: the stream cannot go on
            cancel();
            outcome.streamFailed(t);
            return;
        }
        written
            .onSuccess(v -> {
                outcome.delivered();
                requestNext(current);
            })
            .onFailure(e -> {
                // The bulk is parked before the failure is reported. A socket made available from
                // that callback therefore finds it.
                hold(bulk, current);
                outcome.connectionFailed(current, e);
            });
    }

    /** Parks a bulk until a usable socket is available, retrying at once if another socket is already there. */
    private void hold(CompressedBulk bulk, NetSocket unusable) {
        synchronized (this) {
            this.pending = bulk;
        }
        NetSocket now = socket.get();
        // Retrying on the socket that just failed could loop. Only a different socket triggers an
        // immediate retry.
        if (now != null && now != unusable) {
            onSocketAvailable();
        }
    }

    private void requestNext(NetSocket current) {
        if (cancelled) {
            return;
        }
        if (current.writeQueueFull()) {
            synchronized (this) {
                waitingForDrain = true;
            }
            current.drainHandler(v -> {
                // The drain handler and onSocketLost both try to unpark. Only the one that clears
                // the flag requests, so the stream never gets two requests.
                if (unpark()) {
                    subscription.request(1);
                }
            });
        } else {
            subscription.request(1);
        }
    }

    /** Retries the parked bulk if there is one and a socket is available. */
    void retryPending() {
        final boolean holding;
        synchronized (this) {
            holding = pending != null;
        }
        if (holding && socket.get() != null) {
            onSocketAvailable();
        }
    }

    /** A socket is available again: retransmit the parked bulk. */
    void onSocketAvailable() {
        CompressedBulk retry;
        synchronized (this) {
            // Taking and clearing pending under the lock makes concurrent callers retry a parked
            // bulk only once.
            retry = pending;
            pending = null;
        }
        if (retry != null) {
            write(retry);
        }
    }

    /** A connection was lost: request the next bulk if the stream was waiting for the drain. */
    void onSocketLost() {
        if (unpark()) {
            subscription.request(1);
        }
    }

    private synchronized boolean unpark() {
        boolean wasWaiting = waitingForDrain;
        waitingForDrain = false;
        return wasWaiting;
    }

    void cancel() {
        cancelled = true;
        // cancel can run before onSubscribe, when there is no subscription yet.
        if (subscription != null) {
            subscription.cancel();
        }
    }
}
