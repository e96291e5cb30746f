/*
 * Null-tolerant string helpers, plus a reflective formatter that renders an object's own declared
 * instance fields as SimpleName[name=value, ...].
 */
package com.velririx.android.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class StringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 替换全部(按字面, 非正则); src为null时返回null
	 */
	public static String replaceAll(String src, String from, String to) {
		return src == null ? null : src.replace(from, to);
	}

	public static String toLowerCase(String str) {
		// Null becomes the empty string here, whereas replaceAll passes null through.
		return str == null ? "" : str.toLowerCase();
	}

	/**
	 * bean的字段格式化为 Class[name=value, ...]
	 */
	public static String stringFormat(Object bean) {
		StringBuilder sb = new StringBuilder(bean.getClass().getSimpleName()).append('[');
		for (Field field : bean.getClass().getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			try {
				field.setAccessible(true);
				// A separator goes in only when something already follows the opening bracket, so
				// the first field gets none; a bean with no instance fields gives Name[].
				if (sb.charAt(sb.length() - 1) != '[') {
					sb.append(", ");
				}
				sb.append(field.getName()).append('=').append(field.get(bean));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return sb.append(']').toString();
	}
}
