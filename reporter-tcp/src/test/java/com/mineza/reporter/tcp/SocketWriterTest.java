/*
 * Unit tests for SocketWriter, using a NetSocket proxy and a stub subscription. The proxy records
 * each written bulk, can fail writes or report a full write queue, and captures the drain handler.
 * The Outcome stub records sockets whose writes failed, and requested sums the demand the writer
 * signals.
 */
package com.mineza.reporter.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.gravitee.reporter.common.bulk.compressor.CompressedBulk;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.net.NetSocket;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.reactivestreams.Subscription;

class SocketWriterTest {

    private final List<String> written = new ArrayList<>();
    private final List<NetSocket> failedSockets = new ArrayList<>();
    private Handler<Void> drainHandler;
    private boolean writeQueueFull;
    private boolean writesFail;
    private long requested;
    private NetSocket available;

    /**
     * The supplier returns whatever socket the test has made available, which is null at first.
     */
    private final SocketWriter writer = new SocketWriter(() -> available, new SocketWriter.Outcome() {
        public void delivered() {}

        public void streamFailed(Throwable cause) {}

        public void connectionFailed(NetSocket socket, Throwable cause) {
            failedSockets.add(socket);
        }
    });

    @SuppressWarnings("unchecked")
    private NetSocket socket() {
        return (NetSocket) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {NetSocket.class}, (proxy, method, args) ->
            switch (method.getName()) {
                case "write" -> {
                    written.add(args[0].toString());
                    yield writesFail ? Future.failedFuture("reset") : Future.succeededFuture();
                }
                case "writeQueueFull" -> writeQueueFull;
                case "drainHandler" -> {
                    drainHandler = (Handler<Void>) args[0];
                    yield proxy;
                }
                // Any other socket method fails the test, so the writer may call only write,
                // writeQueueFull and drainHandler.
                default -> throw new UnsupportedOperationException(method.getName());
            });
    }

    private void subscribeAndSend(String bulk) {
        writer.onSubscribe(new Subscription() {
            public void request(long n) {
                requested += n;
            }

            public void cancel() {}
        });
        writer.onNext(new CompressedBulk(io.vertx.rxjava3.core.buffer.Buffer.buffer(bulk)));
    }

    @Test
    void parksABulkUntilAUsableSocketIsAvailable() {
        // With no socket, the bulk is parked and nothing is written.
        subscribeAndSend("a");
        assertEquals(List.of(), written);

        available = socket();
        writesFail = true;
        // The failed write is reported through connectionFailed with that socket, and the bulk
        // stays parked.
        writer.onSocketAvailable();
        assertEquals(List.of("a"), written);
        assertEquals(List.of(available), failedSockets);

        available = socket();
        writesFail = false;
        // The second retry writes nothing more, so only the parked bulk was resent; demand totals
        // two after the successful write.
        writer.retryPending();
        writer.retryPending();
        assertEquals(List.of("a", "a"), written);
        assertEquals(2, requested);
    }

    @Test
    void requestsMoreOnceTheSocketDrainsOrIsLost() {
        available = socket();
        writeQueueFull = true;
        // A full write queue holds back further demand, so only the first request is seen.
        subscribeAndSend("a");
        assertEquals(1, requested);

        writer.onSocketLost();
        // Losing the socket and then having its drain fire give exactly one more request in all,
        // not two.
        drainHandler.handle(null);
        assertEquals(2, requested);
    }
}
