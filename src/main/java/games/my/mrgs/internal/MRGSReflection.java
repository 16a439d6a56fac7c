/*
 * Static helpers that find classes, enum constants and public methods by name and call them, plus
 * a wrapper holding an object created from a named class. Failures come out as the JDK's
 * reflection exceptions. createInstance is the exception: it passes a missing class on as is and
 * wraps every other failure in an IllegalStateException.
 */
package games.my.mrgs.internal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Calls into optional libraries by name, so that they need not be present at build time.
 */
public final class MRGSReflection {
    private final Object instance;

    private MRGSReflection(Object instance) {
        this.instance = instance;
    }

    public static boolean isClassExists(String className) {
        try {
            // forName also runs the class's static initialiser; a class that fails to link or
            // initialise counts as absent, because LinkageError is caught.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Same check under a second name.
     */
    public static boolean isClassExist(String className) {
        return isClassExists(className);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object getEnumValue(String enumClassName, String constant) throws ClassNotFoundException {
        // A constant the enum does not declare throws IllegalArgumentException.
        return Enum.valueOf((Class<? extends Enum>) Class.forName(enumClassName), constant);
    }

    public static Object invokeStaticMethodWithResult(String className, String method) throws Exception {
        // No parameter types, so only a public static method without arguments matches.
        return invokeStaticMethodWithResult(className, method, new Class<?>[0]);
    }

    public static Object invokeStaticMethodWithResult(String className, String method, Class<?>[] types, Object... args) throws Exception {
        // getMethod finds only public methods, inherited ones included, and the types must match
        // the declared parameters exactly.
        final Method m = Class.forName(className).getMethod(method, types);
        // A null receiver is what Method.invoke takes for a static method; an exception thrown
        // inside arrives wrapped in InvocationTargetException.
        return m.invoke(null, args);
    }

    public static void invokeStaticMethod(String className, String method, Class<?>[] types, Object... args) throws Exception {
        // The result is dropped.
        invokeStaticMethodWithResult(className, method, types, args);
    }

    public static Object invokeDynamicMethod(Object target, String method) throws Exception {
        return invokeDynamicMethod(target, method, new Class<?>[0]);
    }

    public static Object invokeDynamicMethod(Object target, String method, Class<?>[] types, Object... args) throws Exception {
        // The lookup uses the target's runtime class, so a public method declared only on a
        // subclass is found too.
        final Method m = target.getClass().getMethod(method, types);
        return m.invoke(target, args);
    }

    public static MRGSReflection createInstance(String className, Class<?>[] types, Object... args) throws ClassNotFoundException {
        try {
            // Only public constructors are found.
            final Constructor<?> constructor = Class.forName(className).getConstructor(types);
            return new MRGSReflection(constructor.newInstance(args));
        } catch (ClassNotFoundException e) {
            // Rethrown unchanged, so callers can still tell a missing class from a failed
            // construction.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Can't create " + className, e);
        }
    }

    public Object getOriginalInstance() {
        return instance;
    }
}
