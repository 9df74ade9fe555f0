/*
 * Small working replacement for the maker's unavailable ru.ep.utils.RandomGUID.
 */
package ru.ep.utils;

import java.util.Locale;
import java.util.UUID;

public class RandomGUID {

    /** A fresh random 32-character upper-case hex string. */
    public static String newValue() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }
}
