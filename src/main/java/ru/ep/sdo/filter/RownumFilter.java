package ru.ep.sdo.filter;

import javax.swing.ListModel;

import ru.ep.sdo.Entity;

/**
 * RownumFilter - фильтр, ограничивающий число строк
 */
public class RownumFilter extends Filter {
    /**
     * Constructor.
     */
    public RownumFilter()
    {
        super();
    }

    /**
     * Constructor.
     */
    public RownumFilter(Object rownum)
    {
        // The single field name is a placeholder. match reads only the value.
        super(new String[]{""}, new Object[]{rownum});
    }


    /**
     * Constructor.
     */
    public RownumFilter(Filter filter)
    {
        super(filter);
    }

    /**
     * Возвращает true, если сущность entity подходит
     * под условия фильтра
     *
     * @param entity сущность
     * @param index индекс в списке
     * @return true, если сущность entity подходит
     * под условия фильтра
     */
    public boolean match(ListModel listModel, Entity entity, int index)
    {
        // A missing or non-numeric limit rejects every row.
        if ((getFieldValues().length > 0) && (getFieldValues()[0] instanceof Number))
        {
            int rownum = ((Number)getFieldValues()[0]).intValue();
            // With a limit of 5, indices 0..3 pass. That is four rows, the same count SQL "ROWNUM
            // < 5" returns.
            return index < rownum - 1;
        }

        return false;
    }

}
