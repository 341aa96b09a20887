package com.obdator.engine.common.license;

import org.json.JSONObject;

/**
 * Stand-in for the licence server client's operation result (see StradaClient): a status (0 = success,
 * otherwise a failure code), a message, and for a licence check the licence the server reports.
 */
public class OperationResult {
	public int status;
	public String message;
	public JSONObject license;

	public OperationResult(int status, String message) {
		this.status = status;
		this.message = message;
	}
}
