/*
 * Builds one SampleInfo per recipe in a StatsInput. It reads that recipe's report rows from the
 * CampaignReportDataDAO over a date window and sums impressions and weighted events. The window is
 * the input's own start and end when it has no test. Otherwise it is the test's look-back window
 * in days, ending now.
 */
package com.telrinia.csl.core.input.impl;

import com.telrinia.csl.CSLFactory;
import com.telrinia.csl.core.dao.CampaignReportDataDAO;
import com.telrinia.csl.core.input.SampleDataProvider;
import com.telrinia.csl.domain.CampaignReportData;
import com.telrinia.csl.domain.SampleInfo;
import com.telrinia.csl.domain.StatsAnalysisSummary;
import com.telrinia.csl.domain.StatsInput;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SampleDataProviderImpl implements SampleDataProvider {

    //return a list of sample info corr. to the recipes its measures and over the given date range
    public List<SampleInfo>  getSampleData(StatsInput testData, StatsAnalysisSummary summary) {
        List<SampleInfo> resultList = new ArrayList<SampleInfo>();
        List<String> recipeIdList = testData.getRecipeIdList();

        //get start of the look back window
        Date currentDate = new Date(System.currentTimeMillis());
        Date startDate;
        if (testData.getTest() == null) { // no test: the input's own date range
            startDate = testData.getStartDate();
            currentDate = testData.getEndDate();
        } else {
            // 24L makes the product a long. In int arithmetic it would overflow from 25 days on,
            // since 25 days is 2,160,000,000 ms, above 2,147,483,647. A 7-day window starts
            // 604,800,000 ms before now.
            startDate = new Date(currentDate.getTime() - 24L*60*60*1000*testData.getTest().getLookBackWindow()); //lookbackwindow in days
        }

        //get data for each recipe
        for (String recipeId: recipeIdList) {
            // The simplified id is both what is queried and what the SampleInfo carries.
            recipeId = testData.simplifyRecipeID(recipeId);
            // No advertiser id is passed, and the same window is used for every recipe.
            SampleInfo sample = getSampleInfo(null, testData.getCampaignName(), testData.getAdPodName(), recipeId,
                    testData.getMeasureWeights(), startDate, currentDate);
            // Only a null row list from the DAO leaves a recipe out. An empty list still gives a
            // sample with zero impressions and zero events.
            if(sample != null)
                resultList.add(sample);
        }
        return resultList;
    }

    //return sampleinfo corr. to the recipe
    private SampleInfo getSampleInfo(String advertiserId, String campaignName, String adPodName, String recipeName, Map<StatsInput.MEASURE, Number> measures, Date startDate, Date endDate) {
        SampleInfo info = null;
        // The DAO is fetched from the factory on every call.
        CampaignReportDataDAO db = CSLFactory.getInstance().getCampaignReportDataDAOImpl();
        List<CampaignReportData> rawData = db.getRecipeData(advertiserId, campaignName, adPodName, recipeName, startDate, endDate);
        if(rawData != null) {
            int netImp = 0;
            double events = 0;
            for (CampaignReportData data: rawData) {
                // Impressions add up in an int for every row, whether or not any measure is given.
                netImp += data.getNumImpression();
                //compute examples using weights
                if (measures != null && !measures.isEmpty()) {
                    Iterator<StatsInput.MEASURE> keys = measures.keySet().iterator();
                    while (keys.hasNext()) {
                        StatsInput.MEASURE m = keys.next();
                        //lookup how many times this measure has happened and how many times, each example should be weighted
                        double weight = measures.get(m).doubleValue();
                        // Each measure adds its per-row count times its weight. With 10 clicks at
                        // weight 1.0 under CTR and 4 widget events at weight 0.5 under ER, a row
                        // adds 12. Any MEASURE constant without a case here adds nothing.
                        switch (m) {
                            case CTR:
                                events += data.getNumClick() * weight;
                                break;
                            case ER:
                                events += data.getNumWidgetEvent() * weight;
                                break;
                            case CTCR:
                                events += data.getCtcRevenue() * weight;
                                break;
                            case CTCC:
                                events += data.getCtcCount() * weight;
                                break;
                            case VTCR:
                                events += data.getVtcRevenue() * weight;
                                break;
                            case VTCC:
                                events += data.getVtcCount() * weight;
                                break;
                            case ETCR:
                                events += data.getEtcRevenue() * weight;
                                break;
                            case ETCC:
                                events += data.getEtcCount() * weight;
                                break;
                        }
                    }
                }
            }
            info = new SampleInfo();
            info.setRecipeId(recipeName);
            info.setNumImpressions(netImp);
            info.setNumEvents(events);
        }
        return info;
    }
}
