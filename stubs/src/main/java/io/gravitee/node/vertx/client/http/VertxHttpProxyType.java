// Stand-in for the gateway's VertxHttpProxyType: the proxy kinds, named as Vert.x names them.
package io.gravitee.node.vertx.client.http;

public enum VertxHttpProxyType {
    HTTP,
    SOCKS4,
    SOCKS5
}
