package ru.ep.sdo.common;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

/**
 * Вспомогательный класс для сравнения Java Bean классов
 */
public class BeanComparator {
	/**
	 * Метод, реализующий сравнение объектов на равенство
	 * @param object1 - первый объект
	 * @param object2 - второй объект
	 * @return true - признак того, что объекты равны
	 */
	public static boolean equals(Object object1, Object object2) {
		// Starts as false, so two nulls, one null or objects of different classes are never equal.
		boolean result = false;
		if (object1 != null && object2 != null) {
			if (object1.getClass().equals(object2.getClass())) {
				Class<?> cls = object1.getClass();
				try {
					result = true;
					BeanInfo beanInfo = Introspector.getBeanInfo(cls);
					PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();
					int i = 0;
					Object value1, value2;
					// Stops at the first property that differs. The Introspector also reports the
					// "class" property, which always matches here because the classes are equal.
					while (i < props.length && result) {
						PropertyDescriptor desc = props[i];
						value1 = desc.getReadMethod().invoke(object1);
						value2 = desc.getReadMethod().invoke(object2);
						result =  (value1 == null && value2 == null) || (value1 != null && value2 != null && value1.equals(value2));
						i++;
					}
				} catch (Exception e) {
					// A property that cannot be read, or a getter that throws, makes the beans unequal.
					result = false;
					e.printStackTrace();
				}
			}
		}
		return result;
	}
}
