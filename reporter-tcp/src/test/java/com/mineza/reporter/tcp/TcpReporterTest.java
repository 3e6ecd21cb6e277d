/*
 * Tests TcpReporter end to end against a local Vert.x NetServer that splits each connection's
 * input at newlines and queues every line. Each test starts the reporter through PluginHost with a
 * 100 ms reconnect interval, reports Metrics, and reads the collector's lines. The tests cover
 * field rules, reports accepted while the collector is down, drop logging, and mutual TLS.
 */
package com.mineza.reporter.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mineza.reporter.host.PluginHost;

import io.gravitee.reporter.api.Reporter;
import io.gravitee.reporter.api.http.Metrics;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.http.ClientAuth;
import io.vertx.core.net.NetServer;
import io.vertx.core.net.NetServerOptions;
import io.vertx.core.net.SelfSignedCertificate;
import io.vertx.core.parsetools.RecordParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The TCP reporter joined as the host joins it, against a local collector. */
class TcpReporterTest {

    private final Vertx vertx = Vertx.vertx();
    /**
     * Filled on the event loop and polled by the test thread with a timeout.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private Reporter reporter;

    @AfterEach
    void stop() throws Exception {
        reporter.stop();
        vertx.close().toCompletionStage().toCompletableFuture().join();
    }

    private NetServer collector(NetServerOptions options, int port) {
        NetServer server = vertx.createNetServer(options)
            .connectHandler(socket -> socket.handler(RecordParser.newDelimited("\n", line -> lines.add(line.toString()))));
        // Listening from the event loop that takes its connections keeps a reporter that is already retrying
        // the port from connecting before the server is ready, which Vert.x would close at once.
        Promise<NetServer> listening = Promise.promise();
        vertx.runOnContext(v -> server.listen(port).onComplete(listening));
        return listening.future().toCompletionStage().toCompletableFuture().join();
    }

    /**
     * Binds a free port and closes it at once, so the reporter starts against a port with no
     * listener.
     */
    private int closedPort() {
        NetServer server = collector(new NetServerOptions(), 0);
        server.close().toCompletionStage().toCompletableFuture().join();
        return server.actualPort();
    }

    private void start(int port, Map<String, Object> settings) throws Exception {
        Map<String, Object> all = new HashMap<>(settings);
        all.put("reporters.tcp.enabled", "true");
        all.put("reporters.tcp.port", String.valueOf(port));
        // A short interval lets reconnects happen within the tests' sleeps and timeouts.
        all.put("reporters.tcp.reconnectInterval", "100");
        reporter = PluginHost.start(TcpReporter.class, vertx, all);
    }

    private void report(String api) {
        reporter.report(new Metrics(api, 0L, api, 200, "/" + api));
    }

    private String nextApi() throws InterruptedException {
        // Parses the next line as JSON and returns its api field; fails if no line arrives within
        // ten seconds.
        return new io.vertx.core.json.JsonObject(lines.poll(10, TimeUnit.SECONDS)).getString("api");
    }

    @Test
    void streamsEachReportAsOneLineAfterItsKindsRules() throws Exception {
        // Excluding status for the request kind removes that field from the first line, leaving
        // the other Metrics fields in order.
        start(collector(new NetServerOptions(), 0).actualPort(), Map.of("reporters.tcp.request.exclude[0]", "status"));
        report("orders");
        report("users");

        assertEquals("{\"requestId\":\"orders\",\"timestamp\":0,\"api\":\"orders\",\"path\":\"/orders\"}", lines.poll(10, TimeUnit.SECONDS));
        assertEquals("users", nextApi());
    }

    @Test
    void keepsTheReportsAcceptedWhileTheCollectorIsAway() throws Exception {
        int port = closedPort();
        start(port, Map.of());
        // Accepted with no collector listening, and held until the collector starts on the same
        // port.
        report("early");
        NetServer server = collector(new NetServerOptions(), port);
        assertEquals("early", nextApi());

        server.close().toCompletionStage().toCompletableFuture().join();
        // Half a second lets the reporter notice the closed connection before the next report.
        Thread.sleep(500);
        report("meanwhile");
        collector(new NetServerOptions(), port);
        assertEquals("meanwhile", nextApi());
    }

    @Test
    void warnsOnceForADropEpisodeAndLogsTheRecovery() throws Exception {
        PrintStream standardError = System.err;
        ByteArrayOutputStream logs = new ByteArrayOutputStream();
        // Log output is read from standard error, so it is redirected here and restored in
        // finally.
        System.setErr(new PrintStream(logs, true));
        try {
            int port = closedPort();
            // A cap of one queued report and a 100-byte budget make most of the 20 quick reports
            // drop, forming one drop episode.
            start(port, Map.of("reporters.tcp.maxQueuedReports", "1", "reporters.tcp.maxMemorySize", "100"));
            for (int i = 0; i < 20; i++) {
                report("dropped" + i);
            }
            collector(new NetServerOptions(), port);
            assertEquals("dropped0", nextApi());
            // Waiting past the recovery debounce lets the next delivery end the episode.
            Thread.sleep(ReportDropTracker.DEFAULT_RECOVERY_DEBOUNCE.toMillis() + 100);
            report("recovered");
            // Skips any other lines until the recovery report arrives.
            while (!"recovered".equals(nextApi())) {}
            // the delivery is recorded when the write completes, which may follow the collector's read
            for (int i = 0; i < 50 && !logs.toString().contains("delivered again"); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setErr(standardError);
        }
        String log = logs.toString();
        // Splitting on the phrase gives one more piece than there are matches, so exactly one
        // warning is expected.
        assertEquals(1, log.split("Dropping reports").length - 1, log);
        assertTrue(log.contains("Reports are delivered again after"), log);
    }

    @Test
    void presentsItsKeystoreToATlsCollectorThatItTrusts() throws Exception {
        SelfSignedCertificate server = SelfSignedCertificate.create("localhost");
        SelfSignedCertificate client = SelfSignedCertificate.create();
        // The collector requires a client certificate and trusts only the client's self-signed
        // one. The connection therefore succeeds only if the reporter presents its keystore and
        // trusts the server's certificate.
        NetServerOptions tls = new NetServerOptions().setSsl(true).setKeyCertOptions(server.keyCertOptions())
            .setClientAuth(ClientAuth.REQUIRED).setTrustOptions(client.trustOptions());
        start(collector(tls, 0).actualPort(), Map.of(
            "reporters.tcp.tls.enabled", "true",
            "reporters.tcp.tls.verifyClient", "true",
            "reporters.tcp.tls.truststore.type", "pem",
            "reporters.tcp.tls.truststore.certs[0]", server.certificatePath(),
            "reporters.tcp.tls.keystore.type", "pem",
            "reporters.tcp.tls.keystore.certs[0]", client.certificatePath(),
            "reporters.tcp.tls.keystore.keys[0]", client.privateKeyPath()
        ));
        report("secure");

        assertEquals("secure", nextApi());
    }
}
