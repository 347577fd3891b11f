/*
 * Loads campaign performance rows from text report files found by walking a directory tree.
 * loadCampaignPerfData collects matching files through findFiles, which also records each file's
 * date in the shared CronJob.logFilesSummary. It then parses each file through loadReport and
 * convertLine into CampaignReportData. All rows go into one list owned by the instance, and the
 * returned iterator walks that list. The list is never cleared, so a second call on the same
 * instance returns the earlier rows plus a fresh copy of every file's rows.
 */
package com.telrinia.csl.core.input.impl;

import com.telrinia.csl.CSLException;
import com.telrinia.csl.core.input.CPRDataProvider;
import com.telrinia.csl.domain.CampaignReportData;
import com.telrinia.csl.job.CronJob;
import com.telrinia.utils.strings.StringTokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class CPRDataProviderV1 implements CPRDataProvider {
    
    /**
     * Both defaults are always replaced by the constructor's arguments.
     */
    private String reportDir = "/opt/Telrinia/csl/data/reports";
    private String reportFilePrefix = "campaignPerformance";
    /**
     * A regular expression, not a glob. With the prefix it becomes campaignPerformance.*.txt,
     * where .* is any run and the next dot is any one character, so
     * campaignPerformance-yyyy-MM-dd.txt and campaignPerformance.txt both match. The prefix is
     * inserted unescaped, so regex characters in it keep their regex meaning.
     */
    private static final String reportFileSuffix = ".*.txt";

    private static Logger log = Logger.getLogger(CPRDataProviderV1.class);
    private static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Shared by every file and every load call; loadCampaignPerfData hands out an iterator over
     * it.
     */
    private ArrayList<CampaignReportData> campaignDataAL;

    public CPRDataProviderV1(String dirName, String namePrefix) {
        campaignDataAL = new ArrayList<CampaignReportData>();
        reportDir = dirName;
        reportFilePrefix = namePrefix;
    }
    
    /**
     * Recursive, depth-first search that appends matching files to matchedFilesAL. Within a
     * directory, the files come first in name order, then each subdirectory in name order with its
     * own contents. With yyyy-MM-dd in the names, string order is also date order.
     */
    private void findFiles(ArrayList<File> matchedFilesAL, String filePattern, File dir) {
        ArrayList<File> directories = new ArrayList<File>();
        if(dir.isDirectory())
        {
            // sort children so that files are visited in name order
            
            String[] children = dir.list();
            // list() gives null when the directory cannot be read, and that directory then adds
            // nothing.
            if(children != null)
            {
                Arrays.sort(children);
                for(String child:children)
                {
                    File file = new File(dir.getAbsolutePath() + File.separator + child);
                    if(!file.isDirectory())
                    {
                        // matches tests the whole name against the pattern, not a substring.
                        if(file.getName().matches(filePattern))
                        {
                            // Strips the prefix plus dash and the .txt ending, so
                            // campaignPerformance-yyyy-MM-dd.txt leaves only the yyyy-MM-dd part
                            // for CronJob.getDate. Each strip is skipped when the name lacks that
                            // part.
                            String dateStr = file.getName();
                            //initial part of the file
                            String prefix = reportFilePrefix + "-";
                            String suffix = ".txt";
                            if(dateStr.startsWith(prefix))
                                dateStr = dateStr.substring(prefix.length());
                            if(dateStr.endsWith(suffix))
                                dateStr = dateStr.substring(0, dateStr.length()-suffix.length());

                            Date d = CronJob.getDate(dateStr);
                            // A name without a date, such as campaignPerformance.txt, adds none.
                            if (d != null)
                                CronJob.logFilesSummary.addDate(d);
                            // The file is loaded whether or not its name gave a date.
                            matchedFilesAL.add(file);
                        }
                    }
                    else
                       directories.add(file);
                }
            }
        }
        // Subdirectories are searched only after every file of this directory has been added.
        for(File f:directories)
            findFiles(matchedFilesAL, filePattern, f);
    }
 
    @Override
    public Iterator<CampaignReportData> loadCampaignPerfData() throws CSLException {
        // Only a missing path is an error. A path that is a plain file yields no report files, and
        // the current list is returned.
        File fReportDir = new File(reportDir);
        if(!fReportDir.exists())
            throw new CSLException("Report dir does not exist");
        ArrayList<File> reportFiles = new ArrayList<File>();
        findFiles(reportFiles, reportFilePrefix + reportFileSuffix, new File(reportDir));
        for(File reportFile:reportFiles) {
            log.debug("Now loading the report  : " +  reportFile.getAbsolutePath());
            // Files load in findFiles order, and the row count returned is not used. A failure in
            // any file stops the whole load with CSLException, and rows from earlier files stay in
            // the list.
            loadReport(reportFile.getAbsolutePath());
        }
        return campaignDataAL.iterator();
    }

    /**
     * Reads one UTF-8 report, adds each parsed row to campaignDataAL and returns how many were
     * added. A line starting with "## Version: " must be exactly version 1.0 wherever it appears.
     * Other lines starting with ## are skipped, and every remaining line goes to convertLine.
     */
    private int loadReport(String reportFile) throws CSLException {
        int count = 0;
        long starttime = System.currentTimeMillis();
        FileInputStream is = null;
        try {
            is = new FileInputStream(reportFile);
            InputStreamReader isr = new InputStreamReader(is, "utf8");
            BufferedReader br = new BufferedReader(isr);
            boolean eof = false;
            while(!eof)
            {
                String line = br.readLine();
                if (line == null)
                    eof = true;
                else {
                    if (line.startsWith("## Version: ")) {
                        // An unsupported version throws RuntimeException, which the Throwable
                        // catch below turns into CSLException; rows already added from this file
                        // stay in the list.
                        if(!line.equals("## Version: 1.0"))
                            throw new RuntimeException("Unsupported version of the log file");
                    } else if(line.startsWith("##")){
                        // do nothing - comments
                    } else {
                        // A row whose first column is not a date gives null and is skipped.
                        CampaignReportData data = convertLine(line);
                        if (data != null) {
                            campaignDataAL.add(data);
                            count++;
                        }
                    }
                }
            }
            br.close();
            isr.close();
            log.info("Finished loading the campaign perf data. Time taken = " + (System.currentTimeMillis() - starttime) + " millisecs.");
        } catch (IOException ex) {
            log.fatal("Could not load  the campaign perf datafile.");
            throw new CSLException(ex);
        } catch (Throwable t) {
            log.fatal("Zip code lat long db failed.", t);
            throw new CSLException(t);
        } finally {
            // If the stream never opened, is is null, and the exception from close is caught and
            // logged like any other close failure.
            try {
                is.close();
            } catch (Throwable t2) {
                log.error("Could not close the file stream", t2);
            }
        }

        return count;
    }

    // tab separated, 7 columns: the first four form the key, then #impressions #clicks #widgetEvents
    private CampaignReportData convertLine(String line) {
        CampaignReportData data = null;

        StringTokenizer str = new StringTokenizer(line, '\t');
        ArrayList<String> strings = str.getTokens();

        // A wrong column count aborts the whole file, unlike a bad date, which only skips the row.
        if(strings.size() != 7)
            throw new RuntimeException("Campaign Report data should have 7 columns");

        String dateStr = strings.get(0);
        Date date = getDate(dateStr);
        if(date == null)
            return data;
        // recipeid + timestamp tells the impression, click and widget event count
        String recipeId = strings.get(0)+ strings.get(1)+ strings.get(2)+strings.get(3);
        // parseInt throws NumberFormatException for a count that is not an integer, which
        // loadReport wraps in CSLException.
        int numImp = Integer.parseInt(strings.get(4));
        int numClick = Integer.parseInt(strings.get(5));
        int numWidgetEvent = Integer.parseInt(strings.get(6));

        data = new CampaignReportData(date, recipeId, numImp, numClick, numWidgetEvent);

        return data;
    }

    /**
     * Returns null for any text df cannot parse, including null.
     */
    private Date getDate(String str) {
        Date ret;
        try {
            ret = df.parse(str);
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }
}
