/*
 * Process-wide registry that puts beans into one configured MBeanServer and remembers what it
 * registered so it can remove them later. A bean that already looks like an MBean is registered as
 * is; any other bean is wrapped through DynamicMBeanDirector using a fresh instance of the
 * currently chosen resource finder class. Beans without an explicit ObjectName get a generated one
 * built from the package, the simple class name and a per-class counter. setMbeanServer must be
 * called before any register or unregister call, since those synchronize on the server object.
 */
package org.quademex.jmx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.management.DynamicMBean;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.OpenMBeanInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quademex.core.util.ClassUtils;

/**
 * <p> 类说明: 默认导出bean到JMX MBeanServer
 *  <li>1. 注册MBean到MBeanServer
 *  <li>2. 卸载所有JMX中的MBean 
 */ 
public class MBeanExporter {
	/** 输出调试日志 */
	private final static Log logger = LogFactory.getLog(MBeanExporter.class);
	/** 构造唯一实例 */
	private static MBeanExporter instance = new MBeanExporter();
	/** 
	 * dynamicMBean generated finder class
	 * default use XmlDynamicMBeanResourceFinder
	 */
	private Class<? extends DynamicMBeanResourceFinder> dynamicMBeanResourceFinderClass;
	/** 默认mBeanServer */
	private MBeanServer mbeanServer;
	/** 如果没有明确指定ObjectName，就需要通过这个Map中的计数器来生成一个默认的名称 */
	private  Map<Class,Integer> objectCountMap = new HashMap<Class,Integer>();
	/** 保存所有注册bean的ObjectName，用来在卸载时使用 */
	private List<ObjectName> registeredBeans = new LinkedList<ObjectName>();
	
	/**
	 * 初始化时要注册的bean，key为ObjectName字符串
	 */
	private Map<String, Object> initializingExportBeans;
	
	/**
	 * <p> 描述：获取MBeanExporter唯一实例</p>
	 * @return MBeanExporter实例
	 */  
	public static MBeanExporter getInstance(){
		return instance;
	}
    /**
	 * <p> 描述：private构造方法</p>
	 */  
	private MBeanExporter() {
		// XML-descriptor discovery stays the default until exportAllMethodProperty or the setter
		// changes it.
		dynamicMBeanResourceFinderClass = XmlDynamicMBeanResourceFinder.class;
	}
	
    /**
     * 
     * <p> 描述：导出bean metaObject到JMX MBeanServer</p>
     * @return ObjectName
     */  
	public ObjectName registerBean(Object bean,String name){
		ObjectName objectName = null;
		try {
			// A malformed name is ignored and leaves objectName null, so the bean is registered
			// under a generated default name instead of failing.
			objectName = new ObjectName(name);
		}catch (MalformedObjectNameException ignore) {
		}
		return registerBean(bean,objectName);
	}
	
	/**
	 * <p> 描述：把bean注册到默认的mBeanServer中</p>
	 * @param bean: 要注册到MBeanServer的MBean
	 * @param objectName: 要注册的MBean的ObjectName标识
	 * @return 注册时使用的objectName
	 */  
	public ObjectName registerBean(Object bean,ObjectName objectName) {
		if(bean == null) {
			throw new IllegalArgumentException("要注册成Jmx的MBean不能为null");
		}
		Class beanClass = bean.getClass();
		if(objectName == null){
			objectName = getDefaultObjectName(beanClass);
		}
		// Locking on the server makes the isRegistered check and the registration one step against
		// other callers of this class; a null server throws NullPointerException here.
		synchronized(mbeanServer) {
			if(mbeanServer.isRegistered(objectName)){ //mbean已经注册
				if(logger.isErrorEnabled()){
					logger.error("ObjectName[" +objectName+"] already registed");
				}
				// A name already in use is logged, but that name is returned as if registration
				// succeeded; this bean is neither registered nor added to registeredBeans.
				return objectName;
			}
			
			try {
				if(isMBean(beanClass)){
					mbeanServer.registerMBean(bean,objectName);
				
				}else{
					DynamicMBean mbean = adaptDynamicMBean(bean);
					mbeanServer.registerMBean(mbean,objectName);
				}

				//注册成功，保存到注册列表中，以便销毁时处理
				registeredBeans.add(objectName);
				if(logger.isDebugEnabled()) {
					logger.debug("registerBean completed! objectName = "+objectName);
				}
			} catch(Exception e) {
				if(logger.isErrorEnabled()) {
					logger.error("registerBean error",e);
				}
				// A failed registration returns null.
				return null;
			}           
			return objectName;
		}
	}
	
	/**
	 * 
	 * <p> 描述：从mBeanServer中卸载指定的MBean</p>
	 */  
	public void unregisterMBean(ObjectName objectName){
		// Names not tracked in registeredBeans are unregistered too, and the list is not updated,
		// so a later unregisterAllMBean skips them through isRegistered.
		synchronized(mbeanServer) {
			if(mbeanServer.isRegistered(objectName)){
				try {
					mbeanServer.unregisterMBean(objectName);
				} catch(Exception e) {
					if(logger.isWarnEnabled()) {
						logger.warn("unregisterMBean["+objectName+"] error!",e);
					}
				}
			}
		}
	}
	
	/**
	 * 
	 * <p> 描述：卸载所有通过本类注册的MBean</p>
	 */  
	public void unregisterAllMBean(){
		synchronized(mbeanServer)  {
			// Entries are never removed, so repeated calls are harmless: names already gone fail
			// the isRegistered check, and a failure on one name is logged without stopping the
			// rest.
			for(ObjectName objectName : registeredBeans){
				if(mbeanServer.isRegistered(objectName)){
					try {
						mbeanServer.unregisterMBean(objectName);
					} catch(Exception e) {                      
						if(logger.isWarnEnabled()) {
							logger.warn("unregisterMBean["+objectName+"] error!"+e.getMessage());
						}
					}
				}
			}
		}
	}
	
	/**
	 * 
	 * <p> 描述：注册initializingExportBeans中的所有bean</p>
	 */  
	public void initialize(){
		if(initializingExportBeans != null) {
			for(Iterator<Map.Entry<String,Object>> iterator = initializingExportBeans.entrySet().iterator();iterator.hasNext();) {
				Map.Entry<String,Object> entry = iterator.next();
				String name = entry.getKey();
				Object bean = entry.getValue();

				// Each key is parsed as an ObjectName, and through the String overload a malformed
				// key falls back to a generated name.
				registerBean(bean, name);
			}
		}
	}
	
	/**
	 * 
	 * <p> 描述：卸载所有已注册的MBean</p>
	 */  
	public void destroy(){
		unregisterAllMBean();
	}
	
	/**
	 * <p> 描述： 根据类名称生成一个ObjectName</p>
	 * @return ObjectName
	 */  
	private ObjectName getDefaultObjectName(Class clazz) {
		//通过计数器获得一个顺序的编号
		Integer count;
		synchronized(objectCountMap) {
			count = objectCountMap.get(clazz);
			if(count == null){
				count = 0;
			}else{
				// The counter starts at 0 for a class's first unnamed bean and grows by one per
				// request, e.g. class org.example.Cache yields org.example:name=Cache[0], then
				// Cache[1].
				count++;
			}
			objectCountMap.put(clazz, count);
		}
		
		//生成默认的ObjectName类型，域名使用类所在的包名，节点为类名+计数器
		String domain = clazz.getPackage().getName();
		String name = String.format("%s[%d]", clazz.getSimpleName(),count);
		
		try {
			return new ObjectName(domain+":name="+name);
		}catch(MalformedObjectNameException e) {
			if(logger.isErrorEnabled()) {
				logger.error("create ObjectName error",e);
			}
			throw new  RuntimeException(e);
		}
	}
	
	/**
	 * <p> 描述：DynamicMBeanDirector动态构造MBean</p>
	 * @return MBean Instance实例
	 */  
	private DynamicMBean adaptDynamicMBean(Object bean){	
		// A new director and a new finder are created on each call, so the director's per-class
		// cache does not carry over between registrations.
		return new DynamicMBeanDirector().buildDynamicMBeanInfo(
				bean,(DynamicMBeanResourceFinder)ClassUtils.newInstance(
						dynamicMBeanResourceFinderClass));
	}

	/**
	 * <p> 描述：根据实现的接口是否为MBean</p>
	 * @return true: 是MBean,false：非MBean
	 */   
	public static boolean isMBean(Class beanClass){
		if(beanClass == null) return false;

		  //被调用的bean对象已经实现了DynamicMBean接口
		if(ClassUtils.findImplementedInterface(beanClass,DynamicMBean.class) != null){
			return true;
		}
		// 如果实现接口javax.management.openmbean.OpenMBeanInfo 也是MBean
		if(ClassUtils.findImplementedInterface(beanClass,OpenMBeanInfo.class) != null){
			return true;
		}
		
		//检查是否实现了按Standard MBean命名规则的接口（类名+MBean）
		String standardMBeanInterfaceName = beanClass.getName() + "MBean";
		if(ClassUtils.findImplementedInterface(beanClass,standardMBeanInterfaceName) != null){
			return true;
		}

		return false;
	}
	
	/**
	 * <p> 描述：getter方法</p>
	 * @return DynamicMBeanResourceFinder的实现类
	 */  
	synchronized
	public Class<? extends DynamicMBeanResourceFinder> getDynamicMBeanResourceFinderClass() {
		return dynamicMBeanResourceFinderClass;
	}

	/**
	 * <p> 描述：setter方法</p>
	 */  
	synchronized
	public void setDynamicMBeanResourceFinderClass(
			Class<? extends DynamicMBeanResourceFinder> dynamicMBeanResourceFinderClass) {
		this.dynamicMBeanResourceFinderClass = dynamicMBeanResourceFinderClass;
	}

	/**
	 * <p> 描述：设置初始化时要注册的bean</p>
	 * @param initializingExportBeans the initializingExportBeans to set
	 */
	public void setInitializingExportBeans(
			Map<String, Object> initializingExportBeans) {
		this.initializingExportBeans = initializingExportBeans;
	}

	/**
	 * <p> 描述：导出所有的方法和属性对应的配置</p>
	 */  
	public void exportAllMethodProperty(){
		// Only beans registered afterwards are affected; wrappers already registered keep the
		// metadata they were built with.
		setDynamicMBeanResourceFinderClass(WholeDynamicMBeanResourceFinder.class);
	}
	
    /**
     * <p> 描述：使用XmlDynamicMBeanResourceFinder导出XML描述中的配置</p>
     */  
	public void exportXmlDescriptor(){
		setDynamicMBeanResourceFinderClass(XmlDynamicMBeanResourceFinder.class);
	}

	public MBeanServer getMbeanServer() {
		return mbeanServer;
	}

	public void setMbeanServer(MBeanServer mbeanServer) {
		this.mbeanServer = mbeanServer;
	}

	/**
	 * Returns the live counter map rather than a copy, so changes made by callers shift the
	 * generated name numbering.
	 */
	public Map<Class, Integer> getObjectCountMap() {
		return objectCountMap;
	}

	/**
	 * Returns the live list that unregisterAllMBean walks, so entries that callers add or remove
	 * change what gets unregistered.
	 */
	public List<ObjectName> getRegisteredBeans() {
		return registeredBeans;
	}
	
}
