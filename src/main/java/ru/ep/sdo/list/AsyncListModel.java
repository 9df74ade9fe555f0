package ru.ep.sdo.list;

import com.jgoodies.binding.extras.Fetchable;
import com.jgoodies.binding.extras.callback.AsyncCallback;
import com.jgoodies.binding.extras.list.ArrayListModelFetch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantLock;

import ru.ep.sdo.AsyncSession;
import ru.ep.sdo.SDOException;
import ru.ep.sdo.Session;
import ru.ep.sdo.concurrent.AbstractCall;
import ru.ep.sdo.concurrent.DefaultTask;
import ru.ep.sdo.concurrent.SDOCall;

/**
 * Расширение модели списка, которое позволяет загружать данные списка 
 * порциями в новом потоке и отображать изменения списка (добавление и загрузка)
 * в <code>EDT<code>.
 * 
 */
public abstract class AsyncListModel extends SDOListModel implements Fetchable<Object> {
    /** флаг, на данный момент выполняется загрузка данных */
    private volatile boolean isFetchingRunning = false;
    /** лок для блокировки */
    private final ReentrantLock executionLock = new ReentrantLock();
    /** признак того, выполнять изменения порций данных в отдельных потоках или в EDT**/
    private boolean threaded = true;
    /** признак вызова обновления данных */
    private boolean refreshing = false;
    /** признак загрузки данных */
    private boolean loading = false;
    /** callback-функции, которые вызываются после получения данных */
    private final List<AsyncCallback> fetchCallbacks = Collections.synchronizedList(new ArrayList<AsyncCallback>());
    
    /**
     * Создать новую модель, ассоциированную с данным 
     * <code>Session</code>-ом.
     * 
     * @param session
     *            Session
     */
	public AsyncListModel(Session session) {
		super(session);
	}

    /**
     * Создать новую модель с заданным Id, ассоциированную с данным
     * <code>Session</code>-ом.
     * 
     * @param session
     *            Session
     * @param listId
     *            идентификатор списка
     */
	public AsyncListModel(Session session, Object listId) {
		super(session, listId);
	}

	/**
	 * Возвращает признак, что обеспечивается обновление компонентов не в 
	 * <code>EDT<code>, а в новом потоке
	 * 
	 * @return выполнять обновление или не в новом потоке
	 */
	public boolean isThreaded() {
		return threaded;
	}

	/**
	 * Устанавливает признак того, что обновление компонентов выполняется не в 
	 * <code>EDT<code>, а в новом потоке.
	 * 
	 * @param threaded
	 */
	public void setThreaded(final boolean threaded) {
		this.threaded = threaded;
	}
	
	@Override
	protected void addObjects(List objects){
		// isLoading reports true only while super.addObjects runs. finally resets it even if
		// adding throws.
		loading = true;
		try {
			super.addObjects(objects);
		} finally {
			loading = false;
		}
	}
	
	@Override
	public boolean isLoading(){
		return loading;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ru.ep.sdo.list.SDOListModel#getSize()
	 */
	@Override
	public int getSize() {
		// An empty list starts a first fetch. If the session runs the task in another thread, the
		// size read right after may still be 0.
		int size = size();
		if (size == 0) {
			try {
				fetch(0, true);
			} catch (Exception e) {
				throw SDOException.createException(e);
			}
			size = size();
		}
		return size;
	}
	
	/**
	 * Возвращает размер списка, выполняя загрузку данных в текущем потоке
	 */
	public int getSizeImmediate(){
		// Like getSize, but the fetch is requested without a separate thread.
		int size = size();
		if (size == 0){
			try{
				fetch(0, false);
			} catch (Exception e){
				throw SDOException.createException(e);
			}
			size = size();
		}
		return size;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.ListModel#getElementAt(int)
	 */
	@Override
	public Object getElementAt(int index) {
		int size = getSize();

		// Prefetch: when index is within one page of the end, enough rows are requested to reach a
		// page past index. With pageSize 20, size 50 and index 35: 55 >= 50, so fetch(6), which
		// FetchingCall raises to 20.
		if (index + getPageSize() >= size) {
			try {
				fetch(index + getPageSize() - size + 1, true);
			} catch (Exception e) {
				throw SDOException.createException(e);
			}
		}
		return get(index);
	}

	@Override
	public Object getElementAtImmediate(int index) {
        int size = getSizeImmediate();
        
        if (index + getPageSize() >= size) {
            try {
                fetch(index + getPageSize() - size + 1, false);
            } catch (Exception e) {
                throw SDOException.createException(e);
            }
        }
        return super.getElementAt(index);
	}
	
	/**
	 * The callback is registered before fetching, so the done() of the running fetch or a later
	 * one sees it. A list already at its end tells the callback its size at once.
	 */
	public void fetchAll(AsyncCallback callback){
		if (isEof() && !isFetchingRunning && !refreshing) {
			callback.onSuccess(size());
			return;
		}
		fetchCallbacks.add(callback);
		fetchAll();
	}
	
	public void fetchAll(){
		// -1 asks for all remaining rows in one call.
		fetch(-1, true);
	}
	
	/**
	 * Обеспечивает запуск получения данных без использования отдельного потока, 
	 * а выполнения в текущем
	 */
	public void fetchAllImmediate(){
		fetch(-1, false);
	}

	@Override
	public void refresh() {
		// refreshing blocks new fetches until RefreshCall.done has cleared the list and reset it.
		refreshing = true;
		runTask(new RefreshCall(this), true);
	}

	/**
	 * Возвращает блокировку выполнения загрузки значений списка
	 * 
	 * @return блокировка выполнения загрузки
	 */
	protected ReentrantLock getExecutionLock() {
		return executionLock;
	}

	/**
	 * 
	 * @param count количество загружаемых записей
	 * @param aThreaded признак того, что загрузка выполняется в отдельном потоке
	 */
	private void fetch(int count, boolean aThreaded) {
		// No fetch after EOF or during a refresh. While one fetch runs, further requests are
		// dropped, not queued. FetchingCall.done clears isFetchingRunning.
		if (!isEof() && !refreshing) {
			try {
				if (startFetching()) {
					runTask(getFetchingCall(count), aThreaded);
				}
			} catch (RuntimeException e) {
				// A failure to start the task clears the running flag and marks EOF, so later calls
				// stop fetching until a refresh resets it.
				isFetchingRunning = false;
				setEof(true);
				throw e;
			}
		}
	}

	/**
	 * Sets isFetchingRunning in one step with its check, so two threads do not both start a fetch.
	 *
	 * @return whether no fetch was running
	 */
	private synchronized boolean startFetching() {
		boolean start = !isFetchingRunning;
		isFetchingRunning = true;
		return start;
	}

	/**
	 * Запускает задачу
	 * 
	 * @param call
	 *            выполняемая задача
	 * @param aThreaded
	 *            признак того, что задача выполняется в отдельном потоке
	 */
	private void runTask(final SDOCall call, boolean aThreaded) {
		if (getSession() instanceof AsyncSession) {
			AsyncSession session = (AsyncSession) getSession();
			// A separate thread is used only when both the model's threaded flag and the caller
			// ask for it. Other sessions run the call through DefaultTask from the current thread.
			session.runTask(call, threaded && aThreaded);
		} else {
			new DefaultTask(call).run();
		}
	}

	/**
	 * Создание и инициализация задачи загрузки данных
	 * 
	 * @param count количество загружаемых записей
	 * @return задача загрузки данных
	 */
	private FetchingCall getFetchingCall(int count) {
		return new FetchingCall(this, count);
	}
	
	@Override
	public Iterator iterator() {
		return new Itr2();
	}

	@Override
	public ListIterator listIterator(int index) {
		// index equal to size is allowed and gives an iterator positioned at the end.
		if (index < 0 || index > size()) {
			throw new IndexOutOfBoundsException("Index: " + index);
		}
		return new ListItr2(index);
	}
	
	/**
	 * Расширение итератора {@link ArrayListModelFetch#iterator()}, который
	 * обеспечивает вызов метода {@link AsyncListModel#getElementAtImmediate(int)}
	 * вместо {@link AsyncListModel#get(int)}
	 */
	protected class Itr2 extends ArrayListModelFetch.Itr {

		protected Itr2() {
			super(AsyncListModel.this);
		}

		@Override
		public boolean hasNext() {
			// getSizeImmediate loads the first page in the current thread when the list is empty.
			// Because next() prefetches, hasNext follows the growing list.
			return cursor != AsyncListModel.this.getSizeImmediate();
		}

		@Override
		public Object next() {
			try {
				// Prefetches in the current thread. An index past the end becomes
				// NoSuchElementException with cursor unchanged.
				Object next = AsyncListModel.this.getElementAtImmediate(cursor);
				lastRet = cursor++;
				return next;
			} catch (IndexOutOfBoundsException e) {
				throw new NoSuchElementException();
			}
		}
	}

	/**
	 * Расширение итератора {@link ArrayListModelFetch#listIterator()}, который
	 * обеспечивает вызов метода {@link AsyncListModel#getElementAtImmediate(int)}
	 * вместо {@link AsyncListModel#get(int)}
	 */
	private class ListItr2 extends Itr2 implements ListIterator {

		ListItr2(int index) {
			super();
			cursor = index;
		}

		@Override
		public boolean hasPrevious() {
			return cursor != 0;
		}

		@Override
		public Object previous() {
			try {
				// On failure, cursor and lastRet stay unchanged.
				int i = cursor - 1;
				Object previous = AsyncListModel.this.getElementAtImmediate(i);
				cursor = i;
				lastRet = i;
				return previous;
			} catch (IndexOutOfBoundsException e) {
				throw new NoSuchElementException();
			}
		}

		@Override
		public int nextIndex() {
			return cursor;
		}

		@Override
		public int previousIndex() {
			return cursor - 1;
		}

		@Override
		public void set(Object o) {
			// set is only allowed after next or previous, and not after add.
			if (lastRet == -1) {
				throw new IllegalStateException();
			}

			try {
				AsyncListModel.this.set(lastRet, o);
			} catch (IndexOutOfBoundsException e) {
				throw new ConcurrentModificationException();
			}
		}

		@Override
		public void add(Object o) {
			try {
				AsyncListModel.this.add(cursor++, o);
				// After add, set is rejected until next or previous is called again.
				lastRet = -1;
			} catch (IndexOutOfBoundsException e) {
				throw new ConcurrentModificationException();
			}
		}
	}
	
	/**
	 * Загрузчик данных из источника данных {@link AsyncListModel#fetchNext(int)},
	 * запускаемый в новом потоке или в <code>EDT</code>, в зависимости от 
	 * признака {@link AsyncListModel#threaded}.
	 * 
	 * Закрывает источник данных в случае, если в него перемещен курсор.
	 * Обеспечивает вызов зарегистрированных callback-ов по заверении получения
	 * данных или при возникновении ошибки.
	 */
	private class FetchingCall extends AbstractCall {
	    /** количество загружаемых записей */
		private int count;
		/** the query's failure, for done() */
		private Exception failure;

		/**
		 * Инициализация задачи
		 * @param source список, куда помещать результат работы задачи
		 * @param count количество запрашиваемых записей. Если значение &lt; 0,
		 * загружаются все записи
		 */
		public FetchingCall(ArrayListModelFetch source, int count) {
			super(source);
			// Any negative count becomes -1 (load all), and counts below one page are raised to
			// pageSize. With pageSize 20: -5 gives -1, 6 gives 20, 50 stays 50.
			if (count < 0){
				this.count = -1;
			} else if (count < getPageSize()){
				this.count = getPageSize();
			} else {
				this.count = count;
			}
		}
		
	    /**
	     * Задача получения данных списка из источника. 
	     */
		@Override
		public Object longCall() throws Exception {
			// A null or empty result, fewer rows than requested, or a load-all request means no
			// more data. The source is then closed and EOF set.
			List result;
			try {
				result = fetchNext(count);
			} catch (Exception e) {
				// A failed query marks EOF, as a failure to start the task does, and done() tells
				// the callbacks.
				AsyncListModel.this.setEof(true);
				failure = e;
				throw e;
			}
			if (result == null || result.size() <= 0) {
				AsyncListModel.this.setEof(true);
				AsyncListModel.this.close();
			} else {
				// если получено записей меньше, чем попрошено, закрываем источник
				// так как мы дошли до последней записи
				if (result.size() < count || count == -1){
				    AsyncListModel.this.setEof(true);
				    AsyncListModel.this.close();
				}
			}
			return result;
		}

		/**
		 * Добавление полученных данных из результата выполнения задачи в список.
		 * 
		 * Если достигнут конец списка, вызываются зарегистрированные callback-и.
		* @see AbstractCall#done()
		 */
		@Override
		public void done() {
			// The snapshot is taken before notifying, so only callbacks present at the start are
			// told, and finally removes them once told. Ones added during a partial fetch stay,
			// and the rest of the rows is then fetched for them.
			AsyncCallback[] callbacks = 
				fetchCallbacks.toArray(new AsyncCallback[fetchCallbacks.size()]);
			boolean told = false;
			try {
				if (failure != null) {
					throw failure;
				}
				List fetchList = (List) getResult();
				if (fetchList != null && fetchList.size() > 0) {
					ArrayListModelFetch source = getSource();
					// addObjects is used so that AsyncListModel's override sets loading during the
					// add.
					if (source instanceof SDOListModel){
					    ((SDOListModel)source).addObjects(fetchList);
					} else {
						source.addAll(fetchList);
					}
				}
				// Callbacks get onSuccess, with the final size, only once EOF is reached. A
				// partial fetch leaves them registered.
				if (AsyncListModel.this.isEof()) {
					told = true;
					int size = AsyncListModel.this.size();
					for (AsyncCallback callback : callbacks){
						callback.onSuccess(size);
					}
				}
			} catch (Exception e) {
				told = true;
				for (AsyncCallback callback : callbacks){
					callback.onFailure(e);
				}
				throw SDOException.createException(e);
			} finally {
				// isFetchingRunning is cleared even after a failure, so a failed fetch does not
				// block later ones.
				if (told) {
					fetchCallbacks.removeAll(Arrays.asList(callbacks));
				}
                AsyncListModel.this.isFetchingRunning = false;
				super.done();
			}
			// A fetch that failed has no result and is not repeated here.
			if (!AsyncListModel.this.isEof() && getResult() != null && !fetchCallbacks.isEmpty()) {
				fetchAll();
			}
		}
	}
	
	/**
	 * Задача обновления данных списка. Используется для закрытия источника данных
	 * и очистки списка.
	 * @see AsyncListModel#refresh()
	 */
	private class RefreshCall extends AbstractCall {

		/**
		 * Создание задачи обновления данных для списка
		 * 
		 * @param source
		 */
		public RefreshCall(ArrayListModelFetch source) {
			super(source);
		}

	    /**
	     * Задача закрытия источника данных. 
         * 
         * @return <code>null</code>
	     */
		@Override
		public Object longCall() throws Exception {
			AsyncListModel.this.close();
			return null;
		}
		
	    /**
	     * Для списка выполняется очистка коллекции, в которой хранятся данные и
	     * происходит отмена признака EOF. Затем вызывается обновление компонентов,
	     * работающих на упавлении данным списка
	     * @see AbstractCall#done()
	     */
		@Override
		public void done() {
			boolean old = isLogging();
			// Logging is off only for the clear and is restored to its prior value. Resetting EOF
			// lets fetching start again.
			setLogging(false);
			getSource().clear();
			setEof(false);
			setLogging(old);
			// refreshing is cleared before the state change is fired, so fetches triggered by
			// listeners go ahead.
			AsyncListModel.this.refreshing = false;
			super.done();
			fireStateChanged();
		}
	}
}
