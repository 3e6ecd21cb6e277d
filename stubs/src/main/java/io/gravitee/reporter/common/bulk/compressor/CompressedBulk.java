// Stand-in for the gateway's CompressedBulk: the bytes of a bulk as they are sent.
package io.gravitee.reporter.common.bulk.compressor;

import io.vertx.rxjava3.core.buffer.Buffer;

public record CompressedBulk(Buffer compressed) {}
