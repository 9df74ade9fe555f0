/*
 * Holds the SQL text for a MetaData definition plus two flags; when installUserInLastParam is set,
 * SQLMetaDataProcessor.collectParams binds the session's current user as a trailing VARCHAR value.
 */
package ru.ep.sdo.sql;

import ru.ep.sdo.def.MetaData;

public class SQLMetaData extends MetaData {

  private String sql;

  private boolean installUserInLastParam;

  private boolean batch;

  public void setSql(String sql) {
    this.sql = sql;
  }

  public String getSql() {
    return sql;
  }

  public boolean isInstallUserInLastParam() {
    return installUserInLastParam;
  }

  public void setInstallUserInLastParam(boolean installUserInLastParam) {
    this.installUserInLastParam = installUserInLastParam;
  }

  public boolean isBatch() {
    return batch;
  }

  public void setBatch(boolean batch) {
    this.batch = batch;
  }

  /**
   * Subclasses such as SQLLobMetaData prefix their own fields to this text.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();

    buf.append("sql = (" + getSql() + "), ");

    buf.append("parameters = " + getParameters());

    return buf.toString();
  }
}
