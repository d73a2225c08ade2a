// Stands in for the commons' JSON parsing, on Jackson with its default settings.
package com.obmevan.share.utils.json.parsing;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class JSONUtilities {
	
	private static final ObjectMapper MAPPER = new ObjectMapper();
	
	/**
	 * Null on any failure.
	 */
	public static <T> T parse(String json, Class<T> type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (Exception ex) {
			return null;
		}
	}
}
