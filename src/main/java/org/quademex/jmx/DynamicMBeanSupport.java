/*
 * Implements the DynamicMBean calls on top of the metadata maps that the director fills in. Each
 * call first checks the name against the matching map, then finds the real method by reflection on
 * targetClass and invokes it on targetRef. Operations send a before and an after notification
 * around the call, and writes send an attribute-change notification carrying the old and new
 * value. Failed map lookups raise AttributeNotFoundException or MBeanException, while a failure
 * inside the reflective call is wrapped in ReflectionException.
 */
package org.quademex.jmx;

import java.lang.reflect.Method;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

import org.quademex.core.util.ClassUtils;
import org.quademex.core.util.StringUtils;

/**
 * <p> 类说明: DynamicMBean的默认实现，通过反射调用目标对象的方法和属性 </p> 
 *
 */ 
public class DynamicMBeanSupport extends RequiredDynamicMBean {
    /**
     * <p> 方法说明: 构造方法，主要目的是初始化父类中的数据 </p>
     * @param serviceRef: 要把包装成MBean的对象   
     * @param targetClass: serviceRef在运行时的真实类 
     */  
    public DynamicMBeanSupport(Object serviceRef, Class targetClass) {
        super(serviceRef, targetClass);     
    }

    /**
     * @see javax.management.DynamicMBean#invoke(java.lang.String, java.lang.Object[], java.lang.String[])
     */
    @Override
    public Object invoke(String actionName,Object [] args,String [] signature)
    throws MBeanException, ReflectionException {
        String fullActionName = String.format("%s.%s", targetRef, actionName);

        if(logger.isDebugEnabled()){
            String message = String.format("begin invoke method [%s.%s(%s)]",
                    targetRef,actionName,StringUtils.toString(args));
            logger.debug(message);
        }

        //如果在operationMap中找不到指定的方法信息，说明要调用的方法在operationMap中没有配置
        MBeanOperationInfo opInfo = operationMap.get(actionName);
        if(opInfo == null){
            throw new MBeanException(new RuntimeException("mothod [" + fullActionName + "] not config！"));
        }

        //根据signature生成parameterTypes
        Class[] parameterTypes = new Class[0];
        // A null or empty signature means a lookup for the no-argument method, whatever args
        // contains.
        if(signature != null && signature.length>0){
            parameterTypes = ClassUtils.findClass(signature);
        }

        try {       
            //根据action名称和参数得到对应的方法
            Method method = ClassUtils.findMethod(targetClass,actionName,parameterTypes);               
            //发出方法调用前的通知
            sendMethodNotification(BEFORE,actionName);                
            //调用对应的方法
            Object result = method.invoke(targetRef,args);              
            //发出方法调用后的通知
            sendMethodNotification(AFTER,actionName);
            return result;
        } catch (Exception e) {
            String message = String.format("invoke method [%s.%s(%s)] error!",targetRef,actionName,StringUtils.toString(args));
            if(logger.isErrorEnabled()){
                logger.error(message,e);
            }
            // Exceptions thrown by the target method arrive wrapped by reflection in
            // InvocationTargetException and are wrapped again here, so callers unwrap twice to
            // reach the original cause.
            throw new ReflectionException(e,message);
        }
    }

    /**
     * @see javax.management.DynamicMBean#getAttribute(java.lang.String)
     */
    @Override
    public Object getAttribute(String attributeName)
    throws AttributeNotFoundException, MBeanException, ReflectionException {        
        String fullAttributeName = String.format("%s.%s", targetRef, attributeName);       
        if(logger.isDebugEnabled()){
            logger.debug("invoke getAttribute [" + fullAttributeName+"]");
        }   
        
        //在attributeMap中找不到对应的AttributeInfo，说明属性不存在
        MBeanAttributeInfo attrInfo = attributeMap.get(attributeName);
        if(attrInfo == null){           
            throw new AttributeNotFoundException("Attribute [" + fullAttributeName + "] not found");
        }
                
        //如果不能读取get方法
        if(!attrInfo.isReadable()){ 
            throw new MBeanException(new RuntimeException("Attribute ["+fullAttributeName+"] is not readable"));
        }
        
        //get方法的名称
        String getterMethodName;
        // The getter name uses the JavaBeans prefixes: attribute "size" with isIs false becomes
        // "getSize", and attribute "running" with isIs true becomes "isRunning".
        if (attrInfo.isIs()) {
            getterMethodName = "is" + StringUtils.capitalFirstLetter(attributeName);
        } else {
            getterMethodName = "get" + StringUtils.capitalFirstLetter(attributeName);
        } 

        try {
            //查找对应get方法并调用得到返回值
            Method getterMethod = ClassUtils.findMethod(targetClass, getterMethodName, new Class[0]);               
            return getterMethod.invoke(targetRef);
        }catch(Exception e) {
            String message = "getAttribute [" + fullAttributeName + "] error!";
            if(logger.isErrorEnabled()){
                logger.error(message,e);
            }
            throw new ReflectionException(e,message);
        }
    }

    /**
     * @see javax.management.DynamicMBean#setAttribute(javax.management.Attribute)
     */
    @Override
    public void setAttribute(Attribute attribute)
    throws AttributeNotFoundException, MBeanException, ReflectionException {
        String attributeName = attribute.getName();
        Object attributeValue = attribute.getValue();
        String fullAttributeName = String.format("%s.%s", targetRef, attributeName);

        //输出set方法参数的调试信息
        if(logger.isDebugEnabled()){
            StringBuilder sb = new StringBuilder();
            sb.append("invoke setAttribute [").append(fullAttributeName).append("]\t");
            sb.append("value = ").append(attributeValue);
            logger.debug(sb.toString());
        }               

        //如果在attributeMap中找不到对应的名称，说明对应的属性不存在
        MBeanAttributeInfo attrInfo = attributeMap.get(attributeName);
        if(attrInfo == null){           
            throw new AttributeNotFoundException("Attribute [" + fullAttributeName + "] not found");
        }
                
        //如果不能写set方法
        if(!attrInfo.isWritable()){
            throw new MBeanException(new RuntimeException("Attribute ["+fullAttributeName+"] is not writable"));
        }
        
        //根据MBeanAttributeInfo的typeName找到参数类型对应的Class
        Class parameterType = ClassUtils.findClass(attrInfo.getType());                      
        try {
            //得到原来的值，用于属性修改通知；只写属性没有原值
            Object oldValue = attrInfo.isReadable() ? getAttribute(attributeName) : null;                
            
            //根据属性名称和参数得到对应的set方法
            String setterMethodName = "set" + StringUtils.capitalFirstLetter(attributeName);           
            // The setter is matched by "set" plus the capitalised name and exactly the class
            // resolved from the declared type, so attribute "size" needs setSize taking that one
            // class.
            Method setterMethod = ClassUtils.findMethod(targetClass, setterMethodName, new Class[]{parameterType});             
           
            //传入参数调用set方法
            setterMethod.invoke(targetRef,attributeValue);                              
            //发出属性修改的通知
            sendAttributeNotification(attributeName,oldValue,attributeValue);

        }catch(Exception e) {
            if(logger.isErrorEnabled()){
                logger.error("setAttribute [" + fullAttributeName+"] error!",e);
            }
            throw new ReflectionException(e);
        }
    }

}
