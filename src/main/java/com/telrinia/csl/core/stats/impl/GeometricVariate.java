/*
 * Generates the trial number of the first success in repeated trials with chance p, so values
 * start at 1. One method inverts the CDF from a single uniform, and the other counts Bernoulli
 * failures until a success. Mean is 1/p and variance (1−p)/p², for example 10 and 90 at p = 0.1.
 */
package com.telrinia.csl.core.stats.impl;

import java.util.Random;

import org.apache.log4j.Logger;

public class GeometricVariate extends Variate {
    static private Logger log = Logger.getLogger(GeometricVariate.class);

    private double p;

    public GeometricVariate(Object... _params) {
        super(_params);

        methods = new Method[]{
                new Method() {
                    {
                        name = "closed form";
                        pF = new FeatL(Feature.closedForm);
                        nF = new FeatL(Feature.exact);
                    }

                    public Number sample(Random r) {
                        //Inverse CDF: CDF(N) = 1-(1-p)^N, so for a uniform P
                        //N = ln(1-P) / ln(1-p); a uniform R stands in for 1-P
                        try {
                            double R = r.nextFloat();
                            double num = Math.log(R);
                            // nextFloat can return 0, whose log is −∞, so such a draw is retried
                            // with a new uniform.
                            if (Double.isNaN(num) || Double.isInfinite(num)) {
                                return sample(r);
                            }
                            // Example with p = 0.5 and R = 0.3: ln 0.3 / ln 0.5 ≈ 1.737, minus 1
                            // is 0.737, the ceiling is 1, and adding 1 gives 2.
                            return (int) Math.ceil(num / Math.log(1 - p) - 1) + 1;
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
                            int nTrials = 0;
                            Variate v = new BernoulliVariate(ParamName.p, p);
                            while ((Integer) v.sample(r) == 0) nTrials++;
                            // Adding 1 counts the successful trial itself, so an immediate success
                            // returns 1.
                            return nTrials + 1;
                        } catch (Exception e) {
                            log.fatal(e);
                            return null;
                        }
                    }
                }
        };

        p = getDblP(ParamName.p);
    }

    public Number populationMu() {
        return 1/p;
    }

    public Number populationSigma2() {
        return (1-p)/(p*p);
    }
}
