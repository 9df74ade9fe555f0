/*
 * Opens a session from the configuration in SessionLifecycleTest and checks the metadata read from
 * its mapping files: class and entity mappings, attribute flags, generated lock, insert, update
 * and delete statements, views, master-detail links, trees and references. A second test feeds
 * broken inline configurations to SessionFactory and requires the error text to name the part that
 * failed.
 */
package ru.ep.sdo.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

import ru.ep.sdo.Session;
import ru.ep.sdo.SessionFactory;
import ru.ep.sdo.def.AttributeMetaData;
import ru.ep.sdo.def.MasterDetailMetaData;
import ru.ep.sdo.def.SessionMetaData;
import ru.ep.sdo.def.TreeMetaData;
import ru.ep.sdo.def.ViewMetaData;
import ru.ep.sdo.fixture.Dept;
import ru.ep.sdo.fixture.Emp;
import ru.ep.sdo.fixture.TestDb;
import ru.ep.sdo.mapping.ViewMappingParser;
import ru.ep.sdo.sql.SQLEntityMetaData;
import ru.ep.sdo.sql.SQLLobMetaData;
import ru.ep.sdo.sql.SQLMetaData;
import ru.ep.sdo.sql.SQLParameterMetaData;
import ru.ep.sdo.sql.SQLTableMetaData;

/** Job 2: mapping files and included configurations loaded into the session metadata. */
public class MappingTest {

  @Test
  public void loadsMappingsAndIncludedConfiguration() throws Exception {
    // The finally block closes the session even when an assertion fails.
    Session session = TestDb.open(SessionLifecycleTest.CONFIG);
    try {
      SessionMetaData meta = session.getSessionMetaData();
      assertEquals(Dept.class, meta.getClassMapping().getMapping("DEPT"));
      assertEquals(Emp.class, meta.getClassMapping().getMapping("EMP"));

      SQLEntityMetaData dept = meta.getEntityMapping().getMapping(Dept.class);
      // The same entity metadata is found both by class and by list id.
      assertEquals(dept, meta.getEntityMapping().getMapping("DEPT"));
      AttributeMetaData id = dept.getAttributes().getAttribute("id");
      assertEquals(List.of(true, true, "java.lang.Long"), List.of(id.getId(), id.getMandatory(), id.getClassName()));
      assertEquals(true, dept.getAttributes().getAttribute("name").getUseLastChange());
      AttributeMetaData empName = meta.getEntityMapping().getMapping(Emp.class).getAttributes().getAttribute("name");
      assertEquals(List.of(false, true, false), List.of(empName.getId(), empName.getMandatory(), empName.getUseLastChange()));

      SQLMetaData[] lock = dept.getLock();
      assertEquals("SELECT NAME FROM DEPT WHERE ID = ? FOR UPDATE NOWAIT", lock[0].getSql());
      assertEquals("SELECT ID FROM DEPT WHERE ID = ? FOR UPDATE NOWAIT", lock[1].getSql());
      // The second lock statement's parameter is marked with the "old" version.
      assertEquals("old", ((SQLParameterMetaData) lock[1].getParameters().get(0)).getVersion());
      assertTrue(dept.getInsert()[0].isInstallUserInLastParam());
      assertEquals(2, dept.getInsert()[0].getParameters().size());
      assertEquals("UPDATE DEPT SET NAME = ?, LOC = ? WHERE ID = ?", dept.getUpdate()[0].getSql());
      // The second update statement is a LOB statement aimed at the DEPT table.
      assertEquals("DEPT", ((SQLLobMetaData) dept.getUpdate()[1]).getTable());
      assertTrue(dept.getDelete()[0].isBatch());

      ViewMetaData view = meta.getViewMapping().getMapping("EMP_OF_DEPT");
      assertEquals("$name$ DESC", view.getOrderBy());
      assertEquals(List.of(0, 1), view.getParameterIndexes("Dept"));
      // the form shown in the ViewMapping javadoc: a view element instead of query
      ViewMappingParser parser = new ViewMappingParser();
      // The order-by text has spaces around it, which parsing removes, giving "$id$".
      parser.setXML(new ByteArrayInputStream(("<mapping><view id=\"V\"><select>SELECT 1 FROM DUAL</select>"
          + "<order-by> $id$ </order-by></view></mapping>").getBytes(StandardCharsets.UTF_8)));
      assertEquals("$id$", parser.parse()[0].getOrderBy());

      MasterDetailMetaData md = meta.getMasterDetailMapping().getMapping("DEPT").get("EMP_OF_DEPT");
      assertEquals("$deptId$ = ?", md.getWhereClause());
      MasterDetailMetaData link = md.getLinks().get(0);
      assertEquals(List.of("id", "deptId", 0), List.of(link.getMaster(), link.getDetail(), link.getParamIndex()));

      TreeMetaData tree = meta.getTreeMapping().getMapping("DEPT_TREE");
      // A null level asks for the root, which holds only "D"; under "D" come EMP rows and "D"
      // again.
      assertArrayEquals(new Object[] {"D"}, tree.getChildLevels(null));
      assertArrayEquals(new Object[] {"EMP", "D"}, tree.getChildLevels("D"));
      assertEquals("DEPT", tree.getListId("D"));

      assertEquals("dept", meta.getReferenceMapping().getMapping("EMP_OF_DEPT").get("DEPT").getReferenceField());
    } finally {
      TestDb.close(session);
    }
  }

  /**
   * Wraps the mapping in a session element and requires createSession to throw a RuntimeException
   * whose message, or that of any cause, contains the expected text. fail throws an
   * AssertionError, which this catch does not take, so a configuration that loads fails the test.
   */
  private static void assertFailureNames(String mapping, String expected) {
    String xml = "<session>" + mapping + "</session>";
    try {
      SessionFactory.getInstance().createSession(xml, null);
      fail(mapping);
    } catch (RuntimeException e) {
      StringBuilder messages = new StringBuilder();
      for (Throwable t = e; t != null; t = t.getCause()) {
        messages.append(t.getMessage()).append('\n');
      }
      assertTrue(messages.toString(), messages.toString().contains(expected));
    }
  }

  @Test
  public void mappingErrorsNameWhatFailed() {
    String view = "<view name=\"fixture/dept-view.xml\"/>";
    assertFailureNames("<mapping id=\"X\"><class name=\"ru.ep.sdo.fixture.Dept\"/>"
        + "<entity name=\"session/missing.xml\"/>" + view + "</mapping>", "session/missing.xml");
    assertFailureNames("<mapping id=\"X\"><class name=\"no.such.Entity\"/>"
        + "<entity name=\"fixture/dept-entity.xml\"/>" + view + "</mapping>", "no.such.Entity");
    assertFailureNames("<master-detail master=\"DEPT\"><link master=\"id\"/></master-detail>", "master-detail DEPT");
    assertFailureNames("<tree id=\"BROKEN\"><level id=\"L\"/></tree>", "tree BROKEN");
    assertFailureNames("<reference primary=\"EMP\"/>", "reference EMP");

    // generated statements know four types only
    try {
      // One past the delete type is outside the known statement types and must throw
      // IllegalArgumentException.
      new SQLTableMetaData().setStatementType(SQLTableMetaData.STATEMENT_TYPE_DELETE + 1);
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }
}
