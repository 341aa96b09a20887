package com.dranenix;

// Pronounceable password generator entry point (trigram generator in GpwWindow).
public class Gpw {
	public static String pronounceable(int len) {
		return GpwWindow.generate(len);
	}
}
