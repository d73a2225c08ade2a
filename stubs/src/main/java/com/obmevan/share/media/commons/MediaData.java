// Stands in for the commons' media data kinds.
package com.obmevan.share.media.commons;

public interface MediaData {
	
	enum TYPE { VIDEO_PICTURE, BUFFERED_IMAGE }
}
