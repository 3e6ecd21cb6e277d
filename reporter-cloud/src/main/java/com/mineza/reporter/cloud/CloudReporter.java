/*
 * Sends reportables to a cloud endpoint through a bulk processor that exists only while the cloud
 * reporter is enabled and started. doStart builds the pipeline: the Elasticsearch formatter as
 * transformer, a gzip compressor, a BulkDropper and a CloudReportSender. doStop stops that
 * processor and clears it. report and canHandle both read the shared volatile field, so before
 * start, after stop or when disabled, items are not handled.
 */
package com.mineza.reporter.cloud;

import com.mineza.reporter.cloud.bulk.CloudReportSender;
import com.mineza.reporter.cloud.configuration.CloudReporterConfiguration;

import io.gravitee.common.service.AbstractService;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.reporter.api.Reportable;
import io.gravitee.reporter.api.Reporter;
import io.gravitee.reporter.common.bulk.BulkProcessor;
import io.gravitee.reporter.common.bulk.backpressure.BulkDropper;
import io.gravitee.reporter.common.bulk.compressor.GzipBulkCompressor;
import io.gravitee.reporter.common.bulk.transformer.BulkFormatterTransformer;
import io.gravitee.reporter.common.formatter.FormatterFactory;
import io.gravitee.reporter.common.formatter.Type;
import io.vertx.core.Vertx;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public final class CloudReporter extends AbstractService<Reporter> implements Reporter {

    private final Vertx vertx;
    private final Configuration configuration;
    private final CloudReporterConfiguration cloudReporterConfiguration;
    private final FormatterFactory formatterFactory;

    /**
     * Volatile so that threads calling report see the processor set by doStart and the null set by
     * doStop.
     */
    private volatile BulkProcessor bulkProcessor;


    @Override
    protected void doStart() throws Exception {
        // When disabled nothing is built and the field stays null, so canHandle returns false and
        // report ignores everything.
        if (cloudReporterConfiguration.enabled()) {
            super.doStart();

            log.info("Starting Cloud Reporter...");
            bulkProcessor =
                    new BulkProcessor(
                            new CloudReportSender(vertx, configuration, cloudReporterConfiguration),
                            cloudReporterConfiguration.bulkConfiguration(),
                            new BulkFormatterTransformer(formatterFactory.getFormatter(Type.ELASTICSEARCH)),
                            new GzipBulkCompressor(),
                            new BulkDropper()
                    );
            bulkProcessor.start();
        }
    }

    @Override
    protected void doStop() throws Exception {
        if (cloudReporterConfiguration.enabled()) {
            super.doStop();

            log.info("Stopping Cloud reporter...");

            if (bulkProcessor != null) {
                bulkProcessor.stop();
                // Clearing the field turns later report calls into no-ops and makes canHandle
                // return false.
                bulkProcessor = null;
            }
        }
    }

    @Override
    public void report(Reportable reportable) {
        // A local copy keeps a concurrent doStop, which nulls the field, from causing a
        // NullPointerException between the check and the call.
        BulkProcessor processor = bulkProcessor;
        if (processor != null) {
            processor.process(reportable);
        }
    }

    @Override
    public boolean canHandle(Reportable reportable) {
        // Both conditions are needed because the field is null before start and after stop even
        // when the reporter is enabled.
        return cloudReporterConfiguration.enabled() && bulkProcessor != null;
    }
}
