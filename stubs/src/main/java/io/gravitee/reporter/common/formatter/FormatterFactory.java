// Stand-in for the gateway's FormatterFactory: JSON lines or Elasticsearch bulk entries, after each kind's rules.
package io.gravitee.reporter.common.formatter;

import io.gravitee.node.api.Node;
import io.gravitee.reporter.api.configuration.Rules;
import io.gravitee.reporter.common.MetricsType;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;

public class FormatterFactory {

    private final FormatterFactoryConfiguration configuration;

    /**
     * The node argument is ignored; nothing from it reaches the formatted output.
     */
    public FormatterFactory(Node node, FormatterFactoryConfiguration configuration) {
        this.configuration = configuration;
    }

    public Formatter getFormatter(Type type) {
        return reportable -> {
            MetricsType kind = Arrays.stream(MetricsType.values())
                .filter(metricsType -> metricsType.getReportClass().isInstance(reportable))
                .findFirst()
                .orElseThrow();
            JsonObject fields = JsonObject.mapFrom(reportable);
            Rules rules = configuration.rules().get(kind);
            if (rules != null) {
                fields.getMap().keySet().removeIf(field -> !rules.includeFields().contains(field)
                    && (rules.excludeFields().contains("*") || rules.excludeFields().contains(field)));
                rules.renameFields().forEach((field, newName) -> {
                    if (fields.containsKey(field)) {
                        fields.put(newName, fields.remove(field));
                    }
                });
            }
            Buffer buffer = Buffer.buffer();
            // The Elasticsearch header line is the same whatever elasticSearchVersion the
            // configuration holds, since that version is never read.
            if (type == Type.ELASTICSEARCH) {
                buffer.appendString(new JsonObject().put("index", new JsonObject().put("_index", kind.getRuleName())).encode() + "\n");
            }
            return buffer.appendString(fields.encode() + "\n");
        };
    }
}
