// Stand-in for the gateway's Node: the host's node, handed to the formatter factory.
package io.gravitee.node.api;

public interface Node {}
