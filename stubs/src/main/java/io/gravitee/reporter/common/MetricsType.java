// Stand-in for the gateway's MetricsType: the report kinds, each with its rule name and report class.
package io.gravitee.reporter.common;

import io.gravitee.reporter.api.Reportable;
import io.gravitee.reporter.api.http.Metrics;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum MetricsType {
    REQUEST("request", Metrics.class);

    private final String ruleName;
    private final Class<? extends Reportable> reportClass;
}
