// Stands in for the commons' clock, which processors and readers share.
package com.obmevan.share.utils.time;

public interface Clock {
	
	long getElapsedMillis();
	
	/**
	 * Counts from its creation.
	 */
	class Pausable implements Clock {
		private final long _start = System.nanoTime();
		
		@Override
		public long getElapsedMillis() {
			return (System.nanoTime() - _start) / 1_000_000;
		}
	}
}
