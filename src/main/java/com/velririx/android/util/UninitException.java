/*
 * Checked exception that carries only a message and no cause.
 */
package com.velririx.android.util;

/**
 * 未初始化
 */
public class UninitException extends Exception {

	public UninitException(String message) {
		super(message);
	}
}
