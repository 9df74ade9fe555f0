/*
 * Small working replacement for the maker's unavailable ru.ep.utils.RegExpUtils.
 */
package ru.ep.utils;

import java.util.regex.Pattern;

public class RegExpUtils {

    /**
     * Turns an SQL LIKE mask into a Java regular expression for the whole string: % is any run of
     * characters, _ one character, everything else literal; line ends are matched too.
     */
    public static String convertMaskToRegexp(String mask) {
        StringBuilder result = new StringBuilder("(?s)");
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < mask.length(); i++) {
            char c = mask.charAt(i);
            if (c == '%' || c == '_') {
                if (literal.length() > 0) {
                    result.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                result.append(c == '%' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            result.append(Pattern.quote(literal.toString()));
        }
        return result.toString();
    }
}
