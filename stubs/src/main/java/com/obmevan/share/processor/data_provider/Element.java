// Stands in for the processor framework's data element: the base of what processors describe and
// exchange, written as JSON.
package com.obmevan.share.processor.data_provider;

import com.obmevan.share.utils.json.parsing.JSONUtilities;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Optional;

public class Element {
	
	private static final ObjectMapper MAPPER = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
	
	public enum TYPE {
		ASSET, VIDEO_FRAME, LIST;
		
		public static TYPE listOf(TYPE... types) {
			return LIST;
		}
	}
	
	/**
	 * Writes this element as JSON; every caller passes "" as the name.
	 */
	public StringMimeType to(String name) {
		try {
			return new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, MAPPER.writeValueAsString(this));
		} catch (JsonProcessingException ex) {
			throw new IllegalStateException(ex);
		}
	}
	
	public interface Serializer {
		
		/**
		 * Absent when the content does not parse as the given element.
		 */
		<T extends Element> Optional<T> elementFromString(StringMimeType content, Class<T> type);
		
		class Default implements Serializer {
			@Override
			public <T extends Element> Optional<T> elementFromString(StringMimeType content, Class<T> type) {
				return Optional.fromNullable(JSONUtilities.parse(content.getContent(), type));
			}
		}
	}
}
