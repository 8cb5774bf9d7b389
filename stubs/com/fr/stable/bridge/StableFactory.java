// Stand-in for the host platform: creates host objects by name (the class com.fr.page.<name>) by reflection.
package com.fr.stable.bridge;

import java.lang.reflect.Constructor;
import java.util.Map;

public class StableFactory {

    /**
     * Builds com.fr.page.&lt;name&gt; with args. types maps an argument index ("0", "1", ...) to
     * its parameter type; other parameter types come from the arguments, wrappers as primitives.
     */
    @SuppressWarnings("rawtypes")
    public static Object createNewObject(String name, Object[] args, Map types) {
        try {
            Class<?>[] parameterTypes = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                Object type = types == null ? null : types.get(String.valueOf(i));
                parameterTypes[i] = type instanceof Class ? (Class<?>) type : primitive(args[i].getClass());
            }
            Constructor<?> constructor = Class.forName("com.fr.page." + name).getConstructor(parameterTypes);
            return constructor.newInstance(args);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + name, e);
        }
    }

    private static Class<?> primitive(Class<?> c) {
        if (c == Integer.class) {
            return int.class;
        }
        if (c == Boolean.class) {
            return boolean.class;
        }
        if (c == Long.class) {
            return long.class;
        }
        if (c == Double.class) {
            return double.class;
        }
        if (c == Float.class) {
            return float.class;
        }
        return c;
    }
}
