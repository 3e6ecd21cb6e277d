// Stand-in for the gateway's BulkDropper: logs why a bulk is dropped.
package io.gravitee.reporter.common.bulk.backpressure;

import io.gravitee.reporter.common.bulk.compressor.CompressedBulk;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BulkDropper {

    public void drop(CompressedBulk bulk, String reason) {
        log.warn("Dropping a bulk of {} bytes: {}", bulk.compressed().length(), reason);
    }
}
