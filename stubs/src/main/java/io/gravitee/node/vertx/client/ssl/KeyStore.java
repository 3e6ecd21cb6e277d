// Stand-in for the gateway's KeyStore: the key and certificate a client presents, as Vert.x options.
package io.gravitee.node.vertx.client.ssl;

import io.vertx.core.net.KeyCertOptions;

import java.util.Optional;

public interface KeyStore {
    Optional<KeyCertOptions> keyCertOptions();

    class KeyStoreCertOptionsException extends RuntimeException {

        public KeyStoreCertOptionsException(String message) {
            super(message);
        }
    }
}
