package ru.ep.sdo.converters;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;

import ru.ep.sdo.Entity;
import ru.ep.sdo.SDOException;
import ru.ep.sdo.common.Utils;

@SuppressWarnings("unchecked")
public class XMLAnnotationResultConverter implements ResultConverter {
  private InputSource xmlSource;
  private List<Entity> entities;
  private int position;

  public InputSource getXmlSource() {
    return xmlSource;
  }

  public void setXmlSource(InputSource xmlSource) {
    this.xmlSource = xmlSource;
    entities = null;
    position = 0;
  }

  public Object getSource() {
    return getXmlSource();
  }

  public void setSource(Object source) {
    if (source instanceof InputSource)
      setXmlSource((InputSource) source);
    else
      throw new SDOException("Param source must be instance of InputSource");
  }

  /**
   * The document is parsed on the first call; each call then hands out the next count entities,
   * or all remaining ones for ALL_ROWS. With no source set, this returns null rather than an empty
   * list. Parse and conversion failures are wrapped in SDOException.
   */
  public List<Entity> fetch(int count) {
    if (xmlSource == null)
      return null;
    try {
      if (entities == null)
        entities = Utils.
            convertDocumentToEntityList(Utils.parse(xmlSource));
      int end = count == ALL_ROWS ? entities.size() : Math.min(entities.size(), position + count);
      List<Entity> result = new ArrayList<>(entities.subList(position, end));
      position = end;
      return result;
    } catch (Exception e) {
      throw SDOException.createException(e);
    }
  }
}
