package com.aliyun.connectors.http;

/**
 * One lookup key: the name of the column it is joined on and its value as text.
 */
public class LookupArg {
    private final String argName;
    private final String argValue;

    public LookupArg(String argName, String argValue) {
        this.argName = argName;
        this.argValue = argValue;
    }

    public String getArgName() {
        return argName;
    }

    public String getArgValue() {
        return argValue;
    }
}
