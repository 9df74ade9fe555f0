package ru.ep.sdo;

import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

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
		ds.setDriverClassName(properties.getProperty("driverClassName"));
		ds.setUrl(properties.getProperty("connectionString"));
		ds.setUsername(properties.getProperty("user"));
		ds.setPassword(properties.getProperty("password"));

		// In DBCP, a negative maxActive places no limit on active connections.
		ds.setMaxActive(-1);
		ds.setPoolPreparedStatements(true);

		return ds;
	}
}
