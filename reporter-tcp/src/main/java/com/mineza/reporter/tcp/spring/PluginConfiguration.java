/*
 * Spring wiring that builds the reporter configuration from the environment and feeds its rules
 * for each metrics type into the formatter factory.
 */
package com.mineza.reporter.tcp.spring;

import com.mineza.reporter.tcp.configuration.TcpReporterConfiguration;

import io.gravitee.reporter.common.MetricsType;
import io.gravitee.reporter.common.formatter.FormatterFactory;
import io.gravitee.reporter.common.formatter.FormatterFactoryConfiguration;
import io.gravitee.node.api.Node;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;

@Configuration
public class PluginConfiguration {

@Bean
public TcpReporterConfiguration tcpReporterConfiguration(final ConfigurableEnvironment environment) {
return new TcpReporterConfiguration(environment);
}

@Bean
public FormatterFactory formatterFactory(
final Node node,
final FormatterFactoryConfiguration formatterFactoryConfiguration
) {
// The node comes from the host context, and the rule configuration comes from the bean defined
// below; Spring resolves both through the parameters.
return new FormatterFactory(node, formatterFactoryConfiguration);
}

@Bean
public FormatterFactoryConfiguration formatterFactoryConfiguration(final TcpReporterConfiguration configuration) {
FormatterFactoryConfiguration.FormatterFactoryConfigurationBuilder builder = FormatterFactoryConfiguration.builder();
// Loops over every MetricsType value, so each type gets whatever rules the reporter configuration
// returns for it.
for (MetricsType metricsType : MetricsType.values()) {
builder.rule(metricsType, configuration.getRules(metricsType));
}
return builder.build();
}
}
