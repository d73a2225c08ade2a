// Stands in for the commons' logging helpers.
package com.obmevan.share.utils.io;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LoggingUtils {
	
	public static void printStackTrace(Logger logger, Throwable throwable) {
		logger.log(Level.SEVERE, String.valueOf(throwable), throwable);
	}
}
