// Stand-in for the campaign management application (the host program that calls CSL's optimizer): called members only.
package com.telrinia.cma.service;

import com.telrinia.cma.InvalidTestException;
import com.telrinia.cma.RepositoryException;
import com.telrinia.cma.domain.Test;

import java.util.List;

/**
 * Access to the campaign management application's tests.
 */
public interface AdPodProvider {
    List<Test> getActiveTestsForOptimization() throws RepositoryException;

    /** stores the test, replacing the one with its id */
    void updateTest(Test test, boolean deep) throws InvalidTestException, RepositoryException;

    /** for an autopilot test, makes each recommended weight the current one and stores the test */
    void updateRecipeWeightToRecommendedWeight(Test test) throws RepositoryException;
}
