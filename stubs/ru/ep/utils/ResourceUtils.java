/*
 * Small working replacement for the maker's unavailable ru.ep.utils.ResourceUtils.
 */
package ru.ep.utils;

public class ResourceUtils {

    /** The thread's context class loader, else the one that loaded this class. */
    public static ClassLoader getClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ResourceUtils.class.getClassLoader();
    }
}
