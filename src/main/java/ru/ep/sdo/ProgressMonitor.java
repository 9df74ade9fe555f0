package ru.ep.sdo;

/**
 * Индикатор прогресса
 *
 */
public interface ProgressMonitor {
  
  /**
   * Начало отслеживания хода выполнения
   */
  void begin();
  
  /**
   * Задание хода выполнения
   * @param currentTable - название обрабатываемой таблицы
   * @param progress - процент хода выполнения
   */
  void setProgress( String currentTable, int progress );
  
  /**
   * Конец операции. Индикация хода выполнения более не нужна
   */
  void end();

}
