/*
 * Flink dynamic table sink that wraps the traffic-control writer as a Sink V2. At planning time it
 * asks the context for a converter from internal RowData to external Row for the declared type. It
 * then passes that converter, the options and the type to PaiRecSinkV2.
 */
package com.aliyun.connectors.pairec;

import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.sink.SinkV2Provider;
import org.apache.flink.table.types.DataType;

public class PaiRecTableSink implements DynamicTableSink {

    private final DataType type;
    private final ReadableConfig options;

    public PaiRecTableSink(DataType type,ReadableConfig options) {
        this.type = type;
        this.options = options;
    }

    @Override
    public ChangelogMode getChangelogMode(ChangelogMode changelogMode) {
        // The requested changelog mode is accepted unchanged. The writer does not look at row
        // kinds, so every row, whatever its kind, is sent the same way.
        return changelogMode;
    }

    @Override
    public SinkRuntimeProvider getSinkRuntimeProvider(Context context) {
        final DataStructureConverter converter =  context.createDataStructureConverter(type);
        return SinkV2Provider.of(new PaiRecSinkV2(converter,options,type));
    }

    @Override
    public DynamicTableSink copy() {
        return new PaiRecTableSink(type,options);
    }

    @Override
    public String asSummaryString() {
        return "traffic-ctrl-sink";
    }
}
