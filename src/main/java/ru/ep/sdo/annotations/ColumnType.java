package ru.ep.sdo.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация для указания схемы хранения данных в БД полей entity beans
 * Указывается для полей типа Integer или List, для котрых значения сохраняются в виде битовой маски
 */
@Documented
@Target( ElementType.FIELD )
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ColumnType {
	/**
	 * Тип поля
	 */
	public int type();
	/**
	 * Число бит в битовой маске
	 */
	public int size() default -1;
}
