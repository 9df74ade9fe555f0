package ru.ep.sdo.handlers.builders;

import ru.ep.sdo.handlers.FieldHandler;

/**
 * Интерфейс для <code>Builder</code>-а, порождающего объекты-обработчики полей.
 *
 * @param <T> тип создаваемого обработчика поля
 */
public interface FieldHandlerBuilder<T extends FieldHandler<?, ?, ?>>{

	/**
	 * Создание нового экземпляра обработчика поля
	 * 
	 * @return новый экземпляр
	 */
	T newInstance();
	
	/**
	 * Возвращает целевой класс, т.е. класс обработчика, для которого предназначается билдер
	 * 
	 * @return целевой класс создаваемого обработчика
	 */
	Class<T> targetClass();
}
