package com.aliyun;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.CoreOptions;
import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.util.ExceptionUtils;
import org.junit.jupiter.api.function.Executable;

/** Flink's local execution for the tests, set up as conf/flink-conf.yaml sets up the start. */
public final class FlinkTests {

    public static TableEnvironment tableEnv() {
        Configuration conf = new Configuration();
        conf.set(CoreOptions.CHECK_LEAKED_CLASSLOADER, false);
        return TableEnvironment.create(EnvironmentSettings.newInstance().inStreamingMode().withConfiguration(conf).build());
    }

    /** Runs the statement and asserts that it fails with the message somewhere in its causes. */
    public static void assertFailsWith(String message, Executable statement) {
        Throwable error = assertThrows(Exception.class, statement);
        assertTrue(ExceptionUtils.findThrowableWithMessage(error, message).isPresent(), () -> ExceptionUtils.stringifyException(error));
    }
}
