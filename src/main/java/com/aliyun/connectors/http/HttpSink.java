/*
 * Turns each incoming row into a JSON object keyed by the row type's field names and sends it as
 * the body of an HTTP POST or PUT to one configured URL. Rows go either one per request or as a
 * JSON array of buffered rows. The constructor reads the endpoint, headers and batching limits
 * from the options. open must run before invoke: it fills the field names, checks the method,
 * registers the two counters and creates a client if none is set. invoke buffers or sends rows,
 * sendRequest performs every request, and close sends whatever is still buffered before closing
 * the client.
 */
package com.aliyun.connectors.http;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.utils.Options;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;

import org.apache.commons.io.IOUtils;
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
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class HttpSink extends RichSinkFunction<RowData> {
    private static final Logger logger = Logger.getLogger(HttpSink.class);
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so it is null after the sink is deserialized; open and sendRequest both build one
     * from the options when it is null.
     */
    private transient CloseableHttpClient client;
    private final DynamicTableSink.DataStructureConverter converter;
    private final ReadableConfig options;
    private final Map<String, String> headers;
    private final String endpoint;
    private final DataType type;
    private List<String> fieldNames;
    private String insertMethod;
    private final int batchSize;
    private final int batchTimeout;
    /**
     * Created only when batchSize is greater than zero; without batching it stays null and invoke
     * never touches it.
     */
    private Queue<JSONObject> queue;
    private transient Counter sendErrorCounter;
    private transient Counter sendSuccessCounter;
    /**
     * Time the first row entered an empty queue. The timeout is measured from it, and it is
     * checked only when a new row arrives, because nothing in this class runs on a timer.
     */
    private long lastSendTime = 0;

    public HttpSink(
            CloseableHttpClient client,
            DynamicTableSink.DataStructureConverter converter,
            ReadableConfig options,
            DataType type) {
        this.client = client;
        this.converter = converter;
        this.options = options;
        this.type = type;
        this.endpoint = options.get(Options.URL);
        this.headers = Options.getHttpHeaders(options);
        // The buffer size option wins over the factory's batch size option; with neither set,
        // batchSize is 0 and each row is sent on its own.
        Optional<Integer> bufferSize = options.getOptional(Options.BufferSize);
        if (bufferSize.isPresent()) {
            this.batchSize = bufferSize.get();
        } else {
            Optional<Integer> batch = options.getOptional(HttpTableSinkFactory.BatchSize);
            this.batchSize = batch.orElse(0);
        }
        if (this.batchSize > 0) {
            this.queue = new LinkedList<>();
        }

        // Same precedence for the timeout, which is compared with a difference of
        // currentTimeMillis values, so it is in milliseconds. With 0, the elapsed time is never
        // below it, so each buffered row goes out alone.
        Optional<Integer> bufferInterval = options.getOptional(Options.BufferInterval);
        if (bufferInterval.isPresent()) {
            this.batchTimeout = bufferInterval.get();
        } else {
            Optional<Integer> batchTime = options.getOptional(HttpTableSinkFactory.BatchTimeout);
            this.batchTimeout = batchTime.orElse(0);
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

        // Case is ignored, so "post" becomes POST; any other method makes open fail with an
        // IOException.
        String method = options.get(HttpTableSinkFactory.InsertMethod);
        this.insertMethod = method.toUpperCase(Locale.ROOT);
        if (!this.insertMethod.equals("POST") && !this.insertMethod.equals("PUT")) {
            throw new IOException("Unsupported insert method: " + this.insertMethod);
        }

        RuntimeContext ctx = getRuntimeContext();
        MetricGroup metric = ctx.getMetricGroup().addGroup("http-sink");
        this.sendErrorCounter = metric.counter("numRecordsSendErrors");
        this.sendSuccessCounter = metric.counter("numRecordsSendSuccess");

        // Keeps a client passed to the constructor if it is still set, otherwise builds one from
        // the same options.
        if (this.client == null) {
            this.client = HttpClientFactory.create(options);
        }
    }

    @Override
    public void close() throws IOException {
        // Rows still buffered go out as a last batch before the client is closed.
        if (this.queue != null && !this.queue.isEmpty()) {
            JSONArray array = new JSONArray(this.queue);
            this.queue.clear();
            sendRequest(array.toJSONString(), array.size());
        }
        if (this.client != null) {
            this.client.close();
        }
    }

    /**
     * Maps fields by position: field i of the converted Row is stored under the i-th name from the
     * row type, so the converter must yield a Row in the same field order.
     */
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
    public void invoke(RowData rowData, SinkFunction.Context context) throws IOException {
        JSONObject json = toJSONObject(rowData);
        String body;
        int records = 1;
        // Example with batchSize 5 and timeout 1000: rows at 0 ms and 200 ms are held. A row at
        // 1500 ms leaves the queue at 3, below 5, but 1500 - 0 is at least 1000, so all three are
        // sent together.
        if (this.batchSize > 0) {
            if (this.queue.isEmpty()) {
                this.lastSendTime = System.currentTimeMillis();
            }
            this.queue.add(json);
            if (this.queue.size() < this.batchSize) {
                if (System.currentTimeMillis() - this.lastSendTime < this.batchTimeout) {
                    return;
                }
            }

            // Drains the whole queue into one array, leaving it empty so the next row restarts the
            // timer.
            JSONArray array = new JSONArray(this.batchSize);
            do {
                array.add(this.queue.poll());
            } while (!this.queue.isEmpty());
            body = array.toJSONString();
            records = array.size();
        } else {
            body = json.toJSONString();
        }
        sendRequest(body, records);
    }

    /**
     * Returns the HTTP status; records is the number of rows the body carries and is what a
     * success adds to the counter.
     */
    private int sendRequest(String params, int records) throws IOException {
        HttpEntityEnclosingRequestBase request;
        if ("PUT".equals(this.insertMethod)) {
            request = new HttpPut(this.endpoint);
        } else {
            request = new HttpPost(this.endpoint);
        }

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            request.addHeader(entry.getKey(), entry.getValue());
        }

        if (params != null) {
            StringEntity stringEntity = new StringEntity(params, "UTF-8");
            stringEntity.setContentEncoding("UTF-8");
            request.setEntity(stringEntity);
            // The success counter counts rows, so bodies are logged only until about 100 rows have
            // gone through, which limits log volume.
            if (this.sendSuccessCounter.getCount() <= 100) {
                logger.info("sink content:" + params);
            }
        }

        CloseableHttpResponse response = null;
        try {
            if (this.client == null) {
                this.client = HttpClientFactory.create(this.options);
            }
            response = this.client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            // Any 2xx status counts as success. Other statuses are logged with the response text
            // and counted as one error, however many rows the body held, and do not throw.
            if (status >= 200 && status < 300) {
                // Adds the number of rows the request carried.
                this.sendSuccessCounter.inc(records);
            } else {
                HttpEntity entity = response.getEntity();
                String msg = "";
                if (entity != null) {
                    msg = EntityUtils.toString(entity);
                }
                logger.warn("http response status: " + status + ", msg=" + msg + ", request body: " + params);
                this.sendErrorCounter.inc();
            }
            // Returns the HTTP status. A request that threw an IOException counts an error and fails
            // the caller.
            return status;
        } catch (IOException e) {
            this.sendErrorCounter.inc();
            throw e;
        } finally {
            // Releases the response on every path, including non-2xx and failed reads.
            IOUtils.closeQuietly(response);
        }
    }
}
