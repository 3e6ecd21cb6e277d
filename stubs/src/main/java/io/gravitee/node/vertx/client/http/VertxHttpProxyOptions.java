// Stand-in for the gateway's VertxHttpProxyOptions: the proxy settings of a client.
package io.gravitee.node.vertx.client.http;

import lombok.Builder;

@Builder
public record VertxHttpProxyOptions(
    boolean enabled,
    boolean useSystemProxy,
    String host,
    int port,
    String username,
    String password,
    VertxHttpProxyType type
) {}
