-- Joins input rows to their traffic-control task, keeps those that condition_match accepts, prints
-- them and sends their traffic. Needs the stand-in traffic-control service on 127.0.0.1:18080
-- (see the README).
SET 'sql-client.execution.result-mode' = 'tableau';
SET 'table.dml-sync' = 'true';

CREATE FUNCTION condition_match AS 'com.aliyun.udf.ConditionMatch';

CREATE TABLE task_targets (
  task_id STRING,
  target_ids ARRAY<STRING>,
  target_events MAP<STRING, STRING>
) WITH (
  'connector' = 'traffic-ctrl-lookup',
  'AccessKeyId' = 'example-key',
  'AccessKeySecret' = 'example-secret',
  'Endpoint' = '127.0.0.1:18080',
  'InstanceId' = 'example-instance',
  'Environment' = 'Daily',
  'fields.task_id.expression' = '$.trafficControlTaskId',
  'fields.target_ids.expression' = '$.trafficControlTargets[*].trafficControlTargetId',
  'fields.target_events.key.expression' = '$.trafficControlTargets[*].trafficControlTargetId',
  'fields.target_events.value.expression' = '$.trafficControlTargets[*].event'
);

CREATE TABLE traffic (
  target_id STRING,
  record_time STRING,
  item_or_exp_id STRING,
  target_traffic BIGINT,
  target_aim_traffic DOUBLE,
  task_traffic BIGINT
) WITH (
  'connector' = 'traffic-ctrl-sink',
  'AccessKeyId' = 'example-key',
  'AccessKeySecret' = 'example-secret',
  'Endpoint' = '127.0.0.1:18080',
  'InstanceId' = 'example-instance',
  'Environment' = 'Daily',
  'traffic.control.task.id' = '1001'
);

CREATE TEMPORARY VIEW items AS
SELECT *, PROCTIME() AS proc_time FROM (VALUES
  ('1001', 'item_1', 5, CAST(120 AS BIGINT)),
  ('1001', 'item_2', 2, CAST(80 AS BIGINT)),
  ('1001', 'item_3', 7, CAST(40 AS BIGINT))
) AS t(task_id, item_id, level, traffic);

CREATE TEMPORARY VIEW matched AS
SELECT i.task_id, i.item_id, i.traffic, t.target_ids, t.target_events
FROM items AS i
JOIN task_targets FOR SYSTEM_TIME AS OF i.proc_time AS t ON i.task_id = t.task_id
WHERE condition_match('', 'level > 3', 'level', i.level);

SELECT * FROM matched;

INSERT INTO traffic
SELECT target_ids[1], '2026-12-17 10:00:00', item_id, traffic, 100.0, traffic FROM matched;
