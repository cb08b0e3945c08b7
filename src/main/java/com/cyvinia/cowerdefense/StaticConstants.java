package com.cyvinia.cowerdefense;

public class StaticConstants {
	/**
	 * The base64 Play licence key that purchase signatures are verified with. No key is shipped:
	 * with the empty placeholder no purchase verifies.
	 */
	public static String getPublicKey() {
		return "";
	}
}
