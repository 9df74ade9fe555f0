/*
 * Builds a fixed set of SDOTypeMap entries, one per constructor call, and keeps no reference to
 * them, so any lasting effect depends on what the SDOTypeMap constructor does. Each call pairs a
 * type name with a Java class name, a JDBC type name, the matching java.sql.Types code, null and
 * an SDOTypeMap category.
 */
package ru.ep.sdo.common;

import java.sql.Types;

public class JavaTypeMapEntries {

	public JavaTypeMapEntries() {
		new SDOTypeMap("CHAR","java.lang.String","VARCHAR"
				,Types.VARCHAR,null,SDOTypeMap.CHAR);

		new SDOTypeMap("BIGINT","java.math.BigDecimal","NUMERIC"
				,Types.NUMERIC,null,SDOTypeMap.NUMBER);

		// BOOLEAN uses Types.BOOLEAN but the NUMBER category.
		new SDOTypeMap("BOOLEAN","java.lang.Boolean","BOOLEAN"
				,Types.BOOLEAN,null,SDOTypeMap.NUMBER);

		new SDOTypeMap("DATE","java.sql.Date","DATE"
				,Types.DATE,null,SDOTypeMap.DATE);
		
		new SDOTypeMap("DECIMAL","java.math.BigDecimal","DECIMAL"
				,Types.DECIMAL,null,SDOTypeMap.NUMBER);
		
		new SDOTypeMap("DOUBLE PRECISION","java.math.BigDecimal","DOUBLE"
				,Types.DOUBLE,null,SDOTypeMap.NUMBER);	
		
		new SDOTypeMap("DOUBLE","java.math.BigDecimal","DOUBLE"
				,Types.DOUBLE,null,SDOTypeMap.NUMBER);	

		new SDOTypeMap("FLOAT","java.lang.Float","FLOAT"
				,Types.FLOAT,null,SDOTypeMap.NUMBER);
		
		// DOUBLE PRECISION appears twice, mapped to BigDecimal and to Double; DATE and NUMBER are
		// also repeated below with another Java class.
		new SDOTypeMap("DOUBLE PRECISION","java.lang.Double","DOUBLE"
				,Types.DOUBLE,null,SDOTypeMap.NUMBER);
		
		new SDOTypeMap("INTEGER","java.lang.Integer","INTEGER"
				,Types.INTEGER,null,SDOTypeMap.NUMBER);	
		
		new SDOTypeMap("NUMBER","java.math.BigDecimal","NUMERIC"
				,Types.NUMERIC,null,SDOTypeMap.NUMBER);

		new SDOTypeMap("NUMERIC","java.math.BigDecimal","NUMERIC"
				,Types.NUMERIC,null,SDOTypeMap.NUMBER);

		new SDOTypeMap("REAL","java.math.BigDecimal","REAL"
				,Types.REAL,null,SDOTypeMap.NUMBER);
		
		new SDOTypeMap("ROWID","java.lang.String","VARCHAR"
				,Types.VARCHAR,null,SDOTypeMap.CHAR);

		new SDOTypeMap("SMALLINT","java.lang.Integer","SMALLINT"
				,Types.SMALLINT,null,SDOTypeMap.NUMBER);
		
		new SDOTypeMap("TIMESTAMP","java.sql.Timestamp","TIMESTAMP"
				,Types.TIMESTAMP,null,SDOTypeMap.DATE);
		
		// TIME is the only entry built without a category argument.
		new SDOTypeMap("TIME","java.sql.Time","TIME"
				,Types.TIME,null);	

		new SDOTypeMap("TINYINT","java.lang.Integer","TINYINT"
				,Types.TINYINT,null,SDOTypeMap.NUMBER);	
		
		new SDOTypeMap("VARCHAR","java.lang.String","VARCHAR"
				,Types.VARCHAR,null,SDOTypeMap.CHAR);
		
		new SDOTypeMap("VARCHAR2","java.lang.String","VARCHAR"
				,Types.VARCHAR,null,SDOTypeMap.CHAR);

		new SDOTypeMap("DATE","java.util.Date","DATE"
		,Types.DATE,null,SDOTypeMap.DATE);
		
		new SDOTypeMap("NUMBER","java.lang.Long","NUMERIC"
				,Types.NUMERIC,null,SDOTypeMap.NUMBER);
		
	}

}
