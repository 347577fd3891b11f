// Stand-in for the campaign management application (the host program that calls CSL's optimizer): called members only.
package com.telrinia.cma.domain;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A recipe's place in a test: its weight now and the one the optimizer recommends.
 */
@XStreamAlias("testRecipeMapping")
public class TestRecipeMapping {
    private String recipeName;
    private boolean testCandidate;
    private int currentWeight;
    private int recommendedWeight;
    private String optimizationRecipeOutcome;

    public String getRecipeName() {
        return recipeName;
    }

    public boolean isTestCandidate() {
        return testCandidate;
    }

    public int getCurrentWeight() {
        return currentWeight;
    }

    public void setCurrentWeight(int currentWeight) {
        this.currentWeight = currentWeight;
    }

    public int getRecommendedWeight() {
        return recommendedWeight;
    }

    public void setRecommendedWeight(int recommendedWeight) {
        this.recommendedWeight = recommendedWeight;
    }

    public void setOptimizationRecipeOutcome(String optimizationRecipeOutcome) {
        this.optimizationRecipeOutcome = optimizationRecipeOutcome;
    }
}
