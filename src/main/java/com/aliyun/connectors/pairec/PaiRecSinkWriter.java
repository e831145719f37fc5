/*
 * Sends table rows to a remote traffic-control task as traffic updates, either one request per row
 * or in batches. write converts each RowData to a JSONObject keyed by field name, and toRequest
 * maps fixed column names into a request item. In batch mode, rows queue under flushLock and are
 * sent when the queue reaches batchSize, when a timer-driven check finds them older than
 * batchTimeout, or on flush and close. The queue, lastSendTime and closed are only touched inside
 * flushLock, while the network call runs outside it.
 */
package com.aliyun.connectors.pairec;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.pairecservice20221213.Client;
import com.aliyun.pairecservice20221213.models.UpdateTrafficControlTaskTrafficRequest;
import com.aliyun.pairecservice20221213.models.UpdateTrafficControlTaskTrafficResponse;
import com.aliyun.tea.TeaException;
import com.aliyun.utils.Options;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.flink.api.common.operators.MailboxExecutor;
import org.apache.flink.api.connector.sink2.Sink;
import org.apache.flink.api.connector.sink2.SinkWriter;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.metrics.Counter;
import org.apache.flink.metrics.MetricGroup;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.types.Row;
import org.apache.log4j.Logger;

public class PaiRecSinkWriter implements SinkWriter<RowData> {

    private static final Logger logger = Logger.getLogger(PaiRecSinkWriter.class);

    private final DynamicTableSink.DataStructureConverter converter;
    private final ReadableConfig options;
    private final DataType type;
    // 批量发送配置
    private final int batchSize;
    private final int batchTimeout;  // 批量发送超时时间（毫秒）
    private final String taskId;

    private List<String> fieldNames;
    private Client client;
    private Counter sendErrorCounter;
    private Counter sendSuccessCounter;
    // 批量发送队列
    private Queue<JSONObject> queue;
    // 批量发送锁
    private final Object flushLock = new Object();

    // 批量发送定时器
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> flushFuture;
    /**
     * Set only in close; after that, the batch-mode write, flushOnTimeout and flush return without
     * touching the queue.
     */
    private volatile boolean closed = false;
    // 上次发送时间
    private long lastSendTime = 0;
    private final MailboxExecutor mailboxExecutor;

    public PaiRecSinkWriter(DynamicTableSink.DataStructureConverter converter, ReadableConfig options, DataType type, Sink.InitContext ctx) {
        this.converter = converter;
        this.options = options;
        this.type = type;
        // A batchSize of zero or less selects the unbuffered path: no queue or timer is created
        // and every row is sent alone.
        this.batchSize = this.options.getOptional(Options.BufferSize).orElse(Options.BufferSize.defaultValue());
        this.batchTimeout = this.options.getOptional(Options.BufferInterval).orElse(Options.BufferInterval.defaultValue());
        // 优先从任务级参数获取 taskId，否则从组件级获取
        Optional<String> taskIdOption = this.options.getOptional(Options.TaskId);
        String taskIdValue = null;
        if (taskIdOption.isPresent()) {
            taskIdValue = taskIdOption.get();
        } else {
            Optional<String> componentTaskIdOption = this.options.getOptional(PaiRecTableSinkFactory.TrafficControlTaskId);
            if (componentTaskIdOption.isPresent()) {
                taskIdValue = componentTaskIdOption.get();
            } else {
                // Construction fails when neither key is set, so a writer never runs without a
                // task id.
                throw new RuntimeException("option `" + Options.TaskId.key() + "` must be set");
            }
        }
        this.taskId = taskIdValue;
        this.mailboxExecutor =  ctx.getMailboxExecutor();

        initRuntime(ctx);
    }

    private void initRuntime(Sink.InitContext ctx) {
        // The cast requires the sink type to be a row type. Field names are kept in declared order
        // so toJSONObject can pair them with Row positions by index.
        RowType rowType = (RowType) type.getLogicalType();
        this.fieldNames = new ArrayList<>();
        for (RowType.RowField f : rowType.getFields()) {
            this.fieldNames.add(f.getName());
        }

        MetricGroup metric = ctx.metricGroup().addGroup("traffic-ctrl-sink");
        this.sendErrorCounter = metric.counter("numRecordsSendErrors");
        this.sendSuccessCounter = metric.counter("numRecordsSendSuccess");

        try {
            // Client creation errors are rethrown unchecked, which fails writer construction.
            this.client = PaiRecClientFactory.create(this.options);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // 初始化批量发送
        if (batchSize > 0) {
            this.queue = new LinkedList<>();
            this.lastSendTime = System.currentTimeMillis();
            // The thread is a daemon named per subtask, so a leftover timer thread does not keep
            // the JVM alive.
            this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "pairec-sink-flush-" + ctx.getSubtaskId());
                t.setDaemon(true);
                return t;
            });
            // The check period is half the timeout, clamped to 10..100 ms. For example,
            // batchTimeout 1000 gives 100, 60 gives 30 and 5 gives 10, so a batch goes out at most
            // about one period after its timeout expires.
            long periodMs = Math.max(10, Math.min(100, batchTimeout / 2));
            this.flushFuture = scheduler.scheduleAtFixedRate(() -> {
                try {
                    // The check runs as a mail on the task thread, so a timed send never overlaps
                    // a checkpoint's flush or close, and a failed send fails the task.
                    this.mailboxExecutor.execute(this::flushOnTimeout, "flush-on-timeout");
                } catch (Throwable t) {
                    logger.error("flushOnTimeout failed", t);
                    // If posting the mail throws, a second mail rethrows the cause on the task
                    // thread so the failure surfaces there.
                    this.mailboxExecutor.execute(() -> {throw new RuntimeException("Flush failed in background thread", t);},"flush-error-propagation");
                }
            }, periodMs, periodMs, TimeUnit.MILLISECONDS);
        }
    }

    private JSONObject toJSONObject(RowData rowData) {
        // A null conversion result makes both write paths skip the row.
        Row data = (Row) this.converter.toExternal(rowData);
        if (data == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (int i = 0; i < fieldNames.size(); i++) {
            // Values are put by position, so fieldNames must match the Row's arity and order.
            json.put(fieldNames.get(i), data.getField(i));
        }
        return json;
    }

    @Override
    public void write(RowData element, Context context) throws IOException {
        if (batchSize <= 0) {
            JSONObject json = toJSONObject(element);
            if (json != null) {
                sendRequest(Collections.singletonList(toRequest(json)));
            }
            return;
        }

        List<UpdateTrafficControlTaskTrafficRequest.UpdateTrafficControlTaskTrafficRequestTraffics> toSend = null;
        synchronized (flushLock) {
            if (closed) {
                return;
            }
            if (queue.isEmpty()) {
                // The timeout clock starts when the first row enters an empty queue, so age is
                // measured from the oldest buffered row.
                lastSendTime = System.currentTimeMillis();
            }
            JSONObject json = toJSONObject(element);
            if (json != null) {
                queue.add(json);
            }
            // Once the queue holds batchSize rows, it is drained inside the lock and sent after
            // the lock is released. For example, batchSize 100 sends on the 100th queued row.
            if (queue.size() >= batchSize) {
                toSend = drainQueueUnsafe();
                // The 0 here is never compared against a row, because the next write into the
                // empty queue sets a real time first.
                lastSendTime = 0;
            }
        }
        if (toSend != null && !toSend.isEmpty()) {
            sendRequest(toSend);
        }
    }

    // 检查是否需要按超时时间刷新数据
    private void flushOnTimeout() throws IOException {
        if (batchSize <= 0) {
            return;
        }
        List<UpdateTrafficControlTaskTrafficRequest.UpdateTrafficControlTaskTrafficRequestTraffics> toSend = null;
        synchronized (flushLock) {
            if (closed || queue.isEmpty()) {
                return;
            }
            long now = System.currentTimeMillis();
            // For example, with batchTimeout 500, a first row queued at t=1000 is sent by the
            // first check at or after t=1500.
            if (now - lastSendTime >= batchTimeout) {
                toSend = drainQueueUnsafe();
                lastSendTime = 0;
            }
        }
        if (toSend != null && !toSend.isEmpty()) {
            sendRequest(toSend);
        }
    }

    // 获取并清空队列中的数据（调用时必须持有 flushLock 锁）
    private List<UpdateTrafficControlTaskTrafficRequest.UpdateTrafficControlTaskTrafficRequestTraffics> drainQueueUnsafe() {
        List<UpdateTrafficControlTaskTrafficRequest.UpdateTrafficControlTaskTrafficRequestTraffics> traffics = new ArrayList<>(queue.size());
        JSONObject params;
        while ((params = queue.poll()) != null) {
            // Each queued object is converted to a request item here, so conversion runs while the
            // lock is held.
            traffics.add(toRequest(params));
        }
        return traffics;
    }

    private UpdateTrafficControlTaskTrafficRequest.UpdateTrafficControlTaskTrafficRequestTraffics toRequest(JSONObject params) {
        UpdateTrafficControlTaskTrafficRequest.UpdateTrafficControlTaskTrafficRequestTraffics traffic =
                new UpdateTrafficControlTaskTrafficRequest.UpdateTrafficControlTaskTrafficRequestTraffics();
        // Column names are fixed: target_id, record_time, item_or_exp_id, target_traffic,
        // target_aim_traffic and task_traffic. A key absent from the row leaves the matching
        // request field null.
        traffic.setTrafficControlTargetId(params.getString("target_id"));
        traffic.setRecordTime(params.getString("record_time"));
        traffic.setItemOrExperimentId(params.getString("item_or_exp_id"));
        traffic.setTrafficControlTargetTraffic(params.getLong("target_traffic"));
        traffic.setTrafficControlTargetAimTraffic(params.getDouble("target_aim_traffic"));
        traffic.setTrafficControlTaskTraffic(params.getLong("task_traffic"));
        return traffic;
    }

    private void sendRequest(List<UpdateTrafficControlTaskTrafficRequest.UpdateTrafficControlTaskTrafficRequestTraffics> traffics) throws IOException {
        if (traffics == null || traffics.isEmpty()) {
            return;
        }
        // A fresh request object comes from the options on every call and carries the whole list
        // of items.
        UpdateTrafficControlTaskTrafficRequest request = PaiRecClientFactory.updateTaskTraffic(options);
        request.setTraffics(traffics);
        try {
            UpdateTrafficControlTaskTrafficResponse response = client.updateTrafficControlTaskTraffic(taskId, request);
            int status = response.getStatusCode();
            if (status == 200) {
                // The counters count requests, not rows, so a batch of 100 rows adds 1.
                sendSuccessCounter.inc();
            } else {
                logger.warn("http response status: " + status);
                sendErrorCounter.inc();
            }
        } catch (TeaException err) {
            // Bad-request and auth statuses fail the write. Other service errors are only logged
            // and counted, and the rows of that batch are not resent.
            if (err.statusCode == 400 || err.statusCode == 401 || err.statusCode == 403) {
                logger.warn("invalid response status: " + err.statusCode);
                throw new IOException("invalid response status code: " + err.statusCode);
            } else {
                sendErrorCounter.inc();
                logger.error(err.getMessage());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Any other exception also fails the write, wrapped as an IOException.
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public void flush(boolean endOfInput) throws IOException {
        // Flink calls this before checkpoints and at end of input. Everything queued is sent
        // regardless of age, so rows buffered before a checkpoint go out before it completes.
        if (batchSize <= 0) {
            return;
        }
        List<UpdateTrafficControlTaskTrafficRequest.UpdateTrafficControlTaskTrafficRequestTraffics> toSend = null;
        synchronized (flushLock) {
            if (closed) {
                return;
            }
            if (queue != null && !queue.isEmpty()) {
                toSend = drainQueueUnsafe();
            }
        }
        if (toSend != null && !toSend.isEmpty()) {
            sendRequest(toSend);
        }
    }

    @Override
    public void close() throws Exception {
        if (flushFuture != null) {
            // The timer is stopped first so no timeout mail runs alongside the final flush.
            flushFuture.cancel(false);
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        // Rows still queued are sent first. Setting closed under the lock then makes later write,
        // timer and flush calls return without queueing or draining.
        flush(true);
        synchronized (flushLock) {
            closed = true;
        }
    }
}
