/*
 * Builds frame-saving processors from a JSON config. `verify` rejects a null or invalid config.
 * `make` parses the content into `Config` and falls back to an `INVALID` processor when
 * verification or parsing fails; otherwise it returns an `XugglerPacketSaveFrameLink` built from
 * the parsed values. The factory declares video frames as its input and assets as its output, and
 * its options are always an empty JSON object.
 */
package com.obmevan.agent.plugin.save_frame;

import com.obmevan.cattura_media_commons.properties.ImageExtension;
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
public class SaveFramePlugin extends Processor.Factory.Default
{
    public static final String NAME = SaveFramePlugin.class.getName();
    public static final Logger LOGGER = Logger.getLogger(NAME);
    public static final Processor.TYPE PLUGIN_TYPE = Processor.TYPE.ADAPT;

    public SaveFramePlugin()
    {
        super(NAME, PLUGIN_TYPE);
    }

    @Init
    public boolean init()
    {
        return true;
    }


    public boolean verify(StringMimeType config)
    {
        if(config == null || !config.isValid()) return false;
        return true;
    }

    public Processor make(StringMimeType config, String... args)
    {
        // `verify` runs first, so `JSONUtilities.parse` is only reached with a non-null, valid
        // config.
        if (!verify(config)) return Processor.Factory.Option.INVALID.make(config);
        final Config parsedConfig = JSONUtilities.parse(config.getContent(), Config.class);
        // Content that parses to null is treated the same as a config that failed verification.
        if (parsedConfig == null) return Processor.Factory.Option.INVALID.make(config);
        return new XugglerPacketSaveFrameLink(parsedConfig);
    }

    public ListenableFuture<StringMimeType> getOptions(StringMimeType... parentOutputs)
    {
        final SettableFuture<StringMimeType> options = SettableFuture.create();
        // The future is completed before it is returned, so callers get the `{}` options without
        // waiting.
        options.set(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "{}"));
        return options;
    }

    public List<Element.TYPE> getInputInterests()
    {
        return ImmutableList.of(Element.TYPE.VIDEO_FRAME);
    }

    public List<Element.TYPE> getOutputInterests()
    {
        return ImmutableList.of(Element.TYPE.ASSET);
    }

    @Shutdown
    public final void onShutdown()
    {
    }

    /**
     * JSON-bound settings. The defaults are width and height -1, a 500 ms timeout, a null filename
     * and the png extension. The timeout is passed straight to the link, so a config without it
     * delays the capture by 500 ms, not the link's 5000 ms default.
     */
    public static class Config
    {
        private int _width = -1;
        private int _height = -1;
        private int _timeout = 500;
        private String _filename;
        private String _extension = ImageExtension.png.name();

        public String getPluginID()
        {
            return NAME;
        }

        /**
         * The argument is discarded, so a parsed config always reports `NAME` as its plugin ID.
         */
        public void setPluginID(String pluginID)
        {
            // Skip.
        }

        public String getType()
        {
            return Processor.TYPE.ADAPT.name();
        }

        /**
         * The argument is discarded, so the type always reads as `ADAPT`.
         */
        public void setType(String type)
        {
            // Skip.
        }

        public String getFilename()
        {
            return _filename;
        }

        public void setFilename(String filename)
        {
            _filename = filename;
        }

        public String getExtension()
        {
            return _extension;
        }

        public void setExtension(String extension)
        {
            _extension = extension;
        }

        /**
         * These values go unchanged to the save VO's `updatePreferredSize`; -1 is simply what is
         * passed when the JSON gives none.
         */
        public int getPreferredWidth() { return _width; }
        public void setPreferredWidth(int width) { _width = width; }

        public int getPreferredHeight() { return _height; }
        public void setPreferredHeight(int height) { _height = height; }

        public int getSaveThumbnailTimeout() { return _timeout; }
        public void setSaveThumbnailTimeout(int timeout) { _timeout = timeout; }
    }
}
