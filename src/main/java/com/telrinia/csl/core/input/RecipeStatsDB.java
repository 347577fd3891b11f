/*
 * Accepts campaign performance rows from an iterator and returns the rows for one key across a
 * date range.
 */
package com.telrinia.csl.core.input;

import com.telrinia.csl.domain.CampaignReportData;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public interface RecipeStatsDB {
    public void loadRecipeData(Iterator<CampaignReportData> prov);
    public List<CampaignReportData> getRecipeData(String key, Date startDate, Date endDate);
}
