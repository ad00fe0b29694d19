/*
 * Reaches private fields of the runtime's class loaders through reflection: a reads a loader's
 * pathList, b reads dexElements from that list, and the setter writes a named field on a given
 * class. Reads walk up the superclass chain, since pathList is declared on BaseDexClassLoader
 * rather than on PathClassLoader.
 */
package com.ralvalor.hotfix.utils;

import java.lang.reflect.Field;

/**
 * 反射工具：读取 BaseDexClassLoader 的 pathList 和 DexPathList 的 dexElements
 */
public class e {

    public static Object a(Object loader) throws NoSuchFieldException, IllegalAccessException {
        return get(loader, "pathList");
    }

    public static Object b(Object pathList) throws NoSuchFieldException, IllegalAccessException {
        return get(pathList, "dexElements");
    }

    public static void a(Class<?> clazz, Object obj, String fieldName, Object value)
            throws NoSuchFieldException, IllegalAccessException {
        // Unlike the readers, the setter searches no superclasses, so clazz must be the class that
        // declares the field.
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(obj, value);
    }

    private static Object get(Object obj, String fieldName)
            throws NoSuchFieldException, IllegalAccessException {
        // Starts at the runtime class and climbs one superclass per step until the chain ends at
        // null.
        for (Class<?> clazz = obj.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(obj);
            } catch (NoSuchFieldException ignored) {
                // 字段在父类中
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new NoSuchFieldException(fieldName);
    }

}
