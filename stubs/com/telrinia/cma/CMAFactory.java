// Stand-in for the campaign management application (the host program that calls CSL's optimizer): called members only.
package com.telrinia.cma;

import com.telrinia.cma.domain.Test;
import com.telrinia.cma.domain.TestRecipeMapping;
import com.telrinia.cma.service.AdPodProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the application's AdPodProvider. This stand-in keeps the tests in memory.
 */
public class CMAFactory {
    private static CMAFactory instance;
    private final AdPodProvider adPodProvider = new MemoryAdPodProvider();

    public static synchronized CMAFactory getInstance() throws CMAConfigurationException {
        if (instance == null) {
            instance = new CMAFactory();
        }
        return instance;
    }

    public AdPodProvider getAdPodProvider() {
        return adPodProvider;
    }

    private static class MemoryAdPodProvider implements AdPodProvider {
        private final List<Test> tests = new ArrayList<Test>();

        public synchronized List<Test> getActiveTestsForOptimization() {
            return new ArrayList<Test>(tests);
        }

        public synchronized void updateTest(Test test, boolean deep) {
            tests.removeIf(t -> t.getId() == test.getId());
            tests.add(test);
        }

        public void updateRecipeWeightToRecommendedWeight(Test test) {
            if (!test.isAutoPilot()) {
                return;
            }
            for (TestRecipeMapping recipe : test.getTestRecipeMappings()) {
                recipe.setCurrentWeight(recipe.getRecommendedWeight());
            }
            updateTest(test, true);
        }
    }
}
