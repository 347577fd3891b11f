/*
 * End-to-end checks of CronJob.main, which reads performance files from the reports directory and
 * a campaign list file, analyzes the experiments using the campaign_report rows, writes an HTML
 * report into a staging folder and mails it over SMTP. The first test runs a one-connection fake
 * SMTP server on the configured port and checks both the saved HTML and the raw session. The
 * second checks that many experiments with equal p-values all reach the report. Both share the
 * static CronJob.logFilesSummary and the staging folder, so they reset or delete what earlier runs
 * left.
 */
package com.telrinia.csl.job;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telrinia.csl.CSLFactory;
import com.telrinia.csl.ReportFixtures;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class CronJobTest {

    /** takes one SMTP session on the configured port: reads all the client sends up to QUIT, then answers */
    private static CompletableFuture<String> smtpListener(ServerSocket server) {
        // Runs on the common pool so main can connect while the listener waits in accept.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket s = server.accept()) {
                OutputStream out = s.getOutputStream();
                // The greeting goes first, since an SMTP client waits for it before sending
                // anything.
                out.write("220 test\r\n".getBytes(StandardCharsets.US_ASCII));
                InputStream in = s.getInputStream();
                ByteArrayOutputStream got = new ByteArrayOutputStream();
                // Buffers byte by byte until the text ends with QUIT and CRLF, or the client
                // closes the stream.
                while (!got.toString(StandardCharsets.UTF_8).endsWith("QUIT\r\n")) {
                    int b = in.read();
                    if (b < 0) break;
                    got.write(b);
                }
                // All replies go out at once after QUIT: reply to the greeting, 250 for sender and
                // recipient, 354 for DATA, 250 after the message, then 221; the client must
                // therefore send its commands without waiting for each reply.
                out.write("250 hello\r\n250 Ok\r\n250 Ok\r\n354 go on\r\n250 Ok\r\n221 bye\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                return got.toString(StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void theReportOfTheRequestedExperimentIsWrittenAndMailed() throws Exception {
        CSLFactory factory = CSLFactory.getInstance();
        CronJob.logFilesSummary = new CronJob.LogFilesSummary(); // forget dates that other tests' perf files added
        File reports = new File(factory.getProperty("reports.dir"));
        reports.mkdirs();
        // A version 1.0 perf file whose two days form the date range the report is expected to
        // name.
        Files.writeString(new File(reports, "campaignPerformance-2026-01-05.txt").toPath(), "## Version: 1.0\n"
                + "2026-01-05\tcj-camp\tpod\ta\t5000\t200\t0\n2026-01-06\tcj-camp\tpod\tb\t5000\t80\t0\n");
        // One valid line with campaign, ad pod, range, a CTR weight and a level of 0.05, then a
        // malformed line that must be skipped without stopping the run.
        Files.writeString(new File(factory.getProperty("cron-job.campaigns")).toPath(),
                "# campaign,adPod,start,end\ncj-camp,pod,2026-01-01,2026-01-31,CTR=1,0.05\nmalformed line\n");
        ReportFixtures.clearRows("cj-camp");
        ReportFixtures.addRow("cj-camp", "pod", "a", LocalDate.of(2026, 1, 5), 5000, 200);
        ReportFixtures.addRow("cj-camp", "pod", "b", LocalDate.of(2026, 1, 6), 5000, 80);
        new File("/tmp/csl_stage").mkdirs();
        new File("/tmp/csl_stage/email.html").delete();

        String mail;
        // Listens on loopback with a backlog of 1 on the port the job mails to, opened before main
        // runs so the connection is not refused.
        try (ServerSocket server = new ServerSocket(Integer.parseInt(factory.getProperty("cron-job.SMTP-server-port")),
                1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<String> session = smtpListener(server);
            CronJob.main(new String[0]);
            mail = session.get();
        }

        String html = Files.readString(new File("/tmp/csl_stage/email.html").toPath());
        for (String doc : new String[] {html, mail}) {
            assertTrue(doc.contains("based on perf data from dates 2026-1-5 thru 2026-1-6"));
            assertTrue(doc.contains("cj-camp (pod)"));
            // The level 0.05 from the campaigns line shows up in the report as p=0.050.
            assertTrue(doc.contains("This experiment is significant (to a p=0.050 level)"));
            assertTrue(doc.contains("<th style='text-align:left'>P-value:</th>"));
            assertTrue("density bars placed in px", doc.contains("left:5px'"));
        }
        assertTrue(mail.contains("RCPT To:<csl@localhost>\r\n"));
        String data = mail.substring(mail.indexOf("DATA\r\n"));
        // In the DATA part the first blank line, which ends the headers, must come before the
        // first MIME boundary line.
        assertTrue("a blank line ends the headers", data.indexOf("\r\n\r\n") < data.indexOf("\r\n--"));
        // Removing every CRLF must leave no newline, so every line end in the session is CRLF.
        assertFalse("bare LF in the mail", mail.replace("\r\n", "").contains("\n"));
    }

    @Test
    public void experimentsWithEqualPValuesAllReachTheReport() throws Exception {
        CSLFactory factory = CSLFactory.getInstance();
        File reports = new File(factory.getProperty("reports.dir"));
        reports.mkdirs();
        StringBuilder perf = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            String campaign = "tie-" + i;
            // Each of the 40 campaigns gets a perf line for recipes a and b so the job sees it as
            // an experiment; the report rows below are what gets analyzed.
            perf.append("2026-01-05\t" + campaign + "\tpod\ta\t1\t1\t0\n2026-01-05\t" + campaign + "\tpod\tb\t1\t1\t0\n");
            ReportFixtures.clearRows(campaign);
            // unrequested experiments are analyzed over 2008..2009; three kinds of data give three p-values
            ReportFixtures.addRow(campaign, "pod", "a", LocalDate.of(2009, 6, 1), 1000, 20);
            // i % 3 gives b 20, 30 or 40 clicks against a's 20, so the campaigns fall into three
            // groups of equal p-value, of 14, 13 and 13.
            ReportFixtures.addRow(campaign, "pod", "b", LocalDate.of(2009, 6, 1), 1000, 20 + 10 * (i % 3));
        }
        File ties = new File(reports, "campaignPerformance-ties.txt");
        Files.writeString(ties.toPath(), perf);
        // No requested campaigns, so all 40 are unrequested experiments.
        Files.writeString(new File(factory.getProperty("cron-job.campaigns")).toPath(), "# none\n");
        new File("/tmp/csl_stage").mkdirs();
        new File("/tmp/csl_stage/email.html").delete();

        try {
            CronJob.main(new String[0]);
        } finally {
            // Deleted in finally so this file does not feed later tests that read the reports
            // directory.
            ties.delete();
        }

        String html = Files.readString(new File("/tmp/csl_stage/email.html").toPath());
        for (int i = 0; i < 40; i++) {
            // Each campaign's table id is built from the campaign and ad pod, so a campaign
            // missing from the report is named in the failure.
            assertTrue("tie-" + i, html.contains("<table style='width:100%' id='IDtie-" + i + "---pod'>"));
        }
    }
}
