/*
 * Tests the save-frame plugin inside a RecordingAgent. Most tests send it frames by hand as OUTPUT
 * events, each a solid-colour image, so one pixel of the saved file shows which frame was kept.
 * The checks cover the written file, its scaling, the path it is registered under, the asset path
 * in the output message, and the link's state and status. The last two tests chain it after the
 * video preview plugin and run the chain through Agent.await.
 */
package com.obmevan.agent.plugin.save_frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obmevan.agent.plugin.preview.VideoFilePreviewImagePlugin;
import com.obmevan.agent.plugin.preview.VideoFilePreviewTest;
import com.obmevan.agent.plugin.preview.VideoFilePreviewTest.RecordingAgent;
import com.obmevan.cattura_media_commons.vos.image.ImageUtilities;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.Processor.STATE;
import com.obmevan.share.processor.Processor.STATUS;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.messages.OutputMessage;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.xuggler_commons.Packets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SaveFrameTest
{
    private static final String SAVE_FRAME = SaveFramePlugin.class.getName();

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private static BufferedImage image(final Color color)
    {
        final BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
        final Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 64, 48);
        graphics.dispose();
        return image;
    }

    private static Packets frame(final Color color)
    {
        // Wraps the image as a picture with pts 0, timestamp 0 and source "test"; the no-delay
        // test instead passes the bare BufferedImage.
        return new Packets.Immutable(new IVideoPicture(image(color), 0), 0, ImmutableSet.of("test"));
    }

    private static String outputFile(final RecordingAgent agent)
    {
        // Assumes the first collected output is an OutputMessage whose content is a serialized
        // Asset. It returns that asset's file path, which the tests expect to be relative to the
        // working directory, such as thumb.png.
        final OutputMessage message = (OutputMessage) agent.outputs.get(0);
        return new Element.Serializer.Default().elementFromString(message.getContent(), Asset.class).get().getFile().getPath();
    }

    @Test
    public void savesTheFirstFrameThatComesAfterTheDelay() throws Exception
    {
        final RecordingAgent agent = new RecordingAgent(_folder.getRoot());
        // The test expects a 300 ms wait before saving, then a 16x12 image named thumb.png in the
        // working directory.
        final Processor link = agent.add(SAVE_FRAME, "{\"saveThumbnailTimeout\":300,\"filename\":\"thumb\",\"extension\":\"png\",\"preferredWidth\":16,\"preferredHeight\":12}");
        agent.start();
        final File file = new File(_folder.getRoot(), "thumb.png");
        // Both red frames arrive within the 300 ms, so no file exists yet. A null sender means the
        // frames come from outside the chain.
        agent.send(null, link, "OUTPUT", frame(Color.RED));
        agent.send(null, link, "OUTPUT", frame(Color.RED));
        assertFalse(file.exists());
        // 600 ms leaves twice the 300 ms delay.
        Thread.sleep(600);
        agent.send(null, link, "OUTPUT", frame(Color.BLUE));
        agent.send(null, link, "OUTPUT", frame(Color.GREEN));

        // The file is read straight after the sends with no wait, so the save must finish inside
        // those send calls. The green frame must leave the blue one in place.
        final BufferedImage saved = ImageIO.read(file);
        assertEquals(16, saved.getWidth());
        assertEquals(12, saved.getHeight());
        // (8, 6) is the centre of the 16x12 image, so blue there shows that the scaled blue frame
        // was kept.
        assertEquals(Color.BLUE.getRGB(), saved.getRGB(8, 6));
        // The file is registered under its full path, while the output message below carries only
        // the name relative to the working directory.
        assertEquals(ImmutableSet.of(file.getPath()), agent.registered.keySet());
        assertEquals(1, agent.outputs.size());
        assertEquals("thumb.png", outputFile(agent));
        assertEquals(STATUS.TYPE.SUCCEEDED, link.getStatus().getType());
        assertEquals(STATE.TYPE.TERMINATED, link.getState().getType());
    }

    @Test
    public void withNoDelayNoFilenameAndNoExtensionSavesTheFirstImageAsMediaOutputPng() throws Exception
    {
        final RecordingAgent agent = new RecordingAgent(_folder.getRoot());
        // With no delay and no name, extension or size, the test expects media_output.png at full
        // size in the working directory.
        final Processor link = agent.add(SAVE_FRAME, "{\"saveThumbnailTimeout\":0}");
        agent.start();
        agent.send(null, link, "OUTPUT", new Packets.Immutable(image(Color.RED), 0, ImmutableSet.of("test")));

        assertEquals(Color.RED.getRGB(), ImageIO.read(new File(_folder.getRoot(), "media_output.png")).getRGB(0, 0));
        assertEquals("media_output.png", outputFile(agent));
        assertEquals(STATUS.TYPE.SUCCEEDED, link.getStatus().getType());
    }

    @Test
    public void aLinkBuiltWithoutAConfigKeepsItsFilenameAndExtensionOnRegister() throws Exception
    {
        final ImageUtilities.VO.SaveImage saveImage = new ImageUtilities.VO.SaveImage();
        // The directory "/" is set, but the assertion below expects the asset to name only the
        // filename and extension, thumb.jpg. onRegister gets an empty parent list and no
        // configuration is parsed.
        saveImage.updateSaveFramePath("/", "thumb", "jpg");
        final XugglerPacketSaveFrameLink link = new XugglerPacketSaveFrameLink(saveImage, 0);
        link.onRegister(_folder.getRoot(), new Clock.Pausable(), ImmutableList.of());

        assertEquals("thumb.jpg", new Element.Serializer.Default().elementFromString(link.getOutput(Element.TYPE.ASSET), Asset.class).get().getFile().getPath());
    }

    @Test
    public void anExtensionThatCannotBeWrittenSavesNothingAndKeepsWaiting() throws Exception
    {
        final RecordingAgent agent = new RecordingAgent(_folder.getRoot());
        // ImageIO has no writer for xyz, so ImageUtilities.saveImage returns false and nothing is
        // written. The second frame shows that a failed save does not end the link.
        final Processor link = agent.add(SAVE_FRAME, "{\"saveThumbnailTimeout\":0,\"extension\":\"xyz\"}");
        agent.start();
        agent.send(null, link, "OUTPUT", frame(Color.RED));
        agent.send(null, link, "OUTPUT", frame(Color.RED));

        assertEquals(0, _folder.getRoot().list().length);
        assertTrue(agent.outputs.isEmpty());
        assertEquals(STATE.TYPE.RUNNING, link.getState().getType());
        assertEquals(STATUS.TYPE.UNDETERMINED, link.getStatus().getType());
    }

    @Test
    public void failsAfterTheGraceWhenAllItsParentsFailed() throws Exception
    {
        final RecordingAgent agent = new RecordingAgent(_folder.getRoot());
        // The preview is first, so it becomes the link's only parent. Playing a missing file makes
        // the preview fail.
        final Processor preview = agent.add(VideoFilePreviewImagePlugin.class.getName(), "{}");
        final Processor link = agent.add(SAVE_FRAME, "{}");
        agent.start();
        agent.play(new File(_folder.getRoot(), "missing.mp4"));

        // await polls every 50 ms and passes the preview's state and status changes on to the
        // link. It returns 1 because the link, the last processor, did not succeed.
        assertEquals(1, agent.await());
        assertEquals(STATUS.TYPE.FAILED, preview.getStatus().getType());
        assertTrue(link.getStatus().toString(), link.getStatus().toString().startsWith("FAILED All parent processors failed"));
    }

    @Test
    public void theChainTurnsAClipIntoAThumbnail() throws Exception
    {
        final File clip = VideoFilePreviewTest.clip(_folder.newFile("clip.mp4"), 20);
        // A separate out folder keeps media_output.png apart from the clip. await returning 0
        // means the link, the last processor, succeeded.
        final File workingDir = _folder.newFolder("out");
        final RecordingAgent agent = new RecordingAgent(workingDir);
        agent.add(VideoFilePreviewImagePlugin.class.getName(), "{}");
        agent.add(SAVE_FRAME, "{\"saveThumbnailTimeout\":0}");
        agent.start();
        agent.play(clip);

        assertEquals(0, agent.await());
        // The width of 64 is the clip's own, since no preferred size is set.
        assertEquals(64, ImageIO.read(new File(workingDir, "media_output.png")).getWidth());
    }
}
