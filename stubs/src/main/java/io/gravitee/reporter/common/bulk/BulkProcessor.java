// Stand-in for the gateway's BulkProcessor: gathers reports into gzipped bulks and sends them, with retries and drops.
package io.gravitee.reporter.common.bulk;

import io.gravitee.reporter.api.Reportable;
import io.gravitee.reporter.common.bulk.backpressure.BulkDropper;
import io.gravitee.reporter.common.bulk.compressor.CompressedBulk;
import io.gravitee.reporter.common.bulk.compressor.GzipBulkCompressor;
import io.gravitee.reporter.common.bulk.exception.SendReportException;
import io.gravitee.reporter.common.bulk.sender.BulkSender;
import io.gravitee.reporter.common.bulk.transformer.BulkFormatterTransformer;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.processors.FlowableProcessor;
import io.reactivex.rxjava3.processors.PublishProcessor;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BulkProcessor {

    private final BulkSender sender;
    private final BulkConfiguration configuration;
    private final BulkFormatterTransformer transformer;
    private final GzipBulkCompressor compressor;
    private final BulkDropper dropper;
    private final FlowableProcessor<Reportable> reports = PublishProcessor.<Reportable>create().toSerialized();
    private final AtomicLong waitingBytes = new AtomicLong();

    public void start() throws Exception {
        sender.start();
        reports
            .map(transformer::transform)
            .buffer(configuration.flushInterval(), TimeUnit.SECONDS, configuration.items())
            .filter(items -> !items.isEmpty())
            .map(compressor::compress)
            .filter(this::admit)
            .onBackpressureBuffer()
            .flatMapCompletable(
                bulk -> send(bulk, 0).doFinally(() -> waitingBytes.addAndGet(-bulk.compressed().length())),
                false,
                configuration.maxConcurrentRequests()
            )
            .doFinally(sender::stop)
            .subscribe();
    }

    public void stop() throws Exception {
        // The sender stops once the bulks still in the pipeline are sent.
        reports.onComplete();
    }

    public void process(Reportable reportable) {
        reports.onNext(reportable);
    }

    private boolean admit(CompressedBulk bulk) {
        if (waitingBytes.get() >= configuration.maxMemorySize()) {
            dropper.drop(bulk, "the bulks waiting to be sent already hold " + configuration.maxMemorySize() + " bytes");
            return false;
        }
        waitingBytes.addAndGet(bulk.compressed().length());
        return true;
    }

    private Completable send(CompressedBulk bulk, int retries) {
        return Completable.defer(() -> sender.send(bulk)).onErrorResumeNext(error -> {
            if (error instanceof SendReportException && retries < configuration.maxRetries()) {
                long delay = Math.min((long) configuration.retryInitialDelay() << Math.min(retries, 20), configuration.retryMaxDelay());
                return send(bulk, retries + 1).delaySubscription(delay, TimeUnit.MILLISECONDS);
            }
            dropper.drop(bulk, error.getMessage());
            return Completable.complete();
        });
    }
}
