// Stands in for the commons' image file extensions.
package com.obmevan.cattura_media_commons.properties;

public enum ImageExtension {
	png
}
