package com.aliyun.connectors.pairec;

import com.aliyun.utils.ColumnData;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.catalog.ResolvedSchema;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.LookupTableSource;
import org.apache.flink.table.connector.source.TableFunctionProvider;

/**
 * Lookup table over traffic-control tasks. Each physical column is read from the task's JSON
 * through its expressions.
 */
public class PaiRecLookupTableSource implements LookupTableSource {

    private final String[][] fieldExpressions;
    private final ResolvedSchema schema;
    private final Configuration options;

    public PaiRecLookupTableSource(String[][] fieldExpressions, ResolvedSchema schema, Configuration options) {
        this.fieldExpressions = fieldExpressions;
        this.schema = schema;
        this.options = options;
    }

    @Override
    public LookupRuntimeProvider getLookupRuntimeProvider(LookupContext context) {
        ColumnData columnData = new ColumnData(schema.toPhysicalRowDataType(), fieldExpressions);
        // Key i is the physical column that the join pairs with the i-th argument of eval.
        int[][] keys = context.getKeys();
        String[] keyNames = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keyNames[i] = columnData.getNames()[keys[i][0]];
        }
        return TableFunctionProvider.of(new PaiRecTableLookupFunction(options, keyNames, columnData));
    }

    @Override
    public DynamicTableSource copy() {
        return new PaiRecLookupTableSource(fieldExpressions, schema, options);
    }

    @Override
    public String asSummaryString() {
        return PaiRecLookupTableSourceFactory.IDENTIFIER;
    }
}
