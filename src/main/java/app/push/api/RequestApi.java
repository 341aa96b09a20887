package app.push.api;

import com.obdator.engine.httplib.ApiClient;

public class RequestApi {

	private ApiClient client;
	
	public RequestApi(ApiClient apiClient) {
		this.client = apiClient;
	}
	
}
