/*
 * End-to-end checks of the recipe optimizer obtained from the factory. The first test seeds report
 * rows, writes the tests file, runs optimize() and parses the output XML with a regex. The second
 * passes Test objects to optimize(tests) and reads their summaries. Both rely on the factory's
 * configured files and on the campaign_report table, so each clears its campaign's rows first.
 */
package com.telrinia.csl.core.process.impl;

import static com.telrinia.csl.ReportFixtures.testXml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telrinia.cma.domain.TestRecipeMapping;
import com.telrinia.csl.CSLFactory;
import com.telrinia.csl.ReportFixtures;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class RecipeOptimizerTest {

    @Test
    public void optimizeMovesWeightFromTheLoserToTheWinnerAndWritesTheTestsBack() throws Exception {
        ReportFixtures.clearRows("opt-camp");
        // Dated relative to today so the data stays recent on every run; each recipe has 5000
        // impressions, with click rates of 5%, 3% and 1%.
        LocalDate yesterday = LocalDate.now().minusDays(1);
        ReportFixtures.addRow("opt-camp", "pod", "win", yesterday, 5000, 250);
        ReportFixtures.addRow("opt-camp", "pod", "mid", yesterday, 5000, 150);
        ReportFixtures.addRow("opt-camp", "pod", "lose", yesterday, 5000, 50);
        ReportFixtures.writeTests(testXml(1, "opt-camp", "2099-12-31", 10, 80, "win=34", "mid=33", "lose=33"));
        File output = new File(CSLFactory.getInstance().getProperty("com.telrinia.csl.test.output"));
        // Deleting the old output makes sure the file read below was written by this run.
        output.delete();

        CSLFactory.getInstance().getRecipeOptimizer().optimize();

        String xml = Files.readString(output.toPath());
        // Captures per recipe its name, current weight, recommended weight and outcome; DOTALL
        // with the lazy .*? lets the name and the current weight lie on different lines.
        Matcher m = Pattern.compile("<recipeName>(\\w+)</recipeName>.*?<currentWeight>(\\d+)</currentWeight>\\s*"
                + "<recommendedWeight>(\\d+)</recommendedWeight>\\s*"
                + "<optimizationRecipeOutcome>([^<]+)</optimizationRecipeOutcome>", Pattern.DOTALL).matcher(xml);
        Map<String, Integer> weights = new HashMap<String, Integer>();
        Map<String, String> outcomes = new HashMap<String, String>();
        while (m.find()) {
            // For an autopilot test the output is expected to set the current weight to the
            // recommended one.
            assertEquals("autopilot: current weight = recommended", m.group(2), m.group(3));
            weights.put(m.group(1), Integer.valueOf(m.group(3)));
            outcomes.put(m.group(1), m.group(4));
        }
        assertTrue(weights.toString(), weights.get("win") > 34);
        assertTrue(weights.toString(), weights.get("lose") < 33);
        // Weight moves from lose to win while the total stays 100; mid, between them, is expected
        // to be labelled Not significant.
        assertEquals(100, weights.get("win") + weights.get("mid") + weights.get("lose"));
        assertEquals("Winner", outcomes.get("win"));
        assertEquals("Loser", outcomes.get("lose"));
        assertEquals("Not significant", outcomes.get("mid"));
        assertTrue(xml.contains("<summary>A significant difference was found between the recipes.</summary>"));
    }

    @Test
    public void aFailingTestKeepsItsWeightsAndSaysWhyInItsSummary() throws Exception {
        ReportFixtures.clearRows("thin-camp");
        // 9 impressions per recipe is one short of the minimum of 10 the significance tester
        // requires.
        ReportFixtures.addRow("thin-camp", "pod", "a", LocalDate.now(), 9, 5);
        ReportFixtures.addRow("thin-camp", "pod", "b", LocalDate.now(), 9, 5);
        // The first test has an empty campaign name and the second too little data; both go
        // through one call, so a failure in one must not stop the other.
        List<com.telrinia.cma.domain.Test> tests = ReportFixtures.tests(
                testXml(1, "", "2099-12-31", 10, 80, "a=60", "b=40"),
                testXml(2, "thin-camp", "2099-12-31", 10, 80, "a=60", "b=40"));

        List<com.telrinia.cma.domain.Test> result = CSLFactory.getInstance().getRecipeOptimizer().optimize(tests);

        assertEquals(2, result.size());
        assertEquals("Invalid test: The test has no campaign name.", result.get(0).getSummary());
        assertEquals("Significance test failed: Recipe a has 9 impressions, fewer than 10.", result.get(1).getSummary());
        for (com.telrinia.cma.domain.Test t : result) {
            for (TestRecipeMapping r : t.getTestRecipeMappings()) {
                // A failing test gets its current weights as its recommendations.
                assertEquals(r.getCurrentWeight(), r.getRecommendedWeight());
            }
        }
    }
}
