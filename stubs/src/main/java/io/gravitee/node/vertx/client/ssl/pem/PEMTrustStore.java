// Stand-in for the gateway's PEM truststore: certificates from a PEM file, else from PEM text.
package io.gravitee.node.vertx.client.ssl.pem;

import io.gravitee.node.vertx.client.ssl.TrustStore;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.net.PemTrustOptions;
import io.vertx.core.net.TrustOptions;

import java.util.Optional;

import lombok.Builder;

@Builder
public record PEMTrustStore(String path, String content) implements TrustStore {

    @Override
    public Optional<TrustOptions> trustOptions() {
        if (path != null) {
            return Optional.of(new PemTrustOptions().addCertPath(path));
        }
        if (content != null) {
            return Optional.of(new PemTrustOptions().addCertValue(Buffer.buffer(content)));
        }
        throw new TrustOptionsException("PEM truststore has neither path nor content");
    }
}
