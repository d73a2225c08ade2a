// Stands in for the processor framework's dispatcher, which the agent implements: it delivers a
// processor's events to the processors after it.
package com.obmevan.share.processor.event;

public interface Dispatcher {
	
	void send(String event, Object body);
}
