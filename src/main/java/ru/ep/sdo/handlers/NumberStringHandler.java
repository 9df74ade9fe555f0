/*
 * Normalises numeric text in both directions. The text is parsed as a BigDecimal, printed without
 * exponent, and its decimal point is turned into a comma. For example, a decimal 12.50 gives
 * "12,50" and 1.5E+3 gives "1500".
 */
package ru.ep.sdo.handlers;

import java.math.BigDecimal;

import ru.ep.sdo.common.Utils;

public class NumberStringHandler extends AbstractSimpleFieldHandler<String, String> {
    @Override
    public String convertUponGet(String obj) {
        BigDecimal decimal = Utils.string2BigDecimal(obj);
        if (decimal != null) {
            return decimal.toPlainString().replace('.', ',');
        }
        // Null when Utils yields no number, so convertUponSet returns null in the same case.
        return null;
    }

    @Override
    public String convertUponSet(String obj) {
        // The same normalisation applies on read, so stored and entity text take one form.
        return convertUponGet(obj);
    }

    @Override
    public Class<String> getJavaFieldType() {
        return String.class;
    }

    @Override
    public Class<String> getSqlFieldType() {
        return String.class;
    }

    @Override
    public String convertFromString(String value) {
        return value;
    }

    @Override
    public String convertToString(String value) {
        return value;
    }
}
