package ru.ep.sdo.sql;

/** 
 * Мапинг 
 *<pre>
 *{@code <property name="..." type="lob" column="name" lob-type="blob|clob" wrap="true|false"/>}
 * отличается от 
 *{@code <property name="..." column="name" mapping="..." wrap="true|false"/>}
 * тем, что обработка blob/clob происходит следующим образом:
 *<ul>
 * <li>В целевую таблицу строка вставлятся вообще без значения blob/clob.
 *   При этом там могут быть на него ссылки, но в предыдущем значении (при update),
 *   а значит провильный выбор старых значений обеспечить не получится...
 * <li>В целевой таблице создаётся отдельный столбец для хранения crc и в него записывается crc для blob/clob.
 * <li>blob/clob сохраняется в другую (по сути временную table state table), которая объявлена в мапинге. Требование к ней
 * такое же, как и к основной таблице.
 * </ul>
 * </pre>
 * Обязательные параметры: mapping, crcColumn, stateTable, stateTablePkField
 * 
 * Про select/save лучше почитать {@link SQLLobMetaData}
 */
public class SQLAsyncLobMetaData extends SQLMetaData {
	
	/**
	 * Plain configuration holders; the setters do not validate or require any value.
	 */
	private String tableName;
	/**
	 * Column in the target table that receives the checksum of the LOB.
	 */
	private String crcColumn;
	private String fkStateColumn;
	/**
	 * Separate table where the LOB itself is stored.
	 */
	private String stateTableName;
	private String statePkColumn;
	private String stateColumn;

	/**
	 * This mapping carries no single SQL text. getSql and setSql always throw
	 * UnsupportedOperationException, so callers must read the table and column fields instead.
	 */
	@Override
	public String getSql() {
		throw new UnsupportedOperationException("Method SQLAsyncLobMetaData#getSql() unsupported");
	}
	
	@Override
	public void setSql(String sql) {
		throw new UnsupportedOperationException("Method SQLAsyncLobMetaData#setSql(String) unsupported");
	}

	public String getTableName() {
		return tableName;
	}
	
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	public String getCrcColumn() {
		return crcColumn;
	}

	public void setCrcColumn(String crcColumn) {
		this.crcColumn = crcColumn;
	}

	public String getStateColumn() {
		return stateColumn;
	}
	
	public void setStateColumn(String stateColumn) {
		this.stateColumn = stateColumn;
	}
	
	public String getFkStateColumn() {
		return fkStateColumn;
	}

	public void setFkStateColumn(String fkStateColumn) {
		this.fkStateColumn = fkStateColumn;
	}

	public String getStateTableName() {
		return stateTableName;
	}

	public void setStateTableName(String stateTableName) {
		this.stateTableName = stateTableName;
	}

	public String getStatePkColumn() {
		return statePkColumn;
	}

	public void setStatePkColumn(String statePkColumn) {
		this.statePkColumn = statePkColumn;
	}

}
