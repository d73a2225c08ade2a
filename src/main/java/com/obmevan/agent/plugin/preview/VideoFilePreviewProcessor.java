/*
 * Processor that receives an asset message, captures a thumbnail frame from the asset's file,
 * dispatches it once as an output packet and then terminates. It records parent processors from
 * their state events and failed parents from their status events. When every recorded parent has
 * failed, a ten-second countdown marks it terminated and failed unless it has already terminated.
 * onOutput sets the state to terminated after each message, so later messages return at its first
 * check. Start and stop events switch the state to running and terminated.
 */
package com.obmevan.agent.plugin.preview;

import com.obmevan.cattura_commons.vos.data_structures.RefCounted;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.messages.OutputMessage;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.processor.output.ProcessorOutput;
import com.obmevan.share.utils.io.LoggingUtils;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.utils.time.Time;
import com.obmevan.share.xuggler_commons.Packets;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.xuggle.xuggler.IVideoPicture;

import java.io.File;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VideoFilePreviewProcessor implements Processor<Packets, Void> {
	
	public static final int MINIMUM_SAVE_THUMBNAIL_TIMEOUT_IN_MILLISECONDS = 500;
	public static final int DEFAULT_SAVE_THUMBNAIL_TIMEOUT_IN_MILLISECONDS = 1000;
	
	private int _saveThumbnailTimeout = DEFAULT_SAVE_THUMBNAIL_TIMEOUT_IN_MILLISECONDS;
	
	private final STATE _state = new STATE(STATE.TYPE.NEW);
	private final STATUS _status = new STATUS(STATUS.TYPE.UNDETERMINED);
	
	@Processor.Inject.WorkingDirectory		private File _workingDir;
	@Processor.Inject.Logger				private Logger _logger;
	@Processor.Inject.Clock					private Clock.Pausable _clock;
	@Processor.Inject.Dispatcher			private Dispatcher _dispatcher;
	@Processor.Inject.ExceptionHandler		private Thread.UncaughtExceptionHandler _handler;
	@Processor.Inject.ThreadFactory			private ThreadFactory _threadFactory;
	@Processor.Inject.Output				private ProcessorOutput _processorOutput;
	
	private final Element.Serializer _serializer = new Element.Serializer.Default();
	private VideoFilePreviewImagePlugin.Config _config;

	/**
	 * Both sets are compared by equality in onParentStatus to detect that every known parent has
	 * failed.
	 */
	private Set<Processor> _parentProcessors = Sets.newHashSet();
	private Set<Processor> _failedParentProcessors = Sets.newHashSet();	
	
	public VideoFilePreviewProcessor(VideoFilePreviewImagePlugin.Config config) {
		_config = config;
		setPreviewTimeoutInMilliseconds(_config.getSaveThumbnailTimeout());
	}
	
	@Subscribe(event="state")
	public final void onParentState(Event<STATE> event) throws Exception {
		// Every state event adds its origin; repeated events from one parent leave the set
		// unchanged.
		_parentProcessors.add(event.getOrigin());
	}
	
	@Subscribe(event="status")
	public final void onParentStatus(Event<STATUS> event) throws Exception {
		if (event.getBody().getType() == STATUS.TYPE.FAILED) {
			_failedParentProcessors.add(event.getOrigin());
		}
		
		// Example: parents {A,B}; A fails, giving {A} versus {A,B}, so nothing happens; B fails,
		// the sets match and the countdown starts. A failing origin that never sent a state event
		// keeps the sets unequal.
		if (_failedParentProcessors.equals(_parentProcessors)) {
			Time.VO.Timeout.countdown(
				new Time.VO.Timestamp(TimeUnit.SECONDS, 10), 
				new Time.VO.Timeout.Listener() {
					@Override
					public void onTimeout() {
						// Guards against overwriting a result set by onOutput or stop, and against
						// repeated countdowns started by further failed statuses.
						if (_state.isAtLevel(STATE.TYPE.TERMINATED)) {
							return;
						}
						
						_state.setType(STATE.TYPE.TERMINATED);
						
						_logger.log(Level.SEVERE, "All parent processors failed and failed to receive valid input, terminating as failed");
						
						_status.update(
							STATUS.TYPE.FAILED, 
							new Exception("All parent processors failed and haven't received valid input.")
						);
					}
				}
			);
		}
	}
	
	@Subscribe(event="OUTPUT", type=OutputMessage.class)
	public final void onOutput(Event<OutputMessage> event) {
		if (getState().isAtLevel(STATE.TYPE.TERMINATED)) {
			return;
		}
		
		OutputMessage data = event.getBody();
		StringMimeType output = data.getContent();
		
		Asset asset = _serializer.elementFromString(output, Asset.class).orNull();
		VideoFilePreviewCapturer capturer = new VideoFilePreviewCapturer(asset.getFile());
		capturer.setLogger(_logger);
		capturer.setTimeoutMillis(_saveThumbnailTimeout);
		// Blocks this event thread for up to the capture timeout.
		IVideoPicture preview = capturer.getThumbnail().orNull();
		if (preview != null) {
			// The timestamp is the picture's pts multiplied by 1000, and the packet is tagged with
			// the file's absolute path.
			RefCounted refCounted = Packets.ImmutableRefCounted.create(
				new Packets.Immutable(preview, preview.getPts() * 1000, ImmutableSet.of(asset.getFile().getAbsolutePath()))
			);
			_dispatcher.send("OUTPUT", refCounted);
			_logger.log(Level.INFO, refCounted.toString());
			// Drops this method's hold only after the send and the log, so the packet is not used
			// here afterwards.
			refCounted.decrement();
			_status.setType(STATUS.TYPE.SUCCEEDED);
		} else {
			_status.setType(STATUS.TYPE.FAILED);
		}
		
		// Set whatever the result, so any later output message is ignored.
		_state.setType(STATE.TYPE.TERMINATED);
	}
	
	public final void setPreviewTimeoutInMilliseconds(int saveThumbnailTimeout) {
		// Clamps to the minimum: 200 becomes 500, while 1500 stays 1500.
		_saveThumbnailTimeout = saveThumbnailTimeout < MINIMUM_SAVE_THUMBNAIL_TIMEOUT_IN_MILLISECONDS ? MINIMUM_SAVE_THUMBNAIL_TIMEOUT_IN_MILLISECONDS : saveThumbnailTimeout;
	}
	
	//
	// STANDARD FUNCTIONALITY
	//
	
	@Override
	public Processor.TYPE getType() {
		return VideoFilePreviewImagePlugin.PLUGIN_TYPE;
	}
	
	@Override
	public final STATE getState() {
		return _state;
	}
	
	@Override
	public final STATUS getStatus() {
		return _status;
	}

	@Override
	public String getPluginID() {
		return VideoFilePreviewImagePlugin.NAME;
	}
	
	@Override
	public String getNodeID() {
		return getPluginID();
	}

	@Override
	public long getFinishTimeout() {
		// Allows ten minutes to finish, far longer than a single capture timeout.
		return Time.VO.Duration.of(10, TimeUnit.MINUTES).toMillis();
	}
	
	@Override
	public final StringMimeType getOutput(Element.TYPE type) {
		try {
			// VIDEO_FRAME yields an empty VideoFrame template; every other type, and any
			// exception, falls back to an empty Asset template.
			if (type == Element.TYPE.VIDEO_FRAME) {
				VideoFrame video = new VideoFrame();
				return video.to("");
			} else if (type == Element.TYPE.listOf()) {
			}
		} catch (Exception ex) {
		}
		
		return new Asset().to("");
	}
	
	@Override
	public ERROR_ACTION onError(Throwable throwable) {
		LoggingUtils.printStackTrace(VideoFilePreviewImagePlugin.LOGGER, throwable);
		// Errors are logged on the plugin's static logger rather than the injected one, and
		// processing always stops.
		return ERROR_ACTION.STOP;
	}

	@Override
	public void onRegister(File workingDirectory, Clock clock, Collection<Processor> parents) {
		
	}

	@Subscribe(event="start")
	public void onStart() {
		_state.setType(STATE.TYPE.RUNNING);
	}

	@Subscribe(event="stop")
	public void onStop() {
		_state.setType(STATE.TYPE.TERMINATED);
	}
}
