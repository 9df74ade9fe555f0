/*
 * Lazily created, process-wide factory that builds sessions from XML configuration, opens them,
 * applies the current trace flag and keeps them registered until closeSession. Every input form is
 * parsed to a DOM Document and ends in the synchronized createSession(Document, ...), which picks
 * a pooled session only when a DataSource exists.
 */
package ru.ep.sdo;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Properties;

import javax.sql.DataSource;

import org.w3c.dom.Document;

import ru.ep.sdo.common.Utils;
import ru.ep.sdo.sql.SQLPoolSession;
import ru.ep.sdo.sql.SQLSession;

public class SessionFactory {

	private static SessionFactory sessionFactory = null;

	private ArrayList<Session> sessions = new ArrayList<Session>();
	private DataSource dataSource = null;
	private boolean isTraceActive = false;

	private SessionFactory() {
		try {
			// On failure the error is printed and dataSource stays null, which makes every pooled
			// request fall back to a plain SQLSession.
			dataSource = DataSourceFactory.createDataSource(new Properties());
		} catch (Exception e) {
			System.out.println("Error create DataSource");
		}
	}

	public static synchronized SessionFactory getInstance() {
		if (sessionFactory == null) {
			sessionFactory = new SessionFactory();
		}
		return sessionFactory;
	}

	public Session createSessionFromFile(String filename, Properties properties) {
		return createSessionFromFile(filename, properties, false);
	}

	public Session createSessionFromFile(String filename, Properties properties, boolean isPooled) {
		return createSession(Utils.getResource(filename), properties, isPooled);
	}

	public Session createSession(String xml, Properties properties) {
		return createSession(new StringReader(xml), properties);
	}

	public Session createSession(Reader reader, Properties properties) {
		return createSession(reader, properties, false);
	}

	public Session createSession(Reader reader, Properties properties, boolean isPooled) {
		return createSession(Utils.parse(reader), properties, isPooled);
	}

	public Session createSession(InputStream stream, Properties properties) {
		return createSession(stream, properties, false);
	}

	public Session createSession(InputStream stream, Properties properties, boolean isPooled) {
		return createSession(Utils.parse(stream), properties, isPooled);
	}

	public synchronized Session createSession(Document sessionConfig, Properties properties, boolean isPooled) {
		Session session = null;
		// isPooled has no effect when no DataSource could be created.
		if ((dataSource != null) && isPooled) {
			session = new SQLPoolSession(sessionConfig, properties);
			((SQLPoolSession) session).setDataSource(dataSource);
		} else {
			session = new SQLSession(sessionConfig, properties);
		}
		// The session is opened before it is registered, so if open throws, nothing is added to
		// the list.
		session.open();
		session.trace(isTraceActive);
		sessions.add(session);
		return session;
	}

	public synchronized Session[] getSessions() {
		// Returns a copy, so callers such as trace can iterate while sessions are added or closed.
		return sessions.toArray(new Session[sessions.size()]);
	}

	public synchronized void closeSession(Session session) {
		// Sessions not created through this factory, or already closed through it, are left
		// untouched.
		if (sessions.contains(session)) {
			sessions.remove(session);
			session.close();
		}
	}

	public void trace(boolean flag) {
		// Stored first so sessions created later start with the same setting; of the existing
		// ones, only SQLSession instances are updated.
		isTraceActive = flag;
		Session[] sessions = getSessions();
		for (int i=0; i < sessions.length; i++) {
			if (sessions[i] instanceof SQLSession) {
				((SQLSession) sessions[i]).trace(flag);
			}
		}
	}
}
