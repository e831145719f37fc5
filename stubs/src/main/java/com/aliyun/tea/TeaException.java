// Stand-in for the OpenAPI client's error: thrown by the stand-in Client for an answer other than
// 2xx, with the service's status code. See stubs/ in the README.
package com.aliyun.tea;

public class TeaException extends RuntimeException {
    public Integer statusCode;

    public TeaException(String message, Integer statusCode) {
        super(message);
        this.statusCode = statusCode;
    }
}
