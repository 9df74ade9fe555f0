package ru.ep.sdo;

import com.jgoodies.binding.beans.Observable;

import java.io.Closeable;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Timestamp;
import java.util.List;

import org.w3c.dom.Document;

import ru.ep.sdo.common.EntityHandler;
import ru.ep.sdo.common.Loggable;
import ru.ep.sdo.def.MetaData;
import ru.ep.sdo.def.MetaDataProcessor;
import ru.ep.sdo.def.SessionMetaData;
import ru.ep.sdo.handlers.builders.FieldHandlerBuilderProvider;
import ru.ep.sdo.list.XMLListModel;
import ru.ep.sdo.tree.XMLTreeListModel;

/**
 * Интерфейс сессии. Описывает сессию работы с удаленные объектами.
 * 
 */
public interface Session extends Observable, Loggable, Closeable, AutoCloseable {
  /**
   * Property name under which the isDirty state is published to listeners added through
   * Observable. It matches the isDirty getter so bean bindings can observe it.
   */
  String PROPERTYNAME_DIRTY = "dirty";

  /**
   * Сохраняет изменения в БД
   */
  void save();

  /**
   * Сохранение транзакции в БД
   */
  void commit();

  /**
   * Откат транзакции к последней сохраненной
   */
  void rollback();

  /**
   * Есть ли несохранненные данные
   * 
   * @return <code>true</code> - есть несохраненные
   */
  boolean isDirty();

  /**
   * Возвращает <code>ChangeSummary</code> с момента подключения к БД или фиксации данных
   * последней транзакции
   * 
   * @return <code>ChancheSummary</code>
   */
  ChangeSummary getChangeSummary();

  /**
   * Возвращает мета-данные сессии
   * 
   * @return мета-данные
   */
  SessionMetaData getSessionMetaData();

  /**
   * Возвращает список с указанными параметрами
   * 
   * @param model - модель, которая одновременно содержит параметры списка
   * @return список
   */
  XMLListModel getListModel( Object model );

  /**
   * Возвращает список с указанными параметрами
   * 
   * @param model - модель, которая одновременно содержит параметры дерева
   * @return список
   */
  XMLTreeListModel getTreeListModel( Object model );

  /**
   * Отмечает как готовый к работе
   */
  void open();

  /**
   * Закрывает данную сессию. После закрытия сессии любое обращение к ней
   * возвращает
   * <code>null</code> или программа выбрасывает исключения
   */
  @Override
  void close();

  /**
   * Переоткрывает сессию уже после закрытия.
   */
  void reopen();

  /**
   * Загружает мета-данные в формате XML.
   * 
   * @param in - входной поток
   */
  void loadMapping( Reader in );

  /**
   * Загружает мета-данные в формате XML.
   * 
   * @param in - входной поток
   */
  void loadMapping( InputStream in );

  /**
   * Загружает мета-данные в формате XML.
   * 
   * @param doc - документ
   */
  void loadMapping( Document doc );

  /**
   * Включает/выключает генерацию TRACE на стороне БД.
   * 
   * @param active - активен ли TRACE или нет
   */
  void trace( boolean active );

  /**
   * Возвращает время сервера
   * 
   * @return время сервера
   */
  Timestamp getServerDate();

  /**
   * Возвращает индикатор хода выполнения
   * 
   * @return индикатор хода выполнения
   */
  ProgressMonitor getProgressMonitor();

  /**
   * Устанавливает новый индикатор хода выполнения.
   * 
   * @param progressMonitor - индикатор хода выполнения
   */
  void setProgressMonitor( ProgressMonitor progressMonitor );

  /**
   * Включена ли генерация TRACE на стороне БД
   * 
   * @return <code>true</code> - если TRACE включен
   */
  boolean isTraceActive();

  /**
   * Закрыта ли сессия
   */
  boolean isClosed();

  /**
   * Возвращает билдер обработчиков для полей
   * 
   * @return билдер обработчиков
   */
  FieldHandlerBuilderProvider getFieldHandlerBuilderProvider();

  /**
   * Устнавливает обработчики для полей
   * 
   * @param fieldHandlerBuilderProvider
   */
  void setFieldHandlerBuilderProvider( FieldHandlerBuilderProvider fieldHandlerBuilderProvider );

  /**
   * Добавляет обработчик записей в сессию.
   * 
   * @param handler - обработчик
   */
  void addEntityHandler( EntityHandler<?> handler );

  /**
   * Возвращает обработчики, которые могут отработать указанную запись.
   * 
   * @param clazz - класс записи
   * @return обработчики
   */
  List<EntityHandler<?>> getEntityHandlers( Class<?> clazz );

  /**
   * Возвращает все обработчики записей
   * 
   * @return обработчики
   */
  List<EntityHandler<?>> getEntityHandlers();

  /**
   * Удаляет обработчик из сессии.
   * 
   * @param handler
   */
  void removeEntityHandler( EntityHandler<?> handler );

  /**
   * Возвращает процессор для обработки мета-данных
   * 
   * @param clss
   * @return процессор
   */
  <T extends MetaData, S extends Session> MetaDataProcessor<T, S> getProcessor(
      Class<? extends T> clss );

  /**
   * Устанавливает процессор для обработки мета-данных.
   * 
   * @param clss - класс мета-данных
   * @param processor - обработчик мета-данных
   */
  <T extends MetaData, S extends Session> void setProcessor(
      Class<? extends T> clss, MetaDataProcessor<T, S> processor );

  /**
   * Session listeners are kept apart from the property change listeners that Observable provides.
   */
  void addSessionListener( SessionListener sl );

  void removeSessionListener( SessionListener sl );

  /**
   * Информация о логине. Позволяет идентифицировать сессии нескольких пользователей.
   * 
   * @param user - логин
   */
  void setCurrentUser( String user );

  /**
   * Returns the login passed to setCurrentUser, which is used to tell apart the sessions of
   * several users.
   */
  String getCurrentUser();
}
