/*
 * Holds every setting the cloud reporter uses: the enable switch, the target URL, HTTP client,
 * proxy and SSL options, extra request headers and bulk batching settings.
 */
package com.mineza.reporter.cloud.configuration;

import io.gravitee.common.http.HttpHeader;
import io.gravitee.node.vertx.client.http.VertxHttpClientOptions;
import io.gravitee.node.vertx.client.http.VertxHttpProxyOptions;
import io.gravitee.node.vertx.client.ssl.SslOptions;
import io.gravitee.reporter.common.bulk.BulkConfiguration;

import java.util.List;

/**
 * An immutable record, filled from Spring Environment properties by CloudPluginConfiguration.
 */
public record CloudReporterConfiguration(
        boolean enabled,
        String url,
        VertxHttpProxyOptions proxy,
        VertxHttpClientOptions http,
        SslOptions ssl,
        List<HttpHeader> headers,
        BulkConfiguration bulkConfiguration
) {}
