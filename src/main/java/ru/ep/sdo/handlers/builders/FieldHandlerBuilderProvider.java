/*
 * Builders that create field handlers are registered by the handler class each one targets, and
 * the handlers they make are pooled per builder for reuse. The constructor registers default
 * builders for the built-in handler classes, then any builders passed in. getFieldHandler finds
 * the builder for a class, takes an idle handler from that builder's queue or creates a new one,
 * and wraps it in a FieldHandlerLock. Calling release on the lock puts the handler back into the
 * same queue, so the next request for that class can reuse it.
 */
package ru.ep.sdo.handlers.builders;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.ep.sdo.SDOException;
import ru.ep.sdo.handlers.BigDecimalFieldHandler;
import ru.ep.sdo.handlers.BooleanFieldHandler;
import ru.ep.sdo.handlers.ByteArrayFieldHandler;
import ru.ep.sdo.handlers.DateStringFieldHandler;
import ru.ep.sdo.handlers.DateTimeStringFieldHandler;
import ru.ep.sdo.handlers.FieldHandler;
import ru.ep.sdo.handlers.NumberStringHandler;
import ru.ep.sdo.handlers.OracleTimestampLTZFieldHandler;
import ru.ep.sdo.handlers.SDOBlobFieldHandler;
import ru.ep.sdo.handlers.SDOClobFieldHandler;
import ru.ep.sdo.handlers.StringBlobFieldHandler;
import ru.ep.sdo.handlers.TimestampStringFieldHandler;
import ru.ep.sdo.handlers.TimestampWithLocalTimeZoneFieldHandler;
import ru.ep.sdo.handlers.XPathFieldHandler;
import ru.ep.sdo.handlers.ZipBlobFieldHandler;

/**
 * Класс, позволяющий получить обработчик поля для SDOObject
 * 
 */
public class FieldHandlerBuilderProvider{

	/**
	 * Keyed by each builder's targetClass(), so registering a second builder for the same handler
	 * class replaces the first.
	 */
	protected Map<Class<?>, FieldHandlerBuilder<?>> builders = new HashMap<Class<?>, FieldHandlerBuilder<?>>();
	/**
	 * Idle handlers for each builder. A queue is created on the first request for that builder and
	 * holds only handlers that were released.
	 */
	protected ConcurrentHashMap<FieldHandlerBuilder<?>, ConcurrentLinkedQueue<FieldHandler<?,?,?>>> handlers = new ConcurrentHashMap<FieldHandlerBuilder<?>, ConcurrentLinkedQueue<FieldHandler<?,?,?>>>();
	
	public FieldHandlerBuilderProvider(FieldHandlerBuilder<?>...builders){
		addFieldHandlerBuilder(new DefaultFieldHandlerBuilder<BigDecimalFieldHandler>(BigDecimalFieldHandler.class));
		addFieldHandlerBuilder(new DefaultFieldHandlerBuilder<BooleanFieldHandler>(BooleanFieldHandler.class));
		addFieldHandlerBuilder(new DefaultFieldHandlerBuilder<ByteArrayFieldHandler>(ByteArrayFieldHandler.class));
		addFieldHandlerBuilder(new DefaultFieldHandlerBuilder<DateStringFieldHandler>(DateStringFieldHandler.class));
	    addFieldHandlerBuilder(new DefaultFieldHandlerBuilder<DateTimeStringFieldHandler>(DateTimeStringFieldHandler.class));
	    addFieldHandlerBuilder(new DefaultFieldHandlerBuilder<NumberStringHandler>(NumberStringHandler.class));
	    addFieldHandlerBuilder(new DefaultFieldHandlerBuilder<OracleTimestampLTZFieldHandler>(OracleTimestampLTZFieldHandler.class));
	    addFieldHandlerBuilder(new DefaultFieldHandlerBuilder<SDOBlobFieldHandler>(SDOBlobFieldHandler.class));
	    addFieldHandlerBuilder(new DefaultFieldHandlerBuilder<SDOClobFieldHandler>(SDOClobFieldHandler.class));
	    addFieldHandlerBuilder(new DefaultFieldHandlerBuilder<StringBlobFieldHandler>(StringBlobFieldHandler.class));
	    addFieldHandlerBuilder(new DefaultFieldHandlerBuilder<TimestampStringFieldHandler>(TimestampStringFieldHandler.class));
	    addFieldHandlerBuilder(new DefaultFieldHandlerBuilder<TimestampWithLocalTimeZoneFieldHandler>(TimestampWithLocalTimeZoneFieldHandler.class));
	    addFieldHandlerBuilder(new DefaultFieldHandlerBuilder<ZipBlobFieldHandler>(ZipBlobFieldHandler.class));
	    addFieldHandlerBuilder(new DefaultFieldHandlerBuilder<XPathFieldHandler>(XPathFieldHandler.class));
	    // Passing an explicit null array adds nothing. Passed builders are added after the
	    // defaults, so one targeting a built-in handler class overrides its default builder.
	    if (builders != null){
	    	for (FieldHandlerBuilder<?> builder : builders){
	    		addFieldHandlerBuilder(builder);
	    	}
	    }
	}
	
	/**
	 * Возвращает генератор обработчика полей по заданному классу 
	 * 
	 * @param handlerClass
	 *            класс обработчика
	 * @return генератор обработчика полей
	 */
	public <T extends FieldHandler<?, ?, ?>> FieldHandlerBuilder<T> getFieldHandlerBuilder(Class<T> handlerClass) {
		// The cast relies on addFieldHandlerBuilder keying each builder by its own targetClass().
		// Returns null when no builder is registered for the class.
		return (FieldHandlerBuilder<T>) builders.get(handlerClass);
	}

	/**
	 * Добавляет генератор обработчика полей
	 * 
	 * @param builder
	 *            генератор обработчика полей
	 */
	public void addFieldHandlerBuilder(FieldHandlerBuilder<?> builder) {
		builders.put(builder.targetClass(), builder);
	}

	public void removeFieldHandlerBuilder(FieldHandlerBuilder<?> builder) {
		// Removes whatever builder is stored for that target class, even if it is a different
		// instance. Its handler queue stays in handlers.
		builders.remove(builder.targetClass());
	}
	
	public final <T extends FieldHandler<?,?,?>> FieldHandlerLock<T> getFieldHandler(Class<T> fieldHandlerClass){
		FieldHandlerBuilder<T> builder = getFieldHandlerBuilder(fieldHandlerClass);
		if (builder != null){
			ConcurrentLinkedQueue<FieldHandler<?, ?, ?>> handlersQueue = handlers.get(builder);
			if (handlersQueue == null){
				// If two threads get here together, putIfAbsent keeps only the first queue, and
				// the following get makes both threads use that stored queue.
				handlers.putIfAbsent(builder, new ConcurrentLinkedQueue<FieldHandler<?,?,?>>());
				handlersQueue = handlers.get(builder);
			}
			// An empty queue returns null, and a new instance is built. A polled handler leaves
			// the queue, so each handler in use belongs to only one caller until it is released.
			T fieldHandler = (T) handlersQueue.poll();
			if (fieldHandler == null){
				fieldHandler = builder.newInstance();
			}
			return new FieldHandlerLock<T>(fieldHandler, handlersQueue);
		} else {
			// Reached when no builder was registered for the class or it was removed.
			throw new SDOException("Not found builder for handler \"" + fieldHandlerClass.getName() + "\"");
		}
	}
	
	/**
	 * Обёртка для получения и возрата обработчика полей {@link FieldHandlerBuilderProvider#getFieldHandler(Class)}
	 *
	 */
	public static final class FieldHandlerLock<T extends FieldHandler<?,?,?>> {
		private final T fieldHandler;
		private final ConcurrentLinkedQueue<FieldHandler<?,?,?>> handlersQueue;
		public FieldHandlerLock(T fieldHandler, ConcurrentLinkedQueue<FieldHandler<?,?,?>> handlersQueue){
			this.fieldHandler = fieldHandler;
			this.handlersQueue = handlersQueue;
		}
		
		public T getFieldHandler(){
			return fieldHandler;
		}
		
		public void release(){
			// A lock from getFieldHandler always has a queue. A lock built directly with a null
			// queue returns nothing to any pool on release.
			if (handlersQueue != null){
				handlersQueue.add(fieldHandler);
			}
		}
	}
}
