package com.telrinia.csl.core.process;

import com.telrinia.cma.RepositoryException;
import com.telrinia.cma.domain.Test;

import java.util.List;

/**
 * Optimizes the recipe weights of active tests.
 */
public interface RecipeOptimizer {
    /**
     * Main controller which executes the optimization process.
     * 
     * This method uses AdPodProvider to retrieve the tests which need to be reweighted,
     * optimizes those tests and records the results.
     */
	public void optimize() throws RepositoryException;
    
    /**
     * Core method which performs the optimization of the given tests.
     * 
     * @param tests The tests that being optimized
     * @return Finalized test (new weights in TestRecipeMappings.recommendedWeight)
     */
    public List<Test> optimize(List<Test> tests);    
}
