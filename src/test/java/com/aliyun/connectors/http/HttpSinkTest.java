/*
 * Runs the http-sink connector end to end against a JDK HttpServer bound to the loopback address.
 * Each test creates a table pointing at the server, inserts literal rows, waits for the job to end
 * and compares the requests the server recorded. The server is started fresh before each test and
 * stopped after it, and JUnit gives each test a new instance, so the list holds only that test's
 * requests.
 */
package com.aliyun.connectors.http;

import static com.aliyun.FlinkTests.assertFailsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aliyun.FlinkTests;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.flink.table.api.TableEnvironment;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpSinkTest {
    private HttpServer server;
    /** One line a request: method, the three headers the sink may send, body. */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which run reads back through getAddress to
        // build the url.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The handler runs on the server's own threads, which is why requests is a thread-safe
            // list. A header that was not sent is recorded as the word null.
            requests.add(exchange.getRequestMethod()
                    + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + exchange.getRequestHeaders().getFirst("Authorization")
                    + " " + exchange.getRequestHeaders().getFirst("Accept")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends status 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private void run(String options, String rows) throws Exception {
        TableEnvironment tEnv = FlinkTests.tableEnv();
        tEnv.executeSql("CREATE TABLE http_out (id INT, name STRING) WITH ('connector' = 'http-sink', "
                + "'url' = 'http://127.0.0.1:" + server.getAddress().getPort() + "/rows'" + options + ")");
        // await blocks until the insert job ends, so the requests have been recorded before the
        // assertions run.
        tEnv.executeSql("INSERT INTO http_out VALUES " + rows).await();
    }

    @Test
    void postsEachRowAsJsonObjectWithHeaders() throws Exception {
        run(", 'http.header.Authorization' = 'Bearer t', 'http.header.Accept' = 'application/json'",
                "(1, 'a'), (2, 'b')");
        assertEquals(List.of(
                "POST application/json Bearer t application/json {\"id\":1,\"name\":\"a\"}",
                "POST application/json Bearer t application/json {\"id\":2,\"name\":\"b\"}"), requests);
    }

    @Test
    void batchesRowsIntoArraysAndSendsTheRestAtEnd() throws Exception {
        // The batch timeout is far longer than the test, so only a full batch or the end of input
        // triggers a send. Rows 1 and 2 fill a batch of two, and row 3 goes out alone when the
        // input ends.
        run(", 'batch.size' = '2', 'batch.timeout' = '600000'", "(1, 'a'), (2, 'b'), (3, 'c')");
        assertEquals(List.of(
                "POST application/json null null [{\"id\":1,\"name\":\"a\"},{\"id\":2,\"name\":\"b\"}]",
                "POST application/json null null [{\"id\":3,\"name\":\"c\"}]"), requests);
    }

    @Test
    void insertMethodPutSendsPutAndOthersFail() throws Exception {
        run(", 'insert.method' = 'put'", "(1, 'a')");
        assertEquals(List.of("PUT application/json null null {\"id\":1,\"name\":\"a\"}"), requests);

        // Lower-case put is accepted and sent as PUT, while GET fails the job with this message.
        assertFailsWith("Unsupported insert method: GET", () -> run(", 'insert.method' = 'GET'", "(1, 'a')"));
    }

    @Test
    void failsWhenTheEndpointIsUnreachable() {
        // Stopping the server first leaves the port closed, so the connection attempt is refused.
        server.stop(0);
        assertFailsWith("Connection refused", () -> run("", "(1, 'a')"));
    }
}
