/*
 * Describes one table statement whose SQL text is generated from the table name and parameters
 * according to a statement type: lock, insert, update or delete.
 */
package ru.ep.sdo.sql;

public class SQLTableMetaData extends SQLMetaData
{

    /**
     * The type codes form the contiguous range 0 to 3 that setStatementType checks; lock is the
     * default set by the constructor.
     */
    public static final int STATEMENT_TYPE_LOCK = 0;
    public static final int STATEMENT_TYPE_INSERT = 1;
    public static final int STATEMENT_TYPE_UPDATE = 2;
    public static final int STATEMENT_TYPE_DELETE = 3;
    private String table;
    private int statementType;

    public SQLTableMetaData()
    {
        statementType = STATEMENT_TYPE_LOCK;
    }

    public void setTable(String table)
    {
        this.table = table;
    }

    public String getTable()
    {
        return table;
    }

    public void setSql(String sql)
    {
    }

    public String getSql()
    {
        // The text is rebuilt on every call from the current table and parameters, so later
        // parameter changes show up. For example, type 2 yields SQLFactory's update statement for
        // the table.
        switch (statementType)
        {
            case STATEMENT_TYPE_LOCK: 
                return SQLFactory.createLockStatement(getTable(), getParameters());
            case STATEMENT_TYPE_INSERT: 
                return SQLFactory.createInsertStatement(getTable(), getParameters());
            case STATEMENT_TYPE_UPDATE: 
                return SQLFactory.createUpdateStatement(getTable(), getParameters());
            case STATEMENT_TYPE_DELETE: 
                return SQLFactory.createDeleteStatement(getTable(), getParameters());
            default:
                return "";
        }
    }

    public void setStatementType(int statementType)
    {
        // Values outside 0 to 3 are rejected with IllegalArgumentException and leave the current
        // type unchanged.
        if ((statementType < STATEMENT_TYPE_LOCK) || (statementType > STATEMENT_TYPE_DELETE))
        {
            throw new IllegalArgumentException();
        } else
        {
            this.statementType = statementType;
        }
    }

    public int getStatementType()
    {
        return statementType;
    }

    public String toString()
    {
        // Prefixes the table name to the superclass description.
        StringBuffer buffer = new StringBuffer();
        buffer.append("table = " + getTable() + ", ");
        buffer.append(super.toString());
        return buffer.toString();
    }
}
