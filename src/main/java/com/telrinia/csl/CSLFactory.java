package com.telrinia.csl;

import com.telrinia.cma.service.AdPodProvider;
import com.telrinia.csl.core.dao.CampaignReportDataDAO;
import com.telrinia.csl.core.input.SampleDataProvider;
import com.telrinia.csl.core.process.RecipeOptimizer;
import com.telrinia.csl.core.process.RecipeWeightDistributor;
import com.telrinia.csl.core.process.StatsAnalyzer;
import com.telrinia.csl.core.stats.SignificanceTester;

import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Abstract entry point to CSL. The concrete subclass is named by csl.factory.impl, in the given
 * properties or in the csl bundle. It is loaded by reflection and kept as one shared instance.
 */
public abstract class CSLFactory {

	private static Logger log = Logger.getLogger(CSLFactory.class);

	//Singleton behavior for CSL Factory class.
	private static CSLFactory factory;
	/**
	 * Both bundles are loaded lazily on first use and shared by every factory.
	 */
	protected static ResourceBundle internalResourceBundle;
  	protected static ResourceBundle messageResourceBundle;
	/**
	 * Base names for ResourceBundle.getBundle; with property files these resolve to csl.properties
	 * and csl_messages.properties on the classpath.
	 */
	private static  final String RESOURCE_FILE = "csl";
	private static final String RESOURCE_FILE2 = "csl_messages";

	private static final String FACTORY_CLASS_NAME = "csl.factory.impl";

	// Set only once the factory is fully built; volatile so the unlocked check sees a finished factory.
	private static volatile boolean initialized;
	// True while the lock holder builds the factory; its own nested getInstance calls get that factory.
	private static boolean initializing;
  	//Properties specified at startup.
	protected static Properties props;

	public abstract SampleDataProvider getSampleDataProvider();
	public abstract StatsAnalyzer getStatsAnalyzermpl();
	public abstract SignificanceTester getSignificanceTesterImpl();
	public abstract RecipeWeightDistributor getRecipeWeightDistributor();
	public abstract CampaignReportDataDAO getCampaignReportDataDAOImpl();
	public abstract RecipeOptimizer getRecipeOptimizer();
    public abstract AdPodProvider getAdPodProvider();

    protected static ResourceBundle getInternalResourceBundle() {
    	if (internalResourceBundle == null) {
    		internalResourceBundle = ResourceBundle.getBundle(RESOURCE_FILE);
    	}
    	return  internalResourceBundle;
  	}

   protected static ResourceBundle getMessageResourceBundle() {
    	if (messageResourceBundle == null) {
    		messageResourceBundle = ResourceBundle.getBundle(RESOURCE_FILE2);
    	}
    	return  messageResourceBundle;
  	}
	/**
     * Returns the logger object for CSL
     *
     * @return Logger
     */
    public abstract Logger getLogger();

    /**
     * Returns the console logger object for CSL
     *
     * @return Logger
     */
    public abstract Logger getConsoleLogger();

    /**
     * Retrieves a property from the internal resource bundle.
     * @param propName
     * @return property value
     */
    public String getProperty(String propName) {
		// Reads the field directly, so it is null until getInternalResourceBundle has run; both
		// getInstance paths reach that call with CSLFactoryImpl. A missing key throws
		// MissingResourceException.
		return internalResourceBundle.getString(propName);
	}

    /**
     * Return the username from the properties file to access the database
     * Returns root if user name not specified
     * @return DB User Name from Properties File
     */
    public abstract String getDBUserName();

    /**
     * Return the password from the properties file to access the database
     * Returns empty string if password not specified
     * @return DB Password from Properties File
     */
    public abstract String getDBPassword();

    /**
     * Return a integer value of the max connections in the connection pool
     * Return 10 by default
     * @return maxactive connections
     */
    public abstract int getMaxActiveConnections();

    /**
     * Return a integer value to indicate how long should we wait for one of the connection
     * in the connection pool before we give up.
     * Return 50 by default
     * @return max wait
     */
    public abstract int getMaxWaitConnections();

    /**
     * Return a integer value to specify the maximum number of idle connections before we close them.
     * @return max idle connections
     */
    public abstract int getMaxIdleConnections();

    public abstract int getTimeBetweenEvictionRunsMillis();

    /**
     * Return a string that will be used to validate a connection
     * The test query must be a SQL SELECT statement that returns at least one row.
     *
     * Defaults to "SELECT 1 from DUAL"
     * @return string
     */
    public abstract String getDBValidationQuery();

    /**
     * Name of the class to use for the database driver
     *
     * Defaults to com.mysql.jdbc.Driver
     * @return Driver class name
     */
    public abstract String getDatabaseDriverClass();

    /**
     * Return a string that will be used to create the JDBC Url
     *
     * Defaults to jdbc:mysql://localhost:3306/sccdb
     * @return string
     */
    public abstract String getJDBCUrl();

	/**
     * Main access point to the CSL features.  This method instantiates a
     * concrete CSLFactory object that provides access to the CSLFactory resources.
     *
     *
     * @return a CSLFactory instantiated from the resource bundle
     * @throws com.telrinia.csl.CSLConfigurationException
     */
    public static CSLFactory getInstance() throws CSLConfigurationException {
    	// The first successful call of either getInstance fixes the factory; later calls return it
    	// unchanged. A failed call leaves it unset, so the next call tries again.
    	if (initialized) {
    		return factory;
    	}
        // The class lock keeps two first callers from each building a factory; the second waits.
        synchronized(CSLFactory.class) {
        	if (!initialized && !initializing) {
        		initializing = true;
        		try {
        			instantiateFactory();
        			// initialize runs on the instance that instantiateFactory has just stored in
        			// factory, so the order matters.
        			factory.initialize();
        			initialized = true;
        		} finally {
        			initializing = false;
        		}
        	}
        }
        return factory;
    }

  /**
     * Main access point to the CSL features.  This method instantiates a
     * concrete CSLFactory object that provides access to the CSLFactory resources.
     *
     * @param properties : Properties specified by the calling class.
     *
     * @return a CSLFactory instantiated from the properties or the resource bundle
     * @throws com.telrinia.csl.CSLConfigurationException
     */
    public static CSLFactory getInstance(Properties properties) throws CSLConfigurationException {
    	// Once the factory exists, the properties passed here are ignored and not even checked for
    	// null.
    	if (initialized) {
    		return factory;
    	}
        synchronized(CSLFactory.class) {
        	if (!initialized && !initializing) {
        		initializing = true;
        		try {
        			instantiateFactory(properties);
        			factory.initialize(properties);
        			initialized = true;
        		} finally {
        			initializing = false;
        		}
        	}
        }
        return factory;
    }

    public static synchronized void terminate() {
        factory = null;
        initialized = false;
    }
    /**
     * Instantiates the factory implementation named in the given properties, falling back
     * to the internal resource bundle when the properties do not name one.
     * @param properties : Properties file.
     * @throws CSLConfigurationException
     */
    private static void instantiateFactory(Properties properties) throws CSLConfigurationException {
    	// Details go only to the log; the exception carries the generic internal.error message.
    	if (properties == null) {
    		log.error("Null value specified for properties. Provide valid properties and try again.");
    		throw new CSLConfigurationException(MessageHelper.getMessage(MessageHelper.INTERNAL_ERROR, null));
    	}
    	String factoryClassName = null;
    	// Lookup errors are swallowed so the bundle fallback below still gets its chance.
    	try {
    		factoryClassName = properties.getProperty(FACTORY_CLASS_NAME);
    	} catch (Exception ce) {
			//Do Nothing.
		}
		// An absent or empty entry falls back to the csl bundle. If that lacks the key too,
		// MissingResourceException propagates unwrapped.
		if (factoryClassName == null || "".equals(factoryClassName)) {
			ResourceBundle resourceBundle = getInternalResourceBundle();
			factoryClassName = resourceBundle.getString(FACTORY_CLASS_NAME);
		}
    	if (factoryClassName == null || "".equals(factoryClassName)){
    		log.error("Null/Invalid value specified for " + FACTORY_CLASS_NAME +" in properties file. Provide valid properties and try again.");
    		throw new CSLConfigurationException(MessageHelper.getMessage(MessageHelper.INTERNAL_ERROR, null));
    	}
    	// trim drops trailing spaces that properties files keep in values, which would otherwise
    	// break the class lookup.
    	instantiateFactory(factoryClassName.trim());
    }

    /**
     * Instantiates the factory implementation named in the internal resource bundle.
     * @throws CSLConfigurationException
     */
    private static void instantiateFactory()  throws CSLConfigurationException {
    	ResourceBundle resourceBundle = getInternalResourceBundle();
		// Unlike the properties path, this name is not trimmed, and a missing key throws
		// MissingResourceException, not CSLConfigurationException.
		String factoryClassName = resourceBundle.getString(FACTORY_CLASS_NAME);
		try {
			// The context loader finds classes visible to the calling thread; without one, the
			// loader of CSLFactory is used.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Class clazz = loader != null
					? loader.loadClass(factoryClassName)
					: Class.forName(factoryClassName);
			// Needs an accessible no-argument constructor. A class that is not a CSLFactory fails
			// the cast with an unwrapped ClassCastException.
			factory = (CSLFactory)clazz.newInstance();
		} catch (ClassNotFoundException cnfe) {
			log.error("Unable to load the CSLFactory Implementation class. Check csl.properties for right class name");
			throw new CSLConfigurationException(MessageHelper.getMessage(MessageHelper.INTERNAL_ERROR, null), cnfe);
		} catch (IllegalAccessException iae) {
			log.error("Unable to access the CSLFactory Implementation class");
			throw new CSLConfigurationException(MessageHelper.getMessage(MessageHelper.INTERNAL_ERROR, null), iae);
		} catch (InstantiationException ie) {
			log.error("Unable to instantiate the CSLFactory Implementation class. Check csl_internal.properties for " +
					"right class name");
			throw new CSLConfigurationException(MessageHelper.getMessage(MessageHelper.INTERNAL_ERROR, null), ie);
		}
    }
    /**
     * Instantiates the CSL factory implementation class with the given name.
     * @param  factoryClassName name read from the properties file
     * @throws CSLConfigurationException
     */
    private static void instantiateFactory(String factoryClassName)  throws CSLConfigurationException {
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Class clazz = loader != null
					? loader.loadClass(factoryClassName)
					: Class.forName(factoryClassName);
			factory = (CSLFactory)clazz.newInstance();
		} catch (ClassNotFoundException cnfe) {
			log.error("Unable to load the CSLFactory Implementation class. Check properties file for right class name");
			throw new CSLConfigurationException(MessageHelper.getMessage(MessageHelper.INTERNAL_ERROR, null), cnfe);
		} catch (IllegalAccessException iae) {
			log.error("Unable to access the CSLFactory Implementation class");
			throw new CSLConfigurationException(MessageHelper.getMessage(MessageHelper.INTERNAL_ERROR, null), iae);
		} catch (InstantiationException ie) {
			log.error("Unable to instantiate the CSLFactory Implementation class. Check properties file for " +
					"right class name");
			throw new CSLConfigurationException(MessageHelper.getMessage(MessageHelper.INTERNAL_ERROR, null), ie);
		}
    }

    /* methods to implement for sub class*/
    protected abstract void initialize() throws CSLConfigurationException;
    /**
     * Only getInstance(Properties) calls this overload, right after instantiation and while
     * holding the class lock.
     */
    protected abstract void initialize(Properties props) throws CSLConfigurationException;

}
