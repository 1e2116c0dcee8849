/*
 * Tracing stub: trace ignores its arguments and returns 0.
 */
package com.echo.touch;

public class TraceLog {
	public static int trace(String tag, String message){
		return 0;
	}
}
