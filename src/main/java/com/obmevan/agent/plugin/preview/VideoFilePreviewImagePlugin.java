/*
 * Plugin factory that turns a JSON configuration into a VideoFilePreviewProcessor and declares
 * asset input and video-frame output. make checks the configuration with verify, parses its
 * content into Config, and returns the framework's invalid processor if either step fails. Config
 * carries only the thumbnail timeout. Its plugin ID and type getters return fixed values, and
 * their setters ignore what they are given.
 */
package com.obmevan.agent.plugin.preview;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.JSONUtilities;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.List;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;

@PluginImplementation
public class VideoFilePreviewImagePlugin extends Processor.Factory.Default {
	
	public static final String NAME = VideoFilePreviewImagePlugin.class.getName();
	public static final Logger LOGGER = Logger.getLogger(NAME);
	public static final Processor.TYPE PLUGIN_TYPE = Processor.TYPE.ADAPT;
	
	public static class Config {
		/**
		 * Defaults to 1000 ms; the processor raises anything below 500 ms to 500 when it is
		 * constructed.
		 */
		private int _timeout = VideoFilePreviewProcessor.DEFAULT_SAVE_THUMBNAIL_TIMEOUT_IN_MILLISECONDS;
		
		public String getPluginID() {
			return NAME;
		}
		
		/**
		 * A no-op, so the reported ID stays NAME whatever is passed.
		 */
		public void setPluginID(String pluginID) { }
		
		public String getType() {
			return PLUGIN_TYPE.name();
		}
		
		public void setType(String type) { }
		
		public int getSaveThumbnailTimeout() {
			return _timeout;
		}
		
		public void setSaveThumbnailTimeout(int timeout) {
			_timeout = timeout;
		}
	}
	
	public VideoFilePreviewImagePlugin() {
		super(NAME, Processor.TYPE.ADAPT);
	}
	
	@Init
	public boolean init() {
		return true;
	}
	
	public boolean verify(StringMimeType configuration) {
		// A null configuration or one that reports itself invalid is rejected before any parsing.
		if (configuration == null || !configuration.isValid()) {
			return false;
		}
		
		return true;
	}
	
	public Processor make(StringMimeType configuration, String... args) {
		if (!verify(configuration)) {
			return Processor.Factory.Option.INVALID.make(configuration);
		}
		
		Config config = JSONUtilities.parse(configuration.getContent(), Config.class);
		
		// Parsing can yield null, which is treated like a failed verify.
		if (config == null) {
			return Processor.Factory.Option.INVALID.make(configuration);
		}

		return new VideoFilePreviewProcessor(config);
	}

	@Override
	public ListenableFuture<StringMimeType> getOptions(StringMimeType... parentOutputs) {
		SettableFuture<StringMimeType> future = SettableFuture.create();
		// The options are always an empty JSON object, already completed, whatever parent outputs
		// are passed.
		future.set(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "{}"));
		return future;
	}
	
	@Override
	public List<Element.TYPE> getInputInterests() {
		return ImmutableList.of(Element.TYPE.ASSET);
	}
	
	@Override
	public List<Element.TYPE> getOutputInterests() {
		return ImmutableList.of(Element.TYPE.VIDEO_FRAME);
	}
	
	@Shutdown
	public final void onShutdown() {
	}
}
