// Stand-in model of the traffic-control client: the answer to sent traffic. See stubs/ in the
// README.
package com.aliyun.pairecservice20221213.models;

public class UpdateTrafficControlTaskTrafficResponse {
    public Integer statusCode;

    public Integer getStatusCode() {
        return statusCode;
    }
}
