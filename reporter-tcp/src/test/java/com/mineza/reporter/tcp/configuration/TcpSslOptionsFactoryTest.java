/*
 * Checks which Vert.x trust and key-certificate options TcpSslOptionsFactory builds from TCP
 * reporter properties. The tests cover PEM certificate paths against inline content, store types
 * that fall back or give null, and the effect of verifyClient. Store types are matched in any
 * case, since both PEM and pem work.
 */
package com.mineza.reporter.tcp.configuration;

import static com.mineza.reporter.tcp.configuration.TcpReporterConfigurationTest.configuration;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.net.PemKeyCertOptions;
import io.vertx.core.net.PemTrustOptions;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TcpSslOptionsFactoryTest {

    private static TcpSslOptionsFactory factory(Map<String, Object> properties) {
        return new TcpSslOptionsFactory(configuration(properties));
    }

    @Test
    void legacyKeystoreKeysServeTheTruststoreOnlyWithoutClientVerification() {
        // No truststore type is set, yet with keystore.type PEM alone, the truststore's cert paths
        // still become PEM trust options.
        Map<String, Object> legacy = Map.of("reporters.tcp.tls.keystore.type", "PEM", "reporters.tcp.tls.truststore.certs[0]", "ca.pem");

        assertEquals(List.of("ca.pem"), ((PemTrustOptions) factory(legacy).buildTrustOptions()).getCertPaths());
        Map<String, Object> verified = Map.of("reporters.tcp.tls.verifyClient", "true", "reporters.tcp.tls.keystore.type", "pem", "reporters.tcp.tls.truststore.certs[0]", "ca.pem");
        // With verifyClient on, the same setup with only a keystore type gives no trust options.
        assertNull(factory(verified).buildTrustOptions());
    }

    @Test
    void pemTrustComesFromCertPathsElseFromContent() {
        PemTrustOptions fromPaths = (PemTrustOptions) factory(Map.of(
            "reporters.tcp.tls.truststore.type", "pem",
            "reporters.tcp.tls.truststore.certs[0]", "ca.pem",
            "reporters.tcp.tls.truststore.content", "CERT"
        )).buildTrustOptions();
        PemTrustOptions fromContent = (PemTrustOptions) factory(Map.of(
            "reporters.tcp.tls.truststore.type", "pem",
            "reporters.tcp.tls.truststore.content", "CERT"
        )).buildTrustOptions();

        // Cert paths take priority, and the content is not added beside them.
        assertEquals(List.of("ca.pem"), fromPaths.getCertPaths());
        assertEquals(List.of(), fromPaths.getCertValues());
        // Without paths, the inline content becomes the certificate value.
        assertEquals(List.of(Buffer.buffer("CERT")), fromContent.getCertValues());
        // A PEM type with neither paths nor content gives null.
        assertNull(factory(Map.of("reporters.tcp.tls.truststore.type", "pem")).buildTrustOptions());
    }

    @Test
    void pemKeystoreNeedsBothCertAndKey() {
        Map<String, Object> certOnly = Map.of(
            "reporters.tcp.tls.verifyClient", "true",
            "reporters.tcp.tls.keystore.type", "pem",
            "reporters.tcp.tls.keystore.certs[0]", "client.pem",
            "reporters.tcp.tls.keystore.certContent", "CERT"
        );
        // A certificate with no key gives null, even with both a certificate path and certificate
        // content.
        assertNull(factory(certOnly).buildKeyCertOptions());

        Map<String, Object> both = new java.util.HashMap<>(certOnly);
        both.put("reporters.tcp.tls.keystore.keyContent", "KEY");
        // With keyContent added, the options carry the certificate and key contents.
        PemKeyCertOptions options = (PemKeyCertOptions) factory(both).buildKeyCertOptions();
        assertEquals(List.of(Buffer.buffer("CERT")), options.getCertValues());
        assertEquals(List.of(Buffer.buffer("KEY")), options.getKeyValues());
    }

    @Test
    void unknownTypeGivesNull() {
        // An unrecognised type gives null for both stores rather than an error.
        assertNull(factory(Map.of("reporters.tcp.tls.truststore.type", "p12")).buildTrustOptions());
        assertNull(factory(Map.of("reporters.tcp.tls.verifyClient", "true", "reporters.tcp.tls.keystore.type", "p12")).buildKeyCertOptions());
    }
}
