/*
 * Stores letter-trigram counts in a static 26x26x26 table filled by GpwDataInit1 and GpwDataInit2,
 * and their total in sigma; GpwWindow draws weighted letters from them. Each new instance
 * reallocates and refills these shared static tables.
 */
package com.dranenix;

class GpwData {
	static long[] sigma;
	static short[][][] tris;

	GpwData() {
		tris = new short[26][26][26];
		sigma = new long[1];

		GpwDataInit1.fill(this);
		GpwDataInit2.fill(this);

		// Compute and store the sum of all trigrams.
		for (int i1 = 0; i1 < 26; i1++)
			for (int i2 = 0; i2 < 26; i2++)
				for (int i3 = 0; i3 < 26; i3++)
					sigma[0] += get(i1, i2, i3);
	}

	long get(int i1, int i2, int i3) {
		return tris[i1][i2][i3];
	}

	long getSigma() {
		return sigma[0];
	}

	void set(int i1, int i2, int i3, short value) {
		tris[i1][i2][i3] = value;
	}
}
