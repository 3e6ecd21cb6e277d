/*
 * Spring configuration that builds the two beans the cloud reporter needs: a
 * CloudReporterConfiguration read from Environment properties, and a FormatterFactory for
 * Elasticsearch 8. Private helpers turn property groups into proxy, HTTP client, SSL and
 * truststore options, and a header list. Each property falls back to a default or to null when it
 * is absent. Headers come from an indexed property list, and a non-blank cloud.token replaces any
 * configured Authorization header.
 */
package com.mineza.reporter.cloud.spring;

import com.mineza.reporter.cloud.configuration.CloudReporterConfiguration;

import io.gravitee.common.http.HttpHeader;
import io.gravitee.node.api.Node;
import io.gravitee.node.vertx.client.http.VertxHttpClientOptions;
import io.gravitee.node.vertx.client.http.VertxHttpProtocolVersion;
import io.gravitee.node.vertx.client.http.VertxHttpProxyOptions;
import io.gravitee.node.vertx.client.http.VertxHttpProxyType;
import io.gravitee.node.vertx.client.ssl.SslOptions;
import io.gravitee.node.vertx.client.ssl.TrustStore;
import io.gravitee.node.vertx.client.ssl.TrustStoreType;
import io.gravitee.node.vertx.client.ssl.jks.JKSTrustStore;
import io.gravitee.node.vertx.client.ssl.pem.PEMTrustStore;
import io.gravitee.node.vertx.client.ssl.pkcs12.PKCS12TrustStore;
import io.gravitee.reporter.common.bulk.BulkConfiguration;
import io.gravitee.reporter.common.formatter.FormatterFactory;
import io.gravitee.reporter.common.formatter.FormatterFactoryConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Slf4j
@Configuration
public class CloudPluginConfiguration {

    protected static final boolean DEFAULT_PROXY_ENABLED = false;
    protected static final boolean DEFAULT_PROXY_USE_SYSTEM_PROXY = false;
    protected static final boolean DEFAULT_TRUST_ALL = false;
    protected static final boolean DEFAULT_HOSTNAME_VERIFIER = true;
    /**
     * Disabled by default, so CloudReporter builds nothing unless reporters.cloud.enabled is set
     * to true.
     */
    protected static final boolean DEFAULT_REPORTER_CLOUD_ENABLED = false;
    /**
     * Default value for cloud.client.http.idleTimeout.
     */
    protected static final long DEFAULT_REPORTER_CLOUD_IDLE_TIMEOUT = 10000L;

    /**
     * Builds the reporter configuration bean. The url has no default, so it is null when unset.
     */
    @Bean
    public CloudReporterConfiguration cloudReporterConfiguration(Environment environment) {
        // The bulk arguments are positional. Their defaults are 1000 items, a flush interval of 5,
        // 100 connections, retry delays of 3000 and 30000 milliseconds converted to int, and a
        // memory cap of 26214400, which is 25 × 1024 × 1024.
        // cloud.client.http.maxConcurrentConnections is read here and again for the HTTP client,
        // so one property sets both.
        return new CloudReporterConfiguration(
                environment.getProperty("reporters.cloud.enabled", Boolean.class, DEFAULT_REPORTER_CLOUD_ENABLED),
                environment.getProperty("reporters.cloud.url"),
                vertxHttpProxyOptions(environment),
                vertxHttpClientOptions(environment),
                sslOptions(environment),
                headers(environment),
                new BulkConfiguration(
                        environment.getProperty("reporters.cloud.bulk.items", Integer.class, 1000),
                        environment.getProperty("reporters.cloud.flushInterval", Long.class, 5L),
                        environment.getProperty("cloud.client.http.maxConcurrentConnections", Integer.class, 100),
                        environment.getProperty("reporters.cloud.retry.maxRetries", Integer.class, BulkConfiguration.DEFAULT_RETRY_MAX_RETRIES),
                        environment.getProperty("reporters.cloud.retry.initialDelay", Integer.class, Long.valueOf(TimeUnit.SECONDS.toMillis(3)).intValue()),
                        environment.getProperty("reporters.cloud.retry.maxDelay", Integer.class, Long.valueOf(TimeUnit.SECONDS.toMillis(30)).intValue()),
                        environment.getProperty("reporters.cloud.maxMemorySize", Long.class, 26214400L)
                )
        );
    }

    /**
     * The proxy is off by default. When unset, the port defaults to 0, the type to HTTP, and the
     * host and credentials to null.
     */
    private VertxHttpProxyOptions vertxHttpProxyOptions(Environment environment) {
        return VertxHttpProxyOptions
            .builder()
            .enabled(environment.getProperty("cloud.client.proxy.enabled", Boolean.class, DEFAULT_PROXY_ENABLED))
            .useSystemProxy(environment.getProperty("cloud.client.proxy.useSystemProxy", Boolean.class, DEFAULT_PROXY_USE_SYSTEM_PROXY))
            .host(environment.getProperty("cloud.client.proxy.host"))
            .port(environment.getProperty("cloud.client.proxy.port", Integer.class, 0))
            .username(environment.getProperty("cloud.client.proxy.username"))
            .password(environment.getProperty("cloud.client.proxy.password"))
            .type(environment.getProperty("cloud.client.proxy.type", VertxHttpProxyType.class, VertxHttpProxyType.HTTP))
            .build();
    }

    /**
     * By default the client targets HTTP/2 with clear-text upgrade, keep-alive and compression on.
     * It also passes a multiplexing limit of -1 and a connect timeout of 5000.
     */
    private VertxHttpClientOptions vertxHttpClientOptions(Environment environment) {
        return VertxHttpClientOptions
            .builder()
            .idleTimeout(environment.getProperty("cloud.client.http.idleTimeout", Long.class, DEFAULT_REPORTER_CLOUD_IDLE_TIMEOUT))
            .connectTimeout(environment.getProperty("cloud.client.http.connectTimeout", Long.class, 5000L))
            .keepAlive(environment.getProperty("cloud.client.http.keepAlive", Boolean.class, true))
            .maxConcurrentConnections(environment.getProperty("cloud.client.http.maxConcurrentConnections", Integer.class, 100))
            .http2MultiplexingLimit(environment.getProperty("cloud.client.http.http2MultiplexingLimit", Integer.class, -1))
            .useCompression(environment.getProperty("cloud.client.http.useCompression", Boolean.class, true))
            .version(environment.getProperty("cloud.client.http.version", VertxHttpProtocolVersion.class, VertxHttpProtocolVersion.HTTP_2))
            .clearTextUpgrade(environment.getProperty("cloud.client.http.clearTextUpgrade", Boolean.class, true))
            .build();
    }

    /**
     * Certificates are checked by default, with trustAll off and hostname verification on. The
     * truststore may be null when none is configured.
     */
    private SslOptions sslOptions(Environment environment) {
        return SslOptions
            .builder()
            .trustAll(environment.getProperty("cloud.client.ssl.trustAll", Boolean.class, DEFAULT_TRUST_ALL))
            .hostnameVerifier(environment.getProperty("cloud.client.ssl.hostnameVerifier", Boolean.class, DEFAULT_HOSTNAME_VERIFIER))
            .trustStore(buildTruststore(environment))
            .build();
    }

    /**
     * Picks a truststore by type and reads path and content for every type. Only PKCS12 and JKS
     * also read a password and alias.
     */
    private TrustStore buildTruststore(Environment environment) {
        TrustStoreType type = environment.getProperty("cloud.client.ssl.truststore.type", TrustStoreType.class);

        // An absent type property returns null, so SSL then runs without an explicit truststore.
        if (type != null) {
            String path;
            String content;
            String password;
            String alias;
            switch (type) {
                case PEM:
                    path = environment.getProperty("cloud.client.ssl.truststore.path");
                    content = environment.getProperty("cloud.client.ssl.truststore.content");
                    return PEMTrustStore.builder().path(path).content(content).build();
                case PKCS12:
                    path = environment.getProperty("cloud.client.ssl.truststore.path");
                    content = environment.getProperty("cloud.client.ssl.truststore.content");
                    password = environment.getProperty("cloud.client.ssl.truststore.password");
                    alias = environment.getProperty("cloud.client.ssl.truststore.alias");
                    return PKCS12TrustStore.builder().path(path).content(content).password(password).alias(alias).build();
                case JKS:
                    path = environment.getProperty("cloud.client.ssl.truststore.path");
                    content = environment.getProperty("cloud.client.ssl.truststore.content");
                    password = environment.getProperty("cloud.client.ssl.truststore.password");
                    alias = environment.getProperty("cloud.client.ssl.truststore.alias");
                    return JKSTrustStore.builder().path(path).content(content).password(password).alias(alias).build();
                // NONE, like any type not handled above, gives a null truststore.
                case NONE:
                default:
                    return null;
            }
        }

        return null;
    }

    /**
     * Reads headers as an indexed list: reporters.cloud.client.headers[0].name, then [1], and so
     * on.
     */
    private List<HttpHeader> headers(Environment environment) {
        final String headersKey = "reporters.cloud.client.headers";
        int headerIndex = 0;
        String key = "%s[%s]".formatted(headersKey, headerIndex);
        var computedHeaders = new ArrayList<HttpHeader>();
        // The scan stops at the first index that has no name property. So entries [0] and [2] with
        // no [1] yield only [0].
        while (environment.containsProperty(key + ".name")) {
            var name = environment.getProperty(key + ".name");
            var value = environment.getProperty(key + ".value");
            // An entry that has a name but no value is skipped, while the index still advances.
            if (name != null && value != null) {
                computedHeaders.add(new HttpHeader(name, value));
            }
            headerIndex++;
            key = "%s[%s]".formatted(headersKey, headerIndex);
        }

        // A cloud token, when set, replaces any configured Authorization header
        final String token = environment.getProperty("cloud.token");
        // A blank or missing token leaves any configured Authorization header in place.
        if (token != null && !token.isBlank()) {
            // The name match is case-sensitive, so a configured header named "authorization" is
            // not removed.
            computedHeaders.removeIf(header -> header.getName().equals("Authorization"));
            computedHeaders.add(new HttpHeader("Authorization", "bearer " + token));
        }

        // Never null; the list is empty when no headers and no token are configured.
        return computedHeaders;
    }

    /**
     * CloudReporter asks this factory for its ELASTICSEARCH formatter, which is configured here
     * for version 8.
     */
    @Bean
    public FormatterFactory formatterFactory(final Node node) {
        return new FormatterFactory(node, FormatterFactoryConfiguration.builder().elasticSearchVersion(8).build());
    }
}
