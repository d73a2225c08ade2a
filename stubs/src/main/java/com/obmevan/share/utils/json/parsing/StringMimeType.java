// Stands in for the commons' typed string: content together with the format it is written in.
package com.obmevan.share.utils.json.parsing;

public class StringMimeType {
	
	public enum FORMAT_TYPE { JSON }
	
	private final FORMAT_TYPE _format;
	private final String _content;
	
	public StringMimeType(FORMAT_TYPE format, String content) {
		_format = format;
		_content = content;
	}
	
	public String getContent() {
		return _content;
	}
	
	public boolean isValid() {
		return _format != null && _content != null;
	}
}
