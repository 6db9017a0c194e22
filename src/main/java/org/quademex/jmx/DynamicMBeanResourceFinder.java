package org.quademex.jmx;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

/**
 * <p> 接口说明: DynamicMBean资源查找器接口，用来从Class查找相关的MBeanXXXInfo并生成DynamicMBean </p> 
 *
 */ 
public interface  DynamicMBeanResourceFinder {

    /**
     * <p> 描述： 从待生成MBean的Class查找出是否需要生成MBean</p>
     * @return true如果需要生成MBEAN,false不需要生成MBEAN
     */  
    boolean isDetectible(Class targetClass);

    /**
     * <p> 描述： 从待生成MBean的Class查找出MBean的描述</p>
     * @return MBean的描述
     */   
    String getMBeanDescription(Class targetClass);

    /**
     * <p> 描述： 从待生成MBean的Class查找出自定义属性并转换为MBeanAttributeInfo</p>
     * @return MBeanAttributeInfo []
     */  
    MBeanAttributeInfo[] findManagedAttributes(Class targetClass);

    /**
     * <p> 描述： 从待生成MBean的Class查找出自定义方法并转换为MBeanOperationInfo</p>
     * @return MBeanOperationInfo []
     */   
    MBeanOperationInfo[] findManagedOperations(Class targetClass);

    /**
     * <p> 描述： 从待生成MBean的Class查找出自定义事件并转换为MBeanNotificationInfo</p>
     * @return MBeanNotificationInfo []
     */   
    MBeanNotificationInfo[] findNotifications(Class targetClass);
}
