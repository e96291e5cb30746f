/*
 * Turns a response body string into a typed result; any exception is passed on to the caller.
 */
package com.velririx.android.requestservice.json;

/**
 * 把服务器返回的内容解析为调用者的对象
 */
public abstract class BaseParser<T> {

	public abstract T parse(String content) throws Exception;
}
