/*
 * Streams each reportable to a TCP or TLS collector as a formatted, compressed bulk. report()
 * checks the running and failed flags and a count cap, then pushes the report into a serialized
 * processor. The pipeline formats on the computation scheduler, charges each bulk's compressed
 * size against a byte budget, buffers it, and hands it to a SocketWriter that reads the current
 * socket through a supplier. A periodic timer opens the connection or retries a parked bulk, and
 * the writer calls back delivered, streamFailed or connectionFailed. Every drop and every delivery
 * goes through a ReportDropTracker, whose signal decides what is logged.
 */
package com.mineza.reporter.tcp;

import com.mineza.reporter.tcp.ReportDropTracker.DropEvent;
import com.mineza.reporter.tcp.ReportDropTracker.Reason;
import com.mineza.reporter.tcp.configuration.TcpReporterConfiguration;
import com.mineza.reporter.tcp.configuration.TcpSslOptionsFactory;

import io.gravitee.common.service.AbstractService;
import io.gravitee.reporter.api.Reportable;
import io.gravitee.reporter.api.Reporter;
import io.gravitee.reporter.common.bulk.compressor.CompressedBulk;
import io.gravitee.reporter.common.formatter.Formatter;
import io.gravitee.reporter.common.formatter.FormatterFactory;
import io.reactivex.rxjava3.processors.FlowableProcessor;
import io.reactivex.rxjava3.processors.UnicastProcessor;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.vertx.core.Vertx;
import io.vertx.core.net.NetClient;
import io.vertx.core.net.NetClientOptions;
import io.vertx.core.net.NetSocket;
import io.vertx.rxjava3.core.buffer.Buffer;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Reporter that streams formatted reports to a collector over TCP or TLS, through a bounded queue and a
 * memory-bounded buffer, reconnecting when the connection is lost. It does nothing unless the
 * configuration enables it.
 */
@Slf4j
@RequiredArgsConstructor
public final class TcpReporter extends AbstractService<Reporter> implements Reporter, SocketWriter.Outcome {

    private final Vertx vertx;
    private final TcpReporterConfiguration configuration;
    private final FormatterFactory formatterFactory;

    private final ReportDropTracker dropTracker = new ReportDropTracker();
    /**
     * Counts reports accepted by report() that the pipeline has not yet formatted. report() raises
     * it and the map step lowers it.
     */
    private final AtomicInteger queuedReports = new AtomicInteger();
    /**
     * Compressed bytes admitted by admitToBuffer that have not yet been handed to the writer.
     */
    private final AtomicLong bufferedBytes = new AtomicLong();
    private FlowableProcessor<Reportable> reports;
    private SocketWriter writer;
    private NetClient client;
    /**
     * Null while disconnected. The writer reads it through its supplier; it is set on connect and
     * cleared on close or stop.
     */
    private volatile NetSocket socket;
    private volatile boolean running;
    /**
     * Keeps timer ticks from starting a second connect while one is pending; it is cleared when
     * that attempt completes.
     */
    private boolean connecting;
    private long connectTimer;
    /**
     * Set by streamFailed. From then on every report is dropped until doStart runs again and
     * clears it.
     */
    private volatile boolean pipelineFailed;

    @Override
    protected void doStart() throws Exception {
        // When disabled nothing is created, so report() and canHandle() check enabled themselves
        // before touching the pipeline.
        if (configuration.isEnabled()) {
            super.doStart();

            log.info("Starting TCP reporter...");
            TcpSslOptionsFactory sslOptionsFactory = new TcpSslOptionsFactory(configuration);
            // Hostname verification checks the collector's certificate against the configured
            // host. Trust and key options are added only when TLS is on.
            NetClientOptions options = new NetClientOptions().setSsl(configuration.isTlsEnabled()).setHostnameVerificationAlgorithm("HTTPS");
            if (configuration.isTlsEnabled()) {
                options.setTrustOptions(sslOptionsFactory.buildTrustOptions()).setKeyCertOptions(sslOptionsFactory.buildKeyCertOptions());
            }
            client = vertx.createNetClient(options);
            // The counters and the failed flag are reset so that a restarted reporter begins with
            // an empty pipeline.
            queuedReports.set(0);
            bufferedBytes.set(0);
            pipelineFailed = false;
            writer = new SocketWriter(() -> socket, this);
            Formatter formatter = formatterFactory.getFormatter(configuration.getOutputType());
            // Serialized because report() may be called from several threads at once.
            reports = UnicastProcessor.<Reportable>create().toSerialized();
            reports
                .observeOn(Schedulers.computation())
                .map(reportable -> {
                    // The slot is freed as soon as the report leaves the processor, so the cap
                    // counts only reports not yet formatted.
                    queuedReports.decrementAndGet();
                    return new CompressedBulk(Buffer.newInstance(formatter.format(reportable)));
                })
                .filter(this::admitToBuffer)
                .onBackpressureBuffer()
                .doOnNext(bulk -> bufferedBytes.addAndGet(-bulk.compressed().length()))
                .subscribe(writer);
            running = true;
            // Each tick connects when there is no connection, else retries a bulk that may be parked.
            connectTimer = vertx.setPeriodic(1, configuration.getReconnectInterval(), id -> connect());
        }
    }

    @Override
    protected void doStop() throws Exception {
        if (configuration.isEnabled()) {
            super.doStop();

            log.info("Stopping TCP reporter...");
            // running is cleared first, so a connect that completes later closes its socket
            // instead of publishing it.
            running = false;
            vertx.cancelTimer(connectTimer);
            writer.cancel();
            NetSocket current = socket;
            socket = null;
            if (current != null) {
                current.close();
            }
            client.close();
        }
    }

    @Override
    public void report(Reportable reportable) {
        if (!configuration.isEnabled()) {
            return;
        }
        if (!running) {
            drop(Reason.STOPPED);
        } else if (pipelineFailed) {
            drop(Reason.PIPELINE_FAILED);
        } else if (queuedReports.incrementAndGet() > configuration.getMaxQueuedReports()) {
            queuedReports.decrementAndGet();
            drop(Reason.QUEUE_FULL);
        } else {
            reports.onNext(reportable);
        }
    }

    @Override
    public boolean canHandle(Reportable reportable) {
        return configuration.isEnabled() && running;
    }

    private boolean admitToBuffer(CompressedBulk bulk) {
        long size = bulk.compressed().length();
        // The same pattern in bytes. With 80 bytes buffered and a budget of 100, a 30-byte bulk
        // makes 110, which is rolled back to 80, and the bulk is dropped.
        if (bufferedBytes.addAndGet(size) > configuration.getMaxMemorySize()) {
            bufferedBytes.addAndGet(-size);
            drop(Reason.BUFFER_FULL);
            return false;
        }
        return true;
    }

    private void connect() {
        if (socket != null) {
            // Already connected: the tick only asks the writer to resend a bulk parked by a failed
            // write.
            writer.retryPending();
            return;
        }
        if (connecting) {
            return;
        }
        connecting = true;
        client.connect(configuration.getPort(), configuration.getHost()).onComplete(connected -> {
            connecting = false;
            if (connected.failed()) {
                log.warn("Unable to connect to the collector at {}:{}: {}", configuration.getHost(), configuration.getPort(), connected.cause().getMessage());
                // The writer is told there is still no socket, just as when a connection is lost.
                writer.onSocketLost();
            } else if (!running) {
                // The reporter stopped while connecting, so the new socket is closed and never
                // published.
                connected.result().close();
            } else {
                log.info("Connected to the collector at {}:{}", configuration.getHost(), configuration.getPort());
                NetSocket current = connected.result();
                current.closeHandler(v -> {
                    // A connection closed by stop() is no longer the current one.
                    if (socket == current) {
                        socket = null;
                        writer.onSocketLost();
                    }
                });
                // The close handler is registered before the socket is published, and the writer
                // is then told it may send.
                socket = current;
                writer.onSocketAvailable();
            }
        });
    }

    private void drop(Reason reason) {
        logDropEvent(dropTracker.recordDrop(reason));
    }

    /**
     * Only the tracker's signals are logged. A drop episode gives one warning when it starts,
     * periodic reminders, and one recovery line; NONE logs nothing.
     */
    private void logDropEvent(DropEvent event) {
        switch (event.signal()) {
            case EPISODE_STARTED, STILL_DROPPING -> log.warn(
                "Dropping reports: {} ({} dropped since the drops began, {} in all)",
                event.reason().description(),
                event.episodeDropped(),
                event.totalDropped()
            );
            case RECOVERED -> log.info("Reports are delivered again after {} were dropped", event.episodeDropped());
            default -> {}
        }
    }

    @Override
    public void delivered() {
        logDropEvent(dropTracker.recordDelivery());
    }

    @Override
    public void streamFailed(Throwable cause) {
        log.error("The reporter's pipeline failed: restart the reporter", cause);
        // Nothing restarts the pipeline here; from now on report() drops with PIPELINE_FAILED.
        pipelineFailed = true;
    }

    @Override
    public void connectionFailed(NetSocket failed, Throwable cause) {
        log.warn("Writing to the collector failed: {}", cause.getMessage());
        // Closing fires the socket's close handler, which clears the socket and tells the writer
        // if it is still current; a later tick then reconnects.
        failed.close();
    }
}
