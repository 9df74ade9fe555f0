/*
 * Checks SDOTypeMap look-ups between Java class names, column type names and JDBC type ids under
 * the Java and the Oracle maps, and the conversions of SQLTypes.convert between value types, LOBs
 * included. The type map is global state: the first test switches it with repopulateEntries and
 * restores the Java map in a finally block, so tests that follow see the Java map. The last test
 * checks that a DATE column loads into a java.sql.Date field and keeps a new value through commit
 * and reopen.
 */
package ru.ep.sdo.handlers;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import oracle.jdbc.OracleTypes;

import org.junit.Test;

import ru.ep.sdo.SDOException;
import ru.ep.sdo.Session;
import ru.ep.sdo.SessionFactory;
import ru.ep.sdo.common.SDOTypeMap;
import ru.ep.sdo.common.SQLTypes;
import ru.ep.sdo.fixture.TestDb;

/** SDOTypeMap look-ups in the Java and the Oracle map, and SQLTypes.convert. */
public class TypeMapTest {

  @Test
  public void typeMapLookUpsInTheJavaAndTheOracleMap() {
    try {
      // Each repopulateEntries call replaces the entries that the look-ups below read.
      SDOTypeMap.repopulateEntries("Java");
      assertEquals("NUMBER", SDOTypeMap.javaTypeToColumnType("java.lang.Long"));
      assertEquals(Types.VARCHAR, SDOTypeMap.javaTypeToSQLTypeId("java.lang.String"));
      assertEquals(Types.BOOLEAN, SDOTypeMap.javaTypeToSQLTypeId("java.lang.Boolean"));
      // The column type look-up ignores case and the precision and scale in brackets.
      assertEquals("java.math.BigDecimal", SDOTypeMap.columnTypeToJavaType("number(12,2)"));
      // A schema prefix before the type name is ignored too.
      assertEquals("java.lang.String", SDOTypeMap.columnTypeToJavaType("SCOTT.VARCHAR2(50)"));
      // A type the Java map does not know gives back the supplied default, here minus one.
      assertEquals(-1, SDOTypeMap.columnTypeToSQLTypeId("NCLOB", -1));

      SDOTypeMap.repopulateEntries("Oracle");
      assertEquals("java.lang.String", SDOTypeMap.columnTypeToJavaType("NVARCHAR2(20)"));
      assertEquals("java.math.BigDecimal", SDOTypeMap.columnTypeToJavaType("NUMBER(10)"));
      // The local time zone type maps to the id from OracleTypes, which only the Oracle map knows.
      assertEquals(OracleTypes.TIMESTAMPLTZ, SDOTypeMap.columnTypeToSQLTypeId("TIMESTAMP WITH LOCAL TIME ZONE", 0));
      assertEquals(Types.CLOB, SDOTypeMap.columnTypeToSQLTypeId("clob", 0));
      // Only the leading word counts when an object type name follows it.
      assertEquals("REF", SDOTypeMap.columnTypeToSQLType("REF PERSON_T"));
      assertEquals("NUMBER", SDOTypeMap.javaTypeToColumnType("java.lang.Long"));
      // [B is the JVM name of byte[], mapped to RAW.
      assertEquals("RAW", SDOTypeMap.javaTypeToColumnType("[B"));
      assertEquals("VARCHAR2", SDOTypeMap.sqlTypeToColumnTypeBase("VARCHAR"));
      assertEquals(Types.TIMESTAMP, SDOTypeMap.javaTypeToSQLTypeId("java.sql.Timestamp"));
      assertTrue(SDOTypeMap.isCharType(Types.NVARCHAR));
      assertTrue(SDOTypeMap.isNumericType(Types.NUMERIC));
      assertTrue(SDOTypeMap.isDateType(Types.DATE));
      assertFalse(SDOTypeMap.isNumericType(Types.BLOB));

      SDOTypeMap.repopulateEntries(""); // the empty name loads the Oracle map too
      assertEquals("ROWID", SDOTypeMap.javaTypeToColumnType("java.sql.RowId"));
    } finally {
      // Restores the Java map even when an assertion above fails.
      SDOTypeMap.repopulateEntries("Java");
    }
  }

  @Test
  public void convertBetweenTheTypesOfTheTable() throws Exception {
    assertNull(SQLTypes.convert(null, Long.class));
    Long same = 5L;
    // A value already of the target type comes back as the same object.
    assertSame(same, SQLTypes.convert(same, Number.class));
    assertEquals(42L, SQLTypes.convert("42", Long.class));
    assertEquals(42, SQLTypes.convert("42", Number.class)); // the first String row with a Number target
    // 3.9 to int gives 3: the fraction is dropped, not rounded.
    assertEquals(3, SQLTypes.convert(3.9, Integer.TYPE));
    // 0.5 converts to FALSE, not the TRUE a plain nonzero check would give.
    assertEquals(Boolean.FALSE, SQLTypes.convert(new BigDecimal("0.5"), Boolean.class));
    assertEquals(Boolean.FALSE, SQLTypes.convert("0", Boolean.class));
    assertEquals("1", SQLTypes.convert(Boolean.TRUE, String.class));
    // The double 0.1 becomes BigDecimal 0.1, as BigDecimal.valueOf gives, not the long binary
    // expansion of new BigDecimal(double).
    assertEquals(new BigDecimal("0.1"), SQLTypes.convert(0.1d, BigDecimal.class));
    assertEquals("5", SQLTypes.convert(5L, String.class));
    // Byte arrays convert to upper-case hex, two digits per byte, and the same string converts
    // back to the bytes.
    assertEquals("0AFF", SQLTypes.convert(new byte[] {0x0A, (byte) 0xFF}, String.class));
    assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, (byte[]) SQLTypes.convert("0AFF", byte[].class));
    Timestamp time = Timestamp.valueOf("2001-02-03 04:05:06.789");
    // Timestamps use day/month/year order with a comma before the milliseconds, in both
    // directions.
    assertEquals("03/02/2001 04:05:06,789", SQLTypes.convert(time, String.class));
    assertEquals(time, SQLTypes.convert("03/02/2001 04:05:06,789", Timestamp.class));

    // Clob and Blob targets are built from a string or a byte array and read back with the reverse
    // conversion.
    Clob clob = (Clob) SQLTypes.convert("текст", Clob.class);
    assertEquals("текст", SQLTypes.convert(clob, String.class));
    assertArrayEquals("текст".toCharArray(), (char[]) SQLTypes.convert(new SerialClob("текст".toCharArray()), char[].class));
    Blob blob = (Blob) SQLTypes.convert("abc".getBytes(UTF_8), Blob.class);
    assertArrayEquals("abc".getBytes(UTF_8), (byte[]) SQLTypes.convert(blob, byte[].class));
    // A Blob converted to String gives the hex of its bytes, 616263 for abc.
    assertEquals("616263", SQLTypes.convert(new SerialBlob("abc".getBytes(UTF_8)), String.class));

    // A pair with no converter raises SDOException naming both class names.
    SDOException error = assertThrows(SDOException.class, () -> SQLTypes.convert(new Date(0), Integer.class));
    assertEquals("Convertor not found java.util.Date->java.lang.Integer", error.getMessage());
  }

  @Test
  public void dateColumnLoadsIntoSqlDateFieldAndSavesBack() throws Exception {
    // A new database just for this test, so its commit changes no data that other tests use.
    String url = TestDb.newUrl();
    TestDb.execute(url, new String(TestDb.read("handlers/schema.sql"), UTF_8));
    Session session = SessionFactory.getInstance().createSessionFromFile("handlers/session.xml", TestDb.properties(url));
    try {
      Doc doc = (Doc) session.getListModel("DOC").getElementAt(1);
      // List row 1 holds 2020-11-15 in its DATE column, loaded as java.sql.Date.
      assertEquals(java.sql.Date.valueOf("2020-11-15"), doc.getSigned());
      doc.setSigned(java.sql.Date.valueOf("2021-01-02"));
      session.commit();
      // Reopening before reading back makes the check rest on what was stored.
      session.reopen();
      assertEquals(java.sql.Date.valueOf("2021-01-02"), ((Doc) session.getListModel("DOC").getElementAt(1)).getSigned());
    } finally {
      TestDb.close(session);
    }
  }
}
