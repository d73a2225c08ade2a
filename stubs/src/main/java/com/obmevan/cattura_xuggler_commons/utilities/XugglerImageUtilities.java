// Stands in for the commons' helpers for decoded pictures.
package com.obmevan.cattura_xuggler_commons.utilities;

import com.obmevan.cattura_media_commons.vos.image.ImageUtilities;
import com.xuggle.xuggler.IVideoPicture;

public final class XugglerImageUtilities {
	
	public static boolean save(IVideoPicture picture, ImageUtilities.VO.SaveImage saveImage) {
		return ImageUtilities.saveImage(picture.getImage(), saveImage);
	}
}
