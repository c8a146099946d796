/*
 * Reflection helpers. One calls a possibly private method declared on an object's own class and
 * rethrows what that method throws. The other calls a public static method by class name and only
 * logs on failure.
 */
package com.jalbeza.util;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Util {
    public static void invokeDeclaredMethod(Object object, String methodName, Class[] argTypes, Object[] args) throws Exception {
        // getDeclaredMethod searches only the runtime class itself, not its superclasses.
        Method method = object.getClass().getDeclaredMethod(methodName, argTypes);
        method.setAccessible(true);
        try {
            method.invoke(object, args);
        } catch (InvocationTargetException e) {
            // Unwraps so callers see the method's own exception; an Error cause leaves the wrapper
            // thrown.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** Logs, not throws, when the class or method is absent. */
    public static void invokeStaticMethod(String methodName, String className, Class[] argTypes, Object[] args) {
        try {
            Class.forName(className).getMethod(methodName, argTypes).invoke(null, args);
        } catch (Exception e) {
            Log.e("jalbeza", className + "." + methodName + ":" + e.getMessage(), e);
        }
    }
}
