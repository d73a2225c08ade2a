/*
 * Saves one frame from a packet stream as an image after a delay, then publishes it as an asset.
 * Control runs through the swappable `_saveImageFn`. `updateSaveFramePath` arms `StartTimeout`
 * when the save VO will save, the first `OUTPUT` packet starts a timer, and when the timer fires
 * `DefaultSavePacketImage` writes the next usable packet. A successful save registers the asset,
 * dispatches it as `OUTPUT` and marks the link `TERMINATED`. The save function and the
 * `_saveThumbnail` flag are written from both the event thread and the timer thread, which is why
 * both are volatile. Parent status events can end the link as failed once every tracked parent has
 * failed.
 */
package com.obmevan.agent.plugin.save_frame;

import com.obmevan.cattura_media_commons.properties.ImageExtension;
import com.obmevan.cattura_media_commons.vos.image.ImageUtilities;
import com.obmevan.cattura_xuggler_commons.utilities.XugglerImageUtilities;
import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.messages.OutputMessage;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.processor.output.ProcessorOutput;
import com.obmevan.share.utils.io.LoggingUtils;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.utils.time.Time;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.obmevan.share.xuggler_commons.Packets;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Sets;
import com.xuggle.xuggler.IVideoPicture;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XugglerPacketSaveFrameLink implements Processor<Packets, Void>
{
    public static final int DEFAULT_SAVE_THUMBNAIL_TIMEOUT_IN_MILLISECONDS = 5000;
    private static final String DEFAULT_IMAGE_FILENAME = "media_output";
    private int _saveThumbnailTimeout = DEFAULT_SAVE_THUMBNAIL_TIMEOUT_IN_MILLISECONDS;
    private final ImageUtilities.VO.SaveImage _saveImageVO = new ImageUtilities.VO.SaveImage();
    /**
     * Starts as the no-op `Option` and is replaced by the constructors, the timer task, `clear`
     * and the save functions themselves.
     */
    private volatile SaveImageFn _saveImageFn = SaveImageFn.Option;
    private final STATE _state = new STATE(STATE.TYPE.NEW);
    private final STATUS _status = new STATUS(STATUS.TYPE.UNDETERMINED);

    private interface SaveImageFn
    {
        /**
         * Idle state: it drops every packet and returns false, so `onOutput` does nothing until
         * the link is re-armed.
         */
        SaveImageFn Option = new SaveImageFn()
        {

            @Override
            public final boolean saveImage(Packets data)
            {
                return false;
            }
        };

        boolean saveImage(Packets data);
    }

    /**
     * A new `Timer` is created for each scheduling, because a cancelled `Timer` cannot accept
     * further tasks.
     */
    private Timer _saveThumbnailTimeoutTimer;
    /**
     * Set to true by the timer task or by a zero timeout. `DefaultSavePacketImage` writes only
     * while it is true.
     */
    private volatile boolean _saveThumbnail = false;
    @Inject.WorkingDirectory
    private File _workingDir;
    @Inject.Logger
    private Logger _logger;
    @Inject.Clock
    private Clock.Pausable _clock;
    @Inject.Dispatcher
    private Dispatcher _dispatcher;
    @Inject.ExceptionHandler
    private Thread.UncaughtExceptionHandler _handler;
    @Inject.ThreadFactory
    private ThreadFactory _threadFactory;
    @Inject.Output
    private ProcessorOutput _processorOutput;
    private SaveFramePlugin.Config _config;

    /**
     * Control flow logic
     */
    private Set<Processor> _parentProcessors = Sets.newHashSet();
    /**
     * Parents whose status reported `FAILED`. It is compared for equality with the set of parents
     * seen through state events.
     */
    private Set<Processor> _failedParentProcessors = Sets.newHashSet();

    public XugglerPacketSaveFrameLink(final SaveFramePlugin.Config config)
    {
        // `/` is a placeholder directory; `onRegister` replaces it with the working directory and
        // re-arms the save function.
        this("/",
                config.getFilename(),
                config.getExtension(),
                config.getSaveThumbnailTimeout(),
                config.getPreferredWidth(),
                config.getPreferredHeight());
        _config = config;
    }

    public XugglerPacketSaveFrameLink(final ImageUtilities.VO.SaveImage saveImageVO, final int saveThumbnailTimeout)
    {
        this(saveImageVO.getDirectory(),
                saveImageVO.getFilename(),
                saveImageVO.getExtension(),
                saveThumbnailTimeout);
    }

    public XugglerPacketSaveFrameLink(final String directory,
                                final String filename,
                                final String extension,
                                final int saveThumbnailTimeout)
    {
        updateSaveFramePath(directory, filename, extension);
        setSaveThumbnailTimeoutInMilliseconds(saveThumbnailTimeout);
    }

    public XugglerPacketSaveFrameLink(final String directory,
                                final String filename,
                                final String extension,
                                final int saveThumbnailTimeout,
                                final int preferredThumbnailWidth,
                                final int preferredThumbnailHeight)
    {
        _saveImageVO.updatePreferredSize(preferredThumbnailWidth, preferredThumbnailHeight);
        updateSaveFramePath(directory, filename, extension);
        setSaveThumbnailTimeoutInMilliseconds(saveThumbnailTimeout);
    }

    @Subscribe(event = "state")
    public final void onParentState(final Event<Processor.STATE> stateEvent) throws Exception
    {
        /**
         * Track all first-level parents.
         */
        _parentProcessors.add(stateEvent.getOrigin());
    }

    @Subscribe(event = "status")
    public final void onParentStatus(final Event<Processor.STATUS> statusEvent) throws Exception
    {
        if (statusEvent.getBody().getType() == STATUS.TYPE.FAILED)
        {
            _failedParentProcessors.add(statusEvent.getOrigin());
        }

        // This holds when every tracked parent has failed. It also holds when both sets are empty,
        // so a status event that arrives before any state event, of any type, starts the
        // countdown.
        if (_failedParentProcessors.equals(_parentProcessors))
        {
            // The countdown is 10 seconds. Each qualifying status event starts another one, and
            // the `TERMINATED` check below turns the later ones into no-ops.
            final Time.VO.Timestamp time = new Time.VO.Timestamp(TimeUnit.SECONDS, 10L);
            final Time.VO.Timeout.Listener listener = new Time.VO.Timeout.Listener()
            {
                @Override
                public void onTimeout()
                {
                    if (_state.isAtLevel(STATE.TYPE.TERMINATED)) return;
                    // `clear` cancels the timer and disarms saving, so no frame is written after
                    // the failure is reported.
                    clear();
                    _state.setType(STATE.TYPE.TERMINATED);
                    _logger.log(Level.SEVERE, "All parent processors failed and failed to receive valid input, terminating as failed");
                    _status.update(STATUS.TYPE.FAILED, new Exception("All parent processors failed and haven't received valid input."));
                }
            };

            Time.VO.Timeout.countdown(time, listener);
        }
    }

    @Subscribe(event = "OUTPUT", type = Packets.class)
    public final void onOutput(final Event<Packets> data)
    {
        // Delegates to whichever function is current. Its boolean result is ignored here.
        _saveImageFn.saveImage(data.getBody());
    }

    public void cancelAllTasks()
    {
        // -1 reaches the non-positive branch of `scheduleThumbnailCapture`, which only cancels the
        // pending timer.
        scheduleThumbnailCapture(-1);
    }

    public final void clear()
    {
        cancelAllTasks();
        // After this no packet is saved until `updateSaveFramePath` arms `StartTimeout` again.
        _saveImageFn = SaveImageFn.Option;
    }

    public final void setSaveThumbnailTimeoutInMilliseconds(final int duration)
    {
        // Read when `StartTimeout` fires. Zero or less saves the very packet that triggered it,
        // with no delay.
        _saveThumbnailTimeout = duration;
    }

    public final void updateSaveFramePath(final String directory,
                                          final String filename,
                                          final String extension)
    {
        _saveImageVO.updateSaveFramePath(directory, filename, extension);
        // A VO that will not save leaves the link idle, whatever was armed before.
        _saveImageFn = _saveImageVO.willSaveImage() ? StartTimeout : SaveImageFn.Option;
    }

    public TYPE getType()
    {
        return SaveFramePlugin.PLUGIN_TYPE;
    }

    public final STATE getState()
    {
        return _state;
    }

    public final STATUS getStatus()
    {
        return _status;
    }

    public String getPluginID()
    {
        return SaveFramePlugin.NAME;
    }

    public String getNodeID()
    {
        return getPluginID();
    }

    public long getFinishTimeout()
    {
        // 10 minutes, i.e. 600000 ms.
        return Time.VO.Duration.of(10L, TimeUnit.MINUTES).toMillis();
    }

    public final boolean willSaveImage()
    {
        return _saveImageVO.willSaveImage();
    }

    public final StringMimeType getOutput(final Element.TYPE outputInterest)
    {
        try
        {
            // The asset is named from the filename and extension that onRegister settled. Any
            // exception, or any other interest, yields an empty Asset.
            if (outputInterest == Element.TYPE.ASSET)
            {
                final Asset asset = new Asset("image",
                        new File(_saveImageVO.getFilename() + "." + _saveImageVO.getExtension()),
                        DEFAULT_IMAGE_FILENAME);
                return asset.to("");
            }
            if (outputInterest == Element.TYPE.listOf())
            {
            }
        }
        catch (Exception e)
        {
            // Skip
        }

        // The fallback for every interest other than `ASSET`, and for any exception.
        return new Asset().to("");
    }

    public final void onRegister(final File workingDir,
                                 final Clock systemClock,
                                 final Collection<Processor> parents)
    {
        // The placeholder directory is replaced here and the save function is re-armed. The
        // filename and extension are those the constructor set; null ones fall back to
        // media_output and png.
        updateSaveFramePath(workingDir.getAbsolutePath(),
                MoreObjects.firstNonNull(_saveImageVO.getFilename(), DEFAULT_IMAGE_FILENAME),
                MoreObjects.firstNonNull(_saveImageVO.getExtension(), ImageExtension.png.name()));
    }

    public ERROR_ACTION onError(final Throwable error)
    {
        LoggingUtils.printStackTrace(SaveFramePlugin.LOGGER, error);
        // The error is logged to the plugin's static logger rather than the injected one, and
        // every error stops the processor.
        return ERROR_ACTION.STOP;
    }

    @Subscribe(event = "start")
    public void onStart()
    {
        _state.setType(STATE.TYPE.RUNNING);
    }

    @Subscribe(event = "stop")
    public void onStop()
    {
        // Cancelling the timer keeps it from arming `DefaultSavePacketImage` after stop. The
        // current save function itself is left as it is.
        cancelAllTasks();
        _state.setType(STATE.TYPE.TERMINATED);
    }

    //
    // Helpers
    //
    private void scheduleThumbnailCapture(final int saveThumbnailTimeout)
    {
        if (_saveThumbnailTimeoutTimer != null)
        {
            // `Timer.cancel` discards the pending capture and ends the timer's thread.
            _saveThumbnailTimeoutTimer.cancel();
        }

        // A non-positive delay only cancels the pending capture.
        if (saveThumbnailTimeout <= 0)
        {
            return;
        }

        // A daemon timer, so a pending capture does not keep the JVM alive.
        _saveThumbnailTimeoutTimer = new Timer(true);
        _saveThumbnailTimeoutTimer.schedule(
                new TimerTask()
                {
                    @Override
                    public final void run()
                    {
                        // Runs on the timer thread. The flag is written before the function swap,
                        // so an event thread that sees the new function also sees the flag as
                        // true.
                        _saveThumbnail = true;
                        _saveImageFn = DefaultSavePacketImage;
                    }
                },
                saveThumbnailTimeout);
    }

    //
    // Save packet image methods
    //
    private final SaveImageFn StartTimeout = new SaveImageFn()
    {
        @Override
        public final boolean saveImage(Packets data)
        {
            // Disarming first means only the first packet starts a timer. For example, with a 500
            // ms timeout the first packet schedules the capture, packets for the next 500 ms are
            // dropped, and the first usable packet after that is saved.
            _saveImageFn = Option;
            if(_saveThumbnailTimeout > 0)
            {
                scheduleThumbnailCapture(_saveThumbnailTimeout);
            }
            else
            {
                _saveThumbnail = true;
                // With no delay, the triggering packet itself is written.
                return DefaultSavePacketImage.saveImage(data);
            }
            // Returns false when the capture was only scheduled.
            return false;
        }
    };

    private final SaveImageFn DefaultSavePacketImage = new SaveImageFn()
    {
        @Override
        public final boolean saveImage(Packets data)
        {
            // A null packet, or one carrying neither image type, leaves this function armed so the
            // next packet is tried.
            if (data == null || !(data.types().contains(MediaData.TYPE.BUFFERED_IMAGE) || data.types().contains(MediaData.TYPE.VIDEO_PICTURE)))
            {
                return false;
            }

            // Disarming before the long save makes `OUTPUT` events that arrive during the write do
            // nothing. The failure branches put this function back.
            _saveImageFn = Option;
            // If this fails, the function stays `Option`, so no later packet is tried.
            if (_saveThumbnail && _saveImageVO.willSaveImage())
            {
                // A packet carrying both types is saved as a video picture.
                if(data.types().contains(MediaData.TYPE.VIDEO_PICTURE))
                {
                    IVideoPicture copied;
                    /**
                     * Create a copy to avoid the original, who can be continually used, gets locked
                     * during the lengthy save image processing request.
                     */
                    synchronized (data)
                    {
                        final IVideoPicture picture = data.asVideoPicturePacket().content();
                        copied = MediaDataUtils.VideoPicture.copy(picture);
                    }
                    /** Save the image. */
                    if (XugglerImageUtilities.save(copied, _saveImageVO))
                    {
                        _status.setType(STATUS.TYPE.SUCCEEDED);
                        onSavingComplete();
                    }
                    else
                    {
                        // Re-arms this function so the next packet retries the save. Retries have
                        // no limit.
                        _saveImageFn = this;
                    }

                    // The copy is released whether or not the save succeeded, and true is returned
                    // in both cases.
                    copied.delete();
                    return true;
                }
                if(data.types().contains(MediaData.TYPE.BUFFERED_IMAGE))
                {
                    if (ImageUtilities.saveImage(data.asAWTBufferedImagePacket().content(), _saveImageVO))
                    {
                        _status.setType(STATUS.TYPE.SUCCEEDED);
                        onSavingComplete();
                    }
                    else {
                        // As for video pictures, a failed write leaves this function armed for the
                        // next packet.
                        _saveImageFn = this;
                    }
                    return true;
                }
            }
            return false;
        }

        private void onSavingComplete()
        {
            // Clearing the flag and disarming first keeps any further packet from writing a second
            // image.
            _saveThumbnail = false;
            _saveImageFn = SaveImageFn.Option;

            /** Register the image URL result, named as the file that was written. */
            final Asset asset = new Asset("image",
                    new File(_saveImageVO.getFilename() + "." + _saveImageVO.getExtension()),
                    DEFAULT_IMAGE_FILENAME);
            asset.setCreationDate(new Date());
            // The asset is registered under the VO's well-formed path before it is dispatched.
            _processorOutput.register(_saveImageVO.getWellFormedPath(), asset);
            cancelAllTasks();
            // Listeners receive the same asset that was registered, serialized with an empty
            // argument.
            final OutputMessage outputMessage = new OutputMessage(asset.to(""));
            _dispatcher.send("OUTPUT", outputMessage);
            // `TERMINATED` is set only after the output has been dispatched.
            _state.setType(STATE.TYPE.TERMINATED);
        }
    };
}
