// Stand-in for the gateway's FormatterFactoryConfiguration: the Elasticsearch version and each report kind's rules.
package io.gravitee.reporter.common.formatter;

import io.gravitee.reporter.api.configuration.Rules;
import io.gravitee.reporter.common.MetricsType;

import java.util.Map;

import lombok.Builder;
import lombok.Singular;

@Builder
public record FormatterFactoryConfiguration(int elasticSearchVersion, @Singular Map<MetricsType, Rules> rules) {}
