// Stand-in for the host platform: array helpers (add, sub-array, length, index).
package com.fr.stable;

import java.lang.reflect.Array;

public class ArrayUtils {

    /**
     * A copy of array with element appended; a null array gives a one-element array of the
     * element's class.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] add(T[] array, T element) {
        Class<?> type = array != null ? array.getClass().getComponentType() : element != null ? element.getClass() : Object.class;
        int len = getLength(array);
        T[] result = (T[]) Array.newInstance(type, len + 1);
        if (array != null) {
            System.arraycopy(array, 0, result, 0, len);
        }
        result[len] = element;
        return result;
    }

    public static double[] add(double[] array, double element) {
        int len = array == null ? 0 : array.length;
        double[] result = new double[len + 1];
        if (array != null) {
            System.arraycopy(array, 0, result, 0, len);
        }
        result[len] = element;
        return result;
    }

    public static double[] addAll(double[] first, double[] second) {
        int len1 = first == null ? 0 : first.length;
        int len2 = second == null ? 0 : second.length;
        double[] result = new double[len1 + len2];
        if (first != null) {
            System.arraycopy(first, 0, result, 0, len1);
        }
        if (second != null) {
            System.arraycopy(second, 0, result, len1, len2);
        }
        return result;
    }

    /**
     * Elements from start (inclusive) to end (exclusive), both clamped to the array.
     */
    public static double[] subarray(double[] array, int start, int end) {
        if (array == null) {
            return null;
        }
        start = Math.max(start, 0);
        end = Math.min(end, array.length);
        double[] result = new double[Math.max(end - start, 0)];
        System.arraycopy(array, start, result, 0, result.length);
        return result;
    }

    /**
     * The length of any array; null gives 0.
     */
    public static int getLength(Object array) {
        return array == null ? 0 : Array.getLength(array);
    }

    public static int indexOf(Object[] array, Object o) {
        for (int i = 0; array != null && i < array.length; i++) {
            if (o == null ? array[i] == null : o.equals(array[i])) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
