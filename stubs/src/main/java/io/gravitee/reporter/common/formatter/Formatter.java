// Stand-in for the gateway's Formatter: writes one report into a buffer.
package io.gravitee.reporter.common.formatter;

import io.gravitee.reporter.api.Reportable;
import io.vertx.core.buffer.Buffer;

public interface Formatter {
    Buffer format(Reportable reportable);
}
