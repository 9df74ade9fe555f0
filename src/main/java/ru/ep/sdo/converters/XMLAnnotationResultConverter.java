package ru.ep.sdo.converters;

import java.util.List;

import org.xml.sax.InputSource;

import ru.ep.sdo.Entity;
import ru.ep.sdo.SDOException;
import ru.ep.sdo.common.Utils;

@SuppressWarnings("unchecked")
public class XMLAnnotationResultConverter implements ResultConverter {
  private InputSource xmlSource;

  public InputSource getXmlSource() {
    return xmlSource;
  }

  public void setXmlSource(InputSource xmlSource) {
    this.xmlSource = xmlSource;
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
   * count is ignored, and every entity in the document is returned. With no source set, this
   * returns null rather than an empty list. Parse and conversion failures are wrapped in
   * SDOException.
   */
  public List<Entity> fetch(int count) {
    if (xmlSource == null)
      return null;
    try {
      return Utils.
          convertDocumentToEntityList(Utils.parse(xmlSource));
    } catch (Exception e) {
      throw SDOException.createException(e);
    }
  }
}
