package com.obdator.security.persistence;

import android.util.Log;

// Static point of access to the login persistence implementation set via init().

public class PersistenceManager {

	private static LoginPersistenceIntf m_persistence;

	/**
	 * When init() has not run, this logs an error and still returns null, so callers must check
	 * isInitialized() or handle null.
	 */
	public static LoginPersistenceIntf getPersistence() {
		if (m_persistence == null) {
			Log.e(LoginPersistenceIntf.class.getName(),
					"PersistenceManager not properly initialized.");
		}
		return m_persistence;
	}

	public static void init(LoginPersistenceIntf persistence) {
		m_persistence = persistence;
	}

	public static boolean isInitialized() {
		return (m_persistence != null);
	}
}
