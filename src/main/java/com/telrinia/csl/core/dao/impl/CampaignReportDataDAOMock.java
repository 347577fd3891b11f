package com.telrinia.csl.core.dao.impl;

import com.telrinia.csl.CSLException;
import com.telrinia.csl.CSLFactory;
import com.telrinia.csl.core.dao.CampaignReportDataDAO;
import com.telrinia.csl.domain.CampaignReportData;
import com.telrinia.utils.misc.SimpleDateFormatCache;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves report rows from a tab-separated file instead of the database; the file is read again on
 * every call.
 */
public class CampaignReportDataDAOMock extends DAOBase implements CampaignReportDataDAO
{
   private static final String DATEPATTERN = "yyyy-MM-dd";

   /**
    * Returns the data from the test log file that matches the specified campaign, ad pod
    * and recipe and lies within the date range. The advertiser name is ignored.
    * @param advertiserName
    * @param campaignName
    * @param adPodName
    * @param recipeName
    * @param startDt
    * @param endDt
    * @return
    */
   @Override
   public List<CampaignReportData> getRecipeData(String advertiserName,
                                String campaignName,
                                String adPodName,
                                String recipeName,
                                Date startDt,
                                Date endDt)
   {
      String logFile = CSLFactory.getInstance().getProperty("com.telrinia.csl.test.logfile");
      // The path comes from the com.telrinia.csl.test.logfile property; a missing or empty value
      // fails the call.
      if (logFile == null || "".equals(logFile)) throw new CSLException("logFile not found: " + logFile);
      else {
         List<CampaignReportData> tempDataAL = readFromFile(logFile);
         ArrayList<CampaignReportData> retDataAL = new ArrayList<CampaignReportData>();
         for (CampaignReportData data : tempDataAL) {
            // recipeName, adPodName and campaignName must be non-null because equals is called on
            // them. Both date bounds are inclusive, but file dates fall at midnight, so a startDt
            // later than midnight skips that day's rows.
            if (recipeName.equals(data.getRecipeName()) &&
                adPodName.equals(data.getAdpodName()) &&
                campaignName.equals(data.getCampaignName()) &&
                !startDt.after(data.getDate()) &&
                !endDt.before(data.getDate()))
            {
               retDataAL.add(data);
            }
         }

         return retDataAL;
      }
   }

   private List<CampaignReportData> readFromFile(String fileName)
   {
      ArrayList<CampaignReportData> CampaignReportDatasAL = new ArrayList<CampaignReportData>();
      FileInputStream fstream = null;
      String strLine = null;
      try
      {
         // Open the given file
         fstream = new FileInputStream(fileName);
         // Get the object of DataInputStream
         DataInputStream in = new DataInputStream(fstream);
         BufferedReader br = new BufferedReader(new InputStreamReader(in));
         //Read File Line By Line
         while ((strLine = br.readLine()) != null)
         {
            // Empty fields are kept, so two tabs in a row leave an empty column; each line needs
            // at least 20 fields.
            ArrayList<String> lineAL = new ArrayList<String>();
            for (String field : strLine.split("\t", -1)) {
               lineAL.add(field.trim());
            }

            // Field 0 uses yyyy-MM-dd; fields 1 to 10 are text and 11 to 19 are numbers, in the
            // same order as the database columns.
            SimpleDateFormat sdf = SimpleDateFormatCache.getInstance().get(DATEPATTERN);
            Date d = sdf.parse(lineAL.get(0));
            String adName = lineAL.get(1);
            String campName = lineAL.get(2);
            String adpodName = lineAL.get(3);
            String recName = lineAL.get(4);
            String locName = lineAL.get(5);
            String buyId = lineAL.get(6);
            String pageId = lineAL.get(7);
            String adId = lineAL.get(8);
            String creativeId = lineAL.get(9);
            String siteId = lineAL.get(10);
            int imp = Integer.valueOf(lineAL.get(11));
            int click = Integer.valueOf(lineAL.get(12));
            int eng = Integer.valueOf(lineAL.get(13));
            int vtcCount = Integer.valueOf(lineAL.get(14));
            double vtcRev = Double.valueOf(lineAL.get(15));
            int ctcCount = Integer.valueOf(lineAL.get(16));
            double ctcRev = Double.valueOf(lineAL.get(17));
            int etcCount = Integer.valueOf(lineAL.get(18));
            double etcRev = Double.valueOf(lineAL.get(19));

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

         //Close the input stream
         in.close();
      }
      catch (Exception e)
      {
         // A missing file, a short line or a parse error aborts the whole read; the exception and
         // the line being read are passed on.
         throw new CSLException("Error while reading log file" + (strLine != null ? " at line: " + strLine : "."), e);
      }
      finally
      {
         try {
            if (fstream != null) fstream.close();
         } catch (IOException e) {
            log.error("Could not close the log file", e);
         }
      }

      return CampaignReportDatasAL;
   }

   @Override
   public void delete(int id) {
      // A no-op here, while the database DAO throws.
      return;
   }

   public static void main(String[] args)
   {
      Date end = new Date(System.currentTimeMillis());
      // Ten days in milliseconds: 10*24*3600*1000 = 864,000,000, which still fits in an int.
      Date start = new Date(System.currentTimeMillis() - 10*24*3600*1000);

      CampaignReportDataDAOMock mock = new CampaignReportDataDAOMock();
      // A null advertiser works here because the mock ignores it.
      List<CampaignReportData> dataAL = mock.getRecipeData(null, "camp1", "adpod1", "recipe1", start, end);
      
      for (CampaignReportData data : dataAL) {
         System.out.println(data.toString());
      }
   }
}
