/*
 * Stores a BigDecimal entity value as a String on the SQL side, with both directions delegated to
 * Utils. The plain string conversions reuse the same pair, so the SQL text and the string form of
 * a value are the same.
 */
package ru.ep.sdo.handlers;

import java.math.BigDecimal;

import ru.ep.sdo.common.Utils;

public class BigDecimalFieldHandler extends AbstractSimpleFieldHandler<BigDecimal, String> {

    @Override
    public String convertUponGet(BigDecimal obj) {
        return Utils.bigDecimal2String(obj);
    }

    @Override
    public BigDecimal convertUponSet(String obj) {
        return Utils.string2BigDecimal(obj);
    }

    @Override
    public Class<BigDecimal> getJavaFieldType() {
        return BigDecimal.class;
    }

    @Override
    public Class<String> getSqlFieldType() {
        return String.class;
    }

    @Override
    public BigDecimal convertFromString(String value) {
        return convertUponSet(value);
    }

    @Override
    public String convertToString(BigDecimal value) {
        return convertUponGet(value);
    }
}
