/*
 * Tests the cloud reporter end to end against a local Vert.x HTTP server that records every
 * request it receives. Each test starts the reporter through PluginHost with a map of properties,
 * reports Metrics, and reads the recorded requests from a blocking queue. The assertions cover the
 * request path, the headers, the gzipped body lines, the enabled switch, retries by response
 * status, and TLS trust set through a PEM truststore.
 */
package com.mineza.reporter.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mineza.reporter.host.PluginHost;

import io.gravitee.reporter.api.Reporter;
import io.gravitee.reporter.api.http.Metrics;
import io.vertx.core.MultiMap;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.net.SelfSignedCertificate;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The cloud reporter joined as the host joins it, against a local HTTP server. */
class CloudReporterTest {

    /**
     * One recorded request: the path and query as sent, the headers, and the whole body, read
     * before the response is written.
     */
    private record Received(String uri, MultiMap headers, Buffer body) {}

    private final Vertx vertx = Vertx.vertx();
    /**
     * Filled from the server's event loop and drained by the test thread, so polls with a timeout
     * wait for sends that happen asynchronously.
     */
    private final BlockingQueue<Received> received = new LinkedBlockingQueue<>();

    @AfterEach
    void closeVertx() {
        // Joining blocks until Vert.x and everything it opened are closed, so each test ends with
        // its servers and clients shut.
        vertx.close().toCompletionStage().toCompletableFuture().join();
    }

    /**
     * Starts a server on a free port (listen(0)) and returns the bound port. The server records
     * each request only after its whole body has arrived, then answers with the given status.
     */
    private int serve(int status, HttpServerOptions options) {
        return vertx.createHttpServer(options)
            .requestHandler(request -> request.body().onSuccess(body -> {
                received.add(new Received(request.uri(), request.headers(), body));
                request.response().setStatusCode(status).end();
            }))
            .listen(0)
            .toCompletionStage().toCompletableFuture().join()
            .actualPort();
    }

    /**
     * Starts an enabled reporter with bulks of one item, so the single report is sent at once.
     * Settings may turn enabled off, but url and bulk.items are put after the copy and cannot be
     * overridden.
     */
    private Reporter reportOne(String url, Map<String, Object> settings) throws Exception {
        Map<String, Object> all = new HashMap<>(settings);
        all.put("reporters.cloud.url", url);
        all.put("reporters.cloud.bulk.items", "1");
        all.putIfAbsent("reporters.cloud.enabled", "true");
        Reporter reporter = PluginHost.start(CloudReporter.class, vertx, all);
        reporter.report(new Metrics("id", 0L, "orders", 200, "/orders/42"));
        return reporter;
    }

    @Test
    void postsGzippedBulksToTheUrlPathWithHeadersAndToken() throws Exception {
        int port = serve(200, new HttpServerOptions());
        // With two bulk items, the second report completes the bulk, so one request carries both
        // reports. The query in the URL is expected to be dropped from the path. The configured
        // Authorization header is expected to be replaced by a bearer header built from
        // cloud.token, leaving one value.
        Reporter reporter = PluginHost.start(CloudReporter.class, vertx, Map.of(
            "reporters.cloud.enabled", "true",
            "reporters.cloud.url", "http://localhost:" + port + "/ingest?tenant=dropped",
            "reporters.cloud.bulk.items", "2",
            "reporters.cloud.client.headers[0].name", "X-Env",
            "reporters.cloud.client.headers[0].value", "test",
            "reporters.cloud.client.headers[1].name", "Authorization",
            "reporters.cloud.client.headers[1].value", "basic old",
            "cloud.token", "secret"
        ));
        reporter.report(new Metrics("1", 0L, "orders", 200, "/orders/42"));
        reporter.report(new Metrics("2", 0L, "users", 404, "/users/7"));

        Received bulk = received.poll(10, TimeUnit.SECONDS);
        assertEquals("/ingest", bulk.uri());
        assertEquals("application/octet-stream", bulk.headers().get("Content-Type"));
        assertEquals("test", bulk.headers().get("X-Env"));
        assertEquals(List.of("bearer secret"), bulk.headers().getAll("Authorization"));
        // The body is gunzipped and split into lines: two reports give four lines, and the last is
        // the second report's JSON.
        List<String> lines = new String(new GZIPInputStream(new ByteArrayInputStream(bulk.body().getBytes())).readAllBytes()).lines().toList();
        assertEquals(4, lines.size());
        assertEquals("{\"requestId\":\"2\",\"timestamp\":0,\"api\":\"users\",\"status\":404,\"path\":\"/users/7\"}", lines.get(3));
        reporter.stop();
    }

    @Test
    void sendsNothingWhenDisabled() throws Exception {
        int port = serve(200, new HttpServerOptions());
        Reporter reporter = reportOne("http://localhost:" + port + "/ingest", Map.of("reporters.cloud.enabled", "false"));

        // A disabled reporter refuses every Metrics, and no request reaches the server within one
        // second.
        assertFalse(reporter.canHandle(new Metrics("id", 0L, "orders", 200, "/orders/42")));
        assertNull(received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void retriesServerErrorsButNotRefusals() throws Exception {
        Map<String, Object> retries = Map.of(
            "reporters.cloud.retry.maxRetries", "2",
            "reporters.cloud.retry.initialDelay", "10",
            "reporters.cloud.retry.maxDelay", "20"
        );
        // A 401 is expected to be sent once and a 500 three times, the first try plus maxRetries
        // of 2. The one-second sleep leaves time for both retries, whose delays are 10 to 20 ms.
        for (int status : new int[] {401, 500}) {
            received.clear();
            Reporter reporter = reportOne("http://localhost:" + serve(status, new HttpServerOptions()) + "/ingest", retries);
            Thread.sleep(1000);
            assertEquals(status == 401 ? 1 : 3, received.size(), "requests answered " + status);
            reporter.stop();
        }
    }

    @Test
    void reachesHttpsOnlyWhenThePemTruststoreTrustsTheServer() throws Exception {
        SelfSignedCertificate certificate = SelfSignedCertificate.create("localhost");
        String url = "https://localhost:" + serve(200, new HttpServerOptions().setSsl(true).setKeyCertOptions(certificate.keyCertOptions())) + "/ingest";

        // Without a truststore the self-signed server certificate is not trusted, so nothing
        // arrives within one second.
        reportOne(url, Map.of()).stop();
        assertNull(received.poll(1, TimeUnit.SECONDS));

        // Trusting the server's own certificate file as a PEM truststore lets the same report
        // reach the server.
        reportOne(url, Map.of(
            "cloud.client.ssl.truststore.type", "PEM",
            "cloud.client.ssl.truststore.path", certificate.certificatePath()
        ));
        assertNotNull(received.poll(10, TimeUnit.SECONDS));
    }
}
