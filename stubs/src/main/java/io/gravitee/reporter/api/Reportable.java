// Stand-in for the gateway's Reportable: a report that the gateway hands to reporters.
package io.gravitee.reporter.api;

public interface Reportable {}
