/*
 * Keeps rows loaded from a source that subclasses supply through fetchNext, refreshObject and
 * calculateRowCount, fetching more when getSize or getElementAt needs them. fetch appends the
 * returned rows and sets eof when the source runs short or a full fetch was asked for. Reaching
 * eof calls close. refresh clears rows and eof so loading starts again, and it notifies change
 * listeners.
 */
package ru.ep.sdo.list;

import com.jgoodies.binding.extras.Changeable;
import com.jgoodies.binding.extras.list.ArrayListModelFetch;

import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import ru.ep.sdo.SDOException;

public abstract class PagingArrayListModel extends ArrayListModelFetch implements
		Changeable {

    private EventListenerList listenerList;
    
	private int pageSize = 10;
	/**
	 * Volatile, so a change made on one thread is seen by reads on another.
	 */
	private volatile boolean isEof;
	/**
	 * Cached result of calculateRowCount; it is valid while isRowCountPerformed is set, which
	 * close clears.
	 */
	protected int rowCount = 0;
	protected boolean isRowCountPerformed = false;

	public PagingArrayListModel() {
		this.isEof = false;
	}

	@Override
	public Object getElementAt(int index) {
		int size = getSize();
		// Keeps a page of rows loaded beyond index. With page size 10, 5 rows loaded and index 0,
		// it fetches 0 + 10 - 5 + 1 = 6 rows, giving 11. Failures are rethrown wrapped by
		// SDOException.createException.
		if (index + getPageSize() >= size) {
			try {
				this.fetch(index + getPageSize() - size + 1);
			} catch (Exception e) {
				throw SDOException.createException(e);
			}
		}
		return super.getElementAt(index);
	}

	public int getSize() {
		int size = super.getSize();
		// An empty model not at eof calls fetch(0) once; that marks eof only when nothing comes
		// back.
		if (size == 0 && !this.isEof()) {
			try {
				this.fetch(0);
			} catch (Exception e) {
				throw SDOException.createException(e);
			}
			size = super.getSize();
		}
		return size;
	}

	/**
	 * Установить размер страницы
	 * 
	 * @param pageSize
	 *            размер страницы
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * Получить размер страницы
	 * 
	 * @return размер страницы
	 */
	public int getPageSize() {
		return pageSize;
	}

	protected abstract void open();

	protected void close() {
		this.isRowCountPerformed = false;
	}

	public void refresh() {
		// Resets to an unloaded state, so the next getSize fetches again.
		this.close();
		this.clear();
		this.isEof = false;
		this.fireStateChanged();
	}

	public void refresh(int index) {
		// Reloads the row at index through refreshObject and stores the result where indexOf finds
		// the old row.
		Object oldObject = this.get(index);
		this.refresh(oldObject);
	}

	public abstract Object refreshObject(Object oldObject);

	public void refresh(Object o) {
		Object newObject = this.refreshObject(o);
		this.set(this.indexOf(o), newObject);
	}

	private void fetch(int count) {
		if (!this.isEof()) {
			try {
				List fetchList = fetchNext(count);
				// Eof is set when the source returns nothing, fewer rows than asked, or when count
				// is -1 (fetch all). With count 6 and 4 rows returned, eof is set, close runs, and
				// the 4 rows are still added. An SDOException also sets eof before being rethrown,
				// so no further fetch runs until refresh.
				if (fetchList == null || fetchList.size() == 0 || count == -1
						|| fetchList.size() < count) {
					this.isEof = true;
					this.close();
				}

				if (fetchList != null && fetchList.size() != 0) {
					this.addObjects(fetchList);
				}
			} catch (SDOException e) {
				this.isEof = true;
				throw e;
			}
		}
	}

	protected void addObjects(List objects) {
		this.addAll(objects);
	}

	protected abstract List fetchNext(int count);

	public void fetchAll() {
		this.fetch(-1);
	}

	public boolean isEof() {
		return isEof;
	}

	protected void setEof(boolean isEof) {
		this.isEof = isEof;
	}

	/**
	 * Получить количество записей в списке
	 * 
	 * @return количество записей
	 */
	public int getRowCount() {
		// At eof the loaded size is the exact count. Before eof, calculateRowCount runs once and
		// its result is reused until close clears the flag.
		if (this.isEof()) {
			return this.size();
		} else {
			if (!this.isRowCountPerformed) {
				rowCount = this.calculateRowCount();
				this.isRowCountPerformed = true;
			}
			return rowCount;
		}
	}

	/**
	 * Рассчитать количество записей в списке
	 */
	protected abstract int calculateRowCount();

    //======================================= Changeable =======================================//
    
    public void addChangeListener(ChangeListener l) {
        this.getEventListenerList().add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        this.getEventListenerList().remove(ChangeListener.class, l);
    }
    
    protected void fireStateChanged() {
        Object[] listeners = this.getEventListenerList().getListenerList();
        ChangeEvent e = null;
        // EventListenerList stores type and listener in alternating slots, so the loop steps by
        // two from the end. The event is created once, and only if a ChangeListener is present.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                if (e == null) {
                    e = new ChangeEvent(this);
                }
                ((ChangeListener) listeners[i + 1]).stateChanged(e);
            }
        }
    }
    
    private EventListenerList getEventListenerList() {
        if (this.listenerList == null) {
            this.listenerList = new EventListenerList();
        }
        
        return this.listenerList;
    }    
}
