package com.obdator.security.authentication;

import com.obdator.security.persistence.LoginPersistenceIntf;

/** The strength a new credential must have, as the stored policy sets it, and the measure of a given one. */
public class CredentialsMeasure
{
	private final LoginPersistenceIntf m_persistence;
	private boolean m_pinOnly = false;

	public CredentialsMeasure(LoginPersistenceIntf persistence)
	{
		m_persistence = persistence;
	}

	public int getMaximumFailedPasswordAttempts() { return m_persistence.getMaximumFailedPasswords(); }
	public int getMinimumLength() { return m_persistence.getMinimumLength(); }
	public int getMinimumLetters() { return m_pinOnly ? 0 : m_persistence.getMinimumLetters(); }
	public int getMinimumLowerCase() { return m_pinOnly ? 0 : m_persistence.getMinimumLowerCase(); }
	public int getMinimumUpperCase() { return m_pinOnly ? 0 : m_persistence.getMinimumUpperCase(); }
	public int getMinimumNumeric() { return m_persistence.getMinimumNumeric(); }
	public int getMinimumNonLetter() { return m_persistence.getMinimumNonLetter(); }
	public int getMinimumSymbols() { return m_pinOnly ? 0 : m_persistence.getMinimumSymbols(); }

	/** the stored quality as a DevicePolicyManager PASSWORD_QUALITY_ value; 0 (unspecified) when none is stored */
	public int getQuality()
	{
		try
		{
			return Integer.parseInt(m_persistence.getQuality());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/** a PIN: digits only, so no letter or symbol minimums apply */
	public void restrictToPin()
	{
		m_pinOnly = true;
	}

	public PasswordStrengthMeasure getStrengthMeasure(String password)
	{
		return new PasswordStrengthMeasure(password);
	}

	public class PasswordStrengthMeasure
	{
		private final int m_length;
		private int m_letters, m_lowerCase, m_upperCase, m_numeric, m_symbols;

		PasswordStrengthMeasure(String password)
		{
			m_length = password.length();
			for (char c : password.toCharArray())
			{
				if (Character.isLetter(c))
				{
					m_letters++;
					if (Character.isUpperCase(c))
						m_upperCase++;
					else if (Character.isLowerCase(c))
						m_lowerCase++;
				}
				else if (Character.isDigit(c))
					m_numeric++;
				else
					m_symbols++;
			}
		}

		public boolean isSufficientlyLong() { return m_length >= getMinimumLength(); }
		public boolean hasEnoughLetters() { return m_letters >= getMinimumLetters(); }
		public boolean hasEnoughLowerCaseLetters() { return m_lowerCase >= getMinimumLowerCase(); }
		public boolean hasEnoughUpperCaseLetters() { return m_upperCase >= getMinimumUpperCase(); }
		public boolean hasEnoughNumeric() { return m_numeric >= getMinimumNumeric(); }
		public boolean hasEnoughNonLetters() { return m_length - m_letters >= getMinimumNonLetter(); }
		public boolean hasEnoughSymbols() { return m_symbols >= getMinimumSymbols(); }

		public boolean isSufficientlyStrong()
		{
			return m_length > 0 && isSufficientlyLong() && hasEnoughLetters() && hasEnoughLowerCaseLetters() && hasEnoughUpperCaseLetters()
					&& hasEnoughNumeric() && hasEnoughNonLetters() && hasEnoughSymbols() && (!m_pinOnly || m_numeric == m_length);
		}
	}
}
