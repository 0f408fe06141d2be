/*
 * Thin wrappers over fastjson that turn JSON text into a bean or a list of beans, and an object
 * back into JSON. Both parsers print the stack trace and return null on any exception, so callers
 * must test for null.
 */
package com.melmerix.Utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

public class FastJsonTools {

	public static <T> T createJsonBean(String jsonString, Class<T> cls) {
		try {
			return JSON.parseObject(jsonString, cls);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static <T> List<T> createJsonToListBean(String jsonString, Class<T> cls) {
		try {
			return new ArrayList<T>(JSON.parseArray(jsonString, cls));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String createJsonString(Object object) {
		return JSON.toJSONString(object);
	}
}
