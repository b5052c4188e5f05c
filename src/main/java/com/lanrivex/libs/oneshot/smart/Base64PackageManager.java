package com.lanrivex.libs.oneshot.smart;

import java.util.Base64;

public class Base64PackageManager {

	public static String encode(byte[] data) {
		// Standard alphabet with padding and no line breaks. For example, {1, 2, 3} gives "AQID".
		return Base64.getEncoder().encodeToString(data);
	}
}
