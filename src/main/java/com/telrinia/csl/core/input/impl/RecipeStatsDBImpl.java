/*
 * Holds campaign report rows in memory, keyed by each row's recipe id, loaded from a
 * CPRDataProvider at construction. The ranged getRecipeData walks the range day by day, looking up
 * the formatted day followed by the caller's key. A reload builds a complete new map and swaps it
 * into the AtomicReference, so each reader keeps using whichever whole map it fetched.
 */
package com.telrinia.csl.core.input.impl;

import com.telrinia.csl.CSLConfigurationException;
import com.telrinia.csl.core.input.CPRDataProvider;
import com.telrinia.csl.core.input.RecipeStatsDB;
import com.telrinia.csl.domain.CampaignReportData;
import com.telrinia.utils.data.RWLockedTreeMap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * This is a data holding class for the recipe stats. All get operations work on
 * the in-memory copy of the data
 */
public class RecipeStatsDBImpl implements RecipeStatsDB {

    private static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    private static Logger log = Logger.getLogger(RecipeStatsDBImpl.class);
    //data variables
    //RWLockedTreeMap<recipeid, CampaignReportData>.
    private AtomicReference<RWLockedTreeMap<String,CampaignReportData>> sampleInfoMap =
            new AtomicReference<RWLockedTreeMap<String,CampaignReportData>>(new RWLockedTreeMap<String,CampaignReportData>());

    //return campaign data corr. to the recipeid and timestamp
    private CampaignReportData getRecipeData(String key) {
        // Reads whichever map is current at the time of the call.
        return sampleInfoMap.get().safeGet(key);
    }

    public RecipeStatsDBImpl(CPRDataProvider prov) {
        // Loading happens in the constructor, so a provider failure propagates and no instance is
        // made.
        init(prov);
    }

    @Override
    public void loadRecipeData(Iterator<CampaignReportData> iterator) {
        // A null or empty iterator leaves the current map in place.
        if(iterator == null)
            return;
        if (iterator.hasNext()) {
            RWLockedTreeMap<String,CampaignReportData> nameMap = new RWLockedTreeMap<String, CampaignReportData>();
            while (iterator.hasNext()) {
                CampaignReportData rawData = iterator.next();
                // Rows are keyed by getRecipeId, which for CPRDataProviderV1 rows already starts
                // with the date.
                nameMap.put(rawData.getRecipeId(), rawData);
            }
            // The new map replaces the old one only if no other load swapped in between the get
            // and this call; otherwise this load is dropped.
            sampleInfoMap.compareAndSet(sampleInfoMap.get(), nameMap);
        }
    }

    //return recipe data corr. to the recipe id in the given date range
    @Override
    public List<CampaignReportData> getRecipeData(String key, Date startDate, Date endDate) {
        CampaignReportData data = null;
        List<CampaignReportData> result = new ArrayList<CampaignReportData>();
        if(startDate == null || endDate == null)
        {
            log.error("Invalid start and end date specified");
            return result;
        }
        if(startDate != null && endDate != null)
        {
            if(startDate.after(endDate))
            {
                log.error("Start date is before the end date - nothing selected");
                return result;
            }
        }
        Calendar tmpCal = Calendar.getInstance();
        tmpCal.setTime(startDate);
        // The end is exclusive and the start's time of day is kept. From day 1 at 10:00 to day 3
        // at 09:00, the loop looks up day 1 and day 2, since day 3 at 10:00 is not before the end.
        while(tmpCal.getTime().getTime()<endDate.getTime())
        {
            String date;
            // df is shared by every caller, and SimpleDateFormat is not thread-safe.
            synchronized (df) {
                date = df.format(tmpCal.getTime());
            }
            // Keys are the yyyy-MM-dd day followed by the caller's key with no separator, so the
            // caller passes the three non-date key columns joined together.
            data = getRecipeData(date + key);
            if(data != null)
                result.add(data);
            // Adding to DAY_OF_MONTH rolls over into the next month and year.
            tmpCal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return result;
    }

    private void init(CPRDataProvider prov) throws CSLConfigurationException {
        Iterator<CampaignReportData> recipeData = prov.loadCampaignPerfData();
        loadRecipeData(recipeData);
    }
}
