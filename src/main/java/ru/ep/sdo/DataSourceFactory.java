package ru.ep.sdo;

import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

import ru.ep.sdo.def.SessionMetaData;

/**
 * Factory class for Datasource (DBCP)
 */
public class DataSourceFactory {
	/**
	 * creates Datasource
	 */
	public static DataSource createDataSource(Properties properties) {
		BasicDataSource ds = new BasicDataSource();
		// The keys are those of the session properties; missing ones stay unset.
		ds.setDriverClassName(properties.getProperty(SessionMetaData.PROPERTY_DRIVER_CLASS_NAME));
		ds.setUrl(properties.getProperty(SessionMetaData.PROPERTY_CONNECTION_STRING));
		ds.setUsername(properties.getProperty(SessionMetaData.PROPERTY_USER));
		ds.setPassword(properties.getProperty(SessionMetaData.PROPERTY_PASSWORD));

		// In DBCP, a negative maxActive places no limit on active connections.
		ds.setMaxActive(-1);
		ds.setPoolPreparedStatements(true);

		return ds;
	}
}
