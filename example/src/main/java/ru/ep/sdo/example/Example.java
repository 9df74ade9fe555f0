/*
 * Runs the library end to end: plain JDBC creates and fills PERSON in an in-memory H2 database,
 * and a session from example/session.xml reaches that database through the connectionString
 * property. The list is then edited, committed, refreshed and printed before and after, and the
 * factory that made the session closes it.
 */
package ru.ep.sdo.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import javax.swing.ListModel;

import ru.ep.sdo.Session;
import ru.ep.sdo.SessionFactory;
import ru.ep.sdo.list.SDOListModel;

/**
 * Пример: база H2 в памяти в режиме Oracle, сессия из example/session.xml, список PERSON,
 * добавление, изменение и удаление строк через список, commit и повторная загрузка.
 */
public class Example {
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes. Without
   * it, PERSON would vanish when the setup connection below closes, before the session connects.
   */
  public static final String URL = "jdbc:h2:mem:example;MODE=Oracle;DB_CLOSE_DELAY=-1";

  public static void main(String[] args) throws Exception {
    try (Connection connection = DriverManager.getConnection(URL, "sa", "");
        Statement statement = connection.createStatement()) {
      statement.execute("CREATE TABLE PERSON (ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(100))");
      statement.execute("INSERT INTO PERSON VALUES (1, 'Ivanov'), (2, 'Petrov'), (3, 'Sidorov')");
    }
    Properties properties = new Properties();
    properties.setProperty("connectionString", URL);
    Session session = SessionFactory.getInstance().createSessionFromFile("example/session.xml", properties);

    SDOListModel persons = session.getListModel("PERSON");
    print("Before commit:", persons);
    Person person = new Person();
    person.setId(4L);
    person.setName("Smirnov");
    persons.add(person);
    ((Person) persons.getElementAt(0)).setName("Ivanova");
    // Index 1 is taken after index 0 was renamed in place, so the rename and the removal touch
    // different rows.
    persons.remove(1);
    session.commit();

    persons.refresh();
    print("After commit:", persons);
    System.out.println("Server date: " + session.getServerDate());
    SessionFactory.getInstance().closeSession(session);
  }

  private static void print(String title, ListModel list) {
    System.out.println(title);
    for (int i = 0; i < list.getSize(); i++) {
      System.out.println("  " + list.getElementAt(i));
    }
  }
}
