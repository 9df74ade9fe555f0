/*
 * Checks which readable key SDOExceptionConverter draws from an SQLException in the cause chain of
 * an SDOException: an application code, a constraint name, a field name or the leading ORA code.
 * It gives null when there is no SQL cause or when the error text has none of these forms.
 */
package ru.ep.sdo.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.sql.SQLException;

import org.junit.Test;

import ru.ep.sdo.SDOException;
import ru.ep.sdo.Session;
import ru.ep.sdo.common.SDOExceptionConverter;
import ru.ep.sdo.fixture.Dept;
import ru.ep.sdo.fixture.TestDb;

/** Readable keys from SDOException through the registered SqlExceptionConverters. */
public class ErrorKeysTest {

  /**
   * Buries the SQLException two levels down, inside a RuntimeException inside the SDOException, so
   * the converter must walk the cause chain to reach it.
   */
  private static Object key(String oracleMessage) {
    return new SDOExceptionConverter().convert(
        new SDOException("save failed", new RuntimeException(new SQLException(oracleMessage))));
  }

  @Test
  public void oracleMessagesGiveReadableKeys() {
    assertEquals("RPL-00042", key("ORA-20001: RPL-00042: Нет прав\nORA-06512: at \"APP.PKG\", line 10"));
    assertEquals("PK_DEPT", key("ORA-00001: unique constraint (SCOTT.PK_DEPT) violated"));
    assertEquals("DOC_NAME", key("ORA-20998: TAPI-1006:DOC_NAME must be set"));
    // With no application code or constraint name, the key falls back to the ORA code that opens
    // the message.
    assertEquals("ORA-01400", key("ORA-01400: cannot insert NULL into (\"SCOTT\".\"EMP\".\"NAME\")\n"
        + "ORA-06512: at \"SCOTT.EMP_API\", line 5"));
    assertEquals("ORA-04068", key("ORA-04068: existing state of packages has been discarded\n"
        + "ORA-04061: existing state of package \"APP.PKG\" has been invalidated"));
    assertNull(new SDOExceptionConverter().convert(new SDOException("no SQL cause")));
  }

  @Test
  public void anH2ErrorGivesNoKey() throws Exception {
    Session session = TestDb.open();
    try {
      Dept dept = new Dept();
      dept.setId(10L);
      dept.setName("DUPLICATE");
      session.getListModel("DEPT").add(dept);
      SDOException error = assertThrows(SDOException.class, session::commit);
      // The duplicate-key error from the H2 test database has none of the expected forms, so no
      // key comes back.
      assertNull(new SDOExceptionConverter().convert(error));
    } finally {
      TestDb.close(session);
    }
  }
}
