// Stands in for the agent's processor framework: the contract that every processor of a pipeline
// implements, with its state, status, event subscriptions and injected fields.
package com.obmevan.share.processor;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Clock;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collection;
import java.util.List;

public interface Processor<I, O> {
	
	enum TYPE { ADAPT }
	
	enum ERROR_ACTION { STOP }
	
	class STATE {
		public enum TYPE { NEW, RUNNING, TERMINATED }
		
		private volatile TYPE _type;
		
		public STATE(TYPE type) {
			_type = type;
		}
		
		public TYPE getType() {
			return _type;
		}
		
		public void setType(TYPE type) {
			_type = type;
		}
		
		public boolean isAtLevel(TYPE type) {
			return _type.compareTo(type) >= 0;
		}
		
		@Override
		public String toString() {
			return _type.name();
		}
	}
	
	class STATUS {
		public enum TYPE { UNDETERMINED, SUCCEEDED, FAILED }
		
		private volatile TYPE _type;
		private volatile Exception _cause;
		
		public STATUS(TYPE type) {
			_type = type;
		}
		
		public TYPE getType() {
			return _type;
		}
		
		public void setType(TYPE type) {
			_type = type;
		}
		
		public void update(TYPE type, Exception cause) {
			_cause = cause;
			_type = type;
		}
		
		@Override
		public String toString() {
			return _cause == null ? _type.name() : _type + " " + _cause.getMessage();
		}
	}
	
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	@interface Subscribe {
		String event();
		Class<?> type() default Object.class;
	}
	
	interface Inject {
		@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface WorkingDirectory { }
		@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Logger { }
		@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Clock { }
		@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Dispatcher { }
		@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface ExceptionHandler { }
		@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface ThreadFactory { }
		@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Output { }
	}
	
	TYPE getType();
	
	STATE getState();
	
	STATUS getStatus();
	
	String getPluginID();
	
	String getNodeID();
	
	long getFinishTimeout();
	
	StringMimeType getOutput(Element.TYPE type);
	
	ERROR_ACTION onError(Throwable throwable);
	
	void onRegister(File workingDirectory, Clock clock, Collection<Processor> parents);
	
	interface Factory {
		
		Processor make(StringMimeType configuration, String... args);
		
		boolean verify(StringMimeType configuration);
		
		ListenableFuture<StringMimeType> getOptions(StringMimeType... parentOutputs);
		
		List<Element.TYPE> getInputInterests();
		
		List<Element.TYPE> getOutputInterests();
		
		abstract class Default implements Factory {
			private final String _name;
			private final Processor.TYPE _type;
			
			protected Default(String name, Processor.TYPE type) {
				_name = name;
				_type = type;
			}
		}
		
		enum Option {
			INVALID;
			
			/**
			 * A processor that is already TERMINATED and FAILED, its cause naming the configuration.
			 */
			public Processor make(StringMimeType configuration, String... args) {
				final STATE state = new STATE(STATE.TYPE.TERMINATED);
				final STATUS status = new STATUS(STATUS.TYPE.FAILED);
				status.update(STATUS.TYPE.FAILED, new IllegalArgumentException("Invalid configuration: "
					+ (configuration == null ? null : configuration.getContent())));
				return new Processor<Object, Object>() {
					public TYPE getType() { return TYPE.ADAPT; }
					public STATE getState() { return state; }
					public STATUS getStatus() { return status; }
					public String getPluginID() { return name(); }
					public String getNodeID() { return name(); }
					public long getFinishTimeout() { return 0; }
					public StringMimeType getOutput(Element.TYPE type) { return null; }
					public ERROR_ACTION onError(Throwable throwable) { return ERROR_ACTION.STOP; }
					public void onRegister(File workingDirectory, Clock clock, Collection<Processor> parents) { }
				};
			}
		}
	}
}
