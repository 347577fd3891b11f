/*
 * Mutable record of one campaign report row. It holds a date, identifying names and ids, counts of
 * impressions, clicks and widget events, and vtc, etc and ctc counts with their revenues. Values
 * arrive through a constructor or the setters, and each getter returns its field unchanged. Fields
 * left unset stay null or zero.
 */
package com.telrinia.csl.domain;

import java.util.Date;

/**
 * This class represents extended report data for campaigns.
 */
public class CampaignReportData {


	/**
	 * Stored and returned by reference, so a caller that mutates the Date it passed in or got back
	 * changes this record.
	 */
	private Date date;

	private String recipeId;
	private String advertiserName;
	private String campaignName;
	private String adpodName;
	private String recipeName;
	private String locationName;
	private String buyId;
	private String pageId;
	private String adId;
	private String creativeId;
	private String siteId;

	/**
	 * Stored as int, so any totals kept here must stay within int range.
	 */
	private int numImpression;
	private int numClick;
	private int numWidgetEvent;

	/**
	 * Each count pairs with a revenue field below; the long constructor takes each count
	 * immediately followed by its revenue.
	 */
	private int vtcCount;
	private int etcCount;
	private int ctcCount;

	private double vtcRevenue;
	private double etcRevenue;
	private double ctcRevenue;

	/**
	 * Leaves every field at its default, to be filled through the setters.
	 */
	public CampaignReportData() {}
	
	/**
	 * Fills only the date, recipe id and the three basic counts; names, other ids and the vtc, etc
	 * and ctc figures stay null or zero. Here id is the second argument, while the long
	 * constructor takes recipeId last.
	 */
	public CampaignReportData(Date date, String id, int imps, int clicks, int widgetEvents) {
		this.date = date;
		this.recipeId = id;
		this.numImpression = imps;
		this.numClick = clicks;
		this.numWidgetEvent = widgetEvents;
	}


	/**
	 * @param date
	 * @param advertiserName
	 * @param campaignName
     * @param adpodName
	 * @param recipeName
	 * @param locationName
	 * @param buyId
	 * @param pageId
	 * @param adId
	 * @param creativeId
	 * @param siteId
	 * @param numImpression
	 * @param numClick
	 * @param numWidgetEvent
	 */
	public CampaignReportData(
            Date date, String advertiserName, String campaignName, String adpodName, String recipeName, String
            locationName, String buyId,
			String pageId, String adId, String creativeId, String siteId, int numImpression, int numClick, int
			numWidgetEvent, int vtcCount, double vtcRevenue, int ctcCount, double ctcRevenue, int etcCount, double
			etcRevenue, String recipeId) {
		// Parameter order differs from field order: the counts and revenues come as vtc, ctc, etc
		// pairs, and recipeId is the final argument. A call with adjacent ints or doubles swapped
		// still compiles.
		this.adId = adId;
        this.adpodName = adpodName;
		this.advertiserName = advertiserName;
		this.buyId = buyId;
		this.campaignName = campaignName;
		this.creativeId = creativeId;
		this.ctcCount = ctcCount;
		this.ctcRevenue = ctcRevenue;
		this.date = date;
		this.etcCount = etcCount;
		this.etcRevenue = etcRevenue;
		this.locationName = locationName;
		this.numClick = numClick;
		this.numImpression = numImpression;
		this.numWidgetEvent = numWidgetEvent;
		this.pageId = pageId;
		this.recipeId = recipeId;
		this.recipeName = recipeName;
		this.siteId = siteId;
		this.vtcCount = vtcCount;
		this.vtcRevenue = vtcRevenue;
	}

	/**
	 * Shows only the fields the short constructor sets, so records that differ in names, ids or
	 * revenues can print alike.
	 */
	public String toString() {
		return "CampaignReportData(" + date + "," + recipeId + "," + numImpression + "," + numClick + "," +
				numWidgetEvent + ")";
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * @param date the date to set
	 */
	public void setDate(Date date) {
		this.date = date;
	}


	/**
	 * @return the numClick
	 */
	public int getNumClick() {
		return numClick;
	}


	/**
	 * @param numClick the numClick to set
	 */
	public void setNumClick(int numClick) {
		this.numClick = numClick;
	}


	/**
	 * @return the numImpression
	 */
	public int getNumImpression() {
		return numImpression;
	}


	/**
	 * @param numImpression the numImpression to set
	 */
	public void setNumImpression(int numImpression) {
		this.numImpression = numImpression;
	}


	/**
	 * @return the numWidgetEvent
	 */
	public int getNumWidgetEvent() {
		return numWidgetEvent;
	}


	/**
	 * @param numWidgetEvent the numWidgetEvent to set
	 */
	public void setNumWidgetEvent(int numWidgetEvent) {
		this.numWidgetEvent = numWidgetEvent;
	}


	/**
	 * The remaining accessors pass values through without validation, so null or empty ids and
	 * names are kept as given.
	 */
	public String getRecipeId() {
		return recipeId;
	}

	public void setRecipeId(String recipeId) {
		this.recipeId = recipeId;
	}

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public String getAdpodName() {
		return adpodName;
	}

	public void setAdpodName(String adpodName) {
		this.adpodName = adpodName;
	}

	public String getAdvertiserName() {
		return advertiserName;
	}

	public void setAdvertiserName(String advertiserName) {
		this.advertiserName = advertiserName;
	}

	public String getBuyId() {
		return buyId;
	}

	public void setBuyId(String buyId) {
		this.buyId = buyId;
	}

	public String getCampaignName() {
		return campaignName;
	}

	public void setCampaignName(String campaignName) {
		this.campaignName = campaignName;
	}

	public String getCreativeId() {
		return creativeId;
	}

	public void setCreativeId(String creativeId) {
		this.creativeId = creativeId;
	}

	public int getCtcCount() {
		return ctcCount;
	}

	public void setCtcCount(int ctcCount) {
		this.ctcCount = ctcCount;
	}

	/**
	 * Revenue is a double, so sums across many rows carry binary floating-point rounding.
	 */
	public double getCtcRevenue() {
		return ctcRevenue;
	}

	public void setCtcRevenue(double ctcRevenue) {
		this.ctcRevenue = ctcRevenue;
	}

	public int getEtcCount() {
		return etcCount;
	}

	public void setEtcCount(int etcCount) {
		this.etcCount = etcCount;
	}

	public double getEtcRevenue() {
		return etcRevenue;
	}

	public void setEtcRevenue(double etcRevenue) {
		this.etcRevenue = etcRevenue;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getRecipeName() {
		return recipeName;
	}

	public void setRecipeName(String recipeName) {
		this.recipeName = recipeName;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public int getVtcCount() {
		return vtcCount;
	}

	public void setVtcCount(int vtcCount) {
		this.vtcCount = vtcCount;
	}

	public double getVtcRevenue() {
		return vtcRevenue;
	}

	public void setVtcRevenue(double vtcRevenue) {
		this.vtcRevenue = vtcRevenue;
	}
}
