package com.obdator.engine.common;

import java.util.EnumSet;

/**
 * How a licence is initialised: in the background a licence checked recently is not checked again.
 */
public enum LicenseInitOption {
	SkipIfCheckedRecently;

	public static final EnumSet<LicenseInitOption> BACKGROUND_OPTIONS = EnumSet.of(SkipIfCheckedRecently);
}
