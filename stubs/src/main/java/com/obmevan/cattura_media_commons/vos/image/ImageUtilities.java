// Stands in for the commons' image helpers: saves an image, scaled to a preferred size, with ImageIO.
package com.obmevan.cattura_media_commons.vos.image;

import com.google.common.base.Strings;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public final class ImageUtilities {
	
	/**
	 * True only when the file was written: false for a format that ImageIO cannot write, or an I/O
	 * error.
	 */
	public static boolean saveImage(BufferedImage image, VO.SaveImage saveImage) {
		if (saveImage._width > 0 && saveImage._height > 0) {
			BufferedImage scaled = new BufferedImage(saveImage._width, saveImage._height, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = scaled.createGraphics();
			graphics.drawImage(image, 0, 0, saveImage._width, saveImage._height, null);
			graphics.dispose();
			image = scaled;
		}
		File file = new File(saveImage.getWellFormedPath());
		file.getAbsoluteFile().getParentFile().mkdirs();
		try {
			return ImageIO.write(image, saveImage.getExtension(), file);
		} catch (IOException ex) {
			return false;
		}
	}
	
	public static final class VO {
		
		public static final class SaveImage {
			private int _width = -1;
			private int _height = -1;
			private String _directory;
			private String _filename;
			private String _extension;
			
			public void updatePreferredSize(int width, int height) {
				_width = width;
				_height = height;
			}
			
			public void updateSaveFramePath(String directory, String filename, String extension) {
				_directory = directory;
				_filename = filename;
				_extension = extension;
			}
			
			public boolean willSaveImage() {
				return !Strings.isNullOrEmpty(_directory) && !Strings.isNullOrEmpty(_filename) && !Strings.isNullOrEmpty(_extension);
			}
			
			public String getDirectory() {
				return _directory;
			}
			
			public String getFilename() {
				return _filename;
			}
			
			public String getExtension() {
				return _extension;
			}
			
			public String getWellFormedPath() {
				return new File(_directory, _filename + "." + _extension).getPath();
			}
		}
	}
}
