/*
 * Checked exception that carries a server error message, with status and error-code fields exposed
 * through getters.
 */
package com.velririx.android.base;

/**
 * 服务器返回错误
 */
public class ServerAlternationException extends Exception {

	private String status;
	private String errorCode;

	public ServerAlternationException(String message) {
		super(message);
	}

	public String getStatus() {
		return status;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
