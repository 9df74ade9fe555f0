/*
 * Extension point that runs one SQL text on a caller-supplied connection, with positional
 * parameter values and their matching type codes.
 */
package ru.ep.sdo.sql;

import java.sql.Connection;
import java.util.List;

import ru.ep.sdo.common.Extension;

public interface SqlProcessor extends Extension {
    void execute(Connection connection, String sql, List<Object> parameters, List<Integer> parameterTypes)
            throws Exception;
}
