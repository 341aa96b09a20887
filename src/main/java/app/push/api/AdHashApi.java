package app.push.api;

import com.obdator.engine.httplib.ApiClient;

public class AdHashApi {

    private ApiClient client;

    public AdHashApi(ApiClient apiClient) {
        this.client = apiClient;
    }
}
