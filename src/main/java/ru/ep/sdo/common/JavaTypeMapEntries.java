package ru.ep.sdo.common;

import java.sql.Types;

public class JavaTypeMapEntries {

	/**
	 * Each entry gives a database type name, a Java class name, a JDBC type name and its
	 * java.sql.Types code. The instances are not kept here, so any effect lies in the SDOTypeMap
	 * constructor.
	 */
	public JavaTypeMapEntries() {
		new SDOTypeMap("CHAR","java.lang.String","VARCHAR"
				,Types.VARCHAR,null,(byte) 1);

		// The trailing byte is 1 for string types, 2 for numeric and boolean types, and 3 for date
		// and timestamp types.
		new SDOTypeMap("BIGINT","java.math.BigDecimal","NUMERIC"
				,Types.NUMERIC,null,(byte) 2);

		new SDOTypeMap("BOOLEAN","java.lang.Boolean","BOOLEAN"
				,Types.BOOLEAN,null,(byte) 2);

		new SDOTypeMap("DATE","java.sql.Date","DATE"
				,Types.DATE,null,(byte) 3);
		
		new SDOTypeMap("DECIMAL","java.math.BigDecimal","DECIMAL"
				,Types.DECIMAL,null,(byte) 2);
		
		new SDOTypeMap("DOUBLE PRECISION","java.math.BigDecimal","DOUBLE"
				,Types.DOUBLE,null,(byte) 2);	
		
		new SDOTypeMap("DOUBLE","java.math.BigDecimal","DOUBLE"
				,Types.DOUBLE,null,(byte) 2);	

		new SDOTypeMap("FLOAT","java.lang.Float","FLOAT"
				,Types.FLOAT,null,(byte) 2);
		
		// DOUBLE PRECISION appears twice, for BigDecimal and for Double. DATE and NUMBER are also
		// repeated with other Java classes.
		new SDOTypeMap("DOUBLE PRECISION","java.lang.Double","DOUBLE"
				,Types.DOUBLE,null,(byte) 2);
		
		new SDOTypeMap("INTEGER","java.lang.Integer","INTEGER"
				,Types.INTEGER,null,(byte) 2);	
		
		new SDOTypeMap("NUMBER","java.math.BigDecimal","NUMERIC"
				,Types.NUMERIC,null,(byte) 2);

		new SDOTypeMap("NUMERIC","java.math.BigDecimal","NUMERIC"
				,Types.NUMERIC,null,(byte) 2);

		new SDOTypeMap("REAL","java.math.BigDecimal","REAL"
				,Types.REAL,null,(byte) 2);
		
		new SDOTypeMap("ROWID","java.lang.String","VARCHAR"
				,Types.VARCHAR,null,(byte) 1);

		new SDOTypeMap("SMALLINT","java.lang.Integer","SMALLINT"
				,Types.SMALLINT,null,(byte) 2);
		
		new SDOTypeMap("TIMESTAMP","java.sql.Timestamp","TIMESTAMP"
				,Types.TIMESTAMP,null,(byte) 3);
		
		// Only this entry uses the constructor without the trailing byte.
		new SDOTypeMap("TIME","java.sql.Time","TIME"
				,Types.TIME,null);	

		new SDOTypeMap("TINYINT","java.lang.Integer","TINYINT"
				,Types.TINYINT,null,(byte) 2);	
		
		new SDOTypeMap("VARCHAR","java.lang.String","VARCHAR"
				,Types.VARCHAR,null,(byte) 1);
		
		new SDOTypeMap("VARCHAR2","java.lang.String","VARCHAR"
				,Types.VARCHAR,null,(byte) 1);

		new SDOTypeMap("DATE","java.util.Date","DATE"
		,Types.DATE,null,(byte) 3);
		
		new SDOTypeMap("NUMBER","java.lang.Long","NUMERIC"
				,Types.NUMERIC,null,(byte) 2);
		
	}

}
