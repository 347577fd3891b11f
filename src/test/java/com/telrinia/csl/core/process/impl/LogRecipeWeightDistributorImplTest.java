/*
 * Checks LogRecipeWeightDistributorImpl, which turns recipes classed as winners, normal ones and
 * losers into recommended weights. distribute parses one test through the fixture file, builds
 * StatsResults around it with r1 winning, r2 normal and r3 losing, runs distributeWeights, and
 * reads the recommended weights back in recipe order. The tests expect weights summing to 100
 * inside the test's min and max allocation, unchanged weights once the end date is past, and an
 * InvalidTestException for allocations outside 0 to 100.
 */
package com.telrinia.csl.core.process.impl;

import static com.telrinia.csl.ReportFixtures.testXml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telrinia.cma.domain.TestRecipeMapping;
import com.telrinia.csl.ReportFixtures;
import com.telrinia.csl.domain.StatsInput;
import com.telrinia.csl.domain.StatsResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LogRecipeWeightDistributorImplTest {
    private final LogRecipeWeightDistributorImpl distributor = new LogRecipeWeightDistributorImpl();

    /** distributes the weights of the test with r1 winning, r2 normal and r3 losing; gives the recommended weights */
    private List<Integer> distribute(String testXml) throws Exception {
        StatsResults results = new StatsResults();
        results.input = new StatsInput(ReportFixtures.tests(testXml).get(0));
        results.setWinningRecipees(new ArrayList<String>(Arrays.asList("r1")));
        results.setNormalRecipes(new ArrayList<String>(Arrays.asList("r2")));
        results.setLosingRecipes(new ArrayList<String>(Arrays.asList("r3")));
        distributor.distributeWeights(results);
        List<Integer> weights = new ArrayList<Integer>();
        // Weights are read from the same Test object held by results.input, so the distributor
        // must write them onto its mappings.
        for (TestRecipeMapping r : results.input.getTest().getTestRecipeMappings()) {
            weights.add(r.getRecommendedWeight());
        }
        return weights;
    }

    @Test
    public void losersGiveWeightToWinnersWithinTheAllocations() throws Exception {
        // With bounds 10 to 80 and 34/33/33, r1 must rise, r3 must fall and the total stay 100.
        List<Integer> w = distribute(testXml(1, "wd", "2099-12-31", 10, 80, "r1=34", "r2=33", "r3=33"));
        assertTrue(w.toString(), w.get(0) > 34 && w.get(2) < 33);
        assertEquals(100, w.get(0) + w.get(1) + w.get(2));

        // the winner is at the 40% ceiling already, and no recipe may fall under 20%
        w = distribute(testXml(1, "wd", "2099-12-31", 20, 40, "r1=40", "r2=30", "r3=30"));
        // r1 already at the 40 ceiling stays there, so the 60 left splits between r2 and r3, with
        // r3 losing weight yet keeping at least 20.
        assertEquals(Integer.valueOf(40), w.get(0));
        assertTrue(w.toString(), w.get(1) >= 20 && w.get(1) <= 40 && w.get(2) >= 20 && w.get(2) < 30);
        assertEquals(100, w.get(0) + w.get(1) + w.get(2));
    }

    @Test
    public void aTestWhoseEndDateHasPassedKeepsItsWeights() throws Exception {
        // With the end date already past, the current weights 34/33/33 come back as the
        // recommendations.
        assertEquals(Arrays.asList(34, 33, 33),
                distribute(testXml(1, "wd", "2020-12-31", 10, 80, "r1=34", "r2=33", "r3=33")));
    }

    @Test
    public void allocationsOutsideZeroToHundredAreRejected() throws Exception {
        // Each case gives min, max and the word expected in the message: -1 as minimum, 101 as
        // maximum.
        for (String[] c : new String[][] {{"-1", "80", "minimum"}, {"10", "101", "maximum"}}) {
            try {
                distribute(testXml(1, "wd", "2099-12-31", Integer.parseInt(c[0]), Integer.parseInt(c[1]),
                        "r1=34", "r2=33", "r3=33"));
                fail("allocation " + c[0] + ".." + c[1]);
            } catch (InvalidTestException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("The " + c[2] + " recipe allocation is invalid"));
            }
        }
    }
}
