/*
 * Routes JDBC statement execution through pluggable executors found with ServiceLoader. Utils
 * loads every StatementExecutor implementation once, when it is first initialised, and each static
 * helper hands the work to the first executor whose apply(connection) returns true. When none
 * claims the connection, the work runs directly, through UtilsSQL.execute or action.call(). The
 * PreparedStatement helpers wrap the JDBC call in a SQLCallable so that a chosen executor can run
 * it inside whatever context it sets up.
 */
package ru.ep.sdo.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;

/**
 * Вызов SQL в контексте.
 */
public interface StatementExecutor extends Extension{

    /**
     * Narrows call() to throw only SQLException, so callers don't have to handle the broader
     * Exception from Callable.
     */
    interface SQLCallable<V> extends Callable<V> {
        @Override
        V call() throws SQLException;
    }

    <T> T execute(Connection connection, SQLCallable<T> action) throws SQLException;

    /**
     * Default runs the statement directly through UtilsSQL, so an implementation only overrides
     * this when the plain SQL path needs its context as well.
     */
    default void execute(Connection connection, final String sql, final List<Object> paramValues, final List<Integer> paramTypes) throws SQLException {
        UtilsSQL.execute(connection, sql, paramValues, paramTypes);
    }

    class Utils {
        /**
         * Filled once in the static initialiser in ServiceLoader discovery order, and that order
         * decides which executor wins when several accept the same connection.
         */
        private static List<StatementExecutor> availableStatementExecutor = new ArrayList<>();
        static {
            for (StatementExecutor activeExtension : ServiceLoader.load(StatementExecutor.class)) {
                availableStatementExecutor.add(activeExtension);
            }
        }


        public static void execute(Connection connection, String sql, List<Object> paramValues, List<Integer> paramTypes) throws SQLException {
            for (StatementExecutor statementExecutor : availableStatementExecutor) {
                // The first executor that accepts the connection handles the call, and the rest
                // are not consulted.
                if (statementExecutor.apply(connection)) {
                    statementExecutor.execute(connection, sql, paramValues, paramTypes);
                    return;
                }
            }
            UtilsSQL.execute(connection, sql, paramValues, paramTypes);
        }

        public static <T> T execute(final Connection connection, final SQLCallable<T> action) throws SQLException {
            for (StatementExecutor statementExecutor : availableStatementExecutor) {
                if (statementExecutor.apply(connection)) {
                    return statementExecutor.execute(connection, action);
                }
            }
            // With no executor accepting the connection, the action simply runs on the caller's
            // thread.
            return action.call();
        }

        public static boolean execute(final PreparedStatement statement) throws SQLException {
            // The executor is chosen by the statement's own connection, so the rule here is the
            // same as for the Connection-based overloads.
            return execute(statement.getConnection(), new SQLCallable<Boolean>() {
                @Override
                public Boolean call() throws SQLException {
                    return statement.execute();
                }
            });
        }

        public static int executeUpdate(final PreparedStatement statement) throws SQLException {
            return execute(statement.getConnection(), new SQLCallable<Integer>() {
                @Override
                public Integer call() throws SQLException {
                    return statement.executeUpdate();
                }
            });
        }

        public static ResultSet executeQuery(final PreparedStatement statement) throws SQLException {
            return execute(statement.getConnection(), new SQLCallable<ResultSet>() {
                @Override
                public ResultSet call() throws SQLException {
                    return statement.executeQuery();
                }
            });
        }

        public static int[] executeBatch(final PreparedStatement statement) throws SQLException {
            return execute(statement.getConnection(), new SQLCallable<int[]>() {
                @Override
                public int[] call() throws SQLException {
                    return statement.executeBatch();
                }
            });
        }

    }

}
