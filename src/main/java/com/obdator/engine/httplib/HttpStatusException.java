package com.obdator.engine.httplib;

public class HttpStatusException extends Exception {
    private final int statusCode;

    public HttpStatusException(String message) {
        this(0, message);
    }

    public HttpStatusException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
