/*
 * Builds the DynamicMBean wrapper for an object. It takes the object's class from
 * ClassUtils.getTargetClass and asks a DynamicMBeanResourceFinder for the description, attributes,
 * operations and notifications. It adds the class's constructors and fills a DynamicMBeanSupport
 * with the resulting MBeanInfo plus name-keyed lookup maps. Results are cached per class inside
 * this director instance, so a later object of the same class reuses that metadata without calling
 * the finder.
 */
package org.quademex.jmx;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quademex.core.util.ClassUtils;

/**
 * <p> 类说明: DynamicMBean构造类，负责根据不同的ResouceFinder把不同的对象构造成MBean </p> 
 *
 */  
public class DynamicMBeanDirector {
    /** 输出日志 */
    private static final Log logger = LogFactory.getLog(DynamicMBeanDirector.class);

    /** 利用一个MAP保存BEAN相关属性的信息，以便相同类的对象可以读取到公共属性 */
    private final Map<Class,RequiredDynamicMBean> mbeanCache = new WeakHashMap<Class,RequiredDynamicMBean>(5,50);

    /**
     * <p> 描述： 根据targetRef并使用对应ResourceFinder构建MBean</p>
     */  
    public RequiredDynamicMBean buildDynamicMBeanInfo(Object targetRef, DynamicMBeanResourceFinder finder) {
        if(targetRef == null){
            throw new IllegalArgumentException("要包装成DynamicMBean的对象不能为空");
        }

        // This class, not the reference itself, is what the cache is keyed on and what the finder
        // inspects.
        Class targetClass = ClassUtils.getTargetClass(targetRef);
        RequiredDynamicMBean dynamicMBean = new DynamicMBeanSupport(targetRef,targetClass);     

        //如果已经存在一个相同类的MBeanInfo,就使用这个MBeanInfo，而不需要重新生成
        RequiredDynamicMBean cached = mbeanCache.get(targetClass);
        if(cached != null){
            // The new wrapper points at the same MBeanInfo and map objects as the cached one and
            // differs only in its target reference, so a change to these maps affects every
            // wrapper of the class.
            dynamicMBean.mBeanInfo = cached.mBeanInfo;
            dynamicMBean.attributeMap = cached.attributeMap;
            dynamicMBean.operationMap = cached.operationMap;
            dynamicMBean.notificationMap = cached.notificationMap;
            if(logger.isTraceEnabled()){
                logger.trace("use cached MBeanInfo for bean class[" + targetClass + "]");
            }
            return dynamicMBean;
        }

        // A null finder is replaced only on a cache miss; on a hit no finder is consulted at all.
        if(finder == null) {
            finder = new XmlDynamicMBeanResourceFinder();
        }

        String description = finder.getMBeanDescription(targetClass);
        MBeanAttributeInfo[] attributes = finder.findManagedAttributes(targetClass);
        MBeanOperationInfo[] operations = finder.findManagedOperations(targetClass);
        MBeanNotificationInfo[] notifications = finder.findNotifications(targetClass);

        //查找所有的构造函数并转换为MBeanConstructorInfo
        Constructor[] cons = ClassUtils.findConstructors(targetClass);
        MBeanConstructorInfo[] constructors = new MBeanConstructorInfo[cons.length];
        for(int i=0; i<cons.length; i++){
            // Each constructor is described under its own name, which for a Java constructor is
            // the declaring class's fully qualified name.
            constructors[i] = new MBeanConstructorInfo(cons[i].getName(), cons[i]);
        }

        //构造一个MBeanInfo并设置MBean中的属性
        MBeanInfo mBeanInfo = new MBeanInfo(targetClass.getName(),description,
                attributes,constructors,operations,notifications);
        dynamicMBean.mBeanInfo = mBeanInfo;         

        Map<String,MBeanAttributeInfo> attributeMap = new HashMap<String,MBeanAttributeInfo>(attributes.length);
        for(MBeanAttributeInfo attr : attributes){
            // Attributes are keyed by name; if two share a name the later one overwrites the
            // earlier, and attribute reads and writes see only that one.
            attributeMap.put(attr.getName(),attr);
        }
        dynamicMBean.attributeMap = attributeMap;

        Map<String,MBeanOperationInfo> operationMap = new HashMap<String,MBeanOperationInfo>(operations.length);
        for(MBeanOperationInfo op : operations){
            // Operations are keyed by name alone, so overloaded operations collapse to the last
            // one found; invoke uses this map only to check that a name is configured.
            operationMap.put(op.getName(),op);
        }
        dynamicMBean.operationMap = operationMap;

        Map<String,MBeanNotificationInfo> notificationMap = new HashMap<String,MBeanNotificationInfo>(
                notifications.length);
        for(MBeanNotificationInfo notif : notifications){
            // Only the first notification type of each descriptor becomes its key, e.g. types
            // {"a.start","a.stop"} are stored under "a.start" alone.
            String key = notif.getNotifTypes()[0];
            notificationMap.put(key,notif);
        }
        dynamicMBean.notificationMap = notificationMap;         

        //把MBeanInfo放到缓存中
        mbeanCache.put(targetClass,dynamicMBean);
        if(logger.isTraceEnabled()){
            logger.trace("put class[" + targetClass + "] MBeanInfo into cache!");
        }
        return dynamicMBean;
    }

    @Override protected void finalize() throws Throwable{
        mbeanCache.clear(); 
    }
}
