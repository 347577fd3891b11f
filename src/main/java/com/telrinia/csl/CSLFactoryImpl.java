/*
 * Builds and holds the concrete CSL services. initialize sets up the log4j loggers, creates the
 * sample, stats, weighting and optimizer services, loads the campaign report DAO and ad pod
 * provider chosen in the internal resource bundle, then opens and closes one report database
 * connection. Every service sits in a static field, so all instances share them, and the getters
 * return null until initialize has reached that step. The database getters read keys from the same
 * bundle and fall back to fixed defaults when a key is missing or unreadable.
 */
package com.telrinia.csl;

import com.telrinia.cma.CMAConfigurationException;
import com.telrinia.cma.CMAFactory;
import com.telrinia.cma.service.AdPodProvider;
import com.telrinia.csl.core.dao.CampaignReportDataDAO;
import com.telrinia.csl.core.dao.impl.CSLDBConnectionFactory;
import com.telrinia.csl.core.dao.impl.CampaignReportDataDAOImpl;
import com.telrinia.csl.core.input.SampleDataProvider;
import com.telrinia.csl.core.input.impl.SampleDataProviderImpl;
import com.telrinia.csl.core.process.RecipeOptimizer;
import com.telrinia.csl.core.process.RecipeWeightDistributor;
import com.telrinia.csl.core.process.StatsAnalyzer;
import com.telrinia.csl.core.process.impl.LogRecipeWeightDistributorImpl;
import com.telrinia.csl.core.process.impl.RecipeOptimizerImpl;
import com.telrinia.csl.core.process.impl.StatsAnalyzerImpl;
import com.telrinia.csl.core.stats.SignificanceTester;
import com.telrinia.csl.core.stats.impl.SignificanceTesterImpl;

import java.sql.Connection;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class CSLFactoryImpl extends CSLFactory  {
	/**
	 * Static, so another initialize call replaces these instances for every user of any instance
	 * of this class.
	 */
	private  static SampleDataProvider sampleDataProvider;
  	private static StatsAnalyzer statsAnalyzer;
  	private static RecipeWeightDistributor recipeWeightDistributor;
  	private static RecipeOptimizer recipeOptimizer;
  	private static CampaignReportDataDAO campReportDataDAOImpl;
  	private static AdPodProvider adPodProvider;

  	//properties names which we use for setting up db
  	private static final String CONFIG_REPORT_DB_URL = "com.telrinia.csl.dbURL";
  	private static final String CONFIG_REPORT_DATABASE_DRIVER = "com.telrinia.csl.database.driver";

  	//db connection pool info
    private static final String CONFIG_REPORT_DB_USER = "com.telrinia.csl.dbUser";
    private static final String CONFIG_REPORT_DB_PASSWORD = "com.telrinia.csl.dbPassword";
    private static final String CONFIG_REPORT_DB_MAXACTIVE = "com.telrinia.csl.dbMaxActive";
    private static final String CONFIG_REPORT_DB_MAXWAIT = "com.telrinia.csl.dbMaxWait";
    private static final String CONFIG_REPORT_DB_MAXIDLE = "com.telrinia.csl.dbMaxIdle";
    private static final String CONFIG_REPORT_DB_VALIDATION_QUERY = "com.telrinia.csl.dbValidationQuery";
    private static final String CONFIG_REPORT_DB_EVICT_TIME = "com.telrinia.csl.timeBetweenEvictionRunMillis";

    //ADPOD_PROVIDER
    private static final String CONFIG_ADPOD_PROVIDER = "com.telrinia.csl.adpodprovider";
    private static final String CONFIG_CAMPAIGN_REPORT = "com.telrinia.csl.campaignreport";



	/**
	 * Set by initializeLoggers at the start of either initialize and null before that, so the
	 * fallback branches below that call logger.error need initialize to have run first.
	 */
	private static Logger logger;
  	private static Logger consoleLogger;

	@Override
	public RecipeOptimizer getRecipeOptimizer() {
		return recipeOptimizer;
	}

	@Override
	public AdPodProvider getAdPodProvider() {
		return adPodProvider;
	}

	@Override
	public RecipeWeightDistributor getRecipeWeightDistributor() {
		return recipeWeightDistributor;
	}

	@Override
	public SampleDataProvider getSampleDataProvider() {
		return sampleDataProvider;
	}

	/**
	 * Unlike the other getters, this builds a fresh SignificanceTesterImpl on each call instead of
	 * returning a shared instance.
	 */
	@Override
	public SignificanceTester getSignificanceTesterImpl() {
		return new SignificanceTesterImpl();
	}

	@Override
	public StatsAnalyzer getStatsAnalyzermpl() {
		return statsAnalyzer;
	}

	@Override
	public CampaignReportDataDAO getCampaignReportDataDAOImpl() {
		return campReportDataDAOImpl;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public Logger getConsoleLogger() {
		return consoleLogger;
	}

	@Override
  	public synchronized void initialize() throws CSLConfigurationException {
    	initializeLoggers();
        initializeProviders();
    }

  	/**
  	 * Log4j hands back the same logger for the same name, so running this from both initialize
  	 * methods does no harm.
  	 */
  	private void initializeLoggers() {
    	logger = LogManager.getLogger("com.telrinia.csl");
    	consoleLogger = LogManager.getLogger("com.telrinia.csl.consoleLogger");
  	}
	
	@Override
  	public synchronized void initialize(Properties properties) throws CSLConfigurationException {
		// Loggers are set before the null check, so they exist even when this call throws.
		initializeLoggers();
  		if (properties == null) {
  			throw new CSLConfigurationException("Required Properties not specified");
  		}
		// Kept in the static props field inherited from CSLFactory; the class-name lookups below
		// still read the internal resource bundle.
		props = properties;
		initializeProviders();
	}

    /**
     * Steps run in order and stop at the first exception, leaving any services already assigned in
     * place. setCampReport loads the internal bundle through getInternalResourceBundle, so from
     * then on the database getters, which read that field directly, find it loaded.
     */
    private void initializeProviders() throws CSLConfigurationException {
		sampleDataProvider = new SampleDataProviderImpl();
    	statsAnalyzer = new StatsAnalyzerImpl();
    	recipeWeightDistributor = new LogRecipeWeightDistributorImpl();
    	recipeOptimizer = new RecipeOptimizerImpl();
    	setCampReport();
        setAdPodProvider();
        forceDBInit();
	}

    private void setCampReport() throws CSLConfigurationException {
    	//getting this from property file
    	ResourceBundle resourceBundle = getInternalResourceBundle();
    	// A missing key reaches the MissingResourceException branch and uses
    	// CampaignReportDataDAOImpl; a named class that cannot be loaded or built fails the whole
    	// initialize instead.
    	try {
        	String reportClassName = resourceBundle.getString(CONFIG_CAMPAIGN_REPORT);
            // The thread's context class loader is tried first; Class.forName is used only when
            // the thread has none.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class clazz = loader != null
                    ? loader.loadClass(reportClassName)
                    : Class.forName(reportClassName);
            // newInstance needs an accessible no-argument constructor; a class that is not a
            // CampaignReportDataDAO fails this cast with a ClassCastException, which none of the
            // catches below handles.
            campReportDataDAOImpl = (CampaignReportDataDAO) clazz.newInstance();
    	}catch(ClassNotFoundException e) {
    		throw new CSLConfigurationException(e);
    	}catch(IllegalAccessException e) {
			throw new CSLConfigurationException(e);
    	}catch(InstantiationException e) {
			throw new CSLConfigurationException(e);
    	}catch(MissingResourceException e) {
    		campReportDataDAOImpl = new CampaignReportDataDAOImpl();
    	}
    }

    private void setAdPodProvider() throws CSLConfigurationException {
        ResourceBundle resourceBundle = getInternalResourceBundle();
    	try {
            // A missing key also ends in the CMA provider, through the MissingResourceException
            // branch; a present value is only compared with the mock name and is loaded only when
            // it matches.
            String adpodProviderClassName = resourceBundle.getString(CONFIG_ADPOD_PROVIDER);
            //only the mock provider is loaded by name; anything else comes from CMA
            if (!"com.telrinia.csl.core.input.impl.AdPodProviderMock".equals(adpodProviderClassName)) {
                adPodProvider = CMAFactory.getInstance().getAdPodProvider();
            } else {
            	
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                Class clazz = loader != null
                        ? loader.loadClass(adpodProviderClassName)
                        : Class.forName(adpodProviderClassName);
                adPodProvider = (AdPodProvider) clazz.newInstance();
            }
    	}catch(MissingResourceException e) {
    		// Needs its own try because an exception thrown inside a catch block is not handled by
    		// the sibling catch clauses.
    		try {
        		adPodProvider = CMAFactory.getInstance().getAdPodProvider();
			} catch (CMAConfigurationException ex) {
				throw new CSLConfigurationException(ex);
			}
    	}catch(ClassNotFoundException e) {
    		throw new CSLConfigurationException(e);
    	}catch(IllegalAccessException e) {
			throw new CSLConfigurationException(e);
    	}catch(InstantiationException e) {
			throw new CSLConfigurationException(e);
    	}catch(CMAConfigurationException e) {
    		throw new CSLConfigurationException(e);
    	}
    }
    @Override
    public String getDBUserName() {
        // A missing key or a bundle field that is still null both end in the catch and give root.
        String dbUser = "root";
		try {
			dbUser = internalResourceBundle.getString(CONFIG_REPORT_DB_USER);
            if (dbUser == null) {
                logger.error("Error reading dbUser. Setting to default as root");
                dbUser = "root";
            }
		} catch (Exception e) {
            //Set it to default to root
            dbUser = "root";
		}
		return dbUser;
    }

    @Override
    public String getDBPassword() {
        // Same fallbacks as the user name, with an empty string as the result.
        String dbPassword = "";
		try {
			dbPassword = internalResourceBundle.getString(CONFIG_REPORT_DB_PASSWORD);
            if (dbPassword == null) {
                logger.error("Error reading dbPassword. Setting to default to none");
                dbPassword = "";
            }
		} catch (Exception e) {
            //Set it to default to no password
            dbPassword = "";
		}
		return dbPassword;
    }

    @Override
    public int getMaxActiveConnections() {
        // A missing key, an unloaded bundle or a value that is not a whole number, such as "10.5",
        // all end in the catch and give 10.
        int maxConnection = 10; //set to 10 by default
        try {
            maxConnection = Integer.parseInt(internalResourceBundle.getString(CONFIG_REPORT_DB_MAXACTIVE));
        } catch (Exception e) {
            logger.error("Error reading maxConnection. Setting to default as 10");
            maxConnection = 10;
        }
        return maxConnection;
    }

    @Override
    public int getMaxWaitConnections() {
        int maxWait = 50; //set to 50 by default
        try {
            maxWait = Integer.parseInt(internalResourceBundle.getString(CONFIG_REPORT_DB_MAXWAIT));
        } catch (Exception e) {
            logger.error("Error reading maxWait. Setting to default as 50");
            maxWait = 50;
        }
        return maxWait;
    }

    @Override
    public int getMaxIdleConnections() {
        // Unlike the two counts above, this fallback is not logged.
        int maxIdle = 2; //set to 2 by default i.e. the max number of idle connections are set to 2
        try {
            maxIdle = Integer.parseInt(internalResourceBundle.getString(CONFIG_REPORT_DB_MAXIDLE));
        } catch (Exception e) {
            maxIdle = 2;
        }
        return maxIdle;
    }
    
    @Override
    public int getTimeBetweenEvictionRunsMillis() {
    	// 60000 ms is 60 × 1000, one minute; a missing or unparsable value falls back to it
    	// without logging.
    	int timeBetweenEvictionRuns = 60000; //set to 60000 means one minute
        try {
            timeBetweenEvictionRuns = Integer.parseInt(internalResourceBundle.getString(CONFIG_REPORT_DB_EVICT_TIME));
        } catch (Exception e) {
        	timeBetweenEvictionRuns = 60000;
        }
        return timeBetweenEvictionRuns;
    }

    @Override
    public String getDBValidationQuery() {
    	//the logic is if the user has specified some value for validation query then use it
    	//by default we make it as SELECT 1 from DUAL
        String validationQueryStr = "SELECT 1 from DUAL";
        try {
            validationQueryStr = internalResourceBundle.getString(CONFIG_REPORT_DB_VALIDATION_QUERY);
            // A blank value also falls back, so the bundle cannot supply an empty query.
            if (validationQueryStr == null || "".equals(validationQueryStr)) {
                validationQueryStr = "SELECT 1 from DUAL";
            }
        } catch (Exception e) {
            validationQueryStr = "SELECT 1 from DUAL";
        }
        return validationQueryStr;
    }

    @Override
    public String getDatabaseDriverClass() {
        String databaseDriverClass = "com.mysql.jdbc.Driver";
		try {
			databaseDriverClass = internalResourceBundle.getString(CONFIG_REPORT_DATABASE_DRIVER);
            // A blank value is logged before falling back; a missing key or unloaded bundle gives
            // the same driver name without logging.
            if (databaseDriverClass == null || "".equals(databaseDriverClass)) {
                logger.error("Error reading databaseDriverClass Name. Setting to default to com.mysql.jdbc.Driver");
                databaseDriverClass = "com.mysql.jdbc.Driver";
            }
		} catch (Exception e) {
            databaseDriverClass = "com.mysql.jdbc.Driver";
		}
		return databaseDriverClass;
    }

    @Override
    public String getJDBCUrl() {
        String connectionURL = "jdbc:mysql://localhost:3306/sccdb";
		try {
			connectionURL = internalResourceBundle.getString(CONFIG_REPORT_DB_URL);
            // Same split as the driver class: a blank value is logged, a missing key falls back
            // silently.
            if (connectionURL == null || "".equals(connectionURL)) {
                logger.error("Error reading JDBC URL. Setting to default " +
                        "jdbc:mysql://localhost:3306/sccdb");
                connectionURL = "jdbc:mysql://localhost:3306/sccdb";
            }
		} catch (Exception e) {
            connectionURL = "jdbc:mysql://localhost:3306/sccdb";
		}
		return connectionURL;
    }

	/**
	 * Opens one connection only to show the report database is reachable, and closes it straight
	 * away.
	 */
	public void forceDBInit() throws CSLConfigurationException {
        //init the db connection here...
        try {
        	Connection con = CSLDBConnectionFactory.getInstance().getConnection();
			// This exception is raised inside the try, so the catch below wraps it and it becomes
			// the cause of the "Could not connect" exception.
			if (con == null) {
				throw new CSLConfigurationException("Connection not established with report db"); 
			} else {
				con.close();
				logger.debug("Connection closed successfuly.");
			}
        }
        catch (Throwable th) {
          // Catching Throwable turns any failure, including one from close or from the connection
          // factory, into a CSLConfigurationException that fails the initialize call.
          throw new CSLConfigurationException("Could not connect to the report db", th);
        }
	}
}
