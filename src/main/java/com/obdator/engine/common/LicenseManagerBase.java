package com.obdator.engine.common;

import android.content.Context;

import java.util.EnumSet;

/**
 * Base of the product licence managers: initialises the licence of one product.
 */
public abstract class LicenseManagerBase {
	public enum ProductType {Consumer, Business}

	private static final long ONE_DAY_MS = 1000L * 60 * 60 * 24;

	private final Context m_context;
	private final ProductType m_productType;

	protected LicenseManagerBase(Context context, ProductType productType) {
		m_context = context.getApplicationContext();
		m_productType = productType;
	}

	protected ProductType getProductType() {
		return m_productType;
	}

	/**
	 * Checks the given keycode (or the stored one when none is given) with the licence server.
	 */
	public void initLicense(String keycode, EnumSet<LicenseInitOption> options) {
		final CloudCommunicator cloud = CloudCommunicator.getInstance(m_context);
		if (keycode == null || keycode.length() == 0)
			keycode = cloud.getLicense().getKeycode();
		if (keycode == null || keycode.length() == 0) {
			Log2.debug("initLicense: no keycode to check");
			return;
		}
		final boolean skipRecent = options != null && options.contains(LicenseInitOption.SkipIfCheckedRecently);
		cloud.checkLicense(keycode, null, null, skipRecent ? ONE_DAY_MS : 0);
	}
}
