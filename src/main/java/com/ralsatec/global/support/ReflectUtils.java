/*
 * Static helpers that call a method by name through reflection, either on an instance or on a
 * class found by name, making the method accessible first. Every helper catches any exception,
 * prints its stack trace and returns null. A null result can therefore mean a failure, a void
 * method, or a method that returned null.
 */
package com.ralsatec.global.support;

import android.text.TextUtils;

import com.ralsatec.global.business.BusinessHelper;

import java.lang.reflect.Method;

public class ReflectUtils {
    /**
     * Searches only methods declared on the target's own runtime class, not inherited ones.
     * Parameter types come from each argument's exact runtime class, so a method declared with a
     * primitive, interface or supertype parameter is not matched. A null args array means a
     * no-argument lookup.
     */
    public static Object invokeInstanceMethod(Object target, String methodName, Object[] args) {
        Object result = null;
        if (target != null) {
            if (!TextUtils.isEmpty(methodName)) {
                Class<?> targetClass = target.getClass();
                try {
                    Class<?>[] paramTypes = null;
                    if (args != null) {
                        // Parameter types are taken from the runtime classes of the arguments.
                        Class<?>[] argTypes = new Class[args.length];
                        int i = 0;
                        while (i < args.length) {
                            argTypes[i] = args[i].getClass();
                            i++;
                        }
                        paramTypes = argTypes;
                    }
                    Method method = targetClass.getDeclaredMethod(methodName, paramTypes);
                    method.setAccessible(true);
                    result = method.invoke(target, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static Object invokeInstanceMethodWithTypes(Object target, String methodName, Object[] args, Class<?>[] paramTypes) {
        Object result = null;
        if (target != null) {
            if (!TextUtils.isEmpty(methodName)) {
                try {
                    Class<?> targetClass = target.getClass();
                    // Explicit paramTypes allow matching primitive or supertype parameters that
                    // the runtime-class lookup above cannot.
                    Method method = targetClass.getDeclaredMethod(methodName, paramTypes);
                    method.setAccessible(true);
                    result = method.invoke(target, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static Object invokeStaticMethod(String className, String methodName, Object[] args, Class<?>... paramTypes) {
        Object result = null;
        if (className != null) {
            if (!TextUtils.isEmpty(methodName)) {
                try {
                    // getMethod finds only public methods, inherited ones included. Invoking with
                    // a null target works only for static methods.
                    Method method = Class.forName(className).getMethod(methodName, paramTypes);
                    method.setAccessible(true);
                    result = method.invoke(null, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    // Resolves the class by its primary name, falling back to the second name.
    public static Object invokeStaticMethodFromLoader(String className, String fallbackClassName, String methodName, Object[] args, Class<?>... paramTypes) {
        try {
            // If neither class name resolves, the rethrown ClassNotFoundException is caught below
            // and null is returned.
            Method method = BusinessHelper.forNameOrFallback(className, fallbackClassName).getMethod(methodName, paramTypes);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
