/*
 * Reads campaign report rows for one recipe by calling the stored procedure
 * ta_vtc_main_aggregation_report over a date range and mapping each result row into a
 * CampaignReportData. Missing dates default to the last month up to now, and the dates go into the
 * query as yyyy-MM-dd strings. String filters are quoted into the CALL text by formatStringValue.
 * The connection comes from DAOBase.getConnection and is released through DAOBase.destroy when the
 * call ends, so a later call borrows a new one; delete and loadRecipeData only throw.
 */
package com.telrinia.csl.core.dao.impl;

import com.telrinia.csl.CSLException;
import com.telrinia.csl.MessageHelper;
import com.telrinia.csl.core.dao.CampaignReportDataDAO;
import com.telrinia.csl.domain.CampaignReportData;
import com.telrinia.utils.misc.SimpleDateFormatCache;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CampaignReportDataDAOImpl extends DAOBase implements CampaignReportDataDAO
{

   /**
    * Passed as the first argument of the procedure call; callers of getRecipeData have no way to
    * change it.
    */
   private static final int LBW = 30; // Default lookback window
   private static final String DATEPATTERN = "yyyy-MM-dd";

   /**
    * This method retrieves data from the DB for a reciep between specified dates.
    * @param advertiserName
    * @param campaignName
    * @param adPodName (this is the name of ad placement on a site)
    * @param recipeName
    * @param startDt               Start date of the range
    * @param endDt                 END date of the range
    * @return
    */
   @Override
   public List<CampaignReportData> getRecipeData(String advertiserName,
                                                 String campaignName,
                                                 String adPodName,
                                                 String recipeName,
                                                 Date startDt, Date endDt)
   {
      ArrayList<CampaignReportData> CampaignReportDatasAL = new ArrayList<CampaignReportData>();

      // A month ago from now
      if (startDt == null) {
         // When startDt is missing, the start is one calendar month back from the current moment,
         // keeping the time of day; Calendar clamps the day, so starting from the 31st it lands on
         // the last day of a shorter previous month.
         Calendar c = Calendar.getInstance(); // gets a calendar using the default time zone and locale.
         c.add(Calendar.MONTH, -1);
         startDt = c.getTime();
      }

      // Now
      if (endDt == null) {
         // When endDt is missing, the end is the current moment; only its yyyy-MM-dd part reaches
         // the query.
         endDt = new Date();
      }
      
      SimpleDateFormatCache sdfc = SimpleDateFormatCache.getInstance();
      SimpleDateFormat sdf = null;
      String startDateStr;
      String endDateStr;
      try
      {
         // The formatter borrowed from the cache goes back to it in the finally block whether or
         // not formatting throws; the pattern drops the time of day, so both ends of the range are
         // whole days.
         sdf = SimpleDateFormatCache.getInstance().get(DATEPATTERN);
         startDateStr = sdf.format(startDt);
         endDateStr = sdf.format(endDt);
      } finally
      {
         sdfc.put(sdf);
      }

      // Prepare the query
      Statement stmt = null;
      Connection con = null;
      try
      {
         // Reuses this DAO's current connection if one is set, otherwise borrows one through the
         // factory; destroy in the finally block closes it.
         con = getConnection();
         ResultSet rs = null;

         // The filters are embedded as literals, not bound parameters; a null filter becomes the
         // bare word null, and the two fixed null arguments and the trailing @query are passed as
         // they stand. Example: advertiser O'Neil gives the argument 'O''Neil'.
         String query = "CALL ta_vtc_main_aggregation_report(" + LBW + "," +
                 formatStringValue(startDateStr) + "," +
                 formatStringValue(endDateStr) + "," +
                 formatStringValue(advertiserName) + ",null," +
                 formatStringValue(campaignName) + "," +
                 formatStringValue(adPodName) + "," +
                 formatStringValue(recipeName) + ",null,@query)";

         // Create the Statement
         stmt = con.createStatement();
         if (stmt == null) {
            log.error("createStatment returned a NULL.");
            throw new CSLException(MessageHelper.getMessage(MessageHelper.INTERNAL_ERROR, null));
         }

         // Get the Query Result
         log.debug("Executing select query." + "\nQuery:\n" + query);
         // The procedure is run through executeQuery, so under JDBC it must produce a result set
         // as its result or an SQLException is thrown.
         rs = stmt.executeQuery(query);
         if (rs == null) {
            log.error("Result set was null. There were no CampaignReportDatas found");
            throw new CSLException(MessageHelper.getMessage(MessageHelper.CAMPAIGNREPORTDATADAOIMPL_ERRORFINDINGDATA, null));
         }

         log.debug("Query was successful. Number of CampaignReportDatas found = " + rs.getFetchSize());

         // For each campaign add it to an arraylist
         while (rs.next())
         {
            // Columns are read by position, 1 to 20, so the procedure's column order must match
            // this mapping; getInt and getDouble give 0 for SQL NULL values.
            Date d = rs.getDate(1);
            String adName = rs.getString(2);
            String campName = rs.getString(3);
            String adpodName = rs.getString(4);
            String recName = rs.getString(5);
            String locName = rs.getString(6);
            String buyId = rs.getString(7);
            String pageId = rs.getString(8);
            String adId = rs.getString(9);
            String creativeId = rs.getString(10);
            String siteId = rs.getString(11);
            int imp = rs.getInt(12);
            int click = rs.getInt(13);
            int eng = rs.getInt(14);
            int vtcCount = rs.getInt(15);
            double vtcRev = rs.getDouble(16);
            int ctcCount = rs.getInt(17);
            double ctcRev = rs.getDouble(18);
            int etcCount = rs.getInt(19);
            double etcRev = rs.getDouble(20);

            CampaignReportData data = new CampaignReportData();
            data.setDate(d);
            data.setAdvertiserName(adName);
            data.setCampaignName(campName);
            data.setAdpodName(adpodName);
            data.setRecipeName(recName);
            data.setLocationName(locName);
            data.setBuyId(buyId);
            data.setPageId(pageId);
            data.setAdId(adId);
            data.setCreativeId(creativeId);
            data.setSiteId(siteId);
            data.setNumImpression(imp);
            data.setNumClick(click);
            data.setNumWidgetEvent(eng);
            data.setVtcCount(vtcCount);
            data.setVtcRevenue(vtcRev);
            data.setCtcCount(ctcCount);
            data.setCtcRevenue(ctcRev);
            data.setEtcCount(etcCount);
            data.setEtcRevenue(etcRev);

            log.debug("Found CampaignReportData : " + data.toString());
            CampaignReportDatasAL.add(data);
         }
      }
      catch (SQLException sEx)
      {
         // Failures caught here reach the caller only as an INTERNAL_ERROR CSLException; the
         // details go to the log alone.
         log.error("SQLException occurred in getCampaignReportDatas()" + sEx.getMessage());
         throw new CSLException(MessageHelper.getMessage(MessageHelper.INTERNAL_ERROR, null));
      }
      catch (Exception ex)
      {
         log.error("SQLException occurred in getCampaignReportDatas()" + ex.getMessage());
         throw new CSLException(MessageHelper.getMessage(MessageHelper.INTERNAL_ERROR, null));
      }
      finally {
         // The statement is closed before destroy closes the connection; under JDBC, closing the
         // statement also closes its result set.
         closeStatement(stmt);
         destroy();
      }

      return CampaignReportDatasAL;
   }

   /**
    * Turns a value into a single-quoted SQL literal by doubling backslashes and single quotes, or
    * into the bare word null. Example: a\b'c becomes 'a\\b''c'.
    */
   private String formatStringValue(String val) {
      if (val != null) {
         // escape backslashes and quotes so the value stays a single SQL literal
         val = "'" + val.replace("\\", "\\\\").replace("'", "''") + "'";
      }
      else {
         val = "null";
      }
      return val;
   }

   // Unsupported methods
   @Override
   public void delete(int id)
   {
      // This DAO only reads report data; both write methods throw.
      throw new UnsupportedOperationException("This is not supported");
   }

   public void loadRecipeData(Iterator<CampaignReportData> iterator)
   {
      throw new UnsupportedOperationException("This is not supported");
   }

}
