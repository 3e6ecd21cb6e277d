// Stand-in for the gateway's BulkFormatterTransformer: formats each report of a bulk.
package io.gravitee.reporter.common.bulk.transformer;

import io.gravitee.reporter.api.Reportable;
import io.gravitee.reporter.common.formatter.Formatter;
import io.vertx.core.buffer.Buffer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BulkFormatterTransformer {

    private final Formatter formatter;

    public Buffer transform(Reportable reportable) {
        return formatter.format(reportable);
    }
}
