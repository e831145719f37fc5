/*
 * Declares the traffic-ctrl-sink connector. The credentials, endpoint, instance and environment
 * are required, while the two task-id keys and the buffering keys are optional.
 * createDynamicTableSink copies the table's options into a Configuration and builds a
 * PaiRecTableSink over the physical row type.
 */
package com.aliyun.connectors.pairec;

import com.aliyun.utils.Options;

import java.util.HashSet;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.DynamicTableSinkFactory;

/**
 * Factory for "traffic-ctrl-sink": a table whose rows are sent as traffic of one traffic-control
 * task.
 */
public class PaiRecTableSinkFactory implements DynamicTableSinkFactory {

    /**
     * The 'connector' value that selects this factory, also used as the summary string of the
     * lookup source's sibling sink.
     */
    public static final String IDENTIFIER = "traffic-ctrl-sink";

    /** Component-level task id; the task-level traffic.control.task.id wins over it. */
    public static final ConfigOption<String> TrafficControlTaskId =
            ConfigOptions.key("TrafficControlTaskId").stringType().noDefaultValue().withDescription("TrafficControlTaskId");

    @Override
    public DynamicTableSink createDynamicTableSink(DynamicTableFactory.Context context) {
        Configuration options = new Configuration();
        // All catalog options are kept as strings, and typed options are parsed only when they are
        // read.
        context.getCatalogTable().getOptions().forEach(options::setString);
        return new PaiRecTableSink(context.getPhysicalRowDataType(), options);
    }

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        Set<ConfigOption<?>> options = new HashSet<>();
        options.add(Options.AccessKeyId);
        options.add(Options.AccessKeySecret);
        options.add(Options.Endpoint);
        options.add(Options.InstanceId);
        options.add(Options.Environment);
        return options;
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        Set<ConfigOption<?>> options = new HashSet<>();
        // Both task-id keys are optional here, yet the sink test expects an insert that sets
        // neither to fail with "option `traffic.control.task.id` must be set".
        options.add(Options.TaskId);
        options.add(TrafficControlTaskId);
        options.add(Options.BufferSize);
        options.add(Options.BufferInterval);
        return options;
    }
}
