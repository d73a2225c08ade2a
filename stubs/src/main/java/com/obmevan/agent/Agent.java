// Stands in for the agent that hosts the plugins: it loads each plugin, joins their processors in a
// chain, feeds the first one a video file, waits for them to finish and reports how each ended.
package com.obmevan.agent;

import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.cattura_xuggler_commons.vos.implementations.FileReader;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.messages.OutputMessage;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.processor.output.ProcessorOutput;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.xuggler_commons.Packets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IVideoPicture;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;

public class Agent {
	
	private final File _workingDir;
	private final Clock.Pausable _clock = new Clock.Pausable();
	private final List<Processor.Factory> _plugins = new CopyOnWriteArrayList<>();
	private final List<Processor> _processors = new CopyOnWriteArrayList<>();
	private final Map<Processor, String> _reported = new ConcurrentHashMap<>();
	
	public Agent(File workingDir) {
		_workingDir = workingDir;
	}
	
	/**
	 * Arguments: video file, working directory, then pairs of plugin class and JSON configuration.
	 */
	public static void main(String[] args) throws Exception {
		Agent agent = new Agent(new File(args[1]));
		for (int i = 2; i + 1 < args.length; i += 2) {
			if (agent.add(args[i], args[i + 1]) == null) {
				System.exit(2);
			}
		}
		agent.start();
		agent.play(new File(args[0]));
		System.exit(agent.await());
	}
	
	/**
	 * Loads the plugin, makes its processor, injects it and registers it at the end of the chain.
	 * Null, once reported, when the configuration is invalid.
	 */
	public Processor add(String pluginClass, String configuration) throws Exception {
		Class<?> type = Class.forName(pluginClass);
		if (!type.isAnnotationPresent(PluginImplementation.class)) {
			throw new IllegalArgumentException(pluginClass + " is not a plugin");
		}
		Processor.Factory plugin = (Processor.Factory) type.getConstructor().newInstance();
		call(plugin, Init.class);
		Processor processor = plugin.make(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, configuration));
		if (processor.getStatus().getType() == Processor.STATUS.TYPE.FAILED) {
			System.out.println(pluginClass + ": invalid configuration " + configuration);
			return null;
		}
		Dispatcher dispatcher = (event, body) -> send(processor, next(processor), event, body);
		Thread.UncaughtExceptionHandler handler = (thread, error) -> fail(processor, error);
		ProcessorOutput output = (path, asset) -> register(path, asset);
		Map<Class<?>, Object> values = ImmutableMap.<Class<?>, Object>builder()
			.put(Processor.Inject.WorkingDirectory.class, _workingDir)
			.put(Processor.Inject.Logger.class, Logger.getLogger(processor.getPluginID()))
			.put(Processor.Inject.Clock.class, _clock)
			.put(Processor.Inject.Dispatcher.class, dispatcher)
			.put(Processor.Inject.ExceptionHandler.class, handler)
			.put(Processor.Inject.ThreadFactory.class, Executors.defaultThreadFactory())
			.put(Processor.Inject.Output.class, output)
			.build();
		for (Field field : processor.getClass().getDeclaredFields()) {
			for (Annotation annotation : field.getAnnotations()) {
				if (values.containsKey(annotation.annotationType())) {
					field.setAccessible(true);
					field.set(processor, values.get(annotation.annotationType()));
				}
			}
		}
		List<Processor> parents = _processors.isEmpty() ? ImmutableList.of() : ImmutableList.of(_processors.get(_processors.size() - 1));
		_plugins.add(plugin);
		_processors.add(processor);
		processor.onRegister(_workingDir, _clock, parents);
		System.out.println(processor.getPluginID() + " outputs " + processor.getOutput(plugin.getOutputInterests().get(0)).getContent());
		return processor;
	}
	
	/**
	 * Starts every processor, then each one tells the next its state.
	 */
	public void start() {
		for (Processor processor : _processors) {
			send(null, processor, "start", null);
		}
		for (Processor processor : _processors) {
			_reported.put(processor, processor.getState() + " " + processor.getStatus());
			sendToNext(processor, "state", processor.getState());
		}
	}
	
	/**
	 * Feeds the file to the first processor: as an asset, or frame by frame as the clock plays it.
	 */
	public void play(File file) {
		Processor first = _processors.get(0);
		if (_plugins.get(0).getInputInterests().contains(Element.TYPE.ASSET)) {
			send(null, first, "OUTPUT", new OutputMessage(new Asset("video", file, file.getName()).to("")));
			return;
		}
		Runner[] reader = new Runner[1];
		reader[0] = FileReader.open(file, FileReader.MODE.PLAYBACK, _clock, new FileReader.Listener() {
			@Override
			public void onOpen(long duration, TimeUnit unit) { }
			
			@Override
			public void onVideoPicture(IVideoPicture picture, long id, float time) {
				if (first.getState().isAtLevel(Processor.STATE.TYPE.TERMINATED)) {
					reader[0].requestShutdown();
				} else {
					send(null, first, "OUTPUT", new Packets.Immutable(picture, picture.getPts() * 1000, ImmutableSet.of(file.getPath())));
				}
			}
			
			@Override
			public void onAudioSamples(IAudioSamples samples, long id, float time) { }
			
			@Override
			public void onComplete() { }
			
			@Override
			public void onFailure(Throwable throwable, String reason, boolean continuing) {
				System.out.println(reason);
			}
		});
		reader[0].requestStartup();
	}
	
	/**
	 * Waits, at most the longest finish timeout, for every processor to terminate, passing each
	 * change of state or status on to the next; stops those still running, reports each and shuts
	 * the plugins down. 0 when the last processor succeeded, else 1.
	 */
	public int await() throws Exception {
		long end = System.currentTimeMillis() + _processors.stream().mapToLong(Processor::getFinishTimeout).max().orElse(0);
		while (System.currentTimeMillis() < end && !_processors.stream().allMatch(p -> p.getState().isAtLevel(Processor.STATE.TYPE.TERMINATED))) {
			for (Processor processor : _processors) {
				String now = processor.getState() + " " + processor.getStatus();
				if (!now.equals(_reported.put(processor, now))) {
					sendToNext(processor, "state", processor.getState());
					sendToNext(processor, "status", processor.getStatus());
				}
			}
			Thread.sleep(50);
		}
		for (Processor processor : _processors) {
			if (!processor.getState().isAtLevel(Processor.STATE.TYPE.TERMINATED)) {
				send(null, processor, "stop", null);
			}
			System.out.println(processor.getPluginID() + " " + processor.getState() + " " + processor.getStatus());
		}
		for (Processor.Factory plugin : _plugins) {
			call(plugin, Shutdown.class);
		}
		return _processors.get(_processors.size() - 1).getStatus().getType() == Processor.STATUS.TYPE.SUCCEEDED ? 0 : 1;
	}
	
	/**
	 * Calls each of the receiver's subscribers to the event whose type takes the body; no receiver
	 * means the agent itself, which prints the event.
	 */
	public void send(Processor sender, Processor receiver, String event, Object body) {
		if (receiver == null) {
			output(event, body);
			return;
		}
		for (Method method : receiver.getClass().getMethods()) {
			Processor.Subscribe subscribe = method.getAnnotation(Processor.Subscribe.class);
			if (subscribe != null && subscribe.event().equals(event) && (body == null || subscribe.type().isInstance(body))) {
				try {
					method.invoke(receiver, method.getParameterCount() == 0 ? new Object[0] : new Object[] { new Event<>(sender, body) });
				} catch (InvocationTargetException ex) {
					fail(receiver, ex.getCause());
				} catch (IllegalAccessException ex) {
					throw new IllegalStateException(ex);
				}
			}
		}
	}
	
	protected void output(String event, Object body) {
		System.out.println(event + " " + body);
	}
	
	protected void register(String path, Asset asset) {
		System.out.println("registered " + path + " " + asset.to("").getContent());
	}
	
	private Processor next(Processor processor) {
		int index = _processors.indexOf(processor) + 1;
		return index < _processors.size() ? _processors.get(index) : null;
	}
	
	private void sendToNext(Processor processor, String event, Object body) {
		if (next(processor) != null) {
			send(processor, next(processor), event, body);
		}
	}
	
	private void fail(Processor processor, Throwable error) {
		if (processor.onError(error) == Processor.ERROR_ACTION.STOP) {
			send(null, processor, "stop", null);
		}
	}
	
	private static void call(Object plugin, Class<? extends Annotation> annotation) throws Exception {
		for (Method method : plugin.getClass().getMethods()) {
			if (method.isAnnotationPresent(annotation)) {
				method.invoke(plugin);
			}
		}
	}
}
