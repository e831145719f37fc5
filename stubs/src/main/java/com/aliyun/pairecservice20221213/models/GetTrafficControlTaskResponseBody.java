// Stand-in model of the traffic-control client: a task and its targets, as the service sends it.
// See stubs/ in the README.
package com.aliyun.pairecservice20221213.models;

import java.util.List;

public class GetTrafficControlTaskResponseBody {
    public String trafficControlTaskId;
    public List<TrafficControlTarget> trafficControlTargets;

    public static class TrafficControlTarget {
        public String trafficControlTargetId;
        public String event;
        public String status;
    }
}
