// Stand-in model of the traffic-control client: the answer to a task query. See stubs/ in the
// README.
package com.aliyun.pairecservice20221213.models;

public class GetTrafficControlTaskResponse {
    public Integer statusCode;
    public GetTrafficControlTaskResponseBody body;
}
