package org.quademex.core.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Reflection helpers: classes by name (primitive names included), public methods and
 * constructors, implemented interfaces.
 */
public class ClassUtils {

	/**
	 * Class.forName does not find primitive names such as "int", so they are kept here by name.
	 */
	private static final Map<String, Class> primitiveClasses = new HashMap<String, Class>();

	static {
		Class[] primitives = { boolean.class, byte.class, char.class, short.class, int.class, long.class,
				float.class, double.class, void.class };
		for (Class primitive : primitives) {
			primitiveClasses.put(primitive.getName(), primitive);
		}
	}

	/**
	 * @return the runtime class of the object
	 */
	public static Class getTargetClass(Object target) {
		return target.getClass();
	}

	/**
	 * @return the public constructors of the class
	 */
	public static Constructor[] findConstructors(Class clazz) {
		return clazz.getConstructors();
	}

	/**
	 * @throws IllegalArgumentException when there is no such class
	 */
	public static Class findClass(String className) {
		// Primitives come first because Class.forName("int") throws; "int" gives int.class and
		// "void" gives void.class.
		Class primitive = primitiveClasses.get(className);
		if (primitive != null) {
			return primitive;
		}
		try {
			// Class.forName uses this class's loader and initializes the class it loads.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("class [" + className + "] not found", e);
		}
	}

	/**
	 * One unknown name fails the whole call; an empty array gives an empty array.
	 */
	public static Class[] findClass(String[] classNames) {
		Class[] classes = new Class[classNames.length];
		for (int i = 0; i < classNames.length; i++) {
			classes[i] = findClass(classNames[i]);
		}
		return classes;
	}

	/**
	 * @return the public method, inherited ones included
	 * @throws IllegalArgumentException when there is no such method
	 */
	public static Method findMethod(Class clazz, String methodName, Class[] parameterTypes) {
		try {
			return clazz.getMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("method [" + clazz.getName() + "." + methodName + "] not found", e);
		}
	}

	/**
	 * @param fullMethodName "pkg.Class.method"
	 * @return the class's public method of that name
	 * @throws IllegalArgumentException when there is no such class or method
	 */
	public static Method findMethod(String fullMethodName) {
		// The name must hold a dot: "pkg.Class.method" splits at the last one into class
		// "pkg.Class" and method "method".
		int dot = fullMethodName.lastIndexOf('.');
		String methodName = fullMethodName.substring(dot + 1);
		// Parameters are not compared, so an overloaded name returns whichever match getMethods()
		// lists first, and that order is not specified.
		for (Method method : findClass(fullMethodName.substring(0, dot)).getMethods()) {
			if (method.getName().equals(methodName)) {
				return method;
			}
		}
		throw new IllegalArgumentException("method [" + fullMethodName + "] not found");
	}

	/**
	 * @throws IllegalArgumentException when the class can not be instantiated
	 */
	public static Object newInstance(Class clazz) {
		try {
			// Needs an accessible no-argument constructor; an exception thrown by the constructor
			// also ends up as IllegalArgumentException.
			return clazz.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("can not instantiate [" + clazz.getName() + "]", e);
		}
	}

	/**
	 * @return the interface that the class, a superclass or one of their interfaces extends, else null
	 */
	public static Class findImplementedInterface(Class clazz, Class interfaceClass) {
		return findImplementedInterface(clazz, interfaceClass.getName());
	}

	public static Class findImplementedInterface(Class clazz, String interfaceName) {
		// Compares names, not Class objects, so an interface of that name from another class
		// loader matches too; search is depth first and the first hit wins.
		for (Class current = clazz; current != null; current = current.getSuperclass()) {
			for (Class implemented : current.getInterfaces()) {
				if (implemented.getName().equals(interfaceName)) {
					return implemented;
				}
				// getInterfaces() on an interface gives the interfaces it extends, so this reaches
				// inherited super-interfaces.
				Class found = findImplementedInterface(implemented, interfaceName);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * @param fullMethodName "pkg.Class.method()"
	 * @param target the object to call, null for a static method
	 */
	public static Object invokeMethod(Object target, String fullMethodName, Object[] args)
			throws IllegalAccessException, InvocationTargetException {
		// Argument types in parentheses are dropped: "pkg.Class.method(int)" is looked up as
		// "pkg.Class.method" by name only.
		int parenthesis = fullMethodName.indexOf('(');
		if (parenthesis >= 0) {
			fullMethodName = fullMethodName.substring(0, parenthesis);
		}
		return findMethod(fullMethodName).invoke(target, args);
	}
}
