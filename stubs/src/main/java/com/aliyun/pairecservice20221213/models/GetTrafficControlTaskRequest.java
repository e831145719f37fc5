// Stand-in model of the traffic-control client: the query of a task. See stubs/ in the README.
package com.aliyun.pairecservice20221213.models;

/**
 * Unlike the real model, it has no getters and does not extend TeaModel.
 */
public class GetTrafficControlTaskRequest {
    public String instanceId;
    public String environment;
    public String controlTargetFilter;
    public String version;

    public GetTrafficControlTaskRequest setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public GetTrafficControlTaskRequest setEnvironment(String environment) {
        this.environment = environment;
        return this;
    }

    public GetTrafficControlTaskRequest setControlTargetFilter(String controlTargetFilter) {
        this.controlTargetFilter = controlTargetFilter;
        return this;
    }

    public GetTrafficControlTaskRequest setVersion(String version) {
        this.version = version;
        return this;
    }
}
