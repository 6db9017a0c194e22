/*
 * Maps every JavaBeans property that Introspector reports for a class to its descriptor, keyed by
 * property name, and turns the checked IntrospectionException into an unchecked
 * IllegalArgumentException that keeps the cause.
 */
package org.quademex.core.util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;

public class BeanAccessUtils {

	/**
	 * @return the bean's properties by name
	 * @throws IllegalArgumentException when the class can not be introspected
	 */
	public static Map<String, PropertyDescriptor> getPropertyDescriptors(Class beanClass) {
		try {
			Map<String, PropertyDescriptor> result = new HashMap<String, PropertyDescriptor>();
			// getBeanInfo without a stop class also reports inherited properties, so the map
			// includes entries such as the class property from Object.getClass.
			for (PropertyDescriptor descriptor : Introspector.getBeanInfo(beanClass).getPropertyDescriptors()) {
				result.put(descriptor.getName(), descriptor);
			}
			return result;
		} catch (IntrospectionException e) {
			throw new IllegalArgumentException("can not introspect [" + beanClass.getName() + "]", e);
		}
	}
}
