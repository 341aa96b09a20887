package com.obdator.engine.httplib;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Plain GET/POST with headers and timeouts; failures come out as the nested exception kinds.
 */
public class HttpClient {
    private final OkHttpClient client;

    public HttpClient() {
        this(10000, 10000);
    }

    public HttpClient(int connectTimeout, int readTimeout) {
        client = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .build();
    }

    public Response get(String url, Map<String, String> headers) throws HttpResponseException, HttpIoException, HttpProtocolException, HttpSecurityException {
        return execute(request(url, headers).get().build());
    }

    public Response post(String url, Map<String, String> headers, String body) throws HttpResponseException, HttpIoException, HttpProtocolException, HttpSecurityException {
        String contentType = headers == null ? null : headers.get("Content-Type");
        MediaType mediaType = MediaType.parse(contentType != null ? contentType : "text/plain; charset=utf-8");
        return execute(request(url, headers).post(RequestBody.create(mediaType, body != null ? body : "")).build());
    }

    private Request.Builder request(String url, Map<String, String> headers) throws HttpProtocolException {
        Request.Builder builder = new Request.Builder();
        try {
            builder.url(url);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new HttpProtocolException("Bad URL: " + url, e);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        return builder;
    }

    private Response execute(Request request) throws HttpResponseException, HttpIoException, HttpProtocolException, HttpSecurityException {
        try (okhttp3.Response response = client.newCall(request).execute()) {
            String body = response.body() != null ? response.body().string() : null;
            if (!response.isSuccessful()) {
                throw new HttpResponseException(response.code(), "HTTP " + response.code() + " " + response.message(), body);
            }
            return new Response(response.code(), body);
        } catch (SSLException e) {
            throw new HttpSecurityException(e.getMessage(), e);
        } catch (ProtocolException e) {
            throw new HttpProtocolException(e.getMessage(), e);
        } catch (IOException e) {
            throw new HttpIoException(e.getMessage(), e);
        }
    }

    public static class Response {
        private final int statusCode;
        private final String body;

        public Response(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getBody() {
            return body;
        }

        public String getResponseBody() {
            return body;
        }
    }

    public static class RequestException extends Exception {
        public RequestException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class HttpIoException extends RequestException {
        public HttpIoException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class HttpProtocolException extends RequestException {
        public HttpProtocolException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class HttpSecurityException extends RequestException {
        public HttpSecurityException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class HttpRequestException extends RequestException {
        public HttpRequestException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class HttpResponseException extends HttpRequestException {
        private final int statusCode;
        private final String body;

        public HttpResponseException(int statusCode, String message, String body) {
            super(message, null);
            this.statusCode = statusCode;
            this.body = body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getBody() {
            return body;
        }
    }
}
