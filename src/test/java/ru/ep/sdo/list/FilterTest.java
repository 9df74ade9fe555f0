/*
 * Checks every filter kind two ways against the EMP rows: once through a fresh list model whose
 * query the filter restricts, and once by calling Filter.match on each row of a list fetched in
 * full beforehand. Both must give the expected names in list order. The session comes from
 * ListSessionTest.
 */
package ru.ep.sdo.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import ru.ep.sdo.Entity;
import ru.ep.sdo.filter.BetweenFilter;
import ru.ep.sdo.filter.EmptyFilter;
import ru.ep.sdo.filter.EqualFilter;
import ru.ep.sdo.filter.Filter;
import ru.ep.sdo.filter.IgnoreCaseEqualFilter;
import ru.ep.sdo.filter.IgnoreCaseLikeFilter;
import ru.ep.sdo.filter.IgnoreCaseNotEqualFilter;
import ru.ep.sdo.filter.InFilter;
import ru.ep.sdo.filter.IsNotNullFilter;
import ru.ep.sdo.filter.IsNullFilter;
import ru.ep.sdo.filter.LessEqualFilter;
import ru.ep.sdo.filter.LessFilter;
import ru.ep.sdo.filter.LikeFilter;
import ru.ep.sdo.filter.MoreEqualFilter;
import ru.ep.sdo.filter.MoreFilter;
import ru.ep.sdo.filter.MultiFilter;
import ru.ep.sdo.filter.NotEqualFilter;
import ru.ep.sdo.filter.RownumFilter;

/**
 * Jobs 4 and 13: every filter kind selects rows through its SQL (the session's
 * SQLFilterProcessorFactory), and Filter.match over the loaded rows answers the same.
 */
public class FilterTest extends ListSessionTest {
  /**
   * The unfiltered reference list, fetched in full before each test so match can be run over every
   * row.
   */
  private XMLListModel all;

  @Before
  public void load() {
    all = session.getListModel("EMP");
    all.fetchAll();
  }

  /**
   * A fresh list model per call, so the filter set on it never leaks into the reference list or
   * the next check.
   */
  private void check(Filter filter, String... expected) {
    XMLListModel emps = session.getListModel("EMP");
    emps.setFilter(filter);
    assertEquals("SQL", List.of(expected), Lists.all(emps));
    List<Object> matched = new ArrayList<>();
    for (int i = 0; i < all.size(); i++) {
      Entity emp = (Entity) all.get(i);
      // match receives the whole list, the entity and its index, and must agree with what the
      // query returned.
      if (filter.match(all, emp, i)) {
        matched.add(emp.getPropertyValue("name"));
      }
    }
    assertEquals("match", List.of(expected), matched);
  }

  private static String[] f(String... names) {
    return names;
  }

  private static Object[] v(Object... values) {
    return values;
  }

  /**
   * Returns the same filter, typed as given, after switching it to join its conditions with OR.
   */
  private static <T extends Filter> T or(T filter) {
    filter.setOperation(Filter.OPERATION_OR);
    return filter;
  }

  @Test
  public void equality() {
    check(new EqualFilter("deptId", 20L), "SMITH", "FORD");
    // Two conditions on the name field joined by OR give KING or FORD; with AND no row could hold
    // both names.
    check(or(new EqualFilter(f("name", "name"), v("KING", "FORD"))), "KING", "FORD");
    check(new EqualFilter(or(new EqualFilter(f("name", "name"), v("KING", "FORD")))), "KING", "FORD"); // a copy keeps OR
    // Leaving out department 30 drops ALLEN, WARD and BLAKE.
    check(new NotEqualFilter(f("deptId"), v(30L)), "KING", "CLARK", "SMITH", "FORD");
    check(new IgnoreCaseEqualFilter(f("name"), v("ford")), "FORD");
    check(new IgnoreCaseNotEqualFilter(f("name"), v("king")), "CLARK", "SMITH", "FORD", "ALLEN", "WARD", "BLAKE");
  }

  @Test
  public void patterns() {
    check(new LikeFilter(f("name"), v("%AR%")), "CLARK", "WARD");
    // LIKE is case-sensitive, so the lower-case pattern matches no upper-case name.
    check(new LikeFilter(f("name"), v("%ar%")));
    // "_ar%" asks for one character, then "ar": WARD fits, CLARK does not, since its second letter
    // is L.
    check(new IgnoreCaseLikeFilter(f("name"), v("_ar%")), "WARD");
  }

  @Test
  public void comparisons() {
    BigDecimal s1600 = new BigDecimal(1600);
    check(new MoreFilter(f("salary"), v(new BigDecimal(2450))), "KING", "FORD", "BLAKE");
    check(new MoreEqualFilter(f("salary"), v(new BigDecimal(2450))), "KING", "CLARK", "FORD", "BLAKE");
    check(new LessFilter(f("salary"), v(s1600)), "SMITH");
    check(new LessEqualFilter(f("salary"), v(s1600)), "SMITH", "ALLEN");
    // Both bounds are inclusive: ALLEN, whose salary equals 1600 (the less-or-equal check gives
    // him but the less check does not), is in the result.
    check(new BetweenFilter(f("salary"), v(s1600, new BigDecimal(2850))), "CLARK", "ALLEN", "BLAKE");
    // a null on either side matches nothing, as in SQL
    check(new MoreFilter(f("salary"), v((Object) null)));
    check(new MoreEqualFilter(f("salary"), v((Object) null)));
    check(new LessFilter(f("salary"), v((Object) null)));
    // FORD's null hire date falls out of the comparison, as in SQL.
    check(new LessEqualFilter(f("hired"), v(java.sql.Timestamp.valueOf("1981-01-01 00:00:00"))), "SMITH");
  }

  @Test
  public void setsAndNulls() {
    check(new InFilter("deptId", v(10L, 20L)), "KING", "CLARK", "SMITH", "FORD");
    check(new InFilter("deptId", v(30L)), "ALLEN", "WARD", "BLAKE");
    // over 1000 values the IN list is split into groups joined by OR
    check(new InFilter("id", java.util.stream.LongStream.rangeClosed(-1000, 1).boxed().toArray()), "KING");
    check(new IsNullFilter(f("hired")), "FORD");
    // With OR either null field is enough, giving FORD (no hire date) and WARD (no salary).
    check(or(new IsNullFilter(f("hired", "salary"))), "FORD", "WARD");
    // Without OR both fields must be non-null, so FORD and WARD drop out.
    check(new IsNotNullFilter(f("salary", "hired")), "KING", "CLARK", "SMITH", "ALLEN", "BLAKE");
    // A bound of 5 gives the first four rows, so only rows numbered below the bound are kept.
    check(new RownumFilter(5), "KING", "CLARK", "SMITH", "FORD");
  }

  @Test
  public void nestedMulti() {
    MultiFilter rich30 = new MultiFilter(Filter.OPERATION_AND);
    rich30.addFilter(new MoreFilter(f("salary"), v(new BigDecimal(2000))));
    rich30.addFilter(new EqualFilter("deptId", 30L));
    MultiFilter filter = new MultiFilter(Filter.OPERATION_OR);
    filter.addFilter(new EqualFilter("deptId", 10L));
    filter.addFilter(rich30);
    // Department 10 gives KING and CLARK; the AND group adds BLAKE, while ALLEN's 1600 is not
    // above 2000 and WARD has no salary.
    check(filter, "KING", "CLARK", "BLAKE");
  }

  @Test
  public void emptyFilterRunsNoQuery() {
    MultiFilter filter = new MultiFilter();
    filter.addFilter(new EqualFilter("deptId", 10L));
    filter.addFilter(new EmptyFilter());
    XMLListModel emps = session.getListModel("EMP");
    List<String> log = new ArrayList<>();
    // The log buffer collects the statements the list runs, so its text shows whether a SELECT was
    // issued.
    emps.setLogBuffer(log);
    emps.setFilter(filter);
    // One EmptyFilter inside the MultiFilter leaves nothing to match: the list is empty and at its
    // end with no query sent.
    assertEquals(0, emps.getSize());
    assertTrue(emps.isEof());
    assertFalse(log.toString().contains("SELECT"));
    assertFalse(new EmptyFilter().match(all, (Entity) all.get(0), 0));
    assertFalse(filter.match(all, (Entity) all.get(0), 0));
  }
}
