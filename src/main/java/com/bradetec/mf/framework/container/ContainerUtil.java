/*
 * Sets up the class-loader hierarchy for a single container process, keeps a use-counted registry
 * of named application loaders, copies objects into another loader by serializing them and reading
 * them back, and deletes component entries from container configuration elements. createContainer
 * must run once, first. It builds a CommonLoader that defines only a fixed list of shared class
 * names, with an application URLClassLoader above it, and loads the container class there. The
 * createApplicationLoader overloads, getApplicationLoader, getApplicationLoaderName and
 * releaseApplicationLoader share m_loaders and m_loaderUsages, and they synchronize on the class.
 * LoaderInputStream lets deserialization resolve classes in a chosen loader.
 */
package com.bradetec.mf.framework.container;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.ITriggerDSContext;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.framework.manager.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public final class ContainerUtil
{
    private static final boolean DEBUG = false;

    /**
     * Set by the first createContainer call and never cleared, so any later call in the same
     * process throws IllegalStateException.
     */
    private static boolean m_isInstantiated = false;
    private static final String CONTAINER_CLASS_PROPERTY = "bradetec.mf.containerClass";
    private static final String DEFAULT_CONTAINER_CLASS = "com.bradetec.mf.jmx.Container";
    /**
     * Maps an application name to its Loader. m_loaderUsages maps the same name to a one-element
     * int array holding its use count. The two maps always gain and lose a name together, under
     * the class lock.
     */
    private static final HashMap m_loaders = new HashMap();
    private static final HashMap m_loaderUsages = new HashMap();
    
    /**
     * Passes a null component name, which selects the container's single-argument (String[])
     * constructor.
     */
    public static void createContainer(String[] args) throws Exception
    {
    	createContainer(args, null);
    }
    
    /**
     * Builds a fresh loader chain and creates the container by reflection inside it. The class
     * name comes from the bradetec.mf.containerClass system property, falling back to
     * DEFAULT_CONTAINER_CLASS.
     */
    public static void createContainer(String[] args, String componentConfigNameToStart) throws Exception
    {
        // The flag is set before any class loading or construction, so a container that fails to
        // load or construct still blocks a retry in this process.
        if (m_isInstantiated) {
            throw new IllegalStateException("Cannot instantiate multiple containers in this process");
        }
        m_isInstantiated = true;

        String containerClass = System.getProperty(CONTAINER_CLASS_PROPERTY, DEFAULT_CONTAINER_CLASS);

        // Grab the common application loader (CAL) - to be shared by all plugin components
        ClassLoader parentLoader = ContainerUtil.class.getClassLoader();
        // The same URL list feeds both the common and the application loader. When this class's
        // loader is not a URLClassLoader, the java.class.path entries split on the platform path
        // separator are used instead.
        URL[] urls = null;
    	if(parentLoader instanceof URLClassLoader) {
    		urls = ((URLClassLoader)parentLoader).getURLs();
    	}
    	else {
    		urls = getURLList(System.getProperty("java.class.path"), File.pathSeparator);
    	}
       	
    	// The common loader's parent is the parent of this class's loader, which bypasses it.
    	// Classes on the path are then reachable only through CommonLoader, for the shared names,
    	// and through the application loader for everything else.
    	CommonLoader commonLoader = new CommonLoader(urls, parentLoader.getParent());
    	// applicationLoader asks commonLoader first, so every shared interface resolves to the
    	// single copy defined in CommonLoader. Any other class on the path is defined by
    	// applicationLoader itself.
    	ClassLoader applicationLoader = new URLClassLoader(urls, commonLoader);
    	// Set before the container class is loaded, so the container and any code it runs on this
    	// thread look up classes through applicationLoader.
    	Thread.currentThread().setContextClassLoader(applicationLoader);
    	
        // Construct & start the container - ensure that it uses our classloader as its ctx classloader.
    	Class container = applicationLoader.loadClass(containerClass);
    	Object instance = null;
    	// A null component name selects the (String[]) constructor, otherwise (String[], String). The
    	// container class must declare the matching public constructor or getConstructor throws
    	// NoSuchMethodException.
    	if(componentConfigNameToStart==null)
    		instance = container.getConstructor(new Class[] {String[].class}).newInstance(new Object[]{args});
    	else
    		instance = container.getConstructor(new Class[] {String[].class, String.class}).newInstance(new Object[]{args, componentConfigNameToStart});
    }
    
    /**
     * The new Loader consults its parent first and searches its own URLs only after the parent
     * fails. Among its own URLs, the plugin entries split on ";" come first. For example,
     * pluginUrls "a.jar;b.jar" with parent URLs [c.jar] gives [a.jar, b.jar, c.jar].
     */
    static synchronized ClassLoader createApplicationLoader (String pluginUrls, URLClassLoader parent) throws Exception {
        // this method will create an application classloader and return it
        URL[] containerUrls = parent.getURLs();
        URL[] pluginUrlList = getURLList(pluginUrls, ";");
        URL[] urls = new URL[containerUrls.length + pluginUrlList.length];
        System.arraycopy(pluginUrlList, 0, urls, 0, pluginUrlList.length);
        System.arraycopy(containerUrls, 0, urls, pluginUrlList.length, containerUrls.length);
    	return new Loader(urls, parent);

    }
    
    /**
     * Reuses the loader registered under appName, appending any plugin URLs it lacks and adding
     * one to its count, or else creates a new loader with a count of 1. Each call needs a matching
     * releaseApplicationLoader before the name is dropped from the registry.
     */
    static synchronized ClassLoader createApplicationLoader (String appName, String pluginUrls, URLClassLoader parent) throws Exception {
        // this method will create an application classloader and save it in a map with a name - if the name already exists, it will just increment a counter on the use count
        ClassLoader appLoader = (ClassLoader)m_loaders.get(appName);
        if(appLoader != null) {
            // add any plugin URLs the existing loader does not have yet
            URL[] newUrls = getURLList(pluginUrls, ";");
            // Values in m_loaders come only from the other overload, which returns a Loader, so
            // the URLClassLoader cast and the Loader cast below hold.
            URL[] loadUrls = ((URLClassLoader)appLoader).getURLs();
            for(int i = 0; i < newUrls.length; ++i) {
                boolean found = false;
                for(int j = 0; j < loadUrls.length; ++j) {
                    // sameFile compares URLs without their fragment, so a plugin URL that differs
                    // only after '#' counts as already present and is not appended.
                    if(loadUrls[j].sameFile(newUrls[i])) {
                        found = true;
                        break;
                    }
                }
                if(!found) {
                	((Loader)appLoader).appendURL(newUrls[i]);
                }
            }
            
            // The array is changed in place, and the put stores the same array again. A count can
            // only be present here because both maps are filled together.
            int[] loadCount = (int[])m_loaderUsages.get(appName);
            loadCount[0] += 1;
            m_loaderUsages.put(appName, loadCount);
        }
        else {
        	// Calls the two-argument overload, which needs the same class lock. Java monitors are
        	// reentrant, so this call does not block.
        	appLoader = createApplicationLoader(pluginUrls, parent);
            m_loaders.put(appName, appLoader);
            m_loaderUsages.put(appName, new int[] {1});
        }
        
        return appLoader;
    }
    
    static synchronized ClassLoader getApplicationLoader (String appName) {
        return (ClassLoader)m_loaders.get(appName);
    }
    
    /**
     * Scans the registry and compares values by identity. It returns the name of the first entry
     * holding this exact loader, or null when the loader is not registered.
     */
    static synchronized String getApplicationLoaderName (ClassLoader loader) {
        Iterator iter = m_loaders.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            if(entry.getValue() == loader) {
                return (String)entry.getKey();
            }
        }
        return null;
    }
    
    /**
     * Lowers the count and removes both map entries once it drops below 1, or at once when appName
     * was never registered. For example, after two createApplicationLoader calls for "app", the
     * first release leaves a count of 1 and keeps the loader, and the second removes it.
     */
    static synchronized void releaseApplicationLoader (String appName) {
        int[] loadCount = (int[])m_loaderUsages.get(appName);
        if(loadCount != null) {
            loadCount[0] -= 1;
        }
        if(loadCount == null || loadCount[0] < 1) {
        	m_loaderUsages.remove(appName);
            m_loaders.remove(appName);
        }
        else {
            m_loaderUsages.put(appName, loadCount);
        }
    }
    
    /**
     * Null or empty input gives an empty array. StringTokenizer skips empty tokens between
     * adjacent separators.
     */
    private static URL[] getURLList(String list, String separator) throws Exception {
        if((list == null) || (list.length() == 0))
        {
            return new URL[0];
        }

        StringTokenizer tokenizer = new StringTokenizer(list, separator);
        // countTokens is taken before any token is consumed, so the array has exactly one slot per
        // token.
        URL result[] = new URL[tokenizer.countTokens()];
        
        for(int i = 0; i < result.length; ++i) {
            String url = tokenizer.nextToken();
            File file = new File(url);
            // A token naming an existing file or directory becomes a file URL. Anything else is
            // parsed as a URL, which throws MalformedURLException if the token has no known
            // protocol.
            result[i] = (file.exists()) ? file.toURL() : new URL(url);
        }
        
        return result;
    }

    /**
     * Resolves each class named in the stream through the loader given at construction. A null
     * loader falls back to ObjectInputStream's default resolution.
     */
    private static class LoaderInputStream extends ObjectInputStream {
        private ClassLoader loader;
        private LoaderInputStream(InputStream in, ClassLoader loader) throws IOException {
            super(in);
            this.loader = loader;
        }
        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // Class.forName, unlike loadClass, also resolves array classes such as "[Ljava.lang.String;"
            return (loader == null) ? super.resolveClass(desc) : Class.forName(desc.getName(), false, loader);
        }
    }

    /**
     * Makes a deep copy by serializing the object and reading it back through LoaderInputStream,
     * so the classes in the copy are defined through loader. If writing fails, for example on a
     * graph that is not Serializable, or reading fails, the original object is returned. A caller
     * therefore cannot tell from the result alone whether a copy was made.
     */
    public static Object transferObject(Object object, ClassLoader loader) {
        Object result = null;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bout);
            out.writeObject(object);
            out.flush();
        }
        catch(Exception ex) {
            return object;
        }
        try {
            ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
            ObjectInputStream in = new LoaderInputStream(bin, loader);
            result = in.readObject();
        }
        catch(Exception ex) {
            return object;
        }
        return result;
    }

    /**
     * Gives callers outside this class a stream that resolves classes through loader. A null
     * loader gives default resolution.
     */
    public static ObjectInputStream getLoaderInputStream(InputStream in, ClassLoader loader) throws IOException {
        return new LoaderInputStream(in, loader);
    }

    /**
     * Goes through every element under /containers. For each container whose COMPONENTS set was
     * not inherited from a template, it deletes each component whose CONFIG_REF names
     * instanceName. It also passes the component's canonical name, built from domain, container
     * and component names, to Util.removeComponent, and writes back one delta per changed
     * container. Nothing happens when /containers does not exist.
     */
    public static void removeComponent(ITriggerDSContext context, String instanceName) throws DirectoryServiceException {
		if(!context.directoryExists("/containers"))
			return;
		
    	IElementIdentity[] containerIds = context.listElements("/containers");
    	try {
    		for(int i = 0; i < containerIds.length; ++i) {
				IDirElement container = context.getElement(containerIds[i].getName());
				boolean requiresChange = false;
		
				IAttributeSet attributeSet = container.getAttributes();
		
				String containerName = (String) attributeSet.getAttribute("CONTAINER_NAME");
				String domainName = (String) attributeSet.getAttribute("DOMAIN_NAME");
		
				IAttributeSet components = (IAttributeSet) attributeSet.getAttribute("COMPONENTS");
		
				// A COMPONENTS set that comes from a template is left untouched, as is a container
				// with no such set.
				if(components == null || attributeSet.getAttributeMetaData("COMPONENTS").isFromTemplate()) {
					continue;
				}									
		
				HashMap componentMap = components.getAttributes();
		
				Iterator componentIter = componentMap.keySet().iterator();
		
				while (componentIter.hasNext()) {
					String componentName = (String) componentIter.next();
					IAttributeSet component = (IAttributeSet) componentMap.get(componentName);
					Reference componentRef = (Reference) component.getAttribute("CONFIG_REF");
		
					// A component with no CONFIG_REF is kept. The match is on the referenced
					// element name only, so every matching component in every container is
					// removed.
					if (componentRef != null && componentRef.getElementName().equals(instanceName)) {
						requiresChange = true;
						components.deleteAttribute(componentName);
						
				        Util.removeComponent(context, new CanonicalName(domainName, containerName, componentName).getCanonicalName());
					}
				}
		
				// Only containers with at least one deleted component are written back, through
				// the delta produced by doneUpdate.
				if (requiresChange) {
					IDeltaElement deltaElement = (IDeltaElement) container.doneUpdate();
					context.setElement(deltaElement);
				}
		
    		}
    	}
    	catch(ConfigException e) {
    		// A ConfigException ends the loop at once. Containers already written keep their
    		// changes, and the caller receives an Error instead of a checked exception.
    		e.printStackTrace();
    		throw new Error(e.toString());
    	}
    }
    
    /**
     * Exposes the protected addURL so the registry can add plugin URLs to an existing application
     * loader in place.
     */
    private static class Loader extends URLClassLoader {
        private Loader(URL[] container, ClassLoader parent) {
        	super(container, parent);
        }
        private void appendURL(URL url) {
            super.addURL(url);
        }
    }

    /**
     * Can define only the class names listed in sharedClasses. The application loader above it
     * must define every other class on the same URLs, which keeps one copy of each shared
     * interface for all loaders built on top.
     */
    private static class CommonLoader extends URLClassLoader {
    	private final HashSet sharedClasses = new HashSet();
    	
    	private CommonLoader(URL[] urls, ClassLoader parent) {
    		super(urls, parent);
    		
    		sharedClasses.add("com.bradetec.mf.common.IApplicationComponent");
    		sharedClasses.add("com.bradetec.mf.common.IComponent");
    		sharedClasses.add("com.bradetec.mf.common.IComponentContext");
    		sharedClasses.add("com.bradetec.mf.common.IConsumer");
    		sharedClasses.add("com.bradetec.mf.common.IDescriptor");
    		sharedClasses.add("com.bradetec.mf.common.MFException");
    		sharedClasses.add("com.bradetec.mf.common.MFProxyException");
    		sharedClasses.add("com.bradetec.mf.common.MFProxyRuntimeException");
    		sharedClasses.add("com.bradetec.mf.common.MFRuntimeException");
    		sharedClasses.add("com.bradetec.mf.common.config.IAttributeList");
    		sharedClasses.add("com.bradetec.mf.common.config.IAttributeList");
    		sharedClasses.add("com.bradetec.mf.common.config.IAttributeMetaData");
    		sharedClasses.add("com.bradetec.mf.common.config.IAttributeSet");
    		sharedClasses.add("com.bradetec.mf.common.config.IAttributeSetType");
    		sharedClasses.add("com.bradetec.mf.common.config.IBasicElement");
    		sharedClasses.add("com.bradetec.mf.common.config.IBlob");
    		sharedClasses.add("com.bradetec.mf.common.config.IAttributeChangeHandler");
    		sharedClasses.add("com.bradetec.mf.common.config.IDeltaAttributeList");
    		sharedClasses.add("com.bradetec.mf.common.config.IDeltaAttributeSet");
    		sharedClasses.add("com.bradetec.mf.common.config.IDeltaElement");
    		sharedClasses.add("com.bradetec.mf.common.config.IElement");
    		sharedClasses.add("com.bradetec.mf.common.config.IElementChange");
    		sharedClasses.add("com.bradetec.mf.common.config.IElementChangeHandler");
    		sharedClasses.add("com.bradetec.mf.common.config.IElementIdentity");
    		sharedClasses.add("com.bradetec.mf.common.config.IElementValidator");
    		sharedClasses.add("com.bradetec.mf.common.config.IIdentity");
    		sharedClasses.add("com.bradetec.mf.common.config.ITriggerDSContext");
    		sharedClasses.add("com.bradetec.mf.common.config.ITypeCollection");
    		sharedClasses.add("com.bradetec.mf.common.config.IValidationConstants");
    		sharedClasses.add("com.bradetec.mf.common.config.IValidationElementChange");
    		sharedClasses.add("com.bradetec.mf.common.config.IValidationDSContext");
    		sharedClasses.add("com.bradetec.mf.common.config.IValidator");
    		sharedClasses.add("com.bradetec.mf.common.config.query.AttributeName");
    		sharedClasses.add("com.bradetec.mf.common.config.query.BooleanExpression");
    		sharedClasses.add("com.bradetec.mf.common.config.query.EqualExpression");
    		sharedClasses.add("com.bradetec.mf.common.config.query.ExistsExpression");
    		sharedClasses.add("com.bradetec.mf.common.config.query.From");
    		sharedClasses.add("com.bradetec.mf.common.config.query.FromDirectory");
    		sharedClasses.add("com.bradetec.mf.common.config.query.FromElementList");
    		sharedClasses.add("com.bradetec.mf.common.config.query.IDualOperandExpression");
    		sharedClasses.add("com.bradetec.mf.common.config.query.ListContainsExpression");
    		sharedClasses.add("com.bradetec.mf.common.config.query.ListItemStartsWithExpression");
    		sharedClasses.add("com.bradetec.mf.common.config.query.NotEqualExpression");
    		sharedClasses.add("com.bradetec.mf.common.config.query.Query");
    		sharedClasses.add("com.bradetec.mf.common.config.query.Select");
    		sharedClasses.add("com.bradetec.mf.common.config.query.StartsWithExpression");
    		sharedClasses.add("com.bradetec.mf.common.config.query.Where");
    		sharedClasses.add("com.bradetec.mf.common.config.Reference");
    		sharedClasses.add("com.bradetec.mf.common.dirconfig.IDeltaDirElement");
    		sharedClasses.add("com.bradetec.mf.common.dirconfig.IDirElement");
    		sharedClasses.add("com.bradetec.mf.common.dirconfig.IDirIdentity");
    		sharedClasses.add("com.bradetec.mf.common.info.IAttributeInfo");
    		sharedClasses.add("com.bradetec.mf.common.info.IManagementInfo");
    		sharedClasses.add("com.bradetec.mf.common.info.INotificationInfo");
    		sharedClasses.add("com.bradetec.mf.common.info.IOperationInfo");
    		sharedClasses.add("com.bradetec.mf.common.metrics.IAggregateMetric");
    		sharedClasses.add("com.bradetec.mf.common.metrics.IAggregateMetricsData");
    		sharedClasses.add("com.bradetec.mf.common.metrics.IAlert");
    		sharedClasses.add("com.bradetec.mf.common.metrics.IHistoricalMetric");
    		sharedClasses.add("com.bradetec.mf.common.metrics.IHistoricalMetricsData");
    		sharedClasses.add("com.bradetec.mf.common.metrics.IMetric");
    		sharedClasses.add("com.bradetec.mf.common.metrics.IMetricIdentity");
    		sharedClasses.add("com.bradetec.mf.common.metrics.IMetricInfo");
    		sharedClasses.add("com.bradetec.mf.common.metrics.IMetricsData");
    		sharedClasses.add("com.bradetec.mf.common.metrics.IValueType");
    		sharedClasses.add("com.bradetec.mf.common.metrics.manager.IHistoricalSampledStatistic");
    		sharedClasses.add("com.bradetec.mf.common.metrics.manager.IHistoricalStatistic");
    		sharedClasses.add("com.bradetec.mf.common.metrics.manager.IMetricAnalyzer");
    		sharedClasses.add("com.bradetec.mf.common.metrics.manager.IMetricsManager");
    		sharedClasses.add("com.bradetec.mf.common.metrics.manager.IMetricsRegistrar");
    		sharedClasses.add("com.bradetec.mf.common.metrics.manager.ISampledStatistic");
    		sharedClasses.add("com.bradetec.mf.common.metrics.manager.IStatistic");
    		sharedClasses.add("com.bradetec.mf.common.metrics.manager.IStatisticProvider");
    		sharedClasses.add("com.bradetec.mf.common.runtime.ICanonicalName");
    		sharedClasses.add("com.bradetec.mf.common.runtime.ICollectiveOpStatus");
    		sharedClasses.add("com.bradetec.mf.common.runtime.IComponentIdentity");
    		sharedClasses.add("com.bradetec.mf.common.runtime.IComponentState");
    		sharedClasses.add("com.bradetec.mf.common.runtime.IContainerIdentity");
    		sharedClasses.add("com.bradetec.mf.common.runtime.IContainerState");
    		sharedClasses.add("com.bradetec.mf.common.runtime.IIdentity");
    		sharedClasses.add("com.bradetec.mf.common.runtime.INotification");
    		sharedClasses.add("com.bradetec.mf.common.runtime.IState");
    		sharedClasses.add("com.bradetec.mf.framework.IContainer");
    		sharedClasses.add("com.bradetec.mf.framework.IDelegate");
    		sharedClasses.add("com.bradetec.mf.framework.IFrameworkComponent");
    		sharedClasses.add("com.bradetec.mf.framework.IFrameworkComponentContext");
    		sharedClasses.add("com.bradetec.mf.framework.IGlobalFrameworkComponent");
    		sharedClasses.add("com.bradetec.mf.framework.IMessageLogger");
    		sharedClasses.add("com.bradetec.mf.framework.INotificationHandler");
    		sharedClasses.add("com.bradetec.mf.framework.ITaskScheduler");
    	        sharedClasses.add("com.bradetec.security.pass.client.IPasswordUser");
    	        sharedClasses.add("com.bradetec.security.pass.mf.ConnectionException");
    	        sharedClasses.add("com.bradetec.security.pass.mf.IEvent");
    	        sharedClasses.add("com.bradetec.security.pass.mf.IEventDisconnected");
    	        sharedClasses.add("com.bradetec.security.pass.mf.IEventGroupsAdded");
    	        sharedClasses.add("com.bradetec.security.pass.mf.IEventGroupsDeleted");
    	        sharedClasses.add("com.bradetec.security.pass.mf.IEventGroupsModified");
    	        sharedClasses.add("com.bradetec.security.pass.mf.IEventUsersAdded");
    	        sharedClasses.add("com.bradetec.security.pass.mf.IEventUsersDeleted");
    	        sharedClasses.add("com.bradetec.security.pass.mf.IEventUsersModified");
    	        sharedClasses.add("com.bradetec.security.pass.mf.IGroup");
    	        sharedClasses.add("com.bradetec.security.pass.mf.IManagement");
    	        sharedClasses.add("com.bradetec.security.pass.mf.INotificationListener");
    	        sharedClasses.add("com.bradetec.security.pass.mf.InvalidConfigurationException");
		}
    	
        /**
         * Overrides only findClass, so loadClass still asks the parent first. For example,
         * IComponent is defined here from the URLs and shared, while a name not on the list throws
         * and falls through to the child loader.
         */
        protected Class findClass(String name) throws ClassNotFoundException {
            if(sharedClasses.contains(name)) {
                return super.findClass(name);
            }
            else {
                throw new ClassNotFoundException(name);
            }
        }
    }
}
