package com.obdator.engine.httplib;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * ApiClient for one cloud service: the timeouts, cache and User-Agent of its config, and Public-Key-Pins learning
 * for the service's host.
 */
public class ServiceClient extends ApiClient {

    public ServiceClient(String baseUrl) {
        this(baseUrl, new HttpClientConfig());
    }

    public ServiceClient(String baseUrl, HttpClientConfig config) {
        super(baseUrl, buildClient(baseUrl, config));
    }

    private static OkHttpClient buildClient(String baseUrl, HttpClientConfig config) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(config.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(config.getReadTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(config.getWriteTimeout(), TimeUnit.MILLISECONDS)
                .cache(config.getCache());
        if (config.getUserAgent() != null && !config.getUserAgent().isEmpty()) {
            builder.addInterceptor(new UserAgentInterceptor(config.getUserAgent()));
        }
        HttpUrl url = HttpUrl.parse(baseUrl);
        if (url != null) {
            builder.addNetworkInterceptor(new PinningInterceptor(url.host()));
        }
        return builder.build();
    }

    public Call newCall(Request request) throws HttpStatusException {
        return getHttpClient().newCall(request);
    }
}
