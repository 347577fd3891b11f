/*
 * Checks both report data sources behind getRecipeData: the database one, reached through the
 * factory's DAO, and the mock that reads a tab-separated log file named by the
 * com.telrinia.csl.test.logfile property. Each test seeds rows that differ by one key at a time
 * (recipe, ad pod, campaign, date) and expects back only the rows that match all keys inside the
 * date range. For the database both ends of the range are included.
 */
package com.telrinia.csl.core.dao.impl;

import static org.junit.Assert.assertEquals;

import com.telrinia.csl.CSLFactory;
import com.telrinia.csl.ReportFixtures;
import com.telrinia.csl.domain.CampaignReportData;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.List;

import org.junit.Test;

public class CampaignReportDataDAOTest {
    /**
     * SimpleDateFormat isn't thread-safe; each test instance has its own and uses it from one
     * thread.
     */
    private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    @Test
    public void theStoredProcedureGivesOneRecipesRowsWithinTheDates() throws Exception {
        // Clears rows from earlier runs so that the count of 2 holds.
        ReportFixtures.clearRows("dao-camp");
        ReportFixtures.addRow("dao-camp", "pod", "r1", LocalDate.of(2026, 2, 1), 100, 7);
        ReportFixtures.addRow("dao-camp", "pod", "r1", LocalDate.of(2026, 2, 5), 200, 9);
        ReportFixtures.addRow("dao-camp", "pod", "r1", LocalDate.of(2026, 2, 6), 300, 1);
        ReportFixtures.addRow("dao-camp", "pod", "r2", LocalDate.of(2026, 2, 2), 400, 1);
        ReportFixtures.addRow("dao-camp", "pod2", "r1", LocalDate.of(2026, 2, 2), 500, 1);

        // The first argument is passed as null; the rows asserted still come back, ordered by
        // date.
        List<CampaignReportData> rows = CSLFactory.getInstance().getCampaignReportDataDAOImpl()
                .getRecipeData(null, "dao-camp", "pod", "r1", df.parse("2026-02-01"), df.parse("2026-02-05"));

        // Of the five rows only r1 in pod on the first and fifth day match: the sixth day lies
        // past the end, and the r2 row and the pod2 row differ by recipe or ad pod.
        assertEquals(2, rows.size());
        assertEquals("2026-02-01", df.format(rows.get(0).getDate()));
        assertEquals(100, rows.get(0).getNumImpression());
        assertEquals(7, rows.get(0).getNumClick());
        assertEquals("r1", rows.get(0).getRecipeName());
        assertEquals("acme", rows.get(0).getAdvertiserName());
        assertEquals("2026-02-05", df.format(rows.get(1).getDate()));
    }

    @Test
    public void theMockFiltersItsFileByCampaignAdPodRecipeAndDates() throws Exception {
        File logFile = new File(CSLFactory.getInstance().getProperty("com.telrinia.csl.test.logfile"));
        logFile.getParentFile().mkdirs();
        // Columns between recipe and impressions are filler; after impressions and clicks, the
        // third number is read back as the ctc count and the last as the etc revenue.
        String rest = "\thome\tb\tp\ta\tc\ts\t";
        Files.writeString(logFile.toPath(),
                "2026-03-01\tacme\tcamp1\tadpod1\trecipe1" + rest + "100\t5\t2\t1\t1.5\t2\t2.5\t3\t3.5\n"
                + "2026-03-04\tacme\tcamp1\tadpod1\trecipe1" + rest + "200\t6\t2\t0\t0\t0\t0\t0\t0\n"
                + "2026-03-02\tacme\tcamp1\tadpod1\trecipe2" + rest + "300\t7\t2\t0\t0\t0\t0\t0\t0\n"
                + "2026-03-02\tacme\tcamp1\tadpod2\trecipe1" + rest + "400\t8\t2\t0\t0\t0\t0\t0\t0\n"
                + "2026-03-02\tacme\tcamp2\tadpod1\trecipe1" + rest + "500\t9\t2\t0\t0\t0\t0\t0\t0\n");

        List<CampaignReportData> rows = new CampaignReportDataDAOMock()
                .getRecipeData(null, "camp1", "adpod1", "recipe1", df.parse("2026-03-01"), df.parse("2026-03-03"));

        // Only the first line matches: the fourth-day row is past the end, and the others differ
        // by recipe, ad pod or campaign.
        assertEquals(1, rows.size());
        CampaignReportData row = rows.get(0);
        assertEquals(100, row.getNumImpression());
        assertEquals(5, row.getNumClick());
        assertEquals(2, row.getCtcCount());
        assertEquals(3.5, row.getEtcRevenue(), 0);
    }
}
