// Stand-in for the traffic-control OpenAPI client: sends JSON over plain HTTP to the stand-in
// service (com.aliyun.stub.TrafficControlService) at http://<endpoint>. See stubs/ in the README.
package com.aliyun.pairecservice20221213;

import com.alibaba.fastjson2.JSON;
import com.aliyun.pairecservice20221213.models.GetTrafficControlTaskRequest;
import com.aliyun.pairecservice20221213.models.GetTrafficControlTaskResponse;
import com.aliyun.pairecservice20221213.models.GetTrafficControlTaskResponseBody;
import com.aliyun.pairecservice20221213.models.UpdateTrafficControlTaskTrafficRequest;
import com.aliyun.pairecservice20221213.models.UpdateTrafficControlTaskTrafficResponse;
import com.aliyun.tea.TeaException;
import com.aliyun.teaopenapi.models.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Reads only the endpoint from Config, so the access key never reaches the service and every
 * request goes unsigned, whereas the real OpenAPI client signs each request with that key.
 */
public class Client {
    private final String endpoint;

    public Client(Config config) {
        this.endpoint = config.endpoint;
    }

    public GetTrafficControlTaskResponse getTrafficControlTask(String taskId, GetTrafficControlTaskRequest request) throws IOException {
        // A null field is sent as an empty parameter, such as environment=, whereas the real
        // client leaves unset fields out of the query.
        String query = "?instanceId=" + encode(request.instanceId) + "&environment=" + encode(request.environment)
                + "&controlTargetFilter=" + encode(request.controlTargetFilter) + "&version=" + encode(request.version);
        HttpURLConnection conn = send("GET", "/tasks/" + encode(taskId) + query, null);
        GetTrafficControlTaskResponse response = new GetTrafficControlTaskResponse();
        response.statusCode = conn.getResponseCode();
        try (InputStream in = conn.getInputStream()) {
            response.body = JSON.parseObject(in, GetTrafficControlTaskResponseBody.class);
        }
        return response;
    }

    public UpdateTrafficControlTaskTrafficResponse updateTrafficControlTaskTraffic(String taskId, UpdateTrafficControlTaskTrafficRequest request) throws IOException {
        HttpURLConnection conn = send("POST", "/tasks/" + encode(taskId) + "/traffics", JSON.toJSONString(request));
        UpdateTrafficControlTaskTrafficResponse response = new UpdateTrafficControlTaskTrafficResponse();
        response.statusCode = conn.getResponseCode();
        conn.getInputStream().close();
        return response;
    }

    /** Sends the request and throws a TeaException for an answer other than 2xx. */
    private HttpURLConnection send(String method, String path, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://" + endpoint + path).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        if (status < 200 || status >= 300) {
            InputStream in = conn.getErrorStream();
            String message = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            throw new TeaException("code: " + status + ", " + message, status);
        }
        return conn;
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
