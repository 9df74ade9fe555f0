/*
 * Maps a date held as text on the entity to a SQL Timestamp and back. The pattern is the first
 * handler param, or "dd.MM.yyyy" when no param is set. The plain string conversions return the
 * entity text unchanged.
 */
package ru.ep.sdo.handlers;

import java.sql.Timestamp;

import ru.ep.sdo.common.Utils;

public class TimestampStringFieldHandler extends AbstractSimpleFieldHandler<String, Timestamp> {
    private static final String DEFAULT_FORMAT = "dd.MM.yyyy";

    @Override
    public Timestamp convertUponGet(String obj) {
        // The pattern is read on each call, so setParams takes effect from the next conversion.
        // With params {"yyyy-MM-dd"}, that layout is parsed instead of the default.
        return Utils.string2Timestamp(obj, getFirstParam(DEFAULT_FORMAT));
    }

    @Override
    public String convertUponSet(Timestamp obj) {
        return Utils.timestamp2String(obj, getFirstParam(DEFAULT_FORMAT));
    }

    @Override
    public Class<String> getJavaFieldType() {
        return String.class;
    }

    @Override
    public Class<Timestamp> getSqlFieldType() {
        return Timestamp.class;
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
