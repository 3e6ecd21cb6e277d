// Stand-in for the gateway's SslOptions: the TLS settings of a client.
package io.gravitee.node.vertx.client.ssl;

import lombok.Builder;

@Builder
public record SslOptions(boolean trustAll, boolean hostnameVerifier, TrustStore trustStore) {}
