/*
 * Checks that StatsAnalyzerImpl.execute keeps going after an input it cannot analyze: the first
 * test's campaign has no report rows, while the second's two recipes have close click rates.
 */
package com.telrinia.csl.core.process.impl;

import static com.telrinia.csl.ReportFixtures.testXml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telrinia.csl.CSLFactory;
import com.telrinia.csl.ReportFixtures;
import com.telrinia.csl.domain.StatsInput;
import com.telrinia.csl.domain.StatsResults;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StatsAnalyzerImplTest {

    @Test
    public void aMalformedInputIsRecordedInItsSummaryAndTheNextIsStillAnalyzed() throws Exception {
        // sa-empty is cleared and gets no rows, so its recipes have 0 impressions.
        ReportFixtures.clearRows("sa-empty");
        ReportFixtures.clearRows("sa-camp");
        ReportFixtures.addRow("sa-camp", "pod", "a", LocalDate.now(), 1000, 50);
        ReportFixtures.addRow("sa-camp", "pod", "b", LocalDate.now(), 1000, 52);
        List<com.telrinia.cma.domain.Test> tests = ReportFixtures.tests(
                testXml(1, "sa-empty", "2099-12-31", 10, 80, "a=50", "b=50"),
                testXml(2, "sa-camp", "2099-12-31", 10, 80, "a=50", "b=50"));

        List<StatsResults> results = CSLFactory.getInstance().getStatsAnalyzermpl().execute(
                Arrays.asList(new StatsInput(tests.get(0)), new StatsInput(tests.get(1))));

        assertEquals(2, results.size());
        // The failed input still gets a result, with no return code, and its reason goes into its
        // Test's summary.
        assertNull(results.get(0).getReturnCode());
        assertTrue(tests.get(0).getSummary(), tests.get(0).getSummary().contains("Recipe a has 0 impressions"));
        // 50 and 52 clicks in 1000 impressions each are not significantly different, so both
        // recipes are listed as normal.
        assertEquals(StatsResults.ReturnCodes.NOTSIGNIFICIANT, results.get(1).getReturnCode());
        assertEquals(2, results.get(1).getNormalRecipes().size());
    }
}
