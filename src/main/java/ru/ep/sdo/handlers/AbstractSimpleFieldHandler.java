/*
 * Joins the separate SQL input and output types into one: a subclass supplies a single
 * getSqlFieldType, and both the in and out getters return it.
 */
package ru.ep.sdo.handlers;

public abstract class AbstractSimpleFieldHandler<J, S> extends AbstractFieldHandler<J, S, S> {
    public abstract Class<? extends S> getSqlFieldType();

    @Override
    public Class<? extends S> getSqlInFieldType() {
        return getSqlFieldType();
    }

    @Override
    public Class<? extends S> getSqlOutFieldType() {
        return getSqlFieldType();
    }
}
