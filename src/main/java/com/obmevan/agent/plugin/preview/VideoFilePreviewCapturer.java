/*
 * Opens a video file for playback, keeps a copy of the frames it decodes, and after a fixed
 * timeout hands the held frame out as a thumbnail through a future. getThumbnail starts capture on
 * first use and then blocks on that future. The timeout callback completes the future with the
 * held picture or with null, then asks the reader to shut down. The frame callback and the timeout
 * callback share one picture holder and lock on it, so no frame is written after the future
 * completes.
 */
package com.obmevan.agent.plugin.preview;

import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.cattura_xuggler_commons.vos.implementations.FileReader;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.utils.time.Time;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.SettableFuture;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IVideoPicture;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VideoFilePreviewCapturer {
	
	private static final Logger LOGGER = Logger.getLogger(VideoFilePreviewCapturer.class.getName());
	
	private File _source;
	/**
	 * Completed at most once, by the timeout, so later getThumbnail calls on the same instance
	 * return the cached result without decoding again.
	 */
	private SettableFuture<IVideoPicture> _thumbnail = SettableFuture.create();
	private Logger _logger = LOGGER;
	/**
	 * No lower bound is applied here; the processor raises values below 500 ms before passing them
	 * in.
	 */
	private int _timeoutMillis = VideoFilePreviewProcessor.DEFAULT_SAVE_THUMBNAIL_TIMEOUT_IN_MILLISECONDS;

	public VideoFilePreviewCapturer(File source) {
		_source = source;
	}
	
	public void setTimeoutMillis(int timeoutMillis) {
		_timeoutMillis = timeoutMillis;
	}
	
	public void setLogger(Logger logger) {
		_logger = logger;
	}
	
	public Optional<IVideoPicture> getThumbnail() {
		// A missing file returns before any reader is opened, so the future stays incomplete.
		if (!_source.exists()) {
			return Optional.absent();
		}
		
		try {
			if (_thumbnail.isDone()) {
				return Optional.fromNullable(_thumbnail.get());
			} 
			
			captureThumbnail();	
			
			// blocks until the countdown in captureThumbnail completes the future
			return Optional.fromNullable(_thumbnail.get());	
		} catch (Exception ex) {
			// Any failure of the wait, such as an interruption or an execution error, is logged at
			// INFO, first as a message and then with its stack trace, and becomes absent instead
			// of propagating.
			_logger.log(Level.INFO, "Failed to obtain thumbnail at [{0}]: {1}", new Object[] { _source, ex.getLocalizedMessage() });
			_logger.log(Level.INFO, "", ex);
		}
		
		return Optional.absent();
	}
	
	private void captureThumbnail() {
		// The holder also serves as the lock shared by the frame callback and the timeout
		// callback.
		final AtomicReference<IVideoPicture> picture = new AtomicReference<>();
		final Runner runner = FileReader.open(_source, FileReader.MODE.PLAYBACK, new Clock.Pausable(),
			new FileReader.Listener() {
			@Override
			public void onOpen(long duration, TimeUnit unit) { }
	
			@Override
			public void onVideoPicture(IVideoPicture videoPicture, long id, float time) {
				// The first frame is copied into a new picture, and later frames overwrite that
				// same picture. The result is therefore the last frame decoded before the timeout;
				// once it is handed out, later frames leave it alone.
				synchronized (picture) {
					if (_thumbnail.isDone()) {
						return;
					}
					if (picture.get() == null) {
						// The copy keeps the held picture separate from the object passed to the
						// callback, and later frames reuse it instead of allocating again.
						picture.set(MediaDataUtils.VideoPicture.copy(videoPicture));
					} else {
						picture.get().copy(videoPicture);
					}
				}
			}
	
			@Override
			public void onAudioSamples(IAudioSamples audioSamples, long id, float time) { }
			
			@Override
			public void onComplete() { }

			@Override
			public void onFailure(Throwable throwable, String reason, boolean continuing) {
				// Failures are only logged; the future is still completed by the timeout, so the
				// caller waits the full timeout either way.
				_logger.log(Level.SEVERE, reason, throwable);
			}
		});
		
		// The countdown starts only after startup is requested, so the timeout runs from that
		// point.
		runner.requestStartup();
		
		Time.VO.Timeout.countdown(_timeoutMillis, new Time.VO.Timeout.Listener() {
			@Override
			public void onTimeout() {
				synchronized (picture) {
					if (picture.get() != null) {
						_thumbnail.set(picture.get());
					} else {
						_logger.log(Level.INFO, "Failed to get thumbnail for video file [{0}]", _source.getAbsolutePath());
						// Completing with null unblocks the waiting get, and fromNullable turns
						// the null into absent.
						_thumbnail.set(null);
					}
				}
				runner.requestShutdown();
			}
		});
	}
}
