package com.aliyun.utils;

import java.io.Serializable;
import java.util.List;

import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.LogicalType;

/**
 * The physical columns of a lookup table: their names, types and the JSONPath expressions that
 * read them (one per column, key and value for MAP, one per nested field for ROW).
 */
public class ColumnData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String[] names;
    private final LogicalType[] types;
    private final String[][] expressions;

    public ColumnData(DataType physicalRowType, String[][] expressions) {
        List<String> fieldNames = DataType.getFieldNames(physicalRowType);
        this.names = fieldNames.toArray(new String[0]);
        this.types = DataType.getFieldDataTypes(physicalRowType).stream()
                .map(DataType::getLogicalType)
                .toArray(LogicalType[]::new);
        this.expressions = expressions;
    }

    public String[] getNames() {
        return names;
    }

    public LogicalType[] getTypes() {
        return types;
    }

    public String[][] getExpressions() {
        return expressions;
    }
}
