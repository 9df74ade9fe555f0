/*
 * Base for field handlers that holds the per-field setup every subclass shares: positional string
 * params, names of extra columns, and the values for those columns. useConvertion hands the
 * caller's flag straight back, so subclasses override it to force conversion on or off. Extra
 * values must be set after extra columns, because setExtraValues checks its length against the
 * columns already stored.
 */
package ru.ep.sdo.handlers;

import ru.ep.sdo.SDOException;

public abstract class AbstractFieldHandler<J, SIN, SOUT> implements FieldHandler<J, SIN, SOUT> {
    private String[] params;
    private String[] extraColumns;
    private Object[] extraValues;

    @Override
    public boolean useConvertion(boolean useConvertion) {
        return useConvertion;
    }

    @Override
    public String[] getParams() {
        return params;
    }

    @Override
    public void setParams(String[] params) {
        this.params = params;
    }

    public final String getFirstParam(String defaultValue) {
        return getParam(0, defaultValue);
    }

    /**
     * Returns defaultValue when params is null or has no element at index. For example, with
     * params {"yyyy"} index 0 gives "yyyy" and index 1 gives the default.
     */
    public final String getParam(int index, String defaultValue) {
        if (params != null && params.length > index) {
            return params[index];
        }
        return defaultValue;
    }

    @Override
    public String[] getExtraColumns() {
        return extraColumns;
    }

    @Override
    public void setExtraColumns(String[] extraColumns) {
        this.extraColumns = extraColumns;
    }

    @Override
    public Object[] getExtraValues() {
        return extraValues;
    }

    @Override
    public void setExtraValues(Object[] extraValues) {
        // A null array on either side counts as zero, so null columns with null or empty values
        // pass. Two columns with one value throw SDOException and leave the previous values in
        // place.
        int columnsCount = (extraColumns != null) ? extraColumns.length : 0;
        int valuesCount = (extraValues != null) ? extraValues.length : 0;
        if (columnsCount!=valuesCount) {
            throw new SDOException("Количество столбцов и значений столбцов должно быть равным "+columnsCount+"!="+valuesCount);
        }
        this.extraValues = extraValues;
    }
}
