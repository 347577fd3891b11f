/*
 * Gives the DAO classes a shared logger and one connection slot per instance. getConnection fills
 * the slot from CSLDBConnectionFactory on first use, or a constructor argument fills it up front.
 * destroy closes and empties the slot, so the next getConnection borrows again. The close helpers
 * turn SQL failures into INTERNAL_ERROR CSLExceptions, while executeSelect and deleteRecord pass
 * SQLException on to the caller. init only opens the connection early.
 */
package com.telrinia.csl.core.dao.impl;

import com.telrinia.csl.CSLException;
import com.telrinia.csl.CSLFactory;
import com.telrinia.csl.MessageHelper;
import com.telrinia.csl.core.dao.DAOBaseInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * This class is the base class for the DAO classes.
 */
public abstract class DAOBase implements DAOBaseInterface
{
    protected static Logger log = CSLFactory.getInstance().getLogger();
    private static CSLDBConnectionFactory dbConnectionFactory = CSLDBConnectionFactory.getInstance();
    /**
     * One DAO instance holds at most one connection; every method that needs it goes through
     * getConnection.
     */
    private Connection _currConnection = null;

    /**
    * This is a default constructor. The connection is obtained on first use.
    */
   public DAOBase()
   {
   }

   // Uses the given connection
   public DAOBase(Connection conn)
   {
      // A connection passed in here is closed by destroy, the same as a pooled one.
      setConnection(conn);
   }

   /**
    * This is a protected method which retrieves the connection within this DAO.
    *
    * @return Connection - get a db cpnnection from the pool.
    */
   protected Connection getConnection() throws CSLException
   {
      if (_currConnection == null) {
         _currConnection = dbConnectionFactory.getConnection();
         // A null from the factory is reported as an internal error rather than stored, so the
         // slot stays empty.
         if (_currConnection == null) {
             log.error("Connection object is NULL.");
             throw new CSLException(MessageHelper.getMessage(MessageHelper.INTERNAL_ERROR, null));
         }
      }
      return _currConnection;
   }

   protected void setConnection(Connection conn) {
      _currConnection = conn;
   }


   protected void closeResultSet(ResultSet result)
   {
      try
      {
         if (result != null)
         {
            result.close();
            log.debug("Resultset closed successfuly.");
         }
      }
      catch (SQLException e)
      {
         log.error("SQLException enountered in the closeResultSet");
         throw new CSLException(MessageHelper.getMessage(MessageHelper.INTERNAL_ERROR, null));
      }
   }

   protected void closeStatement(Statement stmt)
   {
      try
      {
         if (stmt != null)
         {
            stmt.close();
            log.debug("Statement closed successfuly.");
         }
      }
      catch (SQLException e)
      {
         log.error("SQLException enountered in the closeStatement");
         throw new CSLException(MessageHelper.getMessage(MessageHelper.INTERNAL_ERROR, null));
      }
   }

   /**
    * Unlike the other close helpers this one has no null check, so callers must pass a live
    * connection; destroy does.
    */
   protected void closeConnection(Connection con)
   {
      try
      {
         con.close();
         log.debug("Connection closed successfuly.");
      }
      catch (SQLException se)
      {
         log.error("SQLException enountered in the closeConnection");
         se.printStackTrace();
         throw new CSLException(MessageHelper.getMessage(MessageHelper.INTERNAL_ERROR, null));
      }
   }

   /**
    * The caller owns the returned ResultSet and its Statement; the statement is closed here only
    * when executeQuery throws.
    */
   protected ResultSet executeSelect(Connection con, String query) throws SQLException
   {
      // run the given query through a plain Statement
      Statement stmt = con.createStatement();
      if(stmt == null){
          log.error("createStatment returned a NULL.");
          throw new CSLException(MessageHelper.getMessage(MessageHelper.INTERNAL_ERROR, null));
      }
      log.debug("Executing select query." + "\nQuery:\n" + query);
      ResultSet rs;
      try {
         rs = stmt.executeQuery(query);
      } catch (SQLException e) {
         closeStatement(stmt);
         throw e;
      }
      if (rs == null)
      {
         log.error("Result set was null.");
         throw new CSLException(MessageHelper.getMessage(MessageHelper.INTERNAL_ERROR, null));
      }
      return rs;
   }
   
   protected void deleteRecord(Connection con, String tablename, int id) throws SQLException
   {
      PreparedStatement stmt = null;
      // The table name is concatenated into the SQL, while the id is bound as a parameter.
      String sqlDelete = "delete from " + tablename + " where id = " + "(?)";
      log.debug("Executing delete query." + "\nQuery:\n" + sqlDelete);
      stmt = con.prepareStatement(sqlDelete);
      if(stmt == null){
          log.error("deleteRecord -> prepareStatement returned a NULL.");
          throw new CSLException(MessageHelper.getMessage(MessageHelper.INTERNAL_ERROR, null));
      }
      try {
         stmt.setInt(1, id);
         stmt.executeUpdate();
      } finally {
         closeStatement(stmt);
      }
   }

   /**
    * Nulling the slot after closing lets a later getConnection borrow a fresh connection instead
    * of returning the closed one.
    */
   @Override
   public void destroy() {
      if (_currConnection != null) {
         closeConnection(_currConnection);
         _currConnection = null;
      }
   }

   /**
    * Acquires the connection now, so a database failure surfaces here rather than on the first
    * query.
    */
   @Override
   public void init() {
      getConnection();
   }
}
