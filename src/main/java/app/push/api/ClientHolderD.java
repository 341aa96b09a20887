package app.push.api;

import com.obdator.engine.httplib.ApiClient;

public class ClientHolderD {

	private ApiClient client;
	
	public ClientHolderD(ApiClient apiClient) {
		this.client = apiClient;
	}
	
}
