// Stand-in for the gateway's TrustStore: the certificates a client trusts, as Vert.x trust options.
package io.gravitee.node.vertx.client.ssl;

import io.vertx.core.net.TrustOptions;

import java.util.Optional;

public interface TrustStore {
    Optional<TrustOptions> trustOptions();

    class TrustOptionsException extends RuntimeException {

        public TrustOptionsException(String message) {
            super(message);
        }
    }
}
