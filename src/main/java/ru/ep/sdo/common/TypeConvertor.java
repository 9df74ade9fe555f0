package ru.ep.sdo.common;

/**
 * One conversion direction; SQLTypes always passes null as param.
 */
public abstract interface TypeConvertor
{
  /**
	 * Конвертирует объект
	 * @param obj - исходный объект
	 */
  public abstract Object convert(Object obj, String param)
    throws ClassCastException;
}
