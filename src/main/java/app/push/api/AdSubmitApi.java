package app.push.api;

import com.obdator.engine.httplib.ApiClient;

public class AdSubmitApi {

    private ApiClient client;

    public AdSubmitApi(ApiClient apiClient) {
        this.client = apiClient;
    }
}
