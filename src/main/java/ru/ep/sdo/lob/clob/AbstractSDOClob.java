/*
 * Gives every clob an identifier that is fixed at construction: the id passed in, or a newly
 * generated RandomGUID value when that id is null.
 */
package ru.ep.sdo.lob.clob;

import ru.ep.utils.RandomGUID;

/**
 * Базовый клоб
 *
 * @see SDOClob
 */
public abstract class AbstractSDOClob implements SDOClob {

    private final String id;

    public AbstractSDOClob() {
        this(null);
    }

    public AbstractSDOClob(final String id) {
        if (id != null) {
            this.id = id;
        }
        else {
            this.id = RandomGUID.newValue();
        }
    }

    @Override
    public String getId() {
        return id;
    }
}
