/*
 * Concatenates two arrays through reflection, so it works for arrays of any element type, such as
 * a class loader's element array.
 */
package com.ralvalor.hotfix.utils;

import java.lang.reflect.Array;

/**
 * 数组合并
 */
public class a {

    /**
     * @return 与 first 同类型的新数组：先是 first 的元素，再是 second 的元素
     */
    public static Object a(Object first, Object second) {
        int firstLength = Array.getLength(first);
        int secondLength = Array.getLength(second);
        // The element type comes from first only; with lengths 1 and 3 the result has length 4,
        // first's element at index 0.
        Object result = Array.newInstance(first.getClass().getComponentType(),
                firstLength + secondLength);
        System.arraycopy(first, 0, result, 0, firstLength);
        System.arraycopy(second, 0, result, firstLength, secondLength);
        return result;
    }

}
