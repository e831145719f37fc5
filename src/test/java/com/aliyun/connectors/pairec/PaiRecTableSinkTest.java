/*
 * Inserts rows through traffic-ctrl-sink into a local TrafficControlService stub and checks the
 * traffic records it stored. Each insert builds a fresh table environment with the required
 * credentials, endpoint, instance and environment, appends the options under test, and awaits the
 * job before service.traffics() is read.
 */
package com.aliyun.connectors.pairec;

import static com.aliyun.FlinkTests.assertFailsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.FlinkTests;
import com.aliyun.stub.TrafficControlService;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.flink.table.api.TableEnvironment;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PaiRecTableSinkTest {
    private TrafficControlService service;

    @BeforeEach
    void startService() throws Exception {
        // Port 0 takes a free port, which port() reads back for the Endpoint option.
        service = new TrafficControlService(0, Paths.get("stubs/tasks.json"));
    }

    @AfterEach
    void stopService() {
        service.stop();
    }

    private void insert(String options, String rows) throws Exception {
        TableEnvironment tEnv = FlinkTests.tableEnv();
        tEnv.executeSql("CREATE TABLE traffic (target_id STRING, record_time STRING, item_or_exp_id STRING, "
                + "target_traffic BIGINT, target_aim_traffic DOUBLE, task_traffic BIGINT) WITH ("
                + "'connector' = 'traffic-ctrl-sink', 'AccessKeyId' = 'k', 'AccessKeySecret' = 's', "
                + "'Endpoint' = '127.0.0.1:" + service.port() + "', 'InstanceId' = 'i', 'Environment' = 'Daily'"
                + options + ")");
        tEnv.executeSql("INSERT INTO traffic VALUES " + rows).await();
    }

    private static String row(String targetId, String item) {
        // Only the target and the item vary. The record time and the traffic numbers 5, 7.5 and 9
        // are fixed, so each column's mapping can be checked by value.
        return "('" + targetId + "', '2026-12-17 10:00:00', '" + item + "', 5, 7.5, 9)";
    }

    private List<String> itemsReceived() {
        // Lists the item ids in the order the stub stored them, which lets the batching test check
        // that row order is kept.
        return service.traffics().stream().map(t -> t.getString("itemOrExperimentId")).collect(Collectors.toList());
    }

    @Test
    void sendsOneTrafficPerRow() throws Exception {
        insert(", 'traffic.control.task.id' = '1001'", row("11", "item_1") + ", " + row("12", "item_2"));
        assertEquals(2, service.traffics().size());
        JSONObject first = service.traffics().get(0);
        // The task id comes from the option, and the columns map in order to the target id, record
        // time, item or experiment id, target traffic, target aim traffic and task traffic.
        assertEquals("1001", first.getString("trafficControlTaskId"));
        assertEquals("11", first.getString("trafficControlTargetId"));
        assertEquals("2026-12-17 10:00:00", first.getString("recordTime"));
        assertEquals("item_1", first.getString("itemOrExperimentId"));
        assertEquals(5L, first.getLong("trafficControlTargetTraffic"));
        assertEquals(7.5, first.getDouble("trafficControlTargetAimTraffic"));
        assertEquals(9L, first.getLong("trafficControlTaskTraffic"));
        assertEquals("12", service.traffics().get(1).getString("trafficControlTargetId"));
    }

    @Test
    void batchesWithComponentTaskIdAndSendsTheRestAtEnd() throws Exception {
        // With a batch of two and a long interval, items 1 and 2 go out when the batch fills and
        // item 3 when the input ends, all under the component-level task id.
        insert(", 'TrafficControlTaskId' = '1001', 'sink.buffer-flush.max-rows' = '2', 'sink.buffer-flush.interval' = '600000'",
                row("11", "item_1") + ", " + row("12", "item_2") + ", " + row("11", "item_3"));
        assertEquals(List.of("item_1", "item_2", "item_3"), itemsReceived());
    }

    @Test
    void failsWithoutTaskIdOrOnRejectedTraffic() {
        assertFailsWith("option `traffic.control.task.id` must be set", () -> insert("", row("11", "item_1")));
        // 99 is not a target of task 1001: the service answers 400.
        assertFailsWith("invalid response status code: 400",
                () -> insert(", 'traffic.control.task.id' = '1001'", row("99", "item_1")));
        // Neither failed insert leaves a traffic stored at the stub.
        assertEquals(List.of(), itemsReceived());
    }
}
