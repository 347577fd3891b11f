/*
 * Declares the one lookup for campaign report rows, filtered by advertiser, campaign, ad pod,
 * recipe and date range.
 */
package com.telrinia.csl.core.dao;

import com.telrinia.csl.domain.CampaignReportData;

import java.util.Date;
import java.util.List;

public interface CampaignReportDataDAO
{
	List<CampaignReportData> getRecipeData(String advertiserName, String campaignName, String adPodName, String recipeName, Date startDt, Date endDt);
}
