// Stand-in for the gateway's GzipBulkCompressor: joins the formatted reports of a bulk and gzips them.
package io.gravitee.reporter.common.bulk.compressor;

import io.vertx.core.buffer.Buffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class GzipBulkCompressor {

    public CompressedBulk compress(List<Buffer> items) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            for (Buffer item : items) {
                gzip.write(item.getBytes());
            }
        }
        return new CompressedBulk(io.vertx.rxjava3.core.buffer.Buffer.buffer(bytes.toByteArray()));
    }
}
