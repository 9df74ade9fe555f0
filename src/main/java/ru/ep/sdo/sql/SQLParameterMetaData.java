/*
 * Describes one SQL placeholder that wraps an SQLAttributeMetaData. Class name, column name,
 * default value and the id and mandatory flags fall back to the wrapped attribute when they are
 * not set on the parameter itself. The version chooses whether the value comes from the entity's
 * current state (new) or its old state (old), and marking a parameter as an id switches it to old.
 */
package ru.ep.sdo.sql;

import ru.ep.sdo.SDOException;

/**
 * Параметр sql.
 */
public class SQLParameterMetaData extends SQLAttributeMetaData {

    public static final String VERSION_OLD = "old";
    public static final String VERSION_NEW = "new";

    private SQLAttributeMetaData attribute;
    /**
     * Defaults to new; setVersion accepts only new and old.
     */
    private String version = VERSION_NEW;

    public void setAttribute(SQLAttributeMetaData attribute) {
        this.attribute = attribute;
    }

    public SQLAttributeMetaData getAttribute() {
        return attribute;
    }

    @Override
    public String getClassName() {
        if(super.getClassName() != null) {
            return super.getClassName();
        }
        // A wrapped attribute must be set whenever no class name is set here.
        return getAttribute().getClassName();
    }

    @Override
    public String getColumnName(){
        if (super.getColumnName() != null) {
            return super.getColumnName();
        } else {
            return getAttribute().getColumnName();
        }
    }


    @Override
    public String getDefaultValue(){
        if (super.getDefaultValue() != null) {
            return super.getDefaultValue();
        } else {
            return getAttribute().getDefaultValue();
        }
    }

    @Override
    public void setId(Boolean isId) {
        // Key parameters switch to the old version, so their value is read from
        // entity.getOldValue(). setId(false) leaves the version as it is, and a later setVersion
        // call can still override it.
        if (isId) {
            setVersion(VERSION_OLD);
        }
        super.setId(isId);
    }

    @Override
    public Boolean getId(){
        if (super.getId() != null) {
            return super.getId();
        } else {
            return getAttribute().getId();
        }
    }

    @Override
    public Boolean getMandatory(){
        if (super.getMandatory() != null) {
            return super.getMandatory();
        } else {
            return getAttribute().getMandatory();
        }
    }

    /**
     * Установить версию значений: new - текущие значения, old - старые значения.
     *
     * @param version значение версии.
     */
    public void setVersion(String version){
        // A null version resets to new rather than failing; any other string outside new and old
        // throws an SDOException that wraps an IllegalArgumentException.
        if (version == null) {
            version = VERSION_NEW;
        }
        if (!version.equals(VERSION_NEW) && !version.equals(VERSION_OLD)) {
            throw SDOException.createException(new IllegalArgumentException(
                    "Значение свойства version может быть только \"" +
                            VERSION_NEW + "\" " + "или \"" + VERSION_OLD + "\"."));
        }
        this.version = version;
    }
    /**
     * Получить версию значений: new - текущие значения, old - старые значения.
     *
     * @return версия
     */
    public String getVersion(){
        return version;
    }
}
