// Stand-in for the gateway's VertxHttpProtocolVersion: the HTTP versions a client may speak.
package io.gravitee.node.vertx.client.http;

public enum VertxHttpProtocolVersion {
    HTTP_1_1,
    HTTP_2
}
