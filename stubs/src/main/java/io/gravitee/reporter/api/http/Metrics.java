// Stand-in for the gateway's request metrics: the report that the gateway sends for each request.
package io.gravitee.reporter.api.http;

import io.gravitee.reporter.api.Reportable;

public record Metrics(String requestId, long timestamp, String api, int status, String path) implements Reportable {}
