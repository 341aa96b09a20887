package app.push.api;

import com.obdator.engine.httplib.ApiClient;

public class ClientHolderA {

    private ApiClient client;

    public ClientHolderA(ApiClient apiClient) {
        this.client = apiClient;
    }
}
