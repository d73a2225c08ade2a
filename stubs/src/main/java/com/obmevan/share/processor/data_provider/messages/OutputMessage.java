// Stands in for the processor framework's message that carries an element as OUTPUT.
package com.obmevan.share.processor.data_provider.messages;

import com.obmevan.share.utils.json.parsing.StringMimeType;

public class OutputMessage {
	
	private final StringMimeType _content;
	
	public OutputMessage(StringMimeType content) {
		_content = content;
	}
	
	public StringMimeType getContent() {
		return _content;
	}
	
	@Override
	public String toString() {
		return _content.getContent();
	}
}
