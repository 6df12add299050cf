/*
 * Writes log text to standard output, which Android sends to logcat.
 */
package com.allalin.gd14rec.common;

public class Logger {
	public static void Log(String sz) {
		System.out.println(sz);
	}
}
