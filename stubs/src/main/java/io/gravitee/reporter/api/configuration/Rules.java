// Stand-in for the gateway's formatting Rules: the fields to include, to exclude and to rename.
package io.gravitee.reporter.api.configuration;

import java.util.List;
import java.util.Map;

public record Rules(List<String> includeFields, List<String> excludeFields, Map<String, String> renameFields) {}
