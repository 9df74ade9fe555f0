/*
 * Extracts a readable key from an SDOException by finding the first SQLException in its cause
 * chain and passing it to the first registered converter that accepts it. Returns null when there
 * is no SQLException or no converter applies.
 */
package ru.ep.sdo.common;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import ru.ep.sdo.SDOException;
import ru.ep.utils.ExceptionConverter;

/**
 * конвертер позволяет из указанной ошибки в SDOException извлечь человекопонятное представление
 */
public class SDOExceptionConverter implements ExceptionConverter.Converter<SDOException> {
    private static List<SqlExceptionConverter> availableExceptionConverter = new ArrayList<SqlExceptionConverter>();
    static {
        // Converters are discovered once, when the class loads, through ServiceLoader, and are
        // consulted in its iteration order.
        for( SqlExceptionConverter converter : ServiceLoader.load(SqlExceptionConverter.class)){
            availableExceptionConverter.add(converter);
        }
    }

    @Override
    public Object convert(SDOException throwable) {

        SQLException sqlException = null;
        Throwable exception = throwable;
        while ( exception != null && sqlException == null ){
            if( exception instanceof SQLException ){
                sqlException = (SQLException) exception;
                break;
            }
            exception = exception.getCause();
        }
        if( sqlException != null ){
            for( SqlExceptionConverter converter : availableExceptionConverter ){
                if ( converter.apply(sqlException)){
                    return converter.convert(sqlException);
                }
            }
        }
        return null;
    }
}
