package com.telrinia.csl.core.process.impl;

import com.telrinia.cma.domain.Test;
import com.telrinia.cma.domain.TestRecipeMapping;
import com.telrinia.csl.MessageHelper;
import com.telrinia.csl.core.process.RecipeWeightDistributor;
import com.telrinia.csl.domain.StatsInput;
import com.telrinia.csl.domain.StatsResults;
import com.telrinia.utils.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * This LogRecipeWeightDistributorImpl will take the results of the significance testing and 
 * attempt to perform re-weighting based on the data provided. 
 */
public class LogRecipeWeightDistributorImpl implements RecipeWeightDistributor {
	/**
	 * Shared by all instances. distributeWeights sets these before getDistributedWeights reads
	 * them, so a direct call to getDistributedWeights uses the last values set.
	 */
	private static double majorDecrease;
	private static double minorDecrease;
	
	private static Logger log = Logger.getLogger(RecipeOptimizerImpl.class);

	/**
	 * Validation failures throw before any recommended weight is written.
	 */
	public void distributeWeights(StatsResults results) throws InvalidTestException{
		validateResults(results);
		StatsInput input = results.input;

		// Determine what form of reweighting we should do
		Date currentDate = new Date(System.currentTimeMillis());

		// Make sure the start date has passed or we should be doing default reweighting
		if (input.getStartDate()==null || currentDate.before(input.getStartDate())){
			// Returns normally, so callers see success with recommended weights equal to current
			// weights.
			defaultRecWeights(results.input.getTest());
			log.warn("Reweighting cannot continue. Test has invalid start date.");
			return;
		}
		
		// Make sure the end date has not passed  or we should be doing default reweighting
		if (input.getEndDate()==null || currentDate.after(input.getEndDate())){
			defaultRecWeights(results.input.getTest());
			log.warn("Reweighting cannot continue. Test has invalid end date.");
			return;
		}

		// Determine X value which will be used for calculating weight decreases
		int numDaysScale = results.input.getTest().getOptimizationMode();
		
		// The optimization mode is taken as a day count. For example, 2 days gives about 0.8776,
		// since (1 - 0.8776)^2 ≈ 0.015.
		majorDecrease = calcXfromDays3(numDaysScale);
		// Normal recipes shrink at the same rate as losing recipes.
		minorDecrease = majorDecrease;
		
		// Get the recipe weights which were reweighting for the test
		HashMap<String,Integer> newRecipeWeights = LogRecipeWeightDistributorImpl.getDistributedWeights(results);
		
		// Set these recipe weights in results.input.test.TestRecipeMapping
		for (int i=0;i<results.input.getTest().getTestRecipeMappings().size();++i){
			String recipeName = results.input.getTest().getTestRecipeMappings().get(i).getRecipeName();
			// Every mapped recipe must appear in the winning, losing or normal list. A missing
			// name unboxes null and throws NullPointerException.
			int newWeight = newRecipeWeights.get(recipeName);
			results.input.getTest().getTestRecipeMappings().get(i).setRecommendedWeight(newWeight);
		}

	}

	/*
	 * See command interface description.
	 */
	public void defaultRecWeights (Test test){
		// A null test or null mappings is a no-op, and null mapping entries are skipped.
		if (test==null) return;
		if (test.getTestRecipeMappings()==null) return;
		for (int i=0;i<test.getTestRecipeMappings().size();++i){
			if (test.getTestRecipeMappings().get(i)!=null)
				test.getTestRecipeMappings().get(i).setRecommendedWeight(test.getTestRecipeMappings().get(i).getCurrentWeight());
		}
	}

	/*
	 * Perform basic validation on input data
	 */
	private void validateResults (StatsResults results) throws InvalidTestException{	       

		// From here on, results.input and its test are assumed non-null.
		if (results==null)
			throw new InvalidTestException(MessageHelper.getMessage(MessageHelper.RECIPEREWEIGHTER_INVALIDRESULTS, null));
		
		// Allocations are percentages from 0 to 100 inclusive.
		if (results.input.getTest().getMinRecipeAllocation() < 0 || 
				results.input.getTest().getMinRecipeAllocation() > 100){
			throw new InvalidTestException(MessageHelper.getMessage(MessageHelper.STATSINPUT_MINWEIGHT, null));
		}

		if (results.input.getTest().getMaxRecipeAllocation() < 0 || 
				results.input.getTest().getMaxRecipeAllocation() > 100){
			throw new InvalidTestException(MessageHelper.getMessage(MessageHelper.STATSINPUT_MAXWEIGHT, null));
		}
		
		// An even split, 100 / count with integer division, must lie between the min and max
		// allocation. For example, 3 recipes give 33, so a minimum above 33 is rejected. Null or
		// empty mappings are rejected first, which keeps the division from dividing by zero.
		if (results.input.getTest().getTestRecipeMappings()==null || 
				results.input.getTest().getTestRecipeMappings().isEmpty() || 
				(100 / results.input.getTest().getTestRecipeMappings().size()) < results.input.getTest().getMinRecipeAllocation()){
				throw new InvalidTestException(MessageHelper.getMessage(MessageHelper.STATSINPUT_MINWEIGHT, null));

		}

		if (results.input.getTest().getTestRecipeMappings()==null || 
				results.input.getTest().getTestRecipeMappings().isEmpty() || 
				(100 / results.input.getTest().getTestRecipeMappings().size()) > results.input.getTest().getMaxRecipeAllocation()){
				throw new InvalidTestException(MessageHelper.getMessage(MessageHelper.STATSINPUT_MAXWEIGHT, null));			
		}
		
		// Current weights must already lie within the StatsInput floor and ceiling that
		// redistribution clamps to.
		for (int i=0;i<results.input.getTest().getTestRecipeMappings().size();++i){
			if (results.input.getTest().getTestRecipeMappings().get(i).getCurrentWeight() < results.input.getMinWeight())
				throw new InvalidTestException(MessageHelper.getMessage(MessageHelper.STATSINPUT_MINWEIGHT, null));
		}

		for (int i=0;i<results.input.getTest().getTestRecipeMappings().size();++i){
			if (results.input.getTest().getTestRecipeMappings().get(i).getCurrentWeight() > results.input.getMaxWeight())
				throw new InvalidTestException(MessageHelper.getMessage(MessageHelper.STATSINPUT_MAXWEIGHT, null));
		}

	}

	/**
	 * Given the statsResults of a test, determine the reWeighting that should occur
	 */
	public static HashMap<String,Integer> getDistributedWeights(StatsResults results) throws InvalidTestException{
		// Split recipes into groups
		ArrayList<String> winningRecipes = results.getWinningRecipees();
		ArrayList<String> losingRecipes = results.getLosingRecipes();
		ArrayList<String> normalRecipes = results.getNormalRecipes();	
		HashMap<String,Integer> recipeWeights = new HashMap<String,Integer>();
		
		ArrayList<Pair<String,Integer>> wRecipeWeights = new ArrayList<Pair<String,Integer>>();
		ArrayList<Pair<String,Integer>> lRecipeWeights = new ArrayList<Pair<String,Integer>>();
		ArrayList<Pair<String,Integer>> nRecipeWeights = new ArrayList<Pair<String,Integer>>();
		
		int totalDecreases = 0;
		int totalIncreases = 0;
		
		// Perform reduction on losing recipes weights ( we will need this ammount*number of winners to add to weights)
		for (String lRecipe: losingRecipes){
			log.info("Attempting to reducing weights for losing recipes.");
			
			// Determine appropiate decrease in test
			int minWeight = results.input.getMinWeight();
			int oldWeight = results.input.getRecipeWieght(lRecipe);
			
			// A losing recipe sheds a fraction of its room above the floor, truncated plus one and
			// at least 1. For example, old 40, min 10 and majorDecrease 0.5 give delta 15.0, a
			// decrease of 16 and a new weight of 24.
			double delta = (oldWeight-minWeight) * majorDecrease;
			int  deltaDecrease = 1;
			if (delta > 1){
				deltaDecrease = (int)delta+1;
			}
			
			int newWeight = oldWeight - deltaDecrease;
			// Sanity Checks
			if (newWeight < minWeight){
				// A recipe already at the floor would drop below it by the minimum step of 1, so
				// its decrease becomes 0.
				deltaDecrease = oldWeight - minWeight;
				newWeight = minWeight;
			}
			
			// Set results of decrease
			Pair<String,Integer> recipeWeight = new Pair<String,Integer>(lRecipe,newWeight);
			lRecipeWeights.add(recipeWeight);
			// totalDecreases is the pool later handed to the recipes that gain.
			totalDecreases += deltaDecrease;

		}
		
		// Without winners the pool goes to normal recipes. With winners, normal recipes also give
		// weight and only winners receive it.
		if (winningRecipes.isEmpty()){
			// Increase Normal recipes weights if no winning recipes
			log.info("Attempting to increasing weights for normal recipes.");
			// Only losing recipes can be tapped here. This tops up the pool so each normal recipe
			// gets at least 1 when the losers have room.
			totalDecreases = recalculateDecreases(results, totalDecreases, lRecipeWeights, null, normalRecipes);
			
			// Calculate the increase each normal recipe gets to account for stolen weight
			if (!normalRecipes.isEmpty()){
				// Integer division; the remainder is handed out by finalizeRecipesWeights.
				int deltaIncrease = totalDecreases / normalRecipes.size(); //Normally >= 1 due to recalcDecreases
				
				for (String nRecipe: normalRecipes){
						
					int oldWeight = results.input.getRecipeWieght(nRecipe);
					int newWeight = oldWeight + deltaIncrease;
					int maxWeight = results.input.getMaxWeight();
					
					// Sanity Checks
					if (newWeight > maxWeight){
						// Capped at the ceiling. Only weight actually added counts, so the rest
						// stays in the pool for finalizeRecipesWeights.
						totalIncreases += (maxWeight - oldWeight);
						newWeight = maxWeight;
					}else{
						totalIncreases += deltaIncrease;
					}
					
					// Set results of increase
					Pair<String,Integer> recipeWeight = new Pair<String,Integer>(nRecipe,newWeight);
					nRecipeWeights.add(recipeWeight);

					
				}
			}
			
		}else{
			// Decrease Normal recipe weights in the case where there are winning recipes
			log.info("Attempting to decrease weights for normal recipes.");
			for (String nRecipe: normalRecipes){
				
				// Determine appropiate decrease for recipe
				int minWeight = results.input.getMinWeight();
				int oldWeight = results.input.getRecipeWieght(nRecipe);

				double delta = (oldWeight-minWeight) * minorDecrease;
				int  deltaDecrease = 1;
				if (delta > 1){
					deltaDecrease = (int)delta+1;
				}
			
				int newWeight = oldWeight - deltaDecrease;
				// Sanity Checks
				if (newWeight < minWeight){
					deltaDecrease = oldWeight - minWeight;
					newWeight = minWeight;
				}
				
				// Set results of decrease
				Pair<String,Integer> recipeWeight = new Pair<String,Integer>(nRecipe,newWeight);
				nRecipeWeights.add(recipeWeight);
				totalDecreases += deltaDecrease;
			}
			
			// Recalculate the total decreases taking in floors
			totalDecreases = recalculateDecreases(results, totalDecreases, lRecipeWeights, nRecipeWeights, winningRecipes);
			
			// Increase winning weights 
			int deltaIncrease = totalDecreases/winningRecipes.size(); //Normally totalDecreases >=winningRecipes.size() due to recalcDecreases
			
			log.info("Attempting to increase weights for winning recipes.");
			for (String wRecipe : winningRecipes){

				int oldWeight = results.input.getRecipeWieght(wRecipe);
				int newWeight = oldWeight + deltaIncrease;
				int maxWeight = results.input.getMaxWeight();
			
				// Sanity Checks
				if (newWeight > maxWeight){
					// Same ceiling rule as for normal recipes.
					totalIncreases += (maxWeight - oldWeight);
					newWeight = maxWeight;
				}else{
					totalIncreases += deltaIncrease;
				}
			
				// Set results of increase
				Pair<String,Integer> recipeWeight = new Pair<String,Integer>(wRecipe,newWeight);
				wRecipeWeights.add(recipeWeight);
			}
	
		}
		
		
		// Assign left over weights in order of winners, normals, losers
		totalIncreases = finalizeRecipesWeights(results,recipeWeights,wRecipeWeights,totalDecreases,totalIncreases);
		// Each call hands the unassigned pool to one group and returns the new total, so this
		// order decides who gets leftovers.
		totalIncreases = finalizeRecipesWeights(results,recipeWeights,nRecipeWeights,totalDecreases,totalIncreases);
		totalIncreases = finalizeRecipesWeights(results,recipeWeights,lRecipeWeights,totalDecreases,totalIncreases);
		
		// Holds every recipe of the three groups, because finalizeRecipesWeights puts each entry
		// even when nothing is left to add.
		return recipeWeights;
	}
	
	/**
	 * Attemps to recalculate the decreases such that each winning and normal recipe
	 * gets at least a value of 1, guaranteeing those recipes atleast an increase of 
	 * 1.
	 */
	private static int recalculateDecreases(StatsResults results,int totalDecreases,ArrayList<Pair<String,Integer>> losers1,ArrayList<Pair<String,Integer>> losers2,ArrayList<String> winners) throws InvalidTestException{	
		// The pool is already large enough for integer division to give each gainer at least 1.
		if (totalDecreases >= winners.size()){
			return totalDecreases;
		}

		int neededDecreases = winners.size() - totalDecreases;
		// A null list counts as an empty group.
		int numLosers1 = (losers1 == null) ? 0 : losers1.size();
		int numLosers2 = (losers2 == null) ? 0 : losers2.size();
		int numTotalLosers = numLosers1+numLosers2;
		// Nothing to take weight from
		if (numTotalLosers == 0){
			return totalDecreases;
		}
		
		// Spreads the shortfall over all losers, at least 1 each. For example, 3 gainers, a pool
		// of 1 and 4 losers give needed 2 and a share of 0, raised to 1. One pass can then take 4,
		// overshooting the need.
		int deltaDecrease = neededDecreases / (numTotalLosers);
		if (deltaDecrease < 1){
			deltaDecrease = 1;
		}
		// Total weight that can still be taken without going below the minimum
		int possibleDecreases = possibleDecreases(losers1,results.input.getMinWeight());
		possibleDecreases += possibleDecreases(losers2,results.input.getMinWeight());
		
		while (neededDecreases > 0){
			// If the losers cannot cover the whole shortfall, nothing more is taken. On the first
			// pass this check runs before any weight changes.
			if (possibleDecreases < neededDecreases){
				break;
			}
			boolean allAtMin = true;
			if (losers1 != null){
				for (int i=0;i<losers1.size(); ++i){
					Pair<String,Integer> recipeWeight = losers1.get(i);
					int currentWeight = recipeWeight.getSecond();
					int min = results.input.getMinWeight();
	
					int newWeight = currentWeight;
					// A recipe too close to the floor gives only what it has left above it.
					if (currentWeight - deltaDecrease < min){
						newWeight = min;
						totalDecreases += currentWeight - min;
						neededDecreases -= (currentWeight - min);
					}else{
						allAtMin = false;
						newWeight = newWeight - deltaDecrease;
						totalDecreases += deltaDecrease;
						neededDecreases -= deltaDecrease;
					}
					// Changes the caller's list entries in place, so the reduced weights reach
					// finalizeRecipesWeights.
					losers1.get(i).setSecond(newWeight);
				}
			}
			/*Cases to be checked for
			 * --neededDecrease <= 0
			 * -- possibleDecreases < neededDecreases (unlikely due to sanity check, but can't hurt
			 * -- allAtMin
			 */	
			possibleDecreases = possibleDecreases(losers1,results.input.getMinWeight());
			possibleDecreases += possibleDecreases(losers2,results.input.getMinWeight());


			// Check to make it through the entire first losers group without win cond. If not, fail case
			if (neededDecreases <= 0 || possibleDecreases < neededDecreases){
				break;
			}

			if (losers2 != null){
				for (int i=0;i<losers2.size(); ++i){
					Pair<String,Integer> recipeWeight = losers2.get(i);
					int currentWeight = recipeWeight.getSecond();
					int min = results.input.getMinWeight();
	
					int newWeight = currentWeight;
					if (currentWeight - deltaDecrease < min){
						newWeight = min;
						totalDecreases += currentWeight - min;
						neededDecreases -= (currentWeight - min);
					}else{
						allAtMin = false;
						newWeight = newWeight - deltaDecrease;
						totalDecreases += deltaDecrease;
						neededDecreases -= deltaDecrease;
					}
					losers2.get(i).setSecond(newWeight);
				}
				/*Cases to be checked for
				 * --neededDecrease <= 0
				 * -- possibleDecreases < neededDecreases (unlikely due to sanity check, but can't hurt
				 * -- allAtMin
				 */	
				if (allAtMin) break;
			}
			
			possibleDecreases = possibleDecreases(losers1,results.input.getMinWeight());
			possibleDecreases += possibleDecreases(losers2,results.input.getMinWeight());
		}

		// May still be below winners.size(), in which case the caller's integer division gives
		// each gainer 0.
		return totalDecreases;
	}
	
	/**
	 * Returns the total ammount of weight that could be loss from the lower bound from the passed in
	 * recipes based off their current weights.
	 * 
	 * @param recipeWeights Recipe to weight ID mapping
	 * @return The total ammount of weight left for decreasing without going below the lower bound
	 */
	private static int possibleDecreases(ArrayList<Pair<String,Integer>> recipeWeights,int minWeight){
		// Null yields 0 so that an absent group can be passed.
		if (recipeWeights==null) return 0;
		
		int possibleDecreases = 0;
		for (Pair<String,Integer> recipeWeight : recipeWeights){
			int currentWeight = recipeWeight.getSecond();
			possibleDecreases += (currentWeight - minWeight);
		}

		return possibleDecreases;
	}
	
	/**
	 * A helper function which assumes the loss and gains of weight has been passed into the
	 * recipes, that these recipes have been validated against floors and ceilings, and all
	 * it needs to do is distribute remaining weight to the recipes. This is an internal helper 
	 * function to it's parent.
	 */
	private static int finalizeRecipesWeights(StatsResults results,HashMap<String,Integer> recipeWeights,ArrayList<Pair<String,Integer>> lRecipeWeights,int totalDecreases,int totalIncreases) throws InvalidTestException{
		if (!lRecipeWeights.isEmpty()){
			// The leftover pool is split evenly over this group. For example, a leftover of 5 over
			// 2 recipes gives 2 each and carries 1 on. After the last group, any remainder is not
			// assigned.
			int deltaIncrease = (totalDecreases - totalIncreases) / lRecipeWeights.size();
			for (Pair<String,Integer> recipeWeight : lRecipeWeights){
				int maxWeight = results.input.getMaxWeight();
				int currentWeight = recipeWeight.getSecond();
				// Checked per recipe, so once the pool is used up the remaining recipes keep their
				// weights.
				if (totalDecreases > totalIncreases){
					if ( deltaIncrease+currentWeight <= maxWeight){
						totalIncreases += deltaIncrease;
						recipeWeights.put(recipeWeight.getFirst(), currentWeight + deltaIncrease);
						
					}else{
						// Capped at the ceiling, and the unassigned part stays for the next group.
						totalIncreases += maxWeight-currentWeight;
						recipeWeights.put(recipeWeight.getFirst(),maxWeight);
						
					}
				}else{
					recipeWeights.put(recipeWeight.getFirst(),recipeWeight.getSecond());
					
				}
			}
		}
		return totalIncreases;
	}
	/**
	 * To keep an acceptable balance between adaptivity X must scale to the days.
	 * The following returns a close approximation of a x such that after days days
	 * the number converges to min. Basic calculus convergence. 
	 */
	public static double calcXfromDays(int days,int min, int max){
		// Finds the smallest x on a 0.0001 grid for which truncated daily decay from max reaches
		// min within days steps. Returns -1 if no x below 1 does.
		double step = 0.0001;
		double x;
		for (x=step; x<1; x += step){
			int cWeight = max;
			int prevWeight = max;
			for (int j=0;j<days;++j){
				prevWeight = cWeight;
				cWeight = (int)(prevWeight - (prevWeight - min) * x);
			}
			// Since min decreases by a whole number per day, this x isn't fail safe
			if (cWeight == min) break;
		}
		if (x<1) return x;
		return -1;
	}
	
	/**
	 * Scans for a root of x^days - 2x + 1 within the step size, and returns -1 if none is found
	 * below 1.
	 */
	public static double calcXfromDays2(int days){
		double step = .00001;
		double cap=1;
		for (double i=0; i<cap; i += step){
			double calcVal = 0;

			calcVal = Math.pow(i,days) - 2*i + 1;
			if (calcVal < step && calcVal > -step){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Finds the smallest x on a 0.0001 grid for which days steps of size x remove at least 98.5%
	 * of the gap to the floor.
	 */
	public static double calcXfromDays3(int days){
		double step = .0001;
		double cap=1;
		if (days <= 1) return 1;// A single day takes the full step
		for (double i=step; i<cap; i += step){
			double calcVal = 0;


			// The remaining gap after days steps is (1 - x)^days. For example, 7 days gives about
			// 0.4512, since 0.5488^7 ≈ 0.015.
			calcVal = 1.0 - Math.pow(1.0-i,days);
			if (calcVal  >= .985){
				return i;
			}
		}
		return -1;
	}

	
}
