// Stand-in for the gateway's SendReportException: a send that may be tried again.
package io.gravitee.reporter.common.bulk.exception;

public class SendReportException extends RuntimeException {

    public SendReportException(String message, Throwable cause) {
        super(message, cause);
    }
}
