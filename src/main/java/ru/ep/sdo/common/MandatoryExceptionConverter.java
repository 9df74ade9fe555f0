/*
 * Turns a MandatoryException into the source object's class name, a dot and the exception's field
 * name.
 */
package ru.ep.sdo.common;

import ru.ep.sdo.MandatoryException;
import ru.ep.utils.ExceptionConverter;

public class MandatoryExceptionConverter implements ExceptionConverter.Converter<MandatoryException>{
    @Override
    public Object convert(MandatoryException throwable) {
        return throwable.getSource().getClass().getName() + "." + throwable.getFieldName();
    }
}
