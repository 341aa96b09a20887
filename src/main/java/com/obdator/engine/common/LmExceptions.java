package com.obdator.engine.common;

/**
 * The failures of the licence engine.
 */
public final class LmExceptions {
	private LmExceptions() {
	}

	public static class WRLicenseManagerException extends RuntimeException {
		public enum FailureType {
			Unknown(0),
			NetworkNotConnected(1),
			NetworkError(2),
			DbNotAvailable(3),
			InvalidKeycode(4),
			InvalidParameters(5),
			NoCapabilities(6),
			WInvalidKeycode(7),
			WKeycodeExpired(8),
			DisabledKeycode(9),
			ActivationFailed(10),
			ActivationFailedOem(11),
			ActivationFailedConsumer(12),
			ActivationFailedFraud(13),
			LicenseCheckAuthFailure(14),
			LoginFailed(15),
			UnexpectedError(16);

			private final int code;

			FailureType(int code) {
				this.code = code;
			}

			public int getCode() {
				return code;
			}

			public static FailureType fromCode(int code) {
				for (FailureType type : values()) {
					if (type.code == code)
						return type;
				}
				return Unknown;
			}
		}

		private final FailureType failureType;

		public WRLicenseManagerException(FailureType failureType, String message) {
			super(message);
			this.failureType = failureType;
		}

		// A licence failure wrapped in another keeps its own failure type
		public WRLicenseManagerException(FailureType failureType, Throwable cause) {
			super(cause);
			this.failureType = cause instanceof WRLicenseManagerException ? ((WRLicenseManagerException) cause).getFailureType() : failureType;
		}

		public FailureType getFailureType() {
			return failureType;
		}
	}

	public static class WRLicenseManagerInvalidKeycode extends WRLicenseManagerException {
		public WRLicenseManagerInvalidKeycode(String message) {
			super(FailureType.InvalidKeycode, message);
		}

		public WRLicenseManagerInvalidKeycode(Throwable cause) {
			super(FailureType.InvalidKeycode, cause);
		}
	}

	public static class WRLicenseManagerLicenseCheckAuthFailure extends WRLicenseManagerException {
		public WRLicenseManagerLicenseCheckAuthFailure(Throwable cause) {
			super(FailureType.LicenseCheckAuthFailure, cause);
		}
	}

	public static class WRLicenseManagerLoginFailed extends WRLicenseManagerException {
		public WRLicenseManagerLoginFailed(String message) {
			super(FailureType.LoginFailed, message);
		}

		public WRLicenseManagerLoginFailed(Throwable cause) {
			super(FailureType.LoginFailed, cause);
		}
	}

	public static class WRLicenseManagerNetworkError extends WRLicenseManagerException {
		public WRLicenseManagerNetworkError(String message) {
			super(FailureType.NetworkError, message);
		}

		public WRLicenseManagerNetworkError(Throwable cause) {
			super(FailureType.NetworkError, cause);
		}

		protected WRLicenseManagerNetworkError(FailureType failureType, Throwable cause) {
			super(failureType, cause);
		}
	}

	public static class WRLicenseManagerNetworkNotConnected extends WRLicenseManagerNetworkError {
		public WRLicenseManagerNetworkNotConnected(Throwable cause) {
			super(FailureType.NetworkNotConnected, cause);
		}
	}

	public static class WRLicenseManagerUnexpectedError extends WRLicenseManagerException {
		public WRLicenseManagerUnexpectedError(String message) {
			super(FailureType.UnexpectedError, message);
		}

		public WRLicenseManagerUnexpectedError(Throwable cause) {
			super(FailureType.UnexpectedError, cause);
		}
	}
}
