// Stands in for the processor framework's event: a body and the processor that sent it.
package com.obmevan.share.processor.event;

import com.obmevan.share.processor.Processor;

public class Event<T> {
	
	private final Processor _origin;
	private final T _body;
	
	public Event(Processor origin, T body) {
		_origin = origin;
		_body = body;
	}
	
	public Processor getOrigin() {
		return _origin;
	}
	
	public T getBody() {
		return _body;
	}
}
