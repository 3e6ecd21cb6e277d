// Stand-in for the gateway's Reporter: a service that receives the reports it can handle.
package io.gravitee.reporter.api;

public interface Reporter {
    void start() throws Exception;

    void stop() throws Exception;

    void report(Reportable reportable);

    boolean canHandle(Reportable reportable);
}
