/*
 * Base class for data entities that read and write their properties by name, serialize to and from
 * DOM XML, and check mandatory fields. Names that getFieldNames lists are reached through JGoodies
 * bean getters and setters; any other name is kept in a lazily created transient map that fires
 * change events. The static fromXml and toXml methods walk only @Xml-annotated fields, taken from
 * the concrete class and then from Entity itself, and convert each value with a field handler from
 * the builder provider or with the SQLTypes default. clone, copyFields, toString and validate all
 * work through getPropertyValue and setPropertyValue.
 */
package ru.ep.sdo;

import com.jgoodies.binding.BindingUtils;
import com.jgoodies.binding.beans.BeanUtils;
import com.jgoodies.binding.beans.Model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.ep.sdo.annotations.Xml;
import ru.ep.sdo.annotations.Xml.XmlType;
import ru.ep.sdo.common.EntityComparator;
import ru.ep.sdo.common.SQLTypes;
import ru.ep.sdo.common.Utils;
import ru.ep.sdo.def.AttributeMetaData;
import ru.ep.sdo.def.AttributeMetaDataList;
import ru.ep.sdo.def.EntityMetaData;
import ru.ep.sdo.handlers.FieldHandler;
import ru.ep.sdo.handlers.builders.FieldHandlerBuilderProvider;
import ru.ep.sdo.handlers.builders.FieldHandlerBuilderProvider.FieldHandlerLock;
import ru.ep.sdo.list.XMLListModel;
import ru.ep.utils.UtilsXML;

/**
 * Базовый класс сущности. Имет возможность сериализации/перехдных полей и
 * возможность проверить состояние сущности
 * 
 */
public class Entity extends Model {

  /**
   * Состояние новой сущности.
   */
  static final public int STATE_LOADING = 0;
  /**
   * Состояние сущности.Сущность находится в рабочем состоянии.
   */
  static final public int STATE_READY = 1;
  /**
   * Состояние транзитной сущности.
   */
  static final public int STATE_TRANSIENT = 2;

  /**
   * Статус не установлен
   */
  static public final String STATUS_UNMODIFIED = "unmodify";
  /**
   * Статус вставки сущности
   */
  static public final String STATUS_INSERTED = "insert";
  /**
   * Статус изменения сущности
   */
  static public final String STATUS_UPDATED = "update";
  /**
   * Статус удаления сущности
   */
  static public final String STATUS_DELETED = "delete";

  /**
   * Written as an attribute named "status" on the entity's own element, not as a child element;
   * new entities start as unmodified.
   */
  @Xml(name = "status", type = XmlType.XML_TYPE_ATTRIBUTE)
  private String dmlStatus = STATUS_UNMODIFIED;

  /**
   * Serialized as a nested child element "OLD"; fromXml and toXml recurse only into fields whose
   * declared type is exactly Entity, and this is one of them.
   */
  @Xml(name = "OLD")
  private Entity oldValue;

  /**
   * Временные свойства
   */
  private transient HashMap<String, Object> transientProperties = null;

  /**
   * Метаданные
   */
  private transient EntityMetaData metaData = null;

  /**
   * Данный флаг используется для предотвращения рекурсии
   */
  private transient boolean callToString = false;
  /**
   * Состояние сущности.
   */
  private transient int state;

  /**
   * Сравнение сущностей
   */
  private transient EntityComparator comparator;

  {
    // Created in the instance initializer so every constructor gets it; equals depends on it.
    comparator = new EntityComparator(true);
  }

  public Entity() {
    super();
    // New entities start in the loading state; only setState changes it afterwards.
    state = STATE_LOADING;
  }

  public void setDmlStatus( String dmlStatus ) {
    this.dmlStatus = dmlStatus;
  }

  public String getDmlStatus() {
    return dmlStatus;
  }

  public Entity getOldValue() {
    return oldValue;
  }

  public void setOldValue( Entity oldValue ) {
    this.oldValue = oldValue;
  }

  @Override
  public Object clone() {
    // Builds a new instance through the runtime class's no-arg constructor, strips any listeners
    // it already has, then copies each named property through the setters and shares the same
    // metadata object.
    Entity result = null;
    try {
      result = getClass().newInstance();
      // Listeners are removed before copying so that the setPropertyValue calls below reach no
      // listener registered on the new instance.
      removeListeners( result );

      String[] fieldNames = getFieldNames();
      for( int i = 0; fieldNames != null && i < fieldNames.length; i++ ) {
        result.setPropertyValue( fieldNames[i], getPropertyValue( fieldNames[i] ) );
      }
      result.setMetaData( getMetaData() );
    }
    catch( Exception ex ) {
      // Reflection failures, such as a class with no accessible no-arg constructor, come out as
      // the unchecked SDOException.
      throw SDOException.createException( ex );
    }
    return result;
  }

  private void removeListeners( Entity entity ) {
    PropertyChangeListener pcls[] = entity.getPropertyChangeListeners();

    for( int i = 0; pcls != null && i < pcls.length; i++ ) {
      entity.removePropertyChangeListener( pcls[i] );
    }
  }

  /**
   * This list decides whether getPropertyValue and setPropertyValue use bean accessors or the
   * transient map.
   */
  public String[] getFieldNames() {
    return Utils.getFieldNames( getClass() );
  }

  /**
   * Создает сущность на базе XML. Если имя класса сущности не указано в параметре className,
   * то берется из атрибута classname.
   * 
   * @param element - элемент с данными
   * @param className - класс вставляемой записи
   * @return сущность
   */
  public static Entity fromXml( Element element, String className ) {
    // Uses a fresh default builder provider, so no session-specific field handlers apply.
    return fromXml( element, className, new FieldHandlerBuilderProvider() );
  }

  /**
   * Создает сущность на базе XML. Если имя класса сущности не указано в параметре className,
   * то берется из атрибута classname.
   * 
   * @param element - элемент с данными
   * @param className - класс вставляемой записи
   * @param builderProvider - обработчики полей
   * @return сущность
   */
  public static Entity fromXml( Element element, String className,
      FieldHandlerBuilderProvider builderProvider ) {
    if( className == null ) {
      // An explicit className takes priority over the element's class-name attribute.
      className = element.getAttribute( Xml.ATTRIBUTE_XML_CLASSNAME );
    }
    // DOM getAttribute returns an empty string for a missing attribute, so the length check is
    // what catches an element that has no class name.
    if( className == null || className.length() == 0 ) {
      throw new NullPointerException( "Classname must be not null" );
    }

    try {
      Class<?> cls = Class.forName( className );
      Entity row = (Entity)cls.newInstance();

      // The concrete class's fields come first, then Entity's own dmlStatus and oldValue unless
      // the class is Entity itself.
      ArrayList<Field> fields = new ArrayList<Field>();
      fields.addAll( Arrays.asList( Utils.getDeclaredFields( cls ) ) );
      if( !Entity.class.equals( cls ) ) {
        fields.addAll( Arrays.asList( Utils.getDeclaredFields( Entity.class ) ) );
      }

      // Child elements are indexed by tag name, so if a tag repeats, the last one wins; text and
      // other non-element nodes are skipped.
      HashMap<String, Element> childs = new HashMap<>();
      NodeList nl = element.getChildNodes();
      int length = nl.getLength();
      for( int i = 0; i < length; i++ ) {
        Node n = nl.item( i );
        if( n instanceof Element ) {
          Element e = (Element)n;
          childs.put( e.getTagName(), e );
        }
      }
      // A field whose attribute or child is absent from the XML is not assigned, so it keeps the
      // value the new instance was constructed with.
      for( Field field : fields ) {
        Xml xml = field.getAnnotation( Xml.class );
        if( xml == null ) {
          continue;
        }
        boolean found = false;
        String name = xml.name();
        Object value = null;
        if( Entity.class.equals( field.getType() ) ) {
          Element e = childs.get( name );
          if( e != null ) {
            // The nested element is built with the same resolved class name as this one, so its
            // own class-name attribute is not consulted.
            value = fromXml( e, className, builderProvider );
            found = true;
          }
        }
        else {
          XmlType type = xml.type();
          String v = null;
          if( type == XmlType.XML_TYPE_ATTRIBUTE ) {
            if( element.hasAttribute( name ) ) {
              v = element.getAttribute( name );
              found = true;
            }
          }
          else {
            if( childs.containsKey( name ) ) {
              Element e = childs.get( name );
              v = UtilsXML.getNodeValue( e );
              found = true;
            }
          }
          // A registered field handler takes precedence; without one, SQLTypes converts the string
          // to the field's declared type, and a null string leaves the value null.
          if( found ) {
            // The handler lock is taken per field and released in the finally block even when
            // conversion throws.
            FieldHandlerLock<? extends FieldHandler> fieldHandlerLock = Utils.getFieldHandlerLock(
                builderProvider, field );
            try {
              FieldHandler fieldHandler = fieldHandlerLock.getFieldHandler();
              if( fieldHandler != null ) {
                value = fieldHandler.convertFromString( v );
              }
              else {
                if( v != null ) {
                  value = SQLTypes.convert( v, field.getType() );
                }
              }
            }
            finally {
              fieldHandlerLock.release();
            }
          }
        }
        // Once found, the value is assigned even when it converted to null.
        if( found ) {
          Utils.setValue( row, field, value );
        }
      }
      return row;
    }
    catch( Exception ex ) {
      throw SDOException.createException( ex );
    }
  }

  /**
   * Возвращает представление этого элемента в виде XML.
   * 
   * @param doc - документ
   * @return XML элемент
   */
  public static Element toXml( Entity entity, String tagname, Document doc ) {
    return toXml( entity, tagname, doc, new FieldHandlerBuilderProvider() );
  }

  /**
   * Возвращает представление этого элемента в виде XML.
   * 
   * @param entity - запись
   * @param tagname
   * @param doc - документ
   * @return XML элемент
   */
  public static Element toXml( Entity entity, String tagname, Document doc,
      FieldHandlerBuilderProvider builderProvider ) {
    // The document is required even when entity is null, and it is checked first.
    if( doc == null ) {
      throw new NullPointerException( "Document must be not null" );
    }

    if( entity == null ) {
      // A null entity yields null; nested Entity fields are skipped when null, so no null child is
      // ever appended.
      return null;
    }
    Class<?> cls = entity.getClass();
    // The tag name is resolved in order: the explicit argument, then the trimmed name from the
    // class's @Xml annotation, then the default row tag.
    if( tagname == null ) {
      Xml rowXml = cls.getAnnotation( Xml.class );
      if( rowXml != null ) {
        tagname = rowXml.name().trim();
      }
    }
    if( tagname == null ) {
      tagname = Xml.TAG_XML_ROW;
    }
    Element result = doc.createElement( tagname );

    // Records the runtime class so that fromXml can rebuild the same type when called with a null
    // className.
    result.setAttribute( Xml.ATTRIBUTE_XML_CLASSNAME, cls.getName() );
    ArrayList<Field> fields = new ArrayList<Field>();
    fields.addAll( Arrays.asList( Utils.getDeclaredFields( cls ) ) );
    if( !Entity.class.equals( cls ) ) {
      fields.addAll( Arrays.asList( Utils.getDeclaredFields( Entity.class ) ) );
    }
    for( Field field : fields ) {
      Element fe = null;
      String value = null;
      Xml xml = field.getAnnotation( Xml.class );
      if( xml == null ) {
        continue;
      }
      Object val = Utils.getValue( entity, field );
      String name = xml.name();
      if( Entity.class.equals( field.getType() ) ) {
        if( val != null ) {
          // The nested element takes the field's @Xml name as its tag and keeps the same builder
          // provider.
          Element f = toXml( (Entity)val, name, doc, builderProvider );
          result.appendChild( f );
        }
      }
      else {
        value = null;
        XmlType type = xml.type();
        FieldHandlerLock<? extends FieldHandler> fieldHandlerLock = Utils.getFieldHandlerLock(
            builderProvider, field );
        try {
          FieldHandler fieldHandler = fieldHandlerLock.getFieldHandler();
          // A field handler may turn null into a string; without one, a null value produces
          // nothing and any other value goes through the cached SQLTypes converter to String.
          if( fieldHandler != null ) {
            value = fieldHandler.convertToString( val );
          }
          else if( val != null ) { // По умолчанию
            value = (String)SQLTypes.getConvertorFromCache( val.getClass(), String.class ).convert( val,
                null );
          }
        }
        finally {
          fieldHandlerLock.release();
        }

        // Null results are omitted entirely, so on read-back fromXml leaves those fields at their
        // constructed defaults.
        if( value != null ) {
          if( type == XmlType.XML_TYPE_ATTRIBUTE ) {
            result.setAttribute( name, value );
          }
          else {
            fe = doc.createElement( name );
            fe.appendChild( doc.createTextNode( value ) );

            result.appendChild( fe );
          }
        }
      }
    }
    return result;
  }

  @Override
  public String toString() {
    // The flag breaks cycles, for example an oldValue chain or a property that leads back to this
    // entity; a re-entrant call returns the inherited toString instead.
    if( callToString ) {
      return super.toString();
    }
    callToString = true;
    StringBuffer result = new StringBuffer();
    result.append( "dmlStatus = " + getDmlStatus() + "\n" );
    String[] fieldNames = getFieldNames();
    for( int i = 0; fieldNames != null && i < fieldNames.length; i++ ) {
      result.append( fieldNames[i] + " = " + getPropertyValue( fieldNames[i] ) + "\n" );
    }
    if( oldValue != null ) {
      result.append( "===== oldValue =====\n" );
      // The previous state is appended in full, recursing through its own toString and guard flag.
      result.append( oldValue );
    }
    callToString = false;
    return result.toString();
  }

  public Object getPropertyValue( String propertyName ) {
    Object result = null;
    // Listed field names go through the bean getter; otherwise the transient map is read, and an
    // unknown name returns null.
    if( Arrays.asList( getFieldNames() ).contains( propertyName ) ) {
      try {
        PropertyDescriptor pd = BeanUtils.getPropertyDescriptor( getClass(), propertyName );
        result = BeanUtils.getValue( this, pd );
      }
      catch( Exception ex ) {
        throw SDOException.createException( ex );
      }
    }
    else if( getTransientProperties().containsKey( propertyName ) ) {
      result = getTransientProperties().get( propertyName );
    }
    return result;
  }

  public void setPropertyValue( String propertyName, Object value ) {
    if( Arrays.asList( getFieldNames() ).contains( propertyName ) ) {
      try {
        PropertyDescriptor pd = BeanUtils.getPropertyDescriptor( getClass(), propertyName );
        // A listed property without a setter is silently left unchanged.
        if( pd.getWriteMethod() != null ) {
          BeanUtils.setValue( this, pd, value );
        }
      }
      catch( Exception ex ) {
        throw SDOException.createException( ex );
      }
    }
    else {
      Object old = getTransientProperties().get( propertyName );
      // Storing null removes the key, so reading it back gives null the same way an unknown name
      // does; the change event still reports the old and new values.
      if( value != null ) {
        getTransientProperties().put( propertyName, value );
      }
      else {
        getTransientProperties().remove( propertyName );
      }
      firePropertyChange( propertyName, old, value );
    }
  }

  // ===================================
  // TRANSIENT PROPERTIES
  // ===================================
  private HashMap<String, Object> getTransientProperties() {
    // Created on first use, so entities that never use transient properties carry no map.
    if( transientProperties == null ) {
      transientProperties = new HashMap<String, Object>();
    }
    return transientProperties;
  }

  // ==================================
  // METADATA
  // ==================================
  public EntityMetaData getMetaData() {
    return metaData;
  }

  public void setMetaData( EntityMetaData metaData ) {
    this.metaData = metaData;
  }

  // ==================================
  // EMBEDED FIELDS
  // ==================================
  public XMLListModel getEmbededField( String fieldName ) {
    // Returns null when the property is absent; any value that is not an XMLListModel throws
    // ClassCastException.
    return (XMLListModel)getPropertyValue( fieldName );
  }

  // ==================================
  // STATES
  // ==================================
  public int getState() {
    return state;
  }

  public void setState( int newState ) {
    state = newState;
  }

  /**
   * Проверяет обязательность для заполнения полей
   * 
   * @throws MandatoryException - если обязательное поле не заполнено
   */
  public void validate() throws MandatoryException {
    // Without metadata there is nothing to check and validation passes.
    if( metaData != null ) {
      AttributeMetaDataList amdl = metaData.getAttributes();
      Iterator<AttributeMetaData> iter = amdl.iterator();
      while( iter.hasNext() ) {
        AttributeMetaData amd = iter.next();
        // Only attributes marked mandatory as Boolean.TRUE are checked; a null flag counts as
        // optional.
        if( Boolean.TRUE.equals( amd.getMandatory() ) ) {
          Object value = getPropertyValue( amd.getName() );
          if( value instanceof String ) {
            // Strings that BindingUtils.isEmpty reports as empty count as missing, the same as
            // null.
            value = !BindingUtils.isEmpty( (String)value ) ? value : null;
          }
          if( value == null ) {
            // The placeholder gets the qualified name, for example "ru.x.Person" plus ".name"
            // gives "ru.x.Person.name"; the exception itself keeps only "name".
            String msg = new Formatter().format(
                MandatoryException.DEFAULT_MESSAGE, getClass().getName() + "." + amd.getName() )
                .toString();
            throw new MandatoryException( this, amd.getName(), msg );
          }
        }
      }
    }
  }

  @Override
  public boolean equals( Object obj ) {
    // Equality is decided entirely by the comparator's result, with 0 meaning equal.
    return comparator.compare( this, obj ) == 0;
  }

  @Override
  public int hashCode() {
    // The hash is per object identity, so it stays the same when fields change.
    return System.identityHashCode( this );
  }

  /**
   * Копирует поля из другой сущности того же класса.
   * 
   * @param another - вторая сущность
   */
  public void copyFields( Entity another ) {
    // A null argument, a different runtime class, or the same instance each make this a no-op.
    if( another == null ) {
      return;
    }
    if( getClass() != another.getClass() ) {
      return;
    }
    if( this == another ) {
      return;
    }
    // The set of names copied comes from Utils.getDeclaredFieldNames, and each value passes
    // through setPropertyValue, so setters and events apply.
    for( String field : Utils.getDeclaredFieldNames( getClass() ) ) {
      setPropertyValue( field, another.getPropertyValue( field ) );
    }
  }

  public boolean isPropertyChanged( String property ) {
    Object previousValue = null;
    if( this.oldValue != null ) {
      previousValue = this.oldValue.getPropertyValue( property );
    }
    Object newValue = getPropertyValue( property );
    // Compares references, not equals: two distinct but equal strings count as changed, and with
    // no oldValue any non-null current value counts as changed.
    return previousValue != newValue;
  }

}
