// Stand-in for the gateway's BulkConfiguration: how bulks are gathered, sent, retried and bounded in memory.
package io.gravitee.reporter.common.bulk;

public record BulkConfiguration(
    int items,
    long flushInterval,
    int maxConcurrentRequests,
    int maxRetries,
    int retryInitialDelay,
    int retryMaxDelay,
    long maxMemorySize
) {
    public static final int DEFAULT_RETRY_MAX_RETRIES = 3;
}
