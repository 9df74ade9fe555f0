/*
 * Maps each row of a JDBC ResultSet onto a new instance of an Entity class, filling the fields
 * that carry the Xml annotation. The constructor records each such field with its column name,
 * setter and handler flag, then appends generated extra-column names. setResultSet matches these
 * names against the result set's metadata to fix column indexes and types. fetch then reads rows,
 * converts each value through SQLTypes or the field's handler, and calls the setter. A
 * ColumnTypeDetector found through ServiceLoader may rewrite the reported types.
 */
package ru.ep.sdo.converters;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ServiceLoader;

import ru.ep.sdo.Entity;
import ru.ep.sdo.SDOException;
import ru.ep.sdo.annotations.Handler;
import ru.ep.sdo.annotations.Xml;
import ru.ep.sdo.common.SQLTypes;
import ru.ep.sdo.common.Utils;
import ru.ep.sdo.handlers.FieldHandler;
import ru.ep.sdo.handlers.HasConnection;
import ru.ep.sdo.handlers.builders.FieldHandlerBuilderProvider;
import ru.ep.sdo.sql.SQLSession;

public class SQLAnnotationsResultConverter implements ResultConverter {
  private final SQLSession sqlSession;
  private final Class<? extends Entity> resultClass;
  /**
   * Maps a field to the generated names of the extra columns its handler reads. It may be null,
   * and each field's name count must equal its handler's getExtraColumns length.
   */
  private final HashMap<Field, String[]> extraColumnsNames;
  private ResultSet resultSet;

  /**
   * Xml-annotated fields in scan order. A field's position here is its index in setters, in
   * hasHandlers and in the leading part of columnNames.
   */
  private final ArrayList<Field> fields = new ArrayList<>();

  private final ArrayList<Boolean> hasHandlers = new ArrayList<>();
  private final ArrayList<Method> setters = new ArrayList<>();
  /**
   * One name per field, then every generated extra-column name; these are matched to result
   * columns ignoring case.
   */
  private final ArrayList<String> columnNames = new ArrayList<>();
  /**
   * Parallel to columnNames: the SQL type and the 1-based result column for each name, or null
   * when no column has that name.
   */
  private final ArrayList<Integer> columnTypes = new ArrayList<>();
  private final ArrayList<Integer> columnIndexes = new ArrayList<>();
  /**
   * Optional per-name type override, used only when its length equals the number of names.
   */
  private int[] defineColumnTypes;

  /**
   * Loaded once with the class. Each instance keeps the first detector whose apply accepts its
   * session's connection, or none.
   */
  private static List<ColumnTypeDetector> availableColumnTypeDetectors = new ArrayList<>();
  static {
    for (ColumnTypeDetector columnTypeDetector : ServiceLoader.load(ColumnTypeDetector.class)) {
      availableColumnTypeDetectors.add(columnTypeDetector);
    }
  }
  private ColumnTypeDetector columnTypeDetector;

  public SQLAnnotationsResultConverter(SQLSession sqlSession, Class<? extends Entity> resultClass, HashMap<Field, String[]> extraColumnsNames) {
    this.sqlSession = sqlSession;
    this.resultClass = resultClass;
    this.extraColumnsNames = extraColumnsNames;
    parseClass();
    findColumnTypeDetector();
  }

  public SQLAnnotationsResultConverter(SQLSession sqlSession, Class<? extends Entity> resultClass) {
    this(sqlSession, resultClass, null);
  }

  private void findColumnTypeDetector() {
    for (ColumnTypeDetector columnTypeDetector : availableColumnTypeDetectors) {
      if (columnTypeDetector.apply(sqlSession.getConnection())) {
        this.columnTypeDetector = columnTypeDetector;
        break;
      }
    }
  }

  private void parseClass() {
    fields.clear();
    columnNames.clear();
    Field[] declaredFields = Utils.getDeclaredFields(resultClass);
    for (int i = 0; i < declaredFields.length; i++) {
      Field declaredField = declaredFields[i];
      Xml xmlAnnotation = declaredField.getAnnotation(Xml.class);
      if (xmlAnnotation != null) {
        fields.add(declaredField);
        columnNames.add(xmlAnnotation.name().trim());
        Method setter = Utils.getSetter(resultClass, declaredField);
        if (setter == null) {
          throw new SDOException("Not found setter for field " + declaredField.getName() + " in class " + resultClass.getName());
        }
        setters.add(setter);
        Class<?> handlerCls = null;
        Handler handlerAnnotation = declaredField.getAnnotation(Handler.class);
        if (handlerAnnotation != null) {
          handlerCls = handlerAnnotation.cls();
        } else {
          handlerCls = xmlAnnotation.fieldHandler();
        }
        // A Handler annotation wins over the Xml fieldHandler; FieldHandler.class itself counts as
        // no handler.
        hasHandlers.add(handlerCls != null && handlerCls != FieldHandler.class);
      }
    }
    if (extraColumnsNames != null) {
      // Extra names follow the map's iteration order, but fetch finds them by name, so that order
      // does not matter. The handler is borrowed through a lock that is released in finally even
      // when the count check throws.
      for (Field field : extraColumnsNames.keySet()) {
        FieldHandlerBuilderProvider.FieldHandlerLock<? extends FieldHandler> fieldHandlerLock = Utils.getFieldHandlerLock(sqlSession.getFieldHandlerBuilderProvider(), field);
        try {
          FieldHandler handler = fieldHandlerLock.getFieldHandler();
          if (handler != null) {
            String[] extraColumnNames = handler.getExtraColumns();
            String[] generateColumnNames = extraColumnsNames.get(field);
            int count = extraColumnNames != null ? extraColumnNames.length : 0;
            int generateCount = generateColumnNames != null ? generateColumnNames.length : 0;
            if (count != generateCount) {
              // Message: for this field the number of generated column names does not match the
              // number of extra columns.
              throw new SDOException("Для поля " + field.getName() + "количество сгенерированных имен столбцов не соответствует количеству дополнительных столбцов");
            }
            for (int i = 0; i < generateCount; i++) {
              columnNames.add(generateColumnNames[i]);
            }
          }
        } finally {
          fieldHandlerLock.release();
        }
      }
    }
  }

  /**
   * Both lists are pre-filled with nulls up to the name count, so set(j) works and unmatched names
   * keep a null index. For example, names [ID, NAME] against columns (NAME, ID) give indexes [2,
   * 1]. If two result columns share a name, the later one wins.
   */
  private void parseResultSet() {
    columnTypes.clear();
    columnIndexes.clear();
    try {
      int size = columnNames.size();
      columnIndexes.clear();
      columnTypes.clear();
      Collections.addAll(columnIndexes, new Integer[size]);
      Collections.addAll(columnTypes, new Integer[size]);

      ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
      int columnCount = resultSetMetaData.getColumnCount();
      for (int i = 1; i <= columnCount; i++) {
        String columnName = resultSetMetaData.getColumnName(i);
        int columnType = resultSetMetaData.getColumnType(i);
        String columnTypeName = resultSetMetaData.getColumnTypeName(i);
        if (columnTypeDetector != null) columnType = columnTypeDetector.getColumnType(columnType, columnTypeName);
        //прокручиваем все поля
        for (int j = 0; j < size; j++) {
          if (columnName.equalsIgnoreCase(columnNames.get(j))) {
            columnIndexes.set(j, i);
            columnTypes.set(j, columnType);
          }
        }
      }
      // The override replaces every detected type by position, including those of unmatched names.
      if (defineColumnTypes != null && defineColumnTypes.length == columnTypes.size()) {
        for (int i = 0; i < size; i++) {
          columnTypes.set(i, defineColumnTypes[i]);
        }
      }
    } catch (Exception e) {
      throw SDOException.createException(e);
    }
  }

  private Object getResultSetValue(int columnIndex, int columnType) throws SQLException {
    Object value;

    // Picks a typed getter by SQL type. DATE is read as a Timestamp, and unlisted types go through
    // getObject.
    switch (columnType) {
      case Types.NUMERIC:
        value = resultSet.getBigDecimal(columnIndex);
        break;
      case Types.INTEGER:
        value = resultSet.getInt(columnIndex);
        break;
      case Types.FLOAT:
        value = resultSet.getFloat(columnIndex);
        break;
      case Types.DOUBLE:
        value = resultSet.getDouble(columnIndex);
        break;
      case Types.VARCHAR:
        value = resultSet.getString(columnIndex);
        break;
      case Types.DATE:
      case Types.TIMESTAMP:
        value = resultSet.getTimestamp(columnIndex);
        break;
      case Types.BLOB:
        value = resultSet.getBlob(columnIndex);
        break;
      case Types.CLOB:
        value = resultSet.getClob(columnIndex);
        break;
      default:
        value = resultSet.getObject(columnIndex);
    }
    // getInt, getFloat and getDouble return 0 for SQL NULL, so the wasNull check keeps NULL apart
    // from zero.
    if (resultSet.wasNull()) {
      value = null;
    }
    return value;
  }

  /**
   * A count above zero reads at most count rows, and ALL_ROWS reads to the end. Zero or any other
   * negative returns an empty list without moving the cursor, because count is tested before
   * next().
   */
  public List<Entity> fetch(int count) {
    ArrayList<Entity> objects = count <= 0 ? new ArrayList<Entity>() : new ArrayList<Entity>(count);
    try {
      for (int rowIndex = 0; (count == ALL_ROWS || rowIndex < count) && resultSet.next(); rowIndex++) {
        int columnCount = columnNames.size();
        Object[] values = new Object[columnCount];
        for (int i = 0; i < columnCount; i++) {
          if (columnIndexes.get(i) != null) {
            values[i] = getResultSetValue(columnIndexes.get(i), columnTypes.get(i));
          }
        }
        // Needs an accessible no-argument constructor; each row gets a new entity.
        Entity entity = resultClass.newInstance();
        int fieldCount = fields.size();
        for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
          Field field = fields.get(fieldIndex);
          Object[] extraValues = null;
          // Extra values are looked up by generated name in columnNames, whose tail holds those
          // names.
          if (extraColumnsNames != null && extraColumnsNames.containsKey(field) && extraColumnsNames.get(field) != null) {
            String[] extraColumnNames = extraColumnsNames.get(field);
            extraValues = new Object[extraColumnNames.length];
            for (int i = 0; i < extraColumnNames.length; i++) {
              String extraColumnName = extraColumnNames[i];
              int index = columnNames.indexOf(extraColumnName);
              extraValues[i] = values[index];
            }
          }
          // values[fieldIndex] is the field's own column because the fields fill the front of
          // columnNames.
          Object fieldValue = convertValue(values[fieldIndex], extraValues, fieldIndex);
          setValue(entity, fieldValue, fieldIndex);
        }
        objects.add(entity);
      }
      return objects;
    } catch (Exception e) {
      throw SDOException.createException(e);
    }
  }

  /**
   * With a handler, the handler first gets the connection if it implements HasConnection, then the
   * extra values. The raw value is converted to the handler's SQL-side type and then passed to
   * convertUponSet. Without a handler, or when the lock yields none, the value is converted
   * straight to the field's type.
   */
  private Object convertValue(Object value, Object[] extraValues, final int fieldIndex) {
    Field field = fields.get(fieldIndex);
    Object newValue = value;
    try {
      if(hasHandlers.get(fieldIndex)) {
        FieldHandlerBuilderProvider.FieldHandlerLock<? extends FieldHandler> fieldHandlerLock = Utils.getFieldHandlerLock(sqlSession.getFieldHandlerBuilderProvider(), field);
        try {
          FieldHandler handler = fieldHandlerLock.getFieldHandler();
          if (handler != null) {
            if (handler instanceof HasConnection) {
              ((HasConnection)handler).setConnection(sqlSession.getConnection());
            }
            handler.setExtraValues(extraValues);
            newValue = SQLTypes.convert(newValue, handler.getSqlInFieldType());
            newValue = handler.convertUponSet(newValue);
          } else {
            newValue = SQLTypes.convert(newValue, field.getType());
          }
        } finally {
          fieldHandlerLock.release();
        }
      } else {
        newValue = SQLTypes.convert(newValue, field.getType());
      }
      return newValue;
    } catch (Exception e) {
      // Wraps the failure, naming the raw value and the field.
      throw new SDOException("Can't convert \"" + value + "\" for field " + field, e);
    }
  }

  private void setValue(Entity entity, Object value, int fieldIndex) {
    Field field = fields.get(fieldIndex);
    Method setter = setters.get(fieldIndex);
    try {
      // Any exception from the setter, including one it throws itself, is wrapped as SDOException.
      setter.invoke(entity, value);
    } catch (Exception e) {
      throw new SDOException("Can't set \"" + value + "\" for field " + field, e);
    }
  }

  public int[] getDefineColumnTypes() {
    return defineColumnTypes;
  }

  /**
   * Takes effect at the next setResultSet, since that is where the override is applied.
   */
  public void setDefineColumnTypes(int[] defineColumnTypes) {
    this.defineColumnTypes = defineColumnTypes;
  }

  public ResultSet getResultSet() {
    return resultSet;
  }

  /**
   * Must precede fetch, because metadata is read here to fix column indexes and types.
   */
  public void setResultSet(ResultSet resultSet) {
    this.resultSet = resultSet;
    parseResultSet();
  }

  public void setSource(Object source) {
    if (source instanceof ResultSet)
      setResultSet((ResultSet) source);
    else
      throw new SDOException("Param source must be instance of ResultSet");
  }

  public Object getSource() {
    return getResultSet();
  }
}
