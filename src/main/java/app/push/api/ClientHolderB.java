package app.push.api;

import com.obdator.engine.httplib.ApiClient;

public class ClientHolderB {

    private ApiClient client;

    public ClientHolderB(ApiClient apiClient) {
        this.client = apiClient;
    }
}
