package com.telrinia.csl.core.dao.impl;

import com.telrinia.csl.CSLConfigurationException;
import com.telrinia.csl.CSLFactory;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbcp.cpdsadapter.DriverAdapterCPDS;
import org.apache.commons.dbcp.datasources.SharedPoolDataSource;

/**
 * Holds the one DBCP SharedPoolDataSource; every setting is read once from CSLFactory when the
 * instance is built.
 */
public class CSLDBConnectionPool {

	private static DataSource ds;
	private static CSLDBConnectionPool dbPool = null;

	/**
	 * Singleton pattern is followed since only one instance of connection pool
	 * should exists in the application.
	 *
	 * @return instance of DBConnectionPool
	 */
	public static synchronized CSLDBConnectionPool getInstance() {
		if (dbPool == null)
			dbPool = new CSLDBConnectionPool();
		return dbPool;
	}

	private CSLDBConnectionPool() {
		// Driver settings go on the DriverAdapterCPDS, and pool limits go on the
		// SharedPoolDataSource that wraps it.
		DriverAdapterCPDS cpds = new DriverAdapterCPDS();
		SharedPoolDataSource tds = new SharedPoolDataSource();
        try {
        //Get the configuration from CSLFactory and set various values
        cpds.setDriver(CSLFactory.getInstance().getDatabaseDriverClass());
        } catch (ClassNotFoundException cnf) {
            // A driver class that cannot be loaded fails start-up with a configuration exception
            // instead of a ClassNotFoundException.
            throw new CSLConfigurationException("Could not initialize database driver");
        }
        cpds.setUrl(CSLFactory.getInstance().getJDBCUrl());
        cpds.setUser(CSLFactory.getInstance().getDBUserName());
        cpds.setPassword(CSLFactory.getInstance().getDBPassword());
        tds.setConnectionPoolDataSource(cpds);
        tds.setMaxActive(CSLFactory.getInstance().getMaxActiveConnections());
        // maxWait is in milliseconds and bounds how long getConnection blocks when maxActive
        // connections are already out.
        tds.setMaxWait(CSLFactory.getInstance().getMaxWaitConnections());
        tds.setMaxIdle(CSLFactory.getInstance().getMaxIdleConnections());
        // This query is what the return and idle tests below run.
        tds.setValidationQuery(CSLFactory.getInstance().getDBValidationQuery());
        // Idle testing happens only in eviction runs, and the evictor runs only when this interval
        // is positive.
        tds.setTimeBetweenEvictionRunsMillis(CSLFactory.getInstance().getTimeBetweenEvictionRunsMillis());
        //Whenever a connection is returned from a pool test that it hasn't expired
        tds.setTestOnReturn(true);
        // Whenever an idle connection is used, test that it hasn't expired
        tds.setTestWhileIdle(true);

        // ds is assigned last, so a failure above leaves it unset.
        ds = tds;
	}

	/**
	 * Returns the connection from pool. Connection needs to be released as soon
	 * the operation is complete using the connection.
	 *
	 * @return Connection
	 * @throws java.sql.SQLException
	 */
	public Connection getConnection() throws SQLException {
		// Each call takes a pooled connection; close() on it hands it back to the pool.
		return ds.getConnection();
	}


}
