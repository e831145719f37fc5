/*
 * deserialize parses the text with fastjson2, then toRow builds one Jackson ObjectNode per
 * element, keyed by column name. Each column is filled from JSONPath results in a way chosen by
 * its type root. The flink-json row converter, built once in the constructor, then turns that node
 * into RowData. The static mapper is shared by all instances, while the column data and converter
 * are per-instance fields that travel with the serialized schema.
 */
package com.aliyun.utils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONPath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.flink.formats.common.TimestampFormat;
import org.apache.flink.formats.json.JsonToRowDataConverters;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.JsonNode;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.RowType;

/**
 * Decodes rows from a JSON document: an array gives one row per element, any other document one
 * row. Each column is read by its JSONPath expressions, gathered into one JSON object per row and
 * converted to Flink's internal format by flink-json.
 */
public class JsonDeserializationSchema implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Static, so it is not part of the serialized state. It is used only to create nodes and to
     * turn values into trees.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ColumnData columnData;
    private final JsonToRowDataConverters.JsonToRowDataConverter converter;

    public JsonDeserializationSchema(ColumnData columnData) {
        this.columnData = columnData;
        RowType rowType = RowType.of(columnData.getTypes(), columnData.getNames());
        // The two false flags are flink-json's failOnMissingField and ignoreParseErrors. A column
        // absent from the node becomes null, and a value that cannot be converted throws.
        // Timestamps are read in SQL format.
        this.converter = new JsonToRowDataConverters(false, false, TimestampFormat.SQL).createRowConverter(rowType);
    }

    public Collection<RowData> deserialize(String json) {
        // JSON.parse yields a List for a top-level array, so an array of two objects gives two
        // rows and an empty array gives no rows.
        Object document = JSON.parse(json);
        List<RowData> rows = new ArrayList<>();
        if (document instanceof List) {
            for (Object element : (List<?>) document) {
                rows.add(toRow(element));
            }
        } else {
            rows.add(toRow(document));
        }
        return rows;
    }

    private RowData toRow(Object element) {
        ObjectNode row = MAPPER.createObjectNode();
        for (int i = 0; i < columnData.getNames().length; i++) {
            String[] expressions = columnData.getExpressions()[i];
            JsonNode value;
            ObjectNode node;
            switch (columnData.getTypes()[i].getTypeRoot()) {
                case MULTISET:
                    // Each distinct element with the number of times it is in the list.
                    value = node = MAPPER.createObjectNode();
                    for (Object item : list(element, expressions[0])) {
                        String key = String.valueOf(item);
                        // path(key).asInt() is 0 for an absent key, so the first occurrence stores
                        // 1. For example, ["x","y","x"] becomes {"x":2,"y":1}. Items are keyed by
                        // their text, so 1 and "1" are counted together.
                        node.put(key, node.path(key).asInt() + 1);
                    }
                    break;
                case MAP:
                    // Key k of the key expression's list pairs with value k of the value
                    // expression's list.
                    value = node = MAPPER.createObjectNode();
                    List<?> keys = list(element, expressions[0]);
                    List<?> values = list(element, expressions[1]);
                    // Entries beyond the shorter list are dropped, so keys [p,q,r] with values
                    // [1,2] give {p:1,q:2}. A repeated key keeps its last value, because set
                    // replaces.
                    for (int k = 0; k < keys.size() && k < values.size(); k++) {
                        node.set(String.valueOf(keys.get(k)), toNode(values.get(k)));
                    }
                    break;
                case ROW:
                    value = node = MAPPER.createObjectNode();
                    List<RowType.RowField> fields = ((RowType) columnData.getTypes()[i]).getFields();
                    for (int f = 0; f < fields.size(); f++) {
                        // Expression f reads nested field f, so the expressions must follow the
                        // ROW's field order. A path that finds nothing yields null for that field.
                        node.set(fields.get(f).getName(), toNode(JSONPath.eval(element, expressions[f])));
                    }
                    break;
                default:
                    // Every other type reads only its first expression.
                    value = toNode(JSONPath.eval(element, expressions[0]));
            }
            row.set(columnData.getNames()[i], value);
        }
        // The node's field names match the row type's names, which is how the converter finds each
        // column.
        return (RowData) converter.convert(row);
    }

    private static List<?> list(Object element, String expression) {
        Object value = JSONPath.eval(element, expression);
        // Anything that is not a list, including a missing path, counts as empty, so MULTISET and
        // MAP columns come out empty rather than null.
        return value instanceof List ? (List<?>) value : new ArrayList<>();
    }

    private static JsonNode toNode(Object value) {
        return MAPPER.valueToTree(value);
    }
}
