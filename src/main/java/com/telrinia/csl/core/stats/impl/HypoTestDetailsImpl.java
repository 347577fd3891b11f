/*
 * Holds the per-recipe results of one hypothesis test (fitted distributions, chi-squared values
 * and event/impression counts) and renders them as an HTML table. Recipe IDs, distributions and
 * chi-squared values arrive through separate add methods keyed by recipe ID, while counts come
 * from the SampleInfo list given at construction. The static toHTML first registers stylesheet
 * rules once, then picks one value range shared by every experiment through chooseRecipeParams,
 * and then each instance draws one row per recipe with a greyscale density strip or a
 * confidence-interval bar. The static chunk, nbins and stylesheet flag are shared by all
 * instances.
 */
package com.telrinia.csl.core.stats.impl;

import com.telrinia.csl.domain.HypoTestDetails;
import com.telrinia.csl.domain.SampleInfo;
import com.telrinia.csl.domain.StatsInput;
import com.telrinia.csl.job.CronJob;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class HypoTestDetailsImpl extends HypoTestDetails
{
   private static Logger log = Logger.getLogger(HypoTestDetailsImpl.class);
   public Double pValue;
   private List<SampleInfo> sampleList; 
   private List<String> recipeIDs = new ArrayList<String>();
   private Map<String, Variate> recipe2dist = new Hashtable<String, Variate>();
   private Map<String, Number> recipe2chi2 = new Hashtable<String, Number>();
   
   /**
    * Strip geometry in pixels: with the default chunk of 5, each density strip is split into 200 /
    * 5 = 40 bins.
    */
   static final int pixelWidth = 200;
   static final int pixelHeight = 20;
   private static int chunk = 5;
   static int nbins = pixelWidth / chunk;
   /**
    * Largest probability mass allowed to fall below or above the chosen range before
    * chooseRecipeParams widens it.
    */
   static final double targetOffEdgePr = 0.01;

   /** Set chunk size, which must be a factor of pixelWidth
    */
   public static void setChunkSize(int c)
   {
	  // Steps down to the nearest divisor of pixelWidth, e.g. c=7 tries 7, then 6, then 5, giving
	  // chunk 5 and nbins 40. The stylesheet rules use chunk only when first registered, so call
	  // this before the first toHTML.
	  chunk = c;
	  while (pixelWidth % chunk != 0)
		 chunk--;
	  if (chunk != c)
		 log.warn("scaled chunk size back from "+c+" to "+chunk);
	  nbins = pixelWidth / chunk;
   }
   
   public HypoTestDetailsImpl(List<SampleInfo> sampleList)
   {
	  this.sampleList = sampleList;
   }

   public int getTotalImpressions()
   {
	  int sum = 0;
	  for (SampleInfo si : this.sampleList)
		 sum += si.getNumImpressions();
	  return sum;
   }

   /** return distribution "representing" all of the recipe distributions by sampling the recipes uniformly
	*
	* @return the "average"
	*/
   public Variate overallAverage()
   {
	  // Each distribution contributes 100 draws; a draw that throws is logged and skipped, so that
	  // recipe then counts for less.
	  final int nSamples = 100;
	  List<Number> samples = new ArrayList<Number>();
	  for (Variate v : this.recipe2dist.values()) {
		 for (int i = 0; i < nSamples; i++) {
			try {
			   Number s = v.sample();
			   samples.add(s);
			} catch (Exception e) {
			   log.fatal(e);
			}
		 }
	  }
	  // Fits a Gaussian to the pooled draws, so the result changes slightly from call to call.
	  return new GaussianVariate(Variate.ParamName.mu, Utils.mean(samples),
								 Variate.ParamName.sigma, Utils.stdDev(samples,false));
   }

   public boolean recipeIsBetterThanAvg(String recipeID)
   {
	  Variate avg = overallAverage();
	  Variate rVar = this.recipe2dist.get(recipeID);
	  assert(rVar != null);
	  // Compares against the mean of a freshly sampled average, so recipes very close to it can
	  // get different answers on repeated calls.
	  return rVar.populationMu().doubleValue() > avg.populationMu().doubleValue();
   }

   /*
	* MODIFIERS
	*/

   /** Remove common prefix that all recipeIDs have
	*/
   private String simplifiedRecipeID(String recipeID)
   {
	  // The common prefix is worked out over the distinct IDs, and its result is used as the count
	  // of leading characters to drop.
	  return recipeID.substring(Utils.commonPrefix(new HashSet<>(this.recipeIDs)));
   }

   public void addRecipeID(String recipeID)
   {
	  this.recipeIDs.add(recipeID);
   }
   
   public void addRecipeDist(String recipeID, Variate v)
   {
	  // A null distribution is not stored, so the recipe still gets a row but its strip is an
	  // empty box.
	  if (v != null)
		 this.recipe2dist.put(recipeID, v);
   }

   public void addRecipeChi2(String recipeID, Number chi2)
   {
	  if (chi2 != null)
		 this.recipe2chi2.put(recipeID, chi2.doubleValue());
   }

   private SampleInfo getSampleInfo(String recipeID)
   {
	  // Linear search returning the first match, or null when no sample has this recipe ID.
	  for (SampleInfo si : this.sampleList) {
		 if (si.getRecipeId().equals(recipeID))
			return si;
	  }
	  return null;
   }

   Map<String, Variate> recipeVars = new HashMap<String, Variate>();	// could be inside maybePreProcess()
   Variate.Integration pdf;	// ditto
   
   boolean preProcessingDone = false;
   // - Runs after all recipes have been added
   public void preProcess()
   {
	  // Only records that the step ran; maybePreProcess and toHTML use the flag so it runs at most
	  // once.
	  preProcessingDone = true;
   }

   public void maybePreProcess()
   {
	  if (! preProcessingDone)
		 preProcess();
   }

   /*
	* ANALYSIS
	*/
		
   public String toString()
   {
	  OutputStream bs = new ByteArrayOutputStream();
	  PrintStream s = new PrintStream(bs);
	  s.println("recipes: ");
	  // One line per recipe, in insertion order rather than the sorted order used for HTML.
	  for (String recipeID : this.recipeIDs) {
		 s.print(" \tID=" + recipeID+" V="+this.recipe2dist.get(recipeID));
		 SampleInfo si = getSampleInfo(recipeID);

		 s.print(" #events=" + si.getNumEvents() + " #impr=" + si.getNumImpressions());
		 Number chi2 = this.recipe2chi2.get(recipeID);
		 if (chi2 != null)
			s.print(" (chi^2 = " + chi2 + ")");
		 s.println();
	  }
	  return bs.toString();
   }

   public static class RecipeParams
   {
	  /**
	   * Value range shared by the strips; maxValue is the largest bin value over all pdfs and is
	   * used to scale shading.
	   */
	  double min, max;	
	  double maxValue;	// of pdf

	  public String toString() { return "RP("+min+","+max+","+maxValue+")"; }
   }
   private static RecipeParams chooseRecipeParams(List<HypoTestDetailsImpl> detailsL)
   {
	  final int nsamples = 1000;
	  
	  log.info("chooseRecipeParams for "+detailsL.size()+" expts");
	  RecipeParams result = new RecipeParams();
	  Double minLo = null;
	  Double maxHi = null;
	  // Starts from the union of mu ± 2σ over every distribution in every experiment, skipping any
	  // without both parameters.
	  for (HypoTestDetailsImpl details : detailsL) {
		 for (Variate v : details.recipe2dist.values()) {
			if (v == null)
			   continue;
			double mu = v.getDblP(Variate.ParamName.mu);
			double sigma = v.getDblP(Variate.ParamName.sigma);
			if (Double.isNaN(mu) || Double.isNaN(sigma))
			   continue;
			double	lo = mu - 2*sigma,
			   hi = mu + 2*sigma;
			minLo = (minLo == null ? lo : Math.min(lo,minLo));
			maxHi = (maxHi == null ? hi : Math.max(hi,maxHi));
		 }
	  }
	  if (minLo == null) {
		 log.info("found no valid expts");
		 // Null here makes the HTML side fall back to a per-experiment range.
		 return null;
	  }
	  double lo = minLo, hi = maxHi;
	  Double maxValue = null;
	  for (;;) {
		 // Reset on each pass so maxValue reflects only the final, widened range.
		 maxValue = null;
		 List<Double> prBelowL = new ArrayList<Double>();
		 List<Double> prAboveL = new ArrayList<Double>();
		 for (HypoTestDetailsImpl details : detailsL) {
			for (Variate v : details.recipe2dist.values())
			   if (v != null)
				  try
				  {
					 Variate.Integration pdf = Variate.pdf(v, nbins, lo, hi, nsamples);
					 prBelowL.add(pdf.below);
					 prAboveL.add(pdf.above);

					 double thisMaxValue = Collections.max(Arrays.asList(pdf.bins));
					 maxValue = maxValue == null ? thisMaxValue : Math.max(thisMaxValue, maxValue);
				  } catch (Exception e) {
					 log.fatal(e);
				  }
		 }
		 // Uses the worst distribution on each side, so every strip keeps at most 1% of its mass
		 // off either edge.
		 double	prBelow = Collections.max(prBelowL),
			prAbove = Collections.max(prAboveL);
		 if (prBelow > targetOffEdgePr) {
			// Scaling by 0.9 widens the range only while lo is positive; from zero down, lo steps
			// out by a tenth of the range.
			lo = lo > 0 ? lo * 0.9 : lo - 0.1 * (hi - lo);
			continue;
		 }
		 if (prAbove > targetOffEdgePr) {
			// Grows the upper bound by 10% per pass until the upper tail passes too.
			hi *= 1.1;
			continue;
		 }
		 break;
	  }
	  result.max = hi;
	  result.min = lo;
	  result.maxValue = maxValue;
	  log.info("result: " + result);
	  return result;
   }

   private static boolean addedToStyleSheet = false;
   
   private static void addToStyleSheet()
   {
	  if (! addedToStyleSheet) {
		 // Registers one shared cell rule, 256 grey classes c0..c255 and pixelWidth position
		 // classes l0..l199, which the class names in createPdfInnerDiv refer to.
		 CronJob.addToStyleSheet("DIV.pdf DIV {" + createCommonPdfStyle() + "}");
		 for (int i=0; i<256; i++)
			CronJob.addToStyleSheet("DIV.pdf DIV.c"+i+" {" + createPdfColourStyle(new Utils.RGB(i,i,i)) + "}");
		 for (int i=0; i<pixelWidth; i++)
			CronJob.addToStyleSheet("DIV.pdf DIV.l"+i+" {" + createPdfLocStyle(i) + "}");
		 addedToStyleSheet = true;
	  }
   }

   public static Map<StatsInput, String> toHTML(Map<StatsInput,HypoTestDetailsImpl> input2details,
												Comparator<HypoTestDetailsImpl> comp)
   {
	  addToStyleSheet();
	  // Normalizing is on by default, giving every experiment the same axis and the same shading
	  // scale.
	  boolean normAcrossExpts = CronJob.getBoolProp("cron-job.normalize-pdfs-across-expts", true);
	  for (HypoTestDetailsImpl details : input2details.values())
		 details.maybePreProcess();
	  // When normalizing is off, p stays null and each instance picks its own range in its toHTML.
	  RecipeParams p = normAcrossExpts ? chooseRecipeParams(new ArrayList<>(input2details.values())) : null;

	  Map<StatsInput,String> result = new Hashtable<StatsInput,String>();
	  for (Map.Entry<StatsInput,HypoTestDetailsImpl> e : input2details.entrySet())
		 result.put(e.getKey(), e.getValue().toHTML(p));
	  return result;
   }
   
   public String toHTML()
   {
	  return toHTML(null);
   }
   
   public String toHTML(RecipeParams rParams) 
   {
	  boolean showAsPDF = CronJob.getBoolProp("cron-job.pdf", true);
	  if (! preProcessingDone)
		 preProcess();
	  // Falls back to a range chosen from this experiment alone; this may still be null, in which
	  // case DistribHTMLifier works one out itself.
	  if (rParams == null)
		 rParams = chooseRecipeParams(Arrays.asList(this));
	  OutputStream bs = new ByteArrayOutputStream();
	  PrintStream s = new PrintStream(bs);
		 
	  DecimalFormat eventsf = new DecimalFormat("#,###,###.00");
	  DecimalFormat imprsf = new DecimalFormat("##,###,###,###");
	  // DecimalFormat's percent suffix multiplies by 100, so 0.0123 prints as "1.230000%".
	  DecimalFormat ratef = new DecimalFormat("##.000000%");
	  DecimalFormat chi2f = new DecimalFormat("####.00");

	  s.println("<div style='margin-left:0px'>");
	  s.println("<p>");
	  s.println("<div style='margin-left:200px;margin-right:200px'><hr></div>");
	  s.println("<table>");
	  s.println("<tr><th style='text-align:left'>P-value:</th><td>"+ratef.format(pValue)+"</td></tr>");
	  s.println("<tr><th style='text-align:left'>Total impressions:</th><td>"+imprsf.format(getTotalImpressions())+"</td></tr>");
	  s.println("</table>");
	  s.println("<p>");

	  s.println("<table>");

	  // Header
	  s.println("  <tr>");
	  int i=0;
	  String pdfTitle = (showAsPDF ?
						 (rParams != null ? "Density Function <span style='font-size:smaller'>[" + ratef.format(rParams.min) + "..." + ratef.format(rParams.max) + "]</span>" : "Density Function")
						 : "2&#x3C3; (95%) Conf. Interval");
	  for (String x : new String[] {"Recipe ID", pdfTitle, "#Events", "#Imprs", "Sample Rate (#e/#i)", "Deviation (Chi<sup>2</sup>)"}) {
		 String style = "vertical-align:baseline";
		 // Only the first header column gets a fixed width of pixelWidth; all later columns get
		 // left padding instead.
		 if (i==0)
			style += ";width:"+HypoTestDetailsImpl.pixelWidth+"px";
		 if (i>0)
			style += ";padding-left:25px";
		 i++;
		 s.println("    <th style='"+style+"'>" + x + "</th>");
	  }
	  s.println("  </tr>");
	  final DistribHTMLifier dHTMLifier = new DistribHTMLifier(2.0, rParams);
	  final String tdS = "margin-left:10px;margin-right: 10px";

	  List<String> sortedRecipeIDs = new ArrayList<String>(this.recipeIDs);
	  // Rows are in lexicographic order of the full recipe ID.
	  Collections.sort(sortedRecipeIDs);
	  for (String recipeID : sortedRecipeIDs) {
		 s.println("  <tr>");
		 // Recipe ID
		 s.println("    <td style='"+tdS+"'>" + simplifiedRecipeID(recipeID) + "</td>");
		 // PDF
		 s.println("    <td style='"+tdS+"'>" +
				   dHTMLifier.toHTML(this.recipe2dist.get(recipeID), ratef, showAsPDF)
				   + "</td>");
		 SampleInfo si = getSampleInfo(recipeID);
		 // #Events
		 assert(si != null);
		 s.println("    <td style='text-align:right;"+tdS+"'>" +
				   eventsf.format(si.getNumEvents()) +
				   "</td>");
		 // #Imprs
		 s.println("    <td style='text-align:right;"+tdS+"'>" +
				   imprsf.format(si.getNumImpressions()) +
				   "</td>");
		 // Sample rate
		 double rate = si.getNumEvents() / si.getNumImpressions();
		 // A NaN or infinite rate, e.g. from zero impressions, prints as N/A.
		 s.println("    <td style='text-align:right;"+tdS+"'>" +
				   (Double.isNaN(rate) || Double.isInfinite(rate) ? "N/A" : ratef.format(rate)) +
				   "</td>");
		 // Chi^2
		 Number chi2 = this.recipe2chi2.get(recipeID);
		 boolean valid = chi2 != null && !Double.isNaN(chi2.doubleValue()) && !Double.isInfinite(chi2.doubleValue());
		 // A missing chi-squared value leaves the cell blank, while a NaN or infinite one shows
		 // N/A.
		 s.println("    <td style='text-align:right;"+tdS+"'>" +
				   (chi2 == null ? "" : (valid ? chi2f.format(chi2) : "N/A")) +
				   "</td>");

		 s.println("  </tr>");
		 s.println();
	  }
	  s.println("</table>");
	  s.println("</div>");
	  s.close();
	  return bs.toString();
   }


   /**
    * Maps a distribution onto the strip's fixed pixel range [min, max], drawing either a binned
    * density or a bar spanning mu ± nSigmas·σ.
    */
   private class DistribHTMLifier
   {
	  final double nSigmas;
	  final double min, max;
	  Double maxValue = null;	// pdf only
	  Collection<Variate> variates = new ArrayList<Variate>();
	  
	  public DistribHTMLifier(double nSigmas, RecipeParams rParams)
	  {
		 this.nSigmas = nSigmas;
		 if (rParams != null) {
			min = rParams.min;
			max = rParams.max;
			maxValue = rParams.maxValue;
		 } else {
			Double minLo = null;
			Double maxHi = null;
			for (Variate v : recipe2dist.values()) {
			   if (v == null)
				  continue;
			   double mu = v.getDblP(Variate.ParamName.mu);
			   double sigma = v.getDblP(Variate.ParamName.sigma);
			   if (Double.isNaN(mu) || Double.isNaN(sigma))
				  continue;
			   double	lo = mu - nSigmas*sigma,
				  hi = mu + nSigmas*sigma;
			   minLo = (minLo == null ? lo : Math.min(lo,minLo));
			   maxHi = (maxHi == null ? hi : Math.max(hi,maxHi));
			}
			if (minLo != null) {
			   min = 0.8*minLo;
			   max = 1.2*maxHi;
			} else {
			   log.info("found no recipes");
			   // Default range used when no recipe has both parameters.
			   min = 1.0e-5;
			   max = 1.0e-3;
			}
		 }
	  }
   
	  public String toHTML(Variate var, DecimalFormat ratef, boolean doPdf)
	  {
		 String outerStyle =
			(doPdf ? "position:relative;" : "") +	// for 'pdf' inner style content
			"width:"+pixelWidth+"px;" +
			"height:"+pixelHeight+"px;" +
			"background:white;"+
			"border-style:solid;border-width:thin";
		 if (var == null) 
			return "<div style='"+outerStyle+"'/>";
		 double	mu = var.getDblP(Variate.ParamName.mu),
			sigma = var.getDblP(Variate.ParamName.sigma),
			lo = mu - nSigmas*sigma,
			hi = mu + nSigmas*sigma;
		 assert(min <= lo);
		 assert(hi <= max);
		 // E.g. min=0, max=0.1, mu=0.05, σ=0.01: lo=0.03 and hi=0.07 give an 80px bar with 60px
		 // margins on each side.
		 double	width = (hi - lo)/(max-min),
			leftFrac = (lo - min)/(max-min),
			rightFrac = (max - hi)/(max-min);
		 int left = (int) Math.round(leftFrac*pixelWidth),
			right = (int) Math.round(rightFrac*pixelWidth);
		 String title = ratef.format(mu) + " &#177; " + ratef.format(sigma);

		 if (doPdf) {
			try {
			   // Integrates over the whole strip range with 100000 samples and logs any tail mass
			   // above 1e-8 that falls outside it.
			   Variate.Integration pdf = Variate.pdf(var, nbins, min, max, 100000);
			   if (pdf.below > 1e-8)
				  log.warn("Pr[sample<min] = " + pdf.below);
			   if (pdf.above > 1e-8)
				  log.warn("Pr[sample>max] = " + pdf.above);
			   String innerDivs = "";
			   for (int i=0; i<nbins; i++) {
				  double prob = pdf.bins[i];
				  double normProb = (maxValue != null ? prob/maxValue : prob);
				  // Capped at 1 so the darkest bin is black even if its value exceeds the shared
				  // maximum.
				  double frac = Math.min(1.0, normProb);
				  innerDivs += createPdfInnerDiv(frac, i);
			   }
			   return
				  "<div class='pdf' style='"+outerStyle+"' title='"+title+"'>\n" +
				  innerDivs +
				  "</div>\n";
			} catch (Exception e) {
			   log.fatal(e);
			   // A failed pdf yields an empty cell rather than failing the whole table.
			   return "";
			}
		 }

		 String innerStyle =
			"width:"+(int) Math.round(width*pixelWidth)+"px;" +
			"height:"+(pixelHeight-6)+"px;" +
			"margin-left: "+left+"px;" +
			"margin-right: "+right+"px;" + 
			"border-style:solid;background:black";

		 return
			"<div style='"+outerStyle+"' title='"+title+"'>\n" +
			"  <div style='"+innerStyle+"'>\n" +
			"  </div>\n" +
			"</div>\n";
	  }
   }

   private static String createCommonPdfStyle()
   {
	  // Shared by all bin divs: one chunk wide and 18px tall, 1px from the top of the 20px box.
	  return "position:absolute;px;top:1px" +
		 ";width:"+chunk+"px;height:18px" +
		 ";border-width:0px";
   }

   private static String createPdfStyle(Utils.RGB rgb)
   {
	  // Used for inline styles when no stylesheet is in use; pure white bins get no background.
	  String backgroundColour = rgb.nonWhite() ? "background:"+rgb+";" : "";
	  return backgroundColour + "position:absolute;"+"px;top:1px" +
		 ";width:"+chunk+"px;height:18px" + 
		 ";border-width:0px";
   }

   private static String createPdfColourStyle(Utils.RGB rgb)
   {
	  // The lightest grey class gets an empty rule, leaving the strip's white background showing.
	  return rgb.nonWhite() ? "background:"+rgb : "";
   }
   
   private static String createPdfLocStyle(int x)
   {
	  // A bin index maps to chunk pixels per step, e.g. bin 3 at chunk 5 sits at left:15px.
	  return "left:"+(x*chunk)+"px";
   }
	  
   private static String createPdfStyleWithLocn(Utils.RGB rgb, int x)
   {
	  return createPdfStyle(rgb) + ";left:"+(x*chunk)+"px";
   }
   
   /** from 0 (white) to 1 (black)
	*/
   private static String createPdfInnerDiv(double frac, int x)
   {
	  Utils.RGB rgb = frac2RGB(frac);
	  // The grey level doubles as the class number, since red, green and blue are equal.
	  int fracAsInt = rgb.r;
	  if (fracAsInt < 0 || 255 < fracAsInt) {
		 log.info(">>>>> frac: " + frac);
	  }
	  // Stylesheet mode emits class names only, and white bins get just a position class;
	  // otherwise the full style is written inline.
	  if (CronJob.useStyleSheet) {
		 if (rgb.nonWhite()) {
			return "<div class='c" + fracAsInt + " l" + x + "'></div>\n";
		 } else {
			return "<div class='l" + x + "'></div>\n";
		 }
	  } else
		 return "  <div style='"+createPdfStyleWithLocn(rgb,x)+"'></div>\n";
   }
      
   private static Utils.RGB frac2RGB(double frac)
   {
	  assert(0 <= frac && frac <= 1);
	  // Inverts the fraction: 0 gives 255 (white), 1 gives 0 (black) and 0.5 gives floor(127.5) =
	  // 127.
	  int x = (int) Math.floor((1-frac)*255);
	  return new Utils.RGB(x, x, x);
   }
}
