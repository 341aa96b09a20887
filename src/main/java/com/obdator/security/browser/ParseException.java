package com.obdator.security.browser;

/**
 * Checked exception that carries only a message, with no wrapped cause.
 */
public class ParseException extends Exception
{
	//***** private class data *****

	/**
	 * Quiet serial version warnings
	 */
	private static final long serialVersionUID = 1L;

	//***** public methods *****

	public ParseException(final String message)
	{
		super(message);
	}
}
