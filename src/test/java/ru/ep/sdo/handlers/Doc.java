/*
 * Test entity for a DOC row that puts each field handler on a field: @Xml gives the column name,
 * and @Handler gives the handler class with optional params, extraColumns and useConvertion. Every
 * setter keeps the old value, assigns the new one and fires a property change under the matching
 * PROPERTYNAME constant, so the constants must equal the field names. The department is held
 * twice, as deptId and as a Dept object, and neither of these carries @Xml.
 */
package ru.ep.sdo.handlers;

import java.math.BigDecimal;
import java.sql.Timestamp;

import ru.ep.sdo.Entity;
import ru.ep.sdo.annotations.Handler;
import ru.ep.sdo.annotations.Xml;
import ru.ep.sdo.fixture.Dept;
import ru.ep.sdo.lob.blob.SDOBlob;
import ru.ep.sdo.lob.clob.SDOClob;

/** A row of DOC with one field per field handler, plus a department reference (deptId, dept). */
@SuppressWarnings("deprecation")
public class Doc extends Entity {
  /**
   * Property names passed by the setters to firePropertyChange; each equals its field's name, as
   * in PROPERTYNAME_DEPT_ID = "deptId".
   */
  public static final String PROPERTYNAME_ID = "id";
  public static final String PROPERTYNAME_FLAG = "flag";
  public static final String PROPERTYNAME_AMOUNT = "amount";
  public static final String PROPERTYNAME_BYTES = "bytes";
  public static final String PROPERTYNAME_NUM = "num";
  public static final String PROPERTYNAME_DAY = "day";
  public static final String PROPERTYNAME_MOMENT = "moment";
  public static final String PROPERTYNAME_STAMP = "stamp";
  public static final String PROPERTYNAME_LTZ = "ltz";
  public static final String PROPERTYNAME_TITLE = "title";
  public static final String PROPERTYNAME_BIN = "bin";
  public static final String PROPERTYNAME_TXT = "txt";
  public static final String PROPERTYNAME_NOTE = "note";
  public static final String PROPERTYNAME_ZIP = "zip";
  public static final String PROPERTYNAME_SIGNED = "signed";
  public static final String PROPERTYNAME_DEPT_ID = "deptId";
  public static final String PROPERTYNAME_DEPT = "dept";

  @Xml(name = "ID")
  private Long id;
  /**
   * flag, amount and stamp are the only fields that set useConvertion = true; the others leave it
   * unset.
   */
  @Xml(name = "FLAG")
  @Handler(cls = BooleanFieldHandler.class, useConvertion = true)
  private Boolean flag;
  @Xml(name = "AMOUNT")
  @Handler(cls = BigDecimalFieldHandler.class, useConvertion = true)
  private BigDecimal amount;
  @Xml(name = "BYTES")
  @Handler(cls = ByteArrayFieldHandler.class)
  private byte[] bytes;
  @Xml(name = "NUM")
  @Handler(cls = NumberStringHandler.class)
  private String num;
  @Xml(name = "DAY_TEXT", fieldHandler = DateStringFieldHandler.class)
  private String day;
  @Xml(name = "MOMENT")
  @Handler(cls = DateTimeStringFieldHandler.class)
  private String moment;
  /**
   * The params value is a date pattern that goes down to minutes and has no seconds field.
   */
  @Xml(name = "STAMP")
  @Handler(cls = TimestampStringFieldHandler.class, params = "yyyy-MM-dd HH:mm", useConvertion = true)
  private String stamp;
  @Xml(name = "LTZ")
  @Handler(cls = TimestampWithLocalTimeZoneFieldHandler.class)
  private Timestamp ltz;
  /**
   * Column XML maps to the property title, and the handler receives the path /doc/title as its
   * parameter.
   */
  @Xml(name = "XML")
  @Handler(cls = XPathFieldHandler.class, params = "/doc/title")
  private String title;
  /**
   * bin and txt each name one extra column, BIN_CRC and TXT_CRC, next to their main column.
   */
  @Xml(name = "BIN")
  @Handler(cls = SDOBlobFieldHandler.class, extraColumns = "BIN_CRC")
  private SDOBlob bin;
  @Xml(name = "TXT")
  @Handler(cls = SDOClobFieldHandler.class, extraColumns = "TXT_CRC")
  private SDOClob txt;
  @Xml(name = "NOTE")
  @Handler(cls = StringBlobFieldHandler.class)
  private String note;
  @Xml(name = "ZIP")
  @Handler(cls = ZipBlobFieldHandler.class)
  private SDOBlob zip;
  @Xml(name = "SIGNED")
  private java.sql.Date signed;
  private Long deptId;
  private Dept dept;

  public Long getId() { return id; }
  /**
   * Each setter reads the old value first, so listeners get both values; setting the same value
   * again still calls firePropertyChange.
   */
  public void setId(Long v) { Object o = id; id = v; firePropertyChange(PROPERTYNAME_ID, o, v); }
  public Boolean getFlag() { return flag; }
  public void setFlag(Boolean v) { Object o = flag; flag = v; firePropertyChange(PROPERTYNAME_FLAG, o, v); }
  public BigDecimal getAmount() { return amount; }
  public void setAmount(BigDecimal v) { Object o = amount; amount = v; firePropertyChange(PROPERTYNAME_AMOUNT, o, v); }
  public byte[] getBytes() { return bytes; }
  public void setBytes(byte[] v) { Object o = bytes; bytes = v; firePropertyChange(PROPERTYNAME_BYTES, o, v); }
  public String getNum() { return num; }
  public void setNum(String v) { Object o = num; num = v; firePropertyChange(PROPERTYNAME_NUM, o, v); }
  public String getDay() { return day; }
  public void setDay(String v) { Object o = day; day = v; firePropertyChange(PROPERTYNAME_DAY, o, v); }
  public String getMoment() { return moment; }
  public void setMoment(String v) { Object o = moment; moment = v; firePropertyChange(PROPERTYNAME_MOMENT, o, v); }
  public String getStamp() { return stamp; }
  public void setStamp(String v) { Object o = stamp; stamp = v; firePropertyChange(PROPERTYNAME_STAMP, o, v); }
  public Timestamp getLtz() { return ltz; }
  public void setLtz(Timestamp v) { Object o = ltz; ltz = v; firePropertyChange(PROPERTYNAME_LTZ, o, v); }
  public String getTitle() { return title; }
  public void setTitle(String v) { Object o = title; title = v; firePropertyChange(PROPERTYNAME_TITLE, o, v); }
  public SDOBlob getBin() { return bin; }
  public void setBin(SDOBlob v) { Object o = bin; bin = v; firePropertyChange(PROPERTYNAME_BIN, o, v); }
  public SDOClob getTxt() { return txt; }
  public void setTxt(SDOClob v) { Object o = txt; txt = v; firePropertyChange(PROPERTYNAME_TXT, o, v); }
  public String getNote() { return note; }
  public void setNote(String v) { Object o = note; note = v; firePropertyChange(PROPERTYNAME_NOTE, o, v); }
  public SDOBlob getZip() { return zip; }
  public void setZip(SDOBlob v) { Object o = zip; zip = v; firePropertyChange(PROPERTYNAME_ZIP, o, v); }
  public java.sql.Date getSigned() { return signed; }
  public void setSigned(java.sql.Date v) { Object o = signed; signed = v; firePropertyChange(PROPERTYNAME_SIGNED, o, v); }
  public Long getDeptId() { return deptId; }
  public void setDeptId(Long v) { Object o = deptId; deptId = v; firePropertyChange(PROPERTYNAME_DEPT_ID, o, v); }
  public Dept getDept() { return dept; }
  /**
   * Setting dept does not touch deptId, and setting deptId does not touch dept, so the caller must
   * keep the two in step.
   */
  public void setDept(Dept v) { Object o = dept; dept = v; firePropertyChange(PROPERTYNAME_DEPT, o, v); }
}
