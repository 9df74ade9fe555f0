package ru.ep.sdo.list;

import com.jgoodies.binding.value.ValueHolder;

import java.util.Comparator;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.SwingUtilities;

import ru.ep.sdo.AbstractFinder;
import ru.ep.sdo.SDOException;

/**
 * Реализация поиска по умолчанию. При поиске элемента списка использует
 * загрузчик данных, т.е. при поиске список может быть полностью получен.
 *
 */
public class DefaultListModelFinder extends AbstractFinder {
    
    /**
     * Создание экземпляр поиска в заданном списке для заданного объекта.
     * Для поиска будет использоваться заданный компаратор.
     * 
     * @param listModel - список, в котором производится поиск
     * @param cmp - компаратор, по которому выполняется сравнение
     */
    public DefaultListModelFinder(SDOListModel listModel, Comparator<Object> cmp){
        super(listModel, cmp);
    }
    
    /* (non-Javadoc)
     * @see ru.ep.sdo.AbstractFinder#find(java.lang.Object)
     */
    public Object find(Object o) {
        // A subclass can reject a search object here, returning null without scanning. The base
        // accepts everything.
        if (!isValid(o)){
            return null;
        }
        final SDOListModel listModel = (SDOListModel)getSource();
        // Off the EDT, the first size load runs on the EDT and the caller blocks until it ends.
        // Any failure, including interruption, is rethrown as SDOException.
        if (!SwingUtilities.isEventDispatchThread()){
            try {
                SwingUtilities.invokeAndWait(new Runnable(){
                    public void run() {
                        listModel.getSize();
                    }
                });
            } catch (Exception ex) {
                throw SDOException.createException(ex);
            }
        }
        // The holder carries the element out of the Runnable, which cannot assign a local
        // variable.
        final ValueHolder valueHolder = new ValueHolder(null, true);
        // The bound rereads getSize on every pass, so the scan follows the growing list and may
        // load it completely before returning null.
        for (int i = 0; i < listModel.getSize(); i++){
            // Only near the end is getElementAt used, which prefetches (on the EDT). Earlier
            // elements are read with get and do not fetch. With pageSize 20 and size 50, indexes 0
            // to 29 use get.
            if (i + listModel.getPageSize() >= listModel.getSize()){
                final int index = i;
                if (!SwingUtilities.isEventDispatchThread()){
                    try {
                        SwingUtilities.invokeAndWait(new Runnable(){
                            public void run() {
                                valueHolder.setValue(listModel.getElementAt(index));
                            }
                        });
                    } catch (Exception ex) {
                        throw SDOException.createException(ex);
                    }
                } else {
                    valueHolder.setValue(listModel.getElementAt(i));
                }
            } else {
                valueHolder.setValue(listModel.get(i));
            }
            // The first element in list order that compares equal (0) is returned.
            if (getComparator().compare(o, valueHolder.getValue()) == 0){
                return valueHolder.getValue();                        
            }
        }
        return null;
    }
    
    protected boolean isValid(Object o){
        return true;
    }
    
    /** блокировка на изменение {@link DefaultListModelFinder#currentFetchedObject} */
    private final ReentrantLock lck = new ReentrantLock();  
    /** текущий загруженный объект */
    private final Object currentFetchedObject = null;
    
    /**
     * Обеспечение установки нового источника поиска. Если переданный объект,
     * не является списком, будет вызвано исключение.
     *  
     * @param source список, в котором производится поиск
     */
    public void setSource(Object source){
        // Only SDOListModel is accepted, because find casts the source to it.
        if (source instanceof SDOListModel){
            super.setSource(source);
        } else {
            throw SDOException.createException(new IllegalArgumentException("Source must be instance of SDOListModel"));
        }
    }
}
