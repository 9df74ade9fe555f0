package ru.ep.sdo.filter;

import javax.swing.ListModel;

import ru.ep.sdo.Entity;

/**
 * Пустое условие отбора записей. Всегда возвращает false по сравнению. 
 */
public class EmptyFilter extends Filter {

    /**
     * Never matches; with no fields the inherited loop returns false without calling this.
     */
    @Override
    protected boolean match(ListModel listModel, Entity entity, int index, String fieldName, Object fieldValue, Object filterValue) {
        return false;
    }

}
