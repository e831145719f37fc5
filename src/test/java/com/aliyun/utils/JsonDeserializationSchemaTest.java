/*
 * Checks JsonDeserializationSchema on a two-element array with one column of each collection kind
 * plus a nested row. The first element yields filled values. The second has empty lists and no
 * user object, which shows what empty or missing input turns into.
 */
package com.aliyun.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.data.GenericMapData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.junit.jupiter.api.Test;

class JsonDeserializationSchemaTest {

    @Test
    void readsArrayMultisetMapAndRowColumnsFromEachArrayElement() throws Exception {
        // The expressions line up with the columns. tags is read twice, once as an array and once
        // as counts. The map takes a key list and a value list, and the row takes one path per
        // nested field.
        ColumnData columns = new ColumnData(
                DataTypes.ROW(
                        DataTypes.FIELD("tags", DataTypes.ARRAY(DataTypes.STRING())),
                        DataTypes.FIELD("tag_counts", DataTypes.MULTISET(DataTypes.STRING())),
                        DataTypes.FIELD("weights", DataTypes.MAP(DataTypes.STRING(), DataTypes.INT())),
                        DataTypes.FIELD("owner", DataTypes.ROW(
                                DataTypes.FIELD("name", DataTypes.STRING()),
                                DataTypes.FIELD("level", DataTypes.INT())))),
                new String[][] {
                        {"$.tags"}, {"$.tags"}, {"$.keys", "$.values"}, {"$.user.name", "$.user.level"}});
        List<RowData> rows = new ArrayList<>(new JsonDeserializationSchema(columns).deserialize(
                "[{\"tags\":[\"x\",\"y\",\"x\"],\"keys\":[\"p\",\"q\"],\"values\":[1,2],\"user\":{\"name\":\"bob\",\"level\":3}},"
                        + "{\"tags\":[],\"keys\":[],\"values\":[]}]"));

        assertEquals(2, rows.size());
        RowData first = rows.get(0);
        assertEquals(3, first.getArray(0).size());
        assertEquals(StringData.fromString("y"), first.getArray(0).getString(1));
        GenericMapData counts = (GenericMapData) first.getMap(1);
        // x appears twice in tags, so the multiset counts it as 2.
        assertEquals(2, counts.get(StringData.fromString("x")));
        assertEquals(1, counts.get(StringData.fromString("y")));
        GenericMapData weights = (GenericMapData) first.getMap(2);
        assertEquals(1, weights.get(StringData.fromString("p")));
        assertEquals(2, weights.get(StringData.fromString("q")));
        assertEquals(StringData.fromString("bob"), first.getRow(3, 2).getString(0));
        assertEquals(3, first.getRow(3, 2).getInt(1));

        RowData second = rows.get(1);
        assertEquals(0, second.getArray(0).size());
        // Empty key and value lists give an empty map. A missing user gives a row that exists but
        // has null fields.
        assertEquals(0, second.getMap(2).size());
        assertEquals(true, second.getRow(3, 2).isNullAt(0));
    }
}
