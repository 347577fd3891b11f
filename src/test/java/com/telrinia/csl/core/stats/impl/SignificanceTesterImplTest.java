/*
 * Checks SignificanceTesterImpl.findSignificant on event samples: the return code and p-value for
 * clear, moderate and no differences, which recipe is picked as significant and winning, and the
 * exact messages of the MalformedHypoTestException thrown for a bad significance level, too few
 * recipes, too few impressions or events, and more events than impressions.
 */
package com.telrinia.csl.core.stats.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telrinia.csl.core.stats.MalformedHypoTestException;
import com.telrinia.csl.domain.SampleInfo;
import com.telrinia.csl.domain.StatsInput;
import com.telrinia.csl.domain.StatsResults;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SignificanceTesterImplTest {

    /** samples given as recipe, impressions, events, ... */
    private static List<SampleInfo> samples(Object... recipeImpsEvents) {
        // Arguments come in threes: recipe id, impressions as Integer, events as Integer; any
        // other type throws ClassCastException.
        List<SampleInfo> samples = new ArrayList<SampleInfo>();
        for (int i = 0; i < recipeImpsEvents.length; i += 3) {
            SampleInfo si = new SampleInfo();
            si.setRecipeId((String) recipeImpsEvents[i]);
            si.setNumImpressions((Integer) recipeImpsEvents[i + 1]);
            si.setNumEvents((Integer) recipeImpsEvents[i + 2]);
            samples.add(si);
        }
        return samples;
    }

    private static StatsResults find(double sigLevel, List<SampleInfo> samples) {
        StatsInput input = new StatsInput();
        input.setCampaignName("camp");
        input.setAdPodName("pod");
        input.setSigLevel(sigLevel);
        // The third argument is passed as true in every case here.
        return new SignificanceTesterImpl().findSignificant(samples, input, true);
    }

    @Test
    public void aClearDifferenceIsSignificantAndPicksTheRecipeThatDiffersMost() {
        // a's 10% rate against b's 5% and c's 4.5% gives a p-value under 0.05, and a is the recipe
        // that differs most.
        StatsResults r = find(0.05, samples("a", 1000, 100, "b", 1000, 50, "c", 1000, 45));
        assertEquals(StatsResults.ReturnCodes.SIGNIFICIANT, r.getReturnCode());
        assertTrue(r.pValue < 0.05);
        assertEquals("a", r.getSignificantRecipes().get(0));
        assertEquals("a", r.getWinningRecipees().get(0));

        // two recipes: one degree of freedom, so a statistic of 5 is significant at 0.05
        r = find(0.05, samples("a", 1000, 30, "b", 1000, 50));
        assertEquals(StatsResults.ReturnCodes.SIGNIFICIANT, r.getReturnCode());
        // The expected 0.0253 is the p-value of a statistic of 5 with one degree of freedom:
        // events average 40, and (30−40)²/40 + (50−40)²/40 = 5.
        assertEquals(0.0253, r.pValue, 1e-4);

        r = find(0.05, samples("a", 1000, 50, "b", 1000, 50));
        assertEquals(StatsResults.ReturnCodes.NOTSIGNIFICIANT, r.getReturnCode());
        // Equal rates give a statistic of 0 and so p = 1.
        assertEquals(1.0, r.pValue, 1e-9);
    }

    @Test
    public void malformedTestsAreRejectedWithTheirMessage() {
        // The level is shown as a percentage, so 1.5 becomes 150.0%; 0 is rejected too.
        assertRejected("Invalid significance level: 150.0% is not between 0 and 100.", 1.5, samples("a", 100, 10, "b", 100, 10));
        assertRejected("Invalid significance level: 0.0% is not between 0 and 100.", 0, samples("a", 100, 10, "b", 100, 10));
        // The messages show the limits: at least 10 impressions and 5 events per recipe, with
        // events formatted as decimals and impressions as integers.
        assertRejected("At least 2 recipes with data are needed.", 0.05, samples("a", 100, 10));
        assertRejected("Recipe b has 9 impressions, fewer than 10.", 0.05, samples("a", 100, 10, "b", 9, 5));
        assertRejected("Recipe b has 4.0 events, fewer than 5.", 0.05, samples("a", 100, 10, "b", 100, 4));
        assertRejected("Recipe b has more events (20.0) than impressions (10).", 0.05, samples("a", 100, 10, "b", 10, 20));
    }

    private static void assertRejected(String message, double sigLevel, List<SampleInfo> samples) {
        try {
            find(sigLevel, samples);
            fail(message);
        } catch (MalformedHypoTestException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
