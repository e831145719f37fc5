/*
 * Runs lookup joins against the traffic-ctrl-lookup connector, backed by a local
 * TrafficControlService stub that serves stubs/tasks.json. Each test creates task_targets with one
 * JSONPath expression per column and joins a one-row processing-time view against it. Each result
 * is rendered as the task id followed by the comma-joined target ids. The stub starts on a free
 * port before each test and stops after it.
 */
package com.aliyun.connectors.pairec;

import static com.aliyun.FlinkTests.assertFailsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aliyun.FlinkTests;
import com.aliyun.stub.TrafficControlService;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.types.Row;
import org.apache.flink.util.CloseableIterator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PaiRecLookupTest {
    /**
     * target_id and event read the first target of the task, while target_ids gathers the id of
     * every target into one array.
     */
    private static final String EXPRESSIONS =
            "'fields.task_id.expression' = '$.trafficControlTaskId', "
                    + "'fields.target_id.expression' = '$.trafficControlTargets[0].trafficControlTargetId', "
                    + "'fields.event.expression' = '$.trafficControlTargets[0].event', "
                    + "'fields.target_ids.expression' = '$.trafficControlTargets[*].trafficControlTargetId'";

    private TrafficControlService service;
    private TableEnvironment tEnv;

    @BeforeEach
    void start() throws Exception {
        service = new TrafficControlService(0, Paths.get("stubs/tasks.json"));
        tEnv = FlinkTests.tableEnv();
        // The view holds one row: task 1001, event click and target 12. PROCTIME supplies the time
        // attribute that FOR SYSTEM_TIME AS OF needs.
        tEnv.executeSql("CREATE TEMPORARY VIEW items AS SELECT *, PROCTIME() AS proc_time FROM "
                + "(VALUES ('1001', 'click', '12')) AS t(task_id, event, target_id)");
    }

    @AfterEach
    void stopService() {
        service.stop();
    }

    private void createTable(String columns, String expressions) {
        tEnv.executeSql("CREATE TABLE task_targets (" + columns + ") WITH ('connector' = 'traffic-ctrl-lookup', "
                + "'AccessKeyId' = 'k', 'AccessKeySecret' = 's', 'Endpoint' = '127.0.0.1:" + service.port() + "', "
                + "'InstanceId' = 'i', 'Environment' = 'Daily', " + expressions + ")");
    }

    private List<String> join(String condition) throws Exception {
        List<String> rows = new ArrayList<>();
        try (CloseableIterator<Row> it = tEnv.executeSql(
                "SELECT t.task_id, t.target_ids FROM items AS i JOIN task_targets FOR SYSTEM_TIME AS OF i.proc_time AS t "
                        + "ON i.task_id = t.task_id" + condition).collect()) {
            // target_ids arrives as String[] and is joined with commas, so a row reads like "1001
            // 11,12".
            it.forEachRemaining(row -> rows.add(row.getField(0) + " " + String.join(",", (String[]) row.getField(1))));
        }
        return rows;
    }

    @Test
    void joinsOpenedTargetsNarrowedByEventOrTargetId() throws Exception {
        createTable("task_id STRING, target_id STRING, event STRING, target_ids ARRAY<STRING>", EXPRESSIONS);
        // Target 13 is Closed and never shows.
        assertEquals(List.of("1001 11,12"), join(""));
        // Each extra equality adds a lookup key. Matching on event narrows the result to target
        // 11, and matching on target_id narrows it to 12.
        assertEquals(List.of("1001 11"), join(" AND i.event = t.event"));
        assertEquals(List.of("1001 12"), join(" AND i.target_id = t.target_id"));
    }

    @Test
    void refusesColumnsWithoutExpressionOrOfUnsupportedType() {
        createTable("task_id STRING, target_id STRING, event STRING, target_ids ARRAY<STRING>, extra STRING", EXPRESSIONS);
        // Creating the table succeeds; the missing fields.extra.expression is reported only when
        // the join runs.
        assertFailsWith("Every column needs extra", () -> join(""));

        // Dropping the table frees the name for the second table.
        tEnv.executeSql("DROP TABLE task_targets");
        createTable("task_id STRING, target_id STRING, event STRING, target_ids ARRAY<STRING>, payload BYTES",
                EXPRESSIONS + ", 'fields.payload.expression' = '$.trafficControlTaskId'");
        // The BYTES column is reported by its logical type name, VARBINARY.
        assertFailsWith("payload is VARBINARY", () -> join(""));
    }
}
