/*
 * Calls methods by reflection. MethodInvoker holds a target object or a named class, a method
 * name, and argument lists, then resolves and invokes the method. findMethod searches a class and
 * then each superclass in turn for a declared method with exact parameter types.
 */
package app.util;

import android.annotation.SuppressLint;

import androidx.core.util.Preconditions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"RestrictedApi"})
public class ReflectionUtils {


    public static class MethodInvoker {
        private final Object target;
        private final String methodName;
        private List<Class<?>> paramTypes;
        private List<Object> args;
        private Class<?> targetClass;
        private boolean accessible;
        /**
         * When set, invoke passes a null receiver, so the resolved method must be static.
         */
        private boolean staticCall;

        public MethodInvoker(Object object, String methodName) {
            Preconditions.checkNotNull(methodName);
            this.target = object;
            this.methodName = methodName;
            this.paramTypes = new ArrayList();
            this.args = new ArrayList();
            // A null target leaves targetClass null; unless withClassName is called, findMethod
            // then finds nothing and throws NoSuchMethodException.
            this.targetClass = this.target != null ? this.target.getClass() : null;
        }

        public Object invoke() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            // The method is resolved from the current paramTypes list. As constructed, both lists
            // are empty, so the call resolves to a method with no arguments.
            Class<?>[] typeArray = new Class[this.paramTypes.size()];
            Class<?>[] types = (Class[]) this.paramTypes.toArray(typeArray);
            Method method = findMethod(this.targetClass, this.methodName, types);
            if (this.accessible) {
                method.setAccessible(true);
            }
            Object[] argValues = this.args.toArray();
            return this.staticCall ? method.invoke(null, argValues) : method.invoke(this.target, argValues);
        }

        public MethodInvoker makeAccessible() {
            this.accessible = true;
            return this;
        }

        /**
         * Switches to a static call on the named class; Class.forName throws
         * ClassNotFoundException if the class cannot be loaded.
         */
        public MethodInvoker withClassName(String className) throws ClassNotFoundException {
            Preconditions.checkNotNull(className);
            this.staticCall = true;
            this.targetClass = Class.forName(className);
            return this;
        }

    }


    // getDeclaredMethod also finds non-public methods but only on the exact class, so the loop
    // climbs the superclasses. Example: a method declared on a parent fails on the child, then is
    // returned on the next pass. After the top class, getSuperclass gives null and a
    // NoSuchMethodException with no message is thrown.
    public static Method findMethod(Class<?> cls, String methodName, Class<?>... clsArr) throws NoSuchMethodException {
        Preconditions.checkNotNull(methodName);
        Preconditions.checkNotNull(clsArr);
        while (cls != null) {
            try {
                return cls.getDeclaredMethod(methodName, clsArr);
            } catch (NoSuchMethodException e) {
                cls = cls.getSuperclass();
            }
        }
        throw new NoSuchMethodException();
    }
}
