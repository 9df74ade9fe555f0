/*
 * Extension mapping a JDBC type code and type name to a column type.
 */
package ru.ep.sdo.converters;

import ru.ep.sdo.common.Extension;

public interface ColumnTypeDetector extends Extension {
  int getColumnType(int sqlType, final String type);
}
