/*
 * Checks where clauses in which $field$ names a view field and ? takes a parameter. Parameters are
 * set by index, all at once, by the view's parameter name, and with explicit JDBC types. refresh
 * or apply must follow a change before the new clause takes effect.
 */
package ru.ep.sdo.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.List;

import org.junit.Test;

import ru.ep.sdo.SDOException;

/** Job 2: where clause and its parameters, set by index, by the view's names, with types. */
public class WhereTest extends ListSessionTest {
  @Test
  public void whereClauseWithParameters() {
    XMLListModel emps = session.getListModel("EMP");
    emps.setWhereClause("$deptId$ = ?");
    emps.setWhereClauseParam(0, 30L);
    emps.refresh();
    assertEquals(List.of("ALLEN", "WARD", "BLAKE"), Lists.all(emps));

    // Parameters bind in order: salary over 2000 and name not KING.
    emps.setWhereClauseAndParams("$salary$ > ? AND $name$ <> ?", new BigDecimal(2000), "KING");
    emps.apply();
    assertEquals(List.of("CLARK", "FORD", "BLAKE"), Lists.all(emps));

    // typed parameters: a string bound as a number, a string bound as a CLOB stream
    emps.setWhereClauseAndParams("$deptId$ = ? AND $name$ LIKE ?", "20", "F%");
    // The text "20" is bound as a number so that it matches deptId 20.
    emps.setWhereClauseParamType(0, Types.NUMERIC);
    emps.setWhereClauseParamType(1, Types.CLOB);
    emps.refresh();
    assertEquals(List.of("FORD"), Lists.all(emps));
  }

  @Test
  public void namedParameterFillsEachPosition() {
    XMLListModel range = session.getListModel("EMP_RANGE");
    // One name fills every position where that parameter appears in EMP_RANGE's clause.
    range.setWhereClauseParam("dept", 20L);
    assertEquals(List.of("SMITH", "FORD"), Lists.all(range));

    // The name matches regardless of case, so DEPT and dept are the same parameter.
    range.setWhereClauseParamType("DEPT", Types.NUMERIC);
    range.setWhereClauseParam("DEPT", "30");
    range.refresh();
    assertEquals(List.of("ALLEN", "WARD", "BLAKE"), Lists.all(range));

    try {
      // An unknown parameter name raises SDOException.
      range.setWhereClauseParam("NONE", 1L);
      fail();
    } catch (SDOException expected) {
    }
  }
}
