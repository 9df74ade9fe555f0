package ru.ep.sdo.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.ep.sdo.handlers.FieldHandler;

/**
 * Аннотация для указания обработчка для сейва/загрузки несколько полей
 */
@Documented
@Target( ElementType.FIELD )
@Retention( value=RetentionPolicy.RUNTIME )
public @interface Handler {

	/**
	 * Класс обработчика
	 */
	public Class<? extends FieldHandler> cls() default FieldHandler.class;

	/**
	 * Параметры, передаваемые в обработчик 
	 */
	public String[] params() default {};
	
	/**
	 * Опеределяет, есть ли поля которые надо конвертить как польязователь надо
	 */
	public boolean useConvertion() default false;

	/**
	 * Массив дополнительным полей, которые участвуют при сохранении/чтении
	 */
	public String[] extraColumns() default {};
}
