/*
 * Describes any bean class as a JMX model without extra metadata. Every class is accepted and its
 * class name serves as its description. Each JavaBeans property with a plain type becomes an
 * attribute, and each public method not declared by Object becomes an operation. Attributes come
 * from java.beans introspection and operations from reflection, built independently of each other,
 * so a getter such as getSize appears both as attribute size and as operation getSize. No
 * notifications are reported.
 */
package org.quademex.jmx;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WholeDynamicMBeanResourceFinder implements DynamicMBeanResourceFinder {

	private static Log logger = LogFactory.getLog(WholeDynamicMBeanResourceFinder.class);

	@Override
	public boolean isDetectible(Class beanClass) {
		return true;
	}

	@Override
	public String getMBeanDescription(Class beanClass) {
		return beanClass.getName();
	}

	@Override
	public MBeanAttributeInfo[] findManagedAttributes(Class beanClass) {
		PropertyDescriptor[] props = null;
		try {
			props = Introspector.getBeanInfo(beanClass).getPropertyDescriptors();
		} catch (Exception ex) {
			logger.error("get bean info failed", ex);
			return new MBeanAttributeInfo[0];
		}
		List<MBeanAttributeInfo> result = new ArrayList<MBeanAttributeInfo>();
		// Introspector.getBeanInfo is given no stop class, so the inherited getClass produces a
		// read-only attribute named class of type java.lang.Class.
		for (PropertyDescriptor prop : props) {
			String name = prop.getName();
			// An indexed-only property has no type and no plain getter or setter, so it is skipped.
			Class propType = prop.getPropertyType();
			if (propType == null) {
				continue;
			}
			String type = propType.getName();
			String description = name;
			Method getter = prop.getReadMethod();
			Method setter = prop.getWriteMethod();
			boolean readable = (getter != null);
			boolean writable = (setter != null);
			// isIs needs both an is-prefixed getter and a boolean type: isActive() returning
			// boolean gives true, and getActive() returning boolean gives false.
			boolean isIs = (getter != null) && getter.getName().startsWith("is")
					&& (propType.equals(Boolean.TYPE) || propType.equals(Boolean.class));

			MBeanAttributeInfo attrInfo = new MBeanAttributeInfo(name, type, description, 
					readable, writable, isIs);
			result.add(attrInfo);

			if (logger.isTraceEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append("find MBean attribute for Class [").append(beanClass).append("]: ");
				sb.append("name = ").append(name).append(", ");
				sb.append("type = ").append(type).append(", ");
				sb.append("description = ").append(description).append(", ");
				sb.append("readable = ").append(readable).append(", ");
				sb.append("writable = ").append(writable).append(", ");
				sb.append("is = ").append(isIs);
				logger.trace(sb.toString());
			}
		}
		return result.toArray(new MBeanAttributeInfo[result.size()]);
	}

	@Override
	public MBeanOperationInfo[] findManagedOperations(Class beanClass) {
		// getMethods returns only public methods, inherited ones included, and overloads each
		// produce their own entry under the same name.
		Method[] methods = beanClass.getMethods();
		List<MBeanOperationInfo> result = new ArrayList<MBeanOperationInfo>();

		for (Method method : methods) {
			// Skipping Object's methods keeps toString, hashCode, wait and the like off the list,
			// while an override declared in the bean class is kept.
			if (method.getDeclaringClass() == Object.class) {
				continue;
			}
			String name = method.getName();
			String description = name;
			MBeanOperationInfo opInfo = new MBeanOperationInfo(description, method);
			result.add(opInfo);
			if (logger.isTraceEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append("found MBean operation for Class [").append(beanClass).append("]: ");
				sb.append("name = ").append(name).append(", ");
				sb.append("description = ").append(description);
				logger.trace(sb.toString());
			}
		}
		return result.toArray(new MBeanOperationInfo[result.size()]);
	}

	@Override
	public MBeanNotificationInfo[] findNotifications(Class beanClass) {
		return new MBeanNotificationInfo[0];
	}
}
