// Stand-in for the gateway that loads a reporter plug-in: starts it as the gateway would and feeds it request metrics.
package com.mineza.reporter.host;

import io.gravitee.node.api.Node;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.reporter.api.Reporter;
import io.gravitee.reporter.api.http.Metrics;
import io.vertx.core.Vertx;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

public final class PluginHost {

    /**
     * Starts the plug-in named by plugin.properties with the JVM system properties as its settings, reports
     * each line of standard input, "API STATUS PATH", as request metrics, then stops it.
     */
    public static void main(String[] args) throws Exception {
        // mvn -q lowers slf4j-simple to errors through this property; the plug-in logs at info.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Properties plugin = new Properties();
        try (InputStream in = classLoader.getResourceAsStream("plugin.properties")) {
            plugin.load(in);
        }
        Vertx vertx = Vertx.vertx();
        Reporter reporter = start(Class.forName(plugin.getProperty("class"), true, classLoader), vertx, Map.of());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if (!line.isBlank()) {
                String[] fields = line.trim().split("\\s+", 3);
                Metrics metrics = new Metrics(UUID.randomUUID().toString(), System.currentTimeMillis(), fields[0], Integer.parseInt(fields[1]), fields[2]);
                if (reporter.canHandle(metrics)) {
                    reporter.report(metrics);
                }
            }
        }
        // Longer than the default 5-second flush, so that the last bulk goes out before the stop.
        Thread.sleep(6000);
        reporter.stop();
        vertx.close().toCompletionStage().toCompletableFuture().join();
    }

    /**
     * Builds the plug-in in a Spring context whose environment holds the settings before the system ones,
     * with the host's beans, and starts it.
     */
    public static Reporter start(Class<?> pluginClass, Vertx vertx, Map<String, Object> settings) throws Exception {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        ConfigurableEnvironment environment = context.getEnvironment();
        environment.getPropertySources().addFirst(new MapPropertySource("settings", settings));
        context.registerBean(Vertx.class, () -> vertx);
        context.registerBean(Node.class, () -> new Node() {});
        context.registerBean(Configuration.class, () -> environment::getProperty);
        context.scan(pluginClass.getPackageName());
        context.registerBean(pluginClass);
        context.refresh();
        Reporter reporter = (Reporter) context.getBean(pluginClass);
        reporter.start();
        return reporter;
    }
}
