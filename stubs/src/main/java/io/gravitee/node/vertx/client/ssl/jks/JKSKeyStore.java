// Stand-in for the gateway's JKS keystore: a JKS store file read from path, else from base64 content.
package io.gravitee.node.vertx.client.ssl.jks;

import io.gravitee.node.vertx.client.ssl.KeyStore;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.net.KeyCertOptions;
import io.vertx.core.net.JksOptions;

import java.util.Base64;
import java.util.Optional;

public record JKSKeyStore(String path, String content, String password, String alias, String keyPassword) implements KeyStore {

    @Override
    public Optional<KeyCertOptions> keyCertOptions() {
        if (path == null && content == null) {
            throw new KeyStoreCertOptionsException("JKS keystore has neither path nor content");
        }
        JksOptions options = new JksOptions().setPassword(password).setAlias(alias).setAliasPassword(keyPassword);
        return Optional.of(path != null ? options.setPath(path) : options.setValue(Buffer.buffer(Base64.getDecoder().decode(content))));
    }
}
