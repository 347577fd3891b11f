package com.telrinia.csl.core.process;

import com.telrinia.cma.domain.Test;
import com.telrinia.csl.core.process.impl.InvalidTestException;
import com.telrinia.csl.domain.StatsResults;

/**
 * Distributes the recipe weights of a test.
 */
public interface RecipeWeightDistributor {
    
    /**
     * Reweight recipes according to significance test results.
     * @param results Significance test results of the test
     */
	public void distributeWeights(StatsResults results) throws InvalidTestException;
	
	/**
	 * Sets the recommendedWeight of recipes back to currentWeight.
	 * @param test Test being operated on
	 */
	public void defaultRecWeights(Test test);
}
