/*
 * Small working replacement for the maker's unavailable ru.ep.utils.ExceptionConverter:
 * only the nested Converter interface that this library implements.
 */
package ru.ep.utils;

public class ExceptionConverter {

    /** Turns an exception into a readable key or message, or null when it does not know it. */
    public interface Converter<T extends Throwable> {
        Object convert(T throwable);
    }
}
