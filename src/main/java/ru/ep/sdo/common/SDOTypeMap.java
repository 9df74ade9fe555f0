package ru.ep.sdo.common;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SDOTypeMap {
    public static final String ARRAY = "Array";
    public final static byte DEFAULT = 0;
    public final static byte CHAR = 1;
    public final static byte NUMBER = 2;
    public final static byte DATE = 3;

    private static ArrayList s_MapList = new ArrayList(1);
    private static volatile boolean s_IsPopulated = false;
    private static Object s_Lock = new Object();
    private String mAttrType;
    private String mColumnSchema;
    private String mColumnType;
    private String mSQLType;
    private String mJavaType;
    private int    mSQLTypeId;
    private String mSize;
    private byte   mTypeGroup;

    /** Creates a mapping with an explicit type group.
     */
    public SDOTypeMap(String columnType, String javaType, String jdbcType, int jdbcTypeId, String defColumnTypeSz, byte typeGroup) {
      init(columnType, javaType, jdbcType, jdbcTypeId, defColumnTypeSz, typeGroup);
    }

    /** Creates a mapping whose type group is NUMBER when isNumeric is set,
     * otherwise CHAR if a default size is given and DEFAULT if not.
     */
    public SDOTypeMap(String columnType, String javaType, String jdbcType, int jdbcTypeId, String defColumnTypeSz, boolean isNumeric) {
      init(columnType, javaType, jdbcType, jdbcTypeId, defColumnTypeSz, isNumeric ? NUMBER : (defColumnTypeSz == null ? DEFAULT : CHAR));
    }

    /** Creates a mapping whose type group is CHAR if a default size is given
     * and DEFAULT if not.
     */
    public SDOTypeMap(String columnType, String javaType, String jdbcType, int jdbcTypeId, String defColumnTypeSz) {
      init(columnType, javaType, jdbcType, jdbcTypeId, defColumnTypeSz, (defColumnTypeSz == null ? DEFAULT : CHAR));
    }

    /* Force a repopulate of the entries list.
     */
    public static void repopulateEntries(String inTypeMap) {
        // The lock is reentrant, so clearing the flag here and then calling populateEntries, which
        // locks again, reloads under one hold of the lock.
        synchronized (s_Lock) {
            s_IsPopulated = false;
            populateEntries(inTypeMap);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public static ArrayList getMapList() {
      return s_MapList;
    }

    /* Set the list of entries explicitly and mark it as populated.
     */
    public static void setMapList(ArrayList inMapList) {
        // Once the list is marked populated, entries built later no longer add themselves to it.
        synchronized (s_Lock) {
            s_MapList = inMapList;
            s_IsPopulated = true;
        }
    }

    public static void populateEntries() {
        populateEntries(null);
    }

    /* Make sure that the type map entries are loaded.
     */
    public static void populateEntries(String inTypeMap) {
        // Unlocked fast path; the check is repeated under the lock, so only one thread runs the
        // load.
        if (s_IsPopulated) {
            return;
        }
        synchronized (s_Lock) {
            if (s_IsPopulated) {
                return;
            }
            String typeMap = inTypeMap;
            // Java is the default type map
            if (typeMap == null) {
                // A null name falls back to Java, so the null test below never sees null; an empty
                // string selects the Oracle entries.
                typeMap = "Java";
            }
        // The list is replaced before loading, so entries left from an earlier load or a failed
        // attempt are dropped. If loading throws, the flag stays false and the next call tries
        // again.
        s_MapList = new ArrayList(10);
        // Resolve the type map name to the class holding its entries
        if ((typeMap == null) || (typeMap.length() == 0) || typeMap.equals("Oracle")) {
          /* All the data and custom type maps for Oracle */
          typeMap = "ru.ep.sdo.common.OracleTypeMapEntries";
        } else if (typeMap.equals("Java")) {
          /* All the data and custom type maps for Java */
          typeMap = "ru.ep.sdo.common.JavaTypeMapEntries";
        } else if (typeMap.equals("OLite")) {
          /* All the data and custom type maps for Oracle Lite */
          typeMap = "ru.ep.sdo.common.JavaTypeMapEntries";
        }
        // Otherwise the value is used as the class name as it is
        try {
          /* Instantiate an instance in the designated class loader which will
           * populate the Map upon this class instance being created.
           */
          ClassLoader loader = SDOTypeMap.class.getClassLoader();
          // Any name other than Oracle, Java or OLite is loaded as a fully qualified class name
          // through this class's loader. The class needs a public no-argument constructor. Any
          // failure, including one thrown by that constructor, is reported as "not found".
          Class loadmap = loader.loadClass(typeMap);
          loadmap.newInstance();
        } catch(Exception e) {
          throw new RuntimeException("class " + typeMap + " not found", e);
        }

            s_IsPopulated = true;
        }
    }

    /**
     * @param inTypeId the JDBC type id to check
     */
    public static boolean isNumericType(int inTypeId) {
      SDOTypeMap result;

      populateEntries();

      // The first entry in list order with this id decides the result; an unknown id gives false.
      result = findBySQLTypeId(inTypeId);
      if (result != null) {
        return (result.mTypeGroup == NUMBER);
      } else {
        return false;
      }
    }

    /**
     * @param inTypeId the JDBC type id to check
     */
    public static boolean isCharType(int inTypeId) {
      SDOTypeMap result;

      populateEntries();

      result = findBySQLTypeId(inTypeId);
      if (result == null) {
        return false;
      } else if (result.mTypeGroup == CHAR) {
        return true;
      } else {
        // The entry was found by this id, so this checks whether the input id itself is CHAR or
        // VARCHAR.
        inTypeId = result.getSQLTypeId();
        return (inTypeId == Types.CHAR || inTypeId == Types.VARCHAR);
      }
    }

    /**
     * @param inTypeId the JDBC type id to check
     */
    public static boolean isDateType(int inTypeId) {
      SDOTypeMap result;

      populateEntries();

      result = findBySQLTypeId(inTypeId);
      if (result != null) {
        return (result.mTypeGroup == DATE);
      } else {
        return false;
      }
    }

    private void init(String columnType, String javaType, String jdbcType, int jdbcTypeId, String defColumnTypeSz, byte typeGroup) {
        synchronized (s_Lock) {
            int idx = -1;
            if (columnType != null) {
                // Splits at the first dot only, e.g. "A.B.C" gives schema "A" and type "B.C".
                idx = columnType.indexOf('.');
            }
            if (idx >= 0) {
                this.mColumnSchema = columnType.substring(0,idx);
                this.mColumnType = columnType.substring(idx + 1);
            } else {
                this.mColumnSchema = null;
                this.mColumnType = columnType;
            }
            this.mSQLType = jdbcType;
            this.mJavaType = javaType;
            this.mSQLTypeId = jdbcTypeId;
            this.mSize = defColumnTypeSz;
            this.mTypeGroup = typeGroup;
            // Entries register themselves only while the list is being populated
            if (!s_IsPopulated) {
              // Entries register themselves only while populateEntries is loading an entries
              // class, because constructing that class builds them under this lock on the same
              // thread. Any instance built after the list is marked populated, such as the
              // fallback from findBySQLType, is never added.
              s_MapList.add(this);
            }
        }
    }

    public String getAttrType() {
        // Set lazily from the simple name of the java type
        if (((this.mAttrType) == null) &&
            (this.mJavaType != null)) {
            int idx = mJavaType.lastIndexOf('.');
            if (idx > -1) {
                this.mAttrType = mJavaType.substring(idx + 1);
            } else {
                this.mAttrType = this.mJavaType;
            }
        }
        return this.mAttrType;
    }

    String getColumnTypeBase() {
        String type;
        if (this.mColumnSchema != null) {
            type = this.mColumnSchema + '.' + this.mColumnType;
        } else {
            type = this.mColumnType;
        }
        return type;
    }

    public String getSQLType() {
        return this.mSQLType;
    }

    public String getJavaType() {
        return this.mJavaType;
    }

    public int getSQLTypeId() {
        return this.mSQLTypeId;
    }

    public String getSize() {
        return this.mSize;
    }

    public String getColumnType() {
        String type = getColumnTypeBase();
        if (this.mSize != null)
          type += this.mSize;
        return type;
    }

    /**
     * Comparison is case sensitive and the key must not be null. An entry without a schema matches
     * the type part of any key, qualified or not; an entry with a schema matches only a key
     * qualified with that same schema.
     */
    public boolean matchColumnType (String key) {
        int idx = -1;
        String schema = null;

        if (key != null) {
            idx = key.indexOf('.');
        }
        if (idx >= 0) {
            schema = key.substring(0,idx);
            key = key.substring(idx + 1);
        }
        if (this.mColumnSchema == null) {
            return (key.equals(this.mColumnType));
        } else {
            return ((this.mColumnSchema.equals(schema) &&
                    key.equals(this.mColumnType)));
        }
    }

    private static SDOTypeMap findByAttrType (String key) {
        populateEntries();
        for (int i = 0; i < s_MapList.size(); i++) {
            SDOTypeMap tempMap = (SDOTypeMap)s_MapList.get(i);
            // The key must not be null; the first entry in list order wins.
            if (key.equals(tempMap.getAttrType())) {
                return tempMap;
            }
        }
        return null;
    }

    public static SDOTypeMap findByColumnType (String key) {
        populateEntries();
        if (key!= null) {
            /* Strip off the paren data since based on the type only */
            int idx = key.indexOf('(') ;
            if (idx >= 0) {
              key = key.substring(0, idx);
            }
            
            key = key.toUpperCase();
            // Try with the full name first, then try without the schema
            for (int i = 0; i < s_MapList.size(); i++) {
                SDOTypeMap tempMap = (SDOTypeMap)s_MapList.get(i);
                if (tempMap.matchColumnType(key)) {
                    return tempMap;
                }
            }

            // Strip the schema from a qualified type name
            idx = key.indexOf('.');
            if (idx > 0) {
                String copy = key.substring(idx + 1);
                for (int i = 0; i < s_MapList.size(); i++) {
                    SDOTypeMap tempMap = (SDOTypeMap)s_MapList.get(i);
                    if (tempMap.matchColumnType(copy)) {
                        return tempMap;
                    }
                }
            }
        }
        return null;
    }

    public static SDOTypeMap findBySQLType (String key) {
        populateEntries();
        // The key must not be null.
        String upperKey = key.toUpperCase();
        for (int i = 0; i < s_MapList.size(); i++) {
            SDOTypeMap tempMap = (SDOTypeMap)s_MapList.get(i);
            if (upperKey.equals(tempMap.getSQLType())) {
                return tempMap;
            }
        }
        // Never returns null. An unknown SQL type yields a new entry that is not registered, with
        // the key as both column and SQL type, id 0 and group DEFAULT; callers therefore get the
        // key back or 0.
        return new SDOTypeMap(key, null, key, 0, null, false);
    }

    public static SDOTypeMap findByJavaType (String key) {
        populateEntries();
        if (key != null) {
            for (int i = 0; i < s_MapList.size(); i++) {
                SDOTypeMap tempMap = (SDOTypeMap)s_MapList.get(i);
                if (key.equals(tempMap.getJavaType())) {
                    return tempMap;
                }
            }
        }
        return null;
    }

    public static SDOTypeMap findBySQLTypeId (int key) {
        populateEntries();
        for (int i = 0; i < s_MapList.size(); i++) {
            SDOTypeMap tempMap = (SDOTypeMap)s_MapList.get(i);
            if (key == tempMap.getSQLTypeId()) {
                return tempMap;
            }
        }
        return null;
    }

    public static String columnTypeToAttrType(String key) {
        // preload
        populateEntries();
        SDOTypeMap map = findByColumnType(key);
        if (map != null) {
            return map.getAttrType();
        } else {
            return null;
        }
    }

    public static String columnTypeToJavaType(String key) {
        // preload
        populateEntries();
        SDOTypeMap map = findByColumnType(key);
        if (map != null) {
            return map.getJavaType();
        } else {
            return null;
        }
    }

    public static String columnTypeToSQLType(String key) {
        // preload
        populateEntries();
        // Any "REF <type>" name, e.g. "REF PERSON_T", is looked up as the generic REF entry; "REF
        // " alone is not rewritten. The key must not be null.
        if ((key.startsWith("REF ")) && (key.length() > 4)) {
            /* Any REF type is looked up as the generic REF entry */
            key = "REF";
        }
        SDOTypeMap map = findByColumnType(key);
        if (map != null) {
           return map.getSQLType();
        }
        return null;
    }

    public static int columnTypeToSQLTypeId(String key, int defValue) {
        populateEntries();
        if ((key.startsWith("REF ")) && (key.length() > 4))
        {
            /* Any REF type is looked up as the generic REF entry */
            key = "REF";
        }
        SDOTypeMap map = findByColumnType(key);
        if (map != null) {
           return map.getSQLTypeId();
        }
        // Returned when no column type matches.
        return defValue;
    }

    public static String getDefaultColumnLength(String key) {
        populateEntries();
        SDOTypeMap map = findByColumnType(key);
        if (map != null) {
            return map.getSize();
        } else {
            return null;
        }
    }

    public static String sqlTypeToColumnTypeBase(String key) {
        // preload
        populateEntries();
        SDOTypeMap map = findBySQLType(key);
        if (map != null) {
            return map.getColumnTypeBase();
        } else {
            return key;
        }
    }

    public static int sqlTypeToSQLTypeId(String key) {
        // preload
        populateEntries();
        SDOTypeMap map = findBySQLType(key);
        if (map != null) {
            return map.getSQLTypeId();
        } else {
            return 0;
        }
    }

    public static String attrTypeToColumnType(String key) {
        // preload
        populateEntries();
        SDOTypeMap map = findByAttrType(key);
        if (map != null) {
            return map.getColumnType();
        } else {
            return null;
        }
    }

    public static String attrTypeToJavaType(String key) {
        // preload
        populateEntries();
        SDOTypeMap map = findByAttrType(key);
        if (map != null) {
            return map.getJavaType();
        } else {
            return key;
        }
    }

    public static String attrTypeToSQLType(String key) {
        // preload
        populateEntries();
        SDOTypeMap map = findByAttrType(key);
        if (map != null) {
            return map.getSQLType();
        } else {
            return key;
        }
    }

    public static String javaTypeToAttrType(String key) {
        // preload
        populateEntries();
        SDOTypeMap map = findByJavaType(key);
        if (map != null) {
            return map.getAttrType();
        } else {
            return key;
        }
    }

    /** Attempts to match the java type with the column type. If the java
     * type does not match anything in the type map, the input value is
     * returned.
     */
    public static String javaTypeToColumnType(String key) {
        // preload
        populateEntries();
        SDOTypeMap map = findByJavaType(key);
        if (map != null) {
            return map.getColumnType();
        } else {
            return key;
        }
    }

    /** This will return null if there is no SQL type that matches the method input
     * value.
     */
    public static String javaTypeToSQLType(String key) {
        // findByJavaType loads the entries, so no separate preload is needed here.
        SDOTypeMap map = findByJavaType(key);
        if (map != null) {
            return map.getSQLType();
        } else {
            return null;
        }
    }

    public static int javaTypeToSQLTypeId(String key) {
        SDOTypeMap map = findByJavaType(key);
        if (map != null) {
            return map.getSQLTypeId();
        } else {
            return 0;
        }
    }

    public static String sqlTypeIdToSQLType(int key) {
        // preload
        populateEntries();
        SDOTypeMap map = findBySQLTypeId(key);
        if (map != null) {
            return map.getSQLType();
        } else {
            return null;
        }
    }

    public static String[] getAttrTypesForDisplay() {
        // preload
        populateEntries();
        // The map collapses duplicate attribute types, since several entries can share one simple
        // java name.
        HashMap typeNames = new HashMap(s_MapList.size());
        for (int i = 0; i < s_MapList.size(); i++) {
            String name = ((SDOTypeMap)s_MapList.get(i)).getAttrType();
            typeNames.put(name, name);
        }
        String[] displayNames = new String[typeNames.size()];
        Iterator iter = typeNames.keySet().iterator();
        int i = 0;
        while (iter.hasNext()) {
            displayNames[i++] = (String)iter.next();
        }

        return sortStringArray(displayNames);
    }

    /** Sorts the array in String natural order.
     * @param array an array of String elements to be sorted.
     * @return an array that contains a sorted copy of the input
     * array.
     */
    static String[] sortStringArray(String[] array) {
        populateEntries();
        // An empty input yields a new empty array rather than the input itself.
        if (array.length == 0) {
            return new String[0];
        }
        ArrayList sortedList = new ArrayList(array.length);
        sortedList.add(array[0]);
        // insert into sorted list
        for (int i = 1; i < array.length; i++) {
            String openSlot = array[i];
            for (int k = 0; k < sortedList.size(); k++) {
                if (openSlot.compareTo((String)sortedList.get(k)) < 0) {
                    sortedList.add(k, openSlot);
                    break;
                } else if (k == sortedList.size() - 1) {
                    sortedList.add(openSlot);
                    break;
                }
            }
        }
        return (String[])sortedList.toArray(new String[sortedList.size()]);
    }

    @Override
    public String toString() {
        StringBuffer strBuf = new StringBuffer("");
        strBuf.append(super.toString() + " (");
        strBuf.append("mAttrType = " + this.mAttrType + ", ");
        strBuf.append("mColumnSchema = " + this.mColumnSchema + ", ");
        strBuf.append("mColumnType = " + this.mColumnType + ", ");
        strBuf.append("mSQLType = " + this.mSQLType + ", ");
        strBuf.append("mJavaType = " + this.mJavaType + ", ");
        strBuf.append("mSQLTypeId = " + this.mSQLTypeId + ", ");
        strBuf.append("mSize = " + this.mSize);
        return strBuf.toString();
    }
}
