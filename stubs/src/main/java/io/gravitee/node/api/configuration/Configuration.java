// Stand-in for the gateway's node Configuration: the node's settings as the host hands them in.
package io.gravitee.node.api.configuration;

public interface Configuration {
    String getProperty(String key, String defaultValue);
}
