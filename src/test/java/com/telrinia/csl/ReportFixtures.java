/*
 * Test fixtures that set up the two inputs the optimizer reads: rows of the campaign_report table,
 * written and deleted through the shared DB connection factory, and an XML list of tests written
 * to the file named by the com.telrinia.csl.test.input property. tests writes that file and reads
 * it back through the factory's ad pod provider, so callers get parsed Test objects. Each fixture
 * opens and closes its own connection per call.
 */
package com.telrinia.csl;

import com.telrinia.cma.domain.Test;
import com.telrinia.csl.core.dao.impl.CSLDBConnectionFactory;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.List;

/**
 * Report rows in the DB and tests XML for the tests.
 */
public final class ReportFixtures {
    /**
     * writeTests creates only this directory, so the write fails if the configured input file's
     * folder lies elsewhere and does not exist.
     */
    public static final File DIR = new File("target/test-data");

    /**
     * Deletes every row of one campaign so a test's counts don't include rows left by earlier
     * runs; call it before addRow for the same campaign.
     */
    public static void clearRows(String campaign) throws Exception {
        try (Connection con = CSLDBConnectionFactory.getInstance().getConnection();
             PreparedStatement st = con.prepareStatement("DELETE FROM campaign_report WHERE campaign_name = ?")) {
            st.setString(1, campaign);
            st.executeUpdate();
        }
    }

    /**
     * Inserts one daily report row with the advertiser fixed to acme; nothing here checks
     * duplicates, so adding the same campaign, ad pod, recipe and date twice gives two rows.
     */
    public static void addRow(String campaign, String adPod, String recipe, LocalDate date, int imps, int clicks)
            throws Exception {
        try (Connection con = CSLDBConnectionFactory.getInstance().getConnection();
             PreparedStatement st = con.prepareStatement("INSERT INTO campaign_report (report_date, advertiser_name,"
                     + " campaign_name, adpod_name, recipe_name, impressions, clicks) VALUES (?, 'acme', ?, ?, ?, ?, ?)")) {
            st.setDate(1, java.sql.Date.valueOf(date));
            st.setString(2, campaign);
            st.setString(3, adPod);
            st.setString(4, recipe);
            st.setInt(5, imps);
            st.setInt(6, clicks);
            st.executeUpdate();
        }
    }

    /** XML of an autopilot test of ad pod "pod"; each recipe is given as name=currentWeight */
    public static String testXml(int id, String campaign, String end, int min, int max, String... recipes) {
        // Builds the XML by plain concatenation, so names must not contain XML special characters;
        // look back window, confidence level, optimization mode and CTR metric are fixed, and only
        // id, campaign, end date and the allocation bounds vary.
        StringBuilder sb = new StringBuilder("<test><id>" + id + "</id><name>t" + id + "</name><campaignName>" + campaign
                + "</campaignName><adpodName>pod</adpodName><autoPilot>true</autoPilot><startDate>2020-01-01</startDate>"
                + "<endDate>" + end + "</endDate><lookBackWindow>30</lookBackWindow><confidenceLevel>95</confidenceLevel>"
                + "<optimizationMode>7</optimizationMode><minRecipeAllocation>" + min + "</minRecipeAllocation>"
                + "<maxRecipeAllocation>" + max + "</maxRecipeAllocation><ctrMetric>1</ctrMetric><testRecipeMappings>");
        for (String recipe : recipes) {
            // Each recipe is given as name=weight, e.g. r1=34 gives recipeName r1 and
            // currentWeight 34; a recipe without '=' throws ArrayIndexOutOfBoundsException here.
            String[] nameWeight = recipe.split("=");
            sb.append("<testRecipeMapping><recipeName>").append(nameWeight[0]).append("</recipeName>")
                    .append("<testCandidate>true</testCandidate><currentWeight>").append(nameWeight[1])
                    .append("</currentWeight></testRecipeMapping>");
        }
        return sb.append("</testRecipeMappings></test>").toString();
    }

    /** writes the tests to the input file of AdPodProviderMock and reads them back through it */
    public static List<Test> tests(String... testXml) throws Exception {
        // The provider reads the file just written, so its result holds exactly the tests passed
        // in.
        writeTests(testXml);
        return CSLFactory.getInstance().getAdPodProvider().getActiveTestsForOptimization();
    }

    /**
     * Overwrites the whole input file, so each call keeps only the tests given to it.
     */
    public static void writeTests(String... testXml) throws Exception {
        DIR.mkdirs();
        Files.writeString(new File(CSLFactory.getInstance().getProperty("com.telrinia.csl.test.input")).toPath(),
                "<list>" + String.join("", testXml) + "</list>");
    }
}
