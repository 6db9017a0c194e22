/*
 * Builds a JMX model for a bean class from an XML descriptor on the classpath, exposing only what
 * the descriptor lists. Every public method first calls findClassXmlResource, which parses the
 * descriptor into the shared document field. When no descriptor could be read, document stays null
 * and each method returns an empty array, an empty description or false. Attribute entries are
 * matched against the class's JavaBeans properties and operation entries against its methods, and
 * entries naming nothing found are logged and skipped. Notification entries are taken from the XML
 * as written.
 */
package org.quademex.jmx;

import java.beans.PropertyDescriptor;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.quademex.core.util.BeanAccessUtils;
import org.quademex.core.util.ClassUtils;
import org.quademex.core.util.ResourceUtils;
import org.quademex.core.util.TypeConverter;

public class XmlDynamicMBeanResourceFinder implements DynamicMBeanResourceFinder {

	private static Log logger = LogFactory.getLog(XmlDynamicMBeanResourceFinder.class);

	private static final String XmlFileEXT = ".mbean.xml";

	private static final String XmlFileFolder = "mbean";

	/**
	 * Parsed descriptor shared by all methods; it is null until a load succeeds, and stays null
	 * after a failed one.
	 */
	private Document document = null;

	/**
	 * Set before the load is tried, so loading happens at most once per instance. A failed load is
	 * not retried, and later calls with a different class still see the first class's document.
	 */
	private boolean loadflag = false;

	@Override
	public boolean isDetectible(Class beanClass) {
		// Detection depends only on whether a descriptor was parsed, not on what it contains; a
		// root with no entries still counts.
		findClassXmlResource(beanClass);
		return document != null;
	}

	@Override
	public String getMBeanDescription(Class beanClass) {
		findClassXmlResource(beanClass);
		if (document == null) {
			return "";
		}
		Element root = document.getRootElement();
		// Yields null when the root has no description attribute, whereas a missing document gives
		// the empty string.
		return root.attributeValue("description");
	}

	@Override
	public MBeanAttributeInfo[] findManagedAttributes(Class beanClass) {
		findClassXmlResource(beanClass);
		if (document == null) {
			return new MBeanAttributeInfo[0];
		}
		Element root = document.getRootElement();
		Iterator<Element> it = root.elementIterator("attribute");
		Map<String, PropertyDescriptor> allProperties = BeanAccessUtils.getPropertyDescriptors(beanClass);
		List<MBeanAttributeInfo> result = new ArrayList<MBeanAttributeInfo>();
		while (it.hasNext()) {
			Element element = it.next();
			String name = element.attributeValue("name");
			String description = element.attributeValue("description");
			// Both flags start from the XML, with true as the given default, and are narrowed
			// below by what the property actually offers.
			boolean readable = TypeConverter.toBoolean(element.attributeValue("readable"), true);
			boolean writable = TypeConverter.toBoolean(element.attributeValue("writable"), true);
			boolean isIs = false;
			if ((name == null) || name.length() == 0) {
				continue;
			}
			if ((description == null) || description.length() == 0) {
				description = name;
			}
			PropertyDescriptor propDesc = allProperties.get(name);
			// A null property type marks an indexed-only property, which is treated the same as a
			// missing one.
			if ((propDesc == null) || (propDesc.getPropertyType() == null)) {
				if (logger.isErrorEnabled()) {
					logger.error(String.format("attribute [%s] not found on class [%s]!", name, beanClass));
				}
				continue;
			}
			Method getter = propDesc.getReadMethod();
			Method setter = propDesc.getWriteMethod();

			Class returnType = propDesc.getPropertyType();
			String type = returnType.getName();
			// The XML can only remove access: writable set to true on a property without a setter
			// still yields a read-only attribute.
			readable = readable && (getter != null);
			writable = writable && (setter != null);
			// readable is narrowed first, so getter is non-null whenever its name is read here.
			isIs = readable && getter.getName().startsWith("is")
					&& (returnType.equals(Boolean.TYPE) || returnType.equals(Boolean.class));
			MBeanAttributeInfo attrInfo = new MBeanAttributeInfo(name, type, description, readable, writable, isIs);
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
		findClassXmlResource(beanClass);
		if (document == null) {
			return new MBeanOperationInfo[0];
		}
		Element root = document.getRootElement();
		Iterator<Element> it = root.elementIterator("operation");
		List<MBeanOperationInfo> result = new ArrayList<MBeanOperationInfo>();

		while (it.hasNext()) {
			Element element = it.next();
			String name = element.attributeValue("name");
			String description = element.attributeValue("description");
			if ((name == null) || name.length() == 0) {
				continue;
			}
			// The lookup key joins the class name and the XML name, for example com.example.Cache
			// plus clear gives com.example.Cache.clear; any exception from the lookup skips the
			// entry.
			String fullOperationName = String.format("%s.%s", beanClass.getName(), name);
			Method method;
			try {
				method = ClassUtils.findMethod(fullOperationName);
			} catch (Exception e) {
				if (logger.isErrorEnabled()) {
					logger.error("operation [" + fullOperationName + "] is not found!");
				}
				continue;
			}
			String operationName = method.getName();
			// An empty description falls back to the resolved method's name.
			if ((description == null) || description.length() == 0) {
				description = operationName;
			}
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
		findClassXmlResource(beanClass);
		if (document == null) {
			return new MBeanNotificationInfo[0];
		}
		Element root = document.getRootElement();
		List<MBeanNotificationInfo> result = new ArrayList<MBeanNotificationInfo>();

		Iterator<Element> it = root.elementIterator("notification");
		while (it.hasNext()) {
			Element element = it.next();
			String name = element.attributeValue("name");
			// The types attribute becomes one notification type, so a value such as a.b,c.d stays
			// a single string and is not split.
			String types = element.attributeValue("types");
			String description = element.attributeValue("description");
			if ((name == null) || name.length() == 0) {
				if (logger.isWarnEnabled()) {
					logger.warn(String.format("notification name is empty [%s]!", beanClass));
				}
				continue;
			}
			if ((types == null) || types.length() == 0) {
				if (logger.isWarnEnabled()) {
					logger.warn(String.format("notification types is empty [%s]!", beanClass));
				}
				continue;
			}
			if ((description == null) || description.length() == 0) {
				description = name;
			}
			MBeanNotificationInfo notificationInfo = new MBeanNotificationInfo(new String[] { types }, name,
					description);
			result.add(notificationInfo);
			if (logger.isTraceEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append("found MBean notification for Class [").append(beanClass).append("]: ");
				sb.append("name = ").append(name).append(", ");
				sb.append("type = ").append(types).append(", ");
				sb.append("description = ").append(description);
				logger.trace(sb.toString());
			}
		}
		return result.toArray(new MBeanNotificationInfo[result.size()]);
	}

	private void findClassXmlResource(Class beanClass) {
		if (loadflag) {
			return;
		}
		loadflag = true;
		String name = beanClass.getName();
		InputStream in = null;
		String resource = null;
		// Three locations are tried in turn, each only when the previous lookup throws
		// NullPointerException; for org.example.Foo they are org/example/Foo.mbean.xml,
		// mbean/org.example.Foo.mbean.xml and org.example.Foo.mbean.xml.
		try {
			resource = name.replace('.', '/') + XmlFileEXT;
			in = ResourceUtils.getResourceAsStream(resource, beanClass);
		} catch (NullPointerException ignore) {
			try {
				resource = String.format("%s/%s%s", XmlFileFolder, name, XmlFileEXT);
				in = ResourceUtils.getResourceAsStream(resource, beanClass);
			} catch (NullPointerException ignore2) {
				try {
					resource = name + XmlFileEXT;
					in = ResourceUtils.getResourceAsStream(resource, beanClass);
				} catch (NullPointerException ignore3) {
					// When all three lookups fail, document stays null and every method behaves as
					// if no descriptor exists.
					if (logger.isWarnEnabled()) {
						logger.warn(String.format("can not find %s for %s", XmlFileEXT, name));
					}
					return;
				}
			}
		}
		try {
			SAXReader reader = new SAXReader();
			// do not resolve external entities or DTDs
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = reader.read(in);
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("read " + resource + " error ", e);
			}
			return;
		} finally {
			ResourceUtils.closeResource(in);
		}
	}

}
