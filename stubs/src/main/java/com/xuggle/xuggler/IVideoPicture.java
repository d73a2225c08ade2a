// Stands in for Xuggler's decoded video picture: the frame is kept as a BufferedImage with its pts.
package com.xuggle.xuggler;

import java.awt.image.BufferedImage;

public class IVideoPicture {
	
	private volatile BufferedImage _image;
	private volatile long _pts;
	
	/**
	 * @param pts in microseconds
	 */
	public IVideoPicture(BufferedImage image, long pts) {
		_image = image;
		_pts = pts;
	}
	
	public BufferedImage getImage() {
		return _image;
	}
	
	public long getPts() {
		return _pts;
	}
	
	/**
	 * Takes a copy of the source's pixels and its pts. False when the source has no pixels left.
	 */
	public boolean copy(IVideoPicture source) {
		BufferedImage image = source._image;
		if (image == null) {
			return false;
		}
		_image = new BufferedImage(image.getColorModel(), image.copyData(null), image.isAlphaPremultiplied(), null);
		_pts = source._pts;
		return true;
	}
	
	public void delete() {
		_image = null;
	}
}
