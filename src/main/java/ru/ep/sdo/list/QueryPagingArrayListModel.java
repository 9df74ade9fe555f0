package ru.ep.sdo.list;

import com.jgoodies.binding.BindingUtils;
import com.jgoodies.binding.extras.DefaultSortComparator;
import com.jgoodies.binding.extras.SortComparator;
import com.jgoodies.binding.extras.Sortable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;

import ru.ep.sdo.SDOException;
import ru.ep.sdo.Session;
import ru.ep.sdo.def.ViewMetaData;
import ru.ep.sdo.filter.Filter;
import ru.ep.sdo.filter.Filterable;

/**
 * модель списка, в которой сортировка может быть, как на 
 * стороне клиента, так и на стороне сервера.
 * Список также может содержать условие для фильтрации данных.
*/

public abstract class QueryPagingArrayListModel extends AsyncListModel implements Filterable, Sortable
{
	// определяет, может ли клиент выполнять сортировку или список перчитывается с сервера
	public static enum RefreshParam{
		/**
		 * REFRESH_ON_CLIENT loads every row and sorts in memory with the sort comparator.
		 * REFRESH_ON_SERVER only reloads the data.
		 */
		REFRESH_ON_CLIENT, REFRESH_ON_SERVER
	}
	
	/**
	 * Starts as an empty array. It may be the caller's own array, stored by setWhereClauseParams
	 * without a copy.
	 */
	private Object[] params;	// параметры запроса на сервер
	private Integer[] paramTypes; // типы параметров запроса на сервер
	/**
	 * sortedFields, directions and nullParams are parallel arrays of equal length. They stay null
	 * until the first sort call.
	 */
	private String[] sortedFields; // сортируемые поля
	private int[] directions;	// направление сортировки	
	private int[] nullParams;	// определяет, как обрабатываются null значения при сортировке
	private int defaultNullParam;
	private Filter filter;		// фильтр, который применяем к данным
	
	private String orderClause;
	private String whereClause;
	
	/**
	 * When the mode is not changed, apply() reloads from the server.
	 */
	private RefreshParam sortParam = RefreshParam.REFRESH_ON_SERVER; // способ выполнения сортировки
	
	private Comparator sortComparator;		// компаратор для сортировки
	/**
	 * Built lazily from the current element order and dropped on refresh(). Adding or removing
	 * elements does not rebuild it.
	 */
	private HashMap<Object, Integer> objectIndexes; // индексы элементов в списке
	
	/**
	 * Конструктор класса 
	 * @param session - сессия, к которой привязана модель
	  */
	public QueryPagingArrayListModel(Session session)
	{
		super(session);
		
		params = new Object[] {};
		paramTypes = new Integer[] {};
		setSortComparator(createDefaultSortComparator());
		setDefaultNullParam(1);
	}
	
	/**
	 * Конструктор класса 
	 * @param session - сессия, к которой привязана модель
	 * @param id - идентификатор модели
	  */
	public QueryPagingArrayListModel(Session session, Object id)
	{
		super(session, id);
		
		params = new Object[] {};
		paramTypes = new Integer[] {};
		setSortComparator(createDefaultSortComparator());
		setDefaultNullParam(1);
	}
	
	// возвращает компаратор, ответственный за сортировку
	public Comparator getSortComparator()
	{
		return sortComparator;
	}
	
	// устанавливает компаратор, ответственный за сортировку
	public void setSortComparator(Comparator sortComparator)
	{
		this.sortComparator = sortComparator;
	}
	
	// возвращает тип сортировки		
	public RefreshParam getSortParam()
	{
		return sortParam;
	}
	
	// устанавливает какой тип сортировки использовать
	public void setSortParam(RefreshParam sortParam)
	{
		// Setters take the execution lock so their changes are ordered with other holders of the
		// same lock.
		Lock lock = getExecutionLock();
		lock.lock();
		try
		{
			this.sortParam = sortParam;
		}
		finally
		{
			lock.unlock();
		}
	}
	
	// возвращает группу полей order by 
	public String getOrderClause()
	{
		return orderClause;
	}
	
	/**
	 * возвращает группу полей where 
	 * @return  the whereClause
	 */
	public String getWhereClause()
	{
		return whereClause;
	}	
	
	/**
	 * устанавливает группу полей order by 
	 * @param  orderClause
	 */
	public void setOrderClause(String orderClause)
	{
		Lock lock = getExecutionLock();
		lock.lock();
		try
		{
			this.orderClause = orderClause;
		}
		finally
		{
			lock.unlock();
		}
	}		
	
	/**
	 * устанавливает группу полей where 
	 * @param  whereClause
	 */
	public void setWhereClause(String whereClause)
	{
		Lock lock = getExecutionLock();
		lock.lock();
		try
		{
			this.whereClause = whereClause;
		}
		finally
		{
			lock.unlock();
		}
	}
	
	// устанавливает одновременно условие фильтрации и значения параметров
	public void setWhereClauseAndParams(String whereClause, Object...params)
	{
		// Each of the two setters locks separately, so another lock holder can run between them.
		setWhereClause(whereClause);
		setWhereClauseParams(params);
	}
	
	/**
	 * Grows the array to index + 1, and the new slots are null. For example, length 2 and index 4
	 * gives length 5 with slots 2 and 3 null. If index already fits, the same array is returned
	 * unchanged.
	 */
	private static <T> T[] ensureCapacity(T[] source, int index) 
	{
		if (index < source.length)	
		{
			return source;
		}
		else
		{							
			return Arrays.copyOf(source, index + 1);
		}		
	}
	
	/**
	 * устанавливает параметр для предложения where по индексу
	 * @param  i
	 * @param  param
	 */
	public void setWhereClauseParam(int i, Object param)
	{
		Lock lock = getExecutionLock();
		lock.lock();
		try
		{
			// When i fits, this writes into the stored array in place, which may be the array the
			// caller passed in.
			params  = ensureCapacity(params, i);
			params[i] = param;
		}
		finally
		{
			lock.unlock();
		}
	}
	
	// устанавливает типы параметров запроса 
	public void setWhereClauseParamType(int i, int type)
	{
		Lock lock = getExecutionLock();
		lock.lock();
		try
		{
			paramTypes = ensureCapacity(paramTypes, i);
			paramTypes[i] = type;
		}
		finally
		{
			lock.unlock();
		}
	}
	
	/**
	 * One name can map to several positions in the query. An unknown name throws SDOException,
	 * which is unchecked because callers declare no throws clause.
	 */
	private ArrayList<Integer> getParameterIndexes(String name) throws SDOException
	{
		ViewMetaData vm = getSession().getSessionMetaData().getViewMapping().getMapping(getId());
		ArrayList<Integer> idx = vm.getParameterIndexes(name);
		if (idx == null) throw new SDOException("Не найден параметр " + name + " для запроса id = \"" + getId() + "\"");
		return idx;
	}
	
	// устанавливает параметры для предложения where по имени
	public void setWhereClauseParam(String name, Object param)
	{
		Lock lock = getExecutionLock();
		lock.lock();
		try
		{
			// The int overload takes the execution lock again while it is held here, so the lock
			// must be reentrant.
			for (Integer index : getParameterIndexes(name)) setWhereClauseParam(index,param);
		}
		finally
		{
			lock.unlock();
		}
	}
	
	// устанавливает типы для параметров запроса по имени
	public void setWhereClauseParamType(String name, int type)
	{
		Lock lock = getExecutionLock();
		lock.lock();
		try
		{
			for (Integer index : getParameterIndexes(name)) setWhereClauseParamType(index,type);
		}
		finally
		{
			lock.unlock();
		}
	}	
	
	/**
	 * устанавливает параметры для предложения where 
	 * @param  whereClauseParams
	 */
	public void setWhereClauseParams(Object[] whereClauseParams)
	{
		Lock lock = getExecutionLock();
		lock.lock();
		try
		{
			params = whereClauseParams;
		}
		finally
		{
			lock.unlock();
		}
	}
	
	/**
	 * устанавливает типы параметров для предложения where 
	 * @param  whereClauseParamTypes
	 */
	public void setWhereClauseParamTypes(Integer[] whereClauseParamTypes)
	{
		Lock lock = getExecutionLock();
		lock.lock();
		try
		{
			paramTypes = whereClauseParamTypes;
		}
		finally
		{
			lock.unlock();
		}
	}	
	
	// возвращает значение параметра по его индексу 
	public Object getWhereClauseParam(int index)
	{
		// There is no bounds check, so an index past the array length throws.
		return params[index];
	}
	
	/**
	 * возвращает параметры для предложения where 
	 * @return  the whereClauseParams
	 */
	public Object[] getWhereClauseParams()
	{
		return params;
	}
	
	// возвращает типы параметров для предложения where
	public Integer[] getWhereClauseParamTypes()
	{
		return paramTypes;
	}
	
	@Override
	public Filter getFilter()
	{
		return filter;
	}
	
	@Override
	public void setFilter(Filter filter)
	{
		Lock lock = getExecutionLock();
		lock.lock();
		try
		{
			this.filter = filter;
		}
		finally
		{
			lock.unlock();
		}
	}
	
	// возвращает индекс по поименнованному полю (-1 - если нет такого поля в индексе)
	private int indexByColumn(String fieldName)
	{
		int j = -1;
		
		// Returns the first matching position, or -1 when nothing is sorted.
		if (sortedFields == null || sortedFields.length == 0) return j;
		for (int i=0; i<sortedFields.length && j==-1; i++)
			if (sortedFields[i].equals(fieldName)) j = i;
		
		return j;
	}	
	
	// возвращает направление сортировки для поля (0 - поле не сортируется)
	public int getSortDirection(String fieldName)
	{
		int i = indexByColumn(fieldName);
		// Returns 0 for a field that is not sorted.
		if (i != -1) return directions[i];
		else return 0;	
	}	
	
	// возвращает номер сортируемого поля 
	public int getSortNumber(String fieldName)
	{
		// Returns the zero-based priority of the field in the sort, or -1 when the field is not
		// sorted.
		return indexByColumn(fieldName);
	}

	// возвращает направления сортировки
	public int[] getDirections()
	{
		return directions;
	}

	// возвращает поменованные поля
	public String[] getSortedFields()
	{
		return sortedFields;
	}
	
	// возвращает параметры для null
	public int[] getNullParams()
	{
		return nullParams;
	}
	
	public int getNullParam(String field)
	{
		int index = indexByColumn(field);
		// Falls back to the default when the field is not sorted or nullParams is shorter than
		// sortedFields.
		if (index != -1 && nullParams != null && index < nullParams.length)	return nullParams[index];
		else return getDefaultNullParam();
	}
	
	public int getDefaultNullParam()
	{
		return defaultNullParam;
	}
	
	public void setDefaultNullParam(int param)
	{
		this.defaultNullParam = param;
	}
	
	// возвращает следующее значение для направления сортировки (0 -> 1 -> -1 -> 0)
	public int nextDirection(int dir)
	{
		// The cycle is 0 -> 1 -> -1 -> 0. Any other value restarts at 1.
		int j = 1;
		if (dir == 0)		j = 1;
		else if (dir == 1)	j = -1;
		else if (dir == -1)	j = 0;
		else j = 1;
		
		return j;
	}
	
	public void apply()
	{
		refresh(getSortParam());
	}
	
	// сортирует 
	public void sort(String[] fields, int[] directions)
	{
		sort(fields, directions, null);
	}
	
	/**
	 * Only stores the sort state and does not reload or reorder data; apply() does that. Null
	 * arrays count as empty, and a length mismatch throws.
	 */
	public void sort(String[] fields, int[] directions, int[] nullParams)
	{
		Lock lock = getExecutionLock();
		lock.lock();
		try
		{
			if (fields == null) fields = new String[]{};
			if (directions == null) directions = new int[]{};
			if (directions.length != fields.length) throw new RuntimeException("Длины массивов сортируемых столбцов и направлений должны совпадать");
			
			// Entries with direction 0 are dropped and the rest are compacted. nullParams is read
			// by the original position. For example, fields {a,b,c}, directions {1,0,-1} and
			// nullParams {2} give {a,c}, {1,-1} and {2, default}.
			int n = 0;
			int k = fields.length;
			for (int i=0; i<k; i++) if (directions[i] == 0) n++;
			this.sortedFields = new String[k-n];
			this.directions = new int[k-n];
			this.nullParams = new int[k-n];
			int j = 0;
			for (int i=0; i<k; i++)
			{
				if (directions[i] != 0) 
				{
					this.sortedFields[j] = fields[i];
					this.directions[j] = directions[i];
					if (nullParams != null && i < nullParams.length)
					{
						this.nullParams[j] = nullParams[i];
					}
					else
					{
						this.nullParams[j] = getDefaultNullParam();
					}						
					j++;
				}	
			}	
		}
		finally
		{
			lock.unlock();
		}
		
	}	
	
	// выполняет сортировку по указанному полю (extend - добавить поле в конец сортировки
	// или сменить его направление, если оно уже сортируется; toggle - сортировать только по этому полю,
	// переключая направление; иначе - сменить направление поля или сортировать только по нему)
	public void sort(String fieldName, boolean extend, boolean toggle)
	{
		// All branches pass through sort(String[], int[], int[]). A field cycled to direction 0 is
		// therefore removed from the sort. That call locks again, so the lock must be reentrant.
		Lock lock = getExecutionLock();
		lock.lock();
		try
		{
			if (sortedFields == null) sortedFields = new String[] {};
			if (directions == null) directions = new int[] {};
			if (nullParams == null) nullParams = new int[] {};
			
			String[] sf=sortedFields;
			int[] dr=directions;
			int[] np=nullParams;
			int j=-1;
			if (extend)
			{
				j = indexByColumn(fieldName);
				// These arrays are the current ones, changed in place before sort replaces them.
				// The old direction is read first.
				if (j != -1) dr[j] = nextDirection(getSortDirection(fieldName));
				else
				{
					sf = new String[sortedFields.length+1];
					System.arraycopy(sortedFields, 0, sf, 0, sortedFields.length);
					sf[sf.length-1] = fieldName;
					
					dr = new int[directions.length+1];
					System.arraycopy(directions, 0, dr, 0, directions.length);
					dr[dr.length-1] = nextDirection(getSortDirection(fieldName));
					
					np = new int[nullParams.length+1];
					System.arraycopy(nullParams, 0, np, 0, nullParams.length);
					np[np.length-1] = getDefaultNullParam();
				}
			}
			else if (toggle)
			{
				// The same single field only changes direction, and its null handling resets to
				// the default. Any other state is replaced by this field alone with direction 1.
				if (sortedFields.length == 1 && BindingUtils.equals(sortedFields[0],fieldName)) 
				{
					sf[0] = fieldName;
					dr[0] = nextDirection(getSortDirection(fieldName));
					np[0] = getDefaultNullParam();
				}
				else
				{
					sf = new String[1];
					dr = new int[1];
					np = new int[1];
					sf[0] = fieldName;
					dr[0] = nextDirection(0);
					np[0] = getDefaultNullParam();
				}
			}
			else
			{
				j = indexByColumn(fieldName);
				// A field that is not sorted has direction 0 here, so it becomes the only sorted
				// field with direction 1.
				if (j != -1) dr[j] = nextDirection(getSortDirection(fieldName));
				else
				{
					sf = new String[1];
					dr = new int[1];
					np = new int[1];
					sf[0] = fieldName;
					dr[0] = nextDirection(getSortDirection(fieldName));
					np[0] = getDefaultNullParam();
				}
			}
			this.sort(sf,dr,np);		
		}
		finally
		{
			lock.unlock();
		}
	}
	
	// возвращает компаратор сортировки по умолчанию
	protected Comparator createDefaultSortComparator()
	{
		return new DefaultSortComparator();
	}	
	
	/**
	 * Maps each element to its position when the map is first built. It relies on the elements'
	 * equals and hashCode, and a duplicate keeps its last position.
	 */
	private HashMap<Object, Integer> getObjectIndexes()
	{
		if (objectIndexes == null)
		{
			objectIndexes = new HashMap<>();
			int index = 0;
			for (Object object : this)
			{
				objectIndexes.put(object, index++);
			}
		}
		return objectIndexes;
	}	
	
	// возвращает компаратор для объектов, ответственный за порядок расположения элементов в списке
	private Comparator getComparator()
	{
		// Each call attaches this model and the cached position map to a SortComparator before it
		// is used.
		Comparator comparator = getSortComparator();
		if (comparator != null)
		{
			if (comparator instanceof SortComparator)
			{
				SortComparator sortComparator = (SortComparator)comparator;
				sortComparator.setSortable(this);
				sortComparator.setObjectIndexes(getObjectIndexes());
			}
		}
		return comparator;
	}
	
	// сортирует список и возвращает индекс, куда надо вставить добавляемый объект
	public int calcIndexAdded(Object object)
	{
		Comparator comparator = getComparator();
		if (comparator != null)
		{
			boolean oldLogging = isLogging();
			setLogging(false);
			Collections.sort(this, comparator);
			setLogging(oldLogging);
		}
		return size();
	}
	
	// выполняет сортировку данных в модели
	private void refreshOnClient()
	{
		// All rows are fetched first so that the in-memory sort sees the complete set.
		fetchAllImmediate();
		
		Comparator comparator = getComparator();
		if (comparator != null)
		{
			boolean oldLogging = isLogging();
			setLogging(false);
			Object objects[] = toArray();
			Arrays.sort(objects, comparator);
			set(objects);
			setLogging(oldLogging);
		}
	}
	
	@Override
	public void refresh()
	{
		super.refresh();
		// Cleared after the reload so the next comparator sees the new positions.
		objectIndexes = null;
	}		
	
	// выполняет обновление данных на стороне сервера
	private void refreshOnServer()
	{
		// Only reloads; the client comparator is not applied.
		refresh();
	}
	
	// обновление данных
	public void refresh(RefreshParam sortParam)
	{
		// A null mode does nothing.
		if (sortParam == RefreshParam.REFRESH_ON_SERVER)
		{
			refreshOnServer();
		}
		else if (sortParam == RefreshParam.REFRESH_ON_CLIENT)
		{
			refreshOnClient();
		}
	}
} // класс QueryPagingArrayListModel
