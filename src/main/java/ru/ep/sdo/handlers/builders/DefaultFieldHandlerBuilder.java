package ru.ep.sdo.handlers.builders;

import ru.ep.sdo.SDOException;
import ru.ep.sdo.handlers.FieldHandler;

/**
 * Реализация генератора для обработчика поля по умолчанию
 * 
 * @param <T> тип создаваемого обработчика поля
 */
public class DefaultFieldHandlerBuilder<T extends FieldHandler<?, ?, ?>> implements FieldHandlerBuilder<T> {

	private final Class<T> targetClass;
	
	public DefaultFieldHandlerBuilder(Class<T> targetClass){
		this.targetClass = targetClass;
	}
	
	/**
	 * targetClass needs an accessible no-arg constructor. Any reflective failure is rethrown as
	 * SDOException. Each call builds a new handler.
	 */
	public T newInstance(){
		try{
			return targetClass.newInstance();
		} catch (Exception ex){
			throw SDOException.createException(ex);
		}
	}
	
	public Class<T> targetClass(){
		return targetClass;
	}
}
