package ru.ep.sdo.common;

import java.sql.Types;

import oracle.jdbc.OracleTypes;

public class OracleTypeMapEntries {

	/**
	 * Oracle column types, loaded by SDOTypeMap.populateEntries for the "Oracle" (and "") map. Each
	 * entry gives a database type name, a Java class name, a JDBC type name and its type code. As
	 * in JavaTypeMapEntries, the instances are not kept here: the SDOTypeMap constructor registers
	 * them.
	 */
	public OracleTypeMapEntries() {
		// Character types.
		new SDOTypeMap("VARCHAR2","java.lang.String","VARCHAR"
				,Types.VARCHAR,null,SDOTypeMap.CHAR);

		new SDOTypeMap("VARCHAR","java.lang.String","VARCHAR"
				,Types.VARCHAR,null,SDOTypeMap.CHAR);

		new SDOTypeMap("NVARCHAR2","java.lang.String","NVARCHAR"
				,Types.NVARCHAR,null,SDOTypeMap.CHAR);

		new SDOTypeMap("CHAR","java.lang.String","CHAR"
				,Types.CHAR,null,SDOTypeMap.CHAR);

		new SDOTypeMap("NCHAR","java.lang.String","NCHAR"
				,Types.NCHAR,null,SDOTypeMap.CHAR);

		new SDOTypeMap("LONG","java.lang.String","LONGVARCHAR"
				,Types.LONGVARCHAR,null,SDOTypeMap.CHAR);

		new SDOTypeMap("CLOB","java.sql.Clob","CLOB"
				,Types.CLOB,null,SDOTypeMap.CHAR);

		new SDOTypeMap("NCLOB","java.sql.NClob","NCLOB"
				,Types.NCLOB,null,SDOTypeMap.CHAR);

		new SDOTypeMap("ROWID","java.sql.RowId","ROWID"
				,Types.ROWID,null,SDOTypeMap.CHAR);

		new SDOTypeMap("UROWID","java.sql.RowId","ROWID"
				,Types.ROWID,null,SDOTypeMap.CHAR);

		// Numeric types. NUMBER comes first with BigDecimal, so a look-up by column type gives
		// BigDecimal; the other Java classes stored in NUMBER follow at the end.
		new SDOTypeMap("NUMBER","java.math.BigDecimal","NUMERIC"
				,Types.NUMERIC,null,SDOTypeMap.NUMBER);

		new SDOTypeMap("FLOAT","java.lang.Double","FLOAT"
				,Types.FLOAT,null,SDOTypeMap.NUMBER);

		new SDOTypeMap("BINARY_FLOAT","java.lang.Float","BINARY_FLOAT"
				,OracleTypes.BINARY_FLOAT,null,SDOTypeMap.NUMBER);

		new SDOTypeMap("BINARY_DOUBLE","java.lang.Double","BINARY_DOUBLE"
				,OracleTypes.BINARY_DOUBLE,null,SDOTypeMap.NUMBER);

		// Date and time types. An Oracle DATE also holds the time of day.
		new SDOTypeMap("DATE","java.sql.Date","DATE"
				,Types.DATE,null,SDOTypeMap.DATE);

		new SDOTypeMap("TIMESTAMP","java.sql.Timestamp","TIMESTAMP"
				,Types.TIMESTAMP,null,SDOTypeMap.DATE);

		new SDOTypeMap("TIMESTAMP WITH TIME ZONE","oracle.sql.TIMESTAMPTZ","TIMESTAMPTZ"
				,OracleTypes.TIMESTAMPTZ,null,SDOTypeMap.DATE);

		new SDOTypeMap("TIMESTAMP WITH LOCAL TIME ZONE","oracle.sql.TIMESTAMPLTZ","TIMESTAMPLTZ"
				,OracleTypes.TIMESTAMPLTZ,null,SDOTypeMap.DATE);

		// Binary and other types use the constructor without the trailing byte, so their group is
		// DEFAULT.
		new SDOTypeMap("INTERVAL YEAR TO MONTH","oracle.sql.INTERVALYM","INTERVALYM"
				,OracleTypes.INTERVALYM,null);

		new SDOTypeMap("INTERVAL DAY TO SECOND","oracle.sql.INTERVALDS","INTERVALDS"
				,OracleTypes.INTERVALDS,null);

		new SDOTypeMap("BLOB","java.sql.Blob","BLOB"
				,Types.BLOB,null);

		new SDOTypeMap("RAW","[B","VARBINARY"
				,Types.VARBINARY,null);

		new SDOTypeMap("LONG RAW","[B","LONGVARBINARY"
				,Types.LONGVARBINARY,null);

		new SDOTypeMap("BFILE","oracle.sql.BFILE","BFILE"
				,OracleTypes.BFILE,null);

		new SDOTypeMap("REF","java.sql.Ref","REF"
				,Types.REF,null);

		// Further Java classes kept in NUMBER and DATE columns.
		new SDOTypeMap("NUMBER","java.lang.Long","NUMERIC"
				,Types.NUMERIC,null,SDOTypeMap.NUMBER);

		new SDOTypeMap("NUMBER","java.lang.Integer","NUMERIC"
				,Types.NUMERIC,null,SDOTypeMap.NUMBER);

		new SDOTypeMap("NUMBER","java.lang.Short","NUMERIC"
				,Types.NUMERIC,null,SDOTypeMap.NUMBER);

		new SDOTypeMap("NUMBER","java.lang.Boolean","NUMERIC"
				,Types.NUMERIC,null,SDOTypeMap.NUMBER);

		new SDOTypeMap("DATE","java.util.Date","DATE"
				,Types.DATE,null,SDOTypeMap.DATE);
	}

}
