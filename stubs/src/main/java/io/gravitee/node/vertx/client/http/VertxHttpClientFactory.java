// Stand-in for the gateway's VertxHttpClientFactory: a Vert.x HTTP client aimed at the default target.
package io.gravitee.node.vertx.client.http;

import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.vertx.client.ssl.SslOptions;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpVersion;
import io.vertx.core.net.ProxyOptions;
import io.vertx.core.net.ProxyType;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.http.HttpClient;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import lombok.Builder;

@Builder
public class VertxHttpClientFactory {

    private final Vertx vertx;
    private final Configuration nodeConfiguration;
    private final String defaultTarget;
    private final VertxHttpClientOptions httpOptions;
    private final SslOptions sslOptions;
    private final VertxHttpProxyOptions proxyOptions;

    public HttpClient createHttpClient() {
        URI target = URI.create(defaultTarget);
        boolean secure = "https".equalsIgnoreCase(target.getScheme());
        boolean http2 = httpOptions.version() == VertxHttpProtocolVersion.HTTP_2;
        HttpClientOptions options = new HttpClientOptions()
            .setDefaultHost(target.getHost())
            .setDefaultPort(target.getPort() != -1 ? target.getPort() : secure ? 443 : 80)
            .setSsl(secure)
            .setUseAlpn(secure && http2)
            .setTrustAll(sslOptions.trustAll())
            .setVerifyHost(sslOptions.hostnameVerifier())
            .setIdleTimeout((int) httpOptions.idleTimeout())
            .setIdleTimeoutUnit(TimeUnit.MILLISECONDS)
            .setConnectTimeout((int) httpOptions.connectTimeout())
            .setKeepAlive(httpOptions.keepAlive())
            .setMaxPoolSize(httpOptions.maxConcurrentConnections())
            .setHttp2MultiplexingLimit(httpOptions.http2MultiplexingLimit())
            .setTryUseCompression(httpOptions.useCompression())
            .setProtocolVersion(http2 ? HttpVersion.HTTP_2 : HttpVersion.HTTP_1_1)
            .setHttp2ClearTextUpgrade(httpOptions.clearTextUpgrade());
        // Only trust options reach the client: the SSL settings here carry no keystore, so no
        // client certificate is ever presented.
        if (sslOptions.trustStore() != null) {
            sslOptions.trustStore().trustOptions().ifPresent(options::setTrustOptions);
        }
        if (proxyOptions.enabled()) {
            options.setProxyOptions(proxyOptions.useSystemProxy() ? systemProxy() : new ProxyOptions()
                .setHost(proxyOptions.host())
                .setPort(proxyOptions.port())
                .setUsername(proxyOptions.username())
                .setPassword(proxyOptions.password())
                .setType(ProxyType.valueOf(proxyOptions.type().name())));
        }
        return vertx.createHttpClient(options);
    }

    private ProxyOptions systemProxy() {
        return new ProxyOptions()
            .setHost(nodeConfiguration.getProperty("system.proxy.host", null))
            .setPort(Integer.parseInt(nodeConfiguration.getProperty("system.proxy.port", "0")))
            .setUsername(nodeConfiguration.getProperty("system.proxy.username", null))
            .setPassword(nodeConfiguration.getProperty("system.proxy.password", null))
            .setType(ProxyType.valueOf(nodeConfiguration.getProperty("system.proxy.type", "HTTP")));
    }
}
