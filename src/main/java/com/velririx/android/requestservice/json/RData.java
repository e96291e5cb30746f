/*
 * Base class for parsed server responses; status and error come from the server, and code is the
 * only field with a setter.
 */
package com.velririx.android.requestservice.json;

/**
 * 服务器返回数据的基类; code为本地通讯结果: 1 无设备Token, 2 通讯异常
 */
public class RData {

	protected String status;
	protected String error;
	private int code;

	public String getStatus() {
		return status;
	}

	public String getError() {
		return error;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
