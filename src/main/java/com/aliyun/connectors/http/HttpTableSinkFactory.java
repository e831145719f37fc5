/*
 * Declares the http-sink connector to Flink's factory discovery. requiredOptions and
 * optionalOptions list the keys a table may set, and createDynamicTableSink copies the table's
 * options into a Configuration and builds an HttpTableSink over its physical row type. The
 * batching and insert-method keys are defined here, while the url, timeout, header and buffer keys
 * come from Options.
 */
package com.aliyun.connectors.http;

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
 * Factory for "http-sink": a table whose rows are sent as JSON to one url.
 */
public class HttpTableSinkFactory implements DynamicTableSinkFactory {

    /**
     * Matched against a table's 'connector' value, and also returned as the sink's summary string.
     */
    public static final String IDENTIFIER = "http-sink";

    public static final ConfigOption<Integer> BatchSize =
            ConfigOptions.key("batch.size").intType().noDefaultValue().withDescription("rows per request");
    /**
     * Neither batch option has a default, so reading one that the table does not set gives null.
     */
    public static final ConfigOption<Integer> BatchTimeout =
            ConfigOptions.key("batch.timeout").intType().noDefaultValue().withDescription("max batching timeout in milliseconds");
    public static final ConfigOption<String> InsertMethod =
            ConfigOptions.key("insert.method").stringType().defaultValue("POST").withDescription("POST or PUT");

    @Override
    public DynamicTableSink createDynamicTableSink(DynamicTableFactory.Context context) {
        Configuration options = new Configuration();
        // Each catalog option is stored as a raw string, so typed reads such as batch.size parse
        // the text only when they are read.
        context.getCatalogTable().getOptions().forEach(options::setString);
        return new HttpTableSink(context.getPhysicalRowDataType(), options);
    }

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        Set<ConfigOption<?>> options = new HashSet<>();
        // url is the only key a table must set.
        options.add(Options.URL);
        return options;
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        Set<ConfigOption<?>> options = new HashSet<>();
        options.add(Options.ConnectionRequestTimeout);
        options.add(Options.ConnectionTimeout);
        options.add(Options.SocketTimeout);
        options.add(Options.Accept);
        options.add(Options.ContentType);
        options.add(Options.Authorization);
        options.add(Options.BufferSize);
        options.add(Options.BufferInterval);
        options.add(BatchSize);
        options.add(BatchTimeout);
        options.add(InsertMethod);
        return options;
    }
}
