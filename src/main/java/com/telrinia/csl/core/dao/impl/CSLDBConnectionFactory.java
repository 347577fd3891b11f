/*
 * Hands out database connections through one lazily created shared instance, which asks the
 * CSLDBConnectionPool singleton for a pooled connection on each call and logs any SQLException
 * before wrapping it in a CSLException.
 */
package com.telrinia.csl.core.dao.impl;

import com.telrinia.csl.CSLException;
import com.telrinia.csl.CSLFactory;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class CSLDBConnectionFactory
{
   private static Logger log = CSLFactory.getInstance().getLogger();
   private static CSLDBConnectionFactory dbConnFactory = null;

   // Private constructor since this is a singleton
   private CSLDBConnectionFactory() {}

   /**
    * Synchronized so that concurrent first calls cannot create two instances; every later call
    * returns the same object.
    */
   public static synchronized CSLDBConnectionFactory getInstance()
   {
      if (dbConnFactory == null)
      {
         dbConnFactory = new CSLDBConnectionFactory();
      }
      return dbConnFactory;
   }

   /**
    * This method retrieves an connection to the database
    *
    * @return (Connection) conn database connection
    */
   public Connection getConnection()
   {
      Connection conn = null;
      try {
         conn = CSLDBConnectionPool.getInstance().getConnection();
      } catch (SQLException e) {
         log.error("SQLException enountered in the DBConnectionFactory.getConnection()");
         throw new CSLException(e);
      }

      return conn;
   }
}
