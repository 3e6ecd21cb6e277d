// Stand-in for the gateway's PKCS12 keystore: a PKCS12 store file read from path, else from base64 content.
package io.gravitee.node.vertx.client.ssl.pkcs12;

import io.gravitee.node.vertx.client.ssl.KeyStore;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.net.KeyCertOptions;
import io.vertx.core.net.PfxOptions;

import java.util.Base64;
import java.util.Optional;

public record PKCS12KeyStore(String path, String content, String password, String alias, String keyPassword) implements KeyStore {

    @Override
    public Optional<KeyCertOptions> keyCertOptions() {
        if (path == null && content == null) {
            throw new KeyStoreCertOptionsException("PKCS12 keystore has neither path nor content");
        }
        PfxOptions options = new PfxOptions().setPassword(password).setAlias(alias).setAliasPassword(keyPassword);
        return Optional.of(path != null ? options.setPath(path) : options.setValue(Buffer.buffer(Base64.getDecoder().decode(content))));
    }
}
