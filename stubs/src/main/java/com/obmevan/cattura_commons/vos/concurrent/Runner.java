// Stands in for the commons' runner: work that is started and stopped on request.
package com.obmevan.cattura_commons.vos.concurrent;

public interface Runner {
	
	void requestStartup();
	
	void requestShutdown();
}
