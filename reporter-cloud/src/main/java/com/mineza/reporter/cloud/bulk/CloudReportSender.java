/*
 * Posts each gzip-compressed bulk to the path of the configured cloud URL, using a Vert.x HTTP
 * client whose default target is that URL. doStart must run before send, because it creates the
 * client and computes the path. doStop closes the client. A response outside 2xx becomes a failed
 * Completable: status 400, 401 or 403 yields a NonRetryableException, and any other status yields
 * a SendReportException, so the caller can tell the two kinds apart.
 */
package com.mineza.reporter.cloud.bulk;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import com.mineza.reporter.cloud.configuration.CloudReporterConfiguration;

import io.gravitee.common.service.AbstractService;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.vertx.client.http.VertxHttpClientFactory;
import io.gravitee.reporter.common.bulk.compressor.CompressedBulk;
import io.gravitee.reporter.common.bulk.exception.NonRetryableException;
import io.gravitee.reporter.common.bulk.exception.SendReportException;
import io.gravitee.reporter.common.bulk.sender.BulkSender;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.reactivex.rxjava3.core.Completable;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpMethod;
import io.vertx.rxjava3.core.buffer.Buffer;
import io.vertx.rxjava3.core.http.HttpClient;
import io.vertx.rxjava3.core.http.HttpClientResponse;

import java.net.URL;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class CloudReportSender extends AbstractService<BulkSender> implements BulkSender {

    /**
     * Any other non-2xx status maps to SendReportException.
     */
    protected static final List<Integer> NON_RETRYABLE_HTTP_STATUSES = List.of(HTTP_BAD_REQUEST, HTTP_UNAUTHORIZED, HTTP_FORBIDDEN);

    private final Vertx vertx;
    private final Configuration configuration;
    private final CloudReporterConfiguration cloudReporterConfiguration;
    /**
     * Null until doStart runs, and both send and doStop dereference it.
     */
    private HttpClient httpClient;
    private String relativeUrl;

    @Override
    protected void doStart() throws Exception {
        super.doStart();
        httpClient = createHttpClient();
        // Only the path is kept, because scheme, host and port come from the client's default
        // target; a query string in the URL is dropped, and a URL with no path gives an empty
        // string.
        relativeUrl = new URL(cloudReporterConfiguration.url()).getPath();
    }

    @Override
    protected void doStop() throws Exception {
        super.doStop();
        httpClient.close();
    }

    @Override
    public Completable send(final CompressedBulk bulk) {
        return httpClient
                .rxRequest(HttpMethod.POST, relativeUrl)
                .flatMapCompletable(
                        httpClientRequest -> {
                            // The Spring configuration always supplies a list, but a record built
                            // elsewhere may hold null, and then only Content-Type is set.
                            if (cloudReporterConfiguration.headers() != null) {
                                cloudReporterConfiguration
                                    .headers()
                                    .forEach(httpHeader -> httpClientRequest.putHeader(httpHeader.getName(), httpHeader.getValue()));
                            }
                            // This is set after the configured headers, so it replaces any
                            // Content-Type given in the configuration.
                            httpClientRequest.putHeader("Content-Type", HttpHeaderValues.APPLICATION_OCTET_STREAM);

                            return httpClientRequest
                                .rxSend(bulk.compressed())
                                .flatMapCompletable(httpClientResponse -> {
                                    // Integer division classifies by status family: 204/100 is 2
                                    // and succeeds, while 302/100 is 3 and 503/100 is 5 and both
                                    // fail.
                                    if ((httpClientResponse.statusCode() / 100) != 2) {
                                        return handleHttpErrorResponse(httpClientResponse);
                                    }

                                    log.debug("Response status code from Cloud is [{}].", httpClientResponse.statusCode());
                                    return Completable.complete();
                                });
                        }
                );
    }

    /**
     * The response body is read so it can appear in the message. If reading it fails, the
     * exception is built with a null body and the read error as cause, so the result always fails
     * with the status-based exception.
     */
    private Completable handleHttpErrorResponse(HttpClientResponse httpClientResponse) {
        return httpClientResponse
                .rxBody()
                .map(body -> buildException(httpClientResponse, body, null))
                .onErrorReturn(throwable -> buildException(httpClientResponse, null, throwable))
                .flatMapCompletable(e -> Completable.error(e));
    }

    private Exception buildException(HttpClientResponse httpClientResponse, Buffer body, Throwable t) {
        // The Buffer is formatted through its string form and shows as "null" when the body could
        // not be read.
        String message = "Unable to send bulk data to cloud. Response status code from Cloud is [%s]. Body is [%s].".formatted(httpClientResponse.statusCode(), body);

        // For example, 401 gives a NonRetryableException, while 429 or 500 gives a
        // SendReportException.
        if(NON_RETRYABLE_HTTP_STATUSES.contains(httpClientResponse.statusCode())) {
            return new NonRetryableException(message, t);
        }
        return new SendReportException(message, t);
    }

    /**
     * The core Vertx is wrapped as an rxjava3 Vertx for the factory, and the HTTP, SSL and proxy
     * options all come from the cloud reporter configuration.
     */
    private HttpClient createHttpClient() {
        return VertxHttpClientFactory
            .builder()
            .vertx(io.vertx.rxjava3.core.Vertx.newInstance(this.vertx))
            .nodeConfiguration(this.configuration)
            .defaultTarget(cloudReporterConfiguration.url())
            .httpOptions(cloudReporterConfiguration.http())
            .sslOptions(cloudReporterConfiguration.ssl())
            .proxyOptions(cloudReporterConfiguration.proxy())
            .build()
            .createHttpClient();
    }
}
