/*
 * Evaluates a boolean condition with the Aviator expression engine for a Flink SQL scalar
 * function. One eval overload takes expression text and a variable map. The other builds that map
 * from alternating name and value arguments. It then either passes its expression text to the
 * first overload or, when that text is blank, joins a JSON array of field, option, type and value
 * rules into one expression with &&. Both replace ${current_time} with epoch seconds and skip the
 * engine's cache when that changed the text. removeOuterBrackets trims one bracket pair from 'in'
 * value lists, and main runs three sample checks.
 */
package com.aliyun.udf;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.Expression;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.flink.table.annotation.DataTypeHint;
import org.apache.flink.table.annotation.HintFlag;
import org.apache.flink.table.annotation.InputGroup;
import org.apache.flink.table.functions.ScalarFunction;
import org.apache.flink.util.StringUtils;

public class ConditionMatch extends ScalarFunction {
    /**
     * The expression must evaluate to a Boolean, or the cast fails. ${current_time} becomes whole
     * epoch seconds, so 61500 ms gives "61". Only text without that placeholder is cached, since
     * the substituted text changes every second.
     */
    public Boolean eval(String expression, @DataTypeHint(allowRawGlobally = HintFlag.TRUE) Map<String, Object> env) {
        long currentTime = System.currentTimeMillis() / 1000;
        String expr = expression.replace("${current_time}", String.valueOf(currentTime));
        return (Boolean) AviatorEvaluator.execute(expr, env, expr.equals(expression));
    }

    /**
     * Non-blank expression text wins over exprJson, and if both are blank the result is false.
     */
    public Boolean eval(String exprJson, String expression, @DataTypeHint(inputGroup = InputGroup.ANY) Object... keyValue) {
        Map<String, Object> env = new HashMap<>();
        // keyValue alternates between variable names and their values
        boolean isKey = true;
        String key = null;
        for (Object obj : keyValue) {
            if (isKey) {
                // A non-String in a name position throws ClassCastException; with an odd argument
                // count the last name gets no value.
                key = (String) obj;
            } else {
                // A later pair with the same name overwrites the earlier value, as can the
                // self-binding of a string value below.
                env.put(key, obj);
                // string values are also bound under their own text as a variable name
                if (obj instanceof String) {
                    env.put((String) obj, obj);
                }
            }
            isKey = !isKey;
        }

        if (!StringUtils.isNullOrWhitespaceOnly(expression)) {
            // Delegates to the Map overload, so exprJson is ignored here and that overload's
            // caching rule applies.
            return eval(expression, env);
        }

        if (StringUtils.isNullOrWhitespaceOnly(exprJson)) {
            return false;
        }

        JSONArray array = JSON.parseArray(exprJson);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.size(); i++) {
            if (i > 0) {
                sb.append(" && ");
            }
            JSONObject expr = array.getJSONObject(i);
            String field = expr.getString("field");
            String operator = expr.getString("option");
            // A missing "type" makes toUpperCase throw NullPointerException; upper-casing lets
            // "int32" match INT32.
            String type = expr.getString("type").toUpperCase();
            Object value = expr.get("value");
            // A missing "option" makes this String switch throw NullPointerException.
            switch (operator) {
                case "=":
                    // For {field: level, option: =, type: INT32, value: "18"} this builds
                    // level==18, because values of any type but STRING are appended unquoted.
                    sb.append(field).append("==");
                    if (type.equals("STRING")) {
                        // STRING values are wrapped in single quotes with inner quotes escaped, so
                        // O'Brien becomes 'O\'Brien'.
                        sb.append("'").append(String.valueOf(value).replace("'", "\\'")).append("'");
                    } else {
                        sb.append(value);
                    }
                    break;
                case "in":
                    // The list is bound in env under the field name plus Values_, so field age
                    // with "18,19,20" as INT32 gives include(ageValues_,age) with ageValues_ =
                    // [18, 19, 20]. Two 'in' rules on one field share that name, so the later list
                    // replaces the earlier one.
                    sb.append("include(").append(field).append("Values_,").append(field).append(')');
                    // A value such as "[1,2]" or "(1,2)" becomes "1,2" before splitting on commas.
                    String strValue = removeOuterBrackets(value.toString().trim());
                    String[] values = strValue.split(",");
                    switch (type) {
                        case "STRING":
                            // String elements are not trimmed, so "a, b" yields "a" and " b".
                            List<String> stringValues = Arrays.asList(values);
                            env.put(field + "Values_", stringValues);
                            break;
                        case "LONG":
                        case "BIGINT":
                        case "INT64":
                            List<Long> longValues =
                                    Arrays.stream(values).map(String::trim).map(Long::parseLong).collect(Collectors.toList());
                            env.put(field + "Values_", longValues);
                            break;
                        case "INT":
                        case "INT32":
                            List<Integer> intValues =
                                    Arrays.stream(values).map(String::trim).map(Integer::parseInt).collect(Collectors.toList());
                            env.put(field + "Values_", intValues);
                            break;
                        case "DOUBLE":
                            List<Double> doubleValues =
                                    Arrays.stream(values).map(String::trim).map(Double::parseDouble).collect(Collectors.toList());
                            env.put(field + "Values_", doubleValues);
                            break;
                        case "FLOAT":
                            List<Float> floatValues =
                                    Arrays.stream(values).map(String::trim).map(Float::parseFloat).collect(Collectors.toList());
                            env.put(field + "Values_", floatValues);
                            break;
                        default:
                            throw new RuntimeException("Unsupported type: " + type);
                    }
                    break;
                default:
                    // Any other option is copied as the operator, so {category, <, STRING, "10"}
                    // gives category<'10'.
                    sb.append(field).append(operator);
                    if (type.equals("STRING")) {
                        sb.append("'").append(String.valueOf(value).replace("'", "\\'")).append("'");
                    } else {
                        sb.append(value);
                    }
            }
        }
        // Rule values can also hold ${current_time}; a LONG value of ${current_time} is appended
        // unquoted and becomes the current epoch seconds here.
        long currentTime = System.currentTimeMillis() / 1000;
        String text = sb.toString();
        String expr = text.replace("${current_time}", String.valueOf(currentTime));
        // Each distinct text is compiled once and cached, unless the time substitution changed it:
        // that text changes every second and would fill the cache.
        Expression compiledExp = AviatorEvaluator.compile(expr, expr.equals(text));
        // env holds both the caller's bindings and any Values_ lists added while the text was
        // built.
        return (Boolean) compiledExp.execute(env);
    }

    @Override
    public boolean isDeterministic() {
        return true;
    }

    /**
     * Strips one matching pair of (), [] or {} from the ends. Null, text shorter than two
     * characters and unmatched ends such as "[1,2)" come back unchanged.
     */
    private String removeOuterBrackets(String s) {
        if (s == null || s.length() < 2) {
            return s;
        }

        char first = s.charAt(0);
        char last = s.charAt(s.length() - 1);

        if ((first == '(' && last == ')') ||
                (first == '[' && last == ']') ||
                (first == '{' && last == '}')) {
            return s.substring(1, s.length() - 1);
        }

        return s;
    }

    public static void main(String[] args) {
        // The first sample builds level==18 && include(ageValues_,age) and evaluates it with
        // level=18 and age=19.
        String exprJson = "[{\"field\":\"level\",\"option\":\"=\",\"value\":\"18\",\"type\":\"INT32\"}," +
                "{\"field\":\"age\",\"option\":\"in\",\"value\":\"18,19,20\",\"type\":\"INT32\"}]";
        ConditionMatch matcher = new ConditionMatch();
        System.out.println(matcher.eval(exprJson, null, "level", 18, "age", 19));


        exprJson = "[{\"option\":\"<\",\"field\":\"category\",\"type\":\"STRING\",\"value\":\"10\"}]";
        matcher = new ConditionMatch();
        System.out.println(matcher.eval(exprJson, null, "category", "8"));

        exprJson = "[{\"option\":\"=\",\"field\":\"user_id\",\"type\":\"STRING\",\"value\":\"a_id_fdwq57xm2br6pc8wsdjeaz\"}]";
        matcher = new ConditionMatch();
        // The null value is bound under user_id; since null is not a String, no self-binding is
        // added.
        System.out.println(matcher.eval(exprJson, null, "user_id", null));
    }
}
