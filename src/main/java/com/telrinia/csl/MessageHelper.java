/*
 * Turns a message key into text from the csl_messages bundle, filling its placeholders with
 * MessageFormat when arguments are given. The constants name the keys in that bundle.
 */
package com.telrinia.csl;

import java.text.MessageFormat;
import java.util.ArrayList;

public class MessageHelper {
	//These keys represent the keys within the messages properties file
	public final static String SIGTESTER_INVALIDCL = "sigtester.invalidCL";
    /**
     * CSLFactory uses this key with a null list when it cannot set up its implementation class, so
     * the lookup must work before any factory exists.
     */
    public final static String INTERNAL_ERROR = "internal.error";
    public final static String SIGTESTER_NOSIGFOUND = "sigtester.nosigfound";
	public final static String SIGTESTER_SIGFOUND= "sigtester.sigfound";
	public final static String SIGTESTER_WINNER= "sigtester.winner";
	public final static String SIGTESTER_LOSER = "sigtester.loser";
	public final static String SIGTESTER_NONSIG = "sigtester.nonsig";
    public final static String SIGTESTER_INSUFFICIENTIMPS = "sigtester.insufficientimps";
    public final static String SIGTESTER_INSUFFICIENTEVENTS = "sigtester.insufficientevents";
    public final static String SIGTESTER_EVENTSMORETHANIMPS = "sigtester.eventsmorethanimps";
    public final static String SIGTESTER_INSUFFICIENTRECIPES = "sigtester.insufficientrecipes";
    public final static String CAMPAIGNREPORTDATADAOIMPL_ERRORFINDINGDATA = "campaignreportdatadaoimpl.errorfindingdata";

    //stats provider/validation messages
    public final static String STATSINPUT_MINWEIGHT = "statsinput.minweight";
    public final static String STATSINPUT_MAXWEIGHT = "statsinput.maxweight";
    public final static String STATSINPUT_NORECIPES = "statsinput.norecipes";
    public final static String STATSINPUT_WEIGHTSZERO = "statsinput.weightszero";
    public final static String STATSINPUT_EMPTYTEST = "statsinput.emptytest";
    public final static String STATSINPUT_INVALIDSTART = "statsinput.invalidstart";
    public final static String STATSINPUT_INVALIDEND = "statsinput.invalidend";
	public final static String STATSINPUT_INVALIDCAMPNAME = "statsinput.invalidcampname";
    public final static String STATSINPUT_INVALIDADPODNAME = "statsinput.invalidadpodname";
    public final static String STATSINPUT_INVALIDRECIPENAME = "statsinput.invalidrecipename";

    //error in optimizer
    public final static String RECIPEOPTIMIZER_INVALIDTEST = "recipeoptimizerimpl.invalidtest";
    public final static String RECIPEOPTIMIZER_SIGTESTERROR = "recipeoptimizerimpl.sigtesterror";
    public final static String RECIPEOPTIMIZER_REWEIGHTINGERROR = "recipeoptimizerimpl.reweightingerror";

    //error in recipereweighter
    public final static String RECIPEREWEIGHTER_INVALIDRESULTS= "reweighter.invalidresults";
    public final static String RECIPEREWEIGHTER_INVALIDSTART = "reweighter.startdate";
    public final static String RECIPEREWEIGHTER_INVALIDEND = "reweighter.enddate";

    /**
     * A key absent from the bundle makes getString throw MissingResourceException, and nothing
     * here catches it.
     */
    public static String getMessage(String messageKey, ArrayList<Object> objs) {
        //get the string for this key
        String retVal = CSLFactory.getMessageResourceBundle().getString(messageKey);
        // With null, the raw text is returned as is. With any list, even an empty one,
        // MessageFormat parses it, so braces become placeholders and a doubled single quote
        // becomes one quote.
        if (objs == null) {
            return retVal;
        } else {
            // Elements fill the placeholders by index: the pattern "Weight {0} is below {1}" with
            // the list [0.5, 1] gives "Weight 0.5 is below 1".
            return MessageFormat.format(retVal, objs.toArray());
        }
    }
}
