/*
 * Converts each row into a JSON object keyed by the row type's field names, copies fixed keys of
 * it into one traffic entry, and sends entries to the traffic control service as an update for one
 * task id. With batchSize of zero or less, every row is sent alone. Otherwise rows queue under
 * flushLock and are drained either by invoke, once the queue reaches batchSize, or by a background
 * thread, once the oldest buffered row has waited batchTimeout milliseconds. Either way the
 * network call is made outside the lock. A failure on the background thread is stored and rethrown
 * by the next invoke or by close. close stops buffering, waits for the background thread, then
 * sends what is left.
 */
package com.aliyun.connectors.pairec;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.pairecservice20221213.Client;
import com.aliyun.pairecservice20221213.models.UpdateTrafficControlTaskTrafficRequest;
import com.aliyun.pairecservice20221213.models.UpdateTrafficControlTaskTrafficResponse;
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

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.metrics.Counter;
import org.apache.flink.metrics.MetricGroup;
import org.apache.flink.streaming.api.functions.sink.RichSinkFunction;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.types.Row;
import org.apache.log4j.Logger;

@Deprecated
public class PaiRecSink extends RichSinkFunction<RowData> {

    private static final Logger logger = Logger.getLogger(PaiRecSink.class);
    private static final long serialVersionUID = 1L;
    private final DataType type;
    /**
     * Zero or less disables both the queue and the background thread.
     */
    private final int batchSize;
    private final int batchTimeout;
    /**
     * Required: the constructor throws when neither task id option is set.
     */
    private final String taskId;
    private final ReadableConfig options;
    private transient List<String> fieldNames;
    private final DynamicTableSink.DataStructureConverter converter;
    private transient Client client;
    private transient Counter sendErrorCounter;
    private transient Counter sendSuccessCounter;
    /**
     * Shared by the task thread and the flush thread; it is read and changed only while holding
     * flushLock.
     */
    private transient Queue<JSONObject> queue;
    private transient Object flushLock;
    private transient ScheduledExecutorService scheduler;
    private transient ScheduledFuture<?> flushFuture;
    /**
     * Set under flushLock in close; once true, invoke drops incoming rows and flush runs do
     * nothing.
     */
    private transient volatile boolean closed = false;
    // Set by the flush thread when a timed send fails; the task thread rethrows it.
    private transient volatile Throwable flushError;

    /**
     * Read and written only under flushLock. It is 0 after a drain, and reset when a row enters an
     * empty queue, so a 0 is never compared with the timeout because flushOnTimeout returns early
     * on an empty queue.
     */
    private transient long lastSendTime = 0;

    public PaiRecSink(
            DynamicTableSink.DataStructureConverter converter,
            ReadableConfig options,
            DataType type) {
        this.converter = converter;
        this.options = options;
        this.type = type;

        // Unset buffer options fall back to the defaults declared on the options themselves.
        Optional<Integer> bufferSize = options.getOptional(Options.BufferSize);
        this.batchSize = bufferSize.orElse(Options.BufferSize.defaultValue());
        Optional<Integer> bufferInterval = options.getOptional(Options.BufferInterval);
        this.batchTimeout = bufferInterval.orElse(Options.BufferInterval.defaultValue());

        // Options.TaskId takes precedence over the factory's traffic control task id key.
        Optional<String> taskIdOption = options.getOptional(Options.TaskId);
        if (taskIdOption.isPresent()) {
            this.taskId = taskIdOption.get();
        } else {
            Optional<String> option = options.getOptional(PaiRecTableSinkFactory.TrafficControlTaskId);
            if (option.isPresent()) {
                this.taskId = option.get();
            } else {
                String msg = "option `" + Options.TaskId.key() + "` must be set";
                logger.fatal(msg);
                throw new RuntimeException(msg);
            }
        }
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        super.open(parameters);

        RowType logicalType = (RowType) type.getLogicalType();
        this.fieldNames = new ArrayList<>();
        List<RowType.RowField> rowFields = logicalType.getFields();
        for (RowType.RowField field : rowFields) {
            this.fieldNames.add(field.getName());
        }

        RuntimeContext ctx = getRuntimeContext();
        MetricGroup metric = ctx.getMetricGroup().addGroup("traffic-ctrl-sink");
        this.sendErrorCounter = metric.counter("numRecordsSendErrors");
        this.sendSuccessCounter = metric.counter("numRecordsSendSuccess");
        this.flushLock = new Object();

        this.client = PaiRecClientFactory.create(options);

        if (this.batchSize > 0) {
            this.queue = new LinkedList<>();
            this.lastSendTime = System.currentTimeMillis();

            // Daemon thread named after the subtask index, so it does not keep the JVM alive on
            // its own.
            this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "pairec-sink-flush-" + ctx.getIndexOfThisSubtask());
                t.setDaemon(true);
                return t;
            });

            // Polls at half the timeout, clamped to 10..100 ms: a timeout of 1000 gives 100, 60
            // gives 30, and 0 gives 10. A partial batch therefore leaves at most one period, plus
            // send time, after its timeout expires.
            long periodMs = Math.max(10, Math.min(100, this.batchTimeout / 2));
            this.flushFuture = this.scheduler.scheduleAtFixedRate(() -> {
                // Catching every Throwable keeps the schedule running, since a periodic task that
                // throws is not run again; the error is handed to the task thread instead.
                try {
                    flushOnTimeout();
                } catch (Throwable t) {
                    logger.error("flushOnTimeout failed", t);
                    this.flushError = t;
                }
            }, periodMs, periodMs, TimeUnit.MILLISECONDS);
        }
    }

    private JSONObject toJSONObject(RowData rowData) {
        Row data = (Row) converter.toExternal(rowData);
        assert data != null;
        JSONObject json = new JSONObject();
        int colNum = this.fieldNames.size();
        for (int i = 0; i < colNum; i++) {
            String name = this.fieldNames.get(i);
            json.put(name, data.getField(i));
        }

        return json;
    }

    @Override
    public void invoke(RowData rowData, SinkFunction.Context context) throws Exception {
        // flushError is never cleared, so after one background failure every later invoke throws.
        checkFlushError();
        if (this.batchSize <= 0) {
            // One request per row; no lock is needed because no queue or flush thread exists in
            // this mode.
            sendRequest(Collections.singletonList(toRequest(toJSONObject(rowData))));
            return;
        }

        List<UpdateTrafficControlTaskTrafficRequest.UpdateTrafficControlTaskTrafficRequestTraffics> toSend = null;
        synchronized (this.flushLock) {
            if (closed) {
                return;
            }
            // The timer starts when a row enters an empty queue. Example with timeout 1000: rows
            // arrive at 0 ms and 400 ms, and the first flush check at or after 1000 ms sends both.
            if (this.queue.isEmpty()) {
                this.lastSendTime = System.currentTimeMillis();
            }
            this.queue.add(toJSONObject(rowData));
            // Draining under the lock hands the full batch to this thread alone, so the flush
            // thread cannot send the same rows.
            if (this.queue.size() >= this.batchSize) {
                toSend = drainQueueUnsafe();
                this.lastSendTime = 0;
            }
        }

        // do network outside of lock
        if (toSend != null && !toSend.isEmpty()) {
            sendRequest(toSend);
        }
    }

    private void flushOnTimeout() throws Exception {
        if (this.batchSize <= 0) {
            return;
        }

        List<UpdateTrafficControlTaskTrafficRequest.UpdateTrafficControlTaskTrafficRequestTraffics> toSend = null;
        synchronized (this.flushLock) {
            if (closed) {
                return;
            }
            if (this.queue.isEmpty()) {
                return;
            }
            long now = System.currentTimeMillis();
            if (now - this.lastSendTime >= this.batchTimeout) {
                toSend = drainQueueUnsafe();
                this.lastSendTime = 0;
            }
        }

        if (toSend != null && !toSend.isEmpty()) {
            sendRequest(toSend);
        }
    }

    /**
     * The caller must hold flushLock; this empties the queue in insertion order.
     */
    private List<UpdateTrafficControlTaskTrafficRequest.UpdateTrafficControlTaskTrafficRequestTraffics> drainQueueUnsafe() {
        List<UpdateTrafficControlTaskTrafficRequest.UpdateTrafficControlTaskTrafficRequestTraffics> traffics = new ArrayList<>(this.queue.size());
        JSONObject params;
        while ((params = this.queue.poll()) != null) {
            traffics.add(toRequest(params));
        }
        return traffics;
    }

    /**
     * Reads six fixed keys (target_id, record_time, item_or_exp_id, target_traffic,
     * target_aim_traffic, task_traffic); columns with other names do not reach the request.
     */
    private UpdateTrafficControlTaskTrafficRequest.UpdateTrafficControlTaskTrafficRequestTraffics toRequest(JSONObject params) {
        UpdateTrafficControlTaskTrafficRequest.UpdateTrafficControlTaskTrafficRequestTraffics traffic = new UpdateTrafficControlTaskTrafficRequest.UpdateTrafficControlTaskTrafficRequestTraffics();
        traffic.setTrafficControlTargetId(params.getString("target_id"));
        traffic.setRecordTime(params.getString("record_time"));
        traffic.setItemOrExperimentId(params.getString("item_or_exp_id"));
        traffic.setTrafficControlTargetTraffic(params.getLong("target_traffic"));
        traffic.setTrafficControlTargetAimTraffic(params.getDouble("target_aim_traffic"));
        traffic.setTrafficControlTaskTraffic(params.getLong("task_traffic"));
        return traffic;
    }

    /**
     * Gets a request from PaiRecClientFactory.updateTaskTraffic on each call and attaches the
     * entries. Counters move by one per request, not per entry, and only status 200 counts as
     * success.
     */
    private void sendRequest(List<UpdateTrafficControlTaskTrafficRequest.UpdateTrafficControlTaskTrafficRequestTraffics> traffics) throws Exception {
        if (traffics == null || traffics.isEmpty()) {
            return;
        }
        UpdateTrafficControlTaskTrafficRequest request = PaiRecClientFactory.updateTaskTraffic(options);
        request.setTraffics(traffics);

        try {
            UpdateTrafficControlTaskTrafficResponse response
                = this.client.updateTrafficControlTaskTraffic(this.taskId, request);

            int status = response.getStatusCode();
            if (status == 200) {
                this.sendSuccessCounter.inc();
            } else {
                logger.warn("http response status: " + status);
                this.sendErrorCounter.inc();
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
            this.sendErrorCounter.inc();
        }
    }

    @Override
    public void close() throws Exception {
        // Stop new buffering and final flush to avoid data loss
        synchronized (this.flushLock) {
            // Flipping the flag under the lock means no invoke or flush run is part way through
            // adding or draining at that moment.
            this.closed = true;
        }
        if (this.flushFuture != null) {
            // Cancel stops future timer runs; a run in progress is awaited, so its batch is sent.
            this.flushFuture.cancel(false);
        }
        if (this.scheduler != null) {
            this.scheduler.shutdown();
            // Waits for a flush run that drained rows before closed was set to finish its send;
            // runs that start later see closed and return, leaving the remaining rows for the
            // drain below.
            this.scheduler.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        }
        List<UpdateTrafficControlTaskTrafficRequest.UpdateTrafficControlTaskTrafficRequestTraffics> toSend = null;
        synchronized (this.flushLock) {
            // queue is null when batching is off, which this check covers.
            if (this.batchSize > 0 && this.queue != null && !this.queue.isEmpty()) {
                toSend = drainQueueUnsafe();
            }
        }
        if (toSend != null && !toSend.isEmpty()) {
            try {
                sendRequest(toSend);
            } catch (Exception e) {
                logger.error("final flush in close failed", e);
                throw e;
            }
        }
        // A background failure is still reported even when the final send succeeded.
        checkFlushError();
        super.close();
    }

    private void checkFlushError() throws IOException {
        if (this.flushError != null) {
            throw new IOException("Flush failed in background thread", this.flushError);
        }
    }
}
