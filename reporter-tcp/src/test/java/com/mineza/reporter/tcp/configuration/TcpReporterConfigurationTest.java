/*
 * Checks how TcpReporterConfiguration reads indexed lists, the output type and per-kind rules from
 * an environment; the SSL factory tests also use its configuration helper.
 */
package com.mineza.reporter.tcp.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.gravitee.reporter.api.configuration.Rules;
import io.gravitee.reporter.common.MetricsType;
import io.gravitee.reporter.common.formatter.Type;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

class TcpReporterConfigurationTest {

    static TcpReporterConfiguration configuration(Map<String, Object> properties) {
        StandardEnvironment environment = new StandardEnvironment();
        // addFirst gives the test map precedence over system properties and environment variables.
        environment.getPropertySources().addFirst(new MapPropertySource("test", properties));
        return new TcpReporterConfiguration(environment);
    }

    @Test
    void listsEndAtTheFirstMissingIndex() {
        TcpReporterConfiguration configuration = configuration(Map.of(
            "reporters.tcp.tls.keystore.certs[0]", "a.pem",
            "reporters.tcp.tls.keystore.certs[1]", "b.pem",
            "reporters.tcp.tls.keystore.certs[3]", "d.pem"
        ));

        // certs[3] is ignored after the gap at index 2, and keys, never set, is an empty list.
        assertEquals(List.of("a.pem", "b.pem"), configuration.getCerts());
        assertEquals(List.of(), configuration.getKeys());
    }

    @Test
    void outputIsReadInAnyCase() {
        // Mixed case maps to ELASTICSEARCH, and an absent output falls back to JSON.
        assertEquals(Type.ELASTICSEARCH, configuration(Map.of("reporters.tcp.output", "ElasticSearch")).getOutputType());
        assertEquals(Type.JSON, configuration(Map.of()).getOutputType());
    }

    @Test
    void rulesAreReadForTheKindOnly() {
        Rules rules = configuration(Map.of(
            "reporters.tcp.request.include[0]", "api",
            "reporters.tcp.request.exclude[0]", "*",
            "reporters.tcp.request.rename.path", "uri",
            "reporters.tcp.other.rename.status", "code"
        )).getRules(MetricsType.REQUEST);

        // The rename under the other kind is not picked up for REQUEST.
        assertEquals(new Rules(List.of("api"), List.of("*"), Map.of("path", "uri")), rules);
    }
}
