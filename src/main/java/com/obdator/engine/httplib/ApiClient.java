package com.obdator.engine.httplib;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

/**
 * Builds and runs the calls of the generated API classes against one base path.
 */
public class ApiClient {
    private final String basePath;
    private final InterceptableClient httpClient;
    private final Gson gson = new Gson();

    public ApiClient(String basePath, OkHttpClient client) {
        this.basePath = basePath;
        this.httpClient = new InterceptableClient(client);
    }

    public String getBasePath() {
        return basePath;
    }

    /** The client of this API; its interceptor lists may be added to (an OkHttp 3 client's own lists are not). */
    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public String parameterToString(Object param) {
        if (param == null) {
            return "";
        } else if (param instanceof Collection) {
            List<String> values = new ArrayList<String>();
            for (Object o : (Collection<?>) param) {
                values.add(String.valueOf(o));
            }
            return ArrayJoiner.INSTANCE.join(values.toArray(new String[0]), ",");
        }
        return String.valueOf(param);
    }

    private static boolean isJsonMime(String mime) {
        return mime != null && (mime.matches("(?i)^(application/json|[^;/ \t]+/[^;/ \t]+[+]json)[ \t]*(;.*)?$") || mime.equals("*/*"));
    }

    public String selectHeaderAccept(String[] accepts) {
        if (accepts.length == 0) {
            return null;
        }
        for (String accept : accepts) {
            if (isJsonMime(accept)) {
                return accept;
            }
        }
        return ArrayJoiner.INSTANCE.join(accepts, ",");
    }

    public String selectHeaderContentType(String[] contentTypes) {
        if (contentTypes.length == 0) {
            return "application/json";
        }
        for (String contentType : contentTypes) {
            if (isJsonMime(contentType)) {
                return contentType;
            }
        }
        return contentTypes[0];
    }

    /**
     * The entries "Accept" and "Content-Type" of params go out as headers, all others as query parameters.
     */
    public Call buildCall(String path, String method, List<PinHeaders> pinHeaders, List<PinHeaders> reportPinHeaders, Object body, Map<String, String> params, Map<String, Object> formParams, String[] authNames, ProgressRequestBody.ProgressListener progressListener) throws HttpStatusException {
        HttpUrl url = HttpUrl.parse(basePath + path);
        if (url == null) {
            throw new HttpStatusException("Invalid URL: " + basePath + path);
        }
        HttpUrl.Builder urlBuilder = url.newBuilder();
        Request.Builder builder = new Request.Builder();
        String contentType = "application/json";
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if ("Accept".equals(param.getKey())) {
                    builder.header("Accept", param.getValue());
                } else if ("Content-Type".equals(param.getKey())) {
                    contentType = param.getValue();
                } else {
                    urlBuilder.addQueryParameter(param.getKey(), param.getValue());
                }
            }
        }
        if (pinHeaders != null) {
            for (PinHeaders pin : pinHeaders) {
                builder.addHeader("Public-Key-Pins", pin.getPin());
            }
        }
        if (reportPinHeaders != null) {
            for (PinHeaders pin : reportPinHeaders) {
                builder.addHeader("Public-Key-Pins-Report-Only", pin.getPin());
            }
        }

        RequestBody requestBody = null;
        if (formParams != null && !formParams.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, Object> param : formParams.entrySet()) {
                form.add(param.getKey(), parameterToString(param.getValue()));
            }
            requestBody = form.build();
        } else if (body != null) {
            requestBody = RequestBody.create(MediaType.parse(contentType), gson.toJson(body));
        } else if (HttpMethod.requiresRequestBody(method)) {
            requestBody = RequestBody.create(MediaType.parse(contentType), "");
        }
        if (requestBody != null && progressListener != null) {
            requestBody = new ProgressRequestBody(requestBody, progressListener);
        }
        builder.url(urlBuilder.build()).method(method, requestBody);
        return httpClient.newCall(builder.build());
    }

    public <T> ApiResponse<T> execute(Call call) throws HttpStatusException {
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                throw new HttpStatusException(response.code(), response.message());
            }
            return new ApiResponse<T>(response.code(), response.headers().toMultimap(), null);
        } catch (IOException e) {
            throw new HttpStatusException(e.toString());
        }
    }

    /** An OkHttpClient whose interceptor lists can be added to; each call runs on a client built with them. */
    static class InterceptableClient extends OkHttpClient {
        private final OkHttpClient delegate;
        private final List<Interceptor> interceptors;
        private final List<Interceptor> networkInterceptors;

        InterceptableClient(OkHttpClient delegate) {
            this.delegate = delegate;
            this.interceptors = new ArrayList<Interceptor>(delegate.interceptors());
            this.networkInterceptors = new ArrayList<Interceptor>(delegate.networkInterceptors());
        }

        @Override
        public List<Interceptor> interceptors() {
            return interceptors;
        }

        @Override
        public List<Interceptor> networkInterceptors() {
            return networkInterceptors;
        }

        @Override
        public Call newCall(Request request) {
            OkHttpClient.Builder builder = delegate.newBuilder();
            builder.interceptors().clear();
            builder.interceptors().addAll(interceptors);
            builder.networkInterceptors().clear();
            builder.networkInterceptors().addAll(networkInterceptors);
            return builder.build().newCall(request);
        }
    }
}
