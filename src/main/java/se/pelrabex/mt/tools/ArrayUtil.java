/*
 * Boxes the characters of a char array into a new ArrayList, one element per char in array order,
 * so callers can sort or edit them with the collection methods.
 */
package se.pelrabex.mt.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between arrays of primitives and lists, for code that sorts or edits what an array
 * holds.
 */
public final class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * A new modifiable list with the array's characters in their order.
     */
    public static List<Character> toList(char[] array) {
        List<Character> list = new ArrayList<>(array.length);
        for (char c : array) {
            list.add(c);
        }
        return list;
    }
}
