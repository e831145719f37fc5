/*
 * Declares the Flink ConfigOption keys read by a table connector. They cover the request URL,
 * three HTTP timeouts, the Accept, Content-Type and Authorization headers, lookup cache size and
 * lifetime, sink buffering, cloud access credentials, endpoint, instance, environment and a
 * traffic control task id. getHttpHeaders reads the three header options from a ReadableConfig and
 * returns them as a map keyed by HTTP header name.
 */
package com.aliyun.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.ReadableConfig;

public class Options {
    /**
     * With no default, reading this from a config that lacks it yields null, so callers that need
     * a URL have to check for it.
     */
    public static final ConfigOption<String> URL =
            ConfigOptions.key("url")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("http request url");

    /**
     * The three timeouts default to 35000, 35000 and 60000, and their descriptions give no unit.
     */
    public static final ConfigOption<Integer> ConnectionRequestTimeout =
            ConfigOptions.key("http.connection.request.timeout")
                    .intType()
                    .defaultValue(35000)
                    .withDescription("http connection request timeout");

    public static final ConfigOption<Integer> ConnectionTimeout =
            ConfigOptions.key("http.connection.timeout")
                    .intType()
                    .defaultValue(35000)
                    .withDescription("http connection timeout");

    public static final ConfigOption<Integer> SocketTimeout =
            ConfigOptions.key("http.socket.timeout")
                    .intType()
                    .defaultValue(60000)
                    .withDescription("http socket timeout");

    /**
     * Each header option's key is http.header. followed by the exact header name that
     * getHttpHeaders writes.
     */
    public static final ConfigOption<String> Accept =
            ConfigOptions.key("http.header.Accept")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("http header Accept");

    public static final ConfigOption<String> ContentType =
            ConfigOptions.key("http.header.Content-Type")
                    .stringType()
                    .defaultValue("application/json")
                    .withDescription("http header Content-Type");

    public static final ConfigOption<String> Authorization =
            ConfigOptions.key("http.header.Authorization")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("http header Authorization");

    /**
     * Defaults to 1000 rows. The description ties it to lookup.cache.ttl, which defaults to 30000
     * and whose description gives milliseconds.
     */
    public static final ConfigOption<Integer> LookupCacheMaxRows =
            ConfigOptions.key("lookup.cache.max-rows")
                    .intType()
                    .defaultValue(1000)
                    .withDescription(
                            "the max number of rows of lookup cache, over this value, the oldest rows will "
                                    + "be eliminated.cache.max-rows and cache ttl options must all be specified id any of them is "
                                    + "specified. cache is not enabled as default.");

    public static final ConfigOption<Integer> LookupCacheTtl =
            ConfigOptions.key("lookup.cache.ttl")
                    .intType()
                    .defaultValue(30000)
                    .withDescription("the cache time to live in milliseconds");

    /**
     * Defaults to 0 rows; the interval option below defaults to 50, in milliseconds per its
     * description.
     */
    public static final ConfigOption<Integer> BufferSize =
            ConfigOptions.key("sink.buffer-flush.max-rows")
                    .intType()
                    .defaultValue(0)
                    .withDescription("send http requests in batch model");

    public static final ConfigOption<Integer> BufferInterval =
            ConfigOptions.key("sink.buffer-flush.interval")
                    .intType()
                    .defaultValue(50)
                    .withDescription("max batching timeout in milliseconds");

    /**
     * This key and the four after it have no dotted prefix, unlike the other options, and are
     * spelled with capitals as written.
     */
    public static final ConfigOption<String> AccessKeyId =
            ConfigOptions.key("AccessKeyId")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("AccessKeyId");

    public static final ConfigOption<String> AccessKeySecret =
            ConfigOptions.key("AccessKeySecret")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("AccessKeySecret");

    public static final ConfigOption<String> Endpoint =
            ConfigOptions.key("Endpoint")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("Endpoint");

    public static final ConfigOption<String> InstanceId =
            ConfigOptions.key("InstanceId")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("InstanceId");

    public static final ConfigOption<String> Environment =
            ConfigOptions.key("Environment")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("Environment");

    /**
     * Unlike the four keys above it, this key uses a dotted lower-case form.
     */
    public static final ConfigOption<String> TaskId =
            ConfigOptions.key("traffic.control.task.id")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("traffic control task id");

    /**
     * Content-Type is always present because its option has a default, while Authorization and
     * Accept appear only when set. With only url configured the result is
     * {Content-Type=application/json}. Setting http.header.Accept to text/plain adds
     * Accept=text/plain.
     */
    public static Map<String, String>    getHttpHeaders(ReadableConfig options) {
        Map<String, String> headers = new HashMap<>();
        String contentType = options.get(Options.ContentType);
        headers.put("Content-Type", contentType);
        // getOptional is empty when the key is absent, so an unset header is left out rather than
        // added with a null value.
        Optional<String> auth = options.getOptional(Options.Authorization);
        auth.ifPresent(s -> headers.put("Authorization", s));
        Optional<String> acc = options.getOptional(Options.Accept);
        acc.ifPresent(s -> headers.put("Accept", s));

        return headers;
    }
}
