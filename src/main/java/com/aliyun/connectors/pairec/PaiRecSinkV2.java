/*
 * Flink Sink V2 entry point that gives each parallel subtask a PaiRecSinkWriter, built from the
 * converter, table options and row type this sink was constructed with. It keeps no writer state,
 * so checkpoints neither snapshot nor restore anything here.
 */
package com.aliyun.connectors.pairec;

import java.io.IOException;
import java.util.Optional;

import org.apache.flink.api.connector.sink2.Sink;
import org.apache.flink.api.connector.sink2.SinkWriter;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.DataType;

public class PaiRecSinkV2 implements Sink<RowData> {

    private final DynamicTableSink.DataStructureConverter converter;
    private final ReadableConfig options;
    private final DataType type;

    public PaiRecSinkV2(DynamicTableSink.DataStructureConverter converter, ReadableConfig options, DataType type) {
        this.converter = converter;
        this.options = options;
        this.type = type;
    }

    @Override
    public SinkWriter<RowData> createWriter(InitContext context) throws IOException {
        return new PaiRecSinkWriter(converter,options,type,context);
    }

    /**
     * Empty means no writer state is serialized; rows still queued are only handled by the
     * writer's own flush and close.
     */
    public Optional<SimpleVersionedSerializer<?>> getWriterStateSerializer() {
        return Optional.empty();
    }
}
