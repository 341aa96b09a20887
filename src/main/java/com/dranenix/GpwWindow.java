package com.dranenix;

class GpwWindow {
	static final String	alphabet	= "abcdefghijklmnopqrstuvwxyz";
	static GpwData data;

	// Number of passwords to generate.
	int					npw			= 1;

	// Default length of the password to generate.
	int					pwl			= 8;

	/**
	 * Draws letters by trigram weight. The result may be shorter than pwlength, and it is three
	 * letters when pwlength is below 3.
	 */
	static public String generate(int pwlength) {
		// If the data store has not been initialized, attempt to do so.
		if (data == null)
			data = new GpwData();

		StringBuffer passwd = new StringBuffer(pwlength);

		long sigma = data.getSigma();

		// The cumulative sum first exceeds target inside the chosen trigram. With weights 2 and 5,
		// targets 0 to 1 pick the first and 2 to 6 the second.
		long target = LPCommon.instance.get_random(0, (int) (sigma - 1));
		long sum = 0;
		boolean done = false;

		for (int i = 0; i < 26; i++) {
			for (int j = 0; j < 26; j++) {
				for (int k = 0; k < 26; k++) {
					sum += data.get(i, j, k);
					if (sum > target) {
						// Generate the first three letters.
						passwd.append(alphabet.charAt(i));
						passwd.append(alphabet.charAt(j));
						passwd.append(alphabet.charAt(k));
						done = true;
						break;
					}
				}
				if (done)
					break;
			}
			if (done)
				break;
		}

		// Generate the remaining letters according to the same trigram
		// distribution.
		for (int l = 3; l < pwlength; l++) {
			int n1 = alphabet.indexOf(passwd.charAt(l - 2));
			int n2 = alphabet.indexOf(passwd.charAt(l - 1));
			long sigma2 = 0;

			for (int k = 0; k < 26; k++)
				sigma2 += data.get(n1, n2, k);

			// No trigram continues this letter pair, so generation stops early.
			if (sigma2 == 0)
				break;

			long target2 = LPCommon.instance.get_random(0, (int) (sigma2 - 1));
			long sum2 = 0;
			for (int k2 = 0; k2 < 26; k2++) {
				sum2 += data.get(n1, n2, k2);
				if (sum2 > target2) {
					passwd.append(alphabet.charAt(k2));
					break;
				}
			}
		}

		return passwd.toString();
	}
}
