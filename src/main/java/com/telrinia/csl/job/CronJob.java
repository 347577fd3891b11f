package com.telrinia.csl.job;

import com.telrinia.csl.CSLException;
import com.telrinia.csl.CSLFactory;
import com.telrinia.csl.core.process.StatsAnalyzer;
import com.telrinia.csl.core.stats.impl.HypoTestDetailsImpl;
import com.telrinia.csl.core.stats.impl.Utils;
import com.telrinia.csl.domain.StatsInput;
import com.telrinia.csl.domain.StatsResults;
import com.telrinia.utils.strings.StringTokenizer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * an entry class to be run from the cron job (ideally from main()) that runs
 * our stats analyzer as frequently as we want it, and emails results
 */
// Things to do:
//    write run file? for successful / failed run?
public class CronJob {
    private static char configFileFieldSep = ',';
	private static Logger log = Logger.getLogger(CronJob.class);

	// tracks the min/max dates seen across the perf files
	public static class LogFilesSummary {
		public Date minDate = null;
		public Date maxDate = null;

		public void addDate(Date d) {
			// The first date sets both bounds; later ones only widen the range.
			if (minDate == null || minDate.compareTo(d)>0) minDate = d;
			if (maxDate == null || maxDate.compareTo(d)<0) maxDate = d;
		}
	}
	public static LogFilesSummary logFilesSummary = new LogFilesSummary();

	private static CSLFactory factory;
	
	// for experimenting... we can set this to the chunk size to reduce the amount of time spent in trivial hypothesis testing
	//  make it *much* bigger (like 10000) to skip process of running sub-experiments
	static Integer maxExptsIn = null;
	static Integer maxExptsOut = null; // the largest number of experiments we'll let out the door...

	public static boolean useStyleSheet;
	private static List<String> styleSheet = new ArrayList<String>();
	public static void addToStyleSheet(String s) { styleSheet.add(s); }
	

	/**
	 * SimpleDateFormat keeps parse state, so this shared instance must not be used from several
	 * threads at once.
	 */
	private static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Must stay below the df field: static fields initialise in text order, so moved above it
	 * getDate would meet a null df, catch the exception and return null.
	 */
	public static final Date earlySentinelDate = getDate("2008-01-01");
	public static final Date lateSentinelDate = getDate("2010-01-01");
	private static Map<List, Set<String>> exptMD;
	
	private static class Email {
		private List<String> chunks = new ArrayList<String>();
		private List<StatsResults> resultsL = new ArrayList<StatsResults>();

		public void addExpt(StatsInput input, StatsResults result) {
			resultsL.add(result);
		}

		private Comparator<StatsResults> cmpSig = new Comparator<StatsResults>() {
			// relative significance of one experiment relative to another
			public int compare(StatsResults r1, StatsResults r2) {
				try {
					// smallest p-value is the most significant
					// Equal p-values compare as 0; the sort is stable, so r1 stays before r2.
					return Double.compare(r1.pValue, r2.pValue);
				} catch (Exception ex) {
					log.fatal(ex);
					return -1;
				}
			}
		};

		private Comparator<StatsResults> cmpVolume = new Comparator<StatsResults>() {
			// totalImpression(r2,r1) (not (r1,r2))...
			public int compare(StatsResults r1, StatsResults r2) {
				try {
					// Equal totals compare as 0; the sort is stable, so r1 stays before r2.
					return -Double.compare(r1.getDetails().getTotalImpressions(), r2.getDetails().getTotalImpressions());
				} catch (Exception ex) {
					log.fatal(ex);
					return -1;
				}
			}
		};

		private String buildTitle() {
			return "Analysis of Experiments (" + Utils.date2string(new Date()) + ")";
		}

		private String overallSummary() {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			PrintStream s = new PrintStream(bs);
			
			// minDate and maxDate are set together in addDate, so checking one is enough.
			if (CronJob.logFilesSummary.minDate != null) {
				s.println("based on perf data from dates " +
						Utils.date2string(CronJob.logFilesSummary.minDate) + " thru " +
						Utils.date2string(CronJob.logFilesSummary.maxDate));
			} else s.println("<em>no data found</em>");

			if (exptMD != null) {
				s.println("; " + exptMD.keySet().size() + " experiments");
			}
			return bs.toString();
		}

		private String doc2string() {
			try {
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				buildDoc(new PrintStream(bs));
				return bs.toString();
			} catch (Exception e) {
				CronJob.log.fatal(e);
				throw new CSLException(e);
			}
		}

		private void buildDoc(PrintStream s) {
			log.info("buildDoc");
			
			// stuff the report w/ diff types of results; first build sortedResults list
			List<StatsResults> sortedResultsL = new ArrayList<StatsResults>(resultsL);

			// Chunks come out in this order, smallest p-value first, so the maxExptsOut cut below
			// keeps the most significant experiments.
			Collections.sort(sortedResultsL, cmpSig);
			try {
				chunks = StatsResults.toHTML(sortedResultsL, null);
			} catch (Exception e) {
				CronJob.log.fatal(e);
			}
			
			// build the top N lists:
			//   by significance
			//   by impression volume 
			String title = buildTitle();
			String styleSheetStr = "";
			if (useStyleSheet) {
				for (String style : styleSheet) {
					styleSheetStr = styleSheetStr + style + "\n";
				}
				styleSheetStr = "<style type=\"text/css\">\n" + styleSheetStr + "</style>\n";
			}
			s.println(
					"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n" +
					"<HTML>\n" +
					"<HEAD>\n" +
					"<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\">\n" +
					"<TITLE>" + title + "</TITLE>\n" +
					styleSheetStr + 
					"</HEAD>");

			s.println("<BODY>");
			s.println("<h1 style='text-align:center'>" + title + "</h1>");
			s.println("<div style='text-align:center'>" + overallSummary() + "</div>");
			s.println("<hr>");
			s.println("<table>");
			s.println("<tr>");
			s.println("<td style='width:50%;border-right:solid;border-style:thin'>");
			dumpTOC(s, 20, "significance", cmpSig);
			s.println("</td>");
			s.println("<td style='width:50%'>");
			dumpTOC(s, 20, "impression volume", cmpVolume);
			s.println("</td>");
			s.println("</tr>");
			s.println("</table>");			
			s.println("<hr>");
			// maxExptsOut comes from main's property, defaulting to Integer.MAX_VALUE, which shows
			// every chunk.
			for (String chunk : chunks.size() <= maxExptsOut ? chunks : chunks.subList(0, maxExptsOut)) {
				s.println(chunk);
				s.println("<hr>");
			}

			s.println("</BODY>");

			s.close();
		}

		private void dumpTOC(PrintStream s, int n, String prettyName, Comparator<StatsResults> cmp) {

			// Each table sorts its own copy so resultsL keeps insertion order for the other table.
			List<StatsResults> sortedResultsL = new ArrayList<StatsResults>(resultsL);

			Collections.sort(sortedResultsL, cmp);
			s.println("<h2 style='text-align:center'>Top " + n + " experiments (by " + prettyName + ")</h2>");
			s.println("<table>");
			s.println("<tr>");
			for (String th : new String[] {"","Significant?","Total Impressions", "p-value"}) {
				s.print("<th>" + th + "</th>");
			}
			s.println("</tr>");
				
			DecimalFormat imprsf = new DecimalFormat("##,###,###,###");
			// The percent pattern multiplies by 100; e.g. 0.0123 prints as "1.23000%".
			DecimalFormat ratef = new DecimalFormat("##.00000%");
            int i = 0;
			for (StatsResults result : sortedResultsL) {
                // Shows at most n rows; with n = 20, rows 0 to 19.
                if (i++ >= n) break;
				String style = "padding-left:25px";
				s.println("<tr><td style='" + style + "'>" +			
						"<a href='#" + result.input.htmlID() + "'>" +
						result.input.getCampaignName() + " (" + result.input.getAdPodName() + ")</a></td>");
				if (result.getReturnCode() == StatsResults.ReturnCodes.SIGNIFICIANT) {
					s.println("<td style='" + style + "'><div style='background-color:Chartreuse'>yes</div></td>");
				} else {
					s.println("<td style='" + style + "'><div style=''>no</div></td>");
				}			

				// this fugly thing has right and left padding...
				s.println("<td style='text-align:right; " + style + "'>" + imprsf.format(result.getDetails().getTotalImpressions()) + "</td>");
				// NaN or infinite p-values leave the cell empty instead of printing
				// DecimalFormat's symbols.
				s.println("<td style='text-align:right; " + style + "'>" + (!Double.isNaN(result.pValue) && !Double.isInfinite(result.pValue) ? ratef.format(result.pValue) : "") + "</td>");			
				s.println("</tr>");
			}
			s.println("</table>");
		}

		private void dumpFile(String doc) {
			try {
				// Fixed path; each run overwrites the previous file.
				PrintStream s = new PrintStream(new FileOutputStream("/tmp/csl_stage/email.html"));
				s.print(doc);
				s.close();
			} catch (Exception e) {
				CronJob.log.fatal(e);
			}
		}

		private void sendEmail(String doc) {
			// The host name picks which SMTP property applies; outside it the subject gets "
			// [dev]".
			boolean inColo = Utils.hostname().endsWith(".dev.example");
			String smtpServerProp = inColo ? "cron-job.SMTP-server-colo" : "cron-job.SMTP-server-office"; 
			String host = getStrProp(smtpServerProp, "smtp.corp.example");
			int port = getIntProp("cron-job.SMTP-server-port", 25);

			Socket socket = null;
			DataOutputStream os = null;
			DataInputStream is = null;

			Date dDate = new Date();  
			DateFormat dFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US); // mail date syntax
 
			try {
				socket = new Socket(host, port);
				os = new DataOutputStream(socket.getOutputStream());
				is = new DataInputStream(socket.getInputStream());
			} catch (UnknownHostException e) {
				log.fatal("Don't know about host '" + host + "'");
				return;
			} catch (IOException e) {
				log.fatal("Couldn't get I/O for connection to " + host);
				return;
			}
			assert socket != null && os != null && is != null;

			// SMTP order: HELO, MAIL, RCPT, DATA, headers, a blank line, the body, then "." to end
			// DATA and QUIT. The whole script is written before any reply is read.
			String[] lines = new String[] {
			  "HELO " + Utils.hostname(),
			  "MAIL From:<CSL@mail.example>",
			  "RCPT To:<XXX>",
			  "DATA",
			  "From: CSL <CSL@mail.example>",
			  "Date: " + dFormat.format(dDate),
			  "Subject: " + buildTitle() + (inColo ? "" : " [dev]"),
			  "MIME-Version: 1.0",
			  "Content-Type: multipart/mixed;boundary=--boundary_12895_a1202ca1-efd5-447f-9f99-85a6d657244d",
			  "",
			  "----boundary_12895_a1202ca1-efd5-447f-9f99-85a6d657244d",
			  "Content-Type: text/html; charset=utf-8",
			  "",
			  "BODY",
			  "",			  
			  ".",
			  "QUIT",			  
			};

			// send smtp
			log.info("Sending SMTP to " + host);
			try {
				for (String line : lines) {
					
					// "BODY" is a marker and is never sent; the document goes in its place.
					if (line.equals("BODY")) {
						try {
							os.writeBytes(doc.replaceAll("\r?\n", "\r\n")); // SMTP wants CRLF line ends
						} catch (Exception e) {
							log.fatal(e);
						}
					} else if (line.startsWith("RCPT") || line.startsWith("To:")) {						
						// One RCPT line is sent per address in mailingList.
						for (String email : mailingList) {
							String tmp = line.replace("XXX", email);
							log.info("sending [" + tmp + "]");
							os.writeBytes(tmp + "\r\n");
						}
					} else {
						log.info("sending [" +line + "]");
						os.writeBytes(line + "\r\n");
					}
				}

				String line;
				// Reads server replies until one containing "Ok".
				while ((line = is.readLine()) != null) {
					log.info("got '" + line + "'");
					if (line.indexOf("Ok") != -1) break;
				}				
			} catch (Exception e) {
				log.fatal(e);
			}

			// clean up
			try {
				// Drains any remaining replies until the server closes the stream after QUIT, then
				// closes everything.
				os.flush();				
				String data;
				while ((data = is.readLine()) != null) {
					log.info("got '" + data + "'");
				}

				os.close();
				is.close();
				socket.close();
			} catch (IOException e) {
				log.fatal(e);
			}
		}

		public void doit() {
			try {
				// The document is built once and the same string is written to the file and
				// mailed; on a build failure doc2string throws and neither goes out.
				String doc = doc2string();
				dumpFile(doc);
				sendEmail(doc);
			} catch (Exception e) {
				CronJob.log.fatal(e);
			}
		}
	}

	private static List<StatsInput> matchesCampaignRequest(String campaign, String adPod, List<StatsInput> reqCampaigns) {
		List<StatsInput> result = new ArrayList<StatsInput>();
		for (StatsInput si : reqCampaigns) {
			if (si.getCampaignName().equals(campaign) && si.getAdPodName().equals(adPod)) {
				// This overwrites the recipe list on the shared request object with the IDs seen
				// in the report files; main later replaces it again with the prefixed IDs.
				si.setRecipeIdList(getRecipeIDs(campaign, adPod));
				result.add(si);
			}
		}
		return result; 
	}


	// campaigns that are still in use but we don't want to bother with...
	private static Set<String> badCampaigns = new HashSet<String>(Arrays.asList(new String[] {"Client_Holiday_110308", "CLIENT-Get-It-Done"}));
	
	private static String[] mailingList;
	public static String getStrProp(String name) {
		String prop = factory.getProperty(name);
		// Assertions only run with -ea; without them a missing property comes back as null.
		assert prop != null;
		return prop;
	}
	
	public static String getStrProp(String name, String defaultV) {
		String prop = factory.getProperty(name);		
		return prop != null ? prop : defaultV;
	}
	
	public static int getIntProp(String name, int defaultV) {
		try {
			String str =  factory.getProperty(name);
			if (str == null) return defaultV;			
			// Integer.decode accepts hex and octal; e.g. "0x10" gives 16 and "010" gives 8.
			// Anything unparsable yields the default.
			return Integer.decode(str);
		} catch (Exception ex) {
			log.info(ex);
		}
		return defaultV;
	}

	public static double getDblProp(String name, double defaultV) {
		try {
			String str =  factory.getProperty(name);
			if (str == null) return defaultV;			
			return Double.parseDouble(str);
		} catch (Exception ex) {
			log.info(ex);
		}
		return defaultV;
	}

	public static boolean getBoolProp(String name, boolean defaultV) {
		try {
			String str =  factory.getProperty(name);
			if (str == null) return defaultV;			
			// Only a value decoding to 1 is true; "true" is not a number and yields the default.
			return Integer.decode(str) == 1;
		} catch (Exception ex) {
			log.info(ex);
		}
		return defaultV;
	}

	public static void main(String[] args) {
		factory = CSLFactory.getInstance();
		
		// if the analyzer does not give us pValue, then we take the following default; if it IS provided that's what we take there
		double defaultPValue = getDblProp("cron-job.default-pValue", 0.05);

		maxExptsIn = getIntProp("cron-job.max-expts-in", Integer.MAX_VALUE);
		maxExptsOut = getIntProp("cron-job.max-expts-out", Integer.MAX_VALUE);
		useStyleSheet = getBoolProp("cron-job.use-external-style-sheet", false);
		
		// this risks that it will be set more than once... so far it seems to be called precisely once...
		HypoTestDetailsImpl.setChunkSize(getIntProp("cron-job.chunk-size", 5));
		
		String mailingListStr = getStrProp("cron-job.mail-list");

		try {
			// Blanks around the commas are dropped; "a@x, b@y" gives "b@y".
			mailingList = mailingListStr.trim().split("\\s*,\\s*");
		} catch (Exception ex) {
			log.fatal(ex);
		}

		// Run through all the performance files and extract the metadata (Campaign, AdPod, RecipeIDs).
		exptMD = loadExptMetaData(factory);

		StatsAnalyzer analyzer = factory.getStatsAnalyzermpl();
		Email email = new Email();

		List<StatsInput> reqCampaigns = loadRequestedCampaigns(factory);

		int i = 0;
		for (Map.Entry<List,Set<String>> e : exptMD.entrySet()) {
		    // The counter is bumped before the blacklist check, so skipped campaigns count toward
		    // maxExptsIn. Hashtable iteration order is unspecified, so which keys fall under the
		    // cap is not fixed.
		    if (i++ >= maxExptsIn) break;

			String campaign = (String)e.getKey().get(0);
			String adPod = (String)e.getKey().get(1);

			if (badCampaigns.contains(campaign)) {
				log.info("ignoring black-listed campaign '" + campaign + "'");
				continue;
			}

			List<StatsInput> matches = matchesCampaignRequest(campaign, adPod, reqCampaigns);
			// matchesCampaignRequest never returns null; an empty list gets one default input
			// spanning the sentinel dates.
			if (matches == null || matches.size() == 0) { // create a local default input
				StatsInput si = new StatsInput();
				si.setCampaignName(campaign);
				si.setAdPodName(adPod);
				si.setRecipeIdList(getRecipeIDs(campaign, adPod));
				si.setSigLevel(defaultPValue);
				si.setStartDate(earlySentinelDate); // this is the earliest-ever date... not ideal.
				si.setEndDate(lateSentinelDate);  // this is way into future...
				si.setWeight(StatsInput.MEASURE.CTR, 1);
				matches.add(si);
			}
			
			// one experiment per matching request (possibly many recipe els)
			for (StatsInput si : matches) {

				// recipe IDs are prefixed with campaign and ad pod names
				List<String> kludge = new ArrayList<String>();
				for (String rID : si.getRecipeIdList()) {					
					// IDs are joined with no separator; e.g. campaign "A", ad pod "B", recipe "7"
					// gives "AB7".
					kludge.add(si.getCampaignName() + si.getAdPodName() + rID);
				}
				si.setRecipeIdList(kludge);
				// Runs after every weight has been set, whether from the request line or the
				// default CTR weight.
				si.normalizeWeights();

				log.info("si: " + si);
				try {
					// A failing analysis is logged and skipped so the other experiments still
					// reach the report.
					email.addExpt(si, analyzer.execute(si));
				} catch (Exception ex) {
					log.fatal(ex);
				}
			}
		}

		// sends to recipients & dumps a file to /tmp
		email.doit();
	}
	
	private static List<String> getRecipeIDs(String campaign, String adPod) {
		// Keys are lists of [campaign, adPod]; List equality is element-wise, so a fresh list
		// finds the entry. Callers pass pairs taken from exptMD keys, so the lookup finds a set,
		// and the copy keeps the map's set untouched.
		List key = new ArrayList(); key.add(campaign); key.add(adPod);			
		return new ArrayList<String>(exptMD.get(key));
	}

	private static void findFiles(ArrayList<File> matchedFilesAL, String filePattern, File dir) {
		ArrayList<File> directories = new ArrayList<File>();

		if (dir.isDirectory()) {
			String[] children = dir.list();
			if (children != null) {
				// Sorting makes files load in name order; subdirectories are searched after the
				// current directory's files.
				Arrays.sort(children);
				for (String child : children) {
					File file = new File(dir.getAbsolutePath() + File.separator + child);
					if (!file.isDirectory()) { // file
						// The regex must match the whole name; the "." before "txt" in the suffix
						// matches any character.
						if (file.getName().matches(filePattern)) // file matches filePattern
							matchedFilesAL.add(file);
					} else directories.add(file);
				}
			}
		}
		for (File f : directories) findFiles(matchedFilesAL, filePattern, f);
	}
	
	/**
	 * Reads in all metadata from report files
	 * 
	 * @param factory the CSL factory
	 * @return map from [campaign, adPod] keys to the recipe IDs found in the report files
	 * @throws CSLException
	 */
	private static Map<List, Set<String>> loadExptMetaData(CSLFactory factory) throws CSLException {
		String reportDir = getStrProp("reports.dir");
		String reportFilePrefix = "campaignPerformance";
        String reportFileSuffix = ".*.txt";

		log.info(reportDir);
		Map<List, Set<String>> metaData = new Hashtable<List, Set<String>>();
		File fReportDir = new File(reportDir);
		if (!fReportDir.exists())
			throw new CSLException("Report dir does not exist");

		ArrayList<File> reportFiles = new ArrayList<File>();
		findFiles(reportFiles, reportFilePrefix + reportFileSuffix, new File(reportDir));

		for (File reportFile : reportFiles) {
			log.debug("Now extracting MD from " + reportFile.getAbsolutePath());
			augmentMetaData(reportFile, metaData);
		}
		return metaData;
	}

	// adds the <campaign, adPod, {recipeIDs}> tuples found in the file to metaData
	private static void augmentMetaData(File f, Map<List, Set<String>> metaData) {
		int count = 0;
		FileInputStream is = null;
		try {
			is = new FileInputStream(f);

			InputStreamReader isr = new InputStreamReader(is, "utf8");
			BufferedReader br = new BufferedReader(isr);
			boolean eof = false;
			while (!eof) {
				String line = br.readLine();

				if (line == null) {
					eof = true;
				} else {
					// For now, accept reports generated by version 1.0.
					if (line.startsWith("## Version: ")) {
						if (line.equals("## Version: 1.0"))
							continue;
						else
							throw new RuntimeException("Unsupported version of the log file");
					} else if (line.startsWith("##")) {
						// comment line; skip it
						continue;
					} else {
						loadLine(line, metaData);
					}
					// Only data lines reach here; the continue statements skip header and comment
					// lines.
					count = count + 1;
				}
			}
			br.close();
            isr.close();
		} catch (IOException ex) {
			log.fatal("Could not load load files to extract meta data.");
			throw new CSLException(ex);
		} catch (Throwable t) {
			log.fatal("Loading of metadata failed.", t);
			throw new CSLException(t);
		} finally {
			try {
				// If the stream never opened, is is null; the exception is caught below and only
				// logged.
				is.close();
			} catch (Throwable t) {
				log.error("Could not close the file stream", t);
			}
		}
	}

	private static void loadLine(String line, Map<List, Set<String>> metaData) {
		StringTokenizer str = new StringTokenizer(line, '\t');
		ArrayList<String> strings = str.getTokens();
		// Exactly seven tab-separated columns are required, though only the first four are read.
		if (strings.size() != 7) {
			throw new RuntimeException("Campaign Report data should have 7 columns");
		}
		String dateStr = strings.get(0);
		Date date = getDate(dateStr);
		// A line whose date does not parse is skipped without error.
		if (date == null)
			return;
		logFilesSummary.addDate(date);
		String campaign = strings.get(1);
		String adPod = strings.get(2);
		String recipeID = strings.get(3);
		
		List key = new ArrayList();
		key.add(campaign); key.add(adPod);

		// The set drops duplicate recipe IDs across lines and files.
		if (!metaData.containsKey(key)) metaData.put(key, new HashSet<String>());
		metaData.get(key).add(recipeID);
	}

	public static Date getDate(String str) {
		Date ret;
		try {
			ret = df.parse(str);
		} catch (Exception e) {
			ret = null;
		}	
		return ret;
	}
	
	/**
	 * Reads the requested campaigns file into StatsInput objects
	 * 
	 * @param factory used to look up the campaigns file property
	 * @return List<StatsInput>
	 */
	private static List<StatsInput> loadRequestedCampaigns(CSLFactory factory) throws CSLException {
		List<StatsInput> result = new ArrayList<StatsInput>();
		FileInputStream is = null;
        
		String fileName = factory.getProperty("cron-job.campaigns");
		if (fileName == null) throw new CSLException("campaign property not set");

		try {
			is = new FileInputStream(fileName);
			InputStreamReader isr = new InputStreamReader(is, "utf8");
			BufferedReader br = new BufferedReader(isr);
			boolean eof = false;
			while (!eof) {
				String line = br.readLine();
				if (line == null) {
					eof = true;
				} else {
					line = line.trim();
					// Comment lines are recognised after trimming; other bad lines are logged and
					// skipped.
					if (line.startsWith("#")) continue;
					try {
						result.add(parseCampaignRequestLine(line));
					} catch (CSLException | NumberFormatException e) {
						log.warn(e.getMessage());
					}
				}
			}
			br.close();
            isr.close();
		} catch (IOException ex) {
			log.fatal("Could not load campaign file");
			throw new CSLException(ex);
		} catch (Throwable t) {
			log.fatal("loading of campaign file failed.", t);
			throw new CSLException(t);
		} finally {
			try {
				is.close();
			} catch (Throwable t) {
				log.error("Could not close the file stream", t);
			}
		}
		log.info("Finished loading campaigns file; found " + result.size());
		return result;
	}

	// throws CSLException if the line has no StatsInput formattable data
	private static StatsInput parseCampaignRequestLine(String line) throws CSLException {
		StatsInput si;

		line = line.trim();
		StringTokenizer tok = new StringTokenizer(line, configFileFieldSep);
		ArrayList<String> tokens = tok.getTokens();

		// measure=weight specs may appear anywhere and are removed first; the rest must be
		// campaign, ad pod, start date, end date and an optional significance level

		si = new StatsInput(); // use default
		Iterator<String> itr = tokens.iterator();
		while (itr.hasNext()) {
			// Measure specs are pulled out wherever they sit; e.g.
			// "Camp,Pod,2009-01-01,2009-02-01,CTR=2,0.01" sets CTR weight 2 and leaves 5
			// positional tokens.
			if (parseOutMeasureAndWeight(si, itr.next())) itr.remove();
		}
		// After measure specs are removed, 4 or 5 fields are required: campaign, ad pod, start,
		// end and an optional significance level.
		if (tokens.size() < 4 || tokens.size() > 5) {
			throw new CSLException(" failed to parse campaign file, line \"" + line + "\"; tokens " + tokens);
		}

		si.setCampaignName(tokens.get(0).trim());
		si.setAdPodName(tokens.get(1).trim());
		// An unparsable date becomes null here rather than rejecting the line.
		si.setStartDate(getDate(tokens.get(2)));
		si.setEndDate(getDate(tokens.get(3)));
		// A non-numeric fifth token throws NumberFormatException, which the per-line catch logs
		// and skips like a CSLException.
		si.setSigLevel(tokens.size() == 5 ? Double.parseDouble(tokens.get(4)) : 0.05);
		return si;
	}

	// returns true if the token was a MEASURE=weight spec and the weight was set
	private static boolean parseOutMeasureAndWeight(StatsInput si, String token) {
		for (StatsInput.MEASURE m : StatsInput.MEASURE.values()) {
			// The prefix uses the enum's toString, e.g. "CTR=".
			String prefix = m + "=";
			if (token.startsWith(prefix)) {
				try {
					Double w = Double.parseDouble(token.substring(prefix.length()));
					si.setWeight(m,w);
					return true;
				} catch (Exception ex) {
					log.info(ex);
				}
			}
		}
		return false;
	}
}
