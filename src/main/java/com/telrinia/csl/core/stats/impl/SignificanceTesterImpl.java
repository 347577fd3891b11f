/*
 * Tests whether recipes' event counts differ significantly from what one pooled event rate
 * predicts, using a chi-squared goodness-of-fit test. findSignificant checks the significance
 * level and the samples, builds observed and expected count arrays, and sums per-recipe
 * contributions held in SampleTuple pairs. It compares that total with the chi-squared cutoff for
 * n-1 degrees of freedom. When the total reaches the cutoff, the largest contributors are peeled
 * off until the rest falls below it. It then attaches per-recipe normal distributions to the
 * results and splits the significant recipes into winners and losers, labelling the input test's
 * recipe mappings when a test is present.
 */
package com.telrinia.csl.core.stats.impl;

import com.telrinia.cma.domain.TestRecipeMapping;
import com.telrinia.csl.MessageHelper;
import com.telrinia.csl.core.stats.MalformedHypoTestException;
import com.telrinia.csl.core.stats.SignificanceTester;
import com.telrinia.csl.domain.SampleInfo;
import com.telrinia.csl.domain.StatsInput;
import com.telrinia.csl.domain.StatsResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.math.MathException;
import org.apache.commons.math.distribution.ChiSquaredDistribution;
import org.apache.commons.math.distribution.ChiSquaredDistributionImpl;
import org.apache.log4j.Logger;

public class SignificanceTesterImpl implements SignificanceTester {
	private static Logger log = Logger.getLogger(SignificanceTesterImpl.class);
	/**
	 * Minimum event count per recipe: isValidSample rejects fewer, and getDetails builds a
	 * distribution only for recipes at or above it.
	 */
	private static final int THRESHOLD = 5;

	/**
	 * Pairs a sample with its own chi-squared contribution and orders by that value alone, so
	 * Collections.max finds the largest contributor.
	 */
	private class SampleTuple implements Comparable{
		public SampleInfo si;
		public double chi2;
		public SampleTuple(SampleInfo si, double chi2) {
			this.si = si;
			this.chi2 = chi2;
		}
		public int compareTo(Object o)
		{
			if (o == null) throw new NullPointerException();
			if (o instanceof SampleTuple)
				return Double.compare(chi2, ((SampleTuple) o).chi2);
			else
				throw new ClassCastException();
    }
	}

	/**
	 * Runs a chi-squared test over the samples and returns the results,
	 * including the significant recipeIDs.
	 */
	public StatsResults findSignificant(List<SampleInfo> sampleList, StatsInput data, boolean bVerbose) throws MalformedHypoTestException
	{
		StatsResults results = new StatsResults();
		results.input = data;
		
		double sigLevel = data.getSigLevel();

		try {
			// Both bounds are exclusive, so 0.05 passes while 0.0 and 1.0 are rejected; the
			// message shows the level as a percentage, e.g. 5.0.
			if (sigLevel >= 1.0 || sigLevel <= 0.0) {
        ArrayList<Object> args = new ArrayList<Object>();
  			args.add(String.valueOf(sigLevel * 100));
				throw new MalformedHypoTestException(MessageHelper.getMessage(MessageHelper.SIGTESTER_INVALIDCL, args));
			}		
			// Must run before the arithmetic below. It ensures at least two samples, so dof is at
			// least 1, and at least THRESHOLD events each, so the pooled rate and every expected
			// count are positive and the division in the loop never divides by zero.
			isValidSample(sampleList, results);

			int dof = sampleList.size() - 1;
			double[] observedDist = getActualDist(sampleList);
			double[] expectedDist = getExpectedDist(sampleList);
			
			double sumChi2 = 0;
			List<SampleTuple> l = new ArrayList<SampleTuple>();
			
			for (int i = 0; i < sampleList.size(); i++) {
				// With observed 20 and 10 against the expected 15 each, every contribution is
				// 25/15 ≈ 1.67, so sumChi2 ≈ 3.33.
				double chi2 = StrictMath.pow( observedDist[i] - expectedDist[i], 2.0) / expectedDist[i];
				sumChi2 += chi2;				
				l.add(new SampleTuple(sampleList.get(i), chi2));
			}
			
			log.info("Computed chi^2: " + sumChi2);
			
			ChiSquaredDistribution chi2Dist = new ChiSquaredDistributionImpl(dof);
			// Right-tail critical value: with dof 1 and sigLevel 0.05 it is about 3.84, so the sum
			// of 3.33 above is not significant.
			double cutoff = chi2Dist.inverseCumulativeProbability(1 - sigLevel);
			log.info("Computed cutoff: " + cutoff);
			
			results.pValue = 1.0 - chi2Dist.cumulativeProbability(sumChi2);
			log.info("p-value: " + results.pValue);

			if(sumChi2 >= cutoff) {
				results.setReturnCode(StatsResults.ReturnCodes.SIGNIFICIANT);
				results.setSignificantRecipes(pickSignificantRecipes(l, cutoff, sumChi2));
			} else if (results.getReturnCode() == null) {
				results.setReturnCode(StatsResults.ReturnCodes.NOTSIGNIFICIANT);
			}
			// getDetails must run first, because setWinnersLosers reads results.getDetails() to
			// decide whether each significant recipe beats the average.
			getDetails(sampleList, results, l);
			setWinnersLosers(results);
			return results;
		} catch (MathException e) {
			throw new MalformedHypoTestException("Error: " + e.getMessage());
		}
	}

	/**
	 * Winners and losers are stored as simplified IDs. A test mapping is labelled winner or loser
	 * only when its recipe name equals one of them; every other mapping is labelled
	 * non-significant and listed as normal.
	 */
	private void setWinnersLosers(StatsResults results)
	{
		ArrayList<String> winners = new ArrayList<String>();
		ArrayList<String> losers = new ArrayList<String>();
		ArrayList<String> normal = new ArrayList<String>();
		List<String> winningRecipes = results.getSignificantRecipes();
		
		if (winningRecipes != null && !winningRecipes.isEmpty()) {
			results.addSummary(MessageHelper.getMessage(MessageHelper.SIGTESTER_SIGFOUND, null));
			for (String recipeID : winningRecipes) {
				boolean winning = results.getDetails().recipeIsBetterThanAvg(recipeID);
				if (winning)
					winners.add(results.input.simplifyRecipeID(recipeID));
				else
					losers.add(results.input.simplifyRecipeID(recipeID));
			}
		} else {
			results.addSummary(MessageHelper.getMessage(MessageHelper.SIGTESTER_NOSIGFOUND, null));					
		}
		// An input without a test (CronJob's) has no recipe mappings to label.
		for (TestRecipeMapping recipe : results.input.getTest() == null ? Collections.<TestRecipeMapping>emptyList()
				: results.input.getTest().getTestRecipeMappings()) {
			if (winners.contains(recipe.getRecipeName())) {
				recipe.setOptimizationRecipeOutcome(MessageHelper.getMessage(MessageHelper.SIGTESTER_WINNER, null));
			} else if (losers.contains(recipe.getRecipeName())) {
				recipe.setOptimizationRecipeOutcome(MessageHelper.getMessage(MessageHelper.SIGTESTER_LOSER, null));
			} else { 
				normal.add(recipe.getRecipeName());
				recipe.setOptimizationRecipeOutcome(MessageHelper.getMessage(MessageHelper.SIGTESTER_NONSIG, null));				
			}
		}
		results.setNormalRecipes(normal);
		results.setWinningRecipees(winners);
		results.setLosingRecipes(losers);
	}
	
	/**
	 * Works in list order and copies the p-value from results, so findSignificant must set it
	 * first; recipes below THRESHOLD events get a null distribution and no chi2 entry.
	 */
	private void getDetails(List<SampleInfo> sampleList, StatsResults results, List<SampleTuple> l) throws MalformedHypoTestException {
		HypoTestDetailsImpl details = new HypoTestDetailsImpl(sampleList);
		details.pValue = results.pValue;
		for (SampleTuple tpl : l) {
			details.addRecipeID(tpl.si.getRecipeId());
			if (tpl.si.getNumEvents() >= THRESHOLD) {
				int nImpr = tpl.si.getNumImpressions();
				double pr = tpl.si.getRate();
				// A rate above 1 would make pr*(1-pr) negative, leaving no real standard deviation
				// for the variate.
				if (pr > 1.0) {
          ArrayList<Object> args = new ArrayList<Object>();
					args.add(tpl.si.getRecipeId());
					args.add(String.valueOf(tpl.si.getNumEvents()));
					args.add(String.valueOf(tpl.si.getNumImpressions()));
					throw new MalformedHypoTestException(MessageHelper.getMessage(MessageHelper.SIGTESTER_EVENTSMORETHANIMPS, args));
				}
				// Standard error of a proportion, e.g. rate 0.2 over 100 impressions gives
				// sqrt(0.16/100) = 0.04.
				double pSigma = Math.sqrt( (pr*(1.0-pr))/nImpr );
				Variate v = new GaussianVariate(Variate.ParamName.mu, pr, Variate.ParamName.sigma, pSigma);
				details.addRecipeDist(tpl.si.getRecipeId(), v);
				details.addRecipeChi2(tpl.si.getRecipeId(), tpl.chi2);
			} else {
				details.addRecipeDist(tpl.si.getRecipeId(), null);
			}
		}
		results.setDetails(details);
	}

	/**
	 * Throws on the first failing sample in list order. Within each sample the checks run as
	 * impressions of at least 10, then events of at least THRESHOLD, then events not above
	 * impressions. The two data-shortage checks set INSUFFICIENTDATA on results before throwing.
	 */
	private void isValidSample(List<SampleInfo> sampleList, StatsResults results) throws MalformedHypoTestException {
		if (sampleList == null || sampleList.isEmpty())
			throw new MalformedHypoTestException(MessageHelper.getMessage(MessageHelper.SIGTESTER_INSUFFICIENTRECIPES, null));
		if (sampleList.size() < 2)
			throw new MalformedHypoTestException(MessageHelper.getMessage(MessageHelper.SIGTESTER_INSUFFICIENTRECIPES, null));
		for (SampleInfo info : sampleList) {
			if (info.getNumImpressions() < 10) {
				results.setReturnCode(StatsResults.ReturnCodes.INSUFFICIENTDATA);
				log.warn("Recipe " + info.getRecipeId() + " has too few impressions (" + 
						info.getNumImpressions() + " < " + 10 + ")");
        ArrayList<Object> args = new ArrayList<Object>();
				args.add(info.getRecipeId());
				args.add(String.valueOf(info.getNumImpressions()));
				args.add(String.valueOf(10));
				throw new MalformedHypoTestException(MessageHelper.getMessage(MessageHelper.SIGTESTER_INSUFFICIENTIMPS, args));
			}
			if (info.getNumEvents() < THRESHOLD) {
				results.setReturnCode(StatsResults.ReturnCodes.INSUFFICIENTDATA);
        ArrayList<Object> args = new ArrayList<Object>();
				args.add(info.getRecipeId());
				args.add(String.valueOf(info.getNumEvents()));
				args.add(String.valueOf(THRESHOLD));
				log.warn("Recipe " + info.getRecipeId() + " has too few events (" + 
						info.getNumEvents() + " < " + THRESHOLD + ")");
				throw new MalformedHypoTestException(MessageHelper.getMessage(MessageHelper.SIGTESTER_INSUFFICIENTEVENTS, args));
			}
			if (info.getNumEvents() > info.getNumImpressions()) {
				log.warn("a recipe has more events than impressions.");
        ArrayList<Object> args = new ArrayList<Object>();
				args.add(info.getRecipeId());
				args.add(String.valueOf(info.getNumEvents()));
				args.add(String.valueOf(info.getNumImpressions()));
				throw new MalformedHypoTestException(MessageHelper.getMessage(MessageHelper.SIGTESTER_EVENTSMORETHANIMPS, args));
			}			
		}
	}

	/**
	 * compute the expected by taking the total number of "clicks" and "views"
	 * and dividing so as to find an aggregate success rate. Multiply by the
	 * number of views for each recipe to compute expected number
	 * of clicks for each recipe. 
	 * @param sampleList
	 */
	private double[] getExpectedDist(List<SampleInfo> sampleList) {		
		double expectedDist[] = new double[sampleList.size()];
		int i = 0; double eventSum = 0; double impSum = 0;
		for (SampleInfo info: sampleList) {
			eventSum +=  info.getNumEvents();
			impSum += info.getNumImpressions();	
		}
		// Pooled rate, e.g. 30 events over 200 impressions gives 0.15, so a recipe with 100
		// impressions expects 15 events.
		double ctr = eventSum/impSum;
		for (SampleInfo info: sampleList) {			
			expectedDist[i++] = (info.getNumImpressions() * ctr);	
		}
		return expectedDist;
	}
	
	/**
	 * Index-aligned with getExpectedDist's array because both walk the same list in order.
	 */
	private double[] getActualDist(List<SampleInfo> sampleList) {
		double[] actualDist = new double[sampleList.size()];
		int i = 0;
		for (SampleInfo info: sampleList) {
			actualDist[i++] = info.getNumEvents();
		}
		return actualDist;
	}
	
	/**
	 * Removes the largest remaining contribution until the leftover drops below the cutoff. E.g.
	 * contributions 4, 2 and 1 against a cutoff of 5.99 sum to 7, leaving 3 once the 4 is removed,
	 * so only that recipe is returned. At least one recipe is returned, since the caller enters
	 * only when the sum reaches the cutoff.
	 */
	private List<String> pickSignificantRecipes(List<SampleTuple> sampleList, double cutoff, double sum) {
		List<String> result = new ArrayList<String>();
		List<SampleTuple> tempList = new ArrayList<SampleTuple>(sampleList);
		while (sum >= cutoff) {
			SampleTuple winner = pickSignificant(tempList);
			log.info("significant recipe " + winner.si.getRecipeId());
			sum -= winner.chi2;
			log.info("new sum: " + sum);
			result.add(winner.si.getRecipeId());
			// SampleTuple does not override equals, so only this exact tuple is removed.
			tempList.remove(winner);
		}
		return result;
	}
	
	private SampleTuple pickSignificant(List<SampleTuple> sampleList) {
		return Collections.max(sampleList);
	}
}
