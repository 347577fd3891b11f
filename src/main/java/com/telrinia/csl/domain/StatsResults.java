/*
 * Holds the outcome of one statistical hypothesis test (return code, p-value, recipe lists,
 * summary lines and per-test details) and renders it as plain text or as an HTML table. The static
 * toHTML handles a batch in three steps. It pre-processes each result's details, then renders all
 * details in one HypoTestDetailsImpl.toHTML call keyed by each result's input. Finally it wraps
 * each result's own table around its details HTML, ordered by an optional comparator. A
 * per-instance flag records pre-processing, so the single-result toHTML runs it itself when the
 * batch path has not.
 */
package com.telrinia.csl.domain;

import com.telrinia.csl.core.stats.impl.HypoTestDetailsImpl;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class StatsResults {
	private static Logger log = Logger.getLogger(StatsResults.class);

	public enum ReturnCodes {
		INSUFFICIENTDATA,SIGNIFICIANT,NOTSIGNIFICIANT,ERROR
	}
	public StatsInput input;
	private ReturnCodes returnCode;
	private List<String> significantRecipes = null;
    private ArrayList<String> winningRecipees = null;
    private ArrayList<String> losingRecipes = null;
    private ArrayList<String> normalRecipes = null;
	public double pValue;
	
	private HypoTestDetailsImpl details;
    private ArrayList<String> summary = null;

    /**
     * Joins the summary entries with single spaces and trims the end, so ["a", "b"] becomes "a b";
     * the list exists only after addSummary has been called at least once.
     */
    public String getSummary() {
        StringBuilder sb = new StringBuilder("");
        for (String s : summary) {
            sb.append(s).append(" ");
        }
        return sb.toString().trim();
    }

    public void addSummary(String s) {
        if (this.summary == null) summary = new ArrayList<String>();
        summary.add(s);
    }
	
	public ArrayList<String> getNormalRecipes() {
        return normalRecipes;
    }

    public void setNormalRecipes(ArrayList<String> normalRecipes) {
        this.normalRecipes = normalRecipes;
    }

    public ArrayList<String> getWinningRecipees() {
        return winningRecipees;
    }

    public void setWinningRecipees(ArrayList<String> winningRecipees) {
        this.winningRecipees = winningRecipees;
    }

    public ArrayList<String> getLosingRecipes() {
        return losingRecipes;
    }

    public void setLosingRecipes(ArrayList<String> losingRecipes) {
        this.losingRecipes = losingRecipes;
    }

    public ReturnCodes getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(ReturnCodes returnCode) {
        this.returnCode = returnCode;
    }

    public List<String> getSignificantRecipes() {
        return significantRecipes;
    }

    public void setSignificantRecipes(List<String> significantRecipes) {
        this.significantRecipes = significantRecipes;
    }

    public HypoTestDetailsImpl getDetails() {
        return details;
    }

    public void setDetails(HypoTestDetailsImpl details) {
        this.details = details;
    }

    /**
     * The list is created on the first add; setSignificantRecipes can replace it as a whole.
     */
    public void addSignificantRecipe(String s) {
		if (significantRecipes == null) significantRecipes = new ArrayList<String>();
		significantRecipes.add(s);
	}
	
	@Override
	public String toString() {
        // Text is collected in an in-memory stream and turned into a String with the platform
        // default charset.
        OutputStream bs = new ByteArrayOutputStream();
        PrintStream s = new PrintStream(bs);
        s.println("Result: " + getReturnCode());

        List<String> winningRecipes = getSignificantRecipes();
        if (winningRecipes != null) {
        	for (String recipeID : winningRecipes ) {
        		s.println("Winning recipe : " + recipeID);
        	}
        }
        HypoTestDetails details = this.getDetails();
        if (details != null) {
        	s.println(details.toString());
        }
		return bs.toString();
	}

    public static List<String> toHTML(List<StatsResults> resultsL, Comparator<StatsResults> comp) {
    	assert(resultsL != null);
    	
    	// perform any pre processing that is necessary 
    	for (StatsResults result : resultsL) result.preProcess();
    	
    	// Convert all of the hypo test details into HTML
    	Map<StatsInput, HypoTestDetailsImpl> input2details = new Hashtable<StatsInput, HypoTestDetailsImpl>();
    	for (StatsResults result : resultsL) input2details.put(result.input, result.getDetails());
    	Map<StatsInput, String> detailsM =
    		HypoTestDetailsImpl.toHTML(
    				input2details,
                    new Comparator<HypoTestDetailsImpl>() {
                      // Returning 0 treats all details as equal, so this comparator imposes no
                      // order.
                      public int compare(HypoTestDetailsImpl d1, HypoTestDetailsImpl d2) {return 0;} });
    	assert(detailsM != null);

    	// Create the actual html
    	if (comp != null) {
    		// Results that comp ranks as equal share one map entry: the later HTML replaces the
    		// earlier under the first key. The returned list follows comp's order and can be
    		// shorter than resultsL.
    		SortedMap<StatsResults, String> map = new TreeMap<StatsResults, String>(comp);
    		for (StatsResults result : resultsL) map.put(result, result.toHTML(detailsM.get(result.input)));
    		return new ArrayList<String>(map.values());
    	} else {
    		List<String> tmp = new ArrayList<String>();
    		// Input order is kept here; a result whose rendering throws is logged and left out, so
    		// the list can be shorter than resultsL.
    		for (StatsResults result : resultsL) {
                try {
                    tmp.add(result.toHTML(detailsM.get(result.input)));
                } catch (Exception e) {
                    log.fatal(e);
                }
            }
    		return tmp;
    	}
    }

    /**
     * Package-private flag set by preProcess and read by toHTML(String).
     */
    boolean preProcessingDone = false;

    private void preProcess() {
        if (getDetails() != null) getDetails().maybePreProcess();
        preProcessingDone = true;
    }

    public String toHTML() {
        HypoTestDetailsImpl details = getDetails();
        // Renders the details itself and passes an empty string when there are none.
        return this.toHTML(details != null ? details.toHTML() : "");
    }

    public String toHTML(String detailsHTML) {
        if (!preProcessingDone) preProcess();
        OutputStream bs = new ByteArrayOutputStream();
        PrintStream s = new PrintStream(bs);
        // The left cell holds the input's own HTML and the right cell holds the summary, both at
        // half width.
        s.println("<table style='width:100%' id='" + input.htmlID() + "'>");
        s.println( " <tr>");
        s.println( "  <td style='width:50%'>");
        if (this.input != null) s.println(this.input.toHTML());
        s.println( "  </td>");
        s.println( "  <td style='width:50%'>");
        s.println("<p> <b>Summary:</b> ");
        // Three fixed decimals, so a significance level of 0.05 prints as "0.050".
        DecimalFormat f = new DecimalFormat("0.000");

        switch(this.getReturnCode()) {
            case INSUFFICIENTDATA:
                s.println("This experiment does not have enough data to be analyzed.");
                break;
            case SIGNIFICIANT:
                s.println("<span style='background-color:Chartreuse'>This experiment is significant (to a p="+f.format(input.getSigLevel()) + " level)" + "</span>.");
                break;
            case NOTSIGNIFICIANT:
                s.println("This experiment is <span style='background-color:red'>not</span> significant (to a p="+f.format(input.getSigLevel()) + " level).");
                break;
            // ERROR, like any code without its own case, gets this generic text.
            default:
                s.println("Invalid return code (" + getReturnCode() +")");
                break;
        }

        s.println("<p>");

        List<String> winningRecipes = getSignificantRecipes();
        if (winningRecipes != null) {
            s.println("<ul>");
            for (String recipeID : winningRecipes ) {
                s.println("  <li>");
                // Each significant recipe is labelled "winning" or "losing" by asking the details
                // field whether it beats the average.
                String winning =  details.recipeIsBetterThanAvg(recipeID)?"winning":"losing";
                s.println("The <em>most-significant</em> (in this case, " + winning + ") recipe is: ");
                s.println(input.simplifyRecipeID(recipeID));
                s.println("</li>");
            }
            s.println("</ul>");
        }
        s.println("  </td>");
        s.println( " </tr>");
        s.println( "</table>");
        // The details HTML is appended after the closing table tag, outside the table.
        s.println(detailsHTML);
        return bs.toString();
    }

}
