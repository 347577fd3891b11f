/*
 * Checks CPRDataProviderV1, which loads performance files from a folder tree, as read through
 * RecipeStatsDBImpl, which looks rows up by campaign, ad pod and recipe joined without separators.
 * The tests cover which files are taken by name, skipped header and comment lines, filtering by
 * date range, concurrent lookups on one shared instance, and rejection of another version header
 * or a line with too few columns. Files go under a JUnit TemporaryFolder, so each test starts with
 * an empty folder.
 */
package com.telrinia.csl.core.input.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.telrinia.csl.CSLException;
import com.telrinia.csl.domain.CampaignReportData;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CPRDataProviderV1Test {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates the parent folders first so names with a subfolder, like sub/..., can be written.
     */
    private void write(String name, String text) throws Exception {
        File f = new File(folder.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    @Test
    public void perfFilesInFoldersGiveOneRecipesDailyRows() throws Exception {
        // Lines starting with ## and the column header line are expected to be skipped; the r2 row
        // is another recipe and must not show up.
        write("campaignPerformance-2026-03-01.txt", "## Version: 1.0\n## a comment\n"
                + "date\tcampaign\tad pod\trecipe\timpressions\tclicks\twidget events\n"
                + "2026-03-01\tcamp\tpod\tr1\t100\t5\t1\n2026-03-01\tcamp\tpod\tr2\t900\t9\t9\n");
        write("sub/campaignPerformance-2026-03-02.txt", "2026-03-02\tcamp\tpod\tr1\t200\t6\t2\n"
                + "2026-03-05\tcamp\tpod\tr1\t500\t7\t3\n");
        write("sub/campaignPerformance.txt", "2026-03-03\tcamp\tpod\tr3\t300\t6\t2\n");
        // This file lacks the campaignPerformance prefix, so its r1 row must not be read; if it
        // were, its in-range day would make three rows.
        write("other-2026-03-03.txt", "2026-03-03\tcamp\tpod\tr1\t300\t6\t2\n");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        // The key camppodr1 is campaign camp, ad pod pod and recipe r1 joined.
        List<CampaignReportData> rows = new RecipeStatsDBImpl(new CPRDataProviderV1(folder.getRoot().getPath(),
                "campaignPerformance")).getRecipeData("camppodr1", df.parse("2026-03-01"), df.parse("2026-03-04"));

        // Two rows: day one with 100 and day two with 200 impressions; the day-five row lies past
        // the end of the range.
        assertEquals(2, rows.size());
        assertEquals(100, rows.get(0).getNumImpression());
        assertEquals(200, rows.get(1).getNumImpression());
        assertEquals(6, rows.get(1).getNumClick());
        assertEquals(2, rows.get(1).getNumWidgetEvent());
    }

    @Test
    public void lookupsFromSeveralThreadsAtOnceEachFindTheirOwnRows() throws Exception {
        StringBuilder rows = new StringBuilder();
        // Eight months with days 10 to 27 give 18 rows per month, all in one file.
        for (int month = 1; month <= 8; month++) {
            for (int day = 10; day < 28; day++) {
                rows.append("2026-0" + month + "-" + day + "\tcamp\tpod\tr1\t" + month + "\t0\t0\n");
            }
        }
        write("campaignPerformance-2026-01-10.txt", rows.toString());
        RecipeStatsDBImpl db = new RecipeStatsDBImpl(new CPRDataProviderV1(folder.getRoot().getPath(),
                "campaignPerformance"));
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        List<Callable<Integer>> lookups = new ArrayList<Callable<Integer>>();
        for (int month = 1; month <= 8; month++) {
            // each month's rows carry the month as their impressions
            int imps = month;
            // The range ends on day 28, after the last row on day 27, so all 18 of a month's rows
            // fall inside it.
            Date start = df.parse("2026-0" + month + "-10");
            Date end = df.parse("2026-0" + month + "-28");
            lookups.add(() -> {
                int found = 0;
                for (int i = 0; i < 200; i++) {
                    for (CampaignReportData row : db.getRecipeData("camppodr1", start, end)) {
                        found += row.getNumImpression() == imps ? 1 : 0;
                    }
                }
                return found;
            });
        }
        // Eight threads, one per month, run their 200 lookups at once on the shared db; each must
        // count 200 × 18 = 3600 matches, so a lookup that lost rows under concurrency fails its
        // sum.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        for (Future<Integer> f : pool.invokeAll(lookups)) {
            assertEquals(200 * 18, (int) f.get());
        }
        pool.shutdown();
    }

    @Test
    public void anOtherVersionOrAShortLineCannotBeLoaded() throws Exception {
        // First a version header other than 1.0, then a data line with six columns instead of
        // seven; each must make loadCampaignPerfData throw CSLException.
        for (String text : new String[] {"## Version: 2.0\n", "2026-03-01\tcamp\tpod\tr1\t100\t5\n"}) {
            // Files.writeString truncates, so the second case's file holds no trace of the first.
            write("campaignPerformance-2026-03-01.txt", text);
            try {
                new CPRDataProviderV1(folder.getRoot().getPath(), "campaignPerformance").loadCampaignPerfData();
                fail(text);
            } catch (CSLException expected) {
            }
        }
    }
}
