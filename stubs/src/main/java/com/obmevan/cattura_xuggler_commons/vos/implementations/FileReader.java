// Stands in for the commons' media file reader: decodes a video file's frames with JCodec and hands
// them on, in PLAYBACK paced by a clock.
package com.obmevan.cattura_xuggler_commons.vos.implementations;

import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.share.utils.time.Clock;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IVideoPicture;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.scale.AWTUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;

public final class FileReader implements Runner {
	
	public enum MODE { PLAYBACK }
	
	public interface Listener {
		void onOpen(long duration, TimeUnit unit);
		
		void onVideoPicture(IVideoPicture videoPicture, long id, float time);
		
		void onAudioSamples(IAudioSamples audioSamples, long id, float time);
		
		void onComplete();
		
		void onFailure(Throwable throwable, String reason, boolean continuing);
	}
	
	private final File _file;
	private final Clock _clock;
	private final Listener _listener;
	private final Thread _thread = new Thread(this::read, "file-reader");
	private boolean _stopped;
	
	private FileReader(File file, Clock clock, Listener listener) {
		_file = file;
		_clock = clock;
		_listener = listener;
		_thread.setDaemon(true);
	}
	
	public static Runner open(File file, MODE mode, Clock.Pausable clock, Listener listener) {
		return new FileReader(file, clock, listener);
	}
	
	@Override
	public void requestStartup() {
		_thread.start();
	}
	
	/**
	 * No callback follows once this returns.
	 */
	@Override
	public synchronized void requestShutdown() {
		_stopped = true;
		_thread.interrupt();
	}
	
	private void read() {
		try (SeekableByteChannel channel = NIOUtils.readableChannel(_file)) {
			FrameGrab grab = FrameGrab.createFrameGrab(channel);
			synchronized (this) {
				if (!_stopped) {
					_listener.onOpen((long) (grab.getVideoTrack().getMeta().getTotalDuration() * 1_000_000), TimeUnit.MICROSECONDS);
				}
			}
			long id = 0;
			for (PictureWithMetadata frame; (frame = grab.getNativeFrameWithMetadata()) != null; id++) {
				long pts = (long) (frame.getTimestamp() * 1_000_000);
				Thread.sleep(Math.max(0, pts / 1000 - _clock.getElapsedMillis()));
				IVideoPicture picture = new IVideoPicture(AWTUtil.toBufferedImage(frame.getPicture()), pts);
				synchronized (this) {
					if (_stopped) {
						return;
					}
					_listener.onVideoPicture(picture, id, (float) frame.getTimestamp());
				}
			}
			synchronized (this) {
				if (!_stopped) {
					_listener.onComplete();
				}
			}
		} catch (InterruptedException ex) {
			// stopped by requestShutdown
		} catch (Exception ex) {
			synchronized (this) {
				if (!_stopped) {
					_listener.onFailure(ex, "Failed to read video file [" + _file + "]: " + ex, false);
				}
			}
		}
	}
}
