package ru.ep.sdo.filter;

import java.beans.BeanInfo;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.ListModel;

import ru.ep.sdo.Entity;

/**
 * MultiFilter - многофильтр, позволяющий фильтровать по сочетанию
 * других фильтров, используя логические операции над ними.
 */
public class MultiFilter extends Filter
{
    /**
     * Registers the custom delegate on the cached BeanInfo so that java.beans.XMLEncoder writes
     * the child filters. They have no setter, so the default delegate would drop them.
     */
    static
    {
        BeanInfo info = null;
        try
        {
            info = Introspector.getBeanInfo(MultiFilter.class);
            info.getBeanDescriptor().setValue("persistenceDelegate", new MultiFilterPersistentDelegate());
        }
        catch (IntrospectionException e)
        {
            // If introspection fails, the class still loads, but encoding uses the default
            // delegate without the children.
            e.printStackTrace();
        }

    }

    /**
    * Фильтры
    */
    private ArrayList<Filter> filters;

    /**
     * Constructor.
     */
    public MultiFilter()
    {
        // Children are combined with AND unless an operation is given.
        this(OPERATION_AND);
    }

    /**
     * Constructor.
     */
    public MultiFilter(String operation)
    {
        super();
        setOperation(operation);
        filters = new ArrayList<Filter>();
    }

    /**
    * Возвращает имена полей, по которым фильтруем
    *
    * @return имена полей
    */
    public String[] getFieldNames()
    {
        // Concatenates the children's names in list order. Children that return null are skipped,
        // and duplicates are kept.
        ArrayList<String> fieldNames = new ArrayList<String>();

        Filter[] filters = getFilters();

        for (int i = 0; (filters != null) && (i < filters.length); i++)
        {
            Filter filter = filters[i];
            if (filter.getFieldNames() == null) continue;
            fieldNames.addAll(Arrays.asList(filter.getFieldNames()));
        }
        return fieldNames.toArray(new String[fieldNames.size()]);
    }

    /**
     * Возвращает true, если сущность entity подходит
     * под условия фильтра
     *
     * @param listModel listModel
     * @param entity сущность
     * @param index индекс в списке
     * @return true, если сущность entity подходит
     * под условия фильтра
     */
    public boolean match(ListModel listModel, Entity entity, int index)
    {
        Filter[] filters = getFilters();
        int size = filters.length;
        // With no children the result is false, for AND as well as OR.
        boolean match = false;

        for (int i = 0; i < size; i++)
        {
            Filter filter = filters[i];
            boolean matchFilter = filter.match(listModel, entity, index);
            // The first child's result seeds the accumulator, so AND does not start from false.
            if (i == 0) match = matchFilter;
            // AND stops at the first child that fails and OR at the first that passes. Later
            // children are not evaluated.
            if (OPERATION_AND.equals(getOperation()))
            {
                match = match && matchFilter;
                if (!match) return match;
            }
            else if (OPERATION_OR.equals(getOperation()))
            {
                match = match || matchFilter;
                if (match) return match;
            }
        }
        return match;
    }

    /**
    * Возвращает значения полей, по которым фильтруем
    *
    * @return значения полей
    */
    public Object[] getFieldValues()
    {
        // Concatenates the children's values in list order, skipping children that return null.
        ArrayList<Object> fieldValues = new ArrayList<Object>();

        Filter[] filters = getFilters();

        for (int i = 0; (filters != null) && (i < filters.length); i++)
        {
            Filter filter = filters[i];
            if (filter.getFieldValues() == null) continue;
            fieldValues.addAll(Arrays.asList(filter.getFieldValues()));
        }
        return fieldValues.toArray();
    }

    /**
     * Устанавливает имена полей
     *
     * @param fieldNames имена полей
     */
    public void setFieldNames(String[] fieldNames)
    {
    }

    /**
     * Устанавливает значения полей
     *
     * @param filterValues значения полей
     */
    public void setFieldValues(Object[] filterValues)
    {
    }

    /**
     * Возвращает фильтр по ключу
     *
     * @param filterId ключ фильтра
     * @return фильтр
     */
    public Filter getFilter(Object filterId)
    {
        // A null id finds nothing. Otherwise the first child whose id equals it is returned.
        if (filterId != null)
        {
            Filter[] filters = getFilters();
            for (int i = 0; i < filters.length; i++)
            {
                Filter filter = filters[i];
                if (filterId.equals(filter.getId()))
                {
                    return filter;
                }
            }
        }
        return null;
    }

    /**
     * Добавляет фильтр
     *
     * @param filter добавляемый фильтр
     */
    public void addFilter(Filter filter)
    {
        // Null filters are ignored, so the list never holds null. The same filter may still be
        // added more than once.
        if (filter != null)
        {
            filters.add(filter);
        }
    }

    /**
     * Удаляет фильтр с ключом filterId
     *
     * @param filterId ключ удаляемого фильтра
     * @return удаляемый фильтр
     */
    public Filter removeFilter(Object filterId)
    {
        return removeFilter(getFilter(filterId));
    }

    /**
     * Удаляет фильтр filter
     *
     * @param filter удаляемый фильтр
     * @return удаляемый фильтр
     */
    public Filter removeFilter(Filter filter)
    {
        if (filter != null)
        {
            // indexOf uses equals, and only the first occurrence is removed.
            int index = filters.indexOf(filter);
            if (index > -1)
            {
                filters.remove(index);
                return filter;
            }
            return filter;
        }
        return null;
    }

    /**
     * Удаляет все фильтры
     */
    public void clear()
    {
        filters.clear();
    }

    /**
     * Возвращает массив фильтров
     *
     * @return массив фильтров
     */
    public Filter[] getFilters()
    {
        // Returns a fresh array, so changing it does not change the list.
        return filters.toArray(new Filter[filters.size()]);
    }

    /**
     * Persistence delegate that rebuilds the child list through clear and addFilter statements.
     */
    public static class MultiFilterPersistentDelegate extends DefaultPersistenceDelegate
    {
        protected void initialize(Class<?> type, Object oldInstance, Object newInstance, Encoder out)
        {
            super.initialize(type, oldInstance, newInstance, out);

            MultiFilter oldFilter = (MultiFilter) oldInstance;
            MultiFilter newFilter = (MultiFilter) newInstance;

            // The replayed instance may already hold children, so it is cleared first to avoid
            // doubling them.
            if (newFilter.getFilters().length != 0)
            {
                out.writeStatement(new Statement(oldInstance, "clear", new Object[]{}));
            }
            // Writes one addFilter per child in list order, so the decoded filter evaluates
            // children in the same order.
            for (int i = 0; i < oldFilter.getFilters().length; i++)
            {
                out.writeStatement(new Statement(oldInstance, "addFilter", new Object[]{oldFilter.getFilters()[i]}));
            }
        }
    }
}
