// Stands in for the commons' media data helpers.
package com.obmevan.share.xuggler_commons;

import com.xuggle.xuggler.IVideoPicture;

public final class MediaDataUtils {
	
	public static final class VideoPicture {
		
		/**
		 * A new picture with its own copy of the pixels.
		 */
		public static IVideoPicture copy(IVideoPicture picture) {
			IVideoPicture copy = new IVideoPicture(null, 0);
			copy.copy(picture);
			return copy;
		}
	}
}
