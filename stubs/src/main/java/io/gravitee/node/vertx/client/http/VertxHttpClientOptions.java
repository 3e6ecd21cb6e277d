// Stand-in for the gateway's VertxHttpClientOptions: the HTTP settings of a client.
package io.gravitee.node.vertx.client.http;

import lombok.Builder;

@Builder
public record VertxHttpClientOptions(
    long idleTimeout,
    long connectTimeout,
    boolean keepAlive,
    int maxConcurrentConnections,
    int http2MultiplexingLimit,
    boolean useCompression,
    VertxHttpProtocolVersion version,
    boolean clearTextUpgrade
) {}
