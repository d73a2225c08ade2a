/*
 * Runs the video preview plugin inside RecordingAgent, which keeps dispatched bodies and
 * registered assets in memory instead of printing them. Each test adds the plugin through
 * Agent.add with a JSON configuration, then feeds it a clip made by clip(), a bad file, or events
 * sent by hand. It checks the collected outputs together with the processor's state and status.
 */
package com.obmevan.agent.plugin.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obmevan.agent.Agent;
import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.Processor.STATE;
import com.obmevan.share.processor.Processor.STATUS;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.xuggler_commons.Packets;
import com.google.common.collect.ImmutableSet;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VideoFilePreviewTest {
	
	private static final String PREVIEW = VideoFilePreviewImagePlugin.class.getName();
	
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();
	
	/**
	 * Joins plugins by the agent's own steps and keeps what the last one sends and what is registered.
	 */
	public static class RecordingAgent extends Agent {
		/**
		 * Filled by output, which Agent.send calls only for what the last processor in the chain
		 * dispatches, since that processor has no next receiver. The list is concurrent because a
		 * dispatch may come from the file reader's thread.
		 */
		public final List<Object> outputs = new CopyOnWriteArrayList<>();
		/**
		 * Keyed by the path given to the processor's injected Output; a repeated path replaces the
		 * earlier asset.
		 */
		public final Map<String, Asset> registered = new ConcurrentHashMap<>();
		
		public RecordingAgent(File workingDir) {
			super(workingDir);
		}
		
		@Override
		protected void output(String event, Object body) {
			outputs.add(body);
		}
		
		@Override
		protected void register(String path, Asset asset) {
			registered.put(path, asset);
		}
	}
	
	/**
	 * A 64x48 clip of the given number of frames at 10 frames a second.
	 */
	public static File clip(File file, int frames) throws IOException {
		// At 10 frames a second, 20 frames make a 2-second clip, and every frame is the same blank
		// image.
		AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(file, 10);
		for (int i = 0; i < frames; i++) {
			encoder.encodeImage(new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR));
		}
		encoder.finish();
		return file;
	}
	
	@Test
	public void sendsOneFrameOfTheFirstAssetAndIgnoresTheNext() throws Exception {
		File clip = clip(_folder.newFile("clip.mp4"), 20);
		RecordingAgent agent = new RecordingAgent(_folder.getRoot());
		Processor preview = agent.add(PREVIEW, "{\"saveThumbnailTimeout\":500}");
		agent.start();
		// No await follows, so the checks rely on play finishing delivery before it returns, as
		// Agent.play does when the first plugin's input interests include ASSET. The second play
		// checks that nothing more is sent.
		agent.play(clip);
		agent.play(clip);
		
		assertEquals(1, agent.outputs.size());
		Packets packet = (Packets) agent.outputs.get(0);
		assertEquals(ImmutableSet.of(MediaData.TYPE.VIDEO_PICTURE), packet.types());
		long pts = packet.asVideoPicturePacket().content().getPts();
		assertTrue(pts > 0);
		// The timestamp is expected to be 1000 times pts, so pts 500000 gives timestamp=500000000,
		// followed by the clip's absolute path as the only source.
		assertTrue(packet.toString(), packet.toString().endsWith("timestamp=" + pts * 1000 + " sources=[" + clip.getAbsolutePath() + "]"));
		assertEquals(STATUS.TYPE.SUCCEEDED, preview.getStatus().getType());
		assertEquals(STATE.TYPE.TERMINATED, preview.getState().getType());
	}
	
	@Test
	public void failsOnAMissingFileOrOneThatIsNoVideo() throws Exception {
		File text = _folder.newFile("text.mp4");
		Files.write(text.toPath(), "no video".getBytes());
		// A fresh agent per file keeps one run's terminated processor from affecting the next;
		// text.mp4 has the right name but holds no video data.
		for (File file : new File[] { new File(_folder.getRoot(), "missing.mp4"), text }) {
			RecordingAgent agent = new RecordingAgent(_folder.getRoot());
			Processor preview = agent.add(PREVIEW, "{}");
			agent.start();
			agent.play(file);
			
			assertEquals(STATUS.TYPE.FAILED, preview.getStatus().getType());
			assertEquals(STATE.TYPE.TERMINATED, preview.getState().getType());
			assertTrue(agent.outputs.isEmpty());
		}
	}
	
	@Test
	public void refusesNullOrUnparseableConfigurations() throws Exception {
		RecordingAgent agent = new RecordingAgent(_folder.getRoot());
		// add returns null when the made processor is FAILED: here first for a null configuration,
		// then for JSON cut off after a colon.
		assertNull(agent.add(PREVIEW, null));
		assertNull(agent.add(PREVIEW, "{\"saveThumbnailTimeout\":"));
	}
	
	@Test
	public void failsTenSecondsAfterAllItsParentsFailed() throws Exception {
		RecordingAgent agent = new RecordingAgent(_folder.getRoot());
		Processor orphan = agent.add(PREVIEW, "{}");
		Processor kept = agent.add(PREVIEW, "{}");
		StringMimeType configuration = new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "{}");
		// Made directly, not through add, so these parents are outside the chain, get no injected
		// fields and serve only as event senders.
		Processor failedParent = new VideoFilePreviewImagePlugin().make(configuration);
		Processor liveParent = new VideoFilePreviewImagePlugin().make(configuration);
		// orphan hears only from failedParent. kept also gets liveParent's state and no failure
		// from it, so one of kept's parents has not failed.
		agent.send(failedParent, orphan, "state", failedParent.getState());
		agent.send(failedParent, kept, "state", failedParent.getState());
		agent.send(liveParent, kept, "state", liveParent.getState());
		agent.send(failedParent, orphan, "status", new STATUS(STATUS.TYPE.FAILED));
		agent.send(failedParent, kept, "status", new STATUS(STATUS.TYPE.FAILED));
		
		// The 9 and 11 seconds bracket the ten-second wait with a second of slack on each side.
		Thread.sleep(9000);
		assertFalse(orphan.getState().isAtLevel(STATE.TYPE.TERMINATED));
		Thread.sleep(2000);
		assertEquals(STATE.TYPE.TERMINATED, orphan.getState().getType());
		assertTrue(orphan.getStatus().toString(), orphan.getStatus().toString().startsWith("FAILED All parent processors failed"));
		assertFalse(kept.getState().isAtLevel(STATE.TYPE.TERMINATED));
		assertEquals(STATUS.TYPE.UNDETERMINED, kept.getStatus().getType());
	}
}
