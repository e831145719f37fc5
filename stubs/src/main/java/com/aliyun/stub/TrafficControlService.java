// Stand-in for the cloud traffic-control service that the pairecservice client talks to: a small
// HTTP server on 127.0.0.1 that serves the tasks of a JSON file and records the traffic sent to
// them. See stubs/ in the README.
//
// GET  /tasks/{taskId}           the task with its targets; an unknown task gives 404
// POST /tasks/{taskId}/traffics  records each traffic of the body's "traffics" and answers 200;
//                                an unknown task gives 404, a target id not of that task 400
package com.aliyun.stub;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrafficControlService {
    private final HttpServer server;
    private final Map<String, JSONObject> tasks = new HashMap<>();
    private final List<JSONObject> traffics = new CopyOnWriteArrayList<>();

    public TrafficControlService(int port, Path tasksFile) throws IOException {
        for (Object task : JSON.parseArray(Files.readString(tasksFile))) {
            tasks.put(((JSONObject) task).getString("trafficControlTaskId"), (JSONObject) task);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tasks/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Every traffic that arrived, with the id of its task, in arrival order. */
    public List<JSONObject> traffics() {
        return traffics;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/tasks/".length()).split("/");
        JSONObject task = tasks.get(path[0]);
        String method = exchange.getRequestMethod();
        if (task == null) {
            answer(exchange, 404, "unknown task: " + path[0]);
        } else if (method.equals("GET") && path.length == 1) {
            answer(exchange, 200, task.toJSONString());
        } else if (method.equals("POST") && path.length == 2 && path[1].equals("traffics")) {
            try (InputStream in = exchange.getRequestBody()) {
                record(exchange, task, JSON.parseObject(in.readAllBytes()).getJSONArray("traffics"));
            }
        } else {
            answer(exchange, 404, "no such resource");
        }
    }

    private void record(HttpExchange exchange, JSONObject task, JSONArray sent) throws IOException {
        JSONArray targets = task.getJSONArray("trafficControlTargets");
        for (int i = 0; i < sent.size(); i++) {
            String targetId = sent.getJSONObject(i).getString("trafficControlTargetId");
            boolean known = targets.stream().anyMatch(t -> ((JSONObject) t).getString("trafficControlTargetId").equals(targetId));
            if (!known) {
                answer(exchange, 400, "target " + targetId + " is not a target of task " + task.getString("trafficControlTaskId"));
                return;
            }
        }
        for (int i = 0; i < sent.size(); i++) {
            JSONObject traffic = sent.getJSONObject(i);
            traffic.put("trafficControlTaskId", task.getString("trafficControlTaskId"));
            System.out.println(traffic.toJSONString());
            traffics.add(traffic);
        }
        answer(exchange, 200, "{}");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: the port (0 takes a free one) and the tasks file. */
    public static void main(String[] args) throws IOException {
        TrafficControlService service = new TrafficControlService(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("traffic-control stand-in service on 127.0.0.1:" + service.port());
    }
}
