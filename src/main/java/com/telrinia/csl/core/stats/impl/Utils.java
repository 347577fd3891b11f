package com.telrinia.csl.core.stats.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.math.MathException;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

/**
 * Miscellaneous utility functions.
 */
public class Utils {
	
	private static Logger log = Logger.getLogger(Utils.class); 
	
	/**
	 * Get the hostname of the computer on which we are running.
	 */
	public static String hostname(){
		InetAddress addr;
		// Try to get the simple host name.  If that fails, return "localhost"
		try {
			addr = InetAddress.getLocalHost();
			return addr.getHostName();
		} catch (UnknownHostException e) {
			// Falls back to the loopback name instead of returning null.
			log.fatal(e);
			return "localhost";
		}
	}

	/**
	 * Convert a Date to human-readable date
	 * @param d
	 * @return
	 */
	public static String date2string(Date d)
	{
		Calendar cal = new GregorianCalendar();
		cal.setTime(d);
		// Calendar.MONTH is zero-based, hence the +1. Fields are not zero-padded, and the calendar
		// uses the default time zone.
		return cal.get(Calendar.YEAR) + "-" + (1+cal.get(Calendar.MONTH)) + "-" + cal.get(Calendar.DATE);
	}

	/**
	 * Square a floating point number.
	 */
	public static double sqr(double x) { return x*x; }

  /**
	 * Compute the mean of a collection of numbers. 
	 */
	public static double mean(Collection<? extends Number> Xs) {
		double sum = 0;
		for (Number X : Xs) {
			sum += X.doubleValue();
		}
		// An empty collection gives 0/0, which is NaN.
		return sum / Xs.size();
	}
	/**
	 * Compute the standard deviation of a collection of numbers.
	 * @param sample - if true, assume the collection is a sample, so
	 * compute the sample standard deviation (divide by n-1 instead of n).
	 */
	public static double stdDev(Collection<? extends Number> Xs, boolean sample) {
		double sum = 0;
		double mean = mean(Xs);
		for (Number X : Xs) {
			sum += sqr(X.doubleValue() - mean);
		}
		// {1,3}: mean 2, squared deviations sum to 2, population sd 1, sample sd sqrt(2). With
		// sample=true, a single element divides by zero.
		return Math.sqrt(sum/(sample ? Xs.size()-1 : Xs.size()));
	}
	
	/**
	 * Compute absolute error between the expected and observed values.
	 * e.g. expected = 0.0, observed = 0.1, then absErr = 0.1
	 * @param obs Observed value.
	 * @param exp Expected value.
	 * @return
	 */
	public static double absErr(double obs, double exp) {
		return Math.abs(obs - exp);
	}

	/**
	 * Compute the relative error between the expected and observed values.
	 * e.g. expected = 1.0, observed = 1.1, then relErr = 0.1/1.0 = 0.10
	 * If the result is infinite or NaN, Double.MAX_VALUE is returned.
	 * @param obs Observed value
	 * @param exp Expected value.
	 * @return
	 */
	public static double relErr(double obs, double exp) {
		double result = absErr(obs,exp) / Math.abs(exp);
		// With exp 0, unequal values give infinity and equal values give NaN; both become
		// MAX_VALUE.
		return (Double.isInfinite(result) || Double.isNaN(result) ? Double.MAX_VALUE : result);
	}
	
	/**
	 * Compute the "outer product" for a list of lists of objects:
	 * every tuple taking one element from each list, in order.
	 * E.g. `[[1, 2], [p, q]]` ===> `[[1, p], [1, q], [2, p], [2, q]]`.
	 * The result is empty if the input or any of its lists is empty.
	 * @param LL
	 * @return
	 */
	public static List<List> outerProd(List<List> LL)
	{
		List<List> result = new ArrayList<List>();
		// Recurses on the tail and puts each head element in front of every tail tuple. Lists of
		// sizes 2, 3 and 4 give 24 tuples.
		if (LL.size() > 0) {
			List L = LL.get(0);
			List<List> Ls = LL.subList(1, LL.size());
			List<List> rest = outerProd(Ls);
			// Last list: each element becomes a one-element tuple. An empty list anywhere leaves
			// some loop with nothing to iterate, so the result is empty.
			if (Ls.size() == 0) {
				for (Object x : L) {
					List tuple = new ArrayList();
					tuple.add(x);
					result.add(tuple);
				}
			}
			else {
				for (Object x : L) {
					for (List r : rest) {
						List tuple = new ArrayList();
						tuple.add(x);
						tuple.addAll(r);
						result.add(tuple);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Utility to convert a nested structure of Object[].  E.g.:
	 * `{ { 1, 2, 3 }, { 4, 5, 6 } }' ===> `[[1, 2, 3], [4, 5, 6]]`
	 *  Useful in the Testing and debugging code.
	 * @param obj
	 * @return
	 */
	private static Object listIfy(Object obj) {
		// Only Object[] is recursed into. Primitive arrays such as int[] are not Object[] and are
		// returned unchanged.
		if (obj instanceof Object[])
		{
			List result = new ArrayList();
			for (Object elt : (Object[]) obj) {
				result.add(listIfy(elt));
			}
			return result;
		}
		else
			return obj;
	}
	
	@Test
	public void testOP1() {
		List<List> foo = new ArrayList<List>();
		List<List> result = outerProd(foo);
		List<List> goldStd = new ArrayList<List>();
		Assert.assertTrue(result.equals(goldStd));
	}
	@Test
	public void testOP2() {
		List<List> foo = new ArrayList<List>();
		foo.add(Arrays.asList(new String[] {"1","2","3"}));
		List<List> result = outerProd(foo);
		List<List> goldStd = (List) listIfy(new Object[][]{{"1"},{"2"},{"3"}});
		Assert.assertTrue(result.equals(goldStd));
	}
	@Test
	public void testOP3() {
		List<List> foo = new ArrayList<List>();
		foo.add(Arrays.asList(new String[] {"1","2","3"}));
		foo.add(Arrays.asList(new String[] {"p","q","r"}));
		List<List> result = outerProd(foo);
		List<List> goldStd = (List) listIfy(new Object[][]{
																					{"1","p"},{"1","q"},{"1","r"},
																					{"2","p"},{"2","q"},{"2","r"},
																					{"3","p"},{"3","q"},{"3","r"},
																					});
		Assert.assertTrue(result.equals(goldStd));
	}
	@Test
	public void testOP4a() {
		List<List> foo = new ArrayList<List>();
		foo.add(Arrays.asList(new String[] {"1","2","3"}));
		foo.add(Arrays.asList(new String[] {"p","q","r"}));
		foo.add(Arrays.asList(new String[] {}));
		foo.add(Arrays.asList(new String[] {"x","y","z"}));
		List<List> result = outerProd(foo);
		List<List> goldStd = new ArrayList<List>();
		Assert.assertTrue(result.equals(goldStd));
	}
	@Test
	public void testOP4b() {
		List<List> foo = new ArrayList<List>();
		foo.add(Arrays.asList(new String[] {"1","2","3"}));
		foo.add(Arrays.asList(new String[] {}));
		List<List> result = outerProd(foo);
		List<List> goldStd = new ArrayList<List>();
		Assert.assertTrue(result.equals(goldStd));
	}
	@Test
	public void testOP4c() {
		List<List> foo = new ArrayList<List>();
		foo.add(Arrays.asList(new String[] {}));
		foo.add(Arrays.asList(new String[] {"1","2","3"}));
		List<List> result = outerProd(foo);
		List<List> goldStd = new ArrayList<List>();
		Assert.assertTrue(result.equals(goldStd));
	}

	/**
	 * Utility method to left-pad a string to a certain length
	 * @param s String to pad
	 * @param size Size of output String
	 * @return
	 */
	private static String leftPad(String s) { return leftPad(s,8); }
	private static String leftPad(String s, int size) { 
		return (s.length() < size ? leftPad(" " + s) : s);
	}
	
	/**
	 * CLT sanity test.  For each tuple of parameter values, draw `nSamples'
	 * samples (each with `sampleSize' elements) and take their means to
	 * simulate the sampling distribution, then estimate the mean and stddev
	 * of the sampling distribution--these estimates should be weakly equal
	 * to the _*expected*_ values (based on the Central Limit Theorem).
	 * 
	 * For each method, for both the mean and the stddev, we compute 
	 * 	= rel(mu) = |mu_E - mu_O|/|mu_E|
	 *  = abs(mu) = |mu_E - mu_O|
	 *  = rel(stddev) = |stddev_E-stddev_O|/|stddev_E|
	 *  = abs(stddev) = |stddev_E-stddev_O|
	 * and assert that either the rel <= 30% or the abs <= 0.01.
	 * 
	 * @param sampleSizeL List of sample sizes
	 * @param nSamplesL List of number of samples
	 * @param variateClass Actual subclass of Variate we're testing.
	 * @param params
	 * @throws MathException
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws InstantiationException
	 * @throws Exception
	 */
	public static void centralLimitThm(List<Integer> sampleSizeL, List<Integer> nSamplesL, Class<?> variateClass,
				Object... params) 
				throws
				MathException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException,
				Exception
	{
		boolean deterministic = true;
		
		// Build the parameter map from the name/value-list pairs
		Map<Variate.ParamName,List<Number>> p = new HashMap<Variate.ParamName,List<Number>>();
		// params must alternate ParamName and List<Number>. An odd length or wrong types throw,
		// and a repeated name keeps its last list.
		for (int i = 0; i < params.length; i += 2) {
			Variate.ParamName name = (Variate.ParamName) params[i];
			List<Number> value = (List<Number>) params[i+1];
			p.put(name,value);
		}
		Random r = new Random();
		DecimalFormat nf = new DecimalFormat("#####.#####");
		
		// The columns and the tuple values both follow this one array, which keeps them aligned.
		// The order itself comes from HashMap iteration.
		Variate.ParamName[] pNames = new Variate.ParamName[p.keySet().size()];
		p.keySet().toArray(pNames);
		List<List> pValues = new ArrayList<List>();
		for (Variate.ParamName pName : pNames) {
			pValues.add(p.get(pName));
		}
		
		System.out.println("\nCLT for " + variateClass.getSimpleName() + ":");
		
		// Table header
		for (Object header : 
			new String[] {"#samples","|sample|"}) {
			System.out.print(leftPad(header.toString()) + "\t");
		}
		for (Variate.ParamName pName : pNames) {
			System.out.print(leftPad(pName.toString()) + "\t");
		}
		System.out.print("Method   \t");
		for (Object column : 
			new String[] {
					"mu_E","mu_O","stddev_E","stddev_O",
					"rel(mu)","abs(mu)","rel(sigma)","abs(sigma)"
		}) {
			System.out.print(leftPad(column.toString()) + "\t");
		}
		System.out.println();

		// Generate all tuples of parameter values and iterate over them for the given variate type
		List<List> valTuples = outerProd(pValues);
		// The Variate subclass needs a public constructor taking a single Object[]. newInstance
		// gets it wrapped in another array so the whole vParams array arrives as that one
		// argument.
		Constructor<Variate> ctr = (Constructor<Variate>) variateClass.getConstructor(Object[].class);
		for (int nSamples : nSamplesL) {
			for (int sampleSize : sampleSizeL) {
				for (List tuple : valTuples) {
					Random r2 = (deterministic ? new Random(r.nextLong()) : r);
					List<Object> vParams = new ArrayList<Object>();
					// Constructor arguments are the PRNG, then name/value pairs in pNames order.
					vParams.add(r2); // PRNG for the variate
					Iterator<Variate.ParamName> nameItr = Arrays.asList(pNames).iterator();
					for (Object value : tuple) {
						vParams.add(nameItr.next());
						vParams.add(value);
					}
					Variate v = ctr.newInstance(new Object[]{ vParams.toArray() });
					final double popMean = v.populationMu().doubleValue();
					final double popStdDev = Math.sqrt(v.populationSigma2().doubleValue());
					
					for (Variate.Method m : v.allAppropMethods()) {
						ArrayList<Double> samplingDist = new ArrayList<Double>();
						ArrayList<List<Double>> samples = new ArrayList<List<Double>>();
	
						for (int i = 0; i < nSamples; i++) {
							ArrayList<Double> sample = new ArrayList<Double>();
							for (int j = 0; j < sampleSize; j++) {
								sample.add(v.methodSample(m).doubleValue());
							}
							samples.add(sample);
							samplingDist.add(mean(sample));
						}
						
						double samplingMu = mean(samplingDist);
						// Population formula applied to the nSamples means.
						double samplingSigma = stdDev(samplingDist,false);
						
						double expMean = popMean;
						// CLT standard error of the mean: population sd 2 with sample size 16
						// gives 0.5.
						double expStdDev = popStdDev/Math.sqrt(sampleSize);
						
						// Compute relative and absolute error
						double muRE = relErr(samplingMu, expMean); 
						double sigmaRE = relErr(samplingSigma, expStdDev);
						double muAE = absErr(samplingMu, expMean);
						double sigmaAE = absErr(samplingSigma, expStdDev);
	
						// Output table row
						System.out.print(leftPad(nf.format(nSamples)) + "\t" + leftPad(nf.format(sampleSize)) + "\t");
						for (Object value : tuple) {
							System.out.print(leftPad(nf.format(value)) + "\t");
						}
						System.out.println(leftPad(m.name) + "\t" +
																leftPad(nf.format(expMean)) + "\t" +
																leftPad(nf.format(samplingMu)) + "\t" +
																leftPad(nf.format(expStdDev)) + "\t" +
																leftPad(nf.format(samplingSigma)) + "\t" +
																leftPad(muRE >= 0.9 * Double.MAX_VALUE ? "ERR" : nf.format(muRE)) + "\t" +
																leftPad(nf.format(muAE)) + "\t" +
																leftPad(sigmaRE >= 0.9 * Double.MAX_VALUE ? "ERR" : nf.format(sigmaRE)) + "\t" +
																leftPad(nf.format(sigmaAE)) );
						
						/* Assertion:
						 *  Our expected mu_E is equal to population mean mu_P and
						 *  the expected sigma_E = sigma_P / sqrt(|sample|).
						 */
						boolean muOK = muRE <= 0.30 || muAE <= 0.01;
						boolean sigmaOK = sigmaRE <= 0.30 || sigmaAE <= 0.01; 
						if (!muOK || !sigmaOK) {
							System.out.println("sampling dist: [" + 
									Collections.min(samplingDist) + "..." + 
									Collections.max(samplingDist) + "]");
						}
						// The first failing assertion stops the whole run, and the remaining
						// tuples and methods are not checked.
						Assert.assertTrue(muOK);
						Assert.assertTrue(sigmaOK);
					}
				}
			}
		}		
	}
	
	public static class RGB {
		int r, g, b;
		public RGB(int r, int g, int b) { this.r = r; this.g = g; this.b = b; }
		/**
		 * Components in [0,1] are scaled by 255 and truncated, so 0.5 becomes 127.
		 */
		public RGB(double r, double g, double b) { this.r = (int)(r*255); this.g = (int)(g*255); this.b = (int)(b*255); }
		public boolean nonWhite() { return (r != 255 || g != 255 || b != 255); }
		@Override
		public String toString() { return "rgb("+r+","+g+","+b+")"; }
	}
	
	/**
	 * Returns a CSS-style RGB string transformed from Hue,Saturation,Value points
	 * @param h
	 * @param s
	 * @param v
	 * @return
	 * @throws Exception
	 */
	public static RGB HSV2RGB(int h, double s, double v) throws Exception {
		int h_i = (int)(Math.floor(h/60.0) % 6);
		double f = h/60.0 - Math.floor(h/60.0);
		double p = v * (1 - s);
		double q = v*(1-f*s);
		double t = v*(1-(1-f)*s);
		switch (h_i) {
			case 0: return new RGB(v,t,p); 
			case 1: return new RGB(q,v,p); 
			case 2: return new RGB(p,v,t); 
			case 3: return new RGB(p,q,v); 
			case 4: return new RGB(t,p,v); 
			case 5: return new RGB(v,p,q); 
		}
		// A negative hue makes h_i negative, which lands here.
		throw new Exception("h_i = " + h_i);
	}
	

	/**
	 * Returns true if every string in `strings' is at least `len' long and
	 * all of them share the same prefix of length `len'.  Otherwise, returns false.
	 * @param strings
	 * @return
	 */
	public static boolean hasPrefixOfLen(Set<String> strings, int len) {
		String prefix = null;
		for (String str : strings) {
			// Any string shorter than len fails. An empty set returns true.
			if (str.length() < len) { return false; }
			else if (prefix == null) prefix = str.substring(0,len);
			else if (!str.startsWith(prefix)) return false;
		}
		return true;
	}
	
	/**
	 * Returns the length of the longest prefix common to all the strings.
	 * @param strings
	 * @return
	 */
	public static int commonPrefix(Set<String> strings) {
		// hasPrefixOfLen is true for an empty set at every length, so without this check the loop
		// below would never end.
		if (strings.isEmpty()) { return 0; }
		int prefixLen = 1;
		// Probes lengths 1, 2, ... until one fails. {"abc","abd"} passes 1 and 2 and fails 3,
		// giving 2.
		while (hasPrefixOfLen(strings, prefixLen)) { prefixLen++; }
		// A set with a single string returns that string's full length.
		return prefixLen-1;
	}
}
