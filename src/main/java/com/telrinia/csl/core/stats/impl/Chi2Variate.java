/*
 * Draws chi-squared values with dof degrees of freedom by summing the squares of dof standard
 * normal draws. A Commons Math chi-squared distribution is kept for the exact tail cutoff. Mean is
 * dof and variance 2·dof; approxSample always throws.
 */
package com.telrinia.csl.core.stats.impl;

import java.util.Random;

import org.apache.commons.math.distribution.ChiSquaredDistribution;
import org.apache.commons.math.distribution.ChiSquaredDistributionImpl;
import org.apache.log4j.Logger;

public class Chi2Variate extends Variate {
    static private Logger log = Logger.getLogger(Chi2Variate.class);

    private int dof;
    /**
     * Built from dof once dof has been read; only exactAreaAbove uses it.
     */
    ChiSquaredDistribution apache;

    public Chi2Variate(Object... _params) {
        super(_params);

        methods = new Method[]{
                new Method() {
                    {
                        name = "1st princ";
                        pF = new FeatL(Feature.exact);
                        nF = new FeatL(Feature.closedForm);
                    }

                    public Number sample(Random r) {
                        try {
                            Variate v = new GaussianVariate(ParamName.mu, 0.0, ParamName.sigma, 1.0);
                            double sum = 0.0;
                            // With dof = 0 the loop is skipped and 0.0 is returned; with dof = 3,
                            // three squared normals are summed.
                            for (int i=0; i<dof; i++) {
                                sum += Utils.sqr(v.fastSample().doubleValue());
                            }
                            return sum;
                        } catch (Exception e) {
                            log.fatal(e);
                            return null;
                        }
                    }
                },
        };

        dof = getIntP(ParamName.DOF);

        apache = new ChiSquaredDistributionImpl(dof);
    }

    public Number approxSample(Random r) throws Exception {
        throw new Exception("not implemented");
    }

    public Number exactAreaAbove(Number cutoff, Random r) throws Exception {
        // Returns x with P(X ≤ x) = 1 − cutoff, so the area above x equals cutoff; a cutoff of
        // 0.05 at dof 1 gives about 3.84. The Random argument is not read.
        return apache.inverseCumulativeProbability(1 - cutoff.doubleValue());
    }

    public Number populationMu() {
        return dof;
    }

    public Number populationSigma2() {
        return 2 * dof;
    }
}
