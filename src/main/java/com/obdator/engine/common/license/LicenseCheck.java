package com.obdator.engine.common.license;

import com.obdator.engine.common.LmExceptions.WRLicenseManagerException;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerException.FailureType;
import com.obdator.engine.common.Log2;

import org.json.JSONException;

/**
 * Applies the licence server's answer to a keycode check to the stored licence state.
 */
final class LicenseCheck {
	private final OperationResult m_result;

	LicenseCheck(OperationResult result) {
		m_result = result;
	}

	void checkLicense(String keycode, LicenseCallback settings) throws JSONException {
		if (m_result.status != 0) {
			Log2.warn("Licence server refused keycode: " + m_result.status + " " + m_result.message);
			throw new WRLicenseManagerException(FailureType.fromCode(m_result.status), m_result.message);
		}
		settings.applyLicense(keycode, m_result.license);
	}
}
