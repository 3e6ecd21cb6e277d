/*
 * Reads the TCP reporter's settings from a Spring environment once, at construction, into final
 * fields. Connection, output and limit settings get defaults, and unset TLS strings stay null.
 * Indexed lists such as certs[0], certs[1] come from the list helper. getRules reads a metrics
 * kind's include, exclude and rename rules from the environment each time it is called.
 */
package com.mineza.reporter.tcp.configuration;

import io.gravitee.reporter.api.configuration.Rules;
import io.gravitee.reporter.common.MetricsType;
import io.gravitee.reporter.common.formatter.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;

/**
 * TCP reporter settings, read from the reporters.tcp.* properties of the environment.
 */
@Getter
public class TcpReporterConfiguration {

    private static final String PREFIX = "reporters.tcp.";

    /**
     * Kept so that getRules can read rule properties after construction.
     */
    private final ConfigurableEnvironment environment;
    private final boolean enabled;
    private final String host;
    private final int port;
    private final Type outputType;
    private final long reconnectInterval;
    private final int maxQueuedReports;
    private final long maxMemorySize;
    private final boolean tlsEnabled;
    private final boolean verifyClient;
    private final String truststoreType;
    private final String truststorePath;
    private final String truststorePassword;
    private final String truststoreContent;
    private final List<String> trustedCerts;
    private final String keystoreType;
    private final String keystorePath;
    private final String keystorePassword;
    private final String keystoreContent;
    private final List<String> certs;
    private final List<String> keys;
    private final String keystoreCertContent;
    private final String keystoreKeyContent;

    public TcpReporterConfiguration(ConfigurableEnvironment environment) {
        this.environment = environment;
        // Off by default; when enabled without host or port, it aims at localhost:8123.
        enabled = environment.getProperty(PREFIX + "enabled", Boolean.class, false);
        host = environment.getProperty(PREFIX + "host", "localhost");
        port = environment.getProperty(PREFIX + "port", Integer.class, 8123);
        // Upper-cased with Locale.ROOT so that any case matches the enum constant. An unknown name
        // makes Type.valueOf throw here, at construction.
        outputType = Type.valueOf(environment.getProperty(PREFIX + "output", "json").toUpperCase(Locale.ROOT));
        // In milliseconds; it is used as the period of the reporter's connect timer.
        reconnectInterval = environment.getProperty(PREFIX + "reconnectInterval", Long.class, 1000L);
        maxQueuedReports = environment.getProperty(PREFIX + "maxQueuedReports", Integer.class, 10000);
        // 26214400 bytes is 25 × 1024 × 1024, a 25 MiB budget for compressed bulks waiting to be
        // written.
        maxMemorySize = environment.getProperty(PREFIX + "maxMemorySize", Long.class, 26214400L);
        tlsEnabled = environment.getProperty(PREFIX + "tls.enabled", Boolean.class, false);
        verifyClient = environment.getProperty(PREFIX + "tls.verifyClient", Boolean.class, false);
        // Store types, paths, passwords and contents are null when unset, while list properties
        // become empty lists.
        truststoreType = environment.getProperty(PREFIX + "tls.truststore.type");
        truststorePath = environment.getProperty(PREFIX + "tls.truststore.path");
        truststorePassword = environment.getProperty(PREFIX + "tls.truststore.password");
        truststoreContent = environment.getProperty(PREFIX + "tls.truststore.content");
        trustedCerts = list(PREFIX + "tls.truststore.certs");
        keystoreType = environment.getProperty(PREFIX + "tls.keystore.type");
        keystorePath = environment.getProperty(PREFIX + "tls.keystore.path");
        keystorePassword = environment.getProperty(PREFIX + "tls.keystore.password");
        keystoreContent = environment.getProperty(PREFIX + "tls.keystore.content");
        certs = list(PREFIX + "tls.keystore.certs");
        keys = list(PREFIX + "tls.keystore.keys");
        keystoreCertContent = environment.getProperty(PREFIX + "tls.keystore.certContent");
        keystoreKeyContent = environment.getProperty(PREFIX + "tls.keystore.keyContent");
    }

    /**
     * KIND.include[i] and KIND.exclude[i] list fields, KIND.rename.FIELD=NEW renames one, KIND being
     * the kind's rule name.
     */
    public Rules getRules(MetricsType metricsType) {
        // For a kind whose rule name is request, key is reporters.tcp.request.
        String key = PREFIX + metricsType.getRuleName();
        String renamePrefix = key + ".rename.";
        Map<String, String> renames = new HashMap<>();
        // The field names under rename are not known in advance, so every enumerable property
        // source is scanned for names with the prefix, and other sources are skipped. Values are
        // read back through the environment, so the highest-precedence source wins for a name
        // found in several. For example, reporters.tcp.request.rename.path=uri gives path → uri.
        environment.getPropertySources().stream()
            .filter(EnumerablePropertySource.class::isInstance)
            .flatMap(source -> Arrays.stream(((EnumerablePropertySource<?>) source).getPropertyNames()))
            .filter(name -> name.startsWith(renamePrefix))
            .forEach(name -> renames.put(name.substring(renamePrefix.length()), environment.getProperty(name)));
        return new Rules(list(key + ".include"), list(key + ".exclude"), renames);
    }

    /** Reads key[0], key[1] and so on, stopping at the first missing index. */
    private List<String> list(String key) {
        List<String> values = new ArrayList<>();
        // The index is the list's size so far, so a gap ends the list: certs[0], certs[1] and
        // certs[3] give two entries.
        for (String value; (value = environment.getProperty(key + "[" + values.size() + "]")) != null; ) {
            values.add(value);
        }
        return values;
    }
}
