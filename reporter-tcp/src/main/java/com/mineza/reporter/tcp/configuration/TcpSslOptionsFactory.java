/*
 * Turns the TCP reporter's TLS settings into Vert.x trust and key/cert options, and returns null
 * whenever nothing usable is configured so the caller keeps its defaults. buildTrustOptions and
 * buildKeyCertOptions each read a store type and match it, ignoring case, against jks, pem or pfx.
 * For jks and pfx they pass path, content and password to the matching node store class, which
 * either yields options or throws; the code turns that exception into a warning and null. PEM
 * types skip those classes and read cert lists or inline content from the configuration. Only the
 * configuration reference is held, so every call re-reads the current settings.
 */
package com.mineza.reporter.tcp.configuration;

import io.gravitee.node.vertx.client.ssl.KeyStore;
import io.gravitee.node.vertx.client.ssl.TrustStore;
import io.gravitee.node.vertx.client.ssl.jks.JKSKeyStore;
import io.gravitee.node.vertx.client.ssl.jks.JKSTrustStore;
import io.gravitee.node.vertx.client.ssl.pkcs12.PKCS12KeyStore;
import io.gravitee.node.vertx.client.ssl.pkcs12.PKCS12TrustStore;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.net.KeyCertOptions;
import io.vertx.core.net.PemKeyCertOptions;
import io.vertx.core.net.PemTrustOptions;
import io.vertx.core.net.TrustOptions;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.StringUtils;

/**
 * Builds TLS material for the TCP reporter (keystore / truststore / trusted certs).
 *
 * <p>Also tolerates the legacy / incorrect truststore keys
 * ({@code reporters.tcp.tls.keystore.*} used for the truststore) when client
 * verification is disabled, with a warning pointing to the correct key.
 */
@Slf4j
public class TcpSslOptionsFactory {

private final TcpReporterConfiguration configuration;

public TcpSslOptionsFactory(TcpReporterConfiguration configuration) {
this.configuration = configuration;
}

/**
 * Returns null in three cases: when no type resolves (leaving default trust in place), when the
 * type is unknown, and when the chosen store reports missing material.
 */
public TrustOptions buildTrustOptions() {
String type = configuration.getTruststoreType();
String path = configuration.getTruststorePath();
String password = configuration.getTruststorePassword();

// Fall back on the legacy (incorrect) keystore keys for the truststore,
// only when verifyClient is false.
if (!configuration.isVerifyClient()) {
// Each key falls back on its own, so the correct and legacy keys can mix: truststore.type=jks with
// only keystore.path=/x set gives a JKS truststore loaded from /x.
type = fallbackToLegacyKeystoreKey(type, "type");
path = fallbackToLegacyKeystoreKey(path, "path");
password = fallbackToLegacyKeystoreKey(password, "password");
}

// Only the type decides whether a truststore is built; a path or password without a type is
// ignored.
if (type == null) {
log.debug("Relying on default truststore as no truststore has been defined in configuration");
return null;
}

// Content has no legacy fallback and is read only from the truststore setting.
String content = configuration.getTruststoreContent();

if ("jks".equalsIgnoreCase(type)) {
return buildJksTrustOptions(path, content, password);
} else if ("pem".equalsIgnoreCase(type)) {
// PEM ignores the resolved path and password; its certificates come from the trusted-certs list or
// the truststore content.
return buildPemTrustOptions();
} else if ("pfx".equalsIgnoreCase(type)) {
return buildPkcs12TrustOptions(path, content, password);
}

List<String> knownTypes = List.of(
"jks",
"pem",
"pfx"
);
log.warn("Truststore will not be configured because type {} is not one of {}", type, knownTypes);
return null;
}

/**
 * Returns currentValue unchanged when it is set. Otherwise it reads
 * reporters.tcp.tls.keystore.<suffix> directly from the Spring environment, warns once for each
 * key it finds there, and returns null if that key is absent too.
 */
private String fallbackToLegacyKeystoreKey(final String currentValue, final String suffix) {
if (currentValue != null) {
return currentValue;
}
String legacyKey = "reporters.tcp.tls.keystore." + suffix;
String legacyValue = configuration.getEnvironment().getProperty(legacyKey);
if (legacyValue != null) {
String correctKey = "reporters.tcp.tls.truststore." + suffix;
log.warn(
"Truststore configuration found under '{}' which is incorrect. Please move it to '{}'.",
legacyKey,
correctKey
);
return legacyValue;
}
return null;
}

public KeyCertOptions buildKeyCertOptions() {
// Key material is built only when verifyClient is on, which is the opposite of the condition that
// enables the truststore legacy fallback.
if (!configuration.isVerifyClient()) {
log.debug("Skipping keystore configuration because verifyClient is false");
return null;
}

String type = configuration.getKeystoreType();
String path = configuration.getKeystorePath();
String content = configuration.getKeystoreContent();
String password = configuration.getKeystorePassword();

// PEM keystore reads its own key/cert paths/content internally and takes no password.
if ("jks".equalsIgnoreCase(type)) {
return buildJksKeyCertOptions(path, content, password);
} else if ("pem".equalsIgnoreCase(type)) {
return buildPemKeyCertOptions();
} else if ("pfx".equalsIgnoreCase(type)) {
return buildPkcs12KeyCertOptions(path, content, password);
}

List<String> knownTypes = List.of(
"jks",
"pem",
"pfx"
);
// A null keystore type matches none of the branches and reaches this warning, which logs the type
// as null.
log.warn("Keystore will not be configured because type {} is not one of {}", type, knownTypes);
return null;
}

private TrustOptions buildJksTrustOptions(String path, String content, String password) {
try {
// An empty Optional is mapped to null in the same way as the exception, so callers only need to
// check for null.
return new JKSTrustStore(path, content, password, null).trustOptions().orElse(null);
} catch (TrustStore.TrustOptionsException e) {
log.warn("JKS truststore type specified but neither path nor content is configured");
return null;
}
}

private KeyCertOptions buildJksKeyCertOptions(String path, String content, String password) {
try {
return new JKSKeyStore(path, content, password, null, null).keyCertOptions().orElse(null);
} catch (KeyStore.KeyStoreCertOptionsException e) {
log.warn("JKS keystore type specified but neither path nor content is configured");
return null;
}
}

private TrustOptions buildPkcs12TrustOptions(String path, String content, String password) {
try {
return new PKCS12TrustStore(path, content, password, null).trustOptions().orElse(null);
} catch (TrustStore.TrustOptionsException e) {
log.warn("PFX truststore type specified but neither path nor content is configured");
return null;
}
}

private KeyCertOptions buildPkcs12KeyCertOptions(String path, String content, String password) {
try {
return new PKCS12KeyStore(path, content, password, null, null).keyCertOptions().orElse(null);
} catch (KeyStore.KeyStoreCertOptionsException e) {
log.warn("PFX keystore type specified but neither path nor content is configured");
return null;
}
}

private PemTrustOptions buildPemTrustOptions() {
PemTrustOptions pemTrustOptions = new PemTrustOptions();
List<String> trustedCerts = configuration.getTrustedCerts();

// Cert paths take precedence: when any are listed, inline truststore content is ignored.
if (!trustedCerts.isEmpty()) {
for (String cert : trustedCerts) {
pemTrustOptions.addCertPath(cert);
}
} else if (StringUtils.hasText(configuration.getTruststoreContent())) {
pemTrustOptions.addCertValue(Buffer.buffer(configuration.getTruststoreContent()));
} else {
log.warn("PEM truststore type specified but neither cert paths nor content is configured");
return null;
}
return pemTrustOptions;
}

private PemKeyCertOptions buildPemKeyCertOptions() {
List<String> certs = configuration.getCerts();
List<String> keys = configuration.getKeys();

// Paths are used only when both lists are non-empty. With certs but no keys, the code moves on to
// inline content instead of mixing the two sources.
if (!certs.isEmpty() && !keys.isEmpty()) {
return new PemKeyCertOptions().setCertPaths(certs).setKeyPaths(keys);
}

// Fall back to inline PEM content.
String certContentValue = configuration.getKeystoreCertContent();
String keyContentValue = configuration.getKeystoreKeyContent();
if (StringUtils.hasText(certContentValue) && StringUtils.hasText(keyContentValue)) {
return new PemKeyCertOptions()
.setCertValue(Buffer.buffer(certContentValue))
.setKeyValue(Buffer.buffer(keyContentValue));
}

// Tells "nothing set" apart from a half-set pair: certContent present but keyContent blank gives
// the "requires both" warning.
if (!StringUtils.hasText(certContentValue) && !StringUtils.hasText(keyContentValue)) {
log.warn("PEM keystore type specified but neither cert/key paths nor content is configured");
} else {
log.warn("PEM keystore requires both certContent and keyContent to be set");
}
return null;
}
}
