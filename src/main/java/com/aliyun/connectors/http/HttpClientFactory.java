/*
 * Builds an Apache HttpClient whose default request config carries three timeouts read from the
 * table options: waiting for a pooled connection, opening the connection, and waiting for data on
 * the socket.
 */
package com.aliyun.connectors.http;

import com.aliyun.utils.Options;

import org.apache.flink.configuration.ReadableConfig;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Builds the HTTP client of a sink, with the timeouts of its options.
 */
public class HttpClientFactory {

    public static CloseableHttpClient create(ReadableConfig options) {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(options.get(Options.ConnectionRequestTimeout))
                .setConnectTimeout(options.get(Options.ConnectionTimeout))
                .setSocketTimeout(options.get(Options.SocketTimeout))
                .build();
        // Making the config the client's default gives every request sent through this client
        // these timeouts.
        return HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
    }
}
