/*
 * Narrows the exception converter to SQLException and declares an apply check taking one.
 */
package ru.ep.sdo.common;

import java.sql.SQLException;

import ru.ep.utils.ExceptionConverter;

public interface SqlExceptionConverter
        extends ExceptionConverter.Converter<SQLException> {

    boolean apply(SQLException e);

}
