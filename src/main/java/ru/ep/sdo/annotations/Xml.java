package ru.ep.sdo.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.ep.sdo.handlers.FieldHandler;

/**
 * Аннотация для определения способов записи значений полей класса в XML 
 * где название поля - имя атрибута XML или имя узла с данным именем
 */
@Documented
@Target( {ElementType.FIELD, ElementType.TYPE} )
@Retention( value=RetentionPolicy.RUNTIME )
public @interface Xml {
	// Constants declared on the annotation type, so every use of @Xml refers to the same tag and
	// attribute names.
	public static final String TAG_XML_ROW = "ROW";
	public static final String TAG_XML_ROWSET = "ROWSET";
	public static final String ATTRIBUTE_XML_CLASSNAME = "classname";
	/**
	 * Тип узла
	 */
	public enum XmlType { 
		/**
		 * Default for type(): the value is written as a node with the given name.
		 */
		XML_TYPE_NODE,
		/**
		 * Written as an attribute; the type() comment limits this to simple types.
		 */
		XML_TYPE_ATTRIBUTE
	}
	/**
	 * Название узла или атрибута.
	 * Для классов должно совпадать с именем тэга  
	 */
	public String name();
	
	/**
	 * Тип узла. Атрибутом может быть тип только для простых типов  
	 */
	public XmlType type() default XmlType.XML_TYPE_NODE;

	/**
	 * @deprecated Используйте аннотацию @Handler указанием handler и параметров для каждого поля 
	 */
	@Deprecated
	public Class<? extends FieldHandler> fieldHandler() default FieldHandler.class;
	/**
	 * @deprecated Используйте аннотацию @Handler указанием handler и параметров для каждого поля 
	 */
	@Deprecated
	public String[] handlerParams() default {};

	/**
	 * @deprecated Используйте аннотацию @Handler указанием handler и параметров для каждого поля 
	 */
	@Deprecated
	public boolean useConvertion() default false;

	
}
