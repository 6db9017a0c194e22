/*
 * Base for dynamic MBeans that also send notifications. A subclass fills mBeanInfo and the three
 * maps and implements the single-attribute and invoke methods. This class serves the MBeanInfo and
 * builds the bulk get and set on top of the single calls. It sends method and attribute-change
 * notifications only when a matching entry is declared in notificationMap.
 */
package org.quademex.jmx;

import java.util.Iterator;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class RequiredDynamicMBean extends NotificationBroadcasterSupport implements DynamicMBean
{
	protected final Log logger = LogFactory.getLog(getClass());

	public static final String BEFORE = "before";

	public static final String AFTER = "after";

	public static final String SET = "set";

	protected MBeanInfo mBeanInfo;

	protected Map<String, MBeanAttributeInfo> attributeMap;

	protected Map<String, MBeanOperationInfo> operationMap;

	/**
	 * Keyed type.name, e.g. before.start or set.count; a subclass must fill it before any
	 * notification is sent.
	 */
	protected Map<String, MBeanNotificationInfo> notificationMap;

	/**
	 * Stored for subclasses, which keep the wrapped object and its class here.
	 */
	protected Object targetRef;

	protected Class targetClass;

	public RequiredDynamicMBean(Object serviceRef, Class targetClass)
	{
		this.targetRef = serviceRef;
		this.targetClass = targetClass;
	}

	@Override
	public MBeanInfo getMBeanInfo()
	{
		return mBeanInfo;
	}

	@Override
	public AttributeList getAttributes(String[] attributeNames)
	{
		AttributeList resultList = new AttributeList();

		int len = attributeNames.length;

		// Each name is read separately; a failing one is logged and left out, so the result can be
		// shorter than the input.
		for(int i = 0; i < len; i++)
		{
			String name = attributeNames[i];

			try
			{
				Object value = getAttribute(name);
				Attribute attr = new Attribute(name, value);
				resultList.add(attr);
			}
			catch(Exception e)
			{
				if(logger.isErrorEnabled())
				{
					logger.error(String.format("get attribute [%s] error!", name), e);
				}
			}
		}

		return resultList;
	}

	@Override
	public AttributeList setAttributes(AttributeList attributes)
	{
		AttributeList resultList = new AttributeList();

		for(Iterator<?> iter = attributes.iterator(); iter.hasNext();)
		{
			Attribute attr = (Attribute) iter.next();

			try
			{
				// Only attributes that were set without error are echoed back in the result.
				setAttribute(attr);
				resultList.add(attr);
			}
			catch(Exception e)
			{
				if(logger.isErrorEnabled())
				{
					String message = String.format("set value [%s] to attribute [%s] error!", attr.getValue(),
							attr.getName());
					logger.error(message, e);
				}
			}
		}

		return resultList;
	}

	protected void sendMethodNotification(String type, String methodName)
	{
		// With BEFORE and start the key is before.start; with no map entry no notification is
		// sent.
		String key = String.format("%s.%s", type, methodName);
		MBeanNotificationInfo notifyInfo = notificationMap.get(key);

		if(notifyInfo != null)
		{
			String name = matchType(notifyInfo, key);
			long timeStamp = System.currentTimeMillis();
			// The current millisecond serves as both the sequence number and the time stamp.
			Notification notification = new Notification(name, this, timeStamp, timeStamp, notifyInfo.getDescription());
			sendNotification(notification);
		}
	}

	protected void sendAttributeNotification(String attributeName, Object oldValue, Object newValue)
	{
		String key = String.format("%s.%s", SET, attributeName);
		MBeanNotificationInfo notifyInfo = notificationMap.get(key);

		if(notifyInfo != null)
		{
			// The attribute must be in attributeMap whenever a set entry exists for it in
			// notificationMap.
			String attributeType = attributeMap.get(attributeName).getType();
			long timeStamp = System.currentTimeMillis();
			String messageText = String.format(
					"the value of attribute[%s] was changed!\n oldValue = [%s],\n newValue = [%s]", attributeName,
					String.valueOf(oldValue), String.valueOf(newValue));
			Notification notification = new AttributeChangeNotification(this, timeStamp, timeStamp, messageText,
					attributeName, attributeType, oldValue, newValue);
			sendNotification(notification);
		}
	}

	private static String matchType(MBeanNotificationInfo info, String match)
	{
		String[] types = info.getNotifTypes();
		int len = types.length;

		for(int i = 0; i < len; i++)
		{
			String type = types[i];

			// Returns the first declared type ending with the key, e.g. x.before.start for
			// before.start, and otherwise falls back to the first type of all.
			if(type.endsWith(match))
			{
				return type;
			}
		}

		return types[0];
	}
}
