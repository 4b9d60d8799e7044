package app.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Access to hidden platform fields and methods. Failures (no such member, access refused, an
 * exception in the call) are thrown as RuntimeException, with the call's own exception as cause.
 */
public final class Reflection {

	/**
	 * The value of a field declared in the object's class or one of its superclasses, private ones
	 * included.
	 */
	public static Object getFieldValue(Object target, String name) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException("No field " + name + " in " + target.getClass().getName());
	}

	/**
	 * Calls a static method of a class by name, choosing the method by name and argument count.
	 */
	public static Object invokeStaticByNameArgs(String className, String methodName, Object[] args) {
		try {
			Class<?> c = Class.forName(className);
			return invoke(findByArgCount(c.getMethods(), methodName, args.length), null, args);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static Object invokeStaticByName(String className, String methodName, Class<?>[] types, Object[] args) {
		try {
			Method method = Class.forName(className).getMethod(methodName, types);
			return invoke(method, null, args);
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Calls a public method of the object chosen by name and argument count.
	 */
	public static Object callMethod(Object target, String methodName, Object[] args) {
		return invoke(findByArgCount(target.getClass().getMethods(), methodName, args.length), target, args);
	}

	/**
	 * Calls a public method with the given parameter types; null types and args stand for none.
	 */
	public static Object invokeMethod(Object target, String methodName, Class<?>[] types, Object[] args) {
		try {
			Method method = target.getClass().getMethod(methodName, types != null ? types : new Class<?>[0]);
			return invoke(method, target, args != null ? args : new Object[0]);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Calls a method declared in the object's class or a superclass, private ones included.
	 */
	public static Object invokeMethodInHierarchy(Object target, String methodName, Class<?>[] types, Object... args) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Method method = c.getDeclaredMethod(methodName, types);
				method.setAccessible(true);
				return invoke(method, target, args);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new RuntimeException("No method " + methodName + " in " + target.getClass().getName());
	}

	private static Method findByArgCount(Method[] methods, String name, int count) {
		for (Method m : methods) {
			if (m.getName().equals(name) && m.getParameterTypes().length == count) {
				return m;
			}
		}
		throw new RuntimeException("No method " + name + " with " + count + " arguments");
	}

	private static Object invoke(Method method, Object target, Object[] args) {
		try {
			return method.invoke(target, args);
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}
}
