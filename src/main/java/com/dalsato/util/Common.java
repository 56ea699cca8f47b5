/*
 * Supplies a random four-digit code string.
 */
package com.dalsato.util;

import java.util.Random;

public class Common {
	
	/**
	 * Picks 0 to 9999 and zero-pads it, so 42 yields "0042".
	 */
	public static String randomVal() {
		return String.format("%04d", new Random().nextInt(10000));
	}

}
