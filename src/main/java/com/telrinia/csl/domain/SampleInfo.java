/*
 * Per-recipe tally of events and impressions, with their ratio as a rate.
 */
package com.telrinia.csl.domain;

public class SampleInfo {

  private String recipeId;
  private double numEvents;
  private int numImpressions;

public double getNumEvents() {
	return numEvents;
}

public void setNumEvents(double numEvents) {
	this.numEvents = numEvents;
}

public int getNumImpressions() {
	return numImpressions;
}

public void setNumImpressions(int numImpressions) {
	this.numImpressions = numImpressions;
}

public String getRecipeId() {
	return recipeId;
}

public void setRecipeId(String recipeId) {
	this.recipeId = recipeId;
}

public double getRate() {
  // Double division: 3 events over 200 impressions gives 0.015; zero impressions gives Infinity,
  // or NaN when events are also zero.
  return numEvents / numImpressions;
}
  
  
public String toString() {
	return "SampleInfo(" + recipeId + "," + numEvents + "," + numImpressions + ")";
  }

}
