/*
 * Wraps Java reflection for the hook classes, working by member name. Every lookup walks the class
 * and then its superclasses through their declared members, so private and inherited members are
 * found; interfaces are not searched. Each member found is made accessible before use. The
 * argument-based lookup takes the first method whose name, static-ness and boxed parameter types
 * accept the given arguments, while the exact variants match parameter types exactly. invoke
 * unwraps InvocationTargetException so that callers see the target's own exception.
 */
package com.jalderex.wallpaperscrollfix;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reflection helper for the hooks. Methods and fields are looked up through the superclasses,
 * private ones included; a failed lookup throws an unchecked RuntimeException.
 */
final class XH {

    private XH() {
    }

    static Class<?> findClass(String name, ClassLoader classLoader) {
        try {
            // Passing false loads the class without initialising it; the class is initialised at
            // its first real use.
            return Class.forName(name, false, classLoader);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Class not found: " + name, e);
        }
    }

    /**
     * Same search as findMethodExactIfExists, but a miss throws instead of returning null.
     */
    static Method findMethodExact(Class<?> type, String name, Class<?>... parameterTypes) {
        Method method = findMethodExactIfExists(type, name, parameterTypes);
        if (method == null) {
            throw new RuntimeException("Method not found: " + type.getName() + "." + name);
        }
        return method;
    }

    /** Null when no method of that name and exact parameter types exists. */
    static Method findMethodExactIfExists(Class<?> type, String name, Class<?>... parameterTypes) {
        // The most derived declaration wins, so a subclass method hides a superclass method with
        // the same signature.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                // Try the superclass.
            }
        }
        return null;
    }

    static Object callMethod(Object obj, String name, Object... args) {
        // The search starts at the object's runtime class and accepts only non-static methods.
        return invoke(findMethodForArgs(obj.getClass(), name, false, args), obj, args);
    }

    static Object callMethodExact(Object obj, String name, Class<?>[] parameterTypes,
                                  Object... args) {
        // Exact parameter types pick one overload when argument types alone could match several,
        // or when an argument is null.
        return invoke(findMethodExact(obj.getClass(), name, parameterTypes), obj, args);
    }

    static Object callStaticMethod(Class<?> type, String name, Object... args) {
        return invoke(findMethodForArgs(type, name, true, args), null, args);
    }

    static Object getObjectField(Object obj, String name) {
        return read(findField(obj.getClass(), name), obj);
    }

    static boolean getBooleanField(Object obj, String name) {
        // field.get boxes a primitive value, so this cast unboxes it; a field of another type
        // fails with ClassCastException.
        return (Boolean) getObjectField(obj, name);
    }

    static int getIntField(Object obj, String name) {
        return (Integer) getObjectField(obj, name);
    }

    static float getFloatField(Object obj, String name) {
        return (Float) getObjectField(obj, name);
    }

    static Object getStaticObjectField(Class<?> type, String name) {
        return read(findField(type, name), null);
    }

    private static Object read(Field field, Object obj) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike the method search, a miss here always throws.
     */
    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // Try the superclass.
            }
        }
        throw new RuntimeException("Field not found: " + type.getName() + "." + name);
    }

    /** The first method, most derived class first, whose parameters accept the arguments. */
    private static Method findMethodForArgs(Class<?> type, String name, boolean isStatic,
                                            Object[] args) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name)
                        && Modifier.isStatic(method.getModifiers()) == isStatic
                        && accepts(method.getParameterTypes(), args)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new RuntimeException("Method not found: " + type.getName() + "." + name);
    }

    private static boolean accepts(Class<?>[] parameterTypes, Object[] args) {
        // Example: callMethod(mgr, "getMiuiWallpaperType", 1) passes an Integer. An int parameter
        // is boxed to Integer, Integer.isInstance(1) is true, and the method is accepted.
        if (parameterTypes.length != args.length) return false;
        for (int i = 0; i < args.length; i++) {
            Class<?> p = parameterTypes[i];
            // A null argument fits any reference parameter but never a primitive one.
            if (args[i] == null) {
                if (p.isPrimitive()) return false;
            } else if (!box(p).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        // Only char is left here, since void is never a parameter type.
        return Character.class;
    }

    private static Object invoke(Method method, Object obj, Object[] args) {
        try {
            return method.invoke(obj, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Unchecked exceptions and Errors from the target are rethrown unchanged; checked ones
            // are wrapped in a RuntimeException.
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
