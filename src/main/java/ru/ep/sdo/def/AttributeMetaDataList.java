/*
 * Holds attribute descriptions in order and finds one by exact name with a linear scan, returning
 * null when none matches.
 */
package ru.ep.sdo.def;

import java.util.ArrayList;

public class AttributeMetaDataList extends ArrayList<AttributeMetaData> {
    public AttributeMetaData getAttribute(String name) {
        for (int i = 0; i < size(); i++) {
            AttributeMetaData att = get(i);
            if (att.getName().equals(name)) {
                return att;
            }
        }
        return null;
    }
}
