// Stand-in for the gateway's AbstractService: start() runs doStart() and stop() runs doStop().
package io.gravitee.common.service;

public abstract class AbstractService<T> {

    public void start() throws Exception {
        doStart();
    }

    public void stop() throws Exception {
        doStop();
    }

    protected void doStart() throws Exception {}

    protected void doStop() throws Exception {}
}
