/*
 * Tests the ConditionMatch function both from Flink SQL and through direct calls to eval. A
 * condition is given either as a JSON list of field, option, value and type entries or as
 * expression text, followed by alternating field names and values. The cases fix how values are
 * quoted, how in-lists are parsed by type, which options go to Aviator as operators, and when
 * compiled text stays out of the cache.
 */
package com.aliyun.udf;

import static com.aliyun.FlinkTests.assertFailsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.FlinkTests;
import com.googlecode.aviator.AviatorEvaluator;

import java.util.Map;

import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.types.Row;
import org.apache.flink.util.CloseableIterator;
import org.junit.jupiter.api.Test;

class ConditionMatchTest {
    /**
     * Both conditions must hold: level equals 18, and age is one of 18, 19 or 20, so age 21 fails.
     */
    private static final String LEVEL_AND_AGE =
            "[{\"field\":\"level\",\"option\":\"=\",\"value\":\"18\",\"type\":\"INT32\"},"
                    + "{\"field\":\"age\",\"option\":\"in\",\"value\":\"18,19,20\",\"type\":\"INT32\"}]";

    private final ConditionMatch match = new ConditionMatch();

    private static String condition(String option, String value, String type) {
        return "[{\"field\":\"f\",\"option\":\"" + option + "\",\"value\":\"" + value + "\",\"type\":\"" + type + "\"}]";
    }

    @Test
    void matchesInFlinkSql() throws Exception {
        TableEnvironment tEnv = FlinkTests.tableEnv();
        tEnv.executeSql("CREATE FUNCTION condition_match AS 'com.aliyun.udf.ConditionMatch'");
        // Single quotes are doubled to escape them inside the SQL string literal.
        String json = LEVEL_AND_AGE.replace("'", "''");
        try (CloseableIterator<Row> it = tEnv.executeSql("SELECT "
                + "condition_match('" + json + "', '', 'level', 18, 'age', 19), "
                + "condition_match('" + json + "', '', 'level', 18, 'age', 21), "
                + "condition_match('', 'level > 3 && name == ''bob''', 'level', 5, 'name', 'bob'), "
                + "condition_match('', ' ', 'level', 5)").collect()) {
            // The third call has empty JSON and uses the expression text. The fourth has empty
            // JSON and a blank expression, so it is false.
            assertEquals(Row.of(true, false, true, false), it.next());
        }
        // The unsupported type is reported only when the query runs, which is why the test needs
        // await.
        assertFailsWith("Unsupported type: BOOL", () -> tEnv.executeSql(
                "SELECT condition_match('" + condition("in", "true", "BOOL") + "', '', 'f', true)").await());
    }

    @Test
    void equalsQuotesStringsOnly() {
        assertTrue(match.eval(condition("=", "bob", "STRING"), null, "f", "bob"));
        assertFalse(match.eval(condition("=", "bob", "STRING"), null, "f", "alice"));
        // A non-string type is compared unquoted, so the number 7 matches a long 7.
        assertTrue(match.eval(condition("=", "7", "INT64"), null, "f", 7L));
    }

    @Test
    void inParsesItsListByType() {
        assertTrue(match.eval(condition("in", "[a,b]", "string"), null, "f", "b"));
        // The space after the comma keeps " b" as its own value, so b does not match. Brackets or
        // parentheses around a list are accepted, and type names match in any case.
        assertFalse(match.eval(condition("in", "a, b", "STRING"), null, "f", "b"));
        assertTrue(match.eval(condition("in", "(5, 6)", "BIGINT"), null, "f", 6L));
        assertTrue(match.eval(condition("in", "1.5,2.5", "DOUBLE"), null, "f", 2.5));
        assertTrue(match.eval(condition("in", "1.5,2.5", "FLOAT"), null, "f", 1.5f));
        assertFalse(match.eval(condition("in", "1,2", "INT"), null, "f", 3));
        // Each list entry is parsed as a number of the given type, so x throws instead of being
        // skipped.
        assertThrows(NumberFormatException.class, () -> match.eval(condition("in", "1,x", "INT"), null, "f", 1));
    }

    @Test
    void otherOptionsAreAviatorOperators() {
        assertTrue(match.eval(condition(">=", "10", "INT"), null, "f", 10));
        // With STRING type, < compares text, and "8" sorts after "10", so the result is false.
        assertFalse(match.eval(condition("<", "10", "STRING"), null, "f", "8"));
    }

    @Test
    void textWithTheTimeIsNotCached() {
        // Clearing the cache first makes the size check count only what these two calls leave
        // behind.
        AviatorEvaluator.getInstance().clearExpressionCache();
        assertTrue(match.eval("f < ${current_time}", Map.of("f", 5)));
        assertTrue(match.eval(condition("<", "${current_time}", "INT64"), null, "f", 5L));
        // Both texts contain ${current_time}, and the cache must still be empty after them.
        assertEquals(0, AviatorEvaluator.getInstance().getExpressionCacheSize());
    }

    @Test
    void expressionWinsAndBlankInputIsFalse() {
        // An expression given beside malformed JSON is still evaluated.
        assertTrue(match.eval("[not json", "f == 1", "f", 1));
        assertFalse(match.eval(" ", null, "f", 1));
        // Blank JSON with a null expression, and null JSON with an empty expression, both give
        // false instead of an error.
        assertFalse(match.eval(null, "", "f", 1));
    }
}
