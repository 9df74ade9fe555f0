/*
 * Turns metadata-described SQL into statements executed for entities. collectParams walks the
 * parameter list and reads each value from the entity's current or old state through
 * getParamValue, which may pass it through an annotated field handler; it builds parallel value
 * and type lists. lock, dml and batchDml log the SQL and values via logMessage, run the statement
 * and wrap any failure in an SDOException carrying that message. getSqlOutClass and the BLOB/CLOB
 * checks tell subclasses which Java type a field is written as.
 */
package ru.ep.sdo.sql;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ep.sdo.Entity;
import ru.ep.sdo.SDOException;
import ru.ep.sdo.annotations.Handler;
import ru.ep.sdo.common.SDOTypeMap;
import ru.ep.sdo.common.StatementExecutor;
import ru.ep.sdo.common.Utils;
import ru.ep.sdo.common.UtilsSQL;
import ru.ep.sdo.def.AttributeMetaDataList;
import ru.ep.sdo.def.MetaDataProcessor;
import ru.ep.sdo.handlers.FieldHandler;
import ru.ep.sdo.handlers.HasConnection;
import ru.ep.sdo.handlers.builders.FieldHandlerBuilderProvider;
import ru.ep.sdo.lob.blob.SDOBlob;
import ru.ep.sdo.lob.clob.SDOClob;

public class SQLMetaDataProcessor<T extends SQLMetaData> implements MetaDataProcessor<T, SQLSession> {

    protected static Logger logger = LoggerFactory.getLogger(SQLMetaDataProcessor.class);

  /**
   * Filled once when the class loads, in ServiceLoader order; dml uses the first entry whose apply
   * accepts the connection.
   */
  private static List<SqlProcessor> availableSqlProcessors = new ArrayList<>();

  static {
	  for (SqlProcessor sqlProcessor : ServiceLoader.load(SqlProcessor.class)) {
		  availableSqlProcessors.add(sqlProcessor);
	  }
  }

	/**
	 * Fills paramValues and paramTypes in step, one entry per parameter in list order, so index i
	 * of both lists describes placeholder i. A non-null value gets a null type, leaving the binder
	 * to work from the value. A null value gets the SQL type id that SDOTypeMap maps from the
	 * wrapped attribute's Java class name, since a bare null carries no type.
	 */
	private void collectParams(T sqlMetaData, SQLSession session, Entity entity,  ArrayList<Object> paramValues, List<Integer> paramTypes){

		AttributeMetaDataList params = sqlMetaData.getParameters();
		int paramSize = params.size();
		for (int i = 0; i < paramSize; i++) {
			SQLParameterMetaData param = (SQLParameterMetaData)params.get(i);
			// Parameters with version new read the entity as it is now; old ones, the default for
			// keys, read entity.getOldValue().
			Object propertyValue = getParamValue(entity, param.getName(), param.getVersion().equals(SQLParameterMetaData.VERSION_NEW), session);
			paramValues.add(propertyValue);
			if(propertyValue != null){
				paramTypes.add(null);
			}
			else{
				String columnTypeName = param.getAttribute().getClassName();
				SDOTypeMap typeMap = SDOTypeMap.findByJavaType(columnTypeName);
				paramTypes.add(typeMap.getSQLTypeId());
			}
		}

		// The current user goes after all entity parameters, so the SQL must end with one extra
		// placeholder for it.
		if (sqlMetaData.isInstallUserInLastParam()) {
			paramValues.add(session.getCurrentUser());
			paramTypes.add(Types.VARCHAR);
		}
	}

	public void lock(T sqlMetaData, SQLSession session, Entity entity) {
		String sql = sqlMetaData.getSql();

		ArrayList<Object> paramValues = new ArrayList<Object>();
		List<Integer> paramTypes = new ArrayList<Integer>();

		collectParams(sqlMetaData, session, entity, paramValues, paramTypes);
		// A generated lock has placeholders for the id columns only, so only their values are bound.
		if (sqlMetaData instanceof SQLTableMetaData && ((SQLTableMetaData) sqlMetaData).getStatementType() == SQLTableMetaData.STATEMENT_TYPE_LOCK) {
			AttributeMetaDataList params = sqlMetaData.getParameters();
			// Walks backwards so that removing an element does not shift the indices still to be
			// checked; entries past the parameter list, such as an appended user, stay in place.
			for (int i = params.size() - 1; i >= 0; i--) {
				if (!Boolean.TRUE.equals(params.get(i).getId())) {
					paramValues.remove(i);
					paramTypes.remove(i);
				}
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Выполняется блокировка, class = {}\n{}",	entity.getClass().getName(), logMessage(sql, paramValues));
		}
		if (session.getLogBuffer() != null) {
			session.getLogBuffer().add(
					String.format("Выполняется блокировка, class = %1$s\n%2$s",	entity.getClass().getName(), logMessage(sql, paramValues)));
		}

		try (PreparedStatement stm = session.getPreparedStatement(sql);) {
			UtilsSQL.execute(session.getConnection(), sql, paramValues, paramTypes);
		}
		catch(Exception ex) {
			throw new SDOException(logMessage(sql, paramValues), ex);
		}


	}

  @Override
  public void dml(T sqlMetaData, SQLSession session, Entity entity) {
    String sql = sqlMetaData.getSql();
    ArrayList<Object> paramValues = new ArrayList<Object>();
    List<Integer> paramTypes = new ArrayList<Integer>();

    collectParams(sqlMetaData, session, entity, paramValues, paramTypes);

    if (logger.isDebugEnabled()) {
      logger.debug("Сохраняется class = {}\n{}", entity.getClass().getName(), logMessage(sql, paramValues));
    }
    if (session.getLogBuffer() != null) {
      session.getLogBuffer().add(String.format("Сохраняется class = %1$s\n%2$s", entity.getClass().getName(), logMessage(sql, paramValues)));
    }

    try{

	    // The first service-loaded SqlProcessor that accepts this connection runs the statement;
	    // when none does, UtilsSQL.execute runs it.
	    SqlProcessor selectedSqlProcessor = null;

	    for (SqlProcessor sqlProcessor : availableSqlProcessors) {
		    if (sqlProcessor.apply(session.getConnection())) {
			    selectedSqlProcessor = sqlProcessor;
			    break;
		    }
	    }


	    if (selectedSqlProcessor == null) {
        UtilsSQL.execute(session.getConnection(), sql, paramValues, paramTypes);
      }
      else {
        selectedSqlProcessor.execute(session.getConnection(), sql, paramValues, paramTypes);
      }

   }
    catch(Exception ex) {
      // Any failure, including one during processor selection, is rethrown with the SQL and bound
      // values in the message.
      throw new SDOException(logMessage(sql, paramValues), ex);
    }
  }

  @Override
  public void batchDml(T sqlMetaData, SQLSession session, List<Entity> entities) {
    String sql = sqlMetaData.getSql();
	  int entitiesCount = entities.size();
	  // Element i belongs to entities.get(i). All values are gathered before the statement is
	  // prepared, so a failure reading any entity stops the batch before anything is bound or
	  // sent.
	  List<?>[] allParamValues = new List[entitiesCount];
    List<Integer>[] allParamTypes = new List[entitiesCount];


    for (int i = 0; i < entitiesCount; i++) {

      Entity entity = entities.get(i);
	    ArrayList<Object> paramValues = new ArrayList<Object>();
	    List<Integer> paramTypes = new ArrayList<Integer>();

	    collectParams(sqlMetaData, session, entity, paramValues, paramTypes);

      allParamValues[i] = paramValues;
      allParamTypes[i] = paramTypes;

    }

    // entities.get(0) needs a non-empty list whenever debug logging or a log buffer is active; the
    // first entity's class name labels the whole batch.
    if (logger.isDebugEnabled()) {
      logger.debug("Сохраняется пакет class = {}\n{}", entities.get(0).getClass().getName(), logMessage(sql, allParamValues));
    }
    if (session.getLogBuffer() != null) {
      session.getLogBuffer().add(String.format("Сохраняется пакет class = %1$s\n%2$s", entities.get(0).getClass().getName(), logMessage(sql, allParamValues)));
    }

    try(PreparedStatement stm = session.getPreparedStatement(sql);) {

	    // Each entity's values are bound to the same statement and queued with addBatch;
	    // StatementExecutor.Utils.executeBatch then sends the whole queue.
	    for (int i = 0; i < entitiesCount; i++) {

		    UtilsSQL.bindParams(stm, allParamValues[i], allParamTypes[i]);

		    stm.addBatch();
	    }

      StatementExecutor.Utils.executeBatch(stm);
    }
    catch(Exception ex) {
      throw new SDOException(logMessage(sql, allParamValues), ex);
    }
  }

  /**
   * Получить значение параметра.
   *
   * @param entity объект
   * @param propertyName название свойства
   * @param isNew true - брать текущее значение, false - старое значение объекта
   * @return значение параметра
   */
  protected Object getParamValue(Entity entity, String propertyName, boolean isNew, SQLSession session) {

	  // Stays null when the old value is requested and the entity has none.
	  Object value = null;

	  if (!isNew) {
		  entity = entity.getOldValue();
	  }

	  if (entity != null) {

		  // The raw property value is returned unchanged unless the declared field carries
		  // @Handler and its handler agrees to convert it.
		  value = entity.getPropertyValue(propertyName);
		  // если задан обработчик свойства
		  Field field = Utils.getDeclaredField(entity.getClass(), propertyName);
		  if (field != null) {

			  Handler handlerAnnotation = field.getAnnotation(Handler.class);
			  if (handlerAnnotation != null) {

				  // The lock is released in finally, so the handler is given back even when
				  // conversion throws.
				  FieldHandlerBuilderProvider.FieldHandlerLock<? extends FieldHandler> fieldHandlerLock = Utils.getFieldHandlerLock(session.getFieldHandlerBuilderProvider(), field);
				  try {
					  FieldHandler fieldHandler = fieldHandlerLock.getFieldHandler();
					  if (fieldHandler != null) {
						  // The handler decides, given the annotation's useConvertion setting,
						  // whether convertUponGet applies.
						  boolean useConvertion = fieldHandler.useConvertion(handlerAnnotation.useConvertion());
						  if (useConvertion) {
							  // устанавливаем соединение с бд в обработчике, если это требуется
							  if (fieldHandler instanceof HasConnection) {
								  ((HasConnection)fieldHandler).setConnection(session.getConnection());
							  }
							  value = fieldHandler.convertUponGet(value);
						  }
					  }
				  } finally {
					  fieldHandlerLock.release();
				  }

			  }
		  }
	  }

	  return value;
  }

  /**
   * Вывод сообщения отладочной информации.
   */
  protected String logMessage(String sql, List<?>... allParamValues) {

  	StringBuilder logMessage = new StringBuilder();

	  logMessage.append("Запрос:\n");
	  logMessage.append(sql + "\n");

	  // Each list is one parameter set. With more than one, as batchDml passes, the blocks are
	  // numbered: two entities give "Параметры 1" and "Параметры 2". A single set is unnumbered.
	  for (int i = 0; i < allParamValues.length; i++) {
	  	List<?> paramValues = allParamValues[i];

		  logMessage.append("Параметры");
		  if(allParamValues.length > 1) {
			  logMessage.append(" " + (i+1));
		  }
		  logMessage.append(":\n");

		  for(Object paramValue : paramValues){
			  logMessage.append(paramValue + "\n");
		  }
	  }

	  return logMessage.toString();
  }

  /**
   * Вернуть SqlOutClass для поля.
   *
   * @param entity сущность 
   * @param fieldName имя поля
   * @return SqlOutClass, если определен обработчик с конвертацией, иначе тип поля; null, если поле не найдено
   */
  protected Class<?> getSqlOutClass(Entity entity, String fieldName, SQLSession session) {
    // Stays null when entity or fieldName is null or the class declares no such field; otherwise
    // it holds the declared type, replaced by the handler's SQL-out type when conversion is on.
    Class<?> fieldType = null;
    if (entity != null && fieldName != null) {
      Field field = Utils.getDeclaredField(entity.getClass(), fieldName);
      if (field != null) {
        fieldType = field.getType();
        Handler handlerAnnotation = field.getAnnotation(Handler.class);
        if (handlerAnnotation != null) {
          FieldHandlerBuilderProvider.FieldHandlerLock<? extends FieldHandler> fieldHandlerLock = Utils.getFieldHandlerLock(session.getFieldHandlerBuilderProvider(), field);
          try {
            FieldHandler fieldHandler = fieldHandlerLock.getFieldHandler();
            if (fieldHandler != null) {
              boolean useConvertion = fieldHandler.useConvertion(handlerAnnotation.useConvertion());
              if (useConvertion) {
                fieldType = fieldHandler.getSqlOutFieldType();
              }
            }
          } finally {
            fieldHandlerLock.release();
          }
        }
      }
    }
    return fieldType;
  }

  /**
   * Проверка на принадлежность поля сущности к типу BLOB.
   *
   * @param entity сущность
   * @param fieldName имя поля
   * @return true - если поле является BLOB
   */
  protected boolean isSDOBlobField(Entity entity, String fieldName, SQLSession session) {
    Class<?> blobType = getSqlOutClass(entity, fieldName, session);
    if (blobType == null) {
      return false;
    }
    // Subtypes of SDOBlob count too; a field whose type cannot be found is not treated as a BLOB.
    return SDOBlob.class.isAssignableFrom(blobType);
  }
  /**
   * Проверка на принадлежность поля сущности к типу CLOB.
   *
   * @param entity сущность
   * @param fieldName имя поля
   * @return true - если поле является CLOB
   */
  protected boolean isSDOClobField(Entity entity, String fieldName, SQLSession session) {
    Class<?> clobType = getSqlOutClass(entity, fieldName, session);
    if (clobType == null) {
      return false;
    }
    // Same rule as the BLOB check: SDOClob or any subtype, and false for an unknown field.
    return SDOClob.class.isAssignableFrom(clobType);
  }

}
