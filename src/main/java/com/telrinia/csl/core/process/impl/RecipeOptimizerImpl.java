package com.telrinia.csl.core.process.impl;

import com.telrinia.cma.RepositoryException;
import com.telrinia.cma.domain.Test;
import com.telrinia.cma.service.AdPodProvider;
import com.telrinia.csl.CSLConfigurationException;
import com.telrinia.csl.CSLFactory;
import com.telrinia.csl.MessageHelper;
import com.telrinia.csl.core.process.RecipeOptimizer;
import com.telrinia.csl.core.process.StatsAnalyzer;
import com.telrinia.csl.domain.StatsInput;
import com.telrinia.csl.domain.StatsResults;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Performs the stats analysis on a list of tests. 
 */

public class RecipeOptimizerImpl implements RecipeOptimizer{

	private static Logger log = Logger.getLogger(RecipeOptimizerImpl.class);
	
	/**
	 * Performs optimization on all active tests and persists the results.
	 */
	public void optimize() throws RepositoryException, CSLConfigurationException {
		log.info("Initializing CSL Optimization.");
		
		// Get the provider used to access the DB
		AdPodProvider adPodProvider = CSLFactory.getInstance().getAdPodProvider();
		
		// Get active tests from DB
		log.info("Attempting to retrieve active Tests.");
		List<Test> tests = adPodProvider.getActiveTestsForOptimization();
		// Only null stops early. An empty list runs through and updates nothing.
		if (tests==null){
			log.info("No active Tests found.");
			// No active test to reweight so we are done.
			return;
		}
		List<Test> optimizedTests = optimize(tests);
		
		// Persist the optimization data into the DB
		log.info("Attempting to update Active Tests.");
		// Failed tests are persisted too, with recommended weights reset to current weights and
		// the failure recorded in the summary.
		for (Test test : optimizedTests){
			adPodProvider.updateTest(test, false);
			adPodProvider.updateRecipeWeightToRecommendedWeight(test);
		}
		log.info("CSL update done.");
	}
	
	/**
	 * Performs the optimization of test's which it is passed.
	 * 
	 * @param tests A list of tests to optimize.
	 * @return The tests after they have been optimized *or* if an
	 * error occurred, have had the summary field updated to record the failure.
	 */
	public List<Test> optimize(List<Test> tests) throws CSLConfigurationException{
		
		//Obtain instances of the components we need from the factory
		CSLFactory factory = CSLFactory.getInstance();
		StatsAnalyzer analyzer = factory.getStatsAnalyzermpl() ;
		
		//Main logic portion
		ArrayList<Test> finalTests = new ArrayList<Test>();
		log.info("CSL optimization started.");
		// Each stage catches Throwable so one bad test does not stop the batch. Every test that
		// finishes a stage is added once, in input order.
		for (Test t: tests){
			StatsResults sResult = null;
			// Check for valid test data
			StatsInput sInput = null;
			try{
				sInput = new StatsInput(t);
				log.info("Valid Test Recieved: "+"(name): "+t.getName()+" (id): "+t.getId());
			}catch (Throwable e){
				log.error("Invalid Test: " , e);
				// On failure default reweighting
				factory.getRecipeWeightDistributor().defaultRecWeights(t);
				ArrayList<Object> args = new ArrayList<Object>();
				args.add( e.getMessage() );
				t.setSummary(MessageHelper.getMessage(MessageHelper.RECIPEOPTIMIZER_INVALIDTEST, args));
				finalTests.add(t);
				continue;
			}
			// Attempt Significance testing
			try{
				sResult = analyzer.execute(sInput);
				log.info("Significance testing completed.");
			}catch (Throwable e){
				log.error("Significance testing failed: " , e);
				// On failure default reweighting
				factory.getRecipeWeightDistributor().defaultRecWeights(t);	
				ArrayList<Object> args = new ArrayList<Object>();
				args.add( e.getMessage() );
				t.setSummary(MessageHelper.getMessage(MessageHelper.RECIPEOPTIMIZER_SIGTESTERROR, args));
				finalTests.add(t);
				continue;
			}
			
			// Attempt reweighting
			try{

				factory.getRecipeWeightDistributor().distributeWeights(sResult);
				log.info("Reweighting Complete.");
			}catch(Throwable e){
				log.error("Reweighting failed: " , e);
				// On failure default reweighting
				factory.getRecipeWeightDistributor().defaultRecWeights(t);
				sResult.setReturnCode(StatsResults.ReturnCodes.ERROR);
				ArrayList<Object> args = new ArrayList<Object>();
				args.add( e.getMessage() );
				// Keeps the significance test summary and appends the reweighting error.
				t.setSummary(sResult.getSummary()+" "+MessageHelper.getMessage(MessageHelper.RECIPEOPTIMIZER_REWEIGHTINGERROR, args));
				finalTests.add(t);
				continue;
			}
			t.setSummary(sResult.getSummary());
			log.info("Successful completion of CSL optimization of Test: "+"(name): "+t.getName()+" (id): "+t.getId());
			finalTests.add(t);
		}
		log.info("CSL optimization complete.");
		return finalTests;
	}



	
}
