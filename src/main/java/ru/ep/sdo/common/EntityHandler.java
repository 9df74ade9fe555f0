package ru.ep.sdo.common;

/**
 * Интерфейс обработчика событий записи (вставка, обновление, удаление)
 *
 * @param <T> целевой класс Entity beans
 */
public interface EntityHandler<T> {
	
	/**
	 * Метод для манипуляции записи перед вставкой в БД
	 * @param managerType - тиа менеджера  
	 * @param item - целевой объект 
	 */
	public void beforeInsert( int managerType, T item );

	/**
	 * Метод для манипуляции записи после вставки в БД. Можно, например, проставить ID 
	 * @param managerType - тиа менеджера  
	 * @param item - целевой объект
	 */
	public void afterInsert( int managerType, T item );

	/**
	 * Метод для манипуляции записи перед обновленим в БД.
	 * @param managerType - тиа менеджера  
	 * @param item - целевой объект
	 * @param fieldName - имя обновления
	 * @param oldValue - старое значение поля
	 * @param newValue - новое значение поля
	 */
	public void onUpdate( int managerType, T item, String fieldName, Object oldValue, Object newValue );
	
	/**
	 * Метод для манипуляции записи перед удалением в БД. 
	 * @param managerType - тиа менеджера 
	 * @param item - целевой объект
	 */
	public void beforeDelete( int managerType, T item );

	/**
	 * Метод для манипуляции записи после удаления в БД
	 * @param managerType - тиа менеджера 
	 * @param item - целевой объект
	 */
	public void afterDelete( int managerType, T item );
	
	/**
	 * возвращает целевой класс данного обработчика.
	 */
	public Class<T> targetClass();
}
