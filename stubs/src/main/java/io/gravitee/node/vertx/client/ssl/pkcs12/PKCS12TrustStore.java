// Stand-in for the gateway's PKCS12 truststore: a PKCS12 store file read from path, else from base64 content.
package io.gravitee.node.vertx.client.ssl.pkcs12;

import io.gravitee.node.vertx.client.ssl.TrustStore;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.net.PfxOptions;
import io.vertx.core.net.TrustOptions;

import java.util.Base64;
import java.util.Optional;

import lombok.Builder;

@Builder
public record PKCS12TrustStore(String path, String content, String password, String alias) implements TrustStore {

    @Override
    public Optional<TrustOptions> trustOptions() {
        if (path == null && content == null) {
            throw new TrustOptionsException("PKCS12 truststore has neither path nor content");
        }
        PfxOptions options = new PfxOptions().setPassword(password).setAlias(alias);
        return Optional.of(path != null ? options.setPath(path) : options.setValue(Buffer.buffer(Base64.getDecoder().decode(content))));
    }
}
