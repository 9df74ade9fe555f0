package ru.ep.sdo.common;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.ep.sdo.Entity;
import ru.ep.sdo.SDOException;
import ru.ep.sdo.annotations.Handler;
import ru.ep.sdo.annotations.Xml;
import ru.ep.sdo.def.TreeMetaData;
import ru.ep.sdo.filter.EmptyFilter;
import ru.ep.sdo.filter.Filter;
import ru.ep.sdo.filter.MultiFilter;
import ru.ep.sdo.handlers.FieldHandler;
import ru.ep.sdo.handlers.builders.FieldHandlerBuilderProvider;
import ru.ep.sdo.list.XMLListModel;
import ru.ep.sdo.tree.XMLTreeListModel;
import ru.ep.utils.ResourceUtils;
import ru.ep.utils.UtilsXML;

/**
 * Вспомогательные функции для сущностей.
 */
public class Utils {
  /**
   * Shared lock with no handler class and no handler, returned for fields whose handler class is
   * FieldHandler itself.
   */
  private static final FieldHandlerBuilderProvider.FieldHandlerLock EMPTY_FIELD_HANDLER_LOCK =
                                new FieldHandlerBuilderProvider.FieldHandlerLock(null, null);

  /**
   * The comma before milliseconds is part of the default pattern; other masks are applied per
   * call.
   */
  public static final String TIMESTAMP_FORMAT = "dd/MM/yyyy HH:mm:ss,SSS";

  /**
   * One shared instance: the remove methods find it by identity (==), so it must never be
   * reassigned or swapped for another EmptyFilter.
   */
  private static EmptyFilter utilsEmptyFilter = new EmptyFilter();

  /**
   * Добавляет пустой фильтр к фильтру каждого верхнего уровня дерева,
   * предварительно убрав ранее добавленный пустой фильтр.
   * @param treeListModel Дата сет дерева.
   */
  public static void setEmptyFilter(XMLTreeListModel treeListModel) {
    // Removing first keeps repeated calls from nesting the empty filter inside ever deeper AND
    // filters.
    removeEmptyFilter(treeListModel);
    TreeMetaData treeMetaData = (TreeMetaData)treeListModel.getSession().
                           getSessionMetaData().getTreeMapping().getMapping(treeListModel.getId());
    // Only the top levels (children of null) are changed; deeper levels keep their filters.
    Object[] levels = treeMetaData.getChildLevels(null);
    for (int i = 0; i < levels.length; i++) {
      Filter filter = treeListModel.getLevel(levels[i]).getFilter();
      if (filter == null)
        filter = utilsEmptyFilter;
      else {
        Filter treeFilter = filter;
        filter = new MultiFilter(Filter.OPERATION_AND);
        ((MultiFilter)filter).addFilter(utilsEmptyFilter);
        ((MultiFilter)filter).addFilter(treeFilter);
      }
      treeListModel.getLevel(levels[i]).setFilter(filter);
    }
  }

  /**
   * Убирает пустые фильтры, добавленные setEmptyFilter.
   * @param treeListModel Дата сет дерева.
   */
  public static void removeEmptyFilter(XMLTreeListModel treeListModel) {
    TreeMetaData treeMetaData = (TreeMetaData)treeListModel.getSession().
                                    getSessionMetaData().getTreeMapping().getMapping(treeListModel.getId());
    Object[] levels = treeMetaData.getChildLevels(null);
    for (int i = 0; i < levels.length; i++) {
      Filter filter = treeListModel.getLevel(levels[i]).getFilter();
      // Only this exact instance counts as ours; an EmptyFilter from elsewhere is left in place.
      if (filter == utilsEmptyFilter)
        filter = null;
      else if (filter instanceof MultiFilter) {
        MultiFilter multiFilter = (MultiFilter)filter;
        multiFilter.removeFilter(utilsEmptyFilter);
        // Once our filter is removed, a MultiFilter holding one filter collapses back to that
        // filter, and an empty one becomes null.
        if (multiFilter.getFilters().length == 1)
          filter = multiFilter.getFilters()[0];
        else if (multiFilter.getFilters().length == 0)
          filter = null;
      }
      treeListModel.getLevel(levels[i]).setFilter(filter);
    }
  }

  /**
   * Добавляет пустой фильтр к фильтру плоской модели,
   * предварительно убрав ранее добавленный пустой фильтр.
   * @param listModel Дата сет плоского списка.
   */
  public static void setEmptyFilter(XMLListModel listModel) {
    removeEmptyFilter(listModel);
    Filter filter = listModel.getFilter();
    // Unlike the tree version, any EmptyFilter already set here is replaced, not wrapped.
    if (filter == null || filter instanceof EmptyFilter)
      filter = utilsEmptyFilter;
    else {
      Filter listFilter = filter;
      filter = new MultiFilter(Filter.OPERATION_AND);
      ((MultiFilter)filter).addFilter(utilsEmptyFilter);
      ((MultiFilter)filter).addFilter(listFilter);
    }
    listModel.setFilter(filter);
  }

  /**
   * Убирает пустые фильтры, добавленные setEmptyFilter.
   * @param listModel Дата сет плоского списка.
   */
  public static void removeEmptyFilter(XMLListModel listModel) {
    Filter filter = listModel.getFilter();
    if (filter == utilsEmptyFilter)
      filter = null;
    else if (filter instanceof MultiFilter) {
      MultiFilter multiFilter = (MultiFilter)filter;
      multiFilter.removeFilter(utilsEmptyFilter);
      if (multiFilter.getFilters().length == 1)
        filter = multiFilter.getFilters()[0];
      else if (multiFilter.getFilters().length == 0)
        filter = null;
    }
    listModel.setFilter(filter);
  }

  /**
   * Парсит XML как Document.
   * @param reader Reader на XML.
   * @return Document.
   * @throws SDOException При ошибке парсинга.
   */
  public static Document parse(Reader reader) throws SDOException {
    return UtilsXML.parse(reader);
  }

  /**
   * Парсит XML как Document.
   * @param inputSource Input source на XML.
   * @return Document.
   * @throws SDOException При ошибке парсинга.
   */
  public static Document parse(InputSource inputSource) throws SDOException {
    return UtilsXML.parse(inputSource);
  }

  /**
   * Парсит XML как Document.
   * @param inputStream Input stream на XML.
   * @return Document.
   * @throws SDOException При ошибке парсинга.
   */
  public static Document parse(InputStream inputStream) throws SDOException {
    return UtilsXML.parse(inputStream);
  }

  /**
   * Сохраняет Document в файл.
   * @param doc Document.
   * @param filename Имя файла.
   * @throws FileNotFoundException Если не удалось открыть файл.
   * @throws UnsupportedEncodingException Если кодировка не поддерживается.
   * @throws TransformerFactoryConfigurationError При ошибке настройки преобразователя.
   * @throws TransformerException При ошибке преобразования.
   */
  public static void xml2file(Document doc, String filename) throws FileNotFoundException, UnsupportedEncodingException, TransformerFactoryConfigurationError, TransformerException {
    UtilsXML.xml2file(doc, filename);
  }

  /**
   * These caches fill lazily without locking. Two threads may compute the same entry, and the
   * later put wins, which is harmless because both compute the same content.
   */
  private static Map<Class<?>, LinkedHashSet<Field>> propertyNameFieldMap = new ConcurrentHashMap<>();
  private static Map<Class<?>, String[]> fieldNamesMap = new ConcurrentHashMap<>();
  private static Map<Class<?>, String[]> declaredFieldNamesMap = new ConcurrentHashMap<Class<?>, String[]>();
  private static Map<Class<?>, Field[]> declaredFieldsMap = new ConcurrentHashMap<Class<?>, Field[]>();

  private static SimpleDateFormat format;

  static {
    format = new SimpleDateFormat(TIMESTAMP_FORMAT);
  }

  /**
   * В ентити находятся поля с названиями их свойств. Например, если поле имя,
   * то будет поле PROPERTYNAME_NAME, строковое, final, static, = "name"
   */
  private static void fillPropertyNameFields(Class<?> cls, LinkedHashSet<Field> fields) {
    LinkedHashSet<Field> propertyNameFields = propertyNameFieldMap.get(cls);
    if (propertyNameFields == null) {
      propertyNameFields = new LinkedHashSet<Field>();
      Field[] publicFields = cls.getFields();
      for (Field publicField : publicFields)
        if (Modifier.isFinal(publicField.getModifiers()) &&
              Modifier.isStatic(publicField.getModifiers()) &&
              publicField.getName().startsWith("PROPERTYNAME_") &&
              publicField.getType() == String.class)
        propertyNameFields.add(publicField);
      // getFields already returns inherited public fields; walking superclasses and interfaces
      // adds them again, and the set drops the duplicates. Order is: this class's fields first,
      // then those reached through ancestors.
      Class<?> superCls = cls.getSuperclass();
      if (superCls != null)
        fillPropertyNameFields(superCls, propertyNameFields);
      Class<?>[] superInterfaces = cls.getInterfaces();
      if (superInterfaces != null)
        for (Class<?> superInterface : superInterfaces)
          fillPropertyNameFields(superInterface, propertyNameFields);
      propertyNameFieldMap.put(cls, propertyNameFields);
    }
    fields.addAll(propertyNameFields);
  }

  /**
   * В ентити находятся поля с названиями их свойств. Например, если поле имя,
   * то будет поле PROPERTYNAME_NAME, строковое, final, static, = "name"
   */
  public static LinkedHashSet<Field> getPropertyNameFields(Class<?> cls) {
    // On a cache hit the cached set itself is returned, so callers must not modify it.
    LinkedHashSet<Field> fields = propertyNameFieldMap.get(cls);
    if (fields == null) {
      fields = new LinkedHashSet<Field>();
      fillPropertyNameFields(cls, fields);
    }
    return fields;
  }

  /**
   * В ентити находятся поля с названиями их свойств. Например, если поле имя,
   * то будет поле PROPERTYNAME_NAME, строковое, final, static, = "name".
   * Этот метод возвращает перечисление названий свойств экземпляра ентити.
   */
  public static String[] getFieldNames(Class<?> cls) {
    String[] fieldNames = fieldNamesMap.get(cls);
    if (fieldNames == null) {
      LinkedHashSet<Field> fields = getPropertyNameFields(cls);
      ArrayList<String> fieldNamesList = new ArrayList<String>();
      // A constant that cannot be read is skipped with a printed stack trace, so the array can be
      // shorter than the field set.
      for (Field field : fields) {
        try {
          String fieldName = (String)field.get(null);
          fieldNamesList.add(fieldName);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      fieldNames = fieldNamesList.toArray(new String[fieldNamesList.size()]);
      fieldNamesMap.put(cls, fieldNames);
    }
    return fieldNames;
  }

  /**
   * @see getDeclaredFields
   */
  private static void fillDeclaredFields(Class<?> cls, ArrayList<Field> fieldsList,
                                         ArrayList<String> fieldNamesList) {
    Field[] fields = cls.getDeclaredFields();
    for (int i = 0; fields != null && i < fields.length; i++) {
      Field field = fields[i];
      if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers()))
        try {
          if (!fieldNamesList.contains(field.getName())) {
            fieldsList.add(field);
            fieldNamesList.add(field.getName());
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
    }
  }

  /**
   * @see getDeclaredFields
   */
  private static void fillAllDeclaredFields(Class<?> cls, Class<?> classStop,
                                            ArrayList<Field> fieldsList,
                                            ArrayList<String> fieldNamesList) {
    // classStop is exclusive: for a subclass of Entity, Entity's own fields are not collected.
    if (cls == classStop)
      return;
    // Superclass first, so ancestor fields come before subclass fields. Since names already seen
    // are skipped, an ancestor's field wins over a same-named subclass field.
    fillAllDeclaredFields(cls.getSuperclass(), classStop, fieldsList, fieldNamesList);
    fillDeclaredFields(cls, fieldsList, fieldNamesList);
  }

  /**
   * Возвращает все поля с данными (т.е. не static и не transient), в том числе из предков.
   */
  public static Field[] getDeclaredFields(Class<?> cls) {
    Field[] fields = declaredFieldsMap.get(cls);
    if (fields == null) {
      ArrayList<Field> fieldsList = new ArrayList<Field>();
      ArrayList<String> fieldNamesList = new ArrayList<String>();
      // A class that is not Entity or a subclass of it gets an empty array, and that empty result
      // is cached too.
      if (cls == Entity.class)
        fillDeclaredFields(cls, fieldsList, fieldNamesList);
      else if (Entity.class.isAssignableFrom(cls))
        fillAllDeclaredFields(cls, Entity.class, fieldsList, fieldNamesList);
      fields = fieldsList.toArray(new Field[fieldsList.size()]);
      declaredFieldsMap.put(cls, fields);
    }
    return fields;
  }

  /**
   * Возвращает названия всех полей с данными (т.е. не static и не transient), в том числе из предков.
   */
  public static String[] getDeclaredFieldNames(Class<?> cls) {
    String[] fieldNames = declaredFieldNamesMap.get(cls);
    if (fieldNames == null) {
      Field[] fields = getDeclaredFields(cls);
      // Same order as getDeclaredFields, index for index.
      fieldNames = new String[fields.length];
      for (int i = 0; i < fields.length; i++)
        fieldNames[i] = fields[i].getName();
      declaredFieldNamesMap.put(cls, fieldNames);
    }
    return fieldNames;
  }

  /**
   * Возвращает поле по названию (в том числе из предков), или null, если поле не найдено.
   */
  public static Field getDeclaredField(Class<?> cls, String fieldName) {
    Field[] fields = getDeclaredFields(cls);
    for (Field field : fields) {
      if (field.getName().equals(fieldName))
        return field;
    }
    return null;
  }

  /**
   * возвращает имя метода get для свойства
   * @param name название свойства
   * @return имя метода get
   */
  public static String getGetterName(String name) {
    return "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
  }

  /**
   * возвращает имя метода get(Boolean) для свойства
   * @param name название свойства
   * @return имя метода get(Boolean)
   */
  public static String getGetterNameBoolean(String name){
    return "is" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
  }

  /**
   * Возвращает имя метода set для свойства
   * @param name название свойства
   * @return имя метода set
   */
  public static String getSetterName(String name) {
    return "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
  }

  private static ConcurrentHashMap<Class<?>, ConcurrentHashMap<Field, Method>> getters = new ConcurrentHashMap<>();
  
  /**
   * Tries the getX name first, then the boolean isX form. Only public methods are found, inherited
   * ones included. Results are cached per class and field. A failure is thrown as SDOException and
   * not cached, so the lookup runs again on the next call.
   */
  public static Method getGetter(Class<?> cls, Field field) {
	  return getters.computeIfAbsent(cls, k -> new ConcurrentHashMap<>()).computeIfAbsent(field, f -> {
		  try {
			  Method getter = null;
			  try {
				  String getterName = getGetterName(f.getName());
				  getter = cls.getMethod(getterName);
			  } catch(NoSuchMethodException ex) {
				  String getterName = getGetterNameBoolean(f.getName());
				  getter = cls.getMethod(getterName);
			  }
			  return getter;
		  } catch(Exception ex) {
			  throw SDOException.createException(ex);
		  }
	  });
  }
  
  private static ConcurrentHashMap<Class<?>, ConcurrentHashMap<Field, Method>> setters = new ConcurrentHashMap<>();
  
  public static Method getSetter(Class<?> cls, Field field) {
	  return setters.computeIfAbsent(cls, k -> new ConcurrentHashMap<>()).computeIfAbsent(field, f -> {
		  try {
			  String setterName = getSetterName(f.getName());
			  // The setter's parameter type must match the field's declared type exactly.
			  return cls.getMethod(setterName, f.getType());
		  } catch(Exception ex) {
			  throw SDOException.createException(ex);
		  }
	  });
  }

  public static Object getValue(Object obj, Field field) {
    return getValue(obj, field, true);
  }

  public static Object getValue(Object obj, Field field, boolean mandatoryGetter) {
	try {
	  Method method = getGetter(obj.getClass(), field);
	  if(method != null)
	    return method.invoke(obj);
	  else if (mandatoryGetter)
		throw new SDOException("Not found getter for field " + field.getName() + " in class " + obj.getClass().getName());
	} catch(Exception ex) {
	  throw SDOException.createException(ex);
	}
	return null;
  }
  
  public static void setValue(Object obj, Field field, Object value) {
    setValue(obj, field, value, true);
  }

  public static void setValue(Object obj, Field field, Object value, boolean mandatorySetter) {
	try {
	  Method method = getSetter(obj.getClass(), field);
	  if(method != null)
	    method.invoke(obj, value);
	  else if (mandatorySetter)
		throw new SDOException("Not found setter for field " + field.getName() + " in class " + obj.getClass().getName());
	} catch(Exception ex) {
	  throw SDOException.createException(ex);
	}
  }

  /**
   * Получает класс Field Handler'а для данного поля, то есть того, который
   * обрабатывает данное поле, включая параметры настройки этого обработчика.
   * @param builderProvider Объект, возвращающий образцы для генерации
   * Field Handler'ов по классу.
   * @param field Поле.
    * @return Field Handler.
   */
  public static FieldHandlerBuilderProvider.FieldHandlerLock<? extends FieldHandler>
                         getFieldHandlerLock(FieldHandlerBuilderProvider builderProvider, Field field) {
    Class<? extends FieldHandler> handlerCls;
    String[] params;
    String[] extraColumns;
    Handler handlerAnnotation = field.getAnnotation(Handler.class);
    Xml xmlAnnotation = field.getAnnotation(Xml.class);
    // @Handler takes precedence over @Xml. With @Xml there are no extra columns, so an empty array
    // is passed rather than null.
    if (handlerAnnotation != null) {
      handlerCls = handlerAnnotation.cls();
      params = handlerAnnotation.params();
      extraColumns = handlerAnnotation.extraColumns();
    } else if (xmlAnnotation != null) {
      handlerCls = xmlAnnotation.fieldHandler();
      params = xmlAnnotation.handlerParams();
      extraColumns = new String[0];
    } else {
      handlerCls = null;
      params = null;
      extraColumns = null;
    }
    FieldHandlerBuilderProvider.FieldHandlerLock<? extends FieldHandler> lock;
    // FieldHandler.class itself means no handler, so the shared lock with a null handler is
    // returned. Otherwise params and extra columns are set on the handler on every call.
    if (FieldHandler.class != handlerCls)
      try {
        lock = builderProvider.getFieldHandler(handlerCls);
        lock.getFieldHandler().setParams(params);
        lock.getFieldHandler().setExtraColumns(extraColumns);
      } catch(Exception ex) {
        throw SDOException.createException(ex);
      }
    else
      lock = EMPTY_FIELD_HANDLER_LOCK;
    return lock;
  }

  /**
   * Отображает массив байт в строку с шестнадцатеричной записью байт.
   * @param bytes Массив байт.
   * @return Строка с шестнадцатеричной записью байт.
   */
  public static String byte2hex(byte[] bytes) {
    if (bytes == null)
      return null;
    StringBuffer result = new StringBuffer();
    for (int n = 0; n < bytes.length; n++) {
      // Masking with 0xFF turns a negative byte into 0..255; single digits are padded. Example:
      // {0x0A, (byte)0xFF} gives "0AFF".
      String hexString = Integer.toHexString(bytes[n] & 0xFF);
      if (hexString.length() == 1)
        result.append("0");
      result.append(hexString);
    }
    return result.toString().toUpperCase();
  }

  /**
   * Преобразует строку с шестнадцатеричной записью в массив байт.
   * @param hexString Строка с шестнадцатеричной записью.
   * @return Массив байт.
   */
  public static byte[] hex2byte(String hexString) {
    if (hexString == null)
      return null;
    int length = hexString.length();
    // An odd-length string gives null. A pair that is not hex makes parseInt throw
    // NumberFormatException.
    if (length % 2 != 0)
      return null;
    byte[] bytes = new byte[length / 2];
    for (int i = 0; i < length / 2; i++)
      bytes[i] = (byte)Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
    return bytes;
  }

  public static String bigDecimal2String(BigDecimal value) {
    if (value == null)
      return null;
    return value.toString();
  }

  public static BigDecimal string2BigDecimal(String value) {
    if (value == null)
      return null;
    BigDecimal bigDecimal = null;
    if (value != null && !"".equals(value)) {
      value = value.trim();
      // Accepts a comma as decimal separator and spaces as digit grouping: " 1 234,5" becomes
      // "1234.5". An empty or unparsable string gives null, not an exception.
      value = value.replaceAll(",", ".");
      value = value.replaceAll(" ", "");
    }
    try {
      bigDecimal = new BigDecimal(value);
    } catch (NumberFormatException ex) {
    }
    return bigDecimal;
  }

  public static Double string2Double(String str) {
    if (str == null)
      return null;
    Double value = null;
    if (str != null && !"".equals(str)) {
      str = str.trim();
      // Same normalization as string2BigDecimal; an empty or unparsable string gives null.
      str = str.replace(",", ".");
      str = str.replace(" ", "");
    }
    try {
      value = Double.valueOf(str);
    } catch (NumberFormatException ex) {
    }
    return value;
  }

  public static BigDecimal double2BigDecimal(Double d) {
    // new BigDecimal(double) keeps the exact binary value: 0.1 becomes
    // 0.1000000000000000055511151231257827021181583404541015625.
    return d == null ? null : new BigDecimal(d);
  }

  public static String boolean2String(Boolean value) {
    if (value == null)
      return null;
    // Writes "1"/"0", the form string2Boolean reads back.
    return value ? "1" : "0";
  }

  public static Boolean string2Boolean(String value) {
    // Only "0" is false; any other non-null string, including "" or "false", is true.
    if (value != null)
      if (value.equals("0"))
        return Boolean.FALSE;
      else
        return Boolean.TRUE;
    else
      return null;
  }

  public static String timestamp2String(Timestamp value, String formatMask) {
    // The one shared SimpleDateFormat is not thread-safe, and each call may switch its pattern, so
    // pattern and use must stay in one synchronized block. After the call the formatter keeps the
    // last mask applied.
    synchronized (format) {
      if (value == null)
        return null;
      if (!format.toPattern().equals(formatMask))
        format.applyPattern(formatMask);
      return format.format(value);
    }
  }

  public static Timestamp string2Timestamp(String value, String formatMask) {
    synchronized (format) {
      if (value == null)
        return null;
      if (!format.toPattern().equals(formatMask))
        format.applyPattern(formatMask);
      Timestamp timestamp = null;
      try {
        timestamp = new Timestamp(format.parse(value).getTime());
      } catch (ParseException ex) {
        throw new IllegalArgumentException(ex.getMessage());
      }
      return timestamp;
    }
  }

  // То же, что string2Timestamp, но сначала убирает двоеточие,
  // если оно стоит за два символа до конца строки (например, в смещении зоны "+03:00").
  public static Timestamp string2TimestampLZ(String value, String formatMask) {
    if (value == null)
      return null;
    String sValue = value;
    int colonPos = sValue.lastIndexOf(":");
    // Drops a colon sitting two characters from the end, so "12:30:00+03:00" becomes
    // "12:30:00+0300" for masks whose zone offset has no colon.
    if (colonPos > -1 && sValue.length() - colonPos == 3)
      sValue = sValue.substring(0, colonPos) + sValue.substring(colonPos + 1);
    return Utils.string2Timestamp(sValue, formatMask);
  }

  /**
   * Возвращает сущности из документа.
   * @param document Документ.
   * @return Список сущностей.
   */
  public static List<Entity> convertDocumentToEntityList(Document document) {
    ArrayList<Entity> list = new ArrayList<>();
    // The document must contain a ROWSET element. Only direct child elements of the first one that
    // carry a classname attribute become entities; text nodes and other elements are skipped.
    Element rowset = (Element)document.getElementsByTagName(Xml.TAG_XML_ROWSET).item(0);
    NodeList nodes = rowset.getChildNodes();
    for (int i = 0, size = nodes.getLength(); i < size; i++) {
      Node node = nodes.item(i);
      if (node instanceof Element) {
        Element element = (Element)node;
        if (element.hasAttribute(Xml.ATTRIBUTE_XML_CLASSNAME))
          list.add(Entity.fromXml(element, null));
      }
    }
    return list;
  }

  /**
   * Возвращает сущности из документа.
   * @param document Документ.
   * @return Список сущностей.
   */
  public static Entity[] convertDocumentToEntities(Document document) {
	List<Entity> entityList = convertDocumentToEntityList(document);
    return entityList.toArray(new Entity[entityList.size()]);
  }

  /**
   * Возвращает сущности из XML.
   * @param xml XML.
   * @return Список сущностей.
   */
  public static List<Entity> convertXmlToEntityList(String xml) {
    return convertDocumentToEntityList(UtilsXML.parse(new StringReader(xml)));
  }

  /**
   * Возвращает сущности из XML.
   * @param xml XML.
   * @return Список сущностей.
   */
  public static Entity[] convertXmlToEntities(String xml) {
    List<Entity> entityList = convertXmlToEntityList(xml);
    return entityList.toArray(new Entity[entityList.size()]);
  }

  /**
   * Возвращает документ, включающий все сущности.
   * @param entityList Список сущностей.
   * @param encoding Кодировка.
   * @return Document.
   */
  public static Document convertEntityListToDocument(List<Entity> entityList, String encoding) {
    // The encoding is only written into the XML declaration of the new document. The result has an
    // empty ROWSET root when the list is empty.
    Document document = parse(new StringReader("<?xml version=\"1.0\" encoding=\"" + encoding +
                                                 "\"?><" + Xml.TAG_XML_ROWSET + "/>"));
    Element rootElement = (Element)document.getElementsByTagName(Xml.TAG_XML_ROWSET).item(0);
	for (Entity entity : entityList)
      rootElement.appendChild(Entity.toXml(entity, null, document));
    return document;
  }

  /**
   * Возвращает документ, включающий все сущности.
   * @param entities Массив сущностей.
   * @param encoding Кодировка.
   * @return Document.
   */
  public static Document convertEntitiesToDocument(Entity[] entities, String encoding) {
	return convertEntityListToDocument(Arrays.asList(entities), encoding);
  }

  /**
   * Возвращает XML, включающий все сущности.
   * @param entityList Список сущностей.
   * @return XML.
   */
  public static String convertEntityListToXml(List<Entity> entityList) {
    // The same encoding is used for the declaration and for serializing, so the two always match.
    String encoding = "Windows-1251";
	Document document = convertEntityListToDocument(entityList, encoding);
    return UtilsXML.toString(document, encoding);
  }

  /**
   * Возвращает XML, включающий все сущности.
   * @param entities Массив сущностей.
   * @return XML.
   */
  public static String convertEntitiesToXml(Entity[] entities) {
	return convertEntityListToXml(Arrays.asList(entities));
  }
  
  /**
   * Конструирует объединение строк
   * @param buffer куда будет добавлена строка
   * @param separator разделитель
   * @param suffix суффикс, добавляемый после каждой строки
   * @param strings список
   * @return была ли добавлена хотя бы одна строка
   */
  public static boolean join(Appendable buffer, String separator, String suffix, List<String> strings) {
	// The separator goes between items, the suffix after each: ["a","b"] with ", " and ";" gives
	// "a;, b;". An empty list appends nothing and returns false. IOException from the Appendable
	// is rethrown unchecked.
	try {
	  boolean append = false;
	  for (String string : strings) {
		if(append)
		  buffer.append(separator);
		append = true;
		buffer.append(string).append(suffix);
	  }
	  return append;
	} catch(Exception ex) {
      throw new RuntimeException(ex);
	}
  }
  
  /**
   * Копирует поток ввода в поток вывода
   */
  public static void copy(InputStream in, OutputStream out) throws Exception {
    // Reads until end of stream. Neither stream is closed or flushed here; that is left to the
    // caller.
    byte[] buffer = new byte[4096];
    int nread = -1;
    while((nread = in.read(buffer)) != -1)
      out.write(buffer, 0, nread);
  }
  

  /**
   * Копирует поток ввода в поток вывода
   */
  public static void copy(Reader in, Writer out) throws Exception {
    char[] buffer = new char[4096];
    int nread = -1;
    while((nread = in.read(buffer)) != -1)
      out.write(buffer, 0, nread);
  }  
  
  /**
   * Resource bytes stay cached until a day passes with no access to them.
   */
  private static Cache<String, byte[]> resourceCache = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.DAYS).build();
  /**
   * Возвращает ресурс, закэшировав его на некоторое время
   */
  public  static ByteArrayInputStream getResource(String resourcePath) {
    try {
      // Every call gets a new stream over the cached bytes, so callers never share a read
      // position. A loader failure, including a missing resource, caches nothing and is rethrown
      // as RuntimeException.
      return new ByteArrayInputStream(resourceCache.get(resourcePath,
        () -> {
          try(InputStream in = ResourceUtils.getClassLoader().getResourceAsStream(resourcePath)) { 
            try(ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024)) {
              copy(in, bytes);
              return bytes.toByteArray();
            }
          }
        }
      ));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
}
