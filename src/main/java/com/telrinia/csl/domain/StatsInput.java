package com.telrinia.csl.domain;

import com.telrinia.cma.domain.Test;
import com.telrinia.cma.domain.TestRecipeMapping;
import com.telrinia.csl.MessageHelper;
import com.telrinia.csl.core.process.impl.InvalidTestException;
import com.telrinia.csl.core.stats.impl.Utils;
import com.telrinia.csl.job.CronJob;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Settings for one statistical test of a campaign and ad pod: candidate recipes, measure weights,
 * significance level and date range.
 */
public class StatsInput {
  
  private static Logger log = Logger.getLogger(StatsInput.class);
  public static enum MEASURE {CTR, ER, CTCR, CTCC, VTCR, VTCC, ETCR, ETCC};
  private String campaignName, adPodName;
  private Test test;
  private List<String> recipeIdList;
  private Map<MEASURE, Number> measureWeights;
  
  private double sigLevel;
  private Date startDate, endDate;

  /** id of this campaign and ad pod for use in HTML */
  public String htmlID() {
    // E.g. campaign "Spring Sale" and pod "Pod 1" give "IDSpring_Sale---Pod_1". Only spaces are
    // replaced.
    return "ID" + (getCampaignName() + "---" + getAdPodName()).replaceAll(" ", "_");
  }

  public StatsInput() {
  }

  public StatsInput(Test test) throws InvalidTestException {
 // validate the test attributes passed in
    validateTest(test);
	this.campaignName = test.getCampaignName();
    this.adPodName = test.getAdpodName();
    this.test = test;
    // Builds ids from campaignName and adPodName, so those two must be assigned first.
    this.recipeIdList = setRecipeIdList();
    if (measureWeights == null) measureWeights = new HashMap<MEASURE, Number>();
    // Only these four measures get weights here. The other MEASURE values stay absent until
    // setWeight adds them.
    measureWeights.put(MEASURE.CTCC, test.getCtcMetric());
    measureWeights.put(MEASURE.CTR, test.getCtrMetric());
    measureWeights.put(MEASURE.ER, test.getErMetric());
    measureWeights.put(MEASURE.VTCC, test.getVtcMetric());
    // sigLevel = (100 - confidence level)/100, e.g. 0.05 <==> 95% confidence level
    this.sigLevel = (100.0 - test.getConfidenceLevel())/100.0;
    startDate = test.getStartDate();
    endDate = test.getEndDate();
  }

  public void setCampaignName(String campaignName) {
	  this.campaignName = campaignName;
  }

  public String getCampaignName() {
    return campaignName;
  }

  public void setAdPodName(String adPodName) {
    this.adPodName = adPodName;
  }

  public String getAdPodName() {
    return adPodName;
  }

  /*
   * getRecipeWeight
   * For any given recipe in this test get its currentWeight
   * 
   * @param recipe ID of the recipe for which you want to get the currentWeight
   * @return int currentWeight, or -1 if the recipe is not found
   */
  public int getRecipeWieght(String recipe) {
  	//set recName variable
  	String recName = simplifyRecipeID(recipe);
  	  	
  	List <TestRecipeMapping> testRecipes = test.getTestRecipeMappings();
  	//cycle through testRecipes and check if simplified recipeName matches the current recipe
    for (TestRecipeMapping rec : testRecipes) {
      // Compares the name with the campaign and ad pod prefixes stripped. The first matching
      // mapping wins.
      if (recName.equals(rec.getRecipeName())) {
      	//recipe found, return its current weight
      	  return rec.getCurrentWeight();
      }
  	}  
  	//recipe not found, return -1.
  	return -1;
  }
  
  /*
   * getMinWeight
   * 
   * Gets the minimum recipe weight: the min recipe allocation percentage of the total weight
   * 
   * @return minimum recipe weight
   */
  public int getMinWeight() throws InvalidTestException {
  	int totalWeight = getTotalRecipeWeights();
  	int percentage = test.getMinRecipeAllocation();
     double minWeightPercentage = (double)percentage/100;
     // E.g. a total of 200 at 15% gives 30. Truncation means a total of 7 at 15% gives 1, not
     // 1.05.
     int minWeight = (int)(totalWeight * minWeightPercentage);
     return minWeight;
  }
  
  /*
   * getMaxWeight
   * 
   * Gets the maximum recipe weight: the max recipe allocation percentage of the total weight
   * 
   * @return maximum recipe weight
   */
  public int getMaxWeight() throws InvalidTestException {
  	int totalWeight = getTotalRecipeWeights();
  	int percentage = test.getMaxRecipeAllocation();
     double maxWeightPercentage = (double)percentage/100;
     // Same truncation as getMinWeight, e.g. a total of 7 at 50% gives 3.
     int maxWeight = (int)(totalWeight * maxWeightPercentage);
     return maxWeight;
  }
  
  /*
   * getTotalRecipeWeights
   * 
   * Iterates through the recipes configured in this test. Adds up the currentWeights of the test candidate recipes
   * 
   * @return Total recipe weights in this test
   */
  private int getTotalRecipeWeights() throws InvalidTestException {
  	int totalWeights = 0;
  	List <TestRecipeMapping> testRecipes = test.getTestRecipeMappings();
  	if (testRecipes == null ) {
		throw new InvalidTestException(MessageHelper.getMessage(MessageHelper.STATSINPUT_NORECIPES, null));
  	}
  	for (TestRecipeMapping rec : testRecipes) {
  		// Only test candidates count. The zero check below guarantees callers a positive total.
  		if (rec.isTestCandidate() == true)
  			totalWeights += rec.getCurrentWeight();
  	}
	if (totalWeights == 0) {
		throw new InvalidTestException(MessageHelper.getMessage(MessageHelper.STATSINPUT_WEIGHTSZERO, null));
	}
  	return totalWeights;
  }

  public Map<MEASURE, Number> getMeasureWeights() {
    return measureWeights;
  }
  public void setMeasureWeights(Map<MEASURE, Number> measureWeights) {
    this.measureWeights = measureWeights;
  }

  public void setWeight(MEASURE measure, Number w) {
    // This map is a Hashtable, so a null weight throws NullPointerException.
    if (measureWeights == null) measureWeights = new Hashtable<MEASURE, Number>();
    log.info("setW " + measure + "=" + w);
    measureWeights.put(measure, w);
    log.info(measureWeights);
  }
  
  public double getSigLevel() {
    return sigLevel;
  }

  public void setSigLevel(double sigLevel) {
    this.sigLevel = sigLevel;
  }

  public Test getTest() {
    return test;
  }

  public void setTest(Test test) {
    this.test = test;
  }
  
  /*
   * For a given Test, get all the test candidate recipes and populate the RecipeIdList (campaignName + adPodName + recipeName)
   * 
   * @return list of Recipe IDs.
   */
  private List<String> setRecipeIdList() throws InvalidTestException {
    recipeIdList = new ArrayList<String>(); 
    List<TestRecipeMapping> testRecipes = test.getTestRecipeMappings(); 
 	if (testRecipes == null ) {
		throw new InvalidTestException(MessageHelper.getMessage(MessageHelper.STATSINPUT_NORECIPES, null));
	}

  	for (TestRecipeMapping rec : testRecipes) {
  	    if (rec.isTestCandidate() == true) {
  	  	  String rName = rec.getRecipeName();
  	  	  // Plain concatenation with no separator. simplifyRecipeID reverses it by stripping
  	  	  // prefixes.
  	  	  String name = campaignName + adPodName + rName;
  	  	  recipeIdList.add(name);
  	    }
  	}
	return recipeIdList;
  }
  
  public void setRecipeIdList(List<String> recipeIdList) {
    this.recipeIdList = recipeIdList;
  }

  public List<String> getRecipeIdList() {
    return recipeIdList;
  }

  public Date getEndDate() {
    return endDate;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  public Date getStartDate() {
    return startDate;
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  public String toString() {
    return "StatsInput(" + campaignName + "," + adPodName + "," + startDate + "," + endDate + "," + sigLevel + "," +  getRecipeIdList() + measureWeights + ")";
  }

  /** if weights non null, make sum 1 */
  public void normalizeWeights() {
    if (measureWeights == null) return;
    // E.g. weights 2, 1, 1 become 0.5, 0.25, 0.25. If the weights sum to zero, every result is NaN
    // or infinite.
    double sumW = 0;
    for (Number w : measureWeights.values()) {
      sumW += w.doubleValue();
    }
    for (Map.Entry<MEASURE,Number> e : measureWeights.entrySet()) {
      Number w = e.getValue();
      if (w == null) continue;
      measureWeights.put(e.getKey(), w.doubleValue() / sumW);
    }
  }
  private String event2HTML() {
    OutputStream bs = new ByteArrayOutputStream();
    PrintStream s = new PrintStream(bs);
    // Normalizes in place, so rendering HTML also changes what getMeasureWeights returns.
    normalizeWeights();
    List<MEASURE> tmp = new ArrayList<MEASURE>(measureWeights.keySet());
    // Sorts with the heaviest measure first. A null weight compares equal to anything.
    Collections.sort(tmp, new Comparator<MEASURE>() { public int compare(MEASURE m1, MEASURE m2) {
      Number w1 = measureWeights.get(m1);
      Number w2 = measureWeights.get(m2);
      if (w1 == null || w2 == null) return 0;
      return -Double.compare(w1.doubleValue(), w2.doubleValue());
    } });
    int i = 0;
    DecimalFormat df = new DecimalFormat("0.00");
    for (MEASURE m : tmp) {
      Number w = measureWeights.get(m);
      if (!(w != null && w.doubleValue() > 0)) continue;
      if (i++ > 0) s.print(" + ");
      // A weight of exactly 1 prints the measure alone. Smaller weights get a two-decimal factor
      // and an HTML multiplication sign.
      if (w.doubleValue() < 1) {
        s.print(df.format(w) + "&#xd7;");
      }
      s.print(m);
    }
    return bs.toString();
  }

  /** HTML fragment */
  public String toHTML() {
    OutputStream bs = new ByteArrayOutputStream();
    PrintStream s = new PrintStream(bs);
    s.println("<table>");
    String[] col1 = {"Campaign", "AdPod", "Dates", "Significance level (p-value)", "An 'event' is"};
    // The sentinel start and end dates mean "unbounded". When both are sentinels, the cell reads
    // "all dates".
    String[] col2 = {getCampaignName(), getAdPodName(),
        (getStartDate().equals(CronJob.earlySentinelDate) ? "" : "from " + Utils.date2string(getStartDate()))+
        (getEndDate().equals(CronJob.lateSentinelDate) ? "" : " to " + Utils.date2string(getEndDate()))+
        ((getStartDate().equals(CronJob.earlySentinelDate)
                && getEndDate().equals(CronJob.lateSentinelDate)) ? "all dates" : ""),
                "" + getSigLevel(),
                event2HTML() };
    // Labels and values are paired by index, so both arrays must stay the same length.
    assert col1.length == col2.length;
    for (int i= 0; i < col1.length; i++) {
      s.println("<tr><th style='text-align:left'>" + col1[i] + ":</th>"+
          "<td style='text-align:left'>" + col2[i] +
          "</td></tr>");
    }
    s.println("</table>");
    return bs.toString();
  }

  /**
   * simplifyRecipeID
   * 
   * input recipeID is in the format campaignName + adPodName + recipeName
   * 
   * @param recipeID recipeID to be simplified
   * @return simplified recipeID
   */
  public String simplifyRecipeID(String recipeID) {
	  // E.g. campaign "Sale", pod "PodA", id "SalePodARed" gives "Red". The campaign prefix is
	  // stripped before the pod prefix, and each only when present.
	  String simpleID = recipeID;
	  String campaign = campaignName;
	  String adPod = adPodName;
	  if (simpleID.startsWith(campaign))
		  simpleID = simpleID.substring(campaign.length());
	  if (simpleID.startsWith(adPod))
		  simpleID = simpleID.substring(adPod.length());
	  return simpleID;
  }
  
  /**
   * validateTest
   * 
   * The given test may not be a complete test. Let us do some minimal vaidation
   * required for initializing the feilds of a StatsInput object.
   * 
   * @param t Under consideration.
   * @throws InvalidTestException
   */
 
  private void validateTest(Test t) throws InvalidTestException {
	// Checks run in order and the first failure throws. Recipe names are checked only once the
	// header fields pass.
	if (t == null ) {
		throw new InvalidTestException(MessageHelper.getMessage(MessageHelper.STATSINPUT_EMPTYTEST, null));
	}
	else if (t.getStartDate() == null) {
		throw new InvalidTestException(MessageHelper.getMessage(MessageHelper.STATSINPUT_INVALIDSTART, null));
	}
	else if (t.getEndDate() == null) {
		throw new InvalidTestException(MessageHelper.getMessage(MessageHelper.STATSINPUT_INVALIDEND, null));
	}
	else if (t.getCampaignName() == null || "".equals(t.getCampaignName())) {
		throw new InvalidTestException(MessageHelper.getMessage(MessageHelper.STATSINPUT_INVALIDCAMPNAME, null));	
	}
	else if (t.getAdpodName() == null || "".equals(t.getAdpodName())) {
		throw new InvalidTestException(MessageHelper.getMessage(MessageHelper.STATSINPUT_INVALIDADPODNAME, null));	
	}
	    
    List<TestRecipeMapping> recipes = t.getTestRecipeMappings();
    // A null or empty recipe list is rejected, and every mapping needs a non-empty name.
    if (recipes != null && !recipes.isEmpty()) {
		for (TestRecipeMapping r : recipes) {
			if (r.getRecipeName() == null || "".equals(r.getRecipeName())) {
				throw new InvalidTestException(MessageHelper.getMessage(MessageHelper.STATSINPUT_INVALIDRECIPENAME, null));
			}
		}
    }
    else {
    	throw new InvalidTestException(MessageHelper.getMessage(MessageHelper.STATSINPUT_NORECIPES, null));
    }
  	
  }
}
