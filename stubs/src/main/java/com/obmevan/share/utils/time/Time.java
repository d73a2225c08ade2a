// Stands in for the commons' time values and countdowns.
package com.obmevan.share.utils.time;

import java.util.concurrent.TimeUnit;

public final class Time {
	
	public static final class VO {
		
		public static class Timestamp {
			private final long _millis;
			
			public Timestamp(TimeUnit unit, long value) {
				_millis = unit.toMillis(value);
			}
			
			public long toMillis() {
				return _millis;
			}
		}
		
		public static class Duration extends Timestamp {
			private Duration(TimeUnit unit, long value) {
				super(unit, value);
			}
			
			public static Duration of(long value, TimeUnit unit) {
				return new Duration(unit, value);
			}
		}
		
		public static final class Timeout {
			
			public interface Listener {
				void onTimeout();
			}
			
			public static void countdown(Timestamp time, Listener listener) {
				countdown(time.toMillis(), listener);
			}
			
			/**
			 * Calls the listener once, on a daemon thread, when the time is up.
			 */
			public static void countdown(final long millis, final Listener listener) {
				Thread thread = new Thread(() -> {
					try {
						Thread.sleep(Math.max(0, millis));
					} catch (InterruptedException ex) {
						return;
					}
					listener.onTimeout();
				}, "countdown");
				thread.setDaemon(true);
				thread.start();
			}
		}
	}
}
