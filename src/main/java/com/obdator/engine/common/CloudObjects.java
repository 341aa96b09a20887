package com.obdator.engine.common;

import java.util.List;

/**
 * Answers of the licence cloud.
 */
public final class CloudObjects {
	private CloudObjects() {
	}

	public static class EulaResponse {
		public int errorCode;
		public String errorMessage;
	}

	public static class StradaUrlCategory {
		public int catid;
		public int conf;
	}

	public static class UrlLookupResponse {
		public int reputation;
		public int a1cat;
		public List<StradaUrlCategory> cats;
	}
}
