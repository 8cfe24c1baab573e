// Stand-in for OkGo 3's com.lzy.okgo.model.Response: body, HTTP status and message of a finished request.
package com.lzy.okgo.model;

public class Response<T> {
    private final T body;
    private final int code;
    private final String message;

    /** code is -1 when no HTTP reply came. */
    public Response(T body, int code, String message) {
        this.body = body;
        this.code = code;
        this.message = message;
    }

    public T body() {
        return body;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }
}
