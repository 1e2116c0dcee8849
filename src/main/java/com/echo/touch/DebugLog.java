/*
 * Logging stubs: every overload ignores its arguments and returns 0.
 */
package com.echo.touch;

public class DebugLog {
	public static int log(String message){
		return 0;
	}
	public static int log(String tag, String message){
		return 0;
	}
	public static int log(String tag, String message, Throwable e){
		return 0;
	}
}
