package com.madrobot.di.json;

import com.google.gson.Gson;

/**
 * Stand-in for the JSON deserializer the theme market calls, which no registry serves: the
 * called members only, handing on to Gson.
 */
public class JSONDeserializer {

	private static final JSONDeserializer instance = new JSONDeserializer();

	private final Gson gson = new Gson();

	public static JSONDeserializer getInstance() {
		return instance;
	}

	/**
	 * Builds a T from the JSON text; fields are matched by name.
	 */
	public <T> T deserialize(Class<T> type, String json) {
		return gson.fromJson(json, type);
	}
}
