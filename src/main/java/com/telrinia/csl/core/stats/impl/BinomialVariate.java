/*
 * Counts successes in n independent trials with success chance p, and gives the closed-form mean
 * n·p and variance n·p·(1−p). Two sampling methods are offered. One walks through the n trials in
 * jumps taken from geometric draws, and the other sums n Bernoulli draws. Both read the fields n
 * and p at sampling time, and those fields are set after the methods array is built.
 */
package com.telrinia.csl.core.stats.impl;

import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Generates the Binomial distribution, i.e.
 * Prob{k} = choose(n,k) * p^k * (1-p)^(n-k) - the probability of seeing k success events in
 * n trials each with probability of success p
 */
public class BinomialVariate extends Variate {
    static private Logger log = Logger.getLogger(BinomialVariate.class);

    private int n;
    private double p;

    public BinomialVariate(Object... _params) {
        super(_params);

        methods = new Method[]{
                new Method() {
                    {
                        name = "geo approx";
                        pF = new FeatL();
                        nF = new FeatL(Feature.exact, Feature.closedForm);
                    }

                    public Number sample(Random r) {
                        try {
                            // A fresh geometric generator is made on each call; each draw is the
                            // number of the trial, counting from 1, on which the next success
                            // falls.
                            Variate v = new GeometricVariate(ParamName.p, p);
                            int nSucc = 0;
                            int trials = 0;
                            // Trace with n = 3: a draw of 2 moves trials to 1, then the success
                            // makes it 2 and nSucc 1. A draw of 1 leaves trials at 2, then the
                            // success makes it 3 and nSucc 2, so the loop ends and returns 2.
                            while (trials < n) {
                                int geo = (Integer) v.sample(r);
                                trials += geo - 1;   //  geo gives us the  num of trials until success; we want trials just before success
                                // A success that would fall past trial n is not counted.
                                if (trials >= n) break;
                                trials++; //  we hit a success within the nth trial
                                nSucc++;
                            }
                            return nSucc;
                        } catch (Exception e) {
                            log.fatal(e);
                            return null;
                        }
                    }
                },
                new Method() {
                    {
                        name = "1st principles";
                        pF = new FeatL(Feature.exact);
                        nF = new FeatL(Feature.closedForm);
                    }

                    public Number sample(Random r) {
                        try {
                            Variate v = new BernoulliVariate(ParamName.p, p);
                            int sum = 0;
                            for (int i=0; i<n; i++) {
                                Number x = v.sample(r);
                                // Each Bernoulli draw is 0 or 1, so the cast and compare count the
                                // ones.
                                if ((Integer) x == 1) sum++;
                            }
                            return sum;
                        } catch (Exception e) {
                            log.fatal(e);
                            return null;
                        }
                    }
                }
        };

        n = getIntP(ParamName.n);
        p = getDblP(ParamName.p);
    }

    public Number populationMu() {
        return n * p;
    }

    public Number populationSigma2() {
        return n * p * (1 - p);
    }


}
