// Stand-in for the gateway's NonRetryableException: a send that must not be tried again.
package io.gravitee.reporter.common.bulk.exception;

public class NonRetryableException extends RuntimeException {

    public NonRetryableException(String message, Throwable cause) {
        super(message, cause);
    }
}
