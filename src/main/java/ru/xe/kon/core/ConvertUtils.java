/*
 * Encodes an int array as a four-byte big-endian count followed by each value, and decodes it
 * back. getSizes reads exactly the layout that convertSizesToByte writes.
 */
package ru.xe.kon.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import ru.xe.common.lang.Util;

public class ConvertUtils {
            public ConvertUtils() { }

            /**
             * Null or empty input gives null. If the bytes end before n values are read, the stack
             * trace is printed and the partly filled array is returned, with the unread cells left
             * at 0.
             */
            public static int[] getSizes(byte[] s){

        if (Util.isEmpty(s)) return null;
        int[] result = null;
        ByteArrayInputStream inB = new ByteArrayInputStream(s);
        DataInputStream in = new DataInputStream(inB);
                try {
                    int n = in.readInt();
                    result = new int[n];
                    for (int i = 0; i < n; i++) {
                        result[i] = in.readInt();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                return result;
    }


            /**
             * {3, 7} becomes 12 bytes: the ints 2, 3 and 7. Null becomes an empty array, which
             * getSizes turns back into null.
             */
            public static byte[] convertSizesToByte(int[] s){
        if (s == null) return new byte[0];
        //convert sizes to byte
        ByteArrayOutputStream outB = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(outB);
        try {
                    out.writeInt(s.length);
                    for (int i = 0; i < s.length; i++){
                        out.writeInt(s[i]);
                    }
            out.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return outB.toByteArray();
    }
}
