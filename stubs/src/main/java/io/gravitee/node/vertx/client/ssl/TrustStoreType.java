// Stand-in for the gateway's TrustStoreType: the truststore formats.
package io.gravitee.node.vertx.client.ssl;

public enum TrustStoreType {
    PEM,
    PKCS12,
    JKS,
    NONE
}
