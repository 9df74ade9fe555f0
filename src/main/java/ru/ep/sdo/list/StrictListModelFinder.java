package ru.ep.sdo.list;

import java.util.Comparator;

public class StrictListModelFinder extends DefaultListModelFinder {
    
    public StrictListModelFinder(SDOListModel listModel, Comparator<Object> comparator) {
        super(listModel, comparator);
    }

    /**
     * Проверяет логику поиска, для того чтобы, например, не искать сущности разных классов. 
     * @param searchKey ключ для поиска
     * @return {@code false} если сущность с этим ключом невозможно поместить в коллекцию
     */
    @Override
    protected boolean isValid(Object searchKey) {
        SDOListModel listModel = (SDOListModel) getSource();
        // Requires an exact class match, so subclasses and null keys are rejected. With no element
        // class set, every key fails.
        return searchKey != null && listModel.getElementClass() == searchKey.getClass();
    }
}
