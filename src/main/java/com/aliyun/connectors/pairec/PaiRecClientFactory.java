/*
 * Turns a table's options into calls to the traffic-control service. create builds the SDK client
 * from the access key pair and endpoint. updateTaskTraffic starts an update request scoped to the
 * instance and environment. getTrafficControlTask uses the client that create returns to fetch one
 * task, with the same scope plus the lookup table's target filter and version.
 */
package com.aliyun.connectors.pairec;

import com.aliyun.pairecservice20221213.Client;
import com.aliyun.pairecservice20221213.models.GetTrafficControlTaskRequest;
import com.aliyun.pairecservice20221213.models.GetTrafficControlTaskResponse;
import com.aliyun.pairecservice20221213.models.UpdateTrafficControlTaskTrafficRequest;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.utils.Options;

import org.apache.flink.configuration.ReadableConfig;

/**
 * Builds the traffic-control client and its requests from a table's options.
 */
public class PaiRecClientFactory {

    public static Client create(ReadableConfig options) throws Exception {
        Config config = new Config()
                .setAccessKeyId(options.get(Options.AccessKeyId))
                .setAccessKeySecret(options.get(Options.AccessKeySecret))
                .setEndpoint(options.get(Options.Endpoint));
        // The Client constructor is declared to throw, so create passes Exception on to its
        // caller.
        return new Client(config);
    }

    /**
     * A new request for the instance and environment of the options; the caller attaches the
     * traffics.
     */
    public static UpdateTrafficControlTaskTrafficRequest updateTaskTraffic(ReadableConfig options) {
        return new UpdateTrafficControlTaskTrafficRequest()
                .setInstanceId(options.get(Options.InstanceId))
                .setEnvironment(options.get(Options.Environment));
    }

    public static GetTrafficControlTaskResponse getTrafficControlTask(ReadableConfig options, Client client, String taskId) throws Exception {
        GetTrafficControlTaskRequest request = new GetTrafficControlTaskRequest()
                .setInstanceId(options.get(Options.InstanceId))
                .setEnvironment(options.get(Options.Environment))
                .setControlTargetFilter(options.get(PaiRecLookupTableSourceFactory.ControlTargetFilter))
                .setVersion(options.get(PaiRecLookupTableSourceFactory.Version));
        // The task id is passed as its own argument, beside the request that carries the scope,
        // filter and version set above.
        return client.getTrafficControlTask(taskId, request);
    }
}
