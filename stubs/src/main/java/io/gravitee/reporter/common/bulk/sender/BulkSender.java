// Stand-in for the gateway's BulkSender: a service that sends one compressed bulk.
package io.gravitee.reporter.common.bulk.sender;

import io.gravitee.reporter.common.bulk.compressor.CompressedBulk;
import io.reactivex.rxjava3.core.Completable;

public interface BulkSender {
    void start() throws Exception;

    void stop() throws Exception;

    Completable send(CompressedBulk bulk);
}
