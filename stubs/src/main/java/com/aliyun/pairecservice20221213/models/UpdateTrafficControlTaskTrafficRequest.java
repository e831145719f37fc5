// Stand-in model of the traffic-control client: the traffic sent for a task. See stubs/ in the
// README.
package com.aliyun.pairecservice20221213.models;

import java.util.List;

public class UpdateTrafficControlTaskTrafficRequest {
    public String instanceId;
    public String environment;
    public List<UpdateTrafficControlTaskTrafficRequestTraffics> traffics;

    public UpdateTrafficControlTaskTrafficRequest setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public UpdateTrafficControlTaskTrafficRequest setEnvironment(String environment) {
        this.environment = environment;
        return this;
    }

    public UpdateTrafficControlTaskTrafficRequest setTraffics(List<UpdateTrafficControlTaskTrafficRequestTraffics> traffics) {
        this.traffics = traffics;
        return this;
    }

    public static class UpdateTrafficControlTaskTrafficRequestTraffics {
        public String trafficControlTargetId;
        public String recordTime;
        public String itemOrExperimentId;
        public Long trafficControlTargetTraffic;
        public Double trafficControlTargetAimTraffic;
        public Long trafficControlTaskTraffic;

        public UpdateTrafficControlTaskTrafficRequestTraffics setTrafficControlTargetId(String trafficControlTargetId) {
            this.trafficControlTargetId = trafficControlTargetId;
            return this;
        }

        public UpdateTrafficControlTaskTrafficRequestTraffics setRecordTime(String recordTime) {
            this.recordTime = recordTime;
            return this;
        }

        public UpdateTrafficControlTaskTrafficRequestTraffics setItemOrExperimentId(String itemOrExperimentId) {
            this.itemOrExperimentId = itemOrExperimentId;
            return this;
        }

        public UpdateTrafficControlTaskTrafficRequestTraffics setTrafficControlTargetTraffic(Long trafficControlTargetTraffic) {
            this.trafficControlTargetTraffic = trafficControlTargetTraffic;
            return this;
        }

        public UpdateTrafficControlTaskTrafficRequestTraffics setTrafficControlTargetAimTraffic(Double trafficControlTargetAimTraffic) {
            this.trafficControlTargetAimTraffic = trafficControlTargetAimTraffic;
            return this;
        }

        public UpdateTrafficControlTaskTrafficRequestTraffics setTrafficControlTaskTraffic(Long trafficControlTaskTraffic) {
            this.trafficControlTaskTraffic = trafficControlTaskTraffic;
            return this;
        }
    }
}
