package app.push.api;

import com.obdator.engine.httplib.ApiClient;

public class ClientHolderE {

	private ApiClient client;
	
	public ClientHolderE(ApiClient apiClient) {
		this.client = apiClient;
	}
	
}
