/*
 * Static helpers that test a string or byte array for null or emptiness and read an int from a
 * string or from one cell of a string array, returning a default instead of throwing.
 */
package ru.xe.common.lang;

public class Util {
    public Util() {
        super();
    }

    public static boolean isEmpty(String s){
        return (s == null || "".equals(s));
    }

    public static boolean isEmpty(byte[] s){
        return (s == null || s.length == 0);
    }

    /**
     * Null, an empty string and anything Integer.parseInt rejects, such as "12a" or " 5", give
     * defaultValue. So getInt("42", 7) is 42 and getInt("x", 7) is 7.
     */
    public static int getInt(String data, int defaultValue) {
        int result = defaultValue;
        //if data != null and not empty and can be parsed in Integer - then return it
        if (!isEmpty(data)) {
            try {
                result = Integer.parseInt(data);
            } catch (Exception e) {
                result = defaultValue;
            }
        }
        return result;
    }

    public static int getInt(String data) {
        return getInt(data, 0);
    }

    public static int getInt(String[] sysData, int fieldIndex, int defaultValue) {
        return getInt(sysData[fieldIndex], defaultValue);
    }

    public static int getInt(String[] sysData, int fieldIndex) {
        return getInt(sysData, fieldIndex, 0);
    }
}
