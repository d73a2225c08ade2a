// Stands in for the commons' media packets: a decoded picture or an image, with its timestamp and
// the sources it came from.
package com.obmevan.share.xuggler_commons;

import com.obmevan.cattura_commons.vos.data_structures.RefCounted;
import com.obmevan.share.media.commons.MediaData;
import com.google.common.collect.ImmutableSet;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public interface Packets {
	
	interface Packet<T> {
		T content();
	}
	
	Set<MediaData.TYPE> types();
	
	Packet<IVideoPicture> asVideoPicturePacket();
	
	Packet<BufferedImage> asAWTBufferedImagePacket();
	
	class Immutable implements Packets {
		private final IVideoPicture _picture;
		private final BufferedImage _image;
		private final long _timestamp;
		private final ImmutableSet<String> _sources;
		
		public Immutable(IVideoPicture picture, long timestamp, ImmutableSet<String> sources) {
			this(picture, null, timestamp, sources);
		}
		
		public Immutable(BufferedImage image, long timestamp, ImmutableSet<String> sources) {
			this(null, image, timestamp, sources);
		}
		
		private Immutable(IVideoPicture picture, BufferedImage image, long timestamp, ImmutableSet<String> sources) {
			_picture = picture;
			_image = image;
			_timestamp = timestamp;
			_sources = sources;
		}
		
		@Override
		public Set<MediaData.TYPE> types() {
			return _picture != null ? ImmutableSet.of(MediaData.TYPE.VIDEO_PICTURE) : ImmutableSet.of(MediaData.TYPE.BUFFERED_IMAGE);
		}
		
		@Override
		public Packet<IVideoPicture> asVideoPicturePacket() {
			return () -> _picture;
		}
		
		@Override
		public Packet<BufferedImage> asAWTBufferedImagePacket() {
			return () -> _image;
		}
		
		@Override
		public String toString() {
			return "Packets" + types() + " timestamp=" + _timestamp + " sources=" + _sources;
		}
	}
	
	/**
	 * Holds one reference; the picture is deleted when none is left.
	 */
	final class ImmutableRefCounted extends Immutable implements RefCounted {
		private final AtomicInteger _references = new AtomicInteger(1);
		
		private ImmutableRefCounted(Immutable packet) {
			super(packet._picture, packet._image, packet._timestamp, packet._sources);
		}
		
		public static ImmutableRefCounted create(Immutable packet) {
			return new ImmutableRefCounted(packet);
		}
		
		@Override
		public void decrement() {
			if (_references.decrementAndGet() == 0 && asVideoPicturePacket().content() != null) {
				asVideoPicturePacket().content().delete();
			}
		}
	}
}
