/*
 * Flink lookup function that answers a join key by fetching a traffic-control task from the remote
 * service and returning its open targets as rows. On a cache miss, lookupByKeys pairs each key
 * value with its key name. pull then resolves task_id, target_id and event from those pairs,
 * fetches the task, filters its targets and deserializes the JSON body into RowData. open must run
 * first, because it builds the client, an optional Guava cache sized and aged from the lookup
 * options, and the counters lookupByKeys increments.
 */
package com.aliyun.connectors.pairec;

import com.alibaba.fastjson2.JSON;
import com.aliyun.connectors.http.LookupArg;
import com.aliyun.pairecservice20221213.Client;
import com.aliyun.pairecservice20221213.models.GetTrafficControlTaskResponse;
import com.aliyun.utils.ColumnData;
import com.aliyun.utils.JsonDeserializationSchema;
import com.aliyun.utils.Options;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.metrics.Counter;
import org.apache.flink.metrics.MetricGroup;
import org.apache.flink.shaded.guava30.com.google.common.cache.Cache;
import org.apache.flink.shaded.guava30.com.google.common.cache.CacheBuilder;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.table.functions.TableFunction;
import org.apache.log4j.Logger;

public class PaiRecTableLookupFunction extends TableFunction<RowData> {

    private static final Logger logger = Logger.getLogger(PaiRecTableLookupFunction.class);
    private static final long serialVersionUID = 1L;

    private final ReadableConfig options;
    private final JsonDeserializationSchema deserializer;
    private final String[] keyNames;

    /**
     * Transient members are not serialized with the function and are rebuilt in open on each task.
     */
    private transient Client client;
    private transient Cache<String, Collection<RowData>> cache;
    private transient Counter cacheHitCounter;
    private transient Counter cacheMissCounter;

    private transient Counter sendErrorCounter;
    private transient Counter sendSuccessCounter;

    public PaiRecTableLookupFunction(ReadableConfig options, String[] keyNames, ColumnData columnData) {
        this.options = options;
        this.keyNames = keyNames;
        this.deserializer = new JsonDeserializationSchema(columnData);
    }

    public void open(FunctionContext context) throws Exception {
        // The null checks make a repeated open on one instance keep the existing client, cache and
        // counters.
        synchronized (this) {
            if (this.client == null) {
                this.client = PaiRecClientFactory.create(this.options);
            }
            if (this.cache == null) {
                // 使用 getOptional 安全读取，避免类型转换异常；失败时使用默认值
                int cacheSize = 0;
                int cacheTime = 0;
                try {
                    Optional<Integer> lookupCacheSize = this.options.getOptional(Options.LookupCacheMaxRows);
                    Optional<Integer> lookupCacheTtl = this.options.getOptional(Options.LookupCacheTtl);
                    logger.info("getOptional LookupCacheMaxRows: " + lookupCacheSize + ", LookupCacheTtl: " + lookupCacheTtl);
                    if (lookupCacheSize.isPresent()) {
                        cacheSize = lookupCacheSize.get();
                    }
                    if (lookupCacheTtl.isPresent()) {
                        cacheTime = lookupCacheTtl.get();
                    }
                } catch (Exception e) {
                    logger.error("Failed to read cache config via getOptional: " + e.getMessage(), e);
                }

                // Fallback: 如果 getOptional 没有读到值，直接从 Configuration 读取
                if ((cacheSize <= 0 || cacheTime <= 0) && options instanceof Configuration) {
                    Configuration config = (Configuration) options;
                    cacheSize = config.getInteger(Options.LookupCacheMaxRows);
                    cacheTime = config.getInteger(Options.LookupCacheTtl);
                    logger.info("Fallback getString lookup.cache.max-rows: " + cacheSize + ", lookup.cache.ttl: " + cacheTime);
                }

                if (cacheSize > 0 && cacheTime > 0) {
                    CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder();
                    cacheBuilder.maximumSize(cacheSize);
                    // The TTL is in milliseconds, counted from insertion. For example, size 10000
                    // and ttl 60000 keep up to 10000 keys for one minute each.
                    cacheBuilder.expireAfterWrite(cacheTime, TimeUnit.MILLISECONDS);
                    this.cache = cacheBuilder.build();
                    String msg = String.format("lookup cache created, size: %d, ttl: %d ms", cacheSize, cacheTime);
                    logger.info(msg);
                } else {
                    String msg = String.format("WARNING: lookup cache NOT created! cacheSize=%d, cacheTime=%d, options type=%s",
                        cacheSize, cacheTime, options.getClass().getName());
                    logger.warn(msg);
                }
            }
            // A metric group is requested on every open, but each counter is registered only once.
            MetricGroup metric = context.getMetricGroup().addGroup("traffic-ctrl");
            if (this.sendErrorCounter == null) {
                this.sendErrorCounter = metric.counter("numRecordsSendErrors");
            }
            if (this.sendSuccessCounter == null) {
                this.sendSuccessCounter = metric.counter("numRecordsSendSuccess");
            }
            if (this.cacheHitCounter == null) {
                this.cacheHitCounter = metric.counter("lookupCacheHit");
            }
            if (this.cacheMissCounter == null) {
                this.cacheMissCounter = metric.counter("lookupCacheMiss");
            }
        }
    }

    public void close() throws IOException {
        if (this.cache != null) {
            // Only the cache is cleared; the client is left as is.
            this.cache.invalidateAll();
            this.cache.cleanUp();
        }
    }

    public void eval(Object... keys) throws Exception {
        // Every row found for the key is emitted to the join.
        this.lookupByKeys(keys).forEach(row -> {
            this.collect(row);
        });
    }

    private Collection<RowData> pull(List<LookupArg> lookupArgs) throws Exception {
        String taskId = null;
        String targetId = null;
        String event = null;
        for (LookupArg arg : lookupArgs) {
            // Args are matched by key name, and unknown names are ignored.
            switch (arg.getArgName()) {
                case "task_id":
                    taskId = arg.getArgValue();
                    break;
                case "target_id":
                    targetId = arg.getArgValue();
                    break;
                case "event":
                    event = arg.getArgValue();
                    break;
                default:
                    break;
            }
        }
        // If no key is named task_id, the first key's value becomes the task id. For example,
        // names (id, event) with values (t1, e1) give task t1 and event e1.
        if (taskId == null && !lookupArgs.isEmpty()) {
            taskId = lookupArgs.get(0).getArgValue();
        }
        if (taskId == null) {
            logger.error("PaiRecTableLookupFunction argument task_id is null");
            throw new IllegalArgumentException("task_id is required");
        }

        try {
            // The client is created lazily if open has not set it.
            if (null == this.client) {
                this.client = PaiRecClientFactory.create(this.options);
            }
            GetTrafficControlTaskResponse response = PaiRecClientFactory.getTrafficControlTask(this.options, this.client, taskId);

            // 过滤目标：status 必须是 Opened，并按 event 和 target_id 匹配
            final String finalEvent = event;
            final String finalTargetId = targetId;
            // A target is kept only if its status is Opened and, when given, its event and id
            // match. A null event or target_id skips that filter. The list is edited in place
            // before the status code is checked.
            response.body.trafficControlTargets.removeIf(t -> {
                if (!t.status.equals("Opened")) {
                    return true;
                }
                if (finalEvent != null && !finalEvent.equals(t.event)) {
                    return true;
                }
                if (finalTargetId != null) {
                    return !finalTargetId.equals(t.trafficControlTargetId);
                }
                return false;
            });

            // Only a 200 response is deserialized. Any other status is logged, counted as an error
            // and falls through to an empty result.
            if (response.statusCode == 200) {
                String body = JSON.toJSONString(response.body);
                return this.deserializer.deserialize(body);
            } else {
                logger.error("bad pairec lookup status:" + response.statusCode + ", with key:" + taskId);
                this.sendErrorCounter.inc();
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
        }

        return Collections.emptyList();
    }

    public Collection<RowData> lookupByKeys(Object[] keys) throws Exception {
        // 缓存 key 由 keys 中所有参数拼接而成
        String cacheKey = Arrays.stream(keys)
                .map(Object::toString)
                .collect(Collectors.joining("_"));

        // Keys are joined with underscores, so values (t1, e1) give cache key t1_e1.
        if (this.cache != null) {
            Collection<RowData> result = cache.getIfPresent(cacheKey);
            if (result != null) {
                this.cacheHitCounter.inc();
                return result;
            }

            // A miss is counted even when there is no cache, so then every lookup counts as a
            // miss.
            this.cacheMissCounter.inc();
        } else {
            this.cacheMissCounter.inc();
        }

        // pull 方法已经包含了强制必须存在 task_id 的校验
        List<LookupArg> lookupArgs = new ArrayList<>(keys.length);
        // keyNames must be at least as long as keys, since the i-th name labels the i-th value.
        for (int i = 0; i < keys.length; ++i) {
            lookupArgs.add(this.processKey(this.keyNames[i], keys[i]));
        }

        Collection<RowData> result = this.pull(lookupArgs);
        if (null != this.cache) {
            // Empty results are cached too, so a task with no open targets is not fetched again
            // until the TTL passes.
            this.cache.put(cacheKey, result);
        }

        if (!result.isEmpty()) {
            // Success counts lookups that returned at least one row, not the rows themselves.
            this.sendSuccessCounter.inc();
        }

        return result;
    }

    private LookupArg processKey(String keyName, Object key) {
        // Every key value is passed on in its string form.
        return new LookupArg(keyName, key.toString());
    }
}
