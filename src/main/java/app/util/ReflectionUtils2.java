/*
 * Builds Kotlin Lazy handles that look up a declared method by class name, method name and
 * parameter types only on first access, then make it accessible. lazyMethod only captures the
 * arguments. resolveMethod runs findClass, toClassArray and getDeclaredMethodAccessible in that
 * order when the value is first read. Lookup failures escape as their original exception through
 * rethrow.
 */
package app.util;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * 反射工具：按类名、方法名惰性解析声明的方法。
 */
public final class ReflectionUtils2 {

    /**
     * 将参数数组中的元素（可能是 Class 或 String）转换为 Class<?>[]。
     * String 类型会通过反射查找对应 Class。
     */
    private static final Class<?>[] toClassArray(Object[] args) {
        int size = args.length;
        Class<?>[] result = new Class<?>[size];
        for (int i = 0; i < size; i++) {
            Object obj = args[i];
            Class<?> cls;
            if (obj instanceof Class) {
                cls = (Class<?>) obj;
            } else if (obj instanceof String) {
                cls = findClass((String) obj);
            } else {
                // A null element fails here with a NullPointerException instead.
                throw new IllegalArgumentException(obj.toString());
            }
            result[i] = cls;
        }
        return result;
    }

    /**
     * 根据类名查找 Class。
     */
    private static final Class<?> findClass(String name) {
        try {
            // Class.forName loads and initializes the class using the caller's class loader.
            Class<?> cls = Class.forName(name);
            return cls;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * 获取类中声明的方法并设为可访问。
     */
    private static final Method getDeclaredMethodAccessible(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            Method m = clazz.getDeclaredMethod(name, Arrays.copyOf(parameterTypes, parameterTypes.length));
            m.setAccessible(true);
            return m;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * 创建一个 Lazy<Method>，惰性解析目标方法。
     * declaringClassName 是类名，
     * methodName 是方法名，
     * parameterTypes 是参数类型或类名。
     */
    public static final Lazy<Method> lazyMethod(String declaringClassName, String methodName, Object... parameterTypes) {
        // Kotlin's default lazy is synchronized, and an initializer that throws leaves it
        // uninitialized, so a failed lookup is retried on the next access.
        return LazyKt.lazy(() -> resolveMethod(declaringClassName, methodName, parameterTypes));
    }

    /**
     * 内部解析方法：先找到类，再将参数转换为 Class[]，最后获取方法。
     */
    private static final Method resolveMethod(String declaringClassName, String methodName, Object[] parameterTypes) {
        Class<?> cls = findClass(declaringClassName);
        Class<?>[] paramsClasses = toClassArray(parameterTypes);
        return getDeclaredMethodAccessible(cls, methodName, Arrays.copyOf(paramsClasses, paramsClasses.length));
    }

    /**
     * The unchecked cast to a generic throwable type lets checked exceptions such as
     * NoSuchMethodException propagate undeclared. It never returns; callers write throw only to
     * satisfy the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

}
