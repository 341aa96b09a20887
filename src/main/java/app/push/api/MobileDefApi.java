package app.push.api;

import com.obdator.engine.httplib.ApiClient;

public class MobileDefApi {

	private ApiClient client;
	
	public MobileDefApi(ApiClient apiClient) {
		this.client = apiClient;
	}
	
}
