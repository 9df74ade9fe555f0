/*
 * Pools the prepared statements of one connection by SQL text so repeated queries can reuse them.
 * getStatement hands out a free statement with the same text, or prepares a new one and attaches a
 * listener. When a handed-out statement signals a change, that listener puts it back in the free
 * list and trims the list to capacity by closing the least-used statements. The keys and
 * freeStatements lists run in parallel, index for index.
 */
package ru.ep.sdo.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ru.ep.sdo.SDOException;

public class StatementCache {
    private int capacity = 50;
    private Connection conn;
    private ArrayList<String> keys = new ArrayList<>();
    private ArrayList<SQLStatement> freeStatements = new ArrayList<>();
    private ChangeHandler changeHandler = new ChangeHandler();

    public StatementCache(Connection conn) {
        this.conn = conn;
    }

    public PreparedStatement getStatement(String sql) throws SDOException {
        SQLStatement sdoStatement = null;
        // A statement taken from the cache leaves both lists, so no second caller receives it
        // while it is in use. Several statements with the same text can sit in the cache; the
        // first match is taken.
        int indexKey = keys.indexOf(sql);
        if (indexKey != -1) {
            sdoStatement = freeStatements.get(indexKey);
            keys.remove(indexKey);
            freeStatements.remove(indexKey);
        } else {
            try {
                PreparedStatement stm = conn.prepareStatement(sql);
                sdoStatement = new SQLStatement(sql, stm);
                sdoStatement.addStatementListener(changeHandler);
            } catch (SQLException e) {
                throw SDOException.createException(e);
            }
        }
        sdoStatement.incRefCount();
        return sdoStatement;
    }

    /**
     * Closes only free statements; statements currently handed out are not in the lists and stay
     * open.
     */
    public void clear() {
        try {
            Iterator<SQLStatement> iter = freeStatements.iterator();
            while (iter.hasNext()) {
                SQLStatement element = iter.next();
                element.closeInternal();
            }
            freeStatements.clear();
            keys.clear();
        } catch (Exception e) {
            throw SDOException.createException(e);
        }
    }

    private void cleanCache() {
        // With capacity 50, returning a 51st free statement closes those with the lowest use
        // count, repeating until at most 50 remain.
        while (freeStatements.size() > getCapacity()) {
            int min = getMinUseCount();
            for (int i = 0; i < freeStatements.size(); i++) {
                SQLStatement stm = freeStatements.get(i);
                if (stm.getUseCount() == min) {
                    try {
                        stm.closeInternal();
                    } catch (SQLException e) {
                        throw SDOException.createException(e);
                    }
                    keys.remove(i);
                    freeStatements.remove(i);
                }
            }
        }
    }

    private int getMinUseCount() {
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < freeStatements.size(); i++) {
            SQLStatement stm = freeStatements.get(i);
            if (stm.getUseCount() < min) {
                min = stm.getUseCount();
            }
        }
        return min;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public int getCapacity() {
        return capacity;
    }

    private class ChangeHandler implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent e) {
            // The returned statement's text and the statement are appended at the same index,
            // which keeps the two lists aligned for getStatement.
            SQLStatement statement = (SQLStatement) e.getSource();
            keys.add(statement.getSql());
            freeStatements.add(statement);
            cleanCache();
        }
    }
}
