/*
 * Converts values to a requested Java type for SQL reads and writes by picking a converter from a
 * fixed, ordered table of source/target class pairs. convert returns null and already-assignable
 * values unchanged; otherwise it asks getConvertorFromCache, which keeps a two-level map keyed by
 * source class, then by target class, and fills it lazily from getConvertor under one shared lock.
 * getConvertor first looks for an exact pair in the table, then takes the first entry whose source
 * is a supertype of the value's class and whose target is assignable to the requested class, so
 * table order breaks ties. No converter in the table reads its second argument, and convert always
 * passes null.
 */
package ru.ep.sdo.common;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import ru.ep.sdo.SDOException;

/**
 * Holds only static state and methods, so the cache and the converter table are shared by every
 * caller that loads this class.
 */
public class SQLTypes {

    /**
     * Outer key is the runtime class of the value, inner key the requested target class; entries
     * are only ever added, and a failed lookup is never stored because getConvertor throws before
     * the put.
     */
    private final static ConcurrentHashMap<Class<?>, ConcurrentHashMap<Class<?>, TypeConvertor>> converterCache = new ConcurrentHashMap<>();
    /**
     * One lock guards creation of both the inner maps and their entries for all types; plain reads
     * of the maps go through ConcurrentHashMap without taking it.
     */
    private final static ReentrantLock lock = new ReentrantLock();

    /**
     * Example: convert(Integer 5, Long.class) finds no exact table pair, and the supertype pass
     * skips the Number entries whose targets are boolean.class, int.class and so on until
     * Number->Long matches, giving 5L; convert(Integer 5, int.class) reaches Number->Integer.TYPE
     * and returns a boxed Integer.
     */
    public static Object convert(Object value, Class<?> classTo) {
        if (null == value) {
            return null;
        }
        // A value that already is an instance of the target, such as a String asked for as Object,
        // comes back as the same object.
        if (classTo.isAssignableFrom(value.getClass())) {
            return value;
        }
        // The runtime class is used, so a driver's own Clob or Blob class is matched through the
        // supertype pass of getConvertor.
        return getConvertorFromCache(value.getClass(), classTo).convert(value, null);
    }



    /**
     * Double-checked lookup: the common path reads both maps without locking, and only a miss
     * takes the lock and re-reads before writing.
     */
    public static TypeConvertor getConvertorFromCache(Class<?> fromType, Class<?> toType) {
        ConcurrentHashMap<Class<?>, TypeConvertor> toConverters = converterCache.get(fromType);
        if (null == toConverters) {
            lock.lock();
            try {
                // Re-read under the lock so two threads missing at once don't each install a fresh
                // inner map and lose the other's entries.
                toConverters = converterCache.get(fromType);
                if (null == toConverters) {
                    toConverters = new ConcurrentHashMap<>();
                    converterCache.put(fromType, toConverters);
                }
            } finally {
                lock.unlock();
            }
        }
        TypeConvertor typeConverter = toConverters.get(toType);
        if (null != typeConverter) {
            return typeConverter;
        }
        // The lock stays held during the table scan; if getConvertor throws, the finally block
        // releases it, nothing is cached, and the next call for the same pair scans and throws
        // again.
        lock.lock();
        try {
            typeConverter = toConverters.get(toType);
            if (null == typeConverter) {
                typeConverter = getConvertor(fromType, toType);
                toConverters.put(toType, typeConverter);
            }
        } finally {
            lock.unlock();
        }
        return typeConverter;
    }

    /**
     * Scans the table twice and returns the first hit of each pass; it does not consult or fill
     * the cache itself.
     */
    public static TypeConvertor getConvertor(Class fromType, Class toType) {
        for (TypeConvertorInfo typeConvertor : typeConvertors) {
            // Values arrive with their concrete class, so entries declared for Number can only
            // match in the second pass; this pass catches pairs like String->Integer or
            // Timestamp->String.
            if (typeConvertor.fromType.equals(fromType) && toType.equals(typeConvertor.toType)) {
                return typeConvertor.convertor;
            }
        }
        for (TypeConvertorInfo typeConvertor : typeConvertors) {
            // Example: a Timestamp asked for as java.sql.Date skips Timestamp->String (String is
            // not a java.sql.Date) and matches the java.util.Date entry; an Integer asked for as
            // String finds no Number->String entry and falls through to Object->String, giving "7"
            // for 7.
            if (typeConvertor.fromType.isAssignableFrom(fromType) && toType.isAssignableFrom(typeConvertor.toType)) {
                return typeConvertor.convertor;
            }
        }
        // The unchecked SDOException propagates out of getConvertorFromCache and convert, which
        // have no fallback.
        throw new SDOException("Convertor not found " + fromType.getName() + "->" + toType.getName());
    }

    /**
     * Copies the pair out of the converter so both scans in getConvertor read it straight from the
     * table entry.
     */
    private static class TypeConvertorInfo {
        private final Class toType;
        private final Class fromType;
        private final SQLTypeConvertor convertor;

        private TypeConvertorInfo(SQLTypeConvertor convertor) {
            this.convertor = convertor;
            this.fromType = convertor.fromType;
            this.toType = convertor.toType;
        }
    }

    /**
     * The private constructor means only classes nested in SQLTypes, such as the anonymous table
     * entries, can extend it; toString prints the pair it converts between.
     */
    public static abstract class SQLTypeConvertor implements TypeConvertor {
        private final Class fromType;
        private final Class toType;

        private SQLTypeConvertor(Class fromType, Class toType) {
            this.fromType = fromType;
            this.toType = toType;
        }

        public abstract Object convert(Object obj, String param);

        public String toString() {
            return fromType.getName() + "-->" + toType.getName();
        }
    }

    /**
     * Order matters for the second pass of getConvertor: primitive targets such as Boolean.TYPE
     * come first, and the Object->String catch-all sits after every more specific entry that also
     * targets String.
     */
    private static TypeConvertorInfo[] typeConvertors = {
            new TypeConvertorInfo(new SQLTypeConvertor(Number.class, Boolean.TYPE) {
                public Object convert(Object obj, String param) {
                    // Truncates before testing, so a Double 0.5 becomes 0 and gives FALSE, while 2
                    // or -1 give TRUE.
                    int value = ((Number) obj).intValue();
                    return value == 0 ? Boolean.FALSE:Boolean.TRUE;
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Number.class, Integer.TYPE) {
                public Object convert(Object obj, String param) {
                    // Narrows with Java's primitive conversion, so an out-of-range Long wraps
                    // instead of raising an error; the same holds for the short and byte entries.
                    return ((Number) obj).intValue();
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Number.class, Long.TYPE) {
                public Object convert(Object obj, String param) {
                    return ((Number) obj).longValue();
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Number.class, Short.TYPE) {
                public Object convert(Object obj, String param) {
                    return ((Number) obj).shortValue();
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Number.class, Byte.TYPE) {
                public Object convert(Object obj, String param) {
                    return ((Number) obj).byteValue();
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Number.class, Float.TYPE) {
                public Object convert(Object obj, String param) {
                    float value = ((Number) obj).floatValue();
                    return new Float(value);
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Number.class, Double.TYPE) {
                public Object convert(Object obj, String param) {
                    double value = ((Number) obj).doubleValue();
                    return new Double(value);
                }
            }),


            new TypeConvertorInfo(new SQLTypeConvertor(Number.class, Boolean.class) {
                public Object convert(Object obj, String param) {
                    int value = ((Number) obj).intValue();
                    return value == 0 ? Boolean.FALSE:Boolean.TRUE;
                }
            }),

            new TypeConvertorInfo(new SQLTypeConvertor(String.class, Boolean.class) {
                public Object convert(Object obj, String param) {
                    // Parsing of the text is left entirely to Utils.string2Boolean.
                    return Utils.string2Boolean((String) obj);
                }
            }),

            new TypeConvertorInfo(new SQLTypeConvertor(Number.class, Integer.class) {
                public Object convert(Object obj, String param) {
                    return ((Number) obj).intValue();
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(String.class, Integer.class) {
                public Object convert(Object obj, String param) {
                    // Non-numeric or empty text raises NumberFormatException, which is passed out
                    // as is rather than wrapped in SDOException; the other String-to-number
                    // entries behave the same.
                    return Integer.valueOf((String) obj);
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Boolean.class, Integer.class) {
                public Object convert(Object obj, String param) {

                    // true maps to 1 and false to 0; the Long, Short, Byte, Float, Double and
                    // BigDecimal entries below use the same mapping.
                    return ((Boolean) obj).booleanValue() ? 1:0;
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Number.class, Long.class) {
                public Object convert(Object obj, String param) {
                    return ((Number) obj).longValue();
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(String.class, Long.class) {
                public Object convert(Object obj, String param) {
                    return Long.valueOf((String) obj);
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Boolean.class, Long.class) {
                public Object convert(Object obj, String param) {
                    return ((Boolean) obj).booleanValue() ? 1L:0L;
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Number.class, Short.class) {
                public Object convert(Object obj, String param) {
                    return ((Number) obj).shortValue();
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(String.class, Short.class) {
                public Object convert(Object obj, String param) {
                    return Short.valueOf((String) obj);
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Boolean.class, Short.class) {
                public Object convert(Object obj, String param) {
                    return ((Boolean) obj).booleanValue() ? (short)1:(short)0;
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Number.class, Byte.class) {
                public Object convert(Object obj, String param) {
                    return ((Number) obj).byteValue();
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(String.class, Byte.class) {
                public Object convert(Object obj, String param) {
                    return Byte.valueOf((String) obj);
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Boolean.class, Byte.class) {
                public Object convert(Object obj, String param) {
                    return ((Boolean) obj).booleanValue() ? (byte)1:(byte)0;
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Number.class, Float.class) {
                public Object convert(Object obj, String param) {
                    return ((Number) obj).floatValue();
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(String.class, Float.class) {
                public Object convert(Object obj, String param) {
                    return Float.valueOf((String) obj);
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Boolean.class, Float.class) {
                public Object convert(Object obj, String param) {
                    return ((Boolean) obj).booleanValue() ? 1.0F:0.0F;
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Number.class, Double.class) {
                public Object convert(Object obj, String param) {
                    return ((Number) obj).doubleValue();
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(String.class, Double.class) {
                public Object convert(Object obj, String param) {
                    return Double.valueOf((String) obj);
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Boolean.class, Double.class) {
                public Object convert(Object obj, String param) {
                    return ((Boolean) obj).booleanValue() ? 1.0D:0.0D;
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Number.class, BigDecimal.class) {
                public Object convert(Object obj, String param) {
                    // Goes through toString, so Double 0.1 becomes BigDecimal "0.1" instead of its
                    // exact binary value; NaN or Infinity text makes the BigDecimal constructor
                    // throw NumberFormatException.
                    return new BigDecimal(obj.toString());
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(String.class, BigDecimal.class) {
                public Object convert(Object obj, String param) {
                    return new BigDecimal((String) obj);
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Boolean.class, BigDecimal.class) {
                public Object convert(Object obj, String param) {
                    return ((Boolean) obj).booleanValue() ? new BigDecimal(1):new BigDecimal(0);
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Boolean.class, String.class) {
                public Object convert(Object obj, String param) {
                    return Utils.boolean2String((Boolean) obj);
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Timestamp.class, String.class) {
                public Object convert(Object obj, String param) {
                    // Uses the same Utils.TIMESTAMP_FORMAT as the String->Timestamp entry, so a
                    // timestamp written out by this entry can be parsed back by that one.
                    return Utils.timestamp2String((Timestamp) obj, Utils.TIMESTAMP_FORMAT);
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(char[].class, String.class) {
                public Object convert(Object obj, String param) {
                    return new String((char[]) obj);
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(byte[].class, String.class) {
                public Object convert(Object obj, String param) {
                    // Text form comes from Utils.byte2hex; the String->byte[] entry reverses it
                    // with Utils.hex2byte.
                    return Utils.byte2hex((byte[]) obj);
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Clob.class, String.class) {
                public Object convert(Object obj, String param) {
                    try {
                        Clob clob = (Clob) obj;
                        // JDBC LOB positions start at 1, so this reads the whole content; any
                        // failure, including SQLException, is rethrown through
                        // SDOException.createException.
                        return clob.getSubString(1L, (int) clob.length());
                    } catch (Exception e) {
                        throw SDOException.createException(e);
                    }
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Blob.class, String.class) {
                public Object convert(Object obj, String param) {
                    try {
                        Blob blob = (Blob) obj;
                        // Reads every byte of the Blob from position 1, then turns them into text
                        // the same way as the byte[]->String entry.
                        return Utils.byte2hex(blob.getBytes(1L, (int) blob.length()));
                    } catch (Exception e) {
                        throw SDOException.createException(e);
                    }
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(String.class, Character.class) {
                public Object convert(Object obj, String param) {
                    String str = (String) obj;
                    // An empty string yields the NUL character; otherwise only the first character
                    // is kept, so "abc" gives 'a'.
                    return str.length() == 0 ? '\000':str.charAt(0);
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(String.class, char[].class) {
                public Object convert(Object obj, String param) {
                    return ((String) obj).toCharArray();
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Clob.class, char[].class) {
                public Object convert(Object obj, String param) {
                    try {
                        Clob clob = (Clob) obj;
                        return clob.getSubString(1L, (int) clob.length()).toCharArray();
                    } catch (Exception e) {
                        throw SDOException.createException(e);
                    }
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(String.class, byte[].class) {
                public Object convert(Object obj, String param) {
                    return Utils.hex2byte((String) obj);
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Blob.class, byte[].class) {
                public Object convert(Object obj, String param) {
                    try {
                        Blob blob = (Blob) obj;
                        return blob.getBytes(1L, (int) blob.length());
                    } catch (Exception e) {
                        throw SDOException.createException(e);
                    }
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(String.class, Timestamp.class) {
                public Object convert(Object obj, String param) {
                    // Parsing depends on Utils.TIMESTAMP_FORMAT, matching the Timestamp->String
                    // entry above.
                    return Utils.string2Timestamp((String) obj, Utils.TIMESTAMP_FORMAT);
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(java.util.Date.class, java.sql.Date.class) {
                public Object convert(Object obj, String param) {
                    // DATE columns are read as Timestamp; a java.sql.Date field takes the same time.
                    return new java.sql.Date(((java.util.Date) obj).getTime());
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(Object.class, String.class) {
                public Object convert(Object obj, String param) {
                    // Catch-all for any source type targeting String; it sits late in the table so
                    // the specific String entries above win.
                    return obj.toString();
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(byte[].class, Blob.class) {
                public Object convert(Object obj, String param) {
                    try {
                        // Wraps the bytes in a SerialBlob; a SerialException or SQLException is
                        // rethrown through SDOException.createException.
                        return new SerialBlob((byte[]) obj);
                    } catch (Exception e) {
                        throw SDOException.createException(e);
                    }
                }
            }),
            new TypeConvertorInfo(new SQLTypeConvertor(String.class, Clob.class) {
                public Object convert(Object obj, String param) {
                    try {
                        // Builds the SerialClob from the characters of the string; failures are
                        // wrapped the same way as for SerialBlob.
                        return new SerialClob(((String) obj).toCharArray());
                    } catch (Exception e) {
                        throw SDOException.createException(e);
                    }
                }
            })
    };

}
