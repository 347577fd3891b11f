/*
 * Models a random variable that can be sampled by several interchangeable methods, each an inner
 * Method with a guard and a feature set. Subclasses fill the methods array. allAppropMethods keeps
 * the methods whose guard passes, and findParticularSampler picks among them by a required
 * feature, preferring exact ones. The fast and exact samplers are looked up lazily and cached in
 * fields, so once chosen they stay fixed. Plain sampling uses the fast sampler with the instance's
 * Random. antiDerivative and pdf estimate probabilities by counting over fast samples.
 */
package com.telrinia.csl.core.stats.impl;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
   A variate is a random variable.

   Since there are many ways to compute the continuous variates such
   as normal or gamma, and such methods have tradeoffs with speed,
   storage, and accuracy, some variates support multiple such methods.
   You can enumerate the methods via allMethods() and
   allAppropMethods().  <p>

   Methods are labelled with features (such as exact or closed form),
   and a sampler is chosen among the appropriate methods by these
   features.
   */
public abstract class Variate {
  /**
   * Default source of randomness for the calls that take no Random; the constructor sets it from
   * the caller or creates a new one.
   */
  protected Random r;

  public enum ParamName {DOF, mu, sigma, n, p, approx};
  public enum Feature { exact, closedForm };

  /**
   * Set of features describing a sampling method; repeated constructor arguments collapse into one
   * entry.
   */
  public class FeatL {
    private Set<Feature> s = new HashSet<Feature>();
    public FeatL(Feature... args) {
      s.addAll(Arrays.asList(args));
    }
    public boolean contains(Feature f) {
      return s.contains(f);
    }
  }

  /**
   * Hashtable rejects null keys and values, so every name and value passed to the constructor must
   * be non-null.
   */
  protected Map<ParamName, Number> parameters = new Hashtable<ParamName, Number>();

  /**
   * One way of sampling this variate: guard says whether it applies, and pF holds the features
   * that findParticularSampler matches against.
   */
  abstract class Method {
    public String            name;
    public Method[]          methods;
    public FeatL             pF, nF;
    public boolean guard() { return true; }
    public abstract Number sample(Random r);
    public Number areaAbove(Random r, double lastSample) {
      return null;
    }
  }

  /**
   * Prints the class name and each parameter as name=value, in the Hashtable's iteration order
   * rather than insertion order.
   */
  public String toString() {
    OutputStream bs = new ByteArrayOutputStream();
    PrintStream s = new PrintStream(bs);
    s.print(getClass().getName() + "(");
    for (Map.Entry<ParamName, Number> e : parameters.entrySet()) {
      s.print(" " + e.getKey() + "=" + e.getValue());
    }
    s.print(")");
    return bs.toString();
  }
  protected Method[]       methods;
  public List<Method>      allMethods() {
    return Arrays.asList(methods);
  }
  /**
   * Copies into an ArrayList because the list from allMethods is a fixed-size view of the array
   * and would reject remove.
   */
  public List<Method>      allAppropMethods() {
    List<Method> approp = new ArrayList<Method>(allMethods());
    Iterator<Method> itr = approp.listIterator();
    while (itr.hasNext()) {
      if (!itr.next().guard()) itr.remove();
    }
    return approp;
  }

  /**
   * params is an optional Random followed by alternating ParamName and Number entries, e.g. (rnd,
   * mu, 0.0, sigma, 1.0) stores mu=0.0 and sigma=1.0. An empty array fails at params[0], and an
   * odd count of trailing entries fails at params[i + 1].
   */
  public Variate(Object... params) {
    int i = 0;
    if (params[i] instanceof Random) {
      this.r = (Random) params[i++];
    } else {
      this.r = new Random();
    }
    while (i < params.length) {
      ParamName name = (ParamName) params[i];
      Number value = (Number) params[i +1];
      parameters.put(name, value);
      i += 2;
    }
  }

  public Number getP(ParamName which) {
    return parameters.get(which);
  }
  /**
   * The stored value must be an Integer or the cast throws ClassCastException. getDblP likewise
   * needs a Double, so a parameter given as 1 rather than 1.0 can't be read by getDblP.
   */
  public int getIntP(ParamName which) {
    return (Integer) getP(which);
  }
  public double getDblP(ParamName which) {
    return (Double) getP(which);
  }

  /**
   * Plain sampling always goes through the fast sampler.
   */
  public Number sample() throws Exception { return sample(r); }
  public Number sample(Random r) throws Exception { return fastSample(r); }

  /**
   * Keeps the appropriate methods whose pF has the required feature, or all appropriate methods if
   * none has it. It then returns one marked exact if there is one, otherwise whichever the HashSet
   * yields first, so with several candidates the pick doesn't follow declaration order.
   */
  protected Method findParticularSampler(Feature required) {
    Set<Method> candidates = new HashSet<Method>();
    for (Method m : allAppropMethods()) {
      if (m.pF.contains(required)) {
        candidates.add(m);
      }
    }
    if (candidates.isEmpty()) candidates.addAll(allAppropMethods());
    for (Method m : candidates) {
      if (m.pF.contains(Feature.exact)) {
        fastSampler = m;
        return m;
      }
    }
    // With no appropriate methods at all and assertions off, next() throws NoSuchElementException.
    assert !candidates.isEmpty();
    return candidates.iterator().next();
  }

  /**
   * Null until the first lookup chooses a sampler.
   */
  Method fastSampler = null;
  protected Method findFastSampler() {
    return fastSampler != null ? fastSampler
      : (this.fastSampler = findParticularSampler(Feature.closedForm));
  }

  Method exactSampler = null;

  /**
   * Uses the same lazy caching as findFastSampler, but keyed on the exact feature.
   */
  protected Method findExactSampler() {
    return exactSampler != null ? exactSampler :
      (this.exactSampler = findParticularSampler(Feature.exact));
  }

  public Number fastSample() throws Exception { return fastSample(r); }
  public Number fastSample(Random r) throws Exception {
    return findFastSampler().sample(r);
  }

  public Number exactSample() throws Exception { return exactSample(r); }
  public Number exactSample(Random r) throws Exception { return findExactSampler().sample(r); }

  public Number methodSample(Method m) throws Exception { return methodSample(m, r); }
  /**
   * Runs the given method directly, bypassing guard checks and the cached choices.
   */
  public Number methodSample(Method m, Random r) throws Exception {
    return m.sample(r);
  }


  public abstract Number populationMu();
  public abstract Number populationSigma2();

  /**  Estimates by sampling the probability that a sample lies
       between lo and hi (inclusive); a null bound is unbounded. */
  public double antiDerivative(Double lo, Double hi, int nSamples) throws Exception {
    // Counts fast samples inside the bounds and divides by nSamples: 250 hits in 1000 draws gives
    // 0.25, and nSamples of 0 yields NaN from 0.0/0.
    int n = 0;
    for (int i = 0; i < nSamples; i++) {
      double sample  = fastSample().doubleValue();
      // A null bound skips that side's check; samples outside either bound are dropped.
      if (!(lo == null || sample >= lo)) continue;
      if (!(hi == null || sample <= hi)) continue;
      n++;
    }
    return (double) n / nSamples;
  }
  public void testAntiDerivative(List<Double> los, List<Double> his, int nSamples) {
  }
  public static class Integration {
    public Double below;
    public Double[] bins;
    public Double above;
    public String toString() {
      return "below " + below + " above " + above + " bins " + Arrays.asList(bins);
    }
  }

  /**  Estimates by sampling the fraction of samples below min, at or
       above max, and in each of nbins even bins between them */
  public static Integration pdf(Variate v, int nbins, double min_at_0, double max_at_np1,
                         int nSamples)
    throws Exception
  {
    int below = 0;
    int[] bins = new int[nbins];
    int above = 0;
    // Bin width: with min 0, max 10 and 5 bins, delta is 2, so a sample of 3.7 lands in bin
    // floor(3.7 / 2) = 1.
    double delta = (max_at_np1 - min_at_0) / nbins;

    for (int i = 0; i < nSamples; i++) {
      double sample  = v.fastSample().doubleValue();
      // Samples below min count as below and those at or above max count as above, so bin k covers
      // [min + k*delta, min + (k+1)*delta).
      if (sample < min_at_0) below++;
      else if (sample >= max_at_np1) above++;
      else bins[(int) Math.floor((sample - min_at_0) / delta)]++;
    }
    // Converts counts to fractions of nSamples; below, above and the bins together sum to 1 up to
    // rounding.
    Integration result = new Integration();
    result.below = (double) below / nSamples;
    result.above = (double) above / nSamples;
    result.bins = new Double[nbins];
    for (int i = 0; i < nbins; i++) {
      result.bins[i] = (double) bins[i] / nSamples;
    }
    return result;
  }

}
