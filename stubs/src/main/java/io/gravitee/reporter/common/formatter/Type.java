// Stand-in for the gateway's formatter Type: the output formats.
package io.gravitee.reporter.common.formatter;

public enum Type {
    JSON,
    ELASTICSEARCH
}
