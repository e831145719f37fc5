/*
 * Table sink for the http-sink connector. At plan time it asks the planner's context for a
 * converter of the physical row type, then wraps a new HttpSink that carries that converter and
 * the same options in a SinkFunctionProvider.
 */
package com.aliyun.connectors.http;

import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.sink.SinkFunctionProvider;
import org.apache.flink.table.types.DataType;

/**
 * Table sink that hands rows to HttpSink, which builds its HTTP client when it opens.
 */
public class HttpTableSink implements DynamicTableSink {

    private final DataType type;
    private final ReadableConfig options;

    public HttpTableSink(DataType type, ReadableConfig options) {
        this.type = type;
        this.options = options;
    }

    @Override
    public ChangelogMode getChangelogMode(ChangelogMode changelogMode) {
        // Returns the mode the planner requests unchanged, so the sink never narrows which row
        // kinds it receives.
        return changelogMode;
    }

    @Override
    public SinkRuntimeProvider getSinkRuntimeProvider(Context context) {
        // The converter turns internal RowData into external objects of the declared type, and a
        // new one is made for each runtime provider.
        final DataStructureConverter converter = context.createDataStructureConverter(type);
        return SinkFunctionProvider.of(new HttpSink(null, converter, options, type));
    }

    @Override
    public DynamicTableSink copy() {
        return new HttpTableSink(type, options);
    }

    @Override
    public String asSummaryString() {
        return HttpTableSinkFactory.IDENTIFIER;
    }
}
